/*
 * Checks the FileUtils helpers for stream copying, file names, copying by modification time and
 * wildcard search and delete, all inside a JUnit temporary folder. The write helper creates any
 * parent folders and sets a chosen modification time, so files can be placed before or after a
 * cut-off without waiting. Most timestamps are set relative to an old value one hour in the past.
 * The read helper decodes a file as UTF-8 to compare its content.
 */
package components.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	/**
	 * TemporaryFolder gives each test a fresh root and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File folder, String name, String content, long modified) throws Exception {
		File file = new File(folder, name);
		// mkdirs lets a name such as "sub/b.txt" create its subfolder first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The time is set after writing, because the write itself stamps the file with the current
		// time.
		file.setLastModified(modified);
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copiesStreamContent() throws Exception {
		// The umlauts and ß take two bytes each in UTF-8, so a copy that decoded byte by byte
		// would garble them.
		byte[] utf8 = "Grüße aus Köln".getBytes(StandardCharsets.UTF_8);
		assertEquals("plain text", FileUtils.toString(new ByteArrayInputStream("plain text".getBytes())));

		StringWriter text = new StringWriter();
		FileUtils.rewrite(new ByteArrayInputStream(utf8), text);
		assertEquals("Grüße aus Köln", text.toString());
		byte[] straddling = new byte[65537];
		Arrays.fill(straddling, (byte) 'a');
		// The two bytes of "ä" go to indexes 65535 and 65536, on either side of the 65536-byte
		// mark. The expected "aä" ending shows the character must come out whole and not as two
		// broken halves.
		System.arraycopy("ä".getBytes(StandardCharsets.UTF_8), 0, straddling, 65535, 2);
		text = new StringWriter();
		FileUtils.rewrite(new ByteArrayInputStream(straddling), text);
		assertTrue(text.toString().endsWith("aä"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtils.rewrite(new ByteArrayInputStream(utf8), out, 3);
		assertArrayEquals(utf8, out.toByteArray());

		File target = tmp.newFile();
		FileUtils.rewrite(new ByteArrayInputStream(utf8), target.getPath());
		assertArrayEquals(utf8, Files.readAllBytes(target.toPath()));
		out = new ByteArrayOutputStream();
		FileUtils.rewrite(target.getPath(), out);
		assertArrayEquals(utf8, out.toByteArray());

		out = new ByteArrayOutputStream();
		FileUtils.rewriteLimited(new ByteArrayInputStream(utf8), out, 64);
		assertArrayEquals(utf8, out.toByteArray());

		File slow = tmp.newFile();
		// rewriteSleep is expected to return the number of bytes it wrote, which here is
		// utf8.length.
		assertEquals(utf8.length, FileUtils.rewriteSleep(new ByteArrayInputStream(utf8), slow.getPath(), 1));
		assertArrayEquals(utf8, Files.readAllBytes(slow.toPath()));
	}

	@Test
	public void rewriteLimitedPausesOnceTheLimitIsWritten() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long start = System.currentTimeMillis();
		// The limit of 10 equals the input size, so the limit is reached. The test expects at
		// least 1000 ms to pass and all 10 bytes to arrive; with the limit of 64 above, larger
		// than the input, no pause is asserted.
		FileUtils.rewriteLimited(new ByteArrayInputStream(new byte[10]), out, 10);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(10, out.size());
	}

	@Test
	public void fileNames() {
		assertEquals("report.tar.gz", FileUtils.getFileName("/var/data/report.tar.gz"));
		// Only the last extension is dropped ("report.tar.gz" gives "report.tar"), and a name
		// without a dot comes back unchanged.
		assertEquals("report.tar", FileUtils.getFileNameWithoutExtension("/var/data/report.tar.gz"));
		assertEquals("README", FileUtils.getFileNameWithoutExtension("/var/data/README"));
		String unique = FileUtils.getUniqueName(" log ");
		// A unique name is expected to be 36 hex digits and dashes, then a dot, then the trimmed
		// argument (" log " gives "log"); a second call must give a different name.
		assertTrue(unique.matches("[0-9a-f-]{36}\\.log"));
		assertNotEquals(unique, FileUtils.getUniqueName("log"));
	}

	@Test
	public void syncCopiesOnlyWhatIsNewer() throws Exception {
		File source = tmp.newFolder("source");
		File target = new File(tmp.getRoot(), "target");
		// Setting old one hour back lets later writes at old + 60000 be newer than the copies
		// without lying in the future.
		long old = System.currentTimeMillis() - 3600000;
		write(source, "a.txt", "a1", old);
		write(source, "sub/b.txt", "b1", old);
		write(source, "c.log", "c1", old);

		// The first copy into a target that does not exist yet returns the absolute target paths
		// of all three files, including the one in sub. The list is sorted because the assertion
		// should not depend on the order of the result.
		List<String> copied = FileUtils.copyNew(source.getPath(), target.getPath(), true, true, null);
		Collections.sort(copied);
		assertEquals(Arrays.asList(new File(target, "a.txt").getAbsolutePath(), new File(target, "c.log").getAbsolutePath(),
				new File(target, "sub/b.txt").getAbsolutePath()), copied);
		// The copy keeps the source time; it is compared in whole seconds to allow for coarser
		// file-system timestamps.
		assertEquals(old / 1000, new File(target, "sub/b.txt").lastModified() / 1000);
		// Nothing in source is newer than its copy, so a second run copies nothing.
		assertTrue(FileUtils.copyNew(source.getPath(), target.getPath(), true, true, null).isEmpty());

		// Only b.txt becomes 60 s newer, so the File overload copies just that file.
		write(source, "sub/b.txt", "b2", old + 60000);
		assertEquals(Arrays.asList(new File(target, "sub/b.txt").getAbsolutePath()),
				FileUtils.copyNew(source, target, true, true, null));
		assertEquals("b2", read(new File(target, "sub/b.txt")));

		File single = new File(tmp.getRoot(), "single.txt");
		assertEquals(Arrays.asList(single.getAbsolutePath()),
				FileUtils.copyNew(new File(source, "a.txt"), single, false, true, null));
		// With the third argument false, the copy gets a fresh time: a.txt dates from old, yet
		// single.txt must be newer than old + 60000.
		assertTrue(single.lastModified() > old + 60000);
	}

	@Test
	public void copyNewerThanADateAndWithAFilter() throws Exception {
		File source = tmp.newFolder("source");
		// The cut-off old + 60000 falls between a.txt (old) and b.txt and c.log (old + 120000).
		long old = System.currentTimeMillis() - 3600000;
		write(source, "a.txt", "a", old);
		write(source, "b.txt", "b", old + 120000);
		write(source, "c.log", "c", old + 120000);

		File newer = new File(tmp.getRoot(), "newer");
		FileUtils.copyNew(source, newer, new Date(old + 60000), true);
		assertEquals(Arrays.asList("b.txt", "c.log"), sorted(newer.list()));

		File none = new File(tmp.getRoot(), "none");
		// A date 10 minutes after old is later than every file, so nothing is copied and the
		// target folder is not even created.
		FileUtils.copyNew(source.getPath(), none.getPath(), new Date(old + 600000), true);
		assertFalse(none.exists());

		File filtered = new File(tmp.getRoot(), "filtered");
		FileUtils.copyNew(source.getPath(), filtered.getPath(), new Date(old + 60000), true, new WildcardFilter("*.txt"));
		assertEquals(Arrays.asList("b.txt"), sorted(filtered.list()));

		File all = new File(tmp.getRoot(), "all");
		// The copy calls ignore dates; "?.log" needs exactly one character before .log, so only
		// c.log matches. The second call then adds the remaining files.
		FileUtils.copy(source.getPath(), all.getPath(), false, new WildcardFilter("?.log"));
		assertEquals(Arrays.asList("c.log"), sorted(all.list()));
		FileUtils.copy(source.getPath(), all.getPath(), true);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.log"), sorted(all.list()));
		assertEquals("a", read(new File(all, "a.txt")));
	}

	private static List<String> sorted(String[] names) {
		// The array is sorted in place because File.list gives no fixed order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void findsAndDeletesFilesByWildcard() throws Exception {
		File folder = tmp.newFolder("data");
		long now = System.currentTimeMillis();
		write(folder, "data1.txt", "1", now);
		write(folder, "data22.txt", "2", now);
		write(folder, "data1.txt.bak", "3", now);
		write(folder, "app.log", "4", now);
		File nested = write(folder, "old/x.log", "5", now - 3600000);

		// This form is expected not to look into subfolders, so old/x.log is missing and only
		// app.log is found.
		File[] logs = FileUtils.getFiles(folder.getPath(), "*.log");
		assertEquals(1, logs.length);
		assertEquals("app.log", logs[0].getName());

		// "?" matches exactly one character, so data1.txt goes, while data22.txt, data1.txt.bak
		// and the folder old stay.
		FileUtils.deletWildcard(folder.getPath(), "data?.txt");
		assertEquals(Arrays.asList("app.log", "data1.txt.bak", "data22.txt", "old"), sorted(folder.list()));

		// The three-argument form searches subfolders and returns paths: app.log, data1.txt.bak,
		// data22.txt and old/x.log. A null date sets no time limit.
		List<String> found = FileUtils.getFiles(folder.getPath(), null, new WildcardFilter("*"));
		assertEquals(4, found.size());
		assertTrue(found.contains(nested.getAbsolutePath()));
		assertTrue(FileUtils.getFiles(folder.getPath(), new Date(now + 60000), null).isEmpty());
		// A date a minute in the future excludes every file, and a folder that does not exist
		// gives an empty list rather than an error.
		assertTrue(FileUtils.getFiles(new File(folder, "missing").getPath(), null, null).isEmpty());
		new File(folder, "data22.txt").setLastModified(now - 3600000);
		// With data22.txt and x.log back-dated one hour, only app.log and data1.txt.bak are newer
		// than now − 60000.
		assertEquals(2, FileUtils.getFiles(folder.getPath(), new Date(now - 60000), null).size());

		assertTrue(FileUtils.exists(nested.getPath()));
		assertTrue(FileUtils.delete(nested.getPath()));
		assertFalse(FileUtils.exists(nested.getPath()));
		// Deleting a file that is already gone returns false.
		assertFalse(FileUtils.delete(nested));
	}
}

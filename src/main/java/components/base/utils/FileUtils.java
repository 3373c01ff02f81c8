package components.base.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * File utilities
 * 
 */
public class FileUtils
{
    /**
     * This is the chunk size for the rewrite methods: 65536 bytes, or 64 KiB per read. Their
     * arrays have one more element than this, but reads never fill it.
     */
    private static int defBufferSize = 65536;

    /**
     * Convert an InputStream to string
     * 
     * @param input InputStream to convert
     * @return converted string
     * @throws IOException
     */
    public static String toString(InputStream input) throws IOException
    {
        // The buffer makes the single-byte reads below cheap. The stream is not closed here.
        BufferedInputStream bis = new BufferedInputStream(input);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        int result = bis.read();
        while (result != -1)
        {
            buf.write(result);
            result = bis.read();
        }

        // Bytes are decoded with the platform default charset, unlike the StringWriter overload,
        // which always uses UTF-8. An empty stream gives an empty string.
        return buf.toString();
    }

    /**
     * Rewrite one file into an OutputStream
     * 
     * @param inputName file to be rewritten
     * @param output OutputStream to be used
     * @throws IOException
     */
    public static void rewrite(String inputName, OutputStream output)
            throws IOException
    {
        // Only the input opened here is closed. The output is neither flushed nor closed; the
        // caller owns it.
        InputStream input = new FileInputStream(inputName);
        try
        {
            byte[] buffer = new byte[defBufferSize + 1];

            int bytesRead = 0;
            while ((bytesRead = input.read(buffer, 0, defBufferSize)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Rewrite one inputStream into an OutputStream
     * @param input InputStream to be rewritten
     * @param output OutputStream to be used
     * @throws IOException 
     */
    public static void rewrite(InputStream input, OutputStream output)
            throws IOException
    {
        // Neither stream is closed or flushed; both remain with the caller.
        byte[] buffer = new byte[defBufferSize + 1];

        int bytesRead = 0;
        while ((bytesRead = input.read(buffer, 0, defBufferSize)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Rewrite one inputStream into a StringWriter, decoding it as UTF-8
     * @param input InputStream to be rewritten
     * @param output StringWriter to be used
     * @throws IOException
     */
    public static void rewrite(InputStream input, StringWriter output)
            throws IOException
    {
        // The reader is not closed, so input stays open for the caller. Bytes are always decoded
        // as UTF-8.
        Reader reader = new InputStreamReader(input, "UTF-8");
        char[] buffer = new char[defBufferSize + 1];

        int charsRead = 0;
        while ((charsRead = reader.read(buffer, 0, defBufferSize)) != -1)
        {
            output.write(buffer, 0, charsRead);
        }
    }

    /**
     * Rewrite one inputStream into an OutputStream
     * @param input InputStream to be rewritten
     * @param output OutputStream to be used
     * @param bufferSize buffer size to be used
     * @throws IOException
     */
    public static void rewrite(InputStream input, OutputStream output,
            int bufferSize) throws IOException
    {
        // bufferSize must be positive. A negative size throws NegativeArraySizeException, and with
        // zero each read returns 0, so the loop never ends.
        byte[] buffer = new byte[bufferSize];

        int bytesRead = 0;
        while ((bytesRead = input.read(buffer, 0, bufferSize)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Rewrite one inputStream into an OutputStream using a limit of bytes that can be written at the same time
     * @param input InputStream to be rewritten
     * @param output OutputStream to be used
     * @param limit Number of bytes limit that can be written at the same time
     * @throws Exception 
     */
    public static void rewriteLimited(InputStream input, OutputStream output,
            int limit) throws Exception
    {
        // Chunks are at most limit bytes and each is flushed at once. Once at least limit bytes
        // have gone out, the thread sleeps one second, keeping throughput near limit bytes per
        // second. With limit 1000 and reads of 600: after 600 there is no pause; after 1200 there
        // is a pause and the counter goes back to 0, dropping the 200 extra. limit must be
        // positive.
        byte[] buffer = new byte[limit + 1];

        int bytesRead = 0;
        int speedWrite = 0;
        while ((bytesRead = input.read(buffer, 0, limit)) != -1)
        {
            output.write(buffer, 0, bytesRead);
            output.flush();
            // pause for a second each time the limit has been written, then reset the counter
            speedWrite = speedWrite + bytesRead;
            if (speedWrite >= limit)
            {
                Thread.sleep(1000);
                speedWrite = 0;
            }
        }
    }

    /**
     * Rewrite one inputStream into one file
     * @param input InputStream to be rewritten
     * @param outputName file to be rewritten into
     * @throws IOException 
     */
    public static void rewrite(InputStream input, String outputName)
            throws IOException
    {
        // FileOutputStream creates the file or truncates an existing one. The input is never
        // closed here.
        OutputStream output = new FileOutputStream(outputName);
        try
        {
            byte[] buffer = new byte[defBufferSize + 1];
            int bytesRead = 0;

            while ((bytesRead = input.read(buffer, 0, defBufferSize)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
    }

    /**
     * Rewrite one inputStream into one file, using a sleep timer inbetween writes
     * @param input InputStream to be rewritten
     * @param outputName file to be rewritten into
     * @param sleepTime the timer used for sleeping, in milliseconds
     * @return total bytes wrote
     * @throws Exception 
     */
    public static long rewriteSleep(InputStream input, String outputName,
            int sleepTime) throws Exception
    {
        // This is a long so totals beyond 2,147,483,647 bytes do not overflow.
        long totalBytes = 0;
        OutputStream output = new FileOutputStream(outputName);
        try
        {
            byte[] buffer = new byte[defBufferSize + 1];
            int bytesRead = 0;

            while ((bytesRead = input.read(buffer, 0, defBufferSize)) != -1)
            {
                output.write(buffer, 0, bytesRead);

                totalBytes = totalBytes + bytesRead;

                // The pause follows every chunk, including the last, so n chunks cost n times
                // sleepTime. A 1 MiB input read in full 64 KiB chunks sleeps 16 times. Zero or
                // less disables the pause.
                if (sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
            output.flush();
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
        return totalBytes;
    }

    /**
     * Rewrite one inputStream into one file, using a sleep timer in between writes
     * @param input InputStream to be rewritten
     * @param outputName file to be rewritten into
     * @param sleepTime the timer used for sleeping, in milliseconds
     * @return total bytes wrote
     * @throws Exception 
     */
    public static long rewriteSleep(InputStream input, String outputName,
            int sleepTime, Logger log, String agentId, long jobId)
            throws Exception
    {
        long totalBytes = 0;
        // log must be non-null, since it is used before the file is opened.
        log.fine("Agent: " + agentId + " JobId:" + jobId
                + " Rewriting input to " + outputName);
        OutputStream output = new FileOutputStream(outputName);
        try
        {
            byte[] buffer = new byte[defBufferSize + 1];
            int bytesRead = 0;

            // available() only estimates the bytes readable without blocking, so this line does
            // not give the stream length.
            log.fine("Agent: " + agentId + " JobId:" + jobId + " "
                    + input.available() + " Bytes available from Stream.");

            while ((bytesRead = input.read(buffer, 0, defBufferSize)) != -1)
            {
                if (bytesRead == 0)
                {
                    log.fine("Agent: " + agentId + " JobId:"
                            + jobId + " Received 0 Bytes from Stream.");
                }
                else
                {
                    log.fine("Agent: " + agentId + " JobId:"
                            + jobId + " Received " + bytesRead
                            + " Bytes from Stream.");
                }
                output.write(buffer, 0, bytesRead);

                totalBytes = totalBytes + bytesRead;

                if (sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
            output.flush();
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
        return totalBytes;
    }

    /**
     * Get file name without path
     * @param path complete file path
     * @return file name
     */
    public static String getFileName(String path)
    {
        File f = new File(path);
        return f.getName();
    }

    /**
     * Extract the file name without extension
     * @param path complete file path
     * @return file name without extension
     */
    public static String getFileNameWithoutExtension(String path)
    {
        String name = "";

        String file = getFileName(path);
        // Only the last path segment is searched, so dots in directory names are ignored.
        // "a/b.tar.gz" gives "b.tar", and ".profile" gives an empty name because its dot is at
        // index 0.
        int i = file.lastIndexOf('.');

        if (i >= 0)
        {
            name = file.substring(0, i);
        }
        else
        {
            name = file;
        }

        return name;
    }

    /**
     * Copy source to a given target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @throws IOException 
     */
    public static void copy(File sourceLocation, File targetLocation,
            boolean keepTimestamp) throws IOException
    {
        if (sourceLocation.isDirectory())
        {
            copyDirectory(sourceLocation, targetLocation, null, keepTimestamp);
        }
        else
        {
            // A null newerThan with onlyNewer false makes this an unconditional copy that
            // overwrites the target.
            nioCopyFile(sourceLocation, targetLocation, null, keepTimestamp,
                    false);
        }
    }

    /**
     * Copy source to a given target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param filter class used for filtering
     * @throws IOException 
     */
    public static void copy(File sourceLocation, File targetLocation,
            boolean keepTimestamp, FilenameFilter filter) throws IOException
    {
        if (sourceLocation.isDirectory())
        {
            copyDirectory(sourceLocation, targetLocation, null, keepTimestamp,
                    filter);
        }
        else
        {
            nioCopyFile(sourceLocation, targetLocation, null, keepTimestamp,
                    false);
        }
    }

    /**
     * Copy source to a given target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @throws IOException 
     */
    public static void copy(String sourceLocation, String targetLocation,
            boolean keepTimestamp) throws IOException
    {
        FileUtils.copy(new File(sourceLocation), new File(targetLocation),
                keepTimestamp);
    }

    /**
     * Copy source to a given target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param filter class used for filtering
     * @throws IOException 
     */
    public static void copy(String sourceLocation, String targetLocation,
            boolean keepTimestamp, FilenameFilter filter) throws IOException
    {
        FileUtils.copy(new File(sourceLocation), new File(targetLocation),
                keepTimestamp, filter);
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param newerThan newer then date
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @throws IOException 
     */
    public static void copyNew(File sourceLocation, File targetLocation,
            Date newerThan, boolean keepTimestamp) throws IOException
    {
        if (sourceLocation.isDirectory())
        {
            copyDirectory(sourceLocation, targetLocation, newerThan,
                    keepTimestamp);
        }
        else
        {
            nioCopyFile(sourceLocation, targetLocation, newerThan,
                    keepTimestamp, false);
        }
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param newerThan newer then date
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param filter class used for filtering
     * @throws IOException 
     */
    public static void copyNew(File sourceLocation, File targetLocation,
            Date newerThan, boolean keepTimestamp, FilenameFilter filter)
            throws IOException
    {
        if (sourceLocation.isDirectory())
        {
            copyDirectory(sourceLocation, targetLocation, newerThan,
                    keepTimestamp, filter);
        }
        else
        {
            nioCopyFile(sourceLocation, targetLocation, newerThan,
                    keepTimestamp, false);
        }
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param onlyNewer gets files only in source greater than in target 
     * @throws IOException 
     */
    public static void copyNew(File sourceLocation, File targetLocation,
            boolean keepTimestamp, boolean onlyNewer) throws IOException
    {
        if (sourceLocation.isDirectory())
        {
            copyDirectory(sourceLocation, targetLocation, null, keepTimestamp,
                    onlyNewer);
        }
        else
        {
            nioCopyFile(sourceLocation, targetLocation, null, keepTimestamp,
                    onlyNewer);
        }
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param newerThan newer then date
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @throws IOException 
     */
    public static void copyNew(String sourceLocation, String targetLocation,
            Date newerThan, boolean keepTimestamp) throws IOException
    {
        FileUtils.copyNew(new File(sourceLocation), new File(targetLocation),
                newerThan, keepTimestamp);
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param newerThan newer then date
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param filter class used for filtering
     * @throws IOException 
     */
    public static void copyNew(String sourceLocation, String targetLocation,
            Date newerThan, boolean keepTimestamp, FilenameFilter filter)
            throws IOException
    {
        FileUtils.copyNew(new File(sourceLocation), new File(targetLocation),
                newerThan, keepTimestamp, filter);
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param onlyNewer gets files only in source greater than in target
     * @throws IOException 
     */
    public static void copyNew(String sourceLocation, String targetLocation,
            boolean keepTimestamp, boolean onlyNewer) throws IOException
    {
        FileUtils.copyNew(new File(sourceLocation), new File(targetLocation),
                keepTimestamp, onlyNewer);
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param onlyNewer gets files only in source greater than in target
     * @param filter class used for filtering
     * @return list of copied target paths
     * @throws IOException 
     */
    public static List<String> copyNew(String sourceLocation,
            String targetLocation, boolean keepTimestamp, boolean onlyNewer,
            FilenameFilter filter) throws IOException
    {
        return FileUtils.copyNew(new File(sourceLocation), new File(
                targetLocation), keepTimestamp, onlyNewer, filter);
    }

    /**
     * Do sync between source and target
     * @param sourceLocation either folder or file
     * @param targetLocation either folder or file
     * @param keepTimestamp if true will keep the file attributes, if false will set current timestamp
     * @param onlyNewer gets files only in source greater than in target
     * @param filter class used for filtering
     * @return list of copied target paths
     * @throws IOException 
     */
    public static List<String> copyNew(File sourceLocation, File targetLocation,
            boolean keepTimestamp, boolean onlyNewer, FilenameFilter filter)
            throws IOException
    {
        List<String> copiedList = new ArrayList<String>();
        if (sourceLocation.isDirectory())
        {
            copiedList.addAll(FileUtils.copyDirectory(sourceLocation,
                    targetLocation, null, keepTimestamp, onlyNewer, filter));
        }
        else
        {
            String fCopied = FileUtils.nioCopyFile(sourceLocation,
                    targetLocation, null, keepTimestamp, onlyNewer);
            // An empty result means the date checks skipped the file.
            if (!StringUtils.isNullOrEmpty(fCopied))
            {
                copiedList.add(fCopied);
            }
        }
        return copiedList;
    }

    // **********************************************************************************************
    // INTERNALS

    /**
     * Copy directory and files
     * @param source directory sourceLocation used for Sync
     * @param target directory targetLocation used for Sync
     * @param newerThan newer then date
     * @param keepTimestamp do you want to keep timestamp or set to now
     * @param onlyNewer gets files only in source greater than in target
     * @param filter class used for filtering
     * @throws IOException 
     */
    private static List<String> copyDirectory(File source, File target,
            Date newerThan, boolean keepTimestamp, boolean onlyNewer,
            FilenameFilter filter) throws IOException
    {
        boolean copy = true;
        List<String> copiedList = new ArrayList<String>();

        // The whole tree is checked first. If no file in it is newer, the target directory is not
        // even created.
        if (newerThan != null)
        {
            copy = hasNewerFile(source, newerThan, filter);
        }

        if (copy)
        {
            // mkdir creates only the last path element, so the parent of the top-level target must
            // already exist. Its result is not checked.
            if (!target.exists())
                target.mkdir();

            // The filter is also applied to subdirectory names, so a filter that rejects a
            // directory name prunes that whole subtree. list returns null when source cannot be
            // read, which makes this loop throw NullPointerException.
            for (String f : source.list(filter))
            {
                // Recursion goes through copyNew, which passes null as newerThan. Below this level
                // only onlyNewer and the filter decide what is copied.
                copiedList.addAll(copyNew(new File(source, f), new File(
                        target, f), keepTimestamp, onlyNewer, filter));
            }
        }
        return copiedList;
    }

    /**
     * Copy directory and files
     * @param source directory sourceLocation used for Sync
     * @param target directory targetLocation used for Sync
     * @param newerThan newer then date
     * @param keepTimestamp do you want to keep timestamp or set to now
     * @throws IOException 
     */
    private static void copyDirectory(File source, File target, Date newerThan,
            boolean keepTimestamp) throws IOException
    {
        boolean copy = true;

        if (newerThan != null)
        {
            copy = hasNewerFile(source, newerThan);
        }

        if (copy)
        {
            if (!target.exists())
            {
                target.mkdir();
            }

            for (String f : source.list())
            {
                // newerThan is passed down, so each file is checked against it again in
                // nioCopyFile even after the directory passed as a whole.
                copyNew(new File(source, f), new File(target, f), newerThan,
                        keepTimestamp);
            }
        }
    }

    /**
     * Copy directory and files
     * @param source directory sourceLocation used for Sync
     * @param target directory targetLocation used for Sync
     * @param newerThan newer then date
     * @param keepTimestamp do you want to keep timestamp or set to now
     * @param filter class used for filtering
     * @throws IOException 
     */
    private static void copyDirectory(File source, File target,
            Date newerThan, boolean keepTimestamp, FilenameFilter filter)
            throws IOException
    {
        boolean copy = true;

        if (newerThan != null)
        {
            copy = hasNewerFile(source, newerThan, filter);
        }

        if (copy)
        {
            if (!target.exists())
            {
                target.mkdir();
            }

            for (String f : source.list(filter))
            {
                copyNew(new File(source, f), new File(target, f), newerThan,
                        keepTimestamp, filter);
            }
        }
    }

    /**
     * Copy directory and files
     * @param source directory sourceLocation used for Sync
     * @param target directory targetLocation used for Sync
     * @param newerThan newer then date
     * @param keepTimestamp do you want to keep timestamp or set to now
     * @param onlyNewer gets files only in source greater than in target
     * @throws IOException 
     */
    private static void copyDirectory(File source, File target,
            Date newerThan, boolean keepTimestamp, boolean onlyNewer)
            throws IOException
    {
        boolean copy = true;

        if (newerThan != null)
        {
            copy = hasNewerFile(source, newerThan);
        }

        if (copy)
        {
            if (!target.exists())
            {
                target.mkdir();
            }

            for (String f : source.list())
            {
                // newerThan is not passed on here, so nested directories are gated only by
                // onlyNewer.
                copyNew(new File(source, f), new File(target, f),
                        keepTimestamp, onlyNewer);
            }
        }
    }

    /**
     * Look for newer files
     * @param source directory sourceLocation used for Sync
     * @param newerThan newer then date
     * @return true if found, else false
     */
    private static boolean hasNewerFile(File source, Date newerThan)
    {
        boolean hasNewer = false;
        for (String f : source.list())
        {
            File file = new File(source, f);
            if (file.isDirectory())
            {
                // Using |= keeps scanning after a match, so the whole tree is always walked. A
                // directory's own time is ignored, and an empty directory yields false.
                hasNewer |= hasNewerFile(file, newerThan);
            }
            else
            {
                Date fileDate = new Date(file.lastModified());
                // Only strictly later files count; a file stamped exactly at newerThan does not.
                if (fileDate.compareTo(newerThan) > 0)
                {
                    hasNewer |= true;
                }
            }
        }
        return hasNewer;
    }

    /**
     * Look for newer files
     * @param source directory sourceLocation used for Sync
     * @param newerThan newer then date
     * @param filter class used for filtering
     * @return true if found, else false
     */
    private static boolean hasNewerFile(File source, Date newerThan,
            FilenameFilter filter)
    {
        boolean hasNewer = false;
        for (String f : source.list(filter))
        {
            File file = new File(source, f);
            if (file.isDirectory())
            {
                hasNewer |= hasNewerFile(file, newerThan, filter);
            }
            else
            {
                Date fileDate = new Date(file.lastModified());
                if (fileDate.compareTo(newerThan) > 0)
                {
                    hasNewer |= true;
                }
            }
        }
        return hasNewer;
    }

    /**
     * Copy one file from source to target
     * @param source file sourceLocation used for Sync
     * @param target file targetLocation used for Sync
     * @param newerThan newer then date
     * @param keepTimestamp do you want to keep timestamp or set to now
     * @param onlyNewer gets files only in source greater than in target
     * @return the absolute target path if a copy was attempted, else an empty string
     * @throws IOException 
     */
    private static String nioCopyFile(File source, File target, Date newerThan,
            boolean keepTimestamp, boolean onlyNewer) throws IOException
    {
        boolean copy = true;
        String result = "";

        if (newerThan != null)
        {
            copy = false;
            Date fileDate = new Date(source.lastModified());
            if (fileDate.compareTo(newerThan) > 0)
            {
                copy = true;
            }
        }

        // When onlyNewer is set it decides alone. copy is reset here, so a pass from the newerThan
        // check above is discarded. The source must be strictly later than the target. A target
        // copied with keepTimestamp keeps the source time, so it is skipped on the next sync.
        if (onlyNewer)
        {
            copy = false;
            Date fileDate = new Date(source.lastModified());
            Date fileDate2 = new Date(target.lastModified());
            // A missing target is always copied, whatever the source time.
            if (!target.exists())
            {
                copy = true;
            }
            else if (fileDate.compareTo(fileDate2) > 0)
            {
                copy = true;
            }
        }

        if (copy)
        {
            CopyOption[] options = null;
            if (keepTimestamp)
            {
                // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the
                // target exists. COPY_ATTRIBUTES carries the last-modified time across, which the
                // onlyNewer comparison relies on.
                options = new CopyOption[] {
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES };
            }
            else
            {
                options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, };

            }

            // This allows up to four attempts. Only AccessDeniedException is retried, with a one
            // second wait after each failure. A file that stays locked therefore costs about four
            // seconds before the exception reaches the caller. Any other IOException propagates on
            // the first attempt.
            int retryCount = 4;
            // This is set before the copy runs, so a skipped file returns an empty string and an
            // attempted one returns this path. If every attempt fails, the exception is thrown
            // instead.
            result = target.getAbsolutePath(); //return targetLocation wether it was update or not
            while (retryCount > 0)
            {
                try
                {
                    // do the copy method
                    Files.copy(source.toPath(), target.toPath(), options);

                    // Without COPY_ATTRIBUTES the target is stamped with the current time. After
                    // that, only source edits made after this copy count as newer.
                    if (!keepTimestamp)
                    {
                        FileTime now = FileTime.fromMillis(System
                                .currentTimeMillis());
                        Files.setLastModifiedTime(target.toPath(), now);
                    }
                    retryCount = 0;
                }
                catch (AccessDeniedException e)
                {
                    retryCount = retryCount - 1;
                    try
                    {
                        // An interrupt only ends this wait early; the retry loop carries on.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1)
                    {
                    }

                    // only pass on the exception to the caller once all retries are used up
                    if (retryCount == 0)
                    {
                        throw e;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Delete a file
     * @param filename
     * @return true if the file was deleted
     * @throws IOException 
     */
    public static boolean delete(String filename) throws IOException
    {
        // File.delete reports failure as false instead of throwing, and it does not remove a
        // non-empty directory.
        return new File(filename).delete();
    }

    /**
     * Delete a file
     * @param file
     * @return true if the file was deleted
     * @throws IOException 
     */
    public static boolean delete(File file) throws IOException
    {
        return file.delete();
    }

    /**
     * If file exist
     * @param filename
     * @return true if the file exists
     * @throws IOException 
     */
    public static boolean exists(String filename) throws IOException
    {
        return new File(filename).exists();
    }

    /**
     * Get a unique file name based on extension
     * @param extension the extension of the file
     * @return the unique file name
     */
    public static String getUniqueName(String extension)
    {
        // The extension is trimmed but not checked, so an empty one gives a name ending in a dot.
        // " txt " becomes a random UUID followed by ".txt".
        return MessageFormat.format("{0}.{1}", UUID.randomUUID(), extension
                .trim());
    }

    /**
     * Get file based on filter
     * @param path the complete path
     * @param filter the mask
     * @return a list of files that respects the filter
     */
    public static File[] getFiles(String path, String filter)
    {
        File folder = new File(path);
        // listFiles returns null when path is not a readable directory, and that null is returned
        // unchanged.
        File[] files = folder.listFiles(new WildcardFilter(filter));

        return files;
    }

    /**
     * Remove the files that match a wildcard
     * @param path the complete path
     * @param wildcard the mask
     */
    public static void deletWildcard(String path, String wildcard)
    {
        File folder = new File(path);
        File[] files = folder.listFiles(new WildcardFilter(wildcard));
        // files is null if path cannot be listed, which makes this loop throw
        // NullPointerException. Failed deletions are only reported on standard error; the method
        // never throws for them.
        for (File file : files)
        {
            if (!file.delete())
            {
                System.err.println("Can't remove " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Get files that are newer than a specific date
     * @param source directory source to where to start looking
     * @param newerThan newer then date
     * @param filter class used for filtering
     * @param files List to be used to add found results
     * @return a String List of found files
     * @throws IOException
     */
    private static List<String> getFiles(File source, Date newerThan,
            FilenameFilter filter, List<String> files) throws IOException
    {
        boolean match = true; // to be used for top folder

        // A null list starts a fresh accumulation, as the public overload does.
        if (files == null)
        {
            files = new ArrayList<String>();
        }

        // A missing source gives an empty list rather than an error.
        if (!source.exists())
        {
            return files;
        }

        // The newer check runs only for directories. A subtree with no newer file is skipped
        // without listing its entries.
        if (newerThan != null && source.isDirectory())
        {
            match = hasNewerFile(source, newerThan, filter);
        }

        // add files
        if (match)
        {
            // source must be a directory here. listFiles returns null for a plain file, which
            // makes the loop throw NullPointerException.
            for (File f : source.listFiles(filter))
            {
                if (f.isDirectory())
                {
                    // The same list is passed down, so every level adds to one result; the return
                    // value is not needed here.
                    getFiles(f, newerThan, filter, files);
                }
                else if (newerThan == null || f.lastModified() > newerThan.getTime())
                {
                    files.add(f.getAbsolutePath());
                }
            }
        }

        return files;
    }

    /**
     * Get files that are newer than a specific date
     * @param sourceLocation directory source to where to start looking
     * @param newerThan newer then date
     * @param filter class used for filtering
     * @return a String List of found files
     * @throws IOException
     */
    public static List<String> getFiles(String sourceLocation, Date newerThan,
            FilenameFilter filter) throws IOException
    {
        File source = new File(sourceLocation);
        // null makes the recursive overload start a fresh result list.
        return getFiles(source, newerThan, filter, null);
    }
}

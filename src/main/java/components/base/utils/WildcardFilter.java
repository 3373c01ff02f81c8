/*
 * File name filter that compiles a wildcard pattern into a regular expression once and accepts
 * names matching it.
 */
package components.base.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class WildcardFilter implements FilenameFilter {

	private final Pattern pattern;

	public WildcardFilter(String wildcard) {
		StringBuilder regex = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				// Other characters are quoted so they match literally; "*.txt" becomes .*\Q.\Etxt.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		pattern = Pattern.compile(regex.toString());
	}

	@Override
	public boolean accept(File dir, String name) {
		// matches() needs the whole name to fit, and case counts.
		return pattern.matcher(name).matches();
	}
}

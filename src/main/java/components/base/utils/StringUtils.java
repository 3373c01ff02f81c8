/*
 * Static helpers: a null-or-empty check and array concatenation.
 */
package components.base.utils;

import java.util.Arrays;

public class StringUtils {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static String[] concat(String[] first, String[] second) {
		// copyOf pads with nulls, which arraycopy overwrites; {"a"} plus {"b","c"} gives
		// {"a","b","c"}.
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}

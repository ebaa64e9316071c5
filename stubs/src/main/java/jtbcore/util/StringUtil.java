// Stand-in for the maker's framework (jtbcore): small string helpers (join, empty check).
package jtbcore.util;

import java.util.List;

public class StringUtil {

	/** Joins the items with sep; a null list gives "". */
	public static String join(String sep, List<String> items) {
		if (items == null)
			return "";
		return String.join(sep, items);
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

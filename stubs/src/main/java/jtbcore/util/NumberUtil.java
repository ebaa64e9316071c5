// Stand-in for the maker's framework (jtbcore): lenient number parsing (integers, comma lists, money text) and price rounding.
package jtbcore.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class NumberUtil {

	/** The integer in s (surrounding spaces allowed); null for null or unreadable text. */
	public static Integer tryParseInt(String s) {
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The integer value of o (a Number or its text); def when o is null or unreadable. */
	public static Integer tryParseInt(Object o, Integer def) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		Integer i = o == null ? null : tryParseInt(o.toString());
		return i == null ? def : i;
	}

	/** True when s is a whole number (digits with an optional leading minus). */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("-?\\d+");
	}

	/** "3,1,2" gives [3, 1, 2]; empty or unreadable items are skipped, null gives an empty list. */
	public static List<Integer> csl2int(String s) {
		List<Integer> list = new ArrayList<>();
		if (s == null)
			return list;
		for (String part : s.split(",")) {
			Integer i = tryParseInt(part);
			if (i != null)
				list.add(i);
		}
		return list;
	}

	/**
	 * Reads money text such as "12,50", "12.50", "€ 1.234,50", "1,234.50" or "12,-".
	 * With both separators the last one is the decimal mark; a single separator that occurs
	 * more than once groups thousands, otherwise it is the decimal mark. Null when unreadable.
	 */
	public static Double tryCurrencyToDouble(String s) {
		if (s == null)
			return null;
		String t = s.replaceAll("[\\s\\u00a0€$£]|EUR|eur", "");
		if (t.endsWith(",-") || t.endsWith(".-"))
			t = t.substring(0, t.length() - 2);
		int comma = t.lastIndexOf(','), dot = t.lastIndexOf('.');
		if (comma >= 0 && dot >= 0) {
			char decimal = comma > dot ? ',' : '.';
			char group = comma > dot ? '.' : ',';
			t = t.replace(String.valueOf(group), "").replace(decimal, '.');
		} else if (comma >= 0) {
			t = t.indexOf(',') != comma ? t.replace(",", "") : t.replace(',', '.');
		} else if (dot >= 0 && t.indexOf('.') != dot) {
			t = t.replace(".", "");
		}
		if (!t.matches("-?\\d+(\\.\\d+)?|-?\\.\\d+"))
			return null;
		return Double.valueOf(t);
	}

	/** Rounded half-up to 2 decimals. */
	public static Double roundPrice(double d) {
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}

// Stand-in for the maker's framework (jtbcore): date helpers (yyyy-MM-dd text, strict format checks, day and minute arithmetic).
package jtbcore.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtil {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_TIME_MIN = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT);

	/** Now, rounded down to the whole hour. */
	public static Date oclock() {
		return toDate(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS));
	}

	/** The date as yyyy-MM-dd; null for null. */
	public static String date2string(Date d) {
		if (d == null)
			return null;
		return DATE.format(d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	/** True when s is exactly a valid yyyy-MM-dd date. */
	public static boolean validDate(String s) {
		return parseDate(s) != null;
	}

	/** True when s is exactly a valid yyyy-MM-dd HH:mm:ss or yyyy-MM-dd HH:mm date-time. */
	public static boolean validDateTime(String s) {
		return parseDateTime(s) != null;
	}

	/** Reads yyyy-MM-dd, yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss; null for null, blank or unreadable text. */
	public static Date string2date(String s) {
		if (s == null)
			return null;
		s = s.trim();
		LocalDateTime dt = parseDateTime(s);
		if (dt != null)
			return toDate(dt);
		LocalDate d = parseDate(s);
		return d == null ? null : toDate(d.atStartOfDay());
	}

	/** Now plus the given number of days. */
	public static Date nextDay(int days) {
		return toDate(LocalDateTime.now().plusDays(days));
	}

	/** Whole minutes from start to end (negative when end is before start). */
	public static Integer minsBetween(Date start, Date end) {
		return (int) ((end.getTime() - start.getTime()) / 60000L);
	}

	private static LocalDate parseDate(String s) {
		if (s == null)
			return null;
		try {
			return LocalDate.parse(s, DATE);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static LocalDateTime parseDateTime(String s) {
		if (s == null)
			return null;
		for (DateTimeFormatter f : new DateTimeFormatter[] { DATE_TIME, DATE_TIME_MIN }) {
			try {
				return LocalDateTime.parse(s, f);
			} catch (DateTimeParseException e) {
				// try the next format
			}
		}
		return null;
	}

	private static Date toDate(LocalDateTime dt) {
		return Date.from(dt.atZone(ZoneId.systemDefault()).toInstant());
	}
}

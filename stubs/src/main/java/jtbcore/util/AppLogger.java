// Stand-in for the maker's framework (jtbcore): time-stamped log lines on standard out / standard error.
package jtbcore.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class AppLogger {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void log(String message) {
		System.out.println(LocalDateTime.now().format(STAMP) + " " + message);
	}

	public static void error(String message) {
		System.err.println(LocalDateTime.now().format(STAMP) + " ERROR " + message);
	}
}

// Stand-in for the maker's framework (jtbcore): random 12-character passwords with upper case, lower case and digits.
package jtbcore.util;

import java.security.SecureRandom;

public class PasswordUtil {

	// Look-alike characters (0/O, 1/l/I) left out.
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String DIGITS = "23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random password of 12 characters holding at least one upper-case letter, one lower-case letter and one digit. */
	public static String generatePassword() {
		String all = UPPER + LOWER + DIGITS;
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++)
				sb.append(all.charAt(RANDOM.nextInt(all.length())));
			String p = sb.toString();
			if (p.matches(".*[A-Z].*") && p.matches(".*[a-z].*") && p.matches(".*[0-9].*"))
				return p;
		}
	}
}

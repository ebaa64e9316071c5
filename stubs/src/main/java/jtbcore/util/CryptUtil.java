// Stand-in for the maker's framework (jtbcore): random tokens (32 hex characters from a secure random UUID).
package jtbcore.util;

import java.util.UUID;

public class CryptUtil {

	public static String randomHash() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

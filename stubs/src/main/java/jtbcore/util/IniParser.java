// Stand-in for the maker's framework (jtbcore): reads an ini file ([section] and key=value lines).
package jtbcore.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class IniParser {

	protected final Map<String, String> values = new HashMap<>();

	/**
	 * Reads the file; a missing file leaves every key unset.
	 */
	public IniParser(File file) throws IOException {
		if (!file.exists())
			return;
		String section = "";
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]"))
				section = line.substring(1, line.length() - 1).trim();
			else if (line.contains("="))
				values.put(section + "." + line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		}
	}

	/**
	 * The value of the key in the section, or null.
	 */
	public String get(String section, String key) {
		return values.get(section + "." + key);
	}
}

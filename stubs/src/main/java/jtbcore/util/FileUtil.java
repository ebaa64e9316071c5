// Stand-in for the maker's framework (jtbcore): file and stream copying, file-name extension.
package jtbcore.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileUtil {

	/** Writes the file's bytes to out (out stays open). */
	public static void file2outputstream(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
	}

	/** The extension in lower case without the dot ("Foto.JPG" gives "jpg"); "" when there is none. */
	public static String extension(String filename) {
		String ext = FilenameUtils.getExtension(filename);
		return ext == null ? "" : ext.toLowerCase(Locale.ROOT);
	}

	/** Copies in to out (neither is closed). */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	/** Writes in to the file at path (replacing it, creating missing folders; in stays open) and returns the byte count. */
	public static Integer inputStream2File(InputStream in, String path) throws IOException {
		Path p = Paths.get(path);
		if (p.getParent() != null)
			Files.createDirectories(p.getParent());
		return Math.toIntExact(Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING));
	}
}

/*
 * Helpers shared by the app tests. They sign in a fresh admin-type user, post form fields to the
 * /app endpoints with that user's jtbauth token, send a message action with JSON data, upload one
 * file as multipart, and fetch raw bytes. Answers come back as maps: map and list cast parts of
 * them unchecked, and ids pulls one id field from a list and sorts it. upload and get build their
 * own HttpClient on each call against the base address from TestServer.start.
 */
package itx.r2b.app;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.r2b.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Calls of the phone app's API for the app tests. */
final class AppApi {

	/**
	 * Used only by msg, to turn non-string data such as a Map into a JSON string.
	 */
	static final ObjectMapper OM = new ObjectMapper();

	static String token() {
		// The first eight characters of a random UUID string are its first group of hex digits,
		// which is enough to keep names from separate tests and runs apart.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** A signed-in admin-type user of its own; returns {jtbauth, userId, username}. */
	static Object[] ownAdmin() throws Exception {
		// The random suffix gives each test its own user, so its searches by user or name see only
		// its own rows.
		String name = "app-" + token();
		Integer id = TestServer.user(name, "pw", "admin");
		// Callers index this array by position: [0] is cast to String, [1] to Integer and [2] is
		// the username.
		return new Object[] { TestServer.login(name, "pw"), id, name };
	}

	/** Posts to /app/<path>.do with the jtbauth and the name/value pairs. */
	static Map<String, Object> call(String jtbauth, String path, String... kv) throws Exception {
		// kv must hold name/value pairs. The jtbauth pair goes first and the caller's pairs
		// follow, so kv {"q","x"} becomes {"jtbauth", jt, "q", "x"}.
		String[] all = new String[kv.length + 2];
		all[0] = "jtbauth";
		all[1] = jtbauth;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return TestServer.post("/app/" + path + ".do", all);
	}

	/** The sorted ids of the list in the answer. */
	static List<Integer> ids(Map<String, Object> r, String list, String id) {
		// Sorting lets tests compare against an ascending List.of whatever order the server lists
		// rows in. An id that is not an Integer fails the cast.
		return list(r.get(list)).stream().map(m -> (Integer) m.get(id)).sorted().collect(Collectors.toList());
	}

	static Map<String, Object> msg(String jtbauth, String message, Object data) throws Exception {
		// A String is sent as it stands, which covers raw JSON and bare ids such as those for
		// deleteCustomer. Anything else is serialized to JSON first.
		return call(jtbauth, "message", "message", message, "data", data instanceof String ? (String) data : OM.writeValueAsString(data));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		// Unchecked cast: a wrong shape only fails later, when a value is read as the wrong type.
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/** Posts message saveWork with the data and one file as multipart/form-data. */
	static void upload(String jtbauth, String data, String fileName, byte[] file) throws Exception {
		// b is the multipart boundary. Each part opens with "--" + b, then its Content-Disposition
		// header.
		String b = "----app", part = "--" + b + "\r\nContent-Disposition: form-data; name=";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes((part + "\"jtbauth\"\r\n\r\n" + jtbauth + "\r\n" + part + "\"message\"\r\n\r\nsaveWork\r\n" + part + "\"data\"\r\n\r\n" + data + "\r\n" + part
				+ "\"file\"; filename=\"" + fileName.replace("\\", "\\\\") + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(file);
		// The boundary with a trailing "--" closes the body.
		body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The response is discarded, so callers check the result through a later view.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/app/message.do"))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.discarding());
	}

	static HttpResponse<byte[]> get(String pathAndQuery) throws Exception {
		// Returns raw bytes and headers, for thumbnails and downloads whose bodies are not JSON.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start() + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}

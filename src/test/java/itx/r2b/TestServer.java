package itx.r2b;

import com.fasterxml.jackson.databind.ObjectMapper;

import itx.erp.base.model.User;
import itx.r2b.hooks.BootstrapRtob;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import jtbcore.db.common.SqlConnection;

/**
 * Starts the program once per test run as StartRtob.main does (startup hooks, container, server), on a
 * free port with a temporary data directory, and talks to it over HTTP.
 */
public final class TestServer {

	public static final String ADMIN_PASSWORD = "admin-secret";

	private static String base;
	private static File dataDir;
	private static final HttpClient http = HttpClient.newHttpClient();
	private static final ObjectMapper om = new ObjectMapper();

	/**
	 * Synchronized and runs once per JVM: later calls return the same base URL, whichever test
	 * class comes first.
	 */
	public static synchronized String start() throws Exception {
		if (base != null)
			return base;
		dataDir = Files.createTempDirectory("r2b-test").toFile();
		int port = freePort();
		// Referencing SmtpSink.PORT loads the sink, so its port exists before it is written into
		// the mail section.
		Files.writeString(new File(dataDir, "config.ini").toPath(), "[main]\nserverPort=" + port + "\nlocalOnly=1\ndesktopMode=0\nadminPassword="
				+ ADMIN_PASSWORD + "\n[mail]\nhost=127.0.0.1\nport=" + SmtpSink.PORT + "\n");
		// A system property, so it holds for the whole JVM and for every later test class.
		System.setProperty("datadir", dataDir.getAbsolutePath());
		BootstrapRtob.startupHooks();
		new StartRtob().startServer();
		// base is set only after the server has started, so a failed start leaves it null and the
		// next call starts over with a new directory.
		base = "http://localhost:" + port;
		return base;
	}

	/**
	 * The probe socket is closed before returning, so the caller gets a port that is free at this
	 * moment but not reserved.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static File dataDir() {
		return dataDir;
	}

	public static SqlConnection db() throws Exception {
		start();
		return RtobObjectContainer.getInstance().getSqlConnection();
	}

	/**
	 * Inserts a user of the given type (admin or user) with access rows given as key, method pairs; returns its id.
	 */
	public static Integer user(String name, String password, String type, String... access) throws Exception {
		db().query("insert into base__user (username, password, user_type) values (?, ?, ?)", new Object[] { name, User.hashPassword(password), type });
		Integer id = db().queryValue("select user_id from base__user where username = ?", Integer.class, new Object[] { name });
		// access holds key, method pairs; an odd last element is ignored. Example: 4 or 5 elements
		// both give 2 rows.
		for (int i = 0; i + 1 < access.length; i += 2)
			db().query("insert into base__user_access (user_id, access_key, access_method) values (?, ?, ?)", new Object[] { id, access[i], access[i + 1] });
		return id;
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(start() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts the name/value pairs as a form and reads the JSON answer.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> post(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			// A pair whose value is null is left out, so callers can pass optional parameters as
			// null.
			if (kv[i + 1] == null)
				continue;
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest req = HttpRequest.newBuilder(URI.create(start() + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		// The answer must be a JSON object; any other body makes readValue throw.
		return om.readValue(http.send(req, HttpResponse.BodyHandlers.ofString()).body(), Map.class);
	}

	/**
	 * Signs in through the app's authenticate action and returns the session code.
	 */
	public static String login(String username, String password) throws Exception {
		return (String) post("/app/auth/authenticate.do", "username", username, "password", password).get("jtbauth");
	}

	public static String adminLogin() throws Exception {
		return login("admin", ADMIN_PASSWORD);
	}
}

/*
 * Tests the relay settings actions, the relay client and the relay hooks end to end against a
 * relay service running in this JVM. startService starts the app through TestServer and creates
 * the key stores if needed. It installs the trust store as the default TLS context, starts the
 * service on 443 and 8099, signs in as admin and saves the r2b settings. Before each test, reset
 * stops the relay handler and deletes every r2b setting, so each test starts unregistered; restore
 * writes the saved rows back at the end. Tests call the app's /relay/settings actions through
 * action, read the service's view of a route through route, and send app requests through the
 * service with viaRelay.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import itx.r2b.relay.RelayHandler;

import jtbcore.event.LookupChain;
import jtbcore.model.BaseStringMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The relay settings actions, the relay client and the relay hooks against the relay service stand-in, started
 * here on 443 and 8099. The JVM resolves the service's names through stubs/relay/hosts (surefire argLine); the key
 * stores are made by stubs/relay/make-cert.sh when missing, and its trust store becomes the JVM's default TLS
 * context here (the trust store properties can't be set this late: the default context already exists).
 */
class RelayTest {

	/**
	 * Base of every route lookup and relayed request: HTTPS on the default port, which matches the
	 * httpsPort=443 passed to the service in startService.
	 */
	static final String SERVICE = "https://www.relay-service.example";
	static final ObjectMapper om = new ObjectMapper();
	/**
	 * Built in startService on the trust store context, so it accepts the service's certificate;
	 * route and viaRelay rely on startService having run first.
	 */
	static HttpClient https;
	/**
	 * Admin session code from startService; action prepends it to every settings call, and the
	 * tests forward it inside relayed forms.
	 */
	static String jtbauth;
	/**
	 * The r2b settings as they were before this class ran; restore writes them back. They are read
	 * after TestServer.start, because the database only exists from then on.
	 */
	static List<BaseStringMap> savedSettings;

	@BeforeAll
	static void startService() throws Exception {
		// Must come first: it sets datadir and starts the app and database that adminLogin and the
		// settings query below use. It returns at once when another test class already started it.
		TestServer.start();
		File dir = new File("stubs/relay");
		File ks = new File(dir, "relay-keystore.p12"), ts = new File(dir, "relay-truststore.p12");
		// The script runs only when either store is missing, so later runs reuse the generated
		// files.
		if (!ks.isFile() || !ts.isFile()) {
			ProcessBuilder pb = new ProcessBuilder("bash", new File(dir, "make-cert.sh").getPath()).inheritIO();
			// Puts the running JDK's bin directory ahead of the inherited PATH, so the script
			// finds that JDK's tools first; a non-zero exit fails the whole class setup.
			pb.environment().put("PATH", System.getProperty("java.home") + "/bin:" + System.getenv("PATH"));
			assertEquals(0, pb.start().waitFor(), "make-cert.sh");
		}
		// Only trust managers are loaded: the test side acts only as a TLS client of the service,
		// so no key managers are passed to init.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore(ts));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// setDefault affects later calls to SSLContext.getDefault. HttpsURLConnection gets its
		// factory set separately on the next line because it may already hold one built from the
		// earlier default.
		SSLContext.setDefault(ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		https = HttpClient.newBuilder().sslContext(ssl).build();
		// Starts the relay service in this JVM with HTTPS on 443, its socket port on 8099 and the
		// generated key store.
		relayservice.RelayServiceStandIn.main(new String[] { "httpsPort=443", "socketPort=8099", "keystore=" + ks.getPath() });
		jtbauth = TestServer.adminLogin();
		// LIKE 'r2b%' selects every setting whose key starts with r2b, the same rows that reset
		// deletes.
		savedSettings = TestServer.db().queryBsmList("select setting_key, setting_value from base__settings where setting_key like 'r2b%'", null);
	}

	/** One of the stand-in's PKCS12 key stores (password changeit). */
	static KeyStore keyStore(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	/** Stops the relay and puts the relay settings back as the other tests expect them. */
	@AfterAll
	static void restore() throws Exception {
		// reset runs first and deletes all r2b rows; then only the keys saved in startService are
		// written back, so keys that did not exist before stay absent.
		reset();
		for (BaseStringMap s : savedSettings)
			setting(s.getProperty("setting_key"), s.getProperty("setting_value"));
	}

	/** Each test starts with the relay stopped, not configured and not active. */
	@BeforeEach
	void resetRelay() throws Exception {
		reset();
	}

	/**
	 * Shared by the per-test setup and restore. The relay name is read before the delete, because
	 * the wait below needs it.
	 */
	static void reset() throws Exception {
		String name = setting("r2b_relayName");
		// a stop while the handler is between two connections leaves its next connection open: wait for that one
		if (StartRtob.relayHandler != null && name != null)
			for (int i = 0; i < 50 && !Boolean.TRUE.equals(route(name).get("connected")); i++)
				Thread.sleep(100);
		StartRtob.stopRelay();
		TestServer.db().query("delete from base__settings where setting_key like 'r2b%'", null);
	}

	/**
	 * Reads a setting through the app's config object; the tests expect null when no row has that
	 * key.
	 */
	static String setting(String key) throws Exception {
		return RtobObjectContainer.getInstance().getAppConfig().getSetting(key);
	}

	/**
	 * Writes through the same config object the app uses, rather than a plain SQL insert.
	 */
	static void setting(String key, String value) throws Exception {
		RtobObjectContainer.getInstance().getAppConfig().setSetting(key, value);
	}

	/**
	 * Posts jtbauth first and then the caller's pairs, which must come as name, value. For
	 * example, action("registerApp", "relayAlias", "x") posts jtbauth=<code>&relayAlias=x to
	 * /relay/settings/registerApp.do.
	 */
	static Map<String, Object> action(String action, String... kv) throws Exception {
		String[] all = new String[kv.length + 2];
		all[0] = "jtbauth";
		all[1] = jtbauth;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return TestServer.post("/relay/settings/" + action + ".do", all);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> route(String name) throws Exception {
		// Fetches SERVICE/route/<name> and parses the JSON body into a map; the tests read its
		// connected and relayAlias entries.
		return om.readValue(https.send(HttpRequest.newBuilder(URI.create(SERVICE + "/route/" + name)).build(), HttpResponse.BodyHandlers.ofString()).body(), Map.class);
	}

	/** An app request to the service's entry point for the relay. */
	static HttpResponse<String> viaRelay(String relay, String path, String form) throws Exception {
		// relay may be the relay name or the alias, since the tests address both. The form is sent
		// as given, so callers must URL-encode it themselves.
		HttpRequest req = HttpRequest.newBuilder(URI.create(SERVICE + "/relay/" + relay + "/" + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return https.send(req, HttpResponse.BodyHandlers.ofString());
	}

	static String alias() {
		// Appends System.nanoTime in base 36 to "shop", giving a letters-and-digits alias that
		// differs per call; for example, 1295 becomes "shopzz". The service answers already_used
		// for names it already holds.
		return "shop" + Long.toString(System.nanoTime(), 36);
	}

	/** Registers the alias through registerApp; returns the relay name the service gave. */
	static String register(String alias) throws Exception {
		// Fails the test unless registerApp reports success, then returns the relay name the app
		// saved.
		assertEquals(true, action("registerApp", "relayAlias", alias).get("success"));
		return setting("r2b_relayName");
	}

	@Test
	void registerAppSavesTheRelayAndAnswersRefusals() throws Exception {
		// Registering " skip " marks the relay as configured without creating a relay: both active
		// and relayName stay unset.
		assertEquals(false, action("relayConfigured").get("configured"));
		assertEquals(true, action("registerApp", "relayAlias", " skip ").get("success"));
		assertEquals(true, action("relayConfigured").get("configured"));
		assertNull(setting("r2b_active"));
		assertNull(setting("r2b_relayName"));

		// The space and the exclamation mark make the name invalid, and nothing is saved.
		Map<String, Object> bad = action("registerApp", "relayAlias", "my shop!");
		assertEquals("invalid_name", bad.get("error_code"));
		assertEquals("Ongeldige naam. Alleen letters + cijfers toegestaan", bad.get("message"));
		assertNull(setting("r2b_relayName"));

		// A real registration saves active "1", the alias and a password of at least 8 characters,
		// and the service's route shows the same alias.
		String alias = alias();
		String name = register(alias);
		assertEquals("1", setting("r2b_active"));
		assertEquals(alias, setting("r2b_relayAlias"));
		assertEquals(alias, route(name).get("relayAlias"));
		String password = setting("r2b_password");
		assertTrue(password.length() >= 8, password);

		// The upper-cased alias is refused as already used, so names compare without case; the
		// saved name and password are untouched.
		Map<String, Object> used = action("registerApp", "relayAlias", alias.toUpperCase());
		assertEquals("already_used", used.get("error_code"));
		assertEquals("Naam reeds in gebruik", used.get("message"));
		assertEquals(name, setting("r2b_relayName"));
		assertEquals(password, setting("r2b_password"));
	}

	@Test
	void relayServesAppRequestsStopsAndRetriesAfterAWrongPassword() throws Exception {
		String alias = alias();
		String name = register(alias);
		String password = setting("r2b_password");
		String description = "relayed order " + alias;
		// The description contains the alias, so the search below, which uses the alias as its
		// term, finds this order.
		TestServer.db().query("insert into rtob__work_order (description, status, created, edited) values (?, 'open', now(), now())", new Object[] { description });

		// The relay name is the address here; the search below reaches the app through the alias
		// instead.
		HttpResponse<String> info = viaRelay(name, "app/info.do", "jtbauth=" + jtbauth);
		assertEquals(200, info.statusCode());
		Map<?, ?> infoMap = om.readValue(info.body(), Map.class);
		assertEquals(name, infoMap.get("relayName"));
		assertEquals(alias, infoMap.get("relayAlias"));
		HttpResponse<String> search = viaRelay(alias, "app/work/search.do", "jtbauth=" + jtbauth + "&q=" + alias);
		assertEquals(200, search.statusCode());
		assertTrue(search.body().contains(description), search.body());
		// The relayed answer must equal the answer the app gives to the same search when called
		// directly.
		assertEquals(TestServer.post("/app/work/search.do", "jtbauth", jtbauth, "q", alias), om.readValue(search.body(), Map.class));

		reset(); // waits for the idle connection
		// Rebuilds the registered relay by hand with a wrong password, so startRelay below
		// connects with credentials the service refuses.
		setting("r2b_relayName", name);
		setting("r2b_relayAlias", alias);
		setting("r2b_password", "Wrong-pass-1");
		setting("r2b_active", "1");
		StartRtob.startRelay(); // as StartRtob.main does when r2b is active
		// neither the stopped relay's connection nor the one with the wrong password takes the request
		HttpResponse<String> offline = viaRelay(name, "app/info.do", "jtbauth=" + jtbauth);
		assertEquals(503, offline.statusCode());
		assertEquals("relay_offline", om.readValue(offline.body(), Map.class).get("error_code"));

		// authApp with a wrong password answers with a message and leaves the saved password as it
		// was.
		assertEquals("Wrong relay name or password", action("authApp", "relayAlias", alias, "password", "Wrong-pass-2").get("message"));
		assertEquals("Wrong-pass-1", setting("r2b_password"));
		// The right password is accepted and saved, replacing Wrong-pass-1.
		assertEquals(true, action("authApp", "relayAlias", alias, "password", password).get("success"));
		assertEquals(password, setting("r2b_password"));
		// the handler still retrying now authenticates with the saved password
		assertEquals(200, viaRelay(name, "app/info.do", "jtbauth=" + jtbauth).statusCode());
	}

	@Test
	void settingsAndSaveSettingsGoThroughTheService() throws Exception {
		String alias = alias();
		String name = register(alias);
		// Reads the settings back from the service; with nothing set, locationUrl defaults to
		// SERVICE/relay/<name>/.
		Map<String, Object> s = action("settings");
		assertEquals(true, s.get("rtobApiActive"));
		assertEquals(name, s.get("rtobRelayName"));
		assertEquals(alias, s.get("rtobRelayAlias"));
		assertEquals(setting("r2b_password"), s.get("rtobPassword"));
		assertEquals("login_request", s.get("rtobAuthenticationMethod"));
		assertEquals(true, s.get("relayRoutingEditable"));
		assertEquals(SERVICE + "/relay/" + name + "/", s.get("locationUrl"));

		String alias2 = alias();
		// Changes the alias, password, authentication method, app URL and relay location in one
		// call; the settings call below shows all five.
		assertEquals(true, action("saveSettings", "apiActive", "1", "authenticationMethod", "login", "relayAlias", alias2, "password", "New-pass-42",
				"rtobAppUrl", "https://app.example/r2b/", "relayLocation", "https://relay.example/r2b/").get("success"));
		s = action("settings");
		assertEquals(alias2, s.get("rtobRelayAlias"));
		assertEquals("New-pass-42", s.get("rtobPassword"));
		assertEquals("login", s.get("rtobAuthenticationMethod"));
		assertEquals("https://app.example/r2b/", s.get("rtobAppUrl"));
		assertEquals("https://relay.example/r2b/", s.get("locationUrl"));
		// the second request needs a connection made with the new password
		for (int i = 0; i < 2; i++)
			assertEquals(200, viaRelay(alias2, "app/info.do", "").statusCode());

		// A 3-character password is refused before it is saved, and the previous password stays.
		Map<String, Object> simple = action("saveSettings", "apiActive", "1", "authenticationMethod", "login", "relayAlias", alias2, "password", "abc");
		assertEquals(true, simple.get("error"));
		assertEquals("Password too simple: at least 8 characters", simple.get("message"));
		assertEquals("New-pass-42", setting("r2b_password"));

		// a stale saved password: the update is refused, the entered alias and password pass checkww and are saved
		setting("r2b_password", "Stale-pass-1");
		Map<String, Object> stale = action("saveSettings", "apiActive", "1", "authenticationMethod", "login", "relayAlias", alias2, "password", "New-pass-42");
		assertEquals("Wrong relay name or password", stale.get("message"));
		assertEquals("New-pass-42", setting("r2b_password"));

		// Waits, as reset does, until the service reports the connection before the relay is
		// switched off.
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(route(name).get("connected")); i++)
			Thread.sleep(100);
		// apiActive 0 stops the relay and saves active as "0".
		assertEquals(true, action("saveSettings", "apiActive", "0").get("success"));
		assertEquals("0", setting("r2b_active"));
		// Re-enabling without a password keeps the saved one, and a relayed request addressed by
		// name is served again.
		assertEquals(true, action("saveSettings", "apiActive", "1", "authenticationMethod", "login", "relayAlias", alias2).get("success"));
		assertEquals("1", setting("r2b_active"));
		assertEquals(200, viaRelay(name, "app/info.do", "").statusCode());
	}

	@Test
	void aRelayThatCannotConnectStopsAndAConnectionThatTimesOutIsClosed() throws Exception {
		// Setting active to "1" makes saveSettings with apiActive 0, below, a real switch-off of a
		// running relay.
		setting("r2b_active", "1");
		// A port that was just freed, so nothing listens there and each connection attempt is
		// refused.
		int closedPort = TestServer.freePort();
		// The instance initializer in the anonymous subclass sets the handler's port before start.
		StartRtob.relayHandler = new RelayHandler() { { port = closedPort; } };
		StartRtob.relayHandler.start();
		Thread.sleep(300); // the connection is refused; the handler waits before it tries again
		// Switching the relay off must stop the retrying handler and clear StartRtob.relayHandler.
		assertEquals(true, action("saveSettings", "apiActive", "0").get("success"));
		assertNull(StartRtob.relayHandler);

		// a relay that stays silent after the TLS handshake: the client's read times out after its minute
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(new File("stubs/relay/relay-keystore.p12")), "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Ephemeral loopback port with a backlog of 1, since only one client connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread silent = new Thread(() -> {
				// Wraps the accepted connection in TLS with autoClose, switches it to server mode,
				// then blocks on a single read.
				try (Socket s = tls.getSocketFactory().createSocket(server.accept(), null, true)) {
					((SSLSocket) s).setUseClientMode(false);
					s.getInputStream().read(); // until the client closes
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			});
			// Daemon, so the blocked thread never keeps the JVM alive.
			silent.setDaemon(true);
			silent.start();
			// RelaySocket is an inner class, so it is created through a handler whose port points
			// at the silent server; run executes on the test thread.
			RelayHandler.RelaySocket relaySocket = new RelayHandler() { { port = server.getLocalPort(); } }.new RelaySocket();
			// The test therefore lasts about the client's one-minute read timeout before the
			// exception arrives.
			assertThrows(SocketTimeoutException.class, relaySocket::run);
			assertTrue(relaySocket.currentSocket.isClosed());
		}
	}

	@Test
	void adminUrlAndTitleSuffixComeFromTheSettings() throws Exception {
		// With no r2b_adminUrl row, adminUrl resolves to the test server's base URL plus a
		// trailing slash.
		assertEquals(TestServer.start() + "/", LookupChain.getInstance().lookup("adminUrl", "x"));
		setting("r2b_adminUrl", "https://admin.example/r2b/");
		assertEquals("https://admin.example/r2b/", LookupChain.getInstance().lookup("adminUrl", "x"));

		// The page title gains the relay alias as a suffix once r2b_relayAlias is set.
		assertTrue(TestServer.get("/").body().contains("<title>r2b</title>"));
		setting("r2b_relayAlias", "Shop7");
		assertTrue(TestServer.get("/").body().contains("<title>r2b - Shop7</title>"));
	}
}

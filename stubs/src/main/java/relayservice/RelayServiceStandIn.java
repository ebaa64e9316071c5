// Stand-in for the relay service (www.relay-service.example over HTTPS, relay.example:8099 over TLS): keeps relays
// in memory, answers the registration/settings API, holds the app's relay sockets and forwards app requests over them.
package relayservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Settings (system property relay.KEY or argument [--]KEY=VALUE): httpsPort (8443), socketPort (8099),
 * bind (127.0.0.1), keystore (stubs/relay/relay-keystore.p12), keystorePassword (changeit).
 */
public class RelayServiceStandIn {

	static final int ACQUIRE_TIMEOUT_MS = 10000;
	static final int LINE_TIMEOUT_MS = 10000;
	static final int RESPONSE_TIMEOUT_MS = 10 * 60 * 1000;
	static final int PING_INTERVAL_S = 30;
	static final Set<String> HOP_HEADERS = Set.of("connection", "keep-alive", "proxy-connection", "transfer-encoding",
			"te", "trailer", "upgrade", "expect", "content-length", "host");

	static class Relay {
		String name;
		String alias;
		String password;
		String location; // null: the relay's own entry point
		final LinkedBlockingDeque<Conn> idle = new LinkedBlockingDeque<>();
	}

	static class Conn {
		final Socket socket;
		final InputStream in;
		final OutputStream out;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		void close() {
			try {
				socket.close();
			}
			catch (IOException ex) {
				// already gone
			}
		}
	}

	static class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	final Map<String, Relay> relays = new ConcurrentHashMap<>();
	final ObjectMapper json = new ObjectMapper();
	final SecureRandom random = new SecureRandom();
	final ExecutorService workers = Executors.newCachedThreadPool();

	public static void main(String[] args) throws Exception {
		Map<String, String> conf = new HashMap<>();
		for (String a : args) {
			String kv = a.startsWith("--") ? a.substring(2) : a;
			int eq = kv.indexOf('=');
			if (eq > 0) conf.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		int httpsPort = Integer.parseInt(setting(conf, "httpsPort", "8443"));
		int socketPort = Integer.parseInt(setting(conf, "socketPort", "8099"));
		InetAddress bind = InetAddress.getByName(setting(conf, "bind", "127.0.0.1"));
		SSLContext ssl = sslContext(setting(conf, "keystore", "stubs/relay/relay-keystore.p12"), setting(conf, "keystorePassword", "changeit"));
		new RelayServiceStandIn().start(ssl, bind, httpsPort, socketPort);
	}

	static String setting(Map<String, String> conf, String key, String def) {
		return conf.getOrDefault(key, System.getProperty("relay." + key, def));
	}

	static SSLContext sslContext(String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void start(SSLContext ssl, InetAddress bind, int httpsPort, int socketPort) throws IOException {
		HttpsServer http = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::handle);
		http.setExecutor(workers);
		http.start();

		SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(socketPort, 50, bind);
		Thread acceptor = new Thread(() -> acceptLoop(server), "relay-accept");
		acceptor.start();

		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(this::pingAll, PING_INTERVAL_S, PING_INTERVAL_S, TimeUnit.SECONDS);
		log("HTTPS on " + bind.getHostAddress() + ":" + httpsPort + ", relay sockets (TLS) on " + bind.getHostAddress() + ":" + socketPort);
	}

	static void log(String s) {
		System.out.println(LocalDateTime.now().withNano(0) + " " + s);
	}

	// ---------------------------------------------------------------- relays in memory

	Relay find(String nameOrAlias) {
		if (nameOrAlias == null) return null;
		Relay r = relays.get(nameOrAlias);
		if (r != null) return r;
		for (Relay x : relays.values()) {
			if (x.alias.equalsIgnoreCase(nameOrAlias)) return x;
		}
		return null;
	}

	static void checkAlias(String alias) throws Refusal {
		if (alias == null || !alias.matches("[A-Za-z0-9]{1,64}")) throw new Refusal("invalid_name", "Invalid name: only letters and digits allowed");
	}

	void checkAliasFree(String alias, Relay self) throws Refusal {
		for (Relay x : relays.values()) {
			if (x != self && (x.alias.equalsIgnoreCase(alias) || x.name.equalsIgnoreCase(alias))) throw new Refusal("already_used", "Name already in use");
		}
	}

	/** At least 8 characters, of at least two kinds (lower case, upper case, digits, others). */
	static void checkPassword(String pw) throws Refusal {
		if (pw == null || pw.length() < 8) throw new Refusal("complexity_password", "Password too simple: at least 8 characters");
		int kinds = (pw.matches(".*[a-z].*") ? 1 : 0) + (pw.matches(".*[A-Z].*") ? 1 : 0) + (pw.matches(".*[0-9].*") ? 1 : 0)
				+ (pw.matches(".*[^A-Za-z0-9].*") ? 1 : 0);
		if (kinds < 2) throw new Refusal("complexity_password", "Password too simple: mix letters, digits or other characters");
	}

	static boolean passwordMatches(Relay r, String pw) {
		return r != null && pw != null && MessageDigest.isEqual(r.password.getBytes(StandardCharsets.UTF_8), pw.getBytes(StandardCharsets.UTF_8));
	}

	Relay authenticate(String nameOrAlias, String pw) throws Refusal {
		Relay r = find(nameOrAlias);
		if (!passwordMatches(r, pw)) throw new Refusal("wrong_password", "Wrong relay name or password");
		return r;
	}

	synchronized Map<String, Object> register(Map<String, String> p) throws Refusal {
		String alias = trim(p.get("relayAlias"));
		checkAlias(alias);
		checkAliasFree(alias, null);
		checkPassword(p.get("password"));
		Relay r = new Relay();
		do {
			r.name = "r" + Long.toHexString(random.nextLong() & 0xffffffffffffL);
		} while (relays.containsKey(r.name));
		r.alias = alias;
		r.password = p.get("password");
		relays.put(r.name, r);
		log("registered relay " + r.name + " alias " + alias);
		return relayAnswer(r);
	}

	Map<String, Object> checkww(Map<String, String> p) throws Refusal {
		return relayAnswer(authenticate(trim(p.get("relayAlias")), p.get("password")));
	}

	synchronized Map<String, Object> updateSettings(Map<String, String> p) throws Refusal {
		Relay r = authenticate(p.get("relayName"), p.get("password"));
		String alias = trim(p.get("relayAlias"));
		if (alias == null || alias.isEmpty()) alias = r.alias;
		if (!alias.equals(r.alias)) {
			checkAlias(alias);
			checkAliasFree(alias, r);
		}
		String pw = p.get("newPassword");
		if (pw == null || pw.isEmpty()) pw = r.password;
		if (!pw.equals(r.password)) checkPassword(pw);
		String location = r.location;
		if (p.containsKey("relayLocation")) {
			location = trim(p.get("relayLocation"));
			if (location.isEmpty()) location = null;
			else if (!location.matches("(?i)https?://[^\\s/]+(/\\S*)?")) throw new Refusal("invalid_location", "Invalid location url");
		}
		r.alias = alias;
		r.password = pw;
		r.location = location;
		log("updated relay " + r.name + " alias " + alias + (location != null ? " location " + location : ""));
		return relayAnswer(r);
	}

	static Map<String, Object> relayAnswer(Relay r) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", true);
		m.put("relayName", r.name);
		m.put("relayAlias", r.alias);
		return m;
	}

	Map<String, Object> route(String nameOrAlias, HttpExchange ex) throws Refusal {
		Relay r = find(nameOrAlias);
		if (r == null) throw new Refusal("unknown_relay", "Unknown relay");
		Map<String, Object> m = relayAnswer(r);
		m.put("url", r.location != null ? r.location : baseUrl(ex) + "/relay/" + r.name + "/");
		m.put("connected", !r.idle.isEmpty());
		return m;
	}

	static String baseUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) host = "www.relay-service.example:" + ex.getLocalAddress().getPort();
		return "https://" + host;
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	// ---------------------------------------------------------------- HTTPS

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/relay/")) {
				forward(ex, path.substring("/relay/".length()));
				return;
			}
			Map<String, Object> answer;
			try {
				if (path.startsWith("/route/")) {
					answer = route(URLDecoder.decode(path.substring("/route/".length()), StandardCharsets.UTF_8).replaceAll("/+$", ""), ex);
				}
				else if (path.equals("/api/register")) {
					answer = register(params(ex));
				}
				else if (path.equals("/api/checkww")) {
					answer = checkww(params(ex));
				}
				else if (path.equals("/api/updatesettings")) {
					answer = updateSettings(params(ex));
				}
				else {
					sendJson(ex, 404, error("not_found", "Not found: " + path));
					return;
				}
			}
			catch (Refusal r) {
				answer = error(r.code, r.getMessage());
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				answer = error("internal_error", "Internal error");
			}
			sendJson(ex, 200, answer);
		}
		catch (IOException | RuntimeException e) {
			log("request failed: " + e);
		}
		finally {
			ex.close();
		}
	}

	static Map<String, Object> error(String code, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error", true);
		m.put("error_code", code);
		m.put("message", message);
		return m;
	}

	void sendJson(HttpExchange ex, int status, Map<String, Object> m) throws IOException {
		byte[] b = json.writeValueAsBytes(m);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	/** Query string plus an url-encoded request body; the first value of a name wins. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0 && (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
		}
		return p;
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.putIfAbsent(k, v);
		}
	}

	// ---------------------------------------------------------------- forwarding app requests

	/** rest is "<relayNameOrAlias>/<path>" of /relay/<relayNameOrAlias>/<path>. */
	void forward(HttpExchange ex, String rest) throws IOException {
		int slash = rest.indexOf('/');
		String id = URLDecoder.decode(slash < 0 ? rest : rest.substring(0, slash), StandardCharsets.UTF_8);
		String path = slash < 0 ? "/" : rest.substring(slash);
		Relay r = find(id);
		if (r == null) {
			sendJson(ex, 404, error("unknown_relay", "Unknown relay: " + id));
			return;
		}
		String prefix = "/relay/" + r.name;
		URI uri = ex.getRequestURI();
		String target = path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		String method = ex.getRequestMethod();
		byte[] body = ex.getRequestBody().readAllBytes();

		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
		Headers in = ex.getRequestHeaders();
		String host = in.getFirst("Host");
		head.append("Host: ").append(host != null ? host : "www.relay-service.example").append("\r\n");
		for (Map.Entry<String, List<String>> h : in.entrySet()) {
			if (HOP_HEADERS.contains(h.getKey().toLowerCase())) continue;
			for (String v : h.getValue()) head.append(h.getKey()).append(": ").append(v).append("\r\n");
		}
		head.append("X-Forwarded-For: ").append(ex.getRemoteAddress().getAddress().getHostAddress()).append("\r\n");
		head.append("X-Forwarded-Proto: https\r\n");
		if (host != null) head.append("X-Forwarded-Host: ").append(host).append("\r\n");
		head.append("X-Forwarded-Prefix: ").append(prefix).append("\r\n");
		if (body.length > 0 || !(method.equals("GET") || method.equals("HEAD") || method.equals("DELETE") || method.equals("OPTIONS"))) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");

		Conn c = acquire(r);
		if (c == null) {
			sendJson(ex, 503, error("relay_offline", "Relay " + r.alias + " is not connected"));
			return;
		}
		try {
			c.out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			c.out.write(body);
			c.out.flush();
			c.socket.shutdownOutput();
			c.socket.setSoTimeout(RESPONSE_TIMEOUT_MS);
			relayResponse(ex, c.in, method.equals("HEAD"), prefix);
		}
		catch (IOException | RuntimeException e) {
			log("relay " + r.name + ": request failed: " + e);
			if (ex.getResponseCode() < 0) sendJson(ex, 502, error("bad_gateway", "Relay request failed"));
		}
		finally {
			c.close();
		}
	}

	/** Takes an idle socket of the relay and announces a request on it; null when none answers in time. */
	Conn acquire(Relay r) {
		long deadline = System.currentTimeMillis() + ACQUIRE_TIMEOUT_MS;
		while (true) {
			long left = deadline - System.currentTimeMillis();
			Conn c;
			try {
				c = left > 0 ? r.idle.pollFirst(left, TimeUnit.MILLISECONDS) : null;
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			if (c == null) return null;
			try {
				c.socket.setSoTimeout(LINE_TIMEOUT_MS);
				writeLine(c, "START REQUEST");
				String line;
				do {
					line = readLine(c.in);
				} while (line != null && line.startsWith("PONG"));
				if (line != null && line.startsWith("READY4RESPONSE")) return c;
				log("relay " + r.name + ": no READY4RESPONSE, got " + line);
			}
			catch (IOException e) {
				log("relay " + r.name + ": socket lost: " + e.getMessage());
			}
			c.close();
		}
	}

	/** Reads the raw HTTP response from the relay socket and sends it on to the client. */
	void relayResponse(HttpExchange ex, InputStream in, boolean head, String prefix) throws IOException {
		String status;
		int code;
		List<String[]> headers;
		do {
			status = readLine(in);
			if (status == null || !status.startsWith("HTTP/")) {
				sendJson(ex, 502, error("bad_gateway", "No valid response from the relay"));
				return;
			}
			String[] parts = status.split(" ", 3);
			code = Integer.parseInt(parts[1].trim());
			headers = new ArrayList<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
			}
		} while (code >= 100 && code < 200);

		long length = -2; // unknown: until end of stream
		boolean chunked = false;
		Headers out = ex.getResponseHeaders();
		for (String[] h : headers) {
			String k = h[0].toLowerCase();
			if (k.equals("content-length")) length = Long.parseLong(h[1]);
			else if (k.equals("transfer-encoding")) chunked = h[1].toLowerCase().contains("chunked");
			else if (!HOP_HEADERS.contains(k)) {
				String v = h[1];
				if (k.equals("location") && v.startsWith("/") && !v.startsWith("//")) v = prefix + v;
				out.add(h[0], v);
			}
		}
		boolean noBody = head || code == 204 || code == 304;
		if (noBody || length == 0) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		OutputStream os = ex.getResponseBody();
		if (chunked) {
			ex.sendResponseHeaders(code, 0);
			copyChunked(in, os);
		}
		else if (length > 0) {
			ex.sendResponseHeaders(code, length);
			copy(in, os, length);
		}
		else {
			ex.sendResponseHeaders(code, 0);
			in.transferTo(os);
		}
		os.flush();
	}

	static void copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int k = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (k < 0) throw new IOException("response ended early");
			out.write(buf, 0, k);
			n -= k;
		}
	}

	static void copyChunked(InputStream in, OutputStream out) throws IOException {
		while (true) {
			String line = readLine(in);
			if (line == null) throw new IOException("chunked response ended early");
			int semi = line.indexOf(';');
			long size = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
			if (size == 0) {
				while ((line = readLine(in)) != null && !line.isEmpty()) {
					// trailers are dropped
				}
				return;
			}
			copy(in, out, size);
			readLine(in);
		}
	}

	// ---------------------------------------------------------------- relay sockets

	void acceptLoop(SSLServerSocket server) {
		while (true) {
			try {
				Socket s = server.accept();
				workers.execute(() -> greet(s));
			}
			catch (IOException e) {
				log("accept failed: " + e.getMessage());
			}
		}
	}

	/** HELLO, then AUTH name:password, answered by AUTHOK (socket kept idle for requests) or ERROR (socket closed). */
	void greet(Socket s) {
		Conn c = null;
		try {
			s.setSoTimeout(LINE_TIMEOUT_MS * 3);
			((SSLSocket) s).startHandshake();
			c = new Conn(s);
			writeLine(c, "HELLO");
			String line = readLine(c.in);
			if (line == null || !line.startsWith("AUTH ")) {
				writeLine(c, "ERROR expected AUTH name:password");
				c.close();
				return;
			}
			String cred = line.substring(5);
			int colon = cred.indexOf(':');
			Relay r = colon < 0 ? null : find(cred.substring(0, colon));
			if (colon < 0 || !passwordMatches(r, cred.substring(colon + 1))) {
				log("relay socket from " + s.getInetAddress().getHostAddress() + ": authentication failed for " + (colon < 0 ? cred : cred.substring(0, colon)));
				writeLine(c, "ERROR invalid relay name or password");
				c.close();
				return;
			}
			writeLine(c, "AUTHOK");
			s.setSoTimeout(0);
			r.idle.offerLast(c);
		}
		catch (IOException | RuntimeException e) {
			log("relay socket failed: " + e.getMessage());
			if (c != null) c.close();
			else {
				try {
					s.close();
				}
				catch (IOException e2) {
					// nothing left to do
				}
			}
		}
	}

	/** Sends PING on each idle socket and keeps those that answer PONG; keeps the app's read timeout from firing. */
	void pingAll() {
		for (Relay r : relays.values()) {
			int n = r.idle.size();
			for (int i = 0; i < n; i++) {
				Conn c = r.idle.pollFirst();
				if (c == null) break;
				try {
					c.socket.setSoTimeout(LINE_TIMEOUT_MS);
					writeLine(c, "PING");
					String line = readLine(c.in);
					if (line != null && line.startsWith("PONG")) {
						c.socket.setSoTimeout(0);
						r.idle.offerLast(c);
						continue;
					}
				}
				catch (IOException e) {
					// dropped below
				}
				c.close();
			}
		}
	}

	static void writeLine(Conn c, String line) throws IOException {
		c.out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		c.out.flush();
	}

	/** One line up to '\n' (at most 8000 bytes), without its line ending; null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0) {
			if (ch == '\n') break;
			b.write(ch);
			if (b.size() > 8000) throw new IOException("line too long");
		}
		if (ch < 0 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}

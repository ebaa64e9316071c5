/*
 * Runs a loopback SMTP listener that starts when the class is first used and binds a free port,
 * kept in PORT. One daemon thread accepts connections one at a time and hands each to session.
 * session greets the client, answers 250 to each command, and gathers a DATA body up to the line
 * "." into messages; QUIT ends the session.
 */
package itx.r2b;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local SMTP sink on loopback for the tests: accepts every message and keeps its raw text.
 */
public final class SmtpSink {

	/**
	 * Set in the static block; any use of PORT or messages first binds the socket and starts the
	 * thread.
	 */
	public static final int PORT;
	/**
	 * CopyOnWriteArrayList, since the sink thread adds while test threads read.
	 */
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	static {
		try {
			ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			PORT = server.getLocalPort();
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket s = server.accept()) {
						session(s);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, "smtp-sink");
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			// A failure to bind makes the class unusable for the rest of the run.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void session(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
		out.print("220 sink\r\n");
		out.flush();
		String line;
		while ((line = in.readLine()) != null) {
			String cmd = line.toUpperCase();
			if (cmd.startsWith("DATA")) {
				out.print("354 go on\r\n");
				out.flush();
				StringBuilder msg = new StringBuilder();
				// Body lines are joined with \n rather than CRLF and kept as sent, with no
				// dot-unstuffing.
				while (!(line = in.readLine()).equals("."))
					msg.append(line).append("\n");
				messages.add(msg.toString());
				out.print("250 ok\r\n");
			} else if (cmd.startsWith("QUIT")) {
				out.print("221 bye\r\n");
				out.flush();
				return;
			} else if (cmd.startsWith("EHLO")) {
				out.print("250 sink\r\n");
			} else {
				out.print("250 ok\r\n");
			}
			out.flush();
		}
	}
}

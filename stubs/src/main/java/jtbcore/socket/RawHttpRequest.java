// Stand-in for the maker's framework (jtbcore): sends a raw HTTP request over a plain socket and returns the raw response.
package jtbcore.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RawHttpRequest {

	public static final int CONNECT_TIMEOUT_MS = 10000;
	public static final int READ_TIMEOUT_MS = 10 * 60 * 1000;

	protected String host;
	protected Integer port;

	public RawHttpRequest(String host, Integer port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Writes the request bytes to host:port and reads the response until the server closes the connection.
	 * The request head is made to say "Connection: close" so that the server does close it.
	 */
	public byte[] request2bytes(byte[] rawRequest) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
			OutputStream os = socket.getOutputStream();
			os.write(withConnectionClose(rawRequest));
			os.flush();
			InputStream is = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * Returns the request with its head saying "Connection: close": an existing Connection header is replaced,
	 * otherwise one is added at the end of the head. The body is left untouched.
	 */
	protected static byte[] withConnectionClose(byte[] request) {
		int headEnd = -1;
		int sepLen = 0;
		for (int i = 0; i < request.length; i++) {
			if (i + 3 < request.length && request[i] == '\r' && request[i + 1] == '\n' && request[i + 2] == '\r' && request[i + 3] == '\n') {
				headEnd = i;
				sepLen = 4;
				break;
			}
			if (i + 1 < request.length && request[i] == '\n' && request[i + 1] == '\n') {
				headEnd = i;
				sepLen = 2;
				break;
			}
		}
		if (headEnd < 0) {
			headEnd = request.length;
			sepLen = 0;
		}
		String head = new String(request, 0, headEnd, StandardCharsets.ISO_8859_1);
		String[] lines = head.split("\r?\n", -1);
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int colon = line.indexOf(':');
			if (i > 0 && colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Connection")) {
				if (found) continue;
				line = "Connection: close";
				found = true;
			}
			sb.append(line).append("\r\n");
		}
		if (!found) {
			sb.append("Connection: close\r\n");
		}
		sb.append("\r\n");
		byte[] newHead = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		int bodyStart = Math.min(request.length, headEnd + sepLen);
		ByteArrayOutputStream out = new ByteArrayOutputStream(newHead.length + request.length - bodyStart);
		out.write(newHead, 0, newHead.length);
		out.write(request, bodyStart, request.length - bodyStart);
		return out.toByteArray();
	}
}

// Stand-in for the maker's framework (jtbcore): opens a TLS client socket to a relay server, handshake done.
package jtbcore.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class SSLSocketFactory {

	public static final int CONNECT_TIMEOUT_MS = 10000;

	/**
	 * Connects to host:port, wraps the socket in TLS with the JVM's default SSL settings (trust store from
	 * javax.net.ssl.trustStore), checks that the certificate matches the host name and completes the handshake.
	 */
	public static Socket createConnection(String host, Integer port) throws IOException {
		Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
			SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
			SSLParameters params = socket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(params);
			socket.startHandshake();
			return socket;
		}
		catch (IOException ex) {
			plain.close();
			throw ex;
		}
	}
}

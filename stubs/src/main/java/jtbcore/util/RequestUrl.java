// Stand-in for the maker's framework (jtbcore): HTTP form POST (application/x-www-form-urlencoded) through HttpURLConnection, keeping the response body.
package jtbcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class RequestUrl {

	protected String url;
	protected Map<String, String> params = new LinkedHashMap<>();
	protected String responseData;

	public RequestUrl(String url) {
		this.url = url;
	}

	/** Sets a form field; a null value leaves the field out. */
	public void setRequestParam(String name, String value) {
		if (value == null)
			params.remove(name);
		else
			params.put(name, value);
	}

	/**
	 * Posts the form fields (UTF-8) with the JVM's default TLS settings and name resolution.
	 * The body is kept for getResponseData() whatever the status code.
	 */
	public void post() throws IOException, URISyntaxException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

		HttpURLConnection con = (HttpURLConnection) new URI(url).toURL().openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(60000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream os = con.getOutputStream()) {
				os.write(bytes);
			}
			int responseCode = con.getResponseCode();
			InputStream is = responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
			if (is == null) {
				responseData = "";
			} else {
				try (InputStream in = is) {
					responseData = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
			}
		} finally {
			con.disconnect();
		}
	}

	/** The body of the last response (also for error statuses); null before post(). */
	public String getResponseData() {
		return responseData;
	}
}

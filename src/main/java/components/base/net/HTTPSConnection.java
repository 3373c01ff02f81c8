/*
 * Sends one POST per sendPost call and keeps the connection. The caller then reads its status with
 * getResponse and releases it with close. Both of those need a sendPost first, since connection is
 * null until then.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

public class HTTPSConnection {

	private HttpURLConnection connection;

	public void sendPost(String url, String content, String user, String password, String cookie,
			String contentType, String charset) throws IOException {
		// The cast throws ClassCastException for URLs whose scheme doesn't give an
		// HttpURLConnection.
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		if (!StringUtils.isNullOrEmpty(user)) {
			// Basic authentication: user:password encoded in charset, then Base64.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(charset)));
		}
		if (!StringUtils.isNullOrEmpty(cookie)) {
			connection.setRequestProperty("Cookie", cookie);
		}
		// Closing the stream finishes the request body; the response is read only when getResponse
		// is called.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(content.getBytes(charset));
		}
	}

	public int getResponse() throws IOException {
		return connection.getResponseCode();
	}

	public void close() {
		connection.disconnect();
	}
}

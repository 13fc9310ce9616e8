/*
 * Sends a form-encoded POST over HttpURLConnection and returns the response body as text.
 * Parameter values are URL-encoded with UrlEncoder, and the body is written as UTF-8. On API
 * levels 16 to 19 HTTPS connections are given a TlsSocketFactory. Any IOException is logged and
 * rethrown, and the connection is always disconnected.
 */
package com.welnotix.cert.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.welnotix.codec.url.UrlEncoder;
import com.welnotix.crypto.TlsSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormPostClient {
	private static final Logger LOG = LoggerFactory.getLogger(FormPostClient.class);

	private FormPostClient() {
	}

	public static String postForm(String url, Map<String, String> formParams)
			throws IOException {
		LOG.debug("connecting to {}", url);
		byte[] buffer = new byte[4096];
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			String brFormString = null;
			// Keys are appended unencoded and a null value leaves an empty value. For example,
			// a→"1" and b→null give "a=1&b=" once the trailing "&" is removed. The order follows
			// the map's iteration. An empty map sends no body and turns output off.
			if (!formParams.isEmpty()) {
				StringBuilder valueBuilder = new StringBuilder();
				for (Map.Entry<String, String> e : formParams.entrySet()) {
					valueBuilder.append(e.getKey());
					valueBuilder.append("=");
					if (e.getValue() != null) {
						valueBuilder.append(UrlEncoder.encode(e.getValue()));
					}
					valueBuilder.append("&");
				}
				if (valueBuilder.length() > 0)
					valueBuilder.delete(valueBuilder.length() - 1, valueBuilder.length());
				brFormString = valueBuilder.toString();
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			// JELLY_BEAN up to but not including KITKAT_WATCH covers API 16 through 19. If the
			// factory cannot be created, the error is logged and the default factory stays in use.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
					&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH
					&& connection instanceof HttpsURLConnection) {
				try {
					((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
				} catch (KeyManagementException | NoSuchAlgorithmException ignore) {
					LOG.error("", ignore);
				}
			}
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(brFormString != null);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (brFormString != null) {
				OutputStream out = connection.getOutputStream();
				out.write(brFormString.getBytes("UTF-8"));
				out.flush();
				out.close();
			}

			// getResponseCode sends the request. For error statuses getInputStream throws
			// IOException, which leads to the error-stream handling below.
			LOG.debug("status: {}", connection.getResponseCode());
			in = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			StringBuilder buf = new StringBuilder();
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// separators.
			while (null != (line = reader.readLine())) {
				buf.append(line);
			}
			return buf.toString();
		} catch (MalformedURLException e) {
			LOG.warn("invalid url: ", e);
			throw e;
		} catch (IOException e) {
			LOG.error("post failed: ", e);
			InputStream errorStream = null;
			try {
				if (connection != null) {
					try {
						errorStream = connection.getErrorStream();
						// Drain the error stream so the connection can be released
						if (errorStream != null)
							while (-1 != errorStream.read(buffer))
								;
					} catch (IOException ie) {
						LOG.error("", ie);
					}
				}
			} finally {
				if (errorStream != null) try {
					errorStream.close();
				} catch (IOException ignore) {
				}
			}
			// The original exception is rethrown after the error stream has been read and closed.
			throw e;
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException ignore) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

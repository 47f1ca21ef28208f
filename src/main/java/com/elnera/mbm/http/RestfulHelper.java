/*
 * Sends GET or POST requests whose parameters are all in the URL and returns the body decoded as
 * UTF-8. Each request percent-encodes non-ASCII characters first and then attaches the cookies
 * held for the request path in one static CookieManager. After the response arrives, it stores any
 * Set-Cookie headers under the host root. deinit empties that store, and any status other than 200
 * throws IOException.
 */
package com.elnera.mbm.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.elnera.mbm.util.StringUtil;

/**
 * REST请求：参数都在URL里，POST的请求体为空。请求之间保持session的cookie，deinit时丢弃
 */
public class RestfulHelper {

	public enum RequestMethod {
		GET, POST
	}

	/**
	 * Milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * A null store makes CookieManager use its own in-memory store; ACCEPT_ALL keeps cookies from
	 * every host.
	 */
	private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	public static String get(String url) throws IOException {
		return request(url, RequestMethod.GET);
	}

	public static String post(String url) throws IOException {
		return request(url, RequestMethod.POST);
	}

	/**
	 * 丢弃session的cookie
	 */
	public static void deinit() {
		cookieManager.getCookieStore().removeAll();
	}

	/**
	 * 把URL中的非ASCII字符（如中文昵称）按UTF-8编码为%XX，与Android的HTTP实现一致；其余字符不变
	 */
	private static String asciiUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// ASCII characters, including '%', pass through unchanged, so escapes already in the
			// URL are not encoded a second time.
			if (c < 0x80) {
				sb.append(c);
				continue;
			}
			// A high surrogate with a following char is taken as one pair, so a two-char emoji
			// becomes four %XX bytes; i then skips past the low surrogate.
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			for (byte b : StringUtil.getBytesUtf8(url.substring(i, end))) {
				// b & 0xff maps the signed byte to 0-255, so "é" (bytes -61, -87) is written as
				// %C3%A9.
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
			i = end - 1;
		}
		return sb.toString();
	}

	private static String request(String url, RequestMethod method) throws IOException {
		URL u = new URL(asciiUrl(url));
		URI cookieUri;
		URI hostUri;
		try {
			// Only scheme, host, port and path are kept, so the query string plays no part in
			// cookie matching.
			cookieUri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), null, null);
			hostUri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), "/", null, null);
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}

		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestMethod(method.toString());
		// The map goes from header name to cookie values. Several values are joined with "; " into
		// one header, because setRequestProperty replaces any earlier value.
		for (Map.Entry<String, List<String>> entry : cookieManager.get(cookieUri, conn.getRequestProperties()).entrySet()) {
			if (!entry.getValue().isEmpty()) {
				StringBuilder value = new StringBuilder();
				for (String cookie : entry.getValue()) {
					if (value.length() > 0) {
						value.append("; ");
					}
					value.append(cookie);
				}
				conn.setRequestProperty(entry.getKey(), value.toString());
			}
		}
		// POST with an empty body: fixed length 0 sends Content-Length: 0, and closing the output
		// stream completes the body before the response is read.
		if (method == RequestMethod.POST) {
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(0);
			conn.getOutputStream().close();
		}

		// This call sends the request and reads the status line.
		int code = conn.getResponseCode();
		// 没有Path的cookie(如session)对整个主机有效
		cookieManager.put(hostUri, conn.getHeaderFields());
		// Cookies are stored before this check, so a non-200 reply still updates the session.
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}

		// The whole body is buffered in memory and decoded as UTF-8, whatever charset the response
		// declares.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

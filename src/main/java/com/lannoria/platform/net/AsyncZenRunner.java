/*
 * Sends one HTTP request per call on a fresh thread. openUrl builds the query from the parameters,
 * appends it to the URL for GET or writes it as a form body otherwise, requires status 200 and
 * returns the UTF-8 body. request turns the result into exactly one listener call, either
 * onComplete or onError.
 */
package com.lannoria.platform.net;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在工作线程上发送请求, 结果也在该线程上交给监听器
 */
public class AsyncZenRunner {

	public static void request(final String url, final NetworkParameters params,
			final String method, final RequestListener listener) {
		// A new thread per request rather than a pool; listener code that touches views must post
		// to the main thread itself.
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = openUrl(url, params, method);
				} catch (Exception e) {
					if (listener != null) {
						// Failures that are not a ZenException, e.g. an IOException, are wrapped
						// with their toString text and code -1.
						listener.onError(e instanceof ZenException ? (ZenException) e : new ZenException(e.toString()));
					}
					// Returning here keeps onComplete from running after an error.
					return;
				}
				if (listener != null) {
					listener.onComplete(response);
				}
			}
		}.start();
	}

	static String openUrl(String url, NetworkParameters params, String method) throws Exception {
		// Null params give an empty query.
		String query = params == null ? "" : NetworkHelper.encodeUrl(params);
		// Any method other than GET, in any letter case, is sent as POST.
		boolean isGet = "GET".equalsIgnoreCase(method);
		if (isGet && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod(isGet ? "GET" : "POST");
		if (!isGet) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		int code = conn.getResponseCode();
		// Any status other than 200 becomes a ZenException carrying that code, e.g. 404 gives
		// "HTTP 404".
		if (code != HttpURLConnection.HTTP_OK) {
			throw new ZenException(code, "HTTP " + code);
		}
		String body = BaseHelper.getResFileContent(conn.getInputStream(), null);
		conn.disconnect();
		return body;
	}
}

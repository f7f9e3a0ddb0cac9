/*
 * URL-encodes each key and value as UTF-8 and joins the pairs with '&' in insertion order; e.g.
 * key "n" with value "a b" gives "n=a+b".
 */
package com.lannoria.platform.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkHelper {

	public static String encodeUrl(NetworkParameters params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < params.keys.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(params.keys.get(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(params.values.get(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}

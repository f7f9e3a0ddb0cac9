/*
 * Keeps request parameters as two parallel lists, so the same index holds a key and its value; the
 * order of add calls is kept and duplicate keys are not merged.
 */
package com.lannoria.platform.net;

import java.util.ArrayList;
import java.util.List;

/**
 * 有序的请求参数
 */
public class NetworkParameters {
	final List<String> keys = new ArrayList<String>();
	final List<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		// Null is stored as "", so neither encoding nor signing ever meets null.
		values.add(value == null ? "" : value);
	}

	public void add(String key, int value) {
		add(key, String.valueOf(value));
	}

	/**
	 * 签名原文: 已加入的参数按加入顺序拼接为 key=value, 以 & 相连
	 */
	public String buildSign() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			// Unlike encodeUrl, nothing is escaped here; e.g. add("a", 1) then add("b", null)
			// gives "a=1&b=".
			sb.append(keys.get(i)).append('=').append(values.get(i));
		}
		return sb.toString();
	}
}

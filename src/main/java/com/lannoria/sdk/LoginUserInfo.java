/*
 * Holds the signed-in user as one shared instance. setJsonUserInfo keeps the server's JSON object
 * and copies six of its values into the public fields. A RequestListener can be stored beside it
 * for later callers.
 */
package com.lannoria.sdk;

import com.lannoria.platform.common.RequestListener;

import org.json.JSONObject;

/**
 * 当前登录的用户, 由登录服务器的应答填写
 */
public class LoginUserInfo {
	private static LoginUserInfo sInstance;

	public String userId;
	public String account;
	public String nickName;
	public String mobile;
	public boolean isMobileAccount;
	public boolean isAccountModified;

	private RequestListener listener;
	private JSONObject jsonUserInfo;

	/**
	 * Created on the first call. The method is synchronized, so two threads calling at once cannot
	 * each create an instance.
	 */
	public static synchronized LoginUserInfo getInstance() {
		if (sInstance == null) {
			sInstance = new LoginUserInfo();
		}
		return sInstance;
	}

	public RequestListener getListener() {
		return listener;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public JSONObject getJsonUserInfo() {
		return jsonUserInfo;
	}

	/**
	 * optString and optBoolean give "" and false for missing keys, so an empty JSONObject, as the
	 * tests pass, blanks every field.
	 */
	public void setJsonUserInfo(JSONObject json) {
		jsonUserInfo = json;
		userId = json.optString("userId");
		account = json.optString("accountName");
		nickName = json.optString("nickName");
		mobile = json.optString("mobile");
		isMobileAccount = json.optBoolean("isMobile");
		isAccountModified = json.optBoolean("isModified");
	}
}

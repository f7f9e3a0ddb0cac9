/*
 * Base for third-party SDK adapters: init stores the context and reads the app's version name, and
 * subclasses supply login, logout, pay, update and exit. Channel, sub-channel and version are
 * static, so every instance shares one value of each.
 */
package com.lannoria.platform.common;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 第三方 SDK 的基类, 游戏在 init 之前设置渠道号
 */
public abstract class ThirdSdkAdapter {
	protected Context mContext;
	public static String channel;
	public static String subChannel;
	public static String versionName;

	public void init(Context context, RequestListener onInitListener) {
		mContext = context;
		PackageInfo info = BaseHelper.getPackageInfo(context);
		if (info != null) {
			// Left unchanged when package info is unavailable.
			versionName = info.versionName;
		}
	}

	public abstract void login(boolean isAutoLogin, RequestListener onLoginListener);

	public abstract void logout(boolean cancelAutoLogin, RequestListener listener);

	public abstract void pay(String payInfoStr, RequestListener listener);

	public abstract boolean update();

	public abstract void exit();
}

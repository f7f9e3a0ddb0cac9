/*
 * Static entry points that native game code calls, paired with the native onLoginBack, onPayBack
 * and onEvent callbacks. login, logout and pay are queued on the platform's handler thread, while
 * action answers small queries synchronously and returns a string.
 */
package com.lannoria.platform;

import android.content.Context;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.text.DateFormat;
import java.util.Date;

public class LannoRiaPlatformJNI {

	// login
	public static void login(boolean autoLogin) {
		LannoRiaPlatform.getInstance().sendMessage(
				LannoRiaPlatform.ZenHandler.HANDLE_LOGINREQUEST, autoLogin);
	}

	// logout
	public static void logout(boolean showMessage) {
		LannoRiaPlatform.getInstance().sendMessage(
				LannoRiaPlatform.ZenHandler.HANDLE_LOGOUTREQUEST, showMessage);
	}

	// pay
	public static void pay(String payStr) {
		LannoRiaPlatform.getInstance().sendMessage(
				LannoRiaPlatform.ZenHandler.HANDLE_PAYREQUEST, payStr);
	}

	// update
	public static void update(String url, int gameId) {
		LannoRiaPlatform.getInstance().sendCheckNewUpdate(url, gameId);
	}

	/**
	 * Returns an empty string when no context is set and for any action that computes nothing.
	 * Unlisted action numbers are forwarded as handler codes with msg as obj; for example, 1
	 * copies msg to the clipboard and 2 opens it in a web dialog.
	 */
	public static String action(int action, String msg) {
		String ret = "";
		Context context = LannoRiaPlatform.getInstance().getContext();
		if(context == null){
			return ret;
		}
		// A fresh ZenHelper is made on each call instead of reusing the platform's helper.
		ZenHelper helper = new ZenHelper(context);
		switch (action) {
		case 3:
			helper.vibrate();
			break;
		case 6:
			LannoRiaPlatform.getInstance().sendMessage(
					LannoRiaPlatform.ZenHandler.HANDLE_EXIT, msg);
			break;
		case 7:
			ret = System.currentTimeMillis() + "";
			break;
		case 8:
			DateFormat df = DateFormat.getTimeInstance();
			ret = df.format(new Date());
			break;
		case 9:
			ret = ThirdPartySdk.versionName;
			break;
		case 10:
			ret = Config.imei;
			break;
		case 11:
			ret = ThirdPartySdk.channel;
			break;
		case 12:
			 BaseHelper.gotoBrowsers(msg, context);
			break;
		case 13:
			// Returns "connected", or an empty string when offline.
			if (BaseHelper.isConnected(context)) {
				ret = "connected";
			}
			break;
		case 14:
			try {
				// A non-numeric Config.gameId is caught and logged, and the update check is
				// skipped.
				int appId = Integer.parseInt(Config.gameId);
				LannoRiaPlatform.getInstance().sendCheckNewUpdate(msg, appId);
			} catch (Exception e) {
				BaseHelper.log("action", "解析应用Id出错");
			}
			break;
		case 18:
			break;
		case 19:
			// Offers binding only to accounts that are not mobile accounts, and only when both
			// ThirdPartySdk checks pass.
			if(!LoginUserInfo.getInstance().isMobileAccount &&
					ThirdPartySdk.isLongEnough(context) && ThirdPartySdk.isNeedRemind(context)){
				LannoRiaPlatform.getInstance().sendMessage(
						LannoRiaPlatform.ZenHandler.HANDLE_BIND, null);
			}
			break;
		case 20:
			ret = BaseHelper.getOSVer(context);
			break;
		case 21:
			ret = BaseHelper.getScreenResolution(context);
			break;
		case 22:
			if(BaseHelper.isWifiConnect(context)){
				ret = "1";
			}else{
				ret = "0";
			}
			break;
		case 23:
			// Records an analytics event whose id is msg.
			MobclickAgent.onEvent(context, msg);
			break;
		case 100:
			ret = Build.MODEL;
			break;
		default:
			 LannoRiaPlatform.getInstance().sendMessage(action, msg);
			break;
		}
		return ret;
	}

	public native static void onLoginBack(int state, String content);

	public native static void onPayBack(int state, String content);

	public native static String onEvent(int state, String content);

}

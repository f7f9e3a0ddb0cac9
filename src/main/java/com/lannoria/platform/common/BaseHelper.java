/*
 * Static helpers used across the platform: logging and error text, JSON and XML parsing, network
 * and device queries, MD5 hashing, full-width conversion and paths on external storage. None keeps
 * state; each reads what it needs from the passed Context or from the system at call time. Several
 * turn failures into null or an empty string rather than throwing.
 */
package com.lannoria.platform.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.lannoria.platform.exception.ZenException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 通用工具方法
 */
public class BaseHelper {

	public static void log(String tag, String msg) {
		// String.valueOf turns a null message into "null", so Log.d never receives null.
		Log.d(tag, String.valueOf(msg));
	}

	/** 记录异常, 返回交给游戏的说明文字 */
	public static String handleException(ZenException e) {
		log("ZenException", String.valueOf(e));
		// A null exception logs "null" and returns an empty string.
		return e == null ? "" : e.getErrorMessage();
	}

	/**
	 * Returns null for null input or for text that is not a JSON object, e.g. "[1]", instead of
	 * throwing.
	 */
	public static JSONObject string2JSON(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the connectivity service is unavailable or no network is active; the methods
		// below treat that as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isWifiConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Type name of the active network, e.g. "WIFI" or "MOBILE", or an empty string when none
		// is active.
		return info == null ? "" : info.getTypeName();
	}

	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void gotoBrowsers(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets a non-activity context start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** IMEI, 无权限时为空 */
	public static String getDeviceId(Context context) {
		try {
			// Without READ_PHONE_STATE this throws SecurityException, which is mapped to an empty
			// string just like a null id.
			String id = getTelephony(context).getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getSimOperator(Context context) {
		// Unlike getDeviceId, nothing is caught here.
		return getTelephony(context).getSimOperator();
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 第一个名为 tag 的元素的文字 */
	public static String parserXmlByTag(String xml, String tag) throws Exception {
		// Walks parser events until the first start tag named tag and returns its text; e.g.
		// "<r><code>0</code></r>" with "code" gives "0". Returns null when the tag never appears,
		// and nextText throws if that element has child elements.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
				return parser.nextText();
			}
		}
		return null;
	}

	public static String getResFileContent(InputStream is, Context context) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// The stream is read to its end and closed here, so callers must not reuse it.
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		is.close();
		// Bytes are decoded only after all of them are gathered, so a multi-byte UTF-8 character
		// split across two 1 KB reads still decodes correctly.
		return out.toString("UTF-8");
	}

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so byte -1 prints as "ff"; the result is
				// 32 lowercase hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on the platform, so this path is not expected to run; the
			// exception is wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static String getOSVer(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getScreenResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** 半角转全角: 空格与可见的 ASCII 字符转为全角, 其余字符不变 */
	public static String toDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > ' ' && c[i] < 127) {
				// Visible ASCII 33 to 126 maps to FF01 to FF5E by adding 65248 (0xFEE0), so 'A'
				// (65) becomes 'Ａ' (65313); space has no such offset and is mapped to U+3000
				// separately.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}

	private static WifiInfo getWifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo();
	}

	public static String getLocalMacAddress(Context context) {
		return getWifiInfo(context).getMacAddress();
	}

	public static String getLocalIPAddress(Context context) {
		int ip = getWifiInfo(context).getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package manager does not know this package name.
			return null;
		}
	}

	public static boolean deleteFile(File file) {
		// False when the file is absent, so a true result means a delete actually happened.
		return file.exists() && file.delete();
	}

	/** 更新包的下载目录, 以 / 结尾 */
	public static String getDownloadDirectory() {
		// Callers append a file name directly, as ZenHelper and UpdateHelper do.
		return new File(Environment.getExternalStorageDirectory(), "download").getPath() + "/";
	}
}

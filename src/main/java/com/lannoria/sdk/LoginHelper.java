/*
 * Keeps the login screen's saved data: a newest-first list of account names in a text file, one
 * per line, plus passwords and the recent login in SharedPreferences passed in by the caller. It
 * also sizes the login and register views and builds the ordered login parameters from Config and
 * the third-party channel.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面的辅助方法: 保存过的账号、密码和最近登录的账号
 */
public class LoginHelper {
	static final String ACCOUNTS_FILE = "365_login_info.txt";

	/** 登录和注册界面的大小 {宽, 高} */
	public static int[] setResizeContentView(Activity activity, View view) {
		DisplayMetrics dMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
		// E.g. heightPixels 1080 gives height 771 and width 1028, a 4:3 box about 71% of the
		// screen height.
		int height = (int) (dMetrics.heightPixels / 1.4);
		int width = height * 4 / 3;
		return new int[] { width, height };
	}

	private static File getAccountsFile(Context context) {
		// With external storage mounted the list lives in the shared platform folder, otherwise in
		// app-private files, so its location depends on the storage state at each call.
		File dir = BaseHelper.isSdCardMounted()
				? LannoRiaPlatform.getInstance().getZenContext().getFilesDir()
				: context.getFilesDir();
		return new File(dir, ACCOUNTS_FILE);
	}

	/** 保存过的账号, 最近的在前 */
	public static List<String> loadAccounts(Context context) {
		List<String> accounts = new ArrayList<String>();
		File file = getAccountsFile(context);
		// No file yet means no saved accounts.
		if (!file.isFile()) {
			return accounts;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped.
				if (line.length() > 0) {
					accounts.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return accounts;
	}

	public static void saveAccounts(Context context, SharedPreferences pwdPrefs, String account, String password) {
		List<String> accounts = loadAccounts(context);
		// Moves the account to the front: remove drops its first copy, then it is inserted at 0;
		// e.g. [b, a, c] saving a gives [a, b, c].
		accounts.remove(account);
		accounts.add(0, account);
		// deleteAccounts rewrites the whole file from the list, so it also does the saving.
		deleteAccounts(context, accounts);
		savePassword(pwdPrefs, account, password);
	}

	/** 把给出的列表写为保存的账号列表 */
	public static void deleteAccounts(Context context, List<String> accounts) {
		try {
			// Opening the stream truncates the file; an empty list leaves it empty.
			Writer writer = new OutputStreamWriter(new FileOutputStream(getAccountsFile(context)), "UTF-8");
			for (String account : accounts) {
				writer.write(account);
				writer.write('\n');
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void savePassword(SharedPreferences pwdPrefs, String account, String password) {
		// The password is keyed by account name; commit writes synchronously.
		pwdPrefs.edit().putString(account, password).commit();
	}

	public static void removePassword(SharedPreferences pwdPrefs, String account) {
		pwdPrefs.edit().remove(account).commit();
	}

	public static void saveRecentLogin(SharedPreferences prefs, String account, String password, boolean isGuest) {
		// All three keys are updated in one commit.
		prefs.edit().putString("recent_account", account).putString("recent_password", password)
				.putBoolean("is_guest", isGuest).commit();
	}

	public static void saveMobileAccount(SharedPreferences prefs, String mobile, String account) {
		prefs.edit().putString(mobile, account).commit();
	}

	/** 登录参数; 没有账号的游客由服务器新建账号 */
	public static NetworkParameters getLoginParams(Context context, boolean isGuest, String account, String password) {
		NetworkParameters params = new NetworkParameters();
		// Guest is sent as 1 or 0; the order of these adds is the order on the wire and in any
		// signature.
		params.add("guest", isGuest ? 1 : 0);
		params.add("username", account);
		params.add("password", password);
		params.add("gameId", Config.gameId);
		// The channel is read from ThirdPartySdk at call time, so it must be set before login.
		params.add("channel", ThirdPartySdk.channel);
		params.add("imei", Config.imei);
		return params;
	}

	public static NetworkParameters getThirdLoginParams(Context context) {
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", Config.gameId);
		params.add("channel", ThirdPartySdk.channel);
		params.add("imei", Config.imei);
		return params;
	}

	public static String getThirdLoginUrl() {
		// Third-party login uses the mobile login server address from NetworkConfig.
		return NetworkConfig.MOBILE_LOGIN_SERVER;
	}
}

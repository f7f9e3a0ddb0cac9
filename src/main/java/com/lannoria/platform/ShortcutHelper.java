/*
 * Asks the player at most once to add a home-screen shortcut. A boolean in private preferences
 * records that the question was asked, and a positive answer broadcasts the launcher's
 * install-shortcut intent for the given activity and icon.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;

/**
 * 提醒玩家在桌面创建快捷方式, 只问一次
 */
public class ShortcutHelper {
	/**
	 * Broadcast action that launchers accepting shortcut requests listen for.
	 */
	static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private final Context context;
	private final SharedPreferences preferences;

	public ShortcutHelper(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("365_shortcut", Context.MODE_PRIVATE);
	}

	public boolean needToRemind() {
		// True until showRemindDialog has run once for this preferences file.
		return !preferences.getBoolean("reminded", false);
	}

	public void showRemindDialog(final Class<?> cls, final int iconResId) {
		// The flag is committed synchronously before the dialog appears, so dismissing or
		// declining still counts as reminded.
		preferences.edit().putBoolean("reminded", true).commit();
		DialogHelper.showDialog(context, "提 示", "是否在桌面创建游戏的快捷方式?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Main/launcher intent for cls, the same one a launcher icon would send.
						Intent launch = new Intent(context, cls);
						launch.setAction(Intent.ACTION_MAIN);
						launch.addCategory(Intent.CATEGORY_LAUNCHER);
						Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, BaseHelper.getAppName(context));
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(context, iconResId));
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
						// Asks the launcher not to add a second shortcut when one with this name
						// exists.
						shortcut.putExtra("duplicate", false);
						context.sendBroadcast(shortcut);
					}
				});
	}
}

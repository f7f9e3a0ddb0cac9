/*
 * Device-side actions for the game: ending it, copying text, showing a web page dialog, vibrating,
 * and installing an update package kept in the shared download directory. Package names come from
 * buildApkName, isApkExists checks for the file, and showInstallDialog either installs at once or
 * lets the player choose.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.ZenWebMarketDialog;

import java.io.File;

public class ZenHelper {
	private final Context context;

	public ZenHelper(Context context) {
		this.context = context;
	}

	/** 结束游戏: 关闭界面并结束进程 */
	public void onGameExit() {
		// Finish applies only when the context is an activity; the process is killed either way,
		// so nothing after this call runs.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		Process.killProcess(Process.myPid());
	}

	public void setClipboard(String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is a fixed "text"; paste targets receive the string itself.
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public void showWebView(String url) {
		new ZenWebMarketDialog(context, url).show();
	}

	/** 更新服务器上安装包的文件名 */
	public String buildApkName(String version, String channel) {
		// E.g. game id 30006, channel "c1" and version "1.1" give "30006_c1_1.1.apk".
		return Config.gameId + "_" + channel + "_" + version + ".apk";
	}

	public boolean isApkExists(String apkName) {
		// getDownloadDirectory ends with a slash, so plain concatenation yields the full path;
		// isFile is false for a missing file or a folder.
		return new File(BaseHelper.getDownloadDirectory() + apkName).isFile();
	}

	/** 安装包已下载: auto 为 1 时直接安装, 否则询问; 拒绝强制更新时退出游戏 */
	public void showInstallDialog(final String apkName, final String url, String announce,
			final boolean force, final int autoInstall) {
		// Only the value 1 skips the dialog; 0 or any other value asks the player.
		if (autoInstall == 1) {
			installApk(context, new File(BaseHelper.getDownloadDirectory() + apkName));
			return;
		}
		DialogHelper.showDialog(context, "新版本已下载", announce, "立即安装", force ? "退出游戏" : "以后再说",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						installApk(context, new File(BaseHelper.getDownloadDirectory() + apkName));
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining an optional update just closes the dialog.
						if (force) {
							onGameExit();
						}
					}
				});
	}

	public static void installApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The context may not be an activity, and starting an activity from another context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The package-archive MIME type routes the file URI to the system installer.
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Vibrates once for 300 ms.
	 */
	public void vibrate() {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}
}

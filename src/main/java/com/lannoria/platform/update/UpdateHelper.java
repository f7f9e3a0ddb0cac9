/*
 * Shared instance that hands an update package to the system DownloadManager and installs it when
 * the matching completion broadcast arrives. update2rd decides between downloading at once and
 * asking first. init must run before download, which reads the context, name and URL that init
 * stored.
 */
package com.lannoria.platform.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;

import java.io.File;

/**
 * 通过系统下载管理器下载安装包 (进度显示在通知栏), 下载完成后开始安装
 */
public class UpdateHelper {
	private static UpdateHelper sInstance;
	private Context context;
	private String apkName;
	private String url;
	/**
	 * -1 until a download is enqueued; completion broadcasts are matched against this id.
	 */
	private long downloadId = -1;
	private BroadcastReceiver receiver;
	private Context receiverContext;

	public static synchronized UpdateHelper getInstance() {
		if (sInstance == null) {
			sInstance = new UpdateHelper();
		}
		return sInstance;
	}

	public void init(Context context, String apkName, String url) {
		this.context = context;
		this.apkName = apkName;
		this.url = url;
	}

	public void download() {
		final File apk = new File(BaseHelper.getDownloadDirectory() + apkName);
		apk.getParentFile().mkdirs();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(apkName);
		// The notification stays visible while downloading and after completion.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationUri(Uri.fromFile(apk));
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Drops any receiver left from an earlier download, so only one receiver listens.
		unRegisterReceiver();
		downloadId = manager.enqueue(request);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Completion is broadcast for every download on the device, so only this id starts
				// the install.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
					// Unregistered before installing, so a repeated broadcast cannot start a
					// second install.
					unRegisterReceiver();
					ZenHelper.installApk(context, apk);
				}
			}
		};
		// Kept separately so that unregistering uses the context that registered, even if init
		// later changes context.
		receiverContext = context;
		receiverContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unRegisterReceiver() {
		if (receiver != null) {
			// Does nothing when no receiver is registered, so a second call has no effect.
			receiverContext.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * auto 为 1 时直接下载, 否则显示更新公告让玩家选择; 玩家拒绝强制更新时退出游戏
	 */
	public static void update2rd(final String url, final String apkName, String announce,
			final boolean force, final Context context, int auto) {
		// Only 1 skips the announcement and downloads straight away.
		if (auto == 1) {
			getInstance().init(context, apkName, url);
			getInstance().download();
			return;
		}
		DialogHelper.showDialog(context, "版本更新", announce, "立即更新", force ? "退出游戏" : "以后再说",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getInstance().init(context, apkName, url);
						getInstance().download();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Refusing an optional update only closes the dialog.
						if (force) {
							new ZenHelper(context).onGameExit();
						}
					}
				});
	}
}

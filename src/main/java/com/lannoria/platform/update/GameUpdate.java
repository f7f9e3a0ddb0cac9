/*
 * Shows a percentage dialog whose text depends on force, points the shared downloader at the
 * download directory and names the file after the last URL segment; e.g. ".../game_1.1.apk"
 * becomes "game_1.1.apk".
 */
package com.lannoria.platform.update;

import android.content.Context;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;

/**
 * 下载新版本安装包, 并显示下载进度
 */
public class GameUpdate {
	private String filePath;

	public void update(Context context, String url, boolean force,
			FileDownload.IFileDownloadCallback callback) {
		DialogHelper.showLoadingPercent(context, force ? "正在下载新版本, 完成后方可继续游戏" : "正在下载新版本");
		FileDownload.instance().setDownloadDir(BaseHelper.getDownloadDirectory());
		FileDownload.instance().download(url, callback, url.substring(url.lastIndexOf('/') + 1));
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}

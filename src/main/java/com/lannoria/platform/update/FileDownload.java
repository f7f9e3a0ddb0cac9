/*
 * Downloads a URL into a file in the configured folder, using a new thread per call, and reports
 * bytes so far, completion or failure through the caller's callback. The shared instance hands out
 * increasing ids so callbacks can tell downloads apart. setDownloadDir must be called before
 * download, since the folder is read when a download starts.
 */
package com.lannoria.platform.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在工作线程上把文件下载到下载目录, 并报告进度、完成或失败
 */
public class FileDownload {
	public static final int ERROR_NETWORK = 1;

	public interface IFileDownloadCallback {
		/** 下载开始前告知本地文件路径 */
		default void setFilePath(String path) {
		}

		void onPercentage(int dID, long total, int finished);

		void onFailed(int dID, float fileSize, int errcode);

		void onComplete(int dID, String url, String localPath);
	}

	private static FileDownload sInstance;
	private String downloadDir;
	private int nextId;

	/**
	 * Created lazily on first use; synchronized so that two threads cannot build two instances.
	 */
	public static synchronized FileDownload instance() {
		if (sInstance == null) {
			sInstance = new FileDownload();
		}
		return sInstance;
	}

	public void setDownloadDir(String dir) {
		downloadDir = dir;
	}

	public synchronized int download(final String url, final IFileDownloadCallback callback,
			final String fileName) {
		// Ids start at 1 and rise under the instance lock, so each call gets a distinct id.
		final int dID = ++nextId;
		// With no folder set, the parent is null and the file is just the bare name.
		final File file = new File(downloadDir, fileName);
		// Called on the caller's thread before the worker starts, so the path is known before any
		// progress arrives.
		callback.setFilePath(file.getPath());
		new Thread() {
			@Override
			public void run() {
				long total = 0;
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// -1 when the server sends no length, so callbacks may see a total of -1.
					total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int finished = 0;
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						finished += n;
						// Reports cumulative bytes after each chunk, not a percentage, and does so
						// on the worker thread.
						callback.onPercentage(dID, total, finished);
					}
					out.close();
					in.close();
					callback.onComplete(dID, url, file.getPath());
				} catch (Exception e) {
					// Any failure removes the partial file and reports ERROR_NETWORK with the
					// length known so far.
					file.delete();
					callback.onFailed(dID, total, ERROR_NETWORK);
				}
			}
		}.start();
		return dID;
	}
}

/*
 * Resolves folders under one fixed directory on external storage, creating each one on request,
 * and opens SharedPreferences from XML files kept in its shared_prefs folder rather than in
 * app-private storage.
 */
package com.lannoria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * 保存在 SD 卡上的用户文件和偏好设置, 本平台的游戏共用
 */
public class ZenContext {
	private final Context context;

	public ZenContext(Context context) {
		this.context = context;
	}

	private File getDir(String name) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "365you"), name);
		dir.mkdirs();
		return dir;
	}

	public File getFilesDir() {
		return getDir("files");
	}

	public File makeFilename(File dir, String name) {
		// A name containing a separator would escape dir, so it is rejected: "a/b" throws, while
		// "a.xml" gives dir/a.xml.
		if (name.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException("File " + name + " contains a path separator");
		}
		return new File(dir, name);
	}

	public File getSharedPrefsFile(String name) {
		return makeFilename(getDir("shared_prefs"), name + ".xml");
	}

	public SharedPreferences getSharedPreferences(String name) {
		// Uses the File overload of getSharedPreferences, so the preferences live at the external
		// path built above.
		return context.getSharedPreferences(getSharedPrefsFile(name), Context.MODE_PRIVATE);
	}
}

/*
 * Loads the native game library when the class is first loaded. On create it hands this activity
 * and a handler to the platform singleton, starts init with a listener that logs success or the
 * error, and calls the singleton's onCreate. Each later lifecycle callback and every activity
 * result goes to the same singleton after the framework's own handling.
 */
package com.lannoria.basic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

/**
 * 游戏的主界面: 载入游戏的本地库, 把自己交给平台, 并转发生命周期
 */
public class MainActivity extends Activity {

	static {
		// Runs once per process before any instance exists, so native methods are bound before
		// onCreate; a missing library throws UnsatisfiedLinkError when the class loads.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LannoRiaPlatform platform = LannoRiaPlatform.getInstance();
		// Context and handler are set before init, so init and anything it starts can reach them.
		platform.setContext(this);
		platform.setHandler(platform.new ZenHandler());
		platform.init(new RequestListener() {
			@Override
			public void onComplete(String response) {
				BaseHelper.log("MainActivity", "platform ready");
			}

			@Override
			public void onError(ZenException e) {
				// Only the logging side of handleException is used here; its returned message is
				// dropped.
				BaseHelper.handleException(e);
			}
		});
		// Called as soon as init returns, not from onComplete.
		platform.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		LannoRiaPlatform.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LannoRiaPlatform.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LannoRiaPlatform.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LannoRiaPlatform.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LannoRiaPlatform.getInstance().onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LannoRiaPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}

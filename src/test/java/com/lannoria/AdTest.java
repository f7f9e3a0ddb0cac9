/*
 * Runs with Wi-Fi on so the ad list loads. It checks the popup ad after login with its detail page
 * and download, the exit ad on action 6, and refetching a cached image that fails to decode. It
 * also checks that no popup appears when every entry is an exit ad, and that destroy unregisters
 * the download receiver and clears CMPurchaseHelper's handler. adsLoaded waits until AdInfo holds
 * a list before each test. popupAd waits for the "新游戏" title and a decoded icon.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenWebMarketDialog;
import com.lannoria.sdk.ad.AdInfo;
import com.lannoria.sdk.ad.AdXmlParser;
import com.lannoria.sdk.ad.LannoRiaExitDialog;
import com.lannoria.stub.PlatformServer;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProcess;

public class AdTest extends GameTest {

	/**
	 * GameTest reads this in startGame before MainActivity is built, so the network starts as
	 * Wi-Fi.
	 */
	@Override
	protected boolean wifi() {
		return true;
	}

	@Before
	public void adsLoaded() {
		// JUnit runs GameTest's @Before first, so the game is already started when this waits for
		// the ad list.
		waitFor(() -> AdInfo.getInstance().getList() != null);
		idle(300);
	}

	private Dialog popupAd() {
		waitFor(() -> "新游戏".equals(topTitle()));
		Dialog ad = latestDialog();
		// The icon becomes a BitmapDrawable only once its image has been fetched and decoded.
		waitFor(() -> ((ImageView) ad.findViewById(R.id.iv_icon)).getDrawable() instanceof BitmapDrawable);
		return ad;
	}

	@Test
	public void popupAdAfterLoginAndItsButtons() {
		LannoRiaPlatformJNI.login(true);
		Dialog ad = popupAd();
		assertEquals("好玩的新游戏", text(ad, R.id.tv_content));
		assertEquals("免费下载", text(ad, R.id.tv_tips));
		assertEquals("详情", text(ad, R.id.btn_cancel));

		click(ad, R.id.btn_cancel);
		assertTrue(latestDialog() instanceof ZenWebMarketDialog);
		WebView page = webView(latestDialog().getWindow().getDecorView());
		// The detail button opens /ad/page/1, the page of the entry with id 1, in the in-game web
		// dialog.
		assertEquals(PlatformServer.BASE + "/ad/page/1", shadowOf(page).getLastLoadedUrl());
		latestDialog().dismiss();

		assertEquals("下载", text(ad, R.id.btn_okay));
		// The count is taken before the click, so the new report sits at that index. For example,
		// with 2 earlier reports the new one is at index 2.
		int reported = PlatformServer.requested("/ad/request").size();
		click(ad, R.id.btn_okay);
		assertTrue(toast().startsWith("新游戏开始下载"));
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		waitFor(() -> PlatformServer.requested("/ad/request").size() > reported);
		assertTrue(PlatformServer.requested("/ad/request").get(reported).contains("id=1"));
		controller.pause().stop().destroy(); // the game ends, and the download's receiver with it
	}

	@Test
	public void exitAdOnAction6() {
		LannoRiaPlatformJNI.action(6, "");
		idle(50);
		Dialog exit = latestDialog();
		assertTrue(exit instanceof LannoRiaExitDialog);
		// The exit title is built from app_name.
		assertEquals("您要退出" + activity.getString(R.string.app_name) + "吗", text(exit, R.id.tv_title));
		waitFor(() -> ((ImageView) exit.findViewById(R.id.iv_poster)).getDrawable() instanceof BitmapDrawable);

		click(exit, R.id.iv_poster);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The poster opens /ad/page/2 in the browser instead of the in-game dialog.
		assertEquals(PlatformServer.BASE + "/ad/page/2", browser.getDataString());

		click(exit, R.id.btn_okay);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aCorruptCachedImageIsFetchedAgainNextTime() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone
		File image = new File(activity.getFilesDir(), "image");
		image.mkdirs();
		// Writes a few bytes too short to be a decodable image into the cache, for both the icon
		// and the poster.
		Files.write(new File(image, "icon.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		Files.write(new File(image, "poster.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		LannoRiaPlatformJNI.action(6, "");
		idle(50);
		assertTrue(latestDialog().isShowing());
		// The dialog still shows, but the poster file that failed to decode is deleted. The second
		// action 6 then fetches it again and shows it.
		assertFalse(new File(image, "poster.png").exists());
		latestDialog().dismiss();
		LannoRiaPlatformJNI.action(6, "");
		idle(50);
		Dialog exit = latestDialog();
		waitFor(() -> ((ImageView) exit.findViewById(R.id.iv_poster)).getDrawable() instanceof BitmapDrawable);
		exit.dismiss();

		backInTheForeground();
		waitFor(() -> "新游戏".equals(topTitle()));
		// The popup shown on return to the foreground deletes the broken icon file in the same
		// way.
		assertFalse(new File(image, "icon.png").exists());
		latestDialog().dismiss();
	}

	@Test
	public void noPopupAdWhenEveryAdIsAnExitAd() {
		List<AdXmlParser.Entry> ads = AdInfo.getInstance().getList();
		AdXmlParser.Entry exit = ads.get(0);
		assertEquals("exit", exit.type);
		// Two copies of the exit entry replace the shared list. The original list is restored in
		// finally because AdInfo.getInstance() is shared with later tests.
		AdInfo.getInstance().setList(new ArrayList<AdXmlParser.Entry>(Arrays.asList(exit, exit)));
		try {
			backInTheForeground();
			idle(300);
			assertNull(topTitle());
		} finally {
			AdInfo.getInstance().setList(ads);
		}
	}

	private void backInTheForeground() {
		// An app process at IMPORTANCE_CACHED makes the game look backgrounded. Pausing, stopping,
		// starting and resuming then brings it back, which triggers the popup.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		controller.pause().stop();
		controller.start().resume();
	}

	@Test
	public void backInTheForegroundShowsAnAdAndDestroyCleansUp() throws Exception {
		backInTheForeground();
		Dialog ad = popupAd();
		click(ad, R.id.btn_okay); // starts a download that waits for its broadcast

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(hasDownloadReceiver(app));
		// Destroying the activity must unregister the receiver the download registered.
		controller.pause().stop().destroy();
		assertFalse(hasDownloadReceiver(app));
		// handler is a static field, read by reflection; it must be null once the activity is
		// destroyed.
		Field handler = CMPurchaseHelper.class.getDeclaredField("handler");
		handler.setAccessible(true);
		assertNull(handler.get(null));
	}

	private static boolean hasDownloadReceiver(ShadowApplication app) {
		// Scans every registered receiver for one whose filter has ACTION_DOWNLOAD_COMPLETE.
		for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Tests the update check against PlatformServer's /update answer. That answer compares nowVer with
 * newestVersion and, when a newer version exists, returns ret 1 (or 2 when updateForced), the APK
 * base URL and an announcement text. Each test starts with a mounted SD card, newest version 1.1
 * and an unforced update. It then checks the alert shown, the DownloadManager request, the install
 * intent or the process kill.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.sdk.R;
import com.lannoria.stub.PlatformServer;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class UpdateTest extends GameTest {
	/**
	 * Built from gameId 30006, channel 365you and version 1.1. The server serves any name ending
	 * in _1.1.apk while newestVersion is 1.1.
	 */
	static final String APK = "30006_365you_1.1.apk";

	@Override
	protected boolean wifi() {
		return true;
	}

	@Before
	public void sdCardAndNewestVersion() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlatformServer.newestVersion = "1.1";
		PlatformServer.updateForced = false;
		PlatformServer.updateAuto = 0;
	}

	private String checkForUpdate() {
		// Counts /update requests first so that the wait ends on this check's own request. It then
		// idles 200 more so the answer's dialog can appear, and returns that request's URL with
		// its query.
		int asked = PlatformServer.requested("/update").size();
		LannoRiaPlatformJNI.update(PlatformServer.UPDATE_URL, 30006);
		waitFor(() -> PlatformServer.requested("/update").size() > asked);
		idle(200);
		List<String> requests = PlatformServer.requested("/update");
		return requests.get(requests.size() - 1);
	}

	private String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert is showing, which is how the tests tell that no dialog came up.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void noNewerVersionShowsNothing() {
		// 1.0 against 1.0 compares as 0, so the server answers ret 0 and no alert shows.
		PlatformServer.newestVersion = "1.0";
		assertTrue(checkForUpdate().contains("GameID=30006&nowVer=1.0&channelId=365you"));
		assertNull(alertMessage());
	}

	@Test
	public void newerVersionDownloadsThroughTheDownloadManagerAndInstalls() {
		int asked = PlatformServer.requested("/update").size();
		// Action 14 with the update URL triggers the same check as update().
		LannoRiaPlatformJNI.action(14, PlatformServer.UPDATE_URL);
		waitFor(() -> PlatformServer.requested("/update").size() > asked);
		waitFor(() -> "新版本 1.1".equals(alertMessage()));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// The test does not know the id of the single request, so it tries ids from 0 until the
		// shadow has one.
		long id = 0;
		while (shadowOf(manager).getRequest(id) == null) {
			id++;
		}
		assertEquals(PlatformServer.BASE + "/apk/" + APK, shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());

		// Broadcasting the completion by hand with that id makes the app react as it does when the
		// download ends, by starting an install view intent for the downloaded APK.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(50);
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/download/" + APK));
	}

	@Test
	public void aForcedUpdateThatThePlayerRefusesEndsTheGame() {
		PlatformServer.updateForced = true;
		checkForUpdate();
		assertEquals("新版本 1.1", alertMessage());
		// The process is checked as not killed before the click, so the later kill can only come
		// from refusing.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aForcedUpdateWithoutSdCardTellsThePlayer() {
		// With no SD card, a forced update shows the no-SD-card tip in place of the version
		// announcement.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PlatformServer.updateForced = true;
		checkForUpdate();
		assertEquals(activity.getString(R.string.update_without_sdcard_tip), alertMessage());
	}

	@Test
	public void anUnforcedUpdateWaitsForAnSdCard() {
		// With no SD card, an unforced update shows no dialog at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		checkForUpdate();
		assertNull(alertMessage());
	}

	@Test
	public void anApkAlreadyDownloadedIsOfferedForInstall() throws Exception {
		// getDownloadDirectory is joined to the name with no separator, so it must end with one.
		// When the file is already there, the alert offers to install it and the positive button
		// opens that file.
		File apk = new File(BaseHelper.getDownloadDirectory() + APK);
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		checkForUpdate();
		assertEquals("新版本 1.1", alertMessage());
		assertEquals("新版本已下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals(apk.getPath(), nextStarted().getData().getPath());
	}
}

/*
 * Calls LannoRiaPlatformJNI.action with numeric codes as the game's native side does, and checks
 * each answer or effect. Some codes return a string or act at once and are checked straight away.
 * Others go through the main looper and are checked after idle(50): clipboard text, the web
 * dialog, the browser intent. The file also checks that action 6 without ads ends the process, and
 * that the shortcut prompt is shown once; the SDK object for that prompt is reached through a
 * private field.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.Vibrator;

import com.lannoria.basic.MainActivity;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenWebMarketDialog;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class ActionTest extends GameTest {

	@Test
	public void actionsAnswerTheGame() {
		long before = System.currentTimeMillis();
		// Code 7 answers with a millisecond timestamp no earlier than the one taken just before.
		assertTrue(Long.parseLong(LannoRiaPlatformJNI.action(7, "")) >= before);
		// Code 8 must contain a clock time such as 9:05.
		assertTrue(LannoRiaPlatformJNI.action(8, "").matches(".*\\d+:\\d\\d.*"));
		assertEquals("1.0", LannoRiaPlatformJNI.action(9, ""));
		assertEquals(IMEI, LannoRiaPlatformJNI.action(10, ""));
		assertEquals("365you", LannoRiaPlatformJNI.action(11, ""));
		assertEquals("connected", LannoRiaPlatformJNI.action(13, ""));
		assertEquals(Build.VERSION.RELEASE, LannoRiaPlatformJNI.action(20, ""));
		String size = LannoRiaPlatformJNI.action(21, "");
		// Code 21 answers with width, "x", height in pixels, taken from the same display metrics.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels + "x"
				+ activity.getResources().getDisplayMetrics().heightPixels, size);
		assertEquals("0", LannoRiaPlatformJNI.action(22, ""));
		assertEquals("", LannoRiaPlatformJNI.action(23, "level_up"));
		assertEquals(Build.MODEL, LannoRiaPlatformJNI.action(100, ""));

		LannoRiaPlatformJNI.action(3, "");
		// Code 3 is checked without idling; the vibrator is already running when action returns.
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		LannoRiaPlatformJNI.action(12, "http://127.0.0.1/news");
		assertEquals("http://127.0.0.1/news", nextStarted().getDataString());
	}

	@Test
	public void handlerMessagesFromTheGame() {
		LannoRiaPlatformJNI.action(1, "code-123");
		idle(50);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		LannoRiaPlatformJNI.action(2, "http://127.0.0.1/page");
		idle(50);
		assertTrue(latestDialog() instanceof ZenWebMarketDialog);
		assertEquals("http://127.0.0.1/page",
				shadowOf(webView(latestDialog().getWindow().getDecorView())).getLastLoadedUrl());
		latestDialog().dismiss();

		LannoRiaPlatformJNI.action(16, "http://127.0.0.1/center");
		idle(50);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/center", browser.getDataString());

		LannoRiaPlatformJNI.action(17, "");
		idle(50);
		// The latest dialog is still the web dialog dismissed above, so this passes only if code
		// 17 opens no new dialog.
		assertTrue("only game 30002 has that page", !latestDialog().isShowing());
	}

	@Test
	public void withNoAdsTheGameExits() {
		// Wi-Fi is off in this class, so no ad list loads and action 6 kills the process and
		// finishes the activity.
		LannoRiaPlatformJNI.action(6, "");
		idle(50);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutReminderAsksOnce() throws Exception {
		// thirdPartySdk is a private field of LannoRiaPlatform, read by reflection to reach
		// setShortCutInfo.
		Field field = LannoRiaPlatform.class.getDeclaredField("thirdPartySdk");
		field.setAccessible(true);
		ThirdPartySdk sdk = (ThirdPartySdk) field.get(LannoRiaPlatform.getInstance());
		sdk.setShortCutInfo(MainActivity.class, R.drawable.icon);
		idle(50);
		// Accepting the prompt broadcasts the install-shortcut intent, which is the last broadcast
		// recorded.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(activity.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// Clearing the shadow's latest alert makes null prove that the second call asked nothing.
		ShadowAlertDialog.reset();
		sdk.setShortCutInfo(MainActivity.class, R.drawable.icon);
		idle(50);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

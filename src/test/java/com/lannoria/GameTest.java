/*
 * Base for the Robolectric tests. Before each test it starts PlatformServer, blanks LoginUserInfo,
 * grants phone-state permission, sets an IMEI and a connected Wi-Fi or mobile network, and tees
 * System.out into a buffer. It then builds MainActivity and waits for its /pay/config request.
 * gameLines and count read that buffer. waitFor and idle advance the main looper's clock while
 * sleeping in real time, so worker threads can answer. The remaining helpers read Robolectric's
 * latest dialog, toast and started intent, and click or type into views.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoria.basic.MainActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.R;
import com.lannoria.stub.PlatformServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Starts the game as it starts on a phone: the stand-in server, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	/**
	 * Action 10 must answer with this value.
	 */
	protected static final String IMEI = "860000000000123";
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected ActivityController<LoginActivity> loginScreen;
	/**
	 * Guarded by its own lock because output can come from any thread.
	 */
	private final ByteArrayOutputStream gameOut = new ByteArrayOutputStream();
	private PrintStream originalOut;

	/** Wi-Fi off by default (no ads); a test that needs it on overrides this. */
	protected boolean wifi() {
		return false;
	}

	@Before
	public void startGame() throws Exception {
		PlatformServer.start();
		// An empty object blanks every field left in the shared instance by an earlier test.
		LoginUserInfo.getInstance().setJsonUserInfo(new JSONObject());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi() ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
		// Saved before the swap; restoreOut puts it back, and the tee below writes to it.
		originalOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// A single byte goes through the array overload, so every write uses one locked
				// path.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				synchronized (gameOut) {
					gameOut.write(b, off, len);
				}
				// Writing to the real stream outside the lock keeps console output visible without
				// holding gameOut.
				originalOut.write(b, off, len);
			}
		}, true));
		// Counted before the build, so the wait below is for this activity's own request and not
		// an earlier test's.
		int configs = PlatformServer.requested("/pay/config").size();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> PlatformServer.requested("/pay/config").size() > configs);
		idle(300);
	}

	@After
	public void restoreOut() {
		System.setOut(originalOut);
	}

	/** What the game's native side was told, one call a line: the whole lines only. */
	protected String gameLines() {
		synchronized (gameOut) {
			String out = gameOut.toString();
			// Cuts after the last newline. For example, "a\nb" gives "a\n", so a half-written line
			// is never matched. With no newline, lastIndexOf gives -1 and the result is "".
			return out.substring(0, out.lastIndexOf('\n') + 1);
		}
	}

	/** Runs the main looper, letting worker threads answer, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// Gives up after 20 s, checking the condition again after each 20 ms idle.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}

	/** Lets at least the given time pass, on the main looper's clock and for the worker threads. */
	protected void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		long looperTime = 0;
		do {
			// Each pass advances the looper by 10 ms and sleeps 10 ms in real time. The loop stops
			// only when both totals reach millis, so idle(50) takes at least five passes. The
			// final idle runs tasks that are now due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			looperTime += 10;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end || looperTime < millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected int count(String text) {
		// Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces. For
		// example, "a X b X" split on "X" gives three pieces, so the count is 2.
		return gameLines().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/** Opens the login screen as login(false) asks for it. */
	protected LoginActivity openLoginScreen() {
		LannoRiaPlatformJNI.login(false);
		idle(50);
		// The started intent is only recorded, so it is used here to build and set up
		// LoginActivity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		loginScreen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		return loginScreen.get();
	}

	/** Types the account and password and presses login. */
	protected void typeAndLogin(Activity screen, String account, String password) {
		((EditText) screen.findViewById(R.id.et_login_account)).setText(account);
		((EditText) screen.findViewById(R.id.et_login_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in on the login screen and waits until the game hears of it. */
	protected LoginActivity loginOnScreen(String account, String password) {
		// Counted first, so the wait needs a new login callback rather than one from an earlier
		// login.
		int before = count("onLoginBack 1");
		LoginActivity screen = openLoginScreen();
		typeAndLogin(screen, account, password);
		waitFor(() -> count("onLoginBack 1") > before);
		return screen;
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The title of the dialog on top, or null where it has none of ours. */
	protected String topTitle() {
		Dialog d = latestDialog();
		// Null when there is no dialog, when it is dismissed, or when it has no tv_title view.
		View title = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_title);
		return title == null ? null : ((TextView) title).getText().toString();
	}

	protected static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth first and returns the first WebView found.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected void click(Dialog dialog, int id) {
		View v = dialog.findViewById(id);
		// performClick returns true only when a click listener ran, so a view with no handler
		// fails here.
		assertTrue(v.performClick());
		idle(50);
	}

	protected void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void clickAlert(int which) {
		// Fails in the same way when the alert button has no listener.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
		idle(50);
	}
}

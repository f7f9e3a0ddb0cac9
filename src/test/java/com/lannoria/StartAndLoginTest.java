/*
 * Tests start-up and the login routes. These are the configuration present when a test begins,
 * automatic guest login, the login and register screens, the saved-account dropdown, the Java
 * login API, and moving preferences to the SD card. Results are checked in three places: the
 * game's callback lines, the SharedPreferences files 365_recent_account and 365_pwd_info, and
 * PlatformServer's users map and request log. Account names get a nanoTime suffix because that
 * users map is static and keeps entries from earlier tests.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lannoria.basic.MainActivity;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.RegisterActivity;
import com.lannoria.stub.PlatformServer;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class StartAndLoginTest extends GameTest {

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private JSONObject lastLogin() throws Exception {
		// Takes the text after the last "onLoginBack 1 " up to the end of that line; 14 is the
		// length of that marker, space included.
		String line = gameLines().substring(gameLines().lastIndexOf("onLoginBack 1 ") + 14);
		return new JSONObject(line.substring(0, line.indexOf('\n')));
	}

	private static String urlsOf(String path) {
		return PlatformServer.requested(path).toString();
	}

	private String lastUin() throws Exception {
		return lastLogin().getString("uin");
	}

	@Test
	public void startReadsBuildFileAndFetchesPayConfig() throws Exception {
		assertEquals("30006", Config.gameId);
		assertEquals(PlatformServer.BASE, Config.webServer);
		assertEquals(2, Config.paySdkType);
		assertEquals(IMEI, Config.imei);
		assertEquals("365you", ThirdPartySdk.channel);
		// Action 9 answers the version string, which the update test also reports to the server as
		// nowVer=1.0.
		assertEquals("1.0", LannoRiaPlatformJNI.action(9, ""));
		assertTrue(PlatformServer.requested("/pay/config").get(0).contains("PayType=2"));
		Field appId = ThirdPartyPay.class.getDeclaredField("appId");
		appId.setAccessible(true);
		// appId is private, so reflection reads it. Its value is the server's "3000" prefix joined
		// to gameId 30006, which gives 300030006.
		assertEquals("300030006", appId.get(ThirdPartyPay.getInstance()));
	}

	@Test
	public void autoLoginMakesAGuestThenLogsInWithTheSavedAccount() throws Exception {
		// Counting users before login lets the test show later that the two logins together
		// created only one guest.
		int users = PlatformServer.users.size();
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> count("onLoginBack 1") == 1);
		String uin = lastUin();
		String guest = PlatformServer.users.get(uin).name;
		// The guest's name comes from the server record for the returned uin. The welcome toast
		// and the saved recent account must both use that name.
		waitFor(() -> ("欢迎您, " + guest).equals(toast()));
		assertEquals(guest, prefs("365_recent_account").getString("recent_account", ""));
		// The default of true means a missing key also fails this check.
		assertFalse(prefs("365_recent_account").getBoolean("is_guest", true));

		// The second automatic login reuses the saved account, so it gets the same uin and creates
		// no new user.
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> count("onLoginBack 1") == 2);
		assertEquals(uin, lastUin());
		assertEquals(users + 1, PlatformServer.users.size());
		// requested records only URL queries, so this shows the password is not in any login
		// query; a POST body is not checked.
		assertFalse(urlsOf("/account/login").contains(PlatformServer.users.get(uin).password));
	}

	@Test
	public void loginScreenChecksTheFieldsAndThePassword() throws Exception {
		PlatformServer.User alice = PlatformServer.addUser("alice" + System.nanoTime() % 100000, "secret1");
		LoginActivity screen = openLoginScreen();
		assertEquals(View.GONE, screen.findViewById(R.id.btn_dropdown).getVisibility()); // nothing saved yet
		// No password may be stored under an empty account name.
		assertFalse(prefs("365_pwd_info").contains(""));
		int requests = PlatformServer.requested("/account/login").size();
		// Empty fields are refused on the device: a toast appears and no /account/login request is
		// counted.
		typeAndLogin(screen, "", "");
		idle(50);
		assertEquals("用户名或密码不能为空", toast());
		assertEquals(requests, PlatformServer.requested("/account/login").size());

		// A wrong password returns the server's ret 2 message, both as onLoginBack 0 and as a
		// toast, and the screen stays open.
		typeAndLogin(screen, alice.name, "wrong1");
		waitFor(() -> gameLines().contains("onLoginBack 0 用户名或密码错误"));
		idle(50);
		assertEquals("用户名或密码错误", toast());
		assertFalse(screen.isFinishing());

		// The right password logs in as alice with her userId as uin, not as a guest. The screen
		// closes, and the password is saved in 365_pwd_info under the account name.
		typeAndLogin(screen, alice.name, "secret1");
		waitFor(() -> count("onLoginBack 1") == 1);
		assertEquals(alice.userId, lastUin());
		assertFalse(lastLogin().getBoolean("isGuest"));
		waitFor(screen::isFinishing);
		assertEquals(alice.name, LoginHelper.loadAccounts(screen).get(0));
		assertEquals("secret1", prefs("365_pwd_info").getString(alice.name, ""));
		assertEquals(alice.name, prefs("365_recent_account").getString("recent_account", ""));
		assertFalse(urlsOf("/account/login").contains("secret1"));
	}

	@Test
	public void closingTheLoginScreenReportsCancel() {
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.btn_finish).performClick();
		waitFor(() -> gameLines().contains("onLoginBack 0 登录取消"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void registerRefusesBadAndTakenNamesThenSignsIn() {
		PlatformServer.User taken = PlatformServer.addUser("taken" + System.nanoTime() % 100000, "secret1");
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.btn_register).performClick();
		Intent asked = nextStarted();
		// Robolectric does not start activities by itself, so the register screen is built from
		// the intent that the login screen asked to start.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, asked).setup().get();
		EditText account = register.findViewById(R.id.et_register_account);
		EditText password = register.findViewById(R.id.et_register_password);

		// The space and ! make the name invalid, and it is refused before any request. That is why
		// the toast can be checked with no wait.
		account.setText("bad name!");
		password.setText("pass123");
		register.findViewById(R.id.btn_submit).performClick();
		assertEquals("无效的用户名或密码", toast());

		// A taken name does reach the server, and its ret 2 answer is shown as a toast.
		account.setText(taken.name);
		register.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> "用户名已存在".equals(toast()));

		String name = "newbie" + System.nanoTime() % 100000;
		account.setText(name);
		register.findViewById(R.id.btn_submit).performClick();
		waitFor(register::isFinishing);
		// The server stores the pwd form field as sent, while the URL queries must not contain it.
		assertEquals("pass123", PlatformServer.findUser(name).password);
		assertFalse(urlsOf("/account/register").contains("pass123"));
		// Hands the register screen's result back to the login screen, as the system would when it
		// finishes. That result signs the new user in.
		shadowOf(screen).receiveResult(asked, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		waitFor(() -> gameLines().contains("onLoginBack 1"));
		waitFor(screen::isFinishing);
	}

	@Test
	public void savedAccountsDropdownFillsAndDeletes() {
		// One shared suffix keeps both names unique within this run.
		long n = System.nanoTime() % 100000;
		PlatformServer.addUser("anna" + n, "annapw1");
		PlatformServer.addUser("bert" + n, "bertpw1");
		// Logging in on the screen saves each account, with bert saved last. That is why bert's
		// name fills the field when the screen reopens.
		loginOnScreen("anna" + n, "annapw1");
		loginOnScreen("bert" + n, "bertpw1");

		LoginActivity screen = openLoginScreen();
		EditText account = screen.findViewById(R.id.et_login_account);
		EditText password = screen.findViewById(R.id.et_login_password);
		assertEquals("bert" + n, account.getText().toString());
		screen.findViewById(R.id.btn_dropdown).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// The dropdown is a popup window, read here as the application's latest one. populateItems
		// creates the list's child views so that they can be clicked.
		ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		// Row 1 holds anna, and picking it fills both the account and the password field.
		shadowOf(list).performItemClick(1);
		assertEquals("anna" + n, account.getText().toString());
		assertEquals("annapw1", password.getText().toString());

		// The row's delete icon is clicked and the screen is paused before the stored accounts are
		// read. Afterwards one account remains, and anna's saved password is gone.
		list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
		loginScreen.pause();
		assertEquals(1, LoginHelper.loadAccounts(screen).size());
		assertFalse(prefs("365_pwd_info").contains("anna" + n));
	}

	@Test
	public void javaApiLoginGivesTheUin() {
		// The anonymous listener cannot assign a local variable, so it stores its answer in this
		// holder.
		AtomicReference<String> uin = new AtomicReference<String>();
		LannoRiaPlatform.getInstance().login(true, new RequestListener() {
			@Override
			public void onComplete(String response) {
				uin.set(response);
			}

			@Override
			public void onError(ZenException e) {
				uin.set("error " + e);
			}
		});
		waitFor(() -> uin.get() != null);
		// The uin given to onComplete must be a key in the server's users map, which means it is a
		// userId.
		assertTrue(PlatformServer.users.containsKey(uin.get()));
	}

	@Test
	public void userDataMovesToTheSdCardAndTheNextLoginReadsIt() throws Exception {
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> count("onLoginBack 1") == 1);
		String uin = lastUin();
		// Waiting for is_guest to read false makes sure the login's preferences are written before
		// the SD card is mounted.
		waitFor(() -> !prefs("365_recent_account").getBoolean("is_guest", true));

		// Once external storage reads as mounted, a fresh MainActivity start moves the
		// preferences. A new /pay/config request shows that this start has run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int configs = PlatformServer.requested("/pay/config").size();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> PlatformServer.requested("/pay/config").size() > configs);
		File sdPrefs = LannoRiaPlatform.getInstance().getZenContext().getSharedPrefsFile("365_recent_account");
		assertTrue(sdPrefs.isFile());
		// After the move, the file lies under the platform context's shared-prefs path and no
		// longer in the app's own shared_prefs folder.
		assertFalse(new File(activity.getFilesDir().getParent(), "shared_prefs/365_recent_account.xml").exists());

		// The next login reads the moved file and must return the same uin.
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> count("onLoginBack 1") == 2);
		assertEquals(uin, lastUin());
	}
}

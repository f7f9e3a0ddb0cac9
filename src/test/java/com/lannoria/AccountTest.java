/*
 * Drives account flows through the login screen and its dialogs against PlatformServer: renaming,
 * changing the password, binding a phone, the game's bind request through action 19, two-button
 * dialogs, and resetting by phone. Each test gets a fresh phone number and a server that answers.
 * Failure cases set httpDown or gatewayDown before opening a dialog, and submitWhileDown checks
 * the error and clears both flags. Assertions read the server's user records and request logs,
 * SharedPreferences files, and fields on the screen.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.lannoria.basic.MainActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenDialog;
import com.lannoria.stub.PlatformServer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends GameTest {
	private String mobile;

	@Before
	public void newPhone() {
		// For a non-negative nanoTime this gives "139" plus eight digits, e.g. remainder 1234
		// makes 13910001234. The number is new for each test, so no user bound in an earlier test
		// shares it.
		mobile = "139" + (10000000 + System.nanoTime() % 89999999);
		PlatformServer.deviceMobile = mobile;
		// Both failure switches are cleared at each start, so a test that stopped halfway cannot
		// leave the server failing.
		PlatformServer.httpDown = PlatformServer.gatewayDown = false;
	}

	/** Submits the dialog on top while the platform fails; the error ends its loading dialog. */
	private void submitWhileDown(String text) {
		type(latestDialog(), R.id.et_1st, text);
		click(latestDialog(), R.id.btn_ok_single);
		// Read right after the click, the latest dialog is the loading dialog that the submission
		// opened.
		Dialog loading = latestDialog();
		assertTrue(loading instanceof ProgressDialog);
		waitFor(() -> "网络错误, 请您稍后重试".equals(toast()));
		idle(50);
		assertFalse(loading.isShowing());
		// Both flags are cleared here, so the caller's next attempt on the same screen reaches the
		// server.
		PlatformServer.httpDown = PlatformServer.gatewayDown = false;
	}

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private PlatformServer.User signIn(String prefix) {
		// The name suffix comes from nanoTime, e.g. "ren" plus 4321 gives "ren4321". The password
		// secret1 has seven characters, inside the 6 to 12 the client accepts.
		PlatformServer.User user = PlatformServer.addUser(prefix + System.nanoTime() % 100000, "secret1");
		loginOnScreen(user.name, "secret1");
		return user;
	}

	private String str(int id, Object... args) {
		return activity.getString(id, args);
	}

	private void installedDaysAgo(int days) {
		// days times 86400000 ms, kept long by the L suffix. For example, 6 days stores now minus
		// 518400000 under "install".
		prefs("365_bind_mobile").edit().putLong("install", System.currentTimeMillis() - days * 86400000L).commit();
	}

	@Test
	public void renameTheAccountThenSignInAgain() {
		PlatformServer.User user = signIn("ren");
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.tv_edit_account).performClick();
		Dialog dialog = latestDialog();
		assertEquals(str(R.string.account_edit_tips, user.name), text(dialog, R.id.tv_content));
		String renamed = "renamed" + System.nanoTime() % 100000;
		type(dialog, R.id.et_1st, renamed);
		click(dialog, R.id.btn_ok_single);
		// A count of 2 means one login callback from signIn and a second one after the rename logs
		// in again.
		waitFor(() -> count("onLoginBack 1") == 2);
		assertEquals(renamed, PlatformServer.users.get(user.userId).name);
		assertTrue(PlatformServer.users.get(user.userId).modified);
		assertEquals(renamed, LoginHelper.loadAccounts(screen).get(0));
	}

	@Test
	public void changeThePasswordRefusingAShortOne() {
		PlatformServer.User user = signIn("pwd");
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.btn_edit_password).performClick();
		// "abc" is under six characters, so it is refused on the device with a toast and no
		// loading dialog.
		type(latestDialog(), R.id.et_1st, "abc");
		click(latestDialog(), R.id.btn_ok_single);
		assertEquals("请输入6-12位密码", toast());
		PlatformServer.httpDown = true;
		screen.findViewById(R.id.btn_edit_password).performClick();
		submitWhileDown("newpass1");
		assertEquals("secret1", user.password);

		screen.findViewById(R.id.btn_edit_password).performClick();
		type(latestDialog(), R.id.et_1st, "newpass1");
		click(latestDialog(), R.id.btn_ok_single);
		waitFor(() -> str(R.string.password_edit_success).equals(toast()));
		assertEquals("newpass1", user.password);
		// The recorded /account/edit requests, read as text, must not contain the new password.
		assertFalse(PlatformServer.requested("/account/edit").toString().contains("newpass1"));
		// The new password is stored under the account name and is also filled into the login
		// screen's password field.
		assertEquals("newpass1", prefs("365_pwd_info").getString(user.name, ""));
		assertEquals("newpass1", ((EditText) screen.findViewById(R.id.et_login_password)).getText().toString());
	}

	@Test
	public void bindAPhoneFromTheLoginScreen() {
		PlatformServer.User user = signIn("bind");
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.tv_bind_mobile).performClick();
		assertEquals(str(R.string.mobile_bind), topTitle());
		click(latestDialog(), R.id.btn_ok_single);
		waitFor(() -> str(R.string.bind_success_title).equals(topTitle()));
		// Binding sends an SMS to the server's number. The server then records deviceMobile as
		// this user's phone.
		assertEquals(PlatformServer.SMS_NUMBER,
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(mobile, user.mobile);
		assertEquals(str(R.string.mobile_bind_tips_2nd, mobile, user.name), text(latestDialog(), R.id.tv_content));
		assertEquals(mobile, ((EditText) screen.findViewById(R.id.et_login_account)).getText().toString());
		assertEquals(user.name, prefs("365_mobile_account").getString(mobile, ""));
	}

	@Test
	public void theGameAsksToBindAPhoneAndTheBindCompletesInTheGame() {
		installedDaysAgo(6);
		PlatformServer.User user = signIn("game");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		// Makes MainActivity the top task, so the reminder after login has the game in front.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		idle(3100); // the reminder after login
		assertEquals(str(R.string.mobile_bind), topTitle());
		latestDialog().dismiss();
		LannoRiaPlatformJNI.action(19, "");
		idle(50);
		assertNull("asked again within half an hour", topTitle());

		// Clearing this file and setting the install time back again lets action 19 ask once more.
		prefs("365_bind_mobile").edit().clear().commit();
		installedDaysAgo(6);
		LannoRiaPlatformJNI.action(19, "");
		idle(50);
		click(latestDialog(), R.id.btn_ok_single);
		waitFor(() -> str(R.string.bind_success_title).equals(topTitle()));
		assertEquals(mobile, user.mobile);
		assertEquals(mobile, prefs("365_recent_account").getString("recent_account", ""));
		assertEquals(user.name, prefs("365_mobile_account").getString(mobile, ""));
	}

	@Test
	public void theGameDoesNotAskBeforeTheRemindInterval() {
		// No install time is set back here, so neither the post-login reminder nor action 19 shows
		// a titled dialog within 3.1 s.
		signIn("new");
		LannoRiaPlatformJNI.action(19, "");
		idle(3100);
		assertNull(topTitle());
	}

	@Test
	public void twoButtonDialogsHandOnTheirInputAndMayOpenTheNextDialog() {
		ZenDialog.ZenDialogBuilder builder = new ZenDialog.ZenDialogBuilder();
		builder.setEditText("hint", "tip");
		AtomicReference<String> typed = new AtomicReference<String>();
		// The yes listener reads the builder's first edit text. Pressing btn_ok must hand it the
		// text typed into et_1st.
		new ZenDialog(activity, "title", "", "no", null, "yes", v -> typed.set(builder.getEditText1st())).show();
		type(latestDialog(), R.id.et_1st, "typed");
		click(latestDialog(), R.id.btn_ok);
		assertEquals("typed", typed.get());

		signIn("forgot"); // no phone yet: bind, or reset the password
		openLoginScreen().findViewById(R.id.tv_forget_password).performClick();
		assertEquals(str(R.string.tips), topTitle());
		click(latestDialog(), R.id.btn_ok);
		assertEquals(str(R.string.password_reset), topTitle());
		type(latestDialog(), R.id.et_1st, mobile);
		click(latestDialog(), R.id.btn_ok_single);
		// The fresh number has no account bound, so the server refuses the reset.
		waitFor(() -> "该手机没有绑定账号".equals(toast()));
	}

	@Test
	public void resetThePasswordByPhone() {
		PlatformServer.User user = PlatformServer.addUser("reset" + System.nanoTime() % 100000, "oldpass1");
		user.mobile = mobile;
		LoginActivity screen = openLoginScreen();
		screen.findViewById(R.id.tv_forget_password).performClick();
		assertEquals(str(R.string.password_reset), topTitle());
		// Seven digits is refused on the device with a toast before any request is sent.
		type(latestDialog(), R.id.et_1st, "1391234");
		click(latestDialog(), R.id.btn_ok_single);
		assertEquals("请正确输入您所绑定的手机号", toast());
		// The reset fails through gatewayDown here, where the password change above used httpDown.
		PlatformServer.gatewayDown = true;
		screen.findViewById(R.id.tv_forget_password).performClick();
		submitWhileDown(mobile);
		assertEquals("oldpass1", user.password);

		screen.findViewById(R.id.tv_forget_password).performClick();
		type(latestDialog(), R.id.et_1st, mobile);
		click(latestDialog(), R.id.btn_ok_single);
		waitFor(() -> str(R.string.password_reset_success).equals(toast()));
		assertFalse("oldpass1".equals(user.password));
		EditText password = screen.findViewById(R.id.et_login_password);
		assertEquals(user.password, password.getText().toString());
		// The new password must not appear in the recorded /account/sms requests.
		assertFalse(PlatformServer.requested("/account/sms").toString().contains(user.password));
		screen.findViewById(R.id.btn_login).performClick();
		// Logging in with the reset password reaches the game, which receives a line carrying the
		// user's id as "uin".
		waitFor(() -> gameLines().contains("\"uin\":\"" + user.userId + "\""));
	}
}

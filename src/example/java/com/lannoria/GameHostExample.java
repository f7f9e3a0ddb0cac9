/*
 * Drives the platform the way a game would, inside a Robolectric test. It starts PlatformServer,
 * and setup() takes MainActivity through create, start and resume. It then calls login, pay,
 * update and a set of action codes in turn, and after each step prints the toast, the dialog on
 * screen or what PlatformServer.requested returns. Every call is followed by run, so main-looper
 * tasks and worker threads have time to finish before the next result is read.
 */
package com.lannoria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lannoria.basic.MainActivity;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.stub.PlatformServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the game's part. It starts the stand-in server, launches MainActivity under
 * Robolectric, makes the calls that the game's code makes and prints what comes back (the native
 * stand-in prints the game's callbacks as "onLoginBack ...", "onPayBack ...").
 * Run with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

	/**
	 * Advances time in 20 ms slices. Each slice idles the paused main looper by 20 ms so posted
	 * and delayed tasks run, then sleeps 20 ms of real time so background threads such as network
	 * requests can progress. run(500) makes 25 slices, about half a second on both clocks.
	 */
	private static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	@Test
	public void playTheGame() throws Exception {
		PlatformServer.start();
		// Granted before the activity is built, so anything that reads phone state during setup
		// already has the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("game started: " + game.getClass().getName());
		run(500);

		System.out.println("-> login(true)");
		LannoRiaPlatformJNI.login(true);
		run(1000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		System.out.println("-> pay(...) through the operator's billing stand-in, which answers unpaid");
		LannoRiaPlatformJNI.pay("{\"gameid\":30006,\"goodscount\":1,\"goodsid\":7,\"goodsname\":\"gold\",\"price\":1}");
		// Four seconds, the longest wait, before the recorded /pay/order requests and the latest
		// dialog are read.
		run(4000);
		System.out.println("orders made: " + PlatformServer.requested("/pay/order").size() + ", on screen now: "
				+ ShadowDialog.getLatestDialog().getClass().getSimpleName());

		PlatformServer.newestVersion = "1.1";
		System.out.println("-> update(" + PlatformServer.UPDATE_URL + ", 30006)");
		LannoRiaPlatformJNI.update(PlatformServer.UPDATE_URL, 30006);
		run(1000);
		System.out.println("update server asked: " + PlatformServer.requested("/update"));

		// Each code is passed with an empty argument, and the returned value is printed as is.
		for (int action : new int[] { 9, 10, 11, 13, 21, 22 }) {
			System.out.println("-> action(" + action + ") = " + LannoRiaPlatformJNI.action(action, ""));
		}
	}
}

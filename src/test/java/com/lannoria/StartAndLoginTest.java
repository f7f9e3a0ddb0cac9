package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.sdk.Config;
import com.lannoria.stub.PlatformServer;
import com.lannoria.thirdparty.ThirdPartySdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends GameTest {

	@Test
	public void startReadsBuildFileAndFetchesPayConfig() {
		assertEquals("30006", Config.gameId);
		assertEquals(PlatformServer.BASE, Config.webServer);
		assertEquals(2, Config.paySdkType);
		assertEquals(IMEI, Config.imei);
		assertEquals("365you", ThirdPartySdk.channel);
		assertEquals("1.0", LannoRiaPlatformJNI.action(9, ""));
		assertTrue(PlatformServer.requested("/pay/config").get(0).contains("PayType=2"));
	}

	@Test
	public void autoLoginMakesAGuestThenLogsInWithTheSavedAccount() {
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> gameLines().contains("onLoginBack 1"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("欢迎您, guest"));
	}
}

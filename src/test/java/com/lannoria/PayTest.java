/*
 * Runs the payment paths end to end against the local PlatformServer. Each test sets the server's
 * pay-type and SMS-billing switches and the billing stub's answer, starts a purchase through
 * LannoRiaPlatformJNI, LannoRiaPlatform or CMPurchaseHelper, and then waits for the dialog, web
 * page, toast, SMS or game callback line that follows. The helpers find the pay dialog's WebView
 * and call its JavaScript bridge directly. They also read the last SMS from Robolectric's
 * SmsManager shadow. These switches are static and shared, so every test starts from the values
 * set before each run.
 */
package com.lannoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ZenBuyInfo;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenPayWebDialog;
import com.lannoria.stub.PlatformServer;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

public class PayTest extends GameTest {
	/**
	 * Most tests use this order. From its goods id 7, the server's /pay/order answer builds
	 * payCode 300007 and SMS number 10658007, and /pay/type builds a page URL ending in propId=7.
	 */
	static final String ORDER = "{\"gameid\":30006,\"goodscount\":2,\"goodsid\":7,\"goodsname\":\"金币\","
			+ "\"note\":\"n1\",\"preprice\":2,\"price\":1,\"userid\":0}";

	/**
	 * PlatformServer's switches and Purchase's answer are static and outlive a test. They are
	 * reset here to pay type 2, SMS billing off, and a billing stub that answers unpaid (401).
	 */
	@Before
	public void unpaidByDefault() {
		PlatformServer.payType = 2;
		PlatformServer.smsBilling = false;
		Purchase.answerOrderedForTest(false);
	}

	/**
	 * Waits until the newest dialog is a ZenPayWebDialog that is showing, then returns the WebView
	 * found in that dialog's window view tree.
	 */
	private WebView payPage() {
		waitFor(() -> latestDialog() instanceof ZenPayWebDialog && latestDialog().isShowing());
		return webView(latestDialog().getWindow().getDecorView());
	}

	/** What the pay page's script calls on window.dismiss. */
	private void pageCalls(WebView page, String method) throws Exception {
		// Robolectric's WebView shadow keeps the object registered under the name dismiss. The
		// test calls that object's callback by reflection instead of running any page script.
		Object bridge = shadowOf(page).getJavascriptInterface("dismiss");
		Method m = bridge.getClass().getDeclaredMethod(method);
		// getDeclaredMethod also finds non-public methods, but invoking one of them needs
		// setAccessible first.
		m.setAccessible(true);
		m.invoke(bridge);
		idle(50);
	}

	private ShadowSmsManager.TextSmsParams lastSms() {
		// Gives null until something is sent, and null again after clearLastSentTextMessageParams.
		// The SMS tests rely on this to tell a later send from an earlier one.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private String smsDialogText(int id) {
		Dialog d = latestDialog();
		// A missing or dismissed dialog gives null, so the waitFor calls that use this keep
		// polling until the wanted dialog is up.
		View v = d == null || !d.isShowing() ? null : d.findViewById(id);
		return v == null ? null : text(d, id);
	}

	@Test
	public void operatorSdkUnpaidOpensTheWebPayPage() {
		// Under pay type 2 with the billing stub answering unpaid, the purchase ends on the web
		// pay page, and the last order request must carry payType=2.
		LannoRiaPlatformJNI.pay(ORDER);
		String url = shadowOf(payPage()).getLastLoadedUrl();
		// The URL is passed as the failure message, so a wrong address shows up in the test
		// report.
		assertTrue(url, url.startsWith(PlatformServer.BASE + "/pay/web?") && url.contains("propId=7"));
		List<String> orders = PlatformServer.requested("/pay/order");
		assertTrue(orders.get(orders.size() - 1).contains("payType=2"));
	}

	@Test
	public void operatorSdkPaidReportsSuccessAndAsksToBindAPhone() {
		// When the stub answers 102 the order counts as paid, so a success toast appears and then
		// the phone-binding screen opens.
		Purchase.answerOrderedForTest(true);
		LannoRiaPlatformJNI.pay(ORDER);
		waitFor(() -> "支付成功".equals(toast()));
		waitFor(() -> activity.getString(R.string.mobile_bind).equals(topTitle()));
	}

	@Test
	public void malformedOrderIsRefused() {
		// The /pay/type request count is taken before and after the call. Equal counts show that
		// text which is not JSON is refused before any request goes out.
		int asked = PlatformServer.requested("/pay/type").size();
		LannoRiaPlatformJNI.pay("{oops");
		idle(100);
		assertEquals(activity.getString(R.string.pay_info_error), toast());
		assertEquals(asked, PlatformServer.requested("/pay/type").size());
	}

	@Test
	public void webPayPagesAnswerThroughTheBridge() throws Exception {
		// Pay type 1 goes straight to the web page. When the page reports failure, the game gets
		// onPayBack 0 with the unfinished-payment message.
		PlatformServer.payType = 1;
		LannoRiaPlatformJNI.pay(ORDER);
		pageCalls(payPage(), "onPayFailed");
		waitFor(() -> gameLines().contains("onPayBack 0 支付未完成"));
		// The first page must be dismissed first; otherwise payPage would return it at once,
		// because it is still the newest showing dialog.
		latestDialog().dismiss();

		// Pay type 999 is one the server has no special meaning for, and it still ends on the page
		// URL from the /pay/type answer, which is BASE/pay/web?server=1&propId=7.
		PlatformServer.payType = 999;
		LannoRiaPlatformJNI.pay(ORDER);
		WebView page = payPage();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(PlatformServer.BASE + "/pay/web?server=1&propId=7"));
		pageCalls(page, "onPaySucceed");
		waitFor(() -> activity.getString(R.string.mobile_bind).equals(topTitle()));
	}

	@Test
	public void smsPayChecksTheBindSendsTheSmsAndNotifies() {
		// The user logs in first, because SMS pay checks the account's phone binding before it
		// sends anything.
		LannoRiaPlatformJNI.login(true);
		waitFor(() -> gameLines().contains("onLoginBack 1"));
		// With smsBilling set, /pay/order answers smsFlag true together with confirm, dmobile
		// 10658007 and payCode 300007; the SMS assertions below expect exactly these values.
		PlatformServer.smsBilling = true;
		LannoRiaPlatformJNI.pay(ORDER);
		// Two dialogs follow, a notice and then a payment confirmation, and each positive click
		// moves on to the next step.
		waitFor(() -> "提  示".equals(smsDialogText(R.id.ys_tv_title)));
		click(latestDialog(), R.id.ys_btn_positive);
		assertEquals("确 认 支 付", smsDialogText(R.id.ys_tv_title));
		click(latestDialog(), R.id.ys_btn_positive);
		waitFor(() -> !PlatformServer.requested("/pay/smsNotify").isEmpty());
		// By the time smsNotify is requested the account is bound. The server's gateway set its
		// mobile to deviceMobile when it received the bind code.
		assertEquals(PlatformServer.deviceMobile,
				PlatformServer.users.get(LoginUserInfo.getInstance().userId).mobile);
		assertEquals("10658007", lastSms().getDestinationAddress());
		assertEquals("300007", lastSms().getText());
		// Clearing the last SMS means the next read can only return a message sent after this
		// point.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		idle(5100); // the second of codeNum = 2
		assertEquals("300007", lastSms().getText());
		waitFor(() -> String.valueOf(smsDialogText(R.id.ys_tv_top)).contains("购买请求已提交"));
	}

	@Test
	public void fastBuyAsksFirstThenPays() {
		// The order is wrapped in a JSON that also holds a dialog title and content. The pay page
		// must not open until the positive button is clicked.
		LannoRiaPlatformJNI.action(24, "{\"buyInfo\":" + ORDER + ",\"title\":\"快速购买\",\"content\":\"购买金币?\"}");
		waitFor(() -> "快速购买".equals(smsDialogText(R.id.ys_tv_title)));
		assertEquals("购买金币?", smsDialogText(R.id.ys_tv_top));
		click(latestDialog(), R.id.ys_btn_positive);
		assertTrue(shadowOf(payPage()).getLastLoadedUrl().contains("propId=7"));
	}

	@Test
	public void javaApiPayReportsTheOrder() throws Exception {
		// Under pay type 1 the page opens directly, so one success call through the bridge is
		// enough to complete the Java API's listener.
		PlatformServer.payType = 1;
		ZenBuyInfo buy = new ZenBuyInfo();
		buy.setProductId(9);
		buy.setCount(1);
		buy.setProductName("宝石");
		buy.setProductPrice(6);
		// The anonymous listener cannot assign a local variable, so it stores its answer in this
		// holder for the assertion to read.
		AtomicReference<String> paid = new AtomicReference<String>();
		LannoRiaPlatform.getInstance().pay(buy, new RequestListener() {
			@Override
			public void onComplete(String response) {
				paid.set(response);
			}

			@Override
			public void onError(ZenException e) {
				paid.set("error");
			}
		});
		pageCalls(payPage(), "onPaySucceed");
		// The response carries the order JSON with the goods id 9 that setProductId put in.
		assertTrue(paid.get(), paid.get().contains("\"goodsid\":9"));
	}

	@Test
	public void cmPayTracksOrdersUntilTheGameEndsThemOrTheyTimeOut() {
		// Goods 31 keeps this order apart from the shared one. The server's /pay/cm answer builds
		// the SMS text as CM#gift#order, with a 16-digit order number, sent to 1065889920.
		PayOrderInfo info = new PayOrderInfo(ORDER.replace("\"goodsid\":7", "\"goodsid\":31"));
		CMPurchaseHelper.cmPay(activity, info);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> lastSms() != null && "1065889920".equals(lastSms().getDestinationAddress()));
		// The last 16 characters are the order number, which /pay/cm zero-pads with %016d.
		String first = lastSms().getText().substring(lastSms().getText().length() - 16);
		assertTrue(toast().startsWith("您的购买请求已经发送"));

		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		CMPurchaseHelper.cmPay(activity, info);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// Buying the same item again while the first order is still tracked brings a warning that
		// it was just bought. Confirming the warning still sends a new SMS.
		waitFor(() -> alertMessage().contains("您刚才已经购买了道具"));
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// The new text keeps the same shape, a # followed by its own 16-digit order number.
		assertTrue(lastSms().getText().endsWith("#" + lastSms().getText().substring(lastSms().getText().length() - 16)));

		// The first order number is passed back through action 15. The main looper is then run ten
		// minutes ahead, and between the two orders exactly one onEvent 0 31 line must appear.
		LannoRiaPlatformJNI.action(15, first);
		idle(50);
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		assertEquals(1, count("onEvent 0 31"));
	}

	/**
	 * Gives an empty string when no alert exists, so the contains check inside waitFor needs no
	 * null test.
	 */
	private String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}
}

/*
 * Stand-in for the operator's billing SDK (mm.purchasesdk.Purchase). A billing stand-in:
 * init reports 100 (initialised); every order answers unpaid (401) through onBillingFinish,
 * unless a test's own call to answerOrderedForTest(true) makes it answer 102 (ordered).
 * Not the real SDK; nothing is charged.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int BILL_NOT_PAID = 401;

	private static Purchase sInstance;
	private static boolean ordered;
	private String appId;

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	/** For tests only: makes the next orders answer 102 (ordered) or unpaid again. */
	public static void answerOrderedForTest(boolean paid) {
		ordered = paid;
	}

	public void setAppInfo(String appId, String appKey) {
		// The appKey is ignored in this stub, unlike the real SDK, which needs it with the app id.
		this.appId = appId;
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public String order(Context context, String payCode, int count, String data, boolean multi,
			OnPurchaseListener listener) {
		if (ordered) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Paycode", payCode);
			result.put("AppId", appId);
			result.put("OrderId", data);
			listener.onBillingFinish(ORDER_OK, result);
		} else {
			listener.onBillingFinish(BILL_NOT_PAID, null);
		}
		return data;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		default:
			return "未付费 (" + code + ")";
		}
	}
}

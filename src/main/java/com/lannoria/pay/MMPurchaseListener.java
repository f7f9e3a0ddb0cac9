/*
 * Turns purchase SDK callbacks into Handler messages whose what field is the SDK result code.
 * Depending on the code, the message is sent bare, with the reserved map, or with the SDK's reason
 * text. onInitFinish also records its code on the ThirdPartyPay singleton, which pay reads to
 * decide whether to initialize again. The download, apply, query and unsubscribe callbacks do
 * nothing.
 */
package com.lannoria.pay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMPurchaseListener implements OnPurchaseListener {
	private static final String TAG = "MMPurchaseListener";
	private Handler handler;

	public MMPurchaseListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	/**
	 * 订购成功（102、104）时转发结果集，其他结果码转发原因文字。
	 */
	@Override
	public void onBillingFinish(int errCode, HashMap reserved) {
		Log.e(TAG, "订购结果:" + Purchase.getReason(errCode));
		switch (errCode) {
		case 102:
		case 104:
			// Without a reserved map the receiver still gets the result code as an empty message.
			if (reserved != null) {
				Message msg = new Message();
				msg.what = errCode;
				msg.obj = reserved;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(errCode);
			}
			break;
		default:
			handler.sendMessage(handler.obtainMessage(errCode,
					Purchase.getReason(errCode)));
		}
	}

	/**
	 * 记录初始化结果码，成功（100）时只发送结果码，失败时附带原因文字。
	 */
	@Override
	public void onInitFinish(int errCode) {
		Log.e(TAG, "初始化结果:" + Purchase.getReason(errCode));
		// The code is stored before the handler is notified, so a later pay call with 100 recorded
		// orders directly instead of initializing.
		ThirdPartyPay.getInstance().setInitStatusCode(errCode);
		
		switch (errCode) {
		case 100:
			handler.sendEmptyMessage(errCode);
			break;
		default:
			handler.sendMessage(handler.obtainMessage(errCode,
					Purchase.getReason(errCode)));
			break;
		}
	}

	@Override
	public void onQueryFinish(int err, HashMap reserved) {

	}

	@Override
	public void onUnsubscribeFinish(int err) {

	}
}

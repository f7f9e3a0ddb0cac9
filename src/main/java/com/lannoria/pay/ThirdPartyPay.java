/*
 * A lazily created singleton runs a payment through the purchase SDK. pay first checks the app id
 * and key stored by init. If the recorded init code is already 100 it orders directly; otherwise
 * it initializes the SDK first. Initialization builds one Handler and MMPurchaseListener, which
 * are kept and reused by later orders. Billing results therefore reach that handler, which reports
 * to the ThirdPartyListener using the order saved by setPayInfo.
 */
package com.lannoria.pay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lannoria.platform.common.DialogHelper;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;

public class ThirdPartyPay extends ThirdPayAdapter {
	private static ThirdPartyPay sInstance;
	
	private PayOrderInfo payInfo;
	private Purchase purchase;
	private MMPurchaseListener mmListener;
	
	private String appId;
	private String appKey;
	private ThirdPartyListener listener;
	/**
	 * Written by MMPurchaseListener.onInitFinish and 0 until then, so a first pay initializes
	 * unless 100 was set beforehand.
	 */
	private int initStatusCode;
	
	public static synchronized ThirdPartyPay getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyPay();
		}
		return sInstance;
	}
	
	@Override
	public void init(JSONObject options, ThirdPartyListener listener, final String bindId) {
		super.init(options, listener, bindId);
		appId = options.optString("appId");
		appKey = options.optString("appKey");
		this.listener = listener;
	}
	
	@Override
	public void pay(final PayOrderInfo payInfo, final JSONObject payConf) {
		super.pay(payInfo, payConf);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			listener.onInitFailed("初始化移动应用商城失败，请您检查网络后重试");
			return;
		}
		
		// 100 为初始化成功
		if (initStatusCode != 100) {
			initMMPay(payInfo, payConf);
		} else {
			mmPay(payInfo, payConf);
		}
	}
	
	private void initMMPay(final PayOrderInfo payInfo, final JSONObject payConf) {
		purchase = Purchase.getInstance();

		// Built on the calling thread, which needs a Looper; every init and billing message is
		// handled there.
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				DialogHelper.hideLoading();
				switch (msg.what) {
				case 100:
					// 初始化成功后稍等片刻再发起订购
					DialogHelper.showLoading(context, "初始化中, 请稍候...");
					// After a 100 code the order is placed 3000 ms later through a Handler on the
					// same thread, and any exception from it is only printed.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							DialogHelper.hideLoading();
							try {
								mmPay(payInfo, payConf);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 3000);
					break;
				case 102:
				case 104:
					listener.onComplete(getPayInfo());
					break;
				default:
					listener.onCancel(getPayInfo());
				}
				return false;
			}
		});
		mmListener = new MMPurchaseListener(handler);

		try {
			DialogHelper.showLoading(context, "移动应用商场初始化中，请稍候...");
			purchase.setAppInfo(appId, appKey);
			purchase.init(context, mmListener);
		} catch (Exception e) {
			e.printStackTrace();
			DialogHelper.hideLoading();
		}
	}

	private void mmPay(PayOrderInfo payInfo, JSONObject payConf) {
		String payCode = payConf.optString("payCode");
		int codeNum = payConf.optInt("codeNum");
		String data = payConf.optString("data");
		purchase.order(context, payCode, codeNum, data, false, mmListener);
		// The order is recorded after order() returns; the handler reads it back through
		// getPayInfo when the billing result arrives.
		setPayInfo(payInfo);
	}

	public int getInitStatusCode() {
		return initStatusCode;
	}

	public void setInitStatusCode(int initStatusCode) {
		this.initStatusCode = initStatusCode;
	}

	public PayOrderInfo getPayInfo() {
		return payInfo;
	}

	public void setPayInfo(PayOrderInfo payInfo) {
		this.payInfo = payInfo;
	}
}

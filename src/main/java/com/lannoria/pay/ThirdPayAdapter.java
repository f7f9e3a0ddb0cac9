/*
 * Base for third-party payment integrations. It keeps the context and the bind id from init, and
 * its default init, pay and onActivityResult only log, so a subclass overrides what it actually
 * handles.
 */
package com.lannoria.pay;

import android.content.Context;
import android.content.Intent;

import com.lannoria.platform.common.BaseHelper;

import org.json.JSONObject;

/**
 * 第三方支付的基类
 */
public abstract class ThirdPayAdapter {
	protected Context context;
	protected String bindId;

	public void setContext(Context context) {
		this.context = context;
	}

	public void init(JSONObject options, ThirdPartyListener listener, String bindId) {
		// Only the bind id is kept; this base class does not store the listener.
		this.bindId = bindId;
		BaseHelper.log("ThirdPay", "init " + options);
	}

	public void pay(PayOrderInfo payInfo, JSONObject payConf) {
		// payInfo must be non-null because its productId is read for the log.
		BaseHelper.log("ThirdPay", "pay " + payInfo.productId + " " + payConf);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseHelper.log("ThirdPay", "onActivityResult " + requestCode + " " + resultCode);
	}
}

/*
 * Receives payment outcomes and initialization failures from the payment flow.
 */
package com.lannoria.pay;

public interface ThirdPartyListener {
	void onCancel(PayOrderInfo payInfo);
	
	void onComplete(PayOrderInfo payInfo);
	
	void onError(String error);
	
	void onInitFailed(String err);
}

/*
 * Drives an in-game purchase by asking servers which payment route to use, then opening a web
 * payment dialog, running an SMS billing flow through SMSPurchaseHelper, or handing a
 * server-issued order to ThirdPartyPay. getPayType is the usual entry point: it asks for a pay
 * type unless Config.payOnlySdk sends it straight to getPayInfo, and getPayInfo fetches the order
 * and branches on its smsFlag. The shared singleton's context field is read when building request
 * parameters and dialogs, and only setContext assigns it. A non-empty fastBuyInfo JSON puts a
 * confirmation dialog in front of each route.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.NetworkConfig;
import com.lannoria.sdk.ZenPayWebDialog;
import com.lannoria.thirdparty.ThirdPartySdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper {

	protected static final String TAG = "ThirdPurchaseHelper";

	private Context context;
	private RequestListener payListener;
	
	private static PurchaseHelper sInstance;
	
	/**
	 * Lazily creates one instance under the class lock, so every caller shares the same context
	 * and listener fields.
	 */
	public static synchronized PurchaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PurchaseHelper();
		}
		return sInstance;
	}

	/**
	 * 去网页支付
	 */
	public void gotoPayWeb(final PayOrderInfo payInfo) {

		// Unlike getPayInfo, the web route sends payInfo.extra directly rather than the output of
		// buildExtra.
		NetworkParameters params = new NetworkParameters();

		params.add("gameId", Config.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("propId", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));
		params.add("channel", ThirdPartySdk.channel);
		params.add("imei", Config.imei);
		params.add("carrier", BaseHelper.getSimOperator(context));
		params.add("version", ThirdPartySdk.versionName);
		params.add("extra", payInfo.extra);

		// Builds the payment page URL by appending the encoded parameters after a question mark to
		// the web pay server address.
		final String url = NetworkConfig.PAY_WEB_SERVER + "?" + NetworkHelper.encodeUrl(params);

		showWebDialog(url, payInfo);
	}
	
	private void showWebDialog(final String url, final PayOrderInfo payInfo) {
		
		// Dialog creation is posted to the platform handler because this method is reached from
		// network callbacks and button clicks.
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				ZenPayWebDialog dialog = new ZenPayWebDialog(context, url, payInfo);
				dialog.show();
			}
		});
	}

	/**
	 * 获得支付类型
	 */
	public void getPayType(final PayOrderInfo payInfo, final String fastBuyInfo) {
		
		//是否仅支持一种支付类型
		if (Config.payOnlySdk) {
			// Single-route mode skips the pay type request and uses the configured SDK type
			// directly.
			getPayInfo(payInfo, Config.paySdkType, fastBuyInfo);
		} else {
			RequestListener listener = new RequestListener() {
				
				@Override
				public void onError(ZenException e) {
					LannoRiaPlatform.getInstance().showToast("无法获取支付类型，请您检查网络后重试");
				}
				
				@Override
				public void onComplete(String response) {
					
					// If the response cannot be parsed, the null check below skips every branch
					// and the user sees no message.
					JSONObject jsonObject = BaseHelper.string2JSON(response);
					
					if (jsonObject != null) {
						
						// A missing payType reads as 0 and is matched in the switch like any other
						// value.
						int payType = jsonObject.optInt("payType");
						
						switch (payType) {
						case Config.PAY_TYPE_ZG:
							// With fast-buy info present, the web payment starts only when the
							// user clicks the dialog's confirm button.
							if (!TextUtils.isEmpty(fastBuyInfo)) {
								
								showFastBuyDialog(fastBuyInfo, new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										gotoPayWeb(payInfo);
									}
								});
							} else {
								gotoPayWeb(payInfo);
							}
							break;
						case Config.PAY_TYPE_WEB:
							// For this type the page URL comes from the server response instead of
							// being built by gotoPayWeb.
							final String url = jsonObject.optString("url");
							if (!TextUtils.isEmpty(fastBuyInfo)) {
								
								showFastBuyDialog(fastBuyInfo, new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										showWebDialog(url, payInfo);
									}
								});
							} else {
								showWebDialog(url, payInfo);
							}
							break;
						default:
							// Every other type is passed on to getPayInfo, which decides between
							// SMS and SDK payment from the order response.
							getPayInfo(payInfo, payType, fastBuyInfo);
							break;
						}
					}
				}
			};
			
			NetworkParameters params = new NetworkParameters();

			params.add("gameId", Config.gameId);
			params.add("userId", LoginUserInfo.getInstance().userId);
			params.add("propId", payInfo.productId);
			params.add("pnum", payInfo.amount);
			params.add("money", String.valueOf(payInfo.price));
			params.add("channel", ThirdPartySdk.channel);
			params.add("network", BaseHelper.getNetworkTypeName(context));
			params.add("carrier", BaseHelper.getSimOperator(context));
			params.add("version", ThirdPartySdk.versionName);
			
			// The listener above receives the result of this GET request.
			AsyncZenRunner.request(NetworkConfig.PAY_TYPE_SERVER, params, "GET", listener);
		}
	}
	
	/**
	 * 获得支付信息
	 * @param payInfo
	 */
	public void getPayInfo(final PayOrderInfo payInfo, final int payType, final String fastBuyInfo) {

		RequestListener listener = new RequestListener() {
			
			@Override
			public void onError(ZenException e) {
				
				LannoRiaPlatform.getInstance().showToast("无法获取订单信息，请您检查网络后重试");
			}
			
			@Override
			public void onComplete(String jsonStr) {
				
				final JSONObject jsonObject = BaseHelper.string2JSON(jsonStr);
				
				if (jsonObject == null) {
					// An unparseable order response reuses the network error toast by calling
					// onError with no exception.
					onError(null);
					return;
				}
				
				// A missing smsFlag reads as false, which sends the order to the SDK route.
				boolean isSMSPay = jsonObject.optBoolean("smsFlag");
				if (isSMSPay) {//smsFlag为true时，将跳过ThirdPartySDK，走手机小额计费。为false则走ThirdPartySDK
					
					initSMS(payInfo, payType, jsonObject);
				} else {
					
					if (!TextUtils.isEmpty(fastBuyInfo)) {
						
						// In this branch the confirmation dialog is posted to the handler, while
						// getPayType's callbacks call showFastBuyDialog directly.
						LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								showFastBuyDialog(fastBuyInfo, new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										paySDK(payInfo, jsonObject);
									}
								});
							}
						});
					} else {
						paySDK(payInfo, jsonObject);
					}
				}
			}
		};
		
		NetworkParameters params = new NetworkParameters();
		params.add("gameid", Config.gameId);//游戏id
		params.add("payType", payType);
		params.add("uid", LoginUserInfo.getInstance().userId);//用户id
		params.add("pid", payInfo.productId);//游戏物品id
		params.add("pnum", payInfo.amount);//游戏物品数量
		params.add("money", String.valueOf(payInfo.price));//订单金额
		params.add("channel", ThirdPartySdk.channel);//渠道id
		params.add("imei", Config.imei);//imei
		// When buildSign runs, the parameters hold gameid through imei; carrier and extra are
		// added after the sign line.
		params.add("sign", BaseHelper.md5(params.buildSign()));//订单验签值
		params.add("carrier", BaseHelper.getSimOperator(context));//运营商代码
		
		// buildExtra returns null for every SDK type except the UNI type, so the extra parameter
		// is usually omitted.
		String extra = buildExtra();
		if (!TextUtils.isEmpty(extra)) {
			params.add("extra", extra);//透传信息
		}

		//发送订单请求到服务端
		AsyncZenRunner.request(NetworkConfig.PAY_ORDER_SERVER, params, "GET", listener);
	}
	
	private void showFastBuyDialog(String fastBuyInfo, final OnClickListener listener) {
		
		JSONObject jsonBuyInfo = BaseHelper.string2JSON(fastBuyInfo);
		
		// optString yields an empty title or content when the fast-buy JSON lacks that key.
		String title = jsonBuyInfo.optString("title");
		String content = jsonBuyInfo.optString("content");
		
		// The wrapper forwards the confirm click to the caller's listener; the other button slots
		// are passed as null.
		SMSPurchaseHelper.getInstance().showDialog(title, content, null, null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		}, null, true);
	}
	
	/**
	 * 处理手机小额计费
	 * @param payInfo
	 * @param payType 
	 * @param jsonObject
	 */
	public void initSMS(final PayOrderInfo payInfo, final int payType, final JSONObject jsonObject) {
		
		try {
			// Runs once the attention dialog lets the payment proceed; when extraFlag is false,
			// paySMS waits behind the account binding check.
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					try {
						
						if(!jsonObject.getBoolean("extraFlag")){
							Runnable runnablePay = new Runnable(){
								@Override
								public void run() {
									paySMS(payInfo, jsonObject, payType);
								}
							};
							SMSPurchaseHelper.getInstance().checkBindAccount(runnablePay);//检查是否绑定账号
						}else{
							paySMS(payInfo, jsonObject, payType);
						} 				
					} catch (JSONException e) {
						LannoRiaPlatform.getInstance().showToast("支付中断,请重试");
						SMSPurchaseHelper.getInstance().endProgress();
					}
				}
			};
			// getBoolean and getString throw JSONException for missing or mistyped keys, which
			// ends the flow with a toast and endProgress below.
			SMSPurchaseHelper.getInstance().attentionDialog(payInfo, jsonObject.getBoolean("bannerFlag"),
					jsonObject.getBoolean("confirm"), jsonObject.getString("msg"), runnable);
		} catch (JSONException e) {
			LannoRiaPlatform.getInstance().showToast("支付中断,请重试");
			SMSPurchaseHelper.getInstance().endProgress();
		}
	}

	/**
	 * The payCode, dmobile and codeNum keys are all required; any one missing aborts with a
	 * failure toast and ends the progress display.
	 */
	protected void paySMS(PayOrderInfo payInfo, final JSONObject jsonObject, int payType) {
		try {
			//计费代码
			String payCode = jsonObject.getString("payCode");
			//短信通道
			String dmobile = jsonObject.getString("dmobile");
			//发送短信次数
			int callCounts = jsonObject.getInt("codeNum");

			//发起计费请求
			SMSPurchaseHelper.getInstance().pay(payInfo, dmobile, payCode, callCounts, payType);
		} catch (JSONException e) {
			LannoRiaPlatform.getInstance().showToast("支付失败,请重试");
			SMSPurchaseHelper.getInstance().endProgress();
		}
	}

	/**
	 * 第三方支付
	 * @param payInfo
	 * @param jsonObject
	 */
	public void paySDK(final PayOrderInfo payInfo, final JSONObject jsonObject) {
		// A ret of 1 marks a usable order; otherwise the server's data text is shown to the user
		// as the error.
		if (jsonObject.optInt("ret") == 1) {
			LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Exceptions from the SDK call are only printed, so the user gets no toast
						// from this path.
						ThirdPartyPay.getInstance().pay(payInfo, jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			String errorMsg = jsonObject.optString("data");
			LannoRiaPlatform.getInstance().showToast(errorMsg);
		}
	}
	
	/**
	 * 构造透传信息
	 * @return extra
	 */
	private String buildExtra() {
		String extra = null;
		// Only the UNI SDK type builds extra data; every other type returns null.
		switch (Config.paySdkType) {
		case Config.PAY_TYPE_UNI:
			JSONObject jsonObject = new JSONObject();
			try {
				
				String mac = BaseHelper.getLocalMacAddress(context);
				if (!TextUtils.isEmpty(mac)) {
					// Colons are stripped from the MAC, so "aa:bb:cc:dd:ee:ff" becomes
					// "aabbccddeeff".
					mac = mac.replaceAll(":", "");
				}
				
				jsonObject.put("appname", BaseHelper.getAppName(context));
				jsonObject.put("macaddress", mac);
				jsonObject.put("ipaddress", buildUniIp(BaseHelper.getLocalIPAddress(context)));
				jsonObject.put("imei", Config.imei);
				
				PackageInfo pi = BaseHelper.getPackageInfo(context);
				if (pi != null) {
					// appversion is left out when no package info is available.
					jsonObject.put("appversion", pi.versionName);
				}
				
				extra	= jsonObject.toString();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;

		default:
			break;
		}
		
		return extra;
	}

	public String buildPayInfo(PayOrderInfo payInfo){
		// If a put throws, the exception is printed and the partly filled object is still returned
		// as a string.
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("gameid", Config.gameId);
			jsonObject.put("goodscount", payInfo.amount);
			jsonObject.put("goodsid", payInfo.productId);
			jsonObject.put("goodsname", payInfo.subject);
			jsonObject.put("note", payInfo.extra);
			jsonObject.put("preprice", payInfo.prePrice);
			jsonObject.put("price", payInfo.price);
			jsonObject.put("userid", LoginUserInfo.getInstance().userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	public static String buildUniIp(String ipaddress) {

		// Dots become commas before splitting, so either character separates parts; "".split
		// yields one empty part, which pads to "000".
		String[] args = ipaddress.replace(".", ",").split(",");
		// 不足三位用0填充
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			if (args[i].length() < 3) {
				for (int j = args[i].length(); j < 3; j++) {
					args[i] = "0" + args[i];
				}
			}
			sb.append(args[i]);
		}
		return sb.toString();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public RequestListener getPayListener() {
		return payListener;
	}

	public void setPayListener(RequestListener payListener) {
		this.payListener = payListener;
	}
}

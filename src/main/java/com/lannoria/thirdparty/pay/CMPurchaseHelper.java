/*
 * Confirms a carrier-billed item purchase with the player. It then fetches an SMS body and a
 * destination number from the pay server and sends that SMS. The last 16 characters of each sent
 * body are cached in hashMap with the product id, which makes isRepeatBuy ask before the same
 * product is bought again. A delayed handler message checks each cached order after TIMEOUT and
 * reports it if it is still cached. finishCheck drops an order early, and removeCMPayMsg clears
 * the queued checks and the handler.
 */
package com.lannoria.thirdparty.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.NetworkConfig;
import com.lannoria.thirdparty.ThirdPartySdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CMPurchaseHelper {

	protected static final String TAG = "CMPurchaseHelper";

	/** 支付对话框标题 */
	protected static final String title = "移动游戏基地话费支付";
	/**
	 * 缓存<br/>
	 * key 表示计费返回短信中的订单号<br/>
	 * value 表示道具编号
	 */
	static HashMap<String, Integer> hashMap = new HashMap<String, Integer>();	
	/**
	 * Shared across purchases; overwritten only when a server reply has ret 1, together with
	 * phoneNum.
	 */
	static String billingMsg;
	static String phoneNum;
	
    public static void cmPay(final Context context, final PayOrderInfo orderInfo){
    	 //支付信息
    	StringBuffer message = new StringBuffer();
        message.append("尊敬的玩家，您即将购买道具 ");
        message.append(orderInfo.subject);
        message.append(" , 资费 ");
        // The price is cut to an int before scaling, so a price of 2.5 shows as 200 points and 2
        // yuan.
        message.append(((int)orderInfo.price) * 100);
        message.append("点 ( 1元=100点 ), 即从您的话费中扣取"+(int)orderInfo.price+"元, 点击确认进行购买, 中国移动");
        message.append("\n提供商: 示例开发商");
        message.append("\n客服电话: 000-00000000-000");
        
        //将半角转化为全角，对于不能转化的英文半角字符，忽略转化
        String strText = BaseHelper.toDBC(message.toString());
        // The confirm button only dismisses the dialog and starts the server fetch; nothing is
        // charged before this point.
        DialogHelper.showDialog(context, title, strText, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			sendBillingMsg(context, orderInfo);
    		}
    	});
    }
    
    
    /**
     * 弹出重复购买的提示对话框
     */
    static void showRepeatBuyDialog(final Context context, String productName, int productCode, String billingMsg, String phoneNum) {
		StringBuffer message = new StringBuffer();
		message.append("尊敬的玩家，您刚才已经购买了道具 ");
		message.append(productName);
		message.append(" , 您是否再次购买该道具?");
		
		String strText = BaseHelper.toDBC(message.toString());
		DialogHelper.showDialog(context, title, strText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Calls the four-argument overload, which sends the SMS directly with the body and
				// number already fetched, without asking the server again.
				sendBillingMsg(context, productCode, billingMsg, phoneNum);
			}
		});
    }
    
  //获取计费信息
    private static void getBillingMsg(int productId, int amount, RequestListener listener) {

		NetworkParameters parameters = new NetworkParameters();
		parameters.add("operators", "base.1");
		parameters.add("channel", ThirdPartySdk.channel);
		parameters.add("gameId", Config.gameId);
		// Product and amount are joined with a dot, so product 12 with amount 3 is sent as "12.3".
		parameters.add("gift", productId + "." + amount);
		parameters.add("uid", LoginUserInfo.getInstance().userId);
		
		// The listener's callbacks may arrive off the UI thread, which is why both callbacks below
		// post their UI work through runOnUiThread.
		AsyncZenRunner.request(NetworkConfig.CM_PAY_SERVER, parameters, "GET", listener);
    }
    
    /**
     * 发送移动基地计费短信
     * @return 总是返回 true
     */
    public static boolean sendBillingMsg(final Context context, final PayOrderInfo orderInfo) {
		// The context is cast to Activity in both callbacks, so callers must pass an Activity.
		getBillingMsg(orderInfo.productId, orderInfo.amount, new RequestListener(){

			@Override
			public void onError(ZenException error) {
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						BaseHelper.showToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持", context);
					}
				});
			}

			@Override
			public void onComplete(String response) {
				BaseHelper.log(TAG, response);

				try {
					JSONObject jsonObject = new JSONObject(response);
					// Any other ret value leaves billingMsg and phoneNum as they were.
					if (jsonObject.optInt("ret") == 1) {
						JSONObject jsonObjectApp = jsonObject.optJSONObject("data");
						billingMsg = jsonObjectApp.optString("code");
						phoneNum = jsonObjectApp.optString("num");
					}
				
					((Activity)context).runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// Both the SMS body and the number must be non-empty before anything
							// is sent.
							if (!TextUtils.isEmpty(billingMsg) && !TextUtils.isEmpty(phoneNum)) {
	    						if (isRepeatBuy(orderInfo.productId)) {
	    							showRepeatBuyDialog(context, orderInfo.subject, orderInfo.productId, billingMsg, phoneNum);
	    						} else {
	    							sendBillingMsg(context, orderInfo.productId, billingMsg, phoneNum);
	    						}
	        				} else {
	        					BaseHelper.showToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持", context);
	        				}
						}
						
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		});
		
        // Returns as soon as the request is queued, before any reply arrives.
        return true;
    }

    /**
     * 短信发送
     */
    static void sendBillingMsg(Context context, int productId, String billingMsg, String phoneNum) {
        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the send result is not observed here.
        smsManager.sendTextMessage(phoneNum, null, billingMsg, null, null);
        
        BaseHelper.showToast("您的购买请求已经发送, 系统将为您在10分钟内发货, 谢谢您的支持", context);
        
    	//移动基地用来区分道具购买成功的指令消息
        if (billingMsg.length() >= 16) {
			try {
				// For a 40-character body this takes characters 24 to 39.
				String order = billingMsg.substring(billingMsg.length() - 16, billingMsg.length());
				// The same order key sent again replaces the earlier product id.
				hashMap.put(order, productId);
				
				// 10分钟后检查是否购买成功
				handler.sendMessageDelayed(handler.obtainMessage(CHECK_TIMEOUT, order), TIMEOUT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * 检查是否重复购买
     */
    static boolean isRepeatBuy(int productId) {
    	try {
			Iterator<Map.Entry<String, Integer>> iter = hashMap.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry<String, Integer> entry = iter.next();
			    // The Integer value is unboxed before it is compared with productId.
			    if (entry.getValue() == productId) {
			    	return true;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    // 10分钟限制检查
    static final long TIMEOUT = 10 * 60 * 1000;
    static final int CHECK_TIMEOUT = 100;
    static final int CHECK_FINISH = 101;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * thread that initializes this class.
     */
    static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_TIMEOUT:
				try {
		    		if (msg.obj != null) {
		    			String order = (String) msg.obj;
		    			// An order still cached when the timeout fires was never finished through
		    			// finishCheck.
		    			if (hashMap.get(order) != null) {
		    				int productId = hashMap.remove(order);
		    				// Also removes any other queued timeout that carries this same string
		    				// object.
		    				handler.removeMessages(CHECK_TIMEOUT, msg.obj);
							// Reports the product id through onEvent with code 0.
							LannoRiaPlatformJNI.onEvent(0, String.valueOf(productId));
		    			}
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case CHECK_FINISH:
				try {
		    		if (msg.obj != null) {
		    			String order = (String) msg.obj;
		    			// Removing the entry makes the order's pending CHECK_TIMEOUT find nothing,
		    			// so it does not report.
		    			if (hashMap.get(order) != null) {
		    				hashMap.remove(order);
		    				handler.removeMessages(CHECK_FINISH, msg.obj);
							BaseHelper.log(TAG, "CHECK_FINISH");
		    			}
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
		}
    };
    
    /**
     * 订单完成后结束该订单的超时检查
     */
    public static void finishCheck(String order) {
    	Log.e("order", order);
    	try {
    		// Posted instead of edited here so that hashMap is changed only in the handler's
    		// thread.
    		handler.sendMessage(handler.obtainMessage(CHECK_FINISH, order));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 移除移动消息注册
     */
    public static void removeCMPayMsg() {
		try {
			if (handler != null) {
				// Only the queued messages are dropped; orders already in hashMap stay cached.
				handler.removeMessages(CHECK_FINISH);
				handler.removeMessages(CHECK_TIMEOUT);
				handler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}

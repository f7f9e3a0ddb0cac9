/*
 * Runs SMS-based purchases: it shows confirmation dialogs, checks whether the user's phone is
 * bound to the account, sends the bind and payment text messages, and reports each payment to a
 * notification server. A caller usually starts with attentionDialog, whose confirm path runs a
 * Runnable the caller supplies. checkBindAccount runs its Runnable once the account is bound,
 * either at once or after a bind SMS and a socket exchange. pay sends the payment messages and
 * then calls notifySMSPay, whose success callback closes the progress dialog. All dialogs are
 * built on the platform handler, and one static progress dialog is shared through startProgress
 * and endProgress.
 */
package com.lannoria.thirdparty.pay;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.NetworkConfig;
import com.lannoria.sdk.R;
import com.lannoria.thirdparty.ThirdPartySdk;
import com.lannoria.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSPurchaseHelper {
	/**
	 * Created lazily inside the synchronized getInstance, so every caller gets the same helper.
	 */
	private static SMSPurchaseHelper mInstance = null;
	/**
	 * Assigned only when the runnable posted by startProgress runs, not when startProgress
	 * returns, and cleared by endProgress.
	 */
	private static Dialog mProgress = null;
	/**
	 * Bottom text set by each attentionDialog call; notifySMSPay shows only its last line.
	 */
	private String tmpThirdInfoStr = "";
	
	private SMSPurchaseHelper() {
	}

	public static synchronized SMSPurchaseHelper getInstance() {
		if (mInstance == null)
			mInstance = new SMSPurchaseHelper();
		return mInstance;
	}
	
	/**
	 * The price is price*amount yuan and the bean count is that times 10000, cut to an int; for
	 * example price 2 and amount 3 give 6 yuan and 60000 beans. The negative button opens web
	 * payment, and bannerShow adds the first-purchase binding note.
	 */
	public void attentionDialog(final PayOrderInfo payInfo, boolean bannerShow, final boolean ifConfirm, String tmpThirdInfoStr, final Runnable r){
		// Turns each two-character backslash-n sequence into a real line break. The nested confirm
		// dialog reads the field, so a later call changes its text too.
		this.tmpThirdInfoStr = tmpThirdInfoStr.replace("\\n", "\n");
		final String strTop = "您选择购买道具" + payInfo.subject + ",资费为" + payInfo.price * payInfo.amount + "元,成功购买将赠送游戏豆" + (int)(payInfo.amount * payInfo.price * 10000) + ",确认购买请点击确定.";
		showDialog("提  示" ,strTop, bannerShow ? "(第一次购买将会发送1条短信绑定手机,相关资费按运营商收取)" : null,this.tmpThirdInfoStr,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ifConfirm) {
					// A null negative listener means this second dialog's cancel button only
					// dismisses it.
					showDialog("确 认 支 付" ,strTop,null, SMSPurchaseHelper.this.tmpThirdInfoStr, new View.OnClickListener() {
						public void onClick(View v) {
							r.run();
						}
					},null,true);
				} else
					r.run();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				PurchaseHelper.getInstance().gotoPayWeb(payInfo);
			}
		},true);
    
	}
    
    /**
     * Public and non-final, so it is read again each time sendBindSMS resolves the address.
     */
    public static String SERVER_IP = "203.0.113.1"; /*服务器的IP地址*/
    private static final int SERVERPORT = 8000; /*服务器的PORT,固定*/
    
    /**
     * Sends act BDSJ with the userId and a note such as "gameId|channel|imei|android". A ret of
     * 209 runs the runnable, and a ret of 1 starts a bind SMS using data.num and data.code. Any
     * other ret, or a JSON error, runs nothing and leaves the progress dialog for its countdown to
     * close.
     */
    public void checkBindAccount(final Runnable runnable) {
    	startProgress();
    	LoginUserInfo loginInfo = LoginUserInfo.getInstance();
        NetworkParameters params = new NetworkParameters();
        params.add("act", "BDSJ");
        params.add("userId", loginInfo.userId);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(Config.gameId).append('|');
        buffer.append(ThirdPartySdk.channel).append('|');
        buffer.append(Config.imei).append('|');
        buffer.append("android");
        params.add("note", buffer.toString());
		AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "GET",
				new RequestListener() {
					@Override
					public void onComplete(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.optInt("ret") == 209) {// 已经绑定，绑定流程走完结
								runnable.run();
							} else if (jsonObject.optInt("ret") == 1) {
								jsonObject = jsonObject.getJSONObject("data");
								final String num = jsonObject.getString("num");
								final String code = jsonObject
										.getString("code");
								sendBindSMS(runnable, num, code, 3);
							}
						} catch (JSONException e) {
							
						}
					}
					@Override
					public void onError(ZenException e) {
						LannoRiaPlatform.getInstance().showToast("支付中断,请重试");
						getInstance().endProgress();
					}
				});
    }
    
    /**
     * Texts the code to the given number, then on a new thread sends the same code over TCP to
     * SERVER_IP:SERVERPORT. The bytes use the platform default charset.
     */
    private void sendBindSMS(final Runnable runnable,final String number,final String msg,final int tryCounts){
    	sendSMS(number, msg);
    	
        new Thread(){
        	@Override
        	public void run() {
        		super.run();
				try {
					InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
					Socket socket = new Socket(serverAddr, SERVERPORT);
					
					//输出流
					OutputStream out = socket.getOutputStream();  
		            //输入流  
		            InputStream in = socket.getInputStream();  
		            if(socket.isConnected() && !socket.isOutputShutdown()){  
		                out.write(msg.getBytes()); 
		            }
		            // Blocks until the server sends a byte or closes the connection; the runnable
		            // waits for this.
		            in.read();
		            //关闭输入流  
		            in.close();
		            //关闭输出流  
		            out.close();
		            //关闭socket  
		            socket.close();
					// Runs on this worker thread, not the main thread. If any step above throws,
					// the exception message is printed and the runnable is skipped.
					runnable.run();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
	        	
        	}
        }.start();
    }
    
	/**
	 * The first message goes out at once. Every further count posts its send with the same 5 s
	 * delay, so with callCounts 3 one message is sent now and two are sent together about 5 s
	 * later. A count of 0 or less sends no SMS, yet the notify request still goes out.
	 */
	public void pay(final PayOrderInfo payInfo,final String dmobile,final String payCode,int callCounts, final int payType){
		startProgress();
		boolean first = true;
		 while(callCounts-- > 0) {
			 if(first){
				 sendSMS(dmobile, payCode);
				 first = false;
			 }else{
				 /*发送下条短信    */
				 LannoRiaPlatform.getInstance().getHandler().postDelayed(new Runnable(){
					 
					 @Override
					 public void run() {
						 sendSMS(dmobile, payCode);
					 }
				 }, 1000*5);
			 }
		 }
		 
		 // Called right after the sends are queued, not after the delayed ones are sent.
		 notifySMSPay(payType, payInfo);
	}
	
	/**
	 * The request carries game, user, pay type, device id, channel and SIM operator.
	 */
	private void notifySMSPay(final int payType, final PayOrderInfo payInfo){
		NetworkParameters params = new NetworkParameters();
		params.add("gameid",Config.gameId);
		params.add("userid",payInfo.userId);
		params.add("paytype",payType);
		params.add("imei",BaseHelper.getDeviceId(LannoRiaPlatform.getInstance().getContext()));
		params.add("channel",ThirdPartySdk.channel);
		params.add("carrier",BaseHelper.getSimOperator(LannoRiaPlatform.getInstance().getContext()));
		AsyncZenRunner.request(NetworkConfig.SMS_NOTIFY_SERVER, params, "GET",
				new RequestListener() {
					@Override
					public void onComplete(String response) {
						endProgress();
		                // Text after the last line break; with no break, lastIndexOf gives -1, so
		                // the whole string is shown.
		                showDialog("提  示","您的购买请求已提交，系统正在处理。购买等待时间可能较长，请耐心等候！话费不足、卡类限制可能导致购买失败，如有疑问请电询：\n" + tmpThirdInfoStr.substring(tmpThirdInfoStr.lastIndexOf("\n") + 1),null,null,null,null,false);
					}
					@Override
					public void onError(ZenException e) {
					}
				});
	}
	
	/**
	 * Does nothing when the address or message is null. divideMessage splits the text into
	 * single-SMS parts, and each part is sent with no sent or delivery intents.
	 */
	private void sendSMS(String destinationAddress, String msg){

		SmsManager sm = SmsManager.getDefault(); 
		if (destinationAddress == null || msg == null) { 
			return; 
		} 
		ArrayList<String> listMsg = sm.divideMessage(msg);
		for(String part : listMsg)
		{
			sm.sendTextMessage(destinationAddress, null, part, null, null); 
		}
	}
	
	/**
	 * Building is posted to the platform handler, so callers may be on any thread. A button with a
	 * listener runs it and then dismisses the dialog, and a null listener only dismisses it.
	 */
	public void showDialog(final String strTitle,final String strTopText,final String strSubTopText,final String strBottomText,final View.OnClickListener positiveListener, final View.OnClickListener negativeListener,final boolean ifDoubleBtn){
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						final Dialog mDialog = new Dialog(LannoRiaPlatform
								.getInstance().getContext(), R.style.SMSDialogStyle) {
							@Override
							protected void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								setContentView(R.layout.sms_sms_dialog);
								
								View.OnClickListener listener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dismiss();
									}
								};
								LinearLayout ll = (LinearLayout) findViewById(R.id.ys_layout_root);
								// Two thirds of the screen height, with width 8/5 of that; a 720
								// px screen gives 480 by 768.
								ll.getLayoutParams().height = (Util.getHeight(LannoRiaPlatform.getInstance().getContext()) << 1) / 3;
								ll.getLayoutParams().width = ll.getLayoutParams().height * 8 / 5;
								findViewById(R.id.ys_btn_negative).setOnClickListener(negativeListener == null ? listener : new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												negativeListener.onClick(v);
												dismiss();
											}
										});
								findViewById(R.id.ys_btn_positive).setOnClickListener((positiveListener != null) ? new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												positiveListener.onClick(v);
												dismiss();
											}
										} : listener);
								((TextView)findViewById(R.id.ys_tv_title)).setText(strTitle);
								((TextView)findViewById(R.id.ys_tv_top)).setText(Html.fromHtml(strTopText));
								((TextView)findViewById(R.id.ys_tv_subtop)).setText(strSubTopText);
								((TextView)findViewById(R.id.ys_tv_bottom)).setText(strBottomText);
								// Single-button mode hides the negative button, the subtitle and
								// the ys_v_tmp view.
								if(!ifDoubleBtn){
									findViewById(R.id.ys_btn_negative).setVisibility(View.GONE);
									findViewById(R.id.ys_tv_subtop).setVisibility(View.GONE);
									findViewById(R.id.ys_v_tmp).setVisibility(View.GONE);
								}
							}
						};
						// A touch outside does not close it, but the back key still can.
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.show();
					}
				});
	}
	
	/**
	 * Does nothing while a progress dialog is recorded. The dialog ignores every key and cannot be
	 * cancelled, so only endProgress or the countdown closes it.
	 */
	public void startProgress() {
		if (mProgress == null) {
			LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

				@Override
				public void run() {
					mProgress = new Dialog(LannoRiaPlatform.getInstance()
							.getContext(), R.style.SMSDialogStyle) {
						// Bound to the looper of the thread running the posted runnable, which is
						// the platform handler's thread.
						Handler handler = new Handler();
						@Override
						protected void onCreate(Bundle savedInstanceState) {
							super.onCreate(savedInstanceState);
							setContentView(R.layout.sms_sms_progress);
							LinearLayout ll = (LinearLayout) findViewById(R.id.ys_layout_root);
							ll.getLayoutParams().height = (Util.getHeight(LannoRiaPlatform.getInstance().getContext()) << 1) / 3;
							ll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
							final TextView tv = (TextView)findViewById(R.id.ys_tv_timer);
							// Count the timer text down once per second and close the progress at zero
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The layout's timer text must be digits with an optional
									// trailing s; "30s" parses to 30 and then counts down once
									// every 999 ms.
									int t = Integer.parseInt(tv.getText().toString().replace("s", ""));
									if(t>0){
										--t;
										handler.postDelayed(this, 999);
										tv.setText(t + "s");
									}
									else
										endProgress();
								}
							} ,999);
						}

						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							return true;
						}
						@Override
						public void dismiss() {
							// Drops pending countdown ticks so none run after the dialog closes.
							handler.removeCallbacksAndMessages(null);
							super.dismiss();
						}
					};
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setCancelable(false);
					mProgress.show();
				}
			});
		}
	}

	/**
	 * Acts only on a showing dialog. Clearing the field lets the next startProgress build a new
	 * one, and a call that comes before the posted dialog appears has no effect.
	 */
	public void endProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}

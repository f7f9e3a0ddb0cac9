/*
 * Drives account dialogs for renaming, password change, phone binding and password reset. Each
 * dialog's confirm click checks the input and sends an AsyncZenRunner request, and its
 * RequestListener parses the JSON reply through checkResult. A reply whose ret is 1 becomes a
 * message to the static loginHandler; any other ret shows the data field as a toast. The SMS flows
 * first ask the SMS server for a code and a number, text that code from the device, then start a
 * ClientThread that writes the code to a socket gateway and dispatches its JSON lines. init must
 * run before the instance methods, which read the context field and post to loginHandler.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.LoginActivity.LoginHandler;
import com.lannoria.sdk.ZenDialog.ZenDialogBuilder;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: AccountHelper.java
 * @Package com.lannoria.sdk
 * @Description: 账号辅助类
 */
public class AccountHelper {

	/**
	 * Gateway host read by ClientThread.run at connect time; being public and non-final, it can be
	 * reassigned, and each thread uses the value current when it connects.
	 */
	public static String SERVER_IP = "203.0.113.10";
	protected static final String TAG = "AccountHelper";
	/**
	 * Port paired with SERVER_IP when ClientThread opens its socket.
	 */
	private final static int SERVERPORT = 8000;// 端口
	/**
	 * Static so the static showBindMobile and the gateway threads can reach it; a later init on
	 * any AccountHelper replaces it for every instance.
	 */
	private static LoginHandler loginHandler;
	/**
	 * Set only by init; every instance dialog method dereferences it, so calling one before init
	 * throws NullPointerException.
	 */
	private Context context;
	/**
	 * Written by the reset dialog's click handler and read later by its listener to build the
	 * phone&password gateway payload; a second click before the reply overwrites this and
	 * newPassword.
	 */
	String accountPhoneNum;// 账号下绑定的手机号码
	String newPassword;// 账号新密码
	
	/**
	 * 初始化设置
	 * @param context
	 * @param loginHandler 登录消息句柄
	 */
	public void init(Context context, LoginHandler loginHandler) {
		this.context = context;
		AccountHelper.loginHandler = loginHandler;
	}
	
	/**
	 * 显示账号名修改
	 */
	public void showAccountEdit() {
		// 登录用户信息
		final LoginUserInfo loginInfo = LoginUserInfo.getInstance();

		String title = context.getString(R.string.account_edit);
		String content = context.getString(R.string.account_edit_tips);
		// The tips string is a format pattern filled with the current nickname.
		content = String.format(content, loginInfo.nickName);
		String hint = context.getString(R.string.account_edit_hint);
		String tip = context.getString(R.string.account_tip);

		final ZenDialogBuilder builder = new ZenDialogBuilder();
		builder.setEditText(hint, tip);
		
		// Caps input at 20 characters; the second argument is true only for the phone field in
		// showPasswordReset.
		builder.setEditTextFilters(20, false);

		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				DialogHelper.hideLoading();

				BaseHelper.log(TAG, response);
				// A null result means checkResult has already hidden the loader and shown the
				// network toast, so nothing more is done.
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						String newAccount = jsonObject.optString("data");
						String oldAccount = loginInfo.account;
						String[] userInfo = {oldAccount, newAccount}; 
						// Message what 1 carries {oldAccount, newAccount}; the old name is read
						// from loginInfo when the reply arrives.
						loginHandler.sendMessage(loginHandler.obtainMessage(1, userInfo));
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};

		ZenDialog dialog = new ZenDialog(context, title, content, context.getString(R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String account = builder.getEditText1st(); // 新账号
						
						if (TextUtils.isEmpty(account)) {
							showToast("用户名不能为空");
							return;
						}

						// Byte length exceeds char length when any character needs more than one
						// byte in the default charset, e.g. "ab中" is 3 chars but 5 bytes in UTF-8,
						// so non-ASCII input is rejected.
						boolean isChinese = account.getBytes().length > account.length();
						// matches() must fit the whole string, so only digits, ASCII letters and
						// '@' pass; "a_b" fails.
						boolean isAccountHasSymbol = !account.matches("^[0-9a-zA-Z@]*");
						if (isChinese || isAccountHasSymbol) {
							BaseHelper.showToast("用户名由字母和数字组成", context);
							return;
						}

						// Hidden again by the listener's onComplete or, on failure, by
						// onHttpError.
						DialogHelper.showLoading(context, "请稍候 ……");
						
						// The new name travels in signed upName parameters, sent by GET.
						NetworkParameters params = getEditParams("upName", account, loginInfo.userId);
						String url = NetworkConfig.ACCOUNT_WEB_SERVER;
						String method = "GET";

						AsyncZenRunner.request(url, params, method, listener);
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 显示密码修改
	 */
	public void showPasswordEdit() {
		// 登录用户信息
		final LoginUserInfo loginInfo = LoginUserInfo.getInstance();

		String title = context.getString(R.string.password_edit);
		String hint = context.getString(R.string.password_edit_hint);
		String tip = context.getString(R.string.password_tip);

		final ZenDialogBuilder builder = new ZenDialogBuilder();
		builder.setEditText(hint, tip);
		// The 12-character cap plus the 6-character minimum checked on click give the 6-12 range
		// named in the toast.
		builder.setEditTextFilters(12, false);
		
		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				DialogHelper.hideLoading();

				BaseHelper.log(TAG, response);
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						String account = loginInfo.account;
						String password = jsonObject.optString("data");
						String[] userInfo = {account, password}; 
						// Message what 5 carries {account, password} where the password is the
						// server's data field, not the typed text.
						loginHandler.sendMessage(loginHandler.obtainMessage(5, userInfo));
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};

		ZenDialog dialog = new ZenDialog(context, title, "", context.getString(R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String password = builder.getEditText1st(); // 新密码
						
						if (TextUtils.isEmpty(password) || password.length() < 6) {
							showToast("请输入6-12位密码");
							return;
						}
						
						boolean isChinese = password.getBytes().length > password.length();
						// Unlike the account pattern, '@' is rejected here.
						boolean isAccountHasSymbol = !password.matches("^[0-9a-zA-Z]*");
						if (isChinese || isAccountHasSymbol) {
							BaseHelper.showToast("密码由字母和数字组成", context);
							return;
						}
						
						DialogHelper.showLoading(context, "请稍候 ……");
						
						NetworkParameters params = getEditParams("upPwd", password, loginInfo.userId);
						String url = NetworkConfig.ACCOUNT_WEB_SERVER;
						String method = "POST";

						AsyncZenRunner.request(url, params, method, listener);
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 显示手机绑定
	 */
	public static void showBindMobile() {
		// Static, so it takes its context from the platform instead of the field set by init.
		final Context context = LannoRiaPlatform.getInstance().getContext();

		// 登录用户信息
		final LoginUserInfo loginInfo = LoginUserInfo.getInstance();
		
		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				// No hideLoading here because this flow shows no loader before the request.
				BaseHelper.log(TAG, response);
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						JSONObject data = jsonObject.optJSONObject("data");
						String smsText = data.optString("code");
						String phoneNum = data.optString("num");
						SmsManager smsManager = SmsManager.getDefault(); 
						// Texts the server-issued code to the server-chosen number with no sent or
						// delivery callbacks, then hands the same code to a gateway thread; that
						// inner class needs an enclosing AccountHelper, so a fresh one is made,
						// and the thread touches only static members and its own fields.
						smsManager.sendTextMessage(phoneNum, null, smsText, null, null);
						
						// 连接短信网关
						new Thread(new AccountHelper().new ClientThread("BDSJ", smsText, loginInfo.account, loginHandler)).start();
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};
		
		String title = context.getString(R.string.mobile_bind);
		String content = context.getString(R.string.mobile_bind_tips);
		content = String.format(content, loginInfo.nickName);
		String bind = context.getString(R.string.bind);

		ZenDialogBuilder builder = new ZenDialogBuilder();
		String contentTips = context.getString(R.string.mobile_bind_send_tips);
		builder.setContentTips(contentTips);

		ZenDialog dialog = new ZenDialog(context, title, content, bind,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// BDSJ request with the user's id and account as the note's tail; the
						// reply reaches the listener above.
						getAccountSMS(context, "BDSJ", loginInfo.userId, loginInfo.account, listener);
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 显示手机绑定(实例方法)
	 */
	public void showBindMobile1st() {
		// 登录用户信息
		final LoginUserInfo loginInfo = LoginUserInfo.getInstance();
		
		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				BaseHelper.log(TAG, response);
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						JSONObject data = jsonObject.optJSONObject("data");
						String smsText = data.optString("code");
						String phoneNum = data.optString("num");
						SmsManager smsManager = SmsManager.getDefault(); 
						smsManager.sendTextMessage(phoneNum, null, smsText, null, null);
						
						// 连接短信网关
						new Thread(new AccountHelper().new ClientThread("BDSJ", smsText, loginInfo.account, loginHandler)).start();
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};
		
		// Same flow as showBindMobile, but this reads the context field set by init.
		String title = context.getString(R.string.mobile_bind);
		String content = context.getString(R.string.mobile_bind_tips);
		content = String.format(content, loginInfo.nickName);
		String bind = context.getString(R.string.bind);

		ZenDialogBuilder builder = new ZenDialogBuilder();
		String contentTips = context.getString(R.string.mobile_bind_send_tips);
		builder.setContentTips(contentTips);

		ZenDialog dialog = new ZenDialog(context, title, content, bind,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAccountSMS(context, "BDSJ", loginInfo.userId, loginInfo.account, listener);
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 密码重置不可用时, 提示绑定手机或重置密码
	 */
	public void showBindMobile2nd() {
		// 登录用户信息
		final LoginUserInfo loginInfo = LoginUserInfo.getInstance();

		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				BaseHelper.log(TAG, response);
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						JSONObject data = jsonObject.optJSONObject("data");
						String smsText = data.optString("code");
						String phoneNum = data.optString("num");
						SmsManager smsManager = SmsManager.getDefault(); 
						smsManager.sendTextMessage(phoneNum, null, smsText, null, null);
						
						// 连接短信网关
						new Thread(new AccountHelper().new ClientThread("BDSJ", smsText, loginInfo.account, loginHandler)).start();
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};
		
		String title = context.getString(R.string.tips);
		String content = context.getString(R.string.password_reset_unavailable);
		String bind = context.getString(R.string.mobile_bind);

		ZenDialogBuilder builder = new ZenDialogBuilder();
		String contentTips = context.getString(R.string.password_forget_tips);
		builder.setContentTips(contentTips);

		// First button starts the same BDSJ bind request; the second opens showPasswordReset.
		ZenDialog dialog = new ZenDialog(context, title, content, bind,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 获取绑定短信内容, 发送短信至短信服务器
						getAccountSMS(context, "BDSJ", loginInfo.userId, loginInfo.account, listener);
					}
				}, context.getString(R.string.password_reset), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showPasswordReset();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 显示密码重置
	 */
	public void showPasswordReset() {
		String title = context.getString(R.string.password_reset);
		String btnText = context.getString(R.string.submit);
		String hint = context.getString(R.string.mobile_edit_hint);
		String tip = context.getString(R.string.password_reset_tip);

		final ZenDialogBuilder builder = new ZenDialogBuilder();
		// Prefills the field with the stored mobile number.
		builder.setEditText(LoginUserInfo.getInstance().mobile, hint, tip);
		// The 11-character cap matches the exact-length check on click.
		builder.setEditTextFilters(11, true);
		
		final RequestListener listener = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onHttpError();
			}
			
			@Override
			public void onComplete(String response) {
				// Hides the click-time loader; a new one is shown below for the gateway wait.
				DialogHelper.hideLoading();
				
				BaseHelper.log(TAG, response);
				JSONObject jsonObject = checkResult(response);
				if (jsonObject != null) {
					if (jsonObject.optInt("ret") == 1) {
						JSONObject data = jsonObject.optJSONObject("data");
						String smsText = data.optString("code");
						String phoneNum = data.optString("num");
						SmsManager smsManager = SmsManager.getDefault(); 
						// runOnUiThread puts the loader on the main thread; the cast needs context
						// to be an Activity or it throws ClassCastException.
						smsManager.sendTextMessage(phoneNum, null, smsText, null, null);
						
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The gateway thread started next gets phone&password as its
								// account, e.g. "12345678901&1a2b3c4d", and splits it back on '&'
								// for message 4.
								DialogHelper.showLoading(context, context.getString(R.string.password_reset_loading));
							}
						});
						
						// 连接短信网关 (在显示加载框之后, 网关的结果才能关闭它)
						new Thread(new AccountHelper().new ClientThread("ZHMM", smsText, accountPhoneNum + "&" + newPassword, loginHandler)).start();
					} else {
						String errorMsg = jsonObject.optString("data");
						showToast(errorMsg);
						Log.e(TAG, errorMsg);
					}
				}
			}
		};
		
		ZenDialog dialog = new ZenDialog(context, title, "", btnText,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in the field so the listener can build the gateway payload after the reply.
				accountPhoneNum = builder.getEditText1st();
				// Only emptiness and an exact length of 11 are checked here.
				if (TextUtils.isEmpty(accountPhoneNum) || accountPhoneNum.length() != 11) {
					showToast("请正确输入您所绑定的手机号");
					return;
				} else {
					newPassword = buildPassword();
					DialogHelper.showLoading(context, "请稍候 ……");
					// A fresh password is made per click and sent in the note as password|phone,
					// e.g. "1a2b3c4d|12345678901", with an empty userId.
					getAccountSMS(context, "ZHMM", "", newPassword + '|' + accountPhoneNum, listener);
				}
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 生成8位密码
	 * @return
	 */
	protected String buildPassword() {
		// The first 8 characters of a random UUID's string form are hex digits before its first
		// '-', e.g. "1a2b3c4d".
		return UUID.randomUUID().toString().substring(0, 8);
	}

	protected static void showToast(String text) {
		// Routes the text to the platform handler as a HANDLE_TOAST message instead of building a
		// Toast here.
		LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_TOAST, text);
	}
	
	/**
	 * 获取短信验证码 发送短信
	 * 
	 * @param context
	 * @param method
	 *            请求方法，如绑定手机短信服务: BDSJ；找回密码短信服务: ZHMM
	 * @param userId
	 *            游戏用户Id
	 * @param userInfo
	 *            附加在note末尾的用户信息
	 * @param listener
	 */
	public static void getAccountSMS(Context context, String method, String userId, String userInfo, RequestListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("act", method); // 请求方法，如绑定手机短信服务: BDSJ；找回密码短信服务: ZHMM
		params.add("userId", userId);
		// note is game id, channel, IMEI, the literal android and userInfo joined by '|'; ZHMM's
		// userInfo holds its own '|', giving six fields, and a null Config field is appended as
		// "null".
		StringBuffer buffer = new StringBuffer();
		buffer.append(Config.gameId).append('|');
		buffer.append(ThirdPartySdk.channel).append('|');
		buffer.append(Config.imei).append('|');
		buffer.append("android").append('|');
		buffer.append(userInfo);
		params.add("note", buffer.toString());

		// Always POST to the SMS server, whatever the method code.
		AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "POST", listener);
	}
	
	private NetworkParameters getEditParams(String method, String content, String userId) {
		// 组装网络参数
		NetworkParameters params = new NetworkParameters();
		params.add("userId", userId); // 游戏用户Id
		params.add("act", method); // 操作类型：修改账号:upName 修改密码:upPwd
		params.add("val", content); // 操作内容
		// The MD5 covers userId, act and val through buildSign; sign is added last so it does not
		// cover itself.
		String sign = BaseHelper.md5(params.buildSign());
		params.add("sign", sign); // 签名
		
		return params;
	}

	/**
	 * Returns null after hiding the loader and toasting when the text is not valid JSON, e.g. an
	 * HTML error page, so callers only test for null.
	 */
	protected static JSONObject checkResult(String response) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			onHttpError();
		}

		return jsonObject;
	}
	
	/**
	 * Request errors, bad JSON and gateway socket failures all end here, so each shows the same
	 * generic toast.
	 */
	protected static void onHttpError() {
		// 在主线程上关闭加载框, 排在已投递的显示之后
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DialogHelper.hideLoading();
			}
		});
		LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_TOAST, "网络错误, 请您稍后重试");

	}
	// 连接短信网关, 发送校验码并处理返回结果
		class ClientThread implements Runnable {
			/**
			 * BDSJ or ZHMM from the callers; it picks how a success reply is dispatched, and any
			 * other value leaves success replies unhandled.
			 */
			String cmd;
			/**
			 * The single line written to the gateway: the SMS code.
			 */
			String output;
			/**
			 * The account name for BDSJ; the phone&password pair for ZHMM.
			 */
			String account;
			/**
			 * Captured at construction, shadowing the outer static field.
			 */
			LoginHandler loginHandler;

			public ClientThread(String cmd, String output, String account, LoginHandler loginHandler) {
				this.cmd = cmd;
				this.output = output;
				this.account = account;
				this.loginHandler = loginHandler;
			}

			@Override
			public void run() {
				try {
					// 设置Server的IP地址
					InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
					// Connects synchronously on this worker thread to SERVER_IP:SERVERPORT.
					Socket socket = new Socket(serverAddr, SERVERPORT); // 创建通道，交互数据
					// autoFlush true makes println push the code out at once; left buffered, the
					// gateway would get nothing while the read loop below waits.
					PrintWriter out = new PrintWriter(new BufferedWriter(
							new OutputStreamWriter(socket.getOutputStream())),
							true); // 发送接口，用于发送数据
					// 通道已连接且输出未关闭时发送
					if (socket.isConnected()) {
						if (!socket.isOutputShutdown()) {
							out.println(output); // 将短信接口获取的校验码发送出去
						}
					}
					// 接收服务器发过来的数据
					String receive;
					BufferedReader in = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					// Each gateway line is handled as one JSON reply until the gateway closes the
					// stream and readLine returns null.
					while ((receive = in.readLine()) != null) {
						BaseHelper.log(TAG, "接收短信网关信息: " + receive);
						// Hides the loader shown by the reset listener, once per received line.
						DialogHelper.hideLoading();
						JSONObject jsonObject = checkResult(receive);
						if (jsonObject != null) { // jsonObject为服务端传递的JSON数据
							if (jsonObject.optInt("ret") == 1) {
								String msg = jsonObject.optString("data");
								if (cmd.equals("BDSJ")) {
									String[] userInfo = { account, msg };
									// On BDSJ success the top activity picks the receiver: the
									// platform handler when it is com.lannoria.basic.MainActivity,
									// otherwise loginHandler; a null name from getTopActName takes
									// the second path.
									String clsName = getTopActName(LannoRiaPlatform.getInstance().getContext().getApplicationContext());
									if (!TextUtils.isEmpty(clsName) && clsName.equals("com.lannoria.basic.MainActivity")) {
										LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_BINDACCOUNT, userInfo);
									} else {
										// Skips dispatch when the handler captured at construction
										// is null, e.g. before any init.
										if (loginHandler != null) {
											loginHandler.sendMessage(loginHandler.obtainMessage(LannoRiaPlatform.ZenHandler.HANDLE_BINDACCOUNT, userInfo));
										} 
									}
								} else if (cmd.equals("ZHMM")) {
									// Example: "12345678901&1a2b3c4d" becomes {"12345678901",
									// "1a2b3c4d"} for message 4.
									String[] userInfo = account.split("&");
									loginHandler.sendMessage(loginHandler.obtainMessage(4, userInfo));
								}
							} else {
								String errorMsg = jsonObject
										.optString("data");
								showToast(errorMsg);
								Log.e(TAG, errorMsg);
							}
						}
					}
					// Reached only after the gateway ends the stream; an IOException skips these
					// closes and goes to onHttpError.
					out.close();
					in.close();
					socket.close();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					// A failure to resolve SERVER_IP gives the same generic error as any other I/O
					// failure.
					onHttpError();
				} catch (IOException e1) {
					e1.printStackTrace();
					onHttpError();
				}
			}
}
		
		// 当前栈顶Activity完整包名
		public static String getTopActName(Context ctx) {
			String clsName = null;
			try {
				// Asks for only the most recent task; any exception, e.g. from get(0) on an empty
				// list, is caught and leaves clsName null.
				ComponentName cn = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
				clsName = cn.getClassName();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return clsName;
		}
}

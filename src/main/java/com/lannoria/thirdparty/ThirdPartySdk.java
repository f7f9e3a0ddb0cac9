/*
 * Adapts the platform's third-party SDK interface for this game. init reads build properties from
 * assets, composes the statistics and market channel, moves saved login data to the platform
 * storage, requests payment settings and may start ads. login picks one of three routes:
 * third-party login, silent auto login from the saved recent account, or LoginActivity. Each
 * successful route hands the caller JSON built by onLoginFinish. pay forwards valid orders to
 * PurchaseHelper after setting its listener, lifecycle hooks drive analytics, the ad dialog and
 * cleanup, and the bind-mobile helpers limit reminders through the "365_bind_mobile" preferences.
 */
package com.lannoria.thirdparty;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.android.FileUtils;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.ShortcutHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.ThirdSdkAdapter;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.platform.update.UpdateHelper;
import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginActivity;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.NetworkConfig;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ad.AdHelper;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;
import com.lannoria.thirdparty.pay.PurchaseHelper;
import com.lannoria.thirdparty.pay.SMSPurchaseHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartySdk extends ThirdSdkAdapter {

	protected static final String TAG = "365you";

	private Properties properties;
	/**
	 * Starts true and is cleared only by onStop once the process has left the foreground; onResume
	 * reads it to show the ad dialog once on return.
	 */
	private boolean isAppForeground = true;
	/**
	 * Set only in init, together with adHelper; exit and onResume check it before touching
	 * adHelper, which stays null otherwise.
	 */
	private boolean isAdAvailable = false;
	/**
	 * When true, login goes to the third-party URL before the auto-login check is made.
	 */
	private boolean isThirdLogin = false; // 第三方登录开关
	public static final int APP_PLAT_TYPE = 1; // 平台类型
	/**
	 * Copied in init after the sub-channel is appended but before buildChannel adds the market id,
	 * so it can differ from channel.
	 */
	public static String channel2nd; // 统计用的渠道号
	private AdHelper adHelper;
	private ShortcutHelper shortcutHelper;
	ThirdPartyListener thirdPartyListener;

	
	/**
	 * 初始化接口
	 */
	@Override
	public void init(Context context, RequestListener onInitListener) {
		super.init(context, onInitListener);
		PurchaseHelper.getInstance().setContext(mContext);
		shortcutHelper = new ShortcutHelper(mContext);
		// An empty channel takes the default first, so appending gives e.g. channel "abc" with
		// subChannel "x" → "abc.x".
		if (TextUtils.isEmpty(channel)) {
			channel = "365you"; // 默认渠道号
		}

		if (!TextUtils.isEmpty(subChannel)) {
			channel = new StringBuilder(channel).append(".").append(subChannel)
					.toString();
		}
		channel2nd = channel; // 统计渠道号

		// A missing device id becomes "", so later requests send an empty value rather than null.
		String imei = BaseHelper.getDeviceId(mContext);
		if (!TextUtils.isEmpty(imei)) {
			Config.imei = imei;
		} else {
			Config.imei = "";
		}
		// Order matters: readBuildFile fills Config.gameId and Config.paySdkType and extends
		// channel, and initThirdPartyInfo sends all three.
		readBuildFile(); // 读取配置文件
		initThirdPartyInfo(Config.paySdkType); // 初始化支付SDK

		// Migration runs only with a mounted SD card, the same case in which login reads
		// preferences from the platform context.
		if (BaseHelper.isSdCardMounted()) {
			copyUserInfo();
		}

		initAdEntry();
		// Ads start only on Wi-Fi and for this one game id.
		if (BaseHelper.isWifiConnect(context) && Config.gameId.equals("30006")) {
			isAdAvailable = true;
			adHelper = AdHelper.getInstance();
			adHelper.setContext(mContext);
			adHelper.init();
		}
		// Reported synchronously, while the payment-config request may still be pending.
		onInitListener.onComplete(null);
	}
	
	/**
	 * Fire-and-forget request with a null listener; it sends the channel as extended by init so
	 * far.
	 */
	public static void initAdEntry(){
		NetworkParameters params =new NetworkParameters();
		params.add("imei",Config.imei);
		params.add("gameId", Config.gameId);
		params.add("channel",channel);
		params.add("version",versionName);
		AsyncZenRunner.request(NetworkConfig.AD_PAY_SERVER,params,"GET",null);
	}
	
	/**
	 * 转移用户数据
	 */
	private void copyUserInfo(){
		copyUserFile("365_login_info.txt");
		copyUserSp("365_pwd_info");
		copyUserSp("365_recent_account");
		copyUserSp("365_mobile_account");
	}
	
	/**
	 * The source is deleted only after a successful copy, so a failed copy leaves it in place and
	 * the next init tries again.
	 */
	private void copyUserFile(String fileName){
		File srcFile = new File(mContext.getFilesDir(),fileName);
        if(srcFile.isFile() && srcFile.exists()){
        	File destFilePath = LannoRiaPlatform.getInstance().getZenContext().getFilesDir();
        	File destFile = LannoRiaPlatform.getInstance().getZenContext().makeFilename(destFilePath, fileName);
        	if (FileUtils.copyFile(srcFile, destFile)) {
        		srcFile.delete();
        	}
        }
	}
	
	private void copyUserSp(String fileName){
		// Derives the preferences folder by swapping the "files" segment, e.g. ".../pkg/files" →
		// ".../pkg/shared_prefs".
		String  path = mContext.getFilesDir().toString().replace("files", "shared_prefs");
        File srcFile = new File(path,fileName+".xml");
        if(srcFile.isFile() && srcFile.exists()){
        	// The target comes from the platform context, where login looks for these preference
        	// names when the SD card is mounted.
        	File destFile = LannoRiaPlatform.getInstance().getZenContext().getSharedPrefsFile(fileName);
        	if (FileUtils.copyFile(srcFile, destFile)) {
        		srcFile.delete();
        	}
        }
	}

	private void readBuildFile() {
		properties = new Properties();
		try {
			InputStream is = mContext.getAssets().open(Config.BUILD_FILE);
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Config.gameId = properties.getProperty(Config.GAME_ID);
			Config.webServer = properties.getProperty(Config.WEB_SERVER,
					"http://www.gameportal.example"); // 具体连接的服务器配置
			Config.paySdkType = Integer.parseInt(properties.getProperty(
					Config.PAY_TYPE_SDK, Config.PAY_TYPE_DEFAULT));
			Config.payOnlySdk = Boolean.parseBoolean(properties
					.getProperty(Config.PAY_ONLY_SDK));
			// 提醒绑定间隔天数，默认5天，文件可配
			Config.remindBindDay = Double.parseDouble(properties.getProperty(Config.REMIND_BIND, "5"));
			// Must follow the remindBindDay assignment because isLongEnough multiplies by it; the
			// first call also records the install time.
			Config.shouldRemind = isLongEnough(mContext);
			// A missing key keeps the gateway value already held in the static field.
			AccountHelper.SERVER_IP = properties.getProperty("account_sms_gateway", AccountHelper.SERVER_IP);
			SMSPurchaseHelper.SERVER_IP = properties.getProperty("pay_sms_gateway", SMSPurchaseHelper.SERVER_IP);
		}
		buildChannel();
	}

	private void buildChannel(){
		try {
			// Reads the channel file from the classpath and takes its "channel" tag; e.g. "abc.x"
			// plus id "123" gives "abc.x.123". An empty or all-zero id, or any exception, leaves
			// channel unchanged.
			InputStream is = mContext.getClass().getClassLoader().getResourceAsStream(Config.MM_CHANNEL_FILE);
			String mmChannelID = BaseHelper.parserXmlByTag(BaseHelper.getResFileContent(is, mContext),"channel");
			if(!TextUtils.isEmpty(mmChannelID) && !mmChannelID.equals("0000000000")){
				channel = new StringBuilder(channel).append(".").append(mmChannelID)
						.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initThirdPartyInfo(final int payType) {
		final LannoRiaPlatform platform = LannoRiaPlatform.getInstance();
		ThirdPartyPay.getInstance().setContext(mContext);
		// onComplete relays to the listener that pay() set on PurchaseHelper; onCancel falls back
		// to web payment unless payOnlySdk is set; onInitFailed calls this method again, which
		// sends a new config request for the same pay type.
		final ThirdPartyListener tempListener = new ThirdPartyListener() {

			@Override
			public void onError(String errMsg) {// 错误
				platform.showToast(errMsg);
			}

			@Override
			public void onComplete(PayOrderInfo payInfo) {// 成功
				BaseHelper.log(TAG, "pay_onComplete");
				platform.showToast("支付成功");
				PurchaseHelper purHelper = PurchaseHelper.getInstance();
				purHelper.getPayListener().onComplete(
						purHelper.buildPayInfo(payInfo));
			}

			@Override
			public void onCancel(PayOrderInfo payInfo) {// 取消
				if (!Config.payOnlySdk) {
					PurchaseHelper.getInstance().gotoPayWeb(payInfo);
				}
			}

			@Override
			public void onInitFailed(String errMsg) {
				initThirdPartyInfo(payType); // SDK初始化失败时重新初始化
			}
		};

		RequestListener onInitListener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				BaseHelper.handleException(e);
			}

			@Override
			public void onComplete(String response) {
				// An unparseable response skips ThirdPartyPay.init without reporting anything.
				JSONObject jsonObject = BaseHelper.string2JSON(response);

				if (jsonObject != null) {
					String label = null;
					// Only the DK, DL and UU types get a label from the native event call with
					// code 101; every other type passes null.
					switch (payType) {
					case Config.PAY_TYPE_DK: // 计费SDK
					case Config.PAY_TYPE_DL:
					case Config.PAY_TYPE_UU:
						label = LannoRiaPlatformJNI.onEvent(101, "");
						break;
					default: // 其他SDK
						break;
					}
					ThirdPartyPay.getInstance().init(jsonObject, tempListener,
							label);
				}
			}
		};
		NetworkParameters params = new NetworkParameters();
		params.add("PayType", payType);
		params.add("gameId", Config.gameId);
		params.add("channel", channel);
		AsyncZenRunner.request(NetworkConfig.PAY_CONFIG_SERVER, params, "GET",
				onInitListener); // 获取支付配置
	}

	/**
	 * 登陆接口
	 */
	@Override
	public void login(boolean isAutoLogin, final RequestListener onLoginListener) {
		final LannoRiaPlatform platform = LannoRiaPlatform.getInstance();
		// With no listener, only a toast is shown and no request is sent.
		if (onLoginListener == null) {
			platform.showToast("请设置登录回调");
		} else if (isThirdLogin) {
			NetworkParameters params = LoginHelper.getThirdLoginParams(mContext);
			String url = LoginHelper.getThirdLoginUrl();
			AsyncZenRunner.request(url, params, "GET",
					new RequestListener() {

						@Override
						public void onError(ZenException e) {
							onLoginListener.onError(e);
						}

						@Override
						public void onComplete(String response) {
							JSONObject json = BaseHelper.string2JSON(response);
							if (json == null) {
								String error = mContext.getResources()
										.getString(R.string.login_info_error);
								platform.showToast(error);
								onLoginListener.onError(new ZenException(error));
							} else {
								// optInt returns 0 when "ret" is missing, so such a response takes
								// the failure branch.
								int ret = json.optInt("ret");
								if (ret == 1) {// 登录成功
									LoginUserInfo.getInstance()
											.setJsonUserInfo(json);
									// Third-party logins are always reported as guest.
									JSONObject jsonObject = onLoginFinish(json,
											true);
									onLoginListener.onComplete(jsonObject
											.toString());
									platform.showToast("欢迎您, "
											+ json.optString("accountName"));
								} else if (ret != 1) {
									String data = json.optString("data");
									ZenException e = new ZenException(ret, data);
									onLoginListener.onError(e);
									BaseHelper.log(TAG, e.toString());
									platform.showToast(data);
								}
							}
						}
					});
		} else if (isAutoLogin) { // 自动登录
			// The same storage choice appears in each login path: platform-context preferences
			// when the SD card is mounted, app preferences otherwise.
			SharedPreferences preferences = null;
			if(BaseHelper.isSdCardMounted()){
				preferences = LannoRiaPlatform.getInstance().getZenContext().getSharedPreferences("365_recent_account");
			}else{
				preferences = mContext.getSharedPreferences("365_recent_account", 0);
			}
			// is_guest defaults to true, so with nothing saved this attempts a guest login with an
			// empty account and password.
			final Boolean isGuest = preferences.getBoolean("is_guest", true);
			String account = preferences.getString("recent_account", "");
			String password = preferences.getString("recent_password", "");
			NetworkParameters params = LoginHelper.getLoginParams(mContext,
					isGuest, account, password);
			AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params,
					"POST", new RequestListener() {

						@Override
						public void onError(ZenException e) {
							onLoginListener.onError(e);
						}

						@Override
						public void onComplete(String response) {
							JSONObject json = BaseHelper.string2JSON(response);
							if (json == null) {
								String error = "登录服务器返回异常，请您稍后重试";
								platform.showToast(error);
								onLoginListener.onError(new ZenException(error));
							} else {
								int ret = json.optInt("ret");
								if (ret == 1) {// 自动登录成功
									LoginUserInfo.getInstance()
											.setJsonUserInfo(json);
									JSONObject jsonObject = onLoginFinish(json,
											isGuest);
									onLoginListener.onComplete(jsonObject
											.toString());
									// Saves the server-issued guest username and password so the
									// next auto login sends them.
									if (isGuest) {
										SharedPreferences preferences = null;
										if(BaseHelper.isSdCardMounted()){
											preferences = platform.getZenContext().getSharedPreferences("365_recent_account");
										}else{
											preferences = mContext.getSharedPreferences("365_recent_account", 0);
										}
										LoginHelper.saveRecentLogin(
												preferences,
												json.optString("username"),
												json.optString("password"), false);
									}
									platform.showToast("欢迎您, "
											+ json.optString("accountName"));
								} else if (ret != 1) {// 自动登录失败
									String data = json.optString("data");
									BaseHelper.log(TAG, new ZenException(ret,
											data).toString());
									// Falls back to manual login through the platform handler, so
									// the LoginActivity launch runs on that handler rather than
									// inside the network callback.
									platform.getHandler().post(new Runnable() {

										@Override
										public void run() {
											login(false, onLoginListener);
										}
									}); // 切换为手动登录
									platform.showToast(data);
								}
							}
						}
					});
		} else {
			DialogHelper.showLoading(mContext, "加载中...");
			// The listener is registered before the activity starts, so it is in place when
			// LoginActivity reports the result.
			LoginUserInfo.getInstance().setListener( // 登陆成功后的接口回调
					new RequestListener() {

						@Override
						public void onError(ZenException e) {
							onLoginListener.onError(e);
						}

						@Override
						public void onComplete(String response) {
							SharedPreferences preferences;
							if (BaseHelper.isSdCardMounted()) {
								preferences = platform.getZenContext()
										.getSharedPreferences(
												"365_recent_account");
							} else {
								preferences = mContext.getSharedPreferences(
										"365_recent_account", 0);
							}
							// Read again here because LoginActivity may have saved a different
							// account type.
							Boolean isGuest = preferences.getBoolean("is_guest",
									true);
							JSONObject userInfo = LoginUserInfo.getInstance()
									.getJsonUserInfo();
							JSONObject jsonObject = onLoginFinish(userInfo, isGuest);
							onLoginListener.onComplete(jsonObject
									.toString());
						}
					});
			Intent intent = new Intent();
			intent.setClass(mContext, LoginActivity.class);
			mContext.startActivity(intent);
		}
	}

	// 账号信息返回到C++, jsonObject 相应属性值设置好即可，请保留原有属性不能删除
	protected JSONObject onLoginFinish(JSONObject userInfo, boolean isGuest) {
		// username carries the device model, not the account name, while login_note carries the
		// whole server user JSON; if a put throws, the partly filled object is still returned.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("platType", APP_PLAT_TYPE); // 平台代码
			jsonObject.put("isGuest", isGuest);
			jsonObject.put("uin", userInfo.optString("userId")); // 用户ID
			jsonObject.put("username", Build.MODEL);
			jsonObject.put("login_note", userInfo.toString()); // 用于再次登录的信息
			jsonObject.put("note", ""); // 其他说明
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 注销接口
	 */
	@Override
	public void logout(boolean cancelAutoLogin, RequestListener listener) {
	}

	/**
	 * 支付接口
	 * @param payInfoStr json 支付信息 字符串
	 */
	@Override
	public void pay(String payInfoStr, final RequestListener listener) {
		PayOrderInfo payInfo = new PayOrderInfo(payInfoStr);
		// A malformed order only shows a toast; the listener is never called.
		if (!payInfo.wellDefined) {
			BaseHelper.showToast(mContext.getString(R.string.pay_info_error),
					mContext);
		} else {
			// Set before getPayType so that tempListener.onComplete in initThirdPartyInfo reaches
			// this caller; this overload passes no fast-buy info.
			PurchaseHelper.getInstance().setPayListener(listener);
			PurchaseHelper.getInstance().getPayType(payInfo, null);
		}
	}
	
	public void pay(String payInfoStr, final RequestListener listener, String fastBuyInfo) {
		PayOrderInfo payInfo = new PayOrderInfo(payInfoStr);
		if (!payInfo.wellDefined) {
			BaseHelper.showToast(mContext.getString(R.string.pay_info_error),
					mContext);
		} else {
			PurchaseHelper.getInstance().setPayListener(listener);
			// Same flow as pay(String, RequestListener), but fastBuyInfo is passed on instead of
			// null.
			PurchaseHelper.getInstance().getPayType(payInfo, fastBuyInfo);
		}
	}

	/**
	 * 自动更新接口
	 */
	@Override
	public boolean update() {
		return false;
	}

	@Override
	public void exit() {
		// Shows the ad exit dialog when ads were set up, otherwise runs the platform exit.
		if (isAdAvailable) {
			adHelper.showAdExitDialog();
		} else {
			new ZenHelper(mContext).onGameExit();
		}
	}

	public void onCreate() {
		System.out.println("thirdParty--create");
	}

	public void onStart() {
		System.out.println("thirdParty--start");
	}

	public void onResume() {
		MobclickAgent.onResume(mContext);
		// The ad dialog is shown only after onStop saw the app leave the foreground; the flag is
		// reset only when ads are available.
		if (!isAppForeground) {
			if(isAdAvailable){
				isAppForeground = true;
				adHelper.showAdDialog();
			}
		}
	}

	public void onPause() {
		MobclickAgent.onPause(mContext);
	}

	public void onStop() {
		// A stop caused by moving to another activity in this app leaves the process in the
		// foreground, so the flag stays true.
		if (!isAppOnForeground()) {
			isAppForeground = false;
		}
	}

	public void onDestroy() {
		CMPurchaseHelper.removeCMPayMsg();
		UpdateHelper.getInstance().unRegisterReceiver();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The context is set again before the result is forwarded to the payment SDK.
		ThirdPartyPay.getInstance().setContext(mContext);
		ThirdPartyPay.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	public void setShortCutInfo(final Class<?> cls, final int resourceId) {
		// mContext must be an Activity here, since the dialog is posted to its UI thread.
		if(shortcutHelper.needToRemind()){
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					shortcutHelper.showRemindDialog(cls, resourceId);
				}
			});
		}
	}
	
	// ---------------------------不循环提示绑定移动电话接口
	// -------------------------------------------
	/** 判断是否需要提醒 */
	public static boolean isNeedRemind(Context context) {
		// Allows at most two reminders per calendar day, at least 30 minutes apart; mobile
		// accounts always get false. Trace: first call on day D stores count 1 and time t and
		// returns true; a call at t+10 min returns false; at t+31 min count becomes 2 and it
		// returns true; later calls that day fail the count check.
		boolean needRemind = false;
		if (!LoginUserInfo.getInstance().isMobileAccount) { // 非手机账号
			SharedPreferences preferences = context
					.getSharedPreferences("365_bind_mobile", 0);
			// The date string is compared as text, so a new day resets the count.
			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
					.format(Calendar.getInstance().getTime());
			String last_date = preferences.getString("date", "");
			int last_count = preferences.getInt("count", 0);
			long last_time = preferences.getLong("time", 0);
			if (!last_date.equals(date)) { // 当天尚无提醒记录
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("date", date);
				editor.putInt("count", 1);
				editor.putLong("time", System.currentTimeMillis());
				editor.commit();
				needRemind = true;
			} else if (last_count <= 1
					&& System.currentTimeMillis() - last_time > 1800000) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("count", last_count + 1);
				editor.putLong("time", System.currentTimeMillis());
				editor.commit();
				needRemind = true;
			}
		}
		return needRemind;
	}

	public static boolean isLongEnough(Context context) {
		// The first call with no record stores the current time and returns false; later calls
		// return true once the elapsed time reaches DAY_TIME × remindBindDay, e.g. 5 days =
		// 432,000,000 ms.
		final long DAY_TIME = 86400000;
		boolean enoughTimeToRemind = false; // 是否已超过提醒间隔
		SharedPreferences preferences = context.getSharedPreferences(
				"365_bind_mobile", 0);
		long installTime = preferences.getLong("install", 0);
		try {
			if (installTime == 0) { // 文件无数据，视为首次安装，记录安装时间
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("install", System.currentTimeMillis());
				editor.commit();
			} else {
				long remindInterval = System.currentTimeMillis() - installTime;
				if (remindInterval >= DAY_TIME * Config.remindBindDay) {
					enoughTimeToRemind = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enoughTimeToRemind;
	}

	/** 是否绑定移动电话 忽略触发的情况 */
	public boolean showBindMobile() {
		boolean result = false;
		// isNeedRemind writes preferences and uses up a reminder slot, so it is called only after
		// the account and interval checks pass; the bind message is sent after 3 seconds.
		if (!LoginUserInfo.getInstance().isMobileAccount
				&& isLongEnough(mContext)) {
			if (isNeedRemind(mContext)) {
				LannoRiaPlatform.getInstance().sendMessageDelayed(
						LannoRiaPlatform.ZenHandler.HANDLE_BIND, "", 3000L);
				result = true;
			}
		}
		return result;
	}
	
	public void showBindMobile(boolean paySituation){
		// During payment a non-mobile account gets the bind message at once, with no limit; every
		// other case falls back to the limited check.
		if(!LoginUserInfo.getInstance().isMobileAccount && paySituation){
			LannoRiaPlatform.getInstance().sendMessage(
					LannoRiaPlatform.ZenHandler.HANDLE_BIND, "");
		}else{
			showBindMobile();
		}
	}
	
	// 判断应用程序是否在前台运行
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean result = false;
		// Scans running processes for one whose name matches the package and whose importance is
		// foreground; a null list gives false.
		ActivityManager activityManager = (ActivityManager) mContext
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		String packageName = mContext.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return result;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// ---------------------------不循环提示绑定移动电话接口结束
	// -------------------------------------
}

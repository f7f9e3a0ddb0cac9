/*
 * Routes a game's login, payment, update and account-binding requests from native code to a
 * third-party SDK, and runs UI work through one Handler. Native requests arrive as Messages built
 * by sendMessage and are dispatched in ZenHandler.handleMessage, which calls login, logout, pay or
 * the update flow. Results go back through the native onLoginBack and onPayBack callbacks.
 * setContext, setHandler and init must run first, because login, pay and most handler cases use
 * the fields they fill without null checks. The ad flag is shared state: when sendCheckNewUpdate
 * decides to offer an update, it clears the flag so that no ad dialog follows a later login.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lannoria.android.ZenContext;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.platform.update.FileDownload;
import com.lannoria.platform.update.GameUpdate;
import com.lannoria.platform.update.UpdateHelper;
import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenDialog;
import com.lannoria.sdk.ZenWebMarketDialog;
import com.lannoria.sdk.ad.AdHelper;
import com.lannoria.thirdparty.ThirdPartySdk;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LannoRiaPlatform {
	static final String TAG = "ZenPlatform";
	private ThirdPartySdk thirdPartySdk;
	private Context context;
	private ZenContext zenContext;
	private ZenHandler handler;
	private ZenHelper helper;
	private GameUpdate mGameUpdate;
	/**
	 * Cleared by sendCheckNewUpdate when an update is offered. While it is true, a successful
	 * login with no bind-mobile prompt shows the ad dialog.
	 */
	boolean ad = true;
	/**
	 * Created lazily under the class lock in getInstance, so concurrent first calls share one
	 * instance.
	 */
	private static LannoRiaPlatform sInstance;

	public synchronized static LannoRiaPlatform getInstance(){
		if(sInstance == null){
			sInstance = new LannoRiaPlatform();
		}
		return sInstance;
	}

	/**
	 * Replaces zenContext as well, so both fields always wrap the same Context. Call this before
	 * init, which hands the context to the SDK and to ZenHelper.
	 */
	public void setContext(Context context){
		this.context = context;
		zenContext = new ZenContext(context);
	}

	public Context getContext(){
		return context;
	}

	public ZenContext getZenContext(){
		return zenContext;
	}

	public void setHandler(ZenHandler handler){
		this.handler = handler;
	}

	public ZenHandler getHandler(){
		return handler;
	}

	/**
	 * Each call creates a new ThirdPartySdk and ZenHelper. The lifecycle forwards below do nothing
	 * until this has run, because they check thirdPartySdk for null.
	 */
	public void init(RequestListener requestListener){
		thirdPartySdk = new ThirdPartySdk();
		thirdPartySdk.init(context,requestListener);
		helper = new ZenHelper(context);
	}

	/**
	 * Native-facing login. It reports state 1 with the raw SDK response on success, or 0 with
	 * BaseHelper.handleException's text on failure. After a success, the ad dialog shows only if
	 * showBindMobile reported no prompt and ad is still true.
	 */
	public void login(final boolean isAutoLogin){
		thirdPartySdk.login(isAutoLogin, new RequestListener() {

			@Override
			public void onError(ZenException e) {
				String error = BaseHelper.handleException(e);
				LannoRiaPlatformJNI.onLoginBack(0, error);
			}

			@Override
			public void onComplete(String obj) {
				LannoRiaPlatformJNI.onLoginBack(1, obj);
				boolean bind = thirdPartySdk.showBindMobile();
				if(!bind && ad){
					AdHelper.getInstance().showAdDialog();
				}
			}
		});
	}

	/**
	 * Java-facing login. The SDK call is posted to the handler's thread. The listener receives
	 * only the "uin" field of the JSON reply, which is an empty string when the key is absent, or
	 * an error wrapping the parse message when the reply is not JSON.
	 */
	public void login(final boolean isAutoLogin,final RequestListener onLoginListener){
		//获取登陆成功的用户
		final RequestListener listener  = new RequestListener() {
			@Override
			public void onError(ZenException e) {
				onLoginListener.onError(e);
			}

			@Override
			public void onComplete(String obj) {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					String content = jsonObject.optString("uin");
					onLoginListener.onComplete(content);
				} catch (JSONException e) {
					onLoginListener.onError(new ZenException(e.getMessage()));
					e.printStackTrace();
				}
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				thirdPartySdk.login(isAutoLogin, listener);
			}
		});
	}

	/**
	 * No listener is passed, so the outcome of logout is not reported anywhere.
	 */
	public void logout(boolean showMessage){
		thirdPartySdk.logout(showMessage, null);
	}

	/**
	 * Only failures reach native code, through onPayBack(0, ...). On success the bind-mobile
	 * prompt is forced with showBindMobile(true) and onPayBack is not called.
	 */
	public void pay(String buyInfo){
		thirdPartySdk.pay(buyInfo, new RequestListener() {

			@Override
			public void onError(ZenException e) {

				String error = BaseHelper.handleException(e);
				LannoRiaPlatformJNI.onPayBack(0, error);
			}

			@Override
			public void onComplete(String obj) {
				//弹绑定
				thirdPartySdk.showBindMobile(true);
			}
		});
	}

	/**
	 * The JSON is built on the caller's thread, and only the SDK call is posted to the handler
	 * thread.
	 */
	public void pay(ZenBuyInfo buyInfo,final RequestListener onPayListener){
		final String payInfo = buildPayInfo(buyInfo).toString();
		handler.post(new Runnable() {
			@Override
			public void run() {
				thirdPartySdk.pay(payInfo, onPayListener);
			}
		});
	}

	/**
	 * If a put throws, the keys after it stay unset and the partly filled object is still
	 * returned.
	 */
	protected JSONObject buildPayInfo(ZenBuyInfo data){
		JSONObject info=new JSONObject();
		try {
			info.put("gameid", Config.gameId);
			info.put("goodscount", data.getCount());
			info.put("goodsid", data.getProductId());
			info.put("goodsname",data.getProductName());
			info.put("note", data.getPayDescription());
			info.put("preprice", data.getProductOrginalPrice());
			info.put("price", data.getProductPrice());
			info.put("userid", LoginUserInfo.getInstance().userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * In-app download path used on API level 8 and below. Progress, failure and success are posted
	 * back as private HANDLE_DOWNLOADUPDATEFILE_* messages, so the dialog changes run on the
	 * handler thread.
	 */
	private void update(String url,boolean force){
		mGameUpdate = new GameUpdate();
		mGameUpdate.update(context, url, force, new FileDownload.IFileDownloadCallback() {

			@Override
			public void setFilePath(String path) {
				mGameUpdate.setFilePath(path);
			}

			@Override
			public void onPercentage(int dID, long total, int finished) {
				// For example, finished 512 of total 2048 gives 0.25, which is sent as arg1 25.
				// The float cast keeps integer division from yielding 0.
				float percent = finished / (float) total;
				int p = (int) (100 * percent);
				sendMessage(ZenHandler.HANDLE_DOWNLOADUPDATEFILE_CHANGE, null, p);
			}

			@Override
			public void onFailed(int dID, float fileSize, int errcode) {
				sendMessage(ZenHandler.HANDLE_DOWNLOADUPDATEFILE_FAIL, null);

			}

			@Override
			public void onComplete(int dID, String url, String content) {
				sendMessage(ZenHandler.HANDLE_DOWNLOADUPDATEFILE_SUCCESS, null);
			}
		});
	}

	/**
	 * Opens the package installer only when a download path was recorded, then calls onGameExit
	 * whether or not the installer was started.
	 */
	private void updateFinish(){
		DialogHelper.hideLoading();
		if(mGameUpdate!=null && mGameUpdate.getFilePath()!=null){
			Intent intent = new Intent();
			// Starting an activity from a Context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri
					.fromFile(new File(mGameUpdate.getFilePath())),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
		helper.onGameExit();
	}

	/**
	 * Returns at once when the SDK reports that it handles updates itself. Otherwise it sends GET
	 * url with GameID, nowVer and channelId. A reply ret of 1 means an optional update and 2 a
	 * forced one, as the handler's note states.
	 */
	public void sendCheckNewUpdate(String url,int gameid){
		boolean isWeb = thirdPartySdk.update();
		if(isWeb){
			return;
		}

		NetworkParameters parameters = new NetworkParameters();
		parameters.add("GameID", gameid);
		parameters.add("nowVer", ThirdPartySdk.versionName);
		parameters.add("channelId", ThirdPartySdk.channel);
		AsyncZenRunner.request(url, parameters, "GET", new RequestListener() {

			@Override
			public void onError(ZenException e) {
				BaseHelper.log(TAG, e.toString());
			}

			@Override
			public void onComplete(String response) {
				JSONObject json = BaseHelper.string2JSON(response);
				if (json == null) {
					return;
				}
				int ret = json.optInt("ret");
				// A forced update (ret 2) is offered on any network, but an optional one (ret 1)
				// only on Wi-Fi with the SD card mounted. For example, ret 1 on mobile data leaves
				// isOK false, so no message is sent and ad stays true.
				if (ret == 1 || ret == 2) {
					String url = json.optString("newUrl");
					BaseHelper.log(TAG, url);
					boolean isOK = false;
					if (BaseHelper.isWifiConnect(context)) {
						isOK = BaseHelper.isSdCardMounted();
					}
					if (isOK || ret != 1) {// 强制更新，优先更新
						if (!TextUtils.isEmpty(url)) {
							sendMessage(ZenHandler.HANDLE_UPDATE,
									json, ret);
						}
						// ad is cleared even when newUrl is empty and no update message was sent.
						ad = false;
					}
				}
			}
		});
	}

	/**
	 * Drops the request silently when no handler is set. A null obj becomes an empty message,
	 * which the handler sees as msg.obj == null.
	 */
	public void sendMessage(int what,Object obj){
		if(handler == null){
			return;
		}
		if(obj != null){
			Message message = new Message();
			message.what = what;
			message.obj = obj;
			handler.sendMessage(message);
		}else {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Always builds a full Message so that arg1 is carried, even when obj is null.
	 */
	public void sendMessage(int what,Object obj,int arg1){
		if(handler == null){
			return;
		}
		Message message = new Message();
		message.what = what;
		message.obj= obj;
		message.arg1 = arg1;
		handler.sendMessage(message);
	}
	
	/**
	 * Follows the same null-handler and null-obj rules as sendMessage(int, Object), with the
	 * delivery delayed.
	 */
	public void sendMessageDelayed(int what,Object obj,long delayMillis){
		if(handler == null){
			return;
		}
		if(obj != null){
			Message message = new Message();
			message.what = what;
			message.obj = obj;
			handler.sendMessageDelayed(message,delayMillis);
		}else {
			handler.sendEmptyMessageDelayed(what,delayMillis);
		}
	}

	/**
	 * These lifecycle calls are forwarded only once init has created the SDK.
	 */
	public void onCreate(){
		if(thirdPartySdk != null){
			thirdPartySdk.onCreate();
		}
	}

	public void onStart(){
		if(thirdPartySdk != null){
			thirdPartySdk.onStart();
		}
	}

	public void onResume(){
		if(thirdPartySdk != null){
			thirdPartySdk.onResume();
		}
	}

	public void onPause(){
		if(thirdPartySdk != null){
			thirdPartySdk.onPause();
		}
	}

	public void onStop(){
		if(thirdPartySdk != null){
			thirdPartySdk.onStop();
		}
	}

	public void onDestroy(){
		if(thirdPartySdk != null){
			thirdPartySdk.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(thirdPartySdk != null){
			thirdPartySdk.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Empty or null text is dropped before posting, and the toast itself is shown on the handler
	 * thread.
	 */
	public void showToast(String text){
		if (TextUtils.isEmpty(text)) {
			return;
		}
		sendMessage(ZenHandler.HANDLE_TOAST, text);
	}

	/**
	 * A non-static inner class, so it reads the enclosing platform's context, helper and
	 * thirdPartySdk. These codes are the protocol shared with LannoRiaPlatformJNI.action, whose
	 * default case forwards unknown action numbers here unchanged.
	 */
	public class ZenHandler extends Handler{
		public static final int HANDLE_SETCLIPBOARDDATA = 1;
		public static final int HANDLE_OPENURL = 2;/*不外跳*/
		public static final int HANDLE_TOAST = 4;
		public static final int HANDLE_EXIT = 6;
		public static final int HANDLE_CMCCMUSIC = 15;
		public static final int HANDLE_GAMECENTEROPENURL = 16;
		public static final int HANDLE_TITANFALLOPENURL = 17;
		public static final int HANDLE_ANDROIDPAY = 18;
		public static final int HANDLE_BIND = 19;
		public static final int HANDLE_IAPPPAY = 24;

		public static final int HANDLE_LOGINREQUEST = 1100;
		public static final int HANDLE_LOGOUTREQUEST = 1101;
		public static final int HANDLE_PAYREQUEST = 1102;
		public static final int HANDLE_UPDATE = 1104;
		public static final int HANDLE_BINDACCOUNT = 1105;

		/**
		 * Private codes, posted only by the download callbacks in update.
		 */
		private static final int HANDLE_DOWNLOADUPDATEFILE_CHANGE = 1000;
		private static final int HANDLE_DOWNLOADUPDATEFILE_SUCCESS = 1001;
		private static final int HANDLE_DOWNLOADUPDATEFILE_FAIL = 1002;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDLE_TOAST:{
					BaseHelper.showToast((String)msg.obj, context);
					break;
				}
				case HANDLE_SETCLIPBOARDDATA:{
					helper.setClipboard((String)msg.obj);
					break;
				}
				case HANDLE_OPENURL:{
					String url = (String)msg.obj;
					if(!TextUtils.isEmpty(url)){
						ZenWebMarketDialog dialog = new ZenWebMarketDialog(context, url);
						dialog.show();
					}
					break;
				}
				case HANDLE_CMCCMUSIC:
					CMPurchaseHelper.finishCheck((String)msg.obj);
					break;
				// Acts only for one specific Config.gameId; every other game ignores this message.
				case HANDLE_TITANFALLOPENURL:
					if(Config.gameId.equals("30002")){
						helper.showWebView("http://www.gameportal.example/template/default/wap/30002.html");
					}
					break;
				case HANDLE_EXIT:{
					thirdPartySdk.exit();
					break;
				}
				// msg.obj must be a Boolean, which is passed as isAutoLogin to the native-facing
				// login.
				case HANDLE_LOGINREQUEST:{
					boolean isCache = (Boolean)msg.obj;
					login(isCache);
					break;
				}
				case HANDLE_GAMECENTEROPENURL:{
					String url = (String)msg.obj;
					BaseHelper.gotoBrowsers(url,context);
					break;
				}
				// arg1 carries ret from sendCheckNewUpdate, and obj carries that reply's JSON.
				case HANDLE_UPDATE:
					boolean forceUpdate = false;
					/**
					 * 1:非强制更新
					 * 2:强制更新
					 */
					if(msg.arg1 == 2){
						forceUpdate = true;
					}
					// A forced update without an SD card cannot proceed. The player gets only a
					// dialog whose button exits the game, and the method returns instead of
					// breaking.
					if(forceUpdate && !BaseHelper.isSdCardMounted()){
						String tip = context.getResources().getString(R.string.update_without_sdcard_tip);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								thirdPartySdk.exit();
							}
						};
						DialogHelper.showTipsDialog(context, tip, clickListener);
						return;
					}
					JSONObject json = (JSONObject)msg.obj;
					String url = json.optString("newUrl");
					String announce = json.optString("announce");
					String version = json.optString("newestVer");
					int autoInstall = json.optInt("auto"); //1 自动下载
					// The download link is newUrl with the built APK name appended.
					String apkName = helper.buildApkName(version, ThirdPartySdk.channel2nd);
					BaseHelper.log(TAG, url+apkName);
					/**
					 * 版本大于8
					 */
					if(Build.VERSION.SDK_INT > 8){
						if(helper.isApkExists(apkName)){
							helper.showInstallDialog(apkName, url+apkName,announce,
									forceUpdate,autoInstall);
						}else{
							UpdateHelper.update2rd(url+apkName,apkName,announce,forceUpdate,context,autoInstall);
						}
					}else {
						update(url+apkName, forceUpdate);
					}
					break;
				case HANDLE_ANDROIDPAY:{
					break;
				}
				// msg.obj is a JSON string. Its buyInfo object goes to the SDK, and the whole
				// original string is passed as a third argument. Failures are ignored here.
				case HANDLE_IAPPPAY: {
					String strPayKey = (String)msg.obj;
					JSONObject payInfo = BaseHelper.string2JSON(strPayKey);
					JSONObject info = payInfo.optJSONObject("buyInfo");
					String strPayInfo = info.toString();
					thirdPartySdk.pay(strPayInfo, new RequestListener() {
						@Override
						public void onError(ZenException e) {
						}

						@Override
						public void onComplete(String obj) {
							//弹绑定
							thirdPartySdk.showBindMobile(true);
						}
					}, (String)msg.obj);
					break;
				}
				case HANDLE_PAYREQUEST:{
					String payinfo = (String)msg.obj;
					pay(payinfo);
					break;
				}
				case HANDLE_LOGOUTREQUEST:{
					boolean showMessage = (Boolean)msg.obj;
					logout(showMessage);
					break;
				}
				case HANDLE_BIND:{
					try {
						AccountHelper.showBindMobile();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				//process the update percentage;
				case HANDLE_DOWNLOADUPDATEFILE_CHANGE:
					DialogHelper.updateProgress(msg.arg1);
					break;
				case HANDLE_DOWNLOADUPDATEFILE_SUCCESS:
					updateFinish();
					break;
				case HANDLE_DOWNLOADUPDATEFILE_FAIL:
					DialogHelper.hideLoading();
					BaseHelper.showToast("更新文件下载失败", context);
					break;
				// Moves a bound account's saved login onto its mobile number; msg.obj is {account,
				// mobileNum}. The preferences come from ZenContext when the SD card is mounted and
				// from private app storage otherwise, so both branches must use the same three
				// file names.
				case HANDLE_BINDACCOUNT:
					try {
						SharedPreferences pwdSp, accountSp, mobileSp;
						if(BaseHelper.isSdCardMounted()) {
							pwdSp = zenContext
									.getSharedPreferences("365_pwd_info");
							accountSp = zenContext
									.getSharedPreferences("365_recent_account");
							mobileSp = zenContext
									.getSharedPreferences("365_mobile_account");
						} else {
							pwdSp = context.getSharedPreferences("365_pwd_info",
									Context.MODE_PRIVATE);
							accountSp = context.getSharedPreferences("365_recent_account",
									Context.MODE_PRIVATE);
							mobileSp = context.getSharedPreferences(
									"365_mobile_account",Context.MODE_PRIVATE);
						}
						String[] dataArray = (String[])msg.obj;
						String account = dataArray[0];
						String mobileNum = dataArray[1];
						// The password is read before the old entry is deleted, so it carries over
						// to the mobile number.
						String pwd = pwdSp.getString(account, "");
						LoginUserInfo.getInstance().isMobileAccount = true;
						// delete old info
						List<String> accounts = LoginHelper.loadAccounts(context);
						accounts.remove(account);
						LoginHelper.deleteAccounts(context, accounts);
						LoginHelper.removePassword(pwdSp, account);
						// update pwdsp and account sp
						LoginHelper.saveRecentLogin(accountSp, mobileNum, pwd,false);

						// A new mobile number is saved with the old password. If the number is
						// already listed, the account previously tied to it is re-saved with its
						// own password before the number's password is overwritten.
						if(accounts.indexOf(mobileNum) < 0) {
							LoginHelper.saveAccounts(context, pwdSp, mobileNum, pwd);
						} else {
							String tempAccount = mobileSp.getString(mobileNum, "");
							String tempPwd = pwdSp.getString(mobileNum, "");
							if(!TextUtils.isEmpty(tempAccount) && !TextUtils.isEmpty(tempPwd)) {
								LoginHelper.saveAccounts(context, pwdSp, tempAccount, tempPwd);
							}
							LoginHelper.savePassword(pwdSp, mobileNum, pwd);
						}
						LoginHelper.saveMobileAccount(mobileSp, mobileNum, account);

						String tips = context.getString(R.string.mobile_bind_tips_2nd);
						// The format string takes the mobile number first, then the account.
						tips = String.format(tips, mobileNum, account);
						ZenDialog dialog = new ZenDialog(context,
								context.getString(R.string.bind_success_title),
								tips, "确 定", null);
						dialog.setCancelable(false);
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
			}
		}

	}
}

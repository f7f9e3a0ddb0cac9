/*
 * Shows a login screen, pre-fills the most recent account and password, and posts the entered
 * credentials to the login server, reporting the result to the listener held by the LoginUserInfo
 * singleton. onCreate picks the three preference stores and then runs initViews, initData and
 * initListeners. The shared accounts list feeds the dropdown popup and its adapter, and deletions
 * made there are written back in onPause. Account dialogs opened through AccountHelper report back
 * through LoginHandler, which updates the fields, the stored passwords and the recent-login
 * record, and may start a new login.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.android.ZenContext;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen whose state lives in the shared accounts list and the three preference stores;
 * LoginHandler and every listener here run on the main thread and change that state directly.
 */
public class LoginActivity extends Activity 
{	
	
	static final String TAG = "LoginActivity";
	protected EditText etAccount;
	protected EditText etPassword;
	protected ImageButton btnDropdown;
	protected ImageButton btnClear;
	protected ImageButton btnEditPassword;
	protected TextView tvEditAccount;
	protected TextView tvBindMobile;
	private PopupWindow mPopup;
	private View mPopupView;
	private ListView lvAccount;
	
	/**
	 * Account taken from recent_account in initData; a login with exactly this account counts as
	 * already saved.
	 */
	private String selectedAccount;
	/**
	 * Decided per attempt in loginAccount; when false after a successful login, the account is
	 * saved and put at the head of accounts.
	 */
	private boolean isSaved = false;
	/**
	 * Set when entries leave accounts (popup delete, account rename, mobile bind) so that onPause
	 * writes the shorter list back.
	 */
	private boolean isDeleted = false;

	private List<String> accounts;	// 该用户曾经保存过密码的已登录用户名
	private Context context;
	private AccountHelper helper;
	private AccountListAdapter adapter;
	/**
	 * Keyed by account name with the password as value, as the lookups pwdSp.getString(account,
	 * "") show.
	 */
	SharedPreferences pwdSp;
	/**
	 * Holds the recent_account and recent_password entries that initData uses to fill the fields.
	 */
	SharedPreferences accountSp;
	/**
	 * Maps a mobile number to an account name; written by saveMobileAccount and read when a bind
	 * succeeds.
	 */
	SharedPreferences mobileSp;
    
    boolean available = true;	// 是否启用手机登录和绑定相关的功能
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		LayoutInflater inflater = getLayoutInflater();
	    View view = inflater.inflate(R.layout.activity_login, null);
	    // The returned array gives the width and height used as the content's layout params just
	    // below.
	    int[] size = LoginHelper.setResizeContentView(this, view);
		setContentView(view,new RelativeLayout.LayoutParams(
		        size[0],                    
		        size[1]));

		context = LoginActivity.this;
		helper = new AccountHelper();
		// The handler is passed in so results from the account dialogs come back to this activity.
		helper.init(context, new LoginHandler());		
		
		// 获取Preference对象		
		if(BaseHelper.isSdCardMounted()) {
			// With an SD card mounted the stores come from the platform context; otherwise
			// app-private preferences with the same names are used.
			ZenContext zenContext = LannoRiaPlatform.getInstance().getZenContext();
			pwdSp = zenContext.getSharedPreferences("365_pwd_info");
			accountSp = zenContext.getSharedPreferences("365_recent_account");
			mobileSp = zenContext.getSharedPreferences("365_mobile_account");
			
		} else {
			pwdSp = getSharedPreferences("365_pwd_info", Context.MODE_PRIVATE);		
			accountSp = getSharedPreferences("365_recent_account", Context.MODE_PRIVATE);
			mobileSp = getSharedPreferences("365_mobile_account", Context.MODE_PRIVATE);
		}
		
		// Receives onComplete or onError for a login, a cancel click and a back press; it can be
		// null, so every use is checked.
		onLoginListener = LoginUserInfo.getInstance().getListener();
			
		// Order matters: initData writes into the views found by initViews, and initListeners
		// binds to those same views.
		initViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears any loading indicator that DialogHelper may still show when the screen returns to
		// the foreground.
		DialogHelper.hideLoading();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// 更新本地保存的账号列表
		if(isDeleted) {
			// Persists the in-memory list after deletions; the flag is cleared so that a later
			// pause with no new deletions writes nothing.
			LoginHelper.deleteAccounts(context, accounts);
			isDeleted = false;
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 matches the RegisterActivity launch. With returned data the new
		// credentials are logged in at once; without it the list is reloaded.
		if(requestCode == 1 && resultCode == 2){
			if(data != null){
				loginAccount(data.getStringExtra("account"), data.getStringExtra("password"));
			}else {
			    // 更新用户名自动填充列表
	            initData();
	            // The adapter exists only after the popup has been opened once, and initData
	            // replaced the list, so the adapter needs the new one.
	            if(adapter != null) {
	                adapter.setList(accounts);
	            }
			}
		}
	}

	/**
	 * find views
	 */
	private void initViews()
	{
		etAccount = (EditText) findViewById(R.id.et_login_account);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		btnDropdown = (ImageButton) findViewById(R.id.btn_dropdown);
		btnClear = (ImageButton) findViewById(R.id.btn_clear);
		btnEditPassword = (ImageButton) findViewById(R.id.btn_edit_password);

		tvEditAccount = (TextView) findViewById(R.id.tv_edit_account);
		tvBindMobile = (TextView) findViewById(R.id.tv_bind_mobile);
		
		// With phone features off, the password-edit, account-edit, bind and forgot-password
		// controls are hidden.
		if(!available)
		{
			btnEditPassword.setVisibility(View.GONE);
			tvEditAccount.setVisibility(View.GONE);
			tvBindMobile.setVisibility(View.GONE);
			findViewById(R.id.tv_forget_password).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_title)).setText(R.string.login);
	}
	
	/**
	 * loading data
	 */
	private void initData() 
	{
		// A fresh list object each time; initData can run again from onActivityResult.
		accounts = LoginHelper.loadAccounts(context);

		// 自动填充用户名
		String account = accountSp.getString("recent_account", "");
		String password = accountSp.getString("recent_password", "");
		etAccount.setText(account);
		etPassword.setText(password);
		selectedAccount = account;
		
		// A recent account missing from the saved list is saved with its password and put first,
		// e.g. recent "bob" with accounts ["amy"] gives ["bob","amy"].
		if (!TextUtils.isEmpty(account) && (accounts.isEmpty() || accounts.indexOf(account) < 0)) 
		{
			LoginHelper.saveAccounts(context, pwdSp, account, password);
			accounts.add(0, account);
		}

		if(!accounts.isEmpty())
		{
			btnDropdown.setVisibility(View.VISIBLE);
			btnClear.setVisibility(View.VISIBLE);
		}
		else
		{
			btnDropdown.setVisibility(View.GONE);
			btnClear.setVisibility(View.INVISIBLE);
		}
		
		// 根据用户资料设置编辑账号和绑定手机的可见性
		if(available)
		{
			// The edit-account link shows only for a user whose account was never modified and who
			// is not a mobile account.
			if(!LoginUserInfo.getInstance().isAccountModified && !LoginUserInfo.getInstance().isMobileAccount)
			{
				tvEditAccount.setVisibility(View.VISIBLE);
			}
			else 
			{
				tvEditAccount.setVisibility(View.GONE);
			}
			
			// Binding a phone is offered only to a non-mobile user who has a userId.
			if(!LoginUserInfo.getInstance().isMobileAccount && !TextUtils.isEmpty(LoginUserInfo.getInstance().userId))
			{
				tvBindMobile.setVisibility(View.VISIBLE);
			}
			else
			{
				tvBindMobile.setVisibility(View.GONE);
			}
		}
		
		// 根据下拉箭头的可见与否来重新设置账号编辑区域的Padding
        ViewTreeObserver vto = btnClear.getViewTreeObserver();
        // Widths are known only after layout, so padding is set in the first layout pass; isFirst
        // makes later passes do nothing.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	boolean isFirst = true;
            @Override
            public void onGlobalLayout() {
        		if( isFirst ){
        			isFirst = false;
	                if(btnDropdown.getVisibility() == View.GONE)
	                {
	                	etAccount.setPadding(5, 0, btnClear.getWidth(), 0);
	                }
	                else
	                {
	                	// Right padding keeps the text clear of the buttons, taking btnClear's
	                	// width as the width of each, e.g. width 40 gives 80 when the dropdown
	                	// shows and 40 when it is gone.
	                	etAccount.setPadding(5, 0, btnClear.getWidth() * 2, 0);
	                }
        		}
            }
        });
				
	}
	
	/**
	 * bind listeners
	 */
	private void initListeners() 
	{
		View.OnClickListener loginListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	        	// Reads the fields at click time, so picks from the popup or edits by hand are
	        	// both used.
	        	String account = etAccount.getText().toString();
	           	String password = etPassword.getText().toString();          	              	    
	            loginAccount(account, password);
			}
		};
		
		findViewById(R.id.btn_login).setOnClickListener(loginListener);
		
		// Finish current activity
		findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    if(onLoginListener != null) {
                    // A cancel is reported to the listener as an error with code -2 before the
                    // screen closes.
                    ZenException e = new ZenException(-2, "登录取消");
                    onLoginListener.onError(e);
                }
				finish();
			}
		});
		
		// Launch RegisterActivity
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(
						new Intent(context, RegisterActivity.class), 1);
			}
		});
				
		// 手机相关
		if(available)
		{
			// 找回密码
			findViewById(R.id.tv_forget_password).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A non-mobile user with a userId is sent to the second bind step instead of
					// the reset dialog.
					if (!LoginUserInfo.getInstance().isMobileAccount && !TextUtils.isEmpty(LoginUserInfo.getInstance().userId))
					{
						helper.showBindMobile2nd();
					}
					else
					{
						helper.showPasswordReset();
					}
				}
			});
			
			// 修改帐号
			tvEditAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helper.showAccountEdit();
				}
			});
			
			// 绑定手机
			tvBindMobile.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					helper.showBindMobile1st();
				}
			});
			
			// 修改密码
			btnEditPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helper.showPasswordEdit();
				}
			});	
		}
		
		// Pop
		btnDropdown.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// With nothing to list the popup is neither created nor shown.
				if(accounts == null || accounts.isEmpty()) 
				{
					return;
				}
						
				// 初始化PopupWindow
				if (mPopup == null) 
				{
					// Built only once; later clicks reuse it and rely on adapter.setList for
					// changes.
					initPopupWindow(v);
				}
				
				// 显示PopupWindow
				mPopup.showAsDropDown(etAccount, 0, 7);
			}
		});
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etAccount.setText("");
				etPassword.setText("");
				// Hidden only; the text watcher shows it again once text is typed.
				btnClear.setVisibility(View.INVISIBLE);
			}
		});
		
		etAccount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible only while the account field has text.
				if(s.toString().length() == 0){
					btnClear.setVisibility(View.INVISIBLE);
				}else{
					btnClear.setVisibility(View.VISIBLE);
				}
			}
						
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{}
			
			@Override
			public void afterTextChanged(Editable s) 
			{}
		});
	}
		
	/**
	 * 执行登录操作
	 * @param account
	 * @param password
	 */
	protected void loginAccount(final String account, final String password) 
	{
		// Both fields must be non-empty; otherwise a toast is shown and no request is sent.
		boolean isEmpty = TextUtils.isEmpty(account)||TextUtils.isEmpty(password);
		
		if(isEmpty) {
		    BaseHelper.showToast("用户名或密码不能为空", context);
		    return;
		}
		
		// On Android the default charset is UTF-8, so any non-ASCII character gives more bytes
		// than chars, e.g. "abc" is 3 bytes for 3 chars and passes, while a Chinese character
		// takes 3 bytes for 1 char and fails.
		boolean isChinese = account.getBytes().length > account.length() || password.getBytes().length > password.length();
		// The account may hold only ASCII letters, digits and '@'; the pattern's '*' also accepts
		// an empty string, but that case was rejected above.
		boolean isAccountHasSymbol = !account.matches("^[0-9a-zA-Z@]*");
		if (isChinese || isAccountHasSymbol) {
			BaseHelper.showToast("无效的用户名或密码", context);
		} else {
            // 是否需要更新用户保存信息
            if (account.equals(selectedAccount)) {
                // Matching the pre-filled account or any entry in accounts marks the credentials
                // as already stored, so success will not save them again.
                isSaved = true;
            } else if(!accounts.isEmpty()) {
                isSaved = accounts.indexOf(account) >= 0;
            }
    
            // LoginHelper builds the parameters, which are posted asynchronously; the callbacks
            // below run on completion or failure.
            NetworkParameters params = LoginHelper.getLoginParams(context, false, account, password);
    		AsyncZenRunner.request(NetworkConfig.MOBILE_LOGIN_SERVER, params, "POST", new RequestListener() 
    		{
    			
                @Override
                public void onError(ZenException e) 
                {
                	// A network failure reaches the listener and also shows a toast through the
                	// platform's message handler.
                	BaseHelper.log(TAG, e.toString());
                    if(onLoginListener != null) 
                    {
                        onLoginListener.onError(e);
                    }
                    BaseHelper.log(TAG, e.toString());
                    LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_TOAST, "登录失败, 请检查您的网络配置");
                }
    
                @Override
                public void onComplete(String response) 
                {
                	try
                	{
                		JSONObject json = new JSONObject(response);
                		// optInt gives 0 when ret is missing, so a reply without ret takes the
                		// failure branch.
                		int ret = json.optInt("ret");
    
    					if (ret == 1) {// success
							
							// The user info is stored in the singleton before the listener is
							// told, so the listener sees the new user.
							LoginUserInfo.getInstance().setJsonUserInfo(json);

							// A new account is saved and prepended, and the popup list refreshes
							// if it was already built.
							if (!isSaved) {
								LoginHelper.saveAccounts(context, pwdSp, account, password);
		                        accounts.add(0, account);	
		                        if(adapter != null){
		                            adapter.setList(accounts);
		                        }
		                        isSaved = false;
							}
    						
							// Recording the recent login makes initData pre-fill these credentials
							// next time.
							LoginHelper.saveRecentLogin(accountSp, account, password, false);
							if (onLoginListener != null) {
								onLoginListener.onComplete(response);
							}
    							
							LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_TOAST, "欢迎你, " + json.optString("accountName"));
							finish(); // finish current activity
						} 
                		else if(ret != 1)// failed
						{
							// The server's data field is used both as the exception message and as
							// the toast text.
							String data = json.optString("data");
                    		ZenException e = new ZenException(ret, data);
                            if(onLoginListener != null) 
                            {
                                onLoginListener.onError(e);
                            }
    					BaseHelper.log(TAG, e.toString());
    					LannoRiaPlatform.getInstance().sendMessage(LannoRiaPlatform.ZenHandler.HANDLE_TOAST, data);
    				}
                		
                		BaseHelper.log(TAG, json.toString());
    				
    			} catch (JSONException e) {
    				// A reply that is not valid JSON is reported to the listener only; no toast is
    				// shown and the screen stays open.
    				e.printStackTrace();
    				if (onLoginListener != null) {
    					onLoginListener.onError(new ZenException("登录服务器返回异常，请您稍后重试"));
    				}
    			}
    		}
    	});
		}
	}
	
	protected void initPopupWindow(View v) 
	{
		mPopupView = getLayoutInflater().inflate(R.layout.popup_window, null);
		// The popup is as wide as the account field and half the screen height tall, e.g. 1920
		// pixels gives 960; the content view set next replaces v, and focusable lets it take
		// touches and the back key.
		mPopup = new PopupWindow(v, etAccount.getWidth(), getResources().getDisplayMetrics().heightPixels / 2);
		mPopup.setFocusable(true);
		mPopup.setContentView(mPopupView);
		initPopupList();
	}

	private void initPopupList() 
	{
		lvAccount = (ListView) mPopupView.findViewById(R.id.lv_popup);
		
		// set list
		lvAccount.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new AccountListAdapter(accounts);
		
		// 自动调整列表位置
		String account = accountSp.getString("recent_account", "");
		// The recent account moves to the top, e.g. ["a","b","c"] with recent "c" becomes
		// ["c","a","b"].
		if (accounts.contains(account) && accounts.indexOf(account) != 0)
		{
			accounts.remove(account);
			accounts.add(0, account);
		}
		
		// 删除事件监听
		adapter.setListener(new AccountListAdapter.DeleteListener() {
			
			@Override
			public void onDelete(int position) {
				// After removal the next entry shifts into position, so deleting the selected row
				// fills that next account, e.g. [a,b,c] with b selected gives [a,c] and fills c;
				// deleting the selected last row clears the fields.
				String account = accounts.remove(position);
				// 自动填充账号密码
				if(position == adapter.getSelected()){
					if(position < accounts.size()){
						etAccount.setText(accounts.get(position));
						etPassword.setText(pwdSp.getString(accounts.get(position), ""));
					}else{
						etAccount.setText("");
						etPassword.setText("");
					}
				}
				
				// The stored password goes at once, while the list itself is persisted later in
				// onPause through isDeleted.
				LoginHelper.removePassword(pwdSp, account);
				
				adapter.setList(accounts);
				
				isDeleted = true;
				
				// With no accounts left the popup closes, the dropdown hides and the right padding
				// shrinks to one button width.
				if (accounts.isEmpty()){
					onPopupDismiss();	
					etAccount.setPadding(5, 0, btnDropdown.getWidth(), 0);
					btnDropdown.setVisibility(View.GONE);
				}
			}
		});
		
		lvAccount.setAdapter(adapter);
		
		lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The account comes from the row's ViewHolder and the password from pwdSp under
				// that account name.
				AccountListAdapter.ViewHolder holder = (AccountListAdapter.ViewHolder) view.getTag();
				String account = holder.tvAccount.getText().toString();
				etAccount.setText(account);
				etPassword.setText(pwdSp.getString(account, ""));
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();				
				onPopupDismiss();
				btnClear.setVisibility(View.VISIBLE);
				
		    	// 根据所选账号和用户资料设置修改密码、编辑账号和绑定手机的可见性
		    	if(available)
		    	{
		    		// Controls depend on whether the chosen account is the logged-in user's
		    		// account or mobile number; any other account gets neither edit nor bind.
		    		if(!account.equals(LoginUserInfo.getInstance().account) && !account.equals(LoginUserInfo.getInstance().mobile))
			    	{
		    			if(LoginUserInfo.getInstance().isMobileAccount)
		    			{
		    				btnEditPassword.setVisibility(View.VISIBLE);
		    			}
		    			else 
		    			{
							btnEditPassword.setVisibility(View.GONE);
						}
			    		
			    		tvEditAccount.setVisibility(View.GONE);
			    		tvBindMobile.setVisibility(View.GONE);
			    	}
			    	else 
			    	{
			    		btnEditPassword.setVisibility(View.VISIBLE);
			    		
			    		if(!LoginUserInfo.getInstance().isAccountModified && !LoginUserInfo.getInstance().isMobileAccount)
						{
							tvEditAccount.setVisibility(View.VISIBLE);
						}
						
						if(!LoginUserInfo.getInstance().isMobileAccount)
						{
							tvBindMobile.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	protected void onPopupDismiss() 
	{
		// The popup may not exist yet if the dropdown was never clicked.
		if (mPopup != null && mPopup.isShowing())
			mPopup.dismiss();
	}

	/**
	 * Set once in onCreate from LoginUserInfo.
	 */
	private RequestListener onLoginListener;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, not a key repeat, notifies the listener; the super call then handles
		// the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    if(onLoginListener != null) {
		    		ZenException e = new ZenException(String.valueOf(1));
                    onLoginListener.onError(e);
		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Gets results from AccountHelper's dialogs; for every case handled here msg.obj is a String
	 * array of two values.
	 */
	public class LoginHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                // 账号修改成功，重新登录
                case 1:
                {
                    BaseHelper.showToast("修改帐户成功, 正在为您重新登录...", context);
                    // data[0] is the old name and data[1] the new one; the password is read under
                    // the old name before that entry is removed, and since the new name is not in
                    // accounts the login that follows saves it.
                    String[] data = (String[]) msg.obj;
                    String old = data[0];
                    String account = data[1];
                    String password = pwdSp.getString(old, "");
                    
                    accounts.remove(old);
                    LoginHelper.removePassword(pwdSp, old);
                    isDeleted = true;
                        
                    etAccount.setText(account);
                    loginAccount(account, password);
                }
                break;
                // 密码重置成功
                case 4:
                {
                    // A password reset fills and stores the mobile and the new password but does
                    // not log in.
                    DialogHelper.hideLoading();
                    Toast.makeText(context, context.getString(R.string.password_reset_success), Toast.LENGTH_LONG).show();
                    String[] data = (String[]) msg.obj;
                    String mobile =  data[0];
                    String password = data[1];
                    
                    etAccount.setText(mobile);
                    etPassword.setText(password);
                    
                    LoginHelper.savePassword(pwdSp, mobile, password);
                    LoginHelper.saveRecentLogin(accountSp, mobile, password, false);
                }
                break;
                // 密码修改成功
                case 5:
                {
                    DialogHelper.hideLoading();
                    BaseHelper.showToast(context.getString(R.string.password_edit_success), context);
                    
                    String[] data = (String[]) msg.obj;
                    String account = data[0];
                    String password = data[1];
                    
                    // A mobile account's password is stored under its mobile number, not under the
                    // account name in data[0].
                    if(LoginUserInfo.getInstance().isMobileAccount)
                    {
                        LoginHelper.savePassword(pwdSp, LoginUserInfo.getInstance().mobile, password);
                        LoginHelper.saveRecentLogin(accountSp, LoginUserInfo.getInstance().mobile, password, false);
                    } 
                    else 
                    {
                        LoginHelper.savePassword(pwdSp, account, password);
                        LoginHelper.saveRecentLogin(accountSp, account, password, false);
                    }
                    
                    etPassword.setText(password);
                }
                break;
                // 绑定手机成功
                case LannoRiaPlatform.ZenHandler.HANDLE_BINDACCOUNT:
                {
                    try 
                    {
                        // The username's entry is replaced by the mobile number and keeps the
                        // username's password.
                        String[] data = (String[]) msg.obj;
                        String username = data[0];
                        String mobile = data[1];
                        String password = pwdSp.getString(username, "");
                                                
                        LoginUserInfo.getInstance().isMobileAccount = true;
                        accounts.remove(username);
                        isDeleted = true;
                        
                        etAccount.setText(mobile);
                        etPassword.setText(password);

                        tvEditAccount.setVisibility(View.GONE);
                        tvBindMobile.setVisibility(View.GONE);
                        
                        LoginHelper.removePassword(pwdSp, username);
                        LoginHelper.saveRecentLogin(accountSp, mobile, password, false);
                        
                        // If the mobile is new it is saved and prepended; otherwise the account it
                        // was linked to in mobileSp is saved with the mobile's old password and
                        // appended if absent, before the mobile's password is overwritten.
                        if(accounts.indexOf(mobile) < 0)
                        {    
                            LoginHelper.saveAccounts(context, pwdSp, mobile, password);
                            accounts.add(0, mobile);
                        }
                        else
                        {
                            String mobileAccount = mobileSp.getString(mobile, "");
                            String mobilePassword = pwdSp.getString(mobile, "");
                            if(!TextUtils.isEmpty(mobileAccount) && !TextUtils.isEmpty(mobilePassword))
                            {
                                LoginHelper.saveAccounts(context, pwdSp, mobileAccount, mobilePassword);
                            }
                            
                            LoginHelper.savePassword(pwdSp, mobile, password);
                            if(!TextUtils.isEmpty(mobileAccount) && accounts.indexOf(mobileAccount) < 0)
                            {
                                accounts.add(accounts.size(), mobileAccount);
                            }
                        }
                        
                        // The mobile now maps to the bound username, and the success tip is filled
                        // with the mobile and then the username.
                        LoginHelper.saveMobileAccount(mobileSp, mobile, username);
                        
                        String content = context.getString(R.string.mobile_bind_tips_2nd);
                        content = String.format(content, mobile, username);
                        ZenDialog dialog = new ZenDialog(context, context.getString(R.string.bind_success_title), 
                                content, "确 定", null);
                        dialog.setCancelable(false);
                        dialog.show();
                    } 
                    catch (Exception e)
                    {
                        // Any failure here, such as msg.obj not being a String array, is only
                        // printed, and the steps before it stay in effect.
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
	
}

/*
 * Runs the account registration screen: it inflates a resized layout, checks the typed account and
 * password locally, then posts a signed registration request. A success reply returns the account
 * and password to the calling activity under result code 2 and closes the screen. A failure reply
 * shows the server's message. onCreate must set the content view before initViews looks up the
 * edit fields, and the click handlers read those fields later.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.thirdparty.ThirdPartySdk;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    protected static final String TAG = "365you";
    ImageView avatar;
    Context context;
    protected EditText etAccount;
    protected EditText etPassword;
    String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = getLayoutInflater().inflate(R.layout.activity_register, null);
        // The helper returns the content size as a two-element array, width first and height
        // second. That size becomes the fixed layout size of the content view.
        int[] size = LoginHelper.setResizeContentView(this, v);
        setContentView(v, new RelativeLayout.LayoutParams(size[0], size[1]));
        // The toasts shown by the click handlers and the request callbacks use this context.
        context = this;
        initViews();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because findViewById needs the inflated layout to find the
     * three buttons.
     */
    private void initListeners() {
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAccount.setText("");
                etPassword.setText("");
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = etAccount.getText().toString();
                final String password = etPassword.getText().toString();
                boolean isEmpty = TextUtils.isEmpty(account) || TextUtils.isEmpty(password);
                // non-ASCII characters take more than one byte each
                boolean isChinese = account.getBytes().length > account.length() || password.getBytes().length > password.length();
                // matches() has to cover the whole string, so "ab_1" fails on the underscore. An
                // empty account would pass this test, but isEmpty already rejects it.
                boolean isAccountHasSymbol = !account.matches("^[0-9a-zA-Z]*");
                if (isEmpty || isChinese || isAccountHasSymbol) {
                    BaseHelper.showToast("无效的用户名或密码", context);
                    return;
                }
                NetworkParameters params = new NetworkParameters();
                params.add("username", account);
                params.add("pwd", password);
                // The signature input is built while params holds only username and pwd. The
                // fields added below are therefore not part of what is hashed twice with MD5, and
                // moving those add calls above this line would change the signature.
                String sign = BaseHelper.md5(BaseHelper.md5(params.buildSign()));
                params.add("icon", "1");
                params.add("channel", ThirdPartySdk.channel);
                params.add("gameId", Config.gameId);
                params.add("sign", sign);
                params.add("imei", Config.imei);
                requestHttpPost(NetworkConfig.REGISTER_SERVER, params, new RequestListener() {
                    @Override
                    public void onError(ZenException e) {
                        // Network or transport failures are logged here and then passed to the
                        // shared error handler.
                        BaseHelper.log(TAG, e.getErrorMessage());
                        AccountHelper.onHttpError();
                    }

                    @Override
                    public void onComplete(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt returns 0 when "ret" is missing or not a number, so such
                            // replies go down the failure branch.
                            int ret = json.optInt("ret");
                            if (ret == 1) {
                                // The toast is posted to the UI thread, whichever thread runs this
                                // callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseHelper.showToast("注册成功", context);
                                    }
                                });
                                Intent data = new Intent();
                                data.putExtra("account", account);
                                data.putExtra("password", password);
                                // The caller gets result code 2 together with the account and
                                // password, so it can fill in the login fields or log in.
                                setResult(2, data);
                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the server's "data" text is shown as the
                                        // message. If the key is missing, optString gives an empty
                                        // string.
                                        BaseHelper.showToast(json.optString("data"), context);
                                    }
                                });
                            }
                            BaseHelper.log(TAG, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON is reported the same way as a network
                            // error.
                            AccountHelper.onHttpError();
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        etAccount = (EditText) findViewById(R.id.et_register_account);
        etPassword = (EditText) findViewById(R.id.et_register_password);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.register);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Every request from this screen is sent as a POST through the asynchronous runner, and the
     * result comes back to the listener.
     */
    private void requestHttpPost(String url, NetworkParameters params, RequestListener listener) {
        AsyncZenRunner.request(url, params, "POST", listener);
    }
}

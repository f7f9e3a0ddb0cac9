package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        View v = getLayoutInflater().inflate(R.layout.activity_register, (ViewGroup) null);
        int[] size = LoginHelper.setResizeContentView(this, v);
        setContentView(v, new RelativeLayout.LayoutParams(size[0], size[1]));
        this.context = this;
        initViews();
        initListeners();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initListeners() {
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                RegisterActivity.this.etAccount.setText("");
                RegisterActivity.this.etPassword.setText("");
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                final String account = RegisterActivity.this.etAccount.getText().toString();
                final String password = RegisterActivity.this.etPassword.getText().toString();
                boolean isErr1 = TextUtils.isEmpty(account) || TextUtils.isEmpty(password);
                // non-ASCII characters take more than one byte each
                boolean isErr2 = account.getBytes().length > account.length() || password.getBytes().length > password.length();
                boolean isErr3 = !account.matches("^[0-9a-zA-Z]*");
                if (isErr1 || isErr2 || isErr3) {
                    BaseHelper.showToast("无效的用户名或密码", RegisterActivity.this.context);
                    return;
                }
                NetworkParameters params = new NetworkParameters();
                params.add("username", account);
                params.add("pwd", password);
                String sign = BaseHelper.md5(BaseHelper.md5(params.buildSign()));
                params.add("icon", "1");
                params.add("channel", ThirdPartySdk.channel);
                params.add("gameId", Config.gameId);
                params.add("sign", sign);
                params.add("imei", Config.imei);
                RegisterActivity.this.requestHttpPost(NetworkConfig.REGISTER_SERVER, params, new RequestListener() {
                    @Override // com.lannoria.platform.common.RequestListener
                    public void onError(ZenException e) {
                        BaseHelper.log("365you", e.getErrorMessage());
                        AccountHelper.onHttpError();
                    }

                    @Override // com.lannoria.platform.common.RequestListener
                    public void onComplete(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.optInt("ret");
                            if (ret == 1) {
                                RegisterActivity.this.runOnUiThread(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        BaseHelper.showToast("注册成功", RegisterActivity.this.context);
                                    }
                                });
                                Intent data = new Intent();
                                data.putExtra("account", account);
                                data.putExtra("password", password);
                                RegisterActivity.this.setResult(2, data);
                                RegisterActivity.this.finish();
                            } else {
                                final JSONObject json2 = json;
                                RegisterActivity.this.runOnUiThread(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        BaseHelper.showToast(json2.optString("data"), RegisterActivity.this.context);
                                    }
                                });
                            }
                            BaseHelper.log("365you", json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AccountHelper.onHttpError();
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        this.etAccount = (EditText) findViewById(R.id.et_register_account);
        this.etPassword = (EditText) findViewById(R.id.et_register_password);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.register);
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void requestHttpPost(String url, NetworkParameters params, RequestListener listener) {
        AsyncZenRunner.request(url, params, "POST", listener);
    }
}

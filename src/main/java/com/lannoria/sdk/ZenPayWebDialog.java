/*
 * Shows an order payment page in a WebView that fills 90% of the screen and acts on calls the page
 * makes through a JavaScript object. Success and failure go straight to the pay listener held by
 * the PurchaseHelper singleton. Requests for SDK or SMS payment carry order JSON, which is parsed
 * and handed to PurchaseHelper together with the order. Closing is routed through the WebView's
 * thread, and the back key walks the page history before it dismisses the dialog.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.thirdparty.pay.PurchaseHelper;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ZenPayWebDialog extends Dialog {
	private Context context;
    private ProgressDialog mProgress;
    private String mUrl;
    private WebView mWebView;
    private LinearLayout content;
    /**
     * The listener is taken from PurchaseHelper once, in the constructor, so this dialog does not
     * see any later change there.
     */
    private RequestListener payListener;
    private PayOrderInfo payInfo;
    public ZenPayWebDialog(Context context, String url, PayOrderInfo payInfo) {
        super(context);
        this.context = context;
        this.payInfo = payInfo;
        mUrl = url;
        payListener = PurchaseHelper.getInstance().getPayListener();
        BaseHelper.log("WebView", url);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = new ProgressDialog(getContext());
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setMessage("Loading...");
        
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(0, 0);
        
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        setUpWebView();
        DisplayMetrics dMetrics = getContext().getApplicationContext().getResources()
                .getDisplayMetrics();
        addContentView(content, new FrameLayout.LayoutParams((int) (dMetrics.widthPixels*0.9), (int)(dMetrics.heightPixels*0.9)));
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ZenWebViewClient());
        // The page calls DismissJavaScriptInterface methods through the object named dismiss.
        mWebView.addJavascriptInterface(new DismissJavaScriptInterface(), "dismiss");
        mWebView.loadUrl(mUrl);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        content.addView(mWebView);
    }
    
    class DismissJavaScriptInterface {
    	/**
    	 * Closes the dialog without stepping back through page history.
    	 */
    	public void onDismiss(){
    		dismissOnUiThread();
    	}
    	
    	public void onPaySucceed() {
    		// Reports success to the pay listener with the order built from payInfo, and leaves
    		// the dialog open.
    		payListener.onComplete(PurchaseHelper.getInstance().buildPayInfo(payInfo));
    	}
    	
    	public void onPayFailed() {
    		payListener.onError(new ZenException("支付未完成"));
    	}
    	
    	/**
    	 * Closes the dialog first, then passes the parsed order JSON to PurchaseHelper for SDK
    	 * payment. JSON that string2JSON returns as null is reported as an order error.
    	 */
    	public void onPaySDK(int sdktype, String json) {
    		dismissOnUiThread();
    		JSONObject obj = BaseHelper.string2JSON(json);
    		if (obj == null) {
    			payListener.onError(new ZenException(context.getResources().getString(R.string.pay_order_error)));
			} else {
				PurchaseHelper.getInstance().paySDK(payInfo, obj);
			}
    	}
    	
    	/**
    	 * Unlike onPaySDK, this leaves the dialog open and passes smstype on with the parsed JSON.
    	 */
    	public void onPaySMS(int smstype, String json) {
    		JSONObject obj = BaseHelper.string2JSON(json);
			if (obj == null) {
				payListener.onError(new ZenException(context.getResources().getString(R.string.pay_order_error)));
			} else {
				PurchaseHelper.getInstance().initSMS(payInfo,smstype, obj);
			}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here: it steps back through page history or, when none
        // is left, dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWebView(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 页面的调用在 JavaScript 桥接线程上, 而 WebView 和对话框只能在主线程上操作
    private void dismissOnUiThread() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                dismissWebView(false);
            }
        });
    }
    
    /**
     * Calls from the page pass goBack as false, so they always close the dialog.
     */
    private void dismissWebView(boolean goBack) {
    	
    	if(mWebView!=null){
    		mWebView.stopLoading();
    	}
    	
        dismissProgress();
        if (mWebView.canGoBack() && goBack) {
            mWebView.goBack();
        } else {
            dismiss();
        }
    }

    public class ZenWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A progress spinner covers each page load and is hidden when the page finishes or
            // fails, or when the dialog stops.
            mProgress.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissProgress();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hiding the spinner here keeps it from staying on screen after the dialog stops.
        dismissProgress();
    }

    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}

/*
 * Shows a payment page in a WebView that fills 90% of the screen and lets the page report back
 * through a JavaScript object. When the page sends a result, onAndroidResult stores it in the
 * static ret and calls cancel(). That runs the cancel listener built in the constructor, which
 * maps ret to a toast or to one of the two caller listeners and then clears ret. The static type,
 * set by the last constructor, changes how the dialog closes and which listener fires when there
 * is no result. Because ret and type are static, every instance shares them.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

@SuppressLint("SetJavaScriptEnabled")
public class ZenPayDialog extends Dialog {

	public ZenPayDialog(Context context, String url, OnCancelListener listener, final OnCancelListener listener2) {
		// The dialog is built as not cancelable, so the framework's back-key and outside-touch
		// cancel are off. The listener below runs only when code calls cancel(), and it decides
		// the outcome from the static ret and type.
		super(context, false, new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseHelper.log("pay", "ret="+ret);
				// A ret of "1" or "0" shows a toast, "2" goes to the first listener, "3" goes to
				// the second listener, and any other value does nothing.
				if (!TextUtils.isEmpty(ret)) {
					if (ret.equals("1")) {
						BaseHelper.showToast("恭喜您购买成功，谢谢您对我们的支持", context);
					} else if (ret.equals("0")) {
						BaseHelper.showToast("很遗憾，购买未完成", context);
					} else if (ret.equals("2")) {
						if (listener != null) {
							listener.onCancel(dialog);
						}
					} else if (ret.equals("3")){
						if (listener2 != null) {
							listener2.onCancel(dialog);
						}
					}
				} else {
					// With no result, only type 2001 calls the second listener, and type is
					// cleared only when that listener exists.
					if (!TextUtils.isEmpty(type) && type.equals("2001")){
						if (listener2 != null) {
							listener2.onCancel(dialog);
							type = null;
						}

					}
				}
				
				// ret is cleared so the next cancel does not see a stale result.
				ret = null;
			}
		});
		mUrl = url;
		BaseHelper.log("WebView", url);
	}
	
	public ZenPayDialog(Context context, String url, String payInfo, OnCancelListener listener, final OnCancelListener listener2, RequestListener listener3) {
		this(context, url, listener, listener2);
		// This RequestListener gets completion or error from the page's result and is separate
		// from the two cancel listeners.
		this.listener = listener3;
		mPayInfo = payInfo;
	}
	
	private String mPayInfo;
	public ZenPayDialog(Context context, String url,String payInfo, OnCancelListener listener, final OnCancelListener listener2, RequestListener listener3, String type) {
		this(context, url, payInfo,listener, listener2, listener3);
		// Because type is static, it applies to every instance until the cancel listener clears it
		// or another constructor replaces it.
		ZenPayDialog.type = type;
	}
	
    private ProgressDialog mProgress;
    private String mUrl;
    private WebView mWebView;
    private LinearLayout content;
    private RequestListener listener;
    /**
     * ret holds the last result the page reported, and type holds the mode set by the last
     * constructor that took one.
     */
    public static String ret;
    public static String type;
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
        // The dialog takes 90% of each screen dimension, so a 1080 by 1920 display gives 972 by
        // 1728.
        addContentView(content, new FrameLayout.LayoutParams((int) (dMetrics.widthPixels*0.9), (int)(dMetrics.heightPixels*0.9)));
    }

    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ZenWebViewClient());
        // The page calls the DismissJavaScriptInterface methods through the JavaScript object
        // named dismiss.
        mWebView.addJavascriptInterface(new DismissJavaScriptInterface(), "dismiss");
        mWebView.loadUrl(mUrl);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        content.addView(mWebView);
    }
    
    class DismissJavaScriptInterface {
    	public void clickOnAndroid(){
    		dismissWebView(false);
    	}
    	
    	/**
    	 * The result is stored before cancel() so that the cancel listener from the constructor
    	 * reads it. Then "1" reports completion with mPayInfo, and "0" reports an error with code
    	 * 0.
    	 */
    	public void onAndroidResult(String result) {
    		ret = result;
    		cancel();
    		if (!TextUtils.isEmpty(ret)) {
    			if (ret.equals("1")) {
    				listener.onComplete(mPayInfo);
				} else if (ret.equals("0")) {
					ZenException e = new ZenException(0, "购买未完成");
					listener.onError(e);
				}
    		}
    		
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through page history; with no history left, it closes the
        // dialog, and the key still passes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWebView(true);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void dismissWebView(boolean goBack) {
    	
    	if(mWebView!=null){
    		mWebView.stopLoading();
    	}
    	
        dismissProgress();
        if (mWebView.canGoBack() && goBack) {
            mWebView.goBack();
        } else if(!TextUtils.isEmpty(ZenPayDialog.type) && ZenPayDialog.type.equals("2001")){
			cancel();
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
        dismissProgress();
    }

    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}

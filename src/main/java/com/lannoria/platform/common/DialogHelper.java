package com.lannoria.platform.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框工具类。
 *
 * 封装了一次性使用到的对话框。
 */
public class DialogHelper {
	/**
	 * Holds only the most recent loading dialog; each showLoading overwrites it without closing
	 * the previous one, so hideLoading closes only the last one shown.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * Shared by showDialog and showSingleButtonDialog, so at most one of them is on screen at a
	 * time through this class.
	 */
	private static AlertDialog dialog;
	
	/**
	 * 显示加载中。\n
	 * 采用默认说明文字“正在加载...”
	 * @param context 上下文
	 */
	public static void showLoading(Context context) {
		showLoading(context, "正在加载...");
	}

	/**
	 * 显示加载中。\n
	 * 采用默认按下返回键可以取消加载的说明
	 * @param context 上下文
	 * @param loadingTips 加载提示文字
	 */
	public static void showLoading(Context context, String loadingTips) {
		showLoading(context, loadingTips, true);
	}
	
	/**
	 * 显示加载中。\n
	 * @param context 上下文
	 * @param loadingTips 加载提示文字
	 * @param cancelable 是否允许点击返回键取消加载
	 */
	public static void showLoading(Context context, String loadingTips, boolean cancelable) {
		// Any dialog still referenced here is replaced, not closed, so callers should pair each
		// show with hideLoading.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(loadingTips);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	/**
	 * 显示加载中。\n
	 * 
	 * @param context 上下文
	 * @param loadingTips 加载提示文字
	 */
	public static void showLoading(Context context, String loadingTips, DialogInterface.OnCancelListener cancelListener) {
		// Always cancelable, so back press runs cancelListener; hideLoading also calls cancel(),
		// which fires the same listener.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(loadingTips);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
	}

	/**
	 * 显示加载百分比。\n
	 * 加载过程中没有取消加载的选项
	 * @param context 上下文
	 * @param loadingTips 加载提示文字
	 */
	public static void showLoadingPercent(Context context, String loadingTips) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(loadingTips);
		progressDialog.setIndeterminate(false);
		// Range is 0 to 100, so updateProgress expects a percent, e.g. 45 fills 45 of 100.
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		// Not cancelable, so only hideLoading can close it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * 更新加载进度
	 * @param percent 百分比
	 */
	public static void updateProgress(int percent) {
		// Calls made before any showLoading, or after hideLoading, are ignored.
		if (progressDialog != null) {
			progressDialog.setProgress(percent);
		}
	}
	
	/**
	 * 隐藏加载中。
	 */
	public static void hideLoading() {
		if (progressDialog != null) {
			// cancel() rather than dismiss() so an OnCancelListener set by showLoading is also
			// notified.
			progressDialog.cancel();
			// Cleared so later updateProgress or hideLoading calls become no-ops.
			progressDialog = null;
		}
	}
	
	/**
	 * 提示用户对话框。
	 * 按任意键后消失。
	 * @param context 上下文
	 * @param strTitle 标题
	 * @param strText 显示消息
	 * @param positiveListener 按下确定按钮的回调
	 */
	public static void showDialog(Context context, String strTitle, String strText, 
			DialogInterface.OnClickListener positiveListener) {
		// Passes a null negative listener; the wrapper in the full overload skips the callback in
		// that case.
		showDialog(context, strTitle, strText, "确 认", "取 消", positiveListener, null);
	}
	
	/**
	 * 警告用户对话框。
	 * 按任意键后消失。
	 * @param context 上下文
	 * @param showText 显示消息
	 * @param positiveListener 按下确定按钮的回调
	 */
	public static void showTipsDialog(Context context, String showText, 
			DialogInterface.OnClickListener positiveListener) {
		// Built on its own and never stored in the shared field, so it can stack on top of other
		// dialogs and isShowing() does not see it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("提 示");
		dialog.setMessage(showText);
		dialog.setPositiveButton("确 认", positiveListener);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 显示一个双按钮的对话框。
	 * @param context 上下文
	 * @param strTitle 标题
	 * @param strText 显示消息
	 * @param positiveText 确认按钮文字
	 * @param negativeText 取消按钮文字
	 * @param positiveListener 按下确定按钮的回调
	 * @param negativeListener 按下确取消按钮的回调
	 */
	public static void showDialog(Context context, String strTitle, String strText, 
			String positiveText, String negativeText, 
			DialogInterface.OnClickListener positiveListener, 
			final DialogInterface.OnClickListener negativeListener) {
		// While a shared dialog is visible, new requests are dropped silently, including their
		// listeners.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new AlertDialog.Builder(context)
			.setTitle(strTitle)
			.setMessage(strText)
			.setPositiveButton(positiveText, positiveListener)
			.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissed before the caller's callback, so the callback may open another
					// shared dialog without being rejected.
					dialog.dismiss();
					if (negativeListener != null) {
						negativeListener.onClick(dialog, which);
					}
				}
			})
			.create();
			// Not cancelable, so the user must press one of the buttons.
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	public static void showSingleButtonDialog(Context context, String strTitle, String strText, 
			String positiveText, DialogInterface.OnClickListener positiveListener) {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new AlertDialog.Builder(context)
			.setTitle(strTitle)
			.setMessage(strText)
			.setPositiveButton(positiveText, positiveListener)
			.create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	/**
	 * Reports only the shared two- or single-button dialog, not loading or tips dialogs.
	 */
	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
}

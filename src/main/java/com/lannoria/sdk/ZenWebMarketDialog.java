/*
 * Shows a page in a ZenPayDialog, passing null for its two other arguments.
 */
package com.lannoria.sdk;

import android.content.Context;

/**
 * 游戏内的网页对话框
 */
public class ZenWebMarketDialog extends ZenPayDialog {

	public ZenWebMarketDialog(Context context, String url) {
		super(context, url, null, null);
	}
}

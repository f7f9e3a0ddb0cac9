/*
 * Reads the screen height in pixels from the context's display metrics.
 */
package com.lannoria.util;

import android.content.Context;

public class Util {

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}

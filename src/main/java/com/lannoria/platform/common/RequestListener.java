/*
 * Callback pair for one request: onComplete receives the response body, and onError receives the
 * failure as a ZenException.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.exception.ZenException;

public interface RequestListener {
	void onComplete(String response);

	void onError(ZenException e);
}

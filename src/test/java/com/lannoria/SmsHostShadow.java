package com.lannoria;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's host has no SMS service behind SmsManager.divideMessage; this shadow splits the
 * text into parts of 70 characters as a phone does for Chinese text, and keeps the rest of
 * ShadowSmsManager.
 */
@Implements(SmsManager.class)
public class SmsHostShadow extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		// Splits into pieces of at most 70 characters: 150 characters give 70, 70 and 10, and
		// empty text gives an empty list.
		for (int i = 0; i < text.length(); i += 70) {
			parts.add(text.substring(i, Math.min(text.length(), i + 70)));
		}
		return parts;
	}
}

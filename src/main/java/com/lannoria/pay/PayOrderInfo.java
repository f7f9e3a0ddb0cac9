/*
 * Parses a JSON order string into public fields read under the key constants below. wellDefined is
 * set only when parsing finishes without a JSONException.
 */
package com.lannoria.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderInfo {
	public static final String PRODUCT_ID 	= "goodsid";
	public static final String AMOUNT 		= "goodscount";
	public static final String SUBJECT 		= "goodsname";
	public static final String PRICE 		= "price";
	public static final String PRE_PRICE 	= "preprice";
	public static final String GAME_ID 		= "gameid";
	public static final String USER_ID 		= "userid";
	public static final String EXTRA 		= "note";
	
	public int productId;
	public int amount;
	public String subject;
	public float price;
	public float prePrice;
	public int gameId;
	public int userId;
	public String extra;
	
	/**
	 * Stays false when payInfo is not valid JSON, and then every field keeps its default.
	 */
	public boolean wellDefined = false;
	
	public PayOrderInfo(String payInfo) {
		try {
			JSONObject obj = new JSONObject(payInfo);
			// Missing keys give 0 for ints, an empty string for strings and NaN for the prices, so
			// wellDefined does not mean every key was present.
			productId = obj.optInt(PRODUCT_ID);
			amount = obj.optInt(AMOUNT);
			subject = obj.optString(SUBJECT);
			price = (float) obj.optDouble(PRICE);
			prePrice = (float) obj.optDouble(PRE_PRICE);
			gameId = obj.optInt(GAME_ID);
			userId = obj.optInt(USER_ID);
			extra = obj.optString(EXTRA);
			wellDefined = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Holds string keys and numeric pay type codes as constants, plus mutable static settings shared
 * across the SDK. The settings keep Java defaults until other code assigns them; AccountHelper
 * reads gameId and imei when it builds the SMS request note.
 */
package com.lannoria.sdk;

/**
 * @Title: Config.java
 * @Package com.lannoria.sdk
 * @Description: 第三方配置文件信息
 */
public class Config {

	public static final String REMIND_BIND = "zen_remind_bind";
	public static final String GAME_ID = "zen_game_id";
	public static final String WEB_SERVER = "365you_web_server";
	
	public static final String PAY_ONLY_SDK = "pay_only_sdk";
	public static final String PAY_TYPE_SDK = "pay_type_sdk";
	/**
	 * Pay type codes are not contiguous; 16 and 999 are declared further down.
	 */
	public static final int PAY_TYPE_ZG = 1;
	public static final int PAY_TYPE_MM = 2;
	public static final int PAY_TYPE_CM = 3;
	public static final int PAY_TYPE_RG = 6;
	public static final int PAY_TYPE_EG = 7;
	public static final int PAY_TYPE_DK = 8;
	public static final int PAY_TYPE_DL = 12;
	public static final int PAY_TYPE_UU = 13;
	public static final int PAY_TYPE_UNI = 14;
	public static final int PAY_TYPE_HW = 17;
	
	
	/**
	 * The default pay type is a string, unlike the int codes.
	 */
	public static final String PAY_TYPE_DEFAULT = "0";
	public static final String RG_APP_ID = "rg_app_id";
	public static final String RG_APP_KEY = "rg_app_key";
	
	
	public static final int PAY_TYPE_TEL = 16;
	
	
	public static final int PAY_TYPE_WEB = 999;
	
	// constants
	public static final String BUILD_FILE = "build.properties";
	public static final String MM_CHANNEL_FILE = "mmiap.xml";

	// common info
	public static String gameId;
	/**
	 * Appended by AccountHelper.getAccountSMS into the note; while unset it appears there as
	 * "null".
	 */
	public static String imei;
	public static String webServer;
	/**
	 * A double, so a day count may be fractional.
	 */
	public static double remindBindDay;
	public static boolean shouldRemind;
	
	public static boolean payOnlySdk;
	/**
	 * Starts at 0, which matches no PAY_TYPE int code.
	 */
	public static int paySdkType;
	public static String appRGId;
	public static String appRGKey;
}

/*
 * Builds each platform endpoint by appending a fixed path to Config.webServer. Each URL is fixed
 * once the class is initialized, so a later change to Config.webServer does not reach these
 * strings.
 */
package com.lannoria.sdk;

/**
 * 平台服务器的地址, 都在 build.properties 指定的 Config.webServer 之下;
 * 在 ThirdPartySdk.init 读取配置之后才会用到
 */
public class NetworkConfig {
	/**
	 * The path parts are what the test server's requested(...) lookups match. For example,
	 * /pay/config is counted while the game starts, and /account/edit and /account/sms are scanned
	 * so tests can check what was sent.
	 */
	public static final String MOBILE_LOGIN_SERVER = Config.webServer + "/account/login";
	public static final String REGISTER_SERVER = Config.webServer + "/account/register";
	public static final String ACCOUNT_WEB_SERVER = Config.webServer + "/account/edit";
	public static final String ACCOUNT_SMS_SERVER = Config.webServer + "/account/sms";
	public static final String PAY_CONFIG_SERVER = Config.webServer + "/pay/config";
	public static final String PAY_TYPE_SERVER = Config.webServer + "/pay/type";
	public static final String PAY_ORDER_SERVER = Config.webServer + "/pay/order";
	public static final String PAY_WEB_SERVER = Config.webServer + "/pay/web";
	public static final String SMS_NOTIFY_SERVER = Config.webServer + "/pay/smsNotify";
	public static final String CM_PAY_SERVER = Config.webServer + "/pay/cm";
	public static final String AD_PAY_SERVER = Config.webServer + "/ad/entry";
	public static final String AD_CFG_SERVER = Config.webServer + "/ad/config";
	public static final String AD_REQUEST_SERVER = Config.webServer + "/ad/request";
	public static final String AD_AVAILABLE_SERVER = Config.webServer + "/ad/available";
}

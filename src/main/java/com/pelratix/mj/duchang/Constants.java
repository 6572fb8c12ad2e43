/*
 * App key and app id that Gotye and WeChat pass to their SDKs at setup.
 */
package com.pelratix.mj.duchang;

public class Constants {
	//目前项目的appkey
	public static final String GOTYE_APP_KEY = "YOUR_GOTYE_APP_KEY";
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}

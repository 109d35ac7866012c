/*
 * Holds the app ID and the banner, interstitial and splash ad position IDs as fixed strings.
 */
package edu.renralin.yyl.joke;

/**
 * Every member is a static final field, so callers read them without an instance.
 */
public class Constants {

	//应用ID
	public static final String APPID = "YOUR_APP_ID";
	/*****banner广告相关******/
	//banner广告位id
	public static final String BannerPosID = "YOUR_BANNER_POS_ID";
	/*****插屏广告相关******/
	//插屏广告位id
	public static final String InterteristalPosID = "YOUR_INTERSTITIAL_POS_ID";
	
	/*****开屏广告相关******/
	//开屏广告位id
	public static final String SplashPosID = "YOUR_SPLASH_POS_ID";


}

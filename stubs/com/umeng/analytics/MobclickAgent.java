// Stand-in for the analytics SDK (a service that can't be had here): it logs each call while debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static boolean debug;

	/**
	 * Only writes a log line; the real SDK sends its records to the analytics service.
	 */
	private static void log(String call, Object arg) {
		if (debug)
			Log.d("MobclickAgent", call + " " + arg);
	}

	public static void setDebugMode(boolean on) {
		debug = on;
		log("setDebugMode", on);
	}

	public static void openActivityDurationTrack(boolean on) {
		log("openActivityDurationTrack", on);
	}

	public static void updateOnlineConfig(Context context) {
		log("updateOnlineConfig", context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		log("onResume", context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("onPause", context.getClass().getSimpleName());
	}
}

// Stand-in for the ad SDK's interstitial (an ad service, not rebuilt): loading makes one ready at once,
// showing it opens a plain placeholder dialog, and closing that uses it up.
package com.baidu.mobads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

	private InterstitialAdListener listener;
	private boolean ready;

	public InterstitialAd(Context context, String placeId) {
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Becomes ready at once and calls onAdReady synchronously, where the real SDK fetches the ad
	 * over the network and reports later.
	 */
	public void loadAd() {
		ready = true;
		if (listener != null)
			listener.onAdReady();
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd(Activity activity) {
		TextView placeholder = new TextView(activity);
		placeholder.setText("广告");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setBackgroundColor(0xFF3949AB);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setHeight((int) (300 * activity.getResources().getDisplayMetrics().density));
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(placeholder);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				ready = false;
				if (listener != null)
					listener.onAdDismissed();
			}
		});
		dialog.show();
		if (listener != null)
			listener.onAdPresent();
	}
}

// Stand-in for the ad SDK's banner (an ad service, not rebuilt): a plain placeholder that reports
// itself ready and shown once it is on screen.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends TextView {

	private final String placeId;
	private AdViewListener listener;

	public AdView(Context context, String placeId) {
		super(context);
		this.placeId = placeId;
		setText("广告");
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFB300);
		setGravity(Gravity.CENTER);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reports itself ready and shown without any request, where the real banner first fetches
		// an ad from the service.
		post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onAdReady(AdView.this);
				try {
					listener.onAdShow(new JSONObject().put("placeId", placeId));
				} catch (JSONException e) {
					listener.onAdFailed(e.toString());
				}
			}
		});
	}
}

/*
 * Keeps at most one progress dialog open in a static field: showing a new one first dismisses the
 * old, and closing twice is harmless.
 */
package edu.renralin.yyl.joke.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows and closes the progress dialog that covers the first load.
 */
public class CommonHelper {

	private static ProgressDialog progress;

	public static void showProgress(Context context, String message) {
		closeProgress();
		progress = ProgressDialog.show(context, null, message);
	}

	public static void closeProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
}

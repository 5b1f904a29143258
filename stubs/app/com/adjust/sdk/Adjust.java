// Stand-in for the Adjust SDK (not served here): logs what the app reports, sends nothing.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
	static final String TAG = "Adjust";

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void trackEvent(AdjustEvent event) {
		Log.i(TAG, "trackEvent " + event);
	}
}

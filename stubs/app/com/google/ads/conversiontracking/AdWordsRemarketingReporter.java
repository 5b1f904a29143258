// Stand-in for Google's conversion-tracking SDK (not served here): logs the remarketing report, sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AdWordsRemarketingReporter {
	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
		Log.i("AdWordsRemarketing", "report conversionId=" + conversionId + " params=" + customParameters);
	}
}

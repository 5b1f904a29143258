/*
 * Reports a screen view to Google remarketing, passing the given screen name as the single
 * screen_name parameter under the conversion ID read from string resources.
 */
package com.renralia.joshige.ouji.en.adv;

import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;

import java.util.HashMap;
import java.util.Map;

public class ReportGoogleRemarketing {

	/**
	 * Googleリマーケティング
	 * @param screen_name　レポートする画面名
	 */
	public static void googleRemarketingReport(String screen_name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("screen_name", screen_name);
		AdWordsRemarketingReporter.reportWithConversionId(App.getInstance().getApplicationContext(), App.getInstance().getString(R.string.google_remarketing_conversion_id), params);
	}
}

/*
 * Static wrappers over VLinkManager that supply the current activity and values from app
 * resources. accessVLinkAPI calls the API only when the stored SNS ID is non-empty; the other
 * methods read the unique ID and accd, or delete the stored API result and accd.
 */
package com.renralia.joshige.ouji.en.adv;

import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.vlink.sdk.VLinkManager;

public class VLinkHelper {

	/**
	 * VLinkのAPIにアクセスする<br>
	 */
	public static void accessVLinkAPI() {
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());
		// Start data is loaded into this helper before getAppSnsId is read, the same order used in
		// ReportAdjust.getAdjustEvent.
		jsgCommonHelper.loadAppStartData();

		String snsId = jsgCommonHelper.getAppSnsId();

		// SNS IDが設定されていたら、VLinkManager.accessVLinkAPIを実行する
		if (snsId.length() > 0) {
			VLinkManager.accessVLinkAPI(App.getActivity(), App.getInstance().getString(R.string.plat_form_id),
					App.getInstance().getString(R.string.contents_id), jsgCommonHelper.getAppSnsId());
		}
	}

	/**
	 * uniqueIdを取得するメソッド。 <br>
	 *
	 * @return UniqueID
	 */
	public static String getUniqueID() {
		return VLinkManager.getUniqueID(App.getActivity());
	}

	/**
	 * VLink accdを取得するメソッド<br>
	 *
	 * @return Accd<br>
	 */
	public static String getVLinkAccd() {
		return VLinkManager.getVLinkAccd(App.getActivity());
	}

	/**
	 * accdとaccessAPI実行結果を削除する<br>
	 */
	public static void deleteVLinkData() {
		VLinkManager.deleteAccessVLinkAPIResult(App.getActivity());
		VLinkManager.deleteVLinkAccd(App.getActivity());
	}
}

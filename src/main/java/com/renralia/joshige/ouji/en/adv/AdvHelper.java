/*
 * Sends advertising measurement events at fixed points in the app: purchase, first install, app
 * start and certain page views. Each method reads its event token or screen name from string
 * resources and forwards it to ReportAdjust, ReportGoogleRemarketing, or both. The product ID and
 * ItemInfo given to the two-argument constructor are used only by registerPurchase; the other
 * methods use no instance state.
 */
package com.renralia.joshige.ouji.en.adv;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.util.ItemInfo;
import com.renralia.joshige.ouji.en.util.UriWrapper;

public class AdvHelper {
	// 購入した商品ID
	private String productId;

	// ItemInfo
	private ItemInfo	mItemInfo;


	/**
	 * コンストラクタ
	 */
	public AdvHelper() {
	}

	/**
	 * コンストラクタ
	 * @param proId 購入した商品ID
	 * @param item ItemInfo
	 */
	public AdvHelper(String proId,ItemInfo item) {
		productId = proId;
		mItemInfo = item;
	}

	/**
	 * 購入登録
	 */
	public void registerPurchase() {
		// Any exception from building or sending the Adjust purchase event is swallowed here, so
		// the remarketing report below is still sent.
		try {
			// Adjust用
			// プロダクトIDとItemInfoをもとに購入計測を送信する
			ReportAdjust.purchase(productId, mItemInfo);
		} catch (Exception e) {
		}

		// Googleリマーケ用
		ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_purchase));
	}

	/**
	 * インストールタイミングの登録
	 */
	public void registerInstall() {
		// インストール報告済みかの取得
    	SharedPreferences loginData = App.getInstance().getSharedPreferences(
    			App.getInstance().getString(R.string.preference_name_login), Context.MODE_PRIVATE);
    	// An empty value, including a missing key, means the install has not been reported yet.
    	String res = loginData.getString("AdvInstallReport", "");

    	// プリファレンスが空の場合
		if (0 == res.length()) {
	    	// adjustレポート
			ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_install), new AdvInfo());
			SharedPreferences.Editor editor = loginData.edit();
			editor.putString("AdvInstallReport", "インストール済");
			// commit writes synchronously, so the marker is now non-empty and later calls send
			// nothing; the install event goes out only once until this preference data is cleared.
			editor.commit();
    	}
	}

	/**
	 * アプリ起動のタイミングでの登録
	 */
	public void registerAppStart() {
		// 起動画面のタイミングでGoogleリマーケ登録
		ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_starting));

		// adjustレポート
		ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_app_start), new AdvInfo());
	}

	/**
	 * ユーザーイベントのタイミングで登録
	 *
	 * @param url
	 */
	public void registerUserEvent(String url) {
		// サイトURLの判定
        String site_url = "";
        // A debug_flag resource of exactly "1" selects the test site; any other value selects the
        // production site.
        boolean flag = App.getInstance().getString(R.string.debug_flag).equals("1");
        if (flag) {
        	site_url = App.getInstance().getString(R.string.site_test_url);
        } else {
        	site_url = App.getInstance().getString(R.string.site_url);
        }

		// ユーザープロフィール画面の場合
		if (UriWrapper.containsPath(url, site_url + App.getInstance().getString(R.string.userinfo_input_url))) {
			// Googleリマーケに画面表示のタイミングでPV計測送信をする
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_username));
		// チュートリアル終了画面の場合
		} else if (UriWrapper.containsPath(url, site_url + App.getInstance().getString(R.string.route_finish_url))) {
			// Googleリマーケに画面表示のタイミングでPV計測送信をする
			ReportGoogleRemarketing.googleRemarketingReport(App.getInstance().getString(R.string.screen_name_characterselect));
			// adjustレポート
			ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_tutorial_clear_token), new AdvInfo());
		}
	}
}

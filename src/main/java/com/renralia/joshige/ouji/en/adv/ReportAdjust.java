/*
 * Builds Adjust events with a shared set of callback parameters and sends them, adding revenue
 * when the price data allows it. purchase maps a product ID to its per-product token through
 * numbered resources and then reuses trackEvent.
 */
package com.renralia.joshige.ouji.en.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.util.ItemInfo;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.joshige.ouji.en.util.ResGetter;

/**
 * Adjust固有の部分の処理を担当するクラス <br>
 *
 */
public class ReportAdjust {
	/**
	 * Overwritten by every trackEvent call, so it holds the currency of the most recent event.
	 */
	private static String currencyCode = "";

	/**
	 * Adjustへの送信処理
	 *
	 * @param token : 送信用トークン
	 * @param item : 価格と通貨コードを持つAdvInfo
	 */
	public static void trackEvent(String token, AdvInfo item) {
		double price = item.getPrice();
		currencyCode = item.getCurrencyCode();
		AdjustEvent adjustEvent = getAdjustEvent(token);
		// Revenue is attached only for a positive price and a non-empty currency, so events built
		// from the no-argument AdvInfo carry none.
		if(price > 0 && !currencyCode.equals("")) {
			// 金額と通貨コードがある場合のみ売上を設定
			adjustEvent.setRevenue(price, currencyCode);
		}
		Adjust.trackEvent(adjustEvent);
	}

	/**
	 * 購入に関する送信を行う<br>
	 *
	 * @param productId : プロダクトID(定数となる)
	 * @param item : 実装中のFactoryクラスのItemInfoを引数に渡す
	 */
	public static void purchase(String productId, ItemInfo item)  throws Exception {
		AdvInfo advInfo = new AdvInfo(productId, item);
		// Product IDs are looked up as product_id_1 up to product_id_N, N being product_quantity;
		// the first match at index i sends with the token from adjust_token plus i, for example
		// index 2 reads adjust_token2, and an unmatched ID sends nothing.
		for (int index = 1; index <= ResGetter.getInteger("product_quantity"); index++) {
			if (productId.equals(ResGetter.getStr("product_id_" + String.valueOf(index)))) {
				String token = ResGetter.getStr("adjust_token" + String.valueOf(index));
				ReportAdjust.trackEvent(token, advInfo);
				break;
			}
		}
	}

	/**
	 * AdjustEventの作成（共通部分）
	 */
	private static AdjustEvent getAdjustEvent(String token){
		JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
		mJoshigeCommonIf.loadAppStartData();

		String mTerminalKey = mJoshigeCommonIf.getTerminalKey();

        AdjustEvent adjustEvent = new AdjustEvent(token);
        // VID joins the terminal key and the unique ID with two commas, so a key "k" and an ID "u"
        // give "k,,u".
        adjustEvent.addCallbackParameter("VID", mTerminalKey + ",," + VLinkHelper.getUniqueID());
        adjustEvent.addCallbackParameter("platform_id", App.getInstance().getString(R.string.plat_form_id));
        adjustEvent.addCallbackParameter("contents_id", App.getInstance().getString(R.string.contents_id));
        adjustEvent.addCallbackParameter("sns_id", mJoshigeCommonIf.getAppSnsId());
        adjustEvent.addCallbackParameter("token", token);
		return adjustEvent;
	}
}

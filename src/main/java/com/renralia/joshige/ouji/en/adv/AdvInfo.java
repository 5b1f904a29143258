package com.renralia.joshige.ouji.en.adv;

import com.renralia.joshige.ouji.en.util.ItemInfo;
import com.renralia.joshige.ouji.en.util.ResGetter;

/**
 * 広告用情報クラス
 *
 */
public class AdvInfo {

	/**
	 * A price of 0 or an empty currency code means no revenue, and ReportAdjust then sends the
	 * event without one.
	 */
	private double price;
	private String currencyCode;

	/**
	 * 広告用情報の初期化
	 */
	public AdvInfo() {
		this.price = 0;
		this.currencyCode = "";
	}

	/**
	 * 広告情報の初期化
	 *
	 * @param productId : プロダクトID
	 * @param item      : 実装中のFactoryクラスのItemInfoを引数に渡す
	 * @throws Exception
	 */
	public AdvInfo(String productId, ItemInfo item) throws Exception {
		// Throws if item is null; the price comes from ItemInfo first and the bundled resources
		// only as a fallback.
		this.price = item.getItemPrice(productId);
		this.currencyCode = item.getPriceCurrencyCode(productId);

		// 価格または通貨コードが取得できなかった場合はリソースの価格(JPY)を使う
		if(this.price == 0 || this.currencyCode.equals("")) {
			// The fallback price is always tagged JPY, and it stays 0 when productId is not in the
			// resource list.
			this.price = getAppItemData(productId);
			this.currencyCode = "JPY";
		}
	}

	/**
	 * 価格の取得
	 *
	 * @return 価格
	 */
	public double getPrice(){
		return this.price;
	}

	/**
	 * 通貨コードの取得
	 *
	 * @return 通貨コード
	 */
	public String getCurrencyCode(){
		return this.currencyCode;
	}

	/**
	 * 金額の取得
	 *
	 * @param productId : プロダクトID
	 * @return 金額
	 */
	public int getAppItemData(String productId) {
		int item_price = 0;
		// Products are numbered from 1 through product_quantity; the first matching product_id_N
		// wins.
		for(int index = 1; index <= ResGetter.getInteger("product_quantity"); index++) { //アイテム数分ループ
			if(productId.equals(ResGetter.getStr("product_id_" + String.valueOf(index)))){ //アイテムのデータ取得
				item_price = getItemPrice(index);
				break;
			}
		}
		return item_price;
	}

	/**
	 * 金額の取得
	 *
	 * @param product_num : プロダクトの番号
	 * @return システムに保存されているデータ
	 */
	private int getItemPrice(int product_num){
		return ResGetter.getInteger("product_price_" + String.valueOf(product_num));
	}
}

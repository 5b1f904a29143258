package com.renralia.joshige.ouji.en.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class ItemInfo extends Hashtable<String, JSONObject> {

	/**
	 * 商品の値段を取得します. 商品が見つからない場合は0を返します.
	 * 
	 * @param productId 商品ID
	 * @return 商品の値段
	 * @throws Exception 値段の読み取りに失敗した場合
	 */
	public double getItemPrice(String productId) throws Exception {
		double itemPrice = 0;
		Enumeration<String> keyEnumeration = keys();

		while (keyEnumeration.hasMoreElements()) {
			String key = keyEnumeration.nextElement();
			// The key is found by a linear scan over all keys; a null productId throws here, but
			// only when the table has at least one entry.
			if (key.equals(productId)) {

				// A missing "price_amount_micros" field or a non-numeric value throws, and this
				// reaches the caller.
				String itemPriceAmount = get(key).getString("price_amount_micros");
				// Micros are divided by one million keeping the fraction, so 1990000 micros gives 1.99.
				itemPrice = Long.parseLong(itemPriceAmount) / 1000000.0;

				break;
			}
		}

		return itemPrice;
	}


	/**
	 * 商品の通貨コードを取得します. 商品が見つからない場合は空文字を返します.
	 * 
	 * @param productId 商品ID
	 * @return 通貨コード
	 * @throws Exception 通貨コードの読み取りに失敗した場合
	 */
	public String getPriceCurrencyCode(String productId) throws Exception {
		String currencyCode = "";
		Enumeration<String> keyEnumeration = keys();

		while (keyEnumeration.hasMoreElements()) {
			String key = keyEnumeration.nextElement();
			if (key.equals(productId)) {
				// A found product without "price_currency_code" throws rather than returning the
				// empty default.
				currencyCode = get(key).getString("price_currency_code");
				break;
			}
		}
		return currencyCode;
	}

}

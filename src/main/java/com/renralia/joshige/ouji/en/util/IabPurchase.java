/*
 * Holds one purchase as returned by the billing service. The raw JSON and its signature are stored
 * as given, and productId and purchaseToken are read out once in the constructor.
 */
package com.renralia.joshige.ouji.en.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Playの購入情報 <br>
 * 購入データ(JSON)と署名を保持します.
 */
public class IabPurchase {
	String mItemId;
	String mToken;
	String mPurchaseData;
	String mSignature;

	public IabPurchase(String itemType, String purchaseJson, String signature) throws JSONException {
		mPurchaseData = purchaseJson;
		JSONObject o = new JSONObject(mPurchaseData);
		// optString yields "" for a missing key; only unparseable JSON throws.
		mItemId = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getItemId() { return mItemId; }
	public String getToken() { return mToken; }
	public String getPurchaseData() { return mPurchaseData; }
	public String getSignatureData() { return mSignature; }
}

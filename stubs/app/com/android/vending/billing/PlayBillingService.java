// Stand-in for the Play Store's billing service (not served here). It answers unpaid: nothing is owned and a
// buy ends with no purchase, unless a test's own call sets it paid. Paid, a buy returns purchase data with the
// developer payload it was given and an RSA signature, and a consume removes the item. getSkuDetails answers
// for the asked ids from the products its caller added. A test or the start command does Play's part: it binds
// this service for "com.android.vending" in Robolectric and answers the buy intent with buyResult().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends Service {
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7,
			RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static boolean paid = false;
	private static KeyPair keyPair;

	/** A product Play sells, as the developer console would list it. */
	public static synchronized void addProduct(String sku, long priceMicros, String currency) {
		try {
			// These details carry no formatted price, title or description, which Play's own SKU
			// details include.
			products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price_amount_micros", String.valueOf(priceMicros)).put("price_currency_code", currency));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Only a test's own call makes the account able to pay. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Forgets products, purchases and the paid state. */
	public static synchronized void reset() {
		products.clear();
		owned.clear();
		paid = false;
	}

	/** Play's answer to a buy intent from getBuyIntent: the result Intent that reaches onActivityResult. */
	public static synchronized Intent buyResult(Intent buyIntent) {
		Intent result = new Intent();
		String sku = buyIntent.getStringExtra("sku");
		if (!paid) {
			return result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		}
		try {
			String token = UUID.randomUUID().toString();
			String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
					.put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
					.put("purchaseToken", token).toString();
			String signature = sign(data);
			owned.put(sku, new String[] { data, signature, token });
			return result.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			return result.putExtra("RESPONSE_CODE", 6);
		}
	}

	private static KeyPair keys() throws Exception {
		if (keyPair == null) {
			// Play signs with the developer account's licensing key; this pair is made once per
			// process, so its signatures verify only against this process's public key.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		}
		return keyPair;
	}

	private static String sign(String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys().getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Any type but "inapp" gets 3 (billing unavailable) here, where Play also supports
			// "subs".
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle bundle = new Bundle();
			ArrayList<String> details = new ArrayList<String>();
			synchronized (PlayBillingService.class) {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (products.containsKey(sku)) {
						details.add(products.get(sku).toString());
					}
				}
			}
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			synchronized (PlayBillingService.class) {
				if (!products.containsKey(sku)) {
					bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
					return bundle;
				}
				if (owned.containsKey(sku)) {
					bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
					return bundle;
				}
			}
			Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("packageName", packageName)
					.putExtra("developerPayload", developerPayload);
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
					signatures = new ArrayList<String>();
			synchronized (PlayBillingService.class) {
				for (Map.Entry<String, String[]> item : owned.entrySet()) {
					skus.add(item.getKey());
					data.add(item.getValue()[0]);
					signatures.add(item.getValue()[1]);
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (PlayBillingService.class) {
				for (Map.Entry<String, String[]> item : owned.entrySet()) {
					if (item.getValue()[2].equals(purchaseToken)) {
						owned.remove(item.getKey());
						return RESULT_OK;
					}
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

/*
 * Wraps the Play in-app billing v3 service for "inapp" items. startSetup binds the service and
 * reports whether billing is supported. checkPurchasedItem, startBuyFlow and consumeAsync all call
 * through mService, so they need a connected setup first, and dispose unbinds it. Results travel
 * as IabResult codes taken from ChargeActivity, and failures are logged only when debug logging is
 * on.
 */
package com.renralia.joshige.ouji.en.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.ouji.en.ChargeActivity;

import java.util.ArrayList;

/**
 * Google Play課金(In-app Billing v3)のヘルパー <br>
 * IInAppBillingServiceに接続し、購入済みアイテムの確認、購入フロー、消費を行います.
 */
public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";

	// JsgLogHelperが送信する処理段階(ヘルパー共通)
	private static String sHelperStepProgress = "";

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabPurchase info, IabResult result);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabPurchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		// Binding through the application context keeps the service connection independent of the
		// calling Activity.
		mContext = ctx.getApplicationContext();
	}

	public void setHelperStepProgress(String step) {
		sHelperStepProgress = step;
	}

	public String getHelperStepProgress() {
		return sHelperStepProgress;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * 課金サービスに接続し、課金が使えるかを確認します.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// If isBillingSupported throws, the listener still receives a result, carrying
				// this unavailable code.
				int response = ChargeActivity.RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					logDebug("isBillingSupported failed: " + e);
				}
				// The listener runs from the connection callback, so the setup result arrives
				// after bindService has returned.
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only mService is cleared here; mServiceConn is kept so that dispose can still
				// unbind.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the package means only the Play Store's service can answer this bind.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false nothing will connect, so the listener is told at once,
		// and the null connection makes dispose skip the unbind.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(ChargeActivity.RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * 接続を解除します.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	/**
	 * 所持している(消費されていない)アイテムを返します. なければnullです.
	 */
	public IabPurchase checkPurchasedItem(String sku) {
		try {
			// Passing a null continuation token reads only the first page of owned items. If setup
			// has not connected, mService is null, and the exception is caught to give null.
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			// Any non-OK code gives null, the same as when the item is not owned.
			if (ownedItems.getInt("RESPONSE_CODE") != ChargeActivity.RESPONSE_RESULT_OK) {
				return null;
			}
			ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The three lists are parallel: index i in each describes one purchase, and the first
			// matching sku wins.
			for (int i = 0; i < skus.size(); i++) {
				if (skus.get(i).equals(sku)) {
					// The IabPurchase constructor throws JSONException on malformed data; the
					// catch below turns that into null.
					return new IabPurchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i));
				}
			}
		} catch (Exception e) {
			logDebug("getPurchases failed: " + e);
		}
		return null;
	}

	/**
	 * 購入フローを開始します. 結果はactのonActivityResult(requestCode)に返ります.
	 */
	public void startBuyFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
					developerPayload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A non-OK code ends the flow here, reporting a null purchase to the listener.
			if (response != ChargeActivity.RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(null, new IabResult(response, "Unable to buy item"));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// On success the listener is not called here; the outcome reaches act's
			// onActivityResult under requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			logDebug("startBuyFlow failed: " + e);
			// Any exception, including a null mService before setup, is reported as
			// RESPONSE_RESULT_ERROR.
			listener.onIabPurchaseFinished(null, new IabResult(ChargeActivity.RESPONSE_RESULT_ERROR, "Failed to send intent."));
		}
	}

	/**
	 * アイテムを別スレッドで消費し、結果を呼び出し元のスレッドに返します.
	 */
	public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
		// The calling thread must have a Looper, such as the main thread, because the result is
		// posted back to it.
		final Handler handler = new Handler(Looper.myLooper());
		new Thread(new Runnable() {
			public void run() {
				// The code stays ERROR if consumePurchase throws.
				int response = ChargeActivity.RESPONSE_RESULT_ERROR;
				try {
					// This blocking service call runs on the new thread, so the caller is never
					// held up.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					logDebug("consumePurchase failed: " + e);
				}
				final IabResult result = new IabResult(response, "Consume finished.");
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}

/*
 * Loads Play in-app product details for a list of product IDs and hands them to a delegate. The
 * IDs come either from the caller or from numbered string resources. load binds to the billing
 * service, and once it connects the binder is kept in billingService. getItemData then queries SKU
 * details through that binder and turns each returned JSON string into an ItemInfo entry.
 * getItemData needs billingService to be set, so it runs only from the connection callback.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.delegate.ItemInfoDelegate;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商品の情報を提供するサービスクラス
 * 
 */
public class ItemInfoService {

	/**
	 * Google APIのバージョン
	 */
	private static final int GOOGLE_API_VERSION = 3;

	/**
	 * 取得対象の商品IDリスト
	 */
	private ArrayList<String> requestIdList = new ArrayList<String>();

	/**
	 * Billing service
	 */
	private IInAppBillingService billingService = null;


	/**
	 * デフォルトコンストラクタ
	 */
	public ItemInfoService() throws Exception {

		// 全商品IDを格納します
		this.requestIdList = this.getAllItemList();

	}


	/**
	 * パラメータ付コンストラクタ. 取得したい商品IDを直接記入します.
	 * 
	 * @param requestIdList 取得したい商品IDリスト
	 */
	public ItemInfoService(ArrayList<String> requestIdList) throws Exception {

		this.requestIdList = requestIdList;

	}


	/**
	 * 商品情報を読み込みます(非同期).
	 * 
	 * @param delegate 読み込み完了/エラー通知を受け取るデリゲート.
	 */
	public void load(final ItemInfoDelegate delegate) {

		// Service接続
		ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				billingService = IInAppBillingService.Stub.asInterface(service);

				ItemInfo itemInfo;
				try {

					// This runs inside the connection callback. Any failure here, such as a remote
					// or JSON error, is reported through onError, and onLoaded is skipped.
					itemInfo = getItemData();

				} catch (Exception e) {
					delegate.onError();
					return;
				}

				delegate.onLoaded(itemInfo);

			}


			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so that a stale binder is not kept after the service goes away.
				billingService = null;
			}

		};

		// Bind
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Results arrive asynchronously through the connection above, not from this call.
		App.getInstance().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

	}


	/**
	 * 全商品IDリストを取得します.
	 * 
	 * @return 全商品IDリスト
	 */
	private ArrayList<String> getAllItemList() {

		ArrayList<String> idArray = new ArrayList<String>();
		int productQuantity = ResGetter.getInteger("product_quantity");
		for (int i = 1; i <= productQuantity; i++) {
			String idKey = "product_id_" + String.valueOf(i);
			// With a product_quantity of 3, this reads product_id_1 to product_id_3. A quantity of
			// zero or less gives an empty list.
			idArray.add(ResGetter.getStr(idKey));
		}

		return idArray;

	}


	/**
	 * 商品情報を取得します.
	 * 
	 * @return 商品情報
	 * @throws Exception 通信エラーなど
	 */
	private ItemInfo getItemData() throws Exception {

		ItemInfo getItemInfo = null;

		// 取得するSKU詳細にIDをセットします
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", this.requestIdList);

		// SKU詳細を取得します
		Bundle skuDetails = this.billingService.getSkuDetails(
				GOOGLE_API_VERSION, App.getInstance().getPackageName(), "inapp", querySkus);

		Integer response = skuDetails.getInt("RESPONSE_CODE");

		// 取得に失敗した場合は空の商品情報を返します
		if (response != 0) {

			// A nonzero response code yields an empty ItemInfo instead of an exception, so the
			// delegate still gets onLoaded, with no entries.
			getItemInfo = new ItemInfo();

			return getItemInfo;

		}

		// 有効な商品を取得します
		ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");

		getItemInfo = new ItemInfo();
		// ArrayListをItemInfoに変換します
		for (String thisResponse : response_list) {

			JSONObject object = new JSONObject(thisResponse);
			// Keyed by productId so that ItemInfo lookups by product ID match. A repeated
			// productId replaces the earlier entry.
			getItemInfo.put(object.getString("productId"), object);

		}

		return getItemInfo;

	}

}

/*
 * Runs one in-app billing step chosen by the action stored in JsgChargeHelper: buying a product or
 * consuming one already bought. onResume starts setup once; setup shows a spinner and arms a
 * 10-second ChargeTimerTask, and its callback cancels the timer and calls startBuyFlow or
 * startConsumeFlow. A purchase answer comes back through onActivityResult with request code 1,
 * where the response code, purchase data and signature are saved. Every path ends by setting a
 * result and finishing. Outcome details reach WebviewActivity through its static fields.
 */
package com.renralia.joshige.ouji.en;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.renralia.joshige.ouji.en.util.IabHelper;
import com.renralia.joshige.ouji.en.util.IabPurchase;
import com.renralia.joshige.ouji.en.util.IabResult;
import com.renralia.joshige.ouji.en.util.JsgChargeHelper;
import com.renralia.joshige.ouji.en.util.JsgLogHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChargeActivity extends BaseActivity {

	// レスポンスコード
	public final static int	RESPONSE_RESULT_OK						= 0;
	/**
	 * The values 0 to 8 follow the Google Play in-app billing response codes.
	 */
	public final static int	RESPONSE_RESULT_USER_CANCELED			= 1;
	public final static int	RESPONSE_RESULT_SERVICE_UNAVAILABLE	= 2;
	public final static int	RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	public final static int	RESPONSE_RESULT_ITEM_UNAVAILABLE		= 4;
	public final static int	RESPONSE_RESULT_DEVELOPER_ERROR		= 5;
	public final static int	RESPONSE_RESULT_ERROR					= 6;
	public final static int	RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;
	public final static int	RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;
	public final static int	RESPONSE_RESULT_BLANK					= -1;

	private IabHelper			mBillingHelper;

	private JsgChargeHelper	mJoshigeChargeIf;
	//タイムアウト時のログ用クラス
	private JsgLogHelper	mJoshigeLogIf;
	/**
	 * Becomes true when billing setup reports back. Together with mResponseFlag, it keeps onResume
	 * from starting setup a second time.
	 */
	private boolean			mSetUpFlag;

	/**
	 * Becomes true once onActivityResult has stored the purchase screen's answer.
	 */
	private boolean			mResponseFlag;
	private ProgressDialog	dialog;

	/**
	 * Static, so other screens can read the latest code. It is seeded in onCreate from
	 * JsgChargeHelper and overwritten by the RESPONSE_CODE extra.
	 */
	public static int			responseCode	= RESPONSE_RESULT_OK;

	/**
    * クレジット処理中タイマー用
    */
	ChargeTimerTask			chargeTimer		= new ChargeTimerTask();
	/**
	 * One task per instance. setupBilling schedules it for 10000 ms and the setup callback cancels
	 * the timer, so the task runs only when setup takes longer than that.
	 */
	Timer						timer				= new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_charge);

		String jsgpf_url;

		// A debug_flag of "1" selects the test server URL and the test app id; any other value
		// selects the production ones.
		if (getString(R.string.debug_flag).equals("1")) {
			jsgpf_url = getString(R.string.joshige_test_url);
		} else {
			jsgpf_url = getString(R.string.joshige_url);
		}

		//joshigeと通信するIDの設定
		String appId;
		if (getString(R.string.debug_flag).equals("1")) {
			appId = getString(R.string.test_app_id);
		} else {
			appId = getString(R.string.app_id);
		}

		// 課金セットアップ完了フラグの初期化
		mSetUpFlag = false;

		// 課金レスポンス完了フラグの初期化
		mResponseFlag = false;

		// 課金で使うクラスの所得
		mJoshigeChargeIf = new JsgChargeHelper(this, appId, getString(R.string.advertisement_flag),
				getString(R.string.advertisement_type));
		mJoshigeLogIf = new JsgLogHelper(this, jsgpf_url, appId, getString(R.string.advertisement_flag),
				getString(R.string.advertisement_type));

		responseCode = mJoshigeChargeIf.getResponseCode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips setup after it has already finished or a purchase answer has arrived, e.g. when
		// this screen resumes on return from the purchase screen.
		if (!mSetUpFlag && !mResponseFlag) {
			setupBilling();
		}
		WebviewActivity.startNotify = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dispose releases the billing connection. The field is then nulled, and the purchase
		// listener checks for that null before doing anything.
		tearDownBilling();
	}

	private void setupBilling() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Processing...");
		dialog.show();
		timer.schedule(chargeTimer, 10000);

		mBillingHelper = new IabHelper(this);
		mBillingHelper.setHelperStepProgress("new IabHelper");

		if (getString(R.string.debug_flag).equals("1")) {
			mBillingHelper.enableDebugLogging(true);
		} else {
			mBillingHelper.enableDebugLogging(false);
		}
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				mBillingHelper.setHelperStepProgress("onIabSetupFinished");
				//セットアップが終わったらタイマー止める。
				timer.cancel();

				// The result isn't inspected. The stored action alone picks the next step: a
				// charge request goes to buy, a charge notice goes to consume, and anything else
				// finishes.
				mSetUpFlag = true;
				dialog.cancel();

				// アクションに応じて処理を分岐
				switch (mJoshigeChargeIf.getAction()) {
				case JsgChargeHelper.ACTION_CHARGE_REQUEST:
					startBuyFlow();
					break;
				case JsgChargeHelper.ACTION_CHARGE_NOTICE:
					startConsumeFlow();
					break;
				default:
					finish();
					break;
				}
			}
		});

	}

	private void tearDownBilling() {
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
		}
		mBillingHelper = null;
	}

	/**
	 * Finishes at once when the product is already owned, or when incompleteSettlementing marks an
	 * interrupted charge. Otherwise it logs the start and launches the purchase flow.
	 */
	protected void startBuyFlow() {
		// 既に購入済みかどうかを調べ、購入済みだった場合は購入完了にして返す
		IabPurchase purchaseInfo = mBillingHelper.checkPurchasedItem(mJoshigeChargeIf.getProductId());

		// チェックの結果のコードを格納
		if (purchaseInfo != null) {
			// レスポンスコードを取得
			if (!purchaseInfo.getPurchaseData().equalsIgnoreCase("")) {
				// An owned item with non-empty purchase data counts as a success, so OK is stored
				// as the response.
				mJoshigeChargeIf.setResponseCode(RESPONSE_RESULT_OK);
				mJoshigeChargeIf.saveResponseData();
			}

			// The purchase data and signature saved here are what startConsumeFlow later uses to
			// rebuild an IabPurchase.
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
			mJoshigeChargeIf.setItemType("inapp");
			mJoshigeChargeIf.setPurchaseDate(purchaseInfo.getPurchaseData());
			mJoshigeChargeIf.setSignatureData(purchaseInfo.getSignatureData());
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();
			setResult(RESULT_OK, null);
			finish();
		} else {
			//タイムアウトの場合（切断した際に、incompleteSettlementingがtrueの時に呼ばれる）
			if (WebviewActivity.incompleteSettlementing == true) {
				// The toast appears only when a purchase screen was opened before (retryMessage)
				// and the stored code is OK.
				if ((WebviewActivity.retryMessage == true) && (mJoshigeChargeIf.getResponseCode() == RESPONSE_RESULT_OK)) {
					Toast mToast = Toast.makeText(getApplicationContext(), "Processing Cancelled.", Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
				}
				WebviewActivity.incompleteSettlementing = false;

				// JOSHIGE用リクエストURL を削除
				mJoshigeChargeIf.saveRequestUrl("");
				// Act を 0 に設定
				mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
				// Act と ChargeInfoId を保存
				mJoshigeChargeIf.saveData();

				mJoshigeChargeIf.saveSiteResultData();
				setResult(RESULT_CANCELED, null);
				finish();

				// Returns before the purchase flow below is launched.
				return;
			} else {
				//課金開始のログを登録
				mJoshigeLogIf.ChargeStartHistory();
			}
		}

		WebviewActivity.retryMessage = true;
		// The 1 passed here is the same value onActivityResult checks as the request code. The
		// charge info id goes along as the last argument.
		mBillingHelper.startBuyFlow(this, mJoshigeChargeIf.getProductId(), "inapp",
				1, mPurchaseFinishedListener, mJoshigeChargeIf.getChargeInfoId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A missing RESPONSE_CODE extra counts as OK. Even a user cancel (code 1) is stored,
		// copied to chargeErrorResponseCode, and ends with RESULT_OK.
		if (1 == requestCode) {
			// レスポンスコードを所得
			responseCode = data.getIntExtra("RESPONSE_CODE", RESPONSE_RESULT_OK);
			mJoshigeChargeIf.setResponseCode(responseCode);
			mJoshigeChargeIf.saveResponseData();

			WebviewActivity.chargeErrorResponseCode = responseCode;

            mResponseFlag = true;
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
			mJoshigeChargeIf.setItemType(data.getStringExtra("inapp"));
			mJoshigeChargeIf.setPurchaseDate(data.getStringExtra("INAPP_PURCHASE_DATA"));
			mJoshigeChargeIf.setSignatureData(data.getStringExtra("INAPP_DATA_SIGNATURE"));
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();
			setResult(RESULT_OK, null);
			finish();
		}
	}

	//
	// 属性定義
	//
	private IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
																							// Outcomes are recorded in onActivityResult. This
																							// listener only returns early once the helper has
																							// been disposed.
																							public void onIabPurchaseFinished(
																									IabPurchase itemInfo, IabResult result) {
																								if (null == mBillingHelper) {
																									return;
																								}
																								if (result.isFailure()) {
																									// 購入失敗
																								} else {
																									// 購入成功
																								}
																							}
																						};

	private IabHelper.OnConsumeFinishedListener		mConsumeFinishedListener	= new IabHelper.OnConsumeFinishedListener() {
																							public void onConsumeFinished(IabPurchase purchase,
																									IabResult result) {

																								// A failed consume finishes with RESULT_CANCELED and
																								// leaves the stored action unchanged. A successful
																								// one saves ACTION_CHARGE_COMPLETE.
																								if (result.isFailure()) {
																									setResult(RESULT_CANCELED, null);
																								} else {
																									mJoshigeChargeIf
																											.setAction(JsgChargeHelper.ACTION_CHARGE_COMPLETE);
																									mJoshigeChargeIf.saveData();
																									mJoshigeChargeIf.saveSiteResultData();
																									setResult(RESULT_OK, null);
																								}
																								finish();
																							}
																						};

	/**
	 * Rebuilds the purchase from the data and signature saved after the buy step. If parsing
	 * throws JSONException, the activity finishes with RESULT_CANCELED.
	 */
	protected void startConsumeFlow() {
		// JOSHIGEから返却されたデータを元に、アイテム情報を所得する
		IabPurchase info = null;

		try {
			info = new IabPurchase("inapp", mJoshigeChargeIf.getPurchaseDate(),
					mJoshigeChargeIf.getSignatureData());
			info.getItemId();

		} catch (JSONException e) {
			setResult(RESULT_CANCELED, null);
			finish();
		}

		mBillingHelper.consumeAsync(info, mConsumeFinishedListener);
	}

	/**
    * タイマークラス
    */
	class ChargeTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread after setup has stalled for 10 seconds. The message
		 * embeds the charge info id, e.g. id 123 gives "An error has occured.(-123)". The action
		 * then resets to ACTION_CHARGE_WAIT.
		 */
		public void run() {
			//タイムアウトのログ
			mJoshigeLogIf.StartHelperTimer();
			WebviewActivity.chargeErrorMessage = "An error has occured.(-" + mJoshigeChargeIf.getChargeInfoId() + ")";
			WebviewActivity.incompleteSettlementing = false;
			mJoshigeChargeIf.saveRequestUrl("");
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

}

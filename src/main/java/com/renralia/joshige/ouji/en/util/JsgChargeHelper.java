/*
 * Runs an in-app purchase exchange that is driven by special URLs and JSON strings passed in by
 * the caller, and keeps its progress in one SharedPreferences file so a flow can resume after the
 * object is rebuilt. A request URL is decoded into charge fields, and the flow is moved to
 * ACTION_CHARGE_REQUEST, or to ACTION_CHARGE_JSG_RESPONSE if a field is missing. returnParamList
 * then builds the send_data reply. A completion URL moves the flow to ACTION_CHARGE_SITE_RESPONSE,
 * and chargeNotice settles it as ACTION_CHARGE_NOTICE, ACTION_CHARGE_COMPLETE or back to
 * ACTION_CHARGE_WAIT. Each entry point checks mAction first and reloads saved state when the call
 * does not match the expected step.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.renralia.joshige.ouji.en.ChargeActivity;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.WebviewActivity;
import com.renralia.joshige.ouji.en.adv.AdvHelper;
import com.renralia.joshige.ouji.en.delegate.ItemInfoDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsgChargeHelper {

	// JSGアクション
	public static final int ACTION_CHARGE_WAIT =			0;		// 待機
	public static final int ACTION_CHARGE_REQUEST =			1;		// 課金申込み
	public static final int ACTION_CHARGE_JSG_RESPONSE =	2;		// JSG課金返信(課金情報設定)
	public static final int ACTION_CHARGE_SITE_RESPONSE =	3;		// SITE課金返信(通知処理実行)
	public static final int ACTION_CHARGE_NOTICE =			4;		// SITE課金通知待ち(返答済み)
	public static final int ACTION_CHARGE_COMPLETE =		5;		// 完了

	// 完了結果
	public static final int JSG_RESULT_SUCCESS =			1;		// 完了
	public static final int JSG_RESULT_CANCEL =				2;		// キャンセル
	public static final int JSG_RESULT_ERROR_SIGNATURE =	3;		// サーバー側でsignature_data確認エラー
	public static final int JSG_RESULT_ERROR_SYSTEM =		4;		// システムエラー
	public static final int JSG_RESULT_HAVING_ITEM =		5;		// 所持したままの購入品

	// エラーステータス
	public static final int JSG_RES_ERR_STATUS_ERR_PARAM =			1;
	public static final int JSG_RES_ERR_STATUS_INCORRECT_PARAM =	2;		// パラメーターが不正

	// 購入処理コールバック種別
	public static final int JSG_CALLBACK_TYPE_TO_SITE =		1;		// 課金操作ページに返す
	public static final int JSG_CALLBACK_TYPE_TO_APP =		2;		// アプリ側に返す

	// JSG結果処理
	public static final int JSG_SETTLEMENT_COMPLETE =		0;		// 完了
	public static final int JSG_SETTLEMENT_CANCEL =			1;		// キャンセル
	public static final int JSG_SETTLEMENT_ERROR_APP = 		2;		// アプリ側でのエラー

	// JSG結果再処理の種類
	public static final int JSG_HANDLING_SUCCESS =			1;		// 正常処理
	public static final int JSG_HANDLING_ERROR =			2;		// エラー(アプリで処理済)
	public static final int JSG_HANDLING_RESTART =			3;		// ページ操作を再表示(アプリで未処理)

	/**
	 * JSGからアプリに送られてくるパラメーター値
	 * 例）アプリ側で使用しているものだけ記載
	 * << http://joshige/chargeRequest?send_data=**ここに下記パラメーターをencode(base64)して記載** >>
	 *
	 * {\"u_charge_info_id\":\"hoge\",
	 * \"sns_id\":\"hoge\",
	 * \"product_id\":\"ex_charge_10\",
	 * \"call_back\":\"http://site.example/buy\"}
	 *
	 * アプリからJSGに返すsend_data内データ
	 * {\"u_charge_info_id\":\"hoge\",
	 * \"signature_data\":\"hoge\",
	 * \"signed_data\":\"\{\"orderId\":\"**\",\"packageName\":\"**\",\"productId\":\"**\",\"purchaseTime\":****,\"purchaseState\":*,\"developerPayload\":\"**\",\"purchaseToken\":\"**\"\}\",
	 * \"play_store_error_code\":0,
	 * \"app_id\":\"hoge\",
	 * \"sns_id\":\"hoge\",
	 * \"settlement_status\":0,
	 * \"call_back_type\":2}
	 *
	 */
	public static final String JSG_URL_CHARGE_REQUEST =			"http://joshige/chargeRequest?send_data=";
	public static final String JSG_URL_CHARGE_RESPONSE =		"http://joshige/chargeCompNotify?send_data=";
	public static final String JSG_URL_CHARGE_RESPONSE_ERROR =	"http://joshige/charge/chargeResponseError";
	/**
	 * Query keys of the error URL, read after '?' and split on '&'.
	 */
	public static final String RESPONSE_ERROR_PARAM_STATUS =					"status=";
	public static final String RESPONSE_ERROR_PARAM_CHARGE_INFO_ID =			"u_charge_info_id=";
	/**
	 * Keys end in ':' because splitUrlParam strips braces and quotes from the decoded JSON, so
	 * "sns_id":"a" becomes sns_id:a.
	 */
	public static final String JSG_PARAM_CHARGE_INFO_ID =						"u_charge_info_id:";
	public static final String JSG_PARAM_SNS_ID =								"sns_id:";
	public static final String JSG_PARAM_PRODUCT_ID =							"product_id:";
	public static final String JSG_PARAM_CALL_BACK =							"call_back:";
	public static final String SITE_PARAM_CALL_BACK =							"call_back=";
	public static final String SITE_PARAM_RESULT =								"result=";
	/**
	 * JSON keys used in the replies built by returnParamList and returnSiteParamList, and in the
	 * completion URL.
	 */
	public static final String RESPONSE_PARAM_APP_ID =							"app_id";
	public static final String RESPONSE_PARAM_SIGNATURE =						"signature_data";
	public static final String RESPONSE_PARAM_PURCHASE =						"signed_data";
	public static final String RESPONSE_PARAM_PLAY_STORE_ERROR_CODE =			"play_store_error_code";
	public static final String RESPONSE_PARAM_SNS_ID =							"sns_id";
	public static final String RESPONSE_PARAM_CHARGE_INFO_ID =					"u_charge_info_id";
	public static final String RESPONSE_PARAM_SETTLEMENT_STATUS =				"settlement_status";
	public static final String RESPONSE_PARAM_CALLBACK_TYPE =					"call_back_type";
	public static final String RESPONSE_PARAM_STATUS =							"status";
	public static final String RESPONSE_PARAM_SETTLEMENT_ID =					"settlement_id";
	public static final String RESPONSE_PARAM_NEXT_GET_URL =					"next_get_url";


	/**
	 * Used only to open the preference file and to build JsgCommonHelper instances.
	 */
	Context mContext;
	private String mUrl =					"";		// 取得したURL
	private String mChargeInfoId =			"";		// charge_info_id
	private String mSnsId =					"";		// sns_id
	private String mProductId =				"";		// product_id
	private String mCallBackUrl =			"";		// call_back(JSGから受け取ったもの)
	private String mSiteCallBackUrl =		"";		// call_back(siteから受け取ったもの)
	private int mResult =					0;		// 完了結果
	private int mSettlementStatus =			0;		// JSG処理結果
	private String mResponseStatus =		"";		// siteからの返信
	private String mResponseSettlementStatus = "";
	private String mResponseSettlementId =	"";
	private String mResponseSnsId =			"";
	private String mResponseNextUrl =		"";
	/**
	 * Persisted under "ResponseCode". It is set from outside through setResponseCode and mapped to
	 * a settlement status in returnParamList.
	 */
	private int mResponseCode =				0;
	private int mErrorStatus =				0;
	private String mErrorChargeInfoId =		"";
	private int mAction =					0;		// 処理アクション
	private String mItemType =				"";		// アイテムタイプ
	private String mPurchaseData =			"";		// 購入情報(signed_data)
	/**
	 * Static, so every instance shares this value. init and loadData overwrite it for all of them.
	 */
	public static String mSignatureData =			"";		// 購入情報(signature_data)
	/**
	 * These three values are never persisted. They come only from the constructor.
	 */
	private String app_id =					"";	// AndroidのJSGと接続する際のapp_id
	private String advertisement_flag =		"";	// 広告有り無しのフラグ
	private String advertisement_type =		"";	// 広告の種類

	/**
	 * Restores the flow from preferences before anything else runs. loadData resets fields through
	 * init and re-parses the saved URL, loadSiteResultData restores result and site callback, and
	 * loadResponseData keeps mResponseCode unless one was stored.
	 */
	public JsgChargeHelper(Context context, String _app_id, String _advertisement_flag, String _advertisement_type) {
		mContext = context;

		// 保存された値を読み込む
		loadData();
		loadSiteResultData();
		loadResponseData();
		app_id = _app_id;
		advertisement_flag = _advertisement_flag;
		advertisement_type = _advertisement_type;
	}

	/**
	 * URL確認
	 * @param url
	 * @return JSGのURLならtrue
	 */
	public boolean checkJsgUrl(String url) {
		// True for any of the three prefixes. handlingJsgUrl does nothing for other URLs.
		if(url.startsWith(JSG_URL_CHARGE_REQUEST) ||
				url.startsWith(JSG_URL_CHARGE_RESPONSE) ||
				url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)) {
			return true;
		}

		return false;
	}

	/**
	 * URL処理
	 * @param url
	 */
	public int handlingJsgUrl(String url) {
		// Stays SUCCESS unless a branch returns RESTART early. A URL matching no prefix also
		// returns SUCCESS.
		int ret = JSG_HANDLING_SUCCESS;

		// The raw URL is saved as RequestUrl before the state check, so the pending request is
		// kept even when it is rejected here.
		if(url.startsWith(JSG_URL_CHARGE_REQUEST)) {
			// 処理が行われていないurlを保存
			saveRequestUrl(url);

			// アプリ側処理を行っていない場合のみ処理する
			if(getAction() != ACTION_CHARGE_WAIT) {
				// A flow is already running, so its saved fields are reloaded rather than replaced
				// by the new request.
				loadData();
				loadSiteResultData();
				return JSG_HANDLING_RESTART;
			}

			// 変数初期化
			init();
			// URLを変数に格納
			mUrl = url;
			// URLのパラメーターを分解
			splitUrlParam();
			// パラメーターの確認
			if(checkErrorParam()) {
				// エラーあり
				setAction(ACTION_CHARGE_JSG_RESPONSE);

			}
			// エラーなし
			else {
				// With all four fields present, the flow waits for the purchase step. A missing
				// field jumps straight to the reply step.
				setAction(ACTION_CHARGE_REQUEST);
			}

			// 課金情報を保存
			saveData();
			// Preferences are the only record that survives a rebuild. The constructor restores
			// the flow from them.
			saveSiteResultData();
		}
		// 課金完了通知
		else if(url.startsWith(JSG_URL_CHARGE_RESPONSE)) {
			// アプリ側処理を行っている場合のみ処理する
			if(ACTION_CHARGE_JSG_RESPONSE != getAction()) {
				// A completion URL is accepted only after a reply was prepared in
				// ACTION_CHARGE_JSG_RESPONSE.
				loadData();
				loadSiteResultData();
				return JSG_HANDLING_RESTART;
			}

			// json形式のデコードクラス取得
			JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(mContext);
			// The rest of the URL is treated as URL-encoded JSON. UTF-8 is always supported, so
			// the empty catch is not reached.
			String param = url.replace(JSG_URL_CHARGE_RESPONSE, "");
			// URlデコード
			try {
				param = URLDecoder.decode(param, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			// 返信データ設定
			mResponseStatus = mJoshigeCommonIf.get_json_parameter(param, RESPONSE_PARAM_STATUS);
			// Missing keys come back from get_json_parameter as whatever that helper returns. The
			// values are persisted next so chargeNotice can reload them.
			mResponseSettlementStatus = mJoshigeCommonIf.get_json_parameter(param, RESPONSE_PARAM_SETTLEMENT_STATUS);
			mResponseSettlementId = mJoshigeCommonIf.get_json_parameter(param, RESPONSE_PARAM_SETTLEMENT_ID);
			mResponseSnsId = mJoshigeCommonIf.get_json_parameter(param, RESPONSE_PARAM_SNS_ID);
			mResponseNextUrl = mJoshigeCommonIf.get_json_parameter(param, RESPONSE_PARAM_NEXT_GET_URL);

			// Only the site response is written here. The new action is held in memory until a
			// later saveData call.
			saveSiteResponseData();
			setAction(ACTION_CHARGE_SITE_RESPONSE);
		}
		// 課金エラー通知
		else if(url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)) {
			// Saved state is reloaded first, so the error fields parsed next sit on top of the
			// stored flow.
			loadData();
			loadSiteResultData();
			splitErrorUrlParam(url);

			// Status 2 ends the flow. Any other status, including a missing one left at 0, returns
			// to ACTION_CHARGE_JSG_RESPONSE so a reply is rebuilt.
			if(JSG_RES_ERR_STATUS_INCORRECT_PARAM == mErrorStatus) {
				setAction(ACTION_CHARGE_COMPLETE);
			}
			else {
				setAction(ACTION_CHARGE_JSG_RESPONSE);
			}

			// Clears the pending request URL because this flow has been handled.
			saveRequestUrl("");
			saveData();
			saveSiteResultData();
		}

		return ret;
	}

	/**
	 * 処理完了通知処理
	 * @param jsonParam
	 */
	public int chargeNotice(String jsonParam) {
		// Stays ERROR when the notice parameters fail validation in the SITE_RESPONSE state.
		int ret = JSG_HANDLING_ERROR;

		// アプリ側処理を行っている場合のみ処理する
		if(ACTION_CHARGE_SITE_RESPONSE == getAction()) {
			// パラメータチェック、エラーの場合は保存値を読み直して処理終了
			if(!checkNoticeErrorParam(jsonParam)) {
				// checkNoticeErrorParam returns false when the parameters are valid. Success and
				// an already-owned item both move to ACTION_CHARGE_NOTICE.
				if((JSG_RESULT_SUCCESS == getResult()) ||
						(JSG_RESULT_HAVING_ITEM == getResult())) {
					setAction(ACTION_CHARGE_NOTICE);

					// 広告処理
					if(advertisement_flag.equals("0")
							&& ((advertisement_type.equals("0")) || (advertisement_type.equals("1")) )){
						// Purchase registration for ads runs only when advertisement_flag is "0"
						// and advertisement_type is "0" or "1". The item lookup completes through
						// the delegate, so registration may happen after this method returns. An
						// exception thrown while starting the lookup is swallowed, and the charge
						// state is still saved below.
						try {
							// 購入したアイテムの情報をサーバから取得
							final ArrayList<String> requestId = new ArrayList<String>();
							// The list holds exactly one id, so requestId.get(0) in both callbacks
							// is mProductId. It is final so the anonymous delegate can read it.
							requestId.add(mProductId);
							ItemInfoService itemInfoService = new ItemInfoService( requestId );
							itemInfoService.load(new ItemInfoDelegate() {
								@Override
								public void onLoaded(ItemInfo itemInfo) {
									// 取得成功
									AdvHelper adv = new AdvHelper(requestId.get(0), itemInfo);
									adv.registerPurchase();
								}
								@Override
								public void onError() {
									// 取得失敗時は空のアイテム情報で登録
									AdvHelper adv = new AdvHelper(requestId.get(0), new ItemInfo());
									adv.registerPurchase();
								}
							});
						} catch (Exception e) {
							// 何もしない
						}
					}
				} else if (JSG_RESULT_CANCEL == getResult() || JSG_RESULT_ERROR_SIGNATURE == getResult()) {
					// Cancel and signature errors end the flow at once and clear the pending
					// request URL.
					setAction(ACTION_CHARGE_COMPLETE);
					// 処理が終わったのでSharePreferenceにおいてある課金処理途中のurlを消去
					saveRequestUrl("");
				} else {
					// Covers JSG_RESULT_ERROR_SYSTEM. Static flags on WebviewActivity decide the
					// outcome, and each flag is cleared once it is read.
					if (WebviewActivity.incompleteSettlementing){
						WebviewActivity.incompleteSettlementing = false;
						setAction(ACTION_CHARGE_WAIT);
					} else {
						// On a retry, the method returns before saveData, so the persisted action
						// stays as it was.
						if(WebviewActivity.retryProcess) {
							WebviewActivity.retryProcess = false;
							WebviewActivity.retryMessage = false;
							ret = JSG_HANDLING_RESTART;
							return ret;
						} else {
							setAction(ACTION_CHARGE_COMPLETE);
							// 処理が終わったのでSharePreferenceにおいてある課金処理途中のurlを消去
							saveRequestUrl("");
						}

					}
				}

				// Saves the new action and the parsed result. The result was already written once
				// inside checkNoticeErrorParam.
				saveData();
				saveSiteResultData();

				ret = JSG_HANDLING_SUCCESS;
			}
			else {
				// On invalid parameters, saved site response and charge fields are reloaded.
				// mResult and mSiteCallBackUrl keep the values just parsed and saved.
				loadSiteResponseData();
				loadData();
			}
		}
		else {
			// A notice in any other state reloads everything and asks the caller to redisplay the
			// page.
			loadData();
			loadSiteResultData();
			ret = JSG_HANDLING_RESTART;
		}

		return ret;
	}

	/**
	 * 変数初期化
	 */
	private void init(){
		// Resets the per-flow fields only. Site response fields, mResponseCode and the three
		// constructor values are left alone. mResult and mSiteCallBackUrl are cleared here, so
		// loadData callers reload them through loadSiteResultData.
		mUrl =							"";
		mChargeInfoId =					"";
		mSnsId =						"";
		mProductId =					"";
		mCallBackUrl =					"";
		mSiteCallBackUrl =				"";
		mResult =						0;
		mAction =						ACTION_CHARGE_WAIT;
		mItemType =						"";
		mPurchaseData =					"";
		mSignatureData =				"";
		mSettlementStatus =				0;
		mErrorStatus =					0;
		mErrorChargeInfoId =			"";
	}

	/**
	 * site返信変数初期化
	 */
	private void siteResponseInit() {
		// Called only by loadSiteResponseData before it reads preferences.
		mResponseStatus =		"";
		mResponseSettlementStatus = "";
		mResponseSettlementId =	"";
		mResponseSnsId =		"";
		mResponseNextUrl =		"";
	}

	/**
	 * URLのパラメーターを分解
	 */
	private void splitUrlParam(){
		// Decodes mUrl after its first '='. '_' is turned back into '+' to undo returnParamList,
		// the rest is Base64 with NO_WRAP, then braces and quotes are removed. For example,
		// {"sns_id":"a","product_id":"b"} becomes sns_id:a,product_id:b, which gives mSnsId "a"
		// and mProductId "b". With no '=' in mUrl, no field changes.
		int url_end;
		// パラメーター部分が存在するか確認
		if(-1 != mUrl.indexOf('=')) {
			// パラメーター部分取得
			url_end = mUrl.indexOf('=');

			// The parameter block starts after the first '=', which is the '=' that ends the
			// send_data= prefix.
			String param = mUrl.substring(url_end+1);
			// url形式→base64に変換
			param = param.replace("_","+");
			// base64バイトデータを文字列にデコード
			try {
				// Bad Base64 throws IllegalArgumentException. The empty catch then leaves param as
				// the raw text, and parsing continues on it. Any other exception is rethrown
				// unchecked.
				byte[] outParamStrByte = Base64.decode(param, Base64.NO_WRAP);
				param = new String(outParamStrByte);
				param = param.replace("{","");
				param = param.replace("}","");
				param = param.replaceAll("\"","");
			} catch (IllegalArgumentException e) {

			} catch (Exception e){
				throw new RuntimeException(e);
			}

			// パラメーターを分解
			if(-1 != param.indexOf(',')){
				// Splitting on ',' means a value containing a comma is cut short. A call_back
				// value keeps its own ':' because only the key prefix is removed.
				String[] param_split = param.split(",");
				for(int i = 0; i < param_split.length; i++){
					if(param_split[i].startsWith(JSG_PARAM_SNS_ID)){
						mSnsId = param_split[i].substring(JSG_PARAM_SNS_ID.length());
					}
					else if(param_split[i].startsWith(JSG_PARAM_CHARGE_INFO_ID)){
						mChargeInfoId = param_split[i].substring(JSG_PARAM_CHARGE_INFO_ID.length());
					}
					else if(param_split[i].startsWith(JSG_PARAM_PRODUCT_ID)){
						mProductId = param_split[i].substring(JSG_PARAM_PRODUCT_ID.length());
					}
					else if(param_split[i].startsWith(JSG_PARAM_CALL_BACK)){
						try {
							// call_back is URL-decoded here. In the single-parameter branch below,
							// it is stored without decoding.
							mCallBackUrl = URLDecoder.decode(param_split[i].substring(JSG_PARAM_CALL_BACK.length()), "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
			}
			else{
				if(param.startsWith(JSG_PARAM_SNS_ID)){
					mSnsId = param.substring(JSG_PARAM_SNS_ID.length());
				}
				else if(param.startsWith(JSG_PARAM_CHARGE_INFO_ID)){
					mChargeInfoId = param.substring(JSG_PARAM_CHARGE_INFO_ID.length());
				}
				else if(param.startsWith(JSG_PARAM_PRODUCT_ID)){
					mProductId = param.substring(JSG_PARAM_PRODUCT_ID.length());
				}
				else if(param.startsWith(JSG_PARAM_CALL_BACK)){
					mCallBackUrl = param.substring(JSG_PARAM_CALL_BACK.length());
				}
			}
		}
	}

	/**
	 * エラーURLのパラメーターを分解
	 */
	private void splitErrorUrlParam(String url){
		// Parses the query after '?'. For example, status=2&u_charge_info_id=x gives mErrorStatus
		// 2 and mErrorChargeInfoId "x". A non-numeric status throws NumberFormatException out of
		// parseInt.
		int url_end;
		// パラメーター部分が存在するか確認
		if(-1 != url.indexOf('?')) {
			// パラメーター部分取得
			url_end = url.indexOf('?');

			String param = url.substring(url_end+1);
			// パラメーターを分解
			if(-1 != param.indexOf('&')){
				String[] param_split = param.split("&");
				for(int i = 0; i < param_split.length; i++){
					if(param_split[i].startsWith(RESPONSE_ERROR_PARAM_STATUS)){
						mErrorStatus = Integer.parseInt(param_split[i].substring(RESPONSE_ERROR_PARAM_STATUS.length()));
					}
					else if(param_split[i].startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)){
						mErrorChargeInfoId = param_split[i].substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
					}
				}
			}
			else{
				if(param.startsWith(RESPONSE_ERROR_PARAM_STATUS)){
					mErrorStatus = Integer.parseInt(param.substring(RESPONSE_ERROR_PARAM_STATUS.length()));
				}
				else if(param.startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)){
					mErrorChargeInfoId = param.substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
				}
			}
		}
	}

	/**
	 * パラメーターチェック
	 * @return true:正常値なし false:正常値あり
	 */
	private boolean checkErrorParam() {
		// Returns true, meaning an error, when any of the four request fields is empty. A URL
		// without the request prefix always passes.
		if(mUrl.startsWith(JSG_URL_CHARGE_REQUEST)) {
			if(0 == getSnsId().length() ||
				0 == getChargeInfoId().length() ||
				0 == getProductId().length() ||	0 == getCallBackUrl().length()) {
					return true;
				}
		}

		return false;
	}

	/**
	 * site返信パラメーターチェック
	 * @return true:正常値なし false:正常値あり
	 */
	private boolean checkNoticeErrorParam(String jsonParam) {

		// json形式のデコードクラス取得
		JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(mContext);
		// A site notice must carry result and call_back. Both are read from the JSON string with
		// JsgCommonHelper.
		String result = mJoshigeCommonIf.get_json_parameter(jsonParam, "result");
		mSiteCallBackUrl = mJoshigeCommonIf.get_json_parameter(jsonParam, "call_back");

		// An empty result leaves mResult at its earlier value. A non-numeric result throws
		// NumberFormatException.
		if(result.equals("") == false) {
			mResult = Integer.parseInt(result);
		}

		try {
			mSiteCallBackUrl = URLDecoder.decode(mSiteCallBackUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Persisted before validation, so a rejected notice still leaves its result and callback
		// stored.
		saveSiteResultData();

		// A notice without a callback URL fails, whatever its result.
		if(0 == getSiteCallBackUrl().length())
		{
			return true;
		}

		// Success and owned items need both signed_data and signature; cancel needs neither; a
		// signature error fails only when both are present; a system error always passes. Any
		// other result code fails.
		switch(getResult()) {
			case JSG_RESULT_SUCCESS:
				if(0 == getPurchaseDate().length() ||
					0 == getSignatureData().length())
				{
					return true;
				}
				break;
			case JSG_RESULT_CANCEL:
				if(0 != getPurchaseDate().length() ||
					0 != getSignatureData().length())
				{
					return true;
				}
				break;
			case JSG_RESULT_ERROR_SIGNATURE:
				if(0 != getPurchaseDate().length() &&
					0 != getSignatureData().length())
				{
					return true;
				}
				break;
			case JSG_RESULT_ERROR_SYSTEM:
				break;
			case JSG_RESULT_HAVING_ITEM:
				if(0 == getPurchaseDate().length() ||
					0 == getSignatureData().length())
				{
					return true;
				}
				break;
			default:
				return true;
		}

		return false;
	}

	/**
	 * 取得したURL
	 * @return URL
	 */
	public String getUrl() {
		return mUrl;
	}
	/**
	 * charge_info_id
	 * @return charge_info_id
	 */
	public String getChargeInfoId() {
		return mChargeInfoId;
	}
	/**
	 * sns_id
	 * @return sns_id
	 */
	public String getSnsId(){
		return mSnsId;
	}
	/**
	 * product_id
	 * @return product_id
	 */
	public String getProductId(){
		return mProductId;
	}
	/**
	 * call_back
	 * @return call_back
	 */
	public String getCallBackUrl(){
		return mCallBackUrl;
	}
	/**
	 * site call_back
	 * @return site call_back
	 */
	public String getSiteCallBackUrl(){
		return mSiteCallBackUrl;
	}
	/**
	 * 完了結果
	 * @return result
	 */
	public int getResult(){
		return mResult;
	}
	/**
	 * JSG処理結果
	 * @return settlement_status
	 */
	public int getSettlementStatus(){
		return mSettlementStatus;
	}
	/**
	 * 処理アクション
	 * @return action
	 */
	public int getAction(){
		return mAction;
	}
	/**
	 * アイテムタイプ
	 * @return アイテムタイプ
	 */
	public String getItemType(){
		return mItemType;
	}
	/**
	 * 購入情報(signed_data)
	 * @return 購入情報(signed_data)
	 */
	public String getPurchaseDate() {
		return mPurchaseData;
	}
	/**
	 * 購入情報(signature_data)
	 * @return 購入情報(signature_data)
	 */
	public String getSignatureData() {
		return mSignatureData;
	}
	/**
	 * エラーステータス
	 * @return エラーステータス
	 */
	public int getErrorStatus() {
		return mErrorStatus;
	}
	/**
	 * Response結果
	 * @return Response結果
	 */
	public int getResponseCode() {
		return mResponseCode;
	}
	/**
	 * 処理アクション設定
	 * @param action 処理アクション
	 */
	public void setAction(int action) {
		mAction = action;
	}
	/**
	 * アイテムタイプ設定
	 * @param item_type アイテムタイプ
	 */
	public void setItemType(String item_type){
		mItemType = item_type;
	}
	/**
	 * signed_data設定
	 * @param signedData signed_data
	 */
	public void setPurchaseDate(String signedData) {
		mPurchaseData = signedData;
	}
	/**
	 * signature_Data設定
	 * @param signatureData 購入情報(signature_data)
	 */
	public void setSignatureData(String signatureData) {
		mSignatureData = signatureData;
	}
	/**
	 * エラーステータス設定
	 * @param errorStatus エラーステータス
	 */
	public void setErrorStatus(int errorStatus) {
		mErrorStatus = errorStatus;
	}
	/**
	 * Response結果設定
	 * @param code Response結果
	 */
	public void setResponseCode(int code) {
		mResponseCode = code;
	}
	/**
	 * site返信 status
	 * @return status
	 */
	public String getResponseStatus(){
		return mResponseStatus;
	}
	/**
	 * site返信 settlement_status
	 * @return settlement_status
	 */
	public String getResponseSettlementStatus(){
		return mResponseSettlementStatus;
	}
	/**
	 * site返信 settlement_id
	 * @return settlement_id
	 */
	public String getResponseSettlementId(){
		return mResponseSettlementId;
	}
	/**
	 * site返信 sns_id
	 * @return sns_id
	 */
	public String getResponseSnsId(){
		return mResponseSnsId;
	}
	/**
	 * site返信 next_get_url
	 * @return next_get_url
	 */
	public String getResponseNextUrl(){
		return mResponseNextUrl;
	}
	/**
	 * JSG返信用パラメーター返信
	 * @return send_data形式パラメーター
	 */
	public String returnParamList(){
		// Builds the reply to send back as send_data=<Base64>. It reloads mResponseCode and then
		// maps it: RESPONSE_RESULT_OK gives settlement status 0, RESPONSE_RESULT_USER_CANCELED
		// gives 1, and any other code gives 2, with that code also reported as
		// play_store_error_code. The mapped status is saved before the state check.
		String param = "";
		String code = "";
		int error = 0;

		loadResponseData();
		if(ChargeActivity.RESPONSE_RESULT_OK == mResponseCode) {
			mSettlementStatus = JSG_SETTLEMENT_COMPLETE;
		}
		else if(ChargeActivity.RESPONSE_RESULT_USER_CANCELED == mResponseCode){
			mSettlementStatus = JSG_SETTLEMENT_CANCEL;
		}
		else {
			mSettlementStatus = JSG_SETTLEMENT_ERROR_APP;
			error = getResponseCode();
		}
		saveData();
		saveSiteResultData();

		switch(getAction()){
			case ACTION_CHARGE_JSG_RESPONSE:
				// JSGに返すパラメーターリスト
				JSONObject paramObject = new JSONObject();
				try {
					JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(mContext);
					// On success, the charge info id sent back comes from developerPayload inside
					// the signed_data JSON, not from the request.
					code = mJoshigeCommonIf.get_json_parameter(getPurchaseDate(), "developerPayload");

					if(ChargeActivity.RESPONSE_RESULT_OK == mResponseCode) {
						paramObject.put(RESPONSE_PARAM_CHARGE_INFO_ID, code);
					}
					else {
						paramObject.put(RESPONSE_PARAM_CHARGE_INFO_ID, getChargeInfoId());
					}
					paramObject.put(RESPONSE_PARAM_SIGNATURE, getSignatureData());
					paramObject.put(RESPONSE_PARAM_PURCHASE, getPurchaseDate());
					paramObject.put(RESPONSE_PARAM_PLAY_STORE_ERROR_CODE, error);
					paramObject.put(RESPONSE_PARAM_APP_ID, app_id);
					paramObject.put(RESPONSE_PARAM_SNS_ID, getSnsId());
					paramObject.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getSettlementStatus());
					paramObject.put(RESPONSE_PARAM_CALLBACK_TYPE, JSG_CALLBACK_TYPE_TO_APP);
					param = paramObject.toString();
				} catch (JSONException e) {
				}
				break;
			// Outside ACTION_CHARGE_JSG_RESPONSE, param stays "", and the result is "send_data="
			// followed by the Base64 of no bytes, which is empty.
			default:
				break;
		}
		String ret = "send_data=";
		byte[] byte_data;
		// getBytes uses the platform default charset. The '+' to '_' swap matches the reverse step
		// in splitUrlParam, so "ab+c" is sent as "ab_c".
		byte_data = Base64.encode(param.getBytes(), Base64.NO_WRAP);
		ret = ret + new String(byte_data);
		ret = ret.replace("+", "_");

		return ret;
	}
	/**
	 * SITEに返すパラメーターリスト
	 * @return json形式パラメーター
	 */
	public String returnSiteParamList() {
		// Returns JSON only in ACTION_CHARGE_SITE_RESPONSE, otherwise "". next_get_url is stored
		// but not included here.
		String param = "";

		switch(getAction()){
		case ACTION_CHARGE_SITE_RESPONSE:
			JSONObject paramObject = new JSONObject();
			try {
				paramObject.put(RESPONSE_PARAM_STATUS, getResponseStatus());
				paramObject.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getResponseSettlementStatus());
				paramObject.put(RESPONSE_PARAM_SETTLEMENT_ID, getResponseSettlementId());
				paramObject.put(RESPONSE_PARAM_SNS_ID, getResponseSnsId());
				param = paramObject.toString();
			} catch (JSONException e) {
			}
			break;
		default:
			break;
		}

		return param;
	}

	/**
	 * データ保存
	 */
	public void saveData() {
		// Charge info id, sns id, product id and call_back are not stored on their own. loadData
		// recovers them by re-parsing the saved Url. commit writes synchronously.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Url", getUrl());
		editor.putInt("Action", getAction());
		editor.putString("ItemType", getItemType());
		editor.putInt("SettlementStatus", getSettlementStatus());
		editor.putString("PurchaseDate", getPurchaseDate());
		editor.putString("Signature", getSignatureData());
		editor.putInt("ErrorStatus", getErrorStatus());
		editor.commit();
	}

	/**
	 * データ取得
	 */
	public void loadData() {
		// 記憶したurlをもとに変数に値を設定
		init();
		// Runs init first, so mResult and mSiteCallBackUrl become 0 and "". Callers then run
		// loadSiteResultData to restore them.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		mUrl =					pref.getString("Url", "");
		mAction =				pref.getInt("Action", 0);
		mItemType =				pref.getString("ItemType", "");
		mSettlementStatus =		pref.getInt("SettlementStatus", 0);
		mPurchaseData =			pref.getString("PurchaseDate", "");
		mSignatureData =		pref.getString("Signature", "");
		mErrorStatus =			pref.getInt("ErrorStatus", 0);

		// URLのパラメーターを分解し変数に格納
		splitUrlParam();
	}

	//--------------------
	// サイト返信情報保存取得
	//--------------------
	/**
	 * サイト返信情報保存
	 */
	public void saveSiteResponseData() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("SiteResponseStatus", getResponseStatus());
		editor.putString("SiteResponseSettlementStatus", getResponseSettlementStatus());
		editor.putString("SiteResponseSettlementId", getResponseSettlementId());
		editor.putString("SiteResponseSnsId", getResponseSnsId());
		editor.putString("SiteResponseNextGetUrl", getResponseNextUrl());
		editor.commit();

	}

	/**
	 * サイト返信情報取得
	 */
	public void loadSiteResponseData() {
		// Clears the fields first. Keys that were never saved then read back as "".
		siteResponseInit();
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		mResponseStatus =			pref.getString("SiteResponseStatus", "");
		mResponseSettlementStatus =	pref.getString("SiteResponseSettlementStatus", "");
		mResponseSettlementId =		pref.getString("SiteResponseSettlementId", "");
		mResponseSnsId =			pref.getString("SiteResponseSnsId", "");
		mResponseNextUrl =			pref.getString("SiteResponseNextGetUrl", "");
	}

	//--------------------
	// Response結果保存取得
	//--------------------
	/**
	 * Response結果保存
	 */
	public void saveResponseData() {
		// Stores the code that loadResponseData and returnParamList later read back.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("ResponseCode", mResponseCode);
		editor.commit();

	}

	/**
	 * Response結果取得(未保存の場合は現在値のまま)
	 */
	public void loadResponseData() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		// -1 marks a missing key, and then the in-memory code is kept. A stored value of -1 is
		// treated the same way.
		int iresult = pref.getInt("ResponseCode", -1);
		if(iresult != -1) {
			mResponseCode = iresult;
		}
	}

	//--------------------
	// 処理途中のURL保存呼び出し
	//--------------------
	/**
	 * 処理途中のURL保存
	 */
	public void saveRequestUrl(String url) {
		// Passing "" is how a finished flow clears the pending request URL.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("RequestUrl", url);
		editor.commit();
	}
	/**
	 * 処理途中のURL取得
	 * @return 処理途中のURL
	 */
	public String loadRequestUrl() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		// Returns "" when no request is pending.
		return pref.getString("RequestUrl", "");
	}

	//--------------------
	// SITE返信保存呼び出し
	//--------------------
	/**
	 * 保存
	 */
	public void saveSiteResultData() {
		// Holds the site result and callback apart from saveData, so loadData's init does not lose
		// them for good.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("Result", getResult());
		editor.putString("CallBackUrl", getSiteCallBackUrl());
		editor.commit();
	}
	/**
	 * 取得
	 */
	public void loadSiteResultData() {
		// The default 0 matches no JSG_RESULT_ value, so chargeNotice sends it to the system-error
		// branch.
		mResult = 0;
		mSiteCallBackUrl = "";
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		mResult =			pref.getInt("Result", 0);
		mSiteCallBackUrl =	pref.getString("CallBackUrl", "");
	}
}

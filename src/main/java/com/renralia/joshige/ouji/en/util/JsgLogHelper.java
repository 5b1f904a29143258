/*
 * Sends three kinds of log reports to a server as form-encoded JSON over HTTP POST, each on a
 * background AsyncTask, and keeps the values some reports need in a private SharedPreferences
 * file. Callers store data first through saveJoshigeLog and saveChargeRequestData, and the public
 * trigger methods then start a LogAsyncTask whose mode picks which sendPost method runs.
 * ProblemReport runs only while the stored log flag is "1": it clears that flag, reloads the
 * stored IDs into fields, and waits for the billing helper's setup callback to set
 * restTransactionCnt before starting its task. All send methods set up the client the same way,
 * attach WebView cookies for the URL and swallow network errors.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.renralia.joshige.ouji.en.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JsgLogHelper {
	
	/**
	 * Gates all three public trigger methods; when false, none of them starts a task.
	 */
	private static final boolean JSG_LOG = true;
	
	/**
	 * Selects which request doInBackground sends, one value per public trigger method.
	 */
	private enum AsyncTaskMode {
		ChargeStartHistory, StartHelperTimer, ProblemReport,
	}
	private Context context;
	private JsgCommonHelper jsgCommonIf;
	private JsgChargeHelper jsgChargeIf;
	private IabHelper billingHelper;
	/**
	 * Base URL that each endpoint path below is appended to with no separator, so it needs a
	 * trailing slash for the joined URL to be well formed.
	 */
	private String joshigePfUrl;
	private String appId;	
	/**
	 * Filled only by loadJoshigeLogParam; until it runs they hold whatever the previous load left,
	 * or null.
	 */
	private String snsId;
	private String productId;
	private String uChargeInfoId;
	/**
	 * Set to "1" or "0" in the ProblemReport setup callback; sendPostProblemReport picks its
	 * payload from it.
	 */
	private String restTransactionCnt;
	
	// ログ送信関連
	private static final String JSG_CHARGE_START_HISTORY_URL = "android_app/charge_start_history";
	private static final String JSG_START_HELPER_TIMER_URL = "android_app/start_helper_timer";
	private static final String JSG_PROBLEM_REPORT_URL = "android_app/problem_report";
	
	/**
	 * JSON keys placed inside the single send_data form field.
	 */
	private static final String PARAM_APP_ID = "app_id";
	private static final String PARAM_APP_VERSION = "app_version";
	private static final String PARAM_RESPONSE_TYPE = "response_type";
	private static final String PARAM_ACTION_TYPE = "action_type";
	private static final String PARAM_SNS_ID = "sns_id";
	private static final String PARAM_PRODUCT_ID = "product_id";
	private static final String PARAM_U_CHARGE_INFO_ID = "u_charge_info_id";
	private static final String PARAM_HELPER_STEP_PROGRESS = "helper_step_progress";
	private static final String PARAM_REST_TRANSACTION_CNT = "rest_transaction_count";
	/**
	 * Keys in the preference file named by R.string.preference_name_joshigelog; the product and
	 * charge keys have the same text as the JSON keys but are separate constants.
	 */
	private static final String PREFERENCE_KEY_PRODUCT_ID = "product_id";
	private static final String PREFERENCE_KEY_CHARGE_INFO_ID = "u_charge_info_id";
	private static final String PREFERENCE_KEY_SNS_ID = "sns_id";
	private static final String PREFERENCE_KEY_LOG_FLAG = "log_flag";
	/**
	 * Log flag values; a flag that was never saved reads as LOG_NOT_OUTPUT.
	 */
	private static final String LOG_NOT_OUTPUT = "0";
	private static final String LOG_OUTPUT = "1";
	
	// コンストラクタ
	public JsgLogHelper(Context _context,  String _joshigePfUrl, String _appId, String _advertisementflag, String _advertisementtype) {
		// Builds its own helper instances from the context; the ad flag and type strings are only
		// passed on to JsgChargeHelper.
		jsgCommonIf =  new JsgCommonHelper(_context);
		jsgChargeIf =  new JsgChargeHelper(_context, _appId, _advertisementflag, _advertisementtype);
		billingHelper =  new IabHelper(_context);
		context = _context;
		joshigePfUrl = _joshigePfUrl;
		appId =  _appId;
	}

    public void ChargeStartHistory() {
		if (JSG_LOG)
		{
			// The empty string argument is never read by doInBackground; the mode given to the
			// constructor decides the request.
			new LogAsyncTask(AsyncTaskMode.ChargeStartHistory).execute("");
		}
	}
	public void StartHelperTimer() {
		if (JSG_LOG)
		{
			new LogAsyncTask(AsyncTaskMode.StartHelperTimer).execute("");
		}
	}
    public void ProblemReport() {
    	if (JSG_LOG)
		{
    		// ログフラグが「1」の場合のみ送信
        	if (LOG_OUTPUT.equals(loadLogFlag()))
        	{
        		// Clears the flag before anything is sent, so each time the flag is set to "1"
        		// yields at most one report attempt, even if the POST later fails.
        		saveJoshigeLog("", LOG_NOT_OUTPUT);
        		// Must run before setup because the callback looks up productId.
        		loadJoshigeLogParam();
        		// A fresh helper replaces the one from the constructor on every report, and the
        		// StartHelperTimer request later reads whichever instance the field holds.
        		billingHelper = new IabHelper(context);
        		// 商品IDから直前の売り上げ課金があったかを調べ、その後AsyncTaskで報告
        		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        			public void onIabSetupFinished(IabResult result) {
        				// 残り売り上げ課金フラグを立てる
        				IabPurchase purchase = billingHelper.checkPurchasedItem(productId);
        				if (purchase != null) {
        					// 課金はある
        					restTransactionCnt = "1";
        				} else {
        					// 課金はない
        					restTransactionCnt = "0";
        				}
        				// Started inside the callback so restTransactionCnt is already set when
        				// sendPostProblemReport reads it on the background thread.
        				new LogAsyncTask(AsyncTaskMode.ProblemReport).execute("");
        			}
        		});
        	}
		}
	}

	/**
	 * An empty string for either argument leaves that stored value unchanged, which lets
	 * ProblemReport pass "" to change only the flag; a null argument throws at equals. commit
	 * writes before returning.
	 */
	public void saveJoshigeLog(String snsId, String logFlag) {
		final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_name_joshigelog), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor =  pref.edit();
		if (!snsId.equals("")) {
			editor.putString(PREFERENCE_KEY_SNS_ID, snsId);
		}
		if (!logFlag.equals("")) {
			editor.putString(PREFERENCE_KEY_LOG_FLAG, logFlag);
		}
		editor.commit();
	}
	// 課金リクエスト時に商品IDと課金情報IDを保存
	public void saveChargeRequestData(String productId, String uChargeInfoId) {
		// Both values are stored even when empty, overwriting earlier ones; StartHelperTimer and
		// ProblemReport read them back through loadJoshigeLogParam.
		final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_name_joshigelog), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor =  pref.edit();
		editor.putString(PREFERENCE_KEY_PRODUCT_ID, productId);
		editor.putString(PREFERENCE_KEY_CHARGE_INFO_ID, uChargeInfoId);
		editor.commit();
	}
	/**
	 * Returns "0" when no flag has been saved, so ProblemReport sends nothing until saveJoshigeLog
	 * stores "1".
	 */
	public String loadLogFlag() {
		final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_name_joshigelog), Context.MODE_PRIVATE);
		return pref.getString(PREFERENCE_KEY_LOG_FLAG, LOG_NOT_OUTPUT);
	}    
	private void loadJoshigeLogParam() {
		final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_name_joshigelog), Context.MODE_PRIVATE);
		snsId = pref.getString(PREFERENCE_KEY_SNS_ID, "");
		productId = pref.getString(PREFERENCE_KEY_PRODUCT_ID, "");
		// Defaults differ: a missing charge info ID reads as "0", while missing SNS and product
		// IDs read as empty strings.
		uChargeInfoId = pref.getString(PREFERENCE_KEY_CHARGE_INFO_ID, "0");
	}
	/**
	 * ログ送信(AsyncTask応答処理)
	 * 
	 */	
    private class LogAsyncTask extends AsyncTask<String, Integer, Long> {
    	/**
    	 * Fixed per instance; an AsyncTask can be executed only once, so every trigger creates a
    	 * new task.
    	 */
    	private AsyncTaskMode asyncMode;
    	private LogAsyncTask(AsyncTaskMode _asyncMode) {
    		asyncMode = _asyncMode;
    	}
		@Override
		protected void onPreExecute() {
	        return; 
		}
		@Override
		protected Long doInBackground(String ... params) {
			// Runs off the main thread; the Long result is always 0 and onPostExecute does nothing
			// with it.
			if (AsyncTaskMode.ChargeStartHistory == asyncMode) {
				sendPostChargeStartHistory();
			} else if (AsyncTaskMode.StartHelperTimer == asyncMode) {
				sendPostStartHelperTimer();
			} else if (AsyncTaskMode.ProblemReport == asyncMode) {
				sendPostProblemReport();
			}
			return 0L;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {        
	        // nop
		}
		@Override
		protected void onPostExecute(Long result) {
	        //  nop
		}
		/**
		 * Reports the charge info ID and SNS ID from JsgChargeHelper's loaded data, not from this
		 * class's preference fields, together with the app ID and version code.
		 */
		protected void sendPostChargeStartHistory() {
			// リクエスト送信
			String url =  joshigePfUrl + JSG_CHARGE_START_HISTORY_URL;
			HttpPost httpPostObj = new HttpPost(url);
			HttpResponse httpResponseObj;
			HttpParams  httpParamsObj;
			String userVoltageAgentString  = jsgCommonIf.getUA();
			
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			// パラメータの設定
			httpParamsObj = httpClientObj.getParams();
			// Redirects are not followed and the Expect 100-continue handshake is off, so a
			// redirect reply is returned as is.
			httpClientObj.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			// Connect timeout 5 s and socket read timeout 10 s, both given in milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);
			// HTTP ヘッダに Cookie 付与
			CookieManager cm = CookieManager.getInstance();
			// Reuses the cookies the WebView CookieManager holds for this exact URL.
			String cookie = cm.getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);

			// 送信パラメータの作成(JSON)
			jsgChargeIf.loadData();
			// Stays empty if building the JSON throws, so the server then receives send_data with
			// an empty value.
			String param = "";
			JSONObject jsonParam;
			try {
				jsonParam = new JSONObject();
				jsonParam.put(PARAM_U_CHARGE_INFO_ID, jsgChargeIf.getChargeInfoId());
				jsonParam.put(PARAM_SNS_ID, jsgChargeIf.getSnsId());
				jsonParam.put(PARAM_APP_ID, appId);
				jsonParam.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
				param = jsonParam.toString();
			} catch (JSONException e) {
				// エラーの場合は空のまま送信
			}
			
	        // JSONデータをPOSTメソッドの形式でリクエストボディにセット
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        // The whole JSON text goes into one form field named send_data, URL-encoded as UTF-8;
	        // for example {"app_id":"x"} is sent as send_data=%7B%22app_id%22%3A%22x%22%7D.
	        nameValuePairs.add(new BasicNameValuePair("send_data", param));
	        try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// HTTPリクエストを実行
	        try {
		        // Any exception from execute, such as a timeout or an unreachable host, is caught
		        // below, so the caller never learns whether the log arrived.
		        httpResponseObj = httpClientObj.execute(httpPostObj);
				httpResponseObj.getStatusLine().getStatusCode();
	        } catch (Exception e) {
	        	// 送信失敗は無視する
	        }
		}
		/**
		 * Reloads the preference fields first, so it reports the last saved charge info ID and SNS
		 * ID rather than JsgChargeHelper's, plus the step progress from the current billingHelper.
		 */
		protected void sendPostStartHelperTimer() {
			// リクエスト送信
			String url =  joshigePfUrl + JSG_START_HELPER_TIMER_URL;
			HttpPost httpPostObj = new HttpPost(url);
			HttpResponse httpResponseObj;
			HttpParams  httpParamsObj;
			String userVoltageAgentString  = jsgCommonIf.getUA();
			
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			// パラメータの設定
			httpParamsObj = httpClientObj.getParams();
			httpClientObj.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);
			// HTTP ヘッダに Cookie 付与
			CookieManager cm = CookieManager.getInstance();
			String cookie = cm.getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);

			// 送信パラメータの作成(JSON)
			loadJoshigeLogParam();
			String param = "";
			JSONObject jsonParam;
			try {
				jsonParam = new JSONObject();
				jsonParam.put(PARAM_HELPER_STEP_PROGRESS, billingHelper.getHelperStepProgress());
				jsonParam.put(PARAM_U_CHARGE_INFO_ID, uChargeInfoId);
				jsonParam.put(PARAM_SNS_ID, snsId);
				jsonParam.put(PARAM_APP_ID, appId);
				jsonParam.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
				param = jsonParam.toString();
			} catch (JSONException e) {
				// エラーの場合は空のまま送信
			}
			
	        // JSONデータをPOSTメソッドの形式でリクエストボディにセット
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("send_data", param));
	        try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// HTTPリクエストを実行
	        try {
		        httpResponseObj = httpClientObj.execute(httpPostObj);
				httpResponseObj.getStatusLine().getStatusCode();
	        } catch (Exception e) {
	        	// 送信失敗は無視する
	        }
		}
		/**
		 * Sends one of two payloads depending on restTransactionCnt, which the ProblemReport setup
		 * callback set before this task started.
		 */
		protected void sendPostProblemReport() {
			// リクエスト送信
			String url =  joshigePfUrl + JSG_PROBLEM_REPORT_URL;
			HttpPost httpPostObj = new HttpPost(url);
			HttpResponse httpResponseObj;
			HttpParams  httpParamsObj;
			String userVoltageAgentString  = jsgCommonIf.getUA();
			
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			// パラメータの設定
			httpParamsObj = httpClientObj.getParams();
			httpClientObj.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);
			// HTTP ヘッダに Cookie 付与
			CookieManager cm = CookieManager.getInstance();
			String cookie = cm.getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);

			// 送信パラメータの作成(JSON)
			jsgChargeIf.loadData();
			// Both charge data loads run before the JSON is built because the "1" branch reads
			// getAction and getResponseCode from them.
			jsgChargeIf.loadResponseData();
			loadJoshigeLogParam();
			String param = "";
			JSONObject jsonParam;
			try {
				jsonParam = new JSONObject();
				// With no remaining purchase, the report sends fixed placeholders: product
				// "blank", charge info ID "0", action and response type "0"; only the SNS ID, app
				// ID and version are real.
				if ("0".equals(restTransactionCnt)) {
					jsonParam.put(PARAM_PRODUCT_ID, "blank");
					jsonParam.put(PARAM_SNS_ID, snsId);
					jsonParam.put(PARAM_U_CHARGE_INFO_ID, "0");
					jsonParam.put(PARAM_REST_TRANSACTION_CNT, restTransactionCnt);
					jsonParam.put(PARAM_APP_ID, appId);
					jsonParam.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
					jsonParam.put(PARAM_ACTION_TYPE, "0");
					jsonParam.put(PARAM_RESPONSE_TYPE, "0");
				} else {
					// Any other value, normally "1", reports the stored product and charge info
					// IDs with the action and response code last loaded by JsgChargeHelper, the
					// code converted with String.valueOf.
					jsonParam.put(PARAM_PRODUCT_ID, productId);
					jsonParam.put(PARAM_SNS_ID, snsId);
					jsonParam.put(PARAM_U_CHARGE_INFO_ID, uChargeInfoId);
					jsonParam.put(PARAM_REST_TRANSACTION_CNT, restTransactionCnt);
					jsonParam.put(PARAM_APP_ID, appId);
					jsonParam.put(PARAM_APP_VERSION, jsgCommonIf.getVersionCode());
					jsonParam.put(PARAM_ACTION_TYPE, jsgChargeIf.getAction());
					jsonParam.put(PARAM_RESPONSE_TYPE, String.valueOf(jsgChargeIf.getResponseCode()));
				}
				param = jsonParam.toString();
			} catch (JSONException e) {
				// エラーの場合は空のまま送信
			}
			
	        // JSONデータをPOSTメソッドの形式でリクエストボディにセット
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("send_data", param));
	        try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// HTTPリクエストを実行
	        try {
		        httpResponseObj = httpClientObj.execute(httpPostObj);
				httpResponseObj.getStatusLine().getStatusCode();
	        } catch (Exception e) {
	        	// 送信失敗は無視する
	        }
		}
    }
}

package com.renralia.joshige.ouji.en;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.joshige.ouji.en.adv.AdvHelper;
import com.renralia.joshige.ouji.en.adv.VLinkHelper;
import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.bgm.BgmHelper;
import com.renralia.joshige.ouji.en.notification.AlertSender;
import com.renralia.joshige.ouji.en.task.FCMTokenRegisterTask;
import com.renralia.joshige.ouji.en.util.JsgChargeHelper;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.joshige.ouji.en.util.JsgLogHelper;
import com.renralia.joshige.ouji.en.util.MailHelper;
import com.renralia.joshige.ouji.en.util.UriWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * システムのメインとなるActivityです.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity {

	private static final String ADX_TAG_LAUNCH = "Launch";
	/**
	 * call_kind values for platform requests; CALL_KIND_TRANSFER is the value
	 * CheckSessionAsyncTask posts.
	 */
	public static final String CALL_KIND_APP_START = "0";
	public static final String CALL_KIND_TRANSFER = "1";

	// オプションメニューの項目ID
	private static final int MENU_SELECT_A = 0;
	/**
	 * The menu item IDs are also the lookup keys used by onPrepareOptionsMenu and
	 * onOptionsItemSelected, so the three methods must agree on them.
	 */
	private static final int MENU_SELECT_B = 1;

	// 非同期処理(通常)のモード
	private static final int JSG_ASYNC_MODE_APP_START = 0;

	// 非同期処理(サイト側へのリクエスト)のモード
	private static final int SITE_ASYNC_MODE_AD_ID = 1;
	/**
	 * Values passed to SiteAsyncTask to choose which request doInBackground sends; only the
	 * charge-request mode does further work in onPostExecute.
	 */
	private static final int SITE_ASYNC_MODE_CHARGE_REQUEST = 3;
	private static final int SITE_ASYNC_MODE_REGISTER_DEVICE_TIME = 4;

	// 通知センターではなく即時で通知を行う場合に設定する秒数(7200秒:2時間)
	private static final int STAMINA_RECOVERY_TIME_NOTIFICATION_INTERVAL = 7200;
	// ローカルプッシュが発生する際の種類フラグ(スタミナ回復=1)
	public static final int LOCAL_PUSH_TYPE_STAMINA_RECOVERY = 1;

	/**
	 * Key looked up in the ad ID registration reply; a value of "1" counts as success.
	 */
	private static final String AD_ID_REGIST_PARAM_RESULT = "result";

	/**
	 * Compared with the status read from the popup banner redirect; only the OK value leads to new
	 * popup IDs being saved, and any other status leaves the stored IDs as they were.
	 */
	private static final String POPUP_BANNER_STATUS_OK = "0";
	private static final String POPUP_BANNER_STATUS_PARAM_ERROR = "1";
	private static final String POPUP_BANNER_STATUS_JSG_ERROR = "2";

	/**
	 * When true, onResume starts the app-start task; when false, onResume skips that task once and
	 * sets the flag back to true, so clearing it suppresses exactly one resume.
	 */
	public static boolean startNotify = true;

	/**
	 * onResume copies popupBannerActive into the app-start task and then clears it; popupRestart
	 * is cleared by the task when it skips the banner request.
	 */
	public static boolean popupBannerActive = false;
	public static boolean popupRestart = false;

	/**
	 * True while a saved, unfinished charge request is being resumed from onPageStarted; cleared
	 * on completion, on abandoning after too many parameter errors, or when an error message is
	 * handled in onResume.
	 */
	public static boolean incompleteSettlementing = false;
	/**
	 * retryProcess is set to true before each charge flow step that follows success; retryMessage
	 * decides whether reStartConfirmDialog asks the user before resuming.
	 */
	public static boolean retryProcess = true;
	public static boolean retryMessage = true;

	/**
	 * True during account transfer: it changes top_url in onCreate, turns the back key and back
	 * links into an exit to NonmemberActivity, greys out the transfer button and skips the banner
	 * and terminal registration steps.
	 */
	public static boolean transfer = false;

	/**
	 * chargeErrorResponseCode is checked in onPageFinished when the charge flow returns and is
	 * reset to 0 after the dialog; a non-empty chargeErrorMessage is shown as a toast in onResume,
	 * then cleared along with the saved charge state.
	 */
	public static int chargeErrorResponseCode = 0;
	public static String chargeErrorMessage = "";

	// リトライ回数定義
	private static final int RETRY_COUNT = 5;
	private static final int SIGNATURE_RETRY_COUNT = 5;

	// JSGChargeのレスポンス待ちのリトライ回数
	private static final int JSG_CHARGE_RESPONSE_COUNT = 3;

	// ローカルプッシュ文言内のヒロイン名タグ
	private static final String LOCAL_PUSH_HEROIN_NAME = "[HEROIN_NAME]";

	// web view.
	private WebView webView;

	/**
	 * ErrorFlag hides the WebView behind the error text after a connection error.
	 * NotFoundErrorFlag is set by other load errors and blocks the back key until the next page
	 * finishes. textviewErrFlag keeps the error text visible through the next onPageStarted and is
	 * cleared in onPageFinished.
	 */
	private Boolean ErrorFlag = false;
	private Boolean NotFoundErrorFlag = false;
	private Boolean textviewErrFlag = false;

	/**
	 * Overlay view whose visibility also makes the WebView ignore touches; the charge flow shows
	 * it while the screen is locked.
	 */
	private View menupopbackView;
	private RelativeLayout menupopupLayout;
	private RelativeLayout appSettingLayout;
	private LinearLayout localPushButtonLayout;

	private Button closeButton;
	private Button playMovieButton;
	private Button transferButton;
	private Button rulesButton;
	private Button privacypolicyButton;
	private Button commercialtransactionButton;
	private Button deviceavailableButton;
	private Button contactButton;

	private Button appSettingButton;
	private Button localPushOnButton;
	private Button localPushOffButton;

	private Button backSupportButton;

	private TextView textviewErr;
	private TextView textBgm;
	private TextView textPushSetting;

	private SeekBar bgmVolumeBar;

	/**
	 * All helpers are created in onCreate, and every other method uses them without null checks.
	 */
	private JsgCommonHelper mJoshigeCommonIf;
	private JsgChargeHelper mJoshigeChargeIf;
	private JsgLogHelper mJoshigeLogIf;
	private MailHelper mMailHelper;
	private AlertSender mLocalPushSendIf;

	/**
	 * site_url, jsgpf_url and app_id are chosen together in onCreate from debug_flag, so they
	 * always point at the same environment; top_url is reassigned after a successful transfer.
	 */
	private String top_url;
	private String site_url;
	private String jsgpf_url;
	private String access_error_url;
	private String contact_url;
	private String app_id;

	private String setting_file_name = "";
	private String local_push_message_file_name = "";

	/**
	 * Lists indexed by the number in each message-file line; they are null when neither the
	 * internal file nor the asset could be read.
	 */
	private ArrayList<String> heroinNameList;
	private ArrayList<String> originalRecoveryList;
	private ArrayList<String> fesRecoveryList;

	// setting fileを保管するパス
	private String downloadDirectory = "";

	/**
	 * Set just before a background task is started and cleared in the request methods' finally
	 * blocks, or directly when the app-start task has no request to send; each starter except the
	 * device-time link checks it first.
	 */
	private boolean asyncTask = false;
	/**
	 * Counts ChargeActivity restarts for an OK response with an empty signature; reset to 0
	 * whenever a new JSG URL or a saved pending request is handled.
	 */
	private int googleConnectionCount = 0;
	/**
	 * Counts posts repeated after a parameter error status; reset to 0 only when the flow gives
	 * up.
	 */
	private int jsgChargeResponseCount = 0;
	/**
	 * While true, the back key does nothing and the options menu items are hidden, unless a
	 * not-found error is active.
	 */
	private boolean isDisplayLock = false;
	/**
	 * Local pushes are scheduled only when both are true: the user's toggle, stored in
	 * preferences, and the master switch from the setting file.
	 */
	private boolean localPushButtonSetting = true;
	private boolean localPushMasterSetting = false;

	/**
	 * Runs the app-start sequence in the background: an optional popup banner request, the
	 * app-start call and then terminal registration. onPostExecute opens PopupbannerActivity on
	 * the main thread if popup IDs were stored.
	 */
	public class JoshigeAsyncTask extends AsyncTask<String, Integer, Long> {
		boolean popupBannerActiveFlag;
		int asyncMode;

		/**
		 * The banner flag is captured on the main thread, because onResume clears the static
		 * popupBannerActive right after building the task.
		 */
		public JoshigeAsyncTask(int _asyncMode, boolean _popupBannerActiveFlag) {
			super();
			asyncMode = _asyncMode;
			popupBannerActiveFlag = _popupBannerActiveFlag;
		}

		@Override
		protected void onPreExecute() {
			// 非同期処理開始時.
		}

		@Override
		protected Long doInBackground(final String... arg0) {
			// 非同期タスク.
			if (asyncMode == JSG_ASYNC_MODE_APP_START) {
				// Any exception ends the sequence silently; asyncTask is then cleared only if the
				// terminal registration request had already run.
				try {
					String activityName = "";
					Intent intent = getIntent();
					if (intent != null) {
						activityName = intent.getStringExtra("activity_name");
						if (activityName == null) {
							activityName = "";
						}
					}
					// The banner request is skipped when the activity was started from the banner,
					// when returning from it, on a flagged restart or during transfer; only the
					// skip path clears popupRestart.
					if (activityName.equals("popupBanner") || popupBannerActiveFlag || popupRestart || transfer) {
						popupRestart = false;
					} else {
						if (mJoshigeCommonIf.checkPopupBannerRead()) {
							// ポップアップバナーのリクエストを発行
							sendGetRequestPopupBanner();
						}
					}

					// Clearing the extra on the held intent means a later resume of the same
					// intent is no longer treated as coming from the banner.
					if (!activityName.equals("")) {
						intent.putExtra("activity_name", "");
					}
					// APP_START を発行
					sendGetRequestAppStart();

					// Terminal registration runs only outside transfer. It retries until a call
					// succeeds or RETRY_COUNT (5) calls have been made; for example, three
					// failures and then a success send four requests, and five failures stop the
					// loop.
					if (!transfer) {
						int connectionCount = 0;
						Boolean returnValue = false;
						// 端末IDを取得
						String terminalKey = mJoshigeCommonIf.getTerminalKey();
						// An empty terminal key means no request runs, so the flag is released
						// here; otherwise the registration's finally block releases it after each
						// attempt.
						if (!terminalKey.equals("")) {
							// 端末IDがある場合は、端末ID登録処理へ
							while (returnValue == false) {
								returnValue = sendGetRequestTerminalRegist(terminalKey);

								++connectionCount;
								if (RETRY_COUNT <= connectionCount) {
									returnValue = true;
								}
							}
						} else {
							asyncTask = false;
						}
					} else {
						asyncTask = false;
					}

				} catch (Exception e) {
					//
				}

			}
			// The return value carries no meaning; onPostExecute decides from the stored popup
			// IDs.
			return 0L;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// 非同期処理中.
		}

		@Override
		protected void onPostExecute(Long result) {
			// 非同期処理終了後、メインスレッドで処理.
			if (asyncMode == JSG_ASYNC_MODE_APP_START) {
				// Non-empty IDs saved by sendGetRequestPopupBanner open the banner screen; the
				// "webview" extra tells it where it was launched from.
				if (!mJoshigeCommonIf.getPopupIds().equals("")) {
					// 取得URIが存在する場合
					Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);
					intent.putExtra("activity_name", "webview");
					startActivity(intent);
				}
			}
		}

		/**
		 * Sends the app-start GET with redirects not followed, Expect-Continue off, a 5 s connect
		 * and 10 s read timeout, the helper's user agent and the WebView's cookies for the URL, so
		 * the call shares the web session.
		 */
		protected void sendGetRequestAppStart() {
			String url = jsgpf_url + getString(R.string.jsg_app_start_url) + app_id;
			HttpGet httpGetObj = new HttpGet(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpGetObj.setHeader("Cookie", cookie);

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
				// Any status below 400 counts, including 3xx, because redirects are not followed
				// and reach this check as they are.
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					// Lines are joined without separators before the JSON parameters are read.
					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine);
						} else {
							break;
						}
					}

					String outParamStr = stringBuilderObj.toString();
					String snsId = mJoshigeCommonIf.get_json_parameter(outParamStr, "sns_id");
					String logFlag = mJoshigeCommonIf.get_json_parameter(outParamStr, "log_flag");
					// The log helper receives sns_id and log_flag from the reply, even when they
					// are empty.
					mJoshigeLogIf.saveJoshigeLog(snsId, logFlag);

					// The install record is written only while no sns id is stored, so the first
					// successful start fixes the sns id and install time for later launches.
					mJoshigeCommonIf.loadAppStartData();
					String installSnsId = mJoshigeCommonIf.getAppSnsId();
					// The pattern gives year-month-day followed directly by hour:minute:second,
					// with no separator between the day and the hour.
					String installDate = mJoshigeCommonIf.getDateFormat("yyyy'-'MM'-'ddHH':'mm':'ss").format(new Date());
					if (installSnsId.equals("")) {
						mJoshigeCommonIf.setAppSnsId(snsId);
						mJoshigeCommonIf.setAppStartTime(installDate);
						mJoshigeCommonIf.saveAppStartData();
					}
				}

			} catch (Exception e) {
				//
			} finally {
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}
		}

		/**
		 * Posts terminal_key, app_id and vlink_key as a UTF-8 form. Success is read from the
		 * Location header rather than the body; a 3xx stays visible because redirects are not
		 * followed.
		 */
		protected Boolean sendGetRequestTerminalRegist(String terminalKey) {
			Boolean returnValue = false;
			String url = jsgpf_url + getString(R.string.terminal_regist_request_url);

			HttpPost httpPostObj = new HttpPost(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("terminal_key", terminalKey));
			params.add(new BasicNameValuePair("app_id", app_id));
			// VLinkのユニークIDをvlink_keyとしてセット
			params.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine + "\r\n");
						} else {
							break;
						}
					}

					// リダイレクト先のヘッダを確認
					String redirectUrl = "";
					// Only the first Location header is used; with none, redirectUrl stays empty
					// and the call counts as failed.
					Header[] sHeaders = httpResponseObj.getHeaders("location");
					if (sHeaders != null && sHeaders.length > 0) {
						redirectUrl = sHeaders[0].getValue();
					}
					// After the known response URL is removed, the rest must start with "status=".
					// Only the one character after it is read: "status=0&x=1" gives "0" and
					// succeeds, while "status=10" gives "1" and fails.
					redirectUrl = redirectUrl.replace(getString(R.string.terminal_regist_response_url), "");

					String status = "";
					if (redirectUrl.startsWith("status=")) {
						status = redirectUrl.substring(7, 8);
					}

					if (status.equals("0")) {
						returnValue = true;
					}

				}

			} catch (Exception e) {
				//
			} finally {
				// Runs after every attempt, so during the retry loop in doInBackground the flag is
				// already false between attempts.
				asyncTask = false;
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}

			return returnValue;
		}

		/**
		 * Posts app_id to the banner endpoint and stores the banner IDs taken from the Location
		 * header of the reply.
		 */
		protected void sendGetRequestPopupBanner() {
			String url = jsgpf_url + getString(R.string.pop_up_banner_request_url);

			HttpPost httpPostObj = new HttpPost(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("app_id", app_id));
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine + "\r\n");
						} else {
							break;
						}
					}

					// リダイレクト先のヘッダを確認
					String redirectUrl = "";
					Header[] sHeaders = httpResponseObj.getHeaders("location");
					if (sHeaders != null && sHeaders.length > 0) {
						redirectUrl = sHeaders[0].getValue();
					}
					redirectUrl = redirectUrl.replace(getString(R.string.pop_up_banner_response_url), "");

					// The status is read from the rest of the Location value after the response
					// URL prefix is removed.
					String status = mJoshigeCommonIf.get_json_parameter(redirectUrl, "status");

					if (status.equals(POPUP_BANNER_STATUS_OK)) {
						String idString = "";
						// The IDs are taken from after the first "[", with braces, double quotes
						// and "]" removed. For a remainder such as
						// {"status":"0","ids":[{"id":"3"},{"id":"7"}]}, the stored text becomes
						// id:3,id:7.
						int index = redirectUrl.indexOf("[");
						if (index != -1) {
							idString = redirectUrl.substring(index + 1);
							try {
								idString = idString.replace("{", "");
								idString = idString.replace("}", "");
								idString = idString.replaceAll("\"", "");
								idString = idString.replace("]", "");
							} catch (IllegalArgumentException iae) {
								//
							} catch (Exception e) {
								// The wrapped exception is caught by the outer catch below, so it
								// ends this request without reaching the task.
								throw new RuntimeException(e);
							}

						}
						// An empty result leaves the previously saved IDs unchanged.
						if (!idString.equals("")) {
							mJoshigeCommonIf.savePopupIds(idString);
						}
					}

				}

			} catch (Exception e) {
				//
			} finally {
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}
		}

	}

	/**
	 * Runs one site-side request chosen by asyncMode: ad ID registration, the charge site request
	 * or the device-time notice. Only the charge mode returns data to the main thread, where it is
	 * handed to the charge helper.
	 */
	public class SiteAsyncTask extends AsyncTask<String, Integer, Long> {
		int asyncMode;
		/**
		 * Read from the WebView by callers on the main thread and passed in, so doInBackground
		 * never touches the WebView.
		 */
		String defaultUserAgent;
		/**
		 * Filled in the background and read in onPostExecute; it stays empty when the request
		 * fails or there is no next URL.
		 */
		String chargeResponseData = "";

		public SiteAsyncTask(int _asyncMode, String _defaultUserAgent) {
			super();
			asyncMode = _asyncMode;
			defaultUserAgent = _defaultUserAgent;
		}

		@Override
		protected void onPreExecute() {
			// 非同期処理開始時.
		}

		@Override
		protected Long doInBackground(final String... arg0) {
			// 非同期タスク.
			if (SITE_ASYNC_MODE_AD_ID == asyncMode) {
				// AdIdのリクエストを発行
				Boolean result = false;
				try {
					result = sendGetRequestAdIdRegist();
					// Only a success is stored, so a failed registration is tried again on a later
					// site page while checkAdIdRegist still returns false.
					if (result) {
						saveAdIdRegistResult(result);
					}
				} catch (Exception e) {
					//
				}
			} else if (SITE_ASYNC_MODE_CHARGE_REQUEST == asyncMode) {
				// チャージレスポンスの取得
				chargeResponseData = sendGetChargeSiteRequest();
			} else if (SITE_ASYNC_MODE_REGISTER_DEVICE_TIME == asyncMode) {
				// 端末時刻の通知リクエストを発行
				sendDeviceTime();
			}

			return 0L;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// 非同期処理中.
		}

		@Override
		protected void onPostExecute(Long result) {
			// 非同期処理終了後、メインスレッドで処理.
			if (SITE_ASYNC_MODE_CHARGE_REQUEST == asyncMode) {
				// chargeNotice turns the site reply into the same three outcomes that
				// handlingJsgUrl returns, and they are dispatched the same way as in
				// shouldOverrideUrlLoading.
				int resultNotice = mJoshigeChargeIf.chargeNotice(chargeResponseData);

				switch (resultNotice) {
				case JsgChargeHelper.JSG_HANDLING_SUCCESS:
					retryProcess = true;
					startJsgChargeFlow();
					break;
				case JsgChargeHelper.JSG_HANDLING_ERROR:
					errorConfirmDialog();
					break;
				case JsgChargeHelper.JSG_HANDLING_RESTART:
					reStartConfirmDialog();
					break;
				}
			}
		}

		/**
		 * Builds a GET from the stored sns id, the VLink ad code and unique ID and the install
		 * time, each prefixed by its parameter string resource, joined with "&" and followed by a
		 * 14-digit yyyyMMddHHmmss timestamp.
		 */
		protected Boolean sendGetRequestAdIdRegist() {
			Boolean returnValue = false;
			// 現在日時を取得
			Date date = new Date();
			SimpleDateFormat dateFormat = mJoshigeCommonIf.getDateFormat("yyyyMMddHHmmss");
			String timeStamp = dateFormat.format(date);

			// 端末唯一のSnsIdを取得
			mJoshigeCommonIf.loadAppStartData();
			String getParamSnsId = getString(R.string.ad_id_regist_param_sns_id) + mJoshigeCommonIf.getAppSnsId();
			String getParamAdId = getString(R.string.ad_id_regist_param_ad_id) + VLinkHelper.getVLinkAccd();
			String getParamTerminalKey = getString(R.string.ad_id_regist_param_terminal_key) + VLinkHelper.getUniqueID();
			String getParamInstallDate = getString(R.string.ad_id_regist_param_install_date) + mJoshigeCommonIf.getAppStartTime();
			String getParams = getParamSnsId + "&" + getParamAdId + "&" + getParamTerminalKey + "&" + getParamInstallDate;
			String url = site_url + getString(R.string.ad_id_regist_request_url) + getParams + "&" + getString(R.string.site_param_timestamp)
					+ timeStamp;

			HttpGet httpGetObj = new HttpGet(url);

			// The WebView's user agent already ends with the helper's suffix (set in onCreate),
			// and the suffix is appended once more here.
			String userVoltageAgentString = defaultUserAgent + mJoshigeCommonIf.getUA();

			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpGetObj.setHeader("Cookie", cookie);

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine + "\r\n");
						} else {
							break;
						}
					}

					String outParamStr = stringBuilderObj.toString();
					// Line breaks added while reading are removed before the JSON lookup, so the
					// reply is parsed as one line.
					outParamStr = outParamStr.replace("\r\n", "");
					String result = mJoshigeCommonIf.get_json_parameter(outParamStr, AD_ID_REGIST_PARAM_RESULT);
					if (result.equals("1")) {
						// リクエスト成功
						returnValue = true;
					}
				}

			} catch (Exception e) {
				//
			} finally {
				asyncTask = false;
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}
			return returnValue;
		}

		/**
		 * Fetches the charge site's next URL and returns the body with line breaks removed; when
		 * getResponseNextUrl yields an empty string, no request is sent and "" is returned.
		 */
		protected String sendGetChargeSiteRequest() {
			String returnValue = "";
			String url = getResponseNextUrl();

			if (!url.equals("")) {
				HttpGet httpGetObj = new HttpGet(url);

				String userVoltageAgentString = defaultUserAgent + mJoshigeCommonIf.getUA();

				DefaultHttpClient httpClientObj = new DefaultHttpClient();
				HttpParams httpParamsObj = httpClientObj.getParams();
				InputStream inputStreamObj = null;
				InputStreamReader inputStreamReaderObj = null;
				BufferedReader bufferedReaderObj = null;
				httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
				HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
				HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
				HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
				httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

				// Cookie設定
				String cookie = CookieManager.getInstance().getCookie(url);
				httpGetObj.setHeader("Cookie", cookie);

				try {
					HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
					if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
						inputStreamObj = httpResponseObj.getEntity().getContent();
						inputStreamReaderObj = new InputStreamReader(inputStreamObj);
						bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
						StringBuilder stringBuilderObj = new StringBuilder();

						while (true) {
							String sLine = bufferedReaderObj.readLine();
							if (sLine != null) {
								stringBuilderObj.append(sLine + "\r\n");
							} else {
								break;
							}
						}

						// Lines are joined with CRLF and then the CRLFs are removed, so the result
						// is the lines concatenated.
						returnValue = stringBuilderObj.toString();
						returnValue = returnValue.replace("\r\n", "");
					}

				} catch (Exception e) {
					//
				} finally {
					asyncTask = false;
					try {
						if (bufferedReaderObj != null) {
							bufferedReaderObj.close();
						}
						if (inputStreamObj != null) {
							inputStreamObj.close();
						}
						if (inputStreamReaderObj != null) {
							inputStreamReaderObj.close();
						}
					} catch (IOException e2) {
						//
					}
				}

			}
			return returnValue;
		}

		/**
		 * Sends the device time, URL-encoded as UTF-8, as the tail of a GET to the site; the reply
		 * is read and then discarded.
		 */
		protected void sendDeviceTime() {
			String deviceTime = null;

			try {
				deviceTime = URLEncoder.encode(mJoshigeCommonIf.getDeviceTime(), "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String url = site_url + getString(R.string.send_device_time_url) + deviceTime;

			HttpGet httpGetObj = new HttpGet(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();

			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpGetObj.setHeader("Cookie", cookie);

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine);
						} else {
							break;
						}
					}

					stringBuilderObj.toString();
				}

			} catch (Exception e) {
				//
			} finally {
				asyncTask = false;
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}
		}

		/**
		 * Writes the result under the same preference file and key that checkAdIdRegist reads.
		 */
		private void saveAdIdRegistResult(boolean result) {
			SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
			Editor editor = pref.edit();

			editor.putBoolean(getString(R.string.preference_key_ad_id_regist_result), result);
			editor.commit();
		}

		/**
		 * Appends "&" when the saved next URL already has a query and "?" otherwise, then
		 * send_data with the URL-encoded site parameter list and the 14-digit timestamp. For
		 * example, ".../next?a=1" becomes ".../next?a=1&send_data=...".
		 */
		private String getResponseNextUrl() {
			String getParam = "";
			StringBuilder sb = new StringBuilder();

			// 現在日時を取得
			Date date = new Date();
			SimpleDateFormat dateFormat = mJoshigeCommonIf.getDateFormat("yyyyMMddHHmmss");
			String timeStamp = dateFormat.format(date);

			String s = "";
			try {
				sb.append(mJoshigeChargeIf.getResponseNextUrl());
				if (Uri.parse(mJoshigeChargeIf.getResponseNextUrl()).getQuery() != null) {
					sb.append("&");
				} else {
					sb.append("?");
				}
				getParam = URLEncoder.encode(mJoshigeChargeIf.returnSiteParamList(), "utf-8");
				sb.append("send_data=" + getParam);
				sb.append("&" + getString(R.string.site_param_timestamp) + timeStamp);

				s = new String(sb);
			} catch (UnsupportedEncodingException e) {
				sb.append("send_data=" + getParam);
				sb.append("&" + getString(R.string.site_param_timestamp) + timeStamp);
				s = new String(sb);

			} catch (Exception e) {
				//
			}
			return s;
		}

	}

	/**
	 * Downloads the image at the given URL in the background, writes it as a JPEG to external
	 * storage and then shows an OK dialog on the main thread saying whether it worked.
	 */
	public class SaveImageAsyncTask extends AsyncTask<String, Integer, Long> {

		boolean _saveImage;
		String _dlImageUrl;

		public SaveImageAsyncTask(String dlImageUrl) {
			super();
			_dlImageUrl = dlImageUrl;
		}

		@Override
		protected void onPreExecute() {
			// 非同期処理開始時.
		}

		@Override
		protected Long doInBackground(final String... arg0) {
			// 非同期タスク
			_saveImage = saveImage();
			return 0L;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// 非同期処理中.
		}

		@Override
		protected void onPostExecute(Long result) {
			// 非同期処理終了後、メインスレッドで処理.
			String alertMessage = "";
			// _saveImage is set only in doInBackground, so this method reads it after the
			// background work has finished.
			if (_saveImage) {
				alertMessage = "Image saved.";
			} else {
				alertMessage = "Image saving failed.";
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebviewActivity.this);
			alertDialogBuilder.setMessage(alertMessage);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//
				}
			});
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		/**
		 * Needs a decoded bitmap and mounted external storage. The file goes under an images
		 * folder at the storage root, named by the current millisecond time; any exception reports
		 * failure.
		 */
		private boolean saveImage() {
			boolean returnValue = false;
			try {
				Bitmap saveImage = getBitmapImage();

				if (saveImage != null && sdcardWriteReady()) {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/images/");

					// mkdir creates only this one level.
					if (!file.exists()) {
						file.mkdir();
					}
					file = new File(file.getAbsolutePath() + "/", System.currentTimeMillis() + ".jpg");

					FileOutputStream out = new FileOutputStream(file.getPath());
					// Quality 100 gives the largest JPEG; flush and close happen before the scan
					// so the scanner sees the whole file.
					saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();

					// ギャラリーに追加する
					String[] paths = { file.getPath() };
					String[] mimeTypes = { "image/jpeg" };
					// Registering the file with the media scanner makes it show in gallery apps.
					MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);

					returnValue = true;
				}

			} catch (Exception e) {
				//
			}
			return returnValue;
		}

		/**
		 * Only an HTTP 200 response is decoded; any other status, a protocol error or an I/O error
		 * returns null, and decodeStream itself returns null for data that is not an image.
		 */
		private Bitmap getBitmapImage() {
			Bitmap bmp = null;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet hg = new HttpGet(_dlImageUrl);
				HttpResponse httpResponse = httpClient.execute(hg);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());

					// The request is aborted after decoding, which releases the connection without
					// reading further.
					hg.abort();
				}
			} catch (ClientProtocolException e) {
				bmp = null;
			} catch (IOException e) {
				bmp = null;
			}
			return bmp;
		}

		private boolean sdcardWriteReady() {
			String state = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(state);
		}

	}

	/**
	 * Posts call_kind set to the transfer value to the platform's session check after a successful
	 * transfer; the status and member_status values are read from the reply but not used, and
	 * finally releases asyncTask.
	 */
	public class CheckSessionAsyncTask extends AsyncTask<String, Integer, Long> {
		@Override
		protected void onPreExecute() {
			// 非同期処理開始時.
		}

		@Override
		protected Long doInBackground(final String... arg0) {
			// 非同期タスク.
			sendGetCheckSession();

			return 0L;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// 非同期処理中.
		}

		@Override
		protected void onPostExecute(Long result) {
			// 非同期処理終了後、メインスレッドで処理.
		}

		protected void sendGetCheckSession() {
			String url = jsgpf_url + getString(R.string.session_check_url);
			HttpPost httpPostObj = new HttpPost(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userVoltageAgentString);

			// Cookie設定
			String cookie = CookieManager.getInstance().getCookie(url);
			httpPostObj.setHeader("Cookie", cookie);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("call_kind", CALL_KIND_TRANSFER));
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
				if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					StringBuilder stringBuilderObj = new StringBuilder();

					while (true) {
						String sLine = bufferedReaderObj.readLine();
						if (sLine != null) {
							stringBuilderObj.append(sLine);
						} else {
							break;
						}
					}

					String outParamStr = stringBuilderObj.toString();
					mJoshigeCommonIf.get_json_parameter(outParamStr, "status");
					mJoshigeCommonIf.get_json_parameter(outParamStr, "member_status");

				}

			} catch (Exception e) {
				//
			} finally {
				asyncTask = false;
				try {
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}
				} catch (IOException e2) {
					//
				}
			}
		}
	}

	// メニュー画面を端末サイズによりリサイズする
	private void isTabletPopupMenuResize() {
		// 幅320を基準としたメニューのサイズ
		float menupopupSize = 300;

		// Scales the menu and app-setting layouts and every control on them from a 320-pixel-wide
		// design to two thirds of the screen width; it runs on tablets each time the menu opens.
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();
		float displayWidth = disp.getWidth();

		// ボタン・部品のサイズ
		float transferSize = 95;
		float appSettingSize = 90;
		float contactSize = 80;
		float rulesSize = 90;
		float privacySize = 92;
		float commercialSize = 90;
		float deviceSize = 90;
		float playmovieSize = 85;
		float closeTextSize = 50;
		float textSize = 15;
		float volumeBarWidth = 100;
		float volumeBarHeight = 50;
		float pushLayoutSize = 80;

		// 左マージン
		float transferLeft = 50;
		float appSettingLeft = 160;
		float contactLeft = 20;
		float rulesLeft = 105;
		float privacyLeft = 195;
		float commercialLeft = 15;
		float deviceLeft = 105;
		float playmovieLeft = 200;
		float closeLeft = 260;
		float volumeTextLeft = 20;
		float volumeBarLeft = 130;
		float pushTextLeft = 20;
		float pushLayoutLeft = 145;
		float backSupportLeft = 260;

		// 上マージン
		float transferTop = 35;
		float appSettingTop = -93;
		float contactTop = 40;
		float rulesTop = -90;
		float privacyTop = -91;
		float commercialTop = -15;
		float deviceTop = -90;
		float playmovieTop = -85;
		float closeTop = -100;
		float volumeTextTop = 70;
		float volumeBarTop = -35;
		float backSupportTop = 27;

		// 画面幅の2/3を幅320基準で拡大する倍率
		float resizeRate = displayWidth / 3 * 2 / 320;

		// popuplayoutのサイズ変更
		menupopupSize = menupopupSize * resizeRate;
		// For a display 1200 px wide the rate is 1200 / 3 * 2 / 320 = 2.5, so the square menu
		// becomes 750 px on each side; the division is done in float, so no pixels are lost to
		// rounding before the cast.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) menupopupSize, (int) menupopupSize);
		lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lps.addRule(RelativeLayout.CENTER_VERTICAL);

		// The same params object is given to both layouts, so the app-setting page takes exactly
		// the menu's square.
		menupopupLayout.setLayoutParams(lps);
		appSettingLayout.setLayoutParams(lps);

		transferSize = transferSize * resizeRate;
		transferLeft = transferLeft * resizeRate;
		transferTop = transferTop * resizeRate;
		appSettingSize = appSettingSize * resizeRate;
		appSettingLeft = appSettingLeft * resizeRate;
		appSettingTop = appSettingTop * resizeRate;
		contactSize = contactSize * resizeRate;
		contactLeft = contactLeft * resizeRate;
		contactTop = contactTop * resizeRate;
		rulesSize = rulesSize * resizeRate;
		rulesLeft = rulesLeft * resizeRate;
		rulesTop = rulesTop * resizeRate;
		privacySize = privacySize * resizeRate;
		privacyLeft = privacyLeft * resizeRate;
		privacyTop = privacyTop * resizeRate;
		commercialSize = commercialSize * resizeRate;
		commercialLeft = commercialLeft * resizeRate;
		commercialTop = commercialTop * resizeRate;
		deviceSize = deviceSize * resizeRate;
		deviceLeft = deviceLeft * resizeRate;
		deviceTop = deviceTop * resizeRate;
		playmovieSize = playmovieSize * resizeRate;
		playmovieLeft = playmovieLeft * resizeRate;
		playmovieTop = playmovieTop * resizeRate;
		closeTextSize = closeTextSize * resizeRate;
		closeLeft = closeLeft * resizeRate;
		closeTop = closeTop * resizeRate;
		textSize = textSize * resizeRate;
		volumeTextLeft = volumeTextLeft * resizeRate;
		volumeTextTop = volumeTextTop * resizeRate;
		volumeBarWidth = volumeBarWidth * resizeRate;
		volumeBarLeft = volumeBarLeft * resizeRate;
		pushTextLeft = pushTextLeft * resizeRate;
		pushLayoutSize = pushLayoutSize * resizeRate;
		pushLayoutLeft = pushLayoutLeft * resizeRate;
		backSupportLeft = backSupportLeft * resizeRate;
		backSupportTop = backSupportTop * resizeRate;
		// 音量バーは高さを変えないため、拡大分の半分だけ位置をずらす
		volumeBarTop = volumeBarTop * resizeRate + (volumeBarHeight * resizeRate - volumeBarHeight) / 2;

		LinearLayout.LayoutParams transferButtonLp = new LinearLayout.LayoutParams((int) transferSize, (int) transferSize);
		LinearLayout.LayoutParams appSettingButtonLp = new LinearLayout.LayoutParams((int) appSettingSize, (int) appSettingSize);
		LinearLayout.LayoutParams contactButtonLp = new LinearLayout.LayoutParams((int) contactSize, (int) contactSize);
		LinearLayout.LayoutParams rulesButtonLp = new LinearLayout.LayoutParams((int) rulesSize, (int) rulesSize);
		LinearLayout.LayoutParams privacypolicyButtonLp = new LinearLayout.LayoutParams((int) privacySize, (int) privacySize);
		LinearLayout.LayoutParams commercialtransactionButtonLp = new LinearLayout.LayoutParams((int) commercialSize, (int) commercialSize);
		LinearLayout.LayoutParams deviceavailableButtonLp = new LinearLayout.LayoutParams((int) deviceSize, (int) deviceSize);
		LinearLayout.LayoutParams playMovieButtonLp = new LinearLayout.LayoutParams((int) playmovieSize, (int) playmovieSize);
		LinearLayout.LayoutParams closeButtonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams textBgmLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bar keeps its 50 px height. With rate 2.5 its top becomes -35 * 2.5 + (125 - 50) / 2
		// = -87.5 + 37.5 = -50, so it stays centred where a scaled bar would be.
		LinearLayout.LayoutParams bgmVolumeBarLp = new LinearLayout.LayoutParams((int) volumeBarWidth, (int) volumeBarHeight);
		RelativeLayout.LayoutParams textPushSettingLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams localPushButtonLayoutLp = new RelativeLayout.LayoutParams((int) pushLayoutSize, (int) pushLayoutSize);
		RelativeLayout.LayoutParams backSupportButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Only left and top margins are set; the negative tops from the table above are passed on
		// as negative pixel margins.
		transferButtonLp.setMargins((int) transferLeft, (int) transferTop, 0, 0);
		appSettingButtonLp.setMargins((int) appSettingLeft, (int) appSettingTop, 0, 0);
		contactButtonLp.setMargins((int) contactLeft, (int) contactTop, 0, 0);
		rulesButtonLp.setMargins((int) rulesLeft, (int) rulesTop, 0, 0);
		privacypolicyButtonLp.setMargins((int) privacyLeft, (int) privacyTop, 0, 0);
		commercialtransactionButtonLp.setMargins((int) commercialLeft, (int) commercialTop, 0, 0);
		deviceavailableButtonLp.setMargins((int) deviceLeft, (int) deviceTop, 0, 0);
		playMovieButtonLp.setMargins((int) playmovieLeft, (int) playmovieTop, 0, 0);
		closeButtonLp.setMargins((int) closeLeft, (int) closeTop, 0, 0);
		textBgmLp.setMargins((int) volumeTextLeft, (int) volumeTextTop, 0, 0);
		bgmVolumeBarLp.setMargins((int) volumeBarLeft, (int) volumeBarTop, 0, 0);
		textPushSettingLp.addRule(RelativeLayout.CENTER_VERTICAL);
		textPushSettingLp.setMargins((int) pushTextLeft, 0, 0, 0);
		localPushButtonLayoutLp.addRule(RelativeLayout.CENTER_VERTICAL);
		localPushButtonLayoutLp.setMargins((int) pushLayoutLeft, 0, 0, 0);
		backSupportButtonLp.setMargins((int) backSupportLeft, (int) backSupportTop, 0, 0);

		transferButton.setLayoutParams(transferButtonLp);
		appSettingButton.setLayoutParams(appSettingButtonLp);
		contactButton.setLayoutParams(contactButtonLp);
		rulesButton.setLayoutParams(rulesButtonLp);
		privacypolicyButton.setLayoutParams(privacypolicyButtonLp);
		commercialtransactionButton.setLayoutParams(commercialtransactionButtonLp);
		deviceavailableButton.setLayoutParams(deviceavailableButtonLp);
		playMovieButton.setLayoutParams(playMovieButtonLp);
		closeButton.setLayoutParams(closeButtonLp);
		textBgm.setLayoutParams(textBgmLp);
		bgmVolumeBar.setLayoutParams(bgmVolumeBarLp);
		textPushSetting.setLayoutParams(textPushSettingLp);
		localPushButtonLayout.setLayoutParams(localPushButtonLayoutLp);
		backSupportButton.setLayoutParams(backSupportButtonLp);

		// 文字サイズ(px指定)
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextSize);
		// Sizes are given in px, so they grow with the rate: text of 15 becomes 37.5 px at rate
		// 2.5.
		backSupportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextSize);
		textBgm.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textPushSetting.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	// close button
	private void CloseButton_OnClick() {
		// Hides the overlay and both menu pages at once.
		menupopClose();
	}

	// app setting button
	private void AppSettingButton_OnClick() {
		// メニューのレイアウトを閉じて、アプリ設定のレイアウトを表示する
		menupopupLayout.setVisibility(View.GONE);
		// Both pages share one square, so only one of them is shown at a time.
		appSettingLayout.setVisibility(View.VISIBLE);
	}

	// movie button
	private void PlayMovieButton_OnClick() {
		menupopClose();

		// The static play mode must be set before the activity starts, because MoviePlayerActivity
		// is given nothing else in the intent.
		MoviePlayerActivity.playMode = getString(R.string.playmode_member);
		Intent intent = new Intent(WebviewActivity.this, MoviePlayerActivity.class);
		startActivity(intent);
	}

	// transfer button
	private void TransferButton_OnClick() {

		// 転送画面遷移時にメニューを消す
		menupopClose();
		// 転送画面へ遷移
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_transfer_top_url) + app_id);
	}

	// rules button
	private void RulesButton_OnClick() {
		menupopClose();
		// The document pages are all built as jsgpf_url plus the page path resource plus app_id,
		// and they load inside the same WebView.
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_rules_url) + app_id);
	}

	// privacy policy button
	private void PrivacyPolicyButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_privacy_policy_url) + app_id);
	}

	// commercial transaction button
	private void CommercialTransactionButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_commercial_transaction_url) + app_id);
	}

	// device available button
	private void DeviceAvailableButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_device_available_url) + app_id);
	}

	// contact button
	private void ContactButton_OnClick() {
		menupopClose();
		webView.loadUrl(jsgpf_url + getString(R.string.jsg_contact_url) + app_id);
	}

	// local push on button
	private void LocalPushOnButton_OnClick() {
		// Tapping the button shown in the on state switches the pair to off; the new value is
		// saved in onPause and takes effect when pushes are next set or cancelled.
		localPushOnButton.setVisibility(View.GONE);
		localPushOffButton.setVisibility(View.VISIBLE);
		localPushButtonSetting = false;
	}

	// local push off button
	private void LocalPushOffButton_OnClick() {
		localPushOffButton.setVisibility(View.GONE);
		localPushOnButton.setVisibility(View.VISIBLE);
		// Turning pushes back on only flips the flag; nothing is scheduled until the next site
		// page passes a stamina interval.
		localPushButtonSetting = true;
	}

	// back support button
	private void BackSupportButton_OnClick() {
		// アプリ設定のレイアウトを閉じて、メニューのレイアウトを表示する
		appSettingLayout.setVisibility(View.GONE);
		menupopupLayout.setVisibility(View.VISIBLE);
	}

	/** find views. */
	public void findViews() {
		// Wide viewport, overview mode and the smallest initial scale let the page zoom out to fit
		// the screen width.
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setInitialScale(1);
	}

	/**
	 * タブレットの場合、透過ViewとWebViewのレイアウトを画面全体に合わせる.
	 */
	private void isTabletMenuBarResize() {
		// popupBackViewのサイズ変更
		RelativeLayout.LayoutParams popupBackViewlps1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// On tablets, the overlay and the WebView fill the parent with no margins, so the overlay
		// covers the whole WebView.
		popupBackViewlps1.setMargins(0, 0, 0, 0);
		menupopbackView.setLayoutParams(popupBackViewlps1);
		RelativeLayout.LayoutParams webviewlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webviewlps.setMargins(0, 0, 0, 0);
		webviewlps.addRule(RelativeLayout.CENTER_HORIZONTAL);
		webView.setLayoutParams(webviewlps);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything after this depends on the URLs chosen below, so the helpers and views are
		// built only after them.
		super.onCreate(savedInstanceState);

		// Access V-Link.
		VLinkHelper.accessVLinkAPI();

		// The base BGM is chosen here; playback starts in onPageFinished.
		App.getBgmPlayer().setBgm(Bgm.BASE);

		// debug_flagが"1"の場合はテスト環境に接続する
		if (site_url != getString(R.string.site_test_url) && site_url != getString(R.string.site_url)) {
			// debug_flag "1" chooses the test site, test platform and test app ID together; any
			// other value chooses the production three.
			site_url = (getString(R.string.debug_flag).equals("1") ? getString(R.string.site_test_url) : getString(R.string.site_url));
			jsgpf_url = (getString(R.string.debug_flag).equals("1") ? getString(R.string.joshige_test_url) : getString(R.string.joshige_url));
			app_id = (getString(R.string.debug_flag).equals("1") ? getString(R.string.test_app_id) : getString(R.string.app_id));
		}

		access_error_url = jsgpf_url + getString(R.string.access_error_url);

		// The charge and log helpers are given app_id and jsgpf_url, so they must be built after
		// the environment is chosen.
		mJoshigeCommonIf = new JsgCommonHelper(this);
		mJoshigeChargeIf = new JsgChargeHelper(this, app_id, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mJoshigeLogIf = new JsgLogHelper(this, jsgpf_url, app_id, getString(R.string.advertisement_flag), getString(R.string.advertisement_type));
		mMailHelper = new MailHelper(this);
		mLocalPushSendIf = new AlertSender(this);

		setting_file_name = getString(R.string.setting_file);
		local_push_message_file_name = getString(R.string.local_push_message_file);

		// インクルードしたデータファイルをロードする際に必要なパスを設定.
		downloadDirectory = this.getApplicationInfo().dataDir + File.separator;

		if (transfer) {
			// During transfer the start page is the platform's transfer start request for this
			// app, not the stored start URL.
			top_url = jsgpf_url + getString(R.string.jsg_transfer_start_request_url) + app_id;
		} else {

			top_url = mJoshigeCommonIf.getStartUrl();
			// The dialog does not stop onCreate: setup continues and loads the incomplete URL, and
			// finish() runs only when the button is tapped.
			if (top_url.equals("") && !transfer) {
				// 開始URLが取得できない場合はアプリを終了させる
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("Unknown URL.");
				alertDialogBuilder.setPositiveButton("App Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialogBuilder.setCancelable(false);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			// The start URL gets "?" plus the app-id parameter string and app_id, the same form
			// the site-top link and the transfer OK button build.
			top_url = top_url + "?" + getString(R.string.jsg_access_param_app_id) + app_id;

			// テスト環境時に通知処理
			if (UriWrapper.containsPath(top_url,getString(R.string.joshige_test_url))) {
				// The sandbox prompt appears only when the start URL is under the test platform
				// host outside transfer; OK does nothing further and App Exit finishes the
				// activity.
				if (!transfer) {
					// 接続先の確認ダイアログを表示
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage("Connect to sandbox?");
					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 問題ないので、処理を続行する
						}
					});
					alertDialogBuilder.setNegativeButton("App Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialogBuilder.setCancelable(false);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		}

		// The layout must be inflated before findViews and the findViewById calls below.
		setContentView(R.layout.activity_webview);
		findViews();
		// The custom client is what intercepts the JSG, link-key, transfer and mail URLs.
		webView.setWebViewClient(new CustomWebViewClient());

		// DOM storage data is kept in a private "localstorage" directory of the app.
		String databasePath = this.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);

		// view setting
		webView.setVisibility(View.VISIBLE);
		// Returning true consumes the touch, so the page ignores input while the overlay or the
		// menu is visible.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// メニュー表示中はWebViewへのタッチを無効にする
				return menupopbackView.getVisibility() == View.VISIBLE||menupopupLayout.getVisibility() == View.VISIBLE;
			}
		});
		
		textviewErr = (TextView) findViewById(R.id.textViewError);
		textviewErr.setVisibility(View.GONE);

		/** 透過Viewの実装 */
		menupopbackView = (View) findViewById(R.id.menupopbackView);
		menupopbackView.setVisibility(View.GONE);

		// On tablets the overlay and the WebView are set to fill the screen before the menu views
		// are looked up.
		if (mJoshigeCommonIf.checkIsTablet()) {
			// タブレットの場合透過ViewのサイズをWebViewに合わせる
			isTabletMenuBarResize();
		}

		menupopupLayout = (RelativeLayout) findViewById(R.id.menupopupLayout);
		menupopupLayout.setVisibility(View.GONE);

		// close button
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CloseButton_OnClick();
			}
		});
		// app setting button
		appSettingButton = (Button) findViewById(R.id.appSettingButton);
		appSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSettingButton_OnClick();
			}
		});

		// rules button
		rulesButton = (Button) findViewById(R.id.rulesButton);
		rulesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RulesButton_OnClick();
			}
		});

		// privacy policy button
		privacypolicyButton = (Button) findViewById(R.id.privacypolicyButton);
		privacypolicyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrivacyPolicyButton_OnClick();
			}
		});

		// commercial transaction button
		commercialtransactionButton = (Button) findViewById(R.id.commercialtransactionButton);
		commercialtransactionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommercialTransactionButton_OnClick();
			}
		});

		// device available button
		deviceavailableButton = (Button) findViewById(R.id.deviceavailableButton);
		deviceavailableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceAvailableButton_OnClick();
			}
		});

		// contact button
		contactButton = (Button) findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContactButton_OnClick();
			}
		});

		// transfer button
		transferButton = (Button) findViewById(R.id.transferButton);
		transferButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TransferButton_OnClick();
			}
		});

		// movie button
		playMovieButton = (Button) findViewById(R.id.playMovieButton);
		playMovieButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlayMovieButton_OnClick();
			}
		});

		// アプリ設定ページ
		appSettingLayout = (RelativeLayout) findViewById(R.id.appSettingLayout);
		appSettingLayout.setVisibility(View.GONE);
		textBgm = (TextView) findViewById(R.id.textBgm);
		textPushSetting = (TextView) findViewById(R.id.textPushSetting);
		backSupportButton = (Button) findViewById(R.id.backSupportButton);
		backSupportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BackSupportButton_OnClick();
			}
		});

		// local push button setting
		localPushButtonLayout = (LinearLayout) findViewById(R.id.localPushButtonLayout);
		localPushOnButton = (Button) findViewById(R.id.localPushOnButton);
		localPushOnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocalPushOnButton_OnClick();
			}
		});
		localPushOffButton = (Button) findViewById(R.id.localPushOffButton);
		// The off button starts hidden, because pushes default to on.
		localPushOffButton.setVisibility(View.GONE);
		localPushOffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocalPushOffButton_OnClick();
			}
		});
		// The stored flag defaults to true; a saved false replays the on-button click so the
		// buttons and localPushButtonSetting both show off.
		if (!checkLocalPushFlag()) {
			// ローカルプッシュは初期値ONの為、OFFが保存されていた場合はボタン状態をOFFにする
			LocalPushOnButton_OnClick();
		}

		// A range of 0 to 100 matches the progress values saved and passed to getVolume.
		bgmVolumeBar = (SeekBar) findViewById(R.id.bgmVolumeBar);
		bgmVolumeBar.setMax(100);

		// The initial progress is set before the listener is attached, so no callback fires; this
		// is why setBgmVolume is called explicitly further down.
		volumeRefresh(mJoshigeCommonIf.getProgress());
		/** BGM音量調整 */
		bgmVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bgmSeekbar) {
				// The value is saved only when the finger lifts; onProgressChanged applies the
				// volume live while dragging.
				mJoshigeCommonIf.saveProgress(bgmSeekbar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do Nothing
			}

			@Override
			public void onProgressChanged(SeekBar bgmSeekbar, int progress, boolean fromUser) {
				setBgmVolume(progress);
				volumeRefresh(progress);
			}

		});

		// The setting file must be read after mLocalPushSendIf exists, because a missing or
		// disabled setting cancels pushes right away.
		settingFileRead(setting_file_name);
		localPushMessageFileRead(local_push_message_file_name);
		setBgmVolume(mJoshigeCommonIf.getProgress());

		String userVoltageAgentString = mJoshigeCommonIf.getUA();
		String userAgentString = webView.getSettings().getUserAgentString();
		// The helper's suffix is appended to the WebView's default user agent; the site tasks
		// later read this combined string as their defaultUserAgent.
		webView.getSettings().setUserAgentString(userAgentString + userVoltageAgentString);

		// intent.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			intent.getData();
		}

		// Append Web Cookie.
		loadCookie(top_url);

		// JavaScript is enabled only after the client, cookies and user agent are in place, just
		// before the first load.
		webView.getSettings().setJavaScriptEnabled(true);

		// The cache is cleared on every creation, so the first page is always fetched from the
		// network.
		webView.clearCache(true);

		// スクロールバーをオーバーレイ表示にする
		webView.setVerticalScrollbarOverlay(true);

		// 特定の機種ではハードウェアアクセラレーションを使わない
		if ("SC-04E".equals(Build.MODEL)) {
			// Two specific device models are forced to software rendering; all others keep the
			// default layer type.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else if ("L-05E".equals(Build.MODEL)) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.loadUrl(top_url);

		// An advertisement_flag of "0" turns on the AdvHelper calls; the same check guards the
		// app-start and per-page events.
		if (getString(R.string.advertisement_flag).equals("0")) {
			AdvHelper adv = new AdvHelper();
			adv.registerInstall();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onRestart() {
		// Called when view activity instance changes in the same task.
		super.onRestart();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		// Called when view activity goes to the first plane.
		super.onResume();

		// Cancels the stamina push when the stored recovery value minus the current time in
		// milliseconds is at most 7,200,000; a value 5,000,000 ms ahead is cancelled, and one
		// 9,000,000 ms ahead is kept.
		long nowTime = System.currentTimeMillis();
		// スタミナが回復しきる時間まで2時間(7200秒)以内の場合はスタミナ回復のローカルプッシュをキャンセルする
		if (mJoshigeCommonIf.getStaminaRecovery() - nowTime <= STAMINA_RECOVERY_TIME_NOTIFICATION_INTERVAL * 1000) {
			mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
		}

		// The static flag is copied and then cleared, so only this resume treats the return as
		// coming from the banner.
		boolean popupBannerActiveFlag = false;
		if (popupBannerActive) {
			popupBannerActiveFlag = true;
		}

		popupBannerActive = false;

		if (startNotify) {
			// The app-start sequence and the ad start event run only when no other task is marked
			// running; otherwise they are skipped for this resume.
			if (!asyncTask) {
				asyncTask = true;
				// アプリ起動時の非同期処理を開始
				new JoshigeAsyncTask(JSG_ASYNC_MODE_APP_START, popupBannerActiveFlag).execute("");

				if (getString(R.string.advertisement_flag).equals("0")) {
					AdvHelper adv = new AdvHelper();
					adv.registerAppStart();
				}
			}
		} else {
			startNotify = true;
		}

		// 通知を全てClear.
		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted whenever the screen comes back.
		notifyMgr.cancelAll();

		// A pending charge error ends the charge: it unlocks the screen, leaves resume mode,
		// clears the saved request URL and puts the helper back to waiting with its data saved.
		if (!chargeErrorMessage.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), chargeErrorMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			chargeErrorMessage = "";

			isDisplayLock = false;
			menupopbackView.setVisibility(View.GONE);
			incompleteSettlementing = false;
			mJoshigeChargeIf.saveRequestUrl("");
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();
			setResult(RESULT_CANCELED, null);
		}

		// Re-applies the saved volume in case it was changed while the activity was in the
		// background.
		setBgmVolume(mJoshigeCommonIf.getProgress());
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// Called when view activity instance is destroyed.
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		// Called when view activity goes backgound.
		super.onPause();

		// Pushes are cancelled unless both the master setting and the user toggle are on; the
		// toggle is saved on every pause.
		if (!(localPushMasterSetting && localPushButtonSetting)) {
			cancelAllLocalPush();
		}

		// ローカルプッシュのフラグ(on/off)を保存する
		saveLocalPushFlag();
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		// Called when view activity starting.
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		// Called when view activity stoped.
		super.onStop();
	}

	/**
	 * WebViewClient that keeps cookies, the error display, BGM, ad events, local pushes and
	 * pending charges in step with page loads, and handles the app's special URLs instead of
	 * loading them.
	 */
	class CustomWebViewClient extends WebViewClient {

		/** コンストラクタ. */
		public CustomWebViewClient() {
		};

		@Override
		public void onLoadResource(WebView view, final String url) {
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// When checkExceptionalTransition has sent the WebView forward, none of the per-page
			// work below runs for this URL.
			if (!checkExceptionalTransition(url)) {
				// Append Web Cookie.
				loadCookie(url);

				// Each new page starts scrolled to the top.
				webView.scrollTo(0, 0);

				// After a connection error the WebView stays hidden behind the error text until
				// the dialog's OK clears ErrorFlag.
				if (ErrorFlag) {
					textviewErr.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
				} else {
					if (textviewErrFlag) {
						textviewErr.setVisibility(View.VISIBLE);
					} else {
						textviewErr.setVisibility(View.GONE);
					}
					webView.setVisibility(View.VISIBLE);
				}

				if (getString(R.string.advertisement_flag).equals("0")) {
					AdvHelper adv = new AdvHelper();
					adv.registerUserEvent(url);
				}

				// The BGM helper chooses the music mode from the URL before playback restarts in
				// onPageFinished.
				BgmHelper.getInstance().setBgmMode(url);

				// On site pages the FCM token task runs whenever an sns id is stored. Ad ID
				// registration needs the ad code, sns id and start time all to be non-empty, no
				// running task and no recorded success, so it succeeds at most once.
				if (UriWrapper.containsPath(url, site_url)) {
					String adId = VLinkHelper.getVLinkAccd();
					mJoshigeCommonIf.loadAppStartData();
					String snsId = mJoshigeCommonIf.getAppSnsId();
					String appStartTime = mJoshigeCommonIf.getAppStartTime();
					if (!snsId.equals("")) {
						FCMTokenRegisterTask fcmTokenTask = new FCMTokenRegisterTask();
						fcmTokenTask.execute();
					}

					if (!adId.equals("") && !snsId.equals("") && !appStartTime.equals("") && !asyncTask) {
						if (!checkAdIdRegist()) {
							asyncTask = true;
							String defaultUserAgent = webView.getSettings().getUserAgentString();
							new SiteAsyncTask(SITE_ASYNC_MODE_AD_ID, defaultUserAgent).execute("");
						}
					}

					// サイトのページ遷移時にローカルプッシュをセットする
					if (localPushButtonSetting && localPushMasterSetting) {
						// Stamina pushes are scheduled from site page URLs only, and only while
						// both switches are on.
						setLocalPush(url);
					}
				}

				// A saved charge request is resumed on the top page (unless a resume is already
				// running) or on the my-page URL; the resume flag is set and the retry counter
				// reset before the URL is handled.
				if ((!incompleteSettlementing && UriWrapper.containsPath(url, top_url)) || UriWrapper
						.containsPath(url, site_url + getString(R.string.mypage_url))) {

					if (!mJoshigeChargeIf.loadRequestUrl().equals("")) {
						incompleteSettlementing = true;
						googleConnectionCount = 0;
						@SuppressWarnings("static-access")
						int result = mJoshigeChargeIf.handlingJsgUrl(mJoshigeChargeIf.loadRequestUrl());
						switch (result) {
						case JsgChargeHelper.JSG_HANDLING_SUCCESS:
							startJsgChargeFlow();
							break;
						case JsgChargeHelper.JSG_HANDLING_ERROR:
							errorConfirmDialog();
							break;
						case JsgChargeHelper.JSG_HANDLING_RESTART:
							reStartConfirmDialog();
							break;
						}
					}
				}

				// The problem report runs only when no charge resume, transfer or background task
				// is in progress.
				if (!incompleteSettlementing && !transfer && !asyncTask) {
					// App問い合わせ集計処理.
					mJoshigeLogIf.ProblemReport();
				}

			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Chargeリクエスト先から戻って来れたか確認.
			mJoshigeChargeIf.loadSiteResultData();
			String chargeFinishUrl = mJoshigeChargeIf.getSiteCallBackUrl();

			if (UriWrapper.containsPath(url, jsgpf_url + getString(R.string.maintenance_url))) {
				// メンテナンス画面の場合、画面のロックを解除する
				isDisplayLock = false;
				menupopbackView.setVisibility(View.GONE);
			} else if ((!chargeFinishUrl.equals("") && UriWrapper.containsPath(url, chargeFinishUrl))
					|| url.startsWith("http://joshige/charge/chargeResponseError")) {
				// サイトから帰って来てChargeRequestのフローが終了した場合
				isDisplayLock = false;
				// The charge flow is over when the site's saved callback page or the fixed
				// charge-response-error URL finishes loading; both release the lock.
				menupopbackView.setVisibility(View.GONE);

				// Only codes other than OK and user-cancelled raise the dialog. The already-owned
				// code points Information at the billing help page, any other code at the contact
				// page, and the code is reset to 0 so the dialog shows once.
				if (chargeErrorResponseCode != ChargeActivity.RESPONSE_RESULT_OK && chargeErrorResponseCode != ChargeActivity.RESPONSE_RESULT_USER_CANCELED) {
					// 課金がエラーになった場合の処理
					if (chargeErrorResponseCode == ChargeActivity.RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
						contact_url = jsgpf_url + getString(R.string.jsg_billing_help_url) + app_id;
					} else {
						contact_url = jsgpf_url + getString(R.string.jsg_contact_url) + app_id;
					}
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
					// ダイアログのタイトルを設定します
					alertDialog.setTitle("Billing Error");
					// ダイアログのメッセージを設定します
					alertDialog.setMessage("Unable to Make Additional Purchase.\nPlease refer to the FAQ/Help section and open a support inquiry for further assistance.");
					alertDialog.setCancelable(false);
					// 肯定ボタンに表示する文字列を設定します
					alertDialog.setPositiveButton("Infomation", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							webView.loadUrl(contact_url);
						}
					});
					// 否定ボタンに表示する文字列を設定します
					alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							//
						}
					});
					// ダイアログを画面に表示します
					alertDialog.show();
					chargeErrorResponseCode = 0;
				}
			}

			// Visibility is synced again after each load; clearing textviewErrFlag lets the next
			// onPageStarted hide the error text.
			if (ErrorFlag) {
				textviewErr.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			} else {
				textviewErr.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			textviewErrFlag = false;

			// After recovering from a load error the overlay is hidden and given its
			// half-transparent grey (alpha 127) back, and clearing the flag re-enables the back
			// key.
			if (NotFoundErrorFlag) {
				// ページ取得エラーからの復帰時
				menupopbackView.setVisibility(View.GONE);
				menupopbackView.setBackgroundColor(Color.argb(127, 128, 128, 128));
				NotFoundErrorFlag = false;
			}

			// BGM playback is restarted after every page finishes, using the mode the BGM helper
			// chose in onPageStarted.
			Bgm b = App.getBgmPlayer().getBgm();
			App.getBgmPlayer().startPlay(b);
		}

		@Override
		public void onReceivedError(WebView view, int error, String description, String failingUrl) {
			// These codes are treated as connection errors: the WebView is hidden, the error text
			// is kept and the user must confirm a reload.
			if (error == -2 || error == -8 || error == -6) {
				// 接続エラーの場合
				ErrorFlag = true;
				textviewErrFlag = true;
				onNetworkErrorDialog();
			} else if (error == -1 || error == -9) {
				// その他の読み込みエラーの場合
				menupopbackView.setBackgroundColor(Color.argb(0, 128, 128, 128));
				menupopbackView.setVisibility(View.VISIBLE);

				NotFoundErrorFlag = true;
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					webView.loadUrl(top_url);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning true stops the WebView from loading the URL; only the four recognised URL
			// families return true.
			boolean ret = false;
			if (mJoshigeChargeIf.checkJsgUrl(url)) {
				googleConnectionCount = 0;

				// For a charge request, the Base64 data after the first "=" is decoded to log the
				// product ID and charge info ID before the charge itself is handled.
				if (url.startsWith("http://joshige/chargeRequest?send_data=")) {
					int index = url.indexOf("?");
					if (index != -1) {
						String outParamStr;
						int url_end = url.indexOf('=');
						// Base64エンコードされたパラメータのデコード
						outParamStr = url.substring(url_end + 1);
						// Underscores are turned back into "+" before decoding. The decoded JSON
						// then has its braces and quotes removed, so
						// {"product_id":"p1","u_charge_info_id":"42"} becomes
						// product_id:p1,u_charge_info_id:42 for get_json_parameter.
						outParamStr = outParamStr.replace("_", "+");

						try {
							byte[] outParamStrByte = Base64.decode(outParamStr, Base64.NO_WRAP);
							outParamStr = new String(outParamStrByte);
							outParamStr = outParamStr.replace("{", "");
							outParamStr = outParamStr.replace("}", "");
							outParamStr = outParamStr.replaceAll("\"", "");
						} catch (IllegalArgumentException iae) {
							//
						} catch (Exception e) {
							// Only exceptions other than bad Base64 input are rethrown; bad input
							// leaves outParamStr as the encoded text, and the lookups then return
							// whatever the helper gives for it.
							throw new RuntimeException(e);
						}
						String productId = mJoshigeCommonIf.get_json_parameter(outParamStr, "product_id");
						String uChargeInfoId = mJoshigeCommonIf.get_json_parameter(outParamStr, "u_charge_info_id");
						mJoshigeLogIf.saveChargeRequestData(productId, uChargeInfoId);
					}
				}

				// Charge発行時処理
				switch (mJoshigeChargeIf.handlingJsgUrl(url)) {
				case JsgChargeHelper.JSG_HANDLING_SUCCESS:
					retryProcess = true;
					startJsgChargeFlow();
					break;
				case JsgChargeHelper.JSG_HANDLING_ERROR:
					errorConfirmDialog();
					break;
				case JsgChargeHelper.JSG_HANDLING_RESTART:
					reStartConfirmDialog();
					break;
				}
				// Every JSG URL is consumed, whatever the result of handling it.
				ret = true;
			} else if (url.startsWith(getString(R.string.link_key))) {

				// After the prefix is removed, each block below tests the same remainder on its
				// own, so one link can trigger several actions.
				String s = url.replace(getString(R.string.link_key), "");

				// アプリ起動
				{
					// If the named package is installed, its LogoActivity is started in a new
					// task; if not, NameNotFoundException opens that package's store listing
					// through a market URI.
					String startPackageName = mJoshigeCommonIf.get_link_value(s, getString(R.string.app_start_access_key));
					if (startPackageName != "") {
						try {
							PackageManager pm = getPackageManager();
							pm.getApplicationInfo(startPackageName, PackageManager.GET_META_DATA);
							Intent intent = new Intent();
							intent.setClassName(startPackageName, startPackageName + ".LogoActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (PackageManager.NameNotFoundException e) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + startPackageName));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}

				// URLスキーム起動
				{
					// The scheme URL is opened with ACTION_VIEW; any failure, such as no app
					// handling it, is ignored.
					String urlScheme = mJoshigeCommonIf.get_link_value(s, getString(R.string.url_scheme_access_key));
					if (urlScheme != "") {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(urlScheme));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
							//
						}
					}
				}

				// 画像保存
				{
					// The image is downloaded and saved by SaveImageAsyncTask, which reports the
					// result in a dialog.
					String saveImageUrl = mJoshigeCommonIf.get_link_value(s, getString(R.string.save_image_access_key));
					if (saveImageUrl != "") {
						new SaveImageAsyncTask(saveImageUrl).execute();
					}
				}

				// 端末時刻通知
				{
					if (s.indexOf(getString(R.string.device_time)) != -1) {
						// This block sets the flag and starts the device-time task without first
						// checking asyncTask.
						asyncTask = true;
						String defaultUserAgent = webView.getSettings().getUserAgentString();
						new SiteAsyncTask(SITE_ASYNC_MODE_REGISTER_DEVICE_TIME, defaultUserAgent).execute("");
					}
				}

				// ブラウザバック
				{
					if (s.indexOf(getString(R.string.link_back_key)) != -1) {
						// Back goes through WebView history first. With no history during
						// transfer, cookies, cache and history are cleared, the WebView is
						// destroyed and the user goes to NonmemberActivity; with no history
						// outside transfer, nothing happens.
						if (webView.canGoBack()) {
							webView.goBack();
						} else if (transfer) {
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							if (webView != null) {
								webView.clearCache(true);
								webView.clearHistory();
								webView.stopLoading();
								webView.setWebChromeClient(null);
								webView.setWebViewClient(null);
								webView.destroy();
								webView = null;
							}
							Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}

				// ブラウザ画面更新
				{
					// Reloads the current page without clearing the cache.
					if (s.indexOf(getString(R.string.link_reload_key)) != -1) {
						webView.reload();
					}
				}

				// サポート/キャンセルボタンを表示
				{
					if (s.indexOf(getString(R.string.link_support_open_key)) != -1) {
						// The link toggles the menu: it opens only when neither menu page is
						// visible (resizing first on tablets) and otherwise closes everything.
						// During transfer the transfer button is disabled and greyed out.
						if (menupopupLayout.getVisibility() != View.VISIBLE && appSettingLayout.getVisibility() != View.VISIBLE) {
							// メニューを開く
							if (mJoshigeCommonIf.checkIsTablet()) {
								isTabletPopupMenuResize();
							}

							menupopupLayout.setVisibility(View.VISIBLE);
							menupopbackView.setVisibility(View.VISIBLE);

							if (transfer) {
								transferButton.setEnabled(false);
								transferButton.setTextColor(Color.rgb(137, 137, 137));
							} else {
								transferButton.setEnabled(true);
								transferButton.setTextColor(Color.rgb(255, 20, 147));
							}
						} else {
							// メニューを閉じる
							menupopClose();
						}
					}
				}

				// ノンメンバートップへ戻る
				{
					// Leaving for the non-member top happens only during transfer, with the same
					// teardown as the back link.
					if (s.indexOf(getString(R.string.link_go_nonmembertop_key)) != -1) {
						if (transfer) {
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							if (webView != null) {
								webView.clearCache(true);
								webView.clearHistory();
								webView.stopLoading();
								webView.setWebChromeClient(null);
								webView.setWebViewClient(null);
								webView.destroy();
								webView = null;
							}
							Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}

				// トップページへ戻る
				{
					if (s.indexOf(getString(R.string.link_site_top_key)) != -1) {
						// The site top is rebuilt from the stored start URL, not from top_url, so
						// it stays correct after a transfer changed it.
						webView.loadUrl(mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + app_id);
					}
				}

				// Web起動
				{
					// Web links open outside the app with ACTION_VIEW, without
					// FLAG_ACTIVITY_NEW_TASK.
					String accessWebUrl = mJoshigeCommonIf.get_link_value(s, getString(R.string.web_access_key));
					if (accessWebUrl != "") {
						Uri uri = Uri.parse(accessWebUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}

				}
				ret = true;
			} else if (url.startsWith(getString(R.string.jsg_transfer_start_response_url))) {
				// 転送処理による遷移
				String s = url.replace(getString(R.string.jsg_transfer_start_response_url), "");
				// The status, call_back and sns_id values are read from the part of the transfer
				// response URL after its known prefix.
				String paraStatus = mJoshigeCommonIf.get_parameter(s, "status");
				String paraCallback = mJoshigeCommonIf.get_parameter(s, "call_back");
				String snsId = mJoshigeCommonIf.get_parameter(s, "sns_id");

				// On status "0" the decoded callback URL and its cookie are saved, and the sns id
				// is overwritten with a cleared start time; the ad ID step in onPageStarted waits
				// for a non-empty start time.
				if (paraStatus.equals("0")) {
					try {
						paraCallback = (URLDecoder.decode(paraCallback, "UTF-8"));
					} catch (UnsupportedEncodingException e4) {
						;
					}
					mJoshigeCommonIf.saveCallbackUrl(paraCallback);
					mJoshigeCommonIf.saveWebviewCookie(paraCallback);
					// 端末情報を転送の為に上書き
					mJoshigeCommonIf.setAppSnsId(snsId);
					mJoshigeCommonIf.setAppStartTime("");
					mJoshigeCommonIf.saveAppStartData();

					// Access V-Link.
					VLinkHelper.accessVLinkAPI();

					// 非同期処理開始
					if (!asyncTask) {
						asyncTask = true;
						// The session check runs only if no other task is marked running; if one
						// is, it is skipped.
						new CheckSessionAsyncTask().execute("");
					}

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
					// ダイアログのタイトルを設定します
					alertDialog.setTitle("User Confirmation Complete");
					// ダイアログのメッセージを設定します
					alertDialog.setMessage("Data Transfer Complete");
					alertDialog.setCancelable(false);
					// transfer is cleared before the dialog appears, so pages that load before OK
					// already behave as non-transfer.
					transfer = false;
					// 肯定ボタンに表示する文字列を設定します
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OKをクリックした時の処理
							top_url = mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + app_id;
							webView.loadUrl(mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + app_id);
						}
					});
					// ダイアログを画面に表示します
					alertDialog.show();
				} else {
					// エラーの場合
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
					// ダイアログのタイトルを設定します
					alertDialog.setTitle("Confirmation Error");
					// ダイアログのメッセージを設定します
					alertDialog.setMessage("Incorrect ID or Password. Retry?");
					alertDialog.setCancelable(false);
					// 肯定ボタンに表示する文字列を設定します
					alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// トランスファー画面のリトライ
							webView.loadUrl(top_url);

						}
					});
					// 否定ボタンに表示する文字列を設定します
					alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// ノーをクリックした時の処理
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							if (webView != null) {
								webView.clearCache(true);
								webView.clearHistory();
								webView.stopLoading();
								webView.setWebChromeClient(null);
								webView.setWebViewClient(null);
								webView.destroy();
								webView = null;
							}
							Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
							startActivity(intent);
							finish();

						}
					});

					// ダイアログを画面に表示します
					alertDialog.show();
				}
				return true;
			} else if (mMailHelper.checkMailUrl(url)) {
				// メーラーの起動.
				mMailHelper.startMail(url);
				ret = true;
			}
			return ret;
		}

		/**
		 * Outside transfer, a page under this app's transfer start request is skipped by going
		 * forward again; the caller then does no per-page work for it.
		 */
		private boolean checkExceptionalTransition(String url) {
			boolean ret = false;
			if (!transfer && UriWrapper.containsPath(url, jsgpf_url + getString(R.string.jsg_transfer_start_request_url) + app_id)) {
				webView.goForward();
				ret = true;
			}
			return ret;
		}
	}

	// サイト側からのレスポンスからローカルプッシュの情報を取得する
	private void setLocalPush(final String url) {
		// URLs without a query are ignored; the parameter part is kept with its leading "?" for
		// get_parameter.
		int index = url.indexOf("?");
		if (index != -1) {

			// ?以降のパラメータを退避
			String urlParam = url.substring(index);

			if (url.indexOf(getString(R.string.stamina_recovery_interval_param)) != -1) {
				// スタミナ回復時のローカルプッシュ設定
				setLocalPushRecovery(urlParam);
			}

		}
	}

	// スタミナ回復時のローカルプッシュのセットを行う
	private void setLocalPushRecovery(final String urlParam) {
		// Converts the interval to milliseconds with two hours added: "3600" gives (3600 + 7200) *
		// 1000 = 10,800,000. It saves the value, then schedules a push with a message chosen by
		// character type and ID, with the heroine name filled in.
		String localPushMessage = "";
		int type = LOCAL_PUSH_TYPE_STAMINA_RECOVERY;

		// スタミナが回復するまでの時間を取得
		String recoveryTimeString = mJoshigeCommonIf.get_parameter(urlParam, getString(R.string.stamina_recovery_interval_param));
		int staminaRecoveryTimeInterval = 0;
		// A missing or non-numeric interval leaves it at 0, which cancels the stamina push instead
		// of scheduling one.
		if (!recoveryTimeString.equals("")) {
			try {
				// 回復までの間隔(回復時間 + 7200秒)をミリ秒で計算し保存
				staminaRecoveryTimeInterval = (Integer.valueOf(recoveryTimeString) + STAMINA_RECOVERY_TIME_NOTIFICATION_INTERVAL) * 1000;
				mJoshigeCommonIf.saveStaminaRecovery(staminaRecoveryTimeInterval);
			} catch (Exception e) {
				//
			}
		}

		if (staminaRecoveryTimeInterval > 0) {
			// キャラID
			int charaId = 0;
			// ヒロイン名
			String heroinName;

			// オリキャラかフェスキャラか
			if (urlParam.indexOf(getString(R.string.original_chara_id_param)) != -1) {
				// Original characters take precedence: the fes list is used only when the original
				// parameter is absent. With neither, the message stays empty but a push is still
				// scheduled.
				String charaType = getString(R.string.original_chara_id_param);

				// キャラIDの検証
				charaId = getCharaId(urlParam, charaType);

				// キャラIDからメッセージを取得する(取得できない場合は空のまま)
				try {
					// charaId is bounded by the heroine list, not by this list, so a missing entry
					// or a null list leaves the message empty instead of failing.
					localPushMessage = originalRecoveryList.get(charaId);
				} catch (Exception e) {
					//
				}

			} else if (urlParam.indexOf(getString(R.string.fes_chara_id_param)) != -1) {
				String charaType = getString(R.string.fes_chara_id_param);

				// キャラIDの検証
				charaId = getCharaId(urlParam, charaType);

				// キャラIDからメッセージを取得する(取得できない場合は空のまま)
				try {
					localPushMessage = fesRecoveryList.get(charaId);
				} catch (Exception e) {
					//
				}
			}

			// ヒロイン名を取得
			heroinName = getHeroinName(urlParam, charaId);

			// ローカルプッシュの文字列に含まれるヒロイン名(タグ)をヒロイン名に置き換え、ローカルプッシュを設定する
			localPushMessage = localPushMessage.replace(LOCAL_PUSH_HEROIN_NAME, heroinName);
			// The interval, not an absolute time, is passed to the sender with the stamina push
			// type.
			mLocalPushSendIf.localPushInJava(localPushMessage, staminaRecoveryTimeInterval, type);

		} else {
			// 回復時間が取れない場合はスタミナ回復のローカルプッシュをキャンセルする
			mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
		}

	}

	// キャラIDの検証
	private int getCharaId(final String urlParam, final String charaType) {
		// Out-of-range or invalid IDs fall back to 0: with five heroine names, "3" gives 3, while
		// "7", "-1" or "x" give 0, and a null list also gives 0.
		int charaId = 0;
		try {
			int charaTypeId = Integer.valueOf(mJoshigeCommonIf.get_parameter(urlParam, charaType));
			// ヒロイン名リストの範囲内のキャラIDのみ採用し、それ以外は0とする
			if (heroinNameList.size() > charaTypeId && charaTypeId >= 0) {
				charaId = charaTypeId;
			}
		} catch (Exception e) {
			//
		}
		return charaId;
	}

	// ヒロイン名を取得
	private String getHeroinName(final String urlParam, final int charaId) {
		// パラメータのヒロイン名を取得
		String heroinName = mJoshigeCommonIf.get_parameter(urlParam, getString(R.string.heroin_name_param));
		// A supplied name is URL-decoded as UTF-8; if decoding fails, the raw value is kept.
		if (!heroinName.equals("")) {
			try {
				heroinName = (URLDecoder.decode(heroinName, "UTF-8"));
			} catch (UnsupportedEncodingException e4) {
				//
			}
		}

		// ヒロイン名(heroin_name)が返ってこない場合はリストの名前、取れなければ「You」
		if (heroinName.equals("") && heroinNameList != null) {
			// "You" is the fallback and is replaced by the list entry when one exists at charaId.
			// A gap-filled entry gives an empty name, and with a null list the name stays empty.
			heroinName = "You";
			// キャラidからローカルプッシュ用のヒロイン名を取得し、設定する
			try {
				heroinName = heroinNameList.get(charaId);
			} catch (Exception e) {
				//
			}
		}
		return heroinName;
	}

	// ローカルプッシュ完全キャンセル
	private void cancelAllLocalPush() {
		// スタミナ回復のローカルプッシュをキャンセルする
		mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
	}

	// ローカルプッシュの設定(on/off)をプリファレンスに保持する
	private void saveLocalPushFlag() {
		// Saves the user toggle only; the master setting always comes from the setting file.
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_local_push), MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(getString(R.string.preference_key_local_push_flag), localPushButtonSetting);
		editor.commit();
	}

	// ローカルプッシュの設定(on/off)をプリファレンスから取得する
	private boolean checkLocalPushFlag() {
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_local_push), MODE_PRIVATE);
		// A value that was never saved reads as true, so pushes are on by default.
		return pref.getBoolean(getString(R.string.preference_key_local_push_flag), true);
	}

	/**
	 * The saved login cookie is pushed into the WebView only when the WebView has none for the
	 * URL. "a=1; b=2" is split on "; " and set as "a=1; " and then "b=2; ", with a sync after each
	 * one.
	 */
	private void loadCookie(String url) {
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie == null || cookie.equals("")) {
			// 保存済みのCookieをwebviewに反映
			SharedPreferences storedInfo = getSharedPreferences(getString(R.string.preference_name_login), MODE_PRIVATE);
			String loadCookie = storedInfo.getString("Cookie", "");

			if (loadCookie.length() != 0) {
				String[] saveCookie = loadCookie.split("; ", 0);

				for (int count = 0; count < saveCookie.length; count++) {
					CookieManager.getInstance().setCookie(url, saveCookie[count] + "; ");
					CookieSyncManager.getInstance().sync();
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It acts only when no load error is pending and the screen is
		// not locked, going back in history or, with no history during transfer, leaving for
		// NonmemberActivity.
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!NotFoundErrorFlag) {
				if (!isDisplayLock) {
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						if (transfer) {
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							if (webView != null) {
								webView.clearCache(true);
								webView.clearHistory();
								webView.stopLoading();
								webView.setWebChromeClient(null);
								webView.setWebViewClient(null);
								webView.destroy();
								webView = null;
							}
							Intent intent = new Intent(this, NonmemberActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}
			}
			// 戻るキーのデフォルト処理は行わない
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The two items use the menu IDs from the constants, in the order Reload then App Exit.
		menu.add(0, MENU_SELECT_A, 0, "Reload");
		menu.add(0, MENU_SELECT_B, 0, "App Exit");

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While a charge locks the screen, both items are hidden, unless a load error is being
		// recovered from.
		if (isDisplayLock && !NotFoundErrorFlag) {
			menu.findItem(MENU_SELECT_A).setVisible(false);
			menu.findItem(MENU_SELECT_B).setVisible(false);
		} else {
			menu.findItem(MENU_SELECT_A).setVisible(true);
			menu.findItem(MENU_SELECT_B).setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);

	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case MENU_SELECT_A:
			// Reload repeats the current page and keeps the cache.
			webView.reload();
			ret = true;
			break;
		case MENU_SELECT_B:

			// Exit destroys the WebView before finishing, using the same teardown as the transfer
			// exit paths.
			if (webView != null) {
				webView.clearCache(true);
				webView.clearHistory();
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			finish();
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * ネットワークが接続されているかチェックする
	 *
	 * @return ネットワークに接続されていたらtrue、接続されていなければfalseを返す
	 */
	public boolean IsNetwork() {

		// Only mobile and Wi-Fi connection states are checked; the result is true if either is
		// CONNECTED.
		boolean result;

		/** 接続されているネットワークの情報をConnectivityManagerから取得する */
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		if (mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED) {
			/** データと無線のネットワーク接続可能 */
			result = true;

		} else {

			/** データと無線のネットワーク接続不可 */
			result = false;
		}

		return result;
	}

	/**
	 * Non-cancellable dialog shown for connection errors. OK clears ErrorFlag, keeps the error
	 * text showing and reloads, and setLoading hides the WebView until onPageFinished.
	 */
	public void onNetworkErrorDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// ダイアログアイコンを設定します
		alertDialog.setIcon(R.drawable.icon_push);
		// ダイアログのタイトルを設定します
		alertDialog.setTitle("Connection Error");
		// ダイアログのメッセージを設定します
		alertDialog.setMessage("Check your signal and try again.");
		alertDialog.setCancelable(false);
		// 肯定ボタンに表示する文字列を設定します
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ErrorFlag = false;
				textviewErrFlag = true;
				webView.reload();
				setLoading();

			}
		});
		// ダイアログを画面に表示します
		alertDialog.show();

	}

	/**
	 * Asks before resuming only when retryMessage is set and the stored response code is OK; the
	 * dialog shows the charge info ID and unlocks the screen before continuing. Every other case
	 * continues at once.
	 */
	private void reStartConfirmDialog() {
		// 課金再開処理
		if (retryMessage) {
			if (mJoshigeChargeIf.getResponseCode() == ChargeActivity.RESPONSE_RESULT_OK) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setMessage("Processing of your previous purchase will resume."
						+ "(-" + mJoshigeChargeIf.getChargeInfoId() + ")");

				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						isDisplayLock = false;
						menupopbackView.setVisibility(View.GONE);
						startJsgChargeFlow();
					}
				});

				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			} else {
				startJsgChargeFlow();
			}
		} else {
			startJsgChargeFlow();
		}
	}

	/**
	 * Shows the charge info ID. Retry unlocks and runs the flow again, and Cancel unlocks, reloads
	 * and clears the saved request URL so the charge is not resumed on the top page.
	 */
	private void errorConfirmDialog() {
		// 課金エラーメッセージ
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage("An error has occured." + "(-" + mJoshigeChargeIf.getChargeInfoId() + ")");

		alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isDisplayLock = false;
				menupopbackView.setVisibility(View.GONE);
				startJsgChargeFlow();
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isDisplayLock = false;
				menupopbackView.setVisibility(View.GONE);
				webView.reload();
				mJoshigeChargeIf.saveRequestUrl("");
			}
		});

		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Central charge state machine: it reloads the stored charge data, then acts on the current
	 * action. Each step either starts ChargeActivity, posts to the callback, starts the site task
	 * or finishes and resets, and results come back here.
	 */
	private void startJsgChargeFlow() {

		// The stored request data is reloaded for every action except a site response; for that
		// action the helper's in-memory data is kept.
		if (JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE != mJoshigeChargeIf.getAction()) {

			mJoshigeChargeIf.loadData();
		}
		mJoshigeChargeIf.loadResponseData();

		mJoshigeChargeIf.loadSiteResultData();

		switch (mJoshigeChargeIf.getAction()) {

		case JsgChargeHelper.ACTION_CHARGE_REQUEST:
			startChargeActivity();
			break;

		case JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE:
			// OK with an empty signature restarts ChargeActivity while googleConnectionCount is at
			// most RETRY_COUNT. Counts 1 to 5 retry; at 6 the flow gives up, loads the site
			// callback or reloads, and unlocks.
			if (mJoshigeChargeIf.getResponseCode() == ChargeActivity.RESPONSE_RESULT_OK && mJoshigeChargeIf.getSignatureData() == "") {
				googleConnectionCount++;

				if (RETRY_COUNT >= googleConnectionCount) {
					startChargeActivity();
				} else {
					if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
						webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
					} else {
						webView.reload();
					}
					isDisplayLock = false;
					menupopbackView.setVisibility(View.GONE);
				}

			} else {

				// Otherwise the screen is locked and the parameter list is posted to the callback
				// URL. A parameter error status is retried up to JSG_CHARGE_RESPONSE_COUNT (3)
				// times; the fourth time abandons the charge, resets the counters and state, and
				// unlocks.
				isDisplayLock = true;
				menupopbackView.setVisibility(View.VISIBLE);

				if (mJoshigeChargeIf.getErrorStatus() == JsgChargeHelper.JSG_RES_ERR_STATUS_ERR_PARAM) {
					jsgChargeResponseCount++;

					if (JSG_CHARGE_RESPONSE_COUNT >= jsgChargeResponseCount) {
						mJoshigeChargeIf.setErrorStatus(0);
						webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParamList().getBytes());
					} else {
						if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
							webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
						} else {
							webView.reload();
						}
						isDisplayLock = false;
						menupopbackView.setVisibility(View.GONE);
						jsgChargeResponseCount = 0;
						incompleteSettlementing = false;
						mJoshigeChargeIf.saveRequestUrl("");
						mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
						mJoshigeChargeIf.saveData();
						mJoshigeChargeIf.saveSiteResultData();
						setResult(RESULT_CANCELED, null);
					}
				} else {
					mJoshigeChargeIf.setErrorStatus(0);
					webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParamList().getBytes());
				}

			}
			break;

		case JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE:
			// 非同期処理開始
			if (!asyncTask) {
				asyncTask = true;
				String defaultUserAgent = webView.getSettings().getUserAgentString();
				// The site request runs off the main thread; its reply comes back through
				// SiteAsyncTask.onPostExecute and chargeNotice. The step is skipped if another
				// task is marked running.
				new SiteAsyncTask(SITE_ASYNC_MODE_CHARGE_REQUEST, defaultUserAgent).execute("");
			}
			break;

		case JsgChargeHelper.ACTION_CHARGE_NOTICE:
			startChargeActivity();
			break;

		case JsgChargeHelper.ACTION_CHARGE_COMPLETE:
			// On completion the saved request URL is cleared first, so the top page does not
			// resume the same charge again.
			mJoshigeChargeIf.saveRequestUrl("");

			// Outside resume mode, a clean finish goes to the site callback (or reloads), and an
			// error finish only hides the overlay.
			if (!incompleteSettlementing) {
				if (chargeErrorMessage.equals("")) {
					// 正常終了処理
					if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
						webView.loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
					} else {
						webView.reload();
					}
				} else {
					// エラー終了処理
					menupopbackView.setVisibility(View.GONE);

				}
			}

			// The helper goes back to waiting and saves both data sets before the resume check
			// below.
			mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);

			mJoshigeChargeIf.saveData();

			mJoshigeChargeIf.saveSiteResultData();

			if (incompleteSettlementing) {
				// In resume mode with no request left and an OK response, the user is told items
				// arrived and the top page is reloaded on OK, unless an error message is pending;
				// in either case resume mode ends.
				if (mJoshigeChargeIf.loadRequestUrl().equals("")) {
					if (mJoshigeChargeIf.getResponseCode() == ChargeActivity.RESPONSE_RESULT_OK) {
						if (!chargeErrorMessage.equals("")) {
							menupopbackView.setVisibility(View.GONE);
						} else {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setMessage("Undownloaded items have downloaded.");
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									isDisplayLock = false;
									menupopbackView.setVisibility(View.GONE);
									webView.loadUrl(top_url);
									setLoading();
								}
							});

							alertDialogBuilder.setCancelable(false);

							AlertDialog alertDialog = alertDialogBuilder.create();

							alertDialog.show();
						}
					}

					incompleteSettlementing = false;
				}
			}

			break;
		}

		return;
	}

	private void startChargeActivity() {
		Intent intent = new Intent(this, ChargeActivity.class);
		// The current action is used as the request code, so onActivityResult can tell a request
		// from a notice.
		startActivityForResult(intent, mJoshigeChargeIf.getAction());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 課金処理時のレスポンス取得
		if (JsgChargeHelper.ACTION_CHARGE_REQUEST == requestCode) {
			// Only the request and notice codes continue the flow; resultCode and data are ignored
			// because the flow re-reads the state ChargeActivity stored.
			startJsgChargeFlow();
		} else if (JsgChargeHelper.ACTION_CHARGE_NOTICE == requestCode) {
			startJsgChargeFlow();
		}
	}

	private boolean checkAdIdRegist() {

		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
		// Defaults to false, so registration is tried until a success has been saved.
		return pref.getBoolean(getString(R.string.preference_key_ad_id_regist_result), false);
	}

	private void setBgmVolume(int progress) {

		// The helper maps the 0 to 100 progress to the float volume the BGM player expects.
		float bgmVolume = mJoshigeCommonIf.getVolume(progress);
		App.getBgmPlayer().setBgmVolume(bgmVolume);
	}

	/**
	 * Reads the setting file from the data directory line by line; the last line starting with the
	 * local-push key sets the value. Only "1" enables the master switch; a missing file or any
	 * other value disables it and cancels pending pushes.
	 */
	private void settingFileRead(final String fileName) {
		BufferedReader bufferedReader;
		String localPushSetting = "";

		try {
			// 読み込むファイルを指定
			final FileInputStream fileInputStream = new FileInputStream(new File(downloadDirectory, fileName));
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

			String keyWords = bufferedReader.readLine();

			while (keyWords != null) {
				if (keyWords.startsWith(getString(R.string.local_push))) {
					localPushSetting = keyWords.replace(getString(R.string.local_push), "");
				}
				keyWords = bufferedReader.readLine();
			}
			bufferedReader.close();

		} catch (FileNotFoundException e) {
			//
		} catch (IOException e) {
			//
		}

		if (localPushSetting.equals("1")) {
			localPushMasterSetting = true;
		} else {
			// ローカルプッシュ完全キャンセル
			localPushMasterSetting = false;
			cancelAllLocalPush();
		}
	}

	private void localPushMessageFileRead(final String fileName) {
		// The lists are nulled first, so a failed internal read leaves heroinNameList null and
		// triggers the asset fallback.
		heroinNameList = null;
		originalRecoveryList = null;
		fesRecoveryList = null;

		// 内部を参照
		messageLineRead(fileName, false);

		// 内部に存在しない場合、assetを参照
		if (heroinNameList == null) {
			messageLineRead(fileName, true);
		}
	}

	private void messageLineRead(String fileName, boolean assets) {
		BufferedReader bufferedReader;

		try {
			if (!assets) {
				// 読み込むファイルを指定
				final FileInputStream fileInputStream = new FileInputStream(new File(downloadDirectory, fileName));
				bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			} else {
				// アセットファイルを指定
				AssetManager assetManager = getResources().getAssets();
				InputStream inputStream = assetManager.open(fileName);
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			}

			// The lists are created only after the file opened, so a file that cannot be opened
			// leaves them null.
			heroinNameList = new ArrayList<>();
			originalRecoveryList = new ArrayList<>();
			fesRecoveryList = new ArrayList<>();

			// beforeNumber is shared by all three kinds and reset only when the target list is
			// empty, so each kind's numbers must rise from 0 in file order.
			int beforeNumber = -1;
			int messageNumber = 0;
			String message;

			String keyWords = bufferedReader.readLine();
			while (keyWords != null) {
				int index = keyWords.indexOf("=");
				// The message is everything after the first "="; lines without "=" are skipped.
				message = keyWords.substring(index + 1);
				if (-1 != index) {
					if (keyWords.startsWith(getString(R.string.heroin_name))) {
						keyWords = keyWords.replace(getString(R.string.heroin_name), "");
						messageNumber = getMessageNumber(keyWords);

						if (heroinNameList.isEmpty()) {
							beforeNumber = -1;
						}

						// Gaps in the numbering are filled with empty strings: after entry 0, a
						// line numbered 3 adds "" at 1 and 2, and then the message at 3, so list
						// positions equal the numbers.
						while (beforeNumber + 1 != messageNumber) {
							heroinNameList.add(beforeNumber + 1, "");
							++beforeNumber;
						}
						heroinNameList.add(messageNumber, message);
						beforeNumber = messageNumber;

					} else if (keyWords.startsWith(getString(R.string.original_stamina_recovery))) {
						keyWords = keyWords.replace(getString(R.string.original_stamina_recovery), "");
						messageNumber = getMessageNumber(keyWords);

						if (originalRecoveryList.isEmpty()) {
							beforeNumber = -1;
						}

						while (beforeNumber + 1 != messageNumber) {
							originalRecoveryList.add(beforeNumber + 1, "");
							++beforeNumber;
						}
						originalRecoveryList.add(messageNumber, message);
						beforeNumber = messageNumber;
					} else if (keyWords.startsWith(getString(R.string.fes_stamina_recovery))) {
						keyWords = keyWords.replace(getString(R.string.fes_stamina_recovery), "");
						messageNumber = getMessageNumber(keyWords);

						if (fesRecoveryList.isEmpty()) {
							beforeNumber = -1;
						}

						while (beforeNumber + 1 != messageNumber) {
							fesRecoveryList.add(beforeNumber + 1, "");
							++beforeNumber;
						}
						fesRecoveryList.add(messageNumber, message);
						beforeNumber = messageNumber;
					}
				}

				keyWords = bufferedReader.readLine();

			}
			bufferedReader.close();

		} catch (FileNotFoundException e) {
			// A read failure nulls all three lists, and the push code then falls back to empty
			// messages and names.
			heroinNameList = null;
			originalRecoveryList = null;
			fesRecoveryList = null;
		} catch (IOException e) {
			heroinNameList = null;
			originalRecoveryList = null;
			fesRecoveryList = null;
		}

	}

	/**
	 * Reads the number before "=" in the key remainder: "3=text" gives 3, and a remainder starting
	 * with "=" gives 0.
	 */
	private int getMessageNumber(String keyword) {
		int returnValue = 0;
		if (!keyword.substring(0, 1).equals("=")) {
			int index = keyword.indexOf("=");
			String messageId = keyword.substring(0, index);
			if (!messageId.equals("")) {
				returnValue = Integer.parseInt(messageId);
			}
		}
		return returnValue;
	}

	private void setLoading() {
		// Shows the error/loading text and hides the WebView; onPageFinished reverses this once
		// the page loads without an error.
		textviewErr.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
	}

	private void menupopClose() {
		// 全メニューを閉じる
		menupopbackView.setVisibility(View.GONE);
		// Both menu pages are hidden together, so the menu always reopens on its first page.
		menupopupLayout.setVisibility(View.GONE);
		appSettingLayout.setVisibility(View.GONE);
	}

	private void volumeRefresh(int progress) {
		// Sets the bar position only; the volume itself is applied by setBgmVolume.
		bgmVolumeBar.setProgress(progress);
	}
}

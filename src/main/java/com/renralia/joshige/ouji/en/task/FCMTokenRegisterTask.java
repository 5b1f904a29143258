/*
 * Sends the push token to the platform server on a background thread, and records it only after
 * the server confirms. The token comes from VCPushNotification, and Preference decides whether it
 * needs sending. The URL, app id, user agent, cookie and sns id come from resources, the WebView
 * cookie store and JsgCommonHelper. Any exception ends the task silently with the token unsaved.
 */
package com.renralia.joshige.ouji.en.task;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.joshige.ouji.en.util.Preference;
import com.renralia.vcode.fcm.VCPushNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * プッシュ通知のトークンをプラットフォームに登録するAsyncTask <br>
 * 新しいトークンのときだけ送信し、登録できたら保存します.
 */
public class FCMTokenRegisterTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		App app = App.getInstance();
		String token = VCPushNotification.getRegisterId(app);
		// Nothing is sent unless Preference.isRegisterToken accepts this token.
		if (!Preference.isRegisterToken(token)) {
			return null;
		}
		JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(app);
		// A debug_flag resource of "1" switches both the base URL and the app id to their test
		// values.
		boolean debug = app.getString(R.string.debug_flag).equals("1");
		String url = (debug ? app.getString(R.string.joshige_test_url) : app.getString(R.string.joshige_url))
				+ app.getString(R.string.token_regist_request_url);
		String appId = debug ? app.getString(R.string.test_app_id) : app.getString(R.string.app_id);

		HttpPost httpPostObj = new HttpPost(url);
		DefaultHttpClient httpClientObj = new DefaultHttpClient();
		HttpParams httpParamsObj = httpClientObj.getParams();
		// The client allows 5 s to connect and 10 s of socket silence; after that execute throws
		// into the empty catch below.
		HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
		HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
		httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, jsgCommonHelper.getUA());
		// Sends the WebView's cookies for this URL, so the request carries the same session as the
		// game pages.
		httpPostObj.setHeader("Cookie", CookieManager.getInstance().getCookie(url));

		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("app_id", appId));
		postParams.add(new BasicNameValuePair("sns_id", jsgCommonHelper.getAppSnsId()));
		postParams.add(new BasicNameValuePair("device_token", token));
		try {
			httpPostObj.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
			// Any status below 400 counts as answered, but the body must still report status "0"
			// before the token is saved.
			if (httpResponseObj.getStatusLine().getStatusCode() < 400) {
				BufferedReader bufferedReaderObj = new BufferedReader(
						new InputStreamReader(httpResponseObj.getEntity().getContent()));
				StringBuilder stringBuilderObj = new StringBuilder();
				String sLine;
				while ((sLine = bufferedReaderObj.readLine()) != null) {
					stringBuilderObj.append(sLine);
				}
				bufferedReaderObj.close();
				// 登録できた場合のみ保存
				if (jsgCommonHelper.get_json_parameter(stringBuilderObj.toString(), "status").equals("0")) {
					// Saving only on this path means an unconfirmed token stays unsaved and is
					// offered to Preference again on the next run.
					Preference.saveToken(token);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}

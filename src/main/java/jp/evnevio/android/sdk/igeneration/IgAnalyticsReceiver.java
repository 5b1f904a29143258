/*
 * Handles a broadcast whose "referrer" extra is a URL-encoded query string, and acts only when its
 * utm_source is exactly "i-hearts". It then builds a user id from the device id, the SIM serial
 * and an MD5 hash of the Android ID, and reads the application id from the manifest meta-data.
 * From these it assembles a GET URL to the conversion endpoint and sends it on a new thread
 * through doGetRequest. onReceive catches every Throwable, so any failure along this path ends in
 * a log line only.
 */
package jp.evnevio.android.sdk.igeneration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import jp.evnevio.android.sdk.igeneration.util.MD5;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class IgAnalyticsReceiver extends BroadcastReceiver {

	/**
	 * Placeholder for identifiers that cannot be read; an Android ID equal to it is sent unhashed.
	 */
	public static final String BLANK         = "blank";
	/**
	 * Sent as the sp query parameter.
	 */
	public static final String ANDROID_PARAM = "a";
	private static final String          I_GENERATION_URL      
		= "https://tracker.example/action/conversion.php";

	/**
	 * Assigned just before the worker thread starts; the thread reads the URL from this field.
	 */
	public String threadSendUrl;

	/* @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent) */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Try/catch to avoid blocking other BroadcastReceivers that may need to 
		//   run simply because we've thrown an exception.
		try {
			referrerAnalyticsMain (context, intent);
		} catch (Throwable e) {
			Log.v("igenerationSdkTag","referrerAnalyticsMain err e:"+e.toString());
		}
		
	}
	private void referrerAnalyticsMain (final Context context, final Intent intent) throws Throwable {
		// Decoding happens before splitting, so %26 and %3D in the extra act as & and = separators
		// below.
		String queryString = URLDecoder.decode(intent.getStringExtra("referrer"));
		Log.v("igenerationSdkTag","Referrer is: " + queryString);
		if (queryString.length() == 0) {
			Log.v("igenerationSdkTag","referrer.length:"+queryString.length());
			return;
		}
		// The referrer is a query string which we need to parse
		HashMap<String, String> map = new HashMap<String, String>();
		String[] parts           = queryString.split("&");
		for (int i = 0; i < parts.length; i++) {
			// Only pieces with exactly one "=" are kept: "flag" and "a=b=c" are dropped, and for a
			// repeated key the later value wins.
			String[] bits = parts[i].split("=");
			if (bits.length == 2) {
				map.put(bits[0], bits[1]);
			}
		}
		if (! map.containsKey("utm_source")) {
			Log.v("igenerationSdkTag","utm_source key nothing");
			return;
		}
		// Any source other than "i-hearts" stops here without a request.
		if (! checkUtmSource(map.get("utm_source"))) {
			Log.d("igenerationSdkTag","utm_source check err utm_source:"+map.get("utm_source"));
			return;
		}

		String tDevice    = BLANK;
		String tSerial    = BLANK;		
		// Without READ_PHONE_STATE the device id and SIM serial stay BLANK.
		int readPhoneState = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
		Log.v("igenerationSdkTag","readPhoneState:"+readPhoneState);
		if (readPhoneState==PackageManager.PERMISSION_GRANTED) {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
			tDevice    = tm.getDeviceId();
			tSerial    = tm.getSimSerialNumber();
		}
		
		String tAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null becomes empty, and empty then becomes BLANK.
		tAndroidId = (tAndroidId == null) ? "" : tAndroidId;
		tAndroidId = ( tAndroidId.length() < 1 ) ? BLANK : tAndroidId ;
		Log.v("igenerationSdkTag","tDevice:"+tDevice);
		Log.v("igenerationSdkTag","tSerial:"+tSerial);
		Log.v("igenerationSdkTag","tAndroidId:"+tAndroidId);
		
		// GET_META_DATA is needed so info.metaData holds the manifest values;
		// NameNotFoundException propagates to onReceive.
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
		
		// tAndroidId MD5変換
		String md5HashAndroidId = "";

		try {
			// If MD5 is unavailable, the method returns and nothing is sent.
			md5HashAndroidId = tAndroidId.equals(BLANK) ? tAndroidId : MD5.crypt( tAndroidId );
		} catch (NoSuchAlgorithmException e) {
			Log.d("igenerationSdkTag","NoSuchAlgorithmException tAndroidId:"+tAndroidId);
			return;
		}

		// For example, without the phone permission this is "blank+blank+" followed by the hash.
		String userId = tDevice +"+"+ tSerial +"+"+ md5HashAndroidId ;
		String strSendUrl = I_GENERATION_URL;
		// An integer meta-data value becomes its decimal text; when getInt yields 0 (the key is
		// missing or not an int), the string form is read instead.
		String c = ( (info.metaData.getInt("I_GENERATION_USER_APPLICATION_ID") == 0) ) ?
							info.metaData.getString("I_GENERATION_USER_APPLICATION_ID") :
							Integer.toString(info.metaData.getInt("I_GENERATION_USER_APPLICATION_ID"))
							;
		strSendUrl = strSendUrl + "?c=" +c;
		String igSession = map.get("ig_session");
		// ig_session is encoded as UTF-8; when the key is missing, string concatenation appends
		// the text "null".
		strSendUrl = strSendUrl + "&a=" + ((igSession == null) ? null : URLEncoder.encode(igSession, "UTF-8"));
		strSendUrl = strSendUrl + "&u=" + userId;
		strSendUrl = strSendUrl + "&sp=" +ANDROID_PARAM;
		
		threadSendUrl = strSendUrl;
		// The request runs off the thread that delivered the broadcast, and its result is only
		// logged.
		new Thread(new Runnable(){
				@Override
				public void run(){
					Log.d("igenerationSdkTag","Thread begin");
					Log.d("igenerationSdkTag","Http Request:"+threadSendUrl);
					String result=doGetRequest(threadSendUrl);
					Log.d("igenerationSdkTag","Http Request result:"+result);

				}

			}).start();
		
		
	}
	/**
	 * Returns true only for exactly "i-hearts"; null and empty values are logged separately.
	 */
	private boolean checkUtmSource(String utm_source) {
		boolean returnFlag = false;
		if (utm_source == null) {
			Log.v("igenerationSdkTag","utm_source  null");
		} else if (utm_source.length() < 1) {
			Log.v("igenerationSdkTag","utm_source  length 0");

		} else if (! utm_source.equals("i-hearts")) {
			Log.v("igenerationSdkTag","not "+"i-hearts");

		} else {
			returnFlag = true;
		}
		return returnFlag;
	}

	


	// HTTP通信
	private String doGetRequest(String sUrl){
    // The result is the body text for status codes below 400, "" for 400 and above, and null on a
    // protocol or I/O exception.
    String sReturn = "";
    
    // GETリクエストを作成
    HttpGet httpGetObj = new HttpGet(sUrl);
    // HTTPクライアントを生成
    HttpClient httpClientObj = new DefaultHttpClient();
    // HTTPクライアントからパラメータを取得
    HttpParams httpParamsObj = httpClientObj.getParams();
    
    
    // These are declared outside the status check so that they can be closed after it.
    InputStream inputStreamObj = null;
    InputStreamReader inputStreamReaderObj = null;
    BufferedReader bufferedReaderObj = null;
    
    // 接続のタイムアウトを設定
    HttpConnectionParams.setConnectionTimeout(httpParamsObj , 5000);
    // データ取得のタイムアウトを設定
    HttpConnectionParams.setSoTimeout(httpParamsObj , 10000);
    
    // HTTP useragent設定
    httpParamsObj.setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, "ig_for_SP_android_SDK Http ua");
    
    HttpResponse httpResponseObj = null;
    try{
      // リクエストを送信
      httpResponseObj = httpClientObj.execute(httpGetObj);
      // レスポンスコードを取得
      int iStatusCode = httpResponseObj.getStatusLine().getStatusCode();
      
      // レスポンスコードが400以上はエラー
      if(iStatusCode < 400){
        // レスポンスのエンティティー部を取得
        inputStreamObj = httpResponseObj.getEntity().getContent();
        // 入力ストリームリーダー部を作成します
        inputStreamReaderObj = new InputStreamReader(inputStreamObj);
        // バッファーリーダー部を作成
        bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
        
        // バッファーリーダーで読み出したデータの保存バッファーを生成
        StringBuilder builderObj = new StringBuilder();
        String sLine = null;
        
        // 読み取れるだけ読み取る
        while( (sLine = bufferedReaderObj.readLine()) != null){
          // Each line is rejoined with CRLF, so a body "a\nb" comes back as "a\r\nb\r\n".
          builderObj.append(sLine +"\r\n");
        }
        sReturn = builderObj.toString();
      }
      
      // バッファーリーダーをクローズ
      if(bufferedReaderObj != null) bufferedReaderObj.close();
      // 入力ストリームをクローズ
      if(inputStreamObj != null) inputStreamObj.close();
      // 入力ストリームリーダーをクローズ
      if(inputStreamReaderObj != null) inputStreamReaderObj.close();
      
    } catch(ClientProtocolException e) {
      Log.e("doGetRequest", "ClientProtocolException:" + e.toString());
      // A null return lets the caller tell a failed connection apart from an error status, which
      // yields "".
      return null;
      
    } catch(IOException e) {
      Log.e("doGetRequest", "IOException:" + e.toString());
      return null;
    }
    
    // 取得した文字列を返す
    return sReturn;
  }
    
}

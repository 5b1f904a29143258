/*
 * Runs the launch screen: it shows a logo, checks a stored login session with the server, brings
 * ten config text files up to the server's versions, then fades the logo out and opens
 * AttentionActivity. onCreate starts CheckSessionAsyncTask when an SNS id is stored, or
 * DownloadVersionAsyncTask directly when none is stored; the session check hands on to the version
 * request when it finishes. The version task compares the server's overall download version with
 * the stored one, then either fades out at once or starts AsyncFileDownload, which fetches only
 * files whose per-file versions changed. When no fresh copy can be had, missing files are filled
 * from the app's bundled assets.
 */
package com.renralia.joshige.ouji.en;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.ouji.en.adv.VLinkHelper;
import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds the state its three inner AsyncTasks share: the version strings written by the version
 * request and read by the download task, the dialogs each task hands to the next, and the
 * directory paths used for existence checks, downloads and asset copies.
 */
public class LogoActivity extends BaseActivity {
	/**
	 * These are the same strings as the keys that sendDownloadVersionRequest reads out of the
	 * version response: one overall download version and one for each config file.
	 */
	private static final String DOWNLOAD_VERSION = "download_file_version";
	private static final String SETTING_VERSION = "setting_file_version";
	private static final String ALBUM_KEYWORDS_VERSION = "album_bgm_conf_file_version";
	private static final String TOWN_KEYWORDS_VERSION = "town_bgm_conf_file_version";
	private static final String ROUTE_KEYWORDS_VERSION = "route_bgm_conf_file_version";
	private static final String RANKING_KEYWORDS_VERSION = "ranking_bgm_conf_file_version";
	private static final String MISSION_KEYWORDS_VERSION = "mission_bgm_conf_file_version";
	private static final String FAILED_KEYWORDS_VERSION = "failed_bgm_conf_file_version";
	private static final String FES_KEYWORDS_VERSION = "fes_bgm_conf_file_version";
	private static final String STOP_KEYWORDS_VERSION = "stop_bgm_conf_file_version";
	private static final String LOCAL_PUSH_MESSAGE_VERSION = "local_push_message_conf_file_version";
	
	/**
	 * Names of the files on the server under download_url. The download loop also uses them as
	 * local names while writing, then renames each finished file to the matching name taken from
	 * string resources in onCreate.
	 */
	private static final String SETTING_DOWNLOAD_FILE_NAME = "settings.txt";
	private static final String ALBUM_BGM_DOWNLOAD_FILE_NAME = "album_music_play_url.txt";
	private static final String TOWN_BGM_DOWNLOAD_FILE_NAME = "town_music_play_url.txt";
	private static final String ROUTE_BGM_DOWNLOAD_FILE_NAME = "route_music_play_url.txt";
	private static final String RANKING_BGM_DOWNLOAD_FILE_NAME = "ranking_music_play_url.txt";
	private static final String MISSION_BGM_DOWNLOAD_FILE_NAME = "mission_music_play_url.txt";
	private static final String FAILED_BGM_DOWNLOAD_FILE_NAME = "failed_music_play_url.txt";
	private static final String FES_BGM_DOWNLOAD_FILE_NAME = "fes_music_play_url.txt";
	private static final String STOP_BGM_DOWNLOAD_FILE_NAME = "music_stop_url.txt";
	private static final String LOCAL_PUSH_DOWNLOAD_FILE_NAME = "local_push_message.txt";
	
	/**
	 * onCreate joins this to site_url to form download_url, so settings.txt is fetched from
	 * site_url followed by /files/appli_downloads/androidapp/settings/settings.txt.
	 */
	private static final String SETTING_FILES_DOWNLOAD_URL = "/files/appli_downloads/androidapp/settings/";
	
	/**
	 * Helper for preferences, the user agent, JSON parameter lookup and per-file version storage.
	 * It is created in onCreate before any task starts.
	 */
	private JsgCommonHelper mJoshigeCommonIf;

	/**
	 * The task that cancelLoad cancels when the activity pauses or stops; null means there is
	 * nothing to cancel.
	 */
	private AsyncFileDownload asyncFileDownloading;
	
	/**
	 * ダイアログ
	 */
	private ProgressDialog dialog;
	/**
	 * Horizontal progress dialog created in AsyncFileDownload.onPreExecute and closed on cancel or
	 * when that task finishes. The spinner in dialog is dismissed first, so only one dialog shows
	 * at a time.
	 */
	private ProgressDialog downloadDialog;

	/**
	 * 各URL
	 */
	private String jsgpf_url;
	/**
	 * site_url is the prefix of download_url, jsgpf_url is the prefix for the session check and
	 * the version request, and app_id is posted in the version request. Each one takes the test
	 * resource when debug_flag is "1".
	 */
	private String site_url;
	private String app_id;
	private String download_url;
	
	/**
	 * ダウンロードバージョン
	 */
	private String downloadVersion = "";
	/**
	 * sendDownloadVersionRequest fills these on the background thread; onPostExecute and
	 * AsyncFileDownload read them afterwards. Each keeps its initial empty string when the request
	 * throws or returns a code of 400 or more. An empty downloadVersion with no stored version is
	 * what selects the offline asset-copy path.
	 */
	private String settingVersion = "";
	private String albumBgmConfVersion = "";
	private String townBgmConfVersion = "";
	private String routeBgmConfVersion = "";
	private String rankingBgmConfVersion = "";
	private String missionBgmConfVersion = "";
	private String failedBgmConfVersion = "";
	private String fesBgmConfVersion = "";
	private String stopBgmConfVersion = "";
	private String localPushMessageVersion = "";
		
	/**
	 * 画像
	 */
	private ImageView image;

	/**
	 * ダウンロードの結果
	 */
	private boolean downloadComplete = false;
	
	/**
	 * ダウンロードキャンセル判定
	 */
	private boolean downloadCancel = false;
	
	/**
	 * ダウンロード先のファイル名
	 */
	private String setting_file_name = "";
	/**
	 * Local file names from string resources. These are the names checked for existence, filled
	 * from assets, and given to finished downloads by renaming.
	 */
	private String album_bgm_conf_file_name = "";
	private String town_bgm_conf_file_name = "";
	private String route_bgm_conf_file_name = "";
	private String ranking_bgm_conf_file_name = "";
	private String mission_bgm_conf_file_name = "";
	private String failed_bgm_conf_file_name = "";
	private String fes_bgm_conf_file_name = "";
	private String stop_bgm_conf_file_name = "";
	private String local_push_message_file_name = "";
	
	/**
	 * ダウンロード対象のファイルリスト
	 */
	private ArrayList<File> downloadFileList = new ArrayList<File>();

	/**
	 * ダウンロード先のディレクトリ
	 */
	private String downloadDirectory = "";
	
	/**
	 * コピー先ディレクトリ
	 */
	private String copyDirectory = "";

	/**
	 * Sets up URLs and paths, shows the logo, then starts either the session check or the version
	 * request. Every later step hangs off the onPostExecute callbacks of those tasks.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //　BGM切る
        App.getBgmPlayer().setBgm(Bgm.NON);

        // Must exist before loadAppStartData and before any task runs, because every one of them
        // reads through it.
        mJoshigeCommonIf = new JsgCommonHelper(this);
        // URL保持
        jsgpf_url = getString(R.string.debug_flag).equals("1") ? getString(R.string.joshige_test_url) : getString(R.string.joshige_url);
        site_url = getString(R.string.debug_flag).equals("1") ? getString(R.string.site_test_url) : getString(R.string.site_url);
        app_id = getString(R.string.debug_flag).equals("1") ? getString(R.string.test_app_id) : getString(R.string.app_id);
        setting_file_name = getString(R.string.setting_file);
        album_bgm_conf_file_name = getString(R.string.album_file);
        town_bgm_conf_file_name = getString(R.string.town_conf_file);
        route_bgm_conf_file_name = getString(R.string.route_conf_file);
        ranking_bgm_conf_file_name = getString(R.string.ranking_conf_file);
        mission_bgm_conf_file_name = getString(R.string.mission_conf_file);
        failed_bgm_conf_file_name = getString(R.string.failed_conf_file);
        fes_bgm_conf_file_name = getString(R.string.fes_conf_file);
        stop_bgm_conf_file_name = getString(R.string.stop_conf_file);
        local_push_message_file_name = getString(R.string.local_push_message_file);
        download_url = site_url + SETTING_FILES_DOWNLOAD_URL;
        
        // ダウンロード用ディレクトリ
        downloadDirectory =  this.getApplicationInfo().dataDir+File.separator;
        // downloadDirectory is the app data directory plus a separator, so file names are appended
        // to it directly. copyDirectory names its files subdirectory, where copyLocal expects
        // openFileOutput to have written before it moves the file up into downloadDirectory.
        copyDirectory = downloadDirectory +"/files/";

		// ロゴ設置
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		// The logo ImageView fills a plain FrameLayout on a white background. Every fade-out
		// animation later runs on this view.
		Bitmap bmpimg = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
		image = new ImageView(this);
		image.setImageBitmap(bmpimg);
		image.setBackgroundColor(Color.rgb(255, 255, 255));
		frameLayout.addView(image);

        // アプリ起動時データを取得する。
        mJoshigeCommonIf.loadAppStartData();
        
        // already joined?
        if(!"".equals(mJoshigeCommonIf.getAppSnsId())){
        	// A non-empty SNS id means a stored login. CookieSyncManager is started before the
        	// check reads this URL's cookies from CookieManager.
        	CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            
        	// asycn check session and check joshige member
        	new CheckSessionAsyncTask().execute("");
        }else{
        	// continued
        	new DownloadVersionAsyncTask().execute("");
        	// Dialog runs after execute, but onPostExecute is posted to this UI thread and cannot
        	// run before onCreate returns. So dialog is already set when DownloadVersionAsyncTask
        	// dismisses it, or when AsyncFileDownload.onPreExecute calls dismiss on it without a
        	// null check.
        	Dialog("Acquiring Data...");
        }
    }

    @Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
	public void onPause()
	{
		// Leaving the foreground cancels the file download. cancel(false) does not interrupt the
		// worker, so the write loop stops at its next isCancelled check between 4096-byte reads,
		// and onCancelled closes the progress dialog.
		super.onPause();
		// 通信処理のキャンセル 
		cancelLoad();
	}

    @Override
	public void onStop()
	{
		// Same cancel as in onPause; a second cancel on an AsyncTask that is already cancelled
		// returns false and changes nothing.
		super.onStop();
		// 通信処理のキャンセル 
		cancelLoad();
	}
	
	// ネット通信処理のキャンセル
	private void cancelLoad()
	{
	    //「ダウンロード用」ＡＳＹＮＣタスクが起動されていた場合
	    if ( asyncFileDownloading != null) {
	    	//ＡＳＹＮＣタスクをキャンセルさせる
	        asyncFileDownloading.cancel(false);
	    }
	}

	
	/**
	 * セッションチェックのAsyncTask
	 */
	public class CheckSessionAsyncTask extends AsyncTask<String, Integer, Long>{
		/**
		 * Nothing is shown while the check runs; the spinner appears only in onPostExecute, once
		 * the check is over.
		 */
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Long doInBackground(String... params) {
			// Runs the blocking HTTP session check off the UI thread. The result is fixed at 0 and
			// ignored, because every outcome continues the same way.
			sendGetCheckSession();
			//リクエスト問い合わせ終了したなら
			return 0L;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Long result) {
			
			// Runs whether the session was valid, expired or unreachable, because
			// sendGetCheckSession swallows every exception. It sets dialog before starting the
			// version request, which dismisses that dialog in its own onPostExecute.
			Dialog("Acquiring Data...");	//ダイアログ作成
			new DownloadVersionAsyncTask().execute("");
		}
		
		/** 
		 * セッションチェック処理
		 */
		protected void sendGetCheckSession() {
			// Posts call_kind=0 with the WebView cookies for this URL. If both status and
			// member_status come back "0", the stored cookies, preferences and VLink data are all
			// wiped before the launch continues.
			String url = jsgpf_url + getString(R.string.session_check_url);
			
			HttpPost httpPostObj = new HttpPost(url);

			//サーバーにリクエストを送信した際のユーザーエージント
			String userVoltageAgentString = mJoshigeCommonIf.getUA();

			// Redirect following is off. The connection must open within 5000 ms, and each socket
			// read must see data within 10000 ms. A timeout surfaces as an exception that is
			// caught below, and the launch continues.
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();

			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;

			//リダイレクト自動処理無効
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			//プロトコル
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			//接続タイム設定
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			//ソケットタイムアウト設定
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			//ユーザーエージェント
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString); //ユーザーエージェント

			// Cookie情報をセット
			CookieManager cm = CookieManager.getInstance();
			String cookie = cm.getCookie(url);
			// The cookie string CookieManager holds for the URL is sent as a raw Cookie header,
			// because DefaultHttpClient keeps its own cookie store, separate from the WebView's.
			httpPostObj.setHeader("Cookie", cookie);

			//パラメータ付加
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("call_kind", "0"));
			
			try {
				// The form body is UTF-8 encoded. If UnsupportedEncodingException is thrown, it is
				// only printed, and the POST is sent without the call_kind body.
				httpPostObj.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				//レスポンス
				HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
				// Any code below 400, including 3xx since redirects are not followed, is read as a
				// body. Codes of 400 and above leave all stored data untouched.
				int httpCode = httpResponseObj.getStatusLine().getStatusCode();
				//httpコードが400未満なら
				if (httpCode < 400) {

					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

					// The JSON text is rebuilt with line breaks dropped before get_json_parameter
					// looks up each key in it.
					StringBuilder stringBuilderObj = new StringBuilder();
					String sLine = "";
					//JSON 内容読み取り処理
					while ((sLine = bufferedReaderObj.readLine()) != null) {
						stringBuilderObj.append(sLine);
					}
					String json = stringBuilderObj.toString();
					String status = mJoshigeCommonIf.get_json_parameter(json, "status");
					String member_status = mJoshigeCommonIf.get_json_parameter(json, "member_status");
					
					// セッション切れ？
					if ( status.equals("0") && member_status.equals("0") ) {						
						// クッキー破棄
						CookieManager  cookie_manager = CookieManager.getInstance();
						// Reached only when both fields equal "0". Clears all WebView cookies,
						// then eleven preference groups by name, then the VLink data.
						cookie_manager.removeAllCookie();

						// プリファレンスも破棄
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_app_start_data));		//アプリ起動時共通情報 
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_recovery));			//復帰処理情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_login));				//ログイン情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_charge));				//課金情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_joshigelog));			//ログ情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_kpi));					//KPI接続情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_popup_bannaer));		//ポップアップ情報
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_download));			//ダウンロード用
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_ad_id_regist));		//AD ID登録済み情報設定
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_token));				//Token保持用
						mJoshigeCommonIf.clearPreferences(getString(R.string.preference_name_bgm));					//BGM用
									
						// 内部ファイルも破棄
			    		VLinkHelper.deleteVLinkData();	// vlinktag	
					}
				}
				//例外発生
			} catch (Exception e) {
			} finally {
				// Closes the buffered reader first, then the raw stream, then the stream reader. A
				// failed close is ignored, and an IOException from an earlier close skips the
				// closes after it.
				try {
					//BufferedReader close
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					//InputStream close
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					//inputStreamReaderObj close
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}

					//例外出力
				} catch (IOException e2) {
				}
			}

		}

	}
	
	
	/**
	 * ファイルコピー
	 */
	private void copyLocal(String fileName){
		
		// Copies the bundled asset of the same name into the app's private files area, then
		// renames it from copyDirectory into downloadDirectory, where the existence checks look. A
		// missing asset or any I/O error ends the copy silently. MODE_PRIVATE truncates rather
		// than appends, so an older copy in copyDirectory is replaced.
		try
		{
		  AssetManager assetManager = this.getResources().getAssets();
		  InputStream is=assetManager.open(fileName);
		  FileOutputStream os= this.openFileOutput(fileName, Context.MODE_PRIVATE);
		  
		  int DEFAULT_BUFFER_SIZE= 1024 * 4;
		  byte[] buf=new byte[DEFAULT_BUFFER_SIZE];
		  int size=0;
		  // Uses a 4096-byte buffer. read returns -1 at the end of the asset, which ends the loop,
		  // and each write copies only the size bytes actually read.
		  while((size=is.read(buf))!=-1){
		    os.write(buf, 0, size);
		  }
		  // Both streams are closed before the rename, so the written data is complete when the
		  // file moves.
		  os.close();
		  is.close();
		  
		  // コピー先ファイル
		  File copyFile = new File(copyDirectory, fileName);

		  // 名前を変更してファイルを移動
		  File downloadFile = new File(downloadDirectory, fileName);
		  copyFile.renameTo(downloadFile);
		}catch (FileNotFoundException e){
			
		}
		catch (IOException e) {
			
		}  
	}
	
	/**
	 * 処理中ダイアログ表示
	 */
	private void Dialog(String message){
		// In the shown flow, Dialog is called once per launch, either from onCreate or from
		// CheckSessionAsyncTask.onPostExecute. Each call stores a new spinner in the dialog field,
		// and setCancelable(false) keeps the back key from dismissing it while a task runs.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.show();
		dialog.setCancelable(false);
	}
	

	/**
	 * ダウンロードバージョンのAsyncTask
	 */
	public class DownloadVersionAsyncTask extends AsyncTask<String, Integer, Long>{
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Long doInBackground(String... params) {
			// Only the request runs in the background. onPostExecute makes every decision on the
			// UI thread from the version fields this request sets.
			sendDownloadVersionRequest();
			//リクエスト問い合わせ終了したなら
			return 0L;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Long result) {
			
			// preference内のバージョン番号を参照して、現在のバージョンと比較する
			// 異なっている場合、更新をかける。ダウンロードを行う

			// preferenceからバージョン番号を取得する
			mJoshigeCommonIf.loadDownloadVersion();
			// Four outcomes, with P the stored download version and D the one just fetched. If P
			// and D are both empty, missing files are copied from assets and the logo fades out.
			// If P is empty and D is set, a full download starts. If P is set and D differs, a
			// download starts; this includes a failed request that left D empty. If P equals D,
			// the logo fades out at once. Example: P "7" with D "8" downloads; P "8" with D "8"
			// goes straight to AttentionActivity.
			String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();
			
			// 各ファイル情報の定義
		    File settingFile = new File(downloadDirectory + setting_file_name);
		    // These paths use the resource names, not the server names, because finished downloads
		    // are renamed to them.
		    File albumBgmConfFile = new File(downloadDirectory + album_bgm_conf_file_name);
		    File townBgmConfFile = new File(downloadDirectory + town_bgm_conf_file_name);
		    File routeBgmConfFile = new File(downloadDirectory + route_bgm_conf_file_name);
		    File rankingBgmConfFile = new File(downloadDirectory + ranking_bgm_conf_file_name);
		    File missionBgmConfFile = new File(downloadDirectory + mission_bgm_conf_file_name);
		    File failedBgmConfFile = new File(downloadDirectory + failed_bgm_conf_file_name);
		    File fesBgmConfFile = new File(downloadDirectory + fes_bgm_conf_file_name);
		    File stopBgmConfFile = new File(downloadDirectory + stop_bgm_conf_file_name);
		    File localPushMessageFile = new File(downloadDirectory + local_push_message_file_name);
		    
		    // 各ファイルの存在チェック
		    boolean settingIsExists = settingFile.exists();
		    // Existence is sampled once, here. Only the offline branch below uses these flags, and
		    // it copies an asset only for a file not already present, so files from earlier
		    // downloads are kept.
		    boolean albumIsExists = albumBgmConfFile.exists();
		    boolean townIsExists = townBgmConfFile.exists();
		    boolean routeIsExists = routeBgmConfFile.exists();
		    boolean rankingIsExists = rankingBgmConfFile.exists();
		    boolean missionIsExists = missionBgmConfFile.exists();
		    boolean failedIsExists = failedBgmConfFile.exists();
		    boolean fesIsExists = fesBgmConfFile.exists();
		    boolean stopIsExists = stopBgmConfFile.exists();
		    boolean localPushMessageIsExists = localPushMessageFile.exists();
		    
		    // プリファレンスの中身がない場合・・・・・
			if(preferenceDownloadVersion.equals("")){
				// 判定用のダウンロードバージョンが取得できているかを確認
	        	if(downloadVersion.equals("")){
	        		
	        		// 通信エラーが発生した場合など、ファイルがダウンロードできておらず、プリファレンスにも保存できていない場合、
	        		// ローカルから設定情報をコピーして見に行く
		    		if(!settingIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(setting_file_name);
		    		}
		    		// Each of the ten files is handled the same way, and the order does not
		    		// matter, because copyLocal touches only the one file it is given.
		    		if(!albumIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(album_bgm_conf_file_name);
		    		}
		    		if(!townIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(town_bgm_conf_file_name);
		    		}
		    		if(!routeIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(route_bgm_conf_file_name);
		    		}
		    		if(!rankingIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(ranking_bgm_conf_file_name);
		    		}
		    		if(!missionIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(mission_bgm_conf_file_name);
		    		}
		    		if(!failedIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(failed_bgm_conf_file_name);
		    		}
		    		if(!fesIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(fes_bgm_conf_file_name);
		    		}
		    		if(!stopIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(stop_bgm_conf_file_name);
		    		}
		    		if(!localPushMessageIsExists){
		    			// 設定ファイルコピー
		    			copyLocal(local_push_message_file_name);
		    		}
		    		
		    		// Fades the logo from opaque to transparent. onAnimationEnd opens
		    		// AttentionActivity and finishes this activity, so the back key does not
		    		// return to the logo.
		    		final AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
					
					// アニメーションリスナー
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
				    		// タイトル遷移
				    		Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
				    		startActivity(intent);
				    		LogoActivity.this.finish();
						}
					});
					
			    	// The spinner is dismissed before the fade starts, so the logo is uncovered
			    	// while it fades.
			    	if(dialog != null){
			    		dialog.dismiss();
			    		dialog = null;
			    	}
					
					// Waits 1000 ms, then fades over 2000 ms, so navigation happens about 3
					// seconds after this point. Fill-after keeps the image transparent once the
					// fade ends, instead of snapping back to opaque.
					anim.setStartOffset(1000);
					anim.setDuration(2000);
					anim.setFillAfter(true);
					anim.setFillEnabled(true);
					
					image.startAnimation(anim);
	        	}
	        	else{
	        		//「ダウンロード」ＡＳＹＮＣタスクを実体化し、ダウンロード処理を行う。
	        		new AsyncFileDownload().execute();
	        	}
			}
			// プリファレンスの情報と、現在のダウンロードバージョンが異なっている場合・・・・・
			else if(!downloadVersion.equals(preferenceDownloadVersion)){
					//「ダウンロード」ＡＳＹＮＣタスクを実体化し、ダウンロード処理を行う。
	        		new AsyncFileDownload().execute();
			}
			// プリファレンスの情報と、現在のダウンロードバージョンが一致している場合・・・・・
			else{
	    		// Same fade and hand-off as the offline branch. It runs when the stored download
	    		// version already matches the server's, so no file is fetched.
	    		final AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
				
				// アニメーションリスナー
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
			    		// タイトル遷移
			    		Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
			    		startActivity(intent);
			    		LogoActivity.this.finish();
					}
				});
				
		    	if(dialog != null){
		    		dialog.dismiss();
		    		dialog = null;
		    	}
				anim.setStartOffset(1000);
				anim.setDuration(2000);
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				
				image.startAnimation(anim);
			}
			
		}
		
		/** 
		 * setting情報を取得する処理
		 */
		protected void sendDownloadVersionRequest() {
			// Posts app_id and reads the version numbers from the Location header of the reply,
			// not from its body. After the download_version_response_url text is removed, the
			// remainder is passed to get_json_parameter for each of the eleven keys.
			String url = jsgpf_url + getString(R.string.download_version_request_url);
			
			HttpPost httpPostObj = new HttpPost(url);

			//サーバーにリクエストを送信した際のユーザーエージント
			String userVoltageAgentString = mJoshigeCommonIf.getUA();

			// Same client setup as the session check. Automatic redirects are off, so the Location
			// header of a 3xx reply stays readable here; the timeouts are 5000 ms to connect and
			// 10000 ms per read.
			HttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();

			InputStream inputStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;

			//リダイレクト自動処理無効
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			//プロトコル
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
			//接続タイム設定
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
			//ソケットタイムアウト設定
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);
			//ユーザーエージェント
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString); //ユーザーエージェント

			//パラメータ付加　//送信パラメータ
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("app_id", app_id));
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				//レスポンス
				HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
				// Codes below 400 include 3xx, the replies that carry a Location header. At 400 or
				// above, and on any exception, every version field keeps its earlier value.
				int httpCode = httpResponseObj.getStatusLine().getStatusCode();
				//httpコードが400未満なら
				if (httpCode < 400) {
					inputStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inputStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

					StringBuilder stringBuilderObj = new StringBuilder();
					String sLine = "";
					//JSON 内容読み取り処理
					while ((sLine = bufferedReaderObj.readLine()) != null) {
						// The body is collected with CRLF line ends, but the version fields below
						// come only from the Location header.
						stringBuilderObj.append(sLine + "\r\n");
					}
					String redirectUrl = "";
					// getHeaders matches header names without regard to case. Only the first
					// Location value is used, and when there is none, redirectUrl stays empty.
					Header[] sHeaders = httpResponseObj.getHeaders("location");
					if (sHeaders != null) {
						if (sHeaders.length > 0) {
							redirectUrl = sHeaders[0].getValue();
						}
					}
					// Removes the fixed response URL text, so only what follows it is searched for
					// the version keys.
					redirectUrl = redirectUrl.replace(getString(R.string.download_version_response_url), "");
					
					// 各バージョン番号
					downloadVersion = mJoshigeCommonIf.get_json_parameter(redirectUrl, "download_file_version");
					// These writes happen on the background thread. AsyncTask makes them visible
					// to onPostExecute, and from there to the later AsyncFileDownload.
					settingVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "setting_file_version");
					albumBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "album_bgm_conf_file_version");
					townBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "town_bgm_conf_file_version");
					routeBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "route_bgm_conf_file_version");
					rankingBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "ranking_bgm_conf_file_version");
					missionBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "mission_bgm_conf_file_version");
					failedBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "failed_bgm_conf_file_version");
					fesBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "fes_bgm_conf_file_version");
					stopBgmConfVersion =  mJoshigeCommonIf.get_json_parameter(redirectUrl, "stop_bgm_conf_file_version");
					localPushMessageVersion = mJoshigeCommonIf.get_json_parameter(redirectUrl, "local_push_message_conf_file_version");
				}
				//例外発生
			} catch (Exception e) {
			} finally {
				try {
					//BufferedReader close
					if (bufferedReaderObj != null) {
						bufferedReaderObj.close();
					}
					//InputStream close
					if (inputStreamObj != null) {
						inputStreamObj.close();
					}
					//inputStreamReaderObj close
					if (inputStreamReaderObj != null) {
						inputStreamReaderObj.close();
					}

					//例外出力
				} catch (IOException e2) {
				}
			}

		}

	}
	
	/**
	 * ファイルダウンロードのAsyncTask
	 */
	public class AsyncFileDownload extends AsyncTask<Integer, Integer, Integer>{
		
		// ファイルサイズ算出変数
		int fileSizeCount = 0;
		/**
		 * totalFileSizeCount sums the HEAD lengths and becomes the dialog's max.
		 * progressFileSizeCount sums the bytes of files already finished or skipped. fileSizeCount
		 * counts the bytes of the current file, and fileSize holds that file's expected length.
		 */
		int totalFileSizeCount = 0;
		int progressFileSizeCount = 0;
		long fileSize = 0;
		// HEADで取得したファイルごとのサイズ
		HashMap<File, Long> fileSizes = new HashMap<File, Long>();
		
		/**
		 * Swaps the spinner for a horizontal bar. dialog is dismissed without a null check, so
		 * Dialog must have run earlier; both launch paths make that call.
		 */
		@Override
		protected void onPreExecute() {
			
			//処理中ダイアログを非表示にする
			dialog.dismiss();
			
			downloadDialog = new ProgressDialog(LogoActivity.this);
			// アイコン
			downloadDialog.setIcon(R.drawable.icon_push);
			// タイトル
			downloadDialog.setTitle("Downloading...");
			// プログレスダイアログのスタイル設定
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// プログレス開始値設定
			downloadDialog.setProgress(0);
			//×ボタン、戻るボタン、メニューボタン、検索ボタンを押してもダイアログを消さない
			downloadDialog.setCancelable(false);//キャンセルできないように false
			// プログレスダイアログ表示
			downloadDialog.show();
			
		}
		/**
		 * Builds the list of files to fetch, sizes them with HEAD requests, downloads each one
		 * with a Range request, then renames finished files and records their versions. At the end
		 * it either stores the overall download version or fills still-missing files from assets.
		 */
		@Override
		protected Integer doInBackground(Integer... units) {

	    	// プリファレンスからバージョン番号を取得する
			mJoshigeCommonIf.loadDownloadVersion();
			// The preferences are reloaded here, so the comparison uses what was stored when this
			// task starts.
			String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();
			
			// プリファレンスからバージョン番号を取得する
			String preferenceSettingVersion = mJoshigeCommonIf.getSettingVersion();			
			String preferenceAlbumVersion = mJoshigeCommonIf.getAlbumBgmConfVersion();
			String preferenceTownVersion = mJoshigeCommonIf.getTownBgmConfVersion();
			String preferenceRouteVersion = mJoshigeCommonIf.getRouteBgmConfVersion();
			String preferenceRankingVersion = mJoshigeCommonIf.getRankingBgmConfVersion();
			String preferenceMissionVersion = mJoshigeCommonIf.getMissionBgmConfVersion();
			String preferenceFailedVersion = mJoshigeCommonIf.getFailedBgmConfVersion();
			String preferenceFesVersion = mJoshigeCommonIf.getFesBgmConfVersion();
			String preferenceStopVersion = mJoshigeCommonIf.getStopBgmConfVersion();
			String preferenceLocalPushMessageVersion = mJoshigeCommonIf.getLocalPushMessageVersion();
			
			// ダウンロード対象のファイル定義
	    	File outputSettingFile = new File(SETTING_DOWNLOAD_FILE_NAME);
	    	// These are bare relative names. The File objects serve as keys in downloadFileList
	    	// and fileSizes and carry the server file name, but they are never opened themselves;
	    	// every real path is built by prefixing downloadDirectory.
	    	File outputAlbumConfFile = new File(ALBUM_BGM_DOWNLOAD_FILE_NAME);
	    	File outputTownConfFile = new File(TOWN_BGM_DOWNLOAD_FILE_NAME);
	    	File outputRouteConfFile = new File(ROUTE_BGM_DOWNLOAD_FILE_NAME);
	    	File outputRankingConfFile = new File(RANKING_BGM_DOWNLOAD_FILE_NAME);
	    	File outputMissionConfFile = new File(MISSION_BGM_DOWNLOAD_FILE_NAME);
	    	File outputFailedConfFile = new File(FAILED_BGM_DOWNLOAD_FILE_NAME);
	    	File outputFesConfFile = new File(FES_BGM_DOWNLOAD_FILE_NAME);
	    	File outputStopConfFile = new File(STOP_BGM_DOWNLOAD_FILE_NAME);
	    	File outputLocalPushMessageFile = new File(LOCAL_PUSH_DOWNLOAD_FILE_NAME);
	    	
			// ダウンロードの必要がある設定ファイルリストを作成する
	    	// プリファレンスの情報が取得できていない場合は全ファイルダウンロードすることになる
	    	if(preferenceDownloadVersion.equals("")){
	    		
	    		//各ダウンロード対象ファイルを追加
				downloadFileList.add(outputSettingFile);
				// With no stored download version, all ten files are queued regardless of the
				// per-file versions.
				downloadFileList.add(outputAlbumConfFile);
				downloadFileList.add(outputTownConfFile);
				downloadFileList.add(outputRouteConfFile);
				downloadFileList.add(outputRankingConfFile);
				downloadFileList.add(outputMissionConfFile);
				downloadFileList.add(outputFailedConfFile);
				downloadFileList.add(outputFesConfFile);
				downloadFileList.add(outputStopConfFile);
				downloadFileList.add(outputLocalPushMessageFile);
			}
			else{
				// システムファイルのバージョンが異なっていたら、ダウンロードする
				if(!settingVersion.equals(preferenceSettingVersion)){
					// Otherwise a file is queued only when its server version differs from its
					// stored one. Example: a stored album version "2" with server version "3"
					// queues album_music_play_url.txt, while equal versions leave it out. A failed
					// version request leaves every server version empty, so each file with a
					// non-empty stored version is queued.
					downloadFileList.add(outputSettingFile);
				}
				// BGMアルバムファイルのバージョンが異なっていたら、ダウンロードする
				if(!albumBgmConfVersion.equals(preferenceAlbumVersion)){
					downloadFileList.add(outputAlbumConfFile);
				}
				// BGM街ファイルのバージョンが異なっていたら、ダウンロードする
				if(!townBgmConfVersion.equals(preferenceTownVersion)){
					downloadFileList.add(outputTownConfFile);
				}
				// BGM道のりファイルのバージョンが異なっていたら、ダウンロードする
				if(!routeBgmConfVersion.equals(preferenceRouteVersion)){
					downloadFileList.add(outputRouteConfFile);
				}
				// BGM通常ランキングバトルファイルのバージョンが異なっていたら、ダウンロードする
				if(!rankingBgmConfVersion.equals(preferenceRankingVersion)){
					downloadFileList.add(outputRankingConfFile);
				}
				// BGM達成度のファイルバージョンが異なっていたら、ダウンロードする
				if(!missionBgmConfVersion.equals(preferenceMissionVersion)){
					downloadFileList.add(outputMissionConfFile);
				}
				// BGMランキングバトル敗戦時のファイルバージョンが異なっていたら、ダウンロードする
				if(!failedBgmConfVersion.equals(preferenceFailedVersion)){
					downloadFileList.add(outputFailedConfFile);
				}
				// BGM全国バトル用ファイルバージョンが異なっていたら、ダウンロードする
				if(!fesBgmConfVersion.equals(preferenceFesVersion)){
					downloadFileList.add(outputFesConfFile);
				}
				// BGM停止用ファイルバージョンが異なっていたら、ダウンロードする
				if(!stopBgmConfVersion.equals(preferenceStopVersion)){
					downloadFileList.add(outputStopConfFile);
				}
				// ローカルプッシュファイルバージョンが異なっていたら、ダウンロードする
				if(!localPushMessageVersion.equals(preferenceLocalPushMessageVersion)){
					downloadFileList.add(outputLocalPushMessageFile);
				}
	    	}
	    	
			// ダウンロード対象の全ファイルサイズを取得する
			for(File outputDownloadFile : downloadFileList){
				// First pass: one HEAD request per queued file to learn its length before any
				// download, so the progress bar's max is known up front. A non-200 reply or any
				// exception leaves that file out of fileSizes and adds nothing to the total.
				HttpURLConnection fileSizeHttpUrlConnection = null;
				URL url = null;
				
				try{
					
					// Matching uses == on the File objects created above, which is exact because
					// the list holds those same instances.
					if(outputDownloadFile == outputSettingFile){
						url = new URL(download_url + SETTING_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputAlbumConfFile){
						url = new URL(download_url + ALBUM_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputTownConfFile){
						url = new URL(download_url + TOWN_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputRouteConfFile){
						url = new URL(download_url + ROUTE_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputRankingConfFile){
						url = new URL(download_url + RANKING_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputMissionConfFile){
						url = new URL(download_url + MISSION_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputFailedConfFile){
						url = new URL(download_url + FAILED_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputFesConfFile){
						url = new URL(download_url + FES_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputStopConfFile){
						url = new URL(download_url + STOP_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputDownloadFile == outputLocalPushMessageFile){
						url = new URL(download_url + LOCAL_PUSH_DOWNLOAD_FILE_NAME);
					}
					
					fileSizeHttpUrlConnection= (HttpURLConnection)url.openConnection();
					fileSizeHttpUrlConnection.setRequestMethod("HEAD");
					fileSizeHttpUrlConnection.connect();
					if(fileSizeHttpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// getContentLength returns an int, and -1 when the server sends no length.
						// The value is stored and summed as given.
						fileSize = fileSizeHttpUrlConnection.getContentLength();
						fileSizes.put(outputDownloadFile, fileSize);
						totalFileSizeCount += (int)fileSize;
					}
					fileSizeHttpUrlConnection.disconnect();
				}catch(MalformedURLException e){
				}catch(ProtocolException e){
				}catch(IOException e){
				}
			}
			
			// 各ダウンロード対象ファイルのダウンロード
			for(File outputDownloadFile : downloadFileList){
				
				// ダウンロードの設定リセット
				downloadComplete = false;
				// The flags are per file. Resetting them here means one file's failure does not
				// block the next file's attempt.
				downloadCancel = false;
				
		    	// Full path under downloadDirectory using the server file name. Partial and
		    	// finished bytes are written here before the rename.
		    	File settingDownloadFile = new File(downloadDirectory + outputDownloadFile.toString());
		    	// Each file is compared with its own HEAD length (-1 when unknown) and its own bytes
		    	// on disk (0 when none).
		    	Long headFileSize = fileSizes.get(outputDownloadFile);
		    	fileSize = headFileSize == null ? -1 : headFileSize;
		    	fileSizeCount = 0;
		        if(settingDownloadFile.exists()){
		        	fileSizeCount = (int)settingDownloadFile.length();
		        }
		    	
		        // ダウンロード済みのサイズと、今回ダウンロードするファイルのサイズを比較し、同じであるならダウンロードしない
		        // ファイルのダウンロード処理スキップ
		        if(fileSizeCount == (int)fileSize){
		        	// Skip example: HEAD reported 2048 and 2048 bytes are on disk, so nothing is
		        	// requested and 2048 is added to progress. A file absent from fileSizes gets a
		        	// fileSize of -1, which no on-disk length matches, so that file is requested.
		        	progressFileSizeCount += (int)fileSize;
		        	continue;
		        }
		        
		        
		        String file_path = "";
		        // Recovers the server file name by looking for each bare name inside the full
		        // path. None of the ten names is contained in another, so on the name itself at
		        // most one branch can match.
		        if(settingDownloadFile.toString().indexOf(outputSettingFile.toString()) != -1){
		        	file_path = SETTING_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputAlbumConfFile.toString()) != -1){
		        	file_path = ALBUM_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputTownConfFile.toString()) != -1){
		        	file_path = TOWN_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputRouteConfFile.toString()) != -1){
		        	file_path = ROUTE_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputRankingConfFile.toString()) != -1){
		        	file_path = RANKING_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputMissionConfFile.toString()) != -1){
		        	file_path = MISSION_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputFailedConfFile.toString()) != -1){
		        	file_path = FAILED_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputFesConfFile.toString()) != -1){
		        	file_path = FES_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputStopConfFile.toString()) != -1){
		        	file_path = STOP_BGM_DOWNLOAD_FILE_NAME;
		        }
		        else if(settingDownloadFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1){
		        	file_path = LOCAL_PUSH_DOWNLOAD_FILE_NAME;
		        }
		        
		        // Same path as settingDownloadFile, rebuilt from the matched name. When missing,
		        // it is created empty, which gives a resume offset of 0.
		        File outputFile = new File(downloadDirectory + file_path);
		        // 書き込み先ファイルを開く
		        if(outputFile.exists()){
		        	fileSizeCount = (int) outputFile.length();
				}
				else{
					// ファイルサイズを0にして新しくファイルを作成する
					fileSizeCount = 0;
					try{
						// A failed create only marks the file as cancelled. The request below
						// still runs, and the cancel flag then blocks the rename and the version
						// update.
						outputFile.createNewFile();
					}catch (IOException e){
						// ダウンロード処理をキャンセルさせる
		        		downloadCancel = true;
					}
				}
				
				// Two connections to the same URL with the same Range. The first body is read only
				// to check its content; the second is the one written to disk, because the check
				// uses up the first stream.
				HttpURLConnection httpUrlConnection = null;
				HttpURLConnection getServerFileSizeHttpUrlConnection = null;
				URL url = null;

				try{          	
					
					if(outputFile.toString().indexOf(outputSettingFile.toString()) != -1){
						url = new URL(download_url + SETTING_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputAlbumConfFile.toString()) != -1){
						url = new URL(download_url + ALBUM_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputTownConfFile.toString()) != -1){
						url = new URL(download_url + TOWN_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputRouteConfFile.toString()) != -1){
						url = new URL(download_url + ROUTE_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputRankingConfFile.toString()) != -1){
						url = new URL(download_url + RANKING_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputMissionConfFile.toString()) != -1){
						url = new URL(download_url + MISSION_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputFailedConfFile.toString()) != -1){
						url = new URL(download_url + FAILED_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputFesConfFile.toString()) != -1){
						url = new URL(download_url + FES_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputStopConfFile.toString()) != -1){
						url = new URL(download_url + STOP_BGM_DOWNLOAD_FILE_NAME);
					}
					else if(outputFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1){
						url = new URL(download_url + LOCAL_PUSH_DOWNLOAD_FILE_NAME);
					}
					
					httpUrlConnection = (HttpURLConnection)url.openConnection();
					
					// ファイル書き込み用のHttpURLConnection
					getServerFileSizeHttpUrlConnection = (HttpURLConnection)url.openConnection();

					httpUrlConnection.setRequestMethod("GET");
					// The Range header asks for bytes from fileSizeCount (bytes already in the
					// local file) up to fileSize, this file's length from the HEAD loop above.
					httpUrlConnection.setRequestProperty("Range", String.format("bytes=%d-%d", fileSizeCount, fileSize));
					// connect sends each request, and both are sent before the first response code
					// is read.
					httpUrlConnection.connect();

					getServerFileSizeHttpUrlConnection.setRequestMethod("GET");
					getServerFileSizeHttpUrlConnection.setRequestProperty("Range", String.format("bytes=%d-%d", fileSizeCount, fileSize));
					getServerFileSizeHttpUrlConnection.connect();
					
					int code = httpUrlConnection.getResponseCode();
					// Only 200 and 206 are accepted; any other code cancels this file. 206 means
					// the server honoured the Range, and 200 means it sent the whole file.
					if(code == HttpURLConnection.HTTP_OK || code==HttpURLConnection.HTTP_PARTIAL) {
						InputStream is = httpUrlConnection.getInputStream();
						//ダウンロードが正常に行われたかどうかを判断するために、中身をチェックする
						//１行目が空、またはHTMLが返ってきている場合は失敗とみなす
						ArrayList<String> keywordList = new ArrayList<String>();
						// Reads the whole first reply as text lines, and closes the reader before
						// deciding.
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
						String keywords = bufferedReader.readLine();
						while(keywords != null){
							keywordList.add(keywords);
							keywords = bufferedReader.readLine();
						}
						
				        // Rejects an empty body, an empty first line, or a first line starting
				        // with "<", which is how an HTML page begins. A rejected reply is never
				        // written to disk.
				        bufferedReader.close();
				        
				        // 終了
						if(keywordList.isEmpty()||keywordList.get(0).equals("")||keywordList.get(0).startsWith("<")){
							// ダウンロード処理をキャンセルさせる
			        		downloadCancel = true;
						}
						else{
							is = getServerFileSizeHttpUrlConnection.getInputStream();
							// A 206 reply is the rest of the file and goes after the fileSizeCount
							// bytes already on disk; a 200 reply is the whole file and replaces them.
							boolean append = getServerFileSizeHttpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
							if(!append){
								fileSizeCount = 0;
							}
							// In append mode, FileOutputStream keeps the bytes already on disk;
							// otherwise it truncates first, which matches the fileSizeCount reset
							// above.
							FileOutputStream fos = new FileOutputStream(outputFile, append);
							byte[] buf = new byte[4096];
							int size = is.read(buf);
							while(size != -1) {
								fos.write(buf, 0, size);
								fileSizeCount += size;
								
								// onProgressUpdate ignores this argument and reads the same fields
								// directly; the call only triggers a UI refresh.
								publishProgress(progressFileSizeCount+fileSizeCount);
								
								//キャンセルが呼び出された場合 
								if(isCancelled()){
									// Cancellation from cancelLoad is checked after each 4096-byte
									// chunk. Breaking here leaves a partial file, and its length
									// becomes the resume offset the next time this file is queued.
									downloadCancel = true;
									break;
								}
								size = is.read(buf);
							}
							
							fos.close();
							if(settingDownloadFile.exists()){
							}
						} 
					}
					else{
						// ダウンロード処理をキャンセルさせる
						downloadCancel = true;
					}
					
					// すべての処理が完了したらダウンロード完了と判定
					downloadComplete = true;
					// downloadComplete is set even after a rejected or cancelled reply. The
					// success test below also requires downloadCancel to be false, so only both
					// flags together mean the stream was written to its end.
					httpUrlConnection.disconnect();
					getServerFileSizeHttpUrlConnection.disconnect();
				}catch(MalformedURLException e){
					// ダウンロード処理をキャンセルさせる
            		downloadCancel = true;
				}catch(ProtocolException e){
					// ダウンロード処理をキャンセルさせる
            		downloadCancel = true;
				}catch(IOException e){
					// ダウンロード処理をキャンセルさせる
            		downloadCancel = true;
				}
					
				// ダウンロードがすべて成功している場合、バージョンを保存し、正式なファイル名に変更する
	        	if(downloadComplete && !downloadCancel){
	        		
	        		// This adds files whose download completed. Skipped files were added when they
	        		// were skipped.
	        		progressFileSizeCount += fileSizeCount;
	        		
					// On success, the file's stored version is set to the server version, and the
					// file is renamed from the server name to the resource name. Example:
					// settings.txt becomes downloadDirectory plus setting_file_name, and the
					// helper's setting version becomes settingVersion.
					if(outputFile.toString().indexOf(outputSettingFile.toString()) != -1){
	        			mJoshigeCommonIf.setSettingVersion(settingVersion);
	        			outputFile.renameTo(new File(downloadDirectory+setting_file_name));
					}
					else if(outputFile.toString().indexOf(outputAlbumConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setAlbumBgmConfVersion(albumBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+album_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputTownConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setTownBgmConfVersion(townBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+town_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputRouteConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setRouteBgmConfVersion(routeBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+route_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputRankingConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setRankingBgmConfVersion(rankingBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+ranking_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputMissionConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setMissionBgmConfVersion(missionBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+mission_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputFailedConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setFailedBgmConfVersion(failedBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+failed_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputFesConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setFesBgmConfVersion(fesBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+fes_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputStopConfFile.toString()) != -1){
	        			mJoshigeCommonIf.setStopBgmConfVersion(stopBgmConfVersion);
	        			outputFile.renameTo(new File(downloadDirectory+stop_bgm_conf_file_name));
					}
					else if(outputFile.toString().indexOf(outputLocalPushMessageFile.toString()) != -1){
	        			mJoshigeCommonIf.setLocalPushMessageVersion(localPushMessageVersion);
	        			outputFile.renameTo(new File(downloadDirectory+local_push_message_file_name));
					}
	        	}
				
			}
			
			// すべてのダウンロードが完了している場合、プリファレンスにダウンロード用バージョンファイルを登録する
			if( mJoshigeCommonIf.getSettingVersion().equals(settingVersion) && 
				mJoshigeCommonIf.getAlbumBgmConfVersion().equals(albumBgmConfVersion) && 
				mJoshigeCommonIf.getTownBgmConfVersion().equals(townBgmConfVersion) && 
				mJoshigeCommonIf.getRouteBgmConfVersion().equals(routeBgmConfVersion) && 
				mJoshigeCommonIf.getRankingBgmConfVersion().equals(rankingBgmConfVersion) && 
				mJoshigeCommonIf.getMissionBgmConfVersion().equals(missionBgmConfVersion) && 
				mJoshigeCommonIf.getFailedBgmConfVersion().equals(failedBgmConfVersion) && 
				mJoshigeCommonIf.getFesBgmConfVersion().equals(fesBgmConfVersion)&& 
				mJoshigeCommonIf.getStopBgmConfVersion().equals(stopBgmConfVersion) && 
				mJoshigeCommonIf.getLocalPushMessageVersion().equals(localPushMessageVersion)){
				
				// 各バージョンをプリファレンスへ登録する
				mJoshigeCommonIf.setDownloadVersion(downloadVersion);
				// Stored only when every per-file version in the helper equals the server's. If
				// one file fails, the old overall version stays, so the next launch sees a
				// mismatch and downloads again. In this class, saveDownloadVersion is called only
				// here.
				mJoshigeCommonIf.saveDownloadVersion();
			}
			else{
				// ダウンロードに失敗しているものがあるまま進むことはできないので、
				//  当該のファイルが存在するかどうかをチェックして、なければローカルファイルのコピーを行わせて見に行く
				File settingFile = new File(downloadDirectory+setting_file_name);
		    	// Fallback after a partial failure: any resource-named file still absent gets the
		    	// bundled asset. Files already present, whether old or just renamed, are left as
		    	// they are.
		    	File albumFile = new File(downloadDirectory+album_bgm_conf_file_name);
		    	File townFile = new File(downloadDirectory+town_bgm_conf_file_name);
		    	File routeFile = new File(downloadDirectory+route_bgm_conf_file_name);
		    	File rankingFile = new File(downloadDirectory+ranking_bgm_conf_file_name);
		    	File missionFile = new File(downloadDirectory+mission_bgm_conf_file_name);
		    	File failedFile = new File(downloadDirectory+failed_bgm_conf_file_name);
		    	File fesFile = new File(downloadDirectory+fes_bgm_conf_file_name);
		    	File stopFile = new File(downloadDirectory+stop_bgm_conf_file_name);
				File localPushMessageFile = new File(downloadDirectory+local_push_message_file_name);
				
				boolean settingIsExists = settingFile.exists();
				boolean albumIsExists = albumFile.exists();
				boolean townIsExists = townFile.exists();
				boolean routeIsExists = routeFile.exists();
				boolean rankingIsExists = rankingFile.exists();
				boolean missionIsExists = missionFile.exists();
				boolean failedIsExists = failedFile.exists();
				boolean fesIsExists = fesFile.exists();
				boolean stopIsExists = stopFile.exists();
				boolean localPushMessageExists = localPushMessageFile.exists();
				
				if(!settingIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(setting_file_name);
				}
				
				if(!albumIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(album_bgm_conf_file_name);
				}
				
				if(!townIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(town_bgm_conf_file_name);
				}
				if(!routeIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(route_bgm_conf_file_name);
				}
				if(!rankingIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(ranking_bgm_conf_file_name);
				}
				if(!missionIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(mission_bgm_conf_file_name);
				}
				if(!failedIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(failed_bgm_conf_file_name);
				}
				if(!fesIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(fes_bgm_conf_file_name);
				}
				if(!stopIsExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(stop_bgm_conf_file_name);
				}
				if(!localPushMessageExists){
					// asset内にあるファイルのローカルコピー
					copyLocal(local_push_message_file_name);
				}	
			}
			
			// The return value is fixed at 0, and onPostExecute ignores it.
			return 0;
		}
		
		
		//進捗をダイアログに表示する
		@Override
	    protected void onProgressUpdate(Integer... progress) {
			// The max is set on every update because totalFileSizeCount is final only once the
			// HEAD loop has run.
			downloadDialog.setMax(totalFileSizeCount);
			// Uses the fields, not the published argument. The sum is the bytes of finished or
			// skipped files plus the bytes of the file in progress.
			downloadDialog.setProgress(progressFileSizeCount+fileSizeCount);
	    }
		
		//キャンセル時にダイアログを閉じる
		@Override
		protected void onCancelled(){
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no fade or
			// navigation follows a cancelled download.
			if(downloadDialog != null){
				downloadDialog.dismiss();
				downloadDialog = null;
			}
		}
		
		
		/**
		 * AsyncTaskでの処理が終了し、結果を呼び出し元のスレッドに返す
		 */
		@Override
		protected void onPostExecute(Integer uints) {

			// Runs after every download run that was not cancelled, successful or not, because
			// failures were already handled inside doInBackground. The fade and hand-off match the
			// ones in DownloadVersionAsyncTask.
			final AlphaAnimation anim = new AlphaAnimation(1.0f,0.0f);
			
			// アニメーションリスナー
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
		    		// タイトル遷移
		    		Intent intent = new Intent(LogoActivity.this, AttentionActivity.class);
		    		startActivity(intent);
		    		LogoActivity.this.finish();
				}
			});
	    	// The progress dialog is closed before the 1000 ms offset and the 2000 ms fade begin.
	    	if(downloadDialog != null){
	    		downloadDialog.dismiss();
	    		downloadDialog = null;
	    	}
			anim.setStartOffset(1000);
			anim.setDuration(2000);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			
			image.startAnimation(anim);
		}
	}
}

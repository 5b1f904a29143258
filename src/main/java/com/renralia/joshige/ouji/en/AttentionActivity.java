/*
 * Shows a startup screen that waits for a touch, then fades out and moves on to the movie player,
 * the popup banner screen or the web view. onCreate picks the server URL and app id from the debug
 * flag, shows the attention or permission image, reads this build's version code and starts
 * AttentionAsyncTask. The task asks for the latest store version, runs the data recovery check
 * and, for returning users, fetches popup banner ids. The task's flags (networkError, dataRequest,
 * popupRequest, latestAppVersionCode) are what onTouchEvent reads. A touch is ignored until the
 * requests this user needs have finished; after that it shows the update dialog or starts the
 * fade, which a permission grant can also trigger by replaying a touch.
 */
package com.renralia.joshige.ouji.en;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.ouji.en.adv.VLinkHelper;
import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.joshige.ouji.en.util.PermissionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AttentionActivity extends BaseActivity {
	private String app_id;
	private String jsgpf_url;
	private JsgCommonHelper mJoshigeCommonIf;
	private String packageName = "";     // パッケージ名
    private int    versionCode = 0; // バージョンコード
    ImageView image;
    AlphaAnimation anim_on;
    AlphaAnimation anim_off;
    /**
     * Set by the first startAnimation call, so later touches, replayed grants or LATER cannot
     * restart the fade.
     */
    Boolean  touch = false;
    /**
     * Set on the background thread when the version request fails in any way; onPostExecute turns
     * it into latestAppVersionCode 0.
     */
    private boolean networkError = false;
    /**
     * Becomes true once the recovery check ends, whether by status "0", by running out of retries
     * or by an exception; first-login users wait only on this.
     */
    private boolean dataRequest = false;
    /**
     * Becomes true once the popup banner step has ended or been skipped; returning users wait on
     * this, and it is only set after the recovery step has returned.
     */
    private boolean popupRequest = false;
    private boolean firstLogin = false;
    /**
     * Counts non-"0" recovery statuses for this instance and is never reset; compared with
     * CONFIRM_RETRY_COUNT to stop retrying.
     */
    private int dataConfirmRequestCount = 0;
    
    /**
     * Set when LATER is chosen so the update dialog is not offered again; onPause clears it.
     */
    private boolean isLaterTap = false;
 
    //最新のストア配信アプリバージョン
    public static int latestAppVersionCode = -1;
    /**
     * Static, so a value parsed in an earlier run stays until a response carries update_type;
     * pleaseUpdate compares it with the update_* integer resources.
     */
    private static int updateAlertType = 1;

    
    /**
     * With the check in sendRecoveryConfirmRequest this allows up to six recovery requests: the
     * first plus five retries.
     */
    private static final int CONFIRM_RETRY_COUNT = 5;
    
    private static final String STATUS = "status";
    private static final String CONFIRM_STATUS = "confirm_status";
    private static final String SNS_ID = "sns_id";

    private static final String POPUP_BANNER_STATUS_OK = "0";
    private static final String POPUP_BANNER_STATUS_PARAM_ERROR = "1";
    private static final String POPUP_BANNER_STATUS_JSG_ERROR = "2";
    
    /**
     * Both fades are built here; anim_off gets its listener in onCreate and its timing in
     * startAnimation.
     */
    public AttentionActivity() {
        super();
        anim_on = new AlphaAnimation( 0.00f, 1.00f );
        anim_off = new AlphaAnimation( 1.00f, 0.00f );
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		App.getBgmPlayer().setBgm(Bgm.NON);
		
        //-------------------------------
        // アプリID、URLの切り替え
        //-------------------------------
        String isDebugFlag = getString(R.string.debug_flag);
        // Debug flag "1" selects the test server and test app id, any other value production; both
        // feed every request in AttentionAsyncTask.
        jsgpf_url = (isDebugFlag.equals("1")) ? getString(R.string.joshige_test_url) : getString(R.string.joshige_url);
        app_id = (isDebugFlag.equals("1")) ? getString(R.string.test_app_id) : getString(R.string.app_id);
		
		mJoshigeCommonIf = new JsgCommonHelper(this);
        // Read once here; it decides both which requests the task makes and where the fade leads.
        firstLogin = mJoshigeCommonIf.checkFirstLogin();
        
        //--------------------
        // レイアウト定義
        //--------------------
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        //--------------------
        // 背景イメージ設定
        //--------------------
        Bitmap bmpimg = getTopImageBitmap();
        // Kept in a field because startAnimation fades this view.
        image = new ImageView(this);
        image.setImageBitmap(bmpimg );
        
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.addView(image);
        
		//------------------------------------------
		//  バージョンのチェック処理を開始する。
		//------------------------------------------
        //自動アップデートのために必要な情報を初期化する。
        packageName = getPackageName();    // パッケージ名を取得する。
        PackageManager packageManager = getPackageManager();

        // If the lookup fails, versionCode stays 0, so any positive store version counts as newer
        // and the update dialog can be offered.
        try {
            //自身のパッケージ情報を取得する。
            PackageInfo myPkgInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = myPkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // The latest version of an earlier run in this process is not this run's answer.
        latestAppVersionCode = -1;
        // Runs the requests off the UI thread; the touch handler reads the flags the task sets
        // rather than waiting on its result.
        AttentionAsyncTask asyncTask = new AttentionAsyncTask();
        asyncTask.execute("");
        
        // Fires when the fade ends: first login leads to the movie player in nonmember mode,
        // stored popup ids lead to the popup banner screen told it came from "attention", anything
        // else leads to the web view. Each branch finishes this activity so back does not return
        // here.
        anim_off.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
               if(firstLogin){
   				   // Static mode is set before the start so the movie player can read it.
   				   MoviePlayerActivity.playMode = getString(R.string.playmode_nonmember);
   				   Intent intent = new Intent(AttentionActivity.this, MoviePlayerActivity.class);
   				   startActivity(intent);
   				   finish();
               }
               else if(!mJoshigeCommonIf.getPopupIds().equals("")){
                   Intent intent = new Intent(AttentionActivity.this, PopupbannerActivity.class);
                   intent.putExtra("activity_name", "attention");
                   startActivity(intent);
                   finish();
               }
               else{
                   Intent intent = new Intent(AttentionActivity.this, WebviewActivity.class);
                   startActivity(intent);
                   finish();
               }
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing it means that after a trip to the store, or any other pause, the next touch
		// offers the update dialog again.
		isLaterTap = false;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch( event.getAction() ){
	    	case MotionEvent.ACTION_DOWN:
				// On Android 6.0+ with permissions missing this asks for them and returns false,
				// so nothing below runs until the grant replays the touch.
				if (isPermittedIfNeededShowDialog()) {
			        //ネットワークエラーの場合はアップデート確認をせずに開始する。
			        if (latestAppVersionCode == 0 ) {
			        	startAnimation();
			        }
			        else if (versionCode < latestAppVersionCode && isLaterTap == false) {
			        	//アップデートがあったので、表示する。
			        	//インストール処理へ
			        	if ((firstLogin && dataRequest) || (!firstLogin && popupRequest)) {
			        		// Example: installed 10, store 12, LATER not chosen. Once the needed
			        		// request is done, the dialog shows; before that the touch is dropped
			        		// and must be repeated.
			        		pleaseUpdate(updateAlertType);
			        	}
			        }
			        else if ((firstLogin && dataRequest) || (!firstLogin && popupRequest)){
						// Also reached while latestAppVersionCode is still -1 after a failed
						// version request, so the fade can start before onPostExecute sets 0.
						startAnimation();
			        }
                }
	            break;
			default:
	            break;
    	}

        return super.onTouchEvent(event);
    }
    /**
     * アップデートを促すためのアラートダイヤログを表示したりする。
     */
    private void pleaseUpdate(int alertType) {
        // ダイアログの生成
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("An Update is Available.");
        alertDialog.setMessage(getString(R.string.store_app_name) + " has a new system update.Please update your application now.");
        // Back and outside taps cannot dismiss it; in the force types UPDATE is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("UPDATE",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                //アップデートボタンを押した場合、ストアを開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                try {
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(intent);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            }
        });
        // Force types show the dialog without LATER, later types add LATER, and any other
        // updateAlertType skips the dialog and starts the fade, so an unknown server value never
        // blocks startup.
        if (alertType == getResources().getInteger(R.integer.update_all_force) || alertType == getResources().getInteger(R.integer.update_andro_force)) {
        	//強制アップへ
        	alertDialog.show();
        }
        else if (alertType == getResources().getInteger(R.integer.update_all_later) || alertType == getResources().getInteger(R.integer.update_andro_later)) {
        	//通常
            alertDialog.setNegativeButton("LATER",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                	//ゲームを開始する。
                	isLaterTap = true;
                	startAnimation();
                }
            });
            alertDialog.show();
        }
        else {
        	startAnimation();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result is a cancelled request (asked again while one was open), not a grant:
        // the open request stays and its answer comes later. Once every requested permission is
        // granted, the flow continues without needing another touch: the grant goes on as the
        // touch that asked for it, with the same update check and the same wait for the startup
        // requests.
        if (grantResults.length == 0) {
            return;
        }
        if (PermissionManager.checkPermissionGrantResults(grantResults)) {
            // A synthetic ACTION_DOWN at (0,0) goes through the same onTouchEvent path; it is
            // recycled afterwards because obtain takes it from a pool.
            MotionEvent touchDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            onTouchEvent(touchDown);
            touchDown.recycle();
        } else {
            // At least one denial: the helper shows its dialog for this request code and these
            // results.
            PermissionManager.showDialogToRequestPermissionResult(this, requestCode, grantResults);
        }
    }

    private boolean isPermittedIfNeededShowDialog() {
        boolean isPermitted = true;

        // Below Android 6.0 permissions are granted at install, so true is returned there without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!this.isPermitted()) {
                isPermitted = false;

                // パーミッション許可ダイアログを表示
                PermissionManager.showDialogToRequestPermission(this);
            }
        }
        return isPermitted;
    }

    /**
     * Called once from onCreate, so the image reflects the permissions held at creation.
     */
    private Bitmap getTopImageBitmap() {
        Bitmap bmpimg = null;
        final Resources res = this.getResources();
        boolean isPermitted = isPermitted();
        if (isPermitted) {
            bmpimg = BitmapFactory.decodeResource(res,R.drawable.attention);
        } else {
            bmpimg = BitmapFactory.decodeResource(res, R.drawable.permission);
        }
        return bmpimg;
    }

    private boolean isPermitted() {
        // True only when both storage permissions and phone state are all granted; any one missing
        // makes it false.
        return (
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                );
    }

    private void startAnimation() {
    	// The fade waits 1000 ms, lasts 1000 ms, and fill-after keeps the image transparent until
    	// the listener set in onCreate moves on.
    	if (touch == false) {
            touch = true;
            // アニメーション
            anim_off.setStartOffset(1000);
            anim_off.setDuration(1000);
            anim_off.setFillAfter(true);
            anim_off.setFillEnabled(true);
            image.startAnimation(anim_off);
    	}
    }


    public class AttentionAsyncTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
        }
    	
        @Override
        protected Long doInBackground(String... params) {
        	
        	// Steps run in order. The version step always returns true, so recovery always runs,
        	// and recovery returning true lets the banner step run for returning users. Any
        	// exception escaping a step is swallowed and 0 is returned.
        	boolean isRightResponse = false;
        	try {
	        	//-------------------------------------
	        	//ストアから最新のアプリバージョンを取得
	        	//-------------------------------------
				isRightResponse = sendGetRequestLatestAppVersion();
				
				//--------------------------
				//データ引き継ぎリカバリ確認
				//--------------------------
				if (isRightResponse) {
					isRightResponse = sendRecoveryConfirmRequest();
				}
				
				//-----------------------------
				//ポップアップバナー情報取得
				//-----------------------------
				if(isRightResponse && !firstLogin ){
					// When checkPopupBannerRead returns true the ids are fetched, which also sets
					// popupRequest; otherwise popupRequest is set with no request.
					if (mJoshigeCommonIf.checkPopupBannerRead()) {
						sendGetRequestPopupBanner();
					}
					else {
						popupRequest = true;
					}
				}
        	} catch (Exception e) {


        	}
            return 0L;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	
        }
        
        @Override
        protected void onPostExecute(Long result) {
        	// Runs on the UI thread after all steps; 0 tells onTouchEvent to skip the update check
        	// and start the fade.
        	if (networkError) {
        		latestAppVersionCode = 0;
        	}
        }
        
        /**
        * ストアから最新のアプリバージョンを取得する
        * 失敗した場合は networkError を立てる
        * @return 常にtrue
       */
        protected Boolean sendGetRequestLatestAppVersion() {
        	
        	// URL is server base, then the version path, then the app id.
        	String request_url = jsgpf_url +
        			getString(R.string.latest_appversion_request_url) + app_id;
        	HttpGet request = new HttpGet(request_url);
        	String UA = mJoshigeCommonIf.getUA();
        	DefaultHttpClient httpClient  = new DefaultHttpClient();
        	
        	//リクエストパラメータ生成
        	HttpParams httpParams = httpClient.getParams();
        	InputStream inputStream = null;
        	InputStreamReader inputStreamReader = null;
        	BufferedReader bufferedReader = null;
        	// Redirects are not followed, so a redirect response keeps its Location header, which
        	// is where the version and update type are read from.
        	httpClient.getParams().setBooleanParameter(
        			"http.protocol.handle-redirects", false);
        	HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
        	// Connect timeout 5000 ms and read timeout 10000 ms, the same in all three requests.
        	final int connectionTimeout = 5000;
        	final int soTimeout = 10000;

        	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        	HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
        	httpParams.setParameter("http.useragent", UA);
        	try {
        		HttpResponse httpResponse = httpClient.execute(request);
        		StatusLine sl = httpResponse.getStatusLine();
        		int SC = sl.getStatusCode();
        		// Any status of 400 or more is turned into an exception so it takes the
        		// networkError path.
        		if( SC >= 400 ) {
        			throw new Exception();
        		}
        		HttpEntity httpEntity = httpResponse.getEntity();
        		inputStream = httpEntity.getContent();
        		inputStreamReader = new InputStreamReader(inputStream);
        		bufferedReader = new BufferedReader(inputStreamReader);
        		StringBuilder sb = new StringBuilder();
        		String line = "";
        		
        		while ((line = bufferedReader.readLine()) != null) {
        			sb.append(line + "\r\n");
        		}
        		String location="";
        		Header[] loc = httpResponse.getHeaders("location");
        		if (loc != null && loc.length > 0) {
        			location = loc[0].getValue();
        		}
                // The known response URL prefix is removed before get_parameter searches the rest.
                location = location.replace(getString(R.string.latest_appversion_response_url), "");
        		
        		// A non-numeric version makes Integer.valueOf throw, which also counts as a
        		// network error and leaves the previous update type.
        		latestAppVersionCode = Integer.valueOf(mJoshigeCommonIf.get_parameter(location, "version"));
        		// update_type が取得できない場合はデフォルトを使う
        		if (location.indexOf("update_type") != -1) {
        			// Only overwritten when the key appears; otherwise the static value from
        			// before stays.
        			updateAlertType = Integer.valueOf(mJoshigeCommonIf.get_parameter(location, "update_type"));
        		}

        	} catch (Exception e) {
                networkError = true;
        	} finally {
        		try {
        			// Closing the BufferedReader also closes the reader and stream under it; if a
        			// close throws, the remaining closes are skipped and the error ignored.
        			if(bufferedReader != null){
        				bufferedReader.close();
        			}
        			if(inputStream != null){
        				inputStream.close();
        			}
        			if(inputStreamReader != null){
        				inputStreamReader.close();
        			}
        		} catch(IOException e) {

        		}
        	}
			// True even after a failure, so the recovery check runs regardless of this step.
			return true;
        }
        
        /**
         * データ引き継ぎリカバリ確認
         */
         protected Boolean sendRecoveryConfirmRequest(){
         	
        	String request_url = jsgpf_url + getString(R.string.recovery_confirm_request_url);
         	HttpPost request = new HttpPost(request_url);
         	String deviceId = mJoshigeCommonIf.getTerminalKey();
         	String UA = mJoshigeCommonIf.getUA();
         	DefaultHttpClient httpClient  = new DefaultHttpClient();
         	
         	//リクエストパラメータ生成
         	HttpParams httpParams = httpClient.getParams();
         	InputStream inputStream = null;
         	InputStreamReader inputStreamReader = null;
         	BufferedReader bufferedReader = null;
         	httpClient.getParams().setBooleanParameter(
         			"http.protocol.handle-redirects", false);
         	HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
         	final int connectionTimeout = 5000;
         	final int soTimeout = 10000;

         	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
         	HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
         	httpParams.setParameter("http.useragent", UA);

     		List<NameValuePair> nv_pair = new ArrayList<NameValuePair>();
     		// Sent as a UTF-8 form body: terminal key, app id and the VLink unique id.
     		nv_pair.add(new BasicNameValuePair("phone_identifier_key", deviceId));
     		nv_pair.add(new BasicNameValuePair("app_id", app_id));
     		nv_pair.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));

         	try {
     			request.setEntity(new UrlEncodedFormEntity(nv_pair, "UTF-8"));
     		} catch (UnsupportedEncodingException e1) {
     			e1.printStackTrace();
     		}
         	try {
         		HttpResponse httpResponse = httpClient.execute(request);
         		StatusLine sl = httpResponse.getStatusLine();
         		int SC = sl.getStatusCode();
         		// Statuses of 400 or more jump to the catch, which lets startup proceed as if
         		// retries ran out.
         		if( SC >= 400 ) {
         			throw new Exception();
         		}
         		HttpEntity httpEntity = httpResponse.getEntity();
         		inputStream = httpEntity.getContent();
         		inputStreamReader = new InputStreamReader(inputStream);
         		bufferedReader = new BufferedReader(inputStreamReader);
         		StringBuilder sb = new StringBuilder();
         		String line = "";
         		
         		while ((line = bufferedReader.readLine()) != null) {
         			sb.append(line + "\r\n");
         		}
         		String location="";
         		Header[] loc = httpResponse.getHeaders("location");
         		if (loc != null && loc.length > 0) {
         			location = loc[0].getValue();
         		}
                location = location.replace(getString(R.string.recovery_confirm_response_url), "");
                
                //データ引き継ぎリカバリ確認
                String status = mJoshigeCommonIf.get_json_parameter(location, STATUS);
                String confirmStatus = mJoshigeCommonIf.get_json_parameter(location, CONFIRM_STATUS);
                String disconSnsId = mJoshigeCommonIf.get_json_parameter(location, SNS_ID);
                // All three values are stored and saved on every parsed response, including
                // failing statuses, so the last response wins.
                mJoshigeCommonIf.setStatus(status);
                mJoshigeCommonIf.setConfirmStatus(confirmStatus);
                mJoshigeCommonIf.setRecoverySnsId(disconSnsId);
                mJoshigeCommonIf.saveRecoveryData();
                // Only status "0" ends the check at once; any other status goes to the retry count
                // below.
                if (status.equals("0")) {
                    dataRequest = true;
                } else {
                	// Trace: failures one to five give counts 1 to 5, each at or below 5, so each
                	// retries recursively; the sixth failure gives 6 and sets dataRequest. Each
                	// nested call closes its own streams, while the outer ones stay open until the
                	// recursion returns.
                	dataConfirmRequestCount++;
                	
		        	//確認異常が発生した場合の再リクエスト
		        	if (CONFIRM_RETRY_COUNT >= dataConfirmRequestCount) {
		        		//リカバリー再確認
		        		sendRecoveryConfirmRequest();
		        	} else {
		        		dataRequest = true;
		        	}
                }
                
         	} catch (Exception e) {
         		// 確認できない場合も、リトライ上限到達時と同様に先へ進める
         		dataRequest = true;
         	} finally {
         		try {
         			if(bufferedReader != null){
         				bufferedReader.close();
         			}
         			if(inputStream != null){
         				inputStream.close();
         			}
         			if(inputStreamReader != null){
         				inputStreamReader.close();
         			}
         		} catch(IOException e) {

         		}
         	}
 			// True even when the check failed, so returning users still reach the banner step.
 			return true;
         }

         protected void sendGetRequestPopupBanner() {
         	
        	 String request_url = jsgpf_url + getString(R.string.pop_up_banner_request_url);
          	HttpPost request = new HttpPost(request_url);
          	String UA = mJoshigeCommonIf.getUA();
          	DefaultHttpClient httpClient  = new DefaultHttpClient();
          	
          	//リクエストパラメータ生成
          	HttpParams httpParams = httpClient.getParams();
          	InputStream inputStream = null;
          	InputStreamReader inputStreamReader = null;
          	BufferedReader bufferedReader = null;
          	httpClient.getParams().setBooleanParameter(
          			"http.protocol.handle-redirects", false);
          	HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
          	final int connectionTimeout = 5000;
          	final int soTimeout = 10000;

          	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
          	HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
          	httpParams.setParameter("http.useragent", UA);
          	 
      		List<NameValuePair> nv_pair = new ArrayList<NameValuePair>();
      		// Only the app id is posted for the banner list.
      		nv_pair.add(new BasicNameValuePair("app_id", app_id));

          	try {
      			request.setEntity(new UrlEncodedFormEntity(nv_pair, "UTF-8"));
      		} catch (UnsupportedEncodingException e1) {
      			e1.printStackTrace();
      		}
          	try {
          		HttpResponse httpResponse = httpClient.execute(request);
          		StatusLine sl = httpResponse.getStatusLine();
          		int SC = sl.getStatusCode();
          		if( SC >= 400 ) {
          			throw new Exception();
          		}
          		HttpEntity httpEntity = httpResponse.getEntity();
          		inputStream = httpEntity.getContent();
          		inputStreamReader = new InputStreamReader(inputStream);
          		bufferedReader = new BufferedReader(inputStreamReader);
          		StringBuilder sb = new StringBuilder();
          		String line = "";
          		
          		while ((line = bufferedReader.readLine()) != null) {
          			sb.append(line + "\r\n");
          		}
          		String location="";
          		Header[] loc = httpResponse.getHeaders("location");
          		if (loc != null && loc.length > 0) {
          			location = loc[0].getValue();
          		}
                location = location.replace(getString(R.string.pop_up_banner_response_url), "");
                
                //ポップアップバナー確認
                String status = mJoshigeCommonIf.get_json_parameter(location, STATUS);
                // Only status "0" is read further; any other status saves nothing and still ends
                // with popupRequest true.
                if (status.equals("0")) {
                    String jsonTmp ="";
                    String popupIds = "";
                    // Example: text after the first "[" such as {"id":"3"},{"id":"5"}]} loses
                    // braces, quotes and "]", giving id:3,id:5, which is saved as is.
                    int jsonPos = location.indexOf("[");
                    if (jsonPos != -1) {
                        jsonTmp = location.substring(jsonPos + 1);
                        try {
                          jsonTmp = jsonTmp.replace("{", "");
                          jsonTmp = jsonTmp.replace("}", ""); 
                          jsonTmp = jsonTmp.replaceAll("\"", "");
                          jsonTmp = jsonTmp.replace("]", "");
                          popupIds = jsonTmp;
                        } catch(IllegalArgumentException ex) {
                        } catch(Exception ex){
                            throw new RuntimeException(ex);
                        }
                    }
                    // An empty result saves nothing, so ids saved earlier are not cleared here.
                    if (!popupIds.equals("")) {
                        mJoshigeCommonIf.savePopupIds(popupIds);
                    }
                }
                
          	} catch (Exception e) {
          		
          	} finally {
          		try {
          			if(bufferedReader != null){
          				bufferedReader.close();
          			}
          			if(inputStream != null){
          				inputStream.close();
          			}
          			if(inputStreamReader != null){
          				inputStreamReader.close();
          			}
          		} catch(IOException e) {

          		}
          	}
	        // Set outside the try so every outcome, including a failed request, lets returning
	        // users proceed.
	        popupRequest = true;
         }
    }

}

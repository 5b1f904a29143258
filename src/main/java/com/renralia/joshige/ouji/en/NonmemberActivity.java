/*
 * Shows a full-screen image chosen from the stored recovery state and the display width, and turns
 * taps on two horizontal bands of it into chains of background HTTP tasks. A tap always passes
 * through the maintenance check (CheckJsgMaintenanceAsyncTask). When the stored state is in error,
 * a recovery confirmation request (RecoveryConfirmAsyncTask) runs first. The check's result then
 * leads to a game-start request (NonmemberAsyncTask), a data recovery request
 * (DataRecoveryAsyncTask) or a direct jump to WebviewActivity. The tasks share this activity's
 * fields: asyncTask and isDisplayLock block further taps until a chain ends or a dialog releases
 * them, networkError carries failures into onPostExecute, and confirmResult picks the branch. A
 * successful start or recovery saves the callback URL, cookies and start data through the helper,
 * then replaces this activity with WebviewActivity.
 */
package com.renralia.joshige.ouji.en;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.ouji.en.adv.VLinkHelper;
import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Every network task below is a non-static inner class, so doInBackground and onPostExecute read
 * and write this activity's fields directly.
 */
public class NonmemberActivity extends BaseActivity {
	
	/**
	 * The only progress spinner; Dialog() replaces it, and DataRecoveryAsyncTask.onPostExecute
	 * cancels it, which works because every recovery task in this class is started right after
	 * Dialog().
	 */
	private ProgressDialog dialog;
	private Bitmap bmpimg;
	/**
	 * Each field keeps only the latest dialog of its kind, so onDestroy can cancel whichever is
	 * still showing.
	 */
	private AlertDialog startAlertDialog;
	private AlertDialog resetCheckAlertDialog;
	private AlertDialog recoverySuccessAlertDialog;
	private AlertDialog recoveryCheckAlertDialog;
	private AlertDialog dataErrorAlertDialog;
	private AlertDialog noDataAlertDialog;
	private AlertDialog errorAlertDialog;
	
	/**
	 * Helper through which every task loads and saves recovery state, cookies, callback URL and
	 * start data, and parses the server's parameters.
	 */
	private JsgCommonHelper mJoshigeCommonIf;
	/**
	 * Server base URL chosen in onCreate by the debug flag; every request URL is this plus a path
	 * string resource.
	 */
	private String jsgpf_url;
	/**
	 * Fallback callback that a successful recovery saves when the server sends no call_back.
	 */
	private String top_url;
	private String app_id;
	/**
	 * Modes passed to the task constructors; CheckJsgMaintenanceAsyncTask.onPostExecute branches
	 * on them to start the game, ask before recovery, or open WebviewActivity for transfer.
	 */
	private int ASYNC_MODE_GAME_START = 0;
	private int ASYNC_MODE_DATA_RECOVERY = 1;
	private int ASYNC_MODE_TRANSFER = 2;
	/**
	 * Only a status equal to MAINTENANCE_LEVEL_ALL stops the flow in
	 * sendGetRequestCheckJsgMaintenance; any other non-empty status lets it continue.
	 */
	private String MAINTENANCE_LEVEL_NONE = "0";
	private String MAINTENANCE_LEVEL_ALL = "1";
	private String MAINTENANCE_LEVEL_WEB = "2";
	private String MAINTENANCE_LEVEL_CHARGE = "3";
	/**
	 * This counts the retries of one confirm run; each RecoveryConfirmAsyncTask starts it at 0.
	 */
	private int dataConfirmRequestCount = 0;

	/**
	 * Keys read from the server's Location header or response body through the helper's parameter
	 * parsers.
	 */
	private static final String STATUS = "status";
	private static final String CONFIRM_STATUS = "confirm_status";
	private static final String CALL_BACK = "call_back";
	private static final String RECOVERY_STATUS = "recovery_status";
	private static final String SNS_ID = "sns_id";

	/**
	 * Together with the first request this allows six confirm requests in all: counts 1 to 5
	 * retry, and count 6 gives up.
	 */
	private static final int CONFIRM_RETRY_COUNT = 5;
	/**
	 * Values of confirmResult; it stays 0 when the stored status is "0" but the confirm status is
	 * neither "0" nor "1".
	 */
	private static final int CONFIRM_RESULT_NODATA = 1;
	private static final int CONFIRM_RESULT_RECOVERY = 2;
	private static final int CONFIRM_RESULT_ERROR = 3;
	/**
	 * Values that sendRecoveryRequest stores in recoveryResult.
	 */
	private static final int RECOVERY_RESULT_SUCCESS = 1;
	private static final int RECOVERY_RESULT_NODATA = 2;
	private static final int RECOVERY_RESULT_ERROR = 3;

	/**
	 * asyncTask is true while a request chain runs and keeps most tap branches from starting
	 * another; networkError is set by a failing task and read in onPostExecute to show the
	 * connection error dialog.
	 */
	private boolean asyncTask = false;
	private boolean networkError = false;
	/**
	 * Stored recovery state, loaded in onCreate and overwritten by each confirm response;
	 * recoverySnsId is shown in the restore choice dialog.
	 */
	private String status = "";
	private String confirmStatus = "";
	private String recoverySnsId = "";
	private int recoveryResult = 0;
	private int confirmResult = 0;

	/**
	 * Tap bands in pixels of a 1280-high reference image; onTouchEvent scales them by display
	 * height divided by 1280.
	 */
	private float START_TOP = 940;
	private float START_BOTTOM = 1100;
	private float TRANSFER_TOP = 1130;
	private float TRANSFER_BOTTOM = 1235;
	/**
	 * The same bands for a 2560-high reference image, used on displays at least 1600 wide.
	 */
	final float START_TOP_LARGE_DISPLAY =1900;
	final float START_BOTTOM_LARGE_DISPLAY =2210;
	final float TRANSFER_TOP_LARGE_DISPLAY =2265;
	final float TRANSFER_BOTTOM_LARGE_DISPLAY =2475;

	/**
	 * Set when a tap starts a chain and cleared on resume, when a chain's dialog is dismissed or
	 * when some requests finish; while it is true, ACTION_DOWN does nothing.
	 */
	private boolean isDisplayLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getBgmPlayer().setBgm(Bgm.NON);

		// The debug flag resource picks the test or production URL and app id; any value other
		// than "1" means production.
		jsgpf_url = getString(R.string.debug_flag).equals("1") ?
				getString(R.string.joshige_test_url) : getString(R.string.joshige_url);
		app_id = getString(R.string.debug_flag).equals("1") ?
				getString(R.string.test_app_id) : getString(R.string.app_id);
		top_url = jsgpf_url + getString(R.string.top_url);

		// The helper is created and its recovery data loaded before the three getters, which
		// return what loadRecoveryData read.
		mJoshigeCommonIf = new JsgCommonHelper(this);
		
		mJoshigeCommonIf.loadRecoveryData();
		
		status = mJoshigeCommonIf.getStatus();
		confirmStatus = mJoshigeCommonIf.getConfirmStatus();
		recoverySnsId = mJoshigeCommonIf.getRecoverySnsId();
		
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		
		Resources res = getResources();
		WindowManager windowManager = getWindowManager();
		Display disp = windowManager.getDefaultDisplay();
        int display_width = disp.getWidth();
		
		// confirmResult decides both the image and what a tap does: status "0" with confirm "1"
		// gives the no-data image and NODATA, status "0" with confirm "0" gives RECOVERY, and any
		// other status gives ERROR, so a tap first asks the server again. With status "0" and any
		// other confirm value, confirmResult stays 0 and no bitmap is decoded.
		if ( status.equals("0") ) {
			if ( confirmStatus.equals("1") ) {
				confirmResult = CONFIRM_RESULT_NODATA;
				// Image size is picked by display width: under 800, 800 to 1599, or 1600 and more;
				// e.g. width 1080 takes the middle image.
				if ( display_width < 800 ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nodata_nonmember_top);
				} else if ( 800 <= display_width && display_width < 1600 ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nodata_nonmember_top_middle);
				} else if ( 1600 <= display_width ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nodata_nonmember_top_large);
				}
			} else if ( confirmStatus.equals("0") ) {
				confirmResult = CONFIRM_RESULT_RECOVERY;
				if ( display_width < 800 ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
				} else if ( 800 <= display_width && display_width < 1600 ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top_middle);
				} else if ( 1600 <= display_width ) {
					bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top_large);
				}
			}
		} else {
			confirmResult = CONFIRM_RESULT_ERROR;
			if ( display_width < 800 ) {
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
			} else if ( 800 <= display_width && display_width < 1600 ) {
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top_middle);
			} else if ( 1600 <= display_width ) {
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top_large);
			}
		}

		ImageView image = new ImageView(this);
		image.setImageBitmap(bmpimg);
		// The tap bands in onTouchEvent are computed from the display height, not from this view's
		// size.
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		frameLayout.addView(image);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlocks taps so that returning to this screen lets a new tap start a chain.
		WebviewActivity.startNotify = false;
		isDisplayLock = false;
	}
	

	@Override
	public void onDestroy() {
		// Cancels every spinner and alert this activity still references.
		super.onDestroy();
		if (dialog != null) {
			dialog.cancel();
		}

		if (startAlertDialog != null) {
			startAlertDialog.cancel();
		}

		if (resetCheckAlertDialog != null) {
			resetCheckAlertDialog.cancel();
		}

		if (recoverySuccessAlertDialog != null) {
			recoverySuccessAlertDialog.cancel();
		}

		if (recoveryCheckAlertDialog != null) {
			recoveryCheckAlertDialog.cancel();
		}

		if (noDataAlertDialog != null) {
			noDataAlertDialog.cancel();
		}

		if (errorAlertDialog != null) {
			errorAlertDialog.cancel();
		}

		if (dataErrorAlertDialog != null) {
			dataErrorAlertDialog.cancel();
		}


	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it never closes this screen; other keys get the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Only ACTION_DOWN acts; the event is still passed to the superclass afterwards.
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
        	if (isDisplayLock == false) {
	            float pointTop;
	            float pointBottom;
	            float pointCenter;
	        	float pictureRate;

        		WindowManager windowManager = getWindowManager();
		        Display disp = windowManager.getDefaultDisplay();
					        
				//デバイスサイズに合わせ割合を算出する。1280基準
		        pictureRate = disp.getHeight() / (float)1280;
		        //2560基準で割合算出
		        if (1600 <= disp.getWidth() ) {
		        	// On a 1600x2560 display the rate is 2560/2560 = 1.0, so the large bands apply
		        	// unscaled, e.g. start from 1900 to 2210 px.
		        	pictureRate = disp.getHeight() / (float)2560;
		        }
	
		        // On a 1080x1920 display the rate is 1920/1280 = 1.5, so the start band runs from
		        // 1410 to 1650 px and the transfer band from 1695 to 1852.5 px. In the no-data
		        // layout the start band runs the maintenance check in game-start mode, and the
		        // transfer band spans the full width.
		        if (confirmResult == CONFIRM_RESULT_NODATA) {
			        if (1600 <= disp.getWidth() ) {
			        	pointTop = START_TOP_LARGE_DISPLAY * pictureRate;
			        	pointBottom = START_BOTTOM_LARGE_DISPLAY * pictureRate;
					} else {
			            pointTop = START_TOP * pictureRate;
			            pointBottom = START_BOTTOM * pictureRate;
					}
		            // WebviewActivity.transfer records which band was tapped before the chain
		            // starts.
		            if (pointTop <= event.getY() && event.getY() <= pointBottom) {
		            	if (asyncTask == false) {
		            		WebviewActivity.transfer = false;
		            		isDisplayLock = true;
			            	asyncTask = true;
			            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START);
							checkTask.execute("");
			            }
		            } else {
				        if (1600 <= disp.getWidth() ) {
				        	pointTop = TRANSFER_TOP_LARGE_DISPLAY * pictureRate;
				        	pointBottom = TRANSFER_BOTTOM_LARGE_DISPLAY * pictureRate;
						} else {
				            pointTop = TRANSFER_TOP * pictureRate;
				            pointBottom = TRANSFER_BOTTOM * pictureRate;
						}
			            // A y between the two bands matches neither band and does nothing; e.g. at
			            // rate 1.0, y = 1115 lies between 1100 and 1130.
			            if (pointTop <= event.getY() && event.getY() <= pointBottom) {
			            		WebviewActivity.transfer = true;
			            		isDisplayLock = true;
				            	asyncTask = true;
				            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER);
								checkTask.execute("");
			            }
		            }
		        } else {
		        	
			        // For RECOVERY, ERROR or 0, the start band is tested first and then the
			        // transfer band, which is split at the horizontal center.
			        if (1600 <= disp.getWidth() ) {
			        	pointTop = START_TOP_LARGE_DISPLAY * pictureRate;
			        	pointBottom = START_BOTTOM_LARGE_DISPLAY * pictureRate;
					} else {
			            pointTop = START_TOP * pictureRate;
			            pointBottom = START_BOTTOM * pictureRate;
					}

		            //端末画面横幅の中心座標算出 
		            pointCenter = disp.getWidth() / (float)2;
		
		            if (pointTop <= event.getY() && event.getY() <= pointBottom) {
		            	if (asyncTask == false) {
		            		WebviewActivity.transfer = false;
		            		isDisplayLock = true;
			            	asyncTask = true;
			            	// With ERROR the stored state is not relied on, so the server is asked
			            	// again first; the confirm task then starts the maintenance check
			            	// itself.
			            	if (confirmResult == CONFIRM_RESULT_ERROR) {
			            		RecoveryConfirmAsyncTask recoveryConfirmTask = new RecoveryConfirmAsyncTask(ASYNC_MODE_GAME_START);
			            		recoveryConfirmTask.execute("");
			            	} else {
				            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START);
								checkTask.execute("");
			            	}
		            	}
		            } else {
				        if (1600 <= disp.getWidth() ) {
				        	pointTop = TRANSFER_TOP_LARGE_DISPLAY * pictureRate;
				        	pointBottom = TRANSFER_BOTTOM_LARGE_DISPLAY * pictureRate;
						} else {
				            pointTop = TRANSFER_TOP * pictureRate;
				            pointBottom = TRANSFER_BOTTOM * pictureRate;
						}
			            if (pointTop <= event.getY() && event.getY() <= pointBottom) {
			            	//左側押下で引き継ぎ処理
			            	if (asyncTask == false) {
				                // An x equal to the center counts as left because this test comes
				                // first; e.g. on a 1080-wide display x = 540 starts transfer and x
				                // = 541 starts recovery.
				                if( event.getX() <= pointCenter ){
				                	WebviewActivity.transfer = true;
				                	isDisplayLock = true;
					            	asyncTask = true;
	
					            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER);
									checkTask.execute("");
				                } else if ( pointCenter <= event.getX() ) {
				                	//右側押下でデータリカバリ処理
				            		WebviewActivity.transfer = false;
				            		isDisplayLock = true;
					            	asyncTask = true;
					            	// The same ERROR rule as the start band applies, but in
					            	// recovery mode.
					            	if (confirmResult == CONFIRM_RESULT_ERROR) {
					            		RecoveryConfirmAsyncTask recoveryConfirmTask = new RecoveryConfirmAsyncTask(ASYNC_MODE_DATA_RECOVERY);
					            		recoveryConfirmTask.execute("");
					            	} else {
						            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY);
						            	checkTask.execute("");
					            	}
				                } 
			            	}
			            }
		            }
		        }
			}
        	break;
        case MotionEvent.ACTION_UP:
            	break;
        }
        return super.onTouchEvent(event);
    }
	
	/** インジケータ表示 */
	private void Dialog(String message) {
		// Replaces the field, so a later cancel() reaches only the newest spinner;
		// setCancelable(false) keeps back presses and outside taps from dismissing it.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.show();
		dialog.setCancelable(false);
	}

	private void networkErrorDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NonmemberActivity.this );
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("Connection Error");
		alertDialog.setMessage("Check your signal and try again.");
		alertDialog.setCancelable(false);
		
		// OK is the only way out of this dialog, and it resets all three flags so the next tap can
		// start a fresh chain.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				isDisplayLock = false;
				asyncTask = false;
				networkError = false;
			}
		});
		alertDialog.show();
	}

	
	//非同期処理クラス
    public class NonmemberAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(final String... params) {
        	// Runs the game-start request on the worker thread; its outcome reaches onPostExecute
        	// only through networkError.
        	sendGetRequestGameStart();
        	return 0L;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(final Long result) {
        	// sendGetRequestGameStart sets networkError for every outcome except a successful
        	// start; on success this activity has already called finish().
        	if (networkError) {
        		networkErrorDialog();
        	}
    	}
        
        /**
         * Game Start処理
         */
        protected void sendGetRequestGameStart() {
        	String url = jsgpf_url + getString(R.string.jsg_game_start_url);
            final HttpPost httpPostObj = new HttpPost(url);
            
            final String userVoltageAgentString = mJoshigeCommonIf.getUA();
            final HttpClient httpClientObj = new DefaultHttpClient();
            final HttpParams httpParamsObj = httpClientObj.getParams();

            InputStream inputStreamObj = null;
            InputStreamReader inputStreamReaderObj = null;
            BufferedReader bufferedReaderObj = null;
            
            // Redirects are turned off so that the server's Location header can be read as the
            // answer instead of being followed.
            httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

            //接続タイムアウト読み込みタイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
            // Allows 5 s to connect and 10 s between reads; a timeout throws and lands in the
            // catch below.
            HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

            httpParamsObj.setParameter("http.useragent", userVoltageAgentString);
            
        	// The form body carries the app id, the device key from the helper and the ID from
        	// VLinkHelper; the recovery and confirm requests send the same three fields.
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("app_id", app_id));
            nameValuePairs.add(new BasicNameValuePair("phone_identifier_key",  mJoshigeCommonIf.getTerminalKey()));
            nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
            try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

            boolean result = false;
            int responseCode = 0;
			try {
            	final HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
            	
            	StatusLine sl = httpResponseObj.getStatusLine();
            	responseCode = sl.getStatusCode();
            	
				// Any status below 400, redirects included, counts as an answer; 400 or more
				// leaves result false.
				if (responseCode < 400){
		        	inputStreamObj = httpResponseObj.getEntity().getContent();
		        	inputStreamReaderObj = new InputStreamReader(inputStreamObj);
		        	bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
		
		        	final StringBuilder stringBuilderObj = new StringBuilder();
		        	String sLine = null;
		
		        	while ((sLine = bufferedReaderObj.readLine()) != null) {
		        		stringBuilderObj.append(sLine + "\r\n");
		        	}
		        	String location = "";
		        	// Only the first Location header is used; with none, location stays empty and
		        	// the prefix check below fails.
		        	Header[] headers = httpResponseObj.getHeaders("location");
		        	if (headers != null) {
		        		if (headers.length > 0) {
		        			location = headers[0].getValue();
		        		}
		        	}
		        	
		        	// Removing the known response URL must leave a query that starts with
		        	// "?status=" and contains "call_back=", which get_parameter then reads by key.
		        	location=location.replace(getString(R.string.jsg_game_start_response_url), "");
		        	
		        	String status = "";
		        	String call_back = "";
		        	String sns_id = "";
		        	
		        	if (location.startsWith("?status=") == true && location.indexOf("call_back=") != -1) {
		        		status = mJoshigeCommonIf.get_parameter(location, STATUS);
		        		call_back = mJoshigeCommonIf.get_parameter(location, CALL_BACK);
		        		sns_id = mJoshigeCommonIf.get_parameter(location, SNS_ID);
		        		
		        		// Only status "0" with a non-empty call_back counts as success; everything
		        		// else falls through with result false.
		        		if (status.equals("0") && call_back.length() > 0) {
		        			call_back = URLDecoder.decode(call_back, "UTF-8");
		        			mJoshigeCommonIf.saveCallbackUrl(call_back);
		        			//クッキーを保存
							List<Cookie> cookies = ((AbstractHttpClient) httpClientObj).getCookieStore().getCookies();
							
							// Joins every cookie the client stored during this exchange as
							// name=value pairs separated by "; ", e.g. cookies A=1 and B=2 give
							// "A=1; B=2".
							String stringCookie = "";
							
							if ( cookies != null) {
								for(int i=0; i<cookies.size(); i++) {
									Cookie tmp = cookies.get(i);
									if(stringCookie.equals("")){
										stringCookie = tmp.getName() + "=" + tmp.getValue();
									}else{
										stringCookie += "; " + tmp.getName() + "=" + tmp.getValue();
									}
								}
							}
			        		mJoshigeCommonIf.saveCookie(stringCookie);
		        			//開始時間を保存
		        			Date currentTime = new Date();
		        			// The stored start time follows this pattern, so anything that parses
		        			// it must expect the hour directly after the day with no separator.
		        			String current = mJoshigeCommonIf.getDateFormat("yyyy'-'MM'-'ddHH':'mm':'ss").format(currentTime);
		        			mJoshigeCommonIf.setAppSnsId(sns_id);
		        			mJoshigeCommonIf.setAppStartTime(current);
		        			mJoshigeCommonIf.saveAppStartData();
		        			
			        		// WebviewActivity is started and this activity finished before the
			        		// finally block runs.
			        		Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);
			        		startActivity(intent);
			        		finish();
			        		result = true;
		        		}
		        	}
		        	
				}
				
			} catch (Exception e) {
				result = false;
			} finally {
				//後始末
				asyncTask = false;
				// Both flags are released on every outcome, including success.
				isDisplayLock = false;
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
				} catch (IOException e) {
				}
			}
			// Any failure, including a non-success answer from the server, is reported as a
			// connection error.
			if (!result) {
				networkError = true;
			}
        }
        
    }

	/**
	 * Sends the data recovery request and shows one of three result dialogs; every start in this
	 * class comes right after Dialog(), whose spinner onPostExecute cancels.
	 */
	public class DataRecoveryAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(final String... params) {
        	recoveryResult = 0;
        	sendRecoveryRequest();
        	return 0L;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(final Long result) {
            dialog.cancel();
            // A failed connection is answered by the retry dialog below, so it is not carried
            // over to the next tap.
            networkError = false;

            // recoveryResult is reset when the request starts. If the request throws or returns
            // 400 or more, it stays 0 and the retry dialog is shown.
            if ( RECOVERY_RESULT_SUCCESS == recoveryResult ) {
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
            	alertDialogBuilder.setMessage("Data has been restored.");
            	alertDialogBuilder.setCancelable(false);
            	alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog,int which) {
            			// Callback, cookies and start data were saved during the request, so
            			// opening WebviewActivity is all that remains.
            			Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);
            			startActivity(intent);
            			finish();
            		}
            	});

            	recoverySuccessAlertDialog = alertDialogBuilder.create();
            	recoverySuccessAlertDialog.show();
            } else if ( RECOVERY_RESULT_NODATA == recoveryResult ) {
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
            	alertDialogBuilder.setMessage("You have no data to restore at this time.");
            	alertDialogBuilder.setCancelable(false);
            	alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog,int which) {

            		}
            	});

            	noDataAlertDialog = alertDialogBuilder.create();
            	noDataAlertDialog.show();
            } else {
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
            	alertDialogBuilder.setMessage("An error has occured.\nWould you like to retry?");
            	alertDialogBuilder.setCancelable(false);
            	// YES repeats the whole request behind a new spinner; NO leaves the screen
            	// unlocked, because the request's finally block already cleared the flags.
            	alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog,int which) {
            	    	String recoveryMessage = "Restoring data...";
				    	Dialog(recoveryMessage);
			    		asyncTask = true;
				    	new DataRecoveryAsyncTask().execute("");

            		}
            	});
            	alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog,int which) {

            		}
            	});
            	errorAlertDialog = alertDialogBuilder.create();
            	errorAlertDialog.show();
            }
    	}

        protected void sendRecoveryRequest() {
        	// Posts to the recovery path and reads its answer from the Location header through
        	// get_json_parameter, not from the body.
        	final String url = jsgpf_url + getString(R.string.data_recovery_request_url);

            final HttpPost httpPostObj = new HttpPost(url);

            final String terminalKey = mJoshigeCommonIf.getTerminalKey();
            final String userVoltageAgentString = mJoshigeCommonIf.getUA();
            final HttpClient httpClientObj = new DefaultHttpClient();
            final HttpParams httpParamsObj = httpClientObj.getParams();

            InputStream inputStreamObj = null;
            InputStreamReader inputStreamReaderObj = null;
            BufferedReader bufferedReaderObj = null;

            // As in the game-start request, redirects stay off because the answer travels in the
            // Location header.
            httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

            //接続タイムアウト読み込みタイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
            HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

            httpParamsObj.setParameter("http.useragent", userVoltageAgentString);
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
     		nameValuePairs.add(new BasicNameValuePair("phone_identifier_key", terminalKey));
     		nameValuePairs.add(new BasicNameValuePair("app_id", app_id));
     		nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
            try {
            	httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            try {
            	HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);

            	if (httpResponseObj.getStatusLine().getStatusCode() < 400){
            		inputStreamObj = httpResponseObj.getEntity().getContent();
            		inputStreamReaderObj = new InputStreamReader(inputStreamObj);
            		bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

            		final StringBuilder stringBuilderObj = new StringBuilder();
            		String sLine = null;

            		while ((sLine = bufferedReaderObj.readLine()) != null) {
            			stringBuilderObj.append(sLine + "\r\n");
            		}

            		String location = "";
            		Header[] headers = httpResponseObj.getHeaders("location");
            		if (headers != null) {
            			if (headers.length > 0) {
            				location = headers[0].getValue();
            			}
            		}
		        	
            		// Removing the response URL leaves the parameter text from which the helper
            		// reads status, recovery_status, call_back and sns_id.
            		location=location.replace(getString(R.string.data_recovery_response_url), "");

            		String status = mJoshigeCommonIf.get_json_parameter(location, STATUS);
            		String recovery_status = mJoshigeCommonIf.get_json_parameter(location, RECOVERY_STATUS);
            		String callback = mJoshigeCommonIf.get_json_parameter(location, CALL_BACK);
            		String sns_id = mJoshigeCommonIf.get_json_parameter(location, SNS_ID);
            		
            		// status "0" with recovery_status "1" is SUCCESS, status "0" with any other
            		// recovery_status is NODATA, and any other status is ERROR.
            		if ( status.equals("0") ) {

            			if ( recovery_status.equals("1") ) {
            		        // An empty call_back falls back to top_url, so a successful recovery
            		        // always saves a callback.
            		        if ( callback.length() > 0 ) {
            		        	callback = URLDecoder.decode(callback, "UTF-8");
            		        	mJoshigeCommonIf.saveCallbackUrl(callback);
            		        } else {
            		        	callback = top_url;
            		        	mJoshigeCommonIf.saveCallbackUrl(callback);
            		        }
	
            		        //クッキーを保存
        					List<Cookie> cookies = ((AbstractHttpClient) httpClientObj).getCookieStore().getCookies();
							
							// Uses the same cookie joining as the game-start request.
							String stringCookie = "";
							
							if ( cookies != null) {
								for(int i=0; i<cookies.size(); i++) {
									Cookie tmp = cookies.get(i);
									if(stringCookie.equals("")){
										stringCookie = tmp.getName() + "=" + tmp.getValue();
									}else{
										stringCookie += "; " + tmp.getName() + "=" + tmp.getValue();
									}
								}
							}
            		        
            		        mJoshigeCommonIf.saveCookie(stringCookie);
            		        
            		        mJoshigeCommonIf.setAppSnsId(sns_id);
	            			// The start time is saved empty here, while the game-start request
	            			// saves the current time.
	            			mJoshigeCommonIf.setAppStartTime("");
	            			mJoshigeCommonIf.saveAppStartData();
            		        recoveryResult = RECOVERY_RESULT_SUCCESS;
		        	          
            			} else {
            				recoveryResult = RECOVERY_RESULT_NODATA;
            			}
            		} else {
            			recoveryResult = RECOVERY_RESULT_ERROR;
            		}
            	}
            	
            } catch (Exception e) {
            	networkError = true;
            } finally {
            	//後始末
            	asyncTask = false;
            	// The flags are released before onPostExecute runs, so the result dialogs appear
            	// with the screen already unlocked.
            	isDisplayLock = false;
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
            	} catch (IOException e) {
            	}
            }


        }
    }

	/**
	 * Asks the server again for the recovery state, stores the answer, then passes control to the
	 * maintenance check in the mode this task was built with.
	 */
	public class RecoveryConfirmAsyncTask extends AsyncTask<String, Integer, Long> {

		/**
		 * The shown callers pass GAME_START or DATA_RECOVERY; the value is passed on to the
		 * maintenance check.
		 */
		int asyncMode;
		public RecoveryConfirmAsyncTask (int _asyncMode) {
			asyncMode = _asyncMode;
		}
		
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(final String... params) {
        	dataConfirmRequestCount = 0;
        	// This task never clears asyncTask or isDisplayLock, so the tap lock holds until the
        	// maintenance check that follows, or a dialog, releases it.
        	sendRecoveryConfirmRequest();
        	return 0L;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(final Long result) {
        	// ERROR after all retries: in game-start mode the user is told no data was found. OK
        	// continues to a fresh start, because confirmResult stays ERROR and the maintenance
        	// check then runs the game-start request. NO unlocks the screen.
        	if ( CONFIRM_RESULT_ERROR == confirmResult ) {
        		if (ASYNC_MODE_GAME_START == asyncMode) {
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
    				alertDialogBuilder.setMessage("Unable to find previous gameplay data.\nThe application will now be restored to  default (New Game) status.");
    				alertDialogBuilder.setCancelable(false);
    				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog,int which) {
    		        		CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START);
    						checkTask.execute("");
    						
    					}
    				});
    				alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog,int which) {
    						asyncTask = false;
    						isDisplayLock = false;
    					}
    				});

    				dataErrorAlertDialog = alertDialogBuilder.create();
    				dataErrorAlertDialog.show();
    			} else if (ASYNC_MODE_DATA_RECOVERY == asyncMode) {
	            	// In recovery mode an ERROR still goes on to the maintenance check, which then
	            	// asks before recovering.
	            	CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY);
	            	checkTask.execute("");
    			}
        	} else {
        		// NODATA or RECOVERY now holds, so the maintenance check decides the flow with the
        		// fresh value.
        		CheckJsgMaintenanceAsyncTask checkTask = new CheckJsgMaintenanceAsyncTask(asyncMode);
				checkTask.execute("");
        	}
    	}

        protected void sendRecoveryConfirmRequest() {
        	// Posts the same three fields to the confirm path; the answer is again read from the
        	// Location header.
        	final String url = jsgpf_url + getString(R.string.recovery_confirm_request_url);

            final HttpPost httpPostObj = new HttpPost(url);
            
            final String terminalKey = mJoshigeCommonIf.getTerminalKey();
            final String userVoltageAgentString = mJoshigeCommonIf.getUA();
            final HttpClient httpClientObj = new DefaultHttpClient();
            final HttpParams httpParamsObj = httpClientObj.getParams();

            InputStream inputStreamObj = null;
            InputStreamReader inputStreamReaderObj = null;
            BufferedReader bufferedReaderObj = null;
            
            httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

            //接続タイムアウト読み込みタイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
            HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

            httpParamsObj.setParameter("http.useragent", userVoltageAgentString);
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("phone_identifier_key", terminalKey));
            nameValuePairs.add(new BasicNameValuePair("app_id", app_id));
            nameValuePairs.add(new BasicNameValuePair("vlink_key", VLinkHelper.getUniqueID()));
            try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

            try {
            	final HttpResponse httpResponseObj = httpClientObj.execute(httpPostObj);
            	
            	// A response of 400 or more changes nothing, so confirmResult keeps the ERROR
            	// value that led the tap to start this task.
            	if (httpResponseObj.getStatusLine().getStatusCode() < 400){
		        	inputStreamObj = httpResponseObj.getEntity().getContent();
		        	inputStreamReaderObj = new InputStreamReader(inputStreamObj);
		        	bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
		
		        	final StringBuilder stringBuilderObj = new StringBuilder();
		        	String sLine = null;
		
		        	while ((sLine = bufferedReaderObj.readLine()) != null) {
		        		stringBuilderObj.append(sLine + "\r\n");
		        	}
		        	String location = "";
		        	Header[] headers = httpResponseObj.getHeaders("location");
		        	if (headers != null) {
		        		if (headers.length > 0) {
		        			location = headers[0].getValue();
		        		}
		        	}
		        	
		        	location=location.replace(getString(R.string.recovery_confirm_response_url), "");
		        	
		        	// The parsed values overwrite the activity fields and are saved through the
		        	// helper before they are checked, so a failing status is stored too.
		        	status = mJoshigeCommonIf.get_json_parameter(location, STATUS);
		        	confirmStatus = mJoshigeCommonIf.get_json_parameter(location, CONFIRM_STATUS);
		        	recoverySnsId = mJoshigeCommonIf.get_json_parameter(location, SNS_ID);
		        	
		        	mJoshigeCommonIf.setStatus(status);
		        	mJoshigeCommonIf.setConfirmStatus(confirmStatus);
		        	mJoshigeCommonIf.setRecoverySnsId(recoverySnsId);
		        	mJoshigeCommonIf.saveRecoveryData();

		        	// status "0" with confirm "1" gives NODATA, with "0" gives RECOVERY, and with
		        	// any other value leaves confirmResult unchanged.
		        	if ( status.equals("0") ) {
		        		if ( confirmStatus.equals("1") ) {
		        			confirmResult = CONFIRM_RESULT_NODATA;
		        		} else if ( confirmStatus.equals("0") ) {
		        			confirmResult = CONFIRM_RESULT_RECOVERY;
		        		} 
		        	} else {
		        		// Retries by recursion on this worker thread: each call builds a new
		        		// client, and the outer call's reader stays open until the inner calls
		        		// return. Trace: failures raise the count through 1 to 5 and retry each
		        		// time; the sixth failure makes it 6 and sets ERROR.
		        		dataConfirmRequestCount = dataConfirmRequestCount + 1;
		        		if ( CONFIRM_RETRY_COUNT >= dataConfirmRequestCount) {

		        			sendRecoveryConfirmRequest();
		        		} else {
		        			confirmResult = CONFIRM_RESULT_ERROR;
		        		}
		        	} 

            	}
            	
			} catch (Exception e) {
				// A thrown request in any nested call sets ERROR and ends that call without
				// retrying.
				confirmResult = CONFIRM_RESULT_ERROR;
			} finally {
				//後始末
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
				} catch (IOException e) {
					// A failure while closing the streams also sets ERROR.
					confirmResult = CONFIRM_RESULT_ERROR;
				}
			}
        }
    }

	//チェックゲーム状態非同期処理クラス
    public class CheckJsgMaintenanceAsyncTask extends AsyncTask<String, Integer, Long> {

    	/**
    	 * asyncMode picks what happens when neither an error nor maintenance is found;
    	 * jsgMaintenance and its message are filled in by the request.
    	 */
    	int asyncMode;
    	boolean jsgMaintenance = false;
    	String jsgMaintenanceMessage = "";
    	
    	public CheckJsgMaintenanceAsyncTask (int _asyncMode) {
    		asyncMode = _asyncMode;
    	}
    	
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(final String... params) {
        	// The outcome travels in networkError and this task's two maintenance fields, which
        	// onPostExecute reads.
        	this.sendGetRequestCheckJsgMaintenance();
        	return 0L;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(final Long result) {
            
        	// A network error takes precedence over maintenance; both dialogs unlock the screen on
        	// OK, and the error dialog also clears networkError.
        	if (networkError) {
        		networkErrorDialog();
        	} else if (jsgMaintenance == true) {
        		
        		// An empty server message is replaced by a fixed text.
        		if (jsgMaintenanceMessage.equals("")) {
        			jsgMaintenanceMessage = "Currently Undergoing Maintenance.\nPlease wait, then try accessing the application again.";
        		}

        		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NonmemberActivity.this );
        		alertDialog.setIcon(R.drawable.icon_push);
        		alertDialog.setTitle("Maintenance Information");
        		alertDialog.setMessage(jsgMaintenanceMessage);
        		alertDialog.setCancelable(false);
        		
        		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(final DialogInterface dialog, final int which) {
        				isDisplayLock = false;
        				asyncTask = false;

        			}
        		});
        		alertDialog.show();
        		
            } else {
            	// For GAME_START, NODATA starts the game-start request directly. ERROR shows the
            	// spinner, cancels it at once, then starts the request. RECOVERY cancels the
            	// spinner and asks the user to choose between a new game and data restore.
            	if (ASYNC_MODE_GAME_START == asyncMode) {
            		if ( CONFIRM_RESULT_NODATA == confirmResult ) {
            			NonmemberAsyncTask nonmemberTask = new NonmemberAsyncTask();
                    	nonmemberTask.execute("");

            		} else {
            	    	String message = "Starting Game...";
                    	Dialog(message);
            			if ( CONFIRM_RESULT_ERROR == confirmResult) {
            				dialog.cancel();
            				
                        	NonmemberAsyncTask nonmemberTask = new NonmemberAsyncTask();
                        	nonmemberTask.execute("");
            			} else if ( CONFIRM_RESULT_RECOVERY == confirmResult) {
            				dialog.cancel();

                			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
                			// The ID loaded in onCreate, or refreshed by the confirm task, is
                			// shown so the user can tell which data is meant.
                			alertDialogBuilder.setMessage("Application data has been restored to primary settings due to a connection error or secondary install.\n"
                					+ " If you have data that you wish to continue, please tap the Data Restore button.\n\n"
                					+ " WARNING \n" + " If you start again from the beginning, your play history, coins, and other data will be deleted.\n(ID:" + recoverySnsId + ")");
                			alertDialogBuilder.setPositiveButton("New Game",new DialogInterface.OnClickListener() {
                				@Override
                				public void onClick(DialogInterface dialog,int which) {

                					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
                					alertDialogBuilder.setMessage("Your data will be reset.\n Are you sure you wish to continue\uff1f");
                					// Only this second YES starts the game-start request; NO
                					// unlocks the screen.
                					alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
                						@Override
                						public void onClick(DialogInterface dialog,int which) {
                        		        	NonmemberAsyncTask nonmemberTask = new NonmemberAsyncTask();
                        		        	nonmemberTask.execute("");
               						}
               					});
                					alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                						@Override
                						public void onClick(DialogInterface dialog,int which) {
                							asyncTask = false;
                							isDisplayLock = false;
                						}	
                					});
                					alertDialogBuilder.setCancelable(false);
        							
        							resetCheckAlertDialog = alertDialogBuilder.create();
        							resetCheckAlertDialog.show();
                				}
                			});
                			// Data Restore starts recovery at once, without the extra YES/NO that
                			// the recovery band asks.
                			alertDialogBuilder.setNegativeButton("Data Restore",new DialogInterface.OnClickListener() {
                				@Override
                				public void onClick(DialogInterface dialog,int which) {
                			    	String recoveryMessage = "Restoring data...";
                			    	Dialog(recoveryMessage);
                        			DataRecoveryAsyncTask dataRecoveryTask = new DataRecoveryAsyncTask();
                        	    	dataRecoveryTask.execute("");
                				}
                			});
                			alertDialogBuilder.setCancelable(false);
                			
                			startAlertDialog = alertDialogBuilder.create();
                        	startAlertDialog.show();
            			}
            		}
            		
            	} else if (ASYNC_MODE_DATA_RECOVERY == asyncMode) {
    				// Recovery band: asks once more; YES shows a spinner and starts the recovery
    				// request, and NO unlocks the screen.
    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
    				alertDialogBuilder.setMessage("Restoring data. \nAre you sure?");
    				alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog,int which) {
    				    	String message = "Restoring data...";
				        	Dialog(message);
				        	DataRecoveryAsyncTask dataRecoveryTask = new DataRecoveryAsyncTask();
	    		        	dataRecoveryTask.execute("");
    					}
    				});
    				alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog,int which) {
    						asyncTask = false;
	        				isDisplayLock = false;
    					}
    				});
    				alertDialogBuilder.setCancelable(false);

    				recoveryCheckAlertDialog = alertDialogBuilder.create();
        			recoveryCheckAlertDialog.show();
            		
            	} else if (ASYNC_MODE_TRANSFER == asyncMode) {
            		// Transfer needs no request here: the tap already set WebviewActivity.transfer
            		// to true, and this activity is replaced.
            		asyncTask = false;

            		Intent intent = new Intent(NonmemberActivity.this, WebviewActivity.class);

            		startActivity(intent);
            		finish();
            	}
            }
    	}
        
        /**
         * Game AviodMaintenance仕様のチェック処理
         */
        protected boolean sendGetRequestCheckJsgMaintenance() {
        	// Unlike the other requests this is a GET, and its answer is read from the response
        	// body.
        	String url = jsgpf_url + getString(R.string.jsg_maintenance_check_url);
    		final HttpGet httpGetObj = new HttpGet(url);
            final String userVoltageAgentString = mJoshigeCommonIf.getUA();
            final HttpClient httpClientObj = new DefaultHttpClient();
            final HttpParams httpParamsObj = httpClientObj.getParams();

            InputStream inputStreamObj = null;
            InputStreamReader inputStreamReaderObj = null;
            BufferedReader bufferedReaderObj = null;
            
            httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

            //接続タイムアウト読み込みタイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
            HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

            httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

            try {
            	final HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
            	
            	if (httpResponseObj.getStatusLine().getStatusCode() < 400){
		        	inputStreamObj = httpResponseObj.getEntity().getContent();
		        	inputStreamReaderObj = new InputStreamReader(inputStreamObj);
		        	bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
		
		        	final StringBuilder stringBuilderObj = new StringBuilder();
		        	String sLine = null;
		
		        	while ((sLine = bufferedReaderObj.readLine()) != null) {
		        		stringBuilderObj.append(sLine + "\r\n");
		        	}
		        	
		        	// readLine drops the body's own line ends and the loop appends CRLF, so the
		        	// text given to the parser has CRLF between lines.
		        	String responseJson = stringBuilderObj.toString();
		        	String status = mJoshigeCommonIf.get_json_parameter(responseJson, STATUS);
		        	
		        	jsgMaintenanceMessage = mJoshigeCommonIf.get_json_parameter(responseJson, "message");
		        	// The message is prepared for display: CRLF is removed, the sequence of two
		        	// backslashes and n becomes a newline, and an escaped slash becomes a plain
		        	// slash.
		        	jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\r\n","");
		        	jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\\\\n","\n");
		        	jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\\/", "/");
		        		
		        	// Only status "1" stops the flow; an empty status counts as a failed answer,
		        	// and any other value lets the flow continue.
		        	if (status.equals(MAINTENANCE_LEVEL_ALL)) {
		    			jsgMaintenance = true;
		    		} else if (status.equals("")) {
		    			networkError = true;
		    		}
            	} else {
            		// A status of 400 or more, like a thrown request below, is reported as a
            		// connection error.
            		networkError = true;
            	}
				
			} catch (Exception e) {
				networkError = true;
			} finally {
				//後始末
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
				} catch (IOException e) {
				}
			}
    		// Returns true on every path.
    		return true;
        }
    }

}

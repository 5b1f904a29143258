/*
 * Public entry point of the SDK, with two flows that each run on the UI thread. accessVLinkAPI
 * posts the device ID and the given identifiers to the set_vlink_result API. On a good reply it
 * records a done flag in preferences and stores any returned account ID. openStoreLink opens a URL
 * that is not on the SDK domain directly; for an SDK-domain URL it posts the link's query to it
 * and opens the URL the server returns. Both flows send an error report when the server answers
 * with the error string, and both skip the request when no network is connected.
 */
package com.renralia.vlink.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

//VLink管理
public class VLinkManager {

    //フラグ
    static boolean       synchronizedFlag = false;
    //アクテビティ
    static Activity activity = null;


/**
 * アプリ固有のID取得
 * @param activity
 * @return アプリ固有のID
 */
    public static String getUniqueID(Activity activity){
        // Delegates to VLinkUtil, so this is the same value sent as lead_uid in both POST bodies.
        return VLinkUtil.getUniqueID(activity);
    }

/**
 * 一時アカウントID取得
 * @param activity
 * @return 一時アカウントID
 */
    public static String getVLinkAccd(Activity activity){
        // Returns an empty string when no account ID has been stored.
        return VLinkUtil.getPreferences(activity, Config.PREFERENCE_KEY_NAME_VLINK_ACCD);
    }


/**
 * set_vlink API実行済フラグ削除
 * @param activity
 */
    public static void deleteAccessVLinkAPIResult(Activity activity){
        // Removing the flag lets the next accessVLinkAPI call post again.
        VLinkUtil.deletePreferences(activity, Config.PREFERENCE_KEY_NAME_SET_VLINK_RESULT);
    }


/**
 * 一時アカウントID削除
 * @param activity
 */
    public static void deleteVLinkAccd(Activity activity){
        VLinkUtil.deletePreferences(activity, Config.PREFERENCE_KEY_NAME_VLINK_ACCD);
    }

/**
 * set_vlink_result API実行
 * @param _activity アクテビティ
 * @param platformId プラットフォーム識別子
 * @param contentsId コンテンツ識別子
 * @param appliUid アプリ識別子
 */
    public static void accessVLinkAPI(Activity _activity, final String platformId, final String contentsId, final String appliUid) {

    	//アクテビティ
        activity = _activity;

        //メインスレッドで実行させる
        activity.runOnUiThread(new Runnable() {
            // Once a good reply has stored the flag as true, this check skips the whole request on
            // later calls.
            @Override
            public void run() {
                //Preference(set_vlinkの処理実行有無)
                if(!VLinkUtil.isPreferences(activity, Config.PREFERENCE_KEY_NAME_SET_VLINK_RESULT)){
                    //set_vlink
                    AsyncPost setAdResultAPI = new AsyncPost(new AsyncPost.AsyncPostCallback() {
                        // Runs on the main thread. A null reply, as from a network failure, stores
                        // nothing, so a later call tries again.
                        @Override
                        public void onPostExecute(String responseData) {

                        	//NULLでない場合
                        	if(responseData != null){
                        	    //レスポンスエラー
                        	    if(responseData.equals(Config.API_ERROR_RESPONSE)){
                        	        //エラーレポート送信
                        	        AsyncPost errorSetAdResultAPI = new AsyncPost(new AsyncPost.AsyncPostCallback() {
                        	            @Override
                        	            public void onPostExecute(String responseData) {
                        	            }
                        	        });
                        	        // The report goes to the error report API with the same body
                        	        // and ERROR_RESPONSE_SET_VLINK_RESULT appended as error_code.
                        	        // The empty callback ignores its reply.
                        	        errorSetAdResultAPI.execute(Config.ERROR_REPORT_API,
                        	        		String.format(Config.POST_DATA_SET_VLINK_RESULT,
                        	        		                        getUniqueID(activity),
                        	        		                        platformId,
                        	        		                        contentsId,
                        	        		                        appliUid),
                        	        					 Config.ERROR_RESPONSE_SET_VLINK_RESULT);
                        	    //正常応答
                        	    }else{
                        	        //set_vlink API実行フラグ
                        	        VLinkUtil.setBoolPreferences(activity, Config.PREFERENCE_KEY_NAME_SET_VLINK_RESULT, true);
                        	        //アカウント紐付け済み
                        	        if(!responseData.equals(Config.API_NO_RESULT_RESPONSE)){
                        	            //アカウントID(ACCID)
                        	            VLinkUtil.setStrPreferences(activity, Config.PREFERENCE_KEY_NAME_VLINK_ACCD , responseData);
                        	        }
                        	    }
                        	}
                        }
                    });

                    //ネットに接続している場合のみ接続する
                    boolean isOutofRange = VLinkUtil.isConnectOutofRange(activity);
                    // When offline, the task is never executed and no flag is stored, so the next
                    // call retries.
                    if(!isOutofRange){
                        //set_vlink
                        setAdResultAPI.execute(Config.SET_VLINK_RESULT_API,
                        		               String.format(Config.POST_DATA_SET_VLINK_RESULT, getUniqueID(activity), platformId, contentsId, appliUid),
                        					   Config.ERROR_TIMEOUT_SET_VLINK_RESULT);
                    }
                }
            }
        });
    }

/**
 * ストアリンクを開く
 * @param _activity アクテビティ
 * @param linkUrl リンクURL
 * @param platformId プラットフォーム識別子
 * @param contentsId コンテンツ識別子
 * @param appliUid アプリごとのユーザーID
 */
    public static void openStoreLink(Activity _activity, final String linkUrl, final String platformId, final String contentsId, final String appliUid) {

        //アクテビティ
        activity = _activity;
        //メインスレッドで実行させる
        activity.runOnUiThread(new Runnable() {
            // A null linkUrl does nothing. An SDK-domain link without a query also does nothing.
            @Override
            public void run() {
                //NULLの場合は何もしない
                if(linkUrl != null){
                    //VLinkドメイン判定
                    if (!isVLinkDomain(linkUrl)) {
                        //URLスキーム含め通常のURL
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }else{
                        //クエリ判定
                        if (linkUrl.indexOf(Config.STRING_QUESTION) >= 0) {

                        	//ストアリンク移動APIパラメータ作成
	                        final String urlString = linkUrl.substring(0, linkUrl.indexOf(Config.STRING_QUESTION));
	                        // Example: a link ending in /go?a=1&b=2 gives a urlString ending in
	                        // /go and a postString of a=1&b=2. That postString becomes the first
	                        // part of the POST body, ahead of the device and app identifiers.
	                        final String postString = linkUrl.substring(linkUrl.indexOf(Config.STRING_QUESTION) + 1, linkUrl.length());

	                        //2重起動防止
	                        if (!synchronizedFlag) {
	                            //openStoreLink
	                            AsyncPost asyncPost = new AsyncPost(new AsyncPost.AsyncPostCallback() {
	                                // synchronizedFlag blocks a second store link request while
	                                // one is pending. It is cleared here before the reply is
	                                // checked, so error and null replies also release it.
	                                @Override
	                                public void onPostExecute(String responseData) {
	                                    //フラグ
	                                    synchronizedFlag = false;

	                                    //NULLでない場合
	                                    if(responseData != null){
	                                    	//レスポンスエラー
	                                    	if(responseData.equals(Config.API_ERROR_RESPONSE)){
	                                    	    //エラーレポートAPI処理
	                                    	    AsyncPost errorAsyncPost = new AsyncPost(new AsyncPost.AsyncPostCallback() {
	                                    	        @Override
	                                    	        public void onPostExecute(String responseData) {
	                                    	        }
	                                    	    });
	                                    	    // Sends the same store link body to the error report
	                                    	    // API with ERROR_RESPONSE_OPEN_URL as error_code.
	                                    	    // The reply is ignored.
	                                    	    errorAsyncPost.execute(Config.ERROR_REPORT_API,
	                                    	    					   String.format(Config.POST_DATA_STORE_LINK,
	                                    	    					                     postString,
	                                    	    					                     getUniqueID(activity),
	                                    	    					                     platformId,
	                                    	    					                     contentsId,
	                                    	    					                     appliUid),
	                                    	    					   Config.ERROR_RESPONSE_OPEN_URL);
	                                    	}else{
	                                    	    //URLスキーム含ストアリンク
	                                    	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseData));
	                                    	    // Any reply other than null or the error string is
	                                    	    // treated as the URL to open.
	                                    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    	    // The static activity field is read when the reply
	                                    	    // arrives, so if another call replaced it in the
	                                    	    // meantime, that activity starts the intent.
	                                    	    activity.startActivity(intent);
	                                    	}
	                                    }
	                                }
	                            });


                                //ネットに接続している場合のみ接続する
	                            boolean isOutofRange = VLinkUtil.isConnectOutofRange(activity);
	                            // The flag is set only after execute and only when online. This
	                            // code and the callback both run on the main thread, so they do
	                            // not interleave.
	                            if(!isOutofRange){
	                                //openStoreLink
	                                asyncPost.execute(urlString,
	                                			      String.format(Config.POST_DATA_STORE_LINK,
	                                                                  postString,
	                                                                  getUniqueID(activity),
	                                                                  platformId,
	                                                                  contentsId,
	                                                                  appliUid),
	                                			      Config.ERROR_TIMEOUT_OPEN_URL);
	                                //フラグ
	                                synchronizedFlag = true;
	                            }
	                        }
                       }
                    }
                }
            }
    	});
    }

/**
 * VLinkドメイン判定
 * @param url リンクURL
 * @return VLinkドメインのホストの場合true
 */
    private static boolean isVLinkDomain(String url) {
        // Returns true for the SDK domain itself or any subdomain, case-insensitively. It returns
        // false for an unparseable URL, or for a host that ends with the domain text without a dot
        // before it.
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        host = host.toLowerCase(Locale.ROOT);
        // Example: an uppercase subdomain of the SDK domain is lowercased and matches the endsWith
        // branch.
        return host.equals(Config.VLINK_SDK_DOMAIN) || host.endsWith("." + Config.VLINK_SDK_DOMAIN);
    }
}

/*
 * Helpers for device identity, network state and the SDK's private preference file. Every method
 * accepts a null Context and then does nothing or returns a default: an empty ID, not offline,
 * false, or an empty string. All preference methods share the VLINK file opened in private mode.
 * They write with commit, which finishes the write before returning.
 */
package com.renralia.vlink.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

//VLinkUtil
public class VLinkUtil {

/**
 * アプリ固有のID取得
 * @param context コンテキスト
 * @return アプリ固有のID
 */
    public static String getUniqueID(Context context){
        //アプリ固有のID(シリアル番号とANDROIDID使用)取得
        String serialNo = null;
        String androidID = null;
        String uniqueID = null;
        // A null context returns an empty ID, which then goes out as an empty lead_uid.
        if(context != null){
            serialNo = Build.SERIAL;
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(serialNo != null){
                serialNo = serialNo + "_";
            }else{
                serialNo = "_";
            }
            if(androidID == null){
                androidID = "";
            }

            // Example: serial S1 and Android ID abc give S1_abc. A null serial gives _abc, and a
            // null Android ID gives S1_.
            uniqueID = serialNo + androidID;
        }else{
            uniqueID = "";
        }
        return uniqueID;
    }

/**
 * ネットワーク接続確認
 * @param context コンテキスト
 * @return 圏外の場合true
 */
    public static boolean isConnectOutofRange(Context context){
    	// Defaults to false, so a null context counts as connected and callers go ahead with the
    	// request.
    	boolean isOutofRange = false;

    	if(context != null){
    	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo ni = cm.getActiveNetworkInfo();

    	    // A missing active network, or one that is not yet connected, counts as out of range.
    	    if (ni == null || !ni.isConnected()) {
    	    	//圏外
    	    	isOutofRange = true;
    	    }
    	}
        return isOutofRange;
    }

/**
 * bool値保存
 * @param context コンテキスト
 * @param key Preferenceキー
 * @param bool 値
 */
    public static void setBoolPreferences(Context context, String key, boolean bool){
        if(context != null){
        	//read
            SharedPreferences pref = context.getSharedPreferences(Config.PREFERENCE_SERVICE_NAME, Context.MODE_PRIVATE);
            //write
            SharedPreferences.Editor editor= pref.edit();
            editor.putBoolean(key, bool);
            // commit writes synchronously on the calling thread, which is the main thread when
            // called from VLinkManager's callbacks.
            editor.commit();
        }
    }

/**
 * 設定されたPreferenceがあるか判定
 * @param context コンテキスト
 * @param key Preferenceキー
 * @return ある場合true
 */
    public static boolean isPreferences(Context context, String key){
        boolean bool = false;
        if(context != null){
        	//read
            SharedPreferences pref = context.getSharedPreferences(Config.PREFERENCE_SERVICE_NAME, Context.MODE_PRIVATE);
            // A missing key reads as false, so callers cannot tell an unset flag from a stored
            // false.
            if(pref.contains(key)){
                bool = pref.getBoolean(key, false);
            }
        }
        return bool;
    }

/**
 *文字値保存
 * @param context コンテキスト
 * @param key Preferenceキー
 * @param value 値
 */
    public static void setStrPreferences(Context context, String key, String value){
        if(context != null){
        	//read
            SharedPreferences pref = context.getSharedPreferences(Config.PREFERENCE_SERVICE_NAME, Context.MODE_PRIVATE);
            //write
            SharedPreferences.Editor editor= pref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }


/**
 * 文字列取得
 * @param context コンテキスト
 * @param key Preferenceキー名
 * @return 値
 */
    public static String getPreferences(Context context, String key){
        String value = "";
        if(context != null){
        	//read
            SharedPreferences pref = context.getSharedPreferences(Config.PREFERENCE_SERVICE_NAME, Context.MODE_PRIVATE);
            // A missing key yields an empty string rather than null.
            if(pref.contains(key)){
                value = pref.getString(key, "");
            }
        }
        return value;
    }

/**
 * Preferenceキー削除
 * @param context コンテキスト
 * @param key Preferenceキー
 */
    public static void deletePreferences(Context context, String key){
    	if(context != null){
        	//read
            SharedPreferences pref = context.getSharedPreferences(Config.PREFERENCE_SERVICE_NAME, Context.MODE_PRIVATE);
            //write
            SharedPreferences.Editor editor= pref.edit();
            //key remove
            editor.remove(key);
            // Removing a key that is absent leaves the file unchanged.
            editor.commit();
        }
    }
}

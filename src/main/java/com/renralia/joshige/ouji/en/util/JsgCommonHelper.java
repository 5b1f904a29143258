/*
 * Provides a Context-bound helper that stores and reads app state in several SharedPreferences
 * files, chosen by names from string resources, and builds request-related strings from device and
 * locale data. Recovery data, download versions and app start data are kept in instance fields:
 * the matching load method clears them and then reads the file, and the save method writes the
 * current field values back with commit. The setters change only memory, so callers set values and
 * then call the matching save. Popup banner, stamina, volume, login URL and cookie values go
 * straight to their preference files with no field copy. Further helpers parse key-value strings,
 * build a user-agent fragment and a device key, decide whether the popup banner may show again,
 * and match URLs against regex keyword lists.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.renralia.joshige.ouji.en.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds its own copy of the cached fields, so a value set on one instance reaches
 * another only after a save followed by a load.
 */
public class JsgCommonHelper {
    // リセット時間(AM4:00とPM4:00)
    private static final int POP_UP_BANNER_FIRST_RESET = 4;
    /**
     * Both reset hours are hour-of-day values in the device time zone, so 16 means 4 PM, and
     * checkPopupBannerRead builds today's boundary calendars from them.
     */
    private static final int POP_UP_BANNER_SECOND_RESET = 16;

    /**
     * Every preference file lookup, resource read and system service in this class goes through
     * this context.
     */
    Context mContext;
    /**
     * Filled by loadRecoveryData or the setters and written by saveRecoveryData to the recovery
     * preference file; init resets these three fields.
     */
    String mDataRecoveryStatus = "";
    String mDataRecoveryConfirmStatus = "";
    String mDataRecoverySnsId = "";
    String mDataRecoveryConfirmResult = "";//未使用
    /**
     * The eleven version fields match the eleven keys that saveDownloadVersion and
     * loadDownloadVersion use, one to one; downloadInit resets all of them.
     */
    String mDownloadVersion = "";
    String mSettingVersion = "";
    String mAlbumBgmConfVersion = "";
    String mFesBgmConfVersion = "";
    String mStopBgmConfVersion = "";
    String mLocalPushMessageVersion = "";
    String mTownBgmConfVersion = "";
    String mRouteBgmConfVersion = "";
    String mRankingBgmConfVersion = "";
    String mMissionBgmConfVersion = "";
    String mFailedBgmConfVersion = "";
    /**
     * Filled by loadAppStartData or the setters and written by saveAppStartData; getUA reloads
     * them, so any value that was not saved is dropped there.
     */
    String mSnsId = "";
    String mAppStartTime = "";

	/****************************************************************
	 * Prefarencesに保存しているキーを設定
	 ****************************************************************/
    public static final String PREFERENCE_KEY_CALLBACKURL = "CallbackUrl";
    /**
     * Stored in the same login preference file as the callback URL, and, like it, written only
     * while the stored value is empty.
     */
    public static final String PREFERENCE_KEY_COOKIE = "Cookie";
    private static final String PREFERENCE_KEY_APP_START_TIME = "AppStartTime";
    /**
     * Shares the string "SnsId" with PREFERENCE_KEY_RECOVERY_SNSID, but the two are used in
     * separate preference files (app start data and recovery), so they do not overwrite each
     * other.
     */
    private static final String PREFERENCE_KEY_APP_SNS_ID = "SnsId";
    private static final String PREFERENCE_KEY_RECOVERY_STATUS = "Status";
    private static final String PREFERENCE_KEY_RECOVERY_CONFIRM = "ConfirmStatus";
    private static final String PREFERENCE_KEY_RECOVERY_SNSID = "SnsId";
    private static final String PREFERENCE_KEY_DOWNLOAD_VERSION = "DownloadVersion";
    private static final String PREFERENCE_KEY_SETTING_VERSION = "SettingVersion";
    private static final String PREFERENCE_KEY_ALBUM_BGM_COF_VERSION = "AlbumBgmConfVersion";
    private static final String PREFERENCE_KEY_FES_BGM_COF_VERSION = "FesBgmConfVersion";
    private static final String PREFERENCE_KEY_STOP_BGM_CONF_VERSION = "StopBgmConfVersion";
    private static final String PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION = "LocalPushMessageVersion";
    private static final String PREFERENCE_KEY_TOWN_KEYWORDS_VERSION = "TownBgmConfVersion";
    private static final String PREFERENCE_KEY_ROUTE_KEYWORDS_VERSION = "RouteBgmConfVersion";
    private static final String PREFERENCE_KEY_RANKING_KEYWORDS_VERSION = "RankingBgmConfVersion";
    private static final String PREFERENCE_KEY_MISSION_KEYWORDS_VERSION = "MissionBgmConfVersion";
    private static final String PREFERENCE_KEY_FAILED_KEYWORDS_VERSION = "FailedBgmConfVersion";
    private static final String PREFERENCE_KEY_POPUP_ID = "PopupIds";
    /**
     * Holds a long with an absolute epoch-millisecond time, not a duration; see
     * saveStaminaRecovery.
     */
    private static final String PREFERENCE_KEY_RECOVERY_TIME = "RecoveryTime";
    /**
     * Holds a decimal string of epoch milliseconds, which checkPopupBannerRead parses with
     * Long.parseLong.
     */
    private static final String PREFERENCE_KEY_POPUP_READ_DATE = "PopupReadDate";
    /**
     * Holds an int slider value; getProgress falls back to 100 when it is absent.
     */
    private static final String PREFERENCE_KEY_VOLUME = "Volume";


    public JsgCommonHelper(Context context){
    	mContext = context;
    }


	/****************************************************************
	 * 初回起動確認処理
	 ****************************************************************/
    public boolean checkFirstLogin(){
    	// Stays true until saveCallbackUrl has stored a non-empty URL; an empty stored string
    	// still counts as a first login.
    	boolean returnValue = true;

    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);

    	// An absent key reads as "", so it is treated the same as a missing login.
    	String callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");
    	if(callbackUrl.length() != 0){
    		returnValue = false;
    	}

    	return returnValue;
    }


	/****************************************************************
	 * Startのurlを取得
	 ****************************************************************/
    public String getStartUrl(){
    	String callbackUrl = "";

    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);

    	// Returns "" when no callback URL has been saved yet.
    	callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");

    	return callbackUrl;
    }


	/****************************************************************
	 * CallbackUrl保存
	 * @param url
	 ****************************************************************/
    public void saveCallbackUrl(String url){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);

    	// The write happens only when nothing is stored, so the first saved URL wins and later
    	// calls leave it unchanged; clearPreferences on the login file allows a new one.
    	String callbackUrl = pref.getString(PREFERENCE_KEY_CALLBACKURL, "");
    	if(callbackUrl.length() == 0){
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(PREFERENCE_KEY_CALLBACKURL, url);
    		// commit writes synchronously, so the value is on disk when this method returns.
    		editor.commit();
    	}
    }


	/****************************************************************
	 * Cookie保存
	 * @param cookie
	 ****************************************************************/
    public void saveCookie(String cookie){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);


    	// Same first-value-wins rule as saveCallbackUrl: once a cookie string is stored, later
    	// calls do nothing.
    	String loadCookie = pref.getString(PREFERENCE_KEY_COOKIE, "");
    	if(loadCookie.length() == 0){
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(PREFERENCE_KEY_COOKIE, cookie);
    		editor.commit();
    	}
    }


	/****************************************************************
	 * WebviewのCookie保存
	 * @param url
	 ****************************************************************/
    public void saveWebviewCookie(String url){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_login), Context.MODE_PRIVATE);


    	// Shares the Cookie key with saveCookie, so whichever of the two runs first fixes the
    	// stored cookie.
    	String loadCookie = pref.getString(PREFERENCE_KEY_COOKIE, "");
    	if(loadCookie.length() == 0){
    		// CookieManager returns the WebView cookies it currently holds for this URL, joined
    		// into one header-style string, or null when it has none.
    		String saveCookie = CookieManager.getInstance().getCookie(url);
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(PREFERENCE_KEY_COOKIE, saveCookie);
    		editor.commit();
    	}
    }

	/****************************************************************
	 * データのクリア
	 ****************************************************************/
    private void init(){
        // Called by loadRecoveryData before it reads, so no old in-memory value survives the load.
        mDataRecoveryStatus = "";
        mDataRecoveryConfirmStatus = "";
        mDataRecoverySnsId = "";
    }


	/****************************************************************
	 * ダウンロード関連のデータのクリア
	 ****************************************************************/
    private void downloadInit(){
    	// Resets every version field that loadDownloadVersion reads next.
    	mDownloadVersion = "";
    	mSettingVersion = "";
    	mAlbumBgmConfVersion = "";
    	mFesBgmConfVersion = "";
    	mStopBgmConfVersion = "";
    	mLocalPushMessageVersion = "";
    	mTownBgmConfVersion = "";
    	mRouteBgmConfVersion = "";
    	mRankingBgmConfVersion = "";
    	mMissionBgmConfVersion = "";
    	mFailedBgmConfVersion = "";
    }


	/****************************************************************
	 * アプリ立ち上げ関連のデータのクリア
	 ****************************************************************/
    private void appStartDataInit(){
    	// Resets only the two app start fields; recovery and download fields are left as they are.
    	mSnsId = "";
    	mAppStartTime = "";
    }


	/****************************************************************
	 * データ取得系処理
	 ****************************************************************/
	/****************************************************************
	 * データ復帰のステータス取得
	 ****************************************************************/
    public String getStatus(){
    	// Returns the in-memory value: "" until loadRecoveryData or setStatus has run, even if the
    	// preference file holds a value.
    	return this.mDataRecoveryStatus;
    }

	/****************************************************************
	 * データ復帰のコンファーム取得
	 ****************************************************************/
    public String getConfirmStatus(){
    	return this.mDataRecoveryConfirmStatus;
    }

	/****************************************************************
	 * データ復帰のSNS_ID取得
	 ****************************************************************/
    public String getRecoverySnsId(){
    	return this.mDataRecoverySnsId;
    }

	/****************************************************************
	 * Downloadのバージョン取得
	 ****************************************************************/
    public String getDownloadVersion(){
    	// Reflects the last loadDownloadVersion or setDownloadVersion on this instance, not the
    	// preference file directly.
    	return this.mDownloadVersion;
    }

	/****************************************************************
	 * Settingのバージョン取得
	 ****************************************************************/
    public String getSettingVersion(){
    	return this.mSettingVersion;
    }

	/****************************************************************
	 * AlbumBgmConfのバージョン取得
	 ****************************************************************/
    public String getAlbumBgmConfVersion(){
    	return this.mAlbumBgmConfVersion;
    }

	/****************************************************************
	 * FesBgmConfのバージョン取得
	 ****************************************************************/
    public String getFesBgmConfVersion(){
    	return this.mFesBgmConfVersion;
    }

	/****************************************************************
	 * StopBgmConfのバージョン取得
	 ****************************************************************/
    public String getStopBgmConfVersion(){
    	return this.mStopBgmConfVersion;
    }

	/****************************************************************
	 * LocalPushMessageのバージョン取得
	 ****************************************************************/
    public String getLocalPushMessageVersion(){
    	return this.mLocalPushMessageVersion;
    }

	/****************************************************************
	 * TownKeyWordsのバージョン取得
	 ****************************************************************/
    public String getTownBgmConfVersion(){
    	return this.mTownBgmConfVersion;
    }

	/****************************************************************
	 * RouteKeyWordsのバージョン取得
	 ****************************************************************/
    public String getRouteBgmConfVersion(){
    	return this.mRouteBgmConfVersion;
    }

	/****************************************************************
	 * RankingKeyWordsのバージョン取得
	 ****************************************************************/
    public String getRankingBgmConfVersion(){
    	return this.mRankingBgmConfVersion;
    }

	/****************************************************************
	 * MissionKeyWordsのバージョン取得
	 ****************************************************************/
    public String getMissionBgmConfVersion(){
    	return this.mMissionBgmConfVersion;
    }

	/****************************************************************
	 * FailedKeyWordsのバージョン取得
	 ****************************************************************/
    public String getFailedBgmConfVersion(){
    	return this.mFailedBgmConfVersion;
    }

	/****************************************************************
	 * SnsIdの取得
	 ****************************************************************/
    public String getAppSnsId(){
    	// Called by getUA right after loadAppStartData, so in the user-agent it always shows the
    	// stored value.
    	return this.mSnsId;
    }


	/****************************************************************
	 * アプリ起動時間の取得
	 ****************************************************************/
    public String getAppStartTime(){
    	return this.mAppStartTime;
    }


	/****************************************************************
	 * データ設定系処理
	 ****************************************************************/
	/****************************************************************
	 * SnsIdの設定
	 ****************************************************************/
    public void setAppSnsId(String snsId){
        // Changes memory only; call saveAppStartData before getUA, because getUA reloads from
        // preferences and would drop this value.
        this.mSnsId = snsId;
    }


	/****************************************************************
	 * アプリ起動時間設定
	 ****************************************************************/
    public void setAppStartTime(String appStartTime){
        this.mAppStartTime = appStartTime;
    }


	/****************************************************************
	 * データ復帰のステータス設定
	 ****************************************************************/
    public void setStatus(String status){
        // Changes memory only; saveRecoveryData persists it.
        this.mDataRecoveryStatus = status;
    }

	/****************************************************************
	 * データ復帰のコンファーム設定
	 ****************************************************************/
    public void setConfirmStatus(String confirmStatus){
    	this.mDataRecoveryConfirmStatus = confirmStatus;
    }

	/****************************************************************
	 * データ復帰のSNS_ID設定
	 ****************************************************************/
    public void setRecoverySnsId(String recoverySnsId){
    	this.mDataRecoverySnsId = recoverySnsId;
    }

	/****************************************************************
	 * Downloadのバージョン設定
	 ****************************************************************/
    public void setDownloadVersion(String downloadVersion){
    	// Changes memory only; saveDownloadVersion persists it.
    	this.mDownloadVersion = downloadVersion;
    }

	/****************************************************************
	 * Settingのバージョン設定
	 ****************************************************************/
    public void setSettingVersion(String settingVersion){
    	this.mSettingVersion = settingVersion;
    }

	/****************************************************************
	 * AlbumBgmConfのバージョン設定
	 ****************************************************************/
    public void setAlbumBgmConfVersion(String albumBgmConfVersion){
    	this.mAlbumBgmConfVersion = albumBgmConfVersion;
    }

	/****************************************************************
	 * FesBgmConfのバージョン設定
	 ****************************************************************/
    public void setFesBgmConfVersion(String fesBgmConfVersion){
    	this.mFesBgmConfVersion = fesBgmConfVersion;
    }

	/****************************************************************
	 * StopBgmConfのバージョン設定
	 ****************************************************************/
    public void setStopBgmConfVersion(String stopBgmConfVersion){
    	this.mStopBgmConfVersion = stopBgmConfVersion;
    }

	/****************************************************************
	 * LocalPushMessageのバージョン設定
	 ****************************************************************/
    public void setLocalPushMessageVersion(String localPushMessageVersion){
    	this.mLocalPushMessageVersion = localPushMessageVersion;
    }

	/****************************************************************
	 * TownKeyWordsのバージョン設定
	 ****************************************************************/
    public void setTownBgmConfVersion(String townBgmConfVersion){
    	this.mTownBgmConfVersion = townBgmConfVersion;
    }

	/****************************************************************
	 * RouteKeyWordsのバージョン設定
	 ****************************************************************/
    public void setRouteBgmConfVersion(String routeBgmConfVersion){
    	this.mRouteBgmConfVersion = routeBgmConfVersion;
    }

	/****************************************************************
	 * RankingKeyWordsのバージョン設定
	 ****************************************************************/
    public void setRankingBgmConfVersion(String rankingBgmConfVersion){
    	this.mRankingBgmConfVersion = rankingBgmConfVersion;
    }

	/****************************************************************
	 * MissionKeyWordsのバージョン設定
	 ****************************************************************/
    public void setMissionBgmConfVersion(String missionBgmConfVersion){
    	this.mMissionBgmConfVersion = missionBgmConfVersion;
    }

	/****************************************************************
	 * FailedKeyWordsのバージョン設定
	 ****************************************************************/
    public void setFailedBgmConfVersion(String failedBgmConfVersion){
    	this.mFailedBgmConfVersion = failedBgmConfVersion;
    }



	/****************************************************************
	 * 保存・読み込み処理
	 ****************************************************************/
	/****************************************************************
	 * データ復帰のデータ保存処理
	 ****************************************************************/
    public void saveRecoveryData(){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_recovery), Context.MODE_PRIVATE);

        // All three keys are written in one edit, so a committed file holds a consistent set of
        // values.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_RECOVERY_STATUS, getStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_CONFIRM, getConfirmStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_SNSID, getRecoverySnsId());

        // The boolean that commit returns is ignored, so a failed write goes unreported.
        editor.commit();
    }

	/****************************************************************
	 * バージョンデータ保存処理
	 ****************************************************************/
    public void saveDownloadVersion(){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_download), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Every version field is written, including "", so a field never loaded or set overwrites
        // its stored value with an empty string.
        editor.putString(PREFERENCE_KEY_DOWNLOAD_VERSION, getDownloadVersion());
        editor.putString(PREFERENCE_KEY_SETTING_VERSION, getSettingVersion());
        editor.putString(PREFERENCE_KEY_ALBUM_BGM_COF_VERSION, getAlbumBgmConfVersion());
        editor.putString(PREFERENCE_KEY_FES_BGM_COF_VERSION, getFesBgmConfVersion());
        editor.putString(PREFERENCE_KEY_STOP_BGM_CONF_VERSION, getStopBgmConfVersion());
        editor.putString(PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION, getLocalPushMessageVersion());
        editor.putString(PREFERENCE_KEY_TOWN_KEYWORDS_VERSION, getTownBgmConfVersion());
        editor.putString(PREFERENCE_KEY_ROUTE_KEYWORDS_VERSION, getRouteBgmConfVersion());
        editor.putString(PREFERENCE_KEY_RANKING_KEYWORDS_VERSION, getRankingBgmConfVersion());
        editor.putString(PREFERENCE_KEY_MISSION_KEYWORDS_VERSION, getMissionBgmConfVersion());
        editor.putString(PREFERENCE_KEY_FAILED_KEYWORDS_VERSION, getFailedBgmConfVersion());
        editor.commit();
    }



	/****************************************************************
	 * (Preferenceに保存している場合)データ復帰のデータ読み込み処理
	 ****************************************************************/
    public void loadRecoveryData(){
        // Clears the fields first, then reads each key with "" as the default, so missing keys
        // leave empty strings and never null.
        this.init();
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_recovery), Context.MODE_PRIVATE);
        mDataRecoveryStatus = pref.getString(PREFERENCE_KEY_RECOVERY_STATUS, "");
        mDataRecoveryConfirmStatus = pref.getString(PREFERENCE_KEY_RECOVERY_CONFIRM, "");
        mDataRecoverySnsId = pref.getString(PREFERENCE_KEY_RECOVERY_SNSID, "");
    }


	/****************************************************************
	 * (Preferenceに保存している場合)バージョンデータ読み込み処理
	 ****************************************************************/
    public void loadDownloadVersion(){
        // Same clear-then-read pattern as loadRecoveryData, across all eleven version keys.
        this.downloadInit();
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_download), Context.MODE_PRIVATE);
        mDownloadVersion = pref.getString(PREFERENCE_KEY_DOWNLOAD_VERSION, "");
        mSettingVersion = pref.getString(PREFERENCE_KEY_SETTING_VERSION, "");
        mAlbumBgmConfVersion = pref.getString(PREFERENCE_KEY_ALBUM_BGM_COF_VERSION, "");
        mFesBgmConfVersion = pref.getString(PREFERENCE_KEY_FES_BGM_COF_VERSION, "");
        mStopBgmConfVersion = pref.getString(PREFERENCE_KEY_STOP_BGM_CONF_VERSION, "");
        mLocalPushMessageVersion = pref.getString(PREFERENCE_KEY_LOCAL_PUSH_MESSAGE_VERSION, "");
        mTownBgmConfVersion = pref.getString(PREFERENCE_KEY_TOWN_KEYWORDS_VERSION, "");
        mRouteBgmConfVersion = pref.getString(PREFERENCE_KEY_ROUTE_KEYWORDS_VERSION, "");
        mRankingBgmConfVersion = pref.getString(PREFERENCE_KEY_RANKING_KEYWORDS_VERSION, "");
        mMissionBgmConfVersion = pref.getString(PREFERENCE_KEY_MISSION_KEYWORDS_VERSION, "");
        mFailedBgmConfVersion = pref.getString(PREFERENCE_KEY_FAILED_KEYWORDS_VERSION, "");
    }


	/****************************************************************
	 * アプリ起動に必要な情報を保存
	 ****************************************************************/
    public void saveAppStartData(){
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_app_start_data), Context.MODE_PRIVATE);

        // Writes the SNS id and start time together; loadAppStartData reads back the same two
        // keys.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY_APP_SNS_ID, getAppSnsId());
        editor.putString(PREFERENCE_KEY_APP_START_TIME, getAppStartTime());
        editor.commit();
    }


	/****************************************************************
	 * アプリ起動に必要な情報を読み込み
	 ****************************************************************/
    public void loadAppStartData(){
        // Called by getUA as well, so any call to getUA replaces both in-memory app start fields
        // with their stored values.
        this.appStartDataInit();
    	SharedPreferences pref =
        		mContext.getSharedPreferences(
        				mContext.getString(R.string.preference_name_app_start_data), Context.MODE_PRIVATE);
        mSnsId = pref.getString(PREFERENCE_KEY_APP_SNS_ID, "");
        mAppStartTime = pref.getString(PREFERENCE_KEY_APP_START_TIME, "");
    }

	/****************************************************************
	 * 既読のポップアップバナーを保存
	 ****************************************************************/
    public void savePopupIds(String popupIds){
        SharedPreferences pref =
                mContext.getSharedPreferences(
                        mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // The ID list string is stored exactly as given; its format is decided by the callers, and
        // this call overwrites any earlier list.
        editor.putString(PREFERENCE_KEY_POPUP_ID, popupIds);
        editor.commit();
    }


	/**
	 * 表示済のポップアップバナーのIDを取得
	 * @return
	 */
	public String getPopupIds(){
		// Reads straight from the popup banner file and returns "" when nothing has been saved.
		return mContext.getSharedPreferences(
				mContext.getString(R.string.preference_name_popup_bannaer),
				Context.MODE_PRIVATE).getString(PREFERENCE_KEY_POPUP_ID, "");
	}

	/****************************************************************
	 * ポップアップバナーの既読日時を保存
	 ****************************************************************/
    public void savePopupReadDate(String popupReadDate){
        SharedPreferences pref =
                mContext.getSharedPreferences(
                        mContext.getString(R.string.preference_name_popup_bannaer), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // The string must be decimal epoch milliseconds, since checkPopupBannerRead parses it as a
        // long; other text makes that parse throw.
        editor.putString(PREFERENCE_KEY_POPUP_READ_DATE, popupReadDate);
        editor.commit();
    }


	/**
	 * 表示済のポップアップバナーの既読日時を取得
	 * @return
	 */
	public String getPopupReadDate(){
		return mContext.getSharedPreferences(
				mContext.getString(R.string.preference_name_popup_bannaer),
				Context.MODE_PRIVATE).getString(PREFERENCE_KEY_POPUP_READ_DATE, "");
	}

	/****************************************************************
	 * スタミナの回復時間を保存
	 ****************************************************************/
    public void saveStaminaRecovery(long staminaRecoveryTime){
    	// The current time is taken first and the duration is added to it, so the stored value is
    	// the moment recovery completes.
    	long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences pref =
                mContext.getSharedPreferences(
                        mContext.getString(R.string.preference_name_stamina_recovery), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // staminaRecoveryTime must be in milliseconds for the sum to be an epoch time; for
        // example, 600000 stores a time ten minutes from now.
        editor.putLong(PREFERENCE_KEY_RECOVERY_TIME, currentTimeMillis + staminaRecoveryTime);
        editor.commit();
    }


	/**
	 * スタミナの回復時間を取得
	 * @return
	 */
	public long getStaminaRecovery(){
		// Returns 0 when nothing was saved, which is earlier than any current time.
		long staminaRecoveryTime = mContext.getSharedPreferences(
				mContext.getString(R.string.preference_name_stamina_recovery),
				Context.MODE_PRIVATE).getLong(PREFERENCE_KEY_RECOVERY_TIME, 0L);

		return staminaRecoveryTime;
	}


	/** 音量を保存
	 * @param progress
	 */
	public void saveProgress(int progress){
		SharedPreferences pref =
                mContext.getSharedPreferences(
                        mContext.getString(R.string.preference_name_bgm), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // The slider value is stored as given, with no range check.
        editor.putInt(PREFERENCE_KEY_VOLUME, progress);
        editor.commit();
    }


	/**
	 * 保存している音量を取得
	 * @return
	 */
	public int getProgress() {
		// Defaults to 100, which getVolume maps to 1.0 full volume.
		return mContext.getSharedPreferences(
				mContext.getString(R.string.preference_name_bgm),
				Context.MODE_PRIVATE).getInt(PREFERENCE_KEY_VOLUME, 100);
	}


	/**
	 * プログレスバーの値をfloatにして返す
	 * @param :int
	 * @return :float
	 */
	public float getVolume(int progress){
		// Scales a 0 to 100 slider value to 0.0 to 1.0; for example, 50 gives 0.5, and values
		// outside the range are not clamped.
		return progress * 0.01f;
	}



	/******************************************************
	 * 文字列に特定の文字列が存在するか検索し、その値を取得する
	 * @param value
	 * @param key_name
	 ******************************************************/
	public String get_parameter(String value, String key_name){
		String returnValue = "";
		String item = "&" ;
		String[] param_split ;
		// count is the number of '&' pieces minus one, taken on the full string before its first
		// character is dropped; "?a=1" gives 0 and "?a=1&b=2" gives 1.
		int count = 0;

		//検索する&の個数取得
		count = value.split(item).length-1;
		//取り扱いやすいように、Stringの最初の文字を削除
		value = value.substring(1);

		//文字列.startsWithは大文字と小文字を区別
		if(count != 0){//splitを使用しても大丈夫
			// value must be non-empty, because its first character (such as '?') is removed
			// without being checked, and on an empty string the earlier substring(1) throws.
			param_split = value.split(item);
			for(int i = 0 ;i < param_split.length;i++){
				// Example: "?a=1&b=2" with key "b" gives "2". The first entry named key_name
				// wins. Absent keys give "".
				if(param_split[i].startsWith(key_name + "=")){
					returnValue = param_split[i].replace(key_name + "=", "");
					break;
				}
			}
		} else {//split使用できない場合
			// With no '&' the whole remainder is one pair, so "?a=1" with key "a" gives "1", and
			// any other key gives "".
			if(value.startsWith(key_name + "=")){
				returnValue = value.replace(key_name + "=", "");
			}
		}
		return returnValue;
	}


	/**
	 * JSON形式の文字列に特定の文字列が存在するか検索し、その値を取得する
	 * @param value
	 * @param Key_name
	 * @return
	 */
	public String get_json_parameter(String value, String Key_name){
		// Only flat objects are handled: braces and quotes are stripped and the text is split on
		// commas, so values that contain commas or colons come back cut off.
		String returnValue = "";
		String item = "," ;
		String[] param_split ;

		try{
			//特殊なものから削除
			value = value.replace("{", "");
			value = value.replace("}", "");
			// replaceAll takes a regex, but a lone double quote has no special meaning there, so
			// every quote is removed; {"a":"1","b":"2"} becomes a:1,b:2.
			value = value.replaceAll("\"", "");
		} catch(IllegalArgumentException e) {
			//発生しない
		} catch(Exception e) {
			// Any exception other than IllegalArgumentException is wrapped and rethrown unchecked.
			throw new RuntimeException(e);
		}

		if(-1 != value.indexOf(',')){//split使用できる場合(検索値が含まれてる場合)
			param_split = value.split(item);
			// There is no break here, so when the key appears several times, the last one wins.
			// The key must be followed by ":", so "a" does not match "ab:3".
			for(int i = 0 ;i < param_split.length;i++){
				if(param_split[i].startsWith(Key_name + ":")){
					// Everything after the "key:" prefix is returned as-is, so in a:1,b:2 key "b"
					// gives "2" and surrounding spaces are kept.
					returnValue = param_split[i].substring(Key_name.length()+1);
				}
			}
		}else{
			// Without a comma the text is a single pair, so {"a":"1"} with key "a" gives "1".
			if(value.startsWith(Key_name + ":")){
				returnValue = value.substring(Key_name.length()+1);
				}
		}
		return returnValue;
	}


	/**
	 * UA情報を取得
	 */
	public String getUA(){

		// Reloads the app start data so that OpensocialOwnerId uses the stored SNS id; this
		// replaces both in-memory app start fields.
		loadAppStartData();
		final String android_version = android.os.Build.VERSION.RELEASE;

		// The device type is "Tablet" when checkIsTablet passes and "Mobile" otherwise.
		boolean blnTabletCheck = checkIsTablet();
		String model = "Mobile";
		if(blnTabletCheck){
			model = "Tablet";
		}else{
			model = "Mobile";
		}

		// A debug_flag resource of exactly "1" selects test_app_id; any other value selects
		// app_id.
		final String os_app_id = mContext.getString(R.string.debug_flag).equals("1") ?
				mContext.getString(R.string.test_app_id) : mContext.getString(R.string.app_id);

		// The string starts with "; " and ends with ";", a series of "; Name/value" fields; the
		// telephony value is the SIM operator code and may be empty when there is no SIM.
		final String ua =
			  "; Android " + android_version
			+ "; VoltageWebviewAndroid/" + getVersionCode()
			+ "; DeviceName/" + android.os.Build.MODEL
			+ "; DeviceType/" + model
			+ "; TelService/" + getTelephonyService()
			+ "; OpensocialOwnerId/" + getAppSnsId()
			+ "; AppId/" + os_app_id
			+ "; Locale/" + getLocale()
			+ "; CountryCode/" + getCountry() + ";";

		return ua;
	}


	/**
	 * アプリのバージョン番号を取得
	 * @return
	 */
    public String getVersionCode() {
    	// Stays 0 if the package lookup fails, so the result is "0" and not an exception.
    	int versionCode = 0;
    	PackageManager packageManager = mContext.getPackageManager();

    	try {
			// versionCode is the integer build number from the manifest, not the version name
			// string.
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return String.valueOf(versionCode);
    }


	/**
	 * 通信キャリア取得
	 */
	public String getTelephonyService() {
		// getSimOperator gives the SIM's MCC and MNC digits, or an empty string when no SIM is
		// ready.
		TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getSimOperator();
	}


	/**
	 * 端末キー取得
	 * @return
	 */
	public String getTerminalKey(){
		// Joins IMSI, IMEI, hardware serial and Android ID with '_', after turning each null into
		// "".
		String terminalKey = "";
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi   = manager.getSubscriberId();
		String imei   = manager.getDeviceId();
		String serial = android.os.Build.SERIAL;
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		//null排除
		if(imsi == null)   imsi   = "";
		if(imei == null)   imei   = "";
		if(serial == null) serial = "";
		if(androidId == null) androidId = "";

		// Empty parts are skipped only until the key is non-empty; after that each later part adds
		// "_" plus its value even when empty. IMSI "I", IMEI "", serial "S", Android ID "A" gives
		// "I__S_A".
		terminalKey = imsi;
		if(terminalKey.isEmpty()){
			terminalKey = imei;
		}else{
			terminalKey += "_" + imei;
		}
		if(terminalKey.isEmpty()){
			terminalKey = serial;
		}else{
			terminalKey += "_" + serial;
		}
		if(terminalKey.isEmpty()){
			terminalKey = androidId;
		}else{
			terminalKey += "_" + androidId;
		}

		return terminalKey;
	}


	/**
	 * 文字列にリンクが存在するか検索し、その値を取得する
	 */
	public String get_link_value(String value,String key_name){
		String returnValue = "";
		String item = "@" ;
		// Any '@' characters in the key are removed, so "@b" and "b" look up the same entry.
		String key_name_tmp = key_name.replace("@", "");
		// As in get_parameter, count is the number of '@' pieces minus one on the full string, and
		// the first character is dropped without being checked, so value must be non-empty.
		int count = 0;
		String[] param_split;

		//検索する@の個数取得
		count = value.split(item).length-1;
		//取り扱いやすいように、Stringの最初の文字を削除
		value = value.substring(1);

		if(count != 0){//splitを使用しても大丈夫
			// For "@a=1@b=2" with key "@b" the remainder "a=1@b=2" splits into "a=1" and "b=2",
			// and the result is "2".
			param_split = value.split(item);
			for(int i = 0 ;i < param_split.length;i++){
				// Tokens match on the key prefix alone, with no '=' required, so the first token
				// that starts with the key is used and "key=" is then removed from it.
				if(param_split[i].startsWith(key_name_tmp)){
					returnValue = param_split[i].replace(key_name_tmp + "=", "");
					break;
				}
			}
		} else {//split使用できない場合
			// With only one entry the key may appear anywhere in the remainder, and "key=" is
			// removed wherever it occurs.
			if(-1 != value.indexOf(key_name_tmp)){
				returnValue = value.replace(key_name_tmp + "=", "");
			}
		}
		return returnValue;
	}

	/**
	 * ポップアップバナー表示可能か(AM4:00とPM4:00を基準として).
	 * 直近の基準以降に表示済みならポップアップバナーは表示できないようにする
	 * @return
	 */
	public boolean checkPopupBannerRead(){
		// Returns true (the banner may show) when no read time is stored; otherwise it compares
		// the stored read time with the latest 4:00 or 16:00 boundary.
		boolean returnValue = true;

        // The stored value must be decimal epoch milliseconds, or Long.parseLong throws
        // NumberFormatException.
        String popupRead_ms = getPopupReadDate();
        if(!popupRead_ms.equals("")){//表示したポップアップがあれば
        	// 以前にポップアップが表示された時間
        	long lPopupReadTime = Long.parseLong(popupRead_ms);

        	// ポップアップバナーの既読時刻
        	Date popupReadDate = new Date();
        	popupReadDate.setTime(lPopupReadTime);
        	Calendar eachread = Calendar.getInstance();
        	eachread.setTime(popupReadDate);

        	// 現在の時刻を取得
    	  	Date now_date = new Date();
        	Calendar now	 = Calendar.getInstance();
        	now.setTime(now_date);

    	    //POP_UP_BANNER_FIRST_RESET(AM４時, PM ４時)による日付の取得
    	    //リセットするかを確認する値
    	    Calendar firstResetCal = Calendar.getInstance();
    	    Calendar secondResetCal = Calendar.getInstance();
    	    // Both boundaries fall on today's date, taken from now, at the reset hour with minutes
    	    // and seconds set to zero; the milliseconds field keeps the current value from
    	    // getInstance.
    	    firstResetCal.set(now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DATE),POP_UP_BANNER_FIRST_RESET    ,0,0);
    	    secondResetCal.set(now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DATE),POP_UP_BANNER_SECOND_RESET    ,0,0);

    	    //現在のリセット時刻
    	    Calendar currentResetTime = Calendar.getInstance();

    	    //今がAM4時からPM4時の間なら
    	    if(now.after(firstResetCal) && now.before(secondResetCal)){
    	    	// Between 4:00 and 16:00 the latest boundary is today at 4:00; for example, at
    	    	// 10:00 a read at 5:00 blocks the banner and a read at 3:00 does not.
    	    	currentResetTime = firstResetCal;
    	    }else{
    	    	// From 16:00 on, the latest boundary is today at 16:00.
    	    	currentResetTime = secondResetCal;

    	    	if(now.before(firstResetCal)){
    	    		// Before 4:00 the latest boundary is yesterday at 16:00; for example, at 2:00
    	    		// a read at 20:00 the day before still blocks the banner.
    	    		currentResetTime.add(Calendar.DATE, -1);
    	    	}
    	    }

    	    //リセット時刻以降に既読なら
    	    if(eachread.after(currentResetTime)){
    	    	// A read time strictly after the boundary means the banner was already shown in
    	    	// the current window, so the method returns false.
    	    	returnValue = false;
    	    }
        }

		return returnValue;
	}

	/**
	 * タブレットか判断
	 * @return
	 */
	public boolean checkIsTablet() {
	    boolean result = false;

        Resources r = mContext.getResources();
        // smallestScreenWidthDp does not change with rotation, so a device gives the same answer
        // in portrait and landscape.
        int size =  r.getConfiguration().smallestScreenWidthDp;

        // タブレット判定サイズを最小幅600dp以上とする
        if (600 <= size) {
            result = true;
        }

	    return result;
	}

	/****************************************************************
	 * プリファレンスをクリア
	 ****************************************************************/
	public void clearPreferences(String preferenceName){
		SharedPreferences pref;
		try{
			// Here the file name is taken as given, not from a string resource, so the caller must
			// pass the actual preference file name.
			pref =	mContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

	        SharedPreferences.Editor editor = pref.edit();
	        editor.clear();
	        // Exceptions in lookup, clear or commit are swallowed, so a failure leaves the file
	        // unchanged and nothing is reported.
	        editor.commit();
		}catch(Exception e){
			//例外は無視する
		}
	}

	/****************************************************************
	 * キーワードpatternのリストからurlに含まれているかチェックする
	 * @param keyWordList
	 * @param url
	 * @return
	 ****************************************************************/
	public boolean checkKeyWordList(ArrayList<String> keyWordList, String url){
		boolean result = false;

		// A null list returns false without checking anything.
		if(keyWordList != null){
			for(String keyword : keyWordList){
				// An entry equal to "NULL" in any letter case ends the scan, so entries after it
				// are never checked.
				if(keyword.equalsIgnoreCase("NULL")){
					break;
				}
				// The scan stops at the first keyword that matches, and list order decides which
				// one that is.
				if(checkKeyword(keyword, url)){
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/****************************************************************
	 * キーワードpatternがurlに含まれているかチェックする
	 * @param keyword
	 * @param url
	 * @return
	 ****************************************************************/
	public boolean checkKeyword(String keyword, String url){
		//マッチングパターンの設定
		Pattern pattern = Pattern.compile(keyword);
		//マッチング処理
		Matcher match = pattern.matcher(url);

		// Each keyword is a regex and find matches it anywhere in the URL; "/town/" matches
		// "a/town/b", and an invalid pattern throws PatternSyntaxException.
		return match.find();
	}

	/****************************************************************
	 * 日付のフォーマットを作成
	 ****************************************************************/
	public SimpleDateFormat getDateFormat(String format) {
		// Locale.ENGLISH keeps digits and month names in English whatever the device locale is; a
		// new formatter is built on each call.
		return new SimpleDateFormat(format, Locale.ENGLISH);
	}

	/**
	 * ロケールの取得
     */
	public String getLocale() {

		Locale loc = mContext.getResources().getConfiguration().locale;
		// Locale.toString joins language and country with '_', as in "en_US", or gives only the
		// language when there is no country.
		return loc.toString();
	}

	/**
	 * 国名の取得
     */
	public String getCountry() {

		Locale loc = mContext.getResources().getConfiguration().locale;
		// Returns the country code, which is empty when the configured locale has no country.
		return loc.getCountry();
	}

	/**
	 * Deviceの時刻を取得
     */
	public String getDeviceTime() {
		Date date = new Date();
		// The quoted '-' and ':' are literal text; the result is a 24-hour date and time in the
		// device time zone, for example "yyyy-MM-dd HH:mm:ss" in shape.
		SimpleDateFormat dateFormat = getDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss");
		return dateFormat.format(date);
	}

	/**
	 * 現在時刻のタイムスタンプの取得
     */
	public String getTimeStamp() {
		Date date = new Date();
		// This gives the same fields as getDeviceTime but as fourteen digits with no separators,
		// so the result sorts in time order as text.
		SimpleDateFormat dateFormat = getDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(date);
	}

}

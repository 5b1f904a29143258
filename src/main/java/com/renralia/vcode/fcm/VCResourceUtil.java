/*
 * Resolves resources of the host app by name and reads entries from its manifest meta-data. IDs
 * come from Resources.getIdentifier in the app's own package, which yields 0 when no resource of
 * that name and type exists; the string getters pass that ID on to getString. The meta-data
 * readers return the caller's default when the key is absent or the package lookup fails.
 */
package com.renralia.vcode.fcm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class VCResourceUtil {
	
	// リソースID取得させるキーの種類
	private static final String KEY_APP_NAME = "app_name";
	private static final String KEY_DRAWABLE = "drawable";
	private static final String KEY_COLOR = "color";
	private static final String KEY_STRING = "string";
	
	/**
	 * アプリ名のリソースID取得
	 */
	public static int getAppNameId(Context context) {
		Resources r = context.getResources();
		// VCFirebaseMessagingService uses this ID as the notification ID for every message.
		return r.getIdentifier(VCResourceUtil.KEY_APP_NAME,VCResourceUtil.KEY_STRING,context.getPackageName());
	}
	
	/**
	 * アプリ名取得
	 */
	public static String getAppNameString(Context context) {
		Resources r = context.getResources();
		return r.getString(VCResourceUtil.getAppNameId(context));
	}
	
	/**
	 * ステータスバーアイコン用アイコンID取得
	 */
	public static Integer getSmallIconID(final Context context, final String iconID) {
		Resources r = context.getResources();
		// The int ID is boxed, and is 0 when no drawable of that name exists.
		return r.getIdentifier(iconID, VCResourceUtil.KEY_DRAWABLE, context.getPackageName());
	}
	
	/**
	 * 色ID取得
	 */
	public static Integer getColorID(final Context context, final String colorName) {
		Resources r = context.getResources();
		return r.getIdentifier(colorName, VCResourceUtil.KEY_COLOR, context.getPackageName());
	}

	/**
	 * リソースID取得
	 * @param String：取得させるキー名(res/values/strings.xml)
	 */
	public static int getResourceId(Context context,String keyName){
		Resources r = context.getResources();
		return r.getIdentifier(keyName, VCResourceUtil.KEY_STRING, context.getPackageName());
		
	}

	/**
	 * リソース文字列取得
	 * @param String：取得させるキー名(res/values/strings.xml)
	 */
	public static String getResourceValue(Context context,String keyName){
		Resources r = context.getResources();
		// With no string resource named keyName the ID is 0, and getString throws
		// Resources.NotFoundException instead of returning null.
		return r.getString(VCResourceUtil.getResourceId(context,keyName));
	}

	public static String loadMetaData(final Context context, final String key, String defaultValue) {
		String value = defaultValue;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none; the default is kept then.
			if (appliInfo.metaData != null && appliInfo.metaData.containsKey(key)) {
				// A value of another type, such as a number written in the manifest, reads as null
				// and so yields defaultValue.
				value = appliInfo.metaData.getString(key, defaultValue);
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return value;
	}

	/**
	 * Boolean variant; like the string version, it keeps the default when the manifest has no meta-data.
	 */
	public static boolean loadMetaData(final Context context, final String key, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appliInfo.metaData != null && appliInfo.metaData.containsKey(key)) {
				// A non-boolean value under the key also yields defaultValue.
				value = appliInfo.metaData.getBoolean(key, defaultValue);
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return value;
	}
}

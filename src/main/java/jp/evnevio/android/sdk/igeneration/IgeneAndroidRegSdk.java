/*
 * Static helpers that an activity can call. One returns the device id, SIM serial and hashed
 * Android ID joined by "+", the same shape the receiver sends. The other returns the integer
 * application id from the manifest meta-data.
 */
package jp.evnevio.android.sdk.igeneration;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import jp.evnevio.android.sdk.igeneration.util.MD5;

public class IgeneAndroidRegSdk {
	public static String IgeneAndroidRegSdkMain (Activity activity) {
		// These stay "blank" unless READ_PHONE_STATE is granted.
		String tDevice    = "blank";
		String tSerial    = "blank";
		int readPhoneState = activity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
		Log.v("igenerationSdkTag","readPhoneState:"+readPhoneState);
		if (readPhoneState==PackageManager.PERMISSION_GRANTED) {
			final TelephonyManager tm = (TelephonyManager)activity.getSystemService( Context.TELEPHONY_SERVICE );
			tDevice    = tm.getDeviceId();
			tSerial    = tm.getSimSerialNumber();
		}
		
		String tAndroidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			// Unlike the receiver, an empty Android ID is hashed here. If MD5 is unavailable, the
			// raw Android ID is returned unchanged.
			tAndroidId = (tAndroidId == null || tAndroidId.equals("blank")) ? "blank" : MD5.crypt( tAndroidId );
		} catch (NoSuchAlgorithmException e) {
			Log.d("IgeneAndroidRegSdkTag","NoSuchAlgorithmException tAndroidId:"+tAndroidId);
		}

		return tDevice +"+"+ tSerial +"+"+ tAndroidId;
	}
	public static int getAppIdInfo (Activity activity) {
		// Returns 0 when the package is not found or the meta-data value is not an integer.
		int tAppId = 0;
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
			tAppId = info.metaData.getInt("I_GENERATION_USER_APPLICATION_ID");
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("IgeneAndroidRegSdkTag","NameNotFoundException tAppId:"+tAppId);
		}
		return tAppId;
	}
}

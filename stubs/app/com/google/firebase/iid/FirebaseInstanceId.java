// Stand-in for Firebase instance ids (not served here): a push token made once for the install and kept.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	/**
	 * Never throws here, unlike Firebase before FirebaseApp is initialised.
	 */
	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** The install's token, or null before FirebaseApp is initialised. */
	public String getToken() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (app == null) {
			return null;
		}
		SharedPreferences pref = app.getApplicationContext().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
		String token = pref.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("token", token).commit();
		}
		return token;
	}
}

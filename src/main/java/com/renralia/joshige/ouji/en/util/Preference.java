/*
 * Stores the push token in its own preference file and compares a candidate token with the stored
 * one, reaching preferences and resource strings through the App singleton.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;

import org.apache.commons.lang3.StringUtils;

public class Preference {

	/**
	 * プッシュトークン保持
	 * @param push_token
	 */
	public static void saveToken(String push_token) {
		final SharedPreferences pref = App.getInstance().getSharedPreferences(App.getInstance().getString(R.string.preference_name_token), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor =  pref.edit();
		editor.putString(App.getInstance().getString(R.string.preference_key_token), push_token);
		editor.commit();
	}

	/**
	 * 保存済みのトークンと異なる新しいトークンかを判定する
	 * @param regId
	 * @return
	 */
	public static boolean isRegisterToken(String regId) {
		boolean result = false;
		// Null or empty IDs return false; otherwise the result is true only when the ID differs
		// from the stored token, which defaults to empty, so the first non-empty ID counts as new.
		// Nothing is saved here, so the same ID keeps returning true until saveToken stores it.
		if (! StringUtils.isEmpty(regId)) {

			final SharedPreferences pref = App.getInstance().getSharedPreferences(App.getInstance().getString(R.string.preference_name_token),Context.MODE_PRIVATE);
			final String token = pref.getString(App.getInstance().getString(R.string.preference_key_token), "");

			if (!token.equals(regId)) {
				result = true;
			}
		}
		return result;
	}
	
}

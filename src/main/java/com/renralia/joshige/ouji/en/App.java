/*
 * Keeps process-wide static handles: the Application itself, the Activity most recently passed to
 * setActivity, and one BgmPlayer built in onCreate. Other classes reach these through the static
 * getters, which return null until onCreate or setActivity has run.
 */
package com.renralia.joshige.ouji.en;

import android.app.Activity;
import android.app.Application;

import com.renralia.joshige.ouji.en.bgm.BgmPlayer;

/**
 * アプリケーションクラス <br>
 * 現在のActivityとBGMプレイヤーを保持します.
 */
public class App extends Application {

	private static App instance;
	private static Activity activity;
	private static BgmPlayer bgmPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The player is given the Application as its context, so it is not tied to the life of any
		// one Activity.
		bgmPlayer = new BgmPlayer(this);
	}

	public static App getInstance() {
		return instance;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity _activity) {
		activity = _activity;
	}

	public static BgmPlayer getBgmPlayer() {
		return bgmPlayer;
	}
}

/*
 * Base screen for the app: creating one registers it with App and sets the notification channel,
 * and resuming restarts the current BGM and, when advertisement_flag is "0", reports resume and
 * pause to Adjust. The static isMyActivity flag is shared by all subclasses. It is true after any
 * resume and false after any pause. Pause, stop and destroy stop the BGM only while the flag is
 * false.
 */
package com.renralia.joshige.ouji.en;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.notification.NotificationSettings;

public class BaseActivity extends Activity {

	private static boolean	isMyActivity	= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setActivity(this);
		NotificationSettings ns = new NotificationSettings();
		ns.setChannel(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isMyActivity = true;
		Bgm bgm = App.getBgmPlayer().getBgm();
		App.getBgmPlayer().startPlay(bgm);

		if (getString(R.string.advertisement_flag).equals("0")) {
			Adjust.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isMe() == false) {
			App.getBgmPlayer().stopPlay();
		}

		if (getString(R.string.advertisement_flag).equals("0")) {
			Adjust.onPause();
		}
		isMyActivity = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isMe() == false) {
			App.getBgmPlayer().stopPlay();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// When moving between two of these screens, the new one's onResume sets the flag true
		// before the old one's onStop runs, so the music keeps playing. Leaving the app leaves the
		// flag false, so the music stops here.
		if (isMe() == false) {
			App.getBgmPlayer().stopPlay();
		}
	}

	public static boolean isMe() {
		return isMyActivity;
	}

}

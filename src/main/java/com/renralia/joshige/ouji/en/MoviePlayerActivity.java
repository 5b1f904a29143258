/*
 * Plays the bundled opening video full screen on a black background, starting playback once the
 * VideoView reports it is prepared. The static playMode, set by callers before launch, decides
 * whether playback controls appear and what happens at the end. In nonmember mode the end opens
 * NonmemberActivity and closes this screen. In member mode the end just closes it, and any other
 * value leaves the screen open.
 */
package com.renralia.joshige.ouji.en;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class MoviePlayerActivity extends BaseActivity {

	public static String playMode = "";
	VideoView video;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//透過にする
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.activity_movieplayer);

		//最初黒背景にする
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.moviePlayer);
		layout.setBackgroundColor(Color.BLACK);

		video = (VideoView) findViewById(R.id.videoView);
		// The URI is built from the package name and the raw resource id of the opening video.
		String path = "android.resource://com.renralia.joshige.ouji.en/" + R.raw.opening;
		Uri pathToVideo = Uri.parse(path);
		video.setVideoURI(pathToVideo);
		//メンバーモードなら操作を可能にする
		if ((playMode == getString(R.string.playmode_member)) || (getString(R.string.debug_flag).equals("1"))) {
			video.setMediaController(new MediaController(this));
		}
		//ムービーの準備ができたら再生
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (playMode == getString(R.string.playmode_nonmember)) {
					Intent intent = new Intent(MoviePlayerActivity.this, NonmemberActivity.class);
					startActivity(intent);
					finish();
				} else if (playMode == getString(R.string.playmode_member)) {
					finish();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// BaseActivity.onResume has just restarted the BGM, so stopping it here keeps it from
		// playing over the video.
		App.getBgmPlayer().stopPlay();
		WebviewActivity.startNotify = false;
	}

}

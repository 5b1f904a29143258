/*
 * Loops one asset file at a time through a single MediaPlayer. setBgm only records a choice that
 * getBgm reports, and playback changes only through startPlay and stopPlay. Those two keep
 * mediaPlayer and playingBgm in step, and the last volume set is applied to each new player.
 */
package com.renralia.joshige.ouji.en.bgm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * BGMプレイヤー <br>
 * assets内のBGMファイルをループ再生します. NONとERRORは何も鳴らしません.
 */
public class BgmPlayer {

	private Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * bgm is the recorded choice; playingBgm is what is actually sounding, and every stop resets
	 * it to NON.
	 */
	private Bgm bgm = Bgm.NON;
	private Bgm playingBgm = Bgm.NON;
	private float volume = 1.0f;

	public BgmPlayer(Context context) {
		this.context = context;
	}

	/**
	 * 次に鳴らすBGMを設定します.
	 */
	public void setBgm(Bgm bgm) {
		this.bgm = bgm;
	}

	public Bgm getBgm() {
		return bgm;
	}

	/**
	 * BGMを再生します. 同じBGMが再生中であればそのまま鳴らし続けます.
	 */
	public void startPlay(Bgm bgm) {
		if (bgm == null || bgm == Bgm.NON || bgm == Bgm.ERROR) {
			stopPlay();
			return;
		}
		// When the same track is already running, the existing player keeps going, so repeated
		// calls on each page load do not restart the music.
		if (mediaPlayer != null && bgm == playingBgm) {
			return;
		}
		stopPlay();
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(bgm.getBgmFileName());
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setLooping(true);
			player.setVolume(volume, volume);
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			return;
		}
		mediaPlayer = player;
		playingBgm = bgm;
	}

	/**
	 * BGMを停止します.
	 */
	public void stopPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// This reset happens even when no player exists, so a later startPlay of any track builds
		// a fresh player.
		playingBgm = Bgm.NON;
	}

	/**
	 * 音量(0.0～1.0)を設定します.
	 */
	public void setBgmVolume(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}
}

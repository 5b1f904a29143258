/*
 * Registers the notification channel by handing the given Activity to
 * VCRegisterNotificationChannel.
 */
package com.renralia.joshige.ouji.en.notification;

import android.app.Activity;

import com.renralia.vcode.fcm.VCRegisterNotificationChannel;

/**
 * 通知チャンネルの設定
 */
public class NotificationSettings {

	/**
	 * VCShowNotificationが通知するチャンネルを登録します.
	 */
	public void setChannel(Activity activity) {
		new VCRegisterNotificationChannel().create(activity);
	}
}

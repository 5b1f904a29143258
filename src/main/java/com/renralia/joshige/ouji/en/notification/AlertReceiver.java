/*
 * Shows a notification when a scheduled alarm fires. The message and type come from the extras
 * that AlertSender puts on its intent, and are handed straight to VCShowNotification.
 */
package com.renralia.joshige.ouji.en.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.vcode.fcm.VCShowNotification;

/**
 * ローカルプッシュのアラームを受けて通知を表示します.
 */
public class AlertReceiver extends BroadcastReceiver {

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TYPE = "type";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		// A missing type extra reads as 0.
		int type = intent.getIntExtra(EXTRA_TYPE, 0);
		VCShowNotification.sendNotify(context, null, null, null, 0, null, message, type, true);
	}
}

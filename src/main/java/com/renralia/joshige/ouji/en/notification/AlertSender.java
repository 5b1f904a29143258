/*
 * Schedules and cancels one-shot local notifications with AlarmManager, each aimed at
 * AlertReceiver. The type doubles as the PendingIntent request code, so each type has at most one
 * pending alarm, and cancel finds it by type alone.
 */
package com.renralia.joshige.ouji.en.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * ローカルプッシュの予約と取消
 */
public class AlertSender {

	private Context context;

	public AlertSender(Context context) {
		this.context = context;
	}

	/**
	 * delay(ミリ秒)後にメッセージを通知します. 同じtypeの予約は置き換えます.
	 */
	public void localPushInJava(String message, int delay, int type) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlertReceiver.class);
		intent.putExtra(AlertReceiver.EXTRA_MESSAGE, message);
		intent.putExtra(AlertReceiver.EXTRA_TYPE, type);
		// The trigger is wall-clock now plus delay, and RTC_WAKEUP wakes the device. For example,
		// a delay of 60000 fires one minute later.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, getPendingIntent(intent, type));
	}

	/**
	 * typeの予約を取り消します.
	 */
	public void localPushCancelInJava(int type) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Extras take no part in intent matching, so a bare intent with the same target and
		// request code matches the scheduled alarm.
		alarmManager.cancel(getPendingIntent(new Intent(context, AlertReceiver.class), type));
	}

	private PendingIntent getPendingIntent(Intent intent, int type) {
		// With FLAG_UPDATE_CURRENT, an existing PendingIntent for the same type gets the new
		// message's extras instead of keeping the old ones.
		return PendingIntent.getBroadcast(context, type, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}

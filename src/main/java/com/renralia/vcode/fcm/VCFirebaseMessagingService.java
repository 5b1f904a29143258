/*
 * Receives Firebase push messages and shows each as a notification, with an optional toast as
 * well. A data payload supplies the text and reserve ID from its "message" and "reserve_id"
 * entries; otherwise the notification body is used with an empty reserve ID.
 */
package com.renralia.vcode.fcm;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VCFirebaseMessagingService extends FirebaseMessagingService {

	private Handler handler;

	@Override
	public void onCreate() {
		// The Handler created below binds to the current thread's Looper, so one is prepared first
		// if the thread has none.
		if(Looper.myLooper()==null) Looper.prepare();
		super.onCreate();
		handler = new Handler();
	}
	
	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		// A message with both data and a notification part is handled only as data.
		if (remoteMessage.getData().size() > 0) DataMessageReceived(remoteMessage);
		else if (remoteMessage.getNotification() != null) MessageReceived(remoteMessage);
	}

	protected void DataMessageReceived(RemoteMessage remoteMessage) {
		final String notificationContents = remoteMessage.getData().get("message");
		final String reserveId = remoteMessage.getData().get("reserve_id");
		SendNotify(notificationContents, reserveId);
	}

	protected void MessageReceived(RemoteMessage remoteMessage) {
		final String notificationContents = remoteMessage.getNotification().getBody();
		SendNotify(notificationContents);
	}

	private void SendNotify(final String notificationContents, String reserveId) {
		if (notificationContents == null || notificationContents.length() == 0 || this == null){
			return;
		}
		// The toast is shown only when the boolean manifest meta-data entry is true; it defaults
		// to false.
		final boolean isToast = VCResourceUtil.loadMetaData(this, "com.renralia.vcode.fcm.NOTIFICATION_IS_TOAST", false);
		if (handler != null && isToast){
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(VCFirebaseMessagingService.this, notificationContents, Toast.LENGTH_LONG).show();
				}
			});
		}
		// Every notification uses the app_name resource ID as its notification ID, so a new one
		// replaces the one shown before.
		VCShowNotification.sendNotify(this, null, null, null, 0, null,
			notificationContents, reserveId, VCResourceUtil.getAppNameId(this),true);
	}

	private void SendNotify(String notificationContents) {
		this.SendNotify(notificationContents, "");
	}
}

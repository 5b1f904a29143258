// Stand-in for Firebase Cloud Messaging (not served here): a push with its data map and notification body,
// built by whoever delivers it (a test, the start command).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(Map<String, String> data, String notificationBody) {
		this.data = data == null ? new HashMap<String, String>() : data;
		this.notification = notificationBody == null ? null : new Notification(notificationBody);
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}

/*
 * Builds and posts one expanded-text notification. Tapping it opens an activity of this app with a
 * "notification" flag and a reserve ID as extras. Arguments left null, empty or zero are filled
 * from manifest meta-data and resources: target activity, ticker, title (the app name) and icons.
 * The tag argument is both the notification ID and the PendingIntent request code, so a later call
 * with the same tag replaces the shown notification and its extras. On Android 8.0 and later it
 * posts to channel "general_1", which must be registered beforehand, for example by
 * VCRegisterNotificationChannel.create.
 */
package com.renralia.vcode.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

public class VCShowNotification {

	private static final String TAG = "ShowNotification";
	
	/**
	* 通知送信
	* @param Context：申し送りコンテキスト 
	* @param String：起動先パッケージ名
	* @param String：起動先アクティビティ名 
	* @param String：通知のタイトル 
	* @param Integer：通知アイコンのID 
	* @param String：通知バーに表示されるメッセージ 
	* @param Integer：通知タグ
	* @param boolean：タップ時に消すかどうか
	* @return void
	*/
	public static void sendNotify(final Context context, final String packageName, final String activityName, 
			final String title, final int iconId, final String tickerMsg, final String msg, String reserveId, final int tag,
			final boolean isAutoCancel) {
		// VCLogger.debug has an empty body, so this and the other debug calls here produce no
		// output.
		VCLogger.debug(VCShowNotification.TAG, "sendNotify BigTextStyle -- start");

		//アプリの起動先パッケージ名とアクティビティ名を設定する
		if (msg == null || msg.length() == 0) {
			return;
		}

		Intent intent = new Intent();
		// A package name swaps in that package's launch intent, but its component is always
		// overwritten below, since setClassName runs on both branches.
		if(!isEmpty(packageName)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		}
		if(!isEmpty(activityName)) {
			// setClassName with a Context resolves the class within this app's own package.
			intent.setClassName(context, activityName);
		} else {
			// Without an explicit activity, the target comes from manifest meta-data, falling back
			// to com.renralia.plugin.MainActivity.
			intent.setClassName(context, VCResourceUtil.loadMetaData(context,
                "com.renralia.vcode.fcm.RETURN_ACTIVITY", "com.renralia.plugin.MainActivity"));
		}
		//アプリが起動状態にない場合は、アプリを開く
		
		  intent.setAction(Intent.ACTION_MAIN);
		  intent.addCategory(Intent.CATEGORY_LAUNCHER);
		 

		// 申し送り
		intent.putExtra("notification", true);
		// The overload without a reserve ID passes "", and VCFirebaseMessagingService passes the
		// data entry, which may be null.
		intent.putExtra("reserve_id", reserveId);
		
		// Intents that differ only in extras match, so FLAG_UPDATE_CURRENT rewrites an earlier
		// PendingIntent with the same request code: with tag 7, reserve ID "5" and then "9", the
		// tap delivers "9".
		PendingIntent pendingIntent = PendingIntent.getActivity(context, tag,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel = "general_1";	
			builder = new NotificationCompat.Builder(context, channel);
		} else {
			builder = new NotificationCompat.Builder(context);
		}

		builder.setContentIntent(pendingIntent);

		String ticker = tickerMsg;
		if(isEmpty(ticker)) 
		{
			ticker = VCResourceUtil.loadMetaData(context, "com.renralia.vcode.fcm.NOTIFICATION_MESSAGE", "通知を受け取りました");
		}
		VCLogger.debug(VCShowNotification.TAG, "Ticker :" + ticker);
		builder.setTicker(ticker);

		String title_tmp = title;
		if(isEmpty(title_tmp)) 
		{
			title_tmp = VCResourceUtil.getAppNameString(context);
		}
		VCLogger.debug(VCShowNotification.TAG, "Title :" + title_tmp);
		builder.setContentTitle(title_tmp);
		
		VCLogger.debug(VCShowNotification.TAG, "Message :" + msg);
		builder.setContentText(msg);

		int icon = iconId;
		VCLogger.debug(VCShowNotification.TAG, "iconId(Before) :" + icon);
		// An icon ID of 0 means the drawable named by meta-data is used, "app_icon" by default.
		if (icon == 0) {
			String pushIconName = VCResourceUtil.loadMetaData(context, "com.renralia.vcode.fcm.NOTIFICATION_APP_ICON_NAME", "app_icon");
			icon = VCResourceUtil.getSmallIconID(context, pushIconName);
		}
		VCLogger.debug(VCShowNotification.TAG, "iconId(After)  :" + icon);

		// decodeResource returns null when the resource cannot be decoded as a bitmap, and then no
		// large icon is shown.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);

		// The color resource "notice_icon_background" must exist; an ID of 0 makes getColor throw
		// Resources.NotFoundException.
		builder.setColor(ContextCompat.getColor(context, VCResourceUtil.getColorID(context, "notice_icon_background")));

		String smallIconName = VCResourceUtil.loadMetaData(context, "com.renralia.vcode.fcm.NOTIFICATION_APP_CUSTOM_SMALL_ICON_NAME", "push_icon");
		// From Lollipop on, the small icon is always the drawable named by meta-data, "push_icon"
		// by default; earlier versions use it only when a boolean meta-data flag is true, and
		// otherwise reuse the large icon's ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(VCResourceUtil.getSmallIconID(context, smallIconName));
		} else {
			boolean isUseCustomSmallIcon = VCResourceUtil.loadMetaData(context, "com.renralia.vcode.fcm.NOTIFICATION_IS_USE_CUSTOM_SMALL_ICON", false);
			if (isUseCustomSmallIcon) {
				builder.setSmallIcon(VCResourceUtil.getSmallIconID(context, smallIconName));
			} else {
				builder.setSmallIcon(icon);
			}
		}

		builder.setLargeIcon(largeIcon);

		builder.setWhen(System.currentTimeMillis());
		// Default lights, vibration and sound are requested only when VIBRATE is granted;
		// otherwise no defaults flags are set.
		if (isPermissionGranted(context, "android.permission.VIBRATE")) {
			builder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND);
		}
		builder.setAutoCancel(isAutoCancel);
		
		// Constructing the style with the builder attaches it, so the style's build() produces the
		// whole notification, with the full message shown when expanded.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
		bigTextStyle.bigText(msg);

		bigTextStyle.setBigContentTitle(title_tmp);
		
		// Get a notification manager & notify
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 最初の引数のidで区別する
		notificationManager.notify(tag, bigTextStyle.build());

		VCLogger.debug(VCShowNotification.TAG, "sendNotify BigTextStyle -- end");
	}

	// 申し送り無しバージョン
	public static void sendNotify(final Context context, final String packageName, final String activityName,
		final String title, final int iconId, final String tickerMsg, final String msg, final int tag,
		final boolean isAutoCancel) {
		// Passes an empty reserve ID.
		VCShowNotification.sendNotify(context, packageName, activityName, title, iconId, tickerMsg, msg, "", tag, isAutoCancel);
	}

	private static boolean isEmpty(final String str) {
		if (str == null || str.length() == 0) {
			return true;
		} 
		return false;
	}

	private static boolean isPermissionGranted(final Context context, final String permission) {
		// Any exception counts as not granted.
		boolean result = false;
		try {
			int status = PermissionChecker.checkSelfPermission(context, permission);
			if (status != PackageManager.PERMISSION_GRANTED) {
				// permission NG
				VCLogger.debug(VCShowNotification.TAG, "is not granted:" + permission);
			} else {
				// permission OK
				VCLogger.debug(VCShowNotification.TAG, "is granted:" + permission);
				result = true;
			}
		} catch (Exception e) {
			VCLogger.debug(VCShowNotification.TAG, "is permission granted exception:" + e.getCause().toString());
		}
		return result;
	}

	private VCShowNotification() {}
}

/*
 * Registers notification channels on Android 8.0 (API 26) and later, and does nothing on older
 * versions. A channel comes from a built-in default, from explicit arguments, or from three string
 * resources that hold parallel comma-separated lists of IDs, names and importance levels. The
 * default ID "general_1" is the channel VCShowNotification posts to on those versions.
 */
package com.renralia.vcode.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class VCRegisterNotificationChannel {
    public void create(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "general_1";
            String name = "アプリからのお知らせ";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            create(activity, id, name, importance);
        }
    }

    public void create(Activity activity, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            manager.createNotificationChannel(channel);
        }
    }

    public void createFromRes(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each value is read as a string resource by name; a null or empty one returns before
            // any channel is created.
            String id = VCResourceUtil.getResourceValue(activity, "notification_channel_id");
            if (this.isEmpty(id)) return;
            String name = VCResourceUtil.getResourceValue(activity, "notification_channel_name");
            if (this.isEmpty(name)) return;
            String importance = VCResourceUtil.getResourceValue(activity, "notification_channel_importance");
            if (this.isEmpty(importance)) return;

            String[] idList;
            String[] nameList;
            String[] importanceList;

            // Lists are split only when the ID contains a comma, and are matched by index: IDs
            // "a,b", names "News,Offers" and importances "3,4" give channels a/News/3 and
            // b/Offers/4.
            if (id.contains(",")) {
                idList = id.split(",");
                nameList = name.split(",");
                importanceList = importance.split(",");
            } else {
                idList = new String[]{id};
                nameList = new String[]{name};
                importanceList = new String[]{importance};
            }
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            // A shorter name or importance list, or an importance that is not an integer, throws
            // and ends the loop silently; channels already created are kept.
            try {
                for (int i = 0; i < idList.length; i++) {
                    NotificationChannel channel = new NotificationChannel(idList[i], nameList[i], Integer.valueOf(importanceList[i]));
                    manager.createNotificationChannel(channel);
                }
            } catch (Exception e) {
            }
        }
    }

    private boolean isEmpty(final String str) {
        if (str == null || ("".equals(str))) {
            return true;
        }
        return false;
    }
}

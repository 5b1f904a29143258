/*
 * Passes through VCFirebaseInstanceIdService's cached or freshly read registration token.
 */
package com.renralia.vcode.fcm;

import android.content.Context;

public class VCPushNotification {
    public static String getRegisterId(Context context){
        return VCFirebaseInstanceIdService.getRegisterId(context);
    }
}

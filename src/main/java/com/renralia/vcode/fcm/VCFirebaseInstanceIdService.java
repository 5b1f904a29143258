/*
 * Caches the Firebase instance ID token in a static field, updated when Firebase reports a new
 * token, and returns it as the registration ID.
 */
package com.renralia.vcode.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class VCFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static String refreshedToken = null;

    @Override
    public void onTokenRefresh() {
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }

    public static String getRegisterId(Context context){
        String regId;
        // With nothing cached, Firebase is initialised from the context and the token is read
        // directly; a null context returns the cached null or empty value.
        if (refreshedToken != null && refreshedToken.length() > 0) {
            regId = refreshedToken;
        } else {
            if (context != null) {
                FirebaseApp.initializeApp(context);
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
            }
            regId = refreshedToken;
        }
        return regId;
    }
}

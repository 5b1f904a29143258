// Stand-in for Firebase (not served here): remembers the application context the app initialises it with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;
	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FirebaseApp initializeApp(Context context) {
		if (instance == null) {
			instance = new FirebaseApp(context);
		}
		return instance;
	}

	public static FirebaseApp getInstance() {
		// Gives null before initializeApp, unlike Firebase, which throws IllegalStateException.
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}

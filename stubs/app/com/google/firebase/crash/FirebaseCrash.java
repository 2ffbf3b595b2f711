/*
 * Stand-in for Firebase crash reporting, a service that can't be had here: it keeps the two
 * calls the app makes and writes them to the Android log instead of sending them.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	private static final String TAG = "FirebaseCrash";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void report(Throwable throwable) {
		Log.e(TAG, "report", throwable);
	}
}

// Stand-in for Google Play services class com.google.android.gms.common.GooglePlayServicesUtil:
// the availability check answers SUCCESS, since the map stand-in (com.google.android.gms.maps)
// is part of the app itself and needs no Play services APK on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	// error codes a user can fix (install, update, enable the services)
	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	private static final int SERVICE_DISABLED = 3;
	private static final int SERVICE_INVALID = 9;

	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-in map needs no services package, so the services count as available.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		switch (errorCode) {
		case SERVICE_MISSING:
		case SERVICE_VERSION_UPDATE_REQUIRED:
		case SERVICE_DISABLED:
		case SERVICE_INVALID:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A plain dialog naming the error code; null for codes the user cannot fix.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

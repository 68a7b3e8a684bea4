package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services are always there. */
public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		// This is always null, while the real one builds dialogs for resolvable errors.
		return null;
	}
}

package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Stand-in for Google Play services' ConnectionResult: the outcome of a failed connection, with no resolution. */
public final class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// This always throws, while the real one returns quietly when there is no resolution.
		throw new IntentSender.SendIntentException("no resolution");
	}
}

package com.feiwotwo.coverscreen;

import android.content.Context;

/** Stand-in for the third-party ad SDK's entry class com.feiwotwo.coverscreen.aml: shows no ads. */
public final class aml {

	public static void AnzInt(Context context, String appId) {
	}
}

package mojo;

import android.app.Activity;

/**
 * Stand-in for the outside activity-tracking (analytics) SDK that PlatformActivity reports its
 * activity to when it starts and stops. The SDK cannot be had here; nothing is tracked.
 */
public final class ActivityTracker
{
	private ActivityTracker() {}

	public static void attach(Activity activity) {}

	public static void detach(Activity activity) {}
}

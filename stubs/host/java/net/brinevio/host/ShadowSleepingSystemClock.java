package net.brinevio.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's SystemClock.sleep blocks the calling thread; Robolectric's only moves its clock
 * on, so the game's render thread, which sleeps out each 33 ms frame, would spin. This shadow
 * (registered in robolectric.properties) really sleeps, then moves the clock on as Robolectric
 * does. Everything else is Robolectric's paused-looper clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt cuts this wait short. Android's sleep waits the full time, then sets
			// the flag again.
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}

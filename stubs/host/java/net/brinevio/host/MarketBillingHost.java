package net.brinevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IMarketBillingService;

import org.robolectric.Robolectric;

/**
 * The device's part in in-app billing under Robolectric: binding the Market's billing service
 * reaches the stand-in Market (IMarketBillingService.Stub), and the services that the app's
 * receivers start are run, as the system would run them.
 */
public final class MarketBillingHost {

	public static void install(Application app) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"),
				new IMarketBillingService.Stub(app));
	}

	/** Call on the main thread after its looper has idled, so broadcasts have reached the receivers. */
	public static void runStartedServices(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Implicit intents are skipped here, where the system would resolve them.
			if (intent.getComponent() == null) {
				continue; // another app's service, e.g. the Market's own binding
			}
			Class<? extends Service> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Each intent gets a new service with start id 1, where the system would reuse a
			// running one.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}
}

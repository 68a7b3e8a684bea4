/*
 * Runs the billing flow end to end under Robolectric. MarketBillingHost is installed on the
 * application, and BillingManager's AsyncTask is driven with start, process and cancel. Each
 * step's outcome is read from the last event the listener recorded. deliver must follow every
 * call, since answers pass through broadcasts, started services and then the game's task queue.
 * Purchases that arrive while no listener is attached are written to files and replayed on the
 * next start.
 */
package net.brinevio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import mojo.EventListener;
import mojo.Platform;

import net.brinevio.game.AsyncTask;
import net.brinevio.game.Resource;
import net.brinevio.host.MarketBillingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private Application app;
	private AsyncTask billing;
	/**
	 * Stores each event as {code, data}; the source is not kept.
	 */
	private final ArrayList<Object[]> events = new ArrayList<Object[]>();
	private final EventListener listener = new EventListener() {
		public void onEvent(int code, Object source, Object data) {
			events.add(new Object[] { code, data });
		}
	};

	@Before
	public void setUp() throws Exception {
		// BillingManager keeps static state; start each test as a fresh process would.
		BillingManager.dispose();
		BillingService.marketBillingService = null;
		BillingService.pendingRequests.clear();
		BillingService.requestMap.clear();
		// Private static fields are cleared through reflection; set(null, null) writes a static
		// field.
		for (String name : new String[] { "instance", "pendingDir" }) {
			Field f = BillingManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		MarketBillingHost.install(app);
		billing = BillingManager.getInstance();
	}

	/** Lets the Market's broadcasts reach BillingReceiver, runs the services it starts, then the game's tasks. */
	private void deliver() throws Exception {
		// Broadcasts on the main looper come first, then the services they start, then the tasks
		// that bring events to the listener.
		shadowOf(Looper.getMainLooper()).idle();
		MarketBillingHost.runStartedServices(app);
		Platform.runPendingTasks();
	}

	private Object[] lastEvent() {
		return events.get(events.size() - 1);
	}

	@Test
	public void purchaseIsAnsweredUnpaidAndRestoreReportsDone() throws Exception {
		billing.attach(listener);
		billing.start();
		deliver();
		// Code 2 follows start. Only the last event of each step is checked.
		assertEquals(2, lastEvent()[0]);

		billing.process("upgrade.pack");
		deliver();
		Resource[] result = (Resource[]) lastEvent()[1];
		// Code 5 carries a Resource array whose first entry names the product and has status 1.
		assertEquals(5, lastEvent()[0]);
		assertEquals("upgrade.pack", result[0].getName());
		assertEquals(1, result[0].getStatus());

		billing.cancel();
		deliver();
		assertEquals(4, lastEvent()[0]);
	}

	@Test
	public void purchaseArrivingWhileNobodyListensIsSavedAndReplayedAtStart() throws Exception {
		// No listener is attached yet, so what arrives is kept for later.
		billing.start();
		deliver();
		PurchaseInfo bought = new PurchaseInfo();
		bought.productId = "upgrade.pack";
		bought.purchaseTime = 1234L;
		bought.purchaseData = "{}";
		bought.purchaseState = PurchaseState.PURCHASED;
		ArrayList purchases = new ArrayList();
		purchases.add(bought);
		BillingManager.sendPurchases(purchases);
		// Exactly one file in the app's files directory matches IapFileFilter.
		assertEquals(1, app.getFilesDir().list(new IapFileFilter()).length);

		billing.attach(listener);
		billing.start();
		deliver();
		// The second start, with a listener attached, replays the saved purchase with status 0 and
		// timestamp 1234, and its file is removed.
		Resource[] replayed = (Resource[]) lastEvent()[1];
		assertEquals("upgrade.pack", replayed[0].getName());
		assertEquals(0, replayed[0].getStatus());
		assertEquals(1234L, replayed[0].getTimestamp());
		assertEquals(0, app.getFilesDir().list(new IapFileFilter()).length);
	}

	@Test
	public void signedPurchaseDataDoesNotPassWithoutTheAppsKey() {
		// The nonce comes from the code itself. With this signature, parsePurchases still returns
		// null.
		long nonce = Security.generateNonce();
		String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"productId\":\"upgrade.pack\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		assertNull(Security.parsePurchases(data, "c2lnbmF0dXJl"));
	}
}

/*
 * Runs SocialSession against a CloudServer that is started and given its settings before each
 * test. The test records the latest event code and data, and call runs an action, then pumps
 * Platform's task queue until an event arrives. The tests cover login and renaming, score upload
 * and the leaderboard, news with its picture, a refused promo code, a reply signed with a foreign
 * key, and Facebook linking.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import mojo.EventListener;
import mojo.Platform;
import net.brinevio.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Hall of Fame, profile, news and promo code features, through SocialSession against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialSessionTest implements EventListener {
	private CloudServer server;
	private SocialSession session;
	/**
	 * Zero means no event yet, and call resets it before each action.
	 */
	private int code;
	private Object data;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		server.applySettings();
		// Platform.activity is set before any session is made.
		Platform.activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		server.applySettings(); // puts back a key a test replaced, so that stop clears every setting
		server.stop();
	}

	@Override
	public void onEvent(int code, Object source, Object data) {
		this.code = code;
		this.data = data;
	}

	/** Runs the action, then the game thread's queue until the next event from the session or loader. */
	private int call(Runnable action) throws InterruptedException {
		code = 0;
		action.run();
		// At most 1000 rounds of 10 ms, about 10 s, and after that 0 is returned, so the caller's
		// assert on the expected code fails.
		for (int i = 0; i < 1000 && code == 0; i++) {
			Platform.runPendingTasks();
			Thread.sleep(10);
		}
		return code;
	}

	private void login() throws Exception {
		session = new SocialSession("defense");
		session.addListener(this);
		// Login must end with event 2 and leave the session ready.
		assertEquals(2, call(session::login));
		assertTrue(session.isReady());
	}

	@Test
	public void logsInAndRenamesOnlyToAFreeName() throws Exception {
		server.addPlayer("Rival", 0, 5000);
		login();
		assertNotNull(session.getUserName());

		// "Rival" is already held on the server, so the rename answers 11.
		assertEquals(11, call(() -> session.changeName("Rival")));
		// the refusal ends the session, and the next login renews it
		assertFalse(session.isReady());
		assertEquals(2, call(session::login));

		assertEquals(12, call(() -> session.changeName("Ace")));
		assertEquals("Ace", session.getUserName());
	}

	@Test
	public void uploadsBestScoreAndListsBoardWithPlayerMarked() throws Exception {
		server.addPlayer("Rival", 0, 5000);
		login();
		// above any best score an earlier test in this JVM may have left in SocialSession's statics
		SocialSession.reportScore(0, 1000000000);
		// The assert runs inside the action, so uploadScore must return true before event 4 is
		// awaited.
		assertEquals(4, call(() -> assertTrue(session.uploadScore(0))));
		assertFalse(SocialSession.hasPendingScore(0));

		assertEquals(6, call(() -> session.fetchLeaderboard(0, 8, 10)));
		ScoreRow[] rows = (ScoreRow[]) data;
		// The player's own row comes first with rank 0 and is highlighted, and the rival follows
		// at rank 1.
		assertEquals(2, rows.length);
		assertEquals(0, rows[0].rank);
		assertEquals(1000000000, rows[0].score);
		assertTrue(rows[0].highlighted);
		assertEquals(session.getUserName(), rows[0].name);
		assertEquals(1, rows[1].rank);
		assertEquals("Rival", rows[1].name);
		assertFalse(rows[1].highlighted);
	}

	@Test
	public void listsNewsAndDownloadsItsPicture() throws Exception {
		login();
		assertEquals(8, call(session::fetchNews));
		NewsItem[] news = (NewsItem[]) data;
		assertEquals(1, news.length);
		assertEquals(server.pictureUrl(), news[0].pictureUrl);
		assertNotNull(news[0].name);

		ResourceLoader loader = ResourceLoader.getInstance();
		loader.addListener(this);
		// The loader reports to the same listener, and a finished download answers 2.
		assertEquals(2, call(() -> loader.load(news[0].pictureUrl)));
		assertNotNull(loader.get(news[0].pictureUrl));
	}

	@Test
	public void promoCodeIsRefused() throws Exception {
		// redeeming is offered only with a product table and billing in service
		LocaleTable.instance = new LocaleTable();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric binds the billing intent to a stub service, and idling the main looper
		// delivers the connection before isAvailable is checked.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new IMarketBillingService.Stub(app));
		Platform.getBilling().start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Platform.getBilling().isAvailable());
		login();
		assertEquals(9, call(() -> session.redeemCode("FREEGAME")));
		// Exactly one redeem request reached the server, so the refusal came from the server and
		// not from a check on the device.
		assertEquals(1, server.redeemRequests());
		// a refused code leaves the session in force
		assertTrue(session.isReady());
	}

	@Test
	public void replySignedWithAnotherKeyIsRejected() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPublicKey other = (RSAPublicKey) generator.generateKeyPair().getPublic();
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// The value is the URL-safe Base64 modulus and exponent joined by a dot, and because it
		// names a key other than the server's, verification fails and login answers 1 without
		// setting a name.
		System.setProperty("brinevio.server.key", b64.encodeToString(other.getModulus().toByteArray()) + "." + b64.encodeToString(other.getPublicExponent().toByteArray()));
		session = new SocialSession("defense");
		session.addListener(this);
		assertEquals(1, call(session::login));
		assertFalse(session.isReady());
		assertNull(session.getUserName());
	}

	@Test
	public void scoreOfAnotherModeIsKeptInItsSlotAndUploaded() throws Exception {
		login();
		SocialSession.reportScore(1, 777);
		assertTrue(SocialSession.hasPendingScore(1));
		assertEquals(4, call(() -> assertTrue(session.uploadScore(1))));
		assertFalse(SocialSession.hasPendingScore(1));
	}

	@Test
	public void facebookLoginLinksTheProfileId() throws Exception {
		login();
		assertEquals(14, call(() -> {
			// Event 3 with a FacebookUser followed by event 8 with profile JSON must lead the
			// session to answer 14.
			session.onEvent(3, null, new FacebookUser());
			session.onEvent(8, null, "{\"id\":\"42\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\"}");
		}));
	}
}

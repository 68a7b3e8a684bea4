/*
 * Checks services of the static Platform class under Robolectric. These are the per-frame task
 * queue, music volume and looping on a shadowed MediaPlayer, the text prompt's cancel result, the
 * app version from the string table, and HTTP transfers against a one-shot server on the loopback.
 * Prompt and transfer results are read after Platform.runPendingTasks, so those tests pump that
 * queue.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.brinevio.game.HttpRequest;
import net.brinevio.game.HttpResponse;
import net.brinevio.game.Transfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	@After
	public void tearDown() {
		// Stops any music left playing and clears the static create listener, so players from one
		// test don't reach the next.
		MediaSound.stopCurrent();
		ShadowMediaPlayer.setCreateListener(null);
	}

	/** Tasks run in the order queued; one queued by a running task waits for the next frame. */
	@Test
	public void pendingTasksRunInOrderOncePerFrame() {
		final StringBuilder log = new StringBuilder();
		final BaseObject c = new BaseObject() {
			@Override
			public void run() {
				log.append('c');
			}
		};
		Platform.queueTask(new BaseObject() {
			@Override
			public void run() {
				log.append('a');
				Platform.queueTask(c);
			}
		});
		Platform.queueTask(new BaseObject() {
			@Override
			public void run() {
				log.append('b');
			}
		});
		// The first run takes a and b. Task c, queued while a ran, waits for the second run.
		Platform.runPendingTasks();
		assertEquals("ab", log.toString());
		Platform.runPendingTasks();
		assertEquals("abc", log.toString());
	}

	/**
	 * Kind 0 is the music track: it follows channel 0 (squared), also while it plays, and not
	 * channel 1; set back from looping, it plays once.
	 */
	@Test
	public void musicFollowsTheMusicChannel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.activity = activity;
		Platform.assets = activity.getAssets();
		// Gives every data source default media info, so the shadow player accepts the asset path.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// One-element arrays hold the player and its shadow, because a lambda can only assign
		// through references it captured. The shadow reports volume and the MediaPlayer reports
		// looping.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		final MediaPlayer[] media = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			media[0] = mediaPlayer;
			player[0] = shadow;
		});

		Platform.setVolume(0, 50);
		Platform.setVolume(1, 100);
		AudioClip music = Platform.createSound(0, "music0.wav");
		assertTrue(music instanceof MediaSound);
		music.setLooping(true);
		music.setLooping(false);
		music.play();
		// Channel 0 at 50 of 100, squared: 0.5 * 0.5 = 0.25.
		assertEquals(0.25f, player[0].getLeftVolume(), 1e-6f);
		assertFalse(media[0].isLooping());

		Platform.setVolume(0, 100);
		Platform.setVolume(1, 0);
		// Raised to 100 while playing, the volume becomes 1. Setting channel 1 to 0 has no effect
		// on it.
		assertEquals(1f, player[0].getLeftVolume(), 1e-6f);
	}

	/** The platform text prompt closed with back reports Cancel (code 1, no text). */
	@Test
	public void promptClosedWithBackReportsCancel() {
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder log = new StringBuilder();
		Marker prompt = Platform.showTextPrompt("Name", null, "Brine", 12);
		// The listener is set before the looper runs, so it is in place when the result comes.
		prompt.setListener((code, source, data) -> log.append(code).append(' ').append(data));
		// The first idle shows the dialog. The cancel needs a second idle, and runPendingTasks
		// then hands the result to the listener.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Platform.runPendingTasks();
		assertEquals("1 null", log.toString());
	}

	/** The version is the third string of the mf table, after the title and the URL. */
	@Test
	public void appVersionComesFromTheTable() {
		TestGame.load(0);
		assertEquals("1.0", GameScreen.getAppVersion());
	}

	/** Serves one raw HTTP reply on the loopback and returns the code the transfer reports. */
	private static int fetch(String reply, HttpResponse response) throws Exception {
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 takes any free port, bound to the loopback address with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			// Serves one connection. It reads up to 4096 bytes of the request in a single read,
			// writes the raw reply and closes the socket, which ends any body short of its
			// declared length. Errors in this thread are dropped, so they show only in the
			// returned code.
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes("US-ASCII"));
					out.flush();
				} catch (Exception e) {
				}
			}).start();
			String url = "http://" + loopback.getHostAddress() + ":" + server.getLocalPort() + "/news";
			Transfer transfer = Platform.newTransfer(HttpRequest.createGet(url, null, 0), response);
			// -1 marks no report yet. It stays the result if nothing arrives within about 5 s (500
			// rounds of 10 ms).
			final int[] code = { -1 };
			transfer.setListener((c, source, data) -> code[0] = c);
			transfer.execute();
			for (int i = 0; i < 500 && code[0] == -1; i++) {
				Thread.sleep(10);
				Platform.runPendingTasks();
			}
			return code[0];
		}
	}

	/**
	 * A 200 reply without a Content-Type succeeds with its body; one whose body breaks off reports
	 * failure (code 1), not success.
	 */
	@Test
	public void httpReplyIsReportedAsItArrived() throws Exception {
		HttpResponse response = new HttpResponse();
		// Content-Length 2 matches the two body bytes, so the transfer reports 3 and the response
		// holds "ok".
		assertEquals(3, fetch("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", response));
		assertEquals("ok", new String(response.getData(), "US-ASCII"));
		// One body declares a chunk of 0x10 = 16 bytes and the other a length of 10, but each
		// sends only 3 bytes before the socket closes, and both report 1.
		assertEquals(1, fetch("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc", new HttpResponse()));
		assertEquals(1, fetch("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc", new HttpResponse()));
	}
}

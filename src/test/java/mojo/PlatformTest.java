package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	@After
	public void tearDown() {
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
		Platform.runPendingTasks();
		assertEquals("ab", log.toString());
		Platform.runPendingTasks();
		assertEquals("abc", log.toString());
	}

	/** Kind 0 is the music track: it follows channel 0 (squared), also while it plays, and not channel 1. */
	@Test
	public void musicFollowsTheMusicChannel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.activity = activity;
		Platform.assets = activity.getAssets();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

		Platform.setVolume(0, 50);
		Platform.setVolume(1, 100);
		AudioClip music = Platform.createSound(0, "music0.wav");
		assertTrue(music instanceof MediaSound);
		music.play();
		assertEquals(0.25f, player[0].getLeftVolume(), 1e-6f);

		Platform.setVolume(0, 100);
		Platform.setVolume(1, 0);
		assertEquals(1f, player[0].getLeftVolume(), 1e-6f);
	}
}

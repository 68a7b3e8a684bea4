package net.brinevio.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import mojo.BaseObject;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DataFlowScratchTest {
	static Object get(Object o, Class<?> c, String f) throws Exception { Field x = c.getDeclaredField(f); x.setAccessible(true); return x.get(o); }
	static void later(Runnable r) { Platform.queueTask(new BaseObject() { @Override public void run() { r.run(); } }); }
	@Test
	public void flow() throws Exception {
		GameHost host = new GameHost();
		host.start();
		try {
			System.out.println("FLOW menu " + host.waitForScreen(MainMenuScreen.class, 60000));
			later(() -> GameMain.instance.openScreen(GameScreen.instance));
			System.out.println("FLOW pager " + host.waitForScreen(GameScreen.class, 20000));
			System.out.println("FLOW pages " + ((int[]) get(GameScreen.instance, PageFlipScreen.class, "pageIds")).length);
			later(() -> GameScreen.instance.onPageShown(0));
			System.out.println("FLOW mission " + host.waitForScreen(MissionScreen.class, 20000));
			host.waitFrames(60);
			MissionScreen m = MissionScreen.instance;
			later(() -> m.resumeGame());
			host.waitFrames(30);
			for (int w = 0; w < 3; w++) {
				later(() -> { try { Method s = MissionScreen.class.getDeclaredMethod("startWave"); s.setAccessible(true); s.invoke(m); } catch (Exception e) { throw new RuntimeException(e); } });
				for (int k = 0; k < 8; k++) {
					host.waitFrames(100);
					System.out.println("FLOW w" + w + " phase=" + get(m, MissionScreen.class, "phase") + " wave=" + MissionScreen.map.getWaveIndex() + " busy=" + MissionScreen.map.isBusy()
						+ " score=" + get(m, MissionScreen.class, "score") + " money=" + get(m, MissionScreen.class, "money") + " health=" + get(m, MissionScreen.class, "health") + " screen=" + host.currentScreen());
				}
			}
		} finally {
			host.stop();
		}
	}
}

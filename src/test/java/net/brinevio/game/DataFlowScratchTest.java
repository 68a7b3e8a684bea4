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
			later(() -> {
				int w16 = MissionScreen.map.width;
				System.out.println("FLOW build " + m.build(1 * w16 + 5, 32) + m.build(1 * w16 + 5, 0) + m.build(4 * w16 + 8, 32) + m.build(4 * w16 + 8, 1)
					+ m.build(1 * w16 + 10, 32) + m.build(1 * w16 + 10, 0) + m.build(3 * w16 + 7, 16) + m.build(1 * w16 + 5, 34));
			});
			host.waitFrames(30);
			for (int w = 0; w < 2; w++) {
				later(() -> { try { Method s = MissionScreen.class.getDeclaredMethod("startWave"); s.setAccessible(true); s.invoke(m); } catch (Exception e) { throw new RuntimeException(e); } });
				for (int k = 0; k < 4; k++) {
					host.waitFrames(200);
					StringBuilder sb = new StringBuilder();
					for (Actor a = (Actor) get(m, MissionScreen.class, "head"); a != null; a = a.next) {
						if (a instanceof Unit) sb.append(" U").append(get(a, Unit.class, "state")).append(get(a, Unit.class, "target") != null ? "t" : "");
						else if (a instanceof MovingUnit) sb.append(" M").append(((int) get(a, MovingUnit.class, "hpFixed")) >> 16);
						else sb.append(" ").append(a.getClass().getSimpleName());
					}
					System.out.println("FLOW actors" + sb);
					System.out.println("FLOW w" + w + " phase=" + get(m, MissionScreen.class, "phase") + " wave=" + MissionScreen.map.getWaveIndex() + " busy=" + MissionScreen.map.isBusy()
						+ " score=" + get(m, MissionScreen.class, "score") + " money=" + get(m, MissionScreen.class, "money") + " health=" + get(m, MissionScreen.class, "health") + " screen=" + host.currentScreen());
				}
			}
		} finally {
			host.stop();
		}
	}
}

package mojo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TmpPlatformSmokeTest {
	static volatile String info = "";
	public static class G extends GameScreen {
		public BaseNode createObject(int t) { return null; }
		public void init() {
			super.init();
			QuadSprite q = Platform.loadImage("splash.png");
			info = "renderer=" + GlRenderer.instance.getRenderer() + " img=" + (q == null ? null : q.getWidth() + "x" + q.getHeight())
				+ " screen=" + Platform.getScreenWidth() + "x" + Platform.getScreenHeight() + " dpi=" + Platform.getScreenDensity()
				+ " apk=" + Platform.apkPath + " id=" + Platform.getDeviceId() + " flags=" + Platform.hasFlag(4) + Platform.hasFlag(1) + Platform.hasFlag(2);
		}
	}
	@Test
	public void smoke() throws Exception {
		Platform.listener = new G();
		ActivityController<PlatformActivity> c = Robolectric.buildActivity(PlatformActivity.class).create().start().resume().visible();
		PlatformCanvas canvas = Platform.canvas;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(canvas).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		System.out.println("view " + canvas.getWidth() + "x" + canvas.getHeight());
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, canvas.getWidth(), canvas.getHeight());
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().startsWith("Thread-")) { System.out.println("SMOKE T " + e.getKey()); for (StackTraceElement el : e.getValue()) System.out.println("   " + el); }
		System.out.println("SMOKE " + info + " frames=" + GameScreen.frameCount);
		c.pause();
		canvas.onDestroyRequest();
		System.out.println("SMOKE stopped frames=" + GameScreen.frameCount);
	}
}

package mojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataScratchTest {
	@Test
	public void probe() throws Exception {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).create().get();
		android.content.res.AssetManager am = a.getAssets();
		System.out.println("PROBE sourceDir=" + a.getApplicationInfo().sourceDir);
		try {
			android.content.res.AssetFileDescriptor afd = am.openFd("image0.png");
			System.out.println("PROBE afd off=" + afd.getStartOffset() + " len=" + afd.getLength() + " fd=" + afd.getFileDescriptor());
		} catch (Exception e) { System.out.println("PROBE openFd " + e); }
		java.io.InputStream in = am.open("image0.png");
		byte[] b = in.readAllBytes();
		System.out.println("PROBE open len=" + b.length);
		android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
		System.out.println("PROBE bitmap " + (bm == null ? null : bm.getWidth() + "x" + bm.getHeight()));
	}
}

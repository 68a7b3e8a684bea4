/*
 * Runs under Robolectric to use Android's Bitmap. Checks that ImageLoader turns PNG bytes into a
 * texture buffer padded to power-of-two sizes: RGBA when any pixel is see-through, RGB otherwise.
 * Also checks that a QuadSprite drawn from a sub-region sets the renderer's translation.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import net.brinevio.game.Matrix4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	/**
	 * Encodes the ARGB ints, row by row, into PNG bytes through Bitmap.compress.
	 */
	private static byte[] png(int w, int h, int[] argb) {
		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * A 3x2 image with see-through pixels becomes premultiplied RGBA rows of 4 pixels (next power of
	 * two), the last column repeated into the padding; an opaque one becomes RGB.
	 */
	@Test
	public void decodesIntoThePaddedTextureBlock() {
		ImageLoader loader = new ImageLoader();
		// Row 0 is white, black and red at alpha 0x80. Row 1 is green, blue and a fully
		// transparent pixel.
		byte[] bytes = png(3, 2, new int[] { 0xffffffff, 0xff000000, 0x80ff0000, 0xff00ff00, 0xff0000ff, 0x00000000 });
		assertTrue(loader.loadBytes(bytes, 0, bytes.length));
		assertEquals(3, loader.width);
		assertEquals(2, loader.height);
		assertEquals(4, loader.format);
		ByteBuffer data = loader.data;
		// After padding the image is 4 pixels wide, 2 rows high and 4 bytes per pixel: 32 bytes.
		// The absolute get calls below leave the buffer's position alone, so remaining stays the
		// full size.
		assertEquals(4 * 2 * 4, data.remaining());
		// pixel (2, 0): red at alpha 0x80, premultiplied, and again at (3, 0)
		for (int x = 2; x <= 3; x++) {
			// Premultiplied red is 0xff * 0x80 / 0xff = 0x80 for R and A, and 0 for G. The byte
			// offset x * 4 gives 8 and 12.
			assertEquals(0x80, data.get(x * 4) & 0xff);
			assertEquals(0, data.get(x * 4 + 1));
			assertEquals(0x80, data.get(x * 4 + 3) & 0xff);
		}

		bytes = png(2, 1, new int[] { 0xff102030, 0xff405060 });
		assertTrue(loader.loadBytes(bytes, 0, bytes.length));
		assertEquals(3, loader.format);
		assertEquals(2 * 1 * 3, loader.data.remaining());
		// The same loader now holds the second image. Byte 3 is its second pixel's red, 0x40,
		// because RGB rows use 3 bytes per pixel.
		assertEquals(0x40, loader.data.get(3) & 0xff);
	}

	/**
	 * A quad of a region at 8,4 in its texture keeps that origin; drawing its part at 2,1 into 100,50
	 * puts the quad at 98,49 so that part lands in the clip.
	 */
	@Test
	public void quadRegionKeepsItsPosition() throws Exception {
		TestGame.load(0);
		QuadSprite quad = new QuadSprite();
		quad.reset(8, 4, 16, 16, GlRenderer.createTexture(64, 64, 4));
		assertEquals(8, quad.getX());
		assertEquals(4, quad.getY());

		// Drawing the part at 2,1 into 100,50 puts the quad's origin at 100 - 2 = 98 and 50 - 1 =
		// 49.
		quad.drawRegion(2, 1, 10, 10, 100, 50);
		// The translation is read through reflection from a private field of the renderer's
		// instance. Its m03 and m13 hold x and y.
		Field f = GlRenderer.class.getDeclaredField("translationMatrix");
		f.setAccessible(true);
		Matrix4 m = (Matrix4) f.get(GlRenderer.instance);
		assertEquals(98f, m.m03, 0f);
		assertEquals(49f, m.m13, 0f);
	}
}

/*
 * Turns PNG or JPEG bytes into a GL texture for a sprite. The bytes come either from an asset,
 * read out of the APK file at that asset's offset, or from an array the caller passes in. Decoding
 * fills the public fields with the picture's size, its format (3 for RGB, 4 for RGBA) and a padded
 * pixel block. A load must succeed before `uploadTexture`, which sends the block to a power-of-two
 * texture and then drops `data`, so each upload needs a fresh load.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import net.brinevio.game.MathUtil;

public final class ImageLoader {
	private static final int[] FORMAT_MAP = { 0, 1, 2, 3, 4 };
	/** The decoder is Android's BitmapFactory, which needs no set-up. */
	static void nativeInit() {}

	public int width;
	public int height;
	public int format;
	public ByteBuffer data;

	private int decodeFile(String fileName, int byteOffset, int byteSize,
			boolean rawData) {
		// `readFully` throws if the file ends before `byteSize` bytes; the catch below turns that
		// into -1.
		byte[] bytes = new byte[byteSize];
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			try {
				file.seek(byteOffset);
				file.readFully(bytes);
			} finally {
				file.close();
			}
		} catch (Exception e) {
			// An open, seek or read failure returns -1 before decoding, the same failure code the
			// decoder uses.
			return -1;
		}
		return decodeBuffer(bytes, 0, byteSize, rawData);
	}

	/**
	 * Decodes a PNG or JPEG into data: rows of min(width + 1, pot) pixels, min(height + 1, pot)
	 * rows, the last column and row repeated into the padding. Opaque images are RGB, others RGBA
	 * with premultiplied alpha. Returns 0 on success.
	 */
	private int decodeBuffer(byte[] bytes, int byteOffset, int byteSize,
			boolean rawData) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, byteOffset, byteSize, options);
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return -1;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		boolean alpha = false;
		// The scan stops at the first pixel whose alpha is not 255. One such pixel makes the whole
		// image RGBA.
		for (int i = 0; i < pixels.length && !alpha; i++)
			alpha = pixels[i] >>> 24 != 0xff;

		// If `nextPowerOfTwo(100)` is 128, a width of 100 gives `bw = 101`: one extra column that
		// repeats the edge pixel.
		int bw = Math.min(w + 1, MathUtil.nextPowerOfTwo(w));
		int bh = Math.min(h + 1, MathUtil.nextPowerOfTwo(h));
		int bpp = alpha ? 4 : 3;
		ByteBuffer out = ByteBuffer.allocateDirect(bw * bh * bpp);
		for (int y = 0; y < bh; y++) {
			// Clamping `y` and `x` makes the padding row and column copies of the last real row
			// and column.
			int row = Math.min(y, h - 1) * w;
			for (int x = 0; x < bw; x++) {
				int c = pixels[row + Math.min(x, w - 1)];
				int a = c >>> 24;
				int r = c >> 16 & 0xff;
				int g = c >> 8 & 0xff;
				int b = c & 0xff;
				if (alpha) {
					// Premultiplies with truncating division: a = 128 and r = 255 give 255 * 128 /
					// 255 = 128.
					r = r * a / 255;
					g = g * a / 255;
					b = b * a / 255;
				}
				out.put((byte) r).put((byte) g).put((byte) b);
				if (alpha)
					out.put((byte) a);
			}
		}
		// Sets the limit to the bytes written and the position back to 0, so GL reads the block
		// from its start.
		out.flip();
		width = w;
		height = h;
		format = alpha ? 4 : 3;
		data = out;
		return 0;
	}

	/** The pixels are garbage collected with the buffer. */
	private void releaseData(ByteBuffer data) {}

	public final boolean loadAsset(String name) {
		AssetFileDescriptor afd = null;
		int byteOffset;
		int byteSize;
		try {
			afd = Platform.assets.openFd(name);
			byteOffset = (int) afd.getStartOffset();
			byteSize = (int) afd.getLength();
			afd.close();
		} catch (Exception e) {
			return false;
		}
		// The decoder returns 0 on success.
		return decodeFile(Platform.apkPath, byteOffset, byteSize, false) == 0;
	}

	public final boolean loadBytes(byte[] bytes, int byteOffset, int byteSize) {
		return decodeBuffer(bytes, byteOffset, byteSize, false) == 0;
	}

	public final void uploadTexture(QuadSprite sprite) {
		int width = this.width;
		int height = this.height;
		int format = this.format;
		ByteBuffer data = this.data;

		int twidth = MathUtil.nextPowerOfTwo(width);
		int theight = MathUtil.nextPowerOfTwo(height);
		// These sizes must match `bw` and `bh` in `decodeBuffer`, or the sub-image would read past
		// `data` or leave it short.
		int blockWidth = Math.min(width + 1, twidth);
		int blockHeight = Math.min(height + 1, theight);
		int mappedFormat = FORMAT_MAP[format];
		int texFormat = GlRenderer.formats[mappedFormat];

		Texture texture = GlRenderer.createTexture(twidth, theight, mappedFormat);
		texture.bind();

		GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, blockWidth, blockHeight,
				texFormat, GLES11.GL_UNSIGNED_BYTE, data);
		Texture.unbind();

		// After the upload only the texture holds the pixels. `width`, `height` and `format` are
		// kept.
		if (this.data != null) {
			releaseData(this.data);
			this.data = null;
		}

		// The sprite gets the picture's own size, not the padded or power-of-two size.
		sprite.reset(0, 0, width, height, texture);
	}
}

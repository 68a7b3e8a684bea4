package mojo;

import android.content.res.AssetFileDescriptor;
import android.opengl.GLES11;

import java.nio.ByteBuffer;

import net.brinevio.game.MathUtil;

public final class ImageLoader {
	private static final int[] FORMAT_MAP = { 0, 1, 2, 3, 4 };
	static native void nativeInit();

	public int width;
	public int height;
	public int format;
	public ByteBuffer data;

	private native int decodeFile(String fileName, int byteOffset, int byteSize,
			boolean rawData);

	private native int decodeBuffer(byte[] data, int byteOffset, int byteSize,
			boolean rawData);

	private native void releaseData(ByteBuffer data);

	/**
	 * Reads the asset's offset and length inside the APK, then decodes straight from the APK file.
	 * openFd throws for compressed assets, which gives false here.
	 */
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
		// The native decoder returns 0 on success.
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

		// The texture is rounded up to powers of two. For example, a 100x60 image gets a 128x64
		// texture and uploads a 101x61 block. A 128-wide image uploads only 128 columns.
		int twidth = MathUtil.nextPowerOfTwo(width);
		int theight = MathUtil.nextPowerOfTwo(height);
		int blockWidth = Math.min(width + 1, twidth);
		int blockHeight = Math.min(height + 1, theight);
		int mappedFormat = FORMAT_MAP[format];
		int texFormat = GlRenderer.formats[mappedFormat];

		Texture texture = GlRenderer.createTexture(twidth, theight, mappedFormat);
		texture.bind();

		GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, blockWidth, blockHeight,
				texFormat, GLES11.GL_UNSIGNED_BYTE, data);
		Texture.unbind();

		// The pixel data is freed once uploaded. A second upload would pass null data.
		if (this.data != null) {
			releaseData(this.data);
			this.data = null;
		}

		// The sprite uses the image size, not the padded texture size.
		sprite.reset(0, 0, width, height, texture);
	}
}

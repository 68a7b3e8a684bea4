/*
 * Deletes the GL buffer named by bufferName once, then zeros it so later calls do nothing.
 */
package mojo;

import android.opengl.GLES11;

final class BufferDeleter extends Disposable {

	int bufferName;
	
	@Override
	public final void release() {
		if (bufferName != 0) {
			int[] buf = GlRenderer.tmpTextureId;
			buf[0] = bufferName;
			GLES11.glDeleteBuffers(1, buf, 0);
			bufferName = 0;
		}
	}
}

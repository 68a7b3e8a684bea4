package net.brinevio.host;

import android.opengl.GLES11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's OpenGL ES 1.1 driver under Robolectric (registered in
 * robolectric.properties): glGenBuffers hands out distinct names. The other GL calls stay
 * Robolectric's no-ops.
 */
@Implements(GLES11.class)
public class ShadowGLES11 extends ShadowGLES10 {

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset) {
		// These come from the texture counter, so a buffer never gets a texture's name.
		for (int i = 0; i < n; i++)
			buffers[offset + i] = names.incrementAndGet();
	}
}

package net.brinevio.host;

import android.opengl.GLES10;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's OpenGL ES 1.x driver under Robolectric (registered in
 * robolectric.properties): glGetString names this stand-in renderer and glGenTextures hands out
 * distinct names. The other GL calls stay Robolectric's no-ops; nothing is drawn.
 */
@Implements(GLES10.class)
public class ShadowGLES10 {
	public static final String RENDERER = "Robolectric stand-in renderer";

	static final AtomicInteger names = new AtomicInteger();

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
		case GLES10.GL_VENDOR:
			return "Brinevio host";
		case GLES10.GL_RENDERER:
			return RENDERER;
		case GLES10.GL_VERSION:
			return "OpenGL ES-CM 1.1 stand-in";
		case GLES10.GL_EXTENSIONS:
			return "";
		default:
			return null;
		}
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset) {
		// Names only grow and come from the counter that buffers also use, and deleted names are
		// never reused, unlike a real driver.
		for (int i = 0; i < n; i++)
			textures[offset + i] = names.incrementAndGet();
	}
}

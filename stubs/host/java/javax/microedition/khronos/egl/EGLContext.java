package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for android-all's EGLContext, whose getEGL() needs the device's native EGL library.
 * Here it hands out the plain {@link StandInEGL} driver.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}

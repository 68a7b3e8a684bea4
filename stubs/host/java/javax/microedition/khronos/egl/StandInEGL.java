package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL driver under Robolectric: one display, one window-capable 8-bit
 * config, and contexts and surfaces that are plain objects. Every call succeeds; nothing is drawn.
 */
final class StandInEGL implements EGL10 {

	static final class Context extends EGLContext {
		@Override
		public GL getGL() {
			// There is no GL object on the host; the GLES classes are shadowed instead.
			return null;
		}
	}

	private final EGLDisplay display = new EGLDisplay() {};
	private final EGLConfig config = new EGLConfig() {};

	/**
	 * The attribute list is ignored, so every request gets the one config and a count of 1, where
	 * a real driver may return none.
	 */
	public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0)
			configs[0] = config;
		count[0] = 1;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
		return new Context();
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
		return new EGLSurface() {};
	}

	public boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
		switch (attribute) {
		case EGL_RED_SIZE:
			value[0] = 8;
			break;
		case EGL_SURFACE_TYPE:
			value[0] = EGL_WINDOW_BIT;
			break;
		case EGL_CONFIG_CAVEAT:
			value[0] = EGL_NONE;
			break;
		// Depth and renderable type read 0 here, unlike a real config.
		default:
			value[0] = 0;
		}
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return display;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay d, int[] version) {
		if (version != null && version.length >= 2) {
			version[0] = 1;
			version[1] = 0;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay d) {
		return true;
	}
}

/*
 * Declares the EGL 1.0 constants and driver calls that the engine uses. Unlike Android's EGL10,
 * where EGL_NO_CONTEXT, EGL_NO_DISPLAY and EGL_NO_SURFACE are null, here they are objects and
 * never equal null.
 */
package javax.microedition.khronos.egl;

/**
 * Stand-in for the device's EGL 1.0 driver interface (android-all's version needs the native GL
 * library, which the Robolectric host does not have). Same constants and the methods the engine
 * calls; {@link EGLContext#getEGL()} hands out a driver that always succeeds and draws nothing.
 */
public interface EGL10 extends EGL {
	Object EGL_DEFAULT_DISPLAY = null;
	EGLContext EGL_NO_CONTEXT = new StandInEGL.Context();
	EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};

	int EGL_SUCCESS = 0x3000;
	int EGL_RED_SIZE = 0x3024;
	int EGL_DEPTH_SIZE = 0x3025;
	int EGL_CONFIG_CAVEAT = 0x3027;
	int EGL_SURFACE_TYPE = 0x3033;
	int EGL_NONE = 0x3038;
	int EGL_RENDERABLE_TYPE = 0x3040;
	int EGL_SLOW_CONFIG = 0x3050;
	int EGL_WINDOW_BIT = 0x0004;

	boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);

	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);

	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);

	boolean eglDestroyContext(EGLDisplay display, EGLContext context);

	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

	boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

	EGLDisplay eglGetDisplay(Object native_display);

	int eglGetError();

	boolean eglInitialize(EGLDisplay display, int[] major_minor);

	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

	boolean eglTerminate(EGLDisplay display);
}

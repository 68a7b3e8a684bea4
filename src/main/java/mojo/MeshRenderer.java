/*
 * Every shape reuses one four-vertex BufferData and one VertexBuffer, both made lazily. fillRect
 * and drawLine write their corners into the shared data, then draw uploads the first count
 * vertices. It then sets the colour, no texture and zero translation on GlRenderer.instance and
 * draws. setClip converts a rectangle to pixels through GameScreen's inverse scales and keeps the
 * scissor on until resetClip.
 */
package mojo;

import android.opengl.GLES11;

/**
 * Draws untextured shapes in one colour: filled rectangles and lines, in screen units. Also clips
 * drawing to a rectangle through the renderer's scissor.
 */
public final class MeshRenderer {

	private static BufferData vertices;
	private static VertexBuffer mesh;

	private MeshRenderer() {
	}

	private static void draw(int color, int mode, int count) {
		if (mesh == null) {
			mesh = GlRenderer.createBuffer(4, 0, true);
		}
		// Reads the field directly, so vertices() must already have run; both public drawing
		// methods call it before draw.
		mesh.upload(vertices, 0, 0, count);
		GlRenderer renderer = GlRenderer.instance;
		renderer.setColor(color);
		// With no texture bound and the translation reset, the shape is drawn in plain colour at
		// its own coordinates.
		renderer.bindTexture(null);
		renderer.setTranslation(0, 0);
		renderer.setVertexBuffer(mesh, 0);
		renderer.drawArrays(mode, 0, count);
	}

	private static BufferData vertices() {
		if (vertices == null) {
			vertices = new BufferData();
			vertices.allocate(4, 0);
		}
		return vertices;
	}

	/** Fills the rectangle x, y, width, height with color (ARGB). */
	public static void fillRect(int color, int x, int y, int width, int height) {
		BufferData v = vertices();
		// A triangle strip of the four corners, 16.16.
		v.addVertexP(0, x << 16, y << 16);
		v.addVertexP(1, x << 16, (y + height) << 16);
		v.addVertexP(2, (x + width) << 16, y << 16);
		v.addVertexP(3, (x + width) << 16, (y + height) << 16);
		draw(color, GLES11.GL_TRIANGLE_STRIP, 4);
	}

	/** Draws a line from x1, y1 to x2, y2 with color (ARGB). */
	public static void drawLine(int color, int x1, int y1, int x2, int y2) {
		BufferData v = vertices();
		v.addVertexP(0, x1 << 16, y1 << 16);
		v.addVertexP(1, x2 << 16, y2 << 16);
		// Mode 1 is GL_LINES.
		draw(color, GLES11.GL_LINES, 2);
	}

	/** Limits drawing to the rectangle x, y, width, height until resetClip. */
	public static void setClip(int x, int y, int width, int height) {
		// Screen units to pixels; GL's scissor counts y from the bottom.
		int px = (int) ((long) x * GameScreen.inverseScaleX >> 16);
		int pw = (int) ((long) width * GameScreen.inverseScaleX >> 16);
		int py = (int) ((long) y * GameScreen.inverseScaleY >> 16);
		int ph = (int) ((long) height * GameScreen.inverseScaleY >> 16);
		GlRenderer renderer = GlRenderer.instance;
		// Example: with inverseScaleY 131072 (2.0) and a screen height of 800, y 10 and height 100
		// give py 20 and ph 200, so the scissor's bottom edge is at 800 - 20 - 200 = 580.
		renderer.setScissor(px, Platform.getScreenHeight() - py - ph, pw, ph);
		renderer.setScissorEnabled(true);
	}

	public static void resetClip() {
		GlRenderer.instance.setScissorEnabled(false);
	}
}

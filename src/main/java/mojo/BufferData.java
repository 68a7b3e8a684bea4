package mojo;

import java.nio.ByteBuffer;

public final class BufferData {
	static final int STRIDE[] = { 8, 12, 16, 20, 2 };
	int handle;
	int size;
	int format;
	int stride;

	/**
	 * format indexes STRIDE, so it must be 0 to 4. The byte size is numElements * stride; for
	 * example, 100 elements of format 2 take 1600 bytes.
	 */
	public final void allocate(int numElements, int format) {
		this.size = numElements;
		this.format = format;
		stride = STRIDE[format];
		handle = Alloc(numElements * stride);
	}

	/**
	 * Keeps the format and stride from allocate, so only the element count changes.
	 */
	public final void resize(int numElements) {
		size = numElements;
		handle = Realloc(handle, numElements * stride);
	}

	public final void release() {
		// Does nothing when size is 0, so calling release twice is harmless.
		if (size != 0) {
			Release(handle);
			size = 0;
			handle = 0;
		}
	}

	public final boolean isCompatible(int first, int num, int format) {
		return Compare(handle, first, num, format) == 0;
	}

	/**
	 * The view covers size * stride bytes, so it reflects the current size.
	 */
	public final ByteBuffer getBuffer() {
		return Buffer(handle, size * stride);
	}
	/**
	 * This scratch array is shared by every instance, so concurrent getBounds calls would
	 * overwrite each other's results.
	 */
	private static final int[] tmpBounds = new int[4];
	public final void getBounds(Rect rect, int first, int num) {
		int[] bounds = tmpBounds;
		Bounds(handle, first, stride, num, bounds);
		// The native call fills the array in the order left, top, width, height.
		rect.left = bounds[0];
		rect.top = bounds[1];
		rect.width = bounds[2];
		rect.height = bounds[3];
	}

	public final void addVertexP(int offset, int x, int y) {
		VertexP(handle, offset, x, y);
	}

	public final void addVertexPT(int offset, int x, int y, int u, int v) {
		VertexPT(handle, offset, x, y, u, v);
	}

	public final void addQuadPT(int offset, int x, int y, int w, int h, int u,
			int v, int tw, int th) {
		QuadPT(handle, offset, x, y, w, h, u, v, tw, th);
	}

	public final void addQuadPCTxRT(int offset, int x, int y, int w, int h,
			int u, int v, int tw, int th, int argb, int rgb, int lx, int ly,
			int rad) {
		QuadPCTxRT(handle, offset, x, y, w, h, u, v, tw, th, argb, rgb, lx, ly, rad);
	}

	public final void addQuadPCTxSAT(int offset, int x, int y, int w, int h,
			int u, int v, int tw, int th, int color0, int color1, int color2,
			int color3, int apex_u, int apex_v) {
		QuadPCTxSAT(handle, offset, x, y, w, h, u, v, tw, th, color0, color1,
				color2, color3, apex_u, apex_v);
	}

	public final void addFan(int vertexOffset, int vertexCount) {
		Fan(handle, 0, vertexCount);
	}

	public final void addQuads(int vertexOffset, int vertexCount) {
		Quads(handle, 0, vertexCount);
	}

	private static native int Alloc(int bytes);

	private static native void Release(int handle);

	private static native int Realloc(int handle, int bytes);

	public static native ByteBuffer Buffer(int handle, int bytes);

	private static native void Bounds(int handle, int first, int stride,
			int num, int[] bounds);

	private static native int Compare(int handle, int first, int num, int type);

	private static native void VertexP(int handle, int offset, int x, int y);

	private static native void VertexPT(int handle, int offset, int x, int y,
			int u, int v);

	private static native void QuadPT(int handle, int offset, int x, int y,
			int w, int h, int u, int v, int tw, int th);

	private static native void QuadPCTxRT(int handle, int offset, int x, int y,
			int w, int h, int u, int v, int tw, int th, int argb, int rgb,
			int lx, int ly, int rad);

	private static native void QuadPCTxSAT(int handle, int offset, int x,
			int y, int w, int h, int u, int v, int tw, int th, int color0,
			int color1, int color2, int color3, int apex_u, int apex_v);

	private static native void Fan(int handle, int offset, int vertexCount);

	private static native void Quads(int handle, int offset, int vertexCount);
}

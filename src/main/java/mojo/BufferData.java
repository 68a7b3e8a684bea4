package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		handle = alloc(numElements * stride);
	}

	/**
	 * Keeps the format and stride from allocate, so only the element count changes.
	 */
	public final void resize(int numElements) {
		size = numElements;
		handle = realloc(handle, numElements * stride);
	}

	public final void release() {
		// Does nothing when size is 0, so calling release twice is harmless.
		if (size != 0) {
			free(handle);
			size = 0;
			handle = 0;
		}
	}

	public final boolean isCompatible(int first, int num, int format) {
		return compare(handle, stride, first, num, format) == 0;
	}

	/**
	 * The view covers size * stride bytes, so it reflects the current size.
	 */
	public final ByteBuffer getBuffer() {
		return buffer(handle, size * stride);
	}
	/**
	 * This scratch array is shared by every instance, so concurrent getBounds calls would
	 * overwrite each other's results.
	 */
	private static final int[] tmpBounds = new int[4];
	public final void getBounds(Rect rect, int first, int num) {
		int[] bounds = tmpBounds;
		findBounds(handle, first, stride, num, bounds);
		// The native call fills the array in the order left, top, width, height.
		rect.left = bounds[0];
		rect.top = bounds[1];
		rect.width = bounds[2];
		rect.height = bounds[3];
	}

	public final void addVertexP(int offset, int x, int y) {
		vertexP(handle, offset, x, y);
	}

	public final void addVertexPT(int offset, int x, int y, int u, int v) {
		vertexPT(handle, offset, x, y, u, v);
	}

	public final void addQuadPT(int offset, int x, int y, int w, int h, int u,
			int v, int tw, int th) {
		quadPT(handle, offset, x, y, w, h, u, v, tw, th);
	}

	public final void addQuadPCTxRT(int offset, int x, int y, int w, int h,
			int u, int v, int tw, int th, int argb, int rgb, int lx, int ly,
			int rad) {
		quadPCTxRT(handle, offset, x, y, w, h, u, v, tw, th, argb, rgb, lx, ly, rad);
	}

	public final void addQuadPCTxSAT(int offset, int x, int y, int w, int h,
			int u, int v, int tw, int th, int color0, int color1, int color2,
			int color3, int apex_u, int apex_v) {
		quadPCTxSAT(handle, offset, x, y, w, h, u, v, tw, th, color0, color1,
				color2, color3, apex_u, apex_v);
	}

	public final void addFan(int vertexOffset, int vertexCount) {
		fan(handle, vertexOffset, vertexCount);
	}

	public final void addQuads(int vertexOffset, int vertexCount) {
		quads(handle, vertexOffset, vertexCount);
	}

	// The buffers live in Java: a handle is an index into this table, 0 is no buffer.
	private static ByteBuffer[] buffers = new ByteBuffer[16];

	private static synchronized int alloc(int bytes) {
		int handle = 1;
		while (handle < buffers.length && buffers[handle] != null)
			handle++;
		if (handle == buffers.length) {
			ByteBuffer[] grown = new ByteBuffer[handle * 2];
			System.arraycopy(buffers, 0, grown, 0, handle);
			buffers = grown;
		}
		buffers[handle] = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
		return handle;
	}

	private static synchronized void free(int handle) {
		buffers[handle] = null;
	}

	private static synchronized int realloc(int handle, int bytes) {
		ByteBuffer old = buffers[handle];
		ByteBuffer b = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
		old = old.duplicate();
		old.clear();
		old.limit(Math.min(old.capacity(), bytes));
		b.put(old);
		b.clear();
		buffers[handle] = b;
		return handle;
	}

	private static synchronized ByteBuffer data(int handle) {
		return buffers[handle];
	}

	public static ByteBuffer buffer(int handle, int bytes) {
		ByteBuffer b = data(handle).duplicate();
		b.clear();
		b.limit(bytes);
		return b.slice().order(ByteOrder.nativeOrder());
	}

	/** left, top, width and height of the positions of num vertices from first, 16.16. */
	private static void findBounds(int handle, int first, int stride,
			int num, int[] bounds) {
		ByteBuffer b = data(handle);
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < num; i++) {
			int at = (first + i) * stride;
			int x = b.getInt(at);
			int y = b.getInt(at + 4);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		if (num <= 0)
			minX = minY = maxX = maxY = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX - minX;
		bounds[3] = maxY - minY;
	}

	/** 0 when the count vertices from first equal those from other. */
	private static int compare(int handle, int stride, int first, int other, int count) {
		ByteBuffer b = data(handle);
		int a = first * stride;
		int c = other * stride;
		for (int i = 0; i < count * stride; i++) {
			if (b.get(a + i) != b.get(c + i))
				return 1;
		}
		return 0;
	}

	private static void vertexP(int handle, int offset, int x, int y) {
		ByteBuffer b = data(handle);
		int at = offset * STRIDE[0];
		b.putInt(at, x);
		b.putInt(at + 4, y);
	}

	private static void putPT(ByteBuffer b, int vertex, int x, int y, int u, int v) {
		int at = vertex * STRIDE[2];
		b.putInt(at, x);
		b.putInt(at + 4, y);
		b.putInt(at + 8, u);
		b.putInt(at + 12, v);
	}

	private static void vertexPT(int handle, int offset, int x, int y,
			int u, int v) {
		putPT(data(handle), offset, x, y, u, v);
	}

	/** The corners (x0, y0) to (x1, y1) with uv (u0, v0) to (u1, v1), in strip order. */
	private static void quadPT(int handle, int offset, int x0, int y0,
			int x1, int y1, int u0, int v0, int u1, int v1) {
		ByteBuffer b = data(handle);
		putPT(b, offset, x0, y0, u0, v0);
		putPT(b, offset + 1, x0, y1, u0, v1);
		putPT(b, offset + 2, x1, y0, u1, v0);
		putPT(b, offset + 3, x1, y1, u1, v1);
	}

	/**
	 * A tile: the box (x0, y0) to (x1, y1) in pixels is turned by the direction (dx, dy) (cos and
	 * sin, 16.16) and moved to (tx, ty), 16.16; the colour is ARGB. SpriteBatch's tiles.
	 */
	private static void quadPCTxRT(int handle, int offset, int tx, int ty,
			int dx, int dy, int x0, int y0, int x1, int y1, int u0, int v0,
			int u1, int v1, int argb) {
		putQuad(handle, offset, tx, ty, dx, -dy, dy, dx, x0, y0, x1, y1, u0, v0, u1, v1, argb);
	}

	/**
	 * A figure part: the box (x0, y0) to (x1, y1) in pixels is scaled by sx and sy, rotated by
	 * angle (radians) and moved to (tx, ty), all 16.16; the colour is ARGB.
	 */
	private static void quadPCTxSAT(int handle, int offset, int tx,
			int ty, int angle, int sx, int sy, int x0, int y0, int x1, int y1,
			int u0, int v0, int u1, int v1, int argb) {
		int cos = FixedMath.cos(angle);
		int sin = FixedMath.sin(angle);
		putQuad(handle, offset, tx, ty, FixedMath.mul(cos, sx), FixedMath.mul(-sin, sy),
				FixedMath.mul(sin, sx), FixedMath.mul(cos, sy), x0, y0, x1, y1, u0, v0, u1, v1, argb);
	}

	/** The box's four corners through the matrix (xx xy / yx yy), moved to (tx, ty). */
	private static void putQuad(int handle, int offset, int tx, int ty, int xx, int xy, int yx,
			int yy, int x0, int y0, int x1, int y1, int u0, int v0, int u1, int v1, int argb) {
		ByteBuffer b = data(handle);
		int[] px = { x0, x0, x1, x1 };
		int[] py = { y0, y1, y0, y1 };
		int[] pu = { u0, u0, u1, u1 };
		int[] pv = { v0, v1, v0, v1 };
		for (int i = 0; i < 4; i++) {
			int at = (offset + i) * STRIDE[3];
			b.putInt(at, xx * px[i] + xy * py[i] + tx);
			b.putInt(at + 4, yx * px[i] + yy * py[i] + ty);
			// RGBA bytes in memory order
			b.put(at + 8, (byte) (argb >> 16));
			b.put(at + 9, (byte) (argb >> 8));
			b.put(at + 10, (byte) argb);
			b.put(at + 11, (byte) (argb >>> 24));
			b.putInt(at + 12, pu[i]);
			b.putInt(at + 16, pv[i]);
		}
	}

	/** count indices of triangles around vertex 0: 0 1 2, 0 2 3, ... */
	private static void fan(int handle, int offset, int count) {
		ByteBuffer b = data(handle);
		for (int i = 0; i < count; i++) {
			int corner = i % 3;
			int index = corner == 0 ? 0 : i / 3 + corner;
			b.putShort((offset + i) * 2, (short) index);
		}
	}

	/** count indices of two triangles per strip-ordered quad: 0 1 2, 2 1 3. */
	private static void quads(int handle, int offset, int count) {
		ByteBuffer b = data(handle);
		final int[] pattern = { 0, 1, 2, 2, 1, 3 };
		for (int i = 0; i < count; i++) {
			int index = (i / 6) * 4 + pattern[i % 6];
			b.putShort((offset + i) * 2, (short) index);
		}
	}
}

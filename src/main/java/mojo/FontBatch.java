/*
 * Draws one laid-out string. appendChars has the owning BitmapFont build quads, and that calls
 * update to copy them into a slot from a PagePool shared by all batches. applyState then draws
 * them as indexed triangles. setOwner must run before appendChars.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.game.GraphicsUtil;
import net.brinevio.game.PoolSlot;
import net.brinevio.game.PagePool;

public final class FontBatch extends TextAppender {

	private static PagePool sharedPool;
	
	private BitmapFont font;
	private Texture texture;
	private int bufferOffset, capacity;
	private VertexBuffer vertexBuffer, indexBuffer;
	private int indexCount, vertexBytes;
	private PoolSlot renderState;
	
	public FontBatch() {
		if (sharedPool == null) {
			sharedPool = new PagePool(2);
		}
		renderState = sharedPool.acquireSlot();
	}
	
	@Override
	protected final void setOwner(TextLayout2 txt) {
		font = (BitmapFont)txt;
		super.setOwner(txt);
	}
	
	@Override
	public final TextAppender appendChars(char[] lit, int b, int len, int style) {
		font.fillBatch(this, lit, b, len, style);
		return this;
	}
		
	final void update(Texture t, int w, int h, BufferData bufferData, int len) {
		width = w;
		height = h;
		texture = t;
		// len counts quads, so vertexBytes counts vertices, four per quad, which upload multiplies
		// by the stride.
		vertexBytes = 4 * len;
		
		// The slot is replaced only when it must grow, rounded to a multiple of 128, so 200
		// becomes 256.
		if (vertexBytes > capacity) {
			renderState.free();
			capacity = vertexBytes + 0x7F;
			capacity &= ~0x7F;
			renderState.allocate(capacity);
			vertexBuffer = renderState.getBuffer();
			bufferOffset = renderState.getOffset();
		}
		
		// Two triangles, six indices, per quad.
		indexCount = 6 * len;
		if (indexCount > 0) {
			indexBuffer = GraphicsUtil.ensureIndexBuffer(len);
			vertexBuffer.upload(bufferData, 0, bufferOffset, vertexBytes);
		}
	}

	@Override
	protected final void applyState(GlRenderer gr) {
		if (indexCount != 0) {
			gr.setColor(frame);
			gr.bindTexture(texture);
			gr.setIndexBuffer(indexBuffer);
			gr.setVertexBuffer(vertexBuffer, bufferOffset);
			gr.drawElements(GLES11.GL_TRIANGLES, 0, indexCount);
		}
	}
}

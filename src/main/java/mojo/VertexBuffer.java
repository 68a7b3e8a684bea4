/*
 * Wraps one GL buffer: allocate must run first, creating it and reserving count * stride bytes
 * without data, and upload then copies element ranges from a BufferData. The BufferDeleter
 * registered with Platform keeps its own copy of the name for deleting; release clears both names.
 */
package mojo;

import android.opengl.GLES11;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer {
	
	int stride;
	int format;
	int bufferName, normalized;
	private int bindTarget;
	private  final BufferDeleter deleter = new BufferDeleter();
	
	VertexBuffer() {
		Platform.registerReference(this, deleter);
	}

	@Override
	public final int hashCode() {
		return bufferName;
	}
	
	public final void release() {
		bufferName = 0;
		deleter.release();
	}
	
	final void allocate(int count, int dataType, boolean dynamic) {
		format = dataType;
		stride = BufferData.STRIDE[dataType];
		// Type 4 becomes an index buffer, every other type a vertex buffer; types 1 and 3 are
		// marked normalized.
		bindTarget = dataType == 4? GLES11.GL_ELEMENT_ARRAY_BUFFER 
				: GLES11.GL_ARRAY_BUFFER;
		normalized = 0;
		if (dataType == 1 || dataType == 3) {
			normalized = 1;
		}

		int[] buf = GlRenderer.tmpTextureId;
		GLES11.glGenBuffers(1, buf, 0);
		bufferName = buf[0];
		deleter.bufferName = bufferName;
		
		GLES11.glBindBuffer(bindTarget, bufferName);
		GLES11.glBufferData(bindTarget, count * stride, null, 
				dynamic? GLES11.GL_DYNAMIC_DRAW : GLES11.GL_STATIC_DRAW);
	}
	
	public final void upload(BufferData data, int location, int index, int count) {
		ByteBuffer b = data.getBuffer();
		((Buffer) b).position(stride * location);
		GLES11.glBindBuffer(bindTarget, bufferName);
		GLES11.glBufferSubData(bindTarget, stride * index, stride * count, b);
	}
}

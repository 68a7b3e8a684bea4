/*
 * Pool slot that skips page sharing: allocate creates a vertex buffer of the requested size and
 * the pool's page type for this slot alone, free releases it, and release does nothing, so the
 * buffer must be freed explicitly.
 */
package net.brinevio.game;

import mojo.GlRenderer;
import mojo.VertexBuffer;

public final class DirectSlot extends PoolSlot {
   protected DirectSlot() {
   }

   @Override
   public final void release() {
   }

   @Override
   public final void allocate(int size) {
      this.buffer = GlRenderer.createBuffer(size, this.pool.pageType, false);
   }

   @Override
   public final void free() {
      if(this.buffer != null) {
         this.buffer.release();
         this.buffer = null;
      }
   }

   @Override
   public final int getOffset() {
      return this.offset;
   }

   @Override
   public final VertexBuffer getBuffer() {
      return this.buffer;
   }
}

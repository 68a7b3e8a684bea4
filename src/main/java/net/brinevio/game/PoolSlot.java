/*
 * Holds a sub-range of a PagePool page. allocate takes a handle from the pool and derives the page
 * buffer and the offset inside it, and free returns the handle; a handle of 0 means nothing is
 * held.
 */
package net.brinevio.game;

import mojo.Disposable;
import mojo.VertexBuffer;

public class PoolSlot extends Disposable {
   PagePool pool;
   int offset;
   VertexBuffer buffer;
   private int handle;

   protected PoolSlot() {
   }

   @Override
   public void release() {
      if(this.handle != 0) {
         this.free();
         this.handle = 0;
      }
   }

   public void allocate(int size) {
      this.handle = this.pool.allocate(size);
      this.buffer = this.pool.getPage(this.handle);
      // Example: handle 8208 lands on page 2 at offset 16.
      this.offset = (this.handle & 16777215) % 4096;
   }

   public void free() {
      if(this.handle != 0) {
         this.pool.free(this.handle);
         this.handle = 0;
         this.buffer = null;
      }
   }

   public int getOffset() {
      return this.offset;
   }

   public VertexBuffer getBuffer() {
      return this.buffer;
   }
}

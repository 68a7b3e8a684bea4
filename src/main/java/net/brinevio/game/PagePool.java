/*
 * Page pool managed by the BuddyAllocator superclass: each new block index gets its own vertex
 * buffer created with size 4096, and the page array doubles when an index reaches its length.
 */
package net.brinevio.game;

import mojo.GlRenderer;
import mojo.Platform;
import mojo.VertexBuffer;

public final class PagePool extends BuddyAllocator {
   private VertexBuffer[] pages = new VertexBuffer[4];
   protected int pageType = 2;

   public PagePool(int size) {
      super(16, 4096);
   }

   @Override
   protected final void onBlockCreated(int index) {
      if(index == this.pages.length) {
         VertexBuffer[] grown = new VertexBuffer[index * 2];
         Platform.copyArray(this.pages, 0, grown, 0, index);
         this.pages = grown;
      }

      this.pages[index] = GlRenderer.createBuffer(4096, this.pageType, false);
   }

   protected final VertexBuffer getPage(int handle) {
      // The low 24 bits of a handle divided by 4096 give the page, so handle 8208 is page 2.
      int page = (16777215 & handle) / 4096;
      return this.pages[page];
   }

   public final PoolSlot acquireSlot() {
      DirectSlot slot = new DirectSlot();
      slot.pool = this;
      return slot;
   }
}

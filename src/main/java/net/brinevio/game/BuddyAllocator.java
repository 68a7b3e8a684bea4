/*
 * Hands out power-of-two blocks of offsets from an open-ended series of equal top-level blocks,
 * keeping free pieces as packed ids in one unordered array. allocate looks for a free piece of the
 * wanted order and then of ever larger orders, opening a new top-level block when none is found,
 * and splits a larger piece down to size by freeing its upper halves. free merges a block with its
 * free buddy as many times as it can before storing it, so callers must hand back exactly the id
 * allocate returned.
 */
package net.brinevio.game;

import mojo.Platform;

// Block ids hold the order in the top 8 bits and the offset in the low 24 bits.
public class BuddyAllocator {
   private int[] freeList;
   private int freeCount;
   private int nextBlock;
   private int minOrder;
   private int maxOrder;

   public BuddyAllocator(int minSize, int maxSize) {
      this.freeList = new int[32];
      // The smallest and largest orders come from the sizes 16 and 4096.
      this.minOrder = log2Ceil(16);
      this.maxOrder = log2Ceil(4096);
   }

   /**
    * Hook called with the index of each new top-level block before any of it is handed out; it
    * does nothing here.
    */
   protected void onBlockCreated(int blockID) {
   }

   public final int allocate(int sizeBytes) {
      // Requests smaller than the smallest order still get a block of the smallest order.
      int order = Math.max(log2Ceil(sizeBytes), this.minOrder);
      int[] list = this.freeList;
      int count = this.freeCount;
      int maxOrder = this.maxOrder;
      int searchOrder = order;
      int id;

      search:
      while(true) {
         if(searchOrder > maxOrder) {
            // no free block large enough: start a new top-level block
            this.onBlockCreated(this.nextBlock);
            // Top-level blocks sit end to end, block n starting at n shifted left by maxOrder;
            // offsets must stay below 2^24 to fit in the id.
            int block = (1 << maxOrder) * this.nextBlock;
            ++this.nextBlock;
            id = block | maxOrder << 24;
            break;
         }

         int j = 0;
         while(true) {
            if(j >= count) {
               ++searchOrder;
               continue search;
            }

            id = list[j];
            if(searchOrder == id >> 24) {
               this.removeFree(j);
               break;
            }

            ++j;
         }

         break;
      }

      // Example: asking for order 7 and taking a free order-12 block at offset 0 frees halves at
      // 2048, 1024, 512, 256 and 128, keeping offset 0.
      if(order != id >> 24) {
         // split down to the wanted order, freeing the upper halves
         int block = id & 16777215;
         int newOrder = id >> 24;
         while(newOrder > order) {
            --newOrder;
            this.pushFree(newOrder, (1 << newOrder) + block);
         }

         id = newOrder << 24 | block;
      }

      return id;
   }

   private void pushFree(int order, int offset) {
      if(this.freeCount == this.freeList.length) {
         int[] grown = new int[this.freeCount * 2];
         Platform.copyInts(this.freeList, 0, grown, 0, this.freeCount);
         this.freeList = grown;
      }

      this.freeList[this.freeCount++] = order << 24 | offset;
   }

   private void removeFree(int i) {
      // Moves the last entry into the hole, so removal is constant time and the array has no
      // order.
      this.freeList[i] = this.freeList[this.freeCount - 1];
      --this.freeCount;
   }

   public final void free(int block) {
      // merge with the free buddy as long as there is one, up to the top-level order
      while(true) {
         int order = block >> 24;
         int offset = block & 16777215;
         // The buddy differs only in the bit of the block's own size: order 7 at offset 128 pairs
         // with order 7 at offset 0.
         int buddy = (order << 24) | (offset ^ 1 << order);
         int i = 0;
         int[] list = this.freeList;

         int count;
         // At the top order no search is made, so top-level blocks are never merged with each
         // other.
         for(count = order < this.maxOrder ? this.freeCount : 0; i < count; ++i) {
            if(list[i] == buddy) {
               this.removeFree(i);
               ++order;
               // Clearing the lower bit makes the merged block start at the lower buddy's offset.
               block = (~(1 << order - 1) & offset) | order << 24;
               break;
            }
         }

         if(i >= count) {
            this.pushFree(order, offset);
            break;
         }
      }

   }

   private static int log2Ceil(int val) {
      return Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(val));
   }
}

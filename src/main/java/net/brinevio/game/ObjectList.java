/*
 * Growable array of object references compared by identity (==, not equals), in which size counts
 * the used prefix of items.
 */
package net.brinevio.game;

import mojo.Hooks;
import mojo.Platform;

public final class ObjectList {
   private int size;
   private Object[] items;

   public ObjectList() {
      this(16);
   }

   public ObjectList(int capacity) {
      this.items = new Object[capacity];
   }

   public final int getSize() {
      return this.size;
   }

   /**
    * Nulls the used slots so that cleared references are not kept alive.
    */
   public final void clear() {
      for(int i = 0; i < this.size; ++i) {
         this.items[i] = null;
      }

      this.size = 0;
   }

   public final boolean contains(Object item) {
      for(int i = 0; i < this.size; ++i) {
         if(this.items[i] == item) {
            return true;
         }
      }

      return false;
   }

   public final int indexOf(Object item) {
      for(int i = 0; i < this.size; ++i) {
         if(item == this.items[i]) {
            return i;
         }
      }

      return -1;
   }

   public final Object get(int index) {
      Hooks.init();
      // There is no check against size: an index between size and the array length reads null, and
      // a larger one throws.
      return this.items[index];
   }

   public final void add(Object item) {
      int newSize;
      // The array grows once the new size would reach its length, to the larger of newSize and
      // 2*size+4: 15 items in 16 slots grow to 34 slots.
      if((newSize = this.size + 1) >= this.items.length) {
         Object[] grown = new Object[Math.max(newSize, this.size * 2 + 4)];
         Platform.copyArray(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      this.items[this.size++] = item;
   }
}

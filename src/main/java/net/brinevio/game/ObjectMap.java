/*
 * Keys and values sit in two parallel arrays sized by the inherited tableSize. put calls the
 * inherited ensureCapacity before probing, and rehash rebuilds both arrays at a new size.
 */
package net.brinevio.game;

import mojo.Platform;

/**
 * Open-addressing map where a null key marks an empty slot, so null keys cannot be stored. Probing
 * advances by super.probeStep slots, wrapping at tableSize.
 */
public final class ObjectMap extends IntHashBase {
   private Object[] keys;
   private Object[] values;

   public ObjectMap() {
      this(16, 30);
   }

   public ObjectMap(int capacity, int loadFactor) {
      super(capacity, loadFactor);
      this.keys = new Object[super.tableSize];
      this.values = new Object[super.tableSize];
   }

   public final void clear() {
      for(int i = 0; i < super.tableSize; ++i) {
         this.keys[i] = null;
         this.values[i] = null;
      }

      super.size = 0;
   }

   public final boolean isEmpty() {
      return super.size == 0;
   }

   @Override
   protected final void rehash(int oldSize, int newSize) {
      // Each key is reinserted at the first free slot along its probe sequence in the new arrays,
      // and its value moves with it.
      Object[] oldKeys = this.keys;
      Object[] oldValues = this.values;
      this.keys = new Object[newSize];
      this.values = new Object[newSize];

      for(int i = 0; i < oldSize; ++i) {
         if(oldKeys[i] != null) {
            Object key = oldKeys[i];
            Object value = oldValues[i];

            int slot;
            for(slot = this.hashSlot(key); this.keys[slot] != null; slot = this.nextSlot(slot)) {
               ;
            }

            this.keys[slot] = key;
            this.values[slot] = value;
         }
      }
   }

   public final Object get(Object key) {
      int slot;
      // A missing key and a key stored with a null value both return null.
      return (slot = this.findSlot(key)) >= 0?this.values[slot]:null;
   }

   public final Object put(Object key, Object value) {
      // Capacity is ensured before probing, because a resize moves entries and would make an
      // earlier slot index wrong.
      this.ensureCapacity(super.size + 1);
      int slot;
      if((slot = this.findSlot(key)) >= 0) {
         Object previous = this.values[slot];
         this.values[slot] = value;
         return previous;
      } else {
         ++super.size;
         // Turns findSlot's encoding back into the free slot: -6 becomes 5.
         slot = -slot - 1;
         this.keys[slot] = key;
         this.values[slot] = value;
         return null;
      }
   }

   private int nextSlot(int slot) {
      return (super.probeStep + slot) % super.tableSize;
   }

   private int hashSlot(Object key) {
      // Masking the sign bit keeps the remainder non-negative when the hash is negative.
      return (Platform.hashOf(key) & Integer.MAX_VALUE) % super.tableSize;
   }

   // returns the slot holding the key, or -(free slot) - 1 when absent
   private int findSlot(Object key) {
      int slot;
      // The probe ends only at an empty slot, so the table must never be completely full.
      for(slot = this.hashSlot(key); this.keys[slot] != null; slot = this.nextSlot(slot)) {
         if(Platform.equalsSafe(this.keys[slot], key)) {
            return slot;
         }
      }

      return -slot - 1;
   }

   public final Object[] getKeys() {
      // Keys come out in table order, not insertion order.
      Object[] result = new Object[super.size];
      int count = 0;

      for(int i = 0; i < this.keys.length; ++i) {
         if(this.keys[i] != null) {
            result[count] = this.keys[i];
            ++count;
         }
      }

      return result;
   }
}

package net.brinevio.game;

/**
 * Simple int-to-int open addressed hash table. 
 * Key 0 marks empty slots, so its value is kept apart using the 'hasZeroKey' flag.
 */
public final class IntIntMap extends IntHashBase {

	private int[] keys;
	private int[] values;
	
	public IntIntMap() {
		this(16, 30);
	}
	
	public IntIntMap(int capacity, int maxLoad) {
		super(capacity, maxLoad);
		keys = new int[tableSize];
		values = new int[tableSize];
	}
	
	/**
	 * Runs after ensureCapacity has set the new tableSize and probeStep, which hashIndex and
	 * probeNext read. Key 0 never sits in the arrays.
	 */
	@Override
	protected final void rehash(int oldTableSize, int newTableSize) {
		int[] oldKeys = keys;
		int[] oldValues = values;
		keys = new int[newTableSize];
		values = new int[newTableSize];
		for (int i = 0; i < oldTableSize; i++) {
			if (oldKeys[i] != 0) {
				int key = oldKeys[i];
				int value = oldValues[i];
				int index = hashIndex(key);
				while (keys[index] != 0)
					index = probeNext(index);
				keys[index] = key;
				values[index] = value;
			}
		}
	}

	private int hasZeroKey;
	private int zeroKeyValue;
	
	/**
	 * Never overwrites. An existing key keeps its value and that value is returned; otherwise the
	 * pair is inserted and value is returned.
	 */
	public final int put(int key, int value) {
		if (key == 0) {
			if (hasZeroKey == 0) {
				hasZeroKey = 1;
				zeroKeyValue = value;
			}
			value = zeroKeyValue;
		} else {
			// Grows before probing, so the probe loop always finds an empty slot.
			ensureCapacity(size + 1);
			int index = hashIndex(key);
			while (true) {
				if (keys[index] == 0) {
					index = -index - 1;
					break;
				} else if (keys[index] == key) {
					break;
				} else {
					index = probeNext(index);
				}
			}
			if (index >= 0) {
				value = values[index];
			} else {
				size++;
				index = -index - 1;
				keys[index] = key;
				values[index] = value;
			}
		}
		return value;
	}
	
	/**
	 * The step (tableSize-1)/2 shares no factor with the odd tableSize, so probing visits every
	 * slot. With 53 slots the sequence from 0 is 0, 26, 52, 25, and so on.
	 */
	private int probeNext(int index) {
		return (index + probeStep) % tableSize;
	}

	private int hashIndex(int key) {
		// Clearing the sign bit keeps the index non-negative for negative keys.
		return (key & 0x7fffffff) % tableSize;
	}


}

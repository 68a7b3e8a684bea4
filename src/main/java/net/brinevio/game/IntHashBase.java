package net.brinevio.game;

public abstract class IntHashBase {

	protected int size;
	
	private int capacity;
	private int maxLoad;
	protected int tableSize;
	protected int probeStep;

	/**
	 * maxLoad is capped at 80 and capacity is raised to at least 16. Table size is
	 * capacity*100/maxLoad forced odd. Example: 16 and 30 give 53, with probeStep 26.
	 */
	public IntHashBase(int capacity, int maxLoad) {
		this.maxLoad = Math.min(maxLoad, 80);
		this.capacity = Math.max(capacity, 16);
		this.tableSize = (this.capacity * 100 / this.maxLoad) | 1;
		this.probeStep = this.tableSize / 2;
	}
	
	/**
	 * Grows to at least double. Fields are updated before rehash because subclasses hash with the
	 * new tableSize and probeStep.
	 */
	public final void ensureCapacity(int minCapacity) {
		if (minCapacity > capacity) {
			int newCapacity = Math.max(minCapacity, capacity * 2);
			int newTableSize = (newCapacity * 100 / maxLoad) | 1;
			int oldTableSize = tableSize;
			capacity = newCapacity;
			tableSize = newTableSize;
			probeStep = newTableSize / 2;
			rehash(oldTableSize, newTableSize);
		}
	}

	protected abstract void rehash(int oldTableSize, int newTableSize);

}

/*
 * Reads a counted list of entries from a ByteReader and answers linear lookups by id, name or
 * alias, each returning the first match or null. read must run first: it fills the scanned array
 * and publishes LocaleTable.instance for Resource.findByKey.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Platform;

public final class LocaleTable extends BaseNode {
	private LocaleEntry[] entries;

	@Override
	public void read(ByteReader br) {
		LocaleTable.instance = this;
		int count = br.readShort();
		entries = new LocaleEntry[count];
		for (int i = 0; i < count; i++) {
			LocaleEntry le = new LocaleEntry();
			le.id = (byte) i;
			// skipped byte
			br.readByte();
			le.name = br.readAscii();
			le.label = br.readAscii();
			le.alias = br.readBit() ? br.readAscii() : le.name;
			entries[i] = le;
		}
	}

	public LocaleEntry findById(int id) {
		LocaleEntry alt = null;
		for (int i = 0; i < entries.length; ++i) {
			LocaleEntry entry = entries[i];
			if (id == entry.id) {
				return entry;
			}
		}
		return alt;
	}

	public LocaleEntry findByName(String s) {
		LocaleEntry alt = null;
		for (int i = 0; i < entries.length; ++i) {
			LocaleEntry entry = entries[i];
			if (Platform.equalsSafe(s, entry.name)) {
				return entry;
			}
		}
		return alt;
	}

	public LocaleEntry findByAlias(String s) {
		LocaleEntry alt = null;
		for (int i = 0; i < entries.length; ++i) {
			LocaleEntry entry = entries[i];
			if (Platform.equalsSafe(s, entry.alias)) {
				return entry;
			}
		}
		return alt;
	}

	public static LocaleTable instance;
}

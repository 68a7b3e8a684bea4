/*
 * Record filled by LocaleTable.read: byte id, name, label, alias.
 */
package net.brinevio.game;

import mojo.BaseObject;

public final class LocaleEntry extends BaseObject {
	public byte id;
	public String name;
	public String label;
	public String alias;
}

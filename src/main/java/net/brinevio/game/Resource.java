/*
 * Mutable record of a named, URL-addressed item with a status, where 0 means OK, and a timestamp.
 * The static finders scan an array and return the first match or null.
 */
package net.brinevio.game;

import mojo.BaseObject;
import mojo.Platform;

public final class Resource extends BaseObject {
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isOk() {
		return status == 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public static Resource findByName(Resource[] resources, String name) {
		for (int i = 0; i < resources.length; ++i) {
			Resource resource = resources[i];
			if (Platform.equalsSafe(name, resource.name)) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Maps key through LocaleTable.instance to its alias. Within each element the alias is tested
	 * before the key, but an earlier element matching the key still beats a later one matching the
	 * alias. Null results when no table was read or the key names no entry.
	 */
	public static Resource findByKey(Resource[] resources, String key) {
		LocaleTable table = LocaleTable.instance;
		if (table == null) {
			return null;
		} else {
			LocaleEntry e = table.findByName(key);
			if (e != null) {
				String alias = e.alias;
				for (int i = 0; i < resources.length; ++i) {
					Resource resource = resources[i];
					if (Platform.equalsSafe(alias, resource.name)) {
						return resource;
					}
					if (Platform.equalsSafe(key, resource.name)) {
						return resource;
					}
				}
				return null;
			} else {
				return null;
			}
		}
	}

	private int status;
	private String name;
	private long timestamp;
	private String url;
}

/*
 * Plain record for one news entry, with picture loading state.
 */
package net.brinevio.game;

import mojo.QuadSprite;

public final class NewsItem {
	public String link, name, message, pictureUrl;
	public long timestamp;
	
	public boolean loaded;
	public QuadSprite image;
}

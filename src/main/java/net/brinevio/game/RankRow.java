package net.brinevio.game;

import mojo.QuadSprite;

public final class RankRow {
	public String profileId, name, region, avatarUrl;
	public long timestamp;
	
	public boolean loaded;
	public QuadSprite image;
}

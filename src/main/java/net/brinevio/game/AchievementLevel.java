/*
 * Holds one achievement's name, type byte and level; only classes in this package can create one
 * or set its level.
 */
package net.brinevio.game;

import mojo.BaseObject;

/**
 * Filled by Catalog.read, and Achievements.setLevel only ever raises level.
 */
public final class AchievementLevel extends BaseObject {
    public String name;
    public byte type;
    int level;

    AchievementLevel() {}
}

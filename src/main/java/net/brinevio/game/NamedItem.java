/*
 * Base for objects that report a display name.
 */
package net.brinevio.game;

public abstract class NamedItem extends mojo.BaseObject {
    public NamedItem() {
    }

    public abstract String getName();
}

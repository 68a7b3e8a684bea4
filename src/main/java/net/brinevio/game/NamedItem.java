package net.brinevio.game;

public abstract class NamedItem extends mojo.BaseItem {
    public NamedItem() {
    }

    public abstract String getName();
}

package mojo;

/**
 * SceneNode subclass with no members of its own.
 */
public class Marker extends SceneNode {
}

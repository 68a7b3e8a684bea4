/*
 * Mutable boolean box that an event handler can set or clear.
 */
package mojo;

public final class Flag {
  public boolean handled;
}

/*
 * Text sprite base in which both append forms reduce to appendChars over a builder's chars, from 0
 * to its length. The owning layout is stored for subclasses to set.
 */
package mojo;

public abstract class TextAppender extends Sprite2 {
  public TextAppender() {}

  private TextLayout2 owner;

  public final TextLayout2 getOwner() {
    return owner;
  }

  protected void setOwner(TextLayout2 value) {
    owner = value;
  }

  public final TextAppender appendString(String text,int color)  {
    return append(TextLayout2.toBuffer(text),color);
  }

  public final TextAppender append(TextBuilder buffer,int color) {
    return appendChars(buffer.chars, 0, buffer.length, color);
  }

  public abstract TextAppender appendChars(char[] chars, int offset, int limit, int color);
}

/*
 * Wraps one OpenGL ES texture: its size, its GL name held by a TextureHandle, and cached wrap
 * modes. The constructor passes the texture and its handle to Platform.registerReference, and
 * delete frees the GL name through the handle.
 */
package mojo;

import android.opengl.GLES11;

public final class Texture {

  Texture() {

    Platform.registerReference(this, handle);

    wrapS = GLES11.GL_CLAMP_TO_EDGE;
    wrapT = GLES11.GL_CLAMP_TO_EDGE;
  }

  final TextureHandle handle = new TextureHandle();

  @Override
  public final int hashCode() {
    // The hash is the GL texture name, so it is 0 once the handle has been released.
    return handle.id;
  }

  public final void delete() {
    handle.release();
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  int width;
  int height;

  final void bind() {
    // bind makes texture unit 1 active and leaves it active. unbind clears that unit's binding and
    // makes unit 0 active again, so the two calls must come in pairs.
    GLES11.glActiveTexture(GLES11.GL_TEXTURE0 + 1);
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, handle.id);
  }

  static void unbind() {
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
    GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
  }

  /**
   * The cached modes start at GL_CLAMP_TO_EDGE, so each setter touches GL only the first time it
   * switches to GL_REPEAT.
   */
  private int wrapS;
  private int wrapT;

  // the argument is ignored; the wrap mode is always switched to GL_REPEAT
  public final void setWrapS(int value) {
    if (wrapS != GLES11.GL_REPEAT) {
      wrapS = GLES11.GL_REPEAT;
      bind();
      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S,
          GLES11.GL_REPEAT);
      unbind();
    }
  }

  // the argument is ignored; the wrap mode is always switched to GL_REPEAT
  public final void setWrapT(int value) {
    if (wrapT != GLES11.GL_REPEAT) {
      wrapT = GLES11.GL_REPEAT;
      bind();
      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T,
          GLES11.GL_REPEAT);
      unbind();
    }
  }
}

/*
 * Owns one GL texture name. release deletes it and sets id to 0, so any later call does nothing.
 */
package mojo;

import android.opengl.GLES11;

final class TextureHandle extends Disposable {

  int id;

  @Override
  public final void release() {
    if (id != 0) {
      int texture = id;
      GlRenderer.tmpTextureId[0] = texture;
      GLES11.glDeleteTextures(1, GlRenderer.tmpTextureId, 0);
      id = 0;
    }
  }
}

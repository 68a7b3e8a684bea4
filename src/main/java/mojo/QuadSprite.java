/*
 * Draws rectangular texture regions as quads stored in one vertex buffer shared by every
 * QuadSprite. Each quad's slot is the index of its first vertex. allocate appends a quad and grows
 * the buffer, while uploadQuad rewrites one quad's vertices from its size, origin and texture.
 * derive and reset place quads within a texture, and applyState draws a quad's four vertices as a
 * triangle strip.
 */
package mojo;

import android.opengl.GLES11;

public final class QuadSprite extends Sprite2
{
  protected QuadSprite()
  {
    // -1 means no slot yet; run and reset allocate one when needed.
    slot = -1;
  }

  @Override
  public final void release()
  {
    // Releases the texture handle and drops the reference; the vertex slot stays reserved.
    if(texture != null)
    {
      texture.handle.release();
      texture = null;
    }
  }

  public final boolean isInvalid()
  {
    if(texture == null || texture.handle.id == 0)
      return true;
    else
      return false;
  }

  public final int getX()
  {
    return originX;
  }

  public final int getY()
  {
    return originY;
  }

  public final Texture getTexture()
  {
    return texture;
  }

  /**
   * The new origin is offset from this quad's origin, so x and y are relative to this region. The
   * new quad shares the texture and gets its own slot.
   */
  final QuadSprite derive(int x, int y, int width, int height)
  {
    QuadSprite quad = new QuadSprite();
    quad.originX = originX + x;
    quad.originY = originY + y;
    quad.width = width;
    quad.height = height;
    quad.texture = texture;
    quad.slot = QuadSprite.allocate(quad);
    return quad;
  }

  @Override
  protected final void applyState(GlRenderer renderer)
  {
    renderer.setColor(frame);
    renderer.bindTexture(texture);
    renderer.setVertexBuffer(vertexBuffer, 0);
    renderer.drawArrays(GLES11.GL_TRIANGLE_STRIP, slot, 4);
  }

  public final void drawRegion(int x, int y, int width, int height, int x1, int y1)
  {
    // Clips to width by height at (x1, y1), shifts the draw by (x1 - x, y1 - y), then resets the
    // clip.
    MeshRenderer.setClip(x1, y1, width, height);
    drawAnchored(x1 - x, y1 - y, 0);
    MeshRenderer.resetClip();
  }

  @Override
  public final void run()
  {
    if(slot == -1)
      slot = allocate(this);
  }

  final void reset(int x, int y, int width, int height, Texture texture)
  {
    originX = x;
    originY = y;
    this.width = width;
    this.height = height;
    this.texture = texture;
    // slot is a vertex index, so slot / 4 is the quad index that uploadQuad expects.
    if(slot == -1)
      slot = allocate(this);
    else
      uploadQuad(slot / 4, this);
  }

  // Reserves a quad slot in the shared vertex buffer, growing it when full
  private static int allocate(QuadSprite quad)
  {
    if(nQuad == capacity)
    {
      // The first growth makes room for 256 quads and later ones double. When 256 are full, m
      // becomes 512, the CPU data grows to 2048 vertices, and a fresh GPU buffer is made. The
      // existing 1024 vertices are then re-uploaded because the new buffer starts empty.
      int m = Math.max(256, nQuad * 2);
      if(dataBuffer == null)
      {
        dataBuffer = new BufferData();
        dataBuffer.allocate(m*4, 2);
      }
      else
      {
        dataBuffer.resize(m*4);
        vertexBuffer.release();
      }
      vertexBuffer = GlRenderer.createBuffer(m*4, 2, false);
      if(nQuad > 0)
        vertexBuffer.upload(dataBuffer, 0, 0, nQuad*4);
      capacity = m;
    }
    int n = nQuad++;
    uploadQuad(n, quad);
    return n*4;
  }

  // Writes the quad's size and 16.16 texture coordinates into its slot
  private static void uploadQuad(int index, QuadSprite quad)
  {
    Texture texture = quad.texture;
    int textureWidth = texture.width;
    int textureHeight = texture.height;
    int width = quad.width << 16;
    int height = quad.height << 16;
    // With originX 32 and texture width 128, u0 = (32 << 16) / 128 = 16384, a quarter of 65536.
    int u0 = (quad.originX << 16) / textureWidth;
    int v0 = (quad.originY << 16) / textureHeight;
    int u1 = ((quad.originX + quad.width) << 16) / textureWidth;
    int v1 = ((quad.originY + quad.height) << 16) / textureHeight;
    int offset = index*4;
    dataBuffer.addQuadPT(offset, 0, 0, width, height, u0, v0, u1, v1);
    vertexBuffer.upload(dataBuffer, offset, offset, 4);
  }

  private int slot;
  protected Texture texture;
  private int originY;
  private int originX;
  private static int nQuad;
  private static BufferData dataBuffer;
  private static VertexBuffer vertexBuffer;
  private static int capacity;
}

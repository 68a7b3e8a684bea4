/*
 * Loads named frame sets from a binary asset and serves images cut from their sheet images. load
 * reads a set count, skips a block, then builds each set through read. read stores the name,
 * vertex sizes, and one sheet index plus four UV shorts per frame. loadFrames must run before
 * frames are asked for, because only it fills the sheet images, each named by the set name plus
 * its index and ".png". getCachedFrame then derives the region of frame i from its sheet once and
 * keeps it.
 */
package mojo;

import net.brinevio.game.MathUtil;

public final class FrameSet extends BaseNode {
  private static FrameSet[] sheets;

  private QuadSprite[] frames;

  private short[] uvs;

  private QuadSprite[] cache;

  private short[] frameIndices;

  private boolean[] loaded;

  private String name;

  private short[] vertices;

  @Override
  public final void read(ByteReader reader) {
    name = reader.readAscii();

    // Vertex data arrives as a count of pairs, and each value is then replaced by
    // MathUtil.nextPowerOfTwo of itself.
    vertices = new short[2 * reader.readShort()];
    reader.readShorts(vertices, 0, vertices.length);

    for (int i = 0; i < vertices.length; i++) {
      vertices[i] = (short) MathUtil.nextPowerOfTwo(vertices[i]);
    }

    int n = reader.readShort();
    frameIndices = new short[n * 1];

    uvs = new short[n * 4];

    int maxFrame = 0;

    for (int i = 0; i < n; ++i) {

      int frameIndex = reader.readShort();

      reader.readShorts(uvs, i * 4, 4);

      frameIndices[i] = (short) frameIndex;

      maxFrame = Math.max(maxFrame, frameIndex);
    }

    // Sheets are numbered 0 to maxFrame, so the arrays need maxFrame+1 slots. For example, frame
    // indices 0 and 2 give three sheets, and loadFrames also loads the one for index 1.
    maxFrame++;

    frames = new QuadSprite[maxFrame];
    loaded = new boolean[frames.length];

  }

  public final void loadFrames() {
    for (int i = 0; i < frames.length; i++) {
      if (!loaded[i]) {

        frames[i] = Platform.loadImage(name + i + ".png");
        loaded[i] = true;
      }
    }
  }

  public final short[] getVertices() {
    return vertices;
  }

  public final QuadSprite getFrame(int index) {
    return frames[index];
  }

  public final QuadSprite getFrameByIndex(int index) {

    short frameIndex = frameIndices[index];
    return frames[frameIndex];
  }

  public final int getFrameCount() {
    return frameIndices.length;
  }

  public final short[] getUvs() {
    return frameIndices;
  }

  public final int getFrameIndex(int index) {
    int frameIndex = frameIndices[index];
    return frameIndex;
  }

  public final void preloadFrames() {

    int count = frameIndices.length;
    for (int i = 0; i < count; i++) {
      getCachedFrame(i);
    }
  }

  /**
   * The cache is created on first use and sized by the frame count. Entry i comes from the sheet
   * named by frameIndices[i], cut with uvs[4i] to uvs[4i+3].
   */
  public final QuadSprite getCachedFrame(int i) {
    if (cache == null) {

      cache = new QuadSprite[frameIndices.length];
    }

    QuadSprite frame = cache[i];
    if (frame == null) {
      QuadSprite sheet = getFrameByIndex(i);

      int uvIndex = i * 4;

      frame = sheet.derive(
          uvs[uvIndex + 0],
          uvs[uvIndex + 1],
          uvs[uvIndex + 2],
          uvs[uvIndex + 3]);

      cache[i] = frame;
    }

    return frame;
  }

  public final short[] getUvTable() {
    return uvs;
  }

  /**
   * Linear search by name that returns null when nothing matches. load must have run first, or
   * sheets is still null.
   */
  public static FrameSet find(String name) {
    FrameSet result = null;
    for (int i = 0; i < sheets.length; i++) {
      FrameSet frameSet = sheets[i];
      if (name.equals(frameSet.name)) {
        result = frameSet;
        break;
      }
    }
    return result;
  }

  public static void load(String name) {
    ByteReader reader = Platform.loadAsset(name);
    int n = reader.readShort();
    sheets = new FrameSet[n];

    // The n*2+2 bytes after the count are skipped unread before the first set starts.
    reader.skip(n * 2 + 2);

    for (int i = 0; i < n; ++i) {
      FrameSet frameSet = new FrameSet();
      frameSet.read(reader);
      sheets[i] = frameSet;
    }

    reader.close();
  }
}

/*
 * Holds sprite frames read from an asset and draws them from one shared vertex buffer. load reads
 * every sprite, whose read fills its quad, point and name tables. It then turns all quads into
 * fixed-point positions and texture coordinates in one BufferData, uploads it once, and has each
 * sprite remember where its quads start. draw picks the quad of the current frame and issues a
 * four-vertex triangle strip from that offset. The static frame set supplies texture sizes and UV
 * lookups, so load sets it before any read.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;

import net.brinevio.game.JsonUtils;

public final class Sprite extends BaseNode
{
    /**
     * Static state shared by all sprites and replaced by each load.
     */
    private static FrameSet frameSet;
    private static Sprite[] sprites;
    private static VertexBuffer buffer;

    // [N * 6]
    private short[] quads;

    // [N * 3]
    private short[] quadTex;

    private String[] names;

    // all points
    private short[] points;

    // [N + 1]
    private int[] pointStarts;

    /**
     * The most points in any one point set; 0 when the sprite has none.
     */
    private int maxPoints;
    /**
     * First vertex of this sprite's quads in the shared buffer; frame f starts at bufferOffset + 4
     * * f.
     */
    private int bufferOffset;
    private int frame;
    /**
     * Starts at -1, all bits set, until setBlendColor replaces it.
     */
    private int color = -1;

    static
    {
        new Rect();
        new Transform();
    }

    public final @Override void read(ByteReader reader)
    {
        // The leading string is read only to move past it.
        reader.readAscii();

        // size is the total number of points, so points gets two shorts per point.
        int size = reader.readShort();
        int numRects = reader.readShort();
        // Each quad record is six shorts, the first five being x, y, frame index, shift x and
        // shift y.
        quads = new short[numRects * 6];
        reader.readShorts(quads, 0, numRects * 6);

        int numPointSets = reader.readShort();
        if (numPointSets > 0)
        {
            points = new short[size * 2];
            pointStarts = new int[numPointSets + 1];
            // pos counts shorts and pointStarts stores point indices (pos / 2), with a final end
            // entry, so set k spans pointStarts[k] to pointStarts[k + 1]; sets of 6 and 4 shorts
            // give starts 0, 3, 5 and maxPoints 3.
            int pos = 0, count = 0;
            for (int k = 0; k < numPointSets; k++)
            {
                int setLength = reader.readShort();
                reader.readShorts(points, pos, setLength);

                pointStarts[k] = pos / 2;
                pos += setLength;
                count = Math.max(count, setLength);
            }
            maxPoints = count / 2;
            pointStarts[numPointSets] = pos / 2;
        }

        // not the same as 'size'
        int numNames = reader.readShort();
        // Each name owns three shorts in quadTex.
        quadTex = new short[numNames * 3];
        names = new String[numNames];
        for (int k = 0; k < numNames; k++)
        {
            names[k] = reader.readAscii();
            reader.readShorts(quadTex, k * 3, 3);
        }

        // half extents of the quads' bounding box
        int maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        int numQuads = quads.length / 6;
        short[] texLUT = frameSet.getUvTable();
        int index;
        for (int k = 0; k < numQuads; k++)
        {
            index = k * 6;
            int x1 = quads[index + 0];
            int y1 = quads[index + 1];
            int n = quads[index + 2];
            int width = texLUT[n * 4 + 2];
            int height = texLUT[n * 4 + 3];
            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);
            maxX = Math.max(maxX, x1 + width);
            maxY = Math.max(maxY, y1 + height);
        }

        int xx = (maxX - minX) / 2;
        int yy = (maxY - minY) / 2;
        FixedMath.sqrt(xx * xx + yy * yy);

        // half extents of the border points
        if (maxPoints > 0)
        {
            minX = minY = Integer.MAX_VALUE;
            maxX = maxY = Integer.MIN_VALUE;
            // numPointSets is reused here as the total point count, so every point is visited.
            numPointSets = points.length / 2;
            index = 0;
            for (int k = 0; k < numPointSets; k++)
            {
                int x = points[index]; index++;
                int y = points[index]; index++;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }

            xx = (maxX - minX) / 2;
            yy = (maxY - minY) / 2;
            FixedMath.sqrt(xx * xx + yy * yy);
        }
    }

    public final void setBlendColor(int p, int q)
    {
        color = JsonUtils.blendColor(p, q);
    }

    public final int getQuadFrame(int i)
    {
        return quads[i * 6 + 2];
    }

    public final int getLeft(int p)
    {
        // The first quad's x, negated.
        return -quads[0];
    }

    public final int getTop(int p)
    {
        return -quads[1];
    }

    public final int getFrameCount()
    {
        return quads.length / 6;
    }

    public final void setFrame(int i)
    {
        // No range check; draw reads quads[i * 6 + 2], so i must be below getFrameCount().
        frame = i;
    }

    public final void draw(Transform transform)
    {
        int frame_ = frame;
        // The quad's frame index picks the texture from the frame set; its vertices already sit in
        // the buffer at bufferOffset + frame * 4.
        int quadFrame = quads[frame_ * 6 + 2];
        QuadSprite batch = frameSet.getFrameByIndex(quadFrame);
        GlRenderer renderer = GlRenderer.instance;
        renderer.setColor(color);
        renderer.setAffine(transform);
        renderer.bindTexture(batch.texture);
        renderer.setVertexBuffer(buffer, 0);
        renderer.drawArrays(GL10.GL_TRIANGLE_STRIP,
            frame_ * 4 + bufferOffset, 4);
    }

    public static FrameSet getFrameSet()
    {
        return frameSet;
    }

    public static Sprite getSprite(int i)
    {
        return sprites[i];
    }

    public static void load(String assetName)
    {
        ByteReader f = Platform.loadAsset(assetName);
        if (f == null)
            return;

        // Set before reading sprites because read looks up the UV table.
        frameSet = FrameSet.find("sprite");
        int numSprites = f.readShort();
        sprites = new Sprite[numSprites];
        // Skips numSprites shorts plus two bytes before the first sprite record.
        f.skip(numSprites * 2 + 2);
        for (int k = 0; k < numSprites; k++)
        {
            Sprite image = new Sprite();
            image.read(f);
            sprites[k] = image;
        }

        int quadCount = 0, maxQuadCount = 0;
        for (int k = 0, l = sprites.length; k < l; k++)
        {
            int n = sprites[k].quads.length / 6;
            maxQuadCount = Math.max(maxQuadCount, n);
            // quadCount sums quad counts over all sprites; the buffer holds 4 vertices for each.
            quadCount += n;
        }

        int offset = 0;
        BufferData buf = new BufferData();
        buf.allocate(quadCount * 4, 2);

        for (int k = 0, l = sprites.length; k < l; k++)
        {
            Sprite image = sprites[k];
            short[] quads = image.quads;
            short[] texPos = frameSet.getVertices();
            short[] texIndices = frameSet.getUvs();
            short[] texLUT = frameSet.getUvTable();
            int quadIndex = offset;
            int index;
            for (int q = 0, numQuads = quads.length / 6; q < numQuads; q++)
            {
                // quad
                index = q * 6;
                int destX = quads[index + 0];
                int destY = quads[index + 1];
                int n = quads[index + 2];
                int shiftX = quads[index + 3];
                int shiftY = quads[index + 4];
                // The frame's texture index s gives the texture's width and height from the vertex
                // table, which scale the UVs below.
                int s = texIndices[n];
                int texWidth = texPos[s * 2 + 0];
                int texHeight = texPos[s * 2 + 1];
                int srcX = texLUT[n * 4 + 0];
                int srcY = texLUT[n * 4 + 1];
                int srcWidth = texLUT[n * 4 + 2];
                int srcHeight = texLUT[n * 4 + 3];

                // Positions and UVs become 16.16 fixed point, and UVs are divided by the texture
                // size: srcX 64 on a 256-wide texture gives (64 << 16) / 256 = 16384, which is
                // 0.25.
                destX -= shiftX; destX <<= 16;
                destY -= shiftY; destY <<= 16;
                int destWidth = srcWidth << 16;
                int destHeight = srcHeight << 16;

                int srcRight = (srcWidth + srcX) << 16; srcRight /= texWidth;
                int srcBottom = (srcHeight + srcY) << 16; srcBottom /= texHeight;
                srcX <<= 16; srcX /= texWidth;
                srcY <<= 16; srcY /= texHeight;

                buf.addQuadPT(quadIndex,
                    destX,
                    destY,
                    destWidth + destX,
                    destHeight + destY,
                    srcX,
                    srcY,
                    srcRight,
                    srcBottom);

                quadIndex += 4;
            }

            image.bufferOffset = offset;
            image.frame = 0;

            // Moves on by four vertices per quad, matching how far quadIndex advanced.
            offset += (sprites[k].quads.length / 6) * 4;
        }

        GlRenderer renderer = GlRenderer.instance;
        buffer = renderer.createBuffer(quadCount * 4, 2, false);
        // offset now equals quadCount * 4, so every vertex written is uploaded.
        buffer.upload(buf, 0, 0, offset);
        buf.release();

        // Closed only after every sprite record has been read.
        f.close();
    }
}

/*
 * Loads animated figures from the "figures" asset and draws them as textured quads with GLES11.
 * load fills static arrays with sprite outlines, per-part records and key frame tracks, then walks
 * every frame of every figure. For each frame it applies the tracks to the part records and adds
 * one quad per visible part to a single vertex buffer, reusing an earlier frame's quads when hash
 * and vertices match; a later pass bakes each frame's outline points into vertexData. Figure
 * objects hold only offsets and counts into those arrays, so load must run before getFrame,
 * render, getFrameBounds, transformBounds or buildBatch. getFrameBounds and transformBounds return
 * the one static tempRect, which the next call overwrites.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.game.Crc32;
import net.brinevio.game.GraphicsUtil;
import net.brinevio.game.IntIntMap;
import net.brinevio.game.JsonUtils;

public final class Figure extends BaseObject
{
    /**
     * Supplies the texture, taken from its frame 0, the sprite count that sizes frameInfo, and the
     * UV table, read as four shorts per sprite: x, y, width, height.
     */
    private static FrameSet figureRes;
    private static Texture texture;
    /**
     * Quad index buffer from GraphicsUtil.ensureIndexBuffer, sized for the most quads any frame
     * holds; render always draws from its start and selects the frame through the vertex buffer
     * offset.
     */
    private static VertexBuffer atlas;

    /**
     * The first int is quad count << 24 | first vertex in vertexBuffer; the bounds ints pack x <<
     * 16 | y in whole units. A frame that matched an earlier one copies its three ints, and a
     * frame with no drawn parts stays all zero, so render draws nothing for it.
     */
    private static int[] frameData; // per frame: quad count and vertex offset, min bounds, max bounds
    /**
     * Nine ints per part; slot 6 holds y, slot 7 holds x, and slot 8 holds track count << 24 |
     * start in frameIndex. applyTracks overwrites slots in place, so a record keeps the values of
     * the last frame evaluated.
     */
    private static int[] segmentData; // per part: sprite, pivot, color, scale, rotation, position, tracks

    private static short[] frameIndex; // animated tracks of each part
    /**
     * Read as unsigned bytes, so key frames run 0 to 255 and must ascend within a track for the
     * search in applyTracks.
     */
    private static byte[] byteTable; // key frame numbers of the tracks
    private static int[] values; // key values of the tracks
    /**
     * Three shorts per track; the first is target << 8 | key count.
     */
    private static short[] keyIndices; // per track: type and key count, key frame offset, value offset

    /**
     * Two ints per sprite of figureRes: origin as x << 16 | y, then point count << 24 | short
     * offset into vertexCoords. Sprites absent from the asset keep 0, meaning no outline.
     */
    private static int[] frameInfo; // per sprite: origin, outline point count and offset
    private static short[] vertexCoords; // outline points of the sprites
    
    /**
     * Handed to GlRenderer.setColor by render for every draw.
     */
    private int cacheKey = -1;

    /**
     * Each entry is length << 16 | start, where start is the sum of the earlier lengths; load
     * reads only the lengths.
     */
    private static int[] tagRanges;
    /**
     * Packed like tagRanges.
     */
    private static int[] groupRanges;
    /**
     * Holds the quad vertices of every stored frame of every figure, uploaded once at the end of
     * load.
     */
    private static VertexBuffer vertexBuffer;
    /**
     * Maps a frame's quad hash to the frameData offset of the frame stored under that hash; it
     * exists only during load.
     */
    private static IntIntMap lookup;
    /**
     * All figures in asset order; index and getFrame use the same position.
     */
    private static Figure[] frames;

    public short index;
    private short originX;
    private short originY;
    /**
     * Read as an unsigned byte. Without the header bit, originX, originY and lastFrame stay 0 and
     * the figure has one frame.
     */
    private short lastFrame;
    private short frameCount;
    
    /**
     * Offset of frame 0's three ints in frameData.
     */
    private int frameStart;
    /**
     * Start of this figure's track ids in frameIndex; slot 8 of each part stores an absolute
     * offset that begins here.
     */
    private int pointStart;
    /**
     * Offset of part 0's nine ints in segmentData.
     */
    private int segmentStart;
    private short partCount;
    
    /**
     * The low 24 bits of both are added only in load's final pass; a rangeInfo of 0 means the
     * figure has no outline points and buildBatch returns empty.
     */
    private int rangeInfo;	// [byte] count of parts with points, [24] offset into typeBytes
    private int bandInfo;	// [byte] point count, [24] offset into vertexData

    /**
     * Per frame of an outlined figure: four shorts of bounds (min x, min y, max x, max y) followed
     * by the x, y pairs of every outline point, kept with 4 fractional bits.
     */
    private static short[] vertexData;  // shared
    /**
     * One byte per outlined part, holding its point count, read by buildBatch in part order.
     */
    private static byte[] typeBytes;    // shared
    
    private static int totalLength;    // stats
    private static int matchCount;     // stats
    private static int reuseCount;     // stats
    private static int maxCount;       // stats

    /**
     * Running write positions that load advances as it lays out each figure, into segmentData,
     * frameIndex, frameData, vertexData and typeBytes.
     */
    private static int segmentOffset;
    private static int pointOffset;
    private static int vertexOffset;
    private static int shortOffset;
    private static int byteOffset;

    private final static Rect tempRect = new Rect();

    static
    {
        // Creates a Transform during class initialization; the instance is not kept.
        new Transform();
    }
    
    public int getOriginX()
    {
    	return originX;
    }
    
    public int getLastFrame()
    {
    	return lastFrame;
    }
    
    public int getOriginY()
    {
    	return originY;
    }
    
    /**
     * Folds the four bytes of key into a running CRC, high byte first, one table lookup per byte.
     * load uses the result only as a lookup key, and a matching hash is confirmed by comparing
     * vertices before reuse.
     */
    private static int crcUpdate(int[] table, int value, int key)
    {
        value = (value >>> 8) ^ table[(value ^ (key >> 24)) & 0xFF];
        value = (value >>> 8) ^ table[(value ^ (key >> 16)) & 0xFF];
        value = (value >>> 8) ^ table[(value ^ (key >> 8)) & 0xFF];
        value = (value >>> 8) ^ table[(value ^ (key)) & 0xFF];
        return value;
    }
    
    public Rect getFrameBounds(int frameIndex)
    {
    	// S15.16 for scaled integer, [x,y,w,h]
    	int frameOffset = frameStart + Math.min(frameIndex, lastFrame) * 3;
    	
    	// Frames past lastFrame clamp to the last one. The x halves get their sign from the
    	// arithmetic shift and the y halves from the short cast.
    	int boundsXY = frameData[frameOffset + 1];
    	int boundsWH = frameData[frameOffset + 2];
    	
    	int tx = (boundsXY >> 16);
    	int ty = (short)(boundsXY & 0xFFFF);
    	
    	Rect rect = tempRect;
    	
        // Example: min (-3, -5) and max (10, 7) give left -3 << 16, top -5 << 16, width 13 << 16
        // and height 12 << 16; the subtraction binds before the shift.
        rect.left = (tx) << 16;
        rect.top = (ty) << 16;
        rect.width = (boundsWH >> 16) - tx << 16;
        rect.height = (short)(boundsWH & 0xFFFF) - ty << 16;
        
    	return rect;
    }
    
    /**
     * Maps the frame's box through m and returns the axis-aligned box that encloses the result, in
     * the same 16.16 units, again in tempRect.
     */
    public Rect transformBounds(int frameIndex, Transform m)
    {
    	Rect rect = getFrameBounds(frameIndex);
    	
    	final int x1 = rect.left;
    	final int y1 = rect.top;
    	final int x2 = rect.left + rect.width;
    	final int y2 = rect.top + rect.height;
    	
    	final int xx = m.m00;
    	final int xy = m.m01;
    	final int tx = m.x;
    	final int yx = m.m10;
    	final int yy = m.m11;
    	final int ty = m.y;
    	
    	// Working from center and half extents means only one point is transformed; halving
    	// truncates toward zero.
    	final int cx = (x1 + x2)/2;
    	final int cy = (y1 + y2)/2;
    	final int hw = (x2 - x1)/2;
    	final int hh = (y2 - y1)/2;
    	
    	int nx = FixedMath.mul(xx, cx) + FixedMath.mul(xy, cy) + tx;
    	int ny = FixedMath.mul(yx, cx) + FixedMath.mul(yy, cy) + ty;
    	
        // Half extents of the axis-aligned box around the transformed rectangle
        int tw = FixedMath.abs(FixedMath.mul(xx, hw)) + FixedMath.abs(FixedMath.mul(xy, hh));
        // Example: a quarter turn, with xx and yy 0 and xy, yx of magnitude 1.0, turns hw 2, hh 1
        // into tw 1, th 2, swapping width and height.
        int th = FixedMath.abs(FixedMath.mul(yx, hw)) + FixedMath.abs(FixedMath.mul(yy, hh));
        nx -= tw;
        ny -= th;
    	
    	rect.left = nx;
    	rect.top = ny;
    	rect.width = tw*2;
    	rect.height = th*2;
        return rect;
    }

    /**
     * Writes the frame's outlines, transformed by m, into table: for each kept outline four ints
     * of bounds, then its x, y points, then the first point repeated. The table indices get start
     * | points << 24 per outline and vertexCount gets their number. Unlike render, frames past the
     * end are not clamped but give an empty result.
     */
    public void buildBatch(Outline table, int frameIndex, Transform m)
    {
    	if (rangeInfo == 0 || frameIndex >= frameCount)
    	{
    		table.vertexCount = 0;
    		return;
    	}
    	
    	byte[] byteData = typeBytes;
    	short[] shortData = vertexData;
    	
    	// Each frame takes sizeStride * 2 + 4 shorts, so with 10 points frame 2 starts 48 shorts
    	// after the figure's base offset.
    	int sizeStride = ((bandInfo >> 24) & 0xFF);
    	int pointer = frameIndex * (sizeStride * 2 + 4) + (bandInfo & 0xFFFFFF) + 0;
    	
    	int i = 0;
    	int k = rangeInfo & 0xFFFFFF;
    	int max = rangeInfo >> 24;
    	// skip the frame's bounds
    	pointer = pointer + 4;
    	// Every outline needs 4 bound slots, 2 per point and 2 for the closing point, so the total
    	// is 2 * all points + 6 * outlines.
    	int[] boundsAndIndices = table.ensureCoords(sizeStride*2 + max*6);
    	int[] bounds = table.ensureIndices(max);
    	int j = 0;
    	int maxPointer = 0;

        // Matrix transform
    	int xx = m.m00;
    	int xy = m.m01;
        int tx = m.x;
    	int yx = m.m10;
    	int yy = m.m11;
        int ty = m.y;

    	while (j < max)
    	{
            // Bounds of this outline
            int x1 = Integer.MAX_VALUE;
            int x2 = Integer.MIN_VALUE;
            int y1 = Integer.MAX_VALUE;
            int y2 = Integer.MIN_VALUE;
    		
    		int startD = i;
    		// Points go after four slots reserved for this outline's bounds.
    		int cursor = i + 4;
    		int range = k;

            // typeBytes holds one point count per outlined part, in part order.
            k++;

            int d = byteData[range];
            for (int h = 0; h < d; h++)
	    	{
	            // Stored points have 4 fractional bits; shifting by 12 brings them to the 16
	            // fractional bits the matrix uses, and the shift back below returns them to 4.
	            int lcx = shortData[pointer] << 12;
	            int lcy = shortData[pointer + 1] << 12;
	            pointer = pointer + 2;

	            int gcx = FixedMath.mul(xx, lcx) + FixedMath.mul(xy, lcy) + tx;
	            int gcy = FixedMath.mul(yx, lcx) + FixedMath.mul(yy, lcy) + ty;
	            gcx = gcx >> 12;
	            gcy = gcy >> 12;

	            boundsAndIndices[cursor] = gcx; cursor++;
	            boundsAndIndices[cursor] = gcy; cursor++;

	            x1 = Math.min(x1, gcx);
	            y1 = Math.min(y1, gcy);
	            x2 = Math.max(x2, gcx);
	            y2 = Math.max(y2, gcy);
	    	}

            // Degenerate outlines are dropped and their space reused
            if (x1 != x2 && y1 != y2)
            {
	    		// Point count plus one includes the closing vertex appended below.
	    		bounds[maxPointer] = (startD) | ((d + 1) << 24);
                maxPointer++;
                boundsAndIndices[startD] = x1; startD++;
                boundsAndIndices[startD] = y1; startD++;
                boundsAndIndices[startD] = x2; startD++;
                boundsAndIndices[startD] = y2; startD++;
                // Close the outline by repeating its first vertex
            	boundsAndIndices[cursor] = boundsAndIndices[startD]; cursor++;
            	boundsAndIndices[cursor] = boundsAndIndices[startD + 1]; cursor++;
            	// Only a kept outline moves i, so a degenerate one is overwritten by the next,
            	// while pointer has still advanced past its points.
            	i = cursor;
	    	}
    		
	    	j = j + 1;
    	}
        
        // Number of outlines kept, which can be less than max.
        table.vertexCount = maxPointer;
    }

    /**
     * Evaluates the max tracks whose ids start at frameIndex[base] for part i at the given frame
     * and stores each result in that part's record.
     */
    private void applyTracks(int i, int frame, int max, int base)
    {
        final short[] frameIndex = Figure.frameIndex;
        final short[] keyIndices = Figure.keyIndices;

        final int[] segsData = segmentData;
        int segsOffset = this.segmentStart + i * 9;

        int h = 0;
        int d = base;

        final byte[] byteTable = Figure.byteTable;
        final int[] values = Figure.values;

        while (h < max)
        {
            // [8bit target, 8bit key count], key frames offset, values offset
            int keyInfo = keyIndices[frameIndex[d] * 3 + 0];
            int keyCount = keyInfo & 0xFF;

            int offset1 = keyIndices[frameIndex[d] * 3 + 1];
            int offset2 = keyIndices[frameIndex[d] * 3 + 2];

            int indexValue = byteTable[offset1 + keyCount - 1] & 0xFF;
            int indexValue0 = byteTable[offset1 + 0] & 0xFF;
            int value = 0;

            // Clamp outside the key range, otherwise interpolate between the surrounding keys
            if (frame <= indexValue0)
            {
                // A one-key track always lands here or in the next branch, so the search below
                // always has at least two keys.
                value = values[offset2];
            }
            else if (frame >= indexValue)
            {
                value = values[offset2 + keyCount - 1];
            }
            else
            {
                // The search keeps key[low] <= frame < key[high] until frame falls between
                // key[mid] and key[mid + 1].
                int low = 0;
                int high = keyCount - 1;
                int mid = (low + high) / 2;

                while (true)
                {
                    int left = byteTable[offset1 + mid + 0] & 0xFF;
                    if (frame < left)
                    {
                        high = mid;
                    }
                    else
                    {
                        int right = byteTable[offset1 + mid + 1] & 0xFF;
                        if (frame < right)
                        {
                            int val1 = values[offset2 + mid];
                            int val2 = values[offset2 + mid + 1];

                            // Linear interpolation, widened to long so the product cannot
                            // overflow. Example: keys at frames 10 and 20 with values 0 and
                            // 0x10000 give 0x8000 at frame 15.
                            value = (int)((long)(frame - left) * (val2 - val1) / (right - left)) + val1;
                            break;
                        }
                        low = mid;
                    }

                    mid = (low + high) / 2;
                }
            }

            // Targets 1 to 5 set scale x, scale y, rotation, x and y; 6 to 9 each set one byte of
            // the packed color, top byte first. Other targets are ignored.
            switch (keyInfo >> 8)
            {
                case 0x01: segsData[segsOffset + 3] = value; break;
                case 0x02: segsData[segsOffset + 4] = value; break;
                case 0x03: segsData[segsOffset + 5] = FixedMath.toAngle(value); break;
                case 0x04: segsData[segsOffset + 7] = value; break;
                case 0x05: segsData[segsOffset + 6] = value; break;
                // value * 0xFF >> 16 turns a 16.16 fraction into a byte: 0x8000 gives 127 and
                // 0x10000 gives 255.
                case 0x06: segsData[segsOffset + 2] = (segsData[segsOffset + 2] & 0x00FFFFFF) | ((value * 0xFF >> 16) << 24); break;
                case 0x07: segsData[segsOffset + 2] = (segsData[segsOffset + 2] & 0xFF00FFFF) | ((value * 0xFF >> 16) << 16); break;
                case 0x08: segsData[segsOffset + 2] = (segsData[segsOffset + 2] & 0xFFFF00FF) | ((value * 0xFF >> 16) << 8); break;
                case 0x09: segsData[segsOffset + 2] = (segsData[segsOffset + 2] & 0xFFFFFF00) | ((value * 0xFF >> 16) << 0); break;
            }

            h++;
            d++;
        }
    }

    /**
     * Draws the frame's quads with m as the affine transform; frames past lastFrame clamp to it,
     * and frames without quads draw nothing.
     */
    public void render(int frameIndex, Transform m)
    {
    	final int offset = frameStart + Math.min(frameIndex, lastFrame) * 3;
        
        int vertexDataRecord = frameData[offset + 0];
        int vertexDataOffset = vertexDataRecord & 0xFFFFFF;
        // Two triangles, six indices, per quad; a reused frame's record points at the earlier
        // frame's vertices.
        int indexDataCount = ((vertexDataRecord >> 24) & 0xFF) * 6;
        
        if (indexDataCount > 0)
        {
	        GlRenderer r = GlRenderer.instance;
	        Texture tex = texture;
	        r.setAffine(m);
	        r.setColor(cacheKey);
	        r.bindTexture(tex);
	        r.setIndexBuffer(atlas);
	        r.setVertexBuffer(vertexBuffer, vertexDataOffset);
	        r.drawElements(GLES11.GL_TRIANGLES, 0, indexDataCount);
        }
    }

    public static Figure getFrame(int cacheIndex)
    {
        return frames[cacheIndex];
    }

    /**
     * Reads the asset in one fixed order, so each read below depends on the one before.
     */
    public static void load()
    {
        figureRes = FrameSet.find("figure");

        texture = figureRes.getFrame(0).texture;
        
        ByteReader loader = Platform.loadAsset("figures");
        
        // Skips a leading block whose length is given in shorts.
        int buildSize = loader.readShort() * 2;
        
        loader.skip(buildSize);
        
        loader.resetBits();

        vertexCoords = loader.readShortArray();

        int figureCount = figureRes.getFrameCount();

        // Sized by the sprite count of figureRes, so every partId read below must be a valid
        // sprite index.
        frameInfo = new int[figureCount * 2];
        
        int preCount = loader.readShort();
        
        int precompOffset = 0;
        
        for(int j=0; j<preCount; j++)
        {
        	int partId = loader.readShort();
        	frameInfo[partId * 2 + 0] = loader.readInt();
        	if (loader.readBit())
        	{
	        	int cmppnSiz = loader.readByte();
	        	// Outline offsets are assigned in record order, each sprite taking count * 2
	        	// shorts; for example, counts 5 then 3 give offsets 0 and 10.
	        	frameInfo[partId * 2 + 1] = cmppnSiz << 24 | precompOffset;
	        	precompOffset += cmppnSiz * 2;
        	}
        }

        int frameCount = loader.readInt();
        int segmentCount = loader.readInt();
        int assetCount = loader.readInt();

        frameData = new int[frameCount * 3]; // 3 ints per frame
        
        segmentData = new int[segmentCount * 9]; // 9 ints per part

        // Every figure's track ids are copied into this one array, appended at pointOffset.
        frameIndex = new short[assetCount];

        byteTable = loader.readByteArray();
        values = loader.readIntArray();
        
    	int keysLength = loader.readShort();
    	keyIndices = new short[keysLength * 3];
    	loader.readShorts(keyIndices, 0, keysLength * 3);

        int framesMax = loader.readShort ();
        Figure[] f = new Figure[framesMax];

        int totalShortCount = 0;
        int totalRangeCount = 0;
        
        for (int i = 0; i < f.length; i++)
        {
            Figure o = new Figure();
            o.frameStart = vertexOffset;
            o.segmentStart = segmentOffset;
            o.pointStart = pointOffset;

            if (loader.readBit())
            {
                o.originX = (short) loader.readUnsignedByte();
                o.lastFrame = (short) loader.readUnsignedByte();
                o.originY = (short) loader.readUnsignedByte();
            }

            o.frameCount = (short) (o.lastFrame + 1);

    		int vertexStride = 0;
            if (loader.readBit())
            {
	            int frameRefCount = loader.readShort ();
	            // Track ids for the figure's parts; each part later claims its count of them from
	            // baseOffset.
	            loader.readShorts (frameIndex, o.pointStart, frameRefCount);
	            pointOffset = pointOffset + frameRefCount;
            } 
	        
        	int baseOffset = o.pointStart;

        	int[] boundsAndIndices = frameInfo;

        	int outputBandsTotal = 0;
        	int outputRangeTotal = 0;
        	
            int segCount = loader.readShort ();
            
            final int[] segsData = segmentData;
            int segmentRecord = o.segmentStart;
            
            for (int i2 = 0; i2 < segCount; i2++)
            {
            	int dataOffset = 0;
            	// Optional flags byte for the part, 0 when absent.
            	if (loader.readBit())
	            {
            		dataOffset = loader.readByte();
	            }
            	
            	int polyIndex = loader.readShort ();
            	// The top byte holds flags (0x80 hides the part, and bit 0 goes to
            	// JsonUtils.blendColor); the low 16 bits hold the sprite index. When a flag bit is
            	// absent the defaults are color -1, scales 0x10000, and rotation and position 0.
            	segsData[segmentRecord + 0] = dataOffset << 24 | polyIndex;
            	segsData[segmentRecord + 1] = loader.readInt ();
            	segsData[segmentRecord + 2] = loader.readBit () ? loader.readInt () : -1;
            	segsData[segmentRecord + 3] = loader.readBit () ? loader.readInt () : 0x10000;
				segsData[segmentRecord + 4] = loader.readBit () ? loader.readInt () : 0x10000;
				
				// Rotation is converted with FixedMath.toAngle, as applyTracks does for rotation
				// tracks.
				if (loader.readBit())
				{
					dataOffset = loader.readInt();
					segsData[segmentRecord + 5] = FixedMath.toAngle(dataOffset);
				}
					
				// x goes to slot 7 and y to slot 6, matching applyTracks.
				if (loader.readBit())
				{
					segsData[segmentRecord + 7] = loader.readInt();
				}
				if (loader.readBit())
				{
					segsData[segmentRecord + 6] = loader.readInt();
				}
				
				// Track count and absolute start of this part's track ids; parts without tracks
				// keep 0 and are not passed to applyTracks.
				if (loader.readBit())
				{
					dataOffset = loader.readByte();
					segsData[segmentRecord + 8] = dataOffset << 24 | baseOffset;
					baseOffset = baseOffset + dataOffset;
				}
				
            	// Outline point count of the part's sprite, from frameInfo.
            	int curveCount = boundsAndIndices[polyIndex * 2 + 1] >> 24;
            	
            	curveCount = curveCount & 0xFF;
            	
            	// counts 1 for every part that has points
            	outputRangeTotal = outputRangeTotal + ((curveCount - 1)>>31) + 1;
            	outputBandsTotal = outputBandsTotal + curveCount;
            	
            	segmentRecord = segmentRecord + 9;
            }

            vertexOffset += o.frameCount * 3;
            segmentOffset += segCount * 9;

            o.partCount = (short)segCount;
            // Counts go in the top byte now; load's last pass ORs in the offsets.
            o.rangeInfo = outputRangeTotal << 24;
            o.bandInfo = outputBandsTotal << 24;
            o.index = (short) i;

            f[i] = o;
            
            totalRangeCount = totalRangeCount + (o.rangeInfo >> 24);

            // Two extra points, four shorts, hold each frame's bounds; a figure without outlines
            // takes no space.
            int tsc = (o.bandInfo >> 24) & 0x000000FF;
            
            // points plus two for the bounds, per frame
            vertexStride += (tsc + ((tsc>0)?2:0));

            totalShortCount += vertexStride * o.frameCount;
        }

        typeBytes = new byte[totalRangeCount];
        // Times two because each point is an x, y pair of shorts.
        vertexData = new short[totalShortCount * 2];

        int tagCount = loader.readShort ();
        
        tagRanges = new int[tagCount];
        
        int index = 0;
        for (int i = 0; i < tagCount; i++)
        {
            int tagLength = loader.readShort ();
            tagRanges[i] = tagLength << 16 | index;
            
            // Only the lengths are read; the loop just advances index by tagLength.
            for (int j = 0; j < tagLength; j++)
            { 
            	index++;
            }
        }

        int groupCount = loader.readShort ();
        
        groupRanges = new int[groupCount];

        index = 0;
        for (int i = 0; i < groupCount; i++)
        {
            int groupLength = loader.readShort ();
            
            groupRanges[i] = groupLength << 16 | index;
            
            index += groupLength;
        }

        frames = f;
        
        loader.close ();

        int indexCount = 0;
        int totalFrames = 0;
        
        int numFigures = frames.length;

        // Compute counts for the vertex buffer
        for (int i = 0; i < numFigures; i++)
        {
            Figure fd = frames[i];

            totalFrames = totalFrames + fd.frameCount;
            // At most one quad per part per frame, so this bounds the vertex storage.
            indexCount = indexCount + fd.partCount * fd.frameCount;
        }

        lookup = new IntIntMap(totalFrames, 50);

        BufferData data = new BufferData();
        data.allocate(indexCount * 4, 3);

        int vertexCount = 0;

        // Load and cache all vertex data
        for (int i = 0; i < numFigures; i++)
        {
            Figure fd = frames[i];

            final int atlasWidth = texture.width;
            final int atlasHeight = texture.height;
            
            short[] figureAtlas = figureRes.getUvTable();

            final int[] crcTable = Crc32.getTable();

            final int[] frameRecords = frameData;
            int[] segData = segmentData;

            for (int frameOffset = fd.frameStart, frame = 0; frame < fd.frameCount; frame++, frameOffset += 3)
            {
                // Each frame's hash starts from -1 and covers the inputs of every drawn quad, in
                // part order.
                int crcItem = -1;
                int frameVertexStart = vertexCount;

                for (int j = 0, p = fd.segmentStart; j < fd.partCount; j++, p = p + 9)
                {
            		int segpackt = segData[p + 0];

                    // Skip hidden parts
                    if ((segpackt >> 24 & 0x80) != 0)
                    {
                        continue;
                    }
            		
                    // Apply animation tracks for this frame
                    int segsAnimsOffLen = segData[p + 8];
                    int segsAnimsOffL = segsAnimsOffLen >> 24;
                    int segsAnimsOffD = segsAnimsOffLen & 0x00FFFFFF;

                    // Tracks overwrite the part record before it is read, so tracked fields take
                    // this frame's values while untracked ones keep theirs.
                    if (segsAnimsOffL > 0)
                    {
                        fd.applyTracks(j, frame, segsAnimsOffL, segsAnimsOffD);
                    }

                    /* [Pivot x 16-bit], [Pivot y 16-bit] */
                    int segquad = segData[p + 1];

                    /* Color, ARGB */
                    int segpack = segData[p + 2];

                    int segsScaleX = segData[p + 3];
                    int segsScaleY = segData[p + 4];
                    int segsSkew = segData[p + 5];
                    int segsX = segData[p + 7];
                    int segsY = segData[p + 6];

                    // Skip transparent parts
                    if ((segpack & 0xFF000000) != 0)
                    {
                    	// Zero scale on either axis gives no area, so no quad is added.
                    	if (segsScaleX == 0 || segsScaleY == 0)
                    	{
                    		// Invisible
                    		continue;
                    	}
                    	
                        int matOff = segpackt & 0x0000FFFF;
                        int colorFlag = (segpackt >> 24) & 1;

                        short atlasX = figureAtlas[matOff * 4 + 0];
                        short atlasY = figureAtlas[matOff * 4 + 1];
                        short spriteWidth = figureAtlas[matOff * 4 + 2];
                        short spriteHeight = figureAtlas[matOff * 4 + 3];

                        // The pivot is negated so the quad spans from -pivot to -pivot plus sprite
                        // size around the part's position.
                        int pivot1 = -(short)(segquad >> 16);
                        int pivot2 = -(short)(segquad & 0xFFFF);

                        // Calc UV of box corners
                        int u1 = (atlasX << 16) / atlasWidth;
                        int v1 = (atlasY << 16) / atlasHeight;
                        int u2 = ((atlasX + spriteWidth) << 16) / atlasWidth;
                        int v2 = ((atlasY + spriteHeight) << 16) / atlasHeight;

                        int blendColor = JsonUtils.blendColor(segpack, colorFlag);

                        data.addQuadPCTxSAT(vertexCount,
                        	segsX, segsY,
                        	segsSkew,
                        	segsScaleX, segsScaleY,
                        	pivot1, pivot2,
                        	pivot1 + spriteWidth, pivot2 + spriteHeight,
                        	u1, v1,
                        	u2, v2,
                        	blendColor);
                        vertexCount += 4;

                        // Hashes every value that shapes the quad; equal hashes are still checked
                        // by isCompatible.
                        crcItem = crcUpdate(crcTable, crcItem, matOff);                        
                        crcItem = crcUpdate(crcTable, crcItem, blendColor);
                        crcItem = crcUpdate(crcTable, crcItem, segquad);
                        crcItem = crcUpdate(crcTable, crcItem, segsScaleX);
                        crcItem = crcUpdate(crcTable, crcItem, segsScaleY);
                        crcItem = crcUpdate(crcTable, crcItem, segsSkew);
                        crcItem = crcUpdate(crcTable, crcItem, segsX);
                        crcItem = crcUpdate(crcTable, crcItem, segsY);
                    }
                }

                // Vertices added for this frame; zero leaves its frameData record at 0.
                int sourceCount = vertexCount - frameVertexStart;

                if (sourceCount != 0)
                {
                    final int quadCount = sourceCount / 4;
                    maxCount = Math.max(quadCount, maxCount);
                    matchCount++;

                    // Reuse an earlier frame with the same hash and identical quads
                    int priorOffset = lookup.put(crcItem, frameOffset);
                    boolean priorCountMatches = false;

                    // A returned offset other than this frame's marks an earlier frame with the
                    // same hash; reuse also needs the same quad count and matching vertices.
                    if (frameOffset != priorOffset)
                    {
                        int priorI = frameRecords[priorOffset + 0] >> 24 & 0xFF;

                        priorCountMatches = quadCount == priorI
                            && data.isCompatible(frameVertexStart, (frameRecords[priorOffset + 0] & 0x00FFFFFF) + 0, priorI * 4);
                    }

                    if (priorCountMatches)
                    {
                        reuseCount++;
                        totalLength += sourceCount;

                        int priorMin = frameRecords[priorOffset + 1];
                        int priorMax = frameRecords[priorOffset + 2];

                        frameRecords[frameOffset + 0] = frameRecords[priorOffset + 0];
                        frameRecords[frameOffset + 1] = priorMin;
                        frameRecords[frameOffset + 2] = priorMax;

                        // drop the duplicate vertices
                        vertexCount = frameVertexStart;
                    }
                    else
                    {
                        frameRecords[frameOffset + 0] = quadCount << 24 | frameVertexStart + 0;

                        // Build bounds
                        Rect rect = tempRect;
                        data.getBounds(rect, frameVertexStart, sourceCount);

                        // Bounds are widened to whole units, floor for the minimum and ceil for
                        // the maximum, then stored as packed 16-bit halves that getFrameBounds
                        // unpacks.
                        int x1 = FixedMath.floor(rect.left) >> 16;
                        int y1 = FixedMath.floor(rect.top) >> 16;
                        int x2 = FixedMath.ceil(rect.left + rect.width) >> 16;
                        int y2 = FixedMath.ceil(rect.height + rect.top) >> 16;

                        frameRecords[frameOffset + 1] = x1 << 16 | y1 & 0xFFFF;
                        frameRecords[frameOffset + 2] = y2 & 0xFFFF | x2 << 16;
                    }
                }
            }
        }

        // Frees the hash map; it is only needed while frames are compared.
        lookup = null;

        GlRenderer r = GlRenderer.instance;
        // vertexCount now counts only the vertices of unique frames, so duplicates are not
        // uploaded.
        vertexBuffer = r.createBuffer(vertexCount, 3, false);
        vertexBuffer.upload(data, 0, 0, vertexCount);
        data.release();

        // One index buffer covers every frame, since render draws at most maxCount quads per
        // frame.
        atlas = GraphicsUtil.ensureIndexBuffer(maxCount);

        numFigures = frames.length;
        
        for (int i = 0; i < numFigures; i++)
        {
        	Figure figure = frames[i];
        	// Figures without outline points get no offsets and keep rangeInfo 0.
        	if (figure.rangeInfo == 0)
        	{
                continue;
            }
        	figure.rangeInfo |= byteOffset;
        	figure.bandInfo |= shortOffset;
            
            // Process local vertex data
        	short[] vertexData = Figure.vertexData;
        	int newOffset = shortOffset;
            final byte[] byteData = Figure.typeBytes;
            int typeOffset = byteOffset;
            final int[] frameInfo = Figure.frameInfo;
            
            int[] segsData = segmentData;
            int        segsOffset = figure.segmentStart;

            // Point count of every part that has points
            for (int j = 0; j < figure.partCount; j++)
            {
            	int segsPolyIndex = segsData[segsOffset + 0] & 0xFFFF;
            	int c = frameInfo[segsPolyIndex * 2 + 1] >> 24;
            	c &= 0xFF;
                if (c != 0)
                {
                    // Point counts are stored in part order so buildBatch can read them with k.
                    byteData[typeOffset] = (byte) c;
                    typeOffset++;
                }

                segsOffset += 9;
            }
            byteOffset = typeOffset;
        	
            // Each frame writes its four bounds shorts and then every outlined part's points;
            // hidden and transparent parts are included, unlike the quad pass.
            for (int frame = 0; frame < figure.frameCount; frame++)
            {
                int segsOffset2 = figure.segmentStart;

                // points start after the 4 bounds shorts
                int frameVertexEnd = newOffset + 4;

                for (int j = 0; j < figure.partCount; j++)
                {
                	int segsPolyIndex = segsData[segsOffset2 + 0] & 0xFFFF;
                	int polyOffset = segsPolyIndex * 2;
                	int pointsLenOff = frameInfo [polyOffset + 1];
                	
                	int pointsCount = pointsLenOff >> 24;
                	pointsCount &= 0xFF;

                    if (pointsCount != 0)
                    {
                    	int segsAnimsOffLen = segsData[segsOffset2 + 8];
                        int segsAnimsOffL = segsAnimsOffLen >> 24;
                        int segsAnimsOffD = segsAnimsOffLen & 0x00FFFFFF;

                        // Reapplies the tracks so the part record holds this frame's values again,
                        // since the quad pass left it at whatever frame it evaluated last.
                        if (segsAnimsOffL > 0)
                        {
                            figure.applyTracks(j, frame, segsAnimsOffL, segsAnimsOffD);
                        }

                    	int segquad = segsData[segsOffset2 + 1];

                    	int startOffset = pointsLenOff & 0x00FFFFFF;
                    	
                    	int segsScaleX = segsData[segsOffset2 + 3];
                    	int segsScaleY = segsData[segsOffset2 + 4];
                        int segsSkew = segsData[segsOffset2 + 5];
                    	int segsX = segsData[segsOffset2 + 7];
                        int segsY = segsData[segsOffset2 + 6];

                    	int segPivotX = (short)(segquad >> 16);
                    	int segPivotY = (short)(segquad & 0xFFFF);

                    	final short[] tables = vertexCoords;

                        // Points are offset by the sprite origin minus the part pivot, then
                        // rotated and scaled, then moved to the part position.
                        int origin = frameInfo [polyOffset + 0];
                        
                    	int triX = (short)(origin >> 16);
                    	int triY = (short)(origin & 0xFFFF);
                    	
                        triX -= segPivotX;
                        triY -= segPivotY;

                        // Rotation cos, sin
                        int cosA = FixedMath.cos(segsSkew);
                        int sinA = FixedMath.sin(segsSkew);

                        // Precompute scaled rotation
                        int weightX = FixedMath.mul(cosA, segsScaleX);
                        int weightY = FixedMath.mul(-sinA, segsScaleY);
                        int weightZ = FixedMath.mul(sinA, segsScaleX);
                        int weightW = FixedMath.mul(cosA, segsScaleY);

                        int matOff = frameVertexEnd;

                        for (int h = 0; h < pointsCount; h++)
                        {
                        	int x1 = tables[startOffset + 0] + triX;
                        	int y1 = tables[startOffset + 1] + triY;
                        	
                        	// Example: with weightX 0x10000, weightY 0 and segsX 0, x1 = 3 gives
                        	// 0x30000, which the shift below turns into 48, that is 3 with 4
                        	// fractional bits.
                        	int dx = weightX * x1 + weightY * y1 + segsX;
                            int dy = x1 * weightZ + y1 * weightW + segsY;
                            startOffset += 2;

                            dx >>= 12;
                            dy >>= 12;

                            vertexData [matOff +  0] = (short)dx;
                            vertexData [matOff +  1] = (short)dy;
                            matOff += 2;
                        }
                        frameVertexEnd += pointsCount * 2;
                    }

                    segsOffset2 += 9;
                }

                // Bounds of this frame's points, stored in the 4 shorts before them
                int min_x = Integer.MAX_VALUE;
                int max_x = Integer.MIN_VALUE;
                int min_y = Integer.MAX_VALUE;
                int max_y = Integer.MIN_VALUE;
                
            	// g steps over x, y pairs: the inner g++ moves to y and the loop's g++ to the next
            	// x.
            	for (int g = newOffset + 4; g < frameVertexEnd; g++)
            	{
            		int dx = vertexData [g++];
            		int dy = vertexData [g+0];
                	
                	min_x = Math.min(min_x, dx);
                	min_y = Math.min(min_y, dy);
                	max_x = Math.max(max_x, dx);
                	max_y = Math.max(max_y, dy);
            	}
            	
            	vertexData [newOffset + 0] = (short)min_x;
            	vertexData [newOffset + 1] = (short)min_y;
            	vertexData [newOffset + 2] = (short)max_x;
            	vertexData [newOffset + 3] = (short)max_y;

            	newOffset = frameVertexEnd;
            }

            // Carries the write position to the next outlined figure.
            shortOffset = newOffset;
        }
    }
}

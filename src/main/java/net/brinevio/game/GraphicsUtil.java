/*
 * Static helpers for rendering and encoding: lazy loading of named frame sets from the "atlases"
 * source, a shared index buffer that only grows, and a Base64 codec. Every load method calls
 * ensureAtlas first, so the "image" frame set is fetched once and then reused by getFrame and
 * reloadAtlas. The codec builds its lookup tables on first use through initTables. encodeBase64
 * writes the URL alphabet without '=' padding, and decodeBase64 accepts either alphabet, with or
 * without trailing '='.
 */
package net.brinevio.game;

import mojo.BufferData;

public class GraphicsUtil {
    /**
     * Holds the "image" frame set once ensureAtlas has run; getFrame reads it without loading it,
     * so one of the load methods must run first.
     */
    private static mojo.FrameSet atlas = null;

    /**
     * Number of quads the current indexBuffer covers; it starts at 0, so the first
     * ensureIndexBuffer call always builds a buffer.
     */
    private static int capacity = 0;
    private static mojo.VertexBuffer indexBuffer = null;

    private static char[] alphabet = null;
    private static char[] urlAlphabet = null;
    /**
     * Maps a character code to its 6-bit value: -1 for characters outside both alphabets and -2
     * for whitespace; initTables uses it as its "already built" flag.
     */
    private static byte[] decodeTable = null;

    /**
     * Loads the "atlases" source and caches the "image" set only while atlas is null, so repeated
     * load calls do not reload it.
     */
    private static void ensureAtlas() {
        if (atlas == null) {
            mojo.FrameSet.load("atlases");
            mojo.FrameSet tmpAtlas;
            tmpAtlas = mojo.FrameSet.find("image");
            atlas = tmpAtlas;
        }
    }

    /**
     * Returns a shared buffer of six indices per quad, with room for at least param_capacity
     * quads; a smaller request reuses the current buffer.
     */
    public static mojo.VertexBuffer ensureIndexBuffer(int param_capacity) {
        mojo.VertexBuffer localVertexBuffer;
        if (param_capacity <= capacity) {
            localVertexBuffer = indexBuffer;
        } else {
            int i;
            int c;
            // Allocates at least 1024 quads so small batches share one buffer: a request for 10
            // builds 1024 quads (6144 indices), and a request for 1500 builds 9000 indices.
            c = Math.max(param_capacity, 1024);
            i = c * 6;

            BufferData bData = new BufferData();
            bData.allocate(i, 4);
            bData.addQuads(0, i);

            mojo.VertexBuffer iBuffer = mojo.GlRenderer.createBuffer(i, 4, false);
            indexBuffer = iBuffer;
            iBuffer.upload(bData, 0, 0, i);
            bData.release();
            // capacity is updated only after the upload, so it always matches the buffer now held
            // in indexBuffer.
            capacity = c;
            localVertexBuffer = indexBuffer;
        }
        return localVertexBuffer;
    }

    /**
     * Runs once, because decodeTable is filled in this block and the block is guarded by
     * decodeTable being null.
     */
    private static void initTables() {
        if (decodeTable == null) {
            alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            decodeTable = new byte[256];
            for (int i = 0; i < 0xFF; i++) decodeTable[i] = -1;
            // Inverts the standard alphabet so that, for example, 'A' decodes to 0 and '/' to 63.
            for (int i = 0; i < 64; i++) decodeTable[alphabet[i]] = (byte) i;

            urlAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            // The URL alphabet differs only at indices 62 and 63, and both variants are entered in
            // decodeTable, so '+' and '-' each decode to 62.
            urlAlphabet[62] = '-';
            urlAlphabet[63] = '_';
            decodeTable['-'] = 62;
            decodeTable['_'] = 63;

            // whitespace is marked separately from invalid characters
            decodeTable[' '] = -2;
            decodeTable['\n'] = -2;
            decodeTable['\r'] = -2;
            decodeTable['\t'] = -2;
        }
    }

    /**
     * Like the other load methods, it makes sure the image atlas exists before loading frames from
     * another named set.
     */
    public static void loadFont() {
        ensureAtlas();
        mojo.FrameSet fontAtlas = mojo.FrameSet.find("font");

        fontAtlas.loadFrames();
    }

    public static void reloadAtlas() {
        ensureAtlas();
        atlas.loadFrames();
        atlas.preloadFrames();
    }

    public static void loadSprites() {
        ensureAtlas();
        mojo.FrameSet frames = mojo.FrameSet.find("sprite");
        frames.loadFrames();
    }

    public static void loadFigures() {
        ensureAtlas();
        mojo.FrameSet figure_atlas = mojo.FrameSet.find("figure");
        figure_atlas.loadFrames();
    }

    /**
     * Looks up frame f in the cached image atlas, which must already have been loaded.
     */
    public static mojo.QuadSprite getFrame(int f) {
        mojo.QuadSprite s = atlas.getCachedFrame(f);
        return s;
    }

    public static mojo.QuadSprite getTexture(int t) {
        return mojo.Platform.loadImage(mojo.GameScreen.getImageSource(t));
    }

    /**
     * Encodes len bytes from offset with the URL alphabet and no '=' padding, so the result has no
     * characters that need escaping in URLs.
     */
    public static String encodeBase64(byte[] data, int offset, int len) {
        initTables();

        char[] alphabet = urlAlphabet;
        int i = offset;
        int l = offset + len;

        // Reserves room for padded output, but only oi characters are returned: 4 input bytes
        // reserve 8 chars and produce 6.
        int outLen = ((len + 2) / 3) * 4;
        char[] out = new char[outLen];
        int oi = 0;

        for (int n3 = len / 3; n3 > 0; n3--) {
            // The bytes are signed, but every shift below is masked to at most 6 bits, so sign
            // extension from values such as 0x80 never reaches the alphabet index.
            int i1 = data[i++];
            int i2 = data[i++];
            int i3 = data[i++];
            out[oi++] = alphabet[(i1 >> 2) & 0x3F];
            out[oi++] = alphabet[((i1 << 4) & 0x30) + ((i2 >> 4) & 0xF)];
            out[oi++] = alphabet[((i2 << 2) & 0x3C) + ((i3 >> 6) & 0x3)];
            out[oi++] = alphabet[i3 & 0x3F];
        }

        // Handles the 1 or 2 leftover bytes: 1 byte yields 2 characters and 2 bytes yield 3, with
        // the unused low bits set to zero.
        int rest = l - i;

        if (rest == 1) {
            int i1 = data[i];
            out[oi++] = alphabet[(i1 >> 2) & 0x3F];
            out[oi++] = alphabet[(i1 << 4) & 0x30];
        } else if (rest == 2) {
            int i1 = data[i++];
            int i2 = data[i];
            out[oi++] = alphabet[(i1 >> 2) & 0x3F];
            out[oi++] = alphabet[((i1 << 4) & 0x30) + ((i2 >> 4) & 0xF)];
            out[oi++] = alphabet[(i2 << 2) & 0x3C];
        }

        return new String(out, 0, oi);
    }

    /**
     * Decodes text from either alphabet; trailing '=' characters are dropped first, so padded and
     * unpadded input give the same bytes.
     */
    public static byte[] decodeBase64(String s) {
        initTables();

        byte[] table = decodeTable;
        int l = s.length();

        while (l > 0 && s.charAt(l - 1) == '=') l--;

        // Sorts out the final partial group from the length mod 4: remainder 0 gives pad 3 and no
        // extra bytes, 3 gives pad 1 and 2 bytes, 2 gives pad 2 and 1 byte, and a lone leftover
        // character (remainder 1) gives pad 3 and is ignored.
        int pad = Math.min(3, 4 - (l & 3));
        // For 6 characters: 1 full group gives 3 bytes, plus 1 byte from the pad-2 tail, so 4
        // bytes in all.
        int outLen = (l / 4) * 3 + (3 - pad);
        byte[] out = new byte[outLen];
        int oi = 0;

        int n = l / 4;
        int i = 0;

        for (; n > 0; i += 4, n--) {
            // The character code is masked to 8 bits before the lookup, so any char indexes within
            // the 256-entry table.
            int i1 = table[s.charAt(i) & 0xFF];
            int i2 = table[s.charAt(i + 1) & 0xFF];
            int i3 = table[s.charAt(i + 2) & 0xFF];
            int i4 = table[s.charAt(i + 3) & 0xFF];

            out[oi++] = (byte) (((i1 << 2) & 0xFC) | ((i2 >> 4) & 0x3));
            out[oi++] = (byte) (((i2 << 4) & 0xF0) | ((i3 >> 2) & 0xF));
            out[oi++] = (byte) (((i3 << 6) & 0xC0) | (i4 & 0x3F));
        }

        if (pad == 1) {
            int i1 = table[s.charAt(i) & 0xFF];
            int i2 = table[s.charAt(i + 1) & 0xFF];
            int i3 = table[s.charAt(i + 2) & 0xFF];
            out[oi++] = (byte) (((i1 << 2) & 0xFC) | ((i2 >> 4) & 0x3));
            out[oi++] = (byte) (((i2 << 4) & 0xF0) | ((i3 >> 2) & 0xF));
        } else if (pad == 2) {
            int i1 = table[s.charAt(i) & 0xFF];
            int i2 = table[s.charAt(i + 1) & 0xFF];
            out[oi++] = (byte) (((i1 << 2) & 0xFC) | ((i2 >> 4) & 0x3));
        }

        return out;
    }
}

/*
 * Wraps OpenGL ES 1.1 fixed-function state for 2D drawing and caches what it last sent, so
 * repeated calls with an unchanged blend mode, clear color, scissor flag, color or texture issue
 * no GL call. init must run with a current GL context before the other instance methods; it also
 * publishes the renderer in the static instance field. Positions and transforms arrive as 16.16
 * fixed-point ints and become float matrices loaded into the modelview matrix, with a separate
 * offset added to their translation. Vertex and index buffers are only recorded by their setters
 * and are bound lazily by the next draw call.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.game.Matrix4;
import net.brinevio.game.FixedMatrix4;

public final class GlRenderer
{

    /**
     * Set by init so that other code can reach the renderer that owns the GL state.
     */
    public static GlRenderer instance;
    private String renderer;
    /**
     * Last color sent with glClearColor; it starts at 0, which matches GL's initial clear color,
     * so skipping the call for 0 on first use still leaves the correct color.
     */
    private int clearColor;
    /**
     * Out-array for glGenTextures; static because createTexture is static.
     */
    static final int tmpTextureId[] = new int[1];
    private int blendMode;
    private boolean scissorEnabled;
    private final Rect scissor;
    private Texture texture;
    private VertexBuffer indexBuffer;
    private boolean indexDirty;
    private VertexBuffer vertexBuffer;
    private int vertexOffset;
    private boolean vertexDirty;
    /**
     * Two GL factors per blend mode, source then destination, read at mode*2 and mode*2+1: mode 0
     * replaces, 1 adds, 2 is standard alpha blending, 3 premultiplied alpha, 4 multiplies the
     * destination by the source color. Valid modes are 0 to 4.
     */
    private static final int blendFactors[] = {
        GLES11.GL_ONE, GLES11.GL_ZERO,
        GLES11.GL_ONE, GLES11.GL_ONE,
        GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA,
        GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA,
        GLES11.GL_ZERO, GLES11.GL_SRC_COLOR
    };
    private static final int bitDepths[] = {
        8, 8, 16, 24, 32
    };
    private static final int pixelTypes[] = {
        GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE, GLES11.GL_UNSIGNED_BYTE
    };
    /**
     * This table and internalFormats are indexed by createTexture's type 0 to 4, giving alpha,
     * luminance, luminance-alpha, RGB and RGBA; ES 1.1 requires the internal format to equal the
     * format, hence identical entries.
     */
    static final int formats[] = {
        GLES11.GL_ALPHA, GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA, GLES11.GL_RGB, GLES11.GL_RGBA
    };
    private static final int internalFormats[] = {
        GLES11.GL_ALPHA, GLES11.GL_LUMINANCE, GLES11.GL_LUMINANCE_ALPHA, GLES11.GL_RGB, GLES11.GL_RGBA
    };
    private int color;
    /**
     * Nonzero forces the next setColor to send its color even if unchanged; it starts at 1 and
     * receives the bound vertex buffer's normalized value after every draw.
     */
    private int dirtyFlags;
    private final Matrix4 translationMatrix;
    private final Matrix4 affineMatrix;
    private final Matrix4 fullMatrix;
    /**
     * Points at whichever of the three modelview matrices was last set; setOffset edits this one
     * in place.
     */
    private Matrix4 currentMatrix;
    /**
     * Offset in float units, already converted from 16.16; it is folded into the translation
     * column of each matrix built later.
     */
    private float offsetX;
    private float offsetY;
    private final Matrix4 projectionMatrix;
    /**
     * Scratch for column-major uploads, shared by the modelview and projection loads.
     */
    private final float matrixBuffer[];

    public GlRenderer()
    {
        scissor = new Rect();
        color = -1;
        dirtyFlags = 1;
        translationMatrix = new Matrix4();
        affineMatrix = new Matrix4();
        fullMatrix = new Matrix4();
        projectionMatrix = new Matrix4();
        matrixBuffer = new float[16];
    }

    final void init()
    {
        instance = this;
        // No glBlendFunc here because GL's initial blend function is ONE, ZERO, the same as mode
        // 0.
        blendMode = 0;
        scissorEnabled = false;
        currentMatrix = translationMatrix;
        renderer = GLES11.glGetString(GLES11.GL_RENDERER);
        GLES11.glEnable(GLES11.GL_BLEND);
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
        GLES11.glShadeModel(GLES11.GL_FLAT);
        GLES11.glDisable(GLES11.GL_LIGHTING);
        GLES11.glPixelStorei(GLES11.GL_PACK_ALIGNMENT, 1);
        // An alignment of 1 lets rows of any width upload without padding, e.g. an RGB texture 5
        // pixels wide has 15-byte rows.
        GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
        // Leaves modelview current; applyMatrix loads into whichever matrix mode is current.
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        // The position array is always used; the color and texture-coordinate arrays are switched
        // per vertex format in bindVertexPointers.
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
    }

    public final String getRenderer()
    {
        return renderer;
    }

    public final void clearScreen(int color)
    {
        if(clearColor != color) {
            clearColor = color;
            // Color is packed ARGB: 0xFF336699 gives red 0x33/255 = 0.2, green 0.4, blue 0.6 and
            // alpha 1.0.
            GLES11.glClearColor((float)(color >> 16 & 255) / 255F, (float)(color >> 8 & 255) / 255F, (float)(color >> 0 & 255) / 255F, (float)(color >> 24 & 255) / 255F);
        }
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
    }

    public final void setBlendMode(int mode)
    {
        if(blendMode != mode) {
            blendMode = mode;
            // For example mode 2 reads entries 4 and 5, GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA.
            GLES11.glBlendFunc(blendFactors[mode * 2 + 0], blendFactors[mode * 2 + 1]);
        }
    }

    public final void setScissorEnabled(boolean enabled)
    {
        if(scissorEnabled != enabled) {
            scissorEnabled = enabled;
            if(enabled)
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
            else
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
        }
    }

    public final void setScissor(int x, int y, int width, int height)
    {
        // Unlike the other setters this one is not cached: glScissor is sent on every call.
        scissor.set(x, y, width, height);
        GLES11.glScissor(x, y, width, height);
    }

    public final void resetOffset()
    {
        setOffset(0, 0);
    }

    public final void setOffset(int x, int y)
    {
        // 16.16 fixed point: 0x18000 = 98304 becomes 1.5.
        float x_f = (float)x / 65536F;
        float y_f = (float)y / 65536F;
        // Adds only the change from the previous offset, so the old offset is replaced rather than
        // stacked; moving from 1.0 to 1.5 shifts the current matrix by 0.5.
        currentMatrix.m03 += x_f - offsetX;
        currentMatrix.m13 += y_f - offsetY;
        offsetX = x_f;
        offsetY = y_f;
        applyMatrix();
    }

    public final void setTranslation(int x, int y)
    {
        Matrix4 matrix = translationMatrix;
        // Only the translation column is written; the rest of translationMatrix keeps whatever it
        // already holds.
        matrix.m03 = offsetX + (float)x / 65536F;
        matrix.m13 = offsetY + (float)y / 65536F;
        currentMatrix = matrix;
        applyMatrix();
    }

    public final void setAffine(Transform transform)
    {
        Matrix4 matrix = affineMatrix;
        // A 2D affine transform fills only the upper 2x2 block and the x and y translation.
        matrix.m00 = (float)transform.m00 / 65536F;
        matrix.m01 = (float)transform.m01 / 65536F;
        matrix.m03 = offsetX + (float)transform.x / 65536F;
        matrix.m10 = (float)transform.m10 / 65536F;
        matrix.m11 = (float)transform.m11 / 65536F;
        matrix.m13 = offsetY + (float)transform.y / 65536F;
        currentMatrix = matrix;
        applyMatrix();
    }

    public final void setFullTransform(FixedMatrix4 transform)
    {
        Matrix4 matrix_d = fullMatrix;
        matrix_d.m00 = (float)transform.m00 / 65536F;
        matrix_d.m01 = (float)transform.m01 / 65536F;
        matrix_d.m02 = (float)transform.m02 / 65536F;
        // The offset is added to the x and y translation only; the z translation m23 is taken as
        // is.
        matrix_d.m03 = offsetX + (float)transform.m03 / 65536F;
        matrix_d.m10 = (float)transform.m10 / 65536F;
        matrix_d.m11 = (float)transform.m11 / 65536F;
        matrix_d.m12 = (float)transform.m12 / 65536F;
        matrix_d.m13 = offsetY + (float)transform.m13 / 65536F;
        matrix_d.m20 = (float)transform.m20 / 65536F;
        matrix_d.m21 = (float)transform.m21 / 65536F;
        matrix_d.m22 = (float)transform.m22 / 65536F;
        matrix_d.m23 = (float)transform.m23 / 65536F;
        currentMatrix = matrix_d;
        applyMatrix();
    }

    /**
     * Must run while GL_MODELVIEW is the current matrix mode; init and loadProjection both leave
     * it that way.
     */
    private void applyMatrix()
    {
        currentMatrix.copyToColumnMajor(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
    }

    public final void setProjection(FixedMatrix4 projection)
    {
        projectionMatrix.setFromFixed(projection);
        loadProjection();
    }

    public final void setOrthoProjection(int left, int right, int bottom, int top, int near, int far)
    {
        // Only right and bottom feed the matrix; the projection spans 0 to right and 0 to bottom
        // with a fixed depth range of -1 to 1.
        float r = (float)right / 65536F;
        float b = (float)bottom / 65536F;
        projectionMatrix.setOrtho(0.0F, r, b, 0.0F, -1F, 1.0F);
        loadProjection();
    }

    private void loadProjection()
    {
        // Switches to the projection matrix only for the load; switching back is required because
        // applyMatrix loads into the current mode.
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        projectionMatrix.copyToColumnMajor(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
    }

    public final void setColor(int color)
    {
        // The XOR is zero only when the color is unchanged, and ORing in dirtyFlags forces a
        // resend after a draw set it; sending clears the flag.
        if((this.color ^ color | dirtyFlags) != 0) {
            this.color = color;
            dirtyFlags = 0;
            // ARGB int to RGBA bytes: 0x80FF0000 sends red 255, green 0, blue 0, alpha 128.
            GLES11.glColor4ub((byte)(color >> 16), (byte)(color >> 8), (byte)(color >> 0), (byte)(color >> 24));
        }
    }

    public final void bindTexture(Texture texture)
    {
        Texture old = this.texture;
        if(old != texture) {
            this.texture = texture;
            if(texture != null) {
                GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture.handle.id);
                // GL_TEXTURE_2D is enabled only when coming from no texture and disabled when
                // passing null; switching between two textures just rebinds.
                if(old == null)
                    GLES11.glEnable(GLES11.GL_TEXTURE_2D);
            } else {
                GLES11.glDisable(GLES11.GL_TEXTURE_2D);
            }
        }
    }

    /**
     * Works on texture unit 1 so the unit 0 binding that bindTexture caches is not changed behind
     * its back, then makes unit 0 active again.
     */
    public static Texture createTexture(int width, int height, int type)
    {
        GLES11.glGenTextures(1, tmpTextureId, 0);
        int texture = tmpTextureId[0];
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        // Null data allocates storage without filling it; type must be 0 to 4 to index the format
        // tables.
        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, internalFormats[type], width, height, 0, formats[type], pixelTypes[type], null);
        int bitDepth = bitDepths[type];
        Texture tex = new Texture();
        tex.handle.id = texture;
        tex.width = width;
        tex.height = height;
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        return tex;
    }

    public static VertexBuffer createBuffer(int size, int format, boolean dynamic)
    {
        VertexBuffer buffer = new VertexBuffer();
        buffer.allocate(size, format, false);
        return buffer;
    }

    public final void setIndexBuffer(VertexBuffer buffer)
    {
        // Only recorded; drawElements binds it on its next call.
        indexBuffer = buffer;
        indexDirty = true;
    }

    public final void setVertexBuffer(VertexBuffer buffer, int offset)
    {
        vertexBuffer = buffer;
        vertexOffset = offset;
        vertexDirty = true;
    }

    /**
     * Precondition: setVertexBuffer must have been called, since vertexBuffer is dereferenced on
     * every draw.
     */
    public final void drawArrays(int mode, int start, int count)
    {
        if(vertexDirty) {
            vertexDirty = false;
            bindVertexPointers(vertexBuffer, vertexOffset);
        }
        // After drawing, a nonzero normalized value marks the GL color as needing to be sent again
        // by setColor.
        dirtyFlags |= vertexBuffer.normalized;
        GLES11.glDrawArrays(mode, start, count);
    }

    public final void drawElements(int mode, int chunkStart, int count)
    {
        if(indexDirty) {
            indexDirty = false;
            // Rebinding happens only once per setIndexBuffer call, no matter how many draws
            // follow.
            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.bufferName);
        }
        if(vertexDirty) {
            vertexDirty = false;
            bindVertexPointers(vertexBuffer, vertexOffset);
        }
        dirtyFlags |= vertexBuffer.normalized;
        // chunkStart counts indices; each unsigned short index (5123) takes 2 bytes.
        GLES11.glDrawElements(mode, count, GLES11.GL_UNSIGNED_SHORT, chunkStart * 2);
    }

    private static void bindVertexPointers(VertexBuffer buffer, int offset)
    {
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, buffer.bufferName);
        int format = buffer.format;
        // offset counts vertices and becomes a byte offset: 10 vertices with a 20-byte stride
        // start at byte 200.
        int stride = buffer.stride * offset;
        switch(format) {
        // Unknown formats only bind the buffer and leave the pointers and array states as they
        // were.
        default:
            break;

        // Position (two GL_FIXED, 8 bytes), a 4-byte color at +8, then texture coordinates at +12;
        // with a base of 200, color is read at 208 and texture coordinates at 212.
        case 3:
            GLES11.glVertexPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, buffer.stride, stride + 8);
            stride += 12;
            GLES11.glTexCoordPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
            GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
            break;

        // Position then texture coordinates at +8, with the color array off.
        case 2:
            GLES11.glVertexPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            stride += 8;
            GLES11.glTexCoordPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
            GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
            break;

        // Position then a 4-byte color at +8, with the texture-coordinate array off.
        case 1:
            GLES11.glVertexPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            stride += 8;
            GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, buffer.stride, stride);
            GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
            GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
            break;

        case 0:
            GLES11.glVertexPointer(2, GLES11.GL_FIXED, buffer.stride, stride);
            GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
            GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
            break;
        }
    }

}

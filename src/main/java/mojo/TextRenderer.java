/*
 * Describes a font read from bytes and draws text with it. ensurePaint builds an Android Paint
 * from the stored size, style and family on first use and caches line height, ascent and space
 * width. renderLines measures each line, draws them into an ARGB bitmap, copies the bitmap into a
 * new GL texture and hands it to the TextLayout. Each measuring or rendering method here calls
 * ensurePaint first, so read must run before any of them.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import javax.microedition.khronos.opengles.GL10;

import net.brinevio.game.MathUtil;

public final class TextRenderer extends TextLayout2
{
    private int size;

    private int style;
    // 0: Typeface.MONOSPACE,
    // 2: Typeface.SERIF,
    // else: Typeface.SANS_SERIF
    private int family;

    private Paint paint;

    private int lineHeight;
    private int ascent;

    public final @Override void read(ByteReader reader)
    {
        // Four signed bytes; the fourth is read only to move past it.
        size = reader.readByte();
        style = reader.readByte();
        family = reader.readByte();
        reader.readByte();
    }

    private void ensurePaint()
    {
        if (paint != null)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        Platform.activity.getWindowManager()
            .getDefaultDisplay().getMetrics(metrics);

        float fontSize;

        // Text size is 85% of the stored size, rounded, so 20 gives 17.
        fontSize = 0.85f * size;

        Typeface face = Typeface.SANS_SERIF;
        switch (family)
        {
        case 0: face = Typeface.MONOSPACE; break;
        case 2: face = Typeface.SERIF; break;
        default:
            break;
        }
        int typeStyle = Typeface.NORMAL;
        // 1 selects bold, 2 italic, anything else normal.
        switch (style)
        {
        case 1: typeStyle = Typeface.BOLD; break;
        case 2: typeStyle = Typeface.ITALIC; break;
        default:
            break;
        }
        face = Typeface.create(face, typeStyle);

        int flags = Paint.DEV_KERN_TEXT_FLAG
            | Paint.SUBPIXEL_TEXT_FLAG
            | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG;

        Paint temp = new Paint(flags);
        temp.setTypeface(face);
        temp.setTextSize(Math.round(fontSize));
        temp.setColor(0xFFFFFFFF);

        temp.getFontMetrics();

        paint = temp;

        // Rounded up to whole pixels: a font spacing of 23.4 gives 24.
        lineHeight = (int)
            Math.ceil(paint.getFontSpacing());
        // Paint.ascent() is negative (above the baseline), so it is negated to get a pixel offset
        // down from the top.
        ascent = (int)
            Math.ceil(-paint.ascent());
        spaceWidth = (int)
            Math.ceil(paint.measureText("\u0020"));
    }

    public final @Override int getLineHeight()
    {
        ensurePaint();
        return lineHeight;
    }

    public final @Override int measureChars(char[] chars, int i, int j)
    {
        ensurePaint();
        float f = paint.measureText(chars, i, j);
        return (int)
            Math.ceil(f);
    }

    public final @Override TextAppender createMetrics()
    {
        ensurePaint();
        return new TextLayout(this);
    }

    // draws the lines into a bitmap and uploads it as the layout's texture
    final void renderLines(
        TextLayout textMetrics,
        char[] text, int start, int count, int type)
    {
        ensurePaint();

        int end = start + count;
        int numLines = 0;
        int maxX = 0;

        // measure lines
        int k;
        // The first pass counts lines and finds the widest; k = i + 1 steps over the char at the
        // line end.
        for (k = start; k < end;)
        {
            int i = findLineEnd(text, k, end);
            int j = measureChars(text, k, i - k);
            numLines++;
            maxX = Math.max(maxX, j);
            k = i + 1;
        }
        int totalHeight = numLines * lineHeight;

        int w = maxX;
        w = MathUtil.nextPowerOfTwo(w);
        int h = totalHeight;
        h = MathUtil.nextPowerOfTwo(h);

        // Measured size plus 2, capped by w or h, then rounded up to a multiple of 4: maxX 61
        // gives min(63, w) + 3 = 66, and 66 & ~3 = 64, when w is at least 63.
        int dstWidth = Math.min(maxX + 2, w) + 3;
        dstWidth &= ~3;
        int dstHeight = Math.min(totalHeight + 2, h) + 3;
        dstHeight &= ~3;

        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight,
            Bitmap.Config.ARGB_8888);
        // The first baseline sits one ascent below the top, and each following line moves down by
        // lineHeight.
        int y = ascent;
        Canvas canvas = new Canvas(bitmap);

        // x stays 0 for left-aligned text; with 0x10 in type each line is moved right by half its
        // spare width, so a 40-wide line in a 100-wide block starts at 30.
        int x = 0;
        for (k = start; k < end;)
        {
            int i = findLineEnd(text, k, end);

            // centered
            if ((type & 0x10) != 0)
                x = (maxX - measureChars(text, k, i - k)) / 2;
            canvas.drawText(text,
                k, i - k, x, y, paint);
            k = i + 1;
            y += lineHeight;
        }

        // The texture is w by h, and the bitmap is copied into its top-left corner.
        Texture texture = GlRenderer.createTexture(w, h, 4);

        texture.bind();
        GLUtils.texSubImage2D(
            GL10.GL_TEXTURE_2D, 0, 0, 0,
            bitmap);

        Texture.unbind();

        // Passes the measured text size, not the texture size.
        textMetrics.setTexture(texture, maxX, totalHeight);
    }
}

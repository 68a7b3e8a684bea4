/*
 * Abstract base for text measuring and wrapping; subclasses supply the line height and the width
 * of a run of chars, and the shared code builds line sizes and word wrapping on top of those two.
 * Many of the helpers fill one static TextBuilder, and measureLines returns one static Rect, so
 * each result is overwritten by the next call that uses them. Instances live in a static registry
 * built by loadRegistry from an asset and reached by index through getInstance.
 */
package mojo;

public abstract class TextLayout2 extends BaseNode
{

    /**
     * Filled by loadRegistry; getInstance indexes it directly, so the index must be below the
     * count read there.
     */
    private static TextLayout2 instances[];
    /**
     * Returned by measureLines; callers must copy the width and height before measuring again.
     */
    protected static final Rect sharedMetrics;
    private static final TextBuilder sharedBuffer;
    protected int spaceWidth;

    public TextLayout2()
    {
    }

    public int getWidth(String s)
    {
        TextBuilder buffer = toBuffer(s);
        return measureBuffer(buffer);
    }

    public int getSubstringWidth(String s, int offset, int len)
    {
        // Resets and fills the shared buffer, so its previous contents are lost.
        TextBuilder buffer = sharedBuffer;
        buffer.length = 0;
        buffer.append(s, offset, offset + len);
        return measureBuffer(buffer);
    }

    private int measureBuffer(TextBuilder buffer)
    {
        return measureChars(buffer.chars, 0, buffer.length);
    }

    public final int measureWidth(TextBuilder buffer, int offset, int len)
    {
        return measureChars(buffer.chars, 0, len);
    }

    public final Rect measureSize(String s)
    {
        TextBuilder buffer = toBuffer(s);
        return measureLines(buffer.chars, 0, buffer.length);
    }

    /**
     * Height is line count times line height: for "ab\ncde" with a line height of 10, the newline
     * adds 10, the last line adds another 10, giving 20, and the width is the larger of the widths
     * of "ab" and "cde".
     */
    public Rect measureLines(char chars[], int offset, int len)
    {
        int max_width = 0, width, height = 0;
        int max_height = getLineHeight();
        int start = offset, end = offset + len;
        for(int p = start; p < end; p++) {
            if(chars[p] != '\n')
                continue;
            height += max_height;
            max_width = Math.max(max_width, measureChars(chars, start, p - start));
            start = p + 1;
        }

        width = measureChars(chars, start, end - start);
        max_width = Math.max(max_width, width);
        Rect out = sharedMetrics;
        out.width = max_width;
        out.height = height + max_height;
        return out;
    }

    public final String wrapText(int desired_width, String in)
    {
        int len = in.length();
        int start = 0, end = start + len;
        TextBuilder output = new TextBuilder(len);
        int width = 0, next_width;
        int current_start = 0, current_end;
        int space;
        do {
            // Skips whitespace before the next word; each newline is copied to the output and
            // resets the line width, while space keeps the width of only the last whitespace char,
            // so a run of spaces counts as one.
            for(space = 0, current_end = 0; (current_end = current_start) < end;) {
                char c;
                if((c = in.charAt(current_end)) > ' ')
                    break;
                int whitespace = spaceWidth;
                if(c == '\n') {
                    width = 0;
                    output.append('\n');
                    whitespace = 0;
                }
                space = whitespace;
                current_start++;
            }

            if(current_end >= end)
                break;
            // latin text and characters that may not begin a line stay in the current word
            for(current_start = current_end + 1; current_start < end;) {
                char c;
                if((c = in.charAt(current_start)) <= ' ')
                    break;
                // Listed chars such as small kana, prolonged sound marks and closing punctuation
                // stay attached to the previous char; any other char at or above 512 ends the
                // word, so each such char wraps on its own.
                if(c < 512 || "\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1)
                    current_start++;
                else
                    break;
            }

            next_width = getSubstringWidth(in, current_end, current_start - current_end);
            // Example with desired width 50 and a space width of 5: a 30-wide line plus a 30-wide
            // word gives 65, so a newline is added and the line width becomes 30. A word wider
            // than the limit is still placed whole.
            if(width + space + next_width > desired_width) {
                if(width > 0)
                    output.append('\n');
                width = next_width;
            } else {
                if(space > 0)
                    output.append(' ');
                width += space + next_width;
            }
            output.append(in, current_end, current_start);
        } while(true);
        return output.toString();
    }

    /**
     * Returns the index of the first newline in [start, end), or end when there is none.
     */
    static int findLineEnd(char chars[], int start, int end)
    {
        int p = start;
        int max = end;
        do {
            if(p >= max)
                break;
            if(chars[p] == '\n') {
                max = p;
                break;
            }
            p++;
        } while(true);
        return max;
    }

    static TextBuilder toBuffer(String s)
    {
        TextBuilder buffer = sharedBuffer;
        buffer.length = 0;
        buffer.append(s);
        return buffer;
    }

    public static TextLayout2 getInstance(int index)
    {
        return instances[index];
    }

    /**
     * Asset layout: a short count, count node ids passed to createObject, one short that is
     * skipped, then each instance's data in the same order. Nothing changes if the asset cannot be
     * loaded.
     */
    public static void loadRegistry(String name)
    {
        ByteReader reader = Platform.loadAsset(name);
        if(reader != null) {
            int count = reader.readShort();
            instances = new TextLayout2[count];
            GameScreen game = GameScreen.instance;
            for(int i = 0; i < count; i++) {
                int nodeId = reader.readShort();
                instances[i] = (TextLayout2 )game.createObject(nodeId);
            }

            reader.readShort();
            for(int i = 0; i < count; i++)
                instances[i].read(reader);

            reader.close();
        }
    }

    public abstract int getLineHeight();

    public abstract int measureChars(char chars[], int offset, int len);

    public abstract TextAppender createMetrics();

    static
    {
        sharedMetrics = new Rect();
        sharedBuffer = new TextBuilder(128);
    }
}

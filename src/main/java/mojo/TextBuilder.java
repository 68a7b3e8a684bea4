/*
 * Growable char buffer for building strings: chars holds the text and length how much of it is in
 * use. Each append first calls ensureCapacity, which at least doubles the array, then copies in
 * and advances length. The number helpers write digits through NumberText and then shift them
 * right to pad on the left. encodeUtf8 produces the one to three byte form that
 * ByteReader.readUtf8 decodes, with U+0000 written as two bytes.
 */
package mojo;

public final class TextBuilder extends BaseObject
{
    /**
     * Capacity is chars.length; only chars[0] to chars[length - 1] hold text.
     */
    char[] chars;
    int length;

    public TextBuilder() { this(16); }
    public TextBuilder(int capacity)
    {
        chars = new char[capacity];
    }

    public TextBuilder(String s)
    {
        length = s.length();
        int newSize = length + 16;
        // Leaves 16 spare chars after the copied text.
        chars = new char[newSize];
        s.getChars(0, length, chars, 0);
    }

    public final @Override String toString()
    {
        return new String(chars, 0, length);
    }

    /** if capacity is too low, expand it.
     * does not modify "length" */
    private void ensureCapacity(int needed)
    {
        if (needed <= chars.length)
            return;

        // Grows to at least 2n + 2, so 16 becomes 34 and repeated single appends stay cheap; only
        // the used part is copied.
        int newCapacity = Math.max(needed,
            2 + 2 * chars.length);
        char[] newChars = new char[newCapacity];
        Platform.copyChars(
            chars, 0, newChars, 0, length);
        chars = newChars;
    }

    public final void setLength(int i)
    {
        // Growing exposes whatever the array holds past the old length, zeros if never written.
        ensureCapacity(i);
        length = i;
    }

    public final void clear()
    {
        // Keeps the array, so its capacity is reused.
        length = 0;
    }

    public final int length()
    {
        return length;
    }

    public final TextBuilder append(char c)
    {
        ensureCapacity(length + 1);
        chars[length++] = c;
        return this;
    }

    public final TextBuilder append(Object obj)
    {
        String s = Platform.toStringSafe(obj);
        return append(s, 0, s.length()); // append all
    }

    public final TextBuilder appendNullable(String s, int i)
    {
        if (s == null)
            s = "null";
        return append(
            s, 0, s.length());
    }

    /**
     * Copies s from start up to end; end must not be below start.
     */
    public final TextBuilder append(String s, int start, int end)
    {
        ensureCapacity(length + end - start);
        s.getChars(start, end, chars, length); // srcBegin, srcEnd, dst, dstBegin
        length += end - start;
        return this;
    }

    public final TextBuilder append(char[] buf, int i, int j)
    {
        // Here j is a count, not an end index as in append(String, start, end).
        ensureCapacity(length + j);
        Platform.copyChars(buf, i, chars, length, j);
        length += j;
        return this;
    }

    public final TextBuilder append(boolean b)
    {
        append(b ? "true" : "false");
        return this;
    }

    // writes the number in radix 16
    public final TextBuilder appendInt(int i)
    {
        NumberText.writeRadix(this, i, 16);
        return this;
    }

    // radix 16, zero-padded to 4 digits
    public final TextBuilder padLeft(int i, char c, int j)
    {
        // Remembers length so the digits just written can be counted; two digits are padded to
        // four with two leading zeros.
        int i2 = length;
        NumberText.writeRadix(this, i, 16);
        int i3 = length - i2;
        insertPadding(i3, '0', 4);
        return this;
    }

    // radix 2, zero-padded to k digits
    public final TextBuilder padLeftHex(int i, int j, char c, int k)
    {
        int i2 = length;
        NumberText.writeRadix(this, i, 2);
        int i3 = length - i2;
        // pad with zeroes
        insertPadding(i3, '0', k);
        return this;
    }

    // pads the last i chars on the left with c up to k chars
    private void insertPadding(int i, char c, int k)
    {
        int offset = k - i;

        if (offset <= 0)
            return;

        // prepare place for padding
        ensureCapacity(length + offset);
        // With length 5, i 2 and k 4, chars 3 and 4 move to 5 and 6, length becomes 7, and chars 3
        // and 4 are set to c.
        int start = length - i;
        int amount = i;
        Platform.copyChars(chars, start,
            chars, start + offset, amount);
        length += offset;

        while (offset-- > 0)
            chars[start++] = c;
    }

    public final byte[] toUtf8()
    {
        return encodeUtf8(chars, 0, length);
    }

    public static byte[] encodeUtf8(char[] text, int offset, int length)
    {
        // compute size in Utf8
        int size = 0;
        // The first pass sizes the output exactly so the second pass never grows it: 'A' takes 1
        // byte, 0xE9 takes 2, 0x20AC takes 3, and 0 takes 2 (C0 80), so no zero byte is written.
        // Each surrogate half is encoded alone as three bytes.
        for (int k = 0; k < length; k++)
        {
            char c = text[k + 0];
            if (c > 0 && c <= 0x7F)
                size++;
            else
            if (c == 0 || (c >= 0x80 && c <= 0x7FF))
                size += 2;
            else
                size += 3;
        }

        byte[] bytes = new byte[size];

        // copy it to byte array
        int pos = 0;
        for (int k = 0; k < length; k++)
        {
            char c = text[k + 0];
            if (c > 0 && c <= 0x7F)
            {
                bytes[pos++] = (byte)c;
            }
            else
            if (c == 0 || (c >= 0x80 && c <= 0x7FF))
            {
                // 110x xxxx   10xx xxxx
                bytes[pos++] = (byte)
                    (0xC0 | ((c >> 6) & 0x1F));
                bytes[pos++] = (byte)
                    (0x80 | ((c >> 0) & 0x3F));
            }
            else
            {
                // 1110 xxxx  10xx xxxx  10xx xxxx
                bytes[pos++] = (byte)
                    (0xE0 | ((c >> 12) & 0x0F));
                bytes[pos++] = (byte)
                    (0x80 | ((c >> 6) & 0x3F));
                bytes[pos++] = (byte)
                    (0x80 | ((c >> 0) & 0x3F));
            }
        }

        return bytes;
    }

    public final void replaceAll(String input, String from, String to)
    {
        // Appends input to this builder with each non-overlapping match of from replaced by to;
        // the search resumes just after each match.
        int i2 = input.indexOf(from, 0);
        int i = i2;
        if (i == -1)
            append(input);
        else
        {
            int patternLength = from.length();
            // Reserves room for the whole input up front; later appends still grow the array if to
            // is longer than from.
            ensureCapacity(
                length + input.length());
            int lastend = 0;
            while (i != -1)
            {
                append(input, lastend, i);
                append(to);
                lastend = i + patternLength;
                i2 = lastend;
                i = input.indexOf(from, lastend);
                lastend = i2;
            }

            int len = input.length();
            if (lastend < len)
                append(input, lastend, len);
        }
    }
}

package net.brinevio.game;

import mojo.NumberText;
import mojo.Platform;
import mojo.TextBuilder;

public class JsonUtils {
    private int count;
    /**
     * Hit areas, six entries each:
     * id: data[0]
     * x: data[1]
     * y: data[2]
     * w: data[3]
     * h: data[4]
     * f: data[5]
     */
    private short[] data = new short[66];

    public static int blendColor(int color, int alpha) {
        int srcAlpha = (color >> 24) & 0xFF;
        return ((srcAlpha & (alpha - 1)) << 24)
                | (((((color >> 16) & 0xFF) * srcAlpha) + 127) / 255) << 16
                | (((((color >> 8) & 0xFF) * srcAlpha) + 127) / 255) << 8
                | ((((color >> 0) & 0xFF) * srcAlpha) + 127) / 255;
    }

    public static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        for (int i = 0, n = value.length(); i < n; i++) {
            if (value.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    public JsonUtils(int maxCount) {

    }

    public void reset() {
        count = 0;
    }

    public static String optString(ObjectMap map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        return Platform.toStringSafe(value);
    }

    public void add(int id, int x, int y, int w, int h) {
        short[] data = this.data;
        int offset = count * 6;
        data[offset++] = (short) id;
        data[offset++] = (short) x;
        data[offset++] = (short) y;
        data[offset++] = (short) w;
        data[offset++] = (short) h;
        data[offset++] = 1;
        count++;
    }

    public static int withAlpha(int color, int alpha, int hiddenColor) {
        return blendColor(alpha << 24 | 0x00FFFFFF & color, 1);
    }

    public static void urlEncode(TextBuilder dst, String url) {
        int urlLen = url.length();

        for (int i = 0; i < urlLen; i++) {
            char ch = url.charAt(i);

            if (ch == ' ') {
                dst.append('+');
            } else if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9' || ch == '-' || ch == '_' || ch == '.' || ch == '*') {
                dst.append(ch);
            } else {
                appendPercentEncoded(dst, ch);
            }
        }
    }

    public static int manhattanDistance(int x, int y, int x2, int y2) {
        return Math.abs(x - x2) + Math.abs(y - y2);
    }

    public static int optInt(ObjectMap map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value != null) {
            if (value instanceof Integer) {
                defaultValue = ((Integer) value).intValue();
            } else {
                try {
                    defaultValue = Integer.parseInt(Platform.toStringSafe(value));
                } catch (NumberFormatException e) {

                }
            }
        }
        return defaultValue;
    }

    public static int replicateByte(int value) {
        return value << 24 | value << 16 | value << 8 | value;
    }

    public static boolean rectOverlaps(int left1, int top1, int right1, int bottom1,
                                             int left2, int top2, int right2, int bottom2) {
        return left1 <= right2
                && left2 <= right1
                && top1 <= bottom2
                && top2 <= bottom1;
    }

    public static String encodeUriComponent(String value) {
        TextBuilder dst = new TextBuilder(value.length());
        for (int i = 0, n = value.length(); i < n; i++) {
            char ch = value.charAt(i);

            if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9'
                    || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                dst.append(ch);
            } else {
                appendPercentEncoded(dst, ch);
            }
        }
        return dst.toString();
    }

    public static boolean contains(int cx, int cy, int left, int top, int width, int height) {
        return cx >= left && cx < (left + width) && cy >= top && cy < (top + height);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0, n = a.length; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    private static void appendPercentEncoded(TextBuilder dst, char ch) {
        if (ch > 0 && ch <= 0x7F) {
            // 1 byte, two hex digits
            dst.append('%');
            if (ch < 0x10) {
                dst.append('0');
            }
            dst.appendInt(ch);
        } else if (ch == 0 || (ch >= 0x80 && ch <= 0x7FF)) {
            // 2 bytes
            int byte1 = (ch >> 6 & 0x1F) | 0xC0;
            int byte2 = (ch & 0x3F) | 0x80;

            dst.append('%').appendInt(byte1);
            dst.append('%').appendInt(byte2);
        } else {
            // 3 bytes
            int byte1 = (ch >> 12 & 0x0F) | 0xE0;
            int byte2 = (ch >> 6 & 0x3F) | 0x80;
            int byte3 = (ch & 0x3F) | 0x80;

            dst.append('%').appendInt(byte1);
            dst.append('%').appendInt(byte2);
            dst.append('%').appendInt(byte3);
        }
    }

    public int indexAt(int x, int y) {
        for (int i = 0; i < count; i++) {
            int offset = i * 6 + 1;
            int x2 = data[offset++];
            int y2 = data[offset++];
            int w = data[offset++];
            int h = data[offset++];
            int f = data[offset++];
            if ((f & 1<<0) != 0 && x >= x2 && x < (x2 + w) && y >= y2 && y < (y2 + h)) {
                return data[i * 6];
            }
        }
        return -1;
    }

    private static Object parseOrNull(String src, Object nullValue) {
        Object result = null;
        try {
            result = new JsonTokener(src).nextValue();
        } catch (Exception e) {
            // malformed input yields null
        }
        return result;
    }

    public static ObjectMap parseObject(String src) {
        Object obj = parseOrNull(src, null);
        if (obj instanceof ObjectMap) {
            return (ObjectMap) obj;
        }
        return null;
    }

    public static ObjectList parseArray(String src) {
        Object obj = parseOrNull(src, null);
        if (obj instanceof ObjectList) {
            return (ObjectList) obj;
        }
        return null;
    }

    public static String toHex(byte[] data) {
        char[] chars = NumberText.DIGITS;
        char[] buf = new char[data.length * 2];

        int di;
        for (int i = 0; i < data.length; i++) {
            int l = data[i] >> 4 & 0xf, r = data[i] & 0xf;
            di = i * 2;
            buf[di + 0] = chars[l];
            buf[di + 1] = chars[r];
        }
        return Platform.newString(buf, 0, buf.length);
    }

    public static String toJson(Object val) {
        TextBuilder dst = new TextBuilder();
        writeValue(dst, 0, val);
        return dst.toString();
    }

    private static void newlineIndent(TextBuilder dst, int indent) {
        dst.append('\n');
        for (int i = 0; i < indent; i++) {
            dst.append('\t');
        }
    }

    private static TextBuilder writeValue(TextBuilder dst, int indent, Object val) {
        if (val == null) {
            dst = dst.append("null");
        } else if (val instanceof String) {
            dst = writeQuoted(dst, Platform.toStringSafe(val));
        } else if (val instanceof Boolean) {
            dst = dst.append(((Boolean) val).booleanValue());
        } else if (val instanceof Byte) {
            NumberText.writeInt(dst, ((Byte) val).byteValue());
        } else if (val instanceof Short) {
            NumberText.writeInt(dst, ((Short) val).shortValue());
        } else if (val instanceof Integer) {
            NumberText.writeInt(dst, ((Integer) val).intValue());
        } else if (val instanceof Long) {
            NumberText.writeLong(dst, ((Long) val).longValue());
        } else if (val instanceof Float) {
            String str = Platform.toStringSafe(val);
            int n;
            if (str.indexOf('.') > 0
                    && str.indexOf('e') < 0
                    && str.indexOf('E') < 0) {
                // trim
                n = str.length();
                while (n > 0 && str.charAt(n - 1) == '0') {
                    n--;
                }
                if (str.charAt(n - 1) == '.') {
                    n--;
                }
                if (n < str.length()) {
                    str = str.substring(0, n);
                }
            }
            dst.append(str);
        } else if (val instanceof ObjectMap) {
            ObjectMap map = (ObjectMap) val;
            if (map.isEmpty()) {
                dst = dst.append("{}");
            } else {
                dst.append('{');
                indent++;
                newlineIndent(dst, indent);
                Object[] keys = map.getKeys();
                Object key = keys[0];
                writeQuoted(dst, Platform.toStringSafe(key));
                dst.append(':');
                writeValue(dst, indent, map.get(key));
                for (int i = 1; i < keys.length; i++) {
                    dst.append(',');
                    newlineIndent(dst, indent);
                    key = keys[i];
                    writeQuoted(dst, Platform.toStringSafe(key));
                    dst.append(':');
                    writeValue(dst, indent, map.get(key));
                }
                newlineIndent(dst, indent - 1);
                dst.append('}');
            }
        } else if (val instanceof ObjectList) {
            ObjectList list = (ObjectList) val;
            int n = list.getSize();
            if (n == 0) {
                dst = dst.append("[]");
            } else {
                dst.append('[');
                indent++;
                newlineIndent(dst, indent);
                writeValue(dst, indent, list.get(0));
                for (int i = 1; i < n; i++) {
                    dst.append(",");
                    newlineIndent(dst, indent);
                    writeValue(dst, indent, list.get(i));
                }
                newlineIndent(dst, indent - 1);
                dst.append(']');
            }
        } else {
            throw new IllegalArgumentException();
        }

        return dst;
    }

    public static String decodeUtf8(byte[] buf, int offset, int len) {
        // decodes len bytes of buf from offset
        int end = offset + len;
        if (end > buf.length) {
            return null;
        }

        int charCount = 0;
        int i = offset;

        while (i < end) {
            int val = buf[i++] & 0xFF;
            charCount++;

            int prefix = val >> 4;
            if (prefix == 14) {
                i += 2;
            } else if (12 <= prefix && prefix <= 13) {
                i++;
            }
        }

        char[] dst = new char[charCount];

        i = offset;
        int j = 0;
        while (i < end) {
            int val = buf[i++] & 0xFF;
            int prefix = val >> 4;
            if (prefix < 8) {
                // 1 byte
                dst[j++] = (char) val;
            } else if (prefix == 14) {
                // 3 byte
                if (i + 2 > end) {
                    return null;
                }

                int val2 = buf[i++] & 0xFF;
                int val3 = buf[i++] & 0xFF;
                if ((val2 & 0xC0) != 0x80 || (val3 & 0xC0) != 0x80) {
                    return null;
                }

                dst[j++] = (char) ((val & 0xF) << 12 | (val2 & 0x3F) << 6 | (val3 & 0x3F) << 0);
            } else if (12 <= prefix && prefix <= 13) {
                // 2 byte
                if (i + 1 > end) {
                    return null;
                }

                int val2 = buf[i++] & 0xFF;
                if ((val2 & 0xC0) != 0x80) {
                    return null;
                }

                dst[j++] = (char) ((val & 0x1F) << 6 | (val2 & 0x3F));
            } else {
                return null;
            }
        }

        return Platform.newString(dst, 0, dst.length);
    }

    private static TextBuilder writeQuoted(TextBuilder dst, String str) {
        if (str == null || str.length() == 0) {
            dst = dst.append("\"\"");
            return dst;
        }

        char prev, c = 0;
        int i, len = str.length();

        dst.append('"');
        for (i = 0; i < len; i += 1) {
            prev = c;
            c = str.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    dst.append('\\');
                    dst.append(c);
                    break;
                case '/':
                    if (prev == '<') {
                        dst.append('\\');
                    }
                    dst.append(c);
                    break;
                case '\b':
                    dst.append("\\b");
                    break;
                case '\t':
                    dst.append("\\t");
                    break;
                case '\n':
                    dst.append("\\n");
                    break;
                case '\f':
                    dst.append("\\f");
                    break;
                case '\r':
                    dst.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        dst.append("\\u");
                        dst.padLeft(c, '0', 4);
                    } else {
                        dst.append(c);
                    }
                    break;
            }
        }
        dst.append('"');
        return dst;
    }

    public static byte[] toUtf8Bytes(String str) {
        int len = 0;
        for (int i = 0, n = str.length(); i < n; i++) {
            char ch = str.charAt(i);
            if (ch > '\u0000' && ch <= '\u007F') {
                len += 1;
            } else if (ch == '\u0000' || '\u0080' <= ch && ch <= '\u07FF') {
                len += 2;
            } else {
                len += 3;
            }
        }

        int j = 0;
        byte[] data = new byte[len];

        for (int i = 0, n = str.length(); i < n; i++) {
            char ch = str.charAt(i);
            if (ch > '\u0000' && ch <= '\u007F') {
                data[j++] = (byte) ch;
            } else if (ch == '\u0000' || '\u0080' <= ch && ch <= '\u07FF') {
                data[j++] = (byte) (ch >> 6 & 0x1F | 0xC0);
                data[j++] = (byte) (ch & 0x3F | 0x80);
            } else {
                data[j++] = (byte) (ch >> 12 & 0x0F | 0xE0);
                data[j++] = (byte) (ch >> 6 & 0x3F | 0x80);
                data[j++] = (byte) (ch & 0x3F | 0x80);
            }
        }

        return data;
    }
}

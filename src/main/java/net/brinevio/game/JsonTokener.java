/*
 * Parses lenient JSON-like text into ObjectMap, ObjectList, String, Boolean, Integer, Long, Float
 * or null values, moving one cursor, pos, along the text. nextValue is the single entry point: it
 * calls nextClean to skip whitespace and comments, then chooses a parser from the first character
 * and recurses for array elements, object keys and object values. The parsers peek by reading a
 * character with next and undoing it with back. Errors raise LoadException with the cursor
 * position and the whole text.
 */
package net.brinevio.game;

import mojo.NumberText;
import mojo.Platform;
import mojo.TextBuilder;

final class JsonTokener {
    private String text;
    private int pos = 0; // current index

    /**
     * Every "[]" parse returns this same shared instance, while a non-empty array gets a new list.
     */
    private static final ObjectList EMPTY_ARRAY = new ObjectList(0);

    public JsonTokener(String text) {
        this.text = text;
    }

    /**
     * Only undoes one step, and never moves below zero.
     */
    private void back() {
        if (pos > 0) {
            pos--;
        }
    }

    /**
     * Returns 0 at the end of the text without moving pos; callers treat 0 as the end, so a NUL
     * character inside the text also reads as the end.
     */
    private char next() {
        boolean available = pos < text.length();
        char result = 0;
        if (available) {
            result = text.charAt(pos);
            pos++;
        }
        return result;
    }

    private String nextChars(int n) throws LoadException {
        int startPos = pos;
        int endPos = startPos + n;
        if (endPos >= text.length()) {
            throw new LoadException(syntaxError("Substring bounds error"));
        }
        pos += n;
        return text.substring(startPos, endPos);
    }

    private char nextClean() throws LoadException {
        while (true) {
            char next = next();
            if (next == '/') {
                switch (next()) {
                    case '/':
                        do {
                            next = next();
                        } while (next != '\n' && next != '\r' && next != 0);
                        break;
                    case '*':
                        while (true) {
                            next = next();
                            if (next == 0) {
                                throw new LoadException(syntaxError("Unclosed comment."));
                            } else if (next == '*') {
                                if (next() == '/') {
                                    break;
                                }
                                back();
                            }
                        }
                        break;
                    // A lone '/' is not a comment, so the character after it is put back and the
                    // '/' itself is returned.
                    default:
                        back();
                        return '/';
                }
            } else if (next == '#') {
                do {
                    next = next();
                } while (next != '\n' && next != '\r' && next != 0);
            } else if (next == 0 || next > ' ') {
                return next;
            }
        }
    }

    private String syntaxError(String message) {
        TextBuilder tb = new TextBuilder(message);
        tb.append(" at character ");
        NumberText.writeInt(tb, pos);
        tb.append(" of ");
        tb.append(text);
        return tb.toString();
    }

    /**
     * Reads one value starting at pos and leaves pos just after it, so a container parser can call
     * it repeatedly.
     */
    public final Object nextValue() throws LoadException {
        char c = nextClean();
        String string;

        switch (c) {
            case '"':
            // A string may open with either quote character and ends only at that same character,
            // so 'a"b' gives a"b.
            case '\'':
                TextBuilder sb = new TextBuilder();
                while (true) {
                    char next = next();
                    switch (next) {
                        case 0:
                        case '\n':
                        case '\r':
                            // Strings cannot span lines, and reaching the end of the text inside a
                            // string is an error.
                            throw new LoadException(syntaxError("Unterminated string"));
                        case '\\':
                            next = next();
                            switch (next) {
                                case 'b':
                                    sb.append('\b');
                                    break;
                                case 't':
                                    sb.append('\t');
                                    break;
                                case 'n':
                                    sb.append('\n');
                                    break;
                                case 'f':
                                    sb.append('\f');
                                    break;
                                case 'r':
                                    sb.append('\r');
                                    break;
                                case 'u':
                                    sb.append((char) Integer.parseInt(nextChars(4), 16));
                                    break;
                                case 'x':
                                    sb.append((char) Integer.parseInt(nextChars(2), 16));
                                    break;
                                default:
                                    // Any other escaped character is kept as itself, which covers
                                    // \", \\, \/ and \'.
                                    sb.append(next);
                            }
                            break;
                        default:
                            if (next == c) {
                                return sb.toString();
                            }
                            sb.append(next);
                            break;
                    }
                }
            case '[':
                // Steps back onto '[' so the check below reads it again.
                back();
                Object arrayResult;
                ObjectList list = new ObjectList();
                arrayResult = list;
                if (nextClean() != '[') {
                    throw new LoadException(syntaxError("A JSONArray text must start with '['"));
                } else {
                    if (nextClean() == ']') {
                        // A ']' right after '[' gives the shared empty list.
                        arrayResult = EMPTY_ARRAY;
                    } else {
                        back();
                        while (true) {
                            // A comma in place of a value adds a null element, so "[,1]" gives
                            // [null, 1].
                            if (nextClean() == ',') {
                                back();
                                list.add(null);
                            } else {
                                back();
                                list.add(nextValue());
                            }
                            switch (nextClean()) {
                                case ',':
                                case ';':
                                    // A ';' is accepted as a separator, and a separator directly
                                    // before ']' is allowed, so "[1,]" gives [1].
                                    if (nextClean() != ']') {
                                        back();
                                    } else {
                                        return arrayResult;
                                    }
                                    break;
                                case ']':
                                    return arrayResult;
                                default:
                                    throw new LoadException(syntaxError("Expected a ',' or ']'"));
                            }
                        }
                    }
                }
                return arrayResult;
            case '{':
                back();
                Object objectResult;
                ObjectMap map = new ObjectMap();
                objectResult = map;
                if (nextClean() != '{') {
                    throw new LoadException(syntaxError("A JSONObject text must begin with '{'"));
                } else {
                    while (true) {
                        switch (nextClean()) {
                            case 0:
                                throw new LoadException(syntaxError("A JSONObject text must end with '}'"));
                            case '}':
                                return objectResult;
                            default:
                                back();
                                // A key is parsed as a full value and turned into a string, so
                                // unquoted keys work: {a:1} gives the key "a".
                                String key = Platform.toStringSafe(nextValue());
                                char separator = nextClean();
                                // Besides ':', both '=' and "=>" separate a key from its value.
                                if (separator == '=') {
                                    if (next() != '>') {
                                        back();
                                    }
                                } else if (separator != ':') {
                                    throw new LoadException(syntaxError("Expected a ':' after a key"));
                                }
                                // A repeated key goes through map.put again, so what the map keeps
                                // depends on ObjectMap.
                                map.put(key, this.nextValue());
                                switch (this.nextClean()) {
                                    case ',':
                                    case ';':
                                        // A trailing ',' or ';' before '}' is allowed, as it is in
                                        // arrays.
                                        if (this.nextClean() == '}') {
                                            return objectResult;
                                        }
                                        back();
                                        break;
                                    case '}':
                                        return objectResult;
                                    default:
                                        throw new LoadException(syntaxError("Expected a ',' or '}'"));
                                }
                        }
                    }
                }
            // Any other first character starts an unquoted token, which runs until a control
            // character or a structural character.
            default:
                TextBuilder sb2 = new TextBuilder();
                char current = c;
                while (current >= ' ' && ",:]}/\\\"[{;=#".indexOf(current) < 0) {
                    sb2.append(current);
                    current = next();
                }
                // Puts back the character that stopped the token so the caller's next read sees
                // it.
                back();

                string = sb2.toString().trim();
                // Quoted strings never reach this check, so a token that is empty after trimming
                // means no value was present at all, as in "[1,:]".
                if (string.equals("")) {
                    throw new LoadException(syntaxError("Missing value."));
                } else if (string.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                } else if (string.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                } else if (string.equalsIgnoreCase("null")) {
                    return null;
                } else if (c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+') {
                    if (string.indexOf('.') != -1) {
                        // Any '.' makes the value a Float: "1.5" gives 1.5f.
                        return new Float(Float.parseFloat(string));
                    }
                    long longValue = NumberText.parseLong(string);
                    // Whole numbers are narrowed to Integer when they fit, so "42" gives an
                    // Integer, while "3000000000" stays a Long.
                    if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                        return new Integer((int) longValue);
                    }
                    return new Long(longValue);
                }
                return string;
        }
    }

}

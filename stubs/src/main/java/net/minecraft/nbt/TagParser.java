// Stand-in for Minecraft's TagParser: parses SNBT text ({a:1b,b:"x",c:[I;1,2]}) into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Parses a whole SNBT compound; throws IllegalArgumentException on malformed text. */
    public static CompoundTag m_129359_(String text) {
        // Minecraft's parseTag reports malformed text as its checked CommandSyntaxException, not
        // IllegalArgumentException.
        TagParser p = new TagParser(text);
        CompoundTag tag = p.readCompound();
        p.skipWhitespace();
        if (p.pos != text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        skipWhitespace();
        if (pos >= text.length()) throw error("Unexpected end");
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() {
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(readQuoted());
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected a value");
        return typed(token);
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') { pos++; return tag; }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            tag.m_128365_(key, readValue());
            // A trailing comma, as in {a:1,}, fails here with "Expected a key"; Minecraft's parser
            // accepts it.
            if (peek() == ',') { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag readListOrArray() {
        expect('[');
        skipWhitespace();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            if (peek() != ']') {
                while (true) {
                    Tag v = readValue();
                    // Any numeric element is accepted and narrowed, so [B;300] holds 44 and
                    // [I;1.5] holds 1; Minecraft requires each element to have the array's own
                    // type, such as 1b in a byte array.
                    if (!(v instanceof NumericTag n)) throw error("Array element must be a number");
                    values.add(n.getAsNumber());
                    if (peek() == ',') { pos++; continue; }
                    break;
                }
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[values.size()];
                for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek() == ']') { pos++; return list; }
        while (true) {
            try {
                list.add(readValue());
            } catch (UnsupportedOperationException mixed) {
                throw error("Mixed types in list");
            }
            // A trailing comma, as in [1,2,], fails here with "Expected a value"; Minecraft's
            // parser accepts it.
            if (peek() == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                // Any character may follow a backslash here; Minecraft's string reader accepts
                // only the quote character or a backslash there and rejects other escapes.
                sb.append(text.charAt(pos++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipWhitespace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Character.isLetterOrDigit also admits non-ASCII letters and digits; Minecraft allows
            // unquoted only ASCII letters and digits and _ - . +.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.valueOf(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.valueOf(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.valueOf(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.valueOf(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
        } catch (NumberFormatException outOfRange) {
            return StringTag.m_129297_(s);
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (s.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.m_129297_(s);
    }
}

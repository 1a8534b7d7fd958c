/*
 * Builds, writes and parses JSON by hand for the fiscal code. Callers build trees from
 * insertion-ordered maps made by obj, lists, strings, booleans, BigDecimal and Raw. write walks
 * such a tree recursively into one StringBuilder, and dbl yields Raw so that amounts keep an exact
 * decimal form. parse runs a recursive-descent Parser whose single pos cursor is advanced by every
 * reading method. It turns numbers into BigDecimal, objects into LinkedHashMap and arrays into
 * ArrayList, so a parsed tree can be written back with its keys in their original order.
 * parseObject and str are lenient readers that turn failures and missing keys into null or an
 * empty string.
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON construit la mana. Lucreaza cu {@link LinkedHashMap}, {@link List},
 * {@link String}, {@link BigDecimal}, {@link Boolean} si {@link Raw} pentru
 * sume.
 */
final class FiscalJson {

    /**
     * Only static helpers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private FiscalJson() {
    }

    /** Numar zecimal scris ca atare, fara ghilimele. */
    static final class Raw {
        /**
         * write emits this text verbatim, so it must already be valid JSON.
         */
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    // ---- Constructie JSON ------------------------------------------------

    static Map<String, Object> obj() {
        // LinkedHashMap keeps keys in insertion order, so write emits fields in the order they
        // were put.
        return new LinkedHashMap<>();
    }

    static Map<String, Object> obj(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /**
     * Valoarea rotunjita bancar la {@code scale} zecimale, fara zerourile de la
     * coada; un intreg primeste ".0".
     */
    static Raw dbl(BigDecimal value, int scale) {
        // HALF_EVEN sends ties to the even digit: with scale 2, 2.345 becomes 2.34 and 2.355
        // becomes 2.36. stripTrailingZeros then drops zeros, so 10.00 becomes 1E+1 with scale -1.
        BigDecimal n = value.setScale(scale, RoundingMode.HALF_EVEN).stripTrailingZeros();
        String text = n.toPlainString();
        if (text.equals("-0")) {
            text = "0";
        }
        // Numarul se scrie mereu cu zecimala ("10.0"), niciodata ca intreg gol.
        if (n.scale() <= 0) {
            text = text + ".0";
        }
        return new Raw(text);
    }

    // ---- Scriere ---------------------------------------------------------

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        // The order of the branches matters. Raw and BigDecimal are tested before the general
        // Number branch, so Raw text is copied unquoted. BigDecimal uses plain notation instead of
        // toString, which could give exponent form such as 1E+1.
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Raw) {
            sb.append(((Raw) value).text);
        } else if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof BigDecimal) {
            sb.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value.toString());
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            // Keys are assumed to be Strings; a map with other key types fails here with a
            // ClassCastException. Values recurse through write, so the depth of nesting is bounded
            // only by the stack.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<Object>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            // Any other object, such as an enum or a Character, is written as its quoted toString.
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String value) {
        sb.append('"');
        // Only the quote, the backslash and control characters below 0x20 are escaped. '/' and
        // non-ASCII characters are copied unchanged, which JSON permits.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    // ---- Parsare ---------------------------------------------------------

    static Object parse(String text) {
        // Null input is treated like an empty string, which then fails in value() with an
        // IllegalArgumentException.
        if (text == null) {
            text = "";
        }
        // Se sare peste BOM-ul de la inceput.
        if (!text.isEmpty() && text.charAt(0) == '\ufeff') {
            text = text.substring(1);
        }
        Parser p = new Parser(text);
        p.ws();
        Object v = p.value();
        p.ws();
        // The whole input must be consumed. With "{} x", the object ends at pos 2 and whitespace
        // moves pos to 3. Since 3 differs from the length 4, this throws.
        if (p.pos != text.length()) {
            throw new IllegalArgumentException("text dupa JSON");
        }
        return v;
    }

    static Map<String, Object> parseObject(String text) {
        try {
            Object v = parse(text);
            // Returns null both for malformed text and for valid JSON whose top level is not an
            // object, such as "[1]".
            return v instanceof Map ? (Map<String, Object>) v : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String str(Map<String, Object> o, String key) {
        // A null map, a missing key and an explicit JSON null all give "". BigDecimal values keep
        // plain notation, nested objects and arrays are written back as JSON text, and booleans
        // become "true" or "false".
        Object v = o == null ? null : o.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Map || v instanceof List) {
            return write(v);
        }
        return v.toString();
    }

    private static final class Parser {

        final String json;
        /**
         * pos is the shared cursor: each reading method starts at the character it owns and leaves
         * pos just past what it consumed.
         */
        int pos;

        Parser(String json) {
            this.json = json;
        }

        void ws() {
            while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException err() {
            return new IllegalArgumentException("JSON gresit la pozitia " + pos);
        }

        /**
         * Literals are matched by prefix only, so "trueX" returns TRUE and leaves pos at the X for
         * the caller to reject. Anything else falls through to number().
         */
        Object value() {
            if (pos >= json.length()) {
                throw err();
            }
            char c = json.charAt(pos);
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                return string();
            }
            if (json.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (json.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (json.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return number();
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Skips the opening brace. The empty object is handled before the loop, so the loop
            // can demand a quoted key every time; that also rejects a trailing comma such as
            // {"a":1,}.
            pos++;
            ws();
            if (pos < json.length() && json.charAt(pos) == '}') {
                pos++;
                return m;
            }
            for (;;) {
                ws();
                if (pos >= json.length() || json.charAt(pos) != '"') {
                    throw err();
                }
                String key = string();
                ws();
                if (pos >= json.length() || json.charAt(pos) != ':') {
                    throw err();
                }
                pos++;
                ws();
                // A repeated key overwrites the earlier value but keeps the position of its first
                // occurrence in the LinkedHashMap.
                m.put(key, value());
                ws();
                if (pos >= json.length()) {
                    throw err();
                }
                // The separator is consumed here: '}' ends the object, ',' starts the next pair,
                // and anything else is an error.
                char c = json.charAt(pos++);
                if (c == '}') {
                    return m;
                }
                if (c != ',') {
                    throw err();
                }
            }
        }

        List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            ws();
            if (pos < json.length() && json.charAt(pos) == ']') {
                pos++;
                return list;
            }
            for (;;) {
                ws();
                // After a comma, value() must find an element, so "[1,]" fails in number() because
                // no number character follows.
                list.add(value());
                ws();
                if (pos >= json.length()) {
                    throw err();
                }
                char c = json.charAt(pos++);
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw err();
                }
            }
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < json.length()) {
                // Characters are copied raw unless escaped, and unescaped control characters are
                // accepted as they are.
                char c = json.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    if (pos >= json.length()) {
                        throw err();
                    }
                    char e = json.charAt(pos++);
                    switch (e) {
                        case '"':
                            sb.append('"');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        case '/':
                            sb.append('/');
                            break;
                        case 'b':
                            sb.append('\b');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'u':
                            int code;
                            if (pos + 4 > json.length()) {
                                throw err();
                            }
                            try {
                                code = Integer.parseInt(json.substring(pos, pos + 4), 16);
                            } catch (NumberFormatException ex) {
                                throw err();
                            }
                            sb.append((char) code);
                            pos += 4;
                            break;
                        default:
                            throw err();
                    }
                } else {
                    sb.append(c);
                }
            }
            // Reached only when the input ends before the closing quote.
            throw err();
        }

        BigDecimal number() {
            int start = pos;
            // Scans the longest run of number characters and lets the BigDecimal constructor judge
            // its form. "1.2.3" or "-" fail and are reported at the end of the run, while "1e5"
            // becomes 1E+5 and is written back as 100000.
            while (pos < json.length() && "+-0123456789.eE".indexOf(json.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw err();
            }
            try {
                return new BigDecimal(json.substring(start, pos));
            } catch (NumberFormatException e) {
                throw err();
            }
        }
    }
}

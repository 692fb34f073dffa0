/*
 * Text helpers: readTokens splits a character stream into plain-text runs and angle-bracket tags,
 * the decode methods turn entities back into characters, wrapText and truncateToWidth fit text to
 * a pixel width, resolveUrl joins links to a base URL, and detectEncoding picks a charset and
 * wraps a byte stream in a reader. Widths come from the font copied from PageView.font when the
 * class loads, so PageView.font must already be set by then, and later changes to it are not seen
 * here. readLine adds every character it reads, line breaks included, to PageView.charsRead.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil
{
    private static Font font;
    
    static {
        font = PageView.font;
    }

    /**
     * Pending text is carried in s across pieces and lines, so a tag split over two lines is
     * joined with one space. Example: the lines "ab<i>c" and "d</i>" give "ab", "<i>", "c d",
     * "</i>".
     */
    public static Vector readTokens(final InputStreamReader reader) {
        final Vector vector = new Vector(32);
        String s = "";

        String s2;
        while ((s2 = readLine(reader)) != null) {
            String lineRest = s2.trim();
            // Lines that trim to nothing are skipped and add no space.
            if (lineRest.length() == 0) {
                continue;
            }

            // A space stands in for the line break only when text is pending, so none is added at
            // the start or right after a closed tag.
            if (s.length() > 0) {
                s = new StringBuffer().append(s).append(" ").toString();
            }

            while (true) {
                int n;
                // Text before the '<' is flushed as its own element, and s restarts as "<" so the
                // tag collects its characters.
                if ((n = lineRest.indexOf("<")) != -1) {
                    String textPiece;
                    if ((textPiece = new StringBuffer().append(s).append(lineRest.substring(0, n)).toString()).length() > 0) {
                        vector.addElement(textPiece);
                    }
                    s = "<";
                    lineRest = lineRest.substring(n + 1);
                }

                int n2;
                // A '>' closes the pending piece into one element. With no tag open it still
                // flushes the text before it, so "a>b" yields "a>" and leaves "b" pending.
                if ((n2 = lineRest.indexOf(">")) != -1) {
                    String tagPiece;
                    if ((tagPiece = new StringBuffer().append(s).append(lineRest.substring(0, n2 + 1)).toString()).length() > 0) {
                        vector.addElement(tagPiece);
                    }
                    s = "";
                    lineRest = lineRest.substring(n2 + 1);
                }

                // The loop ends once the rest holds no brackets; that rest stays pending for the
                // next line.
                if (lineRest.indexOf("<") == -1 && lineRest.indexOf(">") == -1) {
                    s = new StringBuffer().append(s).append(lineRest).toString();
                    break;
                }
            }
        }
        // Whatever is still pending at the end of the stream, such as an unclosed tag, becomes the
        // last element.
        if (s.length() > 0) {
            vector.addElement(s);
        }
        return vector;
    }

    /**
     * Returns a line without its '\r' or '\n' characters, "" for an empty line, and null only when
     * the stream ends with nothing read. A read error is printed and ends the current line.
     */
    private static String readLine(final InputStreamReader inputStreamReader) {
        final StringBuffer sb = new StringBuffer();
        int ok = -1;
        try {
            while ((ok = inputStreamReader.read()) != -1) {
                ++PageView.charsRead;
                final char c = (char) ok;
                if (c == '\n') {
                    break;
                }
                if (c == '\r') {
                    continue;
                }
                sb.append(c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (sb.length() == 0) {
            if (ok == -1) {
                return null;
            }
            return "";
        }
        return sb.toString();
    }
    
    /**
     * Replaces each "&#x...;" with the character of that hex code, for example "&#x41;" becomes
     * "A"; a code above FFFF gives its surrogate pair, and one that is not hex stays as written.
     * It stops at the first "&#x" with no ";" after it.
     */
    public static String decodeHexEntities(String s) {
        int n;
        String s2;
        // Each search starts one past the last match, so an inserted character is never rescanned
        // as the start of a new entity, and an entity that cannot be decoded is stepped over.
        for (n = -1; (n = s.indexOf("&#x", n + 1)) != -1;) {
            int n2 = n;
            int i = n;
            final int length = s.length();
            while (i < length) {
                if (s.charAt(i) == ';') {
                    n2 = i;
                    break;
                }
                ++i;
            }
            // n2 still equal to n means no ';' followed the match, and the whole scan ends there.
            if (n2 == n) {
                break;
            }
            int code;
            try {
                // The digits lie between the three-character prefix and the ';'. An empty or
                // non-hex run throws, and the entity is left as written.
                code = Integer.parseInt(s.substring(n + 3, n2), 16);
            } catch (NumberFormatException e) {
                continue;
            }
            // 0xD7C0 + (code >> 10) equals 0xD800 + ((code - 0x10000) >> 10), so 0x1F600 gives
            // 0xD83D as the high half and 0xDE00 as the low half.
            s2 = code > 0xFFFF ? new String(new char[] {(char)(0xD7C0 + (code >> 10)), (char)(0xDC00 | code & 0x3FF)}) : String.valueOf((char)code);
            s = new StringBuffer().append(s.substring(0, n)).append(s2).append(s.substring(n2 + 1)).toString();
        }
        return s;
    }

    private static String decodeUnicodeEscapes(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        int n = 0;
        while (true) {
            int i = n;
            if (i >= s.length()) {
                break;
            }
            char c;
            if ((c = s.charAt(i)) == '\\') {
                final int n3 = i;
                // skip the backslash and the escape letter, then any further 'u'
                i += 2;
                while (s.length() > i && s.charAt(i) == 'u') {
                    ++i;
                }
                if (s.length() >= i + 4) {
                    c = (char)Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 3;
                }
                else {
                    i = n3;
                }
            }
            sb.append(c);
            n = i + 1;
        }
        return sb.toString();
    }

    /**
     * The replacements run in this order, so "&amp;" is decoded before "&lt;". This means
     * "&amp;lt;" ends up as "<".
     */
    public static String decodeHtmlEntities(String s) {
        // A null s comes back as null, since replaceAll returns a null input unchanged.
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(s, "&copy;", "(c)"), "&amp;", "&"), "&lt;", "<"), "&gt;", ">"), "&nbsp;", " "), "&apos;", "'"), "&quot;", "\""), "&#039;", "'"), "&#8226;", "\u25aa"), "&#34;", "\""), "&shy;", " ");
    }

    /**
     * Splits s into lines no wider than n pixels, cutting the first line off the front until
     * measureLineBreak reports that the rest fits. A newline that ends a line is dropped, and the
     * remainder is always added, so "ab\n" gives "ab" and "". A null s is caught and yields an
     * empty vector.
     */
    public static Vector wrapText(final String s, final int n) {
        final Vector vector = new Vector();
        try {
            String substring = s;
            while (true) {
                final int measureLineBreak = measureLineBreak(substring, n, false);
                if (measureLineBreak == 0) {
                    break;
                }
                String lineText;
                if (substring.charAt(measureLineBreak - 1) == '\n') {
                    lineText = substring.substring(0, measureLineBreak - 1);
                }
                else {
                    lineText = substring.substring(0, measureLineBreak);
                }
                vector.addElement(lineText);
                substring = substring.substring(measureLineBreak, substring.length());
            }
            vector.addElement(substring);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return vector;
    }

    // returns the length of the first line, or 0 when the whole text fits
    private static int measureLineBreak(final String s, final int n, final boolean b) {
        int n2 = 0;
        for (int i = 0, n3 = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '\n') {
                // A newline at index 0 gives length 1, which becomes an empty line once the
                // newline is dropped. Further in, n2 is i - 1, so n2 + 2 counts the text plus the
                // newline.
                if (i == 0) {
                    return n2 + 1;
                }
                return n2 + 2;
            }
            // A character that pushes the width past n ends the line before it. At index 0, n2 is
            // still 0, so at least one character is taken and wrapText always advances. With
            // 6-pixel characters and n = 15, the third character reaches 18 and the line is 2
            // long.
            if ((n3 += TextUtil.font.charWidth(s.charAt(i))) > n) {
                return n2 + 1;
            }
            n2 = i;
        }
        return 0;
    }

    /**
     * Cuts characters off the end until the width fits n, adding no marker. With 6-pixel
     * characters and n = 10, "abc" becomes "a"; if even a single character is too wide, the result
     * is "".
     */
    public static String truncateToWidth(String substring, final int n) {
        int n2 = substring.length();
        while (TextUtil.font.stringWidth(substring) > n) {
            if (--n2 == 0) {
                substring = "";
                break;
            }
            substring = substring.substring(0, n2);
        }
        return substring;
    }

    /**
     * Replaces non-overlapping matches from left to right and never rescans inserted text, so
     * replaceAll("aaa", "aa", "b") gives "ba". A null argument returns str unchanged.
     */
    public static String replaceAll(final String str, final String s, final String replacement) {
        if (str == null || s == null || replacement == null) {
            return str;
        }
        String builtText = "";
        String unparsed = str;
        while (true) {
            final int index = unparsed.indexOf(s);
            if (index == -1) {
                break;
            }
            final String substring = unparsed.substring(0, index);
            unparsed = unparsed.substring(index + s.length());
            builtText = String.valueOf(builtText) + substring + replacement;
        }
        return String.valueOf(builtText) + unparsed;
    }

    /**
     * Resolves s2 against base URL s. Absolute URLs (starting with "http") are returned as given.
     * The base's slashes are counted after its "://", so the scheme's own are not. Any query string
     * on the base is dropped first.
     */
    public static String resolveUrl(final String s, final String s2) {
        String resolved = s2;
        if (!s2.startsWith("http")) {
            if (s2.startsWith("/")) {
                if (s2.indexOf(47, 1) >= 0) {
                    final String substring = s2.substring(0, s2.indexOf(47, 1) + 1);
                    if (s.indexOf(substring) >= 0) {
                        resolved = new StringBuffer().append(s.substring(0, s.indexOf(substring))).append(s2).toString();
                    }
                    else {
                        String baseNoQuery = s;
                        if (s.lastIndexOf(63) >= 0) {
                            baseNoQuery = s.substring(0, s.lastIndexOf(63));
                        }
                        int hostSlash;
                        // a root-relative link goes after the host, whatever the base's depth
                        if ((hostSlash = baseNoQuery.indexOf(47, baseNoQuery.indexOf("://") + 3)) >= 0) {
                            resolved = new StringBuffer().append(baseNoQuery.substring(0, hostSlash)).append(s2).toString();
                        }
                        else {
                            resolved = new StringBuffer().append(baseNoQuery).append(s2).toString();
                        }
                    }
                }
                else {
                    // A single-segment link such as "/x.png" always goes after the host of the
                    // base with its query string removed.
                    String baseNoQuery = s;
                    if (s.lastIndexOf(63) >= 0) {
                        baseNoQuery = s.substring(0, s.lastIndexOf(63));
                    }
                    int hostSlash;
                    if ((hostSlash = baseNoQuery.indexOf(47, baseNoQuery.indexOf("://") + 3)) >= 0) {
                        resolved = new StringBuffer().append(baseNoQuery.substring(0, hostSlash)).append(s2).toString();
                    }
                    else {
                        resolved = new StringBuffer().append(baseNoQuery).append(s2).toString();
                    }
                }
            }
            else {
                String baseNoQuery = s;
                if (s.lastIndexOf(63) >= 0) {
                    baseNoQuery = s.substring(0, s.lastIndexOf(63));
                }
                if (baseNoQuery.substring(baseNoQuery.indexOf("://") + 3).lastIndexOf(47) >= 0) {
                    resolved = new StringBuffer().append(baseNoQuery.substring(0, baseNoQuery.lastIndexOf(47) + 1)).append(s2).toString();
                }
                else {
                    resolved = new StringBuffer().append(baseNoQuery).append("/").append(s2).toString();
                }
            }
        }
        return resolved;
    }

    /**
     * Picks the charset from a byte-order mark or the leading bytes of an XML prolog, defaulting
     * to UTF-8, and wraps the stream. The bytes read to decide, except a byte-order mark, are handed
     * back to the reader first. Returns null if the reader cannot be built, for example for an unsupported charset
     * name.
     */
    public static InputStreamReader detectEncoding(final InputStream inputStream, final String str) {
        int count = 0;
        int skip = 0;
        final char[] array = new char[128];
        String s2 = null;
        if (inputStream == null) {
            // A null stream throws here, outside the try, instead of returning null like the other
            // failures.
            throw new IllegalArgumentException();
        }
        try {
            int read = 0;
            int n;
            // the first four bytes decide the encoding
            while (count < 4 && (n = inputStream.read()) != -1) {
                // Bytes are packed big-endian, with the first byte ending up in the top eight
                // bits. EF BB BF 41 gives 0xEFBBBF41, which the UTF-8 mask reduces to 0xEFBBBF00,
                // so three bytes are skipped and 41 is replayed.
                read = (read << 8 | n);
                array[count++] = (char)n;
            }
            // With fewer than four bytes no test runs, the charset is UTF-8 and every byte read is
            // replayed.
            if (count == 4) {
                if (read == -131072) {
                    s2 = "UTF-32LE";
                    skip = 4;
                }
                else if (read == 60) {
                    s2 = "UTF-32BE";
                }
                else if (read == 65279) {
                    s2 = "UTF-32BE";
                    skip = 4;
                }
                else if (read == 3932223) {
                    s2 = "UTF-16BE";
                }
                else if (read == 1006632960) {
                    s2 = "UTF-32LE";
                }
                else if (read == 1006649088) {
                    s2 = "UTF-16LE";
                }
                else if (read == 1010792557) {
                    // read the rest of the XML declaration and take its encoding attribute
                    int c;
                    while ((c = inputStream.read()) != -1) {
                        array[count++] = (char)c;
                        // The scan stops at the first '>'. If the stream ends before one appears,
                        // no encoding is read and UTF-8 is used.
                        if (c == 62) {
                            final String declaration = new String(array, 0, count);
                            // The value lies between the first quote after "encoding" and the next
                            // quote of the same kind, so encoding='ISO-8859-1' gives ISO-8859-1.
                            // With no such attribute the charset stays null and UTF-8 is used.
                            int index = declaration.indexOf("encoding");
                            if (index != -1) {
                                while (declaration.charAt(index) != '\"' && declaration.charAt(index) != '\'') {
                                    ++index;
                                }
                                final int end = declaration.indexOf(declaration.charAt(index++), index);
                                s2 = declaration.substring(index, end);
                            }
                            break;
                        }
                    }
                }
                else if ((read & 0xFFFF0000) == 0xFEFF0000) {
                    s2 = "UTF-16BE";
                    skip = 2;
                }
                else if ((read & 0xFFFF0000) == 0xFFFE0000) {
                    s2 = "UTF-16LE";
                    skip = 2;
                }
                else if ((read & 0xFFFFFF00) == 0xEFBBBF00) {
                    s2 = "UTF-8";
                    skip = 3;
                }
            }
            if (s2 == null) {
                s2 = "UTF-8";
            }
            // head holds every byte read except the byte-order mark, including a whole XML
            // declaration, so the reader decodes those bytes along with the rest.
            final byte[] head = new byte[count - skip];
            for (int i = 0; i < head.length; i++) {
                head[i] = (byte)array[skip + i];
            }
            return new InputStreamReader(new InputStream() {
                private int next;

                public int read() throws IOException {
                    // Masking with 0xFF keeps replayed bytes in the range 0 to 255; without it, a
                    // 0xFF byte would return -1 and look like the end of the stream.
                    return next < head.length ? head[next++] & 0xFF : inputStream.read();
                }
            }, s2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}

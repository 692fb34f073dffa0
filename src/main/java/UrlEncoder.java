/*
 * Encodes text for use in a URL query. Letters, digits and - _ . * pass through, spaces become +,
 * and each other character is turned into bytes in a charset and written as %XX with uppercase
 * hex. The charset is the device's microedition.encoding property, or UTF-8 when that is missing
 * or blank. When nothing needs changing, the input string itself is returned.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
    /**
     * Lookup of ASCII codes that need no escaping; characters at 256 or above are always escaped.
     */
    private static boolean safeChars[] = new boolean[256];
    private static String encoding = "";
    static {
        int i;
        for (i = 97; i <= 122; i++)
            safeChars[i] = true;
        for (i = 65; i <= 90; i++)
            safeChars[i] = true;
        for (i = 48; i <= 57; i++)
            safeChars[i] = true;

        // These are space (32), '-' (45), '_' (95), '.' (46) and '*' (42).
        safeChars[32] = true;
        safeChars[45] = true;
        safeChars[95] = true;
        safeChars[46] = true;
        safeChars[42] = true;

        if ((encoding = System.getProperty("microedition.encoding")) == 
               null || encoding.trim().length() == 0)
            encoding = "UTF-8";
    }
    
    private UrlEncoder(){}

    public static String encode(String plainText) {
        return encode(plainText, encoding);
    }

    /**
     * i records that the output differs from s (an escape or a space); j records that a safe
     * character was appended since the writer was last made.
     */
    public static String encode(String s, String s1) {
        int i = 0;
        int j = 0;
        StringBuffer stringbuffer = new StringBuffer(s.length());
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(10);
        OutputStreamWriter outputstreamwriter = null;
        try {
            // An unsupported charset name falls back to the default charset.
            outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, s1);
        }
        catch (UnsupportedEncodingException _ex) {
            // the writer made again after a safe character takes the same charset
            s1 = encoding;
            try {
                outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, encoding);
            }
            catch (UnsupportedEncodingException _ex2) { }
        }
        for (int k = 0; k < s.length(); k++) {
            int l = s.charAt(k);
            if (l >= 256 || !safeChars[l]) {
                try {
                    // After safe characters a fresh writer is made, so each run of unsafe
                    // characters starts with a new encoder.
                    if (j != 0) {
                        outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, s1);
                        j = 0;
                    }
                    if (outputstreamwriter != null) {
                        outputstreamwriter.write(l);
                    }
                    // A high surrogate followed by a low one is written as a pair so the charset
                    // sees one code point, and k skips the low half.
                    if (l >= 0xd800 && l <= 0xdbff) {
                        if ((k + 1 < s.length()) && s.charAt(k + 1) >= 0xdc00 && s.charAt(k + 1) <= 0xdfff) {
                            outputstreamwriter.write(s.charAt(k + 1));
                            k++;
                        }
                    }
                    outputstreamwriter.flush();
                }catch (IOException _ex1) {
                    // If writing fails, the character is dropped from the output and the buffer
                    // emptied.
                    bytearrayoutputstream.reset();
                    continue;
                }
                byte encodedBytes[] = bytearrayoutputstream.toByteArray();
                for (int i1 = 0; i1 < encodedBytes.length; i1++) {
                    stringbuffer.append('%');
                    // Each byte gives two hex digits, high nibble first; masking with 0xf removes
                    // sign extension, so byte 0xE9 gives E then 9.
                    char c = toHexDigit(encodedBytes[i1] >> 4 & 0xf, 16);
                    // toHexDigit yields lowercase a to f; subtracting 32 makes them uppercase, so
                    // 'a' becomes 'A'.
                    if(isAsciiLetter(c)){
                        c -= 32;
                    }
                    stringbuffer.append(c);
                    c = toHexDigit(encodedBytes[i1] & 0xf, 16);
                    if(isAsciiLetter(c)){
                        c -= 32;
                    }
                    stringbuffer.append(c);
                }

                // Emptied so the next escaped character's bytes start fresh.
                bytearrayoutputstream.reset();
                i = 1;
            } else {
                // Space is safe but still changes the output, so i is set: "a b" becomes "a+b".
                if (l == 32) {
                    l = '+';
                    i = 1;
                }
                stringbuffer.append((char) l);
                j = 1;
            }
        }

        // For example, abc returns s itself, while é in UTF-8 becomes %C3%A9.
        if (i != 0)
            return stringbuffer.toString();
        else
            return s;
    }

    private static boolean isAsciiLetter(char c){
        if(c >= 'a' && c <='z' || c >= 'A' && c <= 'Z'){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f' (87 + 10 is 'a'); values outside 0
     * to 15 give the NUL character.
     */
    private static char toHexDigit(int i, int j) {
        char c = '\0';
        if (i < 16 && i >= 0) {
            if (i < 10)
                c = (char) (48 + i);
            else
                c = (char) (87 + i);
        }
        return c;
    }

}

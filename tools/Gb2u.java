import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Writes src/main/resources/gb2u.dat, the table GbkToUtf8Converter reads: for lead bytes
 * 0xA1-0xA9 then 0xB0-0xF7, and trail bytes 0xA1-0xFE, the big-endian UTF-16 unit the JDK's GBK
 * decoder gives (0 where it maps nothing). Run: java tools/Gb2u.java src/main/resources/gb2u.dat
 */
public class Gb2u {
    public static void main(String[] args) throws Exception {
        // decode(ByteBuffer) resets the decoder on each call, so one decoder serves every pair.
        CharsetDecoder gbk = Charset.forName("GBK").newDecoder();
        // Leads 0xA1-0xA9 give 9 rows and 0xB0-0xF7 give 72, so 81 rows of 94 trail bytes, two
        // bytes each: 15,228 bytes.
        ByteBuffer out = ByteBuffer.allocate(81 * 94 * 2);
        for (int row = 0; row < 81; row++) {
            // Row 9 jumps to 0xB0, so lead bytes 0xAA-0xAF get no rows.
            int lead = row < 9 ? 0xA1 + row : 0xB0 + row - 9;
            for (int trail = 0xA1; trail <= 0xFE; trail++) {
                char c = 0;
                try {
                    CharBuffer cb = gbk.decode(ByteBuffer.wrap(new byte[] {(byte) lead, (byte) trail}));
                    // The default REPORT action makes decode throw on an unmapped pair. A pair
                    // that yields other than one char is also written as 0.
                    c = cb.length() == 1 ? cb.get(0) : 0;
                } catch (Exception e) {
                    // unmapped pair: 0
                }
                // A new ByteBuffer is big-endian, so the high byte of each unit goes first.
                out.putChar(c);
            }
        }
        FileOutputStream f = new FileOutputStream(args[0]);
        f.write(out.array());
        f.close();
    }
}

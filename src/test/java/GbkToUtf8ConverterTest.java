import static org.junit.Assert.*;

import org.junit.Test;

public class GbkToUtf8ConverterTest {
    @Test
    public void convertsGbkPairsWithTheBundledTable() throws Exception {
        GbkToUtf8Converter converter = new GbkToUtf8Converter();
        // 0xB0A1 is the first hanzi row (after the skipped leads 0xAA-0xAF), 0xA1A1 the ideographic space
        assertEquals("\u554a", converter.convert(new byte[] {(byte) 0xB0, (byte) 0xA1}));
        // Bytes below 0x80 stand alone, so "a" passes through between two-byte pairs.
        assertEquals("a\u4e2d\u3000", converter.convert(new byte[] {'a', (byte) 0xD6, (byte) 0xD0, (byte) 0xA1, (byte) 0xA1}));
        // a field cut after the lead byte of its last character
        assertEquals("a\u4e2d", converter.convert(new byte[] {'a', (byte) 0xD6, (byte) 0xD0, (byte) 0xB0}));
    }
}

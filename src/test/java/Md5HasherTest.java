/*
 * Checks that Md5Hasher returns the known lower-case hex MD5 digests for an empty string, a short
 * string, an 80-character input and a non-ASCII string hashed as UTF-8 bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HasherTest {
    @Test
    public void knownDigests() {
        Md5Hasher md5 = new Md5Hasher();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.hash("abc"));
        // 80 characters: the padding spills into a second 64-byte block.
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.hash("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void hashesUtf8Bytes() {
        // These two CJK characters are six UTF-8 bytes, and the expected digest is that of those
        // bytes.
        assertEquals("5676764e2ed05afc64e3c77452e99659", new Md5Hasher().hash("\u6b4c\u8bcd"));
    }
}

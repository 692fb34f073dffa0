/**
 * Computes an Adler-32 checksum over bytes[offset, offset+length), continuing from a previous
 * value. The low 16 bits hold s1, the running byte sum. The high 16 bits hold s2, the sum of every
 * s1. Both are reduced modulo 65521 after each block of at most 5552 bytes.
 */
final class Adler32Utils {
	static long updateAdler32(long adler, byte[] bytes, int offset, int length) {
		// A null array yields 1, the value an empty Adler-32 run starts from.
		if (bytes == null) return 1;
		//max 5552
		final int BASE = 65521;
		long s1 = adler & 0xffff;
		long s2 = (adler >> 16) & 0xffff;
		while (length > 0) {
			int k = length < 5552 ? length : 5552;
			length -= k;
			while (k >= 16) {
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				s1 += bytes[offset++] & 0xff;
				s2 += s1;
				k -= 16;
			}
			if (k != 0) {
				do {
					s1 += bytes[offset++] & 0xff;
					s2 += s1;
				} while (--k != 0);
			}
			s1 %= BASE;
			s2 %= BASE;
		}
		return (s2 << 16) | s1;
	}
}

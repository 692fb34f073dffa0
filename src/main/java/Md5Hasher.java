/*
 * Computes MD5 in plain Java. The UTF-8 bytes are padded, each 64-byte block is run through 64
 * steps that update four state words, and the state is written out low byte first as hex.
 */
import java.io.UnsupportedEncodingException;

/**
 * MD5 of a string's UTF-8 bytes as 32 lower-case hex digits (CLDC has no MessageDigest).
 */
public class Md5Hasher {
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] SINES = new int[64];

	static {
		// Each step's constant is the integer part of |sin(i+1)|·2^32; the cast through long keeps
		// values above 2^31 before they are narrowed to int.
		for (int i = 0; i < 64; i++)
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	public String hash(String text) {
		byte[] data;
		try {
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			data = text.getBytes();
		}
		// Padding: 0x80, zeros up to 56 mod 64, then the bit length little-endian.
		int blocks = (data.length + 8) / 64 + 1;
		byte[] msg = new byte[blocks * 64];
		System.arraycopy(data, 0, msg, 0, data.length);
		msg[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++)
			msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));

		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] x = new int[16];
		for (int b = 0; b < blocks; b++) {
			for (int i = 0; i < 16; i++) {
				int p = b * 64 + i * 4;
				// Message words are read little-endian.
				x[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
			}
			int a = h[0], bb = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (bb & c) | (~bb & d);
					g = i;
				} else if (i < 32) {
					f = (d & bb) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = bb ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (bb | ~d);
					g = (7 * i) % 16;
				}
				int t = d;
				d = c;
				c = bb;
				// The round (i / 16) picks the row and i % 4 the column; for example, step 17 uses
				// SHIFTS[5], which is 9.
				int s = SHIFTS[(i / 16) * 4 + i % 4];
				int sum = a + f + SINES[i] + x[g];
				bb = bb + (sum << s | sum >>> (32 - s));
				a = t;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
		}

		StringBuffer hex = new StringBuffer(32);
		for (int i = 0; i < 16; i++) {
			// Each state word is emitted lowest byte first.
			int v = h[i / 4] >>> (8 * (i % 4)) & 0xff;
			hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
		}
		return hex.toString();
	}
}

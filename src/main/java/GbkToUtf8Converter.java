/*
 * Turns a byte array in a one- or two-byte encoding into a String. Bytes 0..127 pass through
 * unchanged. A pair that starts with a high-bit byte indexes a 16-bit entry in a static lookup
 * table, which the first constructor reads once from a resource. writeCodePoint encodes each value
 * as UTF-8 into buffer, and convert recreates that buffer on every call, so one instance must not
 * convert on two threads at once.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class GbkToUtf8Converter
{
	private static byte[] table;
	private byte[] buffer;
	private int length;

	public GbkToUtf8Converter() throws IOException
	{
		if (table == null)
		{
			InputStream stream = getClass().getResourceAsStream("/gb2u.dat");
			// The resource must supply at least 15228 bytes, i.e. 7614 two-byte entries; otherwise
			// readFully throws an EOFException.
			table = new byte[15228];
			new DataInputStream(stream).readFully(table);
			stream.close();
		}
	}

	public final String convert(byte[] input) throws UnsupportedEncodingException
	{
		// A single byte yields one output byte and a pair at most three, since table entries are
		// at most 65535, so 1.5 times the input plus 3 is enough; 4 input bytes give a 9-byte
		// buffer.
		buffer = new byte[input.length + input.length / 2 + 3];
		length = 0;
		int i = 0;
		while (i < input.length)
		{
			int byte1;
			if (input[i] >= 0)
			{
				byte1 = input[i++];
				writeCodePoint(byte1);
			}
			else
			{
				byte1 = 256 + input[i++];
				// A lead byte as the last input byte has no trail byte and is dropped.
				if (i == input.length)
					break;
				int byte2 = 256 + input[i++];
				// byte1 becomes the lead byte minus 161; lead 0xA1 with trail 0xA1 gives position
				// 0, the first table entry. A position outside the table emits nothing, though
				// both bytes are still consumed.
				if ((byte1 -= 160 + 1) < 9)
				{
					int position = (byte1 * 94 + (byte2 - 160 - 1)) << 1;
					if (position >= 0 && position < table.length)
					{
						int unicode = (toUnsigned(table[(position)]) << 8)
								| (toUnsigned(table[(position + 1)]));
						writeCodePoint(unicode);
					}
				}
				else if ((byte1 >= 9 && byte1 <= 14) || byte1 <= 14)
				{
					writeCodePoint(0);
				}
				else
				{
					// Offsets from 15 up are shifted down by 6 so they continue directly after
					// offsets 0..8; lead 0xB0 (offset 15) with trail 0xA1 gives (9 * 94 + 0) * 2 =
					// 1692.
					byte1 -= 6;
					int position = (byte1 * 94 + (byte2 - 160 - 1)) << 1;
					if (position >= 0 && position < table.length)
					{
						int unicode = toUnsigned(table[position]) << 8
								| toUnsigned(table[position + 1]);
						writeCodePoint(unicode);
					}
				}
			}
		}
		return new String(buffer, 0, length, "UTF-8");
	}

	/**
	 * Uses the UTF-8 bit layout: values up to 127 take one byte, up to 2047 two, up to 65535
	 * three. For example, 0x4E2D becomes E4 B8 AD and 0xE9 becomes C3 A9.
	 */
	private void writeCodePoint(int codePoint)
	{
		try
		{
			if (codePoint <= 127)
			{
				buffer[(length++)] = (byte) codePoint;
				return;
			}
			if ((codePoint >= 128) && (codePoint <= 2047))
			{
				byte firstByte = (byte) (0xC0 | (byte) (codePoint >> 6));
				byte secondByte = (byte) (0x80 | (byte) (codePoint & 0x3F));
				buffer[(length++)] = firstByte;
				buffer[(length++)] = secondByte;
				return;
			}
			if ((codePoint >= 2048) && (codePoint <= 65535))
			{
				byte firstByte = (byte) (0xE0 | (byte) (codePoint >> 12));
				byte secondByte = (byte) (0x80 | (byte) (codePoint >> 6 & 0x3F));
				byte thirdByte = (byte) (0x80 | (byte) (codePoint & 0x3F));
				buffer[(length++)] = firstByte;
				buffer[(length++)] = secondByte;
				buffer[(length++)] = thirdByte;
				return;
			}
			if ((codePoint >= 65536) && (codePoint <= 2097151))
			{
				byte firstByte = (byte) (0x1E | (byte) (codePoint >> 18));
				byte secondByte = (byte) (0x80 | (byte) (codePoint >> 12 & 0x3F));
				byte thirdByte = (byte) (0x80 | (byte) (codePoint >> 6 & 0x3F));
				byte fourthByte = (byte) (0x80 | (byte) (codePoint & 0x3F));
				buffer[(length++)] = firstByte;
				buffer[(length++)] = secondByte;
				buffer[(length++)] = thirdByte;
				buffer[(length++)] = fourthByte;
				return;
			}
			if ((codePoint >= 2097152) && (codePoint <= 67108863))
			{
				byte firstByte = (byte) (0x3E | (byte) (codePoint >> 24));
				byte secondByte = (byte) (0x80 | (byte) (codePoint >> 18 & 0x3F));
				byte thirdByte = (byte) (0x80 | (byte) (codePoint >> 12 & 0x3F));
				byte fourthByte = (byte) (0x80 | (byte) (codePoint >> 6 & 0x3F));
				byte fifthByte = (byte) (0x80 | (byte) (codePoint & 0x3F));
				buffer[(length++)] = firstByte;
				buffer[(length++)] = secondByte;
				buffer[(length++)] = thirdByte;
				buffer[(length++)] = fourthByte;
				buffer[(length++)] = fifthByte;
				return;
			}
			if ((codePoint >= 67108864) && (codePoint <= Integer.MAX_VALUE))
			{
				byte firstByte = (byte) (0x7E | (byte) (codePoint >> 30));
				byte secondByte = (byte) (0x80 | (byte) (codePoint >> 24 & 0x3F));
				byte thirdByte = (byte) (0x80 | (byte) (codePoint >> 18 & 0x3F));
				byte fourthByte = (byte) (0x80 | (byte) (codePoint >> 12 & 0x3F));
				byte fifthByte = (byte) (0x80 | (byte) (codePoint >> 6 & 0x3F));
				byte sixthByte = (byte) (0x80 | (byte) (codePoint & 0x3F));
				buffer[(length++)] = firstByte;
				buffer[(length++)] = secondByte;
				buffer[(length++)] = thirdByte;
				buffer[(length++)] = fourthByte;
				buffer[(length++)] = fifthByte;
				buffer[(length++)] = sixthByte;
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps a signed byte -128..-1 to 128..255 and leaves 0..127 unchanged.
	 */
	private static int toUnsigned(byte value)
	{
		if (value < 0)
			return value + 256;
		return value;
	}
}

/*
 * Fills the MediaInfo fields from an MP3 file in one pass. loadFile reads the 10-byte header, the
 * whole ID3v2 tag when present, then up to 4096 bytes of audio; parseTag walks the tag's frames
 * into setFrame, and parseFrameHeader scans the audio bytes for the first usable MPEG frame
 * header. Any read error makes loadFile return false. When no frame gave text and the file has an
 * ID3v1 tag, that reader's fields are copied in.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads an MP3 file: the ID3v2 tag at its start (versions 2.2 to 2.4, the ID3v1 tag when there
 * is none), then the first MPEG frame header for bit rate, sample rate and channels.
 */
public final class Mp3FileReader extends MediaInfo {

	/**
	 * These are the tag fields this class adds to MediaInfo; loadFile clears them before each
	 * file.
	 */
	public String composer;
	public String copyright;
	public String discNumber;

	/** Frame ids in the order of the fields set by setFrame; v2.2 ids first, then v2.3/v2.4. */
	private static final String[] FRAMES_22 = { "TT2", "TP1", "TAL", "TCO", "TRK", "TYE", "TLE", "TCM", "TCR", "COM", "TP2", "ULT", "TPA" };
	private static final String[] FRAMES_23 = { "TIT2", "TPE1", "TALB", "TCON", "TRCK", "TYER", "TLEN", "TCOM", "TCOP", "COMM", "TPE2", "USLT", "TPOS" };

	private static final int[][] BIT_RATES = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	/**
	 * These are the MPEG 1 rates by sample index; index 3 is reserved and skipped.
	 */
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

	/** Returns true when the file has a tag. */
	public final boolean loadFile(String filePath, boolean fullScan, int mode, boolean quiet) {
		reset();
		composer = null;
		copyright = null;
		discNumber = null;
		try {
			int[] length = new int[1];
			// readFile hands the file's length back through length[0].
			InputStream file = FileUtil.readFile(filePath, length);
			if (file == null)
				return false;
			fileSize = length[0];
			DataInputStream inputStream = new DataInputStream(file);
			byte header[] = new byte[10];
			inputStream.readFully(header);
			byte audio[] = new byte[4096];
			int audioLength;
			if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
				// The tag size excludes the 10-byte header and any footer.
				int size = syncSafe(header, 6);
				byte tag[] = new byte[size];
				inputStream.readFully(tag);
				parseTag(tag, header[3], header[5]);
				// A v2.4 footer repeats the 10-byte header after the tag.
				if ((header[5] & 0x10) != 0)
					inputStream.skip(10);
				// If read returns -1 at end of file, the frame scan's loop does not run.
				audioLength = inputStream.read(audio);
			} else {
				// Without a tag, the first 10 bytes are already audio, so they head the buffer.
				System.arraycopy(header, 0, audio, 0, 10);
				audioLength = 10 + Math.max(0, inputStream.read(audio, 10, audio.length - 10));
			}
			inputStream.close();
			parseFrameHeader(audio, audioLength);
		} catch (Exception e) {
			return false;
		}
		// hasTag is set only when a frame gives non-empty text, so a tag with no usable frame also
		// falls back to ID3v1.
		if (!hasTag) {
			Id3v1Reader id3v1 = new Id3v1Reader();
			if (id3v1.loadFile(filePath)) {
				hasTag = true;
				title = id3v1.title;
				artist = id3v1.artist;
				album = id3v1.album;
				year = id3v1.year;
				comment = id3v1.comment;
				genre = id3v1.genre;
				trackNumber = id3v1.trackNumber;
			}
		}
		return hasTag;
	}

	private void parseTag(byte tag[], int version, int flags) {
		// v2.2 frames have a 3-byte id and a 3-byte size; later versions have a 4-byte id, a
		// 4-byte size and 2 flag bytes.
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		int pos = 0;
		// With the extended-header flag, v2.4 stores the header's full size in sync-safe form,
		// while v2.3 stores a size that excludes its own 4 bytes, hence the + 4.
		if ((flags & 0x40) != 0 && version > 2)
			pos = version == 4 ? syncSafe(tag, 0) : readInt(tag, 0, 4) + 4;
		// A zero byte where an id would start is padding and ends the frames.
		while (pos + headerLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength);
			int size;
			if (version == 2)
				size = readInt(tag, pos + 3, 3);
			else if (version == 4)
				size = syncSafe(tag, pos + 4);
			else
				size = readInt(tag, pos + 4, 4);
			pos += headerLength;
			// A frame that claims to run past the tag ends the walk rather than reading beyond it.
			if (size <= 0 || pos + size > tag.length)
				break;
			String[] ids = version == 2 ? FRAMES_22 : FRAMES_23;
			for (int i = 0; i < ids.length; i++) {
				// The v2.4 recording-time frame TDRC also fills the year; indexes 9 (comment) and
				// 11 (lyrics) use the described layout.
				if (ids[i].equals(id) || (i == 5 && id.equals("TDRC"))) {
					setFrame(i, frameText(tag, pos, size, i == 9 || i == 11));
					break;
				}
			}
			pos += size;
		}
	}

	private void setFrame(int index, String text) {
		// Empty frames neither set a field nor mark the file as tagged; a later frame of the same
		// kind overwrites an earlier one.
		if (text == null || text.length() == 0)
			return;
		hasTag = true;
		switch (index) {
		case 0: title = text; break;
		case 1: artist = text; break;
		case 2: album = text; break;
		case 3: genre = genreName(text); break;
		case 4: trackNumber = text; break;
		case 5: year = text; break;
		case 6: durationText = text; break;
		case 7: composer = text; break;
		case 8: copyright = text; break;
		case 9: comment = text; break;
		case 10: band = text; break;
		case 11: lyrics = text; break;
		case 12: discNumber = text; break;
		}
	}

	/** "(13)" or "13" names the ID3v1 genre 13; other text is the genre itself. */
	private static String genreName(String text) {
		String number = text;
		if (text.startsWith("(") && text.indexOf(')') > 0)
			number = text.substring(1, text.indexOf(')'));
		// '(13)' and '(13)Rock' both look up entry 13; a non-number or an index outside the table
		// falls back to the text as given.
		try {
			return GenreTable.genres[Integer.parseInt(number)];
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * A text frame: an encoding byte, then the text. Comment and lyrics frames have a 3-byte
	 * language and a terminated description before the text.
	 */
	private static String frameText(byte data[], int pos, int size, boolean described) {
		int encoding = data[pos];
		int start = pos + 1;
		int end = pos + size;
		// Encodings 1 (UTF-16 with byte-order mark) and 2 (UTF-16 big-endian) use two-byte units;
		// 0, 3 and any other value are single-byte.
		boolean wide = encoding == 1 || encoding == 2;
		if (described) {
			start += 3;
			// Skips the 3-byte language, then the description up to its terminator: one zero byte,
			// or two in the wide encodings.
			while (start < end && !(data[start] == 0 && (!wide || data[start + 1] == 0)))
				start += wide ? 2 : 1;
			start += wide ? 2 : 1;
		}
		if (start >= end)
			return null;
		String text;
		try {
			if (wide) {
				boolean little = false;
				if (encoding == 1 && end - start >= 2) {
					// The first two bytes are taken as the byte-order mark and skipped: FF FE
					// means little-endian and anything else big-endian, so FF FE 41 00 reads as
					// 'A'.
					little = (data[start] & 0xff) == 0xff;
					start += 2;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = start; i + 1 < end; i += 2) {
					int c = little ? (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 : (data[i] & 0xff) << 8 | (data[i + 1] & 0xff);
					if (c == 0)
						break;
					sb.append((char) c);
				}
				text = sb.toString();
			} else {
				int stop = start;
				while (stop < end && data[stop] != 0)
					stop++;
				byte bytes[] = new byte[stop - start];
				System.arraycopy(data, start, bytes, 0, bytes.length);
				// Encoding 3 is UTF-8; the rest go through decode.
				text = encoding == 3 ? new String(bytes, "UTF-8") : decode(bytes);
			}
		} catch (Exception e) {
			return null;
		}
		return text.trim();
	}

	/** Single-byte text as Id3v1Reader reads it: UTF-8 when it looks so, else GBK. */
	private static String decode(byte bytes[]) throws Exception {
		// Bytes that are all below 0x80 are decoded with the platform charset.
		boolean ascii = true;
		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] < 0)
				ascii = false;
		if (ascii)
			return new String(bytes);
		if (AppUtils.looksLikeUtf8(bytes))
			return new String(bytes, "UTF-8");
		if (AppState.useGbk)
			return new String(bytes, "GB2312");
		return new GbkToUtf8Converter().convert(bytes);
	}

	/** The first valid MPEG audio frame header gives bit rate (kbit/s), sample rate and channels. */
	private void parseFrameHeader(byte data[], int length) {
		// A header starts with 0xFF followed by a byte whose top three bits are set.
		for (int i = 0; i + 3 < length; i++) {
			if ((data[i] & 0xff) != 0xff || (data[i + 1] & 0xe0) != 0xe0)
				continue;
			int version = (data[i + 1] >> 3) & 3;
			int layer = (data[i + 1] >> 1) & 3;
			int rateIndex = (data[i + 2] >> 4) & 15;
			int sampleIndex = (data[i + 2] >> 2) & 3;
			// Skips the reserved version and layer, the free and bad bit-rate indexes, and the
			// reserved sample index.
			if (version == 1 || layer == 0 || rateIndex == 0 || rateIndex == 15 || sampleIndex == 3)
				continue;
			// For FF FB 90 64: version 3 (MPEG 1) and layer 1 (layer III) give row 2, rate index 9
			// gives 128, sample index 0 gives 44100, and channel mode 1 gives Stereo.
			int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
			bitRate = BIT_RATES[table][rateIndex];
			// MPEG 2 halves the MPEG 1 rates and MPEG 2.5 quarters them.
			sampleRate = SAMPLE_RATES[sampleIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			// Channel mode 3 is single channel; the other three modes count as stereo.
			channels = ((data[i + 3] >> 6) & 3) == 3 ? "Mono" : "Stereo";
			return;
		}
	}

	private static int syncSafe(byte data[], int pos) {
		// Each byte contributes seven bits: 00 00 02 01 gives 2 << 7 | 1 = 257.
		return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | data[pos + 3] & 0x7f;
	}

	private static int readInt(byte data[], int pos, int count) {
		// Reads big-endian: 00 00 01 00 with count 4 gives 256.
		int value = 0;
		for (int i = 0; i < count; i++)
			value = value << 8 | data[pos + i] & 0xff;
		return value;
	}
}

/*
 * Reads audio properties and tags from the object header at the start of a media file whose tags
 * use WM/ names. loadFile reads the first 90000 bytes, checks the header GUID, then walks the
 * child objects by their sizes. It decodes the audio stream object, the extended description and
 * the content description, each found by comparing its 16-byte GUID with one of the tables set in
 * the constructor. The static helpers read little-endian words, dwords and length-prefixed
 * UTF-16LE strings. Any out-of-range read throws, and loadFile then returns false, keeping the
 * fields set so far.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class WmaFileReader extends MediaInfo {

	/**
	 * Each entry is an unsigned byte value from 0 to 255 and is compared with a file byte masked
	 * by 0xff.
	 */
	private final int[] headerGuid;
	private final int[] audioStreamGuid;
	private final int[] contentDescGuid;
	private final int[] extendedDescGuid;

	public WmaFileReader() {
		headerGuid = (new int[] { 48, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108 });
		audioStreamGuid = (new int[] { 145, 7, 220, 183, 183, 169, 207, 17, 142, 230, 0, 192, 12, 32, 83, 101 });
		contentDescGuid = (new int[] { 51, 38, 178, 117, 142, 102, 207, 17, 166, 217, 0, 170, 0, 98, 206, 108 });
		extendedDescGuid = (new int[] { 64, 164, 208, 210, 7, 227, 210, 17, 151, 240, 0, 160, 201, 94, 168, 80 });
		reset();
	}

	public final boolean loadFile(String filePath) {
		reset();
		try {
			String fileUrl = AppUtils.toFileUrl(filePath);
			FileConnection connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
			if (!connection.exists()) {
				connection.close();
				return false;
			}
			fileSize = (int) connection.fileSize();
			// 0x15f90 is 90000, the buffer size below, so readFully never asks for more bytes than
			// the file holds.
			if (fileSize < 0x15f90L) {
				connection.close();
				return false;
			}
			DataInputStream inputStream = connection.openDataInputStream();
			connection.close();
			if (inputStream == null)
				return false;
			byte buffer[] = new byte[90000];
			// Read in full: a single read may return fewer bytes than asked for.
			inputStream.readFully(buffer);
			inputStream.close();
			byte objectHeader[] = buffer;
			int objectHeaderPos = 0;
			if (!(matchesGuid(objectHeader, headerGuid, 0)))
				return false;
			// skip the header GUID and its 8-byte size, read the object count, then skip it and 2 reserved bytes
			objectHeaderPos += headerGuid.length;
			objectHeaderPos += 8;
			// After the 16-byte GUID and the 8-byte size the position is 24. The count is read
			// there, and the extra 6 skips the 4-byte count plus 2 reserved bytes, so the first
			// child object starts at 30.
			int objectCount = readDword(objectHeader, objectHeaderPos);
			objectHeaderPos += 6;
			byte guidBytes[] = new byte[16];
			for (int i = 1; i <= objectCount; i++) {
				byte objectId[] = guidBytes;
				System.arraycopy(objectHeader, objectHeaderPos, objectId, 0, objectId.length);
				objectHeaderPos += objectId.length;
				int objectSize = readDword(objectHeader, objectHeaderPos);
				objectHeaderPos += 4;
				byte objectData[] = objectHeader;
				int objectDataPos = objectHeaderPos;
				byte guid[] = objectId;
				if (matchesGuid(guid, audioStreamGuid, 0)) {
					switch (readWord(objectData, objectDataPos + 60)) {
					case 1: // '\001'
						channels = "Mono";
						break;

					case 2: // '\002'
						channels = "Stereo";
						break;

					default:
						channels = "Unkown";
						break;
					}
					sampleRate = readDword(objectData, objectDataPos + 62);
					// The dword is multiplied by 8 and divided by 1000, so 16000 gives 128.
					bitRate = ((readDword(objectData, objectDataPos + 66) << 3) / 1000);
				} else if (matchesGuid(guid, extendedDescGuid, 0)) {
					byte srcArray[] = objectData;
					int pos = objectDataPos;
					pos += 4;
					int entryCount = readWord(srcArray, pos);
					pos += 2;
					// each entry: name length, name, value type, value length, value
					for (int j = 1; j <= entryCount; j++) {
						int nameLength;
						String name;
						nameLength = readWord(srcArray, pos);
						pos += 2;
						name = readUtf16String(srcArray, pos, nameLength);
						pos += nameLength;
						int type = readWord(srcArray, pos);
						pos += 2;
						int valueLength = readWord(srcArray, pos);
						pos += 2;
						switch (type) {
						case 2: // '\002'
						case 3: // '\003'
							int num = 0;
							// A length of 4 or 5 reads a 16-bit value and 8 or 9 a 32-bit one; any
							// other length leaves num at 0.
							switch (valueLength / 2) {
							case 2: // '\002'
								num = readWord(srcArray, pos);
								break;

							case 4: // '\004'
								num = readDword(srcArray, pos);
								break;
							}
							if (name != null) {
								if (name.equals("WM/TrackNumber"))
									trackNumber = (new StringBuffer()).append(num).toString();
								else if (name.equals("IsVBR"))
									isVbr = num == 1;
							}
							break;

						case 0: // '\0'
							String value = readUtf16String(objectData, pos, valueLength);
							if (name != null) {
								if (name.equals("WM/AlbumTitle"))
									album = value;
								else if (name.equals("WM/Genre"))
									genre = value;
								else if (name.equals("WM/Year"))
									year = value;
								else if (name.equals("WM/Composer"))
									comment = value;
								else if (name.equals("WM/Publisher"))
									;
								else if (name.equals("WMFSDKVersion"))
									encoderVersion = value;
								else
									System.out.println((new StringBuffer(String.valueOf(name))).append(",").append(value)
											.toString());
							} else {
								System.out.println((new StringBuffer(String.valueOf(name))).append(",").append(value)
										.toString());
							}
							break;
						}
						// Every entry advances by its value length whatever its type, so entries
						// of unhandled types are stepped over.
						pos += valueLength;
						System.out.println((new StringBuffer(String.valueOf(name))).append(": ").append(type).toString());
					}

				} else if (matchesGuid(guid, contentDescGuid, 0)) {
					readContentDescription(objectData, objectDataPos + 4);
				}
				// The position has already moved 20 bytes (GUID and size) into the object, so this
				// lands on the next one: an object at 30 of size 100 gives 50, then 50 + 100 - 20
				// = 130.
				objectHeaderPos += objectSize - 4 - objectId.length;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares from index 0 up to the shorter array; for the header check the source is the whole
	 * buffer, so only its first 16 bytes count.
	 */
	private static boolean matchesGuid(byte source[], int target[], int sourceOffset) {
		for (int i = 0; i < source.length && i < target.length; i++)
			if ((source[i] & 0xff) != target[i])
				return false;

		return true;
	}

	/**
	 * Little-endian: the bytes 0x10, 0x27, 0x00, 0x00 give 10000.
	 */
	private static int readDword(byte source[], int offset) {
		return (source[offset + 3] & 0xff) << 24 | (source[offset + 2] & 0xff) << 16
				| (source[offset + 1] & 0xff) << 8 | source[offset] & 0xff;
	}

	private static int readWord(byte source[], int offset) {
		return (source[offset + 1] & 0xff) << 8 | source[offset] & 0xff;
	}

	/**
	 * The object starts with five 16-bit lengths and then the strings in that order. Only the
	 * first two are kept, as title and artist, and a zero length skips its field without moving
	 * the position.
	 */
	private String readContentDescription(byte source[], int offset) {
		int index = 0;
		int fieldSizes[] = new int[5];
		int i = 0;
		while (i < fieldSizes.length) {
			int size = readWord(source, offset + index);
			fieldSizes[i] = size;
			index += 2;
			i++;
		}
		for (int formatIndex = 0; formatIndex < 5; formatIndex++) {
			if (fieldSizes[formatIndex] > 0) {
				String str = readUtf16String(source, offset + index, fieldSizes[formatIndex]);
				index += fieldSizes[formatIndex];
				switch (formatIndex) {
				default:
					break;

				case 0: // '\0'
					title = str;
					break;

				case 1: // '\001'
					artist = str;
					break;
				}
			}
		}
		return null;
	}

	private static String readUtf16String(byte source[], int offset, int byteCount) {
		// At most 4096 characters are copied, and an odd byte count drops its last byte. The last
		// character is also left out, so a byteCount of 10 yields 4 characters and a byteCount
		// under 2 yields null.
		int charCount = byteCount / 2;
		if (charCount > 4096)
			charCount = 4096;
		byte temp[] = new byte[charCount << 1];
		System.arraycopy(source, offset, temp, 0, temp.length);
		source = temp;
		offset = 0;
		int copiedLength = temp.length;
		if (source == null)
			return null;
		if ((offset + copiedLength <= source.length) && (copiedLength >= 2)) {
			char charBuffer[];
			charBuffer = new char[(copiedLength - 2) / 2];
			int i = 0;
			int j = offset;
			while (i < charBuffer.length) {
				charBuffer[i] = (char) (source[j + 1] << 8 | source[j] & 0xff);
				j += 2;
				i++;
			}

			return new String(charBuffer);
		} else {
			return null;
		}
	}
}

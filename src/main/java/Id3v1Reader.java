/*
 * Reads the 128-byte ID3v1 block at the end of a file into the MediaInfo fields. loadFile clears
 * the fields, requires at least 128 bytes, skips to the last 128 and passes them to parseId3v1Tag.
 * parseId3v1Tag checks the tag marker, decodes each fixed-width text field as UTF-8, as GB2312 or
 * through GbkToUtf8Converter, then looks up the genre. Any exception in loadFile makes it return
 * false.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Id3v1Reader extends MediaInfo {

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
            if (fileSize < 128)
                return false;

            DataInputStream inputStream = connection.openDataInputStream();
            connection.close();
            if (inputStream == null)
                return false;

            byte tagBuffer[] = new byte[128];
            // For a 5000-byte file this skips 4872 bytes, so the buffer takes bytes 4872 to 4999.
            inputStream.skip((long) fileSize - 128L);
            inputStream.read(tagBuffer);
			boolean tagged = parseId3v1Tag(tagBuffer, 0);
			inputStream.close();
			return tagged;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean parseId3v1Tag(byte tagData[], int offset) throws UnsupportedEncodingException {
		if (tagData == null || tagData.length < 128)
			return false;
		// The block must start with the three-byte tag marker; otherwise no field is set and false
		// is returned.
		if (((tagData[0] & 0xff) != 84) || ((tagData[1] & 0xff) != 65) || ((tagData[2] & 0xff) != 71))
			return false;
		hasTag = true;
		if (AppUtils.looksLikeUtf8(tagData)) {
			String charset = "UTF-8";

			title = (new String(tagData, 3, 30, charset)).trim();
			artist = (new String(tagData, 33, 30, charset)).trim();
			album = (new String(tagData, 63, 30, charset)).trim();
			year = (new String(tagData, 93, 4, charset)).trim();
			// A zero at byte 125 selects the ID3v1.1 layout: the comment shrinks to 28 bytes and
			// byte 126 is the track number, written as its signed decimal value.
			byte zero = tagData[125];
			if (zero == 0) {
				comment = (new String(tagData, 97, 28, charset)).trim();
				trackNumber = (new StringBuffer()).append(tagData[126]).toString();
			} else {
				comment = (new String(tagData, 97, 30, charset)).trim();
				trackNumber = null;
			}
		} else if (AppState.useGbk) {
			String charset = "GB2312";

			title = (new String(tagData, 3, 30, charset)).trim();
			artist = (new String(tagData, 33, 30, charset)).trim();
			album = (new String(tagData, 63, 30, charset)).trim();
			year = (new String(tagData, 93, 4, charset)).trim();
			byte zero = tagData[125];
			if (zero == 0) {
				comment = (new String(tagData, 97, 28, charset)).trim();
				trackNumber = (new StringBuffer()).append(tagData[126]).toString();
			} else {
				comment = (new String(tagData, 97, 30, charset)).trim();
				trackNumber = null;
			}
		} else {
			// A converter failure is printed and leaves the remaining fields as they were, yet the
			// method still returns true because hasTag is already set.
			try {
				GbkToUtf8Converter converter = new GbkToUtf8Converter();
				byte temp[] = new byte[30];
				System.arraycopy(tagData, 3, temp, 0, 30);
				title = converter.convert(temp).trim();
				System.arraycopy(tagData, 33, temp, 0, 30);
				artist = converter.convert(temp).trim();
				System.arraycopy(tagData, 63, temp, 0, 30);
				album = converter.convert(temp).trim();
				temp = new byte[4];
				System.arraycopy(tagData, 93, temp, 0, 4);
				year = converter.convert(temp).trim();
				byte zero = tagData[125];
				if (zero == 0) {
					temp = new byte[28];
					System.arraycopy(tagData, 97, temp, 0, 28);
					comment = converter.convert(temp).trim();
					trackNumber = (new StringBuffer()).append(tagData[126]).toString();
				} else {
					temp = new byte[30];
					System.arraycopy(tagData, 97, temp, 0, 30);
					comment = converter.convert(temp).trim();
					trackNumber = null;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		try {
			// The genre byte is signed, so a value above 127 gives a negative index; that, or an
			// index past the table, is caught and yields Unknown.
			genre = GenreTable.genres[tagData[127]];
		} catch (Exception exception) {
			genre = "Unknown";
		}
		return true;
	}
}

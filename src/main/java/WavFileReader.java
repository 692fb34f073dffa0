import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the RIFF/WAVE "fmt " chunk of a file: channels, sample rate and bit rate.
 */
public final class WavFileReader extends MediaInfo {

	public final boolean loadFile(String filePath) {
		reset();
		try {
			int[] length = new int[1];
			InputStream file = FileUtil.readFile(filePath, length);
			if (file == null)
				return false;
			fileSize = length[0];
			DataInputStream inputStream = new DataInputStream(file);
			byte header[] = new byte[12];
			inputStream.readFully(header);
			// Bytes 0-3 must be RIFF and bytes 8-11 WAVE; the size between them is ignored.
			if (!"RIFF".equals(new String(header, 0, 4)) || !"WAVE".equals(new String(header, 8, 4))) {
				inputStream.close();
				return false;
			}
			byte chunk[] = new byte[8];
			// Chunks are walked until "fmt "; each is padded to an even length.
			while (true) {
				// A file that ends before any fmt chunk makes readFully throw, and loadFile
				// returns false.
				inputStream.readFully(chunk);
				int size = readDword(chunk, 4);
				if ("fmt ".equals(new String(chunk, 0, 4))) {
					byte format[] = new byte[16];
					inputStream.readFully(format);
					int channelCount = format[2] & 0xff | (format[3] & 0xff) << 8;
					channels = channelCount == 1 ? "Mono" : "Stereo";
					// Bytes 8-11 of fmt are bytes per second; for example, 176400 gives a bitRate
					// of 1411.
					sampleRate = readDword(format, 4);
					// Bytes per second times 8 over 1000 gives kbit/s.
					bitRate = (readDword(format, 8) << 3) / 1000;
					inputStream.close();
					return true;
				}
				inputStream.skip(size + (size & 1));
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Little-endian: bytes 10 00 00 00 give 16.
	 */
	private static int readDword(byte source[], int offset) {
		return (source[offset + 3] & 0xff) << 24 | (source[offset + 2] & 0xff) << 16
				| (source[offset + 1] & 0xff) << 8 | source[offset] & 0xff;
	}
}

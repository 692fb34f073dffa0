// Stand-in for the phone's JSR-135 media engine (Manager): players for MP3/WAV files and streams, timed by a clock, no sound.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager {
	private static final String[] TYPES = { "audio/mpeg", "audio/mp3", "audio/x-wav", "audio/wav" };

	private Manager() {
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return protocol == null || protocol.equals("file") ? (String[]) TYPES.clone() : new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null)
			throw new IllegalArgumentException("locator is null");
		// Any locator but file: gives MediaException, where a phone's Manager may also open other
		// locators such as http: or capture:.
		if (!locator.startsWith("file:"))
			throw new MediaException("unsupported locator: " + locator);
		FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
		try {
			InputStream in = file.openInputStream();
			try {
				return create(in, null);
			} finally {
				in.close();
			}
		} finally {
			file.close();
		}
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new IllegalArgumentException("stream is null");
		return create(stream, type);
	}

	/** Reads the whole stream and takes the duration (microseconds) from its own header. */
	private static Player create(InputStream in, String type) throws IOException, MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The whole stream is read at creation, whereas a phone's Player reads its stream while it
		// realizes and plays.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		byte[] data = out.toByteArray();
		AudioFileFormat format;
		try {
			format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
		} catch (UnsupportedAudioFileException e) {
			throw new MediaException("unsupported media: " + e.getMessage());
		}
		Map props = format.properties();
		long duration = Player.TIME_UNKNOWN;
		if (props.get("duration") instanceof Long)
			duration = ((Long) props.get("duration")).longValue();
		else if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0)
			duration = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
		else if (props.get("mp3.bitrate.nominal.bps") instanceof Integer) {
			// Constant bit rate: the bytes after the ID3v2 tag (mp3.header.pos) over the bit rate.
			long start = ((Number) props.get("mp3.header.pos")).longValue();
			duration = (data.length - start) * 8000000L / ((Integer) props.get("mp3.bitrate.nominal.bps")).intValue();
		}
		if (type == null)
			type = format.getType() == AudioFileFormat.Type.WAVE ? "audio/x-wav" : "audio/mpeg";
		return new ClockPlayer(type, duration);
	}
}

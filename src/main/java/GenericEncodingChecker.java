/**
 * Tells whether a song's tag texts can be written in a character set.
 */
public final class GenericEncodingChecker {

	public static boolean isCharsetValid(LibrarySong song, String charset) {
		return fits(song.getTitle(), charset) && fits(song.getArtist(), charset);
	}

	private static boolean fits(String text, String charset) {
		if (text == null)
			return true;
		try {
			// Text fits when encoding and decoding give it back unchanged; an unknown charset
			// throws and counts as not fitting.
			return new String(text.getBytes(charset), charset).equals(text);
		} catch (Exception e) {
			return false;
		}
	}
}

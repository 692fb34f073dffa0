/**
 * Tells whether the tag texts of an MP3 song can be written in a character set.
 */
public final class Mp3EncodingChecker {

	/** True when the song's title and artist survive a round trip through the charset. */
	public static boolean isCharsetValid(LibrarySong song, String charset) {
		return GenericEncodingChecker.isCharsetValid(song, charset);
	}

	/** True when the title and artist read from the file's tag are the song's, read in the charset. */
	public boolean isCharsetMatch(LibrarySong song, String charset) {
		// A fresh song for the same path, so reading the tag leaves the caller's fields untouched.
		LibrarySong read = new LibrarySong(song.getPath());
		PlayerScreen.loadTrackInfo(read, false, false, true, false);
		return equal(read.getTitle(), song.getTitle()) && equal(read.getArtist(), song.getArtist());
	}

	private static boolean equal(String a, String b) {
		// Two nulls count as equal, so songs that lack a title or an artist can still match.
		return a == null ? b == null : a.equals(b);
	}
}

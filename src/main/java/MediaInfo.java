/**
 * The facts a tag reader takes from an audio file. Numbers are -1 and texts null while unknown.
 */
public abstract class MediaInfo {

	public int fileSize;
	public boolean hasTag;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String comment;
	public String genre;
	public String trackNumber;
	public String channels;
	public int sampleRate;
	public int bitRate;
	public boolean isVbr;
	public String encoderVersion;
	public String durationText;
	public String band;
	public String lyrics;

	/**
	 * A reader calls this before parsing, so nothing from the previous file remains. fileSize,
	 * sampleRate and bitRate use -1, not 0, for unknown.
	 */
	public void reset() {
		fileSize = -1;
		hasTag = false;
		title = null;
		artist = null;
		album = null;
		year = null;
		comment = null;
		genre = null;
		trackNumber = null;
		channels = null;
		sampleRate = -1;
		bitRate = -1;
		isVbr = false;
		encoderVersion = null;
		durationText = null;
		band = null;
		lyrics = null;
	}
}

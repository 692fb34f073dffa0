/**
 * One song of the library: its path (a local path without "file:///", or an http URL for an
 * audition) and the tag and stream facts read from the file. Two songs are equal when their
 * paths are equal.
 */
public class LibrarySong {

	private String path;
	private String fileName;
	private String title;
	private String artist;
	private String album;
	private String genre;
	/**
	 * -1 marks an unknown bit rate, and likewise an unknown sample rate below.
	 */
	private int bitRate = -1;
	private int sampleRate = -1;
	private long duration = 0L;
	private long size = -1L;
	private String channels;
	private String publisher;
	private String trackNumber;
	private String singerName;
	private String ringtone;
	private String format;
	private String hash;
	private String description;
	private String year;
	private String durationText;
	private String composer;
	private String copyright;
	private String comment;
	private String band;
	private String lyrics;
	private String discNumber;

	/** Set once the tag artist and title below have been read for the list. */
	boolean infoLoaded;
	String cachedArtist;
	String cachedTitle;
	/**
	 * LyricsEngine.lyricsUrl uses these two in place of getSingerName and getHash when either of
	 * those is null.
	 */
	String fallbackSinger;
	String fallbackHash;

	public LibrarySong() {
	}

	public LibrarySong(String path) {
		this.path = path;
	}

	public boolean equals(Object other) {
		if (!(other instanceof LibrarySong))
			return false;
		String otherPath = ((LibrarySong) other).path;
		// Only the path counts, so tags never affect equality. Two songs without a path are equal.
		return path == null ? otherPath == null : path.equals(otherPath);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** The name shown for the song: the one set, else the file's base name. */
	public String getFileName() {
		if (fileName != null)
			return fileName;
		// The base name is worked out from the path on each call. Setting fileName back to null
		// returns to it.
		return AppUtils.getBaseName(path);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getName() {
		return getFileName();
	}

	/** The title shown for the song: the tag's, else the file's base name (readTitleTag gives the tag's alone). */
	public String getTitle() {
		// An empty tag title counts as none.
		return title == null || title.length() == 0 ? getFileName() : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String readTitleTag() {
		return title;
	}

	public String readArtistTag() {
		return artist;
	}

	/** True when a tag already gave the song a title or an artist. */
	public boolean isTagged() {
		// Empty strings count as absent here too, as in getTitle.
		return (title != null && title.length() != 0) || (artist != null && artist.length() != 0);
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** Microseconds; 0 while unknown. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/** Bytes; -1 while unknown. */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * This writes the same field as setSize; the int is widened to the long.
	 */
	public void setFileSize(int size) {
		this.size = size;
	}

	public String getChannels() {
		return channels;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}

	/** The singer name that groups the song under an artist and names its picture. */
	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	/** Lower-case file extension such as "mp3": the one set, else the path's. */
	public String getFormat() {
		if (format != null)
			return format;
		// The path's extension is lowered on each call, so "MP3" reads as "mp3". A format given to
		// setFormat comes back exactly as set.
		return AppUtils.getFileExtension(path).toLowerCase();
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getExtension() {
		return getFormat();
	}

	public String getHash() {
		return hash;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setDurationText(String durationText) {
		this.durationText = durationText;
	}

	public void setComposer(String composer) {
		this.composer = composer;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setBand(String band) {
		this.band = band;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public void setDiscNumber(String discNumber) {
		this.discNumber = discNumber;
	}
}

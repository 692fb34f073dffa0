import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The lyrics engine (AppState.lyricView). load() takes the saved lyrics of a song (beside the
 * library, else next to the song) or fetches them on lyricsThread with LyricsDownloadTask; update()
 * follows the play position and draw() paints the lines around the current one. A file holds KRC
 * lines "[start ms,duration ms]text" or LRC lines with one or more "[mm:ss.xx]" tags (and an
 * optional "[offset:+/-ms]"), UTF-8.
 */
public final class LyricsEngine {
    /** The lyric font, picked by size and AppState.lyricBold. */
    static Font font;

    Thread lyricsThread;
    Timer timeoutTimer;
    private HttpFetcher downloader = new HttpFetcher();
    private LyricResponseParser parser = new LyricResponseParser();

    long[] starts;
    long[] lengths;
    String[] texts;
    int line = -1;
    private long offset;
    private boolean active;

    /** Sizes 1..3 are Resources.fonts 26..24, or 20..18 when bold (as SettingsScreen.applyFontSize). */
    public static void setFontSize(int size) {
        // The font is picked only here, so this must run again after AppState.lyricBold changes.
        font = Resources.fonts[(AppState.lyricBold ? 21 : 27) - size];
    }

    /**
     * Lyrics for a song. format 0 KRC, 1 LRC, 2 KRC then LRC; mode 0 automatic (needs automatic
     * download on; its messages wait for MainCanvas), 1 by hand, 2 save only (the shown lyrics
     * stay). A saved file is used first, so no network is needed once the lyrics are saved.
     */
    public final void load(LibrarySong song, long duration, int format, int mode) {
        stop();
        // Any mode other than automatic clears deferMessages.
        AppState.deferMessages = mode == 0;
        if (mode == 0) {
            AppState.lyricsMessage = "";
            AppState.singerMessage = "";
        }
        // Save-only keeps the shown lines, current line and offset. The other modes clear them, so
        // the view stays empty until new lines arrive.
        if (mode != 2) {
            texts = null;
            line = -1;
            offset = 0;
            active = true;
            AppState.repaintNeeded = true;
        }
        // This check comes after the clearing, so a song without a path still leaves the lyrics
        // blank.
        if (song == null || song.getPath() == null) {
            return;
        }
        String path = findSaved(song, format);
        if (path != null) {
            if (mode != 2) {
                loadLyrics(path, Resources.lyricColors[2], 20);
            }
            return;
        }
        // Automatic loading needs both automatic download and automatic connect to be on.
        if (mode == 0 && !(AppState.autoDownload && AppState.autoConnect)) {
            return;
        }
        // stop() above dropped the earlier thread and timer, so isFinished follows only this task.
        lyricsThread = new Thread(new LyricsDownloadTask(this, song, format, mode, duration));
        lyricsThread.start();
    }

    /** The saved file of the song, where LyricsDownloadTask writes it, or null. */
    private static String findSaved(LibrarySong song, int format) {
        // Format 0 tries krc only, format 1 tries lrc only, and format 2 tries krc then lrc.
        for (int k = format == 1 ? 1 : 0; k <= (format == 0 ? 0 : 1); k++) {
            String local = AppUtils.replaceExtension(song.getPath(), k == 0 ? "krc" : "lrc");
            String shared = AppUtils.replaceFileName(local, AppState.rootPath + AppState.lyricDirName);
            if (!AppState.plainFileNames) {
                local = AppUtils.buildPathName(local, true);
                shared = AppUtils.buildPathName(shared, true);
            }
            // A copy in the shared lyric folder wins over one beside the song.
            if (FileUtil.fileExists(shared)) {
                return shared;
            }
            if (FileUtil.fileExists(local)) {
                return local;
            }
        }
        return null;
    }

    /** Reads and shows a lyric file. The colour and count are not used: draw gets the colours. */
    final void loadLyrics(String path, int color, int count) {
        int[] size = new int[1];
        InputStream in = FileUtil.readFile(path, size);
        if (in == null) {
            return;
        }
        try {
            byte[] data = new byte[size[0]];
            int n = 0;
            int r;
            // A read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends. Only the n bytes read are decoded.
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
                n += r;
            }
            in.close();
            parse(new String(data, 0, n, "UTF-8"));
            log("loaded " + path);
        } catch (Exception e) {
            log(e.toString());
        }
    }

    /** Turns KRC or LRC text into lines sorted by start time. */
    final void parse(String text) {
        Vector times = new Vector();
        Vector words = new Vector();
        long shift = 0;
        // A leading byte order mark is skipped so it does not hide the first tag.
        int pos = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            // trim also removes the '\r' of CRLF line ends.
            String s = text.substring(pos, end).trim();
            pos = end + 1;
            int first = times.size();
            // A line may carry several tags. Each time tag adds one entry, and all of them get the
            // text after the last tag.
            while (s.startsWith("[") && s.indexOf(']') > 0) {
                String tag = s.substring(1, s.indexOf(']'));
                s = s.substring(s.indexOf(']') + 1);
                int comma = tag.indexOf(',');
                int colon = tag.indexOf(':');
                try {
                    if (comma > 0) {
                        // A KRC tag "[1000,2500]" starts at 1000 ms and lasts 2500 ms.
                        times.addElement(new long[] { Long.parseLong(tag.substring(0, comma).trim()), Long.parseLong(tag.substring(comma + 1).trim()) });
                    } else if (tag.startsWith("offset:")) {
                        String v = tag.substring(7).trim();
                        // The leading '+' is stripped before parseLong. The last offset tag in the
                        // file applies to every line, including those before it.
                        shift = Long.parseLong(v.startsWith("+") ? v.substring(1) : v);
                    } else if (colon > 0) {
                        String sec = tag.substring(colon + 1);
                        int dot = sec.indexOf('.');
                        // "[01:23.45]" gives 60000 + 23000 + 450 = 83450 ms. The fraction is
                        // padded or cut to three digits, so ".4" is 400 ms.
                        long ms = Long.parseLong(tag.substring(0, colon)) * 60000L + Long.parseLong(dot < 0 ? sec : sec.substring(0, dot)) * 1000L;
                        if (dot >= 0) {
                            ms += Long.parseLong((sec.substring(dot + 1) + "000").substring(0, 3));
                        }
                        times.addElement(new long[] { ms, -1L });
                    }
                } catch (NumberFormatException e) {
                    // an information tag such as [ar:...]
                }
            }
            // A line with no time tag adds no text.
            for (int i = first; i < times.size(); i++) {
                words.addElement(s);
            }
        }
        int n = times.size();
        long[] st = new long[n];
        long[] le = new long[n];
        String[] tx = new String[n];
        for (int i = 0; i < n; i++) {
            long[] t = (long[]) times.elementAt(i);
            int j = i;
            // insertion by start time: LRC tags of one line can point anywhere in the song
            while (j > 0 && st[j - 1] > t[0] - shift) {
                st[j] = st[j - 1];
                le[j] = le[j - 1];
                tx[j] = tx[j - 1];
                j--;
            }
            // The file offset is subtracted here, so a positive offset makes every line start
            // earlier.
            st[j] = t[0] - shift;
            // -1 marks an LRC line whose length is filled in below.
            le[j] = t[1];
            tx[j] = (String) words.elementAt(i);
        }
        for (int i = 0; i < n; i++) {
            if (le[i] < 0) {
                // An LRC line lasts until the next line starts; the last line gets 0.
                le[i] = i + 1 < n ? st[i + 1] - st[i] : 0;
            }
        }
        starts = st;
        lengths = le;
        // With no timed lines texts stays null, which update, draw and isFound treat as no lyrics.
        texts = n > 0 ? tx : null;
        line = -1;
        AppState.repaintNeeded = true;
    }

    /** Follows the play position (µs); the offset (ms) moves the lyrics earlier when positive. */
    public final void update(long position) {
        long[] st = starts;
        if (!active || texts == null || st == null) {
            return;
        }
        // This converts µs to ms: 83,450,000 µs with an offset of 500 gives 83950 ms.
        long time = position / 1000L + offset;
        int i = line;
        // After a backward seek the search restarts from the top. Otherwise it steps forward from
        // the current line.
        if (i >= st.length || i >= 0 && st[i] > time) {
            i = -1;
        }
        // line stays -1 while the time is before the first line.
        while (i + 1 < st.length && st[i + 1] <= time) {
            i++;
        }
        if (i != line) {
            line = i;
            AppState.repaintNeeded = true;
        }
    }

    /** count lines in the box (x, y, width, height), centred, the current one in the middle row. */
    public final void draw(int x, int y, int width, int height, int count, Graphics g, int currentColor, int otherColor) {
        String[] tx = texts;
        if (!active || tx == null) {
            return;
        }
        if (font != null) {
            g.setFont(font);
        }
        int first = line - count / 2;
        for (int r = 0; r < count; r++) {
            int i = first + r;
            if (i >= 0 && i < tx.length) {
                g.setColor(i == line ? currentColor : otherColor);
                g.drawString(tx[i], x + width / 2, y + r * height / count, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** True once the lyrics task has ended and no lyrics or singer-picture task is running (iconVisible). */
    public final boolean isFinished() {
        Thread t = lyricsThread;
        return (t == null || !t.isAlive()) && !AppState.iconVisible;
    }

    public final boolean isFound() {
        return active && texts != null;
    }

    /** Finds the current line again from the position (after a seek or a restart). */
    public final void reset() {
        line = -1;
        AppState.repaintNeeded = true;
    }

    /** false hides the lyrics (the song stopped or changes); true shows them again from the start. */
    public final void setActive(boolean active) {
        this.active = active;
        reset();
    }

    public final void stop() {
        // Dropping the reference makes isFinished true at once, even while the old task is still
        // running. It does not interrupt that task.
        lyricsThread = null;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        downloader.disconnect();
    }

    /** The lyrics offset in ms (menu 89/90 +/-500, 91 back to 0). */
    public final long getPosition() {
        return offset;
    }

    public final void setPosition(long offset) {
        this.offset = offset;
        AppState.repaintNeeded = true;
    }

    /** Asks songkrc.aspx for the song's lyric file; null when the request fails. */
    static synchronized LyricsResponse requestLyrics(LyricsEngine owner, LibrarySong song) {
        LyricsResponse result = null;
        String url = lyricsUrl(song);
        log(url);
        try {
            InputStream stream = owner.downloader.openRangeStream(url, 0L, null, AppState.accessPoint);
            if (stream != null) {
                owner.parser.parse(stream);
                result = owner.parser.getHandler();
                stream.close();
            }
        } catch (Exception e) {
            log(e.toString());
        }
        // This disconnects after a failure too, so each request starts from a closed fetcher.
        owner.downloader.disconnect();
        return result;
    }

    /** The signed request: ID3 singer and title when both are known, else the fallbacks. */
    static String lyricsUrl(LibrarySong song) {
        String singer = song.getSingerName();
        String title = song.getHash();
        // Both values must be present. If either is missing, both are taken from the fallbacks.
        boolean id3 = singer != null && title != null;
        if (!id3) {
            singer = song.fallbackSinger;
            title = song.fallbackHash;
        }
        return ApiHelper.getKrcUrl(AppUtils.getBaseName(song.getFileName()), singer, title, 23200, id3);
    }

    static HttpFetcher getDownloader(LyricsEngine owner) {
        return owner.downloader;
    }

    /** LRC text as saved: UTF-8, as loadLyrics reads it. */
    static byte[] toLyricsBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The platform default encoding is used only when UTF-8 is unavailable, and loadLyrics
            // still decodes the file as UTF-8.
            return text.getBytes();
        }
    }

    static void log(String msg) {
        System.out.println("@Lyrics - " + msg);
    }
}

/*
 * Exercises the lyrics and singer-picture network paths against StandInServer, which setUp starts
 * on a free port and reaches through the JVM's HTTP proxy properties. setUp puts a user id and
 * version in the user-info record store, and the signed URL later embeds them. It also points the
 * microemulator's home at a fresh temp directory and creates the singer folder there, so downloads
 * land in a known place. The lyrics test recomputes the md5 signature with Md5Hasher from the same
 * fields and compares it with the URL's tail. The picture test downloads once, then reloads the
 * saved file from disk with a new loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The signed lyrics request and the singer picture, against the stand-in server in-process. */
public class LyricsServerTest {
    /**
     * A non-ASCII file name the server recognises: the URL test checks it comes back
     * percent-encoded as lower-case UTF-8 hex with '+' for the spaces, while unknown.mp3 gets
     * status 1.
     */
    private static final String SONG = "\u6797\u5c0f\u96e8 - \u6674\u5929\u7684\u98ce.mp3";
    private static File root;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        byte[] user = "UID=u7&D=1&V=23200&M=m&INFO=0".getBytes();
        RecordStore store = RecordStore.openRecordStore("userInfo1", true);
        // A store reused from an earlier run already has record 1, so that record is replaced
        // instead of a second one being added.
        if (store.getNumRecords() == 0) {
            store.addRecord(user, 0, user.length);
        } else {
            store.setRecord(1, user, 0, user.length);
        }
        // The nanoTime suffix gives each run its own home directory, so a picture left by an
        // earlier run cannot satisfy the read-back check.
        File home = new File(System.getProperty("java.io.tmpdir"), "lyricstest" + System.nanoTime());
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/e:");
        new File(root, "MusicBox/singerres").mkdirs();
        AppState.rootPath = "e:/";
        AppState.accessPoint = 1;
        // Every HTTP request goes to the local server as a proxy, so the code under test keeps its
        // real host names; port 0 lets the server pick a free port, which start returns.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(StandInServer.start(0)));
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void signedLyricsRequestForASong() {
        LibrarySong song = new LibrarySong("e:/music/" + SONG);
        String url = LyricsEngine.lyricsUrl(song);
        // getIdUser may still be null here; the expected signature then uses an empty string in
        // its place.
        String idUser = ApiHelper.getIdUser() == null ? "" : ApiHelper.getIdUser();
        // The expected signature is the md5 of the fixed prefix, netver 22, userid u7, the OEM id,
        // ver 23200 and os 12, then the id user, joined with no separators.
        String md5 = new Md5Hasher().hash("SIGN_SALT_PLACEHOLDER22u7" + ApiHelper.getOemId() + "2320012" + idUser);
        assertTrue(url, url.startsWith("http://krc2.musichost.example/newmkg/songkrc.aspx?netver=22&model="));
        assertTrue(url, url.contains("&filename=%e6%9e%97%e5%b0%8f%e9%9b%a8+-+%e6%99%b4%e5%a4%a9%e7%9a%84%e9%a3%8e"
                + "&id3singer=null&id3song=null&userid=u7&oemid="));
        // The md5 must be the last parameter of the URL and consist of 32 lower-case hex digits.
        assertTrue(url, url.contains("&ver=23200&os=12") && url.endsWith("&md5=" + md5) && md5.matches("[0-9a-f]{32}"));

        LyricsEngine lyrics = new LyricsEngine();
        // Status 0 carries a download URL for a .krc file named after the song title; a song the
        // server does not know gets status 1.
        LyricsResponse reply = LyricsEngine.requestLyrics(lyrics, song);
        assertEquals(0, reply.getStatus());
        assertTrue(reply.getUrl(), reply.getUrl().endsWith("/newmkg/krcfile.aspx?file=\u6674\u5929\u7684\u98ce.krc"));
        assertEquals(1, LyricsEngine.requestLyrics(lyrics, new LibrarySong("e:/music/unknown.mp3")).getStatus());
    }

    /** A finished lyrics download leaves no timeout timer behind. */
    @Test
    public void lyricsDownloadCancelsItsTimeout() {
        LyricsEngine lyrics = new LyricsEngine();
        // The task runs on the test's own thread, so the engine's lyricsThread is set to it as if
        // the engine had started the task.
        lyrics.lyricsThread = Thread.currentThread();
        new LyricsDownloadTask(lyrics, new LibrarySong("e:/music/" + SONG), 0, 2, 0L).run();
        assertNull(lyrics.timeoutTimer);
    }

    @Test
    public void singerPictureSavedAndReadBack() throws Exception {
        LibrarySong song = new LibrarySong("e:/music/" + SONG);
        SingerImageLoader loader = new SingerImageLoader();
        loader.loadThread = Thread.currentThread();
        new SingerImageTask(loader, song, new MusicPlayer(), false).run();
        assertTrue(loader.isLoaded());
        assertNull(loader.timer); // the ended download leaves no timeout behind
        assertEquals("\u6797\u5c0f\u96e8", song.getSingerName());
        // The saved picture must match, byte for byte, the file the server sent from its catalogue
        // folder.
        byte[] sent = Files.readAllBytes(new File("stubs/catalogue/files/singer1.jpg").toPath());
        assertArrayEquals(sent, Files.readAllBytes(new File(root, "MusicBox/singerres/\u6797\u5c0f\u96e8.jpg").toPath()));

        // A fresh loader with no download thread must find the picture on disk by singer name;
        // equal widths show that it decoded the same image.
        SingerImageLoader offline = new SingerImageLoader();
        assertTrue(offline.loadSingerImage(song));
        assertEquals(loader.getImage().getWidth(), offline.getImage().getWidth());
    }
}

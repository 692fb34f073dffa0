import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class DownloadQueueTest {
    static final String FILE = "http://m.musichost.example/EntCenter/down/Down.aspx?ID=1001&packid=1&file=1001.mp3";
    static File root;
    static HttpServer local;
    static String base;

    /**
     * Each test class gets a fresh home folder, so files and saved queues from earlier runs never
     * leak in.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        File home = Files.createTempDirectory("dlhome").toFile();
        // The emulator's file system lives under user.home, so "e:/a.mp3" in a job is the file
        // root/a.mp3 written by the tests.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/e:");
        root.mkdirs();
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // Only getRecordStoreManager gets a real answer; int methods give 0 and the rest null, so
        // record stores live in memory.
        MicroEmulator emu = (MicroEmulator) Proxy.newProxyInstance(DownloadQueueTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : m.getReturnType() == int.class ? 0 : null);
        rms.init(emu);
        MIDletBridge.setMicroEmulator(emu);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(StandInServer.start(0)));
        AppState.accessPoint = 1;
        // a small local server for replies the stand-in does not give: a redirect loop, a reply without a length
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + local.getAddress().getPort();
        local.createContext("/loop", x -> {
            x.getResponseHeaders().set("Location", base + "/loop");
            // A length of -1 sends no body; every hop points back at the same path, so no final
            // reply ever comes.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        local.createContext("/nolength", x -> {
            // Length 0 makes HttpServer send the body chunked, with no Content-Length.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<r>song</r>".getBytes());
            x.close();
        });
        local.createContext("/cut", x -> {
            // The declared 100 bytes are never all sent.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write("<r>so".getBytes());
            x.close(); // 5 of 100 bytes: the connection is closed
        });
        local.start();
    }

    @AfterClass
    public static void tearDown() {
        StandInServer.stop();
        local.stop(0);
    }

    /** A URL that redirects to itself fails instead of being followed for ever. */
    @Test(timeout = 10000)
    public void redirectLoopFails() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch(base + "/loop", 1);
        assertFalse(fetcher.isLoaded());
        assertNull(fetcher.openRangeStream(base + "/loop", 0L, null, 1));
        assertNull(fetcher.openStream(base + "/loop", 1));
        assertFalse(new HttpLoader().open(base + "/loop", 1, null));
    }

    /** A reply sent without a length is read to its end; one cut off before its length is not loaded. */
    @Test
    public void replyReadToItsEnd() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch(base + "/nolength", 1);
        assertTrue(fetcher.isLoaded());
        assertArrayEquals("<r>song</r>".getBytes(), fetcher.getData());
        fetcher.fetch(base + "/cut", 1);
        assertFalse(fetcher.isLoaded());
    }

    static void waitFor(DownloadQueue q, int state) throws InterruptedException {
        // Polls for at most 100 × 50 ms = 5 s and returns quietly on timeout; callers assert the
        // state themselves.
        for (int i = 0; i < 100 && q.getState() != state; ++i) Thread.sleep(50);
    }

    /** A job saved half done comes back paused in the next run and resumes from its offset (HTTP Range). */
    @Test
    public void queueKeptAndResumedWithRange() throws Exception {
        byte[] song = Files.readAllBytes(new File("stubs/catalogue/files/silence.mp3").toPath());
        byte[] head = new byte[1000];
        Arrays.fill(head, (byte) 'X');
        Files.write(new File(root, "a.mp3").toPath(), head);
        DownloadJob task = new DownloadJob(FILE, "e:/a.mp3", true);
        // The offset equals the 1000 bytes already on disk, so the resume must ask for the rest
        // from byte 1000.
        task.offset = 1000;
        assertEquals(1, new DownloadQueue(0, 5, "dl1").fetch(task)); // no worker: it stays queued and saved

        final DownloadJob[] done = new DownloadJob[1];
        // The same "dl1" name makes load read the job saved by the first queue.
        DownloadQueue next = new DownloadQueue(3, 5, "dl1");
        next.setListener(t -> done[0] = t);
        next.load();
        assertEquals(1, next.getState());
        assertFalse(next.isSelectedActive());
        next.restart();
        for (int i = 0; i < 100 && done[0] == null; ++i) Thread.sleep(50);
        assertNotNull(done[0]);
        assertEquals(0, next.getListSize());
        byte[] file = Files.readAllBytes(new File(root, "a.mp3").toPath());
        // The same length as the song shows that only the missing part was appended after the kept
        // head.
        assertEquals(song.length, file.length);
        assertArrayEquals(head, Arrays.copyOf(file, 1000));
        assertArrayEquals(Arrays.copyOfRange(song, 1000, song.length), Arrays.copyOfRange(file, 1000, file.length));
    }

    /** Downloads that finish before the library screen was ever opened join the library, one after another. */
    @Test
    public void finishedJobsJoinTheLibraryBeforeItIsOpened() throws Exception {
        AppState.rootPath = "e:/";
        Resources.loadResources();
        Resources.loadLanguage(AppState.langDir);
        Resources.loadImages(AppState.langDir);
        MainCanvas canvas = KuGouPlayer.mainCanvas = new MainCanvas();
        DownloadQueue q = new DownloadQueue(1, 5, "dl3"); // one job at a time
        q.setListener(canvas);
        q.fetch(new DownloadJob(FILE, "e:/c.mp3", true));
        q.fetch(new DownloadJob(FILE, "e:/d.mp3", true));
        // the listener runs just after a job leaves the list, so wait for both
        for (int i = 0; i < 100 && (q.getListSize() > 0 || !MainCanvas.getPlayer(canvas).getRingtones().contains(new LibrarySong("e:/d.mp3"))); ++i) Thread.sleep(50);
        assertEquals(0, q.getListSize());
        assertTrue(MainCanvas.getPlayer(canvas).getRingtones().contains(new LibrarySong("e:/d.mp3")));
    }

    /** A URL answered with 404 leaves the job in the failure state, also after a restart. */
    @Test
    public void notFoundFailsAndStaysFailed() throws Exception {
        // "dl2" keeps this queue's saved jobs apart from the other tests.
        DownloadQueue q = new DownloadQueue(3, 5, "dl2");
        assertEquals(1, q.fetch(new DownloadJob("http://m.musichost.example/EntCenter/down/Down.aspx?ID=9&file=9.mp3", "e:/b.mp3", true)));
        q.setIndex(0);
        waitFor(q, 3);
        assertEquals(3, q.getState());
        DownloadQueue next = new DownloadQueue(3, 5, "dl2");
        next.load();
        assertEquals(3, next.getState());
        // While the loaded queue is in state 3, fetch refuses a new job with -3.
        assertEquals(-3, next.fetch(new DownloadJob("http://x/", "e:/b.mp3", true)));
    }

    /** The player is opened on the buffer only once more than the 100 KB reserve is in, or all of it. */
    @Test
    public void streamPlaysAfterReserve() {
        DownloadJob t = new DownloadJob(FILE, "e:/buffer.mp3", false);
        t.totalSize = 500000;
        // 100 KB is 102400 bytes: exactly the reserve is not enough, one byte more is.
        t.downloadedSize = t.offset = 102400;
        assertFalse(DownloadRunnable.canPlay(t));
        t.downloadedSize = t.offset = 102401;
        assertTrue(DownloadRunnable.canPlay(t));
        // A file smaller than the reserve can play once all 24048 bytes are in.
        t.totalSize = 24048;
        t.downloadedSize = t.offset = 24048;
        assertTrue(DownloadRunnable.canPlay(t));
    }
}

/*
 * Checks the start-up network replies by fetching them from StandInServer through the HTTP proxy
 * settings and passing each stream to its parser. device builds a minimal in-process microemulator
 * from dynamic proxies, so record stores, fonts and lcdui images work without a window. setUp then
 * adds the user-info record and starts the server. The query string Q carries the netver, userid,
 * ver and os the server expects; leaving parameters out makes it answer with an error or update
 * code. Later tests check the update decision for three versions and that each request's timeout
 * thread ends with its request.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The start-up replies (notice, hosts, update, splash, theme pictures, recommendations) from the stand-in server. */
public class StartupServicesTest {
    /**
     * ver 23200 matches the user record; several tests drop parts of this query to get the
     * server's error or update replies.
     */
    private static final String Q = "?netver=22&userid=u7&ver=23200&os=12";

    @BeforeClass
    public static void setUp() throws Exception {
        device();
        byte[] user = "UID=u7&D=1&V=23200&M=m&INFO=0".getBytes();
        // The memory store is new for each run, so addRecord creates record 1.
        RecordStore.openRecordStore("userInfo1", true).addRecord(user, 0, user.length);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + StandInServer.start(0));
        AppState.accessPoint = 1;
    }

    /** A MicroEmulator device in-process: record stores, fonts and images. */
    static void device() throws Exception {
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The array lets the handler return a display created after the handler itself, since the
        // display needs the context proxy to be built.
        final Object[] display = new Object[1];
        InvocationHandler host = new InvocationHandler() {
            // One handler serves both proxied interfaces: it answers the four lookups the device
            // needs by method name and returns null for every other call.
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                return name.equals("getRecordStoreManager") ? stores : name.equals("getDeviceDisplay") ? display[0]
                        : name.equals("getDeviceFontManager") ? new J2SEFontManager()
                        : name.equals("getResourceAsStream") ? getClass().getResourceAsStream((String) args[0]) : null;
            }
        };
        ClassLoader loader = StartupServicesTest.class.getClassLoader();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(loader, new Class[] {MicroEmulator.class}, host));
        EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(loader, new Class[] {EmulatorContext.class}, host);
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, loader, DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @AfterClass
    public static void tearDown() {
        StandInServer.stop();
    }

    private static InputStream get(String url) throws Exception {
        // Range start 0 fetches the body from its first byte.
        return new HttpFetcher().openRangeStream(url, 0L, null, 1);
    }

    @Test
    public void noticeReply() throws Exception {
        NotifyResponseParser parser = new NotifyResponseParser();
        // noteid 0 yields a notice with a title, detail link, button text and a non-empty id user.
        parser.parse(get("http://service.example/notify.aspx" + Q + "&noteid=0"));
        assertEquals(0, parser.getInfo().getCode());
        assertEquals("\u516c\u544a", parser.getInfo().getTitle());
        assertEquals("http://3g.portal.example/info/Info.aspx", parser.getInfo().getDetail());
        assertEquals("\u67e5\u770b", parser.getInfo().getButtonText());
        assertTrue(parser.getInfo().getIdUser().length() > 0);
        // Reusing the parser with noteid 3 must give code 1 and clear the earlier title.
        parser.parse(get("http://service.example/notify.aspx" + Q + "&noteid=3"));
        assertEquals(1, parser.getInfo().getCode());
        assertNull(parser.getInfo().getTitle());
    }

    @Test
    public void hostsReply() throws Exception {
        ServerResponseParser reply = new ServerResponseParser();
        reply.parse(get("http://service.example/server.aspx" + Q));
        assertEquals(0, reply.getResult().getCode());
        assertEquals("img.musichost.example", reply.getResult().getImgHost());
        assertEquals("krc2.musichost.example", reply.getResult().getKrcHost());
        // Without userid, ver and os the server answers code 3 with a message.
        reply.parse(get("http://service.example/server.aspx?netver=22"));
        assertEquals(3, reply.getResult().getCode());
        assertTrue(reply.getResult().getMessage().length() > 0);
    }

    @Test
    public void splashAndThemePictureReplies() throws Exception {
        SplashResponseReader splash = new SplashResponseReader();
        splash.parse(get("http://g.musichost.example/newmkg/ImgSplash.aspx" + Q + "&splashid=0"));
        assertEquals("2", splash.getInfo().getLogoId());
        assertTrue(splash.getInfo().getPictureUrl().endsWith("/newmkg/pic/splash1.jpg"));
        assertEquals("20260101", splash.getInfo().getFirstDay());
        assertEquals("20271231", splash.getInfo().getLastDay());
        // splashid 2 gives an empty picture URL, not null.
        splash.parse(get("http://g.musichost.example/newmkg/ImgSplash.aspx" + Q + "&splashid=2"));
        assertEquals("", splash.getInfo().getPictureUrl());

        SubjectImageReplyParser config = new SubjectImageReplyParser();
        config.parse(get("http://g.musichost.example/newmkg/ImgSubject.aspx" + Q));
        assertEquals(0, config.getResult().getResultCode());
        assertEquals(1, config.getResult().getItemCount());
        assertTrue(config.getResult().getItem(0).name.endsWith("/newmkg/pic/subject1.jpg"));
        assertNull(config.getResult().getUpdateText());
        // An old ver 22000 without netver or os brings update type 2 and its text, while the full
        // query brings no update text.
        config.parse(get("http://g.musichost.example/newmkg/ImgSubject.aspx?userid=u7&ver=22000"));
        assertEquals(2, config.getResult().getUpdateType());
        assertTrue(config.getResult().getUpdateText().length() > 0);
    }

    @Test
    public void recommendationsLoadedAndKept() throws Exception {
        try {
            // The store is deleted first, so load starts empty and fails; update then fetches and
            // stores, and a new DataStore loading from the record store shows the data was
            // persisted.
            RecordStore.deleteRecordStore("links");
        } catch (Exception e) {
        }
        assertFalse(new DataStore().load());
        assertTrue(new DataStore().update());
        DataStore kept = new DataStore();
        assertTrue(kept.load());
        assertArrayEquals(new String[] {"\u97f3\u4e50\u8d44\u8baf", "\u7cbe\u54c1\u63a8\u8350"}, kept.getCategories());
        assertEquals("\u4eca\u65e5\u65b0\u6b4c:\u6bcf\u65e5\u66f4\u65b0", kept.getTitles(0)[0]);
        assertEquals("http://download.partner.example/FreeDownload.aspx?OEM=wap1", kept.getUrls(1)[0]);
        // Only two categories exist, so index 2 gives null instead of throwing.
        assertNull(kept.getTitles(2));
    }

    @Test
    public void updateCheckDecision() throws Exception {
        // UpdateChecker shows its dialog through these globals, so they are filled just enough:
        // menu text 17 supplies the "update" text and a 4x4 image serves as the dialog background.
        AppState.messages = new String[30];
        AppState.menuText = new String[30][];
        AppState.menuText[17] = new String[] {"t", "update", "ok", "back"};
        Resources.dialogBackground = new Bitmap(Image.createImage(4, 4));
        ApiHelper.updateFetcher = new HttpFetcher();
        // Against the server, 23300 gets no dialog and no URL, 23200 gets the update dialog and a
        // URL, and 22000 gets both with forceUpdate set.
        int[] versions = {23300, 23200, 22000};
        for (int i = 0; i < versions.length; i++) {
            // Fresh popups and cleared flags each round keep one version's outcome from leaking
            // into the next.
            AppState.popups = new PopupManager(null);
            AppState.forceUpdate = false;
            AppState.updateUrl = null;
            new UpdateChecker(versions[i], true).run();
            AlertDialog dialog = AppState.popups.getCurrent();
            assertEquals(i == 0 ? null : "update", dialog == null ? null : dialog.toString());
            assertEquals(i == 0, AppState.updateUrl == null);
            assertEquals(i == 2, AppState.forceUpdate);
        }
    }

    /** The 30-second timeout of the notice, host and update requests ends with its request, so it aborts no later one. */
    @Test
    public void requestTimeoutsEndWithTheirRequest() throws Exception {
        AppState.messages = new String[30];
        AppState.popups = new PopupManager(null);
        ApiHelper.notifyFetcher = new HttpFetcher();
        ApiHelper.serverFetcher = new HttpFetcher();
        ApiHelper.updateFetcher = new HttpFetcher();
        // Threads already alive are excluded, so only timer threads started by these three
        // requests are checked.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        new NotifyTask(23200, "3").run();
        new ServerSwitchTask(23200).run();
        new UpdateChecker(23300, true).run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number; each must end within 2 s
            // once its request is done, which shows the timer was cancelled.
            if (!before.contains(t) && t.getName().startsWith("Timer")) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class UnpaidOrderTest {
    /**
     * The device in place before this class, put back afterwards through the private field, even
     * when it is null.
     */
    private static Device device;

    @BeforeClass
    public static void standInServerAndCommands() throws Exception {
        int port = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // The order screen's lcdui Commands need a device for their UI peers
        device = DeviceFactory.getDevice();
        DeviceFactory.setDevice(new J2SEDevice());
    }

    @AfterClass
    public static void stop() throws Exception {
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        field.set(null, device);
        StandInServer.stop();
    }

    @Test
    public void unpaidOrderQueuesNoDownload() throws Exception {
        AppState.accessPoint = 1;
        AppState.downloadList = new DownloadQueue(3, 5, "unpaidtest");
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        OrderDetail price = new OrderDetail();
        price.errCode = "0";
        price.msgCode = 0;
        price.songName = "s";
        price.url = "http://m.musichost.example/EntCenter/Player/Order.aspx?ID=1002&packid=1";
        RingtoneOrderScreen.setResponse(screen, price);
        RingtoneOrderScreen.showResponse(screen, price);
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch(price.url, 1);
        // The server's answer is checked first, so the assertions after the task test only how the
        // task handles it.
        assertEquals("900001", new DownloadResultParser().parse(new ByteArrayInputStream(fetcher.getData())).first);

        new UrlOrderTask(screen).run();

        assertEquals("\u8ba2\u8d2d\u5931\u8d25!", RingtoneOrderScreen.getDialog(screen).toString());
        // A non-success answer queues nothing and shows the failure text.
        assertEquals(0, AppState.downloadList.getListSize());
    }

    /** '#' on an untagged "Song - Singer" file, read back from the saved library, asks the shop for the song part of its name. */
    @Test
    public void untaggedFileGivesTheShopItsSongName() throws Exception {
        File home = Files.createTempDirectory("shophome").toFile();
        // The emulator's file system lives under the home directory, so "e:/" maps into this
        // temporary folder.
        System.setProperty("user.home", home.getPath());
        File file = new File(home, ".microemulator/filesystem/e:/\u6674\u5929\u7684\u98ce - \u6797\u5c0f\u96e8.wav");
        // MusicBox/data is where the library is saved, so it must exist before saveLibrary.
        new File(file.getParentFile(), "MusicBox/data").mkdirs();
        Files.copy(new File("stubs/catalogue/files/silence.wav").toPath(), file.toPath());
        AppState.fileApiSupported = true;
        AppState.rootPath = "e:/";
        MusicPlayer store = new MusicPlayer();
        store.initLists();
        store.getAllSongs().addElement(new LibrarySong("e:/" + file.getName()));
        store.saveLibrary();
        // A new player with nothing in memory, so the song can only come from the saved library.
        MusicPlayer again = new MusicPlayer(); // as after a restart
        assertTrue(again.loadSavedLibrary());
        LibrarySong song = (LibrarySong) again.getRingtones().elementAt(0);
        assertTrue(PlayerScreen.ensureTrackInfo(song)); // as when it starts playing
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        screen.open(song, new MusicPlayer());
        assertEquals("\u6674\u5929\u7684\u98ce", screen.songName);
        assertEquals("\u6797\u5c0f\u96e8", screen.singerName);
    }

    /** Confirming a free song's answer queues it, or the list refuses it; the next confirm after the notice closes the order screen. */
    @Test
    public void freeAnswerThenConfirmClosesTheScreen() throws Exception {
        File home = Files.createTempDirectory("freehome").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/e:").mkdirs();
        AppState.fileApiSupported = true;
        AppState.rootPath = "e:/";
        // device() below replaces the device. The J2SEDevice set up before the class is kept and
        // put back so the screen's Commands still work.
        Device commands = DeviceFactory.getDevice();
        StartupServicesTest.device(); // the popup's picture needs a display
        Resources.dialogBackground = new Bitmap(Image.createImage(10, 10));
        DeviceFactory.setDevice(commands);
        AppState.downloadList = new DownloadQueue(3, 5, "freetest");
        AppState.popups = new PopupManager(null);
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        screen.open("\u6797\u5c0f\u96e8-\u6708\u5149\u5c0f\u6cb3");
        screen.busy = true; // as requestPrice leaves it
        OrderDetail free = new OrderDetail();
        free.errCode = "0";
        // Message code 3 is the free-song answer in this test.
        free.msgCode = 3;
        free.songName = "\u6708\u5149\u5c0f\u6cb3";
        free.url = "http://127.0.0.1:1/EntCenter/down/1003.mp3"; // a closed port: the download fails at once
        RingtoneOrderScreen.setResponse(screen, free);
        RingtoneOrderScreen.showResponse(screen, free);
        // The first confirm queues the song and shows the notice. After the notice closes, the
        // second confirm closes the screen and clears busy.
        screen.keyPressed(-5);
        assertEquals("\u514d\u8d39\u97f3\u4e50\u300c\u6708\u5149\u5c0f\u6cb3\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868",
                AppState.popups.getCurrent().toString());
        AppState.popups.close();
        screen.keyPressed(-5);
        assertFalse(screen.visible);
        assertFalse(screen.busy);

        // a free item that the full download list refuses also leaves the answer up for that confirm
        Resources.loadLanguage(AppState.langDir);
        // With 0 as its second argument, the list refuses any new item.
        AppState.downloadList = new DownloadQueue(3, 0, "fulltest");
        free.price = "0";
        // The previous confirm hid the screen, so it is shown again by hand.
        screen.visible = true;
        new SmsOrderTask(screen, "e:/s.mp3").run();
        AppState.popups.close();
        screen.keyPressed(-5);
        assertFalse(screen.visible);
    }

    /** An SMS answer whose text is over 100 characters shows its first 100 in the order box. */
    @Test
    public void longOrderTextIsCut() throws Exception {
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        OrderDetail sms = new OrderDetail();
        StringBuffer text = new StringBuffer();
        // 15 copies of the 7-character "DG1002 " make 105 characters, so the box keeps characters
        // 0 to 99.
        for (int i = 0; i < 15; i++) {
            text.append("DG1002 ");
        }
        sms.message = text.toString();
        RingtoneOrderScreen.setResponse(screen, sms);
        try {
            screen.showOrderTextBox(new SmsSender());
        } catch (NullPointerException noDisplay) { // a test has no MIDlet display to show it on
        }
        Field box = RingtoneOrderScreen.class.getDeclaredField("textBox");
        box.setAccessible(true);
        assertEquals(text.toString().substring(0, 100), ((javax.microedition.lcdui.TextBox) box.get(screen)).getString());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class UnpaidOrderTest {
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
        AppState.downloadList = new Player2(3, 5, "unpaidtest");
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        PageCallback price = new PageCallback();
        price.errCode = "0";
        price.msgCode = 0;
        price.songName = "s";
        price.url = "http://m.musichost.example/EntCenter/Player/Order.aspx?ID=1002&packid=1";
        RingtoneOrderScreen.setResponse(screen, price);
        RingtoneOrderScreen.showResponse(screen, price);
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.fetch(price.url, 1);
        assertEquals("900001", new DownloadResultParser().parse(new ByteArrayInputStream(fetcher.getData())).first);

        new OrderTask2(screen).run();

        assertEquals("\u8ba2\u8d2d\u5931\u8d25!", RingtoneOrderScreen.getDialog(screen).toString());
        assertEquals(0, AppState.downloadList.getListSize());
    }

    /** '#' on an untagged "Song - Singer" file, read back from the saved library, asks the shop for the song part of its name. */
    @Test
    public void untaggedFileGivesTheShopItsSongName() throws Exception {
        File home = Files.createTempDirectory("shophome").toFile();
        System.setProperty("user.home", home.getPath());
        File file = new File(home, ".microemulator/filesystem/e:/\u6674\u5929\u7684\u98ce - \u6797\u5c0f\u96e8.wav");
        new File(file.getParentFile(), "MusicBox/data").mkdirs();
        Files.copy(new File("stubs/catalogue/files/silence.wav").toPath(), file.toPath());
        AppState.fileApiSupported = true;
        AppState.rootPath = "e:/";
        MusicPlayer store = new MusicPlayer();
        store.initLists();
        store.getAllSongs().addElement(new Song2("e:/" + file.getName()));
        store.saveLibrary();
        MusicPlayer again = new MusicPlayer(); // as after a restart
        assertTrue(again.loadSavedLibrary());
        Song2 song = (Song2) again.getRingtones().elementAt(0);
        assertTrue(PlayerScreen.ensureTrackInfo(song)); // as when it starts playing
        RingtoneOrderScreen screen = new RingtoneOrderScreen();
        screen.open(song, new MusicPlayer());
        assertEquals("\u6674\u5929\u7684\u98ce", screen.songName);
        assertEquals("\u6797\u5c0f\u96e8", screen.singerName);
    }
}

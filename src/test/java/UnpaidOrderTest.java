import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnpaidOrderTest {

    @BeforeClass
    public static void standInServer() throws Exception {
        int port = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void unpaidOrderQueuesNoDownload() {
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

        new OrderTask2(screen).run();

        assertEquals("\u8ba2\u8d2d\u5931\u8d25!", RingtoneOrderScreen.getDialog(screen).toString());
        assertEquals(0, AppState.downloadList.getListSize());
    }
}

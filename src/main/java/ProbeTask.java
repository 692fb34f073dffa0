import java.io.IOException;
import java.io.InputStream;

// 探测资源地址是否可以打开
final class ProbeTask implements Runnable {
    private RingScreen owner;
    
    ProbeTask(RingScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        String code = "";
        HttpFetcher fetcher = new HttpFetcher();
        InputStream in = null;
        try {
            if ((in = fetcher.openRangeStream(RingScreen.getOrderInfo(owner).resourceUrl, 0L, null, Globals.connectMode)) != null) {
                in.close();
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog("", code, "", null, 26);
        RingScreen.setDialog(owner, dialog);
        RingScreen.setListMode(owner, 2);
        RingScreen.resetLoadState(owner, -2);

        Globals.resultReady = true;
    }
}

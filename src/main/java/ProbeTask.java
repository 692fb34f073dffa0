/*
 * Opens the stream at the order reply's second field from offset 0 and closes it at once, only to
 * test that it opens. It then sets an alert dialog on the owner with action 2, resets the load
 * state to -2 and requests a repaint.
 */
import java.io.IOException;
import java.io.InputStream;

// 探测资源地址是否可以打开
final class ProbeTask implements Runnable {
    private RingBrowserScreen owner;
    
    ProbeTask(RingBrowserScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        String code = "";
        HttpFetcher fetcher = new HttpFetcher();
        InputStream in = null;
        try {
            if ((in = fetcher.openRangeStream(RingBrowserScreen.getOrderReply(owner).second, 0L, null, Globals.accessPoint)) != null) {
                in.close();
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog("", code, "", null, 26);
        RingBrowserScreen.setDialog(owner, dialog);
        RingBrowserScreen.setDialogAction(owner, 2);
        RingBrowserScreen.resetLoadState(owner, -2);

        Globals.repaintNeeded = true;
    }
}

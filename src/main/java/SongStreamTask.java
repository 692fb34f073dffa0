/*
 * Fetches the url through the screen's shared download client and parses the bytes with the
 * screen's stream detail parser into order info. It then shows the order dialog. The download
 * timer is cancelled once fetch returns. The resource state ends as -2 after the dialog is shown,
 * and -3 when nothing was loaded or an exception was thrown. A repaint is requested in every case
 * except when a newer download thread has replaced this one.
 */
import java.io.ByteArrayInputStream;

/**
 * Fetches the stream detail of an item (charge type 0) and shows its order dialog; a newer fetch
 * makes this one's result stale.
 */
final class SongStreamTask implements Runnable {
    private RingBrowserScreen owner;
    private final String url;

    SongStreamTask(RingBrowserScreen owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        // Captured before fetching, so the check after fetch can tell whether another task took
        // over the download thread in the meantime.
        Thread currentThread = RingBrowserScreen.getDownloadThread(owner);
        try {
            RingBrowserScreen.getDownloadClient(owner).fetch(url, AppState.accessPoint);
            RingBrowserScreen.getDownloadTimer(owner).cancel();
            if (RingBrowserScreen.getDownloadThread(owner) != currentThread) {
                return;
            }
            if (RingBrowserScreen.getDownloadClient(owner).isLoaded()) {
                ByteArrayInputStream in = new ByteArrayInputStream(RingBrowserScreen.getDownloadClient(owner).getData());
                // The client is cleared once its data is wrapped in the stream, before parsing
                // starts.
                RingBrowserScreen.getDownloadClient(owner).clear();
                RingBrowserScreen.setOrderInfo(owner, RingBrowserScreen.getStreamDetailParser(owner).parse(in));
                in.close();
                RingBrowserScreen.showOrderDialog(owner, RingBrowserScreen.getOrderInfo(owner));
                RingBrowserScreen.setResourceState(owner, -2);
            } else {
                RingBrowserScreen.setResourceState(owner, -3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RingBrowserScreen.setResourceState(owner, -3);
        }
        AppState.repaintNeeded = true;
    }
}

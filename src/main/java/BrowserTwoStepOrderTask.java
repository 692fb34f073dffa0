/*
 * Places a two-request order for the item selected in RingBrowserScreen. The body of the first
 * reply from the download URL is appended to that same URL for the second request. The second
 * reply is parsed by the screen's shared DownloadResultParser, which is created on first use. On a
 * "000000" result the item is pointed at the returned address and queued. Every path, even an
 * exception, ends the same way: it clears the selection, shows a one-button dialog with the
 * outcome message, sets dialog action 2 and load state -2, and asks for a repaint.
 */
import java.io.ByteArrayInputStream;

/**
 * Places a two-step URL order (charge type 2): the first reply is appended to the order URL for
 * the second; on "000000" the returned file is queued.
 */
final class BrowserTwoStepOrderTask implements Runnable {
    private RingBrowserScreen owner;

    BrowserTwoStepOrderTask(RingBrowserScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        // The failure message stays unless the order succeeds and the item is accepted by the
        // list.
        String message = "\u8ba2\u8d2d\u5931\u8d25!";
        HttpFetcher fetcher = new HttpFetcher();
        try {
            String url = RingBrowserScreen.getDownloadUrl(owner);
            fetcher.fetch(url, AppState.accessPoint);
            if (fetcher.isLoaded()) {
                String body = new String(fetcher.getData(), "UTF-8");
                // The fetcher is cleared before it is reused, so the second request starts with no
                // leftover data.
                fetcher.clear();
                fetcher.fetch(url + body, AppState.accessPoint);
                if (fetcher.isLoaded()) {
                    if (RingBrowserScreen.getReplyParser(owner) == null) {
                        RingBrowserScreen.setReplyParser(owner, new DownloadResultParser());
                    }
                    OrderReply result = RingBrowserScreen.getReplyParser(owner).parse(new ByteArrayInputStream(fetcher.getData()));
                    OrderDetail item = RingBrowserScreen.getSelectedItem(owner);
                    // A null reply, any other code or a lost selection leaves the failure message
                    // in place.
                    if (result != null && "000000".equals(result.first) && item != null) {
                        // The file to queue is the one the order returned
                        item.url = result.third;
                        item.downloadAddress = null;
                        if (RingBrowserScreen.addToList(owner, item)) {
                            message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The selection is cleared after both success and failure.
        RingBrowserScreen.setSelectedItem(owner, null);
        RingBrowserScreen.setDialog(owner, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        RingBrowserScreen.showDialog(owner, true);
        RingBrowserScreen.setDialogAction(owner, 2);
        RingBrowserScreen.resetLoadState(owner, -2);
        AppState.repaintNeeded = true;
    }
}

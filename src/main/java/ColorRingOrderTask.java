/*
 * Fetches the order URL from RingBrowserScreen once and parses the reply with the screen's shared
 * DownloadResultParser, created on first use. The parsed reply is stored on the screen. The
 * message switches to the success text only when that reply's first field is "000000". Whatever
 * the outcome, even an exception, it shows a one-button dialog, sets dialog action 2 and load
 * state -2, and asks for a repaint.
 */
import java.io.ByteArrayInputStream;

/**
 * Places the colour-ring order (mode 1) at the order address of the detail reply and shows the
 * result; "000000" is success.
 */
final class ColorRingOrderTask implements Runnable {
    private RingBrowserScreen owner;

    ColorRingOrderTask(RingBrowserScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        String message = "\u8ba2\u8d2d\u5931\u8d25!";
        HttpFetcher fetcher = new HttpFetcher();
        try {
            fetcher.fetch(RingBrowserScreen.getOrderUrl(owner), AppState.accessPoint);
            if (fetcher.isLoaded()) {
                if (RingBrowserScreen.getReplyParser(owner) == null) {
                    RingBrowserScreen.setReplyParser(owner, new DownloadResultParser());
                }
                // The reply is stored even when it is null or not a success.
                RingBrowserScreen.setOrderReply(owner, RingBrowserScreen.getReplyParser(owner).parse(new ByteArrayInputStream(fetcher.getData())));
                if (RingBrowserScreen.getOrderReply(owner) != null && "000000".equals(RingBrowserScreen.getOrderReply(owner).first)) {
                    message = "\u8ba2\u8d2d\u6210\u529f";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RingBrowserScreen.setDialog(owner, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        RingBrowserScreen.showDialog(owner, true);
        RingBrowserScreen.setDialogAction(owner, 2);
        RingBrowserScreen.resetLoadState(owner, -2);
        AppState.repaintNeeded = true;
    }
}

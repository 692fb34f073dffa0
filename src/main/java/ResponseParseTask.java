/*
 * Fetches a detail URL with the owner's download client and parses the body with the ring or song
 * detail parser chosen by the list mode. The result is stored as the owner's selected item and its
 * dialog is shown. Resource state ends at -3 when parsing yields no item, and at -2 otherwise.
 */
import java.io.ByteArrayInputStream;

// 下载响应解析任务
final class ResponseParseTask implements Runnable {
    private RingBrowserScreen owner;

    private final String url;

    ResponseParseTask(RingBrowserScreen owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        // The owner's download thread is captured at the start and compared again after the fetch.
        // If the owner has installed another thread in the meantime, this run quits without
        // touching any state.
        Thread currentThread = RingBrowserScreen.getDownloadThread(owner);
        try {
            if (RingBrowserScreen.getDownloadThread(owner) != currentThread)
                return;
            RingBrowserScreen.getDownloadClient(owner).fetch(url, Globals.accessPoint);
            // Cancelling the timer once fetch returns keeps the timeout task from later
            // disconnecting the client and setting state -3.
            RingBrowserScreen.getDownloadTimer(owner).cancel();

            if (RingBrowserScreen.getDownloadThread(owner) != currentThread)
                return;

            if (RingBrowserScreen.getDownloadClient(owner).isLoaded()) {
                ByteArrayInputStream in = new ByteArrayInputStream(RingBrowserScreen.getDownloadClient(owner).getData());
                RingBrowserScreen.getDownloadClient(owner).clear();

                // Modes 2 and 5 use the ring parser, and 3 and 4 use the song parser. Any other
                // mode parses nothing and keeps the previous selected item.
                switch (RingBrowserScreen.getListMode(owner)) {
                    case 2:
                    case 5:
                        RingBrowserScreen.getRingDetailParser(owner).parse(in);
                        RingBrowserScreen.setSelectedItem(owner, RingBrowserScreen.getRingDetailParser(owner).getResult());
                        break;

                    case 3:
                    case 4:
                        RingBrowserScreen.getSongDetailParser(owner).parse(in);
                        RingBrowserScreen.setSelectedItem(owner, RingBrowserScreen.getSongDetailParser(owner).getResult());
                        break;
                    default:
                        break;
                }
                in.close();
                if (RingBrowserScreen.getSelectedItem(owner) == null) {
                    RingBrowserScreen.setResourceState(owner, -3);
                    return;
                }

                RingBrowserScreen.showItemDialog(owner, RingBrowserScreen.getSelectedItem(owner));
            }

            // Also reached when the fetch did not load, so a failed fetch ends in state -2 with no
            // dialog.
            RingBrowserScreen.setResourceState(owner, -2);
            Globals.repaintNeeded = true;
        } catch (Exception _ex) {
            _ex.printStackTrace();
            if (RingBrowserScreen.getDownloadTimer(owner) != null)
                RingBrowserScreen.getDownloadTimer(owner).cancel();
        }
    }

}

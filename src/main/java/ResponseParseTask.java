import java.io.ByteArrayInputStream;

// 下载响应解析任务
final class ResponseParseTask implements Runnable {
    private RingScreen owner;

    private final String url;

    ResponseParseTask(RingScreen owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        Thread currentThread = RingScreen.getDownloadThread(owner);
        try {
            if (RingScreen.getDownloadThread(owner) != currentThread)
                return;
            RingScreen.getDownloadClient(owner).fetch(url, Globals.connectMode);
            RingScreen.getDownloadTimer(owner).cancel();

            if (RingScreen.getDownloadThread(owner) != currentThread)
                return;

            if (RingScreen.getDownloadClient(owner).isLoaded()) {
                ByteArrayInputStream in = new ByteArrayInputStream(RingScreen.getDownloadClient(owner).getData());
                RingScreen.getDownloadClient(owner).clear();

                switch (RingScreen.getListMode(owner)) {
                    case 2:
                    case 5:
                        RingScreen.getFavorites(owner).parse(in);
                        RingScreen.setOrderInfo(owner, RingScreen.getFavorites(owner).getCurrentKey());
                        break;

                    case 3:
                    case 4:
                        RingScreen.getHistory(owner).parse(in);
                        RingScreen.setOrderInfo(owner, RingScreen.getHistory(owner).getCurrentKey());
                        break;
                    default:
                        break;
                }
                in.close();
                if (RingScreen.getSelectedItem(owner) == null) {
                    RingScreen.setResourceState(owner, -3);
                    return;
                }

                RingScreen.showRingDetail(owner, RingScreen.getSelectedItem(owner));
            }

            RingScreen.setResourceState(owner, -2);
            Globals.resultReady = true;
        } catch (Exception _ex) {
            _ex.printStackTrace();
            if (RingScreen.getDownloadTimer(owner) != null)
                RingScreen.getDownloadTimer(owner).cancel();
        }
    }

}

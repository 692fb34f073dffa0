import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// 获取订购结果并启动下载的任务
final class ContentLoadTask implements Runnable {
    private RingScreen owner;
    
    ContentLoadTask(RingScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        String code = "";
        HttpFetcher fetcher = new HttpFetcher();
        InputStream in = null;
        try {
            fetcher.fetch(RingScreen.getOrderUrl(owner), Globals.connectMode);
            if (fetcher.isLoaded()) {
                if (RingScreen.getRingInfo(owner) == null)
                    RingScreen.setRingInfo(owner, new RingInfoParser());
                byte[] data = fetcher.getData();
                in = new ByteArrayInputStream(data);
                RingScreen.setOrderInfo(owner, RingScreen.getRingInfo(owner).parse(in));
                in.close();
                if (RingScreen.getOrderInfo(owner) != null) {
                    if (RingScreen.getOrderInfo(owner).code.equals("000000")) {
                        String tunePrefix = RingScreen.getListMode(owner) ==
                                2 ? Globals.pathOne : Globals.pathTwo;
                        String code2 = "";
                        String ppi = Globals.baseUrl + tunePrefix + RingScreen.getSelectedRing(owner).url + code2;

                        int idx = RingScreen.getOrderInfo(owner).url.indexOf("");
                        String filename = RingScreen.getOrderInfo(owner).url.substring(idx + 3);

                        Download d = new Download(filename, code2, RingScreen.getOrderInfo(owner).url, RingScreen.getSelectedRing(owner).url, ppi);

                        d.begin(d);
                        System.out.println(code2+filename);
                        System.out.println(code2+RingScreen.getOrderInfo(owner).url);

                        DownloadTask2 DT2 = new DownloadTask2(RingScreen.getOrderInfo(owner).url, ppi, true);
                        DT2.start(RingScreen.getSelectedRing(owner).url, RingScreen.getSelectedRing(owner).name,
                                RingScreen.getSelectedRing(owner).format, 0L);
                        Utils.handleResult(Globals.resultKey, DT2);
                    }
                }
                fetcher.clear();
                RingScreen.setOrderInfo(owner, (OrderInfo) null);
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog("", code, "", null, 26);
        RingScreen.setDialog(owner, dialog);
        RingScreen.setDialogShown(owner, true);

        RingScreen.setListMode(owner, 2);
        RingScreen.resetLoadState(owner, -2);

        Globals.resultReady = true;
    }

}

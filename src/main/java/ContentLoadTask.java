import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// 获取订购结果并启动下载的任务
final class ContentLoadTask implements Runnable {
    private RingBrowserScreen owner;
    
    ContentLoadTask(RingBrowserScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        String code = "";
        HttpFetcher fetcher = new HttpFetcher();
        InputStream in = null;
        try {
            fetcher.fetch(RingBrowserScreen.getOrderUrl(owner), AppState.connectMode);
            if (fetcher.isLoaded()) {
                if (RingBrowserScreen.getRingInfo(owner) == null)
                    RingBrowserScreen.setRingInfo(owner, new DownloadResultParser());
                byte[] data = fetcher.getData();
                in = new ByteArrayInputStream(data);
                RingBrowserScreen.setOrderInfo(owner, RingBrowserScreen.getRingInfo(owner).parse(in));
                in.close();
                if (RingBrowserScreen.getOrderInfo(owner) != null) {
                    if (RingBrowserScreen.getOrderInfo(owner).code.equals("000000")) {
                        String tunePrefix = RingBrowserScreen.getListMode(owner) ==
                                2 ? AppState.pathOne : AppState.pathTwo;
                        String code2 = "";
                        String ppi = AppState.baseUrl + tunePrefix + RingBrowserScreen.getSelectedRing(owner).url + code2;

                        int idx = RingBrowserScreen.getOrderInfo(owner).url.indexOf("");
                        String filename = RingBrowserScreen.getOrderInfo(owner).url.substring(idx + 3);

                        Download d = new Download(filename, code2, RingBrowserScreen.getOrderInfo(owner).url, RingBrowserScreen.getSelectedRing(owner).url, ppi);

                        d.begin(d);
                        System.out.println(code2+filename);
                        System.out.println(code2+RingBrowserScreen.getOrderInfo(owner).url);

                        DownloadTask2 DT2 = new DownloadTask2(RingBrowserScreen.getOrderInfo(owner).url, ppi, true);
                        DT2.start(RingBrowserScreen.getSelectedRing(owner).url, RingBrowserScreen.getSelectedRing(owner).name,
                                RingBrowserScreen.getSelectedRing(owner).format, 0L);
                        AppUtils.handleResult(AppState.resultKey, DT2);
                    }
                }
                fetcher.clear();
                RingBrowserScreen.setOrderInfo(owner, (StringTriple) null);
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog("", code, "", null, 26);
        RingBrowserScreen.setDialog(owner, dialog);
        RingBrowserScreen.setDialogShown(owner, true);

        RingBrowserScreen.setListMode(owner, 2);
        RingBrowserScreen.resetLoadState(owner, -2);

        AppState.resultReady = true;
    }

}

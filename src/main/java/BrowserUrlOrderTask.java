/*
 * Fetches the owner screen's order URL, parses the reply, and if the reply's first field is
 * "000000" records a download and queues a download job for the selected item. The reply parser
 * lives on the owner. It is created on first use and reused after that. The order reply is cleared
 * after each fetch that loaded. Whatever the outcome, the run ends by showing an alert dialog on
 * the owner, setting dialog action 2, resetting the load state to -2 and flagging a repaint.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// 获取订购结果并启动下载的任务
final class BrowserUrlOrderTask implements Runnable {
    private RingBrowserScreen owner;
    
    BrowserUrlOrderTask(RingBrowserScreen owner) {
        this.owner = owner;
    }
    
    public final void run() {
        String code = "";
        HttpFetcher fetcher = new HttpFetcher();
        InputStream in = null;
        try {
            // Globals.accessPoint picks how HttpFetcher connects: 1 goes direct, and any other
            // value goes through its fixed gateway.
            fetcher.fetch(RingBrowserScreen.getOrderUrl(owner), Globals.accessPoint);
            if (fetcher.isLoaded()) {
                if (RingBrowserScreen.getReplyParser(owner) == null)
                    RingBrowserScreen.setReplyParser(owner, new DownloadResultParser());
                byte[] data = fetcher.getData();
                in = new ByteArrayInputStream(data);
                RingBrowserScreen.setOrderReply(owner, RingBrowserScreen.getReplyParser(owner).parse(in));
                in.close();
                if (RingBrowserScreen.getOrderReply(owner) != null) {
                    // Only this status starts a download. Any other reply, or a null one, falls
                    // through to the cleanup and the dialog.
                    if (RingBrowserScreen.getOrderReply(owner).first.equals("000000")) {
                        // List mode 2 saves into the ringtone folder, and every other mode saves
                        // into the music folder.
                        String tunePrefix = RingBrowserScreen.getListMode(owner) ==
                                2 ? Globals.ringtoneDir : Globals.musicDir;
                        String chargeCode = "";
                        String ringSavePath = Globals.rootPath + tunePrefix + RingBrowserScreen.getSelectedItem(owner).songName + chargeCode;

                        int idx = RingBrowserScreen.getOrderReply(owner).third.indexOf("");
                        String filename = RingBrowserScreen.getOrderReply(owner).third.substring(idx + 3);

                        Download d = new Download(filename, chargeCode, RingBrowserScreen.getOrderReply(owner).third, RingBrowserScreen.getSelectedItem(owner).songName, ringSavePath);

                        d.save(d);
                        System.out.println(chargeCode+filename);
                        System.out.println(chargeCode+RingBrowserScreen.getOrderReply(owner).third);

                        DownloadJob downloadJob = new DownloadJob(RingBrowserScreen.getOrderReply(owner).third, ringSavePath, true);
                        downloadJob.setInfo(RingBrowserScreen.getSelectedItem(owner).songName, RingBrowserScreen.getSelectedItem(owner).singerName,
                                RingBrowserScreen.getSelectedItem(owner).price, 0L);
                        AppUtils.handleResult(Globals.downloadList, downloadJob);
                    }
                }
                // Runs whenever the fetch loaded, success or not, so the next task does not see
                // the old buffer or a stale reply.
                fetcher.clear();
                RingBrowserScreen.setOrderReply(owner, (OrderReply) null);
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        }

        AlertDialog dialog = new AlertDialog("", code, "", null, 26);
        RingBrowserScreen.setDialog(owner, dialog);
        RingBrowserScreen.showDialog(owner, true);

        RingBrowserScreen.setDialogAction(owner, 2);
        RingBrowserScreen.resetLoadState(owner, -2);

        Globals.repaintNeeded = true;
    }

}

/*
 * Runs a ringtone order as a background task in two HTTP requests. The UTF-8 body of the first
 * reply from the price URL is appended to that same URL for the second request. The second reply
 * is parsed into an OrderReply on the owning RingtoneOrderScreen, and code "000000" counts as
 * success: a download job is queued and a Download record is saved. Each normal exit updates the
 * screen's dialog state and sets AppState.repaintNeeded. The task reaches the screen only through
 * its static accessors and the dialogVisible field.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

final class TwoStepOrderTask implements Runnable {

    TwoStepOrderTask(RingtoneOrderScreen parent) {
        this.owner = parent;
    }

    public final void run() {
        HttpFetcher httpFetcher = null;
        httpFetcher = new HttpFetcher();
        String message = null;
        try {
            String xml;
            httpFetcher.fetch(RingtoneOrderScreen.getPriceUrl(this.owner), AppState.accessPoint);
            if (httpFetcher.isLoaded()) {
                byte[] data = httpFetcher.getData();
                // The fetcher is cleared once the data is taken, so the same instance can run the
                // second request.
                httpFetcher.clear();
                xml = new String(data, "UTF-8");
                httpFetcher.fetch(new StringBuffer(String.valueOf(RingtoneOrderScreen.getPriceUrl(this.owner))).append(xml).toString(), AppState.accessPoint);
                if (httpFetcher.isLoaded()) {
                    // The reply parser is created on first use and kept on the screen for later
                    // orders.
                    if (RingtoneOrderScreen.getReplyParser(this.owner) == null) {
                        RingtoneOrderScreen.setReplyParser(this.owner, new DownloadResultParser());
                    }
                    ByteArrayInputStream stream = new ByteArrayInputStream(httpFetcher.getData());
                    RingtoneOrderScreen.setOrderReply(this.owner, RingtoneOrderScreen.getReplyParser(this.owner).parse(stream));
                    stream.close();
                    // A null reply or any other code counts as failure.
                    if (RingtoneOrderScreen.getOrderReply(this.owner) != null && RingtoneOrderScreen.getOrderReply(this.owner).first.equals("000000")) {
                        message = "订购成功，已添加到下载列表";
                        // The path is downloadDir, the separator, the sanitized song name and
                        // ".mp3".
                        String filePath = new StringBuffer(String.valueOf(AppState.downloadDir)).append(AppState.fileSeparator).append(toFileName(RingtoneOrderScreen.getResponse(this.owner).songName))
                                .append(".mp3").toString();
                        DownloadJob task = new DownloadJob(RingtoneOrderScreen.getOrderReply(this.owner).third, filePath, false);
                        task.setInfo(RingtoneOrderScreen.getResponse(this.owner).songName, RingtoneOrderScreen.getResponse(this.owner).singerName,
                                RingtoneOrderScreen.getResponse(this.owner).price, RingtoneOrderScreen.getResponse(this.owner).size);

                        // If the download manager refuses the task, its notice shows over the answer and the
                        // next confirm closes the screen.
                        if (!AppUtils.handleResult(AppState.downloadList, task)) {

                            RingtoneOrderScreen.setDialogDone(this.owner, 2);
                            RingtoneOrderScreen.resetOrderState(this.owner, -2);
                            this.owner.dialogVisible = true;
                            AppState.repaintNeeded = true;
                            return;
                        }
                        // The ID is the text between "ID=" and "&packid". For example,
                        // "...?ID=42&packid=7" yields "42".
                        System.out.println(new StringBuffer("id=").append(RingtoneOrderScreen.getResponse(this.owner).url.substring(
                                RingtoneOrderScreen.getResponse(this.owner).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.owner).url.indexOf("&packid")))
                                .toString());
                        System.out.println(new StringBuffer("downloadUrl=").append(RingtoneOrderScreen.getResponse(this.owner).url).toString());
                        Download download = new Download(
                                RingtoneOrderScreen.getResponse(this.owner).url.substring(RingtoneOrderScreen.getResponse(this.owner).url.indexOf("ID=") + 3,
                                        RingtoneOrderScreen.getResponse(this.owner).url.indexOf("&packid")),
                                new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.owner).msgCode)).toString(),
                                RingtoneOrderScreen.getResponse(this.owner).url, RingtoneOrderScreen.getResponse(this.owner).songName, filePath);
                        download.save(download);
                    } else {

                        message = "订购失败!";
                    }
                    // The reply is dropped after use, so the next order starts without it.
                    httpFetcher.clear();
                    RingtoneOrderScreen.setOrderReply(this.owner, (OrderReply) null);
                } else {
                    message = "订购失败!";
                }
            } else {
                message = "订购失败!";
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = "订购失败!";
        }
        RingtoneOrderScreen.setDialog(this.owner, new AlertDialog("- 提示 -", message, "\u786e\u5b9a", null, 26));
        this.owner.dialogVisible = true;
        RingtoneOrderScreen.setDialogDone(this.owner, 2);
        RingtoneOrderScreen.resetOrderState(this.owner, -2);
        AppState.repaintNeeded = true;
    }

    /**
     * Replaces both slash kinds with underscores, so "A/B\C" becomes "A_B_C". A null name is
     * returned unchanged.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return name;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * The screen whose order data this task reads and whose dialog state it sets.
     */
    private RingtoneOrderScreen owner;
}

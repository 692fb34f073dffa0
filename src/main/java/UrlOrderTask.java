/*
 * Places a ringtone order by fetching the page's price url on a worker thread and parsing the
 * reply with the page's DownloadResultParser, created on first use. A reply whose first field is
 * "000000" counts as success: its third field becomes the url of a download job saved under a path
 * built from the song name, and a Download record keyed by the ringtone ID is saved. Every other
 * outcome, fetch and parse errors included, also ends in a prompt dialog and a reset order state;
 * only a job the download list refuses returns early.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class UrlOrderTask implements Runnable {
    private RingtoneOrderScreen page;

    UrlOrderTask(RingtoneOrderScreen page) {
        this.page = page;
    }

    public final void run() {
        HttpFetcher fetcher = new HttpFetcher();
        InputStream parsed = null;
        String message = null;
        try {
            fetcher.fetch(RingtoneOrderScreen.getPriceUrl(this.page), AppState.accessPoint);
            if (fetcher.isLoaded()) {
                // The parser is kept on the page and reused by later orders.
                if (RingtoneOrderScreen.getReplyParser(this.page) == null) {
                    RingtoneOrderScreen.setReplyParser(this.page, new DownloadResultParser());
                }
                parsed = new ByteArrayInputStream(fetcher.getData());
                RingtoneOrderScreen.setOrderReply(this.page, RingtoneOrderScreen.getReplyParser(this.page).parse(parsed));
                parsed.close();
                // A missing reply or any code other than "000000" is a failed order; the fetched
                // data is still cleared below.
                if (RingtoneOrderScreen.getOrderReply(this.page) == null || !RingtoneOrderScreen.getOrderReply(this.page).first.equals("000000")) {
                    message = "\u8ba2\u8d2d\u5931\u8d25!";
                } else {
                    message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
                    final String path = new StringBuffer(String.valueOf(AppState.downloadDir)).append(AppState.fileSeparator).append(fileName(RingtoneOrderScreen.getResponse(this.page).songName)).append(".mp3").toString();
                    // The job downloads from the url in the reply's third field; the price
                    // response's url only supplies the record's key and url.
                    DownloadJob task = new DownloadJob(RingtoneOrderScreen.getOrderReply(this.page).third, path, false);
                    task.setInfo(RingtoneOrderScreen.getResponse(this.page).songName, RingtoneOrderScreen.getResponse(this.page).singerName, RingtoneOrderScreen.getResponse(this.page).price, RingtoneOrderScreen.getResponse(this.page).size);
                    // A refused job returns early: the fetched data and the order reply are not
                    // cleared, and no new result dialog is set.
                    if (!AppUtils.handleResult(AppState.downloadList, task)) {
                        RingtoneOrderScreen.setDialogDone(this.page, 2);
                        RingtoneOrderScreen.resetOrderState(this.page, -2);
                        this.page.dialogVisible = true;
                        AppState.repaintNeeded = true;
                        return;
                    }
                    // Logs the ringtone ID, the text between "ID=" and "&packid" in the response
                    // url, for example 42 for a url containing ID=42&packid=7.
                    System.out.println(new StringBuffer("id=").append(RingtoneOrderScreen.getResponse(this.page).url.substring(RingtoneOrderScreen.getResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.page).url.indexOf("&packid"))).toString());
                    // The record is saved only after the job is accepted; an exception here is
                    // caught below and replaces the success text with the failure text.
                    Download download = new Download(RingtoneOrderScreen.getResponse(this.page).url.substring(RingtoneOrderScreen.getResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.page).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.page).msgCode)).toString(), RingtoneOrderScreen.getResponse(this.page).url, RingtoneOrderScreen.getResponse(this.page).songName, path);
                    Download download2 = download;
                    download.save(download2);
                }
                // Clearing the fetcher and the stored reply leaves nothing from this order for the
                // next one.
                fetcher.clear();
                RingtoneOrderScreen.setOrderReply(this.page, null);
            } else {
                message = "\u8ba2\u8d2d\u5931\u8d25!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = "\u8ba2\u8d2d\u5931\u8d25!";
        }
        RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        this.page.dialogVisible = true;
        RingtoneOrderScreen.setDialogDone(this.page, 2);
        RingtoneOrderScreen.resetOrderState(this.page, -2);
        AppState.repaintNeeded = true;
    }

    /**
     * String.valueOf turns a null title into "null"; slashes and backslashes become '_'.
     */
    private static String fileName(String title) {
        String name = String.valueOf(title);
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c == '/' || c == '\\' ? '_' : c);
        }
        return sb.toString();
    }
}

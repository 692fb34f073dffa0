/**
 * Carries out a ringtone order from the page's price response on a worker thread. A free ringtone
 * is queued for download at once. A paid one is ordered through SmsSender: it is handed to the
 * page's order text box when the response asks for full screen, or sent directly, after which a
 * Download record is saved and the job queued. Each finished path shows a prompt dialog with the
 * result and resets the order state, except the text box path and paths where the list refuses the
 * job.
 */
final class SmsOrderTask implements Runnable {
    private RingtoneOrderScreen page;
    /**
     * Save path for the free case; the paid case builds its own from the download directory and
     * song name.
     */
    private final String path;

    SmsOrderTask(RingtoneOrderScreen page, String path) {
        this.page = page;
        this.path = path;
    }

    public final void run() {
        String message;
        // Price "0" counts as free; the second test has no null check, so a null price throws.
        if ((RingtoneOrderScreen.getResponse(this.page).price != null && RingtoneOrderScreen.getResponse(this.page).price.equals("0")) || RingtoneOrderScreen.getResponse(this.page).price.equals("0")) {
            message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
            DownloadJob task = new DownloadJob(RingtoneOrderScreen.getResponse(this.page).url, this.path, false);
            task.setInfo(RingtoneOrderScreen.getResponse(this.page).songName, RingtoneOrderScreen.getResponse(this.page).singerName, RingtoneOrderScreen.getResponse(this.page).price, RingtoneOrderScreen.getResponse(this.page).size);
            // If the list refuses the free job, no record is saved and no result dialog is set;
            // the order state is reset with the dialog flag raised and the response kept.
            if (!AppUtils.handleResult(AppState.downloadList, task)) {
                RingtoneOrderScreen.setDialogDone(this.page, 2);
                RingtoneOrderScreen.resetOrderState(this.page, -2);
                this.page.dialogVisible = true;
                AppState.repaintNeeded = true;
                return;
            }
            try {
                // The record is saved only after the job is accepted; a url without "ID=" or
                // "&packid" makes substring throw, the record is skipped and the success dialog
                // still shows.
                Download download = new Download(RingtoneOrderScreen.getResponse(this.page).url.substring(RingtoneOrderScreen.getResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.page).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.page).msgCode)).toString(), RingtoneOrderScreen.getResponse(this.page).url, RingtoneOrderScreen.getResponse(this.page).songName, this.path);
                Download download2 = download;
                download.save(download2);
            } catch (Exception e) {
            }
            RingtoneOrderScreen.setResponse(this.page, null);
            RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
            this.page.dialogVisible = true;
            RingtoneOrderScreen.setDialogDone(this.page, 2);
            RingtoneOrderScreen.resetOrderState(this.page, -2);
            AppState.repaintNeeded = true;
            return;
        }
        // The SMS order takes its service number and text from the price reply.
        SmsSender smsOrder = new SmsSender();
        smsOrder.prepare(RingtoneOrderScreen.getResponse(this.page).serviceId, RingtoneOrderScreen.getResponse(this.page).message);
        System.out.println(new StringBuffer("fullscreen_").append(RingtoneOrderScreen.getResponse(this.page).fullScreen).toString());
        // fullScreen 1 passes the prepared sender to the page's text box and returns without
        // setting a dialog here.
        if (RingtoneOrderScreen.getResponse(this.page).fullScreen == 1) {
            System.out.println(new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.page).serviceId)).append("|").append(RingtoneOrderScreen.getResponse(this.page).message).toString());
            this.page.showOrderTextBox(smsOrder);
            return;
        }
        // Direct send: on success the Download record is saved first, then the job is queued under
        // a path built from the song name; a failed send only sets the failure text.
        if (smsOrder.submit()) {
            try {
                Download paidRecord = new Download(RingtoneOrderScreen.getResponse(this.page).url.substring(RingtoneOrderScreen.getResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.page).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.page).msgCode)).toString(), RingtoneOrderScreen.getResponse(this.page).url, RingtoneOrderScreen.getResponse(this.page).songName, this.path);
                Download download4 = paidRecord;
                paidRecord.save(download4);
            } catch (Exception e2) {
            }
            message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
            // Example: downloadDir /d, separator / and song name "x\y" give /d/x_y.mp3.
            final String path = new StringBuffer(String.valueOf(AppState.downloadDir)).append(AppState.fileSeparator).append(fileName(RingtoneOrderScreen.getResponse(this.page).songName)).append(".mp3").toString();
            System.out.println(new StringBuffer("path_").append(path).toString());
            DownloadJob paidTask = new DownloadJob(RingtoneOrderScreen.getResponse(this.page).url, path, false);
            paidTask.setInfo(RingtoneOrderScreen.getResponse(this.page).songName, RingtoneOrderScreen.getResponse(this.page).singerName, RingtoneOrderScreen.getResponse(this.page).price, RingtoneOrderScreen.getResponse(this.page).size);
            // As in the free case, a refused job keeps the response and sets no new dialog.
            if (!AppUtils.handleResult(AppState.downloadList, paidTask)) {
                RingtoneOrderScreen.setDialogDone(this.page, 2);
                RingtoneOrderScreen.resetOrderState(this.page, -2);
                this.page.dialogVisible = true;
                AppState.repaintNeeded = true;
                return;
            }
        } else {
            message = "\u8ba2\u8d2d\u5931\u8d25!";
        }
        // Shared tail: clears the response, shows the result in a prompt dialog and resets the
        // order state to -2.
        RingtoneOrderScreen.setResponse(this.page, null);
        RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        this.page.dialogVisible = true;
        RingtoneOrderScreen.setDialogDone(this.page, 2);
        RingtoneOrderScreen.resetOrderState(this.page, -2);
        AppState.repaintNeeded = true;
    }

    /**
     * Replaces '/' and '\' with '_' so the song name stays one path segment; a null name becomes
     * "null".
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

/*
 * Submits the SMS order. On success it saves a Download record keyed by the ringtone ID and
 * message code, then queues a DownloadJob for an .mp3 file in the download directory. The result
 * text passes through the listener's message field into a prompt dialog on the order page, whose
 * response is then cleared.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Runs the confirmed purchase off the UI thread, then returns to the main canvas.
 */
final class PurchaseTask implements Runnable {
    private BuyCommandListener listener;
    private final SmsSender state;

    PurchaseTask(BuyCommandListener listener, SmsSender state) {
        this.listener = listener;
        this.state = state;
    }

    public final void run() {
        if (this.state.submit()) {
            BuyCommandListener.setMessage(this.listener, "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868");
            BuyCommandListener owner = this.listener;
            // Example: song name "a/b", directory /d and separator / give /d/a_b.mp3, since
            // fileName replaces slashes and backslashes.
            final String path = new StringBuffer(String.valueOf(AppState.downloadDir)).append(AppState.fileSeparator).append(fileName(RingtoneOrderScreen.getResponse(owner.owner).songName)).append(".mp3").toString();
            try {
                // The record key is the url text between "ID=" and "&packid"; if either is
                // missing, substring throws and the catch below sends the flow on to the result
                // dialog.
                Download download = new Download(RingtoneOrderScreen.getResponse(owner.owner).url.substring(RingtoneOrderScreen.getResponse(owner.owner).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(owner.owner).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(owner.owner).msgCode)).toString(), RingtoneOrderScreen.getResponse(owner.owner).url, RingtoneOrderScreen.getResponse(owner.owner).songName, path);
                Download download2 = download;
                // The record is saved before the job is queued, so it exists even when the list
                // refuses the job.
                download.save(download2);
                DownloadJob task = new DownloadJob(RingtoneOrderScreen.getResponse(owner.owner).url, path, false);
                task.setInfo(RingtoneOrderScreen.getResponse(owner.owner).songName, RingtoneOrderScreen.getResponse(owner.owner).singerName, RingtoneOrderScreen.getResponse(owner.owner).price, RingtoneOrderScreen.getResponse(owner.owner).size);
                // When handleResult refuses the task, the flow returns to the main canvas, where
                // handleResult's notice shows over the answer and the next confirm closes it.
                if (!AppUtils.handleResult(AppState.downloadList, task)) {
                    RingtoneOrderScreen.setDialogDone(owner.owner, 2);
                    RingtoneOrderScreen.resetOrderState(owner.owner, -2);
                    owner.owner.dialogVisible = true;
                    AppState.repaintNeeded = true;
                    KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
                    ((Canvas) KuGouPlayer.mainCanvas).setFullScreenMode(true);
                    return;
                }
            } catch (Exception e) {
            }
        } else {
            BuyCommandListener.setMessage(this.listener, "\u8ba2\u8d2d\u5931\u8d25!");
        }
        // Shared tail for success and failure: the response is cleared, the message becomes a
        // prompt dialog and the order state is reset before the main canvas comes back in
        // full-screen mode.
        BuyCommandListener buyListener = this.listener;
        RingtoneOrderScreen.setResponse(buyListener.owner, null);
        RingtoneOrderScreen.setDialog(buyListener.owner, new AlertDialog("- \u63d0\u793a -", BuyCommandListener.getMessage(this.listener), "\u786e\u5b9a", null, 26));
        buyListener.owner.dialogVisible = true;
        RingtoneOrderScreen.setDialogDone(buyListener.owner, 2);
        RingtoneOrderScreen.resetOrderState(buyListener.owner, -2);
        AppState.repaintNeeded = true;
        KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
        ((Canvas) KuGouPlayer.mainCanvas).setFullScreenMode(true);
    }

    /**
     * String.valueOf turns a null title into the text "null"; only '/' and '\' are replaced with
     * '_', other characters pass through.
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

/*
 * Opens a stream to the address in the order reply's second field on a worker thread. The send
 * counts as successful when a stream opens, and as failed when none opens or an IOException
 * occurs. Either way it puts a prompt dialog with the result on the order page, starts its
 * slide-in and resets the order state.
 */
import java.io.IOException;
import java.io.InputStream;

final class MessageSendTask implements Runnable {
    private RingtoneOrderScreen page;

    MessageSendTask(RingtoneOrderScreen page) {
        this.page = page;
    }

    public final void run() {
        HttpFetcher fetcher = new HttpFetcher();
        InputStream stream = null;
        String message = null;
        try {
            stream = fetcher.openRangeStream(RingtoneOrderScreen.getOrderReply(this.page).second, 0L, null, AppState.accessPoint);
            if (stream != null) {
                stream.close();
                message = "\u53d1\u9001\u6d88\u606f\u6210\u529f";
            } else {
                message = "\u53d1\u9001\u6d88\u606f\u5931\u8d25";
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = "\u53d1\u9001\u6d88\u606f\u5931\u8d25";
        }
        RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        this.page.dialogVisible = true;
        // Starts the dialog slide-in (phase 1) 20 pixels short of the full dialog height.
        RingtoneOrderScreen.getDialog(this.page).level = Resources.dialogBackground.getHeight() - 20;
        RingtoneOrderScreen.getDialog(this.page).phase = 1;
        // Dialog done value 2 and order state -2 are the same pair the other order tasks set after
        // showing their result.
        RingtoneOrderScreen.setDialogDone(this.page, 2);
        RingtoneOrderScreen.resetOrderState(this.page, -2);
        AppState.repaintNeeded = true;
    }
}

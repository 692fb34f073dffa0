import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the order's message request and shows the outcome; only opening a stream counts as
 * success.
 */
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
            stream = fetcher.openRangeStream(RingtoneOrderScreen.getHelper(this.page).second, 0L, null, AppState.timeout);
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
        this.page.dialogShown = true;
        // Backdates the dialog clock by 20 and sets index 1 before showing.
        RingtoneOrderScreen.getDialog(this.page).top = Resources.clock.now() - 20;
        RingtoneOrderScreen.getDialog(this.page).index = 1;
        RingtoneOrderScreen.setOrderStep(this.page, 2);
        RingtoneOrderScreen.resetRequestStatus(this.page, -2);
        AppState.refreshPending = true;
    }
}

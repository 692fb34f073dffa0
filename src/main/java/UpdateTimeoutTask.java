/*
 * Fires from UpdateChecker's 30-second timer and aborts the shared update fetcher, if there is
 * one, to end a stalled request.
 */
import java.util.TimerTask;

final class UpdateTimeoutTask extends TimerTask {

    UpdateTimeoutTask(UpdateChecker programUpdateChecker) {
        
    }

    public final void run() {
        if (ApiHelper.updateFetcher != null)
            ApiHelper.updateFetcher.abort();
    }
}

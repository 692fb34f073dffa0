/*
 * Timer task that, when it fires, disconnects the page's fetcher and sets price state -3; it does
 * nothing while the page has no fetcher.
 */
import java.util.TimerTask;

final class RingPriceTimeoutTask extends TimerTask {
    private RingtoneOrderScreen page;

    RingPriceTimeoutTask(RingtoneOrderScreen page) {
        this.page = page;
    }

    public final void run() {
        if (RingtoneOrderScreen.getFetcher(this.page) != null) {
            RingtoneOrderScreen.getFetcher(this.page).disconnect();
            RingtoneOrderScreen.setPriceState(this.page, -3);
        }
    }
}

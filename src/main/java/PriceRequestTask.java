/*
 * Fetches the ringtone price reply on a worker thread and parses it into the page's response. If a
 * cached download record matches the ringtone ID and message code, the earlier file is queued
 * again without a new order and the page is reset; otherwise the response is shown on the page.
 * The timeout timer is cancelled once the fetch returns, and the page's worker is compared before
 * and after the fetch so a superseded request leaves the page alone.
 */
import java.io.ByteArrayInputStream;

final class PriceRequestTask implements Runnable {
    private RingtoneOrderScreen page;
    private final String url;

    PriceRequestTask(RingtoneOrderScreen page, String url) {
        this.page = page;
        this.url = url;
    }

    public final void run() {
        // The worker read here is compared again after the blocking fetch; if the page has started
        // another worker meanwhile, this task returns without changing anything.
        Thread worker = RingtoneOrderScreen.getWorker(this.page);
        try {
            if (RingtoneOrderScreen.getWorker(this.page) != worker) {
                return;
            }
            RingtoneOrderScreen.getFetcher(this.page).fetch(this.url, AppState.accessPoint);
            RingtoneOrderScreen.getTimeoutTimer(this.page).cancel();
            if (RingtoneOrderScreen.getWorker(this.page) != worker) {
                return;
            }
            if (RingtoneOrderScreen.getFetcher(this.page).isLoaded()) {
                ByteArrayInputStream input = new ByteArrayInputStream(RingtoneOrderScreen.getFetcher(this.page).getData());
                RingtoneOrderScreen.getFetcher(this.page).clear();
                RingtoneOrderScreen.getParser(this.page).parse(input);
                RingtoneOrderScreen.setResponse(this.page, RingtoneOrderScreen.getParser(this.page).getResult());
                input.close();
                // A reply that parses to nothing sets price state -3, the same value the timeout
                // task sets.
                if (RingtoneOrderScreen.getResponse(this.page) == null) {
                    RingtoneOrderScreen.setPriceState(this.page, -3);
                    return;
                }
                try {
                    // The lookup key is the url text after "ID=", up to "&pack": for a url
                    // containing ID=123&packid=9 it is 123, paired with msgCode as a string.
                    Download second = new Download();
                    Download download = second;
                    // Note this cut ends at "&pack", not "&packid"; findCached returning true means a
                    // usable earlier download record exists.
                    if (second.findCached(RingtoneOrderScreen.getResponse(this.page).url.substring(RingtoneOrderScreen.getResponse(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getResponse(this.page).url.indexOf("&pack")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getResponse(this.page).msgCode)).toString())) {
                        RingtoneOrderScreen.setPriceState(this.page, -2);
                        AppState.repaintNeeded = true;
                        Download download2 = download;
                        Download info = download.cached;
                        final String path = info.savePath;
                        System.out.println(new StringBuffer("\u76f4\u63a5\u4e0b\u8f7d\u4e86_").append(path).toString());
                        // The cached record's url and save path are reused; this job is built with
                        // true, where the order tasks pass false.
                        DownloadJob task = new DownloadJob(info.url, path, true);
                        // When the download list accepts the job, the response is cleared and a
                        // notice names the song; either way the page is reset and the price is not
                        // shown.
                        if (AppUtils.handleResult(AppState.downloadList, task)) {
                            RingtoneOrderScreen.setResponse(this.page, null);
                            AppState.popups.show(new AlertDialog("\u63d0\u793a", new StringBuffer("\u300c").append(info.name).append("\u300d\u5df2\u88ab\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868(\u4e00\u5929\u5185\u591a\u6b21\u4e0b\u8f7d\u540c\u4e00\u94c3\u58f0\u5c06\u4e0d\u4f1a\u91cd\u590d\u6263\u8d39,\u672c\u6b21\u4e0b\u8f7d\u514d\u8d39)").toString(), "\u786e\u5b9a", null, 26));
                        }
                        this.page.reset();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when no cached record matches or the lookup throws: the price response
                // is shown for the user to confirm.
                RingtoneOrderScreen.showResponse(this.page, RingtoneOrderScreen.getResponse(this.page));
            } else {
                this.page.busy = false;
            }
            // Only reached when findCached returns false, throws, or the response did not load.
            RingtoneOrderScreen.setPriceState(this.page, -2);
            AppState.repaintNeeded = true;
            return;
        } catch (Exception e2) {
            e2.printStackTrace();
            if (RingtoneOrderScreen.getTimeoutTimer(this.page) != null) {
                RingtoneOrderScreen.getTimeoutTimer(this.page).cancel();
            }
            return;
        }
    }
}

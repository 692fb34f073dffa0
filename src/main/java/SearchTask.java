/**
 * Fetches a keyword search and shows its results as the first page of list mode 5. Results are
 * not cached.
 */
final class SearchTask implements Runnable {
    private RingBrowserScreen owner;
    private final String url;

    SearchTask(RingBrowserScreen owner, String url, int type) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        Playlist list = owner.fetchPlaylist(url, null);
        // A null list or a nonzero status leaves the current list on screen. The connect state and
        // cancel flag below are reset either way.
        if (list != null && list.status == 0) {
            RingBrowserScreen.setCurrentPlaylist(owner, list);
            RingBrowserScreen.setListMode(owner, 5);
            RingBrowserScreen.closeSearchPanel(owner, false);
            RingBrowserScreen.showFirstPage(owner, "\u641c\u7d22\u7ed3\u679c", false, 0);
        }
        RingBrowserScreen.resetConnectState(owner, -2);
        RingBrowserScreen.clearCancelled(owner, false);
        AppState.repaintNeeded = true;
    }
}

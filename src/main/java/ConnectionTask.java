/**
 * Loads the recommendations list from the network for ScreenController, then shows the category
 * list again (state -2), or the failure message (state -3). A load whose thread was dropped
 * (cancelled with the right soft key) leaves the page alone.
 */
final class ConnectionTask implements Runnable {
    private final ScreenController owner;
    private final boolean refresh;

    ConnectionTask(ScreenController owner, boolean refresh) {
        this.owner = owner;
        this.refresh = refresh;
    }

    public final void run() {
        boolean ok = ScreenController.getDataStore(owner).update();
        // Checked after the blocking update, so a load dropped in the meantime changes no state.
        if (Thread.currentThread() != ScreenController.getThread(owner)) {
            return;
        }
        if (!ok) {
            // Only a refresh shows the failure state; any other load fails without a message.
            if (refresh) {
                ScreenController.setState(owner, -3);
            }
            return;
        }
        ScreenController.setLoaded(owner, true);
        // History restarts with three empty slots at the top level.
        ScreenController.setHistory(owner, new int[3]);
        ScreenController.resetHistoryTop(owner, 0);
        // Already in mode 1, the list is rebuilt in place; otherwise setMode switches to it.
        if (ScreenController.getMode(owner) == 1) {
            ScreenController.rebuildList(owner, 1);
        } else {
            owner.setMode(1);
        }
        ScreenController.setState(owner, -2);
    }
}

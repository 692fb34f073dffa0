/**
 * Runs after the user confirms an SMS order through OrderListener. It submits the order and, on
 * success, sets the listener's message and adds the selected item to the download list. If adding
 * fails, it only resets the dialog action and load state. Otherwise it clears the selection, shows
 * the message in an AlertDialog, resets state and returns the display to the full-screen main
 * canvas.
 */
final class BrowserSmsConfirmTask
    implements Runnable {
    BrowserSmsConfirmTask(OrderListener owner, SmsSender order) {
        this.owner = owner;
        this.order = order;
    }

    public final void run() {
        if (order.submit()) {
            OrderListener.setMessage(owner, "订购成功，已添加到下载列表");

            if (! RingBrowserScreen.addToList(owner.owner, RingBrowserScreen.getSelectedItem(owner.owner))) {
	            RingBrowserScreen.setDialogAction(owner.owner, 2);
                RingBrowserScreen.resetLoadState(owner.owner, -2);
                AppState.repaintNeeded = true;
    
                return;
            }

        } else {
            OrderListener.setMessage(owner, "");
        }

        RingBrowserScreen.setSelectedItem(owner.owner, null);
        RingBrowserScreen.setDialog(owner.owner, new AlertDialog("", OrderListener.getMessage(owner), "", null, 26));
        RingBrowserScreen.showDialog(owner.owner, true);
        RingBrowserScreen.setDialogAction(owner.owner, 2);
        RingBrowserScreen.resetLoadState(owner.owner, -2);
        AppState.repaintNeeded = true;

        KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
        KuGouPlayer.mainCanvas.setFullScreenMode(true);
    }

    private OrderListener owner;
    private final SmsSender order;
}

/**
 * Starts an order for the item selected on the RingBrowserScreen. Items that pass the price test
 * skip SMS and go straight to the download list. Otherwise an SmsSender is prepared from the
 * item's serviceId and message. When fullScreen is 1, the order goes to the owner's editor; any
 * other value submits it at once.
 */
final class BrowserSmsOrderTask
    implements Runnable {
    BrowserSmsOrderTask(RingBrowserScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        SmsSender order;
        String msg;

        if (RingBrowserScreen.getSelectedItem(owner).price != null
            && RingBrowserScreen.getSelectedItem(owner).price.equals("")
            || RingBrowserScreen.getSelectedItem(owner).price.equals(""))  {
            msg = "";
            // If addToList fails, the task resets the dialog action and load state and returns,
            // leaving the selection set and showing no dialog.
            if (! RingBrowserScreen.addToList(owner, RingBrowserScreen.getSelectedItem(owner))) {
            	RingBrowserScreen.setDialogAction(owner, 2);
            	RingBrowserScreen.resetLoadState(owner, -2);
                AppState.repaintNeeded = true;
    
                return;
            }

            // Success path: clear the selection, show the result dialog, then reset the dialog
            // action to 2 and the load state to -2.
            RingBrowserScreen.setSelectedItem(owner, null);
            RingBrowserScreen.setDialog(owner, new AlertDialog("", msg, "", null, 26));
            RingBrowserScreen.showDialog(owner, true);
            RingBrowserScreen.setDialogAction(owner, 2);
            RingBrowserScreen.resetLoadState(owner, -2);
            AppState.repaintNeeded = true;
    
            return;
    	}

        order = new SmsSender();
        order.prepare(RingBrowserScreen.getSelectedItem(owner).serviceId,
            RingBrowserScreen.getSelectedItem(owner).message);

    	if (RingBrowserScreen.getSelectedItem(owner).fullScreen == 1) {
            System.out.println(RingBrowserScreen.getSelectedItem(owner).serviceId + ""
                + RingBrowserScreen.getSelectedItem(owner).message);
            // No dialog is shown here; the editor screen carries the order forward.
            owner.showOrderEditor(order);
        } else {
			// The direct path sends without asking the user. A failed send skips addToList but
			// still shows the dialog.
			if (order.submit()) {
			    if (! RingBrowserScreen.addToList(owner, RingBrowserScreen.getSelectedItem(owner))) {
				    RingBrowserScreen.setDialogAction(owner, 2);
				    RingBrowserScreen.resetLoadState(owner, -2);
				    AppState.repaintNeeded = true;
				    return;
                }
				msg = "";
			} else {
				msg = "";
			}

			RingBrowserScreen.setSelectedItem(owner, null);
			RingBrowserScreen.setDialog(owner, new AlertDialog("", msg, "", null, 26));
			RingBrowserScreen.showDialog(owner, true);
            RingBrowserScreen.setDialogAction(owner, 2);
            RingBrowserScreen.resetLoadState(owner, -2);
            AppState.repaintNeeded = true;
		}
    }

    private RingBrowserScreen owner;
}

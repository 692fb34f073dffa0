final class LoginTask
    implements Runnable {
    LoginTask(RingBrowserScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        EditHandler order;
        String msg;

        if (RingBrowserScreen.getSelectedItem(owner).orderCode != null
            && RingBrowserScreen.getSelectedItem(owner).orderCode.equals("")
            || RingBrowserScreen.getSelectedItem(owner).orderNumber.equals(""))  {
            msg = "";
            if (! RingBrowserScreen.purchaseRing(owner, RingBrowserScreen.getSelectedItem(owner))) {
            	RingBrowserScreen.setListMode(owner, 2);
            	RingBrowserScreen.resetLoadState(owner, -2);
                AppState.needRepaint = true;
    
                return;
            }

            RingBrowserScreen.setSelectedItem(owner, null);
            RingBrowserScreen.setDialog(owner, new AlertDialog("", msg, "", null, 26));
            RingBrowserScreen.setDialogShown(owner, true);
            RingBrowserScreen.setListMode(owner, 2);
            RingBrowserScreen.resetLoadState(owner, -2);
            AppState.needRepaint = true;
    
            return;
    	}

        order = new EditHandler();
        order.prepare(RingBrowserScreen.getSelectedItem(owner).orderAddress,
            RingBrowserScreen.getSelectedItem(owner).orderMessage);

    	if (RingBrowserScreen.getSelectedItem(owner).orderType == 1) {
            System.out.println(RingBrowserScreen.getSelectedItem(owner).orderAddress + ""
                + RingBrowserScreen.getSelectedItem(owner).orderMessage);
            owner.showEditBox(order);
        } else {
			if (order.submit()) {
			    if (! RingBrowserScreen.purchaseRing(owner, RingBrowserScreen.getSelectedItem(owner))) {
				    RingBrowserScreen.setListMode(owner, 2);
				    RingBrowserScreen.resetLoadState(owner, -2);
				    AppState.needRepaint = true;
				    return;
                }
				msg = "";
			} else {
				msg = "";
			}

			RingBrowserScreen.setSelectedItem(owner, null);
			RingBrowserScreen.setDialog(owner, new AlertDialog("", msg, "", null, 26));
			RingBrowserScreen.setDialogShown(owner, true);
            RingBrowserScreen.setListMode(owner, 2);
            RingBrowserScreen.resetLoadState(owner, -2);
            AppState.needRepaint = true;
		}
    }

    private RingBrowserScreen owner;
}

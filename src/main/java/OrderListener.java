/*
 * Handles the commands on the SMS order confirmation screen. Cancel clears the selection, resets
 * the dialog action and load state, and returns to the full-screen main canvas. OK starts a
 * BrowserSmsConfirmTask on a new thread. That task stores its result text here through setMessage
 * and reads it back through getMessage.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class OrderListener
    implements CommandListener {
    OrderListener(RingBrowserScreen owner, SmsSender order) {
        this.owner = owner;
        this.order = order;
    }

    public final void commandAction(Command command,
        Displayable displayable) {
        if (command == RingBrowserScreen.getCancelCommand(owner)) {
            // 取消购买铃声
            RingBrowserScreen.setSelectedItem(owner, null);
            RingBrowserScreen.setDialogAction(owner, 2);
            RingBrowserScreen.resetLoadState(owner, -2);
            AppState.repaintNeeded = true;

            KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
            KuGouPlayer.mainCanvas.setFullScreenMode(true);
        } else if (command == RingBrowserScreen.getOkCommand(owner)) {
            // The send runs on its own thread, so command handling returns without waiting for it.
            new Thread(new BrowserSmsConfirmTask(this, order)).start();
        }
    }

    static final void setMessage(OrderListener listener, String message) {
        listener.message = message;
    }

    static final String getMessage(OrderListener listener) {
        return listener.message;
    }

    private String message;
    private final SmsSender order;
    final RingBrowserScreen owner;
}

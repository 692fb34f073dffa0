/*
 * Handles the two commands of the purchase confirmation screen. Back drops the page's stored price
 * reply, resets the page and shows the main canvas again. OK hands the SmsSender given at
 * construction to a PurchaseTask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BuyCommandListener implements CommandListener {
    final RingtoneOrderScreen owner;
    private String message;
    private final SmsSender order;

    BuyCommandListener(RingtoneOrderScreen owner, SmsSender order) {
        this.owner = owner;
        this.order = order;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == RingtoneOrderScreen.getBackCommand()) {
            RingtoneOrderScreen.setResponse(owner, null);
            owner.reset();
            KuGouPlayer.display.setCurrent(KuGouPlayer.mainCanvas);
            ((Canvas) KuGouPlayer.mainCanvas).setFullScreenMode(true);
        } else if (command == RingtoneOrderScreen.getOkCommand()) {
            SmsSender state = this.order;
            // The purchase runs on its own thread, so the command callback returns at once; the
            // task later writes message through setMessage.
            new Thread(new PurchaseTask(this, state)).start();
        }
    }

    /**
     * Static accessors let PurchaseTask set and read the private result text that feeds its prompt
     * dialog.
     */
    static void setMessage(BuyCommandListener listener, String message) {
        listener.message = message;
    }

    static String getMessage(BuyCommandListener listener) {
        return listener.message;
    }
}

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The recipient form: send texts the recommendation to the number by SMS and shows the result in
 * the alert; back returns to the text box.
 */
final class RecipientCommandListener implements CommandListener, Runnable {
    private HelpScreen menu;

    RecipientCommandListener(HelpScreen menu) {
        this.menu = menu;
    }

    public final void commandAction(Command c, Displayable d) {
        // A new thread keeps the blocking open and send out of the command callback.
        if (c == HelpScreen.getSendCommand(menu))
            new Thread(this).start();
        else if (c == HelpScreen.getBackCommand(menu))
            KuGouPlayer.display.setCurrent(HelpScreen.getMessageBox(menu));
    }

    public final void run() {
        Alert alert = HelpScreen.getAlert(menu);
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + HelpScreen.getPhoneField(menu).getString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(HelpScreen.getMessageBox(menu).getString());
            connection.send(message);
            connection.close();
            alert.setString("\u53d1\u9001\u6d88\u606f\u6210\u529f");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a bad number or a refused send, ends here.
            alert.setString("\u53d1\u9001\u6d88\u606f\u5931\u8d25");
        }
        // Reached on success and on failure alike.
        KuGouPlayer.display.setCurrent(alert);
    }
}

/*
 * Sends a signed notice request on a background thread and shows the notice the server returns.
 * run builds an MD5-signed, lowercased query from the stored user id, OEM id, version and saved
 * IdUser. It opens that query through ApiHelper.notifyFetcher under a 30-second NotifyTimeoutTask,
 * parses the reply with NotifyResponseParser and acts on the reply's code. The returned IdUser is
 * saved for later requests; failures are reported through MessageBox or not at all.
 */
import java.io.InputStream;
import java.util.Timer;

final class NotifyTask implements Runnable {

    private final int version;
    private final String noteId;

    NotifyTask(int version, String noteId)
    {
        this.version = version;
        this.noteId = noteId;
    }

    public final void run()
    {
        Md5Hasher hashMachine = new Md5Hasher();
        String userId = ApiHelper.readUserInfo(0);
        try{
            // Keeps the characters from index 4 up to "&D="; if the marker is missing or the value
            // is null, the exception is swallowed and userId keeps the raw value.
            userId = userId.substring(4, (userId.indexOf("&D=")));
        }catch(Exception e) {}

        // The left operand is already a String, so version and 12 are appended as text, not added:
        // version 5 contributes "512".
        String md5HashString = hashMachine.hash("<md5-salt-placeholder>" + userId + ApiHelper.getOemId() + version + 12 + (ApiHelper.getIdUser() != null ? ApiHelper.getIdUser() : ""));
        String serverUrl = "http://service.example/notify.aspx?";
        String queryString = "netver=22&model=" + ApiHelper.model + "&userid=" + userId + "&oemid=" + ApiHelper.getOemId() + "&ver=" + version + "&os=" + 12 + (ApiHelper.getIdUser() != null ? "&IdUser=" + ApiHelper.getIdUser() : "") + "&md5=" + md5HashString + "&noteid=" + this.noteId;
        StringBuffer fullUrl = new StringBuffer(serverUrl).append(queryString);
        // Lowercasing covers the whole URL, so the signature is sent lowercased as well.
        String signedUrl = fullUrl.toString().toLowerCase();

        StringBuffer logBuffer = new StringBuffer("\u901a\u544a:").append(signedUrl);
        String notifyLogLine = logBuffer.toString();

        // Parser initialization
        NotifyResponseParser responseProcessor = new NotifyResponseParser();

        int notifyTimeout = 30000;
        InputStream dataStream = null;

        try {
            Timer timer = new Timer();
            NotifyTimeoutTask timeoutTask = new NotifyTimeoutTask(this);
            // If the stream has not opened within 30 seconds, the task aborts notifyFetcher.
            timer.schedule(timeoutTask, notifyTimeout);
            dataStream = ApiHelper.notifyFetcher.openStream(signedUrl, 0L, null, Globals.accessPoint);

            if (dataStream == null) {
                timer.cancel();
                MessageBox.show(Globals.messages[15]);
                return;
            }
            // The timeout guards the connection only; it ends with the request so it aborts no later one.
            timer.cancel();

            responseProcessor.parse(dataStream);
            dataStream.close();
            ResponseData dataResult = responseProcessor.getInfo();
            if (dataResult == null) return;

            // IdUser is stored before the code is handled, whatever the code is.
            ApiHelper.setIdUser(dataResult.getIdUser());
            switch(dataResult.getCode()) {
                case 0:
                	// Code 0 builds a notice dialog whose action URL is the reply's detail. It
                	// waits in 500 ms steps until no popup is showing, shows the dialog, then
                	// falls into case 1 and returns.
                	Globals.noticeDialog = new AlertDialog(dataResult.getTitle(), dataResult.getBody(), dataResult.getButtonText(), "\u8fd4\u56de", 26);
                    Globals.noticeDialog.actionUrl = dataResult.getDetail();
                    Globals.noticeDialog.hasAction = true;
                    Skin.refresh();
                    Globals.noticePending = true;
                    Globals.noticeAction = dataResult.getAction();
                    while (Globals.popups.isShowing()) Thread.sleep(500);
                    Globals.popups.show(Globals.noticeDialog);

                case 1:
                    return;

                // Any other code shows the server's message text.
                default:
                    MessageBox.show(dataResult.getMessage());
                    break;
            }
            return;
        } catch (Exception e){

        }
    }

}

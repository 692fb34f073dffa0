/*
 * Runs one update check in the background. It builds a signed query from the stored user data,
 * then fetches the server's XML reply while a 30-second abort timer runs. It parses the reply with
 * UpdateResponseReader and shows a message or the update popup according to the error code.
 * AppState.checkingUpdate is set at the start and cleared when the check ends normally or through
 * the caught error. Checks not asked for by the user also record today's date and clear the
 * new-version flag.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class UpdateChecker implements Runnable {

    private final int appVersion;
    /**
     * True when the user started the check; only other checks store the check date.
     */
    private final boolean userAsked;

    UpdateChecker(int appVersion, boolean userAsked) {
        this.appVersion = appVersion;
        this.userAsked = userAsked;
    }

    public final void run() {
        AppState.checkingUpdate = true;
        UpdateResponseReader reader = new UpdateResponseReader();
        Md5Hasher md5Hasher = new Md5Hasher();
        String userId = ApiHelper.readUserInfo(0);
        try {
            // Takes the text from the fifth character up to the first &D=: for abcd123&D=9 that is
            // 123. If that fails, userId is left as read.
            userId = userId.substring(4, userId.indexOf("&D="));
        } catch (Exception badUserInfo) {
        }
        // The hash covers the salt and the same values sent in the query, in the same order, with
        // 12 as the os value.
        String md5Hash = md5Hasher.hash(
                (new StringBuffer("YOUR_MD5_SALT"))
                        .append(userId).append(ApiHelper.getOemId())
                        .append(appVersion).append(12)
                        .append(ApiHelper.getIdUser() != null ? ApiHelper.getIdUser() : "")
                        .toString());
        String updateUrl =
                "http://update.example/update.aspx?"
                        + "netver=22"
                        + "&model=" + ApiHelper.model
                        + "&userid=" + userId
                        + "&oemid=" + ApiHelper.getOemId()
                        + "&ver=" + appVersion
                        + "&os=" + 12
                        + (ApiHelper.getIdUser() != null ? "&IdUser=" + ApiHelper.getIdUser() : "")
                        + "&MD5=" + md5Hash
                        + "&ipaddr=x"
                        + "&ddnew="+ (AppState.newVersionFlag ? "1":"0");
        // The whole URL is lowercased, including the user id and the hash.
        String fullUrl = updateUrl.toLowerCase();
        new StringBuffer("软件更新:").append(fullUrl).toString();
        MessageBox.show(AppState.messages[14]);

        try {
            Timer guardTimer = new Timer();
            // After 30 000 ms the task aborts the shared fetcher, breaking off a stalled
            // connection.
            guardTimer.schedule(new UpdateTimeoutTask(this), 30000L);
            
            InputStream inputStream = ApiHelper.updateFetcher.fetch(fullUrl, 0L, null, AppState.accessPoint);
            // With no stream the timer is stopped and the failure message shown.
            if (inputStream == null) {
                guardTimer.cancel();
                MessageBox.show(AppState.messages[15]);
                AppState.checkingUpdate = false;
                return;
            }
            // The timeout guards the connection only; it ends with the request so it aborts no later one.
            guardTimer.cancel();
            
            reader.parse(inputStream);
            inputStream.close();
            while (AppState.popups.isShowing()) Thread.sleep(500);
            // The wait loop above polls every 500 ms until no popup is showing, so the result is
            // not shown over another popup.
            UpdateInfo updateInfo = reader.getInfo();
            if (updateInfo != null) {
                // Host and user values from the reply are stored before the error code is looked
                // at, so they are kept even with an error reply.
                ApiHelper.setIdUser(updateInfo.getIdUser());
                ApiHelper.setImgHost(updateInfo.getKgpHost());
                ApiHelper.setKrcHost(updateInfo.getKrcHost());
                // Codes 0 and 2 both keep the update URL and open preset popup 17, and 2 also
                // marks the update as forced; code 1 and unknown codes only show a message, the
                // latter with the server's own text.
                switch (updateInfo.getErrorCode()) {
                    case 1:
                        MessageBox.show(AppState.messages[16]);
                        break;

                    case 2:
                        AppState.forceUpdate = true;
                        AppState.updateUrl = updateInfo.getUpdateUrl();
                        AppState.popups.showPreset(17);
                        break;

                    case 0:
                        AppState.updateUrl = updateInfo.getUpdateUrl();
                        AppState.popups.showPreset(17);
                        break;

                    default:
                        MessageBox.show(updateInfo.getErrorDesc());
                        break;
                }
                if (!userAsked) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so January is stored as 0.
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE);
                    SettingsStore.setUpdate2(year, month, day);
                    AppState.newVersionFlag = false;
                    SettingsStore.resetFlag();
                }
            } else {
                MessageBox.show(AppState.messages[15]);
            }
        } catch (Exception checkError) {
            MessageBox.show(AppState.messages[15]);
            AppState.checkingUpdate = false;
            return;
        }
        AppState.checkingUpdate = false;
    }
}

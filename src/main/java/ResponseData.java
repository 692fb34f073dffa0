/**
 * The notify.aspx reply as NotifyResponseParser reads it: result code and text, user id, the notice
 * title and text, and the notice's button (content url, cmd and label).
 */
public final class ResponseData {
    /**
     * After reset this is -1 until setErrorCode runs; before any reset it is 0.
     */
    private int code;
    private String desc;
    private String userId;
    private String notifyText;
    private String notifyTitle;
    private String contentUrl;
    private String contentCmd;
    private String contentDesc;

    /**
     * Sets the code to -1 and every text field to null, so the object can be filled again from
     * another reply.
     */
    final void reset() {
        code = -1;
        desc = userId = notifyText = notifyTitle = contentUrl = contentCmd = contentDesc = null;
    }

    final void setErrorCode(String val) {
        // Parsed with LyricsResponse.toInt, the same conversion the other reply classes use for
        // their codes.
        code = LyricsResponse.toInt(val);
    }

    final void setErrorDesc(String val) {
        desc = val;
    }

    final void setUserId(String val) {
        userId = val;
    }

    final void setNotifyText(String val) {
        notifyText = val;
    }

    final void setNotifyTitle(String val) {
        notifyTitle = val;
    }

    final void setContentUrl(String val) {
        contentUrl = val;
    }

    final void setContentCmd(String val) {
        contentCmd = val;
    }

    final void setContentDesc(String val) {
        contentDesc = val;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return desc;
    }

    public final String getIdUser() {
        return userId;
    }

    public final String getTitle() {
        return notifyTitle;
    }

    /**
     * The getter names differ from the fields. getBody returns the notice text, getTitle returns
     * the notice title, and getDetail, getAction and getButtonText return the button's url, cmd
     * and label.
     */
    public final String getBody() {
        return notifyText;
    }

    public final String getDetail() {
        return contentUrl;
    }

    public final String getAction() {
        return contentCmd;
    }

    public final String getButtonText() {
        return contentDesc;
    }
}

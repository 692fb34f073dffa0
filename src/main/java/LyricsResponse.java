/**
 * The songkrc.aspx reply as LyricResponseParser reads it: status code and text, the lyric file
 * url, the notice (type 1 show, 2 forced) and the IdUser value.
 */
public final class LyricsResponse {
    private int status;
    private String message;
    private String url;
    private int noticeType;
    private String notice;
    private String idUserValue;

    /**
     * Status becomes -1, the same value toInt gives for a code that is not a number.
     */
    final void clear() {
        status = -1;
        message = null;
        url = null;
        noticeType = 0;
        notice = null;
        idUserValue = null;
    }

    final void setCode(String value) {
        status = toInt(value);
    }

    final void setDesc(String value) {
        message = value;
    }

    final void setKrcUrl(String value) {
        url = value;
    }

    /**
     * The update version becomes the notice type, and the update url becomes the notice text.
     */
    final void setUpdateVersion(String value) {
        noticeType = toInt(value);
    }

    final void setUpdateUrl(String value) {
        notice = value;
    }

    final void setUserId(String value) {
        idUserValue = value;
    }

    public final int getStatus() {
        return status;
    }

    public final String getMessage() {
        return message;
    }

    public final String getUrl() {
        return url;
    }

    public final int getNoticeType() {
        return noticeType;
    }

    public final String getNotice() {
        return notice;
    }

    public final String getIdUserValue() {
        return idUserValue;
    }

    /**
     * The value is trimmed before parsing. Null, empty or non-numeric text all give -1, because
     * any exception is caught.
     */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}

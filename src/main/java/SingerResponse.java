import java.util.Vector;

/**
 * The ImgSinger.aspx reply as SingerResponseParser reads it: result code and text, the singer, the
 * picture links (LinkItem.name = url), the notice (type 1 show, 2 forced) and the IdUser value.
 */
public final class SingerResponse {
    private int result;
    private String message;
    private String singer;
    private Vector links = new Vector();
    private int noticeType;
    private String notice;
    private String userId;

    /**
     * Runs before each parse so a reused object drops the previous links and fields; result stays
     * -1 if no errcode tag arrives.
     */
    final void clear() {
        result = -1;
        message = null;
        singer = null;
        links.removeAllElements();
        noticeType = 0;
        notice = null;
        userId = null;
    }

    final void setErrorCode(String value) {
        result = LyricsResponse.toInt(value);
    }

    final void setErrorDesc(String value) {
        message = value;
    }

    final void setSinger(String value) {
        singer = value;
    }

    // The song name of the reply is not kept.
    final void setSong(String value) {
    }

    /**
     * url and md5 may each be null when the item tag lacks that attribute.
     */
    final void addItem(String url, String md5) {
        links.addElement(new LinkItem(url, md5));
    }

    final void setUpdateValue(String value) {
        noticeType = LyricsResponse.toInt(value);
    }

    final void setUpdateUrl(String value) {
        notice = value;
    }

    final void setIdUser(String value) {
        userId = value;
    }

    public final int getResult() {
        return result;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Returns the singer name; no other description is kept.
     */
    public final String getDescription() {
        return singer;
    }

    public final int getLinkCount() {
        return links.size();
    }

    /**
     * Valid indexes run from 0 to getLinkCount() - 1; others throw ArrayIndexOutOfBoundsException.
     */
    public final LinkItem getLink(int index) {
        return (LinkItem) links.elementAt(index);
    }

    public final int getNoticeType() {
        return noticeType;
    }

    public final String getNotice() {
        return notice;
    }

    public final String getUserId() {
        return userId;
    }
}

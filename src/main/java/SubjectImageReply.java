import java.util.Vector;

/**
 * The ImgSubject.aspx reply as SubjectImageReplyParser reads it: result code, user id, the update notice
 * (type 1 show, 2 forced) and the picture items (LinkItem.name = url).
 */
public final class SubjectImageReply {
    /**
     * Starts at -1, so a reply without an errcode tag matches no result code and downloads
     * nothing.
     */
    int resultCode = -1;
    String userId;
    int updateType;
    String updateText;
    /**
     * Items keep the order of the item tags.
     */
    Vector items = new Vector();

    public final int getResultCode() {
        return resultCode;
    }

    public final String getUserId() {
        return userId;
    }

    public final int getUpdateType() {
        return updateType;
    }

    public final String getUpdateText() {
        return updateText;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final LinkItem getItem(int index) {
        return (LinkItem) items.elementAt(index);
    }
}

import java.util.Vector;

/**
 * The ImgSubject.aspx reply as ConfigParser reads it: result code, user id, the update notice
 * (type 1 show, 2 forced) and the picture items (NamedValue.name = url).
 */
public final class UpdateResponse {
    int resultCode = -1;
    String userId;
    int updateType;
    String updateText;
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

    public final NamedValue getItem(int index) {
        return (NamedValue) items.elementAt(index);
    }
}

/**
 * The server.aspx reply as ServerResponseParser reads it: result code (0 ok, 100 server notice) and text,
 * user id, the picture and lyrics hosts, and the notice text.
 */
public final class XmlServerResult {
    /**
     * Starts at -1, so a reply without a result code matches neither 0 nor 100.
     */
    int code = -1;
    String message;
    String idUser;
    String imgHost;
    String krcHost;
    String notice;

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public final String getIdUser() {
        return idUser;
    }

    public final String getImgHost() {
        return imgHost;
    }

    public final String getKrcHost() {
        return krcHost;
    }

    public final String getNotice() {
        return notice;
    }
}

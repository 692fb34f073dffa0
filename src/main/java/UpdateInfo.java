/**
 * The update.aspx reply as UpdateResponseReader reads it: result code (0 update offered, 1 up to
 * date, 2 forced) and text, download URL, user id, and the picture and lyrics hosts.
 */
public final class UpdateInfo {
    /**
     * Every field keeps its last value until reset() or a setter changes it.
     */
    private int errorCode;
    private String errorDesc;
    private String updateUrl;
    private String idUser;
    private String kgpHost;
    private String krcHost;

    /**
     * Call before reading a new reply. A new instance holds error code 0, which reads as an update
     * offered, until reset sets -1.
     */
    final void reset() {
        errorCode = -1;
        errorDesc = updateUrl = idUser = kgpHost = krcHost = null;
    }

    final void setErrorCode(String val) {
        errorCode = LyricsResponse.toInt(val);
    }

    final void setErrorDesc(String val) {
        errorDesc = val;
    }

    final void setUpdateUrl(String val) {
        updateUrl = val;
    }

    final void setIdUser(String val) {
        idUser = val;
    }

    final void setKgpHost(String val) {
        kgpHost = val;
    }

    final void setKrcHost(String val) {
        krcHost = val;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorDesc() {
        return errorDesc;
    }

    public final String getUpdateUrl() {
        return updateUrl;
    }

    public final String getIdUser() {
        return idUser;
    }

    public final String getKgpHost() {
        return kgpHost;
    }

    public final String getKrcHost() {
        return krcHost;
    }
}

/*
 * Holds the reply fields for a splash logo: codes, reply text, logo id, picture URL and the first
 * and last day. It can be turned into a byte array with toBytes and rebuilt with fromBytes, for
 * example to store it between runs. Both methods use the same fixed field order, so changing one
 * means changing the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SplashLogoInfo {
    private String replyCode;
    private String ddnewValue;
    private String logoId;
    private String pictureUrl;
    private String replyText;
    private String firstDay;
    private String lastDay;

    /**
     * Every field starts as an empty string, not null.
     */
    public SplashLogoInfo() {
        reset();
    }

    final void reset() {
        replyCode = "";
        ddnewValue = "";
        logoId = "";
        pictureUrl = "";
        replyText = "";
        firstDay = "";
        lastDay = "";
    }

    public final void setReplyCode(String replyCode) {
        this.replyCode = replyCode;
    }

    public final void setDdnewValue(String ddnewValue) {
        this.ddnewValue = ddnewValue;
    }

    public final String getLogoId() {
        return logoId;
    }

    public final void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public final String getPictureUrl() {
        return pictureUrl;
    }

    public final void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public final void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public final String getFirstDay() {
        return firstDay;
    }

    public final void setFirstDay(String firstDay) {
        this.firstDay = firstDay;
    }

    public final String getLastDay() {
        return lastDay;
    }

    public final void setLastDay(String lastDay) {
        this.lastDay = lastDay;
    }

    /**
     * Fields are written as length-prefixed modified UTF-8 in a fixed order that differs from
     * declaration order. Returns null if writing fails, for example on a string longer than 65535
     * encoded bytes.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;

        try {
            dos.writeUTF(replyCode);
            dos.writeUTF(ddnewValue);
            dos.writeUTF(replyText);
            dos.writeUTF(logoId);
            dos.writeUTF(pictureUrl);
            dos.writeUTF(firstDay);
            dos.writeUTF(lastDay);

            bytes = baos.toByteArray();

            baos.close();
            dos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return bytes;
    }

    /**
     * Reading stops at the first failure, and fields not yet read keep the constructor's empty
     * strings. For example, data ending after logoId leaves pictureUrl, firstDay and lastDay
     * empty.
     */
    public static SplashLogoInfo fromBytes(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        SplashLogoInfo info = new SplashLogoInfo();

        try {
            info.replyCode = dis.readUTF();
            info.ddnewValue = dis.readUTF();
            info.replyText = dis.readUTF();
            info.logoId = dis.readUTF();
            info.pictureUrl = dis.readUTF();
            info.firstDay = dis.readUTF();
            info.lastDay = dis.readUTF();

            bais.close();
            dis.close();
        } catch (IOException ex) {
        }

        return info;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SplashLogoInfo {
    private String userName;
    private String sessionKey;
    private String avatarUrl;
    private String nickName;
    private String email;
    private String phone;
    private String region;

    public SplashLogoInfo() {
        reset();
    }

    final void reset() {
        userName = "";
        sessionKey = "";
        avatarUrl = "";
        nickName = "";
        email = "";
        phone = "";
        region = "";
    }

    public final void setUserName(String name) {
        userName = name;
    }

    public final void setSessionKey(String key) {
        sessionKey = key;
    }

    public final String getAvatarUrl() {
        return avatarUrl;
    }

    public final void setAvatarUrl(String url) {
        avatarUrl = url;
    }

    public final String getNickName() {
        return nickName;
    }

    public final void setNickName(String name) {
        nickName = name;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getRegion() {
        return region;
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] bytes = null;

        try {
            dos.writeUTF(userName);
            dos.writeUTF(sessionKey);
            dos.writeUTF(email);
            dos.writeUTF(avatarUrl);
            dos.writeUTF(nickName);
            dos.writeUTF(phone);
            dos.writeUTF(region);

            bytes = baos.toByteArray();

            baos.close();
            dos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return bytes;
    }

    public static SplashLogoInfo fromBytes(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        SplashLogoInfo info = new SplashLogoInfo();

        try {
            info.userName = dis.readUTF();
            info.sessionKey = dis.readUTF();
            info.email = dis.readUTF();
            info.avatarUrl = dis.readUTF();
            info.nickName = dis.readUTF();
            info.phone = dis.readUTF();
            info.region = dis.readUTF();

            bais.close();
            dis.close();
        } catch (IOException ex) {
        }

        return info;
    }
}

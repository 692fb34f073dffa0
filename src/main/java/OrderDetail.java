/**
 * The item detail / price reply as OrderResponseParser fills it (errcode, orderinfo and msg).
 */
public class OrderDetail {
    public String errCode;
    public String errDesc;
    public String serviceId;
    public String message;
    public String url;
    public String format;
    public String price;
    public String explain;
    public String songName;
    public String singerName;
    public String downloadAddress;
    public String wapPath;
    public int size;
    public int fullScreen;
    public int msgCode;
    public String status;
    public long duration;

    /**
     * Clears the text fields to null and size, fullScreen and msgCode to zero. status and duration
     * keep their values, so an object reused for a new reply shows the old ones until they are set
     * again.
     */
    public void reset() {
        this.errCode = null;
        this.errDesc = null;
        this.serviceId = null;
        this.message = null;
        this.url = null;
        this.format = null;
        this.price = null;
        this.explain = null;
        this.songName = null;
        this.singerName = null;
        this.downloadAddress = null;
        this.wapPath = null;
        this.size = 0;
        this.fullScreen = 0;
        this.msgCode = 0;
    }
}

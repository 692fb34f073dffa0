/**
 * The stream detail reply as SongInfoParser fills it.
 */
public class OrderResult {
    /**
     * Every field stays null until the parser sets it.
     */
    public String returnCode;
    public String returnDesc;
    public String songName;
    public String singerName;
    public String price;
    public String validDate;
    public String orderAddress;
    public String climaxMp3OrderAddress;
    public String wapPath;
}

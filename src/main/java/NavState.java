/**
 * One browsing step of the shop: which list (cache file and server URL) and the view state saved
 * when leaving it.
 */
public class NavState {
    public int level;
    public String cacheDir;
    public String id;
    public String version;
    public String baseUrl;
    public String title;
    public int sectionIndex;
    public int viewState;
    public int focusIndex;
    public int scrollValue;
    public int pageStart;
    public boolean pending;

    public String getCachePath() {
        // cacheDir is joined to id with nothing between them, so cacheDir must already end in a
        // path separator.
        return this.cacheDir + this.id + ".xml";
    }

    /**
     * The list URL from item offset on, one server page (10 items) long.
     */
    public String buildUrl(int offset) {
        // baseUrl must already end in '?' or '&'. For example, offset 20 gives baseUrl +
        // "targetid=<id>&start=20&num=10".
        return this.baseUrl + "targetid=" + this.id + "&start=" + offset + "&num=" + 10;
    }
}

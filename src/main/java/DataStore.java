/*
 * Holds the recommendation categories with their link titles and URLs, filled either from the copy
 * kept in record store "links" (load) or from a network fetch (update). Both paths go through
 * parse, which builds new vectors and swaps them in only when the XML reads through and the links
 * status is 0, so a bad reply leaves the previous lists in place. update writes the raw reply to
 * record 1 only after it has parsed. cancel sets a flag that update checks once the fetch returns,
 * and close disconnects the fetcher.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The recommendations page's lists: categories, each with link titles ("title:subtitle") and URLs,
 * from Links.aspx (<links status version><category name><link title url/>...</category></links>,
 * status 0 = ok). The last good reply is kept in the record store "links" (record 1).
 */
public final class DataStore {
    private HttpFetcher fetcher = new HttpFetcher();
    private boolean cancelled;
    private String[] categories = new String[0];
    private Vector titles = new Vector();
    private Vector urls = new Vector();

    /** Reads the kept list; false when there is none. */
    public final boolean load() {
        try {
            RecordStore store = RecordStore.openRecordStore("links", true);
            // Only record 1 is used; an empty store gives null data and so false.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data != null && parse(data);
        } catch (Exception e) {
            return false;
        }
    }

    /** Fetches the list from the network; a good reply replaces the kept one. */
    public final boolean update() {
        // The flag is reset on each call, so a cancel made before update starts has no effect.
        cancelled = false;
        try {
            fetcher.fetch("http://mkg.musichost.example/Links.aspx", AppState.accessPoint);
            byte[] data = fetcher.getData();
            // The flag is checked only after the fetch returns, so a cancelled reply is dropped
            // even when it loaded.
            if (cancelled || !fetcher.isLoaded() || data == null || !parse(data)) {
                return false;
            }
            RecordStore store = RecordStore.openRecordStore("links", true);
            // On the first save the store is new and addRecord creates record 1, which later saves
            // overwrite.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The fetcher's data is cleared on every path, including failures.
            fetcher.clear();
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    public final void close() {
        fetcher.disconnect();
    }

    private boolean parse(byte[] data) {
        Vector names = new Vector(), t = new Vector(), u = new Vector();
        boolean ok = false;
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new ByteArrayInputStream(data), "UTF-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                // Tag names are compared in lower case, so "Links" and "LINK" match too.
                String tag = parser.getName().toLowerCase();
                if (tag.equals("links")) {
                    // A missing status or any value but "0" makes the whole reply fail, even if
                    // categories follow.
                    ok = "0".equals(attr(parser, "status"));
                } else if (tag.equals("category")) {
                    // A link tag seen before any category is ignored by the branch below.
                    names.addElement(attr(parser, "name"));
                    t.addElement(new Vector());
                    u.addElement(new Vector());
                } else if (tag.equals("link") && names.size() > 0) {
                    ((Vector) t.lastElement()).addElement(attr(parser, "title"));
                    ((Vector) u.lastElement()).addElement(attr(parser, "url"));
                }
            }
        } catch (Exception e) {
            return false;
        }
        if (!ok) {
            return false;
        }
        // Each category's Vectors are replaced in place by String arrays, so getTitles and getUrls
        // can cast their elements.
        String[] c = new String[names.size()];
        names.copyInto(c);
        for (int i = 0; i < c.length; i++) {
            t.setElementAt(toArray((Vector) t.elementAt(i)), i);
            u.setElementAt(toArray((Vector) u.elementAt(i)), i);
        }
        titles = t;
        urls = u;
        categories = c;
        return true;
    }

    private static String attr(KXmlParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Attribute names are lowered before comparison, so the name argument must be given in
            // lower case.
            if (parser.getAttributeName(i).toLowerCase().equals(name)) {
                return parser.getAttributeValue(i);
            }
        }
        // A missing attribute yields null, so category names, titles or URLs can be null.
        return null;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public final String[] getCategories() {
        return categories;
    }

    public final String[] getTitles(int category) {
        // An out-of-range index gives null instead of throwing: with 3 categories, getTitles(3)
        // and getTitles(-1) both return null.
        return category >= 0 && category < titles.size() ? (String[]) titles.elementAt(category) : null;
    }

    public final String[] getUrls(int category) {
        return category >= 0 && category < urls.size() ? (String[]) urls.elementAt(category) : null;
    }
}

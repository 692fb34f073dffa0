/*
 * Exercises the page view and its fetch and parse helpers. The class setup points the HTTP proxy
 * properties at a local server on a free port and sets the access point, so the page test loads
 * its linked pages from there. Two helper servers built on raw sockets send a redirect to itself
 * and a body shorter than its declared length. The remaining tests call TextUtil directly for
 * encoding detection and tokens, URL resolution and hex entities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The built-in browser's page: layout of text, a form field and a link; following it, back. */
public class BrowserPageTest {
    @BeforeClass
    public static void setUp() throws Exception {
        StartupServicesTest.device();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + StandInServer.start(0));
        AppState.accessPoint = 1;
    }

    @AfterClass
    public static void tearDown() {
        StandInServer.stop();
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about five seconds, while state is 1, then
     * requires state 0; a load still running or ending in another state fails the test.
     */
    private static void waitLoaded(PageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.state == 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, view.state);
    }

    @Test
    public void pageWithFieldAndLink() throws Exception {
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card id=\"s\" title=\"\u641c\u7d22\">\n"
                + "<p>\u6b4c\u540d\uff1a<input name=\"k\" value=\"\u591c\u7a7a\" maxlength=\"10\"/>\n"
                + "<select name=\"t\"><option value=\"1\">\u94c3\u58f0</option><option value=\"2\">\u5f69\u94c3</option></select>\n"
                + "<a href=\"Info.aspx?k=$(k)&amp;t=$(t)\">\u67e5\u627e</a></p></card></wml>";
        PageView view = new PageView(null, null);
        // The input field's expected width of 236, asserted below, is 4 less than this 240-pixel
        // width.
        view.setBounds(0, 25, 240, 270);
        // The page is laid out from the tokens that detectEncoding and readTokens make from its
        // UTF-8 bytes; the card title becomes activeRow's text.
        view.layout(TextUtil.readTokens(TextUtil.detectEncoding(new ByteArrayInputStream(page.getBytes("UTF-8")), null)));
        assertEquals("\u641c\u7d22", view.activeRow.text);
        assertEquals(4, view.rows.size());
        // Rows stack with a 2-pixel gap: the input starts one line, font height plus 2, below the
        // label at y 2, and each later row starts at the previous row's y plus its height plus 2.
        int line = PageView.fontHeight + 2;
        PageView.Row label = (PageView.Row) view.rows.elementAt(0);
        PageView.Row input = (PageView.Row) view.rows.elementAt(1);
        PageView.Row select = (PageView.Row) view.rows.elementAt(2);
        PageView.Row link = (PageView.Row) view.rows.elementAt(3);
        assertEquals("\u6b4c\u540d\uff1a", label.text);
        assertEquals(2 + line, input.y);
        assertEquals("\u591c\u7a7a", ((InputField) input.field).text);
        assertEquals(236, input.field.width);
        // The select has no selected option, so it takes the first option's value.
        assertEquals("1", ((SelectField) select.field).value);
        assertEquals(input.y + input.h + 2, select.y);
        assertEquals("\u67e5\u627e", link.text);
        assertEquals(select.y + select.h + 2, link.y);
        assertEquals(0, view.focus);

        // Each -2 press moves focus one focusable item on, from the input (0) past the select (1)
        // to the link (2); -5 then follows the focused link.
        view.handleKey(-2);
        view.handleKey(-2);
        assertEquals(2, view.focus);
        // The href is relative, so pageUrl is set first as its base; $(k) and $(t) are replaced by
        // the current field values and &amp; becomes &, giving the URL asserted after the load.
        view.pageUrl = "http://3g.portal.example/info/search.aspx";
        view.handleKey(-5);
        waitLoaded(view);
        assertEquals("http://3g.portal.example/info/Info.aspx?k=\u591c\u7a7a&t=1", view.pageUrl);
        assertEquals("\u64ad\u653e\u5668\u8d44\u8baf", view.activeRow.text);

        view.openUrl("http://mobile.music.example/");
        waitLoaded(view);
        assertEquals("\u97f3\u4e50\u9996\u9875", view.activeRow.text);
        assertTrue(((PageView.Row) view.rows.elementAt(1)).href.endsWith("Musiconline.aspx"));
        // back() must return to the page shown before the last openUrl, so its title has to match
        // again.
        view.back();
        waitLoaded(view);
        assertEquals("\u64ad\u653e\u5668\u8d44\u8baf", view.activeRow.text);
    }

    /** A local server that gives every connection the same raw reply (and closes it); returns its port. */
    private static int rawServer(final String reply) throws Exception {
        // Port 0 lets the system pick a free port; the socket listens on loopback only.
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        // One read of up to 4096 bytes takes in the request without parsing it;
                        // every request gets the same reply.
                        s.getInputStream().read(new byte[4096]);
                        OutputStream out = s.getOutputStream();
                        // $PORT becomes this server's own port, so a Location header can point
                        // back at the same server.
                        out.write(reply.replace("$PORT", "" + server.getLocalPort()).getBytes("UTF-8"));
                        out.flush();
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        // As a daemon the thread does not keep the JVM alive; its loop ends only when accept or a
        // write throws.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * The timeout makes the test fail instead of hanging if redirects were followed for ever.
     */
    @Test(timeout = 20000)
    public void endlessRedirectsAndShortBodyEnd() throws Exception {
        int loop = rawServer("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:$PORT/loop.aspx\r\nContent-Length: 0\r\n\r\n");
        assertEquals(1, new PageFetcher(null).connect("http://127.0.0.1:" + loop + "/loop.aspx", 1, false, null));
        int shortBody = rawServer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789");
        PageFetcher fetcher = new PageFetcher(null);
        assertEquals(0, fetcher.connect("http://127.0.0.1:" + shortBody + "/page.aspx", 1, false, null));
        // Only 10 of the 100 declared bytes arrive before the connection closes, and readBody must
        // give null, not the partial body.
        assertNull(fetcher.readBody());
    }

    @Test
    public void pageWithoutDeclarationKeepsItsStart() throws Exception {
        java.util.Vector tokens = TextUtil.readTokens(TextUtil.detectEncoding(
                new ByteArrayInputStream("<p>\u4e2d\u6587</p>".getBytes("UTF-8")), null));
        // With no XML declaration the first tag still comes back whole, and exactly three tokens
        // result: open tag, text, close tag.
        assertEquals("<p>", tokens.elementAt(0));
        assertEquals("\u4e2d\u6587", tokens.elementAt(1));
        assertEquals(3, tokens.size());
    }

    @Test
    public void linksResolveAgainstDeepAndBareBases() {
        // A path starting with "/" replaces the base's whole path however deep it is; a bare name
        // against a base with no path is joined to the host with a "/".
        assertEquals("http://h.example/d.wml", TextUtil.resolveUrl("http://h.example/a/b/c.wml", "/d.wml"));
        assertEquals("http://h.example/x/d.wml", TextUtil.resolveUrl("http://h.example/a/b/c.wml", "/x/d.wml"));
        assertEquals("https://h.example/d.wml", TextUtil.resolveUrl("https://h.example", "d.wml"));
    }

    @Test
    public void hexEntitiesOfAnyLength() {
        // Entities of two, four and five hex digits decode, the five-digit one to a surrogate
        // pair; one with non-hex digits stays as plain text.
        assertEquals("A\u4e2d\ud83d\ude00 &#xGHIJ;", TextUtil.decodeHexEntities("&#x41;&#x4e2d;&#x1F600; &#xGHIJ;"));
    }
}

/*
 * Makes one HTTP request for a page, either directly or through a WAP gateway, follows redirects,
 * and keeps the open connection so the caller can read the body afterwards. Callers set headers
 * and method with addHeader and setMethod, call connect, then readBody, openInputStream or
 * getContentLength, and finally close; all of these share the single connection field. connect
 * returns 0 on a 200 or 206 reply, 1 for other replies or a redirect it stops following, and 3 to
 * 6 for exceptions. A redirect to a file download is not fetched but handed to the owning
 * PageView.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PageFetcher {
    /**
     * Extra request headers as two-element {name, value} arrays, sent on every connect in
     * insertion order.
     */
    private Vector headers;
    private String method;
    private HttpConnection connection;
    /**
     * Last HTTP status read by connect; -1 until a reply arrives.
     */
    private int responseCode;
    private PageView owner;

    public PageFetcher(PageView owner) {
        headers = new Vector();
        method = "GET";
        responseCode = -1;
        connection = null;
        this.owner = owner;
    }

    public final int connect(String url, int mode, boolean proxy, byte[] body) {
        int errorCode;
        int redirects = 0;
        try {  
            while (true) {
                if (mode == 1) {
                    // Mode 3 is Connector.READ_WRITE, which a POST body needs; the true flag asks
                    // for timeout exceptions.
                    connection = (HttpConnection) Connector.open(url, 3, true);
                    if (connection == null) {
                        return 1;
                    }
                    connection.setRequestMethod(method);
                    for (int i = 0; i < headers.size(); i++) {
                        String[] header = (String[]) headers.elementAt(i);
                        connection.setRequestProperty(header[0], header[1]);
                    }
                    connection.setRequestProperty("Accept", "*/*");
                } else {
                    // go through the WAP gateway, passing the real host in X-Online-Host
                    String path = "";
                    int hostStart = url.indexOf("://") + 3;
                    int slash;
                    String host;
                    if ((slash = url.indexOf('/', hostStart)) == -1) {
                        host = url.substring(hostStart);
                    } else {
                        host = url.substring(hostStart, slash);
                        path = url.substring(slash + 1);
                    }
                    // Only the path and query of url go into the opened URL; its scheme and host
                    // are dropped here.
                    connection = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80/").append(path).toString(), 3, true);
                    if (connection == null) {
                        return 1;
                    }
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("X-Online-Host", host);
                    connection.setRequestProperty("Accept", "*/*");
                    for (int i = 0; i < headers.size(); i++) {
                        String[] header = (String[]) headers.elementAt(i);
                        connection.setRequestProperty(header[0], header[1]);
                    }
                }
                // The body has to be written before getResponseCode, which sends the request and
                // ends the setup phase; a write error is only printed and the request still goes
                // ahead.
                if (method.equals("POST") && body != null) {
                    if (connection != null) {
                        try {
                            OutputStream outputstream = connection.openOutputStream();
                            outputstream.write(body);
                            outputstream.flush();
                            outputstream.close();
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                        }
                    }
                }
                responseCode = connection.getResponseCode();
                System.out.println(new StringBuffer("ResponseCode:").append(responseCode).toString());
                // 206 counts as success too, so a partial-content reply is read like a full one.
                if (responseCode == 200 || responseCode == 206) {
                    break;
                }
                // Any status other than success or 301/302 ends the attempt with 1.
                if (responseCode != 302 && responseCode != 301) {
                    if (responseCode == 500) {
                        return 1;
                    }
                    connection.close();
                    connection = null;
                    return 1;
                }
                String redirectUrl = connection.getHeaderField("location");
                System.out.println(new StringBuffer("newURL = ").append(redirectUrl).toString());
                System.out.println(new StringBuffer("url = ").append(url).toString());
                // The Location value is URL-encoded, resolved against the current URL so relative
                // targets work, then hex entities are decoded; the result is the url for the next
                // pass.
                url = TextUtil.decodeHexEntities(TextUtil.resolveUrl(url, AppUtils.urlEncode(redirectUrl)));
                System.out.println(new StringBuffer("302:").append(url).toString());
                connection.close();
                connection = null;
                String redirectPath = url.substring(0, url.indexOf('?') == -1 ? url.length() : url.indexOf('?'));
                System.out.println(new StringBuffer("temporaryUrl = ").append(redirectPath).toString());
                if (!redirectPath.endsWith(".jad") && !redirectPath.endsWith(".jar") && !redirectPath.endsWith(".sisx") && !redirectPath.endsWith(".mp3") && !redirectPath.endsWith(".zip") && !redirectPath.endsWith(".sis")) {
                    if (owner != null) {
                        // The owner's page URL tracks the latest redirect target.
                        owner.pageUrl = url;
                    }
                    // a redirect cycle or an endless chain of redirects ends after five hops
                    if (++redirects > 5) {
                        return 1;
                    }
                    continue;
                }
                // Download targets are not fetched; the owner gets the URL with status 0 and the
                // pending flag set, and connect returns 1 with no connection open.
                if (owner != null) {
                    owner.downloadUrl = url;
                    owner.downloadStatus = 0;
                    owner.downloadPending = true;
                }
                return 1;
            }
            // On success the connection stays open for readBody or openInputStream.
            String s1 = connection.getHeaderField("Content-Type");
            System.out.println(new StringBuffer("Content-Type:").append(s1).toString());
            return 0;
        }catch(ConnectionNotFoundException _ex) {
            errorCode = 3;
        }catch(NullPointerException _ex) {
            errorCode = 4;
        }catch(SecurityException _ex) {
            errorCode = 5;
        }catch(Exception exception) {
            errorCode = 6;
        }
        return errorCode;
    }

    public final void addHeader(String s, String s1) {
        headers.addElement(new String[]{s, s1});
    }

    public final void setMethod(String s) {
        method = s;
    }

    /**
     * If close throws, the field keeps the old connection.
     */
    public final void close() {
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
    }

    public final InputStream openInputStream() {
        InputStream inputstream = null;
        if (connection != null) {
            try {
                inputstream = connection.openInputStream();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        return inputstream;
    }

    /**
     * The declared length picks the strategy: a known length is read into an array of exactly that
     * size, while an unknown one (-1) is gathered in 1 KB chunks.
     */
    public final byte[] readBody() {
        byte responseBody[];
        responseBody = null;
        if (connection != null) {
            try {
                int bodyLength;
                InputStream inputstream;
                inputstream = openInputStream();
                bodyLength = (int) connection.getLength();

                // 长度>=0,
                if(bodyLength>=0){
                    responseBody = new byte[bodyLength];
                    int i;
                    int n = 0;
                    // read may return fewer bytes than asked, so i advances by n until the array
                    // is full or read returns -1; 100 bytes arriving as 60 then 40 take i through
                    // 0, 60, 100.
                    for (i = 0; i < bodyLength && (n = inputstream.read(responseBody, i, bodyLength - i)) >= 0; i += n);
                    // a stream that ends before the declared length gives no body
                    if (i < bodyLength) {
                        responseBody = null;
                    }
                }else{
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte copyBuffer[] = new byte[1024];
                    int readLen = 0;
                    // Chunks are appended until read returns -1; a read of 0 appends nothing and
                    // the loop goes on.
                    while (readLen != -1) {
                        readLen = inputstream.read(copyBuffer);
                        if (readLen > 0) {
                            os.write(copyBuffer, 0, readLen);
                        }
                    }
                    responseBody = os.toByteArray();
                   os.close();
                }

                // Only the stream is closed; the connection stays open until close is called.
                inputstream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return responseBody;
    }

    /**
     * Declared length of the reply, or -1 when there is no connection or the server sent none.
     */
    public final long getContentLength() {
        long l = -1L;
        if (connection != null)
            l = connection.getLength();
        return l;
    }
}

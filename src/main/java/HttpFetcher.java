/*
 * Performs HTTP GET requests either straight to the URL or through a fixed gateway host that
 * receives the real host in an X-Online-Host header. fetch(url, mode) buffers a whole response of
 * at most 900001 bytes into data and sets loaded only at the end, so callers check isLoaded before
 * getData and call clear afterwards. The range and stream methods instead hand back an InputStream
 * for the caller to read and close. All request methods share the connection field c, are
 * synchronized, follow up to five 302 redirects and close c before returning. disconnect is not
 * synchronized, so a timer task can close c while a request method is running.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP协议
 */
public final class HttpFetcher {

    /**
     * Each request method closes and nulls this before opening a new connection, and again in its
     * finally block.
     */
    private HttpConnection c = null;

    /**
     * Cap on bytes buffered by fetch: a larger declared Content-Length is cut to this, and a body
     * without a length stops being read here.
     */
    private static final int MAX_FETCH_LENGTH = 900001;

    /**
     * Filled only by fetch(url, mode); null before any fetch and after clear.
     */
    private byte[] data;

    /**
     * Reset at the start of each fetch and by clear, and set true only on the last line of fetch,
     * after the body was read without an exception.
     */
    private boolean loaded = false;

    public HttpFetcher() {

    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final byte[] getData() {
        return data;
    }

    public final void clear() {
        data = null;
        loaded = false;
    }

    /**
     * Close errors are printed rather than thrown, and c is nulled even when close fails.
     */
    public final void disconnect() {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException _ex) {
            _ex.printStackTrace();
        } finally {
            c = null;
        }
    }

    public final void abort() {
        disconnect();
    }

    public final void closeConnection() {
        disconnect();
    }

    /**
     * Delegates to openRangeStream, exactly as the openStream overload with an offset does.
     */
    public final InputStream fetch(String url, long offset, int[] lengthHolder, int connectMode) throws IOException {
        return openRangeStream(url, offset, lengthHolder, connectMode);
    }

    public final InputStream openStream(String url, long offset, int[] lengthHolder, int connectMode) throws IOException {
        return openRangeStream(url, offset, lengthHolder, connectMode);
    }

    /**
     * 获取服务器数据
     */
    public final synchronized void fetch(String url, int connectMode) throws IOException {
        // Encoded here and again after each redirect, because the Location value replaces the URL.
        url = AppUtils.urlEncode(url);
        InputStream in = null;
        loaded = false;
        data = null;

        int length = 0;
        try {
            // connectTries allows two attempts, and a redirect decrements it so it is not counted;
            // redirects caps the redirects followed. Example: 302, 302, then 200 takes three
            // passes and leaves connectTries at 0. A sixth 302 fails the redirects++ < 5 test and
            // lands in the final else.
            int connectTries = 0;
            int redirects = 0;
            // 支持302重定向跳转（最多跟随5次，重定向成环时结束）
            while (connectTries < 2) {
                if (c != null) {
                    c.close();
                    c = null;
                }
                // Mode 1 opens the URL itself; other modes send only the path to the gateway and
                // pass the original host as a header.
                if (connectMode == 1) {
                    c = (HttpConnection) Connector.open(url, Connector.READ);
                    if (c == null)
                        return;
                } else {

                    // Splits the URL at the first slash after the scheme. Without such a slash,
                    // indexOf gives -1 and substring throws, which the Throwable catch turns into
                    // an unloaded return.
                    int hostBegin = url.indexOf("://") + 3;
                    int pathSlash = url.indexOf('/', hostBegin);
                    String host = url.substring(hostBegin, pathSlash);

                    String path = url.substring(pathSlash + 1);
                    c = (HttpConnection) Connector.open("http://10.0.0.172/"
                            + path, Connector.READ);
                    if (c == null)
                        return;
                    c.setRequestProperty("X-Online-Host", host);
                }
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestMethod(HttpConnection.GET);
                // Asks only for bytes 0 through 900000, that is 900001 bytes, matching
                // MAX_FETCH_LENGTH.
                c.setRequestProperty("Range", "bytes=0-900000");
                c.setRequestProperty("Accept", "*" + "/" + "*");
                c.setRequestProperty("Connection", "close");

                // A 200 or 206 whose Content-Type passes the check leaves the loop with c still
                // open. A rejected type closes c and counts as a used try.
                if (c.getResponseCode() == HttpConnection.HTTP_OK
                        || c.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                    String mimeType = c.getHeaderField("Content-Type");
                    if (mimeType != null && (mimeType.startsWith("")
                            || mimeType.startsWith("text/html"))) {
                        c.close();
                        c = null;
                    } else {
                        break;
                    }
                } else if (c.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && redirects++ < 5) {
                    // A missing location header makes temp null, so indexOf throws and the catch
                    // returns with loaded false.
                    String temp = c.getHeaderField("location");
                    if (temp.indexOf("http://") != -1) {
                        url = temp;
                    } else {
                        url = "" + temp;
                    }
                    url = AppUtils.urlEncode(url);
                    connectTries--;//重定向进行下次链接不算超过次数，但最多5次
                } else {
                    // Any other status, or a redirect past the limit, leaves c null, so nothing is
                    // read below.
                    c.close();
                    c = null;
                    break;
                }
                connectTries++;
            }

            // The stream and the length are taken before c is closed. The Generic Connection
            // Framework keeps the connection alive until its open streams are closed, so the
            // stream stays readable.
            if (c != null) {
                in = c.openInputStream();
                length = (int) c.getLength();
                c.close();
                c = null;
            }
            if (in == null) {
                return;
            }

            // Example: a declared length of 1000000 becomes 900001, and only that many bytes are
            // read.
            if (length > MAX_FETCH_LENGTH) {
                length = MAX_FETCH_LENGTH;
            }
            // A length of exactly 0 skips both branches, so fetch ends with loaded true and data
            // still null.
            if (length > 0) {
                int byteOffset = 0;
                int bytesRead = 0;
                data = new byte[length];
                // read may return fewer bytes than requested, so this loops until the buffer is
                // full or read returns -1.
                while (byteOffset != length && bytesRead != -1) {
                    bytesRead = in.read(data, byteOffset, length - byteOffset);
                    byteOffset += bytesRead;
                }
                if (bytesRead == -1) {
                    // 数据比Content-Length短（连接中断），不算加载成功
                    data = null;
                    in.close();
                    return;
                }
            } else if (length < 0) {
                // 没有Content-Length时读到流结束
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int bytesRead;
                // Reads at most 1024 bytes at a time and never more than the room left under the
                // cap. Example: with 900000 bytes buffered, the next read asks for 1 byte and the
                // loop then stops.
                while (out.size() < MAX_FETCH_LENGTH
                        && (bytesRead = in.read(buf, 0, Math.min(buf.length, MAX_FETCH_LENGTH - out.size()))) != -1) {
                    out.write(buf, 0, bytesRead);
                }
                data = out.toByteArray();
            }
            in.close();
        } catch (ConnectionNotFoundException _ex) {
            // Each catch returns before loaded is set, so any failure leaves loaded false; the
            // finally block still closes c.
            String ss = url + "无法链接到服务器!" + _ex.toString();
            return;
        } catch (NullPointerException _ex) {
            String ss = "" + _ex.toString();
            return;
        } catch (SecurityException _ex) {
            String ss = "联网操作被终止" + _ex.toString();
            return;
        } catch (Throwable th) {
            String ss = url + "" + th.toString();
            return;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        loaded = true;
    }

    /**
     * 从指定偏移处打开输入流
     */
    public final synchronized InputStream openRangeStream(String url, long offset, int[] lengthHolder, int connectMode) throws IOException {
        // Same connect, gateway and redirect loop as fetch, but it requests from offset to the end
        // and returns the open stream instead of buffering it. When lengthHolder is given, its
        // first slot receives the response length, which is -1 if the length is unknown.
        url = AppUtils.urlEncode(url);
        InputStream in = null;
        try {
            int connectTries = 0;
            int redirects = 0;
            while (connectTries < 2) {
                if (c != null) {
                    c.close();
                    c = null;
                }
                if (connectMode == 1) {
                    c = (HttpConnection) Connector.open(url, Connector.READ);
                    if (c == null)
                        return null;
                } else {
                    int hostBegin = url.indexOf("://") + 3;
                    int pathSlash = url.indexOf('/', hostBegin);
                    String host = url.substring(hostBegin, pathSlash);

                    String path = url.substring(pathSlash + 1);
                    // Unlike fetch, this open uses the default read-write mode.
                    c = (HttpConnection) Connector.open("http://10.0.0.172/"
                            + path);
                    if (c == null)
                        return null;
                    c.setRequestProperty("X-Online-Host", host);
                }
                c.setRequestProperty("Cache-Control", "no-cache");
                // An open-ended range such as bytes=4096- lets a caller resume. A 200 reply
                // carrying the whole body is accepted too.
                c.setRequestProperty("Range", "bytes=" + offset + "-");
                c.setRequestProperty("Accept", "*" + "/" + "*");
                c.setRequestProperty("Connection", "close");

                if (c.getResponseCode() == HttpConnection.HTTP_OK
                        || c.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                    String mimeType = c.getHeaderField("Content-Type");
                    if (mimeType != null
                            && (mimeType.startsWith(""))) {
                        c.close();
                        c = null;
                    } else {
                        break;
                    }
                } else if (c.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && redirects++ < 5) {
                    String temp = c.getHeaderField("location");
                    if (temp.indexOf("http://") != -1) {
                        url = temp;
                    } else {
                        url = "" + temp;
                    }
                    url = AppUtils.urlEncode(url);
                    connectTries--;
                } else {
                    c.close();
                    c = null;
                    break;
                }
                connectTries++;
            }

            // Closing c hands the stream over to the caller, who must close it.
            if (c != null) {
                in = c.openInputStream();
                if (lengthHolder != null) {
                    lengthHolder[0] = (int) c.getLength();
                }
                c.close();
                c = null;
            }
            return in;
        } catch (ConnectionNotFoundException _ex) {
            String ss = url + "无法链接到服务器!" + _ex.toString();
            return in;
        } catch (NullPointerException _ex) {
            String ss = "" + _ex.toString();
            return in;
        } catch (SecurityException _ex) {
            String ss = "联网操作被终止" + _ex.toString();
            return in;
        } catch (Throwable _ex) {
            String ss = url + "" + _ex.toString();
            return in;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

    /**
     * Like openRangeStream, but with no Range header and no length output. If the Content-Type is
     * rejected while connectTries is 0, the loop retries. If it is rejected while connectTries is
     * 1, the stream is accepted anyway.
     */
    public final synchronized InputStream openStream(String url, int connectMode) throws IOException {

        url = AppUtils.urlEncode(url);
        InputStream in = null;
        try {
            int connectTries = 0;
            int redirects = 0;
            while (connectTries < 2) {
                if (c != null) {
                    c.close();
                    c = null;
                }
                if (connectMode == 1) {
                    c = (HttpConnection) Connector.open(url, Connector.READ);
                    if (c == null)
                        return null;
                } else {
                     int hostBegin = url.indexOf("://") + 3;
                    int pathSlash = url.indexOf('/', hostBegin);
                    String host = url.substring(hostBegin, pathSlash);

                    String path = url.substring(pathSlash + 1);
                    c = (HttpConnection) Connector.open("http://10.0.0.172/"
                            + path);
                    if (c == null)
                        return null;
                    c.setRequestProperty("X-Online-Host", host);
                }                 
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Accept", "*" + "/" + "*");
                c.setRequestProperty("Connection", "close");
                if (c.getResponseCode() == HttpConnection.HTTP_OK
                        || c.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                    String mimeType = c.getHeaderField("Content-Type");
                    if (mimeType != null
                            && (mimeType.startsWith(""))) {
                        if (connectTries != 1) {
                            c.close();
                            c = null;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else if (c.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && redirects++ < 5) {
                    String temp = c.getHeaderField("location");
                    if (temp.indexOf("http://") != -1) {
                        url = temp;
                    } else {
                        url = "" + temp;
                    }
                    url = AppUtils.urlEncode(url);
                    connectTries--;
                } else {
                    c.close();
                    c = null;
                    break;
                }
                connectTries++;
            }

            if (c != null) {
                in = c.openInputStream();
                c.close();
                c = null;
            }
            return in;
        } catch (ConnectionNotFoundException _ex) {
            String ss = url + "无法链接到服务器!" + _ex.toString();
            return in;
        } catch (NullPointerException _ex) {
            String ss = "" + _ex.toString();
            return in;
        } catch (SecurityException _ex) {
            String ss = "联网操作被终止" + _ex.toString();
            return in;
        } catch (Throwable th) {
            String ss = url + "" + th.toString();
            return in;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

}

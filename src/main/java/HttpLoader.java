/*
 * Opens an HTTP GET-style connection for a URL, retrying and following redirects, then exposes the
 * response body and its length. Callers use open, then optionally openBody and bodyLength, then
 * disconnect. open chooses between a direct connection and a gateway connection that carries the
 * real host in an X-Online-Host header. open leaves the connection open only on a 200 or 206
 * response whose Content-Type is not WML. The status field reports whether a connection is held,
 * and isDone exposes it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP连接器
 * 封装 HttpConnection 建立连接、读取数据的逻辑
 *
 * 用法：
 * 1. open(url, method, headers)       — 建立 HTTP 连接
 * 2. bodyLength()                        — 获取 Content-Length
 * 3. openBody()                  — 获取输入流读取响应体
 * 4. disconnect()                            — 关闭连接，释放资源
 */
public class HttpLoader {
    /**
     * Set only by openBody; bodyLength uses it to tell whether the body has been requested.
     */
    private InputStream input;
    private HttpConnection connection;
    /**
     * Stays 1 from the start of open until it ends, and stays 1 after a successful open until
     * disconnect is called.
     */
    private int status = 2; // 1=连接已打开 2=空闲

    public boolean open(String url, int method, final Header[] headers) {
        status = 1;
        // The encoded URL is used for both connection modes and is replaced by each redirect
        // target.
        String target = AppUtils.urlEncode(url);
        boolean success = false;
        try {
            int attempt = 0;
            int redirects = 0;
            // 最多尝试 2 次，302 重定向不计入次数（但最多跟随 5 次重定向）
            while (attempt < 2) {
                // 关闭上一次的旧连接，释放资源
                if (this.connection != null) {
                    // Each retry or redirect arrives here with the previous connection still open,
                    // so closing it first prevents leaking one connection per loop pass.
                    this.connection.close();
                    this.connection = null;
                }
                // ========== 第一步：建立连接 ==========
                switch (method) {
                    case 1:
                        // ===== 直连模式 =====
                        this.connection = (HttpConnection) Connector.open(target, 1);
                        if (this.connection == null) {
                            status = 2;
                            return false;
                        }
                        break;
                    case 2:
                        // ===== 网关代理模式 =====
                        // 连接到 10.0.0.172 网关，用 X-Online-Host 头指定真实主机
                        final int hostStart = target.indexOf("://") + 3;
                        final int pathStart = target.indexOf('/', hostStart);
                        final String host = target.substring(hostStart, pathStart);
                        final String path = target.substring(pathStart + 1);
                        this.connection = (HttpConnection) Connector.open("http://10.0.0.172/" + path);
                        if (this.connection == null) {
                            status = 2;
                            return false;
                        }
                        // 添加 X-Online-Host 头，告诉网关真实的目标主机名
                        this.connection.setRequestProperty("X-Online-Host", host);
                        break;
                }
                // ========== 第二步：设置请求头 ==========
                // 如果传入了自定义请求头数组，逐个设置
                if (headers != null) {
                    for (int i = 0; i < headers.length; ++i) {
                        // Caller headers are set before the fixed ones below, so a caller header
                        // with the same name is overwritten by them.
                        this.connection.setRequestProperty(headers[i].name, headers[i].value);
                    }
                }
                // 设置标准请求头
                // Cache-Control: no-cache 禁止缓存，确保每次获取最新数据
                this.connection.setRequestProperty("Cache-Control", "no-cache");
                // Accept: */* 接受所有类型的响应内容
                this.connection.setRequestProperty("Accept", "*/*");
                // Connection: close 不保持长连接
                this.connection.setRequestProperty("Connection", "close");
                // ========== 第三步：处理响应 ==========
                final int responseCode = this.connection.getResponseCode();
                // 200=OK 206=Partial Content（断点续传）
                if (responseCode == 200 || responseCode == 206) {
                    // 检查 Content-Type 是否为 WML 格式
                    // 返回 WML 页面时关闭连接并重试
                    final String headerField = this.connection.getHeaderField("Content-Type");
                    // A missing Content-Type counts as success; a WML response uses up one of the
                    // two attempts and the loop tries the same target again.
                    if (headerField == null || !headerField.startsWith("text/vnd.wap.wml")) {
                        success = true;
                        break;
                    }
                    this.connection.close();
                    this.connection = null;
                } else if (responseCode == 302 && redirects++ < 5) {
                    // 302=Moved Temporarily（重定向）
                    // 从 location 头获取新地址，重新编码后继续请求
                    target = AppUtils.urlEncode(this.connection.getHeaderField("location"));
                    // Cancels the ++attempt below, so a redirect never uses up a retry; the
                    // redirected connection is closed at the top of the next pass.
                    --attempt;
                } else {
                    // Any other status, or a sixth redirect, ends the loop at once, with no retry.
                    this.connection.close();
                    this.connection = null;
                    break;
                }
                ++attempt;
            }
        } catch (ConnectionNotFoundException ex) {
            new StringBuffer(String.valueOf(target)).append("无法链接到服务器!").append(ex.toString()).toString();
        } catch (NullPointerException nullError) {
            new StringBuffer("空指针异常").append(nullError.toString()).toString();
        } catch (SecurityException deniedError) {
            new StringBuffer("联网操作被终止").append(deniedError.toString()).toString();
        } catch (Throwable t) {
            new StringBuffer(String.valueOf(target)).append("联网失败!").append(t.toString()).toString();
        }
        // A WML response on both attempts, a non-redirect error, or any caught exception leaves
        // success false and the loader idle.
        status = success ? 1 : 2;
        return success;
    }

    /**
     * 获取 Content-Length 响应头值
     * @return 响应体字节数，未打开输入流时返回 -1
     */
    public final long bodyLength() {
        long length = -1L;
        // Returns -1 until openBody has been called.
        if (this.connection != null && this.input != null) {
            // HttpConnection.getLength gives -1 when the server sends no length, so -1 can also
            // mean unknown after openBody.
            length = this.connection.getLength();
        }
        return length;
    }

    /**
     * 打开输入流读取响应数据
     * 每次调用都创建新的输入流
     */
    public final InputStream openBody() {
        if (this.connection != null) {
            try {
                // On IOException null is returned, not a stream of an earlier response.
                this.input = this.connection.openInputStream();
            } catch (IOException ex) {
                ex.printStackTrace();
                this.input = null;
            }
        }
        return this.input;
    }

    /**
     * 关闭 HTTP 连接，释放资源
     */
    public boolean disconnect() {
        if (this.connection != null) {
            try {
                // A failed close is only printed; the reference is dropped and the loader reported
                // idle anyway.
                this.connection.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.connection = null;
        }
        status = 2;
        // Always returns true, whether or not a connection was held.
        return true;
    }

    /**
     * 检查连接是否处于空闲状态
     */
    public final boolean isDone() {
        // True before the first open, after a failed open and after disconnect; false after a
        // successful open.
        return status == 2;
    }
}

// Stand-in for the phone's HTTP connection (MicroEmulator's own one, same members): as MIDP says, close() leaves an opened input stream readable until that stream is closed.
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import javax.microedition.io.HttpConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements HttpConnection, ConnectionImplementation {
	protected URLConnection cn;
	protected boolean connected = false;
	protected static boolean allowNetworkConnection = true;
	private boolean streamOpened;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!isAllowNetworkConnection()) throw new IOException("No network");
		URL url;
		try {
			url = new URL(name);
		} catch (MalformedURLException e) {
			throw new IOException(e.toString());
		}
		cn = url.openConnection();
		cn.setDoOutput(true);
		if (cn instanceof HttpURLConnection) ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
		return this;
	}

	public void close() throws IOException {
		if (cn == null) return;
		// With a stream open the socket stays until the stream is closed (it then disconnects).
		if (!streamOpened && cn instanceof HttpURLConnection) ((HttpURLConnection) cn).disconnect();
		cn = null;
	}

	private URLConnection open() throws IOException {
		if (cn == null) throw new IOException();
		if (!connected) {
			cn.connect();
			connected = true;
		}
		return cn;
	}

	public String getURL() { return cn == null ? null : cn.getURL().toString(); }
	/**
	 * This gives "http" even for an https: URL, while a phone's HTTPS connection reports "https".
	 */
	public String getProtocol() { return "http"; }
	public String getHost() { return cn == null ? null : cn.getURL().getHost(); }
	public String getFile() { return cn == null ? null : cn.getURL().getFile(); }
	public String getRef() { return cn == null ? null : cn.getURL().getRef(); }
	public String getQuery() { return cn == null ? null : cn.getURL().getQuery(); }

	public int getPort() {
		if (cn == null) return -1;
		int port = cn.getURL().getPort();
		// A URL without a port gives 80 even under https:, where a phone's HTTPS connection gives
		// 443.
		return port == -1 ? 80 : port;
	}

	public String getRequestMethod() {
		return cn instanceof HttpURLConnection ? ((HttpURLConnection) cn).getRequestMethod() : null;
	}

	public void setRequestMethod(String method) throws IOException {
		if (cn == null) throw new IOException();
		if (method.equals("POST")) cn.setDoOutput(true);
		if (cn instanceof HttpURLConnection) ((HttpURLConnection) cn).setRequestMethod(method);
	}

	public String getRequestProperty(String key) { return cn == null ? null : cn.getRequestProperty(key); }

	public void setRequestProperty(String key, String value) throws IOException {
		if (cn == null || connected) throw new IOException();
		cn.setRequestProperty(key, value);
	}

	public int getResponseCode() throws IOException {
		URLConnection c = open();
		return c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseCode() : -1;
	}

	public String getResponseMessage() throws IOException {
		URLConnection c = open();
		return c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseMessage() : null;
	}

	public long getExpiration() throws IOException { return open().getExpiration(); }
	public long getDate() throws IOException { return open().getDate(); }
	public long getLastModified() throws IOException { return open().getLastModified(); }
	public String getHeaderField(String name) throws IOException { return open().getHeaderField(name); }
	public int getHeaderFieldInt(String name, int def) throws IOException { return open().getHeaderFieldInt(name, def); }
	public long getHeaderFieldDate(String name, long def) throws IOException { return open().getHeaderFieldDate(name, def); }
	public String getHeaderField(int n) throws IOException { return open().getHeaderField(implIndex(n)); }
	public String getHeaderFieldKey(int n) throws IOException { return open().getHeaderFieldKey(implIndex(n)); }

	private int implIndex(int n) {
		// java.net lists the status line as header 0 (with no key); MIDP does not.
		return cn.getHeaderFieldKey(0) == null && cn.getHeaderField(0) != null ? n + 1 : n;
	}

	public InputStream openInputStream() throws IOException {
		if (cn == null) throw new IOException();
		connected = true;
		final URLConnection c = cn;
		streamOpened = true;
		return new FilterInputStream(c.getInputStream()) {
			public void close() throws IOException {
				super.close();
				if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
			}
		};
	}

	public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }

	public OutputStream openOutputStream() throws IOException {
		if (cn == null) throw new IOException();
		connected = true;
		return cn.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }

	public String getType() {
		try {
			return getHeaderField("content-type");
		} catch (IOException e) {
			return null;
		}
	}

	public String getEncoding() {
		try {
			return getHeaderField("content-encoding");
		} catch (IOException e) {
			return null;
		}
	}

	public long getLength() {
		try {
			return getHeaderFieldInt("content-length", -1);
		} catch (IOException e) {
			return -1;
		}
	}

	public static boolean isAllowNetworkConnection() { return allowNetworkConnection; }
	public static void setAllowNetworkConnection(boolean allow) { allowNetworkConnection = allow; }
}

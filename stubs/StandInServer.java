// Stand-in for the company's web services (notices, hosts, updates, pictures, lyrics, ring/music shop, orders, downloads, web pages).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Local stand-in server. Every run and test reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); it never connects anywhere itself.
 * Start: `java -cp <classes> StandInServer [port [catalogue dir]]` (port 18080, dir stubs/catalogue or
 * -Dstandin.catalogue), or in a test: StandInServer.start(port) ... StandInServer.stop().
 * Requests: GET in proxy form (`GET http://host/path?q`), or `http://10.0.0.172/path` with
 * `X-Online-Host: host` (the header wins). Dispatch is on the last path segment, case-insensitive;
 * query names are lower-cased. Replies: 200 (206 + Content-Range for a Range request), an exact
 * Content-Length, no Content-Type, UTF-8. Unknown path: 404.
 * Billing: every order is answered unpaid (returncode 900001) unless a test calls setPaid(true);
 * stop() turns it off again.
 *
 * Reply formats (XML wrapped in <response>; the parsers read start tags and attributes/text):
 * - notify.aspx?...&noteid=N      <errcode val="0|1" desc/> <iduser val/> and, when N differs from the
 *     catalogue's notice id (val 0): <notify title="" text=""/> <content url="" cmd="1" desc="button"/>.
 *     val 1 = no new notice. (NotifyResponseParser's text attribute name is blank in the code; "text" is sent.)
 * - server.aspx (ServerResponseParser):    <errcode val="0" desc/> <iduser val/> <kgp ipaddr/> <krc ipaddr/>
 *     [<notify text=""/> only with code 100, never sent by this catalogue].
 * - update.aspx?ver=V (UpdateResponseReader): errcode val 1 = up to date (V >= update.version),
 *     0 = update offered, 2 = forced (V < update.min); <update url/> <iduser val/> <kgp ipaddr/> <krc ipaddr/>.
 * - ImgSplash.aspx?splashid=S (SplashResponseReader): <errcode val="0|1"/> <ddnew val="0|1"/>
 *     <splash id url daystart dayend/> (days yyyyMMdd); val 1 = S is already the current splash.
 * - ImgSubject.aspx (SubjectImageReplyParser, the plain format defined here): <errcode val="0" desc/> <iduser val/>
 *     [<update val="2" url="text"/> when forced] <item url="picture url" md5="hex"/>...
 * - ImgSinger.aspx?filename&id3singer&id3song (SingerResponseParser): <errcode val="0|1" desc/>
 *     <imgsinger singer song/> <item url="http://host/newmkg/singer/<singer name>.jpg" md5/> <iduser val/>.
 *     The singer comes from id3singer, else from the file name's parts (split at '-'), else the song's.
 * - songkrc.aspx?filename&id3singer&id3song (LyricResponseParser): <errcode val="0|1" desc/>
 *     <imgsinger singer song/> <krc url="http://host/newmkg/krcfile.aspx?file=<song name>.krc"/> <iduser val/>.
 *   krcfile.aspx?file=<name>.krc&i=..&k=1 -> KRC text `[start ms,duration ms]text` per line;
 *   k=0 -> LRC text `[mm:ss.xx]text` (both UTF-8, plain). Unknown song or no lyrics: 404.
 * - Shop lists, BRIEF format: MsgRingList.aspx, MusicRing.aspx, musiclist.aspx / MusicList.aspx,
 *   RingSearch.aspx: targetid picks the list, start/num page it, keyword searches song and singer
 *   names (list id "search"; no hit -> no items + <extras>message</extras>); unknown id -> status 2.
 *   Song rows: id = song id, kind 0, text "<n>、<name>", url = RingInfo.aspx?ID=<id> (in MsgRingList
 *   and RingSearch a free mp3 row's url is the file url itself); sub-list rows: kind 1, url = the
 *   same list path + "?".
 * - Update.aspx?version=V (shop, list format): status 1 when V equals shop.version, else status 0
 *   with one kind-1 item per list (id = list id = cache file name).
 * - RingInfo.aspx?ID=<id>&mType=..&type=2 (SongInfoParser): returncode 000000, songname, singername,
 *   price (yuan, "2.00"), validdate (yyyy-MM-dd), orderaddress (Order.aspx, colour ring),
 *   returnaddress, orderclimaxmp3address (Order.aspx), songlength (s), hash, stat, fullscreen, wappath.
 *   RingInfo.aspx?ID=<id> without type=2, and RingSearchOrder.aspx?k=<song name> (price: information
 *   only) (OrderResponseParser): <errcode val="0|1" desc/> <orderinfo serviceid message url size format
 *   price(fen) explain remark name artist fullscreen wappath/> <msg val="charge type"/>; url by charge
 *   type: 0 Order.aspx, 1 and 3 the file url, 2 TrialOrder.aspx. fullscreen 1 for SMS (type 1).
 * - Orders (DownloadResultParser): Order.aspx?ID=<id>&packid=1 and the confirm step of TrialOrder.aspx:
 *   <returncode>900001</returncode><returndesc>unpaid</returndesc> or, paid, 000000 with
 *   <registeraddress/> <downurl>file url</downurl> <filesize/>. Register.aspx answers the same way.
 *   TrialOrder.aspx?ID=<id>&packid=1 is two-step: without confirm it answers the text "&confirm=1",
 *   which the client appends to the same URL for the second request.
 * - Files: Down.aspx?ID=<id>&packid=1&file=<id>.<ext> (audio), /newmkg/singer/<name>.jpg,
 *   /newmkg/pic/<file> (splash/subject pictures); plain bytes, Range honoured.
 * - Links.aspx (DataStore, the plain format defined here): <links status="0" version="">
 *   <category name=""><link title="title:subtitle" url=""/>...</category>...</links>.
 * - Web pages (WML from catalogue/pages, ${param} filled from the query): Advice.aspx, ad.aspx (R target),
 *   demo.aspx, Musiconline.aspx, Info.aspx, FreeDownload.aspx, "/" (home); other pages: notfound, 404.
 */
public class StandInServer {
	static final class Song {
		String id, name, singer, file;
		int price, charge;
	}

	static final class Req {
		String host, path, rawPath, name, rawQuery, range;
		Map<String, String> q = new HashMap<String, String>();
		int status = 200;

		String p(String key) {
			String v = q.get(key);
			return v == null || v.equals("null") ? "" : v;
		}
	}

	private static HttpServer server;
	private static ExecutorService pool;
	private static volatile boolean paid;
	private static boolean verbose;
	private static File dir;
	private static Properties cat;
	private static Map<String, Song> songs;

	public static void main(String[] args) throws IOException {
		verbose = true;
		if (args.length > 1) System.setProperty("standin.catalogue", args[1]);
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("stand-in server on 127.0.0.1:" + port + ", catalogue " + dir);
	}

	/** Starts the server (port 0 picks a free one) and returns the port it listens on. */
	public static synchronized int start(int port) throws IOException {
		if (server != null) return server.getAddress().getPort();
		loadCatalogue(new File(System.getProperty("standin.catalogue", "stubs/catalogue")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
		paid = false;
	}

	/** Billing switch for tests only: orders are answered paid while it is on. */
	public static void setPaid(boolean on) {
		paid = on;
	}

	private static void loadCatalogue(File d) throws IOException {
		dir = d;
		cat = new Properties();
		try (InputStream in = new FileInputStream(new File(d, "catalogue.properties"))) {
			cat.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		songs = new TreeMap<String, Song>();
		for (String k : cat.stringPropertyNames()) {
			if (!k.startsWith("song.")) continue;
			String[] f = cat.getProperty(k).split("\\|");
			Song s = new Song();
			s.id = k.substring(5);
			s.name = f[0];
			s.singer = f[1];
			s.price = Integer.parseInt(f[2]);
			s.charge = Integer.parseInt(f[3]);
			s.file = f[4];
			songs.put(s.id, s);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if (!"GET".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			Req r = parse(ex);
			byte[] body = route(r);
			if (body == null) {
				r.status = 404;
				body = page("notfound", r);
			}
			int from = 0, to = body.length - 1;
			if (r.range != null && r.status == 200 && r.range.startsWith("bytes=")) {
				String[] ab = r.range.substring(6).split("-", 2);
				from = ab[0].trim().length() == 0 ? 0 : Integer.parseInt(ab[0].trim());
				if (ab.length > 1 && ab[1].trim().length() > 0) to = Math.min(to, Integer.parseInt(ab[1].trim()));
				if (from >= body.length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				r.status = 206;
			}
			if (verbose) System.out.println(r.status + " " + r.host + r.rawPath + (r.rawQuery == null ? "" : "?" + r.rawQuery));
			ex.sendResponseHeaders(r.status, to >= from ? to - from + 1 : -1);
			ex.getResponseBody().write(body, from, to - from + 1);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Req parse(HttpExchange ex) {
		Req r = new Req();
		URI u = ex.getRequestURI();
		String h = ex.getRequestHeaders().getFirst("X-Online-Host");
		if (h == null) h = u.getHost();
		if (h == null) h = ex.getRequestHeaders().getFirst("Host");
		r.host = h == null ? "localhost" : h;
		r.rawPath = u.getPath() == null || u.getPath().length() == 0 ? "/" : u.getPath();
		r.path = r.rawPath.toLowerCase();
		r.name = r.path.substring(r.path.lastIndexOf('/') + 1);
		r.rawQuery = u.getRawQuery();
		r.range = ex.getRequestHeaders().getFirst("Range");
		if (r.rawQuery != null) {
			for (String kv : r.rawQuery.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) r.q.put(kv.substring(0, e).toLowerCase(), decode(kv.substring(e + 1)));
			}
		}
		return r;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] route(Req r) throws IOException {
		if (r.path.startsWith("/newmkg/singer/")) return singerPicture(r);
		if (r.path.startsWith("/newmkg/pic/")) return file(r.rawPath.substring(12));
		switch (r.name) {
		case "notify.aspx": return notice(r);
		case "server.aspx": return hosts(r);
		case "update.aspx": return r.path.startsWith("/entcenter/") ? shopUpdate(r) : update(r);
		case "imgsplash.aspx": return splash(r);
		case "imgsubject.aspx": return subjects(r);
		case "imgsinger.aspx": return singerInfo(r);
		case "songkrc.aspx": return lyricInfo(r);
		case "krcfile.aspx": return lyricFile(r);
		case "msgringlist.aspx":
		case "musicring.aspx":
		case "musiclist.aspx":
		case "ringsearch.aspx": return list(r);
		case "ringinfo.aspx": return r.p("type").equals("2") ? songInfo(r) : orderInfo(r, songs.get(r.p("id")));
		case "ringsearchorder.aspx": return orderInfo(r, findByName(r.p("k")));
		case "order.aspx":
		case "register.aspx": return order(r);
		case "trialorder.aspx": return r.p("confirm").equals("1") ? order(r) : utf8("&confirm=1");
		case "down.aspx": return songs.containsKey(r.p("id")) ? file(songs.get(r.p("id")).file) : null;
		case "links.aspx": return links();
		case "advice.aspx": return page("advice", r);
		case "ad.aspx": return page("ad", r);
		case "demo.aspx": return page("demo", r);
		case "musiconline.aspx": return page("musiconline", r);
		case "info.aspx": return page("info", r);
		case "freedownload.aspx": return page("freedownload", r);
		case "": return page("index", r);
		default: return null;
		}
	}

	// ---- start-up services ----

	private static byte[] notice(Req r) {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		if (r.p("noteid").equals(cat.getProperty("notice.id"))) {
			b.append(tag("errcode", "val", "1", "desc", "\u6ca1\u6709\u65b0\u516c\u544a"));
		} else {
			b.append(tag("errcode", "val", "0", "desc", ""));
			b.append(tag("notify", "title", cat.getProperty("notice.title"), "text", cat.getProperty("notice.text")));
			b.append(tag("content", "url", "http://3g.portal.example/info/Info.aspx", "cmd", "1", "desc", "\u67e5\u770b"));
		}
		return end(b);
	}

	private static byte[] hosts(Req r) {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		b.append(tag("errcode", "val", "0", "desc", "")).append(hostTags());
		return end(b);
	}

	private static byte[] update(Req r) {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		int ver = num(r.p("ver"), 0);
		if (ver >= num(cat.getProperty("update.version"), 0)) {
			b.append(tag("errcode", "val", "1", "desc", "\u5df2\u662f\u6700\u65b0\u7248\u672c"));
		} else {
			String val = ver < num(cat.getProperty("update.min"), 0) ? "2" : "0";
			b.append(tag("errcode", "val", val, "desc", cat.getProperty("update.text")));
			b.append(tag("update", "url", "http://3g.portal.example/info/Info.aspx?ver=" + cat.getProperty("update.version")));
		}
		b.append(hostTags());
		return end(b);
	}

	private static byte[] splash(Req r) {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		String[] s = cat.getProperty("splash").split("\\|");
		boolean same = r.p("splashid").equals(s[0]);
		b.append(tag("errcode", "val", same ? "1" : "0", "desc", same ? "\u6ca1\u6709\u65b0\u56fe\u7247" : ""));
		b.append(tag("ddnew", "val", num(r.p("ver"), 0) < num(cat.getProperty("update.version"), 0) ? "1" : "0"));
		if (!same) b.append(tag("splash", "id", s[0], "url", "http://" + r.host + "/newmkg/pic/" + s[1], "daystart", s[2], "dayend", s[3]));
		return end(b);
	}

	private static byte[] subjects(Req r) throws IOException {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		b.append(tag("errcode", "val", "0", "desc", ""));
		b.append(forced(r));
		for (String f : cat.getProperty("subjects").split(",")) {
			b.append(tag("item", "url", "http://" + r.host + "/newmkg/pic/" + f, "md5", md5(file(f))));
		}
		return end(b);
	}

	// ---- singer pictures and lyrics ----

	private static byte[] singerInfo(Req r) throws IOException {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		String singer = findSinger(r);
		if (singer == null) {
			b.append(tag("errcode", "val", "1", "desc", "\u6ca1\u6709\u627e\u5230\u6b4c\u624b\u56fe\u7247"));
			return end(b.append(forced(r)));
		}
		Song s = findSong(r);
		b.append(tag("errcode", "val", "0", "desc", "")).append(forced(r));
		b.append(tag("imgsinger", "singer", singer, "song", s == null ? "" : s.name));
		b.append(tag("item", "url", "http://" + r.host + "/newmkg/singer/" + singer + ".jpg", "md5", md5(file(singer(singer)[1]))));
		return end(b);
	}

	private static byte[] singerPicture(Req r) throws IOException {
		String n = r.rawPath.substring(15).replace('+', ' ');
		int dot = n.lastIndexOf('.');
		String[] s = singer(dot < 0 ? n : n.substring(0, dot));
		return s == null ? null : file(s[1]);
	}

	private static byte[] lyricInfo(Req r) {
		StringBuilder b = head(r);
		if (b == null) return missingUser();
		Song s = findSong(r);
		if (s == null || !lyricFile(s).isFile()) {
			b.append(tag("errcode", "val", "1", "desc", "\u6ca1\u6709\u627e\u5230\u6b4c\u8bcd"));
			return end(b.append(forced(r)));
		}
		b.append(tag("errcode", "val", "0", "desc", "")).append(forced(r));
		b.append(tag("imgsinger", "singer", s.singer, "song", s.name));
		b.append(tag("krc", "url", "http://" + r.host + "/newmkg/krcfile.aspx?file=" + s.name + ".krc"));
		return end(b);
	}

	private static byte[] lyricFile(Req r) throws IOException {
		String n = r.p("file");
		Song s = findByName(n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')));
		if (s == null || !lyricFile(s).isFile()) return null;
		String lrc = new String(Files.readAllBytes(lyricFile(s).toPath()), StandardCharsets.UTF_8);
		return utf8(r.p("k").equals("0") ? lrc : krc(lrc, durationMs(file(s.file))));
	}

	/** LRC -> KRC: one `[start ms,duration ms]text` line per timed line, sorted; offset applied. */
	private static String krc(String lrc, long songMs) {
		long offset = 0;
		List<Object[]> lines = new ArrayList<Object[]>();
		for (String line : lrc.split("\r?\n")) {
			List<Long> times = new ArrayList<Long>();
			while (line.startsWith("[") && line.indexOf(']') > 0) {
				String t = line.substring(1, line.indexOf(']'));
				line = line.substring(line.indexOf(']') + 1);
				if (t.startsWith("offset:")) offset = Long.parseLong(t.substring(7).trim().replace("+", ""));
				else if (t.matches("\\d+:\\d+(\\.\\d+)?")) {
					String[] ms = t.split(":");
					times.add(Math.round((Integer.parseInt(ms[0]) * 60 + Double.parseDouble(ms[1])) * 1000));
				}
			}
			for (Long t : times) lines.add(new Object[] { t, line });
		}
		Collections.sort(lines, (a, c) -> Long.compare((Long) a[0], (Long) c[0]));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			long start = Math.max(0, (Long) lines.get(i)[0] - offset);
			long next = i + 1 < lines.size() ? (Long) lines.get(i + 1)[0] - offset : Math.max(songMs, start + 1000);
			b.append('[').append(start).append(',').append(next - start).append(']').append(lines.get(i)[1]).append('\n');
		}
		return b.toString();
	}

	// ---- shop ----

	private static byte[] list(Req r) {
		List<String> members = new ArrayList<String>();
		String id = r.p("targetid"), extras = null;
		int status = 0;
		if (r.q.containsKey("keyword")) {
			id = "search";
			String k = r.p("keyword").toLowerCase();
			for (Song s : songs.values()) {
				if (k.length() > 0 && (s.name.toLowerCase().contains(k) || s.singer.toLowerCase().contains(k))) members.add(s.id);
			}
			if (members.isEmpty()) extras = "\u6ca1\u6709\u627e\u5230\u4e0e\u201c" + r.p("keyword") + "\u201d\u76f8\u5173\u7684\u6b4c\u66f2";
		} else if (cat.getProperty("list." + id) != null) {
			String[] l = cat.getProperty("list." + id).split("\\|");
			for (String m : l[1].split(",")) members.add(m.trim());
		} else {
			status = 2;
			extras = "\u6ca1\u6709\u8fd9\u4e2a\u5217\u8868";
		}
		int start = Math.max(0, num(r.p("start"), 0)), n = num(r.p("num"), 10);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		b.append(open("list", "status", "" + status, "id", id, "version", cat.getProperty("shop.version"), "total", "" + members.size()));
		boolean ringList = r.name.equals("msgringlist.aspx") || r.name.equals("ringsearch.aspx");
		for (int i = start; i < members.size() && i < start + n; i++) {
			String m = members.get(i);
			if (m.startsWith("L")) {
				String sub = m.substring(1);
				b.append(open("item", "id", sub, "kind", "1", "url", "http://" + r.host + r.rawPath + "?", "chargeType", "0"));
				b.append(esc(cat.getProperty("list." + sub, "?|").split("\\|")[0])).append("</item>");
			} else {
				Song s = songs.get(m);
				String url = ringList && s.charge == 3 && s.file.endsWith(".mp3") ? fileUrl(r, s) : "http://" + r.host + "/EntCenter/Player/RingInfo.aspx?ID=" + s.id;
				b.append(open("item", "id", s.id, "kind", "0", "url", url, "chargeType", "" + s.charge));
				b.append(esc((i + 1) + "\u3001" + s.name)).append("</item>");
			}
		}
		if (extras != null) b.append("<extras>").append(esc(extras)).append("</extras>");
		return utf8(b.append("</list>").toString());
	}

	private static byte[] shopUpdate(Req r) {
		String v = cat.getProperty("shop.version");
		boolean same = r.p("version").equals(v);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		List<String> ids = new ArrayList<String>();
		for (String k : cat.stringPropertyNames()) if (!same && k.startsWith("list.")) ids.add(k.substring(5));
		b.append(open("list", "status", same ? "1" : "0", "id", "update", "version", v, "total", "" + ids.size()));
		for (String id : ids) {
			b.append(open("item", "id", id, "kind", "1", "url", "http://" + r.host + "/EntCenter/Player/MsgRingList.aspx?", "chargeType", "0"));
			b.append(esc(cat.getProperty("list." + id).split("\\|")[0])).append("</item>");
		}
		return utf8(b.append("</list>").toString());
	}

	private static byte[] songInfo(Req r) throws IOException {
		Song s = songs.get(r.p("id"));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		if (s == null) return end(b.append(el("returncode", "1")).append(el("returndesc", "\u6ca1\u6709\u627e\u5230\u8be5\u6b4c\u66f2")));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		String order = "http://" + r.host + "/EntCenter/Player/Order.aspx?ID=" + s.id + "&packid=1&mType=";
		b.append(el("returncode", "000000")).append(el("returndesc", "")).append(el("songname", s.name)).append(el("singername", s.singer));
		b.append(el("price", String.format("%.2f", s.price / 100.0))).append(el("validdate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())));
		b.append(el("orderaddress", order + "1")).append(el("returnaddress", "http://" + r.host + r.rawPath + "?ID=" + s.id));
		b.append(el("orderclimaxmp3address", order + "2")).append(el("songlength", "" + durationMs(file(s.file)) / 1000));
		b.append(el("hash", md5(file(s.file)))).append(el("stat", "0")).append(el("fullscreen", "0"));
		b.append(el("wappath", "http://3g.music.example/CommonInterface/Musiconline.aspx"));
		return end(b);
	}

	private static byte[] orderInfo(Req r, Song s) throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		if (s == null) return end(b.append(tag("errcode", "val", "1", "desc", "\u6ca1\u6709\u627e\u5230\u8be5\u94c3\u58f0")));
		String base = "http://" + r.host + "/EntCenter/Player/";
		String url = s.charge == 0 ? base + "Order.aspx?ID=" + s.id + "&packid=1"
				: s.charge == 2 ? base + "TrialOrder.aspx?ID=" + s.id + "&packid=1" : fileUrl(r, s);
		String explain = r.name.equals("ringsearchorder.aspx") && r.q.containsKey("playback")
				? "\u4ece\u7b2c" + r.p("playback") + "\u79d2\u5f00\u59cb\u7684\u94c3\u58f0" : "\u300c" + s.name + "\u300d";
		b.append(tag("errcode", "val", "0", "desc", ""));
		b.append(tag("orderinfo", "serviceid", "1066" + s.id, "message", "DG" + s.id, "url", url, "size", "" + file(s.file).length,
				"format", ext(s.file), "price", "" + s.price, "explain", explain, "remark", "", "name", s.name, "artist", s.singer,
				"fullscreen", s.charge == 1 ? "1" : "0", "wappath", "http://3g.music.example/CommonInterface/Musiconline.aspx"));
		return end(b.append(tag("msg", "val", "" + s.charge)));
	}

	/** Orders are billing: unpaid unless a test has called setPaid(true). */
	private static byte[] order(Req r) throws IOException {
		Song s = songs.get(r.p("id"));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		if (s == null) return end(b.append(el("returncode", "1")).append(el("returndesc", "\u6ca1\u6709\u627e\u5230\u8be5\u6b4c\u66f2")));
		if (!paid) return end(b.append(el("returncode", "900001")).append(el("returndesc", "\u8ba2\u8d2d\u672a\u5b8c\u6210\uff1a\u672a\u4ed8\u8d39")));
		b.append(el("returncode", "000000")).append(el("returndesc", "\u8ba2\u8d2d\u6210\u529f"));
		b.append(el("registeraddress", "http://" + r.host + "/EntCenter/Player/Register.aspx?ID=" + s.id + "&packid=1"));
		return end(b.append(el("downurl", fileUrl(r, s))).append(el("filesize", "" + file(s.file).length)));
	}

	private static String fileUrl(Req r, Song s) {
		return "http://" + r.host + "/EntCenter/down/Down.aspx?ID=" + s.id + "&packid=1&file=" + s.id + "." + ext(s.file);
	}

	// ---- recommendation list and web pages ----

	private static byte[] links() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		b.append(open("links", "status", "0", "version", cat.getProperty("shop.version")));
		String[] cats = cat.getProperty("links").split(",");
		for (int i = 0; i < cats.length; i++) {
			b.append(open("category", "name", cats[i]));
			for (String l : cat.getProperty("link." + (i + 1), "").split(";")) {
				String[] tu = l.split("\\|");
				if (tu.length == 2) b.append(tag("link", "title", tu[0], "url", tu[1]));
			}
			b.append("</category>");
		}
		return utf8(b.append("</links>").toString());
	}

	private static byte[] page(String name, Req r) throws IOException {
		String t = new String(Files.readAllBytes(new File(dir, "pages/" + name + ".wml").toPath()), StandardCharsets.UTF_8);
		Map<String, String> v = new HashMap<String, String>(r.q);
		int at = r.rawQuery == null ? -1 : r.rawQuery.toLowerCase().indexOf("&r=");
		String target = at < 0 ? r.p("r") : decode(r.rawQuery.substring(at + 3));
		v.put("r", target.startsWith("http") ? target : "http://mobile.music.example/?ch=" + target);
		v.put("path", r.host + r.rawPath);
		v.put("version", cat.getProperty("update.version"));
		StringBuilder songList = new StringBuilder(), free = new StringBuilder();
		for (Song s : songs.values()) {
			songList.append(esc(s.name + " - " + s.singer)).append("<br/>");
			if (s.charge == 3) free.append("<a href=\"").append(esc(fileUrl(r, s))).append("\">").append(esc(s.name)).append("</a><br/>");
		}
		t = t.replace("${songs}", songList).replace("${free}", free);
		for (Map.Entry<String, String> e : v.entrySet()) t = t.replace("${" + e.getKey() + "}", esc(e.getValue()));
		return utf8(t.replaceAll("\\$\\{[a-z]+\\}", ""));
	}

	// ---- lookups ----

	private static Song findByName(String name) {
		for (Song s : songs.values()) if (s.name.equalsIgnoreCase(name.trim())) return s;
		return null;
	}

	/** The song named by id3song (with id3singer when given), else by a part of the file name. */
	private static Song findSong(Req r) {
		for (Song s : songs.values()) {
			if (s.name.equalsIgnoreCase(r.p("id3song")) && (r.p("id3singer").length() == 0 || s.singer.equalsIgnoreCase(r.p("id3singer")))) return s;
		}
		for (String part : nameParts(r)) {
			Song s = findByName(part);
			if (s != null) return s;
		}
		return null;
	}

	private static String findSinger(Req r) {
		List<String> names = new ArrayList<String>(nameParts(r));
		names.add(0, r.p("id3singer"));
		for (String n : names) if (singer(n) != null) return singer(n)[0];
		Song s = findSong(r);
		return s == null ? null : s.singer;
	}

	private static List<String> nameParts(Req r) {
		List<String> parts = new ArrayList<String>();
		String f = r.p("filename");
		parts.add(f.trim());
		for (String p : f.split("[-\uff0d_]")) parts.add(p.trim());
		return parts;
	}

	/** The catalogue's {name, picture file} of a singer, or null. */
	private static String[] singer(String name) {
		for (int i = 1; cat.getProperty("singer." + i) != null; i++) {
			String[] s = cat.getProperty("singer." + i).split("\\|");
			if (s[0].equalsIgnoreCase(name.trim())) return s;
		}
		return null;
	}

	private static File lyricFile(Song s) {
		return new File(dir, "lyrics/" + s.id + ".lrc");
	}

	// ---- helpers ----

	/** Opens a <response>, with the iduser the server assigns; null when the request names no user. */
	private static StringBuilder head(Req r) {
		String uid = r.p("userid");
		if (uid.length() == 0) return null;
		String id = r.p("iduser").length() > 0 ? r.p("iduser") : "" + (100000 + (uid.hashCode() & 0x7fffffff) % 900000);
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>").append(tag("iduser", "val", id));
	}

	private static byte[] missingUser() {
		return end(new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>")
				.append(tag("errcode", "val", "3", "desc", "\u7f3a\u5c11\u7528\u6237\u6807\u8bc6")));
	}

	/** A forced-update notice for clients below update.min, else nothing. */
	private static String forced(Req r) {
		return num(r.p("ver"), 0) < num(cat.getProperty("update.min"), 0) ? tag("update", "val", "2", "url", cat.getProperty("update.text")) : "";
	}

	private static String hostTags() {
		return tag("kgp", "ipaddr", cat.getProperty("host.img")) + tag("krc", "ipaddr", cat.getProperty("host.krc"));
	}

	private static byte[] end(StringBuilder b) {
		return utf8(b.append("</response>").toString());
	}

	private static String open(String name, String... kv) {
		StringBuilder b = new StringBuilder("<").append(name);
		for (int i = 0; i < kv.length; i += 2) b.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
		return b.append('>').toString();
	}

	private static String tag(String name, String... kv) {
		String o = open(name, kv);
		return o.substring(0, o.length() - 1) + "/>";
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] file(String name) throws IOException {
		if (name == null || name.contains("/") || name.contains("\\") || name.contains("..")) return null;
		File f = new File(dir, "files/" + name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private static String ext(String f) {
		return f.substring(f.lastIndexOf('.') + 1);
	}

	/** Play time of a catalogue file: PCM WAV from its header, MPEG-1 Layer III from the first frame's bit rate. */
	private static long durationMs(byte[] b) {
		if (b == null || b.length < 44) return 0;
		if (b[0] == 'R' && b[1] == 'I') {
			int rate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (b[31] & 0xff) << 24;
			return (b.length - 44) * 1000L / rate;
		}
		int[] kbps = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		int i = (b[2] >> 4) & 0x0f;
		return (b[0] & 0xff) == 0xff && i > 0 && i < 15 ? b.length * 8L / kbps[i] : 0;
	}

	private static String md5(byte[] b) {
		if (b == null) return "";
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static int num(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}

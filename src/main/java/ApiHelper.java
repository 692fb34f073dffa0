/*
 * Builds the request URLs this client sends to its music service and starts its background network
 * tasks. saveUserInfo derives a device id: a vendor IMEI property, else one cached in the id2
 * file, else a random one. It keeps the digits, writes them in base 31 and stores the result in
 * the userInfo1 and userInfo2 record stores. The URL builders read that record back, cut out the
 * uid and hash it with oemId, version 23200, os code 12 and idUser into a signature parameter.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ApiHelper {
	/**
	 * Browser canvas created on the first showWebPage call and resumed on later calls, so one
	 * instance is reused.
	 */
	private static BrowserCanvas screen = null;
	/**
	 * One shared fetcher per background task kind; each start method disconnects a running request
	 * on it before starting a new thread.
	 */
	static HttpFetcher updateFetcher;
	static HttpFetcher serverFetcher;
	static HttpFetcher notifyFetcher;
	private static String oemId;
	private static String channel;
	/**
	 * Normalized by setModel: lower case, cut at the first '/', then URL-encoded. saveUserInfo
	 * calls methods on it, so it must be set first.
	 */
	static String model;
	/**
	 * Set once by setIdUser; while it is null it is left out of every signature and of the IdUser
	 * parameter.
	 */
	private static String idUser = null;
	/**
	 * When non-null, overrides the default image host.
	 */
	private static String imgHost = null;
	private static String krcHost = null;

	/**
	 * 获得带签名的启动画面图片url
	 * 
	 * @param splashId
	 *            启动画面id
	 * @return 小写的url
	 */
	public static String getSplashUrl(int splashId) {

		// index 0 是 userInfo1 所存储的
		String uid= readUserInfo(0);
		// Record 0 has the form UID=<uid>&D=<time>&V=...; substring(4) drops the four-character
		// UID= prefix, so UID=abc&D=5 gives abc. If the record is missing or has no &D=, the call
		// throws and uid falls back to the empty string.
		try {
			uid = uid.substring(4, uid.indexOf("&D="));
		} catch (Exception e) {
			uid = "";
		}

		System.out.println("IdUser_" + idUser);
		// The md5 value hashes a fixed prefix plus uid, oemId, 23200, 12 and idUser (or nothing).
		// The singer, lyrics and subject image URLs hash the same fields in the same order.
		String uri = "http://g.musichost.example/newmkg/ImgSplash.aspx?" + "netver=22"
				+ "&userid=" + uid + "&model=" + model 
				+ "&ver="+23200+ "&oemid=" + oemId +  "&os="
				+ 12 + ((idUser != null)?("&IdUser=" + idUser):"")
				+ "&MD5="
				+ new Md5Hasher()
						.hash("SIGN_SALT_PLACEHOLDER22"
								+ uid + oemId + 23200
								+ 12 + ((idUser != null)?idUser:""))
				+ "&screenx=" + AppState.screenWidth + "&screeny="
				+ AppState.screenHeight + "&splashid=" + splashId;

		return uri.toLowerCase();
	}

	/**
	 * 生成基站定位请求的url（参数不做编码）
	 * 
	 * @param imei
	 *            手机IMEI
	 * @param cellId
	 *            基站id
	 * @param locAreaCode
	 *            位置区码
	 * @return 小写的url
	 */
	public static String getLocationUrl(String imei, String cellId,
			String locAreaCode) {
		String uri = "http://m.musichost.example/EntCenter/Interface/Location.aspx?imei="
				+ imei
				+ "&cell_id="
				+ cellId
				+ "&location_area_code="
				+ locAreaCode;
		System.out.println("LocationURL_" + uri);
		return uri.toLowerCase();
	}

	/**
	 * 按手机厂商读取IMEI，读不到时使用本地保存或新生成的id，
	 * 然后把用户信息写入 userInfo1 和 userInfo2
	 */
	public static void saveUserInfo(int mode) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("userInfo1", true);
			new FileUtil();
			String modelName = model.toLowerCase();
			String imei = null;
			// Vendor-specific IMEI properties are chosen by model prefix; two vendors need an
			// exact model match, and any other model falls back to phone.imei.
			if (modelName.startsWith("sonyericsson")) {

				imei = System.getProperty("com.sonyericsson.imei");
				if (imei == null) {
					imei = System.getProperty("com.sonyericsson.IMEI");
				}
			} else if (modelName.startsWith("nokia")) {
				imei = System.getProperty("phone.imei");
				if (imei == null || "".equals(imei)) {
					imei = System.getProperty("com.nokia.IMEI");

				}
				if (imei == null || "".equals(imei)) {
					imei = System.getProperty("com.nokia.mid.imei");
				}
			} else if (modelName.equals("moto")) {
				imei = System.getProperty("phone.IMEI");

			} else if (modelName.equals("siemens")) {
				imei = System.getProperty("com.siemens.IMEI");

			} else {
				imei = System.getProperty("phone.imei");
			}
			long now = System.currentTimeMillis();
			boolean idSaved = true;
			// With no IMEI, the id cached under rootPath + MusicBox/data/id2 is reused, else a new
			// one is generated; idSaved=false marks a new id to be written back at the end.
			if (imei == null || imei.equals("")) {

				if (FileUtil.fileExists(new StringBuffer(String
						.valueOf(AppState.rootPath)).append("MusicBox/data/")
						.append("id2").toString())) {
					idSaved = true;
					int[] sizeHolder = new int[1];
					InputStream input = FileUtil.readFile(new StringBuffer(
							String.valueOf(AppState.rootPath)).append("MusicBox/data/")
							.append("id2").toString(), sizeHolder);
					if (input == null) {
						imei = new StringBuffer().append(generateId(now)).toString();
						idSaved = false;
					} else {
						// The cached id is read in a single read call into a buffer of
						// sizeHolder[0] bytes and decoded as UTF-8.
						byte[] buffer = new byte[sizeHolder[0]];

						try {
							input.read(buffer);
							input.close();
							imei = new String(buffer, "UTF-8");
						} catch (IOException e) {

							// 读取失败时生成一个新的Id
							imei = new StringBuffer().append(generateId(now)).toString();
							idSaved = false;

						}

					}
				} else {
					imei = new StringBuffer().append(generateId(now)).toString();
					idSaved = false;
				}

			}

			// 取得imei的数字
			String uid = keepDigits(imei);
			// keepDigits has already removed every non-digit, so a generated id of at most 16
			// digits becomes a number that encodeBase31 parses into a long.
			uid = encodeBase31(uid, 31);


			String info = model;
			// getUid and the URL builders take the uid from between the UID= prefix and &D=.
			// openAdvice, openAd and getDemoUrl send this whole record as the head of their query.
			info = "UID=" + uid + "&D=" + now + "&V=" + 23200 + "&M="
					+ info + "&INFO=" + 0;
			byte[] infoBytes = info.getBytes();
			// An empty store gets its first record; otherwise record 1 is overwritten, because
			// this method only ever writes record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(infoBytes, 0, infoBytes.length);
			} else {
				store.setRecord(1, infoBytes, 0, infoBytes.length);
			}

			store.closeRecordStore();
			store = RecordStore.openRecordStore("userInfo2", true);
			// userInfo2 holds uid, time, 23200 and 0 joined without separators; makeSign hashes it
			// as the start of the signed text.
			byte[] idBytes = (uid + now + 23200 + 0).getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(idBytes, 0, idBytes.length);
			} else {
				store.setRecord(1, idBytes, 0, idBytes.length);
			}
			store.closeRecordStore();
			// Cleared after closing so the finally block does not close the store a second time.
			store = null;
			// An IMEI or an id read from id2 needs no write; only a newly generated id is saved to
			// id2, so the next run reuses it.
			if (idSaved) {
				return;
			}

			FileUtil.writeFile(new StringBuffer(String.valueOf(AppState.rootPath))
					.append("MusicBox/data/").append("id2").toString(), imei
					.getBytes("UTF-8"));
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			// A store left open by a failed add or set is closed here.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}

	}

	/**
	 * @return null或内容
	 */
	public static String readUserInfo(int infoIndex) {
		String userInfo1String = null;
		String userInfo2String = null;
		try {
			// Index 0 reads userInfo1 and any other index reads userInfo2. Stores are opened
			// without create, so a store that saveUserInfo never made throws and null is returned.
			if (infoIndex == 0) {
				RecordStore store;

				if ((store = RecordStore.openRecordStore("userInfo1",
						false)).getNumRecords() != 0) {
					userInfo1String = new String(store.getRecord(1));
				}

				store.closeRecordStore();

				return userInfo1String == null ? null : userInfo1String;
			}
			RecordStore store = RecordStore.openRecordStore("userInfo2", false);
			if (store.getNumRecords() != 0) {
				userInfo2String = new String(store.getRecord(1));
			}
			store.closeRecordStore();
			return userInfo2String == null ? null : userInfo2String;


		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return null或内容
	 */
	public static String getUid() {
		String uid;
		// When a record exists, the four characters of UID= are dropped and the text up to &D= is
		// kept.
		if ((uid = readUserInfo(0)) != null) {
			uid = uid.substring(4, uid.indexOf("&D="));
		}

		return uid;
	}

	/**
	 * Builds the K parameter by joining the userInfo2 record, the action number, oemId and
	 * channel, as in <userInfo2>4<oemId><channel> for action 4. The result is lowercased, prefixed
	 * with a fixed string and hashed.
	 */
	private static String makeSign(int action) {
		Md5Hasher hasher = new Md5Hasher();
		// index 1是userinfo2所存储的
		String source = new StringBuffer(String.valueOf(readUserInfo(1))).append(action)
				.append(oemId).append(channel).toString();

		return hasher.hash(new StringBuffer("SIGN_SALT_PLACEHOLDER")
				.append(source.toLowerCase()).toString());
	}

	/**
	 * Unlike the other builders, this URL is not lowercased; only the keyword is URL-encoded, and
	 * imei comes from AppState.
	 */
	public static String getRingSearchUrl(String keyword, int playback, int length) {
		return ("http://m.musichost.example/EntCenter/Player/RingSearchOrder.aspx?k="
				+ UrlEncoder.encode(keyword, "UTF-8") + "&playback=" + playback
				+ "&length=" + length + "&imei=" + AppState.imei + "&ver="
				+ 23200 + "&os=" + 12 + "&rptc=" + 143 + "&sp=" + 1);
	}

	// 动作号4
	public static void openAdvice() throws ConnectionNotFoundException {
		// Because the query starts with the raw userInfo1 record, the server gets UID, D, V, M and
		// INFO alongside P, O and K. showWebPage lowercases the finished URL.
		String url = "http://mkg.musichost.example/Advice.aspx?";
		String query = new StringBuffer(String.valueOf(readUserInfo(0)))
				.append("&P=").append(channel).append("&O=").append(oemId)
				.append("&K=").append(makeSign(4)).toString();
		url = new StringBuffer(String.valueOf(url)).append(query).toString();
		System.out.println("url_" + url);
		showWebPage(url, KuGouPlayer.instance);
	}

	/**
	 * 动作号3
	 * @param host 作为R参数传递的值
	 */
	public static void openAd(String host) throws ConnectionNotFoundException {
		// Same layout as openAdvice with A=3, and host is appended as R without URL-encoding.
		String url = "http://mkg.musichost.example/ad.aspx?";
		//A=3
		String query = new StringBuffer(String.valueOf(readUserInfo(0)))
				.append("&A=").append(3).append("&O=").append(oemId).append("&K=")
				.append(makeSign(3)).append("&P=").append(channel)
				.append("&R=").append(host).toString();
		url = new StringBuffer(String.valueOf(url)).append(query).toString();
		showWebPage(url, KuGouPlayer.instance);
	}

	/**
	 * Built like openAd with action 7 and c=1, but returned lowercased instead of being opened.
	 */
	public static String getDemoUrl() {
		String url = "http://mobile.musichost.example/wap/demo.aspx?";
		String query = new StringBuffer(String.valueOf(readUserInfo(0)))
				.append("&A=").append(7).append("&O=").append(oemId).append("&K=")
				.append(makeSign(7)).append("&P=").append(channel)
				.append("&c=").append(1).toString();
		url = new StringBuffer(String.valueOf(url)).append(query).toString();
		return url.toLowerCase();
	}

	public static void openUcWebPage() throws ConnectionNotFoundException {
		openAd("ucweb");
	}

	/**
	 * 获得歌手图片Url
	 */
	public static String getSingerImageUrl(String fileName, String singer, String song, int screenId, int screenX,int screenY, boolean canIgnore) {
		String uid;
		Md5Hasher hasher = new Md5Hasher();
		uid = readUserInfo(0);
		try {
			uid = uid.substring(4, uid.indexOf("&D="));
		} catch (Exception e) {
		}
		// fileName is always encoded, while singer and song are encoded only when non-null.
		fileName = UrlEncoder.encode(fileName, "UTF-8");

		if (singer != null) {
			singer = UrlEncoder.encode(singer, "UTF-8");
		}

		if (song != null) {
			song = UrlEncoder.encode(song, "UTF-8");
		}
		String md5Sign = hasher.hash("SIGN_SALT_PLACEHOLDER22"+ uid + oemId + 23200 + 12 
								+ ((idUser != null) ? idUser : ""));
		// imgHost replaces the default host when set, and id3true=x is appended only when
		// canIgnore is true.
		String host = "http://" + ((imgHost != null) ? imgHost : "img.musichost.example") +"/newmkg/ImgSinger.aspx?";
		String requestParameters = "netver=22&model=" + model 
				+ "&screenx=" + screenX + "&screeny=" + screenY 
				+ "&filename=" + fileName + "&id3singer=" + singer 
				+ "&id3song=" + song + "&userid=" + uid 
				+ "&oemid=" + oemId + "&ver=" + 23200  
				+ "&os=" + 12
				+ ((idUser != null) ? "&IdUser=" + idUser : "")
				+ "&md5=" + md5Sign
				+ ((canIgnore) ? "&id3true=x":"");
		String url = host + requestParameters;

		return url.toLowerCase();
	}

	/**
	 * Returns exactly what getSingerImageUrl builds for the same arguments.
	 */
	public static String buildSingerUrl(String fileName, String singer, String song, int screenId, int screenX, int screenY, boolean canIgnore) {
		return getSingerImageUrl(fileName, singer, song, screenId, screenX, screenY, canIgnore);
	}

	/**
	 * 获得歌词Url
	 */
	public static String getKrcUrl(String fileName, String singer, String song, int screenId, boolean canIgnoreIdUser) {
		Md5Hasher hasher = new Md5Hasher();
		String uid = readUserInfo(0);
		try {
			uid = uid.substring(4, uid.indexOf("&D="));
		} catch (Exception e) {
		}
		fileName = UrlEncoder.encode(fileName, "UTF-8");

		if (singer != null) {
			singer = UrlEncoder.encode(singer, "UTF-8");
		}

		if (song != null) {
			song = UrlEncoder.encode(song, "UTF-8");
		}
		String md5Sign = hasher.hash("SIGN_SALT_PLACEHOLDER22"
				+ uid + oemId  + 23200 +  12
				+ ((idUser != null) ? idUser : ""));
		// Same signature and query as the singer image URL but without screen size, sent to
		// krcHost when one is set.
		String url = "http://" + ((krcHost != null) ? krcHost : "krc2.musichost.example")
				+ "/newmkg/songkrc.aspx?";
		String requestParameters = "netver=22&model=" + model 
				+ "&filename=" + fileName + "&id3singer=" + singer 
				+ "&id3song=" + song + "&userid=" + uid + "&oemid=" + oemId
				+ "&ver=" + 23200 + "&os=" + 12
				+ ((idUser != null) ? "&IdUser=" + idUser : "") + "&md5=" + md5Sign
				+ ((canIgnoreIdUser) ? "&id3true=" + 'x' : "");
		url = url + requestParameters;
		return url.toLowerCase();
	}

	/**
	 * @param userAsked 为 false 时，今天已检查过则不再检查
	 */
	public static void startUpdateCheck(int ver, boolean userAsked) {
		// Automatic checks run at most once per day. The stored year, zero-based month and day,
		// which SubjectImageDownloadTask writes through setUpdate2, are compared with today's
		// Calendar fields. A user request skips this test.
		if (!userAsked) {
			int[] updateTime = SettingsStore.getUpdate2();

			TimeZone tzm;
			Calendar cal = Calendar.getInstance(tzm = TimeZone.getDefault());

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);

			if (year == updateTime[0] && month == updateTime[1]
					&& day == updateTime[2]) {
				return;
			}

		}

		// A request still running on updateFetcher is cut off before the new checker thread
		// starts; the fetcher object itself is reused.
		if (updateFetcher != null) {
			updateFetcher.disconnect();
		} else {
			updateFetcher = new HttpFetcher();
		}

		new Thread(new UpdateChecker(23200, userAsked)).start();
	}

	public static void startServerSwitch(int ver) {
		if (serverFetcher != null) {
			serverFetcher.disconnect();
		} else {
			serverFetcher = new HttpFetcher();
		}

		new Thread(new ServerSwitchTask(23200)).start();
	}

	/**
	 * @return 图片的url
	 * 获得图片的URL
	 */
	public static String getSubjectImageUrl(int version, int screenX, int screenY) {
		Md5Hasher hasher = new Md5Hasher();
		String uid = readUserInfo(0);
		try {
			uid = uid.substring(4, uid.indexOf("&D="));
		} catch (Exception e) {
		}
		String md5 = hasher.hash("SIGN_SALT_PLACEHOLDER22" + uid + oemId
				+ 23200  + 12
				+ ((idUser != null) ? idUser : ""));
		// Subject images always use this host, not imgHost; the signature is built as for splash
		// and singer images.
		String url = "http://g.musichost.example/newmkg/ImgSubject.aspx?";
		String requestParameters = "netver=22&model=" + model 
				+ "&screenx=" + screenX + "&screeny=" + screenY 
				+ "&userid=" + uid + "&oemid=" + oemId +
				"&ver=" + 23200 + "&os="+ 12
				+ ((idUser != null) ? ("&IdUser=" + idUser) : "") + "&md5=" + md5;
		url += requestParameters;
		return url.toLowerCase();
	}

	public static String buildUpdateUrl(int version, int screenX, int screenY) {
		return getSubjectImageUrl(version, screenX, screenY);
	}

	/**
	 * Same fetcher reuse as startUpdateCheck, and the stored announce setting is passed to the
	 * task.
	 */
	public static void startNotifyCheck(int ver) {
		if (notifyFetcher != null) {
			notifyFetcher.disconnect();
		} else {
			notifyFetcher = new HttpFetcher();
		}

		new Thread(new NotifyTask(23200, SettingsStore.getAnnounce())).start();
	}

	public static void showWebPage(String url, MIDlet midlet) throws ConnectionNotFoundException {
		if (url == null) {
			return;
		}
		url = url.toLowerCase();
		// Stops any download on the player's active fetcher; if there is none, the
		// NullPointerException is caught and the page still opens.
		try {
			KuGouPlayer.activeFetcher.disconnect();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// The canvas is built once with the screen that was showing; later calls resume it and
		// load the new URL into the same page view.
		if (screen == null) {
			screen = new BrowserCanvas(midlet, KuGouPlayer.display.getCurrent(), KuGouPlayer.display);
		} else {
			screen.resume();
		}
		screen.pageView.openUrl(url);
		KuGouPlayer.display.setCurrent(screen);

	}

	/**
	 * 获取数字
	 * @param value 值
	 * @return 数字
	 */
	public static String keepDigits(String value) {
		// Keeps only 0 to 9 in their order, so 35-12 AB7 gives 35127; input with no digits gives
		// the empty string.
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c;
			if ((c = value.charAt(i)) < '0' || c > '9') { // not a digit
				continue;
			}

			stringBuffer.append(c);
		}

		return stringBuffer.toString();
	}

	/**
	 * 把数字字符串转换为31进制字符串（低位在前）
	 * @param src 输入的值
	 * @param base 未使用
	 * @return 31进制字符串，输入不大于0时为null
	 */
	private static String encodeBase31(String src, int base) {
		if (src == null) {
			return null;
		}
		
		String result = "";
		long idNumber = Long.parseLong(src);
		if (idNumber <= 0) {
			return null;
		}

		// Digits are emitted least significant first, each as the alphabet character at the
		// digit's index. For 100, 100 % 31 = 7 is emitted as index 7, then the quotient 3 is at
		// most 30 and is emitted as index 3.
		long quotient = idNumber;
		for (; quotient > 31 - 1; quotient /= 31) {
			int index = (int) (quotient % 31);
			result += "089akmgxjrshynopqf57i1d23tvwbcz".charAt(index);
		}

		result += "089akmgxjrshynopqf57i1d23tvwbcz"
				.charAt((int) quotient);
		return result;
	}

	/**
	 * 31进制字符串还原为数字
	 * @param src 输入31进制字符串
	 * @return 数字
	 */
	public static String decodeBase31(String src, int base) {
		// Reverses encodeBase31: character i adds its alphabet index times 31^i, so index 7 then
		// index 3 gives 7 + 3*31 = 100. Any character outside the alphabet returns null, and empty
		// input gives 0.
		long decodedValue = 0;
		if (src == null) {
			return null;
		}

		long curDigit = 1;
		for (int i = 0; i < src.length(); i++) {
				int index = "089akmgxjrshynopqf57i1d23tvwbcz".indexOf(src.charAt(i));
				if (index != -1) {
					decodedValue += index * curDigit;
				} else {
					return null;
				}

				curDigit *= 31;
		}

		return new StringBuffer().append(decodedValue).toString();
	}

	public static void setOemId(String oemId) {
		ApiHelper.oemId = oemId;
	}

	public static void setChannel(String channel) {
		ApiHelper.channel = channel;
	}

	public static void setModel(String model) {
		if (model == null) {
			ApiHelper.model = "";
			return;
		}

		int index;
		// For example, ' ABC123/1.0 ' becomes abc123 before encoding; a null model becomes the
		// empty string and skips encoding.
		if ((index = (ApiHelper.model = model.trim().toLowerCase()).indexOf('/')) != -1) {
			ApiHelper.model = ApiHelper.model.substring(0, index);
		}

		ApiHelper.model = UrlEncoder.encode(ApiHelper.model, "UTF-8");
	}

	/**
	 * Puts the low 8 decimal digits of seed 8 places up and adds a value below 100000000 from a
	 * Random seeded the same way. The >>> 1 makes that value non-negative. Seed 1234567890123
	 * gives 67890123 * 100000000 plus the random part.
	 */
	private static long generateId(long seed) {
		Random random = new Random(seed);
		long id = seed % 100000000L * 100000000L + (random.nextInt() >>> 1) % 100000000;
		
		return id;
	}

	/**
	 * Assignment happens only while idUser is null, so the first non-null value is kept for the
	 * rest of the run.
	 */
	public static void setIdUser(String value) {
		if (idUser == null) {
			ApiHelper.idUser = value;
		}
	}

	public static void setImgHost(String imgHost) {
		ApiHelper.imgHost = imgHost;
	}

	public static void setKrcHost(String krcHost) {
		ApiHelper.krcHost = krcHost;
	}

	/**
	 * 向服务器查询版本更新，版本变化时删除列表中各项对应的xml文件
	 * @param version
	 *            版本号
	 * @return 服务器返回的版本号，失败时为传入的版本号
	 */
	public static int checkVersionUpdate(int version, int tureVersion, int os) {
		String url = "http://m.musichost.example/EntCenter/Player/Update.aspx?version="
				+ version
				+ "&imei="
				+ AppState.imei
				+ "&os="
				+ 12
				+ "&ver="
				+ 23200
				+ "&rptc="
				+ 143
				+ "&sp="
				+ 1;
		// Stays the caller's version when the fetch fails, nothing loads, or the reply is not
		// status 0 with items.
		int result = version;
		new FileUtil();
		HttpFetcher fetcher = new HttpFetcher();
		new PlaylistParser();
		Playlist playlist = null;

		try {
			fetcher.fetch(url, AppState.accessPoint);
			if (fetcher.isLoaded()) {
				ByteArrayInputStream data = new ByteArrayInputStream(fetcher.getData());
				playlist = PlaylistParser.parse(data);
				data.close();
				// Only a status-0 reply with at least one item goes on; any other reply returns
				// early, and a status-0 playlist is released first.
				if (playlist != null && playlist.status == 0
						&& playlist.items != null && playlist.items.size() > 0) {
					fetcher.clear();
					new StringBuffer("new:").append(playlist.version)
							.toString();
					new StringBuffer("ID:").append(playlist.id)
							.toString();
				} else {
					if (playlist != null && playlist.status == 0) {
						playlist.release();
						playlist = null;
					}
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (playlist != null) {
			switch (playlist.status) {
				case 0: {
					// If both versions match, no cache is cleared; otherwise each item's cached
					// xml file is deleted, walking from the last item to the first.
					if (String.valueOf(version).equals(playlist.version)) {
						break;
					}
					int itemCount = playlist.items.size();
					--itemCount;
					while (itemCount >= 0) {
						String itemName = ((Song) playlist.items.elementAt(
								itemCount)).id;
						// Ids with a .. path segment are left alone; the rest are deleted as
						// rootPath + listCacheDir + id + .xml.
						if (!hasParentSegment(itemName)) {
							StringBuffer path = new StringBuffer(
									String.valueOf(AppState.rootPath)).append(
									AppState.listCacheDir).append(itemName);
							FileUtil.deleteFile(path.append(".xml").toString());
						}
						--itemCount;
					}
					break;
				}
			}
			// The server's version is returned even when it matched and nothing was deleted.
			result = Integer.parseInt(playlist.version);
			playlist.release();
		}
		return result;
	}

	private static boolean hasParentSegment(String name) {
		if (name == null) {
			return false;
		}
		// Splits name on / and \ and looks for a segment that is exactly two dots. For a/../b, the
		// segment from index 2 to 4 is .., so the result is true; a..b/c gives false.
		int start = 0;
		for (int i = 0; i <= name.length(); i++) {
			if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.charAt(start) == '.'
						&& name.charAt(start + 1) == '.') {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}

	static String getOemId() {
		return oemId;
	}

	static String getIdUser() {
		return idUser;
	}
	

}

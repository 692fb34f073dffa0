/*
 * Static helpers for a Java ME media app: probing device support for the file API and an AMMS
 * equalizer, picking storage roots, mapping format names to MIME types, cutting and rebuilding
 * paths, sniffing UTF-8, formatting times, wrapping text by font width, and converting 4-byte
 * values. Most methods are stateless. selectStorageRoot, showMessage, handlePending, setState and
 * handleResult read and write shared AppState fields, and getCurrentTime reuses private static
 * time fields. selectStorageRoot needs AppState.fileApiSupported and AppState.deviceType set
 * before it runs. showMessage arms a flag that later handlePending calls poll and clear.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * 工具类，提供各种实用方法
 */
public final class AppUtils {
	static {
		String[] deviceModels = {"K600", "K608", "V600", "K750", "D750", "W700", "W800"};
	}

	// ==================== 设备支持检测方法 ====================

	/**
	 * 检查设备是否支持文件连接API (JSR-75)
	 * @return 如果支持文件连接API返回true，否则false
	 */
	public static boolean supportsFileConnection() {
		// A non-null version property is taken as the sign that the file API is present, so no
		// FileConnection class is loaded by this check.
		String version = System.getProperty("microedition.io.file.FileConnection.version");
		return version != null;
	}

	/**
	 * 检查设备是否支持音频均衡器
	 * @return 如果支持返回true，否则false
	 */
	public static boolean hasEqualizer() {
		// NoClassDefFoundError is caught separately because it is an Error, not an Exception, and
		// is what a device without the AMMS classes throws; both catch paths report no equalizer.
		try {
			EqualizerControl equalizerControl =
				(EqualizerControl) GlobalManager.getControl(
					"javax.microedition.amms.control.audioeffect.EqualizerControl");

			return equalizerControl != null;
		} catch (Exception e) {
			return false;
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			return false;
		}
	}

	// ==================== 文件系统相关方法 ====================

	/**
	 * 获取所有可用的文件系统根目录
	 * @return 以字母开头的根目录字符串数组，无权限时返回null
	 */
	public static String[] getFileRoots() {
		// Roots are gathered in a ten-slot scratch buffer and then copied into an array of exactly
		// the kept count.
		String[] rootsTemp = new String[10];
		String[] roots = null;
		int rootCount = 0;

		try {
			Enumeration enumeration = FileSystemRegistry.listRoots();
			while (enumeration.hasMoreElements()) {
				String root = (String) enumeration.nextElement();

				// Only roots whose first character is a letter in either case are kept, such as
				// "c:/" or "E:/"; the others are dropped.
				char ch = root.toLowerCase().charAt(0);
				if (ch >= 'a' && ch <= 'z') {
					rootsTemp[rootCount++] = root;
				}
			}
			roots = new String[rootCount];
			System.arraycopy(rootsTemp, 0, roots, 0, rootCount);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return roots;
	}

	/**
	 * 选择存储根目录，并按设备类型改写C盘的路径
	 */
	public static void selectStorageRoot() {
		// Without the file API or root access this returns early and leaves AppState.roots,
		// defaultRoot and rootPath unchanged.
		if (!AppState.fileApiSupported) {
			return;
		}

		String[] availableRoots = getFileRoots();
		if (availableRoots == null) {
			return;
		}

		AppState.roots = availableRoots;

		// The default root is the first root that is not "c:/". Only when every root is "c:/" does
		// the C drive become the default, and then it takes its rewritten form from the loop
		// below.
		boolean isCDriveDefault = true;
		int cDriveIndex = 0;

		for (int i = 0; i < AppState.roots.length; i++) {
			if (!AppState.roots[i].toLowerCase().equals("c:/")) {
				AppState.defaultRoot = AppState.roots[i];
				isCDriveDefault = false;
				break;
			}
		}

		// The first "c:/" entry, matched case-insensitively, is rewritten in place by
		// AppState.deviceType: 1 gives "c:/other/", 4 keeps "c:/", 2 and 3 use the tones directory
		// property, and any other type leaves the entry as it was.
		for (int i = 0; i < AppState.roots.length; i++) {
			if (AppState.roots[i].toLowerCase().equals("c:/")) {
				switch (AppState.deviceType) {
					case 1:
						AppState.roots[i] = "c:/other/";
						break;
					case 4:
						AppState.roots[i] = "c:/";
						break;
					case 2:
					case 3:
						AppState.roots[i] = System.getProperty("fileconn.dir.tones");
						if (AppState.roots[i] != null) {
							AppState.roots[i] = AppState.roots[i].substring(8);
						} else {
							AppState.roots[i] = "C:/" + "其他" + "/";
						}
						break;
				}

				cDriveIndex = i;
				break;
			}
		}

		if (isCDriveDefault && AppState.roots.length > 0) {
			AppState.defaultRoot = AppState.roots[cDriveIndex];
		}

		// An existing rootPath is kept unless it is unset or the bare "/" root.
		if (AppState.rootPath == null || AppState.rootPath.equals("/")) {
			AppState.rootPath = AppState.defaultRoot;
		}
	}

	// ==================== 媒体格式处理方法 ====================

	/**
	 * 根据内容类型前缀获取支持的格式名称列表
	 * @param contentType MIME内容类型前缀
	 * @return 支持的格式名称数组
	 */
	public static String[] getFormatNames(String contentType) {
		// Passing null asks the media Manager for content types across all protocols. A type
		// counts only if it starts with the prefix and also appears exactly in
		// AppState.contentTypes. Its name is taken from the same index of AppState.formatNames, so
		// the two arrays must stay parallel. For example, with prefix "audio" and "audio/mpeg" at
		// index 3, formatNames[3] is added.
		String[] supportedTypes = Manager.getSupportedContentTypes(null);
		String[] names = new String[300];
		int count = 0;

		for (int i = 0, s = supportedTypes.length; i < s; ++i) {
			if (supportedTypes[i].startsWith(contentType)) {
				for (int j = 0, n = AppState.contentTypes.length; j < n; ++j) {
					if (supportedTypes[i].equals(AppState.contentTypes[j])) {
						names[count++] = AppState.formatNames[j];
						break;
					}
				}
			}
		}

		String[] result = new String[count];
		System.arraycopy(names, 0, result, 0, count);
		return result;
	}

	/**
	 * 根据格式名称查找对应的内容类型
	 * @param formatName 格式名称(如"mp3","wav"等)
	 * @return 对应的MIME内容类型，未找到返回null
	 */
	public static String findContentType(String formatName) {
		// Only the query is lower-cased, so AppState.formatNames must hold lower-case names. The
		// first match wins, and the contentTypes entry at the same index is returned.
		int length = AppState.formatNames.length;
		for (int i = 0; i < length; ++i) {
			if (formatName.toLowerCase().equals(AppState.formatNames[i])) {
				return AppState.contentTypes[i];
			}
		}

		return null;
	}

	// ==================== 字符串处理方法 ====================

	/**
	 * 从路径中提取基本文件名(不含路径和扩展名)
	 * @param path 完整路径
	 * @return 文件名(不含路径和扩展名)
	 */
	public static String getBaseName(String path) {
		if (path == null) {
			return "";
		}

		// Example: "e:/music.v1/song.mp3" gives lastSlash 11 and lastDot 16, so the result is
		// "song". In "e:/a.b/song" the dot sits before the slash and is ignored, which also gives
		// "song".
		int lastSlash = path.lastIndexOf('/');
		int lastDot = path.lastIndexOf('.');

		if (lastDot < lastSlash) {
			lastDot = -1; // 忽略目录名中的点
		}

		// The extension is cut before the directory because both indexes come from the original
		// string; trimming the front first would shift lastDot.
		String name = path;
		if (lastDot != -1) {
			name = name.substring(0, lastDot); // 去掉扩展名
		}
		if (lastSlash != -1) {
			name = name.substring(lastSlash + 1); // 去掉路径
		}
		return name;
	}

	/**
	 * 获取文件扩展名
	 * @param path 文件路径
	 * @return 扩展名(不含点)，无扩展名返回空字符串
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return "";
		}

		// Uses the same dot-after-slash rule as getBaseName, so "e:/a.b/song" yields "" and
		// "song.tar.gz" yields "gz".
		int lastSlash = path.lastIndexOf('/');
		int lastDot = path.lastIndexOf('.');

		if (lastDot < lastSlash) {
			lastDot = -1; // 忽略目录名中的点
		}
		if (lastDot == -1) {
			return "";
		}

		return path.substring(lastDot + 1);
	}

	/**
	 * 将路径转换为FileConnector URL格式
	 * @param path 文件系统路径
	 * @return file:/// URL格式
	 */
	public static String toFileUrl(String path) {
		if (path == null) {
			return path;
		}

		// The prefix is added only when it is missing, so a second call does not double it;
		// nothing is escaped here, which urlEncode handles separately.
		final String prefix = "file:///";
		if (path.startsWith(prefix)) {
			return path;
		} else {
			return prefix + path;
		}
	}

	/**
	 * 获取路径的父目录路径
	 * @param path 当前路径
	 * @return 父目录路径(以/结尾)
	 */
	public static String getParentPath(String path) {
		// For a file path the trailing name is cut off, so "e:/dir/a.mp3" gives "e:/dir/". For a
		// path ending in '/', the search resumes before that slash, so "e:/dir/sub/" gives
		// "e:/dir/". "c:/" and names without a slash give "". The path must not be empty.
		if (path.charAt(path.length() - 1) != '/') {
			return path.substring(0, path.lastIndexOf('/') + 1);
		} else {
			int lastSlash = path.lastIndexOf('/');
			return path.substring(0, path.lastIndexOf('/', lastSlash - 1) + 1);
		}
	}

	/**
	 * URL编码字符串
	 * @param source 要编码的源字符串
	 * @return 编码后的字符串
	 */
	public static String urlEncode(String source) {
		if (source == null) {
			return source;
		}

		final String charsetName = "UTF-8";
		StringBuffer buf = new StringBuffer();

		// Backslashes are turned into '/' first, so they pass through unencoded. Characters above
		// U+0100, space, brackets, dot and parentheses are percent-encoded one at a time through
		// UrlEncoder with UTF-8. Everything else, including '/' and other Latin-1 characters, is
		// appended as is.
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\\') {
				c = '/';
			}

			if (c > '\u0100' || c == ' ' || c == '[' || c == ']'
				|| c == '.' || c == '(' || c == ')') {
				String tmp = UrlEncoder.encode(c + "", charsetName);
				buf.append(tmp);
			} else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

	// ==================== 编码处理方法 ====================

	/**
	 * 检查编码是否支持
	 * @param encoding 编码名称
	 * @return 支持返回true，否则false
	 */
	public static boolean isEncodingSupported(String encoding) {
		// Encoding a short sample string is the probe, since getBytes throws
		// UnsupportedEncodingException when the platform lacks the charset.
		try {
			"编码格式".getBytes(encoding);
			return true;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	/**
	 * 检测字节数组是否是UTF8编码
	 * @param input 输入字节数组
	 * @return 是UTF8返回true，否则false
	 */
	public static boolean looksLikeUtf8(byte[] input) {
		int i;
		int maxOctetsToCheck = input.length;
		int score = 0;

		// Bytes with the high bit clear are tallied in foundNonAsciiChars. A lead byte 0xC0–0xDF
		// with one continuation byte 0x80–0xBF adds 2 to score, and a lead byte 0xE0–0xEF with two
		// continuation bytes adds 3; the continuation bytes are then skipped. Any other high byte
		// scores nothing.
		int foundNonAsciiChars = 0;
		for (i = 0; i < maxOctetsToCheck; i++) {
			if ((input[i] & 0x7F) == input[i]) {
				foundNonAsciiChars++;
			} else if ((-64 <= input[i] && input[i] <= -33) &&
				(i + 1 < maxOctetsToCheck &&
					(-128 <= input[i + 1] && input[i + 1] <= -65))) {
				score += 2;
				i++;
			} else if ((-32 <= input[i] && input[i] <= -17) &&
				(i + 2 < maxOctetsToCheck &&
					(-128 <= input[i + 1] && input[i + 1] <= -65) &&
					(-128 <= input[i + 2] && input[i + 2] <= -65))) {
				score += 3;
				i += 2;
			}
		}

		// Input made only of 7-bit bytes, including an empty array, returns false; this also keeps
		// the division below from dividing by zero.
		if (foundNonAsciiChars == maxOctetsToCheck) {
			return false;
		}

		// score counts the high-bit bytes covered by valid sequences, so utf8Score is that share
		// as a whole percent. With 40 high bytes and 39 matched the score is 97, which passes
		// because score exceeds 30. With 20 high bytes and 19 matched it is 95, which fails.
		int utf8Score = (score * 100) / (maxOctetsToCheck - foundNonAsciiChars);

		if (utf8Score > 98) {
			return true;
		} else if (utf8Score > 95 && score > 30) {
			return true;
		}

		return false;
	}

	// ==================== 数值转换方法 ====================

	/**
	 * 毫秒转秒
	 * @param millis 毫秒值
	 * @return 秒值
	 */
	public static long millisToSeconds(long millis) {
		return millis / 1000L;
	}

	/**
	 * 微秒转秒
	 * @param micros 微秒值
	 * @return 秒值
	 */
	public static long microsToSeconds(long micros) {
		return micros / 1000000L;
	}

	/**
	 * 格式化时间为mm:ss格式
	 * @param microseconds 微秒值
	 * @param flags 控制标志(0-显示实际时间,1-值为0时显示占位符)
	 * @return 格式化的时间字符串
	 */
	public static String formatTime(long microseconds, int flags) {
		// Works in tenths of a second, so anything finer is dropped. For example, 125,300,000 µs
		// is 1253 tenths, giving minutes 1253 / 600 = 2 and seconds (1253 % 600) / 10 = 5, shown
		// as "02:05". Minutes are not capped at 59.
		long tenthSeconds = microseconds / 100000L;
		String minutes = padTwoDigits(tenthSeconds / 600L, 2, true);
		String seconds = padTwoDigits((tenthSeconds % 600L) / 10L, 2, true);

		// flags values other than 0 and 1 return null, and with flag 1 the placeholder appears
		// only when the input is exactly zero.
		switch (flags) {
			case 0:
				return minutes + ":" + seconds;
			case 1:
				if (microseconds == 0L) {
					return "- - : - -";
				} else {
					return minutes + ":" + seconds;
				}
		}

		return null;
	}

	/**
	 * 用零将数字填充到两位
	 * @param value 数值
	 * @param width 未使用，固定填充到两位
	 * @param leftJustify 未使用
	 * @return 填充后的字符串
	 */
	private static String padTwoDigits(long value, int width, boolean leftJustify) {
		// Pads with leading zeros to at least two characters and ignores width and leftJustify;
		// 125 stays "125".
		StringBuffer buffer = new StringBuffer(String.valueOf(value));

		while (buffer.length() < 2) {
			buffer.insert(0, '0');
		}

		return buffer.toString();
	}

	// ==================== 文本处理方法 ====================

	/**
	 * 文本自动换行
	 * @param text 要换行的文本
	 * @param font 字体信息
	 * @param width 最大行宽
	 * @param additionalWordBreakers 额外的断词字符
	 * @return 换行后的文本行集合
	 */
	public static Vector wrapText(String text, Font font,
								  int width, String additionalWordBreakers) {
		// The wrap is greedy. Widths accumulate per character through FontWidthCache, and
		// breakIndex tracks the latest point where a line may end: just after a character in
		// additionalWordBreakers, or just before the start of a letter run or digit run.
		// widthAfterBreak holds the width of the text since that point, so it can carry over to
		// the next line.
		FontWidthCache fwCache = new FontWidthCache(font);
		int widthAfterBreak = 0;
		Vector result = new Vector(1, 1);
		int lineWidth = 0;
		int breakIndex = 0;
		int lineStart = 0;
		char c;
		int charWidth;
		int count = text.length();
		int i;

		for (i = 0; i < count; ++i) {
			c = text.charAt(i);
			charWidth = fwCache.charWidth(c);
			lineWidth += charWidth;

			// A line ends once its width reaches the limit. If the overflowing character is a
			// letter or digit and the line has a break point, the line ends at breakIndex and the
			// tail carries its width over; otherwise the line is cut just before the current
			// character.
			if (lineWidth >= width) {
				if (breakIndex != lineStart
					&& ((c >= 'A' && c <= 'Z')
					|| (c >= 'a' && c <= 'z')
					|| Character.isDigit(c))) {
					// 超宽处是字母或数字时，退回到最后一个断词点换行
					result.addElement(text.substring(lineStart, breakIndex));
					lineStart = breakIndex;
					lineWidth = widthAfterBreak;
				} else {
					// 否则在当前位置换行
					result.addElement(text.substring(lineStart, i));
					lineStart = i;
					breakIndex = i;
					lineWidth = 0;
				}

				widthAfterBreak = 0;
				// 当前字符在新行中重新计算
				--i;
				continue;
			}

			// A newline ends the line before it, and the '\n' itself becomes the first character
			// of the next line rather than being dropped. A newline at the very start of a line is
			// measured like any other character.
			if (c == '\n' && lineStart != i) {
				// 遇到换行符，在此处分行并继续
				result.addElement(text.substring(lineStart, i));

				lineWidth = 0;
				lineStart = i;
				breakIndex = i;
				continue;
			}

			widthAfterBreak += charWidth;
			boolean breakFound = false;

			for (int j = 0, n = additionalWordBreakers.length(); j < n; ++j) {
				if (c == additionalWordBreakers.charAt(j)) {
					breakFound = true;
					widthAfterBreak = 0;
					// A breaker character stays on the current line, with the break point just
					// after it and widthAfterBreak restarting from zero.
					breakIndex = Math.min(count, i + 1);
					break;
				}
			}

			// 检查之前字符是否为字母来判断字符组的结尾
			char previousChar = text.charAt(Math.max(0, i - 1));

			if (!breakFound) {
				// The first letter after a non-letter marks a break just before it, so that word
				// can move whole to the next line.
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
					if (!((previousChar >= 'A' && previousChar <= 'Z')
						|| (previousChar >= 'a' && previousChar <= 'z'))) {
						breakFound = true;
						breakIndex = Math.min(count, i);
					}
				}
			}

			if (!breakFound) {
				// 将数字作为一个组换行
				if (Character.isDigit(c) && !Character.isDigit(previousChar)) {
					breakIndex = Math.min(count, i);
				}
			}
		}

		// The rest after the last line start is always added, so the result has at least one
		// element; empty text gives a single "".
		result.addElement(text.substring(lineStart));

		fwCache.clearCache();

		return result;
	}

	// ==================== 文件名处理方法 ====================

	/**
	 * 替换文件扩展名
	 * @param path 原路径
	 * @param newExtension 新扩展名(不含点)
	 * @return 修改后的路径
	 */
	public static String replaceExtension(String path, String newExtension) {
		// Only the final dot counts, so "song.wav" with "mp3" gives "song.mp3"; a path without a
		// dot is returned unchanged.
		int lastDot = path.lastIndexOf('.');

		if (lastDot == -1) {
			return path;
		} else {
			return path.substring(0, lastDot + 1) + newExtension;
		}
	}

	/**
	 * 将路径中的文件名接到新的目录前缀之后
	 * @param path 完整路径
	 * @param newName 新的目录前缀
	 * @return 修改后的路径，path以/结尾时返回newName
	 */
	public static String replaceFileName(String path, String newName) {
		// newName is the whole directory prefix and brings its own separator, so ("e:/a/song.mp3",
		// "f:/b/") gives "f:/b/song.mp3". A path with no slash is appended whole, since lastSlash
		// + 1 is 0.
		int lastSlash = path.lastIndexOf('/');

		if (lastSlash == path.length() - 1) {
			return newName;
		} else {
			return newName + path.substring(lastSlash + 1);
		}
	}

	// ==================== 集合转换方法 ====================

	/**
	 * 哈希表键转向量
	 * @param hashTable 哈希表
	 * @return 包含所有键的向量
	 */
	public static Vector keysToVector(Hashtable hashTable) {
		// Each key is cast to String, so a non-String key throws ClassCastException. The order
		// follows the table's enumeration.
		Enumeration enumeration = hashTable.keys();
		Vector vector = new Vector();

		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			vector.addElement(key);
		}

		return vector;
	}

	// ==================== 时间处理方法 ====================

	/**
	 * 获取当前时间 HH:MM(24小时制)
	 * @return 当前时间字符串
	 */
	public static String getCurrentTime() {
		// The time zone is looked up once and cached, but a new Calendar is made on every call so
		// that the time read is current.
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}

		calendar = Calendar.getInstance(timeZone);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		// Hours and minutes are zero-padded, so 9:05 becomes "09:05".
		return ((hour < 10) ? ("0" + hour) : ("" + hour))
			+ ":" + ((minute < 10) ? ("0" + minute) : ("" + minute));
	}

	/**
	 * 获取当前秒数(从0点开始计算，精确到分钟)
	 * @return 当前秒数
	 */
	public static long getSecondsOfDay() {
		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timeZone);
		// Seconds are dropped, so the value is always a multiple of 60; 14:37 gives 14 * 3600 + 37
		// * 60 = 52620.
		return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
	}

	public static long secondsOfDay() {
		return getSecondsOfDay();
	}

	public static String formatId(long id) {
		return String.valueOf(id);
	}

	// ==================== 字符编码文件名方法 ====================

	/**
	 * 将每个字符转为"_"加字符编码的形式
	 * @param input 输入字符串
	 * @return 转换后的字符串
	 */
	public static final String toCharCodes(String input) {
		String result;

		if (input == null) {
			return null;
		}

		result = "";

		// Each character becomes '_' followed by its decimal UTF-16 code, so "Ab" gives "_65_98"
		// and an empty input gives "". fromCharCodes reverses this.
		for (int i = 0, n = input.length(); i < n; i++) {
			char character = input.charAt(i);

			result += '_';
			result += (int) character;
		}

		return result;
	}

	/**
	 * 构建文件路径名
	 * @param filePath 原文件路径
	 * @param convertToAscii 是否将文件名转换为字符编码形式
	 * @return 构建后的路径
	 */
	public static String buildPathName(String filePath, boolean convertToAscii) {
		// Only the base name is encoded while the parent and extension are kept, so "e:/m/ab.mp3"
		// with convertToAscii becomes "e:/m/_97_98.mp3".
		String baseName = getBaseName(filePath);

		if (convertToAscii) {
			baseName = toCharCodes(getBaseName(filePath));
		}

		int lastDotIndex = filePath.lastIndexOf('.');
		String extension = "";

		if (lastDotIndex != -1) {
			extension = filePath.substring(lastDotIndex);
		}

		return getParentPath(filePath) + baseName + extension;
	}

	/**
	 * 字符编码形式的文件名解码
	 * @param encodedName 编码后的文件名
	 * @return 解码后的文件名
	 */
	public static String fromCharCodes(String encodedName) {
		// Each '_'-prefixed decimal run in the base name is parsed back into one char, so
		// "_97_98.mp3" gives "ab.mp3". Text before the first '_' is dropped, and a run that is not
		// a valid integer, such as the empty run in "__", throws NumberFormatException.
		String baseName = getBaseName(encodedName);

		if (baseName != null) {
			StringBuffer sb = new StringBuffer();
			int start = 0;

			while ((start = baseName.indexOf('_', start)) != -1) {
				start++; // 跳过'_'
				int end = baseName.indexOf('_', start);
				int value = -1;
				String digits;

				if (end == -1) {
					digits = baseName.substring(start);
				} else {
					digits = baseName.substring(start, end);
				}

				// 转换为字符
				value = Integer.parseInt(digits);
				sb.append((char) value);
			}

			baseName = sb.toString();
		}

		final int lastDotIndex = encodedName.lastIndexOf('.');
		String extension = "";

		if (lastDotIndex != -1) {
			extension = encodedName.substring(lastDotIndex);
		}

		return getParentPath(encodedName) + baseName + extension;
	}

	// ==================== 字节数组处理方法 ====================

	/**
	 * 长整型低32位转字节数组(大端序)
	 * @param value 长整型值
	 * @return 字节数组
	 */
	public static byte[] toBytes(long value) {
		// Only the low 32 bits are kept, most significant byte first; 0x12345678 gives {0x12,
		// 0x34, 0x56, 0x78}, and any higher bits are lost.
		byte[] buffer = new byte[4];

		buffer[0] = (byte) 0;

		buffer[1] = (byte) 0;

		buffer[2] = (byte) 0;

		buffer[3] = (byte) 0;

		buffer[0] |= (byte) (value >> 24);
		buffer[1] |= (byte) (value >> 16);
		buffer[2] |= (byte) (value >> 8);
		buffer[3] |= (byte) (value);

		return buffer;
	}

	/**
	 * 字节数组转长整型(大端序)
	 * @param buffer 字节数组
	 * @return 长整型值
	 */
	public static long fromBytes(byte[] buffer) {
		// Reads the first four bytes big-endian, so the buffer needs at least four. Masking with
		// 0xFF stops sign extension, which keeps the result between 0 and 4294967295; four 0xFF
		// bytes give 4294967295, not -1.
		long value = 0L;

		value |= (buffer[0] & 0xFF);
		value <<= 8;
		value |= (buffer[1] & 0xFF);
		value <<= 8;
		value |= (buffer[2] & 0xFF);
		value <<= 8;
		value |= (buffer[3] & 0xFF);

		return value;
	}

	// ==================== 文件名验证方法 ====================

	/**
	 * 检查文件名是否有效
	 * @param fileName 文件名
	 * @return 有效返回true，否则false
	 */
	public static boolean isValidFileName(String fileName) {
		// A name containing any of these ten characters is rejected, while an empty name passes.
		char[] chars = {
			'\\', '/', ':', '*', '?', '"', '<', '>', '|', '%'
		};

		for (int i = 0; i < chars.length; ++i) {
			if (fileName.indexOf(chars[i]) != -1) {
				return false;
			}
		}

		return true;
	}

	// ==================== 消息显示方法 ====================

	/**
	 * 显示提示消息并标记为待处理
	 * @param message 消息字符串
	 * @param repeats 传给消息组件的次数参数
	 */
	public static void showMessage(String message, int repeats) {
		// Setting scrollingTitle makes later handlePending calls advance this message until it
		// finishes.
		AppState.scrollText.setText(message, null, 0xffffff, repeats);
		AppState.scrollingTitle = true;
	}

	// ==================== 待处理播放方法 ====================

	public static void resetPending() {
		AppState.scrollingTitle = false;
	}

	/**
	 * 处理待处理的消息请求
	 */
	public static void handlePending() {
		// Called repeatedly. Once scrollText.advance() returns true the flag is cleared, so each
		// showMessage completes here at most once.
		if (AppState.scrollingTitle && AppState.scrollText.advance()) {
			AppState.scrollingTitle = false;

			if (AppState.scrollText.getText().equals(AppState.msgStrings[6])
				|| AppState.scrollText.getText().equals(AppState.msgStrings[2])) {
				if (AppState.ready && AppState.loaded && AppState.active) {
					return;
				}
			} else if (AppState.scrollText.getText().equals(AppState.msgStrings[9])) {
			}
		}
	}

	// ==================== 系统相关方法 ====================

	/**
	 * 获取系统剩余内存
	 * @return 剩余内存(字节)
	 */
	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * 检查能否以只读方式打开默认根目录下的测试文件
	 * @return 能打开返回true，否则false
	 */
	public static boolean isStorageWritable() {
		// Opens a fixed file under the default root with READ access and closes it again. Any
		// exception while opening or closing gives false, and without the file API the result is
		// false.
		boolean result = false;
		FileConnection fileConnection;

		if (AppState.fileApiSupported) {
			try {
				fileConnection =
					(FileConnection) Connector.open("file:///" + AppState.defaultRoot + "就微笑了.krc",
						Connector.READ);
				fileConnection.close();

				result = true;
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}

	// ==================== 变量声明 ====================

	/** 时区对象 */
	private static TimeZone timeZone;

	/** 日历对象 */
	private static Calendar calendar;

	/** 当前小时 */
	private static int hour;

	/** 当前分钟 */
	private static int minute;

	// ==================== 绘图方法 ====================

	/**
	 * 绘制图片
	 * @param bitmap 位图对象
	 * @param graphics 图形绘制对象
	 */
	public static void drawImage(Bitmap bitmap, int x, int y, Graphics graphics) {
		// Draws with alpha processing, cut to the clip first (the host's drawRGB throws past the screen).
		int left = Math.max(x, graphics.getClipX()), top = Math.max(y, graphics.getClipY());
		// left, top, right and bottom are the bitmap rectangle intersected with the clip. The
		// offset picks the first visible pixel: a 20-pixel-wide bitmap at (10, 10) with the clip
		// starting at (15, 12) gives (12 - 10) * 20 + (15 - 10) = 45, and the scan length stays
		// the bitmap width.
		int right = Math.min(x + bitmap.getWidth(), graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + bitmap.getHeight(), graphics.getClipY() + graphics.getClipHeight());
		// Nothing is drawn when the intersection is empty, such as when the bitmap lies wholly
		// outside the clip.
		if (right > left && bottom > top)
			graphics.drawRGB(bitmap.getPixels(), (top - y) * bitmap.getWidth() + left - x, bitmap.getWidth(),
				left, top, right - left, bottom - top, true);
	}

	// ==================== 状态设置方法 ====================

	/**
	 * 设置状态并将状态计数清零
	 * @param newState 新的状态
	 */
	public static void setState(int newState) {
		// animTick is reset so the count starts again from zero for the new icon state.
		AppState.iconType = newState;
		AppState.animTick = 0;
	}

	// ==================== 任务处理方法 ====================

	/**
	 * 处理任务结果
	 * @param jobQueue 下载队列
	 * @param task 下载任务
	 * @return 结果为1或-3时返回true，否则false
	 */
	public static boolean handleResult(DownloadQueue jobQueue, DownloadJob task) {
		// Result codes map as follows: 1 and -3 succeed, -2 shows preset 26 and fails, -1 shows
		// preset 25 and fails, and any other code fails without a popup.
		int fetchResult = jobQueue.fetch(task);

		switch (fetchResult) {
			case -3:
			case 1:
				// On success, a cursor that fetch left past the end is moved back onto the job just
				// queued.
				if (jobQueue.cursorPastEnd()) {
					jobQueue.setIndex(jobQueue.getIndex() - 1);
				}
				return true;
			case -2:
				AppState.popups.showPreset(26);
				return false;
			case -1:
				AppState.popups.showPreset(25);
				return false;
		}
		return false;
	}
}

/*
 * load stops any earlier load, sets state 1, puts the cancel item on the tool bar's right key and
 * starts a thread on run. run fetches and tokenizes the page, passes the tokens to layout, then
 * updates pageUrl, history and the right key; only the thread held in loader may apply its result.
 * layout turns tokens into Rows in page coordinates with a group number per link or field; focus
 * and scrollY decide what handleKey acts on and paint draws. paintOverlay writes loading or
 * failure text into the setOverlayBounds rectangle.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The built-in browser's page: fetches a page with PageFetcher on its own thread, splits it with
 * TextUtil and lays out the plain WML/XHTML subset: card/title, p, br, a href, input (InputField),
 * select/option (SelectField). Up/down move between links and fields (scrolling through text),
 * left/right scroll a page, fire follows a link (with $(name) filled from the fields) or edits a
 * field. state: 0 idle, 1 loading, 3 failure message (back to 0 after 2 s).
 */
public final class PageView extends ScreenComponent implements Runnable {
	public static Display display;
	/**
	 * Uses the system face, plain style and small size (0, 0, 8 in the Font constants); every
	 * width and line height here and in the menu bar comes from it.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public static int fontHeight = font.getHeight();
	/**
	 * Set when a load fails, marking the start of the failure message's time.
	 */
	public static long stateStartTime = -1L;
	/**
	 * Reset to 0 when a load starts, and shown after the loading text while above 0.
	 */
	public static int charsRead;

	/** A laid-out piece of the page: text (a link when href is set) or a form field. */
	static final class Row {
		public String text;
		String href;
		ScreenComponent field;
		/**
		 * -1 for plain text. All pieces of one link share its group and each field has its own;
		 * groups count up in page order, so focus moves in reading order.
		 */
		int group = -1;
		/**
		 * x and y are page coordinates before scrolling.
		 */
		int x;
		int y;
		int w;
		int h;
	}

	/**
	 * Set by layout to a row holding only the page title, or the URL when the page has none.
	 */
	public Row activeRow;
	public int state;
	public boolean messageShown;
	public long messageTime = -1L;
	/**
	 * True only while a load runs.
	 */
	public boolean partialRepaint;
	public int dirtyX;
	public int dirtyY;
	public int dirtyWidth;
	public int dirtyHeight;
	public String pageUrl;
	public String downloadUrl;
	public int downloadStatus;
	public boolean downloadPending;

	/**
	 * layout replaces this vector whole instead of editing it, and readers take a local copy
	 * first, so a paint during layout sees one complete list.
	 */
	Vector rows = new Vector();
	/**
	 * Holds the group that has focus, or -1.
	 */
	int focus = -1;
	private int groups;
	private int scrollY;
	/**
	 * The bottom of the last line plus one more line, in pixels.
	 */
	private int contentHeight;
	private String message;
	private BrowserCanvas browser;
	private PageFetcher fetcher;
	private Thread loader;
	private String loadingUrl;
	private int target;
	private Vector history = new Vector();
	/**
	 * Index of the shown page in history; -1 before the first page.
	 */
	private int historyIndex = -1;

	public PageView(MIDlet midlet, BrowserCanvas browser) {
		this.browser = browser;
	}

	public static int stringWidth(String s) {
		// A null string measures 0.
		return s == null ? 0 : font.stringWidth(s);
	}

	public static int textWidth(String s) {
		return stringWidth(s);
	}

	public final void setOverlayBounds(int x, int y, int w, int h) {
		dirtyX = x;
		dirtyY = y;
		dirtyWidth = w;
		dirtyHeight = h;
	}

	public final void openUrl(String url) {
		load(url, -1);
	}

	public final void back() {
		if (historyIndex > 0) {
			// Back, forward and refresh load an existing entry's index, so only historyIndex
			// changes, and only if the load succeeds.
			load((String) history.elementAt(historyIndex - 1), historyIndex - 1);
		}
	}

	public final void forward() {
		if (historyIndex + 1 < history.size()) {
			load((String) history.elementAt(historyIndex + 1), historyIndex + 1);
		}
	}

	public final void refresh() {
		if (historyIndex >= 0) {
			load((String) history.elementAt(historyIndex), historyIndex);
		}
	}

	public final void suspend() {
		stopLoading();
	}

	public final void cancel() {
		stopLoading();
		// Unlike suspend, cancel also returns to idle and restores the right key.
		state = 0;
		setRightKey();
		BrowserCanvas.needsRedraw = true;
	}

	public final void close() {
		stopLoading();
		state = 0;
		rows = new Vector();
		// Drops the page and the whole history, so the next page starts a new history.
		history.removeAllElements();
		historyIndex = -1;
		activeRow = null;
	}

	public final void keyReleased() {
	}

	/** target: the history index the page takes, or -1 to add it after the current one. */
	private void load(String url, int target) {
		// Clearing loader first makes a thread that is still running drop its result in run.
		stopLoading();
		this.loadingUrl = url;
		this.target = target;
		state = 1;
		charsRead = 0;
		partialRepaint = true;
		if (browser != null) {
			// While loading, the right soft key holds the cancel item; setRightKey swaps it back.
			browser.toolBar.addItem(browser.cancelItem, 1);
		}
		loader = new Thread(this);
		loader.start();
		BrowserCanvas.needsRedraw = true;
	}

	private void stopLoading() {
		loader = null;
		partialRepaint = false;
		if (fetcher != null) {
			// Only the last fetcher a thread stored is closed.
			fetcher.close();
		}
	}

	public final void run() {
		Thread me = Thread.currentThread();
		PageFetcher f = new PageFetcher(this);
		fetcher = f;
		// pageUrl is switched before the fetch and put back if it fails.
		String old = pageUrl;
		pageUrl = loadingUrl;
		Vector tokens = null;
		try {
			// Only a connect result of 0 goes on to read; any other result, a null stream or an
			// exception leaves tokens null and counts as failure.
			if (f.connect(AppUtils.urlEncode(loadingUrl), AppState.accessPoint, false, null) == 0) {
				InputStream in = f.openInputStream();
				if (in != null) {
					tokens = TextUtil.readTokens(TextUtil.detectEncoding(in, null));
					in.close();
				}
			}
		} catch (Exception e) {
			tokens = null;
		}
		f.close();
		// A newer load or a stop cleared or replaced loader, so this result is dropped.
		if (me != loader) {
			return;
		}
		loader = null;
		partialRepaint = false;
		if (tokens == null) {
			pageUrl = old;
			message = "\u8fde\u63a5\u5931\u8d25";
			state = 3;
			stateStartTime = System.currentTimeMillis();
		} else {
			layout(tokens);
			if (target < 0) {
				// A new page cuts off the pages ahead of the current one: with [A, B, C] at index
				// 0, opening D gives [A, D] at index 1.
				while (history.size() > historyIndex + 1) {
					history.removeElementAt(history.size() - 1);
				}
				history.addElement(pageUrl);
				historyIndex++;
			} else {
				historyIndex = target;
			}
			state = 0;
		}
		setRightKey();
		BrowserCanvas.needsRedraw = true;
	}

	private void setRightKey() {
		if (browser != null) {
			// The right key goes back when there is an earlier page, and home otherwise.
			browser.toolBar.addItem(historyIndex > 0 ? browser.backItem : browser.homeItem, 1);
		}
	}

	/** Lays out the tokens of TextUtil.readTokens within the view's width. */
	final void layout(Vector tokens) {
		Vector out = new Vector();
		// Margins are 2 pixels on each side; a text line is the font height plus 2.
		int left = 2, right = width - 2, line = fontHeight + 2;
		int cx = left, cy = 2, group = 0;
		String title = null, href = null;
		boolean inTitle = false;
		int linkGroup = -1;
		SelectField select = null;
		Option option = null;
		for (int i = 0; i < tokens.size(); i++) {
			String t = (String) tokens.elementAt(i);
			if (t.startsWith("<")) {
				boolean end = t.startsWith("</");
				String tag = tagName(t);
				// br always breaks the line; p, open or close, breaks only when the line already
				// has content.
				if (tag.equals("br") || tag.equals("p") && cx > left) {
					cx = left;
					cy += line;
				} else if (tag.equals("card") && !end) {
					title = attr(t, "title");
				} else if (tag.equals("title")) {
					inTitle = !end;
				} else if (tag.equals("a")) {
					href = end ? null : attr(t, "href");
					// A link with no href gets group -1 and stays plain text.
					linkGroup = end || href == null ? -1 : group++;
				} else if (tag.equals("input") && !end || tag.equals("select") && end && select != null) {
					ScreenComponent field;
					if (tag.equals("input")) {
						InputField text = new InputField();
						text.label = attr(t, "name");
						text.maxLength = attr(t, "maxlength");
						field = text;
					} else {
						field = select;
						select = null;
						option = null;
					}
					// A field starts a new line when the pen is not at the left margin, and the
					// next content starts 2 pixels below the field.
					if (cx > left) {
						cy += line;
					}
					field.setBounds(left, cy, right - left, fontHeight + 4);
					if (field instanceof InputField) {
						String value = attr(t, "value");
						((InputField) field).setText(value == null ? "" : value);
					} else {
						((SelectField) field).updateDisplayText();
					}
					Row row = new Row();
					row.field = field;
					row.group = group++;
					row.x = left;
					row.y = cy;
					row.w = right - left;
					row.h = fontHeight + 4;
					out.addElement(row);
					cx = left;
					cy += row.h + 2;
				} else if (tag.equals("select") && !end) {
					select = new SelectField();
					select.title = attr(t, "name");
					select.multiSelect = "true".equals(attr(t, "multiple"));
				} else if (tag.equals("option") && select != null) {
					// Closing an option clears option, so later text is not added to it.
					option = null;
					if (!end) {
						option = new Option();
						option.value = attr(t, "value");
						option.label = "";
						select.items.addElement(option);
					}
				}
				continue;
			}
			String text = TextUtil.decodeHexEntities(TextUtil.decodeHtmlEntities(t));
			if (inTitle) {
				title = text;
			} else if (option != null && select != null) {
				option.label += text;
				if (option.value == null) {
					option.value = option.label;
				}
				if (select.items.size() == 1) {
					select.value = option.value;
					select.text = option.label;
				}
			} else if (select == null) {
				// The first piece fills the rest of the line, the rest wraps at the full width.
				String first = TextUtil.truncateToWidth(text, right - cx);
				// If nothing fits after content already on the line, the text moves to a new line
				// and is cut at the full width. With the pen at 100 and right at 174, first gets
				// 74 pixels.
				if (first.length() == 0 && cx > left) {
					cx = left;
					cy += line;
					first = TextUtil.truncateToWidth(text, right - left);
				}
				Vector pieces = new Vector();
				pieces.addElement(first);
				if (first.length() < text.length()) {
					Vector wrapped = TextUtil.wrapText(text.substring(first.length()), right - left);
					for (int k = 0; k < wrapped.size(); k++) {
						pieces.addElement(wrapped.elementAt(k));
					}
				}
				for (int k = 0; k < pieces.size(); k++) {
					String piece = (String) pieces.elementAt(k);
					// Every piece after the first starts a new line; an empty piece is skipped but
					// still takes its line.
					if (k > 0) {
						cx = left;
						cy += line;
					}
					if (piece.length() == 0) {
						continue;
					}
					Row row = new Row();
					row.text = piece;
					row.href = href;
					row.group = href == null ? -1 : linkGroup;
					row.x = cx;
					row.y = cy;
					row.w = stringWidth(piece);
					row.h = line;
					out.addElement(row);
					// The pen stays after the last piece, so following text or a link continues on
					// the same line.
					cx += row.w;
				}
			}
		}
		Row titleRow = new Row();
		titleRow.text = title != null ? title : pageUrl;
		activeRow = titleRow;
		contentHeight = cy + line;
		groups = group;
		scrollY = 0;
		rows = out;
		Row first = firstRow(0);
		// Focus starts on group 0 only when its first row fits fully in the view at scroll 0;
		// otherwise nothing has focus.
		focus = first != null && first.y + first.h <= height ? 0 : -1;
	}

	private static String tagName(String t) {
		// '<BR/>' gives 'br', and '</a>' gives 'a'.
		int i = t.startsWith("</") ? 2 : 1;
		int j = i;
		while (j < t.length() && " \t/>".indexOf(t.charAt(j)) < 0) {
			j++;
		}
		return t.substring(i, j).toLowerCase();
	}

	private static String attr(String t, String name) {
		String lower = t.toLowerCase();
		// The match ignores case and needs a space before the name; the value starts after the
		// space, the name and '='.
		int i = lower.indexOf(" " + name + "=");
		if (i < 0) {
			return null;
		}
		i += name.length() + 2;
		char q = t.charAt(i);
		// A quoted value runs to the matching quote, or to the end of the token, and has its
		// entities decoded: href="a?x=1&amp;y=2" gives a?x=1&y=2. An unquoted value ends at a
		// space, tab, '/' or '>' and is returned as is.
		if (q == '"' || q == '\'') {
			int end = t.indexOf(q, i + 1);
			return TextUtil.decodeHtmlEntities(t.substring(i + 1, end < 0 ? t.length() : end));
		}
		int end = i;
		while (end < t.length() && " \t/>".indexOf(t.charAt(end)) < 0) {
			end++;
		}
		return t.substring(i, end);
	}

	/**
	 * Returns the first row in page order with group g, or null; a group's place on the page is
	 * taken from that row.
	 */
	private Row firstRow(int g) {
		Vector r = rows;
		for (int i = 0; i < r.size(); i++) {
			if (((Row) r.elementAt(i)).group == g) {
				return (Row) r.elementAt(i);
			}
		}
		return null;
	}

	/** Moves the focus to the next/previous link or field in view, else scrolls by a line. */
	private void moveFocus(int step) {
		int line = fontHeight + 2;
		int next = focus + step;
		Row row = next >= 0 && next < groups ? firstRow(next) : null;
		// Focus moves only to a group whose first row is fully in view. Otherwise the view scrolls
		// one line that way, and at the end of the content the focus moves anyway. With a
		// 100-pixel view at scroll 0 and the next link at y 120, each down press scrolls until the
		// link fits.
		if (row != null && row.y >= scrollY && row.y + row.h <= scrollY + height) {
			focus = next;
		} else if (step > 0 && scrollY + height < contentHeight) {
			scrollY += line;
		} else if (step < 0 && scrollY > 0) {
			scrollY = Math.max(0, scrollY - line);
		} else if (row != null) {
			focus = next;
		}
	}

	public final void handleKey(int key) {
		switch (key) {
		case -1:
		case 50:
			moveFocus(-1);
			break;
		case -2:
		case 56:
			moveFocus(1);
			break;
		case -3:
		case 52:
			scrollY = Math.max(0, scrollY - height);
			break;
		case -4:
		case 54:
			// Paging down stops where the view's bottom meets contentHeight; a page shorter than
			// the view stays at 0.
			scrollY = Math.max(0, Math.min(contentHeight - height, scrollY + height));
			break;
		case -5:
		case 53:
			Row row = focus >= 0 ? firstRow(focus) : null;
			if (row == null) {
				break;
			}
			// A focused field gets the fire key itself. A link has its fields filled in and is
			// resolved against pageUrl, then opened as a new history entry.
			if (row.field != null) {
				row.field.handleKey(key);
			} else {
				openUrl(TextUtil.resolveUrl(pageUrl, fillFields(row.href)));
			}
			break;
		}
	}

	/** Puts the fields' values in place of $(name) and $name. */
	private String fillFields(String href) {
		Vector r = rows;
		for (int i = 0; i < r.size(); i++) {
			ScreenComponent field = ((Row) r.elementAt(i)).field;
			String name = field instanceof InputField ? ((InputField) field).label : field instanceof SelectField ? ((SelectField) field).title : null;
			if (name != null) {
				String value = field instanceof InputField ? ((InputField) field).text : ((SelectField) field).value;
				// Both forms are replaced, with an empty string for a null value: a field named q
				// holding abc turns find?k=$(q) into find?k=abc.
				href = TextUtil.replaceAll(TextUtil.replaceAll(href, "$(" + name + ")", value == null ? "" : value), "$" + name, value == null ? "" : value);
			}
		}
		return href;
	}

	public final void paint(Graphics g) {
		// The caller's clip is saved here and put back at the end.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setFont(font);
		// Translating by -scrollY lets rows draw at their page coordinates.
		g.translate(x, y - scrollY);
		Vector r = rows;
		for (int i = 0; i < r.size(); i++) {
			Row row = (Row) r.elementAt(i);
			// Rows wholly above or below the view are skipped.
			if (row.y + row.h < scrollY || row.y > scrollY + height) {
				continue;
			}
			boolean focused = row.group >= 0 && row.group == focus;
			if (row.field != null) {
				// Before it draws, a field's visible flag is set to whether it has focus.
				row.field.visible = focused;
				row.field.paintOverlay(g);
			} else {
				if (focused) {
					g.setColor(21414);
					g.fillRect(row.x, row.y, row.w, row.h);
				}
				// A focused link is drawn white on the highlight colour, other links blue and
				// underlined, and plain text black.
				g.setColor(focused ? 0xffffff : row.href != null ? 0x0000ff : 0);
				g.drawString(row.text, row.x, row.y + 1, 20);
				if (row.href != null && !focused) {
					g.drawLine(row.x, row.y + row.h - 1, row.x + row.w, row.y + row.h - 1);
				}
			}
		}
		g.translate(-x, scrollY - y);
		g.setClip(cx, cy, cw, ch);
	}

	public final void paintOverlay(Graphics g) {
		// While loading, this shows the loading text, plus charsRead once it is above 0. State 3
		// or messageShown shows message; otherwise nothing is drawn.
		String s = state == 1 ? "\u6b63\u5728\u52a0\u8f7d..." + (charsRead > 0 ? String.valueOf(charsRead) : "") : state == 3 || messageShown ? message : null;
		if (s == null) {
			return;
		}
		g.setColor(0xffffff);
		// The box starts a pixel below the rectangle's top, and the text is vertically centred in
		// it.
		g.fillRect(dirtyX, dirtyY + 1, dirtyWidth, dirtyHeight - 1);
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, dirtyX + 3, dirtyY + (dirtyHeight - fontHeight) / 2, 20);
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * The library search box: up and down pick a character of the current set, right adds it,
 * clear deletes the last one, the left soft key switches between letters and digits.
 */
final class SearchPanel {
	private static final String[] CHARSETS = { "abcdefghijklmnopqrstuvwxyz", "0123456789" };

	private final String title;
	private final StringBuffer text = new StringBuffer();
	private int charset;
	private int candidate;

	SearchPanel(String title) {
		this.title = title;
	}

	final void moveUp() {
		int n = CHARSETS[charset].length();
		// Adding n before subtracting keeps the index non-negative: 0 wraps to 25 for letters and
		// to 9 for digits.
		candidate = (candidate + n - 1) % n;
	}

	final void moveDown() {
		candidate = (candidate + 1) % CHARSETS[charset].length();
	}

	final void moveRight() {
		text.append(CHARSETS[charset].charAt(candidate));
	}

	/** Returns false when there was nothing left to delete. */
	final boolean deleteChar() {
		if (text.length() == 0)
			return false;
		text.setLength(text.length() - 1);
		return true;
	}

	final void switchInput() {
		charset = (charset + 1) % CHARSETS.length;
		// Reset because the digit set (10) is shorter than the letters (26); candidate 20 would be
		// out of range.
		candidate = 0;
	}

	final String getText() {
		return text.toString();
	}

	final void paint(Graphics g, int x, int y, int width) {
		// The clip is widened to the whole screen so a clip left by earlier drawing does not cut
		// the frame.
		g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
		AppUtils.drawImage(Resources.popupFrame, x, y, g);
		g.setColor(Resources.popupLayout[1]);
		g.drawString(title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
		// The candidate is shown bracketed after the text, e.g. "ab[c]".
		g.drawString(text.toString() + "[" + CHARSETS[charset].charAt(candidate) + "]", x + 8, y + 28, Graphics.TOP | Graphics.LEFT);
	}
}

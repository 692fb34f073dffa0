/*
 * Measures text widths for one font and caches the width of each character in a table that is
 * created lazily, so a repeated character costs one font query. Characters above U+4DFF skip the
 * table and use one sample width measured in the constructor. clearCache drops the table, and the
 * next measurement builds it again.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class FontWidthCache {
	private Hashtable widthCache;
	private Font font;
	private int fallbackWidth;

	public FontWidthCache(final Font font) {
		this.font = font;
		this.fallbackWidth = font.charWidth('酷');
		font.getHeight();
	}

	public final void clearCache() {
		if (this.widthCache != null) {
			this.widthCache.clear();
			this.widthCache = null;
		}
	}

	/**
	 * Returns 0 for null; otherwise sums the width of every character.
	 */
	public final int stringWidth(final String s) {
		if (s == null) {
			return 0;
		}
		final int length = s.length();
		int n = 0;
		for (int i = length - 1; i >= 0; --i) {
			n += this.charWidth(s.charAt(i));
		}
		return n;
	}

	public final int charWidth(final char c) {
		// CJK characters all share one width
		if (c > '\u4dff') {
			return this.fallbackWidth;
		}
		if (this.widthCache == null) {
			this.widthCache = new Hashtable();
		}
		final Character value;
		// On a miss the font is queried once and the Integer is stored; later lookups return the
		// stored value.
		final Object cachedWidth = this.widthCache.get(value = new Character(c));
		if (cachedWidth == null) {
			final int charWidth;
			this.widthCache.put(value, new Integer(
					charWidth = this.font.charWidth(c)));
			return charWidth;
		}
		return ((Integer) cachedWidth).intValue();
	}
}

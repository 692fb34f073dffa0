/*
 * Abstract base for on-screen parts: it holds a bounding rectangle and a visible flag that starts
 * false. Subclasses supply painting, overlay painting and key handling, and setBounds only stores
 * the rectangle.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ScreenComponent {
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean visible;

	public ScreenComponent() {
		this.visible = false;
	}

	public abstract void paint(final Graphics p0);

	public abstract void paintOverlay(final Graphics p0);

	public abstract void handleKey(final int p0);

	public final void setBounds(final int x, final int y, final int width,
			final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}

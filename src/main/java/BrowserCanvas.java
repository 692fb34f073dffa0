/*
 * Full-screen browser canvas that places a page view between a 25-pixel title strip at the top and
 * a 25-pixel menu bar at the bottom, and runs its own loop thread. Key callbacks only record the
 * latest key code and a state flag. The loop thread reads them and sends presses to the menu bar
 * or page view, times out messages and page states, issues full or partial repaints, rebuilds the
 * clock text and sleeps to hold about frameRate passes per second. Menu selections come back
 * through onComplete, which maps each item to a page-view action, and the URL text box reports its
 * OK command to commandAction.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements Callback, Runnable,
		CommandListener {
	public PageView pageView = null;
	/**
	 * Type 4 is Command.OK with priority 1; commandAction acts on this command and no other.
	 */
	private Command confirmCommand = new Command("确定", 4, 1);
	private TextBox urlBox;
	/**
	 * keyState is 0 for no event, 1 for a press or repeat, and 2 for a release. It is written on
	 * the event thread and reset to 0 by the loop, so only the last event before a loop pass is
	 * handled.
	 */
	private int keyCode = 0;
	private int keyState = 0;
	/**
	 * Holds the start time of a loop pass, then is reused as that pass's elapsed milliseconds.
	 */
	private long lastFrameTime;
	public MenuBar toolBar;
	private MenuItem openItem;
	private MenuItem navigateItem;
	private MenuItem closeItem;
	public MenuItem homeItem;
	private MenuItem recommendItem;
	private MenuItem downloadItem;
	private MenuItem refreshItem;
	private MenuItem forwardItem;
	public MenuItem backItem;
	public MenuItem cancelItem;
	/**
	 * Rebuilt as "HH:MM" on every pass and drawn only while pageView.state is 0.
	 */
	private String clockText;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Public and static so any class can ask for a full repaint; the loop clears it after
	 * repainting.
	 */
	public static boolean needsRedraw = true;
	private Image logoImage;
	/**
	 * With 15, each pass aims for 1000 / 15 = 66 ms.
	 */
	private int frameRate;
	/**
	 * Counts loop passes since the last repaint and drives the periodic dirty-rectangle repaint.
	 */
	private int frameCounter;
	private Displayable parentScreen;
	private Display display;
	/**
	 * Loop condition for run; closeItem clears it and resume sets it again.
	 */
	private boolean running;

	public BrowserCanvas(MIDlet midlet, Displayable parentScreen, Display display) {
		this.clockText = "";
		this.urlBox = new TextBox("", "http://wap.3g.net.cn", 100, 4);
		this.frameRate = 15;
		this.frameCounter = 0;
		this.running = true;
		this.parentScreen = parentScreen;
		this.display = display;
		// Full-screen mode is set before getWidth and getHeight so the stored sizes cover the
		// whole screen.
		this.setFullScreenMode(true);
		PageView.display = display;
		this.canvasWidth = this.getWidth();
		this.canvasHeight = this.getHeight();
		this.pageView = new PageView(midlet, this);
		// The page area starts below the 25-pixel title strip and is 50 pixels shorter than the
		// screen, leaving room for both strips.
		this.pageView.setBounds(0, 25, this.canvasWidth,
				this.canvasHeight - 50);
		// The overlay uses the bottom strip but stops 40 pixels short of the right edge.
		this.pageView.setOverlayBounds(0, this.canvasHeight - 25,
				this.canvasWidth - 40, 25);
		new Thread(this).start();
		this.urlBox.addCommand(this.confirmCommand);
		this.urlBox.setCommandListener(this);
		this.toolBar = new MenuBar();
		this.toolBar.barX = 0;
		this.toolBar.barY = this.canvasHeight - 25;
		this.toolBar.barWidth = this.canvasWidth;
		this.toolBar.barHeight = 25;
		this.toolBar.callback = this;
		this.closeItem = new MenuItem();
		this.closeItem.label = "关闭";
		this.toolBar.addItem(this.closeItem, 0);
		this.navigateItem = new MenuItem();
		this.navigateItem.label = "导航";
		this.toolBar.addItem(this.navigateItem, 0);
		this.openItem = new MenuItem();
		this.openItem.label = "打开";
		this.toolBar.addItem(this.openItem, 0);
		this.downloadItem = new MenuItem();
		this.downloadItem.label = "下载叮咚";
		this.openItem.addChild(this.downloadItem);
		this.recommendItem = new MenuItem();
		this.recommendItem.label = "精品推荐";
		this.openItem.addChild(this.recommendItem);
		this.homeItem = new MenuItem();
		this.homeItem.label = "主页";
		this.openItem.addChild(this.homeItem);
		this.forwardItem = new MenuItem();
		this.forwardItem.label = "前进";
		this.navigateItem.addChild(this.forwardItem);
		this.refreshItem = new MenuItem();
		this.refreshItem.label = "刷新";
		this.navigateItem.addChild(this.refreshItem);
		this.backItem = new MenuItem();
		this.backItem.label = "后退";
		this.navigateItem.addChild(this.backItem);
		// cancelItem is not attached to the bar here, but onComplete still handles it and the
		// field is public.
		this.cancelItem = new MenuItem();
		this.cancelItem.label = "取消";
		// homeItem is a child of openItem and is also added to the bar directly.
		this.toolBar.addItem(this.homeItem, 1);
		try {
			// If loading fails the stack trace is printed and logoImage stays null.
			this.logoImage = Image.createImage("/browser/miniIcon.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The page is painted first and the strips over it, so page content that spills past its
	 * bounds is covered. Anchors are MIDP Graphics constants: 20 is TOP|LEFT, 6 is VCENTER|LEFT,
	 * 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER.
	 */
	protected final void paint(final Graphics graphics) {
		graphics.setFont(PageView.font);
		this.pageView.paint(graphics);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.canvasWidth, 25);
		graphics.drawImage(BrowserBarImage.image, 0, 0, 20);
		graphics.setColor(0);
		graphics.fillRect(0, 25, this.canvasWidth, 1);
		// Placed at y 12 with a vertical-centre anchor, the logo is centred in the 25-pixel strip.
		graphics.drawImage(this.logoImage, 1, 12, 6);
		graphics.setColor(16777215);
		graphics.fillRect(0, this.canvasHeight - 25, this.canvasWidth, 25);
		graphics.drawImage(BrowserBarImage.image, 0, this.canvasHeight, 36);
		graphics.setColor(0);
		graphics.fillRect(0, this.canvasHeight - 25, this.canvasWidth, 1);
		this.toolBar.paint(graphics);
		if (this.pageView.activeRow != null) {
			graphics.setColor(16777215);
			// x 21 keeps the title to the right of the logo. With a font height of 15, y is (25 -
			// 15) / 2 = 5.
			graphics.drawString(this.pageView.activeRow.text, 21,
					(25 - PageView.fontHeight) / 2, 20);
		}
		// Drawn after the menu bar so the overlay appears on top of it.
		this.pageView.paintOverlay(graphics);
		if (this.pageView.state == 0) {
			graphics.setColor(16777215);
			// With a 320-pixel screen and a font height of 15, the clock is drawn with its bottom
			// at 320 - 5 = 315.
			graphics.drawString(this.clockText, this.canvasWidth / 2,
					this.canvasHeight - (25 - PageView.fontHeight) / 2, 33);
		}
	}

	/**
	 * Only records the event; the real handling happens on the loop thread in run.
	 */
	protected final void keyPressed(final int keyCode) {
		this.keyState = 1;
		this.keyCode = keyCode;
	}

	protected final void keyReleased(final int keyCode) {
		this.keyState = 2;
		this.keyCode = keyCode;
	}

	/**
	 * A repeat is treated as a new press.
	 */
	protected final void keyRepeated(final int keyCode) {
		this.keyPressed(keyCode);
	}

	@Override
	public final void run() {
		while (this.running) {
			++this.frameCounter;
			this.lastFrameTime = System.currentTimeMillis();
			if (this.keyState != 0) {
				switch (this.keyState) {
				case 1: {
					// soft keys and '#' always go to the menu bar
					switch (this.keyCode) {
					case -7: {
						this.toolBar.handleKey(this.keyCode);
						break;
					}
					case -6:
					case 35: {
						this.toolBar.handleKey(this.keyCode);
						break;
					}
					default: {
						if (this.toolBar.menuOpen) {
							this.toolBar.handleKey(this.keyCode);
							break;
						}
						this.pageView.handleKey(this.keyCode);
						break;
					}
					}
					// Any handled press forces a full repaint and clears the recorded key.
					BrowserCanvas.needsRedraw = true;
					this.keyState = 0;
					this.keyCode = 0;
					break;
				}
				case 2: {
					// Releases go only to the page view, never to the menu bar.
					this.pageView.keyReleased();
					this.keyState = 0;
					this.keyCode = 0;
					break;
				}
				}
			}
			// A messageTime of -1 means the message has no timeout; otherwise it hides more than 1
			// s after messageTime.
			if (this.pageView.messageShown
					&& this.pageView.messageTime != -1L
					&& System.currentTimeMillis() - this.pageView.messageTime > 1000L) {
				this.pageView.messageShown = false;
				this.pageView.messageTime = -1L;
				BrowserCanvas.needsRedraw = true;
			}
			// Page state 3 falls back to 0 two seconds after the shared PageView.stateStartTime.
			if (this.pageView.state == 3
					&& System.currentTimeMillis() - PageView.stateStartTime >= 2000L) {
				this.pageView.state = 0;
				PageView.stateStartTime = -1L;
				BrowserCanvas.needsRedraw = true;
			}
			if (this.pageView.partialRepaint && !BrowserCanvas.needsRedraw) {
				this.repaint(this.pageView.dirtyX, this.pageView.dirtyY,
						this.pageView.dirtyWidth, this.pageView.dirtyHeight);
				this.frameCounter = 0;
			}
			if (BrowserCanvas.needsRedraw) {
				this.repaint();
				BrowserCanvas.needsRedraw = false;
				this.frameCounter = 0;
			} else if (this.frameCounter > 3) {
				this.repaint(this.pageView.dirtyX, this.pageView.dirtyY,
						this.pageView.dirtyWidth, this.pageView.dirtyHeight);
				this.frameCounter = 0;
			}
			final Calendar instance = Calendar.getInstance(TimeZone
					.getDefault());
			// 9:05 is shown as "09:05".
			final int hourOfDay = instance.get(Calendar.HOUR_OF_DAY);
			final int minuteOfHour = instance.get(Calendar.MINUTE);
			final StringBuffer sb = new StringBuffer();
			if (hourOfDay < 10) {
				sb.append('0');
			}
			sb.append(hourOfDay);
			sb.append(':');
			if (minuteOfHour < 10) {
				sb.append('0');
			}
			sb.append(minuteOfHour);
			this.clockText = sb.toString();
			this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
			// The pass sleeps for the rest of its 66 ms slot; a 20 ms pass sleeps 46 ms, and a
			// pass over 66 ms does not sleep.
			if (this.lastFrameTime < 1000 / this.frameRate) {
				try {
					Thread.sleep(1000 / this.frameRate - this.lastFrameTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (command == this.confirmCommand) {
			// The text box's content is opened, then the canvas returns to full screen and becomes
			// current again through the display set in the constructor.
			this.pageView.openUrl(this.urlBox.getString());
			this.setFullScreenMode(true);
			PageView.display.setCurrent(this);
		}
	}

	/**
	 * A new loop thread starts only when the old one has stopped, so calls made while running do
	 * not start a second loop.
	 */
	public final void resume() {
		this.pageView.suspend();
		if (!this.running) {
			this.running = true;
			new Thread(this).start();
		}
	}

	@Override
	public final void onComplete(final MenuItem item) {
		// Items are matched by reference against the fields created in the constructor.
		if (item == this.homeItem) {
			this.pageView.openUrl("http://mobile.music.example");
		} else if (item == this.recommendItem) {
			this.pageView.openUrl("http://mobile.music.example");
		} else if (item == this.downloadItem) {
			this.pageView
					.openUrl("http://download.partner.example/FreeDownload.aspx?OEM=wap1");
		} else if (item == this.backItem) {
			this.pageView.back();
		} else if (item == this.refreshItem) {
			this.pageView.refresh();
		} else if (item == this.forwardItem) {
			this.pageView.forward();
		} else if (item == this.closeItem) {
			this.pageView.close();
			// The loop ends after its current pass; the main canvas is then asked to redraw and
			// the parent screen is shown.
			this.running = false;
			System.gc();
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			KuGouPlayer.mainCanvas.redraw();
			this.display.setCurrent(this.parentScreen);
		} else if (item == this.cancelItem) {
			this.pageView.cancel();
		}
	}
}

/*
 * Paints one widget row with an optional centred icon, a main label, an optional sub-text in a
 * second colour and an optional arrow image, all clipped to the row's preferred rectangle. The
 * three parts are measured together so the whole line aligns left, right or centre as one block. A
 * focused, left-aligned row whose line is wider than the row scrolls one pixel to the left on each
 * paint, then jumps back to the start. Keys are passed on as named events to the widget's
 * listener.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRow
    extends Widget {

    /**
     * The public constructor starts with no sub-text, no hint, left alignment, no arrow and no
     * focus.
     */
    public TextRow(String label, Image icon,
        int width, int height) {
        this(label, null, null, icon, 0, width, height);
    }

    private TextRow(String label, String subLabel, String hintText, Image icon,
        int align, int width, int height) {
        prefWidth = width;
        prefHeight = height;
        text = label;
        subText = null;
        hint = null;
        setFont(null);
        textColor = 0x00000000;
        subColor = 0x00CCCCCC;
        setAlign(ALIGN_LEFT);
        this.icon = icon;
        setArrowType(0);
        setFocused(false);

        // The two arrow images are loaded once and shared by every row. A load failure is ignored
        // and leaves them null.
        if (arrowIcons == null) {
            try {
                arrowIcons = new Image[] {
                    Painter.loadImage("icon0"),
                    Painter.loadImage("icon1")
                };
            } catch (Exception ex) {
            }
        }
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setSubColor(int color) {
        subColor = color;
    }

    /**
     * Values other than the three ALIGN constants are ignored and the current alignment is kept.
     */
    public final void setAlign(int align) {
        switch (align) {
        case ALIGN_LEFT:
        case ALIGN_RIGHT:
        case ALIGN_CENTER:
            this.align = align;
            break;
        }
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
    }

    /**
     * null selects the shared default font Resources.fonts[26].
     */
    public final void setFont(Font font) {
        if (font == null) {
            font = Resources.fonts[26];
        }
        this.font = font;
    }

    public final void setSubText(String text) {
        this.subText = text;
    }

    /**
     * 0 hides the arrow, and 1 or 2 picks the first or second shared arrow image. Any other value
     * leaves the arrow unchanged.
     */
    public final void setArrowType(int type) {
        switch (type) {
        case 0:
            arrowIcon = null;
            break;
        case 1:
            arrowIcon = arrowIcons[0];
            break;
        case 2:
            arrowIcon = arrowIcons[1];
            break;
        }
    }

    public final void paint(Graphics g) {
        // Drawing is limited to where the widget bounds and the preferred rectangle overlap, so
        // scrolled text is cut at the row edges.
        g.setClip(x, y, width, height);
        g.clipRect(prefX, prefY, prefWidth, prefHeight);

        g.setFont(font);

        if (icon != null) {
            g.drawImage(icon, prefX + prefWidth / 2, prefY + prefHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        }

        // scrollOffset is zero or negative and shifts the whole line left while it scrolls.
        int textX = prefX + scrollOffset;
        int textY = prefY + (prefHeight - font.getHeight()) / 2;
        // A 2-pixel gap is counted before the sub-text and before the arrow. For example, text 60,
        // sub-text 30 and arrow 8 pixels wide give 60+2+30+2+8 = 102.
        int totalWidth = 0;
        if (text != null) {
            totalWidth += font.stringWidth(text);
        }
        if (subText != null) {
            totalWidth += 2 + font.stringWidth(subText);
        }
        if (arrowIcon != null) {
            totalWidth += 2 + arrowIcon.getWidth();
        }

        if (text != null) {
            g.setColor(textColor);
            switch (align) {
            case ALIGN_LEFT:
                break;
            case ALIGN_RIGHT:
                // Right alignment ends the line at the row's right edge; centre alignment splits
                // the spare width. With width 100 and a line of 80, the start moves by 20 or 10.
                textX += prefWidth - totalWidth;
                break;
            case ALIGN_CENTER:
                textX += (prefWidth - totalWidth) / 2;
                break;
            }
            g.drawString(text, textX, textY,
                Graphics.LEFT | Graphics.TOP);
            textX += font.stringWidth(text);
            if (subText != null) {
                textX += 2;
                g.setColor(subColor);
                g.drawString(subText, textX, textY,
                    Graphics.LEFT | Graphics.TOP);
                textX += font.stringWidth(subText);
            }
            if (arrowIcon != null) {
                textX += 2;
                g.drawImage(arrowIcon, textX, prefY + prefHeight / 2,
                    Graphics.LEFT | Graphics.VCENTER);
            }

            // Example: with totalWidth 120 and prefWidth 100, the offset steps 0, -1 ... -22. The
            // next step reaches -23, where 120-23 = 97 is below 98, so it resets to 0 and the
            // scroll starts over.
            if (isFocused() && align == ALIGN_LEFT) {
                if (totalWidth > prefWidth) {
                    -- scrollOffset;
                    if (totalWidth + scrollOffset < prefWidth - 2) {
                        scrollOffset = 0;
                    }
                } else {
                    scrollOffset = 0;
                }
            }

        } else if (subText != null) {
            g.setColor(subColor);
            switch (align) {
            case ALIGN_LEFT:
                g.drawString(subText, textX, textY,
                    Graphics.LEFT | Graphics.TOP);
                break;
            case ALIGN_RIGHT:
                g.drawString(subText, prefX + prefWidth, textY,
                    Graphics.RIGHT | Graphics.TOP);
                break;
            case ALIGN_CENTER:
                g.drawString(subText, prefX + prefWidth / 2, textY,
                    Graphics.HCENTER | Graphics.TOP);
                break;
            }
        }
    }

    /**
     * Key codes -1, -2 and -5 become the events "none_prev", "none_next" and "toogle"; any other
     * key is ignored.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == -1) {
            notifyListener("none_prev", null);
        } else if (keyCode == -2) {
            notifyListener("none_next", null);
        } else if (keyCode == -5) {
            notifyListener("toogle", null);
        }
    }

    public final void setFocused(boolean flag) {
        super.setFocused(flag);
        // Losing focus puts scrolled text back at its start.
        if (!flag) {
            scrollOffset = 0;
        }
    }

    public static final int ALIGN_LEFT = 0x1;
    public static final int ALIGN_RIGHT = 0x2;
    public static final int ALIGN_CENTER = 0x3;

    private Font font = null;
    private static Image[] arrowIcons = null;
    private Image icon;
    private String subText;
    private Image arrowIcon;
    private int textColor;
    private int subColor;
    private int align;
    private int scrollOffset;

    public String text;
    String hint;
}

/**
 * Base for on-screen controls: it keeps preferred and actual bounds, a focus flag and a single
 * listener. setBounds stores the actual rectangle, while notifyListener passes the widget, an
 * event name and data to the listener, doing nothing when none is set.
 */
public abstract class Widget {
    public int prefX;
    public int prefY;
    public int prefWidth;
    public int prefHeight;
    private boolean hasFocus;
    public int x;
    public int y;
    public int width;
    public int height;
    private WidgetListener listener;

    public void setFocused(boolean b) {
        this.hasFocus = b;
    }

    public final boolean isFocused() {
        return this.hasFocus;
    }

    public final void setListener(WidgetListener listener) {
        this.listener = listener;
    }

    public final void notifyListener(String eventType, Object data) {
        if (this.listener != null) {
            this.listener.onEvent(this, eventType, data);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

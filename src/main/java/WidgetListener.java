/**
 * Receives a widget's events, e.g. "enter", "none_prev", "none_next", "over_screen".
 */
public interface WidgetListener {
    /**
     * Called with the widget that raised the event, the event name and any extra data.
     */
    void onEvent(Widget widget, String event, Object data);
}

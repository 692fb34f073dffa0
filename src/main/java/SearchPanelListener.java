/**
 * The search panel: fire on the input row opens the search form, fire on the hint row searches
 * ringtones (type 2).
 */
final class SearchPanelListener implements WidgetListener {
    private RingBrowserScreen owner;

    SearchPanelListener(RingBrowserScreen owner) {
        this.owner = owner;
    }

    public final void onEvent(Widget widget, String event, Object data) {
        if (event.equals("enter")) {
            // Any focused row other than the input row starts the search with the stored keyword,
            // even when it is empty.
            if (((ListSection) widget).getFocusedItem() == owner.searchItem) {
                owner.showSearchForm(KuGouPlayer.display, KuGouPlayer.mainCanvas);
            } else {
                owner.search(RingBrowserScreen.getSearchText(owner), "", 2);
            }
        }
    }
}

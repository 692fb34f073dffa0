/**
 * Receives the events of a MenuTree: "remove all", "into", "backto" and "toggle mark".
 */
public interface MenuListener {
    void onMenuEvent(String command, MenuNode node);
}

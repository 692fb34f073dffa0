/*
 * Runs MainCanvas's game loop on the emulated device and drives it with key presses, watching
 * AppState.lastSource to see which screen it reached. It also builds a small MenuTree with a
 * listener that records every event. Methods run in name order because c_ answers the exit dialog
 * and ends the loop that a_ depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shell: the canvas's key routing, the exit dialog from its preset, and the menu tree. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    /**
     * Shared by every test; setState(2) puts it on the screen the ring-key test starts from.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void startCanvas() throws Exception {
        TestDevice.init();
        Resources.loadResources();
        Resources.loadLanguage(AppState.langDir);
        Resources.loadImages(AppState.langDir);
        canvas = new MainCanvas();
        canvas.setState(2);
    }

    /**
     * A fixed 800 ms wait lets the loop handle the key before the next one, for keys whose effect
     * is not a screen change.
     */
    private static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(800);
    }

    /** Presses a key, then waits (up to 5 s) for the game loop to reach the expected screen. */
    private static void press(int key, int expected) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // Polls every 100 ms for up to 50 tries; the extra 300 ms lets the loop settle before the
        // next key arrives.
        for (int i = 0; i < 50 && AppState.lastSource != expected; i++)
            Thread.sleep(100);
        Thread.sleep(300);
        assertEquals(expected, AppState.lastSource);
    }

    @Test
    public void a_ringKeysChangeScreensUnlessLocked() throws Exception {
        AppState.recentMode = false;
        // Each step starts from the screen the previous one reached, so one wrong step fails every
        // later one.
        press('9', 3);
        press(-4, 4);
        press('9', 6);
        press('9', 2);
        press('7', 6);
        press(-3, 4);

        // Two '*' presses with no release in between lock the keys; while locked, '7' leaves the
        // canvas on screen 4, where after unlocking it moves to 3.
        canvas.keyPressed('*');
        canvas.keyPressed('*');
        assertTrue(AppState.keyLocked);
        press('7', 4);
        canvas.keyPressed('*');
        canvas.keyPressed('*');
        assertFalse(AppState.keyLocked);
        press('7', 3);
    }

    @Test
    public void b_menuTreeTellsItsListenerIntoToggleAndBack() {
        AppState.menuTopIds = new int[] {1};
        AppState.menuSubIds = new int[][] {{2, 3}};
        AppState.menuLeafIds = new int[][][] {{{}, {}}};
        AppState.optionIds = new int[] {3};
        AppState.optionStates = new boolean[] {false};
        final Vector events = new Vector();
        MenuTree tree = new MenuTree("root");
        tree.setListener(new MenuListener() {
            public void onMenuEvent(String command, MenuNode node) {
                events.addElement(command + (node == null ? "" : ":" + node.getIndex()));
            }
        });
        tree.buildMenu(new byte[] {0}, 26);
        tree.setActive(true);

        // enter on the top item opens its sub-level and reports "into:1".
        assertTrue(tree.enter());
        // two levels open: the screen's background is tiled once, under the first level only
        final int[] tiles = {0};
        tree.paint(new PainterTest.Recorder() {
            public void drawImage(Image img, int x, int y, int anchor) {
                if (img == Skin.backgroundTile) tiles[0]++;
            }
        }, 0, 300, 4, 0);
        // One tile per 16 px cell plus one extra row and column, counted once, shows the second
        // level does not tile the background again.
        assertEquals((AppState.screenHeight / 16 + 1) * (AppState.screenWidth / 16 + 1), tiles[0]);
        tree.moveDown();
        MenuNode check = tree.getCurrentItem();
        // Item 3 is the option id, so toggling reports "toggle mark:3"; entering it returns false
        // yet still reports "into:3".
        tree.toggleMark();
        assertTrue(check.isToggled());
        assertFalse(tree.enter());
        // The first back returns to the top level and reports "backto:1"; at the top, back returns
        // false and reports nothing.
        assertTrue(tree.back());
        assertFalse(tree.back());
        assertEquals(1, tree.getCurrentItem().getIndex());

        // "remove all" is reported before any navigation event.
        String[] expected = {"remove all", "into:1", "toggle mark:3", "into:3", "backto:1"};
        assertEquals(expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], events.elementAt(i));
        }
    }

    @Test
    public void c_exitPresetAnsweredYesEndsTheLoop() throws Exception {
        // -7 opens the exit dialog and leaves the loop running; -6 answers yes, which closes the
        // dialog and clears running.
        press(-7);
        assertTrue(AppState.popups.isShowing());
        assertSame(AppState.menuText[12][1], AppState.popups.getCurrent().toString());
        assertTrue(AppState.running);
        press(-6);
        assertFalse(AppState.popups.isShowing());
        assertFalse(AppState.running);
    }
}

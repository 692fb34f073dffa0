import javax.microedition.lcdui.Graphics;

/**
 * Shows one AlertDialog at a time over the canvas and hands the answering key to its owner.
 * Presets come from AppState.menuText[n] = {title, text, positive label, negative label}.
 */
public final class PopupManager {
    private DialogOwner owner;
    private AlertDialog current;

    public PopupManager(DialogOwner owner) {
        this.owner = owner;
    }

    public final void show(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        // The level starts at the dialog background height, and draw shifts the dialog down by
        // that amount.
        dialog.phase = 1;
        dialog.level = Resources.dialogBackground.getHeight();
        this.current = dialog;
        AppState.repaintNeeded = true;
    }

    public final void showPreset(int n) {
        String[] preset = AppState.menuText[n];
        // Without a non-empty fourth entry the dialog gets only the positive label.
        String negative = preset.length > 3 && preset[3] != null && preset[3].length() > 0 ? preset[3] : null;
        this.show(new AlertDialog(preset[0], preset[1], preset[2], negative, 26));
    }

    public final boolean isShowing() {
        return this.current != null;
    }

    public final AlertDialog getCurrent() {
        return this.current;
    }

    public final void close() {
        this.current = null;
        AppState.repaintNeeded = true;
        // The whole canvas is redrawn so that nothing of the closed dialog remains on screen.
        AppState.fullRepaint = true;
    }

    /** Up/down scroll the text; fire and the soft keys answer the dialog. */
    public final void handleKey(int key) {
        if (this.current == null) {
            return;
        }
        // Other keys are ignored but still mark the screen for repainting.
        if (key == -1) {
            this.current.scrollUp();
        } else if (key == -2) {
            this.current.scrollDown();
        } else if (key == -5 || key == -6 || key == -7) {
            // The dialog stays current; the owner must call close to remove it.
            this.owner.onDialogResult(this.current, key);
        }
        AppState.repaintNeeded = true;
    }

    public final void draw(Graphics g, int x, int y, int w, int h) {
        if (this.current != null) {
            this.current.paint(g, x, y + this.current.level, w, h);
        }
    }
}

/**
 * The owner of the popups: PopupManager hands it the dialog and the key that answered it.
 */
public interface DialogOwner {
    /**
     * One owner may have several popups; dialog tells them apart, button is the answering key.
     */
    void onDialogResult(AlertDialog dialog, int button);
}

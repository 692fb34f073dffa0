/**
 * Decides between a free download, an order box (mode 1) and an immediate order for the selected
 * song.
 */
final class DownloadTask implements Runnable {
    private RingtoneOrderScreen page;
    private final String path;

    DownloadTask(RingtoneOrderScreen page, String path) {
        this.page = page;
        this.path = path;
    }

    public final void run() {
        String message;
        // Price "0" or album "0" counts as free; album is dereferenced without a null check, so a
        // null album with a non-zero price throws.
        if ((RingtoneOrderScreen.getSelectedSong(this.page).price != null && RingtoneOrderScreen.getSelectedSong(this.page).price.equals("0")) || RingtoneOrderScreen.getSelectedSong(this.page).album.equals("0")) {
            message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
            DownloadTask2 task = new DownloadTask2(RingtoneOrderScreen.getSelectedSong(this.page).url, this.path, false);
            task.setInfo(RingtoneOrderScreen.getSelectedSong(this.page).title, RingtoneOrderScreen.getSelectedSong(this.page).artist, RingtoneOrderScreen.getSelectedSong(this.page).album, RingtoneOrderScreen.getSelectedSong(this.page).duration);
            // The download record is created only after handleResult accepts the task.
            if (!AppUtils.handleResult(AppState.player, task)) {
                RingtoneOrderScreen.setOrderStep(this.page, 2);
                RingtoneOrderScreen.resetRequestStatus(this.page, -2);
                AppState.refreshPending = true;
                return;
            }
            try {
                // A URL without "ID=" or "&packid" makes substring throw; the exception is ignored
                // and the success message still shows.
                Download download = new Download(RingtoneOrderScreen.getSelectedSong(this.page).url.substring(RingtoneOrderScreen.getSelectedSong(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getSelectedSong(this.page).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getSelectedSong(this.page).id)).toString(), RingtoneOrderScreen.getSelectedSong(this.page).url, RingtoneOrderScreen.getSelectedSong(this.page).title, this.path);
                Download download2 = download;
                download.enqueue(download2);
            } catch (Exception e) {
            }
            RingtoneOrderScreen.setSelectedSong(this.page, null);
            RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
            this.page.dialogShown = true;
            RingtoneOrderScreen.setOrderStep(this.page, 2);
            RingtoneOrderScreen.resetRequestStatus(this.page, -2);
            AppState.refreshPending = true;
            return;
        }
        // The form is sized from the song's width and height before being shown or queried.
        EditHandler orderForm = new EditHandler();
        orderForm.setSize(RingtoneOrderScreen.getSelectedSong(this.page).width, RingtoneOrderScreen.getSelectedSong(this.page).height);
        System.out.println(new StringBuffer("fullscreen_").append(RingtoneOrderScreen.getSelectedSong(this.page).mode).toString());
        // Mode 1 hands the form to the screen and returns, leaving the song selected and no
        // dialog.
        if (RingtoneOrderScreen.getSelectedSong(this.page).mode == 1) {
            System.out.println(new StringBuffer(String.valueOf(RingtoneOrderScreen.getSelectedSong(this.page).width)).append("|").append(RingtoneOrderScreen.getSelectedSong(this.page).height).toString());
            this.page.showOrderBox(orderForm);
            return;
        }
        // Unlike the free path, the download record is queued before the task is handed off.
        if (orderForm.isConfirmed()) {
            try {
                Download download3 = new Download(RingtoneOrderScreen.getSelectedSong(this.page).url.substring(RingtoneOrderScreen.getSelectedSong(this.page).url.indexOf("ID=") + 3, RingtoneOrderScreen.getSelectedSong(this.page).url.indexOf("&packid")), new StringBuffer(String.valueOf(RingtoneOrderScreen.getSelectedSong(this.page).id)).toString(), RingtoneOrderScreen.getSelectedSong(this.page).url, RingtoneOrderScreen.getSelectedSong(this.page).title, this.path);
                Download download4 = download3;
                download3.enqueue(download4);
            } catch (Exception e2) {
            }
            message = "\u8ba2\u8d2d\u6210\u529f\uff0c\u5df2\u6dfb\u52a0\u5230\u4e0b\u8f7d\u5217\u8868";
            // This path is rebuilt from the title and shadows the field passed into the
            // constructor.
            final String path = new StringBuffer(String.valueOf(AppState.downloadDir)).append(AppState.fileSeparator).append(fileName(RingtoneOrderScreen.getSelectedSong(this.page).title)).append(".mp3").toString();
            System.out.println(new StringBuffer("path_").append(path).toString());
            DownloadTask2 task2 = new DownloadTask2(RingtoneOrderScreen.getSelectedSong(this.page).url, path, false);
            task2.setInfo(RingtoneOrderScreen.getSelectedSong(this.page).title, RingtoneOrderScreen.getSelectedSong(this.page).artist, RingtoneOrderScreen.getSelectedSong(this.page).album, RingtoneOrderScreen.getSelectedSong(this.page).duration);
            if (!AppUtils.handleResult(AppState.player, task2)) {
                RingtoneOrderScreen.setOrderStep(this.page, 2);
                RingtoneOrderScreen.resetRequestStatus(this.page, -2);
                AppState.refreshPending = true;
                return;
            }
        } else {
            message = "\u8ba2\u8d2d\u5931\u8d25!";
        }
        RingtoneOrderScreen.setSelectedSong(this.page, null);
        RingtoneOrderScreen.setDialog(this.page, new AlertDialog("- \u63d0\u793a -", message, "\u786e\u5b9a", null, 26));
        this.page.dialogShown = true;
        RingtoneOrderScreen.setOrderStep(this.page, 2);
        RingtoneOrderScreen.resetRequestStatus(this.page, -2);
        AppState.refreshPending = true;
    }

    /**
     * Slashes become underscores; a null title gives "null".
     */
    private static String fileName(String title) {
        String name = String.valueOf(title);
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c == '/' || c == '\\' ? '_' : c);
        }
        return sb.toString();
    }
}

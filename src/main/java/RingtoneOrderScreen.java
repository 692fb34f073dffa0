/*
 * Drives a ringtone lookup and order flow for one song. open fills in the song and singer names,
 * plus the playback position when the song is playing, and showEditForm lets the user change them.
 * requestPrice starts a PriceRequestTask thread under a 30-second timer; showResponse turns the
 * server's answer into a dialog, and keyPressed then starts the matching order task on a new
 * thread or queues a free download. paint reads priceState, orderState and dialogVisible to choose
 * between the name bar, the answer dialog, a progress box and a failure box. The static accessors
 * give other classes in the package access to these private fields.
 */
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RingtoneOrderScreen {
    private int screenWidth;
    private int screenHeight;
    public String songName;
    public String singerName;
    /**
     * Playback position and length in seconds, both 0 unless the opened song is the one playing;
     * requestPrice sends them with the search.
     */
    private int playPosition;
    private int playDuration;
    /**
     * Index into Resources.fonts for the name bar text.
     */
    private int fontIndex;
    public boolean visible;
    /**
     * Set by requestPrice; it hides the name bar until a mode 2 confirm or reset clears it.
     */
    public boolean busy;
    public boolean dialogVisible;
    private TextField songField;
    private TextField singerField;
    /**
     * These commands are static: showOrderTextBox replaces them with its order labels and
     * showEditForm with its own, so each screen's listener compares against the ones it shows.
     */
    private static Command okCommand = new Command("完成", 4, 0);
    private static Command backCommand = new Command("返回", 2, 0);
    /**
     * -1 while an order task runs, -2 otherwise; paint and isIdle treat -1 as in progress.
     */
    private int orderState;
    /**
     * -2 idle, -1 while the price request is out, -3 after a failure; only -2 lets paint draw the
     * name bar or the dialog.
     */
    private int priceState;
    /**
     * Selects the key handling in keyPressed: 0 for the answer from showResponse, 1 sends through
     * MessageSendTask on confirm, 2 only closes the screen on confirm.
     */
    private int dialogMode;
    /**
     * Copied from the response's msgCode; keyPressed maps 0 to 3 onto the order actions and
     * ignores other values.
     */
    private int orderType;
    private AlertDialog dialog;
    private TextBox textBox;
    /**
     * True only while a successful price answer is shown and not yet confirmed; a confirm without
     * it closes the screen.
     */
    private boolean canOrder;
    private OrderResponseParser parser = new OrderResponseParser();
    private OrderDetail response;
    private HttpFetcher fetcher;
    private String priceUrl = "http://";
    private DownloadResultParser replyParser;
    private OrderReply orderReply;
    private Thread worker;
    private Timer timeoutTimer;
    private FileUtil fileUtil;

    /**
     * The screen size is copied once here, so paint keeps using the size known at construction.
     */
    public RingtoneOrderScreen() {
        this.screenWidth = AppState.screenWidth;
        this.screenHeight = AppState.screenHeight;
        this.fontIndex = 26;
        this.fileUtil = new FileUtil();
    }

    /**
     * Does nothing for a null song. The readTitleAndArtist result supplies the singer at index 0
     * and the song at index 1.
     */
    public final void open(LibrarySong song, MusicPlayer player) {
        if (song == null) {
            return;
        }
        String[] a = PlayerScreen.readTitleAndArtist(song, true);
        this.songName = a[1];
        this.singerName = a[0];
        this.playPosition = 0;
        this.playDuration = 0;
        // Position and duration, converted from microseconds, are filled only when the song is the
        // player's current one.
        if (song.equals(player.getCurrentSong())) {
            this.playPosition = (int) AppUtils.microsToSeconds(player.getPosition());
            this.playDuration = (int) AppUtils.microsToSeconds(player.getDuration());
        }
        // Returns the flow to the name bar: no price state and no dialog.
        this.priceState = -2;
        this.dialogVisible = false;
        this.visible = true;
    }

    /**
     * Splits text such as "Singer - Title" at the first '-', else at the first character with code
     * 65293, else at the first space; the part after becomes songName and the part before
     * singerName, both trimmed. Without any separator the whole text is the song name and the
     * singer is empty.
     */
    public final void open(String str) {
        if (str == null) {
            return;
        }
        int indexOf;
        if ((indexOf = str.indexOf('-')) == -1) {
            indexOf = str.indexOf(65293);
        }
        if (indexOf == -1) {
            indexOf = str.indexOf(' ');
        }
        if (indexOf != -1) {
            this.songName = str.substring(indexOf + 1).trim();
            this.singerName = str.substring(0, indexOf).trim();
        } else {
            this.songName = str;
            this.singerName = "";
        }
        if (this.songName == null) {
            this.songName = "";
        }
        if (this.singerName == null) {
            this.singerName = "";
        }
        this.playPosition = 0;
        this.playDuration = 0;
        this.priceState = -2;
        this.dialogVisible = false;
        this.visible = true;
    }

    public final void hide() {
        this.visible = false;
        AppState.repaintNeeded = true;
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        // The name bar and the answer dialog appear only while no price request is out or failed.
        if (this.priceState == -2) {
            if (this.dialogVisible) {
                this.dialog.paint(graphics, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
            } else if (!this.busy && this.visible) {
                // Draws a 60-pixel white strip with a gray border, a prompt, and a gray input box
                // 20 pixels high inset 10 pixels on each side.
                graphics.setColor(16777215);
                graphics.fillRect(0, y, width, 60);
                graphics.setColor(13421772);
                graphics.drawRect(0, y, width, 60);
                int boxWidth = width - 20;
                y += 5;
                graphics.setFont(Resources.fonts[this.fontIndex]);
                graphics.setColor(0);
                graphics.drawString("仅填写歌曲名:", 10, y, 20);
                graphics.setColor(13421772);
                int boxX = (width - boxWidth) / 2;
                y += 20;
                graphics.fillRect(boxX, y, boxWidth, 20);
                // The clip keeps a long name inside the box; the branches below set their own clip
                // before drawing.
                graphics.setClip(boxX, y, boxWidth, 20);
                boxX += 2;
                graphics.setColor(0);
                // Anchor 36 is BOTTOM|LEFT, so the text's bottom sits on the box's lower edge; the
                // prompt above uses 20, TOP|LEFT.
                graphics.drawString(this.songName, boxX, y + 20, 36);
                int textWidth = Resources.fonts[this.fontIndex].stringWidth(this.songName);
                // text cursor after the song name
                graphics.drawLine(boxX + textWidth, y + 3, boxX + textWidth, y + 20 - 3);
            }
        }
        x = Resources.infoLayout[3];
        y = Resources.infoLayout[4];
        graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        // Centres the dialog font in a 24-pixel title bar on screens under 200 pixels wide, else
        // 30 pixels; with font height 16 the wide case gives (30 - 16) / 2 + 16 = 23.
        int titleBaseline = this.screenWidth < 200 ? ((24 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2) + Resources.fontHeights[Resources.dialogLayout[0]] : ((30 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2) + Resources.fontHeights[Resources.dialogLayout[0]];
        // With neither request in progress only the failure box for priceState -3 is drawn;
        // otherwise the progress box below.
        if (this.orderState != -1 && this.priceState != -1) {
            if (this.priceState == -3) {
                graphics.setClip(x, y, Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
                AppUtils.drawImage(Resources.dialogBackground, x, y, graphics);
                graphics.setColor(16777215);
                graphics.drawString("提示", this.screenWidth / 2, y + titleBaseline, 33);
                graphics.drawString("获取数据失败!", this.screenWidth / 2, (this.screenHeight / 2) + Resources.fontHeights[Resources.dialogLayout[0]], 33);
            }
            return;
        }
        String str = "";
        // A pending price request wins over a pending order when both are -1.
        if (this.priceState == -1) {
            str = "正在获取铃声信息";
        } else if (this.orderState == -1) {
            str = "请求处理中";
        }
        graphics.setClip(x, y, Resources.dialogBackground.getWidth(), Resources.dialogBackground.getHeight());
        AppUtils.drawImage(Resources.dialogBackground, x, y, graphics);
        graphics.setColor(16777215);
        graphics.drawString("提示", Resources.infoLayout[5], Resources.infoLayout[6], 33);
        // Anchors 33 and 17 are BOTTOM|HCENTER and TOP|HCENTER, both centred on the given x.
        graphics.drawString(str, this.screenWidth / 2, y + (Resources.dialogBackground.getHeight() / 2), 17);
    }

    /**
     * Field sizes are at least 15 or the current name length, so the prefilled text always fits;
     * constraint 0 is TextField.ANY.
     */
    public final void showEditForm(Display display, MainCanvas mainCanvas) {
        Form form = new Form("铃声下载");
        this.songField = new TextField("歌曲名", this.songName, Math.max(this.songName.length(), 15), 0);
        this.singerField = new TextField("歌手名", this.singerName, Math.max(this.singerName.length(), 15), 0);
        form.append(this.songField);
        form.append(this.singerField);
        // Command types 4 and 2 are Command.OK and Command.BACK.
        okCommand = new Command("\u5b8c\u6210", 4, 0);
        backCommand = new Command("\u8fd4\u56de", 2, 0);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(new RingtoneNamesListener(this, display, mainCanvas));
        display.setCurrent(form);
    }

    /**
     * priceState goes to -1 and response to null before the worker starts, so paint shows progress
     * from the first repaint.
     */
    public final void requestPrice() {
        this.busy = true;
        this.dialogVisible = false;
        this.priceUrl = ApiHelper.getRingSearchUrl(this.songName, this.playPosition, this.playDuration);
        AppState.repaintNeeded = true;
        // The address is handed to the worker as a String value; later changes to priceUrl do not
        // reach that request.
        String str = this.priceUrl;
        this.priceState = -1;
        this.response = null;
        // An existing fetcher is disconnected and reused; otherwise one is created.
        if (this.fetcher != null) {
            this.fetcher.disconnect();
        } else {
            this.fetcher = new HttpFetcher();
        }
        RingPriceTimeoutTask timeoutTask = new RingPriceTimeoutTask(this);
        this.timeoutTimer = new Timer();
        // A 30-second timer runs alongside the price request; RingPriceTimeoutTask closes the
        // fetcher and sets the price state to -3 if no answer arrives.
        this.timeoutTimer.schedule(timeoutTask, 30000L);
        this.worker = new Thread(new PriceRequestTask(this, str));
        // Runs the price request at Thread.MAX_PRIORITY (10).
        this.worker.setPriority(10);
        this.worker.start();
        System.out.println(new StringBuffer("CRPriceUrl_").append(this.priceUrl).toString());
    }

    /**
     * Stops the timer and the connection and drops the worker reference without interrupting that
     * thread; the fetcher object is kept for the next requestPrice.
     */
    public final void reset() {
        this.visible = false;
        this.priceState = -2;
        this.orderState = -2;
        this.dialogVisible = false;
        this.busy = false;
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        if (this.fetcher != null) {
            this.fetcher.disconnect();
        }
        if (this.worker != null) {
            this.worker = null;
        }
        this.priceState = -2;
        this.orderState = -2;
    }

    /**
     * Keys are handled only while a dialog is shown. The code treats -6 and -5 as confirm, -7 as
     * cancel, and -1 and -2 as scroll up and down; scrolling runs after the mode handling, for any
     * mode.
     */
    public final void keyPressed(int i) {
        if (this.dialogVisible) {
            switch (this.dialogMode) {
                case 0:
                    if (i == -7) {
                        reset();
                        this.dialogVisible = false;
                        this.visible = false;
                        AppState.repaintNeeded = true;
                        break;
                    } else if (i == -6 || i == -5) {
                        // canOrder is cleared at once, so a second confirm on the same dialog
                        // closes the screen instead of ordering again; this also holds after the
                        // download-list-full popup.
                        if (this.canOrder) {
                            this.canOrder = false;
                            if (AppState.downloadList.isFull()) {
                                AppState.popups.showPreset(25);
                            } else {
                                switch (this.orderType) {
                                    case 0:
                                        // For the three task cases the progress box is painted
                                        // synchronously through repaint and serviceRepaints before
                                        // the thread starts.
                                        this.dialogVisible = false;
                                        this.orderState = -1;
                                        AppState.repaintNeeded = true;
                                        KuGouPlayer.mainCanvas.repaint();
                                        KuGouPlayer.mainCanvas.serviceRepaints();
                                        new Thread(new UrlOrderTask(this)).start();
                                        break;
                                    case 1:
                                        this.dialogVisible = false;
                                        this.orderState = -1;
                                        AppState.repaintNeeded = true;
                                        KuGouPlayer.mainCanvas.repaint();
                                        KuGouPlayer.mainCanvas.serviceRepaints();
                                        // SmsOrderTask gets its target path: rootPath,
                                        // ringtoneDir, the song name with slashes replaced, and
                                        // ".mp3".
                                        new Thread(new SmsOrderTask(this, new StringBuffer(String.valueOf(AppState.rootPath)).append(AppState.ringtoneDir).append(fileNamePart(this.response.songName)).append(".mp3").toString())).start();
                                        break;
                                    case 2:
                                        this.dialogVisible = false;
                                        this.orderState = -1;
                                        AppState.repaintNeeded = true;
                                        KuGouPlayer.mainCanvas.repaint();
                                        KuGouPlayer.mainCanvas.serviceRepaints();
                                        new Thread(new TwoStepOrderTask(this)).start();
                                        break;
                                    case 3:
                                        // The answer stays up behind the notice, so the confirm
                                        // key after it reaches mode 2 below.
                                        // Takes the last four characters of the price URL as the
                                        // file extension, for example ".mp3".
                                        String str = fileNamePart(this.priceUrl.substring(this.priceUrl.length() - 4));
                                        String songTitle = this.response.songName;
                                        // Builds rootPath + downloadDir + a unique name +
                                        // extension; for song "A/B" and a URL ending ".mp3",
                                        // uniqueFileName receives the folder, "A_B" and "mp3", and
                                        // ".mp3" is appended after its result.
                                        String a = new StringBuffer(String.valueOf(AppState.rootPath)).append(AppState.downloadDir).append(FileUtil.uniqueFileName(new StringBuffer(String.valueOf(AppState.rootPath)).append(AppState.downloadDir).toString(), fileNamePart(songTitle), str.substring(1))).append(str).toString();
                                        // The free-music notice appears only when handleResult
                                        // returns true for the new job.
                                        if (AppUtils.handleResult(AppState.downloadList, new DownloadJob(this.priceUrl, a, true))) {
                                            AppState.popups.show(new AlertDialog("提示", new StringBuffer("免费音乐「").append(songTitle).append("」已被添加到下载列表").toString(), "确定", null, 26));
                                        }
                                        this.dialogMode = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            reset();
                            this.dialogVisible = false;
                            this.visible = false;
                            AppState.repaintNeeded = true;
                        }
                        break;
                    } else {
                        break;
                    }
                case 1:
                    // Confirm marks an order in progress and starts MessageSendTask; cancel only
                    // hides the screen, without calling reset.
                    if (i == -6 || i == -5) {
                        System.out.println("list_OrderList");
                        this.orderState = -1;
                        this.dialogVisible = false;
                        AppState.repaintNeeded = true;
                        KuGouPlayer.mainCanvas.repaint();
                        KuGouPlayer.mainCanvas.serviceRepaints();
                        new Thread(new MessageSendTask(this)).start();
                        break;
                    } else if (i == -7) {
                        this.dialogVisible = false;
                        this.visible = false;
                        AppState.repaintNeeded = true;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    // Closes the screen and clears busy, so the name bar can draw again the next
                    // time the screen opens.
                    if (i == -6 || i == -5) {
                        this.dialogVisible = false;
                        this.busy = false;
                        this.visible = false;
                        AppState.repaintNeeded = true;
                        break;
                    }
                    break;
                default:
                    break;
            }
            if (i == -1) {
                this.dialog.scrollUp();
            } else if (i == -2) {
                this.dialog.scrollDown();
            }
        }
    }

    /**
     * False while either a price or an order request is marked as running.
     */
    public final boolean isIdle() {
        return this.priceState != -1 && this.orderState != -1;
    }

    /**
     * The TextBox holds at most 100 characters and its constructor rejects longer text, so the
     * message is cut to its first 100; a null message gives an empty box. Constraint 131072 is
     * TextField.UNEDITABLE.
     */
    public final void showOrderTextBox(SmsSender callback) {
        // Overwrites the shared static commands; showEditForm sets its own labels back.
        backCommand = new Command("取消", 2, 0);
        okCommand = new Command("订购", 4, 0);
        String message = this.response.message;
        this.textBox = new TextBox("内容:", message != null && message.length() > 100 ? message.substring(0, 100) : message, 100, 131072);
        this.textBox.addCommand(backCommand);
        this.textBox.addCommand(okCommand);
        this.textBox.setCommandListener(new BuyCommandListener(this, callback));
        KuGouPlayer.display.setCurrent(this.textBox);
    }

    static Command getOkCommand() {
        return okCommand;
    }

    static TextField getSongField(RingtoneOrderScreen screen) {
        return screen.songField;
    }

    static TextField getSingerField(RingtoneOrderScreen screen) {
        return screen.singerField;
    }

    static Command getBackCommand() {
        return backCommand;
    }

    static HttpFetcher getFetcher(RingtoneOrderScreen screen) {
        return screen.fetcher;
    }

    static void setPriceState(RingtoneOrderScreen screen, int i) {
        screen.priceState = i;
    }

    static Thread getWorker(RingtoneOrderScreen screen) {
        return screen.worker;
    }

    static Timer getTimeoutTimer(RingtoneOrderScreen screen) {
        return screen.timeoutTimer;
    }

    static OrderResponseParser getParser(RingtoneOrderScreen screen) {
        return screen.parser;
    }

    static void setResponse(RingtoneOrderScreen screen, OrderDetail response) {
        screen.response = response;
    }

    static OrderDetail getResponse(RingtoneOrderScreen screen) {
        return screen.response;
    }

    // builds the dialog that shows the server's answer to the price request
    static void showResponse(RingtoneOrderScreen screen, OrderDetail response) {
        // canOrder stays false unless errCode is "0"; a null response changes nothing else and
        // shows no dialog.
        screen.canOrder = false;
        if (response != null) {
            String title = "";
            StringBuffer stringBuffer = new StringBuffer();
            String str;
            // errCode "0" is the only orderable answer: it sets orderType and priceUrl from the
            // response and lists the explanation, names and price.
            if (response.errCode.equals("0")) {
                title = "- 铃声订购 -";
                screen.orderType = response.msgCode;
                screen.priceUrl = response.url;
                if (response.explain != null) {
                    stringBuffer.append(new StringBuffer(String.valueOf(response.explain)).append("\n").toString());
                }
                stringBuffer.append("歌曲名:\n").append(response.songName).append("\n歌手名:\n").append(response.singerName).append("\n产品价格(元):\n").append(response.price);
                str = "订购";
                screen.canOrder = true;
            } else if (response.errCode.equals("999999")) {
                // For "999999" a wapPath is passed to ApiHelper.showWebPage and the dialog text
                // stays empty; a ConnectionNotFoundException is ignored, so that empty dialog
                // still appears.
                try {
                    if (response.wapPath != null) {
                        ApiHelper.showWebPage(response.wapPath, KuGouPlayer.instance);
                    } else if (response.errDesc != null) {
                        stringBuffer.append(response.errDesc);
                    }
                } catch (ConnectionNotFoundException e) {
                }
                str = "确定";
            } else if (response.errCode.equals("900001")) {
                stringBuffer.append(response.errDesc);
                str = "确定";
            } else if (response.errCode.equals("900002")) {
                stringBuffer.append(response.errDesc);
                str = "确定";
            } else {
                stringBuffer.append("订购失败，请稍后重试");
                str = "确定";
            }
            // Every non-null response ends in a mode 0 dialog with the chosen confirm label and a
            // back label.
            screen.dialog = new AlertDialog(title, stringBuffer.toString(), str, "返回", 26);
            screen.dialogVisible = true;
            screen.dialogMode = 0;
        }
    }

    static OrderReply getOrderReply(RingtoneOrderScreen screen) {
        return screen.orderReply;
    }

    /**
     * Replaces '/' and '\\' with '_' so a name adds no folder level; "AC/DC" becomes "AC_DC", and
     * null is returned as null.
     */
    private static String fileNamePart(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c == '/' || c == '\\' ? '_' : c);
        }
        return sb.toString();
    }

    static void setDialog(RingtoneOrderScreen screen, AlertDialog alertDialog) {
        screen.dialog = alertDialog;
    }

    static AlertDialog getDialog(RingtoneOrderScreen screen) {
        return screen.dialog;
    }

    /**
     * Ignores its int argument and always sets mode 2.
     */
    static void setDialogDone(RingtoneOrderScreen screen, int i) {
        screen.dialogMode = 2;
    }

    /**
     * The int argument is ignored; the order is marked idle with -2.
     */
    static void resetOrderState(RingtoneOrderScreen screen, int i) {
        screen.orderState = -2;
    }

    static String getPriceUrl(RingtoneOrderScreen screen) {
        return screen.priceUrl;
    }

    static DownloadResultParser getReplyParser(RingtoneOrderScreen screen) {
        return screen.replyParser;
    }

    static void setReplyParser(RingtoneOrderScreen screen, DownloadResultParser result) {
        screen.replyParser = result;
    }

    static void setOrderReply(RingtoneOrderScreen screen, OrderReply orderReply) {
        screen.orderReply = orderReply;
    }
}

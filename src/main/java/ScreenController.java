/*
 * Runs a two-level list screen: a category list (mode 1) and a list of the titles in one category
 * (mode 2), each with a back item at index 0. Key events go in through queueCommand and
 * resetCounters, and update turns them into single moves, long-press repeats and mode changes. A
 * mode change starts a horizontal slide that update plays to the end synchronously, repainting the
 * canvas on each step. A state field drives a loading or failure dialog drawn over the list, and
 * package-level static accessors let other classes reach the private state. enter must run before
 * update or paint, because it creates the list widget.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * 屏幕控制器
 * 管理一个列表页面：
 * - 两种模式：分类选择(1) 和 歌曲选择(2)
 * - 切换模式时的横向滚动动画
 * - 输入事件处理（方向键、确认、返回）
 * - 联网获取列表时的提示界面
 */
public final class ScreenController {
    private int viewWidth = Globals.screenWidth;           // 屏幕宽度
    private int viewHeight = Globals.screenHeight;         // 屏幕高度
    private Thread loadThread;
    private DataStore dataStore = new DataStore();
    private boolean loaded;
    /**
     * While not -2, most keys are swallowed by handleKey and update keeps forcing full repaints.
     */
    private int state = -2;
    // -2=空闲 -1=联网加载中 -3=加载失败

    // 历史定位点数组：记录上级列表选中位置
    private int[] history;
    /**
     * Number of saved entries in history; at most 3 category positions are kept and deeper pushes
     * are dropped.
     */
    private int historyTop;
    // 当前模式：1=分类选择 2=歌曲选择
    private int mode;
    // 当前按住的按键
    private int pendingCommand;
    // 下一帧要处理的按键
    private int queuedCommand;
    // 短按标记，下一帧清除
    private int idleTicks;
    // 长按时每帧重复执行的按键
    private int lastCommand;
    // 按键按下后经过的帧数
    private int frameCount;
    // 动画状态：当前是否滚动中
    private boolean scrolling;
    // 动画状态：滚动方向
    private boolean scrollForward;
    // 动画状态：当前横向偏移
    private int scrollOffset;
    // 滚动前列表的副本
    private ListWidget scrollMenu;
    // 当前列表控件
    private ListWidget menu;

    public final void enter() {
        // mode is 0 only before the first entry, so the widget, history and data load happen once
        // and later entries keep the current list and selection.
        if (mode == 0) {
            // 创建列表控件
            menu = new ListWidget(Resources.listLayout[8], Resources.listLayout[9], Resources.listLayout[10]);

            menu.setSpacing(10, 2);

            // 历史定位点数组
            history = new int[3];
            // 从DataStore加载数据并填充列表
            loaded = dataStore.load();
            // Moving from mode 0 to 1 builds the category list and also starts the first slide
            // animation.
            setMode(1);
        }

        if (!loaded) {
            // Shows preset popup 28 on every entry while the data store has not loaded.
            Globals.popups.showPreset(28);
        }
        // 设置标志
        Globals.screenActive = true;
        clearCounters();
    }

    // 离开页面
    public final void leave() {
        clearCounters();

        // Clearing the counters keeps a key held while leaving from repeating on return.
        Globals.menu.setActive(false);
    }

    // 绘制背景
    public final void drawBackground(final Graphics graphics, final boolean overlayInForeground) {
        if (Globals.displayMode == 0) {
            if (Globals.singerLoader.getImage() != null) {
                // Anchor 20 (TOP|LEFT) pins the image to the origin; the default image below uses
                // 40 (BOTTOM|RIGHT) at the view size, placing it in the lower-right corner.
                graphics.drawImage(Globals.singerLoader.getImage(), 0, 0, 20);
            } else if (Resources.backgroundImage != null) {
                graphics.drawImage(Resources.backgroundImage, 0, 0, 20);
            } else if (Resources.defaultImage != null) {
                graphics.drawImage(Resources.defaultImage, this.viewWidth, this.viewHeight, 40);
            }
        } else if (Resources.defaultImage != null) {
            graphics.drawImage(Resources.defaultImage, this.viewWidth, this.viewHeight, 40);
        }
        // 绘制遮罩图
        if (!overlayInForeground && Globals.overlayImage != null) {
            Painter.drawImageRegion(graphics, Globals.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], Globals.overlayX, Globals.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }

    }

    /**
     * 绘制前景（列表控件）
     */
    public final void paint(final Graphics graphics, final boolean overlayInForeground) {
        final int viewWidth = this.viewWidth;
        final int viewHeight = this.viewHeight;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (overlayInForeground && Globals.overlayImage != null) {
            Painter.drawImageRegion(graphics, Globals.overlayImage, Resources.overlayLayout[2], Resources.overlayLayout[3], Globals.overlayX, Globals.overlayY, 16, 20, Resources.overlayLayout[2], Resources.overlayLayout[3], Resources.overlayLayout[4], Resources.overlayLayout[5]);
        }
        if (this.scrolling) {
            // During a slide, the copy of the old list is drawn at its usual x and the new list is
            // drawn one screen width to the side, both shifted by scrollOffset. A forward slide
            // starts the new list off to the left and moves right by positive offsets.
            graphics.translate(scrollOffset, 0);
            if (scrollMenu != null) {
                scrollMenu.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, null);
            }

            final ListWidget list = menu;
            int menuX;
            if (this.scrollForward) {
                menuX = Resources.listLayout[5] - Globals.screenWidth;
            } else {
                menuX = Globals.screenWidth + Resources.listLayout[5];
            }
            list.paint(graphics, menuX, Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], true, null);
            // Undoes whatever horizontal translation is in effect, not just scrollOffset, so later
            // drawing starts from x = 0.
            graphics.translate(-graphics.getTranslateX(), 0);
        } else {
            // Outside animation the list redraws fully only when Globals.fullRepaint is set; the
            // animation path above always passes true.
            menu.paint(graphics, Resources.listLayout[5], Resources.listLayout[6], Resources.listLayout[7], Resources.listLayout[8], Globals.fullRepaint, null);
        }

        // 绘制联网处理界面（加载状态展示）
        final ScreenController screenController = this;

        // Subtraction binds tighter than >>, so this centres the dialog: (240 - 200) >> 1 = 20.
        final int x = screenController.viewWidth - Resources.dialogBackground.getWidth() >> 1;
        final int y = screenController.viewHeight - Resources.dialogBackground.getHeight() >> 1;
        String message = "";
        if (screenController.state == -1) {
            message = "\u8054\u7f51\u83b7\u53d6\u5217\u8868...";
        } else if (screenController.state == -3) {
            message = "\u83b7\u53d6\u6570\u636e\u5931\u8d25!";
        }
        // States -1 and -3 each pick their own message; in the idle state -2 nothing is drawn.
        if (state != -2) {
            AppUtils.drawImage(Resources.dialogBackground, x, y, graphics);
            graphics.setColor(16777215);
            graphics.setFont(Resources.fonts[Resources.dialogLayout[0]]);
            graphics.drawString(message, viewWidth / 2, viewHeight / 2, 33);
        }
    }

    /**
     * 每帧更新
     */
    public final void update() {
        // A queued press is handled exactly once, on the first frame after queueCommand.
        if (queuedCommand != 0) {
            handleKey(queuedCommand);
            queuedCommand = 0;
        }
        if (pendingCommand != 0) {
            // Once the key has been held longer than Globals.longPressTicks frames, it is promoted to
            // lastCommand, and the branch below then repeats it every frame.
            if (frameCount++ > Globals.longPressTicks) {
                lastCommand = pendingCommand;
                pendingCommand = 0;
            }
        } else if (idleTicks != 0) {
            idleTicks = 0;
        } else if (lastCommand != 0) {
            // 长按时重复移动焦点
            // Only up (-1) and down (-2) auto-repeat; other held keys do nothing after the first
            // press.
            if (lastCommand == -1) {
                menu.moveUp();
            } else if (lastCommand == -2) {
                menu.moveDown();
            }
        }
        // 滚动动画处理
        while (scrolling) {
            final int width = Resources.listFrame.getWidth();
            // 滚动中
            if (scrollForward) {
                scrollOffset += width / Globals.slideSteps;
                if (scrollOffset >= width) {
                    Globals.fullRepaint = true;
                    scrolling = false;
                    scrollOffset = width;
                }
            } else {
                scrollOffset -= width / Globals.slideSteps;
                if (scrollOffset <= -width) {
                    Globals.fullRepaint = true;
                    scrolling = false;
                    scrollOffset = -width;
                }
            }
            Globals.fullRepaint = true;
            KuGouPlayer.mainCanvas.repaint();
            KuGouPlayer.mainCanvas.serviceRepaints();
        }

        // The old-list copy is needed only while sliding; dropping it frees its items once the
        // slide is done.
        if (scrollMenu != null) {
            scrollMenu.clear();
            scrollMenu = null;
        }
        // 加载提示显示中，需要持续绘制
        if (!isReady()) {
            // Keeps the loading or failure dialog redrawn every frame until the state returns to
            // idle.
            Globals.fullRepaint = true;
        }
    }

    /**
     * 处理按键事件
     * @param key 按键码
     *
     * 按键流程：
     * 1. 加载中状态：-7=取消加载
     * 2. 加载失败状态：-6=关闭提示
     * 3. 上下键(-1/-2)：移动列表焦点
     * 4. -5/-6：进入选中项
     * 5. -7：返回上级/离开页面
     */
    private void handleKey(final int key) {
        if (state == -1) {
            if (key == -7) {
                if (dataStore != null) {
                    // The data store is cancelled and closed before the state returns to idle;
                    // clearing loadThread only drops the reference and does not stop the thread.
                    dataStore.cancel();
                    dataStore.close();
                }
                if (loadThread != null) {
                    loadThread = null;
                }
                state = -2;
                Globals.fullRepaint = true;
            }
            return;
        }
        if (state == -3) {
            // In the failure state only key -6 dismisses the dialog; every other key is ignored.
            if (key == -6) {
                state = -2;
                Globals.fullRepaint = true;
            }
            return;
        }
        if (key == -1) {
            menu.moveUp();
        } else if (key == -2) {
            menu.moveDown();
        } else {
            final int mode = this.mode;
            if (mode != 1) {
                if (mode == 2) {
                    switch (key) {
                        case -5:
                        case -6:
                            if (hasSelection()) {
                                try {
                                    // With signCheck set, the selected item's key is stored and
                                    // popup 14 is shown instead of opening it here, so opening
                                    // waits on that popup.
                                    if (Globals.signCheck) {
                                        Globals.pendingLinkType = 0;
                                        Globals.adUrl = this.menu.getSelectedItem().getKey();
                                        Globals.popups.showPreset(14);
                                        return;
                                    }
                                    ApiHelper.openAd(this.menu.getSelectedItem().getKey());
                                } catch (ConnectionNotFoundException ex) {
                                    // Only ConnectionNotFoundException is caught here and shown as
                                    // popup 9.
                                    Globals.popups.showPreset(9);
                                }
                                return;
                            }
                            // Selecting the back item behaves like -7. setMode(1) rebuilds the
                            // list with index 1 selected, so popHistory must run after it to
                            // restore the saved category.
                            this.setMode(1);
                            this.popHistory();
                            return;
                        case -7:
                            this.setMode(1);
                            this.popHistory();
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            switch (key) {
                case -5:
                case -6: // 确认 → 进入歌曲列表
                    if (hasSelection()) {
                        // 保存当前选中位置到历史
                        final int selected = this.menu.getSelectedIndex();
                        if (historyTop < 3) {
                            history[historyTop++] = selected;
                        }
                        this.setMode(2);
                        return;
                    }
                    // In mode 1 the back item and key -7 both leave the screen, clearing the saved
                    // positions and switching the canvas to state 4.
                    Globals.screenActive = false;
                    history = new int[3];
                    historyTop = 0;
                    KuGouPlayer.mainCanvas.setState(4);
                    return;
                case -7: // 离开页面
                    Globals.screenActive = false;
                    history = new int[3];
                    historyTop = 0;
                    KuGouPlayer.mainCanvas.setState(4);
            }
        }

    }

    protected final void queueCommand(int pCommandType) {
        // Queued for one-shot handling and also marked as held, so update can promote it to a
        // repeat after the long-press delay.
        queuedCommand      = pCommandType;
        pendingCommand    = pCommandType;
        frameCount        = 0;
        lastCommand = 0;
    }

    protected final void resetCounters() {
        // A release before the long-press threshold counts as a short press and sets idleTicks for
        // one frame.
        if (frameCount < Globals.longPressTicks) {
            idleTicks = pendingCommand;
        }
        lastCommand   = 0;
        frameCount    = 0;
        pendingCommand = 0;
    }

    // 设置列表模式
    public final void setMode(final int newMode) {
        // Asking for the current mode does nothing, so it neither rebuilds the list nor starts a
        // slide.
        if (newMode != mode) {
            buildList(newMode);
            mode = newMode;
            Globals.fullRepaint = true;
        }
    }

    /**
     * 构建列表内容（根据模式）
     */
    private void buildList(int m) {

        switch (m) {
            case 1: {
                // The slide starts, and the copy of the old items is taken, before the list is
                // cleared below, so the copy holds the previous page.
                startScroll(true);
                break;
            }
            case 2: {
                startScroll(false);
                break;
            }
        }
        menu.setReady(true);
        switch (m) {
            case 1: // 分类列表
                menu.clear();
                // 获取分类数据
                for (final String category : dataStore.getCategories()) {
                    menu.addItem(new ListItem(category, null));
                }
                break;
            case 2: // 具体歌曲列表
                // 第0项为返回项，所以减1得到分类下标
                final int categoryIndex = menu.getSelectedIndex() - 1;
                menu.clear();
                final String[] array = dataStore.getTitles(categoryIndex);
                final String[] songUrls = dataStore.getUrls(categoryIndex);
                if (array == null || songUrls == null) {
                    // A category with no titles or URLs leaves the list holding only the back
                    // item.
                    break;
                }
                for (int i = 0; i < array.length; i++) {
                    final String s = array[i];
                    // Splits at the first colon: "A:B:C" gives "A" and "B:C"; a title with no
                    // colon gets an empty second part. Each title takes the URL at the same index.
                    final int index = s.indexOf(':');
                    String left;
                    String right;
                    if (index < 0) {
                        left = s;
                        right = "";
                    } else {
                        left = s.substring(0, index);
                        right = s.substring(index + 1);
                    }
                    menu.addItem(new ListItem(left, right, songUrls[i]));
                }
                break;
        }
        // 列表第一项：返回项
        menu.insertItem(new ListItem(Globals.texts[18], null, null, null, null, null, new ImageHolder(Resources.backIcon), null), 0);
        menu.setSelectedIndex(1);
    }

    private boolean hasSelection() {
        // The back item is recognised only by its title text, so any item titled like it is
        // treated as back.
        return this.menu.getItemCount() > 0 && !this.menu.getSelectedItem().getTitle().equals(Globals.texts[18]);
    }

    private void popHistory() {
        if (this.historyTop > 0) {
            this.menu.setSelectedIndex(this.history[--this.historyTop]);
            // Clears the popped slot so history holds no stale position above historyTop.
            this.history[this.historyTop] = 0;
        } else {
            this.historyTop = 0;
        }
    }

    private void startScroll(final boolean scrollForward) {
        Globals.fullRepaint = true;
        if (Globals.deviceType != 2) {
            // On device type 2 no copy is made, so paint shows only the new list sliding in.
            scrollMenu = new ListWidget(menu);
        }
        this.scrollOffset = 0;
        this.scrolling = true;
        this.scrollForward = scrollForward;
    }

    public final ListWidget getMenu() { return this.menu; }

    private void clearCounters() {
        frameCount = 0;
        lastCommand = 0;
        pendingCommand = 0;
        queuedCommand = 0;
        idleTicks = 0;
    }

    public final void loadAsync(boolean refresh) {
        if (refresh) {
            // Only a refresh shows the loading dialog; a plain load runs in the background without
            // changing state.
            state = -1;
        }
        loadThread = new Thread(new ConnectionTask(this, refresh));
        if (loadThread != null) {
            // 10 is Thread.MAX_PRIORITY.
            loadThread.setPriority(10);
            loadThread.start();
        }
    }

    public final boolean isReady() {
        boolean b;
        if (state == -2) {
            b = true;
        } else {
            b=false;
        }
        return b;
    }

    /**
     * 判断加载是否失败
     */
    public final boolean isFailed() {
        boolean b;
        if (state == -3) {
            b = true;
        } else {
            b=false;
        }
        return b;
    }

    static DataStore getDataStore(final ScreenController screenController) {
        return screenController.dataStore;
    }

    static void setLoaded(final ScreenController screenController, final boolean b) {
        screenController.loaded = b;
    }

    static void setState(final ScreenController screenController, final int newState) {
        screenController.state = newState;
    }

    static int getMode(final ScreenController screenController) {
        return screenController.mode;
    }

    static void setMenu(final ScreenController screenController, final ListWidget screenPort) {
        screenController.menu = screenPort;
    }

    static ListWidget getMenuOf(final ScreenController screenController) {
        return screenController.menu;
    }

    static void setHistory(final ScreenController screenController, final int[] array) {
        screenController.history = array;
    }

    static void resetHistoryTop(final ScreenController screenController, final int value) {
        // Always resets the stack to empty, whatever is passed in.
        screenController.historyTop = 0;
    }

    static void rebuildList(final ScreenController screenController, final int value) {
        // Builds the category list directly, bypassing setMode, so a slide starts while mode stays
        // unchanged.
        screenController.buildList(1);
    }

    static Thread getThread(final ScreenController screenController) {
        return screenController.loadThread;
    }
}

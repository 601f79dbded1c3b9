/*
 * Drives a paged menu from static tables that initPages builds once. Each page has a kind, a title
 * text id and a confirm target, and each entry cell has a kind, a text id and count, value and aux
 * numbers; slotCells and slotOffsets group the cells by page. Navigation calls such as enterState
 * and goBack only record a destination in curCode, curValue and curExtra and set pendingPhase.
 * tick, run each frame, then slides the old page out (phase 3), switches curItem and loads the
 * layout, slides the new page in (phase 2) and enables input (phase 1). Leaving a page writes cell
 * values back to GameScene and GameUtil through refreshSlot. Destination -2 closes the menu and
 * hands nextScreen to InputState or GameScene according to GameCanvas.gameState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * LevelEngine - 菜单页面管理器
 */
public final class LevelEngine {

    // =========== Static fields ===========
    /** 当前 slot / 菜单项 索引 */
    public static int curItem = -1;
    /** 当前选中子项的索引 */
    public static int curSub;
    /** 滚动偏移量 */
    public static int scrollTop;

    /** 待切换的页面索引 */
    public static int curCode;
    /** 待切换页面的选中子项 */
    public static int curValue;
    /** 待切换页面的滚动偏移 */
    public static int curExtra;

    /** 当前阶段 */
    public static byte phase;
    /** 目标阶段 */
    public static byte pendingPhase;

    /** 下一步动作 (传给 InputState/GameScene 的参数) */
    public static byte nextScreen;
    /** 页面切换动画帧计数 */
    public static int tickCount;

    // =========== Menu slot 数据表 ===========

    /** 各页面的类型 */
    public static byte[] itemKinds = new byte[27];

    /** 各页面的标题文字 id */
    public static short[] itemSprites = new short[27];
    /** 确认后进入的页面，-1=返回，-2=关闭菜单 */
    public static int[] itemTargets = new int[27];
    /** 各页面子项在 slotCells 中的起始偏移 */
    public static byte[] slotOffsets = new byte[27];

    // =========== 子项数据表 ===========

    /** 子项类型 */
    public static byte[] cellKinds = new byte[71];
    /** 子项文字 id */
    public static short[] cellSprites = new short[71];
    /**
     * Per-cell number whose meaning depends on cellKinds: the page to enter for kinds 0 and 1, a
     * text id for kind 10, the last drawNumber argument for kinds 2 and 3, the number of gauge
     * slots for kinds 6 and 8, the first shown line for kind 9, a 0/1 toggle for kind 7, or the
     * level number for kind 11.
     */
    public static int[] cellCounts = new int[71];
    /**
     * Per-cell value: a confirmation text id for kinds 0 and 1 (-1 means none), the shown number
     * or gauge step for kinds 2, 3, 6 and 8, and the total line count for kind 9; cellValues[14]
     * also holds the points spent by kind 8 upgrades.
     */
    public static int[] cellValues = new int[71];
    /**
     * Only kinds 2 and 3 read this when drawing: kind 2 treats it as a text id placed after the
     * value, and kind 3 as a second number drawn after text 156.
     */
    public static int[] cellAux = new int[71];

    /** 按页面顺序排列的子项索引 */
    public static byte[] slotCells = new byte[142];
    /** 当前 slotCells 已填充长度 */
    public static int slotCellTotal;

    // =========== 返回状态栈 ===========

    public static byte[] stackItems = new byte[8];
    /**
     * stackItems, stackSubs and stackExtras run in parallel: entry i holds the page, selected row
     * and scroll offset of one earlier page, narrowed to byte, with stackDepth entries in use and
     * at most 8.
     */
    public static byte[] stackSubs = new byte[8];
    public static byte[] stackExtras = new byte[8];
    /** 栈顶指针 */
    public static byte stackDepth;

    /** 底部左提示文字 id，-1=无 */
    public static int hintLeftSprite = -1;
    /** 底部右提示文字 id，-1=无 */
    public static int hintRightSprite = -1;
    /** 等待执行响应的子项索引，-1=无 */
    public static int pendingCell = -1;

    /** 子项 4 的三态设置值 */
    public static byte soundMode = 2;

    /** 关卡选择页的起始关卡 */
    public static int levelBase;

    /**
     * Background sheet for pages, drawn with frame panelFrame; loaded once in initPages.
     */
    public static ObjectPool panelSheet;
    /**
     * Icon sheet: frames 22 to 25 build value gauges, 31 is drawn above the rows and 32 below them
     * when more content exists, and 33 and 34 go left and right of a heading or setting.
     */
    public static ObjectPool iconSheet;

    // =========== 布局参数（由 loadLayout() 设置） ===========

    /** 布局类型（影响渲染逻辑） */
    public static int viewMode;
    /**
     * Rows drawn at once; the cursor methods and the scroll-arrow checks use it as the scroll
     * window.
     */
    public static int visibleRows;
    /** 子项行高 */
    public static int rowHeight;
    /** 标题相对 panelY 的 Y 偏移 */
    public static int topMargin;
    /** 子项在 slot 内的 Y 偏移 */
    public static int rowOffset;
    /** 面板顶部 Y */
    public static int panelY;
    /** 面板背景图帧索引，-1=不显示 */
    public static int panelFrame;
    /** slot 宽度 */
    public static int panelWidth;
    /** 切换动画的 X 偏移 */
    public static int slideOffset;

    // =========== 标志位 ===========

    public static boolean adPending;
    /**
     * Set when page 3 becomes the destination, after its sound stops; while it is set, choosing
     * full sound on cell 4 does not restart music, and several commands clear it.
     */
    public static boolean needReload;
    /**
     * Set by command 44 and cleared by command 0; it changes the results list built for page 5,
     * the text of cell 12 and the confirm route on page 5.
     */
    public static boolean bonusMode;
    /** 点数不足无法升级时置位 */
    public static boolean cellBlocked;

    // =========== 静态初始化 ===========

    public static final void initPages() {
        // Must run before defineItem: defineItem copies the previous page's offset, so with every
        // offset zero all pages start empty at index 0.
        clearCellSlots();
        panelSheet = ObjectPool.load(8);
        iconSheet = ObjectPool.load(16);

        // ---- 页面定义 ----
        defineItem(0, 5, -1, -1);
        // Arguments are kind, title text id and confirm target (-1 back, -2 close). The copied
        // offsets stay zero because no cells exist yet, so calling the ids out of order is
        // harmless.
        defineItem(1, 5, -1, -1);
        defineItem(2, 5, -1, -1);
        defineItem(3, 0, -1, -1);
        defineItem(17, 1, 27, -1);
        defineItem(5, 6, 6, -2);
        defineItem(7, 7, -1, -2);
        defineItem(8, 4, -1, -1);
        defineItem(9, 3, -1, -1);
        defineItem(10, 11, -1, -1);
        defineItem(12, 2, -1, -1);
        defineItem(13, 7, -1, -1);
        defineItem(14, 7, -1, -1);
        defineItem(18, 1, 28, -1);
        defineItem(15, 9, 26, 42);
        defineItem(19, 9, 30, -1);
        defineItem(20, 12, -1, -1);
        defineItem(21, 7, 31, -1);
        defineItem(22, 9, 49, 43);
        defineItem(23, 7, 34, -1);
        defineItem(25, 9, 70, -1);

        // ---- 子项定义 ----
        defineCell(0, 1, 35, 1, -1, 0);
        // Cells are numbered apart from pages; the arguments are kind, text id, count, value and
        // aux, read according to cellKinds as described at cellCounts.
        defineCell(1, 1, 36, -1, 37, 0);
        defineCell(2, 1, 38, -1, -1, 0);
        defineCell(3, 1, 39, 2, -1, 0);
        defineCell(6, 1, 43, -1, -1, 0);
        defineCell(7, 1, 44, -1, 45, 0);
        defineCell(4, 1, 40, -1, -1, 0);
        defineCell(5, 1, 41, -1, -1, 0);
        defineCell(8, 1, 47, 15, -1, 0);
        defineCell(9, 1, 48, -1, 49, 0);
        defineCell(10, 1, 50, -1, -1, 0);
        defineCell(42, 1, -1, -1, -1, 0);
        defineCell(43, 1, -1, -1, -1, 0);
        // Rows 13 to 20 are numeric result rows whose values updateCellStat fills from GameScene
        // each time their page is prepared.
        defineCell(13, 2, 52, 10, 0, -1);
        defineCell(14, 2, 53, 4, 0, -1);
        defineCell(15, 3, 54, 3, 0, 0);
        defineCell(16, 2, 55, 3, 0, -1);
        defineCell(17, 2, 56, 3, 0, -1);
        defineCell(18, 3, 57, 3, 0, 0);
        defineCell(19, 3, 58, 3, 0, 0);
        defineCell(20, 2, 59, 3, 0, -1);
        defineCell(22, 1, 51, 17, -1, 0);
        // Kind 10 cells open an information dialog whose text id is their count; runCommand then
        // copies their label text into the title of page 10.
        defineCell(23, 10, 195, 196, -1, 0);
        defineCell(24, 10, 197, 198, -1, 0);
        defineCell(25, 10, 199, 200, -1, 0);
        defineCell(26, 10, 201, 202, -1, 0);
        defineCell(27, 10, 203, 204, -1, 0);
        defineCell(28, 10, 205, 206, -1, 0);
        defineCell(29, 10, 207, 208, -1, 0);
        defineCell(30, 10, 209, 210, -1, 0);
        defineCell(31, 10, 342, 343, -1, 0);
        defineCell(32, 1, 135, -1, -1, 0);
        defineCell(33, 1, 134, -1, -1, 0);
        defineCell(34, 1, 136, -1, -1, 0);
        defineCell(11, 2, 153, 2, 0, -1);
        defineCell(12, 1, -1, -1, -1, 0);
        // Cell 21 is the scrolling text box shared by pages 9 and 10; openPromptDialog and
        // openInfoDialog overwrite its text id, first line and line count before each use.
        defineCell(21, 9, -1, 0, 0, -1);
        // Cells 35 to 39 are five-step upgrade gauges; updateCellStat loads their steps from
        // GameScene.player and applyCellEffect writes them back.
        defineCell(35, 8, 60, 5, 0, -1);
        defineCell(36, 8, 61, 5, 0, -1);
        defineCell(37, 8, 62, 5, 0, -1);
        defineCell(38, 8, 63, 5, 0, -1);
        defineCell(39, 8, 64, 5, 0, -1);
        defineCell(40, 1, 65, 12, -1, 0);
        defineCell(44, 1, 69, 20, -1, 0);
        defineCell(58, 1, 70, -1, 70, 0);

        // 关卡选择项
        for (int i = 0; i < 10; i++) {
            // The ten level rows share text 153; updateCellStat later sets each count to levelBase
            // plus its position plus one.
            defineCell(45 + i, 11, 153, 1 + i, -1, 0);
        }

        // 广告链接（仅当设置了 URL 时）
        try {
            // Reads the link URL from the application descriptor; any exception leaves the menu
            // without the link cell.
            GameCanvas.adUrl = Atlantis.sInstance.getAppProperty("NAMCO-AD-URL0");
            // Values under 4 characters count as absent, so both the cell definition and its slot
            // entry below are skipped.
            if (GameCanvas.adUrl != null && GameCanvas.adUrl.length() < 4) {
                GameCanvas.adUrl = null;
            }
            if (GameCanvas.adUrl != null) {
                defineCell(55, 1, 66, -1, 67, -1);
            }
        } catch (Exception e) {
            // ignore
        }

        // Cell 57 is a kind 12 row that the cursor steps over in handleInput.
        defineCell(57, 12, -1, -1, -1, 0);

        // ========== slot-子项关系表 ==========
        // slotCells[slotOffsets[i]+j] 为 slot i 的第 j 个子项索引

        addCellToSlot(0, 0);
        // addCellToSlot appends to the end of a page's range, so call order here is display order;
        // on the empty table, adding cell 0 to page 0 wrote slotCells[0] and raised
        // slotOffsets[1..26] to 1, so this call lands at index 1.
        addCellToSlot(0, 44);
        addCellToSlot(0, 3);
        addCellToSlot(0, 22);
        // Optional link row, present only when a usable URL was read above.
        if (GameCanvas.adUrl != null) {
            addCellToSlot(0, 55);
        }
        addCellToSlot(0, 8);

        addCellToSlot(1, 2);
        addCellToSlot(1, 1);

        addCellToSlot(2, 4);
        addCellToSlot(2, 5);

        addCellToSlot(3, 6);
        addCellToSlot(3, 7);
        addCellToSlot(3, 4);
        addCellToSlot(3, 5);
        addCellToSlot(3, 22);
        addCellToSlot(3, 9);

        // Page 17 lists nine kind 10 entries, each opening its own information dialog.
        addCellToSlot(17, 23);
        addCellToSlot(17, 24);
        addCellToSlot(17, 25);
        addCellToSlot(17, 26);
        addCellToSlot(17, 27);
        addCellToSlot(17, 28);
        addCellToSlot(17, 29);
        addCellToSlot(17, 30);
        addCellToSlot(17, 31);

        // Page 18 starts with the skipped row 57; applyItemEffect(18) raises the starting row to 1
        // so the cursor does not begin on it.
        addCellToSlot(18, 57);
        addCellToSlot(18, 34);
        addCellToSlot(18, 32);
        addCellToSlot(18, 33);

        // Initial result rows for page 5; applyItemEffect(5) rebuilds this list every time the
        // page becomes the destination.
        addCellToSlot(5, 13);
        addCellToSlot(5, 14);
        addCellToSlot(5, 15);
        addCellToSlot(5, 16);
        addCellToSlot(5, 17);

        addCellToSlot(7, 12);

        // Pages 9 and 10 each hold only the shared dialog cell 21.
        addCellToSlot(9, 21);

        addCellToSlot(10, 21);

        addCellToSlot(13, 4);

        addCellToSlot(14, 5);

        addCellToSlot(12, 35);
        addCellToSlot(12, 36);
        addCellToSlot(12, 37);
        addCellToSlot(12, 38);
        addCellToSlot(12, 39);

        for (int i = 0; i < 10; i++) {
            // Initial level list for page 20; applyItemEffect(20) rebuilds it to match levelBase
            // and GameScene.maxLevel.
            addCellToSlot(20, 45 + i);
        }

        // ========== 完成 ==========
        needReload = false;
        GameCanvas.collectGarbage();
    }

    /**
     * Empties the flat cell list by resetting its fill count and every page start; the cell
     * definitions themselves stay as they are.
     */
    private static void clearCellSlots() {
        slotCellTotal = 0;
        for (int i = 0; i < 27; i++) {
            slotOffsets[i] = 0;
        }
    }

    /**
     * Saves the page being left. enterState calls this after curCode holds the destination, so
     * curItem is still the old page. Nothing is pushed when the stack holds 8 entries, when no
     * page is open, or when the old page is already on top. Kind 4 pages and kind 7 pages other
     * than 7 are also left off the stack, unless the destination is page 13 or 14.
     */
    private static void pushState() {
        if (stackDepth >= 8) {
            return;
        }
        if (curItem == -1) {
            return;
        }
        if (curCode != 13 && curCode != 14) {
            if (itemKinds[curItem] == 4) {
                return;
            }
            if (itemKinds[curItem] == 7 && curItem != 7) {
                return;
            }
        }
        if (stackDepth - 1 >= 0 && curItem == stackItems[stackDepth - 1]) {
            return;
        }
        stackItems[stackDepth] = (byte) curItem;
        stackSubs[stackDepth] = (byte) curSub;
        stackExtras[stackDepth] = (byte) scrollTop;
        stackDepth++;
    }

    /**
     * Makes the newest stack entry the pending destination; curItem changes only when tick reaches
     * phase 2.
     */
    private static void popState() {
        if (stackDepth <= 0) {
            return;
        }
        stackDepth--;
        curCode = stackItems[stackDepth];
        curValue = stackSubs[stackDepth];
        curExtra = stackExtras[stackDepth];
    }

    // =========== 入口 ===========

    /**
     * 打开指定页面并清空返回栈
     */
    public static final void openPage(int state) {
        enterState(state);
        // Clearing after enterState drops whatever pushState just saved, so going back from the
        // opened page finds an empty stack.
        stackDepth = 0;
        // Overrides the phase 3 set by enterState, so no slide-out runs and the new page slides
        // straight in on the next tick.
        pendingPhase = 2;
        nextScreen = 0;
    }

    /**
     * Records a new destination. The old page's cell values are written back first, and curValue
     * and curExtra put the new page at its first row and top. applyItemEffect runs now, before the
     * slide-out, so it can rebuild the destination's cells and change curValue (pages 18 and 20)
     * before tick copies curValue into curSub. Passing -2 makes tick close the menu.
     */
    private static void enterState(int state) {
        if (curItem != -1) {
            refreshSlot(curItem);
        }
        curCode = state;
        curValue = 0;
        curExtra = 0;
        pendingPhase = 3;
        pushState();
        applyItemEffect(state);
        // Clearing keyState stops the later key checks in the current handleInput pass from acting
        // on the new destination.
        GameCanvas.keyState = 0;
    }

    /**
     * Returns to the previous page from the stack. With an empty stack during gameState 2, it
     * opens page 15 unless the stage type is 5, 8 or 9 or the current page is 0, 13 or 14. In
     * every other empty-stack case it sets destination -2, so tick closes the menu. The old page's
     * values are written back and a slide-out starts.
     */
    private static void goBack() {
        if (stackDepth <= 0) {
            if (GameCanvas.gameState == 2
                    && InputState.stageType != 9
                    && InputState.stageType != 5
                    && InputState.stageType != 8
                    && curItem != 13
                    && curItem != 14
                    && curItem != 0) {
                enterState(15);
            } else {
                curCode = -2;
                curValue = 0;
                curExtra = 0;
                nextScreen = 0;
            }
        } else {
            popState();
        }
        // pendingCell survives only when the page being left is 13 or 14, the pages that keys 1024
        // and 2048 jump to.
        if (curItem != 13 && curItem != 14) {
            pendingCell = -1;
        }
        pendingPhase = 3;
        if (curItem != -1) {
            refreshSlot(curItem);
        }
        GameCanvas.keyState = 0;
    }

    /**
     * 关闭菜单并把 nextScreen 交给当前场景处理。
     */
    private static void resetState() {
        curItem = -1;
        curSub = -1;
        scrollTop = -1;
        curCode = -1;
        curValue = -1;
        curExtra = -1;
        // Phase 0 gives tick nothing to do and makes handleInput return, and with curItem -1 paint
        // draws nothing, until openPage sets a phase again.
        phase = 0;
        stackDepth = 0;
        GameCanvas.keyState = 0;
        // For a gameState other than 2 or 3 the closing code in nextScreen is not delivered
        // anywhere.
        if (GameCanvas.gameState == 2) {
            InputState.onMenuClosed(nextScreen);
        } else if (GameCanvas.gameState == 3) {
            GameScene.onMenuClosed(nextScreen);
        }
    }

    // =========== 数据定义 ===========

    private static void defineItem(int id, int kind, int sprite, int target) {
        itemKinds[id] = (byte) kind;
        itemSprites[id] = (short) sprite;
        itemTargets[id] = target;
        // Copying the previous offset is right only while no cells exist, which is why initPages
        // calls this after clearCellSlots and before any addCellToSlot.
        slotOffsets[id] = id == 0 ? (byte) 0 : slotOffsets[id - 1];
    }

    private static void defineCell(int id, int kind, int sprite, int count, int value, int aux) {
        cellKinds[id] = (byte) kind;
        cellSprites[id] = (short) sprite;
        cellCounts[id] = count;
        cellValues[id] = value;
        cellAux[id] = aux;
    }

    private static void addCellToSlot(int slot, int cell) {
        // A page's range ends where the next page's begins, so slot + 1 must be a valid index of
        // slotOffsets, which limits slot to 25.
        byte insertAt = slotOffsets[slot + 1];
        // Shifts every later page's cells one place right to open a gap at insertAt.
        for (int pos = slotCellTotal; pos > insertAt; pos--) {
            slotCells[pos] = slotCells[pos - 1];
        }
        // Every later page now starts one index further on.
        for (int idx = slot + 1; idx < 27; idx++) {
            slotOffsets[idx]++;
        }
        slotCells[insertAt] = (byte) cell;
        slotCellTotal++;
    }

    /**
     * Deletes all of a page's cells and closes the gap. Example: page 5 spanning indexes 10 to 14
     * has 5 cells; the cells from 15 onward move down to 10, the total drops by 5, and pages 6
     * onward start 5 earlier. Page 5 is left empty at 10 for addCellToSlot to refill.
     */
    private static void removeSlotCells(int slot) {
        int removed = slotOffsets[slot + 1] - slotOffsets[slot];
        for (int idx = slotOffsets[slot]; idx + removed < slotCellTotal; idx++) {
            slotCells[idx] = slotCells[idx + removed];
        }
        slotCellTotal -= removed;
        for (int idx = slot + 1; idx < 27; idx++) {
            slotOffsets[idx] -= removed;
        }
    }

    // =========== 逻辑更新 ===========

    /**
     * 每帧更新页面切换状态。
     */
    public static final void tick() {
        // A requested phase takes effect here and restarts the frame count at 0. Entering phase 2
        // is the moment curItem, curSub and scrollTop take the recorded destination.
        if (pendingPhase != 0) {
            phase = pendingPhase;
            pendingPhase = 0;
            tickCount = 0;

            switch (phase) {
                case 2:
                    curItem = curCode;
                    curSub = curValue;
                    scrollTop = curExtra;
                    // -2 goes to resetState before any layout lookup or drawing uses it as a page
                    // index.
                    if (curItem == -2) {
                        resetState();
                        break;
                    } else {
                        loadLayout(curItem);
                    }
                    break;
            }
        }

        switch (phase) {
            case 1:
                slideOffset = 0;
                // Page 23 requests an exit from its third active frame onward.
                if (tickCount >= 3 && curItem == 23) {
                    GameCanvas.requestExit();
                }
                break;
            case 2:
                // The slide-in covers frames 0 to 5: slideOffset starts at SCREEN_W and drops by
                // SCREEN_W/5 per frame, so a width of 240 gives 240, 192, 144, 96, 48, 0. On frame
                // 6 the page becomes active and the hints are chosen.
                if (tickCount > 5) {
                    pendingPhase = 1;
                    if (curItem == 0 && InputState.returnToTitle) {
                        InputState.returnToTitle = false;
                        InputState.titleActive = false;
                    }
                    // hintLeftSprite and hintRightSprite are both the text drawn and the action id
                    // that handleInput dispatches on, so a new value here needs a matching branch
                    // there.
                    if (itemKinds[curItem] == 9) {
                        hintLeftSprite = 179;
                    } else if (curItem == 12) {
                        hintLeftSprite = 176;
                    } else if (itemKinds[curItem] == 6 && GameScene.gameMode != 7 || itemKinds[curItem] == 11 || curItem == 24 || curItem == 23) {
                        hintLeftSprite = -1;
                    } else {
                        hintLeftSprite = 172;
                    }
                    if (itemKinds[curItem] == 9) {
                        hintRightSprite = 180;
                    } else if (itemKinds[curItem] == 8 || itemKinds[curItem] == 7) {
                        hintRightSprite = -1;
                    } else if (curItem == 12 || itemKinds[curItem] == 6 && GameScene.gameMode == 7) {
                        hintRightSprite = 177;
                    } else if (curItem == 18) {
                        hintRightSprite = 183;
                    } else if (itemKinds[curItem] == 3) {
                        if (!GameScene.replayMode) {
                            hintRightSprite = 181;
                        } else {
                            hintRightSprite = -1;
                        }
                    } else if (itemKinds[curItem] != 6 || GameScene.gameMode != 7) {
                        hintRightSprite = 173;
                    }
                } else {
                    slideOffset = GameCanvas.SCREEN_W - tickCount * (GameCanvas.SCREEN_W / 5);
                }
                break;
            case 3:
                // With no page open there is nothing to slide out, so the count jumps past the
                // animation and phase 2 begins on the next frame.
                if (curItem == -1) {
                    tickCount = 6;
                }
                if (tickCount > 5) {
                    pendingPhase = 2;
                } else {
                    // The slide-out moves the page left by SCREEN_W/5 per frame over frames 0 to
                    // 5.
                    slideOffset = -tickCount * (GameCanvas.SCREEN_W / 5);
                }
                break;
        }
        tickCount++;
    }

    // =========== 输入 ===========

    public static final void handleInput() {
        // Input is read only while a page is active; keys pressed during slides are ignored.
        if (phase != 1 || curItem < 0) {
            return;
        }
        // The cell under the cursor is entry curSub of the current page's range.
        byte cell = slotCells[slotOffsets[curItem] + curSub];
        // On frames with keyJustPressed set, only a highlighted kind 9 text cell reacts.
        if (GameCanvas.keyJustPressed && cellKinds[cell] != 9) {
            return;
        }
        // Reset on each handled frame, so the upgrade page shows the refusal text only on the
        // frame a purchase fails.
        cellBlocked = false;
        // Bit 2: on pages of kind 3 or 11 it scrolls the single text cell; elsewhere it moves the
        // cursor back, repeating while it lands on kind 12 rows.
        if ((GameCanvas.keyState & 2) > 0) {
            tickCount = 0;
            if (itemKinds[curItem] != 3 && itemKinds[curItem] != 11) {
                moveCursorBack();
                if (cellKinds[slotCells[slotOffsets[curItem] + curSub]] == 12) {
                    while (cellKinds[slotCells[slotOffsets[curItem] + curSub]] == 12) {
                        moveCursorBack();
                    }
                }
                // On the level page the chosen level is the row's count minus one, so the row
                // showing 13 selects level 12.
                if (curItem == 20) {
                    GameScene.selectedLevel = cellCounts[slotCells[slotOffsets[curItem] + curSub]] - 1;
                }
            } else {
                retreatCell(cell);
            }
        }
        // Bit 8 works like bit 2 in the forward direction.
        if ((GameCanvas.keyState & 8) > 0) {
            tickCount = 0;
            if (itemKinds[curItem] != 3 && itemKinds[curItem] != 11) {
                moveCursorForward();
                if (cellKinds[slotCells[slotOffsets[curItem] + curSub]] == 12) {
                    while (cellKinds[slotCells[slotOffsets[curItem] + curSub]] == 12) {
                        moveCursorForward();
                    }
                }
                if (curItem == 20) {
                    GameScene.selectedLevel = cellCounts[slotCells[slotOffsets[curItem] + curSub]] - 1;
                }
            } else {
                advanceCell(cell);
            }
        }
        // Bit 16 on a kind 12 page shows the previous ten levels; applyItemEffect rebuilds the
        // list and sets curValue, which becomes the cursor so it stays on a listed row.
        if ((GameCanvas.keyState & 16) > 0) {
            tickCount = 0;
            if (itemKinds[curItem] == 12) {
                if (levelBase - 10 >= 0) {
                    levelBase -= 10;
                    applyItemEffect(curItem);
                    curSub = curValue;
                    GameScene.selectedLevel = cellCounts[slotCells[slotOffsets[curItem] + curSub]] - 1;
                }
            } else if (viewMode == 0) {
                retreatCell(cell);
            }
        }
        // Bit 4 moves forward ten levels only while levelBase + 10 stays within maxLevel, so
        // maxLevel 14 allows levelBase 10 but not 20.
        if ((GameCanvas.keyState & 4) > 0) {
            tickCount = 0;
            if (itemKinds[curItem] == 12) {
                if (levelBase + 10 <= GameScene.maxLevel) {
                    levelBase += 10;
                    applyItemEffect(curItem);
                    curSub = curValue;
                    GameScene.selectedLevel = cellCounts[slotCells[slotOffsets[curItem] + curSub]] - 1;
                }
            } else if (viewMode == 0) {
                advanceCell(cell);
            }
        }
        // Bit 1 or bit 4096 runs the left hint's action; with no left hint shown it does nothing.
        if ((GameCanvas.keyState & 1) > 0 || (GameCanvas.keyState & 4096) > 0) {
            tickCount = 0;
            if (hintLeftSprite != -1) {
                if (hintLeftSprite == 176) {
                    hintLeftSprite = hintRightSprite = -1;
                    goBack();
                } else if (hintLeftSprite == 179) {
                    if (curItem == 19) {
                        runCommand(7);
                    } else if (curItem == 25) {
                        runCommand(58);
                    } else {
                        activateCell(itemTargets[curItem]);
                    }
                } else if (hintLeftSprite == 172 || hintLeftSprite == 182) {
                    // The checks below run in order and the first match wins, so the page-specific
                    // cases must stay ahead of the generic kind checks.
                    if (curItem == 7 && GameScene.inProgress && GameScene.playType == 1) {
                        openPromptDialog(193);
                        stackDepth = 0;
                    } else if (bonusMode && curItem == 5 && GameScene.selectedLevel + 1 > GameScene.maxLevel && GameScene.selectedLevel != GameScene.LAST_LEVEL) {
                        enterState(21);
                        stackDepth = 0;
                    } else if (curItem == 21) {
                        activateCell(43);
                    } else if (itemKinds[curItem] == 4) {
                        activateCell(pendingCell);
                        pendingCell = -1;
                    } else if (itemKinds[curItem] == 1 || itemKinds[curItem] == 0
                            || itemKinds[curItem] == 5 || itemKinds[curItem] == 12) {
                        // Returning here skips the remaining key checks for this frame.
                        activateCell(cell);
                        return;
                    } else if (itemTargets[curItem] != -1) {
                        enterState(itemTargets[curItem]);
                    } else {
                        goBack();
                    }
                }
            }
        }
        // Bit 8192 runs the right hint's action.
        if ((GameCanvas.keyState & 8192) > 0) {
            tickCount = 0;
            if (hintRightSprite != -1) {
                if (hintRightSprite == 173) {
                    // Leaving page 3 this way clears needReload and reselects the music recorded
                    // in sgStateBeforeBg, as command 6 does.
                    if (curItem == 3) {
                        needReload = false;
                        nextScreen = 0;
                        GameUtil.stopMusic();
                        if (GameUtil.hasMusic(GameCanvas.sgStateBeforeBg) && (GameUtil.soundOn || GameUtil.musicOnly)) {
                            GameUtil.selectMusic(GameCanvas.sgStateBeforeBg);
                        }
                    }
                    goBack();
                } else if (hintRightSprite == 177) {
                    selectCell(9);
                } else if (hintRightSprite == 183) {
                    enterState(15);
                } else if (hintRightSprite == 180) {
                    if (curItem == 15 || curItem == 25 || curItem == 22) {
                        goBack();
                    } else if (curItem == 19) {
                        selectCell(9);
                    }
                } else if (hintRightSprite == 181) {
                    enterState(25);
                }
            }
        }
        // Bits 1024 and 2048 reach settings cells 4 and 5 from any page except 18, then show page
        // 13 or 14. Moving between those two pages only swaps curItem, with no slide and no stack
        // change.
        if ((GameCanvas.keyState & 1024) > 0 && curItem != 18) {
            tickCount = 0;
            // Steps on from the sound mode in force, which loaded settings may have changed.
            updateCellStat(4);
            // Cell 4 has no confirmation text and no target page, so activateCell goes straight to
            // runCommand(4), which steps soundMode by one modulo 3.
            activateCell(4);
            if (curItem == 14) {
                curItem = 13;
            } else if (curItem != 13) {
                enterState(13);
            }
        }
        if ((GameCanvas.keyState & 2048) > 0 && curItem != 18) {
            tickCount = 0;
            // Cell 5 likewise goes straight to runCommand(5), which flips vibration.
            activateCell(5);
            if (curItem == 13) {
                curItem = 14;
            } else if (curItem != 14) {
                enterState(14);
            }
        }
    }

    /**
     * Moves one row back. Layout 0 wraps from the first row to the last and scrolls so the last
     * row sits at the bottom: 6 rows with 5 visible give scrollTop 1. Layout 1 only scrolls, and
     * any other layout does nothing.
     */
    private static void moveCursorBack() {
        int count = slotOffsets[curItem + 1] - slotOffsets[curItem];
        switch (viewMode) {
            case 0: // 移动光标，循环到末尾
                if (--curSub < 0) {
                    curSub = count - 1;
                    scrollTop = count - visibleRows > 0 ? (count - visibleRows) : 0;
                }
                if (curSub < scrollTop) {
                    scrollTop = curSub;
                }
                break;
            case 1: // 只滚动内容
                if (scrollTop > 0) {
                    scrollTop--;
                }
                break;
        }
    }

    /**
     * Forward counterpart. Layout 0 wraps from the last row to row 0 with scrollTop 0, and
     * otherwise scrolls just enough to keep curSub in the bottom row. Layout 1 scrolls until the
     * last rows fill the window.
     */
    private static void moveCursorForward() {
        int count = slotOffsets[curItem + 1] - slotOffsets[curItem];
        switch (viewMode) {
            case 0: // 移动光标，循环到开头
                if (++curSub >= count) {
                    curSub = 0;
                    scrollTop = 0;
                }
                // With 5 visible rows and scrollTop 0, moving to row 5 sets scrollTop to 1.
                if (curSub >= scrollTop + visibleRows) {
                    scrollTop = curSub - visibleRows + 1;
                }
                break;
            case 1: // 只滚动内容
                if (scrollTop < count - visibleRows) {
                    scrollTop++;
                }
                break;
        }
    }

    /**
     * Runs a cell's confirm action, then its command. Kinds 0 and 1 with a confirmation text go
     * first through selectCell and page 8, then return without the command. When page 8 confirms,
     * pendingCell is set, so this check fails and the cell enters its target page, if any, before
     * runCommand. Cell 1, for example, shows text 37 on page 8 first and runs command 1 after
     * confirmation.
     */
    public static final void activateCell(int id) {
        switch (cellKinds[id]) {
        case 0:
        case 1:
            if (cellValues[id] != -1 && pendingCell == -1) {
                selectCell(id);
                return;
            }
            if (cellCounts[id] != -1) {
                enterState(cellCounts[id]);
            }
            break;
        case 7:
            // Kind 7 flips between 0 and 1.
            cellCounts[id] = (cellCounts[id] + 1) % 2;
            break;
        case 9:
            // A kind 9 text cell closes its dialog, except on kind 11 pages.
            if (itemKinds[curItem] != 11) {
                goBack();
            }
            break;
        case 10:
            if (cellCounts[id] != -1) {
                openInfoDialog(cellCounts[id]);
            }
            break;
        }
        // The command runs after any enterState above, so a command that sets destination -2
        // replaces the page just chosen, as command 0 can.
        runCommand(id);
    }

    /**
     * Raises the highlighted cell's value. Kind 6 steps up to cellCounts. Kind 8 buys the next
     * step with the points in cellValues[14]: from step 2 it costs upgradeCosts[2], and with too
     * few points nothing changes and cellBlocked is set. Kind 9 scrolls the text down, and kind 7
     * toggles.
     */
    private static void advanceCell(int id) {
        switch (cellKinds[id]) {
        case 6:
            if (cellValues[id] < cellCounts[id]) {
                cellValues[id]++;
            }
            break;
        case 8:
            if (cellValues[id] >= cellCounts[id]) {
                break;
            }
            if (cellValues[14] < GameScene.upgradeCosts[cellValues[id]]) {
                cellBlocked = true;
                break;
            }
            cellValues[14] -= GameScene.upgradeCosts[cellValues[id]];
            cellValues[id]++;
            break;
        case 9:
            int step = rowHeight / GameUtil.LINE_HEIGHT;
            if (cellCounts[id] < cellValues[id] - step) {
                cellCounts[id]++;
            }
            break;
        case 7:
            activateCell(id);
            break;
        }
        // Only the settings cells 4 and 5 run a command on these keys, so sound and vibration
        // change without a confirmation.
        if (id == 4 || id == 5) {
            runCommand(id);
        }
    }

    /**
     * Lowers the highlighted cell's value. Kind 8 refunds the cost of the step it drops back to:
     * going from step 3 to 2 refunds upgradeCosts[2], the amount advanceCell took for 2 to 3, so
     * points stay balanced.
     */
    private static void retreatCell(int id) {
        switch (cellKinds[id]) {
        case 6:
            if (cellValues[id] > 0) {
                cellValues[id]--;
            }
            break;
        case 8:
            if (cellValues[id] <= 0) {
                break;
            }
            cellValues[id]--;
            cellValues[14] += GameScene.upgradeCosts[cellValues[id]];
            break;
        case 9:
            if (cellCounts[id] > 0) {
                cellCounts[id]--;
            }
            break;
        case 7:
            activateCell(id);
            break;
        }
        // This increment plus the one in runCommand(4) moves soundMode two steps modulo 3, which
        // is one step backward: 2 becomes 1 and 0 becomes 2.
        if (id == 4) {
            soundMode++;
        }
        if (id == 4 || id == 5) {
            runCommand(id);
        }
    }

    /**
     * Shows confirmation page 8 for a cell, titled with the cell's value text. pendingCell keeps
     * the cell until page 8 confirms it or goBack clears it.
     */
    public static final void selectCell(int cell) {
        pendingCell = cell;
        itemSprites[8] = (short) cellValues[cell];
        enterState(8);
    }

    public static final void openPromptDialog(int id) {
        cellSprites[21] = (short) id;
        cellCounts[21] = 0;
        cellValues[21] = GameUtil.countLines(id, 175);
        enterState(9);
    }

    /**
     * Same setup as openPromptDialog, but the lines are measured at width 192 and page 10 opens.
     */
    private static void openInfoDialog(int id) {
        cellSprites[21] = (short) id;
        cellCounts[21] = 0;
        cellValues[21] = GameUtil.countLines(id, 192);
        enterState(10);
    }

    // =========== 渲染 ===========

    /**
     * 主渲染入口。
     */
    public static final void paint(Graphics graphics) {
        // Nothing is drawn while the menu is closed.
        if (curItem != -1) {
            paintPage(graphics, curItem);
        }
    }

    /**
     * Draws one page shifted by slideOffset: background, title, the window of rows starting at
     * scrollTop, and scroll arrows while the page is still. Kinds 5, 2 and 12 and page 7 add their
     * own parts.
     */
    private static void paintPage(Graphics graphics, int page) {
        int baseX = GameCanvas.SCREEN_W_HALF + slideOffset;
        int panelTop = panelY;
        if (panelFrame >= 0) {
            panelSheet.setFrame(panelFrame);
            panelSheet.draw(baseX - panelSheet.getFrameWidth() / 2, panelTop, graphics);
        }
        int total = slotOffsets[page + 1] - slotOffsets[page];
        // Short pages draw every row; 9 cells with 5 visible draw rows scrollTop to scrollTop + 4.
        int shown = total > visibleRows ? visibleRows : total;
        int first = slotOffsets[page] + scrollTop;
        int rowY = panelY + topMargin;
        int width = panelWidth;
        GameUtil.clearText();
        GameUtil.appendText(itemSprites[page]);
        GameUtil.drawTextBuffer(graphics, baseX, rowY, width, 1);
        int y = panelY + rowOffset;
        for (int row = 0; row < shown; row++) {
            paintCell(graphics, slotCells[first + row], baseX, y);
            y += rowHeight;
        }
        // Arrows are skipped during slides; frame 31 marks rows above the window and frame 32 rows
        // below it.
        if (phase != 2 && phase != 3) {
            if (scrollTop > 0) {
                int arrowY = panelY + rowOffset;
                iconSheet.setFrame(31);
                iconSheet.draw(baseX - iconSheet.getFrameWidth() / 2, arrowY - iconSheet.getFrameHeight() - 10, graphics);
            }
            if (scrollTop < total - visibleRows) {
                int arrowY = panelY + rowOffset + (visibleRows - 1) * rowHeight;
                iconSheet.setFrame(32);
                iconSheet.draw(baseX - iconSheet.getFrameWidth() / 2, arrowY + 10, graphics);
            }
        }
        // Kind 5 pages draw InputState.overlay over the whole screen after the rows.
        if (itemKinds[page] == 5) {
            if (InputState.overlay != null) {
                InputState.overlay.setFrame(0);
            }
            if (InputState.overlay != null) {
                InputState.overlay.draw(0, 0, graphics);
            }
        }
        // Upgrade page: the point total from cell 14, two column headings, and a description box
        // for the highlighted row (166 + curSub), or text 171 after a refused purchase. The box is
        // centred vertically from its measured line count.
        if (itemKinds[page] == 2) {
            int topY = panelY + topMargin;
            baseX -= panelWidth / 2;
            GameUtil.drawText(graphics, 8, baseX + 20, topY, 4);
            paintCell(graphics, 14, baseX + 115 + GameUtil.textWidth(cellSprites[14]) - 20, topY + 7);
            int barY = panelY + rowOffset - 17 - 7;
            GameUtil.drawText(graphics, 161, baseX + 75, barY, 4);
            GameUtil.drawText(graphics, 162, baseX + 115, barY, 4);
            int lineCount = GameUtil.countLines(166 + curSub, 160);
            int span = lineCount * GameUtil.LINE_HEIGHT;
            GameUtil.drawTextBox(graphics, cellBlocked ? 171 : 166 + curSub, 0, baseX + panelWidth / 2, panelY + 185 + 25 - span / 2, 160, 50, 1);
        }
        // Page 7 adds level cell 11 under the same playType and replay condition in which
        // applyItemEffect(7) refreshes it.
        if (page == 7 && (GameScene.playType == 0 || GameScene.replayMode)) {
            paintCell(graphics, 11, baseX + 7, panelY + topMargin + 7);
        }
        if (itemKinds[page] == 12) {
            int lineY = panelY + topMargin;
            // lastShown is the one-based number of the last level in the window: with levelBase 10
            // it is 15 when maxLevel is 14, and 20 when maxLevel is 30.
            int lastShown = GameScene.maxLevel < levelBase + 10 ? GameScene.maxLevel + 1 : levelBase + 10;
            GameUtil.clearText();
            GameUtil.appendText(153);
            // When the window holds more than one level, text 165 and a second number are added,
            // so the heading spans 11 to 15 in the example above.
            if (levelBase + 1 != lastShown) {
                GameUtil.appendText(165);
            }
            GameUtil.appendText(159);
            GameUtil.appendNumber(levelBase + 1);
            if (levelBase + 1 != lastShown) {
                GameUtil.appendText(157);
                GameUtil.appendNumber(lastShown);
            }
            GameUtil.appendText(164);
            GameUtil.appendNumber(111);
            GameUtil.drawTextBuffer(graphics, baseX, lineY, width, 1);
            // Arrows flank the heading when earlier or later groups of ten exist.
            if (levelBase > 0) {
                iconSheet.setFrame(33);
                iconSheet.draw(baseX - GameUtil.textBufferWidth() / 2 - iconSheet.getFrameWidth() - 10 + 2, lineY, graphics);
            }
            if (lastShown < GameScene.maxLevel + 1) {
                iconSheet.setFrame(34);
                iconSheet.draw(baseX + GameUtil.textBufferWidth() / 2 + 10 - 2, lineY, graphics);
            }
        }
    }

    /**
     * Draws one cell centred on x at row centre y. The highlight bar appears only in cursor layout
     * 0, behind the cell whose id matches the one under the cursor.
     */
    private static void paintCell(Graphics graphics, int id, int x, int y) {
        byte cell = slotCells[slotOffsets[curItem] + curSub];
        if (id == cell && viewMode == 0) {
            GameCanvas.clipToScreen(graphics);
            graphics.setColor(0xADBE7D);
            graphics.fillRect(x - panelWidth / 2, y - rowHeight / 2, panelWidth, rowHeight);
        }
        switch (cellKinds[id]) {
        case 2: {
            GameUtil.drawText(graphics, cellSprites[id], x, y - 7, 8);
            int valueX = x + 6;
            GameUtil.drawNumber(graphics, valueX, y - 8, cellValues[id], cellCounts[id]);
            // The following text starts past the number by 7 pixels per unit of cellCounts plus
            // two 6-pixel gaps, so a count of 4 puts it 40 pixels right of valueX.
            int auxX = valueX + (7 * cellCounts[id] + 6 + 6);
            GameUtil.drawText(graphics, cellAux[id], auxX, y - 7, 4);
            break;
        }
        case 3: {
            GameUtil.drawText(graphics, cellSprites[id], x, y - 7, 8);
            int valueX = x + 6;
            GameUtil.drawNumber(graphics, valueX, y - 8, cellValues[id], cellCounts[id]);
            int auxX = valueX + (7 * cellCounts[id] + 6 + 6);
            GameUtil.drawText(graphics, 156, auxX, y - 7, 4);
            GameUtil.drawNumber(graphics, auxX + (GameUtil.textWidth(156) + 6), y - 8, cellAux[id], cellCounts[id]);
            break;
        }
        // Kind 8 draws its label and cost from the panel's left edge, moves x to the gauge column
        // and falls through into the kind 6 gauge; the kind check below keeps the label from being
        // drawn twice.
        case 8:
            x -= panelWidth / 2;
            GameUtil.drawText(graphics, cellSprites[id], x + 5, y - 7, 4);
            x += 4;
            GameUtil.drawNumber(graphics, x + 75, y - 8, GameScene.upgradeCosts[cellValues[id]], 4);
            x -= 2;
            x += 115;
        case 6:
            if (cellKinds[id] != 8) {
                GameUtil.drawText(graphics, cellSprites[id], x - 6, y - 7, 8);
            }
            iconSheet.setFrame(25);
            iconSheet.draw(x, y - iconSheet.getFrameHeight() / 2, graphics);
            int dotX = x + iconSheet.getFrameWidth();
            // One slot is drawn per step up to cellCounts, using frame 23 for steps reached and 22
            // for the rest: value 2 of 5 draws two 23s and then three 22s.
            for (int k = 0; k < cellCounts[id]; k++) {
                iconSheet.setFrame(cellValues[id] > k ? 23 : 22);
                iconSheet.draw(dotX, y - iconSheet.getFrameHeight() / 2, graphics);
                dotX += iconSheet.getFrameWidth();
            }
            iconSheet.setFrame(24);
            iconSheet.draw(dotX, y - iconSheet.getFrameHeight() / 2, graphics);
            break;
        case 9:
            // The text box starts at line cellCounts, and the arrows use the same lines-per-row
            // limit as advanceCell to show whether text lies above or below.
            int step = rowHeight / GameUtil.LINE_HEIGHT;
            if (itemKinds[curItem] == 11 && cellValues[id] > step) {
                x -= 4;
            }
            // Text 343 is centred on x; every other text box is placed from the panel's left edge.
            if (cellSprites[id] == 343) {
                GameUtil.drawTextBox(graphics, cellSprites[id], cellCounts[id], x, y, panelWidth, rowHeight, 1);
            } else {
                GameUtil.drawTextBox(graphics, cellSprites[id], cellCounts[id], x - panelWidth / 2, y, panelWidth, rowHeight, 4);
            }
            if (cellCounts[id] > 0) {
                int barTop = panelY + rowOffset;
                iconSheet.setFrame(31);
                iconSheet.draw(x - iconSheet.getFrameWidth() / 2, barTop - iconSheet.getFrameHeight() / 2 - 10, graphics);
            }
            if (cellCounts[id] < cellValues[id] - step) {
                int barTop = panelY + rowOffset + rowHeight;
                iconSheet.setFrame(32);
                iconSheet.draw(x - iconSheet.getFrameWidth() / 2, barTop, graphics);
            }
            if (itemKinds[curItem] == 11 && cellValues[id] > step) {
                // 滚动条
                int barTop = panelY + rowOffset;
                GameCanvas.clipToScreen(graphics);
                graphics.setColor(0x888888);
                graphics.fillRect(x + panelWidth / 2, barTop - 1, 8, rowHeight + 1);
                graphics.setColor(0x2F4004);
                graphics.fillRect(x + panelWidth / 2, barTop, 7, rowHeight);
                int fillH = rowHeight * step / cellValues[id];
                int fillY = barTop + cellCounts[id] * (rowHeight - fillH) / (cellValues[id] - step);
                graphics.setColor(0xBBBBBB);
                graphics.fillRect(x + panelWidth / 2, fillY, 7, fillH);
                graphics.setColor(0xB7C886);
                graphics.fillRect(x + panelWidth / 2 + 1, fillY, 6, fillH - 1);
            }
            break;
        // A level row is drawn from text 153, text 159 and the level number held in cellCounts.
        case 11:
            GameUtil.clearText();
            GameUtil.appendText(cellSprites[id]);
            GameUtil.appendText(159);
            GameUtil.appendNumber(cellCounts[id]);
            GameUtil.drawTextLine(graphics, x, y - 7, 1);
            break;
        default:
            GameUtil.drawText(graphics, cellSprites[id], x, y - 7, 1);
            // Settings cells 4 and 5 get arrows on both sides while highlighted on a still page,
            // since left and right change them.
            if ((id == 4 || id == 5) && id == cell && viewMode == 0 && phase != 2 && phase != 3) {
                iconSheet.setFrame(33);
                iconSheet.draw(x - GameUtil.textWidth(cellSprites[id]) / 2 - iconSheet.getFrameWidth() / 2 - 10, y - iconSheet.getFrameHeight() / 2, graphics);
                iconSheet.setFrame(34);
                iconSheet.draw(x + GameUtil.textWidth(cellSprites[id]) / 2 - iconSheet.getFrameWidth() / 2 + 10, y - iconSheet.getFrameHeight() / 2, graphics);
            }
            break;
        }
    }

    /**
     * 绘制底部左右提示文字。
     */
    public static final void paintHints(Graphics graphics) {
        // Hints are hidden during slides; the left one sits at the bottom-left corner and the
        // right one is placed against the right edge.
        if (phase == 2 || phase == 3) {
            return;
        }
        if (hintLeftSprite != -1) {
            GameUtil.drawText(graphics, hintLeftSprite, 1, GameCanvas.SCREEN_H - 15 - 1, 0);
        }
        if (hintRightSprite != -1) {
            GameUtil.drawText(graphics, hintRightSprite, GameCanvas.SCREEN_W - 1, GameCanvas.SCREEN_H - 15 - 1, 8);
        }
    }

    // =========== 布局 ===========

    private static void loadLayout(int page) {
        // Sets drawing and scrolling values from the page kind. viewMode 0 moves a cursor row by
        // row, 1 only scrolls, and 2 matches neither branch of the cursor methods. Kinds without a
        // case keep the previous layout.
        switch (itemKinds[page]) {
            case 0:
                viewMode = 0;
                panelY = 50;
                panelFrame = 4;
                panelWidth = 134;
                rowHeight = 16;
                visibleRows = 6;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 1:
                viewMode = 0;
                panelY = 50;
                panelFrame = 2;
                panelWidth = 190;
                rowHeight = 16;
                visibleRows = 5;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 2:
                viewMode = 0;
                panelY = 0;
                panelFrame = 1;
                panelWidth = 186;
                rowHeight = 18;
                visibleRows = 5;
                rowOffset = 84;
                topMargin = 20;
                break;
            case 3:
                viewMode = 2;
                panelY = 50;
                panelFrame = 2;
                panelWidth = 175;
                rowHeight = 100;
                visibleRows = 1;
                rowOffset = 40;
                topMargin = 0;
                break;
            case 4:
                viewMode = 1;
                panelY = 50;
                panelFrame = 2;
                panelWidth = 190;
                rowHeight = 18;
                visibleRows = 1;
                rowOffset = 60;
                topMargin = 60;
                break;
            case 5:
                viewMode = 0;
                // Kind 5 has no background frame, spans the full screen width and sits lower on
                // the screen.
                panelY = 115;
                panelFrame = -1;
                panelWidth = GameCanvas.SCREEN_W;
                rowHeight = 16;
                visibleRows = 4;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 6:
                viewMode = 1;
                panelY = 50;
                panelFrame = 2;
                panelWidth = 190;
                rowHeight = 18;
                visibleRows = 5;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 7:
                viewMode = 1;
                panelY = 50;
                panelFrame = 0;
                panelWidth = 161;
                rowHeight = 18;
                visibleRows = 2;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 9:
                viewMode = 1;
                panelY = 50;
                panelFrame = 2;
                panelWidth = 190;
                rowHeight = 18;
                visibleRows = 1;
                rowOffset = 60;
                topMargin = 60;
                break;
            case 11:
                viewMode = 2;
                panelY = 0;
                panelFrame = 5;
                panelWidth = 192;
                rowHeight = 190;
                visibleRows = 1;
                rowOffset = 60;
                topMargin = 20;
                break;
            case 12:
                viewMode = 0;
                panelY = 0;
                panelFrame = 5;
                panelWidth = 210;
                rowHeight = 16;
                visibleRows = 10;
                rowOffset = 60;
                topMargin = 20;
                break;
        }
    }

    /**
     * Prepares a page when it becomes the destination or is paged. Some pages rebuild their cell
     * list or adjust curValue, then every cell on the page reloads its shown value through
     * updateCellStat.
     */
    private static void applyItemEffect(int id) {
        if (id < 0) {
            return;
        }
        switch (id) {
        case 3:
            if (GameUtil.musicOnly) {
                GameUtil.stopMusic();
            } else {
                GameUtil.stopSound();
            }
            needReload = true;
            break;
        case 5:
            // Page 5's list is rebuilt each time, with rows 18 to 20 replacing 15 to 17 when
            // playType is not 0 outside bonus mode.
            removeSlotCells(id);
            if (GameScene.playType != 0 && !bonusMode) {
                itemSprites[id] = 7;
                addCellToSlot(5, 13);
                addCellToSlot(5, 14);
                addCellToSlot(5, 18);
                addCellToSlot(5, 19);
                addCellToSlot(5, 20);
            } else {
                itemSprites[id] = 6;
                addCellToSlot(5, 13);
                addCellToSlot(5, 14);
                addCellToSlot(5, 15);
                addCellToSlot(5, 16);
                addCellToSlot(5, 17);
            }
            // Any gameMode other than 5 replaces whichever title was chosen above.
            if (GameScene.gameMode != 5) {
                itemSprites[id] = 160;
            }
            break;
        case 7:
            if (GameScene.playType != 0 && !GameScene.replayMode) {
                break;
            }
            updateCellStat(11);
            break;
        case 12:
            updateCellStat(14);
            break;
        case 18:
            // Page 18 starts on its second row, past kind 12 row 57 at the top.
            curValue++;
            break;
        case 20:
            removeSlotCells(id);
            // A maxLevel below 1 becomes 0, so with levelBase 0 the list holds a single row.
            if (GameScene.maxLevel < 1) {
                GameScene.maxLevel = 0;
            }
            if (GameScene.selectedLevel != 0 && GameScene.maxLevel != 0) {
                // Lists up to ten rows from levelBase without passing maxLevel: levelBase 10 with
                // maxLevel 14 adds cells 45 to 49. The cursor is then clamped to the last of them,
                // so curSub 7 becomes 4.
                for (int k = 0; k < 10 && levelBase + k <= GameScene.maxLevel; k++) {
                    addCellToSlot(20, 45 + k);
                }
                curValue = levelBase + curSub > GameScene.maxLevel ? GameScene.maxLevel - levelBase : curSub;
            } else {
                curValue = 0;
                for (int k = 0; k < 10 && levelBase + k <= GameScene.maxLevel; k++) {
                    addCellToSlot(20, 45 + k);
                }
            }
            break;
        }
        // Runs after any rebuild, so new level rows get their numbers.
        int count = slotOffsets[id + 1] - slotOffsets[id];
        for (int k = 0; k < count; k++) {
            updateCellStat(slotCells[slotOffsets[id] + k]);
        }
    }

    /**
     * Copies the current game or settings state into a cell's text or numbers. limit is the
     * selected level in replay mode and the highest level otherwise.
     */
    private static void updateCellStat(int id) {
        int limit = GameScene.replayMode ? GameScene.selectedLevel : GameScene.maxLevel;
        switch (id) {
        // soundOn is tested before musicOnly, so it wins when both are set.
        case 4:
            if (GameUtil.soundOn) {
                soundMode = 2;
            } else if (GameUtil.musicOnly) {
                soundMode = 1;
            } else {
                soundMode = 0;
            }
            if (soundMode == 2) {
                cellSprites[id] = 134;
            } else if (soundMode == 1) {
                cellSprites[id] = 135;
            } else {
                cellSprites[id] = 136;
            }
            break;
        case 5:
            cellSprites[id] = (short) (GameUtil.vibrationOn ? 41 : 42);
            break;
        case 11:
            // Level numbers up to 99 use two digits and larger ones three: limit 99 shows 100 with
            // 3 digits.
            cellCounts[id] = limit + 1 > 99 ? 3 : 2;
            cellValues[id] = limit + 1;
            break;
        case 12:
            if (bonusMode) {
                cellSprites[id] = (short) (211 + GameScene.selectedLevel);
            } else {
                cellSprites[id] = (short) (GameScene.playType == 0 ? 211 + limit : 133);
            }
            break;
        case 13:
            cellValues[id] = GameScene.score;
            break;
        case 14:
            cellValues[id] = GameScene.player.points;
            break;
        case 15:
        case 19:
            cellValues[id] = GameScene.foundCount;
            cellAux[id] = GameScene.targetCount;
            break;
        case 16:
            cellValues[id] = GameScene.stageBonus;
            break;
        case 17:
            cellValues[id] = GameScene.clearBonus;
            break;
        case 18:
            cellValues[id] = GameScene.treasureCount;
            cellAux[id] = GameScene.stageTable[GameScene.levelData[GameScene.maxLevel][3]][0] * 7;
            break;
        case 20:
            cellValues[id] = GameScene.totalBonus;
            break;
        case 35:
            cellValues[id] = GameScene.player.aimGuide;
            break;
        case 36:
            cellValues[id] = GameScene.player.shotSpeed;
            break;
        case 37:
            cellValues[id] = GameScene.player.spare;
            break;
        case 38:
            cellValues[id] = GameScene.player.hits;
            break;
        case 39:
            cellValues[id] = GameScene.player.extraTime;
            break;
        case 45: case 46: case 47: case 48: case 49:
        case 50: case 51: case 52: case 53: case 54:
            // Level rows show one-based numbers: cell 47 with levelBase 10 shows 13.
            cellCounts[id] = id - 45 + levelBase + 1;
            break;
        }
    }

    /**
     * Writes every cell of a page back to game state when the page is left, plus the point total
     * (cell 14) on kind 2 pages, where it is drawn but not listed. Settings are saved once if any
     * write reports a change.
     */
    private static void refreshSlot(int id) {
        int count = slotOffsets[id + 1] - slotOffsets[id];
        boolean changed = false;
        for (int k = 0; k < count; k++) {
            changed |= applyCellEffect(slotCells[slotOffsets[id] + k]);
        }
        if (itemKinds[id] == 2) {
            changed |= applyCellEffect(14);
        }
        if (changed) {
            GameUtil.saveSettings();
        }
    }

    /**
     * Applies one cell's value to game state and reports whether settings need saving. It reports
     * true for upgrade cells 35 to 39, and for points (14) only when gameMode is 5. Sound and
     * vibration apply their effect but report false.
     */
    private static boolean applyCellEffect(int id) {
        boolean changed = true;
        switch (id) {
        case 4:
            // Full sound restarts music only while needReload is clear. The tests pick a track by
            // link state, stage type and game mode in order, and no track starts when none
            // matches.
            if (soundMode == 2) {
                GameUtil.soundOn = true;
                GameUtil.musicOnly = false;
                if (!needReload) {
                    if (adPending) {
                        GameUtil.selectMusic(2);
                        GameUtil.startMusic();
                    } else if ((GameScene.stageId == 127 && InputState.stageType != 6) || InputState.stageType == 127 || InputState.stageType == 5) {
                        GameUtil.selectMusic(0);
                        GameUtil.startMusic();
                    } else if ((GameScene.gameMode == 3 || GameScene.gameMode == 4) && GameScene.playType == 0) {
                        GameUtil.selectMusic(1);
                        GameUtil.startMusic();
                    } else if (GameScene.gameMode == 3 && GameScene.playType == 1 && InputState.stageType != 127 && curItem != 0) {
                        GameUtil.selectMusic(3);
                        GameUtil.startMusic();
                    }
                }
            } else if (soundMode == 1) {
                GameUtil.soundOn = false;
                GameUtil.musicOnly = true;
                if (adPending) {
                    GameUtil.selectMusic(2);
                    GameUtil.startMusic();
                } else if ((GameScene.stageId == 127 && InputState.stageType != 6) || InputState.stageType == 127 || InputState.stageType == 5) {
                    GameUtil.selectMusic(0);
                    GameUtil.startMusic();
                }
            } else {
                GameUtil.soundOn = false;
                GameUtil.musicOnly = false;
                GameUtil.stopMusic();
            }
            changed = false;
            break;
        case 5:
            changed = false;
            break;
        case 14:
            GameScene.player.points = cellValues[id];
            if (GameScene.gameMode != 5) {
                changed = false;
            }
            break;
        case 35:
            GameScene.player.aimGuide = cellValues[id];
            break;
        case 36:
            GameScene.player.shotSpeed = cellValues[id];
            break;
        case 37:
            GameScene.player.spare = cellValues[id];
            break;
        case 38:
            GameScene.player.hits = cellValues[id];
            break;
        case 39:
            // 按新上限等比例缩放当前值
            if (GameScene.baseLimit > 0) {
                // The current value is rescaled in 8-bit fixed point from the old limit to the new
                // one: baseLimit 600, extraTime 1 to 2 and remaining 315 give 80640 / 630 = 128,
                // times 660 is 84480, shifted right by 8 gives 330.
                GameScene.remaining = (GameScene.remaining << 8) / (GameScene.baseLimit + GameScene.player.extraTime * 30) * (GameScene.baseLimit + cellValues[id] * 30) >> 8;
            }
            GameScene.player.extraTime = cellValues[id];
            break;
        default:
            changed = false;
            break;
        }
        return changed;
    }

    /**
     * Runs the command tied to a cell id after its confirmation or page change. A code stored in
     * nextScreen before enterState(-2) reaches the scene when tick closes the menu.
     */
    private static void runCommand(int id) {
        switch (id) {
        case 0:
            bonusMode = false;
            // With save data, plus either progress or a non-zero playType, nothing happens and the
            // page 1 entered by activateCell stays. Otherwise the destination becomes -2 and the
            // menu closes with code 1.
            if (GameUtil.hasSaveData() && (GameScene.maxLevel > 0 || GameScene.playType != 0)) {
                break;
            }
            nextScreen = 1;
            enterState(-2);
            break;
        case 1:
            nextScreen = 1;
            enterState(-2);
            break;
        case 2:
            nextScreen = 2;
            enterState(-2);
            break;
        case 4:
            // Steps 0 to 1 to 2 and back to 0, then applies the mode and relabels cell 4.
            soundMode = (byte) ((soundMode + 1) % 3);
            applyCellEffect(id);
            updateCellStat(id);
            break;
        case 5:
            GameUtil.vibrationOn = !GameUtil.vibrationOn;
            if (GameUtil.vibrationOn) {
                GameUtil.vibrate(200);
            }
            applyCellEffect(id);
            updateCellStat(id);
            break;
        case 6:
            needReload = false;
            nextScreen = 0;
            GameUtil.stopMusic();
            if (GameUtil.hasMusic(GameCanvas.sgStateBeforeBg) && (GameUtil.soundOn || GameUtil.musicOnly)) {
                GameUtil.selectMusic(GameCanvas.sgStateBeforeBg);
            }
            enterState(-2);
            break;
        case 7:
            needReload = false;
            nextScreen = 3;
            enterState(-2);
            GameUtil.stopMusic();
            break;
        case 9:
        case 43:
            nextScreen = 4;
            hintLeftSprite = hintRightSprite = -1;
            needReload = adPending = false;
            GameUtil.stopMusic();
            GameUtil.selectMusic(0);
            InputState.returnToTitle = true;
            enterState(-2);
            break;
        case 10:
            nextScreen = 5;
            enterState(-2);
            break;
        // Info entries copy their own label text into page 10's title, after activateCell has
        // already opened the dialog.
        case 23: itemSprites[10] = 195; break;
        case 24: itemSprites[10] = 197; break;
        case 25: itemSprites[10] = 199; break;
        case 26: itemSprites[10] = 201; break;
        case 27: itemSprites[10] = 203; break;
        case 28: itemSprites[10] = 205; break;
        case 29: itemSprites[10] = 207; break;
        case 30: itemSprites[10] = 209; break;
        case 31: itemSprites[10] = 342; break;
        // These choices set soundMode directly and apply it before the menu closes.
        case 32: soundMode = 1; applyCellEffect(4); enterState(-2); break;
        case 33: soundMode = 2; applyCellEffect(4); enterState(-2); break;
        case 34: soundMode = 0; applyCellEffect(4); enterState(-2); break;
        // Saves, then opens page 23, which requests an exit three frames after it becomes active.
        case 42:
            GameUtil.saveSettings();
            enterState(23);
            break;
        case 44:
            // Bonus mode starts level selection at level 0. activateCell has already entered page
            // 20, so the list is rebuilt here with levelBase 0 and the cursor on row 0.
            bonusMode = true;
            GameScene.selectedLevel = 0;
            levelBase = GameScene.selectedLevel / 10;
            curValue = GameScene.selectedLevel % 10;
            applyItemEffect(20);
            break;
        case 45: case 46: case 47: case 48: case 49:
        case 50: case 51: case 52: case 53: case 54:
            // Any level row closes the menu with code 6; the level comes from
            // GameScene.selectedLevel, which the cursor keys on page 20 keep in step.
            nextScreen = 6;
            enterState(-2);
            break;
        case 55:
            // Opens the URL through the platform and ends the application; exceptions are ignored,
            // leaving the menu on page 0.
            if (GameCanvas.adUrl != null) {
                enterState(0);
                try {
                    Atlantis.sInstance.platformRequest(GameCanvas.adUrl);
                    Thread.sleep(100L);
                    Atlantis.sInstance.destroyApp(true);
                    Atlantis.sInstance.notifyDestroyed();
                } catch (Exception ex) {
                }
            }
            break;
        case 58:
            // Resets progress, saves settings and restarts InputState.
            GameScene.resetProgress();
            GameUtil.saveSettings();
            InputState.restart();
            break;
        }
        // Clearing keyState stops the later key checks in the same handleInput pass.
        GameCanvas.keyState = 0;
    }
}

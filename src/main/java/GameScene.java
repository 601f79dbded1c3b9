/*
 * Runs one level of the ball game. start() only flags a load, and the next update() builds the
 * board and track from the level tables. After that, each play tick moves the launcher, walks its
 * shots through the board cells, pops groups, drops loose balls and checks for a clear or a fail.
 * The board is a grid of colours 0 to 5, items 21 and up, and EMPTY; it, the counters and the
 * timers are static state shared with the launcher, the menu pages and the settings code. Results
 * and pauses open menu pages, and onMenuClosed picks the next step from gameMode when a page
 * closes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game scene (game state 3): a board of 7 columns of balls above a track that the launcher
 * rides. gameMode: 6 intro, 3 play, 4 paused, 5 cleared, 7 failed, 127 no level.
 */
public final class GameScene {

    /**
     * One board cell is 22 pixels; a ball is drawn 20 wide, leaving a 1-pixel margin on each side.
     */
    public static final int CELL = 22;
    public static final int BALL = 20;
    public static final int ROWS = 16;
    /** Ceiling of the play area, below the score line. */
    public static final int TOP = 18;
    public static final int LAST_LEVEL = 110;
    public static final int EMPTY = -1;

    /** Per stage: board rows, then the track's piece kinds from left to right. */
    public static final int[][] stageTable = {
        { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 171, 169, 172, 0, 0, 0 },
        { 5, 0, 0, 173, 170, 174, 0, 171, 169, 172, 0, 0 },
        { 6, 0, 0, 171, 169, 172, 0, 173, 170, 174, 0, 0 },
    };
    /** Per level: colours, seconds, items placed, stage, type (0 normal, 1 bonus, 2 exact supply). */
    public static final int[][] levelData = new int[LAST_LEVEL + 1][];
    /** Points an upgrade costs at its current level; the last is only shown at the top level. */
    public static final int[] upgradeCosts = { 1, 2, 3, 4, 6, 0 };

    static {
        // Example for n = 9: 3 colours, 120 - 2 = 118 seconds, 2 items, stage 5 % 4 = 1, and type
        // 1 since 9 % 10 == 9. Colours reach 6 at n = 90.
        for (int n = 0; n <= LAST_LEVEL; n++) {
            // A bonus level shares its stage with the level after it, whose results it leads to.
            levelData[n] = new int[] { 3 + n / 30, 120 - n / 4, 1 + n % 4, (n + 1) / 2 % stageTable.length,
                    n % 10 == 9 ? 1 : n % 10 == 4 ? 2 : 0 };
        }
    }

    /**
     * Shots in flight, packed at the front; only the first spriteCount entries are live.
     */
    public static Sprite[] sprites = new Sprite[64];
    public static int spriteCount;
    public static Rope player = new Rope();
    public static Rope currentRope = player;
    /**
     * Colour balls on the board for each colour 0 to 5, rebuilt by recount after every shot
     * update.
     */
    public static int[] counts = new int[6];
    /** Exact supply: the kinds still to be dealt, with their total at 6. */
    public static int[] altCounts = new int[7];
    public static boolean useAltCounts;
    public static int mode;
    /** 4 loading, 0 intro, 3 play, 5 ended. */
    public static int levelState;
    public static int playType;
    public static int gameMode = 127;
    public static int stageId = 127;
    public static int maxLevel;
    public static int selectedLevel;
    /** The level loaded last: the one on screen, and the one whose results follow it. */
    public static int playedLevel;
    public static boolean replayMode;
    public static boolean inProgress;
    /**
     * Set by start(); the next update() does the load instead of a play tick.
     */
    public static int pendingLoad;
    public static int freezeTimer, bonusTimer, shieldTimer;
    public static int remaining, baseLimit, extraLives;
    public static int score, shotCount, actionCount, turnCount, tapCount;
    public static int foundCount, targetCount, treasureCount;
    public static int stageBonus, clearBonus, totalBonus;
    public static boolean shopShown;

    public static final int[][] board = new int[ROWS][7];
    public static int boardLeft, boardOffset;
    public static Track track;
    public static int trackTop;
    public static int frames;
    public static final ObjectPool balls = ObjectPool.load(2);

    static {
        player.rightSprite = new Sprite();
    }

    /**
     * Replay plays the level picked from the list; otherwise it plays the highest level reached.
     */
    public static int level() {
        return replayMode ? selectedLevel : maxLevel;
    }

    public static void start() {
        // Only flags the load, so the level is built on the next update() after the state switch.
        levelState = 4;
        pendingLoad = 1;
        GameCanvas.setState(3);
    }

    public static void leave() {
        inProgress = false;
        gameMode = 127;
        stageId = 127;
    }

    // =========== Loading ===========

    private static void loadLevel() {
        int level = playedLevel = level();
        int[] data = levelData[level];
        stageId = data[3];
        // Bonus levels set playType 1; exact-supply levels stay type 0 but switch on useAltCounts.
        playType = mode = data[4] == 1 ? 1 : 0;
        useAltCounts = data[4] == 2;
        baseLimit = data[1];
        // remaining counts seconds: the level's limit plus 30 for each extraTime upgrade, e.g. 120
        // + 2 * 30 = 180.
        remaining = baseLimit + player.extraTime * 30;
        extraLives = player.spare;
        score = shotCount = actionCount = turnCount = tapCount = 0;
        foundCount = treasureCount = boardOffset = frames = 0;
        freezeTimer = bonusTimer = shieldTimer = 0;
        shopShown = false;
        inProgress = true;
        // Centres the 154-pixel-wide board: 7 * 22 / 2 = 77 pixels left of the middle.
        boardLeft = GameCanvas.SCREEN_W_HALF - 7 * CELL / 2;
        // fillBoard reads playType, so it has to follow the line that sets it; the track is built
        // next because attach needs its start piece.
        fillBoard(level, data);
        Track start = buildTrack(stageTable[stageId]);
        // Shots left over from the last attempt are reset before the list is emptied.
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].reset();
        }
        spriteCount = 0;
        FloatingText.clearAll();
        player.attach(start, 90);
        player.update();
        // The level waits in intro mode 6 behind page 7; closing that page with 0 starts play in
        // onMenuClosed.
        levelState = 0;
        gameMode = 6;
        GameUtil.stopMusic();
        LevelEngine.openPage(7);
    }

    private static void fillBoard(int level, int[] data) {
        // Seeding with the level number deals the same board every time that level loads, so a
        // retry repeats it.
        Random random = new Random(level);
        int rows = stageTable[data[3]][0];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                // Rows past the stage's row count start empty. Bonus boards are all treasure: kind
                // 34 one time in four, 33 otherwise. Normal boards get random colours below the
                // level's colour count.
                board[r][c] = r >= rows ? EMPTY : playType == 1 ? 33 + (random.nextInt(4) == 0 ? 1 : 0) : random.nextInt(data[0]);
            }
        }
        targetCount = playType == 1 ? rows * 7 : data[2];
        // Only normal levels get items: random cells are drawn until data[2] colour cells have
        // become items 21 to 34.
        for (int placed = 0; placed < data[2] && playType == 0;) {
            int r = random.nextInt(rows);
            int c = random.nextInt(7);
            if (board[r][c] < 21) {
                board[r][c] = 21 + random.nextInt(14);
                placed++;
            }
        }
        recount();
        altCounts[6] = 0;
        for (int k = 0; k < 6; k++) {
            altCounts[k] = counts[k];
            altCounts[6] += counts[k];
        }
    }

    /** Chains the pieces left to right under the board and returns the flat piece nearest the middle. */
    private static Track buildTrack(int[] pieces) {
        // Positions are summed in 8-bit fixed point; each piece starts where the previous one
        // ended, advanced by six times its sampled end offset.
        Track last = null;
        int x = 0, y = 0;
        for (int i = 1; i < pieces.length; i++) {
            Track t = new Track();
            t.kind = pieces[i];
            t.length = t.kind >= 171 && t.kind <= 174 ? Track.ARC_LENGTH : Track.defaultLength();
            t.posX = x >> 8;
            t.posY = y >> 8;
            x += Track.sample(t.kind, t.length, 0) * 6;
            y += Track.sample(t.kind, t.length, 1) * 6;
            // next points back to the piece built before and prev forward to the one built after,
            // so last ends as the rightmost piece.
            t.next = last;
            if (last != null) {
                last.prev = t;
            }
            last = t;
        }
        // x >> 9 is half the track's width in pixels, so dx centres it; dy puts it 30 pixels above
        // the screen bottom.
        int dx = GameCanvas.SCREEN_W_HALF - (x >> 9);
        int dy = GameCanvas.SCREEN_H - 30;
        trackTop = GameCanvas.SCREEN_H;
        Track middle = last;
        // Walks back from the rightmost piece. i = (pieces - 1) / 2 picks a middle piece: 10
        // pieces give i = 5, the sixth from the right. track ends as the leftmost piece, where
        // render starts.
        for (int i = 0; last != null; last = last.next, i++) {
            last.posX += dx;
            last.posY += dy;
            trackTop = Math.min(trackTop, last.posY);
            if (i == (pieces.length - 1) / 2) {
                middle = last;
            }
            track = last;
        }
        // Moves rightward to the first flat piece (kind 0). In stage 1 this passes 171, 169 and
        // 172 to reach the flat piece after them.
        while (middle.kind != 0) {
            middle = middle.prev;
        }
        return middle;
    }

    // =========== Play ===========

    public static void prepare() {
        InputState.prepare();
    }

    public static void update() {
        if (pendingLoad != 0) {
            pendingLoad = 0;
            loadLevel();
            return;
        }
        FloatingText.updateAll();
        // Play steps run only in gameMode 3 with no menu page open; labels keep rising in the
        // other modes.
        if (gameMode != 3 || LevelEngine.curItem != -1) {
            return;
        }
        // Key bits 0x1000 and 0x2000 pause into page 3 and page 22, ending the tick there.
        if ((GameCanvas.keyState & 0x1000) != 0) {
            pause(3);
            return;
        }
        if ((GameCanvas.keyState & 0x2000) != 0) {
            pause(22);
            return;
        }
        // Power-up timers count ticks down to 0 and stay there.
        if (freezeTimer > 0) {
            freezeTimer--;
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        // 15 ticks of 66 ms make a second.
        if (++frames % 15 == 0) {
            remaining--;
        }
        currentRope.handleKeys();
        currentRope.update();
        updateShots();
        // checkEnd runs last, so it sees the board after this tick's pops and drops.
        checkEnd();
    }

    /** Meets the shots with the board, drops what no longer hangs and rotates the queue once all have landed. */
    public static void updateShots() {
        // Compacts the list in place: live counts the kept shots, and flying is true if any shot
        // still moves after its step.
        int live = 0;
        boolean flying = false;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.hasFlags(1024)) {
                moveShot(s);
                flying |= s.hasFlags(1024);
            }
            // Landed shots are reset to flags 0 and leave the list.
            if (s.flags != 0) {
                sprites[live++] = s;
            }
        }
        // Clears the tail so reset sprites are no longer referenced from the array.
        for (int i = live; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = live;
        dropLoose();
        recount();
        // The queue turns only when no shot flies and the launcher's left slot holds no ball (kind
        // -1).
        if (!flying && currentRope.leftSprite.kind == -1) {
            Rope.rotateQueue();
        }
    }

    /** Walks the shot's last step from its free start in 4-pixel steps: items are collected, lasers pop all they pass. */
    private static void moveShot(Sprite s) {
        // Velocity is in fixed point; y is negated because screen y grows downward. steps = speed
        // / 1024 + 1, so speed 2048 samples 4 points, from the previous spot (i = 3) to the
        // current one (i = 0).
        int vx = s.speed * GameUtil.cosine(s.angle) >> 8;
        int vy = -(s.speed * GameUtil.sine(s.angle) >> 8);
        int steps = s.speed / 1024 + 1;
        // freeRow stays -1 if the first sample already hits a ball; land then places nothing and
        // the shot is gone.
        int freeRow = -1, freeCol = 0;
        for (int i = steps; i >= 0; i--) {
            int x = (s.x - vx * i / steps) >> 8;
            // y stays in fixed point, measured from the board's top edge as it scrolls.
            int y = (s.y - vy * i / steps) - ((TOP + boardOffset) << 8);
            int col = GameUtil.clamp((x - boardLeft) / CELL, 0, 6);
            // Anything within half a cell of the top counts as the ceiling.
            if (y < (CELL / 2) << 8) {
                // The ceiling: lasers end, anything else lands in the top row.
                if (s.kind == 17) {
                    s.reset();
                } else {
                    land(s, 0, col, 0, col);
                }
                return;
            }
            // Rows below the last one are not tested; such a sample only becomes the free cell.
            int row = (y >> 8) / CELL;
            if (row < ROWS && board[row][col] != EMPTY) {
                // Items, and anything a laser touches, are cleared and the walk goes on; any other
                // ball stops the shot in the last free cell.
                if (board[row][col] >= 21 || s.kind == 17) {
                    clearCell(row, col, 10);
                } else {
                    land(s, freeRow, freeCol, row, col);
                    return;
                }
            }
            freeRow = row;
            freeCol = col;
        }
    }

    /**
     * A bomb (15) clears the cells round the one it hit; a colour-taker (16) takes the colour it hit;
     * a colour sticks in the free cell and pops 3 or more of its colour that touch.
     */
    private static void land(Sprite s, int row, int col, int hitRow, int hitCol) {
        // The kind is read before reset.
        int kind = s.kind;
        s.reset();
        if (kind == 15) {
            // clearCell ignores cells off the board, so a hit on an edge row or column needs no
            // bounds check here.
            for (int r = hitRow - 1; r <= hitRow + 1; r++) {
                for (int c = hitCol - 1; c <= hitCol + 1; c++) {
                    clearCell(r, c, 10);
                }
            }
            GameUtil.playSound(19);
        } else {
            if (kind == 16) {
                // Off the ceiling the hit cell may be empty, giving -1, which the check below
                // rejects.
                kind = board[hitRow][hitCol];
            }
            // Nothing is placed for a kind outside 0 to 5, a cell off the board, or an occupied
            // cell; these returns also skip the landing count below.
            if (kind < 0 || kind > 5 || row < 0 || row >= ROWS || board[row][col] != EMPTY) {
                return;
            }
            board[row][col] = kind;
            boolean[][] group = new boolean[ROWS][7];
            // Example: a red landing beside two touching reds floods 3 and pops all three for 30
            // points.
            if (flood(row, col, kind, group) >= 3) {
                clearMarked(group, true, 10);
                GameUtil.playSound(10);
            } else {
                GameUtil.playSound(11);
            }
        }
        // The board moves down a cell after every 8 + hits landings; with hits 2 that is each
        // tenth landing.
        if (++tapCount >= 8 + player.hits) {
            tapCount = 0;
            shift(boardOffset + CELL);
            GameUtil.playSound(15);
        }
    }

    /** Counts and marks the cells joined to r, c; colour -2 joins any ball. */
    private static int flood(int r, int c, int colour, boolean[][] mark) {
        // The marks keep a cell from being counted twice; recursion depth is bounded by the
        // board's 112 cells.
        if (r < 0 || r >= ROWS || c < 0 || c > 6 || mark[r][c] || board[r][c] == EMPTY
                || colour != -2 && board[r][c] != colour) {
            return 0;
        }
        mark[r][c] = true;
        return 1 + flood(r - 1, c, colour, mark) + flood(r + 1, c, colour, mark)
                + flood(r, c - 1, colour, mark) + flood(r, c + 1, colour, mark);
    }

    private static void clearMarked(boolean[][] mark, boolean marked, int points) {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                // marked picks which cells clear: true pops a flooded group, false clears
                // everything the flood did not reach.
                if (mark[r][c] == marked) {
                    clearCell(r, c, points);
                }
            }
        }
    }

    /** Balls no longer hanging from the top row fall. */
    private static void dropLoose() {
        // Flooding from each top cell with -2 marks every ball connected to the top row. The
        // unmarked rest fall for 20 points each, and items among them are still collected.
        boolean[][] hanging = new boolean[ROWS][7];
        for (int c = 0; c < 7; c++) {
            flood(0, c, -2, hanging);
        }
        clearMarked(hanging, false, 20);
    }

    /** Removes a ball for points; an item is collected through the launcher. */
    private static void clearCell(int r, int c, int points) {
        if (r < 0 || r >= ROWS || c < 0 || c > 6 || board[r][c] == EMPTY) {
            return;
        }
        int kind = board[r][c];
        board[r][c] = EMPTY;
        // Items score no points here. They raise foundCount, kinds 33 and up also raise
        // treasureCount, and the launcher applies the item.
        if (kind >= 21) {
            foundCount++;
            if (kind >= 33) {
                treasureCount++;
            }
            currentRope.performAction(kind);
        } else {
            score += points;
        }
    }

    private static void recount() {
        for (int k = 0; k < 6; k++) {
            counts[k] = 0;
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                // Items and empty cells are skipped; only colours 0 to 5 are counted.
                if (board[r][c] >= 0 && board[r][c] < 6) {
                    counts[board[r][c]]++;
                }
            }
        }
    }

    /** Sets the board's offset from its start, in pixels. */
    public static void shift(int offset) {
        boardOffset = offset;
    }

    private static void checkEnd() {
        int left = 0;
        int lowest = -1;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                if (board[r][c] != EMPTY) {
                    lowest = r;
                    // Normal levels count only colour balls, so leftover items do not block a
                    // clear; bonus levels count every treasure.
                    left += playType == 1 || board[r][c] < 6 ? 1 : 0;
                }
            }
        }
        // The clear test comes first, so emptying the board in the tick the time runs out still
        // counts as a clear. A fail comes when the lowest row's bottom edge passes 16 pixels above
        // the track: with TOP 18, offset 0 and lowest row 5, that edge is 18 + 6 * 22 = 150.
        if (left == 0 || playType == 1 && remaining <= 0) {
            clearLevel();
        } else if (remaining <= 0 || TOP + boardOffset + (lowest + 1) * CELL > trackTop - 16) {
            failLevel();
        }
    }

    private static void clearLevel() {
        gameMode = 5;
        levelState = 5;
        inProgress = false;
        // Example: 45 seconds left gives 450, plus 1000 on a normal level or 100 per treasure on a
        // bonus level.
        stageBonus = remaining > 0 ? remaining * 10 : 0;
        clearBonus = playType == 1 ? treasureCount * 100 : 1000;
        totalBonus = stageBonus + clearBonus;
        score += totalBonus;
        // Each clear earns one upgrade point.
        player.points++;
        // maxLevel moves only when the highest level reached is cleared, and never past
        // LAST_LEVEL; the save then keeps both the points and the progress.
        if (level() + 1 > maxLevel && level() < LAST_LEVEL) {
            maxLevel = level() + 1;
        }
        GameUtil.saveSettings();
        GameUtil.stopMusic();
        GameUtil.playSound(17);
        LevelEngine.openPage(5);
    }

    private static void failLevel() {
        GameUtil.stopMusic();
        GameUtil.playSound(18);
        if (extraLives > 0) {
            // loadLevel resets extraLives from player.spare, so the reduced count is kept aside
            // and put back after the reload.
            int lives = extraLives - 1;
            loadLevel();
            extraLives = lives;
            return;
        }
        gameMode = 7;
        levelState = 5;
        inProgress = false;
        LevelEngine.openPage(5);
    }

    /** Keeps the music number for the way back and opens a page over the paused game. */
    public static void pause(int page) {
        GameCanvas.sgStateBeforeBg = GameUtil.musicIndex;
        // gameMode 4 keeps update() out of the play steps until onMenuClosed sets 3 again.
        gameMode = 4;
        LevelEngine.openPage(page);
    }

    /** 0 goes on by gameMode, 3 retries the level, 4 goes back to the menu scene. */
    public static void onMenuClosed(int next) {
        switch (next) {
        case 0:
            // Leaving the intro gives 10 ticks of freeze and starts the level or bonus music;
            // leaving pause resumes play without restarting the music.
            if (gameMode == 6) {
                freezeTimer = 10;
                GameUtil.selectMusic(playType == 1 ? 3 : 1);
            }
            if (gameMode == 6 || gameMode == 4) {
                gameMode = 3;
                levelState = 3;
            } else if (gameMode == 5 && !shopShown) {
                shopShown = true;
                LevelEngine.openPage(12);
            } else if (gameMode == 5 && playedLevel < LAST_LEVEL) {
                if (replayMode) {
                    selectedLevel++;
                }
                start();
            } else if (gameMode == 5) {
                leave();
                GameCanvas.setState(2);
                InputState.onMenuClosed(0);
            } else if (gameMode == 7) {
                // After a fail, page 19 opens.
                LevelEngine.openPage(19);
            }
            break;
        case 3:
            start();
            break;
        case 4:
            leave();
            GameCanvas.setState(2);
            break;
        }
    }

    /** Points, upgrades and the level reached back to the start. */
    public static void resetProgress() {
        maxLevel = selectedLevel = playType = 0;
        player.points = player.aimGuide = player.shotSpeed = player.spare = player.hits = player.extraTime = 0;
    }

    // =========== Drawing ===========

    public static void render(Graphics g) {
        int w = GameCanvas.SCREEN_W;
        GameCanvas.clipToScreen(g);
        g.setColor(0x103050);
        g.fillRect(0, 0, w, GameCanvas.SCREEN_H);
        g.setColor(0x5080B0);
        // Border lines drawn just outside the 154-pixel board on both sides.
        g.drawLine(boardLeft - 1, TOP, boardLeft - 1, GameCanvas.SCREEN_H);
        g.drawLine(boardLeft + 7 * CELL, TOP, boardLeft + 7 * CELL, GameCanvas.SCREEN_H);
        g.setColor(0xD0B070);
        // Draws from the leftmost piece along prev, each segment ending where buildTrack placed
        // the next piece.
        for (Track t = track; t != null; t = t.prev) {
            g.drawLine(t.posX, t.posY, t.posX + (Track.sample(t.kind, t.length, 0) * 6 >> 8), t.posY + (Track.sample(t.kind, t.length, 1) * 6 >> 8));
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                if (board[r][c] != EMPTY) {
                    balls.setFrame(board[r][c]);
                    // (CELL - BALL) / 2 = 1 centres the 20-pixel ball in its 22-pixel cell; rows
                    // move down with boardOffset.
                    balls.draw(boardLeft + c * CELL + (CELL - BALL) / 2, TOP + boardOffset + r * CELL + (CELL - BALL) / 2, g);
                }
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].hasFlags(1024)) {
                sprites[i].paint(g);
            }
        }
        currentRope.render(g);
        FloatingText.paintAll(g);
        GameCanvas.clipToScreen(g);
        g.setColor(0xC8D0D8);
        // The score bar is filled after the board, so balls near the ceiling are covered by it.
        g.fillRect(0, 0, w, TOP);
        // Score is drawn as 6 digits at the left and seconds as 3 in the middle. The level is
        // shown one-based at the right, where anchor 8 is Graphics.RIGHT.
        GameUtil.drawNumber(g, 2, 2, score, 6);
        GameUtil.drawNumber(g, GameCanvas.SCREEN_W_HALF - 10, 2, remaining, 3);
        GameUtil.clearText();
        GameUtil.appendText(153);
        GameUtil.appendText(159);
        GameUtil.appendNumber(playedLevel + 1);
        GameUtil.drawTextLine(g, w - 2, 2, 8);
        // An open menu page is painted last, over the whole scene.
        if (LevelEngine.curItem != -1) {
            LevelEngine.paint(g);
            LevelEngine.paintHints(g);
        }
    }
}

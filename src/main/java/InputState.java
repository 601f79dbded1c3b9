import javax.microedition.lcdui.Graphics;

/**
 * The menu scene (game state 2): the title and the menu pages that LevelEngine runs. stageType is
 * 127 on the title, 5 in the menu and 6 while a game starts.
 */
public final class InputState {

    public static int stageType = 127;
    public static int pendingLoad = 0;
    public static ObjectPool overlay;
    /** A game quit to the title comes back to page 0 straight away. */
    public static boolean returnToTitle;
    public static boolean titleActive;

    public static void init() {
        LevelEngine.initPages();
        GameUtil.loadSettings();
        GameUtil.loadMedia();
        overlay = ObjectPool.load(0);
        if (GameUtil.hasSaveData()) {
            onMenuClosed(0);
        } else {
            // First start: the sound choice.
            stageType = 5;
            LevelEngine.openPage(18);
        }
    }

    public static void update() {
        boolean newKey = GameCanvas.keyState != 0 && !GameCanvas.keyJustPressed;
        if (stageType == 127 && newKey || returnToTitle && LevelEngine.curItem == -1 && LevelEngine.pendingPhase == 0) {
            stageType = 5;
            titleActive = false;
            LevelEngine.openPage(0);
        }
    }

    public static void prepare() {
        LevelEngine.tick();
        LevelEngine.handleInput();
    }

    public static void render(int type, Graphics g) {
        GameCanvas.clipToScreen(g);
        g.setColor(0x3060A0);
        g.fillRect(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        if (type == 127) {
            overlay.setFrame(0);
            overlay.draw(0, 0, g);
            g.setColor(0xFFFFFF);
            int y = GameCanvas.SCREEN_H_HALF;
            g.drawString(Atlantis.sAppName, GameCanvas.SCREEN_W_HALF, y, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Atlantis.sAppVersion, GameCanvas.SCREEN_W_HALF, y + 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Atlantis.sInstance.getSAppDate(), GameCanvas.SCREEN_W_HALF, y + 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (LevelEngine.curItem != -1) {
            LevelEngine.paint(g);
            LevelEngine.paintHints(g);
        }
    }

    /** 0 shows the title; 1 starts a new game, 2 continues, 6 replays the level chosen on page 20. */
    public static void onMenuClosed(int next) {
        switch (next) {
        case 0:
            stageType = 127;
            titleActive = true;
            GameUtil.selectMusic(0);
            break;
        case 1:
            GameScene.maxLevel = 0;
            GameScene.playType = 0;
        case 2:
        case 6:
            GameScene.replayMode = next == 6;
            stageType = 6;
            GameScene.start();
            break;
        }
    }

    /** Starts the menu scene again after progress is reset. */
    public static void restart() {
        LevelEngine.curItem = -1;
        GameScene.leave();
        GameCanvas.setState(1);
    }
}

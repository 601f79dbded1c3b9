import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/** Starts a MIDlet in the headless emulator, presses keys and waits for the game to get somewhere. */
public final class Phone {

    public interface Condition {
        boolean holds();
    }

    /** A MIDlet that does nothing, so rule tests run the game's classes with no loop thread beside them. */
    public static final class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static void start(String midlet) {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", midlet,
                "--propertiesjad", "Atlantis.jad" });
    }

    /** Starts the idle MIDlet and loads level n as the game scene does, its intro page still pending. */
    public static void idleLevel(int n) {
        start("Phone$Idle");
        GameCanvas.SCREEN_W = 240;
        GameCanvas.SCREEN_W_HALF = 120;
        GameCanvas.SCREEN_WFP_HALF = 120 << 8;
        GameCanvas.SCREEN_H = 320;
        LevelEngine.initPages();
        GameScene.maxLevel = n;
        GameScene.replayMode = false;
        GameScene.start();
        GameScene.update();
        GameScene.gameMode = 3;
        GameScene.levelState = 3;
    }

    public static boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /** Waits until the menu page is open and idle, then presses and releases the key. */
    public static void press(final int page, int keyCode) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return LevelEngine.curItem == page && LevelEngine.phase == 1 && LevelEngine.pendingPhase == 0;
            }
        });
        press(keyCode);
    }

    public static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static Condition page(final int page) {
        return new Condition() {
            public boolean holds() {
                return LevelEngine.curItem == page && LevelEngine.phase == 1;
            }
        };
    }
}

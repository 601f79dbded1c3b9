/*
 * Loads level 0 before each test, then checks InputState. init must open sound page 18 until
 * settings are saved, then show the title. The star key on page 0 must step on from the saved
 * sound mode. Closing the menu with 2, 6 and 1 must each lead through GameScene to the intro page
 * of the matching level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu scene: where a start leads, and which level each way into the game loads. */
public class MenuSceneTest {

    @Before
    public void phone() {
        Phone.idleLevel(0);
    }

    @Test
    public void startOpensTheSoundPageUntilSettingsAreSaved() {
        // With no saved settings, init opens page 18; once settings are saved, init calls
        // onMenuClosed(0), which opens no page.
        InputState.init();
        assertEquals(18, LevelEngine.curCode);
        GameUtil.saveSettings();
        LevelEngine.curCode = -1;
        InputState.init();
        assertEquals(127, InputState.stageType);
        assertEquals(-1, LevelEngine.curCode);
    }

    @Test
    public void theStarKeyStepsOnFromTheSoundModeLoadedAtStart() {
        // Off is saved, then soundOn is set true only in memory, so the step must start from the
        // loaded mode: off steps on to music only.
        GameUtil.soundOn = false;
        GameUtil.musicOnly = false;
        GameUtil.saveSettings();
        GameUtil.soundOn = true;
        InputState.init();
        LevelEngine.openPage(0);
        for (int i = 0; i < 9; i++) {
            LevelEngine.tick();
        }
        GameCanvas.keyJustPressed = false;
        GameCanvas.keyState = 1024;
        LevelEngine.handleInput();
        assertTrue("off steps on to music only", GameUtil.musicOnly && !GameUtil.soundOn);
    }

    /**
     * Every way into the game asks for state 3 and level state 4, and its first update reaches
     * mode 6 with intro page 7.
     */
    private static void closeMenu(int next) {
        InputState.onMenuClosed(next);
        assertEquals(3, GameCanvas.nextState);
        assertEquals(4, GameScene.levelState);
        GameScene.update();
        assertEquals(6, GameScene.gameMode);
        assertEquals(7, LevelEngine.curCode);
    }

    @Test
    public void newGameContinueAndLevelSelectLoadTheirLevels() {
        // maxLevel 5 and selectedLevel 2 differ, so each close shows which one it loads. Continue
        // loads 5 and replay loads 2. New game sets maxLevel back to 0 and loads level 0.
        GameScene.maxLevel = 5;
        GameScene.selectedLevel = 2;
        closeMenu(2);
        assertEquals(5, GameScene.level());
        assertEquals(GameScene.levelData[5][3], GameScene.stageId);
        closeMenu(6);
        assertTrue(GameScene.replayMode);
        assertEquals(2, GameScene.level());
        closeMenu(1);
        assertEquals(0, GameScene.maxLevel);
        assertEquals(0, GameScene.level());
    }
}

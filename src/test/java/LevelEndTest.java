/*
 * Each test loads a level with Phone.idleLevel and then calls GameScene.update and onMenuClosed by
 * hand to follow how the level ends. It covers clearing through results, shop and next level, and
 * the last level back to the title. It also covers a spare life against failing, bonus and
 * exact-supply levels, reset on page 25, and pausing when the canvas is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** How a level ends: results, shop, next level, spare lives, retry, bonus and exact-supply levels. */
public class LevelEndTest {

    /**
     * Leaves only cell 0,0 with keep, so the board holds at most one ball, and none when keep is
     * -1.
     */
    private static void emptyBoard(int keep) {
        for (int r = 0; r < GameScene.ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                GameScene.board[r][c] = r == 0 && c == 0 ? keep : -1;
            }
        }
    }

    @Test
    public void clearingShowsResultsThenTheShopThenTheNextLevel() {
        Phone.idleLevel(0);
        // 50 remaining is expected to show as a stage bonus of 500. The level clears with value 25
        // still in cell 0,0.
        GameScene.remaining = 50;
        emptyBoard(25);
        GameScene.update();
        assertEquals(5, GameScene.gameMode);
        assertEquals(5, LevelEngine.curCode);
        assertEquals(500, GameScene.stageBonus);
        assertEquals(1, GameScene.player.points);
        assertEquals(1, GameScene.maxLevel);
        // Rendering builds the score line in textBuffer, so the check reads what that draw left:
        // text 153, text 159 and level number 1.
        GameScene.render(Image.createImage(240, 320).getGraphics());
        assertEquals("the score line names the level cleared", GameUtil.text(153) + GameUtil.text(159) + 1,
                GameUtil.textBuffer.toString());
        // The first close moves on to page 12, the second to the next level; update then reaches
        // mode 6 on level 1 with page 7 open.
        GameScene.onMenuClosed(0);
        assertEquals(12, LevelEngine.curCode);
        GameScene.onMenuClosed(0);
        GameScene.update();
        assertEquals(6, GameScene.gameMode);
        assertEquals(1, GameScene.level());
        assertEquals(7, LevelEngine.curCode);
    }

    @Test
    public void theLastLevelFollowsTheOneBeforeItAndThenTheTitle() {
        // Starting one short of LAST_LEVEL, clearing and two closes lead into the last level.
        // Clearing that one too sets mode 127 and asks GameCanvas for state 2, the menu scene.
        Phone.idleLevel(GameScene.LAST_LEVEL - 1);
        emptyBoard(-1);
        GameScene.update();
        GameScene.onMenuClosed(0);
        GameScene.onMenuClosed(0);
        GameScene.update();
        assertEquals(6, GameScene.gameMode);
        assertEquals(GameScene.LAST_LEVEL, GameScene.level());
        // Mode 3 is set again by hand, as idleLevel does, so update treats the level as in play.
        GameScene.gameMode = 3;
        emptyBoard(-1);
        GameScene.update();
        GameScene.onMenuClosed(0);
        GameScene.onMenuClosed(0);
        assertEquals(127, GameScene.gameMode);
        assertEquals(2, GameCanvas.nextState);
    }

    @Test
    public void aSpareLifeRestartsTheLevelAndWithoutOneItFails() {
        Phone.idleLevel(0);
        // With remaining at 0 the level is lost; the one spare life is used up and the level
        // starts over in mode 6.
        GameScene.extraLives = 1;
        GameScene.remaining = 0;
        GameScene.update();
        assertEquals("restarted", 6, GameScene.gameMode);
        assertEquals(0, GameScene.extraLives);
        GameScene.gameMode = 3;
        // Moving the board down by ROWS cells ends the level again; with no spare life left,
        // update reaches mode 7 and page 5.
        GameScene.shift(GameScene.ROWS * GameScene.CELL);
        GameScene.update();
        assertEquals(7, GameScene.gameMode);
        assertEquals(5, LevelEngine.curCode);
        GameScene.onMenuClosed(0);
        assertEquals(19, LevelEngine.curCode);
        // Closing with 3 retries: mode 6 again, board offset back to 0, and maxLevel still 0.
        GameScene.onMenuClosed(3);
        GameScene.update();
        assertEquals(6, GameScene.gameMode);
        assertEquals(0, GameScene.boardOffset);
        assertEquals(0, GameScene.maxLevel);
    }

    @Test
    public void aBonusLevelLoadsLasersAndEndsWhenTheTreasureIsGone() {
        // Level 9 is a bonus level: play type 1, both queued balls are lasers, and the treasure
        // count is seven times the stage's first table value.
        Phone.idleLevel(9);
        assertEquals(1, GameScene.playType);
        assertEquals(17, GameScene.currentRope.leftSprite.kind);
        assertEquals(17, GameScene.currentRope.rightSprite.kind);
        int treasure = GameScene.targetCount;
        assertEquals(GameScene.stageTable[GameScene.stageId][0] * 7, treasure);
        for (int c = 0; c < 7; c++) {
            // One laser per column, 11 pixels into each cell at speed 3584; 30 ticks let them all
            // finish before update checks the level.
            Sprite.spawn(17, GameScene.spriteCount, 1024, (GameScene.boardLeft + c * GameScene.CELL + 11) << 8, 250 << 8, 2, 3584, 0, 90, true);
        }
        for (int tick = 0; tick < 30; tick++) {
            Sprite.updateAll();
            GameScene.updateShots();
        }
        GameScene.update();
        assertEquals(5, GameScene.gameMode);
        assertEquals(treasure, GameScene.treasureCount);
        // Each treasure is worth 100 in clearBonus.
        assertEquals(treasure * 100, GameScene.clearBonus);
    }

    @Test
    public void anExactSupplyLevelDealsOnlyWhatTheBoardHolds() {
        // Level 4 deals from altCounts. Each pick must be a kind the board held at the start, and
        // while two or more kinds remain in supply, each deal must take one from its count.
        Phone.idleLevel(4);
        assertTrue(GameScene.useAltCounts);
        int[] onBoard = new int[6];
        System.arraycopy(GameScene.counts, 0, onBoard, 0, 6);
        for (int i = 0; i < 100; i++) {
            int kinds = 0;
            for (int k = 0; k < 6; k++) {
                kinds += GameScene.altCounts[k] > 0 ? 1 : 0;
            }
            int[] before = new int[6];
            System.arraycopy(GameScene.altCounts, 0, before, 0, 6);
            int kind = Rope.pickNextKind();
            // Each pick goes into the right slot before the next round, so every round starts from
            // the state the last deal left.
            GameScene.currentRope.rightSprite.kind = kind;
            assertTrue("dealt a kind the board does not hold", onBoard[kind] > 0);
            if (kinds >= 2) {
                assertEquals("each deal takes one from the supply", before[kind] - 1, GameScene.altCounts[kind]);
            }
        }
    }

    @Test
    public void resetOnPage25TakesProgressBackAndRestartsTheMenuScene() {
        // Nine ticks let page 25 finish opening before key 1 is handled. The reset clears
        // maxLevel, shotSpeed and points and asks for state 1, as InputState.restart does.
        Phone.idleLevel(30);
        GameScene.player.shotSpeed = 3;
        GameScene.player.points = 8;
        LevelEngine.openPage(25);
        for (int i = 0; i < 9; i++) {
            LevelEngine.tick();
        }
        GameCanvas.keyState = 1;
        GameCanvas.keyJustPressed = false;
        LevelEngine.handleInput();
        assertEquals(0, GameScene.maxLevel);
        assertEquals(0, GameScene.player.shotSpeed);
        assertEquals(0, GameScene.player.points);
        assertEquals(1, GameCanvas.nextState);
        // Loading again shows that the reset was saved as well.
        GameUtil.loadSettings();
        assertEquals(0, GameScene.player.shotSpeed);
    }

    @Test
    public void hidingTheMidletPausesPlay() {
        Phone.idleLevel(0);
        // With gameState 3, hideNotify pauses play: mode 4, page 3, and sgStateBeforeBg set to 1.
        GameCanvas.gameState = 3;
        GameUtil.musicIndex = 1;
        new GameCanvas().hideNotify();
        assertEquals(4, GameScene.gameMode);
        assertEquals(3, LevelEngine.curCode);
        assertEquals(1, GameCanvas.sgStateBeforeBg);
        // musicIndex is cleared before showNotify, so getting 1 back shows that the track came
        // from what hideNotify kept.
        GameUtil.musicIndex = -1;
        GameUtil.soundOn = true;
        new GameCanvas().showNotify();
        assertEquals(1, GameUtil.musicIndex);
    }
}

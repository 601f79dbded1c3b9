import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Shots against the board: sticking, popping, dropping, the special shots, items and the descent. */
public class BoardTest {

    @Before
    public void level() {
        Phone.idleLevel(0);
        GameUtil.soundOn = false;
        for (int r = 0; r < GameScene.ROWS; r++) {
            for (int c = 0; c < 7; c++) {
                GameScene.board[r][c] = -1;
            }
        }
        // A ball far to the side keeps the level from ending.
        GameScene.board[0][6] = 5;
    }

    /** Fires kind straight up from under column col and runs the ticks until it is done. */
    private static void fire(int kind, int col) {
        int x = GameScene.boardLeft + col * GameScene.CELL + GameScene.CELL / 2;
        Sprite.spawn(kind, GameScene.spriteCount, 1024, x << 8, 280 << 8, 2, 1280, 0, 90, true);
        for (int tick = 0; tick < 100; tick++) {
            Sprite.updateAll();
            GameScene.updateShots();
        }
    }

    @Test
    public void threeOfAColourPopAndWhatNoLongerHangsFalls() {
        GameScene.board[0][0] = 0;
        GameScene.board[0][1] = 2;
        GameScene.board[1][1] = 2;
        GameScene.board[1][2] = 1;
        fire(2, 1);
        assertEquals(-1, GameScene.board[0][1]);
        assertEquals(-1, GameScene.board[2][1]);
        assertEquals("the green ball hung from the blues alone", -1, GameScene.board[1][2]);
        assertEquals(0, GameScene.board[0][0]);
        assertEquals(3 * 10 + 20, GameScene.score);
        assertEquals(0, GameScene.counts[2]);
        assertEquals(1, GameScene.counts[0]);
    }

    @Test
    public void twoOfAColourStickUnderTheBallHit() {
        GameScene.board[0][3] = 2;
        fire(0, 3);
        fire(0, 3);
        assertEquals(0, GameScene.board[1][3]);
        assertEquals(0, GameScene.board[2][3]);
        assertEquals(2, GameScene.counts[0]);
    }

    @Test
    public void specialShots() {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 6; c++) {
                GameScene.board[r][c] = (r + c) % 2 == 0 ? 1 : 3;
            }
        }
        // The bomb clears the cells round the ball it meets, and does not stay.
        fire(15, 1);
        for (int r = 2; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(-1, GameScene.board[r][c]);
            }
        }
        assertEquals(3, GameScene.board[1][0]);
        // The colour-taker sticks as the yellow it meets; two yellows make no three.
        fire(16, 4);
        assertEquals(3, GameScene.board[4][4]);
        // The laser pops the whole column and leaves nothing.
        fire(17, 5);
        for (int r = 0; r < 4; r++) {
            assertEquals(-1, GameScene.board[r][5]);
        }
        assertEquals(0, GameScene.spriteCount - 4);
    }

    @Test
    public void itemsInTheWayAreCollectedByTheLauncher() {
        GameScene.board[0][2] = 2;
        GameScene.board[1][2] = 31;
        fire(0, 2);
        assertEquals(1, GameScene.foundCount);
        assertEquals(0, GameScene.board[1][2]);
        assertEquals("item 31 loads the laser", 17, GameScene.currentRope.leftSprite.kind);
    }

    @Test
    public void theBoardComesDownAfterItsShots() {
        GameScene.player.hits = 1;
        for (int i = 0; i < 8; i++) {
            fire(i % 2, i % 5);
        }
        assertEquals(0, GameScene.boardOffset);
        fire(0, 5);
        assertEquals(GameScene.CELL, GameScene.boardOffset);
        assertEquals(0, GameScene.tapCount);
    }

    @Test
    public void theQueueMovesOnWhenTheLastShotIsDone() {
        Rope rope = GameScene.currentRope;
        int next = rope.rightSprite.kind;
        rope.leftSprite.kind = -1;
        GameScene.updateShots();
        assertEquals(next, rope.leftSprite.kind);
        assertTrue(rope.rightSprite.kind >= 0 && rope.rightSprite.kind < 6);
    }
}

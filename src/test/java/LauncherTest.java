/*
 * Loads level 3 before each test and steps the launcher (currentRope) by hand, tick by tick.
 * Holding keyState 16 walks it to the left end; keyState 4 walks it back over every sloped and
 * curved piece to the right end while its angle follows the ground. Other tests check shots and
 * aim nodes against the board's side walls and ceiling, and that firing takes the left queued
 * ball.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The launcher on its track, its shots in flight and its aim line. */
public class LauncherTest {

    @Before
    public void level() {
        // Level 3 is on stage 2: flat, then a rise over curves, flat, then a fall over curves.
        Phone.idleLevel(3);
        GameCanvas.keyJustPressed = false;
    }

    @Test
    public void walksAcrossThePiecesWithoutJumpsAndLeansWithTheGround() {
        Rope rope = GameScene.currentRope;
        GameCanvas.keyState = 16;
        // Runs at least 5 ticks so the launcher gets moving, then stops once velocity is 0 or
        // after 200 ticks.
        for (int tick = 0; tick < 200 && rope.velocity != 0 || tick < 5; tick++) {
            rope.handleKeys();
            rope.update();
        }
        assertEquals("stops at the left end", null, rope.track.next);
        assertEquals(0, rope.phase);
        GameCanvas.keyState = 4;
        boolean[] seen = new boolean[6];
        for (int tick = 0; tick < 400; tick++) {
            int x = rope.x, y = rope.y;
            rope.handleKeys();
            rope.update();
            // At 256 units a pixel, 768 + 256 is 4 pixels, so a bigger step at the join between
            // two pieces fails.
            assertTrue("no jump at a join", Math.abs(rope.x - x) <= 768 + 256 && Math.abs(rope.y - y) <= 768 + 256);
            int kind = rope.track.kind;
            if (kind == 170) {
                // Piece 170 rises at 20 degrees, so the launcher leans from 90 to 110; piece 169
                // falls to 70. The curves between only have to stay inside that range.
                assertEquals(110, rope.angle);
                assertTrue("a rise lifts the launcher", rope.y < y || rope.velocity == 0);
            } else if (kind == 169) {
                assertEquals(70, rope.angle);
            } else if (kind == 0) {
                assertEquals(90, rope.angle);
            } else {
                assertTrue(rope.angle >= 70 && rope.angle <= 110);
            }
            if (kind >= 169) {
                seen[kind - 169] = true;
            }
        }
        for (int k = 0; k < 6; k++) {
            assertTrue("crossed piece " + (169 + k), seen[k]);
        }
        assertEquals("stops at the right end", null, rope.track.prev);
        assertEquals(0, rope.velocity);
    }

    @Test
    public void shotsFlyAlongTheirAngleAndBounceOffTheWalls() {
        // The same right wall that Sprite.updateAll uses, in fixed point.
        int right = (GameScene.boardLeft + 7 * GameScene.CELL - GameScene.BALL / 2) << 8;
        // Half a pixel inside the wall at 60 degrees, one tick takes the shot past it. updateAll
        // then mirrors x back inside and turns the angle to 180 - 60 = 120, so the next tick moves
        // it left.
        Sprite.spawn(0, GameScene.spriteCount, 1024, right - 512, 250 << 8, 2, 1280, 0, 60, true);
        Sprite shot = GameScene.sprites[GameScene.spriteCount - 1];
        Sprite.updateAll();
        assertEquals("off the right wall it heads up and left", 120, shot.angle);
        assertTrue(shot.x <= right && shot.y < 250 << 8);
        int x = shot.x;
        Sprite.updateAll();
        assertTrue(shot.x < x);
    }

    @Test
    public void theAimLineMeetsTheWallThenTheCeiling() {
        Rope rope = GameScene.currentRope;
        // At 60 degrees the ray heads up and right, so the first node lands on the right wall. The
        // second, mirrored to head left from there, ends on the ceiling or the left wall, higher
        // up.
        rope.angle = 60;
        Sprite.updateAll();
        int right = (GameScene.boardLeft + 7 * GameScene.CELL - GameScene.BALL / 2) << 8;
        int left = (GameScene.boardLeft + GameScene.BALL / 2) << 8;
        assertEquals(right, Rope.ropeNodes[0].x);
        assertTrue(Rope.ropeNodes[0].y < rope.y);
        Sprite end = Rope.ropeNodes[1];
        assertTrue(end.y == GameScene.TOP << 8 || end.x == left);
        assertTrue(end.y < Rope.ropeNodes[0].y);
    }

    @Test
    public void firingTakesTheLeftBallAndTheSpreadFiresFour() {
        Rope rope = GameScene.currentRope;
        // Key 1 fires the left ball as one new sprite of its kind and empties the left slot. After
        // updateShots refills it, performAction(22) loads kind 15, and the next press adds four
        // sprites at once.
        int kind = rope.leftSprite.kind;
        int before = GameScene.spriteCount;
        GameCanvas.keyState = 1;
        rope.handleKeys();
        assertEquals(before + 1, GameScene.spriteCount);
        assertEquals(kind, GameScene.sprites[before].kind);
        assertEquals(-1, rope.leftSprite.kind);
        GameScene.updateShots();
        rope.performAction(22);
        assertEquals(15, rope.leftSprite.kind);
        rope.handleKeys();
        assertEquals(before + 5, GameScene.spriteCount);
    }
}

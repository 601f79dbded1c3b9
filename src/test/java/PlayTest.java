/*
 * Drives the whole MIDlet in the emulator the way a player would. It goes from the sound page and
 * title to level 1 and fires one shot. Then it opens the pause page and resumes, and finally quits
 * to menu page 0 in game state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start to a shot on level 1, the pause page, and quitting back to the menu. */
public class PlayTest {

    private static Phone.Condition playing() {
        return new Phone.Condition() {
            public boolean holds() {
                return GameScene.gameMode == 3 && GameScene.freezeTimer == 0;
            }
        };
    }

    @Test
    public void playLevelOneFirePauseAndQuitToTheMenu() throws Exception {
        Phone.start("Atlantis");
        Phone.press(18, -5);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return InputState.stageType == 127;
            }
        }));
        // 53 is the MIDP code of the 5 key; any new key on the title opens page 0.
        Phone.press(53);
        Phone.press(0, -5);
        assertTrue("Play with no progress starts level 1", Phone.waitFor(Phone.page(7)));
        assertEquals(3, GameCanvas.gameState);
        assertEquals(0, GameScene.level());
        Phone.press(7, -5);
        assertTrue(Phone.waitFor(playing()));
        // 50 is the MIDP code of the 2 key, and one press must record exactly one shot.
        Phone.press(50);
        assertEquals(1, GameScene.shotCount);
        Phone.press(-6);
        assertTrue("the left soft key pauses", Phone.waitFor(Phone.page(3)));
        assertEquals(4, GameScene.gameMode);
        Phone.press(3, -7);
        assertTrue("Back resumes", Phone.waitFor(playing()));
        Phone.press(-7);
        assertTrue("the right soft key asks to quit", Phone.waitFor(Phone.page(22)));
        Phone.press(22, -5);
        // Confirming on page 22 leaves play and shows page 0 straight away, with gameMode back to
        // 127.
        assertTrue("quitting comes back to page 0", Phone.waitFor(Phone.page(0)));
        assertEquals(2, GameCanvas.gameState);
        assertEquals(127, GameScene.gameMode);
    }
}

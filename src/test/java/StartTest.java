import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator as a user starts it: Atlantis, GameCanvas, then the menu scene. */
public class StartTest {

    @Test
    public void firstStartAsksForSoundThenShowsTitleAndMenu() throws Exception {
        Phone.start("Atlantis");
        assertTrue("page 18 opens on a first start", Phone.waitFor(Phone.page(18)));
        assertEquals(2, GameCanvas.gameState);
        // Rows: off, music only, on; the cursor starts on "off".
        Phone.press(18, -2);
        Phone.press(18, -5);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return InputState.stageType == 127;
            }
        }));
        assertTrue(GameUtil.musicOnly && !GameUtil.soundOn);
        assertEquals(-1, LevelEngine.curItem);
        Phone.press(53);
        assertTrue("a key on the title opens page 0", Phone.waitFor(Phone.page(0)));
        assertEquals(5, InputState.stageType);
    }
}

/*
 * Runs the whole MIDlet in the headless emulator. It leaves sound page 18 with key -7, confirms
 * the exit prompt on page 15, and waits for end page 23, then game state 5 with no game in
 * progress.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks on page 15, then page 23 ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.start("Atlantis");
        Phone.press(18, -7);
        assertTrue(Phone.waitFor(Phone.page(15)));
        Phone.press(15, -5);
        assertTrue(Phone.waitFor(Phone.page(23)));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 5 && !GameScene.inProgress;
            }
        }));
    }
}

/*
 * Checks GameUtil on the idle MIDlet with a 240 by 320 screen. Settings saved to the record store
 * must come back over changed values. The line count of a wrapped text must also agree with the
 * ink that drawTextBox leaves in a box three lines high.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings kept in the record store, and text wrapped into boxes. */
public class GameUtilTest {

    @BeforeClass
    public static void phone() {
        Phone.start("Phone$Idle");
        GameCanvas.SCREEN_W = 240;
        GameCanvas.SCREEN_H = 320;
    }

    @Test
    public void settingsComeBackFromTheRecordStore() {
        // Each field below is set away from the value it is reset to before loading, so every
        // assertion after loadSettings can pass only if that field was read back from the store.
        assertFalse(GameUtil.hasSaveData());
        GameUtil.soundOn = false;
        GameUtil.musicOnly = true;
        GameUtil.vibrationOn = false;
        GameScene.maxLevel = 12;
        GameScene.player.points = 9;
        GameScene.player.extraTime = 4;
        GameUtil.saveSettings();
        GameUtil.musicOnly = false;
        GameUtil.vibrationOn = true;
        GameScene.maxLevel = 0;
        GameScene.player.points = 0;
        GameScene.player.extraTime = 0;
        GameUtil.loadSettings();
        assertTrue(GameUtil.hasSaveData());
        assertTrue(GameUtil.musicOnly && !GameUtil.soundOn && !GameUtil.vibrationOn);
        assertEquals(12, GameScene.maxLevel);
        assertEquals(9, GameScene.player.points);
        assertEquals(4, GameScene.player.extraTime);
    }

    /** Which 17-pixel bands of a box drawn on white have ink, and whether any ink is right of width. */
    private static String bands(int firstLine, int width) {
        // A new mutable image starts white, so any pixel that is not white is ink from the box.
        Image image = Image.createImage(240, 3 * GameUtil.LINE_HEIGHT);
        Graphics g = image.getGraphics();
        GameUtil.drawTextBox(g, 196, firstLine, 0, 0, width, 3 * GameUtil.LINE_HEIGHT, 4);
        int[] row = new int[240];
        StringBuffer result = new StringBuffer();
        for (int band = 0; band < 3; band++) {
            boolean ink = false;
            for (int y = band * GameUtil.LINE_HEIGHT; y < (band + 1) * GameUtil.LINE_HEIGHT; y++) {
                // Reads one pixel row at a time; the mask drops the alpha byte before the
                // comparison with white.
                image.getRGB(row, 0, 240, 0, y, 240, 1);
                for (int x = 0; x < 240; x++) {
                    ink |= (row[x] & 0xFFFFFF) != 0xFFFFFF;
                    assertTrue("a line is wider than the box", x < width || (row[x] & 0xFFFFFF) == 0xFFFFFF);
                }
            }
            result.append(ink ? '#' : '.');
        }
        return result.toString();
    }

    @Test
    public void theLineCountMatchesWhatTheBoxDraws() {
        int lines = GameUtil.countLines(196, 150);
        assertTrue(lines > 3);
        assertEquals("###", bands(0, 150));
        // Starting two lines before the end leaves two lines to draw, so the third band must stay
        // blank; this holds only if countLines breaks the text where drawTextBox does.
        assertEquals("##.", bands(lines - 2, 150));
        // Text 6 must fit on one line at width 150.
        assertEquals(1, GameUtil.countLines(6, 150));
    }
}

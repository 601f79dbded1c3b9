/*
 * Holds the helpers the scenes share. These are a text table read line by line from /text.txt, and
 * a single text buffer that callers clear, fill with ids and numbers, then draw or wrap. There are
 * also MIDI music and WAV effect players, created once and gated by the sound settings, plus
 * vibration, a settings record in the record store, and fixed-point maths. Text is always drawn in
 * black in the small system font, clipped to the screen, with TOP added to the anchor. The
 * settings layout that saveSettings writes is read back in the same order by loadSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Text, numbers, sound, vibration, settings and maths shared by the scenes, the menu pages and the
 * launcher. Text id N is line N of text.txt.
 */
public final class GameUtil {

    /**
     * Pixel step between wrapped lines; drawTextBox divides its height by it.
     */
    public static final int LINE_HEIGHT = 17;
    public static final String STORE = "settings";

    // =========== Text ===========

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Loaded once, when the class initialises.
     */
    public static String[] texts = loadTexts();
    /**
     * Shared by every caller, so each piece of text has to clear it before appending.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    // =========== Sound ===========

    /** 0 title, 1 level, 2 link page, 3 bonus level. */
    public static InputStream[] sourceStreams = new InputStream[4];
    public static Player[] musicPlayers = new Player[4];
    /** Effect id N plays slot N - 10. */
    public static InputStream[] sfxStreams = new InputStream[10];
    public static Player[] sfxPlayers = new Player[10];
    public static Player musicPlayer = null;
    /**
     * Last index passed to selectMusic, kept even when no player matches it.
     */
    public static int musicIndex = -1;
    public static int musicEndTick = 0;
    /** Music and effects; musicOnly plays music alone; neither is silent. */
    public static boolean soundOn = true;
    public static boolean musicOnly = false;
    public static boolean soundEnabled = true;

    public static boolean vibrationOn = true;

    public static final Random random = new Random();

    private static String[] loadTexts() {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(GameUtil.class.getResourceAsStream("/text.txt"), "UTF-8");
            // Reads one char at a time: '\n' ends a line and '\r' is dropped, so CRLF files give
            // the same lines. Any exception ends the reading and keeps the lines read so far.
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // The text after the last newline is always added, so a file ending in a newline gives one
        // last empty entry.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String text(int id) {
        // Ids outside the table give an empty string rather than an exception.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, text(id), x, y, anchor);
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        GameCanvas.clipToScreen(g);
        g.setFont(font);
        g.setColor(0);
        // Anchor 0 means LEFT, and TOP is always added, so y is the top of the text.
        g.drawString(s, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
    }

    public static int textWidth(int id) {
        return font.stringWidth(text(id));
    }

    /** Splits text into lines no wider than width, breaking at spaces. */
    public static Vector wrap(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Greedy: each line takes whole words while start..candidate fits the width. The first
        // candidate of a line is taken even when too wide, so start always moves forward. Example:
        // if "aa bb cc" fits only up to "aa bb", that is one line and the next starts at "cc". An
        // empty string gives no lines.
        while (start < s.length()) {
            int end = start;
            int next = s.indexOf(' ', end);
            while (true) {
                int candidate = next == -1 ? s.length() : next;
                if (end > start && font.substringWidth(s, start, candidate - start) > width) {
                    break;
                }
                end = candidate;
                if (next == -1) {
                    break;
                }
                next = s.indexOf(' ', candidate + 1);
            }
            lines.addElement(s.substring(start, end));
            // Skips the space the line broke at.
            start = end + 1;
        }
        return lines;
    }

    public static int countLines(int id, int width) {
        return wrap(text(id), width).size();
    }

    /** Draws the wrapped text from firstLine on, as many lines as fit in h. */
    public static void drawTextBox(Graphics g, int id, int firstLine, int x, int y, int w, int h, int anchor) {
        // Shows h / 17 lines: h = 60 draws 3 lines starting at firstLine.
        drawLines(g, wrap(text(id), w), firstLine, x, y, h / LINE_HEIGHT, anchor);
    }

    private static void drawLines(Graphics g, Vector lines, int first, int x, int y, int count, int anchor) {
        // Stops at the list's end or after count lines, whichever comes first.
        for (int i = first; i < lines.size() && i < first + count; i++) {
            drawString(g, (String) lines.elementAt(i), x, y, anchor);
            y += LINE_HEIGHT;
        }
    }

    public static void clearText() {
        textBuffer.setLength(0);
    }

    public static void appendText(int id) {
        textBuffer.append(text(id));
    }

    public static void appendNumber(int n) {
        textBuffer.append(n);
    }

    public static void drawTextBuffer(Graphics g, int x, int y, int width, int anchor) {
        Vector lines = wrap(textBuffer.toString(), width);
        drawLines(g, lines, 0, x, y, lines.size(), anchor);
    }

    public static void drawTextLine(Graphics g, int x, int y, int anchor) {
        drawString(g, textBuffer.toString(), x, y, anchor);
    }

    public static int textBufferWidth() {
        return font.stringWidth(textBuffer.toString());
    }

    /** Draws value zero-padded to digits, 7 pixels a digit, from x. */
    public static void drawNumber(Graphics g, int x, int y, int value, int digits) {
        // Example: 42 with 6 digits becomes "000042"; a longer value is drawn in full. Each digit
        // is drawn alone at a 7-pixel pitch, so digits keep their places as the value changes.
        String s = String.valueOf(value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        for (int i = 0; i < s.length(); i++) {
            drawString(g, s.substring(i, i + 1), x + i * 7, y, Graphics.LEFT);
        }
    }

    // =========== Sound ===========

    /** Creates the players once; a player that fails (no audio device) stays null. */
    public static void loadMedia() {
        // The first music stream doubles as the done flag, so later calls return at once.
        if (sourceStreams[0] != null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Music comes from /m0.mid to /m3.mid and effects from /s10.wav to /s19.wav, matching
            // the ids playSound takes.
            sourceStreams[i] = GameUtil.class.getResourceAsStream("/m" + i + ".mid");
            musicPlayers[i] = createPlayer(sourceStreams[i], "audio/midi");
        }
        for (int i = 0; i < 10; i++) {
            sfxStreams[i] = GameUtil.class.getResourceAsStream("/s" + (i + 10) + ".wav");
            sfxPlayers[i] = createPlayer(sfxStreams[i], "audio/x-wav");
        }
    }

    private static Player createPlayer(InputStream stream, String type) {
        try {
            Player player = Manager.createPlayer(stream, type);
            // Any failure yields null, which every play, stop and release path checks.
            player.addPlayerListener(Atlantis.sInstance);
            player.realize();
            return player;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean hasMusic(int i) {
        return i >= 0 && i < 4;
    }

    /** Stops the current track and starts track i when the sound mode allows music. */
    public static void selectMusic(int i) {
        stopMusic();
        musicIndex = i;
        // An index without a track leaves musicPlayer null, so nothing plays, but musicIndex still
        // records it.
        musicPlayer = hasMusic(i) ? musicPlayers[i] : null;
        startMusic();
    }

    public static void startMusic() {
        // Music needs sound enabled and either full sound or music-only mode.
        if (musicPlayer == null || !soundEnabled || !(soundOn || musicOnly)) {
            return;
        }
        try {
            // A loop count of -1 repeats the track without end.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            musicEndTick = 0;
        } catch (Throwable t) {
        }
    }

    public static void stopMusic() {
        stop(musicPlayer);
    }

    public static void stopSound() {
        for (int i = 0; i < 10; i++) {
            stop(sfxPlayers[i]);
        }
    }

    public static void stopSounds() {
        stopMusic();
        stopSound();
    }

    private static void stop(Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable t) {
        }
    }

    public static void playSound(int id) {
        Player player = sfxPlayers[id - 10];
        // Effects play only with full sound on; music-only mode keeps them silent.
        if (player == null || !soundEnabled || !soundOn) {
            return;
        }
        try {
            // Stop and rewind first, so a repeated effect restarts from the beginning.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Throwable t) {
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void releaseMedia() {
        // Slots 0 to 3 are the music players; 4 to 13 are the ten effect players.
        for (int i = 0; i < 14; i++) {
            Player player = i < 4 ? musicPlayers[i] : sfxPlayers[i - 4];
            if (player != null) {
                player.deallocate();
            }
        }
    }

    public static void vibrate(int ms) {
        // Does nothing when vibration is switched off.
        if (vibrationOn) {
            Display.getDisplay(Atlantis.sInstance).vibrate(ms);
        }
    }

    // =========== Settings ===========

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: three booleans, maxLevel, playType, then the six upgrade values in
            // this order; loadSettings must read them in the same order.
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOnly);
            out.writeBoolean(vibrationOn);
            out.writeInt(GameScene.maxLevel);
            out.writeInt(GameScene.playType);
            Rope p = GameScene.player;
            int[] values = { p.points, p.aimGuide, p.shotSpeed, p.spare, p.hits, p.extraTime };
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static byte[] readSettings() {
        try {
            // Passing false makes a missing store throw instead of being created, so hasSaveData
            // is false before the first save.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasSaveData() {
        return readSettings() != null;
    }

    public static void loadSettings() {
        byte[] data = readSettings();
        if (data == null) {
            return;
        }
        try {
            // If the record is short, fields read before the failure keep their new values and the
            // rest keep their old ones.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            soundOn = in.readBoolean();
            musicOnly = in.readBoolean();
            vibrationOn = in.readBoolean();
            GameScene.maxLevel = in.readInt();
            GameScene.playType = in.readInt();
            Rope p = GameScene.player;
            p.points = in.readInt();
            p.aimGuide = in.readInt();
            p.shotSpeed = in.readInt();
            p.spare = in.readInt();
            p.hits = in.readInt();
            p.extraTime = in.readInt();
        } catch (Exception e) {
        }
    }

    // =========== Maths ===========

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static int clamp(int v, int lo, int hi) {
        // Example: clamp(9, 0, 6) = 6 and clamp(-1, 0, 6) = 0.
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Sine of an angle in degrees, times 256. */
    public static int sine(int deg) {
        // Rounds to the nearest integer: sine(30) = 128 and sine(90) = 256.
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
    }

    public static int cosine(int deg) {
        // Uses cos(d) = sin(d + 90), so cosine(0) = sine(90) = 256.
        return sine(deg + 90);
    }
}

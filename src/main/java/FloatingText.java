import javax.microedition.lcdui.Graphics;

/**
 * Short rising labels: style 49 draws text id value, 50 the number value, 59 "+value" treasure.
 * x and y hold the position in fixed point.
 */
public final class FloatingText extends EntityBase {

    public static final int LIFE = 20;
    public static final FloatingText[] labels = new FloatingText[8];

    public int delay;
    public int life;
    public int value;

    public static void spawn(int style, int delay, int x, int y, int value) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null || labels[i].life <= 0) {
                FloatingText label = new FloatingText();
                label.setAll(style, 0, 0, x, y);
                label.delay = delay;
                label.life = LIFE;
                label.value = value;
                labels[i] = label;
                return;
            }
        }
    }

    /** Each label waits out its delay, then rises a pixel a tick until its life ends. */
    public static void updateAll() {
        for (int i = 0; i < labels.length; i++) {
            FloatingText label = labels[i];
            if (label == null || label.life <= 0) {
                continue;
            }
            if (label.delay > 0) {
                label.delay--;
            } else {
                label.y -= 256;
                label.life--;
            }
        }
    }

    public static void clearAll() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
    }

    public static void paintAll(Graphics g) {
        for (int i = 0; i < labels.length; i++) {
            FloatingText label = labels[i];
            if (label == null || label.life <= 0 || label.delay > 0) {
                continue;
            }
            int x = label.x >> 8;
            // The treasure line stands above the number spawned with it.
            int y = (label.y >> 8) - (label.kind == 59 ? 14 : 0);
            String text = label.kind == 49 ? GameUtil.text(label.value) : (label.kind == 59 ? "+" : "") + label.value;
            GameCanvas.clipToScreen(g);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
}

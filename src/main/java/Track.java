/**
 * One piece of the ground the launcher rides. posX and posY are the piece's start in pixels; next
 * is the piece to the left and prev the piece to the right. Phase runs along the piece, 256 units
 * a pixel.
 */
public final class Track extends EntityBase {

    /** Radius of the curved pieces 171 to 174, as in Rope.computeAngle. */
    public static final double RADIUS = 2995.0;
    public static final int ARC_LENGTH = 1045;
    /** Ground direction at the start of kinds 169 to 174, in degrees (positive rises to the right). */
    private static final int[] TILT = { -20, 20, 0, -20, 0, 20 };
    /** Turn of kinds 169 to 174: 0 straight, 1 bends up, -1 bends down. */
    private static final int[] TURN = { 0, 0, -1, 1, 1, -1 };

    public int posY;
    public int length;
    public Track next;
    public Track prev;

    public static int defaultLength() {
        return 24 << 8;
    }

    /**
     * Offset from the piece's start at phase, on axis 0 (x) or 1 (y, down), in units of 6. Kind 169
     * slopes down at 20 degrees, 170 up; 171 turns from flat to down, 172 from down to flat, 173
     * from flat to up, 174 from up to flat; any other kind is flat.
     */
    public static int sample(int kind, int phase, int axis) {
        int k = kind - 169;
        double start = 0;
        int turn = 0;
        if (k >= 0 && k < 6) {
            start = Math.toRadians(TILT[k]);
            turn = TURN[k];
        }
        double offset;
        if (turn == 0) {
            offset = phase * (axis == 0 ? Math.cos(start) : -Math.sin(start));
        } else {
            double end = start + turn * phase / RADIUS;
            offset = RADIUS / turn * (axis == 0 ? Math.sin(end) - Math.sin(start) : Math.cos(end) - Math.cos(start));
        }
        return (int) (offset / 6);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A ball on screen. x and y hold its centre in fixed point, 256 units a pixel. Flags: 256
 * queued ball, 512 spread shot, 1024 shot in flight, 2048 aim node.
 */
public final class Sprite extends EntityBase {

    public int speed;
    public int accel;
    public int angle;
    public boolean bounce;

    public static void spawn(int kind, int index, int flags, int x, int y, int sheet) {
        spawn(kind, index, flags, x, y, sheet, 0, 0, 90, false);
    }

    public static void spawn(int kind, int index, int flags, int x, int y, int sheet, int speed, int accel, int angle, boolean bounce) {
        Sprite s = new Sprite();
        s.setAll(kind, 0, flags, x, y);
        s.parent = ObjectPool.acquire(sheet);
        s.parent.setFrame(kind);
        s.speed = speed;
        s.accel = accel;
        s.angle = angle;
        s.bounce = bounce;
        GameScene.sprites[index] = s;
        GameScene.spriteCount = index + 1;
    }

    /** Moves the shots, bouncing them off the board's side walls, and places the aim nodes. */
    public static void updateAll() {
        int left = (GameScene.boardLeft + GameScene.BALL / 2) << 8;
        int right = (GameScene.boardLeft + 7 * GameScene.CELL - GameScene.BALL / 2) << 8;
        for (int i = 0; i < GameScene.spriteCount; i++) {
            Sprite s = GameScene.sprites[i];
            if (s.hasFlags(1024)) {
                s.speed += s.accel;
                s.x += s.speed * GameUtil.cosine(s.angle) >> 8;
                s.y -= s.speed * GameUtil.sine(s.angle) >> 8;
                if (s.bounce && (s.x < left || s.x > right)) {
                    s.x = 2 * (s.x < left ? left : right) - s.x;
                    s.angle = 180 - s.angle;
                }
            }
        }
        Rope rope = GameScene.currentRope;
        if (Rope.ropeNodes[0] != null) {
            int dx = GameUtil.cosine(rope.angle);
            int dy = -GameUtil.sine(rope.angle);
            castNode(Rope.ropeNodes[0], rope.x, rope.y, dx, dy, left, right);
            castNode(Rope.ropeNodes[1], Rope.ropeNodes[0].x, Rope.ropeNodes[0].y, -dx, dy, left, right);
        }
    }

    /** Places node where a ray from x, y along dx, dy (dy upward) meets a side wall or the ceiling. */
    private static void castNode(Sprite node, int x, int y, int dx, int dy, int left, int right) {
        int ceiling = GameScene.TOP << 8;
        int wall = dx > 0 ? right : left;
        int wallY = dx == 0 ? ceiling : y + (wall - x) * dy / dx;
        if (wallY <= ceiling) {
            node.x = x + (ceiling - y) * dx / dy;
            node.y = ceiling;
        } else {
            node.x = wall;
            node.y = wallY;
        }
    }

    /** Draws frame kind centred on the sprite; kind -1 draws nothing. */
    public void paint(Graphics g) {
        if (kind == -1) {
            return;
        }
        parent.setFrame(kind);
        parent.draw((x >> 8) - parent.getFrameWidth() / 2, (y >> 8) - parent.getFrameHeight() / 2, g);
    }
}

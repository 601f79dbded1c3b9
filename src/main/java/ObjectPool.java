import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view of an image sheet of square frames, loaded from /<id>.png; the frame size is the image
 * height. acquire and release keep used views for reuse.
 */
public final class ObjectPool {

    private static final Image[] sheets = new Image[20];
    private static final Vector freeViews = new Vector();

    public int id;
    public Image image;
    public int frame;

    public static ObjectPool load(int id) {
        if (sheets[id] == null) {
            try {
                sheets[id] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
        }
        ObjectPool view = new ObjectPool();
        view.id = id;
        view.image = sheets[id];
        return view;
    }

    public static ObjectPool acquire(int id) {
        for (int i = 0; i < freeViews.size(); i++) {
            ObjectPool view = (ObjectPool) freeViews.elementAt(i);
            if (view.id == id) {
                freeViews.removeElementAt(i);
                return view;
            }
        }
        return load(id);
    }

    public static void release(ObjectPool view) {
        if (view != null) {
            freeViews.addElement(view);
        }
    }

    public void setFrame(int f) {
        frame = f;
    }

    /** Steps to the next frame of an animated sheet. */
    public void tick() {
        frame = (frame + 1) % (image.getWidth() / getFrameWidth());
    }

    public int getFrameWidth() {
        return image.getHeight();
    }

    public int getFrameHeight() {
        return image.getHeight();
    }

    /** Draws the current frame with its top-left corner at x, y; a frame the sheet lacks draws nothing. */
    public void draw(int x, int y, Graphics g) {
        int size = getFrameWidth();
        if (frame < 0 || (frame + 1) * size > image.getWidth()) {
            return;
        }
        GameCanvas.clipToScreen(g);
        g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

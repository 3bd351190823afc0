import javax.microedition.lcdui.Graphics;

/**
 * The field's view. The map is missing art: the field is a plain ground, the same from every
 * position, and the view stays at (0, 0).
 */
public final class ScreenLayout {
    public static int centerX() {
        return 0;
    }

    public static int centerY() {
        return 0;
    }

    public static void draw(Graphics graphics, int x, int y) {
        Painter.fillRect(graphics, 0, 0, 240, 320, 5933626);
    }
}

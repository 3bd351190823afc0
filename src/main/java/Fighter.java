import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A party member's sprite on the field, placed by the world position of its feet.
 */
public final class Fighter {
    private Image image;
    private int x;
    private int y;
    private byte facing;

    public static Fighter create(Image image) {
        Fighter fighter = new Fighter();
        fighter.image = image;
        return fighter;
    }

    /**
     * facing 1 shows the art as drawn, any other value mirrored.
     */
    public void setPosition(int x, int y, byte facing) {
        this.x = x;
        this.y = y;
        this.facing = facing;
    }

    // The view is subtracted: feet at (71, 127) with the view at (0, 0) stand at (71, 127).
    public void paint(Graphics graphics) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), facing == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                x - ScreenLayout.centerX(), y - ScreenLayout.centerY(), Graphics.BOTTOM | Graphics.HCENTER);
    }
}

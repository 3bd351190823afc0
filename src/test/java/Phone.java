import org.junit.Before;
import org.microemu.app.Headless;

/**
 * The host booted once without a window, and the game made as GameMidlet makes it. Keys go in
 * through the canvas's own callbacks with the phone's key codes; frames run through its frame
 * method. Each test starts on a new game.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    /**
     * A new game on the title screen, with no message showing.
     */
    @Before
    public void newGame() {
        if (canvas == null) {
            Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml" });
            Resources.load();
            GameState.readSaveSlots();
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
        }
        // A test that ended inside the menu backs out of it first, as a player would.
        for (int i = 0; i < 10 && GameState.currentScreen == 11; i++) {
            press(SOFT_RIGHT);
        }
        settle();
        GameState.openScreen(1, true);
        BattleScene.itemTarget = 0;
        Painter.saveBlocked = false;
        Resources.volume = 4;
        frames(1);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame();
        }
    }

    /**
     * Presses and releases each key, a frame after each, once any message has ended; digits as
     * characters, e.g. '5'.
     */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            settle();
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            canvas.frame();
        }
    }

    /**
     * Runs frames until the message ends and returns it, or null when none showed.
     */
    static String settle() {
        String shown = Painter.busy ? Painter.message : null;
        for (int i = 0; i < 40 && Painter.busy; i++) {
            canvas.frame();
        }
        return shown;
    }

    /**
     * How many pixels of the screen area have the colour, e.g. the filled volume bars.
     */
    static int count(int x, int y, int width, int height, int color) {
        int[] pixels = snapshot(x, y, width, height);
        int found = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == color) {
                found++;
            }
        }
        return found;
    }

    static int[] snapshot(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        canvas.buffer.getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }
}

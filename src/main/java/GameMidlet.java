import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone runs: it loads the art, makes the canvas and starts a new game on
 * the title screen.
 */
public final class GameMidlet extends MIDlet {
    static GameMidlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the game is made the first time only.
        if (canvas != null) {
            return;
        }
        instance = this;
        Resources.load();
        GameState.readSaveSlots();
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        GameState.openScreen(1, true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
        if (Resources.soundPlayer != null) {
            Resources.soundPlayer.close();
        }
    }
}

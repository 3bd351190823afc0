/*
 * Starts GameMidlet through the host's MIDlet bridge so its own loop draws the frames, then checks
 * screens, a pixel and the quit path by polling state with waitFor instead of calling frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * GameMidlet started in the host as the host starts a MIDlet, running its own frame loop.
 */
public class StartTest extends Phone {
    private GameMidlet midlet;
    private GameCanvas game;

    private void startMidlet() throws Exception {
        midlet = new GameMidlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // startApp sets the canvas current on its own timing, so the test polls for it.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    // Waits up to two seconds of frames for the condition.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 40 polls of 50 ms each; the assert after the loop fails the test if the condition never
        // held.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void tap(int key, BooleanSupplier then) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        waitFor(then);
    }

    @Test
    public void theHostRunsGameMidletOnTheStandInScreen() throws Exception {
        startMidlet();
        assertEquals(1, GameState.currentScreen);
        int[] pixel = new int[1];
        waitFor(() -> {
            game.buffer.getRGB(pixel, 0, 1, 10, 10, 1, 1);
            // 5933626 is the ground colour ScreenLayout.draw fills the whole screen with, so this
            // pixel turns it once a frame is drawn.
            return (pixel[0] & 0xFFFFFF) == 5933626;
        });
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
    }

    @Test
    public void quitEntryEndsTheMidlet() throws Exception {
        startMidlet();
        tap('5', () -> GameState.currentScreen == 11);
        // UP from the first of the six entries wraps to the last, quit, at index 5.
        tap(UP, () -> GameMenu.itemIndex == 5);
        tap(FIRE, () -> GameMenu.subState == 1);
        // A second FIRE confirms, and the host drops the midlet's context once it has ended.
        tap(FIRE, () -> MIDletBridge.getMIDletContext(midlet) == null);
        Thread.sleep(200);
    }
}

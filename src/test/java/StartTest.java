import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * GameMidlet started in the host as the host starts a MIDlet, with its own frame loop.
 */
public class StartTest extends Phone {
    private GameMidlet midlet;

    private GameCanvas startMidlet() throws Exception {
        midlet = new GameMidlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    // Waits up to two seconds of frames for the condition.
    private static boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        return condition.holds();
    }

    private interface Condition {
        boolean holds();
    }

    private static void tap(GameCanvas game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    @Test
    public void theHostRunsGameMidletOnTheStandInScreen() throws Exception {
        final GameCanvas game = startMidlet();
        assertEquals(1, GameState.currentScreen);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                int[] pixel = new int[1];
                game.buffer.getRGB(pixel, 0, 1, 10, 10, 1, 1);
                return (pixel[0] & 0xFFFFFF) == 5933626;
            }
        }));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(200);
    }

    @Test
    public void quitEntryEndsTheMidlet() throws Exception {
        GameCanvas game = startMidlet();
        tap(game, '5');
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameState.currentScreen == 11;
            }
        }));
        tap(game, UP);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameMenu.itemIndex == 5;
            }
        }));
        tap(game, FIRE);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameMenu.subState == 1;
            }
        }));
        tap(game, FIRE);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        }));
        Thread.sleep(200);
    }
}

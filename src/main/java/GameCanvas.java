import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one Canvas: it turns the phone's keys into GameState's key bits and runs the frame
 * loop, a frame about every 50 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The screen as painted so far; the menu repaints only what changed.
     */
    final Image buffer = Image.createImage(240, 320);
    private volatile boolean running = false;

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - begin)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the keys pressed since the last one, the screen's update, its paint.
     */
    void frame() {
        GameState.update();
        GameState.paint(buffer.getGraphics());
        repaint();
    }

    protected void paint(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        GameState.pressKey(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameState.releaseKey(keyBit(keyCode));
    }

    // Digits are bits 0..9 (key codes 48..57), * 10, # 11, soft keys -6 and -7 bits 17 and 18;
    // the rest go by game action.
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 10;
        case KEY_POUND:
            return 1 << 11;
        case -6:
            return 1 << 17;
        case -7:
            return 1 << 18;
        }
        switch (getGameAction(keyCode)) {
        case LEFT:
            return 1 << 12;
        case RIGHT:
            return 1 << 13;
        case UP:
            return 1 << 14;
        case DOWN:
            return 1 << 15;
        case FIRE:
            return 1 << 16;
        default:
            return 0;
        }
    }
}

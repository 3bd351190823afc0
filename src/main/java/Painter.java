import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing on the 240x320 screen. The menu window stands at x 28..212 and y 50..270, its
 * page area at x 32..208 and y 78..266. Panels, frames, cursors and the popup draw on the full
 * screen whatever clip clipRect left, so a frame after clipRect(42, 164, 156, 74) is drawn
 * whole.
 */
public final class Painter {
    /**
     * True while a message shows; GameMenu reads no keys then.
     */
    public static boolean busy = false;
    public static boolean locked = false;
    public static boolean saveBlocked = false;
    public static String message = null;
    private static int messageColor;
    private static int messageFrames = 0;
    /**
     * Fill per panel style: 0 light, 2 dark, 6 a portrait's backdrop, 7 an unselected tab.
     */
    private static final int[] panelFills = { 15326645, 0, 4863014, 0, 0, 0, 13482894, 11838073 };

    /**
     * Shows a message for 20 frames, about a second at 50 ms a frame.
     */
    public static void showMessage(String text, int color) {
        message = text;
        messageColor = color;
        messageFrames = 20;
        busy = true;
    }

    public static void drawPopup(Graphics graphics) {
        if (messageFrames == 0) {
            return;
        }
        int width = TextUtil.font.stringWidth(message) + 12;
        drawPanel(graphics, 120 - width / 2, 148, width, TextUtil.fontHeight + 8, 0);
        drawString(graphics, message, 120, 152, 17, messageColor);
        messageFrames--;
        // When the message ends the menu is painted again without it.
        if (messageFrames == 0) {
            busy = false;
            GameMenu.needsRedraw = true;
        }
    }

    /**
     * Label art carries its own colours, so color is not applied to it. Anchor 0 means TOP |
     * LEFT.
     */
    public static void drawIcon(Graphics graphics, Image image, int x, int y, int color, int anchor) {
        graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Text in TextUtil's font. Text has no VCENTER anchor: 6 (VCENTER | LEFT) is drawn as TOP |
     * LEFT half a line higher.
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(TextUtil.font);
        graphics.setColor(color);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= TextUtil.fontHeight / 2;
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws value 6 px a digit and returns the count of characters drawn, e.g. 3 for 120. Every
     * caller passes style 2 and tint 2, the one digit look there is. Anchor 0 means TOP | LEFT.
     */
    public static int drawDigits(Graphics graphics, int value, int x, int y, int style, int tint, int anchor) {
        String digits = String.valueOf(value);
        int width = digits.length() * 6;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= TextUtil.fontHeight;
        }
        graphics.setFont(TextUtil.font);
        graphics.setColor(3085102);
        for (int i = 0; i < digits.length(); i++) {
            graphics.drawChar(digits.charAt(i), x + i * 6, y, Graphics.TOP | Graphics.LEFT);
        }
        return digits.length();
    }

    public static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int transform, int toX, int toY) {
        graphics.drawRegion(image, x, y, width, height, transform, toX, toY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frame n of a strip of square cells as high as the image, e.g. frame 1 of a 10 px strip
     * starts at x 10.
     */
    public static void drawSprite(Graphics graphics, Image image, int frame, int x, int y, int anchor) {
        int cell = image.getHeight();
        graphics.drawRegion(image, frame * cell, 0, cell, cell, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setClip(0, 0, 240, 320);
        fillRect(graphics, x, y, width, height, panelFills[style]);
        graphics.setColor(3085102);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * A panel with a second border line 2 px inside.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
        drawPanel(graphics, x, y, width, height, style);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    /**
     * A double orange border; phase moves it out by -phase px, e.g. -1 draws it 1 px larger on
     * each side.
     */
    public static void drawCursor(Graphics graphics, int x, int y, int width, int height, int phase) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15761408);
        graphics.drawRect(x + phase, y + phase, width - 1 - 2 * phase, height - 1 - 2 * phase);
        graphics.drawRect(x + phase + 1, y + phase + 1, width - 3 - 2 * phase, height - 3 - 2 * phase);
    }

    /**
     * A left and a right arrow beside a choice that left/right change, e.g. x 90 and width 62
     * put their tips at 86 and 156. Every caller passes vertical false.
     */
    public static void drawSlider(Graphics graphics, int x, int y, int width, int phase, boolean vertical) {
        graphics.setColor(15761408);
        graphics.fillTriangle(x - 4 + phase, y + 5, x + phase, y, x + phase, y + 10);
        graphics.fillTriangle(x + width + 4 - phase, y + 5, x + width - phase, y, x + width - phase, y + 10);
    }

    /**
     * A 4 px track of height h; with more than one entry the thumb stands at index, e.g. index 2
     * of 5 halfway down.
     */
    public static void drawScrollbar(Graphics graphics, int x, int y, int height, int count, int index) {
        fillRect(graphics, x, y, 4, height, 4863014);
        if (count > 1) {
            int thumb = Math.max(8, height / count);
            fillRect(graphics, x, y + (height - thumb) * index / (count - 1), 4, thumb, 15761408);
        }
    }

    /**
     * A 6 px bar filled by value against the hero's maximum: kind 0 HP, 1 MP. 150 of 300 HP
     * fills half.
     */
    public static void drawStatBar(Graphics graphics, int x, int y, int hero, int value, int width, int kind) {
        int max = ItemData.currentStats[hero][2 + kind];
        fillRect(graphics, x, y, width, 6, 2759186);
        fillRect(graphics, x, y, value <= 0 ? 0 : Math.min(value, max) * width / max, 6, kind == 0 ? 13643808 : 3170512);
    }

    /**
     * The hero's HP bar and MP bar on the character card, each with its value under it.
     */
    public static void drawHpMpBars(Graphics graphics, int x, int y, int hero, int width, int color, boolean hp, boolean mp) {
        if (hp) {
            drawStatBar(graphics, x, y, hero, ItemData.battleStats[hero][2], width, 0);
            drawString(graphics, String.valueOf(ItemData.battleStats[hero][2]), x, y + 7, 20, color);
        }
        if (mp) {
            drawStatBar(graphics, x, y + 22, hero, ItemData.battleStats[hero][3], width, 1);
            drawString(graphics, String.valueOf(ItemData.battleStats[hero][3]), x, y + 29, 20, color);
        }
    }

    public static void drawLabel(Graphics graphics, int x, int y, int hero) {
        drawString(graphics, ItemData.heroNames[hero], x, y, 20, 3085102);
    }

    /**
     * The page area: body fills it, border outlines it.
     */
    public static void beginFrame(Graphics graphics, boolean body, boolean border) {
        if (body) {
            fillRect(graphics, 32, 78, 176, 188, 4863014);
        }
        if (border) {
            graphics.setColor(15326645);
            graphics.drawRect(32, 78, 175, 187);
        }
    }

    /**
     * Shades the whole screen with color at alpha (0..255), e.g. 0 at 136 darkens it by about
     * half.
     */
    public static void drawShade(Graphics graphics, int color, int alpha) {
        int[] row = new int[240];
        for (int i = 0; i < row.length; i++) {
            row[i] = alpha << 24 | color;
        }
        Image shade = Image.createRGBImage(row, 240, 1, true);
        for (int y = 0; y < 320; y++) {
            graphics.drawImage(shade, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The field's sky above its ground.
     */
    public static void drawBackground(Graphics graphics) {
        fillRect(graphics, 0, 0, 240, 40, 8960232);
    }

    /**
     * The menu window under the tabs and the page.
     */
    public static void drawWindow(Graphics graphics) {
        drawFrame(graphics, 28, 50, 184, 220, 2);
    }

    /**
     * Marks for the two soft keys: left confirms, right goes back.
     */
    public static void drawSoftKeys(Graphics graphics) {
        drawPanel(graphics, 0, 304, 30, 16, 0);
        drawPanel(graphics, 210, 304, 30, 16, 0);
    }

    public static void drawTextBackground(Graphics graphics) {
        drawPanel(graphics, 38, 78, 150, 188, 2);
    }
}

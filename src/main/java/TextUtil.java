import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text in the game's one font: wrapping, line sizes and the help page's text.
 */
public final class TextUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    public static final int lineHeight = fontHeight + 2;
    public static final int lineSpacing = fontHeight + 4;
    public static final int charWidth = font.charWidth('m');
    public static final String helpText = "$phím 4, 6 hoặc trái, phải: đổi trang, đổi nhân vật, đổi số lượng"
            + "$phím 2, 8 hoặc lên, xuống: chọn mục, giữ phím để cuộn chữ"
            + "$phím 5, phím giữa hoặc phím mềm trái: xác nhận"
            + "$phím mềm phải: trở lại"
            + "$trình đơn: nhân vật, trang bị, vật phẩm, nhiệm vụ, pháp bảo"
            + "$pháp bảo thăng cấp cần lịch lãm hoặc tiền"
            + "$trình đơn hệ thống: trò chơi mới, cửa hàng, lưu trữ, âm lượng, hướng dẫn, thoát";

    /**
     * Lines no wider than width px, breaking at spaces. "$" starts a new line and a leading "$"
     * gives no empty line, so "$title $text" is the title line, then the text.
     */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = text.startsWith("$") ? 1 : 0;
        while (start <= text.length()) {
            int end = text.indexOf('$', start);
            if (end < 0) {
                end = text.length();
            }
            wrapLine(text.substring(start, end), width, lines);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Spaces may pass the width at a line's end; a word wider than the line is cut where it
    // reaches the width.
    private static void wrapLine(String text, int width, Vector lines) {
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                space = i;
            } else if (font.substringWidth(text, start, i + 1 - start) > width) {
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end).trim());
                start = space > start ? space + 1 : i;
            }
        }
        lines.addElement(text.substring(start).trim());
    }
}

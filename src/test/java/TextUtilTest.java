/*
 * Wraps a "$"-led text to 60 px and checks the title line, that no line passes 60 px, and that the
 * lines keep every non-space character in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilTest extends Phone {
    @Test
    public void wrapBreaksAtDollarsAndSpacesWithinTheWidth() {
        String[] lines = TextUtil.wrap("$kiếm gỗ đào $lực công kích+20%,tốc độ+1 bạo kích", 60);
        assertEquals("kiếm gỗ đào", lines[0]);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(TextUtil.font.stringWidth(lines[i]) <= 60);
            text.append(lines[i]);
        }
        assertEquals("kiếmgỗđàolựccôngkích+20%,tốcđộ+1bạokích", text.toString().replace(" ", ""));
    }
}

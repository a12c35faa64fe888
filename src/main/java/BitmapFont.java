/*
 * Draws text with a system Font in one fixed colour and restores the Graphics colour and font
 * afterwards. drawString forwards the whole string to drawStringEx, which clamps the range, fixes
 * the anchor and draws the substring.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text for menus, dialogs and labels: a system Font drawn in one colour (no glyph art ships).
public class BitmapFont {
    public Font font;
    public int color;

    public BitmapFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int measureWidth(String s) {
        // A null string measures 0 wide rather than failing.
        return s == null ? 0 : font.stringWidth(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            drawStringEx(g, s, 0, s.length(), x, y, anchor);
        }
    }

    // Draws s.substring(from, to); VCENTER is handled here, as Graphics does not take it for text.
    public void drawStringEx(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if (from < 0) {
            from = 0;
        }
        if (to > s.length()) {
            to = s.length();
        }
        if (to <= from) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Shift up by half the font height and draw as TOP instead. With a 15 px font, y moves
            // up 7.
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // The next two steps add a missing horizontal or vertical anchor bit, so drawSubstring
        // gets one of each.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        // The caller's colour and font are saved here and restored after drawing.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        g.setColor(color);
        g.drawSubstring(s, from, to - from, x, y, anchor);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}

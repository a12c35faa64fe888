/*
 * Holds the menu state (screen id, item rows, cursor, popup) and the dialog-text state that the
 * canvas drives. enterScreen rebuilds the rows for a screen id from the string table. Translated
 * key calls pass through fresh() for debounce and repeat, then reach move, side, select and back,
 * which either change a settings or lobby value or call actions on the canvas. Each frame,
 * update() advances ticks, the press flash and scrolling, and paint() draws the background, title,
 * info, status line, list or page, popup and soft-key labels. Taps found while painting become key
 * presses through tap(). attach must run before any screen is entered, because most paths
 * dereference canvas.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu, HUD text and dialog object of the canvas (one instance, GameCanvas.hud).
 * Menus are lists of items drawn with plain fills and the fonts; the labels come from the
 * "menu" string table (textTable). The canvas reads rows 10, 12, 17, 19 and 21 of that table
 * itself. Keys arrive already translated: prevItem/nextItem (2/8), cursorLeft/cursorRight (4/6),
 * selectOption (5, fire, left soft) and runPendingAction (#, right soft). Taps on a row are turned
 * into key presses through the canvas, like its own soft-key corners.
 */
public class GameScreen {
    /**
     * Shared by all instances and created lazily by the first constructor; drawLines uses
     * activeFont for dialog text and falls back to font.
     */
    public static BitmapFont font, activeFont, smallFont;
    /**
     * Same Font as font, drawn in yellow for the title and the selected row.
     */
    private static BitmapFont hiFont; // the highlighted item

    // text shown by the canvas (dialogs and full story pages)
    public String[][] textTable, levelNames;
    public String[] textLines;
    /**
     * When typed drawing is requested, textFlags bit 8 caps it at charLimit characters. charsDrawn
     * keeps growing across drawLines calls and is set back to 0 by showTextWithFont.
     */
    public int textFlags, charLimit, charsDrawn, panelWidth, itemHeight, topY, bottomY;
    public boolean slideActive, animate = true, busy, pendingDialog;
    public String popupText;
    /**
     * -1 in pendingAction, actionDelay or pressedItem means none. actionDelay is a millisecond
     * countdown, and scrollInput is a number of lines that updateSlide turns into scrolling.
     */
    public int pendingAction = -1, actionDelay = -1, pressedItem = -1, pressTicks, scrollInput;
    public int screenId = -1, bgOffsetX, bgOffsetY, footerHeight;
    public Image cursorImage, arrowTile;
    public byte focusIndex, pendingRow; // two-player lobby: side and level

    private GameCanvas canvas;
    private String title;
    private String[] info;            // lines under the title, or the lines of a text page
    private boolean page;             // a scrolling text page instead of a list
    /**
     * These are parallel arrays: ids[i] is the action id of row i and labels[i] is its text. add
     * fills them in order.
     */
    private String[] labels = new String[48];
    private int[] ids = new int[48];
    /**
     * count is the number of rows in use, cursor the selected row and first the top row currently
     * visible in paintList.
     */
    private int count, cursor, first;
    private int parent = 200;         // where settings and help go back to
    /**
     * Index i holds settings row id 300 + i; change edits ids 302, 304, 305 and 306 here.
     */
    private byte[] rowValues = new byte[8]; // settings rows 300..307
    private String[] popupLines, statusLines;
    private String statusText;
    /**
     * scrollMax is set by the last paintInfo or paintPage. dragY is -1 while no drag is in
     * progress.
     */
    private int scrollY, scrollTarget, scrollMax, dragY = -1;
    /**
     * savedLevel is the first byte of the save record, or -1 without one. mainCursor is the id of
     * the last main-menu item acted on.
     */
    private int ticks, bgPhase, savedLevel = -1, mainCursor;
    /**
     * One slot per logical key: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back.
     */
    private int[] keyTick = new int[6];
    private long[] keyStart = new long[6], keyRep = new long[6];
    private long lastKey;
    private boolean aboutFromMenu, ending;
    /**
     * The cheat bits (see cheats()) as they were when the about page opened, or when a toggle was
     * last reported.
     */
    private int cheatState;

    public GameScreen() {
        if (font == null) {
            initFonts();
        }
        // Both heights follow the font, so the layout scales with the device font.
        footerHeight = font.getHeight() + 4;
        itemHeight = font.getHeight() + 3;
    }

    public static void initFonts() {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        font = new BitmapFont(f, 0xFFFFFF);
        hiFont = new BitmapFont(f, 0xFFE040);
        smallFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
        activeFont = font;
    }

    public void attach(GameCanvas c) {
        canvas = c;
        loadImages(700);
    }

    public void loadRowTable(String name) {
        textTable = Loader.loadStrings(name);
        levelNames = Loader.loadStrings("lvl_s"); // row 0 single-player names, row 1 two-player names
        if (levelNames.length == 0) {
            levelNames = new String[][] {new String[0]};
        }
        String[] names = levelNames[0];
        // Pad the single-player names to 40 entries. A missing or empty name becomes the row 20
        // column 1 text plus the one-based number, so index 4 shows that word followed by " 5".
        if (names.length < 40) { // the loading screen reads [0][level]: never out of range
            levelNames[0] = new String[40];
            for (int i = 0; i < 40; i++) {
                levelNames[0][i] = i < names.length && names[i].length() > 0 ? names[i] : t(20, 1) + " " + (i + 1);
            }
        }
    }

    /**
     * Any failure (no table, short row or column) yields "", so the screens still build before the
     * table is loaded.
     */
    private String t(int row, int col) {
        try {
            return textTable[row][col];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Column 0 is skipped because callers use it as the screen title.
     */
    private String join(int row) { // columns 1.. of a row, one paragraph each
        StringBuffer b = new StringBuffer();
        for (int i = 1; textTable != null && row < textTable.length && i < textTable[row].length; i++) {
            b.append(textTable[row][i]).append('\n');
        }
        return b.toString();
    }

    // set 0: single-player names (lvl_s row 0); set 1: two-player names (lvl_ms, else lvl_s row 1)
    private String levelName(int set, int i) {
        String s = null;
        try {
            // Set 1 reads row 0 of the canvas's lvlMsTable; if that throws, it falls back to row 1
            // of levelNames.
            s = set == 0 ? levelNames[0][i] : canvas.lvlMsTable[0][i];
        } catch (Exception e) {
            try {
                s = levelNames[1][i];
            } catch (Exception e2) {
            }
        }
        // A null or empty name becomes the same generic "word number" label that loadRowTable
        // uses.
        return s != null && s.length() > 0 ? s : t(20, 1) + " " + (i + 1);
    }

    // ---------------------------------------------------------------- images

    public void loadImages(int id) {
        if (id < 0) {
            cursorImage = null; // ensureCursorImage brings it back when needed
            return;
        }
        ensureCursorImage();
        if (arrowTile == null) {
            arrowTile = image("/menu_arr.png");
        }
    }

    public void ensureCursorImage() {
        if (cursorImage == null) {
            cursorImage = image("/menu_cur.png");
        }
    }

    private static Image image(String path) {
        try {
            return ImageLoader.load(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void clearDecor() {
        setPopupText(null);
        pressedItem = -1;
        pressTicks = 0;
        bgOffsetX = bgOffsetY = 0;
    }

    public void animateBackground() {
        bgPhase++;
        int p = bgPhase & 31;
        // p runs 0..31, and the triangle wave 0..16..0 minus 8 gives -8..8. Shifting left by 7
        // turns each step into half a pixel in 8.8, so p = 0 gives -1024 (-4 px) and p = 16 gives
        // 1024 (+4 px).
        bgOffsetY = ((p < 16 ? p : 32 - p) - 8) << 7; // 8.8 fixed point, +-4 px
    }

    // ---------------------------------------------------------------- sprites

    /** Draws frame record f (7 bytes) of table t from images[t[f*7+6]], clipped to the frame. */
    public static void drawSprite(Graphics g, Image[] images, byte[] t, int x, int y, int f, int anchor) {
        // Each record is 7 bytes: source x and y in the image, width, height, signed x and y
        // offsets, and the image index.
        int o = f * 7;
        if (images == null || t == null || o < 0 || o + 7 > t.length) {
            return;
        }
        int idx = t[o + 6] & 0xFF;
        if (idx >= images.length || images[idx] == null) {
            return;
        }
        int w = t[o + 2] & 0xFF, h = t[o + 3] & 0xFF;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // The offsets are read as signed bytes, without & 0xFF, so a frame can move up or left of
        // its anchor.
        x += t[o + 4];
        y += t[o + 5];
        // Drawing the image at minus the source corner puts that corner at the window's top-left,
        // so only the frame's w by h cells show.
        window(g, images[idx], x, y, w, h, -(t[o] & 0xFF), -(t[o + 1] & 0xFF));
    }

    /** Draws a w x h window of img anchored at (x, y), the image shifted by (offX, offY) in it. */
    public static void drawAligned(Graphics g, Image img, int x, int y, int anchor, int w, int h, int offX, int offY) {
        if (img == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        window(g, img, x, y, w, h, offX, offY);
    }

    private static void window(Graphics g, Image img, int x, int y, int w, int h, int dx, int dy) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect narrows the existing clip, and the saved clip is put back afterwards, so
        // callers keep their own clip.
        g.clipRect(x, y, w, h);
        g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // ---------------------------------------------------------------- dialog text (canvas)

    /** Wraps text to width at once; flags: 8 typewriter, 4 full page (see textFlags). */
    public void showTextWithFont(String text, int width, int height, int flags, BitmapFont f, int mode, int start) {
        if (f == null) {
            f = font;
        }
        // The text is wrapped once here. Later frames only draw textLines, so a width change needs
        // another call.
        textLines = Loader.wrapText(text, f, width, true);
        textFlags = flags;
        panelWidth = width;
        itemHeight = f.getHeight() + 3;
        charLimit = charsDrawn = 0;
        // start is the first scroll position, and scrolling begins with no easing toward it.
        scrollY = scrollTarget = start;
        scrollInput = 0;
        pendingAction = actionDelay = -1;
        slideActive = true;
    }

    public void resetText() {
        textLines = null;
        textFlags = charLimit = scrollInput = 0;
        scrollY = scrollTarget = 0;
        pendingAction = actionDelay = -1;
        slideActive = false;
    }

    /** Per dialog frame: counts actionDelay down, turns scrollInput into scrolling. */
    public void updateSlide() {
        if (actionDelay >= 0) {
            // The countdown runs only while actionDelay is not negative. It can drop below zero by
            // part of a frame and then stays there.
            actionDelay -= (int) GameCanvas.frameDelta;
        }
        if (scrollInput != 0) {
            // Lines turn into pixels: scrollInput -1 with itemHeight 18 moves the target up 18 px.
            // scroll() then clamps and eases toward it.
            scrollTarget += scrollInput * itemHeight;
            scrollInput = 0;
        }
        scroll();
        // slideActive stays true for as long as text lines are set.
        slideActive = textLines != null;
    }

    /** Drag scrolling while the pointer is held (dialog pages and menu text pages). */
    public void handleDrag(boolean menu) {
        if (GameCanvas.pointerHeld && (menu ? page : textLines != null)) {
            if (dragY >= 0) {
                // Moving the finger up (pointer y falling) raises scrollTarget, so the content
                // follows the finger. scrollY jumps there at once, so a drag has no easing.
                scrollTarget += dragY - GameCanvas.pointerY;
                scrollY = scrollTarget;
            }
            // The previous pointer y is kept for the next frame; -1 on release means the next
            // press does not jump.
            dragY = GameCanvas.pointerY;
        } else {
            dragY = -1;
        }
    }

    private void scroll() {
        // Clamp to 0..scrollMax before easing.
        if (scrollTarget > scrollMax) {
            scrollTarget = scrollMax;
        }
        if (scrollTarget < 0) {
            scrollTarget = 0;
        }
        // Each call halves the remaining gap. Going down from 0 to 10 gives 5, 8, 9, 10; without
        // the +1, a gap of 1 would shift to 0 and stop at 9. Going up, the arithmetic shift rounds
        // toward minus infinity, so 10 to 0 gives 5, 2, 1, 0.
        scrollY += (scrollTarget - scrollY + (scrollTarget > scrollY ? 1 : 0)) >> 1;
    }

    /** Full story page: the lines in a column at x, centred when they fit, else scrolled. */
    public void paintInfo(Graphics g, int x, int y, int w, int h) {
        if (textLines == null) {
            return;
        }
        // The text area is the middle three quarters of h. With h = 320, it starts 40 px below y
        // and is 240 px tall.
        int top = y + (h >> 3), areaH = h - (h >> 2), total = textLines.length * itemHeight;
        scrollMax = total > areaH ? total - areaH : 0;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, top, w, areaH);
        // Text that fits is centred: 180 px of lines in a 240 px area start 30 px below the top.
        // Taller text is offset by scrollY.
        drawLines(g, x, total > areaH ? top - scrollY : top + ((areaH - total) >> 1), 0, textLines.length, true);
        g.setClip(cx, cy, cw, ch);
    }

    /** Dialog box: count lines from first, itemHeight apart, inside (x, y, w, h). */
    public void drawTextList(Graphics g, int x, int y, int w, int h, int lineX, int first, int count, boolean typed) {
        if (textLines == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The clip spans 0..w horizontally and y..y+h vertically, so lines are cut only at the top
        // and bottom.
        g.clipRect(0, y, w, h);
        drawLines(g, lineX, y, first, count, typed);
        g.setClip(cx, cy, cw, ch);
    }

    // typewriter contract: at most charLimit characters in all, each drawn one added to charsDrawn
    private void drawLines(Graphics g, int x, int y, int from, int n, boolean typed) {
        BitmapFont f = activeFont != null ? activeFont : font;
        // The typewriter cap applies only when the caller asks for typed drawing and textFlags has
        // bit 8.
        boolean limit = typed && (textFlags & 8) != 0;
        for (int i = from < 0 ? 0 : from; i < from + n && i < textLines.length; i++, y += itemHeight) {
            String s = textLines[i];
            int len = s.length();
            // A line is cut to the budget that is left, and drawing stops once none is left. With
            // charLimit 25 and three 10-character lines, this draws 10, 10 and 5.
            if (limit && len > charLimit - charsDrawn) {
                len = charLimit - charsDrawn;
                if (len <= 0) {
                    return;
                }
            }
            f.drawStringEx(g, s, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
            charsDrawn += len;
        }
    }

    public void setPopupText(String s) {
        popupText = s;
        // Clearing popupLines makes paintPopup wrap the new text on its next draw.
        popupLines = null;
    }

    // ---------------------------------------------------------------- settings rows

    public void setRowState(int screen, int row, byte value) {
        if (screen == 300 && row >= 300 && row < 308) {
            rowValues[row - 300] = value;
            if (row == 302 && canvas != null) {
                // Besides the stored value, row 302 also sets canvas.noBg.
                canvas.noBg = value == 0; // display mode 0 (compact) hides the HUD top strip
            }
        }
    }

    public int lookupValue(int screen, int row) {
        return screen == 300 && row >= 300 && row < 308 ? rowValues[row - 300] : 0;
    }

    private void change(int id, int d, boolean wrap) {
        if (id == 303) { // controls: touch path (0) or on-screen d-pad (2)
            // Row 303 toggles the static controlScheme between 0 and 2 whichever way d points, and
            // stores nothing in rowValues.
            GameCanvas.controlScheme = (byte) (GameCanvas.controlScheme == 2 ? 0 : 2);
        } else {
            // Row 306 runs 0..10 and the others 0..1. select passes wrap = true and cycles (306 at
            // 10 goes to 0); left and right clamp (306 at 10 stays at 10).
            int max = id == 306 ? 10 : 1, v = rowValues[id - 300] + d;
            if (v < 0) {
                v = wrap ? max : 0;
            }
            if (v > max) {
                v = wrap ? 0 : max;
            }
            setRowState(300, id, (byte) v);
        }
        // The canvas reloads its settings after every change, including a toggle of row 303.
        canvas.loadSettings();
    }

    private String optionText(int id) {
        // Rows 302, 304 and 305 show their value as a column of table rows 3, 4 and 5. Row 303
        // shows row 22 by scheme, and any other row shows the number.
        int v = rowValues[id - 300];
        switch (id) {
            case 302: return t(3, v);
            case 303: return t(22, GameCanvas.controlScheme == 2 ? 1 : 0);
            case 304: return t(4, v);
            case 305: return t(5, v);
            default: return "" + v;
        }
    }

    // ---------------------------------------------------------------- screens

    private void add(int id, String label) {
        ids[count] = id;
        labels[count++] = label;
    }

    private void text(String s) {
        // The 16 px cut leaves the 8 px margins that paintPage draws at (x = 8 and W - 8).
        info = Loader.wrapText(s, font, GameCanvas.screenWidth - 16, true);
        page = true;
    }

    public void enterScreen(int id) {
        GameCanvas c = canvas;
        screenId = id;
        busy = true;
        GameCanvas.pendingScreenChange = true; // run() answers with alertNotice: a short vibration
        // Every piece of list, page, scroll and popup state is reset before the switch builds the
        // new screen.
        count = cursor = first = 0;
        title = null;
        info = null;
        page = false;
        scrollY = scrollTarget = scrollMax = 0;
        setPopupText(null);
        pressedItem = -1;
        for (int i = 0; i < 6; i++) {
            keyTick[i] = ticks; // a key still held from the previous screen does not act here
        }
        switch (id) {
            case 100:
                title = t(1, 0);
                add(12, t(1, 1));
                add(13, t(1, 2));
                break;
            case 200:
                if (c != null && c.linkPhase <= 0) {
                    c.showLinkMessage(-1); // no link message over the main menu
                }
                // The first byte of the single-player record is the saved level. With no record,
                // or an empty one, the Continue item (id 1) is left out.
                byte[] save = Loader.readRecord("dedmorozx2_sp");
                savedLevel = save != null && save.length > 0 ? save[0] : -1;
                title = t(0, 11);
                for (int i = 0; i < 11; i++) {
                    // Continue (i = 0) needs a save. The two-player item (i = 3) needs a session
                    // and Bluetooth. Ids stay i + 1 when items are skipped, so mainCursor matches
                    // by id and not by position.
                    if (i == 0 && savedLevel < 0 || i == 3 && (c == null || c.session == null || GameCanvas.bluetoothMissing)) {
                        continue;
                    }
                    add(i + 1, t(0, i));
                    if (i + 1 == mainCursor) {
                        cursor = count - 1; // back on the item that was left
                    }
                }
                break;
            case 250:
                title = t(20, 0);
                // Level-select rows carry ids 1000 + level index, which action and status() decode
                // back.
                for (int i = 0; i < unlocked(); i++) {
                    add(1000 + i, (i + 1) + ". " + levelName(0, i));
                }
                break;
            case 300:
                title = t(2, 0);
                c.applySettings();
                add(302, t(2, 1));
                // The controls row appears only on pointer devices, because it switches touch
                // schemes.
                if (GameCanvas.pointerSupported) {
                    add(303, t(2, 2));
                }
                add(304, t(2, 3));
                add(305, t(2, 4));
                add(306, t(2, 5));
                add(30, t(2, 6));
                break;
            case 400:
                title = t(6, 0);
                add(20, t(6, 1));
                add(21, t(6, 2));
                // Continuing a saved two-player game (id 22) is offered only when that record
                // exists.
                if (Loader.readRecord("dedmorozx2_mp") != null) {
                    add(22, t(6, 3));
                }
                add(23, t(6, 4));
                add(24, t(6, 5));
                break;
            case 450:
                title = t(11, 0);
                pendingDialog = false;
                c.pauseRequested = c.lobbyStarted = c.peerLobbyStarted = c.hostStartRequested = c.remotePauseRequested = false;
                add(451, t(11, 1));
                add(452, t(11, 2));
                // The host (hostSide != 0) resets the level and side choices and gets the start
                // item; the joiner gets a line explaining that the host chooses.
                if (c.hostSide != 0) {
                    focusIndex = pendingRow = 0;
                    add(453, t(11, 3));
                } else {
                    info = new String[] {t(11, 7)};
                }
                break;
            case 700:
                title = t(7, 0);
                for (int i = 0; i < 5; i++) {
                    add(40 + i, t(7, i + 1));
                }
                break;
            case 750:
                parent = 700;
                title = t(15, 0);
                text(join(15));
                break;
            case 850:
                boolean won = c.levelState == 2;
                title = t(8, won ? 0 : 1);
                if (won && c.boardType == 0) { // unlock the next level for level select
                    // levelIndex + 2 is the one-based number of the next level. Winning index 3
                    // gives n = 5 (capped at levelCount), so unlocked() then opens levels 0..4.
                    int n = GameCanvas.levelIndex + 2;
                    if (n > GameCanvas.levelCount) {
                        n = GameCanvas.levelCount;
                    }
                    if (c.levelNo < n) {
                        c.levelNo = n;
                    }
                }
                // The third line is empty when score counting is off.
                info = new String[] {t(8, 2) + " " + c.levelScore, t(8, 3) + " " + c.formatElapsed(c.elapsedTime, false),
                        GameCanvas.scoreCounting ? t(8, 4) + " " + c.totalScore : ""};
                if (won) {
                    add(50, t(8, 5));
                }
                add(51, t(8, 6));
                add(52, t(8, 7));
                break;
            case 1000: {
                title = t(13, 0);
                int n = 0;
                try {
                    n = GameCanvas.scoreCount();
                } catch (Exception e) {
                }
                // At least one line exists, so info[0] can hold the "no scores" text; the first
                // score entry overwrites it when scores exist.
                info = new String[n > 0 ? n : 1];
                info[0] = t(13, 1);
                for (int i = 0; i < n; i++) {
                    // Entries use "name<TAB>value", which paintPage splits into a left label and a
                    // right-aligned value.
                    info[i] = (i + 1) + ". " + GameCanvas.scoreName(i) + "\t" + GameCanvas.scoreValue(i);
                }
                page = true;
                break;
            }
            case 1100:
                title = t(14, 0);
                info = new String[] {t(14, 1) + " " + c.dateString(), "", t(14, 2) + "\t" + c.giftsCollected,
                        t(14, 3) + "\t" + c.stepsWalked, t(14, 4) + "\t" + c.bouldersFallen,
                        t(14, 5) + "\t" + c.formatElapsed(c.elapsedMs, false)};
                page = true;
                break;
            case 1200:
                // aboutFromMenu is set only by menu item 9, so arriving any other way shows the
                // ending text before the about text.
                ending = !aboutFromMenu; // reached through resetLevel(1200) after the last level
                aboutFromMenu = false;
                if (c != null) {
                    c.dialogFinished = false;
                    c.keyRecorderIndex = 0; // record typed codes afresh
                }
                cheatState = cheats();
                title = t(ending ? 23 : 16, 0);
                text((ending ? join(23) + "\n" : "") + join(16));
                break;
            case 1300:
                parent = 200;
                title = t(15, 0);
                text(join(15));
                break;
            case 1500:
                title = t(18, 0);
                info = new String[] {t(18, 1)};
                add(60, t(18, 2));
                add(61, t(18, 3));
                // The second item (id 61, which goes back) starts selected.
                cursor = 1;
                break;
        }
        // Page screens skip this step: their lines are either wrapped already by text() or drawn
        // as they are.
        if (!page && info != null) { // wrap the lines under the title
            Vector v = new Vector();
            for (int i = 0; i < info.length; i++) {
                String[] w = Loader.wrapText(info[i], font, GameCanvas.screenWidth - 16, true);
                for (int j = 0; j < w.length; j++) {
                    v.addElement(w[j]);
                }
            }
            info = new String[v.size()];
            v.copyInto(info);
        }
    }

    public void leaveScreen(int next, boolean close, boolean clearText) {
        screenId = next;
        // A negative next screen clears busy.
        busy = next >= 0;
        count = 0;
        page = false;
        info = null;
        title = null;
        setPopupText(null);
        pressedItem = -1;
        if (close) {
            pendingDialog = false;
        }
        if (clearText) {
            resetText();
        }
    }

    // levels open in level select: those reached (levelNo, the last story level) or all with cheat A
    private int unlocked() {
        GameCanvas c = canvas;
        // With debugKeys every level is open. Otherwise the count is the larger of levelNo and one
        // past max(lastStoryLevel, maxLevel), capped at levelCount: levelNo 3, lastStoryLevel 1
        // and maxLevel 4 give 5.
        int n = GameCanvas.debugKeys ? GameCanvas.levelCount : Math.max(c.levelNo, Math.max(GameCanvas.lastStoryLevel, c.maxLevel) + 1);
        return n > GameCanvas.levelCount ? GameCanvas.levelCount : n;
    }

    private static int cheats() {
        // Bit 1 is debugKeys and bit 2 is showFrameTime.
        return (GameCanvas.debugKeys ? 1 : 0) | (GameCanvas.showFrameTime ? 2 : 0);
    }

    // ---------------------------------------------------------------- keys

    // false for a key held since the last frame, except that moves repeat after a short hold
    private boolean fresh(int k, boolean repeat) {
        long now = System.currentTimeMillis();
        // The key counts as held when this slot was seen in this update or the one before and the
        // canvas's last code still equals its active key.
        boolean held = ticks - keyTick[k] <= 1 && canvas.lastCode == canvas.activeKey; // a new press is not held
        keyTick[k] = ticks;
        lastKey = now;
        if (!held) {
            keyStart[k] = keyRep[k] = now;
            return true;
        }
        // A held key repeats only when repeat is allowed, after 400 ms of hold, then every 120 ms:
        // it acts at 0, then at 400, 520 and so on. Select and back never repeat.
        if (!repeat || now - keyStart[k] < 400 || now - keyRep[k] < 120) {
            return false;
        }
        keyRep[k] = now;
        return true;
    }

    public void prevItem() {
        if (fresh(0, true)) {
            move(-1);
        }
    }

    public void nextItem() {
        if (fresh(1, true)) {
            move(1);
        }
    }

    public void cursorLeft() {
        if (fresh(2, true)) {
            side(-1);
        }
    }

    public void cursorRight() {
        if (fresh(3, true)) {
            side(1);
        }
    }

    public void selectOption() {
        if (fresh(4, false)) {
            select();
        }
    }

    public void runPendingAction() {
        if (fresh(5, false)) {
            back();
        }
    }

    private void move(int d) {
        if (popupText != null) {
            return;
        }
        if (page) {
            // On a page, up and down scroll by one line of the page font.
            scrollTarget += d * (font.getHeight() + 2);
        } else if (count > 0) {
            // The cursor wraps: with count 5, up from row 0 goes to row 4.
            cursor = (cursor + d + count) % count;
        }
    }

    private void side(int d) {
        if (popupText != null || page || count == 0) {
            return;
        }
        int id = ids[cursor];
        if (id >= 302 && id <= 306) {
            change(id, d, false);
        } else if (id == 451 || id == 452) {
            lobby(id, d);
        } else if (screenId == 100 || screenId == 1500) {
            move(d);
        }
    }

    private void lobby(int id, int d) {
        int n = canvas.twoPlayerLevelCount;
        if (canvas.hostSide == 0 || pendingDialog) {
            return; // the joiner only watches the host's choice
        }
        if (id == 451 && n > 0) {
            // The level index cycles modulo twoPlayerLevelCount: with 3 levels, left from 0 goes
            // to 2. The side flips between 0 and 1.
            pendingRow = (byte) ((pendingRow + d + n) % n);
        } else if (id == 452) {
            focusIndex = (byte) (1 - focusIndex);
        }
    }

    private void select() {
        GameCanvas c = canvas;
        if (popupText != null) {
            // On the lobby popup, a joiner who has seen the host's start and not yet answered
            // accepts it.
            if (screenId == 450 && c.hostSide == 0 && c.hostStartRequested && !c.peerLobbyStarted) {
                c.pauseRequested = c.peerLobbyStarted = true; // the joiner accepts the host's start
                setPopupText(t(11, 8));
            } else if (screenId != 450 && !(screenId == 850 && c.boardType != 0)) {
                setPopupText(null); // waiting popups stay until the partner answers
            }
            return;
        }
        if (page) {
            if (screenId == 1200 && cheats() != cheatState) { // a typed code just toggled
                int now = cheats();
                // The bit that changed picks the message. Bit 1 shows row 24 column 0 or 1 by
                // debugKeys; otherwise column 2 or 3 by showFrameTime.
                setPopupText(((now ^ cheatState) & 1) != 0 ? t(24, GameCanvas.debugKeys ? 0 : 1) : t(24, GameCanvas.showFrameTime ? 2 : 3));
                cheatState = now;
                return;
            }
            back();
            return;
        }
        if (count == 0) {
            return;
        }
        // The chosen row flashes for a few updates (see update()).
        pressedItem = cursor;
        pressTicks = 0;
        int id = ids[cursor];
        // On the reset prompt, a canvas pendingAction of -6 means "yes" whatever row is selected.
        if (screenId == 1500 && c.pendingAction == -6) {
            id = 60; // the left soft key is "yes"
        }
        if (id >= 302 && id <= 306) {
            change(id, 1, true);
        } else if (id == 451 || id == 452) {
            lobby(id, 1);
        } else {
            action(id);
        }
    }

    private void action(int id) {
        GameCanvas c = canvas;
        if (screenId == 200) {
            // Returning to the main menu puts the cursor back on this id.
            mainCursor = id;
        }
        switch (id) {
            case 1: // continue the saved single-player game
                c.levelSelectPlay = false;
                c.startLevel(true, savedLevel);
                return;
            case 2: // new game: score mode on from the first level
                c.saveSlot = 1;
                GameCanvas.lastLevel = 0;
                c.totalScore = 0;
                c.pendingFlag = true; // touch hint at the start
                c.startGame(0);
                return;
            case 3:
                enterScreen(250);
                return;
            case 4:
                enterScreen(400);
                return;
            case 5:
            case 43:
                parent = screenId;
                enterScreen(300);
                return;
            case 6:
                enterScreen(1000);
                return;
            case 7:
                enterScreen(1100);
                return;
            case 8:
                enterScreen(1300);
                return;
            case 9:
                aboutFromMenu = true;
                enterScreen(1200);
                return;
            case 10:
                enterScreen(1500);
                return;
            case 11:
                c.stopGame();
                return;
            case 12: // sound prompt
            case 13:
                boolean was = GameCanvas.soundMode != 0;
                setRowState(300, 305, (byte) (id == 12 ? 1 : 0));
                c.loadSettings(); // plays a sound itself when sound was off
                if (id == 12 && was) {
                    GameCanvas.playRandomSound();
                }
                enterScreen(200);
                return;
            case 20: // two players: create / join, new (continueSaved 0) or saved (continueSaved 1)
            case 21:
            case 22:
            case 23:
                // Ids 22 and 23 continue a saved two-player game; 20 and 21 start a new one.
                GameCanvas.continueSaved = (byte) (id >= 22 ? 1 : 0);
                // Ids 21 and 23 call the canvas's reset; ids 20 and 22 start hosting.
                if (id == 21 || id == 23) {
                    c.reset();
                } else {
                    c.startHosting();
                }
                return;
            case 453:
                if (c.twoPlayerLevelCount > 0) {
                    // The host marks the start as its own and waits. update() sets lobbyStarted
                    // once the partner's remotePauseRequested arrives.
                    pendingDialog = c.peerLobbyStarted = true;
                    setPopupText(t(11, 6));
                }
                return;
            case 40:
                c.enterDialog();
                return;
            case 41:
            case 51: // restart / retry
                // In a two-player game (boardType != 0), restart goes through the canvas's dialog
                // and retry waits for the partner, instead of restarting locally.
                if (c.boardType != 0) {
                    if (id == 41) {
                        c.restartSent = true;
                        c.enterDialog();
                    } else {
                        c.retryRequested = true;
                        setPopupText(t(8, 10));
                    }
                } else {
                    c.startLevel(false, GameCanvas.levelIndex, null, false, true);
                }
                return;
            case 42:
                enterScreen(750);
                return;
            case 44:
                c.resetLevel(200, false);
                return;
            case 50: // next level
                if (c.boardType != 0) {
                    c.nextRequested = true;
                    setPopupText(t(8, 10));
                } else {
                    c.startLevel(false, GameCanvas.levelIndex + 1);
                }
                return;
            case 52:
                c.resetLevel(200, true);
                return;
            case 60: // reset all data
                c.saveSettings();
                Loader.deleteStore(GameCanvas.scoreStorePrefix + "_0");
                if (GameCanvas.scoreCounts != null) {
                    GameCanvas.scoreCounts[0] = 0;
                }
                c.maxLevel = 0;
                c.applySettings();
                Settings.applyVolume();
                return;
            case 24:
            case 30:
            case 61:
                back();
                return;
        }
        if (id >= 1000) { // level select: replay without score
            // maxLevel is raised to the last open index, so the open set does not shrink after a
            // replay.
            c.maxLevel = Math.max(c.maxLevel, unlocked() - 1);
            c.levelSelectPlay = true;
            c.saveSlot = 0;
            c.startLevel(false, id - 1000);
        }
    }

    private void back() {
        GameCanvas c = canvas;
        if (popupText != null) {
            // Back on the lobby popup leaves the lobby altogether. On the result screen it also
            // withdraws a pending next or retry request.
            if (screenId == 450) {
                c.resetLevel(200, true);
                return;
            }
            if (screenId == 850) {
                c.nextRequested = c.retryRequested = false;
            }
            setPopupText(null);
            return;
        }
        switch (screenId) {
            case 100:
                action(13);
                return;
            case 200:
                // Back on the main menu only moves the cursor to the last item, so a second press
                // is needed to act on it.
                cursor = count - 1;
                return;
            case 300:
            case 750:
                enterScreen(parent);
                return;
            case 400:
                c.stopSession();
                enterScreen(200);
                return;
            case 450:
            case 850:
                c.resetLevel(200, true);
                return;
            case 700:
                c.enterDialog();
                return;
            default:
                enterScreen(200);
        }
    }

    // ---------------------------------------------------------------- frame

    public void update() {
        ticks++;
        // The press flash lasts three updates.
        if (pressedItem >= 0 && ++pressTicks >= 3) {
            pressedItem = -1;
            pressTicks = 0;
        }
        GameCanvas c = canvas;
        // The host waiting on its start request treats the partner's remotePauseRequested as
        // acceptance.
        if (c != null && screenId == 450 && c.hostSide != 0 && pendingDialog && c.remotePauseRequested) {
            c.lobbyStarted = true; // the partner accepted the start
        }
        // A negative keyRecorderIndex is set back to 0 once keys have been idle for over a second.
        if (c != null && screenId == 1200 && c.keyRecorderIndex < 0 && System.currentTimeMillis() - lastKey > 1000) {
            c.keyRecorderIndex = 0; // after a second without keys a code can be typed (again)
        }
        handleDrag(true);
        scroll();
    }

    public void paint(Graphics g) {
        int W = GameCanvas.screenWidth, H = GameCanvas.screenHeight, fh = font.getHeight();
        g.setClip(0, 0, W, H);
        if (animate) {
            animateBackground();
        }
        g.setColor(0x101838);
        g.fillRect(0, 0, W, H);
        g.setColor(0x18244C);
        // Stripes are 16 px apart and slide with bgPhase; starting at offset minus 16 keeps the
        // top edge covered.
        for (int y = (bgPhase & 15) - 16; y < H; y += 16) {
            g.fillRect(0, y, W, 6);
        }
        int y = 6;
        // The canvas's message box takes the top lines, so the title starts below it.
        if (canvas != null && canvas.messageLines != null) { // below the canvas's link message box
            y += canvas.messageLines.length * fh + 6;
        }
        if (title != null) {
            hiFont.drawString(g, title, W >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += fh + 8;
        }
        String extra = status();
        if (!page && (info != null || extra != null)) {
            for (int i = 0; info != null && i < info.length; i++, y += fh + 2) {
                font.drawString(g, info[i], W >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }
            // The wrap is redone only when status() returns a different String object (a reference
            // compare), so the same string is not rewrapped every frame.
            if (extra != null && extra != statusText) {
                statusText = extra;
                statusLines = Loader.wrapText(extra, smallFont, W - 16, true);
            }
            for (int i = 0; extra != null && i < statusLines.length; i++, y += smallFont.getHeight() + 1) {
                smallFont.drawString(g, statusLines[i], W >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += 4;
        }
        // On pointer devices the footer band is at least a quarter of the shorter side, leaving
        // room for tap corners. W 240, H 320 and a 20 px footer give bottom 260; with keys only,
        // 298.
        int bottom = H - (GameCanvas.pointerSupported ? Math.max(footerHeight, Math.min(W, H) >> 2) : footerHeight + 2);
        if (page) {
            paintPage(g, y, bottom, W);
        } else {
            paintList(g, y, bottom, W);
        }
        if (popupText != null) {
            paintPopup(g, W, H, bottom);
        }
        // The labels index row 9. Lists show 0 on the left; pages show none there; the reset
        // prompt shows 4 and 5; menus 100 and 200 have no right label, and others show 1.
        paintMarkers(g, page ? -1 : screenId == 1500 ? 4 : 0,
                screenId == 100 || screenId == 200 ? -1 : screenId == 1500 ? 5 : 1);
    }

    // a live line under the info: level intros and the partner's wish on the result screen
    private String status() {
        GameCanvas c = canvas;
        try {
            if (screenId == 250 && count > 0) {
                // The level intro comes from lvlInTable row 0 at the selected level's index; any
                // lookup failure leaves no status line.
                return c.lvlInTable[0][ids[cursor] - 1000];
            }
            if (screenId == 450) {
                return c.lvlInTable[1][pendingRow];
            }
            if (screenId == 850 && c.boardType != 0 && (c.peerNextRequested || c.peerRetryRequested)) {
                return t(8, c.peerNextRequested ? 8 : 9);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private String label(int i) {
        int id = ids[i];
        if (id >= 302 && id <= 306) {
            return labels[i] + ": < " + optionText(id) + " >";
        }
        if (id == 451) {
            return labels[i] + ": " + levelName(1, pendingRow);
        }
        if (id == 452) {
            // The host shows focusIndex and the joiner the other value, so the two screens show
            // opposite columns of row 11.
            return labels[i] + ": " + t(11, 4 + (canvas.hostSide != 0 ? focusIndex : 1 - focusIndex));
        }
        return labels[i];
    }

    private void paintList(Graphics g, int top, int bottom, int W) {
        // Rows are 1.5 font heights plus 2 px: a 16 px font gives 26 px rows. vis is how many fit,
        // at least one.
        int fh = font.getHeight(), rh = fh + (fh >> 1) + 2, vis = (bottom - top) / rh;
        if (vis < 1) {
            vis = 1;
        }
        // first slides only as far as needed to keep the cursor on screen.
        if (cursor < first) {
            first = cursor;
        }
        if (cursor >= first + vis) {
            first = cursor - vis + 1;
        }
        // A list shorter than the space is centred vertically.
        int y = top + (count < vis ? (bottom - top - count * rh) >> 1 : 0);
        for (int i = first; i < count && i < first + vis; i++, y += rh) {
            boolean sel = i == cursor && popupText == null;
            if (sel || i == pressedItem) {
                g.setColor(i == pressedItem ? 0x5078D0 : 0x2C4C9C);
                g.fillRect(8, y, W - 16, rh - 2);
            }
            (sel ? hiFont : font).drawString(g, label(i), W >> 1, y + (rh - 2 >> 1), Graphics.HCENTER | Graphics.VCENTER);
            // Taps are checked while drawing: the tapped row becomes the cursor and flashes, and
            // the tap is fed in as a key.
            if (popupText == null && GameCanvas.isTappedIn(8, y, W - 16, rh)) {
                cursor = pressedItem = i;
                pressTicks = 0;
                int key = 53, px = GameCanvas.pointerX; // option rows: left / right third change the value
                if (ids[i] >= 302 && ids[i] <= 306 || ids[i] == 451 || ids[i] == 452) {
                    // Value rows split into thirds: left gives '4' (52), right '6' (54), the
                    // middle '5' (53). With W = 240, x < 80 is left and x > 160 is right.
                    key = px < W / 3 ? 52 : px > W - W / 3 ? 54 : 53;
                }
                tap(key);
            }
        }
        arrows(g, W, top, y, first > 0, first + vis < count);
    }

    private void paintPage(Graphics g, int top, int bottom, int W) {
        int lh = font.getHeight() + 2;
        // The scroll range comes from the page height, so update()'s scroll() clamps against the
        // last painted page.
        scrollMax = Math.max(0, info.length * lh - (bottom - top));
        g.setClip(0, top, W, bottom - top);
        for (int i = 0; i < info.length; i++) {
            int y = top + i * lh - scrollY;
            // Lines wholly outside the band are skipped.
            if (y + lh < top || y > bottom) {
                continue;
            }
            String s = info[i];
            int tab = s.indexOf('\t');
            if (tab >= 0) { // "label<TAB>value": value on the right
                font.drawString(g, s.substring(tab + 1), W - 8, y, Graphics.RIGHT | Graphics.TOP);
                s = s.substring(0, tab);
            }
            font.drawString(g, s, 8, y, Graphics.LEFT | Graphics.TOP);
        }
        // The clip goes back to the full screen before the arrows and later layers draw.
        g.setClip(0, 0, W, GameCanvas.screenHeight);
        arrows(g, W, top, bottom, scrollY > 0, scrollY < scrollMax);
    }

    private void arrows(Graphics g, int W, int top, int bottom, boolean up, boolean down) {
        g.setColor(0xF0D040);
        int x = W >> 1;
        if (up) {
            // Small triangles just outside the band show that more rows or text lie above or
            // below.
            g.fillTriangle(x - 6, top, x + 6, top, x, top - 6);
        }
        if (down) {
            g.fillTriangle(x - 6, bottom, x + 6, bottom, x, bottom + 6);
        }
    }

    private void paintPopup(Graphics g, int W, int H, int bottom) {
        int lh = font.getHeight() + 2, bw = W - (W >> 3);
        if (popupLines == null) {
            // The wrap is kept until setPopupText clears popupLines.
            popupLines = Loader.wrapText(popupText, font, bw - 16, true);
        }
        int bh = popupLines.length * lh + 16, bx = (W - bw) >> 1, by = (H - bh) >> 1;
        g.setColor(0x203878);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0xFFFFFF);
        g.drawRect(bx, by, bw - 1, bh - 1);
        for (int i = 0; i < popupLines.length; i++) {
            font.drawString(g, popupLines[i], W >> 1, by + 8 + i * lh, Graphics.HCENTER | Graphics.TOP);
        }
        // Any tap above the footer counts as '5' on the popup.
        if (GameCanvas.isTappedIn(0, 0, W, bottom)) {
            tap(53);
        }
    }

    // a tap becomes a key press, released after one frame (as the canvas does for its corners)
    private void tap(int key) {
        GameCanvas c = canvas;
        // activeKey is set first, so fresh() sees lastCode matching the tapped key as in a real
        // press.
        c.activeKey = key;
        c.pressKey(key);
        c.syntheticKeyDown = true;
        GameCanvas.resetInputFlags();
    }

    /** Soft-key labels in the bottom corners: ids index row 9 of the table, -1 none. */
    public void paintMarkers(Graphics g, int left, int right) {
        int W = GameCanvas.screenWidth, H = GameCanvas.screenHeight;
        g.setClip(0, 0, W, H);
        for (int side = 0; side < 2; side++) {
            int id = side == 0 ? left : right;
            if (id < 0) {
                continue;
            }
            String s = t(9, id);
            // Each label box is its text width plus 8 px, at the left edge or flush with the right
            // edge.
            int w = font.measureWidth(s) + 8, x = side == 0 ? 0 : W - w;
            g.setColor(0x203060);
            g.fillRect(x, H - footerHeight, w, footerHeight);
            font.drawString(g, s, x + 4, H - footerHeight + 2, Graphics.LEFT | Graphics.TOP);
        }
    }
}

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean dirty;
    public static boolean isDebugMode;
    static int screenHeight;
    static int globalCounter;
    static int SPEED;
    static boolean soundLocked;
    static int screenWidth;
    boolean visible = true;
    int[] keyBuffer;
    int frameIndex;
    int cameraY2;
    int visibleFrame;
    byte[][] levelTiles;
    int viewCols;
    String[] textLines;
    Image cachedImage;
    Image overlayImage;
    Image[] sprites;
    int viewRows;
    int viewHeight;
    int viewYaw;
    boolean flagB;
    int animState;
    int animStep;
    int stateTimer;
    int cameraX;
    int cameraY;
    static boolean isLoading;
    int resultCode;
    int coinCount;
    int coinGoal;
    static int bonusTimer;
    byte[] keyStates;
    byte[][] fogLayer;
    static long frameDelta;
    String[][] textTable;
    int fadeOut;
    byte[][] grid;
    int[] pathBuf;
    int[] pathDir;
    public static byte gameState;
    public static byte difficulty;
    GameFont font;
    boolean isRunningLevel;
    public static byte soundMode;
    public static byte musicLevel;
    String[][] labels;
    public static byte displayMode;
    boolean needsRepaint;
    int idleTicks;
    public static byte episode;
    int totalScore;
    int levelNo;
    byte hour;
    int livesLost;
    int bestScore;
    byte saveFlags;
    int pendingCount;
    byte minute;
    int bonusScore;
    int jumpCount;
    byte second;
    byte dayOfMonth;
    byte month;
    int year;
    int deathCount;
    int elapsedMs;
    boolean paused;
    byte[] extraData;
    byte[] digitData;
    int frameIndexA;
    int flashCount;
    int flashLimit;
    int flashDelay;
    int animFrame;
    int shakeCount;
    int shakeLimit;
    int shakeDelay;
    boolean canPause;
    static long lastTickTime;
    String[][] lvlInTable;
    String[][] lvlMsTable;
    String[][] lvlTable;
    Image fadeImage;
    int barCurrent;
    int barMax;
    Image logoImage;
    String message;
    Image bannerImage;
    int bannerPhase;
    int bannerTop;
    int bannerTarget;
    int bannerY;
    int messageStep;
    int introPhase;
    int fadeOffset;
    int fadeStep;
    GameScreen hud;
    int[][] cellGrid;
    int tickCount;
    boolean busy;
    byte boardType;
    public static String serverTag = "dedmorozx2";
    Actor[] entities;
    boolean autoAdvance;
    boolean firstFrame;
    int stepCount;
    int exitTime;
    static int[] spriteSlots;
    int moveTimer;
    boolean hasKey2;
    boolean flagA;
    boolean initialized = true;
    static byte languageIndex;
    Image backButtonImage;
    static int[] levelScores;
    static String[][] levelNames;
    static int[][] levelCounts;
    Thread gameThread;
    LevelLoader loader;
    static int[] levelTimeLimits;
    int scoreCounter;
    public static boolean canRun = false;
    String[][] dialogText;
    boolean gameOverFlag;

    final void releaseLevel(boolean releaseLoader) {
        entities = null;
        cellGrid = null;
        levelTiles = null;
        fogLayer = null;
        grid = null;
        pathBuf = null;
        pathDir = null;
        releaseResources();
        extraData = null;
        overlayImage = null;
        if (releaseLoader) {
            // Clearing running first lets the loader thread see the stop request before the
            // reference is dropped.
            if (loader != null) {
                loader.running = false;
                gameOverFlag = false;
                loader = null;
                try {
                    // The 200 ms pause gives the loader thread time to notice running is false and
                    // exit before new level data is built.
                    Thread.sleep(200);
                } catch (Exception ex) {
                }
            }
        }
    }

    private void resetDialog() {
        dialogText = null;
        hud.resetText();
        paused = false;
    }

    private void resetState() {
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(calendar.HOUR_OF_DAY);
        int minute = calendar.get(calendar.MINUTE);
        int second = calendar.get(calendar.SECOND);
        this.dayOfMonth = (byte) dayOfMonth;
        this.month = (byte) month;
        this.year = year;
        this.hour = (byte) hour;
        this.minute = (byte) minute;
        this.second = (byte) second;
        this.saveFlags = 0;
        this.livesLost = 0;
        this.deathCount = 0;
        this.bonusScore = 0;
        this.jumpCount = 0;
        this.pendingCount = 0;
        this.bestScore = 0;
        this.elapsedMs = 0;
        GameCanvas.soundMode = 0;
        GameCanvas.musicLevel = 7;
        GameCanvas.displayMode = 1;
        this.levelNo = 1;
        GameCanvas.bonusTimer = 0;
        this.scoreCounter = 0;
        this.stepCount = 0;
        this.tickCount = 0;
        GameCanvas.difficulty = 1;
        GameCanvas.gameState = 0;
        this.totalScore = 0;
        this.idleTicks = 0;
        languageIndex = 0;
    }

    private void loadConfig() {
        try {
            byte[] cfg = Loader.readRecord((new StringBuffer()).append(serverTag).append("cfg").toString());

            // Each field is read back from the fixed offset writeConfig stores it at; both methods
            // must change together. A short or missing record throws, and the catch falls back to
            // resetState.
            soundMode = cfg[0];
            musicLevel = cfg[1];
            displayMode = cfg[2];
            levelNo = cfg[3];
            bonusTimer = cfg[4];
            scoreCounter = Loader.readInt(cfg, 5);
            stepCount = Loader.readInt(cfg, 9);
            moveTimer = cfg[13];
            tickCount = cfg[14];
            difficulty = cfg[15];
            gameState = cfg[16];
            dayOfMonth = cfg[17];
            month = cfg[18];
            year = Loader.readInt(cfg, 19);
            hour = cfg[23];
            minute = cfg[24];
            second = cfg[25];
            saveFlags = cfg[26];
            livesLost = Loader.readInt(cfg, 27);
            deathCount = Loader.readInt(cfg, 31);
            bonusScore = Loader.readInt(cfg, 35);
            jumpCount = Loader.readInt(cfg, 39);
            pendingCount = Loader.readInt(cfg, 43);
            bestScore = Loader.readInt(cfg, 47);
            elapsedMs = Loader.readInt(cfg, 51);
            totalScore = Loader.readInt(cfg, 55);
            languageIndex = cfg[59];
        } catch (Exception e) {
            // Any failure while reading, including a record shorter than 60 bytes, resets every
            // setting to defaults rather than keeping a partial load.
            resetState();
        }
        // Settings are applied on both paths, so defaults from resetState take effect just like
        // loaded values.
        applySettings();
    }

    // события клавиатуры

    private void dispatchKey(int key, boolean pressed) {
        // While a repaint is pending, key releases are ignored and only presses go through.
        if (needsRepaint && !pressed) {
            return;
        }

        if (paused) {
            // Keys 35 and 53 need two presses when backButtonImage is set. The first arms
            // pendingAction 2 with a 125 delay. A later press only finishes once actionDelay has
            // dropped below zero.
            if (backButtonImage != null && (key == 35 || key == 53)) {
                if (hud.pendingAction < 0) {
                    hud.actionDelay = 125;
                    hud.pendingAction = 2;
                    return;
                }
                if (hud.actionDelay >= 0) {
                    return;
                }
                hud.pendingAction = -1;
            }
            // In the pause dialog, 56 and 50 scroll the text by one step and any other key is
            // swallowed. Only 35 and 53 close it.
            if (key != 35 && key != 53) {
                if (key == 56) { // DOWN
                    hud.scrollInput = 1;
                    return;
                }
                if (key == 50) { // UP
                    hud.scrollInput = -1;
                }
                return;
            }
            needsRepaint = true;
            handleFinish();
            return;
        }

        if (key == 35) {
            restartLevel();
        }

        // In this mode the digit keys move the camera by 192 per press. Corner keys move both
        // axes, and the straight directions also mark keyBuffer slots 0 to 3.
        if (autoAdvance) {
            switch (key) {
                case 42:
                case 53:
                    autoAdvance = !autoAdvance;
                    // Entering the mode at gameState 0 or 1 saves frameIndex in cameraY2 and hides
                    // frames. Leaving it shows frameIndex again.
                    if (gameState <= 1) {
                        if (autoAdvance) {
                            cameraY2 = frameIndex;
                            visibleFrame = 0;
                        } else {
                            visibleFrame = frameIndex;
                        }
                    }
                    needsRepaint = true;
                    break;
                case 49:
                    cameraY -= 192;
                    cameraX -= 192;
                    return;
                case 50:
                    cameraY -= 192;
                    keyBuffer[0] = 1;
                    return;
                case 51:
                    cameraY -= 192;
                    cameraX += 192;
                    return;
                case 52:
                    cameraX -= 192;
                    keyBuffer[1] = 1;
                    return;
                case 54:
                    cameraX += 192;
                    keyBuffer[2] = 1;
                    return;
                case 55:
                    cameraY += 192;
                    cameraX -= 192;
                    return;
                case 56:
                    cameraY += 192;
                    keyBuffer[3] = 1;
                    return;
                case 57:
                    cameraY += 192;
                    cameraX += 192;
                    return;
                default:
                    break;
            }
            return;
        }

        switch (key) {
            case 42:
                autoAdvance = !autoAdvance;
                if (gameState <= 1 && autoAdvance) {
                    cameraY2 = frameIndex;
                    visibleFrame = 0;
                }
                needsRepaint = true;
                break;
            case 49:
                return;
            case 55:
                // Keys 55 and 57 act only while isLoading. On board type 0 they start the
                // countdown; otherwise they set coinCount and exitTime to coinGoal. Key 55 also
                // sets resultCode -2 and both flags.
                if (isLoading) {
                    resultCode = -2;
                    if (boardType == 0) {
                        startCountdown(true);
                    } else {
                        coinCount = coinGoal;
                        exitTime = coinGoal;
                        flagA = true;
                        hasKey2 = true;
                    }
                }
                needsRepaint = true;
                return;
            case 57:
                if (isLoading) {
                    if (boardType == 0) {
                        startCountdown(true);
                    } else {
                        coinCount = coinGoal;
                        exitTime = coinGoal;
                    }
                }
                needsRepaint = true;
                return;
            default:
                break;
        }
    }

    private void writeConfig() {
        // Only bytes 0 to 59 are used; the rest of the 384-byte record stays zero. Each int takes
        // four bytes, so scoreCounter fills 5 to 8 and stepCount 9 to 12.
        byte[] cfg = new byte[384];
        cfg[0] = soundMode;
        cfg[1] = musicLevel;
        cfg[2] = displayMode;

        // levelNo, bonusTimer, moveTimer and tickCount are narrowed to one byte, so values outside
        // -128 to 127 wrap when read back.
        cfg[3] = (byte) levelNo;
        cfg[4] = (byte) bonusTimer;

        Loader.writeInt(scoreCounter, cfg, 5);
        Loader.writeInt(stepCount, cfg, 9);

        cfg[13] = (byte) moveTimer;
        cfg[14] = (byte) tickCount;
        cfg[15] = difficulty;
        cfg[16] = gameState;
        cfg[17] = (byte) dayOfMonth;
        cfg[18] = (byte) month;
        // The year needs a full int; a single byte cannot hold it.
        Loader.writeInt(year, cfg, 19);
        cfg[23] = (byte) hour;
        cfg[24] = (byte) minute;
        cfg[25] = (byte) second;
        cfg[26] = (byte) saveFlags;
        Loader.writeInt(livesLost, cfg, 27);
        Loader.writeInt(deathCount, cfg, 31);
        Loader.writeInt(bonusScore, cfg, 35);
        Loader.writeInt(jumpCount, cfg, 39);
        Loader.writeInt(pendingCount, cfg, 43);
        Loader.writeInt(bestScore, cfg, 47);
        Loader.writeInt(elapsedMs, cfg, 51);
        Loader.writeInt(totalScore, cfg, 55);
        cfg[59] = languageIndex;

        Loader.writeRecord((new StringBuffer()).append(serverTag).append("cfg").toString(), cfg);
    }

    final void launch() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    private void advanceLoading() {
        firstFrame = true;
        try {
            switch (introPhase) {

                case 1:

                    fadeImage = ImageLoader.load("/lz.png");

                    logoImage = loadImage("ld.png");
                    bannerImage = null;
                    // установка стартовой координаты для логотипа
                    fadeOffset = screenHeight >> 4;
                    fadeStep = 1;
                    // старт главной анимации
                    introPhase = 2;
                    messageStep = -1;
                    fadeOut = 0;
                    barCurrent = 0;
                    // The bar fills three quarters of the width. At a width of 240 that is 180.
                    barMax = (screenWidth - (screenWidth >> 2));
                    break;
                case 3:

                    // очистка
                    fadeImage = null;
                    logoImage = null;
                    try {
                        Thread.sleep(2500);
                    } catch (Exception ex) {
                    }

                    fadeImage = loadImage("/or.png");
                    if (fadeImage != null) {
                        bannerImage = loadImage("/or_f.png");
                        bannerY = screenHeight + 1;
                        // The banner rests one thirty-second of the height above the bottom edge.
                        // It starts just below the screen at screenHeight + 1.
                        bannerTarget = (screenHeight - (screenHeight >> 5) - bannerImage.getHeight());
                        bannerTop = bannerTarget;
                        bannerPhase = 0;
                    }

                    // Without the second splash the intro is skipped and the menu opens at once.
                    // Screen 200 is used when soundLocked is set, otherwise 100.
                    if (fadeImage == null) {
                        bannerImage = null;
                        resetTimers();
                        if (soundLocked) {
                            hud.enterScreen(200);
                        } else {
                            hud.enterScreen(100);
                        }
                        firstFrame = false;
                        break;
                    }
                    fadeOffset = 0;
                    fadeOut = screenHeight >> 4;
                    introPhase = 4;
                    boolean fR1 = canRun;
                    message = fR1 ? hud.textTable[10][1] : hud.textTable[10][0];

                    messageStep = 0;

                    // если на стартовом экране следует избежать лого 
                    if (!dirty) {
                        fadeOut = 0;
                    }
                    break;

                case 6:

                    fadeImage = null;
                    bannerImage = null;
                    firstFrame = false;
                    break;

                case 666:

                    limitFrameRate();
                    resetTimers();

                    firstFrame = false;
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        return;
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each field is zero-padded to two digits, giving dd.mm.yyyy hh:mm. The seconds part is added
     * only when s is zero or more; dateString passes -1 to leave it off.
     */
    private static String formatStamp(int dd, int mm, int yyyy, int h, int m, int s) {
        String str = ("");

        if (dd < 10) {
            str = new StringBuffer().append(str).append("0").append(dd).toString();
        } else {
            str = new StringBuffer().append(str).append(dd).toString();
        }

        str = new StringBuffer().append(str).append(".").toString();

        if (mm < 10) {
            str = new StringBuffer().append(str).append("0").append(mm).toString();
        } else {
            str = new StringBuffer().append(str).append(mm).toString();
        }

        str = new StringBuffer().append(str).append(".").toString();

        if (yyyy < 10) {
            str = new StringBuffer().append(str).append("0").append(yyyy).toString();
        } else {
            str = new StringBuffer().append(str).append(yyyy).toString();
        }

        str = new StringBuffer().append(str).append(" ").toString();

        if (h < 10) {
            str = new StringBuffer().append(str).append("0").append(h).toString();
        } else {
            str = new StringBuffer().append(str).append(h).toString();
        }

        str = new StringBuffer().append(str).append(":").toString();

        if (m < 10) {
            str = new StringBuffer().append(str).append("0").append(m).toString();
        } else {
            str = new StringBuffer().append(str).append(m).toString();
        }

        if (s >= 0) {
            str = new StringBuffer().append(str).append(":").toString();

            if (s < 10) {
                str = new StringBuffer().append(str).append("0").append(s).toString();
            } else {
                str = new StringBuffer().append(str).append(s).toString();
            }
        }

        return str;
    }

    private static byte mapDifficulty(int val) {
        // Values from 29 to 32 pass through unchanged. Ranges 21 to 28 map to 29, 30 or 32, and
        // anything else becomes 29.
        if ((val >= 29) && (val < 33)) {
            return (byte) val;
        }
        if ((val >= 21) && (val < 24)) {
            return 29;
        }
        if ((val >= 24) && (val < 26)) {
            return 30;
        }
        if ((val >= 26) && (val < 29)) {
            return 32;
        }
        return 29;
    }

    // value of the entry whose key matches, or -1
    private int findLevelInfo(String key) {
        for (int i = 0; i < textTable.length; i++) {
            // Keys are compared exactly. A non-numeric value in the second column throws
            // NumberFormatException.
            if (key.compareTo(textTable[i][0]) == 0) {
                return Integer.parseInt(textTable[i][1]);
            }
        }
        return -1;
    }

    /**
     * Index 11 and everything from 13 up fall through to category 0.
     */
    private static int categoryOf(int index) {
        if (index >= 0 && index < 3) {
            return 0;
        }
        if (index >= 3 && index < 4) {
            return 4;
        }
        if (index >= 4 && index < 6) {
            return 0;
        }
        if (index >= 6 && index < 7) {
            return 1;
        }
        if (index >= 7 && index < 8) {
            return 4;
        }
        if (index >= 8 && index < 9) {
            return 1;
        }
        if (index >= 9 && index < 10) {
            return 2;
        }
        if (index >= 10 && index < 11) {
            return 4;
        }
        if (index >= 12 && index < 13) {
            return 2;
        }
        return 0;
    }

    // table rows are 7 bytes wide
    private static int tableByte(byte[] table, int row, int column) {
        // The mask reads the byte as 0 to 255. For example, row 10, column 2 is at offset 72.
        return table[row * 7 + column] & 0xff;
    }

    final String dateString() {
        return formatStamp(dayOfMonth, month, year, hour, minute, -1);
    }

    // sums the glyph widths of a digit string; '/' uses row 10
    private int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '/') {
                width += tableByte(digitData, 10, 2);
            } else {
                // Every character other than '/' must be a single decimal digit, or parseInt
                // throws.
                int digit = Integer.parseInt(text.substring(i, i + 1));
                width += tableByte(digitData, digit, 2);
            }
        }
        return width;
    }

    public final void hideNotify() {
        try {
            visible = false;
            super.hideNotify();
        } catch (Exception ex) {
        }
    }

    static final String blankText() {
        return "";
    }

    static final int levelCount(int index) {
        // episode counts from 1. With the single-row tables that initGame builds, only episode 1
        // is in range.
        return levelCounts[episode - 1][index];
    }

    private void resetTimers() {
        // initGame reloads the config and every string table, so this runs only at these intro
        // transitions. Clearing frameDelta keeps the first tick from counting the load time.
        initialized = initGame();
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0;
    }

    private void initScreen() {
        Loader.init();

        font = GameScreen.defaultFont;

        labels = Loader.loadStrings("game_s");
        hud = new GameScreen();
        hud.loadRowTable("menu");
    }

    private static void resetSprites() {
        for (int i = 0; i < 2; i++) {
            // Each slot has 8 ints, and only the first four of each are reset. The first slot's
            // target is reset to -1.
            final int offset = i << 3;
            spriteSlots[offset + 0] = 0;
            spriteSlots[offset + 1] = 0;
            spriteSlots[offset + 2] = -1;
            spriteSlots[offset + 3] = 0;
        }
    }

    private void resetCounters(boolean full) {

        shakeDelay = 2000;
        shakeCount = 0;
        shakeLimit = 0;
        flashDelay = 4000;
        flashCount = 0;
        flashLimit = 0;
        animFrame = 0;
        frameIndexA = 0;

    }

    private boolean initGame() {

        resetCursor();
        resetFlags();
        canPause = false;
        hud.attach(this);

        // загрузка настроечных параметров
        loadConfig();

        hud.enterScreen(200);

        busy = true;
        isRunningLevel = false;

        font = GameScreen.defaultFont;

        MenuScreen.setup(this, GameScreen.defaultFont);
        initStatic();
        loadLevelNames();
        textTable = Loader.loadStrings("lvli_s");

        lvlTable = Loader.loadStrings("lvl_s");

        lvlMsTable = Loader.loadStrings("lvl_ms");

        lvlInTable = Loader.loadStrings("lvlin_s");

        short[] times = loadShorts("tt");
        if (times != null) {
            GameCanvas.levelTimeLimits = new int[times.length];
            for (int i = 0; i < times.length; i++) {
                // The stored times are in seconds and are turned into milliseconds here. For
                // example, 90 becomes 90000.
                levelTimeLimits[i] = times[i] * 1000;
            }
        } else {
            levelTimeLimits = null;
        }
        // 2 >> 1 is 1 and 2 << 5 is 64, so this gives one row of 64 entries.
        levelNames = new String[2 >> 1][2 << 5];
        levelCounts = new int[2 >> 1][2 << 5];
        levelScores = new int[2 >> 1];
        for (int l = 0; l < (2 >> 1); l++) {
            levelScores[0] = 0;
        }
        resetStats();

        return true;
    }

}

import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    boolean running;
    GameLevel session;
    public static boolean soundEnabled;
    static int screenHeight;
    int selectKey;
    static int highScore;
    static final int frameDelay;
    static boolean soundLocked;
    static String levelName;
    static final String appName;
    static int screenWidth;
    int cursorIndex;
    int[] keyBuffer;
    int centerX;
    int cameraY2;
    byte[][] levelTiles;
    int frameTime;
    int animTimer;
    Image backBuffer;
    int drawCount;
    boolean autoAdvance;
    int viewHeight;
    int viewRows;
    int viewWidth;
    int viewCols;
    int scrollX;
    int scrollY;
    int tileHeight;
    int tileWidth;
    static int[] sineTable;
    int pauseTimer;
    static boolean isLoading;
    int pendingLevelDelta;
    static final int[] dirX;
    static final int[] dirY;
    public static int gameState;
    int coinCount;
    int coinGoal;
    static int bonusTimer;
    static int levelIndex;
    int hintTimer;
    byte[][] tileLayer;
    static long startTime;
    int hudTimer;
    int blinkTick;
    boolean dialogOpen;
    int direction;
    int gameMode;
    int bonusTimer2;
    int fadeOut;
    boolean skipLoadingScreen;
    boolean levelCleared;
    byte[][] fogLayer;
    int[] pathBuf;
    int[] pathDir;
    boolean bossDefeated;
    boolean autoPlay;
    public static byte difficulty;
    boolean isRunningLevel;
    byte modeFlag;
    int groundHeight;
    boolean scrollActive;
    public static byte languageIndex;
    int blinkCounter;
    int totalScore;
    byte unlockedLevel;
    int killCount;
    int bonusCount;
    boolean paused;
    byte[] gfxBe;
    byte[] borderImage;
    byte[] extraData;
    byte[] gfxDust;
    byte[] frameDataC;
    byte[] entityData;
    byte[] frameDataD;
    byte[] frameDataE;
    byte[] itemData;
    byte[] extraData2;
    byte[] gfxHup;
    byte[] bannerData;
    int chainCount;
    int animClock;
    boolean canPause;
    int animStep2;
    int invulnTimer;
    boolean hintShown;
    boolean hintPending;
    int nextState;
    int pendingAction;
    boolean[] keyDown;
    boolean inputIdle;
    boolean releaseQueued;
    Image[] frameImages;
    Image loadingImage1;
    Image iconImage;
    int enemiesLeft;
    int spawnCount;
    int animFrame2;
    int displayScore;
    int elapsedTime;
    int mapWidthCode;
    byte[] levelList;
    int menuCount;
    byte[] menuList;
    int invulnFrames;
    int fireTimer;
    static boolean loading;
    int backgroundColor;
    int titleFrame;
    static int loadingProgress;
    static boolean ending;
    Image fadeImage;
    Image bannerImage;
    int bannerTimer;
    boolean gameOver2;
    GameScreen hud;
    int[][] cellGrid;
    int pathCapacity;
    int maxLevel;
    boolean busy;
    byte dirXCode;
    byte boardType;
    int hpShown;
    Actor[] entities;
    int entityCount;
    boolean firstFrame;
    Actor player;
    int playerIndex;
    Actor companion;
    int exitTime;
    int mpTimer;
    int attackTimer2;
    int partnerIndex;
    int flickerTimer;
    int blinkTimer;
    int dropTimer;
    int idleTime;
    int startX;
    int startY;
    int[] entityTable;
    int indexCount;
    int entityStride;
    int lastHp;
    int lastMp;
    int lastCode;
    byte actionType;
    int currentOffset;
    int targetOffset;
    boolean hasPartner;
    boolean partnerReady;
    boolean hasKey2;
    boolean hasMap;
    boolean keyCollected;
    boolean gotItem;
    boolean flagA;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    boolean flagE;
    boolean flagF;
    static byte lastLevel;
    static boolean debugTrace;
    int offsetX;
    int offsetY;
    boolean pendingLevelEnd;
    Image cachedImage;
    static long timeBase;
    int saveSlot;
    boolean pendingFlag;
    int scoreBase;
    boolean hasBonus;
    boolean hasWeapon;
    static int[] levelScores;
    PlaybackThread playbackThread;
    public static boolean canRun = false;
    boolean gameOverFlag;
    int canvasHeight;
    int canvasWidth;
    int originX2;
    int originY2;

    /**
     * Sets up and enters a level. restore loads from saveData instead of the level resource;
     * failed counts consecutive retries in mapWidthCode; flag only matters for the difficulty-1
     * intro text. Several early returns hand off to resetLevel before any level data is loaded.
     */
    final void startLevel(boolean restore, int count, byte[] saveData, boolean flag, boolean failed) {
        cursorIndex = 0;
        busy = false;
        displayScore = animFrame2 = 0;
        scoreBase = totalScore;
        blinkCounter = 0;
        indexCount = 6;
        // One header slot plus four ints per index; with indexCount 6 this is 1 + 24 = 25 ints,
        // and the table holds two such records.
        entityStride = 1 + 4 * indexCount;
        entityTable = new int[entityStride << 1];
        hintTimer = 0;
        // A queued level jump is applied once and clamped to 0..levelCount-1, e.g. count 3 with
        // delta -5 becomes 0.
        if (pendingLevelDelta != 0) {
            count += pendingLevelDelta;
            if (count >= levelCount) {
                count = levelCount - 1;
            }
            if (count < 0) {
                count = 0;
            }
            bonusTimer = count;
            pendingLevelDelta = 0;
        }
        blinkTick = 0;
        levelCleared = false;
        // mapWidthCode grows on each failed attempt and drops back to 0 on any other start.
        if (failed) {
            mapWidthCode++;
        } else {
            mapWidthCode = 0;
        }
        scrollActive = false;
        busy = true;
        autoAdvance = false;
        dialogOpen = false;
        dirXCode = 0;
        actionType = 0;
        flagE = false;
        flagF = false;
        fireTimer = -1;
        invulnTimer = -1;
        invulnFrames = -1;
        animStep2 = -1;
        levelIndex = count;
        // levelIndex is capped at 15 even when count is larger, so later progress checks compare
        // against at most 15.
        if (levelIndex > 15) {
            levelIndex = 15;
        }
        keyCollected = false;
        gotItem = false;
        flagC = false;
        flagD = false;
        hasWeapon = false;
        hasBonus = false;
        // Only manual play on board type 0 raises maxLevel and unlockedLevel. In autoplay, a level
        // beyond maxLevel aborts to resetLevel unless a load is in progress.
        if (!autoPlay) {
            if (boardType == 0) {
                if (levelIndex > maxLevel) {
                    maxLevel = levelIndex;
                    unlockedLevel = (byte) (levelIndex + 1);
                }
                bonusTimer = count;
            }
        } else if (levelIndex > maxLevel && !isLoading) {
            resetLevel(200, true);
            return;
        }
        // Running past the last available level ends the game through resetLevel(1200) instead of
        // loading data.
        if (levelIndex >= levelCount) {
            resetLevel(1200, true);
            hud.busy = true;
            return;
        }
        gameOver2 = false;
        playerIndex = 0;
        partnerIndex = 0;
        if (boardType != 0) {
            hasPartner = false;
            partnerReady = false;
            hasKey2 = false;
            hasMap = false;
            flagA = false;
            flagB = false;
        }
        resumeMusic();
        hud.leaveScreen(-1, true, false);
        hud.clearDecor();
        mpTimer = -1;
        blinkTimer = -1;
        spawnCount = 0;
        enemiesLeft = 0;
        busy = false;
        canPause = true;
        // The loading screen runs as a fixed sequence of timed steps, about 1.85 s of waits in
        // total, before the screen state is cleared.
        if (!skipLoadingScreen) {
            loadLoadingImages();
            addScoreAndWait(0, 100L);
            addScoreAndWait(8, 50L);
            addScoreAndWait(8, 50L);
            addScoreAndWait(4, 50L);
            int step = 0;
            for (int i = 0; i < 10; i++) {
                addScoreAndWait(16, (long) 100);
            }
            addScoreAndWait(0, 500L);
            clearScreenState();
        }
        byte levelCode = levelList[count];
        // Resource names are zero-padded to two digits: levelCode 0 gives "l01", levelCode 11
        // gives "l12". Board types other than 0 use the "m" prefix instead.
        String resource = new StringBuffer().append("l").append(levelCode + 1).toString();
        if (levelCode < 9) {
               resource = new StringBuffer().append("l0").append(levelCode + 1).toString();
        }
        if (boardType != 0) {
            resource = new StringBuffer().append("m").append(levelCode + 1).toString();
            if (levelCode < 9) {
                 resource = new StringBuffer().append("m0").append(levelCode + 1).toString();
            }
        }
        paused = difficulty == 1 && flag && boardType == 0;
        allocEntities(128);
        bonusTimer2 = -1;
        gameMode = 0;
        direction = 0;
        elapsedTime = 0;
        dropTimer = 0;
        // The player and the companion are always the first two actors allocated. On board type 0
        // the companion is marked with flag 8, the same flag removeEntityAt sets.
        player = allocEntity();
        companion = allocEntity();
        player.init(768, 1280, 91, 0);
        player.frame = 44;
        if (boardType != 0) {
            companion.init(player.x + 256, player.y, 92, 0);
            companion.frame = 44;
            // modeFlag decides which of the HUD's two focus slots the player takes; the partner
            // takes the other one.
            if (modeFlag != 0) {
                playerIndex = hud.focusIndex;
                partnerIndex = 1 - hud.focusIndex;
            } else {
                playerIndex = 1 - hud.focusIndex;
                partnerIndex = hud.focusIndex;
            }
        } else {
            companion.flags = 8;
        }
        coinGoal = 0;
        extraData = new byte[23];
        extraData2 = new byte[10];
        loadGraphics();
        // extraData is zeroed after loadGraphics and before the map or level load, which may fill
        // it.
        for (int l = 0; l < extraData.length; l++) {
            extraData[l] = 0;
        }
        if (restore) {
            loadMap(saveData);
        } else {
            coinCount = 0;
            exitTime = 0;
            coinGoal = 0;
            loadLevel(resource, null);
            hpShown = 3;
            attackTimer2 = 3;
        }
        debugTrace = false;
        if (!isLoading) {
            debugTrace = boardType == 0 && !autoPlay && saveSlot == 1 && levelIndex == lastLevel;
        }
        displayScore = animFrame2;
        companion.frame = 44;
        // With modeFlag 0 the two actors trade roles, so player always carries type 91 and
        // companion type 92. consumeEntity relies on these types.
        if (boardType != 0) {
            timeBase = -1;
            if (modeFlag == 0) {
                Actor temp = player;
                player = companion;
                companion = temp;
                player.type = 91;
                companion.type = 92;
            }
            playbackThread = new PlaybackThread(this);
            playbackThread.start();
        }
        rebuildEntityGrid();
        if (!autoPlay && !restore) {
            saveState();
        }
        hud.loadImages(700);
        loadImages();
        cachedImage = backBuffer = null;
        if (paused) {
            showText(null, true, false, false);
        }
        // Tile size is read from the graphics header, so loadGraphics must run before this line.
        tileWidth = readValue(frameDataC, 0, 2);
        tileHeight = readValue(frameDataC, 0, 3);
        resetView(false);
        resetStatics();
        groundHeight = 768;
        originX2 = 0;
        canvasWidth = screenWidth;
        originY2 = 0;
        canvasHeight = screenHeight;
        offsetX = offsetY = 0;
        // Two extra tiles per axis cover partially visible edge tiles, e.g. a 176-pixel width with
        // 16-pixel tiles gives 13 columns. viewCols and viewRows use 8.8 fixed point with a margin
        // of 8.
        viewWidth = canvasWidth / tileWidth + 2;
        viewHeight = canvasHeight / tileHeight + 2;
        viewCols = (canvasWidth << 8) / tileWidth + 8;
        viewRows = (canvasHeight << 8) / tileHeight + 8;
        fogLayer = new byte[viewHeight][viewWidth];
        // The path buffers hold at most one step per visible row and column; pathBuf stores an x,y
        // pair per step.
        pathCapacity = viewWidth + viewHeight;
        pathBuf = new int[pathCapacity << 1];
        pathDir = new int[pathCapacity + 1];
        cameraY2 = 0;
        centerX = screenWidth >> 1;
        flickerTimer = -1;
        blinkTimer = -1;
        mpTimer = -1;
        idleTime = 0;
        updateCamera(player, true);
        clampCamera();
        loadOptionalImages();
        // Actor positions are in 8.8 fixed point, so >> 8 gives the tile cell.
        startX = player.x >> 8;
        startY = player.y >> 8;
        hud.leaveScreen(-1, true, false);
        scrollActive = false;
        isRunningLevel = false;
        if (boardType == 0) {
            resetRound();
            scrollActive = true;
            isRunningLevel = true;
        }
        resetFlags();
        resetCursor();
        hasPartner = false;
        animClock = 0;
        chainCount = 0;
        // A restored game starts with the animation clock and chain count already advanced.
        if (restore) {
            animClock = 5000;
            chainCount = 5;
        }
        if (canRun) {
            currentOffset = targetOffset = readValue(itemData, 2, 2);
            pendingLevelEnd = pendingFlag;
            pendingFlag = false;
        } else {
            pendingLevelEnd = false;
            pendingFlag = false;
        }
        lastHp = coinCount;
        lastMp = exitTime;
        refreshLevel(-1);
        gameOver2 = boardType != 0;
        // A multiplayer board without a connected session is reset straight away, after all the
        // setup above has run.
        if (boardType != 0 && !session.connected) {
            resetLevel(200, true);
        }
        keyCollected = true;
        skipLoadingScreen = false;
        playBackgroundMusic();
    }

    final void startLevel(boolean restore, int count) {
        startLevel(restore, count, null, true, false);
    }

    /**
     * Probes slot names l01..l40 and m01..m40 and records, in order, which indices exist, so
     * levelList and menuList map a compact count to a resource number.
     */
    private void loadLevelNames() {
        levelCount = 0;
        levelList = new byte[40];
        for (int i = 0; i < 40; i++) {
            String name = new StringBuffer().append("l").append(i + 1).toString();
            if (i < 9) {
                name = new StringBuffer().append("l0").append(i + 1).toString();
            }
            if (Loader.resources.exists(Loader.resourceName(name))) {
                levelList[levelCount++] = (byte) i;
            }
        }
        menuCount = 0;
        menuList = new byte[40];
        for (int i = 0; i < 40; i++) {
            String name = new StringBuffer().append("m").append(i + 1).toString();
            if (i < 9) {
                name = new StringBuffer().append("m0").append(i + 1).toString();
            }
            if (Loader.resources.exists(Loader.resourceName(name))) {
                menuList[menuCount++] = (byte) i;
            }
        }
    }

    private void loadLoadingImages() {
        loadingProgress = 0;
        loading = true;
        isRunningLevel = false;
        busy = false;
        ending = true;
        hud.loadImages(-1);
        loadingImage1 = loadImage("/ld1.png");
        iconImage = loadImage("/ld2.png");
        frameImages = new Image[2];
        // If either of the frame images is missing, the whole array is dropped rather than left
        // half filled.
        for (int j = 0; j < 2; j++) {
            frameImages[j] = loadImage(new StringBuffer().append("/ld").append(j + 3).append(".png").toString());
            if (frameImages[j] == null) {
                frameImages = null;
                break;
            }
        }
        // This colour is kept as the fallback when ld1.png cannot be loaded.
        backgroundColor = 0x152C5E;
        // Take the background colour from the top-left pixel of the loading image.
        if (loadingImage1 != null) {
            int[] rgb = new int[1];
            loadingImage1.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            backgroundColor = rgb[0];
        }
        titleFrame = 0;
    }

    private void allocEntities(int count) {
        entities = new Actor[count];
        entityCount = 0;
    }

    private static void clearSoundLock() {
        soundLocked = false;
    }

    /**
     * A cell packs its actor index in the high bits and the actor type in the low byte, with 0
     * meaning empty. An occupied cell is passable only for a type 18 actor at frame 26 or later
     * whose tile value plus 3 lies in 32..35.
     */
    private boolean isFreeCell(int x, int y) {
        if (cellGrid[y][x] == 0) {
            return true;
        }
        int entityIdx = cellGrid[y][x] >> 8;
        int tileCode = cellGrid[y][x] & 255;
        if (tileCode == 18) {
            Actor actor = entities[entityIdx];
            int v = levelTiles[y][x] + 3;
            if (actor.frame >= 26) {
                if (v >= 32 && v < 36) {
                    return true;
                }
            }
        }
        return false;
    }

    private void resetCursor() {
        nextState = 0;
        pendingAction = 0;
        inputIdle = true;
        releaseQueued = false;
    }

    /**
     * Arrow and fire key codes are folded into the keypad digits 2, 8, 4, 6 and 5, and -7 is
     * folded into selectKey. keyDown is indexed from '#' (35); codes outside the array are dropped
     * by the catch.
     */
    protected final void keyPressed(int keyCode) {
        int k = BaseCanvas.translateKey(keyCode);
        if (Platform.keyPressed(k)) {
            return;
        }
        if (MenuScreen.keyPressed(k)) {
            return;
        }
        int c = k;
        pendingAction = k;
        // Map directional and soft keys onto keypad codes.
        if (k == -1) {
            c = 50;
        }
        if (k == -2) {
            c = 56;
        }
        if (k == -3) {
            c = 52;
        }
        if (k == -4) {
            c = 54;
        }
        if (k == -6 || k == -5) {
            c = 53;
        }
        if (k == -7) {
            c = selectKey;
        }
        // '*', '0' and the select key show the hint, and any other key leaves it pending.
        if (c == 42 || c == selectKey || c == 48) {
            hintShown = true;
            hintPending = false;
        } else {
            hintPending = true;
            hintShown = false;
        }
        inputIdle = false;
        lastCode = nextState;
        try {
            keyDown[(nextState = c) - 35] = true;
        } catch (Exception err) {
        }
    }

    /**
     * Same mapping as keyPressed, but for a code already translated, and the MenuScreen check is
     * skipped.
     */
    final void pressKey(int keyCode) {
        if (Platform.keyPressed(keyCode)) {
            return;
        }
        int c = keyCode;
        pendingAction = keyCode;
        if (keyCode == -1) {
            c = 50;
        }
        if (keyCode == -2) {
            c = 56;
        }
        if (keyCode == -3) {
            c = 52;
        }
        if (keyCode == -4) {
            c = 54;
        }
        if (keyCode == -6 || keyCode == -5) {
            c = 53;
        }
        if (keyCode == -7) {
            c = selectKey;
        }
        if (c == 42 || c == selectKey || c == 48) {
            hintShown = true;
            hintPending = false;
        } else {
            hintPending = true;
            hintShown = false;
        }
        inputIdle = false;
        lastCode = nextState;
        try {
            keyDown[(nextState = c) - 35] = true;
        } catch (Exception err) {
        }
    }

    protected final void keyReleased(int keyCode) {
        int c = BaseCanvas.translateKey(keyCode);
        if (Platform.isActive()) {
            return;
        }
        if (MenuScreen.isActive()) {
            return;
        }
        if (c == -1) {
            c = 50;
        }
        if (c == -2) {
            c = 56;
        }
        if (c == -3) {
            c = 52;
        }
        if (c == -4) {
            c = 54;
        }
        if (c == -6 || c == -5) {
            c = 53;
        }
        if (c == -7) {
            c = selectKey;
        }
        try {
            keyDown[c - 35] = false;
        } catch (Exception e) {
        }
        // A release before the press has been processed is queued, so the press is still seen for
        // one frame; updateInput then clears it.
        if (inputIdle) {
            nextState = 0;
            return;
        }
        releaseQueued = true;
    }

    /**
     * Synthetic release that mirrors keyReleased, used after a boss defeat to drop the key that
     * was held.
     */
    private void releaseKey(int key) {
        if (Platform.isActive()) {
            return;
        }
        int k = key;
        if (k == -1) {
            k = 50;
        }
        if (k == -2) {
            k = 56;
        }
        if (k == -3) {
            k = 52;
        }
        if (k == -4) {
            k = 54;
        }
        if (k == -6 || k == -5) {
            k = 53;
        }
        if (k == -7) {
            k = selectKey;
        }
        try {
            keyDown[k - 35] = false;
        } catch (Exception e) {
        }
        if (inputIdle) {
            nextState = 0;
            return;
        }
        releaseQueued = true;
    }

    /**
     * Only one handler runs per frame, in this order: intro banner, game over, animation, busy
     * action, then normal options.
     */
    private final void processInput() {
        inputIdle = true;
        if (firstFrame) {
            // The intro is dismissed only by fire (53), once the banner has started and the fade
            // has finished.
            if (nextState == 53 && bannerTimer >= 0 && fadeOut == 0) {
                fadeImage = bannerImage = null;
                firstFrame = false;
                resetCursor();
                resetFlags();
                resetDialog();
                if (soundLocked) {
                    hud.enterScreen(200);
                } else {
                    hud.enterScreen(100);
                }
            }
        } else if (gameOverFlag) {
            if (nextState == 35) {
                session.reset();
                if (!levelCleared) {
                    resetLevel(200, false);
                }
            }
        } else if (animTimer > 0) {
            handleKey(nextState);
        } else if (busy) {
            handleAction(nextState);
        } else {
            handleOption(nextState, false);
        }
        lastCode = nextState;
        if (bossDefeated) {
            releaseKey(pendingAction);
            bossDefeated = false;
        }
    }

    private final void updateInput() {
        processInput();
        if (releaseQueued) {
            nextState = 0;
            releaseQueued = false;
        }
    }

    /**
     * Already-dying actors are ignored, and type 55 only gets a timer instead of dying. Each real
     * kill lowers enemiesLeft exactly once.
     */
    private void killEntity(Actor a) {
        if (a.state == 3) {
            return;
        }
        if (a.type == 55) {
            a.timer = 3000;
            return;
        }
        if (debugTrace) {
            animFrame2 += 250;
        }
        a.state = 3;
        a.frame = 0;
        a.step = 0;
        a.anim = 4;
        enemiesLeft--;
    }

    /**
     * Clears the previous, current and next cells. For type 13 this happens only if the current
     * cell still holds that type, so another actor's claim is left untouched. The slot is nulled
     * without compacting the array.
     */
    private void removeEntityAt(int index) {
        Actor p = entities[index];
        if (p.type == 13) {
            int tx = p.x >> 8;
            int ty = p.y >> 8;
            if ((cellGrid[ty][tx] & 0xFF) == p.type) {
                cellGrid[ty][tx] = 0;
                int sx = p.prevX >> 8;
                int sy = p.prevY >> 8;
                cellGrid[sy][sx] = 0;
                tx = p.nextX >> 8;
                ty = p.nextY >> 8;
                cellGrid[ty][tx] = 0;
            }
        } else {
            int sx = p.prevX >> 8;
            int sy = p.prevY >> 8;
            cellGrid[sy][sx] = 0;
            int tx = p.x >> 8;
            int ty = p.y >> 8;
            cellGrid[ty][tx] = 0;
            tx = p.nextX >> 8;
            ty = p.nextY >> 8;
            cellGrid[ty][tx] = 0;
        }
        p.flags |= 8;
        entities[index] = null;
        entityCount--;
    }

    /**
     * Searches only the first entityCount slots. Because removal leaves holes, an actor stored
     * beyond that count is not found.
     */
    private void removeEntityRef(Actor a) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == a) {
                removeEntityAt(i);
                return;
            }
        }
    }

    /**
     * Damage is ignored while gameMode is nonzero, while the actor is dying or removed, or while
     * that actor's invulnerability timer is running. On multiplayer boards types 91 and 92 each
     * keep their own lives and timers.
     */
    private void consumeEntity(Actor a, boolean isDoor) {
        if (boardType == 0) {
            if (gameMode != 0 || a.state == 3 || (a.flags & 8) > 0) {
                return;
            }
            if (blinkTimer >= 0) {
                return;
            }
        } else {
            if (gameMode != 0 || a.state == 3 || (a.flags & 8) > 0) {
                return;
            }
            if (a.type == 91 && blinkTimer >= 0) {
                return;
            }
            if (a.type == 92 && mpTimer >= 0) {
                return;
            }
        }
        if (isDoor) {
            playEffect(8);
        } else {
            playEffect(5);
        }
        if (a.type == 92) {
            attackTimer2--;
        } else {
            hpShown--;
            killCount++;
        }
        // A hit that leaves lives starts about 4 s of invulnerability. Reaching zero lives
        // switches the actor to the death animation.
        if (hpShown > 0 || attackTimer2 > 0) {
            if (boardType == 0) {
                blinkTimer = 4000;
                fireTimer = 23;
            } else if (a.type == 91 && hpShown > 0) {
                blinkTimer = 4000;
                fireTimer = 23;
            } else if (a.type == 92 && attackTimer2 > 0) {
                mpTimer = 4000;
                invulnFrames = 23;
            }
        }
        if (a.type == 91 && hpShown < 1 || a.type == 92 && attackTimer2 < 1) {
            a.state = 3;
            a.frame = 48;
            a.anim = 4;
            a.step = 0;
        }
    }

    private void consumeEntityQueued(Actor a, boolean isDoor) {
        consumeEntity(a, isDoor);
    }

    /**
     * languageIndex is 1-based in this lookup; a value of 0 would index out of bounds.
     */
    final static int currentSkinColor() {
        return levelScores[languageIndex - 1];
    }

    /**
     * Each graphics block is loaded only once and kept across levels.
     */
    private void loadGraphics() {
        if (frameDataE == null) {
            frameDataE = Loader.resources.load("gfx_g_c");
        }
        if (frameDataD == null) {
            frameDataD = Loader.resources.load("gfx_g_a_c");
        }
        if (bannerData == null) {
            bannerData = Loader.resources.load("gfx_he_c");
        }
        if (frameDataC == null) {
            frameDataC = Loader.resources.load("gfx_e_c");
        }
        if (gfxDust == null) {
            gfxDust = Loader.resources.load("gfx_dust_c");
        }
        if (gfxHup == null) {
            gfxHup = Loader.resources.load("gfx_hup_c");
        }
        if (borderImage == null) {
            borderImage = Loader.resources.load("border_c");
        }
        if (entityData == null) {
            entityData = Loader.resources.load("gfx_fp_c");
        }
        if (gfxBe == null) {
            gfxBe = Loader.resources.load("gfx_be_c");
        }
    }
}

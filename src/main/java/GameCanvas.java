import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean hostMode;
    LinkManager link;
    public static boolean soundEnabled;
    static int screenHeight;
    int volume;
    static int tileSize;
    static final int doubleTileSize;
    static boolean loaded;
    static String playerName;
    static final String appName;
    static int screenWidth;
    static boolean debugMode;
    int menuIndex;
    boolean running = true;
    int[] keyStates;
    int score;
    int lives;
    int coins;
    byte[][] tileMap;
    int stageIndex;
    int netMode;
    String[] textLines;
    Image backgroundImage;
    Image foregroundImage;
    Image[] fontImages;
    int scrollX;
    int scrollY;
    int scrollStep;
    boolean scrolling;
    int viewRows;
    int viewHeightFixed;
    int viewColumns;
    int viewWidthFixed;
    int cameraX;
    int cameraY;
    int backdropScale;
    int cameraSpeed;
    static int[] keyBuffer;
    static boolean codeEntered;
    int keyBufferLength;
    static boolean cheatActive;
    int idleTicks;
    static final int[] cheatCodeA;
    static final int[] cheatCodeB;
    public static int selectedLevel;
    int hudX;
    int hudY;
    static int touchX;
    static int touchY;
    int touchState;
    byte[] settingsBuffer;
    byte[] saveBuffer;
    int saveSlot;
    byte[][] levelData;
    static long startTime;
    static boolean restarted = false;
    int targetX;
    int targetY;
    int[] animTable;
    int animFrame;
    int animTimer;
    int flashTimer;
    int shakeTimer;
    int shakeX;
    int shakeY;
    String[][] menuTexts;
    int menuCursor;
    int dragStartX;
    int dragStartY;
    int dragEndX;
    int dragEndY;
    boolean dragging;
    int pointerX;
    int pointerY;
    int pointerDownX;
    int pointerDownY;
    int pointerTicks;
    boolean pointerMoved;
    boolean pointerPressed;
    int visibleRows;
    byte[][] visibilityMap;
    int visibleLeft;
    int visibleTop;
    int[] pathPoints;
    int[] pathDirections;
    int visibleColumns;
    int cursorX;
    int cursorY;
    int cursorFrame;
    boolean tutorialShown;
    static long elapsedMillis;
    static long frameBudget;
    boolean levelComplete;
    Graphics bufferGraphics;
    public static GameCanvas instance;
    public static byte languageIndex;
    public static byte soundMode;
    ResourceLoader resources;
    boolean firstFrame;
    byte netState;
    public static byte displayMode;
    public static byte gameState;
    String[][] levelNames;
    public static byte difficulty;
    Image backdropImage;
    int backdropRows;
    boolean dialogVisible;
    int dialogTimer;
    boolean dialogBlocking;
    public static byte controlScheme;
    int scoreDisplay;
    int bestScore;
    public static int fixedOne;
    int tickCount;
    byte tickPhase;
    int spawnTimer;
    int spawnCount;
    byte spawnKind;
    int waveIndex;
    byte waveKind;
    int bonusX;
    int bonusY;
    byte bonusKind;
    byte bonusState;
    byte bonusFrame;
    int bonusTimer;
    int comboCount;
    int comboTimer;
    static int pauseCount;
    boolean pauseRequested;
    Image[] playerImages;
    byte[] playerFrames;
    Image[] enemyImages;
    byte[] enemyFrames;
    Image shadowImage;
    Image[] effectImages;
    byte[] effectFrames;
    byte[] objectImagesNeeded;
    Image panelImage;
    Image buttonImage;
    Image arrowImage;
    Image[] itemImages;
    byte[] itemFrames;
    Image[][] tileImages;
    byte[] tileFrames;
    Image[] decorImages;
    byte[] decorFrames;
    Image[] bulletImages;
    byte[] bulletFrames;
    Image[] explosionImages;
    byte[] explosionFrames;
    Image[] objectImages;
    byte[] objectFrames;
    byte[] objectImageIds;
    Image[] iconImages;
    byte[] iconFrames;
    Image[] digitImages;
    byte[] digitFrames;
    byte[] creatureImagesNeeded;
    Image[] bossImages;
    byte[] bossFrames;
    Image[] creatureImages;
    byte[] creatureImageIds;
    Image[] giftImages;
    byte[] giftFrames;
    Image[] snowImages;
    byte[] snowFrames;
    Image[] particleImages;
    byte[] particleFrames;
    Image[] buttonImages;
    byte[] buttonFrames;
    Image logoImage;
    Image[] starImages;
    Image[] medalImages;
    byte[] medalFrames;
    int loadProgress;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    int messageTimer;
    int messageLines;
    int messageDuration;
    boolean messageVisible;
    boolean messageCentered;
    int messageScroll;
    int fadeLevel;
    int fadeStep;
    boolean fading;
    boolean fadeOut;
    int softKeyLeft;
    int softKeyRight;
    boolean leftSoftPressed;
    boolean rightSoftPressed;
    int unlockedCount;
    int unlockedTotal;
    boolean[] unlockedLevels;
    boolean musicEnabled;
    boolean musicPlaying;
    static int levelCount;
    static long pauseTime;
    Image[] menuImages;
    Image titleImage;
    Image cursorImage;
    int titleFrame;
    int titleTimer;
    int bonusPoints;
    int starsEarned;
    int timeBonus;
    int killBonus;
    int totalBonus;
    byte[] levelProgress;
    String[][] helpTexts;
    int helpPage;
    byte[] helpData;
    String[][] storyTexts;
    String[][] creditTexts;
    int textScroll;
    int textPage;
    public static int highScore;
    static byte clientRole;
    static boolean networkGame;
    int remoteX;
    int remoteY;
    static int remoteScore;
    static boolean remoteReady;
    Image pauseImage;
    int pauseX;
    int pauseY;
    Image popupImage;
    String popupText;
    Image hintImage;
    int hintX;
    int hintY;
    int hintTimer;
    int hintStep;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    boolean demoMode;
    static boolean demoFinished;
    Peer peer;
    int[][] objectMap;
    int mapHeight;
    int mapWidth;
    int mapOffsetX;
    int mapOffsetY;
    boolean mapLoaded;
    boolean hintVisible;
    int hintIndex;
    byte connectionType;
    byte localPlayer;
    private Random random;
    public static String storePrefix = "dedmorozx2";
    static int playerCount;
    int actorLimit;
    Actor[] actors;
    int actorCount;
    static boolean editorMode;
    boolean levelStarted;
    int playerTileX;
    int playerTileY;
    int goalX;
    int goalY;
    int exitX;
    int exitY;
    int keysFound;
    int keysTotal;
    int pathLength;
    boolean pathActive;
    int pathStepIndex;
    Actor player;
    int playerIndex;
    Actor selectedActor;
    int lastTileX;
    int lastTileY;
    int walkFrame;
    int walkTimer;
    int idleFrame;
    int idleTimer;
    long levelStartTime;
    static int[] tempValues;
    int lightTimer;
    int lightX;
    int lightY;
    int lightRadius;
    int trailX;
    int trailY;
    int trailLength;
    int[] trails;
    int trailCapacity;
    int trailStride;
    static boolean vibrationEnabled;
    static boolean lightsEnabled;
    static boolean effectsEnabled;
    boolean keyLeft;
    boolean keyRight;
    boolean keyFire;
    int keyCodeLast;
    int keyRepeatCount;
    int keyHoldTime;
    int keyDelay;
    byte lastKeyAction;
    int scrollTargetX;
    int scrollTargetY;
    boolean levelFailed;
    boolean levelWon;
    boolean timeUp;
    boolean showGrid;
    boolean showPath;
    boolean needsRedraw;
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    boolean menuPressed;
    static boolean skipIntro;
    boolean firstLaunch = true;
    static byte saveVersion;
    static boolean bonusMode;
    Image shotImage;
    int bufferMode;
    int shotX;
    int shotY;
    boolean screenshotPending;
    boolean screenshotTaken;
    boolean screenshotFailed;
    static int sharedImageCount;
    static Image[] sharedImages;
    static byte[] sharedFrames;
    Image loadingImage;
    static long lastInputTime;
    int loadingStep;
    boolean loadingDone;
    int loadingTotal;
    boolean loadFailed;
    boolean reloadNeeded;
    boolean disposed;
    static int[] scoreCounts;
    static String[][] scoreNames;
    static int[][] scoreValues;
    int scoreTable;
    Thread gameThread;
    GameMidlet midlet;
    int resumeState;
    int resumeTimer;
    static long lastFrameTime;
    static long lastPaintTime;
    int frameCounter;
    static int[] levelScores;
    int rankIndex;
    static boolean scoresLoaded;
    public static boolean scoresChanged = false;
    int platformCache;
    int selectedItem;
    String[][] itemTexts;
    int itemScroll;
    int itemCount;
    int itemPage;
    boolean confirmVisible;
    boolean confirmResult;
    boolean exitRequested;
    boolean restartRequested;
    boolean connectionLost;
    boolean canContinue;
    int statKills;
    int statGifts;
    int statTime;
    int statMoves;
    static int totalKills;
    static int totalGifts;
    static int totalTime;
    static int totalMoves;

    static {
        frameBudget = 30L;
        cheatActive = false;
        codeEntered = false;
        cheatCodeA = new int[]{-7, 50, 50, 50, 53};
        cheatCodeB = new int[]{-7, 56, 56, 56, 53};
        keyBuffer = new int[6];
        controlScheme = 1;
        tileSize = 16;
        doubleTileSize = tileSize * 2;
        fixedOne = 256;
        tempValues = new int[16];
        playerCount = 2;
        appName = new StringBuffer().append(storePrefix).append("rtbl").toString();
        levelCount = 9;
        debugMode = false;
        editorMode = false;
        skipIntro = false;
        lightsEnabled = false;
        effectsEnabled = false;
        vibrationEnabled = false;
        lastInputTime = -1L;
    }

    public GameCanvas() {
        firstFrame = true;
        hintIndex = 0;
        selectedItem = -1;
        hostMode = false;
        connectionLost = false;
        demoMode = false;
        volume = 35;
        rightSoftPressed = false;
        leftSoftPressed = false;
        unlockedCount = 0;
        unlockedLevels = new boolean[40];
        musicEnabled = true;
        musicPlaying = false;
        hintVisible = false;
        dialogVisible = false;
        tutorialShown = false;
        keyBufferLength = 0;
        pauseRequested = false;
        idleTicks = 0;
        levelComplete = false;
        saveBuffer = new byte[16];
        settingsBuffer = new byte[16];
        pointerMoved = false;
        menuIndex = 0;
        loadingDone = false;
        dragging = false;
        trailLength = 0;
        messageDuration = 3000;
        loadProgress = 0;
        saveSlot = 0;
        levelStartTime = 0L;
        keyFire = false;
        lives = 0;
        score = 0;
        coins = 0;
        keyStates = new int[]{0, 0, 0, 0};
        dragStartX = 0;
        dragStartY = 0;
        dragEndX = 0;
        dragEndY = 0;
        keyCodeLast = 0;
        keyRepeatCount = 0;
        messageScroll = 0;
        messageCentered = false;
        messageVisible = false;
        menuCursor = 0;
        softKeyRight = 0;
        softKeyLeft = 0;
        textPage = 0;
        textScroll = 0;
        itemPage = 0;
        keyRight = false;
        keyLeft = false;
        popupWidth = 0;
        pathActive = false;
        canContinue = true;
        platformCache = -1;
        bufferMode = -1;
        shotImage = null;
        bufferGraphics = null;
        disposed = true;
        random = new Random();
        screenshotPending = false;
        screenshotTaken = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        menuPressed = false;
        fading = false;
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameThread = new Thread(this);
    }

    /**
     * Paints one frame synchronously, then sleeps out the rest of the frame budget. The result
     * goes into elapsedMillis, and that time includes the sleep.
     */
    public final void limitFrameRate() {
        // When the game is not running, an extra 33 ms pause is added before the frame is painted.
        if (!running) {
            try {
                Thread.sleep(33L);
            } catch (Exception e1) {}
        }
        System.currentTimeMillis();
        long l1 = 0L;
        long frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long frameTime = System.currentTimeMillis() - frameStart;
        // The budget is reset on every call, so the value set in the static initializer never
        // stays in effect. It is 77 ms normally and 30 ms in demo mode.
        frameBudget = 77L;
        if (demoMode) {
            frameBudget = 30L;
        }
        // A frame that took 20 ms of a 77 ms budget sleeps 57 ms. A frame that overruns the budget
        // does not sleep at all.
        if (frameTime < frameBudget) {
            try {
                Thread.sleep(frameBudget - frameTime);
            } catch (Exception e1) {}
        }
        // Measured from before repaint, so this covers paint time plus any sleep.
        elapsedMillis = System.currentTimeMillis() - frameStart;
    }

    /**
     * The screen is shown and painted before the link thread starts, so it is visible while
     * hosting begins.
     */
    final void startHosting() {
        showScreen(0);
        limitFrameRate();
        link.hosting = true;
        link.stopped = false;
        link.start();
        netMode = 2;
    }

    // Flags the images used by the four given object frames as needed.
    private void markObjectImages(int frame1, int frame2, int frame3, int frame4) {
        if (objectImagesNeeded == null) {
            return;
        }
        try {
            int index1 = findIndex(objectImageIds, (objectFrames[(frame1 << 2) + 2] & 0xff) - 1, 6);
            objectImagesNeeded[index1] = 1;
            int index2 = findIndex(objectImageIds, (objectFrames[(frame2 << 2) + 2] & 0xff) - 1, 6);
            objectImagesNeeded[index2] = 1;
            int index3 = findIndex(objectImageIds, (objectFrames[(frame3 << 2) + 2] & 0xff) - 1, 6);
            objectImagesNeeded[index3] = 1;
            int index4 = findIndex(objectImageIds, (objectFrames[(frame4 << 2) + 2] & 0xff) - 1, 6);
            objectImagesNeeded[index4] = 1;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Flags the image of one creature as needed. The creature's sprite index is multiplied by 3 to
     * give the search key. Failures are swallowed, so marking an unknown creature has no effect.
     */
    private void markCreatureImage(int creature) {
        if (creatureImagesNeeded == null) {
            return;
        }
        try {
            int offset = spriteIndexOf(creature) * 3;
            int index = findIndex(creatureImageIds, offset, 6);
            creatureImagesNeeded[index] = 1;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // Pushes a point to the front of the given trail slot; the oldest point drops out when the slot is full.
    private void addTrailPoint(int x1, int y1, int x2, int y2, int slot) {
        int base = slot * trailStride;
        int count;
        // With count below trailCapacity the slot grows by one and every existing point shifts
        // down. When the slot is full the count stays the same and the shift starts one slot
        // earlier, so the oldest point is overwritten.
        int last = count = trails[base];
        if (count < trailCapacity) {
            trails[base]++;
        } else {
            last = count - 1;
        }
        for (int k = last; k > 0; k--) {
            // With k = 2, point 1 at base + 5..8 moves to base + 9..12.
            int to = base + k * 4 + 1;
            int from = base + (k - 1) * 4 + 1;
            trails[to + 0] = trails[from + 0];
            trails[to + 1] = trails[from + 1];
            trails[to + 2] = trails[from + 2];
            trails[to + 3] = trails[from + 3];
        }
        // Index base itself holds the count, so the newest point always starts at base + 1.
        int first = base + 1;
        trails[first + 0] = x1;
        trails[first + 1] = y1;
        trails[first + 2] = x2;
        trails[first + 3] = y2;
    }

    /**
     * Returns the first free slot, filling it with a new Actor. The array grows by 64 entries when
     * actorCount has reached its length.
     */
    private Actor allocateActor() {
        if (actors.length <= actorCount) {
            Actor[] grown = new Actor[actors.length + 64];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = grown;
        }
        // Slots freed elsewhere are set to null and reused here, so actor indices stay stable.
        for (int k = 0; k < actors.length; k++) {
            if (actors[k] == null) {
                actors[k] = new Actor();
                actorCount++;
                return actors[k];
            }
        }
        return actors[0];
    }

    // Inserts a score into the sorted table, keeping at most 63 entries once it fills up.
    static void insertScore(String name, int table, int value) {
        int inserted = 0;
        for (int pos = 0; pos < scoreCounts[table]; pos++) {
            if (scoreValues[table][pos] < value) {
                int last;
                // Once the table reaches 64 entries, the shift starts at index 63, so the lowest
                // entry is dropped to make room.
                if ((last = scoreCounts[table]) >= 64) {
                    last = 63;
                }
                for (int k = last; k > pos; k--) {
                    scoreNames[table][k] = scoreNames[table][k - 1];
                    scoreValues[table][k] = scoreValues[table][k - 1];
                }
                scoreNames[table][pos] = name;
                scoreValues[table][pos] = value;
                scoreCounts[table]++;
                // After an insert into a full table the count is held at 63.
                if (scoreCounts[table] >= 64) {
                    scoreCounts[table] = 63;
                }
                inserted = 1;
                break;
            }
        }
        if (inserted == 0) {
            if (scoreCounts[table] >= 64) {
                return;
            }
            int pos = scoreCounts[table];
            scoreNames[table][pos] = name;
            scoreValues[table][pos] = value;
            scoreCounts[table]++;
        }
    }

    /**
     * Only kinds 56 and 57 attack by turning to face the target. Any other kind kills the target
     * at once and returns false. In bonus mode each attack costs bonus points: 250 for a kill and
     * 100 for a facing attack.
     */
    private boolean attackActor(Actor attacker, Actor target) {
        if (attacker.kind != 57 && attacker.kind != 56) {
            if (bonusMode) {
                bonusPoints -= 250;
            }
            attacker.action = 10;
            attacker.actionTimer = 0;
            attacker.actionSpeed = 4;
            killActor(target, true);
            return false;
        }
        // A facing attack can hit only after the target's cooldown has run out. The hit sets the
        // cooldown to 4000 again.
        if (target.cooldown <= 0) {
            playSound(8);
            if (bonusMode) {
                bonusPoints -= 100;
            }
            target.cooldown = 4000;
            attacker.action = 10;
            attacker.actionTimer = 0;
            attacker.actionSpeed = 4;
            // Each attacker kind has its own block of frames. Within a block, the offsets for up,
            // left, right and down are 0, 4, 8 and 12.
            int frameBase = 0;
            if (attacker.kind == 52) {
                frameBase = 124;
            }
            if (attacker.kind == 51) {
                frameBase = 0;
            }
            if (attacker.kind == 53) {
                frameBase = 16;
            }
            if (attacker.kind == 54) {
                frameBase = 51;
            }
            if (attacker.kind == 55) {
                frameBase = 67;
            }
            if (attacker.kind == 56) {
                frameBase = 92;
            }
            if (attacker.kind == 57) {
                frameBase = 108;
            }
            // Turn the attacker towards the target.
            int dx = (target.x >> 8) - (attacker.x >> 8);
            int dy = (target.y >> 8) - (attacker.y >> 8);
            if (dx < 0) {
                attacker.frame = (byte) (frameBase + 4);
            }
            if (dx > 0) {
                attacker.frame = (byte) (frameBase + 8);
            }
            // The vertical checks come after the horizontal ones, so on a diagonal the up or down
            // frame wins.
            if (dy < 0) {
                attacker.frame = (byte) (frameBase + 0);
            }
            if (dy > 0) {
                attacker.frame = (byte) (frameBase + 12);
            }
            return true;
        }
        return false;
    }

    // Works out the arrow shape for every step of the path from the incoming and outgoing directions.
    private void computePathDirections() {
        int prevX = player.x >> 8;
        int prevY = player.y >> 8;
        for (int k = 0; k < pathLength - 1; k++) {
            int curX = pathPoints[k << 1];
            int curY = pathPoints[(k << 1) + 1];
            int nextX = pathPoints[k + 1 << 1];
            int nextY = pathPoints[(k + 1 << 1) + 1];
            int inX = curX - prevX;
            int inY = curY - prevY;
            int outX = nextX - curX;
            int outY = nextY - curY;
            // Codes 0 and 1 are straight horizontal and vertical runs. Codes 2 to 5 are turns,
            // chosen from the incoming and outgoing direction.
            if (inY != 0) {
                if (inY < 0) {
                    pathDirections[k] = 1;
                    if (outX < 0) {
                        pathDirections[k] = 3;
                    } else if (outX > 0) {
                        pathDirections[k] = 2;
                    }
                } else {
                    pathDirections[k] = 1;
                    if (outX < 0) {
                        pathDirections[k] = 4;
                    } else if (outX > 0) {
                        pathDirections[k] = 5;
                    }
                }
            } else if (inX < 0) {
                pathDirections[k] = 0;
                if (outY < 0) {
                    pathDirections[k] = 5;
                } else if (outY > 0) {
                    pathDirections[k] = 2;
                }
            } else {
                pathDirections[k] = 0;
                if (outY < 0) {
                    pathDirections[k] = 4;
                } else if (outY > 0) {
                    pathDirections[k] = 3;
                }
            }
            prevX = curX;
            prevY = curY;
        }
        pathDirections[pathLength - 1] = 6;
    }

    /**
     * Camera and view sizes use 256 units per tile. cameraY may go negative so that the backdrop
     * above the map can scroll into view. With an image backdrop, the limit is the image height
     * converted through backdropScale. Without one, the limit is backdropRows - 1.
     */
    private void clampCamera() {
        if (backdropImage != null) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            int limit = (backdropImage.getHeight() << 8) / backdropScale - 1;
            if (cameraY < -limit) {
                cameraY = -limit;
            }
        } else {
            int limit = backdropRows - 1;
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < -limit) {
                cameraY = -limit;
            }
        }
        // The right and bottom limits keep the view plus one tile inside the map. At the limit,
        // the camera sits one unit short of the edge.
        if (cameraX + viewWidthFixed + 256 > mapWidth << 8) {
            cameraX = (mapWidth << 8) - viewWidthFixed - 255;
        }
        if (cameraY + viewHeightFixed + 256 > mapHeight << 8) {
            cameraY = (mapHeight << 8) - viewHeightFixed - 255;
        }
    }

    /**
     * Compares only the first length entries. The caller must make sure the code and keyBuffer
     * both hold at least that many.
     */
    private static boolean matchesKeyBuffer(int[] code, int length) {
        for (int k = 0; k < length; k++) {
            if (code[k] != keyBuffer[k]) {
                return false;
            }
        }
        return true;
    }

    // True when more than three of the eight neighbouring tiles are of types 29..32.
    private boolean isSurrounded(int column, int row) {
        int left = column - 1;
        int top = row - 1;
        int matches = 0;
        for (int dy = 0; dy < 3; dy++) {
            for (int dx = 0; dx < 3; dx++) {
                if (dy != 1 || dx != 1) {
                    int x = left + dx;
                    int y = top + dy;
                    int tile;
                    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && (tile = tileMap[y][x] & 0xff) >= 29 && tile < 33) {
                        matches++;
                    }
                }
            }
        }
        if (matches > 3) {
            return true;
        }
        return false;
    }

    private void hidePopups() {
        hintVisible = false;
        dialogVisible = false;
    }

    // Rebuilds the visibility map for the visible window starting at the given tile.
    private void updateVisibility(int left, int top) {
        this.visibleLeft = left;
        this.visibleTop = top;
        // These are the player's destination tile, not the current one, so visibility reflects
        // where the player is heading.
        int playerRow = player.destRow >> 8;
        int playerColumn = player.destColumn >> 8;
        visibleColumns = mapWidth - left;
        if (visibleColumns > viewColumns) {
            visibleColumns = viewColumns;
        }
        visibleRows = mapHeight - top;
        if (visibleRows > viewRows) {
            visibleRows = viewRows;
        }
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < visibleColumns; col++) {
                visibilityMap[row][col] = 125;
                int tile;
                // While lightTimer is non-negative, tile type 11 is always see-through. Otherwise
                // type 11 stays see-through only on the player's row, when the cell on its side
                // away from the player is empty. In every other case it falls through to the
                // blocking test.
                if ((tile = objectMap[top + row][left + col] & 0xff) == 11) {
                    if (lightTimer >= 0) {
                        visibilityMap[row][col] = 125;
                        continue;
                    }
                    int before;
                    int after;
                    if (playerRow == top + row && (left + col - playerColumn < 0 ? (before = left + col - 1) >= 0 && objectMap[top + row][before] == 0
                            : (after = left + col + 1) < mapWidth && objectMap[top + row][after] == 0)) {
                        continue;
                    }
                } else {
                    Actor actor;
                    // For type 18 the high bits of the object cell hold an actor index. Actors at
                    // frame 26 or above leave the cell see-through.
                    if (tile == 18 && (actor = actors[objectMap[top + row][left + col] >> 8]).frame >= 26) {
                        continue;
                    }
                }
                // Types 0, 1, 13 and 15 never block.
                if (tile != 13 && tile != 15 && tile > 1) {
                    visibilityMap[row][col] = 126;
                }
            }
        }
    }

    /**
     * The screen is painted before the link starts searching. The wait loop below polls every 7 ms
     * until status becomes 1 (connected) or -1 (failed), with no timeout of its own.
     */
    private void joinGame() {
        if (link == null) {
            return;
        }
        showScreen(7);
        limitFrameRate();
        link.hosting = false;
        link.searching = true;
        link.stopped = false;
        link.status = 0;
        link.start();
        netState = 0;
        // A joining device is always local player 1.
        localPlayer = 1;
        int connected = 0;
        do {
            try {
                Thread.sleep(7L);
            } catch (Exception e1) {}
            if (link.status == 1) {
                connected = 1;
                break;
            }
        } while (link.status != -1);
        if (connected != 0) {
            // With a nonzero clientRole the level is received as raw data over the link. Otherwise
            // the peer is started instead.
            if (clientRole != 0) {
                int unused = 0;
                byte[] packet = new byte[34];
                byte[] data = null;
                int total = 0;
                int received = -1;
                // Each packet carries the total length in its first two bytes and up to 32 bytes of data.
                while (received < total) {
                    try {
                        link.connection.receive(packet);
                        int length = packet[0] & 0xff | (packet[1] & 0xff) << 8;
                        // Every packet after the first must repeat the same total. A mismatch or
                        // any receive error drops the connection with code 200.
                        if (received >= 0 && length != total) {
                            disconnect(200, true);
                            return;
                        }
                        total = length;
                        int chunk = 32;
                        if (received < 0) {
                            data = new byte[total];
                            // A total of 0 copies nothing and ends the loop with an empty level
                            // array.
                            if (32 > total) {
                                chunk = total - 0;
                            }
                            System.arraycopy(packet, 2, data, 0, chunk);
                            received = 0 + chunk;
                            continue;
                        }
                        if (received + 32 > total) {
                            chunk = total - received;
                        }
                        System.arraycopy(packet, 2, data, received, chunk);
                        received += chunk;
                    } catch (Exception e1) {
                        disconnect(200, true);
                        return;
                    }
                }
                loadLevel(true, 0, data, false, false);
                return;
            }
            peer.start(450);
        }
    }

    // Compares two characters, optionally ignoring the case of Latin and Cyrillic letters.
    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }
}

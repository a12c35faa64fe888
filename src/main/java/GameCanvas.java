/*
 * Runs a tile-based puzzle game on a MIDP canvas, with one background thread that loops over input
 * handling, per-tick game updates, a network exchange for two-player boards and a frame-limited
 * repaint. paint picks one view per frame: an overlay, the intro, the loading screen, the menu
 * through the hud screen object, or the level through render. Positions use fixed point with 256
 * units per tile. cellGrid records which actor index and type occupies each cell, and levelTiles
 * and fogLayer hold the drawn tile codes. Levels come from a resource file or a saved record, and
 * actors live in the entities array. Key and pointer events are both reduced to keypad codes in
 * activeKey and keyDown, and processInput dispatches them to the intro, the link prompt, the menu
 * or the level.
 */
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Set in run from checkAlphaSupport(). When true, boxes are drawn with translucent
     * drawAlphaRect; otherwise opaque grey fills are used.
     */
    boolean dirty;
    /**
     * Link object for two-player play. It stays null when run cannot find the connection and
     * Bluetooth classes, so every link path checks it first.
     */
    GameLevel session;
    static int screenHeight;
    /**
     * Keypad code that the -7 soft key is translated to in keyPressed, keyReleased, pressKey and
     * releaseKey. It is also one of the one-shot keys.
     */
    int selectKey;
    static int tileSize;
    /**
     * Set to tileSize * 2 = 32 in the static block. writeSaveSlot reserves this many bytes per
     * name, which is two bytes per character.
     */
    static final int NAME_BYTES;
    static boolean soundLocked;
    private static final int MODE_SINGLE = 0;
    /**
     * State given to the type-15 actors created from codes 140..141 in loadLevel.
     */
    private static final int AI_ATTACK = 2;
    /**
     * Record name for the score table, built as storePrefix plus a fixed suffix. loadLevelScores
     * and saveAllSlots append "_0".
     */
    static final String scoreStorePrefix;
    static int screenWidth;
    static boolean pointerHeld;
    /**
     * Added to every frame index in drawActor before the lookup in actorFrameMap. startLevel
     * resets it to 0.
     */
    int frameOffset;
    boolean running = true;
    /**
     * One flag per arrow: 0 up, 1 left, 2 right, 3 down. dispatchKey sets a flag and drawHud draws
     * that arrow nudged for one frame, then clears it.
     */
    int[] dpadNudge;
    /**
     * Distance that pushes the on-screen arrows off the screen edges. startLevel sets it to half
     * the screen width.
     */
    int dpadHideOffset;
    /**
     * Current slide of the arrows away from their home positions. updateGame moves it toward
     * dpadTargetOffset.
     */
    int dpadOffset;
    int dpadTargetOffset;
    /**
     * Background tile codes per cell, stored as the file code minus 3. Zero means no tile.
     */
    byte[][] levelTiles;
    /**
     * Column of hud.textTable row 17 shown by showLinkMessage. drawMessage gives kinds 4 and 7 a
     * fixed icon.
     */
    int messageKind;
    /**
     * Link progress for pollLinkPhase: 1 while discovery runs, 2 while hosting and waiting for a
     * peer, 0 when idle.
     */
    int linkPhase;
    String[] messageLines;
    Image backButtonImage;
    Image[] messageIcons;
    int messageTick;
    int messageSlide;
    int messageIconY;
    Image maskImage;
    boolean autoAdvance;
    int viewRows;
    int viewHeight;
    int viewCols;
    int viewWidth;
    Image overlayImage;
    int cameraX;
    int cameraY;
    int tileHeight;
    /**
     * Last keys typed on menu screen 1200, compared with cheatCodeA and cheatCodeB by
     * matchesPattern.
     */
    static int[] keyRecorder;
    static boolean showFrameTime;
    int keyRecorderIndex;
    int tileWidth;
    static boolean debugKeys;
    /**
     * Level offset added to the level number on the next startLevel, clamped to the valid range,
     * then cleared.
     */
    int pendingLevelDelta;
    /**
     * Five-key sequences recognised by handleAction. The first entry is the translated soft key
     * value.
     */
    static final int[] cheatCodeA;
    static final int[] cheatCodeB;
    int giftCount;
    int giftGoal;
    static int lastStoryLevel;
    static int levelIndex;
    byte[] receiveBuffer;
    byte[] sendBuffer;
    int hintTimer;
    int menuCursor;
    int dragStartX;
    int dragStartY;
    int dragEndX;
    int dragEndY;
    int countdownSound;
    /**
     * Second tile layer, drawn through objImages on top of levelTiles. Nonzero entries are the
     * file code minus 74.
     */
    byte[][] fogLayer;
    /**
     * Tick length in milliseconds used by every timer. run sets it to a fixed 80 at the end of
     * each loop pass.
     */
    static long frameDelta;
    int bandHeight;
    int blinkTick;
    boolean dialogOpen;
    boolean pointerMoved;
    static boolean platformSync = false;
    String[][] textTable;
    int firstLine;
    int panelHeight;
    int visibleLines;
    int dialogRow;
    int dialogRowCount;
    int lineCount;
    int dialogFirstRow;
    int alertTimer;
    int companionBarAlert;
    int playerBarOffset;
    int direction;
    int levelState;
    int endColumn;
    int companionBarOffset;
    int endCountdown;
    int visibleRows;
    int fadeOut;
    boolean skipLoadingScreen;
    boolean levelCleared;
    /**
     * Scratch grid for findPath covering the visible window: 125 passable, 126 blocked, 127 start,
     * and 0..100 the flood distance from the target.
     */
    byte[][] visibilityMap;
    int visibleLeft;
    int visibleTop;
    /**
     * Path cells as column,row pairs, so node k is at index 2k. The array holds maxPathLength
     * nodes.
     */
    int[] pathBuf;
    /**
     * Arrow frame for each path node, from computePathDirs: 0 horizontal, 1 vertical, 2 to 5
     * corners, 6 end.
     */
    int[] pathDir;
    int visibleColumns;
    boolean tutorialShown;
    boolean dialogFinished;
    int pathLength;
    int targetCameraX;
    int targetCameraY;
    boolean syntheticKeyDown;
    /**
     * Time the last limitFrameRate call took, paint plus sleep. It is shown on screen when
     * showFrameTime is on.
     */
    static long elapsedMillis;
    /**
     * Minimum frame time in milliseconds. limitFrameRate resets it to 77 each call, or 30 during
     * linked play.
     */
    static long frameBudget;
    boolean levelComplete;
    Graphics bufferGraphics;
    public static GameCanvas instance;
    public static byte controlScheme;
    boolean levelSelectPlay;
    public static byte difficulty;
    BitmapFont font;
    boolean isRunningLevel;
    int[] levelStarts;
    /**
     * Nonzero on the hosting peer. The host sends first in each exchange, saves the shared game
     * and owns the menu selection in the lobby.
     */
    byte hostSide;
    Image backImage;
    int groundHeight;
    public static byte soundMode;
    public static byte musicLevel;
    String[][] labels;
    public static byte displayMode;
    boolean ignoreReleases;
    boolean scrollActive;
    int idleTicks;
    public static byte episode;
    public static int fixedOne;
    int blinkCounter;
    int totalScore;
    byte unlockedLevel;
    int hitCount;
    static int frameTime;
    int pushCount;
    int levelNo;
    byte hour;
    int giftsCollected;
    int bestScore;
    byte saveFlags;
    int pendingCount;
    byte minute;
    int bouldersFallen;
    int jumpCount;
    byte second;
    byte dayOfMonth;
    byte month;
    int year;
    int stepsWalked;
    boolean cursorVisible;
    int elapsedMs;
    boolean paused;
    Image[] barMarkerImages;
    Image[] borderImages;
    /**
     * Each of these byte tables holds 7-byte frame records, read through frameInfo and drawFrame:
     * source x, y, width, height, x offset, y offset and image index.
     */
    byte[] barMarkerData;
    byte[] borderData;
    Image bandImage;
    Image[] coreObjImages;
    byte[] coreObjData;
    byte[] actorImagesNeeded;
    Image barImage;
    Image portraitImage;
    Image centerIcon;
    Image[] decoImages;
    byte[] decoData;
    Image[][] dustImages;
    byte[] dustData;
    Image[] tileImages;
    byte[] tileFrameData;
    Image[] exitImages;
    byte[] exitData;
    Image[] footprintImages;
    byte[] footprintData;
    Image[] actorImages;
    /**
     * Four bytes per animation frame, with 108 frames per skin: an x offset, a height, and an
     * image number stored plus one.
     */
    byte[] actorFrameMap;
    /**
     * Frame records (7 bytes each) for actorImages, used through drawActorFrame.
     */
    byte[] actorFrames;
    Image[] arrowImages;
    byte[] arrowData;
    Image[] itemImages;
    byte[] itemData;
    byte[] bannerImagesNeeded;
    Image[] hurtImages;
    byte[] hurtData;
    Image[] bannerImages;
    byte[] bannerData;
    Image[] barFrameImages;
    byte[] barData;
    Image[] objImages;
    byte[] objData;
    Image[] twinkleImages;
    byte[] twinkleData;
    Image scrollImage;
    Image[] boulderImages;
    byte[] boulderData;
    Image[] spriteImages;
    Image[] digitImages;
    byte[] digitData;
    int frameIndexA;
    int messageDuration;
    boolean messageVisible;
    boolean messageCentered;
    int messageScroll;
    int softKeyLeft;
    int softKeyRight;
    boolean noBg;
    boolean gameOver;
    int shakeCount;
    int shakeLimit;
    int shakeDelay;
    int animFrame;
    int flashCount;
    int flashLimit;
    int flashDelay;
    int dpadSteerCount;
    int dpadIdleClock;
    boolean canPause;
    boolean hostStartRequested;
    static long lastTickTime;
    String[][] lvlInTable;
    String[][] lvlMsTable;
    String[][] lvlTable;
    int hurtFrame;
    int companionGiftFlash;
    int giftFlash;
    boolean oneShotKey;
    boolean repeatingKey;
    int activeKey;
    int pendingAction;
    /**
     * Held-key flags indexed by keypad code minus 35. handleMovement reads entries 15, 17, 19 and
     * 21, which are codes 50, 52, 54 and 56.
     */
    boolean[] keyDown;
    boolean inputIdle;
    boolean releaseQueued;
    static int effectCount;
    Image[] loadingFrames;
    Image loadingImage1;
    Image progressImage;
    int enemiesLeft;
    int spawnCount;
    int initialEnemies;
    int enemyCount;
    int levelScore;
    int textScroll;
    int textPage;
    int displayScore;
    int elapsedTime;
    int retryCount;
    byte[] levelList;
    int twoPlayerLevelCount;
    byte[] twoPlayerLevels;
    int companionFlashTimer;
    int fireTimer;
    static byte continueSaved;
    int popupWidth;
    static boolean loading;
    int backgroundColor;
    int loadFrame;
    /**
     * Loading percentage from 0 to 100, raised by addScoreAndWait and drawn by drawLevelInfo.
     */
    static int loadPercent;
    static boolean loadingImagesPresent;
    Image fadeImage;
    int progressValue;
    int progressWidth;
    Image logoImage;
    String promptText;
    Image bannerImage;
    int bannerPhase;
    int bannerTop;
    int bannerTarget;
    int bannerY;
    int messageStep;
    boolean linkedPlay;
    int introPhase;
    int slideOffset;
    int slideSpeed;
    GameScreen hud;
    public static int imageError;
    static boolean lowMemory;
    /**
     * Occupancy per cell. Values below 10 are terrain classes from the level file; actors are
     * stored as their index shifted left 8 bits ORed with their type.
     */
    int[][] cellGrid;
    int mapRows;
    int mapCols;
    /**
     * Longest path in nodes, set to viewCols + viewRows by startLevel. pathBuf and pathDir are
     * sized from it.
     */
    int maxPathLength;
    int maxLevel;
    int tickCount;
    boolean menuActive;
    boolean menuInputBlocked;
    int attackTimer;
    byte sentMove;
    /**
     * 0 for single-player levels. Any other value selects two-player boards, the session link and
     * the companion actor.
     */
    byte boardType;
    private Random random;
    public static String storePrefix = "dedmorozx2";
    static int spriteCount;
    int lives;
    /**
     * Actor slots. Removed actors leave null holes, and allocEntity reuses the first hole.
     */
    Actor[] entities;
    int entityCount;
    static boolean pressSeen;
    boolean freeCameraOn;
    int dragPointerX;
    int dragPointerY;
    boolean introRunning;
    int stepCount;
    int lastTouchX;
    int lastTouchY;
    int dragAccX;
    int dragAccY;
    int dragCol;
    int dragRow;
    int pathCount;
    boolean pathActive;
    /**
     * The locally controlled actor. startLevel keeps type 91 on it even after swapping actors for
     * the non-hosting peer.
     */
    Actor player;
    long levelStartTime;
    int playerSkin;
    int playerIndex;
    /**
     * Second actor, type 92. On single-player boards it is hidden with flag 8.
     */
    Actor companion;
    int companionFlicker;
    int companionGifts;
    int companionInvulnTimer;
    int companionLives;
    int companionSkin;
    int partnerIndex;
    int flickerTimer;
    /**
     * Effect slots in groups of 8 ints: x, y, current frame (-1 when free), frame count and image
     * set. The 16 ints hold the two slots that spriteCount allows.
     */
    static int[] spriteSlots;
    long tapTime;
    /**
     * Invulnerability milliseconds left after a hit; -1 when inactive. updateGame lowers it by 77
     * per tick.
     */
    int invulnTimer;
    int trailLength;
    int moveTimer;
    /**
     * Delay before a held direction may push an object. moveSprite sets it to 500, handleMovement
     * counts it down, and -1 means no push attempt is in progress.
     */
    int pushHoldTimer;
    int idleTime;
    int pathTargetX;
    int pathTargetY;
    int idleAnimTimer;
    /**
     * Trail points for up to two slots of footprintStride ints each: a count, then 4 ints per
     * point (x, y, frame, life in milliseconds).
     */
    int[] footprintTable;
    int trailCapacity;
    int footprintStride;
    /**
     * True from the first pointer press or drag of a gesture until the frame after its release.
     */
    static boolean touchActive;
    static boolean justPressed;
    static boolean justReleased;
    boolean keyLeft;
    boolean keyRight;
    boolean keyFire;
    int keyCodeLast;
    int keyRepeatCount;
    boolean keyLock;
    boolean pointerLock;
    boolean dragging;
    int lastGiftCount;
    int lastCompanionGifts;
    int lastCode;
    int pushDir;
    byte sentAction;
    int targetOffset;
    int currentOffset;
    boolean hasPartner;
    boolean partnerReady;
    boolean atExit;
    boolean partnerAtExit;
    boolean localReady;
    boolean peerReady;
    boolean nextRequested;
    boolean peerNextRequested;
    boolean retryRequested;
    boolean peerRetryRequested;
    boolean lobbyStarted;
    boolean peerLobbyStarted;
    /**
     * Set when a release arrives before any frame has seen the press, so finishFrame clears
     * pointerHeld only after one frame has used it.
     */
    static boolean releasePending;
    static byte lastLevel;
    static boolean scoreCounting;
    Image bufferImage;
    /**
     * -1 until paint first runs, then 0 to draw directly or 1 to draw through bufferImage.
     */
    int bufferMode;
    boolean screenshotPending;
    boolean screenshotTaken;
    int offsetX;
    int offsetY;
    boolean pendingLevelEnd;
    boolean flagG;
    boolean restartSent;
    /**
     * Vertical shift added to pointer y by handlePointer so that reported positions stay within
     * the screen.
     */
    static int scrollOffset;
    boolean initialized = true;
    static byte languageIndex;
    /**
     * The frame table and image array that the static drawFrame reads. The drawTileFrame,
     * drawActorFrame and drawArrowFrame wrappers set them first.
     */
    static Image[] activeImages;
    static byte[] activeData;
    Image storyBackground;
    static long exchangeStartTime;
    boolean loadingDone;
    boolean disposed;
    int saveSlot;
    boolean pendingFlag;
    int scoreBase;
    boolean localLevelStarted;
    boolean peerLevelStarted;
    /**
     * Score table, with one table of 64 entries created in initGame. Values stay sorted from
     * highest down.
     */
    static int[] scoreCounts;
    static String[][] scoreNames;
    static int[][] scoreValues;
    Thread gameThread;
    LevelLoader loader;
    int hours;
    int minutes;
    static long tapStartTime;
    static long tapEndTime;
    int seconds;
    /**
     * Per-level time limits in milliseconds, from the "tt" resource stored in seconds. It is null
     * when that resource is missing.
     */
    static int[] levelTimeLimits;
    int scoreCounter;
    /**
     * Cached result of isFlyPlatform: -1 unknown, 0 no, 1 yes.
     */
    int platformCache;
    /**
     * Cached result of checkAlphaSupport: -1 unknown, 0 no, 1 yes.
     */
    int alphaSupport;
    int itemPage;
    boolean connectionLost;
    boolean canContinue;
    public static boolean pointerSupported = false;
    String[][] dialogText;
    int dialogSpeaker;
    int dialogPortrait;
    boolean partnerInMenu;
    boolean introDone;
    int canvasHeight;
    int canvasWidth;
    int originX;
    int originY;
    /**
     * Latest pointer position, with y already shifted by scrollOffset.
     */
    static int pointerX;
    /**
     * Pointer position at the start of the current gesture. isTappedIn compares it with the
     * release position.
     */
    static int pressX;
    static int pointerY;
    static int pressY;
    boolean noticeSmall;
    boolean noticeMedium;
    boolean gameStarted;
    boolean noticeOther;
    public static int cooldown;
    int dialogFlip;
    static int levelCount;
    static String platformLabel;
    boolean loopActive = true;
    boolean pauseRequested;
    static boolean pendingScreenChange;
    boolean pendingStatus70;
    boolean remotePauseRequested;
    boolean sceneDialog;
    public static boolean bluetoothMissing;
    static String playerName;
    int stageIndex;
    String[] textLines;
    Image backgroundImage;
    Image foregroundImage;
    Image[] fontImages;
    int scrollX;
    int scrollY;
    int scrollStep;
    boolean scrolling;
    int cameraSpeed;
    public static int selectedLevel;
    int hudX;
    int hudY;
    static int touchX;
    static int touchY;
    int touchState;
    byte[][] levelData;
    static long startTime;
    static boolean restarted = false;
    int targetX;
    int targetY;
    int[] animTable;
    int shakeTimer;
    int shakeX;
    int shakeY;
    String[][] menuTexts;
    int pointerDownX;
    int pointerDownY;
    int pointerTicks;
    boolean pointerPressed;
    int cursorX;
    int cursorY;
    int cursorFrame;
    ResourceLoader resources;
    int dialogTimer;
    boolean dialogBlocking;
    int scoreDisplay;
    byte tickPhase;
    int spawnTimer;
    byte spawnKind;
    int waveIndex;
    byte waveKind;
    int bonusX;
    int bonusY;
    byte bonusKind;
    byte bonusState;
    byte bonusFrame;
    int comboCount;
    int comboTimer;
    static int pauseCount;
    Image[] playerImages;
    byte[] playerFrames;
    Image[] enemyImages;
    byte[] enemyFrames;
    Image shadowImage;
    byte[] effectFrames;
    Image panelImage;
    Image buttonImage;
    Image arrowImage;
    byte[] itemFrames;
    byte[] tileFrames;
    Image[] decorImages;
    byte[] decorFrames;
    Image[] bulletImages;
    byte[] bulletFrames;
    Image[] explosionImages;
    byte[] explosionFrames;
    Image[] objectImages;
    Image[] iconImages;
    byte[] iconFrames;
    byte[] digitFrames;
    Image[] bossImages;
    byte[] bossFrames;
    Image[] creatureImages;
    Image[] giftImages;
    byte[] giftFrames;
    Image[] snowImages;
    byte[] snowFrames;
    Image[] particleImages;
    byte[] particleFrames;
    Image[] buttonImages;
    byte[] buttonFrames;
    Image[] starImages;
    Image[] medalImages;
    byte[] medalFrames;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    int messageTimer;
    int fadeLevel;
    int fadeStep;
    int unlockedTotal;
    static long pauseTime;
    Image[] menuImages;
    Image titleImage;
    Image cursorImage;
    int titleFrame;
    int titleTimer;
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
    public static int highScore;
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
    int hintStep;
    int popupX;
    int popupY;
    int popupHeight;
    static boolean demoFinished;
    int mapOffsetX;
    int mapOffsetY;
    boolean mapLoaded;
    byte connectionType;
    int actorLimit;
    boolean levelStarted;
    int playerTileX;
    int playerTileY;
    int goalX;
    int goalY;
    int exitX;
    int exitY;
    int keysFound;
    int keysTotal;
    int pathStepIndex;
    Actor selectedActor;
    int lastTileX;
    int lastTileY;
    int walkFrame;
    int walkTimer;
    int idleFrame;
    int idleTimer;
    int lightX;
    int lightY;
    int lightRadius;
    int trailX;
    int trailY;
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
    boolean firstLaunch = true;
    static byte saveVersion;
    int shotX;
    int shotY;
    boolean screenshotFailed;
    static int sharedImageCount;
    static Image[] sharedImages;
    static byte[] sharedFrames;
    Image loadingImage;
    int loadingStep;
    int loadingTotal;
    boolean loadFailed;
    boolean reloadNeeded;
    int scoreTable;
    NET_Lizard midlet;
    int resumeState;
    int resumeTimer;
    static long lastFrameTime;
    static long lastPaintTime;
    static int frameCounter;
    int rankIndex;
    static boolean scoresLoaded;
    public static boolean scoresChanged = false;
    String[][] itemTexts;
    int itemScroll;
    int itemCount;
    boolean confirmVisible;
    boolean confirmResult;
    boolean exitRequested;
    boolean restartRequested;
    int statKills;
    int statGifts;
    int statTime;
    int statMoves;
    static int totalKills;
    static int totalGifts;
    static int totalTime;
    static int totalMoves;
    static String appName;
    int buttonPhase;
    public static boolean sharedFlag;
    static int sharedCounter;
    static int SHARED_CONSTANT;
    boolean enabled = true;
    static int[] sharedTable;
    int auxCount;
    int auxValue;
    public static byte sharedMode;
    int auxIndex;
    static String statusText;
    static String resourcePath;
    boolean firstRun = true;
    public static boolean isDebugMode;
    static int globalCounter;
    static int SPEED;
    Image[] sprites;
    int viewYaw;
    int animState;
    int animStep;
    int stateTimer;
    static int frameDelay;
    int drawCount;
    static int[] sineTable;
    int pauseTimer;
    static int[] dirX;
    static int[] dirY;
    byte[][] tileLayer;
    int hudTimer;
    int bonusCount;
    static String message;
    int renderCount;
    int readyTimer;
    public static boolean isPaused;
    static int frameInterval;
    int tick;
    boolean visible = true;
    int[] counters;
    int levelNumber;
    static int currentLevel;
    int levelTime;
    int moveCount;
  static int headerHeight;
  static int[] difficultyTable;
  int menuIndex;
  int packetCount;
    boolean started;
    int mode;
    int[] spriteFrames;
    int dragOffsetX;
    int dragOffsetY;
    int ammo;
    int nextLevel;
    int fadeDirection;
   int dropDelay;

    static {
        // Starts at 30 ms; limitFrameRate replaces it on every call.
        frameBudget = 30L;
        debugKeys = false;
        showFrameTime = false;
        cheatCodeA = new int[]{-7, 50, 50, 50, 53};
        cheatCodeB = new int[]{-7, 56, 56, 56, 53};
        keyRecorder = new int[6];
        episode = 1;
        tileSize = 16;
        // Uses tileSize from the line above, so this gives 32.
        NAME_BYTES = tileSize * 2;
        fixedOne = 256;
        // Two effect slots of 8 ints each; registerSprite and tickSprites use stride 8.
        spriteSlots = new int[16];
        spriteCount = 2;
        scoreStorePrefix = new StringBuffer().append(storePrefix).append("rtbl").toString();
        effectCount = 9;
        pointerHeld = false;
        pressSeen = false;
        releasePending = false;
        justPressed = false;
        justReleased = false;
        touchActive = false;
        // -1 means no exchange is in progress; exchangeFrame stamps it only while sending and
        // receiving.
        exchangeStartTime = -1L;
    }
    public GameCanvas() {
        // Most flags get their start values here. Level-specific state is set later by startLevel.
        isRunningLevel = true;
        attackTimer = 0;
        alphaSupport = -1;
        dirty = false;
        connectionLost = false;
        linkedPlay = false;
        selectKey = 35;
        repeatingKey = false;
        oneShotKey = false;
        activeKey = 0;
        // Covers codes 35..74; keyPressed and keyReleased ignore codes outside that range through
        // a caught exception.
        keyDown = new boolean[40];
        inputIdle = true;
        releaseQueued = false;
        menuInputBlocked = false;
        ignoreReleases = false;
        tutorialShown = false;
        keyRecorderIndex = 0;
        paused = false;
        pendingLevelDelta = 0;
        levelComplete = false;
        sendBuffer = new byte[16];
        receiveBuffer = new byte[16];
        pointerMoved = false;
        frameOffset = 0;
        loadingDone = false;
        dialogOpen = false;
        trailLength = 0;
        messageDuration = 3000;
        frameIndexA = 0;
        hintTimer = 0;
        levelStartTime = 0L;
        keyFire = false;
        dpadOffset = 0;
        dpadHideOffset = 0;
        dpadTargetOffset = 0;
        dpadNudge = new int[]{0, 0, 0, 0};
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
        bufferImage = null;
        bufferGraphics = null;
        // Stays true until run begins, so paint draws nothing before the game thread has started.
        disposed = true;
        random = new Random();
        screenshotPending = false;
        screenshotTaken = false;
        nextRequested = false;
        peerNextRequested = false;
        retryRequested = false;
        peerRetryRequested = false;
        lobbyStarted = false;
        peerLobbyStarted = false;
        // Static helpers such as addScoreAndWait and playRandomSound reach the canvas through this
        // reference.
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The thread is created here but launch starts it.
        gameThread = new Thread(this);
    }
    public final void limitFrameRate() {
        // When the canvas is hidden, hideNotify clears running, and each loop pass waits an extra
        // 33 ms.
        if (!running) {
            try {
                Thread.sleep(33L);
            } catch (Exception e1) {}
        }
        long frameStart = System.currentTimeMillis();
        // serviceRepaints blocks until paint has finished, so frameTime below includes the whole
        // draw.
        repaint();
        serviceRepaints();
        long frameTime = System.currentTimeMillis() - frameStart;
        frameBudget = 77L;
        if (linkedPlay) {
            frameBudget = 30L;
        }
        // The frame is padded to the budget. For example, a 20 ms paint against 77 ms sleeps 57
        // ms; a 90 ms paint does not sleep at all.
        if (frameTime < frameBudget) {
            try {
                Thread.sleep(frameBudget - frameTime);
            } catch (Exception e1) {}
        }
        elapsedMillis = System.currentTimeMillis() - frameStart;
    }
    final void startHosting() {
        // Message 0 is drawn through one limitFrameRate pass before the session starts, so it
        // appears before the link code runs.
        showLinkMessage(0);
        limitFrameRate();
        session.hosting = true;
        session.stopped = false;
        session.start();
        // pollLinkPhase now waits for session.connected and then starts the lobby or uploads the
        // saved game.
        linkPhase = 2;
    }
    // Flags the images used by the four given object frames as needed.
    private void markObjectImages(int frame1, int frame2, int frame3, int frame4) {
        if (actorImagesNeeded == null) {
            return;
        }
        try {
            // Byte 2 of the 4-byte record in actorFrameMap is the image number plus one. Column 6
            // of that actorFrames record is the image index that loadImages checks in
            // actorImagesNeeded. Bad frame numbers throw and are ignored by the catch, so the
            // remaining calls in the group are skipped.
            int index1 = frameInfo(actorFrames, (actorFrameMap[(frame1 << 2) + 2] & 0xff) - 1, 6);
            actorImagesNeeded[index1] = 1;
            int index2 = frameInfo(actorFrames, (actorFrameMap[(frame2 << 2) + 2] & 0xff) - 1, 6);
            actorImagesNeeded[index2] = 1;
            int index3 = frameInfo(actorFrames, (actorFrameMap[(frame3 << 2) + 2] & 0xff) - 1, 6);
            actorImagesNeeded[index3] = 1;
            int index4 = frameInfo(actorFrames, (actorFrameMap[(frame4 << 2) + 2] & 0xff) - 1, 6);
            actorImagesNeeded[index4] = 1;
        } catch (Exception e1) {
        }
    }
    private void markCreatureImage(int creature) {
        if (bannerImagesNeeded == null) {
            return;
        }
        try {
            // categoryOf returns a banner group, and each group spans three consecutive bannerData
            // records, so group 2 starts at record 6.
            int offset = categoryOf(creature) * 3;
            int index = frameInfo(bannerData, offset, 6);
            bannerImagesNeeded[index] = 1;
        } catch (Exception e1) {
        }
    }
    // Pushes a point to the front of the given trail slot; the oldest point drops out when the slot is full.
    private void addTrailPoint(int x1, int y1, int x2, int y2, int slot) {
        // Each slot starts at slot * footprintStride, and its first int is the count. Points are
        // added at the front, so index 0 is the newest.
        int base = slot * footprintStride;
        int count;
        int last = count = footprintTable[base];
        // Example: with capacity 6 and count 6, last becomes 5. Points 0..4 move to 1..5, the old
        // point 5 is overwritten, and the count stays at 6.
        if (count < trailCapacity) {
            footprintTable[base]++;
        } else {
            last = count - 1;
        }
        for (int k = last; k > 0; k--) {
            int to = base + k * 4 + 1;
            int from = base + (k - 1) * 4 + 1;
            footprintTable[to + 0] = footprintTable[from + 0];
            footprintTable[to + 1] = footprintTable[from + 1];
            footprintTable[to + 2] = footprintTable[from + 2];
            footprintTable[to + 3] = footprintTable[from + 3];
        }
        int first = base + 1;
        footprintTable[first + 0] = x1;
        footprintTable[first + 1] = y1;
        footprintTable[first + 2] = x2;
        footprintTable[first + 3] = y2;
    }
    private Actor allocEntity() {
        // When every slot may be taken, the array grows by 64 slots and the old actors are copied
        // across.
        if (entities.length <= entityCount) {
            Actor[] grown = new Actor[entities.length + 64];
            System.arraycopy(entities, 0, grown, 0, entities.length);
            entities = grown;
        }
        // The first null slot gets a new Actor, so indexes left free by removeEntityAt are reused.
        for (int k = 0; k < entities.length; k++) {
            if (entities[k] == null) {
                entities[k] = new Actor();
                entityCount++;
                return entities[k];
            }
        }
        // This is reached only when no slot is null; the actor in slot 0 is returned.
        return entities[0];
    }
    // Inserts a score into the sorted table, keeping at most 63 entries once it fills up.
    static void insertScore(String name, int table, int value) {
        int inserted = 0;
        // The new entry goes before the first stored value that is lower. Example: values 500,
        // 300, 100 with 200 inserted gives 500, 300, 200, 100 and a count of 4.
        for (int pos = 0; pos < scoreCounts[table]; pos++) {
            if (scoreValues[table][pos] < value) {
                int last;
                // A full table shifts from slot 63 only, so the lowest entry is lost and the count
                // is capped at 63.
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
                if (scoreCounts[table] >= 64) {
                    scoreCounts[table] = 63;
                }
                inserted = 1;
                break;
            }
        }
        // When no stored value is lower, the entry goes at the end, unless the table already holds
        // 64 entries.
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
    private boolean attackEntity(Actor attacker, Actor target) {
        // Attackers other than types 56 and 57 hurt the target directly. That costs 250 points
        // when score counting is on, plays a 4-frame state-10 action, and returns false.
        if (attacker.type != 57 && attacker.type != 56) {
            if (scoreCounting) {
                levelScore -= 250;
            }
            attacker.state = 10;
            attacker.actionTimer = 0;
            attacker.frameCount = 4;
            consumeEntity(target, true);
            return false;
        }
        // Types 56 and 57 act only when the target's timer has run out. They set the target's
        // timer to 4000, cost 100 points, turn to face the target and return true.
        if (target.timer <= 0) {
            playSound(8);
            if (scoreCounting) {
                levelScore -= 100;
            }
            target.timer = 4000;
            attacker.state = 10;
            attacker.actionTimer = 0;
            attacker.frameCount = 4;
            // frameBase is where the attacker's frames start in actorFrameMap; +0 faces up, +4
            // left, +8 right and +12 down, the same table moveSprite uses.
            int frameBase = 0;
            if (attacker.type == 52) {
                frameBase = 124;
            }
            if (attacker.type == 51) {
                frameBase = 0;
            }
            if (attacker.type == 53) {
                frameBase = 16;
            }
            if (attacker.type == 54) {
                frameBase = 51;
            }
            if (attacker.type == 55) {
                frameBase = 67;
            }
            if (attacker.type == 56) {
                frameBase = 92;
            }
            if (attacker.type == 57) {
                frameBase = 108;
            }
            // Turn the attacker towards the target.
            int dx = (target.x >> 8) - (attacker.x >> 8);
            int dy = (target.y >> 8) - (attacker.y >> 8);
            // The vertical tests come last, so a diagonal offset faces up or down.
            if (dx < 0) {
                attacker.frame = (byte) (frameBase + 4);
            }
            if (dx > 0) {
                attacker.frame = (byte) (frameBase + 8);
            }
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
    private void computePathDirs() {
        // The first incoming direction is measured from the player's own cell, so node 0 bends
        // correctly against the player.
        int prevX = player.x >> 8;
        int prevY = player.y >> 8;
        for (int k = 0; k < pathCount - 1; k++) {
            int curX = pathBuf[k << 1];
            int curY = pathBuf[(k << 1) + 1];
            int nextX = pathBuf[k + 1 << 1];
            int nextY = pathBuf[(k + 1 << 1) + 1];
            int inX = curX - prevX;
            int inY = curY - prevY;
            int outX = nextX - curX;
            int outY = nextY - curY;
            // Example: arriving upward (inY < 0) and leaving left (outX < 0) gives corner frame 3;
            // when the path goes straight on, frame 1 stays.
            if (inY != 0) {
                if (inY < 0) {
                    pathDir[k] = 1;
                    if (outX < 0) {
                        pathDir[k] = 3;
                    } else if (outX > 0) {
                        pathDir[k] = 2;
                    }
                } else {
                    pathDir[k] = 1;
                    if (outX < 0) {
                        pathDir[k] = 4;
                    } else if (outX > 0) {
                        pathDir[k] = 5;
                    }
                }
            } else if (inX < 0) {
                pathDir[k] = 0;
                if (outY < 0) {
                    pathDir[k] = 5;
                } else if (outY > 0) {
                    pathDir[k] = 2;
                }
            } else {
                pathDir[k] = 0;
                if (outY < 0) {
                    pathDir[k] = 4;
                } else if (outY > 0) {
                    pathDir[k] = 3;
                }
            }
            prevX = curX;
            prevY = curY;
        }
        // The last node always gets end frame 6. pathCount must be at least 1, or this index is
        // -1.
        pathDir[pathCount - 1] = 6;
    }
    private void clampCamera() {
        // With a backdrop image the camera may rise above row 0 by the image height in tiles.
        // Example: a 64 px image on 16 px tiles gives (64 << 8) / 16 - 1 = 1023, just under four
        // tiles.
        if (backImage != null) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            int limit = (backImage.getHeight() << 8) / tileHeight - 1;
            if (cameraY < -limit) {
                cameraY = -limit;
            }
        } else {
            // Without a backdrop the limit is groundHeight - 1, which is 767 (three tiles) when
            // startLevel sets groundHeight to 768.
            int limit = groundHeight - 1;
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < -limit) {
                cameraY = -limit;
            }
        }
        // The right and bottom edges keep the view plus one tile inside the map.
        if (cameraX + viewWidth + 256 > mapCols << 8) {
            cameraX = (mapCols << 8) - viewWidth - 255;
        }
        if (cameraY + viewHeight + 256 > mapRows << 8) {
            cameraY = (mapRows << 8) - viewHeight - 255;
        }
    }
    /**
     * Compares only the first length entries. The caller must make sure the code and keyRecorder
     * both hold at least that many.
     */
    private static boolean matchesPattern(int[] code, int length) {
        for (int k = 0; k < length; k++) {
            if (code[k] != keyRecorder[k]) {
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
                    // Cells outside the map do not count. moveSprite uses this test to decide
                    // which fogged neighbours to clear.
                    if (x >= 0 && x < mapCols && y >= 0 && y < mapRows && (tile = levelTiles[y][x] & 0xff) >= 29 && tile < 33) {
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
    private void resetFlags() {
        // The run loop calls this whenever the key changes or is released, which lets blocked menu
        // input and ignored releases through again.
        menuInputBlocked = false;
        ignoreReleases = false;
    }
    // Rebuilds the visibility map for the visible window starting at the given tile.
    private void updateVisibility(int left, int top) {
        this.visibleLeft = left;
        this.visibleTop = top;
        // The player's target cell is used, so a player still moving is treated as standing where
        // it will stop.
        int playerRow = player.targetY >> 8;
        int playerColumn = player.targetX >> 8;
        // The window is clipped at the map's right and bottom edges, so visibleColumns and
        // visibleRows may be smaller than viewCols and viewRows.
        visibleColumns = mapCols - left;
        if (visibleColumns > viewCols) {
            visibleColumns = viewCols;
        }
        visibleRows = mapRows - top;
        if (visibleRows > viewRows) {
            visibleRows = viewRows;
        }
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < visibleColumns; col++) {
                visibilityMap[row][col] = 125;
                int tile;
                // Type-11 cells are passable while the player is invulnerable. Otherwise they are
                // passable only on the player's row when the cell beyond them, away from the
                // player, is empty, the same rule pushSprite uses for a push.
                if ((tile = cellGrid[top + row][left + col] & 0xff) == 11) {
                    if (invulnTimer >= 0) {
                        visibilityMap[row][col] = 125;
                        continue;
                    }
                    int before;
                    int after;
                    if (playerRow == top + row && (left + col - playerColumn < 0 ? (before = left + col - 1) >= 0 && cellGrid[top + row][before] == 0
                            : (after = left + col + 1) < mapCols && cellGrid[top + row][after] == 0)) {
                        continue;
                    }
                } else {
                    Actor actor;
                    // Type-18 actors with frame 26 or higher stay passable, matching isFreeCell.
                    if (tile == 18 && (actor = entities[cellGrid[top + row][left + col] >> 8]).frame >= 26) {
                        continue;
                    }
                }
                // Cells of class 0, 1, 13 and 15 stay at 125; every other occupied cell becomes
                // 126 and blocks the flood.
                if (tile != 13 && tile != 15 && tile > 1) {
                    visibilityMap[row][col] = 126;
                }
            }
        }
    }
    private void joinGame() {
        if (session == null) {
            return;
        }
        // Message 7 is drawn once before the search starts, because the loop below blocks this
        // thread.
        showLinkMessage(7);
        limitFrameRate();
        session.hosting = false;
        session.searching = true;
        session.stopped = false;
        session.status = 0;
        session.start();
        // This peer joins as the non-hosting side, so exchangeFrame and exchangeLobby receive
        // before sending here.
        hostSide = 0;
        boardType = 1;
        int connected = 0;
        // Polls every 7 ms until the session reports 1 for connected or -1 for failure. Nothing
        // else runs on this thread while it waits.
        do {
            try {
                Thread.sleep(7L);
            } catch (Exception e1) {}
            if (session.status == 1) {
                connected = 1;
                break;
            }
        } while (session.status != -1);
        if (connected != 0) {
            // With a nonzero continueSaved the level is received as raw data over the link. Otherwise
            // the peer is started instead.
            if (continueSaved != 0) {
                int unused = 0;
                byte[] packet = new byte[34];
                byte[] data = null;
                int total = 0;
                int received = -1;
                // Each packet carries the total length in its first two bytes and up to 32 bytes of data.
                while (received < total) {
                    try {
                        session.connection.receive(packet);
                        // The first two bytes hold the total length, low byte first. Every packet
                        // must repeat the length from the first packet, or the game returns to
                        // screen 200.
                        int length = packet[0] & 0xff | (packet[1] & 0xff) << 8;
                        if (received >= 0 && length != total) {
                            resetLevel(200, true);
                            return;
                        }
                        total = length;
                        int chunk = 32;
                        // The first packet allocates the buffer. Example: a 70-byte save arrives
                        // as chunks of 32, 32 and 6 bytes.
                        if (received < 0) {
                            data = new byte[total];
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
                        resetLevel(200, true);
                        return;
                    }
                }
                // The received bytes go straight to loadMap through the restore path of
                // startLevel.
                startLevel(true, 0, data, false, false);
                return;
            }
            // Screen 450 is one of the two lobby screens on which the run loop calls
            // exchangeLobby.
            hud.enterScreen(450);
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
            // Only the 32 basic Cyrillic capitals U+0410..U+042F pair with U+0430..U+044F. Other
            // letters must match exactly.
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    private void drawMessage(Graphics graphics) {
        if (messageLines != null) {
            // The box grows with the number of wrapped lines, with 3 px padding above and below.
            int boxHeight = messageLines.length * font.getHeight() + 6;
            int lineY = 3;
            graphics.setClip(0, 0, screenWidth, boxHeight);
            if (dirty) {
                drawAlphaRect(graphics, 0, 0, screenWidth, boxHeight, -1, 128);
            } else {
                graphics.setColor(10066329);
                graphics.fillRect(0, 0, screenWidth, boxHeight);
            }
            for (int i = 0; i < messageLines.length; i++) {
                font.drawString(graphics, messageLines[i], 3, lineY, 20);
                lineY += font.getHeight();
            }
        }
        if (messageIcons == null) {
            return;
        }
        // Kinds 4 and 7 show one fixed icon (icon 1 for kind 4, icon 0 for kind 7). Other kinds
        // alternate both icons every 4 ticks while linkPhase is positive.
        if (linkPhase > 0 || messageKind == 4 || messageKind == 7) {
            if (messageKind != 4 && messageKind != 7) {
                if (linkPhase > 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int frame = messageTick >> 2;
                    graphics.drawImage(messageIcons[frame % 2], screenWidth - messageSlide, messageIconY, 20);
                }
            } else {
                int frame = 0;
                if (messageKind == 4) {
                    frame = 1;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(messageIcons[frame], screenWidth - messageSlide, messageIconY, 20);
            }
            messageTick++;
            // slide the icon in from the right edge
            if (messageSlide < messageIcons[0].getWidth()) {
                // The step is an eighth of the icon width, at least 1 px. A 40 px icon slides in
                // over 8 frames.
                int step = messageIcons[0].getWidth() >> 3;
                if (step < 1) {
                    step = 1;
                }
                messageSlide += step;
                if (messageSlide > messageIcons[0].getWidth()) {
                    messageSlide = messageIcons[0].getWidth();
                }
            }
        }
    }
    // draws border sprites where tiles of one range meet tiles of another
    private void drawTileEdges(Graphics graphics, byte[][] tiles, int minTile, int maxTile) {
        if (borderImages != null && borderData != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int camX = cameraX;
            int camY = cameraY;
            // The range starts one tile before the camera and covers the view plus margin, clamped
            // to the map.
            int startCol = (camX >> 8) - 1;
            int startRow = (camY >> 8) - 1;
            if (startCol < 0) {
                startCol = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            int endCol = startCol + viewCols + 3;
            int endRow = startRow + viewRows + 4;
            if (endCol >= mapCols) {
                endCol = mapCols - 1;
            }
            if (endRow >= mapRows) {
                endRow = mapRows - 1;
            }
            // Converts the fixed-point camera to pixels. Example: cameraX 512 (two tiles) with 16
            // px tiles gives -(512 * 4096) >> 16 = -32.
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            // Heights and widths of the border frames, used to place left edges and top edges
            // outside the tile.
            int topHeightA = frameInfo(borderData, 0, 3);
            int topHeightB = frameInfo(borderData, 1, 3);
            int leftWidthA = frameInfo(borderData, 4, 2);
            int leftWidthB = frameInfo(borderData, 5, 2);
            try {
                for (int row = startRow; row < endRow; row++) {
                    for (int col = startCol; col < endCol; col++) {
                        int tile = tiles[row][col] & 0xff;
                        // Borders are drawn only on tiles 29..32 that touch tiles 21..23 (frames
                        // 0, 2, 4) or 26..28 (frames 1, 3, 5).
                        if (tile > 0 && tile >= minTile && tile < maxTile) {
                            int leftCol = col - 1;
                            if (leftCol >= 0) {
                                int left = tiles[row][leftCol] & 0xff;
                                if (left >= 21 && left < 24 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX - leftWidthA, row * tileHeight + baseY, 4, 20);
                                } else if (left >= 26 && left < 29 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX - leftWidthB, row * tileHeight + baseY, 5, 20);
                                }
                            }
                            int rightCol = col + 1;
                            if (rightCol < mapCols) {
                                int right = tiles[row][rightCol] & 0xff;
                                if (right >= 21 && right < 24 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX + tileWidth, row * tileHeight + baseY, 2, 20);
                                } else if (right >= 26 && right < 29 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX + tileWidth, row * tileHeight + baseY, 3, 20);
                                }
                            }
                            int upRow = row - 1;
                            if (upRow >= 0) {
                                int up = tiles[upRow][col] & 0xff;
                                if (up >= 21 && up < 24 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX, row * tileHeight + baseY - topHeightA, 0, 20);
                                } else if (up >= 26 && up < 29 && tile >= 29 && tile < 33) {
                                    GameScreen.drawSprite(graphics, borderImages, borderData, col * tileWidth + baseX, row * tileHeight + baseY - topHeightB, 1, 20);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    private void drawBand(Graphics graphics, int x, int y, int width) {
        int offset = 0;
        // The caller's clip is saved and restored, so the band's own clip does not leak into later
        // drawing.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, bandHeight);
        if (bandImage != null) {
            // The image repeats from x until the width is covered; the clip trims the last copy.
            for (; offset < width; offset += bandImage.getWidth()) {
                graphics.drawImage(bandImage, x + offset, y, 20);
            }
        } else {
            graphics.setColor(13492970);
            graphics.fillRect(x, y, width, bandHeight);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    private void drawSprites(Graphics graphics) {
        if (dustImages != null && dustData != null) {
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            for (int i = 0; i < spriteCount; i++) {
                int base = i << 3;
                // The stored frame runs one ahead: registerSprite sets 0 and tickSprites raises
                // it, so a just-registered slot is not drawn until the next tick.
                int frame = spriteSlots[base + 2] - 1;
                if (frame >= 0) {
                    // The +128 and +192 offsets place the puff half a tile across and three
                    // quarters of a tile down from the stored position.
                    int px = (spriteSlots[base] + 128) * (tileWidth << 8) >> 16;
                    int py = (spriteSlots[base + 1] + 192) * (tileHeight << 8) >> 16;
                    GameScreen.drawSprite(graphics, dustImages[spriteSlots[base + 4]], dustData, px + baseX, py + baseY, frame, 3);
                }
            }
            return;
        }
    }
    private void drawEntities(Graphics graphics, int layer) {
        if (footprintImages != null && footprintData != null) {
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            // Each layer's block in footprintTable starts with a count followed by 4 ints per entity:
            // x, y, base frame, and a value compared with 500. footprintStride must be at least 1 + 4
            // times the largest count.
            int start = footprintStride * layer;
            int count = footprintTable[start];
            int index = start + 1;
            int n = 0;
            while (n < count) {
                int entX = footprintTable[index + 0];
                int entY = footprintTable[index + 1];
                // Points more than one tile outside the view are skipped.
                if (entX >= cameraX - 256 && entX <= cameraX + viewWidth && entY >= cameraY - 256 && entY <= cameraY + viewHeight) {
                    int px = (entX + 127) * (tileWidth << 8) >> 16;
                    int py = (entY + 127) * (tileHeight << 8) >> 16;
                    int variant = 0;
                    // Points with under 500 ms of life left, or beyond the four newest, use the
                    // frame 2 higher in the sheet.
                    if (footprintTable[index + 3] < 500 || n > 3) {
                        variant = 2;
                    }
                    GameScreen.drawSprite(graphics, footprintImages, footprintData, px + baseX, py + baseY, footprintTable[index + 2] + variant, 3);
                }
                n++;
                index += 4;
            }
            return;
        }
    }
    private void drawDigits(Graphics graphics, String text, int startX, int y) {
        int x = startX;
        for (int i = 0; i < text.length(); i++) {
            // Only digits and '/' are accepted; any other character makes parseInt throw.
            if (text.charAt(i) == '/') {
                GameScreen.drawSprite(graphics, digitImages, digitData, x, y, 10, 20);
                x += frameInfo(digitData, 10, 2);
            } else {
                int digit = Integer.parseInt(text.substring(i, i + 1));
                GameScreen.drawSprite(graphics, digitImages, digitData, x, y, digit, 20);
                x += frameInfo(digitData, digit, 2);
            }
        }
    }
    public final void render(Graphics graphics) {

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // While a story screen is up, drawMainMenu draws the whole frame and the level is not
        // drawn.
        if (drawMainMenu(graphics)) {
            return;
        }

        hud.charsDrawn = 0;

        // While menuActive or paused, the item-2 button slides right by its width plus a quarter plus
        // one, which moves it fully off-screen. Further down, currentOffset chases this target at
        // a quarter of the width per frame.
        if (menuActive || paused) {
            targetOffset = frameInfo(itemData, 2, 2);
            targetOffset += (targetOffset >> 2) + 1;
        } else {
            targetOffset = 0;
        }

        // Touch buttons are checked before the level is drawn, so a tap can still press its key
        // this frame. Each hit area is at least a quarter of the shorter screen side.
        if ((pointerSupported) && (!menuActive) && (!paused)) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int imgW = frameInfo(itemData, 2, 2) * 3 / 2;
            int imgH = frameInfo(itemData, 2, 3) * 3 / 2;
            int ld = screenWidth;
            if (screenHeight < screenWidth) {
                ld = screenHeight;
            }
            ld >>= 2;
            if (imgW < ld) {
                imgW = ld;
            }
            if (imgH < ld) {
                imgH = ld;
            }
            int imgX = screenWidth - frameInfo(itemData, 2, 2) - ((imgW - frameInfo(itemData, 2, 2)) >> 1) - (frameInfo(itemData, 2, 2) >> 2);
            int imgY = screenHeight - 1 - frameInfo(itemData, 2, 3) - ((imgH - frameInfo(itemData, 2, 3)) >> 1) - (frameInfo(itemData, 2, 3) >> 2);
            // pointerLock and keyLock mark a press on the right or left button, so drawHud's arrow
            // tap zones ignore that press.
            pointerLock = false;
            if ((isPressedIn(imgX, imgY, imgW, imgH))
                    && (!menuActive)) {
                pointerLock = true;
            }
            // A tap on the bottom-right button sends key 35, which dispatchKey turns into the
            // screen-700 menu.
            if (isTappedIn(imgX, imgY, imgW, imgH)) {
                resetInputFlags();
                activeKey = 35;
                pressKey(35);
                syntheticKeyDown = true;
            }
            int imgW2 = frameInfo(itemData, 0, 2);
            int imgH2 = frameInfo(itemData, 0, 3);
            imgX = (imgW2 >> 1) + (imgW2 >> 2);
            imgY = screenHeight - ((imgH2 >> 1) + (imgH2 >> 2));
            keyLock = false;

            imgW = imgW2 * 3 >> 1;
            imgH = imgH2 * 3 >> 1;
            if (imgW < 64) {
                imgW = 64;
            }
            if (imgH < 64) {
                imgH = 64;
            }
            if ((isPressedIn(imgX - (imgW >> 1), imgY - (imgH >> 1), imgW,
                    imgH)) && (!menuActive)) {
                keyLock = true;
            }
            if ((isTappedIn(imgX - (imgW >> 1), imgY - (imgH >> 1), imgW, imgH))
                    && (!menuActive)) {
                keyLock = true;
                // A tap on the bottom-left button sends key 42, which toggles the free camera.
                activeKey = 42;
                pressKey(42);
                syntheticKeyDown = true;
            }
        }

        if (freeCameraOn) {
            if (touchActive) {
                // When touchActive is set, the previous pointer is reset to the current one so
                // that the first drag frame moves nothing.
                if (justPressed) {
                    dragPointerY = pointerY;
                    dragPointerX = pointerX;
                }
                int moveY = -(pointerY - dragPointerY);
                dragPointerY = pointerY;
                int moveX = -(pointerX - dragPointerX);
                dragPointerX = pointerX;

                // A pointer move of one pixel moves the camera 16 units. With 16 px tiles that is
                // 256 units per tile, so the map follows the finger exactly.
                cameraX += (moveX << 4);
                cameraY += (moveY << 4);
            }

            clampCamera();
        }

        // Draw order: tile codes 0..74 with their edges, the fog layer, trails of slot 0 then slot
        // 1, path arrows, actors other than players, the two players, dust puffs, then the HUD.
        drawTileMapRange(graphics, levelTiles, 0, 75);
        drawTileMap(graphics, fogLayer);
        drawEntities(graphics, 0);

        if (boardType != 0) {
            drawEntities(graphics, 1);
        }

        drawPath(graphics);
        drawEntities(graphics);

        if (boardType == 0) {
            drawActor(graphics, player, true, invulnTimer, playerSkin);
        } else {
            drawActor(graphics, player, true, invulnTimer, playerSkin);
            drawActor(graphics, companion, false, companionInvulnTimer, companionSkin);
        }

        drawSprites(graphics);
        drawHud(graphics);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int buttonW = frameInfo(itemData, 2, 2);
        int buttonH = frameInfo(itemData, 2, 3);
        // currentOffset pushes the button to the right; it is 0 when the button is fully shown.
        int buttonX = screenWidth - buttonW + currentOffset - (buttonW >> 2);
        int buttonY = screenHeight - 1 - buttonH - (buttonH >> 2);
        GameScreen.drawSprite(graphics, itemImages, itemData, buttonX, buttonY, 2, 20);

        if ((!paused) && (pointerSupported)) {
            int imgW = frameInfo(itemData, 0, 2);
            int imgH = frameInfo(itemData, 0, 3);
            int imgX = (imgW >> 1) + (imgW >> 2);
            int imgY = screenHeight - ((imgH >> 1) + (imgH >> 2));
            keyLock = false;
            GameScreen.drawSprite(graphics, itemImages, itemData, imgX, imgY, 0, 3);
        }

        if (targetOffset != currentOffset) {
            int speed = frameInfo(itemData, 2, 2) >> 2;
            if (currentOffset < targetOffset) {
                currentOffset += speed;
                if (currentOffset > targetOffset) {
                    currentOffset = targetOffset;
                }
            }
            if (currentOffset > targetOffset) {
                currentOffset -= speed;
                if (currentOffset < targetOffset) {
                    currentOffset = targetOffset;
                }
            }
        }

        drawPanel(graphics);

        // With hud text set to reveal gradually, one more character is allowed per frame, never
        // more than one ahead of what was drawn.
        if (introDone == menuActive && hud.textLines != null && (hud.textFlags & 8) > 0) {
            hud.charLimit++;
            if (hud.charLimit - hud.charsDrawn > 1) {
                hud.charLimit = hud.charsDrawn + 1;
            }
        }
    }
    private void drawHud(Graphics graphics) {
        if (this.backImage != null) {
            int imageWidth = this.backImage.getWidth();
            // The backdrop scrolls one image width across the whole map. It is drawn twice side by
            // side so the right part stays covered.
            int x = imageWidth * this.cameraX / ((this.mapCols << 8) - this.viewWidth);
            int scrolled = this.cameraY * this.tileHeight >> 8;
            int y;
            // The backdrop sits just above row 0 and shows only while the camera is above the map
            // top. Example: cameraY -512 with 16 px tiles gives scrolled -32, so the image ends 32
            // px down.
            if (scrolled >= -this.backImage.getHeight()) {
                y = -scrolled - this.backImage.getHeight();
            } else {
                y = -this.backImage.getHeight() - 1;
            }
            if (y + this.backImage.getHeight() > 0) {
                graphics.drawImage(this.backImage, -x, y, 20);
                graphics.drawImage(this.backImage, -x + this.backImage.getWidth(), y, 20);
            }
        } else {
            // Without a backdrop, a solid band groundHeight tiles tall fills the area above the
            // map.
            int scrolled = this.cameraY * this.tileHeight >> 8;
            int bandHeight2 = this.groundHeight * this.tileHeight >> 8;
            int bandY;
            if (scrolled >= -bandHeight2) {
                bandY = -scrolled - bandHeight2;
            } else {
                bandY = -bandHeight2 - 1;
            }
            if (bandY + bandHeight2 > 0) {
                graphics.setColor(1866904);
                graphics.fillRect(0, bandY, this.screenWidth, bandHeight2);
            }
        }

        // Frame 8 is tiled across the top of the screen unless noBg is set.
        if ((this.barFrameImages[1] != null) && (!this.noBg)) {
            int tb_w = frameInfo(this.barData, 8, 2);
            for (int n3 = 0; n3 < this.screenWidth; n3 += tb_w) {
                GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, n3, 0, 8, 20);
            }
        }

        if ((this.boardType == 0) && (!this.gameOver)) {
            int icon_y = frameInfo(this.barData, 6, 2);
            // Room for three life icons, each followed by a quarter-icon gap.
            int cw = icon_y * 3 + (icon_y >> 2) * 3;
            String str1 = "" + this.giftCount;
            String str2 = "/" + this.giftGoal;
            int str1y = frameInfo(this.digitData, 10, 3);
            int ch = str1y;
            int str2y = ch;
            // The count is right-aligned in a fixed slot as wide as "00/00", with an eighth of
            // that width as margin.
            int str1w = textWidth("00/00");
            int str3w = textWidth(str1);
            int str1x = this.screenWidth - str1w - (str1w >> 3);
            int str2x = str1x + str3w;
            // While giftFlash is positive, the count is hidden on 2 of every 4 values, which
            // makes it blink.
            if (this.giftFlash <= 0 || this.giftFlash % 4 > 1) {
                drawDigits(graphics, str1, str1x, str1y - (str1y >> 1));
            }
            drawDigits(graphics, str2, str2x, str2y - (str2y >> 1));
            int barStartX = cw + (icon_y >> 1);
            int gaugeWidth = (str1x - (textWidth("0") >> 1)) - barStartX;
            int i = icon_y;
            // Lives below the current count are full (frame 6). While invulnerable, the life just
            // lost flashes at a 500 ms period; the rest are empty (frame 7).
            for (int j = 0; j < 3; j++) {
                if (j < this.lives) {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 6, 3);
                } else if (this.invulnTimer >= 0 && this.invulnTimer % 500 > 250 && j == this.lives) {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 6, 3);
                } else {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 7, 3);
                }
                i += icon_y + (icon_y >> 2);
            }
            int barWidth = 0;
            if (this.giftGoal > 0) {
                // The fill is proportional to the gifts collected. Example: a 90 px gauge with 4
                // of 12 gives 30 px. A goal of 0 leaves the fill at 0.
                barWidth = gaugeWidth * this.giftCount / this.giftGoal;
            }
            int barHeight = frameInfo(this.barData, 2, 3);
            int barY = ch;
            int barY2 = barY - (barHeight >> 1);
            // Any change in giftCount restarts the 3-step bar alert, and the full-bar animation
            // resets unless the goal has been met.
            if (this.giftCount != this.lastGiftCount) {
                this.alertTimer = 3;
            }
            if (this.giftCount != this.giftGoal) {
                this.playerBarOffset = 0;
            }
            this.playerBarOffset = drawTiledBar(graphics, barStartX, barY2, gaugeWidth, barWidth, this.alertTimer, this.giftCount == this.giftGoal, this.playerBarOffset);
            this.lastGiftCount = this.giftCount;
        } else {
            // Two-player layout: two stat rows share the width left of the back button, each
            // taking about half of fifteen sixteenths of it.
            int rowsWidth = this.screenWidth - (this.backButtonImage.getWidth() + (this.backButtonImage.getWidth() >> 1));
            int gap = rowsWidth - (rowsWidth >> 4);
            int rowWidth = gap >> 1;
            if (this.gameOver) {
                this.playerSkin = 0;
                this.companionSkin = 1;
            }
            try {
                drawStatRow(graphics, 0, rowWidth, 0);
                drawStatRow(graphics, (rowsWidth - rowWidth) - 1, rowWidth, 1);
            } catch (Exception e) {
            }
        }
        int digitHeight = frameInfo(this.digitData, 10, 3);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The blinking exit hint shows 4 of every 8 frames once the goal is reached. On boards
        // other than type 0, companionGifts counts toward the goal.
        if ((!this.paused) && (!this.menuActive) && ((this.boardType == 0 && this.giftCount >= this.giftGoal) || (this.boardType != 0 && this.giftCount + this.companionGifts >= this.giftGoal))) {
            if (this.blinkTick % 8 > 3) {
                // The hint sits above the bottom-right button, in line with its centre.
                int buttonW = frameInfo(this.itemData, 2, 2);
                int buttonX = this.screenWidth - buttonW - (buttonW >> 2);
                int hintH = frameInfo(this.itemData, 1, 3);
                int hintX = buttonX + (buttonW >> 1);
                int slotH = frameInfo(this.itemData, 2, 3) * 3 / 2;
                int buttonH = frameInfo(this.itemData, 2, 3);
                int buttonY = this.screenHeight - 1 - buttonH - ((buttonH - slotH) >> 1) - (buttonH >> 2);
                int hintY = buttonY - (buttonH >> 1) - (buttonH >> 2) - (hintH >> 1);
                GameScreen.drawSprite(graphics, this.itemImages, this.itemData, hintX, hintY, 1, 3);
            }
            this.blinkTick++;
            if (this.blinkTick > 7) {
                this.blinkTick = 0;
            }
        }
        if (this.arrowImages != null && this.arrowImages[1] != null) {
            // The up arrow sits below the score line in single-player, and below two digit rows
            // otherwise.
            int padBottom = this.screenHeight;
            int padSideHeight = padBottom - (digitHeight * 3 + (digitHeight >> 1));
            int padTop = digitHeight * 3 >> 1;
            if (this.boardType != 0 || this.gameOver) {
                padTop = (digitHeight * 2) + (digitHeight >> 1);
            }
            graphics.setColor(0);
            // The directional pad is drawn and polled only while playing, with the free camera on, or
            // while dpadOffset differs from dpadTargetOffset.
            if ((controlScheme != 2 || this.menuActive) && !this.freeCameraOn && this.dpadOffset == this.dpadTargetOffset) {
            } else {
                // dpadIdleClock counts time only while the pad is drawn. updateGame hides the pad
                // after 10 s and more than 10 steers.
                this.dpadIdleClock = (int) (this.dpadIdleClock + frameDelta);
                try {
                    int arrowSize = frameInfo(this.arrowData, 10, 3);
                    int slideX = 0;
                    int slideY = -this.dpadOffset;
                    int nudgeY = 0;
                    // A pressed key leaves a positive value in dpadNudge, which nudges that arrow
                    // 2 px in its direction for one frame. The entry is then cleared, so the nudge
                    // lasts only one frame.
                    if (this.dpadNudge[0] > 0) {
                        nudgeY = 2;
                        this.dpadNudge[0] = 0;
                    }
                    drawArrowFrame(graphics, (this.screenWidth >> 1) + slideX, padTop + arrowSize + slideY - nudgeY, 10, 3);
                    // Tap zones are sized from the arrow: the top and bottom strips span 4 arrow
                    // heights, the side strips twice the arrow width.
                    int tapZone = arrowSize << 2;
                    // The screen is split into tap zones: top for 50, bottom for 56, and left and
                    // right side strips for 52 and 54. They are ignored while another on-screen
                    // button is held, so a tap on that button does not also steer. Each manual
                    // steer counts toward dpadSteerCount unless the free camera is on.
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, 0, this.screenWidth, padTop + (tapZone >> 1))) && (!this.menuActive)) {
                        this.activeKey = 50;
                        pressKey(50);
                        this.syntheticKeyDown = true;
                        if (!this.freeCameraOn) {
                            this.dpadSteerCount++;
                        }
                    }
                    int arrowWidth = frameInfo(this.arrowData, 9, 2);
                    arrowSize = frameInfo(this.arrowData, 9, 3);
                    slideX = 0;
                    slideY = this.dpadOffset;
                    nudgeY = 0;
                    if (this.dpadNudge[3] > 0) {
                        nudgeY = 2;
                        this.dpadNudge[3] = 0;
                    }
                    drawArrowFrame(graphics, (this.screenWidth >> 1) + slideX, padBottom - arrowSize + slideY + nudgeY, 9, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, padBottom - tapZone, this.screenWidth, tapZone)) && (!this.menuActive)) {
                        this.activeKey = 56;
                        pressKey(56);
                        this.syntheticKeyDown = true;
                        if (!this.freeCameraOn) {
                            this.dpadSteerCount++;
                        }
                    }
                    int sideZoneWidth = (arrowWidth << 1);
                    arrowSize = frameInfo(this.arrowData, 8, 2);
                    slideX = -this.dpadOffset;
                    slideY = 0;
                    int nudgeX = 0;
                    if (this.dpadNudge[1] > 0) {
                        nudgeX = 2;
                        this.dpadNudge[1] = 0;
                    }
                    drawArrowFrame(graphics, arrowSize + slideX - nudgeX, padTop + (padSideHeight >> 1) + slideY, 8, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, padTop + tapZone, sideZoneWidth, padBottom - tapZone - (padTop + tapZone))) && (!this.menuActive)) {
                        this.activeKey = 52;
                        pressKey(52);
                        this.syntheticKeyDown = true;
                        if (!this.freeCameraOn) {
                            this.dpadSteerCount++;
                        }
                    }
                    arrowSize = frameInfo(this.arrowData, 7, 2);
                    slideX = this.dpadOffset;
                    slideY = 0;
                    nudgeX = 0;
                    if (this.dpadNudge[2] > 0) {
                        nudgeX = 2;
                        this.dpadNudge[2] = 0;
                    }
                    drawArrowFrame(graphics, (this.screenWidth - arrowSize) + slideX + nudgeX, padTop + (padSideHeight >> 1) + slideY, 7, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(this.screenWidth - sideZoneWidth, padTop + tapZone, sideZoneWidth, padBottom - tapZone - (padTop + tapZone))) && (!this.menuActive)) {
                        this.activeKey = 54;
                        pressKey(54);
                        this.syntheticKeyDown = true;
                        if (!this.freeCameraOn) {
                            this.dpadSteerCount++;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        if (boardType != 0 && backButtonImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backButtonImage, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
        }

        if (scoreCounting) {
            // The running total is drawn as the score at the start of the level plus the rolling
            // level score.
            drawDigits(graphics, "" + (scoreBase + displayScore), digitHeight >> 1,
                    (digitHeight * 3 >> 1) + (digitHeight >> 2));
            // The displayed score rolls up toward levelScore by 1/16 of the gap per frame, or by 2
            // when the gap is under 16, and is clamped at the target.
            if (displayScore < levelScore) {
                int shift = (levelScore - displayScore) >> 4;
                if (shift == 0) {
                    shift = 2;
                }
                displayScore += shift;
                if (displayScore > levelScore) {
                    displayScore = levelScore;
                }
            }
        }
    }

    private int drawTiledBar(Graphics g, int x, int y,
                             int width, int value, int build, boolean canGrow, int growth) {
        // The caller's clip is saved here and restored before returning, because each bar part
        // sets its own clip.
        int preClipX = g.getClipX();
        int preClipY = g.getClipY();
        int preClipW = g.getClipWidth();
        int preClipH = g.getClipHeight();
        int barHeight = frameInfo(barData, 2, 3);
        g.setClip(x, y, width, barHeight);
        int endCapW = frameInfo(barData, 0, 2);
        int endX = x + width - endCapW;
        int drawX = x;
        int startCapW = frameInfo(barData, 1, 2);
        // Background: start cap (frame 1), middle tiles (frame 2) clipped between the caps, then
        // end cap (frame 0).
        GameScreen.drawSprite(g, barFrameImages, barData, drawX, y, 1, 20);
        drawX += startCapW;
        int tileExtentW = frameInfo(barData, 2, 2);
        g.setClip(drawX, y, endX - drawX, barHeight);
        for (; drawX < endX; drawX += tileExtentW) {
            GameScreen.drawSprite(g, barFrameImages, barData, drawX, y, 2, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, endX, y, 0, 20);
        int fillX = x;
        int fillStartW = frameInfo(barData, 4, 2);
        // The fill uses frame 4 as its start and frame 5 tiles, limited to value but never past
        // the end cap.
        int fillWidth = value;
        if (value > width - endCapW) {
            fillWidth = width - endCapW;
        }
        g.setClip(fillX, y, fillWidth, barHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, fillX, y, 4, 20);
        int fillTileW = frameInfo(barData, 5, 2);
        for (int tileX = fillX + fillStartW; tileX < x + value; tileX += fillTileW) {
            GameScreen.drawSprite(g, barFrameImages, barData, tileX, y, 5, 20);
        }
        // Frame 3 is drawn at the end-cap position but clipped to the fill width, so it shows only
        // when the bar is full.
        g.setClip(x, y, value, barHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, endX, y, 3, 20);
        // While the alert counts down from 3, a marker at the fill edge shows frames 0, 1 and 2 in
        // turn (build 3 gives frame 0, build 1 gives frame 2).
        if (build > 0 && barMarkerImages != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            GameScreen.drawSprite(g, barMarkerImages, barMarkerData,
                    x + value, y + (barHeight >> 1), 0 + (2 - (build - 1)), 6);
        }
        int result = 0;
        if (canGrow) {
            if (barMarkerImages != null && barMarkerData != null) {
                int growthTileIdx = growth;
                g.setClip(x, 0, width, screenHeight);
                int halfTileW = frameInfo(barMarkerData, 3, 2) >> 1;
                int markerX;
                // the marker wraps back to the bar's start once it runs past the end
                if ((markerX = x + growthTileIdx / 3 * halfTileW) > x + width) {
                    markerX = x;
                    growth = 0;
                    growthTileIdx = 0;
                }
                try {
                    GameScreen.drawSprite(g, barMarkerImages, barMarkerData, markerX, y + (barHeight >> 1), 3 + growthTileIdx % 3, 6);
                } catch (Exception e) {
                }
            }
            growth++;
            result = growth;
        }
        g.setClip(preClipX, preClipY, preClipW, preClipH);
        return result;
    }
    private void drawTopBar(Graphics g, int yOffset) {
        int bgW = 0;
        int bgH = 0;
        if (barImage != null) {
            bgW = barImage.getWidth();
            bgH = barImage.getHeight();
        }
        // The bar overlaps the panel edge by a quarter of its height.
        int lift = bgH >> 2;
        if (barImage != null) {
            g.drawImage(barImage, 0, yOffset - bgH + lift, 20);
        }
        int iconW = 0;
        int iconH = 0;
        if (centerIcon != null) {
            iconW = centerIcon.getWidth();
            iconH = centerIcon.getHeight();
        }
        // Speaker 0 owns the left bar, so its icon is drawn bright; otherwise the icon area is
        // darkened with a 96-alpha rectangle.
        if (dialogSpeaker == 0) {
            if (centerIcon != null) {
                g.drawImage(centerIcon, 0 + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, 20);
            }
            return;
        }
        drawAlphaRect(g, 0 + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, iconW, iconH, 0, 96);
    }
    private void drawBottomBar(Graphics g, int yOffset) {
        // A negative dialogPortrait hides the right-hand portrait bar.
        if (dialogPortrait >= 0) {
            int bgW = 0;
            int bgH = 0;
            if (portraitImage != null) {
                bgW = portraitImage.getWidth();
                bgH = portraitImage.getHeight();
            }
            int bgX = screenWidth - bgW;
            int lift = bgH >> 2;
            if (portraitImage != null) {
                g.drawImage(portraitImage, bgX, yOffset - bgH + lift, 20);
            }
            int iconW = 0;
            int iconH = 0;
            if (centerIcon != null) {
                iconW = centerIcon.getWidth();
                iconH = centerIcon.getHeight();
            }
            // The portrait is bright only while its owner is speaking.
            if (dialogSpeaker == dialogPortrait) {
                if (centerIcon != null) {
                    g.drawImage(centerIcon, bgX + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, 20);
                }
                return;
            }
            drawAlphaRect(g, bgX + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, iconW, iconH, 0, 96);
        }
    }
    private boolean drawMainMenu(Graphics g) {
        if (storyBackground == null) {
            return false;
        }
        // A tap anywhere on the screen sends key 35 unless menuActive is set; state and running are
        // updated along with the key press.
        if (isTappedIn(0, 0, screenWidth, screenHeight) && !menuActive) {
            GameCanvas current = instance;
            activeKey = 35;
            current.pressKey(35);
            syntheticKeyDown = true;
            resetInputFlags();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The background is centred, and the text column is centred inside its width.
        g.drawImage(storyBackground, screenWidth >> 1, screenHeight >> 1, 3);
        storyBackground.getHeight();
        int textX = (storyBackground.getWidth() - hud.panelWidth >> 1) + ((screenWidth >> 1) - (storyBackground.getWidth() >> 1));
        GameScreen.activeFont = GameScreen.font;
        hud.paintInfo(g, textX, 0, screenWidth, screenHeight);
        if (maskImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int halfH = maskImage.getHeight() >> 1;
            int frameW = maskImage.getWidth();
            // The top and bottom halves of maskImage act as frame strips; the second call shifts
            // the source by -halfH so it shows the lower half.
            GameScreen.drawAligned(g, maskImage, screenWidth >> 1, 0, 17, frameW, halfH, 0, 0);
            GameScreen.drawAligned(g, maskImage, screenWidth >> 1, screenHeight, 33, frameW, halfH, 0, -halfH);
            int upY = (halfH >> 1) - (halfH >> 2);
            int downY = screenHeight - (halfH >> 1) + (halfH >> 2);
            int arrowW = hud.arrowTile.getWidth();
            int arrowHalfH = hud.arrowTile.getHeight() >> 1;
            int arrowH = arrowHalfH << 1;
            int centerX = screenWidth >> 1;
            GameScreen.drawAligned(g, hud.arrowTile, centerX, upY, 3, arrowW, arrowHalfH, 0, 0);
            // Holding the top or bottom of the screen scrolls the text through keys 50 and 56 on
            // every frame the pointer stays down.
            if (isPressedIn(0, 0, screenWidth, upY + (arrowH >> 1))) {
                activeKey = 50;
                pressKey(50);
                syntheticKeyDown = true;
            }
            GameScreen.drawAligned(g, hud.arrowTile, centerX, downY, 3, arrowW, arrowHalfH, 0, -arrowHalfH);
            if (isPressedIn(0, downY - (arrowH >> 1),
                    screenWidth,
                    screenHeight - (downY - (arrowH >> 1)))) {
                activeKey = 56;
                pressKey(56);
                syntheticKeyDown = true;
            }
        }
        if (!menuActive) {
            hud.paintMarkers(g, -1, 2);
        }
        // Returns true so render skips the level while the story screen is up.
        return true;
    }
    private void drawLevelScreenIfActive(Graphics g) {
        // This is set by loadLoadingImages and cleared by clearScreenState.
        if (!loadingImagesPresent) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLevelInfo(g);
    }
    private void drawLevelInfo(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        BitmapFont labelFont = GameScreen.font;
        // Without any loading images, only three centred text lines are drawn: progress, level
        // number and level name.
        if (loadingImage1 == null && progressImage == null && loadingFrames == null) {
            int centerY = screenHeight >> 1;
            int lineH = labelFont.getHeight() + 2;
            int labelW = labelFont.measureWidth(new StringBuffer().append(labels[1][0]).append("000").append(labels[1][1]).toString());
            labelFont.drawString(g, new StringBuffer().append(labels[1][0]).append(loadPercent).append(labels[1][1]).toString(),
                    (screenWidth >> 1) - (labelW >> 1), centerY - lineH, 6);
            labelFont.drawString(g, new StringBuffer().append(labels[0][0]).append(levelIndex + 1).toString(), screenWidth >> 1, centerY, 3);
            labelFont.drawString(g, hud.levelNames[0][levelIndex], screenWidth >> 1, centerY + lineH, 3);
            return;
        }
        int textBlockH = labelFont.getHeight() * 3;
        int textY = screenHeight - (textBlockH >> 1);
        int imageBottom = 0;
        if (loadingImage1 == null && progressImage == null && loadingFrames == null) {
            textY = screenHeight >> 1;
        }
        // On landscape screens the text is placed beside the image, so no height is kept below it
        // for text.
        if (screenWidth > screenHeight) {
            textBlockH = 0;
        }
        // The image is centred in the height left above the text block, and imageBottom is its
        // bottom edge.
        if (loadingImage1 != null) {
            imageBottom = screenHeight - textBlockH - (screenHeight - textBlockH - loadingImage1.getHeight() >> 1);
        } else if (progressImage != null) {
            imageBottom = screenHeight - textBlockH - (screenHeight - textBlockH - progressImage.getHeight() >> 1);
        }
        // When loading is complete and both animation frames loaded, the two frames alternate on
        // each repaint.
        if (loadPercent == 100 && loadingFrames != null) {
            if (loadingFrames != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(loadingFrames[loadFrame], screenWidth >> 1, imageBottom, 33);
                loadFrame++;
                if (loadFrame > 1) {
                    loadFrame = 0;
                }
            }
        } else {
            if (loadingImage1 != null) {
                g.drawImage(loadingImage1, screenWidth >> 1, imageBottom, 33);
            }
            if (progressImage != null) {
                // reveal the progress image from the bottom up in proportion to the percentage
                g.setClip(0, imageBottom - progressImage.getHeight() * loadPercent / 100, screenWidth, screenHeight);
                g.drawImage(progressImage, screenWidth >> 1, imageBottom, 33);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int labelW = labelFont.measureWidth(new StringBuffer().append(labels[1][0]).append("000").append(labels[1][1]).toString());
        // Landscape layout: level number on the left and percentage on the right, each centred in
        // its quarter and kept inside the screen.
        if (screenWidth > screenHeight) {
            labelFont.measureWidth(new StringBuffer().append("000").append(labels[1][1]).toString());
            int midY = screenHeight >> 1;
            int leftX = screenWidth >> 2;
            int rightX = screenWidth - (screenWidth >> 2);
            if (loadingImage1 != null) {
                leftX = (screenWidth >> 1) - (loadingImage1.getWidth() >> 1) >> 1;
                rightX = screenWidth - leftX;
            }
            int leftW = labelFont.measureWidth(labels[0][0]);
            if (leftX - (leftW >> 1) < 0) {
                leftX = (leftW >> 1) + 1;
            }
            int rightW = labelFont.measureWidth(labels[1][0]);
            if (rightX + (rightW >> 1) > screenWidth) {
                rightX = screenWidth - ((rightW >> 1) + 1);
            }
            // Draws all but the last two characters of the level label.
            labelFont.drawStringEx(g, labels[0][0], 0,
                    labels[0][0].length() - 2,
                    leftX, midY - 2, 33);
            labelFont.drawString(g, new StringBuffer()
                            .append("").append(levelIndex + 1).toString(),
                    leftX, midY + 2, 17);
            labelFont.drawString(g, labels[1][0], rightX, midY - 2, 33);
            labelFont.drawString(g, new StringBuffer()
                            .append("").append(loadPercent)
                            .append(labels[1][1]).toString(),
                    rightX, midY + 2, 17);
            return;
        }
        labelFont.drawString(g, new StringBuffer()
                        .append(labels[1][0]).append(loadPercent)
                        .append(labels[1][1]).toString(),
                (screenWidth >> 1) - (labelW >> 1), textY - 2, 36);
        labelFont.drawString(g, new StringBuffer()
                        .append(labels[0][0]).append(levelIndex + 1).toString(),
                screenWidth >> 1, textY + 2, 17);
    }
    private void drawIntroFade(Graphics g) {
        try {
            if (fadeImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(fadeImage, (screenWidth >> 1) - (fadeImage.getWidth() >> 1),
                        (screenHeight >> 1) - (fadeImage.getHeight() >> 1) + slideOffset, 20);
                // The image slides into place by slideSpeed per frame; advanceLoading sets the
                // start offset to a sixteenth of the screen height.
                if (slideOffset != 0) {
                    slideOffset -= slideSpeed;
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                    }
                }
                if (fadeOut != 0) {
                    fadeOut -= slideSpeed;
                    if (fadeOut <= 0) {
                        fadeOut = 0;
                    }
                }
                // In phase 2 the cover darkens in proportion to the remaining slide, and in phase
                // 4 in proportion to the remaining fade; in other phases it is fully clear (alpha
                // 0).
                if (introPhase <= 4) {
                    int col = 0;
                    if (introPhase == 2) {
                        col = 255 * slideOffset / (screenHeight >> 4);
                    }
                    if (introPhase == 4) {
                        col = 255 * fadeOut / (screenHeight >> 4);
                    }
                    if (dirty) {
                        drawAlphaRect(g, (screenWidth >> 1) - (fadeImage.getWidth() >> 1),
                                (screenHeight >> 1) - (fadeImage.getHeight() >> 1) + slideOffset,
                                fadeImage.getWidth(), fadeImage.getHeight(), 0, col);
                    }
                }
                if (logoImage != null) {
                    if (introPhase < 4 && slideOffset == 0 && fadeOut == 0) {
                        int barY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                        g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
                                barY - (logoImage.getHeight() << 1), 6);
                        g.setColor(0xFFFFFF);
                        // The bar grows a thirty-second of its width per frame, so it fills in 32
                        // frames and then moves introPhase on, which advanceLoading handles.
                        if (progressValue >= progressWidth << 8) {
                            introPhase++;
                            progressValue = progressWidth << 8;
                        }
                        g.fillRect((screenWidth >> 1) - (progressWidth >> 1), barY,
                                progressValue >> 8, 2);
                        progressValue += progressWidth << 8 >> 5;
                    }
                } else if (introPhase < 3 && slideOffset == 0 && fadeOut == 0) {
                    introPhase++;
                }
            }
            if (bannerImage != null && fadeOut == 0) {
                g.drawImage(bannerImage, screenWidth >> 1, bannerY, 17);
                int step = bannerImage.getHeight() >> 2;
                // Phase 0 raises the banner by a quarter of its height per frame until it reaches
                // bannerTop.
                if (bannerPhase == 0) {
                    if (bannerY > bannerTop) {
                        bannerY -= step;
                        if (bannerY <= bannerTop) {
                            bannerY = bannerTop;
                            bannerPhase++;
                        }
                    }
                } else if (bannerPhase == 1) {
                    step++;
                    if (bannerY < bannerTarget) {
                        bannerY += step;
                        if (bannerY >= bannerTarget) {
                            bannerY = bannerTarget;
                            bannerPhase++;
                        }
                    }
                }
                if (bannerImage != null && bannerY == bannerTarget && bannerPhase > 0 && messageStep >= 0) {
                    // messageStep rises 32 per frame and the prompt shows only above 128. After
                    // the 256 wrap it is shown 5 frames in every 8.
                    messageStep += 32;
                    if (messageStep > 128) {
                        int dh = font.getHeight() + (font.getHeight() >> 1);
                        if (dirty) {
                            drawAlphaRect(g, 0, (screenHeight >> 1) - (dh >> 1),
                                    screenWidth, dh, 0, 128);
                        } else {
                            g.setColor(4473924);
                            g.fillRect(0, (screenHeight >> 1) - (dh >> 1),
                                    screenWidth, dh);
                        }
                        GameScreen.font.drawString(g, promptText,
                                screenWidth >> 1, screenHeight >> 1, 3);
                        if (messageStep > 256) {
                            messageStep -= 256;
                        }
                    }
                    // A tap anywhere sends key 53, which processInput uses to end the intro once
                    // the prompt is up.
                    if (isTappedIn(0, 0, screenWidth, screenHeight)) {
                        pressKey(53);
                        syntheticKeyDown = true;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    private void drawTileMapRange(Graphics g, byte[][] tiles, int minType, int maxType) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Same visible range and pixel origin as drawTileEdges.
        int startMapColIdx = (cameraX >> 8) - 1;
        int startMapRowIdx = (cameraY >> 8) - 1;
        if (startMapColIdx < 0) {
            startMapColIdx = 0;
        }
        if (startMapRowIdx < 0) {
            startMapRowIdx = 0;
        }
        int visibleColumns = startMapColIdx + viewCols + 3;
        int visibleRows = startMapRowIdx + viewRows + 4;
        if (visibleColumns >= mapCols) {
            visibleColumns = mapCols - 1;
        }
        if (visibleRows >= mapRows) {
            visibleRows = mapRows - 1;
        }
        int camDx = -(cameraX * (tileWidth << 8)) >> 16;
        int camDy = -(cameraY * (tileHeight << 8)) >> 16;
        int cdx = camDx + originX + offsetX;
        int cdy = camDy + originY + offsetY;
        try {
            for (int y = startMapRowIdx; y < visibleRows; y++) {
                for (int x = startMapColIdx; x < visibleColumns; x++) {
                    int tile;
                    // Tile codes are stored plus one, so frame tile-1 is drawn. Only codes in
                    // [minType, maxType) are drawn, followed by their edges.
                    if ((tile = tiles[y][x] & 0xFF) > 0 && tile >= minType && tile < maxType) {
                        drawTileFrame(g, x * tileWidth + cdx, y * tileHeight + cdy, tile - 1, 20);
                    }
                }
            }
        } catch (Exception e) {
        }
        drawTileEdges(g, tiles, minType, maxType);
    }
    private void drawTileMap(Graphics g, byte[][] tiles) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int startMapColIdx = (cameraX >> 8) - 1;
        int startMapRowIdx = (cameraY >> 8) - 1;
        if (startMapColIdx < 0) {
            startMapColIdx = 0;
        }
        if (startMapRowIdx < 0) {
            startMapRowIdx = 0;
        }
        int visibleColumns = startMapColIdx + viewCols + 3;
        int visibleRows = startMapRowIdx + viewRows + 4;
        if (visibleColumns >= mapCols) {
            visibleColumns = mapCols - 1;
        }
        if (visibleRows >= mapRows) {
            visibleRows = mapRows - 1;
        }
        int camDx = -(cameraX * (tileWidth << 8)) >> 16;
        int camDy = -(cameraY * (tileHeight << 8)) >> 16;
        int cdx = camDx + originX + offsetX;
        int cdy = camDy + originY + offsetY;
        try {
            for (int y = startMapRowIdx; y < visibleRows; y++) {
                for (int x = startMapColIdx; x < visibleColumns; x++) {
                    int tile;
                    if ((tile = tiles[y][x] & 0xFF) > 0) {
                        // Code 2 (frame 1) is swapped for frame 47 while hintTimer is above 750.
                        // updateGame restarts hintTimer at 1500, so the swap lasts half of each
                        // cycle.
                        if (--tile == 1 && hintTimer > 750) {
                            tile = 47;
                        }
                        GameScreen.drawSprite(g, objImages, objData, x * tileWidth + cdx, y * tileHeight + cdy, tile, 20);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    private void drawEntities(Graphics g) {
        int camDx = -(cameraX * (tileWidth << 8)) >> 16;
        int camDy = -(cameraY * (tileHeight << 8)) >> 16;
        int cdx = camDx + originX + offsetX;
        int cdy = camDy + originY + offsetY;
        for (int i = 0; i < entities.length; i++) {
            Actor m;
            // Actors flagged 8 and the two players (types 90..98) are skipped; drawActor draws the
            // players. Actors over a tile outside the view are also skipped.
            if (entities[i] != null
                    && ((m = entities[i]).flags & 8) <= 0
                    && (m.type < 90 || m.type >= 99)
                    && m.x >= cameraX - 256
                    && m.x <= cameraX + viewWidth
                    && m.y >= cameraY - 256
                    && m.y <= cameraY + viewHeight) {
                // Converts the actor's fixed position to its pixel centre.
                int boxX = (m.x * tileWidth >> 8) + (tileWidth >> 1);
                int boxY = (m.y * tileHeight >> 8) + (tileHeight >> 1);
                int mFrame = m.frame & 0xFF;
                switch (m.type) {
                    case 11: {
                        int offset = 0;
                        // Just after a fall the object is drawn 2 px lower, then 1 px, as
                        // updateSprites moves lastState from 4 to 5 to 0.
                        if (m.lastState == 4) {
                            offset = 2;
                        }
                        if (m.lastState == 5) {
                            offset = 1;
                        }
                        GameScreen.drawSprite(g, boulderImages, boulderData, boxX + cdx, boxY + cdy + offset, mFrame, 3);
                        continue;
                    }
                    case 13:
                        // An idle type-13 actor has a 5% chance per frame of starting its 5-frame
                        // state-9 animation, unless play is paused.
                        if (m.state <= 0 && !paused && Loader.nextRandom(1000) < 50) {
                            m.state = 9;
                            m.actionTimer = 0;
                            m.frameCount = 5;
                        }
                        break;
                    case 15:
                        GameScreen.drawSprite(g, exitImages, exitData, boxX + cdx, boxY + cdy, mFrame + m.actionTimer, 3);
                        continue;
                    case 16:
                    case 17:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        if (mFrame >= 0) {
                            int dpadTargetOffset = mFrame + m.actionTimer;
                            // Enemies in death state 3 are drawn from the decoration sheet
                            // instead.
                            if (m.state == 3) {
                                GameScreen.drawSprite(g, decoImages, decoData, boxX + cdx, boxY + cdy, dpadTargetOffset, 3);
                                continue;
                            }
                            // actorFrameMap holds four bytes per frame: an x offset, a height (halved
                            // and used as a y lift), and an unsigned frame number stored plus one.
                            int dataIdx = dpadTargetOffset << 2;
                            drawActorFrame(g, boxX + cdx + actorFrameMap[dataIdx], boxY + cdy - (actorFrameMap[dataIdx + 1] >> 1), (actorFrameMap[dataIdx + 2] & 0xFF) - 1, 20);
                        }
                        continue;
                    case 18:
                        if (mFrame >= 0) {
                            if (mFrame == 1 && m.timer > 750) {
                                mFrame = 47;
                            }
                            GameScreen.drawSprite(g, objImages, objData, boxX + cdx, boxY + cdy, mFrame, 3);
                        }
                        continue;
                    default:
                        break;
                }
                // Type 13 draws its own frame, adds a banner animation while being picked up
                // (state 6), and adds a twinkle while in state 9.
                if (m.type == 13) {
                    GameScreen.drawSprite(g, coreObjImages, coreObjData, boxX + cdx + 0, boxY + cdy + 0, mFrame, 3);
                    if (m.state == 6) {
                        int sp = categoryOf(mFrame) * 3;
                        try {
                            if (bannerImages != null && bannerData != null) {
                                GameScreen.drawSprite(g, bannerImages, bannerData, boxX + cdx + 0, boxY + cdy + 0, sp + (m.actionTimer >> 1), 3);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (m.state == 9 && m.actionTimer > 0) {
                        GameScreen.drawSprite(g, twinkleImages, twinkleData, boxX + cdx, boxY + cdy, m.actionTimer - 1, 3);
                    }
                }
            }
        }
    }

    private void drawActor(Graphics g, Actor actor, boolean canMove, int hurtTime, int sprIndex) {
        if (actor==null) return;
        if ((actor.flags & 8)>0) return;

        // On two-player boards, nothing blinks until the partner has sent its first ready packet.
        if (boardType!=0&&(!hasPartner||!partnerReady)) {
            hurtTime=-1;
        }

        int theOX=(-(cameraX*(tileWidth<<8))>>16)+originX+offsetX;
        int theOY=(-(cameraY*(tileHeight<<8))>>16)+originY+offsetY;
        int drawX=(actor.x+127)*(tileWidth<<8)>>16;
        int drawY=(actor.y+127)*(tileHeight<<8)>>16;
        boolean blink=true;
        // While invulnerable the actor is hidden for the second half of each 500 ms period, except
        // in state 8.
        if (hurtTime>=0&&actor.state!=8&&hurtTime%500>250) {
            blink=false;
        }

        if (blink||actor.state==3||actor.state==8) {
            int frame=(actor.frame&0xFF)+actor.actionTimer;
            if (actor.state==3&&actor.actionTimer>0) { // double frame explosion
                frame=(actor.frame&0xFF)+(actor.actionTimer-1);
            }
            // State 8 is the final pose after death and always uses frame 50.
            if (actor.state==8) frame=50;

            frame+=frameOffset;
            // actorFrameMap holds 4 bytes per frame and 108 frames per sprite set. Byte 2 holds the
            // image number plus one, so subtracting 1 gives the index passed to drawActorFrame.
            int image=(actorFrameMap[(frame+108*sprIndex<<2)+2]&0xFF)-1;
            drawActorFrame(g, drawX+theOX, drawY+theOY, image, Graphics.HCENTER | Graphics.VCENTER);
            // The overlay alternates between two frames each call while invulnerable, or every 100
            // ms of the actor's own timer.
            if (hurtTime>=0) {
                if (hurtImages!=null&&hurtData!=null) {
                    int height=frameInfo(actorFrames, image, 3);
                    GameScreen.drawSprite(g, hurtImages, hurtData, drawX+theOX, drawY+theOY-(height>>1), sprIndex*2+hurtFrame, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (actor.timer>0&&hurtImages!=null&&hurtData!=null) {
                int height=frameInfo(actorFrames, image, 3);
                GameScreen.drawSprite(g, hurtImages, hurtData, drawX+theOX, drawY+theOY-(height>>1), sprIndex*2+actor.timer/100%2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (hurtTime>=0) {
            hurtFrame++;
            if (hurtFrame>1) hurtFrame=0;
        }

        // The touch controls below only run for the local player (type 91) while the level can be
        // played and no button is held.
        if (!(hasPartner&&partnerReady||boardType==0))
            return;

        if (!canMove)
            return;
        if (paused||(pointerLock|keyLock))
            return;

        if (actor.type!=91)
            return;

        int rd=tileWidth;
        int rx=drawX+theOX;
        int ry=drawY+theOY;
        // double tap on the actor (or anywhere with the free camera on)
        if (isTappedIn(rx-(rd>>1), ry-(rd>>1), rd, rd)&&!freeCameraOn
                ||isTappedIn(0, 0, screenWidth, screenHeight)&&freeCameraOn) {
            // Two taps within 500 ms send key 42, which toggles the free camera. With the free
            // camera on, a double tap anywhere works.
            if (System.currentTimeMillis()-tapTime>500L) {
                tapTime=System.currentTimeMillis();
            } else {
                dispatchKey(42, true);
                tapTime=0L;
            }
        }

        if (freeCameraOn||endCountdown>=0)
            return;

        if (controlScheme<=1) {
            // On release the drawn path is kept: computePathDirs runs, and its last node becomes
            // the target that followPath walks to.
            if (dragging&&justReleased&&pathCount>0) {
                dragging=false;
                pathLength=pathCount;
                computePathDirs();
                pathTargetX=pathBuf[pathCount-1<<1];
                pathTargetY=pathBuf[(pathCount-1<<1)+1];
                resetInputFlags();
            }
            if (touchActive) {
                if (justPressed) {
                    // A drag that starts inside the actor's tile box begins a new path from the
                    // player's cell. dragAccX and dragAccY hold the pointer's offset within that
                    // box.
                    if (isPressedIn(rx-(rd>>1), ry-(rd>>1), rd, rd)) {
                        // start dragging a path from the actor
                        dragging=true;
                        lastTouchX=pointerX;
                        lastTouchY=pointerY;
                        dragCol=player.x>>8;
                        dragRow=player.y>>8;
                        dragAccX=pointerX-(rx-(rd>>1));
                        dragAccY=pointerY-(ry-(rd>>1));
                        pathCount=0;
                    } else {
                        dragging=false;
                    }
                } else if (dragging) {
                    int dx=pointerX-lastTouchX;
                    lastTouchX=pointerX;
                    int dy=pointerY-lastTouchY;
                    lastTouchY=pointerY;
                    dragAccX+=dx;
                    dragAccY+=dy;
                    // Every tile-width of movement adds the neighbouring cell in that direction,
                    // until maxPathLength nodes are stored. A drag of 40 px right with 16 px tiles
                    // adds two cells.
                    if (dragAccX>tileWidth) {
                        dragAccX-=tileWidth;
                        if (pathCount<maxPathLength) {
                            dragCol++;
                            pathBuf[pathCount<<1]=dragCol;
                            pathBuf[(pathCount<<1)+1]=dragRow;
                            pathCount++;
                            computePathDirs();
                        }
                    }
                    if (dragAccX<0) {
                        dragAccX+=tileWidth;
                        if (pathCount<maxPathLength) {
                            dragCol--;
                            pathBuf[pathCount<<1]=dragCol;
                            pathBuf[(pathCount<<1)+1]=dragRow;
                            pathCount++;
                            computePathDirs();
                        }
                    }
                    if (dragAccY>tileWidth) {
                        dragAccY-=tileWidth;
                        if (pathCount<maxPathLength) {
                            dragRow++;
                            pathBuf[pathCount<<1]=dragCol;
                            pathBuf[(pathCount<<1)+1]=dragRow;
                            pathCount++;
                            computePathDirs();
                        }
                    }
                    if (dragAccY<0) {
                        dragAccY+=tileWidth;
                        if (pathCount<maxPathLength) {
                            dragRow--;
                            pathBuf[pathCount<<1]=dragCol;
                            pathBuf[(pathCount<<1)+1]=dragRow;
                            pathCount++;
                            computePathDirs();
                        }
                    }
                }
            }
        }

        if (!freeCameraOn&&endCountdown<0) {
            // a tap selects the touched cell
            if (!dragging&&controlScheme<=1&&!menuActive&&pointerHeld&&justPressed) {
                // A single tap on the map sets the target cell; followPath then searches a route
                // to it. The row and column are clamped to the map.
                int tx=pointerX-theOX;
                int ty=pointerY-theOY;
                if (ty>0) {
                    int col=tx/tileWidth;
                    int row=ty/tileWidth;
                    if (row<0) row=0;
                    if (col<0) col=0;
                    if (row>=mapRows) row=mapRows-1;
                    if (col>=mapCols) col=mapCols-1;
                    pathTargetX=col;
                    pathTargetY=row;
                }
            }
        }
    }
    private void drawStatRow(Graphics g, int x, int w, int index) {
        // The icon is frame 6, or frame 9 for the alternate skin of that row's actor.
        int icon=6;
        if (index==0&&playerSkin!=0) {
            icon=9;
        }
        if (index!=0) {
            icon=6;
            if (companionSkin!=0)
                icon=9;
        }
        int wx=x,cx=x+w;

        int iconW=frameInfo(barData, icon, 2), iconH=frameInfo(barData, icon, 3);
        int digitH=frameInfo(digitData, 10, 3);
        int k=digitH;
        if (iconH>k) k=iconH;
        int midY=k;
        int sx=wx+iconW;
        GameScreen.drawSprite(g, barFrameImages, barData, sx, midY, icon, Graphics.HCENTER | Graphics.VCENTER);
        sx+=iconW;

        int value=lives;
        int invulnTimer=this.invulnTimer;
        if (index!=0) {
            value=companionLives;
            invulnTimer=companionInvulnTimer;
        }

        int showValue=1;
        // The lives digit is hidden during the second half of each 500 ms period while that actor
        // is invulnerable.
        if (invulnTimer>=0&&invulnTimer%500>250) showValue=0;
        if (showValue!=0) {
            drawDigits(g, ""+value, sx, midY-(k>>1));
        }
        sx+=textWidth("0");

        int spaceW=cx-sx;
        int barW=spaceW-(spaceW>>2);
        int barX=sx+(cx-sx>>1)-(barW>>1);

        int fillW=barW;
        if (giftCount!=lastGiftCount) alertTimer=3;
        if (companionGifts!=lastCompanionGifts) companionBarAlert=3;
        // The scroll offsets reset while the two counts do not add up to giftGoal exactly.
        if (giftCount+companionGifts!=giftGoal) playerBarOffset=0;
        if (giftCount+companionGifts!=giftGoal) companionBarOffset=0;
        if (index==0) {
            // The filled width is proportional to the count. For example, barW=80 with 3 of 12
            // gives 20. The giftGoal>0 check avoids dividing by zero, and the full width is kept
            // in that case.
            if (giftGoal>0)
                fillW=barW*giftCount/giftGoal;
        } else if (giftGoal>0) {
            fillW=barW*companionGifts/giftGoal;
        }

        int barH=frameInfo(barData, 2, 3);
        if (index!=0) {
            // Both bars animate their full-bar marker only when the two counts together reach the
            // goal.
            companionBarOffset=drawTiledBar(g, barX, midY-(barH>>1), barW, fillW, companionBarAlert, giftCount+companionGifts>=giftGoal, companionBarOffset);
        } else {
            playerBarOffset=drawTiledBar(g, barX, midY-(barH>>1), barW, fillW, alertTimer, giftCount+companionGifts>=giftGoal, playerBarOffset);
        }

        int count=giftCount;
        if (index!=0) count=companionGifts;
        String countText=""+count;
        String goalText="/"+giftGoal;
        int textW=textWidth(countText+goalText);
        int countW=textWidth(countText);
        int textX=barX+(barW>>1)-(textW>>1);

        int flashTimer=giftFlash;
        if (index!=0) flashTimer=companionGiftFlash;
        // While the gift flash runs, the count is hidden on 4 of every 8 values.
        if (flashTimer<=0||flashTimer%8>3)
            drawDigits(g, countText, textX, midY-(digitH>>1)+digitH);
        drawDigits(g, goalText, textX+countW, midY-(digitH>>1)+digitH);

        // Both last counts are updated on each row, so the alert set by the first row is not
        // repeated by the second.
        lastGiftCount=giftCount;
        lastCompanionGifts=companionGifts;
    }
    private static void drawTiledPanel(Graphics g, Image img, int x, int y, int h, int cY) {
        if (img==null) return;
        int clX=g.getClipX(), clY=g.getClipY(), clW=g.getClipWidth(), clH=g.getClipHeight();
        // The image is split into three equal horizontal bands: top cap, repeating middle and
        // bottom cap.
        int middleH=img.getHeight()/3;
        int w=img.getWidth();
        
        g.setClip(x-(w>>1), y, w, h);
        int endY=y+h-middleH;
        // The middle band is repeated down the track first, then the top and bottom caps are drawn
        // over its ends.
        for (int i=y+middleH;i<endY;i+=middleH){
            GameScreen.drawAligned(g, img, x, i, Graphics.HCENTER|Graphics.TOP, w, middleH, 0, -middleH);
        }
        GameScreen.drawAligned(g, img, x, y, Graphics.HCENTER|Graphics.TOP, w, middleH, 0, 0);
        GameScreen.drawAligned(g, img, x, y+h, Graphics.HCENTER|Graphics.BOTTOM, w, middleH, 0, -middleH<<1);
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        // The thumb is a white square of image width, placed cY pixels below the track top.
        g.fillRect(x-(w>>2), y+cY-(w>>1), w, w);
        g.setClip(clX, clY, clW, clH);
    }
    private void drawTileFrame(Graphics ga, int x, int y, int iX, int anchor) {
        activeImages=tileImages;
        activeData=tileFrameData;
        drawFrame(ga, x, y, iX, anchor);
    }
    private void drawActorFrame(Graphics ga, int x, int y, int iX, int anchor) {
        activeImages=actorImages;
        activeData=actorFrames;
        drawFrame(ga, x, y, iX, anchor);
    }
    private void drawArrowFrame(Graphics ga, int x, int y, int iX, int anchor) {
        activeImages=arrowImages;
        activeData=arrowData;
        drawFrame(ga, x, y, iX, anchor);
    }
    static final void drawFrame(Graphics ga, int x, int y, int index, int anchor) {
        // Each record is 7 bytes, and byte 6 selects the image. A missing image is skipped.
        index=index*7;
        byte idr=activeData[index+6];
        if (activeImages[idr]==null) return;
        int clX=ga.getClipX(), clY=ga.getClipY(), clW=ga.getClipWidth(), clH=ga.getClipHeight();
        int rw=activeData[index+2]&0xFF;
        int rh=activeData[index+3]&0xFF;
        int ox=0, oy=0;
        // Anchor bits follow the Graphics constants: 32 bottom, 2 vertical centre, 8 right, 1
        // horizontal centre. Bytes 4 and 5 add a signed offset.
        if ((anchor&32)>0) //BOTTOM
            oy=0-rh;
        if ((anchor&2)>0) //VCENTER
            oy-=rh>>1;
        if ((anchor&8)>0) //RIGHT
            ox=0-rw;
        if ((anchor&1)>0) //HCENTER
            ox-=rw>>1;

        ox=x+(ox+activeData[index+4]);
        oy=y+(oy+activeData[index+5]);

        // The clip is intersected with the caller's clip, so only the frame's rectangle of the
        // sheet can show.
        int cx=ox, cy=oy;
        int cw=rw, ch=rh;
        if (cx<clX) {
            cw-=clX-ox;
            cx=clX;
        }
        if (cy<clY) {
            ch-=clY-oy;
            cy=clY;
        }
        if (cx+cw>clX+clW) {
            cw-=(cx+cw)-(clX+clW);
        }
        if (cy+ch>clY+clH) {
            ch-=(cy+ch)-(clY+clH);
        }
        ga.setClip(cx, cy, cw, ch);
        // The sheet is drawn shifted by the frame's source position. Example: a 16×16 frame at
        // source (32,0) drawn centred at (100,50) clips (92,42) and draws the sheet at x 60.
        ox-=activeData[index]&0xFF;
        oy-=activeData[index+1]&0xFF;
        ga.drawImage(activeImages[idr], ox, oy, Graphics.LEFT | Graphics.TOP);

        ga.setClip(clX, clY, clW, clH);
    }
    private void drawPath(Graphics g) {
        if (arrowImages==null) return;
        if (arrowImages[0]==null) return;
        // Nothing is drawn when no drag is active and no path remains.
        if (!dragging&&(pathLength<1||pathCount<1))
            return;
        g.setClip(0, 0, screenWidth, screenHeight);

        int mx=(-(cameraX*(tileWidth<<8))>>16)+originX+offsetX;
        int my=(-(cameraY*(tileHeight<<8))>>16)+originY+offsetY;

        // Walked nodes are dropped from the front, so only the last pathLength nodes are drawn.
        // While dragging, every node is drawn.
        int start=pathCount-pathLength;
        if (dragging) start=0;
        for (int i=start;i<pathCount;i++) {
            int bx=pathBuf[i<<1], by=pathBuf[(i<<1)+1];
            int rx=bx*tileWidth+mx;
            int ry=by*tileHeight+my;
            int dir=pathDir[i];
            drawArrowFrame(g, rx+(tileWidth>>1), ry+(tileHeight>>1), dir, Graphics.HCENTER | Graphics.VCENTER);
        }

    }
    private void drawPanel(Graphics g) {
        if (!paused)
            return;
        if (storyBackground!=null)
            return;

        // A tap anywhere sends key 53, which dispatchKey routes to handleFinish to move to the
        // next page.
        if (isTappedIn(0, 0, screenWidth, screenHeight)&&!menuActive) {
            activeKey=53;
            pressKey(53);
            syntheticKeyDown=true;
            resetInputFlags();
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int panelH=this.panelHeight;
        int panelTop=screenHeight-panelH, barH=0;
        if (barImage!=null) {
            barH=barImage.getHeight();
        }
        int textTop=panelTop+(bandHeight>>3);
        int trackBottom=screenHeight-(barH>>3);

        int w=0;
        if (scrollImage!=null)
            w=scrollImage.getWidth()<<1;
        int trackLeft=screenWidth-(screenWidth-((screenWidth-hud.panelWidth-w>>1)+(hud.panelWidth-w))>>1);

        // The active speaker's bar is drawn after the band, so it overlaps it; the other bar is
        // drawn before and sits behind.
        if (dialogSpeaker==0) {
            drawBottomBar(g, panelTop);
            drawBand(g, 0, panelTop, screenWidth);
            drawTopBar(g, panelTop);
        } else if (dialogSpeaker==dialogPortrait) {
            drawTopBar(g, panelTop);
            drawBand(g, 0, panelTop, screenWidth);
            drawBottomBar(g, panelTop);
        }

        int textX=screenWidth-hud.panelWidth-(w>>1)>>1;
        int textH=this.visibleLines*hud.itemHeight;
        int textY=textTop+(screenHeight-textTop-textH>>1);
        int lines=this.visibleLines;
        // The last page may hold fewer than visibleLines lines.
        if (lineCount-firstLine<lines)
            lines=lineCount-firstLine;
        GameScreen.activeFont=GameScreen.font;
        hud.drawTextList(g, textX, textY, screenWidth, textH, textX, firstLine, lines, true);

        // scroll bar
        int thumbStep;
        if ((thumbStep=dialogRow-dialogFirstRow)<0)
            thumbStep=0;
        // The thumb position is scaled over dialogRowCount-3 steps. For example, a track of 90 with
        // offset 2 of 6 steps gives 30. With zero steps the thumb sits at the bottom of the track.
        int steps=dialogRowCount-3;
        int trackHeight=trackBottom-(textTop+(font.getHeight()>>1));
        int thumbY;
        if (steps==0) {
            thumbY=trackHeight;
        } else {
            thumbY=trackHeight*thumbStep/steps;
        }
        
        if (scrollImage!=null)
            drawTiledPanel(g, scrollImage, trackLeft+(screenWidth-trackLeft>>1), textTop+(font.getHeight()>>1), trackHeight, thumbY);
    }
    final void reset() {
        if (session==null) return;
        showLinkMessage(1);
        limitFrameRate();
        
        // The previous device and service are cleared, so a new discovery run searches from
        // scratch.
        session.remoteDevice=null;
        session.serviceUrl=null;
        session.hosting=false;
        session.discovering=true;
        session.searching=true;
        session.start();
        
        // pollLinkPhase waits for discovery to end and then joins the found device or shows
        // message 4.
        linkPhase=1;
    }
    private boolean findPath(int r0, int c0, int r1, int c1) {
        try {
            pathCount=0;
            int step=0;
            // The first argument of each pair is a column and the second a row. Both are shifted
            // into window coordinates here.
            r0-=visibleLeft;
            c0-=visibleTop;
            r1-=visibleLeft;
            c1-=visibleTop;
            // The flood starts from the target (distance 0) toward the start, which is marked 127.
            // A start or target outside the window throws, and the catch returns false.
            this.visibilityMap[c1][r1]=0;
            this.visibilityMap[c0][r0]=127;
            byte[][] route=this.visibilityMap;
            // flood outwards from the target until the start cell is reached
            for (;step<100;step++) {
                for (int N=0;N<visibleRows;N++) {
                    for (int rN=0;rN<visibleColumns;rN++) {
                        if (step==route[N][rN]) {
                            int rX=rN-1;
                            if (rX>=0) {
                                byte p=route[N][rX];
                                if (p==127) {
                                    tracePath(r0, c0, r1, c1, step);
                                    return true;
                                } else if (p==125) {
                                    route[N][rX]=(byte) (step+1);
                                }
                            }
                            rX=rN+1;
                            if (rX<visibleColumns) {
                                byte p=route[N][rX];
                                if (p==127) {
                                    tracePath(r0, c0, r1, c1, step);
                                    return true;
                                } else if (p==125) {
                                    route[N][rX]=(byte) (step+1);
                                }
                            }
                            rX=N-1;
                            if (rX>=0) {
                                byte p=route[rX][rN];
                                if (p==127) {
                                    tracePath(r0, c0, r1, c1, step);
                                    return true;
                                } else if (p==125) {
                                    route[rX][rN]=(byte) (step+1);
                                }
                            }
                            rX=N+1;
                            if (rX<visibleRows) {
                                byte p=route[rX][rN];
                                if (p==127) {
                                    tracePath(r0, c0, r1, c1, step);
                                    return true;
                                } else if (p==125) {
                                    route[rX][rN]=(byte) (step+1);
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }
    private void tracePath(int r0, int c0, int r1, int c1, int step) {
        byte[][] route=visibilityMap;
        int[] px=pathBuf;
        int sx=r0;
        int sy=c0;
        pathCount=0;
        // walk downhill from the start cell towards the target
        for (int i=step-1;i>=0;i--) {
            int zs,zd;
            if (route[sy][sx-1]<route[sy][sx+1]) {
                zs=sx-1;
                zd=sy;
            } else {
                zs=sx+1;
                zd=sy;
            }
            if (route[sy-1][sx]<route[zd][zs]) {
                zs=sx;
                zd=sy-1;
            }
            if (route[sy+1][sx]<route[zd][zs]) {
                zs=sx;
                zd=sy+1;
            }
            px[pathCount<<1]=zs+visibleLeft;
            px[(pathCount<<1)+1]=zd+visibleTop;
            pathCount++;
            // The path stops early once it reaches maxPathLength - 1 nodes, so pathBuf cannot
            // overflow.
            if (pathCount>=maxPathLength-1) return;
            sx=zs;
            sy=zd;
        }

        // The target is appended as the final node.
        px[pathCount<<1]=r1+visibleLeft;
        px[(pathCount<<1)+1]=c1+visibleTop;
        pathCount++;
    }
    final void clearImages() {
        footprintImages=null;
        footprintData=null;
        decoImages=null;
        decoData=null;
    }
    private void releaseResources() {
        scrollImage=null;
        barImage=null;
        centerIcon=null;
        scrollImage=null;
        bandImage=null;
        dialogText=null;
        storyBackground=null;
        backButtonImage=null;
        exitImages=null;
        exitData=null;
        twinkleImages=null;
        twinkleData=null;
        backImage=null;
        actorImages=null;
        spriteImages=null;
        digitImages=null;
        hurtImages=null;
        objImages=null;
        objData=null;
        barFrameImages=null;
        barData=null;
        actorImages=null;
        actorFrames=null;
        actorFrameMap=null;
        borderImages=null;
        borderData=null;
        bannerImages=null;
        bannerData=null;
        footprintImages=null;
        footprintData=null;
        decoImages=null;
        decoData=null;
        hurtImages=null;
        hurtData=null;
        coreObjImages=null;
        coreObjData=null;
        tileImages=null;
        tileFrameData=null;
        spriteImages=null;
        digitImages=null;
        digitData=null;
    }

    final void releaseLevel(boolean releaseLoader) {
        entities = null;
        cellGrid = null;
        levelTiles = null;
        fogLayer = null;
        visibilityMap = null;
        pathBuf = null;
        pathDir = null;
        releaseResources();
        actorImagesNeeded = null;
        overlayImage = null;
        if (releaseLoader) {
            if (loader != null) {
                // Stops the loader thread started for two-player boards. The 200 ms sleep gives
                // that thread time to see the flag before its reference is dropped.
                loader.running = false;
                partnerInMenu = false;
                loader = null;
                try {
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
    private void resetSettings() {
        // The current date and time are stored as the start stamp of a new profile; dateString
        // shows it later.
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
        this.giftsCollected = 0;
        this.stepsWalked = 0;
        this.bouldersFallen = 0;
        this.jumpCount = 0;
        this.pendingCount = 0;
        this.bestScore = 0;
        this.elapsedMs = 0;
        // Defaults: sound off, music level 7, display mode 1, difficulty 1, control scheme 0,
        // language 0.
        GameCanvas.soundMode = 0;
        GameCanvas.musicLevel = 7;
        GameCanvas.displayMode = 1;
        this.levelNo = 1;
        GameCanvas.lastStoryLevel = 0;
        this.scoreCounter = 0;
        this.stepCount = 0;
        this.tickCount = 0;
        GameCanvas.difficulty = 1;
        GameCanvas.controlScheme = 0;
        this.totalScore = 0;
        this.idleTicks = 0;
        languageIndex = 0;
    }
    private void loadConfig() {
        try {
            // Record layout: single bytes at 0..4 and 13..18 and 23..26, 4-byte ints at 5, 9, 19
            // and 27..55, language at 59. A missing or short record throws and loads the defaults
            // instead.
            byte[] cfg = Loader.readRecord((new StringBuffer()).append(storePrefix).append("cfg").toString());

            soundMode = cfg[0];
            musicLevel = cfg[1];
            displayMode = cfg[2];
            levelNo = cfg[3];
            lastStoryLevel = cfg[4];
            scoreCounter = Loader.readInt(cfg, 5);
            stepCount = Loader.readInt(cfg, 9);
            moveTimer = cfg[13];
            tickCount = cfg[14];
            difficulty = cfg[15];
            controlScheme = cfg[16];
            dayOfMonth = cfg[17];
            month = cfg[18];
            year = Loader.readInt(cfg, 19);
            hour = cfg[23];
            minute = cfg[24];
            second = cfg[25];
            saveFlags = cfg[26];
            giftsCollected = Loader.readInt(cfg, 27);
            stepsWalked = Loader.readInt(cfg, 31);
            bouldersFallen = Loader.readInt(cfg, 35);
            jumpCount = Loader.readInt(cfg, 39);
            pendingCount = Loader.readInt(cfg, 43);
            bestScore = Loader.readInt(cfg, 47);
            elapsedMs = Loader.readInt(cfg, 51);
            totalScore = Loader.readInt(cfg, 55);
            languageIndex = cfg[59];
        } catch (Exception e) {
            resetSettings();
        }
        // The values are pushed into the menu rows and read back, which also applies the volume.
        applySettings();
    }
    private void dispatchKey(int key, boolean pressed) {
        // After a toggle or a page turn, releases are ignored until the run loop sees the key
        // change.
        if (ignoreReleases && !pressed) {
            return;
        }

        if (paused) {
            // On the story screen, the first confirm only arms hud.pendingAction; runHudAction
            // sends key 35 again after hud.actionDelay runs out, and that second pass gets
            // through.
            if (storyBackground != null && (key == 35 || key == 53)) {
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
            ignoreReleases = true;
            handleFinish();
            return;
        }

        // Key 35 opens the screen-700 menu through restartLevel.
        if (key == 35) {
            restartLevel();
        }

        // In this mode the digit keys move the camera by 192 per press. Corner keys move both
        // axes, and the straight directions also mark dpadNudge slots 0 to 3.
        if (freeCameraOn) {
            switch (key) {
                case 42:
                case 53:
                    freeCameraOn = !freeCameraOn;
                    // Entering the mode at controlScheme 0 or 1 saves dpadTargetOffset in dpadOffset and hides
                    // frames. Leaving it shows dpadTargetOffset again.
                    if (controlScheme <= 1) {
                        if (freeCameraOn) {
                            dpadOffset = dpadHideOffset;
                            dpadTargetOffset = 0;
                        } else {
                            dpadTargetOffset = dpadHideOffset;
                        }
                    }
                    ignoreReleases = true;
                    break;
                case 49:
                    cameraY -= 192;
                    cameraX -= 192;
                    return;
                case 50:
                    cameraY -= 192;
                    dpadNudge[0] = 1;
                    return;
                case 51:
                    cameraY -= 192;
                    cameraX += 192;
                    return;
                case 52:
                    cameraX -= 192;
                    dpadNudge[1] = 1;
                    return;
                case 54:
                    cameraX += 192;
                    dpadNudge[2] = 1;
                    return;
                case 55:
                    cameraY += 192;
                    cameraX -= 192;
                    return;
                case 56:
                    cameraY += 192;
                    dpadNudge[3] = 1;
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
                // Turning the free camera on starts the arrows at dpadHideOffset and targets 0, so
                // updateGame slides them in from off-screen.
                freeCameraOn = !freeCameraOn;
                if (controlScheme <= 1 && freeCameraOn) {
                    dpadOffset = dpadHideOffset;
                    dpadTargetOffset = 0;
                }
                ignoreReleases = true;
                break;
            case 49:
                return;
            case 55:
                // Keys 55 and 57 act only while debugKeys. On board type 0 they start the
                // countdown; otherwise they set giftCount and companionGifts to giftGoal. Key 55 also
                // sets resultCode -2 and both flags.
                if (debugKeys) {
                    pendingLevelDelta = -2;
                    if (boardType == 0) {
                        startCountdown(true);
                    } else {
                        giftCount = giftGoal;
                        companionGifts = giftGoal;
                        nextRequested = true;
                        atExit = true;
                    }
                }
                ignoreReleases = true;
                return;
            case 57:
                if (debugKeys) {
                    if (boardType == 0) {
                        startCountdown(true);
                    } else {
                        giftCount = giftGoal;
                        companionGifts = giftGoal;
                    }
                }
                ignoreReleases = true;
                return;
            default:
                break;
        }
    }
    private void writeConfig() {
        // Layout matches loadConfig. Ints are written with Loader.writeInt at the same offsets
        // loadConfig reads them from.
        byte[] cfg = new byte[384];
        cfg[0] = soundMode;
        cfg[1] = musicLevel;
        cfg[2] = displayMode;

        // levelNo, lastStoryLevel, moveTimer and tickCount are narrowed to one byte, so values outside
        // -128 to 127 wrap when read back.
        cfg[3] = (byte) levelNo;
        cfg[4] = (byte) lastStoryLevel;

        Loader.writeInt(scoreCounter, cfg, 5);
        Loader.writeInt(stepCount, cfg, 9);

        cfg[13] = (byte) moveTimer;
        cfg[14] = (byte) tickCount;
        cfg[15] = difficulty;
        cfg[16] = controlScheme;
        cfg[17] = (byte) dayOfMonth;
        cfg[18] = (byte) month;
        Loader.writeInt(year, cfg, 19);
        cfg[23] = (byte) hour;
        cfg[24] = (byte) minute;
        cfg[25] = (byte) second;
        cfg[26] = (byte) saveFlags;
        Loader.writeInt(giftsCollected, cfg, 27);
        Loader.writeInt(stepsWalked, cfg, 31);
        Loader.writeInt(bouldersFallen, cfg, 35);
        Loader.writeInt(jumpCount, cfg, 39);
        Loader.writeInt(pendingCount, cfg, 43);
        Loader.writeInt(bestScore, cfg, 47);
        Loader.writeInt(elapsedMs, cfg, 51);
        Loader.writeInt(totalScore, cfg, 55);
        cfg[59] = languageIndex;

        Loader.writeRecord((new StringBuffer()).append(storePrefix).append("cfg").toString(), cfg);
    }
    final void launch() {
        // The thread can be started only once, so this must run once per canvas.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }
    private void advanceLoading() {
        introRunning = true;
        try {
            switch (introPhase) {

                // Phase 1 loads the first splash and starts its slide; drawIntroFade then animates
                // it and moves the phase to 3.
                case 1:

                    fadeImage = ImageLoader.load("/lz.png");

                    logoImage = loadImage("ld.png");
                    bannerImage = null;
                    // установка стартовой координаты для логотипа
                    slideOffset = screenHeight >> 4;
                    slideSpeed = 1;
                    // старт главной анимации
                    introPhase = 2;
                    messageStep = -1;
                    fadeOut = 0;
                    progressValue = 0;
                    progressWidth = (screenWidth - (screenWidth >> 2));
                    break;
                // Phase 3 holds the finished splash for 2.5 s, then loads the second splash and
                // its banner.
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
                        bannerTarget = (screenHeight - (screenHeight >> 5) - bannerImage.getHeight());
                        bannerTop = bannerTarget;
                        bannerPhase = 0;
                    }

                    // When the second splash is missing, the intro is skipped and the menu opens:
                    // screen 200 when sound is locked, screen 100 otherwise.
                    if (fadeImage == null) {
                        bannerImage = null;
                        resetTimers();
                        if (soundLocked) {
                            hud.enterScreen(200);
                        } else {
                            hud.enterScreen(100);
                        }
                        introRunning = false;
                        break;
                    }
                    slideOffset = 0;
                    fadeOut = screenHeight >> 4;
                    introPhase = 4;
                    boolean fR1 = pointerSupported;
                    // The prompt text has a touch wording (column 1) and a key wording (column 0).
                    promptText = fR1 ? hud.textTable[10][1] : hud.textTable[10][0];

                    messageStep = 0;

                    // если на стартовом экране следует избежать лого 
                    if (!dirty) {
                        fadeOut = 0;
                    }
                    break;

                case 6:

                    fadeImage = null;
                    bannerImage = null;
                    introRunning = false;
                    break;

                // Case 666 only re-initialises the game and stops the intro. Phases 2, 4 and 5 do
                // nothing here and are driven by drawIntroFade.
                case 666:

                    limitFrameRate();
                    resetTimers();

                    introRunning = false;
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
    private static String formatStamp(int dd, int mm, int yyyy, int h, int m, int s) {
        String str = ("");

        // Each field is zero-padded to two digits; for example, 5 becomes "05".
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

        // A negative s leaves the seconds out, which dateString uses.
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
    private static byte clearTile(int val) {
        // Maps tiles 21..28 to the plain tiles 29, 30 or 32 and returns 29 for anything else, so a
        // cell keeps a ground tile once something is cleared from it.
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
            // The second column is parsed as an int, so a matching row must hold a number there.
            if (key.compareTo(textTable[i][0]) == 0) {
                return Integer.parseInt(textTable[i][1]);
            }
        }
        return -1;
    }
    private static int categoryOf(int index) {
        // Maps actor frames to banner groups: 0..2 and 4..5 give 0, 6 and 8 give 1, 9 and 12 give
        // 2, 3, 7 and 10 give 4, and anything else gives 0.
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
    private static int frameInfo(byte[] table, int row, int column) {
        // Values are read unsigned, so 0..255.
        return table[row * 7 + column] & 0xff;
    }
    final String dateString() {
        // Calendar months start at 0, so one is added. Seconds are left out.
        return formatStamp(dayOfMonth, month + 1, year, hour, minute, -1);
    }
    // sums the glyph widths of a digit string; '/' uses row 10
    private int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '/') {
                width += frameInfo(digitData, 10, 2);
            } else {
                // Same glyph widths drawDigits uses, so a measured string lines up with its drawn
                // form.
                int digit = Integer.parseInt(text.substring(i, i + 1));
                width += frameInfo(digitData, digit, 2);
            }
        }
        return width;
    }
    public final void hideNotify() {
        try {
            // Clearing running stops game updates in the run loop; showNotify sets it again.
            running = false;
            super.hideNotify();
        } catch (Exception ex) {
        }
    }
    static final String blankText() {
        return "";
    }
    static final int scoreValue(int index) {
        return scoreValues[episode - 1][index];
    }
    private void resetTimers() {
        // Re-runs the whole setup and restarts the tick clock so the next frame delta starts from
        // now.
        initialized = initGame();
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0;
    }
    private void initScreen() {
        Loader.init();

        font = GameScreen.font;

        // Loading-screen labels; drawLevelInfo uses rows 0 and 1.
        labels = Loader.loadStrings("game_s");
        hud = new GameScreen();
        hud.loadRowTable("menu");
    }
    private static void resetSprites() {
        for (int i = 0; i < 2; i++) {
            // Marks both dust slots free (frame -1) and clears their positions.
            final int offset = i << 3;
            spriteSlots[offset + 0] = 0;
            spriteSlots[offset + 1] = 0;
            spriteSlots[offset + 2] = -1;
            spriteSlots[offset + 3] = 0;
        }
    }
    private void resetCounters(boolean full) {

        flashDelay = 2000;
        flashCount = 0;
        flashLimit = 0;
        shakeDelay = 4000;
        shakeCount = 0;
        shakeLimit = 0;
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

        // Screen 200 is entered before the tables below load.
        hud.enterScreen(200);

        menuActive = true;
        isRunningLevel = false;

        font = GameScreen.font;

        MenuScreen.setup(this, GameScreen.font);
        clearSoundLock();
        loadLevelNames();
        textTable = Loader.loadStrings("lvli_s");

        lvlTable = Loader.loadStrings("lvl_s");

        lvlMsTable = Loader.loadStrings("lvl_ms");

        lvlInTable = Loader.loadStrings("lvlin_s");

        short[] times = loadShorts("tt");
        if (times != null) {
            GameCanvas.levelTimeLimits = new int[times.length];
            // The file holds seconds; the table holds milliseconds.
            for (int i = 0; i < times.length; i++) {
                levelTimeLimits[i] = times[i] * 1000;
            }
        } else {
            levelTimeLimits = null;
        }
        // One score table of 64 entries.
        scoreNames = new String[1][64];
        scoreValues = new int[1][64];
        scoreCounts = new int[1];
        for (int l = 0; l < 1; l++) {
            scoreCounts[0] = 0;
        }
        loadLevelScores();

        return true;
    }

    /**
     * Sets up and enters a level. restore loads from saveData instead of the level resource;
     * failed counts consecutive retries in retryCount; flag only matters for the difficulty-1
     * intro text. Several early returns hand off to resetLevel before any level data is loaded.
     */
    final void startLevel(boolean restore, int count, byte[] saveData, boolean flag, boolean failed) {
        // Order matters in this method: counters reset, level checks may abort early, the loading
        // screen runs, the map loads, and only then are sizes, the camera and the path buffers set
        // up from the tile size.
        frameOffset = 0;
        menuActive = false;
        displayScore = levelScore = 0;
        scoreBase = totalScore;
        blinkCounter = 0;
        // Six points per slot gives a stride of 25 ints; the table holds two slots, 50 ints.
        trailCapacity = 6;
        footprintStride = 1 + 4 * trailCapacity;
        footprintTable = new int[footprintStride << 1];
        hintTimer = 0;
        // A queued offset, for example -2 from debug key 55, moves this start to another level
        // within 0..levelCount-1.
        if (pendingLevelDelta != 0) {
            count += pendingLevelDelta;
            if (count >= levelCount) {
                count = levelCount - 1;
            }
            if (count < 0) {
                count = 0;
            }
            lastStoryLevel = count;
            pendingLevelDelta = 0;
        }
        blinkTick = 0;
        levelCleared = false;
        // retryCount grows on each failed attempt and drops back to 0 on any other start.
        if (failed) {
            retryCount++;
        } else {
            retryCount = 0;
        }
        scrollActive = false;
        menuActive = true;
        autoAdvance = false;
        dialogOpen = false;
        sentMove = 0;
        sentAction = 0;
        lobbyStarted = false;
        peerLobbyStarted = false;
        fireTimer = -1;
        giftFlash = -1;
        companionFlashTimer = -1;
        companionGiftFlash = -1;
        levelIndex = count;
        // levelIndex is capped at 15; count still picks the resource below.
        if (levelIndex > 15) {
            levelIndex = 15;
        }
        localReady = false;
        peerReady = false;
        retryRequested = false;
        peerRetryRequested = false;
        peerLevelStarted = false;
        localLevelStarted = false;
        // Only play outside level select, on board type 0, raises maxLevel and unlockedLevel. From
        // level select, a level beyond maxLevel aborts to resetLevel unless a load is in progress.
        if (!levelSelectPlay) {
            if (boardType == 0) {
                if (levelIndex > maxLevel) {
                    maxLevel = levelIndex;
                    unlockedLevel = (byte) (levelIndex + 1);
                }
                lastStoryLevel = count;
            }
        } else if (levelIndex > maxLevel && !debugKeys) {
            resetLevel(200, true);
            return;
        }
        // Past the last level the end screen 1200 opens instead.
        if (count >= (boardType != 0 ? twoPlayerLevelCount : levelCount)) {
            resetLevel(1200, true);
            hud.busy = true;
            return;
        }
        linkedPlay = false;
        playerIndex = 0;
        partnerIndex = 0;
        if (boardType != 0) {
            hasPartner = false;
            partnerReady = false;
            atExit = false;
            partnerAtExit = false;
            nextRequested = false;
            peerNextRequested = false;
        }
        resumeMusic();
        hud.leaveScreen(-1, true, false);
        hud.clearDecor();
        companionInvulnTimer = -1;
        invulnTimer = -1;
        spawnCount = 0;
        enemiesLeft = 0;
        menuActive = false;
        canPause = true;
        // The loading bar runs on fixed steps: 0, +8, +8, +4, then 16 per step, which reaches 100
        // on the fifth 16 and is capped there. The waits add up to about 1.75 s plus frame time.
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
        byte levelCode = boardType != 0 ? twoPlayerLevels[count] : levelList[count];
        // Resource names use a two-digit number: index 0 gives "l01"; two-player levels use "m".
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
        // On difficulty 1 the intro text pauses single-player play.
        paused = difficulty == 1 && flag && boardType == 0;
        allocEntities(128);
        endCountdown = -1;
        levelState = 0;
        direction = 0;
        elapsedTime = 0;
        pushHoldTimer = 0;
        player = allocEntity();
        companion = allocEntity();
        // The start position is a placeholder at cell (3,5); the level file or save replaces it.
        player.init(768, 1280, 91, 0);
        player.frame = 44;
        if (boardType != 0) {
            companion.init(player.x + 256, player.y, 92, 0);
            companion.frame = 44;
            // hostSide decides which of the HUD's two focus slots the player takes; the partner
            // takes the other one.
            if (hostSide != 0) {
                playerIndex = hud.focusIndex;
                partnerIndex = 1 - hud.focusIndex;
            } else {
                playerIndex = 1 - hud.focusIndex;
                partnerIndex = hud.focusIndex;
            }
        } else {
            companion.flags = 8;
        }
        giftGoal = 0;
        // Sized for the largest image indexes that markObjectImages and markCreatureImage can
        // mark.
        actorImagesNeeded = new byte[23];
        bannerImagesNeeded = new byte[10];
        loadGraphics();
        // actorImagesNeeded is zeroed after loadGraphics and before the map or level load, which may fill
        // it.
        for (int l = 0; l < actorImagesNeeded.length; l++) {
            actorImagesNeeded[l] = 0;
        }
        // Restored games keep their saved gifts, lives and goal; new games reset them.
        if (restore) {
            loadMap(saveData);
        } else {
            giftCount = 0;
            companionGifts = 0;
            giftGoal = 0;
            loadLevel(resource, null);
            lives = 3;
            companionLives = 3;
        }
        scoreCounting = false;
        if (!debugKeys) {
            // Score is counted only in story play on save slot 1 at the level recorded by
            // lastLevel.
            scoreCounting = boardType == 0 && !levelSelectPlay && saveSlot == 1 && levelIndex == lastLevel;
        }
        displayScore = levelScore;
        companion.frame = 44;
        // With hostSide 0 the two actors trade roles, so player always carries type 91 and
        // companion type 92. consumeEntity relies on these types.
        if (boardType != 0) {
            exchangeStartTime = -1;
            if (hostSide == 0) {
                Actor temp = player;
                player = companion;
                companion = temp;
                player.type = 91;
                companion.type = 92;
            }
            loader = new LevelLoader(this);
            loader.start();
        }
        rebuildEntityGrid();
        if (!levelSelectPlay && !restore) {
            saveState();
        }
        hud.loadImages(700);
        loadImages();
        // The story screen from an earlier level is closed before play starts.
        storyBackground = maskImage = null;
        if (paused) {
            showText(null, true, false, false);
        }
        // The tile size comes from the first tile frame; the view sizes below divide by it.
        tileWidth = frameInfo(tileFrameData, 0, 2);
        tileHeight = frameInfo(tileFrameData, 0, 3);
        resetCounters(false);
        resetSprites();
        groundHeight = 768;
        originX = 0;
        canvasWidth = screenWidth;
        originY = 0;
        canvasHeight = screenHeight;
        offsetX = offsetY = 0;
        // Two extra tiles cover the partial tiles at both edges. viewWidth is in fixed point, e.g.
        // 240 px on 16 px tiles gives 3840 + 8.
        viewCols = canvasWidth / tileWidth + 2;
        viewRows = canvasHeight / tileHeight + 2;
        viewWidth = (canvasWidth << 8) / tileWidth + 8;
        viewHeight = (canvasHeight << 8) / tileHeight + 8;
        visibilityMap = new byte[viewRows][viewCols];
        maxPathLength = viewCols + viewRows;
        pathBuf = new int[maxPathLength << 1];
        pathDir = new int[maxPathLength + 1];
        dpadOffset = 0;
        dpadHideOffset = screenWidth >> 1;
        flickerTimer = -1;
        invulnTimer = -1;
        companionInvulnTimer = -1;
        idleTime = 0;
        updateCamera(player, true);
        clampCamera();
        loadOptionalImages();
        pathTargetX = player.x >> 8;
        pathTargetY = player.y >> 8;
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
        dpadIdleClock = 0;
        dpadSteerCount = 0;
        // A restored game acts as if the pad had already been used, so it can hide sooner.
        if (restore) {
            dpadIdleClock = 5000;
            dpadSteerCount = 5;
        }
        if (pointerSupported) {
            // The pause button starts fully shifted off-screen and slides in through
            // currentOffset.
            targetOffset = currentOffset = frameInfo(itemData, 2, 2);
            pendingLevelEnd = pendingFlag;
            pendingFlag = false;
        } else {
            pendingLevelEnd = false;
            pendingFlag = false;
        }
        lastGiftCount = giftCount;
        lastCompanionGifts = companionGifts;
        showLinkMessage(-1);
        linkedPlay = boardType != 0;
        // On two-player boards a lost link leaves the level at once.
        if (boardType != 0 && !session.connected) {
            resetLevel(200, true);
        }
        // localReady goes into the next state packet, and exchangeFrame starts play once both
        // peers are ready.
        localReady = true;
        skipLoadingScreen = false;
        playBackgroundMusic();
    }
    final void startLevel(boolean restore, int count) {
        startLevel(restore, count, null, true, false);
    }
    /**
     * Probes slot names l01..l40 and m01..m40 and records, in order, which indices exist, so
     * levelList and twoPlayerLevels map a compact count to a resource number.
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
        twoPlayerLevelCount = 0;
        twoPlayerLevels = new byte[40];
        for (int i = 0; i < 40; i++) {
            String name = new StringBuffer().append("m").append(i + 1).toString();
            if (i < 9) {
                name = new StringBuffer().append("m0").append(i + 1).toString();
            }
            if (Loader.resources.exists(Loader.resourceName(name))) {
                twoPlayerLevels[twoPlayerLevelCount++] = (byte) i;
            }
        }
    }
    private void loadLoadingImages() {
        loadPercent = 0;
        loading = true;
        isRunningLevel = false;
        menuActive = false;
        // drawScreen shows the loading screen while loading is set; drawLevelInfo draws it.
        loadingImagesPresent = true;
        hud.loadImages(-1);
        loadingImage1 = loadImage("/ld1.png");
        progressImage = loadImage("/ld2.png");
        loadingFrames = new Image[2];
        for (int j = 0; j < 2; j++) {
            loadingFrames[j] = loadImage(new StringBuffer().append("/ld").append(j + 3).append(".png").toString());
            // Both animation frames must load, or neither is used.
            if (loadingFrames[j] == null) {
                loadingFrames = null;
                break;
            }
        }
        backgroundColor = 0x152C5E;
        // Take the background colour from the top-left pixel of the loading image.
        if (loadingImage1 != null) {
            int[] rgb = new int[1];
            loadingImage1.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            backgroundColor = rgb[0];
        }
        loadFrame = 0;
    }
    private void allocEntities(int count) {
        entities = new Actor[count];
        entityCount = 0;
    }
    private static void clearSoundLock() {
        soundLocked = false;
    }
    private boolean isFreeCell(int x, int y) {
        // A cell is free when empty, or when it holds a type-18 actor with frame 26 or higher over
        // a tile whose file code is 32..35 (stored code + 3).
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
        activeKey = 0;
        pendingAction = 0;
        inputIdle = true;
        releaseQueued = false;
    }
    protected final void keyPressed(int keyCode) {
        // Platform and MenuScreen get the key first and may consume it.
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
        // '*', '0' and the select key act once; any other key repeats while held.
        if (c == 42 || c == selectKey || c == 48) {
            oneShotKey = true;
            repeatingKey = false;
        } else {
            repeatingKey = true;
            oneShotKey = false;
        }
        inputIdle = false;
        // lastCode keeps the previous key, so the run loop can tell when a different key replaces
        // it.
        lastCode = activeKey;
        try {
            keyDown[(activeKey = c) - 35] = true;
        } catch (Exception err) {
        }
    }
    /**
     * Feeds touch buttons into the same path as real keys, without going through MenuScreen.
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
            oneShotKey = true;
            repeatingKey = false;
        } else {
            repeatingKey = true;
            oneShotKey = false;
        }
        inputIdle = false;
        lastCode = activeKey;
        try {
            keyDown[(activeKey = c) - 35] = true;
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
        // When the press was already handled, the key clears at once. Otherwise releaseQueued lets
        // updateInput handle it once before clearing it.
        if (inputIdle) {
            activeKey = 0;
            return;
        }
        releaseQueued = true;
    }
    /**
     * Releases a key that pressKey sent on behalf of a touch button.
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
            activeKey = 0;
            return;
        }
        releaseQueued = true;
    }
    /**
     * Only one handler runs per frame, in this order: intro banner, partner-in-menu overlay,
     * animation, menu action, then normal options.
     */
    private final void processInput() {
        // Marks the current key as handled, so a release from now on clears it at once.
        inputIdle = true;
        if (introRunning) {
            if (activeKey == 53 && messageStep >= 0 && fadeOut == 0) {
                fadeImage = bannerImage = null;
                introRunning = false;
                resetCursor();
                resetFlags();
                resetDialog();
                if (soundLocked) {
                    hud.enterScreen(200);
                } else {
                    hud.enterScreen(100);
                }
            }
        } else if (partnerInMenu) {
            if (activeKey == 35) {
                session.disconnect();
                if (!levelCleared) {
                    resetLevel(200, false);
                }
            }
        } else if (linkPhase > 0) {
            handleKey(activeKey);
        } else if (menuActive) {
            handleAction(activeKey);
        } else {
            dispatchKey(activeKey, false);
        }
        lastCode = activeKey;
        // A key sent by a touch button is released right after its one use.
        if (syntheticKeyDown) {
            releaseKey(pendingAction);
            syntheticKeyDown = false;
        }
    }
    private final void updateInput() {
        processInput();
        if (releaseQueued) {
            // A key released before it was processed clears here, after that single use.
            activeKey = 0;
            releaseQueued = false;
        }
    }
    private void killEntity(Actor a) {
        if (a.state == 3) {
            return;
        }
        // Type 55 is not killed; it is held for 3000 ms through its timer, which blocks its
        // movement.
        if (a.type == 55) {
            a.timer = 3000;
            return;
        }
        if (scoreCounting) {
            levelScore += 250;
        }
        // Death runs as a 4-frame state-3 animation; rebuildGrid or moveEnemy removes the actor
        // when it ends.
        a.state = 3;
        a.frame = 0;
        a.actionTimer = 0;
        a.frameCount = 4;
        enemiesLeft--;
    }
    private void removeEntityAt(int index) {
        Actor p = entities[index];
        // A type-13 actor clears its cells only while its own cell still holds type 13, so cells
        // taken over by another actor are left alone.
        if (p.type == 13) {
            int tx = p.x >> 8;
            int ty = p.y >> 8;
            if ((cellGrid[ty][tx] & 0xFF) == p.type) {
                cellGrid[ty][tx] = 0;
                int sx = p.prevX >> 8;
                int sy = p.prevY >> 8;
                cellGrid[sy][sx] = 0;
                tx = p.targetX >> 8;
                ty = p.targetY >> 8;
                cellGrid[ty][tx] = 0;
            }
        } else {
            int sx = p.prevX >> 8;
            int sy = p.prevY >> 8;
            cellGrid[sy][sx] = 0;
            int tx = p.x >> 8;
            int ty = p.y >> 8;
            cellGrid[ty][tx] = 0;
            tx = p.targetX >> 8;
            ty = p.targetY >> 8;
            cellGrid[ty][tx] = 0;
        }
        // Flag 8 marks the actor as removed for any code still holding a reference to it.
        p.flags |= 8;
        entities[index] = null;
        entityCount--;
    }
    /**
     * Searches every slot, since removal leaves holes and an actor may be stored beyond
     * entityCount.
     */
    private void removeEntityRef(Actor a) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == a) {
                removeEntityAt(i);
                return;
            }
        }
    }
    /**
     * Damage is ignored while levelState is nonzero, while the actor is dying or removed, or while
     * that actor's invulnerability timer is running. On multiplayer boards types 91 and 92 each
     * keep their own lives and timers.
     */
    private void consumeEntity(Actor a, boolean isDoor) {
        if (boardType == 0) {
            if (levelState != 0 || a.state == 3 || (a.flags & 8) > 0) {
                return;
            }
            if (invulnTimer >= 0) {
                return;
            }
        } else {
            if (levelState != 0 || a.state == 3 || (a.flags & 8) > 0) {
                return;
            }
            if (a.type == 91 && invulnTimer >= 0) {
                return;
            }
            if (a.type == 92 && companionInvulnTimer >= 0) {
                return;
            }
        }
        // Enemy attacks (isDoor true) play sound 8; crushing and other damage play sound 5.
        if (isDoor) {
            playSound(8);
        } else {
            playSound(5);
        }
        if (a.type == 92) {
            companionLives--;
        } else {
            lives--;
            hitCount++;
        }
        // A hit that leaves lives gives 4000 ms of invulnerability, about 52 updates at 77 ms
        // each, plus a 23-tick flash.
        if (lives > 0 || companionLives > 0) {
            if (boardType == 0) {
                invulnTimer = 4000;
                fireTimer = 23;
            } else if (a.type == 91 && lives > 0) {
                invulnTimer = 4000;
                fireTimer = 23;
            } else if (a.type == 92 && companionLives > 0) {
                companionInvulnTimer = 4000;
                companionFlashTimer = 23;
            }
        }
        // At zero lives the actor starts its death animation (frame 48); updateState calls
        // loseLevel when it ends.
        if (a.type == 91 && lives < 1 || a.type == 92 && companionLives < 1) {
            a.state = 3;
            a.frame = 48;
            a.frameCount = 4;
            a.actionTimer = 0;
        }
    }
    private void consumeEntityQueued(Actor a, boolean isDoor) {
        consumeEntity(a, isDoor);
    }
    /**
     * episode is 1-based in this lookup; a value of 0 would index out of bounds.
     */
    final static int scoreCount() {
        return scoreCounts[episode - 1];
    }
    private void loadGraphics() {
        // Frame tables are loaded only when missing, so they carry over between levels until
        // releaseResources drops them.
        if (actorFrames == null) {
            actorFrames = Loader.resources.load("gfx_g_c");
        }
        if (actorFrameMap == null) {
            actorFrameMap = Loader.resources.load("gfx_g_a_c");
        }
        if (bannerData == null) {
            bannerData = Loader.resources.load("gfx_he_c");
        }
        if (tileFrameData == null) {
            tileFrameData = Loader.resources.load("gfx_e_c");
        }
        if (dustData == null) {
            dustData = Loader.resources.load("gfx_dust_c");
        }
        if (hurtData == null) {
            hurtData = Loader.resources.load("gfx_hup_c");
        }
        if (borderData == null) {
            borderData = Loader.resources.load("border_c");
        }
        if (footprintData == null) {
            footprintData = Loader.resources.load("gfx_fp_c");
        }
        if (barMarkerData == null) {
            barMarkerData = Loader.resources.load("gfx_be_c");
        }
    }

    // level data: two size bytes, then x, y, code triples starting at offset 3
    private int loadLevel(String filename, byte[] data) {
        byte[] raw = (data != null) ? data : Loader.resources.load(filename);

        byte[] f = raw;
        int j = 0;

        // The stored sizes are last indexes, so the map is W+1 by H+1 cells.
        int W = f[j++];
        int H = f[j++];
        j++;
        mapCols = W + 1;
        mapRows = H + 1;
        cellGrid = new int[mapRows][mapCols];
        levelTiles = new byte[mapRows][mapCols];
        fogLayer = new byte[mapRows][mapCols];

        for (int y = 0; y < mapRows; y++)
            for (int x = 0; x < mapCols; x++) {
                cellGrid[y][x] = 0;
                levelTiles[y][x] = 0;
                fogLayer[y][x] = 0;
            }

        int file_size = raw.length;

        // First pass: terrain, fog and fixed objects. The loop reads file_size / 3 - 1 triples
        // after the 3-byte header.
        for (int n = 1; n < (file_size / 3); n++) {
            int x = f[j++] & 0xff;
            int y = f[j++] & 0xff;

            int num;
            num = f[j++] & 0xff;
            if (num != 0) {
                // Tile codes 4..74 are stored minus 3.
                if ((num < 75) && (num > 3))
                    levelTiles[y][x] = (byte) (num - 3);

                // Border cells are always solid (class 2). Inside, codes 4..23 are solid, 24..31
                // are class 1, 32..35 are open, and other codes leave the class unchanged.
                if ((y == 0) || (x == 0) || (y >= H - 1) || (x >= W - 1))
                    cellGrid[y][x] = 2;
                else if (num >= 4) {
                    if (num < 24)
                        cellGrid[y][x] = 2;
                    else if (num < 32)
                        cellGrid[y][x] = 1;
                    else if (num < 36)
                        cellGrid[y][x] = 0;
                }

                if ((num >= 75) && (num < 157)) {
                    if ((num >= 75) && (num < 140)) {
                        // Codes 75..100 become fog tiles and mark the cell class 3; codes 101..139
                        // become type-18 actors with frame code - 75.
                        if (num - 75 < 26) {
                            fogLayer[y][x] = (byte) (num - 75 + 1);
                            cellGrid[y][x] = 3;
                        } else {
                            fogLayer[y][x] = 0;

                            Actor actor = allocEntity();
                            actor.init(x << 8, y << 8, 18, 0);
                            actor.frame = (byte) (num - 75);

                        }
                    } else if ((num < 142) || (num >= 157)) {
                        if ((num >= 140) && (num < 142)) {
                            Actor actor = allocEntity();
                            actor.init(x << 8, y << 8, 15, 0);
                            actor.frame = 0;
                            actor.state = AI_ATTACK;
                            actor.timer = 0;
                        }
                    }
                }

            } // num!=0
        } // n

        int i = 3;
        // Second pass: start positions and enemies. Each case also marks the images its frames
        // need.
        for (int n = 1; n < (file_size / 3); n++) {
            int x = f[i++] & 0xff;
            int y = f[i++] & 0xff;

            int num;
            num = f[i++] & 0xff;

            if (num != 0)
                switch (num) {
                case 164:
                    player.x = (short) (x << 8);
                    player.y = (short) (y << 8);
                    player.prevX = player.x;
                    player.prevY = player.y;
                    player.targetX = player.x;
                    player.targetY = player.y;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(36, 40, 32, 44);
                    markObjectImages(48, 49, 50, 48);
                    break;
                case 161:
                    // In single-player the companion start spot places a type-16 actor; on
                    // two-player boards it places the companion.
                    if (boardType == 0) {
                        Actor actor = allocEntity();
                        actor.init(x << 8, y << 8, 16, 0);
                        actor.frame = 83;
                    } else {
                        companion.x = (short) (x << 8);
                        companion.y = (short) (y << 8);
                        companion.prevX = companion.x;
                        companion.prevY = companion.y;
                        companion.targetX = companion.x;
                        companion.targetY = companion.y;
                    }
                    markObjectImages(144, 148, 140, 152);
                    markObjectImages(83, 156, 157, 158);
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    break;
                // Each of these enemies adds one to enemyCount, which becomes initialEnemies after
                // the pass.
                case 163: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 54, 0);
                    actor.frame = 63;
                    actor.heading = 1;
                    actor.turn = 1;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(55, 59, 51, 63);
                    break;
                }
                case 162: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 55, 0);
                    actor.frame = 79;
                    actor.heading = 1;
                    actor.turn = 0;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(71, 75, 67, 79);
                    break;
                }
                case 165: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 53, 0);
                    actor.frame = 28;
                    actor.heading = 1;
                    actor.turn = 1;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(20, 24, 16, 28);
                    break;
                }
                case 167: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 51, 0);
                    actor.frame = 12;
                    actor.heading = 1;
                    actor.turn = 0;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(4, 8, 0, 12);
                    break;
                }
                case 157: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 52, 0);
                    // As a byte, -120 is 136, the last of this enemy's four facing frames.
                    actor.frame = -120;
                    actor.heading = 1;
                    actor.turn = 0;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(128, 132, 124, 136);
                    break;
                }
                case 158: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 57, 0);
                    actor.frame = 120;
                    actor.heading = 1;
                    actor.turn = 1;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(112, 116, 108, 120);
                    break;
                }
                case 159: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 56, 0);
                    actor.frame = 104;
                    actor.heading = 1;
                    actor.turn = 1;
                    enemyCount++;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(96, 100, 92, 104);
                    break;
                }
                case 160: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 17, 0);
                    actor.frame = 87;
                    levelTiles[y][x] = clearTile(levelTiles[y][x]);
                    markObjectImages(87, 87, 87, 87);
                    break;
                }
                } // switch
        } // n

        // Taken after the second pass, so initialEnemies counts only enemies placed there.
        initialEnemies = enemyCount;

        i = 3;
        // Third pass: codes 1..3 make type-11 actors with frames 0..2, which the movement code
        // treats as pushable and falling.
        for (int n = 1; n < (file_size / 3); n++) {
            int x = f[i++] & 0xff;
            int y = f[i++] & 0xff;
            int num;
            num = f[i++] & 0xff;

            if ((num >= 1) && (num < 4)) {
                Actor actor = allocEntity();
                actor.init(x << 8, y << 8, 11, 2);
                actor.frame = (byte) (num - 1);
                levelTiles[y][x] = clearTile(levelTiles[y][x]);
            }

            else if ((num >= 142) && (num < 157)) {
                Actor actor = allocEntity();
                actor.init(x << 8, y << 8, 13, 2);
                actor.frame = (byte) (num - 142);
                levelTiles[y][x] = clearTile(levelTiles[y][x]);
                // Codes 142..156 map to kinds 0..14; each one also raises giftGoal by one.
                markCreatureImage(actor.frame);
                giftGoal++;
            }

        }

        // Returns the offset just after the last triple read.
        return i;
    }
    private void loadSections() {
        dialogText = Loader.loadStrings("lvld_s");
        int levels = 0;
        // Each "[END]" row closes one level's block, so levelStarts[k] is the first row of level
        // k.
        for (int i = 0; i < dialogText.length; i++) {
            if (dialogText[i][0].compareTo("[END]") == 0)
                levels++;
        }
        levelStarts = new int[levels + 1];
        levelStarts[0] = 0;
        int l = 1;
        for (int i = 0; i < dialogText.length; i++) {
            if (dialogText[i][0].compareTo("[END]") == 0) {
                levelStarts[l++] = i + 1;
            }
        }

    }
    private void loadImages() {
        if (tileImages == null) {
            tileImages = new Image[3];
            for (int i = 0; i < tileImages.length; i++) {
                // All tile sheets except the last are drawn onto black, removing any transparency.
                tileImages[i] = loadImage("/gfx_e" + i + ".png");
                if (i < tileImages.length - 1)
                    tileImages[i] = withBlackBackground(tileImages[i]);
            }
        }
        if (actorImages == null) {
            actorImages = new Image[22];
            for (int i = 0; i < actorImages.length; i++) {
                // When actorImagesNeeded is present, a zero at index i leaves frame i unloaded; actorImagesNeeded
                // must then have at least 22 entries.
                if ((actorImagesNeeded == null) || (actorImagesNeeded[i] != 0))
                    actorImages[i] = loadImage("/gfx_g" + i + ".png");
                else
                    actorImages[i] = null;
            }
        }
        if (spriteImages == null) {
            spriteImages = new Image[4];
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = loadImage("/gi" + i + ".png");
            }
        }
        if (digitImages == null) {
            digitImages = new Image[1];
            digitImages[0] = loadImage("/gi_fnt.png");
            digitData = Loader.resources.load("gi_fnt_c");
        }
        if (objImages == null) {
            objImages = new Image[4];
            for (int i = 0; i < objImages.length; i++) {
                objImages[i] = loadImage("/gfx_objs" + i + ".png");
            }
        }
        if (objData == null)
            objData = Loader.resources.load("gfx_objs_c");
        if (coreObjImages == null) {
            coreObjImages = new Image[1];
            for (int i = 0; i < coreObjImages.length; i++) {
                coreObjImages[i] = loadImage("/gfx_cobjs" + i + ".png");
            }
        }
        if (coreObjData == null)
            coreObjData = Loader.resources.load("gfx_cobjs_c");
        if (twinkleImages == null) {
            twinkleImages = new Image[1];
            twinkleImages[0] = loadImage("/gfx_os.png");
        }
        if (twinkleData == null)
            twinkleData = Loader.resources.load("gfx_os_c");

        if (boulderImages == null) {
            boulderImages = new Image[1];
            boulderImages[0] = loadImage("/gfx_rocks.png");
        }
        if (boulderData == null)
            boulderData = Loader.resources.load("gfx_rocks_c");

        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = loadImage("/gfx_ga" + i + ".png");
                // The arrow set is kept only when both sheets load.
                if (arrowImages[i] == null) {
                    arrowImages = null;
                    break;
                }
            }
        }
        if (arrowData == null)
            arrowData = Loader.resources.load("gfx_ga_c");

        if (exitImages == null) {
            exitImages = new Image[1];
            exitImages[0] = loadImage("/exit.png");
        }
        if (exitData == null)
            exitData = Loader.resources.load("exit_c");

        // The back button is loaded only for two-player boards.
        if ((boardType != MODE_SINGLE) && (backButtonImage == null)) {
            backButtonImage = loadImage("/bt0.png");
        }

        if (barFrameImages == null) {
            // Two-player boards load a third bar sheet.
            int n = 2;
            if (boardType != 0)
                n = 3;
            barFrameImages = new Image[n];
            for (int i = 0; i < barFrameImages.length; i++) {
                barFrameImages[i] = loadImage("/gfx_gi" + i + ".png");
            }
        }
        if (barData == null)
            barData = Loader.resources.load("gfx_gi_c");

        if (itemImages == null) {
            itemImages = new Image[1];
            itemImages[0] = loadImage("/gfx_i0.png");
        }
        if (itemData == null)
            itemData = Loader.resources.load("gfx_i0_c");

        if (decoImages == null) {
            decoImages = new Image[2];
            for (int i = 0; i < decoImages.length; i++) {
                decoImages[i] = loadImage("/gfx_d" + i + ".png");
            }
        }
        if (decoData == null)
            decoData = Loader.resources.load("gfx_d_c");

    }
    static final Image loadImage(String s) {
        return loadImageOrJpg(s);
    }
    private static Image loadImageAt(String name) {

        Image img = null;
        // imageError reports the last result: 0 success, -1 out of memory, 1 any other failure.
        // The optional loaders stop at -1.
        imageError = 0;
        try {
            img = ImageLoader.load(name);
        } catch (OutOfMemoryError e) {
            img = null;
            imageError = -1;
            return img;
        } catch (Exception e) {
            img = null;
            imageError = 1;
        }
        return img;
    }
    // falls back to a .jpg of the same name when the image cannot be loaded
    static final Image loadImageOrJpg(String s) {
        String path;
        Image img;
        if ((img = loadImageAt(path = ImageLoader.resolvePath(s))) == null) {
            // Retries with the last three characters of the path replaced by "jpg".
            img = loadImageAt(path.substring(0, path.length() - 3) + "jpg");
        }
        return img;
    }
    private void loadMap(byte[] data) {
        // Without data, the single- or two-player save record is read; a missing record leaves the
        // level unloaded.
        byte[] f = (data != null) ? data : Loader.readRecord(
                (boardType == MODE_SINGLE) ? "dedmorozx2_sp" : "dedmorozx2_mp");
        if (f == null)
            return;

        int n = 0;

        // Layout matches saveState: six header bytes, the class grid, actors, tiles, fog, both
        // players, counters, then the two needed-image tables.
        levelIndex = f[n++];
        int W = f[n++];
        int H = f[n++];
        retryCount = f[n++];
        enemyCount = f[n++];
        initialEnemies = f[n++];
        mapCols = W + 1;
        mapRows = H + 1;
        cellGrid = null;
        levelTiles = null;
        cellGrid = new int[mapRows][mapCols];
        levelTiles = new byte[mapRows][mapCols];
        fogLayer = new byte[mapRows][mapCols];

        // Only W by H cells are stored, one less than the map in each direction, the same as
        // saveState writes.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                cellGrid[y][x] = f[n++];

        int items = f[n++] & 0xff;
        items |= (f[n++] & 0xff) << 8;

        for (int i = 0; i < items; i++) {
            int id = f[n++] & 0xff;
            int x = f[n++] & 0xff;
            int y = f[n++] & 0xff;
            int param = f[n++] & 0xff;
            param |= (f[n++] & 0xff) << 8;
            Actor actor = allocEntity();
            actor.init(x << 8, y << 8, id, param);
            actor.frame = f[n++];
            // Enemy records carry two extra bytes, turn and heading.
            if ((actor.type >= 50) && (actor.type < 60)) {
                actor.turn = f[n++];
                actor.heading = f[n++];
            }
        }

        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                levelTiles[y][x] = f[n++];
            }

        for (int i = 0; i < H; i++) {
            for (int j = 0; j < W; j++) {
                fogLayer[i][j] = f[n++];
            }
        }

        // Each player record holds its cell, then two flag bytes that initEntity stores in flags.
        initEntity(player, f[n++], f[n++], (f[n++] & 0xff)
                | ((f[n++] & 0xff) << 8));
        initEntity(companion, f[n++], f[n++], (f[n++] & 0xff)
                | ((f[n++] & 0xff) << 8));

        if (boardType != 0) {
            // The field order differs by board type and hostSide; it must match the order used
            // when the same data was written.
            if (hostSide != 0) {
                playerSkin = f[n++];
                companionSkin = f[n++];
                lives = f[n++];
                giftCount = Loader.readInt(f, n);
                n += 4;
                companionLives = f[n++];
                companionGifts = Loader.readInt(f, n);
                n += 4;
            } else {
                companionSkin = f[n++];
                playerSkin = f[n++];
                companionLives = f[n++];
                companionGifts = Loader.readInt(f, n);
                n += 4;
                lives = f[n++];
                giftCount = Loader.readInt(f, n);
                n += 4;
            }
        } else {
            playerSkin = f[n++];
            companionSkin = f[n++];
            lives = f[n++];
            giftCount = Loader.readInt(f, n);
            n += 4;
            companionLives = f[n++];
            companionGifts = Loader.readInt(f, n);
            n += 4;
        }

        giftGoal = Loader.readInt(f, n);
        n += 4;

        elapsedTime = Loader.readInt(f, n);
        n += 4;
        levelScore = Loader.readInt(f, n);
        n += 4;

        if (actorImagesNeeded != null)
            for (int i = 0; i < actorImagesNeeded.length; i++) {
                actorImagesNeeded[i] = f[n++];
            }
        if (bannerImagesNeeded != null)
            for (int i = 0; i < bannerImagesNeeded.length; i++) {
                bannerImagesNeeded[i] = f[n++];
            }

    }
    private void loadOptionalImages() {
        // With lowMemory set, none of the optional images are loaded.
        if (lowMemory)
            return;
        try {
            if (dustImages == null) {
                // Each group stops the whole load on out of memory (imageError < 0), leaving later
                // groups unloaded. A plain missing file keeps a null entry.
                dustImages = new Image[2][1];
                dustImages[0][0] = loadImage("/gfx_dust0.png");
                if ((dustImages[0][0] == null) && (imageError < 0)) {
                    dustImages = null;
                    return;
                }
                dustImages[1][0] = loadImage("/gfx_dust1.png");
                if ((dustImages[1][0] == null) && (imageError < 0)) {
                    dustImages = null;
                    return;
                }

            }

            if (hurtImages == null) {
                hurtImages = new Image[2];
                for (int i = 0; i < hurtImages.length; i++) {
                    hurtImages[i] = loadImage("/gfx_hup" + i + ".png");

                    if ((hurtImages[i] == null) && (imageError < 0)) {
                        hurtImages = null;
                        return;
                    }
                }
            }
            if (borderImages == null) {
                borderImages = new Image[1];
                borderImages[0] = loadImage("/border.png");
                if ((borderImages[0] == null) && (imageError < 0)) {
                    borderImages = null;
                    return;
                }
            }
            if (bannerImages == null) {
                bannerImages = new Image[5];
                for (int i = 0; i < bannerImages.length; i++) {
                    // When bannerImagesNeeded is present, a zero at index i skips banner i.
                    if ((bannerImagesNeeded != null) && (bannerImagesNeeded[i] == 0))
                        bannerImages[i] = null;
                    else {
                        bannerImages[i] = loadImage("/gfx_he" + i + ".png");
                        if ((bannerImages[i] == null) && (imageError < 0)) {
                            bannerImages = null;
                            return;
                        }
                    }
                }
            }
            if (footprintImages == null) {
                footprintImages = new Image[4];
                for (int i = 0; i < footprintImages.length; i++) {
                    footprintImages[i] = loadImage("/gfx_fp" + i + ".png");
                }
            }

            if (barMarkerImages == null) {
                barMarkerImages = new Image[2];
                for (int i = 0; i < barMarkerImages.length; i++) {
                    barMarkerImages[i] = loadImage("/gfx_be" + i + ".png");
                    if (barMarkerImages[i] == null) {
                        barMarkerImages = null;
                        break;
                    }
                }
            }
            backImage = null;
            if (backImage != null)
                return;
            try {
                // The backdrop number comes from the "lvlbgs" table when it covers this level;
                // otherwise it cycles 1..9.
                int n = ((levelIndex % 9) + 1);
                byte[] f = Loader.resources.load("lvlbgs");
                if (levelIndex < f.length)
                    n = f[levelIndex];
                if (n < 10)
                    backImage = loadImage("/f0" + n + ".png");
                else
                    backImage = loadImage("/f" + n + ".png");
                if ((backImage != null) || (imageError >= 0))
                    try {
                        backImage = withBlackBackground(backImage);
                    } catch (OutOfMemoryError e) {

                        return;
                    }
            } catch (OutOfMemoryError e) {
                backImage = null;
                return;
            }

        } // try
        catch (Exception e) {
        }
        catch (Throwable t) {
        }
    }
    private static int loadStrings(String str, String[] strs, int[] params) {
        int frames = 0;
        int len;

        try {
            byte[] f = Loader.readRecord(str);

            int n = 0;

            // Record layout: an entry count byte, then per entry a length byte, that many
            // big-endian 16-bit chars and a 4-byte value. Any read error returns -1.
            frames = f[n++];

            for (int i = 0; i < frames; i++) {
                len = f[n++];
                strs[i] = new String();
                char c;
                for (int j = 0; j < len; j++) {
                    c = (char) (((f[n++] & 0xff) << 8) + (f[n++] & 0xff));
                    strs[i] = strs[i] + c;
                }

                params[i] = Loader.readInt(f, n);
                n += 4;

            }

        } catch (Exception e) {
            frames = -1;
        }

        return frames;
    }
    private static short[] readShorts(byte[] f, int n, int frames) {
        if (f == null)
            return null;
        try {
            // frames is a byte count, so length / 2 big-endian shorts are read and an odd last
            // byte is ignored.
            short[] m = new short[frames >> 1];
            int j = 0;
            for (int i = (frames >> 1) - 1; i >= 0; i--) {
                m[j++] = (short) (((f[n++] & 0xff) << 8) + (f[n++] & 0xff));
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }
    static final short[] loadShorts(String str) {
        try {
            byte[] f = Loader.resources.load(str);
            return readShorts(f, 0, f.length);
        } catch (Exception e) {
            return null;
        }
    }
    private void loadLevelScores() {
        for (int i = 0; i < 1; i++) {
            // A missing record leaves the table empty instead of -1.
            int j = loadStrings(scoreStorePrefix + "_" + (0), scoreNames[0],
                    scoreValues[0]);
            if (j < 0)
                j = 0;
            scoreCounts[0] = j;
        }
    }

    /**
     * Picks one of the seven background tracks at random and starts it if the file exists.
     */
    private void playBackgroundMusic() {
        try {
            if (Settings.channels != null) {
                int track;
                // The remainder is -6..6, so the absolute value gives 0..6 and the track number is
                // 1..7.
                if ((track = Math.abs(this.random.nextInt() % 7)) > 6) {
                    track = 6;
                }
                ++track;

                String path = "/1-0" + track + ".mid";

                // Only an existing file stops the current track and starts the new one.
                if (ImageLoader.instance.resourceSize(path) > 0) {
                    Settings.stop(1);
                    Thread.sleep(33L);
                    Settings.playFile(path, 1);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Marks the level as running, leaves the loading screen and drops the loading images.
     */
    private void resetRound() {
        this.isRunningLevel = true;
        this.menuActive = false;
        loading = false;
        loadingImage1 = null;
        progressImage = null;
        loadingFrames = null;
    }
    /**
     * Drops the loading images and clears loadingImagesPresent.
     */
    private void clearScreenState() {
        loadingImage1 = null;
        progressImage = null;
        loadingFrames = null;
        loadingImagesPresent = false;
    }
    /**
     * Advances the loading progress (capped at 100), redraws and waits a little.
     */
    private static void addScoreAndWait(int add, long millis) {
        if (!loading) {
            return;
        }
        loadPercent += add;
        if (loadPercent > 100) {
            loadPercent = 100;
        }
        // Redraws so the loading screen shows the new percentage; this does nothing once loading
        // has ended.
        instance.limitFrameRate();
        try {
            Thread.sleep(millis + 1L);
        } catch (Exception e) {
        }
    }
    /**
     * Turns taps on the bottom corners of the screen into soft key presses.
     */
    private void updateViewport() {
        if (hud == null) {
            return;
        }

        // Each corner is at least a quarter of the shorter screen side in height and width.
        int barHeight = screenHeight >> 4;
        int leftWidth = screenWidth >> 2;
        int rightWidth = screenWidth >> 2;
        if (hud != null) {
            barHeight = this.hud.footerHeight;
        }

        int minSide = screenWidth;
        if (screenHeight < screenWidth) {
            minSide = screenHeight;
        }
        int minSize = minSide >> 2;
        if (barHeight < minSize) {
            barHeight = minSize;
        }

        if (leftWidth < minSize) {
            leftWidth = minSize;
        }

        if (rightWidth < minSize) {
            rightWidth = minSize;
        }

        // A tap in the bottom right corner is sent as key 35 with soft key code -7 and is accepted
        // even on menu screens.
        if (this.isTappedIn(screenWidth - rightWidth, screenHeight - barHeight, rightWidth, barHeight)) {
            this.activeKey = 35;
            pressKey(35);
            // pendingAction -7 makes releaseKey clear the select key after its single use.
            this.pendingAction = -7;
            this.syntheticKeyDown = true;
            resetInputFlags();
        }

        // On menu screens with id 1000 or more, except 1500, the bottom left corner is not
        // accepted.
        if (this.menuActive && this.hud.screenId >= 1000 && this.hud.screenId != 1500) {
            return;
        }

        if (this.isTappedIn(0, screenHeight - barHeight, leftWidth, barHeight)) {
            this.activeKey = 53;
            pressKey(53);
            // pendingAction -6 makes releaseKey clear key 53 after its single use.
            this.pendingAction = -6;
            this.syntheticKeyDown = true;
            resetInputFlags();
        }
    }
    /**
     * Returns a copy of the image drawn over a black background.
     */
    static final Image withBlackBackground(Image image) {
        if (image == null) {
            return image;
        }
        try {
            try {
                // On any failure the original image is returned unchanged.
                Image result = Image.createImage(image.getWidth(), image.getHeight());
                Graphics graphics = result.getGraphics();
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.drawImage(image, 0, 0, 20);
                return result;
            } catch (OutOfMemoryError e) {
                return image;
            }
        } catch (Exception e) {
            return image;
        }
    }
    private void handleAction(int key) {
        if (this.menuInputBlocked) {
            return;
        }
        if (this.hud.screenId == 1200) {
            // A tap on the soft-key corner arrives as 35 and is recorded as -7, the value the
            // patterns start with.
            if (this.pendingAction == 35) {
                key = -7;
            }
            // key sequences typed on this screen toggle hidden options
            if (!platformSync && keyRecorderIndex >= 0) {
                // A sixth key, or any key that breaks both patterns, sets the index to -1, and
                // recording stops.
                if (keyRecorderIndex >= 5) {
                    keyRecorderIndex = -1;
                } else {
                    keyRecorder[keyRecorderIndex++] = key;
                    if (matchesPattern(cheatCodeA, keyRecorderIndex) || matchesPattern(cheatCodeB, keyRecorderIndex) || matchesPattern(cheatCodeB, keyRecorderIndex)) {
                        if (keyRecorderIndex >= 5) {
                            if (matchesPattern(cheatCodeA, keyRecorderIndex)) {
                                debugKeys = !debugKeys;
                                keyRecorderIndex = -1;
                            } else if (matchesPattern(cheatCodeB, keyRecorderIndex)) {
                                showFrameTime = !showFrameTime;
                                keyRecorderIndex = -1;
                            }
                        }
                    } else {
                        keyRecorderIndex = -1;
                    }
                }
            }
        }
        // Key 35 runs the hud's pending action, 50 and 56 step items, 52 and 54 move the cursor,
        // 53 selects, and the corner keys combine a cursor move with an item step.
        switch (key) {
            case 35:
                hud.runPendingAction();
                break;
            case 49:
                hud.cursorLeft();
                this.menuInputBlocked = false;
                this.attackTimer = 0;
                hud.prevItem();
                return;
            case 50:
                hud.prevItem();
                return;
            case 51:
                hud.cursorRight();
                this.menuInputBlocked = false;
                this.attackTimer = 0;
                hud.prevItem();
                return;
            case 52:
                hud.cursorLeft();
                return;
            case 53:
                hud.selectOption();
                return;
            case 54:
                hud.cursorRight();
                return;
            case 55:
                hud.cursorLeft();
                this.menuInputBlocked = false;
                this.attackTimer = 0;
                hud.nextItem();
                return;
            case 56:
                hud.nextItem();
                return;
            case 57:
                hud.cursorRight();
                this.menuInputBlocked = false;
                this.attackTimer = 0;
                hud.nextItem();
                return;
            default:
                break;
        }
    }
    private boolean canEnter(Actor actor, int x, int y) {
        // Used for enemies. The class comes from the low byte and the actor index from the high
        // byte.
        int dstTile = cellGrid[y][x];
        int dstIndex = (dstTile & 0xFF);
        int dstLayer = dstTile >> 8;
        Actor cellActor = entities[dstLayer];
        // Classes 1..9 block; 0 and 10 pass.
        if (dstIndex > 0 && dstIndex < 10) { // wall
            return false;
        }
        if (dstIndex > 10) {
            if (dstIndex == 11) {
                // A resting type-11 actor blocks. A moving one lets the enemy in, and kills it
                // when the actor is falling onto it from above.
                Actor crate = entities[dstTile >> 8];
                if (!crate.isMoving()) {
                    return false;
                }
                if (crate.oldY < crate.y && crate.y < actor.y) {
                    killEntity(actor);
                }
            } else {
                if (dstIndex < 90 || dstIndex >= 99) {
                    if (dstIndex == 18) {
                        int ta = levelTiles[y][x] + 3;
                        if (cellActor.frame < 26) {
                            return false;
                        }
                        if (cellActor.frame >= 26 && (ta < 32 || ta >= 36)) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
                Actor other = entities[dstLayer];
                // A player cell passes only while that player's own timer is running.
                if (other.timer <= 0) {
                    return false;
                }
            }
        }

        return true;
    }
    private void moveEntity(Actor us, int direction, int pushNow) {
        switch (direction) {
            // Direction codes match setDirection: 1 left, 2 right, 3 up, 4 down. Only horizontal
            // moves pass pushNow through.
            case 1:
                moveSprite(us, -1, 0, 64, pushNow);
                return;
            case 2:
                moveSprite(us, 1, 0, 64, pushNow);
                return;
            case 3:
                moveSprite(us, 0, -1, 64, 0);
                return;
            case 4:
                moveSprite(us, 0, 1, 64, 0);
                break;
            default:
                break;
        }
    }
    /**
     * Tries to start a one-cell move of the actor and handles what lies in the target cell
     * (crates, skulls, valuables, other actors). Returns true if the move was started.
     */
    private boolean moveSprite(Actor actor, int dx, int dy, int speed, int pushNow) {
        if (actor == null) {
            return false;
        }
        if (actor.isMoving()) {
            return false;
        }
        boolean pushedBefore = false;
        boolean pushMove = false;
        int oldDx = dx;
        boolean moveAnim = false;
        // Enemies stay inside the map's inner cells and walk only on classes 0, 1 and anything
        // from 10 up.
        if (actor.type >= 50 && actor.type < 60) { // enemy
            if (actor.state == 3) {
                return false;
            }
            int destX = (actor.x >> 8) + dx;
            int destY = (actor.y >> 8) + dy;
            if (destX < 0 || destY < 0
                    || destX >= mapCols - 1 || destY >= mapRows - 1) {
                return false;
            }
            int destI = cellGrid[destY][destX];
            int dstTile = destI >> 8; // layer
            destI &= 0xFF; // collision
            Actor crate = entities[dstTile];

            // A falling type-11 actor less than half a tile from landing kills an enemy below it.
            if (destI == 11 && Math.abs(crate.y - crate.targetY) < 128
                    && crate.y < crate.targetY && actor.y > crate.y) {
                try {
                    killEntity(actor);
                } catch (Exception e) {
                }
                return false;
            }

            if (destI < 10 && destI != 0 && destI != 1) {
                return false;
            }
            if (destI == 11 && crate.y != crate.targetY) { // falling crate
                if (actor.y > crate.y) {
                    killEntity(actor);
                }
                return false;
            }
        } else if (actor.type >= 90 && actor.type < 99) { // player
            // moveAnim marks a horizontal start from rest, which leaves a dust puff.
            if (!actor.isMoving()
                    && actor.oldX == actor.x
                    && actor.oldY == actor.y && dy == 0) {
                moveAnim = true;
            }

            int destX = (actor.x >> 8) + dx;
            int destY = (actor.y >> 8) + dy;
            if (destX < 0 || destY < 0
                    || destX >= mapCols - 1 || destY >= mapRows - 1) {
                return false;
            }

            int destI = cellGrid[destY][destX];
            int dstTile = destI >> 8; // layer
            destI &= 0xFF; // collision
            Actor crate = entities[dstTile];

            if (destI < 10 && destI != 0 && destI != 1) {
                return false;
            }

            // Type 92 uses companionInvulnTimer instead of invulnTimer for the crate rule; a negative value lets
            // crates be pushed or fall on the player.
            int mp = invulnTimer;
            if (actor.type == 92) {
                mp = companionInvulnTimer;
            }

            // Class 1 cells and open type-18 cells are entered directly further down; every other
            // class is checked here.
            if (destI != 1 && (destI != 18 || crate.frame < 26)) {
                if (destI == 11) { // crate
                    if (mp < 0) {
                        if (Math.abs(crate.y - crate.targetY) < 128
                                && crate.y < crate.targetY) {
                            if (actor.y > crate.y) {
                                if (actor.type == 91) {
                                    setDirection(dx, dy, (byte) 0);
                                }
                                try {
                                    consumeEntity(actor, false);
                                } catch (Exception e) {
                                }
                            }
                            return false;
                        }
                        if (dy != 0) {
                            return false;
                        }
                        // a crate is pushed only after holding the direction for a while
                        if ((pushHoldTimer != 0 || this.pushDir != dx) && pushNow == 0) {
                            if (pushHoldTimer < 0 || this.pushDir != dx) {
                                pushHoldTimer = 500;
                                this.pushDir = dx;
                            }
                            return false;
                        }
                        pushMove = true;
                        // When the object cannot move, dx becomes 0 and the player stays put but
                        // still plays the push pose.
                        if (!pushSprite(actor, 64, crate)) {
                            pushedBefore = false;
                            dx = 0;
                        } else {
                            pushCount++;
                            pushedBefore = true;
                        }
                    }
                } else if (destI == 13) { // skull
                    if (Math.abs(crate.y - crate.targetY) < 128
                            && crate.y < crate.targetY) {
                        if (actor.type == 91) {
                            setDirection(dx, dy, (byte) 0);
                        }
                        consumeEntityQueued(actor, false);
                        return false;
                    }
                    // Entering a type-13 cell starts its 6-frame state-6 animation. updateSprites
                    // then counts it for the companion when flag 0x100 is set, or for the player
                    // otherwise.
                    if (crate.state != 6) {
                        crate.state = 6;
                        crate.actionTimer = 0;
                        crate.frameCount = 6;
                        if (actor == companion) {
                            crate.flags |= 0x100;
                        }
                        playTrackNow(1);
                    }
                } else if (destI == 15) { // valuables
                    // Entering a type-15 cell marks atExit. When the goal is met the end countdown
                    // starts; otherwise the gift count flashes.
                    levelTiles[destY][destX] = clearTile(levelTiles[destY][destX]);
                    if (actor.type == 91) {
                        this.atExit = true;
                    }
                    // On board type 0 only collected coins count towards the goal; on other boards
                    // companionGifts is added to them.
                    if (boardType == 0) {
                        if (giftCount >= giftGoal) {
                            startCountdown(false);
                        } else {
                            this.giftFlash = 23;
                        }
                    } else if (giftCount + companionGifts >= giftGoal) {
                        startCountdown(false);
                    } else {
                        this.giftFlash = 23;
                        this.companionGiftFlash = 23;
                    }
                } else if (destI == 92) {
                    return false;
                } else if (destI >= 50 && destI < 60) {
                    return false;
                } else if (destI == 18) {
                    return false;
                } else if (destI >= 50 && destI < 60) {
                    return false;
                } else if (destI == 16 || destI == 17) {
                    return false;
                }
            } else {
                // Class 1 and open type-18 cells are dug through: state 1 and the tile is cleared
                // to plain ground.
                actor.state = 1;
                levelTiles[destY][destX] = clearTile(levelTiles[destY][destX]);
            }

            // One point for every second step.
            if (scoreCounting) {
                if (++blinkCounter > 1) {
                    blinkCounter = 0;
                    levelScore++;
                }
            }

            // reveal the fogged cells around the target cell
            destX--;
            destY--;
            for (int dY = 0; dY < 3; dY++) {
                for (int dX = 0; dX < 3; dX++) {
                    if (dY != 1 || dX != 1) {
                        int tx = destX + dX;
                        int ty = destY + dY;
                        if (tx >= 0
                                && tx < mapCols
                                && ty >= 0
                                && ty < mapRows
                                && (fogLayer[ty][tx] & 0xff) > 0
                                && isSurrounded(tx, ty)) {
                            levelTiles[ty][tx] = clearTile(levelTiles[ty][tx]);
                        }
                    }
                }
            }
        } else if ((actor.flags & 2) > 0) { // spirit
            // Objects flagged 2 fall and roll. Falling onto a player damages it; a sideways move
            // into a player is refused.
            int destX = (actor.x >> 8) + dx;
            int destY = (actor.y >> 8) + dy;
            int destI = cellGrid[destY][destX];
            int dstTile = destI >> 8;
            destI &= 0xFF;
            int ta = (levelTiles[destY][destX] & 0xFF) + 3;
            Actor cellActor = entities[dstTile];

            if (destI < 10 && destI > 0) {
                return false;
            }
            if (destI >= 90 && destI < 99) {
                if (dy != 0) {
                    consumeEntity(entities[dstTile], false);
                    return false;
                }
                if (dx != 0) {
                    return false;
                }
            } else if (destI == 18 && (cellActor.frame < 26 || ta < 32 || ta >= 36)) {
                return false;
            }

            if (actor.type >= 50 && actor.type < 60) {
                if (dy != 0) {
                    killEntity(entities[dstTile]);
                    return false;
                }
                if (dx != 0) {
                    return false;
                }
            }

            // A sideways move starts the rolling state 2 with actionTimer 1.
            if (dy == 0) {
                actor.actionTimer = 1;
                actor.state = 2;
            }
        }
        int stepX = dx << 8;
        int stepY = dy << 8;

        if (moveAnim && dx != 0) {
            int distance = -((dx << 7) + 0);
            if (dx < 0) {
                distance = (dx << 7) + 0;
            }
            int flip = 0;
            if (dx < 0) {
                flip = 1;
            }
            // The dust puff is placed half a tile behind the start cell, mirrored for leftward
            // moves.
            registerSprite(0, actor.x + 128 + distance, actor.y, flip);
        }

        if (actor.type >= 90 && actor.type < 99) {
            idleTime = 0;
            actor.actionTimer = 0;
            actor.frameCount = 4;
            actor.frame = -1;

            if (actor.type == 91) {
                stepsWalked++;
            }

            // Frames for a normal step: 32 up, 36 left, 40 right, 44 down.
            if (!pushedBefore && (!pushMove || pushedBefore)) {
                if (dx < 0) {
                    actor.frame = 36;
                }
                if (dx > 0) {
                    actor.frame = 40;
                }
                if (dy < 0) {
                    actor.frame = 32;
                }
                if (dy > 0) {
                    actor.frame = 44;
                }
            } else if (pushMove && !pushedBefore) { // crate did not move
                if (oldDx < 0) {
                    actor.frame = 36;
                }
                if (oldDx > 0) {
                    actor.frame = 40;
                }
                actor.frameCount = 0;
                int distance = -((oldDx << 7) + 256);
                if (oldDx < 0) {
                    distance = (oldDx << 7) + 256;
                }
                int flip = 0;
                if (oldDx < 0) {
                    flip = 1;
                }
                registerSprite(0, actor.x + 128 + distance, actor.y, flip);
            } else {
                if (oldDx < 0) {
                    actor.frame = 36;
                }
                if (oldDx > 0) {
                    actor.frame = 40;
                }
                actor.frameCount = 4;
            }
        } else if (actor.type >= 50 && actor.type < 60) { // enemy
            int frameBase = 0;
            if (actor.type == 52) {
                frameBase = 124;
            }
            if (actor.type == 51) {
                frameBase = 0;
            }
            if (actor.type == 53) {
                frameBase = 16;
            }
            if (actor.type == 54) {
                frameBase = 51;
            }
            if (actor.type == 55) {
                frameBase = 67;
            }
            if (actor.type == 56) {
                frameBase = 92;
            }
            if (actor.type == 57) {
                frameBase = 108;
            }

            if (dx < 0) {
                actor.frame = (byte) (frameBase + 4);
            }
            if (dx > 0) {
                actor.frame = (byte) (frameBase + 8);
            }
            if (dy < 0) {
                actor.frame = (byte) (frameBase + 0);
            }
            if (dy > 0) {
                actor.frame = (byte) (frameBase + 12);
            }

            actor.actionTimer = 0;
            actor.frameCount = 4;
        }

        // The step is one whole tile (256 units) at speed units per tick.
        actor.moveBy(stepX, stepY, speed);

        // The target is clamped to the inner map so that later cell lookups stay in range.
        if (actor.targetX < 0) {
            actor.targetX = 0;
        }
        if (actor.targetY < 0) {
            actor.targetY = 0;
        }
        if (actor.targetX > (mapCols - 2 << 8)) {
            actor.targetX = (short) (mapCols - 2 << 8);
        }
        if (actor.targetY > (mapRows - 2 << 8)) {
            actor.targetY = (short) (mapRows - 2 << 8);
        }

        if (actor.type == 91) {
            // The move is recorded for the next state packet; action 1 marks a successful push.
            setDirection(dx, dy, (byte) (pushedBefore ? 1 : 0));
        }
        return true;
    }
    private boolean moveSpriteStep(Actor actor, int dx, int dy, int speed) {
        return moveSprite(actor, dx, dy, speed, 0);
    }
    public static final void playRandomSound() {
        // Plays one of the first three sound ids.
        Settings.play(Math.abs(NET_Lizard.canvas.random.nextInt() % 3));
    }
    static final String scoreName(int i) {
        return scoreNames[episode - 1][i];
    }
    private void startCountdown(boolean fast) {
        if (levelState != 0) {
            return;
        }

        // On boards other than type 0 the countdown starts only after both atExit and partnerAtExit are
        // set.
        if (boardType != 0
                && !(boardType != 0 && this.atExit && this.partnerAtExit)) {
            return;
        }

        // A win waits 3000 ms before the results, or 10 ms when forced by a debug key.
        endCountdown = 3000;
        if (fast) {
            endCountdown = 10;
        }
        levelState = 2;
        // During the countdown the camera drifts up, or down when it is within four tiles of the
        // top.
        this.direction = -1;
        if (cameraY - 1024 < 0) {
            direction = 1;
        }
        playTrackNow(6);
    }
    /**
     * Writes the actor's index and type into both its current and its target cell.
     */
    private void placeSprite(Actor actor, int index) {
        if ((actor.flags & 8) > 0
                || (actor.type == 18 && actor.frame >= 26)) {
            return;
        }

        int topLevel;

        // Actors flagged 32 are not written, so they do not occupy cells.
        if ((actor.flags & 32) == 0) {
            int rr = actor.x >> 8;
            int cc = actor.y >> 8;
            topLevel = index;
            cellGrid[cc][rr] = (topLevel << 8) | actor.type;

            rr = actor.targetX >> 8;
            cc = actor.targetY >> 8;
            topLevel = index;
            cellGrid[cc][rr] = (topLevel << 8) | actor.type;
        }
    }
    private static void finishFrame() {
        // Runs after every paint, so justPressed and justReleased last exactly one drawn frame.
        if (justReleased) {
            touchActive = false;
        }
        justPressed = false;
        justReleased = false;
        // pressSeen tells handlePointer that a frame has already used the press.
        pressSeen = true;
        if (releasePending) {
            pointerHeld = false;
        }
    }
    private void resumeLevel(int screen) {
        this.cursorVisible = false;
        this.hud.enterScreen(screen);
        // With sound on, one of the sound ids plays.
        if (soundMode != 0) {
            playRandomSound();
        }
        // The key that opened this screen is ignored until it is released.
        this.ignoreReleases = true;
        this.menuInputBlocked = true;
        this.isRunningLevel = false;
        this.menuActive = true;
    }
    public final void paint(Graphics g) {
        if (disposed) {
            return;
        }

        try {
            if (bufferMode < 0) {
                bufferMode = 0;
                // An off-screen buffer is used only on the platform isFlyPlatform matches, and
                // only when the canvas is not already double-buffered.
                if (isFlyPlatform() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }

            if (bufferMode > 0) {
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }

                if (bufferGraphics == null) {
                    bufferGraphics = bufferImage.getGraphics();
                }
                renderFrame(bufferGraphics);
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            renderFrame(g);
        } catch (Exception exception) {
        }
    }
    private void renderFrame(Graphics graphics) {
        drawScreen(graphics);
        finishFrame();
    }
    private void drawScreen(Graphics graphics) {
        // Overlays come first; when one draws, nothing else is drawn this frame.
        if (Platform.paintOverlay(graphics)) {
            return;
        }

        if (MenuScreen.paintOverlay(graphics)) {
            return;
        }

        if (introRunning) {
            drawIntroFade(graphics);
            return;
        }

        // While loading runs, only the loading screen is drawn.
        if (loading) {
            try {
                drawLevelScreenIfActive(graphics);
                return;
            } catch (Exception exception) {
                return;
            }
        }

        try {
            if (menuActive) {
                updateViewport();
            }
        } catch (Exception ex) {
        }

        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            hud.charsDrawn = 0;
            if (this.menuActive) {
                this.hud.paint(graphics);
            } else {
                render(graphics);
            }

            // Text revealed gradually gains two characters per frame outside play, never more than
            // one beyond what was drawn.
            if (this.introDone == this.menuActive && this.hud.textLines != null && (this.hud.textFlags & 8) > 0) {
                this.hud.charLimit += 2;
                if (this.hud.charLimit - this.hud.charsDrawn > 1) {
                    this.hud.charLimit = this.hud.charsDrawn + 1;
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawMessage(graphics);
            if (this.partnerInMenu) {
                // The overlay is centred on the screen plus the hud's background shift.
                int yO = (hud.cursorImage.getHeight() >> 3);
                int yOffset = yO + (((hud.cursorImage.getHeight() >> 1) - yO) >> 1);
                int a = (screenWidth >> 1) + (hud.bgOffsetX >> 8);
                int b = (screenHeight >> 1) + (hud.bgOffsetY >> 8);
                graphics.drawImage(hud.cursorImage, a, b - yOffset, Graphics.TOP | Graphics.HCENTER);
                GameScreen.smallFont.drawString(graphics, labels[0][3], a, b, Graphics.HCENTER | Graphics.VCENTER);

                hud.paintMarkers(graphics, -1, 3);

                // The partner-in-menu overlay is drawn for one frame only and must be set again to stay.
                partnerInMenu = false;
                this.hud.animateBackground();
            }

            if (showFrameTime && GameScreen.font != null) {
                // Debug display of elapsedMillis in a strip across the top.
                int fh = GameScreen.font.getHeight() + 2;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, fh);
                GameScreen.font.drawString(graphics, "" + elapsedMillis, 0, 1, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception exception2) {
        }
    }
    private void updateTransition() {
        resetDialog();
        restartWithDelay(850);
    }

    private void restartWithDelay(int delay) {
        this.menuActive = true;
        this.isRunningLevel = false;
        // A positive delay is used as the screen id; otherwise screen 700 opens.
        if (delay > 0) {
            this.hud.enterScreen(delay);
        } else {
            this.hud.enterScreen(700);
        }
    }
    private void restartLevel() {
        this.restartWithDelay(-1);
    }
    private void prepareLevel() {
        resumeMusic();
        playSound(this.countdownSound);
    }
    private void loseLevel() {
        if (levelState != 0) {
            return;
        }

        // A loss waits 4000 ms before the results.
        endCountdown = 4000;
        levelState = 1;
        this.direction = -1;
        if (cameraY - 1024 < 0) {
            direction = 1;
        }
    }
    private static void playSound(int code) {
        if (soundMode != 0 && !soundLocked) {
            Settings.play(code);
        }
    }
    protected final void pointerDragged(int x, int y) {
        // Drags, presses and releases all go to handlePointer with a flag for each kind.
        handlePointer(x, y, false, false, true);
    }
    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }
    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }
    private void handleFinish() {
        // Closing the story screen drops its images and hides its text.
        if (this.storyBackground != null) {
            this.storyBackground = null;
            this.maskImage = null;
            hud.leaveScreen(-1, true, true);
        }

        // After the final story text the end screen 1200 opens.
        if (this.dialogFinished) {
            resetLevel(1200, true);
            hud.busy = true;
            return;
        }
        showText(null, false, false, false);
    }
    final void updateState() {
        // Same input step as the run loop, for callers outside it.
        if (this.activeKey != 0 && (this.oneShotKey || this.repeatingKey)) {
            updateInput();
            this.oneShotKey = false;
        }

        if (this.activeKey == 0
                || (this.lastCode != 0 && this.lastCode != this.activeKey)) {
            resetFlags();
            this.attackTimer = 0;
        }
    }
    /**
     * Pushes the crate one cell away from the actor if the cell behind it is free.
     */
    private boolean pushSprite(Actor actor, int speed, Actor crate) {
        if (crate.isMoving()) {
            return false;
        }

        int cx = crate.x >> 8;
        int cy = crate.y >> 8;

        // dx is -1 or 1 because the actor stands beside the object. Example: object at column 5,
        // actor at 4, target column 6.
        int dx = cx - (actor.x >> 8);
        int pushX;
        // Pushes stop at the map's last inner column.
        if ((pushX = cx + dx) < 0 || pushX >= mapCols - 1) {
            return false;
        }

        if (!isFreeCell(pushX, cy)) {
            return false;
        }

        // The object moves at the pusher's speed.
        moveSpriteStep(crate, dx, 0, speed);
        return true;
    }

  public final void stopGame() {
	// Progress is saved on exit only in a level that can pause; levels started from level select
	// are never saved.
	if (canPause && !levelSelectPlay) {
	  saveState();
	}
	// run's loop ends on its next check, then saves scores and settings and exits.
	loopActive = false;
  }
  public final void resetLevel(int level, boolean flag) {
	releaseResources();
	// Passing flag true skips saving progress, for example when leaving after a failure.
	if (!levelSelectPlay && !flag) {
	  saveState();
	}
	// Leaving a two-player level drops the link.
	if (boardType != 0 && session != null) {
	  session.disconnect();
	}
	resetRound();
	dialogOpen = false;
	boardType = 0;
	canPause = false;
	// Also stops the loader thread and waits for it.
	releaseLevel(true);
	hud.leaveScreen(-1, true, false);
	hud.enterScreen(level);
	if (soundMode != 0) {
	  prepareLevel();
	}
	isRunningLevel = false;
	menuActive = true;
  }
  private boolean receiveState() {
	try {
	  int result;
	  // Packet layout: 0 partner ready, 1 level started, 2 move direction, 3 action, 4 at exit, 5
	  // frame, 6 action timer. A receive of zero length leaves the state unchanged.
	  if ((result = session.connection.receive(receiveBuffer)) > 0) {
		partnerReady = receiveBuffer[0] == 1;
		peerLevelStarted = receiveBuffer[1] == 1;
		partnerAtExit = receiveBuffer[4] != 0;
		if (partnerReady) {
		  companion.frame = receiveBuffer[5];
		  companion.actionTimer = receiveBuffer[6];
		}
		if (levelState == 0) {
		  byte moveX = receiveBuffer[2];
		  byte moveY = receiveBuffer[3];
		  // The partner's move is replayed with its push flag, so a remote push happens at once
		  // without the hold delay.
		  if (moveX > 0) {
			moveEntity(companion, moveX, moveY);
		  }
		}
	  }
	  return true;
	} catch (Exception ex) {
	  return false;
	}
  }
  private boolean receiveFlags() {
	try {
	  session.connection.receive(receiveBuffer);
	  int state = 0;
	  byte cmd;
	  // Lobby packets start with -1. Anything else only clears the pause request.
	  if ((cmd = receiveBuffer[0]) != -1) {
		remotePauseRequested = false;
		return true;
	  }
	  remotePauseRequested = receiveBuffer[1] != 0;
	  // The non-hosting side adopts the host's focus, start request and selected row.
	  switch (hostSide) {
	  case 0:
		hud.focusIndex = receiveBuffer[2];
		break;
	  }
	  switch (hostSide) {
	  case 0:
		hostStartRequested = receiveBuffer[3] != 0;
		break;
	  }
	  switch (hostSide) {
	  case 0:
		hud.pendingRow = receiveBuffer[4];
		break;
	  }
	  return true;
	} catch (Exception ex) {
	  return false;
	}
  }
  private void removeEvent(int x, int y) {
	int base = x * footprintStride;
	// Example: count 3 and removing entry 0 moves entries 1 and 2 down and leaves a count of 2.
	footprintTable[base]--;
	int count = footprintTable[base];
	// shift the following entries one slot down
	for (int k = y; k < count; k++) {
	  int dst = base + 1 + k * 4;
	  int src = base + 1 + (k + 1) * 4;
	  footprintTable[dst + 0] = footprintTable[src + 0];
	  footprintTable[dst + 1] = footprintTable[src + 1];
	  footprintTable[dst + 2] = footprintTable[src + 2];
	  footprintTable[dst + 3] = footprintTable[src + 3];
	}
  }
  public final void saveSettings() {
	// erase all saved data and reset defaults
	Loader.deleteStore(storePrefix + "cfg");
	Loader.deleteStore("dedmorozx2_sp");
	Loader.deleteStore("dedmorozx2_mp");
	resetSettings();
	hud.enterScreen(200);
  }
  private void rebuildEntityGrid() {
	for (int i = 0; i < entities.length; i++) {
	  if (entities[i] != null && (entities[i].flags & 8) <= 0) {
		Actor entity = entities[i];
		int gx = entity.x >> 8;
		int gy = entity.y >> 8;
		// Only the current cell is written; rebuildGrid later adds target cells as actors move.
		cellGrid[gy][gx] = i << 8 | entity.type;
	  }
	}
  }
  public final void enterDialog() {
	menuActive = false;
	isRunningLevel = true;
	hud.leaveScreen(-1, true, false);
  }
  final void drawScene(Graphics graphics) {
	boolean flag = hud.animate;
	// The hud is drawn once with its animation off, then the flag is restored.
	hud.animate = false;
	hud.paint(graphics);
	hud.animate = flag;
	hud.paintMarkers(graphics, 0, -1);
  }
  public final void run() {
	disposed = false;
	bluetoothMissing = true;
	try {
	  // These calls probe for the connection and Bluetooth classes. If either is missing, session
	  // stays null and bluetoothMissing stays true, and the multiplayer paths check boardType and
	  // session before using the link.
	  Class.forName("javax.microedition.io.Connector");
	  Class.forName("javax.bluetooth.DiscoveryAgent");
	  session = new GameLevel(48);
	  bluetoothMissing = false;
	}

	catch (Exception ex) {
	  
	}

	catch (Throwable t) {
	  
	}

	linkPhase = 0;
	// Devices with under 768000 bytes of total memory skip the optional images.
	lowMemory = Runtime.getRuntime().totalMemory() < 768000L;
	dirty = checkAlphaSupport();
	pointerSupported = supportsPointer();
	GameScreen.initFonts();
	initScreen();
	running = true;
	introRunning = true;
	introPhase = 1;
	initGame();
	Platform.init(this, GameScreen.activeFont);
	// When the platform asks to exit at start, the game ends without opening any screen.
	platformSync = Platform.resolveSync(platformSync);
	if (Platform.isExitRequested()) {
	  NET_Lizard.exit();
	  return;
	}
	try {
	  if (Settings.display == null) {
		Settings.open(NET_Lizard.instance);
	  }
	  if (Settings.soundFiles == null) {
		Settings.loadSoundFiles();
	  }
	}
	catch (Exception ex) {
	  
	}
	platformLabel = Platform.getLabel();
	isRunningLevel = false;
	do {
	  if (!loopActive) {
		break;
	  }
	  // A platform pause drops the level and returns to screen 200.
	  if (platformSync && Platform.checkPause(!canPause)) {
		releaseLevel(true);
		resumeLevel(200);
	  }
	  // While the platform is suspended only repaints run, every 7 ms.
	  if (Platform.isSuspended()) {
		repaint();
		serviceRepaints();
		try {
		  Thread.sleep(7L);
		}

		catch (Exception ex) {
		  
		}
		continue;
	  }
	  if (introRunning) {
		advanceLoading();
	  }
	  try {
		Thread.sleep(7L);
	  } catch (Exception ex) {
		
	  }
	  if (running) {
		lastTickTime = System.currentTimeMillis();
		// Pending keys are handled before the game update, so a press affects this tick.
		if (activeKey != 0 && (oneShotKey || repeatingKey)) {
		  updateInput();
		  oneShotKey = false;
		}

		if (activeKey == 0 || lastCode != 0 && lastCode != activeKey) {
		  resetFlags();
		  attackTimer = 0;
		}

		// While the platform is busy the rest of the pass is skipped.
		if (Platform.isBusy()) {
		  continue;
		}
		if (!loopActive) {
		  break;
		}
		if (!introRunning) {
		  // A level tick and a menu tick can both run when both flags are set.
		  if (isRunningLevel) 
			updateGame();
		  if (menuActive) {
			hud.update();
		  }

		  if (pendingScreenChange) {
			gameStarted = true;
			instance.alertNotice();
			pendingScreenChange = false;
		  }

		  if (cooldown > 0) {
			cooldown = (int) ((long) cooldown - frameDelta);
		  }

		  if (attackTimer > 0) {
			attackTimer = (int) ((long) attackTimer - frameDelta);
		  }

		  if (linkPhase > 0) {
			pollLinkPhase();
		  }

		  // leave the multiplayer game once the link is lost
		  if (canPause && boardType != 0 && session != null && !session.connected
			&& !dialogFinished) {
			resetLevel(200, true);
		  }
		}
		if (!loopActive) {
		  break;
		}
		// Drawing happens after the update, and movement input after drawing, so a move shows on
		// the next frame.
		limitFrameRate();
		if (isRunningLevel)
		{
		  if (!freeCameraOn && endCountdown < 0)
			handleMovement();
		  if (pendingLevelEnd) {
			restartLevel();
			hud.enterScreen(750);
			hud.setPopupText(hud.textTable[19][1]);
			pendingLevelEnd = false;
		  }
		}
		// Two-player boards exchange lobby packets on screens 450 and 500, and game state packets
		// otherwise.
		if (boardType != 0) {
		  if (menuActive && (hud.screenId == 450 || hud.screenId == 500))
			exchangeLobby();
		  else
			exchangeFrame();
		}

		if (isRunningLevel)
		  elapsedMs += System.currentTimeMillis() - lastTickTime;

	  }
	  // Every timer assumes 80 ms per pass, whatever the real pass time was.
	  frameDelta = 80L;
	  frameTime = (int) (System.currentTimeMillis() - lastTickTime);
	}
	while (true);
	// After the loop ends: scores and settings are saved, audio stops, stores close and the
	// application exits.
	saveAllSlots();
	writeConfig();
	resumeMusic();
	pauseMusic();
	Loader.closeAll();
	ImageLoader.clear();
	NET_Lizard.exit();
  }
  private void saveState()
  {
	// On two-player boards only the host saves the shared game.
	if (boardType != 0 && hostSide == 0) {
	  return;
	}
	// Nothing is saved once the level is ending or the player is dying or removed.
	if (levelState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
	  int mapW = cellGrid[0].length - 1;
	  int mapH = cellGrid.length - 1;
	  int npcCount = 0;
	  for (int k = 0; k < entities.length; k++) {
		if (entities[k] != null && (entities[k].flags & 8) != 8
		  && (entities[k].type < 90 || entities[k].type >= 99)) {
		  npcCount++;
		}
	  }

	  // The buffer is sized generously: three bytes per cell, 8 bytes per actor and 1024 spare.
	  int size = mapW * mapH * 3 + 1024 + npcCount * 8;
	  if (actorImagesNeeded != null) {
		size += actorImagesNeeded.length;
	  }
	  if (bannerImagesNeeded != null) {
		size += bannerImagesNeeded.length;
	  }
	  byte data[] = new byte[size];
	  int pos = 0;
	  data[pos++] = (byte) levelIndex;
	  data[pos++] = (byte) mapW;
	  data[pos++] = (byte) mapH;
	  data[pos++] = (byte) retryCount;
	  data[pos++] = (byte) enemyCount;
	  data[pos++] = (byte) initialEnemies;
	  for (int row = 0; row < mapH; row++) {
		for (int col = 0; col < mapW; col++) {
		  int raw;
		  int cell;
		  // Classes 10 and up are actors; they are saved as 0 and re-placed from the actor list on
		  // load.
		  if ((cell = (raw = cellGrid[row][col]) & 0xff) < 10) {
			data[pos++] = (byte) cell;
		  } else {
			data[pos++] = 0;
		  }
		}
	  }
	  data[pos++] = (byte) (npcCount & 0xff);
	  data[pos++] = (byte) (npcCount >> 8 & 0xff);
	  for (int row = 0; row < entities.length; row++) {
		if (entities[row] != null && (entities[row].flags & 8) != 8
		  && (entities[row].type < 90 || entities[row].type >= 99)) {
		  data[pos++] = entities[row].type;
		  // Actors are saved at the cell they occupy (prevX, prevY), with their flags as the
		  // two-byte value that loadMap passes to init.
		  data[pos++] = (byte) (entities[row].prevX >> 8);
		  data[pos++] = (byte) (entities[row].prevY >> 8);
		  data[pos++] = (byte) (entities[row].flags & 0xff);
		  data[pos++] = (byte) (entities[row].flags >> 8 & 0xff);
		  data[pos++] = entities[row].frame;
		  if (entities[row].type >= 50 && entities[row].type < 60) {
			data[pos++] = entities[row].turn;
			data[pos++] = entities[row].heading;
		  }
		}
	  }
	  for (int row = 0; row < mapH; row++) {
		for (int col = 0; col < mapW; col++) {
		  data[pos++] = levelTiles[row][col];
		}
	  }
	  for (int row = 0; row < mapH; row++) {
		for (int col = 0; col < mapW; col++) {
		  data[pos++] = fogLayer[row][col];
		}
	  }
	  data[pos++] = (byte) (player.prevX >> 8);
	  data[pos++] = (byte) (player.prevY >> 8);
	  data[pos++] = (byte) (player.flags & 0xff);
	  data[pos++] = (byte) (player.flags >> 8 & 0xff);
	  data[pos++] = (byte) (companion.prevX >> 8);
	  data[pos++] = (byte) (companion.prevY >> 8);
	  data[pos++] = (byte) (companion.flags & 0xff);
	  data[pos++] = (byte) (companion.flags >> 8 & 0xff);
	  data[pos++] = (byte) playerSkin;
	  data[pos++] = (byte) companionSkin;
	  data[pos++] = (byte) lives;
	  Loader.writeInt(giftCount, data, pos);
	  pos += 4;
	  data[pos++] = (byte) companionLives;
	  Loader.writeInt(companionGifts, data, pos);
	  pos += 4;
	  Loader.writeInt(giftGoal, data, pos);
	  pos += 4;
	  Loader.writeInt(elapsedTime, data, pos);
	  pos += 4;
	  Loader.writeInt(levelScore, data, pos);
	  pos += 4;
	  if (actorImagesNeeded != null) {
		for (int row = 0; row < actorImagesNeeded.length; row++) {
		  data[pos++] = actorImagesNeeded[row];
		}
	  }
	  if (bannerImagesNeeded != null) {
		for (int row = 0; row < bannerImagesNeeded.length; row++) {
		  data[pos++] = bannerImagesNeeded[row];
		}
	  }
	  if (boardType == 0) {
		Loader.writeRecord("dedmorozx2_sp", data);
	  } else {
		Loader.writeRecord("dedmorozx2_mp", data);
	  }
	  return;
	}
  }
  private static void writeSaveSlot(String name, String[] strings, int[] ints, int from, int count) {
	try {
	  // Each entry takes at most a length byte, 32 name bytes and a 4-byte value, so names longer
	  // than 16 characters overflow this buffer and the whole write is abandoned.
	  byte buf[] = new byte[count * (NAME_BYTES + 5) + 1];
	  int pos = 0;
	  buf[pos++] = (byte) count;
	  for (int idx = from; idx < count; idx++) {
		buf[pos++] = (byte) strings[idx].length();
		for (int ci = 0; ci < strings[idx].length(); ci++) {
		  char ch = strings[idx].charAt(ci);
		  buf[pos++] = (byte) (ch >> 8 & 0xff);
		  buf[pos++] = (byte) (ch & 0xff);
		}

		Loader.writeInt(ints[idx], buf, pos);
		pos += 4;
	  }

	  Loader.writeRecord(name, buf);
	} catch (Exception exception) {
	}
  }
  private void saveAllSlots() {
	for (int k = 0; k < 1; k++) {
	  writeSaveSlot((new StringBuffer()).append(scoreStorePrefix).append("_").append(k).toString(),
		scoreNames[k], scoreValues[k], 0, scoreCounts[k]);
	}
  }
  private static boolean containsFuzzy(String text, String pattern, boolean ignoreCase) {
	if (text != null && pattern != null) {
	  if (text.length() < pattern.length()) {
		return false;
	  }
	  int matched = 0;
	  // This looks for pattern as a contiguous run inside text. On a mismatch the search restarts
	  // one character after the start of the partial match.
	  for (int i = 0; i < text.length() && matched < pattern.length(); i++) {
		boolean same;
		if (same = charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
		  matched++;
		  if (matched >= pattern.length()) {
			return true;
		  }
		} else {
		  i -= matched;
		  matched = 0;
		}
	  }
	  return false;
	} else {
	  return false;
	}
  }
  private boolean sendState() {
	try {
	  // Byte 0 is overwritten in order, so the later codes win: retry (60) over next (50) over
	  // ready (100) over menu (40) over 70 over 20.
	  sendBuffer[0] = (byte) (hasPartner ? 1 : 0);
	  sendBuffer[1] = (byte) (localLevelStarted ? 1 : 0);
	  if (restartSent) {
		sendBuffer[0] = 20;
	  }
	  if (pendingStatus70) {
		sendBuffer[0] = 70;
	  }
	  if (menuActive && canPause && hud.screenId != 850) {
		sendBuffer[0] = 40;
	  }
	  if (hostSide != 0) {
		if (!peerLevelStarted && localReady) {
		  sendBuffer[0] = 100;
		}
	  } else if (!localLevelStarted && localReady) {
		sendBuffer[0] = 100;
	  }

	  if (nextRequested) {
		sendBuffer[0] = 50;
	  }

	  if (retryRequested) {
		sendBuffer[0] = 60;
	  }

	  // Move and pose bytes are sent only once the level is running.
	  if (hasPartner) {
		sendBuffer[2] = sentMove;
		sendBuffer[3] = sentAction;
		sendBuffer[4] = (byte) (atExit ? 1 : 0);
		sendBuffer[5] = player.frame;
		sendBuffer[6] = player.actionTimer;
	  }

	  session.connection.send(sendBuffer);
	  return true;
	} catch (Exception exception) {
	  return false;
	}
  }
  private boolean sendCommand() {
	// -1 marks a lobby packet for receiveFlags.
	sendBuffer[0] = -1;
	sendBuffer[1] = (byte) (pauseRequested ? 1 : 0);
	// Only the host sends its focus and row; the other side's bytes stay 0.
	if (hostSide != 0) {
	  sendBuffer[2] = (byte) hud.focusIndex;
	}
	sendBuffer[3] = (byte) (hud.pendingDialog ? 1 : 0);
	if (hostSide != 0) {
	  sendBuffer[4] = (byte) hud.pendingRow;
	}
	try {
	  session.connection.send(sendBuffer);
	  return true;
	} catch (Exception exception) {
	  return false;
	}
  }
  private void setDirection(int dx, int dy, byte action) {
	// Vertical directions are checked last, so they win; with no movement the last value stays.
	if (dx < 0) {
	  sentMove = 1;
	} else if (dx > 0) {
	  sentMove = 2;
	}
	if (dy < 0) {
	  sentMove = 3;
	} else if (dy > 0) {
	  sentMove = 4;
	}
	sentAction = action;
  }
  final void showLinkMessage(int kind) {
	this.messageKind = kind;
	// A negative kind drops the link icons and lines, and nothing is shown.
	if (kind < 0) {
	  messageIcons = null;
	  messageLines = null;
	  return;
	}
	// Text is wrapped to fifteen sixteenths of the screen width.
	messageLines = Loader.wrapText(hud.textTable[17][this.messageKind], font, screenWidth - (screenWidth >> 4), true);
	// Icons load once and stay until a negative kind clears them.
	if (messageIcons == null) {
	  messageIcons = new Image[2];
	  messageIcons[0] = loadImage("/bt1.png");
	  messageIcons[1] = loadImage("/bt2.png");
	  messageSlide = 0;
	  messageIconY = 0;
	  messageTick = 0;
	}
  }
  private static void initEntity(Actor entity, int x, int y, int type) {
	entity.x = (short) (x << 8);
	entity.y = (short) (y << 8);
	// The fourth argument is stored in flags, not type.
	entity.flags = (short) type;
	entity.prevX = entity.x;
	entity.prevY = entity.y;
	entity.targetX = entity.x;
	entity.targetY = entity.y;
  }
  private void showText(String text, boolean reset, boolean dialog, boolean finalPage) {
	// Two-player boards show no story text.
	if (boardType != 0) {
	  paused = false;
	  return;
	}
	hud.charLimit = 0;
	if (dialogText == null) {
	  loadSections();
	}
	if (barImage == null) {
	  barImage = loadImage("/i1.png");
	}
	if (!lowMemory) {
	  if (scrollImage == null) {
		scrollImage = loadImage("/scroll.png");
	  }
	  if (centerIcon == null) {
		centerIcon = loadImage("/i15.png");
	  }
	  if (bandImage == null) {
		bandImage = loadImage("/gfx_d_bg.png");
	  }
	}
	int barH = 0;
	if (barImage != null) {
	  barH = barImage.getHeight();
	}
	// Without the band image, the box is three lines of 1.25 font height.
	int boxH = (font.getHeight() + (font.getHeight() >> 2)) * 3;
	if (bandImage != null) {
	  boxH = bandImage.getHeight();
	}
	bandHeight = boxH;
	// visibleLines is how many text lines fit in that height, and panelHeight adds one line plus
	// padding, capped at the band height.
	int boxY = screenHeight - (barH >> 3) - (screenHeight - boxH + (boxH >> 3));
	int lineSpan = font.getHeight() + 3;
	visibleLines = boxY / lineSpan;
	panelHeight = (visibleLines + 1) * lineSpan + 2 + (boxH >> 4);
	if (panelHeight > bandHeight) {
	  panelHeight = boxH;
	}
	int lvl;
	// Levels without a dialogue block end the text at once.
	if ((lvl = levelIndex) >= levelStarts.length) {
	  resetDialog();
	  return;
	}
	int base = levelStarts[lvl];
	int textX = screenWidth - (screenWidth >> 4);
	// Dialog mode is the scene after a win. Past the last block, the ending text from "lvle_s"
	// shows on the story screen.
	if (dialog) {
	  sceneDialog = true;
	  autoAdvance = finalPage;
	  if (text == null && lvl + 1 >= levelStarts.length - 1) {
		if ((text = Loader.readText("lvle_s")) != null) {
		  releaseResources();
		  storyBackground = loadImage("/tbg.png");
		  maskImage = loadImage("/mask.png");
		  if (storyBackground != null) {
			dialogFinished = true;
			hud.showTextWithFont(text, textX - font.charWidth(' '), screenHeight, 4, font, 0, 0);
			return;
		  } else {
			resetDialog();
			restartWithDelay(850);
			return;
		  }
		}
		resetDialog();
		restartWithDelay(850);
		return;
	  }
	  // The speaker and portrait are looked up in the level's last row, and endColumn moves two
	  // columns per page.
	  if (!finalPage) {
		dialogSpeaker = 0;
		dialogFlip = 0;
		dialogRow = levelStarts[lvl + 1] - 1;
		if (dialogText[dialogRow].length > 2) {
		  String prefix = "";
		  for (int k = endColumn + 1; k < dialogText[dialogRow].length - 1; k += 2) {
			int val;
			if ((val = findLevelInfo(dialogText[dialogRow][k])) > 0) {
			  dialogPortrait = val;
			  break;
			}
		  }
		  dialogSpeaker = findLevelInfo(dialogText[dialogRow][endColumn + 1]);
		  String part = (new StringBuffer()).append(prefix).append(dialogText[dialogRow][endColumn + 2]).toString();
		  endColumn += 2;
		  if (dialogPortrait >= 0) {
			portraitImage = loadImage((new StringBuffer()).append("/i").append(dialogPortrait + 1)
			  .append(".png").toString());
		  }
		  hud.showTextWithFont(part, textX, screenHeight >> 1, 10, font, 1, 0);
		  firstLine = 0;
		  lineCount = hud.textLines.length;
		  dialogFirstRow = 0;
		  return;
		}
		resetDialog();
		restartWithDelay(850);
		return;
	  }
	  if (text != null) {
		dialogSpeaker = 0;
		dialogPortrait = -1;
		dialogFlip = 0;
		hud.showTextWithFont(text, textX, screenHeight >> 1, 10, font, 1, 0);
		firstLine = 0;
		lineCount = hud.textLines.length;
		dialogFirstRow = 0;
		return;
	  }
	  updateTransition();
	  return;
	}
	// Reset mode starts the level's intro text. Leading "[P]" rows are joined into story-screen
	// text, and the first known portrait is picked from the remaining rows.
	if (reset) {
	  firstLine = 0;
	  lineCount = 0;
	  dialogFirstRow = 0;
	  dialogSpeaker = 0;
	  dialogPortrait = -1;
	  dialogFlip = 0;
	  dialogRow = 0;
	  if (levelIndex >= levelStarts.length - 1) {
		dialogRowCount = 0;
		resetDialog();
		return;
	  }
	  dialogRowCount = levelStarts[lvl + 1] - levelStarts[lvl];
	  String first = dialogText[dialogRow + base][0];
	  String part = "";
	  for (; first.compareTo("[P]") == 0; first = dialogText[dialogRow + base][0]) {
		part = (new StringBuffer()).append(part).append(dialogText[dialogRow + base][1]).toString();
		dialogRow++;
	  }
	  int start;
	  for (int k = start = dialogRow; k < dialogRowCount; k++) {
		dialogPortrait = findLevelInfo(dialogText[base + k][0]);
		if (dialogPortrait > 0) {
		  break;
		}
	  }
	  dialogFirstRow = dialogRow + 1;
	  if (part.length() > 0) {
		storyBackground = loadImage("/tbg.png");
		maskImage = loadImage("/mask.png");
		if (storyBackground != null) {
		  hud.showTextWithFont(part, storyBackground.getWidth() - (storyBackground.getWidth() >> 3),
			screenHeight, 4, font, 1, 0);
		  return;
		}
	  }
	}
	// Once the current lines are used up, the next row is loaded. Following rows with the same
	// speaker are joined with line breaks, and the speaker side flips.
	if (lineCount <= firstLine) {
	  if (dialogRow < dialogRowCount - 1) {
		String first = dialogText[dialogRow + base][0];
		String part = new String(dialogText[dialogRow + base][1]);
		if (dialogSpeaker >= 0) {
		  dialogFlip = 1 - dialogFlip;
		}
		dialogSpeaker = findLevelInfo(first);
		if (dialogSpeaker > 0) {
		  dialogPortrait = dialogSpeaker;
		}
		dialogRow++;
		while (first.compareTo(dialogText[dialogRow + base][0]) == 0) {
		  part = (new StringBuffer()).append(part).append("\n\r").append(dialogText[dialogRow + base][1])
			.toString();
		  dialogRow++;
		}
		hud.showTextWithFont(part, textX, screenHeight >> 1, 10, font, 1, 0);
		firstLine = 0;
		lineCount = hud.textLines.length;
		portraitImage = loadImage((new StringBuffer()).append("/i").append(dialogPortrait + 1)
		  .append(".png").toString());
	  } else {
		resetDialog();
	  }
	} else {
	  // Otherwise the next page of the current text is shown; at the end, the method moves on to
	  // the next scene row, the next dialog, or back to the menu.
	  firstLine += visibleLines;
	  if (firstLine >= lineCount) {
		if (autoAdvance) {
		  showText(null, false, true, false);
		} else if (sceneDialog) {
		  if (endColumn < dialogText[dialogRow].length - 2) {
			showText(null, false, true, false);
		  } else {
			sceneDialog = false;
			resetDialog();
			restartWithDelay(850);
		  }
		} else {
		  showText(null, false, false, false);
		}
	  }
	}
	hud.topY = 0;
	hud.bottomY = screenHeight;
  }
  public final void showNotify() {
	try {
	  super.showNotify();
	  // Game updates resume.
	  running = true;
	} catch (Exception ex) {
	}
  }

    /**
     * Track ids at or above effectCount are ignored unless forced. A forced call always plays track
     * effectCount, whatever id was passed.
     */
    public static final void playTrack(int trackId, boolean force) {
        if (!force && trackId >= effectCount) return;
        if (soundLocked || soundMode == 0) {
            return;
        }
        Settings.play(( force ? effectCount : trackId ));
    }
    private static void playTrackNow(int trackId) {
        playTrack(trackId, false);
    }
    private static void pauseMusic() {
        Settings.pause();
    }
    private static void resumeMusic() {
        Settings.resume();
    }
    private void registerSprite(int id, int lx, int ly, int type) {
        if (dustImages == null) return;
        if (dustData == null) return;
        int off = id << 3;
        // A slot still playing ignores new requests, so a puff is never restarted mid-way.
        if (spriteSlots[(off + 2)] >= 0) {
            return;
        }
        spriteSlots[(off + 0)] = lx;
        spriteSlots[(off + 1)] = ly;
        spriteSlots[(off + 2)] = 0;
        // The frame count is derived from dustData in records of 7 bytes, e.g. 70 bytes gives 10
        // frames.
        spriteSlots[(off + 3)] = dustData.length / 7;
        spriteSlots[(off + 4)] = type;
    }
    public final void startGame(int id) {
        lastStoryLevel = id;
        // Counters are reset after startLevel, so a new game starts from zero.
        levelSelectPlay = false;
        startLevel(false, id);
        stepCount = 0;
        scoreCounter = 0;
        moveTimer = 3;
        lives = 3;
        companionLives = 3;
        menuActive = false;
        isRunningLevel = true;
    }
    final void stopSession() {
        if (session != null) {
            session.disconnect();
            showLinkMessage(-1);
            // Drops the link and its message and stops link polling.
            linkPhase = 0;
        }
    }
    private boolean checkAlphaSupport() {
        if (alphaSupport >= 0) {
            if (alphaSupport > 0) {
                return true;
            }
            return false;
        }
        alphaSupport = 0;
        try {
            // draw a half-transparent rectangle over white and check the blended pixel
            Image i = Image.createImage(1, 1);
            Graphics g = i.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, 1, 1);
            BaseCanvas.drawAlphaRect(g, 0, 0, 1, 1, 0, 127);
            int pixels[] = new int[1];
            i.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            int c = (pixels[0] & 0xff);
            if (c > 96 && c < 160) {
                alphaSupport = 1;
            }
            if (alphaSupport > 0) {
                if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() <= 2) {
                    alphaSupport = 0;
                } else {
                    alphaSupport = 1;
                }
            }
        } catch (Exception ex) {
            alphaSupport = 0;
        }
        if (alphaSupport > 0) {
            return true;
        }
        return false;
    }
    private boolean isFlyPlatform() {
        if (platformCache >= 0) {
            if (platformCache > 0) {
                return true;
            }
            return false;
        }
        platformCache = 0;
        try {
            // The platform property is checked once, case-sensitively, and the result is cached.
            if (containsFuzzy(System.getProperty("microedition.platform"), "Fly", false)) {
                platformCache = 1;
            }
        } catch (Exception ex) {
        }
        if (platformCache > 0) {
            return true;
        }
        return false;
    }
    /**
     * True while the pointer is down inside the rectangle; used for held buttons and scroll zones.
     */
    static final boolean isPressedIn(int x, int y, int w, int h) {
        if (!pointerHeld) return false;
        if (pointerX < x) return false;
        if (pointerX >= (x + w)) return false;
        if (pointerY < y) return false;
        if (pointerY >= (y + h)) return false;
        return true;

    }
    /**
     * A tap must start and end inside the rectangle, move at most 10 px on each axis, and last at
     * most 410 ms.
     */
    static final boolean isTappedIn(int x, int y, int w, int h) {
        if (!justReleased) return false;
        if (pressX < x) return false;
        if (pressX >= (x + w)) return false;
        if (pressY < y) return false;
        if (pressY >= (y + h)) return false;
        if (pointerX < x) return false;
        if (pointerX >= (x + w)) return false;
        if (pointerY < y) return false;
        if (pointerY >= (y + h)) return false;
        if (Math.abs((pointerX - pressX)) > 10) return false;
        if (Math.abs((pointerY - pressY)) > 10) return false;
        if ((tapEndTime - tapStartTime) > 410) return false;
        return true;
    }
    /**
     * True only on the frame the press starts inside the rectangle.
     */
    static final boolean isHeldIn(int x, int y, int w, int h) {
        if (!pointerHeld) return false;
        if (!justPressed) return false;
        if (pressX < x) return false;
        if (pressX >= (x + w)) return false;
        if (pressY < y) return false;
        if (pressY >= (y + h)) return false;
        return true;
    }
    private boolean supportsPointer() {
        try {
            return hasPointerEvents();
        } catch (Exception ex) {
        } catch (Throwable th) {
        }
        return false;
    }
    private static String formatTime(int min, int sec, int hour) {
        String smin = "", ssec = "";
        if (min < 10) {
            smin = "0";
        }
        if (sec < 10) {
            ssec = "0";
        }
        String shour = null;
        if (hour > 0) {
            shour = "";
            if (hour < 10) {
                shour = "0";
            }
            return (shour + hour + ":" + smin + min + ":" + ssec + sec);
        }
        return (smin + min + ":" + ssec + sec);
    }
    final String formatElapsed(int timer, boolean timeMicro) {
        // Example: 3723000 ms gives 1 h, 2 min, 3 s, formatted as "01:02:03".
        seconds = ( timer / 1000 );
        minutes = seconds / 60;
        hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;
        return formatTime(minutes, seconds, hours);
    }
    static void resetInputFlags() {
        // Ends the current gesture at once, so a tap that pressed a key is not seen again.
        pointerHeld = pressSeen = releasePending = justPressed = justReleased = touchActive = false;
    }
    private static final void handlePointer(int x, int y, boolean p, boolean r, boolean d) {
        if (p || d) {
            // The first event of a gesture counts as a press, even if it arrives as a drag.
            if (!touchActive) {
                p = true;
            }
            touchActive = true;
            pointerX = x;
            pointerY = ( y + scrollOffset );
            // y is shifted so it stays between 0 and screenHeight - 1, and the shift is kept for
            // later events.
            if (pointerY < 0) {
                scrollOffset += ( -pointerY );
                pointerY = ( y + scrollOffset );
            }
            try {
                int sh;
                if ((sh = (screenHeight - 1)) > 0 && pointerY > sh) {
                    scrollOffset -= ( pointerY - sh );
                    pointerY = ( y + scrollOffset );
                }
            } catch (Exception ex) {
            }
            if (p) {
                pointerHeld = true;
                pressSeen = false;
                releasePending = false;
                justPressed = true;
            }
            if (p) {
                pressX = pointerX;
                pressY = pointerY;
                tapStartTime = System.currentTimeMillis();
            }
        }
        // On release, a gesture already seen by a frame (pressSeen) is dropped, and no fire is raised.
        if (r) {
            justReleased = true;
            tapEndTime = System.currentTimeMillis();
            if (pressSeen) {
                pointerHeld = false;
                return;
            }
            releasePending = true;
        }
    }
    private void pollLinkPhase() {
        if (session == null) {
            return;
        }
        if (linkPhase <= 0) {
            return;
        }
        // linkPhase acts as a connection phase: 1 waits for discovery to end, 2 waits for the
        // link. Any other positive value does nothing.
        switch (linkPhase) {
            default:
                return;
            case 1:
                if (session.discovering) {
                    return;
                }
                linkPhase = 0;
                if (session.remoteDevice != null) {
                    joinGame();
                    return;
                }
                showLinkMessage(4);
                return;
            case 2:
                if (!session.connected) {
                    return;
                }
                showLinkMessage(7);
                boardType = 1;
                hostSide = 1;
                linkPhase = 0;
                // With no saved game the lobby opens; otherwise the save is sent.
                if (continueSaved == 0) {
                    hud.enterScreen(450);
                    return;
                }
                break;
        }
        // upload the ghost record in 32-byte chunks, each prefixed by the total length
        byte ghost[] = Loader.readRecord("dedmorozx2_mp");
        if (ghost != null) {
            byte buf[] = new byte[34];
            int pos = 0;
            buf[0] = (byte) (ghost.length & 0xff);
            buf[1] = (byte) ((ghost.length >> 8) & 0xff);
            // Same packet format joinGame reads: two length bytes, then up to 32 data bytes. A
            // send error leaves the game.
            while (pos < ghost.length) {
                try {
                    int sz = 32;
                    if (pos + sz >= ghost.length) {
                        sz = ghost.length - pos;
                    }
                    System.arraycopy(ghost, pos, buf, 2, sz);
                    session.connection.send(buf);
                    pos += sz;
                } catch (Exception ex) {
                    resetLevel(200, true);
                    return;
                }
            }
            // The host loads the same record it sent, so both peers start from the same data.
            startLevel(true, 0, null, false, false);
        }
    }
    private void handleKey(int key) {
        switch (key) {
            default:
                break;
            // While a link message is up, key 35 cancels the link.
            case 35:
                stopSession();
                break;
        }
    }
    private void updateCamera(Actor sp, boolean snap) {
        // The target centres the actor in the view.
        int tx = ( sp.x - ( viewWidth >> 1 ) + 127 );
        int ty = ( sp.y - ( viewHeight >> 1 ) + 127 );
        // The target moves a sixteenth of the gap per call, capped at 192 units. Example: a
        // 1600-unit gap moves it 100.
        int dx = ( ( tx - targetCameraX ) * 16 ) >> 8;
        int dy = ( ( ty - targetCameraY ) * 16 ) >> 8;
        if (dx > 192) {
            dx = 192;
        }
        if (dy > 192) {
            dy = 192;
        }
        if (dx < 0 && dx < -192) {
            dx = -192;
        }
        if (dy < 0 && dy < -192) {
            dy = -192;
        }
        if (snap) {
            targetCameraX = tx;
            targetCameraY = ty;
        } else {
            targetCameraX += dx;
            targetCameraY += dy;
        }
        if (snap) {
            cameraX = tx;
            cameraY = ty;
        } else {
            // The camera moves half way toward the target plus a lead of 8 steps, so it runs ahead
            // of a moving actor.
            tx += ( dx << 3 );
            ty += ( dy << 3 );
            cameraX += ( ( ( tx - cameraX ) * 128 ) >> 8 );
            cameraY += ( ( ( ty - cameraY ) * 128 ) >> 8 );
        }
        clampCamera();
    }
    private void handleMovement() {
        if (boardType != 0) {
            if (!hasPartner) {
                return;
            }
            if (!partnerReady) {
                return;
            }
        }
        // While the player's own timer is above 500 it cannot move.
        if (player.timer > 500) {
            return;
        }
        // Cleared each tick, so a packet carries a move only on the tick it happened.
        sentMove = 0;
        sentAction = 0;
        if (paused) {
            return;
        }
        // Movement only happens in levelState 0 while the player is not in state 3 and flag bit 8 is
        // clear. Held direction keys take priority over path following, and a key press clears the
        // remaining path.
        if (levelState == 0 && player.state != 3 && ( player.flags & 8 ) <= 0) {
            // A running hold counts down to 0, which lets the next push through.
            if (pushHoldTimer > 0) {
                pushHoldTimer -= frameDelta;
                if (pushHoldTimer < 0) {
                    pushHoldTimer = 0;
                }
            }
            if (pushHoldTimer < 0) {
                pushDir = 0;
            }
            // Entries 17, 19, 15 and 21 are the left, right, up and down keys. Only left and right
            // set a push direction.
            if (keyDown[17]) {
                pushDir = -1;
                moveSpriteStep(player, -1, 0, 64);
                pathTargetX = player.targetX >> 8;
                pathTargetY = player.targetY >> 8;
                pathLength = 0;
                return;
            }
            if (keyDown[19]) {
                pushDir = 1;
                moveSpriteStep(player, 1, 0, 64);
                pathTargetX = player.targetX >> 8;
                pathTargetY = player.targetY >> 8;
                pathLength = 0;
                return;
            }
            if (keyDown[15]) {
                moveSpriteStep(player, 0, -1, 64);
                pathTargetX = player.targetX >> 8;
                pathTargetY = player.targetY >> 8;
                pathLength = 0;
                return;
            }
            if (keyDown[21]) {
                moveSpriteStep(player, 0, 1, 64);
                pathTargetX = player.targetX >> 8;
                pathTargetY = player.targetY >> 8;
                pathLength = 0;
                return;
            }
            if (followPath()) {
                return;
            }
            // With no input and no path, the hold resets, so the next push starts its delay again.
            pushHoldTimer = -1;
            return;
        }
        return;
    }
    /**
     * This walks slots with the stride of 8 that registerSprite uses. A slot is freed (frame set
     * to -1) once its frame passes its frame count.
     */
    private static void tickSprites() {
        for (int i = 0; i < spriteCount; i++) {
            int ptr = ( i << 3 );
            if (spriteSlots[(ptr + 2)] >= 0) {
                spriteSlots[(ptr + 2)]++;
                if (spriteSlots[(ptr + 2)] > spriteSlots[(ptr + 3)]) {
                    spriteSlots[(ptr + 2)] = -1;
                }
            }
        }
    }
    private void tickPickups(int lvl) {
        // Each point's life counts down; expired points are removed in place, so the loop steps
        // back one entry.
        int base = lvl * footprintStride;
        int count = footprintTable[base];
        int ptr = base + 1;
        for (int i = 0; i < count; i++) {
            if (footprintTable[(ptr + 3)] >= 0) {
                footprintTable[(ptr + 3)] -= frameDelta;
                if (footprintTable[(ptr + 3)] < 0) {
                    removeEvent(lvl, i);
                    i--;
                    ptr -= 4;
                }
            }
            ptr += 4;
        }
    }
    private void tickAnimations() {
        // Two 4-step cycles for animations.
        animFrame++;
        if (animFrame > 3) {
            animFrame = 0;
        }
        frameIndexA++;
        if (frameIndexA > 3) {
            frameIndexA = 0;
        }
        if (shakeCount < shakeLimit) {
            shakeCount++;
            if (shakeCount >= shakeLimit) {
                shakeCount = shakeLimit = 0;
            }
        }
        if (flashCount < flashLimit) {
            flashCount++;
            if (flashCount >= flashLimit) {
                flashCount = flashLimit = 0;
            }
        }
        // About every 3 s a shake and a flash of 4 ticks each start.
        if (shakeDelay < 0) {
            shakeDelay = 3000;
            shakeLimit = 4;
            shakeCount = 0;
        } else {
            shakeDelay -= frameDelta;
        }
        if (flashDelay < 0) {
            flashDelay = 3000;
            flashLimit = 4;
            flashCount = 0;
        } else {
            flashDelay -= frameDelta;
        }
    }
    private void updateGame() {
        if (!scrollActive) {
            return;
        }
        if (dpadOffset != dpadTargetOffset) {
            // The d-pad offset moves toward dpadTargetOffset by dpadHideOffset/8 per frame and
            // never overshoots it.
            int spd = dpadHideOffset >> 3;
            // Example: a hide offset of 120 moves the pad 15 px per tick.
            if (dpadOffset < dpadTargetOffset) {
                dpadOffset += spd;
                if (dpadOffset > dpadTargetOffset) {
                    dpadOffset = dpadTargetOffset;
                }
            }
            if (dpadOffset > dpadTargetOffset) {
                dpadOffset -= spd;
                if (dpadOffset < dpadTargetOffset) {
                    dpadOffset = dpadTargetOffset;
                }
            }
        }
        if (freeCameraOn) {
            dpadTargetOffset = 0;
        } else if (dpadIdleClock > 10000 && dpadSteerCount > 10) {
            dpadTargetOffset = dpadHideOffset;
        }
        // Invulnerability runs down by 77 per tick, not by frameDelta.
        if (invulnTimer >= 0) {
            flickerTimer++;
            invulnTimer -= 77;
        }
        if (companionInvulnTimer >= 0) {
            companionFlicker++;
            companionInvulnTimer -= 77;
        }
        // After 5 s without moving, the player plays idle frames 44, 45, 47, 45 and so on, every
        // 500 ms.
        if (idleTime > 5000) {
            idleAnimTimer += frameDelta;
            if (idleAnimTimer > 500) {
                int img = 44;
                if (player.frame == 44) {
                    img = 45;
                } else if (player.frame == 45) {
                    img = 47;
                } else if (player.frame == 47) {
                    img = 45;
                }
                player.frame = (byte) img;
                idleAnimTimer = 0;
            }
        }
        if (endCountdown > 0) {
            endCountdown -= frameDelta;
            if (endCountdown <= 0) {
                // When the end timer runs out, play pauses for the summary text only on difficulty
                // 1 in local play not started from level select. Otherwise the results screen opens.
                paused = difficulty == 1 && boardType == 0 && !levelSelectPlay;
                // A win plays track 3, records the score and opens the results screen 850, unless
                // the story text is shown first.
                if (levelState == 2) {
                    playTrackNow(3);
                    recordLevelScore();
                    if (!paused) {
                        hud.enterScreen(850);
                        menuActive = true;
                        isRunningLevel = false;
                        return;
                    }
                    endColumn = 0;
                    dialogPortrait = -1;
                    showText(null, false, true, false);
                } else {
                    // A loss plays track 4 and opens the results screen unless both life counters
                    // are still at least 1.
                    if (levelState == 1) {
                        playTrackNow(4);
                        paused = false;
                        if (lives >= 1 && companionLives >= 1) {
                            return;
                        }
                        hud.enterScreen(850);
                        menuActive = true;
                        isRunningLevel = false;
                        return;
                    }
                    hud.enterScreen(850);
                    menuActive = true;
                    isRunningLevel = false;
                }
                return;
            }
        }
        if (hintTimer >= 0) {
            hintTimer -= frameDelta;
        }
        // hintTimer restarts at 1500 ms.
        if (hintTimer < 0) {
            hintTimer = 1500;
        }
        if (!paused) {
            // hasPartner becomes true on the first unpaused tick, which allows moves to be sent.
            hasPartner = true;
            if (alertTimer > 0) {
                alertTimer--;
            }
            if (companionBarAlert > 0) {
                companionBarAlert--;
            }
            // Two-player boards stand still until the partner's first ready packet arrives.
            if (( partnerReady && boardType != 0 ) || boardType == 0) {
                if (fireTimer > 0) {
                    fireTimer--;
                }
                if (giftFlash > 0) {
                    giftFlash--;
                }
                if (companionFlashTimer > 0) {
                    companionFlashTimer--;
                }
                if (companionGiftFlash > 0) {
                    companionGiftFlash--;
                }
                // Order: rebuild cells and trails, run actor logic, then advance animations,
                // effects and trail lifetimes.
                rebuildGrid();
                updateSprites();
                tickAnimations();
                tickSprites();
                tickPickups(0);
                if (boardType != 0) {
                    tickPickups(1);
                    // The shared goal opens the exit for both players.
                    if (giftCount + companionGifts >= giftGoal && levelState == 0) {
                        atExit = true;
                        startCountdown(false);
                    }
                }
                // During the end countdown the camera scrolls 16 units per tick, in place of
                // following the player.
                if (endCountdown > 0) {
                    cameraY += ( 16 * direction );
                } else if (freeCameraOn) {
                    clampCamera();
                } else {
                    updateCamera(player, false);
                }
                if (!player.isMoving()) {
                    idleTime += frameDelta;
                } else {
                    idleTime = 0;
                    idleAnimTimer = 0;
                }
            }
        } else {
            // While paused the text panel slides and scrolls; handleFinish runs once its slide has
            // stopped.
            runHudAction();
            hud.updateSlide();
            hud.handleDrag(false);
            if (!hud.slideActive) {
                handleFinish();
            }
        }
        clampCamera();
        // elapsedTime uses the measured pass time, unlike the timers above.
        elapsedTime += frameTime;
    }
    private void exchangeFrame() {
        if (session == null) {
            return;
        }
        if (boardType == 0) {
            return;
        }
        boolean ok = session.connected;
        int i;
        // Both key buffers are zeroed before every exchange, so a failed or missing receive leaves
        // command code 0 in receiveBuffer[0].
        for (i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = 0;
        }
        for (i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }
        if (session.connected) {
            partnerInMenu = false;
            exchangeStartTime = System.currentTimeMillis();
            // The side with hostSide set sends first and the other receives first. The two peers
            // must be in opposite modes, or both would block on the same step.
            if (hostSide != 0) {
                if (!sendState()) {
                    ok = false;
                }
                if (!receiveState()) {
                    ok = false;
                }
            } else {
                if (!receiveState()) {
                    ok = false;
                }
                if (!sendState()) {
                    ok = false;
                }
            }
            long ih = System.currentTimeMillis() - exchangeStartTime;
            exchangeStartTime = -1;
            // Each exchange takes at least 47 ms.
            if (ih < 47) {
                try {
                    Thread.sleep(( 47 - ih ));
                } catch (Exception ex) {
                }
            }
            // receiveBuffer[0] carries a single command code from the peer (20, 30, 40, 50, 60, 70,
            // 100). Only one of them can act per exchange.
            if (ok) {
                if (receiveBuffer[0] == 20) {
                    restartSent = false;
                    if (levelState == 0) {
                        skipLoadingScreen = true;
                        startLevel(false, levelIndex);
                    }
                }
                if (receiveBuffer[0] == 70) {
                    flagG = false;
                }
                if (receiveBuffer[0] == 30) {
                    startCountdown(false);
                }
                if (receiveBuffer[0] == 40) {
                    if (!menuActive) {
                        hud.ensureCursorImage();
                        partnerInMenu = true;
                    }
                }
                if (receiveBuffer[0] == 50) {
                    peerNextRequested = true;
                }
                if (receiveBuffer[0] == 60) {
                    peerRetryRequested = true;
                }
                if (receiveBuffer[0] == 100) {
                    peerReady = true;
                }
            }
        }
        // The next level starts only when both sides asked for it and the shared goal is met.
        if (nextRequested && peerNextRequested && giftCount + companionGifts >= giftGoal) {
            startLevel(false, ( levelIndex + 1 ), null, true, false);
            return;
        }
        // A retry increases retryCount through startLevel's failed flag.
        if (restartSent || ( retryRequested && peerRetryRequested )) {
            restartSent = false;
            startLevel(false, levelIndex, null, true, true);
            return;
        }
        // The host starts once both peers are ready; the other side also waits until the host
        // reports that it has started.
        if (hostSide != 0) {
            if (!localLevelStarted && peerReady && localReady) {
                scrollActive = true;
                isRunningLevel = true;
                resetRound();
                localReady = localLevelStarted = true;
            }
        } else if (localReady && peerReady && peerLevelStarted && !localLevelStarted) {
            scrollActive = true;
            isRunningLevel = true;
            resetRound();
            localLevelStarted = true;
        }
        // A failed exchange leaves the level and saves progress, except after the final text.
        if (!ok) {
            if (!dialogFinished) {
                resetLevel(200, false);
            }
        }
    }
    private void runHudAction() {
        // A pressed item stays highlighted for 3 ticks.
        if (hud.pressedItem >= 0) {
            hud.pressTicks++;
            if (hud.pressTicks >= 3) {
                hud.pressTicks = 0;
                hud.pressedItem = -1;
            }
        } else if (hud.pendingAction > 0) {
            // Action 1 sends key 53 and action 2 sends key 35, as if pressed.
            if (hud.pendingAction == 1) {
                activeKey = 53;
                pressKey(53);
                syntheticKeyDown = true;
                return;
            }
            if (hud.pendingAction == 2) {
                activeKey = 35;
                pressKey(35);
                syntheticKeyDown = true;
                return;
            }
        }
    }
    private void recordLevelScore() {
        if (debugKeys) {
            return;
        }
        if (!scoreCounting) {
            return;
        }
        if (levelScore < 0) {
            levelScore = 0;
        }
        lastLevel = (byte) ( levelIndex + 1 );
        try {
            // The bonus window is three times the level's limit, or 12 minutes by default.
            int bt = 12 * 60 * 1000;
            if (levelTimeLimits != null && levelIndex < levelTimeLimits.length) {
                bt = ( levelTimeLimits[levelIndex] * 3 );
            }
            int rem = ( bt - elapsedTime );
            if (rem < 0) {
                rem = 0;
            }
            int b = 0;
            if (rem > 0) {
                // The bonus is 2 points per remaining second. Example: a 60 s limit gives a 180 s
                // window, and finishing in 60 s leaves 120 s, for 240 points.
                b = ( int )( ( long )( bt * 2 ) * rem / bt / 1000L );
            }
            levelScore += b;
        } catch (Exception ex) {
        }
        totalScore += levelScore;
        // The total is capped at 65535.
        if (totalScore > 65535) {
            totalScore = 65535;
        }
        // The entry name is a label from the text table plus the level number.
        insertScore(new StringBuffer().append(hud.textTable[12][0]).append(( levelIndex + 1 )).toString(), 0, totalScore);
    }
    private void exchangeLobby() {
        if (session == null) {
            return;
        }
        if (boardType == 0) {
            return;
        }
        boolean ok = session.connected;
        if (session.connected) {
            // Same send/receive order rule as the per-frame exchange: the hostSide side sends
            // first.
            if (hostSide != 0) {
                if (!sendCommand()) {
                    ok = false;
                }
                if (!receiveFlags()) {
                    ok = false;
                }
            } else {
                if (!receiveFlags()) {
                    ok = false;
                }
                if (!sendCommand()) {
                    ok = false;
                }
            }
            if (ok) {
                if (hostStartRequested && hud.popupText == null) {
                    hud.setPopupText(hud.textTable[21][1]);
                }
                // The side without hostSide first marks lobbyStarted and returns. The level starts on a
                // later exchange, once lobbyStarted and peerLobbyStarted are both set.
                if (hostSide == 0 && peerLobbyStarted && !lobbyStarted) {
                    lobbyStarted = true;
                    return;
                }
                if (lobbyStarted && peerLobbyStarted) {
                    menuActive = false;
                    startLevel(false, hud.pendingRow);
                    return;
                }
            }
        }
        if (!ok) {
            // A failed lobby exchange returns to screen 200 without saving.
            resetLevel(200, true);
        }
    }
    final void applySettings() {
        hud.setRowState(300, 302, displayMode);
        hud.setRowState(300, 304, difficulty);
        hud.setRowState(300, 305, soundMode);
        hud.setRowState(300, 306, musicLevel);
        Settings.volume = musicLevel * 10; // loadSettings sets it only on a change, not for loaded values
        loadSettings();
    }

   public final void loadSettings() {
      byte previousSound = soundMode;
      byte previousMusic = musicLevel;
      // Reads the four menu rows back into the settings.
      displayMode = (byte) hud.lookupValue(300, 302);
      difficulty  = (byte) hud.lookupValue(300, 304);
      soundMode   = (byte) hud.lookupValue(300, 305);
      musicLevel  = (byte) hud.lookupValue(300, 306);
      if(soundMode != previousSound) {
         if(soundMode == 0) {
            resumeMusic();
         }
      }
      if(musicLevel != previousMusic) {
         // Volume is ten per music level, so level 7 gives 70.
         Settings.volume = musicLevel * 10;
         Settings.applyVolume();
      }
      if(previousSound != soundMode && soundMode > 0) {
         // Turning sound on outside a level plays a sample.
         if(!this.canPause && soundMode != 0) {
            playRandomSound();
         }
      }
   }
   private void triggerBelow(Actor actor, boolean flag) {
      int col = actor.x >> 8;
      int baseRow = actor.y >> 8;
      int nextRow;
      // Actors on the bottom row have nothing below them.
      if((nextRow = baseRow + 1) >= this.mapRows) {
         return;
      }
      int cellVal = this.cellGrid[nextRow][col] & 0xff;
      int entIdx = this.cellGrid[nextRow][col] >> 8;
      // Walls below stop any fall; actors flagged 32 are skipped.
      if(cellVal > 0 && cellVal < 10) {
         return;
      }
      if((actor.flags & 32) > 0) {
         return;
      }
      // With flag set, or over anything other than a player or enemy: a falling object that just
      // landed sets a type-11 object below it to state 5.
      if(flag || (cellVal < 90 || cellVal >= 99) && (cellVal < 50 || cellVal >= 60)) {
         Actor below = this.entities[entIdx];
         if(cellVal == 11 && (below.flags & 2) > 0 && actor.lastState == 4) {
            below.state = 5;
         }
         if(flag) {
            return;
         }
         int idx = (this.levelTiles[nextRow][col] & 0xff) + 3;
         // The actor falls one cell only into an empty cell or an open type-18 cell, and enters
         // falling state 4.
         if(cellVal != 18 || below.frame < 26 || idx < 32 || idx >= 36) {
            if(cellVal != 0) {
               return;
            }
         }
         this.moveSpriteStep(actor, 0, 1, 64);
         actor.state = 4;
      } else if(actor.oldY != actor.y) {
         if(cellVal >= 90 && cellVal < 99) {
            this.consumeEntity(this.entities[entIdx], false);
         } else {
            if(cellVal < 50 || cellVal >= 60) {
               return;
            }
            this.killEntity(this.entities[entIdx]);
         }
      }
   }
   private void updateSprites() {

      Actor[] list = this.entities;

      int iPlayer = -1;

      int iAux = -1;

      for(int i = 0; i < this.entities.length; ++i) {
         try {
            if(list[i] != null) {

               Actor op;

               if((op = list[i]) == this.player) {
                  iPlayer = i;
               }

               if(op == this.companion) {
                  iAux = i;
               }

               // First pass: per-actor logic, counting finished pickups, removing finished deaths,
               // and running players, enemies and objects.
               if((op.flags & 8) <= 0) {
                  if(op.state == 6) {
                     // A finished pickup adds to the companion when flag 256 is set, otherwise to
                     // the player, and scores 50.
                     if(op.actionTimer >= op.frameCount) {
                        if((op.flags & 256) > 0) {
                           ++this.companionGifts;
                           this.companionGiftFlash = 23;
                        } else {
                           ++this.giftCount;
                           this.giftFlash = 23;
                           ++this.giftsCollected;
                        }

                        if(scoreCounting) {
                           this.levelScore += 50;
                        }

                        this.removeEntityAt(i);
                     }
                  } else {
                     if(op.state == 7 && op.frameCount == 0) {
                        op.state = 0;
                     }

                     if(op.state == 3 && (op.type < 90 || op.type >= 99)) {
                        if(op.actionTimer >= op.frameCount) {
                           this.removeEntityAt(i);
                           continue;
                        }
                     }

                     if(op.lastState != 0) {
                        op.lastState = 0;
                     }

                     // State 5 passes into lastState for one tick, which drawEntities uses for the
                     // landing offset.
                     if(op.state == 5) {
                        op.lastState = op.state;
                        op.state = 0;
                     }

                     if(op.lastState == 4) {
                        op.lastState = 0;
                     }

                     if(op.type >= 90 && op.type < 99) {
                        this.updateState(op);
                     } else if(op.type >= 50 && op.type < 60) {

                        this.moveEnemy(op);
                        this.placeSprite(op, i);
                        if(op.timer >= 0) {
                           op.timer = (int) (op.timer - frameDelta);
                        }
                     } else {

                        if(op.type == 16 || op.type == 17) {

                           op.frameCount = 4;
                           if(op.actionTimer >= op.frameCount) {

                              op.actionTimer = 0;
                              op.frameCount = 4;
                           }
                           continue;
                        }

                        if(op.type == 15) {
                           // On board type 0 only giftCount counts toward giftGoal. On other
                           // boards companionGifts also counts.
                           if(this.boardType == 0 && this.giftCount >= this.giftGoal || this.boardType != 0 && this.giftCount + this.companionGifts >= this.giftGoal) {
                              op.frameCount = 2;
                              if(op.actionTimer >= op.frameCount) {
                                 op.actionTimer = 0;
                              }
                              continue;
                           }

                           op.frameCount = 0;
                           op.actionTimer = 0;
                           continue;
                        }

                        if(op.type == 18) {
                           if(op.timer >= 0) {
                              op.timer = (int) (op.timer - frameDelta);
                           }
                           // A type-18 actor with frame 1 restarts its timer at 1500 ms when it
                           // runs out.
                           if(op.frame == 1 && op.timer < 0) {
                              op.timer = 1500;
                           }
                           continue;
                        }

                        // Falling objects check the cell below; a fall that has just ended plays
                        // track 2 and counts toward bouldersFallen.
                        if((op.flags & 2) > 0 && (op.flags & 32) == 0) {

                           this.triggerBelow(op, false);
                           if(op.state == 4) {
                              if(!op.isMoving()) {

                                 op.lastState = op.state;
                                 op.state = -1;
                                 op.state = 5;

                                 ++this.bouldersFallen;

                                 playTrackNow(2);
                              }
                              this.triggerBelow(op, true);
                           }

                           // A rolling object alternates two frames until it reaches its target
                           // column.
                           if(op.state == 2) {
                              if(op.x == op.targetX) {
                                 op.state = -1;
                              } else {

                                 ++op.actionTimer;
                                 if(op.actionTimer > 1) {
                                    op.actionTimer = 0;
                                 }
                              }
                           }
                        }
                        this.placeSprite(op, i);
                     }
                  }
               }
            }
         } catch (Exception ignored) {
         }
      }
      // Players are written last, so they overwrite anything placed in their cells.
      if(iPlayer >= 0) {
         this.placeSprite(this.player, iPlayer);
      }
      if(iAux >= 0) {
         this.placeSprite(this.companion, iAux);
      }
      int i = 0;
      while(true) {
         if(i >= list.length) {
            return;
         }

         nextEntity:
         try {
            if(list[i] != null) {
               Actor op;
               if(((op = list[i]).flags & 8) > 0) {
                  break nextEntity;
               }

               // Second pass: resting falling objects try to roll off what they stand on, then
               // check below again.
               if((op.flags & 2) > 0) {
                  if((op.flags & 32) == 0) {
                     if(op.state == 6 || op.state == 5) {
                        break nextEntity;
                     }

                     this.tryStep(op);
                     this.triggerBelow(op, true);
                  }

                  this.placeSprite(op, i);
               }
            }
         } catch (Exception ignored) {
         }

         ++i;
      }
   }
   private void rebuildGrid() {

      Actor[] list = this.entities;
      int iPlayer = -1;
      int iAux = -1;

      for(int i = 0; i < list.length; ++i) {

         Actor op;

         if((op = list[i]) != null) {
            if(op == this.player) {
               iPlayer = i;
            }

            if(op == this.companion) {
               iAux = i;
            }

            if((op.flags & 8) <= 0) {

               if(op.type >= 90 && op.type < 99) {
                  int bonusTile = 0;

                  int iOffset = 0;
                  if(op.type == 92) {
                     bonusTile = 1;
                  }

                  if(op.type == 91 && this.playerSkin != 0) {
                     iOffset = 4;
                  }

                  if(op.type == 92 && this.companionSkin != 0) {
                     iOffset = 4;
                  }

                  // Moving players drop trail points: vertical moves offset x by 32 units left and
                  // right alternately, horizontal moves do the same with y. Each point lives 1000
                  // ms.
                  if(op.isMoving()) {
                     int baseY = op.y + 64;
                     if(op.y != op.targetY) {
                        int xOff = -32;
                        if(op.actionTimer % 2 > 0) {
                           xOff = 32;
                        }

                        this.addTrailPoint(op.x + xOff, baseY, iOffset + 1, 1000, bonusTile);
                     }

                     if(op.x != op.targetX) {
                        int yOff = -32;
                        if(op.actionTimer % 2 > 0) {
                           yOff = 32;
                        }

                        this.addTrailPoint(op.x, baseY + yOff, iOffset, 1000, bonusTile);
                     }
                  }
               }

               op.update();
               if(op.state == 9 && op.actionTimer >= op.frameCount) {
                  op.state = 0;
               }

               if(op.state == 3 && (op.type < 90 || op.type >= 99)) {
                  if(op.actionTimer >= op.frameCount) {
                     this.removeEntityAt(i--);
                     continue;
                  }
               }

               // When a move ends, the departed cell is cleared; the actor then occupies both its
               // current and its target cell.
               if((op.flags & 32) == 0) {
                  if(!op.isMoving() && (op.prevX != op.x || op.prevY != op.y)) {
                     int oldX = op.prevX >> 8;
                     int oldY = op.prevY >> 8;
                     this.cellGrid[oldY][oldX] = 0;
                     op.prevX = op.x;
                     op.prevY = op.y;
                  }

                  // both the current and the target cell hold the entity index and its type
                  int tileX = op.prevX >> 8;
                  int tileY = op.prevY >> 8;
                  this.cellGrid[tileY][tileX] = i << 8 | op.type;
                  int targetTileX = op.targetX >> 8;
                  int targetTileY = op.targetY >> 8;
                  this.cellGrid[targetTileY][targetTileX] = i << 8 | op.type;
               }

               // Flag 32 is cleared once the actor stops, so it starts occupying cells again.
               if(!op.isMoving() && (op.flags & 32) > 0) {
                  op.flags &= ~0x20;
                  op.prevX = op.x;
                  op.prevY = op.y;
               }
            }
         }
      }

      if(iPlayer >= 0) {
         this.placeSprite(this.player, iPlayer);
      }

      if(iAux >= 0) {
         this.placeSprite(this.companion, iAux);
      }

   }
   private boolean followPath() {
      try {
         int _x = player.x >> 8;
         int _y = player.y >> 8;
         boolean hasPath = false;

         // A pending path is recomputed only when its last node no longer matches the requested
         // target (pathTargetX, pathTargetY). With no path, a new one is searched once the player stands still
         // away from the target.
         if(pathLength > 0 && pathCount > 0) {
            int dest = pathCount - 1;

            if (pathBuf[dest << 1] != pathTargetX || pathBuf[(dest << 1) + 1] != pathTargetY)
               hasPath = true;
         } else
            if (!player.isMoving() && (_x != pathTargetX || _y != pathTargetY))
               hasPath = true;

         // The search runs only while standing still, inside the window the camera shows. A failed
         // search drops the target.
         if(hasPath && !player.isMoving()) {
            int camX = cameraX >> 8;
            int camY = cameraY >> 8;
            if(camX < 0) camX = 0;
            if(camY < 0) camY = 0;

            updateVisibility(camX, camY);
            if(findPath(player.x >> 8, player.y >> 8, pathTargetX, pathTargetY)) {
               pathLength = pathCount;
               computePathDirs();
            } else {
               pathTargetX = _x;
               pathTargetY = _y;
            }
         }

         if(pathLength <= 0 || player.isMoving() || pathCount <= 0) {
            return false;
         }

         // The node under the player is consumed, and the next node sets the step direction.
         int currentIndex = pathCount - pathLength;
         if(_x == pathBuf[currentIndex << 1] && _y == pathBuf[(currentIndex << 1) + 1]) {
            --pathLength;
         }

         if(pathLength <= 0) {
            return false;
         }

         int targetIndex = pathCount - pathLength;
         int targetX = pathBuf[targetIndex << 1];
         int targetY = pathBuf[(targetIndex << 1) + 1];
         int dxCheck = targetX - _x;
         int dyCheck = targetY - _y;
         int speed = 64;
         if(dxCheck == 0) {
            if(dyCheck != 0) {
               // A blocked step clears the path. Vertical steps return false and horizontal ones
               // true.
               if(dyCheck < 0) {
                  if(!moveSpriteStep(player, 0, -1, speed)) {
                     pathLength = 0;
                  }
               } else if(!moveSpriteStep(player, 0, 1, speed)) {
                  pathLength = 0;
               }
            }
            return false;
         } else if(dxCheck < 0) {
            if(!moveSpriteStep(player, -1, 0, speed)) {
               pathLength = 0;
            }
         } else if(!moveSpriteStep(player, 1, 0, speed)) {
            pathLength = 0;
         }
         return true;
      } catch (Exception ex) {
         return false;
      }
   }
   private void updateState(Actor actor) {
      if(levelState == 1) {
         return;
      }

      if(actor.timer > 0){
         actor.timer -= frameDelta;
      }

      // Digging (state 1) ends when the move stops.
      if(actor.state == 1) {
         if(!actor.isMoving()) {
            actor.state = 0;
         }

         return;
      }

      // When the death animation ends the level is lost and the final pose is state 8.
      if(actor.state == 3 && actor.actionTimer >= actor.frameCount) {
         this.loseLevel();
         actor.state = 8;
      }

   }
   private boolean tryStep(Actor actor) {
      try {
         if((actor.flags & 32) > 0) {
            return false;
         }

         if(actor.isMoving()) {
            return false;
         }

         int col = actor.x >> 8;
         int row = actor.y >> 8;
         int belowRow;
         if((belowRow = row + 1) >= this.mapRows - 1) {
            return false;
         }

         // An object resting on solid class 2 or on another falling object may roll off to the
         // side.
         if((this.cellGrid[belowRow][col] & 0xff) > 10 || (this.cellGrid[belowRow][col] & 0xff) == 2) {
            int belowIdx = this.cellGrid[belowRow][col] >> 8;
            Actor below;
            if(((below = this.entities[belowIdx]).flags & 2) > 0 || (this.cellGrid[belowRow][col] & 0xff) == 2) {
               int sideCol;
               int cell;
               // It rolls left first, then right, when both the side cell and the cell below it
               // are free. An object sitting above the side cell blocks the roll.
               if((sideCol = col - 1) >= 0 && this.isFreeCell(sideCol, belowRow) && this.isFreeCell(sideCol, row)) {
                  if((cell = row - 1) >= 0 && (cell = this.cellGrid[cell][sideCol] & 0xff) > 10 && cell < 90 && cell != 18) {
                     return false;
                  } else {
                     // Rolling moves at speed 128, twice walking speed.
                     this.moveSpriteStep(actor, -1, 0, 128);
                     return true;
                  }
               } else if((sideCol = col + 1) < this.mapCols && this.isFreeCell(sideCol, belowRow) && this.isFreeCell(sideCol, row)) {
                  if((cell = row - 1) >= 0 && (cell = this.cellGrid[cell][sideCol] & 0xff) > 10 && cell < 90 && cell != 18) {
                     return false;
                  } else {
                     this.moveSpriteStep(actor, 1, 0, 128);
                     return true;
                  }
               } else {
                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } catch (Exception ex) {
         return false;
      }
   }
   private void moveEnemy(Actor p) {
      if(p.state == 3) {
         if(p.actionTimer >= p.frameCount) {
            this.removeEntityRef(p);
         }

      } else if(p.state == 10) {
         if(p.actionTimer >= p.frameCount) {
            p.state = 0;
         }

      } else {
         int playerDx = this.player.x - p.x;
         int playerDy = this.player.y - p.y;
         // Actors within three quarters of a tile are attacked when the enemy's timer has run out.
         if(Math.abs(playerDx) < 192 && Math.abs(playerDy) < 192 && p.timer < 0) {
            this.attackEntity(p, this.player);
         }

         int companionDx = this.companion.x - p.x;
         int companionDy = this.companion.y - p.y;
         if(Math.abs(companionDx) < 192 && Math.abs(companionDy) < 192 && p.timer < 0) {
            this.attackEntity(p, this.companion);
         }

         int col = p.x >> 8;
         int row = p.y >> 8;
         // An enemy sharing a cell with a type-11 object on its row is crushed.
         if((this.cellGrid[row][col] & 0xff) == 11) {
            int occupantIdx = this.cellGrid[row][col] >> 8;
            Actor obj;
            if((obj = this.entities[occupantIdx]).y >> 8 == row) {
               this.killEntity(p);
               return;
            }
         }

         // An enemy with no open neighbour waits 1000 ms.
         if(!p.isMoving() && !this.canEnter(p, col - 1, row) && !this.canEnter(p, col + 1, row) && !this.canEnter(p, col, row - 1) && !this.canEnter(p, col, row + 1)) {
            p.timer = 1000;
         }

         if(!p.isMoving() && p.timer < 0) {
            if(!this.player.isMoving()) {
               int dx = p.x - this.player.x;
               int dy = p.y - this.player.y;
               // An enemy in line and at most one tile away attacks and skips its move.
               if(dy == 0 && Math.abs(dx) <= 256 && this.attackEntity(p, this.player)) {
                  return;
               }

               if(dx == 0 && Math.abs(dy) <= 256 && this.attackEntity(p, this.player)) {
                  return;
               }
            }

            if(!this.companion.isMoving()) {
               int dx = p.x - this.companion.x;
               int dy = p.y - this.companion.y;
               if(dy == 0 && Math.abs(dx) <= 256 && this.attackEntity(p, this.companion)) {
                  return;
               }

               if(dx == 0 && Math.abs(dy) <= 256 && this.attackEntity(p, this.companion)) {
                  return;
               }
            }

            // follow the wall on the side given by turn, heading 0 up, 1 right, 2 down, 3 left
            if(p.heading == 0) {
               // turn 0 tries the right-hand turn first and turn 1 the left-hand turn; when
               // blocked the enemy goes on straight, and otherwise it reverses.
               if(p.turn == 0 && this.canEnter(p, col + 1, row)) {
                  this.moveSpriteStep(p, 1, 0, 64);
                  p.heading = 1;
                  return;
               }

               if(p.turn == 1 && this.canEnter(p, col - 1, row)) {
                  this.moveSpriteStep(p, -1, 0, 64);
                  p.heading = 3;
                  return;
               }

               if(this.canEnter(p, col, row - 1)) {
                  this.moveSpriteStep(p, 0, -1, 64);
                  return;
               }

               p.heading = 2;
            } else {
               if(p.heading == 1) {
                  if(p.turn == 0 && this.canEnter(p, col, row + 1)) {
                     this.moveSpriteStep(p, 0, 1, 64);
                     p.heading = 2;
                     return;
                  }

                  if(p.turn == 1 && this.canEnter(p, col, row - 1)) {
                     this.moveSpriteStep(p, 0, -1, 64);
                     p.heading = 0;
                     return;
                  }

                  if(this.canEnter(p, col + 1, row)) {
                     this.moveSpriteStep(p, 1, 0, 64);
                     return;
                  }

                  p.heading = 3;
                  return;
               }

               if(p.heading == 2) {
                  if(p.turn == 0 && this.canEnter(p, col - 1, row)) {
                     this.moveSpriteStep(p, -1, 0, 64);
                     p.heading = 3;
                     return;
                  }

                  if(p.turn == 1 && this.canEnter(p, col + 1, row)) {
                     this.moveSpriteStep(p, 1, 0, 64);
                     p.heading = 1;
                     return;
                  }

                  if(this.canEnter(p, col, row + 1)) {
                     this.moveSpriteStep(p, 0, 1, 64);
                     return;
                  }

                  p.heading = 0;
                  return;
               }

               if(p.heading == 3) {
                  if(p.turn == 0 && this.canEnter(p, col, row - 1)) {
                     this.moveSpriteStep(p, 0, -1, 64);
                     p.heading = 0;
                     return;
                  }

                  if(p.turn == 1 && this.canEnter(p, col, row + 1)) {
                     this.moveSpriteStep(p, 0, 1, 64);
                     p.heading = 2;
                     return;
                  }

                  if(this.canEnter(p, col - 1, row)) {
                     this.moveSpriteStep(p, -1, 0, 64);
                     return;
                  }

                  p.heading = 1;
                  return;
               }
            }
         }

      }
   }
   private void alertNotice() {
      // Nothing happens on the platform isFlyPlatform matches.
      if(!this.isFlyPlatform()) {
         if(this.gameStarted || this.noticeMedium || this.noticeSmall || this.noticeOther) {
            // Passes 36, 77 or 130 to Settings.vibrate depending on which notice flag is set, when
            // vibration is enabled; all flags are then cleared.
            int i = 36;
            if(this.noticeSmall) {
               i = 77;
            }

            if(this.noticeOther) {
               i = 130;
            }

            if(ImageLoader.vibrationEnabled) {
               try {
                  Settings.vibrate(i);
               } catch (Exception ignored) {
               }
            }

            this.noticeOther = false;
            this.noticeSmall = false;
            this.noticeMedium = false;
            this.gameStarted = false;
         }
      }

   }
}

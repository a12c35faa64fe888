import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean running;
    public static boolean isPaused;
    static int screenHeight;
    static int frameDelay;
    static final int frameInterval;
    static boolean soundLocked;
    static String statusText;
    static int screenWidth;
    static boolean isFirstRun;
    int tick;
    boolean visible = true;
    int[] counters;
    int offsetX;
    int offsetY;
    byte[][] levelTiles;
    int levelNumber;
    Image backBuffer;
    int cameraY;
    int cameraX;
    static int[] colors;
    static boolean demoMode;
    int frameCount;
    static boolean isLoading;
    static final int[] keySeqA;
    static final int[] difficultyTable;
    public static int totalScore;
    int coinCount;
    int coinGoal;
    static int levelCount;
    static int currentLevel;
    int musicTrack;
    byte[] keyStates;
    byte[][] fogLayer;
    static boolean syncNeeded = false;
    int levelTime;
    int moveCount;
    int direction;
    int gameMode;
    int bonusTimer2;
    boolean dialogFinished;
    boolean touchKeyPressed;
    static long frameMillis;
    Graphics bufferGraphics;
    public static GameCanvas instance;
    boolean isRunningLevel;
    public static byte soundMode;
    String[][] labels;
    boolean needsRepaint;
    public static byte language;
    int blinkCounter;
    int pushCount;
    int deathCount;
    boolean cursorVisible;
    int animStep2;
    int blinkCounter2;
    boolean hintShown;
    boolean hintPending;
    int pendingAction;
    int pendingAction2;
    Image[] frameImages;
    Image loadingImage1;
    Image iconImage;
    int animFrame2;
    static boolean loading;
    static int loadProgress;
    static boolean ending;
    GameScreen hud2;
    int[][] cellGrid;
    int mapRows2;
    int mapCols;
    boolean busy;
    boolean inTransition2;
    int attackTimer;
    byte boardType;
    private Random random;
    Actor[] entities;
    static boolean fading;
    boolean firstFrame;
    Actor companion;
    int exitTime;
    int mpTimer;
    int blinkTimer;
    int pushDelay;
    int idleTime;
    static boolean clearPending;
    static boolean followActive;
    static boolean clearRequested;
    int lastCode;
    int pushDir;
    boolean hasKey2;
    boolean hasMap;
    static boolean fireHeld;
    static boolean debugTrace;
    Image shotImage;
    int bufferMode;
    Image cachedImage;
    boolean disposed;
    static String[][] levelNames;
    boolean gameOverFlag;
    boolean introDone;

    /**
     * Picks one of the seven background tracks at random and starts it if the file exists.
     */
    private void playBackgroundMusic() {
        try {
            if (Settings.player != null) {
                int track;
                // nextInt() can be negative, so the remainder lies in -6..6 and Math.abs maps it
                // to 0..6; the clamp to 6 only guards that range, and the increment gives track
                // numbers 1..7.
                if ((track = Math.abs(this.random.nextInt() % 7)) > 6) {
                    track = 6;
                }
                ++track;

                // For track 3 the path is "/1-03.mid"; the single digit after "0" holds only while
                // the track number stays below 10.
                String path = "/1-0" + track + ".mid";

                // The track is only switched when the resource exists and is non-empty, so a
                // missing file leaves the current music playing.
                if (ImageLoader.instance.resourceSize(path) > 0) {
                    // The old track on channel 1 is stopped and a short pause given before the new
                    // file is started on the same channel.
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
        this.busy = false;
        loading = false;
        loadingImage1 = null;
        iconImage = null;
        frameImages = null;
    }

    /**
     * Drops the loading images and clears the ending flag.
     */
    private void clearScreenState() {
        loadingImage1 = null;
        iconImage = null;
        frameImages = null;
        ending = false;
    }

    /**
     * Advances the loading progress (capped at 100), redraws and waits a little.
     */
    private static void addScoreAndWait(int add, long millis) {
        // Progress only moves while the loading screen is shown; calls made at other times do
        // nothing.
        if (!loading) {
            return;
        }
        // With progress at 95 and add 10, the sum 105 is clamped to 100, so the bar never passes
        // full.
        loadProgress += add;
        if (loadProgress > 100) {
            loadProgress = 100;
        }
        instance.limitFrameRate();
        try {
            // One millisecond is added so that a zero wait still yields the thread to the painter.
            Thread.sleep(millis + 1L);
        } catch (Exception e) {
        }
    }

    /**
     * Turns taps on the bottom corners of the screen into soft key presses.
     */
    private void updateViewport() {
        if (hud2 == null) {
            return;
        }

        // Default bar height is one sixteenth of the screen height and each corner zone is a
        // quarter of the width; on a 240x320 screen that is 20 and 60.
        int barHeight = screenHeight >> 4;
        int leftWidth = screenWidth >> 2;
        int rightWidth = screenWidth >> 2;
        if (hud2 != null) {
            // The footer height of the screen object replaces the default when a screen object
            // exists.
            barHeight = this.hud2.footerHeight;
        }

        int minSide = screenWidth;
        if (screenHeight < screenWidth) {
            minSide = screenHeight;
        }
        // Every zone is at least a quarter of the shorter side, so on 240x320 the bar grows from
        // 20 to 60 and the zones stay 60 wide.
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
        // even on busy screens.
        if (this.isTappedIn(screenWidth - rightWidth, screenHeight - barHeight, rightWidth, barHeight)) {
            this.pendingAction = 35;
            processKey(35);
            this.pendingAction2 = -7;
            this.touchKeyPressed = true;
            resetInputFlags();
        }

        // On busy screens with id 1000 or more, except 1500, the bottom left corner is not
        // accepted.
        if (this.busy && this.hud2.screenId >= 1000 && this.hud2.screenId != 1500) {
            return;
        }

        // A tap in the bottom left corner is sent as key 53 with soft key code -6.
        if (this.isTappedIn(0, screenHeight - barHeight, leftWidth, barHeight)) {
            this.pendingAction = 53;
            processKey(53);
            this.pendingAction2 = -6;
            this.touchKeyPressed = true;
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
                // The copy is opaque: black is filled first and the source drawn over it, so
                // transparent pixels come out black.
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
        if (this.inTransition2) {
            return;
        }
        if (this.hud2.screenId == 1200) {
            // On screen 1200 a pending action of 35 turns any key into the right soft key code.
            if (this.pendingAction2 == 35) {
                key = -7;
            }
            // key sequences typed on this screen toggle hidden options
            if (!syncNeeded && frameCount >= 0) {
                if (frameCount >= 5) {
                    frameCount = -1;
                } else {
                    colors[frameCount++] = key;
                    if (matchesPattern(keySeqA, frameCount) || matchesPattern(difficultyTable, frameCount) || matchesPattern(difficultyTable, frameCount)) {
                        // A toggle fires only after the fifth matching key, and recording then
                        // ends so it fires once.
                        if (frameCount >= 5) {
                            if (matchesPattern(keySeqA, frameCount)) {
                                isLoading = !isLoading;
                                frameCount = -1;
                            } else if (matchesPattern(difficultyTable, frameCount)) {
                                demoMode = !demoMode;
                                frameCount = -1;
                            }
                        }
                    } else {
                        frameCount = -1;
                    }
                }
            }
        }
        // Keys 49 to 57 act as a keypad: the corner keys move the cursor sideways and change item
        // in one step, and also leave the transition and clear attackTimer.
        switch (key) {
            case 35:
                hud2.runPendingAction();
                break;
            case 49:
                hud2.cursorLeft();
                this.inTransition2 = false;
                this.attackTimer = 0;
                hud2.prevItem();
                return;
            case 50:
                hud2.prevItem();
                return;
            case 51:
                hud2.cursorRight();
                this.inTransition2 = false;
                this.attackTimer = 0;
                hud2.prevItem();
                return;
            case 52:
                hud2.cursorLeft();
                return;
            case 53:
                hud2.selectOption();
                return;
            case 54:
                hud2.cursorRight();
                return;
            case 55:
                hud2.cursorLeft();
                this.inTransition2 = false;
                this.attackTimer = 0;
                hud2.nextItem();
                return;
            case 56:
                hud2.nextItem();
                return;
            case 57:
                hud2.cursorRight();
                this.inTransition2 = false;
                this.attackTimer = 0;
                hud2.nextItem();
                return;
            default:
                break;
        }
    }

    private boolean canEnter(Actor actor, int x, int y) {
        // A cell packs the entity index in the bits above 8 and a collision code in the low byte;
        // for example 0x0312 is entity 3 with code 18.
        int dstTile = cellGrid[y][x];
        int dstIndex = (dstTile & 0xFF);
        int dstLayer = dstTile >> 8;
        Actor cellActor = entities[dstLayer];
        // Codes 1 to 9 always block the move.
        if (dstIndex > 0 && dstIndex < 10) { // wall
            return false;
        }
        if (dstIndex > 10) {
            // A crate cell can be entered only while the crate is moving; if it is falling towards
            // an actor below it, that actor is killed.
            if (dstIndex == 11) {
                Actor crate = entities[dstTile >> 8];
                if (!crate.isMoving()) {
                    return false;
                }
                if (crate.prevY < crate.y && crate.y < actor.y) {
                    killEntity(actor);
                }
            } else {
                // Codes 90 to 98 mark player actors and can be entered only while that actor still
                // has health.
                if (dstIndex < 90 || dstIndex >= 99) {
                    // Code 18 can be entered only once its actor frame is at least 26 and the tile
                    // value plus 3 is between 32 and 35.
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
                if (other.health <= 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Directions 1 to 4 are left, right, up and down; only sideways moves pass on the push key
     * state, so vertical moves never force a push.
     */
    private void moveEntity(Actor us, int direction, int keyBIsDown) {
        switch (direction) {
            case 1:
                moveSprite(us, -1, 0, 64, keyBIsDown);
                return;
            case 2:
                moveSprite(us, 1, 0, 64, keyBIsDown);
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
    private boolean moveSprite(Actor actor, int dx, int dy, int speed, int keyBIsDown) {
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
        // Enemy actors have types 50 to 59 and player actors 90 to 98; positions are fixed point
        // with eight fractional bits, so x >> 8 is the cell column.
        if (actor.type >= 50 && actor.type < 60) { // enemy
            if (actor.state == 3) {
                return false;
            }
            int destX = (actor.x >> 8) + dx;
            int destY = (actor.y >> 8) + dy;
            // The last column and the last row are never entered, which keeps the 3x3 fog scan and
            // target clamp inside the map.
            if (destX < 0 || destY < 0
                    || destX >= mapCols - 1 || destY >= mapRows2 - 1) {
                return false;
            }
            int destI = cellGrid[destY][destX];
            int dstTile = destI >> 8; // layer
            destI &= 0xFF; // collision
            Actor crate = entities[dstTile];

            // An enemy that walks under a crate falling within half a cell of its target is killed
            // and does not move.
            if (destI == 11 && Math.abs(crate.y - crate.targetY) < 128
                    && crate.y < crate.targetY && actor.y > crate.y) {
                try {
                    killEntity(actor);
                } catch (Exception e) {
                }
                return false;
            }

            // Codes 0 and 1 can be entered; other codes below 10 are walls.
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
            if (!actor.isMoving()
                    && actor.prevX == actor.x
                    && actor.prevY == actor.y && dy == 0) {
                // A player standing still and moving sideways gets a dust sprite registered behind
                // it further down.
                moveAnim = true;
            }

            int destX = (actor.x >> 8) + dx;
            int destY = (actor.y >> 8) + dy;
            if (destX < 0 || destY < 0
                    || destX >= mapCols - 1 || destY >= mapRows2 - 1) {
                return false;
            }

            int destI = cellGrid[destY][destX];
            int dstTile = destI >> 8; // layer
            destI &= 0xFF; // collision
            Actor crate = entities[dstTile];

            if (destI < 10 && destI != 0 && destI != 1) {
                return false;
            }

            // Type 92 uses mpTimer instead of blinkTimer for the crate rule; a negative value lets
            // crates be pushed or fall on the player.
            int mp = blinkTimer;
            if (actor.type == 92) {
                mp = mpTimer;
            }

            // Code 1 and an opened code 18 cell are taken directly by clearing the tile; other
            // codes are checked one by one below.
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
                        if ((pushDelay != 0 || this.pushDir != dx) && keyBIsDown == 0) {
                            if (pushDelay < 0 || this.pushDir != dx) {
                                pushDelay = 500;
                                this.pushDir = dx;
                            }
                            return false;
                        }
                        pushMove = true;
                        // If the crate cannot move the player still goes through with dx set to 0,
                        // so it stays in place and plays the push animation.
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
                    // A skull is triggered once; state 6 stops the sound and flag from repeating,
                    // and 0x100 marks that the companion triggered it.
                    if (crate.state != 6) {
                        crate.state = 6;
                        crate.animTime = 0;
                        crate.animSpeed = 6;
                        if (actor == companion) {
                            crate.flags |= 0x100;
                        }
                        playTrackNow(1);
                    }
                } else if (destI == 15) { // valuables
                    levelTiles[destY][destX] = clearTile(levelTiles[destY][destX]);
                    if (actor.type == 91) {
                        this.hasKey2 = true;
                    }
                    // On board type 0 only collected coins count towards the goal; on other boards
                    // exitTime is added to them.
                    if (boardType == 0) {
                        if (coinCount >= coinGoal) {
                            startCountdown(false);
                        } else {
                            this.blinkCounter2 = 23;
                        }
                    } else if (coinCount + exitTime >= coinGoal) {
                        startCountdown(false);
                    } else {
                        this.blinkCounter2 = 23;
                        this.animStep2 = 23;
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
                actor.state = 1;
                levelTiles[destY][destX] = clearTile(levelTiles[destY][destX]);
            }

            if (debugTrace) {
                if (++blinkCounter > 1) {
                    blinkCounter = 0;
                    animFrame2++;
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
                                && ty < mapRows2
                                && (fogLayer[ty][tx] & 0xff) > 0
                                && countNearbyWalls(tx, ty)) {
                            levelTiles[ty][tx] = clearTile(levelTiles[ty][tx]);
                        }
                    }
                }
            }
        } else if ((actor.flags & 2) > 0) { // spirit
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
                // A spirit moving vertically into a player consumes that player and does not move;
                // sideways it is blocked.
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

            if (dy == 0) {
                actor.animTime = 1;
                actor.state = 2;
            }
        }
        int stepX = dx << 8;
        int stepY = dy << 8;

        if (moveAnim && dx != 0) {
            // The dust sprite sits half a cell behind the actor: for dx = 1 it is drawn at x + 128
            // - 128, for dx = -1 at x + 128 - 128 with flip 1.
            int distance = -((dx << 7) + 0);
            if (dx < 0) {
                distance = (dx << 7) + 0;
            }
            int flip = 0;
            if (dx < 0) {
                flip = 1;
            }
            registerSprite(0, actor.x + 128 + distance, actor.y, flip);
        }

        if (actor.type >= 90 && actor.type < 99) {
            idleTime = 0;
            actor.animTime = 0;
            actor.animSpeed = 4;
            actor.frame = -1;

            if (actor.type == 91) {
                deathCount++;
            }

            // This branch is taken when no push was tried; the frame follows the direction of the
            // move.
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
                actor.animSpeed = 0;
                // For a failed push the sprite is placed one and a half cells back: oldDx = 1
                // gives x + 128 - 384.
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
                actor.animSpeed = 4;
            }
        } else if (actor.type >= 50 && actor.type < 60) { // enemy
            // Each enemy type has its own base frame, and the four directions add 0, 4, 8 or 12 to
            // it.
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

            actor.animTime = 0;
            actor.animSpeed = 4;
        }

        actor.moveBy(stepX, stepY, speed);

        // The target is clamped to the cells 0 through size minus 2, in fixed point.
        if (actor.targetX < 0) {
            actor.targetX = 0;
        }
        if (actor.targetY < 0) {
            actor.targetY = 0;
        }
        if (actor.targetX > (mapCols - 2 << 8)) {
            actor.targetX = (short) (mapCols - 2 << 8);
        }
        if (actor.targetY > (mapRows2 - 2 << 8)) {
            actor.targetY = (short) (mapRows2 - 2 << 8);
        }

        if (actor.type == 91) {
            setDirection(dx, dy, (byte) (pushedBefore ? 1 : 0));
        }
        return true;
    }

    private boolean moveSpriteStep(Actor actor, int dx, int dy, int speed) {
        return moveSprite(actor, dx, dy, speed, 0);
    }

    public static final void playRandomSound() {
        Settings.playMusic(Math.abs(NET_Lizard.canvas.random.nextInt() % 3));
    }

    static final String getString(int i) {
        return levelNames[language - 1][i];
    }

    private void startCountdown(boolean fast) {
        if (gameMode != 0) {
            return;
        }

        // On boards other than type 0 the countdown starts only after both hasKey2 and hasMap are
        // set.
        if (boardType != 0
                && !(boardType != 0 && this.hasKey2 && this.hasMap)) {
            return;
        }

        // The normal countdown is 3000; a fast start uses 10.
        bonusTimer2 = 3000;
        if (fast) {
            bonusTimer2 = 10;
        }
        gameMode = 2;
        this.direction = -1;
        // The direction is -1 by default and 1 when cameraY is within 1024 of the top.
        if (cameraY - 1024 < 0) {
            direction = 1;
        }
        playTrackNow(6);
    }

    /**
     * Writes the actor's index and type into both its current and its target cell.
     */
    private void placeSprite(Actor actor, int index) {
        // Actors with flag 8 and opened code 18 actors leave no mark in the grid; flag 32 also
        // skips writing.
        if ((actor.flags & 8) > 0
                || (actor.type == 18 && actor.frame >= 26)) {
            return;
        }

        int topLevel;

        if ((actor.flags & 32) == 0) {
            int rr = actor.x >> 8;
            int cc = actor.y >> 8;
            topLevel = index;
            // Both the current cell and the target cell are marked, so a moving actor blocks both
            // cells until it arrives.
            cellGrid[cc][rr] = (topLevel << 8) | actor.type;

            rr = actor.targetX >> 8;
            cc = actor.targetY >> 8;
            topLevel = index;
            cellGrid[cc][rr] = (topLevel << 8) | actor.type;
        }
    }

    private static void finishFrame() {
        if (clearRequested) {
            clearPending = false;
        }
        followActive = false;
        clearRequested = false;
        fading = true;
        if (fireHeld) {
            isFirstRun = false;
        }
    }

    private void resumeLevel(int screen) {
        this.cursorVisible = false;
        this.hud2.enterScreen(screen);
        if (soundMode != 0) {
            playRandomSound();
        }
        this.needsRepaint = true;
        this.inTransition2 = true;
        this.isRunningLevel = false;
        this.busy = true;
    }

    public final void paint(Graphics g) {
        if (disposed) {
            return;
        }

        try {
            // The buffering choice is made once on the first paint; a negative bufferMode means it
            // is not yet decided.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isFlyPlatform() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }

            if (bufferMode > 0) {
                if (shotImage == null) {
                    shotImage = Image.createImage(screenWidth, screenHeight);
                }

                if (bufferGraphics == null) {
                    bufferGraphics = shotImage.getGraphics();
                }
                // In buffered mode the frame is drawn off screen and copied in one step.
                renderFrame(bufferGraphics);
                g.drawImage(shotImage, 0, 0, 0x10 | 0x4);
                return;
            }
            renderFrame(g);
        } catch (Exception exception) {
        }
    }

    private void renderFrame(Graphics graphics) {
        drawScene2(graphics);
        finishFrame();
    }

    private void drawScene2(Graphics graphics) {
        if (Platform.paintOverlay(graphics)) {
            return;
        }

        if (MenuScreen.paintOverlay(graphics)) {
            return;
        }

        if (firstFrame) {
            drawIntroFade(graphics);
            return;
        }

        if (loading) {
            try {
                drawLevelScreenIfActive(graphics);
                return;
            } catch (Exception exception) {
                return;
            }
        }

        try {
            if (busy) {
                updateViewport();
            }
        } catch (Exception ex) {
        }

        try {
            System.currentTimeMillis();
            long startTime = 0L;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            hud2.charsDrawn = 0;
            if (this.busy) {
                this.hud2.paint(graphics);
            } else {
                render(graphics);
            }

            // Typed text grows by two characters per frame but never more than one past the
            // characters actually drawn.
            if (this.introDone == this.busy && this.hud2.textLines != null && (this.hud2.textFlags & 8) > 0) {
                this.hud2.charLimit += 2;
                if (this.hud2.charLimit - this.hud2.charsDrawn > 1) {
                    this.hud2.charLimit = this.hud2.charsDrawn + 1;
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawOptions(graphics);
            if (this.gameOverFlag) {
                int yO = (hud2.cursorImage.getHeight() >> 3);
                int yOffset = yO + (((hud2.cursorImage.getHeight() >> 1) - yO) >> 1);
                int a = (screenWidth >> 1) + (hud2.bgOffsetX >> 8);
                int b = (screenHeight >> 1) + (hud2.bgOffsetY >> 8);
                graphics.drawImage(hud2.cursorImage, a, b - yOffset, 0x10 | 0x1);
                GameScreen.smallFont.drawString(graphics, labels[0][3], a, b, 0x1 | 0x2);

                hud2.paintMarkers(graphics, -1, 3);

                // The game over overlay is drawn for one frame only and must be set again to stay.
                gameOverFlag = false;
                this.hud2.animateBackground();
            }

            if (demoMode && GameScreen.font != null) {
                int fh = GameScreen.font.getHeight() + 2;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, fh);
                GameScreen.font.drawString(graphics, "" + frameMillis, 0, 1, 0x4 | 0x10);
            }
        } catch (Exception exception2) {
        }
    }

    private void restartWithDelay(int delay) {
        this.busy = true;
        this.isRunningLevel = false;
        if (delay > 0) {
            this.hud2.enterScreen(delay);
        } else {
            this.hud2.enterScreen(700);
        }
    }

    private void restartLevel() {
        this.restartWithDelay(-1);
    }

    private void prepareLevel() {
        resumeMusic();
        playSound(this.musicTrack);
    }

    private void startTimer() {
        if (gameMode != 0) {
            return;
        }

        bonusTimer2 = 4000;
        gameMode = 1;
        this.direction = -1;
        if (cameraY - 1024 < 0) {
            direction = 1;
        }
    }

    private static void playSound(int code) {
        if (soundMode != 0 && !soundLocked) {
            Settings.playMusic(code);
        }
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
    }

    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }

    private void handleFinish() {
        if (this.cachedImage != null) {
            this.cachedImage = null;
            this.backBuffer = null;
            hud2.leaveScreen(-1, true, true);
        }

        if (this.dialogFinished) {
            resetLevel(1200, true);
            hud2.busy = true;
            return;
        }
        showText(null, false, false, false);
    }

    final void updateState() {
        if (this.pendingAction != 0 && (this.hintShown || this.hintPending)) {
            updateInput();
            this.hintShown = false;
        }

        if (this.pendingAction == 0
                || (this.lastCode != 0 && this.lastCode != this.pendingAction)) {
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

        // The push direction comes from the crate's column relative to the actor, so the push is
        // always horizontal and one cell.
        int dx = cx - (actor.x >> 8);
        int pushX;
        // The last column is never a target, as in moveSprite.
        if ((pushX = cx + dx) < 0 || pushX >= mapCols - 1) {
            return false;
        }

        if (!isFreeCell(pushX, cy)) {
            return false;
        }

        moveSpriteStep(crate, dx, 0, speed);
        return true;
    }
}

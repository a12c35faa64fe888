import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean started;
    GameLevel session;
    public static boolean running;
    static int screenHeight;
    static int tickCount;
    static boolean soundLocked;
    static boolean isFirstRun;
    int mode;
    boolean dirty = true;
    int[] spriteFrames;
    int bombCount;
    int cameraY2;
    int frameIndex;
    byte[][] levelTiles;
    int animTimer;
    int viewHeight;
    int viewWidth;
    int cameraX;
    int cameraY;
    static boolean isLoading;
    static int[] difficultyTable;
    int coinCount;
    int coinGoal;
    static int bonusTimer;
    static int levelIndex;
    byte[] keyStates;
    byte[] prevKeyStates;
    int hintTimer;
    static long frameDelta;
    int dragOffsetX;
    int dragOffsetY;
    int[] levelStarts;
    int cursorIndex;
    int comboCount;
    int bonusScore;
    int animFrame;
    int ammo;
    int blinkTick;
    String[][] textTable;
    int nextLevel;
    int alertTimer;
    int barSlot2;
    int fadeDirection;
    int fadeStep;
    boolean dialogOpen;
    int direction;
    int gameMode;
    int flashTimer;
    int bonusTimer2;
    boolean levelCleared;
    boolean dialogFinished;
    int pathLength;
    int targetCameraX;
    int bannerHeight;
    boolean bossDefeated;
    boolean autoPlay;
    public static byte difficulty;
    boolean isRunningLevel;
    byte modeFlag;
    public static byte soundMode;
    public static byte musicLevel;
    public static byte displayMode;
    boolean scrollActive;
    int totalScore;
    int bestScore;
    static int frameTime;
    boolean paused;
    Image[][] tileImages;
    byte[] gfxDust;
    int frameIndexA;
    int shakeCount;
    int shakeLimit;
    int shakeDelay;
    int anim;
    int flashCount;
    int flashLimit;
    int flashDelay;
    int chainCount;
    int animClock;
    boolean hasKey;
    int animStep2;
    int blinkCounter2;
    int nextState;
    boolean[] keyPressed;
    static int maxTimer;
    int animFrame2;
    int elapsedTime;
    int invulnTimer;
    int fireTimer;
    static byte gameMode2;
    GameScreen hud;
    boolean busy;
    byte dirXCode;
    byte boardType;
    static int spriteCount;
    int hpShown;
    static boolean fading;
    boolean autoScroll;
    int stepCount;
    Actor player;
    int animCounterB;
    int exitTime;
    int mpTimer;
    int attackTimer2;
    int flickerTimer;
    static int[] spriteSlots;
    int blinkTimer;
    int moveTimer;
    int dropTimer;
    int idleTime;
    int lastX;
    int lastY;
    int frameTime2;
    int[] entityTable;
    int entityStride;
    static boolean clearPending;
    static boolean followActive;
    static boolean clearRequested;
    int facingDir;
    byte actionType;
    boolean hasPartner;
    boolean partnerReady;
    boolean hasKey2;
    boolean keyCollected;
    boolean gotItem;
    boolean flagA;
    boolean flagB;
    boolean flagC;
    boolean flagD;
    boolean flagE;
    boolean flagF;
    static boolean fireHeld;
    static byte lastLevel;
    static boolean debugTrace;
    boolean flagG;
    boolean fatigued;
    static int scrollOffset;
    static long lastInputTime;
    boolean hasBonus;
    boolean hasWeapon;
    int hours;
    int minutes;
    static long tapStartTime;
    static long tapEndTime;
    int seconds;
    static int[] levelTimeLimits;
    int scoreCounter;
    int platformCache;
    int alphaSupport;
    int dialogPortrait;
    boolean gameOverFlag;
    static int pointerX;
    static int pressX;
    static int pointerY;
    static int pressY;

    /**
     * Track ids at or above maxTimer are ignored unless forced. A forced call always plays track
     * maxTimer, whatever id was passed.
     */
    public static final void playTrack(int trackId, boolean force) {
        if (!force && trackId >= maxTimer) return;
        if (soundLocked || soundMode == 0) {
            return;
        }
        Settings.play(( force ? maxTimer : trackId ));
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

    /**
     * Slots are 8 ints wide here. Index 2 holds the current frame and is negative when the slot is
     * free, so a busy slot is left as it is.
     */
    private void registerSprite(int id, int lx, int ly, int type) {
        if (tileImages == null) return;
        if (gfxDust == null) return;
        int off = id << 3;
        if (spriteSlots[(off + 2)] >= 0) {
            return;
        }
        spriteSlots[(off + 0)] = lx;
        spriteSlots[(off + 1)] = ly;
        spriteSlots[(off + 2)] = 0;
        // The frame count is derived from gfxDust in records of 7 bytes, e.g. 70 bytes gives 10
        // frames.
        spriteSlots[(off + 3)] = gfxDust.length / 7;
        spriteSlots[(off + 4)] = type;
    }

    public final void startGame(int id) {
        bonusTimer = id;
        autoPlay = false;
        startLevel(false, id);
        stepCount = 0;
        scoreCounter = 0;
        moveTimer = 3;
        hpShown = 3;
        attackTimer2 = 3;
        busy = false;
        isRunningLevel = true;
    }

    final void stopSession() {
        if (session != null) {
            session.close();
            loadLevel(-1);
            animTimer = 0;
        }
    }

    /**
     * alphaSupport is tri-state: below 0 means not yet probed, 0 means no, 1 means yes. Any
     * failure during the probe leaves it at 0.
     */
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
            // A 127/255 fill over white should blend to about half intensity, so a blue channel
            // between 97 and 159 is taken as working alpha.
            BaseCanvas.drawAlphaRect(g, 0, 0, 1, 1, 0, 127);
            int pixels[] = new int[1];
            i.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            int c = (pixels[0] & 0xff);
            if (c > 96 && c < 160) {
                alphaSupport = 1;
            }
            if (alphaSupport > 0) {
                // Even if blending works, a display with two or fewer alpha levels is treated as
                // lacking alpha.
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

    /**
     * Uses the same tri-state cache as alphaSupport. A missing property or an exception reads as
     * false.
     */
    private boolean isFlyPlatform() {
        if (platformCache >= 0) {
            if (platformCache > 0) {
                return true;
            }
            return false;
        }
        platformCache = 0;
        try {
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

    static final boolean isPressedIn(int x, int y, int w, int h) {
        if (!isFirstRun) return false;
        if (pointerX < x) return false;
        if (pointerX >= (x + w)) return false;
        if (pointerY < y) return false;
        if (pointerY >= (y + h)) return false;
        return true;

    }
    /**
     * A tap needs press and release inside the box, at most 10 pixels of travel on each axis, and
     * at most 410 ms between press and release.
     */
    static final boolean isTappedIn(int x, int y, int w, int h) {
        if (!clearRequested) return false;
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
     * Unlike a tap, a hold tests only the press point, so the finger may have moved out of the box
     * since.
     */
    static final boolean isHeldIn(int x, int y, int w, int h) {
        if (!isFirstRun) return false;
        if (!followActive) return false;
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

    /**
     * Splits milliseconds into h:m:s, e.g. 3,725,000 ms gives 1:02:05, shown as "01:02:05". The
     * hour part is left out when it is zero.
     */
    final String formatElapsed(int timer, boolean timeMicro) {
        seconds = ( timer / 1000 );
        minutes = seconds / 60;
        hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;
        return formatTime(minutes, seconds, hours);
    }

    static void resetInputFlags() {
        isFirstRun = fading = fireHeld = followActive = clearRequested = clearPending = false;
    }

    /**
     * p is a press, r a release and d a drag. A drag with no touch active counts as a new press,
     * so a press event that went missing still records a start point.
     */
    private static final void handlePointer(int x, int y, boolean p, boolean r, boolean d) {
        if (p || d) {
            if (!clearPending) {
                p = true;
            }
            clearPending = true;
            pointerX = x;
            // pointerY includes scrollOffset, and the offset is shifted so the result stays within
            // 0..screenHeight-1. Example: screenHeight 320 and y+offset 330 lower the offset by
            // 11, giving pointerY 319.
            pointerY = ( y + scrollOffset );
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
                isFirstRun = true;
                fading = false;
                fireHeld = false;
                followActive = true;
            }
            if (p) {
                pressX = pointerX;
                pressY = pointerY;
                tapStartTime = System.currentTimeMillis();
            }
        }
        // On release, a gesture already marked as fading is dropped, and no fire is raised.
        if (r) {
            clearRequested = true;
            tapEndTime = System.currentTimeMillis();
            if (fading) {
                isFirstRun = false;
                return;
            }
            fireHeld = true;
        }
    }

    private void enterDialog() {
        if (session == null) {
            return;
        }
        if (animTimer <= 0) {
            return;
        }
        // animTimer acts as a connection phase: 1 waits for discovery to end, 2 waits for the
        // link. Any other positive value does nothing.
        switch (animTimer) {
            default:
                return;
            case 1:
                if (session.discovering) {
                    return;
                }
                animTimer = 0;
                // If discovery found a remote device, this side connects to it as client.
                // Otherwise it falls back to level 4.
                if (session.remoteDevice != null) {
                    connectToServer();
                    return;
                }
                loadLevel(4);
                return;
            case 2:
                if (!session.connected) {
                    return;
                }
                loadLevel(7);
                boardType = 1;
                modeFlag = 1;
                animTimer = 0;
                // With gameMode2 at 0 this side opens a HUD screen instead of uploading the
                // record.
                if (gameMode2 == 0) {
                    hud.enterScreen(450);
                    return;
                }
                break;
        }
        // upload the ghost record in 32-byte chunks, each prefixed by the total length
        byte ghost[] = Loader.loadResource("dedmorozx2_mp");
        // Each packet is 34 bytes: two little-endian length bytes (low byte first) carrying the
        // total record size, then up to 32 data bytes. A 70-byte record goes out as chunks of 32,
        // 32 and 6.
        if (ghost != null) {
            byte buf[] = new byte[34];
            int pos = 0;
            buf[0] = (byte) (ghost.length & 0xff);
            buf[1] = (byte) ((ghost.length >> 8) & 0xff);
            while (pos < ghost.length) {
                try {
                    int sz = 32;
                    // The last chunk is shortened to the bytes left. The buffer is reused, so
                    // bytes past sz still hold the previous chunk's data.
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
            // Level entry runs only after every chunk has been sent. A missing resource skips both
            // the upload and the level entry.
            enterLevel(true, 0, null, false, false);
        }
    }

    private void handleKey(int key) {
        switch (key) {
            default:
                break;
            case 35:
                stopSession();
                break;
        }
    }

    private void updateCamera(Actor sp, boolean snap) {
        // Targets put the actor at the view centre; the +127 offset is applied to both axes, so
        // the same bias holds for x and y.
        int tx = ( sp.x - ( viewWidth >> 1 ) + 127 );
        int ty = ( sp.y - ( viewHeight >> 1 ) + 127 );
        // Lead step is 1/16 of the gap between target and lead point, e.g. a gap of 320 gives
        // (320*16)>>8 = 20, clamped to ±192 per frame.
        int dx = ( ( tx - targetCameraX ) * 16 ) >> 8;
        int dy = ( ( ty - bannerHeight ) * 16 ) >> 8;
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
        // Snapping sets both the lead point and the camera to the target, so no easing is visible
        // on the first frame or after a jump.
        if (snap) {
            targetCameraX = tx;
            bannerHeight = ty;
        } else {
            targetCameraX += dx;
            bannerHeight += dy;
        }
        if (snap) {
            cameraX = tx;
            cameraY = ty;
        } else {
            // The camera aims past the target by eight lead steps, then closes half the remaining
            // distance each frame ((d*128)>>8 = d/2).
            tx += ( dx << 3 );
            ty += ( dy << 3 );
            cameraX += ( ( ( tx - cameraX ) * 128 ) >> 8 );
            cameraY += ( ( ( ty - cameraY ) * 128 ) >> 8 );
        }
        // Clamping runs last so neither easing nor snapping can leave the view outside the level.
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
        if (player.hitTimer > 500) {
            return;
        }
        dirXCode = 0;
        actionType = 0;
        if (paused) {
            return;
        }
        // Movement only happens in gameMode 0 while the player is not in state 3 and flag bit 8 is
        // clear. Held direction keys take priority over path following, and a key press clears the
        // remaining path.
        if (gameMode == 0 && player.state != 3 && ( player.flags & 8 ) <= 0) {
            if (dropTimer > 0) {
                // frameDelta is a long, so the compound subtraction narrows back to int.
                dropTimer -= frameDelta;
                if (dropTimer < 0) {
                    dropTimer = 0;
                }
            }
            if (dropTimer < 0) {
                facingDir = 0;
            }
            if (keyPressed[17]) {
                facingDir = -1;
                moveSpriteStep(player, -1, 0, 64);
                lastX = player.posX >> 8;
                lastY = player.posY >> 8;
                pathLength = 0;
                return;
            }
            if (keyPressed[19]) {
                facingDir = 1;
                moveSpriteStep(player, 1, 0, 64);
                lastX = player.posX >> 8;
                lastY = player.posY >> 8;
                pathLength = 0;
                return;
            }
            if (keyPressed[15]) {
                moveSpriteStep(player, 0, -1, 64);
                lastX = player.posX >> 8;
                lastY = player.posY >> 8;
                pathLength = 0;
                return;
            }
            if (keyPressed[21]) {
                moveSpriteStep(player, 0, 1, 64);
                lastX = player.posX >> 8;
                lastY = player.posY >> 8;
                pathLength = 0;
                return;
            }
            if (followPath()) {
                return;
            }
            dropTimer = -1;
            return;
        }
        return;
    }

    /**
     * This walks slots with a stride of 4, while registerSprite uses 8. A slot is freed (frame set
     * to -1) once its frame passes its frame count.
     */
    private static void tickSprites() {
        for (int i = 0; i < spriteCount; i++) {
            int ptr = ( i << 2 );
            if (spriteSlots[(ptr + 2)] >= 0) {
                spriteSlots[(ptr + 2)]++;
                if (spriteSlots[(ptr + 2)] > spriteSlots[(ptr + 3)]) {
                    spriteSlots[(ptr + 2)] = -1;
                }
            }
        }
    }

    /**
     * Each level block starts with a count, followed by 4-int records whose index 3 is a
     * countdown. When a record expires it is removed, and both i and ptr step back so the record
     * shifted into its place is not skipped.
     */
    private void tickPickups(int lvl) {
        int base = lvl * entityStride;
        int count = entityTable[base];
        int ptr = base + 1;
        for (int i = 0; i < count; i++) {
            if (entityTable[(ptr + 3)] >= 0) {
                entityTable[(ptr + 3)] -= frameDelta;
                if (entityTable[(ptr + 3)] < 0) {
                    removeEvent(lvl, i);
                    i--;
                    ptr -= 4;
                }
            }
            ptr += 4;
        }
    }

    private void tickAnimations() {
        anim++;
        if (anim > 3) {
            anim = 0;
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

    /**
     * Nothing advances while scrolling is inactive, not even the elapsed time.
     */
    private void updateGame() {
        if (!scrollActive) {
            return;
        }
        if (cameraY2 != frameIndex) {
            // The second camera coordinate moves toward frameIndex by bombCount/8 per frame and
            // never overshoots it.
            int spd = bombCount >> 3;
            if (cameraY2 < frameIndex) {
                cameraY2 += spd;
                if (cameraY2 > frameIndex) {
                    cameraY2 = frameIndex;
                }
            }
            if (cameraY2 > frameIndex) {
                cameraY2 -= spd;
                if (cameraY2 < frameIndex) {
                    cameraY2 = frameIndex;
                }
            }
        }
        if (autoScroll) {
            frameIndex = 0;
        } else if (animClock > 10000 && chainCount > 10) {
            frameIndex = bombCount;
        }
        if (blinkTimer >= 0) {
            flickerTimer++;
            blinkTimer -= 77;
        }
        if (mpTimer >= 0) {
            animCounterB++;
            mpTimer -= 77;
        }
        if (idleTime > 5000) {
            frameTime2 += frameDelta;
            // After 5 s idle, the player frame cycles 44, 45, 47, 45 every 500 ms.
            if (frameTime2 > 500) {
                int img = 44;
                if (player.frame == 44) {
                    img = 45;
                } else if (player.frame == 45) {
                    img = 47;
                } else if (player.frame == 47) {
                    img = 45;
                }
                player.frame = (byte) img;
                frameTime2 = 0;
            }
        }
        if (bonusTimer2 > 0) {
            bonusTimer2 -= frameDelta;
            if (bonusTimer2 <= 0) {
                // When the end timer runs out, play pauses for the summary text only on difficulty
                // 1 in local play without autoplay. Otherwise the results screen opens at once.
                paused = difficulty == 1 && boardType == 0 && !autoPlay;
                if (gameMode == 2) {
                    playTrackNow(3);
                    updateScore();
                    if (!paused) {
                        hud.enterScreen(850);
                        busy = true;
                        isRunningLevel = false;
                        return;
                    }
                    flashTimer = 0;
                    dialogPortrait = -1;
                    showText(null, false, true, false);
                } else {
                    if (gameMode == 1) {
                        playTrackNow(4);
                        paused = false;
                        if (hpShown >= 1 && attackTimer2 >= 1) {
                            return;
                        }
                        hud.enterScreen(850);
                        busy = true;
                        isRunningLevel = false;
                        return;
                    }
                    hud.enterScreen(850);
                    busy = true;
                    isRunningLevel = false;
                }
                return;
            }
        }
        if (hintTimer >= 0) {
            hintTimer -= frameDelta;
        }
        if (hintTimer < 0) {
            hintTimer = 1500;
        }
        if (!paused) {
            hasPartner = true;
            if (alertTimer > 0) {
                alertTimer--;
            }
            if (barSlot2 > 0) {
                barSlot2--;
            }
            // In linked play, the simulation only advances once the partner is ready.
            if (( partnerReady && boardType != 0 ) || boardType == 0) {
                if (fireTimer > 0) {
                    fireTimer--;
                }
                if (blinkCounter2 > 0) {
                    blinkCounter2--;
                }
                if (invulnTimer > 0) {
                    invulnTimer--;
                }
                if (animStep2 > 0) {
                    animStep2--;
                }
                rebuildGrid();
                updateSprites();
                tickAnimations();
                tickSprites();
                tickPickups(0);
                if (boardType != 0) {
                    tickPickups(1);
                    if (coinCount + exitTime >= coinGoal && gameMode == 0) {
                        hasKey2 = true;
                        startCountdown(false);
                    }
                }
                if (bonusTimer2 > 0) {
                    cameraY += ( 16 * direction );
                } else if (autoScroll) {
                    clampCamera();
                } else {
                    updateCamera(player, false);
                }
                if (!player.isMoving()) {
                    idleTime += frameDelta;
                } else {
                    idleTime = 0;
                    frameTime2 = 0;
                }
            }
        } else {
            checkActions();
            hud.updateSlide();
            hud.handleDrag(false);
            if (!hud.slideActive) {
                handleFinish();
            }
        }
        clampCamera();
        elapsedTime += frameTime;
    }

    private void pollInput() {
        if (session == null) {
            return;
        }
        if (boardType == 0) {
            return;
        }
        boolean ok = session.connected;
        int i;
        // Both key buffers are zeroed before every exchange, so a failed or missing receive leaves
        // command code 0 in keyStates[0].
        for (i = 0; i < prevKeyStates.length; i++) {
            prevKeyStates[i] = 0;
        }
        for (i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
        }
        if (session.connected) {
            gameOverFlag = false;
            lastInputTime = System.currentTimeMillis();
            // The side with modeFlag set sends first and the other receives first. The two peers
            // must be in opposite modes, or both would block on the same step.
            if (modeFlag != 0) {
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
            // Each exchange is padded to at least 47 ms, e.g. a 30 ms round trip sleeps a further
            // 17 ms, so both sides advance at a steady pace.
            long ih = System.currentTimeMillis() - lastInputTime;
            lastInputTime = -1;
            if (ih < 47) {
                try {
                    Thread.sleep(( 47 - ih ));
                } catch (Exception ex) {
                }
            }
            // keyStates[0] carries a single command code from the peer (20, 30, 40, 50, 60, 70,
            // 100). Only one of them can act per exchange.
            if (ok) {
                if (keyStates[0] == 20) {
                    fatigued = false;
                    if (gameMode == 0) {
                        levelCleared = true;
                        startLevel(false, levelIndex);
                    }
                }
                if (keyStates[0] == 70) {
                    flagG = false;
                }
                if (keyStates[0] == 30) {
                    startCountdown(false);
                }
                if (keyStates[0] == 40) {
                    if (!busy) {
                        hud.ensureCursorImage();
                        gameOverFlag = true;
                    }
                }
                if (keyStates[0] == 50) {
                    flagB = true;
                }
                if (keyStates[0] == 60) {
                    flagD = true;
                }
                if (keyStates[0] == 100) {
                    gotItem = true;
                }
            }
        }
        // These level changes are checked even when the link failed this frame, so flags already
        // set still advance or restart the level.
        if (flagA && flagB && coinCount + exitTime >= coinGoal) {
            enterLevel(false, ( levelIndex + 1 ), null, true, false);
            return;
        }
        if (fatigued || ( flagC && flagD )) {
            fatigued = false;
            enterLevel(false, levelIndex, null, true, true);
            return;
        }
        if (modeFlag != 0) {
            if (!hasBonus && gotItem && keyCollected) {
                scrollActive = true;
                isRunningLevel = true;
                resetRound();
                keyCollected = hasBonus = true;
            }
        } else if (keyCollected && gotItem && hasWeapon && !hasBonus) {
            scrollActive = true;
            isRunningLevel = true;
            resetRound();
            hasBonus = true;
        }
        // A failed exchange resets the level unless the dialog has already finished.
        if (!ok) {
            if (!dialogFinished) {
                resetLevel(200, false);
            }
        }
    }

    private void checkActions() {
        if (hud.pressedItem >= 0) {
            hud.pressTicks++;
            if (hud.pressTicks >= 3) {
                hud.pressTicks = 0;
                hud.pressedItem = -1;
            }
        } else if (hud.pendingAction > 0) {
            if (hud.pendingAction == 1) {
                nextState = 53;
                pressKey(53);
                bossDefeated = true;
                return;
            }
            if (hud.pendingAction == 2) {
                nextState = 35;
                pressKey(35);
                bossDefeated = true;
                return;
            }
        }
    }

    private void updateScore() {
        if (isLoading) {
            return;
        }
        if (!debugTrace) {
            return;
        }
        if (animFrame2 < 0) {
            animFrame2 = 0;
        }
        lastLevel = (byte) ( levelIndex + 1 );
        try {
            // The default time budget is 12 minutes. Otherwise it is three times the per-level
            // limit.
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
                // The bonus is 2*rem/1000, i.e. 2 points per remaining second, e.g. 30,000 ms left
                // gives 60. The long cast keeps bt*rem from overflowing int.
                b = ( int )( ( long )( bt * 2 ) * rem / bt / 1000L );
            }
            animFrame2 += b;
        } catch (Exception ex) {
        }
        totalScore += animFrame2;
        // The total is capped at 65535 before it is stored as a record.
        if (totalScore > 65535) {
            totalScore = 65535;
        }
        insertRecord(new StringBuffer().append(hud.texts[12][0]).append(( levelIndex + 1 )).toString(), 0, totalScore);
    }

    private void verifyInput() {
        if (session == null) {
            return;
        }
        if (boardType == 0) {
            return;
        }
        boolean ok = session.connected;
        if (session.connected) {
            // Same send/receive order rule as the per-frame exchange: the modeFlag side sends
            // first.
            if (modeFlag != 0) {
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
                if (hasKey && hud.popupText == null) {
                    hud.setPopupText(hud.texts[21][1]);
                }
                // The side without modeFlag first marks flagE and returns. The level starts on a
                // later exchange, once flagE and flagF are both set.
                if (modeFlag == 0 && flagF && !flagE) {
                    flagE = true;
                    return;
                }
                if (flagE && flagF) {
                    busy = false;
                    startLevel(false, hud.pendingRow);
                    return;
                }
            }
        }
        if (!ok) {
            resetLevel(200, true);
        }
    }

    final void saveSettings() {
        hud.setRowState(300, 302, displayMode);
        hud.setRowState(300, 304, difficulty);
        hud.setRowState(300, 305, soundMode);
        hud.setRowState(300, 306, musicLevel);
        loadSettings();
    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    boolean gradientMessage;
    public static boolean soundEnabled;
    static int screenHeight;
    static int frameCounter;
    static String levelName;
    static String appName;
    static int screenWidth;
    boolean running = true;
    int[] keyBuffer;
    int cameraY2;
    int frameIndex;
    byte[][] levelTiles;
    int messageKind;
    int messageTimer;
    String[] messageLines;
    Image backButtonImage;
    Image[] messageIcons;
    int messageTick;
    int messageSlide;
    int messageIconY;
    int viewRows;
    int viewHeight;
    int viewCols;
    int viewWidth;
    int cameraX;
    int cameraY;
    int tileHeight;
    int tileWidth;
    int coinCount;
    int coinGoal;
    byte[][] fogLayer;
    static long frameDelta;
    int bandHeight;
    int blinkTick;
    int alertTimer;
    int barAnim1;
    boolean bossDefeated;
    public static byte gameState;
    BitmapFont font;
    Image backImage;
    int groundHeight;
    int buttonPhase;
    boolean paused;
    Image[] borderImages;
    byte[] borderData;
    Image bandImage;
    Image[][] particleImages;
    byte[] particleData;
    Image[] entityImages;
    byte[] entityData;
    Image[] frameImagesE;
    byte[] frameDataF;
    Image[] itemImages;
    byte[] itemData;
    Image[] barFrameImages;
    byte[] barData;
    Image[] digitImages;
    byte[] digitData;
    boolean noBg;
    boolean gameOver;
    int chainCount;
    int animClock;
    int blinkCounter2;
    int nextState;
    int animFrame2;
    int displayScore;
    GameScreen hud;
    int mapRows2;
    int mapCols;
    boolean busy;
    byte boardType;
    static int particleCount;
    int hpShown;
    boolean autoScroll;
    int prevY;
    int prevX;
    Actor player;
    int fireLevel;
    Actor companion;
    int exitTime;
    int mpTimer;
    int companionDir;
    static int[] particles;
    int blinkTimer;
    int[] entityTable;
    int entityStride;
    static boolean followActive;
    static boolean clearPending;
    boolean keyLock;
    boolean pointerLock;
    int lastHp;
    int targetOffset;
    int currentOffset;
    static boolean debugTrace;
    int offsetX;
    int offsetY;
    int scoreBase;
    public static boolean canRun = false;
    boolean introDone;
    int originX;
    int originY;
    static int pointerX;
    static int pointerY;

    private void drawMessage(Graphics graphics) {
        if (messageLines != null) {
            // The box height is the line count times the font line height, plus 3 px of padding
            // above and below.
            int boxHeight = messageLines.length * font.lineHeight() + 6;
            int lineY = 3;
            graphics.setClip(0, 0, screenWidth, boxHeight);
            if (gradientMessage) {
                fillShaded(graphics, 0, 0, screenWidth, boxHeight, -1, 128);
            } else {
                graphics.setColor(10066329);
                graphics.fillRect(0, 0, screenWidth, boxHeight);
            }
            for (int i = 0; i < messageLines.length; i++) {
                font.drawString(graphics, messageLines[i], 3, lineY, 20);
                lineY += font.lineHeight();
            }
        }
        if (messageIcons == null) {
            return;
        }
        // Kinds 4 and 7 show a fixed icon regardless of the timer: frame 1 for kind 4 and frame 0
        // for kind 7. Other kinds blink only while messageTimer is positive.
        if (messageTimer > 0 || messageKind == 4 || messageKind == 7) {
            if (messageKind != 4 && messageKind != 7) {
                if (messageTimer > 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The icon alternates between its two frames every 4 ticks, so messageIcons
                    // must hold at least two images.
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
            // Scanning starts one tile before the camera's tile and clamps at zero, so that
            // borders drawn by a tile just off-screen to the left or top can still reach into
            // view.
            int startCol = (camX >> 8) - 1;
            int startRow = (camY >> 8) - 1;
            if (startCol < 0) {
                startCol = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            // The scan runs a few tiles past the visible width and height so that edge sprites
            // from partly visible tiles are still drawn. The end is then clamped to the last map
            // index. The loops use a strict less-than, so the final clamped row and column are not
            // scanned.
            int endCol = startCol + viewCols + 3;
            int endRow = startRow + viewRows + 4;
            if (endCol >= mapCols) {
                endCol = mapCols - 1;
            }
            if (endRow >= mapRows2) {
                endRow = mapRows2 - 1;
            }
            // Camera positions are in 1/256 tile units; multiplying by tile size shifted left 8
            // and shifting right 16 turns them into pixels. With tileWidth 16 and cameraX 512 (two
            // tiles), baseX is -32 plus the origin and shake offsets.
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            // Frame heights and widths of the border sprites are read once per call. Top borders
            // are shifted up by their own height and left borders left by their width, so each
            // border sits outside the tile it belongs to.
            int topHeightA = frameInfo(borderData, 0, 3);
            int topHeightB = frameInfo(borderData, 1, 3);
            int leftWidthA = frameInfo(borderData, 4, 2);
            int leftWidthB = frameInfo(borderData, 5, 2);
            try {
                for (int row = startRow; row < endRow; row++) {
                    for (int col = startCol; col < endCol; col++) {
                        int tile = tiles[row][col] & 0xff;
                        // Only tiles in [minTile, maxTile) with a nonzero value are scanned. A
                        // border is drawn only where such a tile is 29..32 and the neighbour is
                        // 21..23 (frames 0, 2 and 4) or 26..28 (frames 1, 3 and 5).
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
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void drawBand(Graphics graphics, int x, int y, int width) {
        int offset = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The clip is saved and restored so that the band's narrower clip does not leak into later
        // drawing. Tiling starts at x and repeats by image width until the full width is covered.
        graphics.setClip(x, y, width, bandHeight);
        if (bandImage != null) {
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
        if (particleImages != null && particleData != null) {
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            for (int i = 0; i < particleCount; i++) {
                // Each particle takes 8 ints: x, y, frame+1, and at index 4 the image set. A
                // stored frame of 0 marks an empty slot and is skipped.
                int base = i << 3;
                int frame = particles[base + 2] - 1;
                if (frame >= 0) {
                    // Particle x is offset by 128 (half a tile) and y by 192 (three quarters of a
                    // tile) in 1/256 units, so the sprite, drawn with anchor 3 (centre), lands at
                    // the tile centre horizontally and lower down vertically.
                    int px = (particles[base] + 128) * (tileWidth << 8) >> 16;
                    int py = (particles[base + 1] + 192) * (tileHeight << 8) >> 16;
                    GameScreen.drawSprite(graphics, particleImages[particles[base + 4]], particleData, px + baseX, py + baseY, frame, 3);
                }
            }
            return;
        }
    }

    private void drawEntities(Graphics graphics, int layer) {
        if (entityImages != null && entityData != null) {
            int baseX = (-(cameraX * (tileWidth << 8)) >> 16) + originX + offsetX;
            int baseY = (-(cameraY * (tileHeight << 8)) >> 16) + originY + offsetY;
            // Each layer's block in entityTable starts with a count followed by 4 ints per entity:
            // x, y, base frame, and a value compared with 500. entityStride must be at least 1 + 4
            // times the largest count.
            int start = entityStride * layer;
            int count = entityTable[start];
            int index = start + 1;
            int n = 0;
            while (n < count) {
                int entX = entityTable[index + 0];
                int entY = entityTable[index + 1];
                // Entities are culled to one tile (256 units) beyond the top and left of the view.
                // Entity positions are their top-left corner, so that margin keeps partly visible
                // ones.
                if (entX >= cameraX - 256 && entX <= cameraX + viewWidth && entY >= cameraY - 256 && entY <= cameraY + viewHeight) {
                    int px = (entX + 127) * (tileWidth << 8) >> 16;
                    int py = (entY + 127) * (tileHeight << 8) >> 16;
                    int variant = 0;
                    // The frame is shifted by 2 when the fourth field is below 500, or for every
                    // entity after the first four.
                    if (entityTable[index + 3] < 500 || n > 3) {
                        variant = 2;
                    }
                    GameScreen.drawSprite(graphics, entityImages, entityData, px + baseX, py + baseY, entityTable[index + 2] + variant, 3);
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
            // Only digits and '/' are handled. Any other character makes parseInt throw
            // NumberFormatException. Each glyph advances by its own frame width, so the spacing is
            // proportional.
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

        if (drawMainMenu(graphics)) {
            return;
        }

        hud.charsDrawn = 0;

        // While busy or paused, the item-2 button slides right by its width plus a quarter plus
        // one, which moves it fully off-screen. Further down, currentOffset chases this target at
        // a quarter of the width per frame.
        if (busy || paused) {
            targetOffset = frameInfo(itemData, 2, 2);
            targetOffset += (targetOffset >> 2) + 1;
        } else {
            targetOffset = 0;
        }

        if ((canRun) && (!busy) && (!paused)) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The touch areas are enlarged to 1.5 times the sprite size and never smaller than a
            // quarter of the shorter screen side. With a 240x320 screen, that minimum is 60 px.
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
            // The enlarged hit box is centred on the sprite drawn later at width minus sprite
            // width minus a quarter of the width. The height uses screenHeight - 1 the same way.
            int imgX = screenWidth - frameInfo(itemData, 2, 2) - ((imgW - frameInfo(itemData, 2, 2)) >> 1) - (frameInfo(itemData, 2, 2) >> 2);
            int imgY = screenHeight - 1 - frameInfo(itemData, 2, 3) - ((imgH - frameInfo(itemData, 2, 3)) >> 1) - (frameInfo(itemData, 2, 3) >> 2);
            pointerLock = false;
            if ((isPressedIn(imgX, imgY, imgW, imgH))
                    && (!busy)) {
                pointerLock = true;
            }
            if (isTappedIn(imgX, imgY, imgW, imgH)) {
                resetInputFlags();
                nextState = 35;
                pressKey(35);
                bossDefeated = true;
            }
            int imgW2 = frameInfo(itemData, 0, 2);
            int imgH2 = frameInfo(itemData, 0, 3);
            imgX = (imgW2 >> 1) + (imgW2 >> 2);
            imgY = screenHeight - ((imgH2 >> 1) + (imgH2 >> 2));
            keyLock = false;

            imgW = imgW2 * 3 >> 1;
            imgH = imgH2 * 3 >> 1;
            // The item-0 touch area is centred on the point where that sprite is drawn with anchor
            // 3, and is never smaller than 64x64 px.
            if (imgW < 64) {
                imgW = 64;
            }
            if (imgH < 64) {
                imgH = 64;
            }
            if ((isPressedIn(imgX - (imgW >> 1), imgY - (imgH >> 1), imgW,
                    imgH)) && (!busy)) {
                keyLock = true;
            }
            if ((isTappedIn(imgX - (imgW >> 1), imgY - (imgH >> 1), imgW, imgH))
                    && (!busy)) {
                keyLock = true;
                nextState = 42;
                pressKey(42);
                bossDefeated = true;
            }
        }

        if (autoScroll) {
            if (followActive) {
                // When clearPending is set, the previous pointer is reset to the current one so
                // that the first drag frame moves nothing. prevX holds the last pointerY and prevY
                // the last pointerX, so the names are crossed.
                if (clearPending) {
                    prevX = pointerY;
                    prevY = pointerX;
                }
                int moveY = -(pointerY - prevX);
                prevX = pointerY;
                int moveX = -(pointerX - prevY);
                prevY = pointerX;

                // A drag of one pixel moves the camera by 16 units, which is 1/16 of a tile.
                cameraX += (moveX << 4);
                cameraY += (moveY << 4);
            }

            clampCamera();
        }

        drawTileMapRange(graphics, levelTiles, 0, 75);
        drawTileMap(graphics, fogLayer);
        drawEntities(graphics, 0);

        if (boardType != 0) {
            drawEntities(graphics, 1);
        }

        drawPath(graphics);
        drawObjects(graphics);

        if (boardType == 0) {
            drawActor(graphics, player, true, blinkTimer, fireLevel);
        } else {
            drawActor(graphics, player, true, blinkTimer, fireLevel);
            drawActor(graphics, companion, false, mpTimer, companionDir);
        }

        drawSprites(graphics);
        drawHud(graphics);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int sp1 = frameInfo(itemData, 2, 2);
        int sp2 = frameInfo(itemData, 2, 3);
        int sp1x = screenWidth - sp1 + currentOffset - (sp1 >> 2);
        int sp1y = screenHeight - 1 - sp2 - (sp2 >> 2);
        GameScreen.drawSprite(graphics, itemImages, itemData, sp1x, sp1y, 2, 20);

        if ((!paused) && (canRun)) {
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

        // The typewriter text reveals at most one character beyond what the HUD drew this frame,
        // so charLimit cannot run ahead of the text.
        if (introDone == busy && hud.textLines != null && (hud.textFlags & 8) > 0) {
            hud.charLimit++;
            if (hud.charLimit - hud.charsDrawn > 1) {
                hud.charLimit = hud.charsDrawn + 1;
            }
        }
    }

    private void drawHud(Graphics graphics) {
        if (this.backImage != null) {
            int imageWidth = this.backImage.getWidth();
            // The background scrolls horizontally in proportion to camera progress across the
            // scrollable map width. It is divided by (mapCols << 8) minus viewWidth, which must
            // not be zero. The image is drawn twice, side by side, to cover the wrap.
            int x = imageWidth * this.cameraX / ((this.mapCols << 8) - this.viewWidth);
            int scrolled = this.cameraY * this.tileHeight >> 8;
            int y;
            // The background sits directly above the map top in screen space. Once it has scrolled
            // fully off, y is forced to minus height minus one so that the visibility test fails.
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

        if ((this.barFrameImages[1] != null) && (!this.noBg)) {
            int tb_w = frameInfo(this.barData, 8, 2);
            for (int n3 = 0; n3 < this.screenWidth; n3 += tb_w) {
                GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, n3, 0, 8, 20);
            }
        }

        if ((this.boardType == 0) && (!this.gameOver)) {
            int icon_y = frameInfo(this.barData, 6, 2);
            // The three HP icons are each spaced by their width plus a quarter of it. The gauge
            // starts half an icon after the last one and ends half a digit before the coin
            // counter.
            int cw = icon_y * 3 + (icon_y >> 2) * 3;
            String str1 = "" + this.coinCount;
            String str2 = "/" + this.coinGoal;
            int str1y = frameInfo(this.digitData, 10, 3);
            int ch = str1y;
            int str2y = ch;
            // The counter position is fixed from the width of "00/00", so it does not shift as the
            // digits change. The "/goal" part follows immediately after the current count's own
            // width.
            int str1w = textWidth("00/00");
            int str3w = textWidth(str1);
            int str1x = this.screenWidth - str1w - (str1w >> 3);
            int str2x = str1x + str3w;
            // While blinkCounter2 is positive, the count is hidden on 2 of every 4 values, which
            // makes it blink.
            if (this.blinkCounter2 <= 0 || this.blinkCounter2 % 4 > 1) {
                drawDigits(graphics, str1, str1x, str1y - (str1y >> 1));
            }
            drawDigits(graphics, str2, str2x, str2y - (str2y >> 1));
            int barStartX = cw + (icon_y >> 1);
            int gaugeWidth = (str1x - (textWidth("0") >> 1)) - barStartX;
            int i = icon_y;
            for (int j = 0; j < 3; j++) {
                if (j < this.hpShown) {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 6, 3);
                } else if (this.blinkTimer >= 0 && this.blinkTimer % 500 > 250 && j == this.hpShown) {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 6, 3);
                } else {
                    GameScreen.drawSprite(graphics, this.barFrameImages, this.barData, i, ch, 7, 3);
                }
                i += icon_y + (icon_y >> 2);
            }
            int barWidth = 0;
            // With a zero goal the bar stays empty, which avoids dividing by zero.
            if (this.coinGoal > 0) {
                barWidth = gaugeWidth * this.coinCount / this.coinGoal;
            }
            int barHeight = frameInfo(this.barData, 2, 3);
            int barY = ch;
            int barY2 = barY - (barHeight >> 1);
            // Any change in coinCount restarts the 3-step bar alert, and the full-bar animation
            // resets unless the goal has been met.
            if (this.coinCount != this.lastHp) {
                this.alertTimer = 3;
            }
            if (this.coinCount != this.coinGoal) {
                this.barAnim1 = 0;
            }
            this.barAnim1 = drawTiledBar(graphics, barStartX, barY2, gaugeWidth, barWidth, this.alertTimer, this.coinCount == this.coinGoal, this.barAnim1);
            this.lastHp = this.coinCount;
        } else {
            int sc1 = this.screenWidth - (this.backButtonImage.getWidth() + (this.backButtonImage.getWidth() >> 1));
            int gap = sc1 - (sc1 >> 4);
            int pw1 = gap >> 1;
            if (this.gameOver) {
                this.fireLevel = 0;
                this.companionDir = 1;
            }
            try {
                drawStatRow(graphics, 0, pw1, 0);
                drawStatRow(graphics, (sc1 - pw1) - 1, pw1, 1);
            } catch (Exception e) {
            }
        }
        int h2 = frameInfo(this.digitData, 10, 3);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The blinking exit hint shows 4 of every 8 frames once the goal is reached. On boards
        // other than type 0, exitTime counts toward the goal.
        if ((!this.paused) && (!this.busy) && ((this.boardType == 0 && this.coinCount >= this.coinGoal) || (this.boardType != 0 && this.coinCount + this.exitTime >= this.coinGoal))) {
            if (this.blinkTick % 8 > 3) {
                int sw = frameInfo(this.itemData, 2, 2);
                int sx = this.screenWidth - sw - (sw >> 2);
                int sh2 = frameInfo(this.itemData, 1, 3);
                int sx2 = sx + (sw >> 1);
                int sh3 = frameInfo(this.itemData, 2, 3) * 3 / 2;
                int sh4 = frameInfo(this.itemData, 2, 3);
                int sy3 = this.screenHeight - 1 - sh4 - ((sh4 - sh3) >> 1) - (sh4 >> 2);
                int sy4 = sy3 - (sh4 >> 1) - (sh4 >> 2) - (sh2 >> 1);
                GameScreen.drawSprite(graphics, this.itemImages, this.itemData, sx2, sy4, 1, 3);
            }
            this.blinkTick++;
            if (this.blinkTick > 7) {
                this.blinkTick = 0;
            }
        }
        if (this.frameImagesE != null && this.frameImagesE[1] != null) {
            int sbarY = this.screenHeight;
            int sideHeight = sbarY - (h2 * 3 + (h2 >> 1));
            int sbarY4 = h2 * 3 >> 1;
            if (this.boardType != 0 || this.gameOver) {
                sbarY4 = (h2 * 2) + (h2 >> 1);
            }
            graphics.setColor(0);
            // The directional pad is drawn and polled only while playing, while auto-scrolling, or
            // while cameraY2 differs from frameIndex.
            if ((gameState != 2 || this.busy) && !this.autoScroll && this.cameraY2 == this.frameIndex) {
            } else {
                this.animClock = (int) (this.animClock + frameDelta);
                try {
                    int bw1 = frameInfo(this.frameDataF, 10, 3);
                    int x8 = (0 * this.cameraY2);
                    int y8 = (-1 * this.cameraY2);
                    int sideW = 0;
                    // A pressed key leaves a positive value in keyBuffer, which nudges that arrow
                    // 2 px in its direction for one frame. The entry is then cleared, so the nudge
                    // lasts only one frame.
                    if (this.keyBuffer[0] > 0) {
                        sideW = 2;
                        this.keyBuffer[0] = 0;
                    }
                    drawFrameSetD(graphics, (this.screenWidth >> 1) + x8, sbarY4 + bw1 + y8 - sideW, 10, 3);
                    int h6 = bw1 << 2;
                    // The screen is split into tap zones: top for 50, bottom for 56, and left and
                    // right side strips for 52 and 54. They are ignored while another on-screen
                    // button is held, so a tap on that button does not also steer. Each manual
                    // steer counts toward chainCount unless auto-scrolling.
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, 0, this.screenWidth, sbarY4 + (h6 >> 1))) && (!this.busy)) {
                        this.nextState = 50;
                        pressKey(50);
                        this.bossDefeated = true;
                        if (!this.autoScroll) {
                            this.chainCount++;
                        }
                    }
                    int bw3 = frameInfo(this.frameDataF, 9, 2);
                    bw1 = frameInfo(this.frameDataF, 9, 3);
                    x8 = (0 * this.cameraY2);
                    y8 = (1 * this.cameraY2);
                    sideW = 0;
                    if (this.keyBuffer[3] > 0) {
                        sideW = 2;
                        this.keyBuffer[3] = 0;
                    }
                    drawFrameSetD(graphics, (this.screenWidth >> 1) + x8, sbarY - bw1 + y8 + sideW, 9, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, sbarY - h6, this.screenWidth, h6)) && (!this.busy)) {
                        this.nextState = 56;
                        pressKey(56);
                        this.bossDefeated = true;
                        if (!this.autoScroll) {
                            this.chainCount++;
                        }
                    }
                    int h123 = (bw3 << 1);
                    bw1 = frameInfo(this.frameDataF, 8, 2);
                    x8 = (-1 * this.cameraY2);
                    y8 = (0 * this.cameraY2);
                    int h3 = 0;
                    if (this.keyBuffer[1] > 0) {
                        h3 = 2;
                        this.keyBuffer[1] = 0;
                    }
                    drawFrameSetD(graphics, bw1 + x8 - h3, sbarY4 + (sideHeight >> 1) + y8, 8, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(0, sbarY4 + h6, h123, sbarY - h6 - (sbarY4 + h6))) && (!this.busy)) {
                        this.nextState = 52;
                        pressKey(52);
                        this.bossDefeated = true;
                        if (!this.autoScroll) {
                            this.chainCount++;
                        }
                    }
                    bw1 = frameInfo(this.frameDataF, 7, 2);
                    x8 = (1 * this.cameraY2);
                    y8 = (0 * this.cameraY2);
                    h3 = 0;
                    if (this.keyBuffer[2] > 0) {
                        h3 = 2;
                        this.keyBuffer[2] = 0;
                    }
                    drawFrameSetD(graphics, (this.screenWidth - bw1) + x8 + h3, sbarY4 + (sideHeight >> 1) + y8, 7, 3);
                    if ((!this.pointerLock) && (!this.keyLock) && (isPressedIn(this.screenWidth - h123, sbarY4 + h6, h123, sbarY - h6 - (sbarY4 + h6))) && (!this.busy)) {
                        this.nextState = 54;
                        pressKey(54);
                        this.bossDefeated = true;
                        if (!this.autoScroll) {
                            this.chainCount++;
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

        if (debugTrace) {
            drawDigits(graphics, "" + (scoreBase + displayScore), h2 >> 1,
                    (h2 * 3 >> 1) + (h2 >> 2));
            // The displayed score rolls up toward animFrame2 by 1/16 of the gap per frame, or by 2
            // when the gap is under 16, and is clamped at the target.
            if (displayScore < animFrame2) {
                int shift = (animFrame2 - displayScore) >> 4;
                if (shift == 0) {
                    shift = 2;
                }
                displayScore += shift;
                if (displayScore > animFrame2) {
                    displayScore = animFrame2;
                }
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布
public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean dirty;
    public static boolean sharedFlag;
    static int screenHeight;
    static int sharedCounter;
    static int SHARED_CONSTANT;
    static int screenWidth;
    boolean enabled = true;
    Image backBuffer;
    int viewRows;
    int viewHeight;
    int viewCols;
    int viewWidth;
    int cameraX;
    int cameraY;
    int tileHeight;
    int tileWidth;
    static int[] sharedTable;
    static int level;
    int optionY;
    int auxCount;
    int fadeX;
    int auxValue;
    boolean running;
    public static GameCanvas instance;
    BitmapFont font;
    public static byte sharedMode;
    String[][] score;
    int auxIndex;
    boolean desc;
    Image[] borderTiles;
    byte[] borderData;
    Image[] coreObjImages;
    byte[] coreObjData;
    Image barImage;
    Image portraitImage;
    Image centerIcon;
    Image[] decoImages;
    byte[] decoData;
    Image[] exitImages;
    byte[] exitData;
    byte[] frameDataD;
    Image[] bannerImages;
    byte[] bannerData;
    Image[] barFrameImages;
    byte[] barData;
    Image[] objImages;
    byte[] objData;
    Image[] bombImages;
    byte[] bombData;
    Image[] coinImages;
    byte[] coinData;
    int state;
    Image[] loadedFrames;
    Image decoImage;
    Image progressImage;
    int backgroundColor;
    int loadFrame;
    static int loadPercent;
    static boolean loadingVisible;
    Image fadeImage;
    int progressValue;
    int progressWidth;
    Image progressLabel;
    String promptText;
    Image popupImage;
    int popState;
    int popTopY;
    int popEndY;
    int popY;
    int blinkCounter;
    int introStep;
    int slideOffset;
    int slideSpeed;
    GameScreen hud;
    int mapRows;
    int mapCols;
    boolean busy;
    Actor[] entities;
    int offsetX;
    int offsetY;
    Image cachedImage;
    int selection;
    int rightIndex;
    int originX;
    int originY;

    private int drawTiledBar(Graphics g, int x, int y,
                             int width, int value, int build, boolean canGrow, int growth) {
        int preClipX = g.getClipX();
        int preClipY = g.getClipY();
        int preClipW = g.getClipWidth();
        int preClipH = g.getClipHeight();
        // Clip rectangles are replaced several times below; the caller's clip is saved here and
        // restored just before returning, so drawing the bar never changes the clip seen by later
        // painting.
        int barHeight = readBarValue(barData, 2, 3);
        g.setClip(x, y, width, barHeight);
        int endCapW = readBarValue(barData, 0, 2);
        int endX = x + width - endCapW;
        int drawX = x;
        int startCapW = readBarValue(barData, 1, 2);
        GameScreen.drawSprite(g, barFrameImages, barData, drawX, y, 1, 20);
        drawX += startCapW;
        int tileExtentW = readBarValue(barData, 2, 2);
        g.setClip(drawX, y, endX - drawX, barHeight);
        // The middle tile is repeated until it reaches the end cap; the clip set just above cuts
        // off the last tile where it would overlap the cap.
        for (; drawX < endX; drawX += tileExtentW) {
            GameScreen.drawSprite(g, barFrameImages, barData, drawX, y, 2, 20);
        }
        // The end cap at endX lies outside the tiling clip, so the clip is reset to the full
        // screen before it is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, endX, y, 0, 20);
        int fillX = x;
        int fillStartW = readBarValue(barData, 4, 2);
        int fillWidth = value;
        // The fill width is capped at width minus the end cap. With width 100, end cap 8 and value
        // 120, the fill clip is 92 wide.
        if (value > width - endCapW) {
            fillWidth = width - endCapW;
        }
        g.setClip(fillX, y, fillWidth, barHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, fillX, y, 4, 20);
        int fillTileW = readBarValue(barData, 5, 2);
        // The fill tiles run to x + value, not to the capped width; the clip set above still
        // limits what shows.
        for (int tileX = fillX + fillStartW; tileX < x + value; tileX += fillTileW) {
            GameScreen.drawSprite(g, barFrameImages, barData, tileX, y, 5, 20);
        }
        // The frame-3 overlay is clipped to the raw value, so it only appears once the value
        // reaches endX.
        g.setClip(x, y, value, barHeight);
        GameScreen.drawSprite(g, barFrameImages, barData, endX, y, 3, 20);
        if (build > 0 && borderTiles != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Frame 0 + (2 - (build - 1)) maps build 1, 2 and 3 to frames 2, 1 and 0; a larger
            // build gives a negative frame index.
            GameScreen.drawSprite(g, borderTiles, borderData,
                    x + value, y + (barHeight >> 1), 0 + (2 - (build - 1)), 6);
        }
        int result = 0;
        // The returned value is the incremented growth counter, which the caller keeps and passes
        // back next frame to animate the marker. When canGrow is false the result is always 0.
        if (canGrow) {
            if (borderTiles != null && borderData != null) {
                int growthTileIdx = growth;
                g.setClip(x, 0, width, screenHeight);
                int halfTileW = readBarValue(borderData, 3, 2) >> 1;
                int markerX;
                // the marker wraps back to the bar's start once it runs past the end
                if ((markerX = x + growthTileIdx / 3 * halfTileW) > x + width) {
                    markerX = x;
                    growth = 0;
                    growthTileIdx = 0;
                }
                // Any exception from drawing the marker is swallowed, so a bad frame index only
                // skips the marker and the clip is still restored.
                try {
                    GameScreen.drawSprite(g, borderTiles, borderData, markerX, y + (barHeight >> 1), 3 + growthTileIdx % 3, 6);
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
        // Both bars are lifted by a quarter of their height, so their bottom edge sits bgH/4 below
        // yOffset.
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
        // A selection of 0 belongs to the top bar: it shows the plain icon there. Any other
        // selection draws a translucent panel over the icon instead.
        if (selection == 0) {
            if (centerIcon != null) {
                g.drawImage(centerIcon, 0 + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, 20);
            }
            return;
        }
        drawPanel(g, 0 + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, iconW, iconH, 0, 96);
    }

    private void drawBottomBar(Graphics g, int yOffset) {
        if (rightIndex >= 0) {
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
            // The right bar highlights only when selection equals rightIndex; a negative
            // rightIndex hides the bar completely.
            if (selection == rightIndex) {
                if (centerIcon != null) {
                    g.drawImage(centerIcon, bgX + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, 20);
                }
                return;
            }
            drawPanel(g, bgX + (bgW - iconW >> 1), yOffset - bgH + (bgH - iconH >> 1) + lift, iconW, iconH, 0, 96);
        }
    }

    private boolean drawMainMenu(Graphics g) {
        if (cachedImage == null) {
            return false;
        }
        // A tap anywhere on the screen sends key 35 unless busy is set; state and running are
        // updated along with the key press.
        if (isTappedIn(0, 0, screenWidth, screenHeight) && !busy) {
            GameCanvas current = instance;
            state = 35;
            current.pressKey(35);
            running = true;
            resetInputFlags();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(cachedImage, screenWidth >> 1, screenHeight >> 1, 3);
        cachedImage.getHeight();
        // Unary minus is evaluated before >>, so this is (imageWidth - textDrawY) / 2 plus the
        // image's left edge. The text is centred inside the centred image.
        int textX = (cachedImage.getWidth() - hud.textDrawY >> 1) + ((screenWidth >> 1) - (cachedImage.getWidth() >> 1));
        GameScreen.activeFont = GameScreen.font;
        hud.paintInfo(g, textX, 0, screenWidth, screenHeight);
        if (backBuffer != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int halfH = backBuffer.getHeight() >> 1;
            int frameW = backBuffer.getWidth();
            // The top and bottom halves of backBuffer act as frame strips; the second call shifts
            // the source by -halfH so it shows the lower half.
            GameScreen.drawAligned(g, backBuffer, screenWidth >> 1, 0, 17, frameW, halfH, 0, 0);
            GameScreen.drawAligned(g, backBuffer, screenWidth >> 1, screenHeight, 33, frameW, halfH, 0, -halfH);
            // Both arrows sit a quarter of halfH from their screen edge: halfH/2 - halfH/4 from
            // the top, and the mirror of that from the bottom.
            int upY = (halfH >> 1) - (halfH >> 2);
            int downY = screenHeight - (halfH >> 1) + (halfH >> 2);
            int arrowW = hud.arrowTile.getWidth();
            int arrowHalfH = hud.arrowTile.getHeight() >> 1;
            int arrowH = arrowHalfH << 1;
            int centerX = screenWidth >> 1;
            GameScreen.drawAligned(g, hud.arrowTile, centerX, upY, 3, arrowW, arrowHalfH, 0, 0);
            // Pressing the upper band (down to half an arrow below upY) sends key 50; pressing the
            // band from half an arrow above downY to the screen bottom sends key 56.
            if (isPressedIn(0, 0, screenWidth, upY + (arrowH >> 1))) {
                state = 50;
                pressKey(50);
                running = true;
            }
            GameScreen.drawAligned(g, hud.arrowTile, centerX, downY, 3, arrowW, arrowHalfH, 0, -arrowHalfH);
            if (isPressedIn(0, downY - (arrowH >> 1),
                    screenWidth,
                    screenHeight - (downY - (arrowH >> 1)))) {
                state = 56;
                pressKey(56);
                running = true;
            }
        }
        if (!busy) {
            hud.paintMarkers(g, -1, 2);
        }
        return true;
    }

    private void drawLevelScreenIfActive(Graphics g) {
        if (!loadingVisible) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawLevelInfo(g);
    }

    private void drawLevelInfo(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        BitmapFont labelFont = GameScreen.font;
        // With none of the loading images present, the screen falls back to three centred text
        // lines: percentage, level number, and level name.
        if (decoImage == null && progressImage == null && loadedFrames == null) {
            int centerY = screenHeight >> 1;
            int lineH = labelFont.getLineHeight() + 2;
            // The width is measured with the placeholder "000", so the left edge stays fixed while
            // the percentage changes from 0 to 100.
            int labelW = labelFont.measureWidth(new StringBuffer().append(score[1][0]).append("000").append(score[1][1]).toString());
            labelFont.drawText(g, new StringBuffer().append(score[1][0]).append(loadPercent).append(score[1][1]).toString(),
                    (screenWidth >> 1) - (labelW >> 1), centerY - lineH, 6);
            labelFont.drawText(g, new StringBuffer().append(score[0][0]).append(level + 1).toString(), screenWidth >> 1, centerY, 3);
            labelFont.drawText(g, hud.levelNames[0][level], screenWidth >> 1, centerY + lineH, 3);
            return;
        }
        int textBlockH = labelFont.getLineHeight() * 3;
        int textY = screenHeight - (textBlockH >> 1);
        int imageBottom = 0;
        if (decoImage == null && progressImage == null && loadedFrames == null) {
            textY = screenHeight >> 1;
        }
        // In landscape the text goes beside the image rather than below it, so no vertical space
        // is reserved for it.
        if (screenWidth > screenHeight) {
            textBlockH = 0;
        }
        if (decoImage != null) {
            // >> binds looser than -, so the image is vertically centred in the space above the
            // text block, and imageBottom is that image's bottom edge.
            imageBottom = screenHeight - textBlockH - (screenHeight - textBlockH - decoImage.getHeight() >> 1);
        } else if (progressImage != null) {
            imageBottom = screenHeight - textBlockH - (screenHeight - textBlockH - progressImage.getHeight() >> 1);
        }
        // At 100 percent, two finished frames alternate on every paint, because loadFrame wraps
        // from 1 back to 0.
        if (loadPercent == 100 && loadedFrames != null) {
            if (loadedFrames != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(loadedFrames[loadFrame], screenWidth >> 1, imageBottom, 33);
                loadFrame++;
                if (loadFrame > 1) {
                    loadFrame = 0;
                }
            }
        } else {
            if (decoImage != null) {
                g.drawImage(decoImage, screenWidth >> 1, imageBottom, 33);
            }
            if (progressImage != null) {
                // reveal the progress image from the bottom up in proportion to the percentage
                g.setClip(0, imageBottom - progressImage.getHeight() * loadPercent / 100, screenWidth, screenHeight);
                g.drawImage(progressImage, screenWidth >> 1, imageBottom, 33);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int labelW = labelFont.measureWidth(new StringBuffer().append(score[1][0]).append("000").append(score[1][1]).toString());
        if (screenWidth > screenHeight) {
            labelFont.measureWidth(new StringBuffer().append("000").append(score[1][1]).toString());
            int midY = screenHeight >> 1;
            int leftX = screenWidth >> 2;
            int rightX = screenWidth - (screenWidth >> 2);
            if (decoImage != null) {
                // The labels go in the middle of the margin left and right of the deco image, then
                // are pushed back in so they are not cut off at the screen edges.
                leftX = (screenWidth >> 1) - (decoImage.getWidth() >> 1) >> 1;
                rightX = screenWidth - leftX;
            }
            int leftW = labelFont.measureWidth(score[0][0]);
            if (leftX - (leftW >> 1) < 0) {
                leftX = (leftW >> 1) + 1;
            }
            int rightW = labelFont.measureWidth(score[1][0]);
            if (rightX + (rightW >> 1) > screenWidth) {
                rightX = screenWidth - ((rightW >> 1) + 1);
            }
            // The level label is drawn without its last two characters.
            labelFont.drawStringEx(g, score[0][0], 0,
                    score[0][0].length() - 2,
                    leftX, midY - 2, 33);
            labelFont.drawText(g, new StringBuffer()
                            .append("").append(level + 1).toString(),
                    leftX, midY + 2, 17);
            labelFont.drawText(g, score[1][0], rightX, midY - 2, 33);
            labelFont.drawText(g, new StringBuffer()
                            .append("").append(loadPercent)
                            .append(score[1][1]).toString(),
                    rightX, midY + 2, 17);
            return;
        }
        labelFont.drawText(g, new StringBuffer()
                        .append(score[1][0]).append(loadPercent)
                        .append(score[1][1]).toString(),
                (screenWidth >> 1) - (labelW >> 1), textY - 2, 36);
        labelFont.drawText(g, new StringBuffer()
                        .append(score[0][0]).append(level + 1).toString(),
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
                if (slideOffset != 0) {
                    // slideOffset and fadeX count down by slideSpeed every frame and stop at 0;
                    // later steps wait until both reach 0.
                    slideOffset -= slideSpeed;
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                    }
                }
                if (fadeX != 0) {
                    fadeX -= slideSpeed;
                    if (fadeX <= 0) {
                        fadeX = 0;
                    }
                }
                if (introStep <= 4) {
                    int col = 0;
                    if (introStep == 2) {
                        // The overlay alpha scales with the remaining offset against
                        // screenHeight/16. With screenHeight 320 and slideOffset 10, col is
                        // 255*10/20 = 127.
                        col = 255 * slideOffset / (screenHeight >> 4);
                    }
                    if (introStep == 4) {
                        col = 255 * fadeX / (screenHeight >> 4);
                    }
                    if (dirty) {
                        drawPanel(g, (screenWidth >> 1) - (fadeImage.getWidth() >> 1),
                                (screenHeight >> 1) - (fadeImage.getHeight() >> 1) + slideOffset,
                                fadeImage.getWidth(), fadeImage.getHeight(), 0, col);
                    }
                }
                if (progressLabel != null) {
                    if (introStep < 4 && slideOffset == 0 && fadeX == 0) {
                        int barY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                        g.drawImage(progressLabel, screenWidth - progressLabel.getWidth() >> 1,
                                barY - (progressLabel.getHeight() << 1), 6);
                        g.setColor(0xFFFFFF);
                        // progressValue is fixed point with 8 fraction bits. It grows by 1/32 of
                        // the full width each frame, so the bar fills in 32 frames and then moves
                        // introStep on.
                        if (progressValue >= progressWidth << 8) {
                            introStep++;
                            progressValue = progressWidth << 8;
                        }
                        g.fillRect((screenWidth >> 1) - (progressWidth >> 1), barY,
                                progressValue >> 8, 2);
                        progressValue += progressWidth << 8 >> 5;
                    }
                } else if (introStep < 3 && slideOffset == 0 && fadeX == 0) {
                    introStep++;
                }
            }
            if (popupImage != null && fadeX == 0) {
                g.drawImage(popupImage, screenWidth >> 1, popY, 17);
                int step = popupImage.getHeight() >> 2;
                // The popup first rises by a quarter of its height per frame until popTopY, then
                // drops one pixel faster per frame until popEndY; popState stays at 2 after that.
                if (popState == 0) {
                    if (popY > popTopY) {
                        popY -= step;
                        if (popY <= popTopY) {
                            popY = popTopY;
                            popState++;
                        }
                    }
                } else if (popState == 1) {
                    step++;
                    if (popY < popEndY) {
                        popY += step;
                        if (popY >= popEndY) {
                            popY = popEndY;
                            popState++;
                        }
                    }
                }
                if (popupImage != null && popY == popEndY && popState > 0 && blinkCounter >= 0) {
                    // blinkCounter steps by 32 and is drawn only above 128. After passing 256 it
                    // is reduced by 256, which gives a repeating show-and-hide cycle for the
                    // prompt.
                    blinkCounter += 32;
                    if (blinkCounter > 128) {
                        int dh = font.getLineHeight() + (font.getLineHeight() >> 1);
                        if (dirty) {
                            drawPanel(g, 0, (screenHeight >> 1) - (dh >> 1),
                                    screenWidth, dh, 0, 128);
                        } else {
                            g.setColor(4473924);
                            g.fillRect(0, (screenHeight >> 1) - (dh >> 1),
                                    screenWidth, dh);
                        }
                        GameScreen.font.drawText(g, promptText,
                                screenWidth >> 1, screenHeight >> 1, 3);
                        if (blinkCounter > 256) {
                            blinkCounter -= 256;
                        }
                    }
                    // Once the popup has settled, any tap sends key 53 to continue.
                    if (isTappedIn(0, 0, screenWidth, screenHeight)) {
                        pressKey(53);
                        running = true;
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawTileMapRange(Graphics g, byte[][] tiles, int minType, int maxType) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // cameraX and cameraY are in tile units with 8 fraction bits. Drawing starts one tile
        // before the camera and runs a few tiles past the view, so partly visible edge tiles still
        // appear.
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
        // The limit is clamped to mapCols - 1, and the loop is exclusive, so the last map column
        // and row are never drawn.
        if (visibleColumns >= mapCols) {
            visibleColumns = mapCols - 1;
        }
        if (visibleRows >= mapRows) {
            visibleRows = mapRows - 1;
        }
        // Camera position times tile size in the same 8-bit fixed point gives a pixel offset after
        // >> 16. With cameraX 512 and tileWidth 16, camDx = -32.
        int camDx = -(cameraX * (tileWidth << 8)) >> 16;
        int camDy = -(cameraY * (tileHeight << 8)) >> 16;
        int cdx = camDx + originX + offsetX;
        int cdy = camDy + originY + offsetY;
        try {
            for (int y = startMapRowIdx; y < visibleRows; y++) {
                for (int x = startMapColIdx; x < visibleColumns; x++) {
                    int tile;
                    // A tile value of 0 means empty; other values are treated as unsigned,
                    // filtered to [minType, maxType), and drawn as frame value - 1.
                    if ((tile = tiles[y][x] & 0xFF) > 0 && tile >= minType && tile < maxType) {
                        drawFrameSetB(g, x * tileWidth + cdx, y * tileHeight + cdy, tile - 1, 20);
                    }
                }
            }
        } catch (Exception e) {
        }
        drawTileLayer(g, tiles, minType, maxType);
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
                        // Frame 1 is drawn as frame 47 instead once optionY exceeds 750; entity
                        // kind 18 does the same when its life exceeds 750.
                        if (--tile == 1 && optionY > 750) {
                            tile = 47;
                        }
                        GameScreen.drawSprite(g, objImages, objData, x * tileWidth + cdx, y * tileHeight + cdy, tile, 20);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void drawEntities(Graphics g) {
        int camDx = -(cameraX * (tileWidth << 8)) >> 16;
        int camDy = -(cameraY * (tileHeight << 8)) >> 16;
        int cdx = camDx + originX + offsetX;
        int cdy = camDy + originY + offsetY;
        for (int i = 0; i < entities.length; i++) {
            Actor m;
            // An entity is skipped when flag bit 8 is set, when its kind is from 90 to 98, or when
            // it lies outside the view with one tile (256) of margin to the top and left.
            if (entities[i] != null
                    && ((m = entities[i]).flags & 8) <= 0
                    && (m.kind < 90 || m.kind >= 99)
                    && m.x >= cameraX - 256
                    && m.x <= cameraX + viewWidth
                    && m.y >= cameraY - 256
                    && m.y <= cameraY + viewHeight) {
                // The fixed-point position is turned into pixels, and half a tile is added so
                // sprites drawn with anchor 3 are centred in their tile.
                int boxX = (m.x * tileWidth >> 8) + (tileWidth >> 1);
                int boxY = (m.y * tileHeight >> 8) + (tileHeight >> 1);
                int mFrame = m.frame & 0xFF;
                switch (m.kind) {
                    case 11: {
                        int offset = 0;
                        // vx values 4 and 5 shift the coin down by 2 and 1 pixels.
                        if (m.vx == 4) {
                            offset = 2;
                        }
                        if (m.vx == 5) {
                            offset = 1;
                        }
                        GameScreen.drawSprite(g, coinImages, coinData, boxX + cdx, boxY + cdy + offset, mFrame, 3);
                        continue;
                    }
                    case 13:
                        // When idle and desc is off, a kind 13 entity has a 5 percent chance each
                        // frame (50 in 1000) to enter direction 9, which plays the bomb animation
                        // below.
                        if (m.direction <= 0 && !desc && Loader.nextRandom(1000) < 50) {
                            m.direction = 9;
                            m.anim = 0;
                            m.jumpOffset = 5;
                        }
                        break;
                    case 15:
                        GameScreen.drawSprite(g, exitImages, exitData, boxX + cdx, boxY + cdy, mFrame + m.anim, 3);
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
                            int frameIndex = mFrame + m.anim;
                            if (m.direction == 3) {
                                GameScreen.drawSprite(g, decoImages, decoData, boxX + cdx, boxY + cdy, frameIndex, 3);
                                continue;
                            }
                            // frameDataD holds four bytes per frame: an x offset, a height (halved
                            // and used as a y lift), and an unsigned frame number stored plus one.
                            int dataIdx = frameIndex << 2;
                            drawFrameSetC(g, boxX + cdx + frameDataD[dataIdx], boxY + cdy - (frameDataD[dataIdx + 1] >> 1), (frameDataD[dataIdx + 2] & 0xFF) - 1, 20);
                        }
                        continue;
                    case 18:
                        if (mFrame >= 0) {
                            if (mFrame == 1 && m.life > 750) {
                                mFrame = 47;
                            }
                            GameScreen.drawSprite(g, objImages, objData, boxX + cdx, boxY + cdy, mFrame, 3);
                        }
                        continue;
                    default:
                        break;
                }
                if (m.kind == 13) {
                    GameScreen.drawSprite(g, coreObjImages, coreObjData, boxX + cdx + 0, boxY + cdy + 0, mFrame, 3);
                    if (m.direction == 6) {
                        // The banner uses three frames per group of core frames, and advances one
                        // frame every two anim steps.
                        int sp = frameGroup(mFrame) * 3;
                        try {
                            if (bannerImages != null && bannerData != null) {
                                GameScreen.drawSprite(g, bannerImages, bannerData, boxX + cdx + 0, boxY + cdy + 0, sp + (m.anim >> 1), 3);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (m.direction == 9 && m.anim > 0) {
                        GameScreen.drawSprite(g, bombImages, bombData, boxX + cdx, boxY + cdy, m.anim - 1, 3);
                    }
                }
            }
        }
    }
}

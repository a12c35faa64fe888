import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable 
{

    boolean running;
    GameLevel myWorld;
    public static boolean soundEnabled;
    static int screenHeight;
    static int frameCounter;
    static String statusText;
    static final String resourcePath;
    static int screenWidth;
    static boolean tapToSelect;
    int cursorIndex;
    boolean firstRun = true;
    int gameState;
    int loadStep;
    String[] textLines;
    Image backgroundImage;
    int cameraX;
    int cameraY;
    int tileHeight;
    int tileWidth;
    int leftCount;
    int maxCount;
    int panelPadding;
    int firstLine;
    int panelHeight;
    int visibleLines;
    int scrollIndex;
    int scrollCount;
    int lineCount;
    int scrollBase;
    int leftBarFrame;
    int rightBarFrame;
    int leftBarOffset;
    int rightBarOffset;
    int curRow;
    int gridRows;
    byte[][] gridOccupancy;
    int originX;
    int originY;
    int[] pathBuf;
    int[] pathDir;
    int gridCols;
    int pathLength;
    boolean keyConsumed;
    public static byte inputMode;
    BitmapFont font;
    Image winImage;
    boolean isPaused;
    Image[] buttonImages;
    byte[] buttonInfo;
    Image backImage;
    Image[] waveImages;
    byte[] waveInfo;
    Image centerImage;
    Image centerIcon;
    Image[] layerImages;
    byte[] layerData;
    Image[] effectImages;
    byte[] frameDataC;
    Image[] bannerImages;
    byte[] bannerInfo;
    Image[] overlayImages;
    byte[] overlayData;
    Image[] frameImagesD;
    byte[] frameDataD;
    byte[] frameDataE;
    Image[] frameImagesE;
    byte[] frameDataF;
    Image[] hurtImages;
    byte[] hurtData;
    Image[] panelImages;
    byte[] panelInfo;
    Image[] objImages;
    byte[] objInfoB;
    Image[] decoImages;
    byte[] decoData;
    Image[] bulletImages;
    byte[] bulletData;
    Image numberNumImage;
    Image[] spriteImages;
    Image[] numberImages;
    byte[] numberData;
    int hurtFrame;
    int rightFlashTimer;
    int leftFlashTimer;
    int pendingKey;
    GameScreen myMenu;
    int mapRows;
    int mapCols;
    int maxPathLength;
    boolean busy;
    byte boardType;
    int leftValue;
    boolean autoScrollViewPort;
    int lastTouchX;
    int lastTouchY;
    int dragAccX;
    int dragAccY;
    int dragCol;
    int dragRow;
    int pathCount;
    Actor player;
    int leftIconAlt;
    int rightCount;
    int rightBlinkTimer;
    int rightValue;
    int rightIconAlt;
    long tapTime;
    int leftBlinkTimer;
    int cursorCol;
    int cursorRow;
    static boolean isPointerDown;
    static boolean isPointerPressed;
    static boolean isPointerReleased;
    boolean keyLock;
    boolean pointerLock;
    boolean dragging;
    int lastLeftCount;
    int lastRightCount;
    boolean isWin;
    boolean showPortrait;
    int offsetX;
    int offsetY;
    static Image[] activeImages;
    static byte[] activeData;
    Image cachedImage;
    String[][] menuTexts;
    int panelPos;
    int panelPosMax;
    int originX2;
    int originY2;
    static int touchX;
    static int touchY;

    private void drawActor(Graphics g, Actor actor, boolean canMove, int hurtTime, int sprIndex) {
        if (actor==null) return;
        if ((actor.flags & 8)>0) return;

        if (boardType!=0&&(!isWin||!showPortrait)) {
            hurtTime=-1;
        }

        // Actor positions are in 1/256 of a cell, so multiplying by the cell size shifted left 8
        // and then shifting the product right 16 gives pixels. The camera offset is negated so the
        // world scrolls opposite to the camera.
        int theOX=(-(cameraX*(tileWidth<<8))>>16)+originX2+offsetX;
        int theOY=(-(cameraY*(tileHeight<<8))>>16)+originY2+offsetY;
        // Adding 127 (just under half of 256) moves the point to about the middle of the cell. For
        // example, x=512 (cell 2) with tileWidth 16 gives (639*4096)>>16 = 39, near that cell's
        // centre at 40.
        int drawX=(actor.x+127)*(tileWidth<<8)>>16;
        int drawY=(actor.y+127)*(tileHeight<<8)>>16;
        boolean blink=true;
        // The actor is hidden during the second half of every 500 ms of hurtTime, which makes it
        // blink. Kinds 8 and 3 are always drawn, as the check below shows.
        if (hurtTime>=0&&actor.kind!=8&&hurtTime%500>250) {
            blink=false;
        }

        if (blink||actor.kind==3||actor.kind==8) {
            int frame=(actor.frameBase&0xFF)+actor.frameOffset;
            if (actor.kind==3&&actor.frameOffset>0) { // double frame explosion
                frame=(actor.frameBase&0xFF)+(actor.frameOffset-1);
            }
            if (actor.kind==8) frame=50;

            frame+=cursorIndex;
            // frameDataD holds 4 bytes per frame and 108 frames per sprite set. Byte 2 holds the
            // image number plus one, so subtracting 1 gives the index passed to drawFrameSetC.
            int image=(frameDataD[(frame+108*sprIndex<<2)+2]&0xFF)-1;
            drawFrameSetC(g, drawX+theOX, drawY+theOY, image, Graphics.HCENTER | Graphics.VCENTER);
            if (hurtTime>=0) {
                if (hurtImages!=null&&hurtData!=null) {
                    // Byte 3 of the frame record is its height. The hurt overlay is raised by half
                    // of it so it sits centred on the sprite's upper part.
                    int height=readByte(frameDataE, image, 3);
                    GameScreen.drawSprite(g, hurtImages, hurtData, drawX+theOX, drawY+theOY-(height>>1), sprIndex*2+hurtFrame, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (actor.timer>0&&hurtImages!=null&&hurtData!=null) {
                int height=readByte(frameDataE, image, 3);
                // While the actor's timer runs, the overlay alternates between two frames every
                // 100 timer units.
                GameScreen.drawSprite(g, hurtImages, hurtData, drawX+theOX, drawY+theOY-(height>>1), sprIndex*2+actor.timer/100%2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (hurtTime>=0) {
            // hurtFrame toggles between 0 and 1 on every draw, so the hurt overlay animates.
            hurtFrame++;
            if (hurtFrame>1) hurtFrame=0;
        }

        // From here on the method handles touch input. It runs only on the portrait win screen or
        // on board type 0, and only for the movable actor with code 91.
        if (!(isWin&&showPortrait||boardType==0))
            return;

        if (!canMove)
            return;
        if (isPaused||(pointerLock|keyLock))
            return;

        if (actor.code!=91)
            return;

        int rd=tileWidth;
        int rx=drawX+theOX;
        int ry=drawY+theOY;
        // double tap on the actor (or anywhere while auto scrolling)
        if (isTappedIn(rx-(rd>>1), ry-(rd>>1), rd, rd)&&!autoScrollViewPort
                ||isTappedIn(0, 0, screenWidth, screenHeight)&&autoScrollViewPort) {
            // Two taps within 500 ms queue action 42. Clearing tapTime afterwards makes a third
            // tap start a new pair instead of firing again.
            if (System.currentTimeMillis()-tapTime>500L) {
                tapTime=System.currentTimeMillis();
            } else {
                queueAction(42, true);
                tapTime=0L;
            }
        }

        if (autoScrollViewPort||curRow>=0)
            return;

        if (inputMode<=1) {
            // When the finger lifts after a drag, the built path is committed and the cursor moves
            // to its last cell. pathBuf stores (column, row) pairs, so entry i is at i<<1 and
            // i<<1+1.
            if (dragging&&isPointerReleased&&pathCount>0) {
                dragging=false;
                pathLength=pathCount;
                computePathDirs();
                cursorCol=pathBuf[pathCount-1<<1];
                cursorRow=pathBuf[(pathCount-1<<1)+1];
                resetInputFlags();
            }
            if (isPointerDown) {
                if (isPointerPressed) {
                    if (isPressedIn(rx-(rd>>1), ry-(rd>>1), rd, rd)) {
                        // start dragging a path from the actor
                        dragging=true;
                        lastTouchX=touchX;
                        lastTouchY=touchY;
                        dragCol=player.x>>8;
                        dragRow=player.y>>8;
                        // The drag starts from the touch offset inside the actor's cell. This lets
                        // the accumulators below count whole cells of movement from the cell's
                        // edge.
                        dragAccX=touchX-(rx-(rd>>1));
                        dragAccY=touchY-(ry-(rd>>1));
                        pathCount=0;
                    } else {
                        dragging=false;
                    }
                } else if (dragging) {
                    int dx=touchX-lastTouchX;
                    lastTouchX=touchX;
                    int dy=touchY-lastTouchY;
                    lastTouchY=touchY;
                    // Finger movement adds up in pixels. Each time it crosses a full tileWidth in
                    // one direction, one step is added in that direction. Vertical steps also use
                    // tileWidth, not tileHeight.
                    dragAccX+=dx;
                    dragAccY+=dy;
                    if (dragAccX>tileWidth) {
                        dragAccX-=tileWidth;
                        // Steps past maxPathLength are dropped, but the accumulator is still
                        // reduced, so the finger position and the path end can drift apart.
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

        if (!autoScrollViewPort&&curRow<0) {
            // a tap selects the touched cell
            if (!dragging&&inputMode<=1&&!busy&&tapToSelect&&isPointerPressed) {
                int tx=touchX-theOX;
                int ty=touchY-theOY;
                if (ty>0) {
                    // Rows are also divided by tileWidth here. The cell is then clamped into the
                    // map so a tap at the edge still selects a valid cell.
                    int col=tx/tileWidth;
                    int row=ty/tileWidth;
                    if (row<0) row=0;
                    if (col<0) col=0;
                    if (row>=mapRows) row=mapRows-1;
                    if (col>=mapCols) col=mapCols-1;
                    cursorCol=col;
                    cursorRow=row;
                }
            }
        }
    }

    private void drawStatRow(Graphics g, int x, int w, int index) {
        int icon=6;
        if (index==0&&leftIconAlt!=0) {
            icon=9;
        }
        if (index!=0) {
            icon=6;
            if (rightIconAlt!=0)
                icon=9;
        }
        int wx=x,cx=x+w;

        // The icon and digit heights are read from byte 3 of their frame records. The taller of
        // the two sets the row's vertical centre.
        int wid0=readByte(objInfoB, icon, 2), hei0=readByte(objInfoB, icon, 3);
        int dem=readByte(numberData, 10, 3);
        int k=dem;
        if (hei0>k) k=hei0;
        int midY=k;
        int sx=wx+wid0;
        GameScreen.drawSprite(g, objImages, objInfoB, sx, midY, icon, Graphics.HCENTER | Graphics.VCENTER);
        sx+=wid0;

        int value=leftValue;
        int blinkTimer=leftBlinkTimer;
        if (index!=0) {
            value=rightValue;
            blinkTimer=rightBlinkTimer;
        }

        int ss=1;
        // The value digits disappear during the second half of each 500 units of the blink timer.
        // A negative timer means they never blink.
        if (blinkTimer>=0&&blinkTimer%500>250) ss=0;
        if (ss!=0) {
            drawDigits(g, ""+value, sx, midY-(k>>1));
        }
        sx+=textWidth("0");

        int tw=cx-sx;
        // The bar takes three quarters of the space left after the icon and digits, and is centred
        // in that space.
        int wid1=tw-(tw>>2);
        int barX=sx+(cx-sx>>1)-(wid1>>1);

        int cw=wid1;
        // A change in either count since the last draw restarts that bar's frame at 3.
        if (leftCount!=lastLeftCount) leftBarFrame=3;
        if (rightCount!=lastRightCount) rightBarFrame=3;
        // The scroll offsets reset while the two counts do not add up to maxCount exactly.
        if (leftCount+rightCount!=maxCount) leftBarOffset=0;
        if (leftCount+rightCount!=maxCount) rightBarOffset=0;
        if (index==0) {
            // The filled width is proportional to the count. For example, wid1=80 with 3 of 12
            // gives 20. The maxCount>0 check avoids dividing by zero, and the full width is kept
            // in that case.
            if (maxCount>0)
                cw=wid1*leftCount/maxCount;
        } else if (maxCount>0) {
            cw=wid1*rightCount/maxCount;
        }

        int kuy=readByte(objInfoB, 2, 3);
        if (index!=0) {
            rightBarOffset=drawTiledBar(g, barX, midY-(kuy>>1), wid1, cw, rightBarFrame, leftCount+rightCount>=maxCount, rightBarOffset);
        } else {
            leftBarOffset=drawTiledBar(g, barX, midY-(kuy>>1), wid1, cw, leftBarFrame, leftCount+rightCount>=maxCount, leftBarOffset);
        }

        int count=leftCount;
        if (index!=0) count=rightCount;
        String ss0=""+count;
        String sks="/"+maxCount;
        int kyy=textWidth(ss0+sks);
        int countW=textWidth(ss0);
        int dsx=barX+(wid1>>1)-(kyy>>1);

        int cwty=leftFlashTimer;
        if (index!=0) cwty=rightFlashTimer;
        // The count digits flash with a period of 8 ticks while the flash timer is positive. The
        // "/max" part is always drawn.
        if (cwty<=0||cwty%8>3)
            drawDigits(g, ss0, dsx, midY-(dem>>1)+dem);
        drawDigits(g, sks, dsx+countW, midY-(dem>>1)+dem);

        // These values are stored after drawing, so the next call compares against this frame's
        // counts.
        lastLeftCount=leftCount;
        lastRightCount=rightCount;
    }

    private static void drawTiledPanel(Graphics g, Image img, int x, int y, int h, int cY) {
        if (img==null) return;
        int clX=g.getClipX(), clY=g.getClipY(), clW=g.getClipWidth(), clH=g.getClipHeight();
        // The image is treated as three equal horizontal strips: top cap, repeatable middle and
        // bottom cap. The middle strip is tiled between the caps within the clip set to the panel
        // area.
        int middleH=img.getHeight()/3;
        int w=img.getWidth();
        
        g.setClip(x, y, w, h);
        int endY=y+h-middleH;
        for (int i=y+middleH;i<endY;i+=middleH){
            GameScreen.drawAligned(g, img, x, i, Graphics.HCENTER|Graphics.TOP, w, middleH, 0, -middleH);
        }
        GameScreen.drawAligned(g, img, x, y, Graphics.HCENTER|Graphics.TOP, w, middleH, 0, 0);
        GameScreen.drawAligned(g, img, x, y+h, Graphics.HCENTER|Graphics.BOTTOM, w, middleH, 0, -middleH<<1);
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        // The white square marks the scroll position cY inside the panel. It is drawn with the
        // clip opened to the whole screen, and the caller's clip is restored after.
        g.fillRect(x-(w>>2), y+cY-(w>>1), w, w);
        g.setClip(clX, clY, clW, clH);
    }

    private void drawFrameSetB(Graphics ga, int x, int y, int iX, int anchor) {
        // drawFrame reads the static activeImages and activeData, so each wrapper must set both
        // just before calling it.
        activeImages=effectImages;
        activeData=frameDataC;
        drawFrame(ga, x, y, iX, anchor);
    }

    private void drawFrameSetC(Graphics ga, int x, int y, int iX, int anchor) {
        activeImages=frameImagesD;
        activeData=frameDataE;
        drawFrame(ga, x, y, iX, anchor);
    }

    private void drawFrameSetD(Graphics ga, int x, int y, int iX, int anchor) {
        activeImages=frameImagesE;
        activeData=frameDataF;
        drawFrame(ga, x, y, iX, anchor);
    }

    /**
     * Each frame record is 7 bytes: source x, y, width, height, signed x and y offsets, and the
     * image index. The anchor bits follow Graphics constants: 1 HCENTER, 2 VCENTER, 8 RIGHT, 32
     * BOTTOM.
     */
    static final void drawFrame(Graphics ga, int x, int y, int index, int anchor) {
        index=index*7;
        byte idr=activeData[index+6];
        if (activeImages[idr]==null) return;
        int clX=ga.getClipX(), clY=ga.getClipY(), clW=ga.getClipWidth(), clH=ga.getClipHeight();
        int rw=activeData[index+2]&0xFF;
        int rh=activeData[index+3]&0xFF;
        int ox=0, oy=0;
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

        int cx=ox, cy=oy;
        int cw=rw, ch=rh;
        // The frame's rectangle is intersected with the current clip so that only that region of
        // the sheet shows. The clip is then restored at the end.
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
        // The image is shifted back by the frame's source position, so the clipped window shows
        // exactly that sub-rectangle of the sheet.
        ox-=activeData[index]&0xFF;
        oy-=activeData[index+1]&0xFF;
        ga.drawImage(activeImages[idr], ox, oy, Graphics.LEFT | Graphics.TOP);

        ga.setClip(clX, clY, clW, clH);
    }


    private void drawPath(Graphics g) {
        if (frameImagesE==null) return;
        if (frameImagesE[0]==null) return;
        if (!dragging&&(pathLength<1||pathCount<1))
            return;
        g.setClip(0, 0, screenWidth, screenHeight);

        int mx=(-(cameraX*(tileWidth<<8))>>16)+originX2+offsetX;
        int my=(-(cameraY*(tileHeight<<8))>>16)+originY2+offsetY;

        // While dragging, the whole path is drawn. Otherwise only the last pathLength entries are
        // drawn.
        int start=pathCount-pathLength;
        if (dragging) start=0;
        for (int i=start;i<pathCount;i++) {
            int bx=pathBuf[i<<1], by=pathBuf[(i<<1)+1];
            int rx=bx*tileWidth+mx;
            int ry=by*tileHeight+my;
            int dir=pathDir[i];
            drawFrameSetD(g, rx+(tileWidth>>1), ry+(tileHeight>>1), dir, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    private void drawPanel(Graphics g) {
        if (!isPaused)
            return;
        if (cachedImage!=null)
            return;

        // Any tap on the paused panel acts like pressing key 53. The input flags are cleared so
        // the same tap is not handled again this frame.
        if (isTappedIn(0, 0, screenWidth, screenHeight)&&!busy) {
            pendingKey=53;
            pressKey(53);
            keyConsumed=true;
            resetInputFlags();
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int bandH=this.panelHeight;
        int yyy=screenHeight-bandH, gsh=0;
        if (centerImage!=null) {
            centerImage.getWidth();
            gsh=centerImage.getHeight();
        }
        int dyy=yyy+(panelPadding>>3);
        int dys=screenHeight-(gsh>>3);

        int w=0;
        if (numberNumImage!=null)
            w=numberNumImage.getWidth()<<1;
        int shx=screenWidth-(screenWidth-((screenWidth-myMenu.panelWidth-w>>1)+(myMenu.panelWidth-w))>>1);

        // The bar order depends on whether the panel sits at its first or last position. Between
        // the two, no bars are drawn.
        if (panelPos==0) {
            drawBottomBar(g, yyy);
            drawScrollBand(g, 0, yyy, screenWidth);
            drawTopBar(g, yyy);
        } else if (panelPos==panelPosMax) {
            drawTopBar(g, yyy);
            drawScrollBand(g, 0, yyy, screenWidth);
            drawBottomBar(g, yyy);
        }

        int dsx=screenWidth-myMenu.panelWidth-(w>>1)>>1;
        int textH=this.visibleLines*myMenu.itemHeight;
        int textY=dyy+(screenHeight-dyy-textH>>1);
        int lines=this.visibleLines;
        // This stops the list from running past the last line when fewer than visibleLines remain.
        if (lineCount-firstLine<lines)
            lines=lineCount-firstLine;
        GameScreen.activeFont=GameScreen.menuFont;
        myMenu.drawTextList(g, dsx, textY, screenWidth, textH, dsx, firstLine, lines, true);

        // scroll bar
        int ssh;
        if ((ssh=scrollIndex-scrollBase)<0)
            ssh=0;
        // The thumb position is scaled over scrollCount-3 steps. For example, a track of 90 with
        // offset 2 of 6 steps gives 30. With zero steps the thumb sits at the bottom of the track.
        int steps=scrollCount-3;
        int hhh=dys-(dyy+(font.getHeight()>>1));
        int hY;
        if (steps==0) {
            hY=hhh;
        } else {
            hY=hhh*ssh/steps;
        }
        
        if (numberNumImage!=null)
            drawTiledPanel(g, numberNumImage, shx+(screenWidth-shx>>1), dyy+(font.getHeight()>>1), hhh, hY);
    }

    final void reset() {
        if (myWorld==null) return;
        // The level is loaded before the world's map arrays are dropped and reload() rebuilds
        // them. loadStep then restarts the loading sequence at 1.
        loadLevel(1);
        limitFrameRate();
        
        myWorld.tileMap=null;
        myWorld.tileData=null;
        myWorld.loaded=false;
        myWorld.ready=true;
        myWorld.changed=true;
        myWorld.reload();
        
        loadStep=1;
    }

    /**
     * This is a breadth-first flood over gridOccupancy, indexed [row][column] after subtracting
     * the origin. The target is marked 0, the start 127, and free cells must already hold 125.
     * Each wave labels free neighbours with the next distance, for at most 100 waves. An index out
     * of range ends the search with false.
     */
    private boolean findPath(int r0, int c0, int r1, int c1) {
        try {
            pathCount=0;
            int step=0;
            r0-=originX;
            c0-=originY;
            r1-=originX;
            c1-=originY;
            this.gridOccupancy[c1][r1]=0;
            this.gridOccupancy[c0][r0]=127;
            byte[][] route=this.gridOccupancy;
            // flood outwards from the target until the start cell is reached
            for (;step<100;step++) {
                for (int N=0;N<gridRows;N++) {
                    for (int rN=0;rN<gridCols;rN++) {
                        if (step==route[N][rN]) {
                            int rX=rN-1;
                            if (rX>=0) {
                                byte p=route[N][rX];
                                if (p==127) {
                                    // The start cell touches the current wave, so the route length
                                    // is known and the path can be traced back.
                                    tracePath(r0, c0, r1, c1, step);
                                    return true;
                                } else if (p==125) {
                                    route[N][rX]=(byte) (step+1);
                                }
                            }
                            rX=rN+1;
                            if (rX<gridCols) {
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
                            if (rX<gridRows) {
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
        byte[][] route=gridOccupancy;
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
            px[pathCount<<1]=zs+originX;
            px[(pathCount<<1)+1]=zd+originY;
            pathCount++;
            // Writing stops one short of maxPathLength so the path stays within that limit.
            if (pathCount>=maxPathLength-1) return;
            sx=zs;
            sy=zd;
        }

        // The target cell is appended last, in screen-grid coordinates with the origin added back.
        px[pathCount<<1]=r1+originX;
        px[(pathCount<<1)+1]=c1+originY;
        pathCount++;
    }

    final void clearImages() {
        overlayImages=null;
        overlayData=null;
        layerImages=null;
        layerData=null;
    }

    private void releaseResources() {
        numberNumImage=null;
        centerImage=null;
        centerIcon=null;
        numberNumImage=null;
        backImage=null;
        menuTexts=null;
        cachedImage=null;
        backgroundImage=null;
        bannerImages=null;
        bannerInfo=null;
        bulletImages=null;
        bulletData=null;
        winImage=null;
        frameImagesD=null;
        spriteImages=null;
        numberImages=null;
        hurtImages=null;
        decoImages=null;
        decoData=null;
        objImages=null;
        objInfoB=null;
        frameImagesD=null;
        frameDataE=null;
        frameDataD=null;
        buttonImages=null;
        buttonInfo=null;
        panelImages=null;
        panelInfo=null;
        overlayImages=null;
        overlayData=null;
        layerImages=null;
        layerData=null;
        hurtImages=null;
        hurtData=null;
        waveImages=null;
        waveInfo=null;
        effectImages=null;
        frameDataC=null;
        spriteImages=null;
        numberImages=null;
        numberData=null;
    }
}

/**
 * Main gameplay canvas. Keeps every entity both in a linear array (entities[]) and in a cell
 * grid (cellGrid[][]) whose high bits hold the entity index and whose low byte holds the tile type.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

   boolean dirty;
   public static boolean soundEnabled;
   static int frameCounter;
   static final String appName;
   int[] keyBuffer;
   int bombCount;
   int itemCount;
   byte[][] levelTiles;
   int cameraX;
   int cameraY;
   int coinCount;
   int coinGoal;
   int dropDelay;
   static long frameDelta;
   int bestScore;
   int ammo;
   int direction;
   int gameMode;
   int scrollX;
   int scrollY;
   int[] pathBuf;
   int pathLength;
   public static byte difficulty;
   public static byte soundMode;
   public static byte musicLevel;
   public static byte displayMode;
   int livesLost;
   int bonusScore;
   boolean canPause;
   int animStep2;
   int blinkCounter2;
   int animFrame2;
   GameScreen hud;
   int[][] cellGrid;
   int mapRows2;
   int mapCols;
   byte boardType;
   Actor[] entities;
   int pathCount;
   Actor player;
   int fireLevel;
   Actor companion;
   int exitTime;
   int companionDir;
   int lastX;
   int lastY;
   static boolean debugTrace;
   boolean noticeSmall;
   boolean noticeMedium;
   boolean gameStarted;
   boolean noticeOther;

   public final void loadSettings() {
      byte previousSound = soundMode;
      byte previousMusic = musicLevel;
      displayMode = (byte) hud.lookupValue(300, 302);
      difficulty  = (byte) hud.lookupValue(300, 304);
      soundMode   = (byte) hud.lookupValue(300, 305);
      musicLevel  = (byte) hud.lookupValue(300, 306);
      // Sound mode 0 resumes music. A change to a positive mode plays a random sound unless
      // pausing is allowed.
      if(soundMode != previousSound) {
         if(soundMode == 0) {
            resumeMusic();
         }
      }
      if(musicLevel != previousMusic) {
         // musicLevel is scaled by 10 into Settings.volume. Example: level 7 gives 70.
         Settings.volume = musicLevel * 10;
         Settings.applyVolume();
      }
      if(previousSound != soundMode && soundMode > 0) {
         if(!this.canPause && soundMode != 0) {
            playRandomSound();
         }
      }
   }

   private void triggerBelow(Actor actor, boolean flag) {
      // Positions are fixed point with 8 fractional bits, so >> 8 gives the tile. Example: posX
      // 0x0540 is column 5.
      int col = actor.posX >> 8;
      int baseRow = actor.posY >> 8;
      int nextRow;
      if((nextRow = baseRow + 1) >= this.mapRows2) {
         return;
      }
      int cellVal = this.cellGrid[nextRow][col] & 0xff;
      int entIdx = this.cellGrid[nextRow][col] >> 8;
      // Types 1 to 9 are solid ground, so nothing falls or gets crushed here.
      if(cellVal > 0 && cellVal < 10) {
         return;
      }
      if((actor.flags & 32) > 0) {
         return;
      }
      // With flag false, a falling object that lands on a type 90 to 98 or 50 to 59 entity takes
      // the else branch and hits it. With flag true, only the landing side effect on type 11 runs.
      if(flag || (cellVal < 90 || cellVal >= 99) && (cellVal < 50 || cellVal >= 60)) {
         Actor below = this.entities[entIdx];
         if(cellVal == 11 && (below.flags & 2) > 0 && actor.lastState == 4) {
            below.state = 5;
         }
         if(flag) {
            return;
         }
         int idx = (this.levelTiles[nextRow][col] & 0xff) + 3;
         // A type 18 below with phase 26 or more, on level tile values that give idx 32 to 35,
         // lets the actor fall through. Otherwise only an empty cell (type 0) lets it fall.
         if(cellVal != 18 || below.phase < 26 || idx < 32 || idx >= 36) {
            if(cellVal != 0) {
               return;
            }
         }
         this.moveSpriteStep(actor, 0, 1, 64);
         actor.state = 4;
      } else if(actor.prevY != actor.posY) {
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

      // First pass: timers, animation and removal for every entity. A second pass below handles
      // sliding off piles, after the first pass has settled falls.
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

               if((op.flags & 8) <= 0) {
                  if(op.state == 6) {
                     if(op.frame >= op.frameCount) {
                        if((op.flags & 256) > 0) {
                           ++this.exitTime;
                           this.animStep2 = 23;
                        } else {
                           ++this.coinCount;
                           this.blinkCounter2 = 23;
                           ++this.livesLost;
                        }

                        if(debugTrace) {
                           this.animFrame2 += 50;
                        }

                        // The slot is removed right away and the index is not stepped back, so the
                        // entry that moves into slot i is skipped until the next frame.
                        this.removeEntityAt(i);
                     }
                  } else {
                     if(op.state == 7 && op.frameCount == 0) {
                        op.state = 0;
                     }

                     if(op.state == 3 && (op.type < 90 || op.type >= 99)) {
                        if(op.frame >= op.frameCount) {
                           this.removeEntityAt(i);
                           continue;
                        }
                     }

                     if(op.lastState != 0) {
                        op.lastState = 0;
                     }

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
                           if(op.frame >= op.frameCount) {

                              op.frame = 0;
                              op.frameCount = 4;
                           }
                           continue;
                        }

                        if(op.type == 15) {
                           // On board type 0 only coinCount counts toward coinGoal. On other
                           // boards exitTime also counts.
                           if(this.boardType == 0 && this.coinCount >= this.coinGoal || this.boardType != 0 && this.coinCount + this.exitTime >= this.coinGoal) {
                              op.frameCount = 2;
                              if(op.frame >= op.frameCount) {
                                 op.frame = 0;
                              }
                              continue;
                           }

                           op.frameCount = 0;
                           op.frame = 0;
                           continue;
                        }

                        if(op.type == 18) {
                           if(op.timer >= 0) {
                              op.timer = (int) (op.timer - frameDelta);
                           }
                           if(op.phase == 1 && op.timer < 0) {
                              op.timer = 1500;
                           }
                           continue;
                        }

                        // Flag 2 marks objects affected by gravity. Flag 32 marks an object
                        // mid-transition that must not be checked yet.
                        if((op.flags & 2) > 0 && (op.flags & 32) == 0) {

                           this.triggerBelow(op, false);
                           if(op.state == 4) {
                              if(!op.isMoving()) {

                                 op.lastState = op.state;
                                 op.state = -1;
                                 // The assignment of -1 is overwritten at once. The landing ends
                                 // in state 5, which triggerBelow reads on the next frame to set
                                 // the object below to state 5.
                                 op.state = 5;

                                 ++this.bonusScore;

                                 playTrackNow(2);
                              }
                              this.triggerBelow(op, true);
                           }

                           if(op.state == 2) {
                              if(op.posX == op.targetX) {
                                 op.state = -1;
                              } else {

                                 ++op.frame;
                                 if(op.frame > 1) {
                                    op.frame = 0;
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
      // Player and companion are placed again after all other sprites, so their grid entry wins a
      // cell shared with another entity.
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

                  if(op.type == 91 && this.fireLevel != 0) {
                     iOffset = 4;
                  }

                  if(op.type == 92 && this.companionDir != 0) {
                     iOffset = 4;
                  }

                  if(op.isMoving()) {
                     int baseY = op.posY + 64;
                     if(op.posY != op.targetY) {
                        int xOff = -32;
                        if(op.frame % 2 > 0) {
                           xOff = 32;
                        }

                        this.insertEntry(op.posX + xOff, baseY, iOffset + 1, 1000, bonusTile);
                     }

                     if(op.posX != op.targetX) {
                        int yOff = -32;
                        if(op.frame % 2 > 0) {
                           yOff = 32;
                        }

                        this.insertEntry(op.posX, baseY + yOff, iOffset, 1000, bonusTile);
                     }
                  }
               }

               op.update();
               if(op.state == 9 && op.frame >= op.frameCount) {
                  op.state = 0;
               }

               if(op.state == 3 && (op.type < 90 || op.type >= 99)) {
                  if(op.frame >= op.frameCount) {
                     // The index is decremented after removal so the loop revisits this slot. This
                     // relies on removeEntityAt shifting later entries down.
                     this.removeEntityAt(i--);
                     continue;
                  }
               }

               if((op.flags & 32) == 0) {
                  if(!op.isMoving() && (op.gridX != op.posX || op.gridY != op.posY)) {
                     int oldX = op.gridX >> 8;
                     int oldY = op.gridY >> 8;
                     // The old cell is cleared only after the move has finished; during the move
                     // both the old and target cells stay claimed.
                     this.cellGrid[oldY][oldX] = 0;
                     op.gridX = op.posX;
                     op.gridY = op.posY;
                  }

                  // both the current and the target cell hold the entity index and its type
                  int tileX = op.gridX >> 8;
                  int tileY = op.gridY >> 8;
                  // Each cell packs the entity index in the high bits and the type in the low
                  // byte, so (cellGrid[r][c] & 0xff) is the type and (cellGrid[r][c] >> 8) the
                  // index. Example: index 3, type 11 gives 3 << 8 | 11 = 779.
                  this.cellGrid[tileY][tileX] = i << 8 | op.type;
                  int targetTileX = op.targetX >> 8;
                  int targetTileY = op.targetY >> 8;
                  // While moving, the target cell is claimed as well, so other movers and falling
                  // checks already see it as occupied before the entity arrives.
                  this.cellGrid[targetTileY][targetTileX] = i << 8 | op.type;
               }

               // Flag 32 is cleared only once the entity stops. Until then it is skipped by
               // triggerBelow and tryStep and not written into the grid.
               if(!op.isMoving() && (op.flags & 32) > 0) {
                  op.flags &= ~0x20;
                  op.gridX = op.posX;
                  op.gridY = op.posY;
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
         int _x = player.posX >> 8;
         int _y = player.posY >> 8;
         boolean hasPath = false;

         // A pending path is recomputed only when its last node no longer matches the requested
         // target (lastX, lastY). With no path, a new one is searched once the player stands still
         // away from the target.
         if(pathLength > 0 && pathCount > 0) {
            int dest = pathCount - 1;

            if (pathBuf[dest << 1] != lastX || pathBuf[(dest << 1) + 1] != lastY)
               hasPath = true;
         } else
            if (!player.isMoving() && (_x != lastX || _y != lastY))
               hasPath = true;

         if(hasPath && !player.isMoving()) {
            int camX = cameraX >> 8;
            int camY = cameraY >> 8;
            if(camX < 0) camX = 0;
            if(camY < 0) camY = 0;

            computeVisibleTiles(camX, camY);
            if(findPath(player.posX >> 8, player.posY >> 8, lastX, lastY)) {
               pathLength = pathCount;
               computePathDirs();
            } else {
               // When no path exists, the target is reset to the player's own tile, so the search
               // is not retried every frame.
               lastX = _x;
               lastY = _y;
            }
         }

         if(pathLength <= 0 || player.isMoving() || pathCount <= 0) {
            return false;
         }

         // pathBuf holds x,y pairs. pathCount - pathLength is the index of the next node to reach.
         // Example: pathCount 5, pathLength 3 gives node 2 at pathBuf[4], pathBuf[5].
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
               if(dyCheck < 0) {
                  if(!moveSpriteStep(player, 0, -1, speed)) {
                     pathLength = 0;
                  }
               } else if(!moveSpriteStep(player, 0, 1, speed)) {
                  pathLength = 0;
               }
            }
            // Vertical steps return false and horizontal steps return true, even when the step
            // itself succeeded.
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
      if(gameMode == 1) {
         return;
      }

      if(player.timer > 0){
         player.timer -= frameDelta;
      }

      if(actor.state == 1) {
         Math.max(Math.abs(actor.targetX - actor.posX), Math.abs(actor.targetY - actor.posY));
         if(!actor.isMoving()) {
            actor.state = 0;
         }

         return;
      }

      if(actor.state == 3 && actor.frame >= actor.frameCount) {
         this.startTimer();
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

         int col = actor.posX >> 8;
         int row = actor.posY >> 8;
         int belowRow;
         // The bottom row is excluded as well, so the row below and the one after it stay in
         // range.
         if((belowRow = row + 1) >= this.mapRows2 - 1) {
            return false;
         }

         if((this.cellGrid[belowRow][col] & 0xff) > 10 || (this.cellGrid[belowRow][col] & 0xff) == 2) {
            int belowIdx = this.cellGrid[belowRow][col] >> 8;
            Actor below;
            if(((below = this.entities[belowIdx]).flags & 2) > 0 || (this.cellGrid[belowRow][col] & 0xff) == 2) {
               int sideCol;
               int cell;
               // The left side is tried before the right. The actor slides only if both the side
               // cell and the cell below it are free.
               if((sideCol = col - 1) >= 0 && this.isFreeCell(sideCol, belowRow) && this.isFreeCell(sideCol, row)) {
                  // Sliding is refused when an object of type 11 to 89 other than 18 sits above
                  // the side cell, since it could fall into the same spot.
                  if((cell = row - 1) >= 0 && (cell = this.cellGrid[cell][sideCol] & 0xff) > 10 && cell < 90 && cell != 18) {
                     return false;
                  } else {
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
         if(p.frame >= p.frameCount) {
            this.removeEntityRef(p);
         }

      } else if(p.state == 10) {
         if(p.frame >= p.frameCount) {
            p.state = 0;
         }

      } else {
         int playerDx = this.player.posX - p.posX;
         int playerDy = this.player.posY - p.posY;
         // Contact range is under 192 units, three quarters of a tile of 256, on both axes. The
         // attack waits for the cooldown timer to go negative.
         if(Math.abs(playerDx) < 192 && Math.abs(playerDy) < 192 && p.timer < 0) {
            this.attackEntity(p, this.player);
         }

         int companionDx = this.companion.posX - p.posX;
         int companionDy = this.companion.posY - p.posY;
         if(Math.abs(companionDx) < 192 && Math.abs(companionDy) < 192 && p.timer < 0) {
            this.attackEntity(p, this.companion);
         }

         int col = p.posX >> 8;
         int row = p.posY >> 8;
         // An enemy whose own cell is claimed by a type 11 object on the same row is crushed.
         if((this.cellGrid[row][col] & 0xff) == 11) {
            int occupantIdx = this.cellGrid[row][col] >> 8;
            Actor obj;
            if((obj = this.entities[occupantIdx]).posY >> 8 == row) {
               this.killEntity(p);
               return;
            }
         }

         if(!p.isMoving() && !this.canEnter(p, col - 1, row) && !this.canEnter(p, col + 1, row) && !this.canEnter(p, col, row - 1) && !this.canEnter(p, col, row + 1)) {
            // A boxed-in enemy waits 1000 ms before trying to move again.
            p.timer = 1000;
         }

         if(!p.isMoving() && p.timer < 0) {
            if(!this.player.isMoving()) {
               int dx = p.posX - this.player.posX;
               int dy = p.posY - this.player.posY;
               // A line attack reaches at most one tile (256) in a straight row or column, and
               // only while the target stands still.
               if(dy == 0 && Math.abs(dx) <= 256 && this.attackEntity(p, this.player)) {
                  return;
               }

               if(dx == 0 && Math.abs(dy) <= 256 && this.attackEntity(p, this.player)) {
                  return;
               }
            }

            if(!this.companion.isMoving()) {
               int dx = p.posX - this.companion.posX;
               int dy = p.posY - this.companion.posY;
               if(dy == 0 && Math.abs(dx) <= 256 && this.attackEntity(p, this.companion)) {
                  return;
               }

               if(dx == 0 && Math.abs(dy) <= 256 && this.attackEntity(p, this.companion)) {
                  return;
               }
            }

            // follow the wall on the side given by turn, heading 0 up, 1 right, 2 down, 3 left
            if(p.heading == 0) {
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
      if(!this.isFlyPlatform()) {
         if(this.gameStarted || this.noticeMedium || this.noticeSmall || this.noticeOther) {
            // The vibration length defaults to 36. noticeOther is checked last, so it overrides
            // noticeSmall. All notice flags are cleared after one pulse.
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

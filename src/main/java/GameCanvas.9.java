import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game canvas: rendering, input handling, Bluetooth communication, entity/map management. */
public final class GameCanvas extends BaseCanvas implements Runnable 
{
  boolean loopActive = true;
  boolean paused;
  public static GameCanvas instance;
  int bestScore;

  boolean busy;
  GameScreen hud;
  byte modeFlag;
  static boolean demoMode;

  public static int cooldown;

  boolean canPause;

  static long frameDelta;
  static long lastTickTime;
  static int frameTime;

  boolean hasKey;
  int fireLevel;
  boolean hintShown;
  boolean hintPending;

  static boolean loaded;
  static boolean pendingScreenChange;
  int introPhase;
  int hpShown, barSlot2;
  Actor player;
  Actor companion;
  int companionDir;

  int cellGrid[][];
  static int levelIndex;

  int selWeapon;
  int totalScore;
  int attackTimer;
  byte actionType;

  int comboCount, coinCount;
  int coinGoal;
  int elapsedTime;

  public static String appName = "dedmorozx2";
  static final String scoreStorePrefix;

  static int screenWidth, screenHeight;
  static int headerHeight;

  static int levelScores[];

  static int levelCounts[][];

  static String levelNames[][];

  // --- Map layers ---
  byte levelTiles[][];
  byte fogLayer[][];
  int levelStarts[];

  // --- Entity system ---
  int entityTable[]; // flat entity storage
  int entityStride;
  Actor entities[]; // active entity pool
  boolean hasMap;
  boolean hasWeapon;
  boolean hasBonus;
  boolean hasPartner;
  boolean keyCollected;
  boolean hasKey2;

  int initialItems, itemTotal;

  // --- Bluetooth link state ---
  boolean fatigued;
  boolean partnerReady;
  boolean pendingStatus60;
  boolean pendingStatus50;
  boolean pauseRequested;
  boolean remotePauseRequested;
  boolean pendingStatus70;
  int lastCode;
  byte dirXCode;
  byte boardType;
  int gameMode;
  byte keyStates[], prevKeyStates[];
  String dialogText[][];
  String levelLabels[];
  int animFrame2, mapStyle;
  int dialogSpeaker;
  int dialogPortrait;
  int dialogFlip;
  int nextState;
  boolean autoScroll, autoPlay, autoAdvance, gameStarted;
  boolean sceneDialog;
  boolean dialogOpen;
  boolean dialogFinished;

  static final int NAME_BYTES;
  static final int[] difficultyTable;
  int hintTimer;

  byte extraData[], extraData2[]; // extra data for save/load

  GameLevel session;

  // --- Dialog and HUD layout ---
  BitmapFont font;
  int animState;
  Image animFrames[];
  int animStep, buttonAnim, buttonPhase;
  Image backBuffer;
  Image overlayImage;
  Image cachedImage;
  Image bandImage;
  Image barImage;
  Image portraitImage;
  Image portraitImage2;
  Image centerIcon;
  int bandHeight;
  int health;
  int ammo;
  int coins;
  int keys;
  int jumpTimer;
  int flashTimer;
  int bonusTimer2;

  int scrollOffset;
  int menuIndex;
  static boolean firstLaunch;
  int packetCount;

  public final void stopGame() {
	// Progress is saved on exit only during a game the player controls; auto-play runs are never
	// saved.
	if (canPause && !autoPlay) {
	  saveState();
	}
	loopActive = false;
  }

  public final void resetLevel(int level, boolean flag) {
	releaseResources();
	// The state is saved before the session is disconnected, since saveState checks boardType,
	// which is cleared below.
	if (!autoPlay && !flag) {
	  saveState();
	}
	if (boardType != 0 && session != null) {
	  session.disconnect();
	}
	resetRound();
	dialogOpen = false;
	boardType = 0;
	canPause = false;
	clearInput(true);
	hud.resetMenu(-1, true, false);
	hud.enterScreen(level);
	if (soundMode != 0) {
	  prepareLevel();
	}
	isRunningLevel = false;
	busy = true;
  }

  private boolean receiveState() {
	try {
	  int result;
	  if ((result = session.connection.receive(keyStates)) > 0) {
		// The byte layout mirrors sendState: 0 is the partner status, 1 the bonus flag, 2 and 3
		// the move code and action, 4 the map flag, and 5 and 6 the direction and frame.
		partnerReady = keyStates[0] == 1;
		hasWeapon = keyStates[1] == 1;
		hasMap = keyStates[4] != 0;
		if (partnerReady) {
		  companion.dir = keyStates[5];
		  companion.frame = keyStates[6];
		}
		if (gameMode == 0) {
		  byte moveX = keyStates[2];
		  byte moveY = keyStates[3];
		  // The companion is moved only when the move code is positive; 0 means no move was sent.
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
	  session.connection.receive(keyStates);
	  int state = 0;
	  byte cmd;
	  // Any packet not marked -1 is ordinary play state. It clears the remote pause request, and
	  // its menu fields are ignored.
	  if ((cmd = keyStates[0]) != -1) {
		remotePauseRequested = false;
		return true;
	  }
	  remotePauseRequested = keyStates[1] != 0;
	  switch ((byte) modeFlag) {
	  case 0:
		hud.focusIndex = keyStates[2];
		break;
	  }
	  switch ((byte) modeFlag) {
	  case 0:
		hasKey = keyStates[3] != 0;
		break;
	  }
	  switch ((byte) modeFlag) {
	  case 0:
		hud.pendingRow = keyStates[4];
		break;
	  }
	  return true;
	} catch (Exception ex) {
	  return false;
	}
  }

  private void removeEvent(int x, int y) {
	int base = x * entityStride;
	entityTable[base]--;
	int count = entityTable[base];
	// shift the following entries one slot down
	for (int k = y; k < count; k++) {
	  int dst = base + 1 + k * 4;
	  int src = base + 1 + (k + 1) * 4;
	  entityTable[dst + 0] = entityTable[src + 0];
	  entityTable[dst + 1] = entityTable[src + 1];
	  entityTable[dst + 2] = entityTable[src + 2];
	  entityTable[dst + 3] = entityTable[src + 3];
	}
  }

  public final void saveSettings() {
	// erase all saved data and reset defaults
	Loader.deleteStore(appName + "cfg");
	Loader.deleteStore("dedmorozx2_sp");
	Loader.deleteStore("dedmorozx2_mp");
	resetSettings();
	hud.enterScreen(200);
  }

  private void rebuildEntityGrid() {
	for (int i = 0; i < entities.length; i++) {
	  if (entities[i] != null && (entities[i].flags & 8) <= 0) {
		Actor entity = entities[i];
		int gx = entity.cellX >> 8;
		int gy = entity.cellY >> 8;
		// Positions are 8.8 fixed point, so >> 8 gives the cell. Each cell stores the pool index
		// in the upper bits and the kind in the low byte, which is why a kind must fit in 8 bits.
		// Entities with flag bit 8 set are left off the grid.
		cellGrid[gy][gx] = i << 8 | entity.kind;
	  }
	}
  }

  public final void enterDialog() {
	busy = false;
	isRunningLevel = true;
	hud.resetMenu(-1, true, false);
  }

  final void drawScene(Graphics graphics) {
	boolean flag = hud.animate;
	hud.animate = false;
	hud.paint(graphics);
	hud.animate = flag;
	hud.paintOverlay(graphics, 0, -1);
  }

  public final void run() {
	disposed = false;
	soundEnabled = true;
	try {
	  // These calls probe for the connection and Bluetooth classes. If either is missing, session
	  // stays null and soundEnabled stays true, and the multiplayer paths check boardType and
	  // session before using the link.
	  Class.forName("javax.microedition.io.Connector");
	  Class.forName("javax.bluetooth.DiscoveryAgent");
	  session = new GameLevel(48);
	  soundEnabled = false;
	}

	catch (Exception ex) {
	  
	}

	catch (Throwable t) {
	  
	}

	hintTimer = 0;
	// A small heap marks the device as low-memory. showText then skips its optional scroll, icon
	// and background images.
	loaded = Runtime.getRuntime().totalMemory() < 768000L;
	dirty = checkAlphaSupport();
	canRun = supportsPointer();
	GameScreen.initFonts();
	running = true;
	firstFrame = true;
	introPhase = 1;
	initGame();
	Platform.init(this, GameScreen.activeFont);
	syncNeeded = Platform.resolveSync(syncNeeded);
	if (Platform.isExitRequested()) {
	  NET_Lizard.exit();
	  return;
	}
	try {
	  if (Settings.store == null) {
		Settings.open(NET_Lizard.midlet);
	  }
	  if (Settings.strings == null) {
		Settings.loadStrings();
	  }
	}
	catch (Exception ex) {
	  
	}
	levelName = Platform.getLabel();
	isRunningLevel = false;
	System.currentTimeMillis();
	do {
	  if (!loopActive) {
		break;
	  }
	  if (syncNeeded && Platform.checkPause(!canPause)) {
		clearInput(true);
		resumeLevel(200);
	  }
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
	  if (firstFrame) {
		updateButtons();
	  }
	  try {
		Thread.sleep(7L);
	  } catch (Exception ex) {
		
	  }
	  if (running) {
		lastTickTime = System.currentTimeMillis();
		if (nextState != 0 && (hintShown || hintPending)) {
		  updateInput();
		  hintShown = false;
		}

		if (nextState == 0 || lastCode != 0 && lastCode != nextState) {
		  resetFlags();
		  attackTimer = 0;
		}

		if (Platform.isBusy()) {
		  continue;
		}
		if (!loopActive) {
		  break;
		}
		if (!firstFrame) {
		  if (isRunningLevel) 
			updateGame();
		  else 
			System.currentTimeMillis();
		  if (busy) {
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

		  if (hintTimer > 0) {
			updateHint();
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
		limitFrameRate();
		if (isRunningLevel)
		{
		  if (!autoScroll && bonusTimer2 < 0)
			handleMovement();
		  if (pendingLevelEnd) {
			restartLevel();
			hud.enterScreen(750);
			hud.enterScreen(hud.textTable[19][1]);
			pendingLevelEnd = false;
		  }
		}
		if (boardType != 0) {
		  if (busy && (hud.screenId == 450 || hud.screenId == 500))
			verifyInput();
		  else
			pollInput();
		}

		if (isRunningLevel)
		  elapsedMs += System.currentTimeMillis() - lastTickTime;

	  }
	  // Timers are counted down by this fixed 80 ms per iteration, not by the measured frame time.
	  frameDelta = 80L;
	  frameTime = (int) (System.currentTimeMillis() - lastTickTime);
	}
	while (true);
	saveAllSlots();
	unloadAssets();
	resumeMusic();
	pauseMusic();
	Loader.closeAll();
	ImageLoader.clear();
	NET_Lizard.exit();
  }

  private void saveState()
  {
	if (boardType != 0 && modeFlag == 0) {
	  return;
	}
	if (gameMode == 0 && player.state != 3 && (player.flags & 8) <= 0) {
	  int mapW = cellGrid[0].length - 1;
	  int mapH = cellGrid.length - 1;
	  int npcCount = 0;
	  // Entities with flag bit 8 set, and kinds 90 through 98, are not saved. The same filter must
	  // be used in the write loop below, or the stored count will not match the records.
	  for (int k = 0; k < entities.length; k++) {
		if (entities[k] != null && (entities[k].flags & 8) != 8
		  && (entities[k].kind < 90 || entities[k].kind >= 99)) {
		  npcCount++;
		}
	  }

	  // The size is an upper estimate: three layers of map cells, 8 bytes per NPC (the most any
	  // NPC record takes), plus 1024 bytes of slack for the header and the fixed player fields.
	  // Any new field written below must still fit inside that slack.
	  int size = mapW * mapH * 3 + 1024 + npcCount * 8;
	  if (extraData != null) {
		size += extraData.length;
	  }
	  if (extraData2 != null) {
		size += extraData2.length;
	  }
	  byte data[] = new byte[size];
	  int pos = 0;
	  data[pos++] = (byte) levelIndex;
	  data[pos++] = (byte) mapW;
	  data[pos++] = (byte) mapH;
	  data[pos++] = (byte) mapStyle;
	  data[pos++] = (byte) itemTotal;
	  data[pos++] = (byte) initialItems;
	  for (int row = 0; row < mapH; row++) {
		for (int col = 0; col < mapW; col++) {
		  int raw;
		  int cell;
		  // Only cell values below 10 are kept. Any cell holding an entity reference is saved as
		  // 0, because entities are stored separately and the grid is rebuilt from them.
		  if ((cell = (raw = cellGrid[row][col]) & 0xff) < 10) {
			data[pos++] = (byte) cell;
		  } else {
			data[pos++] = 0;
		  }
		}
	  }
	  // The NPC count is stored as two bytes, low byte first.
	  data[pos++] = (byte) (npcCount & 0xff);
	  data[pos++] = (byte) (npcCount >> 8 & 0xff);
	  for (int row = 0; row < entities.length; row++) {
		if (entities[row] != null && (entities[row].flags & 8) != 8
		  && (entities[row].kind < 90 || entities[row].kind >= 99)) {
		  data[pos++] = entities[row].kind;
		  // Positions are stored as whole cells (fixed point >> 8) in one byte each, so a map
		  // coordinate above 255 would wrap.
		  data[pos++] = (byte) (entities[row].posX >> 8);
		  data[pos++] = (byte) (entities[row].posY >> 8);
		  data[pos++] = (byte) (entities[row].flags & 0xff);
		  data[pos++] = (byte) (entities[row].flags >> 8 & 0xff);
		  data[pos++] = entities[row].dir;
		  // Kinds 50 through 59 carry two extra bytes, counter and subState. That makes their
		  // record 8 bytes instead of 6.
		  if (entities[row].kind >= 50 && entities[row].kind < 60) {
			data[pos++] = entities[row].counter;
			data[pos++] = entities[row].subState;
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
	  data[pos++] = (byte) (player.posX >> 8);
	  data[pos++] = (byte) (player.posY >> 8);
	  data[pos++] = (byte) (player.flags & 0xff);
	  data[pos++] = (byte) (player.flags >> 8 & 0xff);
	  data[pos++] = (byte) (companion.posX >> 8);
	  data[pos++] = (byte) (companion.posY >> 8);
	  data[pos++] = (byte) (companion.flags & 0xff);
	  data[pos++] = (byte) (companion.flags >> 8 & 0xff);
	  data[pos++] = (byte) fireLevel;
	  data[pos++] = (byte) companionDir;
	  data[pos++] = (byte) hpShown;
	  // The 4-byte integers are written through Loader.writeInt, so pos must advance by 4 after
	  // each one.
	  Loader.writeInt(coinCount, data, pos);
	  pos += 4;
	  data[pos++] = (byte) selWeapon;
	  Loader.writeInt(totalScore, data, pos);
	  pos += 4;
	  Loader.writeInt(coinGoal, data, pos);
	  pos += 4;
	  Loader.writeInt(elapsedTime, data, pos);
	  pos += 4;
	  Loader.writeInt(animFrame2, data, pos);
	  pos += 4;
	  if (extraData != null) {
		for (int row = 0; row < extraData.length; row++) {
		  data[pos++] = extraData[row];
		}
	  }
	  if (extraData2 != null) {
		for (int row = 0; row < extraData2.length; row++) {
		  data[pos++] = extraData2[row];
		}
	  }
	  // Single-player and multiplayer saves go to separate stores; saveSettings deletes both.
	  if (boardType == 0) {
		Loader.saveStore("dedmorozx2_sp", data);
	  } else {
		Loader.saveStore("dedmorozx2_mp", data);
	  }
	  return;
	}
  }

  private static void writeSaveSlot(String name, String[] strings, int[] ints, int from, int count) {
	try {
	  // Each entry is sized as NAME_BYTES + 5 bytes: one length byte, the name characters, and a
	  // 4-byte score. There is also one leading count byte.
	  byte buf[] = new byte[count * (NAME_BYTES + 5) + 1];
	  int pos = 0;
	  buf[pos++] = (byte) count;
	  for (int idx = from; idx < count; idx++) {
		buf[pos++] = (byte) strings[idx].length();
		for (int ci = 0; ci < strings[idx].length(); ci++) {
		  char ch = strings[idx].charAt(ci);
		  // Each char is written as two bytes, high byte first.
		  buf[pos++] = (byte) (ch >> 8 & 0xff);
		  buf[pos++] = (byte) (ch & 0xff);
		}

		Loader.writeInt(ints[idx], buf, pos);
		pos += 4;
	  }

	  Loader.saveStore(name, buf);
	  return;
	} catch (Exception exception) {
	  return;
	}
  }

  private void saveAllSlots() {
	for (int k = 0; k < 1; k++) {
	  writeSaveSlot((new StringBuffer()).append(scoreStorePrefix).append("_").append(k).toString(),
		levelNames[k], levelCounts[k], 0, levelScores[k]);
	}
  }

  private static boolean containsFuzzy(String text, String pattern, boolean ignoreCase) {
	if (text != null && pattern != null) {
	  // A pattern longer than the text can never match.
	  if (text.length() < pattern.length()) {
		return false;
	  }
	  int matched = 0;
	  // This looks for pattern as a contiguous run inside text. matched restarts at 0 on every
	  // mismatch.
	  for (int i = 0; i < text.length() && matched < pattern.length(); i++) {
		boolean same;
		if (same = charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
		  matched++;
		  if (matched >= pattern.length()) {
			return true;
		  }
		} else {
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
	  // The later assignments override the earlier ones, so status byte 0 takes the last code that
	  // applies. The precedence from lowest to highest is 20, 70, 40, 100, 50, 60.
	  prevKeyStates[0] = (byte) (hasPartner ? 1 : 0);
	  prevKeyStates[1] = (byte) (hasBonus ? 1 : 0);
	  if (fatigued) {
		prevKeyStates[0] = 20;
	  }
	  if (pendingStatus70) {
		prevKeyStates[0] = 70;
	  }
	  if (busy && canPause && hud.screenId != 850) {
		prevKeyStates[0] = 40;
	  }
	  if (modeFlag != 0) {
		if (!hasWeapon && keyCollected) {
		  prevKeyStates[0] = 100;
		}
	  } else if (!hasBonus && keyCollected) {
		prevKeyStates[0] = 100;
	  }

	  if (pendingStatus50) {
		prevKeyStates[0] = 50;
	  }

	  if (pendingStatus60) {
		prevKeyStates[0] = 60;
	  }

	  // Bytes 2 through 6 are read back by receiveState on the other side: the move code, the
	  // action, the map flag, and the direction and frame.
	  if (hasPartner) {
		prevKeyStates[2] = dirXCode;
		prevKeyStates[3] = actionType;
		prevKeyStates[4] = (byte) (hasKey2 ? 1 : 0);
		prevKeyStates[5] = player.dir;
		prevKeyStates[6] = player.frame;
	  }

	  session.connection.send(prevKeyStates);
	  return true;
	} catch (Exception exception) {
	  return false;
	}
  }

  private boolean sendCommand() {
	// A -1 in byte 0 marks a command packet. receiveFlags applies menu state only from packets
	// marked this way.
	prevKeyStates[0] = -1;
	prevKeyStates[1] = (byte) (pauseRequested ? 1 : 0);
	if (modeFlag != 0) {
	  prevKeyStates[2] = (byte) hud.focusIndex;
	}
	prevKeyStates[3] = (byte) (hud.pendingDialog ? 1 : 0);
	if (modeFlag != 0) {
	  prevKeyStates[4] = (byte) hud.pendingRow;
	}
	try {
	  session.connection.send(prevKeyStates);
	  return true;
	} catch (Exception exception) {
	  return false;
	}
  }

  private void setDirection(int dx, int dy, byte action) {
	// Direction codes are 1 for left, 2 for right, 3 for up and 4 for down. A vertical component
	// overrides a horizontal one. A zero delta leaves the previous code unchanged.
	if (dx < 0) {
	  dirXCode = 1;
	} else if (dx > 0) {
	  dirXCode = 2;
	}
	if (dy < 0) {
	  dirXCode = 3;
	} else if (dy > 0) {
	  dirXCode = 4;
	}
	actionType = action;
  }

  final void loadLevel(int animState) {
	this.animState = animState;
	// A negative state releases the button frames and labels, and nothing is loaded.
	if (animState < 0) {
	  animFrames = null;
	  levelLabels = null;
	  if (animState < 0) {
		return;
	  }
	}
	levelLabels = Loader.wrapText(hud.textTable[17][this.animState], font, screenWidth - (screenWidth >> 4), true);
	if (animFrames == null) {
	  animFrames = new Image[2];
	  animFrames[0] = loadImage("/bt1.png");
	  animFrames[1] = loadImage("/bt2.png");
	  buttonAnim = 0;
	  buttonPhase = 0;
	  animStep = 0;
	}
  }

  private static void initEntity(Actor entity, int x, int y, int type) {
	// Cell coordinates become 8.8 fixed point in a short, so x and y must stay below 128 to avoid
	// overflow.
	entity.cellX = (short) (x << 8);
	entity.cellY = (short) (y << 8);
	entity.flags = (short) type;
	entity.posX = entity.cellX;
	entity.posY = entity.cellY;
	entity.prevX = entity.cellX;
	entity.prevY = entity.cellY;
  }

  private void showText(String text, boolean reset, boolean dialog, boolean finalPage) {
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
	if (!loaded) {
	  if (portraitImage2 == null) {
		portraitImage2 = loadImage("/scroll.png");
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
	int boxH = (font.getHeight() + (font.getHeight() >> 2)) * 3;
	if (bandImage != null) {
	  boxH = bandImage.getHeight();
	}
	bandHeight = boxH;
	// The screenHeight terms cancel, leaving boxH - boxH/8 - barH/8. For example, boxH = 64 and
	// barH = 16 give 64 - 8 - 2 = 54. With a 10-pixel font, lineSpan is 13, so health (the lines
	// shown per page) is 54 / 13 = 4.
	int boxY = screenHeight - (barH >> 3) - (screenHeight - boxH + (boxH >> 3));
	int lineSpan = font.getHeight() + 3;
	health = boxY / lineSpan;
	bestScore = (health + 1) * lineSpan + 2 + (boxH >> 4);
	// Caps the computed box height at the band image height.
	if (bestScore > bandHeight) {
	  bestScore = boxH;
	}
	int lvl;
	if ((lvl = levelIndex) >= levelStarts.length) {
	  closeDialog();
	  return;
	}
	int base = levelStarts[lvl];
	int textX = screenWidth - (screenWidth >> 4);
	if (dialog) {
	  sceneDialog = true;
	  autoAdvance = finalPage;
	  // On the last level with no text given, the ending text is shown over its own background. If
	  // that background image cannot load, the dialog closes instead.
	  if (text == null && lvl + 1 >= levelStarts.length - 1) {
		if ((text = Loader.readText("lvle_s")) != null) {
		  releaseResources();
		  cachedImage = loadImage("/tbg.png");
		  backBuffer = loadImage("/mask.png");
		  if (cachedImage != null) {
			dialogFinished = true;
			hud.showTextWithFont(text, textX - font.charWidth(' '), screenHeight, 4, font, 0, 0);
			return;
		  } else {
			closeDialog();
			restartWithDelay(850);
			return;
		  }
		}
		closeDialog();
		restartWithDelay(850);
	  }
	  if (!finalPage) {
		dialogSpeaker = 0;
		dialogFlip = 0;
		ammo = levelStarts[lvl + 1] - 1;
		if (dialogText[ammo].length > 2) {
		  String prefix = "";
		  for (int k = flashTimer + 1; k < dialogText[ammo].length - 1; k += 2) {
			int val;
			if ((val = parseDialogValue(dialogText[ammo][k])) > 0) {
			  dialogPortrait = val;
			  break;
			}
		  }
		  dialogSpeaker = parseDialogValue(dialogText[ammo][flashTimer + 1]);
		  String part = (new StringBuffer()).append(prefix).append(dialogText[ammo][flashTimer + 2]).toString();
		  flashTimer += 2;
		  if (dialogPortrait >= 0) {
			portraitImage = loadImage((new StringBuffer()).append("/i").append(dialogPortrait + 1)
			  .append(".png").toString());
		  }
		  hud.showTextWithFont(part, textX, screenHeight >> 1, 10, font, 1, 0);
		  comboCount = 0;
		  keys = hud.textLines.length;
		  jumpTimer = 0;
		  return;
		}
		closeDialog();
		restartWithDelay(850);
		return;
	  }
	  if (text != null) {
		dialogSpeaker = 0;
		dialogPortrait = -1;
		dialogFlip = 0;
		hud.showTextWithFont(text, textX, screenHeight >> 1, 10, font, 1, 0);
		comboCount = 0;
		keys = hud.textLines.length;
		jumpTimer = 0;
		return;
	  }
	  updateTransition();
	  return;
	}
	if (reset) {
	  comboCount = 0;
	  keys = 0;
	  jumpTimer = 0;
	  dialogSpeaker = 0;
	  dialogPortrait = -1;
	  dialogFlip = 0;
	  ammo = 0;
	  if (levelIndex >= levelStarts.length - 1) {
		coins = 0;
		closeDialog();
		return;
	  }
	  coins = levelStarts[lvl + 1] - levelStarts[lvl];
	  String first = dialogText[ammo + base][0];
	  String part = "";
	  // Leading "[P]" entries are joined into one prologue page, which is shown before the dialog
	  // lines.
	  for (; first.compareTo("[P]") == 0; first = dialogText[ammo + base][0]) {
		part = (new StringBuffer()).append(part).append(dialogText[ammo + base][1]).toString();
		ammo++;
	  }
	  int start;
	  for (int k = start = ammo; k < coins; k++) {
		dialogPortrait = parseDialogValue(dialogText[base + k][0]);
		if (dialogPortrait > 0) {
		  break;
		}
	  }
	  jumpTimer = ammo + 1;
	  if (part.length() > 0) {
		releaseResources();
		cachedImage = loadImage("/tbg.png");
		backBuffer = loadImage("/mask.png");
		if (cachedImage != null) {
		  hud.showTextWithFont(part, cachedImage.getWidth() - (cachedImage.getWidth() >> 3),
			screenHeight, 4, font, 1, 0);
		  return;
		}
	  }
	}
	if (keys <= comboCount) {
	  if (ammo < coins - 1) {
		String first = dialogText[ammo + base][0];
		String part = new String(dialogText[ammo + base][1]);
		if (dialogSpeaker >= 0) {
		  dialogFlip = 1 - dialogFlip;
		}
		dialogSpeaker = parseDialogValue(first);
		if (dialogSpeaker > 0) {
		  dialogPortrait = dialogSpeaker;
		}
		ammo++;
		// Consecutive lines from the same speaker are merged into one page, separated by line
		// breaks.
		while (first.compareTo(dialogText[ammo + base][0]) == 0) {
		  part = (new StringBuffer()).append(part).append("\n\r").append(dialogText[ammo + base][1])
			.toString();
		  ammo++;
		}
		hud.showTextWithFont(part, textX, screenHeight >> 1, 10, font, 1, 0);
		comboCount = 0;
		keys = hud.textLines.length;
		portraitImage = loadImage((new StringBuffer()).append("/i").append(dialogPortrait + 1)
		  .append(".png").toString());
	  } else {
		closeDialog();
	  }
	} else {
	  // health is used as the number of lines per page, so each call advances the visible window
	  // by one page until every line in keys has been shown.
	  comboCount += health;
	  if (comboCount >= keys) {
		if (autoAdvance) {
		  showText(null, false, true, false);
		} else if (sceneDialog) {
		  if (flashTimer < dialogText[ammo].length - 2) {
			showText(null, false, true, false);
		  } else {
			sceneDialog = false;
			closeDialog();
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

  static boolean syncNeeded = false;
  public static boolean canRun = false;
  public static boolean soundEnabled;
  boolean disposed;
  boolean running = true, firstFrame;
  boolean pendingLevelEnd;
  boolean isRunningLevel;

  static int frameCounter;
  static String levelName;
  public static byte soundMode;
  boolean dirty;
  int cursorIndex;
  int bonusScore;
  int elapsedMs;

  public final void showNotify() {
	try {
	  super.showNotify();
	  running = true;
	  return;
	} catch (Exception ex) {
	  return;
	}
  }

}

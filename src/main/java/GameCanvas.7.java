import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    private static final int MODE_SINGLE = 0;
    private static final int AI_ATTACK = 2;

    boolean dirty;
    GameLevel session;
    public static boolean soundEnabled;
    static int frameCounter;
    static String message;
    static String APP_NAME;
    int renderCount;
    boolean running = true;
    int cameraX;
    int cameraY;
    byte[][] levelTiles;
    Image backButtonImage;
    static boolean demoMode;
    int cursorIndex;
    static boolean isLoading;
    int readyTimer;
    int coinCount;
    int coinGoal;
    static int levelIndex;
    byte[][] fogLayer;
    int[] levelStarts;
    byte modeFlag;
    Image backImage;
    int bombCount;
    Image[] borderTiles;
    Image[] borderImages;
    Image[] coreObjImages;
    byte[] coreObjData;
    byte[] extraData;
    Image[] decoImages;
    byte[] decoData;
    Image[][] tileImages;
    Image[] effectImages;
    Image[] exitImages;
    byte[] exitData;
    Image[] entityImages;
    Image[] frameImagesD;
    Image[] frameImagesE;
    byte[] frameDataF;
    Image[] itemImages;
    byte[] itemData;
    byte[] extraData2;
    Image[] hurtImages;
    Image[] bannerImages;
    Image[] barFrameImages;
    byte[] barData;
    Image[] objImages;
    byte[] objData;
    Image[] bombImages;
    byte[] bombData;
    Image[] coinImages;
    byte[] coinData;
    Image[] extraImagesA;
    Image[] digitImages;
    byte[] digitData;
    int initialItems;
    int itemTotal;
    int animFrame2;
    int elapsedTime;
    int mapWidthCode;
    public static int imageError;
    static boolean loaded;
    int[][] cellGrid;
    int mapRows;
    int mapCols;
    byte boardType;
    int hpShown;
    Actor player;
    int fireLevel;
    Actor companion;
    int exitTime;
    int attackTimer2;
    int companionDir;
    static int[] levelScores;
    static String[][] levelNames;
    static int[][] levelCounts;
    String[][] dialogText;

    // level data: two size bytes, then x, y, code triples starting at offset 3
    private int loadLevel(String filename, byte[] data) {
        // A non-null data array is parsed as given; only when it is null is the named file read
        // from the store.
        byte[] raw = (data != null) ? data : Resources.store.loadData(filename);

        byte[] f = raw;
        int j = 0;

        int W = (int) f[j++];
        int H = (int) f[j++];
        // The third header byte is skipped, so the first x, y, code triple starts at offset 3.
        j++;
        // The grids are one larger than the stored sizes in each direction, e.g. W = 20 gives 21
        // columns.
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

        // Loop runs file_size / 3 - 1 times; the header takes the first triple's worth of bytes,
        // so a 30 byte file yields 9 triples.
        for (int n = 1; n < (file_size / 3); n++) {
            // Coordinates and codes are masked to 0..255 because Java bytes are signed and codes
            // go up to 167.
            int x = (int) f[j++] & 0xff;
            int y = (int) f[j++] & 0xff;

            int num;
            num = (int) f[j++] & 0xff;
            if (num != 0) {
                // Codes 4..74 become tile numbers 1..71 in levelTiles.
                if ((num < 75) && (num > 3))
                    levelTiles[y][x] = (byte) (num - 3);

                // Any nonzero code on the outer rows and columns (the last two rows and columns by
                // the header size) forces cell state 2, whatever the code.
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

                // Codes 75..100 set a fog value of 1..26 and cell state 3; codes 101..139 spawn an
                // actor whose kind is the code minus 75.
                if ((num >= 75) && (num < 157)) {
                    if ((num >= 75) && (num < 140)) {
                        if (num - 75 < 26) {
                            fogLayer[y][x] = (byte) (num - 75 + 1);
                            cellGrid[y][x] = 3;
                        } else {
                            fogLayer[y][x] = 0;

                            Actor actor = allocEntity();
                            actor.init(x << 8, y << 8, 18, 0);
                            actor.kind = (byte) (num - 75);

                        }
                    } else if ((num < 142) || (num >= 157)) {
                        // Codes 140 and 141 both spawn an actor starting in the attack state.
                        if ((num >= 140) && (num < 142)) {
                            Actor actor = allocEntity();
                            actor.init(x << 8, y << 8, 15, 0);
                            actor.kind = 0;
                            actor.state = AI_ATTACK;
                            actor.timer = 0;
                        }
                    }
                }

            } // num!=0
        } // n

        // Second pass over the same triples, restarting at offset 3, so every actor from the first
        // pass exists before these placements run.
        int i = 3;
        for (int n = 1; n < (file_size / 3); n++) {
            int x = (int) f[i++] & 0xff;
            int y = (int) f[i++] & 0xff;

            int num;
            num = (int) f[i++] & 0xff;

            if (num != 0)
                switch (num) {
                // Player start: current, previous and start positions all take the same tile
                // position, shifted by 8 bits into fixed point.
                case 164:
                    player.posX = (short) (x << 8);
                    player.posY = (short) (y << 8);
                    player.prevX = player.posX;
                    player.prevY = player.posY;
                    player.startX = player.posX;
                    player.startY = player.posY;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(36, 40, 32, 44);
                    markBlockedCells(48, 49, 50, 48);
                    break;
                case 161:
                    // On a single-player board code 161 spawns an actor instead of moving the
                    // companion.
                    if (boardType == 0) {
                        Actor actor = allocEntity();
                        actor.init(x << 8, y << 8, 16, 0);
                        actor.kind = 83;
                    } else {
                        companion.posX = (short) (x << 8);
                        companion.posY = (short) (y << 8);
                        companion.prevX = companion.posX;
                        companion.prevY = companion.posY;
                        companion.startX = companion.posX;
                        companion.startY = companion.posY;
                    }
                    markBlockedCells(144, 148, 140, 152);
                    markBlockedCells(83, 156, 157, 158);
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    break;
                // Each of these pickups adds one to itemTotal, which becomes initialItems after
                // the pass.
                case 163: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 54, 0);
                    actor.kind = 63;
                    actor.phase = 1;
                    actor.facing = 1;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(55, 59, 51, 63);
                    break;
                }
                case 162: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 55, 0);
                    actor.kind = 79;
                    actor.phase = 1;
                    actor.facing = 0;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(71, 75, 67, 79);
                    break;
                }
                case 165: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 53, 0);
                    actor.kind = 28;
                    actor.phase = 1;
                    actor.facing = 1;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(20, 24, 16, 28);
                    break;
                }
                case 167: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 51, 0);
                    actor.kind = 12;
                    actor.phase = 1;
                    actor.facing = 0;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(4, 8, 0, 12);
                    break;
                }
                // The kind is stored in a byte, so -120 and 120 are distinct kinds.
                case 157: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 52, 0);
                    actor.kind = -120;
                    actor.phase = 1;
                    actor.facing = 0;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(128, 132, 124, 136);
                    break;
                }
                case 158: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 57, 0);
                    actor.kind = 120;
                    actor.phase = 1;
                    actor.facing = 1;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(112, 116, 108, 120);
                    break;
                }
                case 159: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 56, 0);
                    actor.kind = 104;
                    actor.phase = 1;
                    actor.facing = 1;
                    itemTotal++;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(96, 100, 92, 104);
                    break;
                }
                case 160: {
                    Actor actor = allocEntity();
                    actor.init(x << 8, y << 8, 17, 0);
                    actor.kind = 87;
                    levelTiles[y][x] = stripTile(levelTiles[y][x]);
                    markBlockedCells(87, 87, 87, 87);
                    break;
                }
                } // switch
        } // n

        // Taken after the second pass, so initialItems counts only pickups placed there.
        initialItems = itemTotal;

        // Third pass: codes 1..3 and 142..156 are handled last, after the player and pickups have
        // been placed.
        i = 3;
        for (int n = 1; n < (file_size / 3); n++) {
            int x = (int) f[i++] & 0xff;
            int y = (int) f[i++] & 0xff;
            int num;
            num = (int) f[i++] & 0xff;

            if ((num >= 1) && (num < 4)) {
                Actor actor = allocEntity();
                actor.init(x << 8, y << 8, 11, 2);
                actor.kind = (byte) (num - 1);
                levelTiles[y][x] = stripTile(levelTiles[y][x]);
            }

            else if ((num >= 142) && (num < 157)) {
                Actor actor = allocEntity();
                actor.init(x << 8, y << 8, 13, 2);
                actor.kind = (byte) (num - 142);
                levelTiles[y][x] = stripTile(levelTiles[y][x]);
                // Codes 142..156 map to kinds 0..14; each one also raises coinGoal by one.
                markCell(actor.kind);
                coinGoal++;
            }

        }

        // Returns the read offset after the last full triple, equal to 3 * (file_size / 3).
        return i;
    }

    private void loadSections() {
        dialogText = Resources.loadMultiStrings("lvld_s");
        int levels = 0;
        // Counts the "[END]" markers; each one closes a level's block of dialog lines.
        for (int i = 0; i < dialogText.length; i++) {
            if (dialogText[i][0].compareTo("[END]") == 0)
                levels++;
        }
        // levelStarts[k] is the first dialog row of level k; entry 0 is always 0 and each later
        // entry is the row just after an "[END]".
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
        if (effectImages == null) {
            effectImages = new Image[3];
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = loadImage("/gfx_e" + i + ".png");
                // Every effect image except the last is replaced by a copy made with copyImage.
                if (i < effectImages.length - 1)
                    effectImages[i] = copyImage(effectImages[i]);
            }
        }
        if (frameImagesD == null) {
            frameImagesD = new Image[22];
            for (int i = 0; i < frameImagesD.length; i++) {
                // When extraData is present, a zero at index i leaves frame i unloaded; extraData
                // must then have at least 22 entries.
                if ((extraData == null) || (extraData[i] != 0))
                    frameImagesD[i] = loadImage("/gfx_g" + i + ".png");
                else
                    frameImagesD[i] = null;
            }
        }
        if (extraImagesA == null) {
            extraImagesA = new Image[4];
            for (int i = 0; i < extraImagesA.length; i++) {
                extraImagesA[i] = loadImage("/gi" + i + ".png");
            }
        }
        if (digitImages == null) {
            digitImages = new Image[1];
            digitImages[0] = loadImage("/gi_fnt.png");
            digitData = Resources.store.loadData("gi_fnt_c");
        }
        if (objImages == null) {
            objImages = new Image[4];
            for (int i = 0; i < objImages.length; i++) {
                objImages[i] = loadImage("/gfx_objs" + i + ".png");
            }
        }
        if (objData == null)
            objData = Resources.store.loadData("gfx_objs_c");
        if (coreObjImages == null) {
            coreObjImages = new Image[1];
            for (int i = 0; i < coreObjImages.length; i++) {
                coreObjImages[i] = loadImage("/gfx_cobjs" + i + ".png");
            }
        }
        if (coreObjData == null)
            coreObjData = Resources.store.loadData("gfx_cobjs_c");
        if (bombImages == null) {
            bombImages = new Image[1];
            bombImages[0] = loadImage("/gfx_os.png");
        }
        if (bombData == null)
            bombData = Resources.store.loadData("gfx_os_c");

        if (coinImages == null) {
            coinImages = new Image[1];
            coinImages[0] = loadImage("/gfx_rocks.png");
        }
        if (coinData == null)
            coinData = Resources.store.loadData("gfx_rocks_c");

        if (frameImagesE == null) {
            frameImagesE = new Image[2];
            for (int i = 0; i < frameImagesE.length; i++) {
                frameImagesE[i] = loadImage("/gfx_ga" + i + ".png");
                // If either of the two frames fails to load, the whole array is dropped to null so
                // callers see both or none.
                if (frameImagesE[i] == null) {
                    frameImagesE = null;
                    break;
                }
            }
        }
        if (frameDataF == null)
            frameDataF = Resources.store.loadData("gfx_ga_c");

        if (exitImages == null) {
            exitImages = new Image[1];
            exitImages[0] = loadImage("/exit.png");
        }
        if (exitData == null)
            exitData = Resources.store.loadData("exit_c");

        // The back button image is loaded only on boards other than single player.
        if ((boardType != MODE_SINGLE) && (backButtonImage == null)) {
            backButtonImage = loadImage("/bt0.png");
        }

        if (barFrameImages == null) {
            int n = 2;
            // Boards other than single player use three bar frame images instead of two.
            if (boardType != 0)
                n = 3;
            barFrameImages = new Image[n];
            for (int i = 0; i < barFrameImages.length; i++) {
                barFrameImages[i] = loadImage("/gfx_gi" + i + ".png");
            }
        }
        if (barData == null)
            barData = Resources.store.loadData("gfx_gi_c");

        if (itemImages == null) {
            itemImages = new Image[1];
            itemImages[0] = loadImage("/gfx_i0.png");
        }
        if (itemData == null)
            itemData = Resources.store.loadData("gfx_i0_c");

        if (decoImages == null) {
            decoImages = new Image[2];
            for (int i = 0; i < decoImages.length; i++) {
                decoImages[i] = loadImage("/gfx_d" + i + ".png");
            }
        }
        if (decoData == null)
            decoData = Resources.store.loadData("gfx_d_c");

    }

    static final Image loadImage(String s) {
        return loadImageOrJpg(s);
    }

    private static Image loadImageAt(String name) {

        Image img = null;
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
        // resolvePath must return a name ending in a three-letter extension, since the last three
        // characters are replaced with "jpg".
        if ((img = loadImageAt(path = ImageLoader.resolvePath(s))) == null) {
            img = loadImageAt(path.substring(0, path.length() - 3) + "jpg");
        }
        return img;
    }

    private void loadMap(byte[] data) {
        // Saved map data when given, otherwise the bundled map for the current board type; a
        // missing file leaves the current state untouched.
        byte[] f = (data != null) ? data : Resources.openBytes(
                (boardType == MODE_SINGLE) ? "dedmorozx2_sp" : "dedmorozx2_mp");
        if (f == null)
            return;

        int n = 0;

        levelIndex = (int) f[n++];
        int W = (int) f[n++];
        int H = (int) f[n++];
        mapWidthCode = (int) f[n++];
        itemTotal = (int) f[n++];
        initialItems = (int) f[n++];
        mapCols = W + 1;
        mapRows = H + 1;
        cellGrid = null;
        levelTiles = null;
        cellGrid = new int[mapRows][mapCols];
        levelTiles = new byte[mapRows][mapCols];
        fogLayer = new byte[mapRows][mapCols];

        // The cell grid is read H by W, one short of the allocated size, so the last row and
        // column stay zero.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                cellGrid[y][x] = f[n++];

        int items = (int) f[n++] & 0xff;
        // The item count is little-endian: low byte first, then the high byte.
        items |= ((int) f[n++] & 0xff) << (8);

        for (int i = 0; i < items; i++) {
            int id = (int) f[n++] & 0xff;
            int x = (int) f[n++] & 0xff;
            int y = (int) f[n++] & 0xff;
            int param = (int) f[n++] & 0xff;
            param |= ((int) f[n++] & 0xff) << (8);
            Actor actor = allocEntity();
            actor.init(x << 8, y << 8, id, param);
            actor.kind = f[n++];
            // Actors with type 50..59 carry two extra bytes, facing then phase; other types do
            // not, so the read offset depends on the type.
            if ((actor.typeId >= 50) && (actor.typeId < 60)) {
                actor.facing = f[n++];
                actor.phase = f[n++];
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

        // Arguments are evaluated left to right, so the bytes are read in order: two signed bytes,
        // then a little-endian 16-bit value.
        initEntity(player, f[n++], f[n++], ((int) f[n++] & 0xff)
                | (((int) f[n++] & 0xff) << 8));
        initEntity(companion, f[n++], f[n++], ((int) f[n++] & 0xff)
                | (((int) f[n++] & 0xff) << 8));

        if (boardType != 0) {
            // The field order differs by board type and modeFlag; it must match the order used
            // when the same data was written.
            if (modeFlag != 0) {
                fireLevel = f[n++];
                companionDir = f[n++];
                hpShown = f[n++];
                coinCount = Resources.readInt(f, n);
                n += 4;
                attackTimer2 = f[n++];
                exitTime = Resources.readInt(f, n);
                n += 4;
            } else {
                companionDir = f[n++];
                fireLevel = f[n++];
                attackTimer2 = f[n++];
                exitTime = Resources.readInt(f, n);
                n += 4;
                hpShown = f[n++];
                coinCount = Resources.readInt(f, n);
                n += 4;
            }
        } else {
            fireLevel = f[n++];
            companionDir = f[n++];
            hpShown = f[n++];
            coinCount = Resources.readInt(f, n);
            n += 4;
            attackTimer2 = f[n++];
            exitTime = Resources.readInt(f, n);
            n += 4;
        }

        coinGoal = Resources.readInt(f, n);
        n += 4;

        elapsedTime = Resources.readInt(f, n);
        n += 4;
        animFrame2 = Resources.readInt(f, n);
        n += 4;

        // The trailing blocks are read only when the arrays already exist, and their lengths
        // decide how many bytes are consumed.
        if (extraData != null)
            for (int i = 0; i < extraData.length; i++) {
                extraData[i] = f[n++];
            }
        if (extraData2 != null)
            for (int i = 0; i < extraData2.length; i++) {
                extraData2[i] = f[n++];
            }

    }

    private void loadOptionalImages() {
        // Once loaded is set, none of the optional images are reloaded.
        if (loaded)
            return;
        try {
            if (tileImages == null) {
                tileImages = new Image[2][1];
                tileImages[0][0] = loadImage("/gfx_dust0.png");
                // Only an out-of-memory failure aborts the rest of the optional images; a plain
                // missing file leaves a null entry and loading goes on.
                if ((tileImages[0][0] == null) && (imageError < 0)) {
                    tileImages = null;
                    return;
                }
                tileImages[1][0] = loadImage("/gfx_dust1.png");
                if ((tileImages[1][0] == null) && (imageError < 0)) {
                    tileImages = null;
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
                    // When extraData2 is present, a zero at index i skips banner i.
                    if ((extraData2 != null) && (extraData2[i] == 0))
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
            if (entityImages == null) {
                entityImages = new Image[4];
                for (int i = 0; i < entityImages.length; i++) {
                    entityImages[i] = loadImage("/gfx_fp" + i + ".png");
                }
            }

            if (borderTiles == null) {
                borderTiles = new Image[2];
                for (int i = 0; i < borderTiles.length; i++) {
                    borderTiles[i] = loadImage("/gfx_be" + i + ".png");
                    if (borderTiles[i] == null) {
                        borderTiles = null;
                        break;
                    }
                }
            }
            backImage = null;
            if (backImage != null)
                return;
            try {
                // Default background number cycles 1..9 by level; an entry in lvlbgs for this
                // level replaces it.
                int n = ((levelIndex % 9) + 1);
                byte[] f = Resources.store.loadData("lvlbgs");
                if (levelIndex < f.length)
                    n = f[levelIndex];
                // Numbers below 10 are zero-padded to two digits, e.g. 7 gives "/f07.png".
                if (n < 10)
                    backImage = loadImage("/f0" + n + ".png");
                else
                    backImage = loadImage("/f" + n + ".png");
                if ((backImage != null) || (imageError >= 0))
                    try {
                        backImage = copyImage(backImage);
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
            byte[] f = Resources.openBytes(str);

            int n = 0;

            // Format: a frame count byte, then per entry a length byte, that many big-endian
            // 16-bit chars, and a 4-byte parameter.
            frames = f[n++];

            for (int i = 0; i < frames; i++) {
                len = f[n++];
                strs[i] = new String();
                char c;
                for (int j = 0; j < len; j++) {
                    c = (char) (((f[n++] & 0xff) << 8) + (f[n++] & 0xff));
                    strs[i] = strs[i] + c;
                }

                params[i] = Resources.readInt(f, n);
                n += 4;

            }

        } catch (Exception e) {
            // Any failure, including a missing file or arrays too small, returns -1.
            frames = -1;
        }

        return frames;
    }

    private static short[] readShorts(byte[] f, int n, int frames) {
        if (f == null)
            return null;
        try {
            // Reads frames / 2 big-endian shorts; an odd trailing byte is ignored, e.g. 7 bytes
            // give 3 shorts.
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
            byte[] f = Resources.store.loadData(str);
            return readShorts(f, 0, f.length);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadLevelScores() {
        for (int i = 0; i < 1; i++) {
            int j = loadStrings(APP_NAME + "_" + (0), levelNames[0],
                    levelCounts[0]);
            if (j < 0)
                j = 0;
            // A failed load is recorded as zero entries.
            levelScores[0] = j;
        }
    }

}

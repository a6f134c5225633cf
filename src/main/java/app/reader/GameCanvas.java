package app.reader;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import z.playw.commandos.Mid;

public final class GameCanvas extends FullCanvas {
    public static PageScreen overlay = null;
    public static byte screenState = 0;
    public static byte previousScreen = 0;
    public static byte subScreen = 0;
    public static byte stage = 0;
    public static byte renderMode = 1;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth;
    public static long stepStartTime;
    public static int introStep = 0;
    public static String[] strings;
    public static final byte[] startDirections = new byte[]{0, 0, 0, 0, 0, 3, 0, 2, 0};
    public static BitmapFont bigFont;
    public static long splashStartTime;
    public static long blinkTime;
    public static Image emblemImage = null;
    public static SpriteAnimation medalSprites = null;
    public static Image splashImage = null;
    public static SpriteAnimation playerSprites;
    public static SpriteAnimation enemySprites;
    public static SpriteAnimation interfaceSprites;
    public static AnimatedTileset tilesets[];
    public static LevelLoader levelData;
    public static GameMap tileMap;
    public static PlayerUnit player;
    public static PlayerUnit pendingPlayer;
    public static Vehicle focusUnit;
    public static Vehicle units[];
    public static int selectedUnit;
    public static boolean unitSelectPending;
    public static byte pendingAction;
    public static Vector visibleUnits, visiblePlayers;
    public static Vehicle unitPoolArray[];
    public static UnitPool unitPool;
    public static boolean hudReady = false;
    public static int hudOffset = 0;
    public static int hudPhase = 0;
    public static int hudState = 0;
    public static int hudSlide = 0;
    public static int hudScroll = 0;
    public static int messageY = 123;
    public static String message = null;
    public static byte resetCounter;
    public static int totalScore;
    public static int shotBonus;
    public static int killBonus;
    public static int alarmBonus;
    public static byte shotCount;
    public static int killCount;
    public static byte alarmCount;
    public static int vehicleCount;
    public static int actionTimer;
    public static boolean vehicleEscaped;
    public static int captureState;
    public static PlayerUnit captor;
    public static Vector exitPoints = new Vector();
    public static boolean paused;
    public static byte levelIndex;
    public static byte unlockedLevels = 1;
    public static byte savedLevel = 0;
    // medal thresholds per level
    public static final int[][] medalThresholds = new int[][]{
        {620 + 100, 440 + 120, 300 + 100},
        {589 + 100, 416 + 120, 283 + 100},
        {282 + 100, 197 + 100, 112 + 100}
    };
    public static MultiTapInput keypad = new MultiTapInput(
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static boolean inputEnabled = true;
    // press order of the held direction keys, 1 being the latest
    public static int[] keyHeld = new int[]{0, 0, 0, 0, 0};
    public static boolean keyPending = false;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferCols;
    public static int bufferRows;
    public static boolean[] menuEnabled = new boolean[]{true, true, true, true};
    private static boolean mapLoaded;
    private static boolean unitsLoaded;
    private boolean splashLoaded;
    public static byte menuFlags = 0;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static short[][] menuItems = new short[][]{{7, 10, 11, 12}, {15, 14}, {17, 18}, {19, 20}, {24},
            {42, 43, 44, 45}, {42, 43, 44, 45}, {19, 20}, {53}, {30, 23, 32}, {7, 11, 12}};
    public static short[] currentMenuItems;
    public int tick = 0;
    public static boolean gameStarted;
    // stack of up to four saved menu screens, ten bytes each
    public static byte[] menuStack = new byte[40];
    public static int menuStackTop = -1;
    public static int[] menuPositions = new int[4];
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;
    private static short[][] codeMap = new short[][]{
        {
            33, 34,
            34, 45,
            36, 46,
            38, 45,
            39, 45,
            40, 45,
            41, 45,
            42, 45,
            43, 45,
            44, 46,
            47, 45,
            48, 46,
            49, 46,
            50, 46,
            51, 46,
            52, 46,
            55, 68,
            56, 69,
            57, 70,
            58, 71,
            59, 72,
            60, 73,
            61, 74,
            62, 75,
            63, 76,
            64, 77,
            65, 78,
            66, 79,
            67, 80,
            81, 46
        }
    };
    public static Vector animationTimeline;
    public static final String[] saveNames = new String[]{"hs", "gd"};
    public static int cursorStep = 0;
    public static boolean steering = false;
    public boolean canvasReady;
    public static int loadingMessage = -1;
    public static long gameTime = 0L;
    public static Vector spriteQueue;
    private static ListScroller menu;
    public static byte inputState = 0;
    public static int chosenItem = 0;
    public static boolean running = false;
    public static boolean frameDirty = false;
    public static long elapsedTime = 0L;
    public static long lastFrameTime;
    public static int frameAccumulator;
    public static byte alarmState;
    public static boolean blinkPhase = true;
    public static boolean alarmActive = false;
    public static final int[] alarmColors = new int[]{-256, -65536};

    private static void queueBatch(long data[]) {
        animationTimeline.addElement(data);
        raiseAlarm(null);
    }

    public static void queueSprite(long time, int x, int y,
            int width, int height, boolean randomize, int kind) {
        if (animationTimeline == null) {
            animationTimeline = new Vector();
        }
        long[] batch = new long[9];
        batch[0] = randomize
                ? Collision.randomRange(x + 1, x + width - 1)
                : x + (width >> 1);
        batch[1] = randomize
                ? Collision.randomRange(y + 1, y + height - 1)
                : y + (height >> 1);
        batch[6] = randomize
                ? Collision.randomRange((int) time, (int) time + 1000)
                : (int) time;
        batch[2] = x - 2;
        batch[3] = y - 2;
        batch[4] = width + 4;
        batch[5] = height + 4;
        batch[7] = 1L;
        batch[8] = kind;
        queueBatch(batch);
    }

    public static short mapCode(short code) {
        for (int i = 0; i < codeMap[0].length; i+=2) {
            if (codeMap[0][i] == code) {
                return codeMap[0][i + 1];
            }
        }
        return -1;
    }

    public GameCanvas() {
        canvasReady = false;
        clearKeys();
        loadFonts();
    }

    private static void setMessage(String msg) {
        message = msg;
        messageY = 123;
    }

    private static void resetHud() {
        hudScroll = 2;
        hudSlide = interfaceSprites.getAnimHeight(0);
        hudPhase = 0;
        hudState = 2;
        messageY = 128;
        hudScroll = 0;
    }

    public static void showMessage(String msg) {
        if (msg != null) {
            setMessage(msg);
        }
        if (hudReady) {
            resetHud();
            animateHud();
        }
        hudReady = true;
        hudPhase++;
    }

    private static void clearKeys() {
        for (int k = 0; k < keyHeld.length; k++) {
            keyHeld[k] = 0;
        }
        keyPending = false;
    }

    private static void pressKey(byte key) {
        for (int k = 0; k < keyHeld.length; k++) {
            if (keyHeld[k] > 0) {
                keyHeld[k]++;
            }

        }
        keyHeld[key] = 1;
        keyPending = true;
    }

    private static void releaseKey(byte key) {
        boolean pending = false;
        int order = keyHeld[key];
        keyHeld[key] = 0;
        for (int k = 0; k < keyHeld.length; k++) {
            if (keyHeld[k] > order) {
                keyHeld[k]--;
            }
            if (keyHeld[k] > 0) {
                pending = true;
            }
        }
        keyPending = pending;
    }

    private void refreshLoading() {
        if (loading == false) {
            return;
        }
        progress++;
        measureFrameDelta();
        repaint();
        serviceRepaints();
    }

    private void loadIntro() {
        loading = true;
        progressMax = 2;
        progress = 0;
        refreshLoading();
        ResourceLoader.getInstance();
        logoImage = ResourceLoader.loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoWidth = logoImage.getWidth();
        logoX = 64 - (logoWidth >> 1);
        logoY = 64 - (logoHeight >> 1);
        refreshLoading();
        loading = false;
    }

    private static void releaseLogo() {
        logoImage = null;
        Collision.collect();
    }

    private void enterMenu(boolean calledFromLoadStep) {
        if (splashLoaded) {
            return;
        }

        if (!calledFromLoadStep) {
            loading = true;
            progressMax = 4;
            progress = 0;
        }

        refreshLoading();

        refreshLoading();

        menu = new ListScroller();
        if (splashImage == null) {
            ResourceLoader.getInstance();
            splashImage = ResourceLoader.loadImage("splash.png");
        }
        refreshLoading();

        refreshLoading();
        splashLoaded = true;
        if (!calledFromLoadStep) {
            loading = false;
        }

        Collision.collect();
    }

    private void leaveMenu() {
        if (!splashLoaded) {
            return;
        }

        Collision.collect();
        splashLoaded = false;
        splashImage = null;
    }

    private static void loadFonts() {
        bigFont = new BitmapFont(ResourceLoader.getInstance().readBytes("bigfont.ajo"), 0);
        medalSprites = new SpriteAnimation(ResourceLoader.getInstance().readBytes("medals.ajo"), 0, 1500, true);
    }

    private static void createBackBuffer(int screenWidth, int screenHeight, byte tileWidth, byte tileHeight) {
        bufferCols = screenWidth / tileWidth + (screenWidth % tileWidth == 0 ? 1 : 2);
        bufferRows = screenHeight / tileHeight + (screenHeight % tileHeight == 0 ? 1 : 2);
        backBuffer = Image.createImage(bufferCols * tileWidth, bufferRows * tileHeight);
        backGraphics = backBuffer.getGraphics();
    }

    private static final void releaseBackBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    private void loadLevel() {
        showLoadingMessage();
        Collision.collect();
        loading = true;
        progressMax = 14;
        progress = 0;
        refreshLoading();
        loadSprites();
        loadLevelData();
        enableAllMenus();
        Collision.collect();
        hideLoadingMessage();
        loading = false;
    }

    private static void resetTilesets() {
        tilesets = null;
        tilesets = new AnimatedTileset[2];
    }

    private final void loadTilesets() {
        resetTilesets();
        for (byte ts = 0; ts < 2; ts++) {
            tilesets[ts] = new AnimatedTileset(
                    "tileset" + levelData.tilesetSuffix(ts) + ".png", levelData.tileWidth,
                    levelData.tileHeight);
            AnimatedTileset.loadInfo("graphicSet"
                    + levelData.tilesetSuffix(ts)
                    + ".nfo", tilesets[ts]);

            refreshLoading();
        }
    }

    private static int findNextUnit(Vehicle[] unitsIn, int before) {
        for (int i = unitsIn.length - 1; i > before; i--) {
            if (unitsIn[i] != null) {
                return i;
            }
        }
        return -1;
    }

    private Vehicle[] compactUnits(Vehicle[] unitsIn) {
        if (unitsIn != null) {
            for (int i = unitsIn.length - 1; i >= 0; i--) {
                int next = findNextUnit(unitsIn, i);
                if (unitsIn[i] == null && next != -1) {
                    unitsIn[i] = unitsIn[next];
                    unitsIn[next] = null;
                }
            }
        }
        return trimUnits(unitsIn);
    }

    private Vehicle[] trimUnits(Vehicle[] unitsIn) {
        Vehicle[] trimmed = new Vehicle[unitsIn.length
                - (unitsIn.length - firstEmptySlot(unitsIn))];
        for (int i = 0; i < trimmed.length; i++) {
            trimmed[i] = unitsIn[i];
        }
        return trimmed;
    }

    private static int firstEmptySlot(Vehicle[] unitsIn) {
        for (int i = 0; i < unitsIn.length; i++) {
            if (unitsIn[i] == null) {
                return i;
            }
        }
        return unitsIn.length;
    }

    private final void loadLevelData() {
        if (mapLoaded) {
            return;
        }

        levelData = LevelLoader.load(
                "level" + levelIndex + ".map");

        GameMap.setup(levelData.cols,
                levelData.rows,
                levelData.tileWidth,
                levelData.tileHeight);

        refreshLoading();

        createBackBuffer(128, 128,
                levelData.tileWidth,
                levelData.tileHeight);

        loadTilesets();
        refreshLoading();
        pendingPlayer = null;
        GameMap.slots = null;
        units = LevelLoader.loadUnits("level"
                + levelIndex
                + ".map.items");
        units = compactUnits(units);
        selectedUnit = -1;
        unitSelectPending = false;
        pendingAction = 0;
        alarmState = -1;
        mapLoaded = true;
        renderMode = 1;
    }

    private final void loadSprites() {
        if (unitsLoaded) {
            return;
        }

        interfaceSprites = new SpriteAnimation(ResourceLoader.getInstance().readBytes("interface.ajo"), 0, 15000, true);
        refreshLoading();
        playerSprites = new SpriteAnimation(ResourceLoader.getInstance().readBytes("greenberet.ajo"), 0, -1, true);

        refreshLoading();
        refreshLoading();
        refreshLoading();
        refreshLoading();
        refreshLoading();
        enemySprites = new SpriteAnimation(ResourceLoader.getInstance().readBytes("soldadoenemy.ajo"), 0, -1, true);
        refreshLoading();
        refreshLoading();
        refreshLoading();
        tileMap = new GameMap();
        createUnitPool();
        refreshLoading();
        unitsLoaded = true;
        Collision.collect();
    }

    private static final void unloadLevel() {
        if (mapLoaded) {
            levelData = null;
            units = null;
            enemySprites = null;
            tilesets = null;
            releaseBackBuffer();
            Collision.collect();
            mapLoaded = false;
        }
    }

    private static final void unloadSprites() {
        if (unitsLoaded) {
            playerSprites = null;
            pendingPlayer = null;
            player = null;
            visibleUnits = null;
            visiblePlayers = null;
            units = null;
            focusUnit = null;
            tileMap = null;
            interfaceSprites = null;
            unitPoolArray = null;
            unitPool = null;
            Collision.collect();
            unitsLoaded = false;
        }
    }

    private static void unloadAll(boolean exit) {
        unloadLevel();
        unloadSprites();
        Collision.collect();
    }

    private final void startLevel() {
        leaveMenu();
        resetCounters();
        loadLevel();
        loading = true;
        if (screenState == 4) {
            if (savedLevel == levelIndex) {
                renderMode = 1;
                loadSettings(1);
                for (int i = 0; i < units.length; i++) {
                    if (units[i].phase == 3
                            && units[i].tier == 0) {
                        GameMap.dropUnit(units[i]);
                    }
                }
                units = tileMap.filterUnits(units);
            } else {
                savedLevel = levelIndex;
                saveSettings(0);
                resetSettings(1);
                alarmCount = 0;
                shotCount = 0;
            }
            GameMap.dirty = false;
        }
        prepareLevel();
        loading = false;
    }

    private static void resetCounters() {
        totalScore = 0;
        shotBonus = 0;
        killBonus = 0;
        alarmBonus = 0;
        shotCount = 0;
        killCount = 0;
        alarmCount = 0;
        resetCounter = 0;
        vehicleCount = 0;
        PlayerUnit.pendingMessage = null;
        PlayerUnit.actions[1] = 1;
        PlayerUnit.actions[0] = 0;
    }

    private static void prepareLevel() {
        player = pendingPlayer;
        // the level's facing (PlayerUnit.initState), or the saved one on a continued mission
        player.setDirection(player.direction);
        tileMap.reset();

        keypad.resetRead();

        clearKeys();

        visibleUnits = null;
        visiblePlayers = null;
        resetHud();
        hudState = 0;
        gameStarted = true;
        animationTimeline = null;
    }

    private static void createUnitPool() {
        if (unitPoolArray == null) {
            unitPoolArray = new Vehicle[6];
            for (int i = 0; i < 6; i++) {
                unitPoolArray[i] = new Vehicle();
            }
            unitPool = new UnitPool(unitPoolArray);
        }
    }

    public static final void updateUnits() {
        Entity entity = unitPool.head;

        while (entity != null) {
            Entity current = entity;
            if (!current.active) {
                releaseUnit((Vehicle) current);
            }
            entity = current.next;
        }
    }

    private static void releaseUnit(Vehicle unit) {
        unitPool.release(unit);
    }

    private static Vehicle acquireUnit() {
        return (Vehicle) unitPool.acquire();
    }

    public static final void spawnUnit(int id, int hp,
            int tile, int level, PlayerUnit attacker) {
        Vehicle unit;
        if ((unit = acquireUnit()) != null) {
            shotCount++;
            unit.spawn(tile, level, id, hp, attacker);
        }
    }

    // this version ships no sound files: a short tone for 0 (hit) and 1 (shot)
    public static void playSound(byte id, boolean flag) {
        try {
            Manager.playTone(id == 0 ? 60 : 84, 60, 80);
        } catch (Exception e) {
        }
    }

    public static void spawnObject(int x, int y, byte kind) {
        GameMap.triggers.addElement(new int[]{x, y, kind});
    }

    private static void loadStrings() {
        strings = loadStringTable("lang.dat");
    }

    private static String replaceAll(String text, String search, String replaceBy) {
        if (text.length() == 0) {
            return text;
        }
        int len = search.length();
        if (len == 0) {
            return text;
        }
        StringBuffer resultBuf = new StringBuffer();
        int found;
        while ((found = text.indexOf(search)) != -1) {
            if (found != 0) {
                resultBuf.append(text.substring(0, found
                        - len + search.length()) + replaceBy);

            } else {
                resultBuf.append(replaceBy);
            }
            text = text.substring(found + len);
        }
        resultBuf.append(text);
        return resultBuf.toString();
    }

    private static String[] loadStringTable(String fileName) {
        try {
            byte[] fileBytes = ResourceLoader.getInstance().readBytes(fileName);
            Vector stringVector = new Vector();
            String string = null;
            int read = 0;

            ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((read = inputStream.read()) != -1) {
                baos.write(read);
                if (read == 10) {
                    string = new String(baos.toByteArray(),
                            "UTF-8");

                    string = string.toUpperCase();
                    stringVector.addElement(string);
                    baos.reset();
                }
            }
            // a last line with no line end
            if (baos.size() > 0) {
                stringVector.addElement(new String(baos.toByteArray(), "UTF-8").toUpperCase());
            }

            String[] array = new String[stringVector.size()];
            for (int i = 0; i < stringVector.size(); i++) {
                array[i] = (String) stringVector.elementAt(i);

                if (array[i].endsWith("\r\n")) {
                    array[i] = array[i].substring(0, array[i].length() - 2);
                }

                array[i] = replaceAll(array[i], "^", "\n");
            }
            return array;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loadSettings(int i) {
        DataInputStream in;
        if ((in = Mid.readRecord(saveNames[i])) == null) {
            resetSettings(i);
            return false;
        }
        try {
            switch (i) {
                case 0:
                    unlockedLevels = in.readByte();
                    savedLevel = in.readByte();
                    break;

                case 1:
                    // the player (17 bytes), then 17 bytes a unit; any other size: nothing saved
                    if (in.available() != 17 + 17 * units.length) {
                        resetSettings(i);
                        return false;
                    }
                    pendingPlayer.setPosition(in.readInt() >> 10, in.readInt() >> 10);
                    pendingPlayer.direction = in.readByte();
                    pendingPlayer.energy = in.readByte();
                    pendingPlayer.displayEnergy = pendingPlayer.energy;
                    pendingPlayer.selectedSlot = in.readByte();
                    killCount = in.readInt();
                    alarmCount = in.readByte();
                    shotCount = in.readByte();
                    for (int u = 0; u < units.length; u++) {
                        units[u].readSaved(in);
                    }
                    break;

                default:
                    break;
            }
            return true;
        } catch (IOException ioe) {
            resetSettings(i);
            return false;
        }
    }

    private static void resetSettings(int i) {
        switch (i) {
            case 0:
                unlockedLevels = 1;
                savedLevel = -1;
                break;

            case 1:
                // no mission in progress: saveSettings(1) writes an empty record
                player = null;
                break;

            default:
                break;
        }
        saveSettings(i);
    }

    public static void saveSettings(int i) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            switch (i) {
                case 0:
                    out.writeByte(unlockedLevels);
                    out.writeByte(savedLevel);
                    break;

                case 1:
                    if (player != null) {
                        out.writeInt(player.fixedX);
                        out.writeInt(player.fixedY);
                        out.writeByte(player.direction);
                        out.writeByte(player.energy);
                        out.writeByte(player.selectedSlot);
                        out.writeInt(killCount);
                        out.writeByte(alarmCount);
                        out.writeByte(shotCount);
                        for (int u = 0; u < units.length; u++) {
                            units[u].writeSaved(out);
                        }
                    }
                    break;

                default:
                    break;
            }
            Mid.writeStream(saveNames[i], bos);

            out.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        if (loading) {
            return;
        }
        keypad.resetRead();
        switch (screenState) {
            case 3:
                return;

            case 4:
                if (tileMap != null) {
                    beginTransition((byte) 1);
                }
                break;

            default:
                break;
        }
    }

    public final void hideNotify() {
        if (loading) {
            return;
        }
        keypad.resetRead();
        switch (screenState) {
            case 3:
                return;

            case 4:
                if (tileMap != null) {
                    beginTransition((byte) 1);
                }
                break;

            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        renderScreen(g);
    }

    private void renderScreen(Graphics g) {
        if (!running) {
            fillRect(g, 0, 0, 128, 128, -16777216);
            return;
        }

        if (loading) {
            renderLoading(g);
            if (progress >= progressMax) {
                loading = false;
            }
            return;
        }

        if (overlay != null) {
            overlay.render(g);
            return;
        }

        switch (screenState) {
            case 0:
                renderIntro(g);
                return;

            case 1:
                renderSplash(g);
                return;

            case 3:
                renderMenu(g);
                return;

            case 4:
                if (renderMode != 3 && renderMode != 4) {
                    renderGame(g);
                    return;
                }
                return;

            case 6:
                renderSubScreen(g);
                return;

            case 7: {
                // mission results
                g.setClip(0, 0, 128, 128);
                clearScreen(g);
                bigFont.drawText(g, strings[42 + levelIndex], 0, 10, 128, 106, 65);

                bigFont.drawText(g, strings[56], 5, 25, 61, 106, 68);
                bigFont.drawText(g, String.valueOf(killCount), 69, 25, 128, 106, 68);
                bigFont.drawText(g, "+ " + String.valueOf(killBonus), 96, 25, 128, 106, 68);

                bigFont.drawText(g, strings[57], 5, 45, 61, 106, 68);
                bigFont.drawText(g, String.valueOf(alarmCount), 69, 45, 128, 106, 68);
                bigFont.drawText(g, "+ " + String.valueOf(alarmBonus), 96, 45, 128, 106, 68);

                bigFont.drawText(g, strings[58], 5, 65, 61, 106, 68);
                bigFont.drawText(g, String.valueOf(shotCount), 69, 65, 128, 106, 68);
                bigFont.drawText(g, "+ " + String.valueOf(shotBonus), 96, 65, 128, 106, 68);

                int y = 65 + (20 + bigFont.lineHeight);
                g.setColor(0);
                g.fillRect(5, y, 118, 2);

                bigFont.drawText(g, strings[21], 5, 116, 68);
                if (levelIndex > 0) {
                    renderMedal(g, levelIndex - 1, totalScore, 69, 104);
                }
                bigFont.drawText(g, "  " + String.valueOf(totalScore), 96, 116, 68);
                break;
            }

            case 8: {
                int offset = bigFont.lineHeight >> 2;
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(emblemImage, 128 - emblemImage.getWidth() >> 1,
                        128 - emblemImage.getHeight() >> 1, 20);
                bigFont.drawText(g, strings[22], 0, offset, 128, 128, 65);
                break;
            }

            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                bigFont.drawText(g, strings[54], 64, 64, 3);
                break;
            }

            default:
                return;
        }
        renderSoftKeys(g, 1);
    }

    private void renderSubScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        switch (subScreen) {
            case 1:
                subScreen = 2;
                return;

            case 2:
                if (stage == 9) {
                    bigFont.drawText(g, strings[51], 0, 4, 128, 20, 3);
                } else {
                    bigFont.drawText(g, strings[31], 0, 4, 128, 20, 3);
                }
                renderMenuList(g, menu);
                renderSoftKeys(g, menuFlags);
                break;

            case 3:
                subScreen = 0;
                handleAction(chosenItem);
                return;

            default:
                break;
        }
    }

    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
    }

    private static void renderSplash(Graphics g) {
        g.drawImage(splashImage, 0, 0, 20);

        if (gameTime - blinkTime < 250L) {
            bigFont.drawText(g, strings[27], 0, 96, 128, 128, 17);
            return;
        }
        if (gameTime - blinkTime > 500L) {
            blinkTime = gameTime;
        }
    }

    private final void renderMenu(Graphics g) {
        renderBackdrop(g);
        g.setClip(0, 0, 128, 128);
        if (stage == 7) {
            bigFont.drawText(g, strings[17], 0, 4, 128, 20, 3);
        } else if (stage != 0 && stage != 6) {
            bigFont.drawText(g, strings[stage], 0, 4, 128, 20, 3);
        }
        renderMenuList(g, menu);
        renderSoftKeys(g, menuFlags);
    }

    private static void renderGame(Graphics g) {
        tileMap.draw(g, -GameMap.getCameraX(),
                -GameMap.getCameraY());

        g.setClip(0, 0, 128, 128);
        renderBorder(g);
        renderHealthBars(g);

        renderActionSlots(g);
        renderBottomBar(g);
    }

    private static final void renderBorder(Graphics g) {
        blinkPhase = !blinkPhase;
        if (alarmState != -1) {
            g.setColor(alarmColors[alarmState]);
            for (int i = 0; i < 1; i++) {
                g.drawRect(i, i, 127 - (i << 1), 127 - (i << 1));
            }
            interfaceSprites.draw(g, 2, gameTime, 128, 0, 0, true);
            return;
        }
        interfaceSprites.draw(g, 0, 128, 0, 0);
    }

    private static final void renderHealthBars(Graphics g) {
        int x = 1;
        int i = 0;
        while (i < GameMap.slots.length) {
            int percent = pendingPlayer.displayEnergy * 100 / 100;
            int w = 30 * percent / 100;
            g.setColor(-16777216);
            g.fillRect(x, 1, 30, 4);

            g.setColor(Collision.colorFor(120 * percent / 100, 100, 100));
            g.fillRect(x + 1, 2, w - 2, 2);
            if (pendingPlayer.state == 5 && gameTime / 40L % 2L == 0L) {
                g.setColor(-65536);
                g.fillRect(x, 0, 30, 1);
            }
            i++;
            x += 30;
        }
    }

    private static final void renderActionSlots(Graphics g) {
        if (renderMode != 2 && renderMode != 0) {
            int y = 128 - interfaceSprites.getAnimHeight(9);
            int width = interfaceSprites.getFrameWidth(0 + PlayerUnit.actions[0]);
            int height = interfaceSprites.getFrameHeight(0);
            for (int i = 0; i < PlayerUnit.actions.length; i++) {
                byte action;
                if ((action = PlayerUnit.actions[i]) != -1) {
                    interfaceSprites.drawFrame(g, action + 0, 0, y - height + hudScroll, 0);
                }
                y -= height;
            }

            int startX = 128 - player.selectedSlot * height - interfaceSprites.getAnimHeight(9) - height + hudScroll;
            int offsetWidth = width - 1;
            int offsetHeight = height - 1;
            // the cursor frame is built up one rectangle per frame
            switch (cursorStep) {
                case 0:
                case 3:
                    g.setColor(15706591);
                    g.drawRect(0, startX, offsetWidth, offsetHeight);
                    cursorStep++;
                    break;

                case 1:
                case 4:
                    g.setColor(16777215);
                    g.drawRect(1, startX + 1, offsetWidth - 2, offsetHeight - 2);
                    cursorStep++;
                    break;

                case 2:
                case 5:
                    g.setColor(16759296);
                    g.drawRect(2, startX + 2, offsetWidth - 4, offsetHeight - 4);
                    cursorStep++;
                    break;

                default:
                    g.setColor(15706591);
                    g.drawRect(0, startX, offsetWidth, offsetHeight);
                    g.setColor(16777215);
                    g.drawRect(1, startX + 1, offsetWidth - 2, offsetHeight - 2);
                    g.setColor(16759296);
                    g.drawRect(2, startX + 2, offsetWidth - 4, offsetHeight - 4);
                    break;
            }

            interfaceSprites.draw(g, 5, 0, y + hudScroll, 0);
        }
    }

    private static final void renderBottomBar(Graphics g) {
        interfaceSprites.draw(g, 0, 0, 128 + hudSlide, 0);

        interfaceSprites.draw(g, renderMode == 2
                ? 4
                : GameMap.slots[0], 0, 128 + hudSlide, 0);

        interfaceSprites.draw(g, 9, 0, 128, 0);
        interfaceSprites.draw(g, 9, 128 - interfaceSprites.getAnimWidth(9), 128, 0);

        if (message != null) {
            int oldSpace = bigFont.lineGap;
            bigFont.lineGap = oldSpace - 2;

            int x = interfaceSprites.getFrameWidth(4) + 2;
            g.setClip(x, 112, 90, 11);

            int textHeight = bigFont.drawText(g, message, x, messageY, 90, 128, 20).length
                    * (bigFont.lineGap + bigFont.lineHeight);

            if (messageY + textHeight < 128 - (interfaceSprites.getAnimHeight(0) >> 1)) {
                hudPhase++;
                message = null;
            }
            bigFont.lineGap = oldSpace;
        }
    }

    public static final void setMenuEnabled(byte index, boolean enabled) {
        menuEnabled[index] = enabled;
    }

    private static void enableAllMenus() {
        for (int i = 0; i < menuEnabled.length; i++) {
            menuEnabled[i] = true;
        }
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h,
            int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private final void updateView() {
        byte[] xy = new byte[2];
        GameMap.centerOn(player.getX(),
                player.getY());
        if (GameMap.findCameraCell(xy) != 0) {
            tileMap.applyTiles(xy);
        }
        if (visibleUnits
                == null) {
            visibleUnits = new Vector();
        } else {
            visibleUnits.removeAllElements();
        }

        alarmActive = false;
        for (int i = 0; i < units.length; i++) {
            if (units[i].active && units[i].awake) {
                switch (units[i].phase) {
                    case 3:
                        visibleUnits.addElement(units[i]);
                        break;

                    default:
                        if (!GameMap.isInView(units[i].getLeft(),
                                units[i].getTop(), units[i].getWidth(),
                                units[i].getHeight())
                                && (units[i] != focusUnit
                                || !GameMap.isInView(units[i].getLeft() - 50,
                                        units[i].getTop() - 50,
                                        units[i].getWidth() + 100,
                                        units[i].getHeight() + 100))) {
                            break;
                        }
                        visibleUnits.addElement(units[i]);
                        updateUnitAction(i);
                        break;
                }
            }
        }

        if (visiblePlayers
                == null) {
            visiblePlayers = new Vector();
        } else {
            visiblePlayers.removeAllElements();
        }
        if (GameMap.isInView(pendingPlayer.getLeft(),
                pendingPlayer.getTop(), pendingPlayer.getWidth(),
                pendingPlayer.getHeight())) {
            visiblePlayers.addElement(pendingPlayer);
        }

        tileMap.resetTiles();
        int left = pendingPlayer.left();
        int top = pendingPlayer.top();
        int right = pendingPlayer.right();
        int bottom = pendingPlayer.bottom();
        tileMap.markRect(left, top, right, bottom);

        for (int i = 0; i < visibleUnits.size(); i++) {
            Vehicle unit = (Vehicle) visibleUnits.elementAt(i);
            if (unit.phase == 7) {
                tileMap.markRect(unit.getLeft(), unit.getTop(),
                        unit.getRight(), unit.getBottom());
            }
        }
        int[] trigger;
        for (int i = 0; i < GameMap.triggers.size(); i++) {
            trigger = (int[]) GameMap.triggers.elementAt(i);
            left = trigger[0] - 10;
            top = trigger[1] - 10;
            tileMap.markRect(left, top, left + 20, top + 20);
        }
    }

    private static void updateUnitAction(int unitIndex) {
        if (units[unitIndex].phase != 7 || units[unitIndex].isDying()) {
            return;
        }

        if (alarmState == 1 && !units[unitIndex].hasTarget() && player != null) {
            units[unitIndex].setTarget(player, GameMap.currentTime());
        }
    }

    public static void raiseAlarm(Vehicle unit) {
        if (focusUnit == null) {
            focusUnit = unit;
            GameMap.clearFocus();
        }
        if (alarmState != 1) {
            alarmCount++;
            alarmState = 1;
        }
    }

    private static void updateAlarm() {
        if (unitSelectPending && selectedUnit != -1
                && selectedUnit < units.length) {
            unitSelectPending = false;
            GameMap.dropUnit(units[selectedUnit]);
            selectedUnit = -1;
            units = tileMap.filterUnits(units);
        }
        if (alarmState == 1) {
            alarmActive = false;
            for (int i = 0; i < units.length && !alarmActive; i++) {
                if (units[i].active && units[i].awake && units[i].phase == 7) {
                    alarmActive = units[i].isChasing()
                            || units[i].state == 10 && alarmState == 1;

                    if (units[i].isChasing() && focusUnit == null) {
                        focusUnit = units[i];
                        GameMap.clearFocus();
                    }
                }
            }
            if (!alarmActive) {
                alarmState = -1;
                focusUnit = null;
                GameMap.clearFocus();
            }
        }
    }

    private void renderIntro(Graphics g) {
        canvasReady = false;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        switch (introStep) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                break;

            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(logoImage, logoX, logoY, 20);
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                break;

            default:
                break;
        }
        canvasReady = true;
    }

    private void renderMenuList(Graphics g, ListScroller menuScroller) {
        int y = menuScroller.getScrollOffset();

        if (stage == 14) {
            g.setClip(0, 18 + (menuScroller.arrowSize << 1), 128, 91 - (menuScroller.arrowSize << 2));
        }
        for (int i = menuScroller.firstIndex; i <= menuScroller.lastIndex; i++) {
            renderMenuItem(g, i, y, menuScroller.circular ? i == menuScroller.cursor : false);

            y += ListScroller.getItemSpan(i);
        }

        if (stage == 9 || stage == 14) {
            g.setClip(0, 0, 128, 128);
        }
        measureMenuWidth();
        menuScroller.paint(g, 16711680);
    }

    private static int measureMenuWidth() {
        int width = 0;

        for (int i = 0; i < ListScroller.itemSizes.length; i++) {
            int w;
            if ((w = bigFont.measure(strings[currentMenuItems[i]].toCharArray())) > width) {
                width = w;
            }
        }
        int w;
        if (unlockedLevels < 7 && stage == 6 && (w = bigFont.measure(strings[49].toCharArray())) > width) {
            width = w;
        }

        return width;
    }

    private int renderMenuItem(Graphics g, int i, int y, boolean selected) {
        int width = 0;
        switch (ListScroller.viewIndex) {
            case 0:
                width = drawMenuItem(g, i, y, selected);
                break;

            default:
                break;
        }
        return width;
    }

    private static int drawMenuItem(Graphics g, int i, int y, boolean selected) {
        bigFont.setSpacing(1);
        short index;
        if (i > unlockedLevels - 1 && stage == 6) {
            bigFont.drawText(g, strings[49], 0, y, 128, 20, 17);
            index = 49;
        } else {
            bigFont.drawText(g, strings[currentMenuItems[i]], 0, y, 128, 20, 17);
            index = currentMenuItems[i];
        }
        int width = bigFont.measure(strings[index].toCharArray());

        int startX = 64 - width / 2;

        if (selected) {
            int blink = gameTime / 200L % 2L == 0L ? 1 : 0;

            // locked levels get grey arrows
            if (i > unlockedLevels - 1 && stage == 6) {
                g.setColor(8947848);
            } else {
                g.setColor(16737792 - blink * 26112);
            }
            int xLeft = startX - 2 - blink;
            int yLine = y + 6;

            g.fillRect(xLeft - 3, yLine, 1, 1);
            g.fillRect(xLeft - 2, yLine - 1, 1, 3);
            g.fillRect(xLeft - 1, yLine - 2, 1, 5);

            int xRight = 65 + blink + width / 2;

            g.fillRect(xRight + 1, yLine - 2, 1, 5);
            g.fillRect(xRight + 2, yLine - 1, 1, 3);
            g.fillRect(xRight + 3, yLine, 1, 1);
            if (inputState == 1) {
                inputState = 2;
            }
        }
        return width;
    }

    private static void renderMedal(Graphics g, int level, int total,
            int x, int y) {
        for (int i = 0; i < medalThresholds[level].length; i++) {
            if (total >= medalThresholds[level][i]) {
                medalSprites.drawFrame(g, i, x, y, 0);

                i = medalThresholds[level].length;
            }
        }
    }

    static void renderBackdrop(Graphics g) {
        g.setColor(0);
        if (stage == 4) {
            g.fillRect(0, 0, 128, 128);
            return;
        }
        g.fillRect(0, 0, 128, 128);
        g.setClip(0, 0, 128, 38);
        g.drawImage(splashImage, 0, 0, 0);
        g.setColor(4144194);
    }

    public static void renderSoftKeys(Graphics g, int status) {
        g.setClip(0, 0, 128, 128);

        softKeyLeft = true;
        softKeyRight = true;
        if ((status & 1) == 1 && softKeyLeft) {
            bigFont.drawText(g, strings[33], 3, 116, 122, 12, 6);
        }
        if ((status & 0x10) == 16 && softKeyLeft) {
            bigFont.drawText(g, strings[19], 3, 116, 122, 12, 6);
        }
        if ((status & 0x20) == 32 && softKeyRight) {
            bigFont.drawText(g, strings[20], 3, 116, 122, 12, 10);
        }
        if ((status & 2) == 2 && softKeyRight) {
            bigFont.drawText(g, strings[34], 3, 116, 122, 12, 10);
        }
        if ((status & 4) == 4 && softKeyRight) {
            bigFont.drawText(g, strings[35], 3, 116, 122, 12, 10);
        }
        if ((status & 8) == 8 && softKeyRight) {
            bigFont.drawText(g, strings[36], 3, 116, 122, 12, 10);
        }
        if ((status & 0x40) == 64 && softKeyRight) {
            bigFont.drawText(g, strings[13], 3, 116, 122, 12, 10);
        }
    }

    private static void showLoadingMessage() {
        loadingMessage = 161;
    }

    private static void hideLoadingMessage() {
        loadingMessage = -1;
    }

    private static void renderLoading(Graphics g) {
        fillRect(g, 0, 0, 128, 128, 0);

        if (loadingMessage != -1) {
            int lx = 54;
            int ly = 32;
            g.setColor(16777215);

            for (int i = 0; i < 6; i++) {
                g.fillRect(lx - 1, ly, 3, 1);

                g.fillRect(lx, ly - 1, 1, 3);

                lx += 10;

                if (i == 2) {
                    ly = 128 - ly;
                    lx = 54;
                }
            }
            bigFont.drawText(g, strings[loadingMessage], 0, 32, 128, 64, 3);

            g.setColor(5124117);
        }

        g.setColor(8947848);
        g.fillRect(4, 123, 120, 4);

        g.setColor(0);
        g.fillRect(5, 124, 118, 2);

        g.setColor(8947848);
        g.fillRect(5, 124, progress * 118 / progressMax, 2);
    }

    private void updateFrame() {
        gameTime += 40L;
        processKeys();
        switch (screenState) {
            case 0:
                updateIntro();
                return;

            case 1:
                if (gameTime - splashStartTime > 5000L) {
                    openMainMenu();
                    return;
                }
                break;

            case 2:
                return;

            case 3:
                if (inputState == 2) {
                    handleAction(chosenItem);
                    inputState = 0;
                    return;
                }
                break;

            case 4: {
                if (renderMode != 3 && renderMode != 4) {
                    updateHud();
                    tileMap.update();
                    updateAlarm();
                    return;
                }
                // mission is over: 3 shows the results, otherwise back to the level list
                loading = true;
                progressMax = 7;
                progress = 0;
                refreshLoading();
                unloadAll(false);
                refreshLoading();
                byte next;
                if (renderMode == 3) {
                    next = 7;
                } else {
                    enterMenu(true);
                    next = 9;
                }
                screenState = next;
                refreshLoading();
                menuFlags = 1;
                loading = false;
                break;
            }

            case 6:
                if (inputState == 2) {
                    inputState = 0;
                    if (chosenItem == 30 || screenState == 4) {
                        subScreen++;
                        player.stopWalking();
                    }
                    if (subScreen != 3) {
                        handleAction(chosenItem);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    public static void queueEvent(int type, int x, int y) {
        if (spriteQueue == null) {
            spriteQueue = new Vector();
        }
        int[] ev = new int[3];
        ev[0] = type;
        ev[1] = x;
        ev[2] = y;
        spriteQueue.addElement(ev);
    }

    private static void updateHud() {
        animateHud();
    }

    private static void animateHud() {
        if (hudReady == false) {
            return;
        }
        switch (hudPhase) {
            case 0:
                hudSlide = interfaceSprites.getAnimHeight(0);
                hudReady = false;
                break;

            case 1:
                hudState = 2;
                hudSlide -= 9;
                if (hudSlide <= 0) {
                    hudSlide = 0;
                    hudPhase = 2;
                }
                break;

            case 2:
                hudState = 3;
                hudOffset += 40;
                if (hudOffset > 40
                        && renderMode != 2) {
                    messageY--;
                    hudOffset = 0;
                    break;
                }
                if (hudOffset > 80
                        && renderMode == 2) {
                    messageY--;
                    hudOffset = 0;
                }
                break;

            case 3:
                hudState = 1;
                hudSlide += 9;
                if (hudSlide > interfaceSprites.getAnimHeight(0)) {
                    hudPhase = 0;
                }
                break;

            case 5:
                break;

            default:
                hudPhase = 0;
                break;
        }

        if (renderMode == 0
                || renderMode == 2) {
            return;
        }

        int scroll;
        switch (hudState) {
            case 0:
                scroll = 0;
                break;

            case 1:
                hudScroll += 9;
                if (hudScroll >= 0) {
                    hudScroll = 0;
                    hudState = 0;
                }
                return;

            case 2:
                scroll = PlayerUnit.actions.length * interfaceSprites.getFrameHeight(0)
                        + interfaceSprites.getAnimHeight(9);
                break;

            case 3:
                hudScroll -= 12;
                if (hudScroll <= -interfaceSprites.getAnimHeight(GameMap.slots[0])) {
                    hudScroll = -interfaceSprites.getAnimHeight(GameMap.slots[0]);
                    hudState = 0;
                }
                return;

            default:
                hudState = 0;
                scroll = 0;
                break;
        }
        hudScroll = scroll;
    }

    private static void beginTransition(byte reason) {
        pendingPlayer.stopWalking();
        pendingPlayer.proposedX = pendingPlayer.fixedX;
        pendingPlayer.proposedY = pendingPlayer.fixedY;
        clearKeys();
        previousScreen = screenState;
        screenState = 6;
        subScreen++;
        changeScreen((byte) 9, (byte) 1, 0, true);
    }

    private static void advanceIntro(int step) {
        stepStartTime = gameTime;
        introStep += step;
    }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                loadIntro();
                advanceIntro(1);
                return;

            case 1:
                if (canvasReady && gameTime - stepStartTime > 3000L) {
                    advanceIntro(1);
                    return;
                }
                break;

            case 2:
                loading = true;
                progressMax = 9;
                progress = 0;
                refreshLoading();
                releaseLogo();
                refreshLoading();
                enterMenu(true);
                loadStrings();
                enterSplash();
                break;

            default:
                break;
        }
    }

    private static void showSplash() {
        loading = true;
        progressMax = 1;
        ResourceLoader.getInstance();
        splashImage = ResourceLoader.loadImage("splash.png");
        loadSettings(0);
        loading = false;
    }

    private static void freeMemory() {
        Collision.collect();
    }

    private void enterSplash() {
        showSplash();
        splashStartTime = gameTime;
        screenState = 1;
        blinkTime = gameTime;
    }

    private void openMainMenu() {
        freeMemory();
        screenState = 3;
        changeScreen((byte) 0, (byte) 65, 0, true);
    }

    private static void changeScreen(byte nextStage, byte nextFlags,
            int type, boolean willUpdate) {
        if (nextStage == 0) {
            menuStackTop = -1;
        }
        if (nextStage != stage
                && (nextFlags & 4) == 4
                && willUpdate) {
            pushMenu();
        }
        stage = nextStage;
        menuFlags = nextFlags;
        int count;
        int startPos;
        if (type == 4) {
            count = 0;
            startPos = 0;
            currentMenuItems = null;
            ListScroller.viewIndex = type;
        } else {
            int steps;
            if (type == 3) {
                updateMenuLayout();
                count = currentMenuItems.length;
                steps = 12;
            } else {
                updateMenuLayout();
                count = currentMenuItems.length;
                steps = bigFont.lineHeight;
            }
            startPos = steps;
        }
        if (type != 4) {
            int values[] = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = i == 5 && count >= 7 && type
                        == 1 ? startPos
                        / 4 : startPos;
            }

            menu.setItems(type, menuPositions, values, 5,
                    true, 0);

        }
    }

    private static void updateMenuLayout() {
        int row;
        switch (stage) {
            case 0:
                if (Mid.gmgEnabled) {
                    row = stage;
                    break;
                }
                row = menuItems.length - 1;
                break;

            default:
                row = stage;
                break;
        }
        currentMenuItems = menuItems[row];
        switch (screenState) {
            case 3:
                menuPositions[0] = 0;
                menuPositions[1] = 38;
                menuPositions[2] = 128;
                menuPositions[3] = 78;
                break;

            case 6:
                menuPositions[0] = 0;
                menuPositions[1] = 18;
                menuPositions[2] = 128;
                menuPositions[3] = 91;
                break;

            default:
                menuPositions[0] = 0;
                menuPositions[1] = 24;
                menuPositions[2] = 128;
                menuPositions[3] = 92;
                break;
        }
    }

    private static void pushMenu() {
        if (menuStackTop >= 3) {
            return;
        }
        menuStackTop++;
        int idx = menuStackTop * 10;
        menuStack[idx] = stage;
        idx++;
        menuStack[idx] = menuFlags;
        idx++;
        writeInt(menuStack, idx, menu.cursor);
        writeInt(menuStack, idx + 4, menu.scrollOffset);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value & ~0xffffff) >> 24);
        data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xff00) >> 8);
        data[offset + 3] = (byte) (value & 0xff);
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24
                | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    private void popMenu(int type) {
        int idx = menuStackTop * 10;
        stage = menuStack[idx];
        idx++;
        menuFlags = menuStack[idx];
        idx++;
        menu.cursor = readInt(menuStack, idx);
        menu.scrollOffset = readInt(menuStack, idx + 4);
        menuStackTop--;
        updateMenuLayout();
        menu.setUniformItems(type, menuPositions,
                currentMenuItems.length, bigFont.lineHeight,
                5, true, 0,
                menu.cursor, menu.scrollOffset);

    }

    public final void keyPressed(int keyCode) {
        keypad.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keypad.releaseKey(keyCode);
    }

    private void processKeys() {
        if (keypad != null && inputEnabled && !loading) {
            if (keyPending) {
                handleHeldKeys();
            }
            while (keypad.hasChar) {
                char c = keypad.readChar();
                // kind 0 is a press, kind 1 a release
                switch (keypad.kind) {
                    case 0:
                        handleKeyPress(c);
                        break;

                    case 1:
                        handleKeyRelease(c);
                        break;

                    default:
                        continue;
                }
                keypad.kind = -100;
            }
        }
    }

    private void handleHeldKeys() {
        if (screenState == 4 && player != null) {
            if (keyHeld[0] == 1) {
                commandUp();
                return;
            }
            if (keyHeld[1] == 1) {
                commandDown();
                return;
            }
            if (keyHeld[2] == 1) {
                commandLeft();
                return;
            }
            if (keyHeld[3] == 1) {
                commandRight();
            }
        }
    }

    private void handleKeyRelease(char c) {
        switch (screenState) {
            case 3:
                return;

            case 4:
                if (player != null) {
                    if (player.isControllable()) {
                        handleNavKey(c);
                        return;
                    }
                }
                // a released key is let go even while the player is not controllable
                releaseNavKey(c);
                break;

            default:
                break;
        }
    }

    private static void handleNavKey(char c) {
        switch (c) {
            case '\u0002':
            case '5':
                releaseKey((byte) 4);
                break;

            case '\u0003':
            case '4':
                releaseKey((byte) 2);
                player.stopWalking();
                return;

            case '\u0004':
            case '6':
                releaseKey((byte) 3);
                player.stopRight();
                return;

            case '\u0005':
            case '2':
                releaseKey((byte) 0);
                player.stopUp();
                return;

            case '\u0006':
            case '8':
                releaseKey((byte) 1);
                player.stopDown();
                return;

            default:
                break;
        }
    }

    private static void releaseNavKey(char c) {
        byte key;
        switch (c) {
            case '\u0003':
            case '4':
                key = 2;
                break;

            case '\u0004':
            case '6':
                key = 3;
                break;

            case '\u0005':
            case '2':
                key = 0;
                break;

            case '\u0006':
            case '8':
                key = 1;
                break;

            default:
                return;
        }
        releaseKey(key);
    }

    private void handleKeyPress(char c) {
        switch (screenState) {
            case 0:
                return;

            case 1:
                if (c != '5' && c != '\0' && c != '\u0002') {
                    break;
                }
                openMainMenu();
                return;

            case 3:
            case 6:
                handleMenuKey(c);
                return;

            case 4:
                if (player != null && player.isControllable()) {
                    handleGameKey(c);
                    return;
                }
                break;

            case 7:
                if (c != '5' && c != '\0' && c != '\u0002') {
                    break;
                }
                if (levelIndex < 3) {
                    enterMenu(false);
                    int nextLevel = levelIndex + 1;
                    screenState = 3;
                    changeScreen((byte) 0, (byte) 65, 0, true);
                    changeScreen((byte) 6, (byte) 5, 0, true);

                    // scroll the level list so that the next level is visible
                    if (nextLevel > ListScroller.height / (ListScroller.itemSizes[0] + ListScroller.itemGap)) {
                        menu.firstIndex = ListScroller.itemSizes.length
                                - ListScroller.height / (ListScroller.itemSizes[0] + ListScroller.itemGap) - 1;
                        menu.lastIndex = ListScroller.itemSizes.length - 1;
                        menu.scrollOffset = ListScroller.top + ListScroller.height
                                - ListScroller.sizeUpTo(menu.lastIndex, false);
                    }
                    menu.cursor = nextLevel;
                    return;
                }
                loadEmblem();
                screenState = 8;
                return;

            case 8:
                if (c != '\0' && c != '5' && c != '\u0002') {
                    break;
                }
                PageScreen.showPage(9, 6, strings[25].toCharArray(),
                        null, bigFont, this, 1);
                releaseEmblem();
                enterMenu(false);
                screenState = 3;
                changeScreen((byte) 0, (byte) 65, 0, true);
                return;

            case 9:
                if (c != '5' && c != '\0' && c != '\u0002') {
                    break;
                }
                byte selectedLevel = levelIndex;
                screenState = 3;
                changeScreen((byte) 0, (byte) 65, 0, true);
                changeScreen((byte) 6, (byte) 5, 0, true);

                if (selectedLevel > ListScroller.height / (ListScroller.itemSizes[0] + ListScroller.itemGap)) {
                    menu.firstIndex = ListScroller.itemSizes.length
                            - ListScroller.height / (ListScroller.itemSizes[0] + ListScroller.itemGap) - 1;
                    menu.lastIndex = ListScroller.itemSizes.length - 1;
                    menu.scrollOffset = ListScroller.top + ListScroller.height
                            - ListScroller.sizeUpTo(menu.lastIndex, false);
                }
                menu.cursor = selectedLevel;
                break;

            default:
                break;
        }
    }

    private static void releaseEmblem() {
        emblemImage = null;
        Collision.collect();
    }

    private void loadEmblem() {
        loading = true;
        progressMax = 2;
        progress = 0;
        refreshLoading();
        ResourceLoader.getInstance();
        emblemImage = ResourceLoader.loadImage("emblem.png");
        refreshLoading();
        loading = false;
    }

    private void handleMenuKey(char c) {
        menu.handleKey(c, gameTime);
        switch (c) {
            case '\0':
            case '\u0002':
            case '5':
                if (stage == 14) {
                    return;
                }
                if (inputState == 0 && currentMenuItems != null) {
                    if (stage == 6 && menu.cursor > unlockedLevels - 1) {
                        return;
                    }
                    inputState = 1;
                    chosenItem = ListScroller.viewIndex == 4
                        ? -1 : currentMenuItems[menu.cursor];
                }
                break;

            case '\u0001':
                if (isMenuUnlocked()) {
                    int action;
                    switch (screenState) {
                        case 3:
                            if (menuStackTop >= 0) {
                                popMenu(0);
                                return;
                            }
                            action = 13;
                            break;

                        case 6:
                            if (menuStackTop >= 1) {
                                popMenu(0);
                                return;
                            }
                            action = 30;
                            break;

                        default:
                            return;
                    }
                    handleAction(action);
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static boolean isMenuUnlocked() {
        if ((menuFlags & 4) != 4
                && (menuFlags & 2) != 2
                && (menuFlags & 0x40) != 64
                && (menuFlags & 0x20) != 32
                && (menuFlags & 8) != 8) {
            return false;
        }
        return true;
    }

    private boolean confirmLevelChange() {
        if (levelIndex != savedLevel
                && savedLevel != -1) {
            if (PageScreen.showPage(7, 5,
                    strings[16].toCharArray(), strings[14].toCharArray(),
                    bigFont, this, 48)
                    == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void handleAction(int action) {
        switch (action) {
            case 7:
                goToMenu();
                return;

            case 8:
                openOptions();
                return;

            case 10:
                if (PageScreen.showPage(1, 0, strings[38].toCharArray(),
                        null, bigFont, this, 48)
                        == 1) {
                    try {
                        openPlatformUrl();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                changeScreen((byte) 0, (byte) 65, 0, true);
                break;

            case 11:
                showQuitDialog();
                return;

            case 12:
                showAbout();
                return;

            case 13:
                confirmExit();
                return;

            case 15:
                retryLevel();
                return;

            case 18:
                changeScreen((byte) 3, (byte) 5, 0, true);
                return;

            case 21:
                return;

            case 23:
                if (PageScreen.showPage(1, 4, strings[16].toCharArray(),
                        strings[23].toCharArray(),
                        bigFont, this, 48)
                        == 1) {
                    savedLevel = -1;
                    saveSettings(0);
                    unloadAll(false);
                    menuStackTop = -1;
                    subScreen = 0;
                    enterGame();
                    return;
                }
                break;

            case 30:
                screenState = previousScreen;
                subScreen = 0;
                return;

            case 31:
                changeScreen((byte) 14, (byte) 4, 5, true);
                return;

            case 32:
                loading = true;
                progressMax = 8;
                progress = 0;
                refreshLoading();
                refreshLoading();
                savedLevel = levelIndex;
                saveSettings(0);
                refreshLoading();
                refreshLoading();
                refreshLoading();
                refreshLoading();
                saveSettings(1);
                refreshLoading();
                refreshLoading();
                unloadAll(false);
                enterMenu(true);
                screenState = 3;
                menuStackTop = -1;
                changeScreen((byte) 0, (byte) 65, 0, true);
                subScreen = 0;
                loading = false;
                return;

            case 42:
            case 43:
            case 44:
            case 45:
                selectLevel((byte) menu.cursor);
                return;

            default:
                break;
        }
    }

    private void enterGame() {
        screenState = 4;
        renderMode = 1;
        startLevel();
    }

    private void selectLevel(byte level) {
        levelIndex = level;
        if (stage == 6 && confirmLevelChange()) {
            loading = true;
            progressMax = 6;
            progress = 0;
            refreshLoading();
            refreshLoading();
            loading = false;
            if (tick < unlockedLevels) {
                enterGame();
            }
        }
    }

    private void showQuitDialog() {
        PageScreen.showPage(7, 5,
                strings[26].toCharArray(), strings[11].toCharArray(),
                bigFont, this, 4);
    }

    private static void openOptions() {
        changeScreen((byte) 2, (byte) 5, 0, true);
    }

    private void confirmExit() {
        if (PageScreen.showPage(1, 0, strings[40].toCharArray(),
                null, bigFont, this, 48)
                == 1) {
            running = false;
            return;
        }
        changeScreen((byte) 0, (byte) 65, 0, true);
    }

    private void retryLevel() {
        levelIndex = (byte) (unlockedLevels - 1);
        startLevel();
    }

    private static void goToMenu() {
        changeScreen((byte) 6, (byte) 5, 0, true);
    }

    private void showAbout() {
        PageScreen.showPage(7, 5,
                (strings[28] + "\nV "
                + Mid.appVersion + strings[29]).toCharArray(),
                strings[12].toCharArray(), bigFont, this, 4);
    }

    private static void pauseGame() {
        if (!gameStarted) {
            return;
        }
        beginTransition((byte) 0);
        keypad.resetRead();
        clearKeys();
        enableAllMenus();
    }

    private void handleGameKey(char c) {
        switch (c) {
            case '\0':
                if (!gameStarted) {
                    return;
                }
                if (player != null) {
                    cursorStep = 0;
                    // cycle to the next filled slot
                    do {
                        player.selectedSlot = (player.selectedSlot + 1) % PlayerUnit.actions.length;
                    } while (PlayerUnit.actions[player.selectedSlot] == -1);
                    return;
                }
                break;

            case '\u0001':
                pauseGame();
                break;

            case '\u0002':
            case '5':
                if (!gameStarted) {
                    return;
                }
                pressKey((byte) 4);
                confirmCommand();
                return;

            case '\u0003':
            case '4':
                if (canAct()) {
                    pressKey((byte) 2);
                    commandLeft();
                    return;
                }
                break;

            case '\u0004':
            case '6':
                if (canAct()) {
                    pressKey((byte) 3);
                    commandRight();
                    return;
                }
                break;

            case '\u0005':
            case '2':
                if (canMove()) {
                    pressKey((byte) 0);
                    commandUp();
                    return;
                }
                break;

            case '\u0006':
            case '8':
                if (canMove()) {
                    pressKey((byte) 1);
                    commandDown();
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static boolean canAct() {
        if (player.state != 2 && player.state != 3) {
            return true;
        }
        return false;
    }

    private static boolean canMove() {
        if (player.state != 2 && player.state != 3) {
            return true;
        }
        return false;
    }

    private static void commandRight() {
        player.startMove((byte) 3);
    }

    private static void commandLeft() {
        player.startMove((byte) 2);
    }

    private static void commandUp() {
        player.startMove((byte) 1);
    }

    private static void commandDown() {
        player.startMove((byte) 0);
    }

    private static void confirmCommand() {
        player.startAction();
    }

    public final void gameLoop() {
        keypad.resetRead();
        lastFrameTime = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;

        while (running) {
            frameDirty = false;
            frameAccumulator = (int) (frameAccumulator + measureFrameDelta());
            // fixed 40 ms logic steps
            while (frameAccumulator >= 40 && running) {
                frameDirty = true;
                updateFrame();
                frameAccumulator -= 40;
            }
            if (frameDirty) {
                if (screenState == 4) {
                    updateView();
                }
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        shutdown();
    }

    private void shutdown() {
        keypad.resetRead();
        unloadAll(true);
        releaseEmblem();
        leaveMenu();
    }

    public static final long measureFrameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        elapsedTime += delta;
        // a long gap means the application was suspended
        if (delta > 5000L) {
            Mid.canvas.showNotify();
        }
        if (delta < 160L) {
            return delta;
        }
        return 160L;
    }

    public static String[] splitString(String newStr, char separatorChar) {
        String[] splittedText;
        Vector v = new Vector();

        int pos = 0, endPos = 0;

        int startPos = 0;
        while ((endPos = newStr.indexOf(separatorChar, startPos)) >= pos) {
            String str;
            if ((str = newStr.substring(pos, endPos)).equals("")) {
                str = null;
            }
            v.addElement(str);
            pos = endPos + 1;
            startPos = pos;
        }
        String str;
        if ((str = newStr.substring(pos, newStr.length())).equals("")) {
            str = null;
        }
        v.addElement(str);

        splittedText = new String[v.size()];
        for (int i = 0; i < splittedText.length; i++) {
            splittedText[i] = (String) v.elementAt(i);
        }
        return splittedText;
    }

    private static void openPlatformUrl() throws Exception {
        Mid.instance.platformRequest(Mid.activeUrl);
        running = false;
    }
}

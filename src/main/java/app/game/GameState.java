package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.commandos.Mid;

public final class GameState extends Canvas {
    public static InputDialog currentScreen = null;
    public static final char[][] cheatSequence = {{'1', '1', '1'}, {'3', '3', '3'}, {'7', '7', '7'}, {'9', '9', '9'}};
    public static byte cheatIndex;
    public static byte cheatMatched;
    public static boolean[] cheatFound;
    public static byte gameState = 0;
    public static byte previousGameState = 0;
    public static byte subState = 0;
    public static byte menuScreen = 0;
    public static boolean paused = false;
    public static byte playMode = 0;
    private int[] arcRadius = new int[2];
    private int[] arcHalfWidth = new int[2];
    public static int bannerColor = -16711936;
    public static int[][] lightBuffers = new int[2][];
    public static int[] screenBuffer;
    public static Image splashImage;
    public static int screenX;
    public static int screenY;
    public static int imageHeight;
    public static int imageWidth;
    public static int halfWidth;
    public static int halfHeight;
    public static long introStartTime;
    public static int flashLevel = 0;
    public static int flashColor = -16777216;
    public static int glowColor = -6951677;
    public static String[] strings;
    public static final byte[] globalLevelSetup = {0, 0, 0, 0, 0, 3, 0, 2, 0};
    public static TextRenderer bigFont;
    public static TextRenderer smallFont;
    public static TextRenderer smallFontWhite;
    public static Image cursorImage = null;
    public static long stateEnterTime;
    public static long lastBlinkTime;
    public static Image emblemImage = null;
    public static Sprite medalSheet = null;
    public static Image splashScreenImage = null;
    public static Image upImage = null;
    public static Image downImage = null;
    public static Sprite greenBeretSheet;
    public static Sprite legsSheet;
    public static Sprite enemySheet;
    public static Sprite explosionSheet;
    public static Sprite furnitureSheet;
    public static Sprite interfaceSheet;
    public static Sprite menuSheet;
    public static Sprite loadingSheet;
    public static TileSet[] tileSets;
    public static LevelData currentLevel;
    public static Level tileMap;
    public static Player playerUnit;
    public static Player[] units;
    public static GameObject focusActor;
    public static boolean screenActive = false;
    public static GameObject[] actors;
    public static int pendingTarget;
    public static boolean pendingAction;
    public static byte armedState;
    public static Vector visibleActors;
    public static Vector visibleUnits;
    public static GameObject[] actorPool;
    public static SpritePool spritePool;
    public static boolean levelClear = false;
    public static int levelTimer = 0;
    public static boolean messageActive = false;
    public static int messageTimer = 0;
    public static int messageStep = 0;
    public static int messageMode = 0;
    public static int messageBarY = 0;
    public static int barOffset = 0;
    public static int messageY = 198;
    public static String message = null;
    public static byte itemCount;
    public static int totalScore;
    public static int shotBonus;
    public static int hitBonus;
    public static int killBonus;
    public static byte shotCount;
    public static int hitCount;
    public static byte killCount;
    public static byte currentLevelIndex;
    public static byte unlockedLevels = 1;
    public static byte savedLevel = 0;
    public static int[][] levelStats = null;
    public static int[][] defaultStats = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    public static final int[][] damageThresholds = {{720, 560, 400}, {689, 536, 383}, {382, 297, 212}};
    public static MultiTapInput keyInput = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static boolean inputEnabled = true;
    public static int[] keyHeld = {0, 0, 0, 0, 0};
    public static boolean anyKeyHeld = false;
    public static byte menuMusic;
    public static byte gameMusic;
    public static byte currentMusic;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int offscreenWidth;
    public static int offscreenHeight;
    public static boolean[] menuEnabled = {true, true, true, true};
    private static boolean levelLoaded;
    private static boolean spritesLoaded;
    private boolean overlayLoaded;
    public static byte menuFlags = 0;
    public static boolean topLabelOk;
    public static boolean bottomLabelOk;
    public static short[][] levelItemIds = {{7, 8, 9, 10, 11, 12}, {15, 14}, {19, 20}, Mid.languageItems, {21, 22},
            {26}, {45, 46, 47}, {44, 45, 46, 47}, {21, 22}, {56}, {33, 34, 19, 25, 35}, {33, 34, 19, 25, 13}};
    public static short[] itemIds;
    public int retryCount = 0;
    public static boolean inputReady;
    public static byte[] savedState = new byte[40];
    public static int checkpointIndex = -1;
    public static int[] menuBounds = new int[4];
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static boolean loading = false;
    public static final short[] itemTableSlots = {0, 0, 0, 0};
    public static short[] unitIds = {81, 88, 30};
    public static short[][] cheatTable = {{33, 34, 34, 45, 36, 46, 38, 45, 39, 45, 40, 45, 41, 45, 42, 45, 43, 45, 44,
            46, 47, 45, 48, 46, 49, 46, 50, 46, 51, 46, 52, 46, 55, 68, 56, 69, 57, 70, 58, 71, 59, 72, 60, 73, 61, 74,
            62, 75, 63, 76, 64, 77, 65, 78, 66, 79, 67, 80, 81, 46}};
    public static Vector effects;
    public static final String[] recordNames;
    private static Vector levelEvents;
    public static int topFlashPhase;
    public static int leftFlashPhase;
    public static int highlightMode;
    public static int repeatCounter;
    public static boolean idleFlag;
    public boolean introDrawn;
    public static int selectedOption;
    public static long startTime;
    public static boolean debugMode;
    public static boolean debugGrid;
    public static long currentTime;
    public static Vector scoreEvents;
    public static int stepCounter;
    public static int stepIndex;
    public static int[] currentEvent;
    public static int[] enemyIds;
    public static int levelCount;
    public static int introCameraX;
    public static int introCameraY;
    public static int introTargetX;
    public static int introTargetY;
    public static int introStepX;
    public static int introStepY;
    public static int waitTimer;
    public static Vector hitEvents;
    public static boolean pendingPause;
    private static MenuList menu;
    public static int cursorX;
    public static int cursorY;
    public static boolean pressFlag;
    public static GameObject nearbyActor;
    public static byte scrollDirection;
    public static long pressTime;
    public static int pendingItem;
    public static int tutorialStep;
    public static boolean platformOpened;
    public static boolean running;
    public static boolean tickRan;
    public static boolean paintingNow;
    public static long musicStartTime;
    public static long totalFrameTime;
    public static long frameStartTime;
    public static long lastActivityTime;
    public static int frameTick;
    public static byte focusState;
    public static boolean blinkOn;
    public static boolean wasMenuOpen;
    public static final int[] flashColors;

    static {
        recordNames = new String[]{"hs", "gd"};
        topFlashPhase = 0;
        leftFlashPhase = 0;
        highlightMode = 0;
        repeatCounter = 200;
        idleFlag = false;
        selectedOption = -1;
        startTime = 0L;
        debugMode = false;
        debugGrid = false;
        currentTime = 0L;
        levelCount = 0;
        waitTimer = 0;
        pendingPause = false;
        cursorX = -1;
        cursorY = -1;
        pressFlag = false;
        nearbyActor = null;
        scrollDirection = 0;
        pressTime = 0L;
        pendingItem = 0;
        tutorialStep = 0;
        platformOpened = false;
        running = false;
        tickRan = false;
        paintingNow = false;
        musicStartTime = 0L;
        totalFrameTime = 0L;
        blinkOn = true;
        wasMenuOpen = false;
        flashColors = new int[]{-256, -65536};
    }

    private static void addEffect(long[] effect) {
        effects.addElement(effect);
        setFocusActor((GameObject) null);
        levelClear = true;
        levelTimer = 120;
    }

    public static void addEffectAtActor(long duration, GameObject actor) {
        if (effects == null) {
            effects = new Vector();
        }
        long[] effect = new long[9];
        effect[0] = actor.getX();
        effect[1] = actor.getY();
        effect[6] = duration;
        effect[2] = actor.getX() - 24;
        effect[3] = actor.getY() - actor.getHeight() - 10;
        effect[4] = 48L;
        effect[5] = actor.getHeight() + 20;
        effect[7] = 0L;
        effect[8] = 0L;
        addEffect(effect);
    }

    public static void addAreaEffect(long duration, int x, int y, int width, int height, boolean randomize, int kind) {
        if (effects == null) {
            effects = new Vector();
        }
        long[] effect = new long[9];
        effect[0] = randomize ? Collision.random(x + 1, x + width - 1) : x + (width >> 1);
        effect[1] = randomize ? Collision.random(y + 1, y + height - 1) : y + (height >> 1);
        effect[6] = randomize ? Collision.random((int) duration, (int) duration + 1000) : (int) duration;
        effect[2] = x - 2;
        effect[3] = y - 2;
        effect[4] = width + 4;
        effect[5] = height + 4;
        effect[7] = 1L;
        effect[8] = kind;
        addEffect(effect);
    }

    public static void addPointEffect(long duration, int x, int y, boolean randomize, boolean flag) {
        if (effects == null) {
            effects = new Vector();
        }
        long[] effect = new long[9];
        effect[0] = x;
        effect[1] = y;
        effect[6] = randomize ? Collision.random((int) duration, (int) duration + 1000) : (int) duration;
        effect[2] = x - 10;
        effect[3] = y - 10;
        effect[4] = 20L;
        effect[5] = 20L;
        effect[7] = flag ? 1 : 0;
        effect[8] = 0L;
        addEffect(effect);
    }

    public static short lookupItemTable(short id) {
        short slot = itemTableSlots[currentLevelIndex];
        for (int i = 0; i < cheatTable[slot].length; i += 2) {
            if (cheatTable[slot][i] == id) {
                return cheatTable[slot][i + 1];
            }
        }
        return -1;
    }

    public GameState() {
        introDrawn = false;
        setFullScreen(true);
        releaseAllKeys();
        resetCheats();
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public static final void addActor(int x, int y) {
        actors = Level.grow(actors, 1);
        actors[actors.length - 1] = new GameObject();
        actors[actors.length - 1].init((byte) 3, x, y);
        actors[actors.length - 1].spawned = true;
    }

    private static void setMessage(String text) {
        message = text;
        messageY = 198;
    }

    private static void resetMessageBar() {
        barOffset = 2;
        messageBarY = interfaceSheet.getHeight(22);
        messageStep = 0;
        messageMode = 2;
        messageY = 205;
        barOffset = 0;
    }

    public static void showMessage(String text) {
        if (text != null) {
            setMessage(text);
        }
        if (messageActive) {
            resetMessageBar();
            updateMessage();
        }
        messageActive = true;
        messageStep++;
    }

    public static final void resetCheats() {
        if (cheatFound == null) {
            cheatFound = new boolean[4];
        }
        for (int i = 0; i < 4; i++) {
            cheatFound[i] = false;
        }
        cheatIndex = 0;
        cheatMatched = 0;
    }

    private static void matchCheatChar(char key) {
        if (cheatSequence[cheatIndex][cheatMatched] == key) {
            cheatMatched++;
            if (cheatMatched == cheatSequence[cheatIndex].length) {
                switch (cheatIndex) {
                    case 0:
                        unlockedLevels = 4;
                        break;
                    default:
                        break;
                }
                cheatFound[cheatIndex] = true;
                cheatMatched = 0;
                cheatIndex = 0;
                return;
            }
        } else {
            cheatIndex = 0;
            cheatMatched = 0;
            // look for another sequence starting with this key
            for (int i = 0; cheatSequence[cheatIndex][cheatMatched] != key && i < 4; i++) {
                cheatIndex = (byte) ((cheatIndex + 1) % 4);
            }
            byte matched;
            if (cheatSequence[cheatIndex][cheatMatched] == key) {
                matched = (byte) (cheatMatched + 1);
            } else {
                cheatIndex = 0;
                matched = 0;
            }
            cheatMatched = matched;
        }
    }

    public static final void releaseAllKeys() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = 0;
        }
        anyKeyHeld = false;
    }

    private static void holdKey(byte key) {
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i] > 0) {
                keyHeld[i]++;
            }
        }
        keyHeld[key] = 1;
        anyKeyHeld = true;
    }

    private static void pressKey(byte key) {
        boolean anyHeld = false;
        int order = keyHeld[key];
        keyHeld[key] = 0;
        for (int i = 0; i < keyHeld.length; i++) {
            if (keyHeld[i] > order) {
                keyHeld[i]--;
            }
            if (keyHeld[i] > 0) {
                anyHeld = true;
            }
        }
        anyKeyHeld = anyHeld;
    }

    private void stepLoading() {
        if (loading) {
            loadProgress++;
            repaint();
            serviceRepaints();
        }
    }

    private void loadIntro() {
        loading = true;
        loadTotal = 2;
        loadProgress = 0;
        stepLoading();
        Resources.getInstance();
        splashImage = Resources.loadImage("zed.png");
        imageHeight = splashImage.getHeight();
        imageWidth = splashImage.getWidth();
        halfWidth = imageWidth >> 1;
        halfHeight = imageHeight >> 1;
        screenX = 88 - (imageWidth >> 1);
        screenY = 102 - (imageHeight >> 1);
        stepLoading();
        loading = false;
        lastActivityTime = System.currentTimeMillis();
    }

    private static void unloadIntro() {
        splashImage = null;
        Collision.collectGarbage();
    }

    private void loadOverlay(boolean silent) {
        if (overlayLoaded) {
            return;
        }
        if (!silent) {
            loading = true;
            loadTotal = 3;
            loadProgress = 0;
        }
        loadCursor(true);
        Resources.getInstance();
        upImage = Resources.loadImage("up.png");
        Resources.getInstance();
        downImage = Resources.loadImage("down.png");
        stepLoading();
        overlayLoaded = true;
        if (!silent) {
            loading = false;
        }
        Collision.collectGarbage();
        lastActivityTime = System.currentTimeMillis();
    }

    private void loadCursor(boolean silent) {
        if (!silent) {
            loading = true;
            loadTotal = 2;
            loadProgress = 0;
        }
        stepLoading();
        if (cursorImage == null) {
            Resources.getInstance();
            cursorImage = Resources.loadImage("placa.png");
        }
        stepLoading();
        if (!silent) {
            loading = false;
        }
    }

    private static void unloadCursor() {
        cursorImage = null;
        Collision.collectGarbage();
    }

    private void unloadOverlay() {
        if (overlayLoaded) {
            upImage = null;
            downImage = null;
            Collision.collectGarbage();
            overlayLoaded = false;
        }
    }

    private static void loadBigFont() {
        bigFont = new TextRenderer(Resources.getInstance().loadBytes("bigfont.ajo"), 0);
    }

    private static void allocOffscreenImage(int width, int height, byte tileWidth, byte tileHeight) {
        offscreenWidth = width / tileWidth + (width % tileWidth == 0 ? 1 : 2);
        offscreenHeight = height / tileHeight + (height % tileHeight == 0 ? 1 : 2);
        offscreenImage = Image.createImage(offscreenWidth * tileWidth, offscreenHeight * tileHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    private static final void freeOffscreenImage() {
        offscreenImage = null;
        offscreenGraphics = null;
    }

    private void loadLevelResources() {
        startTime = System.currentTimeMillis();
        pickLoadingTip();
        Collision.collectGarbage();
        loadingSheet = new Sprite(Resources.getInstance().loadBytes("loading.ajo"), 0, 1, true);
        loading = true;
        loadTotal = 14;
        loadProgress = 0;
        stepLoading();
        loadSprites();
        loadLevel();
        enableAllMenus();
        loadingSheet = null;
        Collision.collectGarbage();
        clearLoadingTip();
        loading = false;
        lastActivityTime = System.currentTimeMillis();
    }

    private static void resetTileSets() {
        tileSets = null;
        tileSets = new TileSet[2];
        Collision.collectGarbage();
    }

    private final void loadTileSets() {
        resetTileSets();
        for (byte set = 0; set < 2; set++) {
            tileSets[set] = new TileSet("tileset" + currentLevel.getTileSetId(set) + ".png", currentLevel.tileWidth,
                    currentLevel.tileHeight);
            TileSet.loadInfo("graphicSet" + currentLevel.getTileSetId(set) + ".nfo", tileSets[set]);
            stepLoading();
        }
    }

    private static int findNextActor(GameObject[] array, int index) {
        for (int i = array.length - 1; i > index; i--) {
            if (array[i] != null) {
                return i;
            }
        }
        return -1;
    }

    private GameObject[] compactActorsWithGaps(GameObject[] array) {
        if (array != null) {
            for (int i = array.length - 1; i >= 0; i--) {
                int nextActor = findNextActor(array, i);
                if (array[i] == null && nextActor != -1) {
                    array[i] = array[nextActor];
                    array[nextActor] = null;
                }
            }
        }
        return compactActors(array);
    }

    private GameObject[] compactActors(GameObject[] array) {
        GameObject[] compacted = new GameObject[array.length - (array.length - countActors(array))];
        for (int i = 0; i < compacted.length; i++) {
            compacted[i] = array[i];
        }
        return compacted;
    }

    private static int countActors(GameObject[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                return i;
            }
        }
        return array.length;
    }

    private final void loadLevel() {
        if (!levelLoaded) {
            currentLevel = LevelData.load("level" + currentLevelIndex + ".map");
            Level.init(currentLevel.mapData, currentLevel.mapWidth, currentLevel.tileWidth, currentLevel.tileHeight);
            stepLoading();
            loadTileSets();
            allocOffscreenImage(176, 205, currentLevel.tileWidth, currentLevel.tileHeight);
            stepLoading();
            units = null;
            Level.unitSlots = null;
            actors = LevelData.loadItems("level" + currentLevelIndex + ".map.items");
            actors = compactActorsWithGaps(actors);
            levelCount = 0;
            Player.currentObjective = levelCount;
            initObjectives();
            pendingTarget = -1;
            pendingAction = false;
            armedState = 0;
            focusState = -1;
            levelLoaded = true;
            stepCounter = 0;
            stepIndex = 0;
            playMode = 0;
        }
    }

    private final void loadSprites() {
        if (!spritesLoaded) {
            interfaceSheet = new Sprite(Resources.getInstance().loadBytes("interface.ajo"), 0, 1, true);
            stepLoading();
            greenBeretSheet = new Sprite(Resources.getInstance().loadBytes("greenberet.zif"), 0, 1, true);
            stepLoading();
            explosionSheet = new Sprite(Resources.getInstance().loadBytes("explosions.zif"), 0, 1, true);
            stepLoading();
            stepLoading();
            stepLoading();
            stepLoading();
            enemySheet = new Sprite(Resources.getInstance().loadBytes("soldadoenemigo.zif"), 0, 1, true);
            stepLoading();
            legsSheet = new Sprite(Resources.getInstance().loadBytes("piernas.zif"), 0, 1, true);
            stepLoading();
            furnitureSheet = new Sprite(Resources.getInstance().loadBytes("furnitures.zif"), 0, 0, true);
            stepLoading();
            tileMap = new Level();
            initActorPool();
            stepLoading();
            spritesLoaded = true;
            Collision.collectGarbage();
        }
    }

    private static final void unloadLevel() {
        if (levelLoaded) {
            currentLevel = null;
            actors = null;
            enemySheet = null;
            tileSets = null;
            freeOffscreenImage();
            Collision.collectGarbage();
            levelLoaded = false;
        }
    }

    private static final void unloadSprites() {
        if (spritesLoaded) {
            greenBeretSheet = null;
            units = null;
            playerUnit = null;
            visibleActors = null;
            visibleUnits = null;
            actors = null;
            explosionSheet = null;
            focusActor = null;
            legsSheet = null;
            tileMap = null;
            interfaceSheet = null;
            actorPool = null;
            spritePool = null;
            furnitureSheet = null;
            Collision.collectGarbage();
            spritesLoaded = false;
        }
    }

    private static void unloadAll(boolean all) {
        unloadLevel();
        unloadSprites();
        Collision.collectGarbage();
    }

    private final void startLevel() {
        pendingPause = false;
        MusicPlayer.getInstance().stop();
        unloadOverlay();
        resetScores();
        loadLevelResources();
        loading = true;
        if (gameState == 4) {
            if (savedLevel == currentLevelIndex) {
                loadSaveRecord(1);
                playMode = 1;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].type == 3) {
                        if (actors[i].subType == 0) {
                            Level.activate(actors[i]);
                        } else if (actors[i].params[5] < levelCount && actors[i].params[5] != -1) {
                            Level.activate(actors[i]);
                            if (actors[i].params[0] == 5) {
                                addAreaEffect(0L, actors[i].getX(), actors[i].getY(), currentLevel.tileWidth,
                                        currentLevel.tileHeight, false, 1);
                            }
                            if (actors[i].params[7] != 0) {
                                Player.activate(Player.findObject(actors[i].params[7]), 0L, 1, false);
                            }
                        } else if (actors[i].params[5] == levelCount) {
                            actors[i].active = true;
                        }
                    }
                }
                // replay pending effects until the level settles
                long replayStart = System.currentTimeMillis();
                while (levelClear) {
                    Level.update(System.currentTimeMillis() - replayStart, true);
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].active && actors[i].type == 6 && actors[i].links[0] == 0
                                && Player.isOnScreen(actors[i].getX(), actors[i].getY(), actors[i].getWidth(),
                                actors[i].getHeight(), actors[i].type)) {
                            Player.activate(actors[i], System.currentTimeMillis() - replayStart, 1, false);
                            actors[i].active = false;
                        }
                    }
                }
                actors = tileMap.purge(actors);
                Level.skipMode = false;
                Player.currentObjective = levelCount;
            } else {
                savedLevel = currentLevelIndex;
                saveState(0);
                killCount = 0;
                shotCount = 0;
                Level.skipMode = false;
                resetLevelEvents();
            }
            saveState(1);
        }
        visibleActors = new Vector();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].enabled) {
                visibleActors.addElement(actors[i]);
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].isInside()) {
                units[i].inside = true;
            }
        }
        playMusic(gameMusic, true);
        initPlay();
        loading = false;
        lastActivityTime = System.currentTimeMillis();
    }

    private static void resetScores() {
        totalScore = 0;
        shotBonus = 0;
        hitBonus = 0;
        killBonus = 0;
        shotCount = 0;
        hitCount = 0;
        killCount = 0;
        itemCount = 0;
        scoreEvents = null;
        Player.activeOrder = null;
        highlightMode = 0;
        Player.itemEnabled[2][1] = false;
        Player.items[0][1] = 1;
        Player.items[0][2] = 2;
        Player.items[0][0] = 0;
    }

    private static void initPlay() {
        playerUnit = units[0];
        playerUnit.setup(globalLevelSetup[currentLevelIndex]);
        tileMap.reset();
        Level.currentUnit = 0;
        keyInput.reset();
        releaseAllKeys();
        visibleActors = null;
        visibleUnits = null;
        resetMessageBar();
        messageMode = 0;
        inputReady = true;
        effects = null;
        levelClear = false;
        levelTimer = 0;
        Player.itemEnabled[2][1] = (currentLevelIndex == 2 || currentLevelIndex == 4 || currentLevelIndex == 5)
                && levelCount >= 2;
    }

    private static void initActorPool() {
        if (actorPool == null) {
            actorPool = new GameObject[6];
            for (int i = 0; i < 6; i++) {
                actorPool[i] = new GameObject();
            }
            spritePool = new SpritePool(actorPool);
        }
    }

    public static final void releaseInactiveActors() {
        Actor actor = spritePool.head;
        while (actor != null) {
            if (!actor.active) {
                releaseActor((GameObject) actor);
            }
            actor = actor.next;
        }
    }

    private static void releaseActor(GameObject actor) {
        spritePool.release(actor);
    }

    private static GameObject acquireActor() {
        return (GameObject) spritePool.acquire();
    }

    public static final void spawnActor(int x, int y, int speedX, int speedY, Player owner) {
        GameObject actor;
        if ((actor = acquireActor()) != null) {
            actor.spawn(speedX, speedY, x, y, owner);
        }
    }

    private static void loadLanguage(int language, boolean save) {
        if (save) {
            Mid.language = language;
            Mid.saveSettings();
        }
        strings = readStringTable("lang" + Mid.languageCodes[Mid.language] + ".dat");
        lastActivityTime = System.currentTimeMillis();
    }

    private static String replaceAll(String text, String search, String replacement) {
        if (text.length() == 0) {
            return text;
        }
        int length;
        if ((length = search.length()) == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        for (; (index = text.indexOf(search)) != -1; text = text.substring(index + length)) {
            if (index != 0) {
                buffer.append(text.substring(0, index - length + search.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    private static String[] readStringTable(String name) {
        try {
            byte[] data = Resources.getInstance().loadBytes(name);
            Vector lines = new Vector();
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;
            while ((read = input.read()) != -1) {
                line.write(read);
                if (read == 10) {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            // a last line with no line end
            if (line.size() > 0) {
                lines.addElement(new String(line.toByteArray(), "UTF-8"));
            }
            String[] table = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                table[i] = (String) lines.elementAt(i);
                if (table[i].endsWith("\r\n")) {
                    table[i] = table[i].substring(0, table[i].length() - 2);
                }
                table[i] = replaceAll(table[i], "^", "\n");
            }
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loadSaveRecord(int record) {
        DataInputStream in;
        if ((in = Mid.openRecord(recordNames[record])) == null) {
            resetSaveRecord(record);
            return false;
        }
        try {
            switch (record) {
                case 0:
                    if (levelStats == null) {
                        levelStats = new int[4][5];
                    }
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < levelStats[i].length; j++) {
                            levelStats[i][j] = in.readInt();
                        }
                    }
                    unlockedLevels = in.readByte();
                    savedLevel = in.readByte();
                    break;
                case 1: {
                    levelCount = in.readByte();
                    focusState = in.readByte();
                    shotCount = in.readByte();
                    killCount = in.readByte();
                    Player.itemEnabled[2][1] = (currentLevelIndex == 2 || currentLevelIndex == 4
                            || currentLevelIndex == 5) && levelCount >= 2;
                    for (int i = 0; i < units.length; i++) {
                        units[i].readState(in);
                    }
                    byte actorCount = in.readByte();
                    for (int i = 0; i < actorCount; i++) {
                        byte id = in.readByte();
                        for (int j = 0; j < actors.length; j++) {
                            if (actors[j].id == id) {
                                actors[j].load(in);
                            }
                        }
                    }
                    byte eventCount = in.readByte();
                    resetLevelEvents();
                    for (int i = 0; i < eventCount; i++) {
                        Level.replayEvent(in.readInt(), in.readInt());
                    }
                    byte markerCount = in.readByte();
                    for (int i = 0; i < markerCount; i++) {
                        Level.addMarker(in.readInt(), in.readInt(), 4);
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        } catch (IOException e) {
            resetSaveRecord(record);
            return false;
        }
    }

    private static void resetSaveRecord(int record) {
        switch (record) {
            case 0:
                if (levelStats == null) {
                    levelStats = new int[4][5];
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < levelStats[i].length; j++) {
                        levelStats[i][j] = defaultStats[i][j];
                    }
                }
                unlockedLevels = 1;
                savedLevel = -1;
                break;
            default:
                break;
        }
        saveState(record);
    }

    private static void resetLevelEvents() {
        levelEvents = null;
        Level.markers = new Vector();
    }

    public static void addLevelEvent(int x, int y) {
        int[] event = new int[2];
        event[0] = x;
        event[1] = y;
        if (levelEvents == null) {
            levelEvents = new Vector();
        }
        levelEvents.addElement(event);
    }

    public static void saveState(int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (record) {
                case 0:
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < levelStats[i].length; j++) {
                            out.writeInt(levelStats[i][j]);
                        }
                    }
                    out.writeByte(unlockedLevels);
                    out.writeByte(savedLevel);
                    break;
                case 1: {
                    out.writeByte(levelCount);
                    out.writeByte(focusState);
                    out.writeByte(shotCount);
                    out.writeByte(killCount);
                    for (int i = 0; i < units.length; i++) {
                        units[i].writeState(out);
                    }
                    byte actorCount = 0;
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].id != -1) {
                            actorCount++;
                        }
                    }
                    out.writeByte(actorCount);
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].id != -1) {
                            actors[i].save(out);
                        }
                    }
                    if (levelEvents != null) {
                        out.writeByte(levelEvents.size());
                        for (int i = 0; i < levelEvents.size(); i++) {
                            int[] event = (int[]) levelEvents.elementAt(i);
                            out.writeInt(event[0]);
                            out.writeInt(event[1]);
                        }
                    } else {
                        out.writeByte(0);
                    }
                    if (Level.markers != null) {
                        byte markerCount = 0;
                        for (int i = 0; i < Level.markers.size(); i++) {
                            int[] marker;
                            if ((marker = (int[]) Level.markers.elementAt(i))[2] == 4) {
                                markerCount++;
                            }
                        }
                        out.writeByte(markerCount);
                        for (int i = 0; i < Level.markers.size(); i++) {
                            int[] marker;
                            if ((marker = (int[]) Level.markers.elementAt(i))[2] == 4) {
                                out.writeInt(marker[0]);
                                out.writeInt(marker[1]);
                            }
                        }
                        break;
                    }
                    out.writeByte(0);
                    break;
                }
                default:
                    break;
            }
            Mid.writeRecord(recordNames[record], bytes);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        if (!loading) {
            keyInput.reset();
            switch (gameState) {
                case 4:
                case 5:
                    if (tileMap != null && currentScreen != null && currentScreen.kind != 5) {
                        openPauseMenu((byte) 1);
                    }
                    break;
                default:
                    break;
            }
            if (gameState != 9 && gameState != 7) {
                playMusic(currentMusic, true);
            }
        } else {
            pendingPause = true;
        }
    }

    public final void hideNotify() {
        if (!loading) {
            keyInput.reset();
            switch (gameState) {
                case 4:
                case 5:
                    if (tileMap != null && (currentScreen != null && currentScreen.kind != 5
                            || Player.activeOrder == null)) {
                        openPauseMenu((byte) 1);
                    }
                    break;
                default:
                    break;
            }
            MusicPlayer.getInstance().stop();
        } else {
            pendingPause = true;
        }
        if (platformOpened) {
            stopGame();
            Mid.instance.quit();
        }
    }

    public final void paint(Graphics g) {
        paintScreen(g);
    }

    private void paintScreen(Graphics g) {
        if (!running) {
            fillArea(g, 0, 0, 176, 205, -16777216);
            return;
        }
        if (loading) {
            if (loadTotal > 0 && loadProgress <= loadTotal && loadProgress >= 0) {
                paintLoadingBar(g);
            }
            return;
        }
        if (currentScreen != null) {
            currentScreen.paint(g);
            return;
        }
        if (paintingNow) {
            return;
        }
        switch (gameState) {
            case 0:
                paintLogo(g);
                return;
            case 1:
                paintSplash(g);
                return;
            case 3:
                paintMenu(g);
                return;
            case 4:
            case 5:
                if (playMode != 3 && playMode != 4) {
                    paintGame(g);
                }
                return;
            case 6:
                paintPauseMenu(g);
                return;
            case 7: {
                g.setClip(0, 0, 176, 205);
                paintBackground(g);
                int height = 6 * smallFont.lineHeight;
                smallFont.drawText(g, strings[44 + currentLevelIndex], 0, 38, 176, height, 65);
                smallFont.drawText(g, strings[59], 18, 68, 176, height, 68);
                smallFont.drawText(g, String.valueOf(hitCount), 95, 68, 176, height, 68);
                smallFont.drawText(g, "+ " + String.valueOf(hitBonus), 124, 68, 176, height, 68);
                smallFont.drawText(g, strings[60], 18, 83, 176, height, 68);
                smallFont.drawText(g, String.valueOf(killCount), 95, 83, 176, height, 68);
                smallFont.drawText(g, "+ " + String.valueOf(killBonus), 124, 83, 176, height, 68);
                smallFont.drawText(g, strings[61], 18, 98, 176, height, 68);
                smallFont.drawText(g, String.valueOf(shotCount), 95, 98, 176, height, 68);
                smallFont.drawText(g, "+ " + String.valueOf(shotBonus), 124, 98, 176, height, 68);
                int y = 98 + (15 + smallFont.lineHeight);
                g.setColor(0);
                g.fillRect(18, y, 140, 2);
                y += 7;
                smallFont.drawText(g, strings[23], 18, y, 176, height, 68);
                if (currentLevelIndex > 0) {
                    paintStarsRow(g, currentLevelIndex - 1, totalScore, 95, y);
                }
                smallFont.drawText(g, "  " + String.valueOf(totalScore), 124, y, 176, height, 68);
                int allAlive = 1;
                if (gameState == 4 || gameState == 5) {
                    for (int i = 0; i < Level.unitSlots.length; i++) {
                        if (units[i].health < 0) {
                            allAlive = 0;
                        }
                    }
                }
                if (allAlive == 1) {
                    break;
                }
                return;
            }
            case 8: {
                int top = bigFont.lineHeight >> 2;
                g.setColor(16777198);
                g.fillRect(0, 0, 176, 205);
                g.drawImage(emblemImage, 176 - emblemImage.getWidth() >> 1, 205 - emblemImage.getHeight() >> 1, 20);
                bigFont.drawText(g, strings[24], 0, top, 176, 205, 65);
                break;
            }
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 205);
                paintArrows(g);
                bigFont.drawText(g, strings[57], 0, upImage.getHeight(), 176,
                        205 - downImage.getHeight() - upImage.getHeight(), 3);
                break;
            }
            default:
                return;
        }
        paintSoftKeys(g, 1);
    }

    private void paintPauseMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        switch (subState) {
            case 1:
                subState = 2;
                return;
            case 2:
                if (menuScreen == 10) {
                    bigFont.drawText(g, strings[54], 0, 6, 176, 33, 3);
                } else {
                    bigFont.drawText(g, strings[34], 0, 6, 176, 33, 3);
                }
                paintMenuList(g, menu);
                paintSoftKeys(g, menuFlags);
                break;
            case 3:
                subState = 0;
                selectMenuItem(pendingItem);
                return;
            default:
                break;
        }
    }

    public static void paintBackground(Graphics g) {
        g.setColor(15062971);
        g.fillRect(0, 0, 176, 205);
    }

    private static void paintSplash(Graphics g) {
        g.drawImage(splashScreenImage, 0, 0, 20);
        if (currentTime - lastBlinkTime < 250L) {
            bigFont.drawText(g, strings[30], 0, 153, 176, 205, 17);
            return;
        }
        if (currentTime - lastBlinkTime > 500L) {
            lastBlinkTime = currentTime;
        }
    }

    private final void paintMenu(Graphics g) {
        paintMenuBackground(g);
        g.setClip(0, 0, 176, 205);
        if (menuScreen == 3) {
            bigFont.drawText(g, Mid.languageTitles[Mid.language], 0, 6, 176, 33, 3);
        } else if (menuScreen == 15) {
            bigFont.drawText(g, strings[45 + currentLevelIndex], 0, 6, 176, 33, 3);
        } else if (menuScreen == 8) {
            bigFont.drawText(g, strings[19], 0, 6, 176, 33, 3);
        } else if (menuScreen != 0) {
            bigFont.drawText(g, strings[menuScreen], 0, 6, 176, 33, 3);
        } else {
            bigFont.drawText(g, strings[menuScreen], 0, 6, 176, 33, 3);
        }
        paintMenuList(g, menu);
        paintSoftKeys(g, menuFlags);
    }

    private static void paintGame(Graphics g) {
        tileMap.paint(g, -Level.getScrollX(), -Level.getScrollY());
        g.setClip(0, 0, 176, 205);
        paintAlertFrame(g);
        paintUnitBars(g);
        paintHud(g);
        int allAlive = 1;
        for (int i = 0; i < Level.unitSlots.length; i++) {
            if (units[i].health <= 0) {
                allAlive = 0;
            }
        }
        if (allAlive == 1) {
            paintTopBar(g);
        }
        if (debugMode) {
            smallFont.drawString(g, "DEBUGGING", 176, 205, 40);
            if (visibleActors != null) {
                for (int i = 0; i < visibleActors.size(); i++) {
                    GameObject actor = (GameObject) visibleActors.elementAt(i);
                    if (actor.links != null) {
                        g.setColor(65280);
                    } else if (actor.params != null) {
                        g.setColor(65535);
                    }
                    g.drawRect(actor.getX() - Level.getViewX(), actor.getY() - Level.getViewY(), actor.getWidth(),
                            actor.getHeight());
                    g.setColor(255);
                    g.drawRect(actor.getBoxX() - Level.getViewX(), actor.getBoxY() - Level.getViewY(),
                            ((Actor) actor).boxWidth, ((Actor) actor).boxHeight);
                }
            }
            g.setColor(16711680);
            if (effects != null) {
                for (int i = 0; i < effects.size(); i++) {
                    long[] effect;
                    if ((effect = (long[]) effects.elementAt(i))[8] == 2L) {
                        g.drawRect((int) effect[2] - Level.getViewX(), (int) effect[3] - Level.getViewY(),
                                (int) effect[4], (int) effect[5]);
                    }
                }
            }
        }
    }

    private static final void paintAlertFrame(Graphics g) {
        blinkOn = !blinkOn;
        int thickness = 2;
        if (blinkOn && focusState == 1) {
            thickness = 4;
        }
        if (focusState != -1) {
            g.setColor(flashColors[focusState]);
            for (int i = 0; i < thickness; i++) {
                g.drawRect(i, i, 175 - (i << 1), 204 - (i << 1));
            }
            interfaceSheet.drawAnimation(g, 2, currentTime, 176, 0, 0, true);
            return;
        }
        interfaceSheet.drawFrame(g, 34, 176, 0, 0);
    }

    private static final void paintUnitBars(Graphics g) {
        int x = 0;
        int barWidth = interfaceSheet.getFrameWidth(Level.unitSlots[0]);
        int barHeight = interfaceSheet.getFrameHeight(Level.unitSlots[0]);
        int unit = 0;
        while (unit < Level.unitSlots.length) {
            int frame = Level.unitSlots[unit];
            if (units[unit].unitState == 5) {
                frame += 45;
            } else if (units[unit].unitState == 4 || units[unit].unitState == 6) {
                frame += 41;
            }
            interfaceSheet.drawModule(g, frame, x, 0, 0);
            int percent = units[unit].health * 100 / 100;
            int width = barWidth * percent / 100;
            g.setColor(-16777216);
            g.fillRect(x, 0 + barHeight, width, 3);
            g.setColor(Collision.hsvToRgb(120 * percent / 100, 100, 100));
            g.fillRect(x + 1, 0 + barHeight + 1, width - 2, 1);
            if (units[unit].unitState == 5 && currentTime / 40L % 2L == 0L) {
                g.setColor(-65536);
                g.fillRect(x, 0, barWidth, barHeight);
            }
            unit++;
            x += barWidth;
        }
        interfaceSheet.drawModule(g, 4, x, 0, 0);
        g.setColor(16711680);
        int frameX = Level.currentUnit * barWidth + 1;
        int frameWidth = barWidth - 2 - 1;
        int frameHeight = barHeight - 2 - 1;
        switch (topFlashPhase) {
            case 0:
            case 3:
                g.setColor(15706591);
                g.drawRect(frameX, 1, frameWidth, frameHeight);
                topFlashPhase++;
                return;
            case 1:
            case 4:
                g.setColor(16777215);
                g.drawRect(frameX + 1, 2, frameWidth - 2, frameHeight - 2);
                topFlashPhase++;
                return;
            case 2:
            case 5:
                g.setColor(16759296);
                g.drawRect(frameX + 2, 3, frameWidth - 4, frameHeight - 4);
                topFlashPhase++;
                return;
            default:
                g.setColor(15706591);
                g.drawRect(frameX, 1, frameWidth, frameHeight);
                g.setColor(16777215);
                g.drawRect(frameX + 1, 2, frameWidth - 2, frameHeight - 2);
                g.setColor(16759296);
                g.drawRect(frameX + 2, 3, frameWidth - 4, frameHeight - 4);
                return;
        }
    }

    private static final void paintHud(Graphics g) {
        if (playMode != 2 && playMode != 0) {
            interfaceSheet.getHeight(22);
            int y = 205 - interfaceSheet.getHeight(21);
            int itemWidth = interfaceSheet.getFrameWidth(6 + Player.items[Level.unitSlots[Level.currentUnit]][0]);
            int itemHeight = interfaceSheet.getFrameHeight(6);
            for (int i = 0; i < Player.items[Level.unitSlots[Level.currentUnit]].length; i++) {
                int item = Player.items[Level.unitSlots[Level.currentUnit]][i];
                if (!Player.itemEnabled[Level.unitSlots[Level.currentUnit]][i]) {
                    item++;
                }
                if (item != -1) {
                    interfaceSheet.drawModule(g, item + 6, 0, y - itemHeight + barOffset, 0);
                }
                switch (item) {
                    case 2:
                    case 5:
                    case 7:
                    case 12:
                        interfaceSheet.drawModule(g, 36, interfaceSheet.getFrameWidth(item + 6),
                                y - itemHeight + barOffset, 0);
                        for (int j = 0; j < units[Level.currentUnit].ammo; j++) {
                            interfaceSheet.drawModule(g, 20, interfaceSheet.getFrameWidth(item + 6),
                                    y - 1 - j * 3 - interfaceSheet.getFrameHeight(20) + barOffset, 0);
                        }
                        break;
                    default:
                        break;
                }
                y -= itemHeight;
            }
            int selectedY = 205 - playerUnit.selectedItem * itemHeight - interfaceSheet.getHeight(21) - itemHeight
                    + barOffset;
            int frameWidth = itemWidth - 1;
            int frameHeight = itemHeight - 1;
            switch (leftFlashPhase) {
                case 0:
                case 3:
                    g.setColor(15706591);
                    g.drawRect(0, selectedY, frameWidth, frameHeight);
                    leftFlashPhase++;
                    break;
                case 1:
                case 4:
                    g.setColor(16777215);
                    g.drawRect(1, selectedY + 1, frameWidth - 2, frameHeight - 2);
                    leftFlashPhase++;
                    break;
                case 2:
                case 5:
                    g.setColor(16759296);
                    g.drawRect(2, selectedY + 2, frameWidth - 4, frameHeight - 4);
                    leftFlashPhase++;
                    break;
                default:
                    g.setColor(15706591);
                    g.drawRect(0, selectedY, frameWidth, frameHeight);
                    g.setColor(16777215);
                    g.drawRect(1, selectedY + 1, frameWidth - 2, frameHeight - 2);
                    g.setColor(16759296);
                    g.drawRect(2, selectedY + 2, frameWidth - 4, frameHeight - 4);
                    break;
            }
            interfaceSheet.drawFrame(g, 5, 0, y + itemHeight - itemHeight + barOffset, 0);
        }
    }

    private static final void paintTopBar(Graphics g) {
        interfaceSheet.drawFrame(g, 22, 0, 205 + messageBarY, 0);
        int frame;
        if (playMode == 2) {
            frame = 4;
        } else {
            frame = Level.unitSlots[Level.currentUnit];
        }
        interfaceSheet.drawFrame(g, frame, 0, 205 + messageBarY, 0);
        interfaceSheet.drawFrame(g, 21, 176 - interfaceSheet.getWidth(21), 205, 0);
        if (nearbyActor != null && nearbyActor.state != 12 && nearbyActor.state != 11) {
            interfaceSheet.drawFrame(g, 21, 0, 205, 0);
        }
        if (playerUnit != null) {
            interfaceSheet.drawFrame(g, 21, 0, 205, 0);
            if (highlightMode == 1) {
                g.setColor(16711680);
                g.drawRect(0, 205 - interfaceSheet.getHeight(21), interfaceSheet.getWidth(21) - 1,
                        interfaceSheet.getHeight(21) - 2);
            } else if (highlightMode == 2) {
                g.setColor(16711697);
                g.drawRect(1, 205 - interfaceSheet.getHeight(21) + 1, interfaceSheet.getWidth(21) - 3,
                        interfaceSheet.getHeight(21) - 4);
            }
        }
        if (message != null) {
            int spacing = smallFont.lineSpacing;
            smallFont.lineSpacing = spacing - 2;
            int x = interfaceSheet.getFrameWidth(4) + 2;
            g.setClip(x - 2, 180, 123, 18);
            short[][] lines = smallFont.drawText(g, message, x, messageY, 123, 205, 20);
            int height = lines.length * (smallFont.lineSpacing + smallFont.lineHeight);
            // the scrolled text has left the bar
            if (messageY + height < 205 - (interfaceSheet.getHeight(22) >> 1)) {
                messageStep++;
                message = null;
            }
            smallFont.lineSpacing = spacing;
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

    public static final void fillArea(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private final void updateVisibility() {
        byte[] scroll = new byte[2];
        if (playerUnit != null) {
            if (playerUnit.kind != 1 || 5 != Player.items[playerUnit.kind][playerUnit.selectedItem]) {
                Level.centerOn(playerUnit.getX(), playerUnit.getY());
            } else {
                Level.followPoint(playerUnit.aimX, playerUnit.aimY);
            }
        } else {
            Level.followPoint(cursorX, cursorY);
        }
        if (Level.computeScroll(scroll) != 0) {
            tileMap.scroll(scroll);
        }
        if (visibleActors == null) {
            visibleActors = new Vector();
        } else {
            visibleActors.removeAllElements();
        }
        wasMenuOpen = false;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].enabled) {
                switch (actors[i].type) {
                    case 3:
                        visibleActors.addElement(actors[i]);
                        break;
                    case 6:
                        visibleActors.addElement(actors[i]);
                        break;
                    default:
                        if (!Level.isVisible(actors[i].getLeft(), actors[i].getTop(), actors[i].getWidth(),
                                actors[i].getHeight()) && (actors[i] != focusActor
                                || !Level.isVisible(actors[i].getLeft() - 140, actors[i].getTop() - 140,
                                actors[i].getWidth() + 280, actors[i].getHeight() + 280))) {
                            break;
                        }
                        visibleActors.addElement(actors[i]);
                        updateTargetTrack(i);
                        break;
                }
            }
        }
        if (visibleUnits == null) {
            visibleUnits = new Vector();
        } else {
            visibleUnits.removeAllElements();
        }
        for (int i = 0; i < units.length; i++) {
            if (Level.isVisible(units[i].getLeft(), units[i].getTop(), units[i].getWidth(), units[i].getHeight())) {
                visibleUnits.addElement(units[i]);
            }
        }
        tileMap.clearDirty();
        for (int i = 0; i < units.length; i++) {
            int left = units[i].getSpriteLeft() - (greenBeretSheet.getFrameWidth(219) >> 1);
            int top = units[i].getSpriteTop();
            int right = units[i].getSpriteRight() + (greenBeretSheet.getFrameWidth(219) >> 1);
            int bottom = units[i].getSpriteBottom() + (greenBeretSheet.getFrameHeight(219) >> 1);
            tileMap.markDirty(left, top, right, bottom);
        }
        for (int i = 0; i < visibleActors.size(); i++) {
            GameObject actor;
            if ((actor = (GameObject) visibleActors.elementAt(i)).type == 7 || actor.type == 5) {
                tileMap.markDirty(actor.getLeft(), actor.getTop(), actor.getRight(), actor.getBottom());
            }
        }
        for (int i = 0; i < Level.markers.size(); i++) {
            int[] marker;
            int x = (marker = (int[]) Level.markers.elementAt(i))[0] - 10;
            int y = marker[1] - 10;
            tileMap.markDirty(x, y, x + 20, y + 20);
        }
    }

    private static void updateTargetTrack(int index) {
        if (actors[index].type != 7) {
            return;
        }
        if (focusState == 1 && !actors[index].isTracking() && playerUnit != null) {
            actors[index].track(playerUnit, Level.getTime());
        }
    }

    public static void setFocusActor(GameObject actor) {
        if (focusActor == null) {
            focusActor = actor;
            Level.updateFocus();
        }
        if (focusState != 1) {
            killCount++;
            focusState = 1;
            int dropType;
            if (actor != null && (dropType = GameObject.getDropType(actor)) != -1 && pendingTarget == -1) {
                actors = Level.grow(actors, 1);
                actors[actors.length - 1] = new GameObject();
                actors[actors.length - 1].initDrop(actor, dropType);
                pendingTarget = actors.length - 1;
            }
        }
    }

    private static void updateAlert() {
        if (pendingAction && pendingTarget != -1 && pendingTarget < actors.length) {
            pendingAction = false;
            Level.activate(actors[pendingTarget]);
            pendingTarget = -1;
            actors = tileMap.purge(actors);
        }
        if (focusState == 1) {
            wasMenuOpen = false;
            for (int i = 0; i < actors.length && !wasMenuOpen; i++) {
                if (actors[i].active && actors[i].enabled && actors[i].type == 7) {
                    wasMenuOpen = actors[i].isAlerted() || actors[i].state == 10 && focusState == 1;
                    if (actors[i].isAlerted() && focusActor == null) {
                        focusActor = actors[i];
                        Level.updateFocus();
                    }
                }
            }
            if (!levelClear) {
                levelTimer = Math.max(0, levelTimer - 1);
            }
            if (!wasMenuOpen && !levelClear && levelTimer <= 0) {
                focusState = -1;
                focusActor = null;
                Level.updateFocus();
            }
        }
    }

    private void paintLogo(Graphics g) {
        introDrawn = false;
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        switch (flashLevel) {
            case 1:
            case 5:
                g.drawImage(splashImage, screenX, screenY, 20);
                g.drawRGB(screenBuffer, 0, imageWidth, screenX, screenY, imageWidth, imageHeight, true);
                break;
            case 2:
                g.drawImage(splashImage, screenX, screenY, 20);
                break;
            case 3:
                g.drawImage(splashImage, screenX, screenY, 20);
                paintRings(g, 0, currentTime, 0);
                if (currentTime - introStartTime < 150L) {
                    g.drawRGB(lightBuffers[0], 0, 70, screenX + halfWidth - 35, screenY + halfHeight - 35, 70, 70,
                            true);
                }
                if (currentTime - introStartTime > 150L) {
                    paintRings(g, 1, currentTime - 150L, -10);
                    if (currentTime - 150L - introStartTime < 100L) {
                        g.drawRGB(lightBuffers[1], 0, 70, screenX + halfWidth - 35, screenY + halfHeight - 35, 70,
                                70, true);
                    }
                }
                break;
            case 4:
                g.drawImage(splashImage, screenX, screenY, 20);
                break;
            default:
                break;
        }
        introDrawn = true;
    }

    private void paintMenuList(Graphics g, MenuList list) {
        int y = list.getStartY();
        if (menuScreen == 16) {
            g.setClip(0, 40 + (list.scrollOffset << 1), 176, 125 - (list.scrollOffset << 2));
        }
        for (int row = list.firstVisible; row <= list.lastVisible; row++) {
            paintMenuRow(g, row, y, list.showCursor ? row == list.selected : false);
            y += MenuList.rowHeight(row);
        }
        if (menuScreen == 10) {
            g.setClip(0, 0, 176, 205);
        }
        list.paintScrollbar(g, 16711680, currentTime, measureMenuWidth());
    }

    private static int measureMenuWidth() {
        int maxWidth = 0;
        for (int i = 0; i < MenuList.rowHeights.length; i++) {
            TextRenderer font;
            String[] texts;
            if (menuScreen == 3) {
                font = bigFont;
                texts = Mid.languageNames;
            } else {
                font = bigFont;
                texts = strings;
            }
            int width;
            if ((width = font.stringWidth(texts[itemIds[i]].toCharArray())) > maxWidth) {
                maxWidth = width;
            }
        }
        int width;
        if (unlockedLevels < 7 && (menuScreen == 7 || menuScreen == 6)
                && (width = bigFont.stringWidth(strings[52].toCharArray())) > maxWidth) {
            maxWidth = width;
        }
        return maxWidth;
    }

    private int paintMenuRow(Graphics g, int row, int y, boolean selected) {
        int width = 0;
        switch (MenuList.mode) {
            case 0:
                width = paintMenuLabel(g, row, y, selected);
                break;
            case 3:
                paintRecordRow(g, row, y);
                break;
            case 5:
                paintEnemyRow(g, row, y);
                break;
            default:
                break;
        }
        return width;
    }

    private static int paintMenuLabel(Graphics g, int row, int y, boolean selected) {
        TextRenderer font;
        String text;
        if (menuScreen == 3) {
            bigFont.drawText(g, Mid.languageNames[itemIds[row]], 0, y, 154, 33, 24);
            font = bigFont;
            text = Mid.languageNames[itemIds[row]];
        } else if (row > unlockedLevels - 1 && menuScreen == 7) {
            bigFont.drawText(g, strings[52], 0, y, 154, 33, 24);
            font = bigFont;
            text = strings[52];
        } else if (menuScreen == 10 && row == 2) {
            String label = strings[itemIds[row]] + " ";
            String full;
            if (Mid.soundOn) {
                full = label + strings[21];
            } else {
                full = label + strings[22];
            }
            bigFont.drawText(g, full, 0, y, 154, 33, 24);
            font = bigFont;
            text = full;
        } else {
            bigFont.drawText(g, strings[itemIds[row]], 0, y, 154, 33, 24);
            font = bigFont;
            text = strings[itemIds[row]];
        }
        int width = font.stringWidth(text.toCharArray());
        int x = 154 - width;
        if (selected) {
            if (row > unlockedLevels - 1 && menuScreen == 7) {
                menuSheet.drawFrame(g, 19, x - 18, y - 2, 0);
                menuSheet.drawFrame(g, 19, 172 - menuSheet.getWidth(0), y - 2, 0);
            } else {
                menuSheet.drawAnimation(g, 0, currentTime, x - 18, y - 2, 0, true);
                menuSheet.drawAnimation(g, 1, currentTime, 172 - menuSheet.getWidth(0), y - 2, 0, true);
            }
            if (scrollDirection == 1) {
                int iconX = 154 - width + (width - menuSheet.getWidth(13) >> 1);
                if (menuSheet.drawAnimation(g, 2, currentTime - pressTime, iconX, y + 16, 0, false) == -1) {
                    scrollDirection = 2;
                }
            }
        }
        return width;
    }

    private void paintRecordRow(Graphics g, int row, int y) {
        g.drawImage(cursorImage, 88, y, 17);
        smallFont.drawString(g, itemIds[row] + ".", 29, y + (cursorImage.getHeight() >> 1), 6);
        smallFont.drawString(g, Integer.toString(levelStats[currentLevelIndex][row]), 88,
                y + (cursorImage.getHeight() >> 1), 3);
        paintStarsRow(g, currentLevelIndex, levelStats[currentLevelIndex][row], 133, y + 1);
    }

    private static void paintStarsRow(Graphics g, int level, int score, int x, int y) {
        for (int i = 0; i < damageThresholds[level].length; i++) {
            if (score >= damageThresholds[level][i]) {
                medalSheet.drawModule(g, i, x, y, 0);
                i = damageThresholds[level].length;
            }
        }
    }

    private static void paintEnemyRow(Graphics g, int row, int y) {
        smallFontWhite.drawString(g, itemIds[row] + ". ", 35, y, 24);
        if (previousGameState == 5) {
            short[][] lines = smallFontWhite.wrapLines(strings[enemyIds[row]].toCharArray(), 140);
            smallFontWhite.drawWrapped(g, strings[enemyIds[row]].toCharArray(), 35, y, 140, 155, 20, lines);
        } else {
            short[][] lines = smallFontWhite.wrapLines(strings[104 + enemyIds[row]].toCharArray(), 140);
            smallFontWhite.drawWrapped(g, strings[104 + enemyIds[row]].toCharArray(), 35, y, 140, 155, 20, lines);
        }
        int frame;
        if (row < levelCount - 1) {
            frame = 236;
        } else {
            frame = 235;
        }
        greenBeretSheet.drawFrame(g, frame, 4, y + 4, 0);
    }

    private static void paintMenuBackground(Graphics g) {
        if (menuScreen != 4 && !paused) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 205);
            paintArrows(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
    }

    public static final void paintArrows(Graphics g) {
        g.drawImage(upImage, 0, 0, 20);
        g.drawImage(downImage, 0, 205, 36);
    }

    public static void paintSoftKeys(Graphics g, int flags) {
        g.setClip(0, 0, 176, 205);
        topLabelOk = true;
        bottomLabelOk = true;
        if ((flags & 1) == 1 && topLabelOk) {
            bigFont.drawText(g, strings[36], 10, 178, 156, 27, 6);
        }
        if ((flags & 0x10) == 16 && topLabelOk) {
            bigFont.drawText(g, strings[21], 10, 178, 156, 27, 6);
        }
        if ((flags & 0x20) == 32 && bottomLabelOk) {
            bigFont.drawText(g, strings[22], 10, 178, 156, 27, 10);
        }
        if ((flags & 2) == 2 && bottomLabelOk) {
            bigFont.drawText(g, strings[37], 10, 178, 156, 27, 10);
        }
        if ((flags & 4) == 4 && bottomLabelOk) {
            bigFont.drawText(g, strings[38], 10, 178, 156, 27, 10);
        }
        if ((flags & 8) == 8 && bottomLabelOk) {
            bigFont.drawText(g, strings[39], 10, 178, 156, 27, 10);
        }
        if ((flags & 0x40) == 64 && bottomLabelOk) {
            bigFont.drawText(g, strings[13], 10, 178, 156, 27, 10);
        }
    }

    private static void pickLoadingTip() {
        selectedOption = Collision.random(152, 166);
    }

    private static void clearLoadingTip() {
        selectedOption = -1;
    }

    private static void paintLoadingBar(Graphics g) {
        if (selectedOption != -1) {
            fillArea(g, 0, 0, 176, 205, 0);
            int x = 74;
            int y = 58;
            g.setColor(16777215);
            for (int i = 0; i < 6; i++) {
                g.fillRect(x - 1, y, 3, 1);
                g.fillRect(x, y - 1, 1, 3);
                x += 14;
                if (i == 2) {
                    y = 205 - y;
                    x = 74;
                }
            }
            smallFontWhite.drawText(g, strings[selectedOption], 0, 77, 176, 51, 3);
            g.setColor(5124117);
            int progress = loadProgress * (166 - loadingSheet.getWidth(4)) / loadTotal;
            g.fillRect(4 + progress, 191, 176 - progress - 4 - loadingSheet.getWidth(4), 2);
            loadingSheet.drawAnimation(g, 0, System.currentTimeMillis() - startTime,
                    progress - loadingSheet.getWidth(0), 191 - loadingSheet.getHeight(1), 0, true);
            loadingSheet.drawFrame(g, 4, 176 - loadingSheet.getWidth(4), 191 - (loadingSheet.getHeight(4) + 2 >> 1),
                    0);
            return;
        }
        fillArea(g, 0, 0, 176, 205, 0);
        g.setColor(8947848);
        g.fillRect(4, 199, 168, 4);
        g.setColor(0);
        g.fillRect(5, 200, 166, 2);
        g.setColor(8947848);
        g.fillRect(5, 200, loadProgress * 166 / loadTotal, 2);
    }

    private void tick() {
        currentTime += 40L;
        processInput();
        switch (gameState) {
            case 0:
                updateIntro();
                return;
            case 1:
                if (currentTime - stateEnterTime > 5000L) {
                    leaveSplash();
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                if (scrollDirection == 2) {
                    scrollDirection = 0;
                    selectMenuItem(pendingItem);
                }
                checkMusic();
                return;
            case 4:
            case 5: {
                if (pendingPause) {
                    openPauseMenu((byte) 1);
                    pendingPause = false;
                    return;
                }
                if (playMode != 3 && playMode != 4) {
                    updateGame();
                    checkMusic();
                    tileMap.animate();
                    updateAlert();
                    if (playMode == 0) {
                        runIntroCamera();
                        return;
                    }
                    if (gameState == 5) {
                        updateTutorial();
                        return;
                    }
                    break;
                }
                MusicPlayer.getInstance().stop();
                loading = true;
                loadTotal = 6;
                loadProgress = 0;
                stepLoading();
                unloadAll(false);
                stepLoading();
                byte next;
                if (playMode == 3) {
                    next = 7;
                } else {
                    loadOverlay(true);
                    next = 9;
                }
                gameState = next;
                stepLoading();
                menuFlags = 1;
                loading = false;
                break;
            }
            case 6:
                checkMusic();
                if (scrollDirection == 2) {
                    scrollDirection = 0;
                    if (pendingItem == 33 || gameState == 4) {
                        subState++;
                    }
                    if (subState != 3) {
                        selectMenuItem(pendingItem);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void checkMusic() {
        if (Mid.soundOn && MusicPlayer.available) {
            long elapsed = System.currentTimeMillis() - musicStartTime;
            // restart the track once it has played through
            if (currentMusic == menuMusic && elapsed > 33000L || currentMusic == gameMusic && elapsed > 86000L) {
                playMusic(currentMusic, true);
            }
        }
    }

    public static void addScoreEvent(int x, int y, int text, int order) {
        if (scoreEvents == null) {
            scoreEvents = new Vector();
            currentEvent = new int[4];
            waitTimer = 400;
            stepIndex = 0;
        }
        int[] event = new int[4];
        event[0] = x;
        event[1] = y;
        event[2] = text;
        event[3] = order;
        scoreEvents.addElement(event);
    }

    public static void addHitEvent(int x, int y, int kind) {
        if (hitEvents == null) {
            hitEvents = new Vector();
        }
        int[] event = new int[3];
        event[0] = x;
        event[1] = y;
        event[2] = kind;
        hitEvents.addElement(event);
    }

    private static void initObjectives() {
        levelCount = 0;
        if (currentLevelIndex == 0) {
            enemyIds = new int[15];
            for (int i = 0; i < 15; i++) {
                enemyIds[i] = 85 + i;
            }
            return;
        }
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].type == 3 && actors[i].subType != 0 && actors[i].subType != 6
                    && actors[i].params[5] != -1 && actors[i].params[6] != -1) {
                count++;
            }
        }
        enemyIds = new int[count];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 3 && actors[i].subType != 0 && actors[i].subType != 6 && actors[i].params[5] != -1
                    && actors[i].params[6] != -1) {
                enemyIds[actors[i].params[5]] = actors[i].params[6];
            }
        }
    }

    private boolean runIntroCamera() {
        boolean result = false;
        boolean done;
        switch (stepCounter) {
            case 0:
                if (waitTimer <= 0) {
                    playerUnit = null;
                    introCameraX = units[0].getX();
                    cursorX = introCameraX;
                    introCameraY = units[0].getY();
                    cursorY = introCameraY;
                    stepCounter++;
                    currentEvent = new int[4];
                    return result;
                }
                waitTimer -= 40;
                return result;
            case 1: {
                int move = 1;
                if (scoreEvents.size() > stepIndex) {
                    currentEvent = findScoreEvent(stepIndex);
                    introTargetX = currentEvent[0];
                    introTargetY = currentEvent[1];
                    stepIndex++;
                    stepCounter++;
                } else if (gameState == 5) {
                    stepCounter = 3;
                    stepIndex = scoreEvents.size() + 1;
                    move = 0;
                } else {
                    introTargetX = units[0].getX();
                    introTargetY = units[0].getY();
                    stepCounter++;
                    stepIndex++;
                }
                if (gameState == 5 && move != 0) {
                    computeCameraStep();
                }
                return result;
            }
            case 2:
                if (moveCamera()) {
                    if (scoreEvents.size() + 1 != stepIndex) {
                        if (currentEvent[2] != -1) {
                            showMessage(strings[currentEvent[2] + 104]);
                        } else if (waitTimer < 0) {
                            waitTimer = 800;
                        }
                    }
                    waitTimer -= 40;
                    if (waitTimer < 0) {
                        stepCounter = 3;
                        return result;
                    }
                }
                return result;
            case 3:
                if (scoreEvents.size() + 1 == stepIndex) {
                    if (gameState == 5) {
                        playMode = 2;
                    } else {
                        playMode = 1;
                        Level.currentUnit = 0;
                        playerUnit = units[Level.currentUnit];
                        Level.centerOn(playerUnit.getX(), playerUnit.getY());
                        Level.clampCamera();
                        Level.cameraX = Level.getCameraX();
                        Level.cameraY = Level.getCameraY();
                        cursorX = -1;
                        cursorY = -1;
                    }
                    scoreEvents = null;
                    currentEvent = null;
                    done = true;
                    break;
                }
                if (!messageActive) {
                    stepCounter = 1;
                }
                return result;
            case 4:
                done = false;
                break;
            default:
                return result;
        }
        result = done;
        return result;
    }

    private static void computeCameraStep() {
        int distanceX = Collision.abs(introTargetX - introCameraX);
        int distanceY = Collision.abs(introTargetY - introCameraY);
        if (distanceX > distanceY) {
            introStepX = 5;
            introStepY = Collision.abs(introStepX * distanceY / distanceX) + 1;
        } else {
            introStepY = 5;
            introStepX = Collision.abs(introStepY * distanceX / Math.max(distanceY, 1)) + 1;
        }
        if (introTargetX - introCameraX < 0) {
            introStepX = -introStepX;
        }
        if (introTargetY - introCameraY < 0) {
            introStepY = -introStepY;
        }
    }

    private static int[] findScoreEvent(int order) {
        for (int i = 0; i < scoreEvents.size(); i++) {
            int[] event;
            if ((event = (int[]) scoreEvents.elementAt(i))[3] == order) {
                return event;
            }
        }
        return null;
    }

    private static boolean moveCamera() {
        cursorX = introTargetX;
        cursorY = introTargetY;
        introCameraX = introTargetX;
        introCameraY = introTargetY;
        Level.centerOn(cursorX, cursorY);
        Level.clampCamera();
        Level.cameraX = Level.getCameraX();
        Level.cameraY = Level.getCameraY();
        return true;
    }

    private static void updateGame() {
        updateMessage();
        Level.update(Level.getTime(), false);
    }

    private static void updateMessage() {
        if (messageActive) {
            switch (messageStep) {
                case 0:
                    messageBarY = interfaceSheet.getHeight(22);
                    messageActive = false;
                    break;
                case 1:
                    messageMode = 2;
                    messageBarY -= 6;
                    if (messageBarY <= 0) {
                        messageBarY = 0;
                        messageStep = 2;
                    }
                    break;
                case 2:
                    messageMode = 3;
                    messageTimer += 40;
                    if (messageTimer > 40 && playMode != 2) {
                        messageY--;
                        messageTimer = 0;
                        break;
                    }
                    if (messageTimer > 80 && playMode == 2) {
                        messageY--;
                        messageTimer = 0;
                    }
                    break;
                case 3:
                    messageMode = 1;
                    messageBarY += 6;
                    if (messageBarY > interfaceSheet.getHeight(22)) {
                        messageStep = 0;
                    }
                    break;
                case 5:
                    break;
                default:
                    messageStep = 0;
                    break;
            }
            if (playMode != 0 && playMode != 2) {
                int offset;
                switch (messageMode) {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        barOffset += 6;
                        if (barOffset >= 0) {
                            barOffset = 0;
                            messageMode = 0;
                            return;
                        }
                        return;
                    case 2:
                        offset = Player.items[Level.unitSlots[Level.currentUnit]].length
                                * interfaceSheet.getFrameHeight(6) + interfaceSheet.getHeight(21);
                        break;
                    case 3:
                        barOffset -= 9;
                        if (barOffset <= -interfaceSheet.getHeight(Level.unitSlots[Level.currentUnit])) {
                            barOffset = -interfaceSheet.getHeight(Level.unitSlots[Level.currentUnit]);
                            messageMode = 0;
                            return;
                        }
                        return;
                    default:
                        messageMode = 0;
                        offset = 0;
                        break;
                }
                barOffset = offset;
            }
        }
    }

    private static void openPauseMenu(byte reason) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].unitState == 1 || units[i].unitState == 22 || units[i].unitState == 17) {
                units[i].stop();
                units[i].destTileX = units[i].tileX;
                units[i].destTileY = ((Actor) units[i]).tileY;
            }
        }
        previousGameState = gameState;
        gameState = 6;
        subState++;
        releaseAllKeys();
        openMenu((byte) 10, (byte) 1, 0, true);
    }

    private static void advanceIntro(int step) {
        introStartTime = currentTime;
        flashLevel += step;
    }

    private void paintRings(Graphics g, int ring, long time, int shade) {
        int darken = (int) (320L * (time - introStartTime) / 400L) + 10 + shade;
        g.setColor(shadeColor(glowColor, -darken));
        for (int i = 0; i < 1; i++) {
            g.drawArc(screenX + halfWidth - (arcRadius[ring] >> 1) - (1 - i),
                    screenY + halfHeight - (arcRadius[ring] >> 1) - (1 - i), arcRadius[ring] + (1 - i << 1),
                    arcRadius[ring] + (1 - i << 1), 0, 360);
        }
        if (arcHalfWidth[ring] > 0) {
            int outerDarken = (int) (350L * (time - introStartTime - 150L) / 200L) + 50 + shade;
            g.setColor(shadeColor(glowColor, -outerDarken));
            for (int i = 0; i < 1; i++) {
                g.drawArc(screenX + halfWidth - (arcHalfWidth[ring] >> 1) - (1 - i),
                        screenY + halfHeight - (arcHalfWidth[ring] >> 1) - (1 - i),
                        arcHalfWidth[ring] + (1 - i << 1), arcHalfWidth[ring] + (1 - i << 1), 0, 360);
            }
        }
    }

    private static int shadeColor(int color, int delta) {
        int blue = (0xff & color) + delta;
        int green = ((0xff00 & color) >> 8) + delta;
        int red = ((0xff0000 & color) >> 16) + delta;
        int alpha = (~0xffffff & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return (0xff & alpha) << 24 | (0xff & red) << 16 | (0xff & green) << 8 | 0xff & blue;
    }

    private static void paintGlow(int buffer, long time) {
        int brightness = (int) (150L * (time - introStartTime) / 150L);
        int radius = (int) (35L * (time - introStartTime) / 150L);
        if (brightness > 255) {
            brightness = 255;
        }
        int color = shadeColor(bannerColor, brightness);
        int fade = 200 - brightness;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int distance;
                if ((distance = (col - 35) * (col - 35) + (row - 35) * (row - 35)) < radius * radius) {
                    int alpha;
                    if ((alpha = (255 - 255 * distance / (radius * radius) + fade) / 2) > 255) {
                        alpha = 255;
                    }
                    lightBuffers[buffer][row * 70 + col] = alpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    private void initScreenBuffer() {
        screenBuffer = new int[imageHeight * imageWidth];
        fillScreen(flashColor);
    }

    private static void fillScreen(int color) {
        for (int i = 0; i < imageWidth; i++) {
            screenBuffer[i] = color;
        }
        for (int row = 1; row < imageHeight; row++) {
            System.arraycopy(screenBuffer, 0, screenBuffer, row * imageWidth, imageWidth);
        }
    }

    private static void initLightBuffers() {
        lightBuffers[0] = new int[4900];
        lightBuffers[1] = new int[4900];
    }

    private void updateIntro() {
        switch (flashLevel) {
            case 0:
                loadIntro();
                initScreenBuffer();
                initLightBuffers();
                arcRadius[0] = 4;
                arcRadius[1] = 4;
                advanceIntro(1);
                return;
            case 1:
                if (introDrawn && currentTime - introStartTime < 1000L) {
                    int alpha;
                    if ((alpha = (int) (255L * (currentTime - introStartTime) / 1000L)) > 255) {
                        alpha = 255;
                    }
                    fillScreen((255 - alpha) << 24 | flashColor & 0xffffff);
                    return;
                }
                if (introDrawn && currentTime - introStartTime > 1000L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 2:
                if (introDrawn && currentTime - introStartTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 3:
                if (introDrawn && currentTime - introStartTime < 550L) {
                    if (introDrawn && currentTime - introStartTime < 400L) {
                        arcRadius[0] = 4 + (int) (166L * (currentTime - introStartTime) / 400L);
                        if (currentTime - introStartTime > 150L) {
                            arcHalfWidth[0] = 4 + (int) (176L * (currentTime - introStartTime - 150L) / 250L);
                        } else {
                            paintGlow(0, currentTime);
                        }
                    }
                    if (introDrawn && currentTime - introStartTime > 150L) {
                        arcRadius[1] = 4 + (int) (166L * (currentTime - introStartTime - 150L) / 400L);
                        if (currentTime - 150L - introStartTime > 150L) {
                            arcHalfWidth[1] = 4
                                    + (int) (176L * (currentTime - introStartTime - 150L - 150L) / 250L);
                            return;
                        }
                        paintGlow(1, currentTime - 150L);
                        return;
                    }
                    break;
                }
                if (introDrawn && currentTime - introStartTime > 400L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 4:
                if (introDrawn && currentTime - introStartTime > 1000L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 5:
                if (introDrawn && currentTime - introStartTime < 100L) {
                    int alpha;
                    if ((alpha = (int) (255L * (currentTime - introStartTime) / 100L)) > 255) {
                        alpha = 255;
                    }
                    fillScreen(alpha << 24 | flashColor & 0xffffff);
                    return;
                }
                if (introDrawn && currentTime - introStartTime > 100L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 6:
                if (introDrawn && currentTime - introStartTime > 1000L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 7:
                loading = true;
                loadTotal = 6;
                loadProgress = 0;
                stepLoading();
                unloadIntro();
                stepLoading();
                loadMusic(true);
                loadMenuResources();
                stepLoading();
                loading = false;
                if (Mid.language != -1) {
                    loadLanguage(Mid.language, true);
                    askSound();
                    return;
                }
                paused = true;
                Mid.language = 0;
                loadLanguage(Mid.language, true);
                openMenu((byte) 3, (byte) 1, 0, true);
                gameState = 3;
                break;
            default:
                break;
        }
    }

    private void loadMenuResources() {
        loadBigFont();
        if (menuSheet == null) {
            menuSheet = new Sprite(Resources.getInstance().loadBytes("menuInterface.ajo"), 0, 1, true);
        }
        menu = new MenuList();
    }

    private void loadFonts(boolean silent) {
        if (!silent) {
            loading = true;
            loadTotal = 4;
            loadProgress = 0;
        }
        stepLoading();
        smallFont = new TextRenderer(Resources.getInstance().loadBytes("smallfont.ajo"), 0);
        smallFontWhite = new TextRenderer(Resources.getInstance().loadBytes("smallfont_white.ajo"), 0);
        stepLoading();
        medalSheet = new Sprite(Resources.getInstance().loadBytes("medals.ajo"), 0, 1500, true);
        stepLoading();
        stepLoading();
        if (!silent) {
            loading = false;
        }
        lastActivityTime = System.currentTimeMillis();
    }

    private final void loadMusic(boolean silent) {
        if (!silent) {
            loading = true;
            loadTotal = 3;
            loadProgress = 0;
        }
        stepLoading();
        menuMusic = MusicPlayer.getInstance().load("menu.mid");
        stepLoading();
        gameMusic = MusicPlayer.getInstance().load("game.mid");
        stepLoading();
        if (!silent) {
            loading = false;
        }
    }

    private void askSound() {
        openMenu((byte) 4, (byte) 0, 4, false);
        int choice = InputDialog.show(1, 1, strings[40].toCharArray(), null, bigFont, this, 48);
        selectMenuItem(choice == 1 ? 21 : 22);
    }

    private void loadSplash() {
        loading = true;
        loadProgress = 0;
        loadTotal = 10;
        stepLoading();
        Resources.getInstance();
        splashScreenImage = Resources.loadImage("isplash.png");
        stepLoading();
        loadOverlay(true);
        loadFonts(true);
        loadSaveRecord(0);
        stepLoading();
        loading = false;
        lastActivityTime = System.currentTimeMillis();
    }

    private static void unloadSplash() {
        splashScreenImage = null;
        Collision.collectGarbage();
    }

    private void showSplash() {
        loadSplash();
        stateEnterTime = currentTime;
        gameState = 1;
        lastBlinkTime = currentTime;
    }

    private void leaveSplash() {
        unloadSplash();
        gameState = 3;
        openMenu((byte) 0, (byte) 65, 0, true);
    }

    private static void openMenu(byte screen, byte flags, int mode, boolean remember) {
        if (screen == 0) {
            checkpointIndex = -1;
        }
        if (screen != menuScreen && (flags & 4) == 4 && remember) {
            pushMenu();
        }
        menuScreen = screen;
        menuFlags = flags;
        int count;
        int rowHeight;
        if (mode == 4) {
            count = 0;
            rowHeight = 0;
            itemIds = null;
            MenuList.mode = mode;
        } else if (mode == 5) {
            setupMenuItems();
            count = enemyIds.length;
            rowHeight = 0;
        } else if (mode == 3) {
            setupMenuItems();
            count = itemIds.length;
            rowHeight = cursorImage.getHeight();
        } else {
            setupMenuItems();
            count = itemIds.length;
            rowHeight = bigFont.lineHeight;
        }
        if (mode == 5) {
            int[] heights = new int[count];
            for (int i = 0; i < count; i++) {
                String text;
                if (previousGameState == 5) {
                    text = strings[enemyIds[i]];
                } else {
                    text = strings[104 + enemyIds[i]];
                }
                heights[i] = smallFontWhite.wrapLines(text.toCharArray(), 140).length
                        * (smallFontWhite.lineHeight + smallFontWhite.lineSpacing);
            }
            menu.setup(mode, menuBounds, heights, 3, false, 1);
        } else {
            if (mode == 4) {
                return;
            }
            int[] heights = new int[count];
            for (int i = 0; i < count; i++) {
                heights[i] = i == 5 && count >= 7 && mode == 1 ? rowHeight / 4 : rowHeight;
            }
            int visibleRows = 6;
            if (screen == 15) {
                visibleRows = 1;
            }
            menu.setup(mode, menuBounds, heights, visibleRows, true, 0);
        }
    }

    private static void setupMenuItems() {
        switch (menuScreen) {
            case 3:
                itemIds = Mid.languageItems;
                break;
            case 10:
                if (currentLevelIndex == 0) {
                    itemIds = levelItemIds[menuScreen + 1];
                    break;
                }
                itemIds = levelItemIds[menuScreen];
                break;
            case 15:
                itemIds = new short[Math.min(153 / (cursorImage.getHeight() + MenuList.spacing),
                        levelStats[currentLevelIndex].length)];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = (short) (i + 1);
                }
                break;
            case 16:
                itemIds = new short[enemyIds.length];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = (short) (i + 1);
                }
                break;
            default:
                itemIds = levelItemIds[menuScreen];
                break;
        }
        switch (gameState) {
            case 3:
                if (menuScreen != 15) {
                    break;
                }
                menuBounds[0] = 0;
                menuBounds[1] = 40;
                menuBounds[2] = 176;
                menuBounds[3] = 153;
                return;
            case 6:
                menuBounds[0] = 0;
                menuBounds[1] = 40;
                menuBounds[2] = 176;
                menuBounds[3] = 125;
                return;
            default:
                break;
        }
        menuBounds[0] = 0;
        menuBounds[1] = 39;
        menuBounds[2] = 154;
        menuBounds[3] = 139;
    }

    private static void pushMenu() {
        if (checkpointIndex >= 3) {
            return;
        }
        checkpointIndex++;
        int offset = checkpointIndex * 10;
        savedState[offset] = menuScreen;
        offset++;
        savedState[offset] = menuFlags;
        offset++;
        writeInt(savedState, offset, menu.selected);
        writeInt(savedState, offset + 4, menu.scrollY);
    }

    private static void writeInt(byte[] array, int offset, int value) {
        array[offset] = (byte) ((value & ~0xffffff) >> 24);
        array[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        array[offset + 2] = (byte) ((value & 0xff00) >> 8);
        array[offset + 3] = (byte) (value & 0xff);
    }

    private static int readInt(byte[] array, int offset) {
        return (array[offset] & 0xff) << 24 | (array[offset + 1] & 0xff) << 16 | (array[offset + 2] & 0xff) << 8
                | array[offset + 3] & 0xff;
    }

    private void popMenu(int mode) {
        int offset = checkpointIndex * 10;
        menuScreen = savedState[offset];
        offset++;
        menuFlags = savedState[offset];
        offset++;
        menu.selected = readInt(savedState, offset);
        menu.scrollY = readInt(savedState, offset + 4);
        checkpointIndex--;
        setupMenuItems();
        menu.restore(mode, menuBounds, itemIds.length, bigFont.lineHeight, 6, true, 0, menu.selected, menu.scrollY);
    }

    private static void playMusic(byte music, boolean restart) {
        if (Mid.soundOn) {
            currentMusic = music;
            if (restart) {
                MusicPlayer.getInstance().stop();
            }
            MusicPlayer.getInstance().play(music);
            musicStartTime = System.currentTimeMillis();
        }
    }

    public final void keyPressed(int keyCode) {
        if (!loading && scrollDirection == 0) {
            keyInput.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading && scrollDirection == 0) {
            keyInput.keyReleased(keyCode);
        }
    }

    private void processInput() {
        if (keyInput != null && inputEnabled && !loading) {
            if (anyKeyHeld) {
                handleHeldKeys();
            }
            while (keyInput.hasKey) {
                char key;
                if (acceptsKey(key = keyInput.nextKey())) {
                    switch (keyInput.eventType) {
                        case 0:
                            handleKeyPress(key);
                            keyInput.eventType = -100;
                            break;
                        case 1:
                            handleKeyRelease(key);
                            keyInput.eventType = -100;
                            break;
                        default:
                            break;
                    }
                }
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    private static boolean acceptsKey(char key) {
        if (gameState == 5) {
            switch (tutorialStep) {
                case 1:
                    return key != '0';
                case 3:
                    return key == '\u0001';
                default:
                    break;
            }
        }
        return true;
    }

    private void handleHeldKeys() {
        if (gameState == 4 || gameState == 5) {
            if (playerUnit != null) {
                if (playerUnit.action == 2 && playerUnit.target.type == 7) {
                    playerUnit.action = 0;
                }
                if (keyHeld[0] == 1) {
                    moveUnitUp();
                    return;
                }
                if (keyHeld[1] == 1) {
                    moveUnitDown();
                    return;
                }
                if (keyHeld[2] == 1) {
                    moveUnitLeft();
                    return;
                }
                if (keyHeld[3] == 1) {
                    moveUnitRight();
                }
            } else if (keyHeld[0] == 1) {
                cursorY -= 6;
                if (cursorY < interfaceSheet.getHeight(31)) {
                    cursorY = interfaceSheet.getHeight(31);
                }
            } else if (keyHeld[1] == 1) {
                cursorY += 6;
                if (cursorY > Level.getViewY() + 205 - interfaceSheet.getHeight(31)) {
                    cursorY = Level.getViewY() + 205 - interfaceSheet.getHeight(31);
                }
            } else if (keyHeld[2] == 1) {
                cursorX -= 6;
                if (cursorX < interfaceSheet.getWidth(31)) {
                    cursorX = interfaceSheet.getWidth(31);
                }
            } else if (keyHeld[3] == 1) {
                cursorX += 6;
                if (cursorX > Level.getViewX() + 176 - interfaceSheet.getWidth(31)) {
                    cursorX = Level.getViewX() + 176 - interfaceSheet.getWidth(31);
                }
            }
        }
    }

    private void handleKeyRelease(char key) {
        switch (gameState) {
            case 3:
                return;
            case 4:
            case 5:
                if (playerUnit != null) {
                    if (playerUnit.canAct()) {
                        releaseUnitKey(key);
                        return;
                    }
                    break;
                }
                releaseCursorKey(key);
                break;
            default:
                break;
        }
    }

    private static void releaseUnitKey(char key) {
        switch (key) {
            case '\u0002':
            case '5':
                pressKey((byte) 4);
                break;
            case '\u0003':
            case '4':
                pressKey((byte) 2);
                playerUnit.stopLeft();
                return;
            case '\u0004':
            case '6':
                pressKey((byte) 3);
                playerUnit.stopRight();
                return;
            case '\u0005':
            case '2':
                pressKey((byte) 0);
                playerUnit.stopUp();
                return;
            case '\u0006':
            case '8':
                pressKey((byte) 1);
                playerUnit.stopDown();
                return;
            default:
                break;
        }
    }

    private static void releaseCursorKey(char key) {
        byte direction;
        switch (key) {
            case '\u0003':
            case '4':
                direction = 2;
                break;
            case '\u0004':
            case '6':
                direction = 3;
                break;
            case '\u0005':
            case '2':
                direction = 0;
                break;
            case '\u0006':
            case '8':
                direction = 1;
                break;
            default:
                return;
        }
        pressKey(direction);
    }

    public static void handleSpecialKey(int step) {
        if (gameState == 5 && tutorialStep == step) {
            int objective;
            int duration;
            switch (tutorialStep) {
                case 2:
                    inputEnabled = false;
                    applyTimedEffect(tutorialStep, 2000);
                    stepCounter = 0;
                    resetMessageBar();
                    return;
                case 4: {
                    applyTimedEffect(tutorialStep, 4000);
                    highlightMode = 1;
                    Player first = units[0];
                    units = new Player[1];
                    units[0] = first;
                    Level.unitSlots = null;
                    Level.unitSlots = new byte[1];
                    Level.unitSlots[0] = 0;
                    Level.currentUnit = (byte) Level.unitSlots.length;
                    return;
                }
                case 5:
                    applyTimedEffect(tutorialStep, 2000);
                    Player.items[Level.unitSlots[0]][0] = -1;
                    Player.items[Level.unitSlots[0]][1] = -1;
                    Player.items[Level.unitSlots[0]][2] = -1;
                    playerUnit.selectedItem = 3;
                    return;
                case 6: {
                    Player.activate(Player.findObject((byte) 1), currentTime, 0, true);
                    objective = tutorialStep;
                    duration = 2000;
                    break;
                }
                case 8:
                case 13:
                    objective = tutorialStep;
                    duration = 2000;
                    break;
                case 10:
                    Player.items[Level.unitSlots[0]][1] = 1;
                    objective = tutorialStep;
                    duration = 2000;
                    break;
                case 11:
                    objective = tutorialStep;
                    duration = 200;
                    break;
                default:
                    return;
            }
            applyTimedEffect(objective, duration);
        }
    }

    private void updateTutorial() {
        if (gameState == 5) {
            byte[] items;
            int index;
            byte value;
            switch (tutorialStep) {
                case 3:
                    inputEnabled = true;
                    if (runIntroCamera()) {
                        applyTimedEffect(tutorialStep, 800);
                        stepCounter = 4;
                        keyInput.reset();
                        return;
                    }
                    return;
                case 5:
                    if (repeatCounter > 200) {
                        highlightMode = highlightMode == 5 ? 1 : highlightMode + 1;
                        return;
                    }
                    repeatCounter += 40;
                    return;
                case 6:
                    highlightMode = 0;
                    return;
                case 10:
                    items = Player.items[Level.unitSlots[0]];
                    index = 2;
                    value = 2;
                    break;
                case 12:
                    items = Player.items[Level.unitSlots[0]];
                    index = 0;
                    value = 0;
                    break;
                default:
                    return;
            }
            items[index] = value;
        }
    }

    private static void applyTimedEffect(int objective, int duration) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].enabled && actors[i].type == 3 && actors[i].params[5] == objective) {
                Player.showTip(actors[i].params[6], duration);
                Player.markObject(actors[i]);
                i = actors.length;
            }
        }
    }

    private void handleKeyPress(char key) {
        switch (gameState) {
            case 0:
                handleIntroKey(key);
                return;
            case 1:
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                leaveSplash();
                return;
            case 3:
            case 6:
                handleMenuKey(key);
                return;
            case 4:
            case 5:
                if (playerUnit != null) {
                    if (playerUnit.canAct()) {
                        handleUnitKey(key);
                        return;
                    }
                    break;
                }
                handleCursorKey(key);
                return;
            case 7:
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                if (currentLevelIndex < 3) {
                    loadOverlay(false);
                    int nextLevel = currentLevelIndex + 1;
                    openMenu((byte) 0, (byte) 65, 0, true);
                    openMenu((byte) 7, (byte) 5, 0, true);
                    if (nextLevel > MenuList.viewHeight / (MenuList.rowHeights[0] + MenuList.spacing)) {
                        menu.firstVisible = MenuList.rowHeights.length
                                - MenuList.viewHeight / (MenuList.rowHeights[0] + MenuList.spacing) - 1;
                        menu.lastVisible = MenuList.rowHeights.length - 1;
                        menu.scrollY = MenuList.viewTop + MenuList.viewHeight
                                - MenuList.rowOffset(menu.lastVisible, false);
                    }
                    menu.selected = nextLevel;
                    gameState = 3;
                    playMusic(menuMusic, true);
                    return;
                }
                loadEmblem();
                gameState = 8;
                return;
            case 8: {
                if (key != '\0' && key != '5' && key != '\u0002') {
                    break;
                }
                InputDialog.show(9, 6, strings[27].toCharArray(), null, smallFont, this, 1);
                unloadEmblem();
                loadOverlay(false);
                openMenu((byte) 0, (byte) 65, 0, true);
                gameState = 3;
                return;
            }
            case 9:
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                gameState = 3;
                openMenu((byte) 0, (byte) 65, 0, true);
                openMenu((byte) 7, (byte) 5, 0, true);
                playMusic(menuMusic, true);
                menu.select(currentLevelIndex);
                break;
            default:
                break;
        }
    }

    private static void unloadEmblem() {
        emblemImage = null;
        Collision.collectGarbage();
    }

    private void loadEmblem() {
        loading = true;
        loadTotal = 2;
        loadProgress = 0;
        stepLoading();
        Resources.getInstance();
        emblemImage = Resources.loadImage("emblem.png");
        stepLoading();
        loading = false;
        lastActivityTime = System.currentTimeMillis();
    }

    private void handleIntroKey(char key) {
        matchCheatChar(key);
    }

    private void handleMenuKey(char key) {
        menu.handleKey(key, currentTime);
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (menuScreen == 16) {
                    return;
                }
                if (scrollDirection == 0 && itemIds != null) {
                    if (menuScreen == 7 && menu.selected > unlockedLevels - 1) {
                        return;
                    }
                    if (menuScreen != 15) {
                        scrollDirection = 1;
                        pressTime = currentTime;
                        pendingItem = MenuList.mode == 4 ? -1 : (int) itemIds[menu.selected];
                    }
                }
                break;
            case '\u0001':
                if (hasRecordFlag()) {
                    int item;
                    switch (gameState) {
                        case 3:
                            if (checkpointIndex >= 0) {
                                popMenu(0);
                                return;
                            }
                            item = 13;
                            break;
                        case 6:
                            if (checkpointIndex >= 1) {
                                popMenu(0);
                                return;
                            }
                            item = 33;
                            break;
                        default:
                            return;
                    }
                    selectMenuItem(item);
                    return;
                }
                break;
            case '9':
                if (Mid.cheatsEnabled) {
                    unlockedLevels = 4;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasRecordFlag() {
        if ((menuFlags & 4) != 4 && (menuFlags & 2) != 2 && (menuFlags & 0x40) != 64 && (menuFlags & 0x20) != 32
                && (menuFlags & 8) != 8) {
            return false;
        }
        return true;
    }

    private boolean confirmSave() {
        if (currentLevelIndex != savedLevel && savedLevel != -1 && savedLevel != 0) {
            if (InputDialog.show(7, 5, strings[16].toCharArray(), strings[14].toCharArray(), smallFontWhite, this,
                    48) == 1) {
                Mid.deleteRecord(recordNames[1]);
                savedLevel = -1;
                return true;
            }
            return false;
        }
        return true;
    }

    private void selectMenuItem(int item) {
        switch (menuScreen) {
            case 3:
                selectLanguage(menu.selected);
                return;
            case 8:
                switch (item) {
                    case 21:
                        Mid.soundOn = true;
                        playMusic(menuMusic, true);
                        break;
                    case 22:
                        Mid.soundOn = false;
                        MusicPlayer.getInstance().stop();
                        break;
                    default:
                        break;
                }
                popMenu(0);
                return;
            default: {
                byte screen;
                byte flags;
                int mode;
                switch (item) {
                    case 7:
                        openLevelSelect();
                        return;
                    case 8:
                        openOptions();
                        return;
                    case 9:
                        screen = 6;
                        flags = 5;
                        mode = 0;
                        break;
                    case 10:
                        showMoreGames();
                        return;
                    case 11:
                        showHelp();
                        return;
                    case 12:
                        showAbout();
                        return;
                    case 13:
                    case 35:
                        if (gameState == 6) {
                            String question;
                            if (currentLevelIndex == 0) {
                                question = strings[17];
                            } else {
                                question = strings[18];
                            }
                            if (InputDialog.show(1, 4, question.toCharArray(), strings[35].toCharArray(), bigFont,
                                    this, 48) == 1) {
                                loading = true;
                                loadTotal = 7;
                                loadProgress = 0;
                                stepLoading();
                                MusicPlayer.getInstance().stop();
                                stepLoading();
                                savedLevel = currentLevelIndex;
                                saveState(0);
                                stepLoading();
                                if (currentLevelIndex != 0) {
                                    saveState(1);
                                }
                                stepLoading();
                                unloadAll(false);
                                loadOverlay(true);
                                gameState = 3;
                                checkpointIndex = -1;
                                subState = 0;
                                openMenu((byte) 0, (byte) 65, 0, true);
                                loading = false;
                                playMusic(menuMusic, true);
                            }
                            return;
                        }
                        confirmExit();
                        return;
                    case 15:
                        continueGame();
                        return;
                    case 19:
                        if (menuScreen == 2) {
                            screen = 8;
                            flags = 5;
                            mode = 0;
                            break;
                        }
                        Mid.soundOn = !Mid.soundOn;
                        if (Mid.soundOn) {
                            playMusic(gameMusic, true);
                            return;
                        }
                        MusicPlayer.getInstance().stop();
                        return;
                    case 20:
                        screen = 3;
                        flags = 5;
                        mode = 0;
                        break;
                    case 21:
                        soundOn();
                        return;
                    case 22:
                        soundOff();
                        return;
                    case 23:
                        return;
                    case 25: {
                        if (InputDialog.show(1, 4, strings[16].toCharArray(), strings[25].toCharArray(), bigFont,
                                this, 48) == 1) {
                            MusicPlayer.getInstance().stop();
                            savedLevel = -1;
                            saveState(0);
                            unloadAll(false);
                            System.gc();
                            checkpointIndex = -1;
                            subState = 0;
                            startGame();
                            return;
                        }
                        return;
                    }
                    case 33:
                        gameState = previousGameState;
                        subState = 0;
                        if (Mid.soundOn) {
                            playMusic(currentMusic, true);
                            return;
                        }
                        return;
                    case 34:
                        screen = 16;
                        flags = 4;
                        mode = 5;
                        break;
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                        selectLevel((byte) menu.selected);
                        return;
                    default:
                        return;
                }
                openMenu(screen, flags, mode, true);
                return;
            }
        }
    }

    private void startGame() {
        switch (currentLevelIndex) {
            case 0:
                startLevel();
                loading = true;
                gameState = 5;
                playMode = 1;
                Level.currentUnit = 0;
                playerUnit = units[Level.currentUnit];
                Level.centerOn(playerUnit.getX(), playerUnit.getY());
                Level.clampCamera();
                Level.cameraX = Level.getCameraX();
                Level.cameraY = Level.getCameraY();
                tutorialStep = 0;
                Player.items[0][0] = 0;
                Player.items[0][1] = 1;
                Player.items[0][2] = 2;
                loading = false;
                lastActivityTime = System.currentTimeMillis();
                return;
            default:
                gameState = 4;
                playMode = 0;
                startLevel();
                return;
        }
    }

    private void selectLevel(byte level) {
        currentLevelIndex = level;
        if (menuScreen == 7 && confirmSave()) {
            MusicPlayer.getInstance().stop();
            loading = true;
            loadTotal = 6;
            loadProgress = 0;
            stepLoading();
            unloadCursor();
            stepLoading();
            loading = false;
            if (InputDialog.show(1, 3, strings[62 + currentLevelIndex].toCharArray(), null, smallFont, this, 5)
                    == 1) {
                if (retryCount < unlockedLevels) {
                    startGame();
                    return;
                }
            } else {
                playMusic(currentMusic, false);
                openMenu((byte) 7, (byte) 5, 0, false);
                menu.select(currentLevelIndex);
            }
            return;
        }
        if (menuScreen == 6) {
            loadCursor(false);
            openMenu((byte) 15, (byte) 4, 3, true);
        }
    }

    private void showHelp() {
        InputDialog.show(7, 5, strings[28].toCharArray(), strings[11].toCharArray(), smallFontWhite, this, 4);
    }

    private static void openOptions() {
        openMenu((byte) 2, (byte) 5, 0, true);
    }

    private void showMoreGames() {
        pushMenu();
        if (Mid.canOpenUrl) {
            try {
                if (InputDialog.show(7, 5, strings[41].toCharArray(), strings[10].toCharArray(), smallFontWhite, this,
                        3) == 1) {
                    openPlatformUrl();
                    return;
                }
                popMenu(0);
                return;
            } catch (Exception e) {
            }
        } else {
            InputDialog.show(7, 5, replaceAll(strings[42], "$MGINFOURL", Mid.infoUrl).toCharArray(),
                    strings[10].toCharArray(), smallFontWhite, this, 4);
        }
        popMenu(0);
    }

    private void confirmExit() {
        if (InputDialog.show(1, 1, strings[43].toCharArray(), null, bigFont, this, 48) == 1) {
            running = false;
            return;
        }
        openMenu((byte) 0, (byte) 65, 0, true);
    }

    private void selectLanguage(int language) {
        paused = false;
        loadLanguage(language, true);
        if (checkpointIndex < 0) {
            askSound();
            return;
        }
        popMenu(0);
    }

    private void continueGame() {
        currentLevelIndex = (byte) (unlockedLevels - 1);
        startLevel();
    }

    private static void openLevelSelect() {
        openMenu((byte) 7, (byte) 5, 0, true);
        menu.select(savedLevel == -1 ? 0 : (int) savedLevel);
    }

    private void showAbout() {
        InputDialog.show(7, 5, (String.valueOf(strings[31]) + "\nV " + Mid.version + String.valueOf(strings[32]))
                .toCharArray(), strings[12].toCharArray(), smallFontWhite, this, 4);
    }

    private void soundOff() {
        Mid.soundOn = false;
        MusicPlayer.getInstance().stop();
        if (checkpointIndex >= 0) {
            popMenu(0);
            return;
        }
        showSplash();
        openMenu((byte) 0, (byte) 65, 0, true);
    }

    private void soundOn() {
        Mid.soundOn = true;
        playMusic(gameState != 4 ? menuMusic : gameMusic, true);
        if (checkpointIndex >= 0) {
            popMenu(0);
            return;
        }
        showSplash();
        openMenu((byte) 0, (byte) 65, 0, true);
    }

    private static void cycleTarget() {
        Level.currentUnit++;
        topFlashPhase = 0;
        resetMessageBar();
        if (playerUnit != null && (playerUnit.unitState == 1 || playerUnit.unitState == 22
                || playerUnit.unitState == 17)) {
            playerUnit.stop();
        }
        if (Level.currentUnit > Level.unitSlots.length) {
            Level.currentUnit = 0;
        }
        if (Level.currentUnit == Level.unitSlots.length) {
            // past the last unit: free cursor mode
            playMode = 2;
            handleSpecialKey(2);
            playerUnit = null;
            if (cursorX == -1) {
                cursorX = units[0].getX();
                cursorY = units[0].getY();
            }
            Level.centerOn(cursorX, cursorY);
        } else {
            playMode = 1;
            playerUnit = units[Level.currentUnit];
            Level.focusOn(playerUnit.getX(), playerUnit.getY(), 176, 205);
        }
        Level.clampCamera();
        Level.cameraX = Level.getCameraX();
        Level.cameraY = Level.getCameraY();
        String text;
        if (playMode == 2) {
            if (gameState == 5 && levelCount > 0) {
                text = strings[enemyIds[levelCount - 1]];
            } else if (levelCount == 0) {
                text = strings[104];
            } else {
                text = strings[enemyIds[levelCount - 1] + 104];
            }
        } else {
            text = strings[Collision.random(100, 103)];
        }
        showMessage(text);
        pressKey((byte) 2);
        pressKey((byte) 3);
        pressKey((byte) 0);
        pressKey((byte) 1);
    }

    private static void cancelAction() {
        if (!inputReady) {
            return;
        }
        openPauseMenu((byte) 0);
        keyInput.reset();
        releaseAllKeys();
        enableAllMenus();
    }

    private void handleUnitKey(char key) {
        switch (key) {
            case '\0':
                if (!inputReady) {
                    return;
                }
                if (playerUnit != null) {
                    leftFlashPhase = 0;
                    do {
                        playerUnit.selectedItem = (playerUnit.selectedItem + 1)
                                % Player.items[Level.unitSlots[Level.currentUnit]].length;
                    } while (Player.items[Level.unitSlots[Level.currentUnit]][playerUnit.selectedItem] == -1);
                    if (playerUnit.selectedItem == 3) {
                        handleSpecialKey(5);
                        return;
                    }
                }
                break;
            case '\u0001':
                cancelAction();
                break;
            case '\u0002':
            case '5':
                if (!inputReady) {
                    return;
                }
                holdKey((byte) 4);
                attackUnit();
                return;
            case '\u0003':
            case '4':
                if (canInteract()) {
                    playerUnit.action = 0;
                    holdKey((byte) 2);
                    moveUnitLeft();
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (canInteract()) {
                    playerUnit.action = 0;
                    holdKey((byte) 3);
                    moveUnitRight();
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (canUseItem()) {
                    playerUnit.action = 0;
                    holdKey((byte) 0);
                    moveUnitUp();
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (canUseItem()) {
                    playerUnit.action = 0;
                    holdKey((byte) 1);
                    moveUnitDown();
                    return;
                }
                break;
            case '#':
                if (!inputReady) {
                    return;
                }
                if (gameState != 5 && gameState != 4) {
                    break;
                }
                cycleTarget();
                return;
            case '*':
            case '9':
                if (Mid.cheatsEnabled) {
                    Level.toggleDebug();
                    return;
                }
                break;
            case '1':
                if (Mid.cheatsEnabled) {
                    debugMode = !debugMode;
                    return;
                }
                break;
            case '3':
                if (Mid.cheatsEnabled) {
                    cheatFound[1] = !cheatFound[1];
                    return;
                }
                break;
            case '7':
                if (Mid.cheatsEnabled) {
                    debugGrid = !debugGrid;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static boolean canInteract() {
        if (playerUnit.unitState != 8 && playerUnit.unitState != 11 && playerUnit.unitState != 14
                && playerUnit.unitState != 15 && playerUnit.unitState != 18 && playerUnit.unitState != 19
                && playerUnit.unitState != 20 && playerUnit.unitState != 23 && playerUnit.unitState != 27
                && playerUnit.unitState != 28 && playerUnit.unitState != 25 && playerUnit.unitState != 26
                && playerUnit.unitState != 2 && playerUnit.unitState != 3) {
            return true;
        }
        return false;
    }

    private static boolean canUseItem() {
        if (playerUnit.unitState != 8 && playerUnit.unitState != 11 && playerUnit.unitState != 2
                && playerUnit.unitState != 3) {
            return true;
        }
        return false;
    }

    private void handleCursorKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (playMode == 0) {
                    playMode = 1;
                    scoreEvents = null;
                    currentEvent = null;
                    Level.currentUnit = 0;
                    playerUnit = units[Level.currentUnit];
                    Level.centerOn(playerUnit.getX(), playerUnit.getY());
                    Level.clampCamera();
                    Level.cameraX = Level.getCameraX();
                    Level.cameraY = Level.getCameraY();
                    cursorX = units[0].getX();
                    cursorY = units[0].getY();
                    cursorX = -1;
                    cursorY = -1;
                    resetMessageBar();
                    messageActive = false;
                    return;
                }
                if (!inputReady) {
                    return;
                }
                if (nearbyActor != null && focusActor != nearbyActor) {
                    if (focusActor != null) {
                        Level.updateFocus();
                    }
                    focusActor = nearbyActor;
                    handleSpecialKey(4);
                    return;
                }
                break;
            case '\u0001':
                cancelAction();
                break;
            case '\u0003':
            case '4':
                if (playMode != 0) {
                    holdKey((byte) 2);
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (playMode != 0) {
                    holdKey((byte) 3);
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (playMode != 0) {
                    holdKey((byte) 0);
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (playMode != 0) {
                    holdKey((byte) 1);
                    return;
                }
                break;
            case '#':
                if (!inputReady) {
                    return;
                }
                if (playMode != 0) {
                    cycleTarget();
                    return;
                }
                break;
            case '3':
                return;
            default:
                break;
        }
    }

    private static void moveUnitRight() {
        playerUnit.move((byte) 3);
    }

    private static void moveUnitLeft() {
        playerUnit.move((byte) 2);
    }

    private static void moveUnitUp() {
        playerUnit.move((byte) 1);
    }

    private static void moveUnitDown() {
        playerUnit.move((byte) 0);
    }

    private static void attackUnit() {
        playerUnit.fire(Level.getTime());
    }

    public final void run() {
        keyInput.reset();
        frameStartTime = System.currentTimeMillis();
        lastActivityTime = frameStartTime;
        frameTick = 0;
        running = true;
        while (running) {
            tickRan = false;
            frameTick = (int) (frameTick + elapsedFrameTime());
            checkIdle();
            // fixed 40 ms logic steps
            while (frameTick >= 40 && running) {
                tickRan = true;
                try {
                    paintingNow = true;
                    tick();
                } catch (Exception e) {
                    System.out.println("Exception in process function: " + e);
                    paintingNow = false;
                }
                paintingNow = false;
                frameTick -= 40;
            }
            checkIdle();
            if (tickRan) {
                if (gameState == 4 || gameState == 5) {
                    updateVisibility();
                }
                repaint();
                serviceRepaints();
            }
            checkIdle();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopGame();
    }

    public final void checkIdle() {
        long now = System.currentTimeMillis();
        if (running) {
            if (now - lastActivityTime <= 200L) {
                return;
            }
            if (now - lastActivityTime > 2300L && (gameState == 4 || gameState == 5)) {
                hideNotify();
            }
        }
        lastActivityTime = now;
    }

    private void stopGame() {
        Collision.mode = 10;
        keyInput.reset();
        MusicPlayer.getInstance().stop();
        unloadAll(true);
        unloadCursor();
        unloadEmblem();
        unloadOverlay();
    }

    public static final long elapsedFrameTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - frameStartTime;
        frameStartTime = now;
        totalFrameTime += elapsed;
        if (elapsed < 160L) {
            return elapsed;
        }
        return 160L;
    }

    public static String[] splitString(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index = text.indexOf(separator);
        while (index >= 0) {
            String part;
            if ((part = text.substring(start, index)).equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = index + 1;
            index = text.indexOf(separator, start);
        }
        String last;
        if ((last = text.substring(start, text.length())).equals("")) {
            last = null;
        }
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    private static void openPlatformUrl() throws Exception {
        Mid.instance.platformRequest(Mid.downloadUrl);
        running = false;
        tickRan = false;
        platformOpened = true;
    }
}

package ui;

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

/**
 * game canvas
 */
public final class MainCanvas extends Canvas {

    private static final int SCREEN_W = 132;
    private static final int SCREEN_H = 176;

    public static TextScreen overlay = null;
    public static byte gameState = 0;
    public static byte previousState = 0;
    public static byte subState = 0;
    public static byte menuID = 0;
    public static byte transitionPhase = 1;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth;
    public static long introPhaseTime;
    public static int introPhase = 0;
    public static String[] texts;
    public static final byte[] levelIndexTable = {0, 0, 0, 0, 0, 3, 0, 2, 0};
    public static TextRenderer bigFont;
    public static long stateStartTime;
    public static long lastSplashTime;
    public static Image emblemImage = null;
    public static Sprites medalSprites = null;
    public static Image splashImage = null;
    public static Sprites greenberetSprites;
    public static Sprites soldierSprites;
    public static Sprites interfaceSprites;
    public static Tileset[] tilesets;
    public static LevelMap levelMap;
    public static World world;
    public static Player player;
    public static Player mainPlayer;
    public static Unit focusedUnit;
    public static Unit[] units;
    public static int selectedIndex;
    public static boolean unitSelected;
    public static byte focusFlag;
    public static Vector visibleUnits;
    public static Vector visibleTargets;
    public static Unit[] unitPool;
    public static UnitPool unitPoolManager;
    public static boolean hasMessage = false;
    public static int messageTimer = 0;
    public static int scrollStep = 0;
    public static int mainMode = 0;
    public static int bottomBarOffset = 0;
    public static int hudOffset = 0;
    public static int textY = 169;
    public static String message = null;
    public static byte scoreFlag;
    public static int killCount;
    public static int scoreKills;
    public static int scoreBonus;
    public static int scoreTime;
    public static byte hitCount;
    public static int scoreLevel;
    public static byte moveCount;
    public static byte levelIndex;
    public static byte unlockedLevels = 1;
    public static byte savedLevel = 0;
    public static final int[][] thresholds = new int[][]{
            {720, 560, 400},
            {689, 536, 383},
            {382, 297, 212},
    };
    public static KeyMap keyInput = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static boolean inputReady = true;
    public static int[] menuCounters = new int[]{0, 0, 0, 0, 0};
    public static boolean menuPending = false;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferTilesX;
    public static int bufferTilesY;
    public static boolean[] menuOptions = new boolean[]{true, true, true, true};
    private static boolean levelLoaded;
    private static boolean spritesLoaded;
    private boolean splashLoaded;
    public static byte menuFlags = 0;
    public static boolean optionA;
    public static boolean optionB;
    public static short[][] levelSets = new short[][]{
            {7, 10, 11, 12},
            {15, 14},
            {17, 18},
            {19, 20},
            {24},
            {42, 43, 44, 45},
            {42, 43, 44, 45},
            {19, 20},
            {53},
            {30, 23, 32},
            {7, 11, 12},
    };
    public static short[] currentSet;
    public int frameCounter = 0;
    public static boolean inputEnabled;
    public static byte[] saveBuffer = new byte[40];
    public static int saveSlot = -1;
    public static int[] menuPositions = new int[4];
    public static int progress = 0;
    public static int progressBarMax = 0;
    public static boolean loading = false;
    public static short[][] codeMap = new short[][]{
            {33, 34, 34, 45, 36, 46, 38, 45, 39, 45, 40, 45, 41, 45, 42, 45, 43, 45, 44, 46, 47, 45,
                    48, 46, 49, 46, 50, 46, 51, 46, 52, 46, 55, 68, 56, 69, 57, 70, 58, 71, 59, 72, 60, 73, 61, 74, 62, 75,
                    63, 76, 64, 77, 65, 78, 66, 79, 67, 80, 81, 46}};
    public static Vector drawQueue;
    public static final String[] recordNames = new String[]{"hs", "gd"};
    public static int animFrame = 0;
    public static boolean extraFlag = false;
    public boolean screenDrawn;
    public static int flashFrame = -1;
    public static long time = 0L;
    public static Vector pointQueue;
    private static Menu menu;
    public static byte fireState = 0;
    public static int selectedSlot = 0;
    public static boolean running = false;
    public static boolean frameDrawn = false;
    public static long totalTime = 0L;
    public static long lastFrameTime;
    public static int frameAccumulator;
    public static byte focusState;
    public static boolean blink = true;
    public static boolean anyFocused = false;
    public static final int[] focusColors = new int[]{-256, -65536};

    private static void enqueue(long[] sprite) {
        drawQueue.addElement(sprite);
        setFocus((Unit) null);
    }

    public static void queueSprite(long index, int x, int y, int w, int h, boolean scatter, int depth) {
        if (drawQueue == null) {
            drawQueue = new Vector();
        }
        long[] sprite = new long[9];
        sprite[0] = scatter ? Util.random(x + 1, x + w - 1) : x + (w >> 1);
        sprite[1] = scatter ? Util.random(y + 1, y + h - 1) : y + (h >> 1);
        sprite[6] = scatter ? Util.random((int) index, (int) index + 1000) : (int) index;
        sprite[2] = x - 2;
        sprite[3] = y - 2;
        sprite[4] = w + 4;
        sprite[5] = h + 4;
        sprite[7] = 1L;
        sprite[8] = depth;
        enqueue(sprite);
    }

    // looks up the code paired with the given one
    public static short mapCode(short code) {
        for (int i = 0; i < codeMap[0].length; i += 2) {
            if (codeMap[0][i] == code) {
                return codeMap[0][i + 1];
            }
        }

        return -1;
    }

    /**
     * The class constructor
     */
    public MainCanvas() {
        screenDrawn = false;
        setFullScreen(true);
        clearMenuFlags();
        loadFonts();
    }

    private void setFullScreen(boolean mode) {
        super.setFullScreenMode(mode);
    }

    private static void setMessage(String text) {
        message = text;
        textY = 169;
    }

    private static void resetScroll() {
        hudOffset = 2;
        bottomBarOffset = interfaceSprites.getHeight(0);
        scrollStep = 0;
        mainMode = 2;
        textY = 176;
        hudOffset = 0;
    }

    public static void showMessage(String text) {
        if (text != null) {
            setMessage(text);
        }

        if (hasMessage) {
            resetScroll();
            updateScroll();
        }

        hasMessage = true;
        scrollStep++;
    }

    private static void clearMenuFlags() {
        for (int i = 0; i < menuCounters.length; i++) {
            menuCounters[i] = 0;
        }
        menuPending = false;
    }

    private static void setMenuFlag(byte anim) {
        for (int i = 0; i < menuCounters.length; i++) {
            if (menuCounters[i] > 0) {
                menuCounters[i]++;
            }
        }
        menuCounters[anim] = 1;
        menuPending = true;
    }

    private static void clearMenuFlag(byte animId) {
        boolean hasPending = false;
        int cur = menuCounters[animId];
        menuCounters[animId] = 0;

        for (int idx = 0; idx < menuCounters.length; idx++) {
            if (menuCounters[idx] > cur) {
                menuCounters[idx]--;
            }

            if (menuCounters[idx] > 0) {
                hasPending = true;
            }
        }
        menuPending = hasPending;
    }

    private void refreshLoading() {
        if (loading) {
            progress++;
            frameDelta();
            repaint();
            serviceRepaints();
        }
    }

    private void loadLogo() {
        loading = true;
        progressBarMax = 2;
        progress = 0;
        refreshLoading();
        logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoWidth = logoImage.getWidth();
        logoX = 66 - (logoWidth >> 1);
        logoY = 88 - (logoHeight >> 1);
        refreshLoading();
        loading = false;
    }

    private static void releaseLogo() {
        logoImage = null;
        Util.collectGarbage();
    }

    private void loadSplash(boolean fromMenu) {
        if (splashLoaded) {
            return;
        }
        if (!fromMenu) {
            loading = true;
            progressBarMax = 4;
            progress = 0;
        }
        refreshLoading();
        refreshLoading();
        menu = new Menu();
        if (splashImage == null) {
            splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        }
        refreshLoading();
        refreshLoading();
        splashLoaded = true;
        if (!fromMenu) {
            loading = false;
        }
        Util.collectGarbage();
    }

    private void unloadSplash() {
        if (splashLoaded) {
            Util.collectGarbage();
            splashLoaded = false;
            splashImage = null;
        }
    }

    private static void loadFonts() {
        bigFont = new TextRenderer(ResourceLoader.getInstance().loadData("bigfont.ajo"), 0);
        medalSprites = new Sprites(ResourceLoader.getInstance().loadData("medals.ajo"), 0, 1500, true);
    }

    private static void createBuffer(int width, int height, byte tileWidth, byte tileHeight) {
        bufferTilesX = (width / tileWidth) + ((width % tileWidth == 0) ? 1 : 2);
        bufferTilesY = (height / tileHeight) + ((height % tileHeight == 0) ? 1 : 2);
        backBuffer = Image.createImage(bufferTilesX * tileWidth, bufferTilesY * tileHeight);
        backGraphics = backBuffer.getGraphics();
    }

    private static final void releaseBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    private void startLoading() {
        showLoadingBar();
        Util.collectGarbage();
        loading = true;
        progressBarMax = 14;
        progress = 0;
        refreshLoading();
        loadInterface();
        loadLevel();
        initMenuFlags();
        Util.collectGarbage();
        hideLoadingBar();
        loading = false;
    }

    private static void resetTilesets() {
        tilesets = null;
        tilesets = new Tileset[2];
    }

    private final void loadTilesets() {
        resetTilesets();
        byte i = 0;
        while (i < tilesets.length) {
            tilesets[i] = new Tileset("tileset" + levelMap.getTilesetName(i) + ".png", levelMap.tileWidth, levelMap.tileHeight);
            Tileset.loadInfo("graphicSet" + levelMap.getTilesetName(i) + ".nfo", tilesets[i]);
            refreshLoading();
            i = (byte) (i + 1);
        }
    }

    private static int findLastUnit(Unit[] pool, int i) {
        for (int j = pool.length - 1; j > i; j--) {
            if (pool[j] != null) {
                return j;
            }
        }
        return -1;
    }

    private Unit[] compactUnits(Unit[] t) {
        if (t != null) {
            for (int i = t.length - 1; i >= 0; i--) {
                int old = findLastUnit(t, i);
                if (t[i] == null && old != -1) {
                    t[i] = t[old];
                    t[old] = null;
                }
            }
        }
        return copyUnits(t);
    }

    private Unit[] copyUnits(Unit[] units1) {
        Unit[] newUnits = new Unit[units1.length - (units1.length - firstEmptySlot(units1))];
        for (int i = 0; i < newUnits.length; i++) {
            newUnits[i] = units1[i];
        }
        return newUnits;
    }

    private static int firstEmptySlot(Unit[] units1) {
        for (int i = 0; i < units1.length; i++) {
            if (units1[i] == null) {
                return i;
            }
        }
        return units1.length;
    }

    private final void loadLevel() {
        if (!levelLoaded) {
            levelMap = LevelMap.load("level" + levelIndex + ".map");
            World.init(levelMap.columns, levelMap.rows, levelMap.tileWidth, levelMap.tileHeight);
            refreshLoading();
            createBuffer(SCREEN_W, SCREEN_H, levelMap.tileWidth, levelMap.tileHeight);
            loadTilesets();
            refreshLoading();
            mainPlayer = null;
            World.inventory = null;
            units = LevelMap.loadItems("level" + levelIndex + ".map.items");
            units = compactUnits(units);
            selectedIndex = -1;
            unitSelected = false;
            focusFlag = 0;
            focusState = -1;
            levelLoaded = true;
            transitionPhase = 1;
        }
    }

    private final void loadInterface() {
        if (!spritesLoaded) {
            interfaceSprites = new Sprites(ResourceLoader.getInstance().loadData("interface.ajo"), 0, 15000, true);
            refreshLoading();
            greenberetSprites = new Sprites(ResourceLoader.getInstance().loadData("greenberet.ajo"), 0, -1, true);
            refreshLoading();
            refreshLoading();
            refreshLoading();
            refreshLoading();
            refreshLoading();
            soldierSprites = new Sprites(ResourceLoader.getInstance().loadData("soldadoenemy.ajo"), 0, -1, true);
            refreshLoading();
            refreshLoading();
            refreshLoading();
            world = new World();
            initUnitPool();
            refreshLoading();
            spritesLoaded = true;
            Util.collectGarbage();
        }
    }

    private static final void unloadLevel() {
        if (levelLoaded) {
            levelMap = null;
            units = null;
            soldierSprites = null;
            tilesets = null;
            releaseBuffer();
            Util.collectGarbage();
            levelLoaded = false;
        }
    }

    private static final void unloadSprites() {
        if (spritesLoaded) {
            greenberetSprites = null;
            mainPlayer = null;
            player = null;
            visibleUnits = null;
            visibleTargets = null;
            units = null;
            focusedUnit = null;
            world = null;
            interfaceSprites = null;
            unitPool = null;
            unitPoolManager = null;
            Util.collectGarbage();
            spritesLoaded = false;
        }
    }

    private static void unloadAll(boolean check) {
        unloadLevel();
        unloadSprites();
        Util.collectGarbage();
    }

    private final void restartLevel() {
        unloadSplash();
        resetCounters();
        startLoading();
        loading = true;

        if (gameState == 4) {
            if (savedLevel == levelIndex) {
                transitionPhase = 1;
                for (int i = 0; i < units.length; i++) {
                    if (units[i].type == 3 && units[i].value == 0) {
                        World.pickUp(units[i]);
                    }
                }
                units = world.filterUnits(units);
            } else {
                savedLevel = levelIndex;
                saveRecord(0);
                moveCount = 0;
                hitCount = 0;
            }
            World.completed = false;
        }
        resetAfterLevel();

        loading = false;
    }

    private static void resetCounters() {
        killCount = 0;
        scoreKills = 0;
        scoreBonus = 0;
        scoreTime = 0;
        hitCount = 0;
        scoreLevel = 0;
        moveCount = 0;
        scoreFlag = 0;
        Player.selected = null;
        Player.slots[1] = 1;
        Player.slots[0] = 0;
    }

    private static void resetAfterLevel() {
        player = mainPlayer;

        player.init(levelIndexTable[levelIndex]);
        world.reset();
        keyInput.reset();
        clearMenuFlags();

        visibleUnits = null;
        visibleTargets = null;
        resetScroll();
        mainMode = 0;
        inputEnabled = true;
        drawQueue = null;
    }

    private static void initUnitPool() {
        if (unitPool == null) {
            unitPool = new Unit[6];
            for (int i = 0; i < 6; i++) {
                unitPool[i] = new Unit();
            }
            unitPoolManager = new UnitPool(unitPool);
        }
    }

    public static final void updateUnits() {
        UnitNode tmp = unitPoolManager.head;
        while (tmp != null) {
            if (!tmp.active) {
                releaseUnit((Unit) tmp);
            }
            tmp = tmp.next;
        }
    }

    private static void releaseUnit(Unit u) {
        unitPoolManager.release(u);
    }

    private static Unit acquireUnit() {
        return (Unit) unitPoolManager.acquire();
    }

    public static final void spawnUnit(int x, int y, int destX, int destY, Player p) {
        Unit u;
        if ((u = acquireUnit()) != null) {
            u.spawn(destX, destY, x, y, p);
        }
    }

    private static void loadTexts() {
        texts = loadTextFile("lang.dat");
    }

    private static String replaceAll(String originalText, String textToReplace, String newText) {
        if (originalText.length() == 0) {
            return originalText;
        }

        int length;
        if ((length = textToReplace.length()) == 0) {
            return originalText;
        }

        StringBuffer result = new StringBuffer();
        int index;
        for (; (index = originalText.indexOf(textToReplace)) != -1; originalText = originalText.substring(index + length)) {
            if (index != 0) {
                result.append(originalText.substring(0, index - length + textToReplace.length()) + newText);
            } else {
                result.append(newText);
            }
        }

        result.append(originalText);
        return result.toString();
    }

    private static String[] loadTextFile(String file) {
        try {
            byte[] data = ResourceLoader.getInstance().loadData(file);
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            int c;
            while ((c = in.read()) != -1) {
                bout.write(c);
                if (c == '\n') {
                    lines.addElement(new String(bout.toByteArray(), "UTF-8").toUpperCase());
                    bout.reset();
                }
            }
            // a last line with no line end
            if (bout.size() > 0) {
                lines.addElement(new String(bout.toByteArray(), "UTF-8").toUpperCase());
            }
            String r[] = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                r[i] = (String) lines.elementAt(i);
                if (r[i].endsWith("\r\n")) {
                    r[i] = r[i].substring(0, r[i].length() - 2);
                }
                r[i] = replaceAll(r[i], "^", "\n");
            }
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loadRecord(int type) {
        DataInputStream is;
        if ((is = Mid.openRecord(recordNames[type])) == null) {
            resetRecord(type);
            return false;
        }
        try {
            switch (type) {
                case 0:
                    unlockedLevels = is.readByte();
                    savedLevel = is.readByte();
                    break;
                default:
                    break;
            }
            return true;
        } catch (IOException e) {
            resetRecord(type);
            return false;
        }
    }

    private static void resetRecord(int type) {
        switch (type) {
            case 0:
                unlockedLevels = 1;
                savedLevel = -1;
                break;
            default:
                break;
        }

        saveRecord(type);
    }

    public static void saveRecord(int type) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream touts = new DataOutputStream(bo);
            switch (type) {
                case 0:
                    touts.writeByte(unlockedLevels);
                    touts.writeByte(savedLevel);
                    break;
                default:
                    break;
            }

            Mid.writeRecord(recordNames[type], bo);

            touts.close();
            bo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        if (!loading) {
            keyInput.reset();
            switch (gameState) {
                case 3:
                    return;
                case 4:
                    if (world != null) {
                        pauseGame((byte) 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void hideNotify() {
        if (!loading) {
            keyInput.reset();
            switch (gameState) {
                case 3:
                    return;
                case 4:
                    if (world != null) {
                        pauseGame((byte) 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    private void drawFrame(Graphics g) {
        if (!running) {
            fillRectColor(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF000000);
            return;
        }

        if (loading) {
            drawLoadingScreen(g);
            if (progress >= progressBarMax) {
                loading = false;
            }
            return;
        }

        if (overlay != null) {
            overlay.draw(g);
            return;
        }

        switch (gameState) {
            case 0:
                drawIntro(g);
                return;

            case 1:
                drawSplash(g);
                return;

            case 3:
                drawMenu(g);
                return;

            case 4:
                // nothing is drawn while the level is ending
                if (transitionPhase != 3 && transitionPhase != 4) {
                    drawGame(g);
                }
                return;

            case 6:
                drawTransition(g);
                return;

            case 7: {
                // level results
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                clearScreen(g);
                bigFont.drawText(g, texts[42 + levelIndex], 0, 10, 132, 154, 65);
                bigFont.drawText(g, texts[56], 5, 25, 61, 154, 68);
                bigFont.drawText(g, String.valueOf(scoreLevel), 71, 25, 132, 154, 68);
                bigFont.drawText(g, "+ " + String.valueOf(scoreBonus), 99, 25, 132, 154, 68);
                bigFont.drawText(g, texts[57], 5, 45, 61, 154, 68);
                bigFont.drawText(g, String.valueOf(moveCount), 71, 45, 132, 154, 68);
                bigFont.drawText(g, "+ " + String.valueOf(scoreTime), 99, 45, 132, 154, 68);
                bigFont.drawText(g, texts[58], 5, 65, 61, 154, 68);
                bigFont.drawText(g, String.valueOf(hitCount), 71, 65, 132, 154, 68);
                bigFont.drawText(g, "+ " + String.valueOf(scoreKills), 99, 65, 132, 154, 68);
                int currentY = 65 + (20 + bigFont.lineHeight);
                g.setColor(0);
                g.fillRect(5, currentY, 122, 2);
                bigFont.drawString(g, texts[21], 5, 164, 68);
                if (levelIndex > 0) {
                    drawMedal(g, levelIndex - 1, killCount, 71, 152);
                }
                bigFont.drawString(g, "  " + String.valueOf(killCount), 99, 164, 68);
                break;
            }

            case 8: {
                int titleY = bigFont.lineHeight >> 2;
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(emblemImage, (SCREEN_W - emblemImage.getWidth()) >> 1, (SCREEN_H - emblemImage.getHeight()) >> 1, 20);
                bigFont.drawText(g, texts[22], 0, titleY, SCREEN_W, SCREEN_H, 65);
                break;
            }

            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                bigFont.drawString(g, texts[54], 66, 88, 3);
                break;
            }

            default:
                return;
        }

        drawHints(g, 1);
    }

    private void drawTransition(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);

        switch (subState) {
            case 1:
                subState = 2;
                return;

            case 2:
                if (menuID == 9) {
                    bigFont.drawText(g, texts[51], 0, 5, 132, 20, 3);
                } else {
                    bigFont.drawText(g, texts[31], 0, 5, 132, 20, 3);
                }
                drawMenuItems(g, menu);
                drawHints(g, menuFlags);
                break;

            case 3:
                subState = 0;
                runCommand(selectedSlot);
                return;

            default:
                break;
        }
    }

    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
    }

    private static void drawSplash(Graphics g) {
        g.drawImage(splashImage, 0, 0, 20);
        if (time - lastSplashTime < 250L) {
            bigFont.drawText(g, texts[27], 0, 132, 132, 176, 17);
            return;
        }
        if (time - lastSplashTime > 500L) {
            lastSplashTime = time;
        }
    }

    private final void drawMenu(Graphics g) {
        drawBackdrop(g);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (menuID == 7) {
            bigFont.drawText(g, texts[17], 0, 5, 132, 20, 3);
        } else if (menuID != 0 && menuID != 6) {
            bigFont.drawText(g, texts[menuID], 0, 5, 132, 20, 3);
        }
        drawMenuItems(g, menu);
        drawHints(g, menuFlags);
    }

    private static void drawGame(Graphics g) {
        world.draw(g, -World.getCameraX(), -World.getCameraY());
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawBorder(g);
        drawHealthBars(g);
        drawPlayerHud(g);
        drawBottomBar(g);
    }

    private static final void drawBorder(Graphics g) {
        blink = !blink;
        if (focusState != -1) {
            g.setColor(focusColors[focusState]);
            for (int i = 0; i < 1; i++) {
                g.drawRect(i, i, 131 - (i << 1), 175 - (i << 1));
            }
            interfaceSprites.drawAnimated(g, 2, time, 132, 0, 0, true);
            return;
        }
        interfaceSprites.draw(g, 0, 132, 0, 0);
    }

    private static final void drawHealthBars(Graphics g) {
        int xO = 1;
        for (int i = 0; i < World.inventory.length; i++, xO += 30) {
            int sectionWidth = mainPlayer.health * 100 / 100;
            int energyWidth = 30 * sectionWidth / 100;
            // background box
            g.setColor(0xFF000000);
            g.fillRect(xO, 1, 30, 4);
            // health fill
            g.setColor(Util.hsvToRgb(120 * sectionWidth / 100, 100, 100));
            g.fillRect(xO + 1, 2, energyWidth - 2, 2);
            if (mainPlayer.state == 5 && time / 40L % 2L == 0L) {
                g.setColor(0xFFFF0000);
                g.fillRect(xO, 0, 30, 1);
            }
        }
    }

    private static final void drawPlayerHud(Graphics g) {
        if (transitionPhase == 2 || transitionPhase == 0) {
            return;
        }

        interfaceSprites.getHeight(0);
        int barY = SCREEN_H - interfaceSprites.getHeight(9);
        int slotWidth = interfaceSprites.getFrameWidth(Player.slots[0]);
        int unitH = interfaceSprites.getFrameHeight(0);

        for (int i = 0; i < Player.slots.length; i++) {
            byte unitSlot;
            if ((unitSlot = Player.slots[i]) != -1) {
                interfaceSprites.drawFrame(g, unitSlot, 0, barY - unitH + hudOffset, 0);
            }
            barY -= unitH;
        }

        // selection frame around the active slot
        int selY = SCREEN_H - player.slotIndex * unitH - interfaceSprites.getHeight(9) - unitH + hudOffset;
        int selW = slotWidth - 1;
        int selH = unitH - 1;
        switch (animFrame) {
            case 0:
            case 3:
                g.setColor(0xEFA9DF);
                g.drawRect(0, selY, selW, selH);
                animFrame++;
                break;
            case 1:
            case 4:
                g.setColor(0xFFFFFF);
                g.drawRect(1, selY + 1, selW - 2, selH - 2);
                animFrame++;
                break;
            case 2:
            case 5:
                g.setColor(0xFFBA00);
                g.drawRect(2, selY + 2, selW - 4, selH - 4);
                animFrame++;
                break;
            default:
                g.setColor(0xEFA9DF);
                g.drawRect(0, selY, selW, selH);
                g.setColor(0xFFFFFF);
                g.drawRect(1, selY + 1, selW - 2, selH - 2);
                g.setColor(0xFFBA00);
                g.drawRect(2, selY + 2, selW - 4, selH - 4);
                break;
        }

        interfaceSprites.draw(g, 5, 0, barY + unitH - unitH + hudOffset, 0);
    }

    private static final void drawBottomBar(Graphics g) {
        interfaceSprites.draw(g, 0, 0, SCREEN_H + bottomBarOffset, 0);
        interfaceSprites.draw(g, transitionPhase == 2 ? 4 : World.inventory[0], 0, SCREEN_H + bottomBarOffset, 0);
        interfaceSprites.draw(g, 9, 0, SCREEN_H, 0);
        interfaceSprites.draw(g, 9, SCREEN_W - interfaceSprites.getWidth(9), SCREEN_H, 0);

        // scrolling message text
        if (message != null) {
            int savedSpacing = bigFont.lineSpacing;
            bigFont.lineSpacing = savedSpacing - 2;
            int textX = interfaceSprites.getFrameWidth(4) + 2;
            g.setClip(textX, 154, 92, 15);
            short[][] msgLines;
            int textHeight = (msgLines = bigFont.drawText(g, message, textX, textY, 92, SCREEN_H, 20)).length * (bigFont.lineSpacing + bigFont.lineHeight);

            if (textY + textHeight < SCREEN_H - (interfaceSprites.getHeight(0) >> 1)) {
                scrollStep++;
                message = null;
            }

            bigFont.lineSpacing = savedSpacing;
        }
    }

    public final static void setOption(byte optionIndex, boolean isSelected) {
        menuOptions[optionIndex] = isSelected;
    }

    private static void initMenuFlags() {
        for (int i = 0; i < menuOptions.length; i++) {
            menuOptions[i] = true;
        }
    }

    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    private final void updateVisibility() {
        byte[] groundY = new byte[2];
        World.centerOn(player.centerX(), player.centerY());
        int state;
        if ((state = World.computeScroll(groundY)) != 0) {
            world.scroll(groundY);
        }

        if (visibleUnits == null) {
            visibleUnits = new Vector();
        } else {
            visibleUnits.removeAllElements();
        }

        anyFocused = false;

        for (int i = 0; i < units.length; i++) {
            if (!units[i].active || !units[i].enabled) {
                continue;
            }

            switch (units[i].type) {
                case 3:
                    visibleUnits.addElement(units[i]);
                    break;

                default:
                    if (World.isVisible(units[i].getX(), units[i].getY(), units[i].getWidth(), units[i].getHeight())
                            || (units[i] == focusedUnit && World.isVisible(units[i].getX() - 50, units[i].getY() - 50, units[i].getWidth() + 100, units[i].getHeight() + 100))) {
                        visibleUnits.addElement(units[i]);
                        checkUnit(i);
                    }
                    break;
            }
        }

        if (visibleTargets == null) {
            visibleTargets = new Vector();
        } else {
            visibleTargets.removeAllElements();
        }

        if (World.isVisible(mainPlayer.getX(), mainPlayer.getY(), mainPlayer.getWidth(), mainPlayer.getHeight())) {
            visibleTargets.addElement(mainPlayer);
        }

        world.clearRegions();

        int x0 = mainPlayer.getHitLeft();
        int y0 = mainPlayer.getHitTop();
        int x2 = mainPlayer.getHitRight();
        int y2 = mainPlayer.getHitBottom();
        world.addRegion(x0, y0, x2, y2);
        for (int i = 0; i < visibleUnits.size(); i++) {
            Unit u = (Unit) visibleUnits.elementAt(i);
            if (u.type == 7) {
                world.addRegion(u.getX(), u.getY(), u.getRight(), u.getBottom());
            }
        }

        int[] point = null;
        for (int i = 0; i < World.markers.size(); i++) {
            point = (int[]) World.markers.elementAt(i);
            x0 = point[0] - 10;
            y0 = point[1] - 10;
            world.addRegion(x0, y0, x0 + 20, y0 + 20);
        }
    }

    private static void checkUnit(int i) {
        if (units[i].type != 7) {
            return;
        }

        if (focusState == 1 && !units[i].isChasing() && player != null) {
            units[i].chase(player, World.getMode());
        }
    }

    public static void setFocus(Unit unit) {
        boolean needsFullScan = (focusedUnit == null);
        if (needsFullScan) {
            focusedUnit = unit;
            World.onFocusChanged();
        }

        if (focusState != 1) {
            moveCount++;
            focusState = 1;
        }
    }

    private static void updateFocus() {
        if (unitSelected && selectedIndex != -1 && selectedIndex < units.length) {
            unitSelected = false;
            World.pickUp(units[selectedIndex]);
            selectedIndex = -1;
            units = world.filterUnits(units);
        }

        if (focusState == 1) {
            anyFocused = false;
            for (int i = 0; i < units.length; i++) {
                if (anyFocused) {
                    break;
                }

                if (units[i].active && units[i].enabled && units[i].type == 7) {
                    anyFocused = units[i].seesPlayer() || (units[i].state == 10 && focusState == 1);
                    if (units[i].seesPlayer() && focusedUnit == null) {
                        focusedUnit = units[i];
                        World.onFocusChanged();
                    }
                }
            }

            if (!anyFocused) {
                focusState = -1;
                focusedUnit = null;
                World.onFocusChanged();
            }
        }
    }

    private void drawIntro(Graphics g) {
        screenDrawn = false;
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        switch (introPhase) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                g.drawImage(logoImage, logoX, logoY, 20);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_W, SCREEN_H);
                break;
            default:
                break;
        }
        screenDrawn = true;
    }

    private void drawMenuItems(Graphics g, Menu menu) {
        int y = menu.getStartY();

        if (menuID == 14) {
            g.setClip(0, 18 + (menu.padding << 1), 132, 139 - (menu.padding << 2));
        }

        for (int i = menu.first; i <= menu.last; i++) {
            drawMenuItem(g, i, y, menu.focused ? i == menu.selected : false);
            y += Menu.itemHeight(i);
        }

        if (menuID == 9) {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
        }

        measureMenu();
        menu.drawCursor(g, 0xFF0000); // red menu cursor
    }

    private static int measureMenu() {
        int menuWidth = 0;
        for (int i = 0; i < Menu.itemHeights.length; i++) {
            int m;
            if ((m = bigFont.textWidth(texts[currentSet[i]].toCharArray())) > menuWidth) {
                menuWidth = m;
            }
        }

        int m;
        if (unlockedLevels < 7 && menuID == 6 && (m = bigFont.textWidth(texts[49].toCharArray())) > menuWidth) {
            menuWidth = m;
        }

        return menuWidth;
    }

    private int drawMenuItem(Graphics g, int index, int startY, boolean selected) {
        int w = 0;

        switch (Menu.style) {
            case 0:
                w = drawMenuRow(g, index, startY, selected);
                break;
            default:
                break;
        }
        return w;
    }

    private static int drawMenuRow(Graphics g, int index, int startY, boolean selected) {
        bigFont.setStyle(1);
        short textId;

        // locked levels show a placeholder text
        if (index > unlockedLevels - 1 && menuID == 6) {
            bigFont.drawText(g, texts[49], 0, startY, 132, 20, 17);
            textId = 49;
        } else {
            bigFont.drawText(g, texts[currentSet[index]], 0, startY, 132, 20, 17);
            textId = currentSet[index];
        }
        int w = bigFont.textWidth(texts[textId].toCharArray());

        int startX = 66 - w / 2;

        if (selected) {
            int step = time / 200L % 2L == 0L ? 1 : 0;
            if (index > unlockedLevels - 1 && menuID == 6) {
                g.setColor(0x888888);
            } else {
                g.setColor(0xFF6600 - step * 0x6600);
            }
            int x = startX - 2 - step;
            int y = startY + 6;
            // left arrow
            g.fillRect(x - 3, y, 1, 1);
            g.fillRect(x - 2, y - 1, 1, 3);
            g.fillRect(x - 1, y - 2, 1, 5);

            // right arrow
            x = 67 + step + w / 2;
            g.fillRect(x + 1, y - 2, 1, 5);
            g.fillRect(x + 2, y - 1, 1, 3);
            g.fillRect(x + 3, y, 1, 1);

            if (fireState == 1) {
                fireState = 2;
            }
        }
        return w;
    }

    private static void drawMedal(Graphics g, int level, int score, int x, int y) {
        for (int i = 0; i < thresholds[level].length; i++) {
            if (score >= thresholds[level][i]) {
                medalSprites.drawFrame(g, i, x, y, 0);
                i = thresholds[level].length; // exit loop
            }
        }
    }

    private static void drawBackdrop(Graphics g) {
        g.setColor(0);
        if (menuID == 4) {
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            return;
        }
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        g.setClip(0, 0, SCREEN_W, 38);
        g.drawImage(splashImage, 0, 0, 0);
        g.setColor(0x3F3C42);
    }

    /**
     * hint options show
     */
    public static void drawHints(Graphics g, int optionFlag) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        optionA = true;
        optionB = true;

        if ((optionFlag & 1) == 1 && optionA) {
            bigFont.drawText(g, texts[33], 3, 164, 126, 12, 6);
        }

        if ((optionFlag & 16) == 16 && optionA) {
            bigFont.drawText(g, texts[19], 3, 164, 126, 12, 6);
        }

        if ((optionFlag & 32) == 32 && optionB) {
            bigFont.drawText(g, texts[20], 3, 164, 126, 12, 10);
        }

        if ((optionFlag & 2) == 2 && optionB) {
            bigFont.drawText(g, texts[34], 3, 164, 126, 12, 10);
        }

        if ((optionFlag & 4) == 4 && optionB) {
            bigFont.drawText(g, texts[35], 3, 164, 126, 12, 10);
        }

        if ((optionFlag & 8) == 8 && optionB) {
            bigFont.drawText(g, texts[36], 3, 164, 126, 12, 10);
        }

        if ((optionFlag & 64) == 64 && optionB) {
            bigFont.drawText(g, texts[13], 3, 164, 126, 12, 10);
        }
    }

    private static void showLoadingBar() {
        flashFrame = 161;
    }

    private static void hideLoadingBar() {
        flashFrame = -1;
    }

    private static void drawLoadingScreen(Graphics g) {
        fillRectColor(g, 0, 0, SCREEN_W, SCREEN_H, 0);
        if (flashFrame != -1) {
            int startX = 55;
            int startY = 44;
            g.setColor(0xFFFFFF);
            // two rows of small crosses above and below the text
            for (int i = 0; i < 6; i++) {
                g.fillRect(startX - 1, startY, 3, 1);
                g.fillRect(startX, startY - 1, 1, 3);
                startX += 11;
                if (i == 2) {
                    startY = SCREEN_H - startY;
                    startX = 55;
                }
            }
            bigFont.drawText(g, texts[flashFrame], 0, 44, 132, 88, 3);
            g.setColor(5124117);
        }
        g.setColor(0x888888);
        g.fillRect(4, 170, 124, 4);
        g.setColor(0);
        g.fillRect(5, 171, 122, 2);
        g.setColor(0x888888);
        g.fillRect(5, 171, progress * 122 / progressBarMax, 2);
    }

    private void updateDialog() {
        time += 40L;
        handleInput();
        switch (gameState) {
            case 0:
                updateIntro();
                return;

            case 1:
                if (time - stateStartTime > 5000L) {
                    goToMenu();
                    return;
                }
                break;

            case 2:
                return;

            case 3:
                if (fireState == 2) {
                    runCommand(selectedSlot);
                    fireState = 0;
                    return;
                }
                break;

            case 4: {
                if (transitionPhase != 3 && transitionPhase != 4) {
                    updateHud();
                    world.update();
                    updateFocus();
                    return;
                }
                // the level has ended: free it and show the results or the summary
                loading = true;
                progressBarMax = 7;
                progress = 0;
                refreshLoading();
                unloadAll(false);
                refreshLoading();
                byte next;
                if (transitionPhase == 3) {
                    next = 7;
                } else {
                    loadSplash(true);
                    next = 9;
                }
                gameState = next;
                refreshLoading();
                menuFlags = 1;
                loading = false;
                break;
            }

            case 6:
                if (fireState == 2) {
                    fireState = 0;
                    if (selectedSlot == 30 || gameState == 4) {
                        subState++;
                        player.stop();
                    }
                    if (subState != 3) {
                        runCommand(selectedSlot);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    public static void addPoint(int pvalue, int pX, int pY) {
        if (pointQueue == null) {
            pointQueue = new Vector();
        }
        int[] point = new int[3];
        point[0] = pvalue;
        point[1] = pX;
        point[2] = pY;
        pointQueue.addElement(point);
    }

    private static void updateHud() {
        updateScroll();
    }

    private static void updateScroll() {
        if (hasMessage) {
            switch (scrollStep) {
                case 0:
                    bottomBarOffset = interfaceSprites.getHeight(0);
                    hasMessage = false;
                    break;
                case 1:
                    mainMode = 2;
                    bottomBarOffset -= 9;
                    if (bottomBarOffset <= 0) {
                        bottomBarOffset = 0;
                        scrollStep = 2;
                    }
                    break;
                case 2:
                    mainMode = 3;
                    messageTimer += 40;
                    if (messageTimer > 40 && transitionPhase != 2) {
                        textY--;
                        messageTimer = 0;
                        break;
                    }
                    if (messageTimer > 80 && transitionPhase == 2) {
                        textY--;
                        messageTimer = 0;
                    }
                    break;
                case 3:
                    mainMode = 1;
                    bottomBarOffset += 9;
                    if (bottomBarOffset > interfaceSprites.getHeight(0)) {
                        scrollStep = 0;
                    }
                    break;
                case 5:
                    break;
                default:
                    scrollStep = 0;
                    break;
            }

            if (transitionPhase != 0 && transitionPhase != 2) {
                int offset;
                switch (mainMode) {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        hudOffset += 9;
                        if (hudOffset >= 0) {
                            hudOffset = 0;
                            mainMode = 0;
                        }
                        return;
                    case 2:
                        offset = Player.slots.length * interfaceSprites.getFrameHeight(0) + interfaceSprites.getHeight(9);
                        break;
                    case 3:
                        hudOffset -= 12;
                        if (hudOffset <= -interfaceSprites.getHeight(World.inventory[0])) {
                            hudOffset = -interfaceSprites.getHeight(World.inventory[0]);
                            mainMode = 0;
                        }
                        return;
                    default:
                        mainMode = 0;
                        offset = 0;
                        break;
                }
                hudOffset = offset;
            }
        }
    }

    private static void pauseGame(byte reason) {
        mainPlayer.stop();
        mainPlayer.savedX = mainPlayer.posX;
        mainPlayer.savedY = mainPlayer.posY;
        clearMenuFlags();
        previousState = gameState;
        gameState = 6;
        subState++;
        changeState((byte) 9, (byte) 1, 0, true);
    }

    private static void advanceIntro(int step) {
        introPhaseTime = time;
        introPhase += step;
    }

    private void updateIntro() {
        switch (introPhase) {
            case 0:
                loadLogo();
                advanceIntro(1);
                return;
            case 1:
                if (screenDrawn && time - introPhaseTime > 3000L) {
                    advanceIntro(1);
                    return;
                }
                break;
            case 2:
                loading = true;
                progressBarMax = 9;
                progress = 0;
                refreshLoading();
                releaseLogo();
                refreshLoading();
                loadSplash(true);
                loadTexts();
                startIntro();
                break;
            default:
                break;
        }
    }

    private static void showSplash() {
        loading = true;
        progressBarMax = 1;
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
        loadRecord(0);
        loading = false;
    }

    private static void releaseSplash() {
        Util.collectGarbage();
    }

    private void startIntro() {
        showSplash();
        stateStartTime = time;
        gameState = 1;
        lastSplashTime = time;
    }

    private void goToMenu() {
        releaseSplash();
        gameState = 3;
        changeState((byte) 0, (byte) 65, 0, true);
    }

    private static void changeState(byte newMenu, byte flags, int menuStyle, boolean remember) {
        if (newMenu == 0) {
            saveSlot = -1;
        }

        if (newMenu != menuID && (flags & 4) == 4 && remember) {
            saveState();
        }
        menuID = newMenu;
        menuFlags = flags;
        int size;
        int height;
        if (menuStyle == 4) {
            size = 0;
            height = 0;
            currentSet = null;
            Menu.style = menuStyle;
        } else {
            if (menuStyle == 3) {
                setupMenuLayout();
                size = currentSet.length;
                height = 12;
            } else {
                setupMenuLayout();
                size = currentSet.length;
                height = bigFont.lineHeight;
            }
        }

        if (menuStyle != 4) {
            int[] sizeV = new int[size];
            for (int i = 0; i < size; i++) {
                sizeV[i] = (i == 5 && size >= 7 && menuStyle == 1) ? height / 4 : height;
            }
            menu.setup(menuStyle, menuPositions, sizeV, 5, true, 0);
        }
    }

    private static void setupMenuLayout() {
        currentSet = menuID == 0 ? (Mid.linkEnabled ? levelSets[menuID] : levelSets[levelSets.length - 1]) : levelSets[menuID];
        switch (gameState) {
            case 3:
                menuPositions[0] = 0;
                menuPositions[1] = 44;
                menuPositions[2] = 132;
                menuPositions[3] = 120;
                return;

            case 6:
                menuPositions[0] = 0;
                menuPositions[1] = 18;
                break;

            default:
                menuPositions[0] = 0;
                menuPositions[1] = 25;
                break;
        }

        menuPositions[2] = 132;
        menuPositions[3] = 139;
    }

    private static void saveState() {
        if (saveSlot >= 3) {
            return;
        }

        saveSlot++;
        int slotOffset = saveSlot * 10;
        saveBuffer[slotOffset] = menuID;
        slotOffset++;
        saveBuffer[slotOffset] = menuFlags;
        slotOffset++;
        writeInt(saveBuffer, slotOffset, menu.selected);
        writeInt(saveBuffer, slotOffset + 4, menu.scrollOffset);
    }

    private static void writeInt(byte[] data, int offset, int i) {
        data[offset] = (byte) ((i & 0xFF000000) >> 24);
        data[offset + 1] = (byte) ((i & 0x00FF0000) >> 16);
        data[offset + 2] = (byte) ((i & 0x0000FF00) >> 8);
        data[offset + 3] = (byte) (i & 0x000000FF);
    }

    private static int readInt(byte[] data, int offset) {
        int a = ((data[offset] & 0xFF) << 24);
        a |= ((data[offset + 1] & 0xFF) << 16);
        a |= ((data[offset + 2] & 0xFF) << 8);
        a |= (data[offset + 3] & 0xFF);
        return a;
    }

    private void restoreState(int style) {
        int slotOffset = saveSlot * 10;
        menuID = saveBuffer[slotOffset];
        slotOffset++;
        menuFlags = saveBuffer[slotOffset];
        slotOffset++;
        menu.selected = readInt(saveBuffer, slotOffset);
        menu.scrollOffset = readInt(saveBuffer, slotOffset + 4);
        saveSlot--;
        setupMenuLayout();
        menu.restore(style, menuPositions, currentSet.length, bigFont.lineHeight, 5, true, 0, menu.selected, menu.scrollOffset);
    }

    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyInput.release(keyCode);
    }

    private void handleInput() {
        if (keyInput != null && inputReady && !loading) {
            if (menuPending) {
                handleHeldKeys();
            }
            while (keyInput.hasEvent) {
                char key = keyInput.nextKey();
                switch (keyInput.eventType) {
                    case 0:
                        handleKeyPress(key);
                        break;
                    case 1:
                        handleKey(key);
                        break;
                    default:
                        continue;
                }
                keyInput.eventType = -100;
            }
        }
    }

    private void handleHeldKeys() {
        if (gameState == 4 && player != null) {
            if (menuCounters[0] == 1) {
                moveUp();
                return;
            }
            if (menuCounters[1] == 1) {
                moveRight();
                return;
            }
            if (menuCounters[2] == 1) {
                moveLeft();
                return;
            }
            if (menuCounters[3] == 1) {
                moveDown();
            }
        }
    }

    private void handleKey(char keyCode) {
        switch (gameState) {
            case 3:
                return;
            case 4:
                if (player != null) {
                    if (player.canControl()) {
                        handleActionKey(keyCode);
                        return;
                    }
                }
                // a released key is let go even while the player is not controllable
                handleActionKeyUp(keyCode);
                break;
            default:
                break;
        }
    }

    private static void handleActionKey(char keyCode) {
        switch (keyCode) {
            case '\u0002':
            case '5':
                clearMenuFlag((byte) 4);
                break;
            case '\u0003':
            case '4':
                clearMenuFlag((byte) 2);
                player.releaseLeft();
                return;
            case '\u0004':
            case '6':
                clearMenuFlag((byte) 3);
                player.releaseRight();
                return;
            case '\u0005':
            case '2':
                clearMenuFlag((byte) 0);
                player.releaseUp();
                return;
            case '\u0006':
            case '8':
                clearMenuFlag((byte) 1);
                player.releaseDown();
                return;
            default:
                break;
        }
    }

    private static void handleActionKeyUp(char keyCode) {
        byte animId;

        switch (keyCode) {
            case '\u0003':
            case '4':
                animId = 2;
                break;
            case '\u0004':
            case '6':
                animId = 3;
                break;
            case '\u0005':
            case '2':
                animId = 0;
                break;
            case '\u0006':
            case '8':
                animId = 1;
                break;
            default:
                return; // not a movement key
        }

        clearMenuFlag(animId);
    }

    private void handleKeyPress(char key) {
        switch (gameState) {
            case 0:
                return;

            case 1:
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                goToMenu();
                return;

            case 3:
            case 6:
                handleSoftKey(key);
                return;

            case 4:
                if (player != null && player.canControl()) {
                    handleMenuKey(key);
                    return;
                }
                break;

            case 7:
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                if (levelIndex < 3) {
                    loadSplash(false);
                    int level = levelIndex + 1;
                    changeState((byte) 0, (byte) 65, 0, true);
                    changeState((byte) 6, (byte) 5, 0, true);
                    if (level > Menu.viewHeight / (Menu.itemHeights[0] + Menu.spacing)) {
                        menu.first = Menu.itemHeights.length - Menu.viewHeight / (Menu.itemHeights[0] + Menu.spacing) - 1;
                        menu.last = Menu.itemHeights.length - 1;
                        menu.scrollOffset = Menu.top + Menu.viewHeight - Menu.itemPosition(menu.last, false);
                    }
                    menu.selected = level;
                    gameState = 3;
                    return;
                }
                releaseEmblemAndLoad();
                gameState = 8;
                return;

            case 8: {
                if (key != '\0' && key != '5' && key != '\u0002') {
                    break;
                }
                TextScreen.showAndWait(9, 6, texts[25].toCharArray(), null, bigFont, this, 1);
                releaseSummaryImage();
                loadSplash(false);
                changeState((byte) 0, (byte) 65, 0, true);
                gameState = 3;
                return;
            }

            case 9: {
                if (key != '5' && key != '\0' && key != '\u0002') {
                    break;
                }
                byte beforePlayLevelIndex = levelIndex;
                gameState = 3;
                changeState((byte) 0, (byte) 65, 0, true);
                changeState((byte) 6, (byte) 5, 0, true);
                if (beforePlayLevelIndex > Menu.viewHeight / (Menu.itemHeights[0] + Menu.spacing)) {
                    menu.first = Menu.itemHeights.length - Menu.viewHeight / (Menu.itemHeights[0] + Menu.spacing) - 1;
                    menu.last = Menu.itemHeights.length - 1;
                    menu.scrollOffset = Menu.top + Menu.viewHeight - Menu.itemPosition(menu.last, false);
                }
                menu.selected = beforePlayLevelIndex;
                break;
            }

            default:
                break;
        }
    }

    private static void releaseSummaryImage() {
        emblemImage = null;
        Util.collectGarbage();
    }

    private void releaseEmblemAndLoad() {
        loading = true;
        progressBarMax = 2;
        progress = 0;
        refreshLoading();
        emblemImage = ResourceLoader.getInstance().loadImage("emblem.png");
        refreshLoading();
        loading = false;
    }

    private void handleSoftKey(char key) {
        menu.handleKey(key, time);
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (menuID == 14) {
                    return;
                }

                if (fireState == 0 && currentSet != null) {
                    if (menuID == 6 && menu.selected > unlockedLevels - 1) {
                        return;
                    }
                    fireState = 1;
                    selectedSlot = Menu.style == 4 ? -1 : (int) currentSet[menu.selected];
                }
                break;

            case '\u0001':
                if (isMenuAllowed()) {
                    switch (gameState) {
                        case 3:
                            if (saveSlot >= 0) {
                                restoreState(0);
                                return;
                            }
                            runCommand(13);
                            return;

                        case 6:
                            if (saveSlot >= 1) {
                                restoreState(0);
                                return;
                            }
                            runCommand(30);
                            return;

                        default:
                            return;
                    }
                }
                break;

            default:
                break;
        }
    }

    private static boolean isMenuAllowed() {
        return (menuFlags & 4) == 4 || (menuFlags & 2) == 2
                || (menuFlags & 0x40) == 64 || (menuFlags & 0x20) == 32
                || (menuFlags & 8) == 8;
    }

    private boolean canLeaveLevel() {
        if (levelIndex != savedLevel && savedLevel != -1) {
            if (TextScreen.showAndWait(7, 5, texts[16].toCharArray(), texts[14].toCharArray(), bigFont, this, 48) == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void runCommand(int strId) {
        switch (strId) {
            case 7:
                openLevelSelect();
                return;

            case 8:
                goBack();
                return;

            case 10: {
                if (TextScreen.showAndWait(1, 0, texts[38].toCharArray(), null, bigFont, this, 48) == 1) {
                    try {
                        openPlatformLink();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                changeState((byte) 0, (byte) 65, 0, true);
                break;
            }

            case 11:
                showDialogOne();
                return;

            case 12:
                showDialogVersion();
                return;

            case 13:
                showDialogTwo();
                return;

            case 15:
                nextLevel();
                return;

            case 18:
                changeState((byte) 3, (byte) 5, 0, true);
                return;

            case 21:
                return;

            case 23: {
                if (TextScreen.showAndWait(1, 4, texts[16].toCharArray(), texts[23].toCharArray(), bigFont, this, 48) == 1) {
                    savedLevel = -1;
                    saveRecord(0);
                    unloadAll(false);
                    saveSlot = -1;
                    subState = 0;
                    startLevel();
                    return;
                }
                break;
            }

            case 30:
                gameState = previousState;
                subState = 0;
                return;

            case 31:
                changeState((byte) 14, (byte) 4, 5, true);
                return;

            case 32:
                loading = true;
                progressBarMax = 8;
                progress = 0;
                refreshLoading();
                refreshLoading();
                savedLevel = levelIndex;
                saveRecord(0);
                refreshLoading();
                refreshLoading();
                unloadAll(false);
                loadSplash(true);
                gameState = 3;
                saveSlot = -1;
                changeState((byte) 0, (byte) 65, 0, true);
                subState = 0;
                loading = false;
                return;

            case 42:
            case 43:
            case 44:
            case 45:
                selectLevel((byte) menu.selected);
                return;

            default:
                break;
        }
    }

    private void startLevel() {
        gameState = 4;
        transitionPhase = 1;
        restartLevel();
    }

    private void selectLevel(byte level) {
        levelIndex = level;
        if (menuID == 6 && canLeaveLevel()) {
            loading = true;
            progressBarMax = 6;
            progress = 0;
            refreshLoading();
            refreshLoading();
            loading = false;
            if (frameCounter < unlockedLevels) {
                startLevel();
            }
        }
    }

    private void showDialogOne() {
        TextScreen.showAndWait(7, 5, texts[26].toCharArray(), texts[11].toCharArray(), bigFont, this, 4);
    }

    private static void goBack() {
        changeState((byte) 2, (byte) 5, 0, true);
    }

    private void showDialogTwo() {
        if (TextScreen.showAndWait(1, 0, texts[40].toCharArray(), null, bigFont, this, 48) == 1) {
            running = false;
            return;
        }
        changeState((byte) 0, (byte) 65, 0, true);
    }

    private void nextLevel() {
        levelIndex = (byte) (unlockedLevels - 1);
        restartLevel();
    }

    private static void openLevelSelect() {
        changeState((byte) 6, (byte) 5, 0, true);
    }

    private void showDialogVersion() {
        TextScreen.showAndWait(7, 5, (texts[28] + "\nV " + Mid.version + texts[29]).toCharArray(), texts[12].toCharArray(), bigFont, this, 4);
    }

    private static void resumeOnKey() {
        if (!inputEnabled) {
            return;
        }
        pauseGame((byte) 0);
        keyInput.reset();
        clearMenuFlags();
        initMenuFlags();
    }

    private void handleMenuKey(char key) {
        switch (key) {
            case '\0':
                if (!inputEnabled) {
                    return;
                }
                if (player != null) {
                    animFrame = 0;
                    // cycle to the next occupied slot
                    do {
                        player.slotIndex = (player.slotIndex + 1) % Player.slots.length;
                    } while (Player.slots[player.slotIndex] == -1);
                    return;
                }
                break;

            case '\u0001':
                resumeOnKey();
                break;

            case '\u0002':
            case '5':
                if (!inputEnabled) {
                    return;
                }
                setMenuFlag((byte) 4);
                stopMoving();
                return;

            case '\u0003':
            case '4':
                if (canFire()) {
                    setMenuFlag((byte) 2);
                    moveLeft();
                    return;
                }
                break;

            case '\u0004':
            case '6':
                if (canFire()) {
                    setMenuFlag((byte) 3);
                    moveDown();
                    return;
                }
                break;

            case '\u0005':
            case '2':
                if (canMove()) {
                    setMenuFlag((byte) 0);
                    moveUp();
                    return;
                }
                break;

            case '\u0006':
            case '8':
                if (canMove()) {
                    setMenuFlag((byte) 1);
                    moveRight();
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static boolean canFire() {
        return player.state != 2 && player.state != 3;
    }

    private static boolean canMove() {
        return player.state != 2 && player.state != 3;
    }

    private static void moveDown() {
        player.move((byte) 3);
    }

    private static void moveLeft() {
        player.move((byte) 2);
    }

    private static void moveUp() {
        player.move((byte) 1);
    }

    private static void moveRight() {
        player.move((byte) 0);
    }

    private static void stopMoving() {
        player.action();
    }

    public final void run() {
        keyInput.reset();
        lastFrameTime = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;
        while (running) {
            frameDrawn = false;
            frameAccumulator += frameDelta();
            while (frameAccumulator >= 40) {
                if (!running) {
                    break;
                }
                frameDrawn = true;
                updateDialog();
                frameAccumulator -= 40;
            }

            if (frameDrawn) {
                if (gameState == 4) {
                    updateVisibility();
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
        keyInput.reset();
        unloadAll(true);
        releaseSummaryImage();
        unloadSplash();
    }

    public final static long frameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += delta;
        if (delta > 5000L) {
            Mid.canvas.showNotify();
        }
        return delta < 160L ? delta : 160L;
    }

    public static String[] split(String str, char seperator) {
        Vector splitValues = new Vector();
        int currentPosition = 0;
        int nextPosition = 0;

        while ((nextPosition = str.indexOf(seperator, currentPosition)) >= 0) {
            String value = str.substring(currentPosition, nextPosition);

            if (!value.equals("")) {
                splitValues.addElement(value);
            } else {
                splitValues.addElement(null);
            }
            currentPosition = nextPosition + 1;
        }

        String value = str.substring(currentPosition, str.length());

        if (!value.equals("")) {
            splitValues.addElement(value);
        } else {
            splitValues.addElement(null);
        }

        String[] returnValues = new String[splitValues.size()];
        for (int x = 0; x < returnValues.length; x++) {
            returnValues[x] = (String) splitValues.elementAt(x);
        }
        return returnValues;
    }

    private static void openPlatformLink() throws Exception {
        Mid.instance.platformRequest(Mid.linkUrl);
        running = false;
    }
}

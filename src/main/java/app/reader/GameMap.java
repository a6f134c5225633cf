package app.reader;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played: the game clock, the two tile layers with their behaviour codes, the
 * camera and back buffer of the 128x128 view, line of sight, path finding, the per-tick update
 * of every unit and the drawing of the world.
 */
public final class GameMap {
    // Behaviour code of a cell outside the map: it blocks.
    private static final byte OUTSIDE = 2;
    private static final int VIEW = 128;
    private static final long EXPLOSION_MS = 600L;
    private static final int MAX_MARKS = 32;
    private static final int MAX_RECTS = 16;

    public static byte[] slots;
    public static Vector triggers = new Vector();
    public static boolean dirty;

    private static long now;
    private static int cols;
    private static int rows;
    private static int tileWidth;
    private static int tileHeight;
    private static byte[] ground;
    private static byte[] overlay;
    private static int cameraX;
    private static int cameraY;
    // Map cell held at the top-left of the back buffer; -1 when the buffer is not painted.
    private static int bufferCol = -1;
    private static int bufferRow = -1;
    // Path search scratch: the cell each cell was reached from, and the queue.
    private static int[] cameFrom;
    private static int[] queue;
    // End points of the sight rays cast in the last tick.
    private static int[] markX = new int[MAX_MARKS];
    private static int[] markY = new int[MAX_MARKS];
    private static boolean[] markEnd = new boolean[MAX_MARKS];
    private static int markCount;
    // Rectangles (left, top, right, bottom) where sprites stand this frame.
    private static int[] rects = new int[MAX_RECTS * 4];
    private static int rectCount;

    // The game clock in ms: the time every unit is updated and drawn with.
    public static long currentTime() {
        return now;
    }

    public static void setup(int c, int r, byte tw, byte th) {
        cols = c;
        rows = r;
        tileWidth = tw;
        tileHeight = th;
        ground = GameCanvas.levelData.layers[0];
        overlay = GameCanvas.levelData.layers[1];
        cameFrom = new int[c * r];
        queue = new int[c * r];
        triggers = new Vector();
        cameraX = 0;
        cameraY = 0;
        bufferCol = -1;
        bufferRow = -1;
        markCount = 0;
        rectCount = 0;
    }

    // The behaviour code of the cell holding pixel (x, y) on layer 0 (ground) or 1 (overlay).
    public static byte tileAt(int x, int y, int layer) {
        if (x < 0 || y < 0) {
            return OUTSIDE;
        }
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (col >= cols || row >= rows) {
            return OUTSIDE;
        }
        byte[] cells = layer == 0 ? ground : overlay;
        return GameCanvas.tilesets[layer].code(cells[row * cols + col] & 0xFF);
    }

    public static int toTileX(int x) {
        return x / tileWidth;
    }

    public static int toTileY(int y) {
        return y / tileHeight;
    }

    // Empties the overlay cell at pixel (x, y): a mine that went off.
    public static void clearTile(int x, int y) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (x >= 0 && y >= 0 && col < cols && row < rows) {
            overlay[row * cols + col] = 0;
            dirty = true;
        }
    }

    // Puts (x, y) in the middle of the view, kept inside the map.
    public static void centerOn(int x, int y) {
        cameraX = clamp(x - (VIEW >> 1), cols * tileWidth - VIEW);
        cameraY = clamp(y - (VIEW >> 1), rows * tileHeight - VIEW);
    }

    private static int clamp(int v, int max) {
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    // True when the world rectangle overlaps the view.
    public static boolean isInView(int l, int t, int w, int h) {
        return l < cameraX + VIEW && l + w > cameraX && t < cameraY + VIEW && t + h > cameraY;
    }

    // Puts the cell the camera is in into xy; non-zero when the back buffer must move there.
    public static int findCameraCell(byte[] xy) {
        xy[0] = (byte) (cameraX / tileWidth);
        xy[1] = (byte) (cameraY / tileHeight);
        return xy[0] != bufferCol || xy[1] != bufferRow ? 1 : 0;
    }

    public static void markDirty() {
        dirty = true;
    }

    public static void clearFocus() {
        markDirty();
    }

    public static void markSightEnd(int x, int y, boolean atArcEnd) {
        if (markCount < MAX_MARKS) {
            markX[markCount] = x;
            markY[markCount] = y;
            markEnd[markCount] = atArcEnd;
            markCount++;
        }
    }

    // sin(deg) x1024 (Bhaskara's formula, within 0.2%).
    private static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        int sign = 1;
        if (deg >= 180) {
            deg -= 180;
            sign = -1;
        }
        int p = deg * (180 - deg);
        return sign * (4096 * p / (40500 - p));
    }

    private static boolean blocks(int x, int y) {
        return !PlayerUnit.isWalkable(tileAt(x, y, 0)) || !PlayerUnit.isWalkable(tileAt(x, y, 1));
    }

    // Walks from (x, y) at angle degrees (0 = +x, 90 = +y) for up to range pixels and puts the
    // last point before a blocking cell into out.
    public static void projectRay(int x, int y, int range, int angle, int[] out) {
        int dx = sin(angle + 90);
        int dy = sin(angle);
        out[0] = x;
        out[1] = y;
        for (int step = 1; step <= range; step++) {
            int px = (x * 1024 + step * dx + 512) >> 10;
            int py = (y * 1024 + step * dy + 512) >> 10;
            if (blocks(px, py)) {
                return;
            }
            out[0] = px;
            out[1] = py;
        }
    }

    // True when a pixel of the segment (x1, y1)-(x2, y2) lies in the rectangle.
    public static boolean segmentHitsRect(int x1, int y1, int x2, int y2,
            int rx, int ry, int rw, int rh) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int px = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
            int py = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
            if (px >= rx && px < rx + rw && py >= ry && py < ry + rh) {
                return true;
            }
        }
        return false;
    }

    private static boolean walkableCell(int cell) {
        int col = cell % cols;
        int row = cell / cols;
        return !blocks(col * tileWidth, row * tileHeight);
    }

    // Cells from the goal (element 0) back to the start (last), as int[]{col, row}, through
    // cells walkable on both layers, by 4-neighbour breadth-first search. Null when there is no
    // way; a start in the goal's cell gives the goal cell and the start cell, a path at its end.
    public static Vector findPath(int fx, int fy, int tx, int ty) {
        if (fx < 0 || fy < 0 || tx < 0 || ty < 0) {
            return null;
        }
        int sc = fx / tileWidth;
        int sr = fy / tileHeight;
        int gc = tx / tileWidth;
        int gr = ty / tileHeight;
        if (sc >= cols || sr >= rows || gc >= cols || gr >= rows) {
            return null;
        }
        int start = sr * cols + sc;
        int goal = gr * cols + gc;
        for (int i = 0; i < cameFrom.length; i++) {
            cameFrom[i] = -1;
        }
        cameFrom[start] = start;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        while (head < tail && cameFrom[goal] == -1) {
            int cell = queue[head++];
            int col = cell % cols;
            for (int d = 0; d < 4; d++) {
                int next;
                if (d == 0) {
                    next = col + 1 < cols ? cell + 1 : -1;
                } else if (d == 1) {
                    next = col > 0 ? cell - 1 : -1;
                } else if (d == 2) {
                    next = cell + cols < cameFrom.length ? cell + cols : -1;
                } else {
                    next = cell - cols;
                }
                if (next >= 0 && cameFrom[next] == -1 && walkableCell(next)) {
                    cameFrom[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (cameFrom[goal] == -1) {
            return null;
        }
        Vector path = new Vector();
        int cell = goal;
        do {
            path.addElement(new int[]{cell % cols, cell / cols});
            cell = cameFrom[cell];
        } while (cell != start);
        path.addElement(new int[]{sc, sr});
        return path;
    }

    public static int pathTileX(Vector path, int i) {
        return ((int[]) path.elementAt(i))[0];
    }

    public static int pathTileY(Vector path, int i) {
        return ((int[]) path.elementAt(i))[1];
    }

    // The map's start record: the player with this id stands with his feet at (x, y).
    public static void setStartPoint(byte id, int x, int y) {
        GameCanvas.pendingPlayer = new PlayerUnit(id);
        GameCanvas.pendingPlayer.setPosition(x, y);
        slots = new byte[]{id};
    }

    public static void dropUnit(Vehicle unit) {
        unit.active = false;
    }

    // The player touched an objective. When none is left the mission is won.
    public static void onObjectTouched() {
        Vehicle[] units = GameCanvas.units;
        for (int i = 0; i < units.length; i++) {
            if (units[i].active && units[i].phase == 3 && units[i].tier == 6) {
                return;
            }
        }
        int kills = GameCanvas.killCount;
        GameCanvas.killBonus = 100 * kills + (kills == GameCanvas.vehicleCount ? 200 : 0);
        GameCanvas.alarmBonus = Math.max(0, 300 - 100 * GameCanvas.alarmCount);
        GameCanvas.shotBonus = Math.max(0, 200 - 20 * GameCanvas.shotCount);
        GameCanvas.totalScore = GameCanvas.killBonus + GameCanvas.alarmBonus + GameCanvas.shotBonus;
        GameCanvas.renderMode = 3;
        GameCanvas.unlockedLevels = (byte) Math.max(GameCanvas.unlockedLevels,
                Math.min(4, GameCanvas.levelIndex + 2));
        GameCanvas.savedLevel = -1;
        GameCanvas.saveSettings(0);
    }

    // Units still active, in the same order.
    public Vehicle[] filterUnits(Vehicle[] units) {
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].active) {
                n++;
            }
        }
        Vehicle[] kept = new Vehicle[n];
        n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].active) {
                kept[n++] = units[i];
            }
        }
        return kept;
    }

    // Start of a level: the camera on the player, the buffer to be painted again.
    public void reset() {
        if (GameCanvas.player != null) {
            centerOn(GameCanvas.player.getX(), GameCanvas.player.getY());
        }
        bufferCol = -1;
        bufferRow = -1;
        markCount = 0;
        rectCount = 0;
    }

    // One game tick of 40 ms: the player, the units, the shots, then the explosions.
    public void update() {
        now += 40L;
        markCount = 0;
        if (GameCanvas.player != null) {
            GameCanvas.player.update(now, false);
        }
        // the living units also cast their sight ray, whose end is drawn
        Vehicle[] units = GameCanvas.units;
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i].active) {
                units[i].update(now, !units[i].isDying());
            }
        }
        // Shots test the visible units, which exist from the first frame on.
        if (GameCanvas.visibleUnits != null) {
            for (Entity e = GameCanvas.unitPool.head; e != null; e = e.next) {
                if (e.active) {
                    e.update(now, false);
                }
            }
        }
        GameCanvas.updateUnits();
        Vector timeline = GameCanvas.animationTimeline;
        for (int i = timeline == null ? -1 : timeline.size() - 1; i >= 0; i--) {
            if (now - ((long[]) timeline.elementAt(i))[6] > EXPLOSION_MS) {
                timeline.removeElementAt(i);
            }
        }
    }

    // Moves the back buffer to the cell in xy and paints it.
    public void applyTiles(byte[] xy) {
        bufferCol = xy[0];
        bufferRow = xy[1];
        paintBuffer();
    }

    private static void paintBuffer() {
        Graphics bg = GameCanvas.backGraphics;
        for (int r = 0; r < GameCanvas.bufferRows; r++) {
            for (int c = 0; c < GameCanvas.bufferCols; c++) {
                int col = bufferCol + c;
                int row = bufferRow + r;
                int x = c * tileWidth;
                int y = r * tileHeight;
                if (col >= cols || row >= rows) {
                    bg.setColor(0);
                    bg.fillRect(x, y, tileWidth, tileHeight);
                    continue;
                }
                int cell = row * cols + col;
                GameCanvas.tilesets[0].drawTile(bg, ground[cell] & 0xFF, x, y);
                int top = overlay[cell] & 0xFF;
                if (top != 0) {
                    GameCanvas.tilesets[1].drawTile(bg, top, x, y);
                    // a mine gets a dark dot, so it does not look like a wall
                    if (GameCanvas.tilesets[1].code(top) == 7) {
                        bg.setColor(0x202020);
                        bg.fillArc(x + 4, y + 4, tileWidth - 8, tileHeight - 8, 0, 360);
                    }
                }
            }
        }
        dirty = false;
    }

    public void resetTiles() {
        rectCount = 0;
    }

    // Marks where a sprite stands this frame (world pixels, right and bottom included).
    public void markRect(int l, int t, int r, int b) {
        if (rectCount < MAX_RECTS) {
            rects[rectCount * 4] = l;
            rects[rectCount * 4 + 1] = t;
            rects[rectCount * 4 + 2] = r;
            rects[rectCount * 4 + 3] = b;
            rectCount++;
        }
    }

    // The view: tiles, objects and enemies, the player, walls beside them, explosions and the
    // ends of the sight rays. (ox, oy) is minus the camera.
    public void draw(Graphics g, int ox, int oy) {
        int camX = -ox;
        int camY = -oy;
        if (bufferCol < 0) {
            bufferCol = camX / tileWidth;
            bufferRow = camY / tileHeight;
            dirty = true;
        }
        if (dirty) {
            paintBuffer();
        }
        g.setClip(0, 0, VIEW, VIEW);
        g.drawImage(GameCanvas.backBuffer, bufferCol * tileWidth + ox, bufferRow * tileHeight + oy,
                Graphics.TOP | Graphics.LEFT);
        Vector units = GameCanvas.visibleUnits;
        for (int i = 0; units != null && i < units.size(); i++) {
            Vehicle unit = (Vehicle) units.elementAt(i);
            // map objects have no sprite: an objective is shown as a box
            if (unit.active && unit.phase == 3 && unit.tier == 6) {
                g.setColor(0xFFD800);
                g.drawRect(unit.getX() - camX, unit.getY() - camY, unit.getWidth() - 1,
                        unit.getHeight() - 1);
                g.fillRect(unit.getX() - camX + 4, unit.getY() - camY + 4, unit.getWidth() - 8,
                        unit.getHeight() - 8);
            }
            unit.draw(g, now, camX, camY, false);
        }
        if (GameCanvas.player != null) {
            GameCanvas.player.draw(g, now, camX, camY, false);
        }
        drawFront(g, camX, camY);
        g.setClip(0, 0, VIEW, VIEW);
        Vector timeline = GameCanvas.animationTimeline;
        for (int i = 0; timeline != null && i < timeline.size(); i++) {
            long[] e = (long[]) timeline.elementAt(i);
            long age = now - e[6];
            if (age >= 0) {
                // a ball that grows from the centre to the size of the rectangle
                int w = (int) (e[4] * (age + 100) / (EXPLOSION_MS + 100));
                int h = (int) (e[5] * (age + 100) / (EXPLOSION_MS + 100));
                g.setColor((age / 80) % 2 == 0 ? 0xFF8000 : 0xFFE040);
                g.fillArc((int) e[0] - camX - (w >> 1), (int) e[1] - camY - (h >> 1), w, h, 0, 360);
            }
        }
        for (int i = 0; i < markCount; i++) {
            g.setColor(markEnd[i] ? 0xFF4040 : 0xFFFF80);
            g.fillRect(markX[i] - camX - 1, markY[i] - camY - 1, 2, 2);
        }
    }

    // Overlay walls in the row of a marked sprite's feet are drawn again over the sprite, so a
    // body standing beside a wall does not show through it.
    private static void drawFront(Graphics g, int camX, int camY) {
        for (int i = 0; i < rectCount; i++) {
            int l = rects[i * 4];
            int t = rects[i * 4 + 1];
            int r = rects[i * 4 + 2];
            int b = rects[i * 4 + 3];
            int row = b / tileHeight;
            if (l < 0 || b < 0 || row >= rows) {
                continue;
            }
            for (int col = l / tileWidth; col <= r / tileWidth && col < cols; col++) {
                int top = overlay[row * cols + col] & 0xFF;
                if (top != 0 && !PlayerUnit.isWalkable(GameCanvas.tilesets[1].code(top))) {
                    g.setClip(l - camX, t - camY, r - l + 1, b - t + 1);
                    g.clipRect(0, 0, VIEW, VIEW);
                    GameCanvas.tilesets[1].drawTile(g, top, col * tileWidth - camX,
                            row * tileHeight - camY);
                }
            }
        }
    }
}

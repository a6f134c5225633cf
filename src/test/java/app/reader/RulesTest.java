package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on: key input, list scrolling, the string table, path finding and
 * line of sight. Level 0's layout is in the comments (16 px cells).
 */
public class RulesTest {
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] INT4 = {int.class, int.class, int.class, int.class};

    private static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(key);
    }

    private static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(key);
    }

    /** Presses the key in a menu and waits for the cursor to get to the given item. */
    private static void pressTo(int key, Object menu, int cursor) {
        Phone.press(key);
        Phone.await("cursor " + cursor + " after key " + key, 2000, () -> Phone.num(menu, "cursor") == cursor);
    }

    private static int state() {
        return Phone.num(Phone.player(), "state");
    }

    private static Vector<?> path(int fx, int fy, int tx, int ty) {
        return (Vector<?>) Phone.call(Phone.type("GameMap"), "findPath", INT4, fx, fy, tx, ty);
    }

    private static int[] ray(int x, int y, int range, int angle) {
        int[] out = new int[2];
        Phone.call(Phone.type("GameMap"), "projectRay",
                new Class<?>[] {int.class, int.class, int.class, int.class, int[].class}, x, y, range, angle, out);
        return out;
    }

    private static boolean hits(int... v) {
        Class<?>[] types = new Class<?>[8];
        java.util.Arrays.fill(types, int.class);
        return (Boolean) Phone.call(Phone.type("GameMap"), "segmentHitsRect", types,
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    }

    @Test
    public void keysQueueAsPressAndReleaseAndReleaseStopsWalking() throws Throwable {
        Phone.reset();
        Phone.toMainMenu(false);
        // hold the game's reading of the queue so the test reads what the canvas put into it
        Phone.set("GameCanvas.inputEnabled", false);
        Object keypad = Phone.get("GameCanvas.keypad");
        Phone.call(keypad, "resetRead", NONE);
        int[] codes = {'5', '0', '*', '#', Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE, Phone.LEFT, Phone.RIGHT,
            Phone.UP, Phone.DOWN, -8};
        char[] chars = {'5', '0', '*', '#', '\0', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006', '\t'};
        // three rounds of 24 events run the 60-slot ring buffer past its end
        for (int round = 0; round < 3; round++) {
            int end = (Phone.num(keypad, "writePos") + codes.length * 2) % 60;
            for (int code : codes) {
                keyDown('A');
                keyUp(-100);
                keyDown(code);
                keyUp(code);
            }
            // the display hands the keys on from a thread of its own
            Phone.await("round " + round + " queued", 3000, () -> Phone.num(keypad, "writePos") == end);
            for (int i = 0; i < codes.length * 2; i++) {
                assertTrue("event " + i + " of round " + round, (Boolean) Phone.get(keypad, "hasChar"));
                char c = (Character) Phone.call(keypad, "readChar", NONE);
                assertEquals("char of event " + i + " of round " + round, chars[i / 2], c);
                assertEquals("kind of event " + i + " of round " + round, i % 2, Phone.num(keypad, "kind"));
            }
            assertFalse("unknown codes queue nothing", (Boolean) Phone.get(keypad, "hasChar"));
            assertEquals('\b', (char) (Character) Phone.call(keypad, "readChar", NONE));
        }
        Phone.set("GameCanvas.inputEnabled", true);

        // level 0: the player starts at feet (24,40) in open floor
        Phone.startMission(0);
        keyDown(Phone.RIGHT);
        Phone.await("walking right", 5000, () -> state() == 1 && Phone.playerX() > 32);
        keyDown(Phone.DOWN);
        int y = Phone.playerY();
        Phone.await("walking down while right is held", 5000, () -> Phone.playerY() > y + 4);
        keyUp(Phone.DOWN);
        int x = Phone.playerX();
        Phone.await("walking right again after down is released", 5000, () -> Phone.playerX() > x + 4);
        keyUp(Phone.RIGHT);
        Phone.await("idle after the release", 3000, () -> state() == 0);
        int stopX = Phone.playerX();
        int stopY = Phone.playerY();
        Phone.sleep(400);
        assertEquals("stays after the release", stopX, Phone.playerX());
        assertEquals(stopY, Phone.playerY());
    }

    @Test
    public void listsWrapScrollAndIgnoreKeysWhileChoosing() throws Throwable {
        Phone.reset();
        Phone.toMainMenu(false);
        Object menu = Phone.get("GameCanvas.menu");
        // the level list (4 missions) by keys: down past the end wraps to the top, up past the top to the end
        Phone.press('5');
        Phone.await("level list", 3000, () -> Phone.num("GameCanvas.stage") == 6);
        assertEquals(0, Phone.num(menu, "cursor"));
        for (int i = 1; i <= 4; i++) {
            pressTo('8', menu, i % 4);
        }
        pressTo(Phone.UP, menu, 3);
        pressTo('2', menu, 2);
        pressTo(Phone.DOWN, menu, 3);

        // back in the main menu: Help chosen, and a down key that comes before the choice is carried
        // out (inputState != 0) must not move the cursor
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("main menu", 3000, () -> Phone.num("GameCanvas.stage") == 0);
        pressTo('8', menu, 1);
        // both keys reach the game in one read of the queue
        Object keypad = Phone.get("GameCanvas.keypad");
        Phone.set("GameCanvas.inputEnabled", false);
        int end = (Phone.num(keypad, "writePos") + 4) % 60;
        keyDown('5');
        keyUp('5');
        keyDown('8');
        keyUp('8');
        Phone.await("keys queued", 3000, () -> Phone.num(keypad, "writePos") == end);
        Phone.set("GameCanvas.inputEnabled", true);
        Phone.await("help page", 3000, () -> Phone.get("GameCanvas.overlay") != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("help closed", 3000, () -> Phone.get("GameCanvas.overlay") == null
                && Phone.num("GameCanvas.inputState") == 0);
        assertEquals("down ignored while the choice runs", 1, Phone.num(menu, "cursor"));

        // a list of 10 items of 10 px (gap 5) in the main menu's area (62 px high) must scroll
        Class<?> ls = Phone.type("ListScroller");
        Object list = ls.getConstructor().newInstance();
        Phone.call(list, "setUniformItems", new Class<?>[] {int.class, int[].class, int.class, int.class, int.class,
            boolean.class, int.class, int.class, int.class}, 0, new int[] {0, 38, 128, 78}, 10, 10, 5, true, 0, 0, -1);
        int top = Phone.num("ListScroller.top");
        int height = Phone.num("ListScroller.height");
        assertTrue("content longer than the area", 10 * 15 - 5 > height);
        char[] keys = new char[21];
        java.util.Arrays.fill(keys, 0, 10, '8');   // 1..9, then wraps to 0
        java.util.Arrays.fill(keys, 10, 21, '2');  // wraps to 9, then 8..0
        int cursor = 0;
        for (char key : keys) {
            Phone.call(list, "handleKey", new Class<?>[] {char.class, long.class}, key, 0L);
            cursor = key == '8' ? (cursor + 1) % 10 : (cursor + 9) % 10;
            String at = "after " + key + " to " + cursor;
            assertEquals(at, cursor, Phone.num(list, "cursor"));
            int first = Phone.num(list, "firstIndex");
            int last = Phone.num(list, "lastIndex");
            assertTrue(at + ": cursor among the drawn items " + first + ".." + last, first <= cursor && cursor <= last);
            // the next item in the direction of travel shows too, where there is one
            assertTrue(at + ": next item drawn, " + first + ".." + last,
                    key == '8' ? cursor == 9 || cursor + 1 <= last : cursor == 0 || cursor - 1 >= first);
            int y = Phone.num(list, "scrollOffset") + (Integer) Phone.call(ls, "sizeUpTo",
                    new Class<?>[] {int.class, boolean.class}, cursor - 1, true);
            assertTrue(at + ": cursor item inside the area, y " + y, y >= top && y + 10 <= top + height);
            if (cursor == 9) {
                assertTrue(at + ": view scrolled", first > 0);
            }
            if (cursor == 0) {
                assertEquals(at + ": view back at the top", 0, first);
            }
        }
    }

    @Test
    public void stringTableStripsCrLfBreaksAtCaretUpperCasesAndKeepsAnUnendedLine() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        String[] strings = (String[]) Phone.get("GameCanvas.strings");
        assertNotNull(strings);
        assertEquals("lang.dat has 162 lines", 162, strings.length);
        for (int i = 0; i < strings.length; i++) {
            assertFalse("no CR in " + i, strings[i].indexOf('\r') >= 0);
            assertFalse("no ^ in " + i, strings[i].indexOf('^') >= 0);
        }
        assertEquals("LOADING MISSION...", strings[161]);
        assertTrue("^^ in the help text became an empty line", strings[26].contains(".\n\nMOVE:"));

        // a table of the same format read by the same loader from a file of its own, put on the
        // class path of this MIDlet's class loader only
        File dir = File.createTempFile("strings", "");
        dir.delete();
        dir.mkdir();
        File file = new File(dir, "rules-test.dat");
        FileOutputStream out = new FileOutputStream(file);
        out.write("Mixed case\r\nx^y^^z\r\n\r\nse\u00f1al\r\nno line end".getBytes("UTF-8"));
        out.close();
        ClassLoader loader = Phone.type("GameCanvas").getClassLoader();
        Phone.call(loader, "addURL", new Class<?>[] {URL.class}, dir.toURI().toURL());
        String[] table = (String[]) Phone.call(Phone.type("GameCanvas"), "loadStringTable",
                new Class<?>[] {String.class}, "rules-test.dat");
        file.delete();
        dir.delete();
        assertArrayEquals(new String[] {"MIXED CASE", "X\nY\n\nZ", "", "SE\u00d1AL", "NO LINE END"}, table);
    }

    @Test
    public void pathsGoAroundWallsAndNeverInvent() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        Phone.pause();
        // soldier A's cell (4,9) to (2,4): row 5 is a wall but for the gap at column 1
        Vector<?> p = path(72, 152, 40, 72);
        assertNotNull(p);
        int[][] want = {{2, 4}, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 9}, {2, 9}, {3, 9}, {4, 9}};
        assertEquals("shortest way, goal first, start last", want.length, p.size());
        for (int i = 0; i < want.length; i++) {
            assertArrayEquals("cell " + i, want[i], (int[]) p.elementAt(i));
        }
        // neighbours: two cells, never one
        p = path(24, 40, 40, 40);
        assertEquals(2, p.size());
        assertArrayEquals(new int[] {2, 2}, (int[]) p.elementAt(0));
        assertArrayEquals(new int[] {1, 2}, (int[]) p.elementAt(1));
        assertNull("into the border wall", path(24, 40, 8, 40));
        assertNull("into the wall at (10,8)", path(136, 136, 168, 136));
        assertNull("outside the map", path(24, 40, 24, 200));

        // close the gaps of row 5 at (1,5), (13,5), (14,5): the bottom half is shut off
        byte[] overlay = ((byte[][]) Phone.get(Phone.get("GameCanvas.levelData"), "layers"))[1];
        int cols = 16;
        byte wall = overlay[5 * cols + 2];
        int[] gaps = {5 * cols + 1, 5 * cols + 13, 5 * cols + 14};
        byte[] kept = new byte[gaps.length];
        for (int i = 0; i < gaps.length; i++) {
            kept[i] = overlay[gaps[i]];
            overlay[gaps[i]] = wall;
        }
        try {
            assertNull("enclosed", path(72, 152, 40, 72));
            assertNotNull("within the same half", path(72, 152, 216, 168));
        } finally {
            for (int i = 0; i < gaps.length; i++) {
                overlay[gaps[i]] = kept[i];
            }
        }

        // a soldier whose chase ended in his waypoint's cell (state 9, no path) goes back on patrol
        Object a = Phone.soldiers().get(0);
        int[] points = (int[]) Phone.get(a, "waypoints");
        int w = Phone.num(a, "waypointIndex");
        Phone.set(a, "fixedX", points[w * 4] << 10);
        Phone.set(a, "fixedY", points[w * 4 + 1] << 10);
        Phone.set(a, "path", null);
        Phone.set(a, "target", null);
        Phone.call(a, "setState", new Class<?>[] {byte.class, long.class}, (byte) 9,
                Phone.call(Phone.type("GameMap"), "currentTime", NONE));
        Phone.await("pause menu", 3000, () -> Phone.num("GameCanvas.stage") == 9);
        Phone.press('5');
        Phone.await("back on patrol", 2500, () -> Phone.num(a, "state") != 9);
    }

    @Test
    public void sightStopsAtWallsNotAtMines() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        Phone.pause();
        // down from (40,72) to the wall of row 5 (y 80..95)
        assertArrayEquals(new int[] {40, 79}, ray(40, 72, 50, 90));
        // left from (40,40) to the border wall (x 0..15)
        assertArrayEquals(new int[] {16, 40}, ray(40, 40, 50, 180));
        // right through open floor: the whole range
        assertArrayEquals(new int[] {90, 40}, ray(40, 40, 50, 0));
        // down over the mine at (1,6) (y 96..111): a mine does not block sight
        assertArrayEquals(new int[] {24, 138}, ray(24, 88, 50, 90));

        // a soldier at (136,152) looks right; a body 16x24 at (176,136) stands behind the wall at
        // column 10 (x 160..175): not seen. The same in row 4, with no wall between: seen.
        int[] end = ray(136, 152, 50, 0);
        assertEquals(159, end[0]);
        assertFalse("behind the wall", hits(136, 152, end[0], end[1], 176, 136, 16, 24));
        end = ray(136, 72, 50, 0);
        assertTrue("in the open", hits(136, 72, end[0], end[1], 176, 56, 16, 24));
        assertFalse("ends a pixel short of the body", hits(136, 72, 175, 72, 176, 56, 16, 24));
        assertTrue("ends on its left edge", hits(136, 72, 176, 72, 176, 56, 16, 24));
        assertFalse("starts a pixel right of the body", hits(192, 72, 230, 72, 176, 56, 16, 24));
        assertFalse("passes a pixel above the body", hits(136, 55, 230, 55, 176, 56, 16, 24));
        assertTrue("a ray of length 0 inside the body", hits(180, 60, 180, 60, 176, 56, 16, 24));
    }

    @Test
    public void loadedUnitListsLoseOnlyTheEmptySlots() throws Exception {
        Phone.reset();
        Phone.start(false);
        Phone.await("the canvas", 5000, () -> Phone.get("Mid.canvas") != null);
        Object canvas = Phone.get("Mid.canvas");
        Class<?> vehicle = Phone.type("Vehicle");
        Object[] full = (Object[]) java.lang.reflect.Array.newInstance(vehicle, 3);
        for (int i = 0; i < full.length; i++) {
            full[i] = vehicle.getConstructor().newInstance();
        }
        Class<?>[] list = {full.getClass()};
        Object[] kept = (Object[]) Phone.call(canvas, "compactUnits", list, (Object) full.clone());
        assertArrayEquals("no empty slot: every unit stays", full, kept);
        Object[] gaps = (Object[]) java.lang.reflect.Array.newInstance(vehicle, 5);
        gaps[1] = full[0];
        gaps[3] = full[1];
        kept = (Object[]) Phone.call(canvas, "compactUnits", list, (Object) gaps);
        assertEquals(2, kept.length);
        assertTrue(kept[0] != null && kept[1] != null);
    }
}

package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Start, menus, dialogs and the "hs" record. */
public class StartTest {
    private static final long T = 5000;

    /** Intro, splash, key 5, main menu; "More games" only when the JAD turns GMG on. */
    @Test
    public void introSplashThenMainMenu() throws Exception {
        Phone.reset();
        Phone.start(false);
        Phone.await("intro logo", T, () -> Phone.num("GameCanvas.screenState") == 0
                && Phone.num("GameCanvas.introStep") == 1 && Phone.get("GameCanvas.logoImage") != null);
        Phone.await("splash", 10000, () -> Phone.num("GameCanvas.screenState") == 1);
        Phone.press('5');
        // the splash would wait 5 s on its own: the key opens the menu at once
        Phone.await("main menu", 3000, () -> Phone.num("GameCanvas.screenState") == 3);
        assertEquals(0, Phone.num("GameCanvas.stage"));
        assertArrayEquals(new short[] {7, 11, 12}, items());

        Phone.toMainMenu(true);
        assertArrayEquals(new short[] {7, 10, 11, 12}, items());
    }

    /** A locked mission is refused; another mission than the saved one asks first. */
    @Test
    public void levelListRefusesLockedAndAsksBeforeLeavingSaved() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.press('5');
        Phone.await("level list", T, () -> Phone.num("GameCanvas.stage") == 6);
        Phone.press('8');
        Phone.press('5');
        Phone.sleep(500);
        assertEquals("locked mission 2 not chosen", 0, Phone.num("GameCanvas.inputState"));
        assertEquals(3, Phone.num("GameCanvas.screenState"));
        assertNull(Phone.get("GameCanvas.overlay"));

        Phone.set("GameCanvas.unlockedLevels", (byte) 2);
        Phone.set("GameCanvas.savedLevel", (byte) 0);
        Phone.press('5');
        awaitPage(7, 16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("back in the list", T, () -> Phone.get("GameCanvas.overlay") == null
                && Phone.num("GameCanvas.inputState") == 0);
        assertEquals(3, Phone.num("GameCanvas.screenState"));
        assertEquals(6, Phone.num("GameCanvas.stage"));
        assertEquals(0, Phone.num("GameCanvas.savedLevel"));

        Phone.press('5');
        awaitPage(7, 16);
        Phone.press('5');
        Phone.await("mission 2", 10000, () -> Phone.num("GameCanvas.screenState") == 4
                && !(Boolean) Phone.get("GameCanvas.loading") && Phone.get("GameCanvas.visibleUnits") != null);
        assertEquals(1, Phone.num("GameCanvas.levelIndex"));
        assertArrayEquals(new byte[] {2, 1}, record());
    }

    /** Help scrolls with the keys; About shows the JAD's version. */
    @Test
    public void helpScrollsAndAboutShowsVersion() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.press('8');
        Phone.press('5');
        Object help = awaitPage(7, 26);
        assertTrue((Boolean) Phone.get(help, "scrollable"));
        Object font = Phone.get(help, "renderer");
        int end = -(((short[][]) Phone.get(help, "wrappedLines")).length - Phone.num(help, "visibleLines"))
                * (Phone.num(font, "lineHeight") + Phone.num(font, "lineGap"));
        holdUntil(Phone.DOWN, help, end, 3000);
        holdUntil(Phone.UP, help, 0, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        awaitMainMenu();

        Phone.press('8');
        Phone.press('5');
        String about = new String((char[]) Phone.get(awaitPage(7, 28), "text"));
        assertTrue(about, about.contains("V 9.8.7"));
        Phone.press(Phone.RIGHT_SOFT);
        awaitMainMenu();
    }

    /** More games, No returns to the menu; Yes requests the JAD's URL and ends the game. */
    @Test
    public void moreGamesNoThenYes() throws Exception {
        Phone.reset();
        Phone.toMainMenu(true);
        Phone.press('8');
        Phone.press('5');
        awaitPage(1, 38);
        Phone.press(Phone.RIGHT_SOFT);
        awaitMainMenu();
        assertTrue(Phone.requests.isEmpty());
        assertFalse(Phone.destroyed);

        Phone.press('8');
        Phone.press('5');
        awaitPage(1, 38);
        Phone.press('5');
        Phone.await("MIDlet ended", T, () -> Phone.destroyed);
        assertEquals(Collections.singletonList("http://localhost/more"), Phone.requests);
    }

    /** Exit, No returns to the menu; Yes ends the MIDlet. */
    @Test
    public void exitNoThenYes() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.press(Phone.RIGHT_SOFT);
        awaitPage(1, 40);
        Phone.press(Phone.RIGHT_SOFT);
        awaitMainMenu();
        assertFalse(Phone.destroyed);

        Phone.press(Phone.RIGHT_SOFT);
        awaitPage(1, 40);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("MIDlet ended", T, () -> Phone.destroyed);
        assertTrue(Phone.requests.isEmpty());
    }

    /** A missing, then a broken "hs" record is reset; hiding the canvas in play pauses. */
    @Test
    public void badRecordResetAndHidingPauses() throws Exception {
        Phone.reset();
        Phone.start(false);
        Phone.await("splash", 10000, () -> Phone.num("GameCanvas.screenState") == 1);
        assertArrayEquals("missing record written fresh", new byte[] {1, -1}, record());

        // one byte: unlocked levels 3 is read, the saved mission is missing
        Phone.call(Phone.type("Mid"), "writeRecord", new Class<?>[] {String.class, byte[].class}, "hs",
                new byte[] {3});
        Phone.toMainMenu(false);
        assertEquals(1, Phone.num("GameCanvas.unlockedLevels"));
        assertEquals(-1, Phone.num("GameCanvas.savedLevel"));
        assertArrayEquals("broken record written fresh", new byte[] {1, -1}, record());

        Phone.startMission(0);
        // an incoming call: the phone puts another screen over the game
        Display.getDisplay(Phone.midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        });
        Phone.await("pause menu", T, () -> Phone.num("GameCanvas.screenState") == 6
                && Phone.num("GameCanvas.stage") == 9);
        assertEquals(4, Phone.num("GameCanvas.previousScreen"));
    }

    private static short[] items() {
        return (short[]) Phone.get("GameCanvas.currentMenuItems");
    }

    private static void awaitMainMenu() {
        Phone.await("main menu", T, () -> Phone.get("GameCanvas.overlay") == null
                && Phone.num("GameCanvas.screenState") == 3 && Phone.num("GameCanvas.stage") == 0
                && Phone.num("GameCanvas.inputState") == 0);
    }

    /** Waits for the page of the given mode whose text begins with strings[id]; returns the page. */
    private static Object awaitPage(int mode, int id) {
        Phone.await("page " + id, T, () -> Phone.get("GameCanvas.overlay") != null
                && Phone.num(Phone.get("GameCanvas.overlay"), "mode") == mode);
        Object page = Phone.get("GameCanvas.overlay");
        String text = new String((char[]) Phone.get(page, "text"));
        assertTrue(text, text.startsWith(((String[]) Phone.get("GameCanvas.strings"))[id]));
        return page;
    }

    /** Holds a key down until the page's scroll offset is the given one; fails after the time. */
    private static void holdUntil(int key, Object page, int offset, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        display.keyPressed(key);
        try {
            Phone.await("scroll offset " + offset, millis, () -> Phone.num(page, "scrollOffset") == offset);
        } finally {
            display.keyReleased(key);
        }
    }

    /** The "hs" record's bytes. */
    private static byte[] record() throws Exception {
        DataInputStream in = (DataInputStream) Phone.call(Phone.type("Mid"), "readRecord",
                new Class<?>[] {String.class}, "hs");
        byte[] bytes = new byte[in.available()];
        in.readFully(bytes);
        return bytes;
    }
}

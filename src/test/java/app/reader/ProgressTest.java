/*
 * Plays whole missions through the emulated Phone and checks the results screen, the level
 * unlocks, the pause menu, saving and loading, and the ending. Each test calls Phone.reset for an
 * empty record store. It then starts the MIDlet and steers it only with key presses, plus
 * reflective pokes at positions and flags, and waits on GameCanvas statics between steps. A second
 * toMainMenu restarts the MIDlet with fresh statics but the same store, so anything checked after
 * it must have been persisted.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Winning a mission, the pause menu, and winning the last mission. */
public class ProgressTest {

    /** Holds a key down until the condition holds, then lets it go. */
    private static void holdUntil(int key, String what, long millis, BooleanSupplier condition) {
        // The game repeats a held direction every step. Releasing in finally keeps a timed-out
        // wait from leaving the key down for the next step.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(key);
        try {
            Phone.await(what, millis, condition);
        } finally {
            MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(key);
            Phone.sleep(120);
        }
    }

    private static int screen() {
        return Phone.num("GameCanvas.screenState");
    }

    private static int cursor() {
        // The cursor of whatever menu GameCanvas currently shows.
        return Phone.num(Phone.get("GameCanvas.menu"), "cursor");
    }

    /** The top of the menu area: 38 below the header of the menu screen. */
    private static int menuTop() {
        return ((int[]) Phone.get("GameCanvas.menuPositions"))[1];
    }

    @Test
    public void objectiveGivesResultsAndUnlocksTheNextMission() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        // Holding right from the start of mission 0 reaches the objective; screenState 7 is the
        // results screen.
        holdUntil('6', "results", 15000, () -> screen() == 7);
        assertEquals(0, Phone.num("GameCanvas.killCount"));
        assertEquals(0, Phone.num("GameCanvas.killBonus"));
        assertEquals(0, Phone.num("GameCanvas.alarmCount"));
        assertEquals(300, Phone.num("GameCanvas.alarmBonus"));
        assertEquals(0, Phone.num("GameCanvas.shotCount"));
        assertEquals(200, Phone.num("GameCanvas.shotBonus"));
        // 0 kill bonus + 300 for no alarm + 200 for no shot gives 500.
        assertEquals(500, Phone.num("GameCanvas.totalScore"));
        // Winning mission 0 opens mission 1, so two levels are unlocked.
        assertEquals(2, Phone.num("GameCanvas.unlockedLevels"));

        Phone.press('5');
        Phone.await("level list", 3000, () -> screen() == 3 && Phone.num("GameCanvas.stage") == 6);
        // Back in the level list, the cursor sits on the newly opened mission, index 1.
        assertEquals(1, cursor());
        assertEquals(38, menuTop());

        // A fresh MIDlet on the same store shows that the unlock was saved.
        Phone.toMainMenu(false);
        assertEquals(2, Phone.num("GameCanvas.unlockedLevels"));
        Phone.startMission(1);
        assertEquals(1, Phone.num("GameCanvas.levelIndex"));
    }

    /** Opens the pause menu and chooses its item: 1 restart, 2 save and quit. */
    private static void pauseMenu(int item) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 3000, () -> screen() == 6 && Phone.num("GameCanvas.stage") == 9);
        // Item 0 is resume; each '8' moves down one item.
        for (int i = 0; i < item; i++) {
            Phone.press('8');
        }
        Phone.press('5');
    }

    private static void awaitMission() {
        // Unlike startMission, the overlay must be null here, so no question may still be open.
        Phone.await("mission", 10000, () -> screen() == 4 && !(Boolean) Phone.get("GameCanvas.loading")
                && Phone.get("GameCanvas.overlay") == null && Phone.get("GameCanvas.visibleUnits") != null);
    }

    private static int soldierState(int index) {
        return Phone.num(Phone.soldiers().get(index), "state");
    }

    @Test
    public void pauseResumeRestartAndSaveAndQuit() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        // More than 40 means he has left the start at x 24.
        holdUntil('6', "a few steps", 5000, () -> Phone.playerX() > 40);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("pause menu", 3000, () -> screen() == 6 && Phone.num("GameCanvas.stage") == 9);
        int x = Phone.playerX();
        Phone.press('5');
        Phone.await("resume", 3000, () -> screen() == 4);
        // Nothing moved while the game was paused.
        assertEquals(x, Phone.playerX());
        holdUntil('6', "walking on", 5000, () -> Phone.playerX() > x + 10);

        pauseMenu(1);
        Phone.await("restart question", 3000, () -> Phone.get("GameCanvas.overlay") != null);
        Phone.press('5');
        awaitMission();
        // A restart puts the player back at the start (24, 40).
        assertEquals(24, Phone.playerX());
        assertEquals(40, Phone.playerY());

        // soldier A shot, the knife selected, then save and quit
        Object a = MissionTest.soldierAt(72, 152);
        // Soldier objects are rebuilt after a restart or load, but soldiers() keeps map order, so
        // the index finds the same soldier again.
        int ai = Phone.soldiers().indexOf(a);
        // 30 px to the left, facing +x; with the gun selected after the restart, '5' fires at him.
        MissionTest.place((Phone.num(a, "fixedX") >> 10) - 30, Phone.num(a, "fixedY") >> 10, 3);
        Phone.press('5');
        Phone.await("soldier A shot down", 5000, () -> soldierState(ai) == 12);
        Phone.await("player idle", 3000, () -> Phone.num(Phone.player(), "state") == 0);
        // Switching to the knife before saving lets the load check that selectedSlot is restored.
        Phone.press(Phone.LEFT_SOFT);
        Phone.set(a, "engaged", false); // as when soldier B has found the body
        int savedX = Phone.playerX();
        int savedY = Phone.playerY();
        pauseMenu(2);
        Phone.await("main menu", 10000, () -> screen() == 3 && Phone.num("GameCanvas.stage") == 0);

        Phone.toMainMenu(false);
        // savedLevel was read back from the store by the new MIDlet.
        assertEquals(0, Phone.num("GameCanvas.savedLevel"));
        // With mission 1 open, choosing it while mission 0 is saved asks a question; the right
        // soft key declines it.
        Phone.set("GameCanvas.unlockedLevels", (byte) 2);
        Phone.press('5');
        Phone.await("level list", 3000, () -> Phone.num("GameCanvas.stage") == 6);
        Phone.press('8');
        Phone.press('5');
        Phone.await("question for another mission", 3000, () -> Phone.get("GameCanvas.overlay") != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("back to the list", 3000, () -> Phone.get("GameCanvas.overlay") == null
                && Phone.num("GameCanvas.inputState") == 0);
        assertEquals(3, screen());
        // '2' moves the cursor up to mission 0, and '5' loads the save.
        Phone.press('2');
        Phone.press('5');
        awaitMission();
        assertEquals(0, Phone.num("GameCanvas.levelIndex"));
        assertEquals("where he was saved", savedX, Phone.playerX());
        assertEquals(savedY, Phone.playerY());
        assertEquals("the knife", 1, Phone.num(Phone.player(), "selectedSlot"));
        assertEquals("soldier A still down", 12, soldierState(ai));
        assertFalse("and found", (Boolean) Phone.get(Phone.soldiers().get(ai), "engaged"));
        assertEquals(1, Phone.num("GameCanvas.killCount"));
        assertEquals(1, Phone.num("GameCanvas.shotCount"));
        // The mission has two soldiers, so 1 - ai is the other one.
        Object b = Phone.soldiers().get(1 - ai);
        int bx = Phone.num(b, "fixedX");
        int by = Phone.num(b, "fixedY");
        // at his post he first turns once around (state 2), then sweeps and walks
        Phone.await("soldier B walks on", 20000, () -> Phone.num(b, "fixedX") != bx || Phone.num(b, "fixedY") != by);

        // restarted, failed on the mine and chosen again: from the start, not from the old save
        pauseMenu(1);
        Phone.await("restart question", 3000, () -> Phone.get("GameCanvas.overlay") != null);
        Phone.press('5');
        awaitMission();
        // Holding down walks onto the mine; player state 4 marks the hit.
        holdUntil('8', "the mine", 8000, () -> Phone.num(Phone.player(), "state") == 4);
        Phone.await("mission failed", 20000, () -> screen() == 9);
        Phone.press('5');
        Phone.await("level list", 3000, () -> screen() == 3 && Phone.num("GameCanvas.stage") == 6);
        // Mission 0 chosen again after failing starts from the start, not from the earlier save.
        Phone.press('5');
        awaitMission();
        assertEquals(24, Phone.playerX());
        assertEquals(40, Phone.playerY());
        assertTrue(soldierState(ai) != 12);
        // No kills carry over from the saved game.
        assertEquals(0, Phone.num("GameCanvas.killCount"));

        // a saved game cut short: the mission from its start
        holdUntil('6', "a few steps", 5000, () -> Phone.playerX() > 40);
        pauseMenu(2);
        Phone.await("main menu", 10000, () -> screen() == 3 && Phone.num("GameCanvas.stage") == 0);
        DataInputStream in = (DataInputStream) Phone.call(Phone.type("Mid"), "readRecord",
                new Class<?>[] {String.class}, "gd");
        // For a record of n bytes this keeps the first n - 1.
        byte[] cut = new byte[in.available() - 1];
        in.readFully(cut);
        // Writes the shortened record back. The next startMission, answering Yes if asked, must
        // then begin at the start.
        Phone.call(Phone.type("Mid"), "writeRecord", new Class<?>[] {String.class, byte[].class}, "gd", cut);
        Phone.toMainMenu(false);
        Phone.startMission(0);
        assertEquals(24, Phone.playerX());
        assertEquals(40, Phone.playerY());
    }

    @Test
    public void lastMissionGivesEmblemFinalPageAndMainMenu() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        // With four levels unlocked, startMission(3) reaches the last mission with three presses
        // of '8'.
        Phone.set("GameCanvas.unlockedLevels", (byte) 4);
        Phone.startMission(3);
        // into the objective's room, one cell above the objective
        Phone.call(Phone.player(), "setPosition", new Class<?>[] {int.class, int.class}, 216, 72);
        // Down is +y, so holding '8' steps into the objective below.
        holdUntil('8', "results", 10000, () -> screen() == 7);
        // Still four: winning the last mission unlocks nothing more.
        assertEquals(4, Phone.num("GameCanvas.unlockedLevels"));
        assertTrue("medal drawn for " + Phone.num("GameCanvas.totalScore"), medalShown());

        Phone.press('5');
        // screenState 8 is the emblem, then an overlay in mode 9 is the final page, then the main
        // menu.
        Phone.await("emblem", 3000, () -> screen() == 8);
        Phone.press('5');
        Phone.await("final page", 3000, () -> Phone.get("GameCanvas.overlay") != null);
        assertEquals(9, Phone.num(Phone.get("GameCanvas.overlay"), "mode"));
        Phone.press('5');
        Phone.await("main menu", 3000, () -> Phone.get("GameCanvas.overlay") == null && screen() == 3);
        assertEquals(0, Phone.num("GameCanvas.stage"));
        assertEquals(38, menuTop());
    }

    /** Draws the results screen and looks for the medal's colour where the total is judged. */
    private static boolean medalShown() {
        Image image = Image.createImage(128, 128);
        // Paints the canvas into a 128x128 offscreen image so its pixels can be read back.
        Phone.call(Phone.get("Mid.canvas"), "paint", new Class<?>[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int y = 90; y < 128; y++) {
            for (int x = 60; x < 96; x++) {
                // Alpha is masked off, so only the RGB value 0xE0B040 is compared, within x 60..95
                // and y 90..127.
                if ((rgb[y * 128 + x] & 0xFFFFFF) == 0xE0B040) {
                    return true;
                }
            }
        }
        return false;
    }
}

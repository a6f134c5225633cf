package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Moving, the two actions, soldiers that see, chase and shoot, mines. */
public class MissionTest {

    /** Puts the player's feet at (x, y), facing dir (0 = +y, 1 = -y, 2 = -x, 3 = +x). */
    static void place(int x, int y, int dir) {
        Object p = Phone.player();
        for (int i = 0; i < 3 && (Phone.playerX() != x || Phone.playerY() != y || i == 0); i++) {
            Phone.call(p, "setPosition", new Class<?>[] {int.class, int.class}, x, y);
            Phone.call(p, "setDirection", new Class<?>[] {byte.class}, (byte) dir);
            Phone.sleep(80);
        }
        assertEquals(x, Phone.playerX());
        assertEquals(y, Phone.playerY());
    }

    /** Holds a key until the condition holds (the game repeats a held direction every step). */
    private static void walk(int key, BooleanSupplier there) {
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(key);
        try {
            Phone.await("walk with key " + key, 8000, there);
        } finally {
            MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(key);
        }
        Phone.sleep(120);
    }

    /** The soldier of the mission that started at (x, y). */
    static Object soldierAt(int x, int y) {
        for (Object s : Phone.soldiers()) {
            if (Phone.num(s, "fixedX") >> 10 == x && Phone.num(s, "fixedY") >> 10 == y) {
                return s;
            }
        }
        throw new AssertionError("no soldier at " + x + "," + y);
    }

    private static int state(Object unit) {
        return Phone.num(unit, "state");
    }

    private static int energy() {
        return Phone.num(Phone.player(), "energy");
    }

    @Test
    public void playerWalksAndAWallStopsHim() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        walk('6', () -> Phone.playerX() >= 60);
        assertEquals(40, Phone.playerY());
        Phone.await("idle after release", 2000, () -> state(Phone.player()) == 0);
        int x = Phone.playerX();
        Phone.sleep(300);
        assertEquals("stands still when the key is up", x, Phone.playerX());
        // left, into the border wall of column 0 (pixels 0..15)
        walk(Phone.LEFT, () -> Phone.playerX() <= 16);
        Phone.hold('4', 600);
        assertEquals("the wall stops him", 16, Phone.playerX());
        assertEquals(40, Phone.playerY());
    }

    @Test
    public void shotKillsOneSoldierKnifeTakesDownAnother() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        Object a = soldierAt(72, 152);
        Object b = soldierAt(216, 120);
        Object player = Phone.player();
        assertEquals("the gun is the first action", 0, Phone.num(player, "selectedSlot"));

        // the knife: switch with the left soft key, stand next to soldier B, use it with fire
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the knife is selected", 1, Phone.num(player, "selectedSlot"));
        place((Phone.num(b, "fixedX") >> 10) - 10, Phone.num(b, "fixedY") >> 10, 3);
        Phone.press(Phone.FIRE);
        Phone.await("soldier B taken down", 5000, () -> state(b) == 12);
        assertEquals(1, Phone.num("GameCanvas.killCount"));
        assertEquals("the knife fires no shot", 0, Phone.num("GameCanvas.shotCount"));

        // soldier A, on his way left to his post, looks right at B's body 32 px away: he walks to it
        place(40, 40, 3);
        Phone.pause();
        Phone.await("pause menu", 3000, () -> Phone.num("GameCanvas.stage") == 9);
        Phone.set(a, "fixedX", 184 << 10);
        Phone.set(a, "fixedY", 120 << 10);
        Phone.set(a, "heading", 0);
        Phone.set(a, "minAngle", -40);
        Phone.set(a, "maxAngle", 40);
        Phone.call(a, "setState", new Class<?>[] {byte.class, long.class}, (byte) 0,
                Phone.call(Phone.type("GameMap"), "currentTime", new Class<?>[0]));
        Phone.press('5');
        Phone.await("A at the body", 5000, () -> state(a) == 4);

        // soldier A sees the player (as his sight check does): the alarm, with B's body on screen
        Phone.call(a, "setTarget", new Class<?>[] {Phone.type("PlayerUnit"), long.class}, player,
                Phone.call(Phone.type("GameMap"), "currentTime", new Class<?>[0]));
        Phone.await("alarm", 2000, () -> Phone.num("GameCanvas.alarmState") == 1);
        Phone.sleep(1000);
        assertEquals("the body stays down through the alarm", 12, state(b));

        // the gun: back to it, 30 px left of soldier A, facing him
        Phone.await("player idle", 3000, () -> state(player) == 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.num(player, "selectedSlot"));
        place((Phone.num(a, "fixedX") >> 10) - 30, Phone.num(a, "fixedY") >> 10, 3);
        // he fires first, then stands still while he cools down
        Phone.await("A cools down, the player recovers", 5000, () -> state(a) == 8 && state(player) == 0);
        Phone.press('5');
        Phone.await("soldier A shot down", 5000, () -> state(a) == 12);
        assertEquals(2, Phone.num("GameCanvas.killCount"));
        assertEquals("one shot fired", 1, Phone.num("GameCanvas.shotCount"));
        assertEquals(0, Phone.num(a, "health"));
    }

    @Test
    public void soldierSeesChasesShootsThenMissionFails() throws Exception {
        // mission 2 (level 1): soldier C keeps one waypoint at (184,200) and sweeps around +x
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.set("GameCanvas.unlockedLevels", (byte) 2);
        Phone.startMission(1);
        Object c = soldierAt(184, 200);
        assertEquals(0, Phone.num("GameCanvas.alarmCount"));
        place(214, 200, 2);

        Phone.await("alarm", 5000, () -> Phone.num("GameCanvas.alarmState") == 1);
        assertEquals("one alarm", 1, Phone.num("GameCanvas.alarmCount"));
        assertTrue("C is after the player", Phone.get(c, "target") == Phone.player());
        Phone.await("C shoots", 5000, () -> energy() < 100);
        assertEquals(75, energy());

        // out of C's range and line of fire, behind the wall at (12..14,10)
        Phone.await("player recovers", 3000, () -> state(Phone.player()) == 0);
        walk('2', () -> Phone.playerY() <= 186);
        walk('6', () -> Phone.playerX() >= 246);
        walk('2', () -> Phone.playerY() <= 170);
        Phone.await("C chases on a path", 10000, () -> state(c) == 6 && Phone.get(c, "path") != null);
        int firstIndex = Phone.num(c, "pathIndex");
        Phone.await("C follows the path", 5000, () -> (Phone.num(c, "fixedX") >> 10) >= 216);
        assertTrue("C stepped along the path", Phone.num(c, "pathIndex") < firstIndex);
        Phone.await("C shoots again", 8000, () -> energy() <= 50);

        Phone.await("the player dies", 20000, () -> state(Phone.player()) == 6);
        Phone.await("mission failed screen", 10000, () -> Phone.num("GameCanvas.screenState") == 9);
        Phone.press('5');
        Phone.await("level list", 3000, () -> Phone.num("GameCanvas.screenState") == 3
                && Phone.num("GameCanvas.stage") == 6);
        assertEquals("the failed mission is selected", 1, Phone.num(Phone.get("GameCanvas.menu"), "cursor"));
    }

    @Test
    public void mineKillsThePlayer() throws Exception {
        Phone.reset();
        Phone.toMainMenu(false);
        Phone.startMission(0);
        byte[] overlay = (byte[]) Phone.get("GameMap.overlay");
        int mineCell = 6 * 16 + 1;
        assertTrue(overlay[mineCell] != 0);
        // down column 1 from the start (24,40) onto the mine at cell (1,6)
        walk('8', () -> state(Phone.player()) == 4);
        assertEquals(0, energy());
        assertEquals(24, Phone.playerX());
        assertTrue("killed on the way to the mine, at y " + Phone.playerY(), Phone.playerY() >= 80);
        assertEquals("the mine is gone", 0, overlay[mineCell]);
        assertTrue("an explosion", ((Vector) Phone.get("GameCanvas.animationTimeline")).size() > 0);
        Phone.await("dead", 10000, () -> state(Phone.player()) == 6);
    }
}

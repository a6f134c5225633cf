/*
 * Runs the game headless under MicroEmulator for JUnit tests and gives the tests keys to press and
 * reflective access to its state. init builds an emulator context once per JVM; reset swaps in an
 * empty in-memory record store; start writes a temporary JAD and launches the MIDlet from
 * target/classes. toMainMenu and startMission drive the menus with key presses, then poll with
 * await until static fields of GameCanvas show the expected screen. Every lookup goes through
 * type, which loads classes from the running MIDlet's class loader. For that reason, start must
 * run before any key, get, set or call.
 */
package app.reader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone for the tests: MicroEmulator without a window. Each start loads the MIDlet in a
 * class loader of its own, so it begins with fresh statics as on a real phone, while the
 * record store lives on between starts. The game's state is read by reflection.
 */
final class Phone {
    /**
     * Key codes passed straight to keyPressed; digit keys are passed as their characters, such as
     * '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * URLs the game handed to platformRequest since the last start.
     */
    static final List<String> requests = new ArrayList<String>();
    /**
     * Volatile because notifyDestroyed may run on a different thread from the test that reads the
     * flag.
     */
    static volatile boolean destroyed;
    /**
     * The MIDlet of the latest start; key presses and type() both go through it.
     */
    static MIDlet midlet;
    private static Common common;

    private Phone() {
    }

    private static void init() {
        org.microemu.log.Logger.removeAllAppenders();
        // A context with a display that has no window; the rest of the emulator is built on top of
        // it.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the current MIDlet's class, so they come from the
                // class loader of that start.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                // The game's request is recorded for the test, and false is returned instead of
                // opening anything.
                requests.add(url);
                return false;
            }
        };
        common = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // Sets the flag before the normal handling so tests can see that the game quit.
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }
        };
        // An in-memory record store on the resizable device description; these parameters hold
        // until start gives the MIDlet's own.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false),
                J2SEDevice.class);
    }

    /** A new phone: an empty record store. */
    static void reset() {
        if (common == null) {
            init();
        }
        // A new store per reset; start does not touch it, so saved data lasts across starts until
        // the next reset.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet with the JAD's keys; moreGames sets GMG-Mode on. */
    static void start(boolean moreGames) throws Exception {
        if (common == null) {
            // With no phone yet, the first start also gets an empty store.
            reset();
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The JAD has the minimal MIDlet keys plus GMG-Mode, which is the only thing moreGames
        // changes.
        out.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 9.8.7\n"
                + "MIDlet-1: Test, , z.playw.commandos.Mid\nGMG-Mode: " + (moreGames ? "on" : "off")
                + "\nGMG-URL: http://localhost/more\n");
        out.close();
        // Cleared so that requests and destroyed reflect only this run.
        requests.clear();
        destroyed = false;
        // The relaxed application class loader reads the game classes from the build output,
        // giving each start its own copies.
        common.initParams(new ArrayList<String>(Arrays.asList("z.playw.commandos.Mid", "--propertiesjad",
                jad.getAbsolutePath(), "--appclassloader", "relaxed", "--appclasspath",
                new File("target/classes").getAbsolutePath())), null, J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and goes through the intro and the splash to the main menu. */
    static void toMainMenu(boolean moreGames) throws Exception {
        start(moreGames);
        // screenState 1 is the splash; one press of '5' leads to screenState 3 with stage 0, the
        // main menu.
        await("splash", 10000, () -> num("GameCanvas.screenState") == 1);
        press('5');
        await("main menu", 3000, () -> num("GameCanvas.screenState") == 3 && num("GameCanvas.stage") == 0);
    }

    /** From the main menu, through the level list, into mission `level` (0..3); answers Yes if asked. */
    static void startMission(int level) {
        press('5');
        // Stage 6 with inputState 0 is the level list ready for keys.
        await("level list", 3000, () -> num("GameCanvas.stage") == 6 && num("GameCanvas.inputState") == 0);
        // Each '8' moves the cursor down one entry; for example, level 2 takes two presses.
        for (int i = 0; i < level; i++) {
            press('8');
        }
        press('5');
        sleep(300);
        // After 300 ms, a non-null overlay is a question, and the second '5' answers Yes.
        if (get("GameCanvas.overlay") != null) {
            press('5');
        }
        // Play has begun only once the player exists, loading is over and the visible units are
        // set.
        await("mission " + level, 10000, () -> num("GameCanvas.screenState") == 4 && get("GameCanvas.player") != null
                && !(Boolean) get("GameCanvas.loading") && get("GameCanvas.visibleUnits") != null);
    }

    /** Opens the pause menu (the right soft key is ignored until the level has started). */
    static void pause() {
        // Up to 40 presses, each followed by 120 ms, so about 4.8 s before the assertion fails.
        for (int i = 0; i < 40 && num("GameCanvas.screenState") != 6; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals("paused", 6, num("GameCanvas.screenState"));
    }

    static Object player() {
        return get("GameCanvas.player");
    }

    /** The player's feet in pixels. */
    static int playerX() {
        // Positions are fixed point with 10 fraction bits: fixedX 24576 >> 10 gives 24 px.
        return num(player(), "fixedX") >> 10;
    }

    static int playerY() {
        return num(player(), "fixedY") >> 10;
    }

    /** The soldiers (phase 7) of the mission, in map order. */
    static List<Object> soldiers() {
        List<Object> list = new ArrayList<Object>();
        // The units array can hold null slots, which are skipped.
        for (Object unit : (Object[]) get("GameCanvas.units")) {
            if (unit != null && num(unit, "phase") == 7) {
                list.add(unit);
            }
        }
        return list;
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        // The 120 ms gives the game loop time to handle the press before the next step.
        sleep(120);
    }

    static void hold(int key, long millis) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(120);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to the given time for the condition; fails with the description. */
    static void await(String what, long millis, BooleanSupplier condition) {
        // Polls every 20 ms. The condition is checked before the deadline, so one that already
        // holds passes even with a zero wait.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static Class<?> type(String name) {
        try {
            // "Mid" maps to the MIDlet class and every other name to package app.reader. Loading
            // through the MIDlet's loader gives the classes the game really runs, not the test's
            // own copies.
            return midlet.getClass().getClassLoader().loadClass(
                    name.equals("Mid") ? "z.playw.commandos.Mid" : "app.reader." + name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up the superclasses so that inherited private fields are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new RuntimeException("no field " + name + " in " + type);
    }

    /** A static: "GameCanvas.screenState". */
    static Object get(String path) {
        // Splits at the first dot: "GameCanvas.screenState" gives class GameCanvas, field
        // screenState; get(null) reads it as a static.
        int dot = path.indexOf('.');
        try {
            return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String path) {
        // Works for any numeric field (byte, short, int, long); a non-numeric field throws
        // ClassCastException.
        return ((Number) get(path)).intValue();
    }

    static void set(String path, Object value) {
        int dot = path.indexOf('.');
        try {
            // The value must suit the field's type, which is why tests pass (byte) 2 for a byte
            // field: Field.set will not narrow a boxed Integer.
            field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object of the game. */
    static Object get(Object target, String name) {
        try {
            // Looks the field up on the object's runtime class, so fields of the game's own
            // subclasses are found.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            // A Class as target means a static method of that class; otherwise the method is
            // looked up on the object's runtime class.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Method m = null;
            for (; m == null && c != null; c = c.getSuperclass()) {
                try {
                    // Matches the exact parameter types, searching upward until one class declares
                    // the method.
                    m = c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
            m.setAccessible(true);
            // a method handle: repeated Method.invoke would define an accessor class in the MIDlet's loader
            MethodHandle handle = MethodHandles.lookup().unreflect(m);
            if (!Modifier.isStatic(m.getModifiers())) {
                // Binding the receiver lets args line up with the parameters of an instance
                // method; static handles are used unbound.
                handle = handle.bindTo(target);
            }
            // Arguments are unboxed to the parameter types, a void method returns null, and
            // anything thrown is wrapped in a RuntimeException.
            return handle.invokeWithArguments(args);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}

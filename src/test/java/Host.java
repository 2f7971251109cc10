import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Boots the game once in MicroEmulator's headless host with the handset descriptor, and reaches
 * the game's static state through the MIDlet's own class loader.
 */
final class Host {
    /**
     * Negative codes are the host's soft and arrow keys. STAR and POUND are the character codes of
     * * and #, just as the digit keys are 48 to 57.
     */
    static final int SELECT = -1, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, STAR = 42, POUND = 35;

    /** Starts the MIDlet and waits for the language menu after the splash. */
    static void boot() throws Exception {
        // Runs on its own thread so the tests can drive the game. As a daemon thread it does not
        // keep the JVM alive after the tests.
        Thread t = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/default/handset.xml",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "Midlet"}));
        t.setDaemon(true);
        t.start();
        // The MIDlet must exist before get can load GameLoop through its class loader.
        waitFor("language menu", () -> MIDletBridge.getCurrentMIDlet() != null && (Integer) get("screenState") == 2
                && (Integer) get("currentScreen") == 6, 30000);
    }

    /**
     * A class loaded by another loader has statics of its own, so names are always resolved
     * through the MIDlet's loader.
     */
    static Class<?> cls(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String field) throws Exception {
        return get("GameLoop", field);
    }

    static Object get(String className, String field) throws Exception {
        // getDeclaredField finds only fields declared on that class itself. The fields read here
        // are static, so no instance is passed.
        Field f = cls(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = cls("GameLoop").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sets a field of a game object such as a PlayerState. */
    static void put(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Reads a field of a game object such as a PlayerState. */
    static Object field(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(String method, Object... args) throws Exception {
        // Methods are matched by name and argument count only. invoke unboxes the boxed arguments
        // for primitive parameters.
        for (Method m : cls("GameLoop").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key, then waits until the game loop has read it. */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The release follows the press at once, so the game sees a single tap.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frame();
    }

    /**
     * Waits for three more starts of the game loop's frame: the key queued before them has been
     * read by a whole frame since.
     */
    static void frame() throws Exception {
        long last = (Long) get("gameTime");
        long end = System.currentTimeMillis() + 20000;
        // Each change of gameTime counts as one frame start. Several starts between two 5 ms polls
        // count only once, which merely lengthens the wait.
        for (int starts = 0; starts < 3; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not run");
            }
            Thread.sleep(5);
            long now = (Long) get("gameTime");
            if (now != last) {
                starts++;
                last = now;
            }
        }
    }

    /** The lengths of the vibrations the game asked the handset for, recorded once installed. */
    static final List<Integer> vibrations = new Vector<>();

    /** Puts a recorder of vibrate calls in front of the host's device; all else goes to the device. */
    static void recordVibrations() {
        final Device device = DeviceFactory.getDevice();
        // The proxy relies on Device being an interface. Every call, vibrate included, still goes
        // on to the device taken here.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
    }

    /**
     * The name of the tune the game's player was last created for: the silent tunes carry their
     * name as a track name. Without an audio line the host's player does not read the stream, so
     * it is read here.
     */
    static String tune() throws Exception {
        // The player may be created a little after the event that chooses the tune.
        waitFor("the player", () -> get("player") != null, 2000);
        Object player = get("player");
        Field f = player.getClass().getDeclaredField("sequence");
        f.setAccessible(true);
        Sequence sequence = (Sequence) f.get(player);
        if (sequence == null) {
            sequence = MidiSystem.getSequence((InputStream) get("musicStream"));
        }
        // The tune's name is the first event of its first track.
        MetaMessage name = (MetaMessage) sequence.getTracks()[0].get(0).getMessage();
        return new String(name.getData(), "US-ASCII");
    }

    /** Whether the game's player was started (realized at least: the host has no audio line here). */
    static boolean playing() throws Exception {
        return ((Player) get("player")).getState() >= Player.REALIZED;
    }

    /** Opens the level at the given entry of the level list from the main menu and closes its briefing. */
    static void play(int level) throws Exception {
        set("menuCursor", 0);
        // The cursor is put back to 0 before each menu: the first SELECT opens the play menu and
        // the second takes "New game".
        press(SELECT);
        set("menuCursor", 0);
        press(SELECT);
        // Screen 8 is the question shown when a new game would overwrite progress; confirming it
        // goes on to the level list.
        if ((Integer) get("currentScreen") == 8) {
            press(SELECT);
        }
        set("menuCursor", level);
        press(SELECT);
        waitFor("the briefing", () -> (Integer) get("briefingIndex") != -1, 20000);
        press(BACK);
    }

    static int screen() throws Exception {
        return (Integer) get("currentScreen");
    }

    static int side() throws Exception {
        // 0 for alpha and 1 for bravo: the index into per-squad arrays such as ammo, targets and
        // nextOrderTime.
        return (Boolean) get("alphaSide") ? 0 : 1;
    }

    static Object[] array(String field) throws Exception {
        return (Object[]) get(field);
    }

    /** The level's entity at a position (enemies stand at the middle bottom of their tile). */
    static Object entity(int x, int y) throws Exception {
        for (Object o : array("entities")) {
            // posX and posY are shorts, and the match must be exact.
            if (o != null && ((Short) field(o, "posX")) == x && ((Short) field(o, "posY")) == y) {
                return o;
            }
        }
        return null;
    }

    static int number(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /** Waits for the squad entry (place, facing or enemy) at a position. */
    static Object listed(int x, int y) throws Exception {
        return listed(x, y, 5000);
    }

    static Object listed(int x, int y, long millis) throws Exception {
        final Object[] found = new Object[1];
        waitFor("an entry at " + x + "," + y, () -> {
            // Without a list the game has left the field, so this fails at once instead of waiting
            // out the time.
            if (array("choices") == null) {
                throw new AssertionError("left the field for screen " + get("currentScreen"));
            }
            for (Object o : array("choices")) {
                // If several entries share the position, the last one is kept.
                if (o != null && ((Short) field(o, "posX")) == x && ((Short) field(o, "posY")) == y) {
                    found[0] = o;
                }
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }

    /** Waits until the active squad has no order, no target, and may take a new order. */
    static void ready() throws Exception {
        waitFor("the squad to be ready", () -> {
            // Off the field, or without orders, there is nothing to wait for, so this returns at
            // once, for example after the level ends.
            if ((Integer) get("screenState") != 4 || get("orders") == null) {
                return true;
            }
            // Each squad owns four order slots: alpha 0..3, bravo 4..7.
            int base = side() << 2;
            Object[] orders = array("orders");
            return orders[base] == null && orders[base + 1] == null && orders[base + 2] == null && orders[base + 3] == null
                    && array("targets")[side()] == null && (Integer) get("phase") == -1
                    && ((long[]) get("nextOrderTime"))[side()] < (Long) get("gameTime") && (Long) get("cutsceneUntil") < (Long) get("gameTime");
        }, 30000);
    }

    /**
     * Orders the active squad to the place at (x, y), standing at its neighbour (fx, fy). While
     * the place is not listed, the view is panned with the given arrows.
     */
    static void order(int x, int y, int fx, int fy, int... pans) throws Exception {
        ready();
        press(53);
        for (int pan : pans) {
            // A pan is pressed only when the place has not appeared within 300 ms; the final
            // lookups below wait up to 5 s.
            try {
                listed(x, y, 300);
                break;
            } catch (AssertionError notYet) {
                press(pan);
            }
        }
        // An entry's kind plus 48 is the digit key that picks it.
        press(48 + (Byte) field(listed(x, y), "kind"));
        press(48 + (Byte) field(listed(fx, fy), "kind"));
    }

    /** Orders a move as order does and waits for the walk. */
    static void move(int x, int y, int fx, int fy, int... pans) throws Exception {
        order(x, y, fx, fy, pans);
        ready();
    }

    /**
     * Pans the view with the given arrows, aims at the enemy at (x, y) and gives the order key (1,
     * 3 or 5), then waits until the target is dropped.
     */
    static void attack(int x, int y, int key, int... pans) throws Exception {
        ready();
        for (int pan : pans) {
            press(pan);
        }
        // 0 opens the enemy list; DOWN then steps the choice until the target is selected.
        press(48);
        Object target = listed(x, y);
        while (array("choices")[(Integer) get("choiceIndex")] != target) {
            press(DOWN);
        }
        press(key);
        ready();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs once before any wait, and an exception from it ends the wait at once.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}

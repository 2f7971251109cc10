import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once in MicroEmulator's headless host with the handset descriptor, and reaches
 * the game's static state through the MIDlet's own class loader.
 */
final class Host {
    static final int SELECT = -1, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, STAR = 42, POUND = 35;

    /** Starts the MIDlet and waits for the language menu after the splash. */
    static void boot() throws Exception {
        Thread t = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/default/handset.xml",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "Midlet"}));
        t.setDaemon(true);
        t.start();
        waitFor("language menu", () -> MIDletBridge.getCurrentMIDlet() != null && (Integer) get("screenState") == 2
                && (Integer) get("currentScreen") == 6, 30000);
    }

    static Class<?> cls(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String field) throws Exception {
        return get("GameLoop", field);
    }

    static Object get(String className, String field) throws Exception {
        Field f = cls(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = cls("GameLoop").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Reads a field of a game object such as a PlayerState. */
    static Object field(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : cls("GameLoop").getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Presses and releases a key, then waits on the host's event queue until the game loop's next
     * frame, which reads the key, has run.
     */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frame();
    }

    /** Waits until the frame after every queued event has run. */
    static void frame() throws Exception {
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> display.callSerially(done::countDown));
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the game loop did not run");
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}

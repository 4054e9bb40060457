package unnamed;

import static org.junit.Assert.assertTrue;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet in MicroEmulator, in this JVM, as the README's start command does, and
 * presses the phone's keys on the canvas as the host does.
 */
final class Host {
    static final int FIRE = -20;
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SOFT_LEFT = -21;
    static PoolCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
            "org/microemu/device/default/pool.xml", "com.iplay._3dpool3.Pool3"});
        waitFor(() -> Pool3.instance != null && Display.getDisplay(Pool3.instance).getCurrent() instanceof PoolCanvas, 20000);
        canvas = (PoolCanvas) Display.getDisplay(Pool3.instance).getCurrent();
    }

    /**
     * Starts the game and skips the logos to the main menu.
     */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> PoolCanvas.screen == 2, 20000);
        press(FIRE);
        waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 20000);
    }

    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A private field of PoolCanvas, read as the game left it.
     */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = PoolCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet in MicroEmulator, in this JVM, as the README's start command does, and
 * presses the phone's keys on the canvas as the host does.
 */
final class Host {
    /**
     * Negative codes are the device's special keys; type presses digits and '#' as their character
     * codes.
     */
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
        // The system class loader makes the game's classes the same ones the tests read, so the
        // static fields checked here are the running game's.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
            "org/microemu/device/default/pool.xml", "com.iplay._3dpool3.Pool3"});
        // The display shows other content or nothing before the canvas, so the cast waits for it.
        waitFor(() -> Pool3.instance != null && Display.getDisplay(Pool3.instance).getCurrent() instanceof PoolCanvas, 60000);
        canvas = (PoolCanvas) Display.getDisplay(Pool3.instance).getCurrent();
    }

    /**
     * Starts the game and skips the logos to the main menu.
     */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> PoolCanvas.screen == 2, 60000);
        press(FIRE);
        waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 60000);
    }

    /**
     * Presses fire through the messages and the cue-ball placement until the game shows
     * command wanted.
     */
    static void playUntil(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (PoolCanvas.command != wanted) {
            int c = PoolCanvas.command;
            // Only these commands wait for a key; any other command is left to run on its own.
            if (c == 26 || c == 11 || c == 33 || c == 35 || c == 36 || c == 51 || c == 1 || c == 13) {
                press(FIRE);
            }
            // A failure names the command the game got stuck on.
            assertTrue("no command " + wanted + ", at " + PoolCanvas.command, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * From the aim (command 3): fire through spin, hold down to full power, shoot, and wait until
     * the balls have stopped.
     */
    static void shoot() throws Exception {
        press(FIRE);
        press(FIRE);
        canvas.keyPressed(DOWN);
        // 62 is full power; the key is held, not pressed, so the power keeps rising.
        waitFor(() -> PoolCanvas.shotPower == 62, 5000);
        canvas.keyReleased(DOWN);
        press(FIRE);
        // Commands 10, 12, 42 and 43 last while the balls move.
        waitFor(() -> PoolCanvas.command != 10 && PoolCanvas.command != 12 && PoolCanvas.command != 42 && PoolCanvas.command != 43, 30000);
    }

    /**
     * Starts a game as the menus do, from the engine's match fields.
     */
    static void startGame(int matchType, int gameMode, int ruleSet, int layoutIndex) throws Exception {
        // Waiting for the menus keeps startMatch from running during the logos.
        waitFor(() -> PoolCanvas.screen == 4, 60000);
        GameEngine.matchType = matchType;
        GameEngine.gameMode = gameMode;
        GameEngine.ruleSet = ruleSet;
        GameEngine.layoutIndex = layoutIndex;
        GameEngine.startMatch();
        waitFor(() -> PoolCanvas.screen == 6, 60000);
    }

    /**
     * Leaves a game through the quit question, back to the menus.
     */
    static void leaveGame() throws Exception {
        // Command 17 is the quit question; fire confirms it.
        command(17);
        press(FIRE);
        waitFor(() -> PoolCanvas.screen == 4, 60000);
    }

    static void press(int keyCode) throws Exception {
        // The menus ignore keys for a few passes after the window is shown.
        waitFor(() -> PoolCanvas.screen != 4 || GameEngine.inputDelay == 0, 5000);
        canvas.keyPressed(keyCode);
        // The key is held 100 ms so the game's loop sees it down, and the gap after the release
        // keeps the next press separate.
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its int code.
            press(keys.charAt(i));
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // The condition is checked before the deadline, so one that already holds returns even
            // with millis 0.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A private field of PoolCanvas, read as the game left it.
     */
    static Object field(String name) throws Exception {
        // Only fields declared on PoolCanvas itself are found, and get(null) needs a static one.
        java.lang.reflect.Field f = PoolCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Sends a command through PoolCanvas.sendCommand, as the game's own rules do.
     */
    static void command(int value) throws Exception {
        java.lang.reflect.Method m = PoolCanvas.class.getDeclaredMethod("sendCommand", int.class);
        m.setAccessible(true);
        m.invoke(null, value);
    }
}

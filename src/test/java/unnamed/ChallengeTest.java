package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A challenge from the list: its description, the demo shot, the player's own shot, and back.
 */
public class ChallengeTest {
    @Test
    public void aChallengeSolvedReturnsToTheChallengeList() throws Exception {
        Host.toMainMenu();
        // Down then fire on the main menu opens the challenge list, engine state 17.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(17, GameEngine.state);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 6 && PoolCanvas.command == 35, 60000);
        // The list's first entry plays challengeOrder[0], not layout 0.
        assertEquals(PoolCanvas.challengeOrder[0], PoolCanvas.layoutIndex);
        assertEquals(10, GameEngine.mode);
        Host.press(Host.FIRE);
        // The demo shot pots what the challenge asks, then the description shows again.
        Host.waitFor(() -> PoolCanvas.command == 36, 60000);
        Host.press(Host.FIRE);
        Host.playUntil(3);
        // The player repeats the demo's aim, power and spin.
        java.lang.reflect.Method demo = PoolCanvas.class.getDeclaredMethod("loadDemoShot");
        demo.setAccessible(true);
        demo.invoke(null);
        // Three fires take the loaded shot from aim through spin and power to the stroke, with no
        // key held to change the power.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.command == 16, 60000);
        // Result 2 is the win, as after the #99 code.
        assertEquals(2, PoolCanvas.gameResult);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 4, 60000);
        assertEquals(17, GameEngine.state);
    }
}

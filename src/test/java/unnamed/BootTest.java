/*
 * Boots the game, waits for screen 2, presses fire and checks that the menus reach screen 4 with
 * engine state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void logosGiveWayToTheMainMenuOnAKeyPress() throws Exception {
        Host.start();
        Host.waitFor(() -> PoolCanvas.screen == 2, 60000);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 4, 60000);
        assertEquals(1, GameEngine.state);
    }
}

/*
 * Enters the tour from the main menu in the class setup and checks that its map is loaded. The
 * tests move the map's stage cursor with RIGHT and start a stage with fire. One test wins a match
 * stage with the #99 code and checks the stage state and the prize money. The other checks that a
 * closed stage only shows a message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tour: its story page, the map of stages, a match won for its prize, a closed stage.
 */
public class TourTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.toMainMenu();
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        // The third main-menu entry opens the story page, dialog mode 14, and fire moves on to the
        // map, state 13, whose tiles must be loaded.
        assertEquals(14, GameEngine.mode);
        Host.press(Host.FIRE);
        assertEquals(13, GameEngine.state);
        assertNotNull(GameEngine.tiles);
    }

    @Test
    public void aWonMatchStagePaysItsPrizeAndReturnsToTheMap() throws Exception {
        // RIGHT moves the cursor from stage 0 to stage 1, a match stage that plays on layout 99.
        Host.press(Host.RIGHT);
        assertEquals(1, GameEngine.stage);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 6, 60000);
        assertEquals(2, PoolCanvas.matchType);
        assertEquals(99, PoolCanvas.layoutIndex);
        Host.playUntil(3);
        Host.type("#99");
        // Command 51 follows the win. Fire moves on to the end-of-game menu (command 16), and fire
        // again returns to the map.
        Host.waitFor(() -> PoolCanvas.command == 51, 60000);
        Host.press(Host.FIRE);
        assertEquals(16, PoolCanvas.command);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 4, 60000);
        assertEquals(13, GameEngine.state);
        assertEquals(2, PoolCanvas.stageStates[0][1]);
        assertEquals(PoolCanvas.prizeTable[5], PoolCanvas.prizeMoney);
    }

    @Test
    public void aClosedStageDoesNotStart() throws Exception {
        Host.waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 13, 60000);
        // The cursor is stepped right until it reaches stage 3, whatever stage another test left
        // it on, because JUnit does not fix the order of tests.
        while (GameEngine.stage != 3) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        // A closed stage shows a message, and half a second later the game is still on the menus
        // (screen 4), not in a game.
        assertTrue(PoolCanvas.messageShown != 0);
        Thread.sleep(500);
        assertEquals(4, PoolCanvas.screen);
    }
}

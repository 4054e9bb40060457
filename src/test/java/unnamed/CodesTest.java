/*
 * Tests the typed # codes and the hide and show pause. All tests share the emulator that the class
 * setup boots once, and each test ends with leaveGame so the next one starts from the menus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The typed # codes and the pause when the window is hidden.
 */
public class CodesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.toMainMenu();
    }

    @Test
    public void code99WinsAMatchAgainstTheComputer() throws Exception {
        Host.startGame(0, 0, 0, 99);
        Host.type("#99");
        // The win message, then the end-of-game menu.
        assertEquals(2, PoolCanvas.gameResult);
        assertEquals(0, PoolCanvas.currentPlayer);
        assertEquals(48, GameEngine.dialogArgs[117]);
        Host.waitFor(() -> PoolCanvas.command == 16, 5000);
        Host.leaveGame();
    }

    @Test
    public void code07OnTheMainMenuStartsThatChallengeAsATourStage() throws Exception {
        // This wait is needed because leaveGame only waits for screen 4, not for engine state 1.
        Host.waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 60000);
        Host.type("#07");
        Host.waitFor(() -> PoolCanvas.screen == 6, 60000);
        // The digits 07 select the challenge at challengeOrder[6], because the index counts from
        // zero.
        assertEquals(PoolCanvas.challengeOrder[6], PoolCanvas.layoutIndex);
        assertEquals(2, PoolCanvas.matchType);
        assertEquals(4, PoolCanvas.gameMode);
        Host.leaveGame();
    }

    @Test
    public void hidingAGameBringsItBackInItsMenu() throws Exception {
        Host.startGame(0, 1, 0, 99);
        Host.playUntil(3);
        // Hiding and then showing the canvas while the player aims (command 3) must leave the game
        // in its menu, command 16.
        Host.canvas.hideNotify();
        Host.canvas.showNotify();
        Host.waitFor(() -> PoolCanvas.command == 16, 5000);
        Host.leaveGame();
    }
}

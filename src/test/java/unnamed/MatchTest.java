/*
 * Drives a match through the real key handlers and reads PoolCanvas's private menu fields by
 * reflection, to check each in-game menu entry and the group-choice dialog. Both tests share the
 * emulator that the class setup boots once, and both end by quitting their game through command
 * 17. choose finds an action's slot in menuActions, then steps the engine's selection onto that
 * slot.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A two-player 8-ball match through the menus, its in-game menu and a choice dialog.
 */
public class MatchTest {
    /**
     * Moves the cursor of the in-game menu to the entry whose action is wanted and confirms.
     */
    private static void choose(int action) throws Exception {
        // Only the first menuCount slots of menuActions are read, and each slot holds the action
        // code of one visible entry.
        int[] actions = (int[]) Host.field("menuActions");
        // If an action appears in more than one slot, the last matching slot is the one chosen.
        int index = -1;
        for (int i = 0; i < (Integer) Host.field("menuCount"); i++) {
            if (actions[i] == action) {
                index = i;
            }
        }
        // The engine's selection is read again after each DOWN press, until it equals the slot
        // that was found.
        while (GameEngine.readSelection() != index) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Host.toMainMenu();
    }

    @Test
    public void inGameMenuEntriesDoWhatTheyName() throws Exception {
        Host.waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 60000);
        // This key sequence through the menus is expected to start a game with gameMode 1, as the
        // assertion below checks.
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 6, 60000);
        assertEquals(1, PoolCanvas.gameMode);
        Host.playUntil(3);
        // A shot is played first, so that the restart check below has a game in progress to reset.
        Host.shoot();
        Host.playUntil(3);

        Host.press(Host.SOFT_LEFT);
        assertEquals(16, PoolCanvas.command);
        // Resume, statistics, replay, restart and quit: five entries, menu dialog 3.
        assertArrayEquals(new int[] {0, 1, 4, 2, 5}, Arrays.copyOf((int[]) Host.field("menuActions"), 5));
        assertEquals(3, GameEngine.mode);

        // Action 0 resumes play, and the game goes back to aiming, command 3.
        choose(0);
        assertEquals(3, PoolCanvas.command);

        Host.press(Host.SOFT_LEFT);
        // Action 1 shows the statistics in dialog mode 9. Dialog slot 109 must hold the current
        // player's stats entry, and fire returns to the menu.
        choose(1);
        assertEquals(25, PoolCanvas.command);
        assertEquals(9, GameEngine.mode);
        assertEquals(PoolCanvas.stats[PoolCanvas.currentPlayer], GameEngine.dialogArgs[109]);
        Host.press(Host.FIRE);
        assertEquals(16, PoolCanvas.command);

        // Action 4 opens command 32, and soft-left cancels it back to the menu.
        choose(4);
        assertEquals(32, PoolCanvas.command);
        Host.press(Host.SOFT_LEFT);
        assertEquals(16, PoolCanvas.command);

        // Action 2 restarts the game: command 26, and the stats of both players are back to zero.
        choose(2);
        assertEquals(26, PoolCanvas.command);
        assertEquals(0, PoolCanvas.stats[0] + PoolCanvas.stats[1]);

        Host.playUntil(3);
        Host.press(Host.SOFT_LEFT);
        // Action 5 asks whether to quit (command 17, dialog mode 5), and fire confirms it and
        // returns to the main menu.
        choose(5);
        assertEquals(17, PoolCanvas.command);
        assertEquals(5, GameEngine.mode);
        Host.press(Host.FIRE);
        Host.waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 60000);
    }

    @Test
    public void groupChoiceGivesThePlayerTheChosenGroup() throws Exception {
        Host.waitFor(() -> PoolCanvas.screen == 4 && GameEngine.state == 1, 60000);
        // The match fields are set directly instead of through the menus, with rule set 1.
        GameEngine.matchType = 0;
        GameEngine.gameMode = 1;
        GameEngine.ruleSet = 1;
        GameEngine.startMatch();
        Host.waitFor(() -> PoolCanvas.screen == 6, 60000);
        Host.playUntil(3);
        // Command 27 is sent by reflection to open the group dialog (mode 4) at once.
        Host.command(27);
        assertEquals(4, GameEngine.mode);
        // Choosing the second entry gives the current player group 1 and the opponent group 0. XOR
        // with 1 picks the other of players 0 and 1.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        int[] groups = (int[]) Host.field("playerGroups");
        assertEquals(1, groups[PoolCanvas.currentPlayer]);
        assertEquals(0, groups[PoolCanvas.currentPlayer ^ 1]);
        // Quits the game as leaveGame does, but does not wait for the menus to come back.
        Host.press(Host.SOFT_LEFT);
        Host.command(17);
        Host.press(Host.FIRE);
    }
}

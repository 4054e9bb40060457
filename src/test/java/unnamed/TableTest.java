package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table data: every rule set on every table loads, balls drop into pockets and come back
 * off cushions, and every challenge layout loads and is solved by its demo shot. A hard shot
 * with swerve miscues.
 */
public class TableTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.toMainMenu();
    }

    @Test
    public void everyRuleSetLoadsOnEveryTable() throws Exception {
        // Each of 3 rule sets on each of 4 tables must load 6 pockets.
        for (int ruleSet = 0; ruleSet < 3; ruleSet++) {
            for (int table = 0; table < 4; table++) {
                PoolCanvas.tableType = table;
                Host.startGame(0, 3, ruleSet, 99);
                assertEquals(6, ((Byte) Host.field("pocketCount")).intValue());
                Host.leaveGame();
            }
        }
    }

    /**
     * A practice game's first shot at full power, turned from straight up the table by presses of
     * '1' (an eighth of a turn each); returns the lowest y the cue ball reached and where it
     * stopped.
     */
    private static int[] practiceShot(String turns) throws Exception {
        PoolCanvas.tableType = 0;
        Host.startGame(0, 3, 0, 99);
        Host.playUntil(3);
        // The loop below reads this same array as the shot runs.
        int[][] balls = (int[][]) Host.field("ballData");
        // Positions are 16.16 fixed point: the cue ball waits at y = -100.
        assertEquals(-100 << 16, balls[0][1]);
        Host.type(turns);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.canvas.keyPressed(Host.DOWN);
        Host.waitFor(() -> PoolCanvas.shotPower == 62, 5000);
        Host.canvas.keyReleased(Host.DOWN);
        // Fire is held rather than pressed so the sampling starts as soon as the shot leaves
        // command 5.
        Host.canvas.keyPressed(Host.FIRE);
        int lowest = balls[0][1];
        int last = lowest;
        Host.waitFor(() -> PoolCanvas.command != 5, 5000);
        Host.canvas.keyReleased(Host.FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Sampling stops when the cue ball's slot 21 leaves 1, when the balls stop, or after 30 s;
        // 1 ms steps catch the lowest y near the cushion.
        while (System.currentTimeMillis() < end && balls[0][21] == 1 && (PoolCanvas.command == 10 || PoolCanvas.command == 12 || PoolCanvas.command > 41)) {
            last = balls[0][1];
            lowest = Math.min(lowest, last);
            Thread.sleep(1);
        }
        return new int[] {lowest, last};
    }

    @Test
    public void aBallDropsIntoAPocketAndComesBackOffACushion() throws Exception {
        // Three eighths of a turn: at the corner pocket (-100, -200).
        practiceShot("111");
        Host.waitFor(() -> (Integer) Host.field("shotResult") == 4, 5000);
        Host.leaveGame();

        // Half a turn: straight down at the bottom cushion, y = -194, and back up.
        int[] track = practiceShot("1111");
        // The cushion is at -194, so a low point under -150 and an end at least 40 units higher
        // show the bounce.
        assertTrue(track[0] < (-150 << 16));
        assertTrue(track[1] > track[0] + (40 << 16));
        assertEquals(1, ((int[][]) Host.field("ballData"))[0][21]);
        Host.leaveGame();
    }

    @Test
    public void everyChallengeLayoutLoadsInsideTheCushionsAndItsDemoSolvesIt() throws Exception {
        for (int layout = 0; layout < 15; layout++) {
            PoolCanvas.savedPower = -1;
            Host.startGame(1, 4, 0, layout);
            Host.waitFor(() -> PoolCanvas.command == 35, 60000);
            int[][] balls = (int[][]) Host.field("ballData");
            assertEquals(254, balls[0][17]);
            for (int i = 0; i < 16; i++) {
                if (balls[i][21] == 1) {
                    // Every ball still on the table must lie within ±94 by ±194 units.
                    assertTrue(Math.abs(balls[i][0]) <= 94 << 16 && Math.abs(balls[i][1]) <= 194 << 16);
                }
            }
            Host.press(Host.FIRE);
            // Command 16 is also waited for, so a failing demo reports its layout instead of
            // timing out.
            Host.waitFor(() -> PoolCanvas.command == 36 || PoolCanvas.command == 16, 60000);
            assertEquals("challenge " + layout, 36, PoolCanvas.command);
            Host.leaveGame();
        }
    }

    @Test
    public void aHardShotWithSwerveMiscuesWeakAndOffItsLine() throws Exception {
        PoolCanvas.tableType = 0;
        Host.startGame(0, 3, 0, 99);
        int[][] balls = (int[][]) Host.field("ballData");
        // Power and turn are drawn at random, so a few shots are played.
        for (int shot = 0; shot < 4; shot++) {
            Host.playUntil(3);
            Host.press(Host.FIRE);
            // Held against the top of the spin circle, top spin turns into swerve.
            Host.canvas.keyPressed(Host.UP);
            Host.waitFor(() -> (Integer) Host.field("swerve") != 0, 5000);
            Host.canvas.keyReleased(Host.UP);
            Host.press(Host.FIRE);
            Host.canvas.keyPressed(Host.DOWN);
            Host.waitFor(() -> PoolCanvas.shotPower == 62, 5000);
            Host.canvas.keyReleased(Host.DOWN);
            // - binds before &, so the negated angle wraps into 0..4095: -100 gives 3996.
            int heading = -(Integer) Host.field("aimAngle") & 0xfff;
            Host.canvas.keyPressed(Host.FIRE);
            Host.waitFor(() -> PoolCanvas.command != 5 && PoolCanvas.command != 10, 5000);
            Host.canvas.keyReleased(Host.FIRE);
            // A miscue's power falls between 10 and 25 whatever the full power was.
            assertTrue("power " + PoolCanvas.savedPower, PoolCanvas.savedPower >= 10 && PoolCanvas.savedPower <= 25);
            // Swerve to the right turns the miscue 300 to 555 units to the left.
            int turn = heading - MathUtil.atan2(balls[0][9], balls[0][10]) & 0xfff;
            // 298 to 557 widens 300 to 555 by atan2's 2-unit error.
            assertTrue("turn " + turn, turn >= 298 && turn <= 557);
            // The next shot waits until the balls have stopped.
            Host.waitFor(() -> PoolCanvas.command != 12 && PoolCanvas.command < 42, 30000);
        }
        Host.leaveGame();
    }
}

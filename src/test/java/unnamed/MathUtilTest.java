/*
 * Checks MathUtil's integer square root, its atan2 in units of 4096 to a turn, and its 512-entry
 * sine table. The class setup calls init once to build the tables first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fixed-point rules that aiming, physics and the computer's shots rest on.
 */
public class MathUtilTest {
    @BeforeClass
    public static void tables() {
        MathUtil.init();
    }

    @Test
    public void sqrtIsTheFloorOverTheWholeIntRange() {
        // 2147395600 is 46340 squared, the largest perfect square an int can hold, so 2147395599
        // must give 46339.
        int[] values = {0, 1, 2, 3, 4, 15, 16, 17, 65535, 65536, 1 << 30, Integer.MAX_VALUE, 2147395600, 2147395599};
        for (int v : values) {
            long r = MathUtil.sqrt(v);
            // r is widened to long, so (r + 1) squared cannot overflow for values near
            // Integer.MAX_VALUE.
            assertTrue(v + " gives " + r, r * r <= v && (r + 1) * (r + 1) > v);
        }
    }

    @Test
    public void headingsRunAFullTurnFromUpTheTable() {
        // sin h follows the first argument and cos h the second, 4096 units a turn.
        assertEquals(0, MathUtil.atan2(0, 100));
        assertEquals(1024, MathUtil.atan2(100, 0));
        assertEquals(2048, MathUtil.atan2(0, -100));
        assertEquals(3072, MathUtil.atan2(-100, 0));
        assertEquals(512, MathUtil.atan2(5000, 5000));
        // A negative sine with a positive cosine lies an eighth of a turn short of a full turn:
        // 4096 - 512 = 3584.
        assertEquals(3584, MathUtil.atan2(-77, 77));
        assertEquals(0, MathUtil.atan2(0, 0));
        for (int h = 0; h < 4096; h += 37) {
            double a = h * Math.PI / 2048;
            int got = MathUtil.atan2((int) (Math.sin(a) * 100000), (int) (Math.cos(a) * 100000));
            int diff = Math.abs(got - h);
            // The error is measured the short way round the circle, so 4095 against 0 counts as 1.
            // At most 2 units are allowed.
            assertTrue(h + " gives " + got, Math.min(diff, 4096 - diff) <= 2);
        }
    }

    @Test
    public void sineTableIsAQuarterTurnAheadForCosine() {
        int[] table = MathUtil.loadTable();
        assertEquals(512, table.length);
        assertEquals(0, table[0]);
        // The values are 16.16 fixed point: 65536 means 1.0 at a quarter turn (index 128), so 512
        // steps make a full turn.
        assertEquals(65536, table[128]);
        assertEquals(-65536, table[384]);
        // 0.70711 times 65536 is 46340.95, which rounds to 46341: the sine of an eighth of a turn.
        assertEquals(46341, table[64]);
    }
}

package unnamed;

import com.iplay._3dpool3.Pool3;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Fixed-point maths and resource reading. Angles run 4096 units a turn; sines are 16.16.
 */
public final class MathUtil {
    private static Pool3 midlet;
    private static int[] sineTable;
    /**
     * CRC-32 of each byte value, for the PNG chunk that makeShadow rewrites.
     */
    private static int[] crcTable;

    public MathUtil(Pool3 poolArg) {
        midlet = poolArg;
    }

    /**
     * Builds the sine and CRC tables once, before loadTable hands the sines out.
     */
    public static void init() {
        sineTable = new int[512];
        for (int i = 0; i < 512; i++) {
            // i * PI / 256 is 2 PI i / 512. Adding 0.5 before floor rounds to the nearest value,
            // so entry 128 is exactly 65536.
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 65536 + 0.5);
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // 0xEDB88320 is the reflected polynomial of the CRC-32 that PNG chunks use.
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * 512 entries of sin(2 pi i / 512) in 16.16; cos is the same table 128 entries on.
     */
    public static int[] loadTable() {
        return sineTable;
    }

    /**
     * Floor of the square root, digit by digit, so every int up to 2^31-1 is exact.
     */
    public static int sqrt(int value) {
        int root = 0;
        int bit = 1 << 30;
        // bit starts at the highest power of 4 not above value. For value 0 it ends at 0, and 0 is
        // returned.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                // For example, sqrt(10) gives 3 and sqrt(16) gives 4.
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * The heading h, 0..4095, with sin h proportional to s and cos h to c. The first octant is
     * found by a binary search of the sine table, and the others by symmetry.
     */
    public static int atan2(int s, int c) {
        if (s == 0 && c == 0) {
            return 0;
        }
        // long keeps the absolute value of Integer.MIN_VALUE positive.
        long as = Math.abs((long) s);
        long ac = Math.abs((long) c);
        // The ratio is folded into the first octant, small / large <= 1, and unfolded after the
        // search.
        boolean swap = as > ac;
        long small = swap ? ac : as;
        long large = swap ? as : ac;
        // Largest table step a in 0..64 with tan(a) <= small / large, then linear within it.
        int lo = 0;
        int hi = 64;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            // tan(mid) <= small / large, tested by cross multiplication, with entry mid + 128 as
            // cos(mid). long keeps 65536 times an int from overflowing.
            if ((long) sineTable[mid] * large <= (long) sineTable[mid + 128] * small) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // A table step is 4096 / 512 = 8 heading units, so 64 steps are 512, an eighth of a turn:
        // s == c gives 512.
        int angle = lo * 8;
        if (lo < 64) {
            long below = (long) sineTable[lo + 128] * small - (long) sineTable[lo] * large;
            long above = (long) sineTable[lo + 1] * large - (long) sineTable[lo + 129] * small;
            if (below + above > 0) {
                // below and above are how far the ratio lies past step lo and short of step lo +
                // 1. Their share of the 8 units is added.
                angle += (int) (below * 8 / (below + above));
            }
        }
        if (swap) {
            // Swapping sin and cos mirrors the heading about an eighth turn, giving 1024 - angle.
            angle = 1024 - angle;
        }
        if (c < 0) {
            angle = 2048 - angle;
        }
        if (s < 0) {
            angle = 4096 - angle;
        }
        // The mask turns 4096, from a negative s with angle 0, into 0.
        return angle & 0xfff;
    }

    /**
     * Null when the image cannot be read, so a caller may try again.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The first count bytes of a resource, or null when it is missing or shorter.
     */
    public static byte[] readBytes(String path, int count) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            byte[] data = new byte[count];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The first count signed big-endian shorts of a resource, or null as readBytes.
     */
    public static short[] readShorts(String path, int count) {
        byte[] data = readBytes(path, count * 2);
        if (data == null) {
            return null;
        }
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            // Masking the low byte stops its sign extension. The high byte keeps the sign, so
            // values span -32768..32767.
            values[i] = (short) (data[i * 2] << 8 | data[i * 2 + 1] & 255);
        }
        return values;
    }

    /**
     * The shadow sheet in the cloth's colours: palette paletteIndex of the four in palettes
     * replaces the PNG's PLTE data, whose CRC is then recomputed.
     */
    public static Image makeShadow(byte[] png, byte[] palettes, int length, int paletteIndex) {
        byte[] data = new byte[length];
        System.arraycopy(png, 0, data, 0, length);
        // Chunks start after the 8-byte PNG signature.
        int pos = 8;
        while (pos + 8 <= length) {
            int size = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                // A palette is 12 bytes, four RGB entries, and at most 12 bytes of the chunk's
                // data are replaced.
                System.arraycopy(palettes, paletteIndex * 12, data, pos + 8, Math.min(size, 12));
                int crc = -1;
                // The PNG CRC covers the chunk type and data, not the length field.
                for (int i = pos + 4; i < pos + 8 + size; i++) {
                    crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
                }
                crc = ~crc;
                int at = pos + 8 + size;
                // The CRC is stored big-endian right after the data.
                data[at] = (byte) (crc >>> 24);
                data[at + 1] = (byte) (crc >>> 16);
                data[at + 2] = (byte) (crc >>> 8);
                data[at + 3] = (byte) crc;
                break;
            }
            // Each chunk has 12 bytes besides its data: length, type and CRC. Without a PLTE chunk
            // the image is made from the bytes unchanged.
            pos += size + 12;
        }
        return Image.createImage(data, 0, length);
    }
}

package app.reader;

import java.util.Random;

/**
 * Small static helpers: rectangle overlap, random ranges, HSV colours and freeing memory.
 */
public final class Collision {
    private static final Random random = new Random();

    public static void collect() {
        System.gc();
    }

    // True when the rectangles (x, y, w, h) overlap; touching edges do not count.
    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // A random int in lo..hi; lo when hi is not above lo.
    public static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    // Hue in degrees, saturation and value in percent, to 0xRRGGBB.
    public static int colorFor(int h, int s, int v) {
        h %= 360;
        if (h < 0) {
            h += 360;
        }
        int f = h % 60;
        int max = v * 255 / 100;
        int p = max * (100 - s) / 100;
        int q = max * (6000 - s * f) / 6000;
        int t = max * (6000 - s * (60 - f)) / 6000;
        int r;
        int g;
        int b;
        switch (h / 60) {
            case 0:
                r = max; g = t; b = p;
                break;
            case 1:
                r = q; g = max; b = p;
                break;
            case 2:
                r = p; g = max; b = t;
                break;
            case 3:
                r = p; g = q; b = max;
                break;
            case 4:
                r = t; g = p; b = max;
                break;
            default:
                r = max; g = p; b = q;
                break;
        }
        return r << 16 | g << 8 | b;
    }
}

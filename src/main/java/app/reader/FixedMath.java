package app.reader;

/**
 * Angles in integer arithmetic (CLDC has no Math.atan). Angles are fixed point with 10 fraction
 * bits; 0 points along +x and a quarter turn along +y (screen y down).
 */
public final class FixedMath {
    // pi and pi/2 with 15 fraction bits.
    private static final long PI = 102944;
    private static final long HALF_PI = 51472;

    // The angle of (dx, dy) in radians x1024, in (-pi, pi]; 0 for (0, 0). Within about 0.25 degree.
    public static int atan2(long dy, long dx) {
        long ax = dx < 0 ? -dx : dx;
        long ay = dy < 0 ? -dy : dy;
        long max = ax > ay ? ax : ay;
        if (max == 0) {
            return 0;
        }
        // atan(t) for t = min / max in 0..1: pi/4 t + 0.273 t (1 - t), all with 15 fraction bits.
        long t = ((ax > ay ? ay : ax) << 15) / max;
        long a = (25736 * t + (8946 * t >> 15) * (32768 - t)) >> 15;
        if (ay > ax) {
            a = HALF_PI - a;
        }
        if (dx < 0) {
            a = PI - a;
        }
        // Round to 10 fraction bits, the same way on both sides of zero.
        int r = (int) ((a + 16) >> 5);
        return dy < 0 ? -r : r;
    }

    // Radians x1024 to degrees x1024, rounded to a whole degree: the callers keep only those (>> 10).
    public static int toDegrees(long radians) {
        return (int) ((((radians * 58671) >> 10) + 512) >> 10 << 10);
    }
}

package app.reader;

/**
 * Enemy soldier animation ids in soldadoenemy.ajo, one per direction (0 +y, 1 -y, 2 -x, 3 +x).
 * Direction 3 is drawn mirrored, so its entry repeats entry 2.
 */
public final class Animations {
    public static final byte[] walk = {0, 1, 2, 2};
    public static final byte[] run = {3, 4, 5, 5};
    public static final byte[] aim = {6, 7, 8, 8};
    public static final byte[] shoot = {9, 10, 11, 11};
    public static final byte[] hurt = {12, 13, 14, 14};
    public static final byte[] die = {15, 16, 17, 17};
    // Width and height of a soldier's body.
    public static final int[] vehicleSize = {16, 24};
}

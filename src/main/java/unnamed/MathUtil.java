package unnamed;

import java.util.Random;

public final class MathUtil {

    private static Random random = new Random();

    /** Cosine of an angle in degrees, in fixed point: 0 gives 1 << 20. */
    public static long cosFixed(long degrees) {
        return Math.round(Math.cos(Math.toRadians(degrees)) * (1 << 20));
    }

    /** 0 to n - 1. */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /** (a * b) >> 20 taken from the full 128-bit product, so it cannot overflow on the way. */
    static long multiply(long a, long b) {
        return Math.multiplyHigh(a, b) << 44 | (a * b) >>> 20;
    }
}

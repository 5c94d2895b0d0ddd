import java.util.Random;

// Integer percentages, 24.8 fixed-point numbers, random numbers and interpolation.
final class MathUtil {
    private static final int SHIFT = 8;
    private static final Random random = new Random();

    private MathUtil() {
    }

    // p percent of a
    static int scale(int a, int p) {
        return a * p / 100;
    }

    // a as a percentage of b
    static int toPercent(int a, int b) {
        return b == 0 ? 0 : a * 100 / b;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static long toFixed(int a) {
        return (long) a << SHIFT;
    }

    static int fromFixed(long a) {
        return (int) (a >> SHIFT);
    }

    // milliseconds as fixed-point seconds
    static long timeToFixed(long ms) {
        return (ms << SHIFT) / 1000;
    }

    static long mul(long a, long b) {
        return a * b >> SHIFT;
    }

    static long div(long a, long b) {
        return (a << SHIFT) / b;
    }

    static long sqrt(long a) {
        long n = a << SHIFT;
        if (n <= 0) {
            return 0;
        }
        long x = n;
        long y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    // 0 .. n-1
    static int random(int n) {
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    // a .. b, both included
    static int randomBetween(int a, int b) {
        return a + random(b - a + 1);
    }

    // either a or b
    static int randomRange(int a, int b) {
        return random(2) == 0 ? a : b;
    }

    // base give or take spread percent of it, never under min
    static int randomValue(int base, int spread, int min) {
        int s = scale(base, spread);
        int v = base - s + random(2 * s + 1);
        return v < min ? min : v;
    }

    // the value going from 'from' to 'to' over duration ms since start
    static int interpolate(long now, long start, int from, int to, int duration) {
        if (duration <= 0 || now - start >= duration) {
            return to;
        }
        if (now <= start) {
            return from;
        }
        return from + (int) ((to - from) * (now - start) / duration);
    }

    // the value going from 'from' to 'to' at a fixed-point speed per second since start
    static int moveTowards(int from, int to, int start, int now, long speed) {
        if (now <= start) {
            return from;
        }
        int step = fromFixed(speed * (now - start) / 1000);
        if (step >= abs(to - from)) {
            return to;
        }
        return to > from ? from + step : from - step;
    }
}

package RalriTia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

//
// Small numeric, string and array functions shared by the whole library. Every function has
// one name; the int and double overloads do the same thing.
//
final class ChartUtils
{
    private ChartUtils()
    {
    }

    //
    // True for null or "".
    //
    static boolean isEmpty(String s)
    { return s == null || s.length() == 0; }

    //
    // True for null or a zero length array.
    //
    static boolean isEmpty(int[] a)
    { return a == null || a.length == 0; }

    //
    // lo <= v <= hi
    //
    static boolean inRange(int lo, int v, int hi)
    { return lo <= v && v <= hi; }

    /**
     * A NaN v is never in range, because both comparisons are false.
     */
    static boolean inRange(double lo, double v, double hi)
    { return lo <= v && v <= hi; }

    //
    // v limited to lo..hi.
    //
    static int clamp(int lo, int v, int hi)
    { return (v < lo) ? lo : ((v > hi) ? hi : v); }

    /**
     * A NaN v comes back unchanged, because neither comparison holds.
     */
    static double clamp(double lo, double v, double hi)
    { return (v < lo) ? lo : ((v > hi) ? hi : v); }

    //
    // Nearest integer, halves rounded up (2.5 gives 3, -2.5 gives -2). Returned as a double;
    // callers cast.
    //
    static double round(double v)
    { return Math.floor(v + 0.5); }

    //
    // v rounded to the given number of decimal places.
    //
    static double roundTo(double v, int decimals)
    {
        // For example, roundTo(1.25, 1) is floor(12.5 + 0.5) / 10, which is 1.3.
        double scale = Math.pow(10, decimals);
        return Math.floor(v * scale + 0.5) / scale;
    }

    //
    // Nearest int of a time fraction; same arithmetic as toColor.
    //
    static int roundToInt(double v)
    { return (int)(long)Math.floor(v + 0.5); }

    //
    // Nearest int, converted through long, so that a colour kept in a double at or above 2^31
    // (for example 0x80ff0000) comes back with the same bits.
    //
    static int toColor(double v)
    { return (int)(long)Math.floor(v + 0.5); }

    //
    // Array length, 0 for null.
    //
    static int arrayLength(double[] a)
    { return (a == null) ? 0 : a.length; }

    static int arrayLength(int[] a)
    { return (a == null) ? 0 : a.length; }

    //
    // A copy of a in a new array of length n (cut or padded with 0).
    //
    static int[] resize(int[] a, int n)
    { return Arrays.copyOf(a, n); }

    //
    // Remainder in [0, m) for m > 0, also for negative a. mod(-30, 360) is 330, mod(360, 360) 0.
    //
    static double mod(double a, double m)
    {
        double r = a % m;
        if (r < 0)
            r += m;
        // a tiny negative remainder plus m can round to m itself
        return (r >= m) ? 0 : r;
    }

    /**
     * floorMod takes the sign of m, so mod(-30, 360) is 330.
     */
    static int mod(int a, int m)
    { return Math.floorMod(a, m); }

    //
    // -1, 0 or 1.
    //
    static int sign(double v)
    { return (v > 0) ? 1 : ((v < 0) ? -1 : 0); }

    //
    // Nearest multiple of step; a step of 0 leaves v unchanged.
    //
    static double quantize(double v, double step)
    { return (step == 0) ? v : Math.floor(v / step + 0.5) * step; }

    //
    // The number in a label table tag (the text after "*!"); Chart.NoValue when it is no number.
    //
    static double parseNumber(String s)
    {
        try
        {
            // trim lets padded text such as " 12 " count as a number. Only NumberFormatException
            // is caught, so s must not be null.
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return Chart.NoValue;
        }
    }

    //
    // Square root, 0 for v <= 0.
    //
    static double safeSqrt(double v)
    { return (v <= 0) ? 0 : Math.sqrt(v); }

    //
    // Sine and cosine of an angle in degrees.
    //
    static double sinDeg(double deg)
    { return Math.sin(Math.toRadians(deg)); }

    static double cosDeg(double deg)
    { return Math.cos(Math.toRadians(deg)); }

    //
    // Reverses an array in place.
    //
    static void reverse(int[] a)
    {
        // The loop does not run for arrays of length 0 or 1. The array a must not be null.
        for (int i = 0, j = a.length - 1; i < j; ++i, --j)
        {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    //
    // UTF-8 bytes of s.
    //
    static byte[] toBytes(String s)
    { return s.getBytes(StandardCharsets.UTF_8); }

    //
    // Text of a double in a dump.
    //
    static String formatNumber(double v)
    { return Double.toString(v); }

    //
    // Unsigned lower case hex, padded with zeros to at least the given number of digits, never
    // cut: toHex(0xff, 4) is "00ff", toHex(0x12345678, 6) is "12345678".
    //
    static String toHex(int v, int digits)
    {
        // toHexString treats v as unsigned, so -1 gives "ffffffff".
        StringBuilder s = new StringBuilder(Integer.toHexString(v));
        while (s.length() < digits)
            s.insert(0, '0');
        return s.toString();
    }

    //
    // A growable list of doubles (x, y pairs of a polyline, for example).
    //
    static final class DoubleArrayList
    {
        private double[] data = new double[16];
        private int count = 0;

        DoubleArrayList()
        {
        }

        void add(double v)
        {
            // Doubling keeps add cheap on average. The starting capacity of 16 is never 0, so
            // doubling always grows the array.
            if (count == data.length)
                data = Arrays.copyOf(data, count * 2);
            data[count++] = v;
        }

        double get(int index)
        { return data[index]; }

        int size()
        { return count; }

        /**
         * The array is kept. Old values remain in it but lie past count.
         */
        void clear()
        { count = 0; }

        //
        // Reverses the whole list.
        //
        void reverse()
        { reverseRange(0, count); }

        //
        // Reverses count items starting at from.
        //
        void reverseRange(int from, int count)
        {
            // This count is the range length, not the list size. The range is checked only against
            // the array bounds, not against the items added.
            for (int i = from, j = from + count - 1; i < j; ++i, --j)
            {
                double t = data[i];
                data[i] = data[j];
                data[j] = t;
            }
        }
    }
}

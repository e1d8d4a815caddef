package RalriTia;

/**
 * Rings of a polar (radial) axis: mark rings and zone rings. Angles are in degrees clockwise
 * from 12 o'clock; without angles the ring is a circle.
 */
class RadialAxis
{
    //
    // The corners of a ring of radius r: through the grid angles, or a circle
    //
    private static double[][] ring(int cx, int cy, int r, double[] angles)
    {
        // Without angles the circle is approximated by 72 corners, 5 degrees apart.
        int n = ((angles == null) || (angles.length == 0)) ? 72 : angles.length;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int k = 0; k < n; ++k)
        {
            double angle = Math.toRadians(((angles == null) || (angles.length == 0)) ? k * 5.0 : angles[k]);
            // Clockwise from 12 o'clock with screen y down, so sin gives x and minus cos gives y.
            // Angle 90 gives (cx + r, cy).
            x[k] = cx + r * Math.sin(angle);
            y[k] = cy - r * Math.cos(angle);
        }
        return new double[][] {x, y};
    }

    //
    // A mark ring of radius r
    //
    static void drawMarkRing(DrawArea d, int cx, int cy, int r, double[] angles, int color, int width)
    {
        double[][] p = ring(cx, cy, r, angles);
        int n = p[0].length;
        for (int k = 0; k < n; ++k)
            d.line(p[0][k], p[1][k], p[0][(k + 1) % n], p[1][(k + 1) % n], color, width);
    }

    //
    // A zone ring between the radii r1 and r2
    //
    static void drawZoneRing(DrawArea d, int cx, int cy, int r1, int r2, double[] angles, int color)
    {
        // max and min let r1 and r2 be given in either order.
        double[][] outer = ring(cx, cy, Math.max(r1, r2), angles);
        double[][] inner = ring(cx, cy, Math.min(r1, r2), angles);
        int n = outer[0].length;
        // The outer ring forward, closed, then the inner ring backward, closed: a ring with a hole.
        double[] x = new double[2 * n + 2];
        double[] y = new double[2 * n + 2];
        // k runs to n inclusive, so each ring repeats its first corner and is closed. That is n +
        // 1 points per ring.
        for (int k = 0; k <= n; ++k)
        {
            x[k] = outer[0][k % n];
            y[k] = outer[1][k % n];
            // (n - k) % n walks the inner ring backward from corner 0, around to corner 0 again.
            // Its direction is opposite to the outer ring.
            x[n + 1 + k] = inner[0][(n - k) % n];
            y[n + 1 + k] = inner[1][(n - k) % n];
        }
        d.polygon(x, y, color, color);
    }
}

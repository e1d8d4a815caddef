package RalriTia;

/**
 * A 3D projection: rotation by an elevation and a rotation angle about a center point,
 * perspective, and placement on the screen. Screen y grows downward.
 */
class ay
{
    /**
     * A point or direction in 3D. Every operation returns a new point.
     */
    static class Point3D
    {
        double i, j, k;

        Point3D(double x, double y, double z)
        {
            i = x;
            j = y;
            k = z;
        }

        //
        // This point scaled by s
        //
        Point3D a(double s)
        {
            return new Point3D(i * s, j * s, k * s);
        }

        //
        // This point plus p
        //
        Point3D a(Point3D p)
        {
            return new Point3D(i + p.i, j + p.j, k + p.k);
        }

        //
        // This point plus p scaled by s
        //
        Point3D a(Point3D p, double s)
        {
            return new Point3D(i + p.i * s, j + p.j * s, k + p.k * s);
        }

        //
        // A copy
        //
        Point3D c()
        {
            return new Point3D(i, j, k);
        }
    }

    private double centerX, centerY, centerZ;
    private double cosE, sinE, cosR, sinR;
    private double perspective;

    //
    // elevation and rotation in degrees; perspective is the viewing distance in pixels (0 = none).
    // Points rotate about (cx, cy, cz), which stays at its screen position.
    //
    ay(double elevation, double rotation, double perspective, double cx, double cy, double cz)
    {
        cosE = Math.cos(Math.toRadians(elevation));
        sinE = Math.sin(Math.toRadians(elevation));
        cosR = Math.cos(Math.toRadians(rotation));
        sinR = Math.sin(Math.toRadians(rotation));
        this.perspective = perspective;
        centerX = cx;
        centerY = cy;
        centerZ = cz;
    }

    //
    // Rotation only (for directions)
    //
    Point3D b(Point3D p)
    {
        // Rotate about the vertical axis, then tilt about the horizontal one.
        double x = p.i * cosR + p.k * sinR;
        double z = -p.i * sinR + p.k * cosR;
        double y = p.j * cosE - z * sinE;
        return new Point3D(x, y, p.j * sinE + z * cosE);
    }

    //
    // Full projection of a point, relative to the center
    //
    Point3D a(Point3D p)
    {
        Point3D q = b(new Point3D(p.i - centerX, p.j - centerY, p.k - centerZ));
        if (perspective > 0)
        {
            double s = perspective / Math.max(perspective + q.k, 1);
            return new Point3D(q.i * s, q.j * s, q.k);
        }
        return q;
    }

    //
    // Projected x and y to screen x and y
    //
    double b(double x)
    {
        return centerX + x;
    }

    double c(double y)
    {
        return centerY + y;
    }

    //
    // Line between two projected points
    //
    void a(DrawArea d, Point3D from, Point3D to, int color, int width)
    {
        d.line(b(from.i), c(from.j), b(to.i), c(to.j), color, width);
    }
}

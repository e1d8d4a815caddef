package RalriTia;

/**
 * A 3D projection: rotation by an elevation and a rotation angle about a center point,
 * perspective, and placement on the screen. Screen y grows downward.
 */
class Projection
{
    /**
     * A point or direction in 3D. Every operation returns a new point.
     */
    static class Point3D
    {
        double x, y, z;

        Point3D(double px, double py, double pz)
        {
            x = px;
            y = py;
            z = pz;
        }

        //
        // This point scaled by s
        //
        Point3D scale(double s)
        {
            return new Point3D(x * s, y * s, z * s);
        }

        //
        // This point plus p
        //
        Point3D plus(Point3D p)
        {
            return new Point3D(x + p.x, y + p.y, z + p.z);
        }

        //
        // This point plus p scaled by s
        //
        Point3D plus(Point3D p, double s)
        {
            return new Point3D(x + p.x * s, y + p.y * s, z + p.z * s);
        }

        //
        // A copy
        //
        Point3D copy()
        {
            return new Point3D(x, y, z);
        }
    }

    private double centerX, centerY, centerZ;
    /**
     * Sines and cosines are computed once here, so rotating a point needs no trigonometry.
     */
    private double cosE, sinE, cosR, sinR;
    private double perspective;

    //
    // elevation and rotation in degrees; perspective is the viewing distance in pixels (0 = none).
    // Points rotate about (cx, cy, cz), which stays at its screen position.
    //
    Projection(double elevation, double rotation, double perspective, double cx, double cy, double cz)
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
    Point3D rotate(Point3D p)
    {
        // Rotate about the vertical axis, then tilt about the horizontal one.
        double x = p.x * cosR + p.z * sinR;
        // Depth after turning about the vertical axis. The tilt below reads this z, not p.z, so
        // the two rotations must stay in this order.
        double z = -p.x * sinR + p.z * cosR;
        double y = p.y * cosE - z * sinE;
        return new Point3D(x, y, p.y * sinE + z * cosE);
    }

    //
    // Full projection of a point, relative to the center
    //
    Point3D project(Point3D p)
    {
        Point3D q = rotate(new Point3D(p.x - centerX, p.y - centerY, p.z - centerZ));
        if (perspective > 0)
        {
            // Nearer points (negative z) grow and farther points shrink. With perspective 400 and
            // z 100, s = 400 / 500 = 0.8. The divisor is kept at 1 or more, so a point at or
            // behind the viewer gets s = perspective instead of dividing by zero or flipping sign.
            double s = perspective / Math.max(perspective + q.z, 1);
            // Only x and y are scaled. z passes through unchanged.
            return new Point3D(q.x * s, q.y * s, q.z);
        }
        return q;
    }

    //
    // Projected x and y to screen x and y
    //
    double toScreenX(double x)
    {
        // Projected coordinates are relative to the center, so the center lands at screen x cx.
        return centerX + x;
    }

    double toScreenY(double y)
    {
        // y is not flipped, so the center lands at screen y cy.
        return centerY + y;
    }

    //
    // Line between two projected points
    //
    void drawLine(DrawArea d, Point3D from, Point3D to, int color, int width)
    {
        d.line(toScreenX(from.x), toScreenY(from.y), toScreenX(to.x), toScreenY(to.y), color, width);
    }
}

package RalriTia;

/**
 * A rectangle that grows to include points: the layout bounds of an axis.
 */
class Bounds
{
    //
    // Left, top, right, bottom
    //
    int left, top, right, bottom;
    private boolean empty = true;

    //
    // Grow to include (x, y)
    //
    void include(int x, int y)
    {
        // The first point sets all four edges, because comparing it with the zero defaults would
        // also take in (0, 0).
        if (empty)
        {
            left = right = x;
            top = bottom = y;
            empty = false;
            return;
        }
        left = Math.min(left, x);
        right = Math.max(right, x);
        top = Math.min(top, y);
        bottom = Math.max(bottom, y);
    }
}

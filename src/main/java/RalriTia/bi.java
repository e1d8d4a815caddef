package RalriTia;

/**
 * A rectangle that grows to include points: the layout bounds of an axis.
 */
class bi
{
    //
    // Left, top, right, bottom
    //
    int a, b, c, d;
    private boolean empty = true;

    //
    // Grow to include (x, y)
    //
    void a(int x, int y)
    {
        if (empty)
        {
            a = c = x;
            b = d = y;
            empty = false;
            return;
        }
        a = Math.min(a, x);
        c = Math.max(c, x);
        b = Math.min(b, y);
        d = Math.max(d, y);
    }
}

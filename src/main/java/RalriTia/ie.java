package RalriTia;

/**
 * The record of one tick of an axis: its label, flags, collision priority and drawn label box.
 */
class ie
{
    private String label;
    private int flags;
    private int priority;
    private DrawableTextBox box = null;

    //
    // Flags: 1 = minor tick, 2 = no tick, 4 = no label, 8 = automatic label (may be dropped
    // when labels collide)
    //
    ie(String label, int flags, int priority)
    {
        this.label = label;
        this.flags = flags;
        this.priority = priority;
    }

    boolean a(int flag)
    {
        return (flags & flag) != 0;
    }

    //
    // The label text
    //
    String a()
    {
        return label;
    }

    //
    // The collision priority; the larger survives
    //
    int d()
    {
        return priority;
    }

    //
    // Store the drawn label box (null clears it)
    //
    void a(DrawableTextBox b)
    {
        box = b;
    }

    DrawableTextBox e()
    {
        return box;
    }
}

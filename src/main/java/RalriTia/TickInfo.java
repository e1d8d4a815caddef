package RalriTia;

/**
 * The record of one tick of an axis: its label, flags, collision priority and drawn label box.
 */
class TickInfo
{
    private String label;
    private int flags;
    private int priority;
    private DrawableTextBox box = null;

    //
    // Flags: 1 = minor tick, 2 = no tick, 4 = no label, 8 = automatic label (may be dropped
    // when labels collide)
    //
    TickInfo(String label, int flags, int priority)
    {
        this.label = label;
        this.flags = flags;
        this.priority = priority;
    }

    boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    //
    // The label text
    //
    String getLabel()
    {
        return label;
    }

    //
    // The collision priority; the larger survives
    //
    int getPriority()
    {
        return priority;
    }

    //
    // Store the drawn label box (null clears it)
    //
    void setLabelBox(DrawableTextBox b)
    {
        box = b;
    }

    DrawableTextBox getLabelBox()
    {
        return box;
    }
}

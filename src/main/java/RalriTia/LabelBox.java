package RalriTia;

//
// The box of one scale or data label. The owner positions it (setPos) at the point it computes
// plus the user offset, and resolves an automatic alignment (-1) before drawing it.
//
class LabelBox extends DrawableTextBox
{
    //
    // The user offset added to the computed position
    //
    int offsetX = 0;
    /**
     * With both offsets at 0 the box sits exactly at the computed point.
     */
    int offsetY = 0;

    /**
     * This only records the draw area; layout needs a draw area again to measure.
     */
    LabelBox(DrawArea d)
    {
        super(d);
    }

    //
    // Measures the box, so that getWidth and getHeight are valid before it is positioned.
    //
    void layout(DrawArea d)
    {
        measure(d);
    }
}

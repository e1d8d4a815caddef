package RalriTia;

//
// The title box of an axis. The axis sets its angle automatically (0 or 90 degrees by the side
// the title is on) while the angle is still the "not set" value the axis gives it; an angle the
// user sets wins.
//
class AxisTitleBox extends DrawableTextBox
{
    //
    // The font angle that marks the angle as automatic
    //
    static final double autoAngleMark = 0.000135792468;

    private boolean autoAngle = false;

    AxisTitleBox(DrawArea d)
    {
        super(d);
    }

    public void setFontAngle(double angle, boolean vertical)
    {
        // Only the exact mark value keeps the angle automatic. Any other angle set later turns it
        // off for good.
        autoAngle = (angle == autoAngleMark);
        super.setFontAngle(angle, vertical);
    }

    //
    // Applies the automatic angle, unless the user has set one.
    //
    void applyAutoAngle(double angle)
    {
        if (autoAngle)
            fontAngle = angle;
    }
}

package RalriTia;

/**
 * A line given by one pixel position per point, such as the line of an axis mark.
 */
public abstract class LineObj
{
    //
    // Whether fills against this line use the alternate colors
    //
    boolean useAltColor = false;

    //
    // The pixel position of point i
    //
    abstract double getValue(int i);
}

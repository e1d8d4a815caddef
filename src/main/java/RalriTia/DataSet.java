package RalriTia;

/**
 * A data set of a layer: its values, colors and value axis.
 */
class DataSet
{
    //
    // The values; NoValue marks a gap
    //
    double[] values;

    //
    // The fill or main color; -1 = automatic
    //
    int dataColor;

    //
    // The edge (border line) color
    //
    int edgeColor = Chart.SameAsMainColor;

    //
    // The border line width
    //
    int lineWidth = 1;

    //
    // The value axis of the data set
    //
    Axis yAxis;

    /**
     * data is kept, not copied, so later changes the caller makes to the array show up in the data
     * set.
     */
    DataSet(double[] data, int color, Axis yAxis)
    {
        // A missing array is stored as an empty one, so the layers need no null checks.
        values = (data == null) ? new double[0] : data;
        dataColor = color;
        this.yAxis = yAxis;
    }
}

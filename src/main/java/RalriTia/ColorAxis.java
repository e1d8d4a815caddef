package RalriTia;

/**
 * A color axis: maps z values to colors through levels with a color each, smoothly or in
 * steps.
 */
public class ColorAxis
{
    private double[] levels;
    private int[] colors;
    private boolean smooth;

    //
    // levels ascending; colors[k] is the color at levels[k]
    //
    ColorAxis(double[] levels, int[] colors, boolean smooth)
    {
        this.levels = levels;
        this.colors = colors;
        this.smooth = smooth;
    }

    double[] getLevels()
    {
        return levels;
    }

    boolean isSmooth()
    {
        return smooth;
    }

    //
    // The color of z: the end colors beyond the range; between two levels the lower level's color,
    // or a blend of both when smooth
    //
    int getColor(double z)
    {
        // levels must not be empty, and colors must be at least as long. With a single level,
        // every z gets colors[0].
        int n = levels.length;
        if (z <= levels[0])
            return colors[0];
        if (z >= levels[n - 1])
            return colors[n - 1];
        int k = 0;
        // This loop stops before n - 1, because z < levels[n - 1] at this point.
        while (z >= levels[k + 1])
            ++k;
        if (!smooth)
            return colors[k];
        double f = (z - levels[k]) / (levels[k + 1] - levels[k]);
        int ret = 0;
        // Each of the four bytes is blended on its own, transparency included, so the sign bit of
        // the packed int cannot carry. Halfway between 0x00 and 0xff gives 0x80.
        for (int shift = 0; shift < 32; shift += 8)
        {
            int c0 = (colors[k] >>> shift) & 0xff;
            int c1 = (colors[k + 1] >>> shift) & 0xff;
            ret |= ((int)Math.round(c0 + (c1 - c0) * f)) << shift;
        }
        return ret;
    }
}

package RalriTia;

//
// Polyline clean-up for filled outlines, and the small helpers of image maps and label
// alignment.
//
final class CurveSmoother
{
    private CurveSmoother()
    {
    }

    //
    // Distance of (x, y) from the line through (x0, y0) and (x1, y1); the distance to (x0, y0)
    // when the two points coincide.
    //
    private static double offLine(double x, double y, double x0, double y0, double x1, double y1)
    {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0)
            return Math.sqrt((x - x0) * (x - x0) + (y - y0) * (y - y0));
        // The cross product gives the parallelogram area; dividing by the base length leaves its
        // height.
        return Math.abs((x - x0) * dy - (y - y0) * dx) / len;
    }

    //
    // Smooths points first..last in place: an inner point that lies within tension pixels of
    // the chord between its neighbours is moved onto that chord, which removes rounding jitter.
    // Real corners (further off) and the two end points stay; collinear points stay collinear.
    //
    static void smooth(double[] x, double[] y, int first, int last, double tension)
    {
        // Points are processed left to right on already moved values, so a moved point becomes an
        // end of its right neighbour's chord.
        for (int i = first + 1; i < last; ++i)
        {
            double dx = x[i + 1] - x[i - 1];
            double dy = y[i + 1] - y[i - 1];
            double len2 = dx * dx + dy * dy;
            // Coinciding neighbours give no chord, so the point is left as it is.
            if (len2 == 0 || offLine(x[i], y[i], x[i - 1], y[i - 1], x[i + 1], y[i + 1]) > tension)
                continue;
            // t is the projection onto the chord, 0 at the left neighbour and 1 at the right. It
            // is not clamped, so the point can land beyond either neighbour.
            double t = ((x[i] - x[i - 1]) * dx + (y[i] - y[i - 1]) * dy) / len2;
            x[i] = x[i - 1] + t * dx;
            y[i] = y[i - 1] + t * dy;
        }
    }

    //
    // Reworks points first..last in place into the fewest points that draw the same polyline:
    // repeated points and inner points on the straight line through their neighbours are
    // dropped and the rest moved down. Returns the number of valid points from index 0.
    //
    static int interpolate(double[] x, double[] y, int first, int last)
    {
        // n is the write index. Kept points occupy first..n-1, and n never passes i.
        int n = first;
        for (int i = first; i <= last; ++i)
        {
            // a point equal to the last kept one adds nothing
            if (n > first && x[i] == x[n - 1] && y[i] == y[n - 1])
                continue;
            // drop the last kept point while it lies on the line from its predecessor to this
            // one, between the two
            while (n - 2 >= first && offLine(x[n - 1], y[n - 1], x[n - 2], y[n - 2], x[i], y[i]) < 1e-9
                && (x[n - 1] - x[n - 2]) * (x[i] - x[n - 1]) + (y[n - 1] - y[n - 2]) * (y[i] - y[n - 1]) >= 0)
                --n;
            // Writing at n is allowed because n <= i and x[i], y[i] have already been read.
            x[n] = x[i];
            y[n] = y[i];
            ++n;
        }
        // The count runs from index 0, so when first > 0 the kept points end at n - 1, not at n -
        // first.
        return n;
    }

    //
    // dflt when v is Chart.NoValue (an argument not given).
    //
    static double valueOrDefault(double v, double dflt)
    { return (v == Chart.NoValue) ? dflt : v; }

    //
    // s, or dflt when s is null (an empty string counts as given).
    //
    static String orDefault(String s, String dflt)
    { return (s == null) ? dflt : s; }

    //
    // url with the query appended after '?', or after '&' when url has a query already;
    // null url gives null.
    //
    static String appendQuery(String url, String query)
    {
        if (url == null)
            return null;
        // query is appended as given, without encoding.
        return url + ((url.indexOf('?') == -1) ? '?' : '&') + query;
    }

    //
    // Swaps every x, y pair; null gives null.
    //
    static int[] swapPairs(int[] coords)
    {
        if (coords == null)
            return null;
        int[] ret = new int[coords.length];
        // An odd trailing number is not copied and stays 0 in the result.
        for (int i = 0; i + 1 < coords.length; i += 2)
        {
            ret[i] = coords[i + 1];
            ret[i + 1] = coords[i];
        }
        return ret;
    }

    //
    // Alignment codes (numeric keypad) mirrored top to bottom: 1<->7, 2<->8, 3<->9.
    //
    static int flipVertical(int align)
    {
        // Codes outside 1-9, and the middle row 4-6, come back unchanged.
        if (align >= 1 && align <= 3)
            return align + 6;
        if (align >= 7 && align <= 9)
            return align - 6;
        return align;
    }

    //
    // Mirrored left to right: 1<->3, 4<->6, 7<->9.
    //
    static int flipHorizontal(int align)
    {
        // align % 3 is 1 for the left column (1, 4, 7), 0 for the right (3, 6, 9) and 2 for the
        // centre, which stays.
        if (align >= 1 && align <= 9 && align % 3 != 2)
            return (align % 3 == 1) ? align + 2 : align - 2;
        return align;
    }

    //
    // Mirrored both ways: 1<->9, 2<->8, 3<->7, 4<->6, 5 stays.
    //
    static int flipBoth(int align)
    { return (align >= 1 && align <= 9) ? 10 - align : align; }

    //
    // "x1,y1,x2,y2,..." with every point moved by (dx, dy).
    //
    static String coordsText(int[] coords, int dx, int dy)
    {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < coords.length; ++i)
        {
            if (i > 0)
                ret.append(',');
            // Even indices are x and get dx; odd indices are y and get dy.
            ret.append(coords[i] + ((i % 2 == 0) ? dx : dy));
        }
        return ret.toString();
    }

    //
    // Appends one image map <area>: shape rect for 4 numbers, poly otherwise; no href when url
    // is null; extraAttrs (may be null) is copied into the tag.
    //
    static void appendArea(StringBuffer out, String coords, String url, String extraAttrs)
    {
        // Numbers are counted by commas. A trailing comma adds nothing, because split drops
        // trailing empty strings.
        int numbers = coords.split(",").length;
        // coords, url and extraAttrs go into the tag as given, without escaping.
        out.append("<area shape=\"").append((numbers == 4) ? "rect" : "poly").append("\" coords=\"")
            .append(coords).append('"');
        if (url != null)
            out.append(" href=\"").append(url).append('"');
        if (!ChartUtils.isEmpty(extraAttrs))
            out.append(' ').append(extraAttrs);
        out.append(">\n");
    }

    //
    // Hot spot of an axis stretch from (x1, y1) to (x2, y2): a polygon reaching
    // 5 * (stackIdx + 1) pixels to both sides of the stretch, so that the bands of stacked
    // labels (stackIdx 0, 1, ...) get wider.
    //
    static int[] segmentArea(int x1, int y1, int x2, int y2, int stackIdx)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        // A negative stackIdx counts as 0. half is 5, 10 and 15 for stacks 0, 1 and 2.
        int half = 5 * (Math.max(stackIdx, 0) + 1);
        // a single point gets a square
        if (len == 0)
            return new int[] { x1 - half, y1 - half, x1 + half, y1 + half };
        // the normal of the stretch, half long
        double nx = -dy / len * half;
        double ny = dx / len * half;
        return new int[] {
            (int)ChartUtils.round(x1 + nx), (int)ChartUtils.round(y1 + ny),
            (int)ChartUtils.round(x2 + nx), (int)ChartUtils.round(y2 + ny),
            (int)ChartUtils.round(x2 - nx), (int)ChartUtils.round(y2 - ny),
            (int)ChartUtils.round(x1 - nx), (int)ChartUtils.round(y1 - ny) };
    }
}

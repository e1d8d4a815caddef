package RalriTia;

import java.util.Vector;

//
// A chart made of other charts, each drawn at an offset into one image.
//
public class MultiChart extends BaseChart
{
    //
    // The charts and their offsets
    //
    private Vector charts = new Vector();

    /**
     * Where one added chart sits in this chart's image.
     */
    private static class SubChart
    {
        int x;
        int y;
        BaseChart chart;
    }

    //
    // Adds a chart with its top-left corner at (x, y).
    //
    public void addChart(int x, int y, BaseChart c)
    {
        SubChart s = new SubChart();
        s.x = x;
        s.y = y;
        s.chart = c;
        charts.add(s);
        c.setMultiChart(this);
    }

    /**
     * Compares by identity; a chart added twice is drawn twice, but offset lookups see only its
     * first entry.
     */
    private SubChart find(BaseChart c)
    {
        for (int i = 0; i < charts.size(); ++i)
        {
            SubChart s = (SubChart)charts.get(i);
            if (s.chart == c)
                return s;
        }
        return null;
    }

    //
    // The offset of a chart in the image, including the offset of this chart if it is itself
    // inside a MultiChart. 0 for a chart that was not added.
    //
    int getChartOffsetX(BaseChart c)
    {
        SubChart s = find(c);
        // Offsets nest: a chart at (10, 20) in a MultiChart that is itself placed at (100, 0) gets
        // 110, 20.
        return (s == null) ? 0 : s.x + getAbsOffsetX();
    }

    int getChartOffsetY(BaseChart c)
    {
        SubChart s = find(c);
        return (s == null) ? 0 : s.y + getAbsOffsetY();
    }

    //
    // The charts lay themselves out when they are drawn.
    //
    void layoutElements()
    {
    }

    void layoutContent()
    {
    }

    //
    // Draws each chart and merges it at its offset.
    //
    void drawElements()
    {
        for (int i = 0; i < charts.size(); ++i)
        {
            SubChart s = (SubChart)charts.get(i);
            // Charts are drawn in the order added, so later ones cover earlier ones; this offset
            // is within this chart's own image.
            drawArea.merge(s.chart.makeChart(), s.x, s.y, Chart.TopLeft, 0);
        }
    }

    //
    // The image maps of the charts, shifted by their offsets.
    //
    String buildImageMap(String filename, String queryFormat, String extraAttrs, int offsetX, int offsetY)
    {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < charts.size(); ++i)
        {
            SubChart s = (SubChart)charts.get(i);
            // Each map gets the offset accumulated so far, so areas of nested charts land at their
            // place in the whole image.
            String map = s.chart.buildImageMap(filename, queryFormat, extraAttrs, offsetX + s.x, offsetY + s.y);
            if (map != null)
                ret.append(map);
        }
        return ret.toString();
    }
}

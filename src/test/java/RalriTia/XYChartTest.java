/*
 * Tests XYChart area and HLOC layers by rendering to PNG and reading pixel colours at points
 * converted from item and value with toPixelX and toPixelOnAxis. Other tests check axis ranges,
 * tick info, marks, image maps and SVG text directly. chart() gives every test a fresh chart with
 * the same plot area, so fixed pixels such as x 50 or y 219 mark the axis ends in each test. Tests
 * that read no pixels call makeChart() themselves, so ranges, ticks and label boxes are computed
 * before they are read. Colours are compared with alpha masked off.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.Test;

public class XYChartTest
{
    /**
     * A and B are the fills of the data sets, GAP the gap colour and PLOT the plot background.
     */
    private static final int BG = 0xffffff, PLOT = 0xf0f0f0, A = 0x3366cc, B = 0xcc3333, GAP = 0x33cc33;
    private static final double NV = Chart.NoValue;

    // A 400 x 300 chart whose plot area spans x 50..349, y 20..219, without grid lines
    private static XYChart chart()
    {
        XYChart c = new XYChart(400, 300, BG);
        // With a transparent edge and grid lines, any probe away from the data reads PLOT.
        c.setPlotArea(50, 20, 300, 200, PLOT, Chart.Transparent, Chart.Transparent, Chart.Transparent);
        return c;
    }

    private static BufferedImage png(XYChart c) throws IOException
    {
        return ImageIO.read(new ByteArrayInputStream(c.makeChart(Chart.PNG)));
    }

    // Colour at item x and value v (screen axes swapped for horizontal charts)
    private static int at(BufferedImage img, XYChart c, double item, double v, boolean swapped)
    {
        // The item goes through the x conversion and the value through the y axis; when swapped,
        // px is a vertical position, so the two screen coordinates are exchanged.
        double px = c.toPixelX(item), py = c.toPixelOnAxis(v, c.yAxis());
        return img.getRGB((int)Math.round(swapped ? py : px), (int)Math.round(swapped ? px : py)) & 0xffffff;
    }

    private static int at(BufferedImage img, XYChart c, double item, double v)
    {
        return at(img, c, item, v, false);
    }

    // The most saturated pixel of the three around (x, y), to read thin lines
    private static int strongest(BufferedImage img, int x, int y)
    {
        // bestSat starts at -1, so the first pixel is taken even when it is grey with saturation
        // 0.
        int best = 0, bestSat = -1;
        for (int dx = -1; dx <= 1; ++dx)
        {
            int p = img.getRGB(x + dx, y) & 0xffffff;
            int r = p >> 16, g = (p >> 8) & 0xff, b = p & 0xff;
            // Saturation is the largest channel minus the smallest; white and grey score 0, so a
            // coloured line beats the background beside it.
            int sat = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
            if (sat > bestSat)
            {
                bestSat = sat;
                best = p;
            }
        }
        return best;
    }

    /**
     * Scans an inclusive rectangle; a pixel counts as dark when all three channels are below 0x50,
     * which finds black label text.
     */
    private static boolean hasDarkPixel(BufferedImage img, int x1, int y1, int x2, int y2)
    {
        for (int x = x1; x <= x2; ++x)
            for (int y = y1; y <= y2; ++y)
            {
                int p = img.getRGB(x, y);
                if (((p >> 16) & 0xff) < 0x50 && ((p >> 8) & 0xff) < 0x50 && (p & 0xff) < 0x50)
                    return true;
            }
        return false;
    }

    @Test
    public void singleArea() throws IOException
    {
        XYChart c = chart();
        c.addAreaLayer(new double[] {10, 20, 30, 40}, A);
        BufferedImage img = png(c);
        assertEquals(400, img.getWidth());
        // Item 1.5 lies between the values 20 and 30, so value 10 is inside the area.
        assertEquals(A, at(img, c, 1.5, 10));
        // Between items 0 and 1 the data is 10 and 20, so value 35 lies above the area.
        assertEquals(PLOT, at(img, c, 0.5, 35));
        // (10, 10) is left of and above the plot area, so it shows the chart background.
        assertEquals(BG, img.getRGB(10, 10) & 0xffffff);
    }

    @Test
    public void overlaidAreas() throws IOException
    {
        XYChart c = chart();
        // Type 0 overlays the sets, so both start from zero: A reaches 10 and B reaches 25.
        c.addAreaLayer(new double[][] {{10, 10, 10}, {25, 25, 25}}, new int[] {A, B}, 0);
        BufferedImage img = png(c);
        // Data set 0 is painted over the later ones
        assertEquals(A, at(img, c, 1, 5));
        assertEquals(B, at(img, c, 1, 20));
        assertEquals(PLOT, at(img, c, 1, 28));
    }

    @Test
    public void stackedAreas() throws IOException
    {
        XYChart c = chart();
        // Type 1 stacks B on A: A spans 0 to 10 and B 10 to 30, so the axis ends at 30 and value
        // 25 falls in B.
        c.addAreaLayer(new double[][] {{10, 10, 10}, {20, 20, 20}}, new int[] {A, B}, 1);
        BufferedImage img = png(c);
        assertEquals(30, c.yAxis().getMaxValue(), 0);
        assertEquals(A, at(img, c, 1, 5));
        assertEquals(B, at(img, c, 1, 25));
    }

    @Test
    public void percentageAreas() throws IOException
    {
        XYChart c = chart();
        // Type 4 scales to percentages: item 0 has 1 and 3 out of 4, item 1 has 2 and 6 out of 8,
        // so A spans 0 to 25 % and B 25 to 100 %, giving A at 20 and B at 30 and 97.
        c.addAreaLayer(new double[][] {{1, 2}, {3, 6}}, new int[] {A, B}, 4);
        BufferedImage img = png(c);
        assertEquals(100, c.yAxis().getMaxValue(), 0);
        assertEquals(A, at(img, c, 0.5, 20));
        assertEquals(B, at(img, c, 0.5, 30));
        assertEquals(B, at(img, c, 0.5, 97));
    }

    @Test
    public void depth3D() throws IOException
    {
        XYChart flat = chart(), deep = chart();
        flat.addAreaLayer(new double[] {20, 20, 20, 40}, A);
        deep.addAreaLayer(new double[] {20, 20, 20, 40}, A).set3D(12);
        BufferedImage f = png(flat), d = png(deep);
        // The top face rises above the area toward the back
        int x = (int)deep.toPixelX(1), y = (int)deep.toPixelOnAxis(20, deep.yAxis()) - 6;
        assertEquals(PLOT, f.getRGB(x + 6, y) & 0xffffff);
        assertEquals(A, d.getRGB(x + 6, y) & 0xffffff);
    }

    @Test
    public void gaps() throws IOException
    {
        double[] data = {20, 20, NV, 20, 20};
        XYChart bridged = chart(), open = chart();
        // Item 2 is NoValue; one layer bridges the gap in GAP, the other leaves it transparent.
        bridged.addAreaLayer(data, A).setGapColor(GAP);
        open.addAreaLayer(data, A).setGapColor(Chart.Transparent);
        BufferedImage b = png(bridged), o = png(open);
        assertEquals(A, at(b, bridged, 0.5, 10));
        assertEquals(GAP, at(b, bridged, 2, 10));
        assertEquals(A, at(o, open, 0.5, 10));
        // The open layer draws nothing at the gap, but the data resumes by item 3.5.
        assertEquals(PLOT, at(o, open, 2, 10));
        assertEquals(A, at(o, open, 3.5, 10));
    }

    @Test
    public void dataLabelsAndMinLabelSize() throws IOException
    {
        // Band 0 is about 10 px high, so a minimum label size of 5 lets its label show and 20
        // hides it.
        for (int minSize : new int[] {5, 20})
        {
            XYChart c = chart();
            AreaLayer layer = c.addAreaLayer(new double[][] {{2, 2, 2}, {30, 30, 30}}, new int[] {A, B}, 1);
            layer.setDataLabelStyle("normal", 10, 0x000000);
            layer.setMinLabelSize(minSize);
            BufferedImage img = png(c);
            int x = (int)c.toPixelX(1);
            // The labels hang below the top of their bands: band 0 is about 10 px high
            int top0 = (int)c.toPixelOnAxis(2, c.yAxis()), top1 = (int)c.toPixelOnAxis(32, c.yAxis());
            // Band 1 is 30 units high, so its label shows at both sizes, within 14 px below its
            // top at 32.
            assertTrue(hasDarkPixel(img, x - 10, top1 + 1, x + 10, top1 + 14));
            // The search stops at y 217, just above the plot bottom at 219.
            assertEquals(minSize == 5, hasDarkPixel(img, x - 10, top0 + 1, x + 10, 217));
        }
    }

    @Test
    public void swappedArea() throws IOException
    {
        XYChart c = chart();
        c.swapXY(true);
        c.addAreaLayer(new double[] {10, 20, 30, 40}, A);
        BufferedImage img = png(c);
        // Items run upward, values to the right
        assertTrue(c.toPixelX(3) < c.toPixelX(0));
        assertEquals(A, at(img, c, 2.9, 35, true));
        assertEquals(PLOT, at(img, c, 0.1, 35, true));
        assertEquals(A, at(img, c, 0.5, 5, true));
    }

    @Test
    public void hlocColorMethods() throws IOException
    {
        double[] high = {50, 50, 50}, low = {10, 10, 10}, open = {20, 40, 35}, close = {40, 20, 30};
        // Method 1 compares open with close, method 2 close with the previous close
        int[][] expected = {{0x0000ff, 0x0000ff, 0x0000ff}, {0x00ff00, 0xff0000, 0xff0000}, {0x00ff00, 0xff0000, 0x00ff00}};
        for (int method = 0; method < 3; ++method)
        {
            XYChart c = chart();
            c.addHLOCLayer(high, low, open, close, 0x0000ff).setColorMethod(method, 0x00ff00, 0xff0000);
            BufferedImage img = png(c);
            for (int i = 0; i < 3; ++i)
            {
                // Value 45 lies between every open or close (at most 40) and the high of 50, so
                // only the vertical high-low bar is there.
                int p = strongest(img, (int)Math.round(c.toPixelX(i)), (int)c.toPixelOnAxis(45, c.yAxis()));
                int r = p >> 16, g = (p >> 8) & 0xff, b = p & 0xff;
                // The dominant channel decides the colour, which tolerates antialiased edges.
                int seen = (b > r && b > g) ? 0x0000ff : (g > r) ? 0x00ff00 : 0xff0000;
                assertEquals("method " + method + " item " + i, expected[method][i], seen);
            }
        }
    }

    @Test
    public void hlocDataLabelsAboveTheHigh() throws IOException
    {
        for (boolean labelled : new boolean[] {false, true})
        {
            XYChart c = chart();
            // Item 1's high of 100 raises the axis, which leaves room above item 0's high of 30
            // for its labels.
            HLOCLayer layer = c.addHLOCLayer(new double[] {30, 100}, new double[] {10, 10}, new double[] {15, 15},
                new double[] {25, 25}, 0x0000ff);
            if (labelled)
                layer.setDataLabelStyle("normal", 10, 0x000000);
            BufferedImage img = png(c);
            int x = (int)Math.round(c.toPixelX(0)), top = (int)c.toPixelOnAxis(30, c.yAxis());
            // four lines (open, high, low, close) stand above the high; without a style, none
            assertEquals(labelled, hasDarkPixel(img, x - 10, top - 50, x + 10, top - 40));
            assertEquals(labelled, hasDarkPixel(img, x - 10, top - 12, x + 10, top - 2));
            assertFalse(hasDarkPixel(img, x - 10, top - 100, x + 10, top - 60));
        }
    }

    @Test
    public void marksAndZones() throws IOException
    {
        XYChart c = chart();
        c.addAreaLayer(new double[] {10, 40, 10}, A);
        Mark top = c.yAxis().addMark(20, 0xff0000, "limit");
        top.setValue(25);
        top.setMarkColor(0x0000ff);
        top.setLineWidth(3);
        Mark behind = c.yAxis().addMark(15, 0xff0000);
        // This mark is drawn beneath the area, so the area hides it at item 1 but not at item 0.1,
        // where the area is still below 15.
        behind.setDrawOnTop(false);
        behind.setLineWidth(3);
        Mark side = c.yAxis().addMark(5, 0xff0000, "side");
        side.setAlignment(6);
        // The yellow zone at 30 to 35 shows only where the area does not reach.
        c.yAxis().addZone(30, 35, 0xffff00);
        BufferedImage img = png(c);
        // The moved mark, now at 25 with a blue line, shows over the area at item 1.
        assertEquals(0x0000ff, at(img, c, 1, 25));
        assertEquals(A, at(img, c, 1, 15));
        assertEquals(0xff0000, at(img, c, 0.1, 15));
        assertEquals(0xffff00, at(img, c, 0.1, 32));
        assertEquals(A, at(img, c, 1, 32));
        // The mark line is measured from the top of the plot area
        assertEquals(c.toPixelOnAxis(25, c.yAxis()) - 20, top.getLine().getValue(0), 0.5);
        // A centred label sits beside the axis, an aligned one inside the plot area
        String[] box = top.getImageCoor(0, 0).split(",");
        // The third box coordinate is the right edge, which ends left of the plot area at x 50.
        assertTrue(Integer.parseInt(box[2]) < 50);
        assertTrue(Integer.parseInt(side.getImageCoor(0, 0).split(",")[0]) >= 50);
        top.setValue(1000);
        // A value outside the axis leaves the mark with an empty box.
        assertEquals("0,0,0,0", top.getImageCoor(0, 0));
    }

    @Test
    public void imageMaps()
    {
        XYChart area = chart();
        area.addAreaLayer(new double[] {10, 20, 30}, A);
        String map = area.getHTMLImageMap("x.html");
        // Splitting on "<area" and subtracting one counts the areas: one for each of the three
        // items.
        assertEquals(3, map.split("<area").length - 1);
        assertTrue(map.contains("shape=\"poly\""));
        assertTrue(map.contains("x.html?x=1&xLabel=1&dataSet=0&value=20"));
        // A custom query replaces the default parameters; item 2 gives v=30.
        assertTrue(area.getHTMLImageMap("x.html", "v={value}").contains("href=\"x.html?v=30\""));
        assertNull(area.getHTMLImageMap("{disable}"));

        XYChart hloc = chart();
        // Two HLOC items give two rectangles, and the second item's high, low, open and close
        // appear in its link.
        hloc.addHLOCLayer(new double[] {50, 60}, new double[] {10, 15}, new double[] {20, 25}, new double[] {40, 30}, -1);
        map = hloc.getHTMLImageMap("d.html");
        assertEquals(2, map.split("<area").length - 1);
        assertTrue(map.contains("shape=\"rect\""));
        assertTrue(map.contains("d.html?x=1&xLabel=1&high=60&low=15&open=25&close=30"));
    }

    @Test
    public void svgOutput()
    {
        XYChart c = chart();
        c.addAreaLayer(new double[] {10, 20, 30}, A);
        String svg = new String(c.makeChart(Chart.SVG));
        assertTrue(svg.startsWith("<?xml"));
        // The area is one polygon in its fill colour, starting at the first item
        assertTrue(svg.matches("(?s).*<svg.*<polygon points=\"50,\\d+ [^>]*fill=\"#3366cc\".*"));
    }

    @Test
    public void stackingAndPercentageSums()
    {
        XYChart c = chart();
        // Running signed sums give 5 then -5 at item 0 and -3 then 1 at item 1, so the range is -5
        // to 5.
        AreaLayer stacked = c.addAreaLayer(new double[][] {{5, -3}, {-10, 4}}, null, 1);
        AreaLayer percent = c.addAreaLayer(new double[][] {{20, 1}, {-30, 1}, {50, 2}}, null, 4);
        c.makeChart();
        // Running signed sums: 5, -5 and -3, 1
        assertArrayEquals(new double[] {-5, 5}, stacked.valueRange(), 0);
        assertArrayEquals(new double[] {0, 100}, percent.valueRange(), 0);
        // The 100 % level sums magnitudes; negativeMagnitudeSum sums the negative part
        assertEquals(100, percent.magnitudeSum(0, 3, 0), 0);
        assertEquals(30, percent.negativeMagnitudeSum(0, 3, 0), 0);
        assertEquals(0, percent.negativeMagnitudeSum(0, 3, 1), 0);
        // A position past the stored data yields NoValue.
        assertEquals(NV, percent.getItemValue(0, 5), 0);
        assertEquals(-50, c.yAxis().getMinValue(), 0);
        assertEquals(100, c.yAxis().getMaxValue(), 0);
    }

    @Test
    public void axisScaling()
    {
        XYChart c = chart();
        c.addAreaLayer(new double[] {-15, 37}, A);
        c.makeChart();
        Axis y = c.yAxis();
        // The data -15 to 37 is widened outward to the tick values -20 and 40.
        assertEquals(-20, y.getMinValue(), 0);
        assertEquals(40, y.getMaxValue(), 0);
        assertEquals("20", y.getTickInfo(20).getLabel());
        assertTrue(y.getTickInfo(20).hasFlag(8) && !y.getTickInfo(20).hasFlag(1));
        assertTrue(y.getTickInfo(25).hasFlag(1) && y.getTickInfo(25).hasFlag(4));
        assertTrue(y.getTickInfo(0).getPriority() > y.getTickInfo(20).getPriority());
        // The x axis holds the items; box layers get half an item more on each side
        assertEquals(0, c.xAxis().getMinValue(), 0);
        assertEquals(1, c.xAxis().getMaxValue(), 0);
        XYChart h = chart();
        h.addHLOCLayer(new double[] {5, 5, 5}, new double[] {5, 5, 5}, null, null, -1);
        h.makeChart();
        assertEquals(-0.5, h.xAxis().getMinValue(), 0);
        assertEquals(2.5, h.xAxis().getMaxValue(), 0);
        // A constant range is widened
        assertTrue(h.yAxis().getMinValue() < 5 && h.yAxis().getMaxValue() > 5);
    }

    @Test
    public void valueToPixel()
    {
        for (boolean swap : new boolean[] {false, true})
        {
            XYChart c = chart();
            c.swapXY(swap);
            c.addAreaLayer(new double[] {0, 10, 20, 30, 40}, A);
            c.makeChart();
            // Items run right (up when swapped), values up (right when swapped)
            assertEquals(swap ? 219 : 50, c.toPixelX(0), 0);
            assertEquals(swap ? 20 : 349, c.toPixelX(4), 0);
            assertEquals(swap ? 50 : 219, c.toPixelOnAxis(0, c.yAxis()), 0);
            assertEquals(swap ? 349 : 20, c.toPixelOnAxis(40, c.yAxis()), 0);
            // Converting a value to an offset and back must return the same value.
            assertEquals(30, c.yAxis().getValueAt(c.yAxis().getOffset(30)), 1e-9);
            assertEquals(swap, c.xAxis().isInverted());
            assertEquals(swap ? 2 : 4, c.yAxis().getDirection());
        }
    }

    @Test
    public void labelCollisions()
    {
        XYChart c = chart();
        // Eleven zero items give ticks at 0 to 10, and the centred "MARK" label sits at tick 4.
        c.addAreaLayer(new double[11], A);
        c.xAxis().addMark(4, 0xff0000, "MARK");
        c.makeChart();
        // A centred mark label suppresses the tick label under it
        assertNull(c.xAxis().getTickInfo(4).getLabelBox());
        assertNotNull(c.xAxis().getTickInfo(6).getLabelBox());

        XYChart big = chart();
        big.addAreaLayer(new double[41], A);
        // A font size of 100 forces the labels to collide, so some must be dropped.
        big.xAxis().renderer.getLabelBox().setFontSize(100);
        big.makeChart();
        double[] ticks = big.xAxis().getTicks();
        // lastRight starts at Integer.MIN_VALUE, so the first kept label always passes.
        int kept = 0, lastRight = Integer.MIN_VALUE;
        for (int i = 0; i < ticks.length; ++i)
        {
            DrawableTextBox b = big.xAxis().getTickInfo(ticks[i]).getLabelBox();
            if (b == null)
                continue;
            ++kept;
            // Each kept box may start one column before the previous right edge, so neighbours
            // share at most two pixel columns.
            assertTrue(b.getLeftX() + 1 >= lastRight);
            lastRight = b.getLeftX() + b.getWidth() - 1;
        }
        // Some labels are dropped but not all of them, and the label at the first tick is kept.
        assertTrue(kept > 0 && kept < ticks.length);
        assertNotNull(big.xAxis().getTickInfo(0).getLabelBox());
    }
}

package RalriTia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Expected pixels follow from the meter geometry set up in angular() and horizontal(). Changing
 * those sizes moves every expected coordinate.
 */
public class MeterTest
{
    private static final int BG = 0xffffff;
    private static final double[] STOPS = { 0, 0x00ff00, 100, 0xff0000 };

    private static BufferedImage png(BaseChart c) throws IOException
    {
        byte[] b = c.makeChart(Chart.PNG);
        // ImageIO.read returns null for data it cannot decode, so the format is checked first.
        assertEquals("PNG", new String(b, 1, 3, "ISO-8859-1"));
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    private static int rgb(BufferedImage img, double x, double y)
    {
        // The mask drops alpha, so all comparisons use 0xRRGGBB values.
        return img.getRGB((int)Math.round(x), (int)Math.round(y)) & 0xffffff;
    }

    // Colour at an angle (degrees clockwise from 12 o'clock) and distance r from (cx, cy)
    private static int polar(BufferedImage img, int cx, int cy, double angle, double r)
    {
        double a = Math.toRadians(angle);
        // Image y grows downward, hence the minus. For example, angle 90 and r 157.5 about (180,
        // 180) read the pixel (338, 180) after rounding.
        return rgb(img, cx + r * Math.sin(a), cy - r * Math.cos(a));
    }

    // Each channel within 40 of the expected colour
    private static boolean near(int p, int expected)
    {
        return ChartCoreTest.near(p, expected, 40);
    }

    /**
     * These are only correct on the alpha-free values that rgb returns.
     */
    private static int red(int p) { return p >> 16; }
    private static int green(int p) { return (p >> 8) & 0xff; }
    private static int blue(int p) { return p & 0xff; }

    private static boolean hasDarkPixel(BufferedImage img, int x1, int y1, int x2, int y2)
    {
        for (int y = y1; y <= y2; ++y)
            for (int x = x1; x <= x2; ++x)
            {
                int p = rgb(img, x, y);
                // All three channels must be below 0xa0 to count as dark. Light greys such as
                // 0xe0e0e0 and saturated fills do not count.
                if ((red(p) < 0xa0) && (green(p) < 0xa0) && (blue(p) < 0xa0))
                    return true;
            }
        return false;
    }

    // The x,y pairs of the <area> tags of an image map, one set of "x,y" strings per area
    private static Set<String>[] areas(String map)
    {
        Matcher m = Pattern.compile("coords=\"([^\"]*)\"").matcher(map);
        java.util.List<Set<String>> ret = new java.util.ArrayList<>();
        while (m.find())
        {
            String[] n = m.group(1).split(",");
            Set<String> pts = new HashSet<>();
            // A trailing odd number is dropped. Each pair goes into a set, so point order and
            // repeated points are lost.
            for (int i = 0; i + 1 < n.length; i += 2)
                pts.add(n[i] + "," + n[i + 1]);
            ret.add(pts);
        }
        // Java cannot create a generic array, so this is an unchecked conversion.
        return ret.toArray(new Set[0]);
    }

    // A 360 x 360 angular meter of radius 100 centred at (180, 180), from -135 to 135 degrees
    private static AngularMeter angular(int bg)
    {
        AngularMeter m = new AngularMeter(360, 360, bg);
        // The 270 degrees span values 0..100, so value v sits at -135 + 2.7v degrees: 30 is at
        // -54, 50 at 0 and 75 at 67.5.
        m.setMeter(180, 180, 100, -135, 135);
        return m;
    }

    @Test
    public void angularMeter() throws IOException
    {
        AngularMeter m = angular(BG);
        m.setScale(0, 100, 10, 5, 1);
        m.addScaleBackground(165, 0xe0e0e0);
        m.addRing(160, 155, 0x404040);
        m.addRingSector(150, 145, -135, 0, 0x00a000);
        m.addZone(80, 100, 60, 90, 0xff0000);
        m.addColorScale(new double[] { 0, 0x00ff00, 50, 0xffff00, 100, 0xff0000 });
        m.setCap(12, 0x808000);
        m.addPointer(30, 0x0000ff, -1);
        m.addPointer2(60, 0xff00ff, -1, 3);
        m.addPointer2(45, 0x00c0c0, -1, 2, 0, 0.8);
        BufferedImage img = png(m);

        // pointers along their angles (value 30 at -54, 60 at 27, 45 at -13.5 degrees)
        assertTrue(near(polar(img, 180, 180, -54, 55), 0x0000ff));
        assertTrue(near(polar(img, 180, 180, 27, 50), 0xff00ff));
        assertTrue(near(polar(img, 180, 180, -13.5, 40), 0x00c0c0));
        // the 0.8 length scale ends the third pointer before the scale
        assertTrue(near(polar(img, 180, 180, -13.5, 92), 0xe0e0e0));
        // the cap at the centre, over the pointers
        assertTrue(near(rgb(img, 180, 180), 0x808000));
        // the zone covers 80..100 (81..135 degrees) between radius 60 and 90
        assertTrue(near(polar(img, 180, 180, 108, 75), 0xff0000));
        // Value 70 (54 degrees) lies outside the zone, so the scale background shows there.
        assertTrue(near(polar(img, 180, 180, 54, 75), 0xe0e0e0));
        // colour scale in the band radius..radius + tick length: value 25 is between green and yellow
        int p = polar(img, 180, 180, -67.5, 108);
        assertTrue(green(p) > 0xc0 && blue(p) < 0x60 && red(p) > 0x40 && red(p) < 0xc0);
        // ring all round, sector only on its angles, scale background only on the meter's angles
        assertTrue(near(polar(img, 180, 180, 90, 157.5), 0x404040));
        // -90 degrees lies within the sector's -135..0. At 90 degrees, on the next line, the scale
        // background shows instead.
        assertTrue(near(polar(img, 180, 180, -90, 147.5), 0x00a000));
        assertTrue(near(polar(img, 180, 180, 90, 147.5), 0xe0e0e0));
        assertTrue(near(polar(img, 180, 180, 0, 163), 0xe0e0e0));
        // 180 degrees, at 6 o'clock, lies outside the -135..135 span, so only the chart background
        // shows.
        assertTrue(near(polar(img, 180, 180, 180, 163), BG));
    }

    @Test
    public void relativeGradients() throws IOException
    {
        AngularMeter m = angular(BG);
        // Gradient position 0 is the centre and 1 is the radius. Radius 12 stays near white and
        // radius 90 is near blue.
        m.addScaleBackground(100, m.relativeRadialGradient(new double[] { 0, 0xffffff, 1, 0x0000ff }), 0, -1,
            100, 0, 360);
        BufferedImage img = png(m);
        assertTrue(red(polar(img, 180, 180, 90, 12)) > 0xd0);
        int outer = polar(img, 180, 180, 90, 90);
        assertTrue(red(outer) < 0x60 && blue(outer) > 0xc0);

        m = angular(BG);
        // At 90 degrees the gradient runs left to right. x 100 is 80 pixels left of the centre
        // (red), and x 260 is 80 pixels right (blue).
        m.addScaleBackground(100, m.relativeLinearGradient(new double[] { -1, 0xff0000, 1, 0x0000ff }, 90), 0, -1,
            100, 0, 360);
        img = png(m);
        assertTrue(red(rgb(img, 100, 180)) > 0xc0 && blue(rgb(img, 100, 180)) < 0x60);
        assertTrue(blue(rgb(img, 260, 180)) > 0xc0 && red(rgb(img, 260, 180)) < 0x60);
    }

    // A horizontal meter x 30..280, y 40..60 with labels and pointer below, ticks and axis hidden
    private static LinearMeter horizontal(boolean labelsInside, boolean reversed)
    {
        LinearMeter m = new LinearMeter(320, 110, BG);
        // A length of 250 over the 0..100 scale gives 2.5 pixels per unit, starting at x 30.
        m.setMeter(30, 40, 250, 20, Chart.Bottom, reversed);
        m.setScale(0, 100, 10);
        m.setMeterColors(Chart.Transparent, 0x000000, Chart.Transparent);
        m.setLabelPos(labelsInside, 0);
        return m;
    }

    @Test
    public void horizontalLinearMeter() throws IOException
    {
        LinearMeter m = horizontal(false, false);
        m.setRail(0x888888, 3, 6);
        m.addZone(0, 50, 0x99ff99);
        m.addZone(50, 100, 0xff9999, "HOT");
        m.addPointer(30, 0x0000ff, -1);
        BufferedImage img = png(m);
        // x = 30 + 2.5 * value; the pointer runs from the rail (y 34) down into the meter
        assertTrue(near(rgb(img, 67, 50), 0x99ff99));
        assertTrue(near(rgb(img, 267, 44), 0xff9999));
        assertTrue(near(rgb(img, 105, 45), 0x0000ff));
        assertTrue(near(rgb(img, 40, 34), 0x888888));
        // labels outside: below the meter under "40" (x 130), none inside it
        assertTrue(hasDarkPixel(img, 122, 61, 138, 80));
        // x 122..138 surrounds x 130, the "40" label. y 61..80 is below the meter and y 42..58 is
        // inside it.
        assertFalse(hasDarkPixel(img, 122, 42, 138, 58));

        img = png(horizontal(true, false));
        assertTrue(hasDarkPixel(img, 122, 42, 138, 59));
        assertFalse(hasDarkPixel(img, 122, 62, 138, 80));
    }

    @Test
    public void verticalReversedLinearMeter() throws IOException
    {
        // reversed vertical: value 0 at the top (y 20), y = 20 + 2.5 * value; x 60..80
        LinearMeter m = new LinearMeter(140, 300, BG);
        m.setMeter(60, 20, 20, 250, Chart.Left, true);
        m.setScale(0, 100, 20);
        m.addBar(0, 50, 0x00aa00, Chart.barLighting(), 6);
        m.addColorScale(STOPS, 88, 6);
        m.addPointer(90, 0x0000ff, -1);
        BufferedImage img = png(m);
        // y 100 is value 32, inside the 0..50 bar that covers y 20..145.
        int bar = rgb(img, 70, 100);
        assertTrue(green(bar) > red(bar) + 60 && green(bar) > blue(bar) + 60);
        // the lighting shades the bar from its start (light) to its end (dark)
        assertTrue(green(rgb(img, 70, 30)) > green(rgb(img, 70, 135)) + 40);
        // rounded corners at the far end of the bar
        assertTrue(green(rgb(img, 70, 140)) > 0x60);
        // y 145 is the bar's end at value 50. Its rounded corner leaves the left-edge pixel as
        // background.
        assertTrue(near(rgb(img, 60, 145), BG));
        // y 200 is value 72, beyond the bar.
        assertTrue(near(rgb(img, 70, 200), BG));
        // the colour scale runs green to red down the band x 88..94
        assertTrue(green(rgb(img, 91, 45)) > red(rgb(img, 91, 45)));
        assertTrue(red(rgb(img, 91, 245)) > green(rgb(img, 91, 245)));
        assertTrue(near(rgb(img, 75, 245), 0x0000ff));
    }

    @Test
    public void svgOutputAndImageMaps() throws IOException
    {
        AngularMeter a = angular(BG);
        a.setScale(0, 100, 10);
        a.setCap2(0xc00000, 0x0000ff);
        a.addPointer2(50, 0xff0000, -1, 2);
        assertTrue(near(rgb(png(a), 180, 180), 0x0000ff));
        // {value} in the extra attributes becomes the pointer's value, and the URL gets value=50
        // added as its query.
        String map = a.getHTMLImageMap("meter.html", null, "title='{value}'");
        assertTrue(map, map.contains("<area shape=\"poly\"") && map.contains("href=\"meter.html?value=50\"")
            && map.contains("title='50'"));
        // the tip of the pointer at value 50 (12 o'clock)
        assertTrue(areas(map)[0].contains("180,80"));

        // the map draws the chart when it is not drawn yet
        LinearMeter l = horizontal(false, false);
        l.addZone(0, 100, 0x99ff99);
        l.addPointer(30, 0xff0000, -1);
        l.addPointer(60, 0x00ff00, -1);
        // The map is asked for before makeChart. Each pointer gives one area and the zone gives
        // none.
        assertEquals(2, areas(l.getHTMLImageMap("m.html")).length);
        // the same drawings as SVG: zone and pointers, pointer and cap
        String svg = new String(l.makeChart(Chart.SVG), "UTF-8");
        assertTrue(svg.startsWith("<?xml") && svg.contains("fill=\"#99ff99\"") && svg.contains("fill=\"#ff0000\"")
            && svg.contains("fill=\"#00ff00\""));
        svg = new String(a.makeChart(Chart.SVG), "UTF-8");
        assertTrue(svg.contains("fill=\"#ff0000\"") && svg.contains("fill=\"#0000ff\""));
    }

    @Test
    public void valueToAngleAndPixelWithReversedScales() throws IOException
    {
        // value 25 on a reversed scale, or on reversed angles, points where 75 points normally
        AngularMeter[] meters = { angular(BG), angular(BG), angular(BG) };
        meters[0].setScale(0, 100, 10);
        meters[0].addPointer2(75, 0xff0000, -1, 2);
        meters[1].setScale(100, 0, 10);
        meters[1].addPointer2(25, 0xff0000, -1, 2);
        meters[2].setMeter(180, 180, 100, 135, -135);
        meters[2].setScale(0, 100, 10);
        meters[2].addPointer2(25, 0xff0000, -1, 2);
        for (AngularMeter m : meters)
        {
            // 67.5 degrees: (180 + 100 sin, 180 - 100 cos)
            BufferedImage img = png(m);
            // sin 67.5 × 100 = 92.4 and cos 67.5 × 100 = 38.3, giving (272, 142) after rounding.
            assertTrue(areas(m.getHTMLImageMap("")).length == 1 && areas(m.getHTMLImageMap(""))[0].contains("272,142"));
            assertTrue(near(polar(img, 180, 180, 67.5, 60), 0xff0000));
        }

        // linear: pointer tips at value 30 (rail gap 6 + 0.75 of the thickness from the rail)
        Object[][] cases = { { horizontal(false, false), "105,55" }, { horizontal(false, true), "205,55" },
            { new LinearMeter(140, 300), "55,195" }, { new LinearMeter(140, 300), "55,95" } };
        ((LinearMeter)cases[2][0]).setMeter(50, 20, 20, 250);
        ((LinearMeter)cases[3][0]).setMeter(50, 20, 20, 250, Chart.Left, true);
        // Horizontal meters put value 30 at x = 30 + 2.5 × 30 = 105, or 30 + 2.5 × 70 = 205 when
        // reversed. Vertical meters put it at y = 270 − 75 = 195, or 20 + 75 = 95 when reversed.
        for (Object[] c : cases)
        {
            LinearMeter m = (LinearMeter)c[0];
            m.addPointer(30, 0xff0000, -1);
            m.makeChart(Chart.PNG);
            assertTrue(areas(m.getHTMLImageMap(null))[0].contains(c[1]));
        }
    }

    @Test
    public void tickPlacement() throws IOException
    {
        // ticks hang from y 40 into the meter; x = 30 + 2 * value
        LinearMeter m = new LinearMeter(260, 100, BG);
        m.setMeter(30, 40, 200, 20, Chart.Top);
        m.setScale(0, 100, 20, 10, 5);
        // The empty range is ignored, so the 0..100 scale set just before stays.
        m.setScale(50, 50, 1);  // an empty range is ignored
        m.setTickLength(-20, -10, -5);
        BufferedImage img = png(m);
        // major (40), minor (30) and micro (25) ticks with their lengths
        assertTrue(hasDarkPixel(img, 109, 55, 111, 55));
        assertTrue(hasDarkPixel(img, 89, 46, 91, 46) && !hasDarkPixel(img, 89, 53, 91, 55));
        assertTrue(hasDarkPixel(img, 79, 42, 81, 42) && !hasDarkPixel(img, 79, 48, 81, 55));
        // x 93..97 covers values 31.5..33.5, which fall between micro ticks.
        assertFalse(hasDarkPixel(img, 93, 42, 97, 58));

        // ticks start at the lower limit: 5, 25, 45, ... at x = 30 + 2 * (value - 5); none at 20
        m = new LinearMeter(260, 100, BG);
        m.setMeter(30, 40, 200, 20, Chart.Top);
        m.setScale(5, 105, 20);
        img = png(m);
        // x 30 is value 5 and x 70 is value 25. x 60 (value 20) has no tick because steps count
        // from 5.
        assertTrue(hasDarkPixel(img, 29, 50, 31, 50) && hasDarkPixel(img, 69, 50, 71, 50));
        assertFalse(hasDarkPixel(img, 59, 45, 61, 58));
    }

    @Test
    public void angularLabelSide() throws IOException
    {
        for (boolean inside : new boolean[] { false, true })
        {
            AngularMeter m = angular(BG);
            m.setScale(0, 100, 50);
            m.setMeterColors(Chart.Transparent, 0x000000, Chart.Transparent);
            m.setLabelPos(inside, 0);
            BufferedImage img = png(m);
            // label "50" at 12 o'clock, beyond the tick ends (radius 110) or inside the radius
            assertEquals(!inside, hasDarkPixel(img, 170, 50, 190, 78));
            assertEquals(inside, hasDarkPixel(img, 170, 82, 190, 120));
        }
    }

    @Test
    public void colorScalesNeedTwoStops() throws IOException
    {
        AngularMeter m = angular(BG);
        // A null array, a single stop and an odd count are all ignored, so 12 o'clock keeps the
        // chart background.
        m.addColorScale(null);
        m.addColorScale(new double[] { 0, 0xff0000 });
        m.addColorScale(new double[] { 0, 0xff0000, 100 });
        assertTrue(near(polar(png(m), 180, 180, 0, 105), BG));
    }

    // The colour scale of a reversed meter spanning under 10 degrees is filled
    @Test
    public void shortColorScaleOnReversedMeter() throws IOException
    {
        AngularMeter m = angular(BG);
        m.setMeter(180, 180, 100, 135, -135);
        m.setScale(0, 100, 50);
        // Stops 0..3 span 3% of 270 degrees, about 8.1. On this reversed meter that is 135 down to
        // about 126.9, and 131 lies inside.
        m.addColorScale(new double[] { 0, 0xff0000, 3, 0xff0000 });
        assertTrue(near(polar(png(m), 180, 180, 131, 105), 0xff0000));
    }

    // The default addPointer2 shape (6) is a triangle: its image map area has three points
    @Test
    public void defaultPointer2IsTriangle() throws IOException
    {
        AngularMeter m = angular(BG);
        m.addPointer2(50, 0xff0000);
        BufferedImage img = png(m);
        assertTrue(near(polar(img, 180, 180, 0, 25), 0xff0000));
        // the cap2 cap made by addPointer2 is black at the centre
        assertTrue(near(rgb(img, 180, 180), 0x000000));
        Set<String> pts = areas(m.getHTMLImageMap(""))[0];
        assertTrue(pts.size() == 3 && pts.contains("180,80"));
    }

    // The scale background fits the scale whichever way the meter runs
    @Test
    public void scaleBackgroundOfACounterClockwiseMeter() throws IOException
    {
        for (int sign : new int[] { 1, -1 })
        {
            AngularMeter m = new AngularMeter(300, 300, BG);
            // Sign 1 runs from 135 to -135 counter-clockwise. Sign -1 runs the usual -135..135
            // clockwise.
            m.setMeter(150, 150, 100, 135 * sign, -135 * sign);
            m.setScale(0, 100, 10, 5);
            m.addScaleBackground(120, 0xccddff, 2, 0);
            BufferedImage img = png(m);
            // the straight edges run at about 139 degrees, just outside the scale's ends
            for (int angle : new int[] { -136, -125, 0, 125, 136 })
                assertEquals("sign " + sign + " angle " + angle, 0xccddff, polar(img, 150, 150, angle, 80));
            // 145 and -145 degrees lie beyond the edges on either side.
            assertEquals(BG, polar(img, 150, 150, 145, 80));
            assertEquals(BG, polar(img, 150, 150, -145, 80));
        }
    }

    // A glare centred at 9 o'clock with a spread too short for its arc draws nothing and writes
    // no NaN; with the default spread it is drawn
    @Test
    public void glareAtNineOClock() throws IOException
    {
        AngularMeter plain = angular(BG);
        plain.addScaleBackground(100, 0x000080);
        // (90, 180) is 90 pixels left of the centre, at 9 o'clock under the glare.
        int under = rgb(png(plain), 90, 180);

        AngularMeter m = angular(BG);
        m.addScaleBackground(100, 0x000080);
        m.addGlare(100, 135, -90, 50);
        assertEquals(under, rgb(png(m), 90, 180));
        // the drawing listing holds no NaN coordinate
        assertFalse(new String(m.makeChart(Chart.AGF), "UTF-8").contains("NaN"));

        m = angular(BG);
        m.addScaleBackground(100, 0x000080);
        m.addGlare(100, 135, -90);
        assertTrue(red(rgb(png(m), 90, 180)) > red(under) + 8);
    }

    // The outline of the wide linear pointer (shape 2) is mirror-symmetric
    @Test
    public void widePointerIsSymmetric() throws IOException
    {
        LinearMeter m = horizontal(false, false);
        m.addPointer(40, 0xff0000, -1).setShape(2, 0.75);
        m.makeChart(Chart.PNG);
        Set<String> pts = areas(m.getHTMLImageMap(""))[0];
        for (String pt : pts)
        {
            // mirrored about x = 130 (value 40)
            String[] xy = pt.split(",");
            // 260 - x mirrors about x = 130, which is 30 + 2.5 × 40.
            assertTrue(pt, pts.contains((260 - Integer.parseInt(xy[0])) + "," + xy[1]));
        }
    }
}

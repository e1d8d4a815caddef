package RalriTia;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// The chart core: boxes, layers, backgrounds, colours, outputs, MultiChart and Chart's static API,
// through BaseChart's public API on MultiCharts, with the images decoded and checked at known pixels.
// Elsewhere: custom drawing, output by file extension, licence, boot log and testFont in DrawAreaTest;
// time conversion in UtilsTest; formatValue in FormattingTest; the web application in WebAppTest.
// chart, rgb and near serve the other chart tests too.
//
public class ChartCoreTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static MultiChart chart(int w, int h)
    {
        MultiChart c = new MultiChart();
        c.setSize(w, h);
        return c;
    }

    private static BufferedImage image(byte[] data) throws IOException
    {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    private static BufferedImage png(BaseChart c) throws IOException
    {
        return image(c.makeChart(Chart.PNG));
    }

    static int rgb(BufferedImage img, int x, int y)
    {
        return img.getRGB(x, y) & 0xffffff;
    }

    static boolean near(int c1, int c2, int tol)
    {
        for (int s = 0; s < 24; s += 8)
            if (Math.abs(((c1 >> s) & 0xff) - ((c2 >> s) & 0xff)) > tol)
                return false;
        return true;
    }

    private static int luminance(int c)
    {
        return ((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff);
    }

    // pixels in the inclusive rectangle close to the colour (-1 = dark pixels)
    private static int count(BufferedImage img, int x1, int y1, int x2, int y2, int color)
    {
        int n = 0;
        for (int y = y1; y <= y2; ++y)
            for (int x = x1; x <= x2; ++x)
                if ((color == -1) ? luminance(rgb(img, x, y)) < 1000 : near(rgb(img, x, y), color, 40))
                    ++n;
        return n;
    }

    // a text box with no text used as a filled rectangle
    private static TextBox box(BaseChart c, int x, int y, int w, int h, int fill)
    {
        TextBox b = c.addText(x, y, "");
        b.setSize(w, h);
        b.setBackground(fill);
        return b;
    }

    private static String head(byte[] data, int n)
    {
        return new String(data, 0, n, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void titlesAreBoxesAlongTheChartEdges() throws IOException
    {
        MultiChart c = chart(200, 100);
        TextBox top = c.addTitle("Top", null, 10, 0x000000, 0x0000ff);
        TextBox bottom = c.addTitle(Chart.BottomCenter, "Bottom", null, 10, 0x000000, 0xff0000);
        c.addTitle(Chart.Left, "L", null, 10, 0x000000, 0x00ff00);
        BufferedImage img = png(c);
        assertEquals(0x0000ff, rgb(img, 100, 0));
        assertEquals(0xff0000, rgb(img, 100, 98));
        assertEquals(0x00ff00, rgb(img, 0, 50));
        assertEquals(0xffffff, rgb(img, 100, 50));
        assertEquals(200, top.getWidth());
        assertEquals(0, top.getTopY());
        assertTrue(Math.abs(bottom.getTopY() + bottom.getHeight() - 100) <= 1);
        assertTrue(count(img, 0, 0, 199, top.getHeight() - 1, -1) > 10);
    }

    @Test
    public void titleTextFollowsItsAlignmentInsideTheBox() throws IOException
    {
        MultiChart left = chart(300, 60);
        left.addTitle(Chart.TopLeft, "Left side");
        MultiChart right = chart(300, 60);
        right.addTitle(Chart.TopRight, "Right side");
        BufferedImage l = png(left);
        BufferedImage r = png(right);
        assertTrue(count(l, 0, 0, 149, 59, -1) > 10);
        assertEquals(0, count(l, 150, 0, 299, 59, -1));
        assertTrue(count(r, 150, 0, 299, 59, -1) > 10);
        assertEquals(0, count(r, 0, 0, 149, 59, -1));
    }

    @Test
    public void freeTextInAChosenFontAndColour() throws IOException
    {
        MultiChart c = chart(300, 100);
        TextBox mono = c.addText(10, 10, "iiiiii", "Monospaced", 12);
        TextBox sans = c.addText(10, 50, "iiiiii", "SansSerif", 12);
        TextBox red = c.addText(150, 10, "WWW", "bold", 16, 0xff0000);
        BufferedImage img = png(c);
        assertTrue(mono.getWidth() > sans.getWidth());
        assertEquals(150, red.getLeftX());
        assertTrue(count(img, 150, 10, 150 + red.getWidth(), 10 + red.getHeight(), 0xff0000) > 10);
        assertEquals(0, count(img, 0, 0, 149, 99, 0xff0000));
    }

    @Test
    public void textBoxAnchorsFollowTheKeypadAlignment()
    {
        MultiChart c = chart(200, 100);
        TextBox tl = c.addText(100, 50, "TL");
        TextBox mid = c.addText(100, 50, "Mid", null, 10, 0, Chart.Center);
        TextBox br = c.addText(100, 50, "BR", null, 10, 0, Chart.BottomRight);
        c.makeChart();
        assertEquals(100, tl.getLeftX());
        assertEquals(50, tl.getTopY());
        assertEquals(100, br.getLeftX() + br.getWidth());
        assertEquals(50, br.getTopY() + br.getHeight());
        assertTrue(Math.abs(mid.getLeftX() + mid.getWidth() / 2 - 100) <= 1);
        assertTrue(Math.abs(mid.getTopY() + mid.getHeight() / 2 - 50) <= 1);
    }

    @Test
    public void linesAndDashLineColours() throws IOException
    {
        MultiChart c = chart(200, 100);
        c.addLine(10, 30, 190, 30, 0xff0000, 3);
        c.addLine(10, 70, 190, 70, c.dashLineColor(0x0000ff, Chart.DashLine), 1);
        BufferedImage img = png(c);
        assertEquals(0xff0000, rgb(img, 100, 30));
        assertEquals(0xffffff, rgb(img, 100, 25));
        int blue = count(img, 10, 70, 190, 70, 0x0000ff);
        assertTrue(blue > 30);
        assertTrue(count(img, 10, 70, 190, 70, 0xffffff) > 30);
    }

    @Test
    public void tableColumnsFitTheirWidestCell() throws IOException
    {
        MultiChart c = chart(300, 100);
        CDMLTable t = c.addTable(10, 10, Chart.TopLeft, 2, 3);
        t.getCell(0, 0).setText("A");
        t.getCell(1, 0).setText("B");
        t.getCell(2, 1).setText("a much longer cell");
        BufferedImage img = png(c);
        assertEquals(2, t.getRowCount());
        assertEquals(3, t.getColCount());
        assertTrue(t.getColWidth(2) > 3 * t.getColWidth(0));
        assertEquals(t.getColWidth(0) + t.getColWidth(1) + t.getColWidth(2) + 1, t.getWidth());
        assertEquals(t.getRowHeight(0) + t.getRowHeight(1) + 1, t.getHeight());
        int midRow = 10 + t.getRowHeight(0) / 2;
        assertTrue(luminance(rgb(img, 10, midRow)) < 1000);
        assertTrue(luminance(rgb(img, 10 + t.getColWidth(0), midRow)) < 1000);
        assertEquals(0xffffff, rgb(img, 10 + t.getWidth() + 5, midRow));
    }

    @Test
    public void legendDrawsOneKeyPerEntryInColumnsOrInARow() throws IOException
    {
        MultiChart v = chart(200, 100);
        LegendBox col = v.addLegend(10, 10);
        col.addKey("Apples", 0xff0000);
        col.addKey("Pears", 0x00ff00);
        MultiChart h = chart(200, 100);
        LegendBox row = h.addLegend(10, 10, false);
        row.addKey("Apples", 0xff0000);
        row.addKey("Pears", 0x00ff00);
        MultiChart none = chart(200, 100);
        none.getLegend().addKey("Hidden", 0xff0000);

        BufferedImage img = png(v);
        int x2 = 10 + col.getWidth(), y2 = 10 + col.getHeight();
        assertTrue(count(img, 10, 10, x2, y2, 0xff0000) > 8);
        assertTrue(count(img, 10, 10, x2, y2, 0x00ff00) > 8);
        assertTrue(luminance(rgb(img, 10, 10 + col.getHeight() / 2)) < 1000);
        assertEquals(0, count(img, x2 + 1, 0, 199, 99, 0xff0000));
        png(h);
        assertTrue(row.getWidth() > col.getWidth());
        assertTrue(row.getHeight() < col.getHeight());
        assertEquals(0, count(png(none), 0, 0, 199, 99, 0xff0000));
    }

    @Test
    public void backgroundBorderAndFrames() throws IOException
    {
        MultiChart bg = chart(200, 100);
        bg.setBackground(0xccffcc, 0x0000ff);
        BufferedImage img = png(bg);
        assertEquals(0xccffcc, rgb(img, 100, 50));
        assertEquals(0x0000ff, rgb(img, 0, 50));

        MultiChart rounded = chart(200, 100);
        rounded.setRoundedFrame(0xff0000, 20);
        img = png(rounded);
        assertEquals(0xff0000, rgb(img, 0, 0));
        assertEquals(0xff0000, rgb(img, 199, 99));
        assertEquals(0xffffff, rgb(img, 100, 50));

        // a title stays inside the thick frame: its box grows by the frame width
        MultiChart thick = chart(200, 100);
        thick.setThickFrame(10, 0x808080);
        TextBox framed = thick.addTitle("Title");
        img = png(thick);
        assertEquals(0x808080, rgb(img, 4, 50));
        assertEquals(0xffffff, rgb(img, 100, 50));
        MultiChart plain = chart(200, 100);
        TextBox title = plain.addTitle("Title");
        plain.makeChart();
        assertEquals(title.getHeight() + 11, framed.getHeight());

        // the shadow falls right and below the chart, on the frame colour
        MultiChart shadow = chart(200, 100);
        shadow.setDropShadow(0x000000, 6, 6, 0);
        img = png(shadow);
        assertEquals(0x000000, rgb(img, 203, 50));
        assertEquals(0xffffff, rgb(img, 203, 3));
        assertEquals(0xffffff, rgb(img, 100, 50));
    }

    @Test
    public void wallpaperIsTiledAndBackgroundImageAligned() throws IOException
    {
        File dir = tmp.newFolder();
        BufferedImage wall = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; ++y)
            for (int x = 0; x < 8; ++x)
                wall.setRGB(x, y, 0xff00ff);
        ImageIO.write(wall, "png", new File(dir, "wall.png"));

        MultiChart tiled = chart(100, 60);
        tiled.setSearchPath(dir.getPath());
        tiled.setWallpaper("wall.png");
        BufferedImage img = png(tiled);
        assertEquals(0xff00ff, rgb(img, 3, 3));
        assertEquals(0xff00ff, rgb(img, 95, 55));

        MultiChart centered = chart(100, 60);
        centered.setSearchPath(dir.getPath());
        centered.setBgImage("wall.png", Chart.Center);
        img = png(centered);
        assertEquals(0xff00ff, rgb(img, 50, 30));
        assertEquals(0xffffff, rgb(img, 5, 5));
    }

    @Test
    public void paletteAndSpecialColours() throws IOException
    {
        MultiChart c = chart(100, 100);
        assertEquals(0xff3333, c.getColor(Chart.DataColor));
        assertEquals(Chart.DataColor, c.autoColor());
        assertEquals(Chart.DataColor + 1, c.autoColor());
        c.setColor(Chart.DataColor, 0x123456);
        c.setColors(new int[] { 0x000080 });
        c.addLine(0, 90, 99, 90, Chart.DataColor, 3);
        c.addLine(0, 20, 99, 20, Chart.Transparent, 3);
        BufferedImage img = png(c);
        assertEquals(0x000080, rgb(img, 50, 50));
        assertEquals(0x123456, rgb(img, 50, 90));
        assertEquals(0x000080, rgb(img, 50, 20));
    }

    @Test
    public void gradientAndPatternColours() throws IOException
    {
        MultiChart c = chart(300, 100);
        box(c, 0, 0, 100, 100, c.linearGradientColor(0, 0, 99, 0, 0xff0000, 0x0000ff));
        box(c, 100, 0, 100, 100, c.patternColor(new int[] { 0xff0000, 0x00ff00, 0x00ff00, 0xff0000 }, 2));
        box(c, 200, 0, 100, 100, c.radialGradientColor(250, 50, 50, 50, 0xffffff, 0x000000));
        BufferedImage img = png(c);
        int left = rgb(img, 2, 50), right = rgb(img, 97, 50);
        assertTrue(((left >> 16) & 0xff) > (left & 0xff));
        assertTrue(((right >> 16) & 0xff) < (right & 0xff));
        assertTrue(count(img, 110, 10, 113, 13, 0xff0000) >= 4);
        assertTrue(count(img, 110, 10, 113, 13, 0x00ff00) >= 4);
        assertTrue(luminance(rgb(img, 250, 50)) > luminance(rgb(img, 292, 50)));
    }

    @Test
    public void metalGlassAndLightingEffects() throws IOException
    {
        // a metal background is painted, shaded across the chart
        MultiChart metal = chart(100, 100);
        metal.setBackground(Chart.metalColor(0x4040ff));
        BufferedImage img = png(metal);
        java.util.Set shades = new java.util.HashSet();
        for (int i = 0; i < 100; ++i)
            shades.add(rgb(img, i, i));
        assertTrue(shades.size() > 3);
        int mid = rgb(img, 50, 50);
        assertTrue((mid & 0xff) > ((mid >> 16) & 0xff));

        MultiChart c = chart(400, 100);
        box(c, 0, 0, 100, 100, 0).setBackground(0x0000ff, Chart.Transparent, Chart.glassEffect());
        box(c, 100, 0, 100, 100, 0).setBackground(0xff0000, Chart.Transparent, Chart.barLighting(1.5, 0.5));
        box(c, 200, 0, 100, 100, 0).setBackground(0x00ff00, Chart.Transparent, Chart.softLighting());
        box(c, 300, 0, 100, 100, 0).setBackground(0x808080, Chart.Transparent, Chart.cylinderEffect());
        img = png(c);
        assertTrue(luminance(rgb(img, 50, 3)) > luminance(rgb(img, 50, 96)));
        assertTrue(luminance(rgb(img, 150, 3)) > luminance(rgb(img, 150, 96)));
        assertTrue(luminance(rgb(img, 250, 96)) > luminance(rgb(img, 250, 3)));
        assertNotEquals(rgb(img, 350, 3), rgb(img, 350, 96));
    }

    @Test
    public void makeChartInEveryFormat() throws Exception
    {
        MultiChart c = chart(120, 80);
        c.setBackground(0xff0000);
        c.addTitle("Formats");
        int[] formats = { Chart.PNG, Chart.GIF, Chart.JPG, Chart.BMP, Chart.WMP };
        String[] magic = { "\u0089P", "GI", "\u00ff\u00d8", "BM", "\u0000\u0000" };
        for (int i = 0; i < formats.length; ++i)
        {
            byte[] data = c.makeChart(formats[i]);
            assertEquals(magic[i], head(data, 2));
            BufferedImage img = image(data);
            assertEquals(120, img.getWidth());
            assertEquals(80, img.getHeight());
            if (formats[i] != Chart.WMP)
                assertTrue(near(rgb(img, 60, 60), 0xff0000, 24));
        }
        byte[] svg = c.makeChart(Chart.SVG);
        assertEquals("<?xm", head(svg, 4));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        assertEquals("svg", f.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement()
            .getNodeName());
        byte[] svgz = c.makeChart(Chart.SVGZ);
        assertEquals("\u001f\u008b", head(svgz, 2));
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(svgz)).readAllBytes();
        assertEquals("<?xm", head(unzipped, 4));
        byte[] pdf = c.makeChart(Chart.PDF);
        assertEquals("%PDF", head(pdf, 4));
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("%%EOF"));
        assertTrue(c.makeChart(Chart.AGF).length > 0);
    }

    @Test
    public void makeChartToFileTmpFileAndImage() throws IOException
    {
        File dir = tmp.newFolder();
        MultiChart c = chart(120, 80);
        c.setBackground(0x00ff00);
        File gif = new File(dir, "out.gif");
        assertTrue(c.makeChart(gif.getPath()));
        assertEquals(0x00ff00, rgb(ImageIO.read(gif), 60, 40));

        String name = c.makeTmpFile(dir.getPath());
        assertTrue(name.startsWith("chart") && name.endsWith(".png"));
        assertEquals(0x00ff00, rgb(ImageIO.read(new File(dir, name)), 60, 40));

        Image awt = c.makeImage();
        BufferedImage img = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(awt, 0, 0, null);
        assertEquals(120, img.getWidth());
        assertEquals(0x00ff00, rgb(img, 60, 40));
    }

    @Test
    public void tmpFileNamedForPdfAndAgf() throws IOException
    {
        File dir = tmp.newFolder();
        MultiChart c = chart(60, 40);
        String pdf = c.makeTmpFile(dir.getPath(), Chart.PDF);
        assertTrue(pdf.endsWith(".pdf"));
        assertEquals("%PDF", head(Files.readAllBytes(new File(dir, pdf).toPath()), 4));
        assertTrue(c.makeTmpFile(dir.getPath(), Chart.AGF).endsWith(".agf"));
    }

    @Test
    public void longExpiryKeepsFreshFiles() throws IOException
    {
        File dir = tmp.newFolder();
        File old = new File(dir, "chartOld.png");
        Files.write(old.toPath(), new byte[] { 1 });
        old.setLastModified(System.currentTimeMillis() - 10 * 86400 * 1000L);
        MultiChart c = chart(60, 40);
        c.makeTmpFile(dir.getPath(), Chart.PNG, 30 * 86400);
        assertTrue(old.exists());
        c.makeTmpFile(dir.getPath(), Chart.PNG, 86400);
        assertFalse(old.exists());
    }

    @Test
    public void makeSessionStoresTheChartAndBuildsTheQuery()
    {
        Map attributes = new HashMap();
        HttpSession session = (HttpSession)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getId") ? "S1" : attributes.put(a[0], a[1]));
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) -> session);
        MultiChart c = chart(60, 40);
        assertTrue(c.makeSession(request, "c1").matches("img=c1&id=S1_[0-9]+"));
        assertEquals("\u0089P", head((byte[])attributes.get("c1"), 2));
        String query = c.makeSession(request, "c2", Chart.SVG, "my.svg", true);
        assertTrue(query, query.matches("img=c2&id=S1_[0-9]+&stype=\\.svg&filename=my\\.svg&cdAt=1"));
        assertEquals("<?xm", head((byte[])attributes.get("c2"), 4));
    }

    @Test
    public void metricsImageMapAndJsModel()
    {
        // the image map of a chart inside a MultiChart is moved by its offset, and by the part of
        // the drop shadow's blur that reaches past the shadow's offset
        MultiChart m = chart(300, 200);
        XYChart xy = new XYChart(200, 150);
        xy.addAreaLayer(new double[] { 10, 20 }, 0xff0000);
        m.addChart(50, 20, xy);
        String[] own = xy.getHTMLImageMap("x.html").split("\"")[3].split(",");
        m.setDropShadow(0x000000, 2, 2, 6);
        String[] moved = m.getHTMLImageMap("x.html").split("\"")[3].split(",");
        assertEquals(Integer.parseInt(own[0]) + 54, Integer.parseInt(moved[0]));
        assertEquals(Integer.parseInt(own[1]) + 24, Integer.parseInt(moved[1]));
        assertEquals(3, m.getHTMLImageMap("x.html").split("<area").length);

        // once drawn, the canvas has grown by the shadow; the edges are those of the chart
        m.makeChart();
        assertEquals("w=312&h=212&vl=0&vt=0&vw=299&vh=199", m.getChartMetrics());
        assertEquals("{}", m.getJsChartModel());
    }

    @Test
    public void dynamicLayerComesAndGoes() throws IOException
    {
        MultiChart c = chart(100, 100);
        c.getDrawArea().line(0, 20, 99, 20, 0x00ff00, 3);
        DrawArea d = c.initDynamicLayer();
        d.line(0, 50, 99, 50, 0xff0000, 3);
        BufferedImage img = png(c);
        assertEquals(0x00ff00, rgb(img, 50, 20));
        assertEquals(0xff0000, rgb(img, 50, 50));
        c.removeDynamicLayer();
        img = png(c);
        assertEquals(0x00ff00, rgb(img, 50, 20));
        assertEquals(0xffffff, rgb(img, 50, 50));
    }

    @Test
    public void aSecondDynamicLayerReplacesTheFirst() throws IOException
    {
        MultiChart c = chart(100, 100);
        c.initDynamicLayer().circle(30, 30, 10, 10, 0xff0000, 0xff0000);
        c.initDynamicLayer().rect(60, 60, 80, 80, 0x0000ff, 0x0000ff);
        BufferedImage img = png(c);
        assertEquals(0xffffff, rgb(img, 30, 30));
        assertEquals(0x0000ff, rgb(img, 70, 70));
        c.removeDynamicLayer();
        img = png(c);
        assertEquals(0xffffff, rgb(img, 30, 30));
        assertEquals(0xffffff, rgb(img, 70, 70));
    }

    @Test
    public void searchSliceJoinAndInternalCommands()
    {
        assertEquals(0.5, Chart.bSearch(new double[] { 10, 20, 30 }, 15), 1e-9);
        assertEquals(2, Chart.bSearch(new double[] { 10, 20, 30 }, 30), 0);
        assertEquals(0, Chart.bSearch(new double[] { 10, 20, 30 }, 5), 0);
        assertEquals(-1, Chart.bSearch((double[])null, 5), 0);
        assertEquals(0.5, Chart.bSearch(new String[] { "a", "c" }, "b"), 0);
        assertArrayEquals(new int[] { 2, 3 }, (int[])Chart.arraySlice(new int[] { 1, 2, 3, 4 }, 1, 2));
        assertEquals(0, ((int[])Chart.arraySlice(new int[] { 1, 2 }, 5, 2)).length);
        assertEquals("a,b,c", Chart.stringJoin(new String[] { "a", "b", "c" }, ","));
        assertEquals("ab", Chart.stringJoin(Arrays.asList("a", "b"), null));
        assertEquals("", Chart.stringJoin((String[])null, ","));
        assertEquals("Unknown Command", Chart.internalCmd("noSuchCommand", 0));
    }

    @Test
    public void dateFiltersSelectPeriodStarts()
    {
        double t0 = Chart.chartTime(2024, 1, 1);
        double[] hours = new double[48];
        for (int i = 0; i < hours.length; ++i)
            hours[i] = t0 + i * 3600;
        double[] days = Chart.applyFilter(Chart.StartOfDayFilter(1, 0), hours);
        double[] sixHours = Chart.applyFilter(Chart.StartOfHourFilter(6), hours);
        double[] every5 = Chart.applyFilter(Chart.RegularSpacingFilter(5), hours);
        int nDays = 0, nSix = 0, n5 = 0;
        for (int i = 0; i < hours.length; ++i)
        {
            nDays += (days[i] != Chart.NoValue) ? 1 : 0;
            nSix += (sixHours[i] != Chart.NoValue) ? 1 : 0;
            n5 += (every5[i] != Chart.NoValue) ? 1 : 0;
            assertEquals((sixHours[i] != Chart.NoValue), (i % 6 == 0));
        }
        assertEquals(2, nDays);
        assertEquals(t0 + 86400, days[24], 0);
        assertEquals(8, nSix);
        assertEquals(10, n5);
        assertEquals(hours[3], Chart.applyFilter(Chart.SelectItemFilter(3), hours)[3], 0);
        assertEquals(Chart.NoValue, Chart.applyFilter(Chart.SelectItemFilter(3), hours)[4], 0);
        assertSame(hours, Chart.applyFilter(Chart.AllPassFilter(), hours));
        assertEquals(Chart.NoValue, Chart.applyFilter(Chart.NonePassFilter(), hours)[0], 0);

        double[] months = new double[90];
        for (int i = 0; i < months.length; ++i)
            months[i] = t0 + i * 86400.0;
        double[] starts = Chart.applyFilter(Chart.StartOfMonthFilter(1, 0), months);
        assertEquals(t0, starts[0], 0);
        assertEquals(Chart.chartTime(2024, 2, 1), starts[31], 0);
        assertEquals(Chart.chartTime(2024, 3, 1), starts[60], 0);
        assertEquals(Chart.NoValue, starts[1], 0);
    }

    @Test(timeout = 5000)
    public void regularSpacingOfZeroEnds()
    {
        double[] data = { 1, 2, 3 };
        assertArrayEquals(data, Chart.applyFilter(Chart.RegularSpacingFilter(0), data), 0);
    }

    @Test
    public void multiChartMergesChartsAtTheirOffsets() throws IOException
    {
        MultiChart m = chart(200, 100);
        MultiChart a = chart(100, 50);
        a.setBackground(0xff0000);
        MultiChart b = chart(100, 50);
        b.setBackground(0x0000ff);
        m.addChart(0, 0, a);
        m.addChart(100, 50, b);
        assertEquals(100, b.getAbsOffsetX());
        assertEquals(50, b.getAbsOffsetY());
        MultiChart outer = chart(300, 200);
        outer.addChart(20, 30, m);
        assertEquals(120, b.getAbsOffsetX());
        assertEquals(80, b.getAbsOffsetY());
        assertEquals(20, a.getAbsOffsetX());
        assertEquals(0, chart(10, 10).getAbsOffsetX());

        BufferedImage img = png(outer);
        assertEquals(300, img.getWidth());
        assertEquals(0xff0000, rgb(img, 70, 55));
        assertEquals(0x0000ff, rgb(img, 170, 105));
        assertEquals(0xffffff, rgb(img, 170, 55));
        assertEquals(0xffffff, rgb(img, 250, 150));
    }

    @Test
    public void layersDrawInZOrderAroundTheChartBody() throws IOException
    {
        MultiChart m = chart(100, 100);
        MultiChart sub = chart(50, 100);
        sub.setBackground(0x00ff00);
        m.addChart(0, 0, sub);
        m.addLine(0, 30, 99, 30, 0xff0000, 3).setZOrder(4095);
        m.addLine(0, 60, 99, 60, 0x0000ff, 3);
        m.addLine(80, 0, 80, 99, 0xffff00, 3).setZOrder(0x10000);
        m.addLine(55, 80, 99, 80, 0x00ffff, 3);
        BufferedImage img = png(m);
        assertEquals(0x00ff00, rgb(img, 25, 30));
        assertEquals(0xff0000, rgb(img, 75, 30));
        assertEquals(0x0000ff, rgb(img, 25, 60));
        assertEquals(0xffff00, rgb(img, 80, 80));
    }

    @Test
    public void metalAngleNearHalfTurnKeepsTheGlare()
    {
        assertEquals(Chart.metalColor(0x808080, 0), Chart.metalColor(0x808080, 160));
        assertEquals(0, (Chart.metalColor(0x808080, 170) >> 18) & 3);
        assertEquals(Chart.ReducedGlare, (Chart.brushedMetalColor(0x808080, Chart.ReducedGlare, 170) >> 18) & 3);
    }
}

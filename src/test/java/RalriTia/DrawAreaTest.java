package RalriTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static RalriTia.ChartCoreTest.chart;
import static RalriTia.ChartCoreTest.near;
import static RalriTia.ChartCoreTest.rgb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// DrawArea: custom drawing, outputs by file name, colour resolution, alignment, text layout,
// licence, boot log and font test.
//
public class DrawAreaTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static BufferedImage image(BaseChart c)
    {
        return (BufferedImage)c.makeImage();
    }

    private static boolean dark(BufferedImage img, int x1, int y1, int x2, int y2)
    {
        for (int y = y1; y <= y2; ++y)
            for (int x = x1; x <= x2; ++x)
                if ((rgb(img, x, y) & 0x808080) == 0)
                    return true;
        return false;
    }

    @Test
    public void customDrawingThroughGetDrawArea()
    {
        MultiChart c = chart(200, 120);
        DrawArea d = c.getDrawArea();
        assertEquals(200, d.getWidth());
        d.rect(10, 10, 40, 40, 0x000000, 0x00ff00);
        d.circle(100, 30, 25, 15, 0x0000ff, 0xffff00);
        d.polygon(new double[] { 150, 190, 190 }, new double[] { 10, 10, 50 }, Chart.Transparent, 0xff0000);
        d.surface(10, 100, 60, 100, 10, 10, 0x000000, 0x0000ff);
        d.arc(150, 90, 20, 20, 90, 180, 0x000000);
        d.line(0, 60, 199, 60, 0xff00ff, 3);
        BufferedImage img = image(c);
        assertEquals(0x00ff00, rgb(img, 25, 25));
        assertEquals(0x000000, rgb(img, 10, 25));
        assertEquals(0xffff00, rgb(img, 100, 30));
        assertEquals(0xffffff, rgb(img, 78, 17));           // outside the ellipse's corner
        assertEquals(0xff0000, rgb(img, 185, 20));
        assertEquals(0xffffff, rgb(img, 160, 40));          // below the triangle's diagonal
        assertEquals(0x0000ff, rgb(img, 35, 95));            // the face between the two segments
        assertEquals(0xff00ff, rgb(img, 100, 60));
        // the arc runs from 3 o'clock to 6 o'clock only
        assertTrue(dark(img, 168, 95, 171, 101));
        assertFalse(dark(img, 127, 86, 133, 94));
    }

    @Test
    public void ringsSectorsAndMeterShapes()
    {
        MultiChart c = chart(200, 100);
        DrawArea d = c.getDrawArea();
        d.drawCircleRing(50, 50, 40, 40, 20, 20, 0xff0000, 0xff0000);
        // inner radius first: the pair order does not matter; 0 to 90 degrees is the upper right
        d.drawSectorArc(150, 50, 20, 20, 40, 40, 0, 90, 0x0000ff, 0x0000ff);
        d.drawTransformedPolygon(new int[] { -10, 0, 10, 0, 0, 40, 99 }, 100, 90, 90, 1, 1, 0x00ff00, 0x00ff00);
        BufferedImage img = image(c);
        assertEquals(0xff0000, rgb(img, 50, 20));
        assertEquals(0xffffff, rgb(img, 50, 50));            // the hole of the ring
        assertEquals(0x0000ff, rgb(img, 172, 28));
        assertEquals(0xffffff, rgb(img, 128, 28));
        assertEquals(0xffffff, rgb(img, 172, 72));
        assertEquals(0xffffff, rgb(img, 155, 45));           // inside the inner radius
        // the shape's +y axis points to 90 degrees: to the right of (100, 90)
        assertEquals(0x00ff00, rgb(img, 120, 90));
        assertEquals(0xffffff, rgb(img, 100, 70));
    }

    @Test
    public void outputFormatFollowsTheFileExtension() throws IOException
    {
        MultiChart c = chart(60, 40);
        c.getDrawArea().rect(0, 0, 59, 39, Chart.Transparent, 0x336699);
        DrawArea d = c.makeChart();
        String[][] cases = { { "a.png", "\u0089PNG" }, { "a.GIF", "GIF8" }, { "a.jpeg", "\u00ff\u00d8" },
            { "a.bmp", "BM" }, { "a.wbmp", "\u0000\u0000" }, { "a.svg", "<?xm" }, { "a.svgz", "\u001f\u008b" },
            { "a.pdf", "%PDF" }, { "a.agf", "SetS" }, { "a.unknown", "\u0089PNG" } };
        File dir = tmp.newFolder();
        for (int i = 0; i < cases.length; ++i)
        {
            File f = new File(dir, cases[i][0]);
            assertTrue(d.out(f.getPath()));
            byte[] data = Files.readAllBytes(f.toPath());
            String head = new String(data, 0, cases[i][1].length(), StandardCharsets.ISO_8859_1);
            assertEquals(cases[i][0], cases[i][1], head);
        }
        BufferedImage png = ImageIO.read(new File(dir, "a.png"));
        assertEquals(0x336699, rgb(png, 30, 20));
        assertEquals(0x336699, rgb(image(c), 30, 20));
        assertTrue(new String(d.outAGF2(), StandardCharsets.UTF_8).contains("RoundedRect(0.0, 0.0, 59.0, 39.0"));
        // a file that cannot be written
        assertFalse(d.out(new File(dir, "missing/a.png").getPath()));
    }

    @Test
    public void paletteAliasesAndBrushIds()
    {
        MultiChart c = chart(100, 60);
        DrawArea d = c.getDrawArea();
        d.setColorTable(new int[] { 0x111111, 0x222222 }, Chart.DataColor + 40);
        assertEquals(0x222222, d.getARGBColor(Chart.DataColor + 41));
        assertEquals(Chart.Transparent, d.getARGBColor(Chart.DataColor + 42));    // past the palette
        assertEquals(Chart.Transparent, d.getARGBColor(0xffffffff));
        assertEquals(0x80123456, d.getARGBColor(0x80123456));

        // a palette entry may refer to another entry
        c.setColor(Chart.DataColor, Chart.LineColor);
        assertEquals(0x000000, c.getColor(Chart.DataColor));

        // SameAsMainColor resolves to the colour set as its alias from then on
        assertEquals(0x808080, d.getARGBColor(Chart.SameAsMainColor));
        d.setColorAlias(0xff0000, Chart.SameAsMainColor);
        assertEquals(0xff0000, d.getARGBColor(Chart.SameAsMainColor));

        // brush ids are 0xfffe0000 | n, distinct, and pass resolution unchanged
        int g1 = d.linearGradientColor(0, 0, 99, 0, 0x0000ff, 0x00ff00, false);
        int g2 = d.dashLineColor(0x000000, Chart.DotLine);
        assertEquals(0xfffe0000, g1 & 0xffff0000);
        assertNotEquals(g1, g2);
        assertEquals(g1, d.getARGBColor(g1));
        // a metal colour becomes a brush
        assertEquals(0xfffe0000, d.getARGBColor(Chart.metalColor(0x4040ff)) & 0xffff0000);

        d.rect(0, 0, 99, 19, Chart.Transparent, g1);
        d.rect(0, 20, 99, 39, Chart.Transparent, Chart.SameAsMainColor);
        d.rect(0, 40, 99, 59, Chart.Transparent, Chart.Transparent);
        BufferedImage img = image(c);
        assertTrue(near(rgb(img, 1, 10), 0x0000ff, 40));
        assertTrue(near(rgb(img, 98, 10), 0x00ff00, 40));
        assertEquals(0xff0000, rgb(img, 50, 30));
        assertEquals(0xffffff, rgb(img, 50, 50));
    }

    @Test
    public void alignedPositionsFollowTheKeypad()
    {
        int[] codes = { 7, 8, 9, 4, 5, 6, 1, 2, 3, 10, 11, 12, 13 };
        int[] x = { 0, 50, 100, 0, 50, 100, 0, 50, 100, 0, 100, 0, 100 };
        int[] y = { 0, 0, 0, 50, 50, 50, 100, 100, 100, 0, 0, 100, 100 };
        for (int i = 0; i < codes.length; ++i)
        {
            assertEquals("x of " + codes[i], x[i], DrawArea.alignedX(100, codes[i]));
            assertEquals("y of " + codes[i], y[i], DrawArea.alignedY(100, codes[i]));
        }
    }

    @Test
    public void subAreasMergeAtTheirAlignmentAndTile()
    {
        MultiChart c = chart(100, 100);
        DrawArea d = c.getDrawArea();
        DrawArea sub = d.createDrawArea(20, 10);
        sub.rect(0, 0, 19, 9, Chart.Transparent, Chart.DataColor);    // the sub-area shares the palette
        d.merge(sub, 50, 50, 5, 0);
        DrawArea tile = d.createDrawArea(10, 10);
        tile.rect(0, 0, 4, 4, Chart.Transparent, 0x0000ff);
        DrawArea strip = d.createDrawArea(100, 20);
        strip.tile(tile, 0);
        d.merge(strip, 0, 100, 1, 0);
        BufferedImage img = image(c);
        assertEquals(0xff3333, rgb(img, 41, 46));
        assertEquals(0xff3333, rgb(img, 58, 54));
        assertEquals(0xffffff, rgb(img, 39, 50));
        assertEquals(0x0000ff, rgb(img, 92, 82));
        assertEquals(0xffffff, rgb(img, 97, 87));
    }

    @Test
    public void dropShadowGrowsTheCanvas()
    {
        MultiChart c = chart(100, 80);
        c.setDropShadow(0x000000, 6, 6, 4);
        BufferedImage img = image(c);
        // the blur reaches 4 pixels past the offset shadow on the right and bottom only
        assertEquals(110, img.getWidth());
        assertEquals(90, img.getHeight());
        assertEquals(110, c.getDrawArea().getWidth());
    }

    @Test
    public void textLayoutRules()
    {
        DrawArea d = new DrawArea();
        TTFText one = TTFText.layout(d, "Text", "normal", 0, 12, 12, 0, false);
        assertEquals(1, one.segments.size());
        assertTrue(one.width > 15 && one.height >= 12 && one.height < 20);
        assertEquals(0, one.originX);
        assertTrue(one.originY > 0 && one.originY < one.height);
        TextSegment seg = (TextSegment)one.segments.get(0);
        assertEquals(4, seg.glyph.format);
        assertEquals("Text", seg.text);
        assertEquals(12.0, seg.fontSize, 0);

        // two lines: twice the height, the second baseline below the first (y up)
        TTFText two = TTFText.layout(d, "Text\nText", "bold", 0, 12, 12, 0, false);
        assertEquals(2, two.segments.size());
        assertTrue(Math.abs(two.height - 2 * one.height) <= 3);
        assertTrue(((TextSegment)two.segments.get(1)).y < 0);

        // a quarter turn anticlockwise swaps the box and puts the text above the origin
        TTFText up = TTFText.layout(d, "Text", "normal", 0, 12, 12, 90, false);
        assertEquals(one.width, up.height, 1);
        assertEquals(one.height, up.width, 1);
        assertEquals(up.height, up.originY, 1);

        // vertical text stacks the characters; stretched text is wider; empty text is empty
        TTFText vertical = TTFText.layout(d, "ABC", "normal", 0, 12, 12, 0, true);
        assertEquals(3, vertical.segments.size());
        assertTrue(vertical.height > 2 * one.height);
        assertTrue(TTFText.layout(d, "Text", "normal", 0, 12, 24, 0, false).width > one.width * 3 / 2);
        assertEquals(0, TTFText.layout(d, "", "normal", 0, 12, 12, 0, false).width);

        // without anti-alias the coverage is plain: only 0 and 255
        d.setAntiAlias(true, Chart.NoAntiAlias);
        GlyphBitmap plain = ((TextSegment)TTFText.layout(d, "Text", null, 0, 12, 12, 0, false).segments.get(0)).glyph;
        assertEquals(0, plain.format);
        for (int i = 0; i < plain.data.length; ++i)
            assertTrue(plain.data[i] == 0 || plain.data[i] == (byte)255);
        // a space inks nothing
        assertNull(((TextSegment)TTFText.layout(d, " ", null, 0, 12, 12, 0, false).segments.get(0)).glyph);
    }

    private static int width(DrawArea d, String font)
    {
        return TTFText.layout(d, "WWWW", font, 0, 20, 20, 0, false).width;
    }

    @Test
    public void fontNamesResolveThroughTheDefaultFontsAndTable()
    {
        DrawArea d = new DrawArea();
        int bold = width(d, "bold");
        int italic = width(d, "italic");
        // a bold face is wider than the regular one; a file name, a family with its style and
        // a font table entry name the same face
        assertTrue(bold > width(d, null));
        assertEquals(bold, width(d, "arialbd.ttf"));
        assertEquals(bold, width(d, "Arial Bold"));
        d.setFontTable(5, "arialbd.ttf");
        assertEquals(bold, width(d, "5"));
        // null keeps a default font
        d.setDefaultFonts("arialbd.ttf", null, null, null);
        assertEquals(bold, width(d, "normal"));
        assertEquals(italic, width(d, "italic"));
    }

    @Test
    public void licenceIsRefusedAndTheBootLogAndFontTestReport()
    {
        String msg = Chart.setLicenseCode("RALRI-0000-1111-2222");
        assertTrue(msg.contains("refused"));
        assertFalse(Chart.isLicensed());
        assertTrue(Chart.getBootLog().contains("Java"));
        String report = Chart.testFont("Hello", 0, 10, 10, 0);
        assertTrue(report.contains("\"Hello\""));
        assertTrue(report.contains("All characters can be displayed"));
        assertTrue(report.contains("Layout: "));
        assertTrue(Chart.testFont().contains("quick brown fox"));
    }

    @Test
    public void theBootLogRecordsAFontOnce()
    {
        XYChart c = new XYChart(100, 50);
        c.addTitle("Once");
        c.makeChart(Chart.PNG);
        int length = Chart.getBootLog().length();
        for (int i = 0; i < 3; ++i)
        {
            c = new XYChart(100, 50);
            c.addTitle("Once");
            c.makeChart(Chart.PNG);
        }
        assertEquals(length, Chart.getBootLog().length());
    }

    @Test
    public void imagesLoadFromTheSearchPath() throws IOException
    {
        File dir = tmp.newFolder();
        BufferedImage src = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, 0xffff0000);
        src.setRGB(1, 0, 0x00000000);
        ImageIO.write(src, "png", new File(dir, "img.png"));
        DrawArea d = new DrawArea();
        d.setSearchPath(dir.getPath());
        DrawArea.Canvas canvas = d.openCanvas("img.png");
        assertEquals(4, canvas.width);
        assertArrayEquals(new int[] { 0xff0000, Chart.Transparent }, new int[] { canvas.pixels[0], canvas.pixels[1] });
        assertEquals(1, d.openCanvas("none.png").width);
        assertFalse(d.load("none.png"));
        assertTrue(d.load("img.png"));
        assertEquals(2, d.getHeight());
        assertEquals(0xff0000, ImageIO.read(new ByteArrayInputStream(d.outPNG())).getRGB(0, 0) & 0xffffff);
    }
}

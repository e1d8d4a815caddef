package RalriTia;

import static org.junit.Assert.*;
import static RalriTia.ChartCoreTest.rgb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * The raster path: drawing through a chart's DrawArea, replayed into DrawBMP and written by its
 * encoders, with the edge cases of dithering, turning, shadows, textures, path filling, glyphs and
 * patterns.
 */
public class DrawBMPTest
{
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;
    private static final int WHITE = 0xffffff, BLACK = 0x000000;

    // A 60 x 40 chart, white, with a red line, a green triangle edged black and a yellow rectangle
    private static MultiChart drawing()
    {
        MultiChart c = new MultiChart();
        c.setSize(60, 40);
        c.setBackground(WHITE);
        DrawArea d = c.getDrawArea();
        d.line(2, 2, 57, 2, RED, 1);
        d.polygon(new double[] { 4, 30, 17 }, new double[] { 10, 10, 36 }, BLACK, GREEN);
        d.rect(35, 12, 56, 36, BLACK, YELLOW);
        return c;
    }

    private static MultiChart chart(int w, int h)
    {
        MultiChart c = new MultiChart();
        c.setSize(w, h);
        c.setBackground(WHITE);
        return c;
    }

    private static BufferedImage decode(byte[] data) throws IOException
    {
        assertNotNull(data);
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
        assertNotNull("not decodable", im);
        return im;
    }

    private static void assertNear(String msg, int expected, int actual, int tolerance)
    {
        // Only the three colour bytes are compared, each within the tolerance; the alpha byte
        // above bit 24 is never checked.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(msg + " channel " + shift, (expected >> shift) & 0xff, (actual >> shift) & 0xff, tolerance);
    }

    /**
     * The sample points lie well inside the shapes: (17, 17) inside the triangle, (46, 24) inside
     * the rectangle and (1, 38) below both, so edge pixels play no part.
     */
    private static void assertDrawing(String format, BufferedImage im, int tolerance)
    {
        assertEquals(format, 60, im.getWidth());
        assertEquals(format, 40, im.getHeight());
        assertNear(format + " background", WHITE, rgb(im, 1, 38), tolerance);
        assertNear(format + " polygon", GREEN, rgb(im, 17, 17), tolerance);
        assertNear(format + " rectangle", YELLOW, rgb(im, 46, 24), tolerance);
    }

    @Test
    public void losslessFormatsKeepTheColours() throws IOException
    {
        MultiChart c = drawing();
        for (int format : new int[] { Chart.PNG, Chart.GIF, Chart.BMP })
        {
            BufferedImage im = decode(c.makeChart(format));
            assertDrawing("format " + format, im, 0);
            // (30, 2) lies on the red line at y = 2, and (40, 12) on the black top edge of the
            // rectangle.
            assertEquals(RED, rgb(im, 30, 2));
            assertEquals(BLACK, rgb(im, 40, 12));
        }
    }

    @Test
    public void jpegIsWrittenThroughImageIO() throws IOException
    {
        MultiChart c = drawing();
        // JPEG is lossy, so each channel may differ by up to 24.
        assertDrawing("jpeg", decode(c.makeChart(Chart.JPG)), 24);
        // the quality reaches the writer: a lower quality gives a smaller file
        java.io.ByteArrayOutputStream low = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream high = new java.io.ByteArrayOutputStream();
        c.getDrawArea().getDrawBMP().writeJpeg(low, 10);
        c.getDrawArea().getDrawBMP().writeJpeg(high, 95);
        assertTrue(low.size() + " < " + high.size(), low.size() < high.size());
    }

    @Test
    public void wbmpIsOneBitAPixel()
    {
        byte[] w = drawing().makeChart(Chart.WMP);
        // type 0, fixed header 0, width 60 and height 40 as single-byte integers, 8 bytes a row
        assertArrayEquals(new byte[] { 0, 0, 60, 40 }, java.util.Arrays.copyOf(w, 4));
        // 60 one-bit pixels are padded to 64 bits, which is 8 bytes a row, so the size is 4 + 8 *
        // 40 = 324 bytes.
        assertEquals(4 + 8 * 40, w.length);
        assertEquals(1, bit(w, 1, 38));     // white is light
        assertEquals(1, bit(w, 46, 24));    // yellow (sum 510 of 765) is light
        assertEquals(0, bit(w, 30, 2));     // red is dark
        assertEquals(0, bit(w, 17, 17));    // green is dark
    }

    private static int bit(byte[] wbmp, int x, int y)
    {
        // Row y starts after the 4 header bytes, and the leftmost pixel is the top bit of each
        // byte; for example, x = 46 is byte 5, shifted right by 1.
        return (wbmp[4 + y * 8 + x / 8] >> (7 - x % 8)) & 1;
    }

    @Test
    public void paletteModeAndInterlaceChooseTheEncoding() throws IOException
    {
        // PNG colour type (byte 25: 3 palette, 2 RGB) and interlace (byte 28), BMP bits a pixel (byte 28)
        MultiChart c = drawing();
        DrawArea d = c.getDrawArea();
        // The reference pixels are taken with the default palette mode and no interlace.
        BufferedImage plain = decode(c.makeChart(Chart.PNG));
        // The default picks a palette for this drawing of few colours: PNG colour type 3 and a
        // 4-bit BMP.
        assertEquals(3, c.makeChart(Chart.PNG)[25]);
        assertEquals(4, c.makeChart(Chart.BMP)[28]);
        d.setPaletteMode(Chart.NoPalette);
        assertEquals(2, c.makeChart(Chart.PNG)[25]);
        assertEquals(24, c.makeChart(Chart.BMP)[28]);
        d.setInterlace(true);
        assertEquals(1, c.makeChart(Chart.PNG)[28]);
        // Interlacing changes only the byte order, so both formats must decode to the same pixels
        // as the plain image.
        for (int format : new int[] { Chart.PNG, Chart.GIF })
        {
            BufferedImage im = decode(c.makeChart(format));
            for (int y = 0; y < 40; ++y)
                for (int x = 0; x < 60; ++x)
                    assertEquals(rgb(plain, x, y), rgb(im, x, y));
        }
        // two gradients of 256 colours: RGB unless a palette is forced
        MultiChart many = chart(300, 2);
        DrawArea g = many.getDrawArea();
        for (int y = 0; y < 2; ++y)
            g.line(0, y, 299, y, g.linearGradientColor(0, 0, 299, 0, BLACK, (y == 0) ? RED : BLUE, false), 1);
        assertEquals(2, many.makeChart(Chart.PNG)[25]);
        g.setPaletteMode(Chart.ForcePalette);
        assertEquals(3, many.makeChart(Chart.PNG)[25]);
    }

    @Test
    public void pngKeepsTransparency() throws IOException
    {
        MultiChart c = new MultiChart();
        c.setSize(20, 20);
        c.setBackground(Chart.Transparent);
        c.setTransparentColor(-1);
        DrawArea d = c.getDrawArea();
        d.rect(2, 2, 9, 9, RED, RED);
        // A top byte of 0x80 decodes to an alpha near 127, half transparent, while the colour bits
        // stay blue.
        d.rect(10, 10, 17, 17, 0x80000000 | BLUE, 0x80000000 | BLUE);
        BufferedImage im = decode(c.makeChart(Chart.PNG));
        assertTrue(im.getColorModel().hasAlpha());
        // The corner is untouched background, so it is fully transparent.
        assertEquals(0, im.getRGB(0, 0) >>> 24);
        assertEquals(0xffff0000, im.getRGB(5, 5));
        assertEquals(127, im.getRGB(13, 13) >>> 24, 1);
        assertEquals(BLUE, rgb(im, 13, 13));
    }

    @Test
    public void antiAliasedLinesBlendAndPlainLinesDoNot() throws IOException
    {
        for (boolean antiAlias : new boolean[] { true, false })
        {
            // the same line on the chart and on a sub-area merged to its right, which draws as
            // its parent does
            MultiChart c = chart(80, 40);
            c.setAntiAlias(antiAlias, Chart.NoAntiAlias);
            DrawArea d = c.getDrawArea();
            DrawArea sub = d.createDrawArea(40, 40);
            d.line(3.3, 5.1, 36.2, 30.7, BLACK, 2);
            sub.line(3.3, 5.1, 36.2, 30.7, BLACK, 2);
            d.merge(sub, 40, 0, 7, 0);
            BufferedImage im = decode(c.makeChart(Chart.PNG));
            for (int half = 0; half < 80; half += 40)
            {
                HashSet colours = new HashSet();
                for (int y = 0; y < 40; ++y)
                    for (int x = half; x < half + 40; ++x)
                        colours.add(new Integer(rgb(im, x, y)));
                assertTrue(colours.contains(new Integer(BLACK)));
                // grey edge pixels only when anti-aliased
                assertEquals(antiAlias, colours.size() > 2);
            }
        }
    }

    @Test
    public void roundedFrameAndGradientFill() throws IOException
    {
        MultiChart c = chart(80, 50);
        c.setRoundedFrame(BLUE, 15);
        DrawArea d = c.getDrawArea();
        int gradient = d.linearGradientColor(10, 0, 70, 0, RED, GREEN, false);
        d.rect(10, 20, 70, 30, gradient, gradient);
        BufferedImage im = decode(c.makeChart(Chart.PNG));
        // The corner pixel lies outside the 15-pixel radius, so it keeps the frame colour.
        assertEquals(BLUE, rgb(im, 0, 0));         // outside the rounded corners
        assertEquals(BLUE, rgb(im, 79, 49));
        assertEquals(WHITE, rgb(im, 15, 3));       // inside, beside the corner
        assertEquals(WHITE, rgb(im, 40, 0));       // straight edge
        assertNear("left end", RED, rgb(im, 11, 25), 12);
        // x = 40 is halfway from 10 to 70, so red and green are each about 0x80.
        assertNear("middle", 0x808000, rgb(im, 40, 25), 12);
        assertNear("right end", GREEN, rgb(im, 69, 25), 12);
    }

    @Test
    public void ditherMethodsOfAGifOfManyColours() throws IOException
    {
        // Error diffusion must read palette indices above 127 as unsigned
        for (int method : new int[] { Chart.Quantize, Chart.OrderedDither, Chart.ErrorDiffusion })
        {
            MultiChart c = chart(200, 96);
            DrawArea d = c.getDrawArea();
            d.setDitherMethod(method);
            // 16 bands of 200 colours each
            for (int band = 0; band < 16; ++band)
            {
                // band << 20 puts band * 16 into red; green and blue run from 0 to 255 over 200
                // pixels, so 16 bands give far more colours than a GIF palette, and band 15 ends
                // at 0xf0ffff.
                int g = d.linearGradientColor(0, 0, 199, 0, band << 20, (band << 20) | 0xffff, false);
                d.rect(0, band * 6, 199, band * 6 + 5, g, g);
            }
            BufferedImage im = decode(c.makeChart(Chart.GIF));
            assertNear("black end", 0x000000, rgb(im, 0, 2), 40);
            assertNear("cyan end", 0x00ffff, rgb(im, 199, 2), 40);
            assertNear("white end", 0xf0ffff, rgb(im, 199, 93), 40);
            // only plain quantising maps two rows of a band alike
            boolean rowsAlike = true;
            for (int x = 0; x < 200; ++x)
                rowsAlike &= rgb(im, x, 1) == rgb(im, x, 2);
            // Rows 1 and 2 have the same source colours, so only a method without dithering keeps
            // them equal.
            assertEquals("method " + method, method == Chart.Quantize, rowsAlike);
        }
    }

    @Test
    public void halfTurnAboutAHalfIntegerCentre() throws IOException
    {
        // A row of 10 turned about x = 6.5 maps column x to 13 - x; columns 0-3 have no source
        MultiChart c = chart(10, 1);
        DrawArea d = c.getDrawArea();
        for (int x = 0; x < 10; ++x)
            d.rect(x, 0, x, 0, x * 20, x * 20);
        d.affineTransform(-1, 0, 13, 0, -1, 0, 0x999999, 1, 1.0);
        BufferedImage im = decode(c.makeChart(Chart.PNG));
        // Column 4 takes source column 9 (9 * 20 = 180) and column 9 takes source column 4 (80);
        // columns 0 to 3 would need sources 13 to 10, which lie past the width, so they get the
        // fill 0x999999.
        int[] expected = { 0x999999, 0x999999, 0x999999, 0x999999, 180, 160, 140, 120, 100, 80 };
        for (int x = 0; x < 10; ++x)
            assertEquals("column " + x, expected[x], rgb(im, x, 0));
    }

    // A tall, narrow chart with rounded top corners and a drop shadow
    private static byte[] shadowedChart(boolean forceWholeBlur)
    {
        MultiChart c = chart(90, 400);
        c.setRoundedFrame(WHITE, 50, 40, 0, 0);
        c.setDropShadow(0x808080, 8, 8, 10);
        DrawArea d = c.getDrawArea();
        if (forceWholeBlur)
        {
            // a transparent fill of an empty clip leaves the pixels, but makes the shadow blur
            // the whole mask instead of its corners and edges apart
            d.setClipRect(0, 0, -1, -1);
            d.setBgColor(Chart.Transparent);
            d.setClipRect(0, 0, 89, 399);
        }
        return c.makeChart(Chart.PNG);
    }

    @Test
    public void shadowOfOverlappingCornersIsBlurredWhole() throws IOException
    {
        // The top radii (50 + 40 + margin 20) overrun the width 90, so the corner boxes overlap
        // and the whole mask must be blurred
        BufferedImage a = decode(shadowedChart(false));
        BufferedImage b = decode(shadowedChart(true));
        // The shadow enlarges the image, so both renderings must grow by the same amount.
        assertEquals(b.getWidth(), a.getWidth());
        for (int y = 0; y < a.getHeight(); ++y)
            for (int x = 0; x < a.getWidth(); ++x)
                assertEquals(x + "," + y, rgb(b, x, y), rgb(a, x, y));
    }

    @Test
    public void shadowColourFollowsItsBrush() throws IOException
    {
        // The blurred fringe takes the brush colour of each point, not of one fixed point
        MultiChart c = chart(100, 100);
        int gradient = c.getDrawArea().linearGradientColor(0, 0, 0, 100, RED, BLUE, false);
        c.setDropShadow(gradient, 10, 10, 10);
        BufferedImage im = decode(c.makeChart(Chart.PNG));
        // The chart is 100 x 100, so (60, 112) is in the shadow below it, where the gradient is
        // blue, and (112, 20) is in the shadow to its right, near the red top.
        int below = rgb(im, 60, 112);
        assertTrue(Integer.toHexString(below), (below & 0xff) > ((below >> 16) & 0xff));
        int right = rgb(im, 112, 20);
        assertTrue(Integer.toHexString(right), ((right >> 16) & 0xff) > (right & 0xff));
    }

    @Test
    public void brushedTextureDoesNotDependOnDrawingOrder() throws IOException
    {
        // A narrow fill, which steps back along its rows, gives the texture of a whole-area fill
        int metal = Chart.brushedMetalColor(0x8080c0, Chart.NormalGlare, 90);
        MultiChart whole = chart(60, 30);
        whole.getDrawArea().setBgColor(metal);
        MultiChart narrow = chart(60, 30);
        narrow.getDrawArea().polygon(new double[] { 20, 44, 44, 20 }, new double[] { 0, 0, 29, 29 },
            Chart.Transparent, metal);
        BufferedImage a = decode(whole.makeChart(Chart.PNG));
        BufferedImage b = decode(narrow.makeChart(Chart.PNG));
        // The polygon's border columns and the outer rows are left out, so only the inner fill is
        // compared.
        for (int y = 2; y < 28; ++y)
            for (int x = 23; x < 42; ++x)
                assertEquals(x + "," + y, rgb(a, x, y), rgb(b, x, y));
    }

    @Test
    public void brushedTextureOfAPlainColourCoversTheRow()
    {
        // A row filled with the texture of a plain colour is textured along its whole length
        DrawArea d = chart(120, 4).getDrawArea();
        d.setBgColor(d.addGlare(0x808080, 48));
        int[] row = d.getDrawBMP().getPixels();
        // Column 0 is not counted; fewer than 60 plain pixels out of 119 means the texture reaches
        // across the row.
        int plain = 0;
        for (int x = 1; x < 120; ++x)
            if (row[x] == 0x808080)
                ++plain;
        assertTrue("untextured pixels: " + plain, plain < 60);
    }

    // A 10 x 10 rectangle as a closed path of n x n edges
    private static void closedSquare(DrawBMP b, int n, int color)
    {
        b.shape.reset();
        // n = 1 gives 4 edges, and n = 6 gives 24, more than 20.
        double step = 10.0 / n;
        for (int i = 0; i < n; ++i)
        {
            b.shape.addLine(5 + i * step, 5, 5 + (i + 1) * step, 5, color, true);
            b.shape.addLine(15, 5 + i * step, 15, 5 + (i + 1) * step, color, true);
            b.shape.addLine(15 - i * step, 15, 15 - (i + 1) * step, 15, color, true);
            b.shape.addLine(5, 15 - i * step, 5, 15 - (i + 1) * step, color, true);
        }
        b.shape.drawPath(b, color, true, true);
    }

    @Test
    public void closedPathOfManyEdgesStartsBelowItsTop()
    {
        // With more than 20 edges a closed path is still filled from the row below its top
        DrawBMP few = new DrawArea().getDrawBMP();
        DrawBMP many = new DrawArea().getDrawBMP();
        few.setSize(20, 20, WHITE);
        many.setSize(20, 20, WHITE);
        closedSquare(few, 1, BLACK);
        closedSquare(many, 6, BLACK);
        // The pixels must match whatever the number of edges in the path.
        assertArrayEquals(few.getPixels(), many.getPixels());
    }

    // A 1 x 1 glyph of the given format and coverage at (x, y), drawn in color
    private static void glyph(DrawArea d, int x, int y, int format, byte[] coverage, int color)
    {
        GlyphBitmap g = new GlyphBitmap();
        g.rows = 1;
        g.columns = 1;
        g.format = format;
        g.data = coverage;
        TextSegment s = new TextSegment();
        s.glyph = g;
        ArrayList segments = new ArrayList();
        segments.add(s);
        d.drawText(segments, 0, 1, x, y, color);
    }

    // A white 10 x 10 area whose pixel (5, 4) is partly covered by a black Gouraud triangle, so it
    // holds a pending super-pixel until commitSuperPixels
    private static DrawArea halfCoveredPixel()
    {
        DrawArea d = chart(10, 10).getDrawArea();
        d.setAntiAlias(true, Chart.AntiAlias);
        d.drawGouraudTriangle(0, 0, 1, 9.5, 0, 1, 0, 9.5, 1, BLACK);
        return d;
    }

    @Test
    public void glyphOverAPendingSuperPixelStaysOpaque()
    {
        // The glyph is blended over the colour of the pending node, not over its handle
        DrawArea d = halfCoveredPixel();
        glyph(d, 5, 4, 4, new byte[] { (byte)0x80 }, RED);
        d.commitSuperPixels();
        int p = d.getDrawBMP().getPixels()[4 * 10 + 5];
        // A top byte of 0 means opaque; red above blue shows that the red glyph covered part of
        // the pixel.
        assertEquals(Integer.toHexString(p), 0, p >>> 24);
        assertTrue(Integer.toHexString(p), ((p >> 16) & 0xff) > (p & 0xff));
    }

    @Test
    public void brushOverAPendingSuperPixelIsResolved()
    {
        // setPixel recolours the node with the resolved brush colour, not the brush id (which acts as
        // transparent)
        DrawArea d = halfCoveredPixel();
        // A gradient from blue to blue resolves to plain blue at every point.
        int blue = d.linearGradientColor(0, 0, 10, 0, BLUE, BLUE, false);
        glyph(d, 5, 4, 0, new byte[] { (byte)0xff }, blue);
        d.commitSuperPixels();
        assertEquals(BLUE, d.getDrawBMP().getPixels()[4 * 10 + 5]);
    }

    @Test
    public void subPixelCoverageIsBlendedPerChannel()
    {
        // Coverage (0, 0, 255) in the 3-byte format is blended per channel, not taken as full coverage
        DrawArea d = chart(10, 10).getDrawArea();
        // Black with coverage 255 in the blue channel only clears blue and leaves red and green at
        // 255, which makes yellow.
        glyph(d, 4, 4, 5, new byte[] { 0, 0, (byte)0xff }, BLACK);
        assertEquals(YELLOW, d.getDrawBMP().getPixels()[4 * 10 + 4]);
    }

    @Test
    public void patternTilesLeftOfAndAboveItsOrigin() throws IOException
    {
        // The pattern offset is wrapped in x and y apart, not as one combined offset
        int[] tile = new int[12];
        for (int i = 0; i < 12; ++i)
            tile[i] = i * 0x10;
        MultiChart c = chart(8, 4);
        DrawArea d = c.getDrawArea();
        // The tile is 4 wide and 3 high, with origin (5, 2).
        int pattern = d.patternColor(tile, 3, 5, 2);
        d.rect(0, 0, 7, 3, pattern, pattern);
        BufferedImage im = decode(c.makeChart(Chart.PNG));
        for (int y = 0; y < 4; ++y)
            for (int x = 0; x < 8; ++x)
            {
                // Java's % keeps the sign of a negative operand, so the divisor is added before
                // the second %; for example, x = 0 gives (-5 % 4 + 4) % 4 = 3.
                int tx = ((x - 5) % 4 + 4) % 4, ty = ((y - 2) % 3 + 3) % 3;
                assertEquals(x + "," + y, tile[ty * 4 + tx], rgb(im, x, y));
            }
    }
}

package RalriTia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * PDF output: MetaDraw's replay into PdfRenderer, fonts embedded from the files FontRegistry finds
 * (cd.fontpath, set by the build), and the font reports of Chart.internalCmd.
 */
public class PdfOutputTest
{
	private static MultiChart chart()
	{
		MultiChart c = new MultiChart();
		c.setSize(320, 240);
		c.setBackground(0xffffff);
		return c;
	}

	// The page rendered at one pixel per point
	private static BufferedImage render(PDDocument doc) throws Exception
	{
		// Scale 1 gives one pixel per point, so a 320 × 240 chart renders to 320 × 240 pixels.
		return new PDFRenderer(doc).renderImage(0, 1f);
	}

	private static void assertColor(int expected, BufferedImage image, int x, int y)
	{
		int c = image.getRGB(x, y);
		// s = 0, 8 and 16 check blue, green and red, each within 8. Alpha is not checked.
		for (int s = 0; s <= 16; s += 8)
			assertEquals("pixel " + x + "," + y + " is " + Integer.toHexString(c & 0xffffff), (expected >> s) & 0xff,
				(c >> s) & 0xff, 8);
	}

	@Test
	public void pdfHasTheChartSizeItsShapesAndItsTitleText() throws Exception
	{
		MultiChart c = chart();
		c.addTitle("Quarterly Sales", "DejaVu Sans", 14);
		DrawArea d = c.getDrawArea();
		d.polygon(new double[] {40, 140, 140, 40}, new double[] {60, 60, 160, 160}, 0x000000, 0xff0000);
		// The gradient runs from x 180 to x 280, so x 185 is near its blue end and x 275 near its
		// green end.
		d.rect(180, 60, 280, 160, 0x000000, c.linearGradientColor(180, 0, 280, 0, 0x0000ff, 0x00ff00));

		byte[] pdf = c.makeChart(Chart.PDF);
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
		PDDocument doc = PDDocument.load(pdf);
		try
		{
			assertEquals(1, doc.getNumberOfPages());
			PDPage page = doc.getPage(0);
			assertEquals(320, page.getMediaBox().getWidth(), 0);
			assertEquals(240, page.getMediaBox().getHeight(), 0);

			BufferedImage image = render(doc);
			assertEquals(320, image.getWidth());
			assertEquals(240, image.getHeight());
			assertColor(0xff0000, image, 90, 110);
			// x 160 lies between the polygon (40..140) and the rectangle (180..280).
			assertColor(0xffffff, image, 160, 110);
			// the gradient runs from blue at the left to green at the right
			int left = image.getRGB(185, 110);
			int right = image.getRGB(275, 110);
			assertTrue((left & 0xff) > ((left >> 8) & 0xff));
			assertTrue(((right >> 8) & 0xff) > (right & 0xff));

			// the title's font is embedded, with a map back to its characters
			assertTrue(new PDFTextStripper().getText(doc).contains("Quarterly Sales"));
			PDResources resources = page.getResources();
			// The title is the only text drawn, so the first font name is taken as its font.
			COSName name = resources.getFontNames().iterator().next();
			PDFont font = resources.getFont(name);
			assertTrue(font instanceof PDType0Font);
			assertTrue(font.isEmbedded());
			// Six capital letters and "+" make the tag PDF uses to name an embedded subset.
			assertTrue(font.getName(), font.getName().matches("[A-Z]{6}\\+DejaVuSans"));
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void translucentColoursClipsAndSymbolsReachThePage() throws Exception
	{
		MultiChart c = chart();
		DrawArea d = c.getDrawArea();
		// half transparent red over white
		d.rect(20, 20, 100, 100, Chart.Transparent, 0x80ff0000);
		// the clip keeps the blue square's right half off the page
		d.setClipRect(120, 20, 160, 100);
		d.rect(120, 20, 200, 100, Chart.Transparent, 0x0000ff);
		// Resetting the clip to the whole page keeps the later merges from being cut.
		d.setClipRect(0, 0, 319, 239);
		// a symbol merged twice: a green square, then the same half transparent
		DrawArea symbol = d.createDrawArea(40, 40);
		symbol.rect(0, 0, 39, 39, Chart.Transparent, 0x00ff00);
		d.merge(symbol, 220, 20, 7, 0);
		// The second merge at transparency 128 should read half-blended at y 140: 0x7fff7f.
		d.merge(symbol, 220, 120, 7, 128);
		// a bitmap with a fully transparent right half
		int[] pixels = new int[20 * 10];
		for (int i = 0; i < pixels.length; ++i)
			pixels[i] = ((i % 20) < 10) ? 0x000000 : Chart.Transparent;
		// The 20 × 10 bitmap covers x 20..39 and y 200..209. Its left half (x 20..29) is black, so
		// x 24 is black and x 35 shows white.
		d.mergeBitMap(pixels, 20, 20, 200);

		PDDocument doc = PDDocument.load(c.makeChart(Chart.PDF));
		try
		{
			BufferedImage image = render(doc);
			// Half-transparent red over white leaves red full and green and blue at half.
			assertColor(0xff7f7f, image, 60, 60);
			assertColor(0x0000ff, image, 140, 60);
			assertColor(0xffffff, image, 180, 60);
			assertColor(0x00ff00, image, 240, 40);
			assertColor(0x7fff7f, image, 240, 140);
			assertColor(0x000000, image, 24, 204);
			assertColor(0xffffff, image, 35, 204);
			assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void brushedMetalAndJoinedShapeOutlines() throws Exception
	{
		MultiChart c = chart();
		c.setThickFrame(8, 0x8080ff, 0x000000);
		c.getDrawArea().rect(40, 40, 140, 140, Chart.Transparent, Chart.brushedGoldColor());
		PDDocument doc = PDDocument.load(c.makeChart(Chart.PDF));
		try
		{
			BufferedImage image = render(doc);
			// the brushed texture is written before the lighting brush it is based on
			int gold = image.getRGB(90, 90);
			assertTrue(Integer.toHexString(gold), ((gold >> 8) & 0xff) > (gold & 0xff) + 40);
			// the frame's inner outline is closed at its first corner
			assertColor(0x000000, image, 8, 231);
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void internalCmdReportsTheFontMapAndTheFontCache() throws Exception
	{
		MultiChart c = chart();
		c.addTitle("Cached", "DejaVu Sans", 12);
		c.makeChart(Chart.PDF);

		// every scanned face under its family and style (0-3)
		String map = Chart.internalCmd("PDFFontMap", 0);
		assertTrue(map.startsWith("=========== Font Mapper Report"));
		assertTrue(map.contains("dejavu sans:0, "));
		assertFalse(map.contains(":32, "));
		// This needs the DejaVu fonts installed under /usr/share/fonts/truetype on the machine
		// running the test.
		assertTrue(map.contains("==> /usr/share/fonts/truetype"));
		assertTrue(map.endsWith("Font Mapper Report End ==========\n"));

		String cache = Chart.internalCmd("PDFFontCache", 0);
		assertTrue(cache.startsWith("=========== PDF Font File Cache Report"));
		assertTrue(cache.contains("DejaVuSans.ttf, 0, "));
		assertTrue(cache.endsWith("PDF Font File Cache Report End ==========\n"));

		// entries used within the last hour stay; a zero limit empties the cache
		assertEquals("Done", Chart.internalCmd("PDFFlushOldFontCache", 3600));
		assertTrue(Chart.internalCmd("PDFFontCache", 0).contains("DejaVuSans.ttf, 0, "));
		// PDFFlushFontCache empties the cache whatever its argument.
		assertEquals("Done", Chart.internalCmd("PDFFlushFontCache", 0));
		assertTrue(Chart.internalCmd("PDFFontCache", 0).contains("*** Total: 0 entries"));
	}
}

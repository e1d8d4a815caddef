/*
 * Checks that a MultiChart with a title, a line, text, gradient, translucent, fully transparent
 * and patterned shapes is written as well-formed SVG. Each test parses the bytes with a
 * namespace-aware DOM parser and looks up SVG elements by local name and attribute through parse,
 * elements and find, which all the tests share. Further tests cover how a drop shadow grows the
 * canvas, clipping or corner painting for a rounded frame, and brushes that are still defined and
 * used after a dynamic layer is removed. SVGZ is checked to be exactly the gzip of the SVG bytes.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SVG and SVGZ output: MetaDraw's vector replay into VectorRenderer.
 */
public class VectorRendererTest
{
	/**
	 * Every lookup is made in this namespace, so an element written without it would not be found
	 * by elements or find.
	 */
	private static final String SVG_NS = "http://www.w3.org/2000/svg";

	private static Document parse(byte[] svg) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS would not match the SVG elements and
		// getLocalName on the root would return null.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(svg));
	}

	/**
	 * Copies the live NodeList into a raw list, in document order, so callers can index it; the
	 * list is empty when no element has that name.
	 */
	private static ArrayList elements(Document doc, String name)
	{
		ArrayList list = new ArrayList();
		NodeList nodes = doc.getElementsByTagNameNS(SVG_NS, name);
		for (int i = 0; i < nodes.getLength(); ++i)
			list.add(nodes.item(i));
		return list;
	}

	/**
	 * Returns the first element in document order whose attribute equals the value exactly, or
	 * null; a caller that dereferences a missing match fails with a NullPointerException instead
	 * of an assertion message.
	 */
	private static Element find(Document doc, String name, String attr, String value)
	{
		ArrayList list = elements(doc, name);
		for (int i = 0; i < list.size(); ++i)
			if (((Element)list.get(i)).getAttribute(attr).equals(value))
				return (Element)list.get(i);
		return null;
	}

	/**
	 * Gives each test a fresh 300 x 200 chart; the first test checks those sizes and a background
	 * rect filled #ffffcc.
	 */
	private static MultiChart chart()
	{
		MultiChart c = new MultiChart();
		c.setSize(300, 200);
		c.setBackground(0xffffcc);
		return c;
	}

	@Test
	public void svgHoldsTheChartAndSvgzIsItsGzip() throws Exception
	{
		MultiChart c = chart();
		c.addTitle("Sales Report");
		c.addLine(20, 150, 280, 150, 0xff0000, 3);
		c.addText(30, 60, "Hello", "normal", 12, 0x0000ff);
		// The gradient runs from red at (0, 0) to blue at (300, 0); the test later checks that its
		// first and last stops hold those two colours.
		int gradient = c.linearGradientColor(0, 0, 300, 0, 0xff0000, 0x0000ff);
		DrawArea d = c.getDrawArea();
		d.polygon(new double[] {40, 260, 150}, new double[] {180, 180, 100}, Chart.Transparent, gradient);
		// The low 24 bits, #008000, are the colour that find looks up; the top byte 0x80 becomes
		// fill-opacity.
		d.polygon(new double[] {60, 90, 75}, new double[] {170, 170, 120}, Chart.Transparent, 0x80008000);
		// Both edge and fill are transparent, so the test expects no polygon with points "1,1 2,1
		// 2,2" in the output.
		d.polygon(new double[] {1, 2, 2}, new double[] {1, 1, 2}, Chart.Transparent, Chart.Transparent);
		// The pattern colour must come out as a pattern definition holding an image, and the black
		// edge as a stroked path.
		d.rect(200, 20, 260, 50, 0x000000, d.patternColor(new int[] {0xff0000, 0xffffff, 0xffffff, 0xff0000}, 2, 0, 0));

		byte[] svg = c.makeChart(Chart.SVG);
		// Decodes only the first five bytes to show the output opens with an XML declaration.
		assertTrue(new String(svg, 0, 5, "UTF-8").equals("<?xml"));
		Document doc = parse(svg);
		Element root = doc.getDocumentElement();
		assertEquals("svg", root.getLocalName());
		assertEquals("300", root.getAttribute("width"));
		assertEquals("200", root.getAttribute("height"));
		assertNotNull("background", find(doc, "rect", "fill", "#ffffcc"));

		// The gradient brush is a definition with both end colours, used by the polygon
		Element g = (Element)elements(doc, "linearGradient").get(0);
		NodeList stops = g.getElementsByTagNameNS(SVG_NS, "stop");
		assertEquals("#ff0000", ((Element)stops.item(0)).getAttribute("stop-color"));
		assertEquals("#0000ff", ((Element)stops.item(stops.getLength() - 1)).getAttribute("stop-color"));
		// The polygon must reference the gradient by its generated id, not by a copied colour.
		assertNotNull(find(doc, "polygon", "fill", "url(#" + g.getAttribute("id") + ")"));

		// The pattern tile holds its image from the tile's corner; the rectangle's edge is one closed path
		Element tile = (Element)elements(doc, "pattern").get(0);
		assertEquals("0", ((Element)tile.getElementsByTagNameNS(SVG_NS, "image").item(0)).getAttribute("x"));
		assertNotNull(find(doc, "path", "fill", "url(#" + tile.getAttribute("id") + ")"));
		// The edge is found by its black stroke; a d attribute ending in Z shows the outline is
		// closed.
		assertTrue(find(doc, "path", "stroke", "#000000").getAttribute("d").endsWith("Z"));

		// Transparency 0x80 is opacity 127/255; a transparent fill and edge draw nothing
		Element translucent = find(doc, "polygon", "fill", "#008000");
		assertEquals(127 / 255.0, Double.parseDouble(translucent.getAttribute("fill-opacity")), 0.001);
		assertNull(find(doc, "polygon", "points", "1,1 2,1 2,2"));

		// The line layer, drawn as a line or polyline
		Element line = find(doc, "line", "stroke", "#ff0000");
		// Either element form is accepted, so the check pins only the red stroke and the width of
		// 3.
		if (line == null)
			line = find(doc, "polyline", "stroke", "#ff0000");
		assertEquals("3", line.getAttribute("stroke-width"));

		StringBuilder text = new StringBuilder();
		ArrayList texts = elements(doc, "text");
		for (int i = 0; i < texts.size(); ++i)
			text.append(((Element)texts.get(i)).getTextContent());
		// Whitespace is stripped before matching, so the title passes whether its words sit in one
		// text element or are split across several.
		String all = text.toString().replaceAll("\\s", "");
		assertTrue(all, all.contains("SalesReport") && all.contains("Hello"));
		assertNotNull(find(doc, "text", "fill", "#0000ff"));

		byte[] svgz = c.makeChart(Chart.SVGZ);
		// Byte-for-byte equality shows that SVGZ is the same document compressed, not a separate
		// rendering.
		assertArrayEquals(svg, new GZIPInputStream(new ByteArrayInputStream(svgz)).readAllBytes());
	}

	@Test
	public void dropShadowGrowsTheCanvasAndRoundedCornersClip() throws Exception
	{
		MultiChart c = chart();
		c.setRoundedFrame(0xffffff, 20);
		c.setDropShadow(0x808080, 4, 4, 6);
		Document doc = parse(c.makeChart(Chart.SVG));

		// Padding max(0, blur - offset) before and blur + offset after: 300 + 2 + 10
		assertEquals("312", doc.getDocumentElement().getAttribute("width"));
		assertEquals("212", doc.getDocumentElement().getAttribute("height"));
		Element blur = (Element)elements(doc, "feGaussianBlur").get(0);
		// stdDeviation 3 is half the blur of 6 passed to setDropShadow.
		assertEquals("3", blur.getAttribute("stdDeviation"));
		// The filter is reached as the blur's parent, and the shadow path must use it by id.
		Element filter = (Element)blur.getParentNode();
		assertNotNull(find(doc, "path", "filter", "url(#" + filter.getAttribute("id") + ")"));
		// With a shadow the corners outside the frame are transparent: the content is clipped
		boolean rounded = false;
		ArrayList clips = elements(doc, "clipPath");
		for (int i = 0; i < clips.size(); ++i)
		{
			NodeList paths = ((Element)clips.get(i)).getElementsByTagNameNS(SVG_NS, "path");
			// "A20 20" is an arc command whose radii equal the corner radius of 20; with |= any
			// one clip path that has such an arc is enough.
			rounded |= (paths.getLength() > 0) && ((Element)paths.item(0)).getAttribute("d").contains("A20 20");
		}
		assertTrue(rounded);
	}

	@Test
	public void roundedCornersWithoutShadowArePaintedInTheFrameColour() throws Exception
	{
		MultiChart c = chart();
		c.setRoundedFrame(0x123456, 15);
		Document doc = parse(c.makeChart(Chart.SVG));
		Element corners = find(doc, "path", "fill", "#123456");
		// The corners are a single path in the frame colour; the evenodd rule and arcs of radius
		// 15 match setRoundedFrame.
		assertEquals("evenodd", corners.getAttribute("fill-rule"));
		assertTrue(corners.getAttribute("d").contains("A15 15"));
		// Without setDropShadow, no blur filter is written.
		assertTrue(elements(doc, "feGaussianBlur").isEmpty());
	}

	@Test
	public void brushesWrittenLaterOrCutByADynamicLayerStillPaint() throws Exception
	{
		// A brushed metal colour is written before the lighting brush it is based on
		MultiChart c = chart();
		c.setBackground(Chart.brushedGoldColor());
		// A dash line colour first written inside a dynamic layer is cut with it and written again
		int dash = c.dashLineColor(0xff0000, Chart.DashLine);
		c.initDynamicLayer().line(10, 10, 290, 10, dash, 1);
		c.removeDynamicLayer();
		c.getDrawArea().line(10, 20, 290, 20, dash, 1);
		Document doc = parse(c.makeChart(Chart.SVG));
		// The first rect in document order is taken as the background, and its fill must be a
		// url(#id) reference.
		String fill = ((Element)elements(doc, "rect").get(0)).getAttribute("fill");
		assertTrue(fill, fill.startsWith("url(#"));
		// substring(5, length - 1) strips "url(#" and ")" to leave the id, which a linearGradient
		// must define.
		assertNotNull(find(doc, "linearGradient", "id", fill.substring(5, fill.length() - 1)));
		Element line = find(doc, "line", "stroke", "#ff0000");
		// The first red line found is the one at y 20, so the line drawn in the removed dynamic
		// layer does not come before it in the document.
		assertEquals("20", line.getAttribute("y1"));
		// A non-empty dash array shows the dash colour still resolves after the layer that first
		// used it was removed.
		assertFalse(line.getAttribute("stroke-dasharray").isEmpty());
	}
}

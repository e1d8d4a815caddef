package RalriTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * The PDF target of MetaDraw's replay (MetaDraw.writePdf). The top-level instance is a one-page
 * document the size of the chart; a symbol's instance (with a parent) becomes a Form XObject of the
 * same document. Content is written in chart pixels with y growing downward and integer coordinates
 * at pixel centres; the page flips it into PDF space when the document is written.
 */
class PdfRenderer
{
	private MetaDraw owner;
	private PdfRenderer parent;
	/**
	 * Object numbers, alpha states and fonts are shared through root; a symbol's instance keeps
	 * its own content, resources and brushes.
	 */
	private PdfRenderer root;
	/**
	 * While set, brush ids this instance does not define are looked up in the parent.
	 */
	private boolean subDrawMode;
	private HashMap brushes = new HashMap();
	private StringBuilder content = new StringBuilder();
	// category ("ExtGState", "Shading", "XObject", "Font") -> (resource name -> object number)
	private LinkedHashMap resources = new LinkedHashMap();
	private int width = 1;
	private int height = 1;
	/**
	 * A setClipRect q is waiting for its Q; closeClip balances it.
	 */
	private boolean clipOpen;
	/**
	 * Edges of the current clip, half a pixel outside the pixel centres; setBgColor fills this
	 * box.
	 */
	private double[] clipBox = new double[4];
	/**
	 * Radii of the last setBgRoundedClip, reused by setBgDropShadow.
	 */
	private int[] bgRadii = new int[4];
	/**
	 * 0 until the symbol is first merged; drawing after that does not reach the written form.
	 */
	private int form;

	// The polyline being collected: segments of one colour and width joined end to start
	private Path run;
	private int runColor;
	private int runWidth;
	/**
	 * A segment extends the run only if it starts exactly here.
	 */
	private double runX;
	private double runY;

	// Gouraud triangles of one transparency waiting to go out as one mesh: {x, y, colour} per vertex
	private ArrayList mesh = new ArrayList();
	/**
	 * The transparency byte all triangles in mesh share.
	 */
	private int meshTransparency;

	// The document, kept by the top-level instance
	private ArrayList objects;
	private HashMap alphaStates;
	private MetaTextRenderer text;

	ShapeBuilder shape = new ShapeBuilder();

	PdfRenderer(MetaDraw owner, PdfRenderer parent)
	{
		this.owner = owner;
		this.parent = parent;
		root = (parent == null) ? this : parent.root;
		// Only the top-level instance reserves objects 1 to 4, before any other, so writeTo can
		// fill the fixed numbers the catalog, page tree and page refer to.
		if (parent == null)
		{
			objects = new ArrayList();
			alphaStates = new HashMap();
			// 1 catalog, 2 page tree, 3 page, 4 page content
			for (int i = 0; i < 4; ++i)
				reserveObject();
			text = new MetaTextRenderer(this);
		}
	}

	/**
	 * A colour as the replay uses it: a plain colour, or a brush defined by one of the set...Color
	 * calls. Brushes keep their colours resolved when they are defined.
	 */
	static class Paint
	{
		static final int FLAT = 0, LINEAR = 1, RADIAL = 2, ANGLE = 3, TRANSFORM = 4, ZONE = 5, PATTERN = 6, BASE = 7;
		int kind;
		// FLAT: the colour; LINEAR, RADIAL, ANGLE: the colour table; PATTERN: the tile's pixels; BASE:
		// the colour (or brush) it paints, looked up when used
		int[] colors;
		// LINEAR x1 y1 x2 y2 (table start to end); RADIAL cx cy rx ry; ANGLE cx cy start sweep;
		// TRANSFORM the matrix from destination to source; ZONE the threshold; PATTERN w h x y
		double[] geometry;
		// LINEAR, RADIAL: repeat; ZONE: test y instead of x
		boolean flag;
		// TRANSFORM: the colour transformed; ZONE: first up to the threshold, second past it
		Paint first;
		Paint second;
		// on, off, on, off lengths of a dash line colour
		int[] dash;
		// objects already written: image of a pattern, shadings of a gradient that does not repeat
		int image;
		int shading;
		int maskShading;

		Paint(int kind, int[] colors, double[] geometry)
		{
			this.kind = kind;
			this.colors = colors;
			this.geometry = geometry;
		}

		/**
		 * The copy shares colors, geometry, dash and sub paints, so none may be changed in place;
		 * cached objects are not copied, so the copy writes its own.
		 */
		Paint copy()
		{
			Paint p = new Paint(kind, colors, geometry);
			p.flag = flag;
			p.first = first;
			p.second = second;
			p.dash = dash;
			return p;
		}

		/** One colour standing for the brush where only a plain colour can be used (lines, text). */
		int flat()
		{
			// TRANSFORM and ZONE have no colours of their own; ZONE stands for its colour up to
			// the threshold.
			if ((kind == TRANSFORM) || (kind == ZONE))
				return (first != null) ? first.flat() : second.flat();
			// Entry 128 of a 256-entry table; the only colour of a FLAT paint.
			return colors[colors.length / 2];
		}

		/** A copy with every colour's brightness adjusted (1024 = unchanged). */
		Paint adjust(int brightness)
		{
			Paint p = copy();
			if (colors != null)
			{
				p.colors = new int[colors.length];
				for (int i = 0; i < colors.length; ++i)
					p.colors[i] = DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(colors[i], brightness);
			}
			if (first != null)
				p.first = first.adjust(brightness);
			if (second != null)
				p.second = second.adjust(brightness);
			return p;
		}
	}

	/** A path in content-stream syntax, with the bounding box of its points. */
	static class Path
	{
		StringBuilder sb = new StringBuilder();
		/**
		 * Starts inverted so the first point sets it; a path with no points keeps it inverted.
		 */
		double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		private double lastX;
		private double lastY;
		private double startX;
		private double startY;

		/**
		 * Control points count too; a Bézier lies inside the hull of its points, so the box still
		 * encloses the curve.
		 */
		private Path point(double x, double y, String op)
		{
			box[0] = Math.min(box[0], x);
			box[1] = Math.min(box[1], y);
			box[2] = Math.max(box[2], x);
			box[3] = Math.max(box[3], y);
			lastX = x;
			lastY = y;
			sb.append(num(x)).append(' ').append(num(y)).append(op);
			return this;
		}

		Path move(double x, double y)
		{
			// Kept for closeLoop, which closes only when the subpath returns near here.
			startX = x;
			startY = y;
			return point(x, y, " m\n");
		}

		Path line(double x, double y)
		{
			return point(x, y, " l\n");
		}

		Path close()
		{
			sb.append("h\n");
			return this;
		}

		Path rect(double x0, double y0, double x1, double y1)
		{
			return move(x0, y0).line(x1, y0).line(x1, y1).line(x0, y1).close();
		}

		/**
		 * Appends a chain of cubic Béziers {x0, y0, then c1x, c1y, c2x, c2y, x, y per piece}, starting
		 * a subpath or joining the current point to the chain's start. Straight pieces become lines.
		 */
		Path chain(double[] q, boolean start)
		{
			// q holds 2 + 6n values; no line is written when already at the chain's start.
			if (start)
				move(q[0], q[1]);
			else if ((q[0] != lastX) || (q[1] != lastY))
				line(q[0], q[1]);
			for (int i = 2; i < q.length; i += 6)
			{
				// Control points on the piece's ends, as addLine makes them, mean a straight
				// piece: one line, or nothing when it ends at the current point.
				if ((q[i] == q[i - 2]) && (q[i + 1] == q[i - 1]) && (q[i + 2] == q[i + 4]) && (q[i + 3] == q[i + 5]))
				{
					if ((q[i + 4] != lastX) || (q[i + 5] != lastY))
						line(q[i + 4], q[i + 5]);
				}
				else
				{
					point(q[i], q[i + 1], " ");
					point(q[i + 2], q[i + 3], " ");
					point(q[i + 4], q[i + 5], " c\n");
				}
			}
			return this;
		}
	}

	/**
	 * Collects the pieces of one MetaDraw shape (lines and elliptic arcs, in any order) and draws
	 * them as one even-odd path, the pieces chained end to start.
	 */
	static class ShapeBuilder
	{
		private ArrayList pieces = new ArrayList();
		private ArrayList colors = new ArrayList();

		void reset()
		{
			pieces.clear();
			colors.clear();
		}

		void addLine(double x1, double y1, double x2, double y2, int color, boolean exact)
		{
			// A line as a Bézier with control points on its ends, so chain writes it as a line;
			// exact is not used.
			add(new double[] {x1, y1, x1, y1, x2, y2, x2, y2}, color);
		}

		/**
		 * An arc of the ellipse at the rounded centre from offset (x1, y1) to (x2, y2), offsets with y
		 * up, on the left half when an x offset is negative, else on the right half.
		 */
		void addArc(double cx, double cy, int rx, int ry, double x1, double y1, double x2, double y2, int color)
		{
			// With both x offsets 0 the direction decides: from the bottom (0, -ry) up to the top
			// is the left half, top to bottom the right.
			boolean left = (x1 < 0) || (x2 < 0) || ((x1 == 0) && (x2 == 0) && (y2 > y1));
			add(arc(cx, cy, rx, ry, angleOf(x1, y1, rx, ry, left), angleOf(x2, y2, rx, ry, left)), color);
		}

		/** An arc clockwise from startAngle to endAngle (degrees clockwise from 12 o'clock). */
		void addArc2(double cx, double cy, int rx, int ry, double startAngle, double endAngle, double x1, double y1,
			double x2, double y2, int color, boolean inverted)
		{
			// Past 360 so the arc always runs clockwise: 300 to 30 becomes 300 to 390; the offsets
			// and inverted are not used.
			add(arc(cx, cy, rx, ry, startAngle, (endAngle < startAngle) ? endAngle + 360 : endAngle), color);
		}

		private void add(double[] piece, int color)
		{
			pieces.add(piece);
			colors.add(Integer.valueOf(color));
		}

		// The angle clockwise from 12 o'clock of an offset (y up) on the given half of the ellipse
		private static double angleOf(double x, double y, int rx, int ry, boolean left)
		{
			// Offsets are divided by the radii: (rx, 0) gives 90, (0, -ry) gives 180, negated on
			// the left half.
			double a = Math.toDegrees(Math.atan2(Math.abs(x) / rx, y / ry));
			return left ? -a : a;
		}

		private static double[] arc(double cx, double cy, int rx, int ry, double a1, double a2)
		{
			// Minus 90 turns clockwise-from-12 into arcPoints' angle from +x with y down: 0
			// becomes -90, straight up.
			return arcPoints(Math.round(cx), Math.round(cy), rx, ry, a1 - 90, a2 - 90);
		}

		private static boolean near(double x1, double y1, double x2, double y2)
		{
			// One pixel of slack per axis, so ends that differ by rounding still chain.
			return (Math.abs(x1 - x2) <= 1) && (Math.abs(y1 - y2) <= 1);
		}

		/** Fills the shape with fill and, unless skipOutline, strokes each piece 1 px in its colour. */
		void drawPath(PdfRenderer t, int fill, boolean isClosed, boolean skipOutline)
		{
			int n = pieces.size();
			// A shape with no pieces draws nothing.
			if (n == 0)
				return;
			Path path = new Path();
			boolean[] used = new boolean[n];
			int last = -1;
			double endX = 0;
			double endY = 0;
			for (int k = 0; k < n; ++k)
			{
				// the next piece that starts (or, reversed, ends) where the last one ended
				int pick = -1;
				boolean reverse = false;
				// Searching from the piece after the last and wrapping, pieces given in order
				// chain in order; the first piece skips the search.
				for (int m = 1; (last >= 0) && (m < n) && (pick < 0); ++m)
				{
					int i = (last + m) % n;
					double[] q = (double[])pieces.get(i);
					if (used[i])
						continue;
					if (near(q[0], q[1], endX, endY))
						pick = i;
					else if (near(q[q.length - 2], q[q.length - 1], endX, endY))
					{
						pick = i;
						reverse = true;
					}
				}
				boolean joined = (pick >= 0);
				if (!joined)
				{
					// No continuation: the first unused piece starts a new subpath and the
					// previous one is closed.
					for (pick = 0; used[pick]; ++pick)
						;
					if (last >= 0)
						path.close();
				}
				double[] q = (double[])pieces.get(pick);
				// Reversing the point pairs traces the same Béziers backwards, control points
				// included.
				if (reverse)
				{
					double[] r = new double[q.length];
					for (int i = 0; i < q.length; i += 2)
					{
						r[i] = q[q.length - 2 - i];
						r[i + 1] = q[q.length - 1 - i];
					}
					q = r;
				}
				// Ends within 1 px but not equal get a short bridging line from chain.
				path.chain(q, !joined);
				used[pick] = true;
				last = pick;
				endX = q[q.length - 2];
				endY = q[q.length - 1];
			}
			// Even-odd, so overlapping subpaths leave holes; isClosed is not used.
			t.fill(path.close(), fill, true);
			if (skipOutline)
				return;
			// one stroke per outline colour; pieces that continue each other are one subpath, closed
			// when it comes back to its start so that every corner is joined
			LinkedHashMap outlines = new LinkedHashMap();
			for (int i = 0; i < n; ++i)
			{
				Path p = (Path)outlines.get(colors.get(i));
				if (p == null)
					outlines.put(colors.get(i), p = new Path());
				double[] q = (double[])pieces.get(i);
				// Unlike the fill, pieces are not reversed: one joins only if it starts near where
				// its colour's path ended.
				boolean joined = (p.sb.length() > 0) && near(q[0], q[1], p.lastX, p.lastY);
				if (!joined)
					closeLoop(p);
				p.chain(q, !joined);
			}
			// Colours stroke in the order they first appear; each last subpath gets its closing
			// check here.
			for (Iterator i = outlines.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry)i.next();
				t.stroke(closeLoop((Path)e.getValue()), ((Integer)e.getKey()).intValue(), 1);
			}
		}

		private static Path closeLoop(Path p)
		{
			// An open chain stays open, as closing it would draw a side the shape lacks.
			return ((p.sb.length() > 0) && near(p.lastX, p.lastY, p.startX, p.startY)) ? p.close() : p;
		}
	}

	/**
	 * Béziers of the elliptic arc (cx + rx cos t, cy + ry sin t) from t0 to t1 (degrees, y down so
	 * that growing t turns clockwise on screen), in the chain form of Path.chain.
	 */
	static double[] arcPoints(double cx, double cy, double rx, double ry, double t0, double t1)
	{
		// One Bézier per started 90 degrees: 90 gives 1, 100 gives 2, 0 still 1; the epsilon keeps
		// 180.0000000001 at 2.
		int n = Math.max(1, (int)Math.ceil(Math.abs(t1 - t0) / 90 - 1e-9));
		double step = Math.toRadians(t1 - t0) / n;
		double a = Math.toRadians(t0);
		// About 0.5523 of the radius for a 90-degree step.
		double k = 4.0 / 3 * Math.tan(step / 4);
		double[] r = new double[2 + 6 * n];
		r[0] = cx + rx * Math.cos(a);
		r[1] = cy + ry * Math.sin(a);
		for (int i = 2; i < r.length; i += 6)
		{
			double b = a + step;
			// First control point along the tangent (-sin, cos) at a; the second comes back along
			// the tangent at b.
			r[i] = r[i - 2] - k * rx * Math.sin(a);
			r[i + 1] = r[i - 1] + k * ry * Math.cos(a);
			r[i + 4] = cx + rx * Math.cos(b);
			r[i + 5] = cy + ry * Math.sin(b);
			r[i + 2] = r[i + 4] + k * rx * Math.sin(b);
			r[i + 3] = r[i + 5] - k * ry * Math.cos(b);
			a = b;
		}
		return r;
	}

	/** Centre x, centre y and radius of the corners TL, TR, BR, BL of a rounded rectangle. */
	private static double[][] corners(double x1, double y1, double x2, double y2, double[] radii)
	{
		double[][] c = new double[4][];
		// Radii are clamped to 0 and half the shorter side: 30 on a 100 x 40 box becomes 20.
		double max = Math.min(x2 - x1, y2 - y1) / 2;
		for (int k = 0; k < 4; ++k)
		{
			double r = Math.max(0, Math.min(max, radii[k]));
			// A zero radius puts the centre on the corner; the arc collapses and chain writes a
			// sharp corner.
			c[k] = new double[] {((k == 0) || (k == 3)) ? x1 + r : x2 - r, (k < 2) ? y1 + r : y2 - r, r};
		}
		return c;
	}

	// The part of corner k (TL, TR, BR, BL) from a to b degrees past its start angle
	private static double[] cornerArc(double[][] c, int k, double a, double b)
	{
		// TL starts at 180 (9 o'clock) and each next corner 90 later, so the arcs follow clockwise
		// on screen.
		double s = 180 + 90 * k;
		return arcPoints(c[k][0], c[k][1], c[k][2], c[k][2], s + a, s + b);
	}

	private static Path roundedRect(Path p, double x1, double y1, double x2, double y2, double[] radii)
	{
		// The first corner starts the subpath, chain joins later corners by straight sides, and
		// close adds the left side.
		double[][] c = corners(x1, y1, x2, y2, radii);
		for (int k = 0; k < 4; ++k)
			p.chain(cornerArc(c, k, 0, 90), k == 0);
		return p.close();
	}

	static String num(double v)
	{
		// PDF has no NaN or infinity.
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "0";
		// Three decimals, no exponent, trailing zeros dropped: 2/3 gives 0.667, 12.0 gives 12,
		// 0.0004 gives 0.
		return BigDecimal.valueOf(Math.round(v * 1000), 3).stripTrailingZeros().toPlainString();
	}

	private static String rgb(int c)
	{
		// The transparency byte is left to opacity.
		return num(((c >> 16) & 0xff) / 255.0) + " " + num(((c >> 8) & 0xff) / 255.0) + " " + num((c & 0xff) / 255.0);
	}

	private static boolean isClear(int c)
	{
		// Colours are 0xTTRRGGBB with TT the transparency: 0xff fully clear, 0 opaque.
		return (c >>> 24) == 0xff;
	}

	/**
	 * The n-entry colour table of {position, colour, ...} stops as DrawBMP's gradient brushes build it:
	 * positions scaled to the last one, a fully transparent end taking the other end's RGB.
	 */
	static int[] gradientTable(int[] stops, int n)
	{
		int[] table = new int[n];
		// The last position spans the table; at 0 or with no stops, 256 is used.
		int maxStop = (stops.length > 1) ? stops[stops.length - 2] : 256;
		if (maxStop <= 0)
			maxStop = 256;
		double shrink = (double)n / maxStop;
		int s = 0;
		int start = 0;
		int next = -1;
		int length = 1;
		int c0 = (stops.length > 1) ? stops[1] : 0;
		int c1 = c0;
		for (int i = 0; i < n; ++i)
		{
			// Stops that shrink to nothing are skipped; before the first position w clamps to 0
			// and past the last to 256, giving the end colours.
			while ((i >= next) && (s + 4 <= stops.length))
			{
				s += 2;
				start = (int)Math.round(stops[s - 2] * shrink);
				next = (int)Math.round(stops[s] * shrink);
				length = Math.max(1, next - start);
				c0 = stops[s - 1];
				c1 = stops[s + 1];
				// A transparent end takes the other end's RGB, so the blend fades only in opacity.
				if (c0 == Chart.Transparent)
					c0 = 0xff000000 | (c1 & 0xffffff);
				if (c1 == Chart.Transparent)
					c1 = 0xff000000 | (c0 & 0xffffff);
			}
			// Rounded weight 0-256: over a 256-entry segment it runs from 1 at its first entry to
			// 256 at its last.
			int w = Math.max(0, Math.min(256, (((i - start) << 8) + 128 + (length >> 1)) / length));
			int c = 0;
			// All four bytes blend, transparency included.
			for (int b = 0; b < 32; b += 8)
				c |= ((((c0 >>> b) & 0xff) * (256 - w) + ((c1 >>> b) & 0xff) * w + 128) >> 8) << b;
			// A fully clear blend is stored as Chart.Transparent itself.
			table[i] = isClear(c) ? Chart.Transparent : c;
		}
		return table;
	}

	/**
	 * The 256 shades of base along a lighting level curve ({position, scale} pairs, 1024 = 1.0, above
	 * 1024 towards white), as DrawBMP's lighting brushes make them.
	 */
	static int[] lightingTable(int[] levels, int base)
	{
		int[] table = new int[256];
		int s = 0;
		int low = 0;
		int end = -1;
		int range = 1;
		int[] v = new int[4];
		for (int x = 0; x < 256; ++x)
		{
			// One segment is entered per x; v holds scale and offset at its start (0, 1) and end
			// (2, 3).
			if ((x > end) && (s + 4 <= levels.length))
			{
				s += 2;
				low = levels[s - 2];
				end = levels[s];
				range = Math.max(1, end - low);
				for (int k = 0; k < 2; ++k)
				{
					int scale = levels[s - 1 + 2 * k];
					// Above 1024 the colour moves towards white: 2048 gives multiplier 512 and
					// offset 128, so 0 becomes 128 and 255 stays 255.
					v[2 * k] = (scale <= 1024) ? scale : (1024 * 1024) / scale;
					v[2 * k + 1] = (scale <= 1024) ? 0 : 255 - (255 * 1024) / scale;
				}
			}
			int d = x - low;
			int scale = (v[0] * (range - d) + v[2] * d + range / 2) / range;
			int offset = (v[1] * (range - d) + v[3] * d + range / 2) / range;
			// Base's transparency byte is kept; only the three colour bytes change.
			int c = base & 0xff000000;
			for (int b = 0; b <= 16; b += 8)
				c |= Math.max(0, Math.min(255, ((((base >> b) & 0xff) * scale) >> 10) + offset)) << b;
			// A fully clear base gives an all-clear table.
			table[x] = isClear(base) ? Chart.Transparent : c;
		}
		return table;
	}

	// The common transparency byte of the colours, or -1 when they differ
	private static int transparencyOf(int[] colors)
	{
		// colors must not be empty.
		int t = colors[0] >>> 24;
		for (int i = 1; i < colors.length; ++i)
			if ((colors[i] >>> 24) != t)
				return -1;
		return t;
	}

	// ---- the document ----

	int reserveObject()
	{
		// Numbers start at 1: index n - 1 holds object n.
		root.objects.add(null);
		return root.objects.size();
	}

	void setObject(int n, String body)
	{
		root.objects.set(n - 1, bytes(body));
	}

	int addObject(String body)
	{
		int n = reserveObject();
		setObject(n, body);
		return n;
	}

	int addStream(String dict, byte[] data)
	{
		return setStream(reserveObject(), dict, data);
	}

	/** Object n becomes a Flate-compressed stream; dict holds the entries besides Filter and Length. */
	int setStream(int n, String dict, byte[] data)
	{
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!d.finished())
			b.write(buffer, 0, d.deflate(buffer));
		d.end();
		byte[] z = b.toByteArray();
		b.reset();
		// Length counts only compressed bytes; the line end before endstream is not data.
		byte[] head = bytes("<< " + dict + " /Filter /FlateDecode /Length " + z.length + " >>\nstream\n");
		b.write(head, 0, head.length);
		b.write(z, 0, z.length);
		b.write('\n');
		b.write(bytes("endstream"), 0, 9);
		root.objects.set(n - 1, b.toByteArray());
		return n;
	}

	static byte[] bytes(String s)
	{
		// Each char becomes its low byte, so only chars up to 0xff survive as they are.
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; ++i)
			b[i] = (byte)s.charAt(i);
		return b;
	}

	/** Names object obj in this content stream's resources. */
	String resource(String category, String prefix, int obj)
	{
		// Each form and the page list only what their own content uses.
		Map m = (Map)resources.get(category);
		if (m == null)
			resources.put(category, m = new LinkedHashMap());
		// Names are prefix plus object number, so adding an object again changes nothing.
		m.put(prefix + obj, Integer.valueOf(obj));
		return "/" + prefix + obj;
	}

	private String resourceDict()
	{
		StringBuilder sb = new StringBuilder("<<");
		for (Iterator i = resources.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry)i.next();
			sb.append(" /").append(e.getKey()).append(" <<");
			for (Iterator j = ((Map)e.getValue()).entrySet().iterator(); j.hasNext();)
			{
				Map.Entry r = (Map.Entry)j.next();
				sb.append(" /").append(r.getKey()).append(' ').append(r.getValue()).append(" 0 R");
			}
			sb.append(" >>");
		}
		return sb.append(" >>").toString();
	}

	// An ExtGState with fill and stroke opacity alpha (0-255), ready to use: "/GSn gs "
	private String alphaState(int alpha)
	{
		// One state per alpha for the document, but its name is added to this instance's resources
		// at each use.
		Integer obj = (Integer)root.alphaStates.get(Integer.valueOf(alpha));
		if (obj == null)
		{
			obj = Integer.valueOf(addObject("<< /Type /ExtGState /ca " + num(alpha / 255.0) + " /CA " + num(alpha / 255.0) + " >>"));
			root.alphaStates.put(Integer.valueOf(alpha), obj);
		}
		return resource("ExtGState", "GS", obj.intValue()) + " gs ";
	}

	private String opacity(int c)
	{
		// Opaque colours need no state; the caller's q ... Q drops it again.
		return ((c >>> 24) == 0) ? "" : alphaState(255 - (c >>> 24));
	}

	private int imageObject(int[] pixels, int w, int h)
	{
		byte[] colors = new byte[w * h * 3];
		byte[] alpha = new byte[w * h];
		boolean masked = false;
		for (int i = 0; i < w * h; ++i)
		{
			int c = pixels[i];
			colors[3 * i] = (byte)(c >> 16);
			colors[3 * i + 1] = (byte)(c >> 8);
			colors[3 * i + 2] = (byte)c;
			alpha[i] = (byte)(255 - (c >>> 24));
			masked |= ((c >>> 24) != 0);
		}
		String dict = "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /BitsPerComponent 8 /ColorSpace /Device";
		// The grey soft mask, written first, exists only when some pixel is not opaque.
		return addStream(dict + "RGB" + (masked ? " /SMask " + addStream(dict + "Gray", alpha) + " 0 R" : ""), colors);
	}

	// Draws image obj with its top-left corner at (x, y), w by h
	private void drawImage(int obj, double x, double y, double w, double h)
	{
		// -h flips the unit square so the image's first row lands at y, the top in this y-down
		// space.
		content.append("q ").append(num(w)).append(" 0 0 ").append(num(-h)).append(' ').append(num(x)).append(' ')
			.append(num(y + h)).append(" cm ").append(resource("XObject", "Im", obj)).append(" Do Q\n");
	}

	/** The Form XObject of this symbol, written at its first use. */
	private int formObject()
	{
		// The BBox reaches the canvas's pixel edges.
		if (form == 0)
			form = writeForm(new double[] {-0.5, -0.5, width - 0.5, height - 0.5});
		return form;
	}

	// This content as a transparency group
	private int writeForm(double[] box)
	{
		// Pending lines, triangles and an open clip must be in the content before it is written.
		finish();
		return addStream("/Type /XObject /Subtype /Form /BBox [" + boxText(box) + "] /Group << /S /Transparency >> /Resources "
			+ resourceDict(), bytes(content.toString()));
	}

	private static String boxText(double[] box)
	{
		return num(box[0]) + " " + num(box[1]) + " " + num(box[2]) + " " + num(box[3]);
	}

	// ---- content ----

	// The content stream, after the pending polyline and triangles
	private StringBuilder out()
	{
		// Everything appending to content goes through here or just did, so pending lines and
		// triangles keep drawing order.
		flushPolyline();
		flushMesh();
		return content;
	}

	private void finish()
	{
		out();
		closeClip();
	}

	private void closeClip()
	{
		if (clipOpen)
			content.append("Q\n");
		clipOpen = false;
	}

	private void resetClip()
	{
		clipBox = new double[] {-0.5, -0.5, width - 0.5, height - 0.5};
	}

	/** Puts everything drawn so far on the w x h canvas under matrix, after the drawing in before. */
	private void wrap(String before, String matrix, int w, int h)
	{
		// before is drawn first, then the earlier content under matrix, clipped to the old w x h
		// canvas; callers finish() first so no clip is left open inside.
		content.insert(0, before + "q " + matrix + " cm -0.5 -0.5 " + w + " " + h + " re W n\n").append("Q\n");
	}

	// Cuts what the calls since mark wrote out of the content
	private String cut(int mark)
	{
		String s = content.substring(mark);
		content.setLength(mark);
		return s;
	}

	Paint resolve(int c)
	{
		// Colours with the top nine bits set are brush ids; an id not found paints as
		// Chart.Transparent.
		if ((c & 0xff800000) == 0xff800000)
		{
			// Own brushes first, then each parent while the instance it comes from is in sub-draw
			// mode.
			for (PdfRenderer t = this; t != null; t = t.subDrawMode ? t.parent : null)
			{
				// BASE is looked up again at each use.
				Paint p = (Paint)t.brushes.get(Integer.valueOf(c));
				if (p != null)
					return (p.kind == Paint.BASE) ? resolve(p.colors[0]) : p;
			}
			c = Chart.Transparent;
		}
		return new Paint(Paint.FLAT, new int[] {c}, null);
	}

	private void define(int id, Paint p)
	{
		brushes.put(Integer.valueOf(id), p);
	}

	void fill(Path path, int color, boolean evenOdd)
	{
		Paint p = resolve(color);
		StringBuilder o = out();
		if (p.kind != Paint.FLAT)
		{
			// The brush covers the path's box through a clip of the path; Q ends the clip.
			o.append("q\n").append(path.sb).append(evenOdd ? "W* n\n" : "W n\n");
			paintRegion(p, path.box);
			o.append("Q\n");
		}
		else if (!isClear(p.colors[0]))
			o.append("q ").append(opacity(p.colors[0])).append(rgb(p.colors[0])).append(" rg\n").append(path.sb).append(evenOdd ? "f* Q\n" : "f Q\n");
	}

	void stroke(Path path, int color, double lineWidth)
	{
		Paint p = resolve(color);
		if (p.kind != Paint.FLAT)
		{
			// the brush painted over the stroke's box through a soft mask of the stroke
			double[] box = {path.box[0] - lineWidth, path.box[1] - lineWidth, path.box[2] + lineWidth, path.box[3] + lineWidth};
			// The stroke is white in a luminosity mask; outside it the default black backdrop
			// hides the brush.
			int mask = addStream("/Type /XObject /Subtype /Form /BBox [" + boxText(box) + "] /Group << /S /Transparency /CS /DeviceGray >>",
				bytes("1 G " + num(lineWidth) + " w " + dash(p) + "\n" + path.sb + "S"));
			// A sub-draw instance so brush ids resolve through this one; its form gets its own
			// resources.
			PdfRenderer group = new PdfRenderer(owner, this);
			group.subDrawMode = true;
			group.paintRegion(p, box);
			out().append("q ").append(resource("ExtGState", "GS", addObject("<< /Type /ExtGState /SMask << /Type /Mask /S /Luminosity /G "
				+ mask + " 0 R >> >>"))).append(" gs ").append(resource("XObject", "Fm", group.writeForm(box))).append(" Do Q\n");
			return;
		}
		int c = p.colors[0];
		if (isClear(c))
			return;
		out().append("q ").append(opacity(c)).append(num(lineWidth)).append(" w ").append(rgb(c)).append(" RG ").append(dash(p)).append('\n')
			.append(path.sb).append("S Q\n");
	}

	private static String dash(Paint p)
	{
		// On, off, on, off lengths in pixels, phase 0.
		return (p.dash == null) ? "" : "[" + p.dash[0] + " " + p.dash[1] + " " + p.dash[2] + " " + p.dash[3] + "] 0 d";
	}

	private void fillBox(double x0, double y0, double x1, double y1, int color)
	{
		fill(new Path().rect(x0, y0, x1, y1), color, false);
	}

	/** Paints p over box (x0, y0, x1, y1) of the current user space; the caller has set the clip. */
	private void paintRegion(Paint p, double[] box)
	{
		double[] g = p.geometry;
		switch (p.kind)
		{
			case Paint.FLAT:
			{
				fillBox(box[0], box[1], box[2], box[3], p.colors[0]);
				break;
			}
			case Paint.LINEAR:
			case Paint.RADIAL:
			{
				paintGradient(p, box);
				break;
			}
			case Paint.ANGLE:
			{
				// a fan of Gouraud triangles, one a degree, past the farthest corner of the box
				double r = 2;
				// The fan reaches at least 2 px past the box corner farthest from the centre.
				for (int k = 0; k < 4; ++k)
					r = Math.max(r, 2 + Math.hypot(box[(k & 1) * 2] - g[0], box[1 + (k & 2)] - g[1]));
				double[] xy = new double[360 * 6];
				int[] colors = new int[360 * 3];
				for (int k = 0; k < 360; ++k)
				{
					xy[6 * k] = g[0];
					xy[6 * k + 1] = g[1];
					// The centre takes the colour of the degree's middle, the rim vertices those
					// of its two edges.
					colors[3 * k] = angleColor(p, k + 0.5);
					for (int e = 0; e < 2; ++e)
					{
						double a = Math.toRadians(k + e);
						// sin and -cos: clockwise from 12 o'clock with y down.
						xy[6 * k + 2 + 2 * e] = g[0] + r * Math.sin(a);
						xy[6 * k + 3 + 2 * e] = g[1] - r * Math.cos(a);
						colors[3 * k + 1 + e] = angleColor(p, k + e);
					}
				}
				// A mask mesh only when transparencies differ; else one constant alpha.
				int t = transparencyOf(colors);
				shade(meshShading(xy, colors, false), (t < 0) ? meshShading(xy, colors, true) : 0, Math.max(t, 0), "", box);
				break;
			}
			case Paint.TRANSFORM:
			{
				// g maps destination to source: paint the source under the inverse
				double det = g[0] * g[4] - g[1] * g[3];
				// A singular matrix has no inverse; the flat colour stands in.
				if (det == 0)
				{
					fillBox(box[0], box[1], box[2], box[3], p.flat());
					break;
				}
				// The destination box's corners through g bound the source area, so the inner
				// paint covers all that shows.
				double[] s = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
				for (int k = 0; k < 4; ++k)
				{
					double x = box[(k & 1) * 2];
					double y = box[1 + (k & 2)];
					double sx = g[0] * x + g[1] * y + g[2];
					double sy = g[3] * x + g[4] * y + g[5];
					s[0] = Math.min(s[0], sx);
					s[1] = Math.min(s[1], sy);
					s[2] = Math.max(s[2], sx);
					s[3] = Math.max(s[3], sy);
				}
				// The inverse of g in cm's order a b c d e f, with x' = a x + c y + e.
				content.append("q ").append(num(g[4] / det)).append(' ').append(num(-g[3] / det)).append(' ').append(num(-g[1] / det))
					.append(' ').append(num(g[0] / det)).append(' ').append(num((g[1] * g[5] - g[4] * g[2]) / det)).append(' ')
					.append(num((g[3] * g[2] - g[0] * g[5]) / det)).append(" cm\n");
				paintRegion(p.first, s);
				content.append("Q\n");
				break;
			}
			case Paint.ZONE:
			{
				// coordinates up to the threshold pixel take the first colour, the rest the second
				int axis = p.flag ? 1 : 0;
				for (int k = 0; k < 2; ++k)
				{
					double[] b = box.clone();
					// Threshold 10 on x splits at 10.5, so pixel 10 takes the first paint.
					b[(k == 0) ? axis + 2 : axis] = (k == 0) ? Math.min(b[axis + 2], g[0] + 0.5) : Math.max(b[axis], g[0] + 0.5);
					// A half outside the box is skipped.
					if ((b[0] >= b[2]) || (b[1] >= b[3]))
						continue;
					content.append("q ").append(num(b[0])).append(' ').append(num(b[1])).append(' ').append(num(b[2] - b[0]))
						.append(' ').append(num(b[3] - b[1])).append(" re W n\n");
					paintRegion((k == 0) ? p.first : p.second, b);
					content.append("Q\n");
				}
				break;
			}
			case Paint.PATTERN:
			{
				// Written once per Paint and reused.
				if (p.image == 0)
					p.image = imageObject(p.colors, (int)g[0], (int)g[1]);
				double x0 = g[2] - 0.5;
				double y0 = g[3] - 0.5;
				// Tiles start on the grid line at or before the box: offset 0, tile 64, box from
				// 100 starts at 63.5.
				for (double y = y0 + Math.floor((box[1] - y0) / g[1]) * g[1]; y < box[3]; y += g[1])
					for (double x = x0 + Math.floor((box[0] - x0) / g[0]) * g[0]; x < box[2]; x += g[0])
						drawImage(p.image, x, y, g[0], g[1]);
				break;
			}
		}
	}

	// The colour of an angle gradient at a degrees clockwise from 12 o'clock; outside the sweep
	// the nearer end
	private static int angleColor(Paint p, double a)
	{
		double[] g = p.geometry;
		int n = p.colors.length;
		// Angle past the start, 0 to 360.
		double d = ChartUtils.mod(a - g[2], 360.0);
		// Nearer end around the circle: with sweep 90, d up to 225 takes the last colour, beyond
		// it the first.
		if (d > g[3])
			return p.colors[(d > 180 + g[3] / 2) ? 0 : n - 1];
		// Sweep 90, 1000 entries, d 45 gives entry 500.
		return p.colors[Math.min((int)(d / g[3] * n), n - 1)];
	}

	private void paintGradient(Paint p, double[] box)
	{
		double[] g = p.geometry;
		int lo = 0;
		int hi = 1;
		String pre = "";
		String dict;
		if (p.kind == Paint.LINEAR)
		{
			double dx = g[2] - g[0];
			double dy = g[3] - g[1];
			if (p.flag)
			{
				// whole periods from before to past the box
				double t0 = Double.MAX_VALUE;
				double t1 = -Double.MAX_VALUE;
				for (int k = 0; k < 4; ++k)
				{
					// t is 0 at (x1, y1) and 1 at (x2, y2).
					double t = ((box[(k & 1) * 2] - g[0]) * dx + (box[1 + (k & 2)] - g[1]) * dy) / (dx * dx + dy * dy);
					t0 = Math.min(t0, t);
					t1 = Math.max(t1, t);
				}
				lo = (int)Math.floor(t0);
				// t from -0.3 to 2.2 gives lo -1 and hi 3, the table 4 times; at most 64, and
				// Extend carries the end colours further.
				hi = Math.min(lo + 64, Math.max(lo + 1, (int)Math.ceil(t1)));
			}
			dict = "/ShadingType 2 /Coords [" + num(g[0] + lo * dx) + " " + num(g[1] + lo * dy) + " " + num(g[0] + hi * dx) + " "
				+ num(g[1] + hi * dy) + "]";
		}
		else
		{
			// the ellipse is a circle of radius rx in a space scaled by ry / rx
			double s = g[3] / g[2];
			// Scaling y by ry / rx about the centre turns the circle into the ellipse.
			pre = "1 0 0 " + num(s) + " " + num(g[0]) + " " + num(g[1]) + " cm ";
			if (p.flag)
			{
				// Measured in the scaled space, so whole rings of rx cover the box, at most 64.
				double d = 0;
				for (int k = 0; k < 4; ++k)
					d = Math.max(d, Math.hypot(box[(k & 1) * 2] - g[0], (box[1 + (k & 2)] - g[1]) / s));
				hi = Math.max(1, Math.min(64, (int)Math.ceil(d / g[2])));
			}
			dict = "/ShadingType 3 /Coords [0 0 0 0 0 " + num(g[2] * hi) + "]";
		}
		dict = "<< " + dict + " /Extend [true true] /ColorSpace /Device";
		int t = transparencyOf(p.colors);
		// A non-repeating shading does not depend on the box and is written once; a repeating one
		// per box.
		if ((p.shading == 0) || p.flag)
		{
			p.shading = addObject(dict + "RGB /Function " + function(p.colors, hi - lo, false) + " 0 R >>");
			p.maskShading = (t < 0) ? addObject(dict + "Gray /Function " + function(p.colors, hi - lo, true) + " 0 R >>") : 0;
		}
		shade(p.shading, p.maskShading, Math.max(t, 0), pre, box);
	}

	/** A sampled function of a colour table repeated n times: its RGB, or its opacity in grey. */
	private int function(int[] table, int n, boolean opacity)
	{
		// size samples over the domain 0 to 1: the table n times in a row.
		int size = table.length * n;
		byte[] data = new byte[size * (opacity ? 1 : 3)];
		int k = 0;
		for (int i = 0; i < size; ++i)
		{
			int c = table[i % table.length];
			if (opacity)
				data[k++] = (byte)(255 - (c >>> 24));
			else
			{
				data[k++] = (byte)(c >> 16);
				data[k++] = (byte)(c >> 8);
				data[k++] = (byte)c;
			}
		}
		return addStream("/FunctionType 0 /Domain [0 1] /Range [0 1" + (opacity ? "" : " 0 1 0 1") + "] /Size [" + size
			+ "] /BitsPerSample 8", data);
	}

	/** A free-form triangle mesh (shading type 4) with a colour per vertex: RGB, or the opacity in grey. */
	private int meshShading(double[] xy, int[] colors, boolean opacity)
	{
		double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < xy.length; ++i)
		{
			range[(i & 1) * 2] = Math.min(range[(i & 1) * 2], xy[i]);
			range[(i & 1) * 2 + 1] = Math.max(range[(i & 1) * 2 + 1], xy[i]);
		}
		// At least 1 wide, so a flat axis does not divide by zero below.
		range[1] = Math.max(range[1], range[0] + 1);
		range[3] = Math.max(range[3], range[2] + 1);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < colors.length; ++i)
		{
			// Flag 0 on every vertex: vertices go in threes, so colors.length is a multiple of 3.
			b.write(0);
			for (int k = 0; k < 2; ++k)
			{
				// 32-bit fractions of the Decode range, high byte first.
				long v = (long)((xy[2 * i + k] - range[2 * k]) / (range[2 * k + 1] - range[2 * k]) * 4294967295.0);
				for (int s = 24; s >= 0; s -= 8)
					b.write((int)(v >> s));
			}
			if (opacity)
				b.write(255 - (colors[i] >>> 24));
			else
			{
				// write(int) keeps the low byte.
				b.write(colors[i] >> 16);
				b.write(colors[i] >> 8);
				b.write(colors[i]);
			}
		}
		return addStream("/ShadingType 4 /ColorSpace /Device" + (opacity ? "Gray" : "RGB") + " /BitsPerCoordinate 32 /BitsPerComponent 8"
			+ " /BitsPerFlag 8 /Decode [" + num(range[0]) + " " + num(range[1]) + " " + num(range[2]) + " " + num(range[3])
			+ (opacity ? " 0 1]" : " 0 1 0 1 0 1]"), b.toByteArray());
	}

	/**
	 * Paints a shading after matrix pre, seen through a soft mask of the mask shading (the opacity
	 * varies) or with the constant transparency.
	 */
	private void shade(int shading, int mask, int transparency, String pre, double[] box)
	{
		if (transparency == 0xff)
			return;
		// The mask group uses the same matrix and box; box may be null only when mask is 0.
		if (mask != 0)
		{
			int group = addStream("/Type /XObject /Subtype /Form /BBox [" + boxText(box) + "] /Group << /S /Transparency /CS /DeviceGray >> /Resources << /Shading << /Sh" + mask + " "
				+ mask + " 0 R >> >>", bytes(pre + "/Sh" + mask + " sh"));
			content.append(resource("ExtGState", "GS", addObject("<< /Type /ExtGState /SMask << /Type /Mask /S /Luminosity /G " + group
				+ " 0 R >> >>"))).append(" gs ");
		}
		else if (transparency != 0)
			content.append(alphaState(255 - transparency));
		// The gs and cm stay in effect until the caller's Q.
		content.append(pre).append(resource("Shading", "Sh", shading)).append(" sh\n");
	}

	private void flushPolyline()
	{
		if (run == null)
			return;
		Path p = run;
		// Cleared first, because stroke calls out(), which flushes the polyline again.
		run = null;
		stroke(p, runColor, runWidth);
	}

	private void flushMesh()
	{
		if (mesh.isEmpty())
			return;
		double[] xy = new double[mesh.size() * 2];
		int[] colors = new int[mesh.size()];
		for (int i = 0; i < colors.length; ++i)
		{
			double[] v = (double[])mesh.get(i);
			xy[2 * i] = v[0];
			xy[2 * i + 1] = v[1];
			colors[i] = (int)v[2];
		}
		mesh.clear();
		// q ... Q keeps the alpha state to this mesh.
		content.append("q ");
		shade(meshShading(xy, colors, false), 0, meshTransparency, "", null);
		content.append("Q\n");
	}

	// ---- the replay's calls ----

	void setSubDrawMode()
	{
		subDrawMode = true;
	}

	void setBrightnessColor(int id, int color, double brightness)
	{
		// 1.0 becomes 1024, unchanged; 0.5 becomes 512.
		define(id, resolve(color).adjust((int)Math.round(brightness * 1024)));
	}

	/** color seen through (x, y) -> ((m00 x + m01 y + m02) / 4096, (m10 x + m11 y + m12) / 4096). */
	void setTransformedColor(int id, int color, double m00, double m01, double m02, double m10, double m11, double m12)
	{
		// Fixed point: 4096 is 1.0.
		Paint p = new Paint(Paint.TRANSFORM, null, new double[] {m00 / 4096, m01 / 4096, m02 / 4096, m10 / 4096, m11 / 4096,
			m12 / 4096});
		p.first = resolve(color);
		define(id, p);
	}

	// The texture is raster-only: the colour is used flat. It may be a brush defined (again) after
	// this call, so it is looked up when used, as DrawBMP does.
	void setBrushedTextureColor(int id, int color, int strength)
	{
		define(id, new Paint(Paint.BASE, new int[] {color}, null));
	}

	void setDashLineColor(int id, int color, int dash)
	{
		// Copied, so the brush it comes from gets no dash.
		Paint p = resolve(color).copy();
		if (dash == 0)
			dash = Chart.DashLine;
		// Bytes from the top: 0x05030503 gives [5 3 5 3].
		p.dash = new int[] {dash >>> 24, (dash >> 16) & 0xff, (dash >> 8) & 0xff, dash & 0xff};
		define(id, p);
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}

	void setLinearGradientColor(int id, double x1, double y1, double x2, double y2, int[] stops, boolean repeat)
	{
		// 1024 entries only with more than two stops and the last position past 256.
		Paint p = new Paint(Paint.LINEAR, gradientTable(stops, (stops.length > 4) && (stops[stops.length - 2] > 256) ? 1024 : 256),
			new double[] {x1, y1, x2, y2});
		p.flag = repeat;
		define(id, p);
	}

	void setRadialGradientColor(int id, int cx, int cy, int rx, int ry, int[] stops, boolean repeat)
	{
		Paint p = new Paint(Paint.RADIAL, gradientTable(stops, (stops.length > 4) && (stops[stops.length - 2] > 256) ? 1024 : 256),
			new double[] {cx, cy, rx, ry});
		p.flag = repeat;
		define(id, p);
	}

	/** Angles clockwise from 12 o'clock; the table is drawn from the smaller angle to the larger. */
	void setAngleGradientColor(int id, double cx, double cy, double startAngle, double endAngle, double unused1, double unused2,
		int[] stops)
	{
		int[] table = gradientTable(stops, 1000);
		// Never 0, so angleColor never divides by zero.
		double sweep = Math.max(0.001, Math.min(360, Math.abs(endAngle - startAngle)));
		if (startAngle > endAngle)
		{
			// A backward sweep still runs clockwise from the smaller angle, table reversed.
			ChartUtils.reverse(table);
			startAngle = endAngle;
		}
		define(id, new Paint(Paint.ANGLE, table, new double[] {cx, cy, startAngle, sweep}));
	}

	/** Lighting from (cx, cy) along (sin angle, cos angle), the level curve spread over 255 * sharpness px. */
	void setLightingColor(int id, int[] levels, int base, double angle, double sharpness, double cx, double cy, boolean unused)
	{
		if (sharpness < 0)
			sharpness = 1.0;
		double a = Math.toRadians(angle);
		// With y down, angle 0 points straight down the screen.
		define(id, new Paint(Paint.LINEAR, lightingTable(levels, resolve(base).flat()), new double[] {cx, cy,
			cx + 255 * sharpness * Math.sin(a), cy + 255 * sharpness * Math.cos(a)}));
	}

	void setLinearLightingColor(int id, int[] levels, int base, double x1, double y1, double x2, double y2, boolean unused)
	{
		define(id, new Paint(Paint.LINEAR, lightingTable(levels, resolve(base).flat()), new double[] {x1, y1, x2, y2}));
	}

	void setRadialLightingColor(int id, int[] levels, int base, int cx, int cy, int rx, int ry)
	{
		define(id, new Paint(Paint.RADIAL, lightingTable(levels, resolve(base).flat()), new double[] {cx, cy, rx, ry}));
	}

	void setPatternColor(int id, int[] pixels, int w, int h, int offsetX, int offsetY)
	{
		define(id, pattern(pixels, w, h, offsetX, offsetY));
	}

	void setPatternTextColor(int id, String imageFile, int offsetX, int offsetY)
	{
		DrawArea.Canvas c = owner.openCanvas(imageFile);
		define(id, pattern(c.pixels, c.width, c.height, offsetX, offsetY));
	}

	// A tile of at least 64 x 64 pixels repeating the pattern, so that few images cover an area
	private static Paint pattern(int[] pixels, int w, int h, int offsetX, int offsetY)
	{
		if ((w <= 0) || (h <= 0) || (pixels.length < w * h))
			return new Paint(Paint.FLAT, new int[] {Chart.Transparent}, null);
		// The smallest multiple reaching 64: w 10 gives 70, w 100 stays 100.
		int tw = w * ((w + 63) / w);
		int th = h * ((h + 63) / h);
		int[] tile = new int[tw * th];
		for (int y = 0; y < th; ++y)
			for (int x = 0; x < tw; ++x)
				tile[y * tw + x] = pixels[(y % h) * w + x % w];
		return new Paint(Paint.PATTERN, tile, new double[] {tw, th, offsetX, offsetY});
	}

	void setZoneColor(int id, boolean testY, int threshold, int colorPast, int colorUpTo)
	{
		Paint p = new Paint(Paint.ZONE, null, new double[] {threshold});
		p.flag = testY;
		p.first = resolve(colorUpTo);
		p.second = resolve(colorPast);
		define(id, p);
	}

	/** The canvas becomes w x h; bg covers the new area (all of it while the canvas is 1 x 1, as in DrawBMP). */
	void setSize(int w, int h, int bg)
	{
		finish();
		// A 1 x 1 canvas counts as empty, so bg covers all the new one.
		int oldWidth = ((width > 1) || (height > 1)) ? width : 0;
		int oldHeight = (oldWidth > 0) ? height : 0;
		width = w;
		height = h;
		resetClip();
		// 100 x 50 to 120 x 80 fills x 100-119 on every row, then x 0-99 on rows 50-79; shrinking
		// fills nothing.
		if (w > oldWidth)
			fillBox(oldWidth - 0.5, -0.5, w - 0.5, h - 0.5, bg);
		if ((h > oldHeight) && (oldWidth > 0))
			fillBox(-0.5, oldHeight - 0.5, Math.min(oldWidth, w) - 0.5, h - 0.5, bg);
	}

	void resize(int w, int h)
	{
		finish();
		if ((width > 0) && (height > 0))
		{
			double sx = (double)w / width;
			double sy = (double)h / height;
			// Old pixel i lands at the centre of its sx-wide block: 100 to 200 puts pixel 0 at
			// 0.5.
			wrap("", num(sx) + " 0 0 " + num(sy) + " " + num(sx / 2 - 0.5) + " " + num(sy / 2 - 0.5), width, height);
		}
		width = w;
		height = h;
		resetClip();
	}

	/** Everything so far seen through the matrix (source to destination); fill covers the rest. */
	void setAffineTransform(double m00, double m01, double m02, double m10, double m11, double m12, int fill, int filter,
		double radius)
	{
		finish();
		int mark = content.length();
		// The fill goes under the old content; filter and radius are not used.
		fillBox(-0.5, -0.5, width - 0.5, height - 0.5, fill);
		// m00 m10 m01 m11 m02 m12 is cm's a b c d e f order.
		wrap(cut(mark), num(m00) + " " + num(m10) + " " + num(m01) + " " + num(m11) + " " + num(m02) + " " + num(m12), width, height);
		resetClip();
	}

	/** Clips what follows to the inclusive corners (x0, y0), (x1, y1). */
	void setClipRect(int x0, int y0, int x1, int y1)
	{
		// Replaces the previous clip rather than narrowing it.
		finish();
		clipBox = new double[] {x0 - 0.5, y0 - 0.5, x1 + 0.5, y1 + 0.5};
		// (10, 10) to (19, 14) gives a 10 x 5 rectangle from 9.5, 9.5.
		content.append("q ").append(num(x0 - 0.5)).append(' ').append(num(y0 - 0.5)).append(' ').append(x1 - x0 + 1).append(' ')
			.append(y1 - y0 + 1).append(" re W n\n");
		clipOpen = true;
	}

	void setBgColor(int c)
	{
		fillBox(clipBox[0], clipBox[1], clipBox[2], clipBox[3], c);
	}

	/**
	 * The canvas outside its corners rounded by the radii (TL, TR, BR, BL) takes c: what is drawn
	 * there so far is clipped away, then c is filled.
	 */
	void setBgRoundedClip(int r0, int r1, int r2, int r3, int c)
	{
		finish();
		bgRadii = new int[] {r0, r1, r2, r3};
		Path inside = roundedRect(new Path(), -0.5, -0.5, width - 0.5, height - 0.5, new double[] {r0, r1, r2, r3});
		// Only earlier drawing is clipped to the rounded inside.
		content.insert(0, "q\n" + inside.sb + "W n\n").append("Q\n");
		Path p = new Path().rect(-0.5, -0.5, width - 0.5, height - 0.5);
		// Even-odd of the rectangle and the rounded one leaves only the corners for c.
		fill(roundedRect(p, -0.5, -0.5, width - 0.5, height - 0.5, new double[] {r0, r1, r2, r3}), c, true);
	}

	/**
	 * Grows the canvas for a shadow of the (rounded) canvas offset by (dx, dy) and blurred by blur
	 * (drawn as a few translucent outlines); the new area takes frameColor.
	 */
	void setBgDropShadow(int shadow, int dx, int dy, int blur, int frameColor)
	{
		finish();
		// Blur 10, dx 5, dy 5 pads 5 left and top, 15 right and bottom.
		int padLeft = Math.max(0, blur - dx);
		int padTop = Math.max(0, blur - dy);
		int w = width;
		int h = height;
		width = w + padLeft + Math.max(0, blur + dx);
		height = h + padTop + Math.max(0, blur + dy);
		int mark = content.length();
		fillBox(-0.5, -0.5, width - 0.5, height - 0.5, frameColor);
		int c = resolve(shadow).flat();
		int layers = Math.max(1, Math.min(blur, 4));
		double opacity = 1 - (c >>> 24) / 255.0;
		for (int i = 0; (i < layers) && !isClear(c); ++i)
		{
			// from the largest outline in, each layer raising the covered opacity by an equal step
			int alpha = (int)Math.round(255 * (opacity / layers) / (1 - opacity * i / layers));
			// Blur 8 in 4 layers grows 6, 2, -2, -6 px.
			double grow = blur * (1 - 2 * (i + 0.5) / layers);
			double[] radii = new double[4];
			for (int k = 0; k < 4; ++k)
				radii[k] = Math.max(0, bgRadii[k] + grow);
			double x = padLeft + dx - 0.5;
			double y = padTop + dy - 0.5;
			fill(roundedRect(new Path(), x - grow, y - grow, x + w + grow, y + h + grow, radii), ((255 - alpha) << 24) | (c & 0xffffff),
				false);
		}
		// Frame and shadow first; the earlier content is moved by the pads over them, clipped to
		// the old canvas.
		wrap(cut(mark), "1 0 0 1 " + padLeft + " " + padTop, w, h);
		resetClip();
	}

	void drawLine(double x1, double y1, double x2, double y2, int color, int lineWidth)
	{
		stroke(new Path().move(x1, y1).line(x2, y2), color, lineWidth);
	}

	void resetPolyline()
	{
		flushPolyline();
	}

	// The seed segment is not drawn; the polyline starts with the next segment
	void startPolyline(double x1, double y1, double x2, double y2, int lineWidth)
	{
		flushPolyline();
	}

	void addPolylineSegment(double x1, double y1, double x2, double y2, int color, int lineWidth)
	{
		// Pending triangles go first, staying under this line.
		flushMesh();
		// Same colour and width, starting exactly at the run's end, continues it.
		if ((run != null) && ((color != runColor) || (lineWidth != runWidth) || (x1 != runX) || (y1 != runY)))
			flushPolyline();
		if (run == null)
		{
			run = new Path().move(x1, y1);
			runColor = color;
			runWidth = lineWidth;
		}
		run.line(x2, y2);
		runX = x2;
		runY = y2;
	}

	/** A filled rounded rectangle, each side stroked 1 px in its colour (left, top, right, bottom). */
	void drawRoundedRect(double x1, double y1, double x2, double y2, int r0, int r1, int r2, int r3, int left, int top, int right,
		int bottom, int fill)
	{
		double[] radii = {r0, r1, r2, r3};
		// Either corner order works.
		double[][] c = corners(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), radii);
		Path p = roundedRect(new Path(), Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), radii);
		fill(p, fill, false);
		// One colour: the outline in one stroke, corners joined.
		if ((left == top) && (top == right) && (right == bottom))
			stroke(p, left, 1);
		else
		{
			// side k runs from the middle of corner k to the middle of the next (top, right, bottom, left)
			int[] edges = {top, right, bottom, left};
			for (int k = 0; k < 4; ++k)
				stroke(new Path().chain(cornerArc(c, k, 45, 90), true).chain(cornerArc(c, (k + 1) % 4, 0, 45), false), edges[k], 1);
		}
	}

	void drawPolygon(double[] xs, double[] ys, int edge, int fill)
	{
		// Extra coordinates in the longer array are ignored.
		int n = Math.min(xs.length, ys.length);
		if (n == 0)
			return;
		Path p = new Path().move(xs[0], ys[0]);
		for (int i = 1; i < n; ++i)
			p.line(xs[i], ys[i]);
		p.close();
		fill(p, fill, true);
		stroke(p, edge, 1);
	}

	// Replay problems are not written into the document
	void reportError(String message)
	{
	}

	/** A triangle with a brightness (1.0 = none) at each vertex: one mesh with the adjusted colours. */
	void drawGouraudTriangle(double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2,
		int color)
	{
		int c = resolve(color).flat();
		if (isClear(c))
			return;
		flushPolyline();
		// A different transparency starts a new mesh.
		if (!mesh.isEmpty() && (meshTransparency != (c >>> 24)))
			flushMesh();
		meshTransparency = c >>> 24;
		// Every int is exact in a double, so flushMesh gets the adjusted colour back unchanged.
		double[] v = {x0, y0, z0, x1, y1, z1, x2, y2, z2};
		for (int k = 0; k < 9; k += 3)
			mesh.add(new double[] {v[k], v[k + 1],
				DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(c, (int)Math.round(v[k + 2] * 1024))});
	}

	/**
	 * Each segment in [start, end) in its colour (or color when -1), baseline at (x + seg.x + seg.dx,
	 * y - seg.y - seg.dy), with its font embedded and the styles the font file lacks synthesised.
	 */
	void drawText(ArrayList segments, int start, int end, int x, int y, int color)
	{
		end = Math.min(end, segments.size());
		for (int i = start; i < end; ++i)
		{
			TextSegment s = (TextSegment)segments.get(i);
			int c = resolve((s.color == -1) ? color : s.color).flat();
			if (isClear(c) || (s.text == null) || (s.text.length() == 0))
				continue;
			int[] synthesis = new int[1];
			MetaTextRenderer.FontUse f = root.text.select(s, synthesis);
			String code = root.text.encode(f, s.text);
			double size = s.fontSize;
			double scale = ((size > 0) && (s.fontWidth > 0)) ? s.fontWidth / size : 1;
			// Advance 120 at size 12 for 5 em gives scale 2.
			double em = root.text.width(f, s.text);
			if ((em > 0) && (s.advance > 0) && (size > 0))
				scale = s.advance / (em * size);
			double a = Math.toRadians(s.angle);
			double cos = Math.cos(a);
			double sin = Math.sin(a);
			// Bit 2 slants by 0.2; bit 1 also strokes the glyphs, size / 30 wide.
			double skew = ((synthesis[0] & 2) != 0) ? 0.2 : 0;
			StringBuilder o = out().append("q ").append(opacity(c)).append(rgb(c)).append(" rg BT ");
			if ((synthesis[0] & 1) != 0)
				o.append(rgb(c)).append(" RG ").append(num(size / 30)).append(" w 2 Tr ");
			// y flipped back up, rotated anticlockwise on screen
			o.append(resource("Font", "F", f.object)).append(' ').append(num(size)).append(" Tf ").append(num(scale * cos)).append(' ')
				.append(num(-scale * sin)).append(' ').append(num(-sin + skew * cos)).append(' ').append(num(-cos - skew * sin)).append(' ')
				.append(num(x + s.x + s.dx)).append(' ').append(num(y - s.y - s.dy)).append(" Tm ").append(code).append(" Tj ET Q\n");
		}
	}

	/** The symbol at (x, y) scaled to w x h, with transparency 0-255. */
	void mergeWithScaling(PdfRenderer sym, int x, int y, int w, int h, int transparency)
	{
		if ((sym == null) || (transparency >= 255) || (sym.width <= 0) || (sym.height <= 0))
			return;
		double sx = (double)w / sym.width;
		double sy = (double)h / sym.height;
		StringBuilder o = out().append("q ");
		if (transparency > 0)
			o.append(alphaState(255 - transparency));
		// Same pixel-centre shift as resize: a 10-wide symbol at w 20, x 5 puts its pixel 0 at
		// 5.5.
		o.append(num(sx)).append(" 0 0 ").append(num(sy)).append(' ').append(num(x - 0.5 + sx / 2)).append(' ')
			.append(num(y - 0.5 + sy / 2)).append(" cm ").append(resource("XObject", "Fm", sym.formObject())).append(" Do Q\n");
	}

	/** The symbol's top-left pixel at (x, y), turned counter-clockwise on screen by angle degrees. */
	void mergeWithRotation(PdfRenderer sym, double x, double y, double angle)
	{
		if (sym == null)
			return;
		double a = Math.toRadians(angle);
		// With y down this turns counter-clockwise; the centre of the symbol's pixel (0, 0) lands
		// on (x, y).
		out().append("q ").append(num(Math.cos(a))).append(' ').append(num(-Math.sin(a))).append(' ').append(num(Math.sin(a)))
			.append(' ').append(num(Math.cos(a))).append(' ').append(num(x)).append(' ').append(num(y)).append(" cm ")
			.append(resource("XObject", "Fm", sym.formObject())).append(" Do Q\n");
	}

	/** Pixels (0xTTRRGGBB) in rows of w at (x, y). */
	void mergeBitMap(int[] pixels, int w, int x, int y)
	{
		// Pixels past the last whole row are ignored.
		int h = (w > 0) ? pixels.length / w : 0;
		if (h <= 0)
			return;
		// drawImage appends directly, so pending drawing goes first.
		out();
		drawImage(imageObject(pixels, w, h), x - 0.5, y - 0.5, w, h);
	}

	/** The decoded image replaces the canvas. */
	void loadStream(byte[] data, int len, int unused1, int unused2)
	{
		DrawArea.Canvas c = owner.loadCanvas(data, len);
		finish();
		// Objects written for the dropped drawing stay in the document.
		content.setLength(0);
		width = c.width;
		height = c.height;
		resetClip();
		drawImage(imageObject(c.pixels, c.width, c.height), -0.5, -0.5, c.width, c.height);
	}

	/** Writes the document: one page the size of the canvas, its fonts, the cross-reference table. */
	void writeTo(OutputStream out) throws IOException
	{
		finish();
		text.writeFonts();
		// Pixel centre (0, 0) lands at (0.5, height - 0.5), one unit per pixel.
		setStream(4, "", bytes("1 0 0 -1 0.5 " + num(height - 0.5) + " cm\n" + content));
		setObject(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources " + resourceDict()
			+ " /Contents 4 0 R /Group << /S /Transparency /CS /DeviceRGB >> >>");
		setObject(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		setObject(1, "<< /Type /Catalog /Pages 2 0 R >>");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The high bytes mark the file as binary.
		b.write(bytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); ++i)
		{
			// 1234 becomes 0000001234, keeping each entry 20 bytes.
			String offset = "000000000" + b.size();
			xref.append(offset.substring(offset.length() - 10)).append(" 00000 n \n");
			b.write(bytes((i + 1) + " 0 obj\n"));
			// Every reserved object must be set by now.
			b.write((byte[])objects.get(i));
			b.write(bytes("\nendobj\n"));
		}
		int start = b.size();
		b.write(bytes(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
		b.writeTo(out);
	}
}

package RalriTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

/**
 * The SVG target of MetaDraw's vector replay (MetaDraw.writeTo). Every call has the meaning of the
 * DrawBMP member of the same name; the result is one SVG 1.1 document the size of the canvas.
 * Colours are 0xTTRRGGBB with the top byte as transparency, written as an opacity. Integer
 * coordinates are pixel centres, so the view box starts at (-0.5, -0.5).
 */
class VectorRenderer
{
	private static final int FLAT = 0, LINEAR = 1, RADIAL = 2, ANGLE = 3, IMAGE = 4, BASE = 5;

	private MetaDraw owner;								///< The drawing replayed here, for images
	private VectorRenderer parent;						///< The renderer of the drawing that holds this symbol
	private boolean subDrawMode;						///< Brush ids not defined here resolve through the parent
	private int width = 1;								///< Canvas width in pixels
	private int height = 1;								///< Canvas height in pixels
	private StringBuilder body = new StringBuilder();	///< The content drawn so far
	private StringBuilder defs = new StringBuilder();	///< Definitions; only the top renderer's are written
	private int defCount;								///< Counter for definition keys (top renderer)
	private HashMap brushes = new HashMap();			///< Brushes by id, the latest definition of each
	private int clipX0, clipY0, clipX1 = -2, clipY1;	///< Inclusive clip rectangle; clipX1 -2 = whole canvas
	private boolean clipOpen;							///< A clip group is open in body
	private int[] radii = new int[4];					///< Canvas corner radii from setBgRoundedClip
	private StringBuilder polyPoints;					///< Points of the pending polyline, null = none
	private int polyColor, polyWidth;					///< Colour and width of the pending polyline
	private double lastX, lastY;						///< End point of the pending polyline
	private String symbolKey;							///< Id of this symbol's group in the definitions
	PathCollector shape = new PathCollector();			///< The pieces of the shape being replayed

	VectorRenderer(MetaDraw owner, VectorRenderer parent)
	{
		this.owner = owner;
		this.parent = parent;
	}

	private VectorRenderer root()
	{
		return (parent != null) ? parent.root() : this;
	}

	private String newKey(String prefix)
	{
		return prefix + (root().defCount++);
	}

	/**
	 * Emits the pending polyline, so the content keeps the order of the calls.
	 */
	private StringBuilder out()
	{
		if (polyPoints != null)
		{
			String p = polyPoints.toString();
			polyPoints = null;
			String stroke = paint("stroke", polyColor);
			if ((stroke != null) && (polyWidth > 0))
				body.append("<polyline points=\"").append(p).append("\" fill=\"none\"").append(stroke)
					.append(strokeWidth(polyWidth)).append("/>\n");
		}
		return body;
	}

	//
	// Colours and brushes
	//

	/**
	 * A paint server: a plain colour, or a gradient, angle fan or image pattern kept as a copy, so
	 * the brightness and transform brushes can make adjusted copies of it.
	 */
	private static class Brush implements Cloneable
	{
		int kind;					///< FLAT, LINEAR, RADIAL, ANGLE, IMAGE, or BASE (paints its colour's brush)
		int id;						///< The brush id it is defined under
		int color;					///< FLAT: the colour
		int dash;					///< Dash pattern for strokes, 0 = solid
		double[] geo;				///< LINEAR x1 y1 x2 y2; RADIAL cx cy r; ANGLE cx cy start end; IMAGE x y
		double[] offsets;			///< Stop offsets 0-1
		int[] colors;				///< Stop colours
		boolean repeat;				///< Gradient repeats past its ends
		int[] pixels;				///< IMAGE pixels
		int imageWidth, imageHeight;
		String transform = "";		///< Gradient or pattern transform
		String key;					///< Definition key once written

		Brush(int kind, int color)
		{
			this.kind = kind;
			this.color = color;
		}

		Brush copy()
		{
			try
			{
				Brush b = (Brush)clone();
				b.key = null;
				return b;
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Stops from position/colour pairs; the offset is the position over the last position.
		 */
		void setStops(int[] stops)
		{
			int n = stops.length / 2;
			double last = (n > 0) && (stops[2 * n - 2] > 0) ? stops[2 * n - 2] : 256;
			offsets = new double[n];
			colors = new int[n];
			for (int i = 0; i < n; ++i)
			{
				offsets[i] = Math.max(0, Math.min(1, stops[2 * i] / last));
				colors[i] = stops[2 * i + 1];
			}
		}

		/**
		 * The colour at offset t; a fully transparent stop takes the other end's RGB, as DrawBMP's
		 * gradient tables do.
		 */
		int colorAt(double t)
		{
			if (colors.length == 0)
				return Chart.Transparent;
			int i = 1;
			while ((i < colors.length - 1) && (offsets[i] < t))
				++i;
			if (i >= colors.length)
				return colors[0];
			int c0 = colors[i - 1];
			int c1 = colors[i];
			if (c0 == Chart.Transparent)
				c0 = 0xff000000 | (c1 & 0xffffff);
			if (c1 == Chart.Transparent)
				c1 = 0xff000000 | (c0 & 0xffffff);
			double span = offsets[i] - offsets[i - 1];
			return mix(c0, c1, (span > 0) ? Math.max(0, Math.min(1, (t - offsets[i - 1]) / span)) : 1);
		}

		/**
		 * One colour standing for the whole brush, where only a flat colour can be used.
		 */
		int flat()
		{
			if (kind == FLAT)
				return color;
			if (kind == IMAGE)
				return (pixels != null) ? pixels[pixels.length / 2] : Chart.Transparent;
			return colorAt(0.5);
		}

		Brush adjusted(int brightness)
		{
			Brush b = copy();
			b.color = DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(color, brightness);
			if (colors != null)
			{
				b.colors = new int[colors.length];
				for (int i = 0; i < colors.length; ++i)
					b.colors[i] = DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(colors[i], brightness);
			}
			if (pixels != null)
			{
				b.pixels = new int[pixels.length];
				for (int i = 0; i < pixels.length; ++i)
					b.pixels[i] = DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(pixels[i], brightness);
			}
			return b;
		}

		/**
		 * The definition key, writing the definition the first time it is used.
		 */
		String ref(VectorRenderer user)
		{
			if (key == null)
			{
				key = user.newKey("b" + (id & 0xffff) + "_");
				user.root().defs.append(define(user));
			}
			return key;
		}

		private String define(VectorRenderer user)
		{
			StringBuilder s = new StringBuilder();
			String t = (transform.length() == 0) ? "" : ((kind < ANGLE) ? " gradientTransform=\"" :
				" patternTransform=\"") + transform.trim() + "\"";
			String spread = repeat ? " spreadMethod=\"repeat\"" : "";
			if (kind == LINEAR)
				s.append("<linearGradient id=\"").append(key).append("\" gradientUnits=\"userSpaceOnUse\" x1=\"")
					.append(num(geo[0])).append("\" y1=\"").append(num(geo[1])).append("\" x2=\"").append(num(geo[2]))
					.append("\" y2=\"").append(num(geo[3])).append('"').append(spread).append(t).append(">\n");
			else if (kind == RADIAL)
				s.append("<radialGradient id=\"").append(key).append("\" gradientUnits=\"userSpaceOnUse\" cx=\"")
					.append(num(geo[0])).append("\" cy=\"").append(num(geo[1])).append("\" r=\"").append(num(geo[2]))
					.append('"').append(spread).append(t).append(">\n");
			if (kind <= RADIAL)
			{
				// A transparent stop is written twice, with the RGB of each neighbour
				for (int i = 0; i < colors.length; ++i)
					for (int side = -1; side <= 1; side += 2)
					{
						int c = colors[i];
						int n = i + side;
						if (c == Chart.Transparent)
							c = ((n >= 0) && (n < colors.length)) ? (0xff000000 | (colors[n] & 0xffffff)) : c;
						else if (side > 0)
							break;
						s.append("<stop offset=\"").append(num(offsets[i])).append("\" stop-color=\"").append(hex(c))
							.append('"').append(opacity(" stop-opacity", c)).append("/>\n");
					}
				s.append((kind == LINEAR) ? "</linearGradient>\n" : "</radialGradient>\n");
				return s.toString();
			}
			if (kind == IMAGE)
			{
				s.append("<pattern id=\"").append(key).append("\" patternUnits=\"userSpaceOnUse\" x=\"")
					.append(num(geo[0] - 0.5)).append("\" y=\"").append(num(geo[1] - 0.5)).append("\" width=\"")
					.append(imageWidth).append("\" height=\"").append(imageHeight).append('"').append(t).append(">\n");
				// The tile's content is placed from the tile's corner, so the first pixel's centre is (0.5, 0.5)
				image(s, pixels, imageWidth, 0.5, 0.5);
				return s.append("</pattern>\n").toString();
			}

			// ANGLE: a fan of wedges, one a degree, clockwise from straight up around (cx, cy);
			// runs of one colour are joined. Outside the sweep the nearer end's colour is used.
			double cx = geo[0];
			double cy = geo[1];
			double r = Math.ceil(Math.hypot(Math.max(Math.abs(cx), Math.abs(user.width - cx)),
				Math.max(Math.abs(cy), Math.abs(user.height - cy)))) + 2;
			double start = Math.min(geo[2], geo[3]);
			double sweep = Math.max(0.001, Math.min(360, Math.abs(geo[3] - geo[2])));
			s.append("<pattern id=\"").append(key).append("\" patternUnits=\"userSpaceOnUse\" x=\"").append(num(cx - r))
				.append("\" y=\"").append(num(cy - r)).append("\" width=\"").append(num(2 * r)).append("\" height=\"")
				.append(num(2 * r)).append('"').append(t).append(">\n");
			int runColor = 0;
			StringBuilder points = null;
			for (int d = 0; d <= 360; ++d)
			{
				int c = runColor;
				if (d < 360)
				{
					double a = ChartUtils.mod(d + 0.5 - start, 360.0);
					double f = (a > sweep) ? ((a > 180 + sweep / 2) ? 0 : 1) : a / sweep;
					c = colorAt((geo[2] > geo[3]) ? 1 - f : f);
				}
				if ((points != null) && ((c != runColor) || (d == 360)))
				{
					points.append(wedgePoint(r, d));
					// A thin edge of the wedge's own colour hides the seams between wedges
					s.append("<polygon points=\"").append(points).append('"').append(colorAttrs("fill", runColor))
						.append(colorAttrs("stroke", runColor)).append(" stroke-width=\"0.5\"/>\n");
					points = null;
				}
				if (d == 360)
					break;
				if (points == null)
				{
					points = new StringBuilder(num(r) + "," + num(r));
					runColor = c;
				}
				points.append(wedgePoint(r, d));
			}
			return s.append("</pattern>\n").toString();
		}

		private static String wedgePoint(double r, double deg)
		{
			double a = Math.toRadians(deg);
			return " " + num(r + 2 * r * Math.sin(a)) + "," + num(r - 2 * r * Math.cos(a));
		}
	}

	private Brush findBrush(int id)
	{
		Brush b = (Brush)brushes.get(Integer.valueOf(id));
		if ((b == null) && subDrawMode && (parent != null))
			return parent.findBrush(id);
		return b;
	}

	/**
	 * What a colour value paints: a brush id's latest definition (to be copied before a change), a
	 * plain colour, or nothing (Chart.Transparent) for an unknown brush or another value that is not a
	 * colour.
	 */
	private Brush brushOf(int color)
	{
		Brush b = ((color & 0xffff0000) == 0xfffe0000) ? findBrush(color) : null;
		if ((b != null) && (b.kind == BASE))
			return brushOf(b.color);
		return (b != null) ? b : new Brush(FLAT, ((color & 0xff800000) == 0xff800000) ? Chart.Transparent : color);
	}

	private void define(int id, Brush b)
	{
		b.id = id;
		brushes.put(Integer.valueOf(id), b);
	}

	/**
	 * The attributes painting attr ("fill" or "stroke") with a colour value, or null when it
	 * paints nothing.
	 */
	private String paint(String attr, int color)
	{
		Brush b = brushOf(color);
		String s = (b.kind == FLAT) ? colorAttrs(attr, b.color) : " " + attr + "=\"url(#" + b.ref(this) + ")\"";
		if ((s != null) && (b.dash != 0) && attr.equals("stroke"))
			s += " stroke-dasharray=\"" + ((b.dash >>> 24) & 0xff) + " " + ((b.dash >> 16) & 0xff) + " " +
				((b.dash >> 8) & 0xff) + " " + (b.dash & 0xff) + "\"";
		return s;
	}

	private static String colorAttrs(String attr, int c)
	{
		if ((c >>> 24) == 0xff)
			return null;
		return " " + attr + "=\"" + hex(c) + "\"" + opacity(" " + attr + "-opacity", c);
	}

	private static String hex(int c)
	{
		return String.format("#%06x", c & 0xffffff);
	}

	private static String opacity(String attr, int c)
	{
		int t = c >>> 24;
		return (t == 0) ? "" : attr + "=\"" + num((255 - t) / 255.0) + "\"";
	}

	private static String strokeWidth(int w)
	{
		return (w == 1) ? "" : " stroke-width=\"" + w + "\"";
	}

	private static int mix(int a, int b, double w)
	{
		int r = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int ca = (a >>> shift) & 0xff;
			int cb = (b >>> shift) & 0xff;
			r |= ((int)Math.round(ca + (cb - ca) * w) & 0xff) << shift;
		}
		return r;
	}

	void setSubDrawMode()
	{
		subDrawMode = true;
	}

	void setBrightnessColor(int id, int color, double brightness)
	{
		define(id, brushOf(color).adjusted((int)Math.round(brightness * 1024.0)));
	}

	/**
	 * The colour is seen through (x, y) -> ((m00 x + m01 y + m02) / 4096, (m10 x + m11 y + m12) /
	 * 4096), a destination-to-source map, so the paint server gets its inverse.
	 */
	void setTransformedColor(int id, int color, double m00, double m01, double m02, double m10,
		double m11, double m12)
	{
		Brush b = brushOf(color).copy();
		double det = (m00 * m11 - m01 * m10) / (4096.0 * 4096.0);
		if ((b.kind != FLAT) && (det != 0))
			b.transform = "matrix(" + num(m11 / 4096 / det) + " " + num(-m10 / 4096 / det) + " " +
				num(-m01 / 4096 / det) + " " + num(m00 / 4096 / det) + " " +
				num((m01 * m12 - m11 * m02) / (4096.0 * 4096.0) / det) + " " +
				num((m10 * m02 - m00 * m12) / (4096.0 * 4096.0) / det) + ") " + b.transform;
		else if (b.kind != FLAT)
			b = new Brush(FLAT, b.flat());
		define(id, b);
	}

	/**
	 * The texture noise is raster only; the colour is painted flat. It may be a brush that is
	 * defined (again) after this call, so it is looked up when used, as DrawBMP does.
	 */
	void setBrushedTextureColor(int id, int color, int strength)
	{
		define(id, new Brush(BASE, color));
	}

	/**
	 * The four bytes of dash are the on, off, on, off lengths, high byte first; 0 is Chart.DashLine.
	 */
	void setDashLineColor(int id, int color, int dash)
	{
		Brush b = brushOf(color).copy();
		b.dash = (dash == 0) ? Chart.DashLine : dash;
		define(id, b);
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}

	private void gradient(int id, int kind, double[] geo, int[] stops, boolean repeat, double rx, double ry)
	{
		Brush b = new Brush(kind, 0);
		b.geo = geo;
		b.setStops(stops);
		b.repeat = repeat;
		if ((kind == RADIAL) && (rx != ry) && (rx != 0))
			b.transform = "translate(" + num(geo[0]) + " " + num(geo[1]) + ") scale(1 " + num(ry / rx) +
				") translate(" + num(-geo[0]) + " " + num(-geo[1]) + ")";
		define(id, b);
	}

	/**
	 * Offset 0 at (x1, y1), 1 at (x2, y2); repeat wraps the table every gradient length.
	 */
	void setLinearGradientColor(int id, double x1, double y1, double x2, double y2, int[] stops, boolean repeat)
	{
		gradient(id, LINEAR, new double[] {x1, y1, x2, y2}, stops, repeat, 0, 0);
	}

	void setRadialGradientColor(int id, int cx, int cy, int rx, int ry, int[] stops, boolean repeat)
	{
		gradient(id, RADIAL, new double[] {cx, cy, rx}, stops, repeat, rx, ry);
	}

	void setAngleGradientColor(int id, double cx, double cy, double startAngle, double endAngle,
		double unused1, double unused2, int[] stops)
	{
		gradient(id, ANGLE, new double[] {cx, cy, startAngle, endAngle}, stops, false, 0, 0);
	}

	/**
	 * A gradient of the base colour shaded by the level curve (PdfRenderer.lightingTable), with stops at
	 * the ends and at the knots of the curve, between which the shading is linear.
	 */
	private void lighting(int id, int kind, int[] levels, int base, double[] geo, double rx, double ry)
	{
		int[] shades = PdfRenderer.lightingTable(levels, brushOf(base).flat());
		int[] stops = new int[512];
		int n = 0;
		for (int v = 0; v < 256; ++v)
		{
			boolean knot = (v == 0) || (v == 255);
			for (int i = 0; i + 1 < levels.length; i += 2)
				knot |= (levels[i] == v);
			if (knot)
			{
				stops[n++] = v;
				stops[n++] = shades[v];
			}
		}
		gradient(id, kind, geo, ChartUtils.resize(stops, n), false, rx, ry);
	}

	/**
	 * Light from angle (degrees) over 256 * sharpness pixels, starting at (cx, cy).
	 */
	void setLightingColor(int id, int[] levels, int base, double angle, double sharpness, double cx,
		double cy, boolean unused)
	{
		double length = 255.0 * ((sharpness < 0) ? 1.0 : sharpness);
		double a = Math.toRadians(angle);
		lighting(id, LINEAR, levels, base, new double[] {cx, cy, cx + length * Math.sin(a), cy + length *
			Math.cos(a)}, 0, 0);
	}

	void setLinearLightingColor(int id, int[] levels, int base, double x1, double y1, double x2,
		double y2, boolean unused)
	{
		lighting(id, LINEAR, levels, base, new double[] {x1, y1, x2, y2}, 0, 0);
	}

	void setRadialLightingColor(int id, int[] levels, int base, int cx, int cy, int rx, int ry)
	{
		lighting(id, RADIAL, levels, base, new double[] {cx, cy, rx}, rx, ry);
	}

	/**
	 * A w x h tile whose pixel 0 lies at (offsetX, offsetY); sizes outside 1-65535 paint nothing.
	 */
	void setPatternColor(int id, int[] pixels, int w, int h, int offsetX, int offsetY)
	{
		Brush b = new Brush(FLAT, Chart.Transparent);
		if ((pixels != null) && (w > 0) && (w < 65536) && (h > 0) && (h < 65536))
		{
			b.kind = IMAGE;
			b.pixels = pixels.clone();
			b.imageWidth = w;
			b.imageHeight = h;
			b.geo = new double[] {offsetX, offsetY};
		}
		define(id, b);
	}

	void setPatternTextColor(int id, String imageFile, int offsetX, int offsetY)
	{
		DrawArea.Canvas c = owner.openCanvas(imageFile);
		setPatternColor(id, c.pixels, c.width, c.height, offsetX, offsetY);
	}

	/**
	 * A coordinate (y when testY, else x) above threshold gets colorPast, others colorUpTo: a
	 * two-colour gradient with a hard stop between the pixels.
	 */
	void setZoneColor(int id, boolean testY, int threshold, int colorPast, int colorUpTo)
	{
		double[] geo = testY ? new double[] {0, threshold, 0, threshold + 1} :
			new double[] {threshold, 0, threshold + 1, 0};
		gradient(id, LINEAR, geo, new int[] {128, brushOf(colorUpTo).flat(), 128, brushOf(colorPast).flat(),
			256, brushOf(colorPast).flat()}, false, 0, 0);
	}

	//
	// Canvas
	//

	private void closeClip()
	{
		out();
		if (clipOpen)
			body.append("</g>\n");
		clipOpen = false;
	}

	private void openClip()
	{
		if (clipX1 == -2)
			return;
		String key = newKey("c");
		root().defs.append("<clipPath id=\"").append(key).append("\"><rect x=\"").append(clipX0 - 0.5).append("\" y=\"")
			.append(clipY0 - 0.5).append("\" width=\"").append(Math.max(0, clipX1 - clipX0 + 1)).append("\" height=\"")
			.append(Math.max(0, clipY1 - clipY0 + 1)).append("\"/></clipPath>\n");
		body.append("<g clip-path=\"url(#").append(key).append(")\">\n");
		clipOpen = true;
	}

	/**
	 * Puts everything drawn so far inside a group opening with head.
	 */
	private void wrap(String head)
	{
		closeClip();
		body.insert(0, head).append("</g>\n");
	}

	private void fillRect(double x, double y, double w, double h, int color)
	{
		String fill = paint("fill", color);
		if (fill != null)
			out().append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(y)).append("\" width=\"")
				.append(num(w)).append("\" height=\"").append(num(h)).append('"').append(fill).append("/>\n");
	}

	/**
	 * The colour fills the whole canvas the first time, later only the area added.
	 */
	void setSize(int w, int h, int bgColor)
	{
		w = Math.max(1, w);
		h = Math.max(1, h);
		closeClip();
		clipX1 = -2;
		if ((width > 1) || (height > 1))
		{
			if (w > width)
				fillRect(width - 0.5, -0.5, w - width, Math.min(h, height), bgColor);
			if (h > height)
				fillRect(-0.5, height - 0.5, w, h - height, bgColor);
		}
		else
			fillRect(-0.5, -0.5, w, h, bgColor);
		width = w;
		height = h;
	}

	void resize(int w, int h)
	{
		w = Math.max(1, w);
		h = Math.max(1, h);
		wrap("<g transform=\"translate(-0.5 -0.5) scale(" + num(w / (double)width) + " " + num(h / (double)height) +
			") translate(0.5 0.5)\">\n");
		clipX1 = -2;
		width = w;
		height = h;
	}

	/**
	 * Everything so far seen through the source-to-destination matrix; the canvas it leaves
	 * uncovered shows fillColor. Filter and radius only matter for bitmaps.
	 */
	void setAffineTransform(double m00, double m01, double m02, double m10, double m11, double m12,
		int fillColor, int filter, double radius)
	{
		wrap("<g transform=\"matrix(" + num(m00) + " " + num(m10) + " " + num(m01) + " " + num(m11) + " " + num(m02) +
			" " + num(m12) + ")\">\n");
		String content = body.toString();
		body.setLength(0);
		fillRect(-0.5, -0.5, width, height, fillColor);
		body.append(content);
		openClip();
	}

	/**
	 * Inclusive corners, limited to the canvas as DrawBMP does.
	 */
	void setClipRect(int x0, int y0, int x1, int y1)
	{
		closeClip();
		clipX0 = Math.max(0, x0);
		clipY0 = Math.max(0, y0);
		clipX1 = Math.min(width - 1, x1);
		clipY1 = Math.min(height - 1, y1);
		if ((clipX0 == 0) && (clipY0 == 0) && (clipX1 == width - 1) && (clipY1 == height - 1))
			clipX1 = -2;
		openClip();
	}

	/**
	 * Replaces the pixels inside the clip; without a clip nothing drawn before stays visible.
	 */
	void setBgColor(int color)
	{
		out();
		if (!clipOpen)
			body.setLength(0);
		fillRect(-0.5, -0.5, width, height, color);
	}

	private String roundedRect(double left, double top, double right, double bottom, int[] r)
	{
		return "M" + num(left + r[0]) + " " + num(top) + "H" + num(right - r[1]) + corner(r[1], right, top + r[1]) +
			"V" + num(bottom - r[2]) + corner(r[2], right - r[2], bottom) + "H" + num(left + r[3]) +
			corner(r[3], left, bottom - r[3]) + "V" + num(top + r[0]) + corner(r[0], left + r[0], top) + "Z";
	}

	private static String corner(int r, double x, double y)
	{
		return (r <= 0) ? "" : "A" + r + " " + r + " 0 0 1 " + num(x) + " " + num(y);
	}

	/**
	 * Paints outside the rounded canvas with the colour; a transparent colour clips the canvas to
	 * the rounded shape instead.
	 */
	void setBgRoundedClip(int rTopLeft, int rTopRight, int rBottomRight, int rBottomLeft, int color)
	{
		radii = new int[] {rTopLeft, rTopRight, rBottomRight, rBottomLeft};
		String canvas = roundedRect(-0.5, -0.5, width - 0.5, height - 0.5, radii);
		String fill = paint("fill", color);
		if (fill != null)
		{
			out().append("<path d=\"M-0.5 -0.5H").append(num(width - 0.5)).append('V').append(num(height - 0.5))
				.append("H-0.5Z").append(canvas).append("\" fill-rule=\"evenodd\"").append(fill).append("/>\n");
			return;
		}
		String key = newKey("c");
		root().defs.append("<clipPath id=\"").append(key).append("\"><path d=\"").append(canvas)
			.append("\"/></clipPath>\n");
		wrap("<g clip-path=\"url(#" + key + ")\">\n");
		openClip();
	}

	/**
	 * Grows the canvas for the shadow as DrawBMP does: the content moves by the padding, the new
	 * canvas shows frameColor, and the (rounded) canvas shape in shadowColor, moved by (dx, dy)
	 * and blurred, lies behind the content.
	 */
	void setBgDropShadow(int shadowColor, int dx, int dy, int blur, int frameColor)
	{
		int padLeft = Math.max(0, blur - dx);
		int padTop = Math.max(0, blur - dy);
		int w = width + padLeft + Math.max(0, blur + dx);
		int h = height + padTop + Math.max(0, blur + dy);
		wrap("<g transform=\"translate(" + padLeft + " " + padTop + ")\">\n");
		String content = body.toString();
		body.setLength(0);
		fillRect(-0.5, -0.5, w, h, frameColor);
		String fill = paint("fill", shadowColor);
		if (fill != null)
		{
			String filter = "";
			if (blur > 0)
			{
				String key = newKey("f");
				root().defs.append("<filter id=\"").append(key).append("\" filterUnits=\"userSpaceOnUse\" x=\"-0.5\" y=\"-0.5\" width=\"")
					.append(w).append("\" height=\"").append(h).append("\"><feGaussianBlur stdDeviation=\"")
					.append(num(blur / 2.0)).append("\"/></filter>\n");
				filter = " filter=\"url(#" + key + ")\"";
			}
			double x = padLeft + dx - 0.5;
			double y = padTop + dy - 0.5;
			body.append("<path d=\"").append(roundedRect(x, y, x + width, y + height, radii)).append('"').append(fill)
				.append(filter).append("/>\n");
		}
		body.append(content);
		clipX1 = -2;
		width = w;
		height = h;
	}

	//
	// Lines and areas
	//

	void drawLine(double x1, double y1, double x2, double y2, int color, int lineWidth)
	{
		String stroke = paint("stroke", color);
		if ((stroke != null) && (lineWidth > 0))
			out().append("<line x1=\"").append(num(x1)).append("\" y1=\"").append(num(y1)).append("\" x2=\"").append(num(x2))
				.append("\" y2=\"").append(num(y2)).append('"').append(stroke).append(strokeWidth(lineWidth)).append("/>\n");
	}

	void resetPolyline()
	{
		out();
	}

	/**
	 * The seed segment is not drawn.
	 */
	void startPolyline(double x1, double y1, double x2, double y2, int lineWidth)
	{
		out();
	}

	/**
	 * Segments continuing the last one with its colour and width join into one polyline.
	 */
	void addPolylineSegment(double x1, double y1, double x2, double y2, int color, int lineWidth)
	{
		if ((polyPoints != null) && ((color != polyColor) || (lineWidth != polyWidth) || (x1 != lastX) || (y1 != lastY)))
			out();
		if (polyPoints == null)
		{
			polyPoints = new StringBuilder(num(x1) + "," + num(y1));
			polyColor = color;
			polyWidth = lineWidth;
		}
		polyPoints.append(' ').append(num(x2)).append(',').append(num(y2));
		lastX = x2;
		lastY = y2;
	}

	/**
	 * Radii and edge colours in the order top-left, top-right, bottom-right, bottom-left and left,
	 * top, right, bottom, as DrawBMP's drawRect builds its shape. Corner arcs take the mean of
	 * the two sides. Without visible edges the fill stops half a pixel inside, as in the bitmap.
	 */
	void drawRoundedRect(double x1, double y1, double x2, double y2, int rTopLeft, int rTopRight,
		int rBottomRight, int rBottomLeft, int leftColor, int topColor, int rightColor, int bottomColor, int fillColor)
	{
		boolean noEdge = (paint("stroke", leftColor) == null) && (paint("stroke", topColor) == null) &&
			(paint("stroke", rightColor) == null) && (paint("stroke", bottomColor) == null);
		double inset = noEdge ? 0.5 : 0;
		double left = Math.floor(x1 + 0.5) + inset;
		double top = Math.floor(y1 + 0.5) + inset;
		double right = Math.floor(x2 + 0.5) - inset;
		double bottom = Math.floor(y2 + 0.5) - inset;
		double tl = Math.max(0, rTopLeft - inset);
		double tr = Math.max(0, rTopRight - inset);
		double br = Math.max(0, rBottomRight - inset);
		double bl = Math.max(0, rBottomLeft - inset);
		PathCollector p = new PathCollector();
		p.addLine(left, bottom - bl, left, top + tl, leftColor, true);
		if (tl > 0)
			p.arc(left + tl, top + tl, tl, tl, -tl, 0, 0, tl, edgeMix(topColor, leftColor));
		p.addLine(left + tl, top, right - tr, top, topColor, true);
		if (tr > 0)
			p.arc(right - tr, top + tr, tr, tr, 0, tr, tr, 0, edgeMix(topColor, rightColor));
		p.addLine(right, top + tr, right, bottom - br, rightColor, true);
		if (br > 0)
			p.arc(right - br, bottom - br, br, br, br, 0, 0, -br, edgeMix(bottomColor, rightColor));
		p.addLine(right - br, bottom, left + bl, bottom, bottomColor, true);
		if (bl > 0)
			p.arc(left + bl, bottom - bl, bl, bl, 0, -bl, -bl, 0, edgeMix(bottomColor, leftColor));
		p.drawPath(this, fillColor, true, noEdge);
	}

	private int edgeMix(int a, int b)
	{
		return (a == b) ? a : mix(brushOf(a).flat(), brushOf(b).flat(), 0.5);
	}

	/**
	 * Filled even-odd, edged 1 pixel wide.
	 */
	void drawPolygon(double[] xs, double[] ys, int edgeColor, int fillColor)
	{
		int n = Math.min(xs.length, ys.length);
		String fill = paint("fill", fillColor);
		String stroke = paint("stroke", edgeColor);
		if ((n < 3) || ((fill == null) && (stroke == null)))
			return;
		StringBuilder s = out().append("<polygon points=\"");
		for (int i = 0; i < n; ++i)
			s.append((i > 0) ? " " : "").append(num(xs[i])).append(',').append(num(ys[i]));
		s.append('"').append((fill != null) ? fill + " fill-rule=\"evenodd\"" : " fill=\"none\"")
			.append((stroke != null) ? stroke : "").append("/>\n");
	}

	/**
	 * The pieces of a shape: lines and elliptic arcs. Arc offsets are relative to the rounded
	 * centre with y up.
	 */
	static class PathCollector
	{
		private ArrayList pieces = new ArrayList();	///< {x1, y1, x2, y2, rx, ry, sweep, colour, isArc}

		void reset()
		{
			pieces.clear();
		}

		void addLine(double x1, double y1, double x2, double y2, int color, boolean exact)
		{
			pieces.add(new double[] {x1, y1, x2, y2, 0, 0, 0, color, 0});
		}

		private void arc(double cx, double cy, double rx, double ry, double x1, double y1, double x2, double y2,
			int color)
		{
			// Half arcs: the left half when an x offset is negative (or a bottom-to-top arc through
			// x = 0), else the right half; clockwise on screen when it runs downwards on the right
			// or upwards on the left.
			boolean leftHalf = (x1 < 0) || (x2 < 0) || ((x1 == 0) && (x2 == 0) && (y2 > y1));
			boolean clockwise = leftHalf ? (y1 < y2) : (y1 > y2);
			pieces.add(new double[] {cx + x1, cy - y1, cx + x2, cy - y2, rx, ry, clockwise ? 1 : 0, color, 1});
		}

		void addArc(double cx, double cy, int rx, int ry, double x1, double y1, double x2, double y2, int color)
		{
			arc(Math.floor(cx + 0.5), Math.floor(cy + 0.5), rx, ry, x1, y1, x2, y2, color);
		}

		/**
		 * Clockwise on screen from angle start to end (degrees clockwise from the top), through
		 * 0/360 when start is past end; split in the middle when it spans more than half a turn.
		 */
		void addArc2(double cx, double cy, int rx, int ry, double startAngle, double endAngle, double x1, double y1,
			double x2, double y2, int color, boolean inverted)
		{
			cx = Math.floor(cx + 0.5);
			cy = Math.floor(cy + 0.5);
			double extent = (startAngle <= endAngle) ? endAngle - startAngle : endAngle - startAngle + 360;
			if (extent > 180)
			{
				double m = Math.toRadians(startAngle + extent / 2);
				double mx = rx * Math.sin(m);
				double my = ry * Math.cos(m);
				pieces.add(new double[] {cx + x1, cy - y1, cx + mx, cy - my, rx, ry, 1, color, 1});
				pieces.add(new double[] {cx + mx, cy - my, cx + x2, cy - y2, rx, ry, 1, color, 1});
			}
			else
				pieces.add(new double[] {cx + x1, cy - y1, cx + x2, cy - y2, rx, ry, 1, color, 1});
		}

		private static String pathCommand(double[] p)
		{
			return ((p[8] != 0) ? "A" + num(p[4]) + " " + num(p[5]) + " 0 0 " + (int)p[6] + " " : "L") + num(p[2]) + " " +
				num(p[3]);
		}

		private static boolean near(double x1, double y1, double x2, double y2)
		{
			return (Math.abs(x1 - x2) < 0.6) && (Math.abs(y1 - y2) < 0.6);
		}

		/**
		 * One even-odd path, the pieces chained end to start (turned round where that joins them),
		 * then each piece stroked 1 pixel wide in its colour unless skipOutline. isClosed only
		 * shifts raster rows.
		 */
		void drawPath(VectorRenderer t, int fillColor, boolean isClosed, boolean skipOutline)
		{
			StringBuilder out = t.out();
			String fill = t.paint("fill", fillColor);
			if ((fill != null) && !pieces.isEmpty())
			{
				ArrayList left = new ArrayList(pieces);
				StringBuilder d = new StringBuilder();
				double x = Double.NaN;
				double y = Double.NaN;
				while (!left.isEmpty())
				{
					int k = 0;
					boolean turn = false;
					for (int i = 0; i < left.size(); ++i)
					{
						double[] p = (double[])left.get(i);
						if (near(p[0], p[1], x, y) || near(p[2], p[3], x, y))
						{
							k = i;
							turn = !near(p[0], p[1], x, y);
							break;
						}
					}
					double[] p = (double[])left.remove(k);
					if (turn)
						p = new double[] {p[2], p[3], p[0], p[1], p[4], p[5], 1 - p[6], p[7], p[8]};
					if (!near(p[0], p[1], x, y))
						d.append((d.length() > 0) ? "Z" : "").append('M').append(num(p[0])).append(' ').append(num(p[1]));
					d.append(pathCommand(p));
					x = p[2];
					y = p[3];
				}
				out.append("<path d=\"").append(d).append("Z\" fill-rule=\"evenodd\"").append(fill).append("/>\n");
			}
			if (skipOutline)
				return;
			// Pieces of one colour that continue each other are stroked as one path
			for (int i = 0; i < pieces.size(); )
			{
				double[] p = (double[])pieces.get(i);
				double[] first = p;
				String stroke = t.paint("stroke", (int)p[7]);
				StringBuilder d = new StringBuilder("M" + num(p[0]) + " " + num(p[1]) + pathCommand(p));
				for (++i; i < pieces.size(); ++i)
				{
					double[] q = (double[])pieces.get(i);
					if ((q[7] != p[7]) || (q[0] != p[2]) || (q[1] != p[3]))
						break;
					d.append(pathCommand(q));
					p = q;
				}
				// A run back at its start is closed, so its first corner is joined like the others
				if ((p != first) && (p[2] == first[0]) && (p[3] == first[1]))
					d.append('Z');
				if (stroke != null)
					out.append("<path d=\"").append(d).append("\" fill=\"none\"").append(stroke).append("/>\n");
			}
		}
	}

	/**
	 * Diagnostics of the replay, kept as comments.
	 */
	void reportError(String message)
	{
		out().append("<!-- ").append(message.replace("--", "- -")).append(" -->\n");
	}

	/**
	 * z is the brightness at each corner (1.0 = unchanged): the triangle is cut into 16 parts,
	 * each flat with the brightness at its centre. A brush colour is approximated by one colour.
	 */
	void drawGouraudTriangle(double x0, double y0, double z0, double x1, double y1, double z1, double x2,
		double y2, double z2, int color)
	{
		int c = brushOf(color).flat();
		if ((c >>> 24) == 0xff)
			return;
		int n = ((z0 == z1) && (z1 == z2)) ? 1 : 4;
		StringBuilder s = out();
		for (int i = 0; i < n; ++i)
			for (int j = 0; i + j < n; ++j)
				for (int k = 0; k < ((i + j + 1 < n) ? 2 : 1); ++k)
				{
					int[] g = (k == 0) ? new int[] {i, j, i + 1, j, i, j + 1} : new int[] {i + 1, j, i, j + 1, i + 1, j + 1};
					double z = 0;
					s.append("<polygon points=\"");
					for (int v = 0; v < 6; v += 2)
					{
						double u = g[v] / (double)n;
						double w = g[v + 1] / (double)n;
						s.append((v > 0) ? " " : "").append(num(x0 + u * (x1 - x0) + w * (x2 - x0))).append(',')
							.append(num(y0 + u * (y1 - y0) + w * (y2 - y0)));
						z += (z0 + u * (z1 - z0) + w * (z2 - z0)) / 3;
					}
					int shaded = DrawBMP.BrightnessAdjustmentBrush.adjustBrightness(c, (int)Math.round(z * 1024.0));
					s.append('"').append(colorAttrs("fill", shaded));
					// Opaque parts get a thin edge of their own colour, so no seams show between them
					if ((shaded >>> 24) == 0)
						s.append(colorAttrs("stroke", shaded)).append(" stroke-width=\"0.5\"");
					s.append("/>\n");
				}
	}

	//
	// Text and images
	//

	/**
	 * Each TextSegment in [start, end) in its colour (-1 = color); its baseline starts at
	 * (x + seg.x + seg.dx, y - seg.y - seg.dy), as segment y grows upwards.
	 */
	void drawText(ArrayList segments, int start, int end, int x, int y, int color)
	{
		StringBuilder s = out();
		for (int i = start; i < end; ++i)
		{
			TextSegment seg = (TextSegment)segments.get(i);
			String fill = paint("fill", (seg.color == -1) ? color : seg.color);
			if ((fill == null) || (seg.text == null) || (seg.text.length() == 0))
				continue;
			double baseX = x + seg.x + seg.dx;
			double baseY = y - seg.y - seg.dy;
			String family = seg.fontFamily;
			String name = seg.font.getFontName().toLowerCase();
			String lower = family.toLowerCase();
			// Java's logical fonts become the generic CSS families
			if (lower.equals("dialog") || lower.equals("sansserif"))
				family = "sans-serif";
			else if (lower.equals("serif"))
				family = "serif";
			else if (lower.equals("monospaced") || lower.equals("dialoginput"))
				family = "monospace";
			double size = seg.fontSize;
			double stretch = seg.fontWidth / size;
			String transform = ((seg.angle != 0) ? " rotate(" + num(-seg.angle) + ")" : "") +
				((Math.abs(stretch - 1) > 0.001) ? " scale(" + num(stretch) + " 1)" : "");
			s.append("<text");
			if (transform.length() > 0)
				s.append(" transform=\"translate(").append(num(baseX)).append(' ').append(num(baseY)).append(')')
					.append(transform).append('"');
			else
				s.append(" x=\"").append(num(baseX)).append("\" y=\"").append(num(baseY)).append('"');
			s.append(" font-family=\"").append(escape(family)).append("\" font-size=\"").append(num(size)).append('"');
			if (seg.bold || seg.font.isBold() || (name.indexOf("bold") >= 0))
				s.append(" font-weight=\"bold\"");
			if (seg.italic || seg.font.isItalic() || (name.indexOf("italic") >= 0) ||
				(name.indexOf("oblique") >= 0))
				s.append(" font-style=\"italic\"");
			// The run keeps the width it was laid out with, whatever font the viewer finds
			if (seg.advance > 0)
				s.append(" textLength=\"").append(num(seg.advance / stretch)).append("\" lengthAdjust=\"spacingAndGlyphs\"");
			s.append(fill).append('>').append(escape(seg.text)).append("</text>\n");
		}
	}

	private static String escape(String text)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if (c == '&')
				s.append("&amp;");
			else if (c == '<')
				s.append("&lt;");
			else if (c == '>')
				s.append("&gt;");
			else if (c == '"')
				s.append("&quot;");
			else if ((c >= 0x20) && (c < 0xfffe) || (c == '\t') || (c == '\n') || (c == '\r'))
				s.append(c);
		}
		return s.toString();
	}

	/**
	 * An <image> of w-wide pixels with its top-left pixel centred at (x, y), as an embedded PNG
	 * whose alpha is 255 - transparency.
	 */
	private static void image(StringBuilder s, int[] pixels, int w, double x, double y)
	{
		int h = pixels.length / w;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try
		{
			PngStreamWriter writer = new PngStreamWriter(png);
			writer.writeHeader(w, h, 8, 6, false);
			writer.writeRgbData(pixels);
			writer.finish();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		s.append("<image x=\"").append(num(x - 0.5)).append("\" y=\"").append(num(y - 0.5)).append("\" width=\"").append(w)
			.append("\" height=\"").append(h).append("\" xlink:href=\"data:image/png;base64,")
			.append(Base64.getEncoder().encodeToString(png.toByteArray())).append("\"/>\n");
	}

	/**
	 * This symbol's content as a group in the definitions, clipped to its canvas.
	 */
	private String symbolKey()
	{
		if (symbolKey == null)
		{
			symbolKey = newKey("s");
			String clip = newKey("c");
			closeClip();
			root().defs.append("<clipPath id=\"").append(clip).append("\"><rect x=\"-0.5\" y=\"-0.5\" width=\"").append(width)
				.append("\" height=\"").append(height).append("\"/></clipPath>\n<g id=\"").append(symbolKey)
				.append("\" clip-path=\"url(#").append(clip).append(")\">\n").append(body).append("</g>\n");
		}
		return symbolKey;
	}

	private void use(VectorRenderer symbol, String transform, int transparency)
	{
		out().append("<use xlink:href=\"#").append(symbol.symbolKey()).append("\" transform=\"").append(transform)
			.append('"').append(opacity(" opacity", transparency << 24)).append("/>\n");
	}

	/**
	 * The symbol at (x, y) scaled to w x h, with transparency 0-255; null (a symbol inside
	 * itself) draws nothing.
	 */
	void mergeWithScaling(VectorRenderer symbol, int x, int y, int w, int h, int transparency)
	{
		if ((symbol == null) || (transparency >= 255))
			return;
		use(symbol, ((w == symbol.width) && (h == symbol.height)) ? "translate(" + x + " " + y + ")" : "translate(" +
			num(x - 0.5) + " " + num(y - 0.5) + ") scale(" + num(w / (double)symbol.width) + " " +
			num(h / (double)symbol.height) + ") translate(0.5 0.5)", Math.max(0, transparency));
	}

	/**
	 * The symbol's top-left at (x, y), turned anticlockwise on screen by angle degrees.
	 */
	void mergeWithRotation(VectorRenderer symbol, double x, double y, double angle)
	{
		if (symbol != null)
			use(symbol, "translate(" + num(x) + " " + num(y) + ") rotate(" + num(-angle) + ")", 0);
	}

	void mergeBitMap(int[] pixels, int w, int x, int y)
	{
		if ((pixels != null) && (w > 0) && (pixels.length >= w))
			image(out(), pixels, w, x, y);
	}

	/**
	 * The decoded image replaces the canvas, which takes its size.
	 */
	void loadStream(byte[] data, int length, int unused1, int unused2)
	{
		DrawArea.Canvas c = owner.loadCanvas(data, length);
		closeClip();
		body.setLength(0);
		clipX1 = -2;
		width = Math.max(1, c.width);
		height = Math.max(1, c.height);
		if (c.width > 0)
			image(body, c.pixels, c.width, 0, 0);
	}

	/**
	 * Writes the SVG document (UTF-8) of the canvas.
	 */
	void writeTo(OutputStream out) throws IOException
	{
		closeClip();
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		s.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"")
			.append(" width=\"").append(width).append("\" height=\"").append(height).append("\" viewBox=\"-0.5 -0.5 ")
			.append(width).append(' ').append(height).append("\" xml:space=\"preserve\">\n");
		if (defs.length() > 0)
			s.append("<defs>\n").append(defs).append("</defs>\n");
		s.append(body).append("</svg>\n");
		out.write(s.toString().getBytes("UTF-8"));
		out.flush();
	}

	private static String num(double v)
	{
		long r = Math.round(v * 1000);
		return (r % 1000 == 0) ? Long.toString(r / 1000) : BigDecimal.valueOf(r, 3).stripTrailingZeros().toPlainString();
	}
}

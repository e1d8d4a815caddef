/*
 * Records drawing calls as a compact stream of int-encoded ops and later replays that stream onto
 * a bitmap target, a vector renderer, a PDF renderer or a readable text dump. Each drawing method
 * resolves its colors, then calls beginOp, which flushes pending polyline segments for ordinary
 * ops and opens a new op in GraphicsStream; the op's first word is filled in with its length when
 * the next op opens, so every reader can jump from op to op. Brushes kept per color number are
 * applied lazily through resolveColor, so their definition ops are written into the root drawing's
 * stream just before an op that uses the color. Child drawings, images, byte buffers and text
 * blocks are stored by id in the objects map and fetched by that id during replay. saveState and
 * restoreState rewind the write position and drop objects added since the mark, and replayDepth
 * stops a drawing from being replayed inside its own replay.
 */
package RalriTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class MetaDraw
{
	/**
	 * Shared by all instances. nextId hands out both drawing ids and the keys of stored images,
	 * buffers and text blocks, so they come from one sequence and do not repeat until the counter
	 * wraps.
	 */
	private static int idCounter = 0;
	private int id;									///< The unique ID of this drawing
	private DrawArea area;								///< The DrawArea that created this MetaDraw
	private MetaDraw parent;							///< The drawing object that holds this one as a symbol.
	private boolean dirty;	 							///< Needs an update?
	private GraphicsStream stream;						///< Interface to the storage data
	private LineBuilder lineBuilder;					///< Hard-wired link to the LineBuilder
	/**
	 * Package-visible so callers can build a path piece by piece into the shape's own stream and
	 * then emit it as one op with MetaShape.addPath.
	 */
	MetaShape shape;							///< Hard-wired link to the shape
	/**
	 * Keyed by Integer id. Replay fetches images, byte buffers, text segment lists and child
	 * drawings from here using the id written in the op.
	 */
	private HashMap objects;							///< Cached objects used by primitives
	/**
	 * The key is the brush number passed to the setters. findBrush searches this map and then each
	 * parent's, so a child drawing also sees brushes its ancestors registered. The gradient and
	 * pattern setters remove their entry because they write their definition straight into the
	 * stream.
	 */
	private HashMap brushes;							///< The brushes keyed by their color
	/**
	 * Once this passes 10, resolveColor stops looking up brushes, which bounds the recursion when
	 * a brush's apply resolves further colors whose brushes resolve more colors.
	 */
	private int colorDepth = 0;			///< The nesting depth for resolveColor
	/**
	 * restoreState walks this list back from the end to remove exactly the objects stored after
	 * saveState.
	 */
	private ArrayList objectIds = new ArrayList();	///< The list of Object IDs in the order added
	/**
	 * A value of -1 means saveState has not run, and restoreState then returns 0 without touching
	 * anything.
	 */
	private int savedStart = -1;				///< The stream mark when saveState was called
	private int savedCount = 0;							///< The object ID count when saveState was called
	/**
	 * Positive only inside setSize while its background color is resolved; otherwise -1. While it
	 * is -1, setScaledLinearGradient and setScaledLinearLighting write relative ops that replay
	 * scales by the target size.
	 */
	private int baseWidth;										///< The base pixel width to which relative coordinates relate to
	private int baseHeight;										///< The base pixel height to which relative coordinates relate to
	/**
	 * Shared by replayBmp, replay, replayPdf and dumpTo. While any of them runs on this drawing,
	 * another call on the same drawing returns at once, so a symbol that leads back to this
	 * drawing is not replayed again inside itself.
	 */
	private int replayDepth;	///< How many times we've reentrantly replayed
	/**
	 * Filled by parseOptions. copyOptions makes two drawings share one map object, so a later
	 * parseOptions on either clears and refills both.
	 */
	HashMap options = new HashMap();

	
	/**
	 * Synchronized on the class so that concurrent constructors and object stores each get a
	 * distinct value from the shared counter.
	 */
	private static synchronized int nextId()
	{
		return idCounter++;
	}

	
	/**
	 * A drawing created with a parent opens its stream with the sub-draw op, which every replay
	 * turns into setSubDrawMode on its target. That opcode has the high bit set, so beginOp does
	 * not flush the newly made line builder.
	 */
	MetaDraw(DrawArea area, MetaDraw parent)
	{
		this.id = nextId();
		this.area = area;
		this.parent = parent;
		dirty = false;
		stream = new GraphicsStream();
		lineBuilder = new LineBuilder(this);
		shape = new MetaShape(this);
		objects = new HashMap();
		brushes = new HashMap();
		colorDepth = 0;
		baseWidth = -1;
		baseHeight = -1;
		replayDepth = 0;
		if (this.parent != null)
			beginOp(0x80000000);
	}
	
	boolean isDirty()
	{
		return dirty;
	}
	
	private GraphicsStream beginOp(int opcode)
	{
		// Color definitions (high bit set) do not break a pending line
		if ((opcode & 0x80000000) == 0)
			lineBuilder.flush();
		// writeOpcode closes the previous op by storing its length, so the caller must write all
		// of this op's arguments before the next beginOp call.
		return stream.writeOpcode(opcode);
	}
	
	private int toArgb(int c)
	{
		return area.getARGBColor(c);
	}
	
	private int[] mapColors(int[] map)
	{
		return area.mapColors(map);
	}
	
	private int[] mapColorsDirect(int[] map)
	{
		return area.mapColorsDirect(map);
	}
	
	/**
	 * The lookup key is the value resolveColor passes in after conversion by the area. A miss
	 * climbs the parent chain, and null means no level holds a brush for that value.
	 */
	private MetaBrush findBrush(int color)
	{
		MetaBrush b = (MetaBrush)brushes.get(new Integer(color));
		if (b != null)
			return b;
		else if (parent != null)
			return parent.findBrush(color);
		else
			return null;
	}
	
	/**
	 * Brushes found anywhere in the chain are applied to the top drawing, so their definition ops
	 * land in the root stream rather than in the child that asked.
	 */
	private MetaDraw rootDraw()
	{
		return (parent != null) ? parent.rootDraw() : this;
	}
	
	/**
	 * Converts the color through the area and, when a brush is registered under the result, lets
	 * that brush write or refresh its definition ops before the caller writes the op that uses the
	 * color. Brushes only write ops with the high bit set, so a pending polyline is not broken by
	 * this call. The converted value is returned whether or not a brush was found.
	 */
	private int resolveColor(int color)
	{
		int c = area.getARGBColor(color);
		// Past a depth of 10 the converted color is returned without applying any brush, so a
		// chain of brushes that refer to each other ends here instead of recursing further.
		if (colorDepth <= 10)
		{
			++colorDepth;
			MetaBrush b = findBrush(c);
			if (b != null)
				b.apply(rootDraw());
			--colorDepth;
		}
		return c;
	}
	
	private int allocateColorId()
	{
		return area.allocateColorId();
	}
	
	private boolean isDependentColor(int c)
	{
		return area.isDependentColor(c);
	}
	
	/**
	 * Resource and canvas loading go straight to the area that created this drawing; nothing is
	 * recorded in the stream.
	 */
	InputStream openResource(String filename)
	{
		return area.openResource(filename);
	}
	
	DrawArea.Canvas openCanvas(String imageFile)
	{
		return area.openCanvas(imageFile);
	}
	
	DrawArea.Canvas loadCanvas(byte[] byteArray, int len)
	{
		return area.loadCanvas(byteArray, len);
	}
	
	/**
	 * The base size is set only while the background color is resolved, so a relative brush
	 * applied by that call writes absolute coordinates; for example, a relative x of 0.5 with
	 * width 400 becomes 200. The base size is reset to -1 before the size op itself is written.
	 */
	void setSize(int width, int height, int bgColor)
	{
		baseWidth = width;
		baseHeight = height;
		bgColor = resolveColor(bgColor);
		baseWidth = -1;
		baseHeight = -1;
		// Any brush definition op written by the resolve above already sits in the stream ahead of
		// this size op.
		beginOp(0x0).writeInts3(width, height, bgColor);
	}
	
	/**
	 * Width and height are written as they are, with no color to resolve.
	 */
	void resize(int width, int height)
	{
		beginOp(0x1).writeInts2(width, height);
	}
	
	/**
	 * The six matrix values go in as two groups of three, followed by fill color, filter and
	 * radius, and replay passes them to the target in those same positions.
	 */
	void setAffineTransform(double m0, double m1, double m2, double m3, double m4,
		double m5, int fillColor, int filter, double radius)
	{
		// The fill colour of the uncovered canvas is written raw by the bitmap target.
		fillColor = resolveColor(fillColor);
		beginOp(0x2).writeDoubles3(m0, m1, m2).writeDoubles3(m3, m4, m5).writeInt(fillColor).writeInt(filter).writeDoubleValue(radius);
	}
	
	/**
	 * The four clip coordinates are written as ints in the order given.
	 */
	void setClipRect(int x0, int y0, int x1, int y1)
	{
		beginOp(0x3).writeInts4(x0, y0, x1, y1);
	}
	
	void setBgColor(int color)
	{
		color = resolveColor(color);
		beginOp(0x4).writeInt(color);
	}
	
	/**
	 * The source drawing is registered once per parent through defineSymbol. Later merges of the
	 * same source reuse its id and write only the placement op.
	 */
	void mergeWithScaling(MetaDraw src, int x, int y, int scaleWidth, int scaleHeight, int transparency)
	{
		int symId = defineSymbol(src);
		beginOp(0x13).writeInts3(symId, x, y).writeInts3(scaleWidth, scaleHeight, transparency);
	}
	
	void mergeWithRotation(MetaDraw src, double x, double y, double angle)
	{
		int symId = defineSymbol(src);
		beginOp(0x14).writeInt(symId).writeDoubles3(x, y, angle);
	}
	
	/**
	 * The pixel array is stored by reference under a fresh id and replay fetches it from objects,
	 * so any change made to the array before replay shows up in the output.
	 */
	void mergeBitMap(int[] bitMapData, int width, int x, int y)
	{
		int imageId = nextId();
		storeObject(imageId, bitMapData);
		beginOp(0x15).writeInts4(imageId, width, x, y);
	}
	
	/**
	 * Writes op 0x12 the first time a source id is seen, so replay builds the symbol before any
	 * merge op refers to it. When restoreState cuts the definition, it also removes the objects
	 * entry, so the next merge writes the definition again.
	 */
	private int defineSymbol(MetaDraw src)
	{
		if (!objects.containsKey(new Integer(src.id)))
		{
			beginOp(0x12).writeInt(src.id);
			storeObject(src.id, src);
		}
		return src.id;
	}
	
	/**
	 * Adding the key to objectIds as well as the map is what lets restoreState undo the store. A
	 * repeated id overwrites the map value but is listed twice.
	 */
	private void storeObject(int id, Object o)
	{
		Integer key = new Integer(id);
		objects.put(key, o);
		objectIds.add(key);
	}
	
	/**
	 * Four corner sizes, then the resolved color, which replay passes back in the same order.
	 */
	void setBgRoundedClip(int topLeft, int topRight, int bottomRight, int bottomLeft, int color)
	{
		color = resolveColor(color);
		beginOp(0x5).writeInts4(topLeft, topRight, bottomRight, bottomLeft).writeInt(color);
	}
	
	/**
	 * Both colors are resolved before the op opens, shadow color first, so any brush ops for
	 * either come ahead of the drop-shadow op.
	 */
	void setBgDropShadow(int shadowColor, int dx, int dy, int blur, int frameColor)
	{
		shadowColor = resolveColor(shadowColor);
		frameColor = resolveColor(frameColor);
		beginOp(0x6).writeInts4(shadowColor, dx, dy, blur).writeInt(frameColor);
	}
	
	/**
	 * Written as one stand-alone op, so unlike addLine it ends any pending polyline through
	 * beginOp.
	 */
	void drawLine(double startX, double startY, double endX, double endY, int color, int thickness)
	{
		color = resolveColor(color);
		beginOp(0x7).writeDoubles4(startX, startY, endX, endY).writeInts2(color, thickness);
	}
	
	/**
	 * Forces pending polyline nodes out as an op now; otherwise they are written by the next
	 * non-color op or by a replay.
	 */
	void flushLines()
	{
		lineBuilder.flush();
	}
	
	/**
	 * Starts a new builder run. addSegment flushes any pending nodes, then adds a style node with
	 * color 0 and both end points; that color is patched by the first addLineSegment that follows
	 * (see addNode).
	 */
	void addLine(double startX, double startY, double endX, double endY, int lineWidth)
	{
		lineBuilder.addSegment(startX, startY, endX, endY, lineWidth);
	}
	
	/**
	 * Brush ops that resolveColor writes have the high bit set, so they enter the stream without
	 * breaking the polyline that the builder is collecting.
	 */
	void addLineSegment(double startX, double startY, double endX, double endY, int color,
		int thickness)
	{
		color = resolveColor(color);
		lineBuilder.addLineTo(startX, startY, endX, endY, color, thickness);
	}
	
	void drawRoundedRect(double x1, double y1, double x2, double y2, int topLeft, int
		topRight, int bottomRight, int bottomLeft, int leftColor, int topColor, int rightColor,
		int bottomColor, int fillColor)
	{
		// Each edge color and the fill are resolved in turn, so all their brush ops come before
		// the rectangle op.
		leftColor = resolveColor(leftColor);
		topColor = resolveColor(topColor);
		rightColor = resolveColor(rightColor);
		bottomColor = resolveColor(bottomColor);
		fillColor = resolveColor(fillColor);
		// Corners and colors are compared after resolution, so two color numbers that resolve to
		// the same ARGB value count as the same.
		boolean sameCorners = topLeft == topRight && topRight == bottomRight &&
			bottomRight == bottomLeft;
		boolean sameColors = leftColor == topColor && topColor == rightColor && rightColor == bottomColor;
		// A single rounded-rect op is written when all corners and edge colors match. For example,
		// four corners of 5 with one edge color need only 3 ints instead of 9.
		if (sameCorners && sameColors)
			beginOp(0xa).writeDoubles4(x1, y1, x2, y2).writeInts3(topLeft, leftColor, fillColor);
		else
			beginOp(0xb).writeDoubles4(x1, y1, x2, y2).writeInts4(topLeft, topRight, bottomRight,
				bottomLeft).writeInts4(leftColor, topColor, rightColor, bottomColor).writeInt(fillColor);
	}
	
	/**
	 * The x and y arrays each carry their own length prefix, and replay reads x first, then y.
	 */
	void drawPolygon(double[] x, double[] y, int edgeColor, int fillColor)
	{
		edgeColor = resolveColor(edgeColor);
		fillColor = resolveColor(fillColor);
		beginOp(0xc).writeInts2(edgeColor, fillColor).writeDoubleArray(x).writeDoubleArray(y);
	}
	
	/**
	 * Only a fill color is written. The bitmap replay calls drawExactPolygon, while the vector and
	 * PDF replays call drawPolygon with a transparent edge color.
	 */
	void drawExactPolygon(double[] x, double[] y, int fillColor)
	{
		fillColor = resolveColor(fillColor);
		beginOp(0xd).writeInt(fillColor).writeDoubleArray(x).writeDoubleArray(y);
	}
	
	void drawGouraudTriangle(double x1, double y1, double z1, double x2, double y2, double
		z2, double x3, double y3, double z3, int color)
	{
		color = resolveColor(color);
		// Written as 9 doubles in groups of three (x, y and brightness of each corner), then the
		// color. Replay reads them back in the same order.
		beginOp(15).writeDoubles3(x1, y1, z1).writeDoubles3(x2, y2, z2).writeDoubles3(x3, y3, z3).writeInt(color);
	}
	
	/**
	 * This op has no arguments. Only the bitmap replay acts on it; the vector and PDF replays read
	 * past it.
	 */
	void commitSuperPixels()
	{
		beginOp(0x10);
	}
	
	/**
	 * The byte array is stored by reference under a fresh id. The length and the two trailing ints
	 * are passed to the target's loadStream unchanged.
	 */
	void loadStream(byte[] data, int length, int unused1, int unused2)
	{
		int bufferId = nextId();
		storeObject(bufferId, data);
		beginOp(0x16).writeInts4(bufferId, length, unused1, unused2);
	}
	
	/**
	 * Nothing is written yet. The brush writes op 0x80000001 when resolveColor first meets a color
	 * registered under b, and again whenever its base color resolves differently.
	 */
	void setBrightnessBrush(int b, int color, double multiplier)
	{
		brushes.put(new Integer(b), new MetaBrightnessAdjustmentBrush(b, color, multiplier));
	}
	
	/**
	 * Stored only. The dash op (brush, resolved back color, data id) is written when the brush is
	 * first applied and whenever backColor resolves to a new value.
	 */
	void setDashLineBrush(int br, int backColor, int dataId)
	{
		brushes.put(new Integer(br), new MetaDashLineBrush(br, backColor, dataId));
	}
	
	/**
	 * The far end is (x + length*255*sinDeg(-angle), y + length*255*cosDeg(-angle)), with the
	 * start at (x, y). For a length of 2, the offset is 510 times each of those two values.
	 */
	void setAngleGradient(int br, int[] c, double angle, double length, double x, double y,
		boolean repeat)
	{
		setLinearGradient(br, x, y, x + length * 255.0 * ChartUtils.sinDeg(-angle), y + length * 255.0 * ChartUtils.cosDeg(-angle),
			c, repeat);
	}
	
	/**
	 * Builds a two-stop list as (position, color) pairs: (0, color1) and (256, color2). c[0] stays
	 * 0 from array creation. The list then takes the same path as a multi-stop gradient, with
	 * repeat set to false.
	 */
	void setLinearGradientBrush(int br, double x1, double y1, double x2, double y2, int color1, int color2)
	{
		int[] c = new int[4];
		c[1] = color1;
		c[2] = 256;
		c[3] = color2;
		setLinearGradient(br, x1, y1, x2, y2, c, false);
	}
	
	/**
	 * Stores a brush rather than writing an op. The colors are mapped once here; when resolveColor
	 * applies the brush, it turns angle, length and offset into end points through
	 * setScaledLinearGradient.
	 */
	void setRelativeLinearGradientBrush(int br, int[] c, double angle, double length, double
		offset)
	{
		c = mapColorsDirect(c);
		brushes.put(new Integer(br), new MetaRelativeLinearGradientBrush(br, c, angle, length,
			offset));
	}
	
	/**
	 * The stored brush under br is removed because this definition is written straight into the
	 * stream; otherwise a later resolve of br could apply the old brush over it.
	 */
	void setLinearGradient(int br, double x1, double y1, double x2, double y2, int[] c, boolean
		repeat)
	{
		brushes.remove(new Integer(br));
		c = mapColorsDirect(c);
		beginOp(0x80000005).writeInt(br).writeDoubles4(x1, y1, x2, y2).writeBoolean(repeat).writeIntArray(c);
	}
	
	/**
	 * With a positive base size, which exists only during setSize, the relative points are scaled
	 * now; for example, x1 = 0.25 with a base width of 400 becomes 100. Otherwise op 0x80000008
	 * keeps them relative, and replay multiplies them by the target's width and height. c is
	 * written as given; the relative gradient brush maps its colors when it is created.
	 */
	void setScaledLinearGradient(int br, double x1, double y1, double x2, double y2, int[] c, boolean
		repeat)
	{
		if ((baseWidth > 0) && (baseHeight > 0))
			setLinearGradient(br, x1 * baseWidth, y1 * baseHeight, x2 * baseWidth, y2 * baseHeight,
				c, repeat);
		else
		{
			brushes.remove(new Integer(br));
			beginOp(0x80000008).writeInt(br).writeDoubles4(x1, y1, x2, y2).writeBoolean(repeat).writeIntArray(c);
		}
	}
	
	/**
	 * Same two-stop list as setLinearGradientBrush, but the repeat flag is passed through.
	 */
	void setLinearGradientEx(int br, double x1, double y1, double x2, double y2, int color1,
		int color2, boolean repeat)
	{
		int[] c = new int[4];
		c[1] = color1;
		c[2] = 256;
		c[3] = color2;
		setLinearGradient(br, x1, y1, x2, y2, c, repeat);
	}
	
	/**
	 * Center and radii are ints here, unlike the doubles of the linear gradients, and are written
	 * and read back as four ints before the repeat flag and colors.
	 */
	void setRadialGradient(int br, int centerX, int centerY, int radiusX, int radiusY,
		int[] c, boolean repeat)
	{
		brushes.remove(new Integer(br));
		c = mapColorsDirect(c);
		beginOp(0x80000006).writeInt(br).writeInts4(centerX, centerY, radiusX, radiusY).writeBoolean(repeat).writeIntArray(c);
	}
	
	/**
	 * Two-stop radial form: the stops are (0, color1) and (256, color2).
	 */
	void setRadialGradientEx(int br, int centerX, int centerY, int radiusX, int radiusY,
		int color1, int color2, boolean repeat)
	{
		int[] c = new int[4];
		c[1] = color1;
		c[2] = 256;
		c[3] = color2;
		setRadialGradient(br, centerX, centerY, radiusX, radiusY, c, repeat);
	}
	
	/**
	 * Both trailing doubles are written and passed back to the target unchanged, after the four
	 * center and angle values.
	 */
	void setAngleGradientBrush(int br, double centerX, double centerY, double startAngle, double
		endAngle, double unused1, double unused2, int[] c)
	{
		brushes.remove(new Integer(br));
		c = mapColorsDirect(c);
		beginOp(0x80000007).writeInt(br).writeDoubles4(centerX, centerY, startAngle, endAngle).writeDoubles2(unused1, unused2).writeIntArray(c);
	}
	
	/**
	 * Registers a RegisterDependentBrush under br, so each later resolve of br first resolves
	 * backColor and gives any brush on that color a chance to write. The transform op itself is
	 * written now, once.
	 */
	void setTransformedColorBrush(int br, int backColor, double xRotation, double yRotation,
		double zRotation, double xTranslation, double yTranslation, double zTranslation)
	{
		brushes.put(new Integer(br), new RegisterDependentBrush(backColor));
		drawTransformedColor(br, backColor, xRotation, yRotation, zRotation, xTranslation
			, yTranslation, zTranslation);
	}
	
	/**
	 * Written directly as a color-definition op with the high bit set, so it does not flush a
	 * pending polyline and adds no brush entry.
	 */
	void drawTransformedColor(int br, int backColor, double xRotation, double yRotation,
		double zRotation, double xTranslation, double yTranslation, double zTranslation)
	{
		beginOp(0x80000002).writeInts2(br, backColor).writeDoubles3(xRotation, yRotation, zRotation).writeDoubles3(xTranslation
			, yTranslation, zTranslation);
	}
	
	/**
	 * Pattern colors go through mapColors, not mapColorsDirect as gradients do. Note the order
	 * written: texture, offsetX, offsetY, patternWidth, patternHeight, then colors. Replay reads
	 * them back in this same order.
	 */
	void setPatternBrush(int texture, int[] c, int patternWidth, int patternHeight, int offsetX, int
		offsetY)
	{
		brushes.remove(new Integer(texture));
		c = mapColors(c);
		beginOp(0x8000000d).writeInts3(texture, offsetX, offsetY).writeInts2(patternWidth, patternHeight).writeIntArray(c);
	}
	
	/**
	 * The image file name is packed into the stream as a string; a null name is written as an
	 * empty string.
	 */
	void setPatternTextBrush(int texture, String imageFile, int offsetX, int offsetY)
	{
		brushes.remove(new Integer(texture));
		beginOp(0x8000000e).writeInts3(texture, offsetX, offsetY).writeString(imageFile);
	}
	
	/**
	 * Registers a RegisterDependentBrush so later resolves of brushNo refresh whatever brush
	 * backColor has, and writes the lighting definition now. The levels array is written without
	 * color mapping.
	 */
	void setLightingBrush(int brushNo, int[] levels, int backColor, double angle, double
		sharpness, double centerX, double centerY, boolean unused)
	{
		brushes.put(new Integer(brushNo), new RegisterDependentBrush(backColor));
		beginOp(0x80000009).writeInts2(brushNo, backColor).writeDoubles4(angle, sharpness, centerX, centerY).writeBoolean(unused).writeIntArray(levels
			);
	}
	
	/**
	 * Same pattern as setLightingBrush, but the op carries two end points instead of an angle,
	 * sharpness and center.
	 */
	void setLinearLightingBrush(int br, int[] c, int backColor, double x1, double y1, double
		x2, double y2, boolean unused)
	{
		brushes.put(new Integer(br), new RegisterDependentBrush(backColor));
		beginOp(0x8000000a).writeInts2(br, backColor).writeDoubles4(x1, y1, x2, y2).writeBoolean(unused).writeIntArray(c);
	}
	
	/**
	 * Stored only. When applied, the brush resolves backColor and writes its lighting op through
	 * setScaledLinearLighting.
	 */
	void setRelativeLightingBrush(int br, int[] c, int backColor, double angle, double scale,
		double offset)
	{
		brushes.put(new Integer(br), new MetaRelativeLinearLightingBrush(br, c, backColor,
			angle, scale, offset));
	}
	
	/**
	 * Mirrors setScaledLinearGradient. With a known base size the points are scaled and an
	 * absolute op is written; otherwise op 0x8000000c keeps them relative for replay to scale.
	 * Either branch also registers the dependent brush on backColor.
	 */
	void setScaledLinearLighting(int br, int[] c, int backColor, double x1, double y1,
		double x2, double y2, boolean 
		unused)
	{
		if ((baseWidth > 0) && (baseHeight > 0))
			setLinearLightingBrush(br, c, backColor, x1 * baseWidth, y1 * baseHeight, x2 * baseWidth
				, y2 * baseHeight, unused);
		else
		{
			brushes.put(new Integer(br), new RegisterDependentBrush(backColor));
			beginOp(0x8000000c).writeInts2(br, backColor).writeDoubles4(x1, y1, x2, y2).writeBoolean(unused).writeIntArray(c);
		}
	}
	
	/**
	 * Center and radii are written as ints after the brush number and back color, with the levels
	 * array last.
	 */
	void setRadialLightingBrush(int br, int[] c, int backColor, int centerX, int centerY,
		int radiusX, int radiusY)
	{
		brushes.put(new Integer(br), new RegisterDependentBrush(backColor));
		beginOp(0x8000000b).writeInts2(br, backColor).writeInts4(centerX, centerY, radiusX, radiusY).writeIntArray(c);
	}
	
	/**
	 * The color is only converted, not resolved, so no brush runs here. If the area reports it as
	 * dependent, a RegisterDependentBrush keeps it refreshed on later resolves of br; otherwise
	 * any stale entry under br is removed. The op is written in both cases.
	 */
	void setBrushedTextureBrush(int br, int color, int texture)
	{
		color = toArgb(color);
		if (isDependentColor(color))
			brushes.put(new Integer(br), new RegisterDependentBrush(color));
		else
			brushes.remove(new Integer(br));
		beginOp(0x80000003).writeInts3(br, color, texture);
	}
	
	/**
	 * Stored only. The zone boundary is worked out from the chart on first apply, which happens
	 * when br is next resolved.
	 */
	void setXYZoneBrush(int br, XYChart c, Layer layer, Axis xAxis, double zValue,
		int belowZColor, int aboveZColor)
	{
		brushes.put(new Integer(br), new MetaXYZoneBrush(br, c, layer, xAxis, zValue, belowZColor
			, aboveZColor));
	}
	
	/**
	 * Stored only. The gradient over the axis levels is built when the brush is first applied or
	 * first transformed.
	 */
	void setColorAxisBrush(int br, ColorAxis colorAxis)
	{
		brushes.put(new Integer(br), new MetaTransformableZColor(br, colorAxis));
	}
	
	/**
	 * The brush found for color is cast to MetaTransformableZColor, so any brush found under that
	 * number must have come from setColorAxisBrush. When no brush is found, nothing is written.
	 */
	void applyZColor(int color, double xRotation, double yRotation, double zRotation,
		double perspective)
	{
		MetaBrush b = findBrush(color);
		if (b != null)
			((MetaTransformableZColor)b).applyTransform(this, xRotation, yRotation, zRotation,
				perspective);
	}
	
	/**
	 * NoValue, NaN and both infinities all count as a gap.
	 */
	private boolean isNullValue(double x)
	{
		return (x == Chart.NoValue) || Double.isNaN(x) || Double.isInfinite(x);
	}
	
	/**
	 * This is the step used to extend half a point before index i: the difference from the
	 * previous value, or, when that is NoValue or i is 0, the difference to the next value, or 0
	 * when neither exists. Example: x = {NoValue, 4, 7} at i = 1 gives 7 - 4 = 3.
	 */
	private double backwardDelta(int i, double[] x)
	{
		double prev = ((i > 0) ? x[i - 1] : Chart.NoValue);
		if (prev != Chart.NoValue)
			return (x[i] - prev);
		double next = (((i + 1) < x.length) ? x[i + 1] : Chart.NoValue);
		if (next != Chart.NoValue)
			return (next - x[i]);
		return 0;
	}
	
	/**
	 * Mirror of backwardDelta, trying the next value first. Example: x = {2, 5, NoValue} at i = 1
	 * gives 5 - 2 = 3.
	 */
	private double forwardDelta(int i, double[] x)
	{
		double next = (((i + 1) < x.length) ? x[i + 1] : Chart.NoValue);
		if (next != Chart.NoValue)
			return (next - x[i]);
		double prev = ((i > 0) ? x[i - 1] : Chart.NoValue);
		if (prev != Chart.NoValue)
			return (x[i] - prev);
		return 0;
	}
	
	/**
	 * Returns the fraction of the step toward the neighbour at which series x and y cross. It
	 * returns 0 when they are equal at this point, 1 when the neighbour pair is equal, and -1 when
	 * the neighbour is missing or the sign of x - y does not flip. Example: x = 3, y = 1 with
	 * neighbours 1 and 2 gives (3 - 1) / (2 - 1 + 3 - 1) = 2/3.
	 */
	private double intersectionRatio(double x, double y, double neighbourX, double neighbourY)
	{
		if (x == y)
			return 0;
		if ((neighbourX == Chart.NoValue) || (neighbourY == Chart.NoValue))
			return -1;
		if (neighbourX == neighbourY)
			return 1;
		if (((x > y) && (neighbourX < neighbourY)) || ((x < y) && (neighbourX > neighbourY)))
			return (x - y) / (neighbourY - neighbourX + x
				- y);
		else
			return -1;
	}
	
	/**
	 * True only when index i has a predecessor in range and differs from it by at most 1e-6. An
	 * index below 1 or past the end counts as not flat.
	 */
	private boolean isFlat(int i, double[] x)
	{
		return (i < x.length) && (i >= 1) && ((Math.abs(x[i] - x[i - 1])) <= 1e-006);
	}
	
	/**
	 * Fills the area between the two series over indices i to j-1 with one polygon. It builds a
	 * start mark, one mark per point and an end mark, and moves the start and end either to where
	 * the series cross the outside neighbour or half a step outward. It then offsets and clamps
	 * the values, smooths each series along the marks, and joins the two curves into a closed
	 * outline.
	 */
	private void drawLineRange(boolean drawVertical, int i, int j, double[] x, double[]
		y, int color, int x0, int y0, int count, int extent)
	{
		// Room for the start mark, the j - i data points and the end mark; point i and point j-1
		// each appear twice before adjustment.
		double[] xMark = new double[j - i + 2];
		double[] xVal = new double[xMark.length];
		double[] yVal = new double[xMark.length];
		
		int iMark = 0;
		
		xMark[iMark] = i;
		xVal[iMark] = x[i];
		yVal[iMark] = y[i];
		
		{
			// Neighbour before the range. It is NoValue when the range starts at index 0, which
			// makes intersectionRatio return -1 unless the two values here are already equal.
			double neighbourX = (i > 0) ? x[i - 1] : Chart.NoValue;
			double neighbourY = (i > 0) ? y[i - 1] : Chart.NoValue;
			double delta = intersectionRatio(xVal[iMark], yVal[iMark], neighbourX, neighbourY);
			// A non-negative ratio means the series cross between i-1 and i, or touch at i.
			if (delta >= 0)
			{
				// When both series are flat on both sides, the start just moves half a step back.
				// At i = 0 only a ratio of 0 can reach here, and the point then stays where it is.
				if ((isFlat(i - 1, x)) && (isFlat(i - 1, y)) && (isFlat(i + 1
					, x)) && (isFlat(i + 1, y)))
					xMark[iMark] -= 0.5;
				else if (i > 0)
				{
					// Start at the crossing point, where both lines meet
					xMark[iMark] -= delta;
					// Both series take the same value at the crossing, found by moving y back
					// along its own step. With delta 2/3, y[i] = 1 and y[i-1] = 2, the mark
					// becomes i - 2/3 and both values become 1 + 2/3.
					xVal[iMark] = yVal[iMark] += delta * (y[i - 1] - y[i]);
				}
			}
			else
			{
				// No crossing: extend half a step outward, with each series moving by half of its
				// own backward step. For example, x[i] = 4 with a step of 3 gives 2.5.
				xMark[iMark] -= 0.5;
				xVal[iMark] -= 0.5 * backwardDelta(i, x);
				yVal[iMark] -= 0.5 * backwardDelta(i, y);
			}
		}
		
		++iMark;
		// Copies points i to j-1 unchanged after the start mark; the end mark is written next,
		// over the slot after the last copy.
		for (int iPos = i; iPos < j; ++iPos)
		{
			xMark[iMark] = iPos;
			xVal[iMark] = x[iPos];
			yVal[iMark] = y[iPos];
			++iMark;
		}
		
		// The end mark starts as a second copy of point j-1 and is then moved like the start, but
		// forward.
		xMark[iMark] = j - 1;
		xVal[iMark] = x[j - 1];
		yVal[iMark] = y[j - 1];
		
		{
			// Neighbour after the range. It is NoValue when the range reaches the last point.
			double neighbourX = (j < x.length) ? x[j] : Chart.NoValue;
			double neighbourY = (j < y.length) ? y[j] : Chart.NoValue;
			double delta = intersectionRatio(xVal[iMark], yVal[iMark], neighbourX, neighbourY);
			if (delta >= 0)
			{
				if ((isFlat(j - 1, x)) && (isFlat(j - 1, y)) && (isFlat(j + 1
					, x)) && (isFlat(j + 1, y)))
					xMark[iMark] += 0.5;
				else if (j < y.length)
				{
					// End at the crossing point, where both lines meet
					xMark[iMark] += delta;
					// Mirror of the start case. The mark becomes (j-1) + delta and both values
					// move forward along y's step toward y[j].
					xVal[iMark] = yVal[iMark] += delta * (y[j] - y[j - 1]);
				}
			}
			else
			{
				// No crossing: extend half a step forward, with each series moving by half of its
				// forward step from j-1.
				xMark[iMark] += 0.5;
				xVal[iMark] += 0.5 * forwardDelta(j - 1, x);
				yVal[iMark] += 0.5 * forwardDelta(j - 1, y);
			}
		}
		++iMark;
		
		// Values are clamped to half a pixel inside the extent, so the smoothed outline stays
		// inside the plot.
		double maxValue = extent - 0.5;
		// Marks shift by x0. Both value sets are clamped and then shifted by y0; for example, with
		// extent 100 and y0 20, a value of 120 becomes 99.5 + 20 = 119.5.
		for (int n = 0; n < iMark; ++n)
		{
			xMark[n] += x0;
			xVal[n] = ChartUtils.clamp(0.5, xVal[n], maxValue) + y0;
			yVal[n] = ChartUtils.clamp(0.5, yVal[n], maxValue) + y0;
		}
		
		// The second series is smoothed against its own copy of the marks, so it starts from the
		// same unsmoothed positions as the first.
		double[] xMarkCopy = xMark.clone();
		
		final double tension = 0.3;
		// The same tension and the same mark range 0..iMark-1 are used for both series, so the two
		// curves are sampled over the same span.
		CurveSmoother.smooth(xMark, xVal, 0, iMark - 1, tension);
		int sizeA = CurveSmoother.interpolate(xMark, xVal, 0, iMark - 1);
		
		CurveSmoother.smooth(xMarkCopy, yVal, 0, iMark - 1, tension);
		int sizeB = CurveSmoother.interpolate(xMarkCopy, yVal, 0, iMark - 1);
		
		// Outline: the first curve forward, then the second curve backward
		double[] px = new double[sizeA + sizeB];
		double[] py = new double[px.length];
		System.arraycopy(xMark, 0, px, 0, sizeA);
		System.arraycopy(xVal, 0, py, 0, sizeA);
		// Filling from the end backward reverses the second curve, so the outline runs along one
		// series and back along the other until it closes.
		for (int iPos = (px.length - 1), index = 0; index < sizeB; ++index, --iPos)
		{
			px[iPos] = xMarkCopy[index];
			py[iPos] = yVal[index];
		}
		
		// For a vertical chart the roles swap: the values become x and the marks become y.
		if (drawVertical)
			drawPolygon(py, px, Chart.Transparent, color);
		else
			drawPolygon(px, py, Chart.Transparent, color);
	}
	
	/**
	 * Fills the area between series x and y. Points where y is at least x take color1, the others
	 * color0. The alternate colors are used when either series asks for them. A count <= 0 draws
	 * nothing.
	 */
	void drawLineSeries(boolean drawVertical, LineObj x, LineObj y, int color1,
		int color0, int colorN1, int colorN0, int x0, int y0, int count, int extent)
	{
		// Both main colors are resolved before the count check, so their brush ops may be written
		// even for an empty series. The alternate colors are used as given, without resolution.
		color1 = resolveColor(color1);
		color0 = resolveColor(color0);

		if (count <= 0)
			return;
		
		double[] xArray = new double[count];
		double[] yArray = new double[count];
		int[] colorArray = new int[count];
		
		for (int i = 0; i < count; ++i)
		{			
			xArray[i] = x.getValue(i);
			yArray[i] = y.getValue(i);
			// The neighbour tests know only NoValue as a gap, so NaN and infinities become NoValue.
			if (isNullValue(xArray[i])) xArray[i] = Chart.NoValue;
			if (isNullValue(yArray[i])) yArray[i] = Chart.NoValue;
			// The alternate pair is chosen only by the two series flags, so every point in one
			// call uses the same pair.
			boolean useAltColor = x.useAltColor || y.useAltColor;
			// Ties go to color1, the color for y at least x. Points holding NoValue are compared
			// as plain numbers here but are cut out of the runs below.
			if (yArray[i] >= xArray[i])
				colorArray[i] = useAltColor ? colorN1 : color1;
			else
				colorArray[i] = useAltColor ? colorN0 : color0;
		}
		
		// A run ends at a gap (either value NoValue) or where the color changes, and each finished
		// run [firstInRange, i) is drawn in its own color. Example: colors {A, A, B, B} with no
		// gaps draw [0, 2) in A inside the loop, then [2, 4) in B after it.
		int firstInRange = 0;
		for (int i = 0; i < count; ++i)
		{
			if ((isNullValue(xArray[i]) || isNullValue(yArray[i])) || ((i > 0) &&
				(colorArray[i - 1] != colorArray[i])))
			{
				if (firstInRange < i)
				{
					drawLineRange(drawVertical, firstInRange, i, xArray, yArray, colorArray[i - 1
						], x0, y0, count, extent);
				}
				// After a gap the next run starts past the gap; after a color change the current
				// point starts the new run.
				firstInRange = (isNullValue(xArray[i]) || isNullValue(yArray[i])) ?
					(i + 1) : i;
			}
		}
		// The last open run is drawn with the color of the final point.
		if (firstInRange < count)
		{
			drawLineRange(drawVertical, firstInRange, count, xArray, yArray, colorArray[count - 1
				], x0, y0, count, extent);
		}
	}

	/**
	 * Gathers connected line segments so they can be written as one polyline op. Nodes with
	 * connected false carry a style, with the color and line width stored in x and y. The other
	 * nodes are points.
	 */
	private static class LineBuilder
	{
		/**
		 * True once a second style node has been added to the pending run, meaning the run changes
		 * color or width. emitNodes then writes the tagged multi-line op instead of a plain
		 * polyline.
		 */
		private boolean hasPrevious = false;
		/**
		 * End of the last point added. addLineTo flushes when the next segment does not start
		 * exactly here.
		 */
		private double lastX;
		private double lastY;
		/**
		 * Style of the most recent style node. A differing color or width on the next point adds a
		 * new style node. In the single-style case emitNodes writes this as the polyline's style.
		 */
		private int lastColor;
		private int lastLineWidth;
		private MetaDraw draw;

		private class LineNode
		{
			boolean connected;
			double x;
			double y;

			LineNode(boolean b, double xPos, double yPos)
			{
				connected = b;
				x = xPos;
				y = yPos;
			}
		}

		/**
		 * Mixed list of style nodes and point nodes in the order added; cleared by every emit.
		 */
		private ArrayList nodes = new ArrayList();

		/**
		 * Guards against reentry: emitNodes calls draw.beginOp with a non-color opcode, and
		 * beginOp calls flush again.
		 */
		private boolean flushing;

		LineBuilder(MetaDraw owner)
		{
			draw = owner;
		}

		private void addNode(double x, double y, int color, int lineWidth)
		{
			
			// After addSegment's style node and two points, the first style is patched to take the
			// color of the next node, so the seed segment matches the line that follows it.
			if (nodes.size() == 3)				{
				// Example: addLine(0,0,10,0,2) gives [style(0,2), (0,0), (10,0)].
				// addLineSegment(10,0,20,0,red,2) then sets that first style's color to red, adds
				// no new style because color and width now match, and ends with [style(red,2),
				// (0,0), (10,0), (20,0)].
				LineNode fixUp = (LineNode)nodes.get(0);
				fixUp.x = lastColor = color;
			}

			// A style node is added at the start of a run and whenever color or width changes.
			// hasPrevious records whether this style node is not the first in the run.
			if ((lastColor != color) || (lastLineWidth != lineWidth) || (nodes.size() == 0))				{
				hasPrevious = nodes.size() > 0;
				nodes.add(new LineNode(false, color, lineWidth));
				lastColor = color;
				lastLineWidth = lineWidth;
			}

			nodes.add(new LineNode(true, x, y));
			lastX = x;
			lastY = y;
		}

		/**
		 * Always flushes first, so a segment started this way never joins the previous polyline.
		 */
		void addSegment(double startX, double startY, double endX, double endY, int lineWidth)
		{
			flush();
			addNode(startX, startY, 0, lineWidth);
			addNode(endX, endY, 0, lineWidth);
		}

		/**
		 * A new polyline is seeded with a zero-length segment at the start point, and replay treats
		 * that as a reset rather than a first segment.
		 */
		void addLineTo(double startX, double startY, double endX, double endY, int color,
			int lineWidth)
		{
			// A start point that differs from the last end point breaks the chain, so the pending
			// nodes are emitted first.
			if ((lastX != startX) || (lastY != startY))
				flush();
			// An empty builder is seeded through addSegment with a zero-length segment. For
			// example, addLineTo(5,5,9,9,c,w) gives the points (5,5), (5,5), (9,9), and replay
			// treats the first pair as a reset.
			if (nodes.size() == 0)
				addSegment(startX, startY, startX, startY, lineWidth);
			addNode(endX, endY, color, lineWidth);
		}
		
		void flush()
		{
			if (!flushing)
			{
				flushing = true;
				emitNodes();
				flushing = false;
			}
		}

		/**
		 * Writes nothing for three nodes or fewer, which is a single style node with at most two
		 * points; those nodes are still cleared. Four or more nodes become either the tagged op
		 * 0x9 or the plain polyline op 0x8.
		 */
		private void emitNodes()
		{
			
			if (nodes.size() > 3)
			{
				if (hasPrevious)
				{
					// Mixed styles: every node is written in order, tagged 1 for a point and 0 for
					// a style. The op's stored length tells replay where the list ends, so no
					// count is written.
					GraphicsStream gs = draw.beginOp(0x9);
					for (int i = 0; i < nodes.size(); i++)
					{
						LineNode ln = (LineNode)nodes.get(i);
						// 1 marks a point, 0 a change of color and width
						if (ln.connected)
							gs.writeInt(1).writeDoubles2(ln.x, ln.y);
						else
							gs.writeInts3(0, ChartUtils.toColor(ln.x), ChartUtils.toColor(ln.y));
					}
				}
				else
				{
					// Single style: the first node is that style, so the points start at index 1
					// and are written as a flat x,y array after color and width. For example,
					// three points give an array of 6 doubles.
					double[] points = new double[(nodes.size() - 1) * 2];
					int posn = 0;
					for (int i = 1; i < nodes.size(); ++i)
					{
						LineNode node = (LineNode)nodes.get(i);
						points[posn++] = node.x;
						points[posn++] = node.y;
					}

					draw.beginOp(0x8).writeInts2(lastColor, lastLineWidth).writeDoubleArray(points);
				}
			}

			// Cleared whether or not anything was written.
			nodes.clear();
		}
	}

	/**
	 * Growable int buffer holding the ops. Each op is [length, opcode, args...], where length
	 * counts the whole op in ints and is filled in by closeOp when the next op opens or finishOp
	 * runs. A double takes two ints, high word first; an array takes a length and then its
	 * elements; a string takes a length and then two chars per int. readStart marks the start of
	 * the op being read and readPos the next int to read.
	 */
	private static class GraphicsStream
	{
		GraphicsStream()
		{ }

		private int[] data = null;
		private int readPos = 0;
		private int readStart = 0;
		private int writePos = 0;
		/**
		 * Where the currently open op began; its length slot is patched when the op is closed.
		 */
		private int lastOpStart = 0;

		/**
		 * Allocates 10000 ints on first use, then doubles the size until writePos plus the
		 * required count fits with at least one int to spare, since the test is >=. For example,
		 * writePos 9998 needing 2 gives 10000 >= 10000, so the buffer grows to 20000.
		 */
		private void ensureCapacity(int requiredCapacity)
		{
			if (data == null || data.length == 0)
				data = new int[10000];

			while ((writePos + requiredCapacity) >= data.length)
				data = ChartUtils.resize(data, 2 * data.length);
		}

		private void closeOp()
		{
			// The first word of each op holds its length
			if (lastOpStart != writePos)
				data[lastOpStart] = writePos - lastOpStart;
			lastOpStart = writePos;
		}

		GraphicsStream writeOpcode(int opcode)
		{
			closeOp();
			// A 0 placeholder goes in the length slot, followed by the opcode.
			return writeInts2(0, opcode);
		}

		/**
		 * Skips the length word and returns the opcode. readPos must already be at an op start,
		 * which setReadMark and skipOp both ensure.
		 */
		int readOpcode()
		{
			++readPos;
			return data[readPos++];
		}

		GraphicsStream writeInt(int x)
		{
			ensureCapacity(1);
			data[writePos++] = x;
			return this;
		}

		int readInt()
		{
  			return data[readPos++];
		}

		GraphicsStream writeInts2(int x, int y)
		{
			ensureCapacity(2);
			data[writePos++] = x;
			data[writePos++] = y;
			return this;
		}

		GraphicsStream writeInts3(int x, int y, int z)
		{
			ensureCapacity(3);
			data[writePos++] = x;
			data[writePos++] = y;
			data[writePos++] = z;
			return this;
		}

		GraphicsStream writeInts4(int x, int y, int z, int w)
		{
			ensureCapacity(4);
			data[writePos++] = x;
			data[writePos++] = y;
			data[writePos++] = z;
			data[writePos++] = w;
			return this;
		}

		/**
		 * Writes two ints without checking capacity, so callers reserve them first through
		 * ensureCapacity.
		 */
		private void writeDouble(double x)
		{
			long y = Double.doubleToRawLongBits(x);
			data[writePos++] = (int)(y >> 32);
			data[writePos++] = (int)(y & 0xffffffffffffffffL);
		}

		/**
		 * The low word is masked so that its sign bit does not spread into the high half when it
		 * is widened to long.
		 */
		private double makeDouble(int x, int y)
		{
			return Double.longBitsToDouble(((long)x << 32) | ((long)y & 0x00000000ffffffffL));
 		}

		GraphicsStream writeDoubleValue(double x)
		{
			ensureCapacity(2);
			writeDouble(x);
			return this;
		}

		/**
		 * Java evaluates arguments left to right, so the first int read is the high word, matching
		 * the order writeDouble uses.
		 */
		double readDouble()
		{
			return makeDouble(data[readPos++], data[readPos++]);
		}

		GraphicsStream writeDoubles2(double x, double y)
		{
			ensureCapacity(4);
			writeDouble(x);
			writeDouble(y);
			return this;
		}

		GraphicsStream writeDoubles3(double u, double x, double y)
		{
			ensureCapacity(6);
			writeDouble(u);
			writeDouble(x);
			writeDouble(y);
			return this;
		}

		GraphicsStream writeDoubles4(double u, double v, double x, double y)
		{
			ensureCapacity(8);
			writeDouble(u);
			writeDouble(v);
			writeDouble(x);
			writeDouble(y);
			return this;
		}

		GraphicsStream writeBoolean(boolean x)
		{
			return writeInt(x ? 1 : 0);
		}

		/**
		 * Any nonzero int reads as true.
		 */
		boolean readBoolean()
		{
			return (data[readPos++] == 0) ? false : true;
		}

		GraphicsStream writeIntArray(int[] arr)
		{
			ensureCapacity(1 + arr.length);
			data[writePos++] = arr.length;
			for (int i = 0; i < arr.length; ++i)
				data[writePos++] = arr[i];
			return this;
		}

		/**
		 * Reads the length first; an empty array is stored as a single 0.
		 */
		int[] readIntArray()
		{
			int[] arr = new int[readInt()];
			for (int i = 0; i < arr.length; ++i)
				arr[i] = readInt();
			return arr;
		}

		GraphicsStream writeDoubleArray(double[] arr)
		{
			ensureCapacity(1 + arr.length * 2);
			data[writePos++] = arr.length;
			for (int i = 0; i < arr.length; ++i)
				writeDouble(arr[i]);
			return this;
		}

		double[] readDoubleArray()
		{
			double[] arr = new double[readInt()];
			for (int i = 0; i < arr.length; ++i)
				arr[i] = readDouble();
			return arr;
		}

		GraphicsStream writeString(String text)
		{
			if (text == null)
				text = "";

			// Needs one int for the length plus one per pair of characters, rounded up; for
			// example, a 5-character string takes 1 + 3 ints.
			ensureCapacity(1 + (text.length() + 1) / 2);
			data[writePos++] = text.length();

			// Two characters are packed into each int
			int end = text.length() & ~1;
			// end is the length rounded down to an even number. The first char of each pair goes
			// in the low 16 bits and the second in the high 16 bits.
			for (int i = 0; i < end; i += 2)
				data[writePos++] = (text.charAt(i) & 0x0000ffff) | ((text.charAt(i + 1) & 0x0000ffff) << 16);
			// An odd last char takes an int of its own, in the low 16 bits.
			if (end != text.length())
				data[writePos++] = text.charAt(end);
			return this;
		}

		String readString()
		{
			// The length word sets the char count, and the pairs are unpacked in the same
			// low-then-high order they were packed.
			char[] chars = new char[data[readPos++]];

			int end = chars.length & ~1;
			for (int i = 0; i < end; i += 2)
			{
				int d = data[readPos++];
				chars[i] = (char)(d & 0x0000ffff);
				chars[i + 1] = (char)((d >> 16) & 0x0000ffff);
			}

			if (end != chars.length)
				chars[chars.length - 1] = (char)(data[readPos++] & 0x0000ffff);

			return new String(chars);
		}

		/**
		 * Copies the other stream's written ints as they are, so a MetaShape's pieces become the
		 * tail of the current op. lastOpStart does not move, so the copied ints count toward that
		 * op's length.
		 */
		GraphicsStream appendStream(GraphicsStream s)
		{
			int copySize = s.writePos;
			
			ensureCapacity(copySize);
			// A shape with no pieces has no buffer to copy from.
			if (copySize > 0)
				System.arraycopy(s.data, 0, data, writePos, copySize);
			writePos += copySize;
			return this;
		}

		/**
		 * Closes the open op so its length word is valid before reading. Every replay and the dump
		 * call this after flushing lines.
		 */
		void finishOp()
		{
			closeOp();
		}

		/**
		 * Truncates the stream: later writes overwrite from this position, and the op that starts
		 * there is treated as open. With position 0 the shape stream is emptied for reuse.
		 */
		void seekWrite(int position)
		{
			lastOpStart = position;
			writePos = position;
		}

		/**
		 * Start of the op being read. When a read loop ends, this is the end of the written data.
		 */
		int getReadMark()
		{
			return readStart;
		}

		void setReadMark(int position)
		{
			readStart = position;
			readPos = position;
		}

		/**
		 * Reading goes on while the current op start is before writePos, which requires every op's
		 * length word to have been closed.
		 */
		boolean hasMore()
		{
			return readStart < writePos;
		}

		/**
		 * Ints left in the current op. Example: an op at 100 with length 7 and readPos 104 leaves
		 * 3.
		 */
		int remainingInOp()
		{
			return (readStart + data[readStart]) - readPos;
		}

		/**
		 * Jumps by the stored length, so the next op is found no matter how much of this one the
		 * handler read.
		 */
		void skipOp()
		{
			readStart += data[readStart];
			readPos = readStart;
		}
	}

	/**
	 * Collects path pieces in its own stream: lines tagged 0, arcs tagged 1 and angle arcs tagged
	 * 2. addPath copies them behind a shape-op header of color, closed flag and outline flag. The
	 * replays read the same tags back in their shape case and rebuild the pieces in the target's
	 * own shape.
	 */
	static class MetaShape
	{
		private MetaDraw owner;
		private GraphicsStream stream = new GraphicsStream();

		MetaShape(MetaDraw draw)
		{
			owner = draw;
		}

		/**
		 * Call before building a new path; otherwise addPath copies the earlier pieces as well.
		 */
		void reset()
		{
			stream.seekWrite(0);
		}

		/**
		 * Tag 0 piece: the two end points, the resolved color and the exact flag, in the order the
		 * replay's shape case reads them.
		 */
		void addLine(double x1, double y1, double x2, double y2, int color, boolean
			exact)
		{
			color = owner.resolveColor(color);
			stream.writeInt(0).writeDoubles4(x1, y1, x2, y2).writeInt(color).writeBoolean(exact);
		}

		/**
		 * An elliptic arc on one side of the vertical axis, from offset (x1, y1) to (x2, y2) from
		 * the center, y up.
		 */
		void addArc(double centerX, double centerY, int radiusX, int radiusY, double x1,
			double y1, double x2, double y2, int color)
		{
			color = owner.resolveColor(color);
			stream.writeInt(1).writeDoubles2(centerX, centerY).writeInts2(radiusX, radiusY).writeDoubles4(x1, y1, x2, y2).writeInt(color);
		}

		/**
		 * An elliptic arc between two angles (degrees clockwise from 12 o'clock) whose end points
		 * are the offsets (x1, y1) and (x2, y2), y up; inverted traces it backwards.
		 */
		void addArc2(double centerX, double centerY, int radiusX, int radiusY, double startAngle,
			double endAngle, double x1, double y1, double x2, double y2, int color, boolean inverted)
		{
			color = owner.resolveColor(color);
			stream.writeInt(2).writeDoubles2(centerX, centerY).writeInts2(radiusX, radiusY).writeDoubles2(startAngle, endAngle).writeDoubles4(x1, y1, x2, y2).writeInt(color).writeBoolean(inverted);
		}

		/**
		 * The color is resolved on the given drawing, not the shape's owner, and the op goes into
		 * that drawing's stream. The pieces stay in this shape's stream until reset, so calling
		 * addPath again writes them again.
		 */
		void addPath(MetaDraw draw, int color, boolean isClosed, boolean skipOutline)
		{
			color = draw.resolveColor(color);
			draw.beginOp(0xe).writeInt(color).writeBoolean(isClosed).writeBoolean(skipOutline).appendStream(stream);
		}
	}

	/**
	 * Parses "key=value;key2=value2". Entries are split on ';' and each at its first '='; keys and
	 * values are trimmed, an entry without '=' gets an empty value, an empty key is skipped, and a
	 * repeated key keeps the last value. Example: " a = 1 ; b ;=3" gives a -> "1" and b -> "".
	 */
	void parseOptions(String opt)
	{
		options.clear();
		if (ChartUtils.isEmpty(opt))
			return;

		String[] vec = opt.trim().split(";");
		for (int i = 0; i < vec.length; i++)
		{
			String[] words = vec[i].split("=", 2);
			String key = words[0].trim();
			if (ChartUtils.isEmpty(key))
				continue;
			String value = (words.length > 1) ? words[1].trim() : "";
			options.put(key, value);
		}
	}

	void copyOptions(MetaDraw draw)
	{
		// Shares the map object rather than copying its contents.
		options = draw.options;
	}

	String getOption(String key)
	{
		// Returns null when the key is absent.
		return (String)options.get(key);
	}

	/**
	 * Falls back to the default when the key is missing or empty, or when its value does not parse
	 * as a double; for example, "abc" returns defaultValue.
	 */
	double getDoubleOption(String key, double defaultValue)
	{
		String value = getOption(key);
		if (!ChartUtils.isEmpty(value))
		{
			try
			{
				return Double.parseDouble(value);
			}
			catch(Exception e)
			{
			}
		}
		return defaultValue;
	}

	/**
	 * A parsed value of 0 or below also yields the default; for example, "-2" returns
	 * defaultValue.
	 */
	double getPositiveDouble(String key, double defaultValue)
	{
		double r = getDoubleOption(key, defaultValue);
		return (r <= 0) ? defaultValue : r;
	}

	/**
	 * Replays ops from readLoc onto a bitmap target and returns the read mark where reading
	 * stopped. It returns 0 at once when a replay of this drawing is already running.
	 */
	int replayBmp(DrawBMP target, int readLoc)
	{
		if (replayDepth > 0)
			return 0;

		++replayDepth;
		int r = replayBmpOps(target, readLoc);
		--replayDepth;
		return r;
	}

	/**
	 * Unlike the vector and PDF replays, this one starts at a given mark instead of 0 and writes
	 * symbols into the target's own map. It returns the read mark after the last op, which is also
	 * the position saveState records.
	 */
	private int replayBmpOps(DrawBMP target, int readLoc)
	{
		// Pending polyline nodes are emitted and the open op is closed before reading; without
		// this the last op would have no length and the loop could not step past it.
		lineBuilder.flush();
		stream.finishOp();
		stream.setReadMark(readLoc);

		while (stream.hasMore())
		{
			int opcode = stream.readOpcode();

			switch (opcode)
			{
				// Each case reads its arguments in exactly the order the writer wrote them;
				// reordering either side shifts every later value in the op.
				case 0x80000000:
				{
					target.setSubDrawMode();
					break;
				}

				case 0x80000001:
				{
					target.setBrightnessColor(stream.readInt(), stream.readInt(), stream.readDouble());
					break;
				}

				case 0x80000002:
				{
					target.setTransformedColor(stream.readInt(), stream.readInt(), stream.readDouble(
						), stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble());
					break;
				}

				case 0x80000003:
				{
					target.setBrushedTextureColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				case 0x80000004:
				{
					target.setDashLineColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				// Absolute and relative linear gradients share one reader. Relative points,
				// written when no base size was known, are multiplied by the target size here; for
				// example, 0.5 with a width of 600 gives 300.
				case 0x80000005:
				case 0x80000008:
				{
					boolean isRelative = (opcode == 0x80000008);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean repeat = stream.readBoolean();
					target.setLinearGradientColor(brushId, x1, y1, x2, y2, stream.readIntArray(), repeat);
					break;
				}

				case 0x80000006:
				{
					int brushId = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					boolean repeat = stream.readBoolean();
					target.setRadialGradientColor(brushId, centerX, centerY, radiusX, radiusY, stream.readIntArray()
						, repeat);
					break;
				}

				case 0x80000007:
				{
					target.setAngleGradientColor(stream.readInt(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readIntArray());
					break;
				}

				case 0x80000009:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double angle = stream.readDouble();
					double sharpness = stream.readDouble();
					double centerX = stream.readDouble();
					double centerY = stream.readDouble();
					boolean unused = stream.readBoolean();
					target.setLightingColor(brushId, stream.readIntArray(), backColor, angle, sharpness,
						centerX, centerY, unused);
					break;
				}

				// Same scaling rule as the gradient case, for the absolute and relative linear
				// lighting ops.
				case 0x8000000a:
				case 0x8000000c:
				{
					boolean isRelative = (opcode == 0x8000000c);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean unused = stream.readBoolean();
					target.setLinearLightingColor(brushId, stream.readIntArray(), backColor, x1, y1,
						x2, y2, unused);
					break;
				}

				case 0x8000000b:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					target.setRadialLightingColor(brushId, stream.readIntArray(), backColor, centerX, centerY,
						radiusX, radiusY);
					break;
				}

				// The pattern op stores the offsets before the pattern size, so the values are
				// read into locals and passed in the target's argument order.
				case 0x8000000d:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					int patternWidth = stream.readInt();
					int patternHeight = stream.readInt();
					target.setPatternColor(brushId, stream.readIntArray(), patternWidth, patternHeight, offsetX, offsetY);
					break;
				}

				case 0x8000000e:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					target.setPatternTextColor(brushId, stream.readString(), offsetX, offsetY);
					break;
				}

				// Reads brush, reversed flag, zone, then the high and low colors, as
				// MetaXYZoneBrush wrote them.
				case 0x8000000f:
				{
					target.setZoneColor(stream.readInt(), stream.readBoolean(), stream.readInt(),
						stream.readInt(), stream.readInt());
					break;
				}

				case 0x0:
				{
					target.setSize(stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x1:
				{
					target.resize(stream.readInt(), stream.readInt());
					break;
				}

				case 0x2:
				{
					target.setAffineTransform(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readInt(),
						stream.readInt(), stream.readDouble());
					break;
				}

				case 0x3:
				{
					target.setClipRect(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x4:
				{
					target.setBgColor(stream.readInt());
					break;
				}

				case 0x5:
				{
					target.setBgRoundedClip(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
						stream.readInt());
					break;
				}

				case 0x6:
				{
					target.setBgDropShadow(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0x7:
				{
					target.drawLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt());
					break;
				}

				// A first segment of zero length, the seed from addLineTo, resets the polyline
				// instead of starting it, and each later point adds one segment in the op's color.
				// The writer emits this op only with three or more points, so coor has at least
				// six values.
				case 0x8:
				{
					int color = stream.readInt();
					int lineWidth = stream.readInt();
					double[] coor = stream.readDoubleArray();

					if ((coor[0] == coor[2]) && (coor[1] == coor[3]))
						target.resetPolyline();
					else
						target.startPolyline(coor[0], coor[1], coor[2], coor[3], lineWidth);
					for (int i = 4; i < coor.length; i += 2)
						target.addPolylineSegment(coor[i - 2], coor[i - 1], coor[i], coor[i + 1], color, lineWidth);
					break;
				}

				// Walks the tagged list until the op's length is used up: a 0 tag updates color
				// and width, and a 1 tag adds a point. The second point starts or resets the
				// polyline as in the plain case, and each later point adds a segment from the
				// previous one with the current style.
				case 0x9:
				{
					int pointCount = 0;
					int color = 0;
					int lineWidth = 1;
					double lastX = 0;
					double lastY = 0;

					while (stream.remainingInOp() > 0)
					{
						if (stream.readInt() == 0)
						{
							color = stream.readInt();
							lineWidth = stream.readInt();
							continue;
						}

						double x = stream.readDouble();
						double y = stream.readDouble();
						if (++pointCount == 2)
						{
							if ((x == lastX) && (y == lastY))
								target.resetPolyline();
							else
								target.startPolyline(lastX, lastY, x, y, lineWidth);
						}
						else if (pointCount > 2)
							target.addPolylineSegment(lastX, lastY, x, y, color, lineWidth);
						lastX = x;
						lastY = y;
					}
					break;
				}

				// Expands the compact form into four equal corners and four equal edge colors; the
				// fill color is the last int.
				case 0xa:
				{
					double x1 = stream.readDouble();
					double y1 = stream.readDouble();
					double x2 = stream.readDouble();
					double y2 = stream.readDouble();
					int cornerSize = stream.readInt();
					int color = stream.readInt();
					target.drawRoundedRect(x1, y1, x2, y2, cornerSize, cornerSize, cornerSize, cornerSize,
						color, color, color, color, stream.readInt());
					break;
				}

				case 0xb:
				{
					target.drawRoundedRect(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt(), stream.readInt(), stream
						.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0xc:
				{
					int edgeColor = stream.readInt();
					int fillColor = stream.readInt();
					target.drawPolygon(stream.readDoubleArray(), stream.readDoubleArray(), edgeColor, fillColor
						);
					break;
				}

				case 0xd:
				{
					int fillColor = stream.readInt();
					target.drawExactPolygon(stream.readDoubleArray(), stream.readDoubleArray(), fillColor);
					break;
				}

				// Rebuilds the path in the target's own shape by reading tagged pieces until the
				// op ends, then draws it. An unknown tag is reported and the rest of the op is
				// consumed, since the piece's size is not known.
				case 0xe:
				{
					target.shape.reset();
					int color = stream.readInt();
					boolean isClosed = stream.readBoolean();
					boolean skipOutline = stream.readBoolean();
					while (stream.remainingInOp() > 0)
					{
						int pathType = stream.readInt();
						switch (pathType)
						{
							case 0:
							{
								target.shape.addLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
									stream.readDouble(), stream.readInt(), stream.readBoolean());
								break;
							}
							case 1:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								target.shape.addArc(centerX, centerY, radiusX, radiusY, x1, y1, x2, y2, arcColor);
								break;
							}
							case 2:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double startAngle = stream.readDouble();
								double endAngle = stream.readDouble();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								boolean inverted = stream.readBoolean();
								target.shape.addArc2(centerX, centerY, radiusX, radiusY, startAngle, endAngle, x1, y1, x2, y2,
									arcColor, inverted);
								break;
							}
							default:
							{
								target.reportError(buildSkipMessage("Unknown path type", pathType, stream));
								break;
							}
						}
					}
					target.shape.drawPath(target, color, isClosed, skipOutline);
					break;
				}

				case 0xf:
				{
					target.drawGouraudTriangle(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble(), stream.readDouble(), stream.readInt());
					break;
				}

				case 0x10:
				{
					target.commitSuperPixels();
					break;
				}

				// The text segment list is fetched by id from objects. The remaining five ints are
				// start segment, end segment, x, y and main color, in written order.
				case 0x11:
				{
					target.drawText((ArrayList)objects.get(new Integer(stream.readInt())), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				// Stores the object returned by the child area's getDrawBMP in the target's symbol
				// map under the symbol id; the child's own ops are not replayed here.
				case 0x12:
				{
					Integer symbolId = new Integer(stream.readInt());
					target.symbols.put(symbolId,
						((MetaDraw)objects.get(symbolId)).area.getDrawBMP());
					break;
				}

				// Looks up the symbol registered by an earlier 0x12 op, then passes position, size
				// and transparency in written order.
				case 0x13:
				{
					Integer symbolId = new Integer(stream.readInt());
					int x = stream.readInt();
					int y = stream.readInt();
					int width = stream.readInt();
					int height = stream.readInt();
					int transparency = stream.readInt();
					target.mergeWithScaling(
						(DrawBMP)target.symbols.get(symbolId),
						x, y, width, height, transparency);
					break;
				}

				case 0x14:
				{
					Integer symbolId = new Integer(stream.readInt());
					double x = stream.readDouble();
					double y = stream.readDouble();
					double angle = stream.readDouble();
					target.mergeWithRotation((DrawBMP)target.symbols.get
						(symbolId), x, y, angle);
					break;
				}

				// The pixel array is fetched by the id written in mergeBitMap, followed by width,
				// x and y.
				case 0x15:
				{
					target.mergeBitMap((int[])objects.get(new Integer(stream.readInt()
						)), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x16:
				{
					target.loadStream((byte[])objects.get(new Integer(stream
						.readInt())), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				// An unknown opcode is reported, and buildSkipMessage reads the rest of the op so
				// the check below finds nothing left over.
				default:
				{
					target.reportError(buildSkipMessage("Unknown OpCode", opcode, stream));
					break;
				}
			}

			// A handler that read fewer ints than the op holds is reported and the remainder is
			// consumed; skipOp then moves on by the stored length in either case.
			if (stream.remainingInOp() > 0)
				target.reportError(buildSkipMessage("Extra bytes following OpCode", opcode, stream));
			stream.skipOp();
		}

		return stream.getReadMark();
	}

	/**
	 * The byte count (ints times 4) goes into the message before the remaining ints are consumed,
	 * so the caller's later remainingInOp check sees 0. Example: 3 ints left gives "Unknown OpCode
	 * 99, skipping 12 bytes".
	 */
	private String buildSkipMessage(String errorDesc, int code, GraphicsStream stream)
	{
		String message = (new StringBuffer(errorDesc)).append(" ").append(code
			).append(", skipping ").append(stream.remainingInOp() * 4).append(" bytes").toString();
		while (stream.remainingInOp() > 0)
			stream.readInt();

		return message;
	}

	/**
	 * Records the target's state, the current read mark and the object count. After replayBmp that
	 * mark is the end of the ops already drawn, so restoreState cuts the stream back to that
	 * point.
	 */
	int saveState(DrawBMP target)
	{
		target.saveState();
		savedStart = stream.getReadMark();
		savedCount = objectIds.size();
		return savedStart;
	}

	/**
	 * Before any saveState this does nothing and returns 0. Otherwise it restores the target,
	 * truncates the stream at the saved mark, makes each brush rewrite its definition on next use,
	 * and drops the objects (and the target's symbols) stored after the save, newest first.
	 */
	int restoreState(boolean copyBack, DrawBMP target)
	{
		if (savedStart < 0)
			return 0;

		target.restoreState(copyBack);
		stream.seekWrite(savedStart);
		// Brush definitions written since are gone with the stream
		for (Iterator i = brushes.values().iterator(); i.hasNext();)
			((MetaBrush)i.next()).forget();
		if (objectIds.size() > savedCount)
		{
			// Example: savedCount 3 with five ids listed removes the entries at positions 4 and 3,
			// then trims the list back to three.
			for (int i = objectIds.size() - 1; i >= savedCount; --i)
			{
				Integer id = (Integer)objectIds.get(i);
				objects.remove(id);
				target.symbols.remove(id);
			}
			while (objectIds.size() > savedCount)
				objectIds.remove(objectIds.size() - 1);
		}

		return savedStart;
	}


	/**
	 * Replays the whole stream into a new vector renderer and writes it. Nothing is written when
	 * this drawing is already being replayed, because replay then returns null.
	 */
	void writeTo(OutputStream out) throws IOException
	{
		VectorRenderer renderer = replay(null);
		if (renderer != null)
			renderer.writeTo(out);
	}

	/**
	 * Returns null during a reentrant replay of the same drawing; otherwise it builds and returns
	 * a fresh renderer.
	 */
	private VectorRenderer replay(VectorRenderer parent)
	{
		if (replayDepth > 0)
			return null;
		++replayDepth;
		VectorRenderer r = replayOps(parent);
		--replayDepth;
		return r;
	}

	/**
	 * Always reads from the start and uses a fresh symbol map. Child drawings are replayed
	 * recursively into renderers whose parent is this target.
	 */
	private VectorRenderer replayOps(VectorRenderer parent)
	{
		lineBuilder.flush();
		stream.finishOp();

		VectorRenderer target = new VectorRenderer(this, parent);
		HashMap symbols = new HashMap();
		// The read mark is reset to 0 here, so ops that replayBmp has already passed are read
		// again.
		stream.setReadMark(0);

		while (stream.hasMore())
		{
			int opcode = stream.readOpcode();

			switch (opcode)
			{
				case 0x80000000:
				{
					target.setSubDrawMode();
					break;
				}

				case 0x80000001:
				{
					target.setBrightnessColor(stream.readInt(), stream.readInt(), stream.readDouble());
					break;
				}

				case 0x80000002:
				{
					target.setTransformedColor(stream.readInt(), stream.readInt(), stream.readDouble(
						), stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble());
					break;
				}

				case 0x80000003:
				{
					target.setBrushedTextureColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				case 0x80000004:
				{
					target.setDashLineColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				case 0x80000005:
				case 0x80000008:
				{
					boolean isRelative = (opcode == 0x80000008);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean repeat = stream.readBoolean();
					target.setLinearGradientColor(brushId, x1, y1, x2, y2, stream.readIntArray(), repeat);
					break;
				}

				case 0x80000006:
				{
					int brushId = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					boolean repeat = stream.readBoolean();
					target.setRadialGradientColor(brushId, centerX, centerY, radiusX, radiusY, stream.readIntArray()
						, repeat);
					break;
				}

				case 0x80000007:
				{
					target.setAngleGradientColor(stream.readInt(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readIntArray());
					break;
				}

				case 0x80000009:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double angle = stream.readDouble();
					double sharpness = stream.readDouble();
					double centerX = stream.readDouble();
					double centerY = stream.readDouble();
					boolean unused = stream.readBoolean();
					target.setLightingColor(brushId, stream.readIntArray(), backColor, angle, sharpness,
						centerX, centerY, unused);
					break;
				}

				case 0x8000000a:
				case 0x8000000c:
				{
					boolean isRelative = (opcode == 0x8000000c);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean unused = stream.readBoolean();
					target.setLinearLightingColor(brushId, stream.readIntArray(), backColor, x1, y1,
						x2, y2, unused);
					break;
				}

				case 0x8000000b:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					target.setRadialLightingColor(brushId, stream.readIntArray(), backColor, centerX, centerY,
						radiusX, radiusY);
					break;
				}

				case 0x8000000d:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					int patternWidth = stream.readInt();
					int patternHeight = stream.readInt();
					target.setPatternColor(brushId, stream.readIntArray(), patternWidth, patternHeight, offsetX, offsetY);
					break;
				}

				case 0x8000000e:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					target.setPatternTextColor(brushId, stream.readString(), offsetX, offsetY);
					break;
				}

				case 0x8000000f:
				{
					target.setZoneColor(stream.readInt(), stream.readBoolean(), stream.readInt(),
						stream.readInt(), stream.readInt());
					break;
				}

				case 0x0:
				{
					target.setSize(stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x1:
				{
					target.resize(stream.readInt(), stream.readInt());
					break;
				}

				case 0x2:
				{
					target.setAffineTransform(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readInt(),
						stream.readInt(), stream.readDouble());
					break;
				}

				case 0x3:
				{
					target.setClipRect(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x4:
				{
					target.setBgColor(stream.readInt());
					break;
				}

				case 0x5:
				{
					target.setBgRoundedClip(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
						stream.readInt());
					break;
				}

				case 0x6:
				{
					target.setBgDropShadow(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0x7:
				{
					target.drawLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x8:
				{
					int color = stream.readInt();
					int lineWidth = stream.readInt();
					double[] coor = stream.readDoubleArray();

					if ((coor[0] == coor[2]) && (coor[1] == coor[3]))
						target.resetPolyline();
					else
						target.startPolyline(coor[0], coor[1], coor[2], coor[3], lineWidth);
					for (int i = 4; i < coor.length; i += 2)
						target.addPolylineSegment(coor[i - 2], coor[i - 1], coor[i], coor[i + 1], color, lineWidth);
					break;
				}

				case 0x9:
				{
					int pointCount = 0;
					int color = 0;
					int lineWidth = 1;
					double lastX = 0;
					double lastY = 0;

					while (stream.remainingInOp() > 0)
					{
						if (stream.readInt() == 0)
						{
							color = stream.readInt();
							lineWidth = stream.readInt();
							continue;
						}

						double x = stream.readDouble();
						double y = stream.readDouble();
						if (++pointCount == 2)
						{
							if ((x == lastX) && (y == lastY))
								target.resetPolyline();
							else
								target.startPolyline(lastX, lastY, x, y, lineWidth);
						}
						else if (pointCount > 2)
							target.addPolylineSegment(lastX, lastY, x, y, color, lineWidth);
						lastX = x;
						lastY = y;
					}
					break;
				}

				case 0xa:
				{
					double x1 = stream.readDouble();
					double y1 = stream.readDouble();
					double x2 = stream.readDouble();
					double y2 = stream.readDouble();
					int cornerSize = stream.readInt();
					int color = stream.readInt();
					target.drawRoundedRect(x1, y1, x2, y2, cornerSize, cornerSize, cornerSize, cornerSize,
						color, color, color, color, stream.readInt());
					break;
				}

				case 0xb:
				{
					target.drawRoundedRect(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt(), stream.readInt(), stream
						.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0xc:
				{
					int edgeColor = stream.readInt();
					int fillColor = stream.readInt();
					target.drawPolygon(stream.readDoubleArray(), stream.readDoubleArray(), edgeColor, fillColor
						);
					break;
				}

				// The exact polygon is passed to drawPolygon with a transparent edge color.
				case 0xd:
				{
					int fillColor = stream.readInt();
					target.drawPolygon(stream.readDoubleArray(), stream.readDoubleArray(), Chart.Transparent,
						fillColor);
					break;
				}

				case 0xe:
				{
					target.shape.reset();
					int color = stream.readInt();
					boolean isClosed = stream.readBoolean();
					boolean skipOutline = stream.readBoolean();
					while (stream.remainingInOp() > 0)
					{
						int pathType = stream.readInt();
						switch (pathType)
						{
							case 0:
							{
								target.shape.addLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
									stream.readDouble(), stream.readInt(), stream.readBoolean());
								break;
							}
							case 1:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								target.shape.addArc(centerX, centerY, radiusX, radiusY, x1, y1, x2, y2, arcColor);
								break;
							}
							case 2:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double startAngle = stream.readDouble();
								double endAngle = stream.readDouble();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								boolean inverted = stream.readBoolean();
								target.shape.addArc2(centerX, centerY, radiusX, radiusY, startAngle, endAngle, x1, y1, x2, y2,
									arcColor, inverted);
								break;
							}
							default:
							{
								target.reportError(buildSkipMessage("Unknown path type", pathType, stream));
								break;
							}
						}
					}
					target.shape.drawPath(target, color, isClosed, skipOutline);
					break;
				}

				case 0xf:
				{
					target.drawGouraudTriangle(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble(), stream.readDouble(), stream.readInt());
					break;
				}

				// This op carries no arguments, and this replay takes no action for it.
				case 0x10:
				{
					break;
				}

				case 0x11:
				{
					target.drawText((ArrayList)objects.get(new Integer(stream.readInt())), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				// The child drawing is replayed at the point where its definition appears, and the
				// resulting renderer is kept for later merge ops. The value stored is null when
				// that child is already being replayed.
				case 0x12:
				{
					Integer symbolId = new Integer(stream.readInt());
					symbols.put(symbolId, ((MetaDraw)objects.get(symbolId)).replay(target));
					break;
				}

				case 0x13:
				{
					Integer symbolId = new Integer(stream.readInt());
					int x = stream.readInt();
					int y = stream.readInt();
					int width = stream.readInt();
					int height = stream.readInt();
					int transparency = stream.readInt();
					// The renderer comes from this replay's local symbol map, filled by the 0x12
					// case above.
					target.mergeWithScaling((VectorRenderer)symbols.get(symbolId),
						x, y, width, height, transparency);
					break;
				}

				case 0x14:
				{
					Integer symbolId = new Integer(stream.readInt());
					double x = stream.readDouble();
					double y = stream.readDouble();
					double angle = stream.readDouble();
					target.mergeWithRotation((VectorRenderer)symbols.get
						(symbolId), x, y, angle);
					break;
				}

				case 0x15:
				{
					target.mergeBitMap((int[])objects.get(new Integer(stream.readInt()
						)), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x16:
				{
					target.loadStream((byte[])objects.get(new Integer(stream
						.readInt())), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				default:
				{
					target.reportError(buildSkipMessage("Unknown OpCode", opcode, stream));
					break;
				}
			}

			if (stream.remainingInOp() > 0)
				target.reportError(buildSkipMessage("Extra bytes following OpCode", opcode, stream));
			stream.skipOp();
		}

		return target;
	}

	/**
	 * PDF counterpart of writeTo: it builds a PdfRenderer from the whole stream and writes it, or
	 * writes nothing during a reentrant replay.
	 */
	void writePdf(OutputStream out) throws IOException
	{
		PdfRenderer renderer = replayPdf(null);
		if (renderer != null)
			renderer.writeTo(out);
	}

	private PdfRenderer replayPdf(PdfRenderer parent)
	{
		if (replayDepth > 0)
			return null;
		++replayDepth;
		PdfRenderer r = replayPdfOps(parent);
		--replayDepth;
		return r;
	}

	/**
	 * Same reading loop as the vector replay, with PdfRenderer targets for this drawing and for
	 * every child symbol.
	 */
	private PdfRenderer replayPdfOps(PdfRenderer parent)
	{
		lineBuilder.flush();
		stream.finishOp();

		PdfRenderer target = new PdfRenderer(this, parent);
		HashMap symbols = new HashMap();
		stream.setReadMark(0);

		while (stream.hasMore())
		{
			int opcode = stream.readOpcode();

			switch (opcode)
			{
				case 0x80000000:
				{
					target.setSubDrawMode();
					break;
				}

				case 0x80000001:
				{
					target.setBrightnessColor(stream.readInt(), stream.readInt(), stream.readDouble());
					break;
				}

				case 0x80000002:
				{
					target.setTransformedColor(stream.readInt(), stream.readInt(), stream.readDouble(
						), stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble());
					break;
				}

				case 0x80000003:
				{
					target.setBrushedTextureColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				case 0x80000004:
				{
					target.setDashLineColor(stream.readInt(), stream.readInt(), stream.readInt
						());
					break;
				}

				case 0x80000005:
				case 0x80000008:
				{
					boolean isRelative = (opcode == 0x80000008);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean repeat = stream.readBoolean();
					target.setLinearGradientColor(brushId, x1, y1, x2, y2, stream.readIntArray(), repeat);
					break;
				}

				case 0x80000006:
				{
					int brushId = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					boolean repeat = stream.readBoolean();
					target.setRadialGradientColor(brushId, centerX, centerY, radiusX, radiusY, stream.readIntArray()
						, repeat);
					break;
				}

				case 0x80000007:
				{
					target.setAngleGradientColor(stream.readInt(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readIntArray());
					break;
				}

				case 0x80000009:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double angle = stream.readDouble();
					double sharpness = stream.readDouble();
					double centerX = stream.readDouble();
					double centerY = stream.readDouble();
					boolean unused = stream.readBoolean();
					target.setLightingColor(brushId, stream.readIntArray(), backColor, angle, sharpness,
						centerX, centerY, unused);
					break;
				}

				case 0x8000000a:
				case 0x8000000c:
				{
					boolean isRelative = (opcode == 0x8000000c);
					double scaleX = (isRelative) ? target.getWidth() : 1;
					double scaleY = (isRelative) ? target.getHeight() : 1;
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					double x1 = stream.readDouble() * scaleX;
					double y1 = stream.readDouble() * scaleY;
					double x2 = stream.readDouble() * scaleX;
					double y2 = stream.readDouble() * scaleY;
					boolean unused = stream.readBoolean();
					target.setLinearLightingColor(brushId, stream.readIntArray(), backColor, x1, y1,
						x2, y2, unused);
					break;
				}

				case 0x8000000b:
				{
					int brushId = stream.readInt();
					int backColor = stream.readInt();
					int centerX = stream.readInt();
					int centerY = stream.readInt();
					int radiusX = stream.readInt();
					int radiusY = stream.readInt();
					target.setRadialLightingColor(brushId, stream.readIntArray(), backColor, centerX, centerY,
						radiusX, radiusY);
					break;
				}

				case 0x8000000d:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					int patternWidth = stream.readInt();
					int patternHeight = stream.readInt();
					target.setPatternColor(brushId, stream.readIntArray(), patternWidth, patternHeight, offsetX, offsetY);
					break;
				}

				case 0x8000000e:
				{
					int brushId = stream.readInt();
					int offsetX = stream.readInt();
					int offsetY = stream.readInt();
					target.setPatternTextColor(brushId, stream.readString(), offsetX, offsetY);
					break;
				}

				case 0x8000000f:
				{
					target.setZoneColor(stream.readInt(), stream.readBoolean(), stream.readInt(),
						stream.readInt(), stream.readInt());
					break;
				}

				case 0x0:
				{
					target.setSize(stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x1:
				{
					target.resize(stream.readInt(), stream.readInt());
					break;
				}

				case 0x2:
				{
					target.setAffineTransform(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readInt(),
						stream.readInt(), stream.readDouble());
					break;
				}

				case 0x3:
				{
					target.setClipRect(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x4:
				{
					target.setBgColor(stream.readInt());
					break;
				}

				case 0x5:
				{
					target.setBgRoundedClip(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
						stream.readInt());
					break;
				}

				case 0x6:
				{
					target.setBgDropShadow(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0x7:
				{
					target.drawLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x8:
				{
					int color = stream.readInt();
					int lineWidth = stream.readInt();
					double[] coor = stream.readDoubleArray();

					if ((coor[0] == coor[2]) && (coor[1] == coor[3]))
						target.resetPolyline();
					else
						target.startPolyline(coor[0], coor[1], coor[2], coor[3], lineWidth);
					for (int i = 4; i < coor.length; i += 2)
						target.addPolylineSegment(coor[i - 2], coor[i - 1], coor[i], coor[i + 1], color, lineWidth);
					break;
				}

				case 0x9:
				{
					int pointCount = 0;
					int color = 0;
					int lineWidth = 1;
					double lastX = 0;
					double lastY = 0;

					while (stream.remainingInOp() > 0)
					{
						if (stream.readInt() == 0)
						{
							color = stream.readInt();
							lineWidth = stream.readInt();
							continue;
						}

						double x = stream.readDouble();
						double y = stream.readDouble();
						if (++pointCount == 2)
						{
							if ((x == lastX) && (y == lastY))
								target.resetPolyline();
							else
								target.startPolyline(lastX, lastY, x, y, lineWidth);
						}
						else if (pointCount > 2)
							target.addPolylineSegment(lastX, lastY, x, y, color, lineWidth);
						lastX = x;
						lastY = y;
					}
					break;
				}

				case 0xa:
				{
					double x1 = stream.readDouble();
					double y1 = stream.readDouble();
					double x2 = stream.readDouble();
					double y2 = stream.readDouble();
					int cornerSize = stream.readInt();
					int color = stream.readInt();
					target.drawRoundedRect(x1, y1, x2, y2, cornerSize, cornerSize, cornerSize, cornerSize,
						color, color, color, color, stream.readInt());
					break;
				}

				case 0xb:
				{
					target.drawRoundedRect(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readInt(), stream.readInt(), stream.readInt(), stream
						.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt
						(), stream.readInt());
					break;
				}

				case 0xc:
				{
					int edgeColor = stream.readInt();
					int fillColor = stream.readInt();
					target.drawPolygon(stream.readDoubleArray(), stream.readDoubleArray(), edgeColor, fillColor
						);
					break;
				}

				case 0xd:
				{
					int fillColor = stream.readInt();
					// As in the vector replay, the exact polygon is drawn with a transparent edge.
					target.drawPolygon(stream.readDoubleArray(), stream.readDoubleArray(), Chart.Transparent,
						fillColor);
					break;
				}

				case 0xe:
				{
					target.shape.reset();
					int color = stream.readInt();
					boolean isClosed = stream.readBoolean();
					boolean skipOutline = stream.readBoolean();
					while (stream.remainingInOp() > 0)
					{
						int pathType = stream.readInt();
						switch (pathType)
						{
							case 0:
							{
								target.shape.addLine(stream.readDouble(), stream.readDouble(), stream.readDouble(),
									stream.readDouble(), stream.readInt(), stream.readBoolean());
								break;
							}
							case 1:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								target.shape.addArc(centerX, centerY, radiusX, radiusY, x1, y1, x2, y2, arcColor);
								break;
							}
							case 2:
							{
								double centerX = stream.readDouble();
								double centerY = stream.readDouble();
								int radiusX = stream.readInt();
								int radiusY = stream.readInt();
								double startAngle = stream.readDouble();
								double endAngle = stream.readDouble();
								double x1 = stream.readDouble();
								double y1 = stream.readDouble();
								double x2 = stream.readDouble();
								double y2 = stream.readDouble();
								int arcColor = stream.readInt();
								boolean inverted = stream.readBoolean();
								target.shape.addArc2(centerX, centerY, radiusX, radiusY, startAngle, endAngle, x1, y1, x2, y2,
									arcColor, inverted);
								break;
							}
							default:
							{
								target.reportError(buildSkipMessage("Unknown path type", pathType, stream));
								break;
							}
						}
					}
					target.shape.drawPath(target, color, isClosed, skipOutline);
					break;
				}

				case 0xf:
				{
					target.drawGouraudTriangle(stream.readDouble(), stream.readDouble(), stream.readDouble(),
						stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readDouble
						(), stream.readDouble(), stream.readDouble(), stream.readInt());
					break;
				}

				case 0x10:
				{
					break;
				}

				case 0x11:
				{
					target.drawText((ArrayList)objects.get(new Integer(stream.readInt())), stream.readInt(),
						stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x12:
				{
					Integer symbolId = new Integer(stream.readInt());
					// Each child is replayed into a PdfRenderer whose parent is this target and
					// stored for the merges that follow.
					symbols.put(symbolId, ((MetaDraw)objects.get(symbolId)).replayPdf(target));
					break;
				}

				case 0x13:
				{
					Integer symbolId = new Integer(stream.readInt());
					int x = stream.readInt();
					int y = stream.readInt();
					int width = stream.readInt();
					int height = stream.readInt();
					int transparency = stream.readInt();
					target.mergeWithScaling((PdfRenderer)symbols.get(symbolId),
						x, y, width, height, transparency);
					break;
				}

				case 0x14:
				{
					Integer symbolId = new Integer(stream.readInt());
					double x = stream.readDouble();
					double y = stream.readDouble();
					double angle = stream.readDouble();
					target.mergeWithRotation((PdfRenderer)symbols.get
						(symbolId), x, y, angle);
					break;
				}

				case 0x15:
				{
					target.mergeBitMap((int[])objects.get(new Integer(stream.readInt()
						)), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				case 0x16:
				{
					target.loadStream((byte[])objects.get(new Integer(stream
						.readInt())), stream.readInt(), stream.readInt(), stream.readInt());
					break;
				}

				default:
				{
					target.reportError(buildSkipMessage("Unknown OpCode", opcode, stream));
					break;
				}
			}

			if (stream.remainingInOp() > 0)
				target.reportError(buildSkipMessage("Extra bytes following OpCode", opcode, stream));
			stream.skipOp();
		}

		return target;
	}

	// Returns "Name:argFormat" for an opcode, or null if unknown
	private String opName(int op)
	{
		switch (op)
		{
			case 0x80000000:
				return "SetSubDrawMode";
			case 0x80000001:
				return "AdjustBrightness:xxd";
			case 0x80000002:
				return "TransformedColor:xxdddddd";
			case 0x80000003:
				return "BrushedTextureColor:xxi";
			case 0x80000004:
				return "DashLineColor:xxi";
			case 0x80000005:
				return "LinearGradientColor:xddddbX";
			case 0x80000006:
				return "RadialGradientColor:xiiiibX";
			case 0x80000007:
				return "AngleGradientColor:xddddddX";
			case 0x80000008:
				return "RelativeLinearGradientColor:xddddbX";
			case 0x80000009:
				return "LightingColor:xxddddbI";
			case 0x8000000a:
				return "LinearLightingColor:xxddddbI";
			case 0x8000000b:
				return "RadialLightingColor:xxiiiiI";
			case 0x8000000c:
				return "RelativeLinearLightingColor:xxddddbI";
			case 0x8000000d:
				return "PatternColor:xiiiiX";
			case 0x8000000e:
				return "PatternColor2:xiis";
			case 0x8000000f:
				return "ZoneColor:xbixx";

			case 0x00000000:
				return "SetSize:iix";
			case 0x00000001:
				return "Resize:ii";
			case 0x00000002:
				return "AffineTransform:ddddddxid";
			case 0x00000003:
				return "SetClipRect:iiii";
			case 0x00000004:
				return "SetBgColor:x";
			case 0x00000005:
				return "SetBgRoundedClip:iiiix";
			case 0x00000006:
				return "SetBgDropShadow:xiiix";
			case 0x00000007:
				return "Line:ddddxi";
			case 0x00000008:
				return "PolyLine:xiD";
			case 0x00000009:
				return "MultiLine:?";
			case 0x0000000a:
				return "RoundedRect:ddddixx";
			case 0x0000000b:
				return "MultiRoundedRect:ddddiiiixxxxx";
			case 0x0000000c:
				return "Polygon:xxDD";
			case 0x0000000d:
				return "ExactPolygon:xDD";
			case 0x0000000e:
				return "Shape:?";
			case 0x0000000f:
				return "GouraudShadedTriangle:dddddddddx";
			case 0x00000010:
				return "CommitSuperPixels";
			case 0x00000011:
				return "Text:?";
			case 0x00000012:
				return "DefineSymbol:?";
			case 0x00000013:
				return "MergeWithScaling:iiiiii";
			case 0x00000014:
				return "MergeWithRotation:iddd";
			case 0x00000015:
				return "MergeBitMap:iiii";
			case 0x00000016:
				return "LoadStream:iiii";

			default:
				return null;
		}
	}

	/**
	 * Shares replayDepth with the replays, and the finally block restores it even when writing to
	 * out throws.
	 */
	void dumpTo(OutputStream out) throws IOException
	{
		if (replayDepth > 0)
			return;

		++replayDepth;
		try
		{
			dumpOps(out);
		}
		finally
		{
			--replayDepth;
		}
	}

	/**
	 * Writes one text line per op as Name(args), plus comment lines for anything skipped. Symbol
	 * definitions are dumped inline: the buffer is flushed to out, the child dumps itself, and an
	 * EndDefineSymbol line follows.
	 */
	private void dumpOps(OutputStream out) throws IOException
	{
		lineBuilder.flush();
		stream.finishOp();

		StringBuffer buffer = new StringBuffer(0x10000);
		stream.setReadMark(0);

		while (stream.hasMore())
		{
			int opcode = stream.readOpcode();
			String opName = opName(opcode);
			// An unknown opcode ends the dump, unlike the replays, which skip to the next op.
			if (opName == null)
			{
				appendComment(buffer, buildSkipMessage("Unknown OpCode", opcode, stream));
				break;
			}

			String args = null;
			// Splits the table entry into the name and its argument codes; a name with no ':' has
			// no arguments.
			int i = opName.indexOf(':');
			if (i != -1)
			{
				args = opName.substring(i + 1);
				opName = opName.substring(0, i);
			}

			buffer.append(opName).append('(');
			if ((args != null) && (args.length() > 0) && (args.charAt(0
				) == '?'))
			{
				switch (opcode)
				{
					// Each entry is printed as "style, color, width" or "coor, x, y", matching the
					// 0 and 1 tags that emitNodes writes.
					case 0x00000009:
					{
						boolean first =true;
						while (stream.remainingInOp() > 0)
						{
							if (!first)
								buffer.append(", ");
							if (stream.readInt() == 0)
							{
								buffer.append("style, ");
								appendArgs(buffer, stream, "xi");
							}
							else
							{
								buffer.append("coor, ");
								appendArgs(buffer, stream, "dd");
							}
							first = false;
						}
						break;
					}

					// Prints the header of color and two flags, then each piece by its tag with
					// the layout MetaShape wrote.
					case 0x0000000e:
					{
						appendArgs(buffer, stream, "xbb");
						while (stream.remainingInOp() > 0)
						{
							buffer.append(", ");
							int pathType = stream.readInt();
							switch (pathType)
							{
								case 0:
								{
									buffer.append("Line, ");
									appendArgs(buffer, stream, "ddddxb");
									break;
								}
								case 1:
								{
									buffer.append("Arc, ");
									appendArgs(buffer, stream, "ddiiddddx");
									break;
								}
								case 2:
								{
									buffer.append("Arc2, ");
									appendArgs(buffer, stream, "ddiiddddddxb");
									break;
								}
								default:
								{
									appendComment(buffer, buildSkipMessage("Unknown path type", pathType, stream))
										;
									break;
								}
							}
						}
						break;
					}

					// Prints the joined text of segments [startSeg, endSeg), then the two indexes,
					// then x, y and color.
					case 0x00000011:
					{
						ArrayList segs = (ArrayList)objects.get(new Integer(stream.readInt
							()));
						int startSeg = stream.readInt();
						int endSeg = stream.readInt();
						StringBuffer text = new StringBuffer();
						for (int j = startSeg; j < endSeg; ++j)
							text.append(((TextSegment)segs.get(j)).text);
						appendString(buffer, text.toString());
						buffer.append(", ");
						buffer.append(startSeg);
						buffer.append(", ");
						buffer.append(endSeg);
						buffer.append(", ");
						appendArgs(buffer, stream, "iix");
						break;
					}

					// The child's dump goes straight to out between this line and its
					// EndDefineSymbol line; when the id is not in objects, only the two bracket
					// lines appear.
					case 0x00000012:
					{
						int symId = stream.readInt();
						buffer.append(symId).append(')').append('\n');
						MetaDraw sym = (MetaDraw)objects.get(new Integer(symId));
						if (sym != null)
						{
							out.write(ChartUtils.toBytes(buffer.toString()));
							buffer.delete(0, buffer.length());
							sym.dumpTo(out);
						}
						buffer.append("EndDefineSymbol(").append(symId);
						break;
					}

					default:
					{
						appendComment(buffer, buildSkipMessage("Don't know how to handle variable arguments for OpCode",
							opcode, stream));
						break;
					}
				}
			}
			else
				appendArgs(buffer, stream, args);

			// The closing parenthesis is written even when a skip comment was added inside the
			// arguments.
			buffer.append(')').append('\n');

			if (stream.remainingInOp() > 0)
				appendComment(buffer, buildSkipMessage("Extra bytes following OpCode", opcode, stream));
			stream.skipOp();
		}

		out.write(ChartUtils.toBytes(buffer.toString()));
	}

	private void appendComment(StringBuffer buffer, String comment)
	{
		buffer.append("/*");
		buffer.append(comment);
		buffer.append("*/\n");
	}

	/**
	 * Reads one stream value per format code and prints them separated by commas; arrays print in
	 * brackets.
	 */
	private void appendArgs(StringBuffer buffer, MetaDraw.GraphicsStream stream, String args)
	{
		if (args == null)
			return;
		if ("?" == args)
		{
			buffer.append((new StringBuffer(" *** don't know how to parse - skipping ")).append
				(stream.remainingInOp() * 4).append(" bytes ***").toString());
			while (stream.remainingInOp() > 0)
				stream.readInt();
			return;
		}
		for (int index = 0; index < args.length(); ++index)
		{
			if (index > 0)
				buffer.append(", ");
			switch (args.charAt(index))
			{
				case 'b':
				{
					buffer.append(stream.readBoolean() ? "true" : "false");
					break;
				}

				case 'x':
				{
					appendColor(buffer, stream.readInt());
					break;
				}

				case 's':
				{
					appendString(buffer, stream.readString());
					break;
				}

				case 'd':
				{
					buffer.append(ChartUtils.formatNumber(stream.readDouble()));
					break;
				}

				case 'i':
				{
					buffer.append(stream.readInt());
					break;
				}

				case 'X':
				case 'I':
				case 'D':
				{
					buffer.append('[');
					if (args.charAt(index) == 'D')
					{
						double[] arr = stream.readDoubleArray();
						for (int i = 0; i < arr.length; ++i)
						{
							if (i != 0)
								buffer.append(", ");
							buffer.append(arr[i]);
						}
					}
					else
					{
						int[] arr = stream.readIntArray();
						for (int i = 0; i < arr.length; ++i)
						{
							if (i != 0)
								buffer.append(", ");
							if (args.charAt(index) == 'I')
								buffer.append(arr[i]);
							else
								appendColor(buffer, arr[i]);
						}
					}
					buffer.append(']');
					break;
				}

				default:
				{
					buffer.append((new StringBuffer(" ** Unknown argument format '")).append((int)args.charAt(index)).append("' **").toString());
					break;
				}
			}
		}
	}

	/**
	 * Prints a color as it would be written in code: the transparent constant by name; values with
	 * a zero top byte as 6 hex digits; values in the 0xffff0000 block with a low half below 0x8000
	 * as a named constant or Chart.DataColor plus an offset; and everything else as 0x with 8 hex
	 * digits. Example: 0xffff0005 prints Chart.ContextColor1, since 5 - 4 = 1.
	 */
	private void appendColor(StringBuffer buffer, int argb)
	{
		if (argb == Chart.Transparent)
			buffer.append("Chart.Transparent");
		else if ((argb & 0xff000000) == 0)
			buffer.append(ChartUtils.toHex(argb, 6));
		else if ((argb & 0xffff0000) == 0xffff0000)
		{
			if ((argb & 0x8000) != 0)
				buffer.append(ChartUtils.toHex(argb, 6));
			else
			{
				switch(argb)
				{
					case	Chart.BackgroundColor:
						buffer.append("Chart.BackgroundColor");
						break;
					case	Chart.LineColor:
						buffer.append("Chart.LineColor");
						break;
					case	Chart.TextColor:
						buffer.append("Chart.TextColor");
						break;
					case	0xffff0004:
					case	0xffff0005:
					case	0xffff0006:
						buffer.append((new StringBuffer("Chart.ContextColor")).append((argb
							& 0xffff) - 4).toString());
						break;
					case	Chart.SameAsMainColor:
						buffer.append("Chart.SameAsMainColor");
						break;
					default:
					{
						buffer.append((new StringBuffer("Chart.DataColor + ")).append((argb
							 & 0xffff) - 8).toString());
						break;
					}
				}
			}
		}
		else
			buffer.append("0x").append(ChartUtils.toHex(argb, 8));
	}

	/**
	 * Text with no quote and no control character is copied as it is. Otherwise quotes become
	 * backslash-quote, newlines backslash-n, and other control characters backslash-x with two hex
	 * digits.
	 */
	private void appendString(StringBuffer buffer, String text)
	{
		if (text == null)
		{
			buffer.append("null");
			return;
		}

		buffer.append('"');

		boolean ascii =true;
		for (int i = 0; ascii && (i < text.length()); ++i)
			ascii = (text.charAt(i) != '"') && ((text.charAt(i) & 0x0000ffff
				) >= 32);
		if (ascii)
			buffer.append(text);
		else
		{
			for (int i = 0; i < text.length(); ++i)
			{
				int ch = text.charAt(i) & 0x0000ffff;
				if ((ch == '"'))

					buffer.append("\\\"");
				else if ((ch == '\n'))
					buffer.append("\\n");
				else if (ch < 32)
					buffer.append("\\x").append(ChartUtils.toHex(ch, 2));
				else
					buffer.append((char)ch);
			}
		}

		buffer.append('"');
	}

  /**
   * Clips endSeg to the list size and writes nothing when the range is then empty. Segment colors
   * are resolved in place, reusing the last result so a run of equal colors is resolved once, and
   * -1 marks a segment left as it is. The list is stored by reference, so the resolved colors stay
   * in the caller's segments.
   */
  void addTextBlock(ArrayList segs, int startSeg, int endSeg, int x, int y, int mainColor)
	{
		endSeg = Math.min(endSeg, segs.size());
		if (startSeg >= endSeg)
			return;

		int oldColor = mainColor;
		mainColor = resolveColor(mainColor);
		int lastColor = mainColor;
		// Example: main color M and segment colors {M, M, C, C}: the first two take the already
		// resolved M, C is resolved once for the third, and the fourth reuses it.
		for (int i = startSeg; i < endSeg; ++i)
		{
			TextSegment seg = (TextSegment)segs.get(i)
				;
			if (seg.color == -1)
				continue;
			if (seg.color == oldColor)
				seg.color = lastColor;
			else
			{
				oldColor = seg.color;
				lastColor = resolveColor(oldColor);
				seg.color = lastColor;
			}
		}

		// The segment list gets a fresh object id, and the op records that id, the segment range,
		// the position and the resolved main color.
		int id = nextId();
		storeObject(id, segs);
		beginOp(0x11).writeInt(id).writeInts2(startSeg, endSeg).writeInts3(x, y, mainColor);
	}

	/**
	 * A brush registered under a color number. resolveColor calls apply on the root drawing
	 * whenever that color is about to be used, and apply writes or refreshes whatever definition
	 * ops the color needs.
	 */
	private abstract static class MetaBrush
	{
		MetaBrush()
		{
		}

		abstract void apply(MetaDraw target);

		/**
		 * Makes the next apply write the definition again, after restoreState has cut it from the
		 * stream.
		 */
		void forget()
		{
		}
	}

	/**
	 * Applying it only resolves colorRef, so a brush registered under that color runs in turn; it
	 * writes no op of its own.
	 */
	private static class RegisterDependentBrush extends MetaBrush
	{
		private int colorRef;

		RegisterDependentBrush(int c)
		{
			colorRef = c;
		}

		void apply(MetaDraw target)
		{
			target.resolveColor(colorRef);
		}
	}

	/**
	 * Writes op 0x80000001 (brush id, resolved base color, brightness) on first use and again only
	 * when the resolved base color changes. lastColor starts equal to the brush id, which marks
	 * the op as not yet written, and forget restores that mark after restoreState.
	 */
	private static class MetaBrightnessAdjustmentBrush extends MetaBrush
	{
		private int color;
		private int colorRef;
		private double brightness;
		private int lastColor;

		MetaBrightnessAdjustmentBrush(int br, int c, double b)
		{
			color = br;
			colorRef = c;
			brightness = b;
			lastColor = br;
		}

		void apply(MetaDraw target)
		{
			int c = target.resolveColor(colorRef);
			// Skips the write when an op was already written and the base color resolved to the
			// same value as last time.
			if ((lastColor != color) && (lastColor == c))
				return;

			lastColor = c;
			target.beginOp(0x80000001).writeInts2(color, c).writeDoubleValue
				(brightness);
		}

		void forget()
		{
			lastColor = color;
		}
	}

	/**
	 * Same write-once-per-base-color scheme as the brightness brush, writing op 0x80000004 with
	 * the data id.
	 */
	private static class MetaDashLineBrush extends MetaBrush
	{
		private int color;
		private int colorRef;
		private int dataId;
		private int lastColor;

		MetaDashLineBrush(int br, int c, int d)
		{
			color = br;
			colorRef = c;
			dataId = d;
			lastColor = br;
		}

		void apply(MetaDraw target)
		{
			int c = target.resolveColor(colorRef);
			if ((lastColor != color) && (lastColor == c))
				return;

			lastColor = c;
			target.beginOp(0x80000004).writeInts3(color, c, dataId);
		}

		void forget()
		{
			lastColor = color;
		}
	}

	/**
	 * On first apply, computes the pixel of the z value on the chosen axis, floors it to a zone
	 * boundary, and swaps the high and low colors when the axis is inverted xor reversed. Every
	 * apply resolves both colors and writes op 0x8000000f the first time, or when either resolved
	 * color differs from the last write.
	 */
	private static class MetaXYZoneBrush extends MetaBrush
	{
		private int color;
		private XYChart chart;
		private Layer layer;
		private Axis axis;
		private double value;
		private int colorLow;
		private int colorHigh;
		private boolean initialized;
		private boolean reversed;
		private int zone;
		private int lastA;
		private int lastB;

		MetaXYZoneBrush(int br, XYChart c, Layer l, Axis ax, double z, int belowZColor,
			int aboveZColor)
		{
			color = br;
			chart = c;
			layer = l;
			axis = ax;
			value = z;
			colorLow = belowZColor;
			colorHigh = aboveZColor;
			initialized = false;
		}

		void apply(MetaDraw target)
		{
			if (!initialized)
			{
				reversed = axis.isReversed();
				double pixel = 0;
				// When the zone axis and the chart's y axis disagree in direction, the value is
				// mapped with toPixelX instead of the axis mapping; a layer, when given, does the
				// mapping in place of the chart.
				if (reversed ^ chart.yAxis().isReversed())
					pixel = (layer == null) ? chart.toPixelX(value) : layer
						.toPixelX(value);
				else
					pixel = (layer == null) ? chart.toPixelOnAxis(value, axis) : layer
						.toPixelOnAxis(value, axis);

				// Floors toward negative infinity; for example, 123.7 gives 123 and -0.5 gives -1.
				zone = (int)Math.floor(pixel);
				if (axis.isInverted() ^ reversed)
				{
					int tmp = colorHigh;
					colorHigh = colorLow;
					colorLow = tmp;
				}
			}

			int a = target.resolveColor(colorHigh);
			int b = target.resolveColor(colorLow);
			if (!initialized || (( a != lastA) || (b != lastB)))
			{
				lastA = a;
				lastB = b;
				target.beginOp(0x8000000f).writeInt(color
					).writeBoolean(reversed).writeInts3(zone, a, b);
			}
			initialized = true;
		}

		// The zone and colour order worked out on the first apply stay
		void forget()
		{
			// The next apply rewrites the op unless the resolved high color equals the brush id
			// and the low color is unchanged.
			lastA = color;
		}
	}

	/**
	 * Holds a gradient whose end points are fractions of the drawing size. Each apply writes it
	 * again through setScaledLinearGradient, which scales it at once during setSize or otherwise
	 * leaves it for replay to scale.
	 */
	private static class MetaRelativeLinearGradientBrush extends MetaBrush
	{
		private int color;
		private int[] colors;
		private double dx;
		private double dy;
		private double offset;

		/**
		 * The end points are offset*d and (1+offset)*d. For example, with angle 0 and length 1, d
		 * is (0,1), and an offset of 0.5 gives (0,0.5) to (0,1.5). These are relative and are
		 * scaled when applied.
		 */
		MetaRelativeLinearGradientBrush(int br, int[] c, double angle, double length, double
			startOffset)
		{
			double a = Math.toRadians(angle);
			color = br;
			colors = c;
			dx = length * Math.sin(-a);
			dy = length * Math.cos(-a);
			offset = startOffset;
		}

		void apply(MetaDraw target)
		{
			target.setScaledLinearGradient(color, offset * dx, offset * dy, (1 + offset) * dx, (1 + offset) * dy,
				colors, false);
		}
	}

	/**
	 * d is (scale*sin a, scale*cos a); with angle 90 and scale 1 it is (1, about 0), and an offset
	 * of 0 spans (0, 0) to (1, 0). Each apply writes the lighting again through
	 * setScaledLinearLighting.
	 */
	private static class MetaRelativeLinearLightingBrush extends MetaBrush
	{
		private int color;
		private int colorRef;
		private int[] colors;
		private double dx;
		private double dy;
		private double offset;

		MetaRelativeLinearLightingBrush(int br, int[] c, int backColor, double angle, double
			scale, double startOffset)
		{
			double a = Math.toRadians(angle);
			color = br;
			colorRef = backColor;
			colors = c;
			dx = scale * Math.sin(a);
			dy = scale * Math.cos(a);
			offset = startOffset;
		}

		void apply(MetaDraw target)
		{
			// backColor is resolved first so that a brush registered under it writes its ops
			// before this lighting op.
			target.resolveColor(colorRef);
			target.setScaledLinearLighting(color, colors, colorRef, offset * dx, offset * dy,
				(1 + offset) * dx, (1 + offset) * dy, false);
		}
	}

	/**
	 * On first use, builds a linear gradient over the color axis levels under a newly allocated
	 * color id. applyTransform then writes a transformed-color op that refers to that gradient,
	 * with the rotations scaled by factors taken from the level range, and for an alpha other than
	 * 1 adds a brightness op from a second id.
	 */
	private static class MetaTransformableZColor extends MetaBrush
	{
		private int color;
		private ColorAxis colorAxis;
		private boolean prepared;
		private double minValue;
		private double maxValue;
		private int symbolId;
		private int transformedId;

		MetaTransformableZColor(int br, ColorAxis ca)
		{
			color = br;
			transformedId = 0;
			colorAxis = ca;
		}

		void apply(MetaDraw target)
		{
			prepare(target);
		}

		/**
		 * a scales inversely with the level range, so a range twice as wide halves the rotation
		 * factors, and b is an offset that depends on a and minValue.
		 */
		void applyTransform(MetaDraw target, double xRotation, double yRotation, double zRotation
			, double alpha)
		{
			prepare(target);

			final double unit = 0.004096;
			double a = 4.095983616E09 / (maxValue - minValue) * unit;
			double b = 8192.0 * unit - minValue * a;

			// With alpha 1 the transform is written under the brush's own id. Otherwise it goes
			// under a second id allocated once, and op 0x80000001 defines the brush id from it
			// with alpha as the multiplier.
			if (alpha == 1)
				target.drawTransformedColor(color, symbolId, xRotation * a, yRotation *
					a, zRotation * a + b, -yRotation, xRotation, 0);
			else
			{
				if (transformedId == 0)
					transformedId = target.allocateColorId();
				target.drawTransformedColor(transformedId, symbolId, xRotation * a, yRotation *
					a, zRotation * a + b, -yRotation, xRotation, 0);
				target.beginOp(0x80000001).writeInts2(color, transformedId).writeDoubleValue(alpha);
			}
		}

		/**
		 * Runs once per brush. It reads the levels, widens an empty range by 1 each way (5..5
		 * becomes 4..6), and builds (position, color) stops over positions 0 to 1000000, with the
		 * first and last stops holding colors sampled just outside the range. It then allocates
		 * symbolId and writes the gradient under it.
		 */
		private void prepare(MetaDraw target)
		{
			if (prepared)
				return;
			prepared = true;

			final int maxResolution = 1000000;

			double[] zs = colorAxis.getLevels();
			minValue = zs[0];
			maxValue = zs[zs.length - 1];
			if (minValue == maxValue)
			{
				--minValue;
				++maxValue;
			}

			// Level positions span 2 to maxResolution - 2. With levels 0..10, a = 999996 / 10 =
			// 99999.6, so level 5 lands at 2 + 499998 = 500000.
			double a = (maxResolution - 4) / (maxValue - minValue);

			// Two ints per stop: a smooth axis needs one stop per level, a stepped axis two, and
			// both add the two outer stops.
			int[] colors = new int[zs.length * (colorAxis.isSmooth() ? 2 : 4) +
				4];
			colors[0] = 0;
			// The outer colors are sampled 1% of the level's magnitude outside the range, or 0.01
			// when the level is 0; for example, a minimum of 200 samples at 198.
			colors[1] = colorAxis.getColor(this.minValue - 0.01 * Math.abs(minValue == 0 ? 1
				: minValue));
			colors[colors.length - 2] = maxResolution;
			colors[colors.length - 1] = colorAxis.getColor(maxValue + 0.01 * Math.abs(maxValue
				 == 0 ? 1 : maxValue));

			if (!colorAxis.isSmooth())
			{
				// Each level gets two stops one position apart: the first repeats the previous
				// stop's color and the second switches to the level's color, which makes a hard
				// step. Every level except the last sits one position earlier. With levels 0..10,
				// level 0 gives (1, outer low color) and then (2, color of 0).
				for (int i = 0; i < zs.length; ++i)
				{
					double z = zs[i];
					int pos = 2 + (int)(ChartUtils.round((z - minValue) * a)) + ((i == (zs.length - 1)) ? 0 : -1);

					int base = (i * 2 + 1) * 2;
					colors[base + 0] = pos;
					colors[base + 1] = colors[base - 1];
					colors[base + 2] = pos + 1;
					colors[base + 3] = colorAxis.getColor(zs[i]);
				}
			}
			else
			{
				// One stop per level at its scaled position, starting at index 2, right after the
				// low outer stop.
				for (int i = 0; i < zs.length; ++i)
				{
					colors[i * 2 + 2] = 2 + (int)ChartUtils.round((zs[i] - minValue) * a);
					colors[i * 2 + 3] = colorAxis.getColor(zs[i]);
				}
			}

			symbolId = target.allocateColorId();
			// Goes through setLinearGradient, so the stops are color-mapped and any brush stored
			// under symbolId is removed before the gradient op is written.
			target.setLinearGradient(symbolId, -0.5, -0.5, 4095.5, -0.5, colors, false);
		}
	}
}

package RalriTia;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/// <summary>
/// RalriTia API
/// </summary>
/// <remarks>
/// This class contains global constants and static functions used by RalriTia.
/// </remarks>
public class Chart
{
    
    // ***********************************************************
    // Constants
    // ***********************************************************

    /// <summary>
    /// A special tick density value to represent logarithmic tick positions.
    /// </summary>
    public static final double LogTick = 1.6E308;
    
    /// <summary>
    /// A special tick density value to represent linear tick positions.
    /// </summary>
    public static final double LinearTick = 1.5E308;
    
    /// <summary>
    /// A special tick density value to represent drawing minor ticks only.
    /// </summary>
    public static final double MinorTickOnly = -1.7E308;
    
    /// <summary>
    /// A special tick density value to represent drawing micro ticks only.
    /// </summary>
    public static final double MicroTickOnly = -1.6E308;
    
    public static final double TickInc = 1E200;
    
    public static final double TouchBar = -1.7e-100;
    
    public static final double DataBound = -1.7e-100;
    
    public static final int AutoGrid = -2;
    
    /// <summary>
    /// The value that represents a null data value (a gap in the data series).
    /// </summary>
    public static final double NoValue = 1.7E308;

    //
    // The following are predefined palettes (for setColors)
    //
    
    /// <summary>
    /// The old default palette for regular charts.
    /// </summary>
    public static final int oldDefaultPalette[] = { 0xffffff, 0x000000, 0x000000, 0x808080, 0x808080, 0x808080,
        0x808080, 0x808080, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x66ffff, 0xffcc33, 0xcccccc,
        0x9966ff, 0x339966, 0x999900, 0xcc3300, 0x99cccc, 0x006600, 0x660066, 0xcc9999 };

    /// <summary>
    /// The default palette for regular charts.
    /// </summary>
    public static final int defaultPalette[] = { 0xffffff, 0x000000, 0x000000, 0x808080, 0x808080, 0x808080,
        0x808080, 0x808080, 0xff3333, 0x33ff33, 0x6666ff, 0xffff00, 0xff66ff, 0x99ffff, 0xffcc33, 0xcccccc,
        0xcc9999, 0x339966, 0x999900, 0xcc3300, 0x669999, 0x993333, 0x006600, 0x990099, 0xff9966, 0x99ff99,
        0x9999ff, 0xcc6600, 0x33cc33, 0xcc99ff, 0xff6666, 0x99cc66, 0x009999, 0xcc3333, 0x9933ff, 0xff0000, 
        0x0000ff, 0x00ff00, 0xffcc99, 0x999999 };
    
    /// <summary>
    /// The white on black palette.
    /// </summary>
    public static final int whiteOnBlackPalette[] = { 0x000000, 0xffffff, 0xffffff, 0x808080, 0x808080, 0x808080,
        0x808080, 0x808080, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x66ffff, 0xffcc33, 0xcccccc,
        0x9966ff, 0x339966, 0x999900, 0xcc3300, 0x99cccc, 0x006600, 0x660066, 0xcc9999, 0xff9966, 0x99ff99,
        0x9999ff, 0xcc6600, 0x33cc33, 0xcc99ff, 0xff6666, 0x99cc66, 0x009999, 0xcc3333, 0x9933ff, 0xff0000,
        0x0000ff, 0x00ff00, 0xffcc99, 0x999999 };
    
    /// <summary>
    /// A palette with semi-transparent data colors.
    /// </summary>
    public static final int transparentPalette[] = { 0xffffff, 0x000000, 0x000000, 0x808080, 0x808080, 0x808080,
        0x808080, 0x808080, 0x80ff0000, 0x8000ff00, 0x800000ff, 0x80ffff00, 0x80ff00ff, 0x8066ffff,
        0x80ffcc33, 0x80cccccc, 0x809966ff, 0x80339966, 0x80999900, 0x80cc3300, 0x8099cccc, 0x80006600,
        0x80660066, 0x80cc9999, 0x80ff9966, 0x8099ff99, 0x809999ff, 0x80cc6600, 0x8033cc33, 0x80cc99ff,
        0x80ff6666, 0x8099cc66, 0x80009999, 0x80cc3333, 0x809933ff, 0x80ff0000, 0x800000ff, 0x8000ff00,
        0x80ffcc99, 0x80999999 };

    /// <summary>
    /// Special value that means a transparent color.
    /// </summary>
    public static final int Transparent = 0xff000000;
    
    /// <summary>
    /// Special color constant to represent the palette colors.
    /// </summary>
    public static final int Palette = 0xffff0000;
    
    /// <summary>
    /// Special color constant to represent the background color.
    /// </summary>
    public static final int BackgroundColor = 0xffff0000;
    
    /// <summary>
    /// Special color constant to represent the default line color.
    /// </summary>
    public static final int LineColor = 0xffff0001;
    
    /// <summary>
    /// Special color constant to represent the default text color.
    /// </summary>
    public static final int TextColor = 0xffff0002;
    
    /// <summary>
    /// Special color constant to represent the default data color.
    /// </summary>
    public static final int DataColor = 0xffff0008;

    /// <summary>
    /// Special color constant to represent the same color as the main color.
    /// </summary>
    public static final int SameAsMainColor = 0xffff0007;
    
    //
    // The following are predefined dash line patterns.
    //
    
    /// <summary>
    /// A dashed line.
    /// </summary>
    public static final int DashLine = 0x505;
    
    /// <summary>
    /// A dotted line.
    /// </summary>
    public static final int DotLine = 0x202;
    
    /// <summary>
    /// A line that alternates between dots and dashes.
    /// </summary>
    public static final int DotDashLine = 0x5050205;
    
    /// <summary>
    /// An alternative dash line pattern.
    /// </summary>
    public static final int AltDashLine = 0xa050505;

    //
    // The following are predefined gradient color arrays.
    //

    /// <summary>
    /// A gold gradient color.
    /// </summary>
    public static final int goldGradient[] = { 0, 0xffe743, 0x60, 0xffffe0, 0xb0, 0xfff0b0, 0x100, 0xffe743 };

    /// <summary>
    /// A silver gradient color.
    /// </summary>
    public static final int silverGradient[] = { 0, 0xc8c8c8, 0x60, 0xf8f8f8, 0xb0, 0xe0e0e0, 0x100, 0xc8c8c8 };

    /// <summary>
    /// A red metal gradient color.
    /// </summary>
    public static final int redMetalGradient[] = { 0, 0xe09898, 0x60, 0xfff0f0, 0xb0, 0xf0d8d8, 0x100, 0xe09898 };


    /// <summary>
    /// A blue metal gradient color.
    /// </summary>
    public static final int blueMetalGradient[] = { 0, 0x9898e0, 0x60, 0xf0f0ff, 0xb0, 0xd8d8f0, 0x100, 0x9898e0 };


    /// <summary>
    /// A green metal gradient color.
    /// </summary>
    public static final int greenMetalGradient[] = { 0, 0x98e098, 0x60, 0xf0fff0, 0xb0, 0xd8f0d8, 0x100, 0x98e098 };


    //
    // The following are the built-in symbols
    //

    /// <summary>
    /// A null symbol that is invisible or blank.
    /// </summary>
    public static final int NoSymbol = 0;
    
    /// <summary>
    /// A square symbol.
    /// </summary>
    public static final int SquareSymbol = 1;
    
    /// <summary>
    /// A diamond symbol.
    /// </summary>
    public static final int DiamondSymbol = 2;
    
    /// <summary>
    /// A triangular symbol pointing upwards.
    /// </summary>
    public static final int TriangleSymbol = 3;
    
    /// <summary>
    /// A triangular symbol pointing right.
    /// </summary>
    public static final int RightTriangleSymbol = 4;
    
    /// <summary>
    /// A triangular symbol pointing left.
    /// </summary>
    public static final int LeftTriangleSymbol = 5;
    
    /// <summary>
    /// A triangular symbol pointing downwards.
    /// </summary>
    public static final int InvertedTriangleSymbol = 6;
    
    /// <summary>
    /// A circle symbol.
    /// </summary>
    public static final int CircleSymbol = 7;
    
    /// <summary>
    /// A cross symbol.
    /// </summary>
    public static final int CrossSymbol = 8;
    
    /// <summary>
    /// An alternative cross symbol.
    /// </summary>
    public static final int Cross2Symbol = 9;

    //
    // Shapes
    //
    
    public static final int NoShape = 0;
    
    public static final int SquareShape = 1;
    
    public static final int DiamondShape = 2;
    
    public static final int TriangleShape = 3;
    
    public static final int RightTriangleShape = 4;
    
    public static final int LeftTriangleShape = 5;
    
    public static final int InvertedTriangleShape = 6;
    
    public static final int CircleShape = 7;
    
    public static final int CircleShapeNoShading = 10;

    public static final int GlassSphereShape = 15;

    public static final int GlassSphere2Shape = 16;

    public static final int SolidSphereShape = 17;

    /// <summary>
    /// A constant indicating the cross shape.
    /// <param name="width">The width of the cross arms as a fraction of the shape size (0 - 1).</param>
    /// </summary>
    public static final int CrossShape(double width) { return CrossSymbol | (int)Math.round(ChartUtils.clamp(0.0,
        width, 1.0) * 4095) << 12; }
    /// <summary>
    /// A constant indicating the cross shape. The default width is 0.5.
    /// </summary>
    public static final int CrossShape() { return CrossShape(0.5); }
    
    /// <summary>
    /// A constant indicating the alternative cross shape.
    /// <param name="width">The width of the cross arms as a fraction of the shape size (0 - 1).</param>
    /// </summary>
    public static final int Cross2Shape(double width) { return Cross2Symbol | (int)Math.round(ChartUtils.clamp(0.0,
        width, 1.0) * 4095) << 12; }
    
    /// <summary>
    /// A constant indicating the alternative cross shape. The default width is 0.5.
    /// </summary>
    public static final int Cross2Shape() { return Cross2Shape(0.5); }
    
    /// <summary>
    /// A constant indicating a polygon shape.
    /// <param name="sides">The number of sides (0 - 100).</param>
    /// </summary>
    public static final int PolygonShape(int sides) { return 0xb | ChartUtils.clamp(0, sides, 100) << 12; }
    
    /// <summary>
    /// A constant indicating an alternative polygon shape.
    /// <param name="sides">The number of sides (0 - 100).</param>
    /// </summary>
    public static final int Polygon2Shape(int sides) { return 0xc | ChartUtils.clamp(0, sides, 100) << 12; }
    
    /// <summary>
    /// A constant indicating a star shape.
    /// <param name="sides">The number of star points (0 - 100).</param>
    /// </summary>
    public static final int StarShape(int sides) { return 0xd | ChartUtils.clamp(0, sides, 100) << 12; }
    
    /// <summary>
    /// Constructs an arrow shape.
    /// <param name="direction">The direction of the arrow in degrees.</param>
    /// <param name="length">The length of the arrow head as a fraction of the arrow size. (0 - 1)</param>
    /// <param name="shaftWidth">The width of the arrow shaft as a fraction of the arrow head width. (0 - 1)</param>
    /// <param name="arrowBase">The position of the arrow head base as a fraction of the arrow size. (0 - 1)</param>
    /// </summary>
    public static int ArrowShape(double direction, double length, double shaftWidth, double arrowBase) {
        // Direction is reduced to a 0-1 turn and stored in 6 bits at bit 26, with 60 steps of 6
        // degrees. For example, 90 degrees stores 15. The other three fractions use 50 steps in
        // the 6-bit fields at bits 20, 14 and 8.
        return 0x12 | fractionShift(ChartUtils.mod(direction, 360.0) / 360, 60, 26) | fractionShift(length, 50, 20) | 
            fractionShift(shaftWidth, 50, 14) | fractionShift(arrowBase, 50, 8); }
    
    /// <summary>
    /// Constructs an arrow shape using the specified direction and dimensions.
    /// </summary>
    public static int ArrowShape(double direction, double length, double shaftWidth) {
        return ArrowShape(direction, length, shaftWidth, 0.5); }
    
    /// <summary>
    /// Constructs an arrow shape using the specified direction and arrow length.
    /// </summary>
    public static int ArrowShape(double direction, double length) {
        return ArrowShape(direction, length, 0.5, 0.5); }
    
    /// <summary>
    /// Constructs an arrow shape using the specified direction.
    /// </summary>
    public static int ArrowShape(double direction) { return ArrowShape(direction, 1, 0.5, 0.5); }
    
    /// <summary>
    /// Constructs an arrow shape with default size and direction.
    /// </summary>
    public static int ArrowShape() { return ArrowShape(0, 1, 0.5, 0.5); }

    /// <summary>
    /// Helper method to encode a 0-1 argument into the range 0 - scale and shift it into position.
    /// </summary>
    private static int fractionShift(double fraction, int middlePoint, int shift)
        { return (int)ChartUtils.round(ChartUtils.clamp(0.0, fraction, 1.0) * middlePoint) << shift; }

    /// <summary>
    /// Helper method to decode a number produced by fractionShift.
    /// </summary>
    private static double extractFraction(int shapeCode, int middlePoint, int shift) { return (double)((shapeCode >> shift) & 0x3f) /
        middlePoint ; }

    /**
     * Builds the arrow pointing up inside a box 1000 high and ±500 wide. length becomes the head
     * half-width, and arrowBase sets where the head starts.
     */
    private static final int[] arrowPoints(double direction, double length, double shaftWidth, double arrowBase) {
        // arrow points pointing upwards within a 1000 unit high box
        length *= 500;
        double arrowHeight = 1000 - (1 - arrowBase) * 1000;
        double lineWidth = shaftWidth * length;
        double[] p;
        // A zero head length leaves only the shaft rectangle, or a degenerate point when the shaft
        // is also zero. A zero shaft width leaves just the head triangle.
        if (length == 0)
            if (shaftWidth == 0)
                p = new double[] { 0, arrowHeight,        0, arrowHeight,        0, arrowHeight,        0, arrowHeight};
            else
                p = new double[] { lineWidth, arrowHeight,   lineWidth, 0,           -lineWidth, 0,         -lineWidth, arrowHeight};
        else
            if (shaftWidth == 0)
                p = new double[] { 0, 1000,              length, arrowHeight,   -length, arrowHeight};
            else
                p = new double[] { 0, 1000,              length, arrowHeight,   lineWidth, arrowHeight, lineWidth, 0, -lineWidth, 0, -lineWidth, arrowHeight,    -length, arrowHeight};

        //rotate about the center of the box
        if (direction != 0) {
            double cosValue = Math.cos(Math.toRadians(direction));
            double sinValue = Math.sin(Math.toRadians(direction));
            double maxExtent = 0;
            for (int i = 0; i < p.length; i += 2) {
                //move center down to origin
                double y = p[i + 1] - 500;
                // Rotates about the box centre. Points are moved so the centre is at the origin
                // first.
                double rotateX = cosValue * p[i] + sinValue * y;
                double rotateY = -sinValue * p[i] + cosValue * y;
                maxExtent = Math.max(maxExtent, Math.max(Math.abs(rotateX), Math.abs(rotateY)));
                p[i] = rotateX;
                p[i + 1] = rotateY;
            }

            //if the rotated shape extends beyond the box, scale it to fit
            if (maxExtent > 500) {
                double scale = 500 / maxExtent;
                for (int i = 0; i < p.length; ++i)
                    p[i] = p[i] * scale;
            }

            //move center back up
            for (int i = 1; i < p.length; i += 2)
                p[i] = p[i] + 500; 
        }

        //convert to int 
        int[] arrowPoints = new int[p.length];
        for (int i = 0; i < arrowPoints.length; ++i)
            arrowPoints[i] = (int)ChartUtils.round(p[i]);
        return arrowPoints;
    }

    /**
     * Fewer than 3 sides cannot form a polygon, so the circle outline is used. ret is indexed by
     * 2, so PI * i / sides steps by 2π/sides per vertex.
     */
    private static final int[] polygonPoints(int sides, double offset, double innerRadius) {
        if (sides < 3)
            return circleShape;
        
        innerRadius *= 500;
        int[] ret = new int[sides * 2];
        for (int i = 0; i < ret.length; i += 2) {
            // The angle is measured from the +y axis because x uses sin and y uses cos. With
            // offset 0 the first vertex sits at the top of the 0-1000 box.
            double angle = Math.PI * i / sides + offset;
            ret[i    ] = (int)Math.round(innerRadius * Math.sin(angle));
            ret[i + 1] = 500 + (int)Math.round(innerRadius * Math.cos(angle));
        }

        return ret;
    }

    private static final int[] polygonShapeA(int sides) {
        switch (sides) {
        case 3 : return triangleShape;
        case 4 : return diamondShape;
        default: return polygonPoints(sides, 0, 1);
        }
    }

    private static final int[] polygonShapeB(int sides) {
        switch (sides) {
        case 3 : return invertedTriangleShape;
        case 4 : return squareShape;
        // Offsetting by half a step (π/sides) puts a flat edge at the top instead of a vertex.
        default: return polygonPoints(sides, Math.PI / sides, 1);
        }
    }

    // alternates outer points and inner points at the given relative radius
    private static final int[] circlePoints(int sides, double radius) {
        if (sides < 3)
            return circleShape;

        double outerRadius = 500;
        double innerRadius = radius * 500;
        // Each step writes an outer point and an inner point, so there are 4 ints per side. The
        // inner point lies half a step (π/sides) after the outer one.
        int[] ret = new int[sides * 4];
        for (int i = 0; i < ret.length; i += 4) {
            double angle =  Math.PI * i / sides / 2;
            ret[i    ] = (int)Math.round(outerRadius * Math.sin(angle));
            ret[i + 1] = 500 + (int)Math.round(outerRadius * Math.cos(angle));
            angle = angle + Math.PI / sides;
            ret[i + 2] = (int)Math.round(innerRadius * Math.sin(angle));
            ret[i + 3] = 500 + (int)Math.round(innerRadius * Math.cos(angle));
        }

        return ret;
    }

    private static final int[] pointerPoints(int code) {
        switch (code) {
        case 3 : return pointerShapeA;
        case 4 : return pointerShapeB;
        case 5 : return pointerShapeC;
        case 6 : return pointerShapeD;
        case 8 : return pointerShapeE;
        // Side counts without a hand-made table become a star with inner radius 0.75.
        default: return circlePoints(code, 0.75);
        }
    }

    // width is encoded in the range 0 - 4095 and maps to a half arm width of 0 - 500
    private static final int[] crossPoints(int width) {
        // The width field (0-4095) maps to a half arm width of 0-500. For example, the default 0.5
        // encodes 2048, giving 250.
        int halfWidth = width * 500 / 4095;
        int L = 500 - halfWidth;
        int R = 500 + halfWidth;
        return new int[] { -halfWidth, 0, halfWidth, 0, halfWidth, L, 500, L, 500, R, halfWidth,     R, halfWidth,
            1000, -halfWidth, 1000, -halfWidth, R,     -500, R, -500, L, -halfWidth, L };
    }

    private static final int[] cross2Points(int width) {
        int halfWidth = width * 500 / 4095;
        int L = 500 - halfWidth;
        // The diagonal cross uses L = 500 - halfWidth to place the arm ends along the box
        // diagonals.
        return new int[] { -L, 0, 0, L, L, 0, 500, halfWidth, halfWidth, 500, 500, 500 + L, L, 1000, 0,
            1000 - L, -L, 1000, -500, 500 + L, -halfWidth, 500, -500, halfWidth };
    }

    /// <summary>
    /// Get the outline points of a shape code, or null if the shape has no outline points.
    /// </summary>
    static int[] shapePoints(int shapeCode) {
        // Low 7 bits select the shape. Bits 12-23 carry a parameter such as cross width or side
        // count. Arrow shapes (18) pack their fields in the high bits instead.
        int shape = shapeCode & 0x7f;
        int ext = (shapeCode >> 12) & 0xfff;
        switch (shape) {
        case SquareShape       : return squareShape; 
        case DiamondShape      : return diamondShape;
        case TriangleShape     : return triangleShape;
        case RightTriangleShape: return rightTriangleShape;
        case LeftTriangleShape : return leftTriangleShape;
        case InvertedTriangleShape: return invertedTriangleShape;
        case CircleShape       : return circleShape;
        case 8                 : return crossPoints(ext);
        case 9                 : return cross2Points(ext);
        case 10                : return flatCircleShape;
        case 11                : return polygonShapeA(ext);
        case 12                : return polygonShapeB(ext);
        case 13                : return pointerPoints(ext);
        case 18                : return arrowPoints(extractFraction(shapeCode, 60, 26) * 360, extractFraction(shapeCode, 50, 20), extractFraction(shapeCode, 50, 14),
                                                    extractFraction(shapeCode, 50, 8));
        // Shapes without an outline table, for example the sphere codes, return null.
        default                : return null;
        }
    }
    
    /**
     * A flat circle is given by two points rather than the bounding box used by circleShape.
     */
    private static final int[] flatCircleShape = { -500, 500, 500, 500 };

    /**
     * Circle outlines are stored as a bounding pair of points, spanning 0-1000 vertically.
     */
    private static final int[] circleShape = { 0, 0, 0, 1000 };

    private static final int[] triangleShape = { -500, 0, 500, 0, 0, 1000 };

    private static final int[] rightTriangleShape = { -500, 0, 500, 500, -500, 1000 };

    private static final int[] leftTriangleShape = { -500, 500, 500, 0, 500, 1000 };

    private static final int[] invertedTriangleShape = { 0, 0, 500, 1000, -500, 1000 };

    private static final int[] squareShape = { -500, 0, 500, 0, 500, 1000, -500, 1000 };

    private static final int[] diamondShape = { 0, 0, 500, 500, 0, 1000, -500, 500 };

    private static final int[] pointerShapeA = { 0, 1000, 125, 440, 500, 0, 0, 200, -500, 0, -125, 440 };

    private static final int[] pointerShapeB = { 0, 1000, 125, 625, 500, 500, 125, 375, 0, 0, -125, 375, -500, 500,
        -125, 625 };

    private static final int[] pointerShapeC = { 0, 1000, 118, 637, 500, 637, 191, 412, 309, 50, 0, 274, -309, 50,
        -191, 412, -500, 637, -118, 637 };

    private static final int[] pointerShapeD = { 0, 1000, 133, 750, 500, 750, 367, 500, 500, 250, 133, 250, 0, 0,
        -133, 250, -500, 250, -367, 500, -500, 750, -133, 750 };

    private static final int[] pointerShapeE = { 0, 1000, 104, 750, 354, 854, 250, 604, 500, 500, 250, 396, 354, 146,
        104, 250, 0, 0, -104, 250, -354, 146, -250, 396, -500, 500, -250, 604, -354, 854, -104, 750 };

    //
    // The following are layout directions, but are also used as general alignments.
    //

    public static final int TopLeft = 7;
    public static final int TopCenter = 8;
    public static final int TopRight = 9;
    public static final int Left = 4;
    public static final int Center = 5;
    public static final int Right = 6;
    public static final int BottomLeft = 1;
    public static final int BottomCenter = 2;
    public static final int BottomRight = 3;
    public static final int Top = 8;
    public static final int Bottom = 2;
    public static final int TopLeft2 = 10;
    public static final int TopRight2 = 11;
    public static final int BottomLeft2 = 12;
    public static final int BottomRight2 = 13;
    
    /**
     * Indexed by the alignment constants: 1-9 for the basic positions and 10-13 for the "2"
     * variants. Index 0 is a placeholder.
     */
    private static final String alignmentNames[] = { "Unknown Alignment", "BottomLeft", "BottomCenter",
        "BottomRight", "Left", "Center", "Right", "TopLeft", "TopCenter", "TopRight", "TopLeft2", "TopRight2",
        "BottomLeft2", "BottomRight2" };

    //
    // Anti-alias text mode
    //

    public static final int NoAntiAlias = 0x0;
    
    public static final int AntiAlias = 0x1;
    
    public static final int AutoAntiAlias = 0x2;

    public static final int ClearType = 0x3;
        
    public static final int CompatAntiAlias = 0x6;
    
    //
    // Palette modes
    //

    public static final int TryPalette = 0x0;
    
    public static final int ForcePalette = 0x1;
    
    public static final int NoPalette = 0x2;

    //
    // Dither methods
    //

    public static final int Quantize = 0x0;
    
    public static final int OrderedDither = 0x1;
    
    public static final int ErrorDiffusion = 0x2;

    //
    // Output formats
    //

    public static final int PNG = 0x0;
    
    public static final int GIF = 0x1;
    
    public static final int JPG = 0x2;
    
    public static final int WMP = 0x3;
    
    public static final int BMP = 0x4;
    
    public static final int SVG = 0x5;
    
    public static final int SVGZ = 0x6;
    
    public static final int PDF = 0x7;
    
    public static final int AGF = 0x8;

    //
    // Filter type
    //

    public static final int BoxFilter = 0x0;
    
    public static final int LinearFilter = 0x1;
    
    public static final int QuadraticFilter = 0x2;
    
    public static final int BSplineFilter = 0x3;
    
    public static final int HermiteFilter = 0x4;
    
    public static final int CatromFilter = 0x5;
    
    public static final int MitchellFilter = 0x6;
    
    public static final int SincFilter = 0x7;
    
    public static final int LanczosFilter = 0x8;
    
    public static final int GaussianFilter = 0x9;
    
    public static final int HanningFilter = 0xa;
    
    public static final int HammingFilter = 0xb;
    
    public static final int BlackmanFilter = 0xc;
    
    public static final int BesselFilter = 0xd;

    //
    // Shared
    //

    public static final int PixelScale = 0;
    
    public static final int XAxisScale = 1;
    
    public static final int YAxisScale = 2;

    //
    // Polar
    //

    public static final int AngularAxisScale = 1;
    
    public static final int RadialAxisScale = 2;
    
    public static final int EndPoints = 3;

    public static final int SideLayout = 0;
    
    public static final int CircleLayout = 1;

    public static final int HLOCDefault = 0;
    
    public static final int HLOCOpenClose = 1;
    
    public static final int HLOCUpDown = 2;

    public static final int DiamondPointer = 0;
    
    public static final int TriangularPointer = 1;
    
    public static final int ArrowPointer = 2;
    
    public static final int ArrowPointer2 = 3;
    
    public static final int LinePointer = 4;
    
    public static final int PencilPointer = 5;
    
    public static final int TriangularPointer2 = 0x6;
    
    public static final int LinePointer2 = 0x7;

    /// <summary>
    /// The Z-ranges for various fixed components in the chart
    /// </summary>
    public static final int ChartBackZ = 0x100;
    
    public static final int ChartFrontZ = 0xffff;
    
    public static final int PlotAreaZ = 0x1000;
    
    public static final int GridLinesZ = 0x2000;


    /// <summary>
    /// Symmetric axis scaling option
    /// </summary>
    public static final int XAxisSymmetric = 0x1;
    
    public static final int XAxisSymmetricIfNeeded = 0x2;
    
    public static final int YAxisSymmetric = 0x4;
    
    public static final int YAxisSymmetricIfNeeded = 0x8;
    
    public static final int XYAxisSymmetric = 0x10;
    
    public static final int XYAxisSymmetricIfNeeded = 0x20;

    /// <summary>
    /// Axis at origin options
    /// </summary>
    public static final int XAxisAtOrigin = 0x1; 
    
    public static final int YAxisAtOrigin = 0x2;    
    
    /**
     * Combined flags: both axes at origin.
     */
    public static final int XYAxisAtOrigin = XAxisAtOrigin | YAxisAtOrigin;


    /// <summary>
    /// Monotonic dataset options
    /// </summary>
    public static final int MonotonicNone = 0;
    
    public static final int MonotonicX = 0x1;
    
    public static final int MonotonicY = 0x2;
    
    /**
     * Both monotonic flags set together.
     */
    public static final int MonotonicXY = MonotonicX | MonotonicY;
    
    public static final int MonotonicAuto = 0x4;

    /// <summary>
    /// linear regression option
    /// </summary>
    public static final int ConstrainedLinearRegression = 0;
    
    public static final int LinearRegression = 1;

    /// <summary>
    /// exponential regression option
    /// </summary>
    public static final int ExponentialRegression = -1;

    /// <summary>
    /// logarithmic regression option
    /// </summary>
    public static final int LogarithmicRegression = -2;

    /// <summary>
    /// aggregate function options
    /// </summary>
    public static final int AggregateSum = 0;
    
    public static final int AggregateAvg = 1;
    
    public static final int AggregateStdDev = 2;
    
    public static final int AggregateMin = 3;
    
    public static final int AggregateMed = 4;
    
    public static final int AggregateMax = 5;
    
    public static final int AggregatePercentile = 6;
    
    public static final int AggregateFirst = 7;
    
    public static final int AggregateLast = 8;
    
    public static final int AggregateCount = 9;

    // gradient used to paint metal colors
    private static final int metalPalette[] = { 0, 0x400, 0x30, 0x800, 0x80, 0x1000, 0xd0, 0x800, 0x100,
        0x400 };

    //
    // Brushed metal
    //

    public static final int NormalGlare = 0x3;
    
    public static final int ReducedGlare = 0x2;
    
    public static final int NoGlare = 0x1;

    //
    // Glass Effect Attributes
    //

    public static final int DefaultShading = 0;
    
    public static final int FlatShading = 1;
    
    public static final int LocalGradientShading = 2;
    
    public static final int GlobalGradientShading = 3;
    
    public static final int ConcaveShading = 4;
    
    public static final int RoundedEdgeNoGlareShading = 5;
    
    public static final int RoundedEdgeShading = 6;

    public static final int RadialShading = 7;
    
    public static final int RingShading = 8;

    /// <summary>
    /// general border appearance effects
    /// </summary>
    public static final int SmoothShading = 0;
    
    public static final int TriangularShading = 1;
    
    public static final int RectangularShading = 2;
    
    public static final int TriangularFrame = 3;
    
    public static final int RectangularFrame = 4;

    // mouse usages

    public static final int MouseUsageDefault = 0;
    
    public static final int MouseUsageScrollOnDrag = 1;

    public static final int MouseUsageScrollOnDrop = 2;
    
    /**
     * Same value as MouseUsageScrollOnDrop, so the two cannot be told apart.
     */
    public static final int MouseUsageScroll = 2; // Alias of MouseUsageScrollOnDrop
    
    public static final int MouseUsageZoomIn = 3;
    
    public static final int MouseUsageZoomOut = 4;

    public static final int MouseUsageReverseScrollOnDrag = 5;
    
    public static final int MouseUsageReverseScrollOnDrop = 6;
    
    /**
     * Same value as MouseUsageReverseScrollOnDrop.
     */
    public static final int MouseUsageReverseScroll = 6; // Alias of MouseUsageReverseScrollOnDrop

    // direction

    public static final int DirectionHorizontal = 0;
    
    public static final int DirectionVertical = 1;
    
    public static final int DirectionHorizontalVertical = 2;



    // ***********************************************************
    // Utility functions
    // ***********************************************************
    //
    // Filters
    //

    public static int StartOfSecondFilter(int interval, double offset) {
        return packFilter(0xb, interval, offset); }

    public static int StartOfSecondFilter(int interval) { return StartOfSecondFilter(interval, 0.05); }

    public static int StartOfSecondFilter() { return StartOfSecondFilter(1, 0.05); }

    public static int StartOfMinuteFilter(int interval, double offset) {
        return packFilter(0xa, interval, offset); }

    public static int StartOfMinuteFilter(int interval) { return StartOfMinuteFilter(interval, 0.05); }

    public static int StartOfMinuteFilter() { return StartOfMinuteFilter(1, 0.05); }

    public static final int StartOfHourFilter(int interval, double offset) {
        return packFilter(1, interval, offset);
    }


    public static final int StartOfHourFilter(int interval) { return StartOfHourFilter(interval, 0.05); }

    public static final int StartOfHourFilter() { return StartOfHourFilter(1, 0.05); }


    public static final int StartOfDayFilter(int interval, double offset)
    {
        return packFilter(2, interval, offset);
    }


    public static final int StartOfDayFilter(int interval) { return StartOfDayFilter(interval, 0.05); }

    public static final int StartOfDayFilter() { return StartOfDayFilter(1, 0.05); }


    public static final int StartOfWeekFilter(int interval, double offset) {
        return packFilter(3, interval, offset); }

    public static final int StartOfWeekFilter(int interval) { return StartOfWeekFilter(interval, 0.05); }

    public static final int StartOfWeekFilter() { return StartOfWeekFilter(1, 0.05); }


    public static final int StartOfMonthFilter(int interval, double offset)
    {
        return packFilter(4, interval, offset);
    }


    public static final int StartOfMonthFilter(int interval) { return StartOfMonthFilter(interval, 0.05); }

    public static final int StartOfMonthFilter() { return StartOfMonthFilter(1, 0.05); }


    public static final int StartOfYearFilter(int interval, double offset) {
        return packFilter(5, interval, offset); }

    public static final int StartOfYearFilter(int interval) { return StartOfYearFilter(interval, 0.05); }

    public static final int StartOfYearFilter() { return StartOfYearFilter(1, 0.05); }


    public static final int RegularSpacingFilter(int interval, int offset) {
        // The index offset is divided by 4095 here so applyFilter's multiplication restores it.
        // Offsets are therefore limited to 0-4095.
        return packFilter(6, interval, offset / (double)4095); }

    public static final int RegularSpacingFilter(int interval) { return RegularSpacingFilter(interval, 0); }

    public static final int RegularSpacingFilter() { return RegularSpacingFilter(1, 0); }


    public static final int AllPassFilter() { return packFilter(0x7, 0, 0); }


    public static final int NonePassFilter() { return packFilter(0x8, 0, 0); }


    public static final int SelectItemFilter(int index) {
        return packFilter(0x9, index, 0); }

    /// <summary>
    /// filters related
    /// </summary>
    private static final int packFilter(int filterType, int param, double relative) {
        // Layout: filter type in bits 28-31, the relative offset as 12 bits (0-4095) at bit 16,
        // and the parameter in the low 16 bits. For example, an offset of 0.05 stores
        // round(204.75) = 205.
        return (filterType << 28) | ((int)Math.round(ChartUtils.clamp(0.0, relative, 1.0) * 4095) << 16) |
            (param & 0xffff); }

    static double[] applyFilter(int filter, double[] src) {
        // filter = filterType(4) | relative(12), param(16 bits)
        int filterType = (filter >> 28) & 15;
        // Decodes the 12-bit offset back to a 0-1 fraction, to be scaled by the unit of each
        // filter type.
        double relative = ((filter >> 16) & 0xfff) / 4095.0;
        int param = filter & 0xffff;

        switch (filterType) {
        case 1  : { // StartOfHourFilter - relative is a fraction of an hour
            // When the hour interval divides 24 evenly (for example 6), each start of hour is
            // selected first. Only hours that are multiples of the interval are kept, so
            // selections line up with clock hours rather than with the first data point.
            if ((param > 1) && ((24 / param) * param == 24)) {
                // For intervals that are factors of 24, need to check if the hours are factors of
                // the interval.
                double[] ret = (new ArrayMath(src)).selectStartOfHour(1, (int)Math.round(relative * 3600)).
                        replace(-NoValue, NoValue).result();
                for (int i = 0; i < ret.length; ++i) {
                    if ((ret[i] != NoValue) && ((new ChartTime((long)ret[i])).getHour() % param != 0))
                        ret[i] = NoValue;
                }
                return ret;
            } else {
                return (new ArrayMath(src)).selectStartOfHour(param, (int)ChartUtils.round(relative * 3600)).
                        replace(-NoValue, NoValue).result();
            }
        }
        case 2  : // StartOfDayFilter - relative is a fraction of a day
            return (new ArrayMath(src)).selectStartOfDay(param, (int)Math.round(relative * 86400)).
                replace(-NoValue, NoValue).result();
        case 3  : // StartOfWeekFilter - relative is a fraction of a week
            return (new ArrayMath(src)).selectStartOfWeek(param, (int)Math.round(relative * 7 *
                86400)).replace(-NoValue, NoValue).result();
        case 4  : { // StartOfMonthFilter - relative is a fraction of 31 days
            // Same alignment as for hours, but for month intervals that divide 12. getMonth is
            // one-based, hence - 1, so an interval of 3 keeps months 1, 4, 7 and 10.
            if ((param > 1) && ((12 / param) * param == 12)) {
                // For intervals that are factors of 12, need to check if the months are factors
                // of the interval.
                double[] ret = (new ArrayMath(src)).selectStartOfMonth(1, (int)Math.round(relative * 31 *
                    86400)).replace(-NoValue, NoValue).result();
                for (int i = 0; i < ret.length; ++i) {
                    if ((ret[i] != NoValue) && (((new ChartTime((long)ret[i])).getMonth() - 1) % param != 0))
                        ret[i] = NoValue;
                }
                return ret;
            } else {
                return (new ArrayMath(src)).selectStartOfMonth(param, (int)ChartUtils.round(relative * 31 *
                    86400)).replace(-NoValue, NoValue).result();
            }
        }
        case 5  : // StartOfYearFilter - relative is a fraction of 366 days
            return (new ArrayMath(src)).selectStartOfYear(param, (int)Math.round(relative * 366 *
                86400)).replace(-NoValue, NoValue).result();
        case 6  : { // RegularSpacingFilter - every xx index
            double[] ret = new double[src.length];
            Arrays.fill(ret, NoValue);
            // Starts at the decoded offset index and copies every param-th item. Other items stay
            // NoValue.
            for (int i = (int)Math.round(relative * 4095); i < src.length; i += Math.max(1, param))
                ret[i] = src[i];
            return ret;
        }
        case 7  : // AllPassFilter
            return src;
        case 8  : { // NonePassFilter
            double[] ret = new double[src.length];
            Arrays.fill(ret, NoValue);
            return ret;
        }
        case 9  : { // SelectItemFilter
            double[] ret = new double[src.length];
            Arrays.fill(ret, NoValue);
            // An index outside the array leaves every item as NoValue.
            if (ChartUtils.inRange(0, param, ret.length - 1))
                ret[param] = src[param];
            return ret;
        }
        case 10  : { // StartOfMinuteFilter - relative is a fraction of a minute
            // Minute intervals that divide 60 are aligned to minutes that are multiples of the
            // interval.
            if ((param > 1) && ((60 / param) * param == 60)) {
                // For intervals that are factors of 60, need to check if the minutes are factors 
                // of the interval.
                double[] ret = (new ArrayMath(src)).selectStartOfMinute(1, (int)ChartUtils.round(relative * 60)).
                        replace(-NoValue, NoValue).result();
                for (int i = 0; i < ret.length; ++i) {
                    if ((ret[i] != NoValue) && ((new ChartTime((long)ret[i])).getMinute() % param != 0))
                        ret[i] = NoValue;
                }
                return ret;
            } else {
                return (new ArrayMath(src)).selectStartOfMinute(param, (int)ChartUtils.round(relative * 60)).
                        replace(-NoValue, NoValue).result();
            }
        }
        case 11  : { // StartOfSecondFilter - relative is a fraction of a second
            if ((param > 1) && ((60 / param) * param == 60)) {
                // For intervals that are factors of 60, need to check if the seconds are 
                // factors of the interval.
                double[] ret = (new ArrayMath(src)).selectStartOfSecond(1, relative).
                        replace(-NoValue, NoValue).result();
                for (int i = 0; i < ret.length; ++i) {
                    if ((ret[i] != NoValue) && ((new ChartTime((long)ret[i])).getSecond() % param != 0))
                        ret[i] = NoValue;
                }
                return ret;
            } else {
                return (new ArrayMath(src)).selectStartOfSecond(param, relative).
                        replace(-NoValue, NoValue).result();
            }
        }
        // Unknown filter types return null.
        default : return null;
        }
    }

    private static int cachedClearTypeGamma = 0;

    private static int clearTypeGammaBits(double gamma) {
        // Gamma is stored in hundredths, clamped to 0-1023, at bits 6-15. For example, 2.2 stores
        // 220. Bits 0-5 hold the mode.
        return (int)ChartUtils.clamp(0.0, ChartUtils.round(gamma * 100), 1023.0) << 6;
    }

    /// <summary>
    /// Create a TechnologyType value for the ClearTypeMono technology.
    /// <param name="gamma">The ClearType gamma value for gamma correction. The legal range is 0 - 10. Can set to 0 to use ClearType default.</param>
    /// <returns>A TechnologyType value for ClearTypeMono technology.</returns>
    /// </summary>
    public static int ClearTypeMono(double gamma) { return clearTypeGammaBits(gamma) | 4; }
    
    /// <summary>
    /// Create a TechnologyType value for the ClearTypeMono technology.
    /// <returns>A TechnologyType value for ClearTypeMono technology.</returns>
    /// </summary>
    public static int ClearTypeMono() { return ClearTypeMono(0.0); }
    
    /// <summary>
    /// Create a TechnologyType value for the ClearTypeColor technology.
    /// <param name="gamma">The ClearType gamma value for gamma correction. The legal range is 0 - 10. Can set to 0 to use ClearType default.</param>
    /// <returns>A TechnologyType value for ClearType technology.</returns>
    /// </summary>
    public static int ClearTypeColor(double gamma) { return clearTypeGammaBits(gamma) | 5; }
    
    /// <summary>
    /// Create a TechnologyType value for the ClearTypeColor technology.
    /// <returns>A TechnologyType value for ClearType technology.</returns>
    /// </summary>
    public static int ClearTypeColor() { return ClearTypeColor(0.0); }

    static final int clearTypeMode(int technology) {
        int mode = technology & 0x3f;
        // ClearType (3) is reported as mode 4, the same as ClearTypeMono.
        return (mode == ClearType) ? 4 : mode;
    }

    static final int clearTypeGamma(int technology) {
        //gamma is encoded in bits 6 - 15
        int g = ((technology >> 6) & 0x3ff);
        // 0 means "use the default". The detected gamma is cached so detection runs only until it
        // returns a non-zero value.
        if (g == 0)
            g = cachedClearTypeGamma;
        if (g == 0) {
            g = TTFText.detectClearTypeGamma();
            cachedClearTypeGamma = g;
        }
        return g;
    }

    /// <summary>
    /// Specifies a polynomial regression of the given order.
    /// <returns>The polynomial regression order</returns>
    /// </summary>
    public static int PolynomialRegression(int order) { return order; }
        
    // ***********************************************************
    // Information Functions
    // **********************************************************

    /// <summary>
    /// Get the version number of the RalriTia API.
    /// <returns>The version number.</returns>
    /// </summary>
    public static int getVersion() { return 0x6000000; }

    /// <summary>
    /// Get the description string of RalriTia.
    /// <returns>The description string.</returns>
    /// </summary>
    public static String getDescription() { return "RalriTia"; }

    /// <summary>
    /// Get the copyright statement of RalriTia.
    /// <returns>The copyright statement.</returns>
    /// </summary>
    public static String getCopyright() { return "Copyright (c) 2015 Sample Vendor Inc."; }

    /// <summary>
    /// Test if a text string can be displayed using a particular font.
    /// <param name="text">The text string to be tested.</param>
    /// <param name="fontIndex">The index of a font in a font collection file.</param>
    /// <returns>Returns a string for the test result.</returns>
    /// </summary>
    public static String testFont(String text, int fontIndex, double fontHeight, double fontWidth, double angle) {
        return TTFText.test(text, fontIndex, fontHeight, fontWidth, angle);
    }

    /// <summary>
    /// Test if a text string can be displayed using a particular font.
    /// </summary>
    public static String testFont(String text, int fontIndex, double fontHeight, double fontWidth) {
        return testFont(text, fontIndex, fontHeight, fontWidth, 0.0);
    }

    /// <summary>
    /// Test if a text string can be displayed using a particular font.
    /// </summary>
    public static String testFont(String text, int fontIndex, double fontHeight) {
        return testFont(text, fontIndex, fontHeight, 8.0, 0.0);
    }

    /// <summary>
    /// Test if a text string can be displayed using a particular font.
    /// </summary>
    public static String testFont(String text, int fontIndex) {
        return testFont(text, fontIndex, 8.0, 8.0, 0.0);
    }

    /// <summary>
    /// Test if a text string can be displayed using the default font.
    /// </summary>
    public static String testFont(String text) { return testFont(text, 0, 8.0, 8.0, 0.0); }

    /// <summary>
    /// Test the default font.
    /// </summary>
    public static String testFont() { return testFont(null, 0, 8.0, 8.0, 0.0); }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest(String text, int fontIndex, double fontHeight, double fontWidth, double angle) {
        return testFont(text, fontIndex, fontHeight, fontWidth, angle);
    }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest(String text, int fontIndex, double fontHeight, double fontWidth) {
        return testFont(text, fontIndex, fontHeight, fontWidth);
    }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest(String text, int fontIndex, double fontHeight) {
        return testFont(text, fontIndex, fontHeight);
    }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest(String text, int fontIndex) {
        return testFont(text, fontIndex);
    }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest(String text) { return testFont(text); }

    /// <summary>
    /// This is an alias for testFont.
    /// </summary>
    public static String libgTTFTest() { return testFont(); }

    /// <summary>
    /// Sets the license code to be used by RalriTia.
    /// <param name="code">The license code to be used by RalriTia.</param>
    /// <returns>The messages produced while applying the license code.</returns>
    /// </summary>
    public static String setLicenseCode(String code) {
        StringBuffer errMsg = new StringBuffer();
        DrawArea.checkLicenseCode(code, errMsg);
        return errMsg.toString();
    }

    /// <summary>
    /// Test if a valid license code has been set for this version of RalriTia.
    /// <returns>true if a valid license code has been set. Otherwise returns false.</returns>
    /// </summary>
    public static boolean isLicensed() { return DrawArea.hasValidLicense(); }

    /// <summary>
    /// Get the boot log of RalriTia.
    /// <returns>The boot log.</returns>
    /// </summary>
    public static String getBootLog() { return DrawArea.readBootLog(); }

    // ***********************************************************
    // Time Functions
    // ***********************************************************
    
    public static double chartTime(int year, int month, int day, int hour, int minute,
        int second) {
        return (new ChartTime(year, month, day, hour, minute, second)).toChartTime(); }
        
    public static double chartTime(int year, int month, int day) {
        return chartTime(year, month, day, 0, 0, 0); }

    /**
     * The argument is in seconds. It is widened to long before multiplying by 1000 so large second
     * counts do not overflow int.
     */
    public static double chartTime2(int millisec) {
        return CTime(new Date(millisec * 1000L)); }


    /**
     * Packs the date as a decimal YYYYMMDD integer. For example, year 12, month 3, day 5 gives
     * 120305.
     */
    public static int getChartYMD(double timeStamp) {
        ChartTime t = new ChartTime((long)timeStamp);
        return (t.getYear() * 10000) + (t.getMonth() * 100) + t.getDay();
    }


    /**
     * The result is the whole-day count plus one, taken modulo 7. For non-negative timestamps it
     * lies in 0-6. The fraction of a day is dropped by the long cast and the division.
     */
    public static int getChartWeekDay(double timeStamp) {
        long t = (long)timeStamp;
        t = t / 86400 + 1;
        return (int)(t % 7);
    }

    /**
     * A null date maps to the NoValue gap marker rather than throwing. The conversion goes through
     * a GregorianCalendar in the default time zone.
     */
    public static double CTime(Date date) {
        if (date == null)
            return NoValue;
        else {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);
            return CTime(cal);
        }
    }


    /**
     * A null array gives null. Null elements become NoValue through the single-date overload.
     */
    public static double[] CTime(Date[] date) {
        if (date == null)
            return null;
        else {
            double[] ret = new double[date.length];
            for(int i = 0; i < date.length; ++i)
                ret[i] = CTime(date[i]);
            return ret;
        }
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added. Milliseconds are added as a fractional second.
     * A null calendar maps to the NoValue gap marker.
     */
    public static double CTime(Calendar cal) {
        if (cal == null)
            return NoValue;
        else {
            return chartTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)) +
                (cal.get(Calendar.MILLISECOND) / (double)1000);
        }
    }


    public static double[] CTime(Calendar[] cal) {
        if (cal == null)
            return null;
        else {
            double[] ret = new double[cal.length];
            for(int i = 0; i < cal.length; ++i)
                ret[i] = CTime(cal[i]);
            return ret;
        }
    }

    /// <summary>
    /// This is an alias for CTime(Date[]).
    /// </summary>
    public static double[] CTime2(Date[] date) { return CTime(date); }

    /// <summary>
    /// This is an alias for CTime(Calendar[]).
    /// </summary>
    public static double[] CTime2(Calendar[] cal) { return CTime(cal); }

    /**
     * Gives the number of days from year 1 up to the first day of the given year under Gregorian
     * leap rules. For example, year 5: four full years of 365 days plus one leap day gives 1461.
     */
    private static int daysBeforeYear(int year) {
        year--;
        return (year * 365) + (year / 4) - (year / 100) + (year / 400);
    }

    /**
     * Gregorian rule: every 4th year is a leap year, except centuries, unless the century is
     * divisible by 400.
     */
    private static boolean isLeapYear(long year) {
        return ((year % 400) == 0) || (((year % 4) == 0) && ((year % 100) != 0));
    }

    /**
     * month is one-based (1-12). The table holds cumulative days before each month in a common
     * year. One day is added after February in leap years, so March in a leap year gives 60.
     */
    private static int daysBeforeMonth(int year, int month) {
        int ret = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 }[month - 1];
        if (month > 2 && isLeapYear(year))
            ret++;

        return ret;
    }


    /**
     * Converts a chart time (seconds counted from the start of year 1) to a Date. The whole
     * seconds and the fraction are split first. The fraction is then rounded to milliseconds, and
     * the day count is peeled into hour, minute and second before the calendar date is worked out.
     */
    public static Date NTime(double timeStamp) {
        long t = (long)timeStamp;

        // Get the millisec part
        int millisec = ChartUtils.roundToInt((timeStamp - Math.floor(timeStamp)) * 1000);
        // Rounding can give 1000 ms, for example a fraction of 0.9996 s. The carry goes into the
        // whole seconds so the Calendar never receives an out-of-range millisecond.
        if (millisec >= 1000) {
            ++t;
            millisec = 0;
        }

        // Get the seconds part
        int sec = (int)(t % 60);
        t /= 60;
        int min = (int)(t % 60);
        t /= 60;
        int hour = (int)(t % 24);
        t /= 24;

        // Estimate of year
        int year = (int)(t / 365.2425) + 1;
        // After this line, t is the zero-based day within the estimated year.
        t -= daysBeforeYear(year);
        if (isLeapYear(year)) {
            // Adjust for leap year
            if (t >= 366) {
                ++year;
                t -= 366;
            }
        }
        else {
            // Adjust for normal year
            if (t >= 365) {
                ++year;
                t -= 365;
            }
        }

        // Find the month
        int mon;
        // The loop stops at the first month whose following month starts after day t. December is
        // the fallback when the loop runs to 12.
        for(mon = 1; mon < 12; ++mon) {
            if (t < daysBeforeMonth(year, mon + 1))
                break;
        }
        t -= daysBeforeMonth(year, mon);
        // Day of month is one-based. For example, t = 31 in January leaves t - 31 = 0 after
        // February's offset is removed, which gives day 1.
        int day = (int)t + 1;

        // Now, we got all the information to create the date
        Calendar calendar = new GregorianCalendar(year, mon - 1, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, millisec);
        return calendar.getTime();
    }


    /**
     * A null array is not checked here and will throw.
     */
    public static Date[] NTime(double[] timeStamp) {
        Date[] ret = new Date[timeStamp.length];
        for(int i = 0; i < timeStamp.length; ++i)
            ret[i] = NTime(timeStamp[i]);
        return ret;
    }


    /// <summary>
    /// This is an alias for NTime(double[])
    /// </summary>    
    public static Date[] NTime2(double[] timeStamp) { return NTime(timeStamp); }

    // ***********************************************************
    // Color Functions
    // ***********************************************************
    //
    // Colors are encoded as 0xTTRRGGBB, where TT is the transparency (255 - alpha).
    //

    public static int CColor(Color c) {
        // The stored top byte is transparency (255 - alpha). A fully transparent or null colour
        // maps to the special Transparent constant, not to 0xff000000 built from its channels.
        if (c == null || c.getAlpha() == 0)
            return Transparent;
        else
            return (255 - c.getAlpha()) << 24 | c.getRed() << 16 | c.getGreen() << 8 | c.getBlue();
    }


    public static int[] CColor(Color[] c) {
        if (c == null)
            return null;
        else {
            int[] ret = new int[c.length];
            for(int i = 0; i < c.length; ++i)
                ret[i] = CColor(c[i]);
            return ret;
        }
    }

    /// <summary>
    /// This is an alias for CColor(Color[]).
    /// </summary>
    public static int[] CColor2(Color[] c) { return CColor(c); }

    
    public static Color NColor(int c) {
        // Inverse of CColor: the top byte is transparency, so alpha = 255 - TT. For example,
        // 0x80ff0000 gives red with alpha 127.
        return new Color((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, 255 - ((c >> 24) & 0xff));
    }
    
    public static Color[] NColor(int[] c) {
        if (c == null)
            return null;
        else {
            Color[] ret = new Color[c.length];
            for(int i = 0; i < c.length; ++i)
                ret[i] = NColor(c[i]);
            return ret;
        }
    }

    /// <summary>
    /// This is an alias for NColor(int[]) method.
    /// </summary>
    public static Color[] NColor2(int[] c) { return NColor(c); }

    /// <summary>
    /// Create a metallic color.
    /// <param name="baseColor">The basic color to build the metallic color.</param>
    /// <param name="angle">The shiny angle in degrees.</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int metalColor(int baseColor, int angle) {
        //
        // Metal colors are tagged with 0xff800000. Bits 16 - 17 hold the glare angle in 45 degree
        // steps and bits 18 - 19 the glare level. The low 16 bits hold either the color with 4 bits
        // per channel (transparency, red, green, blue), or a color index when the top 4 bits are 0xf.
        //
        // & 3: 158 - 179 degrees round up to 180, the same glare angle as 0
        int angle45 = ((ChartUtils.mod(angle, 180) + 22) / 45) & 3;

        // Colours whose top 16 bits are 0xfffe carry an 11-bit index. They are stored as that
        // index under the 0xf000 flag, and argbFromEncoded later returns them unresolved.
        if ((baseColor & 0xffff0000) == 0xfffe0000) {
            return 0xff800000 | (angle45 << 16) | 0xf000 | (baseColor & 0x7ff);
        } else if ((baseColor & 0xffff0000) == 0xffff0000) {
            // Colours tagged 0xffff with bit 15 clear are palette indices. They get the 0xf800
            // flag, so argbFromEncoded resolves them through the drawing surface.
            baseColor &= 0xffff;

            // for Transparent color
            if ((baseColor == 0xffff))
                return Transparent;

            if ((baseColor & 0x8000) == 0)
                return 0xff800000 | (angle45 << 16) | 0xf800 | (baseColor & 0x7ff);
        }

        // Convert to metal format using 16 levels for each component
        int alpha = (((baseColor >> 24) & 0xff) + 8) / 17;
        if (alpha == 15)
            return Transparent;

        // Layout: tag 0xff800000, glare angle at bits 16-17, then transparency, red, green and
        // blue nibbles in the low 16 bits.
        return 0xff800000 | (angle45 << 16) | (alpha << 12) | ((((baseColor >> 16) & 0xff) + 8) / 17) <<
            8 | ((((baseColor >> 8) & 0xff) + 8) / 17) << 4 | (((baseColor & 0xff) + 8) /
            17);
    }


    public static int metalColor(Color baseColor, int angle) {
        return metalColor(CColor(baseColor), angle); }


    public static int metalColor(int baseColor) { return metalColor(baseColor, 90); }


    public static int metalColor(Color baseColor) { return metalColor(baseColor, 90); }

    /// <summary>
    /// Create a gold metallic color.
    /// <param name="angle">The shiny angle in degrees.</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int goldColor(int angle) { return metalColor(0xffee44, angle); }


    public static int goldColor() { return goldColor(90); }

    /// <summary>
    /// Create a silver metallic color.
    /// <param name="angle">The shiny angle in degrees.</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int silverColor(int angle) { return metalColor(0xdddddd, angle); }


    public static int silverColor() { return silverColor(90); }

    /// <summary>
    /// Create a brushed metallic color.
    /// <param name="glareMode">Can be NormalGlare, ReducedGlare or NoGlare</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int brushedMetalColor(int baseColor, int glareMode, int angle) {
        // Glare mode occupies bits 18-19. Only its low 2 bits are kept, so NoGlare (1),
        // ReducedGlare (2) and NormalGlare (3) fit exactly.
        return metalColor(baseColor, angle) | ((glareMode & 3) << 18);
    }


    public static int brushedMetalColor(Color baseColor, int glareMode, int angle) {
        return brushedMetalColor(CColor(baseColor), glareMode, angle); }


    public static int brushedMetalColor(int baseColor, int glareMode) {
        return brushedMetalColor(baseColor, glareMode, 90); }


    public static int brushedMetalColor(Color baseColor, int glareMode) {
        return brushedMetalColor(CColor(baseColor), glareMode); }


    public static int brushedMetalColor(int baseColor) {
        return brushedMetalColor(baseColor, ReducedGlare, 90); }


    public static int brushedMetalColor(Color baseColor) {
        return brushedMetalColor(CColor(baseColor)); }

    /// <summary>
    /// Create a brushed gold metallic color.
    /// <param name="glareMode">Can be NormalGlare, ReducedGlare or NoGlare</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int brushedGoldColor(int glareMode, int angle) {
        return brushedMetalColor(0xffee44, glareMode, angle); }


    public static int brushedGoldColor(int glareMode) { return brushedGoldColor(glareMode, 90); }


    public static int brushedGoldColor() { return brushedGoldColor(ReducedGlare, 90); }

    /// <summary>
    /// Create a brushed silver metallic color.
    /// <param name="glareMode">Can be NormalGlare, ReducedGlare or NoGlare</param>
    /// <returns>The color with metal attributes.</returns>
    /// </summary>
    public static int brushedSilverColor(int glareMode, int angle) {
        return brushedMetalColor(0xdddddd, glareMode, angle); }


    public static int brushedSilverColor(int glareMode) { return brushedSilverColor(glareMode, 90); }


    public static int brushedSilverColor() { return brushedSilverColor(ReducedGlare, 90); }

    //
    // Instantiate a metallic color
    //

    static int paintMetal(DrawArea surface, int metalColor) {
        // metal attribute coding
        int glareAngle = ((metalColor >> 16) & 3) * 45;
        int glareLevel = ((metalColor >> 18) & 3);
        // Maps the 2-bit glare level to the glare strength passed to addGlare. Level 0 (no brushed
        // glare) passes through as 0.
        switch (glareLevel) {
        case 1:
            glareLevel = 24;
            break;

        case 2:
            glareLevel = 36;
            break;

        case 3:
            glareLevel = 48;
            break;

        default:
            break;
        }

        // Only the low 16 bits (the encoded colour) feed the palette. The tag and glare bits were
        // consumed above.
        int color = surface.relativeShadeColor(metalPalette, null, argbFromEncoded(surface, metalColor & 0xffff), glareAngle, 1.0,
            0.0);
        return surface.addGlare(color, glareLevel);
    }

    private static int argbFromEncoded(DrawArea surface, int metalColor) {
        // extract encoded color
        int opc = (metalColor & 0xf000) >> 12;
        // A transparency nibble of 15 marks an index colour. Bit 0x800 decides whether the surface
        // resolves it now or it is returned still tagged 0xfffe.
        if (opc == 15) {
            opc = metalColor & 0x7ff;
            return (metalColor & 0x800) != 0 ? surface.getARGBColor(0xffff0000 | opc) : 0xfffe0000 | opc;
        }

        int red = (metalColor >> 8) & 0xf;
        int green = (metalColor >> 4) & 0xf;
        int blue = metalColor & 0xf;
        // Each nibble is expanded by repeating it. For example, 0xa becomes 0xaa, so 0xf maps back
        // to 0xff exactly.
        red = (red << 4) | red;
        green = (green << 4) | green;
        blue = (blue << 4) | blue;
        // The transparency nibble is widened the same way, giving a 0xTTRRGGBB colour.
        return ((opc << 4) | opc) << 24 | red << 16 | green << 8 | blue;
    }

    //
    // Glass effect
    //

    /// <summary>
    /// Glass effect options.
    /// <param name="glareSize">The glare size (0 - 3).</param>
    /// <param name="glareDirection">The direction of the glare (Top, Bottom, Left or Right).</param>
    /// <param name="effectDepth">The depth of the effect.</param>
    /// <returns>The color with glass effect.</returns>
    /// </summary>
    public static int glassEffect(int glareSize, int glareDirection, int effectDepth) {
        // Glare direction is stored as a 2-bit code: Top 0, Left 1, Bottom 2, Right 3. Any other
        // value is treated as Top.
        int directionCode = 0;
        if (glareDirection == Left)
            directionCode = 1;
        else if (glareDirection == Bottom)
            directionCode = 2;
        else if (glareDirection == Right)
            directionCode = 3;

        // non-positive values map to 0 - 50, positive values to 50 - 4095
        int position = (effectDepth <= 0) ? ChartUtils.clamp(0, -effectDepth, 50) : ChartUtils.clamp(50,
            50 + effectDepth, 4095);

        // The + is evaluated before <<, so glare size (0-3) and direction * 4 share the 4 bits
        // starting at bit 16. The default depth of 5 stores a position of 55.
        return 0x2000 | 0x1000 | 0x100000 | 0x800000 | position |
            ChartUtils.clamp(0, glareSize, 3) + (directionCode << 2) << 16;
    }


    public static int glassEffect(int glareSize, int glareDirection) {
        return glassEffect(glareSize, glareDirection, 5); }


    public static int glassEffect(int glareSize) { return glassEffect(glareSize, Top, 5); }


    public static int glassEffect() { return glassEffect(3, Top, 5); }

    /**
     * Shaded means the colour carries an effect flag or a non-zero glare-angle field. abs() lets
     * negative flat-border codes be tested on their magnitude.
     */
    static boolean isShaded(int metalColor) {
        return (isEffectFlagged(metalColor)) || ((Math.abs(metalColor) >> 16 & 3) != 0);
    }

    //
    // Lighting Effect
    //

    /// <summary>
    /// Simulate soft lighting using a glass effect with a tiny glare on the opposite side.
    /// <param name="direction">The direction of the light (Top, Bottom, Left or Right).</param>
    /// <param name="effectDepth">The depth of the effect.</param>
    /// <returns>The color with the softLighting effect.</returns>
    /// </summary>
    public static int softLighting(int direction, int effectDepth) {
        // The light comes from the given side, so the small glare is put on the opposite edge. Any
        // direction other than Left, Bottom or Right is treated as Top and puts the glare at the
        // Bottom.
        int glareDirection = (direction == Left) ? Right :
            (direction == Bottom) ? Top :
            (direction == Right) ? Left : Bottom;
        return glassEffect(1, glareDirection, effectDepth); }


    public static int softLighting(int direction) { return softLighting(direction, 4); }


    public static int softLighting() { return softLighting(Top, 4); }

    //
    // Make a flat border
    //

    public static int flatBorder(int borderWidth) {
        // The width is clamped to 0-4095 and tagged 0x600000. A negative width is kept as the sign
        // of the whole code, so the tag and width are recovered with abs().
        int code = ChartUtils.clamp(0, Math.abs(borderWidth), 4095) | 0x400000 | 0x200000;
        return (borderWidth < 0) ? -code : code;
    }


    /**
     * The 0x2000 glass flag is included in the mask so glass-effect codes, which also set bits in
     * this range, are not taken for borders.
     */
    static boolean isBorderStyle(int metalColor) {
        // flat borders set 0x600000 and have no glass effect flag
        return (Math.abs(metalColor) & 0xf02000) == 0x600000;
    }

    //
    // Lighting bars
    //

    private static int barLightingCode(double val) {
        // Brightness up to 1 maps linearly to 0-100. Above 1 the code is 100 + round(128 - 128/v),
        // so very large values approach 228 without reaching it. For example, 1.5 gives 100 + 43 =
        // 143.
        if (val <= 1)
            return (int)Math.round(Math.max(0, val) * 100);
        else
            return 100 + (int)Math.round(128 - (128 / val));
    }

    /**
     * Inverse of barLightingCode. For example, 143 gives 128 / 85 = 1.506. The 0.1 floor keeps
     * codes of 228 and above from dividing by zero or going negative.
     */
    private static double lightingFactor(int code) {
        if (code <= 100)
            return code / 100.0;
        else
            return 128 / Math.max(0.1, 228 - code);
    }

    /**
     * Lower brightness goes in bits 8-15 and upper in bits 0-7, both as lighting codes. The
     * defaults 0.75 and 1.5 give 75 and 143.
     */
    public static int barLighting(double upperBrightness, double lowerBrightness) {
        // 0x10000000 tags bar lighting, distinct from the cylinder effect tags
        return 0x10000000 | (barLightingCode(lowerBrightness) << 8) | barLightingCode(upperBrightness);}


    public static int barLighting() { return barLighting(0.75, 1.5); }

    /// <summary>
    /// whether to use lightingBars or lightingPoints
    /// </summary>
    static boolean isBarLighting(int effect) { return (effect & 0xf0000000) == 0x10000000; }

    /**
     * Returns two gradient stops: position 0 uses the lower brightness and position 256 the upper
     * brightness, both scaled by depth * 1024.
     */
    static int[] lightingBars(int code, double depth) {
        //overall depth
        double scale = (depth * 1024);

        //top and bottom brightness
        double upperBrightness = lightingFactor(code & 0xff);
        double lowerBrightness = lightingFactor((code >> 8) & 0xff);

        //negative depth uses blended brightness levels
        if (scale < 0) {
            scale = -scale;
            double upperB2 = ((2 * upperBrightness) + lowerBrightness) / 3; 
            double lowerB2 = (upperB2 + lowerBrightness) / 2;
            upperBrightness = upperB2;
            lowerBrightness = lowerB2;
        }

        return new int[] {
            0, (int)Math.round(lowerBrightness * scale),
            256, (int)Math.round(upperBrightness * scale) };
    }

    //
    // Cylinder lighting options
    //


    private static int lightingTypeBits(int type) {
        // The top 3 bits give the cylinder orientation: 0x40000000 for Top and Bottom, 0x20000000
        // for Left and Right, and 0x60000000 for any other direction, which means non-directional
        // (phong) lighting.
        switch (type) {
        case Bottom:
        case Top: return 0x40000000;

        case Left:
        case Right: return 0x20000000;

        default: return 0x60000000;
        }
    }

    public static int cylinderEffect(int rotDirection, double ambientLevel, double diffuseLevel,
        double specularLevel, int smoothness) {
        // Bits 0-7 hold ambient, 8-15 diffuse, 16-23 specular, and 24-28 the smoothness exponent
        // minus 1. Smoothness is therefore limited to 1-32.
        return lightingTypeBits(rotDirection) | barLightingCode(ambientLevel) | (barLightingCode(diffuseLevel) <<
            8) | (barLightingCode(specularLevel) << 16) | (ChartUtils.clamp(0, smoothness - 1, 31) << 24);
    }


    public static int cylinderEffect(int rotDirection) {
        return cylinderEffect(rotDirection, 0.5, 0.5, 0.75, 8); }


    public static int cylinderEffect() { return cylinderEffect(Center, 0.5, 0.5, 0.75, 8); }

    /**
     * Positive values only: flat borders are stored as negative numbers and must not read as
     * lighting effects.
     */
    static boolean isEffectFlagged(int color) {
        return (color > 0) && ((color & 0xe0000000) != 0);
    }

    /**
     * Maps the orientation bits back to Left, Top or Center. 0x60000000, and any other pattern,
     * reads as Center.
     */
    static int effectTypeCode(int phongColor) {
        switch (phongColor & 0xe0000000) {
        case 0x20000000:
            return Left;

        case 0x40000000:
            return Top;

        default:
            return Center;
        }
    }

    static int withLightingType(int phongColor, int newType) {
        // only changes the lighting type of non-directional cylinder effects
        if (!isEffectFlagged(phongColor) || effectTypeCode(phongColor) != Center)
            return phongColor;

        // Replaces only the 3 orientation bits and keeps the packed lighting levels.
        return (phongColor & 0x1fffffff) | lightingTypeBits(newType);
    }

    //
    // Phong lighting
    //

    /// <summary>
    /// Computes the intensity profile of a cylinder or phong lighting effect across a distance
    /// of (x, y). Returns pairs of position (0 - 256) and intensity (1024 = 1).
    /// </summary>
    static int[] phongPoints(int phongColor, int x, int y) {
        // Zero distance has no direction to light across, so null is returned.
        int distSquared = x * x + y * y;
        if (distSquared == 0)
            return null;

        double dist = Math.sqrt(distSquared);
        // At least 16 steps, about two per pixel of distance. Dividing by (steps / 128 + 1) keeps
        // the count near 128 or below. For example, a distance of 200 gives 400 / 4 = 100 steps.
        int steps = Math.max(16, 2 * (int)Math.ceil(dist));
        // The result stays at 128 or below for any distance.
        steps = steps / (steps / 128 + 1);
        double xp = x / dist;
        double yp = y / dist;
        double zStep = 2.0 / steps;
        double amb = lightingFactor(phongColor & 0xff);
        double diff = lightingFactor((phongColor >> 8) & 0xff);
        double spec = lightingFactor((phongColor >> 16) & 0xff);
        int exp = ((phongColor >> 24) & 0x1f) + 1;
        int i;
        double z;
        int[] ret = new int[2 * (steps + 1)];
        for (i = 0; i <= steps; ++i) {
            // z runs from 1 to -1 across the cylinder. refl is the cosine between the light
            // direction (xp, yp) and the surface normal (z, sqrt(1 - z²)).
            z = 1.0 - zStep * i;

            // intensity = amb + diff * refl + spec * pow(2 * refl * refl - 1, exp)
            double refl = yp * z + xp * ChartUtils.safeSqrt(1 - z * z);
            double intensity = amb;
            if (refl > 0) {
                intensity += diff * refl;
                // 2·refl² - 1 is positive only when refl exceeds about 1/√2. The check keeps pow
                // from receiving a negative base.
                if (refl > 0.707)
                    intensity += spec * Math.pow(2 * refl * refl - 1, exp);

            }

            // Positions are spread over 0-256 and intensity is scaled so that 1024 means 1.0.
            ret[i * 2] = i * 256 / steps;
            ret[i * 2 + 1] = (int)Math.round(intensity * 1024);
        }

        return ret;
    }

    public static int phongLighting(double ambientLevel, double diffuseLevel, double specularLevel, int smoothness) {
        return cylinderEffect(Center, ambientLevel, diffuseLevel, specularLevel, smoothness); }


    public static int phongLighting() { return phongLighting(0.5, 0.5, 0.75, 8); }

    // returns the ambient, diffuse and specular levels and the specular exponent
    static double[] lightingParams(int phongColor) {
        // The exponent is stored minus 1, so 1 is added back. This mirrors cylinderEffect's
        // encoding.
        return new double[] { lightingFactor(phongColor & 0xff), lightingFactor((phongColor >> 8) & 0xff),
                lightingFactor((phongColor >> 16) & 0xff), ((phongColor >> 24) & 0x1f) + 1 };
    }

    // ***********************************************************
    // Misc Functions
    // **********************************************************

    /// <summary>
    /// Get an unique Id that is different from all previously retrieved values. It is safe to
    /// call this method from multiple threads.
    /// </summary>
    public static synchronized int getUniqueId() {
        // synchronized so concurrent callers never get the same value. The counter wraps after
        // 2^31 - 1 calls.
        return ++uniqueIdCounter; }

    private static int uniqueIdCounter = 0;

    // ***********************************************************
    // binary search
    // ***********************************************************
    public static double bSearch(Date[] data, Date target) {
        return bSearch2(data, 0, (data == null) ? 0 : data.length, target);
    }


    public static double bSearch(Date[] data, int startIndex, int noOfItems, Date target) {
        return bSearch2(data, startIndex, noOfItems, target);
    }


    /**
     * Returns a fractional index: the exact index when found, or a linear interpolation between
     * the two neighbours by time. Targets before the range give startPos, targets after it give
     * the last index, and null or empty input gives -1. The data must be sorted ascending.
     */
    public static double bSearch2(Date[] data, int startIndex, int noOfItems, Date target) {
        if (data == null) return -1;
        int startPos = Math.max(0, startIndex);
        // noOfItems is trimmed so the search never runs past the array end.
        noOfItems = Math.min(noOfItems, data.length - startPos);
        if (noOfItems <= 0) return -1;
        int ret = binarySearchDates(data, startPos, startPos + noOfItems, target);

        if (ret >= 0) return ret;

        // Not found - interpolate between the neighbouring items.
        ret = (-ret - 1);

        if (ret >= startPos + noOfItems) return startPos + noOfItems - 1;

        if (ret <= startPos) return startPos;

        // Example: neighbours at 10 and 20 s with a target of 15 s give ret = 1, and 1 - (20 -
        // 15)/(20 - 10) = 0.5.
        return ret - (double)(data[ret].getTime() - target.getTime()) /
            (double)(data[ret].getTime() - data[ret - 1].getTime());
    }

    private static int binarySearchDates(Date[] x, int fromIndex, int toIndex, Date
        key) {
        int low = fromIndex;
        int high = toIndex - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int cmp = x[mid].compareTo(key);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found
    }


    public static double bSearch(double[] data, double target) {
        return bSearch2(data, 0, (data == null) ? 0 : data.length, target);
    }


    public static double bSearch(double[] data, int startIndex, int noOfItems, double
        target) {
        return bSearch2(data, startIndex, noOfItems, target);
    }


    /**
     * Same contract as the Date version. Example: data {10, 20} and target 15 returns 0.5.
     */
    public static double bSearch2(double[] data, int startIndex, int noOfItems, double
        target) {
        if (data == null) return -1;
        int startPos = Math.max(0, startIndex);
        noOfItems = Math.min(noOfItems, data.length - startPos);
        if (noOfItems <= 0) return -1;
        int ret = binarySearchDoubles(data, startPos, startPos + noOfItems, target);

        if (ret >= 0) return ret;

        // Not found - interpolate between the neighbouring items.
        ret = (-ret - 1);

        if (ret >= startPos + noOfItems) return startPos + noOfItems - 1;

        if (ret <= startPos) return startPos;

        // Interpolated fractional index between ret - 1 and ret.
        return ret - (data[ret] - target) / (data[ret] - data[ret - 1]);
    }

    private static int binarySearchDoubles(double[] x, int fromIndex, int toIndex,
        double key) {
        int low = fromIndex;
        int high = toIndex - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            double cmp = x[mid] - key;
            if ((cmp < 0))
                low = mid + 1;
            else if ((cmp > 0))
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found
    }


    public static double bSearch(String[] data, String target) {
        return bSearch2(data, 0, (data == null) ? 0 : data.length, target);
    }


    public static double bSearch(String[] data, int startIndex, int noOfItems, String
        target) {
        return bSearch2(data, startIndex, noOfItems, target);
    }


    /**
     * Strings cannot be interpolated, so a missing target inside the range returns the point
     * halfway between its neighbours, ret - 0.5. The array must be sorted by String.compareTo.
     */
    public static double bSearch2(String[] data, int startIndex, int noOfItems, String
        target) {
        if (data == null) return -1;
        int startPos = Math.max(0, startIndex);
        noOfItems = Math.min(noOfItems, data.length - startPos);
        if (noOfItems <= 0) return -1;
        int ret = binarySearchStrings(data, startPos, startPos + noOfItems, target);

        if (ret >= 0) return ret;

        // Not found - return the position half way between the neighbouring items.
        ret = (-ret - 1);

        if (ret >= startPos + noOfItems) return startPos + noOfItems - 1;

        if (ret <= startPos) return startPos;
        return ret - 0.5;

    }

    private static int binarySearchStrings(String[] x, int fromIndex, int toIndex,
        String key) {
        int low = fromIndex;
        int high = toIndex - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = x[mid].compareTo(key);
            if ((cmp < 0))
                low = mid + 1;
            else if ((cmp > 0))
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1); // key not found
    }

    // slices arrays with a given limit for number of items

    public static Object arraySlice(Object data, int startIndex, int noOfItems) {
        // The range is clamped to the array, so an out-of-range start or count yields an empty or
        // shorter array rather than an exception. data must be an array, or getComponentType gives
        // null.
        int startPos = Math.max(0, startIndex);
        int copyItems = Math.max(0, Math.min(noOfItems, Array.getLength(data) - startPos));
        Object ret = Array.newInstance(data.getClass().getComponentType(), copyItems);

        if (copyItems > 0) System.arraycopy(data, startPos, ret, 0, copyItems);
        return ret;

    }

    // joins the string values of the items using the separator

    public static String stringJoin(Iterator vals, String separator) {
        // A null or empty iterator gives an empty string. A null separator joins with nothing
        // between items.
        if (vals == null || !vals.hasNext()) return "";
        if (separator == null) separator = "";

        StringBuffer ret = new StringBuffer();
        // The separator is appended only after checking for another item, so none trails the last
        // one.
        while(true) {
            ret.append(vals.next().toString());
            if (!vals.hasNext()) break;
            ret.append(separator);
        }
        return ret.toString();
    }


    public static String stringJoin(Collection vals, String separator) {
        return (vals == null) ? "" : stringJoin(vals.iterator(), separator);
    }


    public static String stringJoin(String[] vals, String separator) {
        return (vals == null) ? "" : stringJoin(Arrays.asList(vals), separator);
    }

    /**
     * Maintenance commands dispatched by name. The numeric parameter is used only by the flush
     * commands, as a long or an int, and unknown names return a message rather than throwing.
     */
    public static String internalCmd(String cmd, double param) {
        if ("PDFFontMap".equals(cmd))
            return FontRegistry.buildReport();
        else if ("PDFFontCache".equals(cmd))
            return MetaTextRenderer.PDFTTFFontFile.describeCache();
        else if ("PDFFlushFontCache".equals(cmd)) {
            MetaTextRenderer.PDFTTFFontFile.flushCache((long)param);
            return "Done";
        } else if ("PDFFlushOldFontCache".equals(cmd)) {
            MetaTextRenderer.PDFTTFFontFile.flushOldCache((int)param);
            return "Done";
        } else
            return "Unknown Command";
    }
}

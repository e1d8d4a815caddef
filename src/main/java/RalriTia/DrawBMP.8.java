package RalriTia;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class DrawBMP {
    private MetaDraw metaDraw;
    private DrawBMP parent;
    private boolean antialiased;
    AAShape aaShape;
    private ColorBrush[] brushes = new ColorBrush[1000];
    private int brushCount = 0;
    HashMap cache = new HashMap();
    private int lineWidth2;
    int width;
    int height;
    int[] pixels;
    private int cornerTopRight;

    private static abstract class ColorBrush {
        ColorBrush() {}

        abstract int colorAt(int x, int y);

        // generate the pixels for x from 'x1' to 'x2 - 1' at vertical coordinate 'y',
        // to be stored in pixels starting from 'start'
        void fillRow(DrawBMP b, int x1, int x2, int y, int[] pixels, int start) { 
            for (int x = x1; x < x2; ++x)
                pixels[start++] = b.paintPixel(colorAt(x, y), x, y);
        }
    }

    /*
    * A brush for creating various shading/painting effects to other areas. The
    * shading is based on simulating some type of light on a flat surface.
    */
    private static class LightingBrush extends ColorBrush {
        DrawBMP b;
        int brushColor;
        int slopeX;     // depends on the class
        int slopeY;     // depends on the class
        int centerX;
        int centerY;
        int[] offsets = new int[256];
        int[] scales = new int[256];    // 10 fractional bits
        boolean wrap;

        LightingBrush(DrawBMP b, int[] levelPoints, int[] levelValues,
            int brushColor, double angle, double sharpness, int centerX, int centerY) {
            buildCurves(levelPoints, levelValues); // color blending curves
            this.b = b;
            this.brushColor = brushColor;
            this.centerX = centerX;
            this.centerY = centerY;
            if (sharpness < 0) sharpness = 1.0;
            double radians = Math.toRadians(angle);
            // The slope is in 12 fractional bits. With angle 0 and sharpness 1, slopeX is 0 and
            // slopeY is 4096, so the value rises by 1 per row and the 0..255 ramp spans 256 rows.
            // Sharpness 2 stretches it over 512 rows. A negative sharpness falls back to 1.
            slopeX = (int)Math.round((1 << 12) * Math.sin(radians) / sharpness);
            slopeY = (int)Math.round((1 << 12) * Math.cos(radians) / sharpness);
            wrap = false;
        }

        LightingBrush(DrawBMP b, int[] levelPoints, int[] levelValues, int brushColor,
            int fromX, int fromY, int toX, int toY, boolean wrapAround) {

            buildCurves(levelPoints, levelValues); // color blending curves
            this.b = b;
            this.brushColor = brushColor;
            this.centerX = fromX;
            this.centerY = fromY;
            int squareDiff = (toX - fromX) * (toX - fromX) +
                (toY - fromY) * (toY - fromY);
            // The slope is scaled so the value reaches 255 at (toX, toY). For example, from (0,0)
            // to (100,0) gives slopeX 10445, and x = 100 gives 1044500 >> 12 = 255.
            slopeX = (int)Math.round(((toX - fromX) * 4096.0) * 255.0 / squareDiff);
            slopeY = (int)Math.round(((toY - fromY) * 4096.0) * 255.0 / squareDiff);
            wrap = wrapAround;
        }

        int colorAt(int x, int y) {
            // The products carry 12 fractional bits, so the shift leaves a whole shade step.
            int value = ((x - centerX) * slopeX + (y - centerY) * slopeY) >> 12;
            // a wrapping gradient repeats every 256 steps
            if (wrap) return shadeAt(x, y, value & 0xff);
            // Without wrap, the shade is clamped so that points before the start and beyond the
            // end keep the end shades.
            return shadeAt(x, y, (value < 0) ? 0 : ((value > 255) ? 255 : value));
        }

        // for the already calculated shading effect value, adjust the color appropriately
        int shadeAt(int x, int y, int value) {
            int sourceColor = b.paintPixel(brushColor, x, y);
            // A top byte of 0xff is fully transparent. Such a pixel is returned unchanged.
            if ((sourceColor & 0xff000000) == 0xff000000)
                return sourceColor;
            else {
                int alpha = sourceColor & 0xff000000;
                int red = (sourceColor >> 16) & 0xff;
                int green = (sourceColor >> 8) & 0xff;
                int blue = sourceColor & 0xff;
                // scales uses 1024 as 1.0. Each channel becomes channel * scale / 1024 + offset,
                // clamped to 0..255, and alpha is kept.
                return alpha | (ChartUtils.clamp(0, (red * scales[value]
                    >> 10) + offsets[value], 255) << 16) | (ChartUtils.clamp(0, (green * scales[value] >> 10) +
                    offsets[value], 255) << 8) | ChartUtils.clamp(0, (blue * scales[value] >> 10)
                    + offsets[value], 255);
            }
        }

        // build the color blending curves based on the knot values
        private void buildCurves(int[] levelPoints, int[] levelValues) {
            int segmentStart = 0;
            int segmentLow = 0;
            int segmentEnd = -1;
            int segmentR = 1;
            int scale1 = 0;
            int offset1 = 0;
            int scale2 = 0;
            int offset2 = 0;
            for (int x = 0; x < 256; ++x) {
                // levelPoints holds position/scale pairs. Segment n runs from levelPoints[2n] to
                // levelPoints[2n+2], with scales levelPoints[2n+1] and levelPoints[2n+3]. A new
                // segment starts only while its second pair exists, and segmentEnd -1 forces the
                // first pair to load at x = 0.
                if ((x > segmentEnd) && ((segmentStart + 4) <= levelPoints.length)) {
                    segmentStart += 2;
                    segmentLow = levelPoints[segmentStart - 2];
                    segmentEnd = levelPoints[segmentStart];
                    segmentR = segmentEnd - segmentLow;
                    if (segmentR < 1)
                        segmentR = 1;
                    if (levelValues != null && levelValues.length >= (segmentStart + 2)) {
                        // the level values blend the knot scales towards white
                        scale1 = (levelPoints[segmentStart - 1]
                            * (1024 - levelValues[segmentStart - 1])) >> 10;
                        // For example, a level value of 512 halves the knot scale and adds an
                        // offset of 127.
                        offset1 = (255 * levelValues[segmentStart - 1]) >> 10;
                        scale2 = (levelPoints[segmentStart + 1]
                            * (1024 - levelValues[segmentStart + 1])) >> 10;
                        offset2 = (255 * levelValues[segmentStart + 1]) >> 10;
                    } else {
                        // knot values above 1024 blend the color towards white
                        scale1 = levelPoints[segmentStart - 1];
                        if (scale1 <= 1024) {
                            offset1 = 0;
                        } else {
                            // For example, a knot scale of 2048 gives offset 255 - 127 = 128 and
                            // scale 512, so a channel c becomes c / 2 + 128, giving black 128 and
                            // white 255.
                            offset1 = 255 - (255 * 1024) / scale1;
                            scale1 = (1024 * 1024) / scale1;
                        }
                        scale2 = levelPoints[segmentStart + 1];
                        if (scale2 <= 1024) {
                            offset2 = 0;
                        } else {
                            offset2 = 255 - (255 * 1024) / scale2;
                            scale2 = (1024 * 1024) / scale2;
                        }
                    }
                }
                // Past the last knot, or before the first, x - segmentLow falls outside
                // 0..segmentR and the nearest segment's line is extended.
                offsets[x] = interpolate(offset1, offset2, segmentR, x - segmentLow);
                scales[x] = interpolate(scale1, scale2, segmentR, x - segmentLow);
            }
        }

        private static final int interpolate(int v1, int v2, int r, int x) {
            // This is linear interpolation with rounding, and r is at least 1. For example, v1 0,
            // v2 100, r 3 and x 1 give (0 + 100 + 1) / 3 = 33.
            return ((v1 * (r - x)) + (v2 * x) + (r / 2)) / r;
        }
    }

    /*
    * A brush for creating round area fill effects
    */
    private static class RadialLightingBrush extends LightingBrush {
        RadialLightingBrush(DrawBMP b, int[] levelPoints, int[] levelValues, int brushColor,
            int circleCenterX, int circleCenterY, int radiusX, int radiusY) {
            super(b, levelPoints, levelValues, brushColor, 0, 1.0, circleCenterX,
                circleCenterY);
            // This replaces the angle-based slopes set by the super constructor.
            setRadii(radiusX, radiusY);
        }

        // slopeX and slopeY hold the scale factors of the radii in this brush
        private void setRadii(int radiusX, int radiusY) {
            // radii must be positive numbers
            slopeX = (int)Math.round(255.0 * (1 << 12) / radiusX);
            slopeY = (int)Math.round(255.0 * (1 << 12) / radiusY);
        }

        // get the color at coordinate (x, y)
        int colorAt(int x, int y) {
            // dx reaches 255 at one radius from the center. For example, with radiusX 40, slopeX
            // is 26112, and x - centerX = 40 gives 1044480 >> 12 = 255.
            int dx = ((x - centerX) * slopeX) >> 12;
            int dy = ((y - centerY) * slopeY) >> 12;
            int xySquare = (dx * dx) + (dy * dy);
            // sqrt(64960) is about 254.9, which already rounds to 255. The shortcut also holds the
            // shade at 255 outside the ellipse, so the index never goes past the 256-entry tables.
            if (xySquare >= 64960)
                return shadeAt(x, y, 255);
            else {
                return shadeAt(x, y, (int)Math.round(Math.sqrt((double)xySquare)));
            }
        }
    }

    /*
    * A brush for creating various metallic textures
    */
    private static class MetalTextureBrush extends ColorBrush {
        private final static int WINDOW_SIZE = 100;
        private DrawBMP b;
        private int brushColor;
        private int s;
        private int[] window;
        private int prevAdjust;
        private int prevCurrX;
        private int prevCurrY;

        MetalTextureBrush(DrawBMP b, int brushColor, int s) {
            this.b = b;
            this.brushColor = brushColor;
            this.s = s;
            window = new int[WINDOW_SIZE];
            // No real row matches this y, so the first call always rebuilds the window from
            // scratch.
            prevCurrX = Integer.MIN_VALUE + 1;
            prevCurrY = Integer.MIN_VALUE + 1;
            prevAdjust = 0;
        }

        private int hash(int n) {
            n = ~n + (n << 15);
            n = n ^ (n >>> 12);
            n = n + (n << 2);
            n = n ^ (n >>> 4);
            n = n * 2057;
            n = n ^ (n >>> 16);
            return n;
        }

        private int blendTexture(int sourceColor, int value) {
            // A fully transparent source stays fully transparent, with no texture added.
            if ((sourceColor & 0xff000000) == 0xff000000)
                return 0xff000000;
            return (sourceColor & 0xff000000) | ChartUtils.clamp(0, (sourceColor & 0x00ff0000) + (value
                << 16), 0x00ff0000) | ChartUtils.clamp(0, (sourceColor & 0x0000ff00) + (value << 8),
                0x0000ff00) | ChartUtils.clamp(0, (sourceColor & 0x000000ff) + value, 0x000000ff);
        }

        int colorAt(int x, int y) {
            // the following code maintains a rolling window of the hashed values of
            // the WINDOW_SIZE points of the row ending at the current point, stored
            // cyclically in window. prevAdjust is the total of the values in the window.

            int hashAdjust;
            int cx;
            // Keys within a row stay distinct only for x below 65536.
            int key = (y << 16) + x;
            // x must be non-negative, since a negative x gives a negative window slot.
            int pos = x % WINDOW_SIZE;

            if (y == prevCurrY) {
                // We are in the same row as previous point, so we update the window
                // of the previous point.
                int delta = x - prevCurrX;
                if (delta == 1) {
                    // The common, normal case : we just move to the next point.
                    hashAdjust = hash(key);
                    // The slot of x held point x - WINDOW_SIZE, which has just left the window.
                    prevAdjust -= window[pos];
                    window[pos] = hashAdjust & 0x0000ffff;
                    prevAdjust += window[pos];
                } else if (delta == -1) {
                    // moving one point backward: the previous point leaves the window,
                    // and the point WINDOW_SIZE - 1 before the current one enters it
                    cx = prevCurrX % WINDOW_SIZE;
                    // Point x + 1 and point x - WINDOW_SIZE + 1 share the slot prevCurrX %
                    // WINDOW_SIZE.
                    hashAdjust = hash(key - WINDOW_SIZE + 1);
                    prevAdjust -= window[cx];
                    window[cx] = hashAdjust & 0x0000ffff;
                    prevAdjust += window[cx];
                } else if ((delta > 1) && (delta < (WINDOW_SIZE / 2))) {
                    // moving forward: replace the values of the points that left the
                    // window with those of the points that entered it
                    cx = prevCurrX % WINDOW_SIZE;
                    // The loop refills delta slots, which is fewer than half the window. Beyond
                    // that, a full rebuild costs about the same.
                    while (pos != cx) {
                        prevAdjust -= window[pos];
                        hashAdjust = hash(key--);
                        window[pos] = hashAdjust & 0x0000ffff;
                        prevAdjust += window[pos];
                        --pos;
                        if (pos < 0)
                            pos = WINDOW_SIZE - 1;
                    }
                } else if ((delta < -1) && (delta > (-WINDOW_SIZE / 2))) {
                    // moving backward, substracting the near-far points, and adding the
                    // far-near points.
                    cx = prevCurrX % WINDOW_SIZE;
                    key = key - WINDOW_SIZE;
                    do {
                        ++pos;
                        if (pos >= WINDOW_SIZE)
                            pos = 0;
                        prevAdjust -= window[pos];
                        hashAdjust = hash(key++);
                        window[pos] = hashAdjust & 0x0000ffff;
                        prevAdjust += window[pos];
                    } while (pos != cx);
                } else {
                    // Too long a distance. We will recompute from scratch by setting
                    // prevCurrY to one less than the current y, so that the other code
                    // will be triggered.
                    prevCurrY = y - 1;
                }
            }

            if (prevCurrY != y) {
                // calculate from scratch
                prevCurrY = y;
                // The rebuild fills all WINDOW_SIZE slots with points x - 99 through x, walking
                // back from the slot of x.
                cx = pos;
                prevAdjust = 0;
                do {
                    hashAdjust = hash(key--);
                    window[pos] = hashAdjust & 0x0000ffff;
                    prevAdjust += window[pos];
                    --pos;
                    if (pos < 0)
                        pos = WINDOW_SIZE - 1;
                } while (pos != cx);
            }
            prevCurrX = x;
            // The window sum minus its midpoint 32768 * 100 is scaled by s / 2^20. For example, s
            // 10 and a sum 209715 above the midpoint give 2097150 >> 20 = 1. The product stays
            // within int only while |s| is below about 650.
            return blendTexture(b.paintPixel(brushColor, x, y), ((prevAdjust -
                (32768 * WINDOW_SIZE)) * s) >> 20);
        }

        /**
         * Only the first pixel goes through colorAt. The rest advance the window one point at a
         * time, as in the delta == 1 case.
         */
        void fillRow(DrawBMP b, int x1, int x2, int y, int[] pixels, int start) {
            // We first do the first pixel using a normal function. This will do
            // the more complex initialization
            if (x2 > x1)
                pixels[start++] = colorAt(x1++, y);
            if (x1 >= x2)
                return;

            // Now we use a simple algorithm for the other pixels. First, we fill up the
            // pixels based on the brush of the brush color, or the plain color if it
            // has none
            ColorBrush brush = this.b.getBrush(brushColor);
            if (brush == null) {
                if ((brushColor & 0xff000000) == 0xff000000)
                    brushColor = 0xff000000;
                Arrays.fill(pixels, start, start + x2 - x1, brushColor);
                return;
            } else
                brush.fillRow(b, x1, x2, y, pixels, start);

            // The slot and key pick up where the first pixel's colorAt left them.
            int pos = x1 % WINDOW_SIZE;
            int key = (y << 16) + x1;

            // go through every part of the neighbourhood, updating the total as we go
            // along the way
            for (; x1 < x2; ++x1) {
                prevAdjust -= window[pos];
                int hashAdjust = hash(key++);
                window[pos] = hashAdjust & 0x0000ffff;
                prevAdjust += window[pos];
                ++pos;
                if (pos >= WINDOW_SIZE)
                    pos = 0;
                pixels[start] = blendTexture(pixels[start], ((prevAdjust - (32768 * WINDOW_SIZE))
                    * s) >> 20);
                ++start;
            }
        }
    }

    /*
    * A brush that paints pixels with 1 of the 2 colors based on the region or zone
    * the pixel is in.
    */
    private static class ZoneBrush extends ColorBrush {
        private boolean inverted;
        private int threshold;
        private int belowColor;
        private int aboveColor;

        ZoneBrush(boolean inverted, int threshold, int belowColor, int aboveColor) {
            this.inverted = inverted;
            this.threshold = threshold;
            this.belowColor = belowColor;
            this.aboveColor = aboveColor;
        }

        int colorAt(int x, int y) {
            // A coordinate at or below the threshold gets aboveColor. inverted compares y instead
            // of x.
            if (threshold >= (inverted ? y : x)) return aboveColor;
            else return belowColor;
        }
    }

    private static abstract class AAEdge implements Comparable {
        AAEdge() {}

        class Point implements Comparable {
            double x;
            double weight;
            double x1;
            double x2;

            Point(double x, double weight, double x1, double x2) {
                this.x = x;
                this.weight = weight;
                this.x1 = x1;
                this.x2 = x2;
            }

            /**
             * Crossing points on a row sort by x.
             */
            public int compareTo(Object o) {
                Point p = (Point)o;
                return (x < p.x) ? -1 : ((x > p.x) ? 1 : 0);
            }
        }

        /**
         * Edges sort by their top row, which supports scanning rows from the top.
         */
        public int compareTo(Object o) {
            AAEdge e = (AAEdge)o;
            double y1 = minY();
            double y2 = e.minY();
            return (y1 < y2) ? -1 : ((y1 > y2) ? 1 : 0);
        }

        abstract double minY();          // the minimum y
        abstract double endKey();        // the maximum y
        abstract boolean covers(int y);  // whether the shape can intersect y
        abstract Point pointAt(int y);   // find for the intersection point info at y
        abstract void draw(DrawBMP b);  // draw the boundary lines of the edge
    }

    private static class AALineEdge extends AAEdge {
        private int color;
        private double x1;
        private double y1;
        private double x2;
        private double y2;
        private double minX;   // x1 and x2 with x1 < x2
        private double maxX;
        private double minY;   // y1 and y2 wiwth y1 < y2
        private double maxY;
        private double invNorm;
        private double slope;       // dx / dy
        private double intercept;   // x at y = 0 (y1 for a horizontal line)

        AALineEdge(double x1, double y1, double x2, double y2, int color, boolean exact) {
            this.color = color;
            this.x1 = x1;
            this.x2 = x2;
            this.y1 = y1;
            this.y2 = y2;
            // The fields keep the unrounded coordinates for draw. Only the fill geometry below
            // uses the rounded ones.
            if (!exact) {
                // round the coordinates to 0.001
                x1 = ChartUtils.quantize(x1, 0.001);
                y1 = ChartUtils.quantize(y1, 0.001);
                x2 = ChartUtils.quantize(x2, 0.001);
                y2 = ChartUtils.quantize(y2, 0.001);
                // make nearly horizontal or vertical lines exactly so
                if (Math.abs(y2 - y1) <= 0.001)
                    y2 = y1;
                if (Math.abs(x2 - x1) <= 0.001)
                    x2 = x1;
            }

            minX = Math.min(x1, x2);
            maxX = Math.max(x1, x2);
            minY = Math.min(y1, y2);
            maxY = Math.max(y1, y2);
            if (y1 == y2) {
                // horizontal line
                invNorm = 0;
                intercept = y1;
            } else {
                slope = ((x1 - x2) / (y1 - y2));
                intercept = x1 - slope * y1;
                // invNorm is |dy| / length. For example, a vertical line gives 1 and a 45-degree
                // line gives about 0.707.
                invNorm = 1.0 / Math.sqrt(1.0 + slope * slope);
            }
        }

        double minY() { return minY; }

        double endKey() { return maxY; }

        /**
         * The range is half-open, so a horizontal edge covers no row, and a vertex shared by two
         * edges is counted once.
         */
        boolean covers(int y) { return (minY <= y) && (maxY > y); }

        Point pointAt(int y) {
            if (invNorm <= 0)
                // horizontal line, the slope is undefined, weight will be 0.
                return new Point(intercept, invNorm, minX, maxX);
            else
                // round the result to 0.001 so that it matches the coordinates of
                // the horizontal and vertical lines
                return new Point(ChartUtils.quantize(slope * y + intercept, 0.001),
                    invNorm, minX, maxX);
        }

        void draw(DrawBMP b) { drawLine(b, x1, y1, x2, y2, color); }
    }

    private static class AAEllipseEdge extends AAEdge {
        private int color;
        private int centerX;
        private int centerY;
        private int radiusX;
        private int radiusY;
        private boolean reversed;
        private double minY;
        private double maxY;
        private double x1;
        private double x2;
        private boolean ascending;
        private int radiusXSq;
        private double ratio;
        private double ratioSq;

        AAEllipseEdge() { }

        AAEllipseEdge(int centerX, int centerY, int radiusX, int radiusY, double x1,
            double y1, double x2, double y2, int color, boolean inverse) {
            init(centerX, centerY, radiusX, radiusY, x1, y1, x2, y2, color, inverse);
        }

        // inverted reverses the order in which the arc is drawn
        AAEdge init(int centerX, int centerY, int radiusX, int radiusY, double x1, double y1,
            double x2, double y2, int color, boolean inverted) {
            this.color = color;
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
            // ratio is radiusX² / radiusY², so x² = radiusXSq - (y - centerY)² * ratio follows
            // from the ellipse equation. A zero radiusY gets a huge ratio, so every row except the
            // center row falls outside the ellipse.
            radiusXSq = radiusX * radiusX;

            // used in calculating the x position in the ellipse from y
            if (radiusY != 0)
                ratio = (double)radiusXSq / (radiusY * radiusY);
            else
                ratio = 1e100;
            ratioSq = ratio * ratio;

            // The offsets are relative to the center. Negative x offsets put the arc on the left
            // half. A top-to-bottom arc through x = 0 is treated as left-side too.
            reversed = (x1 < 0) || (x2 < 0) || ((x1 == 0) && (x2 == 0) && (y2 > y1));
            // y offsets point upward, so a larger y1 gives a smaller pixel y.
            this.maxY = centerY - y1;
            this.x1 = centerX + x1;
            this.minY = centerY - y2;
            this.x2 = centerX + x2;
            // ascending selects the tracing direction in draw. When it is set, the arc runs from
            // (x1, maxY) down to (x2, minY). inverted flips this direction without changing the
            // stored ends.
            ascending = (maxY >= minY);
            if (!ascending) {
                // store the end points in ascending y order
                double t = minY;
                minY = maxY;
                maxY = t;
                t = this.x1;
                this.x1 = this.x2;
                this.x2 = t;
            }
            if (inverted)
                ascending = !ascending;
            return this;
        }

        double minY() { return minY; }

        double endKey() { return maxY; }

        boolean covers(int y) { return (minY <= y) && (maxY > y);  }

        Point pointAt(int y) {
            // At or above the top end point, the stored end x is used with full weight. After the
            // swap in init, x2 always belongs to minY.
            if (y <= minY())
                return new Point(x2, 1.0, centerX - radiusX, centerX + radiusX);
            else {
                int ydiff = (y - centerY) * (y - centerY);
                double d = radiusXSq - ydiff * ratio;
                double x = Math.sqrt(d);
                // The weight is the line weight invNorm = 1 / sqrt(1 + slope * slope), applied to
                // the ellipse. Here the slope dx/dy is -(y - centerY) * ratio / x, which reduces
                // to sqrt(d / (d + ydiff * ratioSq)).
                double weight = Math.sqrt(d / (d + ydiff * ratioSq));
                if (reversed)
                    return new Point(centerX - x, weight, centerX - radiusX, centerX);
                else
                    return new Point(centerX + x, weight, centerX, centerX + radiusX);
            }
        }

        // Draw a line as two segments through an extra point, whose y lies at the
        // given fraction between the end points.
        private void drawSplit(DrawBMP b, double x1, double y1, double x2, double y2, int color,
        double dist) {
            double xm = (x1 + x2) * 0.5;
            // With dist 0.667, y1 10 and y2 11 give ym = 10.333, so the extra point sits a third
            // of the way from the first end. x is always the midpoint.
            double ym = y1 * dist + y2 * (1.0 - dist);
            drawLine(b, x1, y1, xm, ym, color);
            drawLine(b, xm, ym, x2, y2, color);
        }

        void draw(DrawBMP b) {
            // A top byte of 0xff is fully transparent, so a fully transparent black outline is
            // skipped.
            if (color == 0xff000000)
                return;
            else if (ascending) {
                // the most extreme points of the arc are y = centerY +/- radiusY. A
                // segment touching them is drawn through an extra point
                double y = maxY;
                double x = x1;
                // imin is the largest integer row strictly below maxY. For example, maxY 10 gives
                // 9, and maxY 10.3 gives 10.
                int imin = (int)Math.ceil(maxY - 1);
                for (int i = imin; i > minY; --i) {
                    double d = radiusXSq - (i - centerY) * (i - centerY) * ratio;
                    double xi = (reversed ? (centerX - Math.sqrt(d)) : (centerX + Math.sqrt(d)));
                    // The tangent is horizontal at the top and bottom of the ellipse, so a single
                    // chord there would cut well inside the curve. The extra point pulls the
                    // segment outward.
                    if (y == centerY + radiusY)
                        drawSplit(b, x, y, xi, i, color, 0.667);
                    else
                        drawLine(b, x, y, xi, i, color);
                    y = i;
                    x = xi;
                }
                // for the last piece, if we touch with minY, we will need to do
                // separation too...
                if (minY == centerY - radiusY)
                    drawSplit(b, x, y, x2, minY, color, 0.333);
                else
                    drawLine(b, x, y, x2, minY, color);

            } else {
                double y = minY;
                double x = x2;
                // imax is the smallest integer row strictly above minY. For example, minY 4 gives
                // 5, and minY 4.3 gives 5.
                int imax = (int)Math.floor(minY + 1);
                for (int i = imax; i < maxY; ++i) {
                    double d = radiusXSq - (i - centerY) * (i - centerY) * ratio;
                    double xi = (reversed ? (centerX - Math.sqrt(d)) : (centerX + Math.sqrt(d)));
                    if (y == centerY - radiusY)
                        drawSplit(b, x, y, xi, i, color, 0.667);
                    else
                        drawLine(b, x, y, xi, i, color);
                    y = i;
                    x = xi;
                }
                if (maxY == centerY + radiusY)
                    drawSplit(b, x, y, x1, maxY, color, 0.333);
                else
                    drawLine(b, x, y, x1, maxY, color);
            }
        }
    }

    // a shape made of line and elliptic edges
    static class AAShape {
        private ArrayList edges;

        AAShape() {
            edges = new ArrayList();
        }

        // remove all edges
        void clear() {
            edges.clear();
        }

        void addLine(double x1, double y1, double x2, double y2, int color, boolean exact) {
            edges.add(new AALineEdge(x1, y1, x2, y2, color, exact));
        }

        // add an ellipse with the given dimensions and offsets
        void addEllipse(double ox, double oy, int radiusX, int radiusY, double x1, double y1,
        double x2, double y2, int color) {
            int centerX = (int)ChartUtils.roundValue(ox);
            int centerY = (int)ChartUtils.roundValue(oy);
            edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1,
                x2, y2, color, false));
        }

        // add an arc with the given dimensions and angles.
        void addArc(double ox, double oy, int radiusX, int radiusY, double p1, double p2,
        double x1, double y1, double x2, double y2, int color, boolean inverted) {
            int centerX = (int)ChartUtils.roundValue(ox);
            int centerY = (int)ChartUtils.roundValue(oy);
            addArcEdges(edges, centerX, centerY, radiusX, radiusY, p1, p2, x1, y1, x2, y2,
                color, inverted);
        }

        private void addArcEdges(ArrayList edges, int centerX, int centerY, int radiusX,
        int radiusY, double p1, double p2, double x1, double y1, double x2, double y2,
        int color, boolean inverted) {
            // Arcs are split at the points (0, ±radiusY), which sit at angles 180 and 0/360. Each
            // edge then lies on one side of the vertical axis and meets each row at most once.
            if (p1 <= p2) {
                // the angles are in order
                if ((p2 <= 180) || (p1 >= 180))
                    // one segment
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1,
                        y1, x2, y2, color, inverted));
                else {
                    // two segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1,
                        y1, 0, -radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0,
                        -radiusY, x2, y2, color, inverted));
                }
            } else {
                // the angles out of order
                if (p1 < 180) {
                    // three segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1,
                        0, -radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0,
                        -radiusY, 0, radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0,
                        radiusY, x2, y2, color, inverted));
                } else if (p2 > 180) {
                    // three segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1, 0,
                        radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0, radiusY,
                        0, -radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0, -radiusY,
                        x2, y2, color, inverted));
                } else if (p2 > 0) {
                    // two segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1, 0,
                        radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0, radiusY,
                        x2, y2, color, inverted));
                } else {
                    // one segment
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1, 0,
                        radiusY, color, inverted));
                }
            }
        }

        void draw(DrawBMP b, int mode, boolean aggregate, boolean fill) {
            // The edges are copied into an array and passed on with their count.
            AAEdge[] e = new AAEdge[edges.size()];
            for (int i = 0; i < e.length; ++i)
                e[i] = (AAEdge)(edges.get(i));
            fillEdges(b, e, e.length, mode, aggregate, fill);
        }
    }

    // palette class for creating or supporting a custom palette
    interface Quantizer {
        int[] palette();
        int colorCount();
        int nearestIndex(int red, int green, int blue);
        int colorAt(int index);
    }

    // holds a palette, the palette indexes of an image and the transparent color index
    private static class PaletteImage {
        int[] palette;
        int paletteSize;
        byte[] indices;
        int transparentIndex;

        PaletteImage() {}
    }

    // a simple class for adding colors to a palette list
    private static class PaletteBuilder {
        private int[] palette;      // the palette being created
        private int size;           // the number of colors in the palette
        private int[] hashTable;    // a temporary structure used in building color palette
        private int zeroIndex;      // the palette index for "black"

        PaletteBuilder(int[] palette) {
            // The table has 4096 start slots plus 256 overflow slots. At most 256 colors are ever
            // stored, so a probe that starts at slot 4095 finds an empty slot by 4351, the last
            // index, and never runs off the end.
            hashTable = new int[4352];
            this.palette = palette;
            zeroIndex = -1;
        }

        // gets the number of colors in the color palette
        int getSize() {
            return size;
        }

        // gets the index in the palette corresponding to the color. Adds it to the palette
        // if it is not there yet. If there is no room in the palette, returns the number
        // of colors in the palette.
        int indexOf(int color) {
            int rgb;
            // Black is kept out of the hash table because a table entry of 0 marks an empty slot.
            // Any other color stores a non-zero rgb, so its entry is never 0, even at palette
            // index 0.
            if ((rgb = color & 0x00ffffff) == 0) {
                // This is a special case to speed up handling of black (or transparent
                // black).
                if (zeroIndex < 0) {
                    // Black does not yet exist in the color palette. Add it to the end.
                    if (size >= 256) return size;  // No more space in color palette
                    zeroIndex = size;
                    palette[size++] = 0;
                }

                return zeroIndex;
            }

            // Use a hash table to see if a color already exists. If it does, use that
            // entry, otherwise append it to the palette if there is room.
            //
            // We use open-addressing scheme (linear probing).
            int pos;
            // The start slot folds the high bits into the low 12. For example, rgb 0x123456 gives
            // (0x123 + 0x123456) & 0xfff = 0x579.
            for (pos = ((rgb >> 12) + rgb) & 0xfff; hashTable[pos] != 0; ++pos) {
                if ((hashTable[pos] & 0xffffff) == rgb)
                    return (hashTable[pos] >> 24) & 0xff;
            }

            if (size >= 256) return size;  // No more space in color palette

            int n = size;
            // The palette index goes in the top byte and the rgb in the low 24 bits. A lookup
            // compares only the rgb and reads the index back from the top byte.
            hashTable[pos] = (n << 24) | rgb;
            // The alpha byte is dropped, so colors that differ only in alpha share one palette
            // entry. A caller must check for a return value of 256, which means the palette is
            // full.
            palette[size++] = rgb;
            return n;
        }
    }

    /*
    * A paint stroke painting a run of pixels across each point of a line
    */
    private static class LineStroke {
        private int before;
        private int after;
        private boolean vertical;

        LineStroke(int before, int after, boolean vertical) {
            this.before = before;
            this.after = after;
            this.vertical = vertical;
        }

        void draw(DrawBMP b, int az, int l, int col) {
            // The brush is sampled once at the line point, so the whole run gets one color.
            int n = vertical ? b.paintPixel(col, l, az) : b.paintPixel(col, az, l);
            for (int r = -before; r <= after; ++r) {
                if (vertical)
                    b.setPixel(l + r, az, n);
                else
                    b.setPixel(az, l + r, n);
            }
        }
    }

    private static class AALineStroke {
        private int before;
        private int after;
        private boolean vertical;
        private double slope;

        AALineStroke(int before, int after, boolean vertical, double slopeX) {
            this.before = before;
            this.after = after;
            this.vertical = vertical;
            this.slope = slopeX;
        }

        void draw(DrawBMP b, int az, int l, int col, double weight, boolean gamma) {
            int n = vertical ? b.paintPixel(col, l, az) : b.paintPixel(col, az, l);

            int m = l - before;
            int q = l + after;
            if (m != q) {
                int r = ((slope * weight) >= 0) ? 1 : -1;
                blendCoverage(b, az, m, weight, n, r, gamma);
                blendCoverage(b, az, q, weight, n, -r, gamma);
                for (int z = m + 1; z < q; ++z)
                    blendPixel(b, az, z, n, gamma);
            } else
                blendCoverage(b, az, m, weight, n, 0, gamma);

            // The pixels just outside the run are blended by slope ± weight, which softens the
            // edges.
            blendCoverage(b, az, m - 1, slope + weight, n, 0, gamma);
            blendCoverage(b, az, q + 1, slope - weight, n, 0, gamma);
        }

        private void blendPixel(DrawBMP b, int az, int l, int col, boolean gamma) {
            // The gamma step maps the alpha byte a to 16 * sqrt(a). For example, 0 stays 0, 64
            // becomes 128, and 255 stays 255, which raises partial transparency.
            if (gamma)
                col = (((int)(16.0 * Math.sqrt((col >> 24) & 0xff))) << 24) | (col & 0x00ffffff);
            if (vertical)
                b.setPixel(l, az, col);
            else
                b.setPixel(az, l, col);
        }

        // the error function how blur or how much a point belongs to a pixel
        private static final double[] coverageTable = { 1.00, 0.9375, 0.8750,
        0.8125, 0.75, 0.6875, 0.625, 0.5625, 0.5, 0.4375, 0.3750, 0.3125, 0.25, 0.1875,
        0.1250, 0.0625 };

        private void blendCoverage(DrawBMP b, int az, int l, double weight, int col,
        int r, boolean gamma) {
            // The table index is round(|weight| * 16). A weight of about 0.97 or more draws
            // nothing. For example, a weight of 0.25 gives index 4, or coverage 0.75.
            int n = (int)ChartUtils.roundValue(Math.abs(weight) * 16);
            if ((n >= 0) && (n < coverageTable.length)) {
                double alpha = coverageTable[n];
                if (r != 0) {
                    n += 16;
                    double m = (n >= coverageTable.length) ? 0 : coverageTable[n];
                    if (r > 0)
                        alpha += m;
                    else
                        alpha = 1.0 - m;
                }
                // An opaque color (a = 0) at coverage 0.75 gives q = 63. A q of 255 is fully
                // transparent and is skipped.
                int q = (int)(255.0 - (255 - ((col >> 24) & 0xff)) * alpha);
                if (q < 255)
                    blendPixel(b, az, l, (q << 24) | (col & 0x00ffffff), gamma);
            }
        }
    }
}

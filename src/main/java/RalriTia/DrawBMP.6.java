package RalriTia;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

class DrawBMP {
    
    interface Quantizer {
        int[] palette();
        int colorCount();
        int nearestIndex(int red, int green, int blue);
        int colorAt(int index);
    }

    // Stores an image in palette mode
    private static class PaletteImage {
        int[] palette;                  // The palette
        int paletteSize;                // The number of entries in the palette
        byte[] indices;                 // The indices for each pixel
        /**
         * An index outside 0..255 means no transparent color; the dither methods and PNG writer
         * test for that range.
         */
        int transparentIndex;           // The palette index assigned to the transparent color
    }

    private DrawBMP parent;

    AAShape aaShape;

    private ColorBrush[] brushes = new ColorBrush[1000]; // The brushes defined in this DrawArea.
    private int brushCount = 0; // The number of brushes defined in this DrawArea.
    
    HashMap cache = new HashMap(); // Objects cached with the DrawArea.

    private double offsetY;

    int width; // The width of the DrawArea in pixels.

    int height; // The height of the DrawArea in pixels

    int[] pixels; // The pixels, stored row by row.

    private int clipMinX; // The leftmost coordinate of the clipping rectangle

    private int clipMinY; // The top coordinate of the clipping rectangle

    private int clipMaxX; // The rightmost coordinate of the clipping rectangle

    private int clipMaxY; // The bottom coordinate of the clipping rectangle

    private boolean antiAlias;

    private int background; // The background color

    private boolean forceTrueColor; // Forces the PNG output to be written with an alpha channel.

    private int lineWidth; // Palette mode: 1 - always use a palette; 2 - never use a palette; otherwise
                           // use a palette only if no alpha channel is needed.

    private int ditherMode; // bitmap dither mode: 0 - none; 1 - ordered 2 - floyd-steinberg

    private static class TransformedPoint {
        // Constructor
        TransformedPoint() {
        }

        // The x and y coordinate of the point.
        double pointX;

        double pointY;

        // Scale information
        double scaleX;

        double scaleY;
    }

    private static abstract class XYTransform {
        // Constructor
        XYTransform() {
        }

        // Transform a point
        abstract TransformedPoint transform(int x, int y);

        // An object to store the transformation result.
        TransformedPoint result = new TransformedPoint();
    }

    private static class SrcPixelContribution {
        SrcPixelContribution() {
        }

        // The index of the source pixel
        int index;

        // The weight of the source pixel
        double weight;
    }

    /**
     * Maps a pixel through an integer affine matrix with 12 fractional bits. The arithmetic shift
     * floors, so -0.25 (stored as -1024) becomes -1, not 0.
     */
    private static class TransformedBrush extends ColorBrush {
        // Constructor
        TransformedBrush(DrawBMP bmp, int colorIndex, int m00, int m01, int m02, int m10, int m11, int m12) {
            // Save the color index and the transform matrix in fixed point with 12 fractional bits.
            this.bmp = bmp;
            this.colorIndex = colorIndex;
            this.m00 = m00;
            this.m01 = m01;
            this.m02 = m02;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
        }

        // Get the color of the given x y coordinate
        int colorAt(int x, int y) {
            // Use fixed point arithmetic with 12 fractional bits
            return bmp.paintPixel(colorIndex, (m00 * x + m01 * y + m02) >> 12, (m10 * x + m11 * y + m12) >> 12);
        }

        // The DrawArea this brush is attached to
        private DrawBMP bmp;

        // The color index
        private int colorIndex;

        // The transform matrix
        private int m00;

        private int m01;

        private int m02;

        private int m10;

        private int m11;

        private int m12;
    };

    private static abstract class AAEdge implements Comparable {
        AAEdge() {
        }

        // Sorts edges by their minimum y value
        public int compareTo(Object _e) {
            AAEdge e = (AAEdge)_e; // class AAEdge
            double key1 = minY();
            double key2 = e.minY();
            if (key1 < key2)
                return -1;
            else if (key1 > key2)
                return 1;
            else
                return 0; // Same key - equal
        }

        // Minimum Y value of this edge, used for sorting
        abstract double minY();

        // The end key of this edge
        abstract double endKey();

        // Whether a scan line falls within the edge's scope
        abstract boolean covers(int y);

        // Get the intersect point for the given scan line
        abstract Point pointAt(int y);

        // Draw the edge
        abstract void draw(DrawBMP bmp);

        // The intersect point of this edge with a scan line
        class Point implements Comparable {
            Point(double x, double weight, double endX, double endY) {
                this.x = x;
                this.weight = weight;
                this.endX = endX;
                this.endY = endY;
            }

            // The x coordinate of the scan line intersect
            double x;

            double weight;

            double endX;

            double endY;

            // Sorts points by their x coordinate
            public int compareTo(Object _p) {
                Point p = (Point)_p; // class Point
                if (x < p.x)
                    return -1;
                else if (x > p.x)
                    return 1;
                else
                    return 0; // Same x - equal
            }
            
            /**
             * This lets a point, once sorted along a scan line, be traced back to the edge that
             * produced it.
             */
            final AAEdge owner = AAEdge.this;
        }
    }

    // Draws a line on the given DrawArea
    static void drawLine( DrawBMP bmp, double x1, double y1, double x2, double y2, int color) {
        bmp.drawSingleWidthLine(x1, y1, x2, y2, color);
    }

    // Fills the area bounded by the given edges on the given DrawArea
    static void fillEdges( DrawBMP bmp, AAEdge[] e, int y1, int y2, boolean isPolygon, boolean isWinding) {
        bmp.scanFill(e, y1, y2, isPolygon, isWinding);
    }

    private static abstract class Filter {
        abstract double weight(double x);

        /**
         * This is the radius outside which samples are not used. The Gaussian, sinc and cosine
         * window weights are not zero beyond it, so this radius alone bounds them.
         */
        abstract double support();
    }

    private static class BoxFilter extends Filter {
        double weight(double x) {
            // The half-open interval makes a point exactly between two pixels count for only one
            // of them.
            return (x >= -0.5 && x < 0.5) ? 1.0 : 0.0;
        }

        double support() {
            return 0.5;
        }
    }

    private static class TriangleFilter extends Filter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            return (x < 1.0) ? (1.0 - x) : 0.0;
        }

        double support() {
            return 1.0;
        }
    }

    private static class QuadraticFilter extends Filter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            if (x < 0.5) {
                // Both pieces meet at |x| = 0.5 with weight 0.5 (0.75 - 0.25 and 0.5 * 1).
                return 0.75 - x * x;
            }
            if (x < 1.5) {
                double t = x - 1.5;
                return 0.5 * t * t;
            }
            return 0.0;
        }

        double support() {
            return 1.5;
        }
    }

    private static class CubicFilter extends Filter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            if (x < 1.0) {
                // weight(0) is 2/3 and weight(1) is 1/6, so neighbouring pixels still contribute
                // at whole-pixel offsets.
                return (0.5 * x - 1.0) * x * x + 2.0 / 3.0;
            }
            if (x < 2.0) {
                double t = 2.0 - x;
                return t * t * t / 6.0;
            }
            return 0.0;
        }

        double support() {
            return 2.0;
        }
    }

    private static class HermiteFilter extends Filter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            if (x < 1.0) {
                return (2.0 * x - 3.0) * x * x + 1.0;
            }
            return 0.0;
        }

        double support() {
            return 1.0;
        }
    }

    private static class CatromFilter extends Filter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            if (x < 1.0) {
                // weight(0) = 1 and weight(1) = weight(2) = 0, so at whole-pixel offsets only the
                // pixel itself contributes.
                return 0.5 * (2.0 + x * x * (-5.0 + x * 3.0));
            }
            if (x < 2.0) {
                return 0.5 * (4.0 + x * (-8.0 + x * (5.0 - x)));
            }
            return 0.0;
        }

        double support() {
            return 2.0;
        }
    }

    private static class MitchellFilter extends Filter {
        double weight(double x) {
            double b = 0.05555555555555555;
            double c = 0.05555555555555555;
            if (x < 0.0) {
                x = -x;
            }
            if (x < 1.0) {
                return (1.1666666666666667 * x - 3.0 + 0.6666666666666666 + 0.3333333333333333) * x * x + 1.0
                    - 0.1111111111111111;
            }
            if (x < 2.0) {
                return ((-0.38888888888888884 * x + 1.9999999999999998) * x + -3.333333333333333) * x
                    + 0.4444444444444444 + 1.3333333333333333;
            }
            return 0.0;
        }

        double support() {
            return 2.0;
        }
    }

    private static class SincFilter extends Filter {
        double weight(double x) {
            // Returning 1 at zero avoids the 0/0 division, which would give NaN.
            if (0.0 == x)
                return 1.0;

            x *= Math.PI;
            return Math.sin(x) / x;
        }

        double support() {
            return 4.0;
        }
    }

    private static class LanczosFilter extends SincFilter {
        double weight(double x) {
            if (x < 0.0) {
                x = -x;
            }
            if (x < 3.0) {
                // This is a sinc windowed by a sinc three times as wide, and the weight is cut to
                // zero from |x| = 3 on.
                return super.weight(x) * super.weight(x / 3.0);
            }
            return 0.0;
        }

        double support() {
            return 3.0;
        }
    }

    private static class GaussianFilter extends Filter {
        double weight(double x) {
            double gaussian = Math.sqrt(2.0 / Math.PI);
            // At the 1.25 support edge the weight is about 0.035, against a peak of about 0.798.
            return gaussian * Math.exp(-2.0 * x * x);
        }

        double support() {
            return 1.25;
        }
    }

    private static class HanningFilter extends Filter {
        double weight(double x) {
            // The cosine formula repeats beyond |x| = 1 instead of falling to zero.
            return 0.5 + 0.5 * Math.cos(x * Math.PI);
        }

        double support() {
            return 1.0;
        }
    }

    private static class HammingFilter extends Filter {
        double weight(double x) {
            return 0.54 + 0.46 * Math.cos(x * Math.PI);
        }

        double support() {
            return 1.0;
        }
    }

    private static class BlackmanFilter extends Filter {
        double weight(double x) {
            x *= Math.PI;
            return 0.42 + 0.5 * Math.cos(x) + 0.08 * Math.cos(2.0 * x);
        }

        double support() {
            return 1.0;
        }
    }

    private static class DoubleARGB {
        double alpha;

        double red;

        double green;

        double blue;
    }

    // Maps the pixels to palette indices using ordered dithering
    private void orderedDither(Quantizer quantizer, int[] palette, byte[] indices, int transparentIndex) {
        // With a transparent index in 0..255, the background RGB marks transparent pixels.
        // Otherwise the key 0xff000000 keeps its top byte while every compared pixel is masked to
        // 24 bits, so no pixel ever matches.
        int transparentColor = ChartUtils.inRange(0, transparentIndex, 255) ? background & 0xffffff : 0xff000000;

        int[][] ditherPattern = {{15, -1, 11, -5}, {-8, 7, -13, 3}, {9, -7, 13, -3}, {-15, 1, -11, 5}};
        // Pattern values span -15..15. Scaling by 51/32 with truncating division gives offsets of
        // -23..23, e.g. 15 * 51 / 32 = 23.
        int scale = 51;
        for (int i = 0; i < 4; ++i)
            for (int j = 0; j < 4; ++j)
                ditherPattern[i][j] = ditherPattern[i][j] * scale / 32;

        for (int i = 0; i < height; ++i)
        {
            int lineOffset = i * width;
            int[] matrixRow = ditherPattern[i % ditherPattern.length];

            for (int j = 0; j < width; ++j)
            {
                int pixelOffset = lineOffset + j;
                int rgb = pixels[pixelOffset] & 0xffffff;
                if (rgb == transparentColor) {
                    indices[pixelOffset] = (byte)transparentIndex;
                }
                else {
                    int red = rgb >> 16;
                    int green = (rgb >> 8) & 0xff;
                    int blue = rgb & 0xff;
                    int offset = matrixRow[j % matrixRow.length];

                    int r = red + offset;
                    int g = green + offset;
                    int b = blue + offset;
                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;
                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;
                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;

                    // The byte cast keeps only the low 8 bits, so nearestIndex must return 0..255.
                    indices[pixelOffset] = (byte)quantizer.nearestIndex(r, g, b);
                }
            }
        }
    }

    // Maps the pixels to palette indices using Floyd-Steinberg error diffusion
    private void errorDiffusionDither(Quantizer quantizer, int[] palette, byte[] indices, int transparentIndex) {
        int transparentColor = ChartUtils.inRange(0, transparentIndex, 255) ? background & 0xffffff : 0xff000000;

        // Errors for the current row and the next row
        int[] redErr = new int[width];
        int[] greenErr = new int[width];
        int[] blueErr = new int[width];
        int[] nextRedErr = new int[width];
        int[] nextGreenErr = new int[width];
        int[] nextBlueErr = new int[width];
        Arrays.fill(nextRedErr, 0);
        Arrays.fill(nextGreenErr, 0);
        Arrays.fill(nextBlueErr, 0);

        for (int i = 0; i < height; ++i)
        {
            // Rotate the error arrays
            int[] temp = redErr;
            redErr = nextRedErr;
            nextRedErr = temp;
            temp = greenErr;
            greenErr = nextGreenErr;
            nextGreenErr = temp;
            temp = blueErr;
            blueErr = nextBlueErr;
            nextBlueErr = temp;
            Arrays.fill(nextRedErr, 0);
            Arrays.fill(nextGreenErr, 0);
            Arrays.fill(nextBlueErr, 0);

            int lineOffset = i * width;
            for (int j = 0; j < width; ++j)
            {
                int pixelOffset = lineOffset + j;
                int rgb = pixels[pixelOffset] & 0xffffff;
                if (rgb == transparentColor) {
                    indices[pixelOffset] = (byte)transparentIndex;
                }
                else {
                    int red = rgb >> 16;
                    int green = (rgb >> 8) & 0xff;
                    int blue = rgb & 0xff;

                    int r = red + redErr[j];
                    int g = green + greenErr[j];
                    int b = blue + blueErr[j];
                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;
                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;
                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;

                    indices[pixelOffset] = (byte)quantizer.nearestIndex(r, g, b);

                    int paletteColor = palette[indices[pixelOffset]];
                    int rErr = r - ((paletteColor >> 16) & 0xff);
                    int gErr = g - ((paletteColor >> 8) & 0xff);
                    int bErr = b - (paletteColor & 0xff);

                    //
                    // Distribute the error using the FS algorithm.
                    //
                    nextRedErr[j] += (5 * rErr + 8) >> 4;
                    nextGreenErr[j] += (5 * gErr + 8) >> 4;
                    nextBlueErr[j] += (5 * bErr + 8) >> 4;

                    int left = j - 1;
                    if (left >= 0) {
                        nextRedErr[left] += (3 * rErr + 8) >> 4;
                        nextGreenErr[left] += (3 * gErr + 8) >> 4;
                        nextBlueErr[left] += (3 * bErr + 8) >> 4;
                    }

                    int right = j + 1;
                    if (right < width) {
                        // The right neighbour's share goes into the current row's arrays because
                        // that pixel is read later in this same pass.
                        redErr[right] += (7 * rErr + 8) >> 4;
                        nextRedErr[right] += (rErr + 8) >> 4;
                        greenErr[right] += (7 * gErr + 8) >> 4;
                        nextGreenErr[right] += (gErr + 8) >> 4;
                        blueErr[right] += (7 * bErr + 8) >> 4;
                        nextBlueErr[right] += (bErr + 8) >> 4;
                    }
                }
            }
        }
    }

    // Fills the region bounded by the border color, starting from the given point
    private void boundaryFill(int x, int y, int color, int borderColor) {
        int lineOffset = y * width;

        int left = x;
        int current = pixels[lineOffset + left];
        // Precondition: (x, y) lies inside the clipping rectangle. A span ends at the border
        // color, at a pixel already equal to the fill color, or at the clip edge. ++left and
        // --right then step back onto the last filled column.
        while (left >= clipMinX && current != borderColor && current != color) {
            pixels[lineOffset + left] = applyColor(current, color, left, y);
            // The read is guarded so that a span reaching clipMinX never indexes the column before
            // it.
            if (--left >= clipMinX)
                current = pixels[lineOffset + left];
        }
        ++left;

        int right = x + 1;
        if (right <= clipMaxX)
            current = pixels[lineOffset + right];
        while (right <= clipMaxX && current != borderColor && current != color) {
            pixels[lineOffset + right] = applyColor(current, color, right, y);
            if (++right <= clipMaxX)
                current = pixels[lineOffset + right];
        }
        --right;

        // Each pixel on the adjacent row that is neither border nor fill color starts a recursive
        // fill. Pixels already equal to color are skipped by later iterations.
        if (y > clipMinY) {
            int rowOffset = (y - 1) * width;
            for (int i = left; i <= right; ++i) {
                int c = pixels[rowOffset + i];
                if (c != borderColor && c != color)
                    boundaryFill(i, y - 1, color, borderColor);
            }
        }

        if (y < clipMaxY) {
            int rowOffset = (y + 1) * width;
            for (int i = left; i <= right; ++i) {
                int c = pixels[rowOffset + i];
                if (c != borderColor && c != color)
                    boundaryFill(i, y + 1, color, borderColor);
            }
        }
    }

    // Replaces the connected region of the target color with the given color
    private void floodFill(int x, int y, int color, int targetColor) {
        // Precondition: color differs from targetColor, because otherwise filled pixels still
        // match and the recursion never ends. (x, y) must also lie inside the clipping rectangle.
        int lineOffset = y * width;

        int left = x;
        while (left >= clipMinX && pixels[lineOffset + left] == targetColor)
            pixels[lineOffset + left--] = color;
        ++left;

        int right = x + 1;
        while (right <= clipMaxX && pixels[lineOffset + right] == targetColor)
            pixels[lineOffset + right++] = color;
        --right;

        if (y > clipMinY) {
            int rowOffset = (y - 1) * width;
            for (int i = left; i <= right; ++i) {
                if (pixels[rowOffset + i] == targetColor)
                    floodFill(i, y - 1, color, targetColor);
            }
        }

        if (y < clipMaxY) {
            int rowOffset = (y + 1) * width;
            for (int i = left; i <= right; ++i) {
                if (pixels[rowOffset + i] == targetColor)
                    floodFill(i, y + 1, color, targetColor);
            }
        }
    }

    // Redraws the clipping region by sampling the image through the given transform. Points that
    // fall outside the image get the background color.
    private void transformImage(XYTransform transform, int bgColor, int filter, double blur) {
        int regionWidth = clipMaxX - clipMinX + 1;
        int regionHeight = clipMaxY - clipMinY + 1;
        if (regionWidth <= 0 || regionHeight <= 0)
            return;

        // Results are collected in a separate buffer so pixels stays unchanged until every point
        // has been sampled. The buffer starts as bgColor so points mapping outside the image keep
        // that color.
        int[] buffer = new int[regionWidth * regionHeight];
        Arrays.fill(buffer, bgColor);
        for (int y = clipMinY; y <= clipMaxY; ++y) {
            int lineOffset = (y - clipMinY) * regionWidth;
            for (int x = clipMinX; x <= clipMaxX; ++x) {
                TransformedPoint p = transform.transform(x, y);
                if (p.pointX >= 0.0 && p.pointX <= width - 1 && p.pointY >= 0.0 && p.pointY <= height - 1) {
                    // The filter widths never drop below 1.0, whatever blur and the point's scale
                    // are.
                    buffer[lineOffset + x - clipMinX] = sampleFiltered(p.pointX, p.pointY, filter,
                        Math.max(1.0, blur * p.scaleX), Math.max(1.0, blur * p.scaleY));
                }
            }
        }

        if (clipMinY != 0 || height - 1 != clipMaxY || clipMinX != 0 || width - 1 != clipMaxX) {
            // Copy the region back into the image
            for (int y = clipMinY; y <= clipMaxY; ++y) {
                int lineOffset = y * width;
                int bufferOffset = (y - clipMinY) * regionWidth;
                for (int x = clipMinX; x <= clipMaxX; ++x)
                    pixels[lineOffset + x] = buffer[bufferOffset + x - clipMinX];
            }
        }
        else
            pixels = buffer;
    }

    // Fills everything outside the given rectangle with the given color
    private void fillOutside(int left, int right, int top, int bottom, int color) {
        // left must be in 0..width and right in -1..width-1, since Arrays.fill rejects a range
        // whose end precedes its start. Rows top..bottom lose only their margins, and the loops
        // below fill whole rows above and below.
        for (int y = top; y <= bottom; ++y) {
            int lineOffset = y * width;
            Arrays.fill(pixels, lineOffset, lineOffset + left, color);
            Arrays.fill(pixels, lineOffset + right + 1, lineOffset + width, color);
        }
        for (int y = 0; y < top; ++y) {
            int lineOffset = y * width;
            Arrays.fill(pixels, lineOffset, lineOffset + width, color);
        }
        for (int y = bottom + 1; y < height; ++y) {
            int lineOffset = y * width;
            Arrays.fill(pixels, lineOffset, lineOffset + width, color);
        }
    }

    void setTransformedBrush(int b, int color, double m00, double m01, double m02, double m10, double m11, double m12) {
        // TransformedBrush shifts its products right by 12 bits, so the coefficients arrive
        // already scaled by 4096 and are only rounded here. A scale of 1.0 is 4096, so x = 10
        // gives 40960 >> 12 = 10.
        int m00f = (int)ChartUtils.round(m00);
        int m01f = (int)ChartUtils.round(m01);
        int m02f = (int)ChartUtils.round(m02);
        int m10f = (int)ChartUtils.round(m10);
        int m11f = (int)ChartUtils.round(m11);
        int m12f = (int)ChartUtils.round(m12);
        setBrush(b, new TransformedBrush(this, color, m00f, m01f, m02f, m10f, m11f, m12f));
    }

    // Draws the DrawArea as a GIF file
    void writeGif(OutputStream out) throws IOException {
        PaletteImage paImage = buildPalette(true);
        new GifWriter(out).write(paImage.indices, width, height, paImage.palette, paImage.paletteSize, antiAlias, 0,
            paImage.transparentIndex);
    }

    // Draws the DrawArea as a PNG file
    void writePng(OutputStream out) throws IOException {
        PngStreamWriter pngw = new PngStreamWriter(out);

        // Whether the image needs an alpha channel
        boolean can24 = background == -1 || forceTrueColor;

        // lineWidth 1 forces a palette and 2 forbids one. Any other value uses a palette only when
        // can24 is false. A null from buildPalette falls back to truecolor output.
        boolean usePalette = lineWidth == 1 || (lineWidth != 2 && !can24);

        if (usePalette)
        {
            PaletteImage paImage = buildPalette(lineWidth == 1);
            if (paImage != null)
            {
                int bitDepth = 8;
                // This picks the smallest PNG bit depth that holds every index: 10 colors need 4
                // bits, and 17 or more need 8.
                if (paImage.paletteSize <= 2) {
                    bitDepth = 1;
                } else if (paImage.paletteSize <= 4) {
                    bitDepth = 2;
                } else if (paImage.paletteSize <= 16) {
                    bitDepth = 4;
                }

                pngw.writeHeader(width, height, bitDepth /*bit depth*/, 3 /*palette mode*/, antiAlias);

                // The palette
                pngw.writePalette(paImage.palette, paImage.paletteSize);

                // The transparent color
                if (ChartUtils.inRange(0, paImage.transparentIndex, 255)) {
                    // The transparency array stops at the transparent entry. Earlier entries are
                    // opaque (255), that entry is 0, and PNG treats palette entries past the end
                    // of the array as opaque.
                    byte trans[] = new byte[paImage.transparentIndex + 1];
                    Arrays.fill(trans, (byte)255);
                    trans[paImage.transparentIndex] = 0;
                    pngw.writeTransparency(trans);
                }

                // The pixel array
                pngw.writeIndexedData(paImage.indices);

                // End of image
                pngw.finish();
            }
            else
                usePalette = false;
        }

        if (! usePalette)
        {
            // Color type 6 is RGB with alpha, and 2 is RGB without it.
            pngw.writeHeader(width, height, 8 /*bit depth*/, can24 ? 6 : 2, antiAlias);

            if (hasBackground()) {
                pngw.writeBackground(background);
            }

            pngw.writeRgbData(pixels);
            pngw.finish();
        }
    }

    // Draws the DrawArea as a JPG file
    void writeJpeg(OutputStream out, int quality) throws IOException {
        // Quality is clamped to 0..100 and mapped to 0..1, so 75 becomes 0.75.
        float normalizedQuality = ChartUtils.clamp(0,quality, 100) / 100F;
        // The masks use only the low 24 bits, so the alpha byte of each pixel is not encoded.
        WritableRaster rast = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
            width, height, width, new int[]{ 0xff0000, 0x00ff00, 0x0000ff }, null);
        BufferedImage bi = new BufferedImage(new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff),
            rast, false, null);
        
        try {
            // JPEGImageEncoder is not always available, in which case ImageIO is used.
            encodeJpegCodec(bi, out, normalizedQuality);
        }
        catch (LinkageError e) {
            // The com.sun JPEG classes are absent from many runtimes. A missing class surfaces as
            // NoClassDefFoundError, which is a LinkageError, and sends encoding down the ImageIO
            // path.
            encodeJpegImageIO(bi, out, normalizedQuality);
        }
    }

    // Encode the image using Sun's JPEGCodec
    private void encodeJpegCodec(BufferedImage bi, OutputStream out, float normalizedQuality) throws IOException {
        JPEGImageEncoder jpgEncoderCose = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = jpgEncoderCose.getDefaultJPEGEncodeParam(bi);
        param.setQuality(normalizedQuality, false);
        jpgEncoderCose.encode(bi, param);
    }

    // Encode the image using ImageIO
    private void encodeJpegImageIO(BufferedImage bi, OutputStream out, float normalizedQuality) throws IOException {
        ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = wr.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(normalizedQuality);
        MemoryCacheImageOutputStream is = new MemoryCacheImageOutputStream(out);
        wr.setOutput(is);
        wr.write(bi);
        wr.dispose();
        // Closing the cache stream flushes its buffered bytes to out, and out itself stays open.
        is.close();
    }
    
    // Draws the DrawArea as a 1-bit bitmap file
    void writeBitmap(OutputStream out) throws IOException
    {
        int[][] ditherPattern = {{15, -1, 11, -5}, {-8, 7, -13, 3}, {9, -7, 13, -3}, {-15, 1, -11, 5}};

        //
        // In ordered dither mode, the dither matrix is scaled according to the RGB range (0-765)
        //
        if (ditherMode == 1) {
            // Scaling by 382/32 turns the -15..15 pattern into offsets of about -179..179, e.g. 15
            // * 382 / 32 = 179.
            for (int i = 0; i < 4; ++i)
                for (int j = 0; j < 4; ++j)
                    ditherPattern[i][j] = (ditherPattern[i][j] * 382 / 32);
        }

        //
        // In Floyd-Steinberg dither mode, the error arrays are initialized
        //
        int[] errArray1 = null;
        int[] errArray2 = null;
        if (ditherMode == 2) {
            errArray1 = new int[width];
            errArray2 = new int[width];
            Arrays.fill(errArray2, 0);
        }

        //
        // Convert the pixels to 1-bit values using the selected dither mode.
        //
        byte[] bitPixels = new byte[width * height];
        for (int i = 0; i < height; ++i)
        {
            int lineOffset = i * width;

            //
            // In ordered dithering mode, use the dither matrix for the current row.
            // In FS dither mode, rotate the error arrays.
            //
            int[] matrixRow = null;
            if (ditherMode == 1) {
                matrixRow = ditherPattern[i % ditherPattern.length];
            }
            else if (ditherMode == 2) {
                int[] temp = errArray1;
                errArray1 = errArray2;
                errArray2 = temp;

                Arrays.fill(errArray2, 0);
            }

            for (int j = 0; j < width; ++j)
            {
                int pixelOffset = lineOffset + j;

                int rgb = pixels[pixelOffset];

                // l is the sum of the three channels, 0..765. The threshold 765 * 5 / 10 is 382 in
                // integer arithmetic.
                int l = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);

                switch (ditherMode) {
                case 0: // no dithering
                    bitPixels[pixelOffset] = (byte)((l > 765 * 5 / 10) ? 1 : 0);
                    break;
                case 2: // Floyd-Steinberg dithering
                    l += errArray1[j];
                    if (l < 0)
                        l = 0;
                    else if (l > 765)
                        l = 765;

                    bitPixels[pixelOffset] = (byte)((l > 765 * 5 / 10) ? 1 : 0);
                    // A pixel set to 1 stands for 765, so its error is l - 765 (zero or negative),
                    // while a pixel left at 0 carries l itself. For l = 300 the shares are 131
                    // right, 56 below-left, 94 below and 19 below-right, which add up to 300.
                    int err = (l > 765 * 5 / 10) ? (l - 765) : l;

                    //
                    // Distribute the error using the FS algorithm.
                    //
                    errArray2[j] += (err * 5 + 8) >> 4;
                    if (j > 0)
                        errArray2[j - 1] += (err * 3 + 8) >> 4;
                    if (j + 1 < width) {
                        errArray1[j + 1] += (err * 7 + 8) >> 4;
                        errArray2[j + 1] += (err + 8) >> 4;
                    }

                    break;
                default: // ordered dithering
                    bitPixels[pixelOffset] = (byte)((l + matrixRow[j % matrixRow.length] > 765 * 5 / 10) ? 1 : 0);
                    break;
                }
            }
        }

        BitmapWriter.write(out, bitPixels, width);
    }

    /**
     * Writes the image using the palette mode if possible, otherwise as raw pixels.
     *
     * @param out The output stream to write the image to.
     */
    void writeIndexedPng(OutputStream out) throws IOException
    {
        PngRawWriter pngw = new PngRawWriter(out);

        // Unlike writePng, only lineWidth 2 rules out a palette here, and whether an alpha channel
        // is needed plays no part.
        boolean usePalette = lineWidth != 2;

        if (usePalette)
        {
            PaletteImage paImage = buildPalette(lineWidth == 1);
            if (paImage != null)
            {
                // We can use the palette image
                pngw.writeIndexed(paImage.palette, paImage.paletteSize, paImage.indices, width);
            }
            else
                usePalette = false;
        }

        if (! usePalette)
        {
            // Use raw mode
            pngw.writeRgb(pixels, width);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        // The cast to T is erased, so any Throwable, checked ones included, propagates without
        // being declared. The RuntimeException return type lets a call be written as throw
        // rethrow(e).
        throw (T)throwable;
    }

}

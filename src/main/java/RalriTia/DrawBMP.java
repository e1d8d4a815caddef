/*
 * Draws into an in-memory image held as one packed int per pixel and encodes the result as GIF,
 * PNG, JPEG, WBMP or BMP. It draws lines, polygons, anti-aliased shapes, Gouraud triangles, text
 * glyphs, scaled, rotated and warped copies, rounded corners and drop shadows. The top byte of a
 * pixel holds transparency, with 0 opaque and 255 transparent, which is why toImage flips it with
 * XOR 0xff000000. A color whose top nine bits are all set is not a plain color. If its upper half
 * is 0xfffe it names a brush slot, which paintPixel resolves per pixel. Otherwise it is a handle
 * to a two-color node or a sixteen-color leaf: drawGouraudTriangle stores partial coverage this
 * way, and setPixel, blendPixel and commitSuperPixels resolve it. The warp effects sample the old
 * image through an XYTransform and a Filter in fillTransformed, while indexed output goes through
 * buildPalette, a Quantizer and a dither routine.
 */
package RalriTia;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/// <summary>
/// Software renderer that draws onto an in-memory pixel buffer.
/// </summary>
//Internal ARGB bitmap used for drawing
class DrawBMP {
    //
    // Pen and Brush pool
    //
    private ColorBrush[] brushes = new ColorBrush[1000];
    /**
     * One past the highest slot setBrush has filled; getBrush treats slots at or beyond it as
     * empty. drawRoundedRect saves and restores it, so the gradient brushes it creates for its
     * arcs only occupy slots while the shape is drawn.
     */
    private int brushCount = 0;
    //
    // Resource cache
    //
    HashMap symbols = new HashMap<>();

    /**
     * Supplies decoded canvases to loadStream and setPatternTextColor, and is handed to the helper
     * bitmaps created by resize and setBgRoundedClip.
     */
    private MetaDraw metaDraw;
    /**
     * Consulted by getBrush only when inheritParentBrushes is set and the local slot is empty.
     */
    private DrawBMP parent;
    //
    // Drawing attributes
    //
    private boolean inheritParentBrushes;
    //radii of the rounded corners
    private int topLeftRadius;
    /**
     * The four radii are stored by setBgRoundedClip and read by setBgDropShadow to decide which
     * parts of the shadow mask are blurred or copied.
     */
    private int topRightRadius;
    private int bottomRightRadius;
    private int bottomLeftRadius;
    /**
     * Inclusive clip bounds. setClipRect keeps min at 0 or more and max at size - 1 or less, but a
     * region can still be empty when a min exceeds its max.
     */
    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;
    /**
     * Passed to the GIF and PNG writers as their interlace flag.
     */
    private boolean interlace;
    /**
     * -1 makes toImage and writePng keep an alpha channel. Any value other than -1 and
     * Chart.Transparent counts as a background: it takes palette index 0, which is written as
     * transparent, and its RGB decides which pixels map to that index.
     */
    private int background;
    /**
     * The fill color last passed to setSize or setBgColor. setBgDropShadow blurs its whole mask
     * when this equals Chart.Transparent.
     */
    private int bgFillColor;
    // Forces the PNG output to be written with an alpha channel.
    private boolean forceTrueColor;
    /**
     * Handed to Chart.clearTypeGamma and Chart.clearTypeMode; the value 2 defers to DrawArea's
     * default mode instead.
     */
    private int antiAliasMode;
    /**
     * Selects between the anti-aliased and aliased paths in drawLine, the double blendPixel,
     * drawGouraudTriangle and the polyline join rounding.
     */
    private boolean antiAlias;
    // Palette mode: 1 - always use a palette; 2 - never use a palette; otherwise
    // use a palette only if no alpha channel is needed.
    private int paletteMode;
    // bitmap dither mode: 0 - none; 1 - ordered 2 - floyd-steinberg
    private int ditherMode;
    AAShape shape;
    private double offsetX;
    private double offsetY;
    private double scaleX;
    private double scaleY;
    /**
     * Height stored by saveState and copied back or swapped in by restoreState.
     */
    private int savedHeight;
    ///<summary> Pool of node indices; the entries below nodesInUse are in use.</summary>
    private int[] freeNodes = null;
    ///<summary> Quad-tree node storage, three ints per node.</summary>
    private int[] nodeTriples = null;
    ///<summary> Number of nodes in use.</summary>
    private int nodesInUse = 0;
    ///<summary> Leaf storage, 16 colors per leaf.</summary>
    private int[] leafColors = null;
    ///<summary> Pool of leaf indices; the entries below leavesInUse are in use.</summary>
    private int[] freeLeaves = null;
    /**
     * Width stored by saveState and copied back or swapped in by restoreState.
     */
    private int savedWidth = 0;
    ///<summary> Number of leaves in use.</summary>
    private int leavesInUse = 0;
    private int nodeCount = 0;
    /**
     * Snapshot made by saveState. restoreState(true) copies it back and keeps it;
     * restoreState(false) swaps it with pixels.
     */
    private int[] savedPixels = null;
    /**
     * Gamma in hundredths last used to build the two tables; updateGammaTables rebuilds them
     * whenever resolveGammaPercent gives another value.
     */
    private int gammaPercent = 140;
    /**
     * Built with the reciprocal exponent, so it maps values produced through gammaTable back to
     * the 0..255 range.
     */
    private int[] inverseGammaTable = null;
    /**
     * Entry c is 255 * (c / 255)^gamma, rounded; interpolateGamma averages in this space.
     */
    private int[] gammaTable = null;
    //
    // Canvas size and pixels
    //
    int width;
    int height;
    /**
     * Row-major with width * height entries, index y * width + x. An entry is a plain color, or a
     * super-pixel handle until it is resolved. setPixelData installs arrays from other bitmaps or
     * canvases as they are, so the array may be shared with its source.
     */
    int[] pixels;

    //end points and width of the last line drawn, used for joining lines
    private double lastX2;
    private double lastY2;
    private double lastX1;
    private double lastY1;
    private int lastLineWidth;

    /**
     * Rounds to the nearest integer and clamps to 0..255, so 255.6 gives 255 and -0.4 gives 0;
     * used where filter sums can overshoot.
     */
    private static final int clampToByte( double value )
    {
        return ChartUtils.clamp( 0, ( int )Math.round( value ), 255 );
    }

    /**
     * Clamps to ±1073741823 (2^30 - 1) before truncating toward zero, so huge or infinite
     * coordinates give a bounded int rather than the int extremes.
     */
    private static final int clampToInt( double value )
    {
        value = ChartUtils.clamp( -1.073741823E9, value, 1.073741823E9 );
        return ( int )value;
    }

    /**
     * Maps a filter code to a resampling kernel: 0 box, 1 triangle, 2 quadratic, 3 cubic, 4
     * Hermite, 5 Catmull-Rom, 6 Mitchell, 7 sinc, 8 Lanczos, 9 Gaussian, 10 Hanning, 11 Hamming,
     * 12 Blackman, 13 Bessel. Any other code gives the box filter. Each call returns a new object.
     */
    private static final Filter createFilter( int filterType )
    {
        switch ( filterType )
        {
            case 0 :
                return new BoxFilter();

            case 1 :
                return new TriangleFilter();

            case 2 :
                return new QuadraticFilter();

            case 3 :
                return new CubicFilter();

            case 4 :
                return new HermiteFilter();

            case 5 :
                return new CatromFilter();

            case 6 :
                return new MitchellFilter();

            case 7 :
                return new SincFilter();

            case 8 :
                return new LanczosFilter();

            case 9 :
                return new GaussianFilter();

            case 10 :
                return new HanningFilter();

            case 11 :
                return new HammingFilter();

            case 12 :
                return new BlackmanFilter();

            case 13 :
                return new BesselFilter();
        }

        return new BoxFilter();
    }

    /**
     * width and height are 0 before setSize so it takes the full-fill branch and allocates the
     * first 1 x 1 array.
     */
    DrawBMP( MetaDraw metaDraw, DrawBMP parent )
    {
        this.metaDraw = metaDraw;
        this.parent = parent;
        this.inheritParentBrushes = false;
        this.shape = new AAShape();
        this.interlace = false;
        // background starts as Chart.Transparent, so hasBackground is false until setBackground
        // gives a real color.
        this.background = Chart.Transparent;
        this.bgFillColor = 16777215;
        this.forceTrueColor = false;
        // Mode 2 means that resolveGammaPercent uses DrawArea's default anti-alias mode.
        this.antiAliasMode = 2;
        this.antiAlias = true;
        this.ditherMode = 0;
        this.paletteMode = 0;
        this.width = 0;
        this.height = 0;
        this.setSize( 1 , 1 , Chart.Transparent );
        this.bottomLeftRadius = 0;
        this.bottomRightRadius = 0;
        this.topRightRadius = 0;
        this.topLeftRadius = 0;
    }

    /**
     * After this, getBrush falls back to the parent's brushes for slots this bitmap has not
     * filled. It has an effect only if a parent was given.
     */
    void setSubDrawMode()
    {
        this.inheritParentBrushes = true;
    }

    /**
     * Non-positive sizes become 1, so setSize(0, 5, c) gives a 1 x 5 image. A bitmap already
     * larger than 1 x 1 keeps its content, and only the area the resize adds is painted with
     * fillColor.
     */
    void setSize( int newWidth , int newHeight , int fillColor )
    {
        if ( newWidth <= 0 )
        {
            newWidth = 1;
        }
        if ( newHeight <= 0 )
        {
            newHeight = 1;
        }
        this.bgFillColor = fillColor;
        this.resizeInternal( newWidth , newHeight , fillColor );
    }

    /**
     * A bitmap larger than 1 x 1 keeps its overlapping top-left region and paints only the new
     * columns and rows, with fillColor resolved per pixel through paintPixel. A 1 x 1 bitmap
     * counts as empty and is refilled completely through setBgColor. Shrinking just crops. For
     * example, going from 3 x 2 to 5 x 4 copies two rows of three pixels, fills columns 3..4 of
     * rows 0..1, then fills all of rows 2..3.
     */
    private void resizeInternal( int newWidth , int newHeight , int fillColor )
    {
        int[] newPixels;
        if ( newWidth <= 0 )
        {
            newWidth = 1;
        }
        if ( newHeight <= 0 )
        {
            newHeight = 1;
        }
        // Keep the existing image and paint only the newly added area
        if ( this.width > 1 || this.height > 1 )
        {
            newPixels = new int[ newWidth * newHeight ];
            // Copies row by row because the row stride changes from this.width to newWidth; each
            // row keeps only the narrower of the two widths.
            for ( int row = 0; row < Math.min( this.height , newHeight ); ++row )
            {
                System.arraycopy( this.pixels , row * this.width , newPixels , row * newWidth , Math.min( this.width , newWidth ) );
            }
            if ( newWidth > this.width )
            {
                // New columns to the right of the surviving rows; the rows below, which are new
                // over their full width, are handled by the next block.
                for ( int row = 0; row < Math.min( newHeight , this.height ); ++row )
                {
                    int rowOffset = row * newWidth;
                    for ( int col = this.width; col < newWidth; ++col )
                    {
                        newPixels[ rowOffset + col ] = this.paintPixel( fillColor , col , row );
                    }
                }
            }
            if ( newHeight > this.height )
            {
                for ( int row = this.height; row < newHeight; ++row )
                {
                    int rowOffset = row * newWidth;
                    for ( int col = 0; col < newWidth; ++col )
                    {
                        newPixels[ rowOffset + col ] = this.paintPixel( fillColor , col , row );
                    }
                }
            }
            // setPixelData also resets the clip to the whole new image.
            this.setPixelData( newWidth , newHeight , newPixels );
            return;
        }
        newPixels = this.pixels;
        // The existing array is reused only when its length already matches, so a same-size refill
        // allocates nothing.
        if ( this.pixels == null || this.pixels.length != newWidth * newHeight )
        {
            newPixels = new int[ newWidth * newHeight ];
        }
        // setPixelData must come first: setBgColor relies on the new size and the full-image clip it
        // sets.
        this.setPixelData( newWidth , newHeight , newPixels );
        this.setBgColor( fillColor );
    }

    /**
     * Installs the array as given, without copying, and resets the clip to the whole image.
     * Callers pass at least width * height entries, because every accessor indexes up to that
     * many.
     */
    private void setPixelData( int width , int height , int[] pixels )
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.setClipRect( 0 , 0 , width - 1 , height - 1 );
    }

    /**
     * Resamples this image to destWidth x destHeight and writes it through destination.setPixel at
     * offset (x, y), so the destination's clip, brushes and blending apply. A negative size means
     * the source size. At the same size pixels are copied directly. Otherwise the filter is
     * applied in two passes: weights are first computed for every visible destination column, then
     * for each destination row every source column is filtered vertically into argbs, and those
     * values are filtered horizontally.
     */
    private void drawScaled( DrawBMP destination, int x, int y, int destWidth, int destHeight, int interpolation, double radius )
    {
        if ( destWidth < 0 )
        {
            destWidth = this.width;
        }
        if ( destHeight < 0 )
        {
            destHeight = this.height;
        }
        // The visible range of destination rows and columns, relative to (x, y). With y = -3 the
        // first three rows are skipped; with a destination 100 high and y = 90, only 10 rows
        // remain.
        int rowStart = Math.max(-y, 0);
        int rowEnd = Math.min(destination.getHeight() - y, destHeight);
        int colStart = Math.max(-x, 0);
        int colEnd = Math.min(destination.getWidth() - x, destWidth);
        if (rowStart >= rowEnd || colStart >= colEnd) {
            return;
        }

        if (destWidth == this.width && destHeight == this.height)
        {
            for (int i = rowStart; i < rowEnd; i++)
            {
                int rowOffset = i * this.width;
                for (int j = colStart; j < colEnd; j++) {
                    destination.setPixel(j + x, i + y, this.pixels[(rowOffset + j)]);
                }
            }
            return;
        }

        Filter filter = createFilter( interpolation );

        // Source column weights for every destination column
        SrcPixelContribution[][] columnContributions = new SrcPixelContribution[ colEnd - colStart ][];

        // When shrinking, the kernel widens by 1 / ratio so that every source pixel contributes.
        // Halving the width with radius 1 gives xFilterScale 2, so a triangle filter reaches two
        // source pixels to each side.
        double xRatio = (double) destWidth / this.width;
        double xFilterScale;
        if (xRatio < 1) {
            xFilterScale = radius / xRatio;
        } else {
            xFilterScale = radius;
        }
        for (int i = colStart; i < colEnd; i++)
        {
            // Destination column i maps to source coordinate i / xRatio, with no half-pixel
            // offset, so column 0 always samples around source column 0.
            double srcX = i / xRatio;

            // ceil for the first tap and floor for the last keep only pixels inside the scaled
            // support, limited to the image.
            int first = Math.max(0, (int)Math.ceil(srcX - filter.support() * xFilterScale));
            int last = Math.min(this.width - 1, (int)Math.floor(srcX + filter.support() * xFilterScale));

            SrcPixelContribution[] contributions = new SrcPixelContribution[(last - first + 1)];
            columnContributions[(i - colStart)] = contributions;
            for (int j = first; j <= last; j++)
            {
                SrcPixelContribution contribution = new SrcPixelContribution();
                contribution.weight = filter.weight((srcX - j) / xFilterScale);
                contribution.index = j;
                contributions[(j - first)] = contribution;
            }
        }
        double yRatio = (double) destHeight / this.height;
        double yFilterScale;
        if (yRatio < 1) {
            yFilterScale = radius / yRatio;
        } else {
            yFilterScale = radius;
        }
        DoubleARGB[] argbs = new DoubleARGB[this.width];
        for (int i = 0; i < this.width; i++) {
            argbs[ i ] = new DoubleARGB();
        }
        // The vertical window runs from ceil(y - s) to floor(y + s), which holds at most 2 *
        // ceil(s) + 1 taps, so this size always fits. The objects are reused for every row.
        SrcPixelContribution[] rowContributions = new SrcPixelContribution[(int)Math.ceil(filter.support() * yFilterScale) * 2 + 2];

        for (int i = 0; i < rowContributions.length; i++) {
            rowContributions[ i ] = new SrcPixelContribution();
        }
        for (int i = rowStart; i < rowEnd; i++)
        {
            double srcY = i / yRatio;

            int first = Math.max(0, (int)Math.ceil(srcY - filter.support() * yFilterScale));
            int last = Math.min(this.height - 1, (int)Math.floor(srcY + filter.support() * yFilterScale));
            int pixel;
            // Only the first last - first + 1 entries are overwritten for this row; the later
            // loops read no further.
            for (int j = first; j <= last; j++)
            {
                SrcPixelContribution contribution = rowContributions[(j - first)];
                contribution.weight = filter.weight((srcY - j) / yFilterScale);
                contribution.index = j;
            }

            // Filter every source column vertically for this destination row
            for (int j = 0; j < this.width; j++)
            {
                DoubleARGB argb = argbs[j];
                argb.alpha = (argb.red = argb.green = argb.blue = 0.0D);
                // When every contributing source pixel is identical, the exact value is kept
                // instead of dividing the weighted sums, so flat areas stay bit-exact.
                boolean uniform = true;
                int firstPixel = rowContributions[0].index * this.width + j;
                firstPixel = this.pixels[firstPixel];
                double weightSum = 0.0D;
                for (int m = 0; m < last - first + 1; m++)
                {
                    SrcPixelContribution contribution = rowContributions[ m ];
                    pixel = contribution.index * this.width + j;
                    pixel = this.pixels[pixel];
                    if (pixel != firstPixel) {
                        uniform = false;
                    }
                    argb.alpha += (pixel >> 24 & 0xFF) * contribution.weight;

                    argb.red += (pixel >> 16 & 0xFF) * contribution.weight;

                    argb.green += (pixel >> 8 & 0xFF) * contribution.weight;

                    argb.blue += (pixel & 0xFF) * contribution.weight;

                    weightSum += contribution.weight;
                }
                if (uniform)
                {
                    argb.alpha = (firstPixel >> 24 & 0xFF);
                    argb.red = (firstPixel >> 16 & 0xFF);
                    argb.green = (firstPixel >> 8 & 0xFF);
                    argb.blue = (firstPixel & 0xFF);
                }
                else
                {
                    // Dividing by the weight sum normalises kernels whose weights do not add up to
                    // 1, including windows cut short at the image edge.
                    argb.alpha /= weightSum;
                    argb.red /= weightSum;
                    argb.green /= weightSum;
                    argb.blue /= weightSum;
                }
            }
            // Then filter horizontally into the destination row
            for (int j = colStart; j < colEnd; j++)
            {
                double alphaSum = 0.0D;
                double redSum = 0.0D;
                double greenSum = 0.0D;
                double blueSum = 0.0D;

                SrcPixelContribution[] contributions = columnContributions[(j - colStart)];
                boolean uniform = true;
                DoubleARGB firstArgb = argbs[contributions[0].index];
                double weightSum = 0.0D;
                for (int k = 0; k < contributions.length; k++)
                {
                    SrcPixelContribution contribution = contributions[ k ];
                    DoubleARGB argb = argbs[contribution.index];
                    if ((uniform) && ((argb.alpha != firstArgb.alpha) || (argb.red != firstArgb.red) || (argb.green != firstArgb.green) || (argb.blue != firstArgb.blue))) {
                        uniform = false;
                    }
                    alphaSum += argb.alpha * contribution.weight;

                    redSum += argb.red * contribution.weight;

                    greenSum += argb.green * contribution.weight;

                    blueSum += argb.blue * contribution.weight;

                    weightSum += contribution.weight;
                }
                double alpha;
                double red;
                double green;
                double blue;
                if (uniform)
                {
                    alpha = firstArgb.alpha;
                    red = firstArgb.red;
                    green = firstArgb.green;
                    blue = firstArgb.blue;
                }
                else
                {
                    alpha = alphaSum / weightSum;
                    red = redSum / weightSum;
                    green = greenSum / weightSum;
                    blue = blueSum / weightSum;
                }
                // clampToByte absorbs the overshoot of kernels with negative lobes, such as
                // Catmull-Rom or Lanczos, before the channels are packed.
                int alphaByte = clampToByte(alpha);
                int redByte = clampToByte(red);
                int greenByte = clampToByte(green);
                int blueByte = clampToByte(blue);

                // Repacked in the same layout the source uses, with transparency in the top byte.
                destination.setPixel( j + x , i + y , alphaByte << 24 | redByte << 16 | greenByte << 8 | blueByte );
            }
        }
    }

    /**
     * Resamples into a fresh transparent bitmap with the triangle filter (code 1) at radius 1,
     * then adopts that bitmap's array and size; the clip is reset to the whole new image.
     */
    void resize( int width , int height )
    {
        int filterType = 1;
        double radius = 1.0;
        final DrawBMP destination = new DrawBMP( this.metaDraw , null );
        destination.setSize( width , height , Chart.Transparent );
        this.drawScaled( destination , 0 , 0 , width , height , filterType , radius );
        this.setPixelData( destination.width , destination.height , destination.pixels );
    }

    int getWidth()
    {
        return this.width;
    }

    int getHeight()
    {
        return this.height;
    }

    /**
     * Returns the live array, not a copy, so writes through it bypass clipping, brushes and
     * super-pixel handling.
     */
    int[] getPixels()
    {
        return this.pixels;
    }

    /**
     * Bounds are inclusive and clamped to the image, but min is not compared with max, so an
     * inverted or off-image rectangle makes every clipped write a no-op. On a 10 x 10 image,
     * setClipRect(-5, 2, 20, 8) gives x 0..9 and y 2..8.
     */
    void setClipRect( int x0 , int y0 , int x1 , int y1 )
    {
        this.clipMinX = Math.max( 0 , x0 );
        this.clipMinY = Math.max( 0 , y0 );
        this.clipMaxX = Math.min( this.width - 1 , x1 );
        this.clipMaxY = Math.min( this.height - 1 , y1 );
    }

    /**
     * Fills the clip rectangle with a color or a brush and records it in bgFillColor. A plain
     * color is stored without blending; an alpha byte of 255 is first turned into
     * Chart.Transparent, and any non-zero alpha byte sets forceTrueColor so the output keeps an
     * alpha channel. A brush is expanded row by row through fillRow.
     */
    void setBgColor( int color )
    {
        this.bgFillColor = color;
        final ColorBrush colorBrush = this.getBrush( color);
        if ( colorBrush == null )
        {
            final int alpha = color >> 24 & 0xFF;
            this.forceTrueColor = ( alpha != 0 );
            if ( alpha == 255 )
            {
                color = Chart.Transparent;
            }
            // A clip that covers the whole image takes the single Arrays.fill path.
            if (this.clipMinY != 0 || this.clipMinX != 0 || this.clipMaxX != this.width - 1 || this.clipMaxY != this.height - 1)
            {
                for (int i = this.clipMinY; i <= this.clipMaxY; i++)
                {
                    int index = i * this.width + this.clipMinX;
                    for (int j = this.clipMinX; j <= this.clipMaxX; j++)
                    {
                        this.pixels[(index++)] = color;
                    }
                }
            }
            else {
                Arrays.fill( this.pixels , color );
            }
        }

        else if (this.clipMaxX >= this.clipMinX)
        {
            // Brush fills clear forceTrueColor, whatever colors the brush produces.
            this.forceTrueColor = false;
            for (int j = this.clipMinY; j <= this.clipMaxY; j++)
            {
                colorBrush.fillRow(this, this.clipMinX, this.clipMaxX + 1, j, this.pixels, j * this.width + this.clipMinX);
            }
        }
    }

    /**
     * Moves the image in place by (-dx, dy) and fills the uncovered pixels with color: negative dx
     * moves content right and positive dy moves it down. For example shiftPixels(-3, 2, c, ...)
     * copies pixel (x, y) to (x + 3, y + 2) and fills the three left columns and the two top rows
     * with c. Other shifts are resampled through drawAffineTransform with the inverse mapping,
     * source = (x + dx, y - dy).
     */
    private void shiftPixels(double dx, double dy, int color, int interpolation, double radius)
    {
        double shiftX = -dx;
        int minCol = Math.max(0, (int)Math.ceil(shiftX));
        int maxCol = Math.min(this.width - 1, (int)Math.floor(this.width - 1 + shiftX));
        int minRow = Math.max(0, (int)Math.ceil(dy));
        int maxRow = Math.min(this.height - 1, (int)Math.floor(this.height - 1 + dy));
        // Whole-pixel shifts with a narrow filter are done by copying pixels
        if ((shiftX == Math.floor(shiftX)) && (dy == Math.floor(dy)) && (createFilter(interpolation).support() * radius <= 1.001D))
        {
            // The support test above accepts only narrow kernels, up to 1.001 pixels, such as box
            // (0.5) or triangle (1.0) at radius 1. Only with such a kernel is a whole-pixel move a
            // pure copy.
            int colShift = (int)Math.floor(shiftX);
            int rowShift = (int)Math.floor(dy);
            if ((colShift == 0) && (rowShift == 0)) {
                return;
            }

            // Rows are copied in the order that never reads a row already overwritten: bottom-up
            // when moving down, top-down when moving up.
            if (rowShift > 0)
            {
                for (int i = maxRow; i >= minRow; i--) {
                    System.arraycopy(this.pixels, (i - rowShift) * this.width, this.pixels, i * this.width, this.width);
                }
            } else if (rowShift < 0) {
                for (int i = minRow; i <= maxRow; i++) {
                    System.arraycopy(this.pixels, (i - rowShift) * this.width, this.pixels, i * this.width, this.width);
                }
            }

            for (int i = minRow; i <= maxRow; i++)
            {
                int rowOffset = i * this.width;
                // Within each row the same rule holds: right to left for a move to the right, left
                // to right for a move to the left.
                if (colShift > 0) {
                    for (int j = maxCol; j >= minCol; j--) {
                        this.pixels[(rowOffset + j)] = this.pixels[(rowOffset + j - colShift)];
                    }
                } else if (colShift < 0) {
                    for (int j = minCol; j <= maxCol; j++) {
                        this.pixels[(rowOffset + j)] = this.pixels[(rowOffset + j - colShift)];
                    }
                }
            }
            // Everything outside the rectangle that received shifted pixels is then painted with
            // color.
            this.fillOutsideRect(minCol, maxCol, minRow, maxRow, color);
        }
        else
        {
            drawAffineTransform(1.0D, 0.0D, dx, 0.0D, 1.0D, -dy, color, interpolation, radius); }
    }

    /**
     * Rotates the image in place by angle degrees about (centerX, centerY) and fills uncovered
     * pixels with fillColor. An angle that is 0 after mod 360 goes to shiftPixels with a zero
     * shift, which with a wide kernel resamples through the identity. Exact quarter turns with a
     * narrow kernel move pixels directly when the center allows an integer mapping. Every other
     * case, including the quarter turns that fail those tests, builds the inverse rotation for
     * drawAffineTransform.
     */
    private void rotate( double angle , int fillColor , double centerX , double centerY , int interpolation , double radius )
    {
        if ( ( angle = ChartUtils.mod( angle , 360.0 ) ) == 0.0 )
        {
            this.shiftPixels( 0.0 , 0.0 , fillColor , interpolation , radius );
            return;
        }
        // Quarter turns with a narrow filter are done by moving pixels
        if ( createFilter( interpolation ).support() * radius <= 1.001 )
        {
            if ( angle == 90.0 || angle == 180.0 || angle == 270.0 )
            {
                if ( angle == 180.0 )
                {
                    // 180 degrees about the exact image center is a horizontal flip followed by a
                    // vertical flip.
                    if ( centerX == ( this.width - 1 ) / 2.0 && centerY == ( this.height - 1 ) / 2.0 )
                    {
                        this.flipHorizontal();
                        this.flipVertical();
                        return;
                    }
                    double doubledX = 2.0 * centerX;
                    double doubledY = 2.0 * centerY;
                    // With a center on a whole or half pixel, the 180-degree map (x, y) -> (2cx -
                    // x, 2cy - y) sends pixels to pixels.
                    if ( Math.floor( doubledX ) == doubledX && Math.floor( doubledY ) == doubledY )
                    {
                        // halfHeight and halfWidth bound the largest rectangle symmetric about the
                        // center that fits in the image; pixels outside it have no partner and are
                        // filled. For width 10 and centerX 3: halfWidth = min(6, 3) = 3, left 0
                        // and right 6, so columns 0..6 are reversed and columns 7..9 are filled.
                        int halfHeight = Math.min( (int) Math.ceil( this.height - 1 - centerY ) , (int) Math.ceil( centerY ) );
                        int top = Math.max( (int) Math.ceil( centerY - halfHeight ) , 0 );
                        int bottom = Math.min( this.height - 1 , (int) Math.floor( centerY + halfHeight ) );
                        int halfWidth = Math.min( (int) Math.ceil( this.width - 1 - centerX ) , (int) Math.ceil( centerX ) );
                        final int left = Math.max( (int) Math.ceil( centerX - halfWidth ) , 0 );
                        final int right = Math.min( this.width - 1 , (int) Math.floor( centerX + halfWidth ) );
                        this.fillOutsideRect( left , right , top , bottom , fillColor );
                        // Reversing each row and then swapping rows end for end reverses the
                        // rectangle in both axes.
                        for ( int i = top; i <= bottom; ++i )
                        {
                            int leftIndex = i * this.width + left;
                            int rightIndex = i * this.width + right;
                            while ( rightIndex > leftIndex )
                            {
                                final int swap = this.pixels[ leftIndex ];
                                this.pixels[ leftIndex ] = this.pixels[ rightIndex ];
                                this.pixels[ rightIndex ] = swap;
                                --rightIndex;
                                ++leftIndex;
                            }
                        }
                        int[] buffer = new int[ this.width ];
                        while ( top < bottom )
                        {
                            System.arraycopy( this.pixels , top * this.width , buffer , 0 , this.width );
                            System.arraycopy( this.pixels , bottom * this.width , this.pixels , top * this.width , this.width );
                            System.arraycopy( buffer , 0 , this.pixels , bottom * this.width , this.width );
                            ++top;
                            --bottom;
                        }
                        return;
                    }
                }
                else if ( angle == 90.0 )
                {
                    // For 90 degrees, destination (j, i) reads source column sourceX - i and row j
                    // + sourceY, where sourceX = cx + cy and sourceY = cy - cx. The direct path
                    // runs when both sums are whole numbers. It also runs when either center
                    // coordinate is on the image's midpoint, in which case the sums are truncated
                    // toward zero.
                    int centered = centerX == ( this.width - 1 ) / 2.0 || centerY == ( this.height - 1 ) / 2.0 ? 1 : 0;
                    int sourceX = (int) ( centerX + centerY );
                    int sourceY = (int) ( centerY - centerX );
                    if ( centered != 0 || ( sourceX == centerX + centerY && sourceY == centerY - centerX ) )
                    {
                        // These bounds keep both source indices inside the image, so the copy
                        // never reads outside it; every other destination pixel keeps fillColor.
                        int minCol = Math.max( -sourceY , 0 );
                        final int maxCol = Math.min( this.height - 1 - sourceY , this.width - 1 );
                        final int minRow = Math.max( sourceX - this.width + 1 , 0 );
                        final int maxRow = Math.min( sourceX , this.height - 1 );
                        int[] rotated = new int[ this.width * this.height ];
                        Arrays.fill( rotated , fillColor );
                        for ( int i = minRow; i <= maxRow; ++i )
                        {
                            final int rowOffset = i * this.width;
                            for ( int j = minCol; j <= maxCol; ++j )
                            {
                                rotated[ rowOffset + j ] = this.pixels[ ( j + sourceY ) * this.width + sourceX - i ];
                            }
                        }
                        // Only the array is replaced while width and height stay the same, so the
                        // turn happens inside the existing canvas rather than transposing its
                        // size.
                        this.pixels = rotated;
                        return;
                    }
                }
                else if ( angle == 270.0 )
                {
                    // For 270 degrees the mapping mirrors the 90-degree case: destination (j, i)
                    // reads source column sourceX + i and row sourceY - j.
                    int centered = centerX == ( this.width - 1 ) / 2.0 || centerY == ( this.height - 1 ) / 2.0 ? 1 : 0;
                    int sourceX = (int) ( centerX - centerY );
                    int sourceY = (int) ( centerX + centerY );
                    if ( centered != 0 || ( sourceX == centerX - centerY && sourceY == centerX + centerY ) )
                    {
                        int minCol = Math.max( sourceY - this.height + 1 , 0 );
                        final int maxCol = Math.min( sourceY , this.width - 1 );
                        final int minRow = Math.max( -sourceX , 0 );
                        final int maxRow = Math.min( this.width - 1 - sourceX , this.height - 1 );
                        int[] rotated = new int[ this.width * this.height ];
                        Arrays.fill( rotated , fillColor );
                        for ( int i = minRow; i <= maxRow; ++i )
                        {
                            final int rowOffset = i * this.width;
                            for ( int j = minCol; j <= maxCol; ++j )
                            {
                                rotated[ rowOffset + j ] = this.pixels[ ( sourceY - j ) * this.width + sourceX + i ];
                            }
                        }
                        this.pixels = rotated;
                        return;
                    }
                }
            }
        }
        // General case: an inverse rotation about the center maps each destination pixel to its
        // source, srcX = cx + cos(x - cx) - sin(y - cy) and srcY = cy + sin(x - cx) + cos(y - cy).
        // At 90 degrees this gives srcX = cx - (y - cy) and srcY = cy + (x - cx).
        final double toRadians = Math.toRadians( angle );
        final double cos = Math.cos( toRadians );
        final double sin = Math.sin( toRadians );
        this.drawAffineTransform( cos , -sin , ( ( -centerX * cos + centerY * sin ) + centerX ) , sin , cos , ( ( -centerX * sin - centerY * cos ) + centerY ) , fillColor , interpolation , radius );
    }

    /**
     * Mirrors each row in place by swapping from both ends inward; the middle pixel of an
     * odd-width row stays where it is.
     */
    private void flipHorizontal()
    {
        for ( int i = 0; i < this.height; ++i )
        {
            int leftIndex = i * this.width;
            int rightIndex = leftIndex + this.width - 1;
            while ( rightIndex > leftIndex )
            {
                final int swap = this.pixels[ leftIndex ];
                this.pixels[ leftIndex ] = this.pixels[ rightIndex ];
                this.pixels[ rightIndex ] = swap;
                --rightIndex;
                ++leftIndex;
            }
        }
    }

    /**
     * Swaps rows from both ends inward through one row buffer; the middle row of an odd height
     * stays where it is.
     */
    private void flipVertical()
    {
        int top = 0;
        int bottom = this.height - 1;
        final int[] buffer = new int[ this.width ];
        while ( top < bottom )
        {
            System.arraycopy( this.pixels , top * this.width , buffer , 0 , this.width );
            System.arraycopy( this.pixels , bottom * this.width , this.pixels , top * this.width , this.width );
            System.arraycopy( buffer , 0 , this.pixels , bottom * this.width , this.width );
            ++top;
            --bottom;
        }
    }

    /**
     * Writes one pixel inside the clip. The brush is resolved first, so a value Chart.Transparent
     * draws nothing. A super-pixel target is then released or recoloured, and any other target is
     * composited with blendOver, whose own paintPixel call leaves an already resolved color
     * unchanged.
     */
    void setPixel( int x , int y , int color )
    {
        if ( x < this.clipMinX || x > this.clipMaxX || y < this.clipMinY || y > this.clipMaxY )
        {
            return;
        }
        // A brush is resolved at this pixel first, so both branches below get a real color.
        color = this.paintPixel( color , x , y );
        // Exactly 0xFF000000, the value setBgColor stores for any alpha-255 color, is skipped; other
        // colors with alpha byte 255 still go through blending.
        if ( color == Chart.Transparent )
        {
            return;
        }
        int index = y * this.width + x;
        int current = this.pixels[ index ];
        // Values with these top bits set are handled as nodes rather than blended
        if ( ( current & 0xFF800000 ) == 0xFF800000 )
        {
            // Pixels whose top nine bits are all set take this node branch instead of blending;
            // 0xFF000000 itself is not one, since bit 23 is clear. Only a color with alpha byte 0
            // frees the node and overwrites the entry; any other (resolved) color goes to recolorNode and the
            // entry is left as is here.
            if ( ( color & 0xFF000000 ) == 0x0 )
            {
                this.freeNode( current );
                this.pixels[ index ] = color;
            }
            else
            {
                this.recolorNode( current , color );
            }
        }
        else
        {
            this.pixels[ index ] = this.blendOver( current , color , x , y );
        }
    }

    /**
     * Draws color at a fractional coverage, where 0 means none and 1 means full. In anti-aliased
     * mode coverage is quantised to sixteenths and scales the color's opacity, so the transparency
     * byte becomes 255 - (255 - a) * round(16 * opacity) / 16. An opaque color at 0.5 gets 255 -
     * 255 * 8 / 16 = 128. Without anti-aliasing the pixel is either drawn in full (opacity 0.5 or
     * more) or skipped.
     */
    void blendPixel( int x , int y , int color , double opacity )
    {
        if ( x < this.clipMinX || x > this.clipMaxX || y < this.clipMinY || y > this.clipMaxY )
        {
            return;
        }
        if ( this.antiAlias )
        {
            color = this.paintPixel( color , x , y );
            final int alpha = 255 - ( 255 - ( color >> 24 & 0xFF ) ) * (int) ChartUtils.round( opacity * 16.0 ) / 16;
            // A transparency byte of 255 would be invisible, so zero coverage writes nothing at
            // all.
            if ( alpha < 255 )
            {
                this.setPixel( x , y , alpha << 24 | ( color & 0xFFFFFF ) );
            }
        }
        else if ( opacity >= 0.5 )
        {
            this.setPixel( x , y , color );
        }
    }

    /**
     * One tap of a separable filter: a source pixel index and its weight, which is not normalised.
     */
    private static class SrcPixelContribution
    {
        // The index of the source pixel
        int index;
        // The weight of the source pixel
        double weight;

        SrcPixelContribution()
        {
        }
    }

    /**
     * Channel sums for one source column between the vertical and horizontal passes of drawScaled.
     * alpha holds the transparency byte, as in the packed pixels.
     */
    private static class DoubleARGB
    {
        double alpha;
        double red;
        double green;
        double blue;

        DoubleARGB()
        {
        }
    }

    /**
     * A symmetric resampling kernel. weight(x) is the weight at distance x, in source pixels after
     * scaling, and support() is the half-width beyond which callers take no samples. drawScaled
     * and sampleFiltered divide by their weight sums, so a kernel's absolute scale does not
     * matter.
     */
    private abstract static class Filter
    {
        Filter()
        {
        }

        abstract double weight( double x );

        abstract double support();
    }

    /**
     * Weight 1 on the half-open range [-0.5, 0.5). When a sample falls exactly between two pixels,
     * only the one at -0.5 counts, so one pixel is picked.
     */
    private static class BoxFilter extends Filter
    {
        BoxFilter() {}

        double weight( double x )
        {
            return x >= -0.5 && x < 0.5 ? 1.0 : 0.0;
        }

        double support()
        {
            return 0.5;
        }
    }

    /**
     * Linear interpolation: weight 1 - |x| within one pixel, so a pixel 0.25 away weighs 0.75.
     */
    private static class TriangleFilter extends Filter
    {
        TriangleFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 1.0 )
            {
                return 1.0 - x;
            }
            return 0.0;
        }

        double support()
        {
            return 1.0;
        }
    }

    /**
     * Piecewise quadratic over 1.5 pixels; both pieces give 0.5 at |x| = 0.5, so the kernel is
     * continuous there.
     */
    private static class QuadraticFilter extends Filter
    {
        QuadraticFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 0.5 )
            {
                return 0.75 - x * x;
            }
            if ( x < 1.5 )
            {
                x -= 1.5;
                return 0.5 * x * x;
            }
            return 0.0;
        }

        double support()
        {
            return 1.5;
        }
    }

    /**
     * Piecewise cubic over two pixels with weight 2/3 at the center and 1/6 at distance 1. It is
     * never negative, so it only smooths.
     */
    private static class CubicFilter extends Filter
    {
        CubicFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 1.0 )
            {
                return ( 0.5 * x - 1.0 ) * x * x + 0.6666666666666666;
            }
            if ( x < 2.0 )
            {
                x = 2.0 - x;
                return x * x * x / 6.0;
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    /**
     * 2|x|^3 - 3|x|^2 + 1 over one pixel: weight 1 at 0 and 0 at 1, with zero slope at both ends.
     */
    private static class HermiteFilter extends Filter
    {
        HermiteFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 1.0 )
            {
                return ( 2.0 * x - 3.0 ) * x * x + 1.0;
            }
            return 0.0;
        }

        double support()
        {
            return 1.0;
        }
    }

    /**
     * Piecewise cubic over two pixels, 1 at 0 and 0 at 1, with a small negative lobe beyond 1
     * (-0.0625 at 1.5). It sharpens edges, and its results can leave 0..255, which callers clamp.
     */
    private static class CatromFilter extends Filter
    {
        CatromFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 1.0 )
            {
                return 0.5 * ( 2.0 + x * x * ( -5.0 + x * 3.0 ) );
            }
            if ( x < 2.0 )
            {
                return 0.5 * ( 4.0 + x * ( -8.0 + x * ( 5.0 - x ) ) );
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    /**
     * Piecewise cubic over two pixels written with literal coefficients; callers normalise by
     * their weight sums.
     */
    private static class MitchellFilter extends Filter
    {
        MitchellFilter() {}

        double weight( double x )
        {
            final double coeffB = 0.05555555555555555;
            final double coeffC = 0.05555555555555555;
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 1.0 )
            {
                return ( 1.1666666666666667 * x - 3.0 + 0.6666666666666666 + 0.3333333333333333 ) * x * x + 1.0 - 0.1111111111111111;
            }
            if ( x < 2.0 )
            {
                return ( ( -0.38888888888888884 * x + 1.9999999999999998 ) * x + -3.333333333333333 ) * x + 0.4444444444444444 + 1.3333333333333333;
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    /**
     * sin(pi x) / (pi x): 1 at 0 and 0 at every other integer. It is cut off at four pixels on
     * each side.
     */
    private static class SincFilter extends Filter
    {
        SincFilter() {}

        double weight( final double x )
        {
            if ( 0.0 == x )
            {
                return 1.0;
            }
            final double angle = x * Math.PI;
            return Math.sin( angle ) / angle;
        }

        double support()
        {
            return 4.0;
        }
    }

    /**
     * Sinc multiplied by a sinc three times wider, and zero from |x| = 3 on, which matches its
     * support of 3.
     */
    private static class LanczosFilter extends SincFilter
    {
        LanczosFilter() {}

        double weight( double x )
        {
            if ( x < 0.0 )
            {
                x = -x;
            }
            if ( x < 3.0 )
            {
                return super.weight( x ) * super.weight( x / 3.0 );
            }
            return 0.0;
        }

        double support()
        {
            return 3.0;
        }
    }

    /**
     * exp(-2 x^2) * sqrt(2 / pi), about 0.80 at 0. It never reaches zero, so sampling stops at
     * 1.25, where the weight is about 0.035.
     */
    private static class GaussianFilter extends Filter
    {
        GaussianFilter() {}

        double weight( final double x )
        {
            final double twoOverPi = 0.6366197723675814;
            return Math.exp( -2.0 * x * x ) * Math.sqrt( twoOverPi );
        }

        double support()
        {
            return 1.25;
        }
    }

    /**
     * Raised cosine 0.5 + 0.5 cos(pi x): 1 at 0 and 0 at distance 1.
     */
    private static class HanningFilter extends Filter
    {
        HanningFilter() {}

        double weight( final double x )
        {
            return 0.5 + 0.5 * Math.cos( x * Math.PI );
        }

        double support()
        {
            return 1.0;
        }
    }

    /**
     * 0.54 + 0.46 cos(pi x): 1 at 0 and 0.08 at distance 1, where sampling stops.
     */
    private static class HammingFilter extends Filter
    {
        HammingFilter() {}

        double weight( final double x )
        {
            return 0.54 + 0.46 * Math.cos( x * Math.PI );
        }

        double support()
        {
            return 1.0;
        }
    }

    /**
     * A color that varies with position. paintPixel calls colorAt for colors that name a brush.
     * fillRow covers x0 up to but not including x1 of row y, starting at row[offset], and passes
     * each result through paintPixel so a brush can return another brush reference.
     */
    private abstract static class ColorBrush
    {
        ColorBrush()
        {
        }

        abstract int colorAt( int x , int y );

        void fillRow( final DrawBMP drawBMP , int x0 , final int x1 , final int y , final int[] row , int offset )
        {
            while ( x0 < x1 )
            {
                row[ offset++ ] = drawBMP.paintPixel( this.colorAt( x0 , y ) , x0 , y );
                ++x0;
            }
        }
    }

    /**
     * numPoints must be positive, because the transform indexes its tables by remainder, which
     * fails on empty ones. direction is the angle of the displacement in degrees. phase
     * affects only the non-horizontal sine.
     */
    void drawWave(int numPoints, double amplitude, double direction, double phase, boolean isHorizontal, int bgColor, int filter, double blur) {
        double[] wavePointsX = new double[numPoints];
        double[] wavePointsY = new double[numPoints];
        double sinAngle = Math.sin(Math.toRadians(direction));
        double cosAngle = Math.cos(Math.toRadians(direction));
        // For horizontal waves sin and cos change roles, so direction 0 moves pixels along x
        // instead of y.
        if (isHorizontal) {
            double tmp = sinAngle; sinAngle = cosAngle; cosAngle = tmp;
        }

        for(int i = 0; i < numPoints; ++i) {
            double d;
            if (isHorizontal) {
                // The horizontal profile is a triangle wave: it rises to amplitude over the first
                // quarter, falls to -amplitude by three quarters, then climbs back. With numPoints
                // 8 and amplitude 4, i = 0..7 gives 0, 2, 4, 2, 0, -2, -4, -2.
                if (i < numPoints / 4) {
                    d = amplitude * (4 * i) / numPoints;
                } else if (i < numPoints * 3 / 4) {
                    d = amplitude * (2 - 4 * i / (double)numPoints);
                } else {
                    d = amplitude * (4 * i / (double)numPoints - 4);
                }
            } else {
                // Other waves are one sine period over numPoints, starting at phase degrees.
                d = amplitude * Math.sin(Math.toRadians(phase + (i * 360) / (double)numPoints));
            }

            wavePointsX[i] = sinAngle * d;
            wavePointsY[i] = cosAngle * d;
        }

        // WaveTransform indexes these tables by a coordinate modulo numPoints, so the pattern
        // repeats every numPoints pixels.
        fillTransformed(new WaveTransform(wavePointsX, wavePointsY, isHorizontal), bgColor, filter, blur);
    }

    /**
     * Converts to a java.awt image, reusing cachedImage only when its size and type match, and
     * writes straight into its raster's int array. When background is -1 or forceTrueColor is set
     * the result is TYPE_INT_ARGB, and XOR with 0xff000000 turns stored transparency into standard
     * alpha (0 becomes 255). Otherwise the pixels are copied into TYPE_INT_RGB, which ignores the
     * top byte. Super-pixel handles are not resolved here.
     */
    Image toImage(BufferedImage cachedImage) {
        if (pixels == null) return null;
        if (background == -1 || forceTrueColor) {
            if ((cachedImage == null) ||
                (cachedImage.getWidth() != width) || (cachedImage.getHeight() != height) ||
                (cachedImage.getType() != BufferedImage.TYPE_INT_ARGB)) {
                cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            int[] destPixels = ((DataBufferInt)(cachedImage.getRaster().getDataBuffer())).getData();
            for(int idx = 0; idx < destPixels.length; ++idx)
                destPixels[idx] = pixels[idx] ^ 0xff000000;
            return cachedImage;
        }
        if ((cachedImage == null) ||
            (cachedImage.getWidth() != width) || (cachedImage.getHeight() != height) ||
            (cachedImage.getType() != BufferedImage.TYPE_INT_RGB)) {
            cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        int[] destPixels = ((DataBufferInt)(cachedImage.getRaster().getDataBuffer())).getData();
        System.arraycopy(pixels, 0, destPixels, 0, pixels.length);
        return cachedImage;
    }

    void setPaletteMode(int paletteMode) {
        this.paletteMode = paletteMode;
    }

    /**
     * Stored as the dither mode: 1 ordered, 2 error diffusion, anything else nearest color without
     * dithering.
     */
    void setQuantizeMode(int quantizeMode) {
        this.ditherMode = quantizeMode;
    }

    void setInterlace(boolean interlace) {
        this.interlace = interlace;
    }

    void setBackground(int background) {
        this.background = background;
    }

    void setAntiAlias(boolean antiAlias, int antiAliasMode) {
        this.antiAlias = antiAlias;
        this.antiAliasMode = antiAliasMode;
    }

    /**
     * True only for a real background color: -1 requests an alpha channel and Chart.Transparent
     * means no background.
     */
    private boolean hasBackground() {
        return (background != -1) && (background != Chart.Transparent);
    }

    // Colors that refer to a brush are resolved through at most 20 levels of brushes.
    int paintPixel(int fillColor, int x, int y) {
        // The loop runs while the top nine bits are set, which is true of brush references
        // (0xfffe....) and super-pixel handles alike. Anything getBrush does not recognise gives
        // Chart.Transparent. After 20 steps the last value is returned unresolved, so brushes that
        // refer to each other cannot loop forever.
        for(int d = 0; d < 20 && ((fillColor & 0xff800000) == 0xff800000); ++d) {
            ColorBrush brush = getBrush(fillColor);
            if (brush == null) return Chart.Transparent;
            fillColor = brush.colorAt(x, y);
        }
        return fillColor;
    }

    // A brush reference holds 0xfffe in its upper 16 bits and the brush slot in its lower 16 bits.
    ColorBrush getBrush(int fillColor) {
        if ((fillColor & ~0xffff) != 0xfffe0000)
            return null;
        ColorBrush brush = null;
        int index = fillColor & 0xffff;
        // Slots at or past brushCount, and slots never filled, read as null. With setSubDrawMode
        // the lookup then continues in the parent, and from there up its own chain.
        if (index < brushCount)
            brush = brushes[index];
        return (brush == null) && inheritParentBrushes && (parent != null) ? parent.getBrush(fillColor) : brush;
    }

    /**
     * Stores the brush in the slot named by the low 16 bits of paletteIndex and returns
     * paletteIndex unchanged, so callers can use it directly as a color. The array grows to
     * max(index + 100, twice its length), never above 65536: with 1000 slots, index 1500 grows it
     * to 2000. The upper 16 bits are not checked here, and getBrush finds the brush only through
     * values whose upper half is 0xfffe.
     */
    private int setBrush(int paletteIndex, ColorBrush brush) {
        int index = paletteIndex & 0xffff;
        if (index >= brushes.length) {
            ColorBrush[] grown = new ColorBrush[Math.min(0x10000, Math.max(index + 100, brushes.length * 2))];
            System.arraycopy(brushes, 0, grown, 0, brushes.length);
            brushes = grown;
        }
        if (index < brushes.length) {
            brushCount = Math.max(brushCount, index + 1);
            brushes[index] = brush;
        }
        return paletteIndex;
    }

    /**
     * Brightness is stored in 1/1024 units, so 1.0 gives 1024 (no change) and 0.5 gives 512.
     */
    int setBrightnessColor(int paletteIndex, int color, double brightness) {
        return setBrush(paletteIndex, new BrightnessAdjustmentBrush(this, color, (int) ChartUtils.round(brightness * 1024.0)));
    }

    void setPatternColor(int paletteIndex, int[] patternPixels, int patternWidth, int patternHeight, int offsetX, int offsetY) {
        setBrush(paletteIndex, new PatternBrush(patternPixels, patternWidth, patternHeight, offsetX, offsetY));
    }

    /**
     * Loads the image named by path through metaDraw and tiles it as a pattern brush offset by
     * (offsetX, offsetY).
     */
    void setPatternTextColor(int paletteIndex, String path, int offsetX, int offsetY) {
        DrawArea.Canvas canvas = metaDraw.openCanvas(path);
        setPatternColor(paletteIndex, canvas.pixels, canvas.width, canvas.height, offsetX, offsetY);
    }

    /**
     * isHorizontal becomes ZoneBrush's inverted flag, which makes the brush compare y with
     * threshold instead of x.
     */
    int setZoneColor(int paletteIndex, boolean isHorizontal, int threshold, int colorBelow, int colorAbove) {
        return setBrush(paletteIndex, new ZoneBrush(isHorizontal, threshold, colorBelow, colorAbove));
    }

    /**
     * colors holds the (position, value) knot pairs of LightingBrush's shading curves; the center
     * is rounded to whole pixels.
     */
    void setLightingColor(int paletteIndex, int[] colors, int baseColor, double angle, double sharpness, double cx, double cy, boolean reserved) {
        int centerX = (int) ChartUtils.round(cx);
        int centerY = (int) ChartUtils.round(cy);
        setBrush(paletteIndex, new LightingBrush(this, colors, null, baseColor, angle, sharpness, centerX, centerY));
    }

    /**
     * The ends are rounded to whole pixels. Shading runs 0..255 from (x1, y1) to (x2, y2) and is
     * clamped beyond them, since the brush is built with wrap false.
     */
    void setLinearLightingColor(int paletteIndex, int[] colors, int baseColor, double x1, double y1, double x2, double y2, boolean reserved) {
        int startX = (int) ChartUtils.round(x1);
        int startY = (int) ChartUtils.round(y1);
        int endX = (int) ChartUtils.round(x2);
        int endY = (int) ChartUtils.round(y2);
        setBrush(paletteIndex, new LightingBrush(this, colors, null, baseColor, startX, startY, endX, endY, false));
    }

    /**
     * The shading level grows with the elliptical distance from (cx, cy) and reaches 255 at the
     * radii.
     */
    void setRadialLightingColor(int paletteIndex, int[] colors, int baseColor, int cx, int cy, int radiusX, int radiusY) {
        setBrush(paletteIndex, new RadialLightingBrush(this, colors, null, baseColor, cx, cy, radiusX, radiusY));
    }

    /**
     * strength scales the hashed brightness noise of MetalTextureBrush; 0 leaves the base color as
     * it is.
     */
    void setBrushedTextureColor(int paletteIndex, int color, int strength) {
        setBrush(paletteIndex, new MetalTextureBrush(this, color, strength));
    }

    /**
     * The gradient runs around (originX, originY), from startAngle to endAngle measured clockwise
     * from straight up.
     */
    void setAngleGradientColor(int paletteIndex, double originX, double originY, double startAngle, double endAngle, double gradientSteps, double zoomFactor, int[] gradient) {
        setBrush(paletteIndex, new AngleGradientBrush(gradient, originX, originY, startAngle, endAngle));
    }

    /**
     * dashInfo packs four run lengths, one per byte, as described in DashLineBrush.
     */
    int setDashLineColor(int paletteIndex, int color, int dashInfo) {
        return setBrush(paletteIndex, new DashLineBrush(color, dashInfo));
    }

    /**
     * Builds the two-stop array [0, colorA, 256, colorB], with colorA at position 0 and colorB at
     * 256, installs it as a linear gradient in paletteIndex and returns that index as the color.
     */
    private int addGradientBrushEx(int paletteIndex, int startX, int startY, int endX, int endY, int colorA, int colorB, boolean repeat) {
        int[] refGradient = new int[4];
        refGradient[1] = colorA;
        refGradient[2] = 256;
        refGradient[3] = colorB;
        setLinearGradientColor(paletteIndex, startX, startY, endX, endY, refGradient, repeat);

        return paletteIndex;
    }

    /**
     * gradient holds (position, color) pairs, and the last position is the full length of the
     * gradient. A gradient with more than two stops whose last position exceeds 256 gets the
     * table-based PreciseGradientBrush; any other gets the 256-entry GradientBrush. So [0, a, 256,
     * b] uses GradientBrush, while [0, a, 512, b, 1024, c] uses the precise one.
     */
    void setLinearGradientColor(int paletteIndex, double startX, double startY, double endX, double endY, int[] gradient, boolean repeat) {
        int x1 = (int) ChartUtils.round(startX);
        int y1 = (int) ChartUtils.round(startY);
        int x2 = (int) ChartUtils.round(endX);
        int y2 = (int) ChartUtils.round(endY);

        setBrush(paletteIndex, (gradient.length > 4) && (gradient[gradient.length - 2] > 256) ?
            new PreciseGradientBrush(x1, y1, x2, y2, gradient, repeat) :
            new GradientBrush(x1, y1, x2, y2, gradient, repeat));
    }

    /**
     * The same rule as setLinearGradientColor picks between the precise and the 256-entry radial
     * brush.
     */
    void setRadialGradientColor(int paletteIndex, int cx, int cy, int radiusX, int radiusY, int[] gradient, boolean repeat) {
        setBrush(paletteIndex, (gradient.length > 4) && (gradient[gradient.length - 2] > 256) ?
            new PreciseRadialGradientBrush(gradient, cx, cy, radiusX, radiusY, repeat) :
            new RadialGradientBrush(gradient, cx, cy, radiusX, radiusY, repeat));
    }

    /**
     * Replaces every pixel with its palette entry from a quantiser limited to 2..256 colors,
     * optionally graying first, and returns the palette size. Graying averages the three channels
     * and clears the transparency byte, so (30, 60, 90) becomes an opaque (60, 60, 60).
     */
    int reduceColors(int maxColors, boolean grayscale) {
        int colorCount = ChartUtils.clamp(2, maxColors, 256);
        if (grayscale) {
            for(int i = 0; i < width * height; ++i) {
                int color = pixels[i];
                int gray = (((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff)) / 3;
                pixels[i] = (gray << 16) | (gray << 8) | gray;
            }
        }
        ColorQuantizer q = new ColorQuantizer(colorCount, 0);
        for(int i = 0; i < width * height; ++i)
            q.add(pixels[i]);

        int[] palette = new int[256];
        byte[] colorIndexes = new byte[width * height];
        // transparentIndex -1 reserves no slot, so the background is not put into the palette.
        int paletteSize = quantizeWith(q, palette, colorIndexes, -1);
        int pixelCount = width * height;
        for(int i = 0; i < pixelCount; ++i)
            pixels[i] = palette[colorIndexes[i] & 0xff];
        return paletteSize;
    }

    /**
     * Snapshots pixels and size, reusing the snapshot array when its length already matches, so
     * repeated saves of one size allocate once.
     */
    void saveState(){
        if(this.pixels == null) {
            savedPixels = null;
        } else if ((savedPixels != null) && (pixels.length == savedPixels.length)) {
            System.arraycopy(pixels, 0, savedPixels, 0, pixels.length);
        } else {
            savedPixels = pixels.clone();
        }
        // savedWidth and savedHeight keep the width and height, and the clip is reset to the
        // whole image.
        savedWidth = width;
        savedHeight = height;

        setClipRect(0, 0, width - 1, height - 1);
    }

    /**
     * With isReversed true, the snapshot is copied back and kept for later restores. With false,
     * the current and saved images and sizes are swapped, so calling it twice returns to the state
     * before the first call. Either way the clip is reset to the whole image.
     */
    void restoreState(boolean isReversed) {
        if (isReversed) {
            if(savedPixels == null) {
                pixels = null;
            } else if ((pixels != null) && (savedPixels.length == pixels.length)) {
                System.arraycopy(savedPixels, 0, pixels, 0, pixels.length);
            } else {
                pixels = savedPixels.clone();
            }
            width = savedWidth;
            height = savedHeight;
        }
        else
        {
            int tmp = width;
            width = savedWidth;
            savedWidth = tmp;
            tmp = height;
            height = savedHeight;
            savedHeight = tmp;
            int[] tmp2 = pixels;
            pixels = savedPixels;
            savedPixels = tmp2;
        }

        setClipRect(0, 0, width - 1, height - 1);
    }

    /**
     * Composites color2 over color1, with transparency in the top byte. An opaque source or a
     * transparent destination yields the source, and a transparent source yields the destination.
     * Over an opaque destination the source opacity 256 - a2 mixes the channels in two packed
     * multiplies: a2 = 128 is raised to 129, so red 200 under red 0 gives (129 * 200 + 128) >> 8 =
     * 101. color2 is resolved through paintPixel first.
     */
    private int blendOver(int color1, int color2, int x, int y)  {
        color2 = paintPixel(color2, x, y);
        int a1 = (color1 >> 24) & 0xff;
        int a2 = (color2 >> 24) & 0xff;
        if ((a2 == 0) || (a1 == 0xff)) return color2;
        if (a2 == 0xff) return color1;
        if (a1 == 0) {
            a2 += (a2 >= 128) ? 1 : 0;
            return ((((a2 * (color1 & 0xff00ff) + (256 - a2) * (color2 & 0xff00ff) + 0x00800080) >> 8) & 0xff00ff) |
                    (((a2 * (color1 & 0x00ff00) + (256 - a2) * (color2 & 0x00ff00) + 0x00008000) >> 8) & 0x00ff00));
        }

        // General case: the transparencies multiply (d3 / 255). The source is weighted by its
        // opacity and the destination by its opacity times the source's transparency, and d4
        // equals d1 + d2. For two pixels of transparency 128 the result has transparency 64, with
        // source weight 32385 against destination weight 16256.
        int d1 = 255 * (255 - a2);
        int d2 = (255 - a1) * a2;
        int d3 = a2 * a1;
        int d4 = 255 * 255 - d3;
        return ((d3 / 255) << 24) |
                (((d2 * ((color1 >> 16) & 0xff) + d1 * ((color2 >> 16) & 0xff)) / d4) << 16) |
                (((d2 * ((color1 >> 8) & 0xff) + d1 * ((color2 >> 8) & 0xff)) / d4) << 8) |
                (( (d2 * (color1 & 0xff) + d1 * (color2 & 0xff)) / d4));
    }

    /**
     * Blends source minColor over destination maxColor with per-channel coverage packed as
     * 0xRRGGBB in alpha, as glyph bitmaps supply it. The coverage is scaled by the source's
     * opacity. The result's transparency is 255 minus a green-weighted average of the three
     * coverages, and each channel is mixed in gamma space with its own coverage. An opaque source
     * at coverage 128 over an opaque destination mixes each channel with weights 127 and 128 and
     * stays opaque.
     */
    private int blendAlpha(int maxColor, int minColor, int alpha) {
        int a1 = 255 - ((minColor >> 24) & 0xff);
        int r = (alpha >> 16) & 0xff;
        int g = (alpha >> 8) & 0xff;
        int b = alpha & 0xff;
        if (a1 != 255) {
            r = (a1 * r) / 255;
            g = (a1 * g) / 255;
            b = (a1 * b) / 255;
        }

        a1 = 255 - ((r + 2*g + b + 2) / 4);
        int a2 = 255 - ((maxColor >> 24) & 0xff);
        if ((a2 == 0) || (a1 == 0))
            return (a1 == 255) ? Chart.Transparent : ((a1 << 24) | (minColor & 0xffffff));
        if (a2 == 255) {
            return (interpolateGamma((maxColor >> 16) & 0xff, (minColor >> 16) & 0xff, 255 - r, r) << 16) |
                   (interpolateGamma((maxColor >> 8) & 0xff, (minColor >> 8) & 0xff, 255 - g, g) << 8) |
                   interpolateGamma((maxColor) & 0xff, (minColor) & 0xff, 255 - b, b);
        } else {
            // The two transparencies multiply, as in blendOver. In the weights below, p1 + p2 is
            // never zero because a2 is above 0 here.
            a1 = a1 * (255 - a2) / 255;
            if (a1 == 255) return Chart.Transparent;
            else {
                return (a1 << 24) |
                        (interpolateGamma((maxColor >> 16) & 0xff, (minColor >> 16) & 0xff, a2 * (255 - r), 255 * r) << 16) |
                        (interpolateGamma((maxColor >> 8) & 0xff, (minColor >> 8) & 0xff, a2 * (255 - g), 255 * g) << 8) |
                        interpolateGamma((maxColor) & 0xff, (minColor) & 0xff, a2 * (255 - b), 255 * b);
            }
        }
    }

    /**
     * Both values go through gammaTable, are averaged with weights p1 and p2, and come back
     * through inverseGammaTable; p1 + p2 must be positive. With gamma 1.4, an even mix of 0 and
     * 255 averages to 127 in gamma space and comes back as about 155, not 127.
     */
    private int interpolateGamma(int c1, int c2, int p1, int p2) {
        updateGammaTables();
        return inverseGammaTable[(gammaTable[c1] * p1 + gammaTable[c2] * p2) / (p1 + p2)];
    }

    private void updateGammaTables() {
        int m = resolveGammaPercent();
        // Tables are built on first use and rebuilt only when resolveGammaPercent returns a
        // different value.
        if ((gammaTable == null) || (gammaPercent != m)) {
            gammaPercent = m;
            gammaTable = buildGammaTable(gammaPercent / 100.0);
            inverseGammaTable = buildGammaTable(100.0 / gammaPercent);
        }
    }

    /**
     * The text gamma in hundredths (140 is 1.4) of the anti-alias technology, mode 2 meaning the
     * default technology. A gamma of 0 or less gives 140, which keeps the tables usable.
     */
    private int resolveGammaPercent() {
        int g = Chart.clearTypeGamma(antiAliasMode != 2 ? antiAliasMode : defaultAntiAliasMode());
        return (g > 0) ? g : 140;
    }

    /**
     * Entry c is round(255 * (c / 255)^gamma), so entries 0 and 255 stay 0 and 255 for any
     * positive gamma; with gamma 1.4, entry 128 is about 97.
     */
    private int[] buildGammaTable(double gamma) {
        int[] table = new int[256];
        for(int c = 0; c < 256; ++c) {
            double t = Math.pow(c / 255.0, gamma);
            t = Math.round(t * 255);
            table[c] = (int) t;
        }
        return table;
    }

    /**
     * A fill color of 0xff000000 skips the interior; the edges are still drawn unless noEdge
     * is set. More than 20 edges go to the active-edge version.
     */
    private void scanFill(AAEdge[] edge, int edgeCount, int fillColor, boolean isClosed, boolean noEdge) {
        if (edgeCount > 20) {
            fillSortedEdges(edge, edgeCount, fillColor, isClosed, noEdge);
            return;
        }
        if (fillColor != Chart.Transparent) {
            // The fill rows run from the top of the edges to their bottom, within the clip; a
            // closed path starts one row lower.
            int minY = (int) edge[0].minY();
            int maxY = (int) edge[0].maxY();
            for(int i = 1; i < edgeCount; ++i) {
                minY = Math.min(minY, (int) Math.ceil(edge[i].minY()));
                maxY = Math.max(maxY, (int) Math.floor(edge[i].maxY()));
            }

            minY = Math.max(clipMinY, minY + (isClosed ? 1 : 0));
            maxY = Math.min(clipMaxY, maxY);

            AAEdge.Point[] startEdges = new AAEdge.Point[edgeCount];
            // For each row, the crossings of the edges that cover it are sorted by x, and
            // consecutive pairs (1st-2nd, 3rd-4th, ...) bound the filled spans, an even-odd rule.
            // A leftover odd crossing is ignored.
            for(int y = minY; y <= maxY; ++y) {
                int j = 0;
                for(int i = 0; i < edgeCount; ++i)
                    if (edge[i].covers(y)) startEdges[j++] = edge[i].pointAt(y);

                Arrays.sort(startEdges, 0, j);

                for(int i = 1; i < j; i += 2)
                    fillSpan(y, startEdges[i - 1], startEdges[i], fillColor, isClosed);
            }
        }

        if(noEdge)
            return;
        // Edges are outlined after the fill, so the outline is drawn on top of it.
        for(int j = 0; j < edgeCount; ++j)
            edge[j].draw(this);
    }

    /**
     * Gives the same spans as scanFill's loop but keeps an active edge list. Edges sorted by top y
     * join workingEdge once the scan reaches their top, and an edge that no longer covers the row
     * is dropped by moving the last active edge into its place, so each row only tests edges that
     * have started.
     */
    private void fillSortedEdges(AAEdge[] edge, int edgeCount, int fillColor, boolean isClosed, boolean noEdge) {
        if (fillColor != Chart.Transparent) {
            AAEdge[] sortedEdge = new AAEdge[edgeCount];
            System.arraycopy(edge, 0, sortedEdge, 0, edgeCount);
            Arrays.sort(sortedEdge);
            int minY = Math.max(clipMinY, (int) Math.ceil(sortedEdge[0].minY()) + (isClosed ? 1 : 0));
            double maxEdgeY = sortedEdge[0].maxY();
            for(int i = 1; i < edgeCount; ++i)
                maxEdgeY = Math.max(maxEdgeY, sortedEdge[i].maxY());

            int maxY = Math.min(clipMaxY, (int) Math.floor(maxEdgeY));
            AAEdge[] workingEdge = new AAEdge[edgeCount];
            AAEdge.Point[] edgePoint = new AAEdge.Point[edgeCount];
            int j = 0;
            int end = 0;
            for(int y = minY; y <= maxY; ++y) {
                while((j < edgeCount) && (y >= sortedEdge[j].minY()))
                    workingEdge[end++] = sortedEdge[j++];

                int k = 0;
                // After a removal, i-- makes the loop examine the edge just moved into slot i.
                for(int i = 0; i < end; ++i) {
                    if (workingEdge[i].covers(y))
                        edgePoint[k++] = workingEdge[i].pointAt(y);
                    else workingEdge[i--] = workingEdge[--end];

                }

                Arrays.sort(edgePoint, 0, k);

                for(int i = 1; i < k; i += 2)
                    fillSpan(y, edgePoint[i - 1], edgePoint[i], fillColor, isClosed);

            }
        }

        if(noEdge) return;
        for(int j = 0; j < edgeCount; ++j)
            edge[j].draw(this);
    }

    /**
     * Fills one scan row between a left crossing edge1 and a right crossing edge2. The solid
     * interior goes through drawHLine. From each crossing outward, pixels are blended with a
     * coverage that drops by the edge's weight per pixel until it reaches zero or the edge's x
     * range ends, and the coverage of the opposite edge is subtracted so that narrow spans stay
     * partial. Closed paths pull both ends in by half a pixel. A vertical left edge at x = 10 with
     * weight 1 gives pixel 10 coverage 0.5 and solid fill from x = 11.
     */
    private void fillSpan(int y, AAEdge.Point edge1, AAEdge.Point edge2, int color, boolean isClosed) {
        double weight1 = edge1.weight;
        double weight2 = edge2.weight;
        double inset = 0;
        if (isClosed) inset = 0.5;

        double start = ChartUtils.clamp(edge1.minX, edge1.x + 0.5 / weight1, edge1.maxX + inset) + inset;
        double end = ChartUtils.clamp(edge2.minX - inset, edge2.x - 0.5 / weight2, edge2.maxX) - inset;
        int minLeft = Math.max(clipMinX, (int) Math.ceil(edge1.minX));
        int maxRight = Math.min(clipMaxX, (int) Math.floor(edge2.maxX));
        int leftPx = (int) Math.floor(start);
        int rightPx = (int) Math.ceil(end);
        if (leftPx >= rightPx) rightPx = leftPx + 1;
        int x = Math.min(clipMaxX, leftPx);
        double alpha = weight1 * (x - edge1.x - inset) + 0.5;

        double beta = weight2 * (x - edge2.x + inset) + 0.5;
        while((alpha > 0) && (x >= minLeft)) {
            double t = alpha - Math.max(0, beta);
            blendPixel(x, y, color, t);

            alpha -= weight1;
            beta -= weight2;
            --x;
        }

        x = Math.max(clipMinX, rightPx);
        alpha = weight1 * (edge1.x + inset - x) + 0.5;

        beta = weight2 * (edge2.x - inset - x) + 0.5;
        while((beta > 0) && (x <= maxRight)) {
            double t = beta - Math.max(0, alpha);
            blendPixel(x, y, color, t);

            alpha -= weight1;
            beta -= weight2;
            ++x;
        }

        leftPx++;
        rightPx--;
        if (leftPx <= rightPx)
            drawHLine(leftPx, rightPx, y, color);
    }

    /**
     * Builds an indexed copy of the image. If the exact colors, plus the background when there is
     * one, fit in 256 entries, they are used directly, and index 0 is transparent when there is a
     * background. Otherwise the image is quantised only when forceQuantize is set or there is a
     * background; in every other case null is returned and callers fall back to truecolor output.
     */
    private PaletteImage buildPalette(boolean forceQuantize) {
        PaletteImage image = new PaletteImage();
        image.palette = new int[256];
        image.indices = new byte[width * height];
        image.paletteSize = paletteFromPixels(image.palette, image.indices);
        // paletteFromPixels returns 257 as soon as a 257th color is met, which fails this test.
        if (image.paletteSize <= 256) {
            image.transparentIndex = hasBackground() ? 0 : -1;
            return image;
        }
        if (!(forceQuantize || hasBackground()))
            return null;

        if (!hasBackground()) {
            ColorQuantizer q = new ColorQuantizer(256, 0);
            for(int i = 0; i < width * height; ++i)
                q.add(pixels[i]);

            image.transparentIndex = -1;
            image.paletteSize = quantizeWith(q, image.palette, image.indices, image.transparentIndex);
            return image;
        }
        else {
            int bgRgb = background & 0xffffff;
            // With a background, its RGB is kept out of the quantiser, which is built with 255 and
            // 1 instead of 256 and 0; quantizeWith then writes the background into slot 0.
            ColorQuantizer q = new ColorQuantizer(256 - 1, 0 + 1);
            for(int i = 0; i < width * height; ++i) {
                int rgb = pixels[i] & 0xffffff;
                if (rgb != bgRgb)
                    q.add(rgb);
            }

            image.transparentIndex = 0;
            image.paletteSize = quantizeWith(q, image.palette, image.indices, image.transparentIndex);
            return image;
        }
    }

    /**
     * Copies the quantiser's palette into targetLut and puts the background into transparentIndex
     * when that index is 0..255. Pixels are then mapped with the selected dither mode: 1 ordered,
     * 2 error diffusion, anything else nearest color. Returns the number of entries used, at least
     * transparentIndex + 1 when a slot is reserved.
     */
    private int quantizeWith(Quantizer q, int[] targetLut, byte[] targetPixels, int transparentIndex) {
        int[] palette = q.palette();
        int usedColors = q.colorCount();
        System.arraycopy(palette, 0, targetLut, 0, usedColors);
        if (ChartUtils.inRange(0, transparentIndex, 0xff)) {
            targetLut[transparentIndex] = this.background;
            usedColors = Math.max(usedColors, transparentIndex + 1);
        }

        switch(ditherMode) {
        case 0x00000001: orderedDither(q, targetLut, targetPixels, transparentIndex); break;
        case 0x00000002: errorDiffusionDither(q, targetLut, targetPixels, transparentIndex); break;
        default: fillPaletteIndices(q, targetLut, targetPixels, transparentIndex);
        }

        return usedColors;
    }

    /**
     * Collects the exact RGB colors into paletteLut and writes each pixel's index; the
     * transparency byte is dropped. A background is added first, so it gets index 0. Returns the
     * count, or 257 once a 257th color is needed, in which case targetPixels is only partly
     * written.
     */
    private int paletteFromPixels(int[] paletteLut, byte[] targetPixels) {
        PaletteBuilder builder = new PaletteBuilder(paletteLut);

        if (hasBackground())
            builder.indexOf(background);

        for(int i = 0; i < width * height; ++i) {
            int index = builder.indexOf(pixels[i]);
            if (index >= 0x00000100) return 0x00000100 + 1;
            targetPixels[i] = (byte) index;
        }

        return builder.getSize();
    }

    /**
     * Sends each pixel to the quantiser's entry for it, or to transparentIndex when its RGB equals
     * the background's.
     */
    private void fillPaletteIndices(Quantizer q, int[] targetLut, byte[] targetPixels, int transparentIndex) {
        // Without a reserved slot, transparentColor is 0xff000000, which a color masked to 24 bits
        // never equals, so no pixel is sent to that slot.
        int transparentColor = ChartUtils.inRange(0, transparentIndex, 0xff) ? (this.background & 0xffffff) : 0xff000000;
        for(int i = 0; i < width * height; ++i) {
            int color = pixels[i];
            if((color & 0xffffff) == transparentColor) {
                targetPixels[i] = (byte)transparentIndex;
            }
            else
            {
                targetPixels[i] = (byte) q.colorAt(color);
            }
        }
    }

    //draws the cross section of a thick line at one point along the line
    private static class LineStroke
    {
        /**
         * Pixels drawn on each side of the center pixel across the line; before + after + 1 is the
         * line width.
         */
        private int before;
        private int after;
        /**
         * True for lines steeper than 45 degrees, where major is y and the cross-section runs
         * along x.
         */
        private boolean steep;

        LineStroke(int before, int after, boolean steep)
        {
            this.before = before;
            this.after = after;
            this.steep = steep;
        }

        /**
         * Resolves the brush once, at the center pixel, and writes that one color across the whole
         * cross-section; width 3 covers offsets -1..1.
         */
        void draw(DrawBMP bmp, int major, int minor, int color)
        {
            int c;
            if (steep)
                c = bmp.paintPixel(color, minor, major);
            else
                c = bmp.paintPixel(color, major, minor);
            for (int offset = -before; offset <= after; offset++)
            {
                if (steep)
                    bmp.setPixel(minor + offset, major, c);
                else
                    bmp.setPixel(major, minor + offset, c);
            }
        }
    }

    //get the pixel at (x,y). It is (-1) if (x,y) is out of bound.
    int getPixel(int x, int y)
    {
        int result = -1;
        if ((x >= 0) && (x < width) && (y >= 0) && (y < height))
            result = pixels[y * width + x];
        return result;
    }

    //blend pixel (x,y) with color using the given alpha
    void blendPixel(int x, int y, int color, int alpha)
    {
        // alpha is per-channel coverage packed as 0xRRGGBB, as drawText passes it from glyph
        // bitmaps, and 0 draws nothing.
        if ((x < clipMinX) || (x > clipMaxX) || (y < clipMinY) || (y > clipMaxY) || (alpha == 0))
            return;
        int c = paintPixel(color, x, y);
        if (c == Chart.Transparent) // transparent
            return;
        int i = (y * width) + x;
        {
            int current = pixels[i];
            // A pixel whose top nine bits are all set is resolved to its average colour before it is
            // blended.
            if ((current & 0xff800000) == 0xff800000)
            {
                current = averageColor(current);
            }
            // blendAlpha does the gamma-space per-channel mix with these coverages.
            pixels[i] = blendAlpha(current, c, alpha);
        }
    }

    private static int defaultAntiAliasMode()
    {
        return DrawArea.getDefaultAntiAliasMode();
    }

    //mode 2 means the default mode is used
    private int effectiveAntiAliasMode()
    {
        return Chart.clearTypeMode(antiAliasMode != Chart.AutoAntiAlias ? antiAliasMode : defaultAntiAliasMode());
    }

    //sample the image at (x,y) using the given filter scaled by (scaleX, scaleY)
    int sampleFiltered(double x, double y, int filterType, double scaleX, double scaleY)
    {
        Filter filter = createFilter(filterType);
        // Returns Chart.Transparent when the filter window lies entirely outside the image on any
        // side.
        double rx = filter.support() * scaleX;
        int left = (int)Math.ceil(x - rx);
        if (left >= width)
            return Chart.Transparent;
        int right = (int)Math.floor(x + rx);
        if (right < 0)
            return Chart.Transparent;
        double ry = filter.support() * scaleY;
        int top = (int)Math.ceil(y - ry);
        if (top >= height)
            return Chart.Transparent;
        int bottom = (int)Math.floor(y + ry);
        if (bottom < 0)
            return Chart.Transparent;

        // Windows fully inside the image skip the per-tap bounds checks and may take the shortcut
        // for a uniform area.
        boolean inside = left >= 0 && right < width - 1 && top >= 0 && bottom < height;
        if (inside)
        {
            //no need to filter if all pixels in the area are the same
            boolean uniform = true;
            int first = pixels[top * width + left];
            for (int row = top; uniform && row <= bottom; row++)
            {
                int rowStart = row * width;
                for (int col = left; col <= right; col++)
                {
                    if (pixels[rowStart + col] != first)
                    {
                        uniform = false;
                        break;
                    }
                }
            }
            if (uniform)
                return first;
        }

        // Row weights are computed once per call; scaleX and scaleY widen the kernel, so with a
        // triangle filter at scale 2 a tap one pixel away weighs 0.5.
        double[] rowWeights = new double[bottom - top + 1];
        for (int row = top; row <= bottom; row++)
            rowWeights[row - top] = filter.weight((y - row) / scaleY);

        double alphaSum = 0.0;
        double redSum = 0.0;
        double greenSum = 0.0;
        double blueSum = 0.0;
        double weightSum = 0.0;
        double colorWeightSum = 0.0;
        for (int col = left; col <= right; col++)
        {
            double colWeight = filter.weight((x - col) / scaleX);
            for (int row = top; row <= bottom; row++)
            {
                double w = colWeight * rowWeights[row - top];
                //pixels outside the image are transparent
                int pixel = !inside && (!ChartUtils.inRange(0, row, height - 1) || !ChartUtils.inRange(0, col, width - 1))
                    ? Chart.Transparent : pixels[row * width + col];
                //colors are weighted by their opacity
                double colorWeight = (255 - (pixel >> 24 & 0xff)) * w;
                alphaSum += (pixel >> 24 & 0xff) * w;
                redSum += (pixel >> 16 & 0xff) * colorWeight;
                greenSum += (pixel >> 8 & 0xff) * colorWeight;
                blueSum += (pixel & 0xff) * colorWeight;
                weightSum += w;
                colorWeightSum += colorWeight;
            }
        }

        // Colors are divided by the opacity-weighted sum, so transparent taps do not darken the
        // result. If every tap is fully transparent this is 0 / 0, but alpha is then 255 and the
        // method returns Chart.Transparent before the colors are packed.
        double red = redSum / colorWeightSum;
        double green = greenSum / colorWeightSum;
        double blue = blueSum / colorWeightSum;
        double alpha = alphaSum / weightSum;
        // Transparency that would round to 255 is normalised to the single value
        // Chart.Transparent.
        if (alpha >= 254.5)
            return Chart.Transparent;
        return clampToByte(alpha) << 24 | clampToByte(red) << 16 | clampToByte(green) << 8 | clampToByte(blue);
    }

    //draw a horizontal line from (x1,y) to (x2,y)
    private void drawHLine(int x1, int x2, int y, int color)
    {
        if (y >= clipMinY && y <= clipMaxY && color != Chart.Transparent)
        {
            // The two ends may come in either order and are both inclusive.
            if (x1 > x2)
            {
                int t = x1;
                x1 = x2;
                x2 = t;
            }
            int start = Math.max(x1, clipMinX);
            int end = Math.min(x2, clipMaxX);
            if (start > end)
                return;
            if ((color & ~0xffffff) == 0)
            {
                //opaque color can be written directly
                int rowStart = y * width;
                int pos = start + rowStart;
                int last = end + rowStart;
                while (pos <= last)
                    pixels[pos++] = color;
                return;
            }
            // Translucent colors are blended per pixel, and blendOver gets the position of each
            // one.
            int pos = y * width + start;
            while (start <= end)
            {
                pixels[pos] = blendOver(pixels[pos], color, start, y);
                start++;
                pos++;
            }
        }
    }

    //draw a vertical line from (x,y1) to (x,y2)
    private void drawVLine(int y1, int y2, int x, int color)
    {
        // Unlike drawHLine, every pixel goes through blendOver, even for an opaque color; both
        // ends are inclusive.
        if (x >= clipMinX && x <= clipMaxX && color != Chart.Transparent)
        {
            if (y1 > y2)
            {
                int t = y1;
                y1 = y2;
                y2 = t;
            }
            int start = Math.max(y1, clipMinY);
            int end = Math.min(y2, clipMaxY);
            if (start > end)
                return;
            int pos = start * width + x;
            while (start <= end)
            {
                pixels[pos] = blendOver(pixels[pos], color, x, start);
                start++;
                pos += width;
            }
        }
    }

    //forget the last line so that the next line is not joined to it
    void resetPolyline()
    {
        // A value no real coordinate equals, so the next addPolylineSegment never joins to the last line.
        lastX2 = Chart.NoValue;
    }

    /**
     * Records a segment as the previous one without drawing it, so the next addPolylineSegment
     * that starts at (x2, y2) with the same width gets a join.
     */
    void startPolyline(double x1, double y1, double x2, double y2, int lineWidth)
    {
        // In aliased mode coordinates are stored rounded, matching the rounding addPolylineSegment applies
        // before its join test.
        if (!antiAlias)
        {
            lastX1 = (int)ChartUtils.round(x1);
            lastY1 = (int)ChartUtils.round(y1);
            lastX2 = (int)ChartUtils.round(x2);
            lastY2 = (int)ChartUtils.round(y2);
        }
        else
        {
            lastX1 = x1;
            lastY1 = y1;
            lastX2 = x2;
            lastY2 = y2;
        }
        lastLineWidth = lineWidth;
    }

    //draw a line, joining it to the last line if it starts where the last line ends
    void addPolylineSegment(double x1, double y1, double x2, double y2, int color, int lineWidth)
    {
        // The segment is drawn first. A join follows only if it starts exactly where the previous
        // segment ended, has the same width, and that width is above 1. Its end points, rounded in
        // aliased mode, then become the reference for the next segment.
        if (color != Chart.Transparent && lineWidth > 0)
        {
            drawLine(x1, y1, x2, y2, color, lineWidth);
            if (!antiAlias)
            {
                x1 = (int)ChartUtils.round(x1);
                y1 = (int)ChartUtils.round(y1);
                x2 = (int)ChartUtils.round(x2);
                y2 = (int)ChartUtils.round(y2);
            }
            if (lastX2 == x1 && lastY2 == y1 && lineWidth == lastLineWidth && lineWidth > 1)
                drawLineJoin(x2, y2, color, lineWidth);
            lastX1 = x1;
            lastY1 = y1;
            lastX2 = x2;
            lastY2 = y2;
            lastLineWidth = lineWidth;
        }
    }

    //fill the corner between the last line and the line going to (x,y)
    private void drawLineJoin(double x, double y, int color, int lineWidth)
    {
        // Each segment's direction is reduced to its dominant axis, so the corner is treated as a
        // right angle between a horizontal and a vertical stroke; a zero-length segment counts as
        // horizontal.
        double dx1 = lastX2 - lastX1;
        double dy1 = lastY2 - lastY1;
        if (dx1 == 0.0 && dy1 == 0.0)
            dx1 = 1.0;
        if (Math.abs(dx1) >= Math.abs(dy1))
            dy1 = 0.0;
        else
            dx1 = 0.0;
        double dx2 = x - lastX2;
        double dy2 = y - lastY2;
        if (dx2 == 0.0 && dy2 == 0.0)
            dx2 = 1.0;
        if (Math.abs(dx2) >= Math.abs(dy2))
            dy2 = 0.0;
        else
            dx2 = 0.0;
        //no corner if both lines go in the same direction
        if (dy1 == 0.0 && dy2 == 0.0)
            return;
        if (dx1 == 0.0 && dx2 == 0.0)
            return;

        // The sign of the cross product picks which side of the stroke the corner is on. The
        // stroke reaches lineWidth / 2 pixels on one side and (lineWidth - 1) / 2 on the other, as
        // drawBresenhamLine splits it, so width 4 fills 2 or 1 pixels.
        double size = dx1 * dy2 - dy1 * dx2 > 0.0 ? lineWidth / 2 : (lineWidth - 1) / 2;
        if (size == 0.0)
            return;
        // stepX and stepY give the directions in which the corner triangle is laid out from the
        // corner pixel.
        int stepX = ChartUtils.sign(dx1 - dx2);
        int stepY = ChartUtils.sign(dy1 - dy2);
        // The diagonal row uses transparency 16 * sqrt(a), which leaves 0 and 255 as they are but
        // turns 64 into 128, so the edge of a translucent corner is lighter.
        int edgeColor = (int)(16.0 * Math.sqrt(color >> 24 & 0xff)) << 24 | color & 0xffffff;
        int cornerX = (int)ChartUtils.round(lastX2);
        int cornerY = (int)ChartUtils.round(lastY2);
        double offset = (lastX2 - cornerX) * stepX + (lastY2 - cornerY) * stepY;
        // Row r of the triangle has size - r + offset pixels; the last one is blended with the
        // fractional remainder, giving a diagonal edge.
        for (int row = 0; row <= size; row++)
        {
            int py = cornerY + row * stepY;
            double extent = size - row + offset;
            if (!(extent < 0.0))
            {
                int c = edgeColor;
                int fillColor = row == 0 ? edgeColor : color;
                int count = (int)Math.floor(extent);
                for (int col = 0; col <= count; col++)
                {
                    setPixel(cornerX + col * stepX, py, c);
                    c = fillColor;
                }
                blendPixel(cornerX + (count + 1) * stepX, py, c, extent - count);
            }
        }
    }

    void drawLine(double x1, double y1, double x2, double y2, int color, int lineWidth)
    {
        if (color != Chart.Transparent && lineWidth > 0)
        {
            // The width is capped at the larger side of the image.
            int w = Math.min(lineWidth, Math.max(width, height));
            //skip lines that are completely outside the image
            if (x1 < 0.0 && x2 < 0.0)
                return;
            if (x1 > width - 1 && x2 > width - 1)
                return;
            if (y1 < 0.0 && y2 < 0.0)
                return;
            if (y1 > height - 1 && y2 > height - 1)
                return;
            // Bresenham is used when anti-aliasing is off, or for exact 45-degree lines with whole
            // x1, x2 and y1 (y2 is then whole too). Every other line in anti-aliased mode goes to
            // drawAALine.
            if (antiAlias && (Math.abs(x1 - x2) != Math.abs(y1 - y2) || x1 != Math.floor(x1) || x2 != Math.floor(x2)
                    || y1 != Math.floor(y1)))
                drawAALine(x1, y1, x2, y2, color, w);
            else
                drawBresenhamLine(clampToInt(ChartUtils.round(x1)), clampToInt(ChartUtils.round(y1)), clampToInt(ChartUtils.round(x2)),
                    clampToInt(ChartUtils.round(y2)), color, w);
        }
    }

    private void drawSingleWidthLine(double x1, double y1, double x2, double y2, int color)
    {
        drawLine(x1, y1, x2, y2, color, 1);
    }

    /**
     * Integer line of any width, drawn as LineStroke cross-sections. The line is normalised so
     * that x is the major axis and it runs left to right. Each end is then clipped to the image by
     * moving it along the line, and the error term is rebuilt from the original start (origX,
     * origY).
     */
    private void drawBresenhamLine(int x1, int y1, int x2, int y2, int color, int lineWidth)
    {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        //for steep lines, x and y are swapped
        boolean steep = dy > dx;
        if (steep)
        {
            int t1 = x1;
            x1 = y1;
            y1 = t1;
            int t2 = x2;
            x2 = y2;
            y2 = t2;
            int t3 = dx;
            dx = dy;
            dy = t3;
        }
        boolean reversed = x1 > x2;
        if (reversed)
        {
            int t1 = x1;
            x1 = x2;
            x2 = t1;
            int t2 = y1;
            y1 = y2;
            y2 = t2;
        }
        // yStep is +1 when the minor coordinate grows along the line and -1 otherwise; the clip
        // tests and the walk use it.
        int yStep = y2 > y1 ? 1 : -1;
        int origX = x1;
        int origY = y1;
        int maxX = steep ? height - 1 : width - 1;
        int maxY = steep ? width - 1 : height - 1;

        //clip the line to the image
        if (y2 < 0)
        {
            int t = x1 + (int)ChartUtils.round((double)(y1 * dx) / dy);
            if (ChartUtils.inRange(0, t, maxX))
            {
                x2 = t;
                y2 = 0;
            }
        }
        if (y2 > maxY)
        {
            int t = x1 + (int)ChartUtils.round((double)((maxY - y1) * dx) / dy);
            if (ChartUtils.inRange(0, t, maxX))
            {
                x2 = t;
                y2 = maxY;
            }
        }
        if (x2 > maxX)
        {
            int t = y1 + (int)ChartUtils.round((double)((maxX - x1) * dy * yStep) / dx);
            if (ChartUtils.inRange(0, t, maxY))
            {
                x2 = maxX;
                y2 = t;
            }
        }
        if (y1 < 0)
        {
            int t = x1 - (int)ChartUtils.round((double)(y1 * dx * yStep) / dy);
            if (ChartUtils.inRange(0, t, maxX))
            {
                x1 = t;
                y1 = 0;
            }
        }
        if (y1 > maxY)
        {
            int t = x1 + (int)ChartUtils.round((double)((y1 - maxY) * dx) / dy);
            if (ChartUtils.inRange(0, t, maxX))
            {
                x1 = t;
                y1 = maxY;
            }
        }
        if (x1 < 0)
        {
            int t = y1 - (int)ChartUtils.round((double)(x1 * dy * yStep) / dx);
            if (ChartUtils.inRange(0, t, maxY))
            {
                x1 = 0;
                y1 = t;
            }
        }

        // Each clip test above moves an end onto a border only if the crossing lies within the
        // other axis's range. An end that is still outside fails this range check, and nothing is
        // drawn.
        if (ChartUtils.inRange(0, x1, maxX) && ChartUtils.inRange(0, x2, maxX) && ChartUtils.inRange(0, y1, maxY)
                && ChartUtils.inRange(0, y2, maxY))
        {
            // before gets the larger half for even widths (width 4 gives before 2 and after 1);
            // the halves swap when exactly one of steep and reversed holds.
            int after = (lineWidth - 1) / 2;
            int before = lineWidth - 1 - after;
            if (steep ^ reversed)
            {
                int t = after;
                after = before;
                before = t;
            }
            LineStroke stroke = new LineStroke(before, after, steep);
            // The error updates for a step along x only (incStraight) and for a diagonal step
            // (incDiagonal), in units of 2 dx.
            int incStraight = 2 * dy;
            int incDiagonal = 2 * (dy - dx);
            if (!reversed)
            {
                // After k major steps and m minor steps from the original start, the error is 2(k
                // dy - m dx + dy) - dx, so this gives the value the unclipped line would have at
                // the clipped start.
                int err = 2 * ((x1 - origX) * dy + yStep * (origY - y1) * dx + dy) - dx;
                stroke.draw(this, x1, y1, color);
                while (x1 < x2)
                {
                    x1++;
                    if (err < 0)
                        err += incStraight;
                    else
                    {
                        y1 += yStep;
                        err += incDiagonal;
                    }
                    stroke.draw(this, x1, y1, color);
                }
                return;
            }
            //draw backwards from the end point so that the pixels are the same as for the unreversed line
            int err = 2 * ((x2 - origX) * dy + yStep * (origY - y2) * dx + dy) - dx;
            stroke.draw(this, x2, y2, color);
            while (x1 < x2)
            {
                x2--;
                // Walks back from the end point, undoing the forward error updates, so reversed
                // lines are drawn from x2 down to x1.
                if (err - incDiagonal < incStraight)
                {
                    err -= incDiagonal;
                    y2 -= yStep;
                }
                else
                    err -= incStraight;
                stroke.draw(this, x2, y2, color);
            }
        }
    }

    /**
     * Anti-aliased counterpart of drawBresenhamLine with double coordinates. It uses the same axis
     * swap, ordering and clipping. Pixel centers then follow the Bresenham walk between the
     * rounded ends, and the error term times distScale gives the signed distance from the true
     * line, which AALineStroke turns into coverage.
     */
    private void drawAALine(double x1, double y1, double x2, double y2, int color, int lineWidth)
    {
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        //for steep lines, x and y are swapped
        boolean steep = dy > dx;
        if (steep)
        {
            double t1 = x1;
            x1 = y1;
            y1 = t1;
            double t2 = x2;
            x2 = y2;
            y2 = t2;
            double t3 = dx;
            dx = dy;
            dy = t3;
        }
        boolean reversed = x1 > x2;
        if (reversed)
        {
            double t1 = x1;
            x1 = x2;
            x2 = t1;
            double t2 = y1;
            y1 = y2;
            y2 = t2;
        }
        int yStep = y2 > y1 ? 1 : -1;
        double maxX = steep ? height - 1 : width - 1;
        double maxY = steep ? width - 1 : height - 1;

        //clip the line to the image
        if (y2 < 0.0)
        {
            double t = x1 + y1 * dx / dy;
            if (ChartUtils.inRange(0.0, t, maxX))
            {
                x2 = t;
                y2 = 0.0;
            }
        }
        if (y2 > maxY)
        {
            double t = x1 + (maxY - y1) * dx / dy;
            if (ChartUtils.inRange(0.0, t, maxX))
            {
                x2 = t;
                y2 = maxY;
            }
        }
        if (x2 > maxX)
        {
            double t = y1 + (maxX - x1) * dy * yStep / dx;
            if (ChartUtils.inRange(0.0, t, maxY))
            {
                x2 = maxX;
                y2 = t;
            }
        }
        if (y1 < 0.0)
        {
            double t = x1 - y1 * dx * yStep / dy;
            if (ChartUtils.inRange(0.0, t, maxX))
            {
                x1 = t;
                y1 = 0.0;
            }
        }
        if (y1 > maxY)
        {
            double t = x1 + (y1 - maxY) * dx / dy;
            if (ChartUtils.inRange(0.0, t, maxX))
            {
                x1 = t;
                y1 = maxY;
            }
        }
        if (x1 < 0.0)
        {
            double t = y1 - x1 * dy * yStep / dx;
            if (ChartUtils.inRange(0.0, t, maxY))
            {
                x1 = 0.0;
                y1 = t;
            }
        }

        if (ChartUtils.inRange(0.0, x1, maxX) && ChartUtils.inRange(0.0, x2, maxX)
                && ChartUtils.inRange(0.0, y1, maxY) && ChartUtils.inRange(0.0, y2, maxY))
        {
            // A zero-length line gets dx 1, so distScale stays finite and a single cross-section
            // is drawn.
            if (0.0 == dx && 0.0 == dy)
                dx = 1.0;
            double incStraight = 2.0 * dy;
            double incDiagonal = 2.0 * (dy - dx);
            //converts the error term into the distance from the line
            double distScale = 1.0 / (2.0 * Math.sqrt(dx * dx + dy * dy));
            double distOffset = dx - 2.0 * dy;
            int after = (lineWidth - 1) / 2;
            int before = lineWidth - 1 - after;
            if (steep ^ reversed)
            {
                int t = after;
                after = before;
                before = t;
            }
            // The last argument is the change in distance per minor-axis pixel, dx / length signed
            // by yStep; for a horizontal line it is ±1.
            AALineStroke stroke = new AALineStroke(before, after, steep, yStep * 2.0 * dx * distScale);
            int px1 = (int)ChartUtils.round(x1);
            int py1 = (int)ChartUtils.round(y1);
            int px2 = (int)ChartUtils.round(x2);
            int py2 = (int)ChartUtils.round(y2);
            if (!reversed)
            {
                double err = 2.0 * ((px1 - x1) * dy + yStep * (y1 - py1) * dx + dy) - dx;
                stroke.draw(this, px1, py1, color, (err + distOffset) * distScale, true);
                while (px1 < px2)
                {
                    px1++;
                    if (err < 0.0)
                        err += incStraight;
                    else
                    {
                        py1 += yStep;
                        err += incDiagonal;
                    }
                    // Only the two end pixels pass true, so only they get AALineStroke's
                    // square-root transparency.
                    stroke.draw(this, px1, py1, color, (err + distOffset) * distScale, px1 == px2);
                }
                return;
            }
            double err = 2.0 * ((px2 - x1) * dy + yStep * (y1 - py2) * dx + dy) - dx;
            stroke.draw(this, px2, py2, color, (err + distOffset) * distScale, true);
            while (px1 < px2)
            {
                px2--;
                if (err - incDiagonal < incStraight)
                {
                    err -= incDiagonal;
                    py2 -= yStep;
                }
                else
                    err -= incStraight;
                stroke.draw(this, px2, py2, color, (err + distOffset) * distScale, px1 == px2);
            }
        }
    }

    //draw a rectangle with optionally rounded corners, separate edge colors and a fill color
    void drawRoundedRect(double x1, double y1, double x2, double y2, int topLeft, int topRight, int bottomRight,
        int bottomLeft, int leftColor, int topColor, int rightColor, int bottomColor, int fillColor)
    {
        // Corners are rounded to whole pixels; negative radii count as 0.
        int left = (int)ChartUtils.round(x1);
        int top = (int)ChartUtils.round(y1);
        int right = (int)ChartUtils.round(x2);
        int bottom = (int)ChartUtils.round(y2);
        int tl = Math.max(topLeft, 0);
        int tr = Math.max(topRight, 0);
        int br = Math.max(bottomRight, 0);
        int bl = Math.max(bottomLeft, 0);
        if (tl == 0 && tr == 0 && br == 0 && bl == 0)
        {
            //plain rectangle
            if (top + 1 < bottom)
                drawVLine(bottom - 1, top + 1, left, leftColor);
            // The left edge is drawn only between the top and bottom rows, so corners are not
            // painted twice. The right edge and the bottom row are skipped when they coincide with
            // the left edge or the top row in the same color.
            drawHLine(left, right, top, topColor);
            if (top + 1 < bottom && (left != right || leftColor != rightColor))
                drawVLine(top + 1, bottom - 1, right, rightColor);
            if (top != bottom || topColor != bottomColor)
                drawHLine(right, left, bottom, bottomColor);
            // The interior excludes the border. Rows are clipped here, and drawHLine clips the
            // columns.
            if (fillColor != Chart.Transparent)
            {
                int fillLeft = left + 1;
                int fillRight = right - 1;
                int fillTop = Math.max(top + 1, 0);
                int fillBottom = Math.min(bottom - 1, height - 1);
                if (fillLeft <= fillRight)
                {
                    for (int y = fillTop; y <= fillBottom; y++)
                        drawHLine(fillLeft, fillRight, y, fillColor);
                    return;
                }
            }
            return;
        }

        //rounded rectangle is drawn as a shape; arcs use a gradient between the adjacent edge colors
        int arcColor = 0;
        AAShape shape = new AAShape();
        // brushCount is restored after rendering, so any advance made while building this shape
        // is undone.
        int savedCounter = brushCount;
        // Edges run left, top, right, bottom, with each arc between its two sides; arc end points
        // are offsets from the arc center, with y counted upward.
        shape.addLine(left, bottom - bl, left, top + tl, leftColor, true);
        if (tl > 0)
        {
            // An arc between sides of different colors gets a vertical gradient brush over its
            // height in the next free slot, 0xfffe0000 | brushCount; setBrush then advances
            // brushCount.
            arcColor = topColor == leftColor ? leftColor
                : addGradientBrushEx(0xfffe0000 | brushCount, 0, top, 0, top + tl, topColor, leftColor, false);
            shape.addArc(left + tl, top + tl, tl, tl, -tl, 0.0, 0.0, tl, arcColor);
        }
        shape.addLine(left + tl, top, right - tr, top, topColor, true);
        if (tr > 0)
        {
            // The top-right arc keeps the previous arcColor only when both radii and the left and
            // right colors match, so its gradient would be the same.
            if (tl != tr || leftColor != rightColor)
            {
                arcColor = topColor == rightColor ? topColor
                    : addGradientBrushEx(0xfffe0000 | brushCount, 0, top, 0, top + tr, topColor, rightColor, false);
            }
            shape.addArc(right - tr, top + tr, tr, tr, 0.0, tr, tr, 0.0, arcColor);
        }
        shape.addLine(right, top + tr, right, bottom - br, rightColor, true);
        if (br > 0)
        {
            arcColor = rightColor == bottomColor ? rightColor
                : addGradientBrushEx(0xfffe0000 | brushCount, 0, bottom, 0, bottom - br, bottomColor, rightColor,
                    false);
            shape.addArc(right - br, bottom - br, br, br, br, 0.0, 0.0, -br, arcColor);
        }
        shape.addLine(right - br, bottom, left + bl, bottom, bottomColor, true);
        if (bl > 0)
        {
            if (br != bl || leftColor != rightColor)
            {
                arcColor = leftColor == bottomColor ? leftColor
                    : addGradientBrushEx(0xfffe0000 | brushCount, 0, bottom, 0, bottom - bl, bottomColor,
                        leftColor, false);
            }
            shape.addArc(left + bl, bottom - bl, bl, bl, 0.0, -bl, -bl, 0.0, arcColor);
        }
        // isClosed true starts the fill one row below the top and pulls each span in by half a
        // pixel.
        shape.drawPath(this, fillColor, true, false);
        brushCount = savedCounter;
    }

    //round the corners of the image by painting the area outside the corners with the given color
    void setBgRoundedClip(int topLeft, int topRight, int bottomRight, int bottomLeft, int color)
    {
        // Output needs an alpha channel if the corner color is transparent or partly so
        // (transparency byte 1..254).
        forceTrueColor = forceTrueColor || color == Chart.Transparent || ChartUtils.inRange(1, color >> 24 & 0xff, 254);
        topLeftRadius = topLeft;
        topRightRadius = topRight;
        bottomRightRadius = bottomRight;
        bottomLeftRadius = bottomLeft;
        int[] radii = {topLeft, topRight, bottomRight, bottomLeft};
        //corner positions as on a numeric keypad
        int[] corners = {7, 9, 3, 1};
        DrawBMP[] masks = new DrawBMP[4];
        for (int i = 0; i < 4; i++)
        {
            int r = radii[i];
            if (r > 0)
            {
                //reuse the mask of a corner with the same radius
                DrawBMP mask = null;
                for (int prev = 0; prev < i; prev++)
                {
                    if (radii[prev] == r)
                    {
                        mask = masks[prev];
                        break;
                    }
                }
                // A mask is r x r, filled with 128, and then a quarter disc of radius r centered
                // on its bottom-right corner is drawn into it in 0. Entries end up 128 outside the
                // disc, 0 inside, and in between on the anti-aliased rim, and applyCornerMask
                // reads them as coverage for color.
                if (mask == null)
                {
                    mask = new DrawBMP(metaDraw, null);
                    mask.setSize(r, r, 128);
                    mask.setAntiAlias(antiAlias, antiAliasMode);
                    AAShape shape = new AAShape();
                    shape.addArc(r, r, r, r, -r, 0.0, 0.0, r, 0);
                    shape.addLine(r, 0.0, r, r, 0, true);
                    shape.addLine(r, r, 0.0, r, 0, true);
                    shape.drawPath(mask, 0, false, false);
                }
                // applyCornerMask mirrors this mask to fit keypad position 7, 9, 3 or 1.
                applyCornerMask(mask.pixels, mask.width, mask.height, color, corners[i]);
                masks[i] = mask;
            }
        }
    }

    //paint the color onto a corner of the image using the coverage values (0 - 128) of the mask
    private void applyCornerMask(int[] mask, int maskWidth, int maskHeight, int color, int corner)
    {
        // Corners 1 and 3 flip rows to count from the bottom, and 9 and 3 flip columns to count
        // from the right, so one mask serves all four corners.
        for (int row = 0; row < maskHeight; row++)
        {
            int y = corner != 1 && corner != 3 ? row : height - row - 1;
            int maskRow = row * maskWidth;
            int rowStart = y * width;
            for (int col = 0; col < maskWidth; col++)
            {
                int coverage = mask[maskRow + col];
                if (coverage != 0)
                {
                    int x = corner != 9 && corner != 3 ? col : width - col - 1;
                    int c = paintPixel(color, x, y);
                    // Full coverage replaces the pixel outright, without blending.
                    if (128 <= coverage)
                        pixels[rowStart + x] = c;
                    else
                    {
                        int old = pixels[rowStart + x];
                        int oldAlpha = old >> 24 & 0xff;
                        int red = old >> 16 & 0xff;
                        int green = old >> 8 & 0xff;
                        int blue = old & 0xff;
                        int newAlpha = c >> 24 & 0xff;
                        int newRed = c >> 16 & 0xff;
                        int newGreen = c >> 8 & 0xff;
                        int newBlue = c & 0xff;
                        // Partial coverage mixes old and new linearly out of 128, so coverage 64
                        // averages the two.
                        int alpha = oldAlpha * (128 - coverage) + newAlpha * coverage >> 7;
                        //a fully transparent color does not change the rgb values
                        if (newAlpha != 255)
                        {
                            red = red * (128 - coverage) + newRed * coverage >> 7;
                            green = green * (128 - coverage) + newGreen * coverage >> 7;
                            blue = blue * (128 - coverage) + newBlue * coverage >> 7;
                        }
                        pixels[rowStart + x] = alpha << 24 | red << 16 | green << 8 | blue;
                    }
                }
            }
        }
    }

    //
    // Generates a shadow
    //
    void setBgDropShadow(int shadowColor, int dx, int dy, int intensity, int frameColor) {
        // offset is the full blur margin, intensity pixels on each side. The mask canvas is cw x
        // ch; it holds the image's transparency bytes at (intensity, intensity), and the margin is
        // 255, fully transparent.
        int offset = intensity * 2;
        int w = getWidth();
        int h = getHeight();
        int cw = w + offset;
        int ch = h + offset;
        byte[] canvas = new byte[cw * ch];
        Arrays.fill(canvas, (byte)0xff);
        exportAlpha(canvas, cw, intensity, intensity);

        // Create a gaussian convolution matrix, and use two one-dimensional filters to apply it.
        if (intensity > 0) {
            int[] filter = gaussianKernel(intensity);
            // The whole padded mask is blurred when bgFillColor is 0xff000000 or when two
            // neighbouring radii plus the margin overrun a side. Otherwise the corner boxes and
            // the straight edges are handled separately.
            if (bgFillColor == Chart.Transparent || topLeftRadius + topRightRadius + offset > w ||
                topRightRadius + bottomRightRadius + offset > h ||
                bottomRightRadius + bottomLeftRadius + offset > w ||
                bottomLeftRadius + topLeftRadius + offset > h) {
                blurRect(canvas, cw, 0, 0, cw, ch, filter);
            } else {
                // For rounded rectangles, only the corners are blurred; equal corners are copied.
                blurRect(canvas, cw, 0, 0, topLeftRadius + offset, topLeftRadius + offset, filter);
                // copyRegion with steps (-1, 1) mirrors the blurred top-left box horizontally into
                // the top right; (-1, -1) mirrors it in both axes for the bottom right, and (1,
                // -1) vertically for the bottom left.
                if (topLeftRadius == topRightRadius) {
                    copyRegion(canvas, cw, 0, 0, topLeftRadius + offset, topLeftRadius + offset,
                        w + offset - 1, 0, -1, 1);
                } else {
                    blurRect(canvas, cw, w - topRightRadius, 0, w + offset, topRightRadius + offset,
                        filter);
                }
                if (bottomRightRadius == topLeftRadius) {
                    copyRegion(canvas, cw, 0, 0, topLeftRadius + offset, topLeftRadius + offset,
                        w + offset - 1, h + offset - 1, -1, -1);
                } else if (bottomRightRadius == topRightRadius) {
                    copyRegion(canvas, cw, w - topRightRadius, 0, w + offset,
                        topRightRadius + offset, w - topRightRadius, h + offset - 1, 1, -1);
                } else {
                    blurRect(canvas, cw, w - bottomRightRadius, h - bottomRightRadius, w + offset,
                        h + offset, filter);
                }
                if (bottomLeftRadius == topLeftRadius) {
                    copyRegion(canvas, cw, 0, 0, topLeftRadius + offset, topLeftRadius + offset, 0,
                        h + offset - 1, 1, -1);
                } else if (bottomLeftRadius == topRightRadius) {
                    copyRegion(canvas, cw, w - topRightRadius, 0, w + offset, topRightRadius + offset,
                        topRightRadius + offset - 1, h + offset - 1, -1, -1);
                } else if (bottomLeftRadius == bottomRightRadius) {
                    copyRegion(canvas, cw, w - bottomRightRadius, h - bottomRightRadius, w + offset,
                        h + offset, bottomRightRadius + offset - 1, h - bottomRightRadius, -1, 1);
                } else {
                    blurRect(canvas, cw, 0, h - bottomLeftRadius, bottomLeftRadius + offset,
                        h + offset, filter);
                }

                // The cumulative kernel gives the alpha ramp used along the straight edges
                for (int i = 1; i < filter.length; ++i) {
                    filter[i] += filter[i - 1];
                }
                // Blurring a sharp edge gives the cumulative kernel, so along the straight sides
                // ramp is written directly across the 2 * intensity rows or columns that straddle
                // each side. ramp[0], close to 0 (opaque), lands on the inner end and 255 on the
                // outer end.
                byte[] ramp = new byte[filter.length];
                int rampTotal = filter[filter.length - 1];
                for (int i = 0; i < filter.length; ++i) {
                    ramp[i] = (byte)(filter[i] * 255 / rampTotal);
                }
                for (int x = topLeftRadius + offset; x < w - topRightRadius; ++x) {
                    for (int k = 0; k < offset; ++k) {
                        canvas[(offset - 1 - k) * cw + x] = ramp[k];
                    }
                }
                for (int y = topRightRadius + offset; y < h - bottomRightRadius; ++y) {
                    int yoffs = y * cw + w;
                    for (int k = 0; k < offset; ++k) {
                        canvas[yoffs + k] = ramp[k];
                    }
                }
                for (int x = bottomLeftRadius + offset; x < w - bottomRightRadius; ++x) {
                    for (int k = 0; k < offset; ++k) {
                        canvas[(h + k) * cw + x] = ramp[k];
                    }
                }
                for (int y = topLeftRadius + offset; y < h - bottomLeftRadius; ++y) {
                    int yoffs = y * cw + offset - 1;
                    for (int k = 0; k < offset; ++k) {
                        canvas[yoffs - k] = ramp[k];
                    }
                }
            }
        }

        // The canvas grows by intensity on each side, shifted by the shadow offset. With intensity
        // 4 and dx 6, padLeft is 0 and the right margin is 10.
        int padLeft = Math.max(0, intensity - dx);
        int padTop = Math.max(0, intensity - dy);
        resizeInternal(w + padLeft + Math.max(0, intensity + dx),
            h + padTop + Math.max(0, intensity + dy), Chart.Transparent);
        // The existing image moves right by padLeft and down by padTop inside the enlarged canvas.
        shiftPixels(-padLeft, padTop, Chart.Transparent, 1, 1.0);
        // Pixel (x, y) of the enlarged image reads the mask at (x + intensity - dx - padLeft, y +
        // intensity - dy - padTop).
        blendWithMask(canvas, cw, intensity - dx - padLeft, intensity - dy - padTop, shadowColor, frameColor,
            -padLeft, -padTop);
    }

    /**
     * Applies the kernel separably inside [x1, x2) x [y1, y2) of the byte canvas, rows first and
     * then columns. Each line is copied into pixelLine with filterRadius edge values repeated on
     * both sides, so the box clamps at its own edges instead of reading neighbours. Kernels
     * shorter than 3 taps leave it unchanged.
     */
    private void blurRect(byte[] canvas, int cw, int x1, int y1, int x2, int y2, int[] filter) {
        if (ChartUtils.arrayLength(filter) < 3 || cw == 0 || x1 >= x2 || y1 >= y2) return;
        int xb, yoffs;
        int filterRadius = (filter.length - 1) / 2;
        byte[] pixelLine = new byte[Math.max(x2 - x1, y2 - y1) + filterRadius * 2];
        for (int y = y1; y < y2; ++y) {
            yoffs = y * cw;
            xb = filterRadius;
            for (int x = x1; x < x2; ++x) {
                pixelLine[xb++] = canvas[yoffs + x];
            }
            Arrays.fill(pixelLine, 0, filterRadius, pixelLine[filterRadius]);
            Arrays.fill(pixelLine, xb, xb + filterRadius, pixelLine[xb - 1]);
            xb = 0;
            for (int x = x1; x < x2; ++x) {
                canvas[yoffs + x] = convolvePixel(pixelLine, xb++, filter);
            }
        }

        for (int x = x1; x < x2; ++x) {
            yoffs = filterRadius;
            for (int y = y1; y < y2; ++y) {
                pixelLine[yoffs++] = canvas[y * cw + x];
            }
            Arrays.fill(pixelLine, 0, filterRadius, pixelLine[filterRadius]);
            Arrays.fill(pixelLine, yoffs, yoffs + filterRadius, pixelLine[yoffs - 1]);
            xb = 0;
            for (int y = y1; y < y2; ++y) {
                canvas[y * cw + x] = convolvePixel(pixelLine, xb++, filter);
            }
        }
    }

    /**
     * Weighted average of filter.length bytes starting at x, which is the value centred at x +
     * radius of the padded line; integer division truncates.
     */
    private byte convolvePixel(byte[] canvas, int x, int[] filter) {
        int sum = 0, weightSum = 0;
        for (int k = filter.length - 1; k >= 0; --k) {
            int weight = filter[k];
            sum += (canvas[x + k] & 0xff) * weight;
            weightSum += weight;
        }
        return (byte)(sum / weightSum);
    }

    /**
     * Returns 2 * intensity + 1 integer weights, 10000 * exp(-i^2 / (2 sigma^2)) with sigma =
     * intensity / 2. Intensity 2 gives 1353, 6065, 10000, 6065, 1353, and intensity 0 a single
     * weight of 10000.
     */
    private int[] gaussianKernel(int intensity) {
        double sigma = intensity / 2.0;
        double exponentScale;
        if (sigma == 0.0)
            exponentScale = -1.0;
        else
            exponentScale = -1.0 / (2.0 * sigma * sigma);
        int[] result = new int[intensity * 2 + 1];

        for (int i = -intensity; i <= intensity; ++i) {
            result[i + intensity] = (int)ChartUtils.round(10000.0 * Math.exp(i * i * exponentScale));
        }
        return result;
    }

    /**
     * Copies the box [sx1, sx2) x [sy1, sy2) so that its first byte lands at (dx, dy), moving
     * stepX per column and stepY per row in the destination; negative steps mirror.
     */
    private void copyRegion(byte[] canvas, int cw, int sx1, int sy1, int sx2, int sy2, int dx,
        int dy, int stepX, int stepY) {
        int yso, xdo;
        for (int ys = sy1; ys < sy2; ++ys) {
            yso = ys * cw;
            xdo = dy * cw + dx;
            for (int xs = sx1; xs < sx2; ++xs) {
                canvas[xdo] = canvas[yso + xs];
                xdo += stepX;
            }
            dy += stepY;
        }
    }

    /**
     * Writes each pixel's transparency byte into the canvas from (tx, ty) on. A super-pixel handle
     * has top byte 255 and so counts as fully transparent.
     */
    private void exportAlpha(byte[] canvas, int cw, int tx, int ty) {
        int soff, doff;
        for (int i = 0; i < height; ++i) {
            soff = i * width;
            doff = ty * cw + tx;
            for (int j = 0; j < width; ++j) {
                canvas[doff++] = (byte)((pixels[soff++] >> 24) & 0xff);
            }
            ++ty;
        }
    }

    /**
     * For every pixel that is not opaque, builds the backdrop frameColor, composites the shadow
     * over it using the mask at the shifted position, then puts the pixel on top; opaque pixels
     * are left as they are. A mask value of 255 means no shadow and 0 the full shadow color.
     */
    private void blendWithMask(byte[] canvas, int cw, int dx, int dy, int shadowColor, int frameColor, int x0,
        int y0) {
        // Side effect: forceTrueColor is set when frameColor is fully or partly transparent.
        forceTrueColor = (frameColor == Chart.Transparent) || ChartUtils.inRange(1, (frameColor >> 24) & 0xff, 254);
        int pixel, offs, maskRow;
        boolean rowInMask;
        for (int y = 0; y < height; ++y) {
            offs = y * width;
            maskRow = (y + dy) * cw;
            rowInMask = ChartUtils.inRange(0, maskRow, canvas.length - cw);
            int color;
            for (int xo = 0; xo < width; ++xo) {
                pixel = pixels[offs + xo];
                if (((pixel >> 24) & 0xff) != 0) {
                    int xs = xo + x0;
                    int ys = y + y0;
                    color = paintPixel(frameColor, xs, ys);
                    if (rowInMask) {
                        int xi = xo + dx;
                        if (ChartUtils.inRange(0, xi, cw - 1)) {
                            int shadow = canvas[maskRow + xi] & 0xff;
                            if (shadow != 0xff) {
                                if (shadow == 0)
                                    color = blendOver(color, shadowColor, xs, ys);
                                else {
                                    // combineAlpha merges the mask's transparency into the shadow
                                    // color's own.
                                    shadow = combineAlpha(shadow, paintPixel(shadowColor, xs, ys));
                                    color = blendOver(color, shadow, xs, ys);
                                }
                            }
                        }
                    }
                    pixels[offs + xo] = blendOver(color, pixel, xs, ys);
                }
            }
        }
    }

    /**
     * Combines two transparencies as 255 - (255 - m)(255 - c) / 255, so opacities multiply. Mask
     * 128 with an opaque color gives 128; with color transparency 128 it gives 255 - 127 * 127 /
     * 255 = 192.
     */
    private int combineAlpha(int maskAlpha, int color) {
        int colorAlpha = (color >> 24) & 0xff;
        int alpha;
        if (colorAlpha == 0) {
            alpha = maskAlpha;
        } else {
            int x1 = 255 - maskAlpha;
            int x2 = 255 - colorAlpha;
            alpha = 255 - (x2 * x1 / 255);
        }
        if (alpha == 0xff)
            return Chart.Transparent;
        return (color & 0xffffff) | (alpha << 24);
    }

    //
    // Draws a colored polygon
    //
    void drawPolygon(double[] xs, double[] ys, int edgeColor, int fillColor) {
        // At least three points are needed, and the shorter array sets the count.
        if (xs == null || ys == null) return;
        int length = Math.min(xs.length, ys.length);
        if (length < 3 || (edgeColor == Chart.Transparent && fillColor == Chart.Transparent)) return;

        // Create a AAShape containing the polygon, then the AAShape is rendered onto this bitmap.
        AAShape aapath = new AAShape();
        // Starting from the last vertex closes the polygon: the first edge runs from the last
        // point to the first.
        double xst = xs[length - 1];
        double yst = ys[length - 1];
        for (int i = 0; i < length; ++i) {
            // exact false rounds edge coordinates to 0.001 and snaps nearly horizontal or vertical
            // edges, so shared vertices line up.
            aapath.addLine(xst, yst, xs[i], ys[i], edgeColor, false);
            xst = xs[i];
            yst = ys[i];
        }
        // isClosed false fills from the topmost row and without the half-pixel inset.
        aapath.drawPath(this, fillColor, false, false);
    }

    /**
     * Splits the polygon into a fan of triangles around vertex 0, each at brightness 1.0 (no
     * change); a fan covers the polygon exactly when it is convex.
     */
    void drawExactPolygon(double xs[], double ys[], int color) {
        if (color == Chart.Transparent) return;
        for (int i = 2; i < xs.length; ++i) {
            drawGouraudTriangle(xs[0], ys[0], 1.0, xs[i - 1], ys[i - 1], 1.0, xs[i], ys[i], 1.0, color);
        }
    }

    //
    // Decodes the image and uses it as the pixel data
    //
    void loadStream(byte[] image, int length, int unused1, int unused2) {
        // The decoded canvas replaces the pixels and size, and the clip is reset to the whole
        // image.
        DrawArea.Canvas canvas = metaDraw.loadCanvas(image, length);
        setPixelData(canvas.width, canvas.height, canvas.pixels);
    }

    //
    // Set the title - ignored by this driver
    //
    void setTitle(String title) {
    }

    //
    // Report an error found while replaying the drawing stream - ignored by this driver
    //
    void reportError(String message) {
    }

    // This is used for aliased (non-anti-aliased) drawing of shaded triangles
    private void fillTriangleAliased(double x0, double y0, double z0, double x1, double y1,
        double z1, double x2, double y2, double z2, int fillColor) {
        double tx, ty;

        // Edge vectors relative to (x0, y0)
        double xw1 = x1 - x0;
        double yw1 = y1 - y0;
        double xw2 = x2 - x0;
        double yw2 = y2 - y0;

        // Scaled signed area; degenerate triangles are not drawn
        double zk = (xw1 * yw2 - xw2 * yw1) / 1024.0;
        if (Math.abs(zk) < 1e-05) return;

        // The brightness is the plane za0 + za1 * x + za2 * y, in units of 1/1024
        int maxz = (int)(Math.max(z0, Math.max(z1, z2)) * 1024.0 + 0.5);
        int minz = (int)(Math.min(z0, Math.min(z1, z2)) * 1024.0 + 0.5);
        double zxw1 = z1 - z0;
        double zxw2 = z2 - z0;
        // za1 and za2 solve the plane through the three (x, y, z) points by Cramer's rule.
        // Brightness 0 at (0, 0), 1 at (1, 0) and 0 at (0, 1) gives za1 1024 and za2 0.
        double za1 = (zxw1 * yw2 - zxw2 * yw1) / zk;
        double za2 = (zxw2 * xw1 - zxw1 * xw2) / zk;
        double za0 = z0 * 1024.0 - za1 * x0 - za2 * y0;

        // Sort the vertices by y (then by x), so that (x0, y0) is the top and (x2, y2) the bottom
        if (y0 > y1 || (y0 == y1 && x0 > x1)) {
            tx = x1;
            x1 = x0;
            x0 = tx;
            ty = y1;
            y1 = y0;
            y0 = ty;
        }
        if (y1 > y2 || (y1 == y2 && x1 > x2)) {
            tx = x2;
            x2 = x1;
            x1 = tx;
            ty = y2;
            y2 = y1;
            y1 = ty;
        }
        if (y0 > y1 || (y0 == y1 && x0 > x1)) {
            tx = x1;
            x1 = x0;
            x0 = tx;
            ty = y1;
            y1 = y0;
            y0 = ty;
        }

        // True if the middle vertex is on the left of the long side
        boolean dir = (y1 - y0) * (x2 - x0) >= (x1 - x0) * (y2 - y0);

        // Get the slopes of the two sides starting from the top vertex
        double dx1a;
        // A flat side uses the x difference times 1000 instead of dividing by zero; both slopes
        // are then clamped to ±1e7.
        if (y1 == y0)
            dx1a = (x1 - x0) * 1000.0;
        else
            dx1a = (x1 - x0) / (y1 - y0);
        double dx2a;
        if (y2 == y0)
            dx2a = (x2 - x0) * 1000.0;
        else
            dx2a = (x2 - x0) / (y2 - y0);
        dx1a = ChartUtils.clamp(-1e7, dx1a, 1e7);
        dx2a = ChartUtils.clamp(-1e7, dx2a, 1e7);
        double xin, xax, slopein, slopeax;
        if (dir) {
            slopein = dx1a;
            slopeax = dx2a;
        } else {
            slopein = dx2a;
            slopeax = dx1a;
        }

        // Rows run from floor(y0) to ceil(y2) within the clip; a whole-number y2 stops one row
        // earlier, and the y <= y2 test drops a row below it.
        int lymin = (int)ChartUtils.clamp(clipMinY, Math.floor(y0), 1073741823);
        int ly1 = (int)ChartUtils.clamp(clipMinY, Math.ceil(y1), 1073741823);
        int lymax = (int)ChartUtils.clamp(-1073741823, Math.ceil(y2), clipMaxY);
        if (lymax == y2)
            --lymax;

        // Compute initial left and right positions
        xin = x0 + 0.5 + (lymin - y0) * slopein;
        xax = x0 + 0.5 + (lymin - y0) * slopeax;

        clampToInt(Math.floor(Math.min(x0, (dir ? x1 : x2))));
        clampToInt(Math.ceil(Math.max(x0, (dir ? x2 : x1))));

        // Loop through each pixel row
        for (int y = lymin; y <= lymax; ++y) {
            // At the middle vertex's row, the side that has ended switches to the edge from (x1,
            // y1) to (x2, y2).
            if (y == ly1) {
                if (dir) {
                    // The left side now runs from (x1, y1) to (x2, y2)
                    if (y2 == y1)
                        slopein = ChartUtils.clamp(-1e7, (x2 - x1) * 1000.0, 1e7);
                    else
                        slopein = ChartUtils.clamp(-1e7, (x2 - x1) / (y2 - y1), 1e7);
                    xin = x1 + 0.5 + (y - y1) * slopein;
                    clampToInt(Math.floor(Math.min(x1, x2)));
                } else {
                    // The right side now runs from (x1, y1) to (x2, y2)
                    if (y2 == y1)
                        slopeax = ChartUtils.clamp(-1e7, (x2 - x1) * 1000.0, 1e7);
                    else
                        slopeax = ChartUtils.clamp(-1e7, (x2 - x1) / (y2 - y1), 1e7);
                    xax = x1 + 0.5 + (y - y1) * slopeax;
                    clampToInt(Math.ceil(Math.max(x1, x2)));
                }
            }

            // Display the scan line
            int lxi = clampToInt(ChartUtils.roundTo(xin, 6));
            int lxax = clampToInt(ChartUtils.roundTo(xax, 6));
            if (lxi < lxax && y <= y2) {
                int lx1 = Math.max(clipMinX, lxi);
                int lx2 = Math.min(clipMaxX + 1, lxax);
                // Brightness starts from the plane at the first pixel and steps by za1, clamped to
                // the vertex range so rounding cannot overshoot.
                double zi = za1 * lx1 + za2 * y + za0 + 0.5;
                for (int xo = lx1; xo < lx2; ++xo) {
                    // adjustBrightness scales the resolved color: 1024 leaves it unchanged, lower
                    // values darken it and higher ones lighten it toward white.
                    setPixel(xo, y, BrightnessAdjustmentBrush.adjustBrightness(paintPixel(fillColor, xo, y),
                        ChartUtils.clamp(minz, (int)zi, maxz)));
                    zi += za1;
                }
            }

            // Step to the next row
            xin += slopein;
            xax += slopeax;
        }
    }

    // The main method for rendering a shaded triangle - with floating point anti-aliasing
    void drawGouraudTriangle(double x0, double y0, double z0, double x1, double y1, double z1, double x2,
        double y2, double z2, int fillColor) {
        if (fillColor == Chart.Transparent) return;
        if (!antiAlias) {
            // Simple version for aliased triangles
            fillTriangleAliased(x0, y0, z0, x1, y1, z1, x2, y2, z2, fillColor);
            return;
        }

        double tx, ty;

        // Edge vectors relative to (x0, y0)
        double xw1 = x1 - x0;
        double yw1 = y1 - y0;
        double xw2 = x2 - x0;
        double yw2 = y2 - y0;

        // Scaled signed area; degenerate triangles are not drawn
        double zk = (xw1 * yw2 - xw2 * yw1) / 1024.0;
        if (Math.abs(zk) < 1e-10) {
            return;
        }

        // The brightness is the plane za0 + za1 * x + za2 * y, in units of 1/1024
        int maxz = (int)(Math.max(z0, Math.max(z1, z2)) * 1024.0 + 0.5);
        int minz = (int)(Math.min(z0, Math.min(z1, z2)) * 1024.0 + 0.5);
        double zxw1 = z1 - z0;
        double zxw2 = z2 - z0;
        double za1 = (zxw1 * yw2 - zxw2 * yw1) / zk;
        double za2 = (zxw2 * xw1 - zxw1 * xw2) / zk;
        double za0 = z0 * 1024.0 - za1 * x0 - za2 * y0;

        // Sort the vertices by y (then by x), so that (x0, y0) is the top and (x2, y2) the bottom
        if (y0 > y1 || (y0 == y1 && x0 > x1)) {
            tx = x1;
            x1 = x0;
            x0 = tx;
            ty = y1;
            y1 = y0;
            y0 = ty;
        }
        if (y1 > y2 || (y1 == y2 && x1 > x2)) {
            tx = x2;
            x2 = x1;
            x1 = tx;
            ty = y2;
            y2 = y1;
            y1 = ty;
        }
        if (y0 > y1 || (y0 == y1 && x0 > x1)) {
            tx = x1;
            x1 = x0;
            x0 = tx;
            ty = y1;
            y1 = y0;
            y0 = ty;
        }

        // True if the middle vertex is on the left of the long side
        boolean dir = (y1 - y0) * (x2 - x0) >= (x1 - x0) * (y2 - y0);

        // Slopes of the three sides; a tiny height stands in for a zero one
        double dx1a = (x1 - x0) / Math.max(1e-6, (y1 - y0));
        double dx2a = (x2 - x0) / Math.max(1e-6, (y2 - y0));
        double dx2a2 = (x2 - x1) / Math.max(1e-6, (y2 - y1));
        double xin, xax, slopein, slopeax, slopein2;
        if (dir) {
            slopein = dx1a;
            slopeax = dx2a;
            slopein2 = dx2a2;
        } else {
            slopein = dx2a;
            slopeax = dx1a;
            slopein2 = dx2a2;
        }

        // Rows run from round(y0) to round(y2) within the clip, and columns are limited to the
        // triangle's rounded x range.
        int lymin = (int)ChartUtils.clamp(clipMinY, ChartUtils.round(y0), 1073741823);
        int lymid = (int)ChartUtils.clamp(clipMinY, ChartUtils.round(y1), 1073741823);
        int lymax = (int)ChartUtils.clamp(-1073741823, ChartUtils.round(y2), clipMaxY);

        // Compute initial left and right positions
        xin = x0 + (lymin - y0) * slopein;
        xax = x0 + (lymin - y0) * slopeax;
        double xin2 = x1 + (lymid - y1) * slopein2;

        int lxmin = (int)ChartUtils.clamp(clipMinX,
            ChartUtils.round(Math.min(x0, Math.min(x1, x2))), 1073741823);
        int lxmax = (int)ChartUtils.clamp(-2147483647,
            ChartUtils.round(Math.max(x0, Math.max(x1, x2))), clipMaxX);

        // The half-width, in pixels, of the band around each edge where pixels can be partly
        // covered; it grows with the edge's horizontal slope and is negative (no band) for
        // near-vertical edges.
        double l = adjustSpread(slopein);
        double r = adjustSpread(slopeax);
        double m = adjustSpread(slopein2);

        // Loop through each pixel row
        for (int y = lymin; y <= lymax; ++y) {
            // lx1..lx2 is the partial band around the left edge and lx3..lx4 the one around the
            // right; pixels between them get the full code 0xffff.
            int lx1 = (int)ChartUtils.clamp(lxmin, ChartUtils.round(xin - l), 1073741823);
            int lx2 = (int)ChartUtils.clamp(-1073741823, ChartUtils.round(xin + l),
                1073741823);
            int lx3 = (int)ChartUtils.clamp(-1073741823, ChartUtils.round(xax - r), 1073741823);
            int lx4 = (int)ChartUtils.clamp(-1073741823, ChartUtils.round(xax + r), lxmax);

            int brightness;
            double zi = za1 * lx1 + za2 * y + za0 + 0.5;

            // Display the scan line
            int offs = y * width + lx1;

            for (int xo = lx1; xo <= lx4; ++xo) {
                brightness = (int)zi;
                brightness = Math.max(minz, Math.min(maxz, brightness));
                int color = BrightnessAdjustmentBrush.adjustBrightness(paintPixel(fillColor, xo, y), brightness);

                // Get the alpha coverage of the 3 sides of the pixel
                int code = 0xffff;
                // code is a 16-bit 4 x 4 sub-pixel mask. computeCode marks the sub-pixels to the
                // right of an edge, so the left edge keeps those and the right edge removes them.
                // On the middle vertex's row the third side also cuts the mask.
                if (xo <= lx2) code = computeCode(xo - xin, slopein);
                if (xo >= lx3) code &= ~computeCode(xo - xax, slopeax);
                if (y == lymid) {
                    if (dir)
                        code &= computeCode(xo - xin2, slopein2);
                    else
                        code &= ~computeCode(xo - xin2, slopein2);
                }

                // The offset form of blendPixel turns partial coverage into a super-pixel instead
                // of blending it at once.
                blendPixel(offs, color, code);
                zi += za1;
                ++offs;
            }
            // After the middle row, the side that ended continues along the third edge from (x1,
            // y1).
            if (y == lymid) {
                if (dir) {
                    slopein = slopein2;
                    l = m;
                    xin = xin2;
                } else {
                    slopeax = slopein2;
                    r = m;
                    xax = xin2;
                }
            }
            xin += slopein;
            xax += slopeax;
        }
    }

    /**
     * Stores a partly covered pixel as a super-pixel, so coverage from later triangles sharing an
     * edge merges per sub-pixel. Full coverage is applied now: an opaque color replaces the pixel
     * and releases any node, and a translucent one is blended over the node's average. Partial
     * coverage allocates a node or merges into the existing one.
     */
    private void blendPixel(int offs, int color, int code) {
        if (code == 0) return;
        int current = pixels[offs];
        boolean isNode = (current & 0xff800000) == 0xff800000;
        if (code == 0xffff) {
            // A top byte of 0 means the color is opaque.
            if ((color & 0xff000000) == 0) {
                if (isNode) freeNode(current);
                pixels[offs] = color;
                return;
            }
            if (isNode) current = averageColor(current);
            pixels[offs] = blendColors(color, current);
            return;
        }
        if (isNode)
            pixels[offs] = mergeNode(current, color, code);
        else
            pixels[offs] = allocNode(current, color, code);
    }

    /**
     * Composites source over destination in the stored format; a fully transparent result becomes
     * Chart.Transparent.
     */
    private int blendColors(int source, int destination) {
        int destAlpha = (destination >> 24) & 0xff;
        int sourceAlpha = (source >> 24) & 0xff;
        // Opaque destination: a plain 256-step mix, with red and blue packed into one multiply and
        // green into another. Raising sourceAlpha from 255 to 256 makes a fully transparent source
        // return the destination exactly (b1 0, b2 256).
        if (destAlpha == 0) {
            if (sourceAlpha >= 128) {
                ++sourceAlpha;
            }
            int b1 = 256 - sourceAlpha;
            int b2 = sourceAlpha;
            return (((((b1 * (source & 0x00ff00ff) + b2 * (destination & 0x00ff00ff)) + 0x00800080) >> 8) &
                0x00ff00ff) |
                (((((b1 * (source & 0x0000ff00) + b2 * (destination & 0x0000ff00)) + 0x00008000) >> 8) &
                    0x0000ff00)));
        }

        // b1 weights the source by its opacity, and b2 weights the destination by its opacity
        // times the source's transparency. at is the combined transparency. For sourceAlpha 0, b1 is
        // 65025 and at is 0, so an opaque source wins outright.
        int b1 = 255 * (255 - sourceAlpha);
        int b2 = sourceAlpha * (255 - destAlpha);
        int bt = b1 + b2;

        int at = (255 * 255 - bt) / 255;
        if (at == 255)
            return Chart.Transparent;
        return (at << 24) |
            (((((destination >> 16) & 0xff) * b2 + ((source >> 16) & 0xff) * b1) / bt) << 16) |
            (((((destination >> 8) & 0xff) * b2 + ((source >> 8) & 0xff) * b1) / bt) << 8) |
            (((destination & 0xff) * b2 + (source & 0xff) * b1) / bt);
    }

    /**
     * Mixes two colors in the proportion weight1 : weight2, all four bytes including transparency,
     * with rounding. Weights 3 and 1 give ratio 192, so red 200 mixed with red 0 gives 150.
     */
    private int blendRatio(int color1, int weight1, int color2, int weight2) {
        // weight1 + weight2 must not be zero. ratio and incr always add up to 256. The second half
        // keeps alpha and green from the high byte of each 16-bit lane by masking instead of
        // shifting back.
        int ratio = (weight1 << 8) / (weight1 + weight2);
        int incr = 256 - ratio;
        int result = ((((color1 & 0x00ff00ff) * ratio) + ((color2 & 0x00ff00ff) * incr) + 0x00800080) >> 8) &
            0x00ff00ff |
            (((((color1 >> 8) & 0x00ff00ff) * ratio) + (((color2 >> 8) & 0x00ff00ff) * incr) +
                0x00800080) &
                0xff00ff00);
        if ((result & 0xff000000) == 0xff000000) result = Chart.Transparent;
        return result;
    }

    /**
     * Mixes all four bytes in sixteenths; weight 4 of red 255 with red 0 gives (1020 + 8) >> 4 =
     * 64.
     */
    private int blendWeighted(int color1, int weight, int color2) {
        // weight is out of 16, so it must lie in 0..16. Weight 16 gives color1's channels and
        // weight 0 gives color2's.
        int incr = 16 - weight;
        int result = (((((color1 & 0x00ff00ff) * weight) + ((color2 & 0x00ff00ff) * incr) + 0x00080008) >> 4) &
            0x00ff00ff) |
            (((((color1 >> 4) & 0x0ff00ff0) * weight) + (((color2 >> 4) & 0x0ff00ff0) * incr) + 0x00800080) &
                0xff00ff00);
        if ((result & 0xff000000) == 0xff000000) result = Chart.Transparent;
        return result;
    }

    /**
     * True when every channel, transparency included, differs by at most 10; mergeNode uses it to
     * merge nearly equal sub-pixel colors.
     */
    private boolean isSimilarColor(int color1, int color2) {
        int delta = 10;
        int deltaB = (color2 & 0x000000ff) - (color1 & 0x000000ff);
        if (deltaB <= delta && deltaB >= -delta) {
            int deltaG = ((color2 & 0x0000ff00) - (color1 & 0x0000ff00)) >> 8;
            if (deltaG <= delta && deltaG >= -delta) {
                int deltaR = ((color2 & 0x00ff0000) - (color1 & 0x00ff0000)) >> 16;
                if (deltaR <= delta && deltaR >= -delta) {
                    int deltaA = ((color2 >> 24) & 0xff) - ((color1 >> 24) & 0xff);
                    if (deltaA <= delta && deltaA >= -delta) return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves every remaining super-pixel handle to its average color, which also frees its node
     * or leaf; returns at once when none are allocated.
     */
    void commitSuperPixels() {
        if (nodesInUse == 0 && leavesInUse == 0) return;
        for (int i = 0, length = pixels.length; i < length; ++i) {
            if ((pixels[i] & 0xff800000) == 0xff800000) {
                pixels[i] = averageColor(pixels[i]);
            }
        }
    }

    /**
     * Band half-width for a given edge slope: slope 1 gives 0.252 and slope 2 gives 0.628.
     */
    private double adjustSpread(double s) {
        return 0.376 * Math.abs(s) - 0.124;
    }

    ///<summary> Returns a 4x4 sub-pixel coverage mask (4 bits per row) for an edge at
    /// the given offset, shifted by slope / 4 from row to row.</summary>
    private int computeCode(double x, double slope)
    {
        // The four sub-pixel rows are sampled at x + 1.5, 0.5, -0.5 and -1.5 steps. Each row gets
        // 0 to 4 set bits, depending on how far the edge lies from the pixel center, in steps of a
        // quarter pixel. x 0 with slope 0 gives 0x3333, half the pixel.
        double step = slope / 4.0;
        double newx = x + 1.5 * step;
        int outCode;
        if (newx > 0.375)
            outCode = 0xf;
        else if (newx < -0.375)
            outCode = 0;
        else if (newx > 0.125)
            outCode = 0x7;
        else if (newx < -0.125)
            outCode = 0x1;
        else
            outCode = 0x3;

        newx -= step;
        if (newx > 0.375)
            outCode |= 0xf0;
        else if (newx < -0.375)
            outCode |= 0;
        else if (newx > 0.125)
            outCode |= 0x70;
        else if (newx < -0.125)
            outCode |= 0x10;
        else
            outCode |= 0x30;

        newx -= step;
        if (newx > 0.375)
            outCode |= 0xf00;
        else if (newx < -0.375)
            outCode |= 0x0;
        else if (newx > 0.125)
            outCode |= 0x700;
        else if (newx < -0.125)
            outCode |= 0x100;
        else
            outCode |= 0x300;

        newx -= step;
        if (newx > 0.375)
            outCode |= 0xf000;
        else if (newx < -0.375)
            outCode |= 0;
        else if (newx > 0.125)
            outCode |= 0x7000;
        else if (newx < -0.125)
            outCode |= 0x1000;
        else
            outCode |= 0x3000;

        return outCode;
    }

    ///<summary> Allocates a two-color node in the node triples</summary>
    private int allocNode(int baseColor, int color, int mask)
    {
        // The pools are created on first use with one node per 20 pixels, at least 100, and
        // freeNodes starts as the identity list.
        if (null == nodeTriples) {
            int capacity = (width * height) / 20;
            if (capacity < 100) capacity = 100;
            freeNodes = new int[capacity];
            nodeTriples = new int[capacity * 3];
            for(int t = 0; t < capacity; t++)
                freeNodes[t] = t;
        }

        // The pool is full only when every index below its length is in use, so the new entries
        // can simply be the indices from nodesInUse up to the doubled size.
        if (nodesInUse == freeNodes.length)
        {
            int newCapacity = freeNodes.length * 2;

            nodeTriples = ChartUtils.resize(nodeTriples, newCapacity * 3);
            freeNodes = ChartUtils.resize(freeNodes, newCapacity);
            for(int t = nodesInUse; t < newCapacity; t++)
                freeNodes[t] = t;
        }

        //a translucent color is blended onto baseColor
        if (0 != (color & 0xff000000))
            color = blendColors(color, baseColor);

   		// A node handle is index | 0xff800000 with bit 22 clear, and a leaf handle uses 0xffc00000
   		// with bit 22 set; freeNode and the other helpers test that bit. Only indices below 2^22
   		// survive the 0x3fffff mask.
   		int index = freeNodes[nodesInUse++];
		int ptr = index * 3;
		nodeTriples[ptr++] = baseColor;
		nodeTriples[ptr++] = color;
		nodeTriples[ptr] = mask;
        return (index | 0xff800000);
    }

    ///<summary> Allocates a leaf of 16 colors, taking maskColor where the mask bit is set
    /// and baseColor elsewhere</summary>
    private int allocLeaf(int baseColor, int maskColor, int mask)
    {
        // Leaves are pooled like nodes, starting at one per 50 pixels, at least 100.
        if (null == leafColors) {
            int capacity = (width * height) / 50;
            if (capacity < 100) capacity = 100;
            freeLeaves = new int[capacity];
            leafColors = new int[capacity * 16];
            for(int t = 0; t < capacity; t++)
                freeLeaves[t] = t;
        }

        if (leavesInUse == freeLeaves.length)
        {
            int newCapacity = freeLeaves.length * 2;
            leafColors = ChartUtils.resize(leafColors, newCapacity * 16);
            freeLeaves = ChartUtils.resize(freeLeaves, newCapacity);
            for(int t = leavesInUse; t < newCapacity; t++)
                freeLeaves[t] = t;
        }

        int index = freeLeaves[leavesInUse++];
        // Leaf colors live at leafColors[index * 16 .. index * 16 + 15]. Mask bit i selects entry
        // i, starting from bit 0.
        int x = index << 4;
        int end = x + 16;
        while (x < end) {
            leafColors[x++] = 0 == (mask & 1) ? baseColor : maskColor;
            mask >>= 1;
        }
        return (index | 0xffc00000);
    }

    ///<summary> Frees a node</summary>
    private void freeNode(int node)
    {
        // Pushes the index back onto its pool, chosen by bit 22. The pool is a stack, so the index
        // just freed is the next one allocated.
        if (0 == (node & 0x400000))
            freeNodes[--nodesInUse] = node & 0x3fffff;
        else
            freeLeaves[--leavesInUse] = node & 0x3fffff;
    }

    ///<summary> Paints a color into the masked sub-pixels of a node, turning it into
    /// a leaf if necessary</summary>
    private int mergeNode(int node, int colorValue, int areaBitmask)
    {
        // A two-color node holds baseColor where its mask bit is clear and maskColor where it is
        // set. The three shortcuts below keep it two-colored when the painted area lines up with
        // the existing split, and any other overlap turns it into a leaf. The return value is
        // either a handle or, when the node collapses, a plain color.
        if (0 == (node & 0x400000)) {
            int nodeIdx = (node & 0x3fffff) * 3;
            int baseColor = nodeTriples[nodeIdx++];
            int maskColor = nodeTriples[nodeIdx++];
            int nodeMask = nodeTriples[nodeIdx];
            // The paint covers exactly the maskColor sub-pixels, so only maskColor is replaced,
            // blended over the old maskColor when translucent.
            if (nodeMask == areaBitmask) {
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, maskColor);
                nodeTriples[--nodeIdx] = colorValue;
                return node; //----- fast shortcut -----
            }
            else if (nodeMask == (0xffff & ~areaBitmask)) {
                // The paint covers exactly the baseColor sub-pixels. If the result matches
                // maskColor, all 16 sub-pixels are one color and the node is freed.
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, baseColor);
                if (maskColor == colorValue) {
                    freeNode(node);
                    return maskColor; //----- fast shortcut -----
                }
                else {
                    if (isSimilarColor(maskColor, colorValue)) {
                        freeNode(node);
                        // Similar colors merge into one plain color weighted by the sub-pixels
                        // each covers, so 12 mask bits give maskColor 12/16 of the result.
                        return blendWeighted(maskColor, bitCount(nodeMask), colorValue); //----- fast shortcut -----
                    }
                    // The old maskColor becomes the base color and the new color takes the painted
                    // mask. The slots are written mask, then maskColor, then baseColor, walking the
                    // index backwards.
                    nodeTriples[nodeIdx] = areaBitmask;
                    nodeTriples[--nodeIdx] = colorValue;
                    nodeTriples[--nodeIdx] = maskColor;
                    return node; //----- fast shortcut -----
                }
            }
            else if (0 == (nodeMask & areaBitmask)) {
                // The paint lands only on baseColor sub-pixels. It can be absorbed into maskColor
                // by widening the mask when the colors match or are similar.
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, baseColor);
                if (maskColor == colorValue) {
                    nodeTriples[nodeIdx] = nodeMask | areaBitmask;
                    return node; //----- fast shortcut -----
                }
                else if (isSimilarColor(maskColor, colorValue)) {
                    nodeTriples[nodeIdx] = nodeMask | areaBitmask;
                    nodeTriples[--nodeIdx] = blendRatio(maskColor, bitCount(nodeMask), colorValue, bitCount(areaBitmask));
                    return node; //----- fast shortcut -----
                }
            }
            // freeNode runs before allocLeaf, but baseColor, maskColor and nodeMask are already in
            // locals, and leaves come from a separate pool.
            freeNode(node);
            node = allocLeaf(baseColor, maskColor, nodeMask);
        }

        //----- Slow way for leaf node! -----
        int leafIndex = node & 0x3fffff;
        int pos = leafIndex << 4;
        int limit = pos + 16;
        // On a leaf, each set mask bit selects one of the 16 colors; an opaque color replaces it
        // and a translucent one is blended over it.
        if (0 == (colorValue & 0xff000000))
            while (pos < limit) {
                if (0 != (areaBitmask & 1)) leafColors[pos] = colorValue;
                ++pos;
                areaBitmask >>= 1;
            }
        else {
            while (pos < limit) {
                if (0 != (areaBitmask & 1)) leafColors[pos] = blendColors(colorValue, leafColors[pos]);
                ++pos;
                areaBitmask >>= 1;
            }
        }
        return node;
    }

    ///<summary> Frees the node and returns its average color</summary>
    private int averageColor(int node)
    {
        freeNode(node);
        // A node averages its two colors by the number of mask bits out of 16.
        if (0 == (node & 0x400000)) {
            int nodeIdx = (node & 0x3fffff) * 3;
            int baseColor = nodeTriples[nodeIdx++];
            int maskColor = nodeTriples[nodeIdx++];
            int mask = nodeTriples[nodeIdx];
            return blendWeighted(maskColor, bitCount(mask), baseColor);
        }
        else {
            int rbSum = 0, gSum = 0;
            int leafIndex = node & 0x3fffff;
            int pos = leafIndex << 4;
            int end = pos + 16;
            int color;
            while (pos < end) {
                color = leafColors[pos++];
                // The first sum collects transparency and green, the second red and blue, each in
                // two 16-bit lanes. Sixteen values of at most 255 fit in 12 bits, so the lanes do
                // not overflow, and adding 8 per lane before shifting by 4 divides by 16 with
                // rounding.
                rbSum += (color >> 8) & 0xff00ff;
                gSum += color & 0xff00ff;
            }
            //Average 16 pixels with rounding
            color = ((((rbSum + 0x80008) & 0xff00ff0) << 4) | ((gSum + 0x80008) & 0xff00ff0) >> 4);
            //A fully transparent average becomes the transparent color
            if ((color & 0xff000000) == 0xff000000)
                color = Chart.Transparent;

            return color;
        }
    }

    ///<summary> Blends the color over every color stored in the node</summary>
    private void recolorNode(int node, int color)
    {
        // A full-coverage translucent paint is blended into every stored color, so the sub-pixel
        // detail survives.
        if (0 != (node & 0x400000)) {
            int leafIndex = node & 0x3fffff;
            int pos = leafIndex << 4;
            int limit = pos + 16;
            for (; pos < limit; pos++)
                leafColors[pos] = blendColors(color, leafColors[pos]);
            return;
        }
        int nodeIdx = (node & 0x3fffff) * 3;
        nodeTriples[nodeIdx] = blendColors(color, nodeTriples[nodeIdx]);
        nodeIdx++;
        nodeTriples[nodeIdx] = blendColors(color, nodeTriples[nodeIdx]);
    }

    ///<summary> Count the number of mask bits that are 1</summary>
    private int bitCount(int mask)
    {
        // Population count by pairs, nibbles and bytes; the multiply sums the four byte counts
        // into the top byte. 0x3333 gives 8.
        mask = mask - ((mask >>> 1) & 0x55555555);
        mask = (mask & 0x33333333) + ((mask >>> 2) & 0x33333333);
        mask = (mask + (mask >>> 4)) & 0x0f0f0f0f;
        mask = (mask * 0x01010101) >>> 24;
        return mask;
    }

    ///<summary> Paints a pixel inside the clip rectangle, unless the color is
    /// transparent or the pixel already holds the color or skipColor.</summary>
    void fillPixel(int x, int y, int color, int skipColor)
    {
        int offset = y * width + x;
        if ((y >= clipMinY) && (y <= clipMaxY) && (x >= clipMinX) && (x <= clipMaxX) &&
            (color != Chart.Transparent) && (pixels[offset] != color) && (pixels[offset] != skipColor)) {
            // Starts a boundary fill that stops at skipColor pixels and at pixels already holding
            // color.
            boundaryFill(x, y, color, skipColor);
            return;
        }
    }

    ///<summary> Paints a pixel inside the clip rectangle, unless the color is
    /// transparent or the pixel already holds the color.</summary>
    void fillPixel(int x, int y, int color)
    {
        int offset = y * width + x;
        if ((y >= clipMinY) && (y <= clipMaxY) && (x >= clipMinX) && (x <= clipMaxX) &&
            (color != Chart.Transparent) && (pixels[offset] != color)) {
            // The flood fill replaces the 4-connected region holding the start pixel's exact
            // value; the test above guarantees that this value differs from color.
            floodFill(x, y, color, pixels[offset]);
            return;
        }
    }

    ///<summary> Draw the glyph bitmaps of the text segments in [startText, endText).</summary>
    void drawText(ArrayList texts, int startText, int endText,
        int textX, int textY, int defaultColor)
    {
        for(int i = startText; i < endText; ++i) {
            TextSegment segment = (TextSegment)texts.get(i);
            int color = segment.color;
            // A segment color of -1 means defaultColor is used.
            if (-1 == color) color = defaultColor;
            int origAlpha = (color >> 24) & 0xff;
            GlyphBitmap bitmap = segment.glyph;
            if ((Chart.Transparent == color) || (null == bitmap)) continue;
            int xPos = (int)Math.round(segment.x + segment.dx) + bitmap.offsetX;
            int yPos = -(int)Math.round(segment.y + segment.dy) - bitmap.offsetY;
            //format 5 stores 3 bytes per pixel
            int bytesPerPixel = (5 == bitmap.format) ? 3 : 1;

            int value, paint;
            for(int y = 0; y < bitmap.rows; ++y) {
                // bytePtr starts one pixel before the row and is advanced at the top of the inner
                // loop, so it always points at the current pixel.
                int bytePtr = y * bitmap.columns * bytesPerPixel - bytesPerPixel;
                for(int x = 0; x < bitmap.columns; ++x) {
                    int pixelX = textX + x + xPos;
                    int pixelY = textY + y + yPos;
                    bytePtr += bytesPerPixel;
                    value = bitmap.data[bytePtr] & 0xff;
                    if (3 == bytesPerPixel)
                        value = (value << 16) | ((bitmap.data[bytePtr + 1] & 0xff) << 8) |
                            (bitmap.data[bytePtr + 2] & 0xff);
                    if (0 == value) continue; //----- fast shortcut -----

                    // Full coverage is 0xff for one-byte glyphs, or 0xffffff for three-byte glyphs
                    // drawn in an opaque color.
                    if (((1 == bytesPerPixel) && (0xff == value)) || ((0xffffff == value) && (0 == origAlpha))) {
                        //full opaque
                        setPixel(pixelX, pixelY, color);
                        continue; //----- fast shortcut -----
                    }

                    switch (bitmap.format) {
                        case 4:
                            // Format 4 copies its single coverage byte into all three channels for
                            // blendAlpha.
                            blendPixel(pixelX, pixelY, color, (value << 16) | (value << 8) | value);
                            break;
                        case 5:
                            blendPixel(pixelX, pixelY, color, value);
                            break;
                        default:
                            //quantize the coverage to 8 levels
                            value = (value + 1) / 32 * 32 - 1;
                            if (value < 0) value = 0;
                            paint = paintPixel(color, pixelX, pixelY);
                            // Turns coverage into a transparency byte: 255 minus coverage times
                            // the paint's opacity / 255. Coverage 95 with an opaque paint gives
                            // (65025 - 255 * 95) / 255 = 160.
                            value = (65025 - (255 - ((paint >> 24) & 0xff)) * value) / 255;
                            if (value < 255)
                                setPixel(pixelX, pixelY, (value << 24) | (paint & 0xffffff));
                            break;
                    }
                }
            }
        }
    }

    ///<summary> Draws the image at (x, y), scaled to the given size.</summary>
    ///<param name="img">The image to draw.</param>
    ///<param name="x">The x coordinate.</param>
    ///<param name="y">The y coordinate.</param>
    void mergeWithScaling(DrawBMP img, int x, int y, int width, int height, int transparency)
    {
        // Transparency 255 draws nothing. An image already at the target size is copied with the
        // extra transparency; a resized one goes through drawScaled with the triangle filter.
        if ((null != img) && (transparency < 255)) {
            if ((img.width == width) && (img.height == height))
                drawPixelsAlpha(img.pixels, img.width, x, y, transparency);
            else
                img.drawScaled(this, x, y, width, height, 1, 1.0);
        }
    }

    void mergeBitMap(int [] pixels, int w, int x, int y)
    {
        // Copies a w-wide pixel array to (x, y), within the clip and without extra transparency.
        drawPixelsAlpha(pixels, w, x, y, 0);
    }

    void mergeWithRotation(DrawBMP img, double paintX, double paintY, double paintAngle)
    {
        // Draws img onto this bitmap rotated by paintAngle degrees about (paintX, paintY).
        if (null != img) img.copyRotated(this, paintX, paintY, paintAngle);
    }

    ///<summary> Copies the pixels of a w-wide bitmap to (x, y), clipped to the clip
    /// rectangle, with additional transparency.</summary>
    private void drawPixelsAlpha(int [] src, int w, int x, int y, int transparency)
    {
        // h counts whole rows of src; a trailing partial row is ignored.
        if ((ChartUtils.arrayLength(src) >= w) && (w > 0)) {
            int h = src.length / w;
            // Only the part of the source inside the clip is visited; with x = -5 and the clip
            // starting at 0, the copy starts at source column 5.
            int minX = Math.max(clipMinX - x, 0);
            int minY = Math.max(clipMinY - y, 0);
            int maxX = Math.min(w, clipMaxX - x + 1);
            int maxY = Math.min(h, clipMaxY - y + 1);
            for (int row = minY; row < maxY; row++) {
                int srcOffset = row * w;
                int dstOffset = (y + row) * width + x;
                for (int col = minX; col < maxX; col++) {
                    int pixel = src[srcOffset + col];
                    if (transparency > 0)
                        pixel = pixel & 0xffffff | 255 - (255 - (pixel >> 24 & 0xff)) * (255 - transparency) / 255 << 24;
                    int alpha = pixel & ~0xffffff;
                    // Transparent pixels are skipped, opaque ones copied as they are, and the rest
                    // blended with blendOver.
                    if (alpha != 0xff000000) {
                        if (alpha == 0)
                            pixels[dstOffset + col] = pixel;
                        else
                            pixels[dstOffset + col] = blendOver(pixels[dstOffset + col], pixel, x + col, y + row);
                    }
                }
            }
            return;
        }
    }

    ///<summary> Draw the rotated image</summary>
    private void copyRotated(DrawBMP destination, double paintX, double paintY, double paintAngle)
    {
        paintAngle = ChartUtils.mod(paintAngle, 360.0);
        // Angles within 0.1 degree of a right angle snap to exact pixel copies from this image
        // into destination. The loop bounds keep every destination pixel inside it.
        if (Math.abs(paintAngle - 0) < 0.1) {
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int rowStart = Math.max(0, -startY);
            int rowEnd = Math.min(height, destination.getHeight() - startY);
            int colStart = Math.max(0, -startX);
            int colEnd = Math.min(width, destination.getWidth() - startX);
            for(int y = rowStart; y < rowEnd; ++y) {
                int rowOffset = y * width;
                for(int x = colStart; x < colEnd; ++x)
                    destination.setPixel(startX + x, startY + y, pixels[rowOffset + x]);
            }
        } else if (Math.abs(paintAngle - 180) < 0.1) {
            // At 180 degrees, source (x, y) goes to (startX - x, startY - y), so the image's
            // top-left pixel lands at (paintX, paintY) and the image extends up and to the left.
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int rowStart = Math.max(0, startY - destination.getHeight() + 1);
            int rowEnd = Math.min(height, startY + 1);
            int colStart = Math.max(0, startX - destination.getWidth() + 1);
            int colEnd = Math.min(width, startX + 1);
            for(int y = rowStart; y < rowEnd; ++y) {
                int rowOffset = y * width;
                for(int x = colStart; x < colEnd; ++x)
                    destination.setPixel(startX - x, startY - y, pixels[rowOffset + x]);
            }
        } else if (Math.abs(paintAngle - 90) < 0.1) {
            // At 90 degrees, source (x, y) goes to (startX + y, startY - x).
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int rowStart = Math.max(0, -startX);
            int rowEnd = Math.min(height, destination.getWidth() - startX);
            int colStart = Math.max(0, startY - destination.getHeight() + 1);
            int colEnd = Math.min(width, startY + 1);
            for(int y = rowStart; y < rowEnd; ++y) {
                int rowOffset = y * width;
                for(int x = colStart; x < colEnd; ++x)
                    destination.setPixel(startX + y, startY - x, pixels[rowOffset + x]);
            }
        } else if (Math.abs(paintAngle - 270) < 0.1) {
            // At 270 degrees, source (x, y) goes to (startX - y, startY + x).
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int rowStart = Math.max(0, startX - destination.getWidth() + 1);
            int rowEnd = Math.min(height, startX + 1);
            int colStart = Math.max(0, -startY);
            int colEnd = Math.min(width, destination.getHeight() - startY);
            for(int y = rowStart; y < rowEnd; ++y) {
                int rowOffset = y * width;
                for(int x = colStart; x < colEnd; ++x)
                    destination.setPixel(startX - y, startY + x, pixels[rowOffset + x]);
            }
        } else {

            // Other angles sample the source with the triangle filter for every destination pixel
            // in the bounding box of the rotated image, mapped back through the inverse rotation;
            // destination.setPixel clips pixels left of or above the destination.
            double angle = Math.toRadians(paintAngle);
            double cangle = Math.cos(angle);
            double sangle = Math.sin(angle);
            double topX = paintX;
            double topY = paintY;

            // (topX, topY) is the top-left of that bounding box, which depends on the quadrant the
            // angle falls in.
            if (paintAngle <= 90)
                topY -= width * sangle;
            else if (paintAngle <= 180) {
                topX += width * cangle;
                topY -= width * sangle - height * cangle;
            } else if (paintAngle <= 270) {
                topX += width * cangle + height * sangle;
                topY += height * cangle;
            } else
                topX += height * sangle;

            // The inverse map: srcX = cos(x - paintX) - sin(y - paintY) and srcY = sin(x - paintX)
            // + cos(y - paintY).
            double ma = cangle, mb = -sangle, mc = -paintX * cangle + paintY * sangle;
            double md = sangle, me = cangle, mf = -paintX * sangle - paintY * cangle;

            int startX = (int)ChartUtils.round(topX);
            int startY = (int)ChartUtils.round(topY);

            int maxX = Math.min(startX + (int)Math.ceil(Math.abs(width * cangle) + Math.abs(height * sangle)), destination.getWidth() - 1);
            int maxY = Math.min(startY + (int)Math.ceil(Math.abs(height * cangle) + Math.abs(width * sangle)), destination.getHeight() - 1);

            for(int y = startY; y <= maxY; ++y) {
                for(int x = startX; x <= maxX; ++x) {
                    //we use the transform to do a reverse paint - from image to destination
                    //this avoid holes
                    double srcX = ma * x + mb * y + mc;
                    double srcY = md * x + me * y + mf;
                    destination.setPixel(x, y, sampleFiltered(srcX, srcY, 1, 1.0, 1.0));
                }
            }
        }
    }

    ///<summary> Draws using an inverse affine matrix that maps destination pixels to
    /// source pixels.</summary>
    private void drawAffineTransform(double m00, double m01, double m02,
        double m10, double m11, double m12, int bgColor, int filter, double blur)
    {
        fillTransformed(new RAffineTransform(m00, m01, m02, m10, m11, m12), bgColor, filter, blur);
    }

    ///<summary> Draws the image transformed by the given affine matrix.</summary>
    void setAffineTransform(double m00, double m01, double m02, double m10, double m11,
        double m12, int bgColor, int filter, double blur)
    {
        double a, b, c, d, e, f;
        // Rounded copies, to 6 decimals with translations to 3, are used only to recognise exact
        // shifts, flips and quarter turns, which take cheaper pixel paths; the general path
        // inverts the unrounded matrix.
        double i00 = ChartUtils.roundTo(m00, 6);
        double i01 = ChartUtils.roundTo(m01, 6);
        double i02 = ChartUtils.roundTo(m02, 3);
        double i10 = ChartUtils.roundTo(m10, 6);
        double i11 = ChartUtils.roundTo(m11, 6);
        double i12 = ChartUtils.roundTo(m12, 3);

        if ((0 == i01) && (0 == i10)) {
            if ((1 == i00) && (1 == i11)) {
                shiftPixels(-i02, i12, bgColor, filter, blur);
                return;
            }
            // The forward map x' = m02 - x, y' = m12 - y is a 180-degree turn about (m02 / 2, m12
            // / 2).
            if ((-1 == i00) && (-1 == i11)) {
                rotate(180.0, bgColor, m02 / 2.0, m12 / 2.0, filter, blur);
                return;
            }
            // x' = width - 1 - x with y unchanged is exactly a horizontal flip; the next test is
            // the vertical counterpart.
            if ((-1 == i00) && (1 == i11) && (m02 == width - 1) && (0 == m12)) {
                flipHorizontal();
                return;
            }
            if ((1 == i00) && (-1 == i11) && (0 == m02) && (m12 == height - 1)) {
                flipVertical();
                return;
            }
        }

        if ((0 == i00) && (0 == i11)) {
            if ((1 == i01) && (-1 == i10)) {
                // The center is the fixed point of the forward map: solving x = y + m02 and y =
                // m12 - x gives ((m12 + m02) / 2, (m12 - m02) / 2).
                rotate(90.0, bgColor, (m12 + m02) / 2.0, (m12 - m02) / 2.0, filter, blur);
                return;
            }
            if ((-1 == i01) && (1 == i10)) {
                rotate(270.0, bgColor, (m02 - m12) / 2.0, (m02 + m12) / 2.0, filter, blur);
                return;
            }
        }

        double det = m00 * m11 - m01 * m10;
        if (det == 0)
            //avoid div by zero - just return
            return;

        //invert the matrix
        a = m11 / det;
        b = -m01 / det;
        c = (m12 * m01 - m02 * m11) / det;
        d = -m10 / det;
        e = m00 / det;
        f = (m02 * m10 - m12 * m00) / det;
        drawAffineTransform(a, b, c, d, e, f, bgColor, filter, blur);
    }

    ///<summary> Draws a sphere warped image.</summary>
    void drawSphere(int sphereWidth, int sphereHeight, int bgColor, int filter, double blur)
    {
        fillTransformed(new SphereTransform(sphereWidth, sphereHeight, width, height), bgColor, filter, blur);
    }

    ///<summary> Draws a cylinder warped image.</summary>
    void drawHCylinder(int xwidth, int bgColor, int filter, double blur)
    {
        fillTransformed(new HCylinderTransform(xwidth, height), bgColor, filter,
            blur);
    }

    ///<summary> Draws a cylinder warped image.</summary>
    void drawVCylinder(int xwidth, int bgColor, int filter, double blur)
    {
        // The cylinder's column table has one entry per image column; fillTransformed only passes
        // clip columns, which setClipRect keeps inside the image.
        fillTransformed(new VCylinderTransform(xwidth, width), bgColor, filter, blur);
    }

    ///<summary> Draws a vertical triangular warped image.</summary>
    void drawVTriangle(int xwidth, int bgColor, int filter, double blur)
    {
        fillTransformed(new VTriangleTransform(xwidth, width, height), bgColor, filter, blur);
    }

    ///<summary> Draws a horizontal triangular warped image.</summary>
    void drawHTriangle(int xwidth, int bgColor, int filter, double blur)
    {
        fillTransformed(new HTriangleTransform(xwidth, width, height), bgColor, filter, blur);
    }

    // palette class for creating or supporting a custom palette
    interface Quantizer {
        /**
         * palette() holds colorCount() colors. nearestIndex maps RGB channels and colorAt a packed
         * pixel to a palette index; the dither and mapping routines store both results as index
         * bytes.
         */
        int[] palette();
        int colorCount();
        int nearestIndex(int red, int green, int blue);
        int colorAt(int color);
    }

    // Stores an image in palette mode
    private static class PaletteImage {
        int[] palette;                  // The palette
        int paletteSize;                // The number of entries in the palette
        byte[] indices;                 // The indices for each pixel
        int transparentIndex;           // The palette index assigned to the transparent color
    }

    /**
     * Result of an XYTransform: a source position, where anything outside 0..size - 1 is off the
     * image and keeps the background, and per-axis scales that fillTransformed uses to widen the
     * filter.
     */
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

        /**
         * One result object is reused by every call, so a caller must read it before transforming
         * the next point.
         */
        // An object to store the transformation result.
        TransformedPoint result = new TransformedPoint();
    }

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

    /**
     * An edge of an AAShape for scan filling. It reports its y span, whether it crosses a given
     * row, and where it does with a coverage weight, and it can draw its own outline. compareTo
     * orders edges by top y for fillSortedEdges.
     */
    private static abstract class AAEdge implements Comparable {
        AAEdge() {
        }

        // Sorts edges by their minimum y value
        public int compareTo(Object other) {
            AAEdge e = (AAEdge)other; // class AAEdge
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
        abstract double maxY();

        // Whether a scan line falls within the edge's scope
        abstract boolean covers(int y);

        // Get the intersect point for the given scan line
        abstract Point pointAt(int y);

        // Draw the edge
        abstract void draw(DrawBMP bmp);

        // The intersect point of this edge with a scan line
        class Point implements Comparable {
            /**
             * weight is the coverage drop per pixel across the edge, used by fillSpan; minX and
             * maxX bound the edge horizontally so that fillSpan's partial pixels stay within it.
             */
            Point(double x, double weight, double minX, double maxX) {
                this.x = x;
                this.weight = weight;
                this.minX = minX;
                this.maxX = maxX;
            }

            // The x coordinate of the scan line intersect
            double x;

            double weight;

            double minX;

            double maxX;

            // Sorts points by their x coordinate
            public int compareTo(Object other) {
                Point p = (Point)other; // class Point
                if (x < p.x)
                    return -1;
                else if (x > p.x)
                    return 1;
                else
                    return 0; // Same x - equal
            }
            
            final AAEdge owner = AAEdge.this;
        }
    }

    // Draws a line on the given DrawArea
    static void drawLine( DrawBMP bmp, double x1, double y1, double x2, double y2, int color) {
        bmp.drawSingleWidthLine(x1, y1, x2, y2, color);
    }

    // Fills the area bounded by the given edges on the given DrawArea
    static void fillEdges( DrawBMP bmp, AAEdge[] edges, int edgeCount, int fillColor, boolean isClosed, boolean noEdge) {
        bmp.scanFill(edges, edgeCount, fillColor, isClosed, noEdge);
    }

    /**
     * Blackman window 0.42 + 0.5 cos(pi x) + 0.08 cos(2 pi x): 1 at 0 and exactly 0 at distance 1.
     */
    private static class BlackmanFilter extends Filter {
        double weight(double x) {
            x *= Math.PI;
            return 0.42 + 0.5 * Math.cos(x) + 0.08 * Math.cos(2.0 * x);
        }

        double support() {
            return 1.0;
        }
    }

    // Maps the pixels to palette indices using ordered dithering
    private void orderedDither(Quantizer quantizer, int[] palette, byte[] indices, int transparentIndex) {
        // Uses the same background test as fillPaletteIndices.
        int transparentColor = ChartUtils.inRange(0, transparentIndex, 255) ? background & 0xffffff : 0xff000000;

        // A 4 x 4 matrix of offsets scaled by 51/32, so 15 becomes 23 and -15 becomes -23. The
        // same offset is added to all three channels before the nearest-color lookup.
        int[][] ditherPattern = {{15, -1, 11, -5}, {-8, 7, -13, 3}, {9, -7, 13, -3}, {-15, 1, -11, 5}};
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

                    indices[pixelOffset] = (byte)quantizer.nearestIndex(r, g, b);
                }
            }
        }
    }

    // Maps the pixels to palette indices using Floyd-Steinberg error diffusion
    private void errorDiffusionDither(Quantizer quantizer, int[] palette, byte[] indices, int transparentIndex) {
        // Uses the same background test as fillPaletteIndices; background pixels neither take nor
        // pass on error.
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

                    // The error is measured against the palette color actually chosen, so it
                    // carries into the neighbours.
                    int paletteColor = palette[indices[pixelOffset] & 0xff];
                    int rErr = r - ((paletteColor >> 16) & 0xff);
                    int gErr = g - ((paletteColor >> 8) & 0xff);
                    int bErr = b - (paletteColor & 0xff);

                    //
                    // Distribute the error using the FS algorithm.
                    //
                    nextRedErr[j] += (5 * rErr + 8) >> 4;
                    nextGreenErr[j] += (5 * gErr + 8) >> 4;
                    nextBlueErr[j] += (5 * bErr + 8) >> 4;

                    // Weights are 7/16 to the right on this row and 3, 5 and 1 sixteenths
                    // below-left, below and below-right, each rounded by adding 8 before the
                    // shift; an error of 16 sends 7, 3, 5 and 1.
                    int left = j - 1;
                    if (left >= 0) {
                        nextRedErr[left] += (3 * rErr + 8) >> 4;
                        nextGreenErr[left] += (3 * gErr + 8) >> 4;
                        nextBlueErr[left] += (3 * bErr + 8) >> 4;
                    }

                    int right = j + 1;
                    if (right < width) {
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
        // Scan-line fill: paints the run of row y around x until it meets a border pixel, a pixel
        // already holding color, or the clip edge. It then recurses into each pixel of the rows
        // above and below the run that still qualifies; the first call fills that pixel's whole
        // run, so the rest of the run no longer qualifies.
        int lineOffset = y * width;

        int left = x;
        int current = pixels[lineOffset + left];
        while (left >= clipMinX && current != borderColor && current != color) {
            pixels[lineOffset + left] = applyColor(current, color, left, y);
            if (--left >= clipMinX)
                current = pixels[lineOffset + left];
        }
        // The loops stop one past the last painted pixel, so left and right step back by one.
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

    // The value stored for a pixel covered by boundaryFill: the fill color, after freeing a
    // pending super-pixel. Any other value would never equal color and the fill would not end.
    private int applyColor(int current, int color, int x, int y) {
        if ((current & 0xff800000) == 0xff800000)
            freeNode(current);
        return color;
    }

    // Replaces the connected region of the target color with the given color
    private void floodFill(int x, int y, int color, int targetColor) {
        // Like boundaryFill, but it replaces only pixels equal to targetColor. color must differ
        // from targetColor, as fillPixel ensures, or painted pixels would qualify again and the
        // recursion would not end.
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
    private void fillTransformed(XYTransform transform, int bgColor, int filter, double blur) {
        int regionWidth = clipMaxX - clipMinX + 1;
        int regionHeight = clipMaxY - clipMinY + 1;
        if (regionWidth <= 0 || regionHeight <= 0)
            return;

        // Results go to a separate buffer because sampleFiltered must read the unchanged image
        // while later pixels are computed.
        int[] buffer = new int[regionWidth * regionHeight];
        Arrays.fill(buffer, bgColor);
        for (int y = clipMinY; y <= clipMaxY; ++y) {
            int lineOffset = (y - clipMinY) * regionWidth;
            for (int x = clipMinX; x <= clipMaxX; ++x) {
                TransformedPoint p = transform.transform(x, y);
                // Only positions inside the image are sampled, and the rest keep bgColor. The
                // filter scale is at least 1 and grows with the transform's own scale, so blur 1
                // with a scaleX of 3 gives 3.
                if (p.pointX >= 0.0 && p.pointX <= width - 1 && p.pointY >= 0.0 && p.pointY <= height - 1) {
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
    private void fillOutsideRect(int left, int right, int top, int bottom, int color) {
        // left..right and top..bottom are inclusive and lie inside the image; every pixel outside
        // them is painted.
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

    void setTransformedColor(int paletteIndex, int color, double m00, double m01, double m02, double m10, double m11, double m12) {
        // The matrix is rounded to integers and TransformedBrush reads it as 12-bit fixed point,
        // so 4096 means 1 and (4096, 0, 0, 0, 4096, 0) is the identity.
        int m00f = (int)ChartUtils.round(m00);
        int m01f = (int)ChartUtils.round(m01);
        int m02f = (int)ChartUtils.round(m02);
        int m10f = (int)ChartUtils.round(m10);
        int m11f = (int)ChartUtils.round(m11);
        int m12f = (int)ChartUtils.round(m12);
        setBrush(paletteIndex, new TransformedBrush(this, color, m00f, m01f, m02f, m10f, m11f, m12f));
    }

    // Draws the DrawArea as a GIF file
    void writeGif(OutputStream out) throws IOException {
        // GIF output always uses a palette: buildPalette(true) quantises when there are more than
        // 256 colors.
        PaletteImage paImage = buildPalette(true);
        new GifWriter(out).write(paImage.indices, width, height, paImage.palette, paImage.paletteSize, interlace, 0,
            paImage.transparentIndex);
    }

    // Draws the DrawArea as a PNG file
    void writePng(OutputStream out) throws IOException {
        PngStreamWriter writer = new PngStreamWriter(out);

        // Whether the image needs an alpha channel
        boolean needsAlpha = background == -1 || forceTrueColor;

        // paletteMode 1 forces a palette and 2 forbids one. Any other value uses a palette only when
        // needsAlpha is false. A null from buildPalette falls back to truecolor output.
        boolean usePalette = paletteMode == 1 || (paletteMode != 2 && !needsAlpha);

        if (usePalette)
        {
            PaletteImage paImage = buildPalette(paletteMode == 1);
            if (paImage != null)
            {
                // The smallest PNG bit depth that holds every index: up to 2 entries use 1 bit, up
                // to 4 use 2, up to 16 use 4, otherwise 8.
                int bitDepth = 8;
                if (paImage.paletteSize <= 2) {
                    bitDepth = 1;
                } else if (paImage.paletteSize <= 4) {
                    bitDepth = 2;
                } else if (paImage.paletteSize <= 16) {
                    bitDepth = 4;
                }

                writer.writeHeader(width, height, bitDepth /*bit depth*/, 3 /*palette mode*/, interlace);

                // The palette
                writer.writePalette(paImage.palette, paImage.paletteSize);

                // The transparent color
                if (ChartUtils.inRange(0, paImage.transparentIndex, 255)) {
                    // The transparency table gives 255 (opaque) to every index before the
                    // transparent one, so only that entry is transparent.
                    byte alpha[] = new byte[paImage.transparentIndex + 1];
                    Arrays.fill(alpha, (byte)255);
                    alpha[paImage.transparentIndex] = 0;
                    writer.writeTransparency(alpha);
                }

                // The pixel array
                writer.writeIndexedData(paImage.indices);

                // End of image
                writer.finish();
            }
            else
                usePalette = false;
        }

        if (! usePalette)
        {
            // PNG color type 6 is RGB with alpha and 2 is plain RGB.
            writer.writeHeader(width, height, 8 /*bit depth*/, needsAlpha ? 6 : 2, interlace);

            if (hasBackground()) {
                writer.writeBackground(background);
            }

            writer.writeRgbData(pixels);
            writer.finish();
        }
    }

    // Draws the DrawArea as a JPG file
    void writeJpeg(OutputStream out, int quality) throws IOException {
        // Quality 0..100 becomes 0.0..1.0. The pixel array is wrapped, not copied, as a 24-bit RGB
        // raster, so the transparency byte is ignored.
        float normalizedQuality = ChartUtils.clamp(0,quality, 100) / 100F;
        WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
            width, height, width, new int[]{ 0xff0000, 0x00ff00, 0x0000ff }, null);
        BufferedImage image = new BufferedImage(new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff),
            raster, false, null);
        
        encodeJpegImageIO(image, out, normalizedQuality);
    }

    // Encode the image using ImageIO
    private void encodeJpegImageIO(BufferedImage image, OutputStream out, float normalizedQuality) throws IOException {
        // Takes the first registered JPEG writer; the iterator's next() throws if none is
        // installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(normalizedQuality);
        MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(out);
        writer.setOutput(imageOut);
        writer.write(null, new IIOImage(image, null, null), writeParam);
        writer.dispose();
        imageOut.close();
    }
    
    // Draws the DrawArea as a 1-bit bitmap file
    void writeWbmp(OutputStream out) throws IOException
    {
        int[][] ditherPattern = {{15, -1, 11, -5}, {-8, 7, -13, 3}, {9, -7, 13, -3}, {-15, 1, -11, 5}};

        //
        // In ordered dither mode, the dither matrix is scaled according to the RGB range (0-765)
        //
        if (ditherMode == 1) {
            // Scaled by 382/32 so the offsets span about ±179 of the 0..765 brightness range; 15
            // gives 179.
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
            // errArray1 holds the errors for the current row and errArray2 those for the next;
            // they swap at each row.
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

                // brightness is the sum of the three channels, 0..765. The threshold 765 * 5 / 10 is
                // 382 in integer arithmetic.
                int brightness = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);

                switch (ditherMode) {
                case 0: // no dithering
                    bitPixels[pixelOffset] = (byte)((brightness > 765 * 5 / 10) ? 1 : 0);
                    break;
                case 2: // Floyd-Steinberg dithering
                    brightness += errArray1[j];
                    if (brightness < 0)
                        brightness = 0;
                    else if (brightness > 765)
                        brightness = 765;

                    bitPixels[pixelOffset] = (byte)((brightness > 765 * 5 / 10) ? 1 : 0);
                    // A pixel set to 1 stands for 765, so its error is brightness - 765 (zero or
                    // negative), while a pixel left at 0 carries brightness itself. For brightness
                    // 300 the shares are 131 right, 56 below-left, 94 below and 19 below-right,
                    // which add up to 300.
                    int err = (brightness > 765 * 5 / 10) ? (brightness - 765) : brightness;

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
                    bitPixels[pixelOffset] = (byte)((brightness + matrixRow[j % matrixRow.length] > 765 * 5 / 10) ? 1 : 0);
                    break;
                }
            }
        }

        WbmpWriter.write(out, bitPixels, width);
    }

    /**
     * Writes the image using the palette mode if possible, otherwise as raw pixels.
     *
     * @param out The output stream to write the image to.
     */
    void writeBmp(OutputStream out) throws IOException
    {
        BmpWriter writer = new BmpWriter(out);

        // Unlike writePng, only paletteMode 2 rules out a palette here, and whether an alpha channel
        // is needed plays no part.
        boolean usePalette = paletteMode != 2;

        if (usePalette)
        {
            PaletteImage paImage = buildPalette(paletteMode == 1);
            if (paImage != null)
            {
                // We can use the palette image
                writer.writeIndexed(paImage.palette, paImage.paletteSize, paImage.indices, width);
            }
            else
                usePalette = false;
        }

        if (! usePalette)
        {
            // Use raw mode
            writer.writeRgb(pixels, width);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static class BesselFilter extends Filter {

        //
        // Rational approximation used for |x| < 8.
        //
        private static final double rationalSmall(double x) {
            // Numerator coefficients listed from the constant term up; only rationalSmall uses
            // them.
            final double[] p = {
                5.811993540016061E20,
                -6.672106568924916E19,
                2.3164335806340024E18,
                -3.588817569910106E16,
                2.9087952638347756E14,
                -1.3229834803321265E12,
                3.4132341823017006E09,
                -4.695753530642996E06,
                2701.1227108923235
            };
            final double[] q = {
                1.1623987080032122E21,
                1.185770712190321E19,
                6.092061398917522E16,
                2.0816612213076075E14,
                5.2437102621676495E11,
                1.013863514358674E09,
                1.5017935949985855E06,
                1606.9315734814877,
                1.0
            };

            // Horner evaluation in x^2 of two degree-8 polynomials, giving J1(x) / x for |x| < 8.
            double p_val = p[8];
            double q_val = q[8];
            for (int i = 8 - 1; i >= 0; i--) {
                double x2 = x * x;
                p_val = p_val * x2 + p[i];
                q_val = q_val * x2 + q[i];
            }
            return p_val / q_val;
        }

        private static final double asymptoticModulus(double x) {
            final double[] p = {
                35224.66491336798,
                62758.84524716128,
                31353.963110915956,
                4985.4832060594335,
                211.15291828539623,
                1.2571716929145342
            };
            final double[] q = {
                35224.66491336798,
                62694.34695935605,
                31240.406381904104,
                4930.396490181089,
                203.07751891347593,
                1.0
            };

            // Large-argument terms evaluated in 64 / x^2 by Horner's rule; besselJ1 combines them
            // with sin and cos for |x| of 8 or more.
            double p_val = p[5];
            double q_val = q[5];
            for (int i = 5 - 1; i >= 0; i--) {
                double y2 = 64.0 / (x * x);
                p_val = p_val * y2 + p[i];
                q_val = q_val * y2 + q[i];
            }
            return p_val / q_val;
        }

        private static final double asymptoticPhase(double x) {
            final double[] p = {
                351.17519143035526,
                721.0391804904475,
                425.98730116544425,
                83.18989576738508,
                4.568171629551227,
                0.03532840052740124
            };
            final double[] q = {
                7491.737417180912,
                15414.177339265098,
                9152.231701516992,
                1811.1867005523513,
                103.81875854621337,
                1.0
            };

            double p_val = p[5];
            double q_val = q[5];
            for (int i = 5 - 1; i >= 0; i--) {
                double y2 = 64.0 / (x * x);
                p_val = p_val * y2 + p[i];
                q_val = q_val * y2 + q[i];
            }
            return p_val / q_val;
        }

        /**
         * J1 is odd, so the sign is reapplied: the small branch multiplies by the signed x, and
         * the large branch negates for negative x.
         */
        private static final double besselJ1(double x) {
            if (x == 0.0) return 0.0;
            double original = x;
            if (x < 0.0) {
                x = -x;
            }

            if (x < 8.0) {
                return original * rationalSmall(x);
            }
            double sin = Math.sin(x);
            double cos = Math.cos(x);
            double result = (asymptoticModulus(x) * (sin - cos) + 8.0 / x * asymptoticPhase(x) * (sin + cos))
                    / Math.sqrt(Math.PI * x);

            if (original < 0.0) {
                result = -result;
            }
            return result;
        }

        @Override
        double weight(double x) {
            // J1(pi x) / (2x) tends to pi / 4 at 0, which is returned there to avoid 0 / 0.
            if (0.0 == x) return Math.PI / 4;
            return besselJ1(Math.PI * x) / (2.0 * x);
        }

        @Override
        double support() { return 3.2383; }
    }

    //----------------------------------------------------------------------------
    //
    //  A coordinate transformation (from a physical spherical surface to a drawing panel).
    //

    private static class RAffineTransform extends XYTransform {
        private double m00;
        private double m01;
        private double m02;
        private double m10;
        private double m11;
        private double m12;

        /**
         * The coefficients map destination (x, y) to source. The scales are the lengths of the
         * matrix rows, so a map that reads every second source pixel (m00 = 2) gives scaleX 2 and
         * a wider filter.
         */
        RAffineTransform(double a, double b, double c, double d, double e, double f) {
            m00 = a;
            m01 = b;
            m02 = c;
            m10 = d;
            m11 = e;
            m12 = f;

            //
            // The scale factors for the gradient.
            //
            result.scaleX = Math.sqrt(m00 * m00 + m01 * m01);
            result.scaleY = Math.sqrt(m10 * m10 + m11 * m11);
        }

        @Override
        TransformedPoint transform(int x, int y) {
            result.pointX = m00 * x + m01 * y + m02;
            result.pointY = m10 * x + m11 * y + m12;

            return result;
        }
    }

    //
    // Applies a spherical transform to a flat surface.
    //
    private static class SphereTransform extends XYTransform {
        private double radiusX;
        private double radiusY;
        private double centerX;
        private double centerY;
        private double arcScaleY;
        private double arcScaleX;

        /**
         * Maps destination rows and columns through arcsin, so the image appears wrapped on a
         * sphere of size w x h centered in the image; positions off the sphere get -1 and keep the
         * background.
         */
        SphereTransform(double w, double h, int imageWidth, int imageHeight) {
            radiusX = w / 2.0;
            radiusY = h / 2.0;
            centerX = imageWidth / 2.0;
            centerY = imageHeight / 2.0;

            //
            // Calulate arcScaleY and arcScaleX so that if the spherical surface curves up to the
            // max y/x, then the gradient rasters should touch the top/right edges.
            //
            if (radiusY > centerY) arcScaleY = centerY / Math.asin(centerY / radiusY);
            else arcScaleY = 2 * centerY / Math.PI; // Reasonable factor.
            if (radiusX > centerX) arcScaleX = centerX / Math.asin(centerX / radiusX);
            else arcScaleX = 2 * centerX / Math.PI; // Reasonable factor.

            lastRow = -1;

            //
            // The scale factors for the gradient.
            //
            result.scaleX = 1;
            result.scaleY = 1;
        }

        @Override
        TransformedPoint transform(int x, int y) {
                double r, theta;

                // The row's result is cached in mappedY and cosFactor, since fillTransformed
                // visits each row's pixels one after another.
                if (y == lastRow) {
                   result.pointY = mappedY;
                } else {
                    //
                    // The latitude of the spherical coordinates
                    //
                    lastRow = y;
                    r = (centerY - y) / radiusY;
                    if (r < -1 || r > 1) mappedY = -1;
                    else {
                        theta = Math.asin(r);

                        //
                        // Get the transformed Y coordinate.
                        //
                        mappedY = centerY - arcScaleY * theta;
                        // cosFactor is the sphere's half-width at this latitude and is used to
                        // normalise x.
                        cosFactor = radiusX * Math.cos(theta);
                    }
                    result.pointY = mappedY;
                }
                if (result.pointY < 0) return result;

                result.pointX = -1;
                r = (centerX - x) / cosFactor;

                //
                // Points whose ratio is outside [-1, 1] are off the sphere.
                //
                if (r < -1 || r > 1) return result;

                result.pointX = centerX - arcScaleX * Math.asin(r);
                return result;
         }

         private int lastRow;
         private double cosFactor;
         private double mappedY;
    }//SphereTransform

    private static class HCylinderTransform extends XYTransform {
        private double halfWidth;
        private double halfHeight;
        private double arcScale;

        /**
         * Only y is warped, through arcsin; x maps to itself.
         */
        HCylinderTransform(double w, int imageHeight) {
            halfWidth = w / 2.0;
            halfHeight = imageHeight / 2.0;

            //
            // Calulate arcScale so that if the curved surface curves up to the max y,
            // then the gradient rasters should touch the top edge.
            //
            if (halfWidth > halfHeight) arcScale = halfHeight / Math.asin(halfHeight / halfWidth);
            else arcScale = 2 * halfHeight / Math.PI; // Reasonable factor.

            lastRow = -1;

            //
            // The scale factors for the gradient.
            //
            result.scaleX = 1;
            result.scaleY = 1;
        }

        @Override
        TransformedPoint transform(int x, int y) {
            double r;

            if (y == lastRow) result.pointY = cachedY;
            else {
                //
                // The latitude of the cylindrical coordinates. All longitudes have the same y range.
                //
                lastRow = y;
                r = (halfHeight - y) / halfWidth;
                if (r < -1 || r > 1) cachedY = -1;
                else cachedY = halfHeight - arcScale * Math.asin(r);
                result.pointY = cachedY;
            }
            if (result.pointY < 0) return result;

            result.pointX = x;
            return result;
        }

        private int lastRow;
        private double cachedY;
    }

    private static class VCylinderTransform extends XYTransform {
        private double[] columnMap;

        /**
         * Every row maps the same way, so the arcsin mapping is done once per column here.
         */
        VCylinderTransform(double w, int imageWidth) {
            double halfWidth = w / 2.0;
            double halfImageWidth = imageWidth / 2.0;

            double arcScale;

            //
            // Calulate arcScale so that if the curved surface curves up to the max x,
            // then the gradient rasters should touch the right edge.
            //
            if (halfWidth > halfImageWidth) arcScale = halfImageWidth / Math.asin(halfImageWidth / halfWidth);
            else arcScale = 2 * halfImageWidth / Math.PI; // Reasonable factor.

            //
            // Pre-compute the map because it is the same for every row.
            //
            columnMap = new double[imageWidth];

            for (int x = 0; x < imageWidth; x++) {
                double r = (halfImageWidth - x) / halfWidth;
                if (r < -1 || r > 1) columnMap[x] = -1;
                else columnMap[x] = halfImageWidth - arcScale * Math.asin(r);
            }

            //
            // The scale factors for the gradient.
            //
            result.scaleX = 1;
            result.scaleY = 1;
        }

        @Override
        TransformedPoint transform(int x, int y) {
            result.pointX = columnMap[x];

            if (result.pointX < 0) return result;

            result.pointY = y;

            return result;
        }
    }

    private static class VTriangleTransform extends XYTransform {
        private double baseSize;
        private int tileWidth;
        private int tileHeight;

        VTriangleTransform(double baseSize, int tileWidth, int tileHeight) {
            this.baseSize = baseSize;
            this.tileHeight = tileHeight;
            this.tileWidth = tileWidth;
        }

        @Override
        TransformedPoint transform(int x, int y) {
            double multiplier;
            //
            // The width of each row shrinks linearly with its distance from the apex.
            //
            if (baseSize > 0) multiplier = (baseSize - tileHeight + y) / baseSize;
            else multiplier = (baseSize + y) / baseSize;
            // With baseSize 100 and tileHeight 100, row 50 gives multiplier 0.5, so x is stretched
            // by 2 about the tile's center, which stays where it is.
            if (multiplier < 0) {
                result.pointX = -1;
            } else if (multiplier == 0) {
                //
                // The top point, so all colors map to the centre.
                //
                result.pointX = tileWidth / 2;
                result.scaleX = tileWidth;
            } else {
                //
                // The row width is reduced by the multiplier, so scale x up by 1 / multiplier
                // around the centre of the tile.
                //
                result.scaleX = 1.0 / multiplier;
                result.pointX = (x - tileWidth * (1.0 - multiplier) / 2.0) * result.scaleX;
            }
            result.pointY = y;
            result.scaleY = 1.0;

            return result;
        }
    }

    private static class HTriangleTransform extends XYTransform {
        private double baseSize;
        private int tileWidth;
        private int tileHeight;

        HTriangleTransform(double baseSize, int tileWidth, int tileHeight) {
            this.baseSize = baseSize;
            this.tileHeight = tileHeight;
            this.tileWidth = tileWidth;
        }

        @Override
        TransformedPoint transform(int x, int y) {
            double multiplier;
            //
            // The height of each column shrinks linearly with its distance from the apex.
            //
            if (baseSize > 0) multiplier = (baseSize - x) / baseSize;
            else multiplier = (baseSize + tileWidth - x) / baseSize;
            // With baseSize 100, column 50 gives multiplier 0.5, so that column is stretched by 2
            // about the tile's center; the apex is at x = 100.
            if (multiplier < 0) {
                result.pointY = -1;
            } else if (multiplier == 0) {
                //
                // The apex, so all colors map to the centre.
                //
                result.pointY = tileHeight / 2;
                result.scaleY = tileHeight;
            } else {
                //
                // The column height is reduced by the multiplier, so scale y up by 1 / multiplier
                // around the centre of the tile.
                //
                result.scaleY = 1.0 / multiplier;
                result.pointY = (y - tileHeight * (1.0 - multiplier) / 2.0) * result.scaleY;
            }
            result.pointX = x;
            result.scaleX = 1.0;

            return result;
        }
    }

    private static class WaveTransform extends XYTransform {
        private double[] waveX;
        private double[] waveY;
        private boolean swapAxes;

        WaveTransform(double[] waveX, double[] waveY, boolean swapXY) {
            this.waveX = waveX;
            this.waveY = waveY;
            swapAxes = swapXY;
            result.scaleX = 1;
            result.scaleY = 1;
        }

        @Override
        TransformedPoint transform(int x, int y) {
            int indexX, indexY;

            // For horizontal waves each table is indexed by its own axis. Otherwise the x
            // displacement follows y and the y displacement follows x.
            if (swapAxes) {
                indexX = x;
                indexY = y;
            } else {
                indexX = y;
                indexY = x;
            }

            result.pointX = x - waveX[indexX % waveX.length];
            result.pointY = y - waveY[indexY % waveY.length];

            return result;
        }
    }

    static class BrightnessAdjustmentBrush extends ColorBrush {
        private DrawBMP bmp;
        private int color;
        private int brightness;

        //
        // Create a brightness adjustment brush.
        //
        //  * bmp : the DrawBMP that resolves the color at each point
        //  * color : the color to resolve
        //  * brightness : the brightness adjustment for the colour (1024 = no effect).
        BrightnessAdjustmentBrush(DrawBMP bmp, int color, int brightness) {
            this.bmp = bmp;
            this.color = color;
            this.brightness = brightness;
        }

        //
        // The color at (x, y)
        //
        @Override
        int colorAt(int x, int y) { return adjustBrightness(bmp.paintPixel(color, x, y)
            , brightness); }

        //
        // Adjust the brightness of a pixel.
        //
        // argb - the original color in ARGB format.
        // * adjustment : the adjustment to apply. The original brightness is 1024.
        //
        // Returns the brightness adjusted ARGB colour.
        //
        static int adjustBrightness(int argb, int adjustment) {
            int alpha = argb & ~0xffffff;

            if (alpha == 0xff000000) return Chart.Transparent;
            if (adjustment < 0) adjustment = 0;

            if (adjustment <= 1024) {
                return (argb >> 16 & 0xff) * adjustment >> 10 << 16 | (argb >> 8 & 0xff) * adjustment >> 10 << 8
                        | (argb & 0xff) * adjustment >> 10 | alpha;
            }
            // Above 1024, each channel's distance from 255 is scaled by inverse / 256. With 2048,
            // inverse is 128, so red 100 becomes 255 - (155 * 128 >> 8) = 178. Up to 1024 the
            // channels are simply scaled, so 512 halves them.
            int inverse = (262144 + (adjustment >> 1)) / adjustment;
            return 16711935 - ((16711935 - (argb & 0xff00ff)) * inverse >> 8 & 0xff00ff)
                    | 65280 - ((65280 - (argb & 0xff00)) * inverse >> 8) & 0xff00 | alpha;
        }
    }//BrightnessAdjustmentBrush

    private static class DashLineBrush extends ColorBrush {

        private int color;
        private boolean[] pattern;

        private int patternIndex;
        private int lastX;
        private int lastY;

        DashLineBrush(int c, int dashLine) {
            color = c;
            // Starts beyond any pattern length, so the first call restarts the pattern at index 0.
            patternIndex = 0x7fff << 16;
            lastX = 0;
            lastY = 0;

            if (dashLine == 0) dashLine = Chart.DashLine;

            int firstDash = (dashLine >> 24) & 255;
            int firstGap = (dashLine >> 16) & 255;

            // The four bytes of dashLine give the runs on, off, on, off; 0x05030503 gives a
            // 16-step pattern of 5 on, 3 off, 5 on, 3 off.
            int len = firstDash + firstGap + ((dashLine >> 8) & 255) + (dashLine & 255);
            pattern = new boolean[len];

            //
            // The four bytes of dashLine are the lengths of the on, off, on and off runs.
            //
            int i = 0;

            for (int j = firstDash; --j >= 0;) pattern[i++] = true;
            for (int p0 = firstGap; --p0 >= 0;) pattern[i++] = false;
            for (int p1 = (dashLine >> 8) & 255; --p1 >= 0;) pattern[i++] = true;
            for (int p2 = dashLine & 255; --p2 >= 0;) pattern[i++] = false;
        }

        @Override
        int colorAt(int x, int y) {
            // The pattern advances one step for each new position. A jump of more than one pixel
            // restarts it, so the result depends on the order of the calls.
            if (lastX != x || lastY != y) patternIndex++;
            if (Math.abs(lastX - x) > 1 || Math.abs(lastY - y) > 1 || patternIndex >=
                pattern.length) patternIndex = 0;

            lastX = x;
            lastY = y;

            return pattern[patternIndex] ? color : Chart.Transparent;
        }
    }//DashLineBrush

    private static class PatternBrush extends ColorBrush {
        private int[] pixels;
        private int patternHeight;
        private int patternWidth;
        private int offsetX;
        private int offsetY;

        PatternBrush(int[] pattern, int w, int h, int x, int y) {
            offsetX = x;
            offsetY = y;

            // A size outside 1..65535 leaves the brush empty, so it returns Chart.Transparent.
            // Otherwise the pattern is cloned, so the caller's array is not shared.
            if (w > 0 && w < 65536 && h > 0 && h < 65536) {
                patternWidth = w;
                patternHeight = h;
                pixels = pattern.clone();
            } else {
                patternWidth = 0;
                patternHeight = 0;
                pixels = null;
            }
        }

        @Override
        int colorAt(int x, int y) {
            if (pixels == null) return Chart.Transparent;

            x -= offsetX;
            y -= offsetY;

            // x and y each wrap into the pattern, also left of and above its origin.
            int index = ChartUtils.mod(y, patternHeight) * patternWidth + ChartUtils.mod(x, patternWidth);

            return pixels[index];
        }
    }

    private abstract static class BaseGradientBrush extends ColorBrush {
        protected int stepX;
        protected int stepY;
        protected int centerX;
        protected int centerY;

        protected int[] lut;
        protected boolean repeat;

        BaseGradientBrush(int cx, int cy, int[] stops, boolean rpt) {
            lut = new int[256];

            centerX = cx;
            centerY = cy;
            repeat = rpt;

            buildLut(stops);
        }

        //
        // Builds the 256-entry color table from (position, color) stop pairs, interpolating
        // between consecutive stops.
        //
        private void buildLut(int[] colors) {
            int stopIndex = 0;
            int segmentStart = 0;
            int nextUpdate = -1;
            int segmentLength = 1;
            long r1 = 0;
            long r2 = 0;

            // Stop positions are scaled so that the last one maps to 256; stops at 0 and 512
            // become table indices 0 and 256.
            int maxStop = (colors.length > 1) ? colors[colors.length - 2] : 256;
            if (maxStop <= 0) maxStop = 256;
            double shrink = 1.0 / maxStop;

            for (int idx = 0; idx < 256; idx++) {

                //
                // Past the end of the current segment, move on to the next pair of stops.
                //
                if (idx > nextUpdate && stopIndex + 4 <= colors.length) {
                    // A new segment starts once idx passes the end of the current one, as long as
                    // another (position, color) pair follows.
                    stopIndex += 2;
                    segmentStart = (int) ChartUtils.round(colors[stopIndex - 2] * shrink * 256.0);
                    nextUpdate = (int) ChartUtils.round(colors[stopIndex] * shrink * 256.0);
                    segmentLength = Math.max(1, nextUpdate - segmentStart);
                    int color0 = colors[stopIndex - 1];
                    int color1 = colors[stopIndex + 1];

                    //
                    // A fully transparent end takes the color of the other end.
                    //
                    if (color0 == Chart.Transparent) color0 = 0xff000000 | color1 & 0xffffff;
                    if (color1 == Chart.Transparent) color1 = 0xff000000 | color0 & 0xffffff;
                    r1 = spreadChannels(color0);
                    r2 = spreadChannels(color1);
                }

                // The weight is how far idx is into the segment, out of 256 and rounded; idx 64 in
                // a segment from 0 to 256 gives weight 64.
                lut[idx] = normalizeTransparent(blendChannels(r1, r2,
                    ((idx - segmentStart << 8) + (segmentLength >> 1)) / segmentLength));
            }
        }

        private int normalizeTransparent(int color) {
            if ((color & ~0xffffff) == 0xff000000) return Chart.Transparent;
            return color;
        }

        /**
         * Spreads ARGB into a long with each byte in its own 16-bit lane, from high to low
         * transparency, green, red and blue, leaving room for the weighted sums in blendChannels.
         */
        private long spreadChannels(int color) { return((long)color << 24 | (color & 0xff00ff))
            & 0xff00ff00ff00ffL; }

        //
        // Blends two spread colors; weight is out of 256.
        //
        private int blendChannels(long from, long to, int weight) {
            // Each lane gets from * (256 - weight) + to * weight plus a rounding constant, is
            // shifted down by 8 and masked, and the lanes are folded back into ARGB order.
            long mixed = from * (256 - weight) + to * weight + 36029346783166592L >> 8 & 0xff00ff00ff00ffL;
            return (int) (mixed >> 24 | mixed & 0xff00ffL);
        }
    }

    private static class GradientBrush extends BaseGradientBrush {

        GradientBrush(int x1, int y1, int x2, int y2, int[] colors, boolean rpt) {
            super(x1, y1, colors, rpt);
            computeSteps(x1, y1, x2, y2, rpt);
        }

        private void computeSteps(int x1, int y1, int x2, int y2, boolean rpt) {
            // Projects (x, y) onto the gradient axis: the step is the axis vector over its squared
            // length, times 255 and 4096, so the end point maps to index 255. From (0, 0) to (100,
            // 0), stepX is round(4096 * 255 / 100) = 10445, and x = 100 gives 1044500 >> 12 = 255.
            int mag = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);

            //
            // Steps are in 12-bit fixed point.
            //
            stepX = (int) ChartUtils.round((x2 - x1) * 4096.0 * 255.0 / mag);
            stepY = (int) ChartUtils.round((y2 - y1) * 4096.0 * 255.0 / mag);
        }

        @Override
        int colorAt(int x, int y) {
            int distX = x - centerX;
            int distY = y - centerY;
            // Repeating gradients wrap the index with & 0xff, and others clamp it to 0..255.
            int runs = (distX * stepX + distY * stepY) >> 12;
            return (repeat ? lut[runs & 0xff] : (lut[(runs < 0 ? 0 : (runs > 255 ? 255 : runs))]));
         }

        @Override
        void fillRow(DrawBMP bmp, int x1, int x2, int y, int[] row, int offset) {
            // The projection is advanced by stepX along the row instead of being recomputed; the
            // gradient colors are stored directly, not passed through paintPixel as in the base
            // fillRow.
            if (x1 >= x2) return;
            int distX = x1 - centerX;
            int distY = y - centerY;
            int runs = distX * stepX + distY * stepY;

            if (stepX != 0) {
                while (x1++ < x2) {
                    int index = runs >> 12;
                    row[offset++] = repeat ? lut[index & 0xff] : (lut[index < 0 ? 0 :
                        (index > 255 ? 255 : index)]);
                    runs += stepX;
                }
                return;
            }

            //
            // stepX = 0, so the whole row has the same colour.
            //
            int index = runs >> 12;
            int color = repeat ? lut[index & 0xff] : (lut[index < 0 ? 0 : (index > 255 ? 255
                : index)]);
            Arrays.fill(row, offset, offset + x2 - x1, color);
        }
    }//GradientBrush

    private static class RadialGradientBrush extends BaseGradientBrush {

        RadialGradientBrush(int[] colors, int cx, int cy, int rx, int ry, boolean rpt) {
            super(cx, cy, colors, rpt);
            setScale(rx, ry);
        }

        private void setScale(int rx, int ry) {

            //
            // Scales are in 12-bit fixed point, mapping the radius to 255.
            //
            stepX = (int) ChartUtils.round(1.04448E06 / rx);
            stepY = (int) ChartUtils.round(1.04448E06 / ry);
        }

        @Override
        int colorAt(int x, int y) {
            // A distance equal to the radius gives 255 after the >> 12; rx 100 gives stepX 10445.
            int dx = ((x - centerX) * stepX) >> 12;
            int dy = ((y - centerY) * stepY) >> 12;
            int runs = dx * dx + dy * dy;

            // Inside the table the index is the rounded distance. Beyond it, repeating gradients
            // wrap and the others use the last entry.
            if (runs < 64960) return lut[(int) Math.round(Math.sqrt(runs))];
            else return lut[repeat ? (int) Math.round(Math.sqrt(runs)) & 0xff : 255];
        }

    }

    private static class PreciseGradientBrush extends ColorBrush {

        PreciseGradientBrush(int ax, int ay, int bx, int by, int[] colors, boolean rpt) {

            //
            // The table length follows the span of the gradient, clamped to a fixed range.
            //
            if (bx == ax) lutLength = ChartUtils.clamp(2, Math.abs(by - ay), 16384);
            else if (by == ay) lutLength = ChartUtils.clamp(2, Math.abs(bx - ax), 16384);
            else lutLength = ChartUtils.clamp(256, (Math.abs(bx - ax) + Math.abs(by - ay)) * 2, 8192);

            lut = new int[lutLength];
            buildLut(colors, lut);

            //
            // The beginning color
            //
            startColor = colors[1];

            //
            // The ending color
            //
            endColor = colors[colors.length - 1];

            // The projection is scaled to lutLength entries, and offset folds in the start point
            // and half a step, so colorAt needs no subtraction. From (0, 0) to (1000, 0) with
            // lutLength 1000, stepX is 65536, exactly one entry per pixel.
            long mag = ((long) bx - ax) * (bx - ax) + ((long) by - ay) * (by - ay);

            // Steps are in 16-bit fixed point.
            stepX = (long) ChartUtils.round((bx - ax) * 65536.0 * lutLength / mag);
            stepY = (long) ChartUtils.round((by - ay) * 65536.0 * lutLength / mag);

            //
            // Offset with half a step for rounding.
            //
            offset = -stepX * ax - stepY * ay + 32768L;

            //
            // Repeat?
            //
            repeat = rpt;
        }

        @Override
        int colorAt(int x, int y) {

            long runs = ((x) * stepX + (y) * stepY + offset) >> 16;
            // Before the start, repeating gradients wrap with a non-negative modulo and the others
            // return the first color; past the end they return the last color.
            if (runs < 0) {
                long wrapped = runs % lutLength;
                if (wrapped < 0) wrapped += lutLength;
                return repeat ? lut[(int) wrapped] : startColor;
            } else if (runs >= lutLength) return (repeat ? lut[(int)(runs % lutLength)] : endColor
                );
            else return lut[(int)runs];
        }

        //
        // Fills the table from (position, color) stop pairs, interpolating between
        // consecutive stops.
        //
        static void buildLut(int[] colors, int[] lut) {

            // Positions scale to the table length, the while loop skips stops that map into the
            // same entry, and the +128 in the weight samples each entry at its middle.
            int stopIndex = 0;
            int segmentStart = 0;
            int nextUpdate = -1;
            int segmentLength = 1;
            long r1 = 0;
            long r2 = 0;

            int maxStop = (colors.length > 1) ? colors[colors.length - 2] : 256;
            if (maxStop <= 0) maxStop = 256;

            double shrink = (double) lut.length / maxStop;

            for (int idx = 0; idx < lut.length; idx++) {
                while (idx >= nextUpdate && stopIndex + 4 <= colors.length) {
                    stopIndex += 2;
                    segmentStart = (int) ChartUtils.round(colors[stopIndex - 2] * shrink);
                    nextUpdate = (int) ChartUtils.round(colors[stopIndex] * shrink);
                    segmentLength = Math.max(1, nextUpdate - segmentStart);
                    int color0 = colors[stopIndex - 1];
                    int color1 = colors[stopIndex + 1];

                    //
                    // A fully transparent end takes the color of the other end.
                    //
                    if (color0 == Chart.Transparent) color0 = 0xff000000 | color1 & 0xffffff;
                    if (color1 == Chart.Transparent) color1 = 0xff000000 | color0 & 0xffffff;
                    r1 = spreadChannels(color0);
                    r2 = spreadChannels(color1);
                }

                lut[idx] = normalizeTransparent(blendChannels(r1, r2,
                    ((idx - segmentStart << 8) + 128 + (segmentLength >> 1)) / segmentLength));
            }
        }

        private static int normalizeTransparent(int color) {
            if ((color & ~0xffffff) == 0xff000000) return Chart.Transparent;
            return color;
        }

        private static long spreadChannels(int color) { return((long)color << 24 | (color & 0xff00ff))
            & 0xff00ff00ff00ffL; }

        //
        // Blends two spread colors; weight is out of 256.
        //
        private static int blendChannels(long from, long to, int weight) {
            long mixed = from * (256 - weight) + to * weight + 36029346783166592L >> 8 & 0xff00ff00ff00ffL;
            return (int) (mixed >> 24 | mixed & 0xff00ffL);
        }

        private long stepX;
        private long stepY;
        private long offset;
        private boolean repeat;
        private int lutLength;
        private int[] lut;
        private int endColor;
        private int startColor;
    }

    private static class PreciseRadialGradientBrush extends ColorBrush {

        PreciseRadialGradientBrush(int[] colors, int centerXPos, int centerYPos, int radiusX, int radiusY
            , boolean repeat) {

                //
                // The table length follows the larger radius, clamped to a fixed range.
                //
                lutLength = ChartUtils.clamp(2, Math.max(radiusX, radiusY) * 2, 8192);
                // The table has twice the larger radius in entries, 2 to 8192.
                maxScaleSq = (lutLength - 1) * (lutLength - 1);

                lut = new int[lutLength];
                PreciseGradientBrush.buildLut(colors, lut);

                centerX = centerXPos;
                centerY = centerYPos;

                //
                // Scales are in 16-bit fixed point.
                //
                scaleX = (long) ChartUtils.round((double) (lutLength * 65536) / radiusX);
                // Radius 100 gives lutLength 200 and a scale of 131072 per pixel, so a point 100
                // pixels away reaches entry 200, past maxScaleSq, and takes the last color.
                scaleY = (long) ChartUtils.round((double) (lutLength * 65536) / radiusY);
                this.repeat = repeat;
        }

        @Override
        int colorAt(int x, int y) {
            long dx = ((x - centerX) * scaleX) >> 16;
            long dy = ((y - centerY) * scaleY) >> 16;
            long runs = dx * dx + dy * dy;

            if (runs < maxScaleSq) return lut[(int) Math.round(Math.sqrt(runs))];
            else return lut[repeat ? (((int) Math.round(Math.sqrt(runs))) % lutLength) : lutLength - 1];
        }

        private int centerX;
        private int centerY;
        private long scaleX;
        private long scaleY;

        //
        // Repeat?
        //
        private boolean repeat;

        //
        // The lookup table.
        //
        private int[] lut;

        //
        // The length of the LUT.
        //
        private int lutLength;

        //
        // The squared distance of the last table entry.
        //
        private int maxScaleSq;
    }

    private static class AngleGradientBrush extends ColorBrush {

        AngleGradientBrush(int[] colors, double cx, double cy, double startAngle, double endAngle) {
            centerX = cx;
            centerY = cy;

            // A 1000-entry table spread over the sweep.
            lut = new int[1000];
            PreciseGradientBrush.buildLut(colors, lut);

            //
            // Calculate the sweep and make sure it is never 0.
            //
            sweep = Math.max(1, (int) Math.round(Math.min(360.0, Math.abs(endAngle - startAngle
                )) * 1000.0));

            //
            // Handle startAngle > endAngle by reversing the table and starting from the end angle.
            //
            if (startAngle > endAngle) {
                ChartUtils.reverse(lut);

                startAngle = endAngle;
            }

            // Angles are in thousandths of a degree. Subtracting 720000 keeps degangle -
            // startOffset positive for any atan2 result before the % 360000. From 0 to 90 degrees,
            // the sweep is 90000 and indexScale is 728, so 45 degrees maps to entry 45000 * 728 >>
            // 16 = 499.
            startOffset = (int) Math.round(startAngle % 360.0 * 1000.0) - 720000;

            midpoint = 180000 + sweep / 2;
            indexScale = 65536000 / sweep;
        }

        @Override
        int colorAt(int x, int y) {
            // atan2(dx, -dy) measures the angle clockwise from straight up, with y growing
            // downward.
            double angle = Math.atan2(x - centerX, centerY - y);
            int degangle = (int) Math.round(angle * degreesScale);
            degangle -= startOffset;
            // Outside the sweep, midpoint, opposite the middle of the sweep, decides which end of
            // the table is nearer.
            degangle %= 360000;

            //
            // Outside the sweep, use whichever end is nearer.
            //
            if (degangle > sweep) return lut[(degangle > midpoint ? 0 : (lut.length - 1))];
            else return lut[Math.min(degangle * indexScale >> 16, lut.length - 1)];
        }

        private double centerX;
        private double centerY;
        private int startOffset;
        private int sweep;
        private int midpoint;
        private int indexScale;

        // Thousandths of a degree per radian.
        private static double degreesScale = 57295.77951308232;

        private int[] lut;

    }

    /*
    * A brush for creating various shading/painting effects to other areas. The
    * shading is based on simulating some type of light on a flat surface.
    */
    private static class LightingBrush extends ColorBrush {
        DrawBMP bmp;
        int brushColor;
        int slopeX;     // depends on the class
        int slopeY;     // depends on the class
        int centerX;
        int centerY;
        /**
         * For each of 256 shading levels, a channel becomes (c * scales[level] >> 10) +
         * offsets[level], clamped to 0..255.
         */
        int[] offsets = new int[256];
        int[] scales = new int[256];    // 10 fractional bits
        boolean wrap;

        LightingBrush(DrawBMP bmp, int[] levelPoints, int[] levelValues,
            int brushColor, double angle, double sharpness, int centerX, int centerY) {
            buildCurves(levelPoints, levelValues); // color blending curves
            this.bmp = bmp;
            this.brushColor = brushColor;
            this.centerX = centerX;
            this.centerY = centerY;
            if (sharpness < 0) sharpness = 1.0;
            double radians = Math.toRadians(angle);
            // sharpness divides the slope, so larger values spread the shading over more pixels; a
            // negative sharpness becomes 1.
            slopeX = (int)Math.round((1 << 12) * Math.sin(radians) / sharpness);
            slopeY = (int)Math.round((1 << 12) * Math.cos(radians) / sharpness);
            wrap = false;
        }

        LightingBrush(DrawBMP bmp, int[] levelPoints, int[] levelValues, int brushColor,
            int fromX, int fromY, int toX, int toY, boolean wrapAround) {

            buildCurves(levelPoints, levelValues); // color blending curves
            this.bmp = bmp;
            this.brushColor = brushColor;
            this.centerX = fromX;
            this.centerY = fromY;
            int squareDiff = (toX - fromX) * (toX - fromX) +
                (toY - fromY) * (toY - fromY);
            // Projection onto the axis, scaled so the end point maps to level 255, as in
            // GradientBrush.
            slopeX = (int)Math.round(((toX - fromX) * 4096.0) * 255.0 / squareDiff);
            slopeY = (int)Math.round(((toY - fromY) * 4096.0) * 255.0 / squareDiff);
            wrap = wrapAround;
        }

        int colorAt(int x, int y) {
            int value = ((x - centerX) * slopeX + (y - centerY) * slopeY) >> 12;
            // a wrapping gradient repeats every 256 steps
            if (wrap) return shadeAt(x, y, value & 0xff);
            return shadeAt(x, y, (value < 0) ? 0 : ((value > 255) ? 255 : value));
        }

        // for the already calculated shading effect value, adjust the color appropriately
        int shadeAt(int x, int y, int value) {
            // A fully transparent source is returned unchanged.
            int sourceColor = bmp.paintPixel(brushColor, x, y);
            if ((sourceColor & 0xff000000) == 0xff000000)
                return sourceColor;
            else {
                int alpha = sourceColor & 0xff000000;
                int red = (sourceColor >> 16) & 0xff;
                int green = (sourceColor >> 8) & 0xff;
                int blue = sourceColor & 0xff;
                return alpha | (ChartUtils.clamp(0, (red * scales[value]
                    >> 10) + offsets[value], 255) << 16) | (ChartUtils.clamp(0, (green * scales[value] >> 10) +
                    offsets[value], 255) << 8) | ChartUtils.clamp(0, (blue * scales[value] >> 10)
                    + offsets[value], 255);
            }
        }

        // build the color blending curves based on the knot values
        private void buildCurves(int[] levelPoints, int[] levelValues) {
            // levelPoints holds (position, value) pairs over 0..255, where values are scales in
            // 1/1024. A value above 1024 becomes a smaller scale plus an offset toward white: 2048
            // gives scale 512 and offset 128, which maps 0 to 128 and 255 to 255.
            int segmentStart = 0;
            int segmentLow = 0;
            int segmentEnd = -1;
            int segmentR = 1;
            int scale1 = 0;
            int offset1 = 0;
            int scale2 = 0;
            int offset2 = 0;
            for (int x = 0; x < 256; ++x) {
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
                offsets[x] = interpolate(offset1, offset2, segmentR, x - segmentLow);
                scales[x] = interpolate(scale1, scale2, segmentR, x - segmentLow);
            }
        }

        private static final int interpolate(int v1, int v2, int r, int x) {
            // Linear interpolation from v1 at 0 to v2 at r, rounded; v1 0, v2 100, r 4 and x 1
            // give (100 + 2) / 4 = 25.
            return ((v1 * (r - x)) + (v2 * x) + (r / 2)) / r;
        }
    }

    /*
    * A brush for creating round area fill effects
    */
    private static class RadialLightingBrush extends LightingBrush {
        RadialLightingBrush(DrawBMP bmp, int[] levelPoints, int[] levelValues, int brushColor,
            int circleCenterX, int circleCenterY, int radiusX, int radiusY) {
            super(bmp, levelPoints, levelValues, brushColor, 0, 1.0, circleCenterX,
                circleCenterY);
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
            // The distance is scaled so that the edge of the ellipse is level 255; beyond it the
            // last level is used.
            int dx = ((x - centerX) * slopeX) >> 12;
            int dy = ((y - centerY) * slopeY) >> 12;
            int xySquare = (dx * dx) + (dy * dy);
            if (xySquare >= 64960)
                return shadeAt(x, y, 255);
            else {
                return shadeAt(x, y, (int)Math.round(Math.sqrt(xySquare)));
            }
        }
    }

    /*
    * A brush for creating various metallic textures
    */
    private static class MetalTextureBrush extends ColorBrush {
        private final static int WINDOW_SIZE = 100;
        private DrawBMP bmp;
        private int brushColor;
        private int strength;
        private int[] window;
        private int windowSum;
        private int prevCurrX;
        private int prevCurrY;

        MetalTextureBrush(DrawBMP bmp, int brushColor, int strength) {
            this.bmp = bmp;
            this.brushColor = brushColor;
            this.strength = strength;
            window = new int[WINDOW_SIZE];
            prevCurrX = Integer.MIN_VALUE + 1;
            prevCurrY = Integer.MIN_VALUE + 1;
            windowSum = 0;
        }

        /**
         * Integer mixing hash of the pixel key; only the low 16 bits of its result are kept, so
         * each window entry is 0..65535.
         */
        private int hash(int n) {
            n = ~n + (n << 15);
            n = n ^ (n >>> 12);
            n = n + (n << 2);
            n = n ^ (n >>> 4);
            n = n * 2057;
            n = n ^ (n >>> 16);
            return n;
        }

        /**
         * Adds value to each channel with clamping, making the color lighter or darker; a fully
         * transparent source stays transparent.
         */
        private int blendTexture(int sourceColor, int value) {
            if ((sourceColor & 0xff000000) == 0xff000000)
                return Chart.Transparent;
            return (sourceColor & 0xff000000) | ChartUtils.clamp(0, (sourceColor & 0x00ff0000) + (value
                << 16), 0x00ff0000) | ChartUtils.clamp(0, (sourceColor & 0x0000ff00) + (value << 8),
                0x0000ff00) | ChartUtils.clamp(0, (sourceColor & 0x000000ff) + value, 0x000000ff);
        }

        int colorAt(int x, int y) {
            // the following code maintains a rolling window of the hashed values of
            // the WINDOW_SIZE points of the row ending at the current point, stored
            // cyclically in window. windowSum is the total of the values in the window.

            int hashAdjust;
            int stopPos;
            // The key puts y in the upper half and x in the lower, so neighbouring pixels hash
            // differently.
            int key = (y << 16) + x;
            int pos = x % WINDOW_SIZE;

            if (y == prevCurrY) {
                // We are in the same row as previous point, so we update the window
                // of the previous point.
                int delta = x - prevCurrX;
                if (delta == 1) {
                    // The common, normal case : we just move to the next point.
                    hashAdjust = hash(key);
                    windowSum -= window[pos];
                    window[pos] = hashAdjust & 0x0000ffff;
                    windowSum += window[pos];
                } else if (delta == -1) {
                    // moving one point backward: the previous point leaves the window,
                    // and the point WINDOW_SIZE - 1 before the current one enters it
                    stopPos = prevCurrX % WINDOW_SIZE;
                    hashAdjust = hash(key - WINDOW_SIZE + 1);
                    windowSum -= window[stopPos];
                    window[stopPos] = hashAdjust & 0x0000ffff;
                    windowSum += window[stopPos];
                } else if ((delta > 1) && (delta < (WINDOW_SIZE / 2))) {
                    // moving forward: replace the values of the points that left the
                    // window with those of the points that entered it
                    stopPos = prevCurrX % WINDOW_SIZE;
                    while (pos != stopPos) {
                        windowSum -= window[pos];
                        hashAdjust = hash(key--);
                        window[pos] = hashAdjust & 0x0000ffff;
                        windowSum += window[pos];
                        --pos;
                        if (pos < 0)
                            pos = WINDOW_SIZE - 1;
                    }
                } else if ((delta < -1) && (delta > (-WINDOW_SIZE / 2))) {
                    // moving backward, substracting the near-far points, and adding the
                    // far-near points.
                    stopPos = prevCurrX % WINDOW_SIZE;
                    key = key - WINDOW_SIZE + 1;
                    do {
                        ++pos;
                        if (pos >= WINDOW_SIZE)
                            pos = 0;
                        windowSum -= window[pos];
                        hashAdjust = hash(key++);
                        window[pos] = hashAdjust & 0x0000ffff;
                        windowSum += window[pos];
                    } while (pos != stopPos);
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
                stopPos = pos;
                windowSum = 0;
                do {
                    hashAdjust = hash(key--);
                    window[pos] = hashAdjust & 0x0000ffff;
                    windowSum += window[pos];
                    --pos;
                    if (pos < 0)
                        pos = WINDOW_SIZE - 1;
                } while (pos != stopPos);
            }
            prevCurrX = x;
            // The window sum minus its midpoint 32768 * 100 is scaled by strength / 2^20. For
            // example, strength 10 and a sum 209715 above the midpoint give 2097150 >> 20 = 1. The
            // product stays within int only while |strength| is below about 650.
            return blendTexture(bmp.paintPixel(brushColor, x, y), ((windowSum -
                (32768 * WINDOW_SIZE)) * strength) >> 20);
        }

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
            ColorBrush brush = this.bmp.getBrush(brushColor);
            if (brush == null) {
                int c = brushColor;
                if ((c & 0xff000000) == 0xff000000)
                    c = Chart.Transparent;
                Arrays.fill(pixels, start, start + x2 - x1, c);
            } else
                brush.fillRow(b, x1, x2, y, pixels, start);

            int pos = x1 % WINDOW_SIZE;
            int key = (y << 16) + x1;

            // go through every part of the neighbourhood, updating the total as we go
            // along the way
            for (; x1 < x2; ++x1) {
                windowSum -= window[pos];
                int hashAdjust = hash(key++);
                window[pos] = hashAdjust & 0x0000ffff;
                windowSum += window[pos];
                ++pos;
                if (pos >= WINDOW_SIZE)
                    pos = 0;
                pixels[start] = blendTexture(pixels[start], ((windowSum - (32768 * WINDOW_SIZE))
                    * strength) >> 20);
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
            // A coordinate at or below threshold gets aboveColor and a larger one belowColor;
            // inverted compares y instead of x.
            if (threshold >= (inverted ? y : x)) return aboveColor;
            else return belowColor;
        }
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
        /**
         * invNorm is 1 / sqrt(1 + slope^2), the coverage drop per pixel across the edge, and 0 for
         * horizontal edges.
         */
        private double invNorm;
        private double slope;       // dx / dy
        private double intercept;   // x at y = 0 (y1 for a horizontal line)

        AALineEdge(double x1, double y1, double x2, double y2, int color, boolean exact) {
            this.color = color;
            this.x1 = x1;
            this.x2 = x2;
            this.y1 = y1;
            this.y2 = y2;
            // Only the local copies used for scan filling are snapped; the stored x1..y2 that draw
            // uses keep their exact values.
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
                invNorm = 1.0 / Math.sqrt(1.0 + slope * slope);
            }
        }

        double minY() { return minY; }

        double maxY() { return maxY; }

        /**
         * The range is half-open, so two edges meeting at a vertex are not both counted on that
         * row.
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
            radiusXSq = radiusX * radiusX;

            // used in calculating the x position in the ellipse from y
            if (radiusY != 0)
                ratio = (double)radiusXSq / (radiusY * radiusY);
            else
                ratio = 1e100;
            ratioSq = ratio * ratio;

            // reversed marks arcs on the left half of the ellipse, whose crossing is centerX minus
            // the root.
            reversed = (x1 < 0) || (x2 < 0) || ((x1 == 0) && (x2 == 0) && (y2 > y1));
            // The offsets count y upward: maxY = centerY - y1, so a positive y offset lies above
            // the center.
            this.maxY = centerY - y1;
            this.x1 = centerX + x1;
            this.minY = centerY - y2;
            this.x2 = centerX + x2;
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

        double maxY() { return maxY; }

        boolean covers(int y) { return (minY <= y) && (maxY > y);  }

        Point pointAt(int y) {
            // At or above the top, the stored end x is used with full weight.
            if (y <= minY())
                return new Point(x2, 1.0, centerX - radiusX, centerX + radiusX);
            else {
                int ydiff = (y - centerY) * (y - centerY);
                double d = radiusXSq - ydiff * ratio;
                double x = Math.sqrt(d);
                // weight is the horizontal share of the ellipse's normal, x / sqrt(x^2 + (y *
                // ratio)^2), the counterpart of AALineEdge's invNorm.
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
            double ym = y1 * dist + y2 * (1.0 - dist);
            drawLine(b, x1, y1, xm, ym, color);
            drawLine(b, xm, ym, x2, y2, color);
        }

        /**
         * Outlines the arc as short lines between the ellipse points at each whole row. A segment
         * that touches the ellipse's top or bottom is split through an extra point at a third of
         * its height.
         */
        void draw(DrawBMP b) {
            if (color == Chart.Transparent)
                return;
            else if (ascending) {
                // the most extreme points of the arc are y = centerY +/- radiusY. A
                // segment touching them is drawn through an extra point
                double y = maxY;
                double x = x1;
                int imin = (int)Math.ceil(maxY - 1);
                for (int i = imin; i > minY; --i) {
                    double d = radiusXSq - (i - centerY) * (i - centerY) * ratio;
                    double xi = (reversed ? (centerX - Math.sqrt(d)) : (centerX + Math.sqrt(d)));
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
        void reset() {
            edges.clear();
        }

        void addLine(double x1, double y1, double x2, double y2, int color, boolean exact) {
            edges.add(new AALineEdge(x1, y1, x2, y2, color, exact));
        }

        // add an ellipse with the given dimensions and offsets
        void addArc(double ox, double oy, int radiusX, int radiusY, double x1, double y1,
        double x2, double y2, int color) {
            // The center is rounded to whole pixels; the end points are offsets from it, with y
            // counted upward.
            int centerX = (int)ChartUtils.round(ox);
            int centerY = (int)ChartUtils.round(oy);
            edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1,
                x2, y2, color, false));
        }

        // add an arc with the given dimensions and angles.
        void addArc2(double ox, double oy, int radiusX, int radiusY, double startAngle, double endAngle,
        double x1, double y1, double x2, double y2, int color, boolean inverted) {
            int centerX = (int)ChartUtils.round(ox);
            int centerY = (int)ChartUtils.round(oy);
            addArcEdges(edges, centerX, centerY, radiusX, radiusY, startAngle, endAngle, x1, y1, x2, y2,
                color, inverted);
        }

        private void addArcEdges(ArrayList edges, int centerX, int centerY, int radiusX,
        int radiusY, double startAngle, double endAngle, double x1, double y1, double x2, double y2,
        int color, boolean inverted) {
            // Splits the arc at the ellipse's top and bottom points (0, ±radiusY), so each
            // AAEllipseEdge spans one piece; the cut depends on how startAngle and endAngle
            // compare with each other and with 180.
            if (startAngle <= endAngle) {
                // the angles are in order
                if ((endAngle <= 180) || (startAngle >= 180))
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
                if (startAngle < 180) {
                    // three segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1,
                        0, -radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0,
                        -radiusY, 0, radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0,
                        radiusY, x2, y2, color, inverted));
                } else if (endAngle > 180) {
                    // three segments
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, x1, y1, 0,
                        radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0, radiusY,
                        0, -radiusY, color, inverted));
                    edges.add(new AAEllipseEdge(centerX, centerY, radiusX, radiusY, 0, -radiusY,
                        x2, y2, color, inverted));
                } else if (endAngle > 0) {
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

        void drawPath(DrawBMP b, int fillColor, boolean isClosed, boolean noEdge) {
            // Copies the edges into an array and scan fills them into b.
            AAEdge[] e = new AAEdge[edges.size()];
            for (int i = 0; i < e.length; ++i)
                e[i] = (AAEdge)(edges.get(i));
            fillEdges(b, e, e.length, fillColor, isClosed, noEdge);
        }
    }

    // a simple class for adding colors to a palette list
    private static class PaletteBuilder {
        private int[] palette;      // the palette being created
        private int size;           // the number of colors in the palette
        private int[] hashTable;    // a temporary structure used in building color palette
        private int zeroIndex;      // the palette index for "black"

        PaletteBuilder(int[] palette) {
            // 4096 buckets plus 256 for overflow: every probe starts below 4096 and at most 256
            // colors are stored, so linear probing stays inside the array.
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
            for (pos = ((rgb >> 12) + rgb) & 0xfff; hashTable[pos] != 0; ++pos) {
                if ((hashTable[pos] & 0xffffff) == rgb)
                    return (hashTable[pos] >> 24) & 0xff;
            }

            if (size >= 256) return size;  // No more space in color palette

            int n = size;
            // An entry packs the palette index into the top byte above the RGB, which is non-zero
            // here, so a stored entry is never 0 and 0 marks an empty bucket.
            hashTable[pos] = (n << 24) | rgb;
            palette[size++] = rgb;
            return n;
        }
    }

    private static class AALineStroke {
        private int before;
        private int after;
        private boolean vertical;
        private double slope;

        /**
         * slope is the change in signed distance per minor-axis pixel, as drawAALine computes it.
         */
        AALineStroke(int before, int after, boolean vertical, double slope) {
            this.before = before;
            this.after = after;
            this.vertical = vertical;
            this.slope = slope;
        }

        /**
         * Draws one cross-section. The two outer pixels get coverage from the distance weight, the
         * pixels between them are solid, and one extra pixel beyond each side takes the remaining
         * sliver at distances slope + weight and slope - weight.
         */
        void draw(DrawBMP b, int major, int minor, int color, double weight, boolean gamma) {
            int paint = vertical ? b.paintPixel(color, minor, major) : b.paintPixel(color, major, minor);

            int first = minor - before;
            int last = minor + after;
            if (first != last) {
                int side = ((slope * weight) >= 0) ? 1 : -1;
                blendCoverage(b, major, first, weight, paint, side, gamma);
                blendCoverage(b, major, last, weight, paint, -side, gamma);
                for (int z = first + 1; z < last; ++z)
                    blendPixel(b, major, z, paint, gamma);
            } else
                blendCoverage(b, major, first, weight, paint, 0, gamma);

            blendCoverage(b, major, first - 1, slope + weight, paint, 0, gamma);
            blendCoverage(b, major, last + 1, slope - weight, paint, 0, gamma);
        }

        private void blendPixel(DrawBMP b, int major, int minor, int color, boolean gamma) {
            // The gamma flag replaces transparency a with 16 * sqrt(a), which lightens translucent
            // pixels but leaves opaque and fully transparent ones as they are.
            if (gamma)
                color = (((int)(16.0 * Math.sqrt((color >> 24) & 0xff))) << 24) | (color & 0x00ffffff);
            if (vertical)
                b.setPixel(minor, major, color);
            else
                b.setPixel(major, minor, color);
        }

        // the error function how blur or how much a point belongs to a pixel
        private static final double[] coverageTable = { 1.00, 0.9375, 0.8750,
        0.8125, 0.75, 0.6875, 0.625, 0.5625, 0.5, 0.4375, 0.3750, 0.3125, 0.25, 0.1875,
        0.1250, 0.0625 };

        private void blendCoverage(DrawBMP b, int major, int minor, double weight, int color,
        int side, boolean gamma) {
            // Coverage falls from 1 at distance 0 to 1/16 at 15/16 in sixteenths; at a distance of
            // one pixel or more nothing is drawn.
            int index = (int)ChartUtils.round(Math.abs(weight) * 16);
            if ((index >= 0) && (index < coverageTable.length)) {
                double alpha = coverageTable[index];
                if (side != 0) {
                    index += 16;
                    double m = (index >= coverageTable.length) ? 0 : coverageTable[index];
                    if (side > 0)
                        alpha += m;
                    else
                        alpha = 1.0 - m;
                }
                // An opaque color (a = 0) at coverage 0.75 gives alphaByte 63. An alphaByte of 255
                // is fully transparent and is skipped.
                int alphaByte = (int)(255.0 - (255 - ((color >> 24) & 0xff)) * alpha);
                if (alphaByte < 255)
                    blendPixel(b, major, minor, (alphaByte << 24) | (color & 0x00ffffff), gamma);
            }
        }
    }
}

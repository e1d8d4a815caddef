package RalriTia;
import java.util.Arrays;
import java.util.HashMap;

class DrawBMP {
    private ColorBrush[] brushes = new ColorBrush[1000];
    private int brushCount = 0;
    HashMap cache = new HashMap<>();

    private MetaDraw metaDraw;
    private DrawBMP parent;
    private boolean antialiased;
    private int cornerTopLeft;
    private int cornerTopRight;
    private int bottomRightRadius;
    private int bottomLeftRadius;
    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;
    private boolean antiAlias;
    private int background;
    private int borderColor;
    private boolean forceTrueColor;
    private int colorMode;
    private boolean antiAlias2;
    private int lineWidth;
    private int ditherMode;
    AAShape aaShape;
    private double offsetX;
    private double offsetY;
    private double scaleX;
    private double scaleY;
    private int frameCount;
    private int[] freeList = null;
    private int[] nodeTriples = null;
    private int dirtyX = 0;
    private int[] bufferA = null;
    private int[] bufferB = null;
    private int frameY = 0;
    private int dirtyY = 0;
    private int nodeCount = 0;
    private int[] bufferC = null;
    private int gammaPercent = 140;
    private int[] inverseGammaTable = null;
    private int[] gammaTable = null;
    int width;
    int height;
    int[] pixels;

    /**
     * Rounds, then clamps; e.g. 255.6 gives 255 and -0.4 gives 0.
     */
    private static final int clampToByte( double value )
    {
        return ChartUtils.clampInt( 0, ( int )Math.round( value ), 255 );
    }

    /**
     * Limits to ±1073741823 (2^30 - 1) and truncates toward zero, so the sum or difference of two
     * results still fits in an int.
     */
    private static final int clampToInt( double value )
    {
        value = ChartUtils.clampDouble( -1.073741823E9, value, 1.073741823E9 );
        return ( int )value;
    }

    /**
     * Types outside 0..13 fall back to the box filter.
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
     * width and height are 0 before resizeFill so it takes the full-fill branch and allocates the
     * first 1 x 1 array.
     */
    DrawBMP( MetaDraw metaDraw, DrawBMP parent )
    {
        this.metaDraw = metaDraw;
        this.parent = parent;
        this.antialiased = false;
        this.aaShape = new AAShape();
        this.antiAlias = false;
        this.background = -16777216;
        this.borderColor = 16777215;
        this.forceTrueColor = false;
        this.colorMode = 2;
        this.antiAlias2 = true;
        this.ditherMode = 0;
        this.lineWidth = 0;
        this.width = 0;
        this.height = 0;
        this.resizeFill( 1 , 1 , -16777216 );
        this.bottomLeftRadius = 0;
        this.bottomRightRadius = 0;
        this.cornerTopRight = 0;
        this.cornerTopLeft = 0;
    }

    void markModified()
    {
        this.antialiased = true;
    }

    /**
     * Sizes of zero or less become 1, so width and height are never below 1.
     */
    void resizeFill( int newWidth , int newHeight , int fillColor )
    {
        if ( newWidth <= 0 )
        {
            newWidth = 1;
        }
        if ( newHeight <= 0 )
        {
            newHeight = 1;
        }
        this.borderColor = fillColor;
        this.resizeInternal( newWidth , newHeight , fillColor );
    }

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
            // Copied row by row because the row stride changes from the old width to the new one.
            newPixels = new int[ newWidth * newHeight ];
            for ( int row = 0; row < Math.min( this.height , newHeight ); ++row )
            {
                System.arraycopy( this.pixels , row * this.width , newPixels , row * newWidth , Math.min( this.width , newWidth ) );
            }
            // New columns are painted only in the old rows; the rows below are painted at full
            // width next, so no pixel is painted twice.
            if ( newWidth > this.width )
            {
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
            this.setPixelData( newWidth , newHeight , newPixels );
            return;
        }
        // A 1 x 1 image is not copied: its array is reused only if the length already matches, and
        // the whole image is filled.
        newPixels = this.pixels;
        if ( this.pixels == null || this.pixels.length != newWidth * newHeight )
        {
            newPixels = new int[ newWidth * newHeight ];
        }
        // setPixelData must come first: fill relies on the new size and the full-image clip it
        // sets.
        this.setPixelData( newWidth , newHeight , newPixels );
        this.fill( fillColor );
    }

    /**
     * Any earlier clip rectangle is discarded and reset to the whole image.
     */
    private void setPixelData( int width , int height , int[] pixels )
    {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.setClipRect( 0 , 0 , width - 1 , height - 1 );
    }

    /**
     * Scales this image to destWidth x destHeight and writes it with its top-left at (x, y)
     * through destination.setPixel, so destination's clip and blending apply. A negative size
     * means the source size. Filtering is separable: a vertical pass per destination row over all
     * source columns, then a horizontal pass with precomputed column weights.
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
        // Only rows and columns that land inside destination are computed; e.g. y = -3 starts at
        // row 3 of the scaled image.
        int rowStart = Math.max(-y, 0);
        int rowEnd = Math.min(destination.getHeight() - y, destHeight);
        int colStart = Math.max(-x, 0);
        int colEnd = Math.min(destination.getWidth() - x, destWidth);
        if (rowStart >= rowEnd || colStart >= colEnd) {
            return;
        }

        // Same size: pixels are copied one to one with no filtering, whatever interpolation is
        // given.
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

        double xRatio = (double) destWidth / this.width;
        double xFilterScale;
        // When shrinking, the filter is widened by the inverse ratio so every source pixel
        // contributes; e.g. 200 to 100 columns at radius 1 gives scale 2, and the triangle filter
        // reaches 2 source pixels either side.
        if (xRatio < 1) {
            xFilterScale = radius / xRatio;
        } else {
            xFilterScale = radius;
        }
        for (int i = colStart; i < colEnd; i++)
        {
            // No half-pixel offset: at ratio 0.5, column 10 samples around source column 20.
            // Windows are cut at the image edge.
            double srcX = i / xRatio;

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
        // A window of half-width r holds at most 2 * ceil(r) + 1 pixels, so this bounds last -
        // first + 1; e.g. triangle at scale 2 gets 6 slots for at most 5 pixels. The slots are
        // reused for every row.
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
            // Only entries 0..last - first are refreshed; later ones hold earlier rows' values and
            // are not read for this row.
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
                // If every pixel in the window is identical its value is used as is, keeping flat
                // areas bit-exact; otherwise the sums are divided by the weight total, which also
                // renormalizes windows cut at the edge.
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
                // Filters with negative lobes can push sums outside 0..255, so each channel is
                // rounded and clamped before packing.
                int alphaByte = clampToByte(alpha);
                int redByte = clampToByte(red);
                int greenByte = clampToByte(green);
                int blueByte = clampToByte(blue);

                destination.setPixel( j + x , i + y , alphaByte << 24 | redByte << 16 | greenByte << 8 | blueByte );
            }
        }
    }

    /**
     * Replaces this image with a triangle-filtered copy at radius 1. The target starts as
     * 0xFF000000 everywhere and receives the result through setPixel; adopting its array resets
     * the clip to the new size. Non-positive sizes make the target 1 pixel in that direction.
     */
    void resample( int width , int height )
    {
        int filterType = 1;
        double radius = 1.0;
        final DrawBMP destination = new DrawBMP( this.metaDraw , null );
        destination.resizeFill( width , height , -16777216 );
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
     * Returns the live row-major array, index y * width + x, not a copy.
     */
    int[] getPixels()
    {
        return this.pixels;
    }

    /**
     * Bounds are inclusive and clamped to the image; max below min is possible, and then setPixel
     * draws nothing.
     */
    void setClipRect( int x0 , int y0 , int x1 , int y1 )
    {
        this.clipMinX = Math.max( 0 , x0 );
        this.clipMinY = Math.max( 0 , y0 );
        this.clipMaxX = Math.min( this.width - 1 , x1 );
        this.clipMaxY = Math.min( this.height - 1 , y1 );
    }

    /**
     * Writes straight into pixels within the clip, bypassing setPixel blending and node handling.
     * Without a brush, any color with alpha byte 255 is stored as 0xFF000000, and forceTrueColor
     * records whether the alpha byte was nonzero.
     */
    void fill( int color )
    {
        this.borderColor = color;
        final ColorBrush colorBrush = this.getBrush( color);
        if ( colorBrush == null )
        {
            final int alpha = color >> 24 & 0xFF;
            this.forceTrueColor = ( alpha != 0 );
            if ( alpha == 255 )
            {
                color = -16777216;
            }
            if (this.clipMinY != 0 || this.clipMinX != 0 || this.clipMaxX != this.width - 1 || this.clipMaxY != this.height - 1)
            {
                for (int i = this.clipMinY; i <= this.clipMaxY; i++)
                {
                    int n = i * this.width + this.clipMinX;
                    for (int j = this.clipMinX; j <= this.clipMaxX; j++)
                    {
                        this.pixels[(n++)] = color;
                    }
                }
            }
            else {
                Arrays.fill( this.pixels , color );
            }
        }

        else if (this.clipMaxX >= this.clipMinX)
        {
            this.forceTrueColor = false;
            for (int j = this.clipMinY; j <= this.clipMaxY; j++)
            {
                // fillRow stops before its end x, hence clipMaxX + 1; the offset matches x =
                // clipMinX on row j.
                colorBrush.fillRow(this, this.clipMinX, this.clipMaxX + 1, j, this.pixels, j * this.width + this.clipMinX);
            }
        }
    }

    /**
     * Moves the content by (-dx, dy): positive dx moves it left and positive dy moves it down;
     * e.g. dx = 2 gives pixel x the old value at x + 2. minCol..maxCol and minRow..maxRow bound
     * the pixels that receive shifted data.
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
            // Integer shifts with filter support times radius at most 1 (0.001 absorbs rounding)
            // are done by copying whole pixels instead of resampling.
            int colShift = (int)Math.floor(shiftX);
            int rowShift = (int)Math.floor(dy);
            // A zero shift leaves the image untouched only on this path; with a wider filter it
            // still goes through drawAffineTransform.
            if ((colShift == 0) && (rowShift == 0)) {
                return;
            }

            // Rows are copied in the direction that reads each source row before it is
            // overwritten: bottom-up when moving down, top-down when moving up.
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
                // Same rule within each row: right to left for a positive column shift, left to
                // right for a negative one.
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
            this.fillOutsideRect(minCol, maxCol, minRow, maxRow, color);
        }
        else
        {
            drawAffineTransform(1.0D, 0.0D, dx, 0.0D, 1.0D, -dy, color, interpolation, radius); }
    }

    /**
     * Rotates in place about (centerX, centerY) by angle degrees; the size stays the same.
     * Quarter-turn paths that move pixels directly are used only when filter support times radius
     * is at most 1.001 and the center gives an exact pixel mapping; the others give uncovered
     * pixels fillColor. Every other case goes through drawAffineTransform.
     */
    private void rotate( double angle , int fillColor , double centerX , double centerY , int interpolation , double radius )
    {
        // 0 and 360 both reduce to 0 and go to shiftPixels, which changes nothing for a narrow
        // filter.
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
                    // About the exact image center a half turn is a horizontal plus a vertical
                    // flip.
                    if ( centerX == ( this.width - 1 ) / 2.0 && centerY == ( this.height - 1 ) / 2.0 )
                    {
                        this.flipHorizontal();
                        this.flipVertical();
                        return;
                    }
                    double doubledX = 2.0 * centerX;
                    double doubledY = 2.0 * centerY;
                    // The reflection x -> 2 * centerX - x lands on whole pixels only when twice
                    // the center is an integer, i.e. the center sits on a pixel or halfway between
                    // two.
                    if ( Math.floor( doubledX ) == doubledX && Math.floor( doubledY ) == doubledY )
                    {
                        // Largest rectangle symmetric about the center that fits in the image; it
                        // maps onto itself. Example: width 10, centerX 3.5 gives halfWidth min(6,
                        // 4) = 4, columns 0..7, and column 0 swaps with column 7.
                        int halfHeight = Math.min( (int) Math.ceil( this.height - 1 - centerY ) , (int) Math.ceil( centerY ) );
                        int top = Math.max( (int) Math.floor( centerY - halfHeight ) , 0 );
                        int bottom = Math.min( this.height - 1 , (int) Math.floor( centerY + halfHeight ) );
                        int halfWidth = Math.min( (int) Math.ceil( this.width - 1 - centerX ) , (int) Math.ceil( centerX ) );
                        final int left = Math.max( (int) Math.floor( centerX - halfWidth ) , 0 );
                        final int right = Math.min( this.width - 1 , (int) Math.floor( centerX + halfWidth ) );
                        // Pixels outside the rectangle reflect to points outside the image, so
                        // they are filled first; the rectangle is then reversed row by row and its
                        // rows swapped top to bottom.
                        this.fillOutsideRect( left , right , top , bottom , fillColor );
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
                    // Destination (j, i) takes source (sourceX - i, sourceY + j); e.g. center (2,
                    // 2) gives sourceX 4 and sourceY 0. The path is taken when either center
                    // coordinate is the image middle or both sums are whole; the sums are
                    // truncated to int.
                    int centered = centerX == ( this.width - 1 ) / 2.0 || centerY == ( this.height - 1 ) / 2.0 ? 1 : 0;
                    int sourceX = (int) ( centerX + centerY );
                    int sourceY = (int) ( centerY - centerX );
                    if ( centered != 0 || ( sourceX == centerX + centerY && sourceY == centerY - centerX ) )
                    {
                        // These bounds keep both the source and destination pixel inside the
                        // image; everything else keeps fillColor.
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
                        // The array is replaced, so one obtained earlier from getPixels no longer
                        // shows the image; width, height and clip are unchanged.
                        this.pixels = rotated;
                        return;
                    }
                }
                else if ( angle == 270.0 )
                {
                    // Destination (j, i) takes source (sourceX + i, sourceY - j).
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
        // The offsets keep (centerX, centerY) fixed: cos * centerX - sin * centerY plus the x
        // offset gives back centerX, and likewise for y.
        final double toRadians = Math.toRadians( angle );
        final double cos = Math.cos( toRadians );
        final double sin = Math.sin( toRadians );
        this.drawAffineTransform( cos , -sin , ( ( -centerX * cos + centerY * sin ) + centerX ) , sin , cos , ( ( -centerX * sin - centerY * cos ) + centerY ) , fillColor , interpolation , radius );
    }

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

    void setPixel( int x , int y , int color )
    {
        if ( x < this.clipMinX || x > this.clipMaxX || y < this.clipMinY || y > this.clipMaxY )
        {
            return;
        }
        // Exactly 0xFF000000, the value fill stores for any alpha-255 color, is skipped; other
        // colors with alpha byte 255 still go through blending.
        if ( color == -16777216 )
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
            // frees the node and overwrites the entry; any other color goes to recolorNode and the
            // entry is left as is here.
            if ( ( color & 0xFF000000 ) == 0x0 )
            {
                this.freeNodes( current );
                this.pixels[ index ] = color;
            }
            else
            {
                this.recolorNode( current , color );
            }
        }
        else
        {
            this.pixels[ index ] = this.blendPixel3( current , color , x , y );
        }
    }

    void blendPixel( int x , int y , int color , double opacity )
    {
        if ( x < this.clipMinX || x > this.clipMaxX || y < this.clipMinY || y > this.clipMaxY )
        {
            return;
        }
        if ( this.antiAlias2 )
        {
            color = this.paintPixel( color , x , y );
            // Opacity is quantized to sixteenths and scales the alpha byte's distance from 255, so
            // opacity 1 keeps the alpha and opacity 0 gives 255, which is not drawn. Example:
            // alpha 0 at opacity 0.5 gives 255 - 255 * 8 / 16 = 255 - 127 = 128, multiplying
            // before the integer divide.
            final int alpha = 255 - ( 255 - ( color >> 24 & 0xFF ) ) * (int) ChartUtils.round( opacity * 16.0 ) / 16;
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

    private static class SrcPixelContribution
    {
        int index;
        double weight;

        SrcPixelContribution()
        {
        }
    }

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
     * weight takes a distance in filter units; support is the half-width drawScaled samples, so
     * weights beyond it are never used even if nonzero.
     */
    private abstract static class Filter
    {
        Filter()
        {
        }

        abstract double weight( double weight );

        abstract double support();
    }

    private static class BoxFilter extends Filter
    {
        BoxFilter() {}

        /**
         * Half-open, so a sample exactly half a pixel away on both sides is counted once.
         */
        double weight( double weight )
        {
            return weight >= -0.5 && weight < 0.5 ? 1.0 : 0.0;
        }

        double support()
        {
            return 0.5;
        }
    }

    private static class TriangleFilter extends Filter
    {
        TriangleFilter() {}

        double weight( double weight )
        {
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            if ( weight < 1.0 )
            {
                return 1.0 - weight;
            }
            return 0.0;
        }

        double support()
        {
            return 1.0;
        }
    }

    private static class QuadraticFilter extends Filter
    {
        QuadraticFilter() {}

        double weight( double weight )
        {
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            // The pieces meet at 0.5 with weight 0.5 (0.75 - 0.25 and 0.5 * 1).
            if ( weight < 0.5 )
            {
                return 0.75 - weight * weight;
            }
            if ( weight < 1.5 )
            {
                weight -= 1.5;
                return 0.5 * weight * weight;
            }
            return 0.0;
        }

        double support()
        {
            return 1.5;
        }
    }

    private static class CubicFilter extends Filter
    {
        CubicFilter() {}

        double weight( double weight )
        {
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            // 2/3 at 0, 1/6 at 1 from both pieces, 0 at 2.
            if ( weight < 1.0 )
            {
                return ( 0.5 * weight - 1.0 ) * weight * weight + 0.6666666666666666;
            }
            if ( weight < 2.0 )
            {
                weight = 2.0 - weight;
                return weight * weight * weight / 6.0;
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    private static class HermiteFilter extends Filter
    {
        HermiteFilter() {}

        double weight( double weight )
        {
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            // 1 at 0 and 0 at 1, with zero slope at both ends.
            if ( weight < 1.0 )
            {
                return ( 2.0 * weight - 3.0 ) * weight * weight + 1.0;
            }
            return 0.0;
        }

        double support()
        {
            return 1.0;
        }
    }

    private static class CatromFilter extends Filter
    {
        CatromFilter() {}

        double weight( double weight )
        {
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            // 1 at 0, 0 at 1 and 2, negative between (-0.0625 at 1.5), so results can leave 0..255
            // before clamping.
            if ( weight < 1.0 )
            {
                return 0.5 * ( 2.0 + weight * weight * ( -5.0 + weight * 3.0 ) );
            }
            if ( weight < 2.0 )
            {
                return 0.5 * ( 4.0 + weight * ( -8.0 + weight * ( 5.0 - weight ) ) );
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    private static class MitchellFilter extends Filter
    {
        MitchellFilter() {}

        double weight( double weight )
        {
            final double coeffB = 0.05555555555555555;
            final double coeffC = 0.05555555555555555;
            if ( weight < 0.0 )
            {
                weight = -weight;
            }
            // About 0.889 at 0, 0.056 at 1 from both pieces, 0 at 2.
            if ( weight < 1.0 )
            {
                return ( 1.1666666666666667 * weight - 3.0 + 0.6666666666666666 + 0.3333333333333333 ) * weight * weight + 1.0 - 0.1111111111111111;
            }
            if ( weight < 2.0 )
            {
                return ( ( -0.38888888888888884 * weight + 1.9999999999999998 ) * weight + -3.333333333333333 ) * weight + 0.4444444444444444 + 1.3333333333333333;
            }
            return 0.0;
        }

        double support()
        {
            return 2.0;
        }
    }

    private static class SincFilter extends Filter
    {
        SincFilter() {}

        double weight( final double x )
        {
            // Avoids 0 / 0; beyond that only the support of 4 bounds this filter.
            if ( 0.0 == x )
            {
                return 1.0;
            }
            final double angle = x * 3.141592653589793;
            return Math.sin( angle ) / angle;
        }

        double support()
        {
            return 4.0;
        }
    }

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

    private static class GaussianFilter extends Filter
    {
        GaussianFilter() {}

        double weight( final double x )
        {
            final double twoOverPi = 0.6366197723675814;
            // About 0.798 at 0 and 0.035 at the support of 1.25.
            return Math.exp( -2.0 * x * x ) * Math.sqrt( twoOverPi );
        }

        double support()
        {
            return 1.25;
        }
    }

    private static class HanningFilter extends Filter
    {
        HanningFilter() {}

        double weight( final double x )
        {
            return 0.5 + 0.5 * Math.cos( x * 3.141592653589793 );
        }

        double support()
        {
            return 1.0;
        }
    }

    private static class HammingFilter extends Filter
    {
        HammingFilter() {}

        double weight( final double x )
        {
            // 1 at 0 but 0.08 at 1, so the window edges still get weight; the Hanning form gives 0
            // there.
            return 0.54 + 0.46 * Math.cos( x * 3.141592653589793 );
        }

        double support()
        {
            return 1.0;
        }
    }

    private abstract static class ColorBrush
    {
        ColorBrush()
        {
        }

        abstract int colorAt( int x , int y );

        /**
         * Fills from offset for x0 up to but not including x1 on row y, passing each color through
         * paintPixel.
         */
        void fillRow( final DrawBMP drawBMP , int x0 , final int x1 , final int y , final int[] array , int offset )
        {
            while ( x0 < x1 )
            {
                array[ offset++ ] = drawBMP.paintPixel( this.colorAt( x0 , y ) , x0 , y );
                ++x0;
            }
        }
    }
}

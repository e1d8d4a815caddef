package RalriTia;
import java.util.ArrayList;
import java.util.HashMap;

/// <summary>
/// Software renderer that draws onto an in-memory pixel buffer.
/// </summary>
class DrawBMP {

    ///<summary> The width of the current image.</summary>
    int width;

    ///<summary> The height of the current image.</summary>
    int height;

    ///<summary> The canvas.</summary>
    int [] pixels;

    private MetaDraw metaDraw;

    ///<summary> The parent DrawBMP.</summary>
    private DrawBMP parent;

    private boolean active;

    private double originX;
    private double originY;

    ///<summary> The cliping rectangle</summary>
	private int clipMinX, clipMinY, clipMaxX, clipMaxY;

    ///<summary> Quad-tree node storage, three ints per node.</summary>
	private int [] nodeTriples = null;

    ///<summary> Pool of node indices; the entries below dirtyX are in use.</summary>
	private int [] freeNodes = null;

    ///<summary> Number of nodes in use.</summary>
	private int dirtyX = 0;

    ///<summary> Leaf storage, 16 colors per leaf.</summary>
    private int [] bufferA = null;

    ///<summary> Pool of leaf indices; the entries below dirtyY are in use.</summary>
    private int [] bufferB = null;

    ///<summary> Number of leaves in use.</summary>
    private int dirtyY = 0;

    ///<summary> Simple brush records </summary>
    private ColorBrush [] brushes = new ColorBrush[1000];
    private int brushCount = 0;

    ///<summary> The shape currently being anti-aliased.</summary>
    AAShape aaShape;

    ///<summary> Temporary map.</summary>
    HashMap cache = new HashMap();

    ///<summary> Maps destination pixels back to source coordinates with an affine
    /// matrix.</summary>
    private static class RAffineTransform extends XYTransform
    {
        private double m00;
        private double m01;
        private double m02;
        private double m10;
        private double m11;
        private double m12;

        RAffineTransform(double m00, double m01, double m02, double m10, double m11, double m12)
        {
            this.m00 = m00;
            this.m01 = m01;
            this.m02 = m02;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            // The scales are the lengths of the matrix rows, i.e. how far the source moves per
            // destination pixel.
            result.scaleX = Math.sqrt(m00 * m00 + m01 * m01);
            result.scaleY = Math.sqrt(m10 * m10 + m11 * m11);
        }

        TransformedPoint transform(int x, int y)
        {
            // The same result object is returned on every call, so it must be used before the next
            // call.
            result.pointX = m00 * x + m01 * y + m02;
            result.pointY = m10 * x + m11 * y + m12;
            return result;
        }
    }

    ///<summary> Maps the image onto a horizontal cylinder.</summary>
    private static class HCylinderTransform extends XYTransform
    {

        private double radius;
        private double radius2;
        private double k;
        private int lastRow;
        private double lastY;

        HCylinderTransform(double w, int h)
        {
            radius = w / 2.0;
            radius2 = h / 2.0;
            // When the cylinder is wider than the image, k makes y = 0 map to source row 0
            // (asin(radius2 / radius) * k = radius2). Otherwise the top of the cylinder (ratio 1,
            // asin = PI / 2) maps to row 0.
            if (radius > radius2)
                //for wide images, clip into fit the height.
                k = radius2 / Math.asin(radius2 / radius);
            else
                //the k factor to make distribution even
                k = 2 * radius2 / Math.PI;

            lastRow = -1;
            result.scaleX = 1.0;
            result.scaleY = 1.0;
        }

        ///<summary> This method is not necessarily thread-safe. </summary>
        TransformedPoint transform(int x, int y)
        {
            // The mapping depends only on y, so it is computed once per row. lastRow starts at -1
            // so the first call computes it.
            if (y != lastRow) {
                lastRow = y;
                double ratio = (radius2 - y) / radius;
                if ((ratio < -1) || (ratio > 1))
                    //clipped out
                    lastY = -1;
                else
                    lastY = radius2 - k * Math.asin(ratio);
            }
            result.pointY = lastY;
            // A negative pointY marks a clipped row. pointX is not updated in that case.
            if (result.pointY < 0) return result;
            result.pointX = x;
            return result;
        }
    }

    ///<summary> Maps the image onto a vertical cylinder.</summary>
    private static class VCylinderTransform extends XYTransform
    {
        ///<summary> Source x coordinate for each column, or -1 if clipped out.</summary>
        private double [] columnX;

        VCylinderTransform(double diameter, int w)
        {
            double radius = diameter / 2.0;
            double radius2 = w / 2.0;
            double k;
            if (radius > radius2)
                k = radius2 / Math.asin(radius2 / radius);
            else
                k = 2.0 * radius2 / Math.PI;
            // The mapping depends only on x, so it is precomputed for each of the w columns. x
            // must lie in [0, w).
            columnX = new double[w];
            for (int x = 0; x < w; x++) {
                double ratio = (radius2 - x) / radius;
                if ((ratio < -1) || (ratio > 1))
                    columnX[x] = -1.0;
                else
                    columnX[x] = radius2 - k * Math.asin(ratio);
            }
            result.scaleX = 1.0;
            result.scaleY = 1.0;
        }

        TransformedPoint transform(int x, int y)
        {
            result.pointX = columnX[x];
            if (result.pointX < 0) return result;
            result.pointY = y;
            return result;
        }
    }

    ///<summary> Maps the image onto a vertical triangle.</summary>
    private static class VTriangleTransform extends XYTransform
    {
        private double depth;
        private int width;
        private int height;

        VTriangleTransform(double depth, int width, int height)
        {
            this.depth = depth;
            this.height = height;
            this.width = width;
        }

        TransformedPoint transform(int x, int y)
        {
            double ratio;
            // With a positive depth the ratio runs from 1 at the bottom row to 0 at y = height -
            // depth. With a negative depth it runs from 1 at y = 0 to 0 at y = -depth. Rows with a
            // negative ratio are clipped.
            if (depth > 0.0)
                ratio = (depth - height + y) / depth;
            else
                ratio = (depth + y) / depth;
            if (ratio < 0.0)
                result.pointX = -1.0;
            else if (ratio == 0.0) {
                // At the apex, every pixel samples the center column.
                result.pointX = width / 2;
                result.scaleX = width;
            } else {
                result.scaleX = 1.0 / ratio;
                // The centered span of width * ratio is stretched to the full width. For example,
                // with width 100 and ratio 0.5, x = 25 maps to 0 and x = 75 maps to 100.
                result.pointX = (x - width * (1.0 - ratio) / 2.0) * result.scaleX;
            }
            result.pointY = y;
            result.scaleY = 1.0;
            return result;
        }
    }

    ///<summary> Maps the image onto a horizontal triangle.</summary>
    private static class HTriangleTransform extends XYTransform
    {
        private double depth;
        private int width;
        private int height;

        HTriangleTransform(double depth, int width, int height)
        {
            this.depth = depth;
            this.height = height;
            this.width = width;
        }

        TransformedPoint transform(int x, int y)
        {
            double ratio;
            // With a positive depth the ratio runs from 1 at x = 0 to 0 at x = depth. With a
            // negative depth it runs from 1 at x = width to 0 at x = width + depth.
            if (depth > 0.0)
                ratio = (depth - x) / depth;
            else
                ratio = (depth + width - x) / depth;
            if (ratio < 0.0)
                result.pointY = -1.0;
            else if (ratio == 0.0) {
                result.pointY = height / 2;
                result.scaleY = height;
            } else {
                result.scaleY = 1.0 / ratio;
                result.pointY = (y - height * (1.0 - ratio) / 2.0) * result.scaleY;
            }
            result.pointX = x;
            result.scaleX = 1.0;
            return result;
        }
    }

    ///<summary> Returns a 4x4 sub-pixel coverage mask (4 bits per row) for an edge at
    /// the given offset, shifted by slope / 4 from row to row.</summary>
    private int computeCode(double x, double slope)
    {
        // Row r of the 4x4 mask sits in bits 4r..4r+3. Successive rows sample the edge offset at
        // 1.5, 0.5, -0.5 and -1.5 steps, and more of the edge's row is covered as the offset
        // grows. For example, x = 0 and slope = 0 give 0x3 per row, so 0x3333 covers half the
        // pixel.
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
    private int allocNode(int a0, int a1, int a2)
    {
        if (null == nodeTriples) {
            // The initial capacity is one node per 20 pixels, at least 100. For a 400 x 300 image
            // that gives 6000 nodes.
            int maxt = (width * height) / 20;
            if (maxt < 100) maxt = 100;
            freeNodes = new int[maxt];
            nodeTriples = new int[maxt * 3];
            for(int t = 0; t < maxt; t++)
                freeNodes[t] = t;
        }

        // The pool is full only when every index below its length is in use, so the new entries
        // can simply be the indices from dirtyX up to the doubled size.
        if (dirtyX == freeNodes.length)
        {
            int maxt2 = freeNodes.length * 2;

            nodeTriples = ChartUtils.resize(nodeTriples, maxt2 * 3);
            freeNodes = ChartUtils.resize(freeNodes, maxt2);
            for(int t = dirtyX; t < maxt2; t++)
                freeNodes[t] = t;
        }

        //a translucent color is blended onto a0
        if (0 != (a1 & 0xff000000))
            a1 = blendColors(a1, a0);

   		int index = freeNodes[dirtyX++];
		int ptr = index * 3;
		nodeTriples[ptr++] = a0;
		nodeTriples[ptr++] = a1;
		nodeTriples[ptr] = a2;
        // Handles keep the pool index in the low 22 bits (0x3fffff). Bit 0x400000 is clear for a
        // two-color node and set for a 16-color leaf (allocLeaf returns index | 0xffc00000). An
        // index must fit in 22 bits or the masking in freeNode and mergeNode loses it.
        return (index | 0xff800000);
    }

    ///<summary> Allocates a leaf of 16 colors, taking a1 where the mask bit is set
    /// and a0 elsewhere</summary>
    private int allocLeaf(int a0, int a1, int a2)
    {
        if (null == bufferA) {
            int maxt = (width * height) / 50;
            if (maxt < 100) maxt = 100;
            bufferB = new int[maxt];
            bufferA = new int[maxt * 16];
            for(int t = 0; t < maxt; t++)
                bufferB[t] = t;
        }

        if (dirtyY == bufferB.length)
        {
            int maxt2 = bufferB.length * 2;
            bufferA = ChartUtils.resize(bufferA, maxt2 * 16);
            bufferB = ChartUtils.resize(bufferB, maxt2);
            for(int t = dirtyY; t < maxt2; t++)
                bufferB[t] = t;
        }

        int index = bufferB[dirtyY++];
        // Leaf colors live at bufferA[index * 16 .. index * 16 + 15]. Mask bit i selects entry i,
        // starting from bit 0.
        int x = index << 4;
        int end = x + 16;
        while (x < end) {
            bufferA[x++] = 0 == (a2 & 1) ? a0 : a1;
            a2 >>= 1;
        }
        return (index | 0xffc00000);
    }

    ///<summary> Frees a node</summary>
    private void freeNode(int node)
    {
        // The pools are stacks: the freed index is written at the top and the in-use count drops,
        // so frees need not follow allocation order.
        if (0 == (node & 0x400000))
            freeNodes[--dirtyX] = node & 0x3fffff;
        else
            bufferB[--dirtyY] = node & 0x3fffff;
    }

    ///<summary> Paints a color into the masked sub-pixels of a node, turning it into
    /// a leaf if necessary</summary>
    private int mergeNode(int node, int colorValue, int areaBitmask)
    {
        // A two-color node holds nw where its mask bit is clear and ne where it is set. The three
        // shortcuts below keep it two-colored when the painted area lines up with the existing
        // split, and any other overlap turns it into a leaf. The return value is either a handle
        // or, when the node collapses, a plain color.
        if (0 == (node & 0x400000)) {
            int nodeIdx = (node & 0x3fffff) * 3;
            int nw = nodeTriples[nodeIdx++];
            int ne = nodeTriples[nodeIdx++];
            int southMask = nodeTriples[nodeIdx];
            // The paint covers exactly the ne sub-pixels, so only ne is replaced, blended over the
            // old ne when translucent.
            if (southMask == areaBitmask) {
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, ne);
                nodeTriples[--nodeIdx] = colorValue;
                return node; //----- fast shortcut -----
            }
            else if (southMask == (0xffff & ~areaBitmask)) {
                // The paint covers exactly the nw sub-pixels. If the result matches ne, all 16
                // sub-pixels are one color and the node is freed.
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, nw);
                if (ne == colorValue) {
                    freeNode(node);
                    return ne; //----- fast shortcut -----
                }
                else {
                    if (isSimilarColor(ne, colorValue)) {
                        freeNode(node);
                        return blendWeighted(ne, bitCount(southMask), colorValue); //----- fast shortcut -----
                    }
                    // The old ne becomes the base color and the new color takes the painted mask.
                    // The slots are written mask, then ne, then nw, walking the index backwards.
                    nodeTriples[nodeIdx] = areaBitmask;
                    nodeTriples[--nodeIdx] = colorValue;
                    nodeTriples[--nodeIdx] = ne;
                    return node; //----- fast shortcut -----
                }
            }
            else if (0 == (southMask & areaBitmask)) {
                // The paint lands only on nw sub-pixels. It can be absorbed into ne by widening
                // the mask when the colors match or are similar.
                if (0 != (colorValue & 0xff000000)) colorValue = blendColors(colorValue, nw);
                if (ne == colorValue) {
                    nodeTriples[nodeIdx] = southMask | areaBitmask;
                    return node; //----- fast shortcut -----
                }
                else if (isSimilarColor(ne, colorValue)) {
                    nodeTriples[nodeIdx] = southMask | areaBitmask;
                    nodeTriples[--nodeIdx] = blendRatio(ne, bitCount(southMask), colorValue, bitCount(areaBitmask));
                    return node; //----- fast shortcut -----
                }
            }
            // freeNode runs before allocLeaf, but nw, ne and southMask are already in locals, and
            // leaves come from a separate pool.
            freeNode(node);
            node = allocLeaf(nw, ne, southMask);
        }

        //----- Slow way for leaf node! -----
        int quad_index = node & 0x3fffff;
        int pos = quad_index << 4;
        int limit = pos + 16;
        if (0 == (colorValue & 0xff000000))
            while (pos < limit) {
                if (0 != (areaBitmask & 1)) bufferA[pos] = colorValue;
                ++pos;
                areaBitmask >>= 1;
            }
        else {
            while (pos < limit) {
                if (0 != (areaBitmask & 1)) bufferA[pos] = blendColors(colorValue, bufferA[pos]);
                ++pos;
                areaBitmask >>= 1;
            }
        }
        return node;
    }

    ///<summary> Frees the node and returns its average color</summary>
    private int averageColor(int node)
    {
        // Freeing only pushes the index back on the pool, so the stored colors can still be read
        // below. No allocation may come between the free and these reads.
        freeNode(node);
        if (0 == (node & 0x400000)) {
            int nodeIdx = (node & 0x3fffff) * 3;
            int nw = nodeTriples[nodeIdx++];
            int ne = nodeTriples[nodeIdx++];
            int mask = nodeTriples[nodeIdx];
            return blendWeighted(ne, bitCount(mask), nw);
        }
        else {
            // Despite the names, the first sum collects the alpha and green bytes and the second
            // the red and blue bytes, each in its own 16-bit lane. Sixteen samples reach at most
            // 16 * 255 = 4080, so no lane carries into the next.
            int rbSum = 0, gSum = 0;
            int quad_index = node & 0x3fffff;
            int pos = quad_index << 4;
            int end = pos + 16;
            int color;
            // Adding 0x80008 adds 8 to each lane, and the mask keeps bits 4..11, giving (sum + 8)
            // / 16 per channel. For example, greens summing to 1600 give 1608 & 0xff0 = 0x640;
            // after the shift the green byte is 0x64 = 100.
            while (pos < end) {
                color = bufferA[pos++];
                rbSum += (color >> 8) & 0xff00ff;
                gSum += color & 0xff00ff;
            }
            //Average 16 pixels with rounding
            color = ((((rbSum + 0x80008) & 0xff00ff0) << 4) | ((gSum + 0x80008) & 0xff00ff0) >> 4);
            //A fully transparent average becomes the transparent color
            if ((color & 0xff000000) == 0xff000000)
                color = 0xff000000;

            return color;
        }
    }

    ///<summary> Blends the color over every color stored in the node</summary>
    private void recolorNode(int node, int color)
    {
        // A leaf has every one of its 16 colors blended; a node has both its colors blended.
        if (0 != (node & 0x400000)) {
            int quad_index = node & 0x3fffff;
            int pos = quad_index << 4;
            int limit = pos + 16;
            for (; pos < limit; pos++)
                bufferA[pos] = blendColors(color, bufferA[pos]);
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
        // This is a parallel bit count that sums pairs, then nibbles, then bytes. For example,
        // 0x3333 gives 8.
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
        // The offset may be out of range for unclipped coordinates. It is only used after the
        // bounds checks pass.
        int offset = y * width + x;
        // In this buffer an alpha byte of 0 is opaque and 0xff is fully transparent, so -16777216
        // (0xff000000) paints nothing. Because && short-circuits, pixels[offset] is read only once
        // the clip test has passed.
        if ((y >= clipMinY) && (y <= clipMaxY) && (x >= clipMinX) && (x <= clipMaxX) &&
            (color != -16777216) && (pixels[offset] != color) && (pixels[offset] != skipColor)) {
            fillPixelUnclipped(x, y, color, skipColor);
            return;
        }
    }

    ///<summary> Paints a pixel inside the clip rectangle, unless the color is
    /// transparent or the pixel already holds the color.</summary>
    void fillPixel(int x, int y, int color)
    {
        int offset = y * width + x;
        if ((y >= clipMinY) && (y <= clipMaxY) && (x >= clipMinX) && (x <= clipMaxX) &&
            (color != -16777216) && (pixels[offset] != color)) {
            replacePixel(x, y, color, pixels[offset]);
            return;
        }
    }

    ///<summary> Draw the glyph bitmaps of the text segments in [startText, endText).</summary>
    void drawTextItems(ArrayList texts, int startText, int endText,
        int text_x, int text_y, int defaultColor)
    {
        for(int i = startText; i < endText; ++i) {
            TextSegment segment = (TextSegment)texts.get(i);
            int color = segment.color;
            if (-1 == color) color = defaultColor;
            int origAlpha = (color >> 24) & 0xff;
            GlyphBitmap bitmap = segment.glyph;
            if ((-16777216 == color) || (null == bitmap)) continue;
            int xPos = (int)Math.round(segment.x + segment.dx) + bitmap.offsetX;
            // The y offset is negated, so the glyph y coordinates grow upwards while buffer rows
            // grow downwards.
            int yPos = -(int)Math.round(segment.y + segment.dy) - bitmap.offsetY;
            //format 5 stores 3 bytes per pixel
            int byteD = (5 == bitmap.format) ? 3 : 1;

            int value, paint;
            for(int y = 0; y < bitmap.rows; ++y) {
                // The pointer starts one sample before the row because the inner loop advances it
                // before reading.
                int bytePtr = y * bitmap.columns * byteD - byteD;
                for(int x = 0; x < bitmap.columns; ++x) {
                    int aPixelX = text_x + x + xPos;
                    int bPixelY = text_y + y + yPos;
                    bytePtr += byteD;
                    value = bitmap.data[bytePtr] & 0xff;
                    if (3 == byteD)
                        value = (value << 16) | ((bitmap.data[bytePtr + 1] & 0xff) << 8) |
                            (bitmap.data[bytePtr + 2] & 0xff);
                    if (0 == value) continue; //----- fast shortcut -----

                    // A single-byte 0xff, or a full 0xffffff coverage with an opaque color, is
                    // written directly without blending.
                    if ((0xff == value) || ((0xffffff == value) && (0 == origAlpha))) {
                        //full opaque
                        setPixel(aPixelX, bPixelY, color);
                        continue; //----- fast shortcut -----
                    }

                    switch (bitmap.format) {
                        case 4:
                            blendPixel(aPixelX, bPixelY, color, (value << 16) | (value << 8) | value);
                            break;
                        case 5:
                            blendPixel(aPixelX, bPixelY, color, value);
                            break;
                        default:
                            //quantize the coverage to 8 levels
                            value = (value + 1) / 32 * 32 - 1;
                            // A coverage of 0..30 quantizes to -1 and is clamped to 0. For
                            // example, 200 becomes 201 / 32 * 32 - 1 = 191.
                            if (value < 0) value = 0;
                            paint = paintPixel(color, aPixelX, bPixelY);
                            // The alpha byte is inverse opacity, so the result is 255 - opacity *
                            // coverage / 255. For example, with an opaque paint and coverage 191,
                            // (65025 - 255 * 191) / 255 = 64. Fully transparent results (255) are
                            // not written.
                            value = (65025 - (255 - ((paint >> 24) & 0xff)) * value) / 255;
                            if (value < 255)
                                setPixel(aPixelX, bPixelY, (value << 24) | (paint & 0xffffff));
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
    void drawImage(DrawBMP img, int x, int y, int width, int height, int transparency)
    {
        // A transparency of 255 or more would draw nothing. Images of matching size are copied
        // pixel for pixel; others are rescaled.
        if ((null != img) && (transparency < 255)) {
            if ((img.width == width) && (img.height == height))
                drawPixelsAlpha(img.pixels, img.width, x, y, transparency);
            else
                img.drawScaled(this, x, y, width, height, 1, 1.0);
        }
    }

    void drawPixels(int [] pixels, int w, int x, int y)
    {
        drawPixelsAlpha(pixels, w, x, y, 0);
    }

    void drawRotatedImage(DrawBMP img, double paintX, double paintY, double paintAngle)
    {
        if (null != img) img.copyRotated(this, paintX, paintY, paintAngle);
    }

    ///<summary> Copies the pixels of a w-wide bitmap to (x, y), clipped to the clip
    /// rectangle, with additional transparency.</summary>
    private void drawPixelsAlpha(int [] src, int w, int x, int y, int transparency)
    {
        if ((ChartUtils.lengthOf(src) >= w) && (w > 0)) {
            // Only whole rows are drawn; a trailing partial row in src is ignored. The clipped
            // ranges are in source coordinates.
            int h = src.length / w;
            int minX = Math.max(clipMinX - x, 0);
            int minY = Math.max(clipMinY - y, 0);
            int maxX = Math.min(w, clipMaxX - x + 1);
            int maxY = Math.min(h, clipMaxY - y + 1);
            for (int row = minY; row < maxY; row++) {
                int srcOffset = row * w;
                int dstOffset = (y + row) * width + x;
                for (int col = minX; col < maxX; col++) {
                    int pixel = src[srcOffset + col];
                    // The extra transparency combines with the pixel's own as 255 - (255 - a) *
                    // (255 - t) / 255. For example, an opaque pixel with t = 128 gets alpha 128.
                    if (transparency > 0)
                        pixel = pixel & 0xffffff | 255 - (255 - (pixel >> 24 & 0xff)) * (255 - transparency) / 255 << 24;
                    // An alpha of 0 is copied as is, 0xff is skipped, and anything in between is
                    // composited over the destination.
                    int alpha = pixel & ~0xffffff;
                    if (alpha != -16777216) {
                        if (alpha == 0)
                            pixels[dstOffset + col] = pixel;
                        else
                            pixels[dstOffset + col] = compositePixel(pixels[dstOffset + col], pixel, x + col, y + row);
                    }
                }
            }
            return;
        }
    }

    ///<summary> Draw the rotated image</summary>
    private void copyRotated(DrawBMP img, double paintX, double paintY, double paintAngle)
    {
        paintAngle = ChartUtils.mod(paintAngle, 360.0);
        // Angles within 0.1 degree of a right angle snap to exact pixel copies from this image
        // into img. The loop bounds keep every destination pixel inside img.
        if (Math.abs(paintAngle - 0) < 0.1) {
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int verticalPixelCounts = Math.max(0, -startY);
            int findVPC = Math.min(height, img.getHeight() - startY);
            int rowXCount = Math.max(0, -startX);
            int rowXLeft = Math.min(width, img.getWidth() - startX);
            for(int y = verticalPixelCounts; y < findVPC; ++y) {
                int posYDefault0 = y * width;
                for(int x = rowXCount; x < rowXLeft; ++x)
                    img.setPixel(startX + x, startY + y, pixels[posYDefault0 + x]);
            }
        } else if (Math.abs(paintAngle - 180) < 0.1) {
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int verticalPixelCounts = Math.max(0, startY - img.getHeight() + 1);
            int findVPC = Math.min(height, startY + 1);
            int rowXCount = Math.max(0, startX - img.getWidth() + 1);
            int rowXLeft = Math.min(width, startX + 1);
            for(int y = verticalPixelCounts; y < findVPC; ++y) {
                int posYDefault0 = y * width;
                for(int x = rowXCount; x < rowXLeft; ++x)
                    img.setPixel(startX - x, startY - y, pixels[posYDefault0 + x]);
            }
        } else if (Math.abs(paintAngle - 90) < 0.1) {
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int verticalPixelCounts = Math.max(0, -startX);
            int findVPC = Math.min(height, img.getWidth() - startX);
            int rowXCount = Math.max(0, startY - img.getHeight() + 1);
            int rowXLeft = Math.min(width, startY + 1);
            for(int y = verticalPixelCounts; y < findVPC; ++y) {
                int posYDefault0 = y * width;
                for(int x = rowXCount; x < rowXLeft; ++x)
                    img.setPixel(startX + y, startY - x, pixels[posYDefault0 + x]);
            }
        } else if (Math.abs(paintAngle - 270) < 0.1) {
            int startX = (int)ChartUtils.round(paintX);
            int startY = (int)ChartUtils.round(paintY);
            int verticalPixelCounts = Math.max(0, startX - img.getWidth() + 1);
            int findVPC = Math.min(height, startX + 1);
            int rowXCount = Math.max(0, -startY);
            int rowXLeft = Math.min(width, img.getHeight() - startY);
            for(int y = verticalPixelCounts; y < findVPC; ++y) {
                int posYDefault0 = y * width;
                for(int x = rowXCount; x < rowXLeft; ++x)
                    img.setPixel(startX - y, startY + x, pixels[posYDefault0 + x]);
            }
        } else {

            double angle = Math.toRadians(paintAngle);
            double cangle = Math.cos(angle);
            double sangle = Math.sin(angle);
            double topX = paintX;
            double topY = paintY;

            // This finds the top-left corner of the rotated bounding box from the quadrant the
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

            // Each destination pixel is mapped back into this image, taken relative to (paintX,
            // paintY), and sampled there.
            double ma = cangle, mb = -sangle, mc = -paintX * cangle + paintY * sangle;
            double md = sangle, me = cangle, mf = -paintX * sangle - paintY * cangle;

            int startX = (int)ChartUtils.round(topX);
            int startY = (int)ChartUtils.round(topY);

            int findWidth = Math.min(startX + (int)Math.ceil(Math.abs(width * cangle) + Math.abs(height * sangle)), img.getWidth() - 1);
            int findHeight = Math.min(startY + (int)Math.ceil(Math.abs(height * cangle) + Math.abs(width * sangle)), img.getHeight() - 1);

            for(int y = startY; y <= findHeight; ++y) {
                for(int x = startX; x <= findWidth; ++x) {
                    //we use the transform to do a reverse paint - from image to destination
                    //this avoid holes
                    double srcX = ma * x + mb * y + mc;
                    double srcY = md * x + me * y + mf;
                    img.setPixel(x, y, sampleFiltered(srcX, srcY, 1, 1.0, 1.0));
                }
            }
        }
    }

    ///<summary> Draws using an inverse affine matrix that maps destination pixels to
    /// source pixels.</summary>
    private void drawAffineTransform(double ma, double mb, double tx,
        double tc, double md, double ty, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new RAffineTransform(ma, mb, tx, tc, md, ty), newX, newWidth, paintAngle);
    }

    ///<summary> Draws the image transformed by the given affine matrix.</summary>
    void drawAffine(double m00, double m01, double m02, double m10, double m11,
        double m12, int newX, int newWidth, double paintAngle)
    {
        double a, b, c, d, e, f;
        // Linear terms are rounded to 6 decimals and translations to 3, so nearly exact matrices
        // such as 0.9999999 still take the shortcuts below.
        double i00 = ChartUtils.roundTo(m00, 6);
        double i01 = ChartUtils.roundTo(m01, 6);
        double i02 = ChartUtils.roundTo(m02, 3);
        double i10 = ChartUtils.roundTo(m10, 6);
        double i11 = ChartUtils.roundTo(m11, 6);
        double i12 = ChartUtils.roundTo(m12, 3);

        if ((0 == i01) && (0 == i10)) {
            if ((1 == i00) && (1 == i11)) {
                shiftPixels(-i02, i12, newX, newWidth, paintAngle);
                return;
            }
            if ((-1 == i00) && (-1 == i11)) {
                // For x' = -x + m02, the fixed point is x = m02 / 2, which is why half the
                // translation serves as the rotation center.
                rotate(180.0, newX, m02 / 2.0, m12 / 2.0, newWidth, paintAngle);
                return;
            }
            // The flips use the unrounded translation and match only when it is exactly the last
            // column or row.
            if ((-1 == i00) && (1 == i11) && (m02 == (double)(width - 1)) && (0 == m12)) {
                flipHorizontal();
                return;
            }
            if ((1 == i00) && (-1 == i11) && (0 == m02) && (m12 == (double)(height - 1))) {
                flipVertical();
                return;
            }
        }

        if ((0 == i00) && (0 == i11)) {
            if ((1 == i01) && (-1 == i10)) {
                // Solving x = y + m02 and y = -x + m12 gives the fixed point ((m12 + m02) / 2,
                // (m12 - m02) / 2). The 270 case is solved the same way.
                rotate(90.0, newX, (m12 + m02) / 2.0, (m12 - m02) / 2.0, newWidth, paintAngle);
                return;
            }
            if ((-1 == i01) && (1 == i10)) {
                rotate(270.0, newX, (m02 - m12) / 2.0, (m02 + m12) / 2.0, newWidth, paintAngle);
                return;
            }
        }

        // A zero determinant cannot be inverted. For example, x' = 2x + 4 inverts to a = 0.5 and c
        // = (0 - 4 * 2) / 4 = -2, that is x = 0.5x' - 2.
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
        drawAffineTransform(a, b, c, d, e, f, newX, newWidth, paintAngle);
    }

    ///<summary> Draws a sphere warped image.</summary>
    void drawSphere(int sphereXRadius, int sphereYRadius, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new SphereTransform(sphereXRadius, sphereYRadius, width, height), newX, newWidth, paintAngle);
    }

    ///<summary> Draws a cylinder warped image.</summary>
    void drawHCylinder(int xwidth, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new HCylinderTransform(xwidth, height), newX, newWidth,
            paintAngle);
    }

    ///<summary> Draws a cylinder warped image.</summary>
    void drawVCylinder(int xwidth, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new VCylinderTransform(xwidth, width), newX, newWidth, paintAngle);
    }

    ///<summary> Draws a vertical triangular warped image.</summary>
    void drawVTriangle(int xwidth, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new VTriangleTransform(xwidth, width, height), newX, newWidth, paintAngle);
    }

    ///<summary> Draws a horizontal triangular warped image.</summary>
    void drawHTriangle(int xwidth, int newX, int newWidth, double paintAngle)
    {
        fillTransformed(new HTriangleTransform(xwidth, width, height), newX, newWidth, paintAngle);
    }
}

package RalriTia;
import java.util.HashMap;

//Internal ARGB bitmap used for drawing
class DrawBMP
{
    private MetaDraw metaDraw;
    private DrawBMP parentBmp;
    private boolean modified;
    AAShape currentShape;

    //a counter used to generate temporary IDs for brushes
    private int brushCounter = 0;
    HashMap brushMap = new HashMap<>();

    //end points and width of the last line drawn, used for joining lines
    private double lastX2;
    private double lastY2;
    private double lastX1;
    private double lastY1;
    private int lastLineWidth;

    //width, height, colors, etc
    int width;
    int height;
    int[] pixels; //pixels (ARGB)

    //radii of the rounded corners
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomRightRadius;
    private int bottomLeftRadius;

    //clip rectangle (inclusive)
    private int cx1;
    private int cy1;
    private int cx2;
    private int cy2;

    private boolean hasTransparency;
    private int antiAliasMode;
    private boolean antiAlias;

    private abstract static class Filter
    {
        Filter() {}

        //weight of the filter at the given distance
        abstract double weight(double distance);

        //half width of the filter support
        abstract double radius();
    }

    //draws the cross section of a thick line at one point along the line
    private static class LineStroke
    {
        private int before;
        private int after;
        private boolean steep;

        /**
         * before + after + 1 is the line width. before is the count of pixels on the negative side
         * of the center along the minor axis.
         */
        LineStroke(int before, int after, boolean steep)
        {
            this.before = before;
            this.after = after;
            this.steep = steep;
        }

        void draw(DrawBMP bmp, int major, int minor, int color)
        {
            // The color is resolved once at the center pixel and reused for the whole cross
            // section.
            int c;
            if (steep)
                c = bmp.paintPixel(color, minor, major);
            else
                c = bmp.paintPixel(color, major, minor);
            for (int offset = -before; offset <= after; offset++)
            {
                if (steep)
                    bmp.drawPixel(minor + offset, major, c);
                else
                    bmp.drawPixel(major, minor + offset, c);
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
        if ((x < cx1) || (x > cx2) || (y < cy1) || (y > cy2) || (alpha == 0))
            return;
        int c = paintPixel(color, x, y);
        // 0xff000000 (-16777216) is the fully transparent value, so a color that paints as
        // transparent leaves the pixel unchanged.
        if (c == -16777216) // transparent
            return;
        int i = (y * width) + x;
        {
            int d = pixels[i];
            // A pixel whose top nine bits are all set is passed to freeNode before it is
            // overwritten.
            if ((d & 0xff800000) == 0xff800000)
            {
                freeNode(d);
            }
            pixels[i] = blendAlpha(d, c, alpha);
        }
    }

    private static int defaultAntiAliasMode()
    {
        return DrawArea.getDefaultAntiAliasMode();
    }

    //mode 2 means the default mode is used
    private int effectiveAntiAliasMode()
    {
        return Chart.resolveAntiAliasMode(antiAliasMode != 2 ? antiAliasMode : defaultAntiAliasMode());
    }

    //sample the image at (x,y) using the given filter scaled by (scaleX, scaleY)
    int sample(double x, double y, int filterType, double scaleX, double scaleY)
    {
        Filter filter = getFilter(filterType);
        // The footprint is the filter radius scaled per axis. For example, radius 2 with scaleX
        // 1.5 reaches 3 pixels either side of x.
        double rx = filter.radius() * scaleX;
        int left = (int)Math.ceil(x - rx);
        // A footprint entirely left, right, above or below the image samples nothing but
        // transparent pixels.
        if (left >= width)
            return -16777216;
        int right = (int)Math.floor(x + rx);
        if (right < 0)
            return -16777216;
        double ry = filter.radius() * scaleY;
        int top = (int)Math.ceil(y - ry);
        if (top >= height)
            return -16777216;
        int bottom = (int)Math.floor(y + ry);
        if (bottom < 0)
            return -16777216;

        // The uniform shortcut is only tried when the whole footprint lies in the image, so it
        // never reads outside the pixel array.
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
                int pixel = !inside && (!MathUtil.inRange(0, row, height - 1) || !MathUtil.inRange(0, col, width - 1))
                    ? -16777216 : pixels[row * width + col];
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

        // When every weighted pixel is fully transparent, colorWeightSum is 0 and these are NaN.
        // Alpha is then 255, so the return below is taken and they are never used.
        double red = redSum / colorWeightSum;
        double green = greenSum / colorWeightSum;
        double blue = blueSum / colorWeightSum;
        double alpha = alphaSum / weightSum;
        // An alpha that would reach 255 always comes back as the single transparent value
        // 0xff000000, with the rgb bits dropped.
        if (alpha >= 254.5)
            return -16777216;
        return toByte(alpha) << 24 | toByte(red) << 16 | toByte(green) << 8 | toByte(blue);
    }

    //draw a horizontal line from (x1,y) to (x2,y)
    private void drawHLine(int x1, int x2, int y, int color)
    {
        if (y >= cy1 && y <= cy2 && color != -16777216)
        {
            if (x1 > x2)
            {
                int t = x1;
                x1 = x2;
                x2 = t;
            }
            // The span is clipped to the inclusive clip rectangle. A span wholly outside it draws
            // nothing.
            int start = Math.max(x1, cx1);
            int end = Math.min(x2, cx2);
            if (start > end)
                return;
            // The alpha byte holds transparency, 0 being opaque. Only alpha 0 may overwrite pixels
            // without blending.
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
            // Translucent colors are blended per pixel, and blendColor gets the position of each
            // one.
            int pos = y * width + start;
            while (start <= end)
            {
                pixels[pos] = blendColor(pixels[pos], color, start, y);
                start++;
                pos++;
            }
        }
    }

    //draw a vertical line from (x,y1) to (x,y2)
    private void drawVLine(int y1, int y2, int x, int color)
    {
        if (x >= cx1 && x <= cx2 && color != -16777216)
        {
            if (y1 > y2)
            {
                int t = y1;
                y1 = y2;
                y2 = t;
            }
            int start = Math.max(y1, cy1);
            int end = Math.min(y2, cy2);
            if (start > end)
                return;
            int pos = start * width + x;
            while (start <= end)
            {
                pixels[pos] = blendColor(pixels[pos], color, x, start);
                start++;
                pos += width;
            }
        }
    }

    //forget the last line so that the next line is not joined to it
    void resetLastLine()
    {
        // A value no real coordinate equals, so the next drawLine never joins to the last line.
        lastX2 = 1.7E308;
    }

    void setLastLine(double x1, double y1, double x2, double y2, int lineWidth)
    {
        // In aliased mode coordinates are stored rounded, matching the rounding drawLine applies
        // before its join test.
        if (!antiAlias)
        {
            lastX1 = (int)MathUtil.round(x1);
            lastY1 = (int)MathUtil.round(y1);
            lastX2 = (int)MathUtil.round(x2);
            lastY2 = (int)MathUtil.round(y2);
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
    void drawLine(double x1, double y1, double x2, double y2, int color, int lineWidth)
    {
        if (color != -16777216 && lineWidth > 0)
        {
            drawLineSegment(x1, y1, x2, y2, color, lineWidth);
            if (!antiAlias)
            {
                x1 = (int)MathUtil.round(x1);
                y1 = (int)MathUtil.round(y1);
                x2 = (int)MathUtil.round(x2);
                y2 = (int)MathUtil.round(y2);
            }
            // A join is drawn only when this line starts exactly where the last one ended, with
            // the same width, and the width is more than 1.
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
        double dx1 = lastX2 - lastX1;
        double dy1 = lastY2 - lastY1;
        // A zero-length segment counts as horizontal. Each direction is then snapped to horizontal
        // or vertical.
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

        // The sign of the cross product tells which side the outer corner is on. It picks the
        // larger or smaller half of the width, matching the before/after split of the stroke:
        // width 4 gives 2 or 1.
        double size = dx1 * dy2 - dy1 * dx2 > 0.0 ? lineWidth / 2 : (lineWidth - 1) / 2;
        if (size == 0.0)
            return;
        // Steps point toward the outer corner. For a line going right and then one going down,
        // stepX is +1 and stepY is -1.
        int stepX = MathUtil.sign(dx1 - dx2);
        int stepY = MathUtil.sign(dy1 - dy2);
        // The alpha byte a becomes 16*sqrt(a). Both 0 and 255 map to themselves, while 64 becomes
        // 128, so partly transparent colors get more transparent at the corner edge.
        int edgeColor = (int)(16.0 * Math.sqrt(color >> 24 & 0xff)) << 24 | color & 0xffffff;
        int cornerX = (int)MathUtil.round(lastX2);
        int cornerY = (int)MathUtil.round(lastY2);
        // The fractional part of the real corner along the step directions lengthens each row of
        // the fill.
        double offset = (lastX2 - cornerX) * stepX + (lastY2 - cornerY) * stepY;
        for (int row = 0; row <= size; row++)
        {
            int py = cornerY + row * stepY;
            double extent = size - row + offset;
            if (!(extent < 0.0))
            {
                int c = edgeColor;
                // Row 0 and the first pixel of every row use edgeColor. The rest use color.
                int fillColor = row == 0 ? edgeColor : color;
                int count = (int)Math.floor(extent);
                for (int col = 0; col <= count; col++)
                {
                    drawPixel(cornerX + col * stepX, py, c);
                    c = fillColor;
                }
                // The leftover fraction covers one more pixel partially. With size 2 and offset
                // 0.3, row 0 fills columns 0 to 2 and covers column 3 by 0.3.
                drawPartialPixel(cornerX + (count + 1) * stepX, py, c, extent - count);
            }
        }
    }

    void drawLineSegment(double x1, double y1, double x2, double y2, int color, int lineWidth)
    {
        if (color != -16777216 && lineWidth > 0)
        {
            // The width is capped at the larger image side, since a wider stroke adds nothing.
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
            // An integer 45 degree diagonal (then y2 is an integer too) goes through the Bresenham
            // path even in anti-aliased mode. Every other line in that mode is anti-aliased.
            if (antiAlias && (Math.abs(x1 - x2) != Math.abs(y1 - y2) || x1 != Math.floor(x1) || x2 != Math.floor(x2)
                    || y1 != Math.floor(y1)))
                drawAALine(x1, y1, x2, y2, color, w);
            else
                drawBresenhamLine(toInt(MathUtil.round(x1)), toInt(MathUtil.round(y1)), toInt(MathUtil.round(x2)),
                    toInt(MathUtil.round(y2)), color, w);
        }
    }

    private void drawThinLine(double x1, double y1, double x2, double y2, int color)
    {
        drawLineSegment(x1, y1, x2, y2, color, 1);
    }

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
        int yStep = y2 > y1 ? 1 : -1;
        int origX = x1;
        int origY = y1;
        // Limits are swapped with the axes for steep lines.
        int maxX = steep ? height - 1 : width - 1;
        int maxY = steep ? width - 1 : height - 1;

        //clip the line to the image
        if (y2 < 0)
        {
            // Clipping moves the end point first, then the start point, along the line. A crossing
            // outside 0 to max is not applied, and the range test below then drops the line.
            int t = x1 + (int)MathUtil.round((double)(y1 * dx) / dy);
            if (MathUtil.inRange(0, t, maxX))
            {
                x2 = t;
                y2 = 0;
            }
        }
        if (y2 > maxY)
        {
            int t = x1 + (int)MathUtil.round((double)((maxY - y1) * dx) / dy);
            if (MathUtil.inRange(0, t, maxX))
            {
                x2 = t;
                y2 = maxY;
            }
        }
        if (x2 > maxX)
        {
            int t = y1 + (int)MathUtil.round((double)((maxX - x1) * dy * yStep) / dx);
            if (MathUtil.inRange(0, t, maxY))
            {
                x2 = maxX;
                y2 = t;
            }
        }
        if (y1 < 0)
        {
            int t = x1 - (int)MathUtil.round((double)(y1 * dx * yStep) / dy);
            if (MathUtil.inRange(0, t, maxX))
            {
                x1 = t;
                y1 = 0;
            }
        }
        if (y1 > maxY)
        {
            int t = x1 + (int)MathUtil.round((double)((y1 - maxY) * dx) / dy);
            if (MathUtil.inRange(0, t, maxX))
            {
                x1 = t;
                y1 = maxY;
            }
        }
        if (x1 < 0)
        {
            int t = y1 - (int)MathUtil.round((double)(x1 * dy * yStep) / dx);
            if (MathUtil.inRange(0, t, maxY))
            {
                x1 = 0;
                y1 = t;
            }
        }

        if (MathUtil.inRange(0, x1, maxX) && MathUtil.inRange(0, x2, maxX) && MathUtil.inRange(0, y1, maxY)
                && MathUtil.inRange(0, y2, maxY))
        {
            // The extra pixel of an even width goes before the center: width 4 gives before 2 and
            // after 1. The swap keeps it on the same side whatever the direction or steepness.
            int after = (lineWidth - 1) / 2;
            int before = lineWidth - 1 - after;
            if (steep ^ reversed)
            {
                int t = after;
                after = before;
                before = t;
            }
            LineStroke stroke = new LineStroke(before, after, steep);
            int incStraight = 2 * dy;
            int incDiagonal = 2 * (dy - dx);
            if (!reversed)
            {
                // The error term is started from the unclipped start point, so a clipped line sets
                // the same pixels as the unclipped one. Without clipping it is 2*dy - dx. For dx 5
                // and dy 2 that is -1.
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
            // The error is computed for x2, the original start, with the same formula as the
            // forward case.
            stroke.draw(this, x2, y2, color);
            while (x1 < x2)
            {
                x2--;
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
            if (MathUtil.inRangeDouble(0.0, t, maxX))
            {
                x2 = t;
                y2 = 0.0;
            }
        }
        if (y2 > maxY)
        {
            double t = x1 + (maxY - y1) * dx / dy;
            if (MathUtil.inRangeDouble(0.0, t, maxX))
            {
                x2 = t;
                y2 = maxY;
            }
        }
        if (x2 > maxX)
        {
            double t = y1 + (maxX - x1) * dy * yStep / dx;
            if (MathUtil.inRangeDouble(0.0, t, maxY))
            {
                x2 = maxX;
                y2 = t;
            }
        }
        if (y1 < 0.0)
        {
            double t = x1 - y1 * dx * yStep / dy;
            if (MathUtil.inRangeDouble(0.0, t, maxX))
            {
                x1 = t;
                y1 = 0.0;
            }
        }
        if (y1 > maxY)
        {
            double t = x1 + (y1 - maxY) * dx / dy;
            if (MathUtil.inRangeDouble(0.0, t, maxX))
            {
                x1 = t;
                y1 = maxY;
            }
        }
        if (x1 < 0.0)
        {
            double t = y1 - x1 * dy * yStep / dx;
            if (MathUtil.inRangeDouble(0.0, t, maxY))
            {
                x1 = 0.0;
                y1 = t;
            }
        }

        if (MathUtil.inRangeDouble(0.0, x1, maxX) && MathUtil.inRangeDouble(0.0, x2, maxX)
                && MathUtil.inRangeDouble(0.0, y1, maxY) && MathUtil.inRangeDouble(0.0, y2, maxY))
        {
            // A zero-length line is treated as horizontal, which keeps distScale finite.
            if (0.0 == dx && 0.0 == dy)
                dx = 1.0;
            double incStraight = 2.0 * dy;
            double incDiagonal = 2.0 * (dy - dx);
            //converts the error term into the distance from the line
            double distScale = 1.0 / (2.0 * Math.sqrt(dx * dx + dy * dy));
            // Together with distScale, this turns the error term into the signed distance of the
            // pixel center from the real line.
            double distOffset = dx - 2.0 * dy;
            int after = (lineWidth - 1) / 2;
            int before = lineWidth - 1 - after;
            if (steep ^ reversed)
            {
                int t = after;
                after = before;
                before = t;
            }
            // The last argument is how much that distance changes for one pixel along the minor
            // axis. For dx 4 and dy 3, distScale is 0.1 and the value is 0.8.
            AALineStroke stroke = new AALineStroke(before, after, steep, yStep * 2.0 * dx * distScale);
            int px1 = (int)MathUtil.round(x1);
            int py1 = (int)MathUtil.round(y1);
            int px2 = (int)MathUtil.round(x2);
            int py2 = (int)MathUtil.round(y2);
            if (!reversed)
            {
                // The error term uses the fractional end points, so the distance is measured from
                // the real line rather than the rounded one.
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
                    // The end flag is true only for the first and last pixel drawn.
                    stroke.draw(this, px1, py1, color, (err + distOffset) * distScale, px1 == px2);
                }
                return;
            }
            // Both the start and end values come from the real start x1, y1.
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
    void drawRect(double x1, double y1, double x2, double y2, int topLeft, int topRight, int bottomRight,
        int bottomLeft, int leftColor, int topColor, int rightColor, int bottomColor, int fillColor)
    {
        int left = (int)MathUtil.round(x1);
        int top = (int)MathUtil.round(y1);
        int right = (int)MathUtil.round(x2);
        int bottom = (int)MathUtil.round(y2);
        // Negative radii count as 0, so all four at or below 0 give a plain rectangle.
        int tl = Math.max(topLeft, 0);
        int tr = Math.max(topRight, 0);
        int br = Math.max(bottomRight, 0);
        int bl = Math.max(bottomLeft, 0);
        if (tl == 0 && tr == 0 && br == 0 && bl == 0)
        {
            //plain rectangle
            if (top + 1 < bottom)
                drawVLine(bottom - 1, top + 1, left, leftColor);
            // The edges leave the corner pixels out of the vertical lines, so no corner is painted
            // twice. That matters for translucent colors.
            drawHLine(left, right, top, topColor);
            // A one-column rectangle with equal left and right colors does not repaint the same
            // column. The bottom edge follows the same rule for a single row.
            if (top + 1 < bottom && (left != right || leftColor != rightColor))
                drawVLine(top + 1, bottom - 1, right, rightColor);
            if (top != bottom || topColor != bottomColor)
                drawHLine(right, left, bottom, bottomColor);
            if (fillColor != -16777216)
            {
                int fillLeft = left + 1;
                int fillRight = right - 1;
                // Fill rows are clamped to the image. drawHLine clips the columns.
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
        // brushCounter is restored after rendering, so any advance made while building this shape
        // is undone.
        int savedCounter = brushCounter;
        shape.addLine(left, bottom - bl, left, top + tl, leftColor, true);
        if (tl > 0)
        {
            arcColor = topColor == leftColor ? leftColor
                : linearGradientColor(0xfffe0000 | brushCounter, 0, top, 0, top + tl, topColor, leftColor, false);
            shape.addArc(left + tl, top + tl, tl, tl, -tl, 0.0, 0.0, tl, arcColor);
        }
        shape.addLine(left + tl, top, right - tr, top, topColor, true);
        if (tr > 0)
        {
            // With equal radii and equal left and right colors, the top-left arc color is reused.
            // If tl is 0, tr is 0 too, so arcColor is always set before use. The bottom-left arc
            // follows the same rule.
            if (tl != tr || leftColor != rightColor)
            {
                arcColor = topColor == rightColor ? topColor
                    : linearGradientColor(0xfffe0000 | brushCounter, 0, top, 0, top + tr, topColor, rightColor, false);
            }
            shape.addArc(right - tr, top + tr, tr, tr, 0.0, tr, tr, 0.0, arcColor);
        }
        shape.addLine(right, top + tr, right, bottom - br, rightColor, true);
        if (br > 0)
        {
            arcColor = rightColor == bottomColor ? rightColor
                : linearGradientColor(0xfffe0000 | brushCounter, 0, bottom, 0, bottom - br, bottomColor, rightColor,
                    false);
            shape.addArc(right - br, bottom - br, br, br, br, 0.0, 0.0, -br, arcColor);
        }
        shape.addLine(right - br, bottom, left + bl, bottom, bottomColor, true);
        if (bl > 0)
        {
            if (br != bl || leftColor != rightColor)
            {
                arcColor = leftColor == bottomColor ? leftColor
                    : linearGradientColor(0xfffe0000 | brushCounter, 0, bottom, 0, bottom - bl, bottomColor,
                        leftColor, false);
            }
            shape.addArc(left + bl, bottom - bl, bl, bl, 0.0, -bl, -bl, 0.0, arcColor);
        }
        shape.render(this, fillColor, true, false);
        brushCounter = savedCounter;
    }

    //round the corners of the image by painting the area outside the corners with the given color
    void setRoundedCorners(int topLeft, int topRight, int bottomRight, int bottomLeft, int color)
    {
        // The image becomes transparent when the corner color is fully transparent (0xff000000) or
        // has alpha 1 to 254.
        hasTransparency = hasTransparency || color == -16777216 || MathUtil.inRange(1, color >> 24 & 0xff, 254);
        topLeftRadius = topLeft;
        topRightRadius = topRight;
        bottomRightRadius = bottomRight;
        bottomLeftRadius = bottomLeft;
        int[] radii = {topLeft, topRight, bottomRight, bottomLeft};
        //corner positions as on a numeric keypad
        int[] corners = {7, 9, 3, 1};
        // A mask is built once per distinct radius and shared by all corners with that radius.
        // applyCornerMask mirrors it into place.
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
                if (mask == null)
                {
                    mask = new DrawBMP(metaDraw, null);
                    // Mask pixels hold coverage from 0 to 128, which applyCornerMask reads.
                    mask.init(r, r, 128);
                    mask.setAntiAlias(antiAlias, antiAliasMode);
                    AAShape shape = new AAShape();
                    shape.addArc(r, r, r, r, -r, 0.0, 0.0, r, 0);
                    shape.addLine(r, 0.0, r, r, 0, true);
                    shape.addLine(r, r, 0.0, r, 0, true);
                    shape.render(mask, 0, false, false);
                }
                // Each radius must not exceed the image width or height, or the mirrored rows and
                // columns fall outside the pixel array.
                applyCornerMask(mask.pixels, mask.width, mask.height, color, corners[i]);
                masks[i] = mask;
            }
        }
    }

    //paint the color onto a corner of the image using the coverage values (0 - 128) of the mask
    private void applyCornerMask(int[] mask, int maskWidth, int maskHeight, int color, int corner)
    {
        for (int row = 0; row < maskHeight; row++)
        {
            // Corners 1 and 3 are the bottom ones, so their rows are mirrored. Corners 9 and 3 are
            // the right ones, so their columns are mirrored.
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
                    // Full coverage (128) replaces the pixel. Lower coverage blends on a 0 to 128
                    // scale.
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
                        // For old alpha 0, new alpha 255 and coverage 64, this is 255*64 >> 7 =
                        // 127.
                        int alpha = oldAlpha * (128 - coverage) + newAlpha * coverage >> 7;
                        //a fully transparent color does not change the rgb values
                        if (newAlpha != 255)
                        {
                            // A fully transparent corner color (alpha 255) is skipped here and the
                            // old rgb is kept.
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
}

package RalriTia;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Pixels are 0xAARRGGBB ints whose alpha byte is transparency: 0 is opaque and 0xff is fully
 * transparent. 0xff000000 is the transparent colour that the drawing calls skip.
 */
class DrawBMP {
    private MetaDraw metaDraw;
    private DrawBMP parent;

    //
    // Drawing attributes
    //
    private boolean antialiased;
    AAShape aaShape; // shared aaShape

    //
    // Pen and Brush pool
    //
    private ColorBrush[] brushes = new ColorBrush[1000];
    private int brushCount = 0;

    //
    // Resource cache
    //
    HashMap cache = new HashMap<>();

    private double offsetY;
    private int dirtyX = 0, dirtyY = 0;

    //
    // Canvas size and pixels
    //
    int width;
    int height;
    int[] pixels;

    private int cornerTopLeft, cornerTopRight;
    private int bottomRightRadius, bottomLeftRadius;

    /**
     * clipMaxX and clipMaxY are inclusive: spans stop at clipMaxX + 1, and row loops run through
     * clipMaxY.
     */
    private int clipMinX, clipMinY, clipMaxX, clipMaxY;

    private int borderColor;
    private boolean forceTrueColor;

    private boolean antiAlias2;

    //
    // Generates a shadow
    //
    void drawShadow(int x0, int dx, int dy, int intensity, int wa0) {
        // The mask gets a margin of 2 * intensity, and the shape's alpha is placed at (intensity,
        // intensity). For example, a 100x50 bitmap with intensity 4 gives a 108x58 mask with the
        // shape at (4, 4). The 0xff fill is transparent.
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
            // The whole padded mask is blurred when borderColor is 0xff000000 or when two
            // neighbouring radii plus the margin overrun a side. Otherwise the corner boxes and
            // the straight edges are handled separately.
            if (borderColor == 0xff000000 || cornerTopLeft + cornerTopRight + offset > h ||
                cornerTopRight + bottomRightRadius + offset > w ||
                bottomRightRadius + bottomLeftRadius + offset > h ||
                bottomLeftRadius + cornerTopLeft + offset > w) {
                blurRect(canvas, cw, 0, 0, cw, ch, filter);
            } else {
                // For rounded rectangles, only the corners are blurred; equal corners are copied.
                blurRect(canvas, cw, 0, 0, cornerTopLeft + offset, cornerTopLeft + offset, filter);
                if (cornerTopLeft == cornerTopRight) {
                    copyRegion(canvas, cw, 0, 0, cornerTopLeft + offset, cornerTopLeft + offset,
                        w + offset - 1, 0, -1, 1);
                } else {
                    blurRect(canvas, cw, w - cornerTopRight, 0, w + offset, cornerTopRight + offset,
                        filter);
                }
                if (bottomRightRadius == cornerTopLeft) {
                    copyRegion(canvas, cw, 0, 0, cornerTopLeft + offset, cornerTopLeft + offset,
                        w + offset - 1, h + offset - 1, -1, -1);
                } else if (bottomRightRadius == cornerTopRight) {
                    copyRegion(canvas, cw, w - cornerTopRight, 0, w + offset,
                        cornerTopRight + offset, w - cornerTopRight, h + offset - 1, 1, -1);
                } else {
                    blurRect(canvas, cw, w - bottomRightRadius, h - bottomRightRadius, w + offset,
                        h + offset, filter);
                }
                if (bottomLeftRadius == cornerTopLeft) {
                    copyRegion(canvas, cw, 0, 0, cornerTopLeft + offset, cornerTopLeft + offset, 0,
                        h + offset - 1, 1, -1);
                } else if (bottomLeftRadius == cornerTopRight) {
                    copyRegion(canvas, cw, w - cornerTopRight, 0, w + offset, cornerTopRight + offset,
                        cornerTopRight + offset - 1, h + offset - 1, -1, -1);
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
                byte[] tabup = new byte[filter.length];
                int tn = filter[filter.length - 1];
                for (int i = 0; i < filter.length; ++i) {
                    tabup[i] = (byte)(filter[i] * 255 / tn);
                }
                // Top edge: row offset-1-k puts smaller ramp values nearer the shape and larger
                // ones toward row 0. The next three loops ramp the same way toward the right,
                // bottom and left borders.
                for (int x0a = cornerTopLeft + offset; x0a < w - cornerTopRight; ++x0a) {
                    for (int k = 0; k < offset; ++k) {
                        canvas[(offset - 1 - k) * cw + x0a] = tabup[k];
                    }
                }
                for (int y = cornerTopRight + offset; y < h - bottomRightRadius; ++y) {
                    int yoffs = y * cw + w;
                    for (int k = 0; k < offset; ++k) {
                        canvas[yoffs + k] = tabup[k];
                    }
                }
                for (int x0a = bottomLeftRadius + offset; x0a < w - bottomRightRadius; ++x0a) {
                    for (int k = 0; k < offset; ++k) {
                        canvas[(h + k) * cw + x0a] = tabup[k];
                    }
                }
                for (int y = cornerTopLeft + offset; y < h - bottomLeftRadius; ++y) {
                    int yoffs = y * cw + offset - 1;
                    for (int k = 0; k < offset; ++k) {
                        canvas[yoffs - k] = tabup[k];
                    }
                }
            }
        }

        // The bitmap grows only as far as the blur reaches past the offset shadow. For example,
        // intensity 4 and dx 6 give padLeft 0 and 10 extra columns on the right.
        int padLeft = Math.max(0, intensity - dx);
        int padTop = Math.max(0, intensity - dy);
        resizeInternal(w + padLeft + Math.max(0, intensity + dx),
            h + padTop + Math.max(0, intensity + dy), 0xff000000);
        shiftPixels((double) -padLeft, (double) padTop, 0xff000000, 1, 1.0);
        blendWithMask(canvas, cw, intensity - dx - padLeft, intensity - dy - padTop, x0, wa0,
            -padLeft, -padTop);
    }

    private void blurRect(byte[] canvas, int cw, int x1, int y1, int x2, int y2, int[] filter) {
        // Separable blur: rows first, then columns. Each pass works on a copy padded with
        // filterRadius repeats of its end values, so the box's border values stand in for pixels
        // beyond it. A box with no area, or a kernel of fewer than 3 weights, is left untouched.
        if (ChartUtils.length(filter) < 3 || cw == 0 || x1 >= x2 || y1 >= y2) return;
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
                // convolvePixel reads filter.length bytes starting at xb, so output x is centred
                // on the padded copy of input x.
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

    private byte convolvePixel(byte[] canvas, int x, int[] filter) {
        int p = 0, fd = 0;
        for (int k = filter.length - 1; k >= 0; --k) {
            int fk = filter[k];
            p += (canvas[x + k] & 0xff) * fk;
            fd += fk;
        }
        // The result is normalised by the weight sum, which for kernels from gaussianKernel is at
        // least the centre weight 10000.
        return (byte)(p / fd);
    }

    private int[] gaussianKernel(int intensity) {
        // Sigma is intensity / 2, and weights are scaled by 10000. Intensity 0 gives the single
        // weight 10000.
        double a0 = intensity / 2.0;
        double a;
        if (a0 == 0.0)
            a = -1.0;
        else
            a = -1.0 / (2.0 * a0 * a0);
        int[] result = new int[intensity * 2 + 1];

        for (int i = -intensity; i <= intensity; ++i) {
            result[i + intensity] = (int)ChartUtils.roundValue(10000.0 * Math.exp(i * i * a));
        }
        return result;
    }

    private void copyRegion(byte[] canvas, int cw, int sx1, int sy1, int sx2, int sy2, int dx,
        int dy, int d1, int d2) {
        int yso, xdo;
        for (int ys = sy1; ys < sy2; ++ys) {
            yso = ys * cw;
            xdo = dy * cw + dx;
            for (int xs = sx1; xs < sx2; ++xs) {
                canvas[xdo] = canvas[yso + xs];
                xdo += d1;
            }
            dy += d2;
        }
    }

    /**
     * The mask must be at least tx + width wide and ty + height tall.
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

    private void blendWithMask(byte[] canvas, int cw, int dx, int dy, int x, int wa, int x0,
        int y0) {
        // Side effect: forceTrueColor is set when wa is fully or partly transparent.
        forceTrueColor = (wa == 0xff000000) || ChartUtils.inRange(1, (wa >> 24) & 0xff, 254);
        int alpha, offs, od2;
        boolean aint;
        for (int y = 0; y < height; ++y) {
            offs = y * width;
            od2 = (y + dy) * cw;
            // The row check is done once per row, and the column check is done per pixel below.
            aint = ChartUtils.inRange(0, od2, canvas.length - cw);
            int mv;
            for (int xo = 0; xo < width; ++xo) {
                alpha = pixels[offs + xo];
                if (((alpha >> 24) & 0xff) != 0) {
                    int xs = xo + x0;
                    int ys = y + y0;
                    mv = paintPixel(wa, xs, ys);
                    if (aint) {
                        int xi = xo + dx;
                        if (ChartUtils.inRange(0, xi, cw - 1)) {
                            int mi = canvas[od2 + xi] & 0xff;
                            if (mi != 0xff) {
                                if (mi == 0)
                                    mv = blendPixel3(mv, x, xs, ys);
                                else {
                                    mi = combineAlpha(mi, paintPixel(x, x0, y0));
                                    mv = blendPixel3(mv, mi, xs, ys);
                                }
                            }
                        }
                    }
                    pixels[offs + xo] = blendPixel3(mv, alpha, xs, ys);
                }
            }
        }
    }

    private int combineAlpha(int wa, int mi) {
        int xw = (mi >> 24) & 0xff;
        int a;
        if (xw == 0) {
            a = wa;
        } else {
            int x1 = 255 - wa;
            int x2 = 255 - xw;
            // Transparencies combine as 1 - (1 - a)(1 - b) in 0..255 units. For example, 128 and
            // 128 give 255 - 127 * 127 / 255 = 192.
            a = 255 - (x2 * x1 / 255);
        }
        if (a == 0xff)
            return 0xff000000;
        return (mi & 0xffffff) | (a << 24);
    }

    //
    // Draws a colored polygon
    //
    void fillPolygon(double[] xs, double[] ys, int x, int wa) {
        if (xs == null || ys == null) return;
        int length = Math.min(xs.length, ys.length);
        if (length < 3 || (x == 0xff000000 && wa == 0xff000000)) return;

        // Create a AAShape containing the polygon, then the AAShape is rendered onto this bitmap.
        AAShape aapath = new AAShape();
        // Starting from the last vertex closes the polygon. Extra entries in the longer array are
        // ignored.
        double xst = xs[length - 1];
        double yst = ys[length - 1];
        for (int i = 0; i < length; ++i) {
            aapath.addEdge(xst, yst, xs[i], ys[i], x, false);
            xst = xs[i];
            yst = ys[i];
        }
        aapath.render(this, wa, false, false);
    }

    void fillPolygonSimple(double xs[], double ys[], int c) {
        if (c == 0xff000000) return;
        // Fan from vertex 0, with brightness 1.0 at every corner. ys must have at least xs.length
        // entries.
        for (int i = 2; i < xs.length; ++i) {
            fillTriangle(xs[0], ys[0], 1.0, xs[i - 1], ys[i - 1], 1.0, xs[i], ys[i], 1.0, c);
        }
    }

    //
    // Decodes the image and uses it as the pixel data
    //
    void renderToCanvas(byte[] image, int width, int height, int wa) {
        DrawArea.Canvas canvas = metaDraw.loadCanvas(image, width);
        setPixelData(canvas.width, canvas.height, canvas.pixels);
    }

    //
    // Set the title - ignored by this driver
    //
    void setTitle(String title) {
    }

    // This is used for aliased (non-anti-aliased) drawing of shaded triangles
    private void fillTriangleAliased(double x0, double y0, double z0, double x1, double y1,
        double z1, double x2, double y2, double z2, int wa) {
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
        // The plane is fixed from the vertices in their given order, before the sort below, so the
        // swaps don't change it. Dividing by zk gives gradients in 1/1024 units; for example, z
        // 0.5 is 512.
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
        // A flat side gets a slope of 1000 times its width instead of a division by zero. Both
        // slopes are then clamped to ±1e7.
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

        int lymin = (int)ChartUtils.clamp(clipMinY, Math.floor(y0), 1073741823);
        int ly1 = (int)ChartUtils.clamp(clipMinY, Math.ceil(y1), 1073741823);
        int lymax = (int)ChartUtils.clamp(-1073741823, Math.ceil(y2), clipMaxY);
        // For y2 10.0, ceil gives 10, which is trimmed to 9. For y2 10.3 it gives 11, and the y <=
        // y2 test below stops drawing at row 10.
        if (lymax == y2)
            --lymax;

        // Compute initial left and right positions
        xin = x0 + 0.5 + (lymin - y0) * slopein;
        xax = x0 + 0.5 + (lymin - y0) * slopeax;

        clampToInt(Math.floor(Math.min(x0, (dir ? x1 : x2))));
        clampToInt(Math.ceil(Math.max(x0, (dir ? x2 : x1))));

        // Loop through each pixel row
        for (int y = lymin; y <= lymax; ++y) {
            // From row ly1 on, the side that ended at the middle vertex is replaced by the side
            // running from the middle to the bottom vertex, re-anchored at this row.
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
            int lxi = clampToInt(ChartUtils.round(xin, 6));
            int lxax = clampToInt(ChartUtils.round(xax, 6));
            if (lxi < lxax && y <= y2) {
                int lx1 = Math.max(clipMinX, lxi);
                // Spans are half-open [lx1, lx2), and clipMaxX is inclusive, hence the + 1.
                int lx2 = Math.min(clipMaxX + 1, lxax);
                double zi = za1 * lx1 + za2 * y + za0 + 0.5;
                for (int xo = lx1; xo < lx2; ++xo) {
                    setPixel(xo, y, BrightnessAdjustmentBrush.adjustBrightness(paintPixel(wa, xo, y),
                        ChartUtils.lerpInt(minz, (int)zi, maxz)));
                    zi += za1;
                }
            }

            // Step to the next row
            xin += slopein;
            xax += slopeax;
        }
    }

    // The main method for rendering a shaded triangle - with floating point anti-aliasing
    void fillTriangle(double x0, double y0, double z0, double x1, double y1, double z1, double x2,
        double y2, double z2, int wa) {
        if (wa == 0xff000000) return;
        if (!antiAlias2) {
            // Simple version for aliased triangles
            fillTriangleAliased(x0, y0, z0, x1, y1, z1, x2, y2, z2, wa);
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
        // In terms of the cross product, this path accepts values down to about 1e-7, while the
        // aliased path requires about 0.01.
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

        int lymin = (int)ChartUtils.clamp(clipMinY, ChartUtils.roundValue(y0), 1073741823);
        int lymid = (int)ChartUtils.clamp(clipMinY, ChartUtils.roundValue(y1), 1073741823);
        int lymax = (int)ChartUtils.clamp(-1073741823, ChartUtils.roundValue(y2), clipMaxY);

        // Compute initial left and right positions
        xin = x0 + (lymin - y0) * slopein;
        xax = x0 + (lymin - y0) * slopeax;
        double xin2 = x1 + (lymid - y1) * slopein2;

        int lxmin = (int)ChartUtils.clamp(clipMinX,
            ChartUtils.roundValue(Math.min(x0, Math.min(x1, x2))), 1073741823);
        int lxmax = (int)ChartUtils.clamp(-2147483647,
            ChartUtils.roundValue(Math.max(x0, Math.max(x1, x2))), clipMaxX);

        double l = adjustSpread(slopein);
        double r = adjustSpread(slopeax);
        double m = adjustSpread(slopein2);

        // Loop through each pixel row
        for (int y = lymin; y <= lymax; ++y) {
            // The left side's coverage is computed from lx1 to lx2 and the right side's from lx3
            // to lx4. Pixels between lx2 and lx3 count as fully inside.
            int lx1 = (int)ChartUtils.clamp(lxmin, ChartUtils.roundValue(xin - l), 1073741823);
            int lx2 = (int)ChartUtils.clamp(-1073741823, ChartUtils.roundValue(xin + l),
                1073741823);
            int lx3 = (int)ChartUtils.clamp(-1073741823, ChartUtils.roundValue(xax - r), 1073741823);
            int lx4 = (int)ChartUtils.clamp(-1073741823, ChartUtils.roundValue(xax + r), lxmax);

            int ahi;
            double zi = za1 * lx1 + za2 * y + za0 + 0.5;

            // Display the scan line
            int offs = y * width + lx1;

            for (int xo = lx1; xo <= lx4; ++xo) {
                ahi = (int)zi;
                // Clamping to the vertex brightness range stops pixels just outside the triangle
                // from extrapolating past the corner values.
                ahi = Math.max(minz, Math.min(maxz, ahi));
                int color = BrightnessAdjustmentBrush.adjustBrightness(paintPixel(wa, xo, y), ahi);

                // Get the alpha coverage of the 3 sides of the pixel
                int code = 0xffff;
                if (xo <= lx2) code = computeCode(xo - xin, slopein);
                if (xo >= lx3) code &= ~computeCode(xo - xax, slopeax);
                if (y == lymid) {
                    if (dir)
                        code &= computeCode(xo - xin2, slopein2);
                    else
                        code &= ~computeCode(xo - xin2, slopein2);
                }

                blendPixel(offs, color, code);
                zi += za1;
                ++offs;
            }
            // The switch to the third side comes after row lymid is drawn and before stepping, so
            // xin2, already placed on row lymid, moves on by its own slope.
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

    private void blendPixel(int offs, int x, int code) {
        if (code == 0) return;
        int y = pixels[offs];
        // Values whose top nine bits are all set (alpha 0xff plus bit 23) are marked entries, not
        // plain colours. They go through freeNode, averageColor, mergeNode or allocNode and are
        // never blended directly.
        boolean has141 = (y & 0xff800000) == 0xff800000;
        // Coverage code 0xffff means the pixel is fully covered and 0 means not covered at all.
        // Any other code is stored as a partial-coverage entry.
        if (code == 0xffff) {
            // Alpha byte 0 is opaque in this bitmap, so a fully covering opaque colour simply
            // replaces the old value.
            if ((x & 0xff000000) == 0) {
                if (has141) freeNode(y);
                pixels[offs] = x;
                return;
            }
            if (has141) y = averageColor(y);
            pixels[offs] = blendColors(x, y);
            return;
        }
        if (has141)
            pixels[offs] = mergeNode(y, x, code);
        else
            pixels[offs] = allocNode(y, x, code);
    }

    private int blendColors(int wa, int x) {
        int mt = (x >> 24) & 0xff;
        int ii = (wa >> 24) & 0xff;
        // Opaque destination: a plain 256-step mix, with red and blue packed into one multiply and
        // green into another. Raising ii from 255 to 256 makes a fully transparent source return
        // the destination exactly (b1 0, b2 256).
        if (mt == 0) {
            if (ii >= 128) {
                ++ii;
            }
            int b1 = 256 - ii;
            int b2 = ii;
            return (((((b1 * (wa & 0x00ff00ff) + b2 * (x & 0x00ff00ff)) + 0x00800080) >> 8) &
                0x00ff00ff) |
                (((((b1 * (wa & 0x0000ff00) + b2 * (x & 0x0000ff00)) + 0x00008000) >> 8) &
                    0x0000ff00)));
        }

        // b1 weights the source by its opacity, and b2 weights the destination by its opacity
        // times the source's transparency. at is the combined transparency. For ii 0, b1 is 65025
        // and at is 0, so an opaque source wins outright.
        int b1 = 255 * (255 - ii);
        int b2 = ii * (255 - mt);
        int bt = b1 + b2;

        int at = (255 * 255 - bt) / 255;
        // at reaches 255 only when bt is 0, so this return also keeps the divisions below from
        // dividing by zero. A fully transparent result is always the single value 0xff000000.
        if (at == 255)
            return 0xff000000;
        return (at << 24) |
            (((((x >> 16) & 0xff) * b2 + ((wa >> 16) & 0xff) * b1) / bt) << 16) |
            (((((x >> 8) & 0xff) * b2 + ((wa >> 8) & 0xff) * b1) / bt) << 8) |
            (((x & 0xff) * b2 + (wa & 0xff) * b1) / bt);
    }

    private int blendRatio(int hpen, int hw, int y, int yw) {
        // hw + yw must not be zero. The two weights always add up to 256. The second half keeps
        // alpha and green from the high byte of each 16-bit lane by masking instead of shifting
        // back.
        int ratio = (hw << 8) / (hw + yw);
        int incr = 256 - ratio;
        int x0 = ((((hpen & 0x00ff00ff) * ratio) + ((y & 0x00ff00ff) * incr) + 0x00800080) >> 8) &
            0x00ff00ff |
            (((((hpen >> 8) & 0x00ff00ff) * ratio) + (((y >> 8) & 0x00ff00ff) * incr) +
                0x00800080) &
                0xff00ff00);
        if ((x0 & 0xff000000) == 0xff000000) x0 = 0xff000000;
        return x0;
    }

    private int blendWeighted(int hpen, int x, int y) {
        // x is a weight out of 16, so it must lie in 0..16. x 16 gives hpen's channels and x 0
        // gives y's.
        int incr = 16 - x;
        int x0 = (((((hpen & 0x00ff00ff) * x) + ((y & 0x00ff00ff) * incr) + 0x00080008) >> 4) &
            0x00ff00ff) |
            (((((hpen >> 4) & 0x0ff00ff0) * x) + (((y >> 4) & 0x0ff00ff0) * incr) + 0x00800080) &
                0xff00ff00);
        if ((x0 & 0xff000000) == 0xff000000) x0 = 0xff000000;
        return x0;
    }

    private boolean isSimilarColor(int wa, int x) {
        int delta = 10;
        int deltaB = (x & 0x000000ff) - (wa & 0x000000ff);
        if (deltaB <= delta && deltaB >= -delta) {
            int deltaG = ((x & 0x0000ff00) - (wa & 0x0000ff00)) >> 8;
            if (deltaG <= delta && deltaG >= -delta) {
                int deltaR = ((x & 0x00ff0000) - (wa & 0x00ff0000)) >> 16;
                if (deltaR <= delta && deltaR >= -delta) {
                    int deltaA = ((x >> 24) & 0xff) - ((wa >> 24) & 0xff);
                    if (deltaA <= delta && deltaA >= -delta) return true;
                }
            }
        }
        return false;
    }

    void fixAlphaPixels() {
        if (dirtyX == 0 && dirtyY == 0) return;
        for (int i = 0, length = pixels.length; i < length; ++i) {
            // Marked pixels are resolved with averageColor, the same conversion blendPixel applies
            // before a full-coverage blend.
            if ((pixels[i] & 0xff800000) == 0xff800000) {
                pixels[i] = averageColor(pixels[i]);
            }
        }
    }

    /**
     * Half-width of the partly covered band around a side, growing with the side's horizontal step
     * per row. For example, s 0 gives -0.124, s 1 gives 0.252 and s 4 gives 1.38.
     */
    private double adjustSpread(double s) {
        return 0.376 * Math.abs(s) - 0.124;
    }
}

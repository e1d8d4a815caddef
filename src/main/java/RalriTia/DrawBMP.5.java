package RalriTia;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.HashMap;

class DrawBMP {
    private DrawBMP parent;
    private ColorBrush[] brushes = new ColorBrush[1000];
    private int brushCount = 0;
    HashMap cache = new HashMap<>();
    private double offsetX;
    private double offsetY;
    private double zoomFactor;
    int width;
    int height;
    int[] pixels;

    private boolean antiAlias;
    private int background;

    private boolean antiAlias2;
    AAShape aaShape;

    /**
     * numPoints must be positive, because the transform indexes its tables by remainder, which
     * fails on empty ones. frequency serves as the displacement direction in degrees. phase
     * affects only the non-horizontal sine.
     */
    void drawWave(int numPoints, double amplitude, double frequency, double phase, boolean isHorizontal, int color, int thickness, double opacity) {
        double[] wavePointsX = new double[numPoints];
        double[] wavePointsY = new double[numPoints];
        double sinAngle = Math.sin(Math.toRadians(frequency));
        double cosAngle = Math.cos(Math.toRadians(frequency));
        if (isHorizontal) {
            double tmp = sinAngle; sinAngle = cosAngle; cosAngle = tmp;
        }

        for(int i = 0; i < numPoints; ++i) {
            double d;
            if (isHorizontal) {
                // One period of a triangle wave: with 8 points and amplitude 10, the offsets are
                // 0, 5, 10, 5, 0, -5, -10, -5.
                if (i < numPoints / 4) {
                    d = amplitude * (4 * i) / numPoints;
                } else if (i < numPoints * 3 / 4) {
                    d = amplitude * (2 - 4 * i / (double)numPoints);
                } else {
                    d = amplitude * (4 * i / (double)numPoints - 4);
                }
            } else {
                // One full sine period spans numPoints, starting at phase degrees.
                d = amplitude * Math.sin(Math.toRadians(phase + (i * 360) / (double)numPoints));
            }

            wavePointsX[i] = sinAngle * d;
            wavePointsY[i] = cosAngle * d;
        }

        fillTransformed(new WaveTransform(wavePointsX, wavePointsY, isHorizontal), color, thickness, opacity);
    }

    private MetaDraw metaDraw;
    private boolean inheritParentBrushes;
    private int frameY = 0;
    private int frameCount = 0;
    private int[] bufferC = null;

    Image toImage(BufferedImage cachedImage) {
        if (pixels == null) return null;
        // cachedImage is reused only when its size and type match; otherwise a new image is
        // returned, so callers must keep the return value.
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
        // TYPE_INT_RGB ignores the top byte, so pixels are copied as they are.
        System.arraycopy(pixels, 0, destPixels, 0, pixels.length);
        return cachedImage;
    }

    void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;

    private boolean forceTrueColor;
    private int colorMode;
    private int lineWidth;
    private int ditherMode;

    void setQuantizeMode(int quantizeMode) {
        this.ditherMode = quantizeMode;
    }

    void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    void setBackground(int background) {
        this.background = background;
    }

    void setOutline(boolean antiAlias2, int colorMode) {
        this.antiAlias2 = antiAlias2;
        this.colorMode = colorMode;
    }

    /**
     * Both -1 and 0xff000000 mean no background.
     */
    private boolean hasBackground() {
        return (background != -1) && (background != 0xff000000);
    }

    // Colors that refer to a brush are resolved through at most 20 levels of brushes.
    int paintPixel(int fillColor, int tx, int ty) {
        // Any color whose top nine bits are all set counts as a reference. Only those with 0xfffe
        // in the upper 16 bits and a registered brush resolve; the rest become 0xff000000. A chain
        // that loops back on itself stops after 20 rounds and returns the reference it reached.
        for(int d = 0; d < 20 && ((fillColor & 0xff800000) == 0xff800000); ++d) {
            ColorBrush brush = getBrush(fillColor);
            if (brush == null) return 0xff000000;
            fillColor = brush.colorAt(tx, ty);
        }
        return fillColor;
    }

    // A brush reference holds 0xfffe in its upper 16 bits and the brush slot in its lower 16 bits.
    ColorBrush getBrush(int fillColor) {
        if ((fillColor & ~0xffff) != 0xfffe0000)
            return null;
        ColorBrush brush = null;
        int index = fillColor & 0xffff;
        if (index < brushCount)
            brush = brushes[index];
        // An empty or out-of-range slot falls back to the parent only when inheritParentBrushes is
        // set.
        return (brush == null) && inheritParentBrushes && (parent != null) ? parent.getBrush(fillColor) : brush;
    }

    /**
     * Stores the brush by the low 16 bits only and returns paletteIndex unchanged, so callers can
     * use the result directly as a fill color. getBrush finds it only if the upper 16 bits are
     * 0xfffe.
     */
    private int setBrush(int paletteIndex, ColorBrush brush) {
        int index = paletteIndex & 0xffff;
        if (index >= brushes.length) {
            // Grows to the larger of index + 100 and double the size, capped at 0x10000 slots; for
            // example, index 1500 with 1000 slots grows to 2000.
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

    int addBrightnessBrush(int paletteIndex, int color, double brightness) {
        return setBrush(paletteIndex, new BrightnessAdjustmentBrush(this, color, (int) ChartUtils.toFixed(brightness * 1024.0)));
    }

    void addPatternBrush(int paletteIndex, int[] patternPixels, int patternWidth, int patternHeight, int tileSpacingX, int tileSpacingY) {
        setBrush(paletteIndex, new PatternBrush(patternPixels, patternWidth, patternHeight, tileSpacingX, tileSpacingY));
    }

    private abstract static class ColorBrush {
        abstract int colorAt(int x, int y);
        void fillRow(DrawBMP bmp, int startX, int endX, int y, int[] pixelBuffer, int pixelOffset) {
            for(int x = startX; x < endX; ++x)
                pixelBuffer[pixelOffset++] = bmp.paintPixel(colorAt(x, y), x, y);
        }
    }

    private static class PatternBrush extends ColorBrush {
        private int patternWidth;
        private int patternHeight;
        private int[] pixels;
        private int offsetX;
        private int offsetY;

        PatternBrush(int[] buf, int w, int h, int ox, int oy) {
            offsetX = ox;
            offsetY = oy;
            // A width or height outside 1..0xffff leaves no pixels, and colorAt then returns
            // 0xff000000 everywhere.
            if ((w <= 0) || (w >= 0x10000) || (h <= 0) || (h >= 0x10000)) {
                patternWidth = 0;
                patternHeight = 0;
                pixels = null;
            }
            else {
                patternWidth = w;
                patternHeight = h;
                // The pattern is cloned, so later changes to buf do not reach the brush.
                pixels = buf.clone();
            }
        }

        int colorAt(int x, int y) {
            if (pixels == null) return 0xff000000;
            x -= offsetX;
            y -= offsetY;
            y %= patternHeight;
            x %= patternWidth;
            int offset = y * patternWidth + x;
            // Java's % keeps the sign of the dividend, so a negative offset is wrapped by the
            // pattern size. With a 4x3 pattern, x = 1 and y = -1 give -3, then 9, which is row 2,
            // column 1.
            if (offset < 0)
                offset += patternWidth * patternHeight;
            return pixels[offset];
        }
    }

    void addImageBrush(int paletteIndex, String path, int tileSpacingX, int tileSpacingY) {
        DrawArea.Canvas img = metaDraw.openCanvas(path);
        addPatternBrush(paletteIndex, img.pixels, img.width, img.height, tileSpacingX, tileSpacingY);
    }

    private static class WaveTransform extends XYTransform {
        private double[] waveX;
        private double[] waveY;
        private boolean swapAxes;

        WaveTransform(double[] x, double[] y, boolean swap) {
            swapAxes = swap;
            // The arrays are kept as given, not copied.
            waveX = x;
            waveY = y;
            result.scaleX = 1;
            result.scaleY = 1;
        }

        /**
         * x and y must be non-negative, since a negative remainder is not a valid index. Without
         * swapAxes, the x shift depends on y and the y shift depends on x.
         */
        TransformedPoint transform(int x, int y) {
            if (swapAxes) {
                result.pointX = x - waveX[x % waveX.length];
                result.pointY = y - waveY[y % waveY.length];
            } else {
                result.pointX = x - waveX[y % waveX.length];
                result.pointY = y - waveY[x % waveY.length];
            }
            return result;
        }
    }

    private static class ZoneBrush extends ColorBrush {
        private boolean inverted;
        private int threshold;
        private int belowColor;
        private int aboveColor;

        ZoneBrush(boolean invert, int thresholdCoord, int colorBelow, int colorAbove) {
            inverted = invert;
            threshold = thresholdCoord;
            belowColor = colorBelow;
            aboveColor = colorAbove;
        }

        /**
         * Coordinates strictly greater than threshold get belowColor, and equal or smaller ones
         * get aboveColor. inverted tests y instead of x.
         */
        int colorAt(int x, int y) {
            int coord = inverted ? y : x;
            return threshold < coord ? belowColor : aboveColor;
        }
    }

    int addZoneBrush(int paletteIndex, boolean isHorizontal, int threshold, int colorBelow, int colorAbove) {
        return setBrush(paletteIndex, new ZoneBrush(isHorizontal, threshold, colorBelow, colorAbove));
    }

    private static class RadialLightingBrush extends LightingBrush {
        RadialLightingBrush(DrawBMP bmp, int[] gradient, int[] baseRgb, int baseIdx, int cx, int cy, int widthX, int widthY) {
            super(bmp, gradient, baseRgb, baseIdx, 0, 1, cx, cy);
            setRadii(widthX, widthY);
        }

        // 1.04448E06 is 255 * 4096: the radius maps onto the 0..255 shade range in 12-bit fixed point.
        private void setRadii(int widthX, int widthY) {
            scaleX = (int) Math.round(1.04448E06 / widthX);
            scaleY = (int) Math.round(1.04448E06 / widthY);
        }

        @Override
        int colorAt(int x, int y) {
            int offsetX = x - centerX;
            int offsetY = y - centerY;
            // With widthX 100, scaleX is 10445, and an offset of 100 maps to 1044500 >> 12 = 255.
            // The product must fit in an int, so very small widths limit how far a pixel may lie
            // from the center.
            offsetX = (offsetX * scaleX) >> 12;
            offsetY = (offsetY * scaleY) >> 12;
            int radiusSq = offsetX * offsetX + offsetY * offsetY;
            // 0xFDC0 is 64960, whose root of 254.9 already rounds to 255, so clamping there keeps
            // the shade index at most 255 and skips the square root.
            radiusSq = radiusSq >= 0xFDC0 ? 0xff : (int) Math.round(Math.sqrt(radiusSq));
            return shading(x, y, radiusSq);
        }
    }

    private static class RadialGradientBrush extends BaseGradientBrush {
        RadialGradientBrush(int[] gradient, int cx, int cy, int widthX, int widthY, boolean repeat) {
            super(cx, cy, gradient, repeat);
            setScale(widthX, widthY);
        }

        // 1.04448E06 is 255 * 4096: the radius maps onto the 0..255 gradient range in 12-bit fixed point.
        private void setScale(int widthX, int widthY) {
            stepX = (int) ChartUtils.toFixed(1.04448E06 / widthX);
            stepY = (int) ChartUtils.toFixed(1.04448E06 / widthY);
        }

        int colorAt(int x, int y) {
            int offsetX = x - centerX;
            int offsetY = y - centerY;
            offsetX = (offsetX * stepX) >> 12;
            offsetY = (offsetY * stepY) >> 12;
            int radiusSq = offsetX * offsetX + offsetY * offsetY;
            // Beyond the radius, repeat wraps the index with & 0xff; otherwise the index stays at
            // the last entry, 0xff.
            if (radiusSq >= 0xFDC0)
                return lightMap[repeat ? (int) Math.round(Math.sqrt(radiusSq)) & 0xff : 0xff];
            else
                return lightMap[(int) Math.round(Math.sqrt(radiusSq))];
        }
    }

    void addLightingBrush(int paletteIndex, int[] colors, int baseIndex, double lightX, double lightY, double cx, double cy, boolean reserved) {
        int centerX = (int) ChartUtils.toFixed(cx);
        int centerY = (int) ChartUtils.toFixed(cy);
        setBrush(paletteIndex, new LightingBrush(this, colors, null, baseIndex, lightX, lightY, centerX, centerY));
    }

    void addFixedLightingBrush(int paletteIndex, int[] colors, int baseIndex, double x1, double y1, double x2, double y2, boolean reserved) {
        int startX = (int) ChartUtils.toFixed(x1);
        int startY = (int) ChartUtils.toFixed(y1);
        int endX = (int) ChartUtils.toFixed(x2);
        int endY = (int) ChartUtils.toFixed(y2);
        setBrush(paletteIndex, new LightingBrush(this, colors, null, baseIndex, startX, startY, endX, endY, false));
    }

    void addRadialLightingBrush(int paletteIndex, int[] fillColors, int highlightIndex, int cx, int cy, int widthX, int widthY) {
        setBrush(paletteIndex, new RadialLightingBrush(this, fillColors, null, highlightIndex, cx, cy, widthX, widthY));
    }

    void addMetalTextureBrush(int paletteIndex, int color, int texture) {
        setBrush(paletteIndex, new MetalTextureBrush(this, color, texture));
    }

    void addAngleGradient(int paletteIndex, double originX, double originY, double startAngle, double endAngle, double gradientSteps, double zoomFactor, int[] gradient) {
        setBrush(paletteIndex, new AngleGradientBrush(gradient, originX, originY, startAngle, endAngle));
    }

    int addDashLineBrush(int paletteIndex, int color, int dashInfo) {
        return setBrush(paletteIndex, new DashLineBrush(color, dashInfo));
    }

    private int addGradientBrushEx(int paletteIndex, int cx, int cy, int enX, int enY, int colorA, int colorB, boolean repeat) {
        // Two stops: colorA at position 0 and colorB at 256.
        int[] refGradient = new int[4];
        refGradient[1] = colorA;
        refGradient[2] = 256;
        refGradient[3] = colorB;
        addLinearGradient(paletteIndex, cx, cy, enX, enY, refGradient, repeat);

        return paletteIndex;
    }

    void addLinearGradient(int paletteIndex, double cx, double cy, double enX, double enY, int[] gradient, boolean repeat) {
        int c1 = (int) ChartUtils.toFixed(cx);
        int c2 = (int) ChartUtils.toFixed(cy);
        int e1 = (int) ChartUtils.toFixed(enX);
        int e2 = (int) ChartUtils.toFixed(enY);

        // gradient holds position/color pairs, as in {0, colorA, 256, colorB}. The precise brush
        // is used only when there are more than four entries and the last position is above 256.
        setBrush(paletteIndex, (gradient.length > 4) && (gradient[gradient.length - 2] > 256) ?
            new PreciseGradientBrush(c1, c2, e1, e2, gradient, repeat) :
            new GradientBrush(c1, c2, e1, e2, gradient, repeat));
    }

    void addRadialGradient(int paletteIndex, int cx, int cy, int enX, int enY, int[] gradient, boolean repeat) {
        setBrush(paletteIndex, (gradient.length > 4) && (gradient[gradient.length - 2] > 256) ?
            new PreciseRadialGradientBrush(gradient, cx, cy, enX, enY, repeat) :
            new RadialGradientBrush(gradient, cx, cy, enX, enY, repeat));
    }

    int reduceColors(int maxColors, boolean grayscale) {
        // maxColors is clamped to 2..256.
        int colorCount = ChartUtils.clamp(2, maxColors, 256);
        if (grayscale) {
            for(int i = 0; i < width * height; ++i) {
                int color = pixels[i];
                // A plain average of the three channels; the top byte of each pixel becomes 0.
                int gray = (((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff)) / 3;
                pixels[i] = (gray << 16) | (gray << 8) | gray;
            }
        }
        ColorQuantizer q = new ColorQuantizer(colorCount, 0);
        for(int i = 0; i < width * height; ++i)
            q.add(pixels[i]);

        int[] palette = new int[256];
        byte[] colorIndexes = new byte[width * height];
        // -1 reserves no palette slot for the background.
        int paletteSize = quantizeWith(q, palette, colorIndexes, -1);
        int pixelCount = width * height;
        for(int i = 0; i < pixelCount; ++i)
            pixels[i] = palette[colorIndexes[i] & 0xff];
        return paletteSize;
    }

    void saveBuffer(){
        if(this.pixels == null) {
            bufferC = null;
        } else if ((bufferC != null) && (pixels.length == bufferC.length)) {
            System.arraycopy(pixels, 0, bufferC, 0, pixels.length);
        } else {
            bufferC = pixels.clone();
        }
        // frameY and frameCount keep the saved width and height, and the clip is reset to the
        // whole image.
        frameY = width;
        frameCount = height;

        setClipRect(0, 0, width - 1, height - 1);
    }

    void restoreBuffer(boolean isReversed) {
        // With isReversed, the saved copy is copied back and kept for later restores. Otherwise
        // the current and saved buffers and sizes are swapped, so a second call swaps them back.
        if (isReversed) {
            if(bufferC == null) {
                pixels = null;
            } else if ((pixels != null) && (bufferC.length == pixels.length)) {
                System.arraycopy(bufferC, 0, pixels, 0, pixels.length);
            } else {
                pixels = bufferC.clone();
            }
            width = frameY;
            height = frameCount;
        }
        else
        {
            int tmp = width;
            width = frameY;
            frameY = tmp;
            tmp = height;
            height = frameCount;
            frameCount = tmp;
            int[] tmp2 = pixels;
            pixels = bufferC;
            bufferC = tmp2;
        }

        setClipRect(0, 0, width - 1, height - 1);
    }

    /**
     * Top bytes hold transparency, so 0 is opaque and 0xff fully clear. An opaque color2 or a
     * fully clear color1 returns color2 unchanged, and a fully clear color2 returns color1.
     */
    private int blendPixel3(int color1, int color2, int x, int y)  {
        color2 = paintPixel(color2, x, y);
        int a1 = (color1 >> 24) & 0xff;
        int a2 = (color2 >> 24) & 0xff;
        if ((a2 == 0) || (a1 == 0xff)) return color2;
        if (a2 == 0xff) return color1;
        if (a1 == 0) {
            // Over an opaque color1, a2 becomes a weight out of 256; a2 = 128 gives color1 a
            // weight of 129/256. Red and blue are mixed together inside the 0xff00ff mask and
            // green on its own, with a rounding half added before each shift.
            a2 += (a2 >= 128) ? 1 : 0;
            return ((((a2 * (color1 & 0xff00ff) + (256 - a2) * (color2 & 0xff00ff) + 0x00800080) >> 8) & 0xff00ff) |
                    (((a2 * (color1 & 0x00ff00) + (256 - a2) * (color2 & 0x00ff00) + 0x00008000) >> 8) & 0x00ff00));
        }

        // The two transparencies multiply: a1 = a2 = 128 gives a top byte of 128 * 128 / 255 = 64.
        // d4 is never zero here because both a1 and a2 are below 255 in this branch.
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
     * The red, green and blue bytes of alpha carry per-channel coverage, scaled down by the
     * opacity of minColor.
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

        // Overall coverage counts green twice: r = g = b = 255 gives a1 = 0, so minColor comes
        // back with a top byte of 0.
        a1 = 255 - ((r + 2*g + b + 2) / 4);
        int a2 = 255 - ((maxColor >> 24) & 0xff);
        if ((a2 == 0) || (a1 == 0))
            return (a1 == 255) ? 0xff000000 : ((a1 << 24) | (minColor & 0xffffff));
        if (a2 == 255) {
            return (interpolateGamma((maxColor >> 16) & 0xff, (minColor >> 16) & 0xff, 255 - r, r) << 16) |
                   (interpolateGamma((maxColor >> 8) & 0xff, (minColor >> 8) & 0xff, 255 - g, g) << 8) |
                   interpolateGamma((maxColor) & 0xff, (minColor) & 0xff, 255 - b, b);
        } else {
            // The two transparencies multiply, as in blendPixel3. In the weights below, p1 + p2 is
            // never zero because a2 is above 0 here.
            a1 = a1 * (255 - a2) / 255;
            if (a1 == 255) return 0xff000000;
            else {
                return (a1 << 24) |
                        (interpolateGamma((maxColor >> 16) & 0xff, (minColor >> 16) & 0xff, a2 * (255 - r), 255 * r) << 16) |
                        (interpolateGamma((maxColor >> 8) & 0xff, (minColor >> 8) & 0xff, a2 * (255 - g), 255 * g) << 8) |
                        interpolateGamma((maxColor) & 0xff, (minColor) & 0xff, a2 * (255 - b), 255 * b);
            }
        }
    }

    private int gammaPercent = 140;
    private int[] gammaTable = null;
    private int[] inverseGammaTable = null;

    /**
     * Blends in gamma space: both values go through gammaTable, are averaged with weights p1 and
     * p2, and come back through the inverse table. With gammaPercent 140, an even mix of 0 and 255
     * gives 127 in the table domain but 155 after the inverse. p1 + p2 must not be zero.
     */
    private int interpolateGamma(int c1, int c2, int p1, int p2) {
        updateGammaTables();
        return inverseGammaTable[(gammaTable[c1] * p1 + gammaTable[c2] * p2) / (p1 + p2)];
    }

    private void updateGammaTables() {
        int m = resolveColorMode();
        // Tables are built on first use and rebuilt only when resolveColorMode returns a different
        // value.
        if ((gammaTable == null) || (gammaPercent != m)) {
            gammaPercent = m;
            gammaTable = buildGammaTable(gammaPercent / 100.0);
            inverseGammaTable = buildGammaTable(100.0 / gammaPercent);
        }
    }

    /**
     * table[c] = round(255 * (c / 255)^gamma), so 0 and 255 always map to themselves.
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
     * A fill color of 0xff000000 skips the interior; the edges are still drawn unless isBackward
     * is set. More than 20 edges go to the active-edge version.
     */
    private void fillEdges(AAEdge[] edge, int edgeCount, int optimized, boolean isClosed, boolean isBackward) {
        if (edgeCount > 20) {
            fillSortedEdges(edge, edgeCount, optimized, isClosed, isBackward);
            return;
        }
        if (optimized != 0xff000000) {
            int minY = (int) edge[0].minY();
            int maxY = (int) edge[0].maxY();
            for(int i = 1; i < edgeCount; ++i) {
                minY = Math.min(minY, (int) Math.ceil(edge[i].minY()));
                maxY = Math.max(maxY, (int) Math.floor(edge[i].maxY()));
            }

            // A closed shape starts one row after its top.
            minY = Math.max(clipMinY, minY + (isClosed ? 1 : 0));
            maxY = Math.min(clipMaxY, maxY);

            AAEdge.Point[] startEdges = new AAEdge.Point[edgeCount];
            for(int y = minY; y <= maxY; ++y) {
                int j = 0;
                for(int i = 0; i < edgeCount; ++i)
                    if (edge[i].covers(y)) startEdges[j++] = edge[i].pointAt(y);

                // Crossings are paired in sorted order, so spans follow the even-odd rule.
                Arrays.sort(startEdges, 0, j);

                for(int i = 1; i < j; i += 2)
                    fillSpan(y, startEdges[i - 1], startEdges[i], optimized, isClosed);
            }
        }

        if(isBackward)
            return;
        for(int j = 0; j < edgeCount; ++j)
            edge[j].draw(this);
    }

    private void fillSortedEdges(AAEdge[] edge, int edgeCount, int optimized, boolean isClosed, boolean isBackward) {
        if (optimized != 0xff000000) {
            AAEdge[] sortedEdge = new AAEdge[edgeCount];
            System.arraycopy(edge, 0, sortedEdge, 0, edgeCount);
            Arrays.sort(sortedEdge);
            int minY = Math.max(clipMinY, (int) Math.ceil(sortedEdge[0].minY()));
            double maxEdgeY = sortedEdge[0].maxY();
            for(int i = 1; i < edgeCount; ++i)
                maxEdgeY = Math.max(maxEdgeY, sortedEdge[i].maxY());

            int maxY = Math.min(clipMaxY, (int) Math.floor(maxEdgeY));
            AAEdge[] workingEdge = new AAEdge[edgeCount];
            AAEdge.Point[] edgePoint = new AAEdge.Point[edgeCount];
            int j = 0;
            int end = 0;
            for(int y = minY; y <= maxY; ++y) {
                // Edges join the active list once y reaches their minY. This stops at the first
                // edge that starts later, so the sort must order edges by minY.
                while((j < edgeCount) && (y >= sortedEdge[j].minY()))
                    workingEdge[end++] = sortedEdge[j++];

                int k = 0;
                for(int i = 0; i < end; ++i) {
                    if (workingEdge[i].covers(y))
                        edgePoint[k++] = workingEdge[i].pointAt(y);
                    else workingEdge[i--] = workingEdge[--end];

                }

                Arrays.sort(edgePoint, 0, k);

                for(int i = 1; i < k; i += 2)
                    fillSpan(y, edgePoint[i - 1], edgePoint[i], optimized, isClosed);

            }
        }

        if(isBackward) return;
        for(int j = 0; j < edgeCount; ++j)
            edge[j].draw(this);
    }

    /**
     * Blends the partly covered pixels outward from each crossing, then fills the inner run
     * solidly.
     */
    private void fillSpan(int y, AAEdge.Point edge1, AAEdge.Point edge2, int color, boolean isClosed) {
        double m1 = edge1.weight;
        double m2 = edge2.weight;
        double val = 0;
        if (isClosed) val = 0.5;

        double start = ChartUtils.clampBetween(edge1.endX, edge1.x + 0.5 / m1, edge1.endY + val) + val;
        double end = ChartUtils.clampBetween(edge2.endX - val, edge2.x - 0.5 / m2, edge2.endY) - val;
        int minLeft = Math.max(clipMinX, (int) Math.ceil(edge1.endX));
        int maxRight = Math.min(clipMaxX, (int) Math.floor(edge2.endY));
        int leftPx = (int) Math.floor(start);
        int rightPx = (int) Math.ceil(end);
        // Keeps the two edge walks at least one pixel apart, which leaves the solid run empty in
        // that case.
        if (leftPx >= rightPx) rightPx = leftPx + 1;
        int x = Math.min(clipMaxX, leftPx);
        double alpha = m1 * (x - edge1.x - val) + 0.5;

        double beta = m2 * (x - edge2.x + val) + 0.5;
        while((alpha > 0) && (x >= minLeft)) {
            // Coverage from the opposite edge is subtracted when both edges fall in the same
            // pixels.
            double t = alpha - Math.max(0, beta);
            blendPixel(x, y, color, t);

            alpha -= m1;
            beta -= m2;
            --x;
        }

        x = Math.max(clipMinX, rightPx);
        alpha = m1 * (edge1.x + val - x) + 0.5;

        beta = m2 * (edge2.x - val - x) + 0.5;
        while((beta > 0) && (x <= maxRight)) {
            double t = beta - Math.max(0, alpha);
            blendPixel(x, y, color, t);

            alpha -= m1;
            beta -= m2;
            ++x;
        }

        leftPx++;
        rightPx--;
        if (leftPx <= rightPx)
            drawHorizontalSpan(leftPx, rightPx, y, color);
    }

    private static class PaletteImage {
        int[] palette;
        int paletteSize;
        byte[] colorIndexes;
        int transparentIndex;

        PaletteImage() { }
    }

    /**
     * Returns null when the image has more than 256 colors, no background is set and forceQuantize
     * is false.
     */
    private PaletteImage buildPalette(boolean forceQuantize) {
        PaletteImage i = new PaletteImage();
        i.palette = new int[256];
        i.colorIndexes = new byte[width * height];
        i.paletteSize = paletteFromPixels(i.palette, i.colorIndexes);
        if (i.paletteSize <= 256) {
            i.transparentIndex = hasBackground() ? 0 : -1;
            return i;
        }
        if (!(forceQuantize || hasBackground()))
            return null;

        if (!hasBackground()) {
            ColorQuantizer q = new ColorQuantizer(256, 0);
            for(int i3 = 0; i3 < width * height; ++i3)
                q.add(pixels[i3]);

            i.transparentIndex = -1;
            i.paletteSize = quantizeWith(q, i.palette, i.colorIndexes, i.transparentIndex);
            return i;
        }
        else {
            int i1 = background & 0xffffff;
            // Pixels matching the background are left out of quantizing, and slot 0 is held for
            // the background. The match compares RGB only.
            ColorQuantizer q = new ColorQuantizer(256 - 1, 0 + 1);
            for(int i2 = 0; i2 < width * height; ++i2) {
                int v1 = pixels[i2] & 0xffffff;
                if (v1 != i1)
                    q.add(v1);
            }

            i.transparentIndex = 0;
            i.paletteSize = quantizeWith(q, i.palette, i.colorIndexes, i.transparentIndex);
            return i;
        }
    }

    private int quantizeWith(Quantizer q, int[] targetLut, byte[] targetPixels, int background) {
        int[] palette = q.palette();
        int usedColors = q.colorCount();
        System.arraycopy(palette, 0, targetLut, 0, usedColors);
        // A background slot in 0..255 gets this.background and counts toward the returned size.
        if (ChartUtils.inRange(0, background, 0xff)) {
            targetLut[background] = this.background;
            usedColors = Math.max(usedColors, background + 1);
        }

        // ditherMode 1 is ordered dithering and 2 is Floyd-Steinberg; any other value maps each
        // pixel through q.colorAt.
        switch(ditherMode) {
        case 0x00000001: orderedDither(q, targetLut, targetPixels, background); break;
        case 0x00000002: floydSteinbergDither(q, targetLut, targetPixels, background); break;
        default: fillPaletteIndices(q, targetLut, targetPixels, background);
        }

        return usedColors;
    }

    private int paletteFromPixels(int[] paletteLut, byte[] targetPixels) {
        PaletteBuilder builder = new PaletteBuilder(paletteLut);

        if (hasBackground())
            builder.indexOf(background);

        for(int i = 0; i < width * height; ++i) {
            int color = builder.indexOf(pixels[i]);
            // 0x101 signals more than 256 colors; targetPixels is then left incomplete.
            if (color >= 0x00000100) return 0x00000100 + 1;
            targetPixels[i] = (byte) color;
        }

        return builder.getSize();
    }

    private void fillPaletteIndices(Quantizer q, int[] targetLut, byte[] targetPixels, int background) {
        // Without a reserved slot, n is 0xff000000, which a color masked to 24 bits never equals,
        // so no pixel is sent to that slot.
        int n = ChartUtils.inRange(0, background, 0xff) ? (this.background & 0xffffff) : 0xff000000;
        for(int i = 0; i < width * height; ++i) {
            int color = pixels[i];
            if((color & 0xffffff) == n) {
                targetPixels[i] = (byte)background;
            }
            else
            {
                targetPixels[i] = (byte) q.colorAt(color);
            }
        }
    }

    interface Quantizer {
        int[] palette();
        int colorCount();
        int nearestIndex(int red, int green, int blue);
        int colorAt(int color);
    }

}

package RalriTia;
import java.util.Arrays;
import java.util.HashMap;

class DrawBMP {
    private MetaDraw metaDraw;
    private DrawBMP parentBmp;
    private boolean antialiased;
    AAShape aaShape;
    private ColorBrush[] brushes = new ColorBrush[1000];
    HashMap cache = new HashMap<>();
    private double offsetY;
    int width;
    int height;
    int[] pixels;
    private int cornerTopRight;

    private abstract static class Filter {
        abstract double weight(double x);

        abstract double support();
    }

    private static class BesselFilter extends Filter {

        //
        // Rational approximation used for |x| < 8.
        //
        private static final double rationalSmall(double x) {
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

            double p_val = p[8];
            double q_val = q[8];
            // Horner's rule in x squared, from the highest coefficient down.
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

        private static final double besselJ1(double x) {
            if (x == 0.0) return 0.0;
            double original = x;
            if (x < 0.0) {
                x = -x;
            }

            // Below 8 a rational function of x squared is used. From 8 on, the asymptotic form is
            // used, with modulus and phase in (8/x) squared.
            if (x < 8.0) {
                // J1 is odd and the ratio is even in x, so multiplying by the signed argument
                // restores the sign.
                return original * rationalSmall(x);
            }
            double sin = Math.sin(x);
            double cos = Math.cos(x);
            double result = (asymptoticModulus(x) * (sin - cos) + 8.0 / x * asymptoticPhase(x) * (sin + cos))
                    / Math.sqrt(Math.PI * x);

            // The asymptotic form was evaluated for |x|, so the sign is restored here.
            if (original < 0.0) {
                result = -result;
            }
            return result;
        }

        @Override
        double weight(double x) {
            // This is the limit at 0: J1(z) ≈ z/2, so J1(πx) / (2x) tends to π/4.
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

    private static class TransformedPoint {
        double pointX;
        double pointY;

        //
        // The scale factors for the gradient.
        //
        double scaleX;
        double scaleY;
    }

    private abstract static class XYTransform {
        abstract TransformedPoint transform(int x, int y);

        /**
         * One result object is reused by every call, so a caller must read it before transforming
         * the next point.
         */
        TransformedPoint result = new TransformedPoint();
    }

    private static class RAffineTransform extends XYTransform {
        private double m00;
        private double m01;
        private double m02;
        private double m10;
        private double m11;
        private double m12;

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

        SphereTransform(double w, double h, int sphereW, int sphereH) {
            radiusX = w / 2.0;
            radiusY = h / 2.0;
            centerX = sphereW / 2.0;
            centerY = sphereH / 2.0;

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

                // The latitude depends only on y, so mappedY and cosFactor are reused while y
                // stays the same. lastRow starts at -1 so the first row is always computed.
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
                        cosFactor = radiusX * Math.cos(theta);
                    }
                    result.pointY = mappedY;
                }
                // Off-surface rows return here with pointX left from an earlier call, so pointY
                // must be checked first.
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

        HCylinderTransform(double w, int scaleY) {
            halfWidth = w / 2.0;
            halfHeight = scaleY / 2.0;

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

        VCylinderTransform(double scaleX, int scaleY) {
            double halfWidth = scaleX / 2.0;
            double halfHeight = scaleY / 2.0;

            double arcScale;

            //
            // Calulate arcScale so that if the curved surface curves up to the max x,
            // then the gradient rasters should touch the right edge.
            //
            if (halfWidth > halfHeight) arcScale = halfHeight / Math.asin(halfHeight / halfWidth);
            else arcScale = 2 * halfHeight / Math.PI; // Reasonable factor.

            //
            // Pre-compute the map because it is the same for every row.
            //
            columnMap = new double[scaleY];

            for (int y = 0; y < scaleY; y++) {
                double r = (halfHeight - y) / halfWidth;
                // Negative entries mark positions off the surface, and transform then returns with
                // only pointX set.
                if (r < -1 || r > 1) columnMap[y] = -1;
                else columnMap[y] = halfHeight - arcScale * Math.asin(r);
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
            // With baseSize > 0 the full width is at row tileHeight and the apex baseSize rows
            // above it. With baseSize < 0 the full width is at row 0 and the apex -baseSize rows
            // below it. A negative multiplier is past the apex and gives pointX -1.
            double multiplier;
            //
            // The width of each row shrinks linearly with its distance from the apex.
            //
            if (baseSize > 0) multiplier = (baseSize - tileHeight + y) / baseSize;
            else multiplier = (baseSize + y) / baseSize;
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
                // E.g. tileWidth 100 and multiplier 0.5 map x = 25 to 0 and x = 75 to 100.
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
            // With baseSize > 0 the full height is at column 0 and the apex at column baseSize.
            // With baseSize < 0 the full height is at column tileWidth and the apex -baseSize
            // columns to its left.
            double multiplier;
            //
            // The height of each column shrinks linearly with its distance from the apex.
            //
            if (baseSize > 0) multiplier = (baseSize - x) / baseSize;
            else multiplier = (baseSize + tileWidth - x) / baseSize;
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

            if (swapAxes) {
                indexX = x;
                indexY = y;
            } else {
                indexX = y;
                indexY = x;
            }

            // Each displacement table wraps by modulo, so both must be non-empty. With swapXY
            // false the x shift depends on the row and the y shift on the column.
            result.pointX = x - waveX[indexX % waveX.length];
            result.pointY = y - waveY[indexY % waveY.length];

            return result;
        }
    }

    //----------------------------------------------------------------------------
    //
    //   The abstract brush.
    //
    private abstract static class ColorBrush {
        abstract int colorAt(int x, int y);

        void fillRow(DrawBMP bmp, int x1, int x2, int y, int[] row, int offset) {
            // Writes x1 up to, but not including, x2 into row starting at offset.
            for (int x = x1; x < x2; x++) row[offset++] = bmp.paintPixel(colorAt(x, y), x, y);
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
            // The top byte is kept as is. When it is 0xff the color is fully transparent and comes
            // back as 0xff000000.
            int alpha = argb & ~0xffffff;

            if (alpha == 0xff000000) return 0xff000000;
            if (adjustment < 0) adjustment = 0;

            if (adjustment <= 1024) {
                // Up to 1024 each channel is scaled by adjustment / 1024, e.g. a channel of 200 at
                // 512 gives 100.
                return (argb >> 16 & 0xff) * adjustment >> 10 << 16 | (argb >> 8 & 0xff) * adjustment >> 10 << 8
                        | (argb & 0xff) * adjustment >> 10 | alpha;
            }
            // Above 1024 each channel moves toward 255 instead. inverse is 256 * 1024 / adjustment
            // rounded, and each channel becomes 255 - (255 - c) * inverse / 256. E.g. adjustment
            // 2048 gives inverse 128, so 55 becomes 155. Red and blue share one int, and their
            // 8-bit gap keeps the products apart.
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
            // Starts far past the pattern end, so the first call always restarts at entry 0.
            patternIndex = 0x7fff << 16;
            lastX = 0;
            lastY = 0;

            if (dashLine == 0) dashLine = 1285;

            int line_width = (dashLine >> 24) & 255;
            int line_gap = (dashLine >> 16) & 255;

            // Any nonzero dashLine has a nonzero byte, so the pattern has at least one entry. Zero
            // is replaced by a default above.
            int len = line_width + line_gap + ((dashLine >> 8) & 255) + (dashLine & 255);
            pattern = new boolean[len];

            //
            // The four bytes of dashLine are the lengths of the on, off, on and off runs.
            //
            int i = 0;

            for (int j = line_width; --j >= 0;) pattern[i++] = true;
            for (int p0 = line_gap; --p0 >= 0;) pattern[i++] = false;
            for (int p1 = (dashLine >> 8) & 255; --p1 >= 0;) pattern[i++] = true;
            for (int p2 = dashLine & 255; --p2 >= 0;) pattern[i++] = false;
        }

        @Override
        int colorAt(int x, int y) {
            // The pattern advances only when the point moves. A step of more than one pixel in
            // either direction restarts it.
            if (lastX != x || lastY != y) patternIndex++;
            if (Math.abs(lastX - x) > 1 || Math.abs(lastY - y) > 1 || patternIndex >=
                pattern.length) patternIndex = 0;

            lastX = x;
            lastY = y;

            // Off runs give 0xff000000, the value this file treats as fully transparent.
            return pattern[patternIndex] ? color : 0xff000000;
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

            // Sizes outside 1..65535 leave no pixels, and every point then comes back as
            // 0xff000000.
            if (w > 0 && w < 65536 && h > 0 && h < 65536) {
                patternWidth = w;
                patternHeight = h;
                // The array is cloned, so later changes by the caller do not reach the brush.
                pixels = pattern.clone();
            } else {
                patternWidth = 0;
                patternHeight = 0;
                pixels = null;
            }
        }

        @Override
        int colorAt(int x, int y) {
            if (pixels == null) return 0xff000000;

            x -= offsetX;
            y -= offsetY;

            int index = (y % patternHeight) * patternWidth + x % patternWidth;
            // % keeps the sign of the dividend, so a negative index is moved up by one full
            // pattern.
            if (index < 0) index += patternWidth * patternHeight;

            return pixels[index];
        }
    }

    private static class TransformedBrush extends ColorBrush {
        private DrawBMP bmp;
        private int colorIndex;
        private int m00;
        private int m01;
        private int m02;
        private int m10;
        private int m11;
        private int m12;

        TransformedBrush(DrawBMP parentBMP, int clr, int a, int b, int c, int d, int e, int f) {
            bmp = parentBMP;
            colorIndex = clr;
            m00 = a;
            m01 = b;
            m02 = c;
            m10 = d;
            m11 = e;
            m12 = f;
        }

        @Override
        int colorAt(int x, int y) { return bmp.paintPixel(colorIndex, (m00 * x + m01 * y
            + m02) >> 12, (m10 * x + m11 * y + m12) >> 12); }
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

            int maxStop = (colors.length > 1) ? colors[colors.length - 2] : 256;
            if (maxStop <= 0) maxStop = 256;
            double shrink = 1.0 / maxStop;

            for (int idx = 0; idx < 256; idx++) {

                //
                // Past the end of the current segment, move on to the next pair of stops.
                //
                if (idx > nextUpdate && stopIndex + 4 <= colors.length) {
                    stopIndex += 2;
                    segmentStart = (int) ChartUtils.round(colors[stopIndex - 2] * shrink * 256.0);
                    nextUpdate = (int) ChartUtils.round(colors[stopIndex] * shrink * 256.0);
                    segmentLength = Math.max(1, nextUpdate - segmentStart);
                    int color0 = colors[stopIndex - 1];
                    int color1 = colors[stopIndex + 1];

                    //
                    // A fully transparent end takes the color of the other end.
                    //
                    if (color0 == 0xff000000) color0 = 0xff000000 | color1 & 0xffffff;
                    // Only the other end's RGB is borrowed, so the blend does not drift toward
                    // black on its way to transparent.
                    if (color1 == 0xff000000) color1 = 0xff000000 | color0 & 0xffffff;
                    r1 = spreadChannels(color0);
                    r2 = spreadChannels(color1);
                }

                lut[idx] = normalizeTransparent(blendChannels(r1, r2,
                    ((idx - segmentStart << 8) + (segmentLength >> 1)) / segmentLength));
            }
        }

        private int normalizeTransparent(int color) {
            // Any color with alpha byte 0xff collapses to 0xff000000, so all fully transparent
            // entries compare equal.
            if ((color & ~0xffffff) == 0xff000000) return 0xff000000;
            return color;
        }

        /**
         * Places alpha, green, red and blue at bits 48, 32, 16 and 0, each in a 16-bit slot, so
         * multiplying by a weight up to 256 cannot spill into the next channel.
         */
        private long spreadChannels(int variable) { return((long)variable << 24 | (variable & 0xff00ff))
            & 0xff00ff00ff00ffL; }

        //
        // Blends two spread colors; weight is out of 256.
        //
        private int blendChannels(long from, long to, int weight) {
            long mixed = from * (256 - weight) + to * weight + 36029346783166592L >> 8 & 0xff00ff00ff00ffL;
            // Shifting right by 24 brings alpha and green back to bits 24 and 8; red and blue are
            // already in place.
            return (int) (mixed >> 24 | mixed & 0xff00ffL);
        }
    }

    private static class GradientBrush extends BaseGradientBrush {

        GradientBrush(int x1, int y1, int x2, int y2, int[] colors, boolean rpt) {
            super(x1, y1, colors, rpt);
            computeSteps(x1, y1, x2, y2, rpt);
        }

        private void computeSteps(int x1, int y1, int x2, int y2, boolean rpt) {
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
            int runs = (distX * stepX + distY * stepY) >> 12;
            // With repeat, & 0xff wraps modulo 256, negative values included. Otherwise the index
            // is clamped to the two ends.
            return (repeat ? lut[runs & 0xff] : (lut[(runs < 0 ? 0 : (runs > 255 ? 255 : runs))]));
         }

        @Override
        void fillRow(DrawBMP bmp, int x1, int x2, int y, int[] row, int offset) {
            if (x1 >= x2) return;
            int distX = x1 - centerX;
            int distY = y - centerY;
            // runs stays in 12-bit fixed point and is stepped by stepX per pixel instead of
            // recomputing the products.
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
            int dx = ((x - centerX) * stepX) >> 12;
            int dy = ((y - centerY) * stepY) >> 12;
            int runs = dx * dx + dy * dy;

            // Below 64960 the rounded square root is at most 255, so the index stays in the table.
            // Beyond it a non-repeating gradient keeps the last color.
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
            if (runs < 0) {
                long wrapped = runs % lutLength;
                // Java's % keeps the sign of the dividend, so a negative remainder is moved up by
                // one period.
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
                // A loop, so segments shorter than one entry are passed over before the entry is
                // filled.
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
                    if (color0 == 0xff000000) color0 = 0xff000000 | color1 & 0xffffff;
                    if (color1 == 0xff000000) color1 = 0xff000000 | color0 & 0xffffff;
                    r1 = spreadChannels(color0);
                    r2 = spreadChannels(color1);
                }

                lut[idx] = normalizeTransparent(blendChannels(r1, r2,
                    ((idx - segmentStart << 8) + 128 + (segmentLength >> 1)) / segmentLength));
            }
        }

        private static int normalizeTransparent(int color) {
            if ((color & ~0xffffff) == 0xff000000) return 0xff000000;
            return color;
        }

        private static long spreadChannels(int variable) { return((long)variable << 24 | (variable & 0xff00ff))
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

        PreciseRadialGradientBrush(int[] colors, int centerXPos, int centerYPos, int x, int y
            , boolean repeat) {

                //
                // The table length follows the larger radius, clamped to a fixed range.
                //
                lutLength = ChartUtils.clamp(2, Math.max(x, y) * 2, 8192);
                maxScaleSq = (lutLength - 1) * (lutLength - 1);

                lut = new int[lutLength];
                PreciseGradientBrush.buildLut(colors, lut);

                centerX = centerXPos;
                centerY = centerYPos;

                //
                // Scales are in 16-bit fixed point.
                //
                scaleX = (long) ChartUtils.round((double) (lutLength * 65536) / x);
                scaleY = (long) ChartUtils.round((double) (lutLength * 65536) / y);
                this.repeat = repeat;
        }

        @Override
        int colorAt(int x, int y) {
            long dx = ((x - centerX) * scaleX) >> 16;
            long dy = ((y - centerY) * scaleY) >> 16;
            long runs = dx * dx + dy * dy;

            // maxScaleSq is (lutLength - 1) squared, so below it the rounded root is at most
            // lutLength - 1.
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
                // The reversed table, started at the end angle, keeps the same colors at the same
                // angles.
                ChartUtils.reverse(lut);

                startAngle = endAngle;
            }

            // startOffset subtracts two full turns so that degangle minus it is positive before
            // the modulo. atan2 gives at most ±180000 and startAngle % 360 stays within ±360000,
            // so the difference is at least 180000, and % 360000 never yields a negative index.
            startOffset = (int) Math.round(startAngle % 360.0 * 1000.0) - 720000;

            // midpoint is the middle of the gap outside the sweep, that is sweep + (360000 -
            // sweep) / 2. Angles past it are nearer the start by wrapping round, so they take the
            // first entry.
            midpoint = 180000 + sweep / 2;
            // indexScale is 1000 / sweep in 16-bit fixed point, so degangle * indexScale >> 16
            // maps 0..sweep onto 0..1000. Since degangle is at most sweep there, the product is at
            // most 65536000 and fits an int.
            indexScale = 65536000 / sweep;
        }

        @Override
        int colorAt(int x, int y) {
            // Angles run clockwise from straight up. The y difference is flipped because y grows
            // downward, and x comes first in atan2.
            double angle = Math.atan2(x - centerX, centerY - y);
            int degangle = (int) Math.round(angle * degreesScale);
            degangle -= startOffset;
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
}

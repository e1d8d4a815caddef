package RalriTia;

import java.util.Arrays;

/**
 * Reduces the colours of an image to a palette by median cut. Pixels are counted with add, in a
 * histogram of 5 bits a channel; the palette is made on first use. Slots below firstFreeSlot are
 * reserved for the caller and never returned as the nearest colour. The transparency byte of
 * every colour is ignored, and palette entries are opaque.
 */
class ColorQuantizer implements DrawBMP.Quantizer {
    private int maxColors;
    private int firstFreeSlot;

    // Histogram: pixel count and channel sums of each 15-bit cell
    private int[] counts = new int[32768];
    private long[] redSums = new long[32768];
    private long[] greenSums = new long[32768];
    private long[] blueSums = new long[32768];

    private int[] palette;          // null until the palette is made
    private int colorCount;
    private int[] cellIndex;        // palette slot of each cell, -1 if none yet

    ColorQuantizer(int maxColors, int firstFreeSlot) {
        // The cap keeps reserved and found colours within 256 slots: a firstFreeSlot of 16 allows
        // at most 240 found colours.
        this.maxColors = Math.min(maxColors, 256 - firstFreeSlot);
        this.firstFreeSlot = firstFreeSlot;
    }

    void add(int color) {
        int cell = cellOf(color);
        counts[cell]++;
        // Full 8-bit channel sums are kept, so each palette colour is the true mean of its pixels,
        // not the centre of a 5-bit cell.
        redSums[cell] += (color >> 16) & 0xff;
        greenSums[cell] += (color >> 8) & 0xff;
        blueSums[cell] += color & 0xff;
    }

    // 256 entries: the reserved slots (0), then the colours found
    public int[] palette() {
        build();
        return palette;
    }

    // Slots in use, reserved ones included
    public int colorCount() {
        build();
        return colorCount;
    }

    public int nearestIndex(int red, int green, int blue) {
        build();
        int best = firstFreeSlot;
        int bestDistance = Integer.MAX_VALUE;
        // Only the found colours are searched. When there are none, firstFreeSlot itself is
        // returned.
        for (int i = firstFreeSlot; i < colorCount; ++i) {
            int c = palette[i];
            int dr = ((c >> 16) & 0xff) - red;
            int dg = ((c >> 8) & 0xff) - green;
            int db = (c & 0xff) - blue;
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
                // A distance of 0 cannot be beaten, so the search stops there.
                if (d == 0)
                    break;
            }
        }
        return best;
    }

    // The slot of the box holding the colour's cell; a cell never counted takes the nearest
    public int colorAt(int color) {
        build();
        int cell = cellOf(color);
        // The result is stored for the cell, so later colours in the same cell skip the search.
        if (cellIndex[cell] < 0)
            cellIndex[cell] = nearestIndex((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
        return cellIndex[cell];
    }

    private static int cellOf(int color) {
        // This keeps the top 5 bits of each channel, placing red in bits 10-14, green in 5-9 and
        // blue in 0-4. The transparency byte is dropped.
        return ((color >> 9) & 0x7c00) | ((color >> 6) & 0x3e0) | ((color >> 3) & 0x1f);
    }

    /**
     * Median cut: starting from the bounding box of all counted cells, the box with the largest
     * pixel count times longest side is split across that side at its median, until there are
     * maxColors boxes or no box holds more than one cell. Each box gives the mean colour of its
     * pixels.
     */
    private void build() {
        // The palette is built only once. Pixels added after the first query are counted but
        // change nothing.
        if (palette != null)
            return;
        palette = new int[256];
        cellIndex = new int[32768];
        Arrays.fill(cellIndex, -1);
        // At least one row is allocated, so the array exists when maxColors is 0 or less. In that
        // case no box is made and only the reserved slots remain.
        int[][] boxes = new int[Math.max(1, maxColors)][];
        int boxCount = 0;
        // The start box spans all 32 x 32 x 32 cells. shrink fills in its pixel and cell counts.
        int[] all = shrink(new int[]{0, 31, 0, 31, 0, 31, 0, 0});
        if (all != null && maxColors > 0)
            boxes[boxCount++] = all;
        while (boxCount < maxColors) {
            int chosen = -1;
            long bestScore = 0;
            for (int i = 0; i < boxCount; ++i) {
                int[] b = boxes[i];
                int side = Math.max(b[1] - b[0], Math.max(b[3] - b[2], b[5] - b[4]));
                // The product is a long because a pixel count near the int limit, times a side of
                // up to 31, would overflow an int.
                long score = (long)b[6] * side;
                // A one-cell box cannot be split. If every box has one cell, the loop ends before
                // maxColors is reached.
                if (b[7] > 1 && score > bestScore) {
                    bestScore = score;
                    chosen = i;
                }
            }
            if (chosen < 0)
                break;
            int[][] halves = split(boxes[chosen]);
            // Both halves come from shrink and each keeps pixels, so neither is null.
            boxes[chosen] = halves[0];
            boxes[boxCount++] = halves[1];
        }

        colorCount = firstFreeSlot;
        for (int i = 0; i < boxCount; ++i) {
            int[] b = boxes[i];
            long r = 0, g = 0, bl = 0, n = 0;
            for (int red = b[0]; red <= b[1]; ++red)
                for (int green = b[2]; green <= b[3]; ++green)
                    for (int blue = b[4]; blue <= b[5]; ++blue) {
                        int cell = (red << 10) | (green << 5) | blue;
                        if (counts[cell] > 0) {
                            n += counts[cell];
                            r += redSums[cell];
                            g += greenSums[cell];
                            bl += blueSums[cell];
                            // Every counted cell is mapped to its box's slot here. colorAt fills
                            // in uncounted cells later.
                            cellIndex[cell] = colorCount;
                        }
                    }
            // Adding n / 2 rounds the mean to the nearest value. n is above zero because every box
            // holds counted cells.
            palette[colorCount++] = (int)((r + n / 2) / n) << 16 | (int)((g + n / 2) / n) << 8 | (int)((bl + n / 2) / n);
        }
    }

    /**
     * A box is {redMin, redMax, greenMin, greenMax, blueMin, blueMax, pixels, cells} in cell
     * units, inclusive. Returns the box shrunk to its counted cells, null if it has none.
     */
    private int[] shrink(int[] b) {
        // The bounds start inverted (min 31, max 0) so that the first counted cell sets both.
        int[] s = {31, 0, 31, 0, 31, 0, 0, 0};
        for (int red = b[0]; red <= b[1]; ++red)
            for (int green = b[2]; green <= b[3]; ++green)
                for (int blue = b[4]; blue <= b[5]; ++blue) {
                    int n = counts[(red << 10) | (green << 5) | blue];
                    if (n > 0) {
                        s[0] = Math.min(s[0], red);
                        s[1] = Math.max(s[1], red);
                        s[2] = Math.min(s[2], green);
                        s[3] = Math.max(s[3], green);
                        s[4] = Math.min(s[4], blue);
                        s[5] = Math.max(s[5], blue);
                        s[6] += n;
                        s[7]++;
                    }
                }
        return (s[7] == 0) ? null : s;
    }

    // Splits a box of more than one cell across its longest side so both halves keep pixels
    private int[][] split(int[] b) {
        int axis = 0;
        // On ties the earlier axis wins: red, then green, then blue.
        if (b[3] - b[2] > b[1] - b[0])
            axis = 1;
        if (b[5] - b[4] > b[2 * axis + 1] - b[2 * axis])
            axis = 2;
        int lo = b[2 * axis];
        int hi = b[2 * axis + 1];
        // Pixels on each plane across the axis
        int[] plane = new int[32];
        for (int red = b[0]; red <= b[1]; ++red)
            for (int green = b[2]; green <= b[3]; ++green)
                for (int blue = b[4]; blue <= b[5]; ++blue) {
                    int v = (axis == 0) ? red : ((axis == 1) ? green : blue);
                    plane[v] += counts[(red << 10) | (green << 5) | blue];
                }
        // The cut lies after the plane where half the pixels are reached, before the last plane
        int cut = lo;
        int sum = plane[lo];
        // The cut stops at hi - 1 at the latest. Both edge planes of a shrunk box hold pixels, so
        // the first half keeps plane lo and the second keeps plane hi.
        while (cut < hi - 1 && sum * 2 < b[6]) {
            ++cut;
            sum += plane[cut];
        }
        int[] first = b.clone();
        int[] second = b.clone();
        first[2 * axis + 1] = cut;
        second[2 * axis] = cut + 1;
        return new int[][]{shrink(first), shrink(second)};
    }
}

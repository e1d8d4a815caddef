package RalriTia;

import java.util.Vector;

//
// The legend box of a chart: keys (a color square and a text each) added with addKey, laid out in
// a grid. Columns: a positive number of columns, 0 = all keys in one row (flow), Chart.AutoGrid
// (-2) = as many columns as fit a width set with setSize (one row without one). The box keeps the
// text box style (font, colors, background, margins); its position is that of a text box.
//
public class LegendBox extends DrawableTextBox
{
    //
    // The position that marks the legend as not placed: such a legend is not drawn.
    //
    private static final int unsetPos = 0xff800001;

    //
    // Space between the columns and between the rows, and between a key's square and its text
    //
    private static final int colGap = 8;
    /**
     * rowGap is subtracted once after the last row, so it only appears between rows.
     */
    private static final int rowGap = 2;
    private static final int keyGap = 4;

    private int cols = 1;

    //
    // The keys: text, color and, after layout, the laid-out text and the position within the box
    //
    private Vector keys = new Vector();

    private static class Key
    {
        String text;
        int color;
        TTFText layout;
        int x;
        int y;
    }

    public LegendBox()
    {
        super(null);
    }

    //
    // Sets the number of columns (0 = one row, Chart.AutoGrid = automatic).
    //
    public void setCols(int cols)
    {
        this.cols = cols;
    }

    //
    // Adds a key: a square of the color and the text.
    //
    public void addKey(String text, int color)
    {
        Key k = new Key();
        k.text = text;
        k.color = color;
        keys.add(k);
    }

    //
    // The side of a key's color square
    //
    private int keySize()
    {
        // A square is 0.8 of the font size and at least 4 pixels. A 10-point font gives 8, and a
        // 3-point font gives 4.
        return Math.max(4, (int)Math.round(fontSize * 0.8));
    }

    //
    // The width of the grid of keys with the given number of columns (columnWidths receives the
    // width of each column).
    //
    private int gridWidth(int n, int[] columnWidths)
    {
        // The widths are reset, because the AutoGrid loop reuses this array with fewer columns.
        java.util.Arrays.fill(columnWidths, 0);
        for (int i = 0; i < keys.size(); ++i)
        {
            Key k = (Key)keys.get(i);
            // Key i goes to column i % n. The keys must already be laid out by layoutBox.
            columnWidths[i % n] = Math.max(columnWidths[i % n], keySize() + keyGap + k.layout.width);
        }
        // Gaps fall only between columns. For two columns of 40 and 30 the width is 8 + 40 + 30 =
        // 78.
        int w = (n - 1) * colGap;
        for (int i = 0; i < n; ++i)
            w += columnWidths[i];
        return w;
    }

    //
    // Lays out the keys and sizes and places the box.
    //
    void layoutBox(DrawArea d)
    {
        int count = keys.size();
        // A legend that is unplaced or empty gets no layout; drawBox skips the same cases.
        if ((posX == unsetPos) || (count == 0))
            return;

        for (int i = 0; i < count; ++i)
        {
            Key k = (Key)keys.get(i);
            k.layout = TTFText.layout(d, k.text, fontName, fontIndex, fontSize, fontWidth, 0, false);
        }

        // number of columns
        int n = (cols > 0) ? Math.min(cols, count) : count;
        int[] columnWidths = new int[n];
        int contentWidth = gridWidth(n, columnWidths);
        if ((cols == Chart.AutoGrid) && (fixedWidth > 0))
        {
            // One column is removed at a time until the grid fits inside margins 1 and 3. The loop
            // stops at one column even if that still overflows.
            while ((n > 1) && (contentWidth > fixedWidth - margin(1) - margin(3)))
                contentWidth = gridWidth(--n, columnWidths);
        }

        // key positions relative to the content, row by row
        int y = 0;
        for (int row = 0; row * n < count; ++row)
        {
            int rowHeight = 0;
            int x = 0;
            for (int col = 0; (col < n) && (row * n + col < count); ++col)
            {
                Key k = (Key)keys.get(row * n + col);
                k.x = x;
                k.y = y;
                // A row is as tall as its tallest square or text.
                rowHeight = Math.max(rowHeight, Math.max(keySize(), k.layout.height));
                x += columnWidths[col] + colGap;
            }
            y += rowHeight + rowGap;
        }
        // For rows of 12 and 14 pixels, y is 12 + 2 + 14 + 2 = 30 and the height is 28.
        int contentHeight = y - rowGap;

        sizeBox(contentWidth, contentHeight);
        // An automatic alignment (-1) places the box by its top-left corner.
        placeAt(posX, posY, (alignment == -1) ? Chart.TopLeft : alignment);
    }

    //
    // Draws the box and its keys.
    //
    void drawBox(DrawArea d)
    {
        if ((posX == unsetPos) || keys.isEmpty())
            return;
        paintBackground(d, leftX, topY, boxWidth, boxHeight);
        int left = leftX + margin(3);
        int top = topY + margin(0);
        int size = keySize();
        for (int i = 0; i < keys.size(); ++i)
        {
            Key k = (Key)keys.get(i);
            int lineHeight = Math.max(size, k.layout.height);
            int keyTop = top + k.y + (lineHeight - size) / 2;
            // Each square is centered vertically on its key's line. The squares are drawn even
            // when the text is not.
            d.rect(left + k.x, keyTop, left + k.x + size - 1, keyTop + size - 1, k.color, k.color);
            if (fontColor != Chart.Transparent)
                d.drawText(k.layout.segments, 0, k.layout.segments.size(), left + k.x + size + keyGap + k.layout.originX,
                    top + k.y + (lineHeight - k.layout.height) / 2 + k.layout.originY, fontColor);
        }
    }
}

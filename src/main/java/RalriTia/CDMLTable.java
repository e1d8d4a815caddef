package RalriTia;

//
// A table of text cells. Each cell is a text box with a border; the cells of a column share its
// width and the cells of a row share its height. A width set on a column style (a height set on a
// row style) fixes the size of that column (row); otherwise it fits the widest (tallest) cell.
// Neighbouring cells share their border line.
//
public class CDMLTable extends DrawLayer
{
    private DrawArea drawArea;
    private int rowCount;
    private int colCount;

    //
    // The cells (row by row) and the row and column styles
    //
    private DrawableTextBox[] cells;
    private DrawableTextBox[] rowStyles;
    private DrawableTextBox[] colStyles;

    //
    // The anchor and its alignment, and the laid-out table
    //
    private int posX = 0;
    private int posY = 0;
    private int alignment = Chart.TopLeft;
    private boolean placed = false;
    private int left = 0;
    private int top = 0;
    private int[] colWidths;
    private int[] rowHeights;

    //
    // Creates a table with the given number of rows and columns.
    //
    CDMLTable(DrawArea d, int rows, int cols)
    {
        drawArea = d;
        rowCount = rows;
        colCount = cols;
        cells = new DrawableTextBox[rows * cols];
        for (int i = 0; i < cells.length; ++i)
        {
            cells[i] = new DrawableTextBox(d);
            cells[i].setBackground(Chart.Transparent, Chart.LineColor);
        }
        rowStyles = new DrawableTextBox[rows];
        for (int i = 0; i < rows; ++i)
            rowStyles[i] = new DrawableTextBox(d);
        colStyles = new DrawableTextBox[cols];
        for (int i = 0; i < cols; ++i)
            colStyles[i] = new DrawableTextBox(d);
        colWidths = new int[cols];
        rowHeights = new int[rows];
    }

    //
    // Sets the position of the table: the point of the table named by the alignment is at (x, y).
    //
    public void setPos(int x, int y, int alignment)
    {
        posX = x;
        posY = y;
        this.alignment = alignment;
        placed = false;
    }

    //
    // Puts the top-left corner of the table at (x, y).
    //
    void placeTopLeft(int x, int y)
    {
        left = x;
        top = y;
        placed = true;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColCount()
    {
        return colCount;
    }

    //
    // The style of a row and of a column.
    //
    public TextBox getRowStyle(int row)
    {
        return rowStyles[row];
    }

    public TextBox getColStyle(int col)
    {
        return colStyles[col];
    }

    //
    // The cell at the given column and row.
    //
    public TextBox getCell(int col, int row)
    {
        // Cells are stored row by row, but the arguments are column first: getCell(2, 1) in a
        // 3-column table is cells[5].
        return cells[row * colCount + col];
    }

    //
    // Computes the column widths and row heights.
    //
    public void layout()
    {
        java.util.Arrays.fill(colWidths, 0);
        java.util.Arrays.fill(rowHeights, 0);
        for (int row = 0; row < rowCount; ++row)
        {
            for (int col = 0; col < colCount; ++col)
            {
                DrawableTextBox cell = cells[row * colCount + col];
                // Draw leaves each cell sized to its column and row plus one. That size is cleared
                // here so it does not feed into the measured width and height.
                cell.setSize(0, 0);
                cell.measure(drawArea);
                colWidths[col] = Math.max(colWidths[col], cell.getWidth());
                rowHeights[row] = Math.max(rowHeights[row], cell.getHeight());
            }
        }
        // A fixed size replaces the measured one even when a cell is wider or taller. A size of 0
        // or less means the column or row fits its cells.
        for (int col = 0; col < colCount; ++col)
            if (colStyles[col].fixedWidth > 0)
                colWidths[col] = colStyles[col].fixedWidth;
        for (int row = 0; row < rowCount; ++row)
            if (rowStyles[row].fixedHeight > 0)
                rowHeights[row] = rowStyles[row].fixedHeight;
    }

    public int getColWidth(int col)
    {
        return colWidths[col];
    }

    public int getRowHeight(int row)
    {
        return rowHeights[row];
    }

    //
    // The size of the laid-out table, including the closing border line.
    //
    public int getWidth()
    {
        // Neighbouring cells share their border line, so the width is the sum of the column widths
        // plus one closing line: columns of 40 and 60 give 101.
        int w = 1;
        for (int i = 0; i < colCount; ++i)
            w += colWidths[i];
        return w;
    }

    public int getHeight()
    {
        int h = 1;
        for (int i = 0; i < rowCount; ++i)
            h += rowHeights[i];
        return h;
    }

    //
    // Draws the cells.
    //
    void draw(DrawArea d)
    {
        // Layout runs on every draw, so text or styles changed since the last draw are measured
        // again.
        layout();
        // A corner set by placeTopLeft takes precedence over the anchor until the next setPos.
        if (!placed)
        {
            left = posX - DrawArea.alignedX(getWidth(), alignment);
            top = posY - DrawArea.alignedY(getHeight(), alignment);
        }
        int y = top;
        for (int row = 0; row < rowCount; ++row)
        {
            int x = left;
            for (int col = 0; col < colCount; ++col)
            {
                DrawableTextBox cell = cells[row * colCount + col];
                // Each cell is one pixel wider and taller than its slot, while x and y advance by
                // the slot only. Its right and bottom borders therefore fall on the next cell's
                // left and top borders.
                cell.setSize(colWidths[col] + 1, rowHeights[row] + 1);
                cell.drawAt(d, x, y);
                x += colWidths[col];
            }
            y += rowHeights[row];
        }
    }
}

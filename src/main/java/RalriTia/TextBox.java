package RalriTia;

//
// A box holding a text, with its font, colors, background and position. DrawableTextBox lays it
// out and draws it.
//
// Placement: (posX, posY) is the anchor. On an axis where the box has an automatic size (0), the
// point of the box named by the alignment sits at the anchor; on an axis with a fixed size the
// box starts at the anchor and the text is aligned inside it. For example a title set to
// alignment 8 with the size (chart width, 0) spans the top of the chart with its text centered.
//
public abstract class TextBox extends DrawLayer
{
    //
    // The text and its font
    //
    String text = null;
    String fontName = null;
    int fontIndex = 0;
    double fontSize = 8;
    double fontWidth = 8;
    int fontColor = Chart.TextColor;
    double fontAngle = 0;
    boolean vertical = false;

    //
    // The alignment (keypad code 1 - 9 or 10 - 13, -1 = automatic).
    //
    int alignment = Chart.TopLeft;

    //
    // The anchor, and the size set by the user (0 = automatic)
    //
    int posX = 0;
    int posY = 0;
    int fixedWidth = 0;
    int fixedHeight = 0;

    //
    // The background, border, effect (raised/sunken size or a Chart effect code), corner radii
    // (top-left, top-right, bottom-right, bottom-left) and margins (top, right, bottom, left;
    // -1 = automatic).
    //
    int bgColor = Chart.Transparent;
    int edgeColor = Chart.Transparent;
    int effect = 0;
    int[] radii = { 0, 0, 0, 0 };
    int[] margins = { -1, -1, -1, -1 };

    //
    // The chart the box belongs to, if it needs to know (titles avoid the thick frame).
    //
    BaseChart parentChart = null;

    //
    // The bounds of the box after it has been placed, and whether a placement overrides the
    // anchor and alignment.
    //
    int leftX = 0;
    int topY = 0;
    int boxWidth = 0;
    int boxHeight = 0;
    boolean placed = false;

    //
    // Sets the text.
    //
    public void setText(String text)
    {
        this.text = text;
    }

    //
    // Sets the font: a font file or family name, or a style keyword ("normal", "bold", "italic",
    // "bolditalic").
    //
    public void setFontStyle(String font)
    {
        // Face index 0 replaces any index set before.
        setFontStyle(font, 0);
    }

    //
    // Sets the font and the index of the face in a font collection file.
    //
    public void setFontStyle(String font, int fontIndex)
    {
        this.fontName = font;
        this.fontIndex = fontIndex;
    }

    //
    // Sets the font size in pixels.
    //
    public void setFontSize(double size)
    {
        fontSize = size;
        // Width is reset too, so any earlier horizontal stretch is dropped.
        fontWidth = size;
    }

    //
    // Sets the font color.
    //
    public void setFontColor(int color)
    {
        fontColor = color;
    }

    //
    // Sets the angle of the text in degrees, anticlockwise.
    //
    public void setFontAngle(double angle)
    {
        // This also turns vertical stacking off.
        setFontAngle(angle, false);
    }

    //
    // Sets the angle of the text, and whether the characters are stacked vertically.
    //
    public void setFontAngle(double angle, boolean vertical)
    {
        fontAngle = angle;
        this.vertical = vertical;
    }

    //
    // Sets the alignment (-1 = automatic).
    //
    public void setAlignment(int align)
    {
        alignment = align;
    }

    //
    // Sets the anchor of the box.
    //
    public void setPos(int x, int y)
    {
        posX = x;
        posY = y;
        // Clearing placed lets the new anchor and alignment override an earlier placement.
        placed = false;
    }

    //
    // Sets the size of the box. 0 means the size follows the text.
    //
    public void setSize(int width, int height)
    {
        // Either value may be 0 to leave that axis automatic. A fixed size changes how the anchor
        // is used (see the class comment).
        fixedWidth = width;
        fixedHeight = height;
    }

    //
    // Sets the width of the box. 0 means the width follows the text.
    //
    public void setWidth(int width)
    {
        fixedWidth = width;
    }

    //
    // Sets the height of the box. 0 means the height follows the text.
    //
    public void setHeight(int height)
    {
        fixedHeight = height;
    }

    //
    // Sets the background color.
    //
    public void setBackground(int color)
    {
        // The border becomes transparent and the effect 0, replacing any set earlier.
        setBackground(color, Chart.Transparent, 0);
    }

    //
    // Sets the background and border colors.
    //
    public void setBackground(int color, int edgeColor)
    {
        setBackground(color, edgeColor, 0);
    }

    //
    // Sets the background and border colors, and the border effect: a raised (positive) or
    // sunken (negative) size, or an effect code such as Chart.glassEffect or Chart.flatBorder.
    //
    public void setBackground(int color, int edgeColor, int effect)
    {
        bgColor = color;
        this.edgeColor = edgeColor;
        this.effect = effect;
    }

    //
    // Sets the radii of the corners.
    //
    public void setRoundedCorners(int topLeft, int topRight, int bottomRight, int bottomLeft)
    {
        // Assigns a fresh array, so an array read from this field before keeps its old values.
        radii = new int[] { topLeft, topRight, bottomRight, bottomLeft };
    }

    //
    // Sets the margin between the border and the text on all sides.
    //
    public void setMargin(int m)
    {
        // Sets all four margins to m, replacing the automatic -1 on every side.
        margins = new int[] { m, m, m, m };
    }

    //
    // Sets the chart the box belongs to.
    //
    void setParentChart(BaseChart c)
    {
        parentChart = c;
    }

    //
    // The image map coordinates of the box, shifted by the given offset.
    //
    public String getImageCoor(int offsetX, int offsetY)
    {
        // Offsets shift the coordinates, for a chart drawn at a position inside a larger image.
        return CurveSmoother.coordsText(imageCoords(), offsetX, offsetY);
    }

    //
    // The image map coordinates of the placed box
    //
    int[] imageCoords()
    {
        // Right and bottom are inclusive. leftX 10 with width 50 spans 10 to 59.
        return new int[] { leftX, topY, leftX + boxWidth - 1, topY + boxHeight - 1 };
    }

    //
    // The bounds of the box after layout.
    //
    public int getLeftX()
    {
        return leftX;
    }

    public int getTopY()
    {
        return topY;
    }

    public int getWidth()
    {
        return boxWidth;
    }

    public int getHeight()
    {
        return boxHeight;
    }
}

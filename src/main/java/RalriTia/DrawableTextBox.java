package RalriTia;

//
// A text box that lays itself out with TTFText and draws on a DrawArea: the background box
// through the box painter, then the text. Titles, free text, axis labels, marks, meter zones,
// table cells and the legend are drawn by it.
//
class DrawableTextBox extends TextBox implements Cloneable
{
    //
    // The margin used on a side whose margin is automatic
    //
    static final int defaultMargin = 2;

    //
    // The drawing surface the box is measured with when no DrawArea is passed
    //
    DrawArea drawArea;

    DrawableTextBox(DrawArea d)
    {
        drawArea = d;
    }

    //
    // Layout hook: the margin of a side (0 top, 1 right, 2 bottom, 3 left) given the margin set
    // for it (negative = automatic).
    //
    int adjustMargin(int margin, int side)
    {
        return (margin < 0) ? defaultMargin : margin;
    }

    int margin(int side)
    {
        return adjustMargin(margins[side], side);
    }

    //
    // Lays out the text and sizes the box. Returns the laid-out text, or null when there is none.
    //
    TTFText measure(DrawArea d)
    {
        // A null d measures with the box's own drawArea. Empty text gives no layout and content
        // size 0, so the box is margins only, 4 by 4 with automatic margins.
        TTFText t = isEmpty() ? null : TTFText.layout((d == null) ? drawArea : d, text, fontName, fontIndex, fontSize,
            fontWidth, fontAngle, vertical);
        sizeBox((t == null) ? 0 : t.width, (t == null) ? 0 : t.height);
        return t;
    }

    //
    // Sizes the box around content of the given size plus the margins, where the size is not fixed.
    //
    void sizeBox(int contentWidth, int contentHeight)
    {
        // A fixed size above 0 wins over content. For example, content 50 wide with automatic
        // margins gives 50 + 2 + 2 = 54.
        boxWidth = (fixedWidth > 0) ? fixedWidth : contentWidth + margin(1) + margin(3);
        boxHeight = (fixedHeight > 0) ? fixedHeight : contentHeight + margin(0) + margin(2);
    }

    //
    // Puts the measured box at an anchor (see TextBox for the rule). -1 (automatic) centers.
    //
    void placeAt(int x, int y, int align)
    {
        if (align == -1)
            align = Chart.Center;
        // On a fixed-size side the point is taken as the box's own edge, not an align point.
        leftX = (fixedWidth > 0) ? x : x - DrawArea.alignedX(boxWidth, align);
        topY = (fixedHeight > 0) ? y : y - DrawArea.alignedY(boxHeight, align);
    }

    //
    // Draws the placed box: the background through the box hook, then the text aligned inside.
    //
    private void paint(DrawArea d, TTFText t)
    {
        paintBackground(d, leftX, topY, boxWidth, boxHeight);
        if ((t == null) || (fontColor == Chart.Transparent))
            return;
        int align = (alignment == -1) ? Chart.Center : alignment;
        // Text is aligned in the space left inside the margins. A box 100 wide with margins 2 and
        // text 60 wide leaves 36 to share out by the alignment.
        int textX = leftX + margin(3) + DrawArea.alignedX(boxWidth - margin(1) - margin(3) - t.width, align);
        int textY = topY + margin(0) + DrawArea.alignedY(boxHeight - margin(0) - margin(2) - t.height, align);
        d.drawText(t.segments, 0, t.segments.size(), textX + t.originX, textY + t.originY, fontColor);
    }

    //
    // Lays out and draws the box at its anchor, or where setAlignedPos placed it.
    //
    void draw(DrawArea d)
    {
        TTFText t = measure(d);
        // A box placed by setAlignedPos, drawAligned or drawAt keeps that place, since placed
        // stays true.
        if (!placed)
            placeAt(posX, posY, alignment);
        paint(d, t);
    }

    //
    // Places the box with its align point at (x, y).
    //
    void setAlignedPos(int x, int y, int align)
    {
        posX = x;
        posY = y;
        // No DrawArea is passed here, so the box is measured with its own drawArea.
        measure(null);
        placeAt(x, y, align);
        placed = true;
    }

    //
    // Places the box at its anchor with the given alignment and draws it.
    //
    void drawAligned(DrawArea d, int align)
    {
        TTFText t = measure(d);
        placeAt(posX, posY, align);
        placed = true;
        paint(d, t);
    }

    //
    // Lays out and draws the box with its top-left corner at (x, y).
    //
    void drawAt(DrawArea d, int left, int top)
    {
        TTFText t = measure(d);
        leftX = left;
        topY = top;
        placed = true;
        paint(d, t);
    }

    //
    // Box hook: paints the background of the box occupying the given rectangle.
    //
    void paintBackground(DrawArea d, int x, int y, int width, int height)
    {
        // Corners are inclusive, so a box 10 wide at x = 5 spans 5 to 14.
        paintBox(d, x, y, x + width - 1, y + height - 1, bgColor, edgeColor, effect, false);
    }

    //
    // Paints a box from (x1, y1) to (x2, y2) with the corner radii of this box. The effect is a
    // raised (positive) or sunken (negative) size, or one of Chart's effect codes: bar lighting,
    // cylinder/phong lighting, flat border, glass (and soft lighting). With clip and a transparent
    // fill the effect covers the whole box, border included, in the edge color.
    //
    void paintBox(DrawArea d, int x1, int y1, int x2, int y2, int fill, int edge, int effect, boolean clip)
    {
        // Must come before lighting, so that the lighting shades the edge color that now fills the
        // box.
        if (clip && (fill == Chart.Transparent))
        {
            fill = edge;
            edge = Chart.Transparent;
        }

        // Lighting turns the fill into a shaded color across the box
        if (Chart.isBarLighting(effect))
            fill = d.shadeColor(Chart.lightingBars(effect, 1.0), null, fill, x1, y2, x1, y1);
        else if (Chart.isEffectFlagged(effect))
        {
            // Math.max(1, ...) keeps the shading span at least 1 on a box of zero width or height.
            if (Chart.effectTypeCode(effect) == Chart.Left)
                fill = d.shadeColor(Chart.phongPoints(effect, Math.max(1, x2 - x1), 0), null, fill, x1, y1, x2, y1);
            else
                fill = d.shadeColor(Chart.phongPoints(effect, 0, Math.max(1, y2 - y1)), null, fill, x1, y1, x1, y2);
        }

        if (Chart.isBorderStyle(effect))
        {
            // flat border of the given width in the edge color
            int w = Math.abs(effect) & 0xfff;
            frame(d, x1, y1, x2, y2, radii, edge, edge, 0);
            frame(d, x1 + w, y1 + w, x2 - w, y2 - w, radii, Chart.Transparent, fill, 0);
        }
        else if ((effect & 0xf0802000) == 0x802000)
        {
            // glass: the fill with a white glare fading out from the glare side (Top, Left,
            // Bottom, Right), over a part of the box growing with the glare size
            frame(d, x1, y1, x2, y2, radii, edge, fill, 0);
            // Bits 16-17 hold the glare size and bits 18-19 the side. A size of 0 draws no glare.
            int size = (effect >> 16) & 3;
            int side = (effect >> 18) & 3;
            if (size > 0)
            {
                // The glare covers (size + 2) eighths of the box across the glare side. For
                // example, height 80 with size 2 gives 80 * 4 / 8 = 40.
                int len = ((side % 2 == 0) ? (y2 - y1) : (x2 - x1)) * (size + 2) / 8;
                int gx1 = (side == 3) ? x2 - len : x1;
                int gy1 = (side == 2) ? y2 - len : y1;
                int gx2 = (side == 1) ? x1 + len : x2;
                int gy2 = (side == 0) ? y1 + len : y2;
                // The top byte falls by 0x18 per size step: 0x58 for size 1, 0x40 for size 2, 0x28
                // for size 3.
                int from = ((0x70 - size * 0x18) << 24) | 0xffffff;
                int glare = (side % 2 == 0) ? d.linearGradientColor(x1, (side == 0) ? gy1 : gy2, x1,
                    (side == 0) ? gy2 : gy1, from, 0xfeffffff, false) : d.linearGradientColor((side == 1) ? gx1 :
                    gx2, y1, (side == 1) ? gx2 : gx1, y1, from, 0xfeffffff, false);
                // only the corners on the glare side stay rounded
                int corners = new int[] { 3, 9, 12, 6 }[side];
                int[] r = new int[4];
                for (int i = 0; i < 4; ++i)
                    r[i] = (((corners >> i) & 1) != 0) ? radii[i] : 0;
                frame(d, gx1, gy1, gx2, gy2, r, Chart.Transparent, glare, 0);
            }
        }
        else
            frame(d, x1, y1, x2, y2, radii, edge, fill, (Chart.isBarLighting(effect) || Chart.isEffectFlagged(effect))
                ? 0 : effect);
    }

    //
    // A rectangle, drawn as a background frame when it has rounded corners or a 3D border.
    //
    private static void frame(DrawArea d, int x1, int y1, int x2, int y2, int[] r, int edge, int fill, int raised)
    {
        // A plain rect is used only with no raised border and no positive radius.
        if ((raised == 0) && (r[0] <= 0) && (r[1] <= 0) && (r[2] <= 0) && (r[3] <= 0))
            d.rect(x1, y1, x2, y2, edge, fill);
        else
            d.drawBackgroundFrame(x1, y1, x2, y2, r[0], r[1], r[2], r[3], edge, fill, raised);
    }

    //
    // The font angle
    //
    double getFontAngle()
    {
        return fontAngle;
    }

    //
    // An independent copy of the box and its style
    //
    TextBox copy()
    {
        try
        {
            // clone() is shallow, so the radii and margins arrays are copied to keep the copy's
            // style separate.
            DrawableTextBox copy = (DrawableTextBox)clone();
            copy.radii = radii.clone();
            copy.margins = margins.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    //
    // The font size (height) and width
    //
    double getFontSize()
    {
        return fontSize;
    }

    double getFontWidth()
    {
        return fontWidth;
    }

    //
    // The font color
    //
    int getFontColor()
    {
        return fontColor;
    }

    //
    // The alignment, -1 = automatic
    //
    int getAlignment()
    {
        return alignment;
    }

    //
    // The text
    //
    String getText()
    {
        return text;
    }

    //
    // Whether there is no text
    //
    boolean isEmpty()
    {
        return (text == null) || (text.length() == 0);
    }

    //
    // The background color, border color and effect
    //
    int getBgColor()
    {
        return bgColor;
    }

    int getEdgeColor()
    {
        return edgeColor;
    }

    int getEffect()
    {
        return effect;
    }
}

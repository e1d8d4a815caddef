package RalriTia;

/**
 * One run of laid-out text, as made by TTFText. The raster path paints its glyph bitmap; the vector
 * targets (VectorRenderer, PdfRenderer) write the run's text in its font instead.
 *
 * Coordinates are relative to the origin of the text block, with y growing upward: the run's
 * baseline starts at (x + dx, y + dy).
 */
class TextSegment
{
    String text;                ///< The text of the run
    int color = -1;             ///< The run's colour, -1 = the colour of the block
    GlyphBitmap glyph;          ///< The rasterised run, null = nothing to paint
    double x, y;                ///< Pen position of the run's baseline start
    double dx, dy;              ///< Offset added to the pen position

    // Font identity, for the vector targets
    java.awt.Font font;         ///< The AWT font the run was laid out with (size in pixels)
    String fontFamily;          ///< Family name of that font
    String fontFile;            ///< The font file, or null when none is known
    int fontIndex;              ///< Face index inside a font collection file
    double fontSize;            ///< Font height in pixels
    double fontWidth;           ///< Font width in pixels (equal to fontSize when not stretched)
    double angle;               ///< Rotation in degrees, anticlockwise
    boolean bold;               ///< Bold that the font file lacks and the target must synthesise
    boolean italic;             ///< Italic that the font file lacks and the target must synthesise
    double advance;             ///< Width of the run along its baseline, in pixels
}

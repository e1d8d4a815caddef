package RalriTia;

/**
 * The coverage bitmap of a rasterised text run (TextSegment.glyph).
 */
class GlyphBitmap
{
    /**
     * Positive values place the bitmap to the right of the pen position.
     */
    int offsetX;        ///< Distance from the pen position to the left column
    /**
     * Positive values place the top row above the baseline.
     */
    int offsetY;        ///< Distance from the baseline up to the top row
    int rows;           ///< Number of rows
    int columns;        ///< Number of columns
    /**
     * Row-major coverage. Format 5: 3 bytes a pixel (sub-pixel coverage); format 4: 1 byte a pixel,
     * grey coverage blended per channel; other formats: 1 byte a pixel, quantised to 8 levels.
     */
    byte[] data;
    /**
     * Format 5 needs rows * columns * 3 bytes of data; every other format needs rows * columns.
     */
    int format;
}

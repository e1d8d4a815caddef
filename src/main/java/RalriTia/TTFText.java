package RalriTia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

//
// Text layout and glyph rasterising with java.awt.Font. A layout is a list of TextSegments (one a
// line, or one a character for vertical text) carrying the rasterised run for the bitmap output
// and the font identity for the vector outputs.
//
class TTFText
{
    //
    // The TextSegments; their positions are relative to the origin (the start of the first
    // line's baseline), y up.
    //
    ArrayList segments = new ArrayList();

    //
    // The pixel size of the bounding box of the laid-out, rotated text.
    //
    int width;
    int height;

    //
    // The origin's position in that box, from its top-left corner, y down.
    //
    int originX;
    int originY;

    //
    // A font as resolved from a name: the AWT font at size 1 and the file behind it, if known.
    //
    private static class FontChoice
    {
        Font font;
        String file;
        int faceIndex;
        boolean bold;       // style the file lacks, to be synthesised by vector targets
        boolean italic;
    }

    //
    // Fonts created from files, keyed by path and face index.
    //
    private static final HashMap fileFonts = new HashMap();

    //
    // Font resolutions already in the boot log, which records each one once per process.
    //
    private static final HashSet loggedFonts = new HashSet();

    //
    // Installed font families, keyed by lower-case name.
    //
    private static HashMap families = null;

    //
    // Windows font file names and the family and style they hold.
    //
    private static final String[] windowsFonts = {
        "arial=Arial=0", "arialbd=Arial=1", "ariali=Arial=2", "arialbi=Arial=3",
        "times=Times New Roman=0", "timesbd=Times New Roman=1", "timesi=Times New Roman=2",
        "timesbi=Times New Roman=3", "cour=Courier New=0", "courbd=Courier New=1", "couri=Courier New=2",
        "courbi=Courier New=3", "verdana=Verdana=0", "verdanab=Verdana=1", "verdanai=Verdana=2",
        "verdanaz=Verdana=3", "tahoma=Tahoma=0", "tahomabd=Tahoma=1", "georgia=Georgia=0", "georgiab=Georgia=1",
        "georgiai=Georgia=2", "georgiaz=Georgia=3", "trebuc=Trebuchet MS=0", "trebucbd=Trebuchet MS=1",
        "trebucit=Trebuchet MS=2", "trebucbi=Trebuchet MS=3", "comic=Comic Sans MS=0", "comicbd=Comic Sans MS=1",
        "calibri=Calibri=0", "calibrib=Calibri=1", "calibrii=Calibri=2", "calibriz=Calibri=3" };

    //
    // Families tried, in order, when a requested family is not installed.
    //
    private static final String[][] substitutes = {
        { "Arial", "Liberation Sans", "DejaVu Sans", "SansSerif" },
        { "Times New Roman", "Liberation Serif", "DejaVu Serif", "Serif" },
        { "Courier New", "Liberation Mono", "DejaVu Sans Mono", "Monospaced" } };

    /**
     * Built once per process under the class lock. Keys are lower-cased so family lookups ignore
     * case.
     */
    private static synchronized HashMap installedFamilies()
    {
        if (families == null)
        {
            families = new HashMap();
            String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ENGLISH);
            for (int i = 0; i < names.length; ++i)
                families.put(names[i].toLowerCase(), names[i]);
            DrawArea.log("Font families installed: " + names.length);
        }
        return families;
    }

    //
    // Resolves a font name (a file name such as "arialbd.ttf", a family name optionally followed
    // by "Bold" and/or "Italic", or a keyword of DrawArea.fontFor) for the area.
    //
    private static FontChoice resolve(DrawArea d, String font, int fontIndex)
    {
        String name = d.fontFor(font);
        // The face index is part of the key because one collection name can yield different faces.
        String key = name + "|" + fontIndex;
        // The lookup and the store happen under one lock, so concurrent callers on one area
        // resolve a name only once.
        synchronized (d.fontCache)
        {
            FontChoice c = (FontChoice)d.fontCache.get(key);
            if (c == null)
            {
                c = resolveName(d, name, fontIndex);
                d.fontCache.put(key, c);
            }
            return c;
        }
    }

    private static FontChoice resolveName(DrawArea d, String name, int fontIndex)
    {
        String lower = name.toLowerCase();
        String family = name;
        int style = Font.PLAIN;
        if (lower.endsWith(".ttf") || lower.endsWith(".ttc") || lower.endsWith(".otf"))
        {
            // A readable file wins. Otherwise the name falls back to a family derived from the
            // file name.
            File file = d.findFontFile(name);
            FontChoice c = (file == null) ? null : fromFile(file, fontIndex);
            if (c != null)
                return c;
            // The name without directory and extension. "fonts/arialbd.ttf" gives "arialbd". With
            // no slash, lastIndexOf gives -1 and the stem starts at 0.
            String stem = lower.substring(Math.max(lower.lastIndexOf('/'), lower.lastIndexOf('\\')) + 1,
                lower.length() - 4);
            // The same span taken from the original name, keeping its case. "Fonts/Verdana.ttf"
            // gives "Verdana".
            family = name.substring(name.length() - 4 - stem.length(), name.length() - 4);
            for (int i = 0; i < windowsFonts.length; ++i)
            {
                String[] entry = windowsFonts[i].split("=");
                if (entry[0].equals(stem))
                {
                    family = entry[1];
                    // Style digits 0 to 3 are Font.PLAIN, BOLD, ITALIC and BOLD | ITALIC.
                    style = Integer.parseInt(entry[2]);
                }
            }
        }
        else
        {
            // Trailing style words: "Arial Bold Italic"
            for (boolean found = true; found; )
            {
                // The loop repeats while a style word was stripped. "Arial Bold Italic" sheds
                // "Italic", then "Bold", leaving "Arial" with style 3.
                found = false;
                String lowerFamily = family.toLowerCase();
                if (lowerFamily.endsWith(" bold"))
                    style |= Font.BOLD;
                else if (lowerFamily.endsWith(" italic") || lowerFamily.endsWith(" oblique"))
                    style |= Font.ITALIC;
                else
                    continue;
                // lastIndexOf finds a space, since the name was just checked to end in a space and
                // a word.
                family = family.substring(0, family.lastIndexOf(' ')).trim();
                found = true;
            }
        }
        return fromFamily(name, family, style);
    }

    //
    // The face fontIndex (0 if out of range) of a TrueType/OpenType file or collection.
    //
    private static FontChoice fromFile(File file, int fontIndex)
    {
        // Keyed by absolute path, so different spellings of one path share an entry.
        String key = file.getAbsolutePath() + "|" + fontIndex;
        synchronized (fileFonts)
        {
            FontChoice c = (FontChoice)fileFonts.get(key);
            if (c == null)
            {
                try
                {
                    Font[] fonts = Font.createFonts(file);
                    c = new FontChoice();
                    // An out-of-range face index falls back to face 0.
                    c.faceIndex = ((fontIndex >= 0) && (fontIndex < fonts.length)) ? fontIndex : 0;
                    c.font = fonts[c.faceIndex];
                    c.file = file.getPath();
                    DrawArea.log("Font file " + c.file + " face " + c.faceIndex + ": " + c.font.getFontName(Locale.ENGLISH));
                }
                catch (Exception e)
                {
                    DrawArea.log("Font file " + file.getPath() + " cannot be read: " + e.getMessage());
                    // A failed read is not stored here. The caller falls back to a family name.
                    return null;
                }
                fileFonts.put(key, c);
            }
            return c;
        }
    }

    //
    // An installed family, or the first installed substitute of its kind (sans serif, serif or
    // monospaced). The file comes from FontRegistry when it knows one.
    //
    private static FontChoice fromFamily(String name, String family, int style)
    {
        HashMap installed = installedFamilies();
        String physical = (String)installed.get(family.toLowerCase());
        if (physical == null)
        {
            String lower = family.toLowerCase();
            // 2 = monospaced, 1 = serif, 0 = sans serif. The "sans" test keeps names like "Sans
            // Serif" in the sans group.
            int kind = (lower.indexOf("cour") >= 0 || lower.indexOf("mono") >= 0 || lower.indexOf("consol") >= 0) ? 2
                : (lower.indexOf("sans") < 0 && (lower.indexOf("times") >= 0 || lower.indexOf("serif") >= 0
                || lower.indexOf("roman") >= 0 || lower.indexOf("georgia") >= 0 || lower.indexOf("garamond") >= 0)) ? 1 : 0;
            for (int i = 0; (physical == null) && (i < substitutes[kind].length); ++i)
                physical = (String)installed.get(substitutes[kind][i].toLowerCase());
            // If no substitute is installed, the last entry is used. It is a Java logical font
            // name, which is always available.
            if (physical == null)
                physical = substitutes[kind][substitutes[kind].length - 1];
        }
        FontChoice c = new FontChoice();
        // Created at size 1. sized() derives the real size.
        c.font = new Font(physical, style, 1);
        try
        {
            FontRegistry.PhysicalFont p = FontRegistry.findFont(physical, style);
            if ((p != null) && (p.fileName != null))
            {
                c.file = p.fileName;
                c.faceIndex = p.faceIndex;
                c.bold = (p.style & Font.BOLD) != 0;
                c.italic = (p.style & Font.ITALIC) != 0;
            }
        }
        catch (Throwable e)
        {
        }
        String line = "Font \"" + name + "\": " + physical + ((style & Font.BOLD) != 0 ? " bold" : "")
            + ((style & Font.ITALIC) != 0 ? " italic" : "") + ", file " + ((c.file == null) ? "unknown" : c.file);
        synchronized (loggedFonts)
        {
            // The set keeps each distinct resolution to a single log line per process.
            if (loggedFonts.add(line))
                DrawArea.log(line);
        }
        return c;
    }

    //
    // The font at height pixels, stretched horizontally to width pixels.
    //
    private static Font sized(Font f, double height, double width)
    {
        f = f.deriveFont((float)height);
        // Horizontal stretch as width / height. Height 10 and width 15 scale x by 1.5.
        if ((width > 0) && (width != height))
            f = f.deriveFont(AffineTransform.getScaleInstance(width / height, 1));
        return f;
    }

    //
    // Lays out and rasterises the text. height and width are the font size in pixels (width <= 0
    // = as height), angle is in degrees anticlockwise, vertical stacks the characters of each line
    // top to bottom (lines become columns). Lines split on '\n'.
    //
    static TTFText layout(DrawArea d, String text, String font, int fontIndex, double height, double width,
        double angle, boolean vertical)
    {
        TTFText t = new TTFText();
        // Null or empty text, or a size of 0 or less, gives an empty layout of size 0 x 0.
        if ((text == null) || (text.length() == 0) || (height <= 0))
            return t;
        FontChoice choice = resolve(d, font, fontIndex);
        Font f = sized(choice.font, height, width);
        boolean antiAlias = d.getTextAntiAliasMode() != 0;
        // Fractional metrics are on, matching the hint used when rasterising.
        FontRenderContext frc = new FontRenderContext(null, antiAlias, true);
        // Metrics come from a fixed sample, so every line has the same ascent, descent and spacing
        // whatever its text.
        LineMetrics lm = f.getLineMetrics("Ag", frc);
        double ascent = lm.getAscent();
        double descent = lm.getDescent();
        double lineHeight = ascent + descent + lm.getLeading();
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        // The box starts inverted, so the first corner sets all four sides.
        double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };

        // -1 keeps trailing empty lines. In horizontal text an empty line still adds its
        // ascent-to-descent height to the box.
        String[] lines = text.split("\n", -1);
        double columnWidth = 0;
        // Every column is as wide as the widest character of the whole text. Stepping by code
        // point keeps surrogate pairs together.
        if (vertical)
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
                columnWidth = Math.max(columnWidth, f.getStringBounds(new String(Character.toChars(text.codePointAt(i))),
                    frc).getWidth());
        for (int i = 0; i < lines.length; ++i)
        {
            String line = lines[i];
            if (!vertical)
            {
                // y is up, so line i sits i line heights below the origin.
                t.addSegment(choice, f, frc, line, 0, -i * lineHeight, ascent, descent, cos, sin, box, height, width,
                    angle, antiAlias);
                continue;
            }
            int row = 0;
            for (int j = 0; j < line.length(); j += Character.charCount(line.codePointAt(j)), ++row)
            {
                String ch = new String(Character.toChars(line.codePointAt(j)));
                double advance = f.getStringBounds(ch, frc).getWidth();
                // Characters are centered in their column. With a column 12 wide and an advance of
                // 6, x = i * 12 + 3. Columns advance to the right.
                t.addSegment(choice, f, frc, ch, i * columnWidth + (columnWidth - advance) / 2, -row * lineHeight,
                    ascent, descent, cos, sin, box, height, width, angle, antiAlias);
            }
        }
        // Vertical text made only of empty lines adds no segments, so the size stays 0.
        if (t.segments.size() == 0)
            return t;
        // The 1e-6 keeps a rotated value like 9.9999999 from costing an extra pixel. With minX
        // -2.3 and maxX 40.1, originX = 3 and width = 41 + 3 = 44.
        t.originX = (int)-Math.floor(box[0] + 1e-6);
        t.width = (int)Math.ceil(box[2] - 1e-6) + t.originX;
        // y is up, so maxY is the top of the box and the origin's distance down from it.
        t.originY = (int)Math.ceil(box[3] - 1e-6);
        t.height = t.originY - (int)Math.floor(box[1] + 1e-6);
        return t;
    }

    //
    // Adds the run s with its unrotated pen position (ux, uy) and grows the box (minX, minY,
    // maxX, maxY; y up) by its rotated ascent-to-descent rectangle.
    //
    private void addSegment(FontChoice choice, Font f, FontRenderContext frc, String s, double ux, double uy,
        double ascent, double descent, double cos, double sin, double[] box, double height, double width,
        double angle, boolean antiAlias)
    {
        double advance = f.getStringBounds(s, frc).getWidth();
        TextSegment seg = new TextSegment();
        seg.text = s;
        // The pen position rotated anticlockwise by angle, y up.
        seg.x = ux * cos - uy * sin;
        seg.y = ux * sin + uy * cos;
        seg.font = f;
        seg.fontFamily = f.getFamily(Locale.ENGLISH);
        seg.fontFile = choice.file;
        seg.fontIndex = choice.faceIndex;
        seg.fontSize = height;
        seg.fontWidth = (width > 0) ? width : height;
        seg.angle = angle;
        seg.bold = choice.bold;
        seg.italic = choice.italic;
        seg.advance = advance;
        // The bitmap is placed at the rounded pen position, so the fraction left over is drawn
        // into the bitmap itself.
        seg.glyph = rasterize(f, frc, s, angle, seg.x - Math.round(seg.x), seg.y - Math.round(seg.y), antiAlias);
        segments.add(seg);

        // The box counts advance by ascent plus descent. Ink that overhangs it is not counted.
        double[] cx = { ux, ux + advance, ux + advance, ux };
        double[] cy = { uy - descent, uy - descent, uy + ascent, uy + ascent };
        for (int i = 0; i < 4; ++i)
        {
            double x = cx[i] * cos - cy[i] * sin;
            double y = cx[i] * sin + cy[i] * cos;
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], y);
        }
    }

    //
    // The coverage bitmap of the run, rotated by angle around its pen position, which lies
    // (fx, fy) (y up) from the pixel the bitmap is placed against. null when nothing is inked.
    //
    private static GlyphBitmap rasterize(Font f, FontRenderContext frc, String s, double angle, double fx, double fy,
        boolean antiAlias)
    {
        GlyphVector gv = f.createGlyphVector(frc, s);
        // The image is y down, so fy and the angle are negated to keep text anticlockwise on
        // screen.
        AffineTransform transform = AffineTransform.getTranslateInstance(fx, -fy);
        transform.rotate(-Math.toRadians(angle));
        Rectangle bounds = transform.createTransformedShape(gv.getOutline()).getBounds();
        // A run with no outline, such as spaces, gives no bitmap.
        if (bounds.isEmpty())
            return null;
        // One spare pixel per side leaves room for anti-aliased edges past the outline bounds.
        bounds.grow(1, 1);
        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON
            : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(Color.WHITE);
        // Maps the top-left of the bounds to image pixel (0, 0).
        g.translate(-bounds.x, -bounds.y);
        g.transform(transform);
        g.drawGlyphVector(gv, 0, 0);
        g.dispose();

        // Drawn in white, so only the alpha channel is kept, as coverage.
        int[] argb = image.getRGB(0, 0, bounds.width, bounds.height, null, 0, bounds.width);
        GlyphBitmap bitmap = new GlyphBitmap();
        bitmap.offsetX = bounds.x;
        // Negated to turn the y-down image offset into a y-up one.
        bitmap.offsetY = -bounds.y;
        bitmap.rows = bounds.height;
        bitmap.columns = bounds.width;
        bitmap.data = new byte[argb.length];
        for (int i = 0; i < argb.length; ++i)
            bitmap.data[i] = (byte)(argb[i] >>> 24);
        // Grey coverage blended per channel when anti-aliased; plain coverage (0 or 255) otherwise
        bitmap.format = antiAlias ? 4 : 0;
        return bitmap;
    }

    //
    // The ClearType gamma x 100: the desktop's font smoothing contrast where the platform reports
    // one (Windows), else 140.
    //
    static int detectClearTypeGamma()
    {
        try
        {
            Object contrast = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("win.text.fontSmoothingContrast");
            if ((contrast instanceof Integer) && (((Integer)contrast).intValue() > 0))
                return ((Integer)contrast).intValue() / 10;
        }
        catch (Throwable e)
        {
        }
        return 140;
    }

    //
    // A report on the default font: what it resolves to, whether it can display the text (a
    // sample when text is null), its metrics and the size of the laid-out text.
    //
    static String test(String text, int fontIndex, double height, double width, double angle)
    {
        // A fresh area, used only for its default font settings.
        DrawArea d = new DrawArea();
        FontChoice choice = resolve(d, null, fontIndex);
        Font f = sized(choice.font, height, width);
        String sample = (text == null) ? "The quick brown fox jumps over the lazy dog 0123456789" : text;
        FontRenderContext frc = new FontRenderContext(null, true, true);
        LineMetrics lm = f.getLineMetrics(sample.length() == 0 ? "Ag" : sample, frc);
        StringBuffer report = new StringBuffer();
        report.append("Font: ").append(d.fontFor(null)).append(", face ").append(fontIndex).append('\n');
        report.append("Resolved: ").append(f.getFontName(Locale.ENGLISH)).append(" (family ")
            .append(f.getFamily(Locale.ENGLISH)).append(")\n");
        report.append("Font file: ").append((choice.file == null) ? "unknown" : choice.file + " face " + choice.faceIndex)
            .append('\n');
        report.append("Size: ").append(height).append(" x ").append(width).append(", angle ").append(angle).append('\n');
        report.append("Ascent: ").append(lm.getAscent()).append(", descent: ").append(lm.getDescent())
            .append(", leading: ").append(lm.getLeading()).append('\n');
        report.append("Text: \"").append(sample).append("\"\n");
        // -1 means every character can be shown. Otherwise it is the index of the first one that
        // cannot.
        int missing = f.canDisplayUpTo(sample);
        if (missing < 0)
            report.append("All characters can be displayed\n");
        else
            report.append("Cannot display the character at index ").append(missing).append(" (U+")
                .append(Integer.toHexString(sample.codePointAt(missing)).toUpperCase()).append(")\n");
        TTFText t = layout(d, sample, null, fontIndex, height, width, angle, false);
        report.append("Layout: ").append(t.width).append(" x ").append(t.height).append(" pixels, ")
            .append(t.segments.size()).append(" segment(s)\n");
        return report.toString();
    }
}

package RalriTia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

//
// The drawing surface of a chart. Every drawing call is recorded into the MetaDraw this object
// owns; the outputs replay that recording into the DrawBMP (raster formats), a VectorRenderer (SVG)
// or a PdfRenderer (PDF), or dump it as text (AGF). Colours are 0xTTRRGGBB values whose top byte is the
// transparency; palette references (0xffff0000 | n), colour aliases and brush ids (0xfffe0000 | n)
// are resolved here.
//
public class DrawArea
{
    //
    // A decoded image: row-major pixels in this library's colour form (top byte = transparency),
    // every fully transparent pixel exactly 0xff000000.
    //
    static class Canvas
    {
        int[] pixels;
        int width;
        int height;
    }

    //
    // The log written while the class starts and while fonts are first resolved.
    //
    private static final StringBuffer bootLog = new StringBuffer();

    static
    {
        // Charts are drawn without a display, so AWT text and image code must run headless.
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        log(Chart.getDescription() + " version " + Integer.toHexString(Chart.getVersion()));
        log("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") on "
            + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        log("Headless: " + System.getProperty("java.awt.headless"));
        log("Font path (cd.fontpath): " + System.getProperty("cd.fontpath", "(not set)"));
    }

    static void log(String line)
    {
        // Keeps each line and its '\n' together when several threads log at once.
        synchronized (bootLog)
        {
            bootLog.append(line).append('\n');
        }
    }

    //
    // No separate vector log is kept: everything is recorded in the MetaDraw.
    //
    Object svgLog = null;

    private MetaDraw meta;
    private DrawBMP bmp;
    private DrawArea root;                 // the area whose counter hands out brush ids
    private int nextColorId = 0;           // used on the root only
    private int readPos = 0;               // where the next bitmap replay starts
    private boolean replaying = false;
    private boolean layerSaved = false;    // initDynamicLayer has saved a state
    private BufferedImage cachedImage = null;

    private int width = 0;
    private int height = 0;

    private int[] palette = new int[0];
    private HashMap aliases = new HashMap();
    private HashMap metalBrushes = new HashMap();

    private boolean antiAliasShapes = true;
    private int textAntiAliasMode = Chart.AutoAntiAlias;

    private String searchPath = null;
    private ClassLoader classLoader = null;
    private URL baseUrl = null;
    private ServletContext servletContext = null;

    //
    // Entries 0 to 3 are the fonts behind the style keywords normal, bold, italic and bolditalic;
    // setFontTable may add more entries, reached by their index written as the font name.
    //
    private String[] fontTable = { "arial.ttf", "arialbd.ttf", "ariali.ttf", "arialbi.ttf" };

    //
    // The fonts TTFText resolved for this area, keyed by font name and face index. The search
    // path decides which font files are found, so changing it clears the cache.
    //
    HashMap fontCache = new HashMap();

    //
    // Creates an empty surface with the default palette.
    //
    public DrawArea()
    {
        root = this;
        meta = new MetaDraw(this, null);
        bmp = new DrawBMP(meta, null);
        setColorTable(Chart.defaultPalette, 0);
    }

    //
    // A sub-area drawn into this one as a symbol. It shares the id counter, the options, the search
    // path, the fonts and the anti-alias settings, and starts with a copy of the palette.
    //
    private DrawArea(DrawArea parent)
    {
        // Brush ids come from the top area's counter, so ids made here cannot collide with the
        // parent's.
        root = parent.root;
        meta = new MetaDraw(this, parent.meta);
        meta.copyOptions(parent.meta);
        bmp = new DrawBMP(meta, parent.bmp);
        // The palette, aliases and font table are copied, so changes in the sub-area stay out of
        // the parent. Metal brushes are not copied; the sub-area makes its own.
        palette = parent.palette.clone();
        aliases = (HashMap)parent.aliases.clone();
        setAntiAlias(parent.antiAliasShapes, parent.textAntiAliasMode);
        searchPath = parent.searchPath;
        classLoader = parent.classLoader;
        baseUrl = parent.baseUrl;
        servletContext = parent.servletContext;
        fontTable = parent.fontTable.clone();
    }

    //
    // Takes over the image buffer of another area (used by outImage), not its drawing.
    //
    void recycle(DrawArea other)
    {
        if ((other != null) && (other != this))
        {
            // The buffer moves rather than being shared: the other area drops its reference and
            // only this one passes it to toImage.
            cachedImage = other.cachedImage;
            other.cachedImage = null;
        }
    }

    // ***********************************************************
    // Settings
    // ***********************************************************

    //
    // Anti-alias for shapes, and the text technology (Chart.NoAntiAlias, AntiAlias, AutoAntiAlias,
    // ClearType..., with optional gamma bits).
    //
    public void setAntiAlias(boolean shapes, int textMode)
    {
        antiAliasShapes = shapes;
        textAntiAliasMode = textMode;
        bmp.setAntiAlias(shapes, textMode);
    }

    //
    // The text mode TTFText rasterises with: 0 = no anti-alias, other = anti-aliased.
    //
    int getTextAntiAliasMode()
    {
        int mode = Chart.clearTypeMode(textAntiAliasMode);
        return (mode == Chart.AutoAntiAlias) ? getDefaultAntiAliasMode() : mode;
    }

    //
    // The text mode used for Chart.AutoAntiAlias.
    //
    static int getDefaultAntiAliasMode()
    {
        return Chart.AntiAlias;
    }

    //
    // The colour the image encoders write as transparent. -1 writes the transparency as alpha.
    //
    public void setTransparentColor(int c)
    {
        // -1 is passed on as is. Any other colour is resolved now, so later palette or alias
        // changes do not affect it.
        bmp.setBackground((c == -1) ? -1 : getARGBColor(c));
    }

    //
    // Palette handling of the image encoders: Chart.TryPalette, ForcePalette or NoPalette.
    //
    public void setPaletteMode(int mode)
    {
        bmp.setPaletteMode(mode);
    }

    //
    // Colour reduction of palette images: Chart.Quantize, OrderedDither or ErrorDiffusion.
    //
    public void setDitherMethod(int method)
    {
        bmp.setQuantizeMode(method);
    }

    //
    // Interlaced PNG and GIF output.
    //
    public void setInterlace(boolean interlace)
    {
        bmp.setInterlace(interlace);
    }

    public void setOutputOptions(String options)
    {
        meta.parseOptions(options);
    }

    //
    // The folders where images and font files are looked for, separated by ';' or the platform's
    // path separator. null = the working directory.
    //
    public void setSearchPath(String path)
    {
        setSearchLocation(path, null, null, null);
    }

    //
    // Images and fonts are loaded as resources of the class loader, under the given path.
    //
    public void setSearchPath(ClassLoader loader, String path)
    {
        setSearchLocation(path, loader, null, null);
    }

    //
    // Images and fonts are loaded from the web application. Without a path the folder of the
    // request's servlet path is used.
    //
    public void setSearchPath(ServletContext servletContext, ServletRequest request, String path)
    {
        if ((path == null) && (request instanceof HttpServletRequest))
        {
            String servletPath = ((HttpServletRequest)request).getServletPath();
            // "/charts/demo.jsp" gives "/charts/"; a servlet path without '/' gives "".
            if (servletPath != null)
                path = servletPath.substring(0, servletPath.lastIndexOf('/') + 1);
        }
        setSearchLocation(path, null, null, servletContext);
    }

    //
    // Images and fonts are loaded relative to the URL.
    //
    public void setSearchPath(URL url)
    {
        setSearchLocation(null, null, url, null);
    }

    private void setSearchLocation(String path, ClassLoader loader, URL url, ServletContext context)
    {
        searchPath = path;
        classLoader = loader;
        baseUrl = url;
        servletContext = context;
        // Cached fonts may come from files the new path would not find.
        fontCache.clear();
    }

    private String[] searchFolders()
    {
        if (ChartUtils.isEmpty(searchPath))
            return new String[] { "" };
        // The separator set is ';' plus the platform separator (':' on Unix). An unset path
        // searches only the working directory, or the root of the other sources.
        return searchPath.split("[;" + File.pathSeparator + "]");
    }

    private static String joinPath(String folder, String name)
    {
        // An empty folder returns the name unchanged, and a trailing separator is not doubled.
        if (folder.length() == 0 || folder.endsWith("/") || folder.endsWith(File.separator))
            return folder + name;
        return folder + "/" + name;
    }

    //
    // Opens a file through the search path; null when it is not found.
    //
    InputStream openResource(String name)
    {
        if (ChartUtils.isEmpty(name))
            return null;
        try
        {
            File f = new File(name);
            // An existing absolute file is read directly, bypassing the search path. A name with
            // "://" after its first character is opened as a URL.
            if (f.isAbsolute() && f.isFile())
                return new FileInputStream(f);
            if (name.indexOf("://") > 0)
                return new URL(name).openStream();
            String[] folders = searchFolders();
            for (int i = 0; i < folders.length; ++i)
            {
                String path = joinPath(folders[i].trim(), name);
                InputStream in = null;
                // Only one source is consulted per folder, in this priority. The servlet context
                // needs a leading '/'; class loader resource names take none.
                if (servletContext != null)
                    in = servletContext.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
                else if (classLoader != null)
                    in = classLoader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
                else if (baseUrl != null)
                {
                    // A failed URL open is ignored so the next folder is tried.
                    try
                    {
                        in = new URL(baseUrl, path).openStream();
                    }
                    catch (IOException e)
                    {
                    }
                }
                else if (new File(path).isFile())
                    in = new FileInputStream(path);
                if (in != null)
                    return in;
            }
        }
        catch (IOException e)
        {
        }
        return null;
    }

    //
    // A font file on disk: absolute, in a search folder, or in a folder (or its immediate
    // subfolders) of the cd.fontpath system property. null when not found.
    //
    File findFontFile(String name)
    {
        File f = new File(name);
        if (f.isAbsolute())
            return f.isFile() ? f : null;
        ArrayList folders = new ArrayList();
        String[] searchPaths = searchFolders();
        for (int i = 0; i < searchPaths.length; ++i)
        {
            String folder = searchPaths[i].trim();
            // getRealPath gives null when the folder has no path on disk; the folder name is then
            // used as it stands.
            if ((servletContext != null) && (servletContext.getRealPath(joinPath(folder, "")) != null))
                folder = servletContext.getRealPath(joinPath(folder, ""));
            // An empty folder means the working directory.
            folders.add(new File(folder.length() == 0 ? "." : folder));
        }
        String fontPath = System.getProperty("cd.fontpath");
        if (!ChartUtils.isEmpty(fontPath))
        {
            // Unlike the search path, cd.fontpath is split on the platform separator only.
            // Subfolders are searched one level deep.
            String[] fontPaths = fontPath.split(File.pathSeparator);
            for (int i = 0; i < fontPaths.length; ++i)
            {
                File dir = new File(fontPaths[i].trim());
                folders.add(dir);
                File[] sub = dir.listFiles();
                for (int j = 0; (sub != null) && (j < sub.length); ++j)
                    if (sub[j].isDirectory())
                        folders.add(sub[j]);
            }
        }
        // Search folders come before cd.fontpath folders, and the first match wins.
        for (int i = 0; i < folders.size(); ++i)
        {
            File candidate = new File((File)folders.get(i), name);
            if (candidate.isFile())
                return candidate;
        }
        return null;
    }

    //
    // The fonts behind the keywords normal, bold, italic and bolditalic. null keeps an entry.
    //
    public void setDefaultFonts(String normal, String bold, String italic, String boldItalic)
    {
        String[] fonts = { normal, bold, italic, boldItalic };
        for (int i = 0; i < fonts.length; ++i)
            if (fonts[i] != null)
                fontTable[i] = fonts[i];
    }

    //
    // Sets an entry of the font table; entry n is used for the font name "n".
    //
    public void setFontTable(int index, String font)
    {
        if (index < 0)
            return;
        // The entries between the old end and index stay null, and fontFor maps them to entry 0.
        if (index >= fontTable.length)
            fontTable = java.util.Arrays.copyOf(fontTable, index + 1);
        fontTable[index] = font;
    }

    //
    // The font a name stands for: the style keywords and font table indexes are looked up, other
    // names are returned as they are. null or empty = "normal".
    //
    String fontFor(String font)
    {
        // Keywords are matched case-insensitively after trimming. Any other name keeps its case.
        String key = ChartUtils.isEmpty(font) ? "normal" : font.trim().toLowerCase();
        int index = -1;
        if (key.equals("normal"))
            index = 0;
        else if (key.equals("bold"))
            index = 1;
        else if (key.equals("italic"))
            index = 2;
        else if (key.equals("bolditalic") || key.equals("bold italic"))
            index = 3;
        else if (key.matches("[0-9]{1,4}"))
            index = Integer.parseInt(key);
        if ((index >= 0) && (index < fontTable.length) && (fontTable[index] != null))
            return fontTable[index];
        // A keyword or number with no usable entry (out of range or null) falls back to entry 0;
        // "7" with a 4-entry table gives entry 0. Other names are used as font names.
        return (index >= 0) ? fontTable[0] : font.trim();
    }

    // ***********************************************************
    // Palette and colours
    // ***********************************************************

    //
    // Sets palette entries from start (the low 16 bits of a palette reference) on.
    //
    public void setColorTable(int[] colors, int start)
    {
        start &= 0xffff;
        // The index 0xffff is never a palette entry (getARGBColor treats it as Transparent). It is
        // refused as a start, and the end is capped below it.
        if ((colors == null) || (start == 0xffff))
            return;
        // For example, start 0xffff0005 with 3 colours gives end 8. The palette grows to 8
        // entries, and the new entries 0 to 4 that no call has set stay Transparent.
        int end = Math.min(0xffff, start + colors.length);
        if (end > palette.length)
        {
            int oldLength = palette.length;
            palette = ChartUtils.resize(palette, end);
            java.util.Arrays.fill(palette, oldLength, end, Chart.Transparent);
        }
        System.arraycopy(colors, 0, palette, start, end - start);
    }

    //
    // Resolves a colour: aliases and palette references to their entry (a reference past the
    // palette, or 0xffff, is Transparent), a metal colour to its brush. Brush ids and plain
    // colours are returned unchanged.
    //
    public int getARGBColor(int c)
    {
        // Follows alias and palette links while the value is still a palette reference (top 16
        // bits all set). The 16-step cap bounds alias chains, including a loop such as an alias A
        // for B and an alias B for A. For example, 0xffff0003 with a 2-entry palette gives
        // Transparent.
        for (int depth = 0; (depth < 16) && ((c & 0xffff0000) == 0xffff0000); ++depth)
        {
            Object alias = aliases.get(new Integer(c));
            if (alias != null)
                c = ((Integer)alias).intValue();
            else
            {
                int index = c & 0xffff;
                c = (index < palette.length) ? palette[index] : Chart.Transparent;
            }
        }
        // Still a reference after 16 steps, so the chain did not end in a colour. Brush ids
        // (0xfffe....) fail this test and the metal test below, so they pass through unchanged.
        if ((c & 0xffff0000) == 0xffff0000)
            return Chart.Transparent;
        // The metal code range is 0xff8xxxxx. Each distinct code is turned into a brush once, on
        // first use, and cached in metalBrushes.
        if ((c & 0xfff00000) == 0xff800000)
            return metalBrush(c);
        return c;
    }

    //
    // Metal colours (Chart.metalColor) become brushes when first used; one brush per code.
    //
    private int metalBrush(int metalColor)
    {
        Integer key = new Integer(metalColor);
        Integer brush = (Integer)metalBrushes.get(key);
        if (brush == null)
        {
            brush = new Integer(Chart.paintMetal(this, metalColor));
            metalBrushes.put(key, brush);
        }
        return brush.intValue();
    }

    //
    // From now on the alias (a palette reference such as Chart.SameAsMainColor) stands for color.
    //
    public void setColorAlias(int color, int alias)
    {
        // Stored unresolved, so the colour is resolved each time the alias is used. An alias may
        // point at another reference, and the chain is followed up to 16 steps.
        aliases.put(new Integer(alias), new Integer(color));
    }

    int[] mapColors(int[] colors)
    {
        int[] ret = new int[colors.length];
        for (int i = 0; i < colors.length; ++i)
            ret[i] = getARGBColor(colors[i]);
        return ret;
    }

    //
    // Resolves the colours of a {position, colour, ...} array; the positions are kept.
    //
    int[] mapColorsDirect(int[] stops)
    {
        int[] ret = stops.clone();
        // Odd indexes hold colours; even ones are positions and are left unchanged.
        for (int i = 1; i < ret.length; i += 2)
            ret[i] = getARGBColor(ret[i]);
        return ret;
    }

    //
    // A new brush id, unique among this area and every area created from it.
    //
    int allocateColorId()
    {
        // Sub-areas share root, so locking it keeps ids unique across the whole tree of areas,
        // even when they are drawn from several threads.
        synchronized (root)
        {
            // Only the low 16 bits of the shared counter are used. The 65537th id therefore wraps
            // back to 0xfffe0000.
            return 0xfffe0000 | (root.nextColorId++ & 0xffff);
        }
    }

    boolean isDependentColor(int c)
    {
        return (c & 0xffff0000) == 0xfffe0000;
    }

    public int adjustBrightness(int c, double factor)
    {
        int id = allocateColorId();
        meta.setBrightnessBrush(id, c, factor);
        return id;
    }

    public int halfColor(int c)
    {
        return adjustBrightness(c, 0.5);
    }

    //
    // A colour that draws lines dashed; the pattern bytes are on, off, on, off lengths.
    //
    public int dashLineColor(int c, int pattern)
    {
        int id = allocateColorId();
        meta.setDashLineBrush(id, c, pattern);
        return id;
    }

    //
    // A colour tiled with the pattern of pixels (rows of pixels.length / height colours), its
    // top-left corner at (startX, startY).
    //
    public int patternColor(int[] pixels, int height, int startX, int startY)
    {
        int id = allocateColorId();
        // A height of 0 or less is treated as 1 to avoid dividing by zero. The row width is
        // pixels.length / height, so 12 pixels with height 3 give rows of 4, and a partial last
        // row is ignored.
        height = Math.max(1, height);
        meta.setPatternBrush(id, pixels, pixels.length / height, height, startX, startY);
        return id;
    }

    //
    // A colour tiled with an image file, its top-left corner at (startX, startY).
    //
    public int patternColor(String file, int startX, int startY)
    {
        int id = allocateColorId();
        meta.setPatternTextBrush(id, file, startX, startY);
        return id;
    }

    //
    // A gradient of {position 0-256, colour, ...} stops starting at (x, y) and running scale * 255
    // pixels in the direction angle.
    //
    public int gradientColor(int[] stops, double angle, double scale, int x, int y)
    {
        int id = allocateColorId();
        meta.setAngleGradient(id, stops, angle, scale, x, y, false);
        return id;
    }

    public int gradientColor(int x1, int y1, int x2, int y2, int c1, int c2)
    {
        int id = allocateColorId();
        meta.setLinearGradientBrush(id, x1, y1, x2, y2, c1, c2);
        return id;
    }

    public int linearGradientColor(int x1, int y1, int x2, int y2, int c1, int c2, boolean mirror)
    {
        int id = allocateColorId();
        meta.setLinearGradientEx(id, x1, y1, x2, y2, c1, c2, mirror);
        return id;
    }

    public int linearGradientColor(int x1, int y1, int x2, int y2, int[] stops, boolean mirror)
    {
        int id = allocateColorId();
        meta.setLinearGradient(id, x1, y1, x2, y2, stops, mirror);
        return id;
    }

    public int radialGradientColor(int cx, int cy, int rx, int ry, int c1, int c2, boolean mirror)
    {
        int id = allocateColorId();
        meta.setRadialGradientEx(id, cx, cy, rx, ry, c1, c2, mirror);
        return id;
    }

    public int radialGradientColor(int cx, int cy, int rx, int ry, int[] stops, boolean mirror)
    {
        int id = allocateColorId();
        meta.setRadialGradient(id, cx, cy, rx, ry, stops, mirror);
        return id;
    }

    //
    // A gradient around (cx, cy) from angle a1 to a2 (degrees clockwise from 12 o'clock).
    //
    int angleGradientColor(int cx, int cy, double a1, double a2, double r1, double r2, int[] stops)
    {
        int id = allocateColorId();
        meta.setAngleGradientBrush(id, cx, cy, a1, a2, r1, r2, stops);
        return id;
    }

    //
    // The base colour lit along (x1, y1) - (x2, y2) by the level curve {position 0-256,
    // brightness (1024 = 1.0), ...}. levelValues is not used.
    //
    int shadeColor(int[] levelPoints, int[] levelValues, int base, int x1, int y1, int x2, int y2)
    {
        int id = allocateColorId();
        meta.setLinearLightingBrush(id, levelPoints, base, x1, y1, x2, y2, false);
        return id;
    }

    //
    // Like shadeColor, in coordinates relative to the size of the surface it is used on.
    //
    int relativeShadeColor(int[] levelPoints, int[] levelValues, int base, int angle, double scale, double offset)
    {
        int id = allocateColorId();
        meta.setRelativeLightingBrush(id, levelPoints, base, angle, scale, offset);
        return id;
    }

    //
    // The colour with a brushed metal texture of the given strength (0 = none).
    //
    int addGlare(int c, int level)
    {
        // Strength 0 allocates no brush and returns the colour unchanged.
        if (level == 0)
            return c;
        int id = allocateColorId();
        meta.setBrushedTextureBrush(id, c, level);
        return id;
    }

    int relativeLinearGradientColor(int[] stops, double angle, double length, double offset)
    {
        int id = allocateColorId();
        meta.setRelativeLinearGradientBrush(id, stops, angle, length, offset);
        return id;
    }

    int transformedColor(int base, double xRotation, double yRotation, double zRotation, double xTranslation,
        double yTranslation, double zTranslation)
    {
        int id = allocateColorId();
        meta.setTransformedColorBrush(id, base, xRotation, yRotation, zRotation, xTranslation, yTranslation,
            zTranslation);
        return id;
    }

    int lightingColor(int[] levelPoints, int base, double angle, double sharpness, double cx, double cy, boolean tile)
    {
        int id = allocateColorId();
        meta.setLightingBrush(id, levelPoints, base, angle, sharpness, cx, cy, tile);
        return id;
    }

    int radialLightingColor(int[] levelPoints, int base, int cx, int cy, int rx, int ry)
    {
        int id = allocateColorId();
        meta.setRadialLightingBrush(id, levelPoints, base, cx, cy, rx, ry);
        return id;
    }

    //
    // A colour that is "above" on one side of the axis value and "below" on the other.
    //
    int xyZoneColor(XYChart c, Layer layer, Axis axis, double value, int below, int above)
    {
        int id = allocateColorId();
        meta.setXYZoneBrush(id, c, layer, axis, value, below, above);
        return id;
    }

    int colorAxisColor(ColorAxis axis)
    {
        int id = allocateColorId();
        meta.setColorAxisBrush(id, axis);
        return id;
    }

    void applyZColor(int color, double xRotation, double yRotation, double zRotation, double perspective)
    {
        meta.applyZColor(color, xRotation, yRotation, zRotation, perspective);
    }

    // ***********************************************************
    // Drawing
    // ***********************************************************

    public void line(double x1, double y1, double x2, double y2, int color, int width)
    {
        meta.drawLine(x1, y1, x2, y2, color, width);
    }

    //
    // Ends the polyline that addLine and addLineSegment are building.
    //
    void flushLines()
    {
        meta.flushLines();
    }

    //
    // Starts a polyline at the segment without drawing it.
    //
    void addLine(double x1, double y1, double x2, double y2, int width)
    {
        meta.addLine(x1, y1, x2, y2, width);
    }

    //
    // A line segment joined to the previous one when it starts where that one ended.
    //
    void addLineSegment(double x1, double y1, double x2, double y2, int color, int width)
    {
        meta.addLineSegment(x1, y1, x2, y2, color, width);
    }

    //
    // A rectangle; with a Transparent edge the fill covers the edge pixels too.
    //
    public void rect(int x1, int y1, int x2, int y2, int edgeColor, int fillColor)
    {
        // Corners may come in any order; min and max put them in order.
        if (edgeColor == Chart.Transparent)
            edgeColor = fillColor;
        meta.drawRoundedRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), 0, 0, 0, 0,
            edgeColor, edgeColor, edgeColor, edgeColor, fillColor);
    }

    //
    // The side face between the segment (x1, y1) - (x2, y2) and the same segment moved by
    // (dx, -dy).
    //
    public void surface(int x1, int y1, int x2, int y2, int dx, int dy, int edgeColor, int fillColor)
    {
        polygon(new double[] { x1, x2, x2 + dx, x1 + dx }, new double[] { y1, y2, y2 - dy, y1 - dy }, edgeColor,
            fillColor);
    }

    public void polygon(double[] x, double[] y, int edgeColor, int fillColor)
    {
        meta.drawPolygon(x, y, edgeColor, fillColor);
    }

    //
    // A polygon whose points are used exactly (no edge line).
    //
    void drawExactPolygon(double[] x, double[] y, int fillColor)
    {
        meta.drawExactPolygon(x, y, fillColor);
    }

    //
    // A triangle whose corners have the brightness z1..z3 (1.0 = the colour itself).
    //
    void drawGouraudTriangle(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3,
        double z3, int color)
    {
        meta.drawGouraudTriangle(x1, y1, z1, x2, y2, z2, x3, y3, z3, color);
    }

    void commitSuperPixels()
    {
        meta.commitSuperPixels();
    }

    //
    // Fills the band between two line series (see MetaDraw.drawLineSeries).
    //
    void drawLineSeries(boolean drawVertical, LineObj x, LineObj y, int color1, int color0, int colorN1, int colorN0,
        int x0, int y0, int count, int extent)
    {
        meta.drawLineSeries(drawVertical, x, y, color1, color0, colorN1, colorN0, x0, y0, count, extent);
    }

    //
    // sin and cos of an angle clockwise from 12 o'clock, with the rounding noise at multiples of
    // 90 degrees removed (the arc pieces pick their side by the sign of the x offsets).
    //
    private static double sinDeg(double a)
    {
        double v = ChartUtils.sinDeg(a);
        return (Math.abs(v) < 1e-9) ? 0 : v;
    }

    private static double cosDeg(double a)
    {
        double v = ChartUtils.cosDeg(a);
        return (Math.abs(v) < 1e-9) ? 0 : v;
    }

    //
    // Adds a whole ellipse to the shape as four quarter arcs (offsets with y up).
    //
    private void addEllipse(MetaDraw.MetaShape s, int cx, int cy, int rx, int ry, int color)
    {
        s.addArc(cx, cy, rx, ry, 0, ry, rx, 0, color);
        s.addArc(cx, cy, rx, ry, rx, 0, 0, -ry, color);
        s.addArc(cx, cy, rx, ry, 0, -ry, -rx, 0, color);
        s.addArc(cx, cy, rx, ry, -rx, 0, 0, ry, color);
    }

    //
    // Adds the arc from a1 to a2 (a1 < a2, less than a full turn; degrees clockwise from 12
    // o'clock). inverted traces it from a2 back to a1.
    //
    private void addArc(MetaDraw.MetaShape s, int cx, int cy, int rx, int ry, double a1, double a2, int color,
        boolean inverted)
    {
        double p1 = ChartUtils.mod(a1, 360.0);
        double p2 = p1 + (a2 - a1);
        if (p2 > 360)
            p2 -= 360;
        // The arc ends are given as offsets with y up (cos positive is above the centre). p2 may
        // come out below p1 when the arc crosses 12 o'clock: a1 = -30 and a2 = 60 give p1 = 330
        // and p2 = 60.
        s.addArc2(cx, cy, rx, ry, p1, p2, rx * sinDeg(p1), ry * cosDeg(p1), rx * sinDeg(p2), ry * cosDeg(p2), color,
            inverted);
    }

    private void addRoundedRect(MetaDraw.MetaShape s, double l, double t, double r, double b, int tl, int tr, int br,
        int bl, int color)
    {
        s.addLine(l, b - bl, l, t + tl, color, true);
        if (tl > 0)
            s.addArc(l + tl, t + tl, tl, tl, -tl, 0.0, 0.0, tl, color);
        s.addLine(l + tl, t, r - tr, t, color, true);
        if (tr > 0)
            s.addArc(r - tr, t + tr, tr, tr, 0.0, tr, tr, 0.0, color);
        s.addLine(r, t + tr, r, b - br, color, true);
        if (br > 0)
            s.addArc(r - br, b - br, br, br, br, 0.0, 0.0, -br, color);
        s.addLine(r - br, b, l + bl, b, color, true);
        if (bl > 0)
            s.addArc(l + bl, b - bl, bl, bl, 0.0, -bl, -bl, 0.0, color);
    }

    //
    // An ellipse.
    //
    public void circle(int cx, int cy, int rx, int ry, int edgeColor, int fillColor)
    {
        MetaDraw.MetaShape s = meta.shape;
        s.reset();
        addEllipse(s, cx, cy, rx, ry, edgeColor);
        s.addPath(meta, fillColor, true, false);
    }

    //
    // A 1 pixel arc from angle a1 to a2 (degrees clockwise from 12 o'clock).
    //
    public void arc(int cx, int cy, int rx, int ry, double a1, double a2, int color)
    {
        MetaDraw.MetaShape s = meta.shape;
        s.reset();
        // A span of a full turn or more draws the whole ellipse. Otherwise the angles may come in
        // either order.
        if (Math.abs(a2 - a1) >= 360)
            addEllipse(s, cx, cy, rx, ry, color);
        else
            addArc(s, cx, cy, rx, ry, Math.min(a1, a2), Math.max(a1, a2), color, false);
        s.addPath(meta, Chart.Transparent, false, false);
    }

    //
    // The ring between two ellipses.
    //
    void drawCircleRing(int cx, int cy, int rOutX, int rOutY, int rInX, int rInY, int fillColor, int edgeColor)
    {
        MetaDraw.MetaShape s = meta.shape;
        s.reset();
        addEllipse(s, cx, cy, rOutX, rOutY, edgeColor);
        if ((rInX > 0) && (rInY > 0))
            addEllipse(s, cx, cy, rInX, rInY, edgeColor);
        s.addPath(meta, fillColor, true, false);
    }

    //
    // The part of a ring between the angles a1 and a2; the two radius pairs may come in either
    // order. An inner radius of 0 gives a pie slice.
    //
    void drawSectorArc(int cx, int cy, int r1x, int r1y, int r2x, int r2y, double a1, double a2, int fillColor,
        int edgeColor)
    {
        // r1 becomes the larger ring (compared by rx + ry), so the outer arc is traced first.
        if (r1x + r1y < r2x + r2y)
        {
            int t = r1x; r1x = r2x; r2x = t;
            t = r1y; r1y = r2y; r2y = t;
        }
        double start = Math.min(a1, a2);
        double end = Math.max(a1, a2);
        if (end - start >= 360)
        {
            drawCircleRing(cx, cy, r1x, r1y, r2x, r2y, fillColor, edgeColor);
            return;
        }
        MetaDraw.MetaShape s = meta.shape;
        s.reset();
        addArc(s, cx, cy, r1x, r1y, start, end, edgeColor, false);
        // Angles are clockwise from 12 o'clock and screen y grows downward, hence sin for x and
        // minus cos for y.
        double outerEndX = cx + r1x * sinDeg(end), outerEndY = cy - r1y * cosDeg(end);
        double outerStartX = cx + r1x * sinDeg(start), outerStartY = cy - r1y * cosDeg(start);
        if ((r2x > 0) && (r2y > 0))
        {
            s.addLine(outerEndX, outerEndY, cx + r2x * sinDeg(end), cy - r2y * cosDeg(end), edgeColor, false);
            // The inner arc is traced backwards, so the outline runs out along the outer arc,
            // across, back along the inner arc and across again as one closed path.
            addArc(s, cx, cy, r2x, r2y, start, end, edgeColor, true);
            s.addLine(cx + r2x * sinDeg(start), cy - r2y * cosDeg(start), outerStartX, outerStartY, edgeColor, false);
        }
        else
        {
            // With no inner radius the path closes through the centre, giving a pie slice.
            s.addLine(outerEndX, outerEndY, cx, cy, edgeColor, false);
            s.addLine(cx, cy, outerStartX, outerStartY, edgeColor, false);
        }
        s.addPath(meta, fillColor, true, false);
    }

    //
    // A pie slice of a disc from a1 to a2; a border wider than 1 pixel (lineWidth; -1 = 1) grows
    // inward.
    //
    void circleSegment(int cx, int cy, int r, double a1, double a2, int fillColor, int edgeColor, int lineWidth)
    {
        // A border wider than 1 pixel is not drawn as the shape's edge. It is filled as a ring
        // inside the disc, plus two spokes of the same width.
        boolean wide = lineWidth > 1;
        boolean full = Math.abs(a2 - a1) >= 360;
        if (full)
            circle(cx, cy, r, r, wide ? Chart.Transparent : edgeColor, fillColor);
        else
            drawSectorArc(cx, cy, r, r, 0, 0, a1, a2, fillColor, wide ? Chart.Transparent : edgeColor);
        if (wide && (edgeColor != Chart.Transparent))
        {
            // r = 50 and lineWidth = 4 give inner = 47, a ring covering radii 47 to 50: four pixel
            // rows.
            int inner = Math.max(0, r - lineWidth + 1);
            drawSectorArc(cx, cy, r, r, inner, inner, a1, a2, edgeColor, edgeColor);
            if (!full)
            {
                line(cx, cy, cx + r * sinDeg(a1), cy - r * cosDeg(a1), edgeColor, lineWidth);
                line(cx, cy, cx + r * sinDeg(a2), cy - r * cosDeg(a2), edgeColor, lineWidth);
            }
        }
    }

    //
    // Draws the polygon of x, y pairs in xy (a trailing odd value is ignored) with its +y axis
    // turned to angle (degrees clockwise from 12 o'clock), scaled by (sx, sy) and moved to (x, y).
    //
    void drawTransformedPolygon(int[] xy, double x, double y, double angle, double sx, double sy, int fillColor,
        int edgeColor)
    {
        int n = xy.length / 2;
        double sin = Math.sin(Math.toRadians(angle));
        double cos = Math.cos(Math.toRadians(angle));
        double[] px = new double[n];
        double[] py = new double[n];
        for (int i = 0; i < n; ++i)
        {
            double u = xy[i * 2] * sx;
            double v = xy[i * 2 + 1] * sy;
            // At angle 0, +y points up (py = y - v). At 90, +y points right and +x points down,
            // which is a clockwise turn.
            px[i] = x + u * cos + v * sin;
            py[i] = y + u * sin - v * cos;
        }
        polygon(px, py, edgeColor, fillColor);
    }

    //
    // A polygon from a list of x, y values.
    //
    void drawPolygonList(ChartUtils.DoubleArrayList xy, int edgeColor, int fillColor)
    {
        int n = xy.size() / 2;
        double[] px = new double[n];
        double[] py = new double[n];
        for (int i = 0; i < n; ++i)
        {
            px[i] = xy.get(i * 2);
            py[i] = xy.get(i * 2 + 1);
        }
        polygon(px, py, edgeColor, fillColor);
    }

    //
    // Appends to out the points of a smooth curve (Catmull-Rom) through the inner points of in;
    // the first and last points of in only steer the ends.
    //
    void flattenCurve(ChartUtils.DoubleArrayList out, ChartUtils.DoubleArrayList in)
    {
        int n = in.size() / 2;
        // With exactly 3 points the loop below does not run, so only the middle point is output.
        // With fewer than 3 points nothing is output.
        if (n == 3)
        {
            out.add(in.get(2));
            out.add(in.get(3));
        }
        // Segment i runs from point i to point i+1 and uses points i-1 and i+2 as tangents. That
        // is why the first and last points are never reached.
        for (int i = 1; i + 2 < n; ++i)
        {
            double x0 = in.get(i * 2 - 2), y0 = in.get(i * 2 - 1);
            double x1 = in.get(i * 2), y1 = in.get(i * 2 + 1);
            double x2 = in.get(i * 2 + 2), y2 = in.get(i * 2 + 3);
            double x3 = in.get(i * 2 + 4), y3 = in.get(i * 2 + 5);
            // The start of the first drawn segment is added once here, because the loop adds
            // points only for t > 0.
            if (i == 1)
            {
                out.add(x1);
                out.add(y1);
            }
            // About one point per 3 pixels of chord, clamped to 1-64. A 30-pixel chord gives 10
            // points; a 500-pixel chord gives 64.
            int steps = (int)ChartUtils.clamp(1, Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 3), 64);
            for (int k = 1; k <= steps; ++k)
            {
                // t runs over (0, 1]. At t = 1 the formula gives exactly (x2, y2), so each segment
                // ends on the next point and the next segment starts after it without duplicating
                // it.
                double t = (double)k / steps;
                double t2 = t * t;
                double t3 = t2 * t;
                out.add(0.5 * (2 * x1 + (x2 - x0) * t + (2 * x0 - 5 * x1 + 4 * x2 - x3) * t2
                    + (3 * x1 - x0 - 3 * x2 + x3) * t3));
                out.add(0.5 * (2 * y1 + (y2 - y0) * t + (2 * y0 - 5 * y1 + 4 * y2 - y3) * t2
                    + (3 * y1 - y0 - 3 * y2 + y3) * t3));
            }
        }
    }

    //
    // Draws laid-out text (TTFText segments start to end-1) with its origin at (x, y).
    //
    void drawText(ArrayList segments, int start, int end, int x, int y, int color)
    {
        meta.addTextBlock(segments, start, end, x, y, color);
    }

    // ***********************************************************
    // Canvas, images, background and frame
    // ***********************************************************

    //
    // Sets the size of the canvas. What is drawn stays; the background colour fills the area the
    // canvas gains (all of a new canvas). setBgColor fills the whole canvas.
    //
    public void setSize(int width, int height, int bgColor)
    {
        this.width = width;
        this.height = height;
        meta.setSize(width, height, bgColor);
    }

    public void setBgColor(int c)
    {
        meta.setBgColor(c);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    //
    // Scales everything drawn so far to the new size.
    //
    void resize(int width, int height)
    {
        this.width = width;
        this.height = height;
        meta.resize(width, height);
    }

    //
    // Transforms everything drawn so far by the matrix (destination to source); the uncovered
    // canvas is filled with bgColor; filter (0-13) and blur choose the resampling.
    //
    void affineTransform(double m00, double m01, double m02, double m10, double m11, double m12, int bgColor,
        int filter, double blur)
    {
        meta.setAffineTransform(m00, m01, m02, m10, m11, m12, bgColor, filter, blur);
    }

    //
    // Limits drawing to the rectangle with the inclusive corners (x1, y1) and (x2, y2).
    //
    void setClipRect(int x1, int y1, int x2, int y2)
    {
        meta.setClipRect(x1, y1, x2, y2);
    }

    //
    // A new transparent surface of the given size, to be merged into this one.
    //
    public DrawArea createDrawArea(int width, int height)
    {
        DrawArea d = new DrawArea(this);
        // A sub-area starts fully transparent, so only what is drawn on it covers the target when
        // merged.
        d.setSize(width, height, Chart.Transparent);
        return d;
    }

    //
    // Loads an image file as the canvas (its size becomes the canvas size). false when the file
    // is missing or cannot be decoded.
    //
    public boolean load(String file)
    {
        // The file is decoded here only to check that it is an image and to learn its size; the
        // raw bytes are what is recorded.
        byte[] data = readAll(openResource(file));
        Canvas c = (data == null) ? null : decode(data, data.length);
        if (c == null)
            return false;
        width = c.width;
        height = c.height;
        meta.loadStream(data, data.length, 0, 0);
        return true;
    }

    //
    // Draws src with its alignment point (keypad code) at (x, y); transparency 0-255.
    //
    public void merge(DrawArea src, int x, int y, int align, int transparency)
    {
        // The alignment point is moved onto (x, y). A 100 x 40 source with Center at (50, 50) gets
        // its top-left at (0, 30).
        meta.mergeWithScaling(src.meta, x - alignedX(src.width, align), y - alignedY(src.height, align), src.width,
            src.height, transparency);
    }

    //
    // Draws src rotated by angle (degrees, anticlockwise on screen) with its top-left at (x, y).
    //
    void mergeRotated(DrawArea src, double x, double y, double angle)
    {
        meta.mergeWithRotation(src.meta, x, y, angle);
    }

    //
    // Covers the canvas with copies of src.
    //
    public void tile(DrawArea src, int transparency)
    {
        // A source of zero size would never advance the loops below.
        if ((src.width <= 0) || (src.height <= 0))
            return;
        // Copies start at (0, 0), and those in the last row and column may reach past the canvas.
        for (int y = 0; y < height; y += src.height)
            for (int x = 0; x < width; x += src.width)
                meta.mergeWithScaling(src.meta, x, y, src.width, src.height, transparency);
    }

    //
    // Draws rows of pixels (width per row) with the top-left at (x, y).
    //
    void mergeBitMap(int[] pixels, int width, int x, int y)
    {
        meta.mergeBitMap(pixels, width, x, y);
    }

    //
    // A frame of the given thickness inside the rectangle, with rounded corners: c1 above the
    // diagonal from the top-right to the bottom-left corner, c2 below it (-1 = as c1); its
    // outlines in edgeColor. c1 = -1 is the background colour.
    //
    void drawThickFrame(int x1, int y1, int x2, int y2, int rTL, int rTR, int rBR, int rBL, int thickness, int c1,
        int edgeColor, int c2)
    {
        // c1 = -1 is the background colour. c2 = -1, or a c2 equal to c1, gives a single-colour
        // frame.
        if (c1 == -1)
            c1 = Chart.BackgroundColor;
        int fill = c1;
        // Only a distinct second colour needs a gradient brush; otherwise the frame uses c1
        // directly.
        if ((c2 != -1) && (c2 != c1))
        {
            double mx = (x1 + x2) / 2.0, my = (y1 + y2) / 2.0;
            // (dx, dy) = (height/2, width/2) is perpendicular to the top-right to bottom-left
            // diagonal. For the rectangle 0,0-200,100 the gradient runs from (50,-50) to
            // (150,150), and its midpoint (100,50) lies on that diagonal.
            double dx = (y2 - y1) / 2.0, dy = (x2 - x1) / 2.0;
            fill = allocateColorId();
            // The stops 127 and 129 make an almost hard switch from c1 to c2 at the midpoint. The
            // start of the gradient is on the top-left side, so c1 is above the diagonal.
            meta.setLinearGradient(fill, mx - dx, my - dy, mx + dx, my + dy, new int[] { 0, c1, 127, c1, 129, c2, 256, c2 },
                false);
        }
        MetaDraw.MetaShape s = meta.shape;
        s.reset();
        addRoundedRect(s, x1, y1, x2, y2, rTL, rTR, rBR, rBL, edgeColor);
        int t = thickness;
        // The inner outline is inset by the thickness, and its radii shrink by the same amount,
        // clamped at 0. The frame is the band between the two outlines.
        addRoundedRect(s, x1 + t, y1 + t, x2 - t, y2 - t, Math.max(0, rTL - t), Math.max(0, rTR - t), Math.max(0, rBR - t),
            Math.max(0, rBL - t), edgeColor);
        s.addPath(meta, fill, true, false);
    }

    //
    // The border of the background; raised > 0 adds a raised bevel of that width, < 0 a sunken
    // one. With a Transparent edge the fill reaches the border.
    //
    void drawBackgroundFrame(int x1, int y1, int x2, int y2, int rTL, int rTR, int rBR, int rBL, int edgeColor,
        int fillColor, int raised)
    {
        if (edgeColor == Chart.Transparent)
            edgeColor = fillColor;
        meta.drawRoundedRect(x1, y1, x2, y2, rTL, rTR, rBR, rBL, edgeColor, edgeColor, edgeColor, edgeColor, fillColor);
        // 0x80 in the top byte is half transparency. A raised bevel puts half-transparent white in
        // the light positions and black in the dark ones; a sunken bevel swaps them.
        int light = (raised > 0) ? 0x80ffffff : 0x80000000;
        int dark = (raised > 0) ? 0x80000000 : 0x80ffffff;
        // One 1-pixel outline per step inward, with the corner radii shrinking by one each step.
        for (int i = 1; i <= Math.abs(raised); ++i)
            meta.drawRoundedRect(x1 + i, y1 + i, x2 - i, y2 - i, Math.max(0, rTL - i), Math.max(0, rTR - i),
                Math.max(0, rBR - i), Math.max(0, rBL - i), light, light, dark, dark, Chart.Transparent);
    }

    //
    // Paints the area outside the rounded corners (radii top-left, top-right, bottom-right,
    // bottom-left) with the colour.
    //
    void fillOutsideCorners(int rTL, int rTR, int rBR, int rBL, int color)
    {
        meta.setBgRoundedClip(rTL, rTR, rBR, rBL, color);
    }

    //
    // Adds a blurred drop shadow offset by (dx, dy); the canvas grows by the blur around it.
    //
    void drawDropShadow(int shadowColor, int dx, int dy, int blur, int frameColor)
    {
        meta.setBgDropShadow(shadowColor, dx, dy, blur, frameColor);
        // The canvas grows on each side by whatever the blur reaches past the offset. Blur 5 with
        // dx 3 adds 2 on the left and 8 on the right, 10 in all; with dx 7 the left side adds
        // nothing.
        width += Math.max(0, blur - dx) + Math.max(0, blur + dx);
        height += Math.max(0, blur - dy) + Math.max(0, blur + dy);
    }

    // ***********************************************************
    // Images
    // ***********************************************************

    private static byte[] readAll(InputStream in)
    {
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // readAll owns the stream it is given and closes it on every path.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    //
    // Decodes an image (PNG, GIF, JPEG, BMP, WBMP); null when that fails.
    //
    private static Canvas decode(byte[] data, int len)
    {
        BufferedImage image;
        try
        {
            image = ImageIO.read(new ByteArrayInputStream(data, 0, len));
        }
        catch (Exception e)
        {
            return null;
        }
        if (image == null)
            return null;
        Canvas c = new Canvas();
        c.width = image.getWidth();
        c.height = image.getHeight();
        // getRGB returns default-sRGB ARGB whatever the source image type is.
        c.pixels = image.getRGB(0, 0, c.width, c.height, null, 0, c.width);
        for (int i = 0; i < c.pixels.length; ++i)
        {
            // Java alpha becomes transparency; fully transparent pixels are exactly Transparent.
            int p = c.pixels[i] ^ 0xff000000;
            // XOR with 0xff000000 turns Java alpha into this library's transparency: 0x80112233
            // becomes 0x7f112233, and opaque 0xff112233 becomes 0x00112233. Alpha 0 gives a top
            // byte of 0xff, and such pixels are forced to exactly Transparent whatever their RGB
            // was.
            c.pixels[i] = ((p >>> 24) == 0xff) ? Chart.Transparent : p;
        }
        return c;
    }

    //
    // Decodes an image file found through the search path; a 1 x 1 transparent canvas when that
    // fails.
    //
    Canvas openCanvas(String file)
    {
        byte[] data = readAll(openResource(file));
        return loadCanvas(data, (data == null) ? 0 : data.length);
    }

    Canvas loadCanvas(byte[] data, int len)
    {
        Canvas c = (data == null) ? null : decode(data, len);
        // Callers never get null: a missing or undecodable image becomes a single transparent
        // pixel.
        if (c == null)
        {
            c = new Canvas();
            c.width = 1;
            c.height = 1;
            c.pixels = new int[] { Chart.Transparent };
        }
        return c;
    }

    // ***********************************************************
    // Dynamic layer and output
    // ***********************************************************

    //
    // The raster of this area, brought up to date with the recording.
    //
    DrawBMP getDrawBMP()
    {
        // While a replay is running, a nested call returns the raster as it stands instead of
        // starting a second replay.
        if (!replaying)
        {
            replaying = true;
            try
            {
                // Only what was recorded since the last replay is drawn, and the returned position
                // is where the next replay resumes.
                readPos = meta.replayBmp(bmp, readPos);
            }
            finally
            {
                replaying = false;
            }
        }
        return bmp;
    }

    //
    // Keeps what is drawn so far, so removeDynamicLayer can go back to it. A layer already open
    // is removed first, so each call starts a fresh one.
    //
    public DrawArea initDynamicLayer()
    {
        if (layerSaved)
            removeDynamicLayer();
        // The raster is brought up to date before saving, so the saved state holds everything
        // drawn so far.
        meta.saveState(getDrawBMP());
        layerSaved = true;
        return this;
    }

    //
    // Removes everything drawn since initDynamicLayer.
    //
    public void removeDynamicLayer()
    {
        int mark = meta.restoreState(true, bmp);
        // Going back to the saved state rewinds the replay position to it. Without a saved layer
        // the position stays.
        if (layerSaved)
            readPos = mark;
    }

    private void write(int format, OutputStream out) throws IOException
    {
        switch (format)
        {
            case Chart.GIF:
                getDrawBMP().writeGif(out);
                break;
            case Chart.JPG:
                // JPEG quality is fixed at 80.
                getDrawBMP().writeJpeg(out, 80);
                break;
            case Chart.WMP:
                getDrawBMP().writeWbmp(out);
                break;
            case Chart.BMP:
                getDrawBMP().writeBmp(out);
                break;
            case Chart.SVG:
                meta.writeTo(out);
                break;
            case Chart.SVGZ:
            {
                // finish() writes the rest of the compressed data and the gzip trailer without
                // closing the caller's stream. Without it the SVGZ bytes would be cut short.
                GZIPOutputStream gz = new GZIPOutputStream(out);
                meta.writeTo(gz);
                gz.finish();
                break;
            }
            case Chart.PDF:
                meta.writePdf(out);
                break;
            case Chart.AGF:
                meta.dumpTo(out);
                break;
            default:
                getDrawBMP().writePng(out);
                break;
        }
    }

    //
    // The image in the given format (Chart.PNG ... Chart.AGF); null if it cannot be written.
    //
    private byte[] outFormat(int format)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            write(format, out);
        }
        catch (IOException e)
        {
            // Any bytes already written are dropped when writing fails.
            return null;
        }
        return out.toByteArray();
    }

    public byte[] outPNG()
    {
        return outFormat(Chart.PNG);
    }

    public byte[] outGIF()
    {
        return outFormat(Chart.GIF);
    }

    public byte[] outJPG()
    {
        return outFormat(Chart.JPG);
    }

    public byte[] outWMP()
    {
        return outFormat(Chart.WMP);
    }

    public byte[] outBMP()
    {
        return outFormat(Chart.BMP);
    }

    public byte[] outSVG2()
    {
        return outFormat(Chart.SVG);
    }

    //
    // SVG; with "compress" in the options, gzip-compressed (SVGZ).
    //
    public byte[] outSVG2(String options)
    {
        return outFormat(((options != null) && (options.toLowerCase().indexOf("compress") >= 0)) ? Chart.SVGZ
            : Chart.SVG);
    }

    public byte[] outPDF2()
    {
        return outFormat(Chart.PDF);
    }

    public byte[] outAGF2()
    {
        return outFormat(Chart.AGF);
    }

    public java.awt.Image outImage()
    {
        // The previous buffer is handed back for reuse; the result is kept for next time only if
        // it is a BufferedImage.
        java.awt.Image image = getDrawBMP().toImage(cachedImage);
        if (image instanceof BufferedImage)
            cachedImage = (BufferedImage)image;
        return image;
    }

    //
    // Writes the image to a file, in the format its extension names (.png .gif .jpg/.jpeg .wbmp
    // .bmp .svg .svgz .pdf .agf; PNG for any other). true on success.
    //
    public boolean out(String file)
    {
        String name = file.toLowerCase();
        // Only the extension is lower-cased; the file is opened by its given name. A name without
        // '.' is compared whole, so "chart" is written as PNG.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String[] extensions = { "png", "gif", "jpg", "wbmp", "bmp", "svg", "svgz", "pdf", "agf", "jpeg", "wmp" };
        int[] formats = { Chart.PNG, Chart.GIF, Chart.JPG, Chart.WMP, Chart.BMP, Chart.SVG, Chart.SVGZ, Chart.PDF,
            Chart.AGF, Chart.JPG, Chart.WMP };
        int format = Chart.PNG;
        for (int i = 0; i < extensions.length; ++i)
            if (ext.equals(extensions[i]))
                format = formats[i];
        OutputStream out = null;
        try
        {
            out = new java.io.BufferedOutputStream(new FileOutputStream(file));
            write(format, out);
            // Closing inside the try makes a failure while flushing the buffered data return
            // false.
            out.close();
            return true;
        }
        catch (IOException e)
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException e2)
            {
            }
            return false;
        }
    }

    // ***********************************************************
    // Alignment, licence, boot log
    // ***********************************************************

    //
    // 0, size / 2 or size for the column of the keypad alignment code (10-13 = TopLeft2,
    // TopRight2, BottomLeft2, BottomRight2 count as 7, 9, 1, 3).
    //
    public static int alignedX(int size, int align)
    {
        switch (align)
        {
            case Chart.BottomCenter: case Chart.Center: case Chart.TopCenter:
                // Integer halving: a size of 101 gives 50.
                return size / 2;
            case Chart.BottomRight: case Chart.Right: case Chart.TopRight:
            case Chart.TopRight2: case Chart.BottomRight2:
                return size;
            default:
                return 0;
        }
    }

    //
    // 0, size / 2 or size for the row of the keypad alignment code.
    //
    public static int alignedY(int size, int align)
    {
        switch (align)
        {
            case Chart.Left: case Chart.Center: case Chart.Right:
                return size / 2;
            case Chart.BottomLeft: case Chart.BottomCenter: case Chart.BottomRight:
            case Chart.BottomLeft2: case Chart.BottomRight2:
                return size;
            default:
                return 0;
        }
    }

    //
    // No licence code is accepted: the code is refused and the refusal appended to the messages.
    //
    static void checkLicenseCode(String code, StringBuffer messages)
    {
        messages.append("Licence code refused: this build of RalriTia accepts no licence code.\n");
    }

    static boolean hasValidLicense()
    {
        return false;
    }

    //
    // What was logged while the library started and resolved its fonts.
    //
    static String readBootLog()
    {
        synchronized (bootLog)
        {
            return bootLog.toString();
        }
    }
}

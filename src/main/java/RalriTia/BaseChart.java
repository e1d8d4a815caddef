package RalriTia;

import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

abstract public class BaseChart {
    private static final long startTime = System.currentTimeMillis();

    //
    // Chart size
    //
    int width = 480;
    int height = 360;

    //
    // The drawing area handling the chart.
    //
    DrawArea drawArea = new DrawArea();

    //
    // The output number formatter
    //
    ValueFormatter numberFormat = new ValueFormatter();

    //
    // LegendBox (if any)
    //
    LegendBox legendBox = null;

    //
    // MultiChart (if used in a MultiChart). Is set to null if not used in a MultiChart.
    //
    MultiChart multiChart = null;
    void setMultiChart(MultiChart multiChart)
    {
        this.multiChart = multiChart;
    }

    //
    // Get the absolute x-offset of this BaseChart in a MultiChart object.
    //
    public int getAbsOffsetX()
    {
        return (multiChart == null) ? 0 : multiChart.getChartOffsetX(this);
    }

    //
    // Get the absolute y-offset of this BaseChart in a MultiChart object.
    //
    public int getAbsOffsetY()
    {
        return (multiChart == null) ? 0 : multiChart.getChartOffsetY(this);
    }

    //
    // Recycle the DrawArea of another chart for use with this chart.
    //
    public void recycle(BaseChart other)
    {
        // A null argument is ignored.
        if (other != null)
            drawArea.recycle(other.drawArea);
    }

    //
    // Enable vector graphic output. Has no effect in this class.
    //
    public void enableVectorOutput()
    {
    }

    //
    // Whether the canvas has been initialized. Once initialized, canvas settings are applied
    // to the DrawArea object immediately.
    //
    private boolean initialized = false;

    //
    // Sets the size of the chart image.
    //
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;

        // if the chart is initialized already, apply immediately
        if (initialized)
            applyCanvasSettings();
    }

    //
    // Gets the width of the chart image.
    //
    public int getWidth()
    {
        return width;
    }

    //
    // Gets the height of the chart image.
    //
    public int getHeight()
    {
        return height;
    }

    //
    // Sets the background color of the chart and the border color of the background.
    //
    public void setBackground(int c, int edgeColor, int raisedEffect)
    {
        // Set the background color. This is used to fill the entire chart image.
        if (c != Chart.BackgroundColor)
        {
            setColor(Chart.BackgroundColor, c);

            // remember the fill color only if not logging SVG output and it is a metal color
            if ((drawArea.svgLog == null) && ((c & ~0xfffff) == 0xff800000))
                metalBackgroundColor = c;
            else
                metalBackgroundColor = -1;
        }

        // Set the border color of the background.
        borderColor = edgeColor;

        // Set the 3D border effect of the background.
        backgroundRaisedEffect = raisedEffect;

        // if the chart is initialized already, apply immediately
        if (initialized)
            applyCanvasSettings();
    }

    //
    // Sets the background color of the chart and the border color of the background.
    //
    public void setBackground(int c, int edgeColor)
    { setBackground(c, edgeColor, 0); }

    //
    // Sets the background color of the chart.
    //
    public void setBackground(int c)
    { setBackground(c, -1, 0); }

    //
    // Sets the border color of the background.
    //
    public void setBorder(int edgeColor)
    { borderColor = edgeColor; }

    //
    // Sets the frame drawing options
    //
    public void setRoundedFrame(int extColor, int r1, int r2, int r3, int r4)
    {
        frameColor = extColor;
        frameRadius1 = r1;
        frameRadius2 = r2;
        frameRadius3 = r3;
        frameRadius4 = r4;
    }

    public void setRoundedFrame(int extColor, int r)
    { setRoundedFrame(extColor, r, r, r, r); }

    public void setRoundedFrame(int extColor)
    { setRoundedFrame(extColor, 10, 10, 10, 10); }

    public void setRoundedFrame()
    { setRoundedFrame(0xffffff, 10, 10, 10, 10); }

    double getEdgeCoordinate(int edge)
    {
        // The high bits select the query type: 0x100 asks for a corner radius and 0x200 asks for
        // an edge position. The low byte is the position code. Any other value yields 0.
        switch (edge & 0xffffff00)
        {
            case 0x100:
                // corner radius
                switch (edge & 0xff)
                {
                    case 1:
                        return frameRadius4;
                    case 3:
                        return frameRadius3;
                    case 7:
                        return frameRadius1;
                    case 9:
                        return frameRadius2;
                    default:
                        return 0;
                }
            case 0x200:
                // edge position
                switch (edge & 0xff)
                {
                    // Edge positions are the last pixel, not the size. On a 480x360 chart, code 6
                    // gives 479 and code 2 gives 359.
                    case 2:
                        return height - 1;
                    case 4:
                    case 8:
                        return 0;
                    case 6:
                        return width - 1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    //
    // Sets the 3D frame around the chart.
    //
    public void setThickFrame(int thickness, int color1, int edgeColor, int color2)
    {
        // A negative thickness is treated as no thick frame.
        thickFrameWidth = Math.max(0, thickness);
        // A value of -1 keeps the current setting. The border is resolved first, so color1 can
        // fall back to it.
        borderColor = (edgeColor == -1) ? borderColor : edgeColor;
        thickFrameColor1 = (color1 == -1) ? borderColor : color1;
        // color2 falls back to the raw color1 argument, even if that is -1, not to the resolved
        // thickFrameColor1.
        thickFrameColor2 = (color2 == -1) ? color1 : color2;
    }

    //
    // Sets the 3D frame around the chart.
    //
    public void setThickFrame(int thickness, int color1, int edgeColor)
    { setThickFrame(thickness, color1, edgeColor, -1); }

    //
    // Sets the 3D frame around the chart.
    //
    public void setThickFrame(int thickness, int color1)
    { setThickFrame(thickness, color1, -1, -1); }

    //
    // Sets the 3D frame around the chart.
    //
    public void setThickFrame(int thickness)
    { setThickFrame(thickness, -1, -1, -1); }

    //
    // Set the shadow effect for the chart.
    //
    public void setDropShadow(int color, int offsetX, int offsetY, int depth)
    {
        // Integer.MAX_VALUE marks a missing y offset. Overloads pass it so the shadow offset is
        // the same on both axes.
        if (offsetY == Integer.MAX_VALUE)
            offsetY = offsetX; // offsetY = offsetX if missing

        dropShadowColor = color;
        dropShadowX = offsetX;
        dropShadowY = offsetY;
        dropShadowBlur = depth;
    }

    //
    // Set the shadow effect for the chart.
    //
    public void setDropShadow(int color, int offsetX, int offsetY)
    { setDropShadow(color, offsetX, offsetY, 5); }

    //
    // Set the shadow effect for the chart.
    //
    public void setDropShadow(int color, int offset)
    { setDropShadow(color, offset, Integer.MAX_VALUE, 5); }

    //
    // Set the shadow effect for the chart.
    //
    public void setDropShadow(int color)
    { setDropShadow(color, 5, Integer.MAX_VALUE, 5); }

    //
    // Set the shadow effect for the chart.
    //
    public void setDropShadow()
    { setDropShadow(0xaaaaaa, 5, Integer.MAX_VALUE, 5); }

    //
    // Set background image to use.
    //
    private String wallpaper = null;
    private int wallpaperMode = -1;
    public void setWallpaper(String filename)
    {
        wallpaper = filename;
        wallpaperMode = -1;
    }

    //
    // Set background image to use.
    //
    public void setBgImage(String filename, int align)
    {
        wallpaper = filename;
        wallpaperMode = align;
    }

    //
    // Set background image to use.
    //
    public void setBgImage(String filename)
    { setBgImage(filename, Chart.Center); }

    //
    // Set the transparent color.
    //
    public void setTransparentColor(int c) { drawArea.setTransparentColor(c); }

    //
    // Sets the anti-alias text/line mode.
    //
    public void setAntiAlias(boolean antiText, int antiMode) { drawArea.setAntiAlias(antiText, antiMode); }

    //
    // Sets the anti-alias text/line mode.
    //
    public void setAntiAlias(boolean antiText) { setAntiAlias(antiText, Chart.AutoAntiAlias); }

    //
    // Sets the anti-alias text/line mode.
    //
    public void setAntiAlias() { setAntiAlias(true, Chart.AutoAntiAlias); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(String path) { drawArea.setSearchPath(path); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(ClassLoader loader) { setSearchPath(loader, null); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(ClassLoader loader, String path) {
        drawArea.setSearchPath(loader, path);
    }

    public void setSearchPath2(ClassLoader loader) { setSearchPath(loader); }

    public void setSearchPath2(ClassLoader loader, String path) { setSearchPath(loader, path); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(ServletContext servletContext) { setSearchPath(servletContext, null, null); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(ServletContext servletContext, ServletRequest
            request) { setSearchPath(servletContext, request, null); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(ServletContext servletContext,
        ServletRequest request, String path) { drawArea.setSearchPath(servletContext, request, path); }

    public void setSearchPath3(ServletContext servletContext) { setSearchPath(servletContext); }

    public void setSearchPath3(ServletContext servletContext, ServletRequest
            request) { setSearchPath(servletContext, request); }

    public void setSearchPath3(ServletContext servletContext, ServletRequest request, String
            path) { setSearchPath(servletContext, request, path); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(URL url) { drawArea.setSearchPath(url); }

    public void setSearchPath4(URL url) { setSearchPath(url); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(PageContext pageContext)
    { setSearchPath(pageContext, null); }

    //
    // Sets the search path for loading images and fonts.
    //
    public void setSearchPath(PageContext pageContext, String path)
    { drawArea.setSearchPath(pageContext.getServletContext(),
        pageContext.getRequest(), path); }

    public void setSearchPath5(PageContext pageContext) { setSearchPath(pageContext); }

    public void setSearchPath5(PageContext pageContext, String
            path) { setSearchPath(pageContext, path); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text, String font, double fontSize, int fontColor, int bgColor, int edgeColor)
    {
        // make sure font is valid
        if ((font == null) || (font.length() == 0))
            font = "bold";

        // Add the title box to the chart, positioned according to the alignment.
        TextBox title = new TitleTextBox(drawArea, alignment);
        // Codes 1 to 3 are bottom titles, 4 is left, 6 is right and 5 is centered. Any other code
        // is laid out as a top title.
        switch (alignment)
        {
            case Chart.BottomLeft:
            case Chart.BottomCenter:
            case Chart.BottomRight:
            {
                // bottom aligned title
                title = configureText(title, 0, height - 1, text, font, fontSize, fontColor, alignment, 0, false);
                title.setSize(width, 0);
                break;
            }
            case Chart.Left:
            {
                // left aligned title
                title = configureText(title, 0, 0, text, font, fontSize, fontColor, Chart.Left, 90, false);
                title.setSize(0, height);
                break;
            }
            case Chart.Right:
            {
                // right aligned title
                title = configureText(title, width - 1, 0, text, font, fontSize, fontColor, Chart.Right, 90, false);
                title.setSize(0, height);
                break;
            }
            case Chart.Center:
            {
                // center aligned title
                title = configureText(title, width / 2, height / 2, text, font, fontSize, fontColor, Chart.Center, 0, false);
                break;
            }
            default:
            {
                // top aligned title
                title = configureText(title, 0, 0, text, font, fontSize, fontColor, alignment, 0, false);
                title.setSize(width, 0);
                break;
            }
        }

        // Set the background and border color
        title.setBackground(bgColor, edgeColor);

        // Let the title take the chart's thick frame into account
        if (alignment != Chart.Center) title.setParentChart(this);

        return title;
    }

    private static class TitleTextBox extends DrawableTextBox {
        TitleTextBox(DrawArea d, int alignment) {
            super(d);
            this.alignment = alignment;
        }

        private int alignment;

        @Override
        int adjustMargin(int margin, int side) {
            int ret = super.adjustMargin(margin, side);
            // Thick-frame compensation applies only when the margin is automatic (negative), the box
            // has a parent chart, and that chart has a nonzero frame. For alignment codes not
            // listed, only the base adjustment is used.
            if ((margin < 0) && (parentChart != null) && (getThickFrameWidth(parentChart) != 0)) {
                switch (alignment) {
                    case Chart.Left:
                        if (side != 1)
                            ret += getThickFrameWidth(parentChart);
                        break;
                    case Chart.Right:
                        if (side != 3)
                            ret += getThickFrameWidth(parentChart);
                        break;
                    case Chart.TopLeft:
                    case Chart.TopCenter:
                    case Chart.TopRight:
                        // Top titles get a one-pixel shift on their bottom side (2) instead of the
                        // full frame width.
                        if (side != 2)
                            ret += getThickFrameWidth(parentChart);
                        else
                            ret++;
                        break;
                    case Chart.BottomLeft:
                    case Chart.BottomCenter:
                    case Chart.BottomRight:
                        if (side != 0)
                            ret += getThickFrameWidth(parentChart);
                        break;
                }
            }
            return ret;
        }
    }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text, String font, double fontSize, int fontColor, int bgColor)
    { return addTitle(alignment, text, font, fontSize, fontColor, bgColor, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text, String font, double fontSize, int fontColor)
    { return addTitle(alignment, text, font, fontSize, fontColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text, String font, double fontSize)
    { return addTitle(alignment, text, font, fontSize, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text, String font)
    { return addTitle(alignment, text, font, 12, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(int alignment, String text)
    { return addTitle(alignment, text, null, 12, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    public TextBox addTitle2(int alignment, String text, String font, double fontSize, int fontColor, int bgColor, int edgeColor)
    { return addTitle(alignment, text, font, fontSize, fontColor, bgColor, edgeColor); }

    public TextBox addTitle2(int alignment, String text, String font, double fontSize, int fontColor, int bgColor)
    { return addTitle(alignment, text, font, fontSize, fontColor, bgColor); }

    public TextBox addTitle2(int alignment, String text, String font, double fontSize, int fontColor)
    { return addTitle(alignment, text, font, fontSize, fontColor); }

    public TextBox addTitle2(int alignment, String text, String font, double fontSize)
    { return addTitle(alignment, text, font, fontSize); }

    public TextBox addTitle2(int alignment, String text, String font)
    { return addTitle(alignment, text, font); }

    public TextBox addTitle2(int alignment, String text)
    { return addTitle(alignment, text); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text, String font, double fontSize, int fontColor, int bgColor, int edgeColor)
    { return addTitle(Chart.Top, text, font, fontSize, fontColor, bgColor, edgeColor); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text, String font, double fontSize, int fontColor, int bgColor)
    { return addTitle(text, font, fontSize, fontColor, bgColor, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text, String font, double fontSize, int fontColor)
    { return addTitle(text, font, fontSize, fontColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text, String font, double fontSize)
    { return addTitle(text, font, fontSize, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text, String font)
    { return addTitle(text, font, 12, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a title for the chart.
    //
    public TextBox addTitle(String text)
    { return addTitle(text, null, 12, Chart.TextColor, Chart.Transparent, Chart.Transparent); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend2(int x, int y, int nCols, String font, double fontSize)
    {
        // Legend box
        if (!ChartUtils.inRange(0, nCols, 1000) && (nCols != Chart.AutoGrid))
            nCols = 1;
        legendBox = getLegend();
        legendBox.setPos(x, y);
        legendBox.setCols(nCols);

        // Set font
        legendBox.setFontStyle(font);
        legendBox.setFontSize(fontSize);

        // Set background and border color
        legendBox.setBackground(Chart.Transparent, Chart.LineColor);

        return legendBox;
    }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend2(int x, int y, int nCols, String font)
    { return addLegend2(x, y, nCols, font, 10); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend2(int x, int y, int nCols)
    { return addLegend2(x, y, nCols, null, 10); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend(int x, int y, boolean vertical, String font, double fontSize)
    { return addLegend2(x, y, vertical ? 1 : 0, font, fontSize); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend(int x, int y, boolean vertical, String font)
    { return addLegend(x, y, vertical, font, 10); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend(int x, int y, boolean vertical)
    { return addLegend(x, y, vertical, null, 10); }

    //
    // Add a legend box to the chart.
    //
    public LegendBox addLegend(int x, int y)
    { return addLegend(x, y, true, null, 10); }

    //
    // Get the built-in legend box.
    //
    public LegendBox getLegend()
    {
        // The legend is created lazily. Its position starts at a sentinel value until addLegend2
        // sets it.
        if (legendBox == null)
        {
            // Legend box
            legendBox = new LegendBox();
            legendBox.setPos(0xff800001, 0xff800001);
        }
        return legendBox;
    }

    //
    // Get the DrawArea object used to draw the chart.
    //
    public DrawArea getDrawArea()
    {
        // This forces canvas initialization, so callers get a canvas that is sized and has its
        // background applied.
        initLayout();
        return drawArea;
    }

    //
    // Initializes the drawArea for incremental drawing operations. This method is typically used
    // to implement dynamic charts that can update by incrementally drawing on the previous image,
    // instead of redrawing the entire chart.
    //
    public DrawArea initDynamicLayer()
    {
        // Draw the chart first
        makeChart().initDynamicLayer();

        return drawArea;
    }

    //
    // Removes that dynamic layer previously added via the drawArea.initDynamicLayer method.
    //
    public void removeDynamicLayer()
    {
        drawArea.removeDynamicLayer();
    }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font, double fontSize, int fontColor, int alignment, double angle, boolean vertical)
    { return configureText(new DrawableTextBox(drawArea), x, y, text, font, fontSize, fontColor, alignment, angle, vertical); } 

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font, double fontSize, int fontColor, int alignment, double angle)
    { return addText(x, y, text, font, fontSize, fontColor, alignment, angle, false); }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font, double fontSize, int fontColor, int alignment)
    { return addText(x, y, text, font, fontSize, fontColor, alignment, 0, false); }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font, double fontSize, int fontColor)
    { return addText(x, y, text, font, fontSize, fontColor, Chart.TopLeft, 0, false); }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font, double fontSize)
    { return addText(x, y, text, font, fontSize, Chart.TextColor, Chart.TopLeft, 0, false); }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text, String font)
    { return addText(x, y, text, font, 8, Chart.TextColor, Chart.TopLeft, 0, false); }

    //
    // Add a text label at the specified position.
    //
    public TextBox addText(int x, int y, String text)
    { return addText(x, y, text, null, 8, Chart.TextColor, Chart.TopLeft, 0, false); }

    private TextBox configureText(TextBox t, int x, int y, String text, String font, double fontSize, int fontColor, int alignment, double angle, boolean vertical)
    {
        t.setPos(x, y);
        t.setFontAngle(angle, vertical);
        t.setFontSize(fontSize);
        t.setAlignment(alignment);
        t.setFontColor(fontColor);
        t.setText(text);
        t.setFontStyle(font);

        // Add it to the list of layers
        addLayer(t);

        return t;
    }

    //
    // Add a line to the chart
    //
    public Line addLine(int startX, int startY, int endX, int endY, int color, int width)
    {
        Line line = new Line();
        line.setPos(startX, startY, endX, endY);
        line.setColor(color);
        line.setWidth(width);

        // Put it into the layers
        addLayer(line);
        return line;
    }

    //
    // Add a line to the chart
    //
    public Line addLine(int startX, int startY, int endX, int endY, int color)
    { return addLine(startX, startY, endX, endY, color, 1); }

    //
    // Add a line to the chart
    //
    public Line addLine(int startX, int startY, int endX, int endY)
    { return addLine(startX, startY, endX, endY, Chart.LineColor, 1); }

    //
    // Add a table to the chart.
    //
    public CDMLTable addTable(int x, int y, int alignment, int rows, int
            cols)
    {
        CDMLTable table = new CDMLTable(drawArea, rows, cols);
        table.setPos(x, y, alignment);
        addLayer(table);
        return table;
    }

    //
    // User defined fields
    //
    private ExtraFieldList extraFields = new ExtraFieldList();

    //
    // Add an extra field to the chart.
    //
    public void addExtraField(String[] data) throws CloneNotSupportedException
    { extraFields.addField(data); }

    //
    // Add an extra field to the chart.
    //
    public void addExtraField(double[] data) throws CloneNotSupportedException
    { extraFields.addField(data); }

    //
    // Add an extra field to the chart.
    //
    public void addExtraField(Date[] data) throws CloneNotSupportedException
    { addExtraField(Chart.CTime(data)); }

    public void addExtraField2(double[] data) throws CloneNotSupportedException
    { addExtraField(data); }

    public void addExtraField2(Date[] data) throws CloneNotSupportedException
    { addExtraField(data); }

    //
    // Let the extra fields handle a field of a text template.
    //
    boolean checkExtraField(TextTemplate t, ValueFormatter formatter, int defaultFormatCode, int index, String
            exp) { return extraFields.checkField(t, formatter, defaultFormatCode, index, exp); }

    //
    // Set color
    //
    public void setColor(int index, int color)
    { drawArea.setColorTable(new int[]{color}, index & 0xffff); }

    //
    // Set colors
    //
    public void setColors(int index, int[] colors)
    { drawArea.setColorTable(colors, index); }

    public void setColors2(int index, int[] colors)
    { setColors(index, colors); }

    //
    // Set colors
    //
    public void setColors(int[] colors)
    { setColors(0, colors); }

    //
    // Get color
    //
    public int getColor(int index)
    { return drawArea.getARGBColor(index); }

    //
    // Adjust the brightness of a color.
    //
    public int adjustBrightness(int colorValue, double brightness)
    { return drawArea.adjustBrightness(colorValue, brightness); }

    //
    // Half the brightness of a color.
    //
    public int halfColor(int colorValue)
    { return drawArea.halfColor(colorValue); }

    //
    // Next automatically allocated color
    //
    private int autoColorIndex = Chart.DataColor;

    //
    // Allocate a new color for the default color palette
    //
    public int autoColor()
    { return autoColorIndex++; }

    //
    // Dash line color
    //
    public int dashLineColor(int colorValue, int pattern)
    { return drawArea.dashLineColor(colorValue, pattern); }

    //
    // Dash line color
    //
    public int dashLineColor(int colorValue)
    { return dashLineColor(colorValue, Chart.DashLine); }

    //
    // Create pattern color
    //
    public int patternColor(int[] bitMap, int colorValue, int isInvisible, int
        alignInBytes)
    { return drawArea.patternColor(bitMap, colorValue, isInvisible, alignInBytes); }

    //
    // Create pattern color
    //
    public int patternColor(int[] bitMap, int colorValue)
    { return patternColor(bitMap, colorValue, 0, 0); }

    //
    // Create pattern color
    //
    public int patternColor(String filename, int filetype, int flags)
    { return drawArea.patternColor(filename, filetype, flags); }

    //
    // Create pattern color
    //
    public int patternColor(String filename)
    { return patternColor(filename, 0, 0); }

    public int patternColor2(String filename, int filetype, int flags)
    { return patternColor(filename, filetype, flags); }

    public int patternColor2(String filename)
    { return patternColor(filename); }

    //
    // Create gradient color
    //
    public int gradientColor(int[] colors, double angle,
        double scale, int startX, int startY)
    { return drawArea.gradientColor(colors, angle, scale, startX, startY); }

    //
    // Create gradient color
    //
    public int gradientColor(int[] colors, double
        angle, double scale)
    { return gradientColor(colors, angle, scale, 0, 0); }

    //
    // Create gradient color
    //
    public int gradientColor(int[] colors, double angle)
    { return gradientColor(colors, angle, 1, 0, 0); }

    //
    // Create gradient color
    //
    public int gradientColor(int[] colors)
    { return gradientColor(colors, 90, 1, 0, 0); }

    public int gradientColor2(int[] colors, double angle,
        double scale, int startX, int startY)
    { return gradientColor(colors, angle, scale, startX, startY); }

    public int gradientColor2(int[] colors, double angle, double
            scale)
    { return gradientColor(colors, angle, scale); }

    public int gradientColor2(int[] colors, double angle)
    { return gradientColor(colors, angle); }

    public int gradientColor2(int[] colors)
    { return gradientColor(colors); }

    //
    // Create gradient color
    //
    public int gradientColor(int x, int y, int endX, int endY,
        int startColor, int endColor)
    { return drawArea.gradientColor(x, y, endX, endY, startColor, endColor); }

    //
    // Create linear gradient color
    //
    public int linearGradientColor(int x, int y, int endX, int
        endY, int startColor, int endColor, boolean mirror)
    { return drawArea.linearGradientColor(x, y, endX, endY, startColor, endColor, mirror); }

    //
    // Create linear gradient color
    //
    public int linearGradientColor(int x, int y, int endX, int
        endY, int startColor, int endColor)
    { return linearGradientColor(x, y, endX, endY, startColor, endColor, false); }

    //
    // Create linear gradient color
    //
    public int linearGradientColor(int x, int y, int endX, int endY,
        int[] colors, boolean mirror)
    { return drawArea.linearGradientColor(x, y, endX, endY, colors, mirror); }

    //
    // Create linear gradient color
    //
    public int linearGradientColor(int x, int y, int endX, int
        endY, int[] colors)
    { return linearGradientColor(x, y, endX, endY, colors, false); }

    public int linearGradientColor2(int x, int y, int endX, int endY, int[]
            colors, boolean mirror)
    { return linearGradientColor(x, y, endX, endY, colors, mirror); }

    public int linearGradientColor2(int x, int y, int endX, int endY, int[]
            colors)
    { return linearGradientColor(x, y, endX, endY, colors); }

    //
    // Create radial gradient color
    //
    public int radialGradientColor(int startX, int startY, int endX,
        int endY, int startColor, int endColor, boolean mirror)
    { return drawArea.radialGradientColor(startX, startY, endX, endY, startColor, endColor, mirror); }

    //
    // Create radial gradient color
    //
    public int radialGradientColor(int startX, int startY, int endX,
        int endY, int startColor, int endColor)
    { return radialGradientColor(startX, startY, endX, endY, startColor, endColor, false); }

    //
    // Create radial gradient color
    //
    public int radialGradientColor(int startX, int startY, int endX,
        int endY, int[] colors, boolean mirror)
    { return drawArea.radialGradientColor(startX, startY, endX, endY, colors, mirror); }

    //
    // Create radial gradient color
    //
    public int radialGradientColor(int startX, int startY, int endX,
        int endY, int[] colors)
    { return radialGradientColor(startX, startY, endX, endY, colors, false); }

    public int radialGradientColor2(int startX, int startY, int endX, int endY,
        int[] colors, boolean mirror)
    { return radialGradientColor(startX, startY, endX, endY, colors, mirror); }

    public int radialGradientColor2(int startX, int startY, int endX, int endY,
        int[] colors)
    { return radialGradientColor(startX, startY, endX, endY, colors); }

    //
    // Set default glyph font names
    //
    public void setDefaultFonts(String normal, String bold, String italic,
        String boldItalic)
    { drawArea.setDefaultFonts(normal, bold, italic, boldItalic); }

    //
    // Set default glyph font names
    //
    public void setDefaultFonts(String normal, String bold, String italic)
    { setDefaultFonts(normal, bold, italic, null); }

    //
    // Set default glyph font names
    //
    public void setDefaultFonts(String normal, String bold)
    { setDefaultFonts(normal, bold, null, null); }

    //
    // Set default glyph font names
    //
    public void setDefaultFonts(String normal)
    { setDefaultFonts(normal, null, null, null); }

    //
    // Set the font at the given index of the font table
    //
    public void setFontTable(int index, String fontName)
    { drawArea.setFontTable(index, fontName); }

    //
    // Sets the number format to use on the chart.
    //
    public void setNumberFormat(char thousandSeparator, char decimalPointChar,
        char negativeSignChar)
    { numberFormat.setNumberFormat(thousandSeparator, decimalPointChar, negativeSignChar); }

    //
    // Sets the number format to use on the chart.
    //
    public void setNumberFormat(char thousandSeparator, char decimalPointChar)
    { setNumberFormat(thousandSeparator, decimalPointChar, '-'); }

    //
    // Sets the number format to use on the chart.
    //
    public void setNumberFormat(char thousandSeparator)
    { setNumberFormat(thousandSeparator, '.', '-'); }

    //
    // Sets the number format to use on the chart.
    //
    public void setNumberFormat()
    { setNumberFormat('~', '.', '-'); }

    //
    // Sets the month names to use on the chart.
    //
    public void setMonthNames(String[] names)
    { numberFormat.setMonthNames(names); }

    //
    // Sets the weekday names to use on the chart.
    //
    public void setWeekDayNames(String[] names)
    { numberFormat.setWeekDayNames(names); }

    //
    // Sets the AM/PM strings to use on the chart.
    //
    public void setAMPM(String am, String
            pm) { numberFormat.setAMPM(am, pm); }

    //
    // Formats
    // a value using the given format.
    //
    public String formatValue(double value, String formatString)
    {
        // Without any {...} field, format the value directly
        if ((formatString == null) || (formatString.indexOf('{') == -1))
            return numberFormat.format(formatString, value);

        // Text - value formatting
        TextTemplate t = new TextTemplate(formatString, TextTemplate.KEEP_UNSET_FIELDS);
        String field;
        while ((field = t.nextField()) != null)
        {
            // only {value} is substituted
            if (field.equals("value"))
                t.setFieldValue(numberFormat.format(t.getFieldFormat(), value));
        }
        return t.render(numberFormat);
    }

    //
    // Formats
    // a value using the given format.
    //
    public String formatValue(Date date, String formatString)
    { return formatValue(Chart.CTime(date), formatString); }

    //
    // Triggers the layout manager to layout the chart elements. Does nothing if the layout
    // has been done already.
    //
    private boolean layoutDone = false;
    public void layout()
    {
        // The flag is set before the work runs, so reentrant calls from layoutLegend or
        // layoutContent return at once and do not recurse.
        if (!layoutDone)
        {
            layoutDone = true;
            layoutLegend();
            layoutContent();
        }
    }

    //
    // Layout the legend box
    //
    private boolean legendLayoutDone = false;
    public LegendBox layoutLegend()
    {
        if (!legendLayoutDone)
        {
            // initLayout runs before layoutElements, so the canvas is sized before elements
            // measure against it.
            legendLayoutDone = true;
            initLayout();
            layoutElements();
            if (legendBox != null)
                legendBox.layoutBox(drawArea);
        }
        return legendBox;
    }

    //
    // Set output options
    //
    public void setOutputOptions(String options)
    { drawArea.setOutputOptions(options); }

    //
    // Output the chart to a file. Returns true without writing anything if no file name is given.
    //
    public boolean makeChart(String filename)
    {
        drawChart();
        // A null or empty name skips writing, but the chart is still drawn.
        if ((filename != null) && (filename.length() != 0))
            return drawArea.out(filename);
        else
            return true;
    }

    //
    // Outputs the chart to an array of byte in a specified format.
    //
    public byte[] makeChart(int format)
    {
        drawChart();
        switch (format)
        {
            case Chart.GIF:
                return drawArea.outGIF();
            case Chart.JPG:
                return drawArea.outJPG();
            case Chart.WMP:
                return drawArea.outWMP();
            case Chart.BMP:
                return drawArea.outBMP();
            case Chart.SVG:
                return drawArea.outSVG2();
            case Chart.SVGZ:
                return drawArea.outSVG2("compress");
            case Chart.PDF:
                return drawArea.outPDF2();
            case Chart.AGF:
                return drawArea.outAGF2();
            default:
                return drawArea.outPNG();
        }
    }

    public byte[] makeChart2(int format)
    { return makeChart(format); }

    //
    // Outputs the chart to a DrawArea object.
    //
    public DrawArea makeChart()
    {
        drawChart();
        return drawArea;
    }

    public DrawArea makeChart3()
    { return makeChart(); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(HttpServletRequest request, String name, int format, String filename, boolean
        cdAt)
    {
        // Store the chart image in a session variable and build the query string used to
        // retrieve it.
        HttpSession session = request.getSession(true);
        // The image bytes are stored under the given name and replace any earlier value in the
        // session.
        session.setAttribute(name, makeChart2(format));

        // The query string joins the session id and a unique id, so each call yields a distinct
        // reference to the stored image.
        String ret = "img=" + name + "&id=" + session.getId() + "_" + Chart.getUniqueId();

        // Extension used for SVG files
        if (format == Chart.SVG || format == Chart.SVGZ)
            ret += "&stype=.svg";

        // If filename is not set, don't print it.
        if (!ChartUtils.isEmpty(filename))
            ret += "&filename=" + filename;

        if (cdAt)
            ret += "&cdAt=1";

        return ret;
    }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(HttpServletRequest request, String name, int format, String filename)
    { return makeSession(request, name, format, filename, false); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(HttpServletRequest request, String name, int format)
    { return makeSession(request, name, format, null, false); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(HttpServletRequest request, String name)
    { return makeSession(request, name, Chart.PNG, null, false); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(PageContext pageContext, String picname, int type, String
            outname, boolean cdAt)
    {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        return makeSession(request, picname, type, outname, cdAt);
    }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(PageContext pageContext, String picname, int type, String
            outname) { return makeSession(pageContext, picname, type, outname, false); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(PageContext pageContext, String picname, int type)
    { return makeSession(pageContext, picname, type, null, false); }

    //
    // Outputs a chart to a HTTP session.
    //
    public String makeSession(PageContext pageContext, String picname)
    { return makeSession(pageContext, picname, Chart.PNG, null, false); }

    //
    // Outputs a chart to a temporary file.
    //
    public String makeTmpFile(String tmpPath, int format, int
            expiryInSeconds)
    {
        String prefix = "chart";

        File dir = new File(tmpPath);

        // Old chart files are removed only if expiryInSeconds is positive.
        if (expiryInSeconds > 0)
        {
            try
            {
                // Identify all chart files in the directory as temp files, and delete them if they are
                // over "expiryInSeconds" secs old.
                long nowTime = System.currentTimeMillis();
                File[] filesList = dir.listFiles();
                for (int i = 0; i < filesList.length; i++)
                {
                    try
                    {
                        File file = filesList[i];
                        if (file.getName().startsWith(prefix))
                        {
                            if (nowTime - file.lastModified() > expiryInSeconds * 1000L)
                                file.delete();
                        }
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            catch (Throwable t)
            {
            }
        }

        // The file name combines the class load time with a unique id.
        String filename = prefix + startTime + "" +
            Chart.getUniqueId();

        // Update the filename extension according to the format.
        if (format == Chart.GIF)
            filename += ".gif";
        else if (format == Chart.JPG)
            filename += ".jpg";
        else if (format == Chart.BMP)
            filename += ".bmp";
        else if (format == Chart.WMP)
            filename += ".wbmp";
        else if (format == Chart.SVG)
            filename += ".svg";
        else if (format == Chart.SVGZ)
            filename += ".svgz";
        else if (format == Chart.PDF)
            filename += ".pdf";
        else if (format == Chart.AGF)
            filename += ".agf";
        else
            filename += ".png";

        // Output chart in the given format.
        if (makeChart(new File(dir, filename).getAbsolutePath()))
            return filename; // Success - returns the filename
        else
            return "";
    }

    //
    // Outputs a chart to a temporary file.
    //
    public String makeTmpFile(String tmpPath, int format)
    { return makeTmpFile(tmpPath, format, 600); }

    //
    // Outputs a chart to a temporary file.
    //
    public String makeTmpFile(String tmpPath)
    { return makeTmpFile(tmpPath, Chart.PNG, 600); }

    //
    // Outputs the chart to an Image object.
    //
    public Image makeImage()
    {
        return makeChart3().outImage();
    }

    //
    // Get the chart size and the position of its edges as a query string
    //
    public String getChartMetrics()
    {
        StringBuffer ret = new StringBuffer(1024);

        DrawArea d = getDrawArea();

        ret.append("w=").append(d.getWidth());
        ret.append("&h=").append(d.getHeight());

        // left and top edges
        int vl = (int)getEdgeCoordinate(0x204);
        int vt = (int)getEdgeCoordinate(0x208);

        ret.append("&vl=").append(vl);
        ret.append("&vt=").append(vt);
        // right and bottom edges
        ret.append("&vw=").append((int)getEdgeCoordinate(0x206) - vl);
        ret.append("&vh=").append((int)getEdgeCoordinate(0x202) - vt);

        return ret.toString();
    }

    //
    // Get HTML image map.
    //
    abstract String buildImageMap(String filename, String queryFormat,
        String extraAttrs, int offsetX, int offsetY);

    //
    // Get HTML image map.
    //
    public String getHTMLImageMap(String filename, String queryFormat, String
            extraAttrs, int offsetX, int offsetY)
    { return buildImageMap(filename, queryFormat, extraAttrs,
        offsetX + Math.max(0, dropShadowBlur - dropShadowX),
        offsetY + Math.max(0, dropShadowBlur - dropShadowY)); }

    //
    // Get HTML image map.
    //
    public String getHTMLImageMap(String filename, String queryFormat, String
            extraAttrs)
    { return getHTMLImageMap(filename, queryFormat, extraAttrs, 0,
        0); }

    //
    // Get HTML image map.
    //
    public String getHTMLImageMap(String filename, String queryFormat)
    { return getHTMLImageMap(filename, queryFormat, null, 0, 0); }

    //
    // Get HTML image map.
    //
    public String getHTMLImageMap(String filename)
    { return getHTMLImageMap(filename, null, null, 0, 0); }

    void appendJsModel(JsModelBuilder model)
    {
    }

    public String getJsChartModel(String filename)
    {
        JsModelBuilder model = new JsModelBuilder();
        model.beginModel();
        appendJsModel(model);
        model.endModel();
        return model.toString();
    }

    public String getJsChartModel()
    { return getJsChartModel(null); }

    //
    // Arrange the chart elements.
    //
    abstract void layoutElements();

    //
    // Layout the main content.
    //
    abstract void layoutContent();

    //
    // Draw the chart elements.
    //
    abstract void drawElements();

    //
    // Filters data values (can override to change the data before binding).
    //
    double[] filterData(double[] x)
    { return x; }

    //
    // Filters data values (can override to change the data before binding).
    //
    String[] filterData(String[] x)
    { return x; }

    //
    // The layers drawn on the chart, sorted by z-order before drawing.
    //
    private Vector layers = new Vector();

    //
    // Add a DrawLayer to the list of layers in the chart.
    //
    DrawLayer addLayer(DrawLayer layer)
    {
        layers.add(layer);
        return layer;
    }

    private int layerIndex = -1;

    //
    // Draw the pending layers whose z-order does not exceed maxLayer.
    //
    void drawLayers(int maxLayer)
    {
        // Drawing restarts from the first undrawn layer. Layers already drawn are never drawn
        // again, and a break at the first layer above maxLayer leaves the rest pending. This
        // assumes the list is sorted by z-order.
        layerIndex = Math.max(0, layerIndex);
        while (layerIndex < layers.size())
        {
            DrawLayer layer = (DrawLayer)layers.elementAt(layerIndex);
            if (layer.zOrder > maxLayer)
                break;
            layer.draw(drawArea);

            ++layerIndex;
        }
    }

    //
    // Draws the chart.
    //
    private void drawChart()
    {
        // The layer index starts at -1 and is set to 0 or more by drawLayers, so the full layout,
        // background frame and shadow are drawn only on the first call. Later calls only draw
        // layers added since then.
        if (layerIndex < 0)
        {
            // Layers are sorted by z-order before layout. If layout adds more layers, they are
            // sorted again, so the new layers fall into z-order before any drawing.
            int oldDrawLayerCount = layers.size();
            Collections.sort(layers);

            layout();

            if (oldDrawLayerCount < layers.size())
                Collections.sort(layers);

            // Layers with z-order up to 4095 are drawn beneath the chart elements and legend. The
            // rest are drawn on top by the second drawLayers call.
            drawLayers(4095);
            drawElements();
            if (legendBox != null)
                legendBox.drawBox(drawArea);
            drawLayers(Integer.MAX_VALUE);

            // Corner radius fields map to corners through getEdgeCoordinate: 1 is code 7, 2 is
            // code 9, 3 is code 3 and 4 is code 1.
            int r1 = frameRadius1;
            int r2 = frameRadius2;
            int r3 = frameRadius3;
            int r4 = frameRadius4;

            // The radius of each corner is limited to the chart size, or to half of it if the
            // adjacent corner is rounded too.
            int w = drawArea.getWidth();
            int h = drawArea.getHeight();
            // Each radius is clamped to [0, limit]. The limit is halved on an axis where the
            // neighbouring corner is also rounded. For example, with a 480x360 canvas, r1=300 and
            // r2=10, r1 is limited to min(360, 240) = 240. The clamps run in order, so r2 to r4
            // test the neighbour value that has already been clamped.
            r1 = ChartUtils.clamp(0, r1, Math.min((r4 > 0) ? (h / 2) : h, (r2 > 0) ? (w / 2) : w));
            r2 = ChartUtils.clamp(0, r2, Math.min((r3 > 0) ? (h / 2) : h, (r1 > 0) ? (w / 2) : w));
            r3 = ChartUtils.clamp(0, r3, Math.min((r2 > 0) ? (h / 2) : h, (r4 > 0) ? (w / 2) : w));
            r4 = ChartUtils.clamp(0, r4, Math.min((r1 > 0) ? (h / 2) : h, (r3 > 0) ? (w / 2) : w));

            // Draw the background with border.
            if (thickFrameWidth > 0)
                drawArea.drawThickFrame(0, 0, w - 1, h - 1, r1, r2, r3, r4, thickFrameWidth,
                    thickFrameColor1, (backgroundRaisedEffect != 0) ? Chart.Transparent : borderColor,
                    thickFrameColor2);
            // Without a thick frame, or with a raised or sunken background, the plain background
            // frame is drawn. In the raised case it is drawn after the thick frame, and the thick
            // frame was given no border color.
            if ((thickFrameWidth <= 0) || (backgroundRaisedEffect != 0))
                drawArea.drawBackgroundFrame(0, 0, w - 1, h - 1, r1, r2, r3, r4, (borderColor == -1) ?
                    Chart.Transparent : borderColor, Chart.Transparent, backgroundRaisedEffect);

            // Fill the area outside the rounded corners
            drawArea.fillOutsideCorners(r1, r2, r3, r4, (dropShadowColor == Chart.Transparent) ? frameColor : Chart.Transparent);

            // Draw drop shadow if necessary
            if (dropShadowColor != Chart.Transparent)
                drawArea.drawDropShadow(dropShadowColor, dropShadowX, dropShadowY, dropShadowBlur, frameColor);
        }
        else
            drawLayers(Integer.MAX_VALUE);
    }

    private int metalBackgroundColor = -1;
    private int borderColor = Chart.Transparent;
    private int backgroundRaisedEffect = 0;
    private int frameRadius1 = 0;
    private int frameRadius2 = 0;
    private int frameRadius3 = 0;
    private int frameRadius4 = 0;
    private int frameColor = 0xffffff;
    private int thickFrameWidth = 0;
    private int thickFrameColor1 = Chart.LineColor;
    private int thickFrameColor2 = Chart.Transparent;
    private int dropShadowColor = Chart.Transparent;
    private int dropShadowX = 10;
    private int dropShadowY = 10;
    private int dropShadowBlur = 10;

    //
    // Get the 3D frame width
    //
    static int getThickFrameWidth(BaseChart c)
    { return c.thickFrameWidth; }

    //
    // Constructor for BaseChart. Sets up the default color palette. This constructor is used by
    // derived classes.
    //
    BaseChart()
    {
        // The default palette is loaded at construction, so derived charts start with palette
        // colors defined.
        setColors(Chart.defaultPalette);
    }

    //
    // Init the layout and settings the canvas settings.
    //
    private void initLayout()
    {
        // Initialization is only needed once
        if (initialized)
            return;

        // Set the size, background image, etc
        applyCanvasSettings();

        // Finished initialization
        initialized = true;
    }

    //
    // Apply the canvas settings
    //
    private void applyCanvasSettings()
    {
        // Reset the background color if already initialized
        if (initialized)
            drawArea.setBgColor(Chart.BackgroundColor);

        // Set the new canvas width and height, and clear the canvas (a metal background is
        // painted into a lighting color first)
        drawArea.setSize(width, height, (metalBackgroundColor != -1) ? Chart.paintMetal(drawArea, metalBackgroundColor) :
            Chart.BackgroundColor);

        // Draw the background image if any
        if ((wallpaper != null) && (wallpaper.length() > 0))
        {
            DrawArea bgImage = drawArea.createDrawArea(1, 1);
            if (bgImage.load(wallpaper))
            {
                // Modes 1 to 9 place a single copy at that alignment. Any other mode, including -1
                // from setWallpaper, tiles the image.
                if (ChartUtils.inRange(1, wallpaperMode, 9))
                {
                    // Draw at the specified alignment
                    drawArea.merge(bgImage, DrawArea.alignedX(width, wallpaperMode),
                        DrawArea.alignedY(height, wallpaperMode), wallpaperMode, 0);
                }
                else
                {
                    // Tile
                    drawArea.tile(bgImage, 0);
                }
            }
        }
    }

}

package RalriTia;

//
// A straight line drawn on the chart.
//
public class Line extends DrawLayer
{
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int color = Chart.LineColor;
    private int width = 1;

    //
    // Sets the end points of the line.
    //
    public void setPos(int startX, int startY, int endX, int endY)
    {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    //
    // Sets the color of the line.
    //
    public void setColor(int color)
    {
        this.color = color;
    }

    //
    // Sets the width of the line in pixels.
    //
    public void setWidth(int width)
    {
        this.width = width;
    }

    void draw(DrawArea d)
    {
        // The end points are used as given, with no layer transposition.
        d.line(startX, startY, endX, endY, color, width);
    }
}

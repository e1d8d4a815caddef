package RalriTia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents an area layer in a XY chart.
 */
public class AreaLayer extends Layer {
    //
    // Used for keeping track of all data points in Area charts so that we can
    // paint the area and join the data points.
    //
    private static class Point {
        int x;
        int y;
        /**
         * This is the data array index, which can differ from the list position once gaps are
         * skipped or indices are walked from the end.
         */
        int index;
        /**
         * This is set on the last point before a gap.
         */
        boolean hidden;

        Point(int px, int py, int i) {
            x = px;
            y = py;
            index = i;
            hidden = false;
        }
    }

    //
    // The hot spot coordinates of a data point. Side A comes from the segment ending
    // at the data point, side B from the segment starting at the data point.
    //
    private static class HexMap {
        HexMap() {}

        /**
         * Only the x fields mark whether a side is set (-1 = unset). The y fields matter only when
         * the matching x is set.
         */
        private int xMidA = -1;
        private int xA = -1;
        private int xMidB = -1;
        private int yMinA = 0;
        private int yMaxA = 0;
        private int yA = 0;
        private int yB = 0;
        private int yMinB = 0;
        private int yMaxB = 0;

        //
        // Sets side A of the map for the data point
        //
        //  int[] coor - The hot spot coordinates of the segment ending at the data point.
        //
        void setFirst(int[] coor) {
            // The coor layout from trackPoints is {prevX, prevTop, x, top, x, base, prevX,
            // prevBase}. Side A spans the right half of that segment. Midpoints round half up
            // here: coor[0] = 10 and coor[2] = 15 give xMidA = 13.
            xMidA = (coor[0] + coor[2] + 1) / 2;
            yMinA = (coor[1] + coor[3] + 1) / 2;
            yMaxA = (coor[5] + coor[7] + 1) / 2;

            if (yMinA > yMaxA) {
                int temp = yMinA;
                yMinA = yMaxA;
                yMaxA = temp;
            }

            xA = coor[2];
            yA = coor[3];
            yB = coor[5];

            if (yA > yB) {
                int temp = yA;
                yA = yB;
                yB = temp;
            }
        }

        //
        // Sets side B of the map for the data point
        //
        //  int[] coor - The hot spot coordinates of the segment starting at the data point.
        //
        void setSecond(int[] coor) {
            // Only a point with no incoming segment reaches here with xA still -1. It takes its
            // own vertical edge from the start of this segment (indices 0, 1 and 7). Otherwise the
            // edge stored by setFirst is kept.
            if (xA == -1) {
                xA = coor[0];
                yA = coor[1];
                yB = coor[7];

                if (yA > yB) {
                    int temp = yA;
                    yA = yB;
                    yB = temp;
                }
            }

            // These midpoints truncate instead, so coor[0] = 10 and coor[2] = 15 give xMidB = 12.
            // Side B therefore starts one pixel left of where side A of the next point would end.
            xMidB = (coor[0] + coor[2]) / 2;
            yMinB = (coor[1] + coor[3]) / 2;
            yMaxB = (coor[5] + coor[7]) / 2;

            if (yMinB > yMaxB) {
                int temp = yMinB;
                yMinB = yMaxB;
                yMaxB = temp;
            }
        }

        //
        // Returns the hex map coordinates as an array to be used as
        // hot spot params. Returns null if no side is defined.
        //
        int[] toArray() {
            if (xA == -1) {
                return null;
            }

            if (xMidA == -1) {
                //
                // Only XMidB and X_A are defined.
                //

                int[] ret = new int[8];
                // Only side B exists, so the polygon has 4 vertices: from the point's own edge to
                // the midpoints of the following segment.
                ret[0] = ret[2] = xA;
                ret[1] = yA;
                ret[3] = yB;
                ret[4] = ret[6] = xMidB;
                ret[5] = yMaxB;
                ret[7] = yMinB;
                return ret;
            } else if (xMidB == -1) {
                //
                // Only XMidA and X_A are defined
                //

                int[] ret = new int[8];
                ret[0] = ret[2] = xMidA;
                ret[1] = yMinA;
                ret[3] = yMaxA;
                ret[4] = ret[6] = xA;
                ret[5] = yB;
                ret[7] = yA;
                return ret;
            } else {
                //
                // Need standard format (all 12 points)
                //

                int[] ret = new int[12];
                // Both sides exist, so the polygon has 6 vertices: the left midpoints, the bottom
                // of the point's edge, the right midpoints, then the top of the point's edge.
                ret[0] = ret[2] = xMidA;
                ret[1] = yMinA;
                ret[3] = yMaxA;
                ret[4] = ret[10] = xA;
                ret[5] = yB;
                ret[11] = yA;
                ret[6] = ret[8] = xMidB;
                ret[7] = yMaxB;
                ret[9] = yMinB;
                return ret;
            }
        }

        //
        // Merges this map with another map
        //
        HexMap merge(HexMap rhs) {
            if (rhs == null) {
                return this;
            }

            // Merging widens to cover both maps: the leftmost A midpoint, the rightmost B midpoint
            // and the widest y spans. An xA already set is kept.
            if (xMidA == -1) {
                xMidA = rhs.xMidA;
                yMinA = rhs.yMinA;
                yMaxA = rhs.yMaxA;
            } else if (rhs.xMidA != -1) {
                xMidA = Math.min(xMidA, rhs.xMidA);
                yMinA = Math.min(yMinA, rhs.yMinA);
                yMaxA = Math.max(yMaxA, rhs.yMaxA);
            }

            if (xA == -1) {
                xA = rhs.xA;
                yA = rhs.yA;
                yB = rhs.yB;
            } else if (rhs.xA != -1) {
                yA = Math.min(yA, rhs.yA);
                yB = Math.max(yB, rhs.yB);
            }

            if (xMidB == -1) {
                xMidB = rhs.xMidB;
                yMinB = rhs.yMinB;
                yMaxB = rhs.yMaxB;
            } else if (rhs.xMidB != -1) {
                xMidB = Math.max(xMidB, rhs.xMidB);
                yMinB = Math.min(yMinB, rhs.yMinB);
                yMaxB = Math.max(yMaxB, rhs.yMaxB);
            }

            return this;
        }
    }

    //
    // Used for plotting the Area regions
    //
    private static class AreaPainter {
        private LayerPainter p;
        private int baseY;
        private int dx;
        private int dy;
        private int startX;
        private int curX;
        private int curY;
        private int curValue;

        void init(LayerPainter lp, int deltaX, int deltaY, int zeroY) {
            p = lp;
            dx = deltaX;
            dy = deltaY;
            baseY = zeroY;
            reset();
        }

        AreaPainter() {}

        private ArrayList points = new ArrayList(2000);
        private int lineColor;
        private int fillColor;
        private int pendingX;
        private int lastColor;
        private int segmentStartX;
        private int count;

        void reset() {
            count = 0;
            points.clear();
            // -Integer.MAX_VALUE marks no open region past the base line. The same value as baseY
            // means the painter has no base line.
            pendingX = -Integer.MAX_VALUE;
        }

        private void addPoint(int x, int y, int value) {
            ++count;
            if (count == 1) {
                startX = x;
            }
            curX = x;
            curY = y;
            curValue = value;
        }

        //
        // Draws the 3D side of the segment to (x, y) and adds the segment with baseY
        // as its base. Returns the hexmap coords of the segment.
        //
        int[] drawSegment(int x, int y, int color, int borderColor) {
            // drawShadow, drawCross and trackPoints all read the previous point's cur fields. They
            // must run before addPoint overwrites them.
            drawShadow(x, y, color, borderColor);
            drawCross(x, y, color, borderColor);
            int[] hexArray = trackPoints(x, y, baseY, color, borderColor);
            addPoint(x, y, baseY);
            return hexArray;
        }

        //
        // Closes the area at the current base value and flushes the pending fill.
        //
        void drawEdges(int color, int lineColor) {
            // The pending area is closed at the last point's own base value, not at baseY.
            drawBase(curValue, color, lineColor);
            flushFill(color, lineColor);
        }

        //
        // Draws the 3D side of the segment to (x, y) and adds the point with baseY
        // as its base.
        //
        void drawRegion(int x, int y, int color, int lineColor) {
            drawShadow(x, y, color, lineColor);
            drawCross(x, y, color, lineColor);
            addPoint(x, y, baseY);
        }

        //
        // Connect to the base line in case it is not completed yet.
        //
        void drawBase(int y, int color, int lineColor) {
            if (count <= 0) {
                return;
            }

            drawShadow(curX, y, color, lineColor);
            if ((count > 0) && ((dx != 0) || (dy != 0))) {
                // This is the depth edge at the last point.
                p.drawLine(curX, y, curX + dx, y + dy, lineColor);
            }
            drawCross(curX, baseY, color, lineColor);
        }

        //
        // Adds a segment from the current point to (x, y) with the given base value.
        //
        // Returns the hexmap coords of the segment.
        //
        int[] addSegment(int x, int y, int value, int color, int borderColor) {
            int[] hexArray = trackPoints(x, y, value, color, borderColor);
            addPoint(x, y, value);
            return hexArray;
        }

        //
        // Flushes the pending segment.
        //
        void flushFill(int color, int lineColor) {
            if (count <= 0) {
                return;
            }

            fillPending();
            // This closes the area with a vertical edge at the last point, from its base value up
            // to its top.
            p.drawLine(curX, curValue, curX, curY, lineColor);
            if (baseY != -Integer.MAX_VALUE) {
                p.drawLine(startX, baseY, curX, baseY, lineColor);
            }
        }

        //
        // Draws shadow if needed.
        //
        private void drawShadow(int x, int y, int color, int lineColor) {
            // The 3D side of a segment needs both a previous point and a nonzero depth offset.
            if ((count <= 0) || ((dx == 0) && (dy == 0))) {
                return;
            }

            // The pending segment
            p.draw3DSide(curX, curY, x, y, Chart.Transparent, color);
            p.drawLine(curX + dx, curY + dy, x + dx, y + dy, lineColor);
            p.drawLine(curX, curY, curX + dx, curY + dy, lineColor);
        }

        //
        // Draws the baseY areas
        //
        private void drawCross(int x, int y, int color, int lineColor) {
            if (baseY == -Integer.MAX_VALUE) {
                // No base line for this painter
                return;
            }

            // Regions on the far side of baseY from the depth direction have their 3D base face
            // drawn between the two points where the outline crosses baseY.
            if (count == 0) {
                if (((dy > 0) && (y < baseY)) || ((dy < 0) && (y > baseY))) {
                    // Cross region Area case 1:
                    segmentStartX = x;
                    pendingX = x;
                }
            } else if ((((dy > 0) && (y < baseY) && (curY >= baseY)) ||
                        ((dy < 0) && (y > baseY) && (curY <= baseY)))) {
                // Cross region Area case 1:
                //  The point at the baseY region (x, y) and the previous point
                // (curX, curY) are on opposite sides of baseY.
                pendingX = segmentStartX = (int)ChartUtils.round(
                    (x - curX) * (curY - (double)baseY) / (curY - y)) + curX;
            } else if ((((dy > 0) && (y >= baseY) && (curY < baseY)) ||
                        ((dy < 0) && (y <= baseY) && (curY > baseY)))) {
                // Cross region Area case 2: Have a region above baseY - paint it
                int newPendingX = (int)Math.round((x - curX) * (curY - (double)baseY) / (curY -
                    y)) + curX;
                // The crossing is x = curX + (x - curX) * (curY - baseY) / (curY - y). For
                // example, curX = 0, curY = 10, x = 20, y = 30 and baseY = 20 give 0 + 20 * -10 /
                // -20 = 10.
                if (pendingX != newPendingX) {
                    // Draw the segment of the region that is above baseY
                    if ((segmentStartX != curX) && p.colorsDiffer(lastColor, color)) {
                        p.draw3DSide(segmentStartX, baseY, curX, baseY, Chart.Transparent, lastColor);
                        segmentStartX = curX;
                    }
                    p.draw3DSide(segmentStartX, baseY, newPendingX, baseY, Chart.Transparent, color);

                    // Draw the crossing lines
                    p.drawLine(pendingX, baseY, pendingX + dx, baseY + dy, lineColor);
                    p.drawLine(newPendingX, baseY, newPendingX + dx, baseY + dy, lineColor);
                    p.drawLine(pendingX + dx, baseY + dy, newPendingX + dx, baseY + dy, lineColor);
                } else {
                    //
                    // Draw the degenerated case - the original line is connected on all 3 points
                    // after the shift
                    //
                    p.drawLine(pendingX, baseY, pendingX + dx, baseY + dy, lineColor);
                }

                // The region is closed, so the next crossing into it starts a new one.
                pendingX = -Integer.MAX_VALUE;
            } else if (((dy != 0) &&
                        (pendingX != -Integer.MAX_VALUE) &&
                        (segmentStartX != curX) &&
                        p.colorsDiffer(lastColor, color))) {
                //
                // No cross case - draw any pending region above baseY
                //
                p.draw3DSide(segmentStartX, baseY, curX, baseY, Chart.Transparent, lastColor);
                segmentStartX = curX;
            }

            // lastColor lets the next call draw a pending stretch of base face in the color it
            // began with.
            lastColor = color;
        }

        //
        // Tracks the data points for drawing the regions.
        //
        private int[] trackPoints(int x, int y, int value, int color,
            int lineColor) {
            // The first point of a run has no segment, so it yields no hot spot and no stored
            // points.
            if (count <= 0) {
                return null;
            } else if (count == 1) {
                this.lineColor = lineColor;
            }

            // When fillColor and color differ, the pending points are filled in the old fillColor
            // before it is replaced. This keeps each polygon to one color.
            if (p.colorsDiffer(fillColor, color)) {
                fillPending();
            }

            fillColor = color;

            //
            // If x is not static, add the y list for this x
            //
            if (curX != x) {
                // points holds triples of (x, top, base value). The previous point is stored again
                // only if it differs from the last triple, so shared points are not repeated.
                int lastSize = points.size() - 3;
                if (lastSize < 0) {
                    points.add(new Double(curX));
                    points.add(new Double(curY));
                    points.add(new Double(curValue));
                } else if ((curX != ((Double)points.get(lastSize)).doubleValue()) ||
                    (curY != ((Double)points.get(lastSize + 1)).doubleValue()) ||
                    (curValue != ((Double)points.get(lastSize + 2)).doubleValue())) {
                    // A new x for the previous point means the stored run was broken. The old run
                    // is filled first so the new polygon starts at the previous point.
                    if (curX != ((Double)points.get(lastSize)).doubleValue()) {
                        fillPending();
                    }
                    points.add(new Double(curX));
                    points.add(new Double(curY));
                    points.add(new Double(curValue));
                }

                //
                // Add the point to the array
                //
                points.add(new Double(x));
                points.add(new Double(y));
                points.add(new Double(value));
            }

            //
            // Calculate hot spot areas (return to the caller)
            //
            return new int[]{curX, curY, x, y, x, value, curX, curValue};
        }

        //
        // Draws the pending segments as an area.
        //
        private void fillPending() {
            if (points.size() == 0) {
                return;
            }

            // When fillColor is Chart.Transparent no polygon is drawn, but the stored points are still
            // cleared below.
            if (fillColor != Chart.Transparent) {
                // This local count is the number of stored triples and hides the field of the same
                // name.
                int count = points.size() / 3;
                int count2 = count * 2;
                double[] polygonX = new double[count2];
                double[] polygonY = new double[count2];

                //
                // Get the points into polygon coordinates and interpolate if necessary.
                //
                int n = count2;
                // The polygon runs along the tops forwards, then back along the bases. With 3
                // points, slots 0, 1, 2 hold the tops of points 0, 1, 2 and slots 5, 4, 3 hold
                // their bases, giving a closed outline.
                for (int s = 0; s < count; s++) {
                    polygonX[s] = polygonX[--n] = ((Double)points.get(s * 3)).doubleValue();
                    polygonY[s] = ((Double)points.get(s * 3 + 1)).doubleValue();
                    polygonY[n] = ((Double)points.get(s * 3 + 2)).doubleValue();
                }

                // Interpolate
                CurveSmoother.smooth(polygonX, polygonY, 0, count - 1, 0.25);
                CurveSmoother.smooth(polygonX, polygonY, count, count2 - 1, 0.25);
                n = CurveSmoother.interpolate(polygonX, polygonY, 0, count2 - 1);
                if (n != count2) {
                    double[] trimmedX = new double[n];
                    double[] trimmedY = new double[n];
                    System.arraycopy(polygonX, 0, trimmedX, 0, n);
                    System.arraycopy(polygonY, 0, trimmedY, 0, n);
                    polygonX = trimmedX;
                    polygonY = trimmedY;
                }

                p.drawPolygon(polygonX, polygonY, Chart.Transparent, fillColor);
            }

            //
            // Draw the line at the edge of the region
            //
            if (points.size() >= 3 && lineColor != Chart.Transparent) {
                p.drawLine(((Double)points.get(0)).doubleValue(),
                                ((Double)points.get(1)).doubleValue(),
                                ((Double)points.get(0)).doubleValue(),
                                ((Double)points.get(2)).doubleValue(),
                                lineColor);
                // Clearing lineColor means the left edge line is drawn only once after trackPoints
                // stores a color at the second point of a run.
                lineColor = Chart.Transparent;
            }

            points.clear();
        }
    }

    // The hex maps for all data points. The first array index is the dataSet index, and
    // the second array index is the data point index.
    //
    private HexMap[][] hexMaps = null;

    private int minLabelSize = -1;
    private int gapColor = Chart.SameAsMainColor;

    /**
     * <p>Sets the minimum vertical space in pixels a data label of a stacked area needs
     * to be displayed. Labels with less space are skipped.</p>
     *
     * <p>The default is -1.</p>
     *
     * @param size The minimum vertical space in pixels.
     */
    public void setMinLabelSize(int size) {
        minLabelSize = size;
    }

    /**
     * <p>Specifies the color to paint the gaps for null data points.</p>
     *
     * <p>The default is 0xffff0007.</p>
     *
     * @param color The color for the gaps for null data points.
     */
    public void setGapColor(int color) {
        gapColor = color;
    }

    // Build the hex maps and draw the layer
    void draw() {
        if (itemCount <= 0) {
            return;
        }

        // Create the hex map array
        hexMaps = new HexMap[dataSets.size()][];

        for (int i = 0; i < dataSets.size(); ++i) {
            DataSet d = getDataSet(i);
            // A data set with no values gets an empty map array, so lookups into it return null.
            HexMap[] m = new HexMap[(d.values == null) ? 0 : d.values.length];
            hexMaps[i] = m;

            // Create the hex map objects
            for (int j = 0; j < m.length; ++j) {
                m[j] = new HexMap();
            }
        }

        // With combineMode 4, or combineMode 1 and more than one data set, values are drawn
        // accumulated; otherwise each data set is offset separately.
        if ((combineMode == 4) ||
            ((combineMode == 1) &&
             (dataSets.size() > 1))) {
            drawCumulative();
        } else {
            drawOverlaid();
        }
    }

    int[] getHotSpot(int dataSet, int dataItem) {
        int[] ret;
        if (dataSet < 0) {
            // Return the combined hexmap of all datasets at dataItem
            HexMap combined = new HexMap();

            // A negative dataSet merges every data set's map at dataItem. The result is null if
            // none has a side set.
            for (int i = 0; i < ((hexMaps == null) ? 0 : hexMaps.length); i++) {
                HexMap[] m = hexMaps[i];

                if ((m != null) && (dataItem < m.length)) {
                    // There is a hexmap at dataItem. Merge it into the accumulative hexmap.
                    combined.merge(m[dataItem]);
                }
            }

            ret = combined.toArray();
        } else {
            // Return the hexmap for just one data set and data item
            if (dataSet >= ((hexMaps == null) ? 0 : hexMaps.length)) {
                return null;
            }

            HexMap[] m = hexMaps[dataSet];
            if ((m == null) || (dataItem >= m.length)) {
                return null;
            }

            ret = m[dataItem].toArray();
        }

        // When swapXY is set, the coordinates go through CurveSmoother.swapPairs before being returned.
        return swapXY ? CurveSmoother.swapPairs(ret) : ret;
    }

    //
    // Draws the data point and area border lines.
    //
    private void drawLines(LayerPainter p, ArrayList points, int color, int lineWidth) {
        p.flushLines();

        for (int j = 1; (points != null) && (j < points.size()); ++j) {
            // Joins the data points into a continuous line. A segment after a hidden
            // point is only drawn if the gap color is not transparent.
            Point last = (Point)points.get(j - 1);
            // The segment from j - 1 to j is left out only when the earlier point is hidden and
            // gapColor is Chart.Transparent.
            if ((!last.hidden) || (gapColor != Chart.Transparent)) {
                Point cur = (Point)points.get(j);
                p.addLineSegment(last.x, last.y, cur.x, cur.y, color, lineWidth);
            }
        }
    }

    //
    // Draw the data points and labels
    //
    private void drawPoints(ArrayList points, ArrayList lowerPoints, int dataSet,
        double[] dataValues, int zeroY, boolean cumulative, int dx, int dy) {
        for (int j = 0; (points != null) && (j < points.size()); ++j) {
            // Add the data point Mark and labels next to each data point.
            Point p = (Point)points.get(j);

            // Points past the end of dataValues are treated as NoValue and get no label.
            double value = ((dataValues.length > p.index) ? dataValues[p.index] : Chart.NoValue);
            if (value == Chart.NoValue) {
                continue;
            }
            LabelBox style = getDataLabelStyle(dataSet, p.index);

            if (style == null) {
                continue;
            }

            //
            // Determine the maximum vertical space available for the data label.
            //
            int yspaceUpper = -1;
            int yspaceLower = -1;

            if (cumulative) {
                if ((lowerPoints != null) && (lowerPoints.size() > j)) {
                    // There is a previous data set, so the space is limited by the
                    // level of the previous data set.
                    yspaceUpper = Math.abs(p.y - ((Point)lowerPoints.get(j)).y);
                } else {
                    // Just the base line acts as the limit.
                    yspaceUpper = Math.abs(p.y - zeroY);
                }

                // For example, a point at y = 100 above a lower level at 112 has 12 pixels. A
                // minLabelSize of 15 skips the label; 10 keeps it and passes -1, so no limit is
                // applied. With the default -1 nothing is skipped and the measured space is passed
                // on.
                if (yspaceUpper < minLabelSize) {
                    // The space not enough for label - skip the label.
                    continue;
                } else if (minLabelSize >= 0) {
                    yspaceUpper = -1;
                }
            }

            //
            // Calculate the position of the data label based on the needs of
            // stacked and no-stacked mode.
            //
            int labelX = p.x;
            int labelY = p.y;
            int alignment;

            // Choose the label alignment from the side of the zero line the point is on.
            if (swapXY) {
                alignment = ((p.y >= zeroY) ^ cumulative) ? Chart.Left : Chart.Right;
            } else {
                alignment = ((p.y <= zeroY) ^ cumulative) ? Chart.BottomCenter : Chart.TopCenter;
            }

            if (cumulative && (style.alignment == Chart.Center)) {
                alignment = Chart.Center;

                // Need the y coordinate of the middle of the segment. If there is a
                // lower segment, use it, otherwise use the base line.
                if ((lowerPoints != null) && (lowerPoints.size() > j)) {
                    // The label is centred in the band; tops at 100 and 140 give labelY = 120.
                    labelY = (p.y + ((Point)lowerPoints.get(j)).y) / 2;
                } else {
                    labelY = (p.y + zeroY) / 2;
                }
            }

            // Adjust the alignment of labels at the first and last x positions.
            if (p.x <= xAxisStart) {
                if (swapXY) {
                    switch (alignment) {
                    case Chart.Left:
                        alignment = Chart.TopLeft;
                        break;
                    case Chart.Center:
                        alignment = Chart.TopCenter;
                        break;
                    case Chart.Right:
                        alignment = Chart.TopRight;
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (alignment) {
                    case Chart.BottomCenter:
                        alignment = Chart.BottomLeft;
                        break;
                    case Chart.Center:
                        alignment = Chart.Left;
                        break;
                    case Chart.TopCenter:
                        alignment = Chart.TopLeft;
                        break;
                    default:
                        break;
                    }
                }
            }

            if (p.x >= xAxisStart + xAxisLength) {
                if (swapXY) {
                    switch (alignment) {
                    case Chart.Left:
                        alignment = Chart.BottomLeft;
                        break;
                    case Chart.Center:
                        alignment = Chart.BottomCenter;
                        break;
                    case Chart.Right:
                        alignment = Chart.BottomRight;
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (alignment) {
                    case Chart.BottomCenter:
                        alignment = Chart.BottomRight;
                        break;
                    case Chart.Center:
                        alignment = Chart.Right;
                        break;
                    case Chart.TopCenter:
                        alignment = Chart.TopRight;
                        break;
                    default:
                        break;
                    }
                }
            }

            // Shift the labels on the zero line side by the layer offset.
            if (!cumulative) {
                // Labels on the zero line side move by the same offset the painter applies, so
                // they stay on the shifted edge.
                if (swapXY) {
                    if (p.y >= zeroY) {
                        labelX -= dx;
                        labelY += dy;
                    }
                } else {
                    if (p.y <= zeroY) {
                        labelX += dx;
                        labelY -= dy;
                    }
                }
            }

            // For horizontal orientation, need to rotate the x and y
            if (swapXY) {
                int temp = labelX;
                labelX = labelY;
                labelY = temp;
                temp = yspaceUpper;
                yspaceUpper = yspaceLower;
                yspaceLower = temp;
            }

            // Draw the anchored label
            drawDataLabel(dataSet, p.index, value, style, labelX, labelY, alignment, yspaceUpper, yspaceLower);
        }
    }

    //
    // Draw the data sets overlaid, each offset in depth from the one before
    //
    private void drawOverlaid() {
        // Determine the x-offset and y-offset (i.e. the offset of the area from the
        // previous dataSet in the chart)
        int dx = depthX / dataSets.size();
        // Each data set gets an equal share of the depth offset. For example, depthX = 30 with 3 data
        // sets gives dx = 10, so data set 2 sits 20 pixels over.
        int dy = depthY / dataSets.size();
        int zeroY = (int)getZeroY();

        //
        // Draws the regions for each dataSet
        //
        LayerPainter p = createPainter(dx, dy);
        AreaPainter area = new AreaPainter();
        ArrayList points = new ArrayList();

        // This is negated only after createPainter(dx, dy) has been called, so the painter receives
        // the unnegated values.
        if (swapXY) {
            dx = -dx;
            dy = -dy;
        }

        // Data sets are drawn from last to first, so data set 0 is painted last, over the ones
        // offset behind it.
        for (int i = dataSets.size() - 1; i >= 0; --i) {
            //
            // In this section, we draw the areas of a dataSet.
            //
            DataSet d = getDataSet(i);

            // Add an offset to the layer for this dataSet
            int offsetX = dx * i;
            int offsetY = dy * i;
            int shiftedZeroY = zeroY - offsetY;

            // Whether the previous data point was a gap
            boolean inGap = false;

            // The points is used for storing the points currently being processed.
            points.clear();
            points.ensureCapacity((d.values == null) ? 0 : d.values.length);

            //
            // Initializes area polygon drawing algorithm
            //
            drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);
            area.init(p, dx, -dy, shiftedZeroY);
            HexMap[] m = hexMaps[i];

            for (int j = 0; (d.values != null) && (j < d.values.length); ++j) {
                // Get data values and check for Chart.NoValue, etc
                int index = chart.xAxis().isReversed() ? (d.values.length - 1 - j) : j;
                // index runs from d.values.length - 1 down to 0 when chart.xAxis().isReversed() is true.
                double value = d.values[index];
                double xvalue = getXValue(index);
                if ((xvalue == Chart.NoValue) || (value == Chart.NoValue)) {
                    // Gap found
                    if (points.size() > 0) {
                        ((Point)points.get(points.size() - 1)).hidden = true;
                    }
                    // With gapColor Chart.Transparent the area is closed and restarted after the gap.
                    // Otherwise the segment across the gap is painted in gapColor.
                    if (gapColor == Chart.Transparent) {
                        area.drawEdges(d.dataColor, d.edgeColor);
                        area.reset();
                    }
                    inGap = true;
                    continue;
                }

                // Get x-y pixel coordinates
                int y = getYCoor(value, d.yAxis) - offsetY;
                int x = getXCoor(xvalue) + offsetX;

                // Draw the segment and keep track of this point. The segment to the
                // previous data point is side A of this point and side B of the
                // previous point.
                int[] coor = area.drawSegment(x, y, inGap ? gapColor : d.dataColor, d.edgeColor);
                // coor is null for the first point of a run, so that point keeps side A unset.
                if (coor != null) {
                    m[index].setFirst(coor);
                    if (points.size() > 0) {
                        m[((Point)points.get(points.size() - 1)).index].setSecond(coor);
                    }
                }
                points.add(new Point(x, y, index));

                inGap = false;
            }

            // A trailing gap closes the area in gapColor.
            area.drawEdges(inGap ? gapColor : d.dataColor, d.edgeColor);

            if (points.size() > 0) {
                //
                // Draw the area border and data point marks and labels
                //
                drawLines(p, points, d.edgeColor, d.lineWidth);
                drawPoints(points, null, i, d.values, shiftedZeroY, false, this.depthX / dataSets.size(), this.depthY / dataSets.size());
            }
        }
    }

    private boolean hasNoValues(int index) {
        //
        // Check whether no data set has a value at a certain data point index.
        //
        for (int i = 0; i < dataSets.size(); ++i) {
            DataSet d = getDataSet(i);
            // An index beyond a data set's length counts as no value for that set.
            if ((d.values.length > index) && (d.values[index] != Chart.NoValue)) {
                return false;
            }
        }

        return true;
    }

    private void drawCumulative() {
        double[] cumulative = new double[itemCount];
        Arrays.fill(cumulative, Chart.NoValue);

        // The base points are only used in the percentage chart case.
        double[] basePoints = null;
        if (combineMode == 4) {
            basePoints = new double[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                // With combineMode 4 each x index gets its own total, used as the 100% level. For
                // example, values 20, 30 and 50 give 100, so the second data set's cumulative 50
                // plots at 50.
                basePoints[i] = magnitudeSum(0, dataSets.size(), i);
                if (basePoints[i] <= 0) {
                    basePoints[i] = -negativeMagnitudeSum(0, dataSets.size(), i);
                }
            }
        }

        int dx = swapXY ? -depthX : depthX;
        int dy = swapXY ? -depthY : depthY;
        int zeroY = (int)getZeroY();

        Axis yAxis = getDataSet(0).yAxis;

        // The points array is used for storing the points (x, y coord in pixels), one
        // array for each dataSet.
        ArrayList[] points = new ArrayList[dataSets.size()];

        // The x-y pixel coordinates of the data points
        for (int i = 0; i < dataSets.size(); ++i) {
            DataSet d = getDataSet(i);
            ArrayList dataSetPoints = new ArrayList(itemCount);
            points[i] = dataSetPoints;

            for (int j = 0; j < itemCount; ++j) {
                int index = chart.xAxis().isReversed() ? (itemCount - 1 - j) : j;
                double xvalue = getXValue(index);
                double itemValue = ((d.values != null) && (d.values.length > index)) ? d.values[index] : Chart.NoValue;

                // The skip test depends only on index, never on the data set, so every list in
                // points gets the same number of entries. pointCount and the per-index lookups
                // into other data sets below rely on this.
                if ((xvalue == Chart.NoValue) ||
                    ((itemValue == Chart.NoValue) && (hasNoValues(index)))) {
                    // Gap found
                    if (dataSetPoints.size() > 0) {
                        ((Point)dataSetPoints.get(dataSetPoints.size() - 1)).hidden = true;
                    }
                    continue;
                }

                // Calculate cumulative value
                if ((itemValue != Chart.NoValue) &&
                    (combineMode == 4)) {
                    // Percentage mode sums magnitudes, so negative values still add to the height.
                    itemValue = Math.abs(itemValue);
                }

                // Values accumulate in data set order, so after data set i the entry holds the sum
                // for data sets 0 to i. A NoValue in one data set leaves the running sum
                // unchanged, so its point sits on the level below.
                if (cumulative[index] == Chart.NoValue) {
                    cumulative[index] = itemValue;
                } else if (itemValue != Chart.NoValue) {
                    cumulative[index] += itemValue;
                }

                // Convert to percentage if needed
                double value = cumulative[index];
                if (value != Chart.NoValue) {
                    if (combineMode == 4) {
                        // A zero total plots every level at 100. A negative total switches to
                        // negativeMagnitudeSum(0, i + 1, index) divided by its magnitude.
                        if (basePoints[index] < 0) {
                            value = 100.0 * negativeMagnitudeSum(0, (i + 1), index) / -basePoints[index];
                        } else if (basePoints[index] == 0) {
                            value = 100;
                        } else {
                            value = value / basePoints[index] * 100.0;
                        }
                    }
                }

                // Get x-y pixel coordinates
                int x = getXCoor(xvalue);
                // A position where nothing has accumulated yet sits on the zero line.
                int y = (value == Chart.NoValue) ? zeroY : getYCoor(value, yAxis);

                dataSetPoints.add(new Point(x, y, index));
            }
        }

        //
        // All data sets have the same number of points, so take it from the first one.
        //
        int pointCount = points[0].size();
        // Nothing is drawn when every x index was skipped.
        if (pointCount <= 0) {
            return;
        }

        LayerPainter p = createPainter(depthX, depthY);

        //
        // When the layer has depth, draw the 3D edges of the data sets first.
        //
        if ((depthX != 0) || (depthY != 0)) {
            AreaPainter[] areaArray = new AreaPainter[dataSets.size()];

            //
            // Only the first data set has a base line.
            //
            for (int i = 0; i < dataSets.size(); ++i) {
                areaArray[i] = new AreaPainter();
                areaArray[i].init(p, dx, -dy, (i == 0) ? zeroY : -Integer.MAX_VALUE);
            }

            // Need a 2D loop to process the points alternately
            for (int i = 0; i < pointCount; ++i) {
                for (int j = 0; j < dataSets.size(); ++j) {
                    DataSet d = getDataSet(j);
                    drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);

                    // The points of this data set
                    ArrayList dataSetPoints = points[j];
                    Point point = (Point)dataSetPoints.get(i);

                    // Test if the previous point is hidden.
                    boolean hidden = (i == 0) ? false : ((Point)dataSetPoints.get(i - 1)).hidden;

                    // The edge is closed at the level the previous point sat on, which is the
                    // lower data set's previous y, or zeroY for data set 0.
                    if (hidden && (gapColor == Chart.Transparent)) {
                        //
                        // The gap is left unpainted, so close the pending edge at the
                        // previous level and start again.
                        //
                        areaArray[j].drawBase((j == 0) ? zeroY : ((Point)points[j - 1].get(i - 1)).y,
                            d.dataColor, d.edgeColor);
                        areaArray[j].reset();
                    }

                    // Add the point to the 3D edge of this data set
                    areaArray[j].drawRegion(point.x, point.y, hidden ? gapColor : d.dataColor, d.edgeColor);
                }
            }

            ArrayList prevDataSet = null;
            for (int counter = 0; counter < dataSets.size(); ++counter) {
                DataSet d = getDataSet(counter);
                drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);
                ArrayList current = points[counter];
                // Each 3D edge is closed at the last point of the data set below it.
                areaArray[counter].drawBase((prevDataSet == null) ? zeroY :
                    ((Point)prevDataSet.get(prevDataSet.size() - 1)).y,
                    (((Point)current.get(current.size() - 1)).hidden ? gapColor : d.dataColor), d.edgeColor);
                prevDataSet = current;
            }
        }

        //
        // Fill the area regions and record the hot spot coordinates.
        //
        AreaPainter area = new AreaPainter();

        for (int i = 0; i < dataSets.size(); ++i) {
            // Get the dataSet
            DataSet d = getDataSet(i);
            drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);

            //
            // We need to plot area polygons. The area polygon drawing algorithm is
            // implemented by the AreaPainter.
            //
            boolean inGap = false;
            area.init(p, dx, -dy, (i == 0) ? zeroY : -Integer.MAX_VALUE);

            ArrayList dataPoints = points[i];
            ArrayList prevDataSet = (i == 0) ? null : points[i - 1];

            HexMap[] m = hexMaps[i];

            for (int j = 0; j < dataPoints.size(); ++j) {
                Point point = (Point)dataPoints.get(j);
                // Each band's base is the top of the data set below it at the same position, or
                // zeroY for the first. Filling between the two paints the band only.
                int prevY = (prevDataSet == null) ? zeroY : ((Point)prevDataSet.get(j)).y;

                if (inGap && (gapColor == Chart.Transparent)) {
                    //
                    // The gap is left unpainted, so flush the pending fill and
                    // start again.
                    //
                    area.flushFill(inGap ? gapColor : d.dataColor, d.edgeColor);
                    area.reset();
                }

                // Add a segment to the area region and get the hot spot coor for this segment
                int[] coor = area.addSegment(point.x, point.y, prevY,
                    inGap ? gapColor : d.dataColor, d.edgeColor);

                // Merge the map entries
                if (coor != null) {
                    if (m.length > point.index) {
                        m[point.index].setFirst(coor);
                    }

                    int prevIndex = ((Point)dataPoints.get(j - 1)).index;

                    if ((j > 0) && (m.length > prevIndex)) {
                        m[prevIndex].setSecond(coor);
                    }
                }

                // The segment leaving a hidden point is the one spanning the gap, so it takes
                // gapColor.
                inGap = point.hidden;
            }

            // Draws the pending area
            area.flushFill(inGap ? gapColor : d.dataColor, d.edgeColor);
        }

        //
        // Draw the line border of the area
        //
        for (int i = 0; i < dataSets.size(); ++i) {
            DataSet d = getDataSet(i);
            drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);
            drawLines(p, points[i], d.edgeColor, d.lineWidth);
        }

        //
        // Draw the data point marks and data labels for the data sets
        //
        for (int i = 0; i < dataSets.size(); ++i) {
            DataSet d = getDataSet(i);
            drawArea.setColorAlias(d.dataColor, Chart.SameAsMainColor);
            // The depth offsets passed here are this.depthX and this.depthY unnegated, while the painters
            // received dx and dy.
            drawPoints(points[i], (i > 0) ? points[i - 1] : null, i, d.values, zeroY, true, this.depthX, this.depthY);
        }

        //
        // Draw the labels for the cumulative totals at the top border
        //
        drawArea.setColorAlias(getDataSet(dataSets.size() - 1).dataColor, Chart.SameAsMainColor);
        // The totals are drawn along the top data set's points using the summed values, not
        // percentages.
        drawPoints(points[points.length - 1], null, -1, cumulative, zeroY, false, this.depthX, this.depthY);
    }
}

/*
 * Each chart is built and styled in turn, then handed to write, which saves it under the output
 * folder and prints its path. A chart that cannot be written throws, so the charts after it are
 * not made.
 */
import java.io.File;

import RalriTia.AngularMeter;
import RalriTia.BaseChart;
import RalriTia.Chart;
import RalriTia.LinearMeter;
import RalriTia.XYChart;

/**
 * Makes an angular meter, a linear meter, an area chart and an HLOC chart and writes each as a PNG
 * file into the folder given on the command line.
 *
 *     java -cp target/classes examples/ChartDemo.java out
 */
public class ChartDemo
{
    public static void main(String[] args)
    {
        // With no argument the charts go to the current directory.
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();

        AngularMeter angular = new AngularMeter(250, 250);
        angular.setMeter(125, 125, 100, -135, 135);
        // Majors every 10 give 11 labelled ticks (0 to 100), minors fall on 5, 15 … 95 (10 ticks),
        // and the micro ticks fill the remaining 80 whole values.
        angular.setScale(0, 100, 10, 5, 1);
        angular.addZone(60, 100, 0xff0000);
        angular.addPointer2(45, 0x0000ff);
        angular.setCap(10, 0x404040);
        write(angular, dir, "angularmeter.png");

        LinearMeter linear = new LinearMeter(300, 80);
        linear.setMeter(20, 20, 260, 20, Chart.Top);
        // Majors at 0, 20 … 100, minors at 10, 30 … 90, micros at 5, 15 … 95.
        linear.setScale(0, 100, 20, 10, 5);
        linear.addZone(0, 50, 0x99ff99);
        linear.addZone(50, 100, 0xff9999);
        linear.addPointer(70, 0x0000cc, 0x000000);
        write(linear, dir, "linearmeter.png");

        XYChart area = new XYChart(400, 300);
        area.setPlotArea(50, 20, 320, 240);
        area.addAreaLayer(new double[][] {{5, 8, 6, 9, 7}, {3, 4, 7, 5, 6}},
            new int[] {0xff8080, 0x8080ff}, 1);
        area.yAxis().addMark(12, 0xff0000, "limit");
        write(area, dir, "areachart.png");

        XYChart hloc = new XYChart(400, 300);
        hloc.setPlotArea(50, 20, 320, 240);
        hloc.addHLOCLayer(new double[] {12, 14, 13, 15}, new double[] {8, 9, 10, 11},
            new double[] {9, 13, 11, 12}, new double[] {11, 10, 12, 14}, 0x008000);
        write(hloc, dir, "hlocchart.png");
    }

    private static void write(BaseChart chart, File dir, String name)
    {
        File file = new File(dir, name);
        // makeChart reports failure by returning false.
        if (!chart.makeChart(file.getPath()))
            throw new IllegalStateException("could not write " + file);
        System.out.println(file.getPath());
    }
}

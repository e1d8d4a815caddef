/*
 * Tests that formatValue turns numbers and dates into text through plain format strings and
 * {value|...} templates, using the separators, month and weekday names and am/pm marks set on the
 * chart, and that extra fields added to an XYChart fill {fieldN} placeholders in image-map links.
 * Each test builds its own chart, since those settings stay on it.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

//
// BaseChart.formatValue and the extra fields, with the chart's separators and names.
//
public class FormattingTest
{
    @Test
    public void numbersWithAFormatAndInATemplate()
    {
        MultiChart c = new MultiChart();
        assertEquals("1234567.5", c.formatValue(1234567.5, null));
        assertEquals("0.3", c.formatValue(0.1 + 0.2, ""));
        c.setNumberFormat(',', '.', '-');
        // Format "2" keeps two decimals, so -1234567.891 rounds to -1234567.89 and gets the ','
        // thousands separator set just above.
        assertEquals("-1,234,567.89", c.formatValue(-1234567.891, "2"));
        assertEquals("Total: 1,235 kg", c.formatValue(1234.5, "Total: {value|0} kg"));
        // Rounded to two decimals, -0.001 is zero and shows no minus sign.
        assertEquals("0.00", c.formatValue(-0.001, "{value|2}"));
        // the format's own separators: '.' thousands, ',' decimal point, '(' sign; '~' none
        assertEquals("(1.234,50", c.formatValue(-1234.5, "2.,("));
        assertEquals("1234", c.formatValue(1234, "{value|0~}"));
        // a field the template does not know stays as written; a "{" without "}" is text
        assertEquals("1,234 {other|2} {", c.formatValue(1234, "{value} {other|2} {"));
    }

    @Test
    public void datesWithSetNames()
    {
        MultiChart c = new MultiChart();
        c.setMonthNames(new String[] { "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août",
            "septembre", "octobre", "novembre", "décembre" });
        c.setWeekDayNames(new String[] { "dim", "lun", "mar", "mer", "jeu", "ven", "sam" });
        c.setAMPM("am", "pm");
        // GregorianCalendar months count from 0, so 2 is March; 5 March 2024 is a Tuesday, which
        // "www" names "mar".
        Date d = new GregorianCalendar(2024, 2, 5, 13, 7, 9).getTime();
        assertEquals("mar 5 mars 2024", c.formatValue(d, "www d mmmm yyyy"));
        assertEquals("le 05/03/24, 01:07:09 pm", c.formatValue(d, "le {value|dd/mm/yy}, {value|hh:nn:ss a}"));
        // Inside a quoted run a doubled quote gives one literal quote, and w gives the weekday
        // number, 2 for Tuesday when Sunday counts as 0.
        assertEquals("13h07 'day' 2", c.formatValue(Chart.CTime(d), "hh'h'nn '''day''' w"));
    }

    @Test
    public void extraFieldsFillTheTemplatesOfAChart() throws Exception
    {
        XYChart c = new XYChart(200, 100);
        c.setNumberFormat(',');
        c.addExtraField(new String[] { "north", "south" });
        c.addExtraField(new double[] { 1500.25, 2500.75 });
        c.addExtraField(new Date[] { new GregorianCalendar(2024, 0, 15).getTime(),
            new GregorianCalendar(2024, 1, 20).getTime() });
        c.addAreaLayer(new double[] { 10, 20, 30 }, 0xff0000);
        String map = c.getHTMLImageMap("x.html", "{field0}/{field1}/{field1|1}/{field2|mmm d}/{field9}");
        // This link is item 1; {field1|1} rounds 2500.75 to 2,500.8 and the unknown {field9} stays
        // as written.
        assertTrue(map, map.contains("href=\"x.html?south/2,500.75/2,500.8/Feb 20/{field9}\""));
        // an item past the end of a field gives nothing
        assertTrue(map, map.contains("href=\"x.html?////{field9}\""));
    }

    @Test
    public void aGapInAnExtraFieldGivesEmptyText() throws Exception
    {
        XYChart c = new XYChart(200, 100);
        // Chart.NoValue and a null date are the gaps that turn into empty text in item 0.
        c.addExtraField(new double[] { Chart.NoValue, 5 });
        c.addExtraField(new Date[] { null, new GregorianCalendar(2024, 1, 20).getTime() });
        c.addAreaLayer(new double[] { 10, 20 }, 0xff0000);
        String map = c.getHTMLImageMap("x.html", "{field0}/{field1|mmm d}");
        assertTrue(map, map.contains("href=\"x.html?/\""));
        assertTrue(map, map.contains("href=\"x.html?5/Feb 20\""));
    }
}

package RalriTia;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormattingTest
{
    @Test
    public void numbersWithSeparators()
    {
        ValueFormatter f = new ValueFormatter();
        assertEquals("1234567.5", f.format(null, 1234567.5));
        assertEquals("0.3", f.format("", 0.1 + 0.2));
        f.setNumberFormat(',', '.', '-');
        assertEquals("-1,234,567.89", f.format("2", -1234567.891));
        assertEquals("1,235", f.format("0", 1234.5));
        assertEquals("0.00", f.format("2", -0.001));
        // the format's own separators: '.' thousands, ',' decimal point, '(' sign; '~' none
        assertEquals("(1.234,50", f.format("2.,(", -1234.5));
        assertEquals("1234", f.format("0~", 1234));
    }

    @Test
    public void datesWithSetNames()
    {
        ValueFormatter f = new ValueFormatter();
        f.setMonthNames(new String[] { "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août",
            "septembre", "octobre", "novembre", "décembre" });
        f.setWeekDayNames(new String[] { "dim", "lun", "mar", "mer", "jeu", "ven", "sam" });
        f.setAMPM("am", "pm");
        double t = new ChartTime(2024, 3, 5, 13, 7, 9).toChartTime();
        assertEquals("mar 5 mars 2024", f.format("www d mmmm yyyy", t));
        assertEquals("05/03/24 01:07:09 pm", f.format("dd/mm/yy hh:nn:ss a", t));
        assertEquals("13h07 'day' 2", f.format("hh'h'nn '''day''' w", t));
    }

    @Test
    public void templateWithAnExtraFieldAndAnUnknownField() throws Exception
    {
        ValueFormatter f = new ValueFormatter();
        f.setNumberFormat(',', '.', '-');
        ExtraFieldList extra = new ExtraFieldList();
        extra.addField(new String[] { "north", "south" });
        extra.addField(new double[] { 1500.25, 2500.75 });
        TextTemplate t = new TextTemplate("{value|1} {field0}/{field1} {field1|2} {field9} {other|2}", 4);
        String name;
        while ((name = t.nextField()) != null)
        {
            if (name.equals("value"))
                t.setFieldValue(f.format(t.getFieldFormat(), 1234.56));
            else
                extra.checkField(t, f, 0, 1, name);
        }
        // field9 does not exist and other is no extra field: both stay as written with flag 4
        assertEquals("1,234.6 south/2,501 2,500.75 {field9} {other|2}", t.render(f));

        TextTemplate plain = new TextTemplate("x{other}y{", 0);
        assertEquals("other", plain.nextField());
        assertFalse(extra.checkField(plain, f, 0, 0, "other"));
        assertNull(plain.nextField());
        assertEquals("xy{", plain.render(f));
    }
}

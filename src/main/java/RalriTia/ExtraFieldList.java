package RalriTia;

import java.util.Vector;

//
// The extra fields of a chart: arrays of texts or numbers added with addExtraField, one item
// per data item. In a text template the first one added is {field0}, the next {field1}, and so
// on.
//
class ExtraFieldList
{
    private Vector fields = new Vector();

    ExtraFieldList()
    {
    }

    //
    // Adds a copy of the texts.
    //
    void addField(String[] data)
    { fields.addElement(data.clone()); }

    //
    // Adds a copy of the numbers (dates arrive as chart times).
    //
    void addField(double[] data)
    { fields.addElement(data.clone()); }

    //
    // If exp names an extra field ("field" and its number), sets item index of that field into
    // the current field of t and returns true; an item beyond the data, or NoValue, gives "". A
    // number is formatted by formatter with the template field's format or, when it has none,
    // with defaultFormatCode decimal places (a negative code: formatter's default number format).
    // Returns false for any other name.
    //
    boolean checkField(TextTemplate t, ValueFormatter formatter, int defaultFormatCode, int index, String exp)
    {
        // One to nine digits keep parseInt in int range. A leading zero is allowed, so "field01"
        // is field 1.
        if (!exp.matches("field[0-9]{1,9}"))
            return false;
        int n = Integer.parseInt(exp.substring(5));
        // An unknown field number returns false, leaving the name to other handlers.
        if (n >= fields.size())
            return false;
        Object data = fields.elementAt(n);
        String value = "";
        if (data instanceof String[] && index >= 0 && index < ((String[])data).length)
            value = ((String[])data)[index];
        else if (data instanceof double[] && index >= 0 && index < ((double[])data).length
            && ((double[])data)[index] != Chart.NoValue)
        {
            String fmt = t.getFieldFormat();
            // The default is passed as a format string of that many decimal places, so 2 becomes
            // "2".
            if (fmt == null && defaultFormatCode >= 0)
                fmt = String.valueOf(defaultFormatCode);
            value = formatter.format(fmt, ((double[])data)[index]);
        }
        // Set even when empty, so an item beyond the data or NoValue shows as "".
        t.setFieldValue(value);
        return true;
    }
}

package RalriTia;

import java.util.ArrayList;

//
// A text with fields: "{name}" or "{name|format}" (the format as ValueFormatter reads it).
// The caller walks the fields with nextField(), sets the text of each field it knows with
// setFieldValue(), and gets the filled text from render(). A "{" without a closing "}" is
// plain text.
//
class TextTemplate
{
    //
    // Flag: a field that got no value is rendered as it was written ("{name}"); without this
    // flag it is rendered as nothing.
    //
    static final int KEEP_UNSET_FIELDS = 4;

    private static class Field
    {
        int start, end;         // offsets in the template of the '{' and after the '}'
        String name, format, value;
    }

    private String template;
    private int flags;
    private ArrayList fields = new ArrayList();
    private int current = -1;

    TextTemplate(String template, int flags)
    {
        this.template = template;
        this.flags = flags;
        int pos = 0;
        int start;
        while ((start = template.indexOf('{', pos)) != -1)
        {
            int end = template.indexOf('}', start);
            if (end == -1)
                break;
            Field f = new Field();
            f.start = start;
            f.end = end + 1;
            f.name = template.substring(start + 1, end);
            int bar = f.name.indexOf('|');
            if (bar != -1)
            {
                f.format = f.name.substring(bar + 1);
                f.name = f.name.substring(0, bar);
            }
            fields.add(f);
            pos = end + 1;
        }
    }

    //
    // The name of the next field, null after the last.
    //
    String nextField()
    {
        if (current < fields.size())
            ++current;
        return (current < fields.size()) ? ((Field)fields.get(current)).name : null;
    }

    //
    // The format part of the current field, null when it has none.
    //
    String getFieldFormat()
    { return ((Field)fields.get(current)).format; }

    //
    // The text of the current field.
    //
    void setFieldValue(String value)
    { ((Field)fields.get(current)).value = value; }

    //
    // The text with every field replaced by its value. The values arrive formatted already;
    // the formatter is the one they were formatted with.
    //
    String render(ValueFormatter formatter)
    {
        StringBuffer ret = new StringBuffer();
        int pos = 0;
        for (int i = 0; i < fields.size(); ++i)
        {
            Field f = (Field)fields.get(i);
            ret.append(template, pos, f.start);
            if (f.value != null)
                ret.append(f.value);
            else if ((flags & KEEP_UNSET_FIELDS) != 0)
                ret.append(template, f.start, f.end);
            pos = f.end;
        }
        ret.append(template.substring(pos));
        return ret.toString();
    }
}

package RalriTia;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

//
// Formats numbers and dates (chart times) for labels, with the chart's separators and names.
//
// The format string decides the kind:
//
// * null or empty: a number with up to 10 significant digits and no trailing zeros, with the
//   chart's thousands separator, decimal point and negative sign (12345.5 -> "12345.5").
//
// * a number format starts with a digit: the number of decimal places (one or more digits),
//   then up to three characters that replace, for this format only, the thousands separator,
//   the decimal point and the negative sign, in that order; '~' stands for none.
//   "2" -> 2 places; "0," -> no places, ',' between thousands; "2.,(" with -1234.5 ->
//   "(1.234,50". Halves round away from zero.
//
// * anything else is a date format on a chart time (seconds since 0001-01-01). These codes
//   are replaced; every other character is copied, and text in single quotes is copied as it is
//   (write '' for a quote):
//     yyyy year, yy year in 2 digits; mmmm month name, mmm its first 3 characters,
//     mm month in 2 digits, m month; dd day in 2 digits, d day; wwww weekday name, www its
//     first 3 characters, w weekday number (Sunday 0); hh hour in 2 digits, h hour (1-12 when
//     the format has an 'a' code, else 0-23); nn minute in 2 digits, n minute;
//     ss second in 2 digits, s second; a the AM or PM text.
//   "mmm dd, yyyy" -> "Jan 05, 2024"; "h:nn a" -> "1:05 PM"; "'week' w" -> "week 3".
//
class ValueFormatter
{
    private char thousandSeparator = '~';
    private char decimalPoint = '.';
    private char negativeSign = '-';
    private String[] monthNames = { "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December" };
    private String[] weekDayNames = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
        "Friday", "Saturday" };
    private String am = "AM";
    private String pm = "PM";

    ValueFormatter()
    {
    }

    //
    // The separators of every number format; '~' = none.
    //
    void setNumberFormat(char thousandSep, char decimalPoint, char negativeSign)
    {
        this.thousandSeparator = thousandSep;
        this.decimalPoint = decimalPoint;
        this.negativeSign = negativeSign;
    }

    //
    // Month names, January first.
    //
    void setMonthNames(String[] names)
    { monthNames = names.clone(); }

    //
    // Weekday names, Sunday first.
    //
    void setWeekDayNames(String[] names)
    { weekDayNames = names.clone(); }

    void setAMPM(String am, String pm)
    {
        this.am = am;
        this.pm = pm;
    }

    //
    // Formats v by fmt (see the class comment).
    //
    String format(String fmt, double v)
    {
        if (ChartUtils.isEmpty(fmt))
            return formatNumber(v, -1, thousandSeparator, decimalPoint, negativeSign);
        if (Character.isDigit(fmt.charAt(0)))
        {
            int i = 0;
            while (i < fmt.length() && Character.isDigit(fmt.charAt(i)))
                ++i;
            int decimals = Integer.parseInt(fmt.substring(0, i));
            char sep = (i < fmt.length()) ? fmt.charAt(i) : thousandSeparator;
            char point = (i + 1 < fmt.length()) ? fmt.charAt(i + 1) : decimalPoint;
            char neg = (i + 2 < fmt.length()) ? fmt.charAt(i + 2) : negativeSign;
            return formatNumber(v, decimals, sep, point, neg);
        }
        return formatDate(fmt, v);
    }

    //
    // decimals < 0: up to 10 significant digits, trailing zeros dropped.
    //
    private static String formatNumber(double v, int decimals, char sep, char point, char neg)
    {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        BigDecimal b = BigDecimal.valueOf(Math.abs(v));
        if (decimals < 0)
        {
            b = b.round(new MathContext(10, RoundingMode.HALF_UP)).stripTrailingZeros();
            decimals = Math.max(b.scale(), 0);
        }
        String digits = b.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        int pointPos = (decimals > 0) ? digits.length() - decimals - 1 : digits.length();
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < pointPos; ++i)
        {
            if (i > 0 && (pointPos - i) % 3 == 0 && sep != '~')
                ret.append(sep);
            ret.append(digits.charAt(i));
        }
        if (decimals > 0)
        {
            if (point != '~')
                ret.append(point);
            ret.append(digits, pointPos + 1, digits.length());
        }
        // no sign when the value rounds to zero
        if (v < 0 && neg != '~' && digits.matches(".*[1-9].*"))
            ret.insert(0, neg);
        return ret.toString();
    }

    private String formatDate(String fmt, double v)
    {
        long seconds = (long)Math.floor(v);
        ChartTime t = new ChartTime(seconds);
        int weekDay = (int)Math.floorMod(Math.floorDiv(seconds, 86400L) + 1, 7L);
        boolean twelveHours = fmt.replaceAll("'[^']*'", "").indexOf('a') != -1;
        StringBuffer ret = new StringBuffer();
        int i = 0;
        while (i < fmt.length())
        {
            char c = fmt.charAt(i);
            int n = 1;
            while (i + n < fmt.length() && fmt.charAt(i + n) == c)
                ++n;
            if (c == '\'')
            {
                int end = fmt.indexOf('\'', i + 1);
                if (end == -1)
                    end = fmt.length();
                // '' is a quote
                ret.append((end == i + 1) ? "'" : fmt.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            switch (c)
            {
            case 'y':
                ret.append((n >= 4) ? pad(t.getYear(), 4) : pad(t.getYear() % 100, 2));
                break;
            case 'm':
                appendField(ret, n, t.getMonth(), monthNames[t.getMonth() - 1]);
                break;
            case 'd':
                ret.append(digits(n, t.getDay()));
                break;
            case 'w':
                if (n >= 3)
                    appendField(ret, n, weekDay, weekDayNames[weekDay]);
                else
                    ret.append(weekDay);
                break;
            case 'h':
                int hour = twelveHours ? (t.getHour() + 11) % 12 + 1 : t.getHour();
                ret.append(digits(n, hour));
                break;
            case 'n':
                ret.append(digits(n, t.getMinute()));
                break;
            case 's':
                ret.append(digits(n, t.getSecond()));
                break;
            case 'a':
                ret.append((t.getHour() < 12) ? am : pm);
                break;
            default:
                ret.append(fmt, i, i + n);
            }
            // a run longer than its longest code repeats nothing; "mmmmm" is "mmmm"
            i += n;
        }
        return ret.toString();
    }

    //
    // A name field: 4 letters the full name, 3 its first 3 characters, 2 the number in 2
    // digits, 1 the number.
    //
    private static void appendField(StringBuffer ret, int n, int number, String name)
    {
        if (n >= 4)
            ret.append(name);
        else if (n == 3)
            ret.append(name.length() > 3 ? name.substring(0, 3) : name);
        else
            ret.append(digits(n, number));
    }

    //
    // A number field: 2 letters or more the number in 2 digits, 1 the number.
    //
    private static String digits(int n, int v)
    { return (n >= 2) ? pad(v, 2) : String.valueOf(v); }

    private static String pad(int v, int digits)
    {
        String s = String.valueOf(v);
        while (s.length() < digits)
            s = "0" + s;
        return s;
    }
}

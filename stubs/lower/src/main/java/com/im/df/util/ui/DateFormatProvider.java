/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.util.ui;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import java.text.DateFormat;

public final class DateFormatProvider {

    private DateFormatProvider() {
    }

    /** The format for showing and parsing the values of a date field: with time for date-time fields. */
    public static DateFormat getDateFormat(DFField field) {
        return DFFields.isDateTime(field)
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT);
    }
}

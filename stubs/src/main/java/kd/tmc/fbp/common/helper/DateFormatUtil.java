// Replacement of the maker's shared library: parses day texts.
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

public class DateFormatUtil {

    /** Parses "yyyy-MM-dd" (any text after the day, such as a time, is ignored). */
    public static Date FormatDate(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}

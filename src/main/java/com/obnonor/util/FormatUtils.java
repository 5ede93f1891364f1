package com.obnonor.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Helpers for {@link MessageFormat}.
 */
public class FormatUtils
{
    /**
     * Converts the arguments to the types the sub-formats of the pattern expect:
     * numbers for number formats, dates for date formats. Arguments that cannot
     * be converted are passed on as they are.
     */
    public static Object[] convertToFormatAgressively(MessageFormat format, Object[] params)
    {
        if (params == null)
            return null;
        // The caller's array is left unchanged; the argument objects themselves are shared.
        Object[] result = params.clone();
        Format[] formats = format.getFormatsByArgumentIndex();
        // Arguments beyond the last format, and those whose format entry is null, are passed on
        // unchanged.
        for (int i = 0; i < result.length && i < formats.length; i++)
        {
            try
            {
                // Numbers are not converted again; dates are converted even when already Date.
                if (formats[i] instanceof NumberFormat && !(result[i] instanceof Number))
                    result[i] = TypeUtils.convert(result[i], Number.class);
                else if (formats[i] instanceof DateFormat)
                    result[i] = TypeUtils.convertToDate(result[i], (DateFormat) formats[i]);
            }
            catch (TypeConversionException e)
            {
                // keep the argument as it is
            }
        }
        return result;
    }
}

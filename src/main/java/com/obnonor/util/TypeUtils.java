/*
 * Converts loosely typed values to a requested class. convert dispatches on the target type to the
 * string, boolean, date, character or numeric case, and passes null and values already of that
 * type through unchanged. Each failure, including a NumberFormatException from parsing, surfaces
 * as TypeConversionException with key cannotConvert and the value and type name as parameters.
 */
package com.obnonor.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * General value conversion between strings, numbers, booleans and dates.
 */
public class TypeUtils
{
    public static String convertToString(Object value) throws TypeConversionException
    {
        if (value == null)
            return null;
        if (value instanceof Date)
            return DateFormat.getDateTimeInstance().format((Date) value);
        return value.toString();
    }

    public static Boolean convertToBoolean(Object value) throws TypeConversionException
    {
        if (value == null || value instanceof Boolean)
            return (Boolean) value;
        // Any nonzero number is true, including 0.5 and NaN.
        if (value instanceof Number)
            return Boolean.valueOf(((Number) value).doubleValue() != 0);
        String s = value.toString().trim();
        // Words match ignoring case after trimming, but digits match only as exactly "1" or "0",
        // so "2" fails.
        if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s))
            return Boolean.TRUE;
        if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "0".equals(s))
            return Boolean.FALSE;
        throw failure(value, Boolean.class, null);
    }

    public static Date convertToDate(Object value, DateFormat format) throws TypeConversionException
    {
        if (value == null || value instanceof Date)
            return (Date) value;
        // The number is taken as epoch milliseconds.
        if (value instanceof Number)
            return new Date(((Number) value).longValue());
        // Order of attempts: the given format, or the default date-time format if none is given;
        // then the default medium and short date formats; last, a plain millisecond count such as
        // "1000".
        if (format == null)
            format = DateFormat.getDateTimeInstance();
        String s = value.toString().trim();
        try
        {
            return format.parse(s);
        }
        catch (ParseException e)
        {
            // try the other default formats below
        }
        DateFormat[] formats = {DateFormat.getDateInstance(), DateFormat.getDateInstance(DateFormat.SHORT)};
        for (int i = 0; i < formats.length; i++)
        {
            try
            {
                return formats[i].parse(s);
            }
            catch (ParseException e)
            {
                // next
            }
        }
        try
        {
            return new Date(Long.parseLong(s));
        }
        catch (NumberFormatException e)
        {
            // Only the millisecond parse failure becomes the cause.
            throw failure(value, Date.class, e);
        }
    }

    public static Object convert(Object value, Class type) throws TypeConversionException
    {
        // Primitive classes never pass isInstance, so int.class falls through to the Integer case
        // and returns a boxed Integer.
        if (value == null || type == null || type.isInstance(value))
            return value;
        if (type == String.class)
            return convertToString(value);
        if (type == Boolean.class || type == Boolean.TYPE)
            return convertToBoolean(value);
        if (type == Date.class)
            return convertToDate(value, null);
        if (type == Character.class || type == Character.TYPE)
        {
            String s = value.toString();
            // Only a single character converts; "ab" or "" fails.
            if (s.length() != 1)
                throw failure(value, type, null);
            return Character.valueOf(s.charAt(0));
        }
        try
        {
            // Numbers are narrowed with the Number accessors, which truncate and wrap, e.g. 3.9 to
            // Integer gives 3 and 300 to Byte gives 44. Strings are parsed strictly and throw on
            // out-of-range text such as "300" for Byte.
            String s = value instanceof Number ? null : value.toString().trim();
            Number n = value instanceof Number ? (Number) value : null;
            if (type == Integer.class || type == Integer.TYPE)
                return n != null ? Integer.valueOf(n.intValue()) : Integer.valueOf(s);
            if (type == Long.class || type == Long.TYPE)
                return n != null ? Long.valueOf(n.longValue()) : Long.valueOf(s);
            if (type == Short.class || type == Short.TYPE)
                return n != null ? Short.valueOf(n.shortValue()) : Short.valueOf(s);
            if (type == Byte.class || type == Byte.TYPE)
                return n != null ? Byte.valueOf(n.byteValue()) : Byte.valueOf(s);
            if (type == Float.class || type == Float.TYPE)
                return n != null ? Float.valueOf(n.floatValue()) : Float.valueOf(s);
            if (type == Double.class || type == Double.TYPE)
                return n != null ? Double.valueOf(n.doubleValue()) : Double.valueOf(s);
            if (type == BigDecimal.class)
                return new BigDecimal(n != null ? n.toString() : s);
            // From a Number this goes through longValue, so any fraction is dropped.
            if (type == BigInteger.class)
                return n != null ? BigInteger.valueOf(n.longValue()) : new BigInteger(s);
            if (type == Number.class)
            {
                // A Number value never gets here, since it is already an instance, so s is set.
                // Text without '.', 'e' or 'E' becomes a Long, e.g. "12" gives 12L, while "1e3"
                // gives 1000.0.
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
                    return Long.valueOf(s);
                return Double.valueOf(s);
            }
        }
        catch (NumberFormatException e)
        {
            throw failure(value, type, e);
        }
        // Any other target type, e.g. a custom class, fails without a cause.
        throw failure(value, type, null);
    }

    private static TypeConversionException failure(Object value, Class type, Throwable cause)
    {
        return new TypeConversionException("cannotConvert", new String[] {String.valueOf(value), type.getName()}, cause);
    }
}

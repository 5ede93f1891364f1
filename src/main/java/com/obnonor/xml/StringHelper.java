package com.obnonor.xml;

/**
 * String helpers.
 */
public class StringHelper
{
    /** True for null, "" and strings of white space only. */
    public static boolean isEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }
}

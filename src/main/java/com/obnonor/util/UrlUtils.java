/*
 * Encodes form values as UTF-8 for URLs. A null value becomes an empty string, and a missing UTF-8
 * charset becomes an unchecked error.
 */
package com.obnonor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public class UrlUtils
{
    /**
     * URL-encodes a form value as UTF-8.
     */
    public static String encode(String value)
    {
        if (value == null)
            return "";
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}

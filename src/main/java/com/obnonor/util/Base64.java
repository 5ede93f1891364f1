package com.obnonor.util;

/**
 * Base64 decoding (the MIME variant, which ignores line breaks).
 */
public class Base64
{
    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}

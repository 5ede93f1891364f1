/*
 * Escapes markup characters, quotes, tab, line feed and carriage return as entities, so the text
 * can be used in both XML content and attribute values.
 */
package com.obnonor.util;

/**
 * XML helpers.
 */
public class XmlUtils
{
    /**
     * Escapes text for use in XML content and attribute values.
     */
    public static String encode(String text)
    {
        if (text == null)
            return null;
        // The buffer is created only at the first character that needs an entity, filled with the
        // untouched prefix. For example "a<b" gives "a&lt;b", while "ab" returns the same
        // instance.
        StringBuffer sb = null;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String entity = null;
            switch (c)
            {
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '&': entity = "&amp;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&apos;"; break;
                case '\n': entity = "&#10;"; break;
                case '\r': entity = "&#13;"; break;
                case '\t': entity = "&#9;"; break;
            }
            if (entity != null && sb == null)
                sb = new StringBuffer(text.substring(0, i));
            if (sb != null)
            {
                if (entity != null)
                    sb.append(entity);
                else
                    sb.append(c);
            }
        }
        return sb == null ? text : sb.toString();
    }
}

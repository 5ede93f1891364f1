/*
 * Resolves a key through lookup, which loads the bundle for the default locale, then formats the
 * pattern with the parameters. A missing bundle or key returns the key text instead of failing.
 */
package com.obnonor.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the client's messages in the bundle <code>com.obnonor.util.Messages</code>
 * and formats them with {@link MessageFormat}. A key is first looked up as
 * <code>SimpleClassName.key</code>, then as <code>key</code>; an unknown key
 * is returned as it is, followed by its parameters.
 */
public class ResourceDictionary
{
    private static final String MESSAGES = "com.obnonor.util.Messages";

    public static ResourceBundle getResourceBundle(String baseName, Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();
        // Loads through this class's class loader rather than the caller's.
        return ResourceBundle.getBundle(baseName, locale, ResourceDictionary.class.getClassLoader());
    }

    public static String getMessage(String key, Class owner)
    {
        return getMessage(key, owner, (String[]) null);
    }

    public static String getMessage(String key, Class owner, String param)
    {
        // Even a null parameter is wrapped, so the fallback prints "key: null".
        return getMessage(key, owner, new String[] {param});
    }

    public static String getMessage(String key, Class owner, String[] params)
    {
        String pattern = lookup(key, owner);
        if (pattern == null)
        {
            if (params == null || params.length == 0)
                return key;
            // Without a pattern the parameters follow the key, e.g. key "bad" with {"a", "b"}
            // gives "bad: a, b".
            StringBuffer sb = new StringBuffer(String.valueOf(key));
            for (int i = 0; i < params.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(params[i]);
            return sb.toString();
        }
        // MessageFormat fills {0}, {1} and so on; with no parameters the placeholders are left as
        // written.
        return new MessageFormat(pattern).format(params == null ? new String[0] : params);
    }

    private static String lookup(String key, Class owner)
    {
        if (key == null)
            return null;
        ResourceBundle bundle;
        try
        {
            // A missing bundle is treated like a missing key.
            bundle = getResourceBundle(MESSAGES, null);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
        if (owner != null)
        {
            String name = owner.getName();
            // Uses the simple class name, e.g. owner com.obnonor.util.TypeUtils with key
            // cannotConvert gives TypeUtils.cannotConvert.
            String qualified = name.substring(name.lastIndexOf('.') + 1) + "." + key;
            if (bundle.containsKey(qualified))
                return bundle.getString(qualified);
        }
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
}

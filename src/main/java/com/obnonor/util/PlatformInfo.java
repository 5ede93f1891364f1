/*
 * Reads the three system properties once into static fields and answers the version questions by
 * parsing java.version into four numbers on each call. Old "1.x" versions are shifted so that
 * their second number becomes the major, which lets isJvm(3) mean 1.3 and lets comparisons treat
 * "1.8" as 8. The OS and vendor tests are plain string matches on the stored values.
 */
package com.obnonor.util;

/**
 * Detects the running JVM and operating system from the system properties
 * <code>java.version</code>, <code>java.vendor</code> and <code>os.name</code>.
 * Versions are compared numerically, so "17" is newer than "1.8".
 */
public class PlatformInfo
{
    /**
     * property() turns an unset or forbidden property into "", so the string tests below never see
     * null.
     */
    private static final String version = property("java.version");
    private static final String vendor = property("java.vendor");
    private static final String osName = property("os.name");

    private static String property(String name)
    {
        try
        {
            String value = System.getProperty(name);
            return value == null ? "" : value;
        }
        catch (SecurityException e)
        {
            return "";
        }
    }

    /**
     * Splits a version such as "1.3.1_05", "1.8.0_292" or "17.0.2" into
     * {major, minor, micro, update}, counting "1.x" as major x.
     */
    private static int[] parse(String v)
    {
        int[] parts = new int[4];
        int index = 0;
        int value = -1;
        // Runs one step past the end, where a virtual '.' stores the last number; it stops once
        // four numbers are stored.
        for (int i = 0; i <= v.length() && index < 4; i++)
        {
            char c = i < v.length() ? v.charAt(i) : '.';
            if (Character.isDigit(c))
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            else
            {
                // A separator stores the number just read, and consecutive separators store
                // nothing, so "1..2" gives 1 then 2.
                if (value >= 0)
                    parts[index++] = value;
                value = -1;
                // Any other character ends parsing, so "17-ea" yields {17, 0, 0, 0}.
                if (c != '.' && c != '_')
                    break;
            }
        }
        // "1.8.0_292" is read as {1, 8, 0, 292} and becomes {8, 0, 292, 0}.
        if (parts[0] == 1)
        {
            parts[0] = parts[1];
            parts[1] = parts[2];
            parts[2] = parts[3];
            parts[3] = 0;
        }
        return parts;
    }

    private static int compare(String other)
    {
        int[] a = parse(version);
        int[] b = parse(other);
        // The major is compared first and the first difference decides, e.g. "17.0.2" {17, 0, 2,
        // 0} against "1.5" {5, 0, 0, 0} gives 1.
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        }
        return 0;
    }

    /** True if the JVM is the given "1.x" release (any micro version). */
    private static boolean isJvm(int release)
    {
        return parse(version)[0] == release;
    }

    public static boolean isJvmPlus(String minVersion)
    {
        return compare(minVersion) >= 0;
    }

    public static boolean isJvm11()
    {
        // After the shift, a 1.1.x JVM has major 1.
        return isJvm(1);
    }

    public static boolean isJvm11MS()
    {
        return isJvm11() && vendor.indexOf("Microsoft") != -1;
    }

    public static boolean isJvm11NS()
    {
        return isJvm11() && vendor.indexOf("Netscape") != -1;
    }

    public static boolean isJvm12Plus()
    {
        return isJvmPlus("1.2");
    }

    public static boolean isJvm13()
    {
        return isJvm(3);
    }

    /** True for 1.3.micro where micro is at least the given value. */
    public static boolean isJvm13(int micro)
    {
        // Because the leading 1 was dropped, index 1 holds the micro number, e.g. 1 for "1.3.1".
        return isJvm13() && parse(version)[1] >= micro;
    }

    /** True for 1.3.1 with at least the given update (1.3.1_NN). */
    public static boolean isJvm131(int update)
    {
        int[] v = parse(version);
        // "1.3.1_05" parses to {3, 1, 5, 0}, so the update is compared against 5.
        return v[0] == 3 && v[1] == 1 && v[2] >= update;
    }

    public static boolean isJvm14()
    {
        return isJvm(4);
    }

    public static boolean isJvm15()
    {
        return isJvm(5);
    }

    public static boolean isJvm15Plus()
    {
        return isJvmPlus("1.5");
    }

    public static boolean isJvmSun()
    {
        // A substring match, so any vendor text containing either word counts.
        return vendor.indexOf("Sun") != -1 || vendor.indexOf("Oracle") != -1;
    }

    public static boolean isOs(String name)
    {
        // An exact match ignoring case, unlike the prefix tests below, where "Windows 10" passes
        // isWin and "Mac OS X" passes isMac.
        return osName.equalsIgnoreCase(name);
    }

    public static boolean isWin()
    {
        return osName.startsWith("Windows");
    }

    public static boolean isMac()
    {
        return osName.startsWith("Mac");
    }

    public static boolean isMacOSX()
    {
        return osName.startsWith("Mac OS X");
    }

    public static boolean isLinux()
    {
        return osName.startsWith("Linux");
    }
}

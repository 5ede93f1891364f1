package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import unnamed.Style;

/**
 * A utility class for converting string representations of type-safe
 * attribute values into the object types which the framework contextually
 * expects.
 *
 */
public class XalAttributeConverter implements AttributeValueConverter {

    /**
     * One shared instance is created when the class loads. The instance methods only delegate to
     * the static converters, which keep no per-call state.
     */
    private static AttributeValueConverter s_instance = new XalAttributeConverter();

    /**
     * Each entry pairs by index with XalTokens.COLOR_NAMES, so reordering, inserting or removing a
     * color here changes which name maps to which color. SystemColor.control, controlHighlight,
     * controlShadow and window appear twice, so several names share one color.
     */
    private static final Color[] s_colorValues = {
        Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray,
        Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink,
        Color.red, Color.white, Color.yellow,
        new Color(0, 255, 255), new Color(255, 0, 255), new Color(0, 255, 0),
        new Color(128, 0, 0), new Color(0, 0, 128),
        new Color(128, 128, 0), new Color(128, 0, 128),
        new Color(192, 192, 192), new Color(0, 128, 128),
        SystemColor.activeCaptionBorder, SystemColor.activeCaption,    SystemColor.control,
        SystemColor.activeCaptionText,   SystemColor.inactiveCaptionBorder,
        SystemColor.inactiveCaptionText, SystemColor.controlHighlight,
        SystemColor.infoText,            SystemColor.info,
        SystemColor.menu,                SystemColor.menuText,
        SystemColor.controlDkShadow,     SystemColor.desktop,
        SystemColor.scrollbar,           SystemColor.textHighlightText,
        SystemColor.textHighlight,       SystemColor.window,
        SystemColor.windowText,          SystemColor.controlShadow,
        SystemColor.inactiveCaption,     SystemColor.controlText,
        SystemColor.textInactiveText,    SystemColor.control,
        SystemColor.controlHighlight,    SystemColor.controlLtHighlight,
        SystemColor.controlShadow,       SystemColor.windowBorder,
        SystemColor.window
    };

    /**
     * Parallel to XalTokens.CURSOR_NAMES: the cursor at index i is returned for the name at index
     * i, so both arrays must keep the same order and length.
     */
    private static final int[] s_cursorConstants = {
        Cursor.HAND_CURSOR, Cursor.CROSSHAIR_CURSOR, Cursor.E_RESIZE_CURSOR,
        Cursor.W_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR,
        Cursor.NE_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR,
        Cursor.SW_RESIZE_CURSOR, Cursor.TEXT_CURSOR, Cursor.MOVE_CURSOR,
        Cursor.DEFAULT_CURSOR, Cursor.WAIT_CURSOR
    };

    private static Hashtable s_colorNameToColorMap = new Hashtable();

    // initialize internal map of color names to Colors...
    static {
        // Runs over s_colorValues, so COLOR_NAMES must have at least as many entries or class
        // initialization fails with an index error.
        for (int i = 0; i < s_colorValues.length; i++) {
            s_colorNameToColorMap.put(XalTokens.COLOR_NAMES[i], s_colorValues[i]);
        }
    }

    public static Cursor toCursor(String cursorName) {
        // Matching against CURSOR_NAMES is exact and case-sensitive, and null or empty input is
        // rejected up front.
        if (AttributeConverter.isEmptyOrNull(cursorName)) {
            throw new AttributeConversionException(cursorName, "cursor", null);
        }

        for (int i = 0; i < XalTokens.CURSOR_NAMES.length; i++) {
            if (cursorName.equals(XalTokens.CURSOR_NAMES[i])) {
                return Cursor.getPredefinedCursor(s_cursorConstants[i]);
            }
        }

        throw new AttributeConversionException(cursorName, "cursor", null);
    }

    /**
     * Return a tri-state value represented by the supplied string: -1 if the
     * string is empty, 1 for the true synonym and 0 for the false synonym.
     * Any other value throws an AttributeConversionException.
     */
    public static int toTriState(String value, String trueSynonym, String falseSynonym) {
        // An empty value is reported as -1 before either synonym is compared. If both synonyms are
        // equal, 1 wins.
        if (AttributeConverter.isEmptyOrNull(value)) {
            return -1;
        }

        if (value.equals(trueSynonym)) {
            return 1;
        }

        if (value.equals(falseSynonym)) {
            return 0;
        }

        throw new AttributeConversionException(value, "tristate", null);
    }

    /**
     *  Convert a percentage measurement to a decimal.
     */
    public static float toPercentageMeasure(String floatMeasure) {
        if (!floatMeasure.endsWith("%")) {
            throw new AttributeConversionException(floatMeasure, "percentage measure", null);
        }

        // "50%" gives 0.5. Text without a trailing '%' is rejected before any number is parsed.
        return AttributeConverter.toFloat(floatMeasure.substring(0, floatMeasure.length()-1)) / 100;
    }

    /**
     * Convert a length measurement to pixels if possible; if the
     * supplied measure is not valid for conversion, throw an
     * AttributeConversionException.
     */
    public static int toMeasure(String measure) {
        // Suffixes are tested in this order, and text with no known suffix is parsed as a plain
        // integer. At 96 dpi, "12pt" gives 12*96/72 = 16, "1in" gives 96, "2.54cm" and "25.4mm"
        // each give 96, and "1pc" (12 points) gives 16. The resolution is read from the default
        // Toolkit on every call.
        if (measure.endsWith("px")) {
            // Pixels.  No conversion necessary.
            measure = measure.substring(0, measure.length()-2);
        } else if (measure.endsWith("pt")) {
            // Points.  Map to pixels.
            return (int)Math.round(AttributeConverter.toFloat(measure.substring(0, measure.length()-2)) *
                    Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);
        } else if (measure.endsWith("in")) {
            // Inches.  Map to pixels.
            return Math.round(AttributeConverter.toFloat(measure.substring(0, measure.length()-2)) *
                    Toolkit.getDefaultToolkit().getScreenResolution());
        } else if (measure.endsWith("cm")) {
            // Centimeters.
            return (int)Math.round((AttributeConverter.toFloat(measure.substring(0, measure.length()-2)) / 2.54) *
                    Toolkit.getDefaultToolkit().getScreenResolution());
        } else if (measure.endsWith("mm")) {
            // millimeters.
            return (int)Math.round((AttributeConverter.toFloat(measure.substring(0, measure.length()-2)) / 25.4) *
                    Toolkit.getDefaultToolkit().getScreenResolution());
        } else if (measure.endsWith("pc")) {
            // Picas.  Map to pixels.
            return (int)Math.round(AttributeConverter.toFloat(measure.substring(0, measure.length()-2)) *
                    12f *
                    Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);
        }

        // Measure in pixels

        return AttributeConverter.toInteger(measure);
    }

    public static int toFontMeasure(String measure) {
        return toMeasure(measure);
    }

    /**
     * Return an array of 4 border values.
     *
     * The returned array will contain the following:
     *  Style.FONT_PLAIN - Top border
     *  Style.FONT_BOLD - Right border
     *  Style.FONT_ITALIC - Bottom border
     *  Style.FONT_BOLD_ITALIC - Left border
     */
    public static String[] getBorderValues(String colorList) {
        StringTokenizer iterator = new StringTokenizer(colorList);
        int tokenCount = iterator.countTokens();
        // The Style font constants are used as array indices, so they must be distinct values in
        // 0-3.
        String[] borders = new String[4];

        // Process the border ordering according to the number of values given.
        switch(tokenCount) {
            // Shorthand with 1-4 whitespace-separated values: one value sets all sides, two set
            // top/bottom then right/left, three set top, right/left, bottom, and four set top,
            // right, bottom, left. Any other count throws.
            case 1:
                borders[Style.FONT_BOLD_ITALIC] = borders[Style.FONT_ITALIC] = borders[Style.FONT_BOLD] = borders[Style.FONT_PLAIN] = iterator.nextToken();
                break;

            case 2:
                borders[Style.FONT_PLAIN] = borders[Style.FONT_ITALIC] = iterator.nextToken();
                borders[Style.FONT_BOLD_ITALIC] = borders[Style.FONT_BOLD] = iterator.nextToken();
                break;

            case 3:
                borders[Style.FONT_PLAIN] = iterator.nextToken();
                borders[Style.FONT_BOLD] = borders[Style.FONT_BOLD_ITALIC] = iterator.nextToken();
                borders[Style.FONT_ITALIC] = iterator.nextToken();
                break;

            case 4:
                borders[Style.FONT_PLAIN] = iterator.nextToken();
                borders[Style.FONT_BOLD] = iterator.nextToken();
                borders[Style.FONT_ITALIC] = iterator.nextToken();
                borders[Style.FONT_BOLD_ITALIC] = iterator.nextToken();
                break;

            default:
                throw new AttributeConversionException(colorList, "boundary", null);
        }

        return borders;
    }

    public static int[] toBoundingMeasures(String boundingMeasures) {
      String[] values = getBorderValues(boundingMeasures);
      int[] iValues = new int[4];
      for (int i = 0; i<4; i++) {
        iValues[i] = toMeasure(values[i]);
      }
      return iValues;
    }

    /**
     * Every side must equal one of the allowed values. A null or empty values array skips that
     * check, and empty input is always rejected.
     */
    public static String[] toBoundingValues(String boundingValues, String values[]) throws AttributeConversionException {
      if (!AttributeConverter.isEmptyOrNull(boundingValues)) {
        String[] retVal = null;
        try {
          retVal = getBorderValues(boundingValues);
        } catch (AttributeConversionException e) {
          // A wrong token count is reported again with the "1-4 border values" message.
          throw new AttributeConversionException(boundingValues, "1-4 border values", null);
        }
        if (values != null && values.length > 0) {
          for (int i = 0; i < retVal.length; i++) {
            boolean match = false;
            for (int j = 0; j< values.length; j++) {
              if (retVal[i].equals(values[j])) {
                match = true;
                break;
              }
            }
            if (!match)
              throw new AttributeConversionException(boundingValues, "1-4 border values", null);
          }
        }
        return retVal;
      } else {
        throw new AttributeConversionException(boundingValues, "1-4 border values", null);
      }
    }

    /**
     * Convert the supplied string to a Color object instance.
     */
    public static Color toColor(String colorText) {
        // Every parse failure in toColorInternal is thrown as an IllegalArgumentException, and
        // here it becomes an AttributeConversionException.
        try {
            return toColorInternal(colorText);
        } catch (IllegalArgumentException e) {
            throw new AttributeConversionException(colorText, "color", null);
        }
    }

    /**
     * Given a string representation of a color, return either a Color instance
     * or Style.LOCK (in the case that "transparent" is specified).
     */
    private static Object toBackgroundColorInternal(String colorText) {
        // check for special case for transparent color
        if (XalTokens.TRANSPARENT.equals(colorText)) {
            // The result is not a Color in this case, so callers of toBackgroundColor must check
            // the type before casting.
            return Style.LOCK;
        }

        return toColorInternal(colorText);
    }

    /**
     * Internal helper method to support the lookup of color values...
     */
    private static Color toColorInternal(String colorText) {
        if (AttributeConverter.isEmptyOrNull(colorText)) {
            throw new IllegalArgumentException();
        }

        Color retVal = null;

        try {
            // Only the full six-digit "#RRGGBB" form is parsed as hex. A short form such as "#FFF"
            // falls through to the name lookup, finds nothing and is rejected.
            if (colorText.startsWith("#") && colorText.trim().length() == 7) {
                // color of form "#RRGGBB"
                retVal = Color.decode(colorText);
            } else if (colorText.startsWith("rgb(")) {
                // color of form "rgb(r, g, b)
                StringTokenizer colors = new StringTokenizer(colorText, "rgb(), ");
                // The delimiters are the characters r, g, b, parentheses, comma and space, so
                // "rgb(255, 0, 0)" yields "255", "0", "0". A missing component, non-numeric text
                // or a value outside 0-255 throws and is reported as an IllegalArgumentException
                // below.
                Integer r = new Integer(colors.nextToken());
                Integer g = new Integer(colors.nextToken());
                Integer b = new Integer(colors.nextToken());

                retVal = new Color(r.intValue(), g.intValue(), b.intValue());
            } else {
                // try to lookup known named colors as defined in XAL spec...
                retVal = (Color)s_colorNameToColorMap.get(colorText);
            }
        } catch (Exception e) {
            // parsing errors are reported as an invalid argument
            throw new IllegalArgumentException();
        }

        // Name lookups are exact and case-sensitive, and an unknown name yields null here.
        if (retVal == null) {
            throw new IllegalArgumentException();
        }

        return retVal;
    }

    /**
     * Convert the supplied string to a Color object instance or to a
     * gradient instance in the case of "gradient({id})" style colors.
     * Throws an AttributeConversionException if no value can be produced.
     */
    public static Object toBackgroundColor(String colorText, ClientSession session) {
        if (!AttributeConverter.isEmptyOrNull(colorText)) {
            try {
                if (!colorText.startsWith("gradient(")) {
                    return toBackgroundColorInternal(colorText);
                } else {
                    // Get value between "gradient(" and ")"
                    String id = colorText.substring("gradient(".length());
                    // Only the text up to the first ')' is used as the id. If there is no ')', the
                    // substring throws and is reported as an AttributeConversionException.
                    id = id.substring(0, id.indexOf(')'));

                    // Now, look up the identifying gradient element...
                    Element gradientElement = session.getDocumentRegistry().getUiDocument().getElementById(id);
                    AbstractTagImpl tagHandler = session.getUiContentHandler().getHandlerForElement(gradientElement);
                    // If the referenced element has no GradientTagHandler, the method leaves the
                    // try block and throws at the end.
                    if (tagHandler instanceof GradientTagHandler) {
                        return ((GradientTagHandler)tagHandler).getGradient();
                    }
                }
            } catch (Exception e) {
                // throw AttributeConversionException
                throw new AttributeConversionException(colorText, "backgroundColor", null);
            }
        }

        throw new AttributeConversionException(colorText, "backgroundColor", null);
    }

    public static Object toClassInstance(String className, Class clazz) throws AttributeConversionException {
        Object value = null;

        if (className == null) {
            throw new AttributeConversionException(className, "instance of " + clazz.getName(), null);
        }

        try {
            // Class.forName needs a fully qualified name, and the class needs an accessible
            // no-argument constructor. An instance of the wrong type is rejected only after it has
            // been constructed.
            value = Class.forName(className).newInstance();

            if (!clazz.isAssignableFrom(value.getClass())) {
                throw new AttributeConversionException(className, "instance of " + clazz.getName(),
                                                       new ClassCastException());
            }
        } catch (ClassNotFoundException e) {
            throw new AttributeConversionException(className, "instance of " + clazz.getName(),
                                                   e);
        } catch (InstantiationException e) {
            throw new AttributeConversionException(className, "instance of " + clazz.getName(),
                                                   e);
        } catch (IllegalAccessException e) {
            throw new AttributeConversionException(className, "instance of " + clazz.getName(),
                                                   e);
        }

        return value;
    }

    public static TimeZone toTimeZone(String timeZone) throws AttributeConversionException {
        if (timeZone == null) {
            throw new AttributeConversionException(timeZone, "TimeZone", null);
        }

        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        TimeZone tz = TimeZone.getTimeZone(timeZone);

        if (tz == null) {
            throw new AttributeConversionException(timeZone, "TimeZone", null);
        }

        return tz;
    }

    public static Locale toLocale(String locale) throws AttributeConversionException {
        if (locale == null) {
            throw new AttributeConversionException(locale, "locale", null);
        }
        int firstUnder = locale.indexOf('_');
        String variant = "";

        try {
            if (firstUnder > 0) {

                // Only the first underscore splits the text: "en_US" becomes language "en" with
                // "US" as the second Locale argument. A leading underscore (index 0) is not split.
                variant = locale.substring(firstUnder+1);
                locale = locale.substring(0, firstUnder);
            }

            return new Locale(locale, variant);
        } catch (Exception e) {
            throw new AttributeConversionException(locale, "locale", e);
        }
    }

    /**
     * Return an array of 4 Color values.
     *
     * The returned array will contain the following:
     *  Style.FONT_PLAIN - Top border
     *  Style.FONT_BOLD - Right border
     *  Style.FONT_ITALIC - Bottom border
     *  Style.FONT_BOLD_ITALIC - Left border
     */
    public static Color[] getBorderColors(String colorList) throws AttributeConversionException {
        int tokenCount = 0;
        String colorText = "";
        Color[] borderColors = new Color[4];

        if (colorList != null) {
            // Trimming first makes a whitespace-only list count as empty, and keeps the loop from
            // starting on a leading space.
            colorList = colorList.trim();
        }

        if (AttributeConverter.isEmptyOrNull(colorList)) {
            throw new AttributeConversionException(colorList, "1-4 colors", null);
        }

        // Pull out the color value by cycling through one token at at time.  We
        // can't use StringTokenizer here since the rgb(r, g, b) construct includes
        // commas and spaces.  Make things easier by peeling off one at a time.
        String bc = colorList;
        while(bc.length() > 0) {
            if (bc.startsWith("rgb(")) {
                // Look for ')'.  If there isn't one, throw an exception
                int cLoc = bc.indexOf(')');

                if (cLoc == -1) {
                    throw new AttributeConversionException(colorList, "1-4 colors", null);
                }

                // Pull out the color..
                colorText = bc.substring(0, cLoc + 1);
                // Now, yank this color from the bc string
                bc = bc.substring(cLoc + 1);
                // Trimming after each token lets runs of spaces separate colors without producing
                // an empty token.
                bc = bc.trim();
            } else {
                // Look for a space ' '
                int cLoc = bc.indexOf(' ');

                if (cLoc == -1) {
                    // Assume it's the last one in the list
                    colorText = bc;
                    bc = "";
                } else {
                    // Pull out the color..
                    colorText = bc.substring(0, cLoc);

                    // Now, yank this color from the bc string
                    bc = bc.substring(cLoc+1);
                    bc = bc.trim();
                }
            }

            tokenCount++;

            switch (tokenCount) {
                // Each case overwrites only part of what the earlier tokens set, giving the same
                // side order as getBorderValues. "red blue" gives top and bottom red and right and
                // left blue, and a third token replaces only the bottom.
                case 1:
                    // Single color; this is used for subsequent colors as well
                    borderColors[Style.FONT_PLAIN] = borderColors[Style.FONT_BOLD] = borderColors[Style.FONT_ITALIC] = borderColors[Style.FONT_BOLD_ITALIC] = toColor(colorText);
                    break;

                case 2:
                    // right and left
                    borderColors[Style.FONT_BOLD_ITALIC] = borderColors[Style.FONT_BOLD] = toColor(colorText);
                    break;

                case 3:
                    // bottom
                    borderColors[Style.FONT_ITALIC] = toColor(colorText);
                    break;

                case 4:
                    borderColors[Style.FONT_BOLD_ITALIC] = toColor(colorText);
                    break;

                default:
                    throw new AttributeConversionException(colorList, "1-4 colors", null);
            }
        }
        return borderColors;
    }

    public static final AttributeValueConverter getAttributeValueConverter() {
        return s_instance;
    }

    public XalAttributeConverter() {
        super();
    }

    public Object getBackgroundColor(String value, ClientSession session) {
        return XalAttributeConverter.toBackgroundColor(value, session);
    }

    public int getMeasure(String value) {
        return XalAttributeConverter.toMeasure(value);
    }

    public int[] getBoundingMeasures(String value) {
        return XalAttributeConverter.toBoundingMeasures(value);
    }

    public Color getColor(String value) {
        return XalAttributeConverter.toColor(value);
    }

    public Color[] getBoundingColors(String value) throws AttributeConversionException {
        return XalAttributeConverter.getBorderColors(value);
    }

    public String[] getBoundingValues(String value, String[] enumeratedValues) throws AttributeConversionException {
        return XalAttributeConverter.toBoundingValues(value, enumeratedValues);
    }
}

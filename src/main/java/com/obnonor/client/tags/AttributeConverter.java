/*
 * Converts attribute strings from UI markup into typed values: booleans, tri-state flags, numbers,
 * percentages, dates, colors, cursors, enumerations, comma-separated arrays and "#id" references
 * to elements, components or gradients. Most converters report bad input as an
 * AttributeConversionException, often raised through sneakyThrow so that methods need not declare
 * it. A single shared instance implements AttributeValueConverter by delegating its measure, color
 * and bounding-value methods to the static converters. Color and cursor names are resolved by
 * position, so the lookup arrays here must stay in step with the name arrays in ElementAttributes.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.GradientTagHandler;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import unnamed.ElementAttributes;
import unnamed.Style;

public class AttributeConverter implements AttributeValueConverter
{
   /**
    * Shared stateless instance handed out by getAttributeValueConverter.
    */
   private static AttributeValueConverter s_instance = new AttributeConverter();

   /**
    * Codes returned by toTriState; NOT_SET means the attribute was absent or empty, so the
    * caller's default applies.
    */
   public static final int NOT_SET = -1;
   public static final int FALSE = 0;
   public static final int TRUE = 1;

// Each of the following two arrays is parallel to its names array in ElementAttributes
// (COLOR_NAMES and CURSOR_NAMES).  Careful changing their order.

   private static final java.awt.Color[] s_colorValues = { java.awt.Color.black, java.awt.Color.blue, java.awt.Color.cyan, java.awt.Color.darkGray,
         java.awt.Color.gray, java.awt.Color.green, java.awt.Color.lightGray, java.awt.Color.magenta, java.awt.Color.orange, java.awt.Color.pink,
         java.awt.Color.red, java.awt.Color.white, java.awt.Color.yellow, SystemColor.activeCaptionBorder, SystemColor.activeCaption, SystemColor.control,
         SystemColor.activeCaptionText, SystemColor.inactiveCaptionBorder, SystemColor.inactiveCaptionText, SystemColor.controlHighlight,
         SystemColor.infoText, SystemColor.info, SystemColor.menu, SystemColor.menuText, SystemColor.controlDkShadow, SystemColor.desktop,
         SystemColor.scrollbar, SystemColor.textHighlightText, SystemColor.textHighlight, SystemColor.window, SystemColor.windowText,
         SystemColor.controlShadow, SystemColor.inactiveCaption };

   /**
    * Index i holds the AWT cursor type for the name at index i of ElementAttributes.CURSOR_NAMES;
    * toCursor relies on that pairing.
    */
   private static final int[] s_cursorConstants = { java.awt.Cursor.HAND_CURSOR, java.awt.Cursor.CROSSHAIR_CURSOR, java.awt.Cursor.E_RESIZE_CURSOR,
         java.awt.Cursor.W_RESIZE_CURSOR, java.awt.Cursor.S_RESIZE_CURSOR, java.awt.Cursor.N_RESIZE_CURSOR, java.awt.Cursor.NE_RESIZE_CURSOR,
         java.awt.Cursor.NW_RESIZE_CURSOR, java.awt.Cursor.SE_RESIZE_CURSOR, java.awt.Cursor.SW_RESIZE_CURSOR, java.awt.Cursor.TEXT_CURSOR,
         java.awt.Cursor.MOVE_CURSOR, java.awt.Cursor.DEFAULT_CURSOR,
         java.awt.Cursor.WAIT_CURSOR };

   public static Cursor toCursor(String valueStr)
   {
      // Null or empty input is rejected before any name lookup.
      if (isEmptyOrNull(valueStr))
         throw sneakyThrow(new AttributeConversionException(valueStr, "cursor", null));
      if (valueStr.equals(""))
         return null;
      // Linear scan of the cursor names; the matching index selects the predefined AWT cursor, and
      // an unknown name falls through to the exception below.
      for (int i = 0; i < ElementAttributes.CURSOR_NAMES.length; i++) {
         if (valueStr.equals(ElementAttributes.CURSOR_NAMES[i]))
            return Cursor.getPredefinedCursor(s_cursorConstants[i]);
      }
      throw sneakyThrow(new AttributeConversionException(valueStr, "cursor", null));
   }

   public static boolean toBoolean(String valueStr)
   {
      if (isEmptyOrNull(valueStr))
         throw sneakyThrow(new AttributeConversionException(valueStr, "boolean", null));
      // Any non-empty text other than "true" (case ignored) yields false rather than an error,
      // e.g. "yes" gives false.
      return (new Boolean(valueStr)).booleanValue();
   }

   public static int toTriState(String valueStr)
   {
      // An absent or empty value is not an error here, unlike toBoolean; only the exact TRUE_VALUE
      // and FALSE_VALUE strings are accepted otherwise.
      if (isEmptyOrNull(valueStr))
         return NOT_SET;
      if (valueStr.equals(ElementAttributes.TRUE_VALUE))
         return TRUE;
      else if (valueStr.equals(ElementAttributes.FALSE_VALUE))
         return FALSE;
      else
         throw sneakyThrow(new AttributeConversionException(valueStr, "tristate", null));
   }

   public static boolean toBooleanFromTriStateInt(int tristateInt, boolean unsetDefaultValue)
   {
      // Only FALSE and TRUE override the default; NOT_SET or any other code returns
      // unsetDefaultValue unchanged, e.g. (-1, true) gives true.
      switch (tristateInt) {
      case FALSE:
         unsetDefaultValue = false;
         break;
      case TRUE:
         unsetDefaultValue = true;
         break;
      }
      return unsetDefaultValue;
   }

   public static boolean toBooleanFromTriState(String value, boolean unsetDefaultValue)
   {
      return toBooleanFromTriStateInt(toTriState(value), unsetDefaultValue);
   }

   public static Date toDate(String valueStr, SimpleDateFormat dateFormat) throws AttributeConversionException
   {
      try {
         // The caller supplies and owns the format, so leniency and pattern come from it; a
         // ParseException is wrapped with the "date" description.
         return (dateFormat.parse(valueStr));
      } catch (ParseException e) {
         throw new AttributeConversionException(valueStr, "date", e);
      }
   }

   public static int toInteger(String valueStr)
   {
      try {
         // Any parse failure, including null or surrounding spaces such as " 7", becomes a
         // conversion exception.
         return (new Integer(valueStr)).intValue();
      } catch (Exception ex) {
         throw sneakyThrow(new AttributeConversionException(valueStr, "integer", null));
      }
   }

   public static float toFloat(String valueStr)
   {
      try {
         return (new Float(valueStr)).floatValue();
      } catch (Exception ex) {
         throw sneakyThrow(new AttributeConversionException(valueStr, "float", null));
      }
   }

   /**
    * Functions to convert strings to arrays of integers
    */

   public static int[] toIntegers(String valueStr, int required)
   {
      // Accepts either one value, which is copied into all slots, or exactly required values; e.g.
      // required 4 with "5" gives {5,5,5,5}, "1,2,3,4" gives {1,2,3,4}, and "1,2" throws.
      if (isEmptyOrNull(valueStr))
         throw sneakyThrow(new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" integers").toString(), null));
      // StringTokenizer skips empty tokens, so "1,,2" counts as two tokens.
      StringTokenizer strTok = new StringTokenizer(valueStr, ",");
      int tokenCount = strTok.countTokens();
      int[] integers = new int[required];

      if (tokenCount == 1) {
         String next = strTok.nextToken();
         int value = toInteger(next);
         for (int i = 0; i < required; i++)
            integers[i] = value;
      } else if (tokenCount == required) {
         for (int i = 0; i < tokenCount; i++) {
            String next = strTok.nextToken();
            // Tokens are not trimmed here, so "1, 2, 3, 4" fails because toInteger rejects the
            // leading spaces.
            integers[i] = toInteger(next);
         }
      } else
         throw sneakyThrow(new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" integers").toString(), null));
      return integers;
   }

   public static float[] toFloats(String valueStr) throws AttributeConversionException
   {
      if (isEmptyOrNull(valueStr))
         throw new AttributeConversionException(valueStr, "float array", null);
      StringTokenizer strTok = new StringTokenizer(valueStr, ",");
      int tokenCount = strTok.countTokens();
      // Unlike the required-count overload, the result length is simply the number of tokens, and
      // each token is trimmed before parsing.
      float[] floats = new float[tokenCount];

      try {
         for (int i = 0; i < tokenCount; i++) {
            String next = strTok.nextToken();
            floats[i] = (new Float(next.trim())).floatValue();
         }
         return floats;
      } catch (Exception ex) {
         throw new AttributeConversionException(valueStr, "float array", null);
      }
   }

   public static int[] toIntegers(String valueStr) throws AttributeConversionException
   {
      if (isEmptyOrNull(valueStr))
         throw new AttributeConversionException(valueStr, "integer array", null);
      StringTokenizer strTok = new StringTokenizer(valueStr, ",");
      int tokenCount = strTok.countTokens();
      // Array length follows the token count; e.g. "3, 4,5" gives {3,4,5} since each token is
      // trimmed.
      int[] integers = new int[tokenCount];

      try {
         for (int i = 0; i < tokenCount; i++) {
            String next = strTok.nextToken();
            integers[i] = Integer.parseInt(next.trim());
         }
         return integers;
      } catch (Exception ex) {
         throw new AttributeConversionException(valueStr, "integer array", null);
      }
   }

   public static float toPercentage(String valueStr)
   {
      // Requires at least one character before a trailing '%', so "%" and "50" are both rejected.
      if (valueStr == null || !valueStr.endsWith("%") || valueStr.length() <= 1)
         throw sneakyThrow(new AttributeConversionException(valueStr, "percentage", null));
      try {
         valueStr = valueStr.substring(0, valueStr.length() - 1);
         Float percent = new Float(valueStr);
         // Only 0 to 100 percent is accepted; e.g. "50%" yields 0.5 and "150%" is rejected.
         if (percent < 0 || percent > 100)
            throw sneakyThrow(new AttributeConversionException(valueStr, "percentage", null));
         return Math.min(1f, Math.max(percent.floatValue() / 100, 0f));
      } catch (Exception ex) {
         throw sneakyThrow(new AttributeConversionException(valueStr, "percentage", null));
      }
   }

   /**
    * Wraps toColorInternal so failures surface as an AttributeConversionException, while toPattern
    * calls the internal form directly to detect a non-color and try a gradient instead.
    */
   public static Color toColor(String valueStr)
   {
      try {
         return toColorInternal(valueStr);
      } catch (IllegalArgumentException e) {
         throw sneakyThrow(new AttributeConversionException(valueStr, "color", null));
      }
   }

   private static Color toColorInternal(String valueStr)
   {
      if (isEmptyOrNull(valueStr))
         throw new IllegalArgumentException();
      try {
         // The NULL_VALUE keyword is a valid color that maps to null.
         if (valueStr.equals(ElementAttributes.NULL_VALUE))
            return null;
         // Only a '#' value whose trimmed length is seven is decoded as hexadecimal; a shorter or
         // longer "#..." value falls through to the name and RGB checks.
         if (valueStr.startsWith("#") && valueStr.trim().length() == 7)
            return Color.decode(valueStr);
         for (int i = 0; i < ElementAttributes.COLOR_NAMES.length; i++) {
            if (valueStr.equals(ElementAttributes.COLOR_NAMES[i]))
               return s_colorValues[i];
         }
         // The last form is "r,g,b"; a missing component, a non-number or a component outside 0 to
         // 255 makes the catch below raise IllegalArgumentException, and tokens after the third
         // are ignored.
         StringTokenizer strTok = new StringTokenizer(valueStr, ",");
         Integer redComp = new Integer(strTok.nextToken());
         Integer greenComp = new Integer(strTok.nextToken());
         Integer blueComp = new Integer(strTok.nextToken());
         return new Color(redComp.intValue(), greenComp.intValue(), blueComp.intValue());
      } catch (Exception ex) {
         throw new IllegalArgumentException();
      }
   }

   public static int toIntFromEnum(String valueStr, String[] strings, int[] ints)
   {
      // The loop runs over ints.length, so strings must have at least as many entries; matching is
      // exact and case-sensitive.
      for (int i = 0; i < ints.length; i++) {
         if (strings[i].equals(valueStr)) {
            return (ints[i]);
         }
      }

      // The error names every allowed string, e.g. "enumeration of{ left right }".
      StringBuffer sb = new StringBuffer();
      sb.append("enumeration of{ ");
      for (int i = 0; i < strings.length; i++) {
         sb.append(strings[i]).append(' ');
      }
      sb.append('}');
      throw sneakyThrow(new AttributeConversionException(valueStr, sb.toString(), null));
   }

   public static Object toObjectFromEnum(String valueStr, String[] strings, Object[] objects) throws AttributeConversionException
   {
      // Same lookup as toIntFromEnum, but the failure is a declared checked exception.
      for (int i = 0; i < objects.length; i++) {
         if (strings[i].equals(valueStr)) {
            return (objects[i]);
         }
      }

      StringBuffer sb = new StringBuffer();
      sb.append("enumeration of{ ");
      for (int i = 0; i < strings.length; i++) {
         sb.append(strings[i]).append(' ');
      }
      sb.append('}');
      throw new AttributeConversionException(valueStr, sb.toString(), null);
   }

   /**
    * Functions to convert strings to arrays of color objects
    */

   public static Color[] toColors(String valueStr, int required) throws AttributeConversionException
   {
      if (isEmptyOrNull(valueStr))
         throw new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" colors").toString(), null);
      StringTokenizer strTok = new StringTokenizer(valueStr, ",");
      int tokenCount = strTok.countTokens();
      Color[] colors = new Color[required];

      // Same one-or-required rule as toIntegers; e.g. required 4 with "red" fills all four slots
      // with red. Because the value is split on commas first, an "r,g,b" triple cannot be used as
      // an element here.
      if (tokenCount == 1) {
         Color value = toColor(strTok.nextToken());
         for (int i = 0; i < required; i++)
            colors[i] = value;
      } else if (tokenCount == required) {
         for (int i = 0; i < tokenCount; i++) {
            colors[i] = toColor(strTok.nextToken());
         }
      } else
         throw new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" colors").toString(), null);
      return colors;
   }

   // Support for toElement, toPattern, and toComponent
   /** The Element value of an attribute is a string like the following: #element-value

    The part of the element value that is used to find an element is everything except the '#' prefix.  So in our example above, the "element-value"
    part is used to find an element with that id.  Once an element is found it may be checked further, which may result in an exception being
    thrown if the element found is not valid.
    */

   public static Element toElement(String valueStr, Document document)
   {
      // The hint stresses declaration order because a lookup by id finds only elements already in
      // the document.
      String descr = "element reference (check element being referenced is declared before being referenced).";
      if (isEmptyOrNull(valueStr))
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      if (!valueStr.startsWith("#"))
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      Element element = null;
      try {
         // The '#' is stripped, so "#main" looks up the element whose id is "main".
         element = document.getElementById(valueStr.substring(1));
      } catch (Exception e) {
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      }

      if (element != null) {
         return element;
      } else {
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      }
   }

   public static Component toComponent(String valueStr, ClientSession session, Class expected, String expectedDesc)
   {
      String descr = "element reference (check element being referenced is declared before being referenced).";
      if (isEmptyOrNull(valueStr))
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      if (!valueStr.startsWith("#"))
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      Element element = null;
      try {
         // References resolve only within the session's "ui" document, unlike toElement, which
         // uses the document passed in.
         Document document = session.getDocumentRegistry().findDocument("ui");
         element = document.getElementById(valueStr.substring(1));
      } catch (Exception e) {
         throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
      }

      if (element != null) {
         AbstractTagImpl handler = session.getUiContentHandler().getHandlerForElement(element);
         // The element's handler must be an AwtComponentBridge whose UI component is an instance
         // of expected; a wrong type reports expectedDesc, while an unknown id or a non-component
         // handler falls through to the general error below.
         if (handler instanceof AwtComponentBridge) {
            Container container = ((AwtComponentBridge) handler).getUiComponent();
            if (expected.isAssignableFrom(container.getClass())) {
               return container;
            } else {
               throw sneakyThrow(new AttributeConversionException(valueStr, (new StringBuffer()).append(expectedDesc).append(" reference.").toString(), null));
            }
         }
      }
      throw sneakyThrow(new AttributeConversionException(valueStr, descr, null));
   }

   /**
    * Converts a background color to a pattern
    */
   public static Object toPattern(String patternColor, ClientSession session)
   {
      if (isEmptyOrNull(patternColor))
         throw sneakyThrow(new AttributeConversionException(patternColor, "pattern", null));
      // The literal "transparent" is checked before colors because it is neither a color name nor
      // a color value.
      if (patternColor.equals("transparent"))
         return Style.LOCK; // Style.LOCK means transparent

      try {
         // A plain color is tried first; only if that fails is the value treated as a gradient
         // reference.
         return toColorInternal(patternColor);
      } catch (IllegalArgumentException e) {
         try {
            // For example, "#grad1" is not a seven-character hex value and not "r,g,b", so it is
            // looked up as the id "grad1" in the "ui" document and must belong to a
            // GradientTagHandler.
            if (patternColor.startsWith("#")) {
               Element gradientElement = session.getDocumentRegistry().findDocument("ui").getElementById(patternColor.substring(1));
               AbstractTagImpl handler = session.getUiContentHandler().getHandlerForElement(gradientElement);
               if (handler instanceof GradientTagHandler) {
                  return ((GradientTagHandler) handler).getGradient();
               }
            }
         } catch (Exception ex) {
            throw sneakyThrow(new AttributeConversionException(patternColor, "pattern", null));
         }
         throw sneakyThrow(new AttributeConversionException(patternColor, "pattern", null));
      }
   }

   /**
    * Converts a string to arrays of string objects
    */
   public static String[] toStrings(String valueStr, int required, String[] validValues) throws AttributeConversionException
   {
      if (isEmptyOrNull(valueStr))
         throw new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" strings").toString(), null);

      StringTokenizer strTok = new StringTokenizer(valueStr, ",");
      int tokenCount = strTok.countTokens();
      String[] strings = new String[required];
      // One token fills every slot and otherwise the count must equal required, as in toIntegers.
      if (tokenCount == 1) {
         String value = strTok.nextToken();
         for (int i = 0; i < required; i++)
            strings[i] = value;
      } else if (tokenCount == required) {
         for (int i = 0; i < tokenCount; i++) {
            strings[i] = strTok.nextToken().intern();
         }
      } else
         throw new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" strings").toString(), null);

      // With a validValues list, each resulting string must equal one of its entries; a null list
      // skips this check.
      if (validValues != null) {
         for (int i = 0; i < strings.length; i++) {
            boolean matched = false;
            for (int j = 0; j < validValues.length && matched == false; j++) {
               if (strings[i].equals(validValues[j])) {
                  matched = true;
               }
            }
            if (matched == false)
               throw new AttributeConversionException(valueStr, (new StringBuffer()).append(String.valueOf(required)).append(" strings").toString(), null);
         }
      }

      return strings;
   }

   /**
    * Only null and the zero-length string count; whitespace such as " " is not treated as empty.
    */
   public static boolean isEmptyOrNull(String value)
   {
      return value == null || value.equals("");
   }

   public static final AttributeValueConverter getAttributeValueConverter()
   {
      return s_instance;
   }

   public Object getBackgroundColor(String value, ClientSession session)
   {
      return toPattern(value, session);
   }

   public int getMeasure(String value)
   {
      return toInteger(value);
   }

   public int[] getBoundingMeasures(String value)
   {
      // Four bounding values, e.g. "2" gives {2,2,2,2}.
      return toIntegers(value, 4);
   }

   public Color getColor(String value)
   {
      return toColor(value);
   }

   public Color[] getBoundingColors(String value) throws AttributeConversionException
   {
      return toColors(value, 4);
   }

   public String[] getBoundingValues(String value, String[] validValues) throws AttributeConversionException
   {
      return toStrings(value, 4, validValues);
   }

   // Throws the given exception without it being declared by the calling method
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // At call sites T is inferred as RuntimeException, so checked exceptions pass without a
      // throws clause; the declared return type lets callers write "throw sneakyThrow(...)" so the
      // compiler treats that path as ending.
      throw (T) thrown;
   }

}

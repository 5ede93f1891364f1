/*
 * Holds one text run's font face, style bits, size, color, alignment, link command and tooltip,
 * and moves this state to and from tag tables and a comma-separated style string. collectTag reads
 * an element's tag name and attributes, updates the fields through applyAttribute using small
 * integer codes, and records the tag in a style-tag or plain-tag Hashtable. parseStyleString reads
 * a nine-field comma-separated string, updates flags and fields, and keeps a table of previously
 * open tags in step. toCacheKey writes the same nine fields in the same order that
 * parseStyleString reads them. Instances are mutable, and clone builds a new instance from every
 * field.
 */
package unnamed;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

public class HtmlStyle implements Cloneable {

    /**
     * The alignment field indexes this array: 0 is left, 1 center, 2 right. toCacheKey reads
     * alignNames[alignment], so alignment must stay in 0..2.
     */
    private static final String[] alignNames = new String[] {
        "left", "center", "right"
    };

    private String fontFace;

    /**
     * Bit set built from the FLAG_ constants: the low two bits are bold and italic, and the bits
     * from 0x4000 up are decorations.
     */
    private int styleFlags;

    private int fontSize;

    private Color color;

    private int alignment;

    private String onCommand;

    private String tooltip;

    /**
     * When set and target is null, getTarget returns "*" instead of null.
     */
    private boolean wildcard;

    private String target = null;

    public HtmlStyle(
        String fontFace,
        int styleFlags,
        int fontSize,
        Color color,
        int alignment,
        boolean wildcard,
        String target,
        String onCommand,
        String tooltip) {
        this.fontFace = fontFace;
        this.styleFlags = styleFlags;
        this.fontSize = fontSize;
        this.color = color;
        this.alignment = alignment;
        this.onCommand = onCommand;
        this.tooltip = tooltip;
        this.wildcard = wildcard;
        this.target = target;
    }

    public Object clone() {
        return new HtmlStyle(
            fontFace,
            styleFlags,
            fontSize,
            color,
            alignment,
            wildcard,
            target,
            onCommand,
            tooltip);
    }

    /**
     * Compares wildcard, flags, size, alignment, color, face, onCommand and tooltip. A null field
     * equals only another null, and target is not compared.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof HtmlStyle)) {
            return false;
        }
        HtmlStyle s = (HtmlStyle) o;
        if (wildcard != s.wildcard
            || styleFlags != s.styleFlags
            || fontSize != s.fontSize
            || alignment != s.alignment) {
            return false;
        }
        if (color != null && s.color != null) {
            if (!color.equals(s.color)) {
                return false;
            }
        } else if ((color != null && s.color == null)
            || (color == null && s.color != null)) {
            return false;
        }
        if (color != null && s.color != null) {
            if (!color.equals(s.color)) {
                return false;
            }
        } else if (
            (color != null && s.color == null)
                || (color == null && s.color != null)) {
            return false;
        }
        if (fontFace != null && s.fontFace != null) {
            if (!fontFace.equals(s.fontFace)) {
                return false;
            }
        } else if (
            (fontFace != null && s.fontFace == null)
                || (fontFace == null && s.fontFace != null)) {
            return false;
        }
        if (onCommand != null && s.onCommand != null) {
            if (!onCommand.equals(s.onCommand)) {
                return false;
            }
        } else if (
            (onCommand != null && s.onCommand == null)
                || (onCommand == null && s.onCommand != null)) {
            return false;
        }
        if (tooltip != null && s.tooltip != null) {
            if (!tooltip.equals(s.tooltip)) {
                return false;
            }
        } else if (
            (tooltip != null && s.tooltip == null)
                || (tooltip == null && s.tooltip != null)) {
            return false;
        }
        return true;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Applies the attribute through applyAttribute with the given code and returns it re-rendered
     * as ` name="value"`, or "" when it is absent or rejected. For example, align="center" with
     * code 10 sets alignment to 1 and returns ` align="center"`.
     */
    private final String attributeWithName(TextEditorController imageContext, Element element, String attributeName, int number) {
        String value = element.getAttribute(attributeName);
        if (!applyAttribute(imageContext, number, value, imageContext.getValueConverter())) {
            return "";
        }
        return " " + attributeName + "=\"" + value + "\"";
    }

    /**
     * Works like attributeWithName, but returns the bare value, or "" when the attribute is absent
     * or rejected.
     */
    private final String attributeValue(TextEditorController imageContext, Element tag, String attr, int number) {
        String value = tag.getAttribute(attr);
        if (!applyAttribute(imageContext, number, value, imageContext.getValueConverter())) {
            return "";
        }
        return value;
    }

    public void collectTag(
        TextEditorController imageContext,
        Element tag,
        String tagname,
        Hashtable styleTags,
        Hashtable plainTags) {
        int b;
        // The indexOf positions of "b", "i" and "u" in this string are 0, 2 and 4, which are
        // exactly the applyAttribute codes that turn on bold, italic and underline.
        if (-1 < (b = "b i u".indexOf(tagname))) {
            applyAttribute(imageContext, b, tagname, imageContext.getValueConverter());
            styleTags.put(tagname, tagname);
        } else if (tagname.equals("br")) {
            // Code 10 sets alignment from the align attribute. An align value that is not in
            // alignNames still returns true, so the attribute text is stored while alignment stays
            // unchanged.
            plainTags.put(tagname, attributeWithName(imageContext, tag, "align", 10));
        } else if (tagname.equals("p")) {
            String value = attributeWithName(imageContext, tag, "align", 10);
            // A p with children is stored under "p" and an empty one under "p/", so the two forms
            // get separate entries.
            if (tag.getChildCount() > 0) {
                plainTags.put(tagname, value);
            } else {
                plainTags.put("p/", value);
            }
        } else if (tagname.equals("hr")) {
            plainTags.put(tagname, tagname);
        } else if (tagname.equals("font")) {
            // Each font attribute goes through its own code: 1 face, 3 size, 5 color, and 6 to 8
            // for the boolean bold, italic and underline. An attribute that fails conversion, such
            // as size="abc", is left out of the table and its field keeps its old value.
            Hashtable values = new Hashtable();
            String value;
            if ((value = attributeValue(imageContext, tag, "face", 1)) != null
                && value.length() > 0) {
                values.put("face", value);
            }
            if ((value = attributeValue(imageContext, tag, "size", 3)) != null
                && value.length() > 0) {
                values.put("size", value);
            }
            if ((value = attributeValue(imageContext, tag, "color", 5)) != null
                && value.length() > 0) {
                values.put("color", value);
            }
            if ((value = attributeValue(imageContext, tag, "bold", 6)) != null
                && value.length() > 0) {
                values.put("bold", value);
            }
            if ((value = attributeValue(imageContext, tag, "italic", 7)) != null
                && value.length() > 0) {
                values.put("italic", value);
            }
            if ((value = attributeValue(imageContext, tag, "underline", 8)) != null
                && value.length() > 0) {
                values.put("underline", value);
            }
            styleTags.put(tagname, values);
        } else if (tagname.equals("link")) {
            // Codes 11 and 12 accept any non-null value, so any present onCommand or tooltip
            // attribute is stored both in the fields and in this table.
            Hashtable values = new Hashtable();
            String value;
            String link;
            if ((link = attributeValue(imageContext, tag, "onCommand", 11)) != null
                && link.length() > 0) {
                values.put("onCommand", link);
            }
            if ((value = attributeValue(imageContext, tag, "tooltip", 12)) != null
                && value.length() > 0) {
                values.put("tooltip", value);
            }
            styleTags.put(tagname, values);
        } else if (tagname.equals("img")) {
            // Code -1 is rejected by applyAttribute, so the entry stored for img is always the
            // empty string.
            plainTags.put(tagname, attributeWithName(imageContext, tag, "src", -1));
        }
    }

    /**
     * Sets or clears the given bits while keeping the others, since 0xFFFFFFFF ^ flag equals
     * ~flag. For example, flags 0x4003 with FLAG_BOLD cleared become 0x4002. It always returns
     * true so applyAttribute can return it directly.
     */
    private boolean setFlag(int flag, boolean set) {
        if (set) {
            styleFlags |= flag;
        } else {
            styleFlags &= 0xFFFFFFFF ^ flag;
        }
        return true;
    }

    /**
     * If the value cannot be converted to a boolean, the method returns false and leaves the flags
     * unchanged.
     */
    private boolean setFlagFromString(int flag, String value) {
        try {
            return setFlag(flag, AttributeConverter.toBoolean(value));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the value was accepted, and changes a field only on acceptance. A null value
     * or a negative code is rejected. Codes 0, 2 and 4 turn on bold, italic and underline whatever
     * the value; codes 9 and any other unlisted code return false.
     */
    private boolean applyAttribute(TextEditorController imageContext, int b, String value, AttributeValueConverter converter) {
        if (value == null || b < 0) {
            return false;
        }
        switch (b) {
            case 0:
                return setFlag(FLAG_BOLD, true);
            case 1:
                fontFace = value;
                return ok();
            case 2:
                return setFlag(FLAG_ITALIC, true);
            case 3:
                try {
                    // A non-numeric size leaves fontSize unchanged and rejects the attribute.
                    fontSize = Integer.parseInt(value);
                } catch (Exception ex) {
                    return false;
                }
                return ok();
            case 4:
                return setFlag(FLAG_UNDERLINE, true);
            case 5:
                try {
                    // If the converter throws, the old color is kept and the attribute is
                    // rejected.
                    this.color = converter.getColor(value);
                } catch (Exception ex) {
                    return false;
                }
                break;
            case 6:
                return setFlagFromString(FLAG_BOLD, value);
            case 7:
                return setFlagFromString(FLAG_ITALIC, value);
            case 8:
                return setFlagFromString(FLAG_UNDERLINE, value);
            case 10:
                // Names are matched exactly and are case-sensitive. An unmatched name leaves
                // alignment unchanged but still ends in the true return below.
                for (int i = 0; i < alignNames.length; i++) {
                    if (alignNames[i].equals(value)) {
                        this.alignment = i;
                    }
                }
                break;
            case 11:
                this.onCommand = value;
                break;
            case 12:
                this.tooltip = value;
                break;
            default :
                return false;
        }
        return true;
    }

    private boolean ok() {
        return true;
    }

    /**
     * With wildcard set, a null target reads as "*". Without wildcard, the stored target, possibly
     * null, is returned as is.
     */
    public String getTarget() {
        String target = null;
        if (wildcard) {
            if (this.target != null) {
                target = this.target;
            } else {
                target = "*";
            }
        } else {
            target = this.target;
        }
        return target;
    }

    public boolean isUnderline() {
        // The greater-than-zero test is valid because every FLAG_ constant lies below the sign
        // bit.
        return 0 < (styleFlags & HtmlStyle.FLAG_UNDERLINE);
    }

    public boolean isHighlight() {
        return 0 < (styleFlags & FLAG_HIGHLIGHT);
    }

    public boolean isStrikeThrough() {
        return 0 < (styleFlags & FLAG_STRIKE_THROUGH);
    }

    /**
     * Keeps only the three decoration bits. For example, flags 0x4001 (underline plus bold) give
     * 0x4000.
     */
    public int getDecoration() {
        return styleFlags & (FLAG_UNDERLINE | FLAG_HIGHLIGHT | FLAG_STRIKE_THROUGH);
    }

    public Color getColor() {
        return color;
    }

    public FontMetrics getFontMetrics() {
        Font font = createFont();
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    protected Font createFont() {
        // The mask 3 keeps only FLAG_BOLD and FLAG_ITALIC, whose values equal java.awt.Font.BOLD
        // and Font.ITALIC.
        return Style.getFont(fontFace, styleFlags & 3, fontSize);
    }

    public static final int FLAG_BOLD = 1;

    public static final int FLAG_ITALIC = 2;

    public static final int FLAG_UNDERLINE = 0x4000;

    public static final int FLAG_HIGHLIGHT = 0x8000;

    public static final int FLAG_STRIKE_THROUGH = 0x10000;

    /**
     * Builds face, size, color, b, i, u, alignment, onCommand and tooltip, separated by commas, in
     * the order parseStyleString reads them. For example, face Arial, size 12, red, bold only,
     * centered, with no link gives "Arial,12,#ff0000,B,i,u,center,,".
     */
    String toCacheKey() {
        return nullToEmpty(fontFace)
            + ","
            + fontSize
            + ","
            + colorHex()
            + ","
            + toUpperIfFlag('b', FLAG_BOLD)
            + ","
            + toUpperIfFlag('i', FLAG_ITALIC)
            + ","
            + toUpperIfFlag('u', FLAG_UNDERLINE)
            + ","
            + alignNames[alignment]
            + ","
            + nullToEmpty(onCommand)
            + ","
            + nullToEmpty(tooltip);
    }

    /**
     * Subtracting 32 turns a lowercase ASCII letter into its uppercase form, so a set flag prints
     * as 'B', 'I' or 'U'. parseStyleString reads such an uppercase letter as "on".
     */
    private char toUpperIfFlag(char c, int flag) {
        if (0 < (styleFlags & flag)) {
            c -= 32;
        }
        return c;
    }

    private String colorHex() {
        int rgb = 0;
        if (color != null) {
            rgb = color.getRGB();
        }
        // OR-ing with 0xff000000 always yields eight hex digits, so substring(2) drops exactly the
        // alpha byte. A null color gives "#000000", and red gives ffff0000, which becomes
        // "#ff0000".
        return "#" + Integer.toHexString(rgb | 0xff000000).substring(2);
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the same String object when there is no comma, and parseStyleString relies on that
     * identity to detect the last token.
     */
    private String firstToken(String s) {
        int i = s.indexOf(",");
        if (i < 0) {
            return s;
        }
        return s.substring(0, i);
    }

    /**
     * Applies the token with a null context and renders it as an attribute on success.
     * parseStyleString calls it only for align and ignores the string, so only the alignment
     * change matters there.
     */
    private String formatAttribute(String attributeName, int b, String token, AttributeValueConverter converter) {
        if (!applyAttribute(null, b, token, converter)) {
            return "";
        }
        return " " + attributeName + "=\"" + token + "\"";
    }

    /**
     * Returns the token if applyAttribute accepted it, otherwise null. Either way, any field
     * change made by the attempt stays.
     */
    private String validAttributeValue(String attributeName, int b, String token, AttributeValueConverter converter) {
        String value = null;
        if (applyAttribute(null, b, token, converter)) {
            value = token;
        }
        return value;
    }

    /**
     * Returns a table seeded with the link and linkTooltip arguments, whose onCommand and tooltip
     * entries are replaced when the string has non-empty tokens at those positions. previousTags
     * is changed in place: font and link entries are rebuilt key by key, and b, i and u entries
     * are added or removed to match the flags.
     */
    protected Hashtable parseStyleString(
        String styleString,
        Hashtable previousTags,
        String link,
        String linkTooltip,
        AttributeValueConverter converter) {
        Hashtable token = new Hashtable();
        if (link != null) {
            token.put("onCommand", link);
        }
        if (linkTooltip != null) {
            token.put("tooltip", linkTooltip);
        }

        String t;
        String checkLink = "";
        String checkTooltip = "";
        // The first eight passes cut at the first comma, and the ninth takes the whole rest, so a
        // tooltip may contain commas. When no comma is left, firstToken returns the same object
        // and styleString becomes null, which ends the loop. For example, "Arial,12" gives
        // "Arial", then "12", then stops.
        for (int i = 0, n = 9; i < n && styleString != null; i++) {
            if (i < n - 1) {
                t = firstToken(styleString);
                styleString = styleString == t ? null : styleString.substring(1 + t.length());
            } else {
                t = styleString;
            }
            // An empty token leaves that position untouched, both in the fields and in the
            // returned table.
            if (t.length() > 0) {
                // Any first character below 'a', such as 'B', sets the flag, and a lowercase
                // letter clears it.
                boolean flag = t.charAt(0) < 'a'; // character uppercase = true
                String value;
                Hashtable h;
                switch (i) {
                    case 0 :
                        if ((value = validAttributeValue ("face", 1, t, converter)) != null) {
                            // The font table is taken out, its face entry replaced, and then put
                            // back, so size and color from earlier tags are kept. A new table is
                            // created when no font entry exists yet.
                            h = (Hashtable) previousTags.remove("font");
                            if (h != null) {
                                h.remove("face");
                            } else
                                h = new Hashtable();
                            h.put("face", value);
                            previousTags.put("font", h);
                        }
                        break;
                    case 1 :
                        if ((value = validAttributeValue("size", 3, t, converter)) != null) {
                            h = (Hashtable) previousTags.remove("font");
                            if (h != null)
                                h.remove("size");
                            else
                                h = new Hashtable();
                            h.put("size", value);
                            previousTags.put("font", h);
                        }

                        break;
                    case 2 :
                        if ((value = validAttributeValue("color", 5, t, converter)) != null) {
                            h = (Hashtable) previousTags.remove("font");
                            if (h != null)
                                h.remove("color");
                            else
                                h = new Hashtable();
                            h.put("color", value);
                            previousTags.put("font", h);
                        }
                        break;
                    case 3 :
                        // Positions 3 to 5 always set or clear the flag, and they keep the
                        // matching b, i or u tag entry in step with it.
                        setFlag(FLAG_BOLD, flag);
                        if (flag) {
                            previousTags.put("b", "b");
                        } else {
                            previousTags.remove("b");
                        }
                        break;
                    case 4 :
                        setFlag(FLAG_ITALIC, flag);
                        if (flag) {
                            previousTags.put("i", "i");
                        } else {
                            previousTags.remove("i");
                        }
                        break;
                    case 5 :
                        setFlag(FLAG_UNDERLINE, flag);
                        if (flag) {
                            previousTags.put("u", "u");
                        } else {
                            previousTags.remove("u"); 
                        }
                        break;
                    case 6 :
                        // Code 10 accepts any non-null token, but alignment changes only for a
                        // name in alignNames.
                        formatAttribute("align", 10, t, converter);
                        break;
                    case 7 : // link
                        // Code 11 accepts any non-null token, so here value is the token itself,
                        // and it also replaces the returned onCommand.
                        if ((value = validAttributeValue ("onCommand", 11, t, converter )) != null) {
                            h = (Hashtable) previousTags.remove("link");
                            if (h != null)
                                h.remove("onCommand");
                            else
                                h = new Hashtable();
                            h.put("onCommand", value);
                            previousTags.put("link", h);
                        }
                        token.remove("onCommand");
                        token.put("onCommand", value );
                        break;
                    case 8 : // tooltip
                        // The tooltip goes into the link tag only when that tag already has an
                        // onCommand. The returned table receives the raw token in every case.
                        h = (Hashtable) previousTags.get("link");
                        if (h != null && ((String) h.get("onCommand")) != null) {
                            
                            if ((value = validAttributeValue("tooltip", 12, t, converter)) != null) {
                                previousTags.remove("link");
                                h.put("tooltip", value );
                                previousTags.put("link", h);
                            }
                        }
                        token.remove("tooltip");
                        token.put("tooltip", t );
                        break;
                }
            }
        }
        return token;
    }

}

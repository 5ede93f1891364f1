/*
 * A mutable holder of character attributes: font family and name, size, bold and strong flags,
 * decoration bits and two colours. It is filled one field at a time through setters that accept
 * any value. Fields that are never set keep the Java defaults of null, 0 or false.
 */
package unnamed;

import java.awt.Color;

/**
 * The character format at a position of a text editor.
 */
public class TextFormat
{
    private String family;
    private String fontName;
    private int fontSize;
    private boolean bold;
    private boolean strong;
    /**
     * 0 when no decoration flag has been set.
     */
    private int decoration;
    private Color foreground;
    private Color background;

    public void setFamily(String family)
    {
        this.family = family;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    /**
     * Stored as given, with no range check, so 0 or a negative size passes through.
     */
    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public void setStrong(boolean strong)
    {
        this.strong = strong;
    }

    /** Decoration flags (HtmlStyle.FLAG_UNDERLINE, FLAG_HIGHLIGHT, FLAG_STRIKE_THROUGH). */
    public void setDecoration(int decoration)
    {
        this.decoration = decoration;
    }

    public void setForeground(Color foreground)
    {
        this.foreground = foreground;
    }

    public void setBackground(Color background)
    {
        this.background = background;
    }
}

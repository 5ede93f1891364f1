/*
 * Describes one slice of an HtmlNode's text for layout, holding the character indices start and
 * end into that text alongside the positions origin and extent and the font metrics used to lay it
 * out. Text and widths are derived on demand: getRepeatedText fetches the parent's text,
 * getTextBefore and getTextAfter split it at a position counted from origin, and measureWidth
 * sizes the pieces with the font metrics of the parent's style context. setParent must be called
 * before most text and width methods, which read the parent without a null check.
 */
package unnamed;

import java.awt.FontMetrics;

public class TextRun {
    HtmlNode parent = null;
    /**
     * Positions and indices start at -1 to mark them unassigned until layout sets them.
     */
    int ascent = 0, descent = 0, emptyWidth = 0, height = 0, origin = -1, extent = -1;
    int start = -1, end = -1;
    int leading;
    boolean inclusive;
    public void setParent (HtmlNode parent) {
       this.parent = parent;
    }
    public HtmlNode getParent () {
       return parent;
    }
    public String getText () {
       String text = getRepeatedText ();
       // start and end index the possibly repeated text, so they must lie within its length or
       // substring throws.
       if (text != null) text = text.substring (start, end);
       return text;
    }
    public String getTextBefore (int offset) {
       String text = getRepeatedText ();
       if (text != null) {
          // offset and origin are counted in characters here: with start 4, origin 100 and offset
          // 103 the difference is 3, giving substring(4, 7).
          int difference = offset - origin;
          text = text.substring (start, start + difference);
       }
       return text;
    }
    public String getTextAfter (int offset) {
       String text = getRepeatedText ();
       if (text != null) {
          int difference = offset - origin;
          // Unlike getText, this runs to the end of the whole text rather than stopping at end.
          text = text.substring (start+difference);
       }
       return text;
    }
    protected String getStyleName () {
       String name = null;
       HtmlStyle font = getFont ();
       if (font != null) name = font.getTarget ();
       return name;
    }
    /**
     * When the style context has a target name, every character of the parent text is replaced by
     * that name, so text abc with target ab becomes ababab and indices then refer to the longer
     * string.
     */
    protected String getRepeatedText () {
       String text = parent.getText ();
       String style = getStyleName ();
       if (style != null) {
          int n = text.length ();
          if (n > 0) {
            StringBuffer b = new StringBuffer ();
            for (int i = 0; i < n; i++) b.append (style);
            text = b.toString ();
          }
       }
       return text;
    }
    public void setStart (int start) {
       this.start = start;
    }
    public int getStart () {
       return start;
    }
    public void setEnd (int end) {
       this.end = end;
    }
    public void setOrigin (int origin) {
       this.origin = origin;
    }
    public int getOrigin () {
       return origin;
    }
    public void setExtent (int extent) {
       this.extent = extent;
    }
    public int getExtent () {
       return extent;
    }
    public int getSpan () {
       // Gives 0 while both positions are still at their initial -1.
       return extent - origin;
    }
    /**
     * With start 2 and end 5 this gives 3, or 4 when inclusive.
     */
    public int getCharCount () {
       int n = end - start;
       if (inclusive) n++; // Count the end position as well
       return n;
    }
    public void setInclusive (boolean inclusive) {
       this.inclusive = inclusive;
    }
    public void setEmptyWidth (int width) {
       emptyWidth = width;
    }
    public int getEmptyWidth () {
       return emptyWidth;
    }
    public int getLeading () {
       return leading;
    }
    public int getAscent () {
      return ascent;
    }
    public int getDescent () {
      return descent;
    }
    public void setHeight (int h) {
      height = h;
    }
    public int getHeight () {
      return height;
    }
    public boolean isBreakable () {
       boolean x = false;
       if (parent != null) x = parent.isBreakOrLink ();
       return x;
    }
    /**
     * A run counts as empty exactly when its parent is an image, and as not empty when no parent
     * is set.
     */
    public boolean isEmpty () {
       boolean x = false;
       if (parent != null) x = parent.isImage ();
       return x;
    }
    public int getWidthBefore (int offset) {
      // An image contributes no width before the offset
      int width = 0;
      if (!parent.isImage ()) {
         String text = getTextBefore (offset);
         width = measureWidth (text);
      }
      return width;
    }
    /**
     * An image run reports the emptyWidth set through setEmptyWidth, whereas getWidthBefore
     * reports 0 for it.
     */
    public int getWidthAfter (int offset) {
      int width = 0;
      if (!parent.isImage ()) width = measureWidth (getTextAfter (offset));
      else width = emptyWidth;
      return width;
    }
    public int getUnderscoreWidth (int offset) {
      int width = 0;
      String text = getRepeatedText ();
      if (text != null) {
         char underscore = '_';
         int length = text.length ();
         // The character at the offset is read but the underscore is always measured
         if (offset < length) text.charAt (offset);
         width = getFont ().getFontMetrics ().charWidth (underscore);
      }
      return width;
    }
    public int measureWidth (String line) {
      int width = 0;
      // Null or empty text measures 0 without consulting the font, and any other text needs a
      // parent with a style context.
      if (line != null && line.length () > 0) width = getFont ().getFontMetrics ().stringWidth (line);
      return width;
    }
    /**
     * Ascent, descent and leading are set only here and stay 0 until this is called, while height
     * can also be set directly through setHeight.
     */
    public void setMetrics (FontMetrics f) {
       ascent = f.getAscent ();
       descent = f.getDescent ();
       leading = f.getLeading ();
       height = f.getHeight ();
    }
    public HtmlStyle getFont () {
       HtmlStyle font = null;
       if (parent != null) font = parent.getContext ();
       return font;
    }
}

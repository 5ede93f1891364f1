/*
 * Keeps one laid-out row of a text view as an ordered Vector of TextRun segments, linked to its
 * neighbouring rows through prev and next. addSegment grows the width by each run's empty width
 * and raises the height to the tallest run. setAlignment then derives alignOffset from that width,
 * so it should run after the segments are added; the position math and all painting add that
 * offset to x. Positions are TextPosition values of (line, row = segment index, offset, x, y),
 * found by walking the segments left to right and summing their character counts, spans or pixel
 * widths. Painting moves x by each run's empty width, and selection painting splits runs at
 * offsets and carries a highlight flag from one segment to the next. After clear() the segments
 * Vector is null, and only clear and getSegmentCount check for that.
 */
package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Vector;

// Implement lines that contain Vectors of TextRuns
public class TextLine
{
    /**
     * Sum of getEmptyWidth over every run passed to addSegment; nothing else in this class changes
     * it, and clear leaves it as it is.
     */
    int width = 0;                  // Width of line
    /**
     * Tallest getHeight among the added runs; it stays 0 for a line with no segments.
     */
    int height = 0;                 // Height of line
    /**
     * Pixels added to every x this line computes or paints; it stays 0 until setAlignment picks
     * centre or right alignment.
     */
    int alignOffset = 0;            // Horizontal alignment offset
    /**
     * Runs in left-to-right order; an element's index is the "row" stored in a TextPosition.
     */
    Vector segments;                // TextRuns of line
    /**
     * Neighbour links that form a doubly linked list of lines; getBottom walks prev and
     * getTotalHeight walks next.
     */
    TextLine prev = null;           // Previous line
    TextLine next = null;           // Next line

    public TextLine()
    {
        segments = new Vector();
    }

    /**
     * Empties and drops the run list and cuts this line's own links; neighbours still hold their
     * references to it, and width, height and alignOffset keep their values.
     */
    public void clear()
    {
        if (segments != null)
        {
            segments.removeAllElements();
            segments = null;
        }

        next = null;
        prev = null;
    }

    public TextLine getNext()
    {
        return next;
    }

    public void setNext(TextLine next)
    {
        this.next = next;
    }

    public TextLine getPrev()
    {
        return prev;
    }

    public void setPrev(TextLine prev)
    {
        this.prev = prev;
    }

    // Link a given TextLine in as the next line of this TextLine
    public void insertAfter(TextLine line)
    {
        TextLine after = getNext();

        if (after != null)
            after.setPrev(line);

        line.setNext(after);
        line.setPrev(this);
        setNext(line);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    // Get the largest ascent of the runs of this line
    public int getAscent()
    {
        int ascent = 0;

        for (int i = 0; i < segments.size(); i++)
        {
            TextRun run = (TextRun) segments.elementAt(i);

            if (run.getAscent() > ascent)
                ascent = run.getAscent();
        }

        return ascent;
    }

    // Get the y position of the bottom of this line (the heights of this
    // line and the lines before it)
    public int getBottom()
    {
        int bottom = 0;

        for (TextLine line = this; line != null; line = line.getPrev())
            bottom += line.getHeight();

        return bottom;
    }

    // Get the line height, or 0 if the line spans no characters
    public int getContentHeight()
    {
        int contentHeight = 0;

        if (getTotalSpan() > 0)
            contentHeight = height;

        return contentHeight;
    }

    /**
     * The only reader of segments that checks for the null left by clear.
     */
    public int getSegmentCount()
    {
        int count = 0;

        if (segments != null) count = segments.size();

        return count;
    }

    /**
     * Height keeps the maximum and width accumulates. alignOffset is not recomputed here, so
     * setAlignment has to be called again after segments are added.
     */
    public void addSegment(TextRun run)
    {
        segments.addElement(run);

        int runHeight = run.getHeight();

        if (runHeight > height)
            height = runHeight;

        width += run.getEmptyWidth();
    }

    /**
     * Returns null for an index outside the segment range and also for a null run.
     */
    public HtmlNode getViewAt(int index)
    {
        HtmlNode node = null;

        if (index >= 0 && index < segments.size())
        {
            TextRun run = (TextRun) segments.elementAt(index);
            if (run != null) node = run.getParent();
        }

        return node;
    }

    // Get the space between the first character of the very
    // first run in the line, and the last character of the
    // very last run in the line
    public int getTotalSpan()
    {
        int total = 0;
        TextRun run = null;
        int size = segments.size();

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            total += run.getSpan();
        }

        return total;
    }

    // Get the end position of this line
    public TextPosition getEndPosition()
    {
        return endPositionAt(getBottom());
    }

    // Get end position for line located at a given y position
    public TextPosition endPositionAt(int y)
    {
        int size = segments.size();
        int x = 0;
        int offset = 0;
        TextRun run = null;

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            x += run.getEmptyWidth();
            if (i == size-1) offset = run.getExtent();
        }

        x += alignOffset;

        return new TextPosition(this, size - 1, offset, x, y);
    }

    // Get a TextRun object located at a given segment index
    public TextRun getSegment(int index)
    {
        TextRun run = null;
        int size = segments.size();

        if (index >= 0 && index < size)
            run = (TextRun) segments.elementAt(index);

        return run;
    }

    // Get the first character position of this line
    public TextPosition getStartPosition()
    {
        return startPositionAt(getBottom());
    }

    // Get position at a given y position
    public TextPosition startPositionAt(int y)
    {
        TextPosition pos = null;

        if (segments.size() > 0)
        {
            TextRun run = (TextRun) segments.elementAt(0);

            if (run != null)
            {
                int origin = run.getOrigin();
                pos = new TextPosition(this, 0, origin, alignOffset, y);
            }
        }

        return pos;
    }

    // Check if the given position is at the start of the line
    public boolean isAtStart(TextPosition pos)
    {
        boolean atStart = false;
        int row = pos.getRow();

        if (row == 0)
        {
            TextRun run = (TextRun) segments.elementAt(row);

            if (pos.getOffset() == run.getOrigin())
                atStart = true;
        }

        return atStart;
    }

    // Check if the given position is at the end of the line
    public boolean isAtEnd(TextPosition pos)
    {
        boolean atEnd = false;
        int row = pos.getRow();

        if (row == segments.size() - 1)
        {
            TextRun run = (TextRun) segments.elementAt(row);

            if (pos.getOffset() == run.getExtent())
                atEnd = true;
        }

        return atEnd;
    }

    // Get the character count up to a given segment index and offset
    public int getXOfOffset(int index, int offset)
    {
        int x = 0;
        TextRun run = null;

        for (int i = 0; i < index; i++)
        {
            run = (TextRun) segments.elementAt(i);
            x += run.getCharCount();
        }

        if (index >= 0)
        {
            run = (TextRun) segments.elementAt(index);
            x += offset - run.getStart();
        }

        return x;
    }

    // Get an adjusted offset considering a given segment index.
    public int getAdjustedOffset(
        boolean forward, int offset, int index, int direction)
    {
        int result = offset;
        TextRun run = (TextRun) segments.elementAt(index);
        HtmlNode node = run.getParent();

        if (!node.isImage())
        {
            TextScanner scanner = new TextScanner(segments);

            if (scanner != null)
                result = scanner.scan(forward, offset, index, direction);
        }

        return result;
    }

    // Get the offset of the last character of this line
    public int getLastOffset()
    {
        int offset = 0;
        int size = segments.size();

        if (size > 0)
        {
            TextRun run = (TextRun) segments.elementAt(size - 1);
            offset = run.getExtent();
        }

        return offset;
    }

    // Get the offset of the first character of this line
    public int getFirstOffset()
    {
        int offset = 0;

        if (segments.size() > 0)
        {
            TextRun run = (TextRun) segments.elementAt(0);

            if (run != null)
                offset = run.getOrigin();
        }

        return offset;
    }

    // Get an offset from a character index
    public int getOffsetAt(int index, int start)
    {
        int offset = -1;
        TextRun run = null;
        int extent = 0;
        int counter = start;
        int size = segments.size();

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            extent = run.getCharCount();

            if (index <= counter + extent)
            {
                offset = run.getOrigin() + (index - counter);
                break;
            }

            counter += extent;
        }

        return offset;
    }

    // Get the number of characters in the line
    public int getTotalLength()
    {
        int total = 0;
        TextRun run = null;
        int size = segments.size();

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            total += run.getCharCount();
        }

        return total;
    }

    // Get position of character nearest to a given x position
    public TextPosition getPositionAtX(
        int x, int start, int y, boolean negative)
    {
        TextPosition pos = null;
        int extent = 0;
        int adjusted = 0;
        int counter = start;
        TextRun run = null;
        int size = segments.size();
        int selectedIndex = 0;
        int adjustedX = 0;

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            
            int origin = run.getOrigin();
            extent = run.getExtent() - origin;
            adjusted = counter + extent;

            if (x < adjusted || (negative && x == adjusted))
            {
                selectedIndex = i;
                int adjustedOffset = origin + (x - counter);
                int widthBeforeOffset = run.getWidthBefore(adjustedOffset);
                adjustedX += widthBeforeOffset + alignOffset;
                int row = selectedIndex;
                int offset = adjustedOffset;
                pos = new TextPosition(this, row, offset, adjustedX, y);
                break;
            }

            counter += extent;
            adjustedX += run.getEmptyWidth();
        }

        return pos;
    }

    // Get position nearest to a mouse click
    public TextPosition getPositionAtPoint(int x, int y)
    {
        TextPosition pos = null;
        int adjustedX = 0;
        int adjusted =
            x - alignOffset;
        int size = segments.size();
        TextRun run = null;

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            int emptyWidth = run.getEmptyWidth();
            adjustedX += emptyWidth;

            if (adjusted <= adjustedX)
            {
                // Left pixel edge of the matched run, not counting alignOffset.
                int segmentStart = adjustedX - emptyWidth;

                pos = positionInSegment(adjusted, y, segmentStart, i, run);
                break;
            }
        }

        return pos;
    }

    // Get position inside a TextRun located nearest to a click
    protected TextPosition positionInSegment(
        int x, int y, int start, int index, TextRun run)
    {
        int offset = -1;
        int count = 0;
        int adjusted = start + getLeftInset();
        int row = index;

        if (x > adjusted)
        {
            HtmlNode node = run.getParent();

            // An image counts as one position: the origin, or origin + 1 once the click passes the
            // image's half width, rounded to nearest.
            if (node.isImage())
            {
                offset = run.getOrigin();
                int half = (int) (run.getEmptyWidth()/2.0 + 0.5);

                if (x > adjusted + half) offset++;		      
            }
            else
            {
                String text = run.getText();
                
                if (text.length() > 0)
                {
                    // Walk the characters until the x position falls
                    // before the middle of a character
                    FontMetrics metrics = run.getFont().getFontMetrics();
                    StringCharacterIterator iterator =
                        new StringCharacterIterator(text);
                    char ch = 0;
                    int charWidth = 0;
                    int half = 0;

                    for (ch = iterator.first();
                         ch != CharacterIterator.DONE; ch = iterator.next())
                    {
                        charWidth = metrics.charWidth(ch);
                        half = (int) (charWidth/2.0 + 0.5);
                        count++;

                        // The click falls before this character's midpoint, so the caret goes in
                        // front of it. Example: 8 px characters from edge 0 and a click at 10: the
                        // first midpoint (4) is not past 10 and adjusted becomes 8; the second
                        // midpoint (12) is, so count is 2 and the offset is origin + 1.
                        if (half + adjusted > x)
                        {
                            offset = run.getOrigin() + count - 1;
                            // When the caret lands before the first character of a run that is not
                            // the first, the row moves to the previous segment while the offset
                            // stays at this run's origin.
                            if (count == 1 && index > 0) row--;
                            break;
                        }
                        else
                        {
                            adjusted += charWidth;
                        }
                    }
                }

                // No midpoint lay past the click, so the caret goes after the last character
                // walked.
                if (offset == -1) offset = run.getOrigin() + count;
            }
        }
        else
        {
            offset = run.getOrigin();
        }

        adjusted += alignOffset;

        return new TextPosition(this, row, offset, adjusted, y);
    }

    /**
     * Inset between a run's left edge and its first character for click mapping; 0 in this class.
     */
    protected int getLeftInset()
    {
        return 0;
    }

    // Get the width from a given offset in a segment to the end of the line
    public int getXOfPosition(int row, int offset)
    {
        TextRun run = (TextRun) segments.elementAt(row);

        int x = run.getWidthAfter(offset);

        if (row + 1 < segments.size())
        {
            for (int i = row + 1; i < segments.size(); i++)
            {
                run = (TextRun) segments.elementAt(i);
                x += run.getEmptyWidth();
            }
        }

        return x;
    }

    // Get the span count up to a given segment index and offset
    public int getXOfSegment(int index, int offset)
    {
        int x = 0;
        TextRun run = null;

        for (int i = 0; i < index; i++)
        {
            run = (TextRun) segments.elementAt(i);
            x += run.getSpan();
        }

        if (index >= 0)
        {
            run = (TextRun) segments.elementAt(index);
            x += offset - run.getOrigin();
        }

        return x;
    }

    // Get total pixel height of this line and all lines reached through getNext
    public int getTotalHeight()
    {
        int total = 0;

        TextLine prev = this;

        while (prev != null)
        {
            int height = prev.getHeight();
            total += height;
            prev = prev.getNext();
        }

        return total;
    }

    // Get the bounds of a caret
    public Rectangle getCaretBounds(int viewWidth, int y, TextPosition pos)
    {
        int start = 0;
        Rectangle rectangle = null;
        int row = pos.getRow();

        if (row >= 0)
        {
            TextRun run = (TextRun) segments.elementAt(row);
            int h = run.getHeight();
            start = pos.getStart();
            int x = start + viewWidth;
            rectangle = new Rectangle(x, y - h, 1, h);
        }

        return rectangle;
    }

    // Get bounds of a highlighting rectangle located in a given view
    public Rectangle getBounds(int viewWidth, int y, TextPosition pos)
    {
        return getSegmentBounds(viewWidth, y, pos);
    }

    /**
     * Same placement as the caret, but as wide as getUnderscoreWidth reports for the position's
     * offset.
     */
    public Rectangle getSegmentBounds(int viewWidth, int y, TextPosition pos)
    {
        int start = 0;
        Rectangle rectangle = null;

        int row = pos.getRow();
        if (row >= 0)
        {
            TextRun run = (TextRun) segments.elementAt(row);
            int w = run.getUnderscoreWidth(pos.getOffset());
            int h = run.getHeight();
            start = pos.getStart();
            int x = start + viewWidth;
            rectangle = new Rectangle(x, y - h, w, h);
        }

        return rectangle;
    }

    /**
     * A 2 px tall strip whose bottom is at y, with the same x and width rules as getSegmentBounds.
     */
    public Rectangle getUnderlineBounds(int viewWidth, int y, TextPosition pos)
    {
        int start = 0;
        Rectangle rectangle = null;

        int row = pos.getRow();
        if (row >= 0)
        {
            TextRun run = (TextRun) segments.elementAt(row);
            int h = 2;
            int w = run.getUnderscoreWidth(pos.getOffset());
            start = pos.getStart();
            int x = start + viewWidth;
            rectangle = new Rectangle(x, y - h, w, h);
        }

        return rectangle;
    }

    // Get horizontal alignment and set offset
    public void setAlignment(int availableWidth)
    {      
        int alignment = getAlignment();
      
        switch (alignment)
        {
            case 1: // center
                int lineWidth = getWidth();
                alignOffset =(int) ((availableWidth/2) - lineWidth/2 + 0.5);
                break;
            case 2: // right
                alignOffset = availableWidth - getWidth();
                break;
            default:
                alignOffset = 0;
                break;
        }
    }

    /**
     * The whole line takes its alignment from the first run's style; it is 0 (left) for an empty
     * line or a null style.
     */
    protected int getAlignment()
    {
        int alignment = 0;

        if (segments.size() > 0)
        {
            HtmlStyle font = ((TextRun) segments.
                elementAt(0)).getFont();

            if (font != null)
                alignment = font.getAlignment();
        }
      
        return alignment;
    }

    protected int getAlignOffset()
    {
        return alignOffset;
    }

    // Paint this line
    public void paint(Graphics graphics, TextEditorController controller, int viewWidth,
        int startX, int y, boolean highlight)
    {
        int size = segments.size();
        HtmlNode node = null;
        TextRun run = null;
        HtmlStyle font = null;
        int x = startX + alignOffset;

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            node = run.getParent();

            if (node.isImage())
            {
                node.paint(graphics, x, y - run.getHeight());
            }
            else
            {
                int baseY = y - run.getDescent();
                int textWidth = run.getEmptyWidth();
                font = run.getFont();
          
                // The run's font is set before drawing so its text uses that style.
                graphics.setFont(font.createFont());
                if (highlight)
                {
                    int h = run.getHeight();
                    // Works out to y - h: the highlight box covers the run height, ending at the
                    // line's bottom y.
                    int highY = baseY - h + run.getDescent();
                    // The box is filled in the colour the controller chooses for the style colour;
                    // setGraphicsBackground then picks the text colour according to highlight, so
                    // the text stays readable on the box.
                    controller.setGraphicsForeground(graphics, font.getColor());
                    graphics.fillRect(x, highY, textWidth, h);
                }

                controller.setGraphicsBackground(graphics, font.getColor(), highlight);  
                // Breakable runs are underlined even when their style is not.
                boolean underline = font.isUnderline() | run.isBreakable();

                // Paint a TextRun of characters
                String text = run.getText();
                if (text != null) graphics.drawString(text, x, baseY);

                // Paint underline if necessary
                if (underline)
                    graphics.drawLine(x, baseY + 1, x + textWidth, baseY + 1);

                // Paint highlight if necessary
                if (font.isHighlight())
                {
                    int lineWidth = run.getEmptyWidth();
                    // The highlight bar sits near the top of the glyphs: baseline minus ascent
                    // plus leading.
                    int lineY = baseY - run.getAscent() + run.getLeading();
                    graphics.drawLine(x, lineY, x + lineWidth, lineY);
                }

                // Paint strikethrough if necessary
                if (font.isStrikeThrough())
                {
                    int lineWidth = run.getEmptyWidth();
                    // Strikethrough thickness grows with run height, rounded to nearest. Height 30
                    // gives ratio 1 and a single line; height 52 gives ratio 2, a 2 px filled band
                    // moved up by 1 so it is centred on lineY.
                    int lineY = y - 2*run.getDescent();
                    int ratio = (int) (run.getHeight()/26.0f + 0.5f);

                    if (ratio < 2)
                    {
                        graphics.drawLine(x, lineY, x + lineWidth, lineY);
                    }
                    else
                    {
                        lineY -= ratio/2;
                        graphics.fillRect(x, lineY, lineWidth, ratio);
                    }
                }
            }

            x += run.getEmptyWidth();
        }
    }

    // Paint this line, including any cursor
    public void paintWithCaret(Graphics graphics, TextEditorController controller,
        int viewWidth, int startX, int y, boolean highlight, TextPosition caretPos)
    {
        int size = segments.size();
        int x = startX + alignOffset;
        TextRun run = null;
        HtmlNode node = null;
        int baseY = 0;
        String text = null;
        HtmlStyle font = null;
        Color color = null;
        boolean underline = false;
        int caretRow = caretPos.getRow();

      for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            node = run.getParent();

            // Paint an image segment
            if (node.isImage())
            {
                node.paint(graphics, x, y - run.getHeight());
            }
            else
            {
                baseY = y - run.getDescent();
                text = run.getText();
                font = run.getFont();
                underline = font.isUnderline();
                graphics.setFont(font.createFont());

                if (caretRow == i)
                {
                    highlight = paintSelectionPart(graphics, x, baseY,
                        caretPos.getOffset(), highlight, controller, run);
                }
                else
                {
                    color = font.getColor();

                    if (highlight)
                    {
                        // The metrics come from the font just set, so the descent matches this
                        // run.
                        FontMetrics metrics = graphics.getFontMetrics();
                        int highX = x;
                        int h = run.getHeight();
                        int highY = baseY - h + metrics.getDescent();
                        controller.setGraphicsForeground(graphics, color);
                        graphics.fillRect(highX, highY, run.getEmptyWidth(), h);
                    }

                    controller.setGraphicsBackground(graphics, color, highlight);
                    graphics.drawString(text, x, baseY);

                    // Paint underline if necessary
                    if (underline)
                        graphics.drawLine(x, baseY + 1, x + run.getEmptyWidth(), baseY + 1);

                    // Paint highlight if necessary
                    if (font.isHighlight())
                    {
                        int lineWidth = run.getEmptyWidth();
                        int lineY = baseY - run.getAscent() + run.getLeading();
                        graphics.drawLine(x, lineY, x + lineWidth, lineY);
                    }

                    // Paint strikethrough if necessary
                    if (font.isStrikeThrough())
                    {
                        int lineWidth = run.getEmptyWidth();
                        int lineY = y - 2*run.getDescent();
                        int ratio = (int) (run.getHeight()/26.0f + 0.5f);

                        if (ratio < 2)
                        {
                            graphics.drawLine(x, lineY, x + lineWidth, lineY);
                        }
                        else
                        {
                            lineY -= ratio/2;
                            graphics.fillRect(x, lineY, lineWidth, ratio);
                        }
                    }
                }
            }

            x += run.getEmptyWidth();
        }
    }

    // Paint text between two given positions so it is highlighted
    public void paintSelection(Graphics graphics, TextEditorController controller,
        int viewWidth, int startX, int y, TextPosition posOne, TextPosition posTwo)
    {
        int rowOne = posOne.getRow();
        int rowTwo = posTwo.getRow();
        int offOne = posOne.getOffset();
        int offTwo = posTwo.getOffset();

        // With an empty selection the line is painted plainly with no highlight.
        if (rowOne == rowTwo && offOne == offTwo)
        {
            paint(graphics, controller, viewWidth, startX, y, false);
            return;
        }

        int size;
        TextRun run;
        int x = startX + alignOffset;
        int row;
        int offset;

        // Swaps the two positions so that rowOne/offOne is always the earlier one.
        if (rowTwo < rowOne || (rowOne == rowTwo && offTwo < offOne))
        {
            row = rowOne;
            rowOne = rowTwo;
            rowTwo = row;

            offset = offOne;
            offOne = offTwo;
            offTwo = offset;
        }

        HtmlStyle font = null;
        Color color = null;
        size = segments.size();
        HtmlNode node = null;
        String text = null;
        int baseY = 0;
        boolean highlight = false;
        boolean underline = false;

        for (int i = 0; i < size; i++)
        {
            run = (TextRun) segments.elementAt(i);
            node = run.getParent();

            if (node.isImage())
            {
                node.paint(graphics, x, y - run.getHeight());
            }
            else
            {
                baseY = y - run.getDescent();
                text = run.getText();
                font = run.getFont();
                graphics.setFont(font.createFont());
                controller.setGraphicsBackground(graphics, font.getColor(), highlight);
                underline = font.isUnderline() | run.isBreakable();

                // A selection inside one segment is drawn in one call and does not change the
                // highlight flag for the segments around it.
                if (i == rowOne && i == rowTwo)
                {
                    paintSelectionInOne(graphics, x, baseY, offOne, offTwo, controller, run);
                }
                else if (i == rowOne)
                {
                    // Example with rows 1 and 3: segment 0 is plain; segment 1 is plain up to
                    // offOne and highlighted after it, returning true; segment 2 is fully
                    // highlighted.
                    highlight =
                        paintSelectionPart(graphics, x, baseY, offOne, highlight, controller, run);
                }
                else if (rowTwo == i)
                {
                    // Here highlight is already true, so the part before offTwo is highlighted and
                    // the rest is plain, and the returned false keeps later segments plain.
                    highlight =
                        paintSelectionPart(graphics, x, baseY, offTwo, highlight, controller, run);
                }
                else
                {
                    color = font.getColor();

                    if (highlight)
                    {
                        FontMetrics metrics = graphics.getFontMetrics();
                        int highX = x;
                        int h = run.getHeight();
                        int highY = baseY - h + metrics.getDescent();
                        controller.setGraphicsForeground(graphics, color);
                        graphics.fillRect(highX, highY, run.getEmptyWidth(), h);
                    }

                    controller.setGraphicsBackground(graphics, color, highlight);
                    graphics.drawString(text, x, baseY);

                    // Paint underline if necessary
                    if (underline)
                        graphics.drawLine(x, baseY + 1, x + run.getEmptyWidth(), baseY + 1);

                    // Paint highlight if necessary
                    if (font.isHighlight())
                    {
                        int lineWidth = run.getEmptyWidth();
                        int lineY = baseY - run.getAscent() + run.getLeading();
                        graphics.drawLine(x, lineY, x + lineWidth, lineY);
                    }

                    // Paint strikethrough if necessary
                    if (font.isStrikeThrough())
                    {
                        int lineWidth = run.getEmptyWidth();
                        int lineY = y - 2*run.getDescent();
                        int ratio = (int) (run.getHeight()/26.0f + 0.5f);

                        if (ratio < 2)
                        {
                            graphics.drawLine(x, lineY, x + lineWidth, lineY);
                        }
                        else
                        {
                            lineY -= ratio/2;
                            graphics.fillRect(x, lineY, lineWidth, ratio);
                        }
                    }
                }
            }

            x += run.getEmptyWidth();
        }
    }

    // Paint highlighting within one segment
    protected void paintSelectionInOne(
        Graphics graphics, int x, int y, int offTwo, int offThree,
        TextEditorController controller, TextRun run)
    {
        String text = null;
        FontMetrics metrics = graphics.getFontMetrics();
        HtmlStyle font = run.getFont();
        int origin = run.getOrigin();
        int offset = offTwo - origin;
        int count = offThree - origin;
        text = run.getText();
        // Example: text "hello" at origin 10 with offsets 11 and 13 gives part "h" and highText
        // "el".
        String part = text.substring(0, offset);
        String highText = text.substring(offset, count);
        int partWidth = metrics.stringWidth(part);
        int highWidth = metrics.stringWidth(highText);
        int textWidth = metrics.stringWidth(text);
        boolean underline = font.isUnderline() | run.isBreakable();

        // Paint normal text
        Color color = font.getColor();
        controller.setGraphicsBackground(graphics, color, false);
        graphics.drawString(text, x, y);

        // Paint underline if necessary
        if (underline)
            graphics.drawLine(x, y + 1, x + textWidth, y + 1);

        // Paint highlight if necessary
        if (font.isHighlight())
        {
            int lineY = y - run.getAscent() + run.getLeading();
            graphics.drawLine(x, lineY, x + textWidth, lineY);
        }

        // Paint strikethrough if necessary
        if (font.isStrikeThrough())
        {
            // Since y is already the baseline here, this line is one descent above it, which is
            // the same height paint reaches with y - 2 * descent from the line bottom.
            int lineY = y - run.getDescent();
            int ratio = (int) (run.getHeight()/26.0f + 0.5f);

            if (ratio < 2)
            {
                graphics.drawLine(x, lineY, x + textWidth, lineY);
            }
            else
            {
                lineY -= ratio/2;
                graphics.fillRect(x, lineY, textWidth, ratio);
            }
        }

        // Paint rectangle
        int h = run.getHeight();
        // The box starts after the unselected prefix, measured with the current font metrics.
        x = x + partWidth;
        int rectY = y - h + metrics.getDescent();
        controller.setGraphicsForeground(graphics, font.getColor());
        graphics.fillRect(x, rectY, highWidth, h);

        // Paint highlight text
        color = font.getColor();
        controller.setGraphicsBackground(graphics, color, true);
        graphics.drawString(highText, x, y);

        // Paint underline if necessary
        if (underline)
            graphics.drawLine(x, y + 1, x + highWidth, y + 1);

        // Paint highlight if necessary
        if (font.isHighlight())
        {
            int lineY = y - run.getAscent() + run.getLeading();
            graphics.drawLine(x, lineY, x + highWidth, lineY);
        }

        // Paint strikethrough if necessary
        if (font.isStrikeThrough())
        {
            int lineY = y - run.getDescent();
            int ratio = (int) (run.getHeight()/26.0f + 0.5f);

            if (ratio < 2)
            {
                graphics.drawLine(x, lineY, x + highWidth, lineY);
            }
            else
            {
                lineY -= ratio/2;
                graphics.fillRect(x, lineY, highWidth, ratio);
            }
        }
    }

    // Paint a TextRun split at a given offset; the second part gets the
    // opposite highlighting, which is returned
    protected boolean paintSelectionPart(
        Graphics graphics, int x, int y, int offset, boolean highlight,
        TextEditorController controller, TextRun run)
    {
        FontMetrics metrics = graphics.getFontMetrics();
        HtmlStyle font = run.getFont();
        String text = run.getText();
        boolean underline = font.isUnderline() | run.isBreakable();
        int offOne = 0;
        int offTwo = 0;
        offTwo = offset - run.getOrigin();
        String part = text.substring(offOne, offTwo);
        int width = metrics.stringWidth(part);
        String rest = text.substring(offTwo);
        int restWidth = metrics.stringWidth(rest);
        int startX = x;
        int h = run.getHeight();
        // Top of the highlight box: the baseline minus the run height plus the font descent.
        int startY = y - h + metrics.getDescent();

        // Paint first part of text
        if (highlight)
        {
            controller.setGraphicsForeground(graphics, font.getColor());
            graphics.fillRect(startX, startY, width, h);
        }

        controller.setGraphicsBackground(graphics, font.getColor(), highlight);
        graphics.drawString(part, startX, y);

        // Paint underline if necessary
        if (underline)
            graphics.drawLine(startX, y + 1, startX + width, y + 1);

        // Paint highlight if necessary
        if (font.isHighlight())
        {
            int lineY = y - run.getAscent() + run.getLeading();
            graphics.drawLine(startX, lineY, startX + width, lineY);
        }

        // Paint strikethrough if necessary
        if (font.isStrikeThrough())
        {
            int lineY = y - run.getDescent();
            int ratio = (int) (run.getHeight()/26.0f + 0.5f);

            if (ratio < 2)
            {
                graphics.drawLine(startX, lineY, startX + width, lineY);
            }
            else
            {
                lineY -= ratio/2;
                graphics.fillRect(startX, lineY, width, ratio);
            }
        }

        // The rest starts where the measured first part ends, so the two pieces join without a
        // gap.
        startX += width;
        boolean restHighlight = !highlight;

        // Paint rectangle for remaining section if applicable
        if (restHighlight)
        {
            controller.setGraphicsForeground(graphics, font.getColor());
            graphics.fillRect(startX, startY, restWidth, h);
        }

        controller.setGraphicsBackground(graphics, font.getColor(), restHighlight);  
        graphics.drawString(rest, startX, y);

        // Paint underline if necessary
        if (underline)
            graphics.drawLine(startX, y + 1, startX + restWidth, y + 1);

        // Paint highlight if necessary
        if (font.isHighlight())
        {
            int lineY = y - run.getAscent() + run.getLeading();
            graphics.drawLine(startX, lineY, startX + restWidth, lineY);
        }

        // Paint strikethrough if necessary
        if (font.isStrikeThrough())
        {
            int lineY = y - run.getDescent();
            int ratio = (int) (run.getHeight()/26.0f + 0.5f);

            if (ratio < 2)
            {
                graphics.drawLine(startX, lineY, startX + restWidth, lineY);
            }
            else
            {
                lineY -= ratio/2;
                graphics.fillRect(startX, lineY, restWidth, ratio);
            }
        }

        return restHighlight;
    }

    // Paint line starting at a given index and offset
    public void paintFromIndex(Graphics graphics, int bottomY, int row, int offset)
    {
        int size = segments.size();

        for (int i = row; i < size; i++)
        {
            if (i == row)
            {
                paintSegmentPart(graphics, bottomY, true, i, offset);
            }
            else
            {
                paintSegment(graphics, bottomY, i);
            }
        }
    }

    // Paint a line up to a given index and offset
    public void paintUpToIndex(Graphics graphics, int y, int row, int offTwo)
    {
        for (int i = 0; i < row; i++)
        {
            paintSegment(graphics, y, i);
        }

        paintSegmentPart(graphics, y, false, row, offTwo);
    }

    // Paint entire TextLine
    public void paintAll(Graphics graphics, int y)
    {
        int size = segments.size();

        for (int i = 0; i < size; i++)
            paintSegment(graphics, y, i);
    }

    // Paint a line within two given indexes and offsets
    public void paintRange(
        Graphics graphics, int startX, int y, int rowOne, int offOne, int rowTwo, int offTwo)
    {
        if (rowOne != rowTwo)
        {
            paintSegmentPart(graphics, y, true, rowOne, offOne);

            if (rowOne + 1 < rowTwo)
            {
                for (int i = rowOne + 1; i < rowTwo; i++)
                    paintSegment(graphics, y, i);
            }

            paintSegmentPart(graphics, y, false, rowTwo, offTwo);
        }
        else
        {
            paintSegmentRange(graphics, startX, y, rowOne, offOne, offTwo);
        }
    }

    // Paint part of a TextLine beginning at the given index and offset
    protected void paintSegmentPart(
        Graphics graphics, int y, boolean startFromZero, int index, int offset)
    {
        TextRun run = (TextRun) segments.elementAt(index);
        int startX = 0;
        int width = run.getWidthBefore(offset);

        if (startFromZero)
        {
            startX = width;
            width = getXOfPosition(index, offset);
        }

        drawLines(graphics, startX, y, startX + width);
    }

    // Paint range of characters containing highlight from one given offset to another
    protected void paintSegmentRange(
        Graphics graphics, int startX, int y, int index, int offOne, int offTwo)
    {
        TextRun run = (TextRun) segments.elementAt(index);
        int origin = run.getOrigin();
        String text = run.getText();
        String part = text.substring(offOne - origin, offTwo - origin);
        int width = run.measureWidth(part);
        drawLines(graphics, startX, y, startX + width);
    }

    /**
     * Underlines the run's full empty width, starting from x 0.
     */
    protected void paintSegment(Graphics graphics, int y, int index)
    {
        TextRun run = (TextRun) segments.elementAt(index);
        int startX = 0;
        drawLines(graphics, startX, y, startX + run.getEmptyWidth());
    }

    // Paint a dotted underline
    protected void drawLines(Graphics graphics, int startX, int y, int endX)
    {
        y = y - 1;

        while (startX < endX)
        {
            startX++;
            graphics.drawLine(startX, y, startX++, y);
        }
    }
}

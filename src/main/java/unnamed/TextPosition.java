/*
 * Caret location in a TextLine, given by row and character offset together with start and end
 * values; it resolves the row's view, converts the offset to a caret x, and copies the caret into
 * an ImeTextField.
 */
package unnamed;

public class TextPosition
{
    TextLine model;

    int row, offset, start, end;

    public TextPosition (TextLine model, int row, int offset,
                         int start, int end)
    {
        this.model = model;
        this.row = row;

        this.offset = offset;
        this.start = start;
        this.end = end;
    }

    public HtmlNode getCellData ()
    {
        HtmlNode out = null;
        if (model != null)
            out = model.getViewAt (row);
        return out;
    }

    public TextLine getTable ()
    {
        return this.model;
    }

    public int getRow ()
    {
        return this.row;
    }

    public int getOffset ()
    {
        return this.offset;
    }

    public int getStart ()
    {
        return this.start;
    }

    public int getEnd ()
    {
        return this.end;
    }

    public int getCaretX ()
    {
        TextRun seg = this.getTable ().getSegment (this.getRow ());
        // The offset is made run-relative by subtracting the run's origin, then shifted by the
        // run's start; e.g. offset 12, origin 10 and start 40 give 42.
        int relative = this.getOffset () - seg.getOrigin ();
        return (seg.getStart () + relative);
    }

    public void applyCaretTo (ImeTextField ime)
    {
        // Silently ignore the case when we're positioning the ime on a blank line.
        TextRun run = this.model.getSegment (this.row);
        // On a non-empty run the field gets the run's text before the offset and a collapsed
        // selection at the run-relative offset.
        if (!run.isEmpty ())
        {
            String text = run.getTextBefore (this.offset);
            int origin = this.offset - run.getOrigin ();

            ime.setText (text);
            ime.setSelectionStart (origin);
            ime.setSelectionEnd (origin);
        }
    }
}

package unnamed;

import com.obnonor.client.tags.AttributeValueConverter;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * HtmlNode represents one element (text, link, line break, rule or paragraph
 * tag) of styled HTML text.  HtmlNode is a node of a double-linked list.
 */
public class HtmlNode {

    /**
     * HtmlNode is a node of a linked list and contains a threaded reference to 
     * the previous node and to the next node.  If there is no previous or 
     * next node, then these references are null.
     *
     * <br><br><b>Instance Variables:</b>
     * <br>previous: The previous node.
     * <br>next: The next node.
     */
    HtmlNode previous = null;
    HtmlNode next = null;

    /**
     * The text of this node.
     */
    String text;

    /**
     * Whether this node is a line break (&lt;br&gt;), horizontal rule
     * (&lt;hr&gt;), paragraph start (&lt;p&gt;), paragraph end (&lt;\p&gt;),
     * empty paragraph (&lt;p/&gt;), image (&lt;img&gt;), text, or link
     * (&lt;link&gt;).
     */
    int type; // TEXTTAG, LINESPACE, HORIZRULE, PARBEGIN, PAREND, ...

    /**
     * Supported HTML text tags.
     */
    final static int  PARBEGIN  = 0x0002; // 2
    final static int  PAREND    = 0x0003; // 3
    final static int  LINESPACE = 0x0004; // 4 (<br> tag)
    final static int  HORIZRULE = 0x0005; // 5
    final static int  LINK      = 0x0006; // 6
    final static int  IMAGE     = 0x0007; // 7 (<img> tag)
    final static int  PS_CLOSED = 0x0008; // 8 (<p/> tag)
    final static int  TEXTTAG   = 0x0001; // 1

    /**
     * Table of attributes and associated values.  
     */
    Hashtable attributes;

    /**
     * Command to be executed by this node, and the tooltip that appears when 
     * the mouse cursor is over this node.
     *
     */
    String command;
    String tooltip;

    /**
     * Context (font style) of this node.
     */
    HtmlStyle context;

   /**
    * HtmlNode default constructor.
    */
    public HtmlNode() {

        text = null;
        command = null;
        tooltip = null;
        context = null;
        type = 0;
    }

   /**
    * HtmlNode constructor.
    *
    * @param  text_in String containing the text to be contained by this node.
    */
    public HtmlNode(String text_in) {

        this();

        text = text_in;
    }

   /**
    * HtmlNode constructor.
    *
    * @param  attributes_in Hashtable of attributes.
    *
    * @param  context_in Context of this node.
    *
    * @param  text_in Text to be contained by this node.
    */
    public HtmlNode(Hashtable attributes_in, HtmlStyle context_in, String text_in) {

        // context_in and attributes_in must not be null: the style is cloned and the table is read
        // by detectType. The attributes are copied with nested tables, so later changes to the
        // caller's objects do not reach this node.
        this(text_in);

        // Set the context.
        context = (HtmlStyle)context_in.clone();

        // Set attributes, if they exist.
        attributes = copyHashtable(attributes_in);

        // Determine type of node.
        type = detectType(attributes_in);
    }

    /**
     * The first key found wins, in the order br, p, p/, \p, img, hr, link. A table with none of
     * them gives a text node.
     */
    protected int detectType(Hashtable att_in) {

        int t = TEXTTAG; // 1

        // Check which type.
        if (att_in.get("br") != null) // linebreak
            t = LINESPACE; // 4;

        else if (att_in.get("p") != null) // open space
            t = PARBEGIN; // 2;

        else if (att_in.get("p/") != null) // closed space
            t = PS_CLOSED; // 8;

        else if (att_in.get("\\p") != null) // close space
            t = PAREND; // 3;

        else if (att_in.get("img") != null) // image
            t = IMAGE; // 7;

        else if (att_in.get("hr") != null) // rule
            t = HORIZRULE; // 5;

        else if (att_in.get("link") != null) // link
            t = LINK; // 6;

        return t;
    }

   /**
    * HtmlNode.clear() cleans up prior to garbage collection of this node's 
    * system resources.
    */
    public void clear() {

        text = null;
        context = null;
        if (attributes != null) {
            attributes.clear();
            attributes = null;
        }
        previous = null;
        next = null;
    }

   /**
    * HtmlNode.setNext(node_in) sets the next node to be the node referenced 
    * by node_in.
    *
    * @param  node_in Next node.
    */
    public void setNext(HtmlNode node_in) {

        next = node_in;
    }

   /**
    * HtmlNode.getNext() gets the next node.
    */
    public HtmlNode getNext() {

        return next;
    }

   /**
    * HtmlNode.setPrevious(node_in) sets the previous node to be the node referenced 
    * by node_in.
    *
    * @param  node_in Previous node.
    */
    public void setPrevious(HtmlNode node_in) {

        previous = node_in;
    }

   /**
    * HtmlNode.getPrevious() gets the previous node.
    */
    public HtmlNode getPrevious() {

        return previous;
    }

    public void setText(String text_in) {

        text = text_in;
    }

    public String getText() {

	// Returns the stored text as is, never the repeated separator.
	return resolveText(false);
    }

    public String resolveText(boolean repeat) {

	String content = null;

	if (repeat)
	    content = repeatSeparator();
	else
	    content = text;
    
	return content;
    }

    public boolean isImage() {
	return (type == IMAGE);
    }

    public boolean isLink() {
	return (type == LINK);
    }

    public String getMarkup(boolean markup) {

	String t = null;

	if (markup) 
	    t = toHtml(text);
	else
	    t = getPlainText();

	return t;
    }

    public String getPlainText() {
	return text;
    }

    public String formatText(String content, boolean repeat) {

	String t = content;

	if (repeat) 
	    t = toHtml(content);

	return t;
    }

    public String toHtml(String content) {

	StringBuffer buff = new StringBuffer();
	String t = null;

	// content is used only for text and links; an image gives an empty string. The tag types read
	// their attribute value and append it directly after the tag name. Example: "p" mapped to "
	// class=a" gives "<p class=a>".
	switch (type) {
	case IMAGE:
	    break;
	case LINK:
	case TEXTTAG:

	    appendTagged(buff, content);

	    break;
	case PARBEGIN:
	    buff.append("<p");

	    // The other constructors leave attributes null, so the tag cases need a node built with an
	    // attribute table.
	    t = ((String)attributes.get("p"));
	    if (t != null)
		if (t.length() > 0)
		    buff.append(t);
	    buff.append(">");
	    break;
	case PS_CLOSED:
	    buff.append("<p");

	    t = ((String)attributes.get("p"));
	    if (t != null)
		if (t.length() > 0)
		    buff.append(t);
	    buff.append("/>");
	    break;
	case PAREND:
	    buff.append("</p>");
	    break;
	case LINESPACE:
	    buff.append("<br");

	    t = ((String)attributes.get("br"));
	    if (t != null)
		if (t.length() > 0)
		    buff.append(t);
	    buff.append("/>");
	    break;
	case HORIZRULE:
	    buff.append("<hr/>");
	    break;
	}

	return buff.toString();
    }

    protected void appendTagged(StringBuffer buff, String content) {

	Stack hist = new Stack();
	Enumeration keys2 = null;
	String tag = null;
	String t3 = null;
	Object more = null;

	// Build the attributes of HTML string for this tag

	keys2 = attributes.keys();
	if (keys2 != null) 
	    if (keys2.hasMoreElements()) {

		while (keys2.hasMoreElements()) {

		    tag = (String)keys2.nextElement();

		    hist.push(tag);

		    buff.append("<");
		    buff.append(tag);

		    more = attributes.get(tag);

		    if (more instanceof String) {

			t3 = (String)more;
			if (t3 != null) {
			  if (t3.length() > 0) {
			    if (!t3.equals(tag))
				buff.append(t3);
			  }
			}

		    } else if (more instanceof Hashtable) {

			Hashtable nestAt = (Hashtable)more;

			Enumeration keys3 = nestAt.keys();
			if (keys3 != null) 
			    if (keys3.hasMoreElements()) {

				String nestTag = null;
				String nestVal = null;

				// For each attribute/value pair
				while (keys3.hasMoreElements()) {
				
				    nestTag = (String)keys3.nextElement();
				    nestVal = ((String)nestAt.get(nestTag));
				
				    if (nestVal != null)
					if (nestVal.length() > 0) {
				
					    buff.append(" ");
					    buff.append(nestTag);
					    buff.append(" = \"");
					    buff.append(nestVal);
					    buff.append("\"");
					}
				
				}
			    }
		    }

		    buff.append(">");
		}
	    }

	// Turn the newlines into line break tags.
	int pos = content.indexOf('\n');
	while(pos != -1) {
	    buff.append(content.substring(0, pos));
	    buff.append("<br/>");
	    if (pos < content.length()) {
		content = content.substring(pos + 1);
		pos = content.indexOf('\n');
	    } else
		pos = -1;
	}

	buff.append(content);

	tag = null;

	// Close the tags in reverse order
	int num = hist.size();
	for (int i = 0; i < num; i++) {
	    tag = (String)hist.pop();
	    if (tag != null) {
		buff.append("</");
		buff.append(tag);
		buff.append(">");
	    }
	}
    }

    // Replaces each character of the text with the style's target string,
    // if the style has one.
    protected String repeatSeparator() {

	// Example: text "abc" with target "*" gives "***". Empty text, or a style without a target,
	// returns the text unchanged. context must not be null.
	String content = text;
	String spec = context.getTarget();

	if (spec != null) {

	    int num = content.length();
	    StringBuffer chars = null;

	    if (num > 0) {
		chars = new StringBuffer();
		for (int i = 0; i < num; i++)
		    chars.append(spec);
		content = chars.toString();
		chars = null;
	    }
	}

	return content;
    }

    /**
     * Break, paragraph and rule tags are void; images are not.
     */
    public boolean isVoidTag()
    {
	boolean v = false;

	switch (type) {
	case LINESPACE:
	case PARBEGIN:
	case PAREND:
	case PS_CLOSED:
	case HORIZRULE:
	    v = true;
	    break;
	}

	return v;
    }

   /**
    * HtmlNode.setCommand(command_in, tooltip_in) sets the command that this
    * node executes and its tooltip.
    *
    * @param  command_in Command that this node executes.
    *
    * @param  tooltip_in Tooltip of this node.
    */
    public void setCommand(String command_in, String tooltip_in) {

        command = command_in;
	tooltip = tooltip_in;

	// A non-null command makes the node a link; a null command leaves the type as it was.
	if (command != null) {
	    type = LINK;
	}
    }

   /**
    * HtmlNode.getCommand() gets the command that this node executes.
    */
    public String getCommand() {

        return command;
    }

   /**
    * HtmlNode.getTooltip() gets the tooltip of this node.
    */
    public String getTooltip() {

        return tooltip;
    }

   /**
    * HtmlNode.insertAfter(node_in) inserts node_in after this node.
    *
    * @param  node_in Node to be inserted directly after this node.
    */
    public void insertAfter(HtmlNode node_in) {

        // node_in's own links are overwritten, not unlinked, so it must not still sit in another
        // list.
        HtmlNode node_next = null;

        // Point to the next node.
        node_next = getNext();

        // Fix the threading.
        if (node_next != null)
            node_next.setPrevious(node_in); 
        node_in.setNext(node_next); 

        node_in.setPrevious(this);
        setNext(node_in);
    }

   /**
    * HtmlNode.getContext() gets the font style of this node.
    */
    public HtmlStyle getContext() {

        return context;
    }

    protected Hashtable copyAttributes() {

	return copyHashtable(attributes);
    }

    protected Hashtable copyHashtable(Hashtable in) {

	Hashtable result = new Hashtable();

	if (in != null) {

	    Object o2 = null;
	    Object v2 = null;

	    // Copy the attributes, nested tables deeply
	    Enumeration e = in.keys();
	    while(e.hasMoreElements()) {
		o2 = e.nextElement();
		v2 = in.get(o2);
		if (v2 instanceof Hashtable) {
		    v2 = copyHashtable((Hashtable)v2);
		}
		result.put(o2, v2);
	    }
	}

	return result;
    }


    public boolean isText() 
    {
	boolean b = false;

	if ((type == TEXTTAG) || (type == LINK))
	    b = true;
	return b;
    }

    /**
     * Returns the line on which the next node continues. Images and unknown types add no run and
     * return currLine unchanged.
     */
    public TextLine layoutInto(int width, TextLine currLine, boolean wrap, boolean breakAtSpaces)
    {
	switch(type) {
	case TEXTTAG:
	case LINK:

	    currLine = layoutText(width, currLine, wrap, breakAtSpaces);

	    break;
	case PARBEGIN:
	case PS_CLOSED:

	    currLine = layoutParagraph(width, currLine);

	    break;
	case PAREND:

	    currLine = layoutParagraphEnd(width, currLine);

	    break;
	case LINESPACE:

	    currLine = layoutLineBreak(width, currLine);

	    break;
	case HORIZRULE:

	    currLine = layoutRule(width, currLine);

	    break;
	}

	return currLine;
    }

    public boolean isBreakOrLink() 
    {
	return ((type == HORIZRULE) || (type == LINK));
    }

    // Lays out a line break.
    // Returns the line that follows it.
    public TextLine layoutLineBreak(int width, TextLine currLine)
    {
	TextLine inside = null;

	int right_edge = 0;
	FontMetrics metrics = null;
	boolean inclusive = false;
	TextRun seg = null;

	// Offsets run on across lines. An empty line starts from the previous line's last offset, plus
	// one when that is above zero, so currLine.getPrev() must exist. The zero-length run marks the
	// break position on the otherwise empty line.
	if (currLine.getSegmentCount() == 0) {
	    // The line has no runs yet, so continue from the
	    // last offset of the linked line
	    right_edge = currLine.getPrev().getLastOffset();

	    // Add to containing line
	    if (right_edge > 0)
		right_edge += 1;

	    // Create looks for the run
	    metrics = context.getFontMetrics();

	    // End is the bound. For a line break, this is the last char
	    inclusive = true;

	    // Create the run
	    seg = new TextRun();
	    seg.setParent(this);
	    seg.setOrigin(right_edge);
	    seg.setExtent(right_edge);
	    seg.setStart(0);
	    seg.setEnd(0);
	    seg.setEmptyWidth(0);
	    seg.setMetrics(metrics);
	    seg.setInclusive(inclusive);
	    currLine.addSegment(seg);
	}

	// Create a new line
	inside = new TextLine();
	currLine.insertAfter(inside);

	return inside;
    }

    // Lays out a horizontal rule on a line of its own.
    // Returns the line that follows it.
    public TextLine layoutRule(int width, TextLine currLine)
    {
	int start = 0;
	int end = 0;
	int right_edge = 0;
	FontMetrics metrics = null;
	TextRun seg = null;
	TextLine inside = null;
	boolean inclusive = false;

	// A line that already has runs is ended first, so the rule sits alone on its line. Its run
	// claims the full width as empty width.
	if (currLine.getSegmentCount() > 0) {
	    right_edge = currLine.getLastOffset();
	    TextLine outside = new TextLine();
	    currLine.insertAfter(outside);
	    currLine = outside;
	} else
	    // The line has no runs yet, so continue from the
	    // last offset of the linked line
	    right_edge = currLine.getPrev().getLastOffset();

	// Add to containing line
	if (right_edge > 0)
	    right_edge += 1;

	// Create looks for the run
	metrics = context.getFontMetrics();

	// Left-most bound. For a line break, there is only one char
	start = 0;

	// End is the bound. For a line break, this is the last char
	end = 0;
	inclusive = true;

	// Create a new run
	seg = new TextRun();

	// Parent is the current node
	seg.setParent(this);

	// Place the run
	seg.setOrigin(right_edge);
	
	// Set editable bounds, char range, empty width, 
	// font metrics, and IsFinal.
	seg.setExtent(right_edge);
	seg.setStart(start);
	seg.setEnd(end);
	seg.setEmptyWidth(width);
	seg.setMetrics(metrics);
	seg.setInclusive(inclusive);

	// Add the run
	currLine.addSegment(seg);

	// Create a 'selected' line with the rest
	inside = new TextLine();
	currLine.insertAfter(inside);

	return inside;
    }

    // Lays out a paragraph start on a line of its own.
    // Returns the line that follows it.
    public TextLine layoutParagraph(int width, TextLine currLine)
    {
	int start = 0;
	int end = 0;
	int right_edge = 0;
	FontMetrics metrics = null;
	TextRun seg = null;
	TextLine inside = null;
	boolean inclusive = false;

	// As for a rule: the paragraph start gets a line of its own with a full-width run.
	if (currLine.getSegmentCount() > 0) {
	    right_edge = currLine.getLastOffset();
	    TextLine outside = new TextLine();
	    currLine.insertAfter(outside);
	    currLine = outside;
	} else
	    // The line has no runs yet, so continue from the
	    // last offset of the linked line
	    right_edge = currLine.getPrev().getLastOffset();

	// Add to containing line
	if (right_edge > 0)
	    right_edge += 1;

	// Create looks for the run
	metrics = context.getFontMetrics();

	// Left-most bound. For a line break, there is only one char
	start = 0;

	// End is the bound. For a line break, this is the last char
	end = 0;
	inclusive = true;

	// Create a new run
	seg = new TextRun();

	// Parent is the current node
	seg.setParent(this);

	// Place the run
	seg.setOrigin(right_edge);
	
	// Set editable bounds, char range, empty width, 
	// font metrics, and IsFinal.
	seg.setExtent(right_edge);
	seg.setStart(start);
	seg.setEnd(end);
	seg.setEmptyWidth(width);
	seg.setMetrics(metrics);
	seg.setInclusive(inclusive);

	// Add the run
	currLine.addSegment(seg);

	// Create the next, 'selected' line
	inside = new TextLine();
	currLine.insertAfter(inside);

	return inside;
    }

    // Lays out a paragraph end on a new line.
    // Returns the line that follows it.
    public TextLine layoutParagraphEnd(int width, TextLine currLine)
    {
	int start = 0;
	int end = 0;
	int right_edge = 0;
	FontMetrics metrics = null;
	TextRun seg = null;
	TextLine inside = null;
	boolean inclusive = false;

	// The end marker always goes on a new line, even when currLine is empty. It continues from
	// currLine's last offset.
	right_edge = currLine.getLastOffset();
		
	// Add to containing line
	if (right_edge > 0)
	    right_edge += 1;
	    
	// Create a new line, to be the outside one
	TextLine outside = new TextLine();
	currLine.insertAfter(outside);
	inside = outside;

	// Create looks for the run
	metrics = context.getFontMetrics();
	    
	// Left-most bound. For a line break, there is only one char
	start = 0;
	    
	// End is the bound. For a line break, this is the last char
	end = 0;
	inclusive = true;

	// Create a new run
	seg = new TextRun();
	
	// Parent is the current node
	seg.setParent(this);

	// Place the run
	seg.setOrigin(right_edge);
	
	// Set editable bounds, char range, empty width, 
	// font metrics, and IsFinal.
	seg.setExtent(right_edge);
	seg.setStart(start);
	seg.setEnd(end);
	seg.setEmptyWidth(width);
	seg.setMetrics(metrics);
	seg.setInclusive(inclusive);

	// Add the run
	outside.addSegment(seg);
	
	// Create the next, 'selected' line
	currLine = new TextLine();
	outside.insertAfter(currLine);
	inside = currLine;

	return inside;
    }

   /**
    * HtmlNode.layoutText(width, currLine, wrap, breakAtSpaces) lays out the
    * text of this node, starting on currLine, and returns the last line used.
    *
    * If wrap is set, text wider than width goes on to new lines; if
    * breakAtSpaces is set, lines are preferably broken at whitespace.
    */
    public TextLine layoutText(int width, TextLine currLine, boolean wrap, boolean breakAtSpaces) 
    {
	int start = 0;
	int end = 0;
	int right_edge = 0;
	int dls = 0;
	int charCount = 0;
	FontMetrics metrics = null;
	TextRun seg = null;
	TextLine inside = null;

	// leftM is the running pixel x on the line. It starts after the width the line's earlier runs
	// already use.
	int leftM = currLine.getWidth();

	String parsed = null;

	int segCount = currLine.getSegmentCount();

	// Determine current line's right edge
	if (segCount > 0)
	    // Add to containing line
	    right_edge = currLine.getLastOffset();
	else
	    right_edge = currLine.getPrev().getLastOffset();

	// Step past a preceding break, rule or paragraph tag
	if (getPrevious().isVoidTag())
	    right_edge++;

	// The repeated text is measured, so separator styles take the width of their target strings.
	parsed = repeatSeparator();

	// Font metrics of this node's style
	metrics = context.getFontMetrics();

	if ((parsed != null) && (parsed.length() > 0)) {

	    // Make a wrapper
	    StringCharacterIterator iterator = 
		new StringCharacterIterator(parsed);
		
	    boolean mayBreak = true;
	    int lastBreakCharCount = -1;
	    int lastBreakWidth = 0;
	    char Ch;

	    // Iterate over the text
	    for (Ch = iterator.first(); Ch != CharacterIterator.DONE; 
		 Ch = iterator.next()) {

		// Tally
		leftM += metrics.charWidth(Ch);
		charCount++;

		// Check for a break
		if (breakAtSpaces && Character.isWhitespace(Ch)) {
			
		    mayBreak = true;
		    lastBreakCharCount = charCount;
		    lastBreakWidth = leftM;
		} else
		    mayBreak = false;

		// Too long?
		if ((wrap && (leftM > width)) || (Ch == '\n')) {
		    
		    // Create a run
		    seg = new TextRun();

		    // Set the parent, metrics, X, and position
		    seg.setParent(this);
		    seg.setMetrics(metrics);
		    seg.setOrigin(right_edge);
		    seg.setStart(start);
		    
		    // Last character
		    if (Ch != '\n') {
			
			if (!mayBreak) {

			    if (lastBreakCharCount != -1) {
				
				// Break after the last whitespace
				end = lastBreakCharCount;
				// Example: start 0, right_edge 10, whitespace at index 4 gives lastBreakCharCount
				// 5. The run covers chars 0–4 with extent 15, and the next run starts at char 5,
				// offset 16. leftM keeps only the width after the break.
				dls = right_edge + (end - start);
				seg.setExtent(dls);
				seg.setEnd(end);
				seg.setEmptyWidth(lastBreakWidth
						  - currLine.getWidth());
				leftM -= lastBreakWidth;
				right_edge = dls + 1;
				start = lastBreakCharCount;
				
			    } else {
				
				// The node has no whitespace yet but the line holds earlier runs, so this node's
				// text so far moves to a fresh line. The run is discarded and leftM drops the
				// earlier runs' width. Resetting segCount makes this happen at most once per line.
				if ((segCount != 0) && breakAtSpaces) {
				    
				    // Move the word to a new line
				    right_edge++;
				    segCount = 0;
				    leftM -= currLine.getWidth();
				    
				    // and try again
				    inside = new TextLine();
				    currLine.insertAfter(inside);
				    currLine = inside;
				    continue;
				    
				} else {
				
				    // Hard break: the overflowing character moves to the next line. Example: start
				    // 0 and charCount 8 give end 7, and the next run starts at char 7 with leftM
				    // set to that character's width.
				    end = charCount - 1;
				    dls = right_edge + (end - start);
				    seg.setExtent(dls);
				    seg.setEnd(end);
				    seg.setEmptyWidth(leftM - metrics.charWidth(Ch) - currLine.getWidth());
				    
				    leftM = metrics.charWidth(Ch);
				    right_edge = dls + 1;
				    start = end;
				}
			    }
			} else {

			    // A break has been found.
			    end = charCount - 1;
			    dls = right_edge + (end - start);
			    seg.setExtent(dls);
			    seg.setEnd(end);
			    seg.setEmptyWidth(leftM - metrics.charWidth(Ch) - currLine.getWidth());
			    leftM = metrics.charWidth(Ch);
			    right_edge = dls + 1;
			    start = end;
			}
			
		    } else {

			// Newline: end the run here
			end = charCount - 1;
			dls = right_edge + (end - start);
			seg.setInclusive(true);
			seg.setExtent(dls);
			seg.setEnd(end);
			seg.setEmptyWidth(leftM - metrics.charWidth(Ch) - currLine.getWidth());
			leftM = 0;
			right_edge = dls + 1;
			start = charCount;
		    }

		    // Add the run
		    currLine.addSegment(seg);
		    
		    // Each break opens a new line and clears the break candidate.
		    lastBreakCharCount = -1;
		    lastBreakWidth = 0;
		    segCount = 0;

		    inside = new TextLine();
		    currLine.insertAfter(inside);
		    currLine = inside;
		}
	    } 
	}

	// Add the run with the remaining text
	if (start <= charCount) {
		// An empty remainder, from empty text or text ending in a newline, still gets a
		// zero-length run on the last line.
		end = charCount;
		dls = right_edge + (end - start);

		seg = new TextRun();
		seg.setParent(this);

		// Set the x, metrics, and position
		seg.setOrigin(right_edge);
		seg.setStart(start);
		seg.setExtent(dls);
		seg.setEnd(end);

		// Set the desired width (which is what is left)
		seg.setEmptyWidth(leftM - currLine.getWidth());
		
		seg.setMetrics(metrics);

		currLine.addSegment(seg);
	}

	return currLine;

    }

    public void paint(Graphics target, int x, int y) {

    }

   /**
    * HtmlNode.split(m_position_in) splits the text of this node, placing the
    * text from position m_position_in on into a new node that is placed
    * directly after this node.
    *
    * @param  m_position_in Position at which the text of this node should
    * be split.
    */
    public void split(int m_position_in) {

        HtmlNode node = null;

        String m_last = "";

        if (text != null) {

	    // m_position_in must lie between 0 and text.length(), or substring throws. Splitting at
	    // the end changes nothing; splitting at 0 leaves this node with empty text. The new node
	    // gets copied attributes and style and the same command and tooltip.
	    m_last = text.substring(m_position_in);

            if (m_last != null)
                if (m_last.length() > 0) {

		    // Get the first half of the string
		    text = text.substring(0, m_position_in);

		    // Clone the context
		    Hashtable at = copyAttributes();
		    HtmlStyle c = (HtmlStyle)context.clone();

		    // Create a new node
		    node = new HtmlNode(at, c, m_last);
		    node.setCommand(command, tooltip);

		    // Insert it after this one
		    insertAfter(node);
                }
        }
    }

    public void applyAttributes(String attributes_in, AttributeValueConverter avc_in) {

	// Work on a private copy of the style
	context = (HtmlStyle)context.clone();
	Hashtable at = context.parseStyleString(attributes_in, attributes, command, tooltip, avc_in);

	// A parsed table replaces command and tooltip. Without "onCommand" the command becomes null
	// but a link keeps its type.
	if (at != null) {
	    setCommand((String)at.get("onCommand"), (String)at.get("tooltip"));
	}
    }

}

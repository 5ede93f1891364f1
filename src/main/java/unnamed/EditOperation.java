/*
 * Records one undoable edit against a TextEditorController. The record holds selection bounds
 * start/end, a second range rangeStart/rangeEnd, text, key and an optional style. apply() and
 * undo() dispatch on the integer type to one of three pairs of helpers. Each helper changes the
 * document through positions from getPositionAt, restores anchor and caret, then calls
 * commitState. Types other than 0 to 6 and 8 do nothing and return false.
 */
package unnamed;

public class EditOperation {


	protected TextEditorController document;
	protected int               type;

	protected int start, end;
	protected int rangeStart, rangeEnd;
	protected String            text;
	protected String            key;
	protected CommandInfo    style;


	/**
	 * All positions start at -1, and text, key and style start at null, until the setters fill
	 * them.
	 */
	public EditOperation( TextEditorController d, int typevalue ) {

		document = d;
		type = typevalue;

		start = -1;
		end = -1;
		rangeStart = -1;
		rangeEnd = -1;
		text = null;
		key = null;
		style = null;
	}


	public int getType() {

		return type;
	}


	public void setType( int t ) {

		type = t;
	}


	/**
	 * Stores the bounds in ascending order, e.g. setRange(9, 4) leaves start 4 and end 9. setStart
	 * and setEnd below assign without this reordering.
	 */
	public void setRange( int i1, int i2 ) {

		start = i1;
		end = i2;
		if( start > end ) {

			int temp = start;
			start = end;
			end = temp;
		}
	}


	public void setRangeBounds( int i, int j ) {

		rangeStart = i;
		rangeEnd = j;
		if( rangeStart > rangeEnd ) {

			int temp = rangeStart;
			rangeStart = rangeEnd;
			rangeEnd = temp;
		}
	}


	public void setStart( int v ) {

		start = v;
	}


	public int getStart() {

		return start;
	}


	public void setEnd( int v ) {

		end = v;
	}


	public int getEnd() {

		return end;
	}


	public void setRangeStart( int i ) {

		rangeStart = i;
	}


	public void setRangeEnd( int i ) {

		rangeEnd = i;
	}


	public int getRangeEnd() {

		return rangeEnd;
	}


	public void setText( String s ) {

		text = s;
	}


	public void setKey( String s ) {

		key = s;
	}


	public String getKey() {

		return key;
	}


	public String getText() {

		return text;
	}


	/**
	 * Keeps the result of clone() rather than the caller's object itself.
	 */
	public void setStyle( CommandInfo h ) {

		style = (CommandInfo)h.clone();
	}


	public boolean apply() {

		boolean result = false;

		// Types 0, 3, 4 and 5 pair with undoRange, types 1, 2 and 6 with applyTextBlock, and type
		// 8 with undoKey.
		switch( type ) {
			case 0:
			case 3:
			case 4:
			case 5:
				result = applyInsertText();
				break;

			case 1:
			case 2:
			case 6:
				result = applyReplace();
				break;

			case 8:
				result = applyDeleteRange();
				break;
			default:
		}

		return result;
	}


	public boolean undo() {

		boolean result = false;

		switch( type ) {
			case 0:
			case 3:
			case 4:
			case 5:
				result = undoRange();
				break;

			case 1:
			case 2:
			case 6:
				result = applyTextBlock();
				break;

			case 8:
				result = undoKey();
				break;
			default:
		}

		return result;
	}

	// insert text at the range start and select from start to end
	protected boolean applyInsertText() {

		insertTextAt( rangeStart, text );
		document.setAnchor( start );
		document.setCaret( end );
		document.commitState();

		return true;
	}


	protected boolean undoRange() {

		// Runs mergeAcross over start..end, the same span applyInsertText selected, then puts the
		// anchor back at rangeStart, where that insert began.
		TextPosition p1 = document.getPositionAt( start );
		TextPosition p2 = document.getPositionAt( end );
		document.mergeAcross( p1, p2 );
		document.relayout();
		document.setAnchor( rangeStart );
		document.commitState();
		return true;
	}


	protected boolean applyReplace() {

		TextPosition p1 = document.getPositionAt( rangeStart );
		TextPosition p2 = document.getPositionAt( rangeEnd );
		document.mergeAcross( p1, p2 );

		// With no text nothing is inserted, so relayout is called here instead of inside
		// insertTextAt.
		if( text != null ) {

			insertTextAt( start, text );
		} else {

			document.relayout();
		}

		document.setAnchor( start );
		document.setCaret( end );
		document.commitState();
		return true;
	}


	protected boolean applyTextBlock() {

		if( text != null ) {

			TextPosition p1 = document.getPositionAt( start );
			TextPosition p2 = document.getPositionAt( end );
			document.mergeAcross( p1, p2 );
		}

		// The style is installed as pendingEdit before insertAt runs. It is a fresh clone, so the
		// recorded style object is never handed to the document.
		if( style != null ) {

			document.pendingEdit = (CommandInfo)style.clone();
		} 

		TextPosition p1 = document.getPositionAt( rangeStart );
		document.insertAt( p1, key );
		document.setAnchor( rangeEnd );
		document.commitState();

		return true;
	}


	protected void insertTextAt( int index, String text ) {

		TextPosition p = document.getPositionAt( index );
		HtmlParser parser = new HtmlParser( document );
		if( parser != null ) {

			// Splits the row's view node at the caret's x offset. adjacentNode is taken before
			// parsing, so it marks what followed the split point before any new nodes are added.
			HtmlNode tnode = p.getTable().getViewAt( p.getRow() );
			tnode.split( p.getCaretX() );
			HtmlNode adjacentNode = tnode.getNext();
			HtmlStyle hs = document.getDefaultStyle();

			boolean xhtmlModeered = false;
			// Well-formed parsing is tried only when isPrimaryEnabled is true. If that is off, or
			// isWellFormed returns false, the text goes through addText with the document's
			// multiline flag.
			if( document.isPrimaryEnabled() )
				xhtmlModeered = parser.isWellFormed( text, hs, tnode );
			if( !xhtmlModeered )
				parser.addText( text, hs, tnode, document.multiline );
			// Joins tnode and adjacentNode again once the content is added, then lays the document
			// out.
			document.mergeRange( tnode, adjacentNode );
			document.relayout();
		}
	}


	protected boolean applyDeleteRange() {

		TextPosition p1 = document.getPositionAt( start );
		TextPosition p2 = document.getPositionAt( end );
		document.mergeAcross( p1, p2 );

		if( text != null ) {

			// start and end may be unordered when set through setStart and setEnd, so the insert
			// goes at the smaller one, e.g. start 12 and end 5 inserts at 5.
			int i = start;
			if( start > end )
				i = end;
			insertTextAt( i, text );
		} else {

			document.relayout();
		}

		document.setAnchor( start );
		document.setCaret( end );
		document.commitState();

		return false;
	}


	protected boolean undoKey() {

		document.applyStyleToSelection( key );

		return false;
	}

}

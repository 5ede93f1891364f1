/*
 * Keeps the editable state of a rich label: the source text string, a doubly linked list of styled
 * HtmlNode segments parsed from it between the head and tail sentinels, and a list of TextLine
 * rows laid out from those nodes between lineHead and lineTail. The selection is a pair of
 * TextPosition objects, anchor and caret, that belong to the current lines, so layoutLines turns
 * them into integer indices before rebuilding the lines and resolves them again afterwards. Edits
 * change the node list through mergeAcross and insertAtFiltered, push an EditOperation into the
 * undo merger, relayout, and then call updateState, which fills pendingValues for the seven slots
 * of propertyNames and lets commitChanges fire the slots that differ from appliedValues to the
 * host. Input-method composition is tracked by markStart and markEnd, and an optional input mask
 * filters typed characters and reformats the text after edits. Most reads and writes of nodes,
 * lines and selection happen while holding one lock object.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.util.PlatformInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

/***********************************************************************
 * Description: This class supports the editing operations of a rich
 * label, but can also be used independently.
 ***********************************************************************/

public class TextEditorController
{
   /**
    * The label this controller edits and draws for; insets, bounds, fonts, colours, clipboard and
    * tooltip model are read from it, and property, text and command events are fired through it.
    */
   RichLabel host = null;
   /**
    * When false, Enter submits instead of inserting a newline, pasted text is cut at its first
    * line break, scrolling is horizontal instead of vertical, and an unset selection end defaults
    * to the 999999999 end marker instead of the start.
    */
   protected boolean multiline = true;
   /**
    * Copied into every default HtmlStyle built by getDefaultStyle; copyOrCut does nothing while it
    * is set.
    */
   boolean readOnly = false;
   /**
    * Passed into every default HtmlStyle, so it applies to text parsed or reset to the default
    * style.
    */
   String styleName = null;
   /**
    * Tri-state value read through AttributeConverter.toBooleanFromTriStateInt with a default of
    * false; resetPrimaryState puts back -1 and re-enables markup parsing.
    */
   private int primaryState = -1;
   /**
    * Read through toBooleanFromTriStateInt with isPrimaryEnabled as the default; the result is
    * handed to layoutInto for every node during layout and size measurement.
    */
   private int secondaryState = -1;
   /**
    * Only setWrapMode(0) turns it on; it is passed to every layoutInto call.
    */
   private boolean wrapEnabled = true;
   /**
    * Cleared by reparse when the text is not accepted as well formed, which keeps isPrimaryEnabled
    * false until resetPrimaryState runs.
    */
   private boolean stateEnabled = true;
   /**
    * Editing mode; together with forced it decides isInteractive, and replaceRange,
    * setComposedText and dispatchCommand test it directly.
    */
   private boolean editing;
   /**
    * Input-method field created by setEditing(true) only when PlatformInfo.isJvm11 is true, and
    * detached and set to null when editing ends; placeEditor and commitEditorText read it.
    */
   public ImeTextField editor = null;
   /**
    * Start of the composed input-method text; null while no composition is in progress.
    */
   private TextPosition markStart;
   /**
    * End of the composed text; equal to markStart while nothing is marked, so the many markStart
    * != markEnd checks mean composed text is present in the nodes.
    */
   private TextPosition markEnd;
   /**
    * Lets isInteractive report true while not editing, so typing, selection and state
    * notifications work without editing mode.
    */
   private boolean forced = false;
   /**
    * Horizontal alignment code stored into the default style; setTextAlign reports whether it
    * changed.
    */
   private int textAlign = 0;
   /**
    * computeVerticalOffset centres the lines for 1, bottom-aligns them for 2 and top-aligns them
    * for any other value.
    */
   private int verticalAlign = 0;
   /**
    * Makes the first autoComplete commit record edit type 7 and later commits type 6;
    * cancelComposition clears it again.
    */
   private boolean typing = false;
   /**
    * Set when setText throws away a composition; autoComplete ignores input while it is set, and
    * setComposedText or cancelComposition clear it.
    */
   private boolean composePending = false;
   /**
    * 1 upper-cases and 2 lower-cases typed and pasted characters; typed characters skip it when an
    * input mask is set, pasted text does not.
    */
   private int caseMode = 0;
   /**
    * Mask characters consulted by filterChar and formatMask; null means no mask is in force.
    */
   private char[] inputMask = null;
   /**
    * Set when setComposedText records deleting the old selection, so cancelComposition can undo
    * that deletion; cleared after a commit or cancel.
    */
   private boolean undoable = false;
   /**
    * The single monitor guarding nodes, lines and selection in the synchronized blocks of this
    * class.
    */
   private Object lock = new Object();

   /**
    * Focus flag; the position setters move the live anchor and caret only while it is true and
    * otherwise just store values for later.
    */
   public boolean focused = false;
   /**
    * Width from the latest paint call; placeEditor uses it to size the editor in multiline mode.
    */
   int fieldWidth;
   /**
    * Vertical shift computed by computeVerticalOffset; added to y in paint and in getTopInset for
    * hit-testing.
    */
   private int verticalOffset = 0;
   /**
    * Horizontal scroll of a single-line field, changed by scrollToCaret and subtracted from x both
    * when painting and when hit-testing.
    */
   private int horizontalOffset = 0;
   /**
    * x coordinate kept across vertical moves so the caret returns to its column after passing
    * shorter lines; 0 means no column is remembered.
    */
   int preferredColumn = 0;
   /**
    * Source string that reparse parses; refreshText overwrites it with the markup rebuilt from the
    * nodes.
    */
   private String text = "";
   /**
    * Counts edits; fireChangeIfModified fires a change event while savedRevision is behind it and
    * then catches savedRevision up.
    */
   private int revision = 0;
   /**
    * Revision at the last change event; setText resets both counters to 0, so replacing the text
    * from outside does not count as a user change.
    */
   private int savedRevision = 0;
   /**
    * Counts caret moves since the last updateState; when an edit then fails, a non-zero count
    * makes replaceSelection, deleteChar or autoComplete call cancelPending.
    */
   private int dispatchCount = 0;
   /**
    * The value 999999999 means no limit, for which clampToMaxLength returns the text unchanged.
    */
   int maxLength = 999999999;
   /**
    * Sentinel nodes; the styled nodes lie between them, every node loop stops at tail, and
    * head.getNext() == tail means no content.
    */
   HtmlNode head, tail;
   /**
    * Sentinel lines around the laid-out rows; loops stop at lineTail, and lineHead.getNext() ==
    * lineTail means there are no lines.
    */
   TextLine lineHead, lineTail;

   // Anchor refers to the starting point of
   // the selection.
   TextPosition anchor;

   // The caret to define the current insertion point
   TextPosition caret;

   /**
    * Caret visibility switched by toggleBlink; paintSelection draws the caret only while it is
    * set.
    */
   boolean blinkOn;
   /**
    * Chooses paintSelection over paintLines in paint, which is also what draws the caret.
    */
   boolean hasSelection;
   /**
    * Cached caret rectangle; setting it to null makes the next paintSelection compute it again and
    * restart blinking.
    */
   Rectangle selectionRect;
   /**
    * Selection background used by the colour helpers instead of the host background when set.
    */
   private Color highlightColor = null;
   /**
    * Colour of selected text in place of the host foreground when set.
    */
   private Color textColor = null;
   /**
    * Created on the first recordEdit; undoRedo does nothing while it is null.
    */
   EventMerger undoManager = null;
   /**
    * Available width of the last layoutLines call; getPreferredSize measures with the current
    * lines instead of a trial layout when asked for this width.
    */
   int lastWidth = 0;
   /**
    * Tooltip text shown now; showTooltip only reopens the tooltip when a different text arrives,
    * and hideTooltip clears it.
    */
   String hoverText = null;

   /**
    * focusLost keeps a non-empty selection only when this is 1.
    */
   int anchorMode = 2;
   /**
    * ensureSelection mode used when no anchor exists: 1 start, 2 end, 3 everything, 4 the values
    * stored in the applied slots.
    */
   int initialSelect = 4;
   /**
    * Value 2 turns typed characters into overwrites and changes the caret shape; toggleInsertMode
    * switches between 1 and 2.
    */
   int insertMode = 1;
   /**
    * In overwrite mode, 2 draws the caret as segment bounds and 3 as an underline; other values
    * draw an ordinary caret.
    */
   int selectMode = 1;
   /**
    * toggleInsertMode does nothing while it is false.
    */
   boolean modeToggleable = true;
   /**
    * Style for the next inserted text: insertAtFiltered puts the text into a new node with it and
    * then clears it, and flushAndRepaint drops it on caret moves.
    */
   CommandInfo pendingEdit = null;

   /**
    * The array index of each name is the slot number used in appliedValues and pendingValues: 0
    * text, 1 anchor, 2 caret, 3 selected text, 4 style, 5 anchor offset, 6 caret offset.
    */
   public static final String[] propertyNames = {
      AttributeNames.TEXT,
      AttributeNames.ANCHOR,
      AttributeNames.CARET,
      AttributeNames.SELECTED_TEXT,
      AttributeNames.SELECTION_STYLE,
      AttributeNames.ANCHOR_OFFSET,
      AttributeNames.CARET_OFFSET,
   };

   /**
    * Values last reported to the host or set from outside, per slot; commitChanges fires only
    * slots whose pending value differs from these.
    */
   private String[] appliedValues = new String[propertyNames.length];
   /**
    * Values computed by updateState and the index setters; null means unknown and is never fired.
    * Slot 0 starts as the empty string, all others as null.
    */
   private String[] pendingValues =
   {
      "",
      null
      ,null
      ,null
      ,null
      ,null
      ,null
   };

   private Object getLock(){ return lock; }

   /**
    * Links each sentinel pair to the other so both lists start empty; anchor and caret stay null
    * until lines exist and a selection is set.
    */
   public TextEditorController( RichLabel parent )
   {
      host = parent;

      head = new HtmlNode( "Head" );
      tail = new HtmlNode( "Tail" );
      head.setNext( tail );
      tail.setPrevious( head );
      lineHead = new TextLine();
      lineTail = new TextLine();
      lineHead.setNext( lineTail );
      lineTail.setPrev( lineHead );

      anchor = null;
      caret = null;
      blinkOn = false;
      hasSelection = false;

   }

   public AttributeValueConverter getValueConverter(){ return host.getAttributeConverter(); }

   /** Returns a value indicating whether this controller is in editing mode. */
   public boolean isEditing(){ return editing; }

   /** Returns a value indicating whether this controller supports typing
    * even if not editing. */
   private boolean isInteractive(){ return forced || isEditing(); }

   /** Returns a value indicating whether this controller supports typing
    * at the focused state. */
   private boolean isFocusedInteractive(){ return isInteractive() && focused; }

   /**
    * Returns whether the focused-interactive state flipped; for example, while focused and not
    * editing, switching forced from false to true returns true, while the same switch without
    * focus returns false.
    */
   public boolean setForcedActive( boolean forced )
   {
      boolean oldValue = isFocusedInteractive();
      this.forced = forced;
      return oldValue != isFocusedInteractive();
   }

   /** Sets the editing mode for this controller, which controls the attachment
    * and removal of the IME-text field. The IME-text field is only used in JDK 1.1. */
   public void setEditing( boolean editing )
   {
      // Creating or detaching the editor happens only on a real change of the flag, so repeated
      // calls with the same value do nothing.
      if ( this.editing == editing )
         return;

      this.editing = editing;
      if ( editing )
      {  if ( PlatformInfo.isJvm11() )
            editor = new ImeTextField( this, host );
      }
      else
      {
         if ( editor != null ) editor.detach();
         editor = null;
      }
   }

   public void setCaseMode( int mode ){ caseMode = mode; }

   /**
    * A null or empty mask leaves the current mask in place.
    */
   public void setInputMask( String mask )
   {
      if ( mask != null && mask.length() > 0 )
      {
         inputMask = mask.toCharArray();
      }
   }

   /**
    * Returns true only when the value changed.
    */
   public boolean setTextAlign( int align )
   {
      if ( textAlign == align )
         return false;

      textAlign = align;
      return true;
   }

   /**
    * Returns true only when the value changed; the offset itself is recomputed by
    * computeVerticalOffset during layout.
    */
   public boolean setVerticalAlign( int align )
   {
      if ( verticalAlign == align )
         return false;

      verticalAlign = align;
      return true;
   }

   public void setMultiline( boolean multilineOn ){ multiline = multilineOn; }
   public boolean isMultiline(){ return multiline; }
   public void setReadOnly( boolean readOnlyOn ){ readOnly = readOnlyOn; }
   public boolean isReadOnly(){ return readOnly; }

   public void setStyleName( String name )
   {
      styleName = name;
   }

   public void resetPrimaryState()
   {
      primaryState = -1;
      stateEnabled = true;
   }

   public void setPrimaryState( int state ){ primaryState = state; }

   /**
    * Both the tri-state setting and the parse flag cleared by reparse must allow markup.
    */
   public boolean isPrimaryEnabled()
   {
      return stateEnabled &&
         AttributeConverter.toBooleanFromTriStateInt( primaryState, false );
   }

   public void setSecondaryState( int state )
   {
      secondaryState = state;
   }

   public boolean isSecondaryEnabled()
   {
      return AttributeConverter.toBooleanFromTriStateInt( secondaryState, isPrimaryEnabled() );
   }

   public boolean isForcedActive(){ return forced; }

   /**
    * Stores the new source string without reparsing, so nodes and lines keep the old content until
    * reparse and relayout run. Slot 0 of appliedValues is set even when the text is unchanged, and
    * both revision counters reset so the new text does not count as an edit.
    */
   public void setText( String s, boolean forceUpdate )
   {
      synchronized (getLock())
      {
         if (s == null)
            s = "";
         appliedValues[0] = s;

         if (!forceUpdate && s.equals(text))
            return;

         // A composed range is removed first and the input method told to end composition, because
         // those positions refer to the old content.
         if (markStart != null && markStart != markEnd)
         {
            // Drop any marked composition range before the text is replaced.

            mergeAcross(markStart, markEnd);
            markStart = null;
            markEnd = null;
            composePending = true;
            notifyHandlers();
         }

         text = s;
         savedRevision = 0;
         revision = 0;

         // Scroll offsets reset so the new text shows from its start.
         horizontalOffset = 0;
         verticalOffset = 0;
      }
   }

   /** Handles a focus change of the host; when the host is not active,
    * the text is reparsed and laid out again. */
   public void updateFocus( boolean isFocused )
   {
      // Losing focus commits composition and fires change events through focusLost; when the host
      // reports isActive2 false, the nodes are rebuilt from text and laid out again.
      if ( focused && !isFocused )
         focusLost();

      if ( !host.isActive2() )
      {
         reparse();
         relayout();
      }
   }

   /** Builds current text from the underlying HTML nodes. */
   private String buildText()
   {
      // When isActive2 is false and nodes exist, the text is rebuilt by joining the markup of
      // every node, with style markup only while isPrimaryEnabled; otherwise the stored string
      // comes back unchanged.
      String htmlText = text;

      if ( !host.isActive2() &&
           head.getNext() != tail )
      {
         boolean buildStyles = isPrimaryEnabled();
         StringBuffer buffer = new StringBuffer();

         for ( HtmlNode node=head.getNext(); node!=tail; node=node.getNext() )
         {
            buffer.append( node.getMarkup( buildStyles ) );
         }

         return buffer.toString();
      }

      return htmlText;
   }

   public String getText()
   {
      synchronized (getLock())
      {
         return refreshText();
      }
   }

   /**
    * Writes the rebuilt text back, so reading the text also refreshes the field that reparse
    * parses.
    */
   private String refreshText()
   {
      text = buildText();
      return text;
   }

   /** Returns the raw text of all nodes. */
   public String getRawText()
   {
      // Joins resolveText(true) of every node under the lock; the result carries no style markup
      // from this method.
      StringBuffer buffer = new StringBuffer();

      synchronized (getLock())
      {
         for ( HtmlNode node=head.getNext(); node!=tail; node=node.getNext() )
         {
            buffer.append( node.resolveText( true ) );
         }
      }

      return buffer.toString();
   }

   protected void setGraphicsBackground( Graphics g, Color c, boolean selectColor )
   {
      // With selectColor set, the passed colour is replaced by highlightColor, or by the host
      // background when none is set; either way the result goes through host.getEffectiveColor.
      if ( selectColor )
      {
         if ( highlightColor != null )
            c = highlightColor;
         else
            c = host.getBackground();
      }

      g.setColor( host.getEffectiveColor( c ) );
   }

   protected void setGraphicsForeground( Graphics g, Color c )
   {
      // Uses textColor when set and the host foreground otherwise.
      if ( textColor != null )
         c = textColor;
      else
         c = host.getForeground();

      g.setColor( c );
   }

   public void setAnchorAt( int index, boolean select )
   {
      // Focused: unless isActive2, moves the live anchor with the caret collapsed onto it under
      // the lock, reports the positions as applied and scrolls to the caret. Unfocused: only
      // records the index as the applied anchor; when it resolves to a different position index,
      // for example an index past the end that lands on the last line's end, the resolved index is
      // reported as pending without being applied, and the view scrolls to it.
      if ( focused )
      {
         boolean stateChange = false;
         if ( index >= 0 && !host.isActive2() )
         {
            synchronized (getLock())
            {
               stateChange = setAnchor( index );
            }
         }

         if ( stateChange )
         {
            updateState(false, true);
            flushAndRepaint();
         }
      }
      else
      {
         appliedValues[1] = String.valueOf(index);

         TextPosition tip = getPositionAt( index );
         if (!host.isActive2())
         {
            if (tip != null)
            {
               // Use pending state to reset, since index manipulation
               // is logical.

               int mapped = getIndexOf(tip);
               if (mapped != index)
               {
                  pendingValues[1] = String.valueOf(mapped);
                  updateState(false, false);
               }
            }
         }
         else if (appliedValues[2] == null)
         {
            // With isActive2 true, the caret slot copies the anchor value when no caret value is
            // stored yet.
            appliedValues[2] = String.valueOf(index);
         }

         // Scroll to the selected position of the unfocused value.

         if ( tip != null ) scrollToCaret( tip );
      }
   }

   public void setCaretAt( int index )
   {
      // Focused: moves only the caret, keeping the anchor, and reports both as applied. Unfocused:
      // scrolls to the position and stores the index as the applied caret.
      if ( focused )
      {
         boolean stateChange = false;
         if ( !host.isActive2() )
         {
            synchronized (getLock())
            {
               stateChange = setCaret( index );
            }
         }

         if ( stateChange )
         {
            updateState(false, true);
            flushAndRepaint();
         }
      }
      else
      {
         TextPosition position = getPositionAt( index );

         if ( position != null ) scrollToCaret( position );
         appliedValues[2] = String.valueOf(index);
      }
   }

   /** Sets the anchor and the caret position at the indexed character. */
   public boolean setAnchor( int index )
   {
      // Anchor and caret both move to the position; when no lines exist the anchor becomes null
      // and false is returned with the caret unchanged. dispatchCount rises, so an edit that fails
      // afterwards is reported through cancelPending.
      boolean stateChange = false;
      anchor = getPositionAt( index );

      if ( anchor != null )
      {
         caret = anchor;
         selectionRect = null;
         hasSelection = true;
         blinkOn = true;
         dispatchCount++;
         stateChange = true;
      }

      return stateChange;
   }

   /** Sets the caret position at the indexed character. */
   public boolean setCaret( int index )
   {
      // The anchor stays, so anchor and caret now span a selection; with no lines the caret
      // becomes null and false is returned.
      boolean stateChange = false;
      caret = getPositionAt( index );

      if ( caret != null )
      {
         selectionRect = null;
         hasSelection = true;
         blinkOn = true;
         dispatchCount++;
         stateChange = true;
      }

      return stateChange;
   }

   /** Clears the selection. */
   public void clearSelection()
   {
      // With the caret null, the edit and move methods return false until a new selection is set.
      hasSelection = false;
      anchor = null;
      caret = null;
      blinkOn = false;
   }

   public void setSelectionIndex( int index, boolean scrollOnly )
   {
      // index is a character offset that mapIndex turns into a position index. Focused: the anchor
      // moves. Unfocused without isActive2: pending anchor and offset slots are set, the caret
      // slots copy them when unset, updateState reports them unapplied (recomputing them from the
      // anchor if one exists), then the anchor slot is applied directly. With isActive2, only the
      // applied offset slots change.
      if ( focused )
         setAnchorAt( mapIndex( index ), false );
      else if ( !host.isActive2() )
      {
         int mappedIndex = mapIndex( index );
         pendingValues[1] = String.valueOf(mappedIndex);
         if ( pendingValues[2] == null )
            pendingValues[2] = pendingValues[1];
         pendingValues[5] = String.valueOf(index);
         if ( pendingValues[6] == null )
            pendingValues[6] = pendingValues[5];

         updateState(false, false);

         appliedValues[1] = String.valueOf(mappedIndex);
         if (appliedValues[2] == null)
            appliedValues[2] = appliedValues[1];
      }
      else
      {
         appliedValues[5] = String.valueOf(index);
         if ( appliedValues[6] == null )
            appliedValues[6] = appliedValues[5];
      }
   }

   public void setCaretIndex( int index )
   {
      // Same flow as setSelectionIndex for the caret, except that the caret slots are overwritten
      // instead of defaulted from the anchor.
      if ( focused )
         setCaretAt( mapIndex( index ) );
      else if ( !host.isActive2() )
      {
         // Map indexed selection to offset selection

         int mappedIndex = mapIndex( index );
         pendingValues[2] = String.valueOf(mappedIndex);
         pendingValues[6] = String.valueOf(index);

         // Fire a notification of the newly mapped selection

         updateState(false, false);

         appliedValues[2] = String.valueOf( mappedIndex );
      }
      else
      {
         appliedValues[6] = String.valueOf(index);
      }
   }

   /**
    * Pending slots parsed as integers; -1 when a slot is null, empty or not a number.
    */
   public int getPendingStart() { return getPendingInt( 1, -1 ); }
   public int getPendingEnd() { return getPendingInt( 2, -1 ); }
   public int getPendingStartIndex() { return getPendingInt( 5, -1 ); }
   public int getPendingEndIndex() { return getPendingInt( 6, -1 ); }

   /** Sets the maximum number of characters that may be typed. */
   public void setMaxLength( int length ){ maxLength = length; }

   /** Returns the current value for the maximum length of characters in this
    * editor as specified through the <code>setMaxLength</code> method. */
   public int getMaxLength(){ return maxLength; }

   /** Replaces the selection by the indicated <code>text</code> parameter. */
   public void replaceSelectionText( final String text )
   {
      // replaceRange with selectInserted true keeps the inserted text selected. The change event
      // then goes out with always true, between a push and pop of the ThreadBasedSynchronizer
      // state; the finally block pops even when postEdit throws. The event is fired after the lock
      // is released.
      boolean postEdit = false;

      synchronized (getLock())
      {
         postEdit = replaceRange( text, true, 2 );
         if ( postEdit )
            repaintHost();
      }

      if ( postEdit )
      {
         try
         {
            ThreadBasedSynchronizer.pushSynchronizationState( true );
            postEdit( true );
         }
         finally
         {
            ThreadBasedSynchronizer.popSynchronizationState( true );
         }
      }
   }

   public void applyStyleToSelection( String key )
   {
      // Restyles the range stored in applied slots 1 and 2 with the style string key, or, when the
      // range is collapsed, keeps the style as pendingEdit for the next insertion. A key equal to
      // the current style slot is ignored. Example: applied anchor 3 and caret 7 split the nodes
      // at both ends, apply the key to the covered nodes, record an edit of type 8, merge equal
      // neighbours and fire the new text.
      if ( key == null || key.length() < 1 )
         return;

      if ( key.equals( pendingValues[4]) )
         return;

      // A missing anchor counts as 0; a missing caret is the anchor in multiline mode, or the
      // 999999999 end marker in a single line so the whole rest of the text is styled.
      int startIndex = this.getAppliedInt( 1, 0 );
      if ( startIndex == -1 ) startIndex = 0;
      int endIndex =
         this.getAppliedInt( 2, multiline ? startIndex : 999999999 );
      HtmlNode beginNode = null;

      TextPosition beginPosition = this.getPositionAt( startIndex );
      if ( beginPosition != null )
         beginNode = beginPosition.getCellData();
      if ( startIndex != endIndex && (beginPosition != null || text.length() != 0) )
      {
         TextPosition endPosition = null;
         // The end marker resolves to the end of the last line directly instead of through
         // getPositionAt.
         if ( endIndex != -1 && endIndex != 999999999 )
            endPosition = this.getPositionAt( endIndex );
         else
         {
            TextLine endLine = lineTail.getPrev();

            // Set the tail out past the last line.

            if ( endLine != null && endLine != lineHead )
               endPosition = endLine.getEndPosition();
         }

         if ( beginPosition == null && endPosition == null )
            return;

         // Storing the key here makes a repeat call with the same key return at the guard above.
         pendingValues[4] = key;

         // Split the ends of the affected range before adjusting the range

         int caretX = beginPosition.getCaretX();
         HtmlNode endNode = beginNode;
         int endX = caretX;
         if ( endPosition != beginPosition )
         {
            endNode = endPosition.getCellData();
            endX = endPosition.getCaretX();
         }

         // Undo record: the original indices, the old text with markup, and the key that was
         // applied.
         EditOperation op = new EditOperation( this, 8 );
         op.setStart( startIndex );
         op.setEnd( endIndex );
         op.setText( this.getSelectionText( beginPosition, endPosition ) );
         op.setKey( key );
         op.setRangeStart( startIndex );
         op.setRangeEnd( endIndex );

         this.recordEdit( op );

         HtmlNode first;
         // Splitting at the larger offset first keeps the smaller offset valid, since the text
         // before a split point stays in the node and the rest follows it. When both ends lie in
         // one node, the covered piece is the node after the first split; for a reversed selection
         // begin and end swap roles so first and last still run forward.
         if ( startIndex > endIndex )
         {
            beginNode.split( caretX );
            endNode.split( endX );
            if ( endNode == beginNode )
               beginNode = endNode.getNext();
            first = endNode.getNext();
            endNode = beginNode;
         }
         else
         {
            endNode.split( endX );
            beginNode.split( caretX );
            if ( endNode == beginNode )
               endNode = beginNode.getNext();
            first = beginNode.getNext();
         }
         HtmlNode last = endNode.getNext();

         // last is exclusive, so exactly the nodes between the two split points receive the
         // attributes.
         for ( HtmlNode node = first; node != last; node = node.getNext() )
            node.applyAttributes( key, getValueConverter() );

         // Merge the restyled nodes with equally styled neighbours.

         mergeRange( first, last );
         // The node change counts as an edit; updateState(true, false) fires the text and style
         // without marking positions applied.
         revision++;
         relayout();
         updateState(true, false);
         return;
      }

      // Collapsed range: only future text takes the new style, so the
      // style is kept as a pending edit.

      String command = null;
      String tip = null;
      Hashtable atts = null;
      HtmlStyle style = null;

      // Attributes and a clone of the start node's style are used, so parseStyleString changes no
      // live node.
      if ( beginNode != null )
      {
         command = beginNode.getCommand();
         tip = beginNode.getTooltip();
         atts = beginNode.copyAttributes();
         style = (HtmlStyle)beginNode.getContext().clone();
      }
      else
      {
         style = this.getDefaultStyle();
         atts = new Hashtable();
      }

      Hashtable params =
         style.parseStyleString( key, atts, command, tip, this.getValueConverter() );

      // The next insertAtFiltered builds a new node from this style, the commands and the command
      // attributes.
      pendingEdit = new CommandInfo( style, atts, params );
   }

   /** Merges an inclusive range of data nodes with one another. */
   protected void mergeRange( HtmlNode first, HtmlNode last )
   {
      // last is first pushed one node further; each node from first up to that node is merged into
      // its predecessor when styles match, and the pushed node is finally tried with its
      // successor. mergeNodePair returns the surviving node, so the loop continues after it.
      if ( last != this.tail )
         last = last.getNext();

      for ( HtmlNode node = first; node != last; node = mergeNodePair( node.getPrevious(), node).getNext() );

      if ( last != this.tail )
         mergeNodePair( last, last.getNext() );
   }

   /** Merges two nodes of equal style by appending the text of one to another
    * and then removing the second. */
   protected HtmlNode mergeNodePair( HtmlNode left, HtmlNode right )
   {
      HtmlNode node = right;
      // Sentinels and differing style contexts end the merge with the right node returned;
      // otherwise the right text is appended to the left, the right node is unlinked and cleared,
      // and the left node returned. Example: "ab" and "cd" with equal styles become one node
      // "abcd".
      if ( left == head || right == tail || !left.getContext().equals( right.getContext() ) ) return node;

      StringBuffer buff = new StringBuffer();
      buff.append( left.getText() );
      buff.append( right.getText() );
      left.setText( buff.toString() );

      HtmlNode next = right.getNext();
      left.setNext( next );
      next.setPrevious( left );
      right.clear();
      node = left;

      return node;
   }

   public void setHighlightColor( Color c ){ highlightColor = c; }
   public Color getHighlightColor(){ return highlightColor; }
   public void setTextColor( Color c ){ textColor = c; }
   public Color getTextColor(){ return textColor; }

   private int getAppliedInt( int index, int defaultValue )
   {
      // Returns defaultValue when the slot is null, empty or not numeric; the
      // NumberFormatException is swallowed.
      String s = appliedValues[index];
      int value = defaultValue;

      try
      {
         if ( s != null && s.length() > 0 )
            value = Integer.parseInt( s );
      }
      catch ( NumberFormatException e )
      {
      }

      return value;
   }

   private int getPendingInt( int index, int defaultValue )
   {
      // Same parsing as getAppliedInt, over the pending slots.
      String s = pendingValues[index];
      int value = defaultValue;

      try
      {
         if ( s != null && s.length() > 0 )
            value = Integer.parseInt( s );
      }
      catch ( NumberFormatException e )
      {
      }

      return value;
   }

   /** Refreshes the text and attribute state information, and then
    * fires off a notification for each changed state property. */
   public void commitState(){ updateState(true, true); }

   public void updateState( boolean includeText, boolean applyState )
   {
      // Writes anchor index and offset into slots 1 and 5 and the caret's into 2 and 6, optionally
      // the rebuilt text into 0, the selected text into 3 and the style into 4, then resets
      // dispatchCount. commitChanges runs after the lock is released; applyState false reports
      // positions without marking them applied.
      synchronized (getLock())
      {
         int pendingAnchorIndex = -1;

         if ( anchor != null )
         {
            String value = "";

            int index = getIndexOf( anchor );
            if ( index != -1 )
               value = String.valueOf( index );
            pendingValues[1] = value;

            // getOffsetOf sums getTotalLength per line while getIndexOf sums getTotalSpan plus
            // one, so the offset slots and index slots may hold different numbers for the same
            // position.
            int offset = anchor.getCaretX();
            index = getOffsetOf( anchor, offset );
            if ( index != -1 )
               value = String.valueOf( index );
            pendingValues[5] = value;
            pendingAnchorIndex = index;
         }

         int pendingCaretIndex = -1;
         if ( caret != null )
         {
            String value = "";

            int index = getIndexOf( caret );
            if ( index != -1 )
               value = String.valueOf( index );
            pendingValues[2] = value;

            int offset = caret.getCaretX();
            index = getOffsetOf( caret, offset );
            if ( index != -1 )
               value = String.valueOf( index );
            pendingValues[6] = value;
            pendingCaretIndex = index;
         }

         // Slot 3 is empty unless both offsets exist and differ; then the selected text is taken
         // with expansion on.
         if ( includeText ) pendingValues[0] = refreshText();

         // Selection is indicated when anchor and caret offsets differ.

         if ( pendingAnchorIndex == pendingCaretIndex ||
              pendingAnchorIndex == -1 ||
              pendingCaretIndex == -1 )
            pendingValues[3] = "";
         else
            pendingValues[3] = getSelectedTextInternal(true);

         pendingValues[4] = getStyleName();
         dispatchCount = 0;
      }

      commitChanges( includeText, applyState );
   }

   public String getStyleName()
   {
      // Base the style on the lower end of the selection.

      String value = "";
      // Takes the style cache key of the node at the lower end of the selection, found with
      // findPosition and flag false; "" without an anchor, node or style.
      if ( anchor != null )
      {
         TextPosition next = anchor;
         if ( caret != null && anchor != caret )
         {
            int anchorIndex = getIndexOf( anchor );
            int caretIndex = getIndexOf( caret );
            if ( caretIndex > anchorIndex )
               next = findPosition( anchorIndex, false );
            else
               next = findPosition( caretIndex, false );
         }

         HtmlNode cell = next.getCellData();
         if ( cell != null )
         {
            HtmlStyle style = cell.getContext();
            if ( style != null )
               value = style.toCacheKey();
         }
      }

      return value;
   }

   /**
    * Only mode 0 enables wrapping; any other value disables it.
    */
   public void setWrapMode( int mode ){ wrapEnabled = 0 == mode; }
   public void setSelectionMode( int mode ){ anchorMode = mode; }
   public void setInitialSelect( int selectMode ){ initialSelect = selectMode; }
   public void setInsertMode( int mode ){ insertMode = mode; }
   public void setModeToggleable( boolean toggle ){ modeToggleable = toggle; }
   public void setSelectMode( int mode ){ selectMode = mode; }

   private boolean isSlotChanged( int slot )
   {
      // A null pending value never counts as changed.
      String value = pendingValues[slot];
      return value != null && !value.equals( appliedValues[slot] );
   }

   private final void commitChanges( boolean includeText, boolean applyState )
   {
      // Nothing fires unless isInteractive. Slot 0 joins only with includeText. Changed slots go
      // out as name/value pairs; for example, slots 2 and 3 changed give [caret name, value,
      // selected-text name, value]. Slots 0, 3 and 4 are marked applied when fired, position slots
      // only with applyState, so unapplied positions still differ and are fired again on the next
      // update. A text change also asks the host to check its size.
      if ( isInteractive() )
      {
         int index, implicitLayoutFlag = 0;
         int startIndex = includeText ? 0 : 1;

         // Count the changed properties to size the notification array.

         int counter = 0;
         // Counting down leaves index at startIndex - 1, which the second loop's ++index turns
         // back into startIndex.
         for ( index=propertyNames.length; --index>=startIndex; )
            if ( isSlotChanged( index ) ) ++counter;

         if ( counter == 0 ) return;

         String[] propertyList = new String[counter+counter];

         for ( counter=0, ++index; index < propertyNames.length; ++index )
         {
            if ( isSlotChanged( index ) )
            {
               propertyList[counter++] = propertyNames[index];
               propertyList[counter++] = pendingValues[index];

               switch ( index )
               {
                  case 0:
                     implicitLayoutFlag = 1;
                     appliedValues[index] = pendingValues[index];
                     break;
                  case 3:
                  case 4:
                     appliedValues[index] = pendingValues[index];
                     break;
                  case 1:
                  case 2:
                  case 5:
                  case 6:
                     if ( applyState )
                        appliedValues[index] = pendingValues[index];
                     break;
               }
            }
         }

         host.fireProperties( propertyList );
         if ( implicitLayoutFlag != 0 )
            this.host.checkSizeChange();
      }
   }

   private String getTextBetween( TextPosition start, TextPosition end, boolean expand )
   {
      // Returns "" when either end is null. The ends are ordered by index, then the text is the
      // tail of the first node from its caret x, every whole node in between, and the head of the
      // last node up to its caret x, each read with resolveText(expand).
      StringBuffer buff = new StringBuffer();

      if ( start != null && end != null )
      {
         // Reverse the order if required, so that the user
         // can select right to left without a problem.

         if ( getIndexOf( start ) > getIndexOf( end ) )
         {
            TextPosition temp = start;
            start = end;
            end = temp;
         }

         HtmlNode startNode = start.getTable().getViewAt( start.getRow() );
         HtmlNode endNode = end.getTable().getViewAt( end.getRow() );
         int startX = start.getCaretX();
         int endX = end.getCaretX();

         String data = null;
         if ( startNode != endNode )
         {
            // Append the partial data from the first segment
            // then the inner text, and then partial data from
            // the last segment in the selection.

            if ( ( data = startNode.resolveText( expand ) ) != null )
               buff.append( data.substring( startX ) );

            HtmlNode node = startNode.getNext();
            while ( node != tail && node != endNode  )
            {
               if ( ( data = node.resolveText( expand ) ) != null )
                  buff.append( data );
               node = node.getNext();
            }

            if ( ( data = endNode.resolveText( expand ) ) != null )
               buff.append( data.substring( 0, endX ) );
         }
         else
         {
            if ( ( data = startNode.resolveText( expand ) ) != null )
               buff.append( data.substring( startX, endX ) );
         }
      }

      return buff.toString();
   }

   /** Returns the selected text. */
   public String getSelectedText()
   {
      return getSelectedTextInternal(false);
   }

   String getSelectedTextInternal( boolean escaped )
   {
      // false gives the selection as plain text for getSelectedText; true gives the expanded text
      // used for the state slot and the clipboard.
      synchronized (getLock())
      {
         return getTextBetween( anchor, caret, escaped );
      }
   }

   public boolean selectAll()
   {
      // Places the anchor at the start of the first line and the caret at the end of the last;
      // returns false when there are no lines.
      TextLine first, last;
      first = null;

      last = lineHead.getNext();
      if ( last != null && last != lineTail )
         first = last;
      if ( first == null && last != null )
         return false;
      int startIndex = getIndexOf( first.getStartPosition() );

      last = lineTail.getPrev();
      if ( last == null || last == lineHead )
         last = first;
      first = last;
      int endIndex = getIndexOf( first.getEndPosition() );

      setAnchor( startIndex );
      setCaret( endIndex );
      flushAndRepaint();

      return true;
   }

   private String clampToMaxLength( String text )
   {
      // Return the incoming text if no limit
      // is set for max length.

      if ( maxLength == 999999999 )
         return text;

      int length = getLength();
      int delta = maxLength - length;

      if ( text.length() <= delta )
         return text;
      else if ( delta <= 0 )
         text = "";
      else
         text = text.substring( 0, delta );

      return text;
   }

   private int getLength()
   {
      // Counts the raw text of the nodes, not the markup, which is what maxLength limits.
      int length = 0;
      String text = null;

      for ( HtmlNode node = head.getNext(); node != tail; node = node.getNext() )
      {
         if ( node != null )
         {
            text = node.getText();
            if ( text != null )
               length += text.length();
         }
      }

      return length;
   }

   protected int insertAt( TextPosition pos, String text )
   {
      // Always clamps to maxLength; composition uses insertAtFiltered with filtering off instead.
      return insertAtFiltered( pos, text, true );
   }

   protected int insertAtFiltered( TextPosition pos, String text, boolean filtered )
   {
      // Returns the position index after the inserted text. Empty text, including text clamped
      // away, changes nothing and returns the current spot. relayout runs before the final mapping
      // because mapIndex reads the new lines.
      int charIndex = -1;
      if ( filtered )
         text = clampToMaxLength( text );
      // Character offset of the insertion point, taken while the old lines still match the
      // position.
      int offset = getOffsetOf( pos, pos.getCaretX() );

      if ( text.length() == 0 )
      {
         charIndex = offset;
      }
      else
      {
         HtmlNode insertPoint =
            pos.getTable().getViewAt( pos.getRow() );

         if ( insertPoint != null )
         {
            // With a pending style, the text goes into a new node placed after the split point,
            // and the pending edit is consumed.
            if ( pendingEdit != null )
            {
               // If there is a pending edit, use the command/styles to create
               // a new node and split the host node at the caret point.

               HtmlStyle pendingStyle = pendingEdit.getProperties();
               Hashtable pendingCommands = pendingEdit.getCommands();

               HtmlNode newNode = new HtmlNode( pendingCommands, pendingStyle, text );
               if ( newNode != null )
               {
                  Hashtable pendingAtts = pendingEdit.getAttributes();
                  if ( pendingAtts != null )
                     newNode.setCommand( (String)pendingAtts.get("onCommand"), (String)pendingAtts.get("tooltip") );
               }

               int charPos = pos.getCaretX();
               insertPoint.split( charPos );
               insertPoint.insertAfter( newNode );
               // Offset of the split point plus the text length is the offset right after the new
               // node.
               charIndex = getOffsetOf( pos, charPos ) + text.length();

               pendingEdit.clear();
               pendingEdit = null;
            }
            else
            {
               // Without a pending edit, insert the text directly into
               // the host node, since the format is the same.

               int charPos = pos.getCaretX();
               // Example: node "abcd", caret x 2 and text "XY" give "abXYcd", and the returned
               // offset is that of x 4 in the node.
               String text1 = insertPoint.getText();
               String text2 = text1.substring( charPos );

               StringBuffer buffer = new StringBuffer();
               buffer.append( text1.substring( 0, charPos ) );
               buffer.append( text );
               buffer.append( text2 );
               insertPoint.setText( buffer.toString() );

               charIndex = getOffsetOf( pos, charPos + text.length() );
            }
         }
      }

      relayout();
      return mapIndex( charIndex );
   }

   /**
    * Replaces the current selection range with the given text and records
    * the edit for undo. When <code>selectInserted</code> is set, the inserted
    * text stays selected; otherwise the caret is placed after it.
    */
   private boolean replaceRange( String s, boolean selectInserted, int reason )
   {
      // Works only while editing with a caret. Removes the anchor–caret range, or in overwrite
      // mode the next character, inserts s at the lower end, then either selects the inserted text
      // or collapses after it. The EditOperation keeps the removed text, the original range and
      // the inserted bounds; revision rises even when insertion returns -1.
      if ( isEditing() && caret != null )
      {
         boolean replaced = false;
         boolean overwrite = isOverwriteKey( reason );
         int anchorIndex = getIndexOf( anchor );
         int caretIndex = anchorIndex;
         String removedText = null;
         TextPosition insertPoint = anchor;

         if ( anchor != caret || overwrite )
         {
            TextPosition rangeStart = insertPoint;
            TextPosition rangeEnd = caret;
            caretIndex = getIndexOf( rangeEnd );

            // The style at the lower end is captured before removal, so replacement text keeps the
            // style of the first selected character.
            if ( anchor != caret )
               pendingEdit = createPendingEdit( anchorIndex, caretIndex, insertPoint, rangeEnd );

            // Overwrite widens a collapsed range by one: with anchor and caret at 4 the end moves
            // to 5, so a typed character replaces one character. A non-collapsed range keeps its
            // extent.
            if ( overwrite )
            {
               if ( caretIndex < anchorIndex )
                  rangeStart = getPositionAt( anchorIndex );
               else
                  rangeEnd = getPositionAt( caretIndex + (caretIndex == anchorIndex ? 1 : 0) );
            }

            removedText = getSelectionText( rangeStart, rangeEnd );
            // A typed character that replaced a range is recorded as type 7 instead of 6.
            if ( reason == 6 )
               reason = 7;
            insertPoint = mergeAcross( rangeStart, rangeEnd );
         }

         EditOperation op = new EditOperation( this, reason );
         if ( removedText != null )
            op.setText( removedText );
         if ( pendingEdit != null )
            op.setStyle( pendingEdit );
         op.setRange( anchorIndex, caretIndex );

         // Index of the lower end after removal, which becomes the start of the inserted text.
         int startIndex = getIndexOf( insertPoint );
         int endIndex = insertAt( insertPoint, s );
         if ( endIndex != -1 )
         {
            // selectInserted keeps the new text selected; otherwise anchor and caret both sit
            // after it.
            if ( selectInserted )
            {
               setAnchor( startIndex );
               setCaret( endIndex );
            }
            else
               setAnchor( endIndex );

            op.setRangeBounds( startIndex, endIndex );
            op.setKey( s );
            recordEdit( op );
            flushAndRepaint();
            replaced = true;
         }

         revision++;
         return replaced;
      }

      return false;
   }

   protected boolean isOverwriteKey( int reason )
   {
      boolean overwrite = false;
      // Only a typed character (reason 6, from typeChar) in insert mode 2 overwrites.
      if ( insertMode == 2 && reason == 6 )
         overwrite = true;

      return overwrite;
   }

   /** Creates pending edit properties from the node that follows the
    * lower end of a selection, when that end starts a segment. */
   protected CommandInfo createPendingEdit( int startIndex, int endIndex, TextPosition start, TextPosition end )
   {
      // Returns null for a collapsed range. After ordering the ends, a style is captured only when
      // the lower index equals the start of its segment; it then comes from the node at the next
      // index, the first selected character, instead of the segment before the selection.
      CommandInfo info = null;
      TextPosition pos;

      if ( startIndex > endIndex )
      {
         int charIndex = endIndex;
         pos = end;
         endIndex = startIndex;
         startIndex = charIndex;
      }
      else if ( startIndex == endIndex )
         return info;
      else
         pos = start;

      int row = pos.getRow();
      if ( pos.getTable().getSegment( row ).getStart() == startIndex )
      {
         pos = getPositionAt( startIndex+1 );
         HtmlNode segment = pos.getTable().getViewAt( pos.getRow() );

         if ( segment != null )
            info = new CommandInfo( segment );
      }

      return info;
   }

   /**
    * Replaces the current selection range, if any, with the given text.
    * The <code>reason</code> parameter indicates the cause of
    * the text replacement.
    */
   public boolean replaceSelection( String text, boolean selectInserted, int reason )
   {
      // Returns true in all cases; whether text changed only decides the follow-up. After a change
      // the host size is checked, every slot is committed as applied, a mask reformats the text
      // and a change event may fire; after a failed edit with pending caret moves, cancelPending
      // reports them.
      boolean postEdit = false;

      synchronized (getLock())
      {
         // With a date mask, a full-length text and a selected range,
         // the selection is deleted first.

         if ( hasSlashInMask() && this.text.length() == inputMask.length && hasRange() )
            deleteSelection( true );

         postEdit = replaceRange( text, selectInserted, reason );
      }

      if ( postEdit )
      {
         host.checkSizeChange();
         commitState();
         if ( inputMask != null )
            formatMask( false );
         postEdit( false );
      }
      else if ( dispatchCount > 0 )
         cancelPending();

      return true;
   }

   /** In response to a backspace or delete event, deletes the current
    * selection or adjacent character. */
   private boolean deleteChar( boolean leftSide )
   {
      boolean postEdit = false;

      // Returns whether anything was deleted; notifications run after the lock is released.
      synchronized (getLock())
      {
         postEdit = deleteSelection( leftSide );
      }

      if ( postEdit )
      {
         commitState();

         // Masks containing '/' skip reformatting here because deleteSelection already writes
         // placeholders for them.
         if ( inputMask != null && !hasSlashInMask() )
            formatMask( true );
         host.invalidateText();
         postEdit( false );
      }
      else if ( dispatchCount > 0 )
         cancelPending();

      return postEdit;
   }

   /** Deletes the selection and places the IME editor at the anchor. */
   void placeEditor()
   {
      // Deletes the selection as a recorded edit, then places the editor: over the whole host plus
      // one pixel each way by default, or in multiline mode over the caret's row, from 2 pixels
      // above the caret rectangle with 5 pixels more than the row height, shifted 3 left and 4
      // wider than fieldWidth when host.hasHost().
      deleteSelectionInternal();
      if ( anchor == null )
         return;

      TextLine row = anchor.getTable();

      selectionRect =
         row.getCaretBounds( getLeftEdge(), anchor.getEnd(), anchor );

      anchor.applyCaretTo( editor );

      int x = 0, y = 0, w = host.getWidth()+1, h = host.getHeight()+1;

      if ( multiline && row != null )
      {
         y = (-2)+selectionRect.y;
         h = 5+row.getHeight();

         if ( host.hasHost() )
         {
            x += (-3);
            w = 4+fieldWidth;
         }
      }

      editor.place( x, y, w, h );
      repaintHost();
   }

   void commitEditor( boolean removeNotify )
   {
      // Nothing happens unless removeNotify is set and the editor text was committed.
      if ( removeNotify && commitEditorText() )
      {
         postEdit( false );
         this.relayout();
         host.invalidateText();
      }
   }

   public boolean commitEditorText()
   {
      boolean postEdit = false;

      // Get the latest text of the IME editor.

      String text = editor.getText();

      // The editor text is cut at the anchor's offset relative to its segment origin and replaces
      // the selection with reason 2; for example, offset 7 in a segment with origin 5 keeps the
      // editor text from index 2. A non-text cell returns true without changing anything.
      if ( anchor.getCellData().isText() )
      {
         int charIndex = anchor.getOffset();
         int row = anchor.getRow();
         postEdit =
            replaceSelection(
               text.substring(
                  charIndex - anchor.getTable().getSegment( row ).getOrigin()),
                  false, 2 );
      }
      else
      {
         synchronized (getLock())
         {
            postEdit = true;
         }
      }

      return postEdit;
   }

   public void dispatchToHandler( boolean onFlag, ClientContext context )
   {
      // Hands this controller to the client's platform input-method handler, if there is one.
      InputMethodHandler handler = context.getPlatformLayer();
      if ( null != handler )
         handler.updateTarget( this, onFlag );
   }

   void cancelComposition( boolean undoAll )
   {
      // With undoAll false, the composed text is removed, the caret returns to its start and a
      // recorded selection deletion is undone when undoable is set. With undoAll true, the
      // composed text stays and the caret keeps its index; only the marks are dropped.
      composePending = false;
      if ( markStart != null )
      {
         int caretIndex;

         if ( !undoAll )
         {
            caretIndex = getIndexOf( markStart );
            if ( markStart != markEnd )
               mergeAcross( markStart, markEnd );
         }
         else
            caretIndex = getIndexOf( caret );

         markStart = null;
         markEnd = null;

         // relayout must run before setAnchor because removal changed the nodes and the saved
         // index has to resolve against fresh lines.
         relayout();

         setAnchor( caretIndex );
         updateState(false, true);

         resetScroll();
         if ( undoable && !undoAll )
            undoManager.undo();
      }
      if ( undoable )
         undoable = false;

      typing = false;
   }

   private String getMarkedText()
   {
      // null while no composition is in progress.
      String status = null;

      if ( markStart != null )
         status = getTextBetween( markStart, markEnd, false );

      return status;
   }

   /**
    * Inserts a composed string. The composed range (markStart to markEnd)
    * replaces any previous composition; a selection in effect when the
    * composition starts is deleted as a recorded edit.
    */
   void setComposedText( String text )
   {
      // No effect unless editing with an anchor or caret, or when text equals what is already
      // marked.
      if ( !isEditing() || ( anchor == null && caret == null ) )
         return;
      if ( text.equals( getMarkedText() ) )
         return;

      composePending = false;
      // On the first call of a composition, a selection is deleted as a recorded edit of type 3
      // and undoable set; a collapsed caret simply starts the composition. Later calls remove the
      // previous composed text before inserting the new one.
      if ( markStart == null )
      {
         if ( anchor != caret )
         {
            int editType = 3;

            // Record the deletion of the selection before the composed
            // text replaces it.

            String cursorText = getSelectionText( anchor, caret );
            int tipX = anchor.getCaretX();
            int tipStart = getOffsetOf( anchor, tipX );

            int tipX2 = caret.getCaretX();
            int tipStart2 = getOffsetOf( caret, tipX2 );

            int lowStart = tipStart;
            if ( tipStart2 < tipStart )
            {
               lowStart = tipStart2;
            }

            // The edit record stores position indices mapped from character offsets; both bounds
            // equal the lower end because the deletion leaves an empty range.
            int start1 = mapIndex( tipStart );
            int end1 = mapIndex( tipStart2 );
            int lowStart2 = mapIndex( lowStart );

            EditOperation e = new EditOperation( this, editType );
            e.setRange( start1, end1 );
            e.setText( cursorText );
            e.setRangeBounds( lowStart2, lowStart2 );
            this.recordEdit( e );

            markStart = mergeAcross( anchor, caret );

            undoable = true;
         }
         else
            markStart = caret;
      }
      else if ( markStart != markEnd )
      {
         // Remove the previous composition range.

         mergeAcross( markStart, markEnd );
      }

      // The offset is captured before insertion because the relayout inside insertAtFiltered
      // replaces the positions; markStart is resolved again from it below.
      int tipX = markStart.getCaretX();
      int tipStart = getOffsetOf( markStart, tipX );

      // Filtering is off so composed text is not clamped to maxLength.
      int tipEnd = insertAtFiltered( markStart, text, false );
      if ( tipEnd != -1 )
      {
         markStart = getPositionAt( mapIndex( tipStart ) );
         markEnd = getPositionAt( tipEnd );

         if ( markEnd != null )
         {
            // The caret collapses at the end of the composed text; no slots are fired here.
            anchor = markEnd;
            caret = markEnd;
            selectionRect = null;
            hasSelection = true;
            blinkOn = true;
            host.checkSizeChange();
            flushAndRepaint();
         }
      }
   } // setComposedText

   /**
    * Commits the given string in place of the composed range, or replaces
    * the current selection when no composition is in effect.
    */
   void autoComplete( String str )
   {
      // Ignored while composePending is set by setText.
      if ( composePending )
         return;

      boolean postEdit = false;
      if ( markStart != null )
      {
         int editType = 6;
         // The first commit after a reset records type 7, later ones type 6.
         if ( !typing )
         {
            typing = true;
            editType = 7;
         }

         // The marked text is removed before str is inserted through insertAt, so the committed
         // text is clamped to maxLength.
         if ( markStart != markEnd )
            mergeAcross( markStart, markEnd );

         int start = getIndexOf( markStart );
         int end = insertAt( markStart, str );

         if ( end != -1 )
         {
            anchor = getPositionAt( end );
            markEnd = markStart;

            if ( anchor != null )
            {
               caret = anchor;
               selectionRect = null;
               hasSelection = true;
               dispatchCount++;
               postEdit = true;

               EditOperation e = new EditOperation( this, editType );
               e.setRange( start, start );
               e.setRangeBounds( start, end );
               e.setKey( str );

               this.recordEdit( e );
            }
         }

         markStart = null;
         markEnd = null;
      }
      else
      {
         // Without a composition the string simply replaces the selection with reason 2.
         postEdit =
            replaceRange( str, false, 2 );
      }

      if ( postEdit )
      {
         undoable = false;
         host.checkSizeChange();
         commitState();

         postEdit( false );
         resetScroll();
      }

      // commitState resets dispatchCount, so cancelPending runs only when no commit happened while
      // caret moves were pending.
      if ( dispatchCount > 0 )
         cancelPending();
   }

   void moveAnchor( int off )
   {
      synchronized (getLock())
      {
         // Offsets are counted from the start of the composition.
         setAnchor( getIndexOf( markStart ) + off );
         flushAndRepaint();
      }
   }

   void moveCaret( int off )
   {
      synchronized (getLock())
      {
         setCaret( getIndexOf( markStart ) + off );
         flushAndRepaint();
      }
   }

   Rectangle getRectAt( int offset )
   {
      // Returns a 1×1 rectangle at (1, 1) without a composition; otherwise the line comes from the
      // offset within the composition and the bounds from the anchor.
      Rectangle startBounds = new Rectangle( 1, 1, 1, 1 );

      if ( markStart != null )
      {
         startBounds = getPositionAt( getIndexOf( markStart ) + offset ).getTable()
            .getCaretBounds( getLeftEdge(), anchor.getEnd(), anchor );
      }

      return startBounds;
   }

   String getTextRange( int startIndex, int endIndex )
   {
      // Joins raw node text and cuts it to [startIndex, endIndex); -1 means 0 for the start and
      // the composition start for the end. Example: nodes "abc" and "def" with 1 and 4 collect
      // "abcdef", stop there since 6 ≥ 4, truncate to "abcd" and return "bcd".
      int pos = 0;
      StringBuffer buff = new StringBuffer();

      if ( startIndex == -1 )
         startIndex = 0;
      if ( endIndex == -1 )
         endIndex = this.getIndexOf( markStart );

      for ( HtmlNode node = head.getNext(); node != tail; node = node.getNext() )
      {
         String text = node.getText();
         if ( text != null )
         {
            buff.append( text );
            pos += text.length();
            if ( endIndex <= pos )
            {
               buff.setLength( endIndex );
               break;
            }
         }
      }

      String text = buff.toString();

      if ( startIndex > 0 )
         text = text.substring( startIndex );

      return text;
   }

   /** Selects at the specified point in the html. */
   public boolean selectAtPoint( int x, int y, boolean doubleClicked, boolean oncur )
   {
      // Clears the remembered column and converts host coordinates to layout coordinates. A link's
      // command is dispatched even when not editable, after which false is returned. With oncur
      // only the caret moves, extending the selection, and the anchor is set when missing.
      this.preferredColumn = 0;

      TextPosition linkTip = getPositionAtPoint( x + getLeftOffset(), y - getTopInset() );
      if ( linkTip == null )
         return false;
      HtmlNode segment = linkTip.getCellData();
      boolean editable = isInteractive();
      boolean link = false;

      if ( segment != null )
         link = segment.isLink();
      if ( !editable && !link )
         return false;

      if ( link )
      {
         String commandName = null;
         if ( segment != null )
            commandName = segment.getCommand();

         if ( commandName != null )
            dispatchCommand( commandName );
      }

      if ( !editable ) return false;

      if ( oncur )
      {
         caret = linkTip;
         if ( anchor == null )
            anchor = caret;
      }
      else
      {
         anchor = linkTip;
         caret = anchor;
      }

      // hasSelection is set only while editing; the positions are reported as applied.
      if ( anchor != null && isEditing() )
         hasSelection = true;
      selectionRect = null;
      updateState(false, true);

      return true;
   }

   public boolean handleMouseMove( int x, int y )
   {
      // Shows the tooltip of the node under the pointer or hides it; returns false in all cases.
      synchronized (getLock())
      {
         x += getLeftOffset();
         y -= getTopInset();

         TextPosition position = getPositionAtPoint( x, y );
         if ( position != null )
         {
            HtmlNode node = position.getCellData();

            String tip = null;
            if ( node != null ) tip = node.getTooltip();
            if ( tip != null ) showTooltip( tip, x, y );
            else hideTooltip();
         }
      }

      return false;
   }

   public boolean handleMouseExit( int x, int y )
   {
      hideTooltip();
      return true;
   }

   public boolean handleDrag( int x, int y )
   {
      // Only acts when focused and interactive, and then returns true.
      if ( !focused || !isInteractive() ) return false;

      boolean selected = true;

      synchronized (getLock())
      {
         x += getLeftOffset();
         y -= getTopInset();

         TextPosition linkTip = getPositionAtPoint( x, y );

         if ( linkTip != null )
         {
            // Dragging back onto the anchor collapses the selection; outside editing mode the
            // selection is then dropped and no state is reported.
            if ( getIndexOf( anchor ) != getIndexOf( linkTip ) )
            {
               caret = linkTip;
               hasSelection = true;
               selectionRect = null;
               flushAndRepaint();
            }
            else
            {
               caret = anchor;
               selectionRect = null;

               if ( !isEditing() )
               {
                  selected = false;
                  hasSelection = false;
               }
               else
                  hasSelection = true;
            }
         }
      }

      if ( selected )
         updateState(false, true);

      return true;
   }

   public boolean handleDragRelease( int x, int y )
   {
      // Returns true only when a collapsed selection was cleared and blinking stopped.
      if ( !focused || !isInteractive() )
         return false;

      boolean selectionConsumed = false;

      if ( !isEditable() )
      {
         int anchorIndex = -1;
         if ( anchor != null ) anchorIndex = getIndexOf( anchor );
         int caretIndex = -1;
         if ( caret != null ) caretIndex = getIndexOf( caret );

         if ( anchorIndex == caretIndex )
         {
            clearSelection();
            notifyCaretChange(false);
            selectionRect = null;
            selectionConsumed = true;
         }
      }

      return selectionConsumed;
   }

   public boolean handleClickCount( int clickCount, int x, int y )
   {
      // A double click selects the word at the point through getWordBoundary in both directions, a
      // triple click the whole row; other counts or no position return false. The anchor and caret
      // are set after the lock is released.
      if ( !focused || !isInteractive() )
         return false;

      int startIndex = -1, endIndex = -1;
      boolean selected = false;

      synchronized (getLock())
      {
         TextPosition linkTip = getPositionAtPoint( x + getLeftOffset(), y - getTopInset() );

         if ( linkTip != null )
         {
            switch ( clickCount )
            {
               case 2:
               {
                  // Select the word at the point.

                  int index = getIndexOf( linkTip );

                  startIndex = getWordBoundary( linkTip, index, true );
                  endIndex = getWordBoundary( linkTip, index, false );

                  selected = true;
                  break;
               }
               case 3:
               {
                  // Select the line at the point.

                  TextLine lineTip = linkTip.getTable();

                  if ( lineTip != null )
                  {
                     startIndex = getIndexOf( lineTip.getStartPosition() );
                     endIndex = getIndexOf( lineTip.getEndPosition() );

                     selected = true;
                  }

                  break;
               }
            } // switch
         }
      }

      if ( selected )
      {
         setAnchor( startIndex );
         setCaret( endIndex );
         updateState(false, true);
      }

      return selected;
   }

   /** In response to a typed character event, filters out the character
    * and routes the single character to the text replacement. */
   public boolean typeChar( char ch )
   {
      // Returns false without change for NUL, the two delete codes and control characters other
      // than '\n'; otherwise the character replaces the selection with reason 6, and true comes
      // back.
      switch ( ch )
      {
         case '\0':
         case KeyEvent.VK_BACK_SPACE:
         case KeyEvent.VK_DELETE: return false;
      }

      // Reject control characters, unless they are line-endings

      if ( ch < ' ' && ch != '\n' ) return false;

      // Filter the character first if an input mask is in force,
      // otherwise apply the case mode to the character.

      if ( inputMask != null )
      {
         // A character the mask rejects comes back as '\0'.
         ch = filterChar( ch );
         if ( ch == '\0' ) return false;
      }
      else
         switch ( caseMode )
         {
            case 1: ch = Character.toUpperCase( ch ); break;
            case 2: ch = Character.toLowerCase( ch ); break;
         }

      return replaceSelection( new String( new char[] { ch } ), false, 6 );
   }

   // Returns the date mask placeholders between the
   // given mask positions.

   private String extractDigits( int p1, int p2 )
   {
      // Example: mask "MM/DD/YY" with p1 0 and p2 5 gives "00/00"; other mask characters add
      // nothing.
      StringBuffer buff = new StringBuffer();

      for ( int index=p1; index < p2; ++index )
      {
         switch ( inputMask[index] )
         {
            case 'M':
            case 'm':
            case 'D':
            case 'd':
            case 'Y':
            case 'y': buff.append( "0" ); break;
            case '/': buff.append( "/" ); break;
         }
      }
      return buff.toString();
   }

   // Formats the text in the edit control
   // using the currently specified input mask

   private void formatMask( boolean isDelete )
   {
      // Rebuilds the text against the mask: the integer part is walked right to left, the unused
      // mask fills in, the result is reversed and the fraction, percent sign and slash are added.
      // adjust counts characters added before the caret. Example: mask "$##" and text "12" build
      // "21", add '$', reverse to "$12", and adjust 1 moves the anchor one place right.
      int selStart = getMinSelection();
      int adjust = 0;

      char[] chars = text.toCharArray();

      int maskPtr, scanPtr, charCount;
      charCount = chars.length;

      // A trailing '%' is left out of the walk and added back later when the mask has one.
      if ( charCount > 0 && chars[charCount-1] == '%' )
        --charCount;

      scanPtr = charCount-1;
      int endPos = 0;
      maskPtr = inputMask.length-1;

      // Determine the endpoints of the actual data
      // string and mask.

      int currPos = text.indexOf( "." );
      int maskPos = findPointIndex();
      // With a '.' in the mask, only the text left of its point is walked, against the mask
      // positions left of the mask's point.
      if ( maskPos != -1 )
      {
         maskPtr = maskPos-1;
         if ( currPos != -1 ) scanPtr = currPos-1;
      }

      StringBuffer buff = new StringBuffer();
      char ch;

      // A '$' in the text is skipped without using a mask position.
      for ( int index = scanPtr; index >= endPos; --index )
      {
         ch = chars[index];

         if ( ch != '$' )
         {
            switch ( inputMask[maskPtr] )
            {
               case 'a':
                  if ( Character.isLetterOrDigit( ch ) )
                     buff.append( ch );
                  break;

               case '$':
                  buff.append( "$" );
                  break;

               case '%':
                  buff.append( "%" );
                  break;

               // Example: text "1234" with mask "#,###" appends "432", then the comma position
               // adds ",1" and raises adjust, giving "1,234" after the reverse.
               case ',':
               {
                  if ( ch != ',' )
                  {
                     if ( adjust >= 0 )
                     {
                        ++adjust;
                        buff.append( "," );
                        buff.append( ch );
                     }
                     else
                     {
                        buff.append( ch );
                        if ( index > 0 )
                        {
                           ++adjust;
                           buff.append( "," );
                        }
                     }
                  }
                  else
                     buff.append( "," );
                  break;
               }
               case '#':
               // Non-digits are dropped at digit positions; a comma dropped this way lowers
               // adjust.
               case '0':
                  if ( Character.isDigit( ch ) )
                     buff.append( ch );
                  else if ( ch == ',' )
                     --adjust;
                  break;
              default:
                  if ( ch != '$' ) buff.append( ch );
            }
            --maskPtr;
         }
      }

      // Unused mask positions left of the data add a '$', and date placeholders only when deleting
      // at the selection start.
      for ( int index=maskPtr; index >= 0; --index )
      {
         ch = inputMask[index];

         switch ( ch )
         {
            case 'M':
            case 'm':
            case 'D':
            case 'd':
            case 'Y':
            case 'y':
            {
               if ( isDelete && maskPtr == selStart )
                 buff.append( "0" );
               break;
            }

            case '$':
               buff.append( ch );
               if ( text.indexOf( "$" ) == -1 )
                  ++adjust;
               break;
         }
      }

      // The string has been built right-justified; reverse it
      // and add the trailing data from the decimal point.

      StringBuffer buff2 = buff;
      // Built right to left, so it is reversed here.
      buff = buff2.reverse();

      // With a point in the text, its fraction is copied unchanged; with none, a point is appended
      // when typing at the mask's point position.
      if ( maskPos != -1 )
      {
         if ( currPos != -1 )
         {
            for ( int index = scanPtr+1; index < charCount; ++index )
               buff.append( chars[index] );
         }
         else if ( selStart == maskPos && !isDelete )
         {
            buff.append( "." );
            adjust += 1;
         }
      }

      // Handle fixed right percent sign

      if ( findPercentIndex() != -1 )
         buff.append( "%" );

      // Handle slash

      if ( selStart < inputMask.length )
      {
         // When the selection start falls on a '/' and the text ends exactly there, the slash is
         // appended; adjust moves the caret past it either way.
         ch = inputMask[selStart];

         switch ( ch )
         {
            case '/':
            {
               if ( buff.length() == selStart )
                  buff.append( ch );

              adjust += 1;
            }
         } // switch
      }

      String newText = buff.toString();
      // Reparse and layout run only when the formatted text differs.
      if ( !newText.equals( text ) )
      {
         text = newText;
         reparse();
         relayout();
      }

      // The anchor moves to the selection start plus adjust.
      if ( adjust != 0 )
      {
         setAnchor( selStart+adjust );
         flushAndRepaint();
      }
   } // formatMask

   /** Returns the index of the decimal point in the mask, or -1. */
   private int findPointIndex()
   {
      // Index of the first '.' in the mask, or -1 without one or without a mask.
      int point = -1;
      if ( inputMask != null )
         for ( int mp = 0; mp<inputMask.length; ++mp )
            if ( inputMask[mp] == '.' )
            {
               point = mp; break;
            }

      return point;
   }

   private int findPercentIndex()
   {
      // Index of the first '%' in the mask, or -1.
      int point = -1;
      if ( inputMask != null )
         for ( int mp = 0; mp<inputMask.length; ++mp )
            if ( inputMask[mp] == '%' )
            {
               point = mp; break;
            }

      return point;
   }

   private boolean hasSlashInMask()
   {
      // True when any mask position is '/', the mark of a date mask in this class.
      boolean slash = false;
      if ( inputMask != null )
      {
         for ( int mp = 0; mp<inputMask.length; ++mp )
         {
            if ( inputMask[mp] == '/' )
            {
               slash = true;
               break;
            }
         }
      }
      return slash;
   }

   private boolean hasRange()
   {
      // True only with a caret whose index differs from the anchor's.
      boolean range = false;
      if ( caret != null && getIndexOf( anchor ) != getIndexOf( caret ) )
         range = true;
      return range;
   }

   private int getMinSelection()
   {
      // The smaller of the anchor and caret indices, or -1 without an anchor.
      int selectionStart = -1;
      if ( anchor != null )
      {
         selectionStart = getIndexOf( anchor );
         if ( caret != null )
         {
            int testPoint = getIndexOf( caret );
            if ( testPoint < selectionStart )
              selectionStart = testPoint;
         }
      }
      return selectionStart;
   }

   private boolean maskHasDecimal()
   {
      boolean digits = false;
      if ( inputMask != null )
      {
         for ( int mp = inputMask.length-1; mp >= 0; --mp )
         {
            switch ( inputMask[mp] )
            {
               case '.':
                 digits = true;
                 break;
            }
         }
      }
      return digits;
   }

   private char charForDecimal( int selStart, int decPoint, int scanPtr, char ch )
   {
      // Digits are accepted freely when the text has no point yet. Left of the point they need the
      // text's point index below the mask's; right of it, fraction digits must be fewer than the
      // mask's. Example: mask "##.##" and text "1.5" give 3 - 2 = 1 < 5 - 3 = 2, so a digit after
      // the point is accepted.
      char insert = '\0';
      int pos = findPointIndex();
      if ( pos > -1 )
      {
         if ( decPoint > -1 )
         {
            if ( selStart <= decPoint )
            {
               if ( decPoint < pos )
                 insert = ch;
            }
            else if ( selStart > decPoint )
            {
               if ( scanPtr - (decPoint+1) < inputMask.length - (pos+1) )
                 insert = ch;
            }
         }
         else
           insert = ch;
      }
      return insert;
   }

   private char filterChar( char ch )
   {
      // Uses the current input mask to decide which
      // characters are appropriate as the current
      // edit character.

      char filteredChar = ch;

      // The check runs on the text as if the selection were already replaced, so overwriting
      // selected characters is judged against the shorter text.
      if ( inputMask != null )
      {
         int selStart = 0;
         int decPoint = 0;
         int charLen = 0;

         if ( text != null )
         {
            String current = text;
            if ( anchor != null )
            {
               selStart = getIndexOf( anchor );

               if ( caret != null )
               {
                  int selEnd = getIndexOf( caret );

                  if ( selStart != selEnd )
                  {
                     if ( selEnd < selStart )
                     {
                        int temp = selStart;
                        selStart = selEnd;
                        selEnd = temp;
                     }

                     // Build the text as if the selection were replaced.

                     String begin = text.substring( 0, selStart );
                     current = new StringBuffer().append( begin ).append( text.substring( selEnd ) ).toString();
                  }
               }
            }
            charLen = current.length();
            decPoint = current.indexOf( "." );

            // Adjust the start for positions after the decimal point,
            // since the mask is right justified.

            int maskPos = findPointIndex();
            // Positions after the point are moved into mask coordinates, since the mask is
            // right-justified; example: mask "###.##" and text "1.2" with the selection at 3 use
            // mask index 3 + (3 - 1) = 5.
            if ( maskPos > -1 && decPoint != -1 && selStart > decPoint )
                selStart = maskPos + (selStart - decPoint);
         }

         // A full text under a mask without '/' accepts no further character.
         if ( !hasSlashInMask() && charLen == inputMask.length )
            return '\0';

         if ( selStart >= 0 && selStart < inputMask.length )
         {
            char mc = inputMask[selStart];
            switch ( mc )
            {
               // '!' upper-cases the character and '^' lower-cases it.
               case '!':
                  filteredChar = Character.toUpperCase( ch );
                  break;

               case '0':
               case '#':
               {
                  filteredChar = '\0';

                  if ( Character.isDigit( ch ) )
                  {
                     // A digit in a mask with a point is passed to charForDecimal to check room on
                     // its side of the point.
                     if ( maskHasDecimal() )
                        filteredChar = charForDecimal( selStart, decPoint, charLen, ch );
                     else
                        filteredChar = ch;
                     break;
                  }
                  // A point is accepted only when the text has none yet and the mask has one
                  // further right.
                  if ( ch == '.' && decPoint == -1 )
                  {
                     for ( int mp = selStart+1; mp < inputMask.length; ++mp )
                     {
                        if ( inputMask[mp] == '.' )
                        {
                           filteredChar = ch;
                           break;
                        }
                     }
                  }
                  break;
               }

               // A '$' position accepts the dollar sign itself or a digit.
               case '$':
               {
                  if ( ch != '$' )
                  {
                     filteredChar = '\0';
                     if ( Character.isDigit( ch ) )
                        filteredChar = ch;
                  }
                  break;
               }

               // Literal positions accept only the same character.
               case '.':
               case '%':
               case '/':
                 if ( ch != mc ) filteredChar = '\0';
                 break;

               case ',':
               {
                  filteredChar = '\0';
                  if ( ch == ',' && !Character.isDigit( ch ) )
                     break;
                  filteredChar = ch;
                  break;
               }

               // Date positions accept digits only.
               case 'M':
               case 'm':
               case 'D':
               case 'd':
               case 'Y':
               case 'y':
               {
                 if ( !Character.isDigit( ch ) )
                   filteredChar = '\0';
                 break;
               }

               case '^':
                  filteredChar = Character.toLowerCase( ch );
                  break;

               case 'a':
               {
                 if ( !Character.isLetterOrDigit( ch ) )
                   filteredChar = '\0';
                 break;
               }
            } // switch
         }
         else
            filteredChar = '\0';
      }

      return filteredChar;
   }

   private boolean isNavigationKey( int code, boolean isControl )
   {
      // These are the codes handleKeyPress dispatches to the movement methods, the insert-mode
      // toggle and Enter handling; delete and backspace count only while editing. For control
      // letters the search in "ZYXVAC" starts at 0 while editing and at 4 otherwise, so only A and
      // C qualify then; KeyEvent letter codes equal the upper-case characters.
      int[] navKeys = { 0x27, 0x25, 0x28, 0x26, 0x24,
         0x23, 0x21, 0x22, 0x9b, KeyEvent.VK_ENTER
      };

      for ( int index = 0; index < navKeys.length; ++index )
         if ( code == navKeys[index] ) return true;

      // If we are editing, then accept the delete and backspace keys

      if ( isEditing() && ( code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE ) )
         return true;

      // Check the control shortcuts; only copy and select all when not editing

      return isControl && -1 < "ZYXVAC".indexOf( code, isEditing() ? 0 : 4 );
   }

   public boolean handleKeyPress( KeyEvent e )
   {
      // Shift or control without a focused interactive state returns false; Escape reparses; any
      // other key outside the navigation set returns false. Otherwise the result is whether the
      // chosen action did something.
      int code = e.getKeyCode();

      boolean isControl = e.isControlDown();
      boolean selOnCur = e.isShiftDown();

      if ( ( !isFocusedInteractive() && selOnCur ) ||
         ( !isFocusedInteractive() && isControl ) )
         return false;

      if ( code == KeyEvent.VK_ESCAPE ) return escape();

      if ( !isNavigationKey( code, isControl ) ) return false;

      switch ( code )
      {
         case KeyEvent.VK_BACK_SPACE: return deleteChar( true );

         case KeyEvent.VK_ENTER: return handleEnter( e );

         // Each code goes to one movement method; shift extends the selection, and control moves
         // by document for the end methods and by word or paragraph for the horizontal and
         // vertical ones.
         case 0x21: return movePage( selOnCur, true );
         case 0x22: return movePage( selOnCur, false );
         case 0x23: return moveEnd( selOnCur, isControl );
         case 0x24: return moveHome( selOnCur, isControl );
         case 0x25: return moveHorizontal( selOnCur, isControl, true );
         case 0x26: return moveVertical( selOnCur, isControl, true );
         case 0x27: return moveHorizontal( selOnCur, isControl, false );
         case 0x28: return moveVertical( selOnCur, isControl, false );

         case KeyEvent.VK_A:
            // Select-all runs under the lock and reports positions as applied only when lines
            // exist.
            synchronized (getLock())
            {
               boolean selectAll = selectAll();
               if (selectAll)
                  updateState(false, true);

               return selectAll;
            }

         case KeyEvent.VK_X:
         case KeyEvent.VK_C:
         {
            // X cuts, C only copies.
            return copyOrCut( code != KeyEvent.VK_C );
         }

         case KeyEvent.VK_V:
         {
            return pasteClipboard();
         }

         case KeyEvent.VK_Y:
         case KeyEvent.VK_Z:
         {
            // Z undoes, Y redoes.
            return undoRedo( code != KeyEvent.VK_Y );
         }

         case KeyEvent.VK_DELETE:
            return deleteChar( false );

         case 0x9b: return toggleInsertMode( e );

      } // switch key main

      return false;
   } // handleKeyPress

   public boolean isEditable()
   {
      // True while editing, while forced, or when the host reports a text editor.
      return isEditing() || isInteractive() || host.hasTextEditor();
   }

   /** Gains the focus for this controller. */
   public boolean focusGained()
   {
      // For an editable controller the remembered column is cleared and a selection ensured; the
      // editor, when present, gets the focus.
      focused = true;

      if ( isEditable() )
      {
         preferredColumn = 0;
         ensureSelection();
      }

      if ( editor != null )
        editor.requestFocus();

      return true;
   }

   /** Ensures that there is a selection range defined, using the initial
    * selection setting when no anchor exists. */
   protected void ensureSelection()
   {
      // Acts only when no anchor exists, then reports the new positions as applied.
      int startIndex = -1, endIndex = -1;

      if ( anchor == null )
      {
         int actualMode = initialSelect;
         // Outside interactive mode only modes 1 and 2 survive; 3 and 4 fall back to the start.
         if ( !isInteractive() && actualMode != 2 )
              actualMode = 1;

         switch ( actualMode )
         {
            case 1:
            {
               startIndex = endIndex = 0;
               break;
            }
            case 2:
            {
               startIndex = endIndex = 999999999;
               break;
            }
            case 3:
            {
               startIndex = 0;
               endIndex = 999999999;
               break;
            }
            case 4:
            {
               startIndex = getDefaultStart();
               endIndex = getDefaultEnd( startIndex );
               break;
            }
         }

         // The 999999999 marker resolves to the end of the last line through the fallback in
         // findPosition.
         anchor = getPositionAt( startIndex );

         // With differing ends the caret is placed separately, the end marker meaning the last
         // line's end; equal ends collapse the caret onto the anchor.
         if ( startIndex != endIndex )
         {
            if ( endIndex != -1 && endIndex != 999999999 )
               caret = getPositionAt( endIndex );
            else
            {
               // Set the caret at the end of the last line.

               TextLine currentLine = lineTail.getPrev();
               if ( currentLine != null && currentLine != lineHead )
                  caret = currentLine.getEndPosition();
            }
         }
         else
            caret = anchor;

         selectionRect = null;
         hasSelection = true;
         updateState(false, true);
      }
   } // ensureSelection

   private int getDefaultStart()
   {
      // Prefers the applied anchor index of slot 1, then the offset of slot 5 mapped through
      // mapIndex, and falls back to 0.
      int value = getAppliedInt(1, -1);

      if (value == -1)
      {
         value = getAppliedInt(5, -1);
         if (value != -1)
            value = mapIndex(value);
         else
            value = 0;
      }

      return value;
   }

   /**
    * Gets the default end index of the selection from the applied values.
    * @param startIndex The start index of the selection range.
    */
   private int getDefaultEnd(int startIndex)
   {
      // Prefers the applied caret index of slot 2, then the offset of slot 6 mapped; otherwise the
      // start in multiline mode or the end marker in a single line.
      int value = getAppliedInt(2, -1);

      if (value == -1)
      {
         value = getAppliedInt(6, -1);
         if (value != -1)
            value = mapIndex(value);
         else
         {
            value = multiline ? startIndex : 999999999;
         }
      }

      return value;
   }

   /** Removes the input focus for this controller. */
   public boolean focusLost()
   {
      // Returns false when not focused. Composition is committed and a change event fired first,
      // then the selection is cleared when collapsed or when anchorMode is not 1, and blinking
      // stops.
      if ( !focused ) return false;
      focused = false;

      commitPendingEdit();
      fireChangeIfModified();

      if ( anchor == caret || anchorMode != 1 )
         clearSelection();

      selectionRect = null;
      notifyCaretChange(false);

      return true;
   }

   protected void commitPendingEdit()
   {
      // Composed text is read, removed and inserted again through insertAt, clamped by maxLength,
      // as ordinary text recorded with type 7, leaving the caret after it. The input method is
      // told to end composition whether or not there was text.
      boolean updateSelection = false;

      // Commit the composed text at focus lost

      if ( markStart != null && markStart != markEnd )
      {
         int editType = 7;

         String typedText = getTextBetween( markStart, markEnd, false );
         mergeAcross( markStart, markEnd );

         int start = getIndexOf( markStart );
         int end = insertAt( markStart, typedText );

         if ( end != -1 )
         {
            markStart = getPositionAt( end );
            markEnd = markStart;

            if ( markEnd != null )
            {
               anchor = markEnd;
               caret = markEnd;
               selectionRect = null;
               hasSelection = true;
               dispatchCount++;
               updateSelection = true;
               markStart = null;
               markEnd = null;

               EditOperation e = new EditOperation( this, editType );
               e.setRange( start, start );
               e.setRangeBounds( start, end );
               e.setKey( typedText );
               this.recordEdit( e );
            }
         }
      }

      if ( updateSelection )
      {
         host.checkSizeChange();
         commitState();
         postEdit( false );
         resetScroll();
      }

      notifyHandlers();
   }

   protected void notifyHandlers()
   {
      // Only on a JVM for which PlatformInfo.isJvm12Plus is true, and only when the client has a
      // platform handler.
      if ( PlatformInfo.isJvm12Plus() )
      {
         InputMethodHandler handler = host.getClient().getPlatformLayer();
         if ( null != handler )
            handler.endComposition2( host );
      }
   }

   /** Selects all text, commits the state and fires the submit event. */
   private void submit()
   {
      // Enter in a single-line field: selects everything, commits all slots and fires text event
      // 0.
      synchronized (getLock())
      {
         selectAll();
      }
      commitState();
      host.fireTextEvent( 0 );
   }

   private void fireChangeIfModified()
   {
      // Fires text event 1 with the refreshed text when revision moved since the last change
      // event; otherwise only reports pending positions unapplied.
      if ( savedRevision < revision )
      {
         updateState(true, false);
         host.fireTextEvent( 1 );
         host.checkSizeChange();
         savedRevision = revision;
      }
      else
         updateState(false, false);
   }

   private void postEdit( boolean always )
   {
      // With always set, fires event 2 unconditionally and keeps the refreshed text. Otherwise it
      // fires only when the host has listeners for event 2, then restores the text field and
      // raises revision, which keeps savedRevision behind so a later fireChangeIfModified still
      // fires.
      if ( always || host.hasListeners( 2 ) )
      {
         String current = text;
         updateState(true, false);
         host.fireTextEvent( 2 );
         if ( !always )
         {
            text = current;
            revision++;
         }
      }
   }

   private void cancelPending()
   {
      // Reports pending state only when listeners for event 3 exist, fires event 3 either way and
      // resets the move count.
      if ( host.hasListeners( 3 ) )
         updateState(false, false);
      host.fireTextEvent( 3 );
      dispatchCount = 0;
   }

   void dispatchCommand( String command )
   {
      // Commands are not fired while editing; a line is printed instead.
      if ( isEditing() )
         System.out.println( new StringBuffer().append( "editing disables dispatch=" ).append( command ).toString() );
      else
         host.fireCommand( command );
   }

   protected void showTooltip( String tip, int x, int y )
   {
      // The previous tooltip is cancelled before the new one is shown at the given point.
      if ( hoverText != tip )
      {
         hoverText = tip;
         host.getClientModel().cancel( null );
         host.getClientModel().show( new Point( x, y ), host, tip );
      }
   }

   protected void hideTooltip()
   {
      if ( hoverText != null )
      {
         hoverText = null;
         host.getClientModel().cancel( null );
      }
   }

   void resetScroll()
   {
      // Scrolls back to the first position.
      scrollToCaret( getPositionAt( 0 ) );
      flushAndRepaint();
   }

   /** Drops the pending edit and scrolls the caret into view. */
   private void flushAndRepaint()
   {
      // Does not repaint: it drops pendingEdit, so a pending style does not survive a caret move,
      // and scrolls the caret into view.
      if ( pendingEdit != null )
      {
         pendingEdit.clear();
         pendingEdit = null;
      }
      scrollToCaret( caret );
   }

   private void scrollToCaret( TextPosition position )
   {
      // Null positions are ignored. Multiline asks the host to scroll vertically to the caret's
      // bounds; a single line adjusts horizontalOffset, resetting it to 0 whenever the line fits.
      if ( position != null )
      {
         if ( multiline )
         {
            Rectangle bounds = getCaretBounds( position.getTable(), position.getEnd(), position );
            int top = bounds.y;
            int bottom = bounds.y + bounds.height;
            host.scrollToView( top, bottom );
         }
         else
         {
            Rectangle bounds = host.getBounds();
            if ( bounds.height != 0 && bounds.width != 0 )
            {
               Insets insets = host.getInsets();
               int right = bounds.width - insets.right;
               TextLine line = position.getTable();
               int index = getIndexOf( position );
               Rectangle caretBounds = getCaretBounds( line, position.getEnd(), position );
               int caretRight = caretBounds.x + caretBounds.width;

               // Scroll horizontally with some extra room
               // when not near the line ends.

               if ( line.getWidth() <= right )
                  this.horizontalOffset = 0;
               else if ( caretRight > right )
               {
                  // Example: right edge 100 and caret right 120 add 20, and 30 more when more than
                  // 5 positions follow the caret on its line; the left case mirrors this.
                  this.horizontalOffset += caretRight - right;
                  if ( index + 5 < getIndexOf( line.getEndPosition() ) )
                     this.horizontalOffset += 30;
               }
               else if ( caretBounds.x < insets.left )
               {
                  this.horizontalOffset -= insets.left - caretBounds.x;
                  if ( index > 5 )
                     this.horizontalOffset -= 30;
               }
            }
         }
      }
   }

   public void reparseAndLayout()
   {
      reparse();
      // Without a fixed width (-1), layout uses a fixed fallback width of 2222.
      int width = host.getFixedWidth();
      if ( width == -1 )
         width = 2222;
      layoutLines( width );
   }

   public void reparse()
   {
      // Nodes are rebuilt from text under the lock. A markup parse is tried only while
      // isPrimaryEnabled; otherwise, or when the text is not well formed, the text is added as
      // plain nodes and stateEnabled is cleared.
      synchronized (getLock())
      {
         clearNodes();
         HtmlParser parser = new HtmlParser( this );
         if ( parser != null )
         {
            boolean parsed = false;
            HtmlStyle style = getDefaultStyle();
            if ( isPrimaryEnabled() )
               parsed = parser.isWellFormed( text, style, head );
            if ( !parsed )
            {
               stateEnabled = false;
               parser.addText( text, style, head, multiline );
            }
         }
      }
   }

   public void repaintHost()
   {
      if ( host != null )
         host.repaint();
   }

   public void relayout()
   {
      // Lays out into the host width minus its left and right insets.
      Insets insets = host.getInsets();
      layoutLines( host.getBounds().width - (insets.left + insets.right) );
   }

   public Dimension getPreferredSize( int width )
   {
      // For a width other than the last layout's, lays the nodes into temporary lines so the live
      // lines, anchor and caret stay untouched; a negative width becomes 2222. Single-line text
      // fields sum content heights instead of full line heights.
      if ( width != lastWidth )
      {
         synchronized (getLock())
         {
            TextLine first = new TextLine();
            TextLine line = new TextLine();
            first.insertAfter( line );
            boolean secondary = isSecondaryEnabled();
            if ( width < 0 )
               width = 2222;
            for ( HtmlNode node = head.getNext(); node != tail; node = node.getNext() )
               line = node.layoutInto( width, line, secondary, wrapEnabled );

            boolean tight = usesTextHeight();
            int height = 0;
            int maxWidth = 0;
            for ( TextLine current = first.getNext(); current != null; current = current.getNext() )
            {
               if ( current.getWidth() > maxWidth )
                  maxWidth = current.getWidth();
               if ( tight )
                  height += current.getContentHeight();
               else
                  height += current.getHeight();
            }
            return new Dimension( maxWidth, height );
         }
      }
      return getLayoutSize( width );
   }

   public void layoutLines( int width )
   {
      // The icon space is taken from the width. Anchor, caret and composition ends are saved as
      // indices before the lines are cleared, because the positions belong to the old lines, and
      // are resolved again afterwards.
      synchronized (getLock())
      {
         int available = width - host.getIconSpace();
         int anchorIndex = -1;
         int caretIndex = -1;
         int markStartIndex = -1;
         int markEndIndex = -1;
         if ( anchor != null )
            anchorIndex = getIndexOf( anchor );
         if ( caret != null )
            caretIndex = getIndexOf( caret );
         if ( markStart != null )
            markStartIndex = getIndexOf( markStart );
         if ( markEnd != null )
            markEndIndex = getIndexOf( markEnd );

         clearLines();
         TextLine line = new TextLine();
         lineHead.insertAfter( line );
         boolean secondary = isSecondaryEnabled();
         for ( HtmlNode node = head.getNext(); node != tail; node = node.getNext() )
            line = node.layoutInto( available, line, secondary, wrapEnabled );

         // Remove a trailing empty line.

         if ( line.getSegmentCount() == 0 )
         {
            TextLine previous = line.getPrev();
            TextLine next = line.getNext();
            previous.setNext( next );
            next.setPrev( previous );
            line.clear();
         }

         computeVerticalOffset();
         // The caret is restored only when it differs from the anchor, since setAnchor has already
         // collapsed it onto the anchor.
         if ( anchorIndex > -1 )
            setAnchor( anchorIndex );
         if ( caretIndex > -1 && caretIndex != anchorIndex )
            setCaret( caretIndex );
         if ( markStartIndex > -1 )
            markStart = getPositionAt( markStartIndex );
         if ( markEndIndex > -1 )
            markEnd = getPositionAt( markEndIndex );
         // The stored width excludes the icon space.
         lastWidth = available;
      }
   }

   protected void computeVerticalOffset()
   {
      // Only with host vertical alignment and a positive width; each line is aligned horizontally
      // while its height is summed.
      verticalOffset = 0;
      if ( host.hasVerticalAlign() )
      {
         Rectangle bounds = host.getBounds();
         int width = bounds.width;
         if ( width > 0 )
         {
            int total = 0;
            Insets insets = host.getInsets();
            int available = width - (insets.left + insets.right);
            for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
            {
               line.setAlignment( available );
               total += line.getHeight();
            }
            int height = bounds.height - insets.top - insets.bottom;
            // Example: height 101 and total 40 centre at 101 / 2 - 20.0 = 30, using integer
            // division on the height; bottom alignment gives 61.
            switch ( verticalAlign )
            {
               case 1:
                  verticalOffset = (int) ( height / 2 - total / 2.0 );
                  return;
               case 2:
                  verticalOffset = height - total;
                  return;
               default:
                  verticalOffset = 0;
                  return;
            }
         }
      }
   }

   public void clearNodes()
   {
      // Cutting the link at tail first makes the loop end on null as well as on tail.
      tail.getPrevious().setNext( null );
      HtmlNode next;
      for ( HtmlNode node = head.getNext(); node != null && node != tail; node = next )
      {
         next = node.getNext();
         node.clear();
      }
      head.setNext( tail );
      tail.setPrevious( head );
   }

   public void clearLines()
   {
      // Same cut-and-clear pattern as clearNodes, for the line list.
      lineTail.getPrev().setNext( null );
      TextLine next;
      for ( TextLine line = lineHead.getNext(); line != null && line != lineTail; line = next )
      {
         next = line.getNext();
         line.clear();
      }
      lineHead.setNext( lineTail );
      lineTail.setPrev( lineHead );
   }

   public int getVerticalOffset(){ return verticalOffset; }

   public int getBaselineOffset()
   {
      // Ascent of the first line, which is the lineTail sentinel when no lines exist.
      int ascent = 0;
      TextLine line = lineHead.getNext();
      if ( line != null )
         ascent = line.getAscent();
      return ascent;
   }

   int getTopInset()
   {
      // Converts host y to layout y together with the vertical alignment shift.
      return host.getInsets().top + verticalOffset;
   }

   int getLeftOffset()
   {
      // Converts host x to layout x by adding the scroll and removing the inset; getLeftEdge is
      // the reverse.
      Insets insets = host.getInsets();
      return horizontalOffset - insets.left;
   }

   int getLeftEdge()
   {
      return host.getInsets().left - horizontalOffset;
   }

   public Dimension getLayoutSize( int width )
   {
      // Measures the current lines, ignoring the width argument.
      int maxWidth = 0;
      int height = 0;
      synchronized (getLock())
      {
         boolean tight = usesTextHeight();
         for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
         {
            if ( line.getWidth() > maxWidth )
               maxWidth = line.getWidth();
            if ( tight )
               height += line.getContentHeight();
            else
               height += line.getHeight();
         }
      }
      return new Dimension( maxWidth, height );
   }

   private boolean usesTextHeight()
   {
      // True only for a single-line TextFieldComponent host.
      boolean tight = false;
      if ( host instanceof TextFieldComponent && !host.isMultiLine() )
         tight = true;
      return tight;
   }

   protected HtmlStyle getDefaultStyle()
   {
      // Uses the host font, or one built from its family and size when none is set, plus the host
      // foreground and this controller's alignment, read-only flag and style name.
      Font font = host.getFont();
      if ( font == null )
         font = Style.getFont( host.getFontFamily(), Font.PLAIN, host.getFontSize() );
      return new HtmlStyle( font.getName(), font.getStyle(), font.getSize(), host.getForeground(),
         textAlign, readOnly, styleName, null, null );
   }

   public FontMetrics getFontMetrics()
   {
      return getDefaultStyle().getFontMetrics();
   }

   public void paint( Graphics g, int x, int y, int width, int height )
   {
      // Nothing is drawn for a zero size. The width is remembered for placeEditor, scroll and
      // vertical offset shift the origin, and composition is drawn last over the text.
      if ( width == 0 && height == 0 )
         return;
      if ( this.fieldWidth != width )
         this.fieldWidth = width;

      int left = x - horizontalOffset;
      int top = y + verticalOffset;
      if ( hasSelection )
         paintSelection( g, left, top, width );
      else
         paintLines( g, left, top, width );
      if ( markStart != null )
         paintComposition( g, x, y, width );
   }

   protected int getMaxLineWidth()
   {
      // Widest line, the reference for aligning lines in paintLines.
      int maxWidth = 0;
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         if ( line.width > maxWidth )
            maxWidth = line.width;
      }
      return maxWidth;
   }

   protected void paintLines( Graphics g, int x, int y, int width )
   {
      // y is advanced before each line is painted, and painting stops once y passes the host
      // height. Lines without their own align offset are placed against the widest line.
      Dimension size = this.host.getSize();
      size.width = width;
      int maxWidth = getMaxLineWidth();
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         int lineWidth = size.width;
         y += line.getHeight();
         int shift = 0;
         if ( line.alignOffset == 0 )
         {
            int contentWidth = line.width;
            if ( maxWidth != contentWidth )
            {
               int alignment = line.getAlignment();
               if ( alignment == 1 )
               {
                  // Example: widest 100 and content 41 give half 20 from integer division, so the
                  // shift is (int)(50 - 20 + 0.5) = 30.
                  double half = contentWidth / 2;
                  shift = (int) ( maxWidth / 2 - half + 0.5 );
               }
               else if ( alignment == 2 )
                  shift = maxWidth - contentWidth;
            }
         }
         line.paint( g, this, lineWidth, x + shift, y, false );
         if ( y > size.height )
            break;
      }
   }

   protected boolean shouldPaintCaret()
   {
      // True without a host text editor, or with one while editing.
      boolean hasEditor = host.hasTextEditor();
      return !hasEditor || hasEditor && isEditing();
   }

   protected void paintSelection( Graphics g, int x, int y, int width )
   {
      // Each line is painted according to its place in the selection: state 0 before it, 2 on the
      // first line of a multi-line selection, 1 inside, 3 on its last line, 4 on a single-line
      // selection and 5 after it. The caret rectangle is computed once per invalidation on the
      // caret's line.
      Dimension size = host.getSize();
      size.width = width;
      TextLine anchorLine = anchor.getTable();
      TextLine caretLine = caret.getTable();
      TextLine closingLine = null;
      TextLine caretRow = caretLine;
      TextPosition first = anchor;
      TextPosition last = caret;
      int state = 0;
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         int lineWidth = size.width;
         y += line.getHeight();
         if ( focused && caretRow == line && selectionRect == null && shouldPaintCaret() )
         {
            selectionRect = getCaretRect( caretRow, y, anchor, caret );
            notifyCaretChange( true );
         }

         // Track whether the line opens, continues or closes the selection.

         switch ( state )
         {
            // When the caret's line comes first the ends swap, so painting always runs from the
            // earlier end to the later one.
            case 0:
               if ( anchorLine != caretLine )
               {
                  if ( anchorLine == line )
                  {
                     closingLine = caretLine;
                     state = 2;
                     break;
                  }
                  if ( caretLine == line )
                  {
                     closingLine = anchorLine;
                     first = caret;
                     last = anchor;
                     state = 2;
                  }
                  break;
               }
               if ( anchorLine == line )
                  state = 4;
               break;
            case 1:
               if ( line == closingLine )
                  state = 3;
               break;
         }

         switch ( state )
         {
            case 0:
            case 5:
               line.paint( g, this, lineWidth, x, y, false );
               break;
            case 1:
               line.paint( g, this, lineWidth, x, y, true );
               break;
            case 2:
               line.paintWithCaret( g, this, lineWidth, x, y, false, first );
               state = 1;
               break;
            case 3:
               line.paintWithCaret( g, this, lineWidth, x, y, true, last );
               state = 5;
               break;
            case 4:
               line.paintSelection( g, this, lineWidth, x, y, first, last );
               state = 5;
               break;
         }
         if ( y > size.height )
            break;
      }

      // A collapsed caret is drawn in XOR mode with the host background. In overwrite mode with
      // segment or underline shapes, the block takes the colour of the later end's node and is
      // also XOR-drawn; other selections fill the rectangle normally.
      if ( blinkOn && selectionRect != null && shouldPaintCaret() )
      {
         boolean xorMode = false;
         if ( anchor == caret )
         {
            xorMode = true;
            g.setXORMode( host.getBackground() );
         }
         else if ( insertMode == 2 && ( selectMode == 2 || selectMode == 3 ) )
         {
            int caretIndex = getIndexOf( caret );
            int anchorIndex = getIndexOf( anchor );
            TextPosition position = caret;
            if ( caretIndex < anchorIndex )
               position = anchor;
            setGraphicsBackground( g, position.getCellData().getContext().getColor(), false );
            xorMode = true;
            g.setXORMode( host.getBackground() );
         }
         g.fillRect( selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height );
         if ( xorMode )
            g.setPaintMode();
      }
   }

   protected Rectangle getCaretRect( TextLine line, int y, TextPosition start, TextPosition end )
   {
      // In overwrite mode with shape 2 or 3, the block sits at the later of the two ends.
      TextPosition position = end;
      if ( insertMode == 2 )
      {
         switch ( selectMode )
         {
            case 2:
            case 3:
               if ( start != end )
               {
                  int endIndex = getIndexOf( end );
                  if ( getIndexOf( start ) > endIndex )
                     position = start;
               }
               break;
         }
      }
      return getCaretBounds( line, y, position );
   }

   protected Rectangle getCaretBounds( TextLine line, int y, TextPosition position )
   {
      // Picks the segment or underline shape only in overwrite mode; otherwise the ordinary caret
      // bounds.
      Rectangle bounds;
      if ( insertMode == 2 )
      {
         switch ( selectMode )
         {
            case 2:
               bounds = line.getSegmentBounds( getLeftEdge(), y, position );
               break;
            case 3:
               bounds = line.getUnderlineBounds( getLeftEdge(), y, position );
               break;
            default:
               bounds = line.getCaretBounds( getLeftEdge(), y, position );
               break;
         }
      }
      else
         bounds = line.getCaretBounds( getLeftEdge(), y, position );
      return bounds;
   }

   protected void paintComposition( Graphics g, int x, int y, int width )
   {
      // A composition spanning lines is painted from its start offset to the end of its first
      // line, whole middle lines, then up to its end offset; on one line a single range is
      // painted.
      host.getSize().width = width;
      int left = markStart.getStart() + x - horizontalOffset;
      int top = markStart.getEnd() + y + verticalOffset;
      int startRow = markStart.getRow();
      int startOffset = markStart.getOffset();
      int endRow = markEnd.getRow();
      int endOffset = markEnd.getOffset();
      TextLine startLine = markStart.getTable();
      TextLine endLine = markEnd.getTable();
      if ( startLine != endLine )
      {
         startLine.paintFromIndex( g, top, startRow, startOffset );
         for ( TextLine line = startLine.getNext(); line != endLine; line = line.getNext() )
         {
            top += line.getHeight();
            line.paintAll( g, top );
         }
         endLine.paintUpToIndex( g, top + endLine.getHeight(), endRow, endOffset );
         return;
      }
      startLine.paintRange( g, left, top, startRow, startOffset, endRow, endOffset );
   }

   public void notifyCaretChange( boolean visible )
   {
      // Starts or stops the shared blinker of this controller.
      CaretBlinker.forController( this ).setBlinking( visible );
   }

   public void toggleBlink()
   {
      // Blinking turns the caret on only while editing; the repaint covers the caret rectangle
      // plus 5 pixels of height.
      if ( blinkOn )
         blinkOn = false;
      else
         blinkOn = isEditing();
      if ( selectionRect != null )
         host.repaint( selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height + 5 );
   }

   /** Maps a character offset to a position index. */
   protected int mapIndex( int offset )
   {
      // Converts a character offset to a position index by walking lines with getTotalLength.
      // Negative offsets count as 0, and an offset past all lines maps to the last line's last
      // offset.
      int index = -1;
      int base = 0;
      TextLine last = null;
      if ( offset < 0 )
         offset = 0;
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         last = line;
         int end = base + line.getTotalLength();
         if ( offset <= end )
         {
            index = last.getOffsetAt( offset, base );
            break;
         }
         base = end;
      }
      if ( index == -1 )
      {
         if ( offset >= 0 )
            index = last.getLastOffset();
         else
            index = last.getFirstOffset();
      }
      return index;
   }

   public Rectangle getCharBounds( int index )
   {
      // null when no position exists; otherwise the character's bounds on its line at the current
      // scroll.
      Rectangle bounds = null;
      TextPosition position = getPositionAt( index );
      if ( position != null )
         bounds = position.getTable().getBounds( getLeftEdge(), position.getEnd(), position );
      return bounds;
   }

   public TextFormat getFormatAt( int index )
   {
      // Reads the font, decoration and selection-dependent colours of the node at the index; bold
      // sets both the bold and strong flags.
      TextFormat format = new TextFormat();
      HtmlStyle style = null;
      boolean selected = isSelected( index );
      TextPosition position = getPositionAt( index );
      if ( position != null )
         style = position.getCellData().getContext();
      if ( style != null )
      {
         Font font = style.createFont();
         if ( font != null )
         {
            format.setFamily( font.getFamily() );
            format.setFontName( font.getName() );
            format.setFontSize( font.getSize() );
            format.setBold( font.isBold() );
            format.setStrong( font.isBold() );
         }
         format.setDecoration( style.getDecoration() );
         Color foreground = getSelectionForeground( selected, style.getColor() );
         if ( foreground != null )
            format.setForeground( foreground );
         Color background = getSelectionBackground( selected, style.getColor() );
         if ( background != null )
            format.setBackground( background );
      }
      return format;
   }

   /** The colours, text and tooltip of the node at a character index. */
   public ComponentStyle getCharAttributes( int index )
   {
      // An empty style comes back when no position exists at the index.
      ComponentStyle attributes = new ComponentStyle();
      TextPosition position = getPositionAt( index );
      if ( position != null )
      {
         HtmlNode node = position.getCellData();
         boolean selected = isSelected( index );
         Color color = node.getContext() != null ? node.getContext().getColor() : null;
         attributes.setFillColor( getSelectionBackground( selected, color ) );
         attributes.setStrokeColor( getSelectionForeground( selected, color ) );
         attributes.setText( node.getText() );
         attributes.setTooltip( node.getTooltip() );
         attributes.setIndex( index );
      }
      return attributes;
   }

   /** The horizontal alignment offset of the first line. */
   public int getFirstLineOffset()
   {
      // 0 when there are no lines.
      TextLine line = lineHead.getNext();
      if ( line == null || line == lineTail )
         return 0;
      return line.getAlignOffset();
   }

   protected Color getSelectionForeground( boolean selected, Color c )
   {
      // Selected text uses textColor or the host foreground; unselected text gets the host
      // background.
      Color color;
      if ( selected )
      {
         if ( textColor != null )
            color = textColor;
         else
            color = host.getForeground();
      }
      else
         color = host.getBackground();
      return color;
   }

   protected Color getSelectionBackground( boolean selected, Color c )
   {
      // Selected text gets highlightColor or the host background; others keep c; both go through
      // host.getEffectiveColor.
      if ( selected )
      {
         if ( highlightColor != null )
            c = highlightColor;
         else
            c = host.getBackground();
      }
      return host.getEffectiveColor( c );
   }

   protected boolean isSelected( int index )
   {
      // The range is half-open; example: anchor 5 and caret 2 select indices 2, 3 and 4.
      boolean selected = false;
      if ( anchor != null && caret != null )
      {
         int anchorIndex = getIndexOf( anchor );
         int caretIndex = getIndexOf( caret );
         if ( caretIndex < anchorIndex )
         {
            if ( index >= caretIndex && index < anchorIndex )
               selected = true;
         }
         else if ( index >= anchorIndex && index < caretIndex )
            selected = true;
      }
      return selected;
   }

   public int getIndexAtPoint( int x, int y )
   {
      // x and y are layout coordinates; 0 when no position is found.
      int index = 0;
      TextPosition position = getPositionAtPoint( x, y );
      if ( position != null )
         index = getIndexOf( position );
      return index;
   }

   protected TextPosition getPositionAt( int index )
   {
      // The flag value true is passed to TextPosition lookup; internal callers needing the other
      // lookup use findPosition with false.
      return findPosition( index, true );
   }

   protected TextPosition findPosition( int index, boolean flag )
   {
      // Each line covers getTotalSpan positions plus one for its break. Negative indices count as
      // 0, an index past all lines gives the end of the last line, and null comes back only when
      // no lines exist.
      TextPosition position = null;
      int base = 0;
      int bottom = 0;
      TextLine last = null;
      if ( index < 0 )
         index = 0;
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         last = line;
         bottom += line.getHeight();
         int end = base + line.getTotalSpan();
         if ( index <= end )
         {
            position = last.getPositionAtX( index, base, bottom, flag );
            break;
         }
         base = end + 1;
      }
      if ( position == null && last != null )
      {
         if ( index >= 0 )
            position = last.endPositionAt( bottom );
         else
            position = last.startPositionAt( bottom );
      }
      return position;
   }

   protected TextPosition getPositionAtPoint( int x, int y )
   {
      // The first line whose accumulated bottom exceeds y is hit-tested at x; below all lines the
      // end of the last line is used. An exception prints the coordinates and returns whatever was
      // found.
      TextPosition position = null;
      try
      {
         int bottom = 0;
         TextLine last = null;
         for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
         {
            bottom += line.getHeight();
            last = line;
            if ( y < bottom )
            {
               position = last.getPositionAtPoint( x, bottom );
               break;
            }
         }
         if ( position == null && last != null )
            position = last.endPositionAt( bottom );
         return position;
      }
      catch ( Exception e )
      {
         System.out.println( new StringBuffer().append( "x) " ).append( x ).append( "y) " ).append( y ).toString() );
      }
      return position;
   }

   /** Deletes the selection, or the character beside the caret when the
    * selection is collapsed. */
   protected boolean deleteSelection( boolean leftSide )
   {
      // Returns false without a caret, for a backspace at the very start, or when nothing would be
      // removed. A collapsed selection removes one character to the left (type 4) or right (type
      // 5); a range is type 3.
      if ( caret == null )
         return false;

      int anchorX = anchor.getCaretX();
      int anchorOffset = getOffsetOf( anchor, anchorX );
      int caretX = caret.getCaretX();
      int caretOffset = getOffsetOf( caret, caretX );
      if ( anchorOffset == 0 && caretOffset == 0 && leftSide )
         return false;

      int editType = 3;
      boolean collapsed = false;
      int lowOffset = anchorOffset;
      if ( anchorOffset != caretOffset )
      {
         if ( anchorOffset > caretOffset )
            lowOffset = caretOffset;
      }
      else
      {
         if ( leftSide )
         {
            caretOffset--;
            lowOffset = caretOffset;
            editType = 4;
         }
         else
         {
            caretOffset++;
            editType = 5;
         }
         collapsed = true;
      }

      // Character offsets become position indices for the edit record and for the moved caret.
      int startIndex = mapIndex( anchorOffset );
      int endIndex = mapIndex( caretOffset );
      if ( collapsed )
         caret = getPositionAt( endIndex );

      // Without a date mask the removed text is recorded for undo and the anchor collapses at the
      // lower end.
      if ( !hasSlashInMask() )
      {
         String removed = getSelectionText( anchor, caret );
         if ( removed == null || removed.length() == 0 )
            return false;

         mergeAcross( anchor, caret );
         relayout();
         int lowIndex = mapIndex( lowOffset );
         EditOperation e = new EditOperation( this, editType );
         e.setRange( startIndex, endIndex );
         e.setText( removed );
         e.setRangeBounds( lowIndex, lowIndex );
         recordEdit( e );
         setAnchor( lowIndex );
         flushAndRepaint();
      }
      else
      {
         // With a date mask, the deleted digits are replaced by placeholders.

         if ( endIndex < startIndex )
         {
            int temp = endIndex;
            endIndex = startIndex;
            startIndex = temp;
         }
         // With a date mask, digits are replaced by "0" placeholders through replaceRange instead
         // of being removed, and the caret goes to the start for backspace or the end for delete.
         String placeholders = extractDigits( startIndex, endIndex );
         if ( placeholders == null || placeholders.length() == 0 )
            return false;

         replaceRange( placeholders, false, 6 );
         int newIndex = endIndex;
         if ( leftSide )
            newIndex = startIndex;
         setAnchor( newIndex );
         flushAndRepaint();
      }

      return true;
   }

   protected boolean moveHome( boolean extend, boolean toDocument )
   {
      if ( caret == null )
         return false;

      TextLine line = null;
      if ( toDocument )
      {
         TextLine first = lineHead.getNext();
         if ( first != null && first != lineTail )
            line = first;
      }
      else
         line = caret.getTable();

      boolean moved = false;
      if ( line != null )
         moved = moveTo( extend, line.getStartPosition(), true );
      return moved;
   }

   protected boolean moveEnd( boolean extend, boolean toDocument )
   {
      if ( caret == null )
         return false;

      TextLine line = null;
      if ( toDocument )
      {
         TextLine last = lineTail.getPrev();
         if ( last != null && last != lineHead )
            line = last;
      }
      else
         line = caret.getTable();

      boolean moved = false;
      if ( line != null )
         moved = moveTo( extend, line.getEndPosition(), true );
      return moved;
   }

   protected boolean movePage( boolean extend, boolean up )
   {
      if ( caret == null )
         return false;

      // The caret's getStart and getEnd serve as x and y, and the page size is the host's content
      // height.
      int x = caret.getStart();
      int y = caret.getEnd();
      int page = host.getContentHeight();
      int target;
      if ( up )
         target = y - page;
      else
         target = y + page;
      return moveTo( extend, getPositionAtPoint( x, target ), true );
   }

   protected boolean moveHorizontal( boolean extend, boolean byWord, boolean left )
   {
      // One position left or right, or to the word boundary with byWord; extend moves only the
      // caret.
      if ( caret == null )
         return false;

      this.preferredColumn = 0;
      int index = getIndexOf( caret );
      if ( byWord )
         index = getWordBoundary( caret, index, left );
      else if ( left )
         index--;
      else
         index++;

      if ( extend )
         setCaret( index );
      else
         setAnchor( index );
      updateState(false, true);
      flushAndRepaint();
      return true;
   }

   protected boolean moveVertical( boolean extend, boolean byParagraph, boolean up )
   {
      if ( caret == null )
         return false;

      boolean resetColumn = true;
      TextLine line = caret.getTable();
      TextPosition target = null;
      if ( byParagraph )
      {
         // Up by paragraph goes to the current line's start, or the previous line's when already
         // there; down goes to the next line's start.
         if ( up )
         {
            if ( line.isAtStart( caret ) )
               line = line.getPrev();
         }
         else
            line = line.getNext();
         target = line.getStartPosition();
      }
      else
      {
         if ( up )
         {
            TextLine previous = line.getPrev();
            if ( previous != null && previous != lineHead )
               line = previous;
         }
         else
         {
            TextLine next = line.getNext();
            if ( next != null && next != lineTail )
               line = next;
         }

         if ( line != null )
         {
            // Keep the preferred column when moving across shorter lines.

            int x = caret.getStart();
            // The column is the larger of the caret x and the remembered column; when the target
            // line is too short, the caret goes to its end and the column is kept for the next
            // move.
            if ( this.preferredColumn > x )
               x = this.preferredColumn;
            int bottom = line.getBottom();
            target = line.getPositionAtPoint( x, bottom );
            if ( target == null )
            {
               this.preferredColumn = x;
               resetColumn = false;
               target = line.endPositionAt( bottom );
            }
         }
      }
      return moveTo( extend, target, resetColumn );
   }

   protected boolean moveTo( boolean extend, TextPosition position, boolean resetColumn )
   {
      // Returns false for a null position; otherwise moves, reports positions as applied and
      // scrolls.
      boolean moved = false;
      if ( position != null )
      {
         int index = getIndexOf( position );
         if ( extend )
            setCaret( index );
         else
            setAnchor( index );
         updateState(false, true);
         if ( resetColumn )
            this.preferredColumn = 0;
         flushAndRepaint();
         moved = true;
      }
      return moved;
   }

   protected boolean pasteClipboard()
   {
      // Case mode is applied before line handling.
      String s = host.getClient().getClipboard().getContents();
      switch ( caseMode )
      {
         case 1:
            s = s.toUpperCase();
            break;
         case 2:
            s = s.toLowerCase();
            break;
      }

      // Multiline converts CR-LF pairs to LF; a single line keeps only the text before the first
      // LF, dropping a CR before it, so "ab\r\ncd" becomes "ab".
      if ( multiline )
      {
         // Convert CR-LF line ends to LF.

         StringBuffer buffer = new StringBuffer();
         String lineBreak = "\r\n";
         for ( int index = s.indexOf( lineBreak ); index != -1; index = s.indexOf( lineBreak ) )
         {
            buffer.append( s.substring( 0, index ) );
            buffer.append( '\n' );
            s = s.substring( index + lineBreak.length() );
         }
         buffer.append( s );
         s = buffer.toString();
      }
      else
      {
         // Keep only the first line.

         int index = s.indexOf( 10 );
         if ( -1 < index )
         {
            if ( index > 0 && s.charAt( index - 1 ) == '\r' )
               index--;
            s = s.substring( 0, index );
         }
      }

      boolean pasted = false;
      if ( s.length() > 0 )
         pasted = replaceSelection( s, false, 1 );
      return pasted;
   }

   protected boolean copyOrCut( boolean cut )
   {
      boolean deleted = false;
      // Copy and cut both do nothing while readOnly is set. Returns true only when a cut deleted
      // text.
      if ( !readOnly )
      {
         String selected = getSelectedTextInternal( true );
         if ( selected.length() > 0 )
         {
            host.getClient().getClipboard().setContents( selected );
            if ( cut )
            {
               deleted = deleteSelectionInternal();
               if ( deleted )
               {
                  commitState();
                  postEdit( false );
               }
            }
         }
      }
      return deleted;
   }

   protected boolean undoRedo( boolean undo )
   {
      boolean done = false;
      // Fires the change event only when the undo or redo took effect.
      if ( undoManager != null )
      {
         if ( undo )
            done = undoManager.undo();
         else
            done = undoManager.redo();
         if ( done )
            postEdit( false );
      }
      return done;
   }

   protected boolean escape()
   {
      // Throws away node edits not yet written back to text by rebuilding nodes and lines from the
      // stored string.
      reparse();
      relayout();
      return true;
   }

   protected boolean toggleInsertMode( KeyEvent e )
   {
      boolean toggled = false;
      // Fires the text entry mode name as a property and forces the caret rectangle to be
      // recomputed in its new shape.
      if ( modeToggleable )
      {
         String[] properties = new String[2];
         properties[0] = AttributeNames.TEXT_ENTRY_MODE;
         if ( insertMode == 1 )
         {
            insertMode = 2;
            properties[1] = LabelBridge.TEXT_ENTRY_MODE_NAMES[1];
         }
         else
         {
            insertMode = 1;
            properties[1] = LabelBridge.TEXT_ENTRY_MODE_NAMES[0];
         }
         selectionRect = null;
         host.fireProperties( properties );
         toggled = true;
      }
      return toggled;
   }

   protected boolean handleEnter( KeyEvent e )
   {
      boolean handled = true;
      // A single line submits; multiline inserts the Enter key code as a character, which KeyEvent
      // defines as '\n'.
      if ( !multiline )
         submit();
      else
      {
         e.consume();
         handled = typeChar( (char) e.getKeyCode() );
      }
      return handled;
   }

   protected int getOffsetOf( TextPosition position, int caretX )
   {
      // Sums full line lengths before the position's line, then adds the offset within it.
      int offset = 0;
      int row = position.getRow();
      TextLine target = position.getTable();
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         if ( line == target )
         {
            offset += line.getXOfOffset( row, caretX );
            break;
         }
         offset += line.getTotalLength();
      }
      return offset;
   }

   protected int getIndexOf( TextPosition position )
   {
      // Sums getTotalSpan plus one for each line before the position's line, then adds the index
      // within it.
      int index = 0;
      TextLine target = position.getTable();
      for ( TextLine line = lineHead.getNext(); line != lineTail; line = line.getNext() )
      {
         if ( line == target )
         {
            index += line.getXOfSegment( position.getRow(), position.getOffset() );
            break;
         }
         index += line.getTotalSpan() + 1;
      }
      return index;
   }

   private int getWordBoundary( TextPosition position, int index, boolean backward )
   {
      // At a line start going back, the search continues from the previous line's end; at a line
      // end going forward, from the next line's start. The boundary itself comes from that line's
      // getAdjustedOffset.
      int boundary = index;
      TextLine line = position.getTable();
      int row = position.getRow();
      int offset = position.getOffset();
      if ( backward )
      {
         if ( line.isAtStart( position ) )
         {
            TextLine previous = line.getPrev();
            if ( previous != null && previous != lineHead )
            {
               line = previous;
               TextPosition end = line.getEndPosition();
               if ( end != null )
               {
                  row = end.getRow();
                  offset = end.getOffset();
               }
            }
         }
      }
      else if ( line.isAtEnd( position ) )
      {
         TextLine next = line.getNext();
         if ( next != null && next != lineTail )
         {
            line = next;
            TextPosition start = line.getStartPosition();
            if ( start != null )
            {
               row = start.getRow();
               offset = start.getOffset();
            }
         }
      }
      if ( line != null )
         boundary = line.getAdjustedOffset( backward, index, row, offset );
      return boundary;
   }

   private boolean deleteSelectionInternal()
   {
      // Records the removal as type 0, collapses the anchor at the lower end and reports positions
      // as applied; returns true in all cases.
      int anchorIndex = getIndexOf( anchor );
      int caretIndex = getIndexOf( caret );
      int lowIndex = anchorIndex;
      if ( anchorIndex != caretIndex && anchorIndex > caretIndex )
         lowIndex = caretIndex;

      EditOperation e = new EditOperation( this, 0 );
      e.setRange( anchorIndex, caretIndex );
      e.setText( getSelectionText( anchor, caret ) );
      mergeAcross( anchor, caret );
      relayout();
      setAnchor( lowIndex );
      updateState(false, true);
      e.setRangeBounds( lowIndex, lowIndex );
      recordEdit( e );
      return true;
   }

   /** Removes the text between the two positions and returns the
    * position at the lower end. */
   protected TextPosition mergeAcross( TextPosition start, TextPosition end )
   {
      // Removes the text between the two positions in either order. Across nodes, the start node
      // keeps its head, the end node its tail, and nodes fully covered are unlinked and cleared;
      // when the whole content would go, the first node stays with the default style. The returned
      // position is looked up on the current lines, which are not rebuilt here.
      int startIndex = getIndexOf( start );
      int endIndex = getIndexOf( end );
      TextPosition low;
      if ( startIndex > endIndex )
      {
         end = start;
         low = findPosition( endIndex, false );
         startIndex = endIndex;
      }
      else
         low = findPosition( startIndex, false );

      HtmlNode startNode = low.getTable().getViewAt( low.getRow() );
      int startX = low.getCaretX();
      HtmlNode endNode = end.getTable().getViewAt( end.getRow() );
      int endX = end.getCaretX();
      if ( startNode != endNode )
      {
         String head = startNode.getText().substring( 0, startX );
         startNode.setText( head );
         HtmlNode first;
         // An emptied start node is itself among the nodes to remove; an end node with text left
         // is kept.
         if ( head.length() > 0 )
            first = startNode.getNext();
         else
            first = startNode;

         String rest = endNode.getText().substring( endX );
         endNode.setText( rest );
         HtmlNode last;
         if ( rest.length() > 0 )
            last = endNode.getPrevious();
         else
            last = endNode;

         if ( startNode != last )
         {
            // Keep one node with a default style when everything is removed.

            if ( first.getPrevious() == this.head && last.getNext() == tail )
            {
               first.attributes = new Hashtable<>();
               first.context = getDefaultStyle();
               first = first.getNext();
            }
            HtmlNode before = first.getPrevious();
            HtmlNode after = last.getNext();
            before.setNext( after );
            after.setPrevious( before );
            if ( first != last )
            {
               HtmlNode next;
               for ( HtmlNode node = first; node != last; node = next )
               {
                  next = node.getNext();
                  node.clear();
               }
            }
            last.clear();
         }
      }
      else
      {
         String s = startNode.getText();
         StringBuffer buffer = new StringBuffer();
         buffer.append( s.substring( 0, startX ) );
         buffer.append( s.substring( endX ) );
         String remaining = buffer.toString();
         HtmlNode previous = startNode.getPrevious();
         HtmlNode next = startNode.getNext();
         // An emptied node is unlinked unless it is the first one, which stays so the list keeps a
         // node.
         if ( remaining.length() == 0 && previous != this.head )
         {
            previous.setNext( next );
            next.setPrevious( previous );
            startNode.setPrevious( null );
            startNode.setNext( null );
            startNode.clear();
         }
         else
         {
            int length = startNode.getText().length();
            startNode.setText( remaining );
            // Removing all of a node's text resets it to the default style.
            if ( endX - startX == length )
            {
               startNode.attributes = new Hashtable<>();
               startNode.context = getDefaultStyle();
            }
         }
      }
      revision++;
      return getPositionAt( startIndex );
   }

   /**
    * Creates the undo merger on first use.
    */
   protected void recordEdit( EditOperation e )
   {
      if ( undoManager == null )
         undoManager = new EventMerger();
      undoManager.pushEvent( e );
   }

   private String getSelectionText( TextPosition start, TextPosition end )
   {
      // Like getTextBetween, but every piece is formatted by formatText with markup while
      // isPrimaryEnabled, which is the form kept for undo.
      StringBuffer buffer = new StringBuffer();
      int startIndex = getIndexOf( start );
      int endIndex = getIndexOf( end );
      TextPosition low;
      if ( startIndex > endIndex )
      {
         end = start;
         low = findPosition( endIndex, false );
      }
      else
         low = findPosition( startIndex, false );

      HtmlNode startNode = low.getTable().getViewAt( low.getRow() );
      HtmlNode endNode = end.getTable().getViewAt( end.getRow() );
      int startX = low.getCaretX();
      int endX = end.getCaretX();
      if ( startNode != endNode )
      {
         String s = startNode.getText();
         if ( s != null )
            buffer.append( startNode.formatText( s.substring( startX ), isPrimaryEnabled() ) );
         for ( HtmlNode node = startNode.getNext(); node != tail && node != endNode; node = node.getNext() )
         {
            String s1 = node.getText();
            if ( s1 != null )
               buffer.append( node.formatText( s1, isPrimaryEnabled() ) );
         }
         String s1 = endNode.getText();
         if ( s1 != null )
            buffer.append( endNode.formatText( s1.substring( 0, endX ), isPrimaryEnabled() ) );
      }
      else
      {
         String s = startNode.getText();
         if ( s != null )
            buffer.append( startNode.formatText( s.substring( startX, endX ), isPrimaryEnabled() ) );
      }
      return buffer.toString();
   }

   public void syncText( String s )
   {
      // Replaces the text only when it differs, then reparses, lays out and fires the text slot
      // without applying positions.
      if ( s != null && text != null && !s.equals( text ) )
      {
         text = s;
         horizontalOffset = 0;
         verticalOffset = 0;
         reparse();
         relayout();
         updateState(true, false);
      }
   }

   public void resetOffsets()
   {
      horizontalOffset = 0;
      verticalOffset = 0;
   }
}

package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputContext;
import java.awt.im.InputMethodHighlight;
import java.awt.im.InputMethodRequests;
import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * The <CODE>InputMethodHandler</CODE> handles and filters <CODE>InputMethodEvents</CODE>
 * and <CODE>InputMethodRequests</CODE> on the target component according to the requirements
 * of a RichLabel for Text input and editing.
 */
public class InputMethodHandler implements InputMethodRequests, InputMethodListener {

/**
 * The <CODE>TextEditorController</CODE> containing the selected text caret/data
 */
    private TextEditorController textModel;

/**
 * The <CODE>RichLabel</CODE> for the current <CODE>TextEditorController</CODE>
 */
    private RichLabel textComponent;

/**
 * The <CODE>Component</CODE> to handle <CODE>InputMethod</CODE> interaction
 */
    private Component component;

/**
 * Saves the last backup of the Composition state of the <code>InputContext</code>
 */
    private boolean savedCompositionState = false;

/**
 * true while composition has been disabled by <code>suspendComposition</code>
 */
    private boolean compositionOverridden = false;

/**
 * true if InputContext.isCompositionEnabled() and InputContext.setCompositionEnabled()
 * are supported by the underlying JDK.  This must be verified at runtime.
 */
    private boolean compositionSupported = true;

/**
 * Classes looked up by <code>parseSubsets</code>, cached on first use.
 */
    static Class inputSubsetClass;
    static Class unicodeBlockClass;

/**
 * Creates the <CODE>InputMethodHandler</CODE> on the specified <CODE>Component</CODE>.
 *
 * @param   component
 *          the specific target <CODE>Component</CODE> that should be handled
 *          and adapted for supporting <CODE>InputMethodEvent</CODE>s and
 *          <CODE>InputMethodRequests</CODE>.
 */
    public InputMethodHandler(Component component) {

        this.component = component;
        // Records the composition state before any suspension, so a later restore in updateTarget
        // returns to it.
        this.component.addInputMethodListener(this);

        InputContext context = this.component.getInputContext();

        if (context != null) {
            savedCompositionState = queryCompositionEnabled(context);
        }
    }


/**
 * Detaches this <CODE>InputMethodHandler</CODE> from the target component.
 * <br>
 * The handler is no longer active after a call of this method is completed.
 */
    public void detach() {
        // Only the listener is removed; the composition state is not restored and the stored
        // target is kept.
        component.removeInputMethodListener(this);
    }

    /**
     * Uses the given label's own input context, not the handled component's; nothing happens when
     * the label has none.
     */
    public void endComposition2(RichLabel comp) {
	InputContext context = comp.getInputContext();
	if (context != null) {
	    context.endComposition();
	}
    }
/**
 * Handler method for target assignment changes.
 */
    public void updateTarget(TextEditorController newTarget, boolean receivesInput) {
        // Composition is switched off while a focused target is not editing, and restored from the
        // saved state once an editing target receives input. In the other cases only the saved
        // state is refreshed.
        InputContext context = component.getInputContext();
        if (context != null) {
            if (!newTarget.isEditing()) {
            	if (receivesInput) {
                    /* focused */
                    suspendComposition();
                    // Clearing this makes the code below drop the target, so a non-editing target
                    // never becomes the input target.
                    receivesInput = false;
                } else {
                    // update saved state to reflect current state
                    // in case java wants to enable composition
                    // when we don't want it to, so that this
                    // state can be restored when any element
                    // is later given focus.
                    if (queryCompositionEnabled(context)) {
                        // The saved state is only ever raised here, so an enabled state seen while
                        // unfocused is restored later.
                        savedCompositionState = true;
                    }
		}
            } else {
                if (receivesInput) {
                    // restore state if suspended
                    if (compositionOverridden) {
                        // Restores only what suspendComposition turned off; a state this handler
                        // did not override is left as it is.
                        setCompositionEnabled(
                            context, savedCompositionState
                        );
                        compositionOverridden = false;
                    }
                } else {
                    // update restorable state in case
                    // java has altered it.
                    savedCompositionState =
                        queryCompositionEnabled(context);
                }
            }
        }
        // Cleared first so every early return leaves no target; the InputMethodRequests callbacks
        // then answer null or 0.
        textModel = null;
        textComponent = null;
        if (!receivesInput) {
            return;
        }

        textModel = newTarget;
        if (textModel != null) {
            textComponent = textModel.host;
        }
        if (null != textComponent && null != textModel) {

            InputContext currentContext = context;
            if (null != currentContext) {
            	Locale loc = textComponent.resolveLocale();
        		if (null != loc) {
        		    // Asks the context for an input method matching the label's locale; skipped
        		    // when the label resolves none.
        		    currentContext.selectInputMethod(loc);
       			}

    		Object object = textComponent.getResources();
    		if (object != null) {
	        	// A non-null resource is expected to be a Character.Subset[]; any other type fails
	        	// this cast.
	        	Character.Subset[] subsets = (Character.Subset[]) object;
                    if (subsets.length == 0) {
                        // An empty array becomes null, which InputContext.setCharacterSubsets
                        // takes as allowing all characters.
                        subsets = null;
                    }
                    currentContext.setCharacterSubsets(subsets);
        	}
            }
        }
    }

    /**
     * Static method that parses a list of comma-separated subset names and returns an
     * array of <code>Character.Subset</code> references that can be passed to
     * <code>InputContext.setCharacterSubsets</code>.  The names must exactly match the
     * public static field names in either
     * <code>java.awt.im.InputSubset</code> or <code>Character.UnicodeBlock</code>
     * that denote subset objects.
     * @param subsets <code>String</code> containing the subset names, separated by commas
     * @return <code>Character.Subset[]</code> that relates to the <code>String</code>
     **/
    public static Character.Subset[] parseSubsets(String subsets) {
        Vector tmp = new Vector(4); /* temporary vector */
        // Each pass takes the text before the next comma: "KANJI,BASIC_LATIN" yields KANJI, then
        // BASIC_LATIN. Names are not trimmed, so a space after a comma makes the name match no
        // field.
        while (subsets != null) {
	    String name = subsets;
	    int index = subsets.indexOf(',');
	    if (index < 0) {
		subsets = null;
	    } else {
                name = subsets.substring(0, index);
		subsets = subsets.substring(index + 1);
	    }

	    // InputSubset is tried first, so a name defined in both classes resolves to its
	    // InputSubset field.
	    Field subsetObject = null;
	    try {
                	subsetObject = (inputSubsetClass != null ? inputSubsetClass :
                    (inputSubsetClass = loadClassNamed("java.awt.im.InputSubset"))
                    ).getField(name);
	    } catch (Exception e) {
	    }
	    if (subsetObject == null) {
		try {
                	subsetObject = (unicodeBlockClass != null
                    ? unicodeBlockClass :
                        (unicodeBlockClass = loadClassNamed("java.lang.Character$UnicodeBlock"))).getField(name);
		} catch (Exception e) {
		}
	    }
	    // Unknown names and unreadable fields are skipped without notice.
	    if (subsetObject != null) {
		try {
		    tmp.addElement(subsetObject.get(null));
		} catch (Exception e) {
		}
	    }
	}
	
	// A null input, or one with only unknown names, gives a zero-length array, never null.
	int size = tmp.size();
	Character.Subset[] array = new Character.Subset[size];
	for (int z = 0; z < size; z++) {
	    array[z] = (Character.Subset) tmp.elementAt(z);
	}
	return array;
    }
    
    /**
     * Static method that parses a locale name and returns a
     * reference to a <code>Locale</code> instance that corresponds
     * to the string passed.
     * @param locale a <code>String</code> containing a name of the form
     *  <code>&lt;language&gt;_&lt;country&gt;</code>; an empty name
     *  gives the default locale.
     * @return Locale the <code>Locale</code> corresponding to the
     * name or null if it cannot be created.
     */
    public static Locale parseLocale(String locale) {
	// locale must be non-null; only the empty string maps to the default locale.
	if (locale.length() == 0) {
	    return Locale.getDefault();
	}
	
	int index = locale.indexOf('_');
	String country = "";
	// Only the first underscore splits: "en_US" gives "en" and "US", while "en_US_x" keeps "US_x"
	// as the country. A leading underscore at index 0 is not treated as a separator.
	if (index > 0) {
	    country = locale.substring(index + 1);
	    locale = locale.substring(0, index);
	}
	try {
	    return new Locale(locale, country);
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * The iterator carries no attributes, so text handed to the input method is unstyled.
     */
    private static AttributedCharacterIterator createIterator(
        String text
    ) {
        AttributedString attributedString = new AttributedString(text);
        return attributedString.getIterator();
    }

    /**
     * The pre-suspension state is captured only on the first call, so repeated suspends do not
     * overwrite it with the already disabled state.
     */
    private void suspendComposition() {
        InputContext context = component.getInputContext();
        if (context == null) {
            // Without a context there is nothing to restore, so both flags are reset.
            savedCompositionState = false;
            compositionOverridden = false;
        } else {
            if (!compositionOverridden) {
                savedCompositionState = queryCompositionEnabled(context);
            }
            compositionOverridden = true;
            setCompositionEnabled(context,false);
	    }
    }

    /**
     * Implementation of the <CODE>inputMethodTextChanged</CODE> method of
     * <CODE>InputMethodListener</CODE>.
     * @param event the input method event
     * @see InputMethodEvent
     */
    public synchronized void inputMethodTextChanged(InputMethodEvent event) {
        // Only a focused target that is editing takes input method text; any other event ends and
        // suspends composition below.
        if ((textModel != null) && textModel.focused && textModel.isEditing()) {

            // committed-text is normal text that is/was being composed
            // (e.g., a word typed in Greek, or a kanji conversion)
            int committedCharacterCount =
              event.getCommittedCharacterCount();

            AttributedCharacterIterator text = event.getText();
            char[] characters;
            String sourceString = "";
            // -1 means not yet seen; both are offsets into the full event text, committed
            // characters included.
            int selectionStart = -1;
            int selectionEnd = -1;
            int index;

            int textStart;
            int textEnd;

            if (text != null) {
                textStart = text.getBeginIndex();
                textEnd = text.getEndIndex();
                characters =
                    new char[textEnd - textStart];
                index = 0;
		        // Copy the characters
                char aChar = text.first();
                while (aChar != CharacterIterator.DONE) {

		            // record the selection, if any
		            InputMethodHighlight highlightAttr =
                        (InputMethodHighlight)
                        text.getAttribute(
                            TextAttribute.INPUT_METHOD_HIGHLIGHT
                        );
		            // selectionStart is the first selected character and selectionEnd the first
		            // unselected one after it. E.g. highlights unselected, selected, selected,
		            // unselected give start 1 and end 3; a selection that runs to the end leaves
		            // end at -1.
		            if ((highlightAttr != null) &&
                        highlightAttr.isSelected()
                    ) {
		                    if (selectionStart < 0) {
			                selectionStart = index;
                        }
		            } else {
		                if (selectionEnd < selectionStart) {
			                selectionEnd = index;
			            }
                    }

		            characters[index++] = aChar;
		            aChar = text.next();
                }
		
		        sourceString = new String(characters);
            }

	        // truncate, and fetch the right-hand portion
	        String changedText = sourceString.substring(
                committedCharacterCount
            );

	        if (committedCharacterCount > 0) {
		        // Send the committed text
		        textModel.autoComplete(
                 sourceString.substring(0,committedCharacterCount)
                );
	        }

            // now process the uncommitted (i.e., composed) text, if any
            if (changedText.length() > 0) {

                textModel.setComposedText(changedText);

                int composedLength = changedText.length();
                TextHitInfo caret = event.getCaret();

                // selection offsets refer to the source string before the
                // committed text was removed
                selectionEnd -= committedCharacterCount;
                selectionStart -= committedCharacterCount;
                if ((selectionStart >= 0) && (selectionEnd < 0)) {
                    // (selectionEnd may be == composedLength)
                    selectionEnd = composedLength;
                }

                if ((selectionStart >= 0) && (selectionEnd > selectionStart)) {
                    // The anchor moves only when the selection stops short of the end of the
                    // composed text.
                    if (selectionEnd != composedLength) {
                        textModel.moveAnchor(selectionEnd);
                    }
                    textModel.moveCaret(selectionStart);
                } else if (caret != null) {
                    selectionStart = caret.getInsertionIndex();
                    if (selectionStart != composedLength + 1) {
                        textModel.moveAnchor(selectionStart);
                    }
                }
            } else {
                // no composed text remains: the text is entirely committed
                textModel.cancelComposition(false);
            }
            textComponent.repaint();
	    } else {
	        // this event can not be handled here
	        component.getInputContext().endComposition();
            if ((textModel != null) && textModel.focused) {
                suspendComposition();

                // overload the saved state so composition is
                // enabled again when the target is reset
                savedCompositionState = true;
            }
        }
    }

/**
 * Implementation of the <CODE>caretPositionChanged</CODE> method of
 * <CODE>InputMethodListener</CODE> used as an alias for
 * <code>inputMethodTextChanged</code>.
 * @param event the input method event
 * @see InputMethodEvent
 */
    public void caretPositionChanged(InputMethodEvent event) {
        // Caret-only events without text are dropped; all others are handled in full as a text
        // change.
        if (event.getText() != null) {
            inputMethodTextChanged(event);
        }
    }

/**
 * Implementation of the <CODE>cancelLatestCommittedText</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @param atts Attribute[] attributes;
 * @see InputMethodRequests
 */
    public AttributedCharacterIterator cancelLatestCommittedText(
        AttributedCharacterIterator.Attribute[] atts
    ) {
        return null;
    }

/**
 * Implementation of the <CODE>getCommittedText</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @param beginIndex int beginIndex;
 * @param endIndex int endIndex;
 * @param atts Attribute[] attributes;
 * @see InputMethodRequests
 */
    public AttributedCharacterIterator getCommittedText(
        int beginIndex,
        int endIndex,
        AttributedCharacterIterator.Attribute[] atts
    ) {
        if (textModel == null) {
            return null;
        }

        String extractedText = textModel.getTextRange(beginIndex, endIndex);

        // CommittedText consists of this model's plain text
        return createIterator(extractedText);
    }

/**
 * Implementation of the <CODE>getCommittedTextLength</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @see InputMethodRequests
 */
    public int getCommittedTextLength() {
        if (textModel == null) {
            return 0;
        } else {
            return textModel.getTextRange(-1, -1).length();
        }
    }

/**
 * Implementation of the <CODE>getInsertPositionOffset</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @see InputMethodRequests
 */
    public int getInsertPositionOffset() {
	    // Always reports offset 0 in the committed text, whatever the caret position.
	    return 0;
    }

/**
 * Implementation of the <CODE>getLocationOffset</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @param x int x;
 * @param y int y;
 * @see InputMethodRequests
 */
    public TextHitInfo getLocationOffset(int x, int y) {
        // not supported
        return null;
    }

/**
 * Implementation of the <CODE>getSelectedText</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * @param atts Attribute[] attributes;
 * @see InputMethodRequests
 */
    public AttributedCharacterIterator getSelectedText(
        AttributedCharacterIterator.Attribute[] atts
    ) {
        if (textModel == null) {
            return null;
        }

        String string = textModel.getSelectedText();

        return createIterator(string);
    }

/**
 * Implementation of the <CODE>getTextLocation</CODE> method of
 * <CODE>InputMethodRequests</CODE>.
 * returns the cursor location in screen coordinates
 * @param textHitInfo TextHitInfo caretTextHitInfo;
 * @see InputMethodRequests
 */
    public synchronized Rectangle getTextLocation(
        TextHitInfo textHitInfo
    ) {
        if (textModel == null) {
	        return null;
        }

        // which character the text hit is after
        int indicated = -1;
        TextHitInfo location = textHitInfo;

	    if (location != null) {
            indicated = location.getInsertionIndex();
        }

        Rectangle rect = textModel.getRectAt(indicated);

        // convert to screen coordinates
        Point point = textComponent.getLocationOnScreen();
        rect.translate(point.x, point.y);

        return rect;
    }

/**
 * Helper function that catches the unsupported exception of setCompositionEnabled.
 * @param context   InputContext context for which state should be set
 * @param enabled   boolean enabled;
 */
    private void setCompositionEnabled(
        final InputContext context,
        final boolean enabled
    ) {
        // Once either helper sees UnsupportedOperationException, both skip the context from then
        // on, and the query reports false.
        if (!compositionSupported) {
            return;
        }

    	try {
    		context.setCompositionEnabled(enabled);
    	} catch (UnsupportedOperationException e) {
    		// disable further attempts to use it
    		compositionSupported = false;
    	}
    }

/**
 * Helper function which determines value of composition state.  If unsupported
 * by JDK, this returns false and prevents further attempts to use it.
 * @param context   InputContext context to query
 * @return enabled boolean enabled;
 */
    private boolean queryCompositionEnabled(final InputContext context) {

        boolean enabled = false;
        if (!compositionSupported) {
            return false;
        }

        try {
            enabled = context.isCompositionEnabled();
        } catch (UnsupportedOperationException e) {
            compositionSupported = false;
        }
        return enabled;
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, an Error, so it propagates out of
     * parseSubsets instead of being skipped like an unknown name.
     */
    static Class loadClassNamed(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

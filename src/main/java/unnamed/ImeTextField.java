package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

/**
 * Hidden field that detects IME composition. While idle it is collapsed at the origin; while
 * composing it is placed over the editor.
 */
public class ImeTextField extends TextField implements FocusListener 
{
    /**
     * Evaluated once, when the class loads.
     */
    public static boolean msJvm11 = PlatformInfo.isJvm11MS();

    TextEditorController editor;
    RichLabel parentPanel;
    boolean composing = false;    // the flag of composing session.
    /**
     * Holds the keys that are down without a matching key-up. It is null after Tab until the next
     * key-down resets it.
     */
    private String buffer = "";      // the buffer to store the chars of keydown.

    protected ImeTextField(TextEditorController editor, RichLabel parent) 
    {   
        this.editor = editor;
        this.parentPanel = parent;
        this.parentPanel.add(this);
        collapse(); 

        addKeyListener(parent);

        addFocusListener(this);
    }

    void detach() {
        this.removeKeyListener(parentPanel);
        parentPanel.remove(this);
    }
    void place(int sx, int sy, int w, int h)
    {
        this.setSize(w, h);
        this.setLocation(sx, sy);
        this.setBackground( this.parentPanel.getBackground());
    }

    // moves the field to the origin and shrinks it to almost nothing
    private void collapse() {
        setLocation(0, 0);
        // A width of 0 keeps the field in the panel without it being visible.
        setSize(0, 1);
    }

    private void setComposing(boolean os) {
        this.composing = os;
        if (this.composing) 
        {
            // Starting a composition discards pending key-downs.
            buffer = ""; // ignore previous buffer chars, turn to composite session.
            editor.placeEditor();
        }
        else {
            // Ending a composition commits the editor text and collapses the field. The layout is
            // notified only when the panel has no host.
            editor.commitEditor(msJvm11);
            collapse();
            if (!parentPanel.hasHost())
            {
                parentPanel.notifyLayoutChanged();
            }
        }
    }

    private boolean isTypingKey(int code) 
    { // if is a key char we care.
        // Only codes of 48 and above are tracked, and none while the buffer is null.
        return (this.buffer != null  &&
                code >= 48);
    }

    public boolean processKeyDown(KeyEvent e)
    {
        // Key-downs are reported as consumed while composing.
        boolean consumed = this.composing;
        int code = e.getKeyCode();
        char codeChar = (char)code;

        if (msJvm11)
        {
            // On this JVM, key code 229 marks composition and any other key ends it.
            if (code == 229) {// is composing
                if (!composing)
                {
                    setComposing(true);// turn to composite session.
                    consumed = true;
                }
            }
            else
            if (composing)
                setComposing(false);
        }
        else // others set the buffer to gather key events we concern.
        {
            if (composing)
                setComposing(false);
            if(buffer == null) buffer = "";
            if (isTypingKey(code)) {
                // does not add a repeated key char.
                int index = buffer.length() - 1;
                // Auto-repeat of the same key is stored once, so holding A gives "A", not "AAA".
                if (0 == buffer.length() || buffer.charAt(index) != codeChar)
                    buffer += codeChar;
            }

        }
        return consumed;
    }

    public boolean processKeyUp(KeyEvent e)
    {
        int code = e.getKeyCode();

        if (!msJvm11 && code == KeyEvent.VK_TAB) {
            if (composing) 
                setComposing(false);
            // After Tab, a null buffer stops tracking until the next key-down.
            buffer = null;
        }

        if (!msJvm11 && isTypingKey(code)) {
            // A key-up removes its key-down. A key-up with no key-down is taken to come from the
            // IME and starts composition.
            int index = buffer.indexOf((char)code);
            if (-1 < index)
            { // the key char we typed exists in the buffer, so remove it.
                buffer = buffer.substring(0, index) + buffer.substring(index + 1);
            }
            else { // key up without a matching key down: the IME is composing
                if (!composing)
                {
                    setComposing(true);
                }
            }

        }

        // Enter ends the composition.
        if (composing && code == KeyEvent.VK_ENTER) {
            setComposing(false);
            parentPanel.repaint();
        }

        return composing;
    }

    public void focusLost(FocusEvent e) 
    { 
        // A temporary focus loss keeps the composition open.
        if (!msJvm11 && composing && !e.isTemporary())
        {
            setComposing(false);
        }
        parentPanel.repaint();
    }

    public void focusGained(FocusEvent e) 
    {
    }
}

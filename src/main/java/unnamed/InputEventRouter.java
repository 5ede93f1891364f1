/*
 * Attaches itself as key, mouse and mouse-motion listener to AWT components and passes each event
 * on to its own listener lists, in the order the listeners were added. Key presses first go
 * through debug-key handling, which prints documents from the session's registry or opens browser
 * pages when the launch parameter allows it. The last pressed component is remembered between
 * press and release so releasePressedComponent can send it a synthetic release.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ClientContext;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * Routes keyboard and mouse events of the AWT components it is attached
 * to on to the registered listeners.  Key presses are also checked for
 * the debug keys.<br> 
 */

public class InputEventRouter
    implements KeyListener, MouseListener, MouseMotionListener
{
    /**
     * The three listener lists hold no duplicates by equals; the add and remove methods are the
     * only places they change.
     */
    private Vector keyListeners = new Vector();
    private Vector mouseListeners = new Vector();
    private Vector mouseMotionListeners = new Vector();
    private ClientContext session;
    /**
     * Set from the source of each press and cleared on each release, so it is non-null only while
     * a press is outstanding.
     */
    private Component pressedComponent;
    /**
     * Chunk size used by printChunked.
     */
    private int maxLineLength = 10200;
    
    public InputEventRouter(ClientContext sess) {
        session = sess;
    }
    
    void releasePressedComponent() {
	if (pressedComponent == null)
	    return; 
        // Synthetic release with no modifiers, click count 1 and point (-1, -1), which lies
        // outside any component's 0-based bounds, so a handler that tests the point, as
        // ActionComponent.mouseReleased does, treats it as a release outside. If this router is
        // still attached to that component, its own mouseReleased clears pressedComponent.
        MouseEvent  mouseEvt =  new MouseEvent(pressedComponent, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, -1, -1, 1, false); 
        pressedComponent.dispatchEvent(mouseEvt);
    }

    /**
     * Call once per component; AWT registers the same listener again if added twice, which would
     * route each event twice.
     */
    public void addListeners(Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addKeyListener(this);
    }

    public void removeListeners(Component component) {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeKeyListener(this);
    }

    public void addKeyListener(KeyListener listener) {
        if (keyListeners.contains(listener))
            return;
        keyListeners.addElement(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.removeElement(listener);
    }

    public void addMouseListener(MouseListener listener) {
        if (mouseListeners.contains(listener))
            return;
	mouseListeners.addElement(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        mouseListeners.removeElement(listener);
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        if (mouseMotionListeners.contains(listener))
            return;
	mouseMotionListeners.addElement(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        mouseMotionListeners.removeElement(listener);
    }

    /**
     * @return			true if in debugging-mode and false otherwise.
     */
    private boolean isDebugEnabled(){
	// Only the exact string "true" enables the debug keys; a missing parameter or "TRUE" does not.
	// It is read again on every key press.
	return "true".equals(session.getClientSession().getParameter(LaunchConfigKeys.debugKeysEnabled));
    }
    /**
     * Handles the debug keys:<br> <br>
     *     F1:  Print the XML of the UiDocument.<br>
     *     F2:  Print the UiDocument.<br>
     *     F3:  Open the services page in the browser.<br>
     *     F4:  Open the session information page in the browser.<br>
     *     F5:  Print all registered user documents.<br>
     *     F9:  Passed on to the session.<br>
     * All keys but F9 only work when debug keys are enabled.
     */
    private void handleDebugKey(KeyEvent event) {

        // Without a client session no key is handled here, not even F9.
        ClientSessionImpl sess = (ClientSessionImpl )session.getClientSession();
        if (sess != null) { 
            if (event.getKeyCode() == KeyEvent.VK_F2 && isDebugEnabled()){
                printChunked(sess.getDocumentRegistry().getUiDocument().toString());
            }
            else if (event.getKeyCode() == KeyEvent.VK_F1 && isDebugEnabled()){
                printChunked(sess.getDocumentRegistry().getUiDocument().toXml(true));
            }
            else if (event.getKeyCode() == KeyEvent.VK_F9) {
                // F9 is passed on without checking the debug parameter.
                sess.handleF9Key();
            }
            else if (event.getKeyCode() == KeyEvent.VK_F3 && isDebugEnabled()) {
                try {
                    String debugURL = "/Obnonor/Services/index.jsp";
                    // The window name is the application context path with each '/' replaced by
                    // 'x' plus a suffix, so "/app" gives "xappServices"; a MalformedURLException
                    // is silently ignored.
                    sess.getRequestService().openBrowser(debugURL, sess.getApplicationContextPath().replace('/','x')+"Services");
                }
                catch (MalformedURLException e) {
                }
            }
            else if (event.getKeyCode() == KeyEvent.VK_F4 && isDebugEnabled()) {
                try {
                    String debugURL = "/Obnonor/Services/index.jsp?session=" + sess.getSessionId();
                    sess.getRequestService().openBrowser(debugURL, sess.getApplicationContextPath().replace('/','x')+"SessionInfo");
                }
                catch (MalformedURLException e) {
                }
            }
            else if (event.getKeyCode() == KeyEvent.VK_F5 && isDebugEnabled()) {
                // Prints client documents first, then shared ones, each as a header line followed
                // by its XML in chunks.
                System.out.println("All User Documents Registered:");
                DocumentRegistry reg = sess.getDocumentRegistry();
		String doc_names[] = reg.getUserDocumentNames(DocumentLocation.CLIENT);
                Document doc = null;
                for (int k = 0; k < doc_names.length; k++) {
                    doc = reg.findDocument(doc_names[k]);
                    System.out.println("\n== Name: \"" + doc_names[k] + "\" === Location: \"Client\" "+ "=================================\n");
                    printChunked(doc.toXml(true));
                }
                doc_names = reg.getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
                for (int k = 0; k < doc_names.length; k++) {
                    doc = reg.findDocument(doc_names[k]);
                    System.out.println("\n== Name: \"" + doc_names[k] + "\" === Location: \"Client and Server Shared\" "+ "=================================\n");
                    printChunked(doc.toXml(true));
                }
            }
        }
    }
    /**
     * Prints a String to standard out in chunks of 'maxLineLength'
     * chars
     */
    private void printChunked(String sp){
        // With maxLineLength 10200, a 25000-char string prints as 0..10200, 10200..20400 and
        // 20400..25000; a string of at most 10200 chars prints in one line.
        int jumpSize = maxLineLength;
        int len = sp.length();
        int start;
        int end;
        if (len > jumpSize ){	// does not fit on line
            start = 0;
            end = jumpSize;
            while (start < len){
                if (end > len) end = len;

                System.out.println(sp.substring(start, end) );
                start = end;
                end += jumpSize;
            }	
        }	    
        else            
            System.out.println(sp);
    }
    
    public void keyPressed(KeyEvent event) {
        // Debug keys are handled before the listeners and are not consumed, so the listeners still
        // receive them.
        handleDebugKey(event);
        for (int kvc = 0; kvc < keyListeners.size(); kvc++)
	    ((KeyListener)keyListeners.elementAt(kvc)).keyPressed(event);
    }
    
    public void keyTyped(KeyEvent event) {
        for (int kvc = 0; kvc < keyListeners.size(); kvc++)
	    ((KeyListener)keyListeners.elementAt(kvc)).keyTyped(event);
    }
    
    public void keyReleased(KeyEvent event) {
        for (int kvc = 0; kvc < keyListeners.size(); kvc++)
	    ((KeyListener)keyListeners.elementAt(kvc)).keyReleased(event);
    }
    
    public void mousePressed(MouseEvent event) {
        // The source is the component this router was attached to through addListeners.
        pressedComponent = (Component) event.getSource();
        for (int i = 0; i < mouseListeners.size(); i++)	
	    ((MouseListener)mouseListeners.elementAt(i)).mousePressed(event);
    }

    public void mouseReleased(MouseEvent event) {
        // Cleared before the listeners run, so a listener calling releasePressedComponent here
        // sends nothing.
        pressedComponent = null;
        for (int i = 0; i < mouseListeners.size(); i++)	 
	    ((MouseListener)mouseListeners.elementAt(i)).mouseReleased(event);
    }
    
    public void mouseClicked(MouseEvent event) {
        for (int i = 0; i < mouseListeners.size(); i++)	   
	    ((MouseListener)mouseListeners.elementAt(i)).mouseClicked(event);
    }

    public void mouseEntered(MouseEvent event){
        for (int i = 0; i < mouseListeners.size(); i++)	
	    ((MouseListener)mouseListeners.elementAt(i)).mouseEntered(event);
    }

    public void mouseExited(MouseEvent event){
        for (int i = 0; i < mouseListeners.size(); i++)	  
	    ((MouseListener)mouseListeners.elementAt(i)).mouseExited(event);
    }

    public void mouseMoved(MouseEvent event){
        for (int i = 0; i < mouseMotionListeners.size(); i++)	
	    ((MouseMotionListener)mouseMotionListeners.elementAt(i)).mouseMoved(event);
    }

    public void mouseDragged(MouseEvent event){	
        for (int i = 0; i < mouseMotionListeners.size(); i++)	    
	    ((MouseMotionListener)mouseMotionListeners.elementAt(i)).mouseDragged(event);
    }
}

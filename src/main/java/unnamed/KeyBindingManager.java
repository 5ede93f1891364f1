/*
 * Maps keystrokes to ActionComponents and fires the chosen one by emulating a click. Bindings are
 * parsed from text such as "Ctrl+S" into StyledSegment records, each indexed twice: by a
 * "keyCode:modifiers" string for lookup and by owner for unbinding. Mnemonics live in separate
 * tables and are searched only when no ordinary binding matches. Both keyPressed and keyReleased
 * must receive events, because an Alt press and release with no key between them arms the menu bar
 * for the next key. Matching candidates are filtered by dialog, state, scope and internal-window
 * nesting, and pickPreferred settles ties.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.ClientContext;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class KeyBindingManager {
	/**
	 * Lookup string to a Vector of StyledSegment entries; several owners may share one keystroke.
	 */
	private Hashtable bindingsByKey   = new Hashtable();
	private Hashtable mnemonicsByKey   = new Hashtable();

	/**
	 * Owner to its own segments, used by unbindOwner to find which key lists to clean.
	 */
	private Hashtable bindingsByOwner = new Hashtable();
	/**
	 * Holds the very same Vector objects stored in mnemonicsByKey, so owners that share a mnemonic
	 * key share one list.
	 */
	private Hashtable mnemonicsByOwner = new Hashtable();

	private ClientContext host = null;
	/**
	 * Armed by keyReleased after a lone Alt press and release; cleared by the next key press that
	 * comes without Alt.
	 */
	private boolean altPressed = false;
	/**
	 * Code of the latest key press, reset to 0 on every release, so a release arms altPressed only
	 * when Alt was the most recent press.
	 */
	private int lastKeyCode = 0;
	private WrapPanel menuBar = null;
	/**
	 * When set, only components inside this container can be fired.
	 */
	private ClientComponent scope = null;

   public KeyBindingManager(ClientContext in) 
   {
      host = in;
   }


	/**
	 * A null id clears the scope; an id that does not resolve to a ClientComponent leaves the
	 * previous scope in place.
	 */
	public void setScope(String in) 
	{
		Object hold = null;

		if (in != null) {
			if ((hold = findElementHandler(in)) instanceof ClientComponent)
				this.scope = (ClientComponent)hold;
		} else
			this.scope = null;
	}
	

	/**
	 * An id that does not resolve to a WrapPanel leaves the current menu bar unchanged.
	 */
	public void setMenuBar(String in) 
	{
		Object hold = null;

		if ((hold = findElementHandler(in)) instanceof WrapPanel)
			this.menuBar = (WrapPanel)hold;
	}
	

/**
 * Replaces all key bindings of sco with those in a comma-separated list; "Ctrl+S,F5" adds two
 * entries, each stored under its lookup string and under sco.
 */
public void bindKey(String in, ActionComponent sco,boolean doFlag) 
{
	this.unbindOwner(sco);
	StringTokenizer hold = new StringTokenizer(in,",");
	StyledSegment si;
	Vector sv;
	String key;

	while (hold.hasMoreTokens()) {
		si = parseBinding(hold.nextToken().trim(),sco,doFlag);
		// This string must match the keyCode:modifiers form findBinding builds from a KeyEvent, or
		// the binding can never be found.
		key = String.valueOf(si.getEnd()) + ":" + si.getStart();

		sv = (Vector)bindingsByKey.get(key);
		if (sv == null)
			sv = new Vector();
		sv.addElement(si);
		bindingsByKey.put(key,sv);

		sv = (Vector)bindingsByOwner.get(sco);
		if (sv == null)
			sv = new Vector();
		sv.addElement(si);
		bindingsByOwner.put(sco,sv);
	}
}

public void bindMnemonic(char in, ActionComponent sco,boolean doFlag)
{
	this.unbindMnemonic(sco);

	// For 'f' this parses "Alt+f": modifier ALT_MASK (8) and key code VK_F (70).
	StyledSegment si=parseBinding("Alt+" + in,sco,doFlag);
	String key=String.valueOf(si.getEnd()) + ":" + si.getStart();
	Vector sv=(Vector)mnemonicsByKey.get(key);

	if (sv == null) { sv = new Vector(); }
	sv.addElement(si);
	mnemonicsByKey.put(key,sv);
	// Stores the shared key Vector under the owner, which is what lets unbindMnemonic remove the
	// entry from key lookup too.
	mnemonicsByOwner.put(sco,sv);
}

public void unbindOwner(ActionComponent sco) 
{
	// Removing the owner's list first means a second call for the same owner returns at once.
	Vector sv = (Vector)bindingsByOwner.remove(sco);
	if (sv==null)
		return;

	Vector hold = null;
	StyledSegment si;
	String key=null;

	// Walks backwards so removeElementAt does not shift entries not yet visited.
	for (int j=sv.size()-1; j>=0; j--) {
		si = (StyledSegment)sv.elementAt(j);
		if (si == null || si.getStyle() != sco)
			continue;

		key = String.valueOf(si.getEnd()) + ":" + si.getStart();
		hold = (Vector)bindingsByKey.get(key);
		// Removes every entry of sco under this key, so if sco bound the same key twice, the
		// second visit finds nothing left to remove.
		for (int i=hold.size()-1; i>=0; i--) {
			si = (StyledSegment)hold.elementAt(i);
			if (si != null && si.getStyle() == sco)
				hold.removeElementAt(i);
		}
		
		sv.removeElementAt(j);
	}
}

public void unbindMnemonic(ActionComponent sco) {
	Vector hold=(Vector)mnemonicsByOwner.remove(sco);
	if(hold!=null) {
		for(int i=0;i<hold.size();i++) {
			// Removes at most one entry, the single one bindMnemonic adds per owner; the list is
			// the shared key list, so lookup stops seeing it.
			if(((StyledSegment)hold.elementAt(i)).getStyle()==sco) {
				hold.removeElementAt(i);
				break;
			}
		}
	}
}

private ActionComponent findBinding(Component in,KeyEvent ke) {
	ActionComponent tester = null;
	InternalWindow scope = getScope(in);
	// Ctrl+Shift+S gives modifiers 3 and key code 83, so the lookup string is "83:3"; meta and
	// mouse-button bits are dropped.
	int mod = (ke.getModifiers() & 11); // shift, ctrl and alt masks
	String key = String.valueOf(ke.getKeyCode()) + ":" + mod;

	Vector sv = (Vector)bindingsByKey.get(key);
	// Lists emptied by unbinding stay in the table, hence the size check.
	if (sv != null && sv.size() > 0) {
		tester = selectBest(in, scope, sv);
	}

	// Mnemonics are consulted only when no ordinary binding produced a candidate.
	if(tester==null) {
		sv=(Vector)mnemonicsByKey.get(key);
		if(sv!=null&&sv.size()>0) {
			tester=selectBest(in,scope,sv);
		}
	}

	return tester;
}

private ActionComponent selectBest(Component in,InternalWindow scope,Vector sv) {
	ActionComponent tester = null;
	StyledSegment si;
	ActionComponent hold;
	Dialog dialog = host.getDialog();
	// While the host reports a dialog, keys from outside it fire nothing, and only bindings inside
	// it are considered below.
	if (dialog != null && !ClientComponent.isContainerAncestor(dialog, in)) {
		return null;
	}
	if(ClientComponent.isComponentInInactiveDialog(in)) {
		return(null);
	}
	for (int i=0; i<sv.size(); i++) {
		si = (StyledSegment)sv.elementAt(i);
		hold = si.getStyle();
		if (dialog != null && !ClientComponent.isContainerAncestor(dialog, hold)) { continue; }
		if(hold.isInInactiveDialog()) { continue; }
		// A segment created with the flag set fires only while its component is showing.
		if (si.isFlag() && !hold.isShowing()) { continue; }
		if (!hold.isEnabled()) { continue; }
		if (hold.isFocusBlockedByAncestor()) { continue; }
		if (this.scope != null && !ClientComponent.isContainerAncestor(this.scope, hold)) { continue; }
		InternalWindow holdScope=getScope(hold);
		// A candidate is kept if it is outside every internal window, or if its window is the
		// source's window or one for which isAncestorOf2 of the source's window holds; a windowed
		// candidate with an unwindowed source is skipped.
		if (holdScope == null && scope != null) {
			tester = pickPreferred(tester,hold,in);
		} else if (holdScope == null && scope == null) {
			tester = pickPreferred(tester,hold,in);
		} else if (holdScope != null && scope != null && 
				   (scope == holdScope || holdScope.isAncestorOf2(scope))) {
			tester = pickPreferred(tester,hold,in);
		}
	}
	return tester;
}

   public void keyPressed(KeyEvent in) 
   {
      if (in.isConsumed())
         return;
		// Recorded before the early return below so keyReleased can tell whether Alt was the last
		// key pressed.
		this.lastKeyCode = in.getKeyCode();
		// OR-ing with 3 maps codes 16 to 19 onto 19, so Shift (16), Ctrl (17), Alt (18) and code
		// 19 end here after being recorded.
		if ((in.getKeyCode()|3)==19) { return; }
 		// After a lone Alt, the next non-Alt key disarms the menu and tries its mnemonics; with no
 		// match it falls through to ordinary bindings.
 		if ((this.menuBar != null) && this.altPressed && !in.isAltDown()) {
			this.altPressed=false;

			PopupButton mtest=this.menuBar.findByMnemonic(in.getKeyCode());
			if(mtest!=null) {
				mtest.emulateClick();
				in.consume();
				return;
			}
		}

      Component hold = null;
		if (in.getSource() instanceof ClientComponent) {
			hold = (Component)in.getSource();
		}else if (in.getSource() instanceof ClientPanel) {
			hold = ((ClientPanel)in.getSource()).getRootPane();
		}
    
		if(hold!=null) {
			// Escape finishes a drag pinned in the enclosing panel; the event is not consumed, so
			// it can still trigger a binding.
			if(in.getKeyCode()==KeyEvent.VK_ESCAPE) {
				LayeredContainer t=((ClientComponent)hold).findEnclosingPanel();
				if(t!=null) {
					DragOutline target=t.getPinnedItem();
					if(target!=null) {
						target.finishDrag();
					}
				}
			}
		}
		
		hold = findBinding((Component)in.getSource(),in);
		if(hold!=null) {
			// Consumed before the click is emulated, so listeners run by the click see it already
			// consumed.
			in.consume();
			((ActionComponent)hold).emulateClick();
		}
	}

	public void keyReleased(KeyEvent in) {
		if (!in.isConsumed() &&
			this.lastKeyCode == KeyEvent.VK_ALT &&
			in.getKeyCode() == KeyEvent.VK_ALT &&
			this.menuBar != null) {
			// Alt pressed and released with no other key between them arms the menu bar for the
			// next key press.
			this.altPressed = true;
		}
		this.lastKeyCode=0;
	}

	/**
	 * Returns whichever of the current best and the new candidate wins: nesting between the two is
	 * checked in both directions, then whether the source contains either, then internal-window
	 * relations; if nothing decides, the newer candidate wins.
	 */
	private ActionComponent pickPreferred(ActionComponent tester, ActionComponent test,Component in) {
		if (tester == null) { return(test); }
		if (ClientComponent.isContainerAncestor(tester,test)) { return(test); }
		if (ClientComponent.isContainerAncestor(test,tester)) { return(tester); }
		if (ClientComponent.isContainerAncestor((Container)in,test)) { return(test); }
		if (ClientComponent.isContainerAncestor((Container)in,tester)) { return(tester); }
		InternalWindow ppar = getScope(test);
		InternalWindow scope = getScope(in);
		InternalWindow tpar = getScope(tester);

		// With the source outside any window, a candidate outside every window is preferred over
		// the current best.
		if (scope == null) {
			if (ppar == null) { return(test); }
			else { return(tester); }
		} else if (scope != null) {
			// With the source in a window, a candidate in that same window wins first, then one
			// outside every window, then the one whose window the other's window is an ancestor
			// of.
			if (ppar == scope) { return(test); }
			if (tpar == scope) { return(tester); }
			if (tpar == null) { return test; }
			if (ppar == null) { return tester; }
			if (tpar.isAncestorOf2(ppar)) { return test; }
			if (ppar.isAncestorOf2(tpar)) { return tester; }
		}
		return test;
	}

	/**
	 * Includes the component itself and recurses through logical parents; returns null for null
	 * input or when no InternalWindow encloses it.
	 */
	private InternalWindow getScope(Component in) {
		if (null == in) { return null; }
		if(in instanceof InternalWindow) { return((InternalWindow)in); }
		return getScope(ClientComponent.getLogicalParentOf(in));
	}

	/**
	 * Modifier words are found anywhere in the text: "Ctrl+Shift+S" gives 2 + 1 = 3, and the text
	 * after the last '+' is "S", code 83.
	 */
	private StyledSegment parseBinding(String in,ActionComponent sco,boolean doFlag) {
		int mod = 0;

		if (in.indexOf("Ctrl")!=-1)
			mod+=InputEvent.CTRL_MASK;
		if (in.indexOf("Shift")!=-1)
			mod++;
		if (in.indexOf("Alt")!=-1)
			mod+=InputEvent.ALT_MASK;

		// With neither '+' nor '-' present the index is -1, and the increment below makes the
		// whole text the key name.
		int hold = in.lastIndexOf('+');
		if (hold < 0)
			hold = in.lastIndexOf('-'); // '-' is accepted as separator too

		hold++;
		int start=keyCodeFor(in.substring(hold));
      return new StyledSegment(sco, doFlag, mod, start);
	}

   /**
    * Looks up the KeyEvent constant "VK_" plus the upper-cased name, so "f5" gives VK_F5 (116); an
    * unknown name falls back to the char value of its first character, and an empty name to 0.
    */
   public static final int keyCodeFor(String in) 
   {
		int start = 0;
		String gname = "VK_"+in.toUpperCase();

		try {
			// The KeyEvent class is resolved once and kept in classCache for later calls.
			start = ((classCache == null ? classCache=loadClass("java.awt.event.KeyEvent") : classCache).getField(gname)).getInt(null);
      }
		catch (Exception ex) {
         if (in.length() > 0) {
				start = in.charAt(0);
         }
      }
      return start;
	}


   /**
    * Resolves a UI document id to the peer of the element's tag handler; returns null when no
    * element has that id or the handler is not an AbstractTagImpl.
    */
   protected Object findElementHandler(String docID) 
   {
      Object hold = null;
      Element elem = host.getClientSession().getDocumentRegistry().
         getUiDocument().getElementById(docID);

      if (elem != null) {
			AbstractTagImpl impl = null;
			if ((impl = host.getClientSession().getUiContentHandler().
               getHandlerForElement(elem)) != null && impl instanceof AbstractTagImpl) {
            hold = ((AbstractTagImpl)impl).getPeer();
         }
      }
      return hold;
   }

static Class classCache;

static Class loadClass(String name) {
	try {
		return(Class.forName(name));
	} catch (ClassNotFoundException e) {
		// Turns the checked ClassNotFoundException into an error so callers need not declare it.
		throw(new NoClassDefFoundError(e.getMessage()));
	}
}

}

/*
 * Holds one style definition read from a style XML element: the selectors it applies to, split
 * into ids and '.'-prefixed class names, and attribute tables kept per state under the STATE_*
 * Integers. fromXml checks the element, fills the selector lists through parseApplyTo and stores
 * the attributes of each recognised state child through putAttribute; getAttribute and keysFor
 * read them back one state at a time. The static helpers build AWT fonts, caching them in
 * FONT_CACHE and walking a comma-separated face list until a face resolves or a generic name is
 * reached.
 */
package unnamed;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Style 
{
	private static Log log = LogFactory.getLog("Style");

	/**
	 * State Integer to a Hashtable of attribute name to value.
	 */
	protected Hashtable styles = new Hashtable();
	/**
	 * Stays null until a selector of its kind is parsed, so getIds and getClasses may return null.
	 */
	protected Vector ids = null;
	protected Vector classes = null;

	public static final Object LOCK = new Object();

   /**
    * Each state is a distinct power of two, so states can be combined as bit flags.
    */
   public static final Integer STATE_NORMAL      = new Integer(1);
	public static final Integer STATE_MOUSE_DOWN  = new Integer(2);
	public static final Integer STATE_MOUSE_OVER  = new Integer(4);
	public static final Integer STATE_DISABLED    = new Integer(8);
	public static final Integer STATE_SELECTED    = new Integer(16);
	public static final Integer STATE_FOCUSED     = new Integer(32);
	public static final Integer STATE_HIGHLIGHTED = new Integer(64);
	public static final Integer STATE_FLAG_128    = new Integer(128);
	public static final Integer STATE_FLAG_256    = new Integer(256);

	/**
	 * The same values as STATE_ORDER as plain ints, in the same sequence.
	 */
	public static final int[] BIT_ORDER = {
		STATE_DISABLED.intValue(),STATE_FLAG_128.intValue(),STATE_FLAG_256.intValue(),STATE_FOCUSED.intValue(),STATE_HIGHLIGHTED.intValue(),
				 STATE_SELECTED.intValue(),STATE_MOUSE_DOWN.intValue(),STATE_MOUSE_OVER.intValue(),STATE_NORMAL.intValue()
	};

	public static final Integer[] STATE_ORDER = {
		STATE_DISABLED,
		STATE_FLAG_128,STATE_FLAG_256,
		STATE_FOCUSED,
		STATE_HIGHLIGHTED,
		STATE_SELECTED,
		STATE_MOUSE_DOWN,
		STATE_MOUSE_OVER,
		STATE_NORMAL
	};
	
	/**
	 * Keyed by lower-cased face name, style and size run together; shared by all styles.
	 */
	public static Hashtable FONT_CACHE  = new Hashtable(10);
	public static int       FONT_PLAIN  = Font.PLAIN;
	public static int       FONT_BOLD   = Font.BOLD;
	public static int       FONT_ITALIC = Font.ITALIC;
	/**
	 * Bold (1) OR italic (2) gives 3.
	 */
	public static int       FONT_BOLD_ITALIC = FONT_BOLD | FONT_ITALIC;
	
	public static final Integer INDEX_0 = new Integer(0);
	public static final Integer INDEX_1 = new Integer(1);
	public static final Integer INDEX_2 = new Integer(2);
	public static final Integer INDEX_3 = new Integer(3);
	public static final Integer INDEX_4 = new Integer(4);
	public static final Integer INDEX_5 = new Integer(5);
	public static final Integer INDEX_6 = new Integer(6);
	public static final Integer INDEX_7 = new Integer(7);
	public static final Integer INDEX_8 = new Integer(8);


/**
 * Class selectors start with a '.', anything else is an id.
 */
public static boolean isClassName(String in) 
{
	// The length check keeps charAt off empty strings, which therefore count as ids.
	if (in.length()>0 && in.charAt(0) == '.')
		return true;
	return false;
}

	public Enumeration keysFor(Integer in) 
	{
		Hashtable hold = (Hashtable)styles.get(in);
		// Null, not an empty enumeration, when the state has no attributes.
		if (hold == null)
			return null;
		
		return hold.keys();
	}

	public Vector getIds() 
	{
		return ids;
	}
	

	public Vector getClasses() 
	{
		return classes;
	}
	

/**
 * ".button, main" puts ".button" (dot kept) in classes and "main" in ids; repeated calls append
 * and duplicates are kept.
 */
public void parseApplyTo(String in) 
{
	StringTokenizer hold = new StringTokenizer(in,",");

	while (hold.hasMoreTokens()) {
		if (isClassName(in = hold.nextToken().trim())) {
			if (classes == null)
				classes = new Vector();
			classes.addElement(in);
			continue;
		}
		if (ids == null)
			ids = new Vector();
		ids.addElement(in);
	}
}
	

	public static Style fromXml(Element in) throws ParserException 
	{
		if (!in.getLocalName().equals("style")) {
			throw new ParserException("Expected tag <style...> on " + in.toXmlWithoutAutoAssignedIds(true));
		}

		Style hold = new Style();
		String val = in.getAttribute("applyTo");

		if (val ==null || val.trim().equals("")) {
			throw new ParserException("Missing applyTo string (check case) on:" + in.toXmlWithoutAutoAssignedIds(true));
		}

		// Exactly two attributes are required, applyTo included; any other count is rejected.
		if (in.getAttributeCount()!=2)
			throw new ParserException("Style definition should only contain 'applyTo' on: " + in.toXmlWithoutAutoAssignedIds(true));
		hold.parseApplyTo(val);

		Vector children = in.getChildren();
		// With no children the style has selectors but no attributes.
		if (children == null || children.size() == 0) {
			return hold;
		}

		Element child;
		Integer state;
		String key;
		Enumeration itr;
		for (int i=0; i<children.size(); i++) {
			state = null;
			child = (Element)children.elementAt(i);
			// Child names other than the seven listed are skipped, and no child maps to
			// STATE_FLAG_128 or STATE_FLAG_256.
			if (child.getLocalName().equals("normal"))
				state = STATE_NORMAL;
			else
			if (child.getLocalName().equals("mouseOver"))
				state = STATE_MOUSE_OVER;
			else
			if (child.getLocalName().equals("mouseDown"))
				state = STATE_MOUSE_DOWN;
			else
			if (child.getLocalName().equals("disabled"))
				state = STATE_DISABLED;
			else
			if (child.getLocalName().equals("selected"))
				state = STATE_SELECTED;
			else
			if (child.getLocalName().equals("highlighted"))
				state = STATE_HIGHLIGHTED;
			else
			if (child.getLocalName().equals("focused"))
				state = STATE_FOCUSED;
			else
				continue;

			itr = child.getAttributeNames();
			while (itr.hasMoreElements()) {
				key = (String)itr.nextElement();
				// Values are interned; a later child for the same state overwrites a key set by an
				// earlier one.
				hold.putAttribute(key,child.getAttribute(key).intern() , state);
			}
		}
		return hold;
	}


public String toString() 
{
	return "STYLE : " + ids + " : " + classes + " : " + styles;
}


	/**
	 * Creates the per-state table on first use and overwrites an existing key; Hashtable throws
	 * NullPointerException on a null key or value.
	 */
	public void putAttribute(String key,String value,Integer state) 
	{
		Hashtable hold = (Hashtable)styles.get(state);
		if (hold == null) {
			hold=new Hashtable();
			styles.put(state,hold);
		}
		hold.put(key,value);
	}
	

	/**
	 * Returns null when the state or key is absent; there is no fallback to the normal state.
	 */
	public String getAttribute(String key,Integer state) 
	{
		Hashtable hold = (Hashtable)styles.get(state);
		if (hold == null)
			return null;
		return (String)hold.get(key);
	}

	private static Font createFont(String facename, int style, int points) {
		// Null or "sans-serif" becomes "SansSerif", and "dialog-input" becomes "DialogInput";
		// other names pass unchanged.
		if ((facename==null) || (facename.equals("sans-serif"))) {
			facename="SansSerif";
		} else {
			if (facename.equals("dialog-input")) { facename="DialogInput"; }
		}
		// "SansSerif", bold (1) and 12 points give the key "sansserif112".
		String key = (facename+style+points).toLowerCase();
		Font hold = (Font)FONT_CACHE.get(key);
		if (hold == null) {
			hold=new Font(facename,style,points);
			FONT_CACHE.put(key,hold);
		}
		return hold;
	}

	public static Font getFont(String facename, int style, int points) {
// on JVM 1.1 only the last face of the list is tried
if(PlatformInfo.isJvm11()&&(facename!=null)&&(facename.lastIndexOf(',')>-1)) {
	facename=facename.substring(facename.lastIndexOf(',')+1);
}
		int index;
		Font hold;

		// A single face, or the last one left after recursion, is returned without checking that
		// it is real.
		if((facename==null)||((index=facename.indexOf(','))==-1)) {
			return(createFont(facename,style,points));
		} else {
			// "Verdana, sans-serif" tries Verdana first; if it is rejected, the call recurses on
			// "sans-serif" and returns SansSerif.
			String name = facename.substring(0,index).trim();
			hold = createFont(name,style,points);
			if (isRealFont(hold,name.toLowerCase())) { return(hold); }
			if(log.shouldLog((short) 1)) { log.log((short) 1,"Rejecting unreal font " + name); }
			return(getFont(facename.substring(index+1).trim(),style,points));
		}
	}

	private static boolean isRealFont(Font f, String name) {
		if(f==null) { return(false); }
		// generic family names are always accepted
		if("sansserifmonospacedialoginputdialog-inputsans-serif".indexOf(name)>-1) {
			return(true);
		}
		// Otherwise AWT must have resolved the face to a family whose lower-cased name equals the
		// requested one; a substituted family fails.
		return (f.getFamily().toLowerCase().equals(name));
	}

}

/*
 * Caches, per element, the merged stylesheet properties of the normal state. Lookups key on
 * namespace, local element name and the raw class string; the first lookup for a key builds its
 * table from the session's StylesheetManager. Any stylesheet added or removed there clears the
 * whole cache through the listener callbacks registered at construction.
 */
package com.obnonor.client.stylesheet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.Style;

public class StylesheetPropertyCache implements StylesheetListener {
	/**
	 * The constructor casts the given session, so it must be a ClientSessionImpl or a
	 * ClassCastException follows.
	 */
	private ClientSessionImpl session;
	/**
	 * Sentinels stand in for a null namespace or class string, since Hashtable rejects null keys.
	 */
	private static final Object noNamespaceKey = new Object();
	private static final Object noSheetKey = new Object();;
	// namespace -> element name -> classes string -> properties
	private Hashtable cache = new Hashtable();
	
	public StylesheetPropertyCache(ClientSession session) {
		this.session = (ClientSessionImpl)session;
		this.session.getStylesheetManager().addListener(this);
	}
	
	/**
	 * Element-name rules come first, then class rules in class order; since put replaces, a later
	 * rule wins for a shared key. For example an element rule color=red and a .warn rule
	 * color=yellow give color=yellow for classes "warn".
	 */
	public static Hashtable collectProperties(ClientSessionImpl session, Element e, String classesString) {
		StylesheetManager sheetManager = session.getStylesheetManager();
		
		Hashtable table = new Hashtable();
		Vector rules = sheetManager.collectRules(e.getLocalName(), e.getNamespaceUri());
		
		if (classesString != null) {
			StringTokenizer classTokenizer = new StringTokenizer(classesString, ",");
			
			while (classTokenizer.hasMoreTokens()) {
				String className = classTokenizer.nextToken();
				String finalClassName;
				
				// Names are split on commas only, without trimming, so "a, b" looks up .a and . b;
				// a leading dot is kept as given.
				if (className.startsWith(".")) {
					finalClassName = className;
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append(".");
					sb.append(className);
					finalClassName = sb.toString();
				}
				
				Vector classTemplates = sheetManager.collectRules(finalClassName, e.getNamespaceUri());
				for (int i=0; i<classTemplates.size(); i++) {
					rules.addElement(classTemplates.elementAt(i));
				}
			}
		}
		
		for (int i=0; i<rules.size(); i++) {
			Style st = (Style)rules.elementAt(i);
			
			Enumeration keys = st.keysFor(Style.STATE_NORMAL);
			while (keys != null && keys.hasMoreElements()) {
				Object key = keys.nextElement();
				// Only String keys are copied.
				if (!(key instanceof String)) continue;
				String skey = (String)key;
				table.put(skey, st.getAttribute(skey, Style.STATE_NORMAL));
			}
		}
		
		return table;
	}
	
	public Hashtable lookupProperties(Element e, String classesString) {
		Object sheetKey = noSheetKey;
		Object namespaceKey = noNamespaceKey;
		String elementName = e.getLocalName();
		
		// The class string is used as written, so "a,b" and "b,a" get separate entries.
		if (classesString != null) {
			sheetKey = classesString;
		}
		
		if (e.getNamespaceUri() != null) {
			namespaceKey = e.getNamespaceUri();
		}
				
		Hashtable namespaceTable = (Hashtable)cache.get(namespaceKey);
		
		if (namespaceTable == null) {
			namespaceTable = new Hashtable();
			cache.put(namespaceKey, namespaceTable);
		}
		
		Hashtable nameTable = (Hashtable)namespaceTable.get(elementName);
		
		if (nameTable == null) {
			nameTable = new Hashtable();
			namespaceTable.put(elementName, nameTable);
		}
		
		Hashtable sheetTable = (Hashtable)nameTable.get(sheetKey);
		
		// Built once per key and stored; the same table object is returned to every later caller
		// until the cache is cleared.
		if (sheetTable == null) {
			sheetTable = collectProperties(session, e, classesString);
			nameTable.put(sheetKey, sheetTable);
		}
		
		return sheetTable;
	}
	
	public String getProperty(Element e, String classesString, String propertyName) {
		// Null when no rule sets the property; a non-String value causes ClassCastException.
		return (String)lookupProperties(e, classesString).get(propertyName);
	}

	public void stylesheetAdded(String name) {
		// The sheet name is ignored; every change discards all entries.
		cache.clear();
	}
	
	public void stylesheetRemoved(String name) {
		cache.clear();
	}
}

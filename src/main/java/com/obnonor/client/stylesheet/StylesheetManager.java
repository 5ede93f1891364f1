/*
 * Holds an ordered list of stylesheets, hands out the rules that apply to an element name within a
 * namespace, and tells registered listeners, by sheet name, whenever a sheet is added or removed.
 * Rule collection walks the sheets in list order, so callers that merge rules see later sheets
 * last.
 */
package com.obnonor.client.stylesheet;

import java.util.Vector;

import unnamed.StyleSheet;

/**
 * Manages a set of stylesheets and notifies listeners when they change.
 */

public class StylesheetManager {
	/**
	 * Insertion order is kept and is the order in which collectRules returns rules.
	 */
	private Vector stylesheets = new Vector();
	private Vector listeners = new Vector();

	public StylesheetManager() {}
	
	public void addListener(StylesheetListener listener) {
		// Listeners already present by equals are ignored, so each is notified once per change.
		if (listeners.contains(listener)) return;
		listeners.addElement(listener);
	}
	
	public void removeListener(StylesheetListener listener) {
		listeners.removeElement(listener);
	}
	
	public StyleSheet getStylesheet(int index) {
		return (StyleSheet)stylesheets.elementAt(index);
	}
	
	public StyleSheet findStylesheet(String name) {
		// indexOf compares by equals, so this finds a sheet only when StyleSheet.equals matches
		// this name-only pattern against a stored sheet.
		StyleSheet pattern = new StyleSheet(name, null);
		int idx = stylesheets.indexOf(pattern);
		if (idx >= 0) return (StyleSheet)stylesheets.elementAt(idx);
		return null;
	}
	
	public int stylesheetCount() {
		return stylesheets.size();
	}
	
	// Adds a stylesheet if necessary.  If a stylesheet
	// of the same name has been added before, replaces
	// the old stylesheet.
	public void addStylesheet(StyleSheet sheet) {
		// Removing first moves a replaced sheet to the end, so its rules come last; listeners hear
		// of it only after the list has changed.
		if (stylesheets.contains(sheet)) stylesheets.removeElement(sheet);
		stylesheets.addElement(sheet);

		for (int i=0; i<listeners.size(); i++) {
			StylesheetListener listener = (StylesheetListener)listeners.elementAt(i);
			listener.stylesheetAdded(sheet.getName());
		}
	}
	
	public void removeStylesheet(StyleSheet sheet) {
		// Listeners are told even when the sheet was not in the list.
		stylesheets.removeElement(sheet);

		for (int i=0; i<listeners.size(); i++) {
			StylesheetListener listener = (StylesheetListener)listeners.elementAt(i);
			listener.stylesheetRemoved(sheet.getName());
		}
	}
	
	public Vector collectRules(String name, String namespace) {
		Vector result = new Vector();
		
		for (int i=0; i<stylesheets.size(); i++) {
			StyleSheet sheet = (StyleSheet)stylesheets.elementAt(i);
			
			// Sheets whose hasToken(namespace) is false add nothing; the rest add all their rules
			// for name, sheet by sheet.
			if (!sheet.hasToken(namespace)) {
				continue;
			}
			
			Vector rules = sheet.getRulesFor(name);
			
			for (int j=0; j<rules.size(); j++) {
				result.addElement(rules.elementAt(j));
			}
		}
		return result;
	}
	
}

/*
 * Backs the element with a SpanTableView and turns the SELECTION_MODE attribute into style flags
 * through a name-to-number table. DRAG_SELECTION_ENABLED is accepted and ignored, and every other
 * attribute goes to TableBridge.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import unnamed.SpanTableView;

/**
 * Bridge class for SpanTableView.
 */
public class GridTableBridge extends TableBridge {
	
	/**
	 * selectionModeNames and selectionModeValues2 are parallel arrays: the name at index i maps to
	 * the value at index i, so both must keep the same length and order. For example MULTI_CELL at
	 * index 4 maps to 6, and NONE at index 10 maps to 0.
	 */
	private static final String[] selectionModeNames = {XalTokens.SINGLE_ROW, XalTokens.SINGLE_CELL, XalTokens.SINGLE_COLUMN, 
														XalTokens.MULTI_ROW, XalTokens.MULTI_CELL, XalTokens.MULTI_COLUMN, 
														XalTokens.SINGLE_ROW_SPAN, XalTokens.MULTI_ROW_SPAN, 
														XalTokens.SINGLE_COLUMN_SPAN, XalTokens.MULTI_COLUMN_SPAN, XalTokens.NONE};
	private static final int[] selectionModeValues2 = {17, 
														5, 
														9, 
														18, 
														6, 
														10, 
														49, 
														50, 
														41, 
														42,
														0};

    /**
     * There is no null guard here, so each call creates a new table view.
     */
    protected void createUiComponent() {
        setUiComponent(new SpanTableView(getApplicationContext()));
    }
    
    public void attributeSet(AttributeChangeEvent event) {
    	String aname = event.getName();
		String aval = event.getNewValue();
		
		// The cast to SpanTableView is made only in this branch, so other attributes never need
		// the table.
		if (aname == XalTokens.SELECTION_MODE) {
			SpanTableView table = (SpanTableView) getUiComponent();
			table.setStyleFlags(AttributeConverter.toIntFromEnum(aval, selectionModeNames, selectionModeValues2));
		} else if (aname == XalTokens.DRAG_SELECTION_ENABLED) {
			// currently not supported
		} else {
			super.attributeSet(event);
		}
    	
    }
    
}

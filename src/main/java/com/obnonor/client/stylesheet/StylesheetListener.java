package com.obnonor.client.stylesheet;

/**
 * Told when a stylesheet is added to or removed from the StylesheetManager.
 */
public interface StylesheetListener {

    public void stylesheetAdded(String styleSheetUrl);

    public void stylesheetRemoved(String styleSheetName);
}

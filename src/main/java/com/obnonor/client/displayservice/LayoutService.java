package com.obnonor.client.displayservice;

import com.obnonor.xml.Element;

import java.util.Hashtable;

/**
 * Tells the layout of a pane and changes it at run time.
 * Layout types: 1 free, 2 border, 3 horizontal flow, 4 vertical flow,
 * 5 horizontal box, 6 vertical box, 7 card, 8 grid.
 */
public interface LayoutService {

    int getLayoutType(String id);

    int getLayoutType(Element element);

    Element createLayoutPane(int layoutType, Hashtable attributes);

    Element createLayoutPane(boolean isOpenXAL, int layoutType, Hashtable attributes);

    Element changeLayout(int layoutType, String id);

    Element changeLayout(int layoutType, String id, Hashtable attributes);

    Element changeLayout(int layoutType, Element element);

    Element changeLayout(int layoutType, Element element, Hashtable attributes);
}

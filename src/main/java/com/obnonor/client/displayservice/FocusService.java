package com.obnonor.client.displayservice;

import com.obnonor.xml.Element;

/**
 * Moves keyboard focus by UI document element; the <code>focused</code>
 * attribute follows the real focus owner.
 */
public interface FocusService {

    void setFocused(Element element);

    Element focusNext();

    Element focusNext(Element from);

    Element focusPrevious();

    Element focusPrevious(Element from);

    Element focusNextWindow();

    Element focusPreviousWindow();

    Element focusNextWindow(Element from);

    Element focusPreviousWindow(Element from);

    Element getCurrentFocus();

    void addFocusTransferKey(String keyStroke, boolean global);

    void removeFocusTransferKey(String keyStroke);

    void transferFocus(Element element);

    void transferFocusNext();

    void transferFocusPrevious();
}

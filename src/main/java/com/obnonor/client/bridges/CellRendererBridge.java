/*
 * Cell renderer bridge contract: set element and UI component, init, session access, and the
 * editable flag plus whether it was set.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSession;
import com.obnonor.xml.Element;

import unnamed.ClientComponent;

public interface CellRendererBridge {
  void setElement(Element e);
  void init();
  ClientSession getSession();
  void setUiComponent(ClientComponent uiComponent);
  Element getElement();
  boolean isEditable();
  boolean isEditableSet();
}

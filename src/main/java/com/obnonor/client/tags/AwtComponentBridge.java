package com.obnonor.client.tags;

import java.awt.Container;

/**
 * A bridge whose peer is an AWT component that is added to the component of
 * the parent element's bridge.
 */
public interface AwtComponentBridge {

    public Container getUiComponent();
}

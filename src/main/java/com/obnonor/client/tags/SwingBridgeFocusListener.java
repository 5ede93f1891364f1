package com.obnonor.client.tags;

/**
 * Told when a SwingBridgeFocusTask has handed the focus on.
 */
public interface SwingBridgeFocusListener {

    public void onBridgeFocusChange();
}

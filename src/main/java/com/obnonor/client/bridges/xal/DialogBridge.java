/*
 * Creates a ModalDialog whose modality is read once, at creation, from the MODAL attribute: only a
 * value equal to the TRUE token makes it modal, and an absent or different value gives a modeless
 * dialog.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.xml.Element;

import unnamed.ModalDialog;

public class DialogBridge extends WindowBridge {

	protected void createUiComponent() {
		Element de = getElement();
		String amodal = de.getAttribute(XalTokens.MODAL);
		boolean modal = false;
		if (amodal != null && amodal.equals(XalTokens.TRUE)) {
			modal = true;
		}
		setUiComponent(new ModalDialog(getApplicationContext(), modal));
	}	
	
}

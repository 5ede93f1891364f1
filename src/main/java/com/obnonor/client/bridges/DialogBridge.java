package com.obnonor.client.bridges;

import com.obnonor.xml.Element;

import unnamed.AttributeNames;
import unnamed.ModalDialog;

/**
 * Dialog window. The dialog is modal if its modality attribute holds the modal
 * value.
 */
public class DialogBridge extends WindowBridge
{
	protected void createUiComponent()
	{
		Element el = getElement();
		boolean modal = false;
		String mval = el.getAttribute(AttributeNames.MODALITY);
		// Modal only on an exact match; a missing or any other value gives a non-modal dialog.
		if (mval != null && mval.equals(AttributeNames.MODAL))
			modal = true;
		setUiComponent(new ModalDialog(getApplicationContext(), modal));
	}
}

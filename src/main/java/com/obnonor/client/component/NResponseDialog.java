package com.obnonor.client.component;

import com.obnonor.client.ClientSessionImpl;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import unnamed.DesktopPaneComponent;

/**
 * A modal dialog of the host frame with a root pane of its own, in which a
 * response is shown. The focus manager keeps focus traversal out of it
 * (it compares the class name).
 */
public class NResponseDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	private NResponseDialog(Frame hostFrame, ClientSessionImpl session) {
		super(hostFrame, true);
		setLayout(new BorderLayout());
		add(DesktopPaneComponent.createInstance(session.getClientContext()), BorderLayout.CENTER);
	}

	public static NResponseDialog createResponseDialog(Frame hostFrame, ClientSessionImpl session) {
		return new NResponseDialog(hostFrame, session);
	}
}

package com.obnonor.client.log;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.LogEvent;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import unnamed.ModalDialog;
import unnamed.DesktopPaneComponent;

/**
 * Shows log events of types 3 and 4 in a modal dialog built from an XML definition; messages
 * accumulate in one text area until cleared.
 */
public class DialogLogConsumer extends AbstractMco implements LogConsumer {

	private Element _textArea;
	private Element _dialog;
	private ModalDialog _nDialog;
	private ClientSession _session;

	/* (non-Javadoc)
	 * @see com.obnonor.client.mco.AbstractMco#init(java.lang.Object)
	 */
	public void init(Object session) {
		// With any other session type, init does nothing and every field stays null.
		if (session instanceof ClientSession) {
			_session = (ClientSession)session;

			try {
				// load the dialog definition
				byte[] uiBytes =
					_session.getRequestService().retrieve("Obnonor/errorDialogs/dialogLogConsumer.xml").getContent();
				String domUi = new String(uiBytes, "UTF8");
				Document domDoc = ParserFactory.getParser().parseXml(domUi);

				_textArea = XPathFactory.createXPath("//textArea").evaluateAsElement(domDoc);
				_dialog = domDoc.getRootElement();

				// attach it to the UI
				domDoc.addStructureChangeListener(_session.getUiContentHandler());
				// Registered under this name before the dialog markup is parsed, so the container
				// already holds this consumer while the dialog tag is built.
				_session.getMcoContainer().addMco("dialogLogConsumer", this);
				AbstractTagImpl dialogTag = _session.getUiContentHandler().parseChild(_dialog);
				// The UI content handler listens to this document only for the duration of
				// parseChild.
				domDoc.removeStructureChangeListener(_session.getUiContentHandler());
				_nDialog = (ModalDialog)((AwtComponentBridge)dialogTag).getUiComponent();

			}
			catch (Exception e) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.util.LogConsumer#log(com.obnonor.util.LogEvent)
	 */
	public void log(LogEvent event) {
		// Only types 3 and 4 reach the dialog; all other events are dropped.
		if ((event.getType() == 4) || (event.getType() == 3)) {
			addMessage(event.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.mco.AbstractMco#unload()
	 */
	public void unload() {
		// addMessageInternal checks _session, so messages queued before unload and run after it
		// are ignored.
		_session = null;
		_nDialog = null;
		_dialog = null;
		_textArea = null;
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.mco.AbstractMco#destroy()
	 */
	public void destroy() {
	}


	/**
	 * Get the text from the text area
	 * @return the current text
	 */
	private String getText() {
		return _textArea.getFirstTextChild();
	}

	/**
	 * Sets the text for the text area
	 * @param text
	 */
	private void setText(String text) {
		// escape the text through the resolver registry before storing it
		text = _session.getUiContentHandler().getResolverRegistry().escapeString(text);
		Object synchronization =
			_session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject();
		// The text is written under the UI document's DOM lock.
		synchronized (synchronization) {
			_textArea.setFirstTextChild(text);
		}
	}

	public void onClear() {
		setText("");
	}

	public void onClose() {
		Object sync =
			_session.getDocumentRegistry().getUiDocument().getDomSynchronizationObject();
		synchronized (sync) {
			_dialog.setAttribute("visible", "false");
		}
	}


	/**
	 * Adds a message to the dialog
	 * @param message
	 */
	private void addMessage(String message) {
		// we may need to switch to the ui thread to get this done
		if (((ClientSessionImpl)_session).getUiUpdateQueue().isUiUpdateThread()) {
			addMessageInternal(message);
		}
		else {
			// Off the UI thread, the message is queued on the UI update queue and added later by
			// AddMessageTask.
			_session.getUiUpdateQueue().invokeLater(new Thread(new AddMessageTask(this, message)));
		}
	}

	void addMessageInternal(String message) {
		// the consumer may already have been unloaded
		if (_session == null) return;

		// first add the message to the text
		String oldText = getText();
		// getText gives null when the area has no text child yet, and the first message then
		// stands alone.
		if (oldText == null) {
			setText(message);
		}
		else {
			// Messages are separated by two blank lines, so "a" followed by "b" gives "a\n\n\nb".
			setText(oldText + "\n\n\n" + message);
		}

		// add the dialog to the root pane if we need to
		if (_nDialog.getParent() == null) {
			// The dialog is attached to the root pane only once. While no root pane exists it
			// stays detached, and the next message tries again.
			DesktopPaneComponent nRootPane =
				((ClientSessionImpl)_session).getDesktopManager().getRootPane();
			if (nRootPane != null) {
				nRootPane.addDialog(_nDialog);
				((ClientSessionImpl)_session).getDesktopManager().setExceptionDialog(_nDialog);
			}
		}

		// finally, update the ui to be visible
		Object sync =
			_session.getDocumentRegistry().findDocument("ui").getDomSynchronizationObject();
		synchronized (sync) {
			_dialog.setAttribute("visible", "true");
		}
	}
}

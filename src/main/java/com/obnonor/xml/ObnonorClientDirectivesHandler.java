/*
 * Runs XUpdate modifications for a client session: it installs a listener built from the session's
 * display service on the static XmlUpdate hook, then runs the inherited update and logs any
 * failure before rethrowing it.
 */
package com.obnonor.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

import unnamed.UiUpdateListener;

public class ObnonorClientDirectivesHandler extends ModificationsHandler {
	public void receiveDispatch(Element mco, DocumentRegistry registry) throws UpdateException {
		// The registry must be a DocumentHandler, since the session comes from it; any other
		// registry type fails this cast.
		DocumentHandler documentHandler = (DocumentHandler)registry;
		ClientSession session = documentHandler.getClientSession();

		UiUpdateListener listener = new UiUpdateListener(session.getDisplayService());

		try {
			XmlUpdate.setUiUpdateListener(listener);
			super.receiveDispatch(mco, registry);
		}
		catch (UpdateException e) {
			LogFactory.getLog("DirectivesHandler").error(e.getMessage());
			throw e;
		}
	}

}

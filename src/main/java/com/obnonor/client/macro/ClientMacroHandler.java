package com.obnonor.client.macro;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.EventHandler;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.xupdate.UpdateException;

import unnamed.FormatChoice;
import unnamed.MacroHandler;
import unnamed.FormatMacro;

/**
 * This class provides the client side implementation for the macro interface.
 * It uses a MacroContainer to put all of the macro definitions into the
 * appropriate place.
 * @see Macro
 * @see MacroContainer
 */
public class ClientMacroHandler extends MacroHandler {

	/**
	 * This implements storeMacro() by putting
	 * <code>text</code> into the client's MacroContainer,
	 * along with the specified formatting and named by
	 * <code>macroName</code>.
	 */
	protected void storeMacro(String macroName, String text, DocumentRegistry docRegistry, FormatChoice formatting) {
		// we only support this in the ClientSessionImpl
		MacroContainer container = resolveSession(docRegistry).getMacroContainer();

		// With no formatting choice the container's default applies; otherwise formatting is on
		// only for USE_FORMATTING.
		Macro newMacro = null;
		if (formatting == null) {
			newMacro = container.createMacro(text);
		}
		else {
			newMacro = container.createMacro(text, formatting == FormatChoice.USE_FORMATTING);
		}
		container.putMacro(macroName, newMacro);
	}

	/**
	 * This implements callMacro() by getting the
	 * macro named by <code>macroName</code>
	 * (passing in <code>mcoArgs</code>, and
	 * specifying that returnMco should be written
	 * to <code>target</code>.
	 */
	protected void callMacro(String macroName, String[] mcoArgs, DocumentRegistry docRegistry, String target)
		throws McoException, ParserException, UpdateException {

		// get macro and execute it
		ClientSessionImpl session = resolveSession(docRegistry);
		// The stored macro must be a FormatMacro, or this cast throws.
		FormatMacro macro = (FormatMacro)session.getMacroContainer().getMacro(macroName);
		if (macro == null) {
			throw new UpdateException("missingMacro", macroName);
		}

		// we'll resolve the mco args here.
		EventHandler ev = session.getEventHandler();
		// mcoArgs must not be null. Resolved arguments keep the same order and length, and an
		// empty array passes no arguments.
		Object[] resolvedArgs = new Object[mcoArgs.length];
		for (int i = 0; i < mcoArgs.length; i++) {
			resolvedArgs[i] = ev.resolveMcoArgument(mcoArgs[i], null, null);

			// The level is checked first so the message string is built only when debug is on.
			if (LogFactory.getLog("Macro").isDebug())
				LogFactory.getLog("Macro").debug("Resolved macro argument: \"" + mcoArgs[i] + "\" --> \"" + resolvedArgs[i] + "\"");
		}
		macro.executeWith(resolvedArgs, target);
	}

	/**
	 * Helper method to resolve the ClientSessionImpl from
	 * a docRegistry.
	 */
	private ClientSessionImpl resolveSession(DocumentRegistry docRegistry) {
		// docRegistry must be a DocumentHandler whose session is a ClientSessionImpl, or a
		// ClassCastException is thrown.
		return (ClientSessionImpl)((DocumentHandler)docRegistry).getClientSession();
	}
}

package com.obnonor.client;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xpath.XPathFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.DesktopPaneComponent;
import unnamed.ModalDialog;

/**
 * The DialogExceptionHandler class is a simple generic exception handling class.
 * It appends all client-side exceptions to a dialog.
 */

public class DialogExceptionHandler extends ExceptionHandler
{
  /**
   * The text area element in the XML document to display the exceptions in.
   */

  private Element _textArea;

  /**
   * The dialog element.
   */

  private Element _dialog;

  /**
   * The on-screen instance of the dialog.
   */

  private ModalDialog _modalDialog;

  /**
   * Loads the error dialog and registers this handler with the session.
   */

  public void setSession(ClientSession session)
  {
    // The UI content handler listens to the dialog document only while parseChild builds the
    // dialog's tags, and is detached right after.
    super.setSession(session);

    try
    {
      byte[] content = session.getRequestService().retrieve("Obnonor/errorDialogs/errorDialog.xml").getContent();
      String xml = new String(content, "UTF8");
      Document doc = ParserFactory.getParser().parseXml(xml);
      _textArea = XPathFactory.createXPath("//textArea").evaluateAsElement(doc);
      _dialog = doc.getRootElement();

      doc.addStructureChangeListener(session.getUiContentHandler());
      // Registered under "dialogExceptionHandler" before the dialog tags are built.
      session.getMcoContainer().addMco("dialogExceptionHandler", this);

      AbstractTagImpl tag = session.getUiContentHandler().parseChild(_dialog);

      doc.removeStructureChangeListener(session.getUiContentHandler());

      // The root tag of the dialog must yield a ModalDialog bridge. Any other tag, or any load or
      // parse failure, is reported through handleServiceException, and the dialog fields stay
      // unset.
      _modalDialog = (ModalDialog) ((AwtComponentBridge) tag).getUiComponent();
    }
    catch (Exception e)
    {
      ((ClientSessionImpl) session).handleServiceException(-1, "DialogExceptionHandler", e);
    }
  }

  public boolean handleException(ExceptionContext ec)
  {
    try
    {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);

      ec.getException().printStackTrace(printWriter);

      addMessage("Error in " + ec.getServiceName() + "\n" + stringWriter.toString());
    }
    catch (Exception e)
    {
      // Failures while reporting are ignored.
    }

    // Always returns true, even when the message could not be shown.
    return true;
  }

  private String getText()
  {
    return _textArea.getFirstTextChild();
  }

  private void setText(String text)
  {
    text = getSession().getUiContentHandler().getResolverRegistry().escapeString(text);

    synchronized (getSession().getDocumentRegistry().getUiDocument().getDomSynchronizationObject())
    {
      _textArea.setFirstTextChild(text);
    }
  }

  public void onClear()
  {
    setText("");
  }

  public void onClose()
  {
    synchronized (getSession().getDocumentRegistry().getUiDocument().getDomSynchronizationObject())
    {
      _dialog.setAttribute("visible", "false");
    }
  }

  /**
   * Appends a message to the dialog text and shows the dialog.
   */

  private void addMessage(String message)
  {
    String text = getText();

    // With no text yet, the message stands alone. Otherwise messages are separated by three blank
    // lines.
    if (text == null)
    {
      setText(message);
    }
    else
    {
      setText(text + "\n\n\n\n" + message);
    }

    // If the dialog has not yet been displayed, then we need to add it to
    // the root pane.
    if (_modalDialog.getParent() == null)
    {
      DesktopPaneComponent dpc = ((ClientSessionImpl) getSession()).getDisplayManager().getRootPane();

      if (dpc != null)
      {
        dpc.addDialog(_modalDialog);

        ((ClientSessionImpl) getSession()).getDisplayManager().setExceptionDialog(_modalDialog);
      }
    }

    synchronized (getSession().getDocumentRegistry().findDocument("ui").getDomSynchronizationObject())
    {
      _dialog.setAttribute("visible", "true");
    }
  }
}

package com.obnonor.client.applet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.NetServiceException;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.util.Hashtable;

import unnamed.ClientComponent;
import unnamed.DesktopPaneComponent;
import unnamed.ModalDialog;

/**
 * The panel that hosts a client session's UI, inside an applet or (with no
 * applet) inside the standalone client's frame. It creates the session in
 * <code>init()</code>, starts it in <code>start()</code> and ends it in
 * <code>destroy()</code>, as an applet host calls them. The root pane of the
 * UI document becomes its content.
 */
public class ClientPanel extends Panel
{
  protected ClientSessionImpl session;
  private Applet applet;
  private Hashtable params;
  private DesktopPaneComponent rootPane;
  private ModalDialog exceptionDialog;
  private ClientComponent focusedComponent;

  /**
   * Returns the panel for an applet (null when standalone) and its parameters.
   */
  public static ClientPanel instance(Applet applet, Hashtable params)
  {
    return new AppletPanel(applet, params);
  }

  protected ClientPanel(Applet applet, Hashtable params)
  {
    this.applet = applet;
    this.params = (params == null) ? new Hashtable() : params;
    setLayout(new BorderLayout());
  }

  /**
   * Creates the session and its parts.
   */
  public void init()
  {
    session = new ClientSessionImpl(this, applet, params);
  }

  /**
   * Creates the session on the server and loads the initial page; the content is
   * shown when the first page is in.
   */
  public void start()
  {
    session.getDisplayService().pushGlassPane();
    try
    {
      session.start();
    }
    catch (NetServiceException e)
    {
      session.handleException(5, e);
    }
    session.getUiUpdateQueue().invokeLater(new GlassPaneRemover(this, true));
  }

  /**
   * Ends the session.
   */
  public void destroy()
  {
    if (session != null)
      session.destroy();
  }

  public String getParameter(String name)
  {
    Object value = params.get(name);
    if (value == null && applet != null)
      return applet.getParameter(name);
    return (String) value;
  }

  public ClientSession getClientSession()
  {
    return session;
  }

  public DesktopPaneComponent getRootPane()
  {
    return rootPane;
  }

  /**
   * Shows the root pane of the UI (null removes it).
   */
  public void setRootComponent(DesktopPaneComponent component)
  {
    if (rootPane != null)
      remove(rootPane);
    rootPane = component;
    if (rootPane != null)
      add(rootPane, BorderLayout.CENTER);
    validate();
    repaint();
  }

  public void setContentVisible(boolean visible)
  {
    if (rootPane != null)
      rootPane.setVisible(visible);
  }

  /**
   * Moves the focus to a component of the UI, or to the panel itself (null).
   */
  public void requestFocusOn(ClientComponent component)
  {
    focusedComponent = component;
    if (component == null)
      requestFocus();
    else
      component.requestFocusInWindow();
    scheduleFocusUpdate();
  }

  public ClientComponent getFocusedComponent()
  {
    return focusedComponent;
  }

  /**
   * Called when the focus moved; subclasses react to it.
   */
  protected void scheduleFocusUpdate()
  {
  }

  /**
   * Shows a status message in the browser's status line (applet) or on the console.
   */
  public void showStatus(String message)
  {
    if (applet != null)
      applet.showStatus(message);
    else if (message != null && message.length() > 0)
      System.out.println(message);
  }

  /** Shows the progress message of a loading step. */
  public void setDetectorMessage(String message)
  {
    showStatus(message);
  }

  /**
   * Returns the frame the panel is in, or null.
   */
  public Frame getHostFrame()
  {
    Container parent = getParent();
    while (parent != null && !(parent instanceof Frame))
      parent = parent.getParent();
    return (Frame) parent;
  }

  /** The visual editor came or went: repaint the UI. */
  public void notifyVisualEditorChange()
  {
    if (rootPane != null)
      rootPane.repaint();
  }

  /** Remembers the dialog that shows the exceptions. */
  public void setExceptionDialog(ModalDialog dialog)
  {
    exceptionDialog = dialog;
  }

  public ModalDialog getExceptionDialog()
  {
    return exceptionDialog;
  }
}

/*
 * Gives scripts and services one handle on the screen of a session: status, alerts, glass panes,
 * listeners, style sheets, element geometry and captures. XalCellRendererBridge calls
 * freezeUiUpdates(true) before restyling a cell and freezeUiUpdates(false) in a finally block, so
 * each freeze it makes is undone even when restyling throws.
 */
package com.obnonor.client.displayservice;

import com.obnonor.client.component.NResponseDialog;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The display service of a client session: what scripts, MCOs and the print
 * service use to act on the screen (alerts, glass pane, captures, bounds,
 * style sheets, global listeners, menus).
 */
public interface DisplayService {

    void showStatus(String status);

    Image captureElement(Element element, boolean preferredSize);

    Point getLocationFromTop(Element element);

    Rectangle getBounds(Element element);

    /**
     * Callers pair a true call with a false call.
     */
    void freezeUiUpdates(boolean freeze);

    int getUiUpdateFreezeCount();

    void addKeyListener(KeyListener listener);

    void removeKeyListener(KeyListener listener);

    void addMouseListener(MouseListener listener);

    void removeMouseListener(MouseListener listener);

    void addMouseMotionListener(MouseMotionListener listener);

    void removeMouseMotionListener(MouseMotionListener listener);

    int getVisualRowIndex(Element element);

    int getVisualColumnIndex(Element element);

    /**
     * Returns one of the given returnValues rather than a button label, so the same dialog can
     * hand back any object.
     */
    Object modalAlert(String message, String title, int messageType, String[] buttons, Object[] returnValues);

    Object modalCustomButtonAlert(String message, String title, int messageType, Element[] buttons, Object[] returnValues);

    /**
     * The two input alerts differ by button count and return type: one button returns an Object,
     * OK and cancel buttons return a String.
     */
    Object modalInputAlert(String message, String title, int messageType, String button, String defaultValue);

    String modalInputAlert(String message, String title, int messageType, String okButton, String cancelButton, String defaultValue);

    /**
     * The style sheet must be fetched and parsed, hence the net service and parser exceptions.
     */
    void loadStyleSheet(String url) throws NetServiceException, ParserException;

    void unloadStyleSheet(String url);

    void pushGlassPane(Cursor cursor);

    void pushGlassPane();

    void popGlassPane();

    void setCursor(Cursor cursor);

    boolean isGlassPaneActive();

    Element cloneUiElement(Element element, boolean recurse, boolean perElement);

    boolean isVisible(Element element);

    /**
     * The returned dialog is modal to the host frame.
     */
    NResponseDialog createResponseDialog();

    void setButtonGroupSelectionPolicy(int policy);

    void registerApplicationMenuBar(String id);

    void setShortcutContainer(String id);

    VisualEditor getVisualEditor();
}

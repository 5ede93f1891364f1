/*
 * Connects the display service interface to a client session's user interface. It resolves XML UI
 * elements to their tag handlers and peers in order to report screen geometry, visibility, visual
 * row and column indexes and snapshots. It also shows modal alert and input dialogs anchored on
 * the host frame, keeps a counted overlay glass pane with its cursor, loads and unloads
 * stylesheets, and opens URLs through JavaScript, the applet context, java.awt.Desktop or a
 * platform command. Most methods delegate to session subsystems. The shared state is the glass
 * pane depth counter, used by the push, pop and visual editor methods, and the static Desktop
 * handles that the static initializer sets once and the browser opener reads.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.AppletStylesheetBridge;
import com.obnonor.client.bridges.CellHandler;
import com.obnonor.client.component.NResponseDialog;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ClientDisplayService implements DisplayService, WindowHost, BlockingSupport {
    private ClientSessionImpl session;
    /**
     * Number of pushGlassPane calls not yet matched by popGlassPane; the overlay is hidden again
     * only when a pop brings it to exactly zero.
     */
    private int glassPaneDepth;
    /**
     * Set only by run(), after the license alert returns; isLicenseInvalid reads it.
     */
    private boolean licenseInvalid;
    /**
     * When true, and the session runs inside an applet, onEvent and onRegionEvent try the
     * JavaScript openWindow call first; the constructor argument replaces the default of true.
     */
    private boolean useJavascript;
    private VisualEditor visualEditor;
    /**
     * Reflective handles to java.awt.Desktop; they stay null when the desktop is unsupported or
     * the lookup fails.
     */
    private static Object desktopInstance;
    private static Method browseMethod;
    private static Class uriClass;
    private static Constructor uriConstructor;
    private static Log log;
    /**
     * Class objects cached lazily through loadClassByName the first time they are needed.
     */
    static Class stringClass;
    static Class rowPeerClass;
    static Class columnPeerClass;

    static {
        ClientDisplayService.desktopInstance = null;
        ClientDisplayService.browseMethod = null;
        ClientDisplayService.uriClass = null;
        ClientDisplayService.uriConstructor = null;
        // The log is created before the try block so every catch handler below can use it.
        ClientDisplayService.log = LogFactory.getLog("openBrowser");
        try {
            // java.awt.Desktop is looked up reflectively so the code still runs on older JREs
            final Class clazz = Class.forName("java.awt.Desktop");
            final Method declaredMethod = clazz.getDeclaredMethod("isDesktopSupported", (Class[]) null);
            // isDesktopSupported is static, so the invoke target is ignored; the URI constructor
            // and the browse method are looked up only when it returns true.
            if (declaredMethod != null && ((Boolean)declaredMethod.invoke(clazz, (Object[]) null)) == true) {
                ClientDisplayService.uriClass = Class.forName("java.net.URI");
                final Class[] array = new Class[1];
                final int n = 0;
                Class stringClass;
                if ((stringClass = ClientDisplayService.stringClass) == null) {
                    stringClass = (ClientDisplayService.stringClass = loadClassByName("java.lang.String"));
                }
                array[n] = stringClass;
                // The URI(String) constructor is kept so that openInDesktopBrowser can turn a
                // URL's external form into the URI argument that browse expects.
                ClientDisplayService.uriConstructor = ClientDisplayService.uriClass.getConstructor((Class[])array);
                final Class[] array2 = new Class[1];
                final int n2 = 0;
                final Class uriClass = ClientDisplayService.uriClass;
                array2[n2] = uriClass;
                ClientDisplayService.desktopInstance = clazz.getDeclaredMethod("getDesktop", (Class[])null).invoke(clazz, (Object[])null);
                // browse is assigned last, so a non-null browseMethod means the Desktop instance
                // and the URI constructor were both obtained; openInDesktopBrowser tests only this
                // field.
                ClientDisplayService.browseMethod = clazz.getDeclaredMethod("browse", (Class[])array2);
            }
        }
        catch (ClassNotFoundException ex5) {
            // Each reflective failure is logged and leaves browseMethod null, so URL opening falls
            // back to platform commands instead of failing class initialization.
            ClientDisplayService.log.log((short)3, ex5);
        }
        catch (SecurityException ex6) {
            ClientDisplayService.log.log((short)3, ex6);
        }
        catch (NoSuchMethodException ex7) {
            ClientDisplayService.log.log((short)3, ex7);
        }
        catch (IllegalArgumentException ex8) {
            ClientDisplayService.log.log((short)3, ex8);
        }
        catch (IllegalAccessException ex9) {
            ClientDisplayService.log.log((short)3, ex9);
        }
        catch (InvocationTargetException ex10) {
            ClientDisplayService.log.log((short)3, ex10);
        }
    }

    /**
     * Returns true only when Desktop.browse was invoked without an exception; a false result tells
     * openInSystemBrowser to try a platform command instead. Only the four reflective exception
     * types listed are caught here.
     */
    private static boolean openInDesktopBrowser(final URL url) {
        if (ClientDisplayService.browseMethod != null) {
            try {
                final Object[] initargs = new Object[1];
                final int n = 0;
                final String externalForm = url.toExternalForm();
                initargs[n] = externalForm;
                final Object instance = ClientDisplayService.uriConstructor.newInstance(initargs);
                final Object[] args = new Object[1];
                final int n2 = 0;
                final Object o = instance;
                args[n2] = o;
                // InvocationTargetException wraps any exception thrown by browse itself, for
                // example when no handler is registered for the URL.
                ClientDisplayService.browseMethod.invoke(ClientDisplayService.desktopInstance, args);
                System.out.println("Invoked Desktop browse method");
                return true;
            }
            catch (IllegalAccessException ex) {
                ClientDisplayService.log.log((short)1, ex);
            }
            catch (IllegalArgumentException ex2) {
                ClientDisplayService.log.log((short)1, ex2);
            }
            catch (InvocationTargetException ex3) {
                ClientDisplayService.log.log((short)1, ex3);
            }
            catch (InstantiationException ex4) {
                ClientDisplayService.log.log((short)1, ex4);
            }
        }
        else {
            ClientDisplayService.log.log((short)1, "Could not use desktop");
        }
        return false;
    }

    /**
     * The field defaults are written first; useJavascript is then overwritten with the caller's
     * choice.
     */
    public ClientDisplayService(final ClientSessionImpl session, final boolean useJavascript) {
        this.glassPaneDepth = 0;
        this.licenseInvalid = false;
        this.useJavascript = true;
        this.visualEditor = null;
        this.useJavascript = useJavascript;
        this.session = session;
    }

    @Override
    public void showStatus(final String statusBarString) {
        this.session.getDisplayHost().showStatus(statusBarString);
    }

    @Override
    public Image captureElement(final Element element, final boolean b) {
        Image image = null;
        final AbstractTagImpl handlerForElement = this.session.getUiContentHandler().getHandlerForElement(element);
        if (!(handlerForElement instanceof AwtComponentBridge)) {
            return null;
        }
        final Component uiComponent = ((AwtComponentBridge)handlerForElement).getUiComponent();
        try {
            final Dimension originalSize = uiComponent.getSize();
            Dimension dimension;
            if (b) {
                dimension = uiComponent.getPreferredSize();
                // For a ScrollPane, the target size comes from getSuperPreferredSize rather than
                // getPreferredSize.
                if (uiComponent instanceof ScrollPane) {
                    dimension = ((ScrollPane)uiComponent).getSuperPreferredSize();
                }
                uiComponent.setSize(dimension.width, dimension.height);
                this.session.getUiManager().getDisplayManager().validateComponent(uiComponent);
            }
            // The size is read again so the image matches whatever size the component has after
            // validation, whether or not it was resized.
            dimension = uiComponent.getSize();
            image = uiComponent.createImage(dimension.width, dimension.height);
            uiComponent.paint(image.getGraphics());
            // The original size is restored only in the resizing branch, so a capture with b false
            // never touches the layout.
            if (b) {
                uiComponent.setSize(originalSize);
                this.session.getUiManager().getDisplayManager().validateComponent(uiComponent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }

    @Override
    public Point getLocationFromTop(final Element element) {
        final AbstractTagImpl handlerForElement = this.session.getUiContentHandler().getHandlerForElement(element);
        Point component = null;
        if (handlerForElement instanceof AwtComponentBridge) {
            component = ((AwtComponentBridge) handlerForElement).getUiComponent().getLocationOnScreen();
        }
        else if (handlerForElement instanceof AbstractTagImpl) {
            final Object peer = ((AbstractTagImpl)handlerForElement).getPeer();
            if (peer instanceof TreeNode) {
                component = ((TreeNode)peer).getContainer().getRowScreenLocation((TreeNode)peer);
            }
            else if (peer instanceof LayoutNode) {
                component = ((LayoutNode)peer).getContainer().getColumnScreenLocation((LayoutNode)peer);
            }
            else if (handlerForElement instanceof CellHandler) {
                component = ((CellHandler)handlerForElement).getLocationOnScreen();
            }
        }
        if (component == null) {
            return new Point(0, 0);
        }
        // The root element of the "ui" document must have an AppletStylesheetBridge handler; any
        // other handler type fails this cast with a ClassCastException.
        final Point locationOnScreen = ((AppletStylesheetBridge)this.session.getUiContentHandler().getHandlerForElement(this.session.getDocumentRegistry().findDocument("ui").getRootElement())).getPanel().getLocationOnScreen();
        component.x -= locationOnScreen.x;
        component.y -= locationOnScreen.y;
        return component;
    }

    @Override
    public Rectangle getBounds(final Element element) {
        Rectangle rectangle = null;
        final AbstractTagImpl handlerForElement = this.session.getUiContentHandler().getHandlerForElement(element);
        if (handlerForElement instanceof AwtComponentBridge) {
            rectangle = ((AwtComponentBridge) handlerForElement).getUiComponent().getBounds();
        }
        else if (handlerForElement instanceof AbstractTagImpl) {
            final Object peer = ((AbstractTagImpl)handlerForElement).getPeer();
            if (peer instanceof TreeNode) {
                rectangle = ((TreeNode)peer).getContainer().getRowBounds((TreeNode)peer);
            }
            else if (peer instanceof LayoutNode) {
                rectangle = ((LayoutNode)peer).getContainer().getColumnBounds((LayoutNode)peer);
            }
            else if (handlerForElement instanceof CellHandler) {
                rectangle = ((CellHandler)handlerForElement).getCellBounds();
            }
        }
        if (rectangle == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        return rectangle;
    }

    @Override
    public void freezeUiUpdates(final boolean b) {
        // Freezing maps directly to the display manager's batching flag, and the freeze count
        // reported below is that manager's pending count.
        this.session.getUiManager().getDisplayManager().setBatching(b);
    }

    @Override
    public int getUiUpdateFreezeCount() {
        return this.session.getUiManager().getDisplayManager().getPendingCount();
    }

    @Override
    public void addKeyListener(final KeyListener list) {
        this.session.getUiManager().getViewManager().addKeyListener(list);
    }

    @Override
    public void removeKeyListener(final KeyListener list) {
        this.session.getUiManager().getViewManager().removeKeyListener(list);
    }

    @Override
    public void addMouseListener(final MouseListener listener) {
        this.session.getUiManager().getViewManager().addMouseListener(listener);
    }

    @Override
    public void removeMouseListener(final MouseListener listener) {
        this.session.getUiManager().getViewManager().removeMouseListener(listener);
    }

    @Override
    public void addMouseMotionListener(final MouseMotionListener mouseMotionListener) {
        this.session.getUiManager().getViewManager().addMouseMotionListener(mouseMotionListener);
    }

    @Override
    public void removeMouseMotionListener(final MouseMotionListener mouseMotionListener) {
        this.session.getUiManager().getViewManager().removeMouseMotionListener(mouseMotionListener);
    }

    /**
     * Returns the row's position among its siblings, counting only siblings that have content. It
     * returns -1 when the element has no TreeNode peer, or when the row or any ancestor lacks
     * content. For example, a row at index 4 whose earlier siblings 1 and 3 lack content gets 4 -
     * 2 = 2.
     */
    @Override
    public int getVisualRowIndex(final Element element) {
        Class rowPeerClass;
        if ((rowPeerClass = ClientDisplayService.rowPeerClass) == null) {
            rowPeerClass = (ClientDisplayService.rowPeerClass = loadClassByName("unnamed.TreeNode"));
        }
        final TreeNode rowPeer = (TreeNode)this.session.getUiContentHandler().convertElementToPeer(element, rowPeerClass);
        if (rowPeer == null) {
            return -1;
        }
        // Walks from the row up to the root, so a row inside a collapsed or empty ancestor counts
        // as not visible.
        for (TreeNode rowPeer2 = rowPeer; rowPeer2 != null; rowPeer2 = rowPeer2.getParent()) {
            if (!rowPeer2.hasContent()) {
                return -1;
            }
        }
        int i;
        int indexInParent = i = rowPeer.getIndexInParent();
        final TreeNode parent = rowPeer.getParent();
        // A row with no parent keeps its raw index, because there are no siblings to discount.
        if (parent != null) {
            // siblings before this row that are not shown do not count
            --i;
            // Scans siblings from index - 1 down to 0, lowering the result once for each sibling
            // without content.
            while (i >= 0) {
                if (!parent.getChild(i).hasContent()) {
                    --indexInParent;
                }
                --i;
            }
        }
        return indexInParent;
    }

    /**
     * Returns -1 when the element has no LayoutNode peer or the peer has no container; otherwise
     * the container decides the column's display index.
     */
    @Override
    public int getVisualColumnIndex(final Element element) {
        Class columnPeerClass;
        if ((columnPeerClass = ClientDisplayService.columnPeerClass) == null) {
            columnPeerClass = (ClientDisplayService.columnPeerClass = loadClassByName("unnamed.LayoutNode"));
        }
        final LayoutNode columnPeer = (LayoutNode)this.session.getUiContentHandler().convertElementToPeer(element, columnPeerClass);
        if (columnPeer == null) {
            return -1;
        }
        final TreeTable2 container = columnPeer.getContainer();
        if (container == null) {
            return -1;
        }
        return container.indexOfDisplayColumn(columnPeer);
    }

    /**
     * Both plain alerts go through showAlert with input disabled; a null button array there
     * becomes a single "Ok" button.
     */
    @Override
    public Object modalAlert(final String s, final String s2, final int n, final String[] array, final Object[] array2) {
        return this.showAlert(s, s2, n, array, array2, false, null);
    }

    @Override
    public Object modalCustomButtonAlert(final String s, final String s2, final int n, final Element[] array, final Object[] array2) {
        return this.showAlert(s, s2, n, array, array2, false, null);
    }

    /**
     * A non-null s3 becomes the only button; otherwise showAlert supplies "Ok". The initial value
     * is always "Ok", and the result is cast to String.
     */
    @Override
    public Object modalInputAlert(final String s, final String s2, final int n, final String s3, final String s4) {
        String[] array = null;
        if (s3 != null) {
            array = new String[] { s3 };
        }
        return (String)this.showAlert(s, s2, n, array, new Object[] { "Ok" }, true, s4);
    }

    /**
     * Builds a two-button input dialog, with "Ok" and "Cancel" as defaults for missing labels and
     * initial values {"Ok", null}.
     */
    @Override
    public String modalInputAlert(final String s, final String s2, final int n, final String s3, final String s4, final String s5) {
        String s6 = (s3 != null) ? s3 : "Ok";
        String s7;
        if (s4 != null) {
            s7 = s4;
        }
        else {
            s7 = "Cancel";
        }
        return (String)this.showAlert(s, s2, n, new String[] { s6, s7 }, new Object[] { "Ok", null }, true, s5);
    }

    /**
     * Returns null without showing anything when the display host has no frame, so every alert
     * variant yields null in that case.
     */
    private Object showAlert(final String title, final String text, final int messageType, Object[] options, final Object[] initialValue, boolean inputAlert, final String label) {
        if (options == null) {
            options = new String[] { "Ok" };
        }
        final Frame hostFrame = this.session.getDisplayHost().getHostFrame();
        if (hostFrame == null) {
            return null;
        }
        return MessageDialog.showMessageDialog(title, text, messageType, options, initialValue, inputAlert, label, hostFrame, this.session);
    }

    /**
     * The resource bytes are decoded as UTF-8 and parsed with the resource name s. Only a non-null
     * parse result is registered. Network and parse errors propagate to the caller.
     */
    @Override
    public void loadStyleSheet(final String s) throws NetServiceException, ParserException {
        final byte[] bytes = this.session.loadResourceBytes(s);
        String s2 = null;
        try {
            s2 = new String(bytes, "UTF8");
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        final StyleSheet styleSheet = StyleSheet.parse(s2, s);
        if (styleSheet != null) {
            this.session.getStyleSheetManager().addStylesheet(styleSheet);
        }
    }

    /**
     * A fresh StyleSheet carrying only the name, with null content, is handed to the manager for
     * removal, so the instance that was loaded is not needed.
     */
    @Override
    public void unloadStyleSheet(final String s) {
        this.session.getStyleSheetManager().removeStylesheet(new StyleSheet(s, null));
    }

    /**
     * The depth is raised even when there is no glass pane, so later pops stay balanced. The
     * cursor is applied to both the overlay and the host.
     */
    @Override
    public synchronized void pushGlassPane(final Cursor cursor) {
        ++this.glassPaneDepth;
        final Container glassPane = this.getGlassPane();
        if (glassPane == null) {
            return;
        }
        glassPane.setVisible(true);
        glassPane.setCursor(cursor);
        this.session.getDisplayHost().setCursor(cursor);
    }

    /**
     * Predefined cursor type 3 is Cursor.WAIT_CURSOR.
     */
    @Override
    public synchronized void pushGlassPane() {
        this.pushGlassPane(Cursor.getPredefinedCursor(3));
    }

    /**
     * Only the pop that returns the depth to zero hides the overlay and resets both cursors to
     * type 0, Cursor.DEFAULT_CURSOR. After push, push, pop, the pane stays visible.
     */
    @Override
    public synchronized void popGlassPane() {
        --this.glassPaneDepth;
        if (this.glassPaneDepth == 0) {
            final Container glassPane = this.getGlassPane();
            if (glassPane != null) {
                glassPane.setCursor(Cursor.getPredefinedCursor(0));
                glassPane.setVisible(false);
                this.session.getDisplayHost().setCursor(Cursor.getPredefinedCursor(0));
            }
        }
    }

    /**
     * Without a glass pane, nothing changes, not even the host cursor.
     */
    @Override
    public void setCursor(final Cursor cursor) {
        final Container glassPane = this.getGlassPane();
        if (glassPane != null) {
            glassPane.setCursor(cursor);
            this.session.getDisplayHost().setCursor(cursor);
        }
    }

    @Override
    public boolean isGlassPaneActive() {
        return this.glassPaneDepth > 0;
    }

    /**
     * Shows the invalid-license alert modally, logs the message, and only then marks the license
     * invalid.
     */
    public void run() {
        this.modalAlert("You are operating with an invalid license", "License Error", 1, new String[] { "OK" }, new Object[] { new Object() });
        final Log log = LogFactory.getLog("License");
        log.log((short)4, "You are operating with an invalid license");
        this.licenseInvalid = true;
    }

    public boolean isLicenseInvalid() {
        return this.licenseInvalid;
    }

    /**
     * The glass pane is the root pane's overlay panel; it is null when the host has no root pane
     * yet.
     */
    private Container getGlassPane() {
        final LayeredContainer rootPane = this.session.getDisplayHost().getRootPane();
        if (rootPane == null) {
            return null;
        }
        return rootPane.getOverlayPanel();
    }

    public VisualEditor getVisualEditor() {
        return this.visualEditor;
    }

    /**
     * Only transitions matter. Going from no editor to an editor pushes the glass pane with a null
     * cursor and notifies the host; going from an editor to none pops it. Replacing one editor
     * with another leaves the depth unchanged, which keeps pushes and pops paired.
     */
    public void setVisualEditor(final VisualEditor visualEditor) {
        final boolean b = this.visualEditor == null;
        this.visualEditor = visualEditor;
        if (b && this.visualEditor != null) {
            this.pushGlassPane(null);
            this.session.getDisplayHost().notifyVisualEditorChange();
        }
        else if (!b && this.visualEditor == null) {
            this.popGlassPane();
        }
    }

    /**
     * Clones through the element's handler when it has one, and otherwise through deepClone; b2 is
     * passed to either. When b is true, every child of the original is then appended to the clone,
     * with text children added as strings and element children cloned recursively with the same
     * flags.
     */
    @Override
    public Element cloneUiElement(final Element element, final boolean b, final boolean b2) {
        final AbstractTagImpl handlerForElement = this.session.getUiContentHandler().getHandlerForElement(element);
        Object clone = null;
        if (handlerForElement == null) {
            clone = element.deepClone(b2);
        }
        else {
            clone = handlerForElement.cloneUiElement(b2);
        }
        if (!b) {
            return (Element) clone;
        }
        for (int i = 0; i < element.getChildCount(); ++i) {
            final Object child = element.getChildAt(i);
            if (child instanceof String) {
                ((Element) clone).appendChild((String)child);
            }
            else {
                ((Element) clone).appendChild(this.cloneUiElement((Element)child, b, b2));
            }
        }
        return (Element) clone;
    }

    /**
     * Tries java.awt.Desktop first. Otherwise it runs rundll32 on Windows, gnome-open on Linux or
     * open on macOS. Any other system raises a RuntimeException that the same catch logs, so the
     * caller never sees a failure.
     */
    private static void openInSystemBrowser(final URL url, final String s) {
        if (openInDesktopBrowser(url)) {
            return;
        }
        try {
            if (PlatformInfo.isWin()) {
                Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toString() });
            }
            else if (PlatformInfo.isLinux()) {
                Runtime.getRuntime().exec(new String[] { "gnome-open", url.toString() });
            }
            else {
                if (!PlatformInfo.isMac()) {
                    throw new RuntimeException("Unable to open browser - unsupported operating system: " + System.getProperty("os.name"));
                }
                Runtime.getRuntime().exec(new String[] { "open", url.toString() });
            }
        }
        catch (Exception ex) {
            ClientDisplayService.log.log((short)3, ex);
        }
    }

    /**
     * Resolves s to a fully qualified URL. Inside an applet, it first tries the JavaScript
     * openWindow function with the URL and target s2, returning on success; a failure falls
     * through to AppletContext.showDocument. Outside an applet, the system browser is used. A
     * malformed URL is only logged.
     */
    public void onEvent(final String s, final String s2) {
        String[] array = null;
        try {
            final URL createFullyQualifiedUrl = this.session.getRequestService().createFullyQualifiedUrl(s);
            final String externalForm = createFullyQualifiedUrl.toString();
            if (this.session.getApplet() != null) {
                if (this.useJavascript) {
                    array = new String[] { externalForm, s2 };
                    try {
                        this.session.getJavascriptService().call("openWindow", array);
                        return;
                    }
                    catch (RuntimeException ex) {
                        // Both catch handlers log the same message and fall through to the applet
                        // context, so a failed script call still opens the page.
                        final Log log = LogFactory.getLog("openBrowser");
                        log.log((short)1, "Failed javascript openWindow call, making call via applet context", ex);
                    }
                    catch (Exception ex2) {
                        final Log log2 = LogFactory.getLog("openBrowser");
                        log2.log((short)1, "Failed javascript openWindow call, making call via applet context", ex2);
                    }
                }
                // Reached when JavaScript is disabled or the script call threw.
                this.session.getApplet().getAppletContext().showDocument(createFullyQualifiedUrl, s2);
            }
            else {
                openInSystemBrowser(createFullyQualifiedUrl, s2);
            }
        }
        catch (MalformedURLException ex3) {
            final Log log3 = LogFactory.getLog("openBrowser");
            log3.log((short)4, "Failed to resolve url", ex3);
        }
    }

    /**
     * Without an applet, or with JavaScript disabled, this falls back to onEvent and drops the
     * four region values. Otherwise the raw s is passed unresolved to openWindow, and a failure is
     * only logged, with no fallback.
     */
    public void onRegionEvent(final String s, final String s2, final int n, final int n2, final int n3, final int n4) {
        if (this.session.getApplet() == null || !this.useJavascript) {
            this.onEvent(s, s2);
        }
        else {
            // The region values are boxed so the script call receives six objects in a fixed
            // order.
            final Object[] array = { s, s2, new Integer(n), new Integer(n2), new Integer(n3), new Integer(n4) };
            try {
                this.session.getJavascriptService().call("openWindow", array);
            }
            catch (RuntimeException ex) {
                final Log log = LogFactory.getLog("openBrowser");
                log.log((short)4, "Failed javascript openWindow call.", ex);
            }
            catch (Exception ex2) {
                final Log log2 = LogFactory.getLog("openBrowser");
                log2.log((short)4, "Failed javascript openWindow call.", ex2);
            }
        }
    }

    /**
     * Returns null when no handler is registered for the element.
     */
    private Object getPeerObject(final Element element) {
        Object peer = null;
        final AbstractTagImpl handlerForElement = this.session.getUiContentHandler().getHandlerForElement(element);
        if (handlerForElement != null) {
            peer = handlerForElement.getPeer();
        }
        return peer;
    }

    /**
     * A component counts as visible only if it is showing and has a non-zero width and height; the
     * caller must pass a Component.
     */
    private boolean isComponentVisible(final Object o) {
        final Component component = (Component)o;
        return component.isShowing() && component.getHeight() != 0 && component.getWidth() != 0;
    }

    /**
     * No peer means not visible. A Component peer must pass isComponentVisible, and also its
     * parent's VisibilityPeer check when the parent peer has one. An Element peer is hidden by a
     * VISIBLE attribute of "false" and otherwise defers to the parent's VisibilityPeer. Any other
     * peer answers for itself if it is a VisibilityPeer; every remaining case counts as visible.
     */
    @Override
    public boolean isVisible(final Element element) {
        final Object peerObject = this.getPeerObject(element);
        if (peerObject == null) {
            return false;
        }
        final Element parent = element.getParent();
        Object peerObject2 = null;
        if (parent != null) {
            peerObject2 = this.getPeerObject(parent);
        }
        if (peerObject instanceof Component) {
            if (peerObject2 instanceof VisibilityPeer) {
                if (((VisibilityPeer)peerObject2).isVisibleOnScreen()) {
                    return this.isComponentVisible(peerObject);
                }
                return false;
            }
            else {
                return this.isComponentVisible(peerObject);
            }
        }
        else if (!(peerObject instanceof Element)) {
            // Non-Element, non-Component peers that are not VisibilityPeers drop through to the
            // final true.
            if (peerObject instanceof VisibilityPeer) {
                return ((VisibilityPeer)peerObject).isVisibleOnScreen();
            }
        }
        else {
            // Only the exact string "false" hides the element; a missing attribute or any other
            // value leaves it to the parent check.
            if ("false".equals(element.getAttribute(ElementAttributes.VISIBLE))) {
                return false;
            }
            if (peerObject2 instanceof VisibilityPeer) {
                return ((VisibilityPeer)peerObject2).isVisibleOnScreen();
            }
        }
        return true;
    }

    /**
     * The blocking dialog is stored in the UI manager, so this service keeps no copy of its own.
     */
    @Override
    public Dialog getBlockingDialog() {
        return this.session.getUiManager().getDialog();
    }

    @Override
    public void setBlockingDialog(final Dialog dialog) {
        this.session.getUiManager().setDialog(dialog);
    }

    @Override
    public NResponseDialog createResponseDialog() {
        return NResponseDialog.createResponseDialog(this.session.getDisplayHost().getHostFrame(), this.session);
    }

    /**
     * The selection mode is set through a static method on RadioButton, so it applies to all
     * button groups rather than to a single one.
     */
    @Override
    public void setButtonGroupSelectionPolicy(final int n) {
        RadioButton.setSelectionMode(n);
    }

    /**
     * The menu bar and the shortcut scope are both recorded in the event dispatcher under the
     * given names.
     */
    @Override
    public void registerApplicationMenuBar(final String s) {
        this.session.getUiManager().getEventDispatcher().setMenuBar(s);
    }

    @Override
    public void setShortcutContainer(final String s) {
        this.session.getUiManager().getEventDispatcher().setScope(s);
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, an Error, so callers' catch
     * blocks for ClassNotFoundException do not intercept it.
     */
    static Class loadClassByName(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

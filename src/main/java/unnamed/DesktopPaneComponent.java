package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.util.Vector;

/**
 * The root pane / desktop pane: a content container filling a layered pane
 * that also hosts internal windows, dialogs and popups.
 */
public class DesktopPaneComponent extends LayeredContainer
{
    private ClientComponent container;
    private boolean topLevel;
    /** Internal windows, front-most first. */
    private Vector windows = new Vector();
    /** Modal dialogs being shown, the active one last. */
    private Vector modalDialogs = new Vector();

    public DesktopPaneComponent(ClientContext cc)
    {
        super(cc);
        container = new ClientComponent(cc);
        getLayeredPane().addEventHandler(container);
    }

    /**
     * Creates the top-level root pane of a window.
     */
    public static DesktopPaneComponent createInstance(ClientContext cc)
    {
        DesktopPaneComponent root = new DesktopPaneComponent(cc);
        root.topLevel = true;
        return root;
    }

    public boolean isTopLevel()
    {
        return topLevel;
    }

    /**
     * The desktop lays out its layered pane itself.
     */
    public boolean managesLayout()
    {
        return true;
    }

    /**
     * The container holding all children that are not windows or popups.
     */
    public ClientComponent getContainer()
    {
        return container;
    }

    public void addInternalWindow(InternalWindow w)
    {
        boolean modal = w instanceof ModalDialog && ((ModalDialog) w).isModal();
        addToLayer(w, modal ? LayeredPaneOperations.MODAL_LAYER : LayeredPaneOperations.FRAME_LAYER);
        windows.removeElement(w);
        windows.insertElementAt(w, 0);
        if (modal && w.isVisible())
            addModalDialog((ModalDialog) w);
    }

    public void removeInternalWindow(InternalWindow w)
    {
        windows.removeElement(w);
        modalDialogs.removeElement(w);
        getLayeredPane().remove(w);
    }

    public int indexOfWindow(InternalWindow w)
    {
        return windows.indexOf(w);
    }

    /**
     * Adds a dialog window on the modal layer.
     */
    public void addDialog(ModalDialog d)
    {
        addToLayer(d, LayeredPaneOperations.MODAL_LAYER);
    }

    public void addModalDialog(ModalDialog d)
    {
        modalDialogs.removeElement(d);
        modalDialogs.addElement(d);
    }

    public void removeModalDialog(ModalDialog d)
    {
        modalDialogs.removeElement(d);
    }

    /**
     * The modal dialog currently shown, or null.
     */
    public ModalDialog getModalDialog()
    {
        return modalDialogs.isEmpty() ? null : (ModalDialog) modalDialogs.lastElement();
    }

    private void addToLayer(Component c, Integer layer)
    {
        LayeredPaneOperations layers = getLayeredPane();
        if (layers instanceof EditorLayerPane)
        {
            ((EditorLayerPane) layers).add(c, null, 0);
        }
        layers.addToLayerAt(c, layer, 0);
    }
}

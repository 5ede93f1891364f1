/*
 * An InternalWindow without minimize or maximize buttons whose close button runs the ESCAPE
 * command. When the dialog is modal, showing it registers it with its owning DesktopPaneComponent
 * and hiding it unregisters it.
 */
package unnamed;

import com.obnonor.client.ClientContext;

public class ModalDialog extends InternalWindow {
  private boolean modal = true;
          
  
  public ModalDialog(ClientContext ctx, boolean modal) {
    super(ctx);
    this.getMinimizeButton().setVisible(false);
    this.getMaximizeButton().setVisible(false);
    this.modal = modal;
    this.getCloseButton().setCommand("ESCAPE", true);
        this.getCloseButton().setText("");
  }
  
  public boolean isModal() {
    return modal;
  }
  
  public boolean allowsChildFocus() {
    return modal;
  }
  
  
  public void setVisible(boolean visible) {
    // Returning on an unchanged visibility keeps addModalDialog or removeModalDialog from being
    // called again for the same state.
    if (visible == isVisible()) {
      return;
    }
    super.setVisible(visible);
    if (!isModal()) {
      return;
    }
    DesktopPaneComponent frame = getOwnerFrame();
    if (frame == null) {
      return;
    }
    if (visible) {
      frame.addModalDialog(this);
    }
    else {
      frame.removeModalDialog(this);
    }
  }
}

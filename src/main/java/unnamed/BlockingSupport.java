package unnamed;

import java.awt.Dialog;

/**
 * Access to the dialog that currently blocks the client's UI.
 */
public interface BlockingSupport {

    Dialog getBlockingDialog();

    void setBlockingDialog(Dialog dialog);
}

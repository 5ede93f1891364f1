package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;

/**
 * The drop-down popup of a ComboBox: tells the combo box when it closes.
 */
class ComponentOwner extends BaseMenu
{
    private final ComboBox comboBox;

    ComponentOwner(ComboBox comboBox, ClientContext client, Container parent, int index)
    {
        super(client, parent, index);
        this.comboBox = comboBox;
    }

    public void closeMenu(Component eventComponent)
    {
        super.closeMenu(eventComponent);
        comboBox.onPopupClosed();
    }
}

package unnamed;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * CardLayout that remembers the selected card and shows it as soon as
 * a card with that name is added.
 */
public class SwitchableCardLayout extends CardLayout implements ContainerProcessor {
    
    private String currentCard;
    private Container container;
    
    public void setContainer(Container container) {
        this.container = container;
    }
    
    /**
     * The name is kept even when showing fails. show throws when the container is unset or is not
     * laid out by this layout.
     */
    public void showCard(String name) {
        currentCard = name;
        
        try {
            show(container, name);
        }
        catch (Exception ex) {
            // ignore when trying to show non-existent containers
        }
    }
    
    public void addLayoutComponent(String name, Component component) {
        super.addLayoutComponent(name, component);
        
        // A card added under the remembered name is shown at once.
        if (currentCard != null && name != null && name.equals(currentCard)) {
            showCard(name);
        }
    }
}

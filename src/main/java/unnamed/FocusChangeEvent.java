/*
 * A focus event that also carries the component on the other side of the focus change and the
 * input event behind it, both fixed at construction and possibly null.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;

public class FocusChangeEvent extends FocusEvent {
   private Component oppositeComponent = null;
   private InputEvent inputEvent = null;

   public FocusChangeEvent(Component src,int id,Component opposite,InputEvent event) 
   {
      super(src, id);
      oppositeComponent = opposite;
      inputEvent = event;
   }

   public Component getOppositeComponent() {
      return(oppositeComponent);
   }

   public InputEvent getInputEvent() {
      return(inputEvent);
   }


}

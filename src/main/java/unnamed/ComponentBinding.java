/*
 * Renders a table cell whose value is itself a Component, finding the component's tag handler
 * through the session. getComponent returns null when no handler exists. Otherwise it returns the
 * component, first giving it the resolver's colours where both styles are present and the element
 * sets none of its own. getText pulls display text from several component kinds, and getSortValue
 * builds its key from that text. Editing is never offered: isEditable returns false and the
 * editing callbacks do nothing.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.calendar.DateField;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;

public class ComponentBinding implements CellRenderer {
   private ClientSession session;
   static Class stringClass;

   public ComponentBinding(ClientSession session) {
      this.session = session;
   }

   public Component getComponent(StyleResolver resolver) {
      Component component = (Component)resolver.getValue();
      AbstractTagImpl handler = this.session.getUiContentHandler().getHandlerForPeer(component);
      if(handler == null) {
         return null;
      } else {
         Element element = handler.getElement();
         if(element != null) {
            if(resolver.getInheritedStyle() != null && resolver.getLocalStyle() != null) {
               String attribute = element.getAttribute(StyleTokens.BACKGROUND_COLOR);
               if(attribute == null) {
                  attribute = element.getAttribute(XalTokens.BACKGROUND);
               }

               // apply the resolved colours only where the element sets none itself
               if(attribute == null || attribute.equals(StyleTokens.DEFAULT_MARKER)) {
                  // The cast requires the component to be a ClientComponent; any other kind ends
                  // the call with ClassCastException.
                  Object paint = resolver.resolveValue(null);
                  ((ClientComponent)component).setBackgroundPaint(paint);
               }

               attribute = element.getAttribute(StyleTokens.FOREGROUND_COLOR);
               if(attribute == null) {
                  attribute = element.getAttribute(XalTokens.FOREGROUND);
               }

               // Unlike the background check, a foreground equal to the default marker counts as
               // set, so the component's foreground is left untouched.
               if(attribute == null) {
                  Color color = resolver.resolveColor(null);
                  ((ClientComponent)component).setForeground(color);
               }
            }

            return component;
         } else {
            return component;
         }
      }
   }

   public boolean usesComponent() {
      return true;
   }

   public Object getSortValue(StyleResolver resolver) {
      Component component = (Component)resolver.getValue();
      // Radio buttons in a String-valued column get a prefix from their selection state. A
      // selected one with text Yes sorts as aYes and an unselected one as zYes, so ascending order
      // puts selected buttons first.
      if(component instanceof RadioButton && resolver.getInheritedStyle().getValueClass() == (stringClass == null?(stringClass = loadClass("java.lang.String")):stringClass)) {
         String prefix = ((RadioButton)component).isSelected()?"a":"z";
         return resolver.convertValue(prefix + this.getText(resolver));
      } else {
         return resolver.convertValue(this.getText(resolver));
      }
   }

   public String getText(StyleResolver resolver) {
      Component component = (Component)resolver.getValue();
      // A RichLabel gives its text only when it has no focus mark; with one it falls through to
      // the later checks.
      if(component instanceof RichLabel && !((RichLabel)component).hasFocusMark()) {
         return ((RichLabel)component).getText();
      }
      if(component instanceof ComboBox) {
         return ((ComboBox)component).getText();
      }
      if(component instanceof ScrollPane && ((ScrollPane)component).isScrollLocked() && ((ScrollPane)component).getViewport() != null) {
         Component view = ((ScrollPane)component).getViewport().getView();
         if(view != null && view instanceof RichLabel) {
            RichLabel label = (RichLabel)view;
            String text = label.getText();
            String quote = "\"";
            StringBuffer escaped = new StringBuffer();
            int start = 0;

            // double every embedded quote, then wrap the text in quotes
            int found;
            // Example: in He said "hi" the quotes are found at 8 and 11, so the buffer becomes He
            // said ""hi"", and it is returned wrapped in one more pair of quotes.
            for(start = 0; (found = text.indexOf(quote, start)) != -1; start = found + quote.length()) {
               escaped.append(text.substring(start, found));
               escaped.append("\"\"");
            }

            escaped.append(text.substring(start, text.length()));
            return "\"" + escaped.toString() + "\"";
         }
      }
      if(component instanceof DateField) {
         return ((DateField)component).getTypedText();
      }
      // Any other component, or a case above whose condition fails, gives an empty string.
      return "";
   }

   public void setSelected(boolean state, StyleResolver resolver) {
   }

   public void applyValue(Object oldValue, Object newValue, StyleResolver resolver) {
   }

   public boolean isEditable(StyleResolver resolver) {
      return false;
   }

   public void setEditing(boolean visible, StyleResolver resolver) {
   }

   /**
    * Resolves the String class once for getSortValue and caches it in stringClass; a missing class
    * becomes NoClassDefFoundError.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}

package com.obnonor.xml;

import com.obnonor.xml.xupdate.UpdateException;
import com.obnonor.xml.xupdate.XmlUpdate;

/**
 * The <code>ModificationsHandler</code> is a sub-class of the
 * <code>NamespaceHandler</code> abstract class that is responsible for
 * handling all <code>Element</code> instances that represent XUpdate directives.
 * 
 * @see XmlUpdate 
 * @see NamespaceHandler
 */
public class ModificationsHandler 
   extends NamespaceHandler {

   /**
    * Creates a new instance of <code>ModificationsHandler</code>.
    */
   public ModificationsHandler() {
      super();
   }

   /**
    * Wraps the <code>Element</code> supplied in an <code>XmlUpdate</code>
    * and executes it against the registry.
    *
    * @param mco the <code>Element</code> holding the modifications.
    * @param registry the <code>DocumentRegistry</code> that that contains all
    * of the <code>XmlDocument</code>s that should be targeted by the
    * <code>Element</code>.
    * @throws UpdateException if no registry is supplied or an error occured
    * during the updating.
    */
   public void receiveDispatch(Element mco, DocumentRegistry registry)
      throws UpdateException {

      // The XmlUpdate is built before the registry is checked, so whatever its constructor does
      // with the element happens even when the call then fails for lack of a registry.
      XmlUpdate update = new XmlUpdate(mco);

      // A null registry is reported as an UpdateException instead of reaching execute().
      if (registry == null) {
         throw new UpdateException("noRegistrySupplied");
      }

      update.execute(registry);
   }

   public boolean isTagHandled(String tagName) {
      // Only the exact, case-sensitive name "modifications" is accepted; a null tag name yields
      // false.
      return "modifications".equals(tagName);
   }
}

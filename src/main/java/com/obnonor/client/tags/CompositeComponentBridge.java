/*
 * Bridges a composite UI component whose visible content is built from a separate definition
 * element. Most behavior is delegated to a CompositeComponentHelper owned by this bridge. Child
 * add and remove events are forwarded to the handler of the definition element.
 */
package com.obnonor.client.tags;

import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.ElementAttributes;

public abstract class CompositeComponentBridge extends ContainerBridge
{
   private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);

   public void init()
   {
      _compositeHelper.initDelegate();
      try {
         // The finally block makes sure initFinished runs after initDelegate even when super.init
         // throws.
         super.init();
      } finally {
         _compositeHelper.initFinished();
      }
   }

   public void unload()
   {
      _compositeHelper.unloadDelegate();
      super.unload();
   }

   /**
    * Create the awt component for this UIComponent from its definition element.
    */
   protected void createUiComponent()
   {
      // Parsing the definition must yield an AwtComponentBridge, otherwise the cast fails; its
      // component becomes this bridge's component.
      AwtComponentBridge awtBridge = (AwtComponentBridge) getSession().getUiContentHandler().parseChild(getDefinitionElement());
      setUiComponent(awtBridge.getUiComponent());
   }

   public Object refireEvent()
   {
      return _compositeHelper.refireEventDelegate();
   }

   public Element getElementByName(String name)
   {
      return _compositeHelper.getElementByNameDelegate(name);
   }

   public Element getDefinitionElement()
   {
      return _compositeHelper.getDefinitionElementDelegate();
   }

   protected String getDefinitionFileName()
   {
      return _compositeHelper.getDefinitionFileNameDelegate();
   }

   public void attributeSet(AttributeChangeEvent event)
   {
      //
      // all attributes are forwarded down to the definition, except name.
      //
      if (event.getName() != ElementAttributes.NAME) {
         _compositeHelper.attributeSetDelegate(event);
      }
   }

   public void onAttributeRemoved(AttributeChangeEvent event)
   {

      _compositeHelper.onAttributeRemovedDelegate(event);
   }

   protected final String getRawDefinition()
   {
      return _compositeHelper.getRawDefinitionDelegate();
   }

   public void onChildAdded(StructureChangeEvent event)
   {
      // The definition element's handler, not this bridge, applies structural changes to the built
      // content.
      AbstractTagImpl childTag = getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement());
      childTag.onChildAdded(event);
   }

   public void onChildRemoved(StructureChangeEvent event)
   {
      AbstractTagImpl childTag = getSession().getUiContentHandler().getHandlerForElement(getDefinitionElement());
      childTag.onChildRemoved(event);
   }

   public boolean isSubContainer()
   {
      return true;
   }

}

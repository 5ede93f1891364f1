package com.obnonor.xml;

import com.obnonor.client.mco.McoException;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ClientProtocolException;
import com.obnonor.protocol.ProtocolException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.xupdate.UpdateException;

import java.util.Vector;

/**
 * The <code>NamespaceHandler</code> abstract class is the superclass for all the
 * different classes that handle the <code>Element</code>s of a namespace.
 * Subclasses may provide a static <code>getInstance()</code> method, which the
 * <code>NamespaceHandlerManager</code> uses before falling back to the no-arg
 * constructor.
 *
 * @see com.obnonor.xml.NamespaceHandlerManager
 */
public abstract class NamespaceHandler {

   /**
    * The <code>Log</code> instance used for reporting errors that occur during
    * the processing of <code>NamespaceHandler</code>s.
    */
   private Log logger = LogFactory.getLog("NamespaceHandler");

   /**
    * Dispatches the <code>Element</code> supplied to the subclass specific
    * implementation.
    *
    * @param element the <code>Element</code> to be dispatched.
    * @param registry the <code>DocumentRegistry</code> that that contains all the
    * <code>XmlDocument</code>s that should be targeted by the <code>Element</code>.
    * @throws McoException, ClientProtocolException, ProtocolException,
    * ParserException, UpdateException if any problems occur during the dispatching.
    */
   public abstract void receiveDispatch(Element element, DocumentRegistry registry)
      throws McoException, ClientProtocolException, ProtocolException, ParserException, UpdateException;

   /**
    * Each subclass must implement this method to indicate if it can handle an
    * <code>Element</code> with the tag name supplied.
    *
    * @param tagName the name of the <code>Element</code> being requested.
    * @return true if the <code>Element</code> can be handled, false otherwise.
    */
   public abstract boolean isTagHandled(String tagName);

   /**
    * This method is invoked when an <code>Element</code> of this handler's
    * namespace has a tag name that is not recognized.
    * <p>
    * By default, this implementation just outputs a warning message to the log.
    *
    * @param namespaceUri the namespace associated with the <code>Element</code>
    *                     that was being asked to be processed.
    * @param localName the local name of the <code>Element</code> to be processed.
    * @param registry the registry that contains all the info.
    */
   public void handleUnknownTagInNamespace(String namespaceUri,
                                           String localName,
                                           DocumentRegistry registry)
      throws ProtocolException {

      // Log a warning
      logger.info("WARNING: Tags in the namespace \"" + namespaceUri +
                         "\" are normally processed "
                         + "as an instruction, but the tag name \""+ localName +
                         "\" is not recognized.");
   }

   /**
    * Handles an unrecognized <code>Element</code> by passing its namespace and
    * local name to {@link #handleUnknownTagInNamespace(String, String, DocumentRegistry)}.
    *
    * @param element the <code>Element</code> that was not recognized.
    * @param registry the registry that contains all the info.
    */
   public void handleUnknownTagInNamespace(Element element,
                                           DocumentRegistry registry)
      throws ProtocolException {
      // Only the namespace and local name are passed on, so a subclass that overrides the String
      // overload changes the behaviour of both overloads.
      handleUnknownTagInNamespace(element.getNamespaceUri(), element.getLocalName(), registry);
   }


   /**
    * Used by {@link NamespaceHandlerManager} for dispatching <code>Element</code>s
    * to the corresponding <code>NamespaceHandler</code>. By default, this
    * implementation has the parser create an <code>ElementImpl</code> and then
    * dispatches it through <code>receiveDispatch(Element, DocumentRegistry)</code>.
    *
    * @param parser the parser that is currently parsing the input stream.
    * @param parentElement the <code>Element</code> that was being built by
    * the parser before this method was invoked, or null if there wasn't any.
    * @param document the <code>XmlDocument</code> that contains the
    * <code>Element</code> being processed. If <code>parentElement</code> is
    * null, the new element becomes the root of this document while it is
    * being dispatched.
    * @param registry the <code>DocumentRegistry</code> that that contains all the
    * <code>XmlDocument</code>s that is built by the parser so far.
    * @param whiteSpace a <code>Vector</code> containing the whitespace that
    * has been found so far by the parser.
    * @throws ParserException if the <code>Element</code> supplied is invalid.
    */
   public void receiveDispatch(ParserImpl parser,
                               Element parentElement,
                               XmlDocument document,
                               DocumentRegistry registry,
                               Vector whiteSpace)
      throws ParserException {

      // Create the ElementImpl instance
      ElementImpl elementImpl =
         ParserImpl.createElement(parser, (ElementImpl)parentElement,
                                  document, registry, whiteSpace, false, true);
      // parentElement must be null or an ElementImpl; any other Element implementation fails the
      // casts here with a ClassCastException.
      elementImpl.setParentElement((ElementImpl)parentElement);

      // Set the root element of the owner document if necessary
      boolean setAsRoot = false;
      // With no parent, the new element is made the document root only for the duration of the
      // dispatch, so the handler can reach it through the document. setAsRoot records that, so the
      // finally block undoes only what was done here.
      if (parentElement == null) {
         setAsRoot = true;

         // Set the root element of the tree and the owner document
         elementImpl.setOwnerDocument(document);
         document.setRootElement(elementImpl);
      }

      // Dispatch the built element
      try {
         // Calls the subclass's two-argument receiveDispatch, which is the namespace-specific
         // work.
         receiveDispatch(elementImpl, registry);
      }
      catch (ParserException pe) {
         // Rethrown as is, so an existing ParserException is not wrapped in a second
         // namespaceHandlerFailure.
         throw pe;
      }
      catch (ChangeRejectedException cre) {
         // A rejected change propagates unchanged instead of being converted to a ParserException.
         throw cre;
      }
      catch (ObnonorException e) {
         // Every other ObnonorException becomes a ParserException carrying the handler's class
         // name and the parser's current line and column, with the original as the cause.
         throw new ParserException("namespaceHandlerFailure",
                                   new String[] {
                                      getClass().getName(),
                                      String.valueOf(parser.getLineNumber()),
                                      String.valueOf(parser.getColumnNumber()),
                                   },
								   e);
      }

      finally {
         // Remove the reference to the root Element (if necessary)
         if (setAsRoot) {
            // Runs whether or not the dispatch threw, so after this method the document never
            // keeps this element as its root.
            document.setRootElement(null);
         }
      }
   }
}

/*
 * Resolves an update by passing each element child of the root, in order, to the XML parser
 * together with the given registry; text and other non-element children are skipped.
 */
package com.obnonor.protocol;

import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import unnamed.XmlDocumentParser;

public class UpdatesExecutor extends ProtocolExecutor {

    private XmlDocumentParser parser;

    public UpdatesExecutor() {
        // ParserFactory must return an XmlDocumentParser here, or the cast throws
        // ClassCastException.
        parser = (XmlDocumentParser) ParserFactory.getParser();
    }

    public void executeCommand(Element updateRoot, DocumentRegistry registry) throws ParserException {
        for (int i = 0; i < updateRoot.getChildCount(); i++) {
            Object child = updateRoot.getChildAt(i);
            if ( child instanceof Element) {
                // resolve each element child of the update against the registry
                Element child2 = (Element)child;
                
                // A ParserException from one child stops the loop and propagates, leaving later
                // children unresolved.
                parser.resolveElement(child2, registry);
            }
        }
    }

}

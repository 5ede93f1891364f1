package com.obnonor.xml;

import java.util.Vector;

/**
 * Base for steps run on each element as it is parsed. Subclasses implement processElement and may
 * override the hooks, which do nothing by default.
 */
public abstract class ElementProcessor
{
	/*
	 * Processes an element as it is parsed.
	 *
	 * This method returns <code>true</code> if further processing should apply,
	 * and <code>false</code> if the element was fully handled here.
	 */
	public abstract boolean processElement(Element element, Element parent, int index, XmlDocument document, DocumentRegistry registry,
		ParserImpl parserImpl, Vector pendingStartElements, boolean skipElements)
		throws ParserException;

	/**
	 * Initializes the processor with the given registry.
	 * The default implementation does nothing.
	 */
	public void initialize(DocumentRegistry registry)
	{
		// nothing
	}

	/**
	 * Called for a Document and its DocumentRegistry.
	 * The default implementation does nothing.
	 */
	public void onDocumentAttached(Document document, DocumentRegistry registry)
	{
		// nothing
	}

	/**
	 * <P> Parse the element.</P>
	 * @param elementFragment the <code>Element</code> to be parsed.
	 * @param parserImpl the ParserImpl used to parse the elementFragment.
	 * @param document the Document elementFragment gets added to.
	 * @param registry the DocumentRegistry.
	 * @param pendingStartElements a list of elements that haven't been processed yet.
	 */
	protected void parseElement(Element elementFragment, ParserImpl parserImpl, XmlDocument document,
		DocumentRegistry registry, Vector pendingStartElements)
		throws ParserException
	{
		// The fragment is parsed with the caller's parser, document, registry and pending list, so
		// it continues the ongoing parse.
		ParserImpl.parseFragment(parserImpl, document, registry, pendingStartElements, false, (ElementImpl) elementFragment, false);
	}
}

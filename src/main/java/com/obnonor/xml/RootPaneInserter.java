package com.obnonor.xml;

import java.util.Vector;

/**
 * Takes a new xml element and inserts it into the rootPane, or under the root element,
 * of the ui document.
 */
public class RootPaneInserter extends ElementProcessor
	implements NamespaceConstants
{
	/**
	 * Interned so local names can be compared with ==, as isDefsElement, isRootPane and the others
	 * do.
	 */
	private static final String INCLUDE = "include".intern();
	private static final String DEFS = "defs".intern();
	private static final String ROOT_PANE = "rootPane".intern();
	private static final String PROTOCOL = "protocol".intern();	
	/**
	 * These local names are moved into the ui document even when no rootPane is needed. DEFS is
	 * shared with isDefsElement.
	 */
	private static final String[] UI_ELEMENT_NAMES =
		{
			"dialog".intern(),
			"messageDialog".intern(),
			"window".intern(),
			DEFS
		};

	/** A flag specifying whether an rootPane should be add to the UI document. */
	private boolean needsRootPane = false;

	/**
	 * <P> Determine if the ui document needs a rootPane.</p>
	 * @param registry the DocumentRegistry.
	 */
	public synchronized void initialize(DocumentRegistry registry)
	{
		// Decided once per initialize. A protocol element met later clears it for the rest of the
		// parse.
		needsRootPane = checkRootPaneMissing(registry);
	}

	/**
	 * <P> Insert an <code>Element</code> into the <code>rootPane</code>.
	 * @param element the <code>Element</code> to be processed.
	 * @param parent element's immediate parent.
	 * @param index element's index.
	 * @param document the Document the element belongs to.
	 * @param registry the DocumentRegistry.
	 * @param parserImpl the ParserImpl used to parse the <code>Document</code>.
	 * @param pendingStartElements vector of elements that haven't been processed.
	 * @param skipElements if true, the element is left unprocessed.
	 * @return false if the element was moved into the ui document, true otherwise.
	 */
	public boolean processElement(Element element, Element parent, int index, XmlDocument document, DocumentRegistry registry,
			ParserImpl parserImpl, Vector pendingStartElements, boolean skipElements)
		throws ParserException
	{
		if (skipElements)
			return true;

		// Once a protocol element is seen, no rootPane is added until initialize runs again.
		// Dialogs, windows and defs are still moved.
		if (isProtocolElement(element))
		{
			// leave the protocol element where it is and don't add a rootPane.
			needsRootPane = false;
			return true;
		}

		// only a ui element whose parent is not attached to a document yet, and which is not
		// itself an xal or nxml root element, is moved.
		if (!isUnattachedUi(parent) || AppType.isXalOrNxmlElement(element))
			return true;

		// Dialogs, windows and defs are moved even when the ui document already has a rootPane.
		if (needsRootPane || isDialogOrWindow(element))
		{
			// The element's content is parsed before the move, so its subtree is built when it
			// goes into the ui document.
			this.parseElement(element, parserImpl, document, registry, pendingStartElements);

			// move the <code>element</code> under <code>rootPane</code>.
			try
			{
				// afterInsert runs even if the insert throws, so the two hooks stay paired.
				beforeInsert();
				// If no "ui" document or root element exists, nothing is inserted. False is still
				// returned, so later processors do not see the element.
				insertIntoRootPane(parserImpl, registry.findDocument("ui"), element);
			}
			finally
			{
				afterInsert();
			}

			// skip other processors and return false
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * <P> Called right before moving an xal element into the ui tree.
	 */
	protected void beforeInsert()
	{
		// nothing
	}

	/**
	 * <P> Called right after moving an xal element into the ui tree.
	 */
	protected void afterInsert()
	{
		// nothing
	}

	/**
	 * <P> Determines whether the ui document needs a rootPane added.
	 * @param registry the DocumentRegistry containing the document.
	 * @return true if a rootPane as a child of the documents root element is needed.
	 */
	private boolean checkRootPaneMissing(DocumentRegistry registry)
	{
		Document uiDoc = registry.findDocument("ui");
		if (uiDoc == null)
			return false;	// no ui document is registered
		Element root = uiDoc.getRootElement();
		if (root == null)
		{
			// A ui document without a root needs a rootPane. However, insertIntoRootPane cannot
			// add one until a root exists.
			return true;	// no root element in the ui document
		}

		// look for a rootPane tag under the root element
		for (int index = 0; index < root.getChildren().size(); ++index)
		{
			Object temp = root.getChildren().elementAt(index);
			if (temp instanceof Element)
			{
				Element currentElem = (Element) temp;
				if (isRootPane(currentElem))
				{
					// no need to add one
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * <P> Determines whether the <code>Element</code> passed in is a part of the ui document
	 * but is not yet attached to the DOM structure.
	 * @param parent the parent <code>Element</code>.
	 */
	private boolean isUnattachedUi(Element parent)
	{
		// A null parent counts as unattached. An xal or nxml parent with no parent of its own is
		// the ui root still being built.
		if ((parent != null) && (!AppType.isXalOrNxmlElement(parent) || parent.getParent() != null))
		{
			// It's not a ui application, or its parent is already in a document.
			return false;
		}
		else
		{
			// OK.  It's potentially part of a ui.
			return true;
		}
	}

	/**
	 * <P> Determines whether the <code>Element</code> passed in is a dialog, messageDialog,
	 * window or defs element.
	 * @param check the <code>Element</code> to be checked.
	 * @return true if the element is a dialog, messageDialog, window or defs element.
	 */
	private boolean isDialogOrWindow(Element check)
	{
		if (AppType.isUiElement(check))
		{
			for (int index = 0; index < UI_ELEMENT_NAMES.length; index++)
			{
				// use == since these are interned.
				if (check.getLocalName() == UI_ELEMENT_NAMES[index])
					return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * <P> Determines whether the <code>Element</code> passed in is a &lt;rootPane&gt; element.
	 * @param check the <code>Element</code> to be checked.
	 * @return true if the element is a &lt;rootPane&gt;.
	 */
	private boolean isRootPane(Element check)
	{
		return (check.getLocalName() == ROOT_PANE && AppType.isUiElement(check));
	}

	/**
	 * <p>Help filter protocol elements.</p>
	 * @param check the <code>Element</code> checked.
	 * @return true if the element is an &lt;protocol&gt;.
	 */
	private boolean isProtocolElement(Element check)
	{
		// A protocol element must carry neither a prefix nor a namespace. A prefixed protocol
		// element is handled like any other.
		return (check.getLocalName() == PROTOCOL
			&& check.getPrefix() == null
			&& check.getNamespaceUri() == null);
	}

	/**
	 * <P> Determines whether the <code>Element</code> passed in is a &lt;defs&gt; element.
	 * @param check the <code>Element</code> to be checked.
	 * @return true if the element is a &lt;defs&gt;.
	 */
	private boolean isDefsElement(Element check)
	{
		return (check.getLocalName() == DEFS && (AppType.isUiElement(check)));
	}

	/**
	 * <P> Determines whether the <code>Element</code> passed in is a &lt;include&gt; element.
	 * @param check the <code>Element</code> to be checked.
	 * @return true if the element is an &lt;include&gt;.
	 */
	private boolean isXIncludeElement(Element check)
	{
		// The namespace is compared with ==, so it only matches when it is the same interned
		// string as one of these literals.
		return (check.getLocalName() == INCLUDE && (check.getNamespaceUri() == "http://obnonor.com/xinclude" || check.getNamespaceUri() == "http://openxal.org/core/xinclude"));
	}

	/**
	 * <P> Put the <code>Element</code> under <code>rootPane</code> tag.
	 * @param doc the Document to use for element creation if needed.
	 * @param ui the <code>Element</code> to move into the rootPane.
	 */
	private void insertIntoRootPane(ParserImpl parserImpl, Document doc, Element ui)
	{
		if (doc == null)
			return;

		Element root = doc.getRootElement();
		if (root == null)
			return;
		Element rootPane = null;
		// Checked up front because a rootPane, defs or include element goes under the root, never
		// under a rootPane.
		boolean uiIsRootPane = isRootPane(ui);

		// look for a rootPane tag under <ui>
		for (int index = 0; (rootPane == null) && (index < root.getChildren().size()); ++index)
		{
			Object temp = root.getChildren().elementAt(index);
			if (temp instanceof Element)
			{
				Element currentElem = (Element) temp;
				if (isRootPane(currentElem))
				{
					// Get the rootPane element
					rootPane = currentElem;
				}
			}
		}
		// No rootPane is created for elements that go straight under the root.
		if (rootPane == null && !uiIsRootPane && !isDefsElement(ui) && !isXIncludeElement(ui))
		{
			// Create the rootPane with the proper namespace info
			if (AppType.isUiElement(ui))
				if (ui.getNamespaceUri() != null)
					rootPane = root.getOwnerDocument().createElement(ROOT_PANE, ui.getNamespaceUri());
				else
					rootPane = root.getOwnerDocument().createElement(ROOT_PANE);
			else
			{
				// For a non-ui element, NXML gets a rootPane with no namespace and XAL gets one in
				// the java ui namespace.
				String appType = AppType.getApplicationType();
				if (AppType.APP_NXML.equals(appType))
					rootPane = root.getOwnerDocument().createElement(ROOT_PANE);
				else
					rootPane = root.getOwnerDocument().createElement(ROOT_PANE, "http://openxal.org/ui/java");
			}
			
			// Give the new rootPane a unique id.
			rootPane.setAttribute("id", parserImpl.generateId());			
			
			root.appendChild(rootPane);
		}

		// The move into the tree happens under the document's DOM lock, which is where all DOM
		// changes are meant to happen.
		synchronized (doc.getDomSynchronizationObject())
		{
			if (uiIsRootPane || isDefsElement(ui) || isXIncludeElement(ui))
				root.appendChild(ui);
			else
				rootPane.appendChild(ui);
		}
	}
}

/*
 * Applies the instructions of one modifications element to a registered document. execute finds
 * the document and applies each element child in order while holding the document's
 * synchronization object, so one lock covers the whole batch. apply dispatches on the local name,
 * and select turns the select attribute into targets. The first failure stops the batch, and the
 * instructions before it stay applied.
 */
package com.obnonor.xml.xupdate;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPathException;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Vector;

import unnamed.UiUpdateListener;

/**
 * Applies a <code>&lt;modifications document="name"&gt;</code> element (the
 * document defaults to "ui") to a registered document. Its instructions are
 * <ul>
 * <li><code>insert-at select="..." index="i"</code>: inserts the content at index i of the selected element;</li>
 * <li><code>append select="..."</code>: appends the content to the selected element; with
 *     <code>select="/"</code> the content element becomes the document's root;</li>
 * <li><code>remove-element select="..."</code>: removes the selected elements or text nodes;</li>
 * <li><code>set-attribute select="..."</code> with <code>&lt;attribute name="n" value="v"/&gt;</code> children
 *     (the value may also be the attribute element's text);</li>
 * <li><code>remove-attribute select=".../@n"</code>, or <code>select="..." name="n"</code>.</li>
 * </ul>
 * A selection is <code>#id</code> or an XPath (such as <code>id('x')/node()[2]</code>).
 * With <code>mustExist="true"</code> an empty selection is an error; otherwise the
 * instruction is skipped.
 */
public class XmlUpdate
{
    /**
     * Static, so one listener is shared by every instance, and setting it replaces the previous
     * one.
     */
    private static UiUpdateListener uiUpdateListener;

    private Element modifications;

    public XmlUpdate(Element modifications)
    {
        this.modifications = modifications;
    }

    public static void setUiUpdateListener(UiUpdateListener listener)
    {
        uiUpdateListener = listener;
    }

    public static UiUpdateListener getUiUpdateListener()
    {
        return uiUpdateListener;
    }

    /**
     * With no document attribute the UI document is used. When the document is absent,
     * documentNotFound reports its name, or "ui" when the attribute was missing.
     */
    public void execute(DocumentRegistry registry) throws UpdateException
    {
        String name = modifications.getAttribute("document");
        Document document = name == null ? registry.getUiDocument() : registry.findDocument(name);
        if (document == null)
            throw new UpdateException("documentNotFound", name == null ? "ui" : name);
        // The instruction list is fixed up front, so changes to the modifications element's
        // children during the loop do not disturb it.
        Vector instructions = (Vector) modifications.getChildren().clone();
        synchronized (document.getDomSynchronizationObject())
        {
            for (int i = 0; i < instructions.size(); i++)
            {
                // Text children between instructions, such as whitespace, are skipped.
                if (instructions.elementAt(i) instanceof Element)
                    apply(document, (Element) instructions.elementAt(i));
            }
        }
    }

    private void apply(Document document, Element instruction) throws UpdateException
    {
        // Tags are matched on the local name only; the instruction's namespace is not checked.
        String tag = instruction.getLocalName();
        String select = instruction.getAttribute("select");
        if (select == null)
            throw new UpdateException("missingAttribute", new String[] {tag, "select"});
        // Replacing the root skips selection and mustExist; only the first element child is used
        // and any other content is ignored.
        if (tag.equals("append") && select.trim().equals("/"))
        {
            Element content = firstElement(instruction);
            if (content == null)
                throw new UpdateException("missingContent", tag);
            document.setRootElement(content);
            return;
        }
        Vector targets = select(document, select);
        // An empty selection is skipped unless mustExist is exactly "true"; values such as "TRUE"
        // still skip.
        if (targets.isEmpty())
        {
            if ("true".equals(instruction.getAttribute("mustExist")))
                throw new UpdateException("selectionIsEmpty", new String[] {tag, select});
            return;
        }
        if (tag.equals("insert-at") || tag.equals("append"))
        {
            for (int t = 0; t < targets.size(); t++)
            {
                Element parent = asElement(targets.elementAt(t), tag, select);
                int index = parent.getChildCount();
                if (tag.equals("insert-at"))
                {
                    try
                    {
                        // An index past the end is clamped to the child count, so index 9 on a
                        // parent with 3 children inserts at 3. A missing attribute (null.trim
                        // throws) or a non-number becomes badAttribute.
                        index = Math.min(Integer.parseInt(instruction.getAttribute("index").trim()), index);
                    }
                    catch (RuntimeException e)
                    {
                        throw new UpdateException("badAttribute", new String[] {"index", instruction.getAttribute("index"), tag});
                    }
                }
                // Only the last target receives the instruction's own children; earlier targets
                // get deep copies, so each original node is inserted only once.
                Vector content = t == targets.size() - 1 ? instruction.getChildren() : copy(instruction.getChildren());
                // Cloned because Element's child list is live and the inserts below change the
                // tree while this list is iterated.
                content = (Vector) content.clone();
                // index advances with c so the content keeps its order; for example, two children
                // inserted at 1 land at 1 and 2.
                for (int c = 0; c < content.size(); c++, index++)
                {
                    Object child = content.elementAt(c);
                    if (child instanceof Element)
                        parent.insertChildAt(index, (Element) child);
                    else
                        parent.insertChildAt(index, (String) child);
                }
            }
        }
        else if (tag.equals("remove-element"))
        {
            // from the last to the first, so that text indexes stay valid
            for (int t = targets.size() - 1; t >= 0; t--)
            {
                // A text node is removed at its recorded index, and an element through its parent,
                // or by clearing the root when it is the root. Anything else, such as an
                // attribute, throws cannotRemove.
                Object target = targets.elementAt(t);
                if (target instanceof Text)
                    ((Text) target).getParent().removeChildAt(((Text) target).getIndex());
                else if (target instanceof Element && ((Element) target).getParent() != null)
                    ((Element) target).getParent().removeChild((Element) target);
                else if (target instanceof Element && document.getRootElement() == target)
                    document.setRootElement(null);
                else
                    throw new UpdateException("cannotRemove", new String[] {String.valueOf(target), select});
            }
        }
        else if (tag.equals("set-attribute"))
        {
            for (int t = 0; t < targets.size(); t++)
            {
                // Every attribute child is applied to every target. An attribute element without a
                // name fails midway, after the earlier targets have already changed.
                Element target = asElement(targets.elementAt(t), tag, select);
                for (int c = 0; c < instruction.getChildCount(); c++)
                {
                    if (!(instruction.getChildAt(c) instanceof Element))
                        continue;
                    Element attribute = (Element) instruction.getChildAt(c);
                    String name = attribute.getAttribute("name");
                    if (name == null)
                        throw new UpdateException("missingAttribute", new String[] {attribute.getLocalName(), "name"});
                    String value = attribute.getAttribute("value");
                    // A value attribute wins over text, and with neither the value is empty; for
                    // example <attribute name="x">7</attribute> sets x to "7".
                    if (value == null)
                        value = attribute.getFirstTextChild() == null ? "" : attribute.getFirstTextChild();
                    target.setAttribute(name, value);
                }
            }
        }
        else if (tag.equals("remove-attribute"))
        {
            // name is needed only for element targets; attribute targets such as id('a')/@b carry
            // their own name.
            String name = instruction.getAttribute("name");
            for (int t = 0; t < targets.size(); t++)
            {
                Object target = targets.elementAt(t);
                if (target instanceof Attribute)
                    ((Attribute) target).getParent().removeAttribute(((Attribute) target).getName());
                else if (target instanceof Element && name != null)
                    ((Element) target).removeAttribute(name);
                else
                    throw new UpdateException("missingAttribute", new String[] {tag, "name"});
            }
        }
        else
            throw new UpdateException("unknownInstruction", tag);
    }

    /**
     * A leading # is an id lookup; for example "#main" yields the element with id main, or
     * nothing. Anything else is compiled as an XPath on each call and evaluated with the document
     * as context. Parse errors become badSelect.
     */
    private static Vector select(Document document, String select) throws UpdateException
    {
        select = select.trim();
        if (select.startsWith("#"))
        {
            Vector result = new Vector();
            Element element = document.getElementById(select.substring(1));
            if (element != null)
                result.addElement(element);
            return result;
        }
        try
        {
            return XPathFactory.createXPath(select).evaluate(document);
        }
        catch (XPathException e)
        {
            throw new UpdateException("badSelect", new String[] {select}, e);
        }
    }

    /**
     * Guards targets that must take children or attributes; a Text or Attribute target throws
     * selectionIsNotAnElement.
     */
    private static Element asElement(Object target, String tag, String select) throws UpdateException
    {
        if (target instanceof Element)
            return (Element) target;
        throw new UpdateException("selectionIsNotAnElement", new String[] {tag, select});
    }

    /**
     * Skips text children, so whitespace before the content element is ignored; returns null when
     * no element child exists.
     */
    private static Element firstElement(Element parent)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            if (parent.getChildAt(i) instanceof Element)
                return (Element) parent.getChildAt(i);
        }
        return null;
    }

    /** Copies of the content, for every target but the last (which gets the content itself). */
    private static Vector copy(Vector content)
    {
        // Strings are immutable and are shared, while elements are deep-cloned, so each target
        // gets its own subtrees.
        Vector copies = new Vector();
        for (int i = 0; i < content.size(); i++)
        {
            Object child = content.elementAt(i);
            copies.addElement(child instanceof Element ? ((Element) child).deepClone(true) : child);
        }
        return copies;
    }
}

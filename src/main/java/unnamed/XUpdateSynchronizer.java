/*
 * Turns attribute and structure change events on an element tree into XUpdate command strings and
 * passes each to the abstract onChange. Elements are addressed by their id attribute, filled into
 * MessageFormat templates; the strict flag selects variants that add mustExist="true". Only the
 * after-change callbacks produce output, and each does nothing while synchronization is disabled.
 */
package unnamed;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.text.MessageFormat;

public abstract class XUpdateSynchronizer implements AttributeChangeListener, 
		StructureChangeListener, NamespaceConstants
{	
	/**
	 * Wraps a command body {1} with the document name {0}.
	 */
	protected final MessageFormat modificationsTemplate = new MessageFormat("<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\"{0}\">{1}</xu:modifications>");
	/**
	 * {0} is the parent id, {1} the child index, {2} the inserted content.
	 */
	protected final MessageFormat insertAtStrictTemplate = new MessageFormat("<xu:insert-at select=\"#{0}\" mustExist=\"true\" index=\"{1}\" >{2}</xu:insert-at>\n");
	protected final MessageFormat insertAtTemplate = new MessageFormat("<xu:insert-at select=\"#{0}\" index=\"{1}\" >{2}</xu:insert-at>\n");
	
	/**
	 * In MessageFormat doubled apostrophes yield one literal quote, so id a and position 3 give
	 * id('a')/node()[3].
	 */
	protected final MessageFormat removeStrictTemplate = new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\" mustExist=\"true\" />");
	protected final MessageFormat removeTemplate = new MessageFormat("<xu:remove-element select=\"id(''{0}'')/node()[{1}]\"  />");
	protected final MessageFormat removeElementStrictTemplate = new MessageFormat("<xu:remove-element select=\"#{0}\" mustExist=\"true\" />");
	protected final MessageFormat removeElementTemplate = new MessageFormat("<xu:remove-element select=\"#{0}\"  />");
	
	protected final MessageFormat setAttributeStrictTemplate = new MessageFormat("<xu:set-attribute select=\"#{0}\" mustExist=\"true\"><xu:attribute name=\"{1}\" value=\"{2}\" /></xu:set-attribute>\n");
	protected final MessageFormat setAttributeTemplate = new MessageFormat("<xu:set-attribute select=\"#{0}\" ><xu:attribute name=\"{1}\" value=\"{2}\" /></xu:set-attribute>\n");
	
	protected final MessageFormat removeAttributeStrictTemplate = new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" mustExist=\"true\" />");
	protected final MessageFormat removeAttributeTemplate = new MessageFormat("<xu:remove-attribute select=\"id(''{0}'')/@{1}\" />");

	/**
	 * Wraps inserted text so markup characters in it are not parsed as XML.
	 */
	protected final MessageFormat cdataTemplate = new MessageFormat("<![CDATA[{0}]]>");

	/**
	 * Adds content under the document root, used for structure changes that are neither text nor
	 * element.
	 */
	protected final MessageFormat appendStrictTemplate = new MessageFormat("<xu:append select=\"/\" mustExist=\"true\">{0}</xu:append>");
	protected final MessageFormat appendTemplate = new MessageFormat("<xu:append select=\"/\">{0}</xu:append>");

	/**
	 * Enables or disables synchronization.
	 */
	private boolean synchronizationEnabled = true;

	/**
	 * Enables/disables adding the mustExist attribute on XUpdate elements.
	 */
	private boolean strict = false;
		
	/** 
     * Called every time the xupdate output changes.
	 * @param xupdate A String containing the XUpdate command(s) generated from a data model 
	 * change.
	 */
	protected abstract void onChange(String xupdate);	

	protected MessageFormat getInsertFormat()
	{
        // Each format getter picks the mustExist variant when strict is on.
        return isStrict()? insertAtStrictTemplate : insertAtTemplate;
	}

	protected MessageFormat getRemoveFormat()
	{
        return isStrict()? removeStrictTemplate : removeTemplate;
	}

	protected MessageFormat getRemoveElementFormat()
	{
        return isStrict()? removeElementStrictTemplate : removeElementTemplate;
	}

	protected MessageFormat getSetAttributeFormat()
	{
        return isStrict()? setAttributeStrictTemplate : setAttributeTemplate;
	}

	protected MessageFormat getRemoveAttributeFormat()
	{
        return isStrict()? removeAttributeStrictTemplate : removeAttributeTemplate;
	}

	protected MessageFormat getAppendFormat()
	{
        return isStrict()? appendStrictTemplate : appendTemplate;
	}

    /**
     * Returns the synchronizationEnabled.
     */
    public boolean isSynchronizationEnabled()
	{
		return synchronizationEnabled;
	}
   
    public boolean isStrict()
	{
		return strict;
	}

	/**
	 * Before-change hooks are left empty, so only completed changes are reported.
	 */
	public void beforeChildAdded(StructureChangeEvent evt) { }	

	public void beforeChildRemoved(StructureChangeEvent evt) { }	

	public void onChildAdded(StructureChangeEvent evt)
	{
		if(!isSynchronizationEnabled())
			return;

		Element src = evt.getSourceElement();
		
		// text node
		if(evt.getType() == 1)
		{
			String text = cdataTemplate.format(new String[]{(String)evt.getChange()});
			// Text "hi" added to element a at index 2 gives an insert-at with select #a, index 2
			// and the text in CDATA.
			onChange(getInsertFormat().format(new String[]{src.getAttribute("id"), String.valueOf(evt.getIndex()), text}));
		}
		// element
		else if(evt.getType() == 0)
		{
			String xmlFragment = ((Element)evt.getChange()).toXml(false);
			onChange(getInsertFormat().format(new String[]{src.getAttribute("id"), String.valueOf(evt.getIndex()), xmlFragment}));
		}
		else
		{
			String xmlFragment = ((Element)evt.getChange()).toXml(false);
			// Any other change type is appended at the root, regardless of the source element.
			onChange(getAppendFormat().format(new String[]{xmlFragment}));
		}
	}

	public void onChildRemoved(StructureChangeEvent evt)
	{
		if(!isSynchronizationEnabled())
			return;

		// text node
		if(evt.getType() == 1)
		{
			Element src = evt.getSourceElement();
			// XPath node positions start at 1, so removed index 0 becomes node()[1].
			onChange(getRemoveFormat().format(new String[]{src.getAttribute("id"), String.valueOf(evt.getIndex() + 1)}));
		}
		else
		{
			Element elt = (Element)evt.getChange();
			// An element is addressed by its own id rather than by position in its parent.
			onChange(getRemoveElementFormat().format(new String[]{elt.getAttribute("id")}));
		}
	}

	public void beforeAttributeSet(AttributeChangeEvent evt) { }	

	public void beforeAttributeRemoved(AttributeChangeEvent evt) { }	

	public void onAttributeSet(AttributeChangeEvent evt)
	{
		if(!isSynchronizationEnabled())
			return;

		Element src = evt.getSourceElement();

		// The new value is XML-encoded because it is placed inside a quoted attribute of the
		// command.
		onChange(getSetAttributeFormat().format(new String[]{src.getAttribute("id"), 
				evt.getName(), XmlUtils.encode(evt.getNewValue())}));
	}

	public void onAttributeRemoved(AttributeChangeEvent evt)
	{
		if(!isSynchronizationEnabled())
			return;

		Element src = evt.getSourceElement();

		onChange(getRemoveAttributeFormat().format(new String[]{src.getAttribute("id"), evt.getName()}));		
	}	
}

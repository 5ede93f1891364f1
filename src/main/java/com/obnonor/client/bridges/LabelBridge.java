package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.net.MalformedURLException;

import unnamed.AttributeNames;
import unnamed.ClientComponent;
import unnamed.ControlCallback;
import unnamed.ImageResource;
import unnamed.RichLabel;
import unnamed.ScrollPane;
import unnamed.TextFieldComponent;

/**
 * Text label bridge. The same component also backs text views and text areas,
 * whose text is taken from the first text child of the element.
 */
public class LabelBridge extends PanelBridge implements ControlCallback
{

	/**
	 * Element name of a multiline text view.
	 */
	public static final String TEXTVIEW = "textView";

	/**
	 * Element name of a multiline text area.
	 */
	public static final String TEXTAREA = "textArea";

	public static final String PASSWORDFIELD = "passwordField";

	/**
	 * Event names to look for, indexed by callback type.
	 */
	public static final String[] EVENTNAMES = new String[] { AttributeNames.onChange.intern(),
			AttributeNames.onEnter.intern(), AttributeNames.onTextChange.intern(),
			AttributeNames.onSubmit.intern() };

	/**
	 * Horizontal alignment values that work in support of To{Int/String}
	 * framework.
	 */
	static final int[] horizontalAlignValues2 = new int[] { 0, 1, 2 };

	/**
	 * Horizontal alignment values that work in support of To{Int/String}
	 * framework.
	 */
	static final String[] horizontalAlignNames2 = new String[] { "left",
			"center", "right" };

	/**
	 * Vertical alignment values that work in support of To{Int/String} framework.
	 */
	static final String[] verticalAlignNames = new String[] { "top", "center",
			"bottom" };

	/**
	 * Show-mode values that work in support of To{Int/String} framework.
	 */
	static final String[] showModeNames = new String[] { "always", "focused" };

	/**
	 * Show-mode values that work in support of To{Int/String} framework.
	 */
	static final int[] showModeValues = new int[] { 1, 2 };

	/**
	 * Maximum length/line-wrap names
	 */
	static final String[] wrapNames = new String[] { "word", "character" };

	/**
	 * Maximum length/line-wrap values
	 */
	static final int[] wrapValues = new int[] { 0, 1 };

	/**
	 * Selection mode names values that work in support of To{Int/String}
	 * framework.
	 */
	static final String[] selectionNames = new String[] { "start", "end",
			"all", "last" };

	/**
	 * Selection mode names values that work in support of To{Int/String}
	 * framework.
	 */
	static final int[] selectionValues = new int[] { 1, 2, 3, 4 };

	/**
	 * Text entry mode names that work in support of To{Int/String}
	 * framework.
	 */
	public static final String[] TEXT_ENTRY_MODE_NAMES = new String[] {
			"insert", "overtype" };

	/**
	 * Text entry mode values that work in support of To{Int/String}
	 * framework.
	 */
	public static final int[] TEXT_ENTRY_MODE_VALUES = new int[] { 1, 2 };
	/**
	 * Caret style names that work in support of To{Int/String}
	 * framework.
	 */
	static final String[] caretStyleNames = new String[] { "normal", "block",
			"underline" };

	/**
	 * Caret style values that work in support of To{Int/String}
	 * framework.
	 */
	static final int[] caretStyleValues = new int[] { 1, 2, 3 };

	/**
	 * True if the text comes from the element's text node instead of the text
	 * attribute.
	 */
	protected boolean _textIsNode;

	/**
	 * Nesting level of text node synchronizations.
	 */
	int updateDepth;

	/**
	 * Deactivates the label after the base init, when a component exists.
	 */
	public void init()
	{
		super.init();
		RichLabel lab = getLabelComponent();
		if (lab != null)
		{
			lab.deactivate();
		}
	}

	protected void createUiComponent()
	{
		RichLabel lab = new RichLabel(getApplicationContext());
		// Registered with type 4 here and removed with the same type in unload; the two must
		// match.
		lab.addListener(this, 4);
		setUiComponent(lab);
	}

	public void unload()
	{
		getLabelComponent().removeListener(this, 4);
		super.unload();
	}

	/**
	 * Quick access to the labelcomponent instance.
	 * 
	 * @return RichLabel instance
	 */
	public RichLabel getLabelComponent()
	{
		return (RichLabel) getUiComponent();
	}

	protected ClientComponent getTextComponent()
	{
		return getLabelComponent();
	}

	public void onCommand(String cmdname)
	{
		ClientEvent evt = new ClientEvent(getElement());
		fireEvent(AttributeNames.onChange, cmdname, getElement(), evt);
	}

	/**
	 * type indexes EVENTNAMES, and types beyond its end are ignored. An event fires only if the
	 * element has a command for that event name, and it carries the current label text as the text
	 * parameter.
	 */
	public void onTextEvent(RichLabel lab, int type)
	{
		if (type >= EVENTNAMES.length)
			return;
		String evname = EVENTNAMES[type];
		Element el = getElement();
		String cmd = el.getAttribute(evname);
		if (cmd != null)
		{
			ClientEvent evt = new ClientEvent(el);
			String val = lab.getText();
			evt.setParameter(AttributeNames.text, val);
			fireEvent(evname, cmd, el, evt);
		}
	}

	/**
	 * Syncs the ui text component to the text of the first XML text child.
	 */
	private void syncTextNode()
	{
		// The counter makes a nested call return at once, so only the outermost sync runs. Every
		// exit path restores it. Elements whose text comes from the text attribute are never
		// synced here.
		if (++updateDepth > 1 || !_textIsNode)
		{
			--updateDepth;
			return;
		}
		Element e = getElement();
		try
		{
			// Merges adjacent text nodes so that the first text child holds the whole text.
			e.normalize();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		// Null when there is no text child; the label then gets null text.
		String text = e.getFirstTextChild();
		if (text != null)
		{
			// Converts CRLF pairs to LF, e.g. "a\r\nb" becomes "a\nb"; a lone '\r' is kept.
			StringBuffer sb = new StringBuffer();
			String delim = "\r\n";
			int last = text.indexOf(delim);
			while (last != -1)
			{
				sb.append(text.substring(0, last));
				sb.append('\n');
				text = text.substring(last + delim.length());
				last = text.indexOf(delim);
			}
			sb.append(text);
			text = sb.toString();
			// The converted text is written back before the label is refreshed with it.
			writeBackText(text);
		}
		getLabelComponent().setTextAndRefresh(text);
		--updateDepth;
	}

	public void textNodeAdded(StructureChangeEvent arg0)
	{
		syncTextNode();
	}

	public void textNodeRemoved(StructureChangeEvent arg0)
	{
		syncTextNode();
	}

	/**
	 * Set an attribute value to the given component. 
	 * If the value is <code>null</code> the default value is restored.
	 * @return <code>true</code> if the attribute could be set.
	 */
	protected boolean setComponentAttribute(RichLabel label, String attName,
			String attValue)
	{
		if (attName == AttributeNames.text)
		{
			// For text views and areas the attribute is not applied; returning false passes it to
			// the superclass.
			if (_textIsNode)
				return false;
			label.setTextAndRefresh(attValue);

		}
		else if (attName == AttributeNames.image1)
			setImage(attValue, 0);
		else if (attName == AttributeNames.image2)
			setImage(attValue, 1);
		else if (attName == AttributeNames.RESOURCE)
		{
			// A null value clears the secondary image.
			if (attValue == null)
				label.setSecondaryImage(null);
			else
				label.setSecondaryImage(loadImage(attValue));
		}
		else if (attName == AttributeNames.IMG_WIDTH)
		{
			// The other dimension is kept while this one changes. On removal the size is cleared,
			// the images are reloaded, and the kept value is restored only if it is positive.
			int w = label.getFixedSize().height;
			if (attValue != null)
			{
				label.setFixedSize(AttributeConverter.toInteger(attValue), w);
			}
			else
			{
				// Recreate bestsize;
				label.setFixedSize(-1, -1);
				resetImages();
				if (w > 0)
					label.setFixedSize(-1, w);
			}
		}
		else if (attName == AttributeNames.IMG_HEIGHT)
		{
			// Same scheme as IMG_WIDTH with the dimensions swapped.
			int h = label.getFixedSize().width;
			if (attValue != null)
			{
				label.setFixedSize(h, AttributeConverter.toInteger(attValue));
			}
			else
			{
				// Recreate bestsize;
				label.setFixedSize(-1, -1);
				resetImages();
				if (h > 0)
					label.setFixedSize(h, -1);
			}
		}
		else if (attName == AttributeNames.HALIGN)
		{
			label.setHorizontalAlign(AttributeConverter.toIntFromEnum(attValue,
					horizontalAlignNames2, horizontalAlignValues2));
		}
		else if (attName == AttributeNames.VALIGN)
		{
			label.setVerticalAlign(AttributeConverter.toIntFromEnum(attValue,
					verticalAlignNames, horizontalAlignValues2));
		}
		else if (attName == AttributeNames.TEXT_HALIGN)
		{
			label.setTextIndent(AttributeConverter.toIntFromEnum(attValue,
					horizontalAlignNames2, horizontalAlignValues2));
		}
		else if (attName == AttributeNames.TEXT_VALIGN)
		{
			label.setLineSpacing(AttributeConverter.toIntFromEnum(attValue,
					verticalAlignNames, horizontalAlignValues2));
		}
		else if (attName == AttributeNames.SELECTION_START)
		{
			label.setPrimaryState(AttributeConverter.toTriState(attValue));
		}
		else if (attName == AttributeNames.SELECTION_END)
		{
			// Skipped for TextFieldComponent labels but still counts as handled.
			if (!(label instanceof TextFieldComponent))
				label
						.setSecondaryState(AttributeConverter
								.toTriState(attValue));
		}
		else if (attName == AttributeNames.MAX_LENGTH)
		{
			// Removal sets mode 0 directly instead of going through the name table.
			if (attValue == null)
				label.setWrapMode(0);
			else
				label.setWrapMode(AttributeConverter.toIntFromEnum(attValue,
						wrapNames, wrapValues));
		}
		else if (attName == AttributeNames.EDITABLE)
		{
			// A missing value defaults to true only for text field bridges.
			label.setEditable(AttributeConverter.toBooleanFromTriState(
					attValue, this instanceof TextFieldBridge));
		}
		else if (attName == AttributeNames.SELECTABLE)
		{
			label.setSelectable2(AttributeConverter.toBoolean(attValue));
		}
		else if (attName == AttributeNames.SCROLL_OFFSET)
		{
			label.setMaxLength(AttributeConverter.toInteger(attValue));
		}
		else if (attName == AttributeNames.CARET_LOCATION)
		{
			label.setCaretAt(AttributeConverter.toInteger(attValue), true);
		}
		else if (attName == AttributeNames.LINE_LIMIT)
		{
			label.setLineLimit(AttributeConverter.toInteger(attValue));
		}
		else if (attName == AttributeNames.FONT_NAME)
		{
			label.replaceSelectionText(attValue);
		}
		else if (attName == AttributeNames.FONT_FAMILY)
		{
			label.applyStyleToSelection(attValue);
		}
		else if (attName == AttributeNames.SELECTION_RANGE)
		{
			label.setSelectionRange(AttributeConverter.toInteger(attValue),
					true);
		}
		else if (attName == AttributeNames.MAX_CHARACTERS)
		{
			label.setMaxCharacters(AttributeConverter.toInteger(attValue));
		}
		else if (attName == AttributeNames.INSETS)
		{
			label.getBorderHelper().setMargins(
					AttributeConverter.toIntegers(attValue, 4));
		}
		else if (attName == AttributeNames.SCROLLBAR)
		{
			ScrollPane pane = label.getHost();
			// Without a host scroll pane the value is dropped but still reported as handled.
			if (pane == null)
				return true;
			pane.setVerticalScrollBarPolicy(AttributeConverter.toIntFromEnum(attValue,
					ScrollPaneBridge.SCROLLBAR_NAMES,
					ScrollPaneBridge.SCROLLBAR_VALUES));
		}
		else if (attName == AttributeNames.FOREGROUND)
		{
			label.setForeground2(AttributeConverter.toColor(attValue));
		}
		else if (attName == AttributeNames.BACKGROUND)
		{
			label.setBackground2(AttributeConverter.toColor(attValue));
		}
		else if (attName == AttributeNames.SHOW_MODE)
		{
			label.setFontSize(AttributeConverter.toIntFromEnum(attValue,
					showModeNames, showModeValues));
		}
		else if (attName == AttributeNames.SELECTION_MODE)
		{
			label.setFontStyle(AttributeConverter.toIntFromEnum(attValue,
					selectionNames, selectionValues));
		}
		else if (attName == AttributeNames.TEXT_ENTRY_MODE)
		{
			label.setBorderWidth(AttributeConverter.toIntFromEnum(attValue,
					TEXT_ENTRY_MODE_NAMES, TEXT_ENTRY_MODE_VALUES));
		}
		else if (attName == AttributeNames.BOLD)
		{
			label.setBold(AttributeConverter.toBooleanFromTriState(attValue,
					true));
		}
		else if (attName == AttributeNames.CARET_STYLE)
		{
			label.setItalic(AttributeConverter.toIntFromEnum(attValue,
					caretStyleNames, caretStyleValues));
		}
		else
		{
			// Test if a event must be added.
			for (int i = 0; i < EVENTNAMES.length; i++)
			{
				if (attName == EVENTNAMES[i])
				{
					label.addListener(this, i);
					return true;
				}
			}
			// onKey attributes make the label focusable but still return false, so the superclass
			// handles them as well.
			if (attName.startsWith("onKey"))
			{
				label.setFocusable(true);
			}
			return false;

		}
		return true;
	}

	public void attributeSet(AttributeChangeEvent evt)
	{
		if (!setComponentAttribute(getLabelComponent(), evt.getName(), evt
				.getNewValue()))
			super.attributeSet(evt);
		// Checked after either handler has run.
		if (evt.getName() == AttributeNames.INVALIDATING_ATTRIBUTE)
		{
			getLabelComponent().invalidateText();
		}
	}

	public void onAttributeRemoved(AttributeChangeEvent ev)
	{
		String atname = ev.getName();
		boolean hit = false;
		try
		{
			// Conversion errors on removal are ignored; the attribute then falls through to the
			// superclass as unhandled.
			hit = setComponentAttribute(getLabelComponent(), atname, null);
		}
		catch (AttributeConversionException e)
		{
		}
		if (!hit)
			super.onAttributeRemoved(ev);
	}

	/**
	 * Text views and areas get their states and host scroll pane before the base parses
	 * attributes, so SCROLLBAR finds a host instead of being dropped.
	 */
	protected void parseInitialAttributes(Element el)
	{
		String lname = el.getLocalName();
		boolean tv = TEXTVIEW.equals(lname);
		if (tv || TEXTAREA.equals(lname))
		{
			_textIsNode = true;
			getLabelComponent().setSecondaryState(1);
			// A text area uses policy 22, a text view 20.
			int sbmode = 22;
			if (tv)
			{
				getLabelComponent().setPrimaryState(1);
				sbmode = 20;
			}
			// An existing host is reused.
			if (getLabelComponent().getHost() == null)
				getLabelComponent().setHost(new ScrollPane(getApplicationContext(), getLabelComponent(), 20, 30));
			getLabelComponent().getHost().setVerticalScrollBarPolicy(sbmode);
		}

		super.parseInitialAttributes(el);
	}

	/**
	 * Reloads the primary and secondary images from the element's attributes.
	 */
	protected void resetImages()
	{
		Element el = getElement();
		String img = el.getAttribute(AttributeNames.image1);
		if (img != null)
			setImage(img, 0);
		img = el.getAttribute(AttributeNames.image2);
		if (img != null)
			setImage(img, 1);
	}

	/**
	 * Loads an image resource for the purpose of this control.
	 * 
	 * @param name
	 *            name/url
	 * @return the image resource
	 * 
	 */
	public ImageResource fetchImage(String name)
	{
		// Relative names are qualified first, e.g. "img/a.png" but not "/img/a.png" or names with
		// a scheme. If qualifying fails, the name is loaded unchanged.
		if (-1 == name.indexOf(':') && !name.startsWith("/"))
			try
			{
				name = createQualifiedUrlAsString(name);
			}
			catch (MalformedURLException e)
			{
			}
		return loadImage(name);
	}

	/**
	 * Sets an Image to the control.
	 * 
	 * @param img
	 *            URL of the image
	 * @param imageId
	 *            0 for the primary image, 1 for the secondary image
	 */
	protected void setImage(String img, int imageId)
	{
		ImageResource res = null;
		// A null name clears the image slot.
		if (img != null)
			res = fetchImage(img);
		getLabelComponent().setImage(res, imageId);
	}

	public void onPropertyChanges(String[] bulk)
	{
		// bulk holds name/value pairs, e.g. {"text", "abc", "width", "10"}. Fewer than two entries
		// means no pair.
		if (bulk.length < 2)
			return; // nothing to change
		// For textnodes write back of the real text is required!
		String fulltext = null;
		Object lock = getUiDocument().getDomSynchronizationObject();
		synchronized (lock)
		{
			// The listener is off while writing, so this bridge does not react to its own changes.
			// The writes happen under the DOM lock.
			getElement().removeAttributeChangeListener(this);
			int k = 0;
			while (k < bulk.length)
			{
				String atname = bulk[k++];
				String atval = bulk[k++];
				if (_textIsNode && atname.equals("text"))
				{
					// Text goes to the text node instead of the attribute.
					fulltext = atval;
				}
				else
				{
					getElement().setAttribute(atname, atval);
				}
			}
			getElement().addAttributeChangeListener(this);
		}
		// The text node is written after the lock is released.
		if (fulltext != null)
			writeBackText(fulltext);
	}

	protected Object fireEvent(String type, String event, Element item,
			ClientEvent evt)
	{
		// Every event except onCreate first submits the label text, so handlers see the current
		// value.
		if (!type.equals("onCreate"))
		{
			getLabelComponent().submitText();
		}
		return super.fireEvent(type, event, item, evt);
	}
}

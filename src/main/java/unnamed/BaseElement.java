package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The abstract base class of entries held by a {@link TreeTable2}.
 */
public abstract class BaseElement implements VisibilityPeer {

	/**
	 * eventSupport feeds change listeners, which may be told later through the UI update queue.
	 * immediateSupport feeds listeners that always run in the caller's thread.
	 */
	private PropertyChangeSupport eventSupport;
	private PropertyChangeSupport immediateSupport;
	private Color textColor;
	private Object value;
	private Object extra;
	private String label;
	/**
	 * Absolute size in pixels, -1 if not set.
	 */
	private int fixedSize = -1;

	/**
	 * Relative size factor, applied to the base value chosen by sizeUnit.
	 */
	private float sizeValue = -1.0F;

	/**
	 * Unit of the relative size, -1 if no relative size is set.
	 */
	private int sizeUnit = -1;

	private int offset = -1;

	private int margin = -1;
	private int padding = -1;

	/**
	 * The container this element is bound to.
	 */
	private TreeTable2 container = null;
	private ClientContext context = null;
	private final Object lock = new Object();
	private boolean selected = false;
	private boolean interactive = false;
	private boolean expanded = false;
	private String name;
	private BaseMenu rightAnchor;
	private BaseMenu leftAnchor;
	private Color backgroundColor;

	/**
	 * Creates a BaseElement bound to a context.
	 *
	 * @param context the {@link ClientContext} we are living in
	 */
	public BaseElement(ClientContext context) {
		// The context is only used by fireAsync, and only when isAsync is true.
		this.context = context;
		eventSupport = new PropertyChangeSupport(this);
		immediateSupport = new PropertyChangeSupport(this);
	}

	public void addChangeListener(PropertyChangeListener l) {
		eventSupport.addPropertyChangeListener(l);
	}

	/**
	 * Adds a PropertyChangeListener that is always called synchronously
	 * within a fireChange.
	 *
	 * @param listener
	 */
	public void addImmediateListener(PropertyChangeListener listener) {
		immediateSupport.addPropertyChangeListener(listener);
	}

	public void removeImmediateListener(PropertyChangeListener l) {
		immediateSupport.removePropertyChangeListener(l);
	}

	public void removeChangeListener(PropertyChangeListener l) {
		eventSupport.removePropertyChangeListener(l);
	}

	/**
	 * Same as <code>fireChangeWithOptions(prop, old, newValue, false, false)</code>
	 *
	 * @param prop the property-name.
	 * @see #fireChangeWithOptions
	 */
	public void fireChange(String prop, Object old, Object newValue) {
		fireChangeWithOptions(prop, old, newValue, false, false);
	}

	/**
	 * @param prop     property
	 * @param old
	 * @param newValue
	 * @param noemit   if true only the immediate listeners are notified.
	 * @param isAsync  if true put the order on the GUI FiFo.
	 */
	public void fireChangeWithOptions(String prop, Object old, Object newValue, boolean noemit, boolean isAsync) {
		// first fire synchronously in the calling Thread.
		fireImmediate(prop, old, newValue);

		// The immediate listeners have already been told, so noemit only holds back the change
		// listeners.
		if (noemit) {
			// dont emit any event
			return;
		}

		// next notify the change listeners, possibly via the uiUpdateQueue
		fireAsync(prop, old, newValue, isAsync);
	}

	/**
	 * PropertyChangeSupport sends nothing when old and new are equal and non-null.
	 */
	private void fireImmediate(String prop, Object old, Object newValue) {
		immediateSupport.firePropertyChange(prop, old, newValue);
	}

	private void fireAsync(String prop, Object old, Object newValue, boolean isAsync) {
		if (isAsync) {
			context.getUiUpdateQueue().invokeLater(new PropertyChangeNotifier(this, prop, old, newValue));
		} else {
			eventSupport.firePropertyChange(prop, old, newValue);
		}
	}

	public Object getLock() {
		// Once bound to a container, the element shares that container's AWT tree lock. Before
		// that it uses its own lock object, so the lock identity changes when setContainer runs.
		Component c = getContainer();
		if (c != null) {
			return c.getTreeLock();
		}
		return lock;
	}

	public void setInteractive(boolean isInteractive) {
		interactive = isInteractive;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * @return true if the entry has content.
	 */
	public abstract boolean hasContent();

	/**
	 * returns true if the entry has content and its container is showing.
	 */
	public boolean isVisibleOnScreen() {
		if (!hasContent()) {
			return false;
		}
		TreeTable2 table = container;
		return table != null && table.isShowing();
	}

	/**
	 * Sets the color of the text of this entry.
	 *
	 * @param c
	 */
	public void setTextColor(Color c) {
		this.textColor = c;
		onChanged();
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setValue(Object value) {
		this.value = value;
		onChanged();
	}

	public void setBackgroundColor(Color c) {
		this.backgroundColor = c;
		onChanged();
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setExtra(Object value) {
		this.extra = value;
		onChanged();
	}

	public Object getExtra() {
		return extra;
	}

	public Object getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
		onSizeChanged();
		onChanged();
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Sets an absolute size and clears the relative size.
	 *
	 * @param fSize
	 */
	public void setFixedSize(int fSize) {
		// Fixed and relative sizes exclude each other: setting one resets the other to -1.
		fixedSize = fSize;
		sizeUnit = -1;
		sizeValue = -1;
		onSizeChanged();
		onChanged();
	}

	/**
	 * @param relativeSizeValue e.g. .8 -> 80%
	 * @param unit
	 */
	public void setRelativeSize(float relativeSizeValue, int unit) {
		fixedSize = -1;
		sizeUnit = unit;
		sizeValue = relativeSizeValue;
		onSizeChanged();
		onChanged();
	}

	/**
	 * @return fixedRawSize
	 */
	public int getFixedSize() {
		return fixedSize;
	}

	public boolean hasRelativeSize() {
		return sizeUnit != -1;
	}

	/**
	 * Calculates the relative size from the font of the given container.
	 *
	 * @return the size in pixels, -1 for an unknown unit
	 */
	public int calculateSize(TreeTable2 container) {
		// Unit 1 scales the font ascent, 2 the descent and 3 the line height. For unit 3, a height
		// of 15 and a sizeValue of 0.8 give Math.round(12.0) = 12. Any other unit, including -1
		// when no relative size is set, yields -1.
		int ret = -1;
		FontMetrics fm = null;
		Font f = container.getFont();
		fm = container.getFontMetrics(f);
		switch (sizeUnit) {
			case 1:
				ret = FontMetricsHelper.getInstance().getAscentScaled(sizeValue, f, fm);
				break;
			case 2:
				ret = FontMetricsHelper.getInstance().getDescentScaled(sizeValue, f, fm);
				break;
			case 3:
				ret = Math.round(fm.getHeight() * sizeValue);
				break;
		}
		return ret;
	}

	public void setPadding(int l) {
		padding = l;
		onSizeChanged();
		onChanged();
	}

	public int getPadding() {
		return padding;
	}

	public void setMargin(int l) {
		margin = l;
		onSizeChanged();
		onChanged();
	}

	public int getMargin() {
		return margin;
	}

	public void setOffset(int l) {
		offset = l;
		onSizeChanged();
		onChanged();
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Set the BaseElement to be a selected entry.
	 *
	 * @param value the selection-flag
	 * @return the resulting selection-flag.
	 */
	public boolean setSelected(boolean value) {
		return setSelectedWithOptions(value, false);
	}

	/**
	 * Selects or deselects this element through its container, if it has one.
	 *
	 * @param newValue  if true select this element.
	 * @param fromModel if true the change listeners are not notified.
	 * @return the resulting selection-flag.
	 */
	public boolean setSelectedWithOptions(boolean newValue, boolean fromModel) {
		// No change means no event and no call into the container.
		if (selected == newValue) {
			return newValue;
		}
		boolean oldState = selected;
		TreeTable2 table = getContainer();
		if (table == null) {
			this.selected = newValue;
		} else {
			if (!newValue) {
				table.deselectItem(this);
				selected = false;
			} else {
				// The container may refuse the selection, so selected can stay false.
				selected = table.selectItem(this, fromModel);
			}
		}
		// Fired only if the state really changed. fromModel is passed as noemit, so model-driven
		// changes reach the immediate listeners only.
		if (oldState != selected) {
			fireChangeWithOptions("selected", new Boolean(oldState), new Boolean(selected), fromModel, false);
		}
		return selected;
	}

	public void setLeftAnchor(BaseMenu anchor) {
		leftAnchor = anchor;
	}

	public BaseMenu getLeftAnchor() {
		return leftAnchor;
	}

	public void setRightAnchor(BaseMenu anchor) {
		rightAnchor = anchor;
	}

	public BaseMenu getRightAnchor() {
		return rightAnchor;
	}

	public void setName(String s) {
		name = s;
	}

	/**
	 * Returns the name of the BaseElement.
	 *
	 * @return
	 */
	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Method to be overridden to hook on size-changes local on the implementing class.
	 */
	public void onSizeChanged() {
		// do nothing
	}

	/**
	 * Method to be overridden to hook on external changes local on the implementing class.
	 */
	public void onChanged() {
		// do nothing
	}

	public TreeTable2 getContainer() {
		return container;
	}

	/**
	 * Assigns the container and passes it on to leftAnchor and rightAnchor.
	 */
	void setContainer(TreeTable2 container) {
		// Passing null leaves the anchors' current owners as they are.
		this.container = container;
		if (container != null) {
			if (leftAnchor != null) {
				leftAnchor.setOwner(container);
			}
			if (rightAnchor != null) {
				rightAnchor.setOwner(container);
			}
		}
	}

	public void detachAnchors() {
		// An owner is cleared only while it is still this element's container, so an anchor since
		// given to another container is left alone.
		if (container != null) {
			if (leftAnchor != null) {
				Container c = leftAnchor.getOwner();
				if (c != null && c == container) {
					leftAnchor.clearOwner();
				}
			}
			if (rightAnchor != null) {
				if (rightAnchor.getOwner() == container) {
					Container c = rightAnchor.getOwner();
					if (c != null && c == container) {
						rightAnchor.clearOwner();
					}
				}
			}
		}
	}

	/**
	 * Gives package code the deferred listener support, not the immediate one.
	 */
	static PropertyChangeSupport getChangeSupport(BaseElement entry) {
		return entry.eventSupport;
	}

}

/*
 * Mutable holder for a component's colors, state flags, text, tooltip and position index, set and
 * read through plain accessors. Until they are set, fields stay null, false or 0.
 */
package unnamed;

import java.awt.Color;

public class ComponentStyle {
	Color fillColor = null;
	Color strokeColor = null;
	boolean enabled = false;
	boolean visible = false;
	boolean focusable = false;
	String text = null;
	String tooltip = null;
	int index = 0;

	public void setFillColor(Color c) {
		this.fillColor = c;
	}

	public void setStrokeColor(Color c) {
		this.strokeColor = c;
	}

	public void setEnabled(boolean v) {
		this.enabled = v;
	}

	public void setVisible(boolean v) {
		this.visible = v;
	}

	public void setFocusable(boolean v) {
		this.focusable = v;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getText() {
		return this.text;
	}

	public int getIndex() {
		return this.index;
	}

	public Color getStrokeColor() {
		return this.strokeColor;
	}

	public Color getFillColor() {
		return this.fillColor;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isFocusable() {
		return this.focusable;
	}

	/**
	 * These three return false whatever the setters were given, so only a subclass that overrides
	 * them can report true.
	 */
	public boolean isSelectable() {
		return false;
	}

	public boolean isMultiline() {
		return false;
	}

	public boolean isResizable() {
		return false;
	}
}

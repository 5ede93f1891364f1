/*
 * Draws an etched separator, a darker line beside a lighter one, centred across the component. Its
 * preferred size is two pixels plus insets thick and 10 pixels long.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * A separator. Self States: - horizontal or vertical - color (inherited if not
 * set) By default, uses the background color.
 * 
 */

public class Separator extends ClientComponent {

	// 200 draws a vertical separator, any other value a horizontal one
	private int orientation = 100;

	private Color overrideColor;

	protected boolean flagged = false;

	public Separator(ClientContext context, int orientation) {
		super(context);
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public Dimension adjustPreferredSize(Dimension dimension) {
		Insets insets = getInsets();

		// Only dimensions without a fixed size or ratio are overridden; e.g. a vertical separator
		// with left and right insets of 1 gets width 4 and height 10.
		if (!hasFixedHeight() && !hasHeightRatio()) {
			if (orientation == 200) {
				dimension.height = 10;
			} else {
				dimension.height = 2 + insets.top + insets.bottom;
			}
		}
		if (!hasFixedWidth() && !hasWidthRatio()) {
			if (orientation == 200) {
				dimension.width = 2 + insets.left + insets.right;
			} else {
				dimension.width = 10;
			}
		}

		return dimension;
	}

	public void setOverrideColor(Color color) {
		overrideColor = color;
		repaint();
	}

	/**
	 * Setting the override back to null returns to the background colour.
	 */
	public Color getEffectiveColor() {
		if (overrideColor != null) {
			return overrideColor;
		}

		return getBackground();
	}

	@Override
	public void paintContent(Graphics g) {
		Color baseColor = getEffectiveColor();
		Insets i = getInsets();

		if (orientation == 200) {

			int height = getSize().height;
			// The dark line sits one pixel before the centre and the light line on it, e.g. width
			// 9 gives x 3 and 4. Both lines stop at the top and bottom insets.
			int accrossl = getSize().width / 2;

			g.setColor(adjustColor(baseColor, -100, -100, -100));
			g.drawLine(accrossl - 1, i.top, accrossl - 1, height - i.bottom);
			g.setColor(adjustColor(baseColor, 100, 100, 100));
			g.drawLine(accrossl, i.top, accrossl, height - i.bottom);
		} else {

			int vertical = getSize().height / 2;
			int width = getSize().width;

			g.setColor(adjustColor(baseColor, -100, -100, -100));
			g.drawLine(i.left, vertical - 1, width - i.right, vertical - 1);
			g.setColor(adjustColor(baseColor, 100, 100, 100));
			g.drawLine(i.left, vertical, width - i.right, vertical);
		}
	}

}

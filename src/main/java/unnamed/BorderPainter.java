/*
 * Paints a frame around a ClientComponent, with an optional caption set into the top or bottom
 * line, diagonal corner pieces and a drop shadow, and reports the insets that frame needs.
 * Per-side settings are four-slot arrays read through the Style.FONT_* constants, which getInsets
 * and paint use as top (FONT_PLAIN), right (FONT_BOLD), bottom (FONT_ITALIC) and left
 * (FONT_BOLD_ITALIC). The array and font setters skip layout or repaint requests when nothing
 * changed. paint measures the caption first, since its size moves the lines, then draws shadow,
 * corners and sides through drawBorderSide. drawBorderSide hands dashed and dotted styles to
 * drawDottedLine and drawDashes and the rest to drawStyledLine, all of whose strokes end in
 * drawLine. getFont caches the caption font that paint and getInsets measure, and the font setters
 * clear it.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

public class BorderPainter {
	// Defaults
	public static final Color[] defaultColors = new Color[] {
		Color.black, Color.black, Color.black, Color.black };

	/**
	 * Instances start with their fields pointing at these same shared arrays, not copies; paint
	 * tells the untouched colour default apart by that identity.
	 */
	public static final int[] defaultWidths = new int[] { 0, 0, 0, 0 };

	public static final int[] defaultMargins = new int[] { 0, 0, 0, 0 };

	public static final int[] defaultPaddings = new int[] { 0, 0, 0, 0 };

	public static final short[] defaultStyles = new short[] { 0, 0, 0, 0 };

	/**
	 * Read together with styleCodes by position: code 7 sits at index 5, so getStyleNames reports
	 * "dashed". drawBorderSide skips code 1 and sends 7 and 8 to drawDottedLine, and
	 * drawStyledLine leaves a gap for 9.
	 */
	public static final String[] styleNames = new String[] { "solid", "groove", "ridge",
		"outset", "inset", "dashed", "dotted", "double", "none" };

	// Style code for each entry of styleNames
	public static final int[] styleCodes = new int[] { 0, 2, 5, 3, 4, 7, 8, 9, 1 };

	// End Defaults

	private int[] widths = defaultWidths;

	/**
	 * paint passes these as the margin argument of drawBorderSide, where each entry is the number
	 * of parallel rows drawn for that side; getInsets adds them to the widths.
	 */
	private int[] margins = defaultMargins;

	/**
	 * A positive entry makes paint draw a diagonal corner piece of that many pixels and shorten
	 * the two neighbouring sides by the same amount; getInsets ignores paddings.
	 */
	private int[] paddings = defaultPaddings;

	private Color[] colors = defaultColors;

	private short[] styles = defaultStyles;

	public static final Color DEFAULT_COLOR = new Color(70, 70, 70);

	private String text = null;

	/**
	 * In paint, 1 centres the caption, 2 ends it 10 pixels before the right edge, and any other
	 * value, including this default 0, starts it at x 10.
	 */
	private short horizontalAlign = 0;

	/**
	 * With this default 3, getInsets sets the top inset from the text height and paint runs the
	 * top line through the middle of the caption.
	 */
	private short verticalAlign = 3;

	private Color textColor = null;

	/**
	 * getFont reads this as a tri-state, as it does bold: -1 keeps the component font's style bit,
	 * 1 forces it on and 0 forces it off; any value other than -1 stops getFont returning the
	 * component font as is.
	 */
	private int italic = -1;

	private int bold = -1;

	private String fontFamily = null;

	private int fontSize = -1;

	/**
	 * Filled by getFont and cleared only by invalidateFont, so a later change of the component
	 * font alone does not reach the caption.
	 */
	private Font font = null;

	private ClientComponent component;

	private int shadowOffset = 0;
	private Color fillColor = DEFAULT_COLOR;

	/**
	 * Evaluated once at class load; when false, getShadowOffset reports 0 and paint draws no
	 * shadow whatever shadowOffset holds.
	 */
	private static final boolean jvm12 = PlatformInfo.isJvm12Plus();
	
	private static final FontMetricsHelper graphicsHelper = FontMetricsHelper.getInstance();
	
	public BorderPainter(ClientComponent component) {
		this.component = component;
	}

	public void setShadowOffset(int offset) {
		shadowOffset = offset;
	}

	public int getShadowOffset() {
		if (jvm12) {
			return shadowOffset;
		}
		else {
			return 0;
		}
	}

	/**
	 * Sets the color of the drop shadow
	 * 
	 * @param fillColor
	 */
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Keeps the caller's array itself. Widths feed getInsets, so a real change asks for layout as
	 * well as repaint; an array with equal contents triggers neither.
	 */
	public void setWidths(int[] widths) {
		int[] oldWidths = this.widths;
		this.widths = widths;
		if (!sameInts(oldWidths, this.widths)) {
			component.notifyLayoutChanged();
			component.repaint();
		}
	}

	public int[] getWidths() {
		return widths;
	}

	public void setMargins(int[] margins) {
		int[] oldMargins = this.margins;
		this.margins = margins;
		if (!sameInts(oldMargins, this.margins)) {
			component.notifyLayoutChanged();
			component.repaint();
		}
	}

	public int[] getMargins() {
		return margins;
	}

	public void setColors(Color[] colors) {
		Color[] oldColors = this.colors;
		this.colors = colors;
		// Entries are compared with ==, so a distinct but equal Color object still counts as a
		// change.
		if (!sameObjects(oldColors, colors)) {
			component.repaint();
		}
	}

	public Color[] getColors() {
		return colors;
	}

	public void setStyles(short[] styles) {
		short[] oldStyles = this.styles;
		this.styles = styles;
		if (!sameShorts(oldStyles, this.styles)) {
			component.repaint();
		}
	}

	public short[] getStyles() {
		return styles;
	}

	public String[] getStyleNames() {
		String[] ret = new String[4];

		for (int i = 0; i < styles.length; i++) {
			for (int j = 0; j < styleCodes.length; j++) {
				if (styleCodes[j] == styles[i]) {
					ret[i] = styleNames[j];
				}
			}
		}

		return ret;
	}

	public void setPaddings(int[] paddings) {
		int[] oldPaddings = this.paddings;
		this.paddings = paddings;

		if (!sameInts(oldPaddings, this.paddings)) {
			component.repaint();
		}
	}

	public int[] getPaddings() {
		return paddings;
	}

	public void setTextColor(Color c) {
		textColor = c;
		component.repaint();
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
		component.notifyLayoutChanged();
		component.repaint();
	}

	// Drops the cached font and lays the component out again
	private void invalidateFont() {
		font = null;

		component.notifyLayoutChanged();
		component.repaint();
	}

	public void setFontSize(int fontSize) {
		if (this.fontSize == fontSize) {
			return;
		}

		this.fontSize = fontSize;

		invalidateFont();
	}

	public void setFontFamily(String fontFamily) {
		// Compared by reference, so an equal string held in a different object still drops the
		// cached font.
		if (this.fontFamily == fontFamily) {
			return;
		}

		this.fontFamily = fontFamily;

		invalidateFont();
	}

	public void setBold(int bold) {
		if (this.bold == bold) {
			return;
		}

		this.bold = bold;

		invalidateFont();
	}

	public void setItalic(int italic) {
		if (this.italic == italic) {
			return;
		}

		this.italic = italic;

		invalidateFont();
	}

	public void setHorizontalAlign(short horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
		component.repaint();
	}

	public int getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setVerticalAlign(short verticalAlign) {
		this.verticalAlign = verticalAlign;
		component.repaint();
	}

	public int getVerticalAlign() {
		return verticalAlign;
	}

	/**
	 * Adjusts the insets to reflect the text's position.
	 * 
	 * @param insets
	 */
	private void applyTextInsets(Insets insets) {
		if ((text == null) || text.equals("")) {
			return;
		}

		Font f = getFont();

		if (f == null) {
			return;
		}

		// The text is measured with the component's current Graphics; while the component returns
		// none, the insets stay margin plus width.
		Graphics g = component.getGraphics();

		if (g == null) {
			return;
		}

		FontMetrics fm = g.getFontMetrics(f);

		if (fm == null) {
			return;
		}

		int vA = getVerticalAlign();

		int ascent = fm.getAscent();
		int descent = fm.getDescent();
		int[] borders = getWidths();
		int[] margins = getMargins();

		int textHeight = ascent + descent;

		// Example: ascent 12, descent 3, top margin 2 and top width 1 give max(2, 15) + 1 = 16,
		// replacing the 3 getInsets computed. Values 1 and 5 add the height instead, and every
		// unhandled value adds it at the bottom.
		if (vA == 3) {
			insets.top = Math.max(margins[Style.FONT_PLAIN], textHeight) + borders[Style.FONT_PLAIN];
		}
		else if ((vA == 1)
			|| (vA == 5)) {
			insets.top += textHeight;
		}
		else if (vA == 4) {
			insets.bottom =
				Math.max(margins[Style.FONT_ITALIC], textHeight) + borders[Style.FONT_ITALIC];
		}
		else {
			insets.bottom += textHeight;
		}
	}

	/**
	 * Insets takes top, left, bottom, right, so each side starts as margin plus width before the
	 * caption adjusts top or bottom.
	 */
	public Insets getInsets() {
		int[] margins = getMargins();
		int[] widths = getWidths();

		Insets ret =
			new Insets(margins[Style.FONT_PLAIN] + widths[Style.FONT_PLAIN],
				margins[Style.FONT_BOLD_ITALIC] + widths[Style.FONT_BOLD_ITALIC],
				margins[Style.FONT_ITALIC] + widths[Style.FONT_ITALIC], margins[Style.FONT_BOLD]
					+ widths[Style.FONT_BOLD]);

		applyTextInsets(ret);

		return ret;
	}

	/**
	 * With no override set, the component font is returned as is and nothing is cached; otherwise
	 * a font is built through Style.getFont from the component font's style and kept until
	 * invalidateFont.
	 */
	public Font getFont() {
		if (font != null) {
			return font;
		}

		Font compFont = component.getFont();

		if ((fontFamily == null) && (bold == -1) && (italic == -1) && (fontSize == -1)) {
			return compFont;
		}

		int style = compFont.getStyle();

		if (fontFamily == null) {
			// The resolved family, and further down the size, are written back into the fields, so
			// they stay fixed even after invalidateFont.
			fontFamily = compFont.getFamily();
		}

		if (bold != -1) {
			if (bold == 1) {
				// Example: component style Font.ITALIC with bold 1 and italic 0 gives (ITALIC |
				// BOLD) & ~ITALIC, that is Font.BOLD.
				style = (style | Font.BOLD);
			}
			else if (bold == 0) {
				style = (style & (~Font.BOLD));
			}
		}

		if (italic != -1) {
			if (italic == 1) {
				style = (style | Font.ITALIC);
			}
			else if (italic == 0) {
				style = (style & (~Font.ITALIC));
			}
		}

		if (fontSize == -1) {
			fontSize = compFont.getSize();
		}

		font = Style.getFont(fontFamily, style, fontSize);

		return font;
	}

	public void paint(Graphics g) {
		Dimension d = component.getSize();
		int w = d.width;
		int h = d.height;

		String t = "";
		int ascent = 0;
		int descent = 0;
		int tw = 0;

		int x = 10;
		int y = 0;
		int vAlign = 3;
		int hAlign = 2;
		Font f = null;

		int[] margins = getMargins();
		short[] styles = getStyles();
		Color bg = component.getBackground();
		Color[] colors = new Color[] { bg, bg, bg, bg };

		int tHeight = 0;
		t = getText();

		if ((t != null) && !t.trim().equals("")) {
			vAlign = getVerticalAlign();
			hAlign = getHorizontalAlign();
		}

		// Identity test: until setColors installs another array, every side is drawn in the
		// background colour.
		if (getColors() != defaultColors) {
			colors = getColors();
		}

		if (t != null && !t.trim().equals("")) {
			f = getFont();
		}

		if (f != null) {
			FontMetrics fm = g.getFontMetrics(f);

			if (fm != null) {
				ascent = fm.getAscent();
				descent = fm.getDescent();
				tw = fm.stringWidth(t);

				y = ascent;

				// tHeight is how far the top line drops. Example: ascent 12 and descent 3 give (12
				// + 3) / 2 = 7, so the top line runs through the caption, which starts on row 0.
				if (vAlign == 3) {
					tHeight = (ascent + descent) / 2;
				}
				else if (vAlign == 1) {
					tHeight = ascent + descent;
				}
				else if (vAlign == 5) {
					y = ascent + margins[Style.FONT_PLAIN];
				}
				else if (vAlign == 6) {
					// The caption sits on the bottom edge and h shrinks by its full height, so the
					// bottom line and right side end above it; for value 4 below, h shrinks by
					// half and the line crosses the caption.
					y = h - descent;
					h = h - (ascent + descent);
				}
				else if (vAlign == 4) {
					y = h - descent;
					h = h - ((descent + ascent) / 2);
				}
				else if (vAlign == 2) {
					y = h - descent - margins[Style.FONT_ITALIC];
				}

				if (hAlign == 2) {
					// Example: w 200 and text width 50 give x 140; the centred case below gives
					// (200 - 50) / 2 = 75.
					x = w - tw - 10;
				}
				else if (hAlign == 1) {
					x = (w - tw) / 2;
				}
			}
		}

		int[] paddings = getPaddings();

		// Drop shadow
		if ((shadowOffset > 0) && jvm12) {
			// Bottom
			drawBorderSide(g, w - paddings[Style.FONT_BOLD], h,
				paddings[Style.FONT_ITALIC] + shadowOffset, h,
				-shadowOffset, 6);

			// Right
			if (paddings[Style.FONT_BOLD] <= 0) {
				// Shadow calls pass -shadowOffset and style 6, so drawStyledLine draws
				// shadowOffset rows in fillColor, each shifted one pixel right with its lower end
				// one pixel lower.
				drawBorderSide(g, w, tHeight + paddings[Style.FONT_PLAIN]
					+ shadowOffset, w, h - 1 - paddings[Style.FONT_BOLD], -shadowOffset,
					6);
			}
			else {
				drawBorderSide(g, w, tHeight + paddings[Style.FONT_PLAIN]
					+ shadowOffset, w, h - paddings[Style.FONT_BOLD], -shadowOffset,
					6);

				drawBorderSide(g, w - 1, h - paddings[Style.FONT_BOLD], w
					- paddings[Style.FONT_BOLD], h - 1, -shadowOffset, 6);
			}
		}

		// Corners
		if (paddings[Style.FONT_PLAIN] > 0) {
			g.setColor(colors[Style.FONT_PLAIN] == null ? bg : colors[Style.FONT_PLAIN]);
			// Corner pieces run diagonally from one side's end to the next side's start;
			// drawStyledLine recognises the corner from the point order and draws 2 * margin - 1
			// rows.
			drawBorderSide(g, w - paddings[Style.FONT_PLAIN] - 1, tHeight,
				w - 1, tHeight + paddings[Style.FONT_PLAIN], margins[Style.FONT_PLAIN],
				styles[Style.FONT_PLAIN]);
		}

		if (paddings[Style.FONT_BOLD] > 0) {
			g.setColor(colors[Style.FONT_BOLD] == null ? bg : colors[Style.FONT_BOLD]);
			drawBorderSide(g, w - 1, h - 1 - paddings[Style.FONT_BOLD],
				w - 1 - paddings[Style.FONT_BOLD], h - 1, margins[Style.FONT_BOLD],
				styles[Style.FONT_BOLD]);
		}

		if (paddings[Style.FONT_ITALIC] > 0) {
			g.setColor(colors[Style.FONT_ITALIC] == null ? bg : colors[Style.FONT_ITALIC]);
			drawBorderSide(g, paddings[Style.FONT_ITALIC], h - 1, 0, h - 1
				- paddings[Style.FONT_ITALIC], margins[Style.FONT_BOLD],
				styles[Style.FONT_ITALIC]);
		}

		if (paddings[Style.FONT_BOLD_ITALIC] > 0) {
			g.setColor(colors[Style.FONT_BOLD_ITALIC] == null ? bg : colors[Style.FONT_BOLD_ITALIC]);
			drawBorderSide(g, 0, tHeight + paddings[Style.FONT_BOLD_ITALIC],
				paddings[Style.FONT_BOLD_ITALIC], tHeight,
				margins[Style.FONT_BOLD_ITALIC], styles[Style.FONT_BOLD_ITALIC]);
		}

		// Draw sides one by one
		// Top
		g.setColor(colors[Style.FONT_PLAIN] == null ? bg : colors[Style.FONT_PLAIN]);

		// Sides go clockwise: top left to right, right downward, bottom right to left, left
		// upward. The line routines pick their branch, and so the inward step and shading, from
		// that direction.
		drawBorderSide(g, paddings[Style.FONT_BOLD_ITALIC], tHeight, w - paddings[Style.FONT_PLAIN] - 1,
			tHeight, margins[Style.FONT_PLAIN], styles[Style.FONT_PLAIN]);

		// Right
		g.setColor(colors[Style.FONT_BOLD] == null ? bg : colors[Style.FONT_BOLD]);

		drawBorderSide(g, w - 1, tHeight + paddings[Style.FONT_PLAIN], w - 1, h
			- paddings[Style.FONT_BOLD] - 1, margins[Style.FONT_BOLD], styles[Style.FONT_BOLD]);

		// Bottom
		g.setColor(colors[Style.FONT_ITALIC] == null ? bg : colors[Style.FONT_ITALIC]);

		drawBorderSide(g, w - paddings[Style.FONT_BOLD] - 1, h - 1, paddings[Style.FONT_ITALIC], h - 1,
			margins[Style.FONT_ITALIC], styles[Style.FONT_ITALIC]);

		// Left
		g.setColor(colors[Style.FONT_BOLD_ITALIC] == null ? bg : colors[Style.FONT_BOLD_ITALIC]);

		// A groove left side starts one pixel higher
		if ((styles[Style.FONT_BOLD_ITALIC] != 1) && (styles[Style.FONT_BOLD_ITALIC] == 2)) {
			drawBorderSide(g, 0, h - paddings[Style.FONT_ITALIC] - 2, 0, tHeight + paddings[Style.FONT_BOLD_ITALIC], margins[Style.FONT_BOLD_ITALIC], styles[Style.FONT_BOLD_ITALIC]);
		}
		else {
			drawBorderSide(g, 0, h - paddings[Style.FONT_ITALIC] - 1, 0, tHeight + paddings[Style.FONT_BOLD_ITALIC], margins[Style.FONT_BOLD_ITALIC], styles[Style.FONT_BOLD_ITALIC]);
		}

		// Draw text
		if (f != null) {
			// Drawn after the sides, so for values 3 and 4, where a line runs through the caption,
			// this rectangle 3 pixels wider on each side erases it under the text.
			if ((vAlign == 3)
				|| (vAlign == 4)) {
				g.setColor(component.getBackground());
				g.fillRect(x - 3, y - ascent, tw + 6, ascent + descent);
			}

			if (textColor != null) {
				g.setColor(textColor);
			}
			else {
				g.setColor(component.getForeground());
			}
			
			boolean oldAA = false;
			
			if (graphicsHelper.supportsNativeDrawing()) {
				oldAA = component.isLargeText();
			}

			if (oldAA) {
				graphicsHelper.paintHighlight(g, true);
			}
			
			g.setFont(f);
			g.drawString(t, x, y);
			
			if (oldAA) {
				graphicsHelper.paintHighlight(g, false);
			}
		}
	}

	/**
	 * The same array or two nulls count as equal, one null as different; elements are compared
	 * with ==, while sameInts and sameShorts compare by value.
	 */
	private boolean sameObjects(Object[] o1, Object[] o2) {
		if (o1 == o2) {
			return true;
		}

		if ((o1 == null) || (o2 == null)) {
			return false;
		}

		if (o1.length != o2.length) {
			return false;
		}

		for (int i = 0; i < o1.length; i++) {
			if (o1[i] != o2[i]) {
				return false;
			}
		}

		return true;
	}

	private boolean sameInts(int[] i1, int[] i2) {
		if (i1 == i2) {
			return true;
		}

		if ((i1 == null) || (i2 == null)) {
			return false;
		}

		if (i1.length != i2.length) {
			return false;
		}

		for (int i = 0; i < i1.length; i++) {
			if (i1[i] != i2[i]) {
				return false;
			}
		}

		return true;
	}

	private boolean sameShorts(short[] s1, short[] s2) {
		if (s1 == s2) {
			return true;
		}

		if ((s1 == null) || (s2 == null)) {
			return false;
		}

		if (s1.length != s2.length) {
			return false;
		}

		for (int i = 0; i < s1.length; i++) {
			if (s1[i] != s2[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Draws the side of the frame.
	 * 
	 * @param g
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void drawBorderSide(Graphics g, int x1, int y1, int x2, int y2, int margin,
		int style) {
		// Margin 0 or style 1 draws nothing. A positive margin steps each further row inward, a
		// negative one outward, as the shadow uses.
		if ((margin == 0) || (style == 1)) {
			return;
		}

		// Dashed and dotted styles
		if ((style == 7)
			|| (style == 8)) {
			drawDottedLine(g, x1, y1, x2, y2, margin, style);
		}
		else {
			drawStyledLine(g, x1, y1, x2, y2, margin, style);
		}
	}

	protected void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int margin,
		int style) {
		if ((margin == 0) || (style == 1)) {
			return;
		}

		Color defColor = g.getColor();

		float lightScale = 60;
		float darkScale = 80;
		float scaleBias = 40;

		int dx1 = 1;
		int dy1 = 1;
		int dx2 = 1;
		int dy2 = 1;
		float scaleUp = 1.0f;
		// Top and left sides are shaded differently from bottom and right ones
		boolean lineColor = true;

		if (margin < 0) {
			dx1 = -1;
			dy1 = -1;
			dx2 = -1;
			dy2 = -1;
		}

		// Top border
		if ((y1 == y2) && (x1 < x2)) {
			dx2 = -1;
		}
		// Top right corner
		else if ((y1 < y2) && (x1 < x2)) {
			dy1 = 0;
			dy2 = 1;

			dx1 = -1;
			dx2 = 0;

			// Diagonals move each end along one axis per row, so corners get 2 * margin - 1 rows:
			// margin 3 gives 5.
			margin = (margin * 2) - 1;
		}
		// Left border
		else if ((x1 == x2) && (y1 > y2)) {
			dy1 = -1;
		}
		// Top left corner
		else if ((x1 < x2) && (y1 > y2)) {
			dy1 = 1;
			dy2 = 0;

			dx1 = 0;
			dx2 = 1;

			margin = (margin * 2) - 1;
		}
		// Bottom border
		else if ((y1 == y2) && (x1 > x2)) {
			lineColor = false;

			if (margin < 0) {
				dx1 = 1;
				dy2 = 1;
				dy1 = 1;

				dx2 = 0;
			}
			else {
				dy1 = -1;
				dy2 = -1;
				dx1 = -1;
			}
		}
		// Bottom left corner
		else if ((y1 > y2) && (x1 > x2)) {
			lineColor = false;

			dy1 = 0;
			dy2 = -1;

			dx1 = 1;
			dx2 = 0;

			margin = (margin * 2) - 1;
		}
		// Right border
		else if ((x1 == x2) && (y1 < y2)) {
			lineColor = false;

			if (margin < 0) {
				dx2 = 1;
				dx1 = 1;
				dy1 = 0;
				dy2 = 1;
			}
			else {
				dy2 = -1;
				dx2 = -1;
				dx1 = -1;
			}
		}
		// Bottom right corner
		else {
			// Also reached by a zero-length line and by the down-left diagonal of a bottom-right
			// corner piece.
			lineColor = false;

			if (margin < 0) {
				dy1 = 1;
				dy2 = 1;

				dx1 = 1;
				dx2 = 1;
			}
			else {
				dy1 = -1;
				dy2 = 0;

				dx1 = 0;
				dx2 = -1;

				margin = (margin * 2) - 1;
			}
		}

		float scaleMargin = 1;
		Object orig = null;

		// Style 6 paints the drop shadow
		if (style == 6) {
			// Remember the old effect and set it back when we're done
			orig = graphicsHelper.saveState(g);
		}

		// Reset margin so we draw the correct number of lines
		if (margin < 0) {
			margin = margin * -1;
		}

		// Start of space row
		int onStart = 0;
		// End of space row
		int onEnd = 0;

		// Leave a gap in the middle third of a double border
		if (style == 9) {
			// Example: margin 6 gives onStart 2 and onEnd 4, so rows 2 and 3 take the background
			// colour; margins of 1 or 2 draw solid.
			if (margin > 2) {
				onStart = (int) Math.round(margin / 3.0);
				onEnd = margin - onStart;
			}
		}

		try {
			for (int i = 0; i < margin; i++) {
				if (margin > 1) {
					// scaleMargin runs 0 to 1 across the rows and scaleUp 1 to 0; for margin 3
					// they are 0, 0.5, 1 and 1, 0.5, 0. A single row keeps scaleMargin 1 and
					// forces scaleUp to 1.
					scaleMargin = (float) i / (margin - 1);
				}

				scaleUp = 1 - scaleMargin;

				if (margin == 1) {
					scaleUp = 1;
				}

				if (lineColor) {
					if (style == 3) {
						// For top and left with three rows, style 3 passes offsets 0, 30, 60 and
						// style 4 passes -120, -80, -40; style 5 gives +60 on the first row and
						// -60 on the last, style 2 +60 on the last and -60 elsewhere.
						g.setColor(ClientComponent.adjustColor(defColor,
							(int) (lightScale * scaleMargin), (int) (lightScale * scaleMargin),
							(int) (lightScale * scaleMargin)));
					}
					else if (style == 4) {
						g.setColor(ClientComponent.adjustColor(defColor,
							(int) (-scaleBias - (darkScale * scaleUp)),
							(int) (-scaleBias - (darkScale * scaleUp)),
							(int) (-scaleBias - (darkScale * scaleUp))));
					}
					else if (style == 5) {
						if (i == margin - 1) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) -lightScale,
								(int) -lightScale, (int) -lightScale));
						}
						else if (i == 0) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) lightScale,
								(int) lightScale, (int) lightScale));
						}
						else {
							g.setColor(defColor);
						}
					}
					else if (style == 2) {
						if (i == margin - 1) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) lightScale,
								(int) lightScale, (int) lightScale));
						}
						else {
							g.setColor(ClientComponent.adjustColor(defColor, (int) -lightScale,
								(int) -lightScale, (int) -lightScale));
						}
					}
				}
				else {
					// For bottom and right the offsets mirror: style 3 passes -120, -80, -40,
					// style 4 60, 30, 0, style 5 -60 first and +60 last, style 2 +60 first and -60
					// elsewhere.
					if (style == 3) {
						g.setColor(ClientComponent.adjustColor(defColor,
							(int) (-scaleBias - (darkScale * scaleUp)),
							(int) (-scaleBias - (darkScale * scaleUp)),
							(int) (-scaleBias - (darkScale * scaleUp))));
					}
					else if (style == 4) {
						g.setColor(ClientComponent.adjustColor(defColor,
							(int) (lightScale * scaleUp), (int) (lightScale * scaleUp),
							(int) (lightScale * scaleUp)));
					}
					else if (style == 5) {
						if (i == margin - 1) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) lightScale,
								(int) lightScale, (int) lightScale));
						}
						else if (i == 0) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) -lightScale,
								(int) -lightScale, (int) -lightScale));
						}
						else {
							g.setColor(defColor);
						}
					}
					else if (style == 2) {
						if (i == 0) {
							g.setColor(ClientComponent.adjustColor(defColor, (int) lightScale,
								(int) lightScale, (int) lightScale));
						}
						else {
							g.setColor(ClientComponent.adjustColor(defColor, (int) -lightScale,
								(int) -lightScale, (int) -lightScale));
						}
					}
					else if (style == 6) {
						// scaleUp, falling from 1 on the first shadow row to 0 on the last, goes
						// to the helper each row; top and left sides never reach this branch.
						g.setColor(fillColor);
						graphicsHelper.applyScale(g, scaleUp);
					}
				}

				// Leave a gap in the middle third of a double border
				if ((style == 9) && (margin > 2)) {
					// Rows inside the gap are painted in the background color
					if ((i >= onStart) && (i < onEnd)) {
						Color ellipse = g.getColor();
						g.setColor(component.getBackground());
						drawLine(g, x1, y1, x2, y2);
						g.setColor(ellipse);
					}
					else {
						drawLine(g, x1, y1, x2, y2);
					}
				}
				else {
					drawLine(g, x1, y1, x2, y2);
				}

				x1 = x1 + dx1;
				x2 = x2 + dx2;

				y1 = y1 + dy1;
				y2 = y2 + dy2;
			}
		}
		finally {
			if (style == 6) {
				// Remove the old effect
				graphicsHelper.restoreState(g, orig);
			}
		}
	}

	protected void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2, int margin,
		int style) {
		// Dash and gap lengths
		int dashLength = margin;
		// gapLength is the distance from one dash start to the next, not the blank between: dotted
		// margin 2 gives 2-pixel dots every 4 pixels, dashed gives 6 every 12.
		int gapLength = margin * 2;

		// Dashed borders use dashes three times as long as dots
		if (style == 7) {
			dashLength = dashLength * 3;
			gapLength = gapLength * 3;
		}

		// Measure the length of the line
		double fullLength = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));

		// Horizontal and vertical lines include their end pixel
		if ((y1 == y2) || (x1 == x2)) {
			// Endpoints are inclusive, so (0,0)-(99,0) measures 100.
			fullLength = fullLength + 1;
		}

		// Solid space left at the ends of the line
		int totalGapLength = 0;
		int endOffset = 0;
		// Example: 100-pixel top side, dotted, margin 2: 25 whole periods and no remainder, so 2
		// is added and split into totalGapLength 1 and endOffset 1; the solid ends then cover x 0
		// to 2 and 97 to 99 and dashes start at x 5.
		int lineLength = (int) (fullLength / gapLength);

		if (lineLength > 1) {
			// Length of line beyond whole multiples of gapLength
			totalGapLength = (int) (fullLength - lineLength * gapLength);

			if ((int) (fullLength % gapLength) >= dashLength) {
				// Line is past last dash, clip last dash
				if ((totalGapLength % gapLength) >= dashLength) {
					totalGapLength = totalGapLength - dashLength;
				}
			}
			// The last length is too short, add a dash
			else {
				if ((totalGapLength % gapLength) <= dashLength) {
					totalGapLength = totalGapLength + dashLength;
				}
			}

			endOffset = Math.round((float) totalGapLength / 2.0f);
			totalGapLength = totalGapLength / 2;
		}

		// Points to start dashes from
		int dashX1 = x1;
		int dashX2 = x2;
		int dashY1 = y1;
		int dashY2 = y2;

		int dx1 = 1;
		int dy1 = 1;
		int dx2 = 1;
		int dy2 = 1;

		if (margin < 0) {
			dx1 = -1;
			dy1 = -1;
			dx2 = -1;
			dy2 = -1;
		}

		// Calculate the line deltas
		int dl1x = 0;
		int dl2x = 0;
		int dl1y = 0;
		int dl2y = 0;

		// Start points of the dash rows
		int dd1x = dashX1;
		int dd2x = dashX2;
		int dd1y = dashY1;
		int dd2y = dashY2;

		// Step between the dash rows
		int dashStepX = 0;
		int dashStepY = 0;

		if (y1 == y2) {
			if (x1 < x2) {
				dx2 = -1;

				dashX1 = dashX1 + (1 * (dashLength - 1 + totalGapLength));
				dashX2 = dashX2 - (1 * (dashLength - 1 + endOffset));

				// For a top side every row, solid ends and dashes alike, is one pixel lower; the
				// branches below step the rows up, right or left instead.
				dl1y = 1;
				dl2y = 1;

				dd1x = dashX1 + dashLength + 1;
				dd2x = dashX2;

				dashStepY = 1;
			}
			else {
				dy2 = -1;
				dy1 = -1;

				dx1 = -1;

				dashX1 = dashX1 - (1 * (dashLength - 1 + totalGapLength));
				dashX2 = dashX2 + (1 * (dashLength - 1 + endOffset));

				dl1y = -1;
				dl2y = -1;

				dd1x = dashX1 - dashLength - 1;
				dd2x = dashX2;

				dashStepY = -1;
			}
		}
		else if (x1 == x2) {
			if (y1 > y2) {
				dy1 = -1;

				dashY1 = dashY1 - (1 * (dashLength - 1 + totalGapLength));
				dashY2 = dashY2 + (1 * (dashLength - 1 + endOffset));

				dl1x = 1;
				dl2x = 1;

				dd1y = dashY1 - dashLength - 1;
				dd2y = dashY2;

				dashStepX = 1;
			}
			else {
				dy2 = -1;
				dx2 = -1;
				dx1 = -1;

				dashY1 = dashY1 + (1 * (dashLength - 1 + totalGapLength));
				dashY2 = dashY2 - (1 * (dashLength - 1 + endOffset));

				dl1x = -1;
				dl2x = -1;

				dd1y = dashY1 + dashLength + 1;
				dd2y = dashY2;

				dashStepX = -1;
			}
		}

		// Draw the solid ends of the line first
		for (int i = 0; i < margin; i++) {
			drawLine(g, x1, y1, dashX1, dashY1);
			drawLine(g, dashX2, dashY2, x2, y2);

			x1 = x1 + dx1;
			x2 = x2 + dx2;
			y1 = y1 + dy1;
			y2 = y2 + dy2;
			dashX1 = dashX1 + dl1x;
			dashY1 = dashY1 + dl1y;
			dashX2 = dashX2 + dl2x;
			dashY2 = dashY2 + dl2y;
		}

		// drawLine includes both endpoints, so a span of dashLength - 1 paints dashLength pixels.
		dashLength--;

		// Draw the dash interval next
		for (int i = 0; i < margin; i++) {
			drawDashes(g, dd1x, dd1y, dd2x, dd2y, dashLength, gapLength);

			dd1x = dd1x + dashStepX;
			dd2x = dd2x + dashStepX;
			dd1y = dd1y + dashStepY;
			dd2y = dd2y + dashStepY;
		}
	}

	/**
	 * Places dashes along the segment from (x1,y1) toward (x2,y2), one every gapLength, each
	 * spanning dashLength along the direction, with positions truncated to int; a segment no
	 * longer than dashLength draws nothing.
	 */
	public void drawDashes(Graphics g, int x1, int y1, int x2, int y2,
		double dashLength, double gapLength) {
		double fullLength = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));

		// xInc and yInc are the direction scaled to gapLength: a horizontal 92-pixel run with gap
		// 4 gives xInc 4 and yInc 0.
		double xInc = (x2 - x1) / (fullLength / gapLength);
		double yInc = (y2 - y1) / (fullLength / gapLength);

		double dashXInc = (x2 - x1) / (fullLength / dashLength);
		double dashYInc = (y2 - y1) / (fullLength / dashLength);

		int counter = 0;
		for (double i = 0; i < (fullLength - dashLength); i = i + gapLength) {
			drawLine(g, (int) (x1 + counter * xInc), (int) (y1 + counter * yInc),
				(int) (x1 + counter * xInc + dashXInc),
				(int) (y1 + counter * yInc + dashYInc));

			counter++;
		}
	}

	/**
	 * When either coordinate decreases, both endpoints are swapped as a pair, so the same segment
	 * is drawn, only from its other end.
	 */
	protected void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		int left = x1;
		int right = x2;
		int top = y1;
		int bottom = y2;

		if ((x1 > x2) || (y1 > y2)) {
			left = x2;
			right = x1;
			top = y2;
			bottom = y1;
		}

		g.drawLine(left, top, right, bottom);
	}
}

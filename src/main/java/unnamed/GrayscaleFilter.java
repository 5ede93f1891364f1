package unnamed;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Filter that maps the pixels to a light grayscale
 */
public class GrayscaleFilter extends RGBImageFilter {

	public GrayscaleFilter() {
		// the filter may also be applied to indexed color models
		canFilterIndexColorModel = true;
	}

	/**
	 * if color is null, returns white.
	 */
	public static Color toGrayscale(Color color) {
		if (color == null) {
			return Color.white;
		}
		GrayscaleFilter filter = new GrayscaleFilter();
		// filterRGB ignores x and y, so 0,0 is enough. Color(int) yields an opaque color.
		return new Color(filter.filterRGB(0, 0, color.getRGB()));
	}

	/**
	 * convert RGB to grayscale
	 */
	public int filterRGB(int x, int y, int rgb) {
		//NTSC luma
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int gray = (int) (0.30 * red + 0.59 * green + 0.11 * blue);
		// Compresses luma into a light band: black gives 102 and full luma 255 gives 102 + 102 =
		// 204.
		gray = (int) (102 + gray / 2.5);
		if (gray < 0) {
			gray = 0;
		}
		if (gray > 255) {
			gray = 255;
		}
		// Alpha is kept, and red, green and blue all get the same gray.
		return (rgb & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
	}
}

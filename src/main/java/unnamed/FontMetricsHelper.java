/*
 * Supplies one shared text-drawing helper, chosen by PlatformInfo.isJvm12Plus(): a
 * TextMetricsRenderer when it is true, otherwise this base class. In the base class the graphics
 * hooks do nothing, and ascent and descent are fixed fractions of the scaled font height.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class FontMetricsHelper
{


	private static FontMetricsHelper instance;

	public static FontMetricsHelper getInstance()
	{
		// The first call fixes the instance, and later calls return it without checking the
		// platform again.
		if(instance!=null)
			return instance;

		if(PlatformInfo.isJvm12Plus())
		{
			instance = new TextMetricsRenderer();
		}
		else
		{
			instance  = new FontMetricsHelper();
		}
		return instance;
	}

	FontMetricsHelper()
	{
	}

	public void paintHighlight(Graphics g,boolean val){}
	public boolean isPainting(Graphics g){return false;}
	public Object saveState(Graphics g){return null;}
	public void applyScale(Graphics g,float i){}
	public void restoreState(Graphics g,Object savedTransform){}
	public boolean supportsNativeDrawing(){return false;}
	public int getAscentScaled(float uiScale,Font font,FontMetrics metrics)
	{
		// Example: height 20 at uiScale 1.5 gives round(20*1.5*0.6164) = round(18.49) = 18, while
		// the descent below gives round(13.73) = 14.
		return Math.round(metrics.getHeight()*uiScale*(0.6164f));
	}
	public int getDescentScaled(float uiScale,Font font,FontMetrics metrics)
	{
		return Math.round(metrics.getHeight()*uiScale*(0.4577f));
	}

}

/*
 * A scroll bar whose steps follow the owning pane's viewport size: a block step is one whole
 * viewport extent and a unit step is a tenth of it. It falls back to the superclass values when
 * the pane has no viewport.
 */
package unnamed;

import com.obnonor.client.ClientContext;

class ProportionalLayout extends ScrollBar
{	
	private final ScrollPane owner ;
	
	public ProportionalLayout(ScrollPane owner, ClientContext c,	int orient)
	{
		super(c, orient);
		this.owner = owner ;
	}

	public int getBlockIncrement()
	{
		ScrollPanel view = owner.getViewport() ;
		if (view == null)
			return super.getBlockIncrement() ;
		if (getOrientation() == 2)
		{
			
			return view.getViewportSize().height  ;
		}
		else
		{
			return view.getViewportSize().width  ;
		}			
	}

	public int getUnitIncrement()
	{
		ScrollPanel view = owner.getViewport() ;
		if (view == null)
			return super.getUnitIncrement() ;
		if (getOrientation() == 2)
		{
			// Integer division, so a 250-pixel viewport gives a step of 25.
			return view.getViewportSize().height / 10 ;
		}
		else
		{
			return view.getViewportSize().width / 10 ;
		}
	}
}

/*
 * Declares accessibility setters an implementer exposes: name, description, bounds, enabled state,
 * named properties and values, and a clear operation.
 */
package unnamed;

public interface AccessibleSupport
{
	public void setAccessibleName(String str);
	public void setAccessibleDescription(String str);
	public void setAccessibleBounds(Object bObj, Object pObj);
	public void setAccessibleProperty(String prop, Object obj);
	public void clearAccessible();
	public void setAccessibleEnabled(boolean b);
	public void setAccessibleValue(Object propName, Object obj);
	
}

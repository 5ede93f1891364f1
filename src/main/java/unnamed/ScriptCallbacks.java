/*
 * Callbacks that receive named events with parameter strings, one form also carrying a rectangle.
 */
package unnamed;

public interface ScriptCallbacks
{		
	void onRegionEvent(String eventName, String parameters, int x, int y, int w, int h) ;
	void onEvent(String name, String parameters) ;
}

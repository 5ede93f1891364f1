/*
 * Callback interface that receives a single string message through onMessage.
 */
package unnamed;

public interface MessageListener2
{
	void onMessage(String msg);
}

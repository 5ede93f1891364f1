package unnamed;

/**
 * Something that is notified when controls run into information that needs to be filled in
 * for their operation.
 */
public interface ControlCallback {
	/**
	 * Notification that a text field has received some sort of text event.
	 * @param label the label that received the event
	 * @param type the event that occurred
	 */
	public void onTextEvent( RichLabel label, int type );
	/**
	 * Accept a list of property changes.
	 * @param props the changed properties
	 */
	public void onPropertyChanges( String[] props );
	/**
	 * Issue a command.
	 * @param id the identifying string for the command.
	 */
	public void onCommand( String id );
	/**
	 * Retrieve an image resource.
	 * @param name the image id of the needed resource
	 */
	public ImageResource fetchImage( String name );
}

/*
 * Holds a style, a command table and an attribute table for one node. The HtmlNode constructor
 * copies the node's attributes into commands, clones its context style, and records its command
 * and tooltip. clone and each getter return clones, so callers cannot add to or remove from the
 * held tables through them.
 */
package unnamed;

import java.util.Hashtable;

public class CommandInfo {
  HtmlStyle properties = null;
  Hashtable commands = null;
  Hashtable attributes = null;
  
  public CommandInfo() {
    properties = null;
    commands = null;
    attributes = null;
  }
  
  public CommandInfo( HtmlNode node ) {
    commands = (Hashtable) ( node.attributes.clone() );
    properties = (HtmlStyle) ( node.getContext().clone() );
    attributes = new Hashtable();
    // Hashtable rejects null values, so each entry is added only when the node supplies one.
    String onCommand = node.getCommand();
    if (onCommand != null)
      attributes.put( "onCommand", onCommand );    
    String tooltip = node.getTooltip();
    if (tooltip != null)
      attributes.put( "tooltip", tooltip );
  }

  public CommandInfo( HtmlStyle props, Hashtable comms, 
                                        Hashtable flags ) {
    properties = props;
    commands = comms;
    attributes = flags;
  }
  
  /**
   * Needs all three fields set; after clear() or the no-argument constructor this throws
   * NullPointerException.
   */
  public Object clone() {
    CommandInfo newOne = new CommandInfo();
    newOne.commands = (Hashtable) commands.clone();
    newOne.properties = (HtmlStyle) properties.clone();
    newOne.attributes = (Hashtable) attributes.clone();
    return newOne;
  }
  
  public void clear() {
    properties = null;
    if (commands != null) {
      commands.clear();
      commands = null;
    }
    if (attributes != null) {
      attributes.clear();
      attributes = null;
    }
  }
  
  public HtmlStyle getProperties() {
    return (HtmlStyle) properties.clone();
  }
  
  public Hashtable getCommands() {
    return (Hashtable) commands.clone();
  }
  
  public Hashtable getAttributes() {
    return (Hashtable) attributes.clone();
  }
}

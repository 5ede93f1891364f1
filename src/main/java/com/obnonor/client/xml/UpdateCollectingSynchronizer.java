package com.obnonor.client.xml;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * DatasetSynchronizer that collects all changes to the given dataset
 * and generates an updates command when asked.
 * <p>
 *
 */
public class UpdateCollectingSynchronizer extends ThreadBasedSynchronizer {

	//this class overrides the base in the sense that it doesn't send
	//any changes, it just collects them, so it overrides onChange to
	//report an exception
	private Hashtable changes = new Hashtable(); //maps to the change strings
	private Vector order = new Vector(); //list of change keys
	private int nextIndex = 0;
	
	/**
	 * Creates a new <code>UpdateCollectingSynchronizer</code> instance.
	 *
	 * @param name the name of the dataset
	 */
	public UpdateCollectingSynchronizer(String name) {
		// reset() runs here as well as after each getAsUpdatesString(), so a new instance starts
		// with no collected changes.
		super(name);
		reset();
	}
	
	/**
	 * This synchronizer only collects changes and never sends them. A call here is reported by
	 * creating and catching an exception so the stack trace shows the caller, but nothing
	 * propagates.
	 */
	protected void onChange(String msg) {
		try {
			throw new Exception("Got an onchange should not have");
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Gets the changes as an update command.
	 *
	 * @return the changes as an update command
	 */
	public String getAsUpdatesString() {
		// Holding CHANGE_LOCK while building and then resetting means no change recorded by
		// another thread can land between the read and the clear and be lost.
		synchronized(CHANGE_LOCK) {
			// Returns null rather than an empty string when nothing was collected, so callers must
			// test for null.
			if(changes.size() == 0) return null;
			StringBuffer cmds = new StringBuffer();
			final int size = order.size();
			for(int i = 0; i < size; ++i) {
				// Keys in order can point to entries already dropped from changes; those are
				// skipped below.
				Object key = order.elementAt(i);
				String change = (String) changes.get(key);
				if(change != null) cmds.append(change);
			}
			// Clears the collected changes after they are read, so each change is returned once. A
			// second call with no new changes returns null.
			reset();
			return cmds.toString();
		}
	}
	
	/**
	 * Clears out the changes. 
	 *
	 */
	public void reset() {
		changes.clear();
		order.removeAllElements();
	}

	/**
	 * Receives information that a child has been added.
	 *
	 * @param event the child added event
	 */
	public void onChildAdded(StructureChangeEvent event) {
		//see if we should be firing structure change
		//events at all...
		if(!isSynchronizationEnabled()) return;
		synchronized(CHANGE_LOCK) {
			String updatesCmd = null;
			Element sourceElem = event.getSourceElement();
			String parentId = sourceElem.getAttribute("id");
			// if the change is Text type
			if(event.getType() == 1) {
				// Text child: the inserted content is wrapped by cdataTemplate. An element child
				// (below) is sent as its own XML instead.
				updatesCmd = getInsertFormat().format(new String[]{
							sourceElem.getAttribute("id"),
							String.valueOf(event.getIndex()),
							cdataTemplate.format(new String[]{
									    (String) event.getChange()})});
			} 
			// otherwise the change is Element type
			else {
				updatesCmd = getInsertFormat().format(new String[]{
							sourceElem.getAttribute("id"),
							String.valueOf(event.getIndex()),
							((Element) event.getChange()).toXml(false)});
			}
			// Structural changes get a fresh Integer key each time, so they never replace each
			// other and are replayed in arrival order.
			addEntry(nextKey(parentId), updatesCmd);
		}
	}
	
	/**
	 * Receives information that a child has been removed.
	 *
	 * @param event the child removed event
	 */
	public void onChildRemoved(StructureChangeEvent event) {
		//see if we should be firing structure change
		//events at all...
		if(!isSynchronizationEnabled()) return;
		synchronized(CHANGE_LOCK) {
			String updatesCmd = null;
			Element sourceElem = event.getSourceElement();
			String parentId = sourceElem.getAttribute("id");
			Object key = null;
			// if the change is Text type
			if(event.getType() == 1) {
				// The text removal command sends the event index plus one (event index 0 is sent
				// as 1), while inserts send the index unchanged.
				updatesCmd = getRemoveFormat().format(new String[]{
						 			sourceElem.getAttribute("id"),
						 			String.valueOf(event.getIndex() + 1)});
			} 
			// otherwise the change is Element type
			else {
				Element elem = (Element) event.getChange();
				// Element removals are addressed by the removed element's own id, not by the
				// parent and index.
				updatesCmd = getRemoveElementFormat().format(
						new String[]{elem.getAttribute("id")});
			}
			// Uses the same Integer key sequence as inserts, so removals keep their place relative
			// to inserts.
			addEntry(nextKey(parentId), updatesCmd);
		}
	}

	/**
	 * Receives information that an attribute has been set.
	 *
	 * @param event the set attribute event
	 */
	public void onAttributeSet(AttributeChangeEvent event) {
		//see if we should be firing structure change
		//events at all...
		if(!isSynchronizationEnabled()) return;
		
		//if the old and new value are the same, then ignore
		if(event.getOldValue() == event.getNewValue()) return;

		synchronized(CHANGE_LOCK) {
			String id = event.getSourceElement().getAttribute("id");
			String name = event.getName();
			//clear out any previous sets or removes of this attribute
			clearAttributeEntries(id, name);

			String cmd = getSetAttributeFormat().format(new String[] {
						id, name, XmlUtils.encode(event.getNewValue())});
			// The key is a String of the form "id:name:s", so it can never collide with the
			// Integer keys of structural changes.
			addEntry(attributeKey(id, name, false), cmd);
		}
	}

	/**
	 * Receives information that an attribute has been removed.
	 *
	 * @param event the remove attribute event
	 */
	public void onAttributeRemoved(AttributeChangeEvent event) {
		//see if we should be firing structure change
		//events at all...
		if(!isSynchronizationEnabled()) return;
		
		synchronized(CHANGE_LOCK) {
			Element sourceElem = event.getSourceElement();
			String parentId = sourceElem.getAttribute("id");
			String cmd = getRemoveAttributeFormat().format(new String[]{
								sourceElem.getAttribute("id"),
								event.getName()});
			// Uses the "id:name:r" key, so a later set of the same attribute replaces this entry
			// through clearAttributeEntries().
			addEntry(attributeKey(parentId, event.getName(), true), cmd);
		}
	}

	//clears out the sets and removes for the given attribute name for the
	//given element id in the list
	private void clearAttributeEntries(String id, String name) {
		Object key = attributeKey(id, name, false);
		changes.remove(key);
		// removeElement drops only the first matching key in order.
		order.removeElement(key);
		key = attributeKey(id, name, true);
		changes.remove(key);
		order.removeElement(key);		
	}
	
	/**
	 * Example: id "e1", name "color" gives "e1:color:s" for a set and "e1:color:r" for a remove.
	 */
	private Object attributeKey(String id, String name, boolean isRemove) {
		//sets and removes of the same attribute share the same key prefix
		return new StringBuffer().append(id).append(":").append(
							name).append(isRemove ? ":r" : ":s").toString();
	}
	
	/**
	 * nextIndex is not cleared by reset(), so keys keep increasing and stay unique across batches.
	 */
	private synchronized Object nextKey(String id) {
		return new Integer(nextIndex++);
	}
	
	private void addEntry(Object key, String cmd) {
		// changes and order must be updated together; getAsUpdatesString() walks order to read
		// changes.
		changes.put(key, cmd);
		order.addElement(key);
	}
}

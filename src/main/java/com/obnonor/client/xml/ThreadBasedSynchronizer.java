package com.obnonor.client.xml;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.NotificationObserver;
import unnamed.XUpdateSynchronizer;

/**
 * This class synchronizes with an XML DOM via
 * change notification.
 */
public class ThreadBasedSynchronizer extends XUpdateSynchronizer implements NotificationObserver {

	/**
	 * Vector of changes to be written back to the server.
	 */
	private Vector _changes = new Vector();

	/**
	 * Name of the document to be synchronized.
	 */
	private String _documentName;

	/**
	 * Lock to control concurrent access to change list.
	 */
	protected final Object CHANGE_LOCK = new Object();

	/**
	 * Hashtable mapping Threads to Vectors of synchronization
	 * states. A thread can be put into a particular
	 * synchronization state by calling the
	 * pushSynchronizationState() method. Once this has been
	 * done, the Thread belongs to the given synchronization
	 * state until the popSynchronizationState() method is
	 * called. Note that this mechanism allows synchronizers
	 * which are different objects to maintain their own
	 * synchronization state, but synchronized with other
	 * synchronizers in a stack fashion.
	 */
	private static Hashtable s_threadsToStacks = new Hashtable();

	/**
	 * Public constructor.
	 *
	 * @param documentName The name of the document that
	 * the synchronizer will manage.
	 */
	public ThreadBasedSynchronizer(String documentName) {
		_documentName = documentName;
	}

	/**
	 * Return the document name associated with this synchronizer.
	 */
	public String getDocumentName() {
		return _documentName;
	}

	/**
	 * Put the current thread into the specified sync state. The
	 * state will stay in place until popSynchronizationState()
	 * is called on the thread.
	 * The effect of this method is to determine whether or not
	 * this Synchronizer - and potentially other Synchronizers
	 * working with the same mechanism - will temporarily de-activate
	 * synchronization or not. This is done as a stack, where for
	 * any thread, the first state set becomes the default state,
	 * and each setting after that stacks off of that one.
	 * @param syncState the synchronization state.
	 */
	public static void pushSynchronizationState(boolean syncState) {
		// There is one stack per thread, keyed by the Thread object. The lock guards the shared
		// map, while each Vector is touched only by its own thread.
		synchronized (s_threadsToStacks) {
			Vector synchStates = (Vector) s_threadsToStacks.get(Thread.currentThread());
			if (synchStates == null) {
				synchStates = new Vector();
				s_threadsToStacks.put(Thread.currentThread(), synchStates);
			}

			synchStates.addElement(new Boolean(syncState));
		}
	}

	/**
	 * Pop the current state to the previous
	 * synchronization state. This should be done as a sort of tidy
	 * up for synchronization state used on this thread, to be placed
	 * in the finally block after a particular synchronization
	 * state has been pushed. Failure to do this will result in an
	 * unclosed synchronization state, which will cause memory leaks.
	 * @param syncState the synchronization state.
	 * @throws RuntimeException if there was no matching synchronization
	 * 		state, which indicates the thread is improperly synchronized.
	 */
	public static void popSynchronizationState(boolean syncState) {
		Vector synchStates;
		synchronized (s_threadsToStacks) {
			synchStates = (Vector) s_threadsToStacks.get(Thread.currentThread());
		}

		if (synchStates == null) {
			throw new RuntimeException("Popped synchronization state without matching push");
		}

		// Capture the synchronization state
		boolean existingState = ((Boolean) synchStates.elementAt(synchStates.size()-1)).booleanValue();
		// The popped value must equal the pushed one. On a mismatch the exception is thrown before
		// anything is removed.
		if (existingState != syncState) {
			throw new RuntimeException("Popped synchronization state with " + syncState + " which did not match push");
		}

		// Removing the entry once the stack empties keeps finished threads out of the static map.
		// An unpaired push keeps its thread referenced.
		synchStates.removeElementAt(synchStates.size()-1);
		if (synchStates.size() == 0) {
			s_threadsToStacks.remove(Thread.currentThread());
		}
	}

	/**
	 *  A notification point was arrived at by the listeners.
	 *  This will signify all the changes to this
	 *  point to be coalesced relative to this synchronizer.
	 */
	public synchronized void beforeNotification() {
		// Put change notification into autosync mode
		pushSynchronizationState(true);
	}

	/**
	 *  A notification point has been departed by the listeners.
	 *  This will signify all the changes to this
	 *  point to be coalesced relative to this synchronizer.
	 */
	public synchronized void afterNotification() {
		// Pop the sync state
		popSynchronizationState(true);
	}

	/**
	 * Answer whether this synchronizer should allow synchronization to allow changes
	 * to the managed dom to be propogated.
	 * @return true if synchronization should allow changes.
	 */
	public boolean isSynchronizationEnabled() {
		Vector synchStates;
		synchronized (s_threadsToStacks) {
			synchStates = (Vector) s_threadsToStacks.get(Thread.currentThread());
		}

		// With nothing pushed on this thread, synchronization is on. Otherwise the most recent
		// push decides.
		if (synchStates == null || synchStates.size() == 0) {
			return true;
		}
		else {
			return ((Boolean) synchStates.elementAt(synchStates.size() - 1)).booleanValue();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Private methods of change support
	// ---------------------------------------------------------------------------------------
	/**
	 * Record a change to be sent to the server.
	 * @param update a String containing the update command.
	 */
	protected void onChange(String update) {
		synchronized (CHANGE_LOCK) {
			_changes.addElement(update);
		}
	}

	/**
	 * Answer the recorded changes in updates format and clear them.
	 * @return a String containing the concatenated update commands, or null if there are none.
	 */
	public String getAsUpdatesString() {
		synchronized (CHANGE_LOCK) {
			// Returns null, not an empty string, when nothing is pending.
			if (_changes.size() == 0) return null;

			StringBuffer updates = new StringBuffer();
			for (int i=0; i<_changes.size(); i++) {
				updates.append(((String) _changes.elementAt(i)));
			}
			// Clearing under the same lock as onChange means each change is returned exactly once;
			// a concurrent change lands either in this string or in the next one. Updates are
			// joined with no separator. For example, "a" then "b" gives "ab", and the next call
			// gives null.
			reset();

			return updates.toString();
		}
	}

	/**
	 * Reset change list.
	 */
	private void reset() {
		_changes.removeAllElements();
	}
}

/*
 * Runs later on the UI queue to detach a removed DateField's popup from its parent under the tree
 * lock, unless the field was added back meanwhile.
 */
package com.obnonor.client.component.calendar;

import java.awt.Container;

class PopupRemover implements Runnable {
	private final DateField owner;

	PopupRemover(DateField field) {
		this.owner = field;
	}

	public void run() {
		synchronized (owner.getTreeLock()) {
			if (DateField.isAddedToParent(owner))
				return;
		
			if (owner.popup != null) {
				Container parent = owner.popup.getParent();
				if (parent != null)
					parent.remove(owner.popup);
			}
		}
	}

}

package com.prilavia.util;

/**
 * An element of a {@link UtlList}. An element is on one list at most.
 */
public class UtlListElement {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	/** The list this element is on, null when on none. */
	public UtlList head;
	UtlListElement prev;
	UtlListElement next;

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * @return true while the element is on a list
	 */
	public final boolean isLinked() { return this.head != null; }

	/**
	 * @return the following element, null at the end of the list
	 */
	public final UtlListElement next() { return this.next; }

	//-----------------------------------------------------------------------
	// UNLINK
	//-----------------------------------------------------------------------
	/**
	 * Takes the element off its list; nothing when it is on none.
	 */
	public final void unlink() {
		if(this.head == null) return;
		if(this.prev == null) this.head.first = this.next; else this.prev.next = this.next;
		if(this.next == null) this.head.last = this.prev; else this.next.prev = this.prev;
		this.head.count--;
		this.head = null;
		this.prev = this.next = null;
	}
}

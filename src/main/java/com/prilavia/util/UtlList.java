package com.prilavia.util;

/**
 * A doubly linked list of {@link UtlListElement}s.
 */
public final class UtlList {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	UtlListElement first;
	UtlListElement last;
	int count;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private UtlList() { }

	/**
	 * @return a new empty list
	 */
	public static UtlList create() { return new UtlList(); }

	//-----------------------------------------------------------------------
	// LINK
	//-----------------------------------------------------------------------
	/**
	 * Adds the element at the end of the list.
	 * @param element an element on no list
	 */
	public final void append(final UtlListElement element) {
		link(element, this.last, null);
	}

	/**
	 * Adds the element at the front of the list.
	 * @param element an element on no list
	 */
	public final void prepend(final UtlListElement element) {
		link(element, null, this.first);
	}

	private final void link(final UtlListElement element, final UtlListElement prev, final UtlListElement next) {
		if(element.head != null) throw new IllegalArgumentException("element already belongs to a list");
		element.head = this;
		element.prev = prev;
		element.next = next;
		if(prev == null) this.first = element; else prev.next = element;
		if(next == null) this.last = element; else next.prev = element;
		this.count++;
	}

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * @return the first element, null when the list is empty
	 */
	public final UtlListElement first() { return this.first; }

	/**
	 * @return the number of elements on the list
	 */
	public final int count() { return this.count; }

	/**
	 * Unlinks every element.
	 */
	public final void clear() {
		while(this.first != null) this.first.unlink();
	}
}

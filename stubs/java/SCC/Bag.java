/*
 * Stand-in for the bag of a textbook graph library that no registry serves: written from this
 * project's calls, with only the members the project uses.
 */
package SCC;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An unordered collection that can be added to and iterated.
 */
public class Bag<Item> implements Iterable<Item> {
	private final List<Item> items = new ArrayList<>();

	public void add(Item item) {
		// Iterates in insertion order; the library's Bag yields the newest item first.
		items.add(item);
	}

	public Iterator<Item> iterator() {
		return items.iterator();
	}
}

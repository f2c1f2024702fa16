package com.selmevia.insight.core.domain.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded, thread-safe cache that evicts the least recently used entry when it is full.
 */
public class LRUCache {

	public static final int DEFAULT_MAXIMUM_SIZE = 1000;

	private int maximumSize;

	private final Map<Object, Object> entries;

	public LRUCache() {
		this(DEFAULT_MAXIMUM_SIZE);
	}

	public LRUCache(int maximumSize) {
		// At least 1. With a bound of 0, every put would evict the entry it had just added.
		this.maximumSize = Math.max(1, maximumSize);
		// access order: every get or put moves the entry to the end, so the eldest one is the least recently used
		this.entries = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				// This is checked after each insertion and reads the current bound, so a new bound
				// applies to later puts too. The map goes over the bound by one entry at most, and
				// only that eldest entry is dropped.
				return size() > LRUCache.this.maximumSize;
			}
		};
	}

	public synchronized int getMaximumSize() {
		return maximumSize;
	}

	/**
	 * Changes the bound; entries beyond a smaller bound are evicted, least recently used first.
	 */
	public synchronized void setMaximumSize(int maximumSize) {
		this.maximumSize = Math.max(1, maximumSize);
		// Key-set order runs from least to most recently used, so the oldest entries go first. For
		// example, 5 entries with a new bound of 3 lose the two eldest. Removing through the
		// iterator avoids a ConcurrentModificationException.
		Iterator<Object> it = entries.keySet().iterator();
		while (entries.size() > this.maximumSize && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	/**
	 * Unlike get, containsKey leaves the access order unchanged.
	 */
	public synchronized boolean contains(Object key) {
		return entries.containsKey(key);
	}

	/**
	 * @return the cached value, or null; a hit makes the entry the most recently used
	 */
	public synchronized Object get(Object key) {
		return entries.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		// Putting an existing key replaces its value and makes it the most recently used entry.
		// Returns the previous value, or null.
		return entries.put(key, value);
	}

	public synchronized Object remove(Object key) {
		return entries.remove(key);
	}

	/**
	 * @return a copy of all cached values, least recently used first
	 */
	public synchronized List<?> getAll() {
		return new ArrayList<Object>(entries.values());
	}

	public synchronized int size() {
		return entries.size();
	}

	/**
	 * Empties the cache.
	 */
	public synchronized void purge() {
		entries.clear();
	}
}

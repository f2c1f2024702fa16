package com.selmevia.insight.core.domain.logic;

/**
 * An object (a DAO with caches) that takes part in the library's maintenance: it stops serving from
 * its caches when maintenance starts and reloads them when it ends.
 */
public interface Maintainable {

	/**
	 * Either step may throw any Exception, checked ones included.
	 */
	void startMaintenance() throws Exception;

	void endMaintenance() throws Exception;
}

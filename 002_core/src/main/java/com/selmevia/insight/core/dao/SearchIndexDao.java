package com.selmevia.insight.core.dao;

/**
 * The search index of the library media.
 */
public interface SearchIndexDao {
}

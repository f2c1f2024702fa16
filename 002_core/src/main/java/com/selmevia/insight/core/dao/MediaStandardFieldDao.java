package com.selmevia.insight.core.dao;

/**
 * The fields of the field standards collection fields map to.
 */
public interface MediaStandardFieldDao {
}

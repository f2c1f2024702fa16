package com.selmevia.insight.core.dao;

/**
 * The field standards (such as Dublin Core) collection fields map to.
 */
public interface MediaFieldStandardDao {
}

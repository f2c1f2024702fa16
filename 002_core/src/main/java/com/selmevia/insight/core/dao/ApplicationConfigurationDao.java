package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ApplicationConfiguration;

/**
 * Reads the settings of the library application.
 */
public interface ApplicationConfigurationDao {

	ApplicationConfiguration getApplicationConfiguration();
}

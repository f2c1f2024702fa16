package com.selmevia.inscribe.domain;

import com.selmevia.insight.core.domain.User;

import java.util.List;

/**
 * Told when a media batch changes (for example when its upload is finished).
 */
public interface BatchChangeListener {

	void onBatchChanged(MediaBatch batch, User user, List<String> sortFields, boolean isSuperAdmin);
}

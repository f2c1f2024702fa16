package com.selmevia.orion.editor.restriction;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * One restriction task: finds the records and media the action's query selects in the collection
 * and restricts each of them to the action's permitted users with the action's option. When done,
 * the action's status is 1 (done) or 2 (failed) and the observers are told, so it is saved.
 */
public class RestrictionProcessor extends Observable implements Runnable {
	private static final Logger logger = Logger.getLogger(RestrictionProcessor.class);

	public static final int STATUS_DONE = 1;
	public static final int STATUS_FAILED = 2;

	private final RestrictionAction action;
	private final Collection collection;
	private final User user;
	private final Editor inscribe;
	private final List<String> sortFields;
	private final boolean isSuperAdmin;

	public RestrictionProcessor(RestrictionAction action, Collection collection, User user, Editor inscribe,
		List<String> sortFields, boolean isSuperAdmin) {
		this.action = action;
		this.collection = collection;
		this.user = user;
		this.inscribe = inscribe;
		this.sortFields = sortFields;
		this.isSuperAdmin = isSuperAdmin;
	}

	public RestrictionAction getAction() {
		return action;
	}

	/**
	 * A record that cannot be restricted is logged and the others are still done; the action then
	 * ends as failed. An option that is not a number fails the whole action.
	 */
	@Override
	public void run() {
		int failures = 0;
		try {
			// An option that is null or not a whole number throws here, so the outer catch marks
			// the whole action failed before any record is touched.
			int option = Integer.parseInt(action.getOption().trim());
			// A missing permitted-user list is passed on as an empty list, never as null.
			List<String> permittedUsers = action.getPermittedUserList() != null
				? action.getPermittedUserList() : new ArrayList<String>();
			Schema schema = inscribe.getSchema(collection.getId());

			LinkedHashMap<String, Object> ridToMidMap = inscribe.getRecordAndMediaIds(user, action.getQuery(), collection,
				action.getSearchType(), action.getPageSize(), action.getOffset(), sortFields);
			// With no result map, nothing is restricted, the index is not committed, and the
			// action still ends as done.
			if (ridToMidMap != null) {
				for (Map.Entry<String, Object> entry : ridToMidMap.entrySet()) {
					String[] mediaIds = mediaIds(entry.getValue());
					// Each record has its own catch, so one failing record is counted and the rest
					// are still restricted.
					try {
						inscribe.applyRestriction(user, collection.getId(), schema, mediaIds, entry.getKey(),
							permittedUsers, option, isSuperAdmin);
					}
					catch (Exception e) {
						failures++;
						logger.error("Restricting record " + entry.getKey() + " of action " + action.getId() + " failed", e);
					}
				}
				// The index is committed once, after every record, even when some failed. If the
				// commit throws, the outer catch marks the action failed.
				inscribe.commitIndex();
			}
			action.setStatus(failures == 0 ? STATUS_DONE : STATUS_FAILED);
		}
		catch (Exception e) {
			logger.error("Restriction action " + action.getId() + " failed", e);
			action.setStatus(STATUS_FAILED);
		}
		// Observable ignores notifyObservers unless setChanged comes first. Both the done path and
		// the failed path reach this, so the status is always reported.
		setChanged();
		notifyObservers(action);
	}

	/**
	 * The media ids of one result entry: a single InscribeMedia or a list of them.
	 */
	private static String[] mediaIds(Object medias) {
		List<String> ids = new ArrayList<String>();
		// Any other value, null included, gives an empty array.
		if (medias instanceof InscribeMedia) {
			ids.add(String.valueOf(((InscribeMedia) medias).getMediaId()));
		}
		else if (medias instanceof List) {
			for (Object m : (List<?>) medias) {
				if (m instanceof InscribeMedia) {
					ids.add(String.valueOf(((InscribeMedia) m).getMediaId()));
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}
}

/*
 * Task that passes the id and the collection of mergeIDs, together with the inherited schema,
 * type, entity name, user and log, to Editor.mergeRecords.
 */
package com.selmevia.orion.editor.jobs;

import java.util.Collection;

public class MergeRecordTask extends GenericTask {

	Collection<String> mergeIDs;

	/**
	 * @return the mergeIDs
	 */
	public Collection<String> getMergeIDs() {
		return mergeIDs;
	}

	/**
	 * @param mergeIDs the mergeIDs to set
	 */
	public void setMergeIDs(Collection<String> mergeIDs) {
		this.mergeIDs = mergeIDs;
	}

	@Override
	public void execute() throws Exception {
		inscribe.mergeRecords(schema, type, entityName, id, mergeIDs, user, logobject);
	}

}

package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

/**
 * One export task (CSV, XML or images) run by a RecordDataExportThread. Subclasses do the work in
 * run(), move the export's status (1 running, 2 done, 5 done with missing images, 3 failed through
 * error()) and call stateChanged() so the observers save it.
 */
public abstract class ExportProcessor extends Observable implements Runnable {

	/** Status of an export that ended with an error. */
	public static final int STATUS_ERROR = 3;

	protected Export export;
	protected Collection collection;
	protected User user;
	protected Editor inscribe;
	protected List<String> fieldList;
	protected List<String> sortFields;
	/** Base URL of the viewer the detail links of the export point to; null for none. */
	protected String lunaViewerUrl;

	/**
	 * lunaViewerUrl is not set here and stays null until setLunaViewerUrl is called.
	 */
	public ExportProcessor(Export exp, Collection collection, User user, Editor inscribe, List<String> fieldList,
		List<String> sortFields) {
		this.export = exp;
		this.collection = collection;
		this.user = user;
		this.inscribe = inscribe;
		this.fieldList = fieldList;
		this.sortFields = sortFields;
	}

	@Override
	public abstract void run();

	public Export getExport() {
		return export;
	}

	public void setLunaViewerUrl(String lunaViewerUrl) {
		this.lunaViewerUrl = lunaViewerUrl;
	}

	/**
	 * The records the export covers, in result order, each mapped to its media (one InscribeMedia
	 * or a list of them), for this export's user and sort order.
	 */
	protected LinkedHashMap<String, Object> getRecordAndMediaIds(String query, Collection collection, String searchType,
		int pageSize, int offset) throws Exception {
		// Passes this export's user and sortFields, so callers give only the query and the page
		// window.
		return inscribe.getRecordAndMediaIds(user, query, collection, searchType, pageSize, offset, sortFields);
	}

	/**
	 * Tells the observers that the export changed, so its status is saved.
	 */
	protected void stateChanged() {
		// Needed first, because notifyObservers does nothing unless the changed flag is set, and
		// it clears the flag again afterwards.
		setChanged();
		notifyObservers(export);
	}

	/**
	 * Marks the export as failed and tells the observers.
	 */
	protected void error() {
		// The status is set before notifying so that the observers save status 3.
		export.setStatus(STATUS_ERROR);
		stateChanged();
	}
}

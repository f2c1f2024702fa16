/*
 * Fills a Spring ModelAndView with the data a record editing page reads: the record id,
 * collection, a JSON form built from the record, the user's starred label, the status and an HTML
 * list of versions. For Record entities it also runs two index searches through the Editor. One
 * finds media linked to the record and the other finds up to 50 media not linked to it; a display
 * map of the collection's media fields is added as well. constructIMIModelAndView repeats the
 * unlinked-media search and field map, excluding the media ids in a list the caller passes in.
 * Both methods read through the Editor and only add model entries.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.controllers.ControllerHelper.params;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo.INDEX_FIELD;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO.INTERNAL;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

public class RecordEditorHelper {

	private static final Logger log = Logger.getLogger(RecordEditorHelper.class);

	/**
	 * Exceptions from the schema lookup, form building and searches propagate to the caller; only
	 * a failure while listing versions is swallowed. The ename entry comes from the primary entity
	 * name of the collection schema's template.
	 */
	public void constructModelAndView(ModelAndView mv, User currentUser,
			LunaCollectionId lunaCollectionId, Record editRec, int version,
			entityType type, String actionPath, Editor inscribe,HttpServletRequest request)
			throws Exception {

		mv.addObject("id", editRec.getId());
		mv.addObject("lunaCollectionId", lunaCollectionId);
		mv.addObject("type", type.toString());
		mv.addObject("ename",
				inscribe.getSchema(lunaCollectionId).getTemplate()
						.getPrimaryEntityName());

		// A version of -1 means no specific version, so the model then holds no "version" entry at
		// all.
		if (version != -1) {
			mv.addObject("version", version);
		}

		mv.addObject(params.TITLE.toString(), editRec.getTitle());

		// the json form is built against the record path instead of the edit path
		String newpath = actionPath.replace("/edit/", "/record/");
		String form = editRec.toJSONForm(inscribe, newpath, false,
				currentUser,request);

		mv.addObject(params.RECORD.toString(), form);

		// starred label of the current user
		Label starredLabelDetails = inscribe.getSystemLabelByUser(currentUser,
				Label.systemLabel.STARRED);

		// A user without a starred system label gets no starLabelId entry.
		if (starredLabelDetails != null)
			mv.addObject("starLabelId", starredLabelDetails.getId());

		// status label
		String status = "0";
		// Status falls back to "0" both when the root has no status element and when its trimmed
		// text is empty.
		if (editRec.getDocument().getRootElement().element("status") != null) {
			status = editRec.getDocument().getRootElement().element("status")
					.getTextTrim();
			if (status == null || status.length() == 0)
				status = "0";
		}

		mv.addObject("status", status);

		// add the media (if type == Record)
		if (Template.entityType.Record == type) {

			List<InscribeMedia> linkedMediaList = null;
			// With no mapped media, linkedMediaList stays null and the linkedMediaList entry is
			// never added.
			if (CollectionUtils.isNotEmpty(editRec.getMappedMedias())) {

				StringBuilder mediaQuery = new StringBuilder();

				// An unsaved record ("new") has no record id in the index, so the query lists each
				// mapped media id, turned into a collection-qualified id and escaped. Mapped ids a
				// and b give the id field followed by ":(A B )", where A and B are the escaped
				// forms.
				if (editRec.getId().equals("new")) {

					mediaQuery.append(INTERNAL._ID.toString()).append(":")
							.append("(");
					for (String mediaId : editRec.getMappedMedias()) {

						mediaQuery
								.append(
										SolrRepositorySearcher
												.escapeCollectionSeparator(CollectionTools
														.constructLunaMediaId(
																lunaCollectionId,
																null, mediaId)))
								.append(" ");

					}
					mediaQuery.append(")");
				} else {
					mediaQuery.append(INTERNAL._RECORDID.toString())
							.append(":").append(editRec.getId()).append(" AND ");
					mediaQuery.append(INTERNAL._TYPE.toString())
							.append(":")
							.append(Template.entityType.InscribeMedia.toString());
				}

				// construct the field list with only required media fields
				List<String> fields = new ArrayList<String>();
				fields.add(INTERNAL._MEDIAID.toString());
				fields.add(INDEX_FIELD.FILENAME.toString());
				fields.add(INDEX_FIELD.URLSIZE0.toString());
				fields.add(INDEX_FIELD.URLSIZE1.toString());
				fields.add(INDEX_FIELD.URLSIZE2.toString());
				fields.add(INDEX_FIELD.MEDIA_TYPE.toString());
				fields.add(INTERNAL._MEDIA_STATUS.toString());

				SearchResponseDAO linkedMediaSearchResult = inscribe
						.findRecords(lunaCollectionId, null, null,
								mediaQuery.toString(), fields, null, null, 0,
								-1);

				// construct the media list
				if (linkedMediaSearchResult != null
						&& linkedMediaSearchResult.size() > 0) {

					// Each hit becomes an InscribeMedia, and the collection is looked up by id
					// again on every iteration.
					linkedMediaList = new ArrayList<InscribeMedia>();
					int n = linkedMediaSearchResult.size();

					for (int i = 0; i < n; i++) {
						linkedMediaList.add(inscribe.constructMedia(
								linkedMediaSearchResult.getResults(i), CollectionService.getCollectionById(lunaCollectionId)));
					}

				}
				// The entry can hold null when the search returns nothing.
				mv.addObject("linkedMediaList", linkedMediaList);
			}

			// construct query for unmapped media (excluding media that is
			// already mapped to this record)
			StringBuilder query = new StringBuilder(
					INTERNAL._MEDIAID.toString());
			// The range "[* TO *]" matches any document that has a value in the media id field.
			query.append(":").append("[* TO *]");

			// filter out linked media from new media list
			if (CollectionUtils.isNotEmpty(linkedMediaList)) {
				query.append(" AND -").append(INTERNAL._MEDIAID.toString())
						.append(":").append("(");
				Iterator<InscribeMedia> linkedItr = linkedMediaList.iterator();
				while (linkedItr.hasNext()) {
					Media mediaItem = linkedItr.next();
					query.append(mediaItem.getMediaId()).append(" ");
				}

				query.append(")");

			}

			List<String> fieldList = new ArrayList<String>();
			fieldList.add(INTERNAL._MEDIAID.toString());
			fieldList.add(INDEX_FIELD.FILENAME.toString());
			fieldList.add(INDEX_FIELD.URLSIZE0.toString());
			fieldList.add(INDEX_FIELD.URLSIZE1.toString());
			fieldList.add(INDEX_FIELD.URLSIZE2.toString());
			fieldList.add(INDEX_FIELD.MEDIA_TYPE.toString());
			fieldList.add(INDEX_FIELD.IS_REFERENCED.toString());
			fieldList.add(INTERNAL._REFERENCE_MEDIAID.toString());
			fieldList.add(INTERNAL._MEDIA_STATUS.toString());

			// get list of unmapped media records
			InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(
					lunaCollectionId, ((query != null) ? query.toString()
							: null), null, fieldList, null, null, 0, 50);

			// construct the media list
			if (mediaSearchResult != null
					&& CollectionUtils.isNotEmpty(mediaSearchResult
							.getMediaList())) {

				// The mediaList entry is added only when at least one unlinked media item was
				// found.
				mv.addObject("mediaList", mediaSearchResult.getMediaList());
			}

			// fetch collection media field list
			Map<String, String> collectionMediaFields = inscribe
					.getCollectionMediaFields(lunaCollectionId);

			// The LinkedHashMap keeps the collection's field order and puts FILENAME last. Keys
			// get a "field_" prefix, so a field key "title" becomes "field_title".
			Map<String, String> mediaFieldMap = new LinkedHashMap<String, String>(
					0);

			if (collectionMediaFields != null
					&& !collectionMediaFields.isEmpty()) {
				for (Entry<String, String> fieldEntry : collectionMediaFields
						.entrySet()) {
					mediaFieldMap.put("field_" + fieldEntry.getKey(),
							fieldEntry.getValue());
				}
			}

			// add filename to the display list
			mediaFieldMap.put(INDEX_FIELD.FILENAME.toString(), "fileName");

			mv.addObject("mediaFieldList", mediaFieldMap);

			// The page receives the upload formats the media generator reports as supported.
			mv.addObject("allowedExtensions", inscribe.getMediaGenerator()
					.getSupportedUploadFormats());
		}

		// Only saved records get a version list; a "new" record has no VERSIONS entry.
		if (!editRec.getId().equals("new")) {

			String vlist = "";
			Collection<Element> versions = new ArrayList<Element>();

			// If listing fails, versions stays the empty list, so the page gets just
			// "<ul>\n</ul>".
			try {
				versions = inscribe.listVersions(type, lunaCollectionId,
						editRec.getId(), currentUser);
			} catch (Exception e) {
			}

			vlist = "<ul>\n";

			String v;
			String w;
			String d;
			String v1;

			for (Element vers : versions) {

				v = vers.elementText("version");
				w = vers.elementText("lastModBy");
				d = vers.elementText("lastModDate");
				v1 = v;

				// "current" and "-1" link without a suffix, while other versions append ",N".
				// Version 3 of record 12 thus links to /editor/e/edit/<collection>/12,3.
				if (v1.equals("current") || v1.equals("-1")) {
					v1 = "";
				} else {
					v1 = "," + v1;
				}
				// Every value placed in the link and its label is HTML-escaped before
				// concatenation.
				vlist += "<li><a href=\"/editor/e/edit/" + HtmlUtils.htmlEscape(String.valueOf(lunaCollectionId))
						+ "/" + HtmlUtils.htmlEscape(editRec.getId()) + HtmlUtils.htmlEscape(v1) + "\">" + HtmlUtils.htmlEscape(v)
						+ " - (modified " + HtmlUtils.htmlEscape(d) + " by " + HtmlUtils.htmlEscape(w) + ") "
						+ "</a></li>\n";
			}
			vlist += "</ul>";
			mv.addObject(params.VERSIONS.toString(), vlist);

		}
	}

	/**
	 * Each map in mediaList supplies its id under the key "mediaId", and a map without that key
	 * appends the text "null" to the exclusion list. Unlike the record search, the field list here
	 * also asks for the internal id field. Results go under imiMediaList instead of mediaList.
	 */
	public void constructIMIModelAndView(ModelAndView mv, User currentUser,
			LunaCollectionId lunaCollectionId,List<Map<String,String>> mediaList,
		     Editor inscribe,HttpServletRequest request)
			throws Exception {
		mv.addObject("lunaCollectionId", lunaCollectionId);
		
		StringBuilder query = new StringBuilder(
				INTERNAL._MEDIAID.toString());
		query.append(":").append("[* TO *]");
		// An empty or null mediaList leaves the query matching every document that has a media id.
		if (CollectionUtils.isNotEmpty(mediaList)) {
		query.append(" AND -").append(INTERNAL._MEDIAID.toString())
		.append(":").append("(");
		for (Map<String,String> m:mediaList){
		query.append(m.get("mediaId")).append(" ");
		}
		query.append(")");
		}
		
		List<String> fieldList = new ArrayList<String>();
		fieldList.add(INTERNAL._ID.toString());
		fieldList.add(INTERNAL._MEDIAID.toString());
		fieldList.add(INDEX_FIELD.FILENAME.toString());
		fieldList.add(INDEX_FIELD.URLSIZE0.toString());
		fieldList.add(INDEX_FIELD.URLSIZE1.toString());
		fieldList.add(INDEX_FIELD.URLSIZE2.toString());
		fieldList.add(INDEX_FIELD.MEDIA_TYPE.toString());
		fieldList.add(INTERNAL._MEDIA_STATUS.toString());
		
		InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(
				lunaCollectionId, ((query != null) ? query.toString()
						: null), null, fieldList, null, null, 0, 50);
        
        // The imiMediaList entry is added only when the search returns at least one media item.
        if (mediaSearchResult != null
				&& CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
        	
        	mv.addObject("imiMediaList", mediaSearchResult.getMediaList());
        
        }
        
        // fetch collection media field list
		Map<String, String> collectionMediaFields = inscribe
				.getCollectionMediaFields(lunaCollectionId);

		// Builds the same ordered field map as the record path, with "field_" prefixed keys and
		// FILENAME last.
		Map<String, String> mediaFieldMap = new LinkedHashMap<String, String>(
				0);

		if (collectionMediaFields != null
				&& !collectionMediaFields.isEmpty()) {
			for (Entry<String, String> fieldEntry : collectionMediaFields
					.entrySet()) {
				mediaFieldMap.put("field_" + fieldEntry.getKey(),
						fieldEntry.getValue());
			}
		}

		// add filename to the display list
		mediaFieldMap.put(INDEX_FIELD.FILENAME.toString(), "fileName");

		mv.addObject("mediaFieldList", mediaFieldMap);
	}
}

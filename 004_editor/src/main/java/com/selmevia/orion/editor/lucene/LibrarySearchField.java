/*
 * Translates the library's "q_library_" query prefixes into internal index clauses and tidies
 * lists of such terms. isValidSearchField accepts a clause that starts with any declared prefix.
 * getInternalSearchClause rewrites only the owner, batch, commit, status, public-access and type
 * prefixes, and returns null for the rest. cleanRedundantSearchTerms edits a caller's list in
 * place. Every method is static and stateless, so calls need no order.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.SearchDAO;

import java.util.ArrayList;
import java.util.List;

public class LibrarySearchField {

	public static final String SEARCH_BY_OWNER = "q_library_owner";
	public static final String SEARCH_BY_BATCH = "q_library_batch";
	public static final String SEARCH_BY_LABEL = "q_library_label";	
	public static final String SEARCH_BY_LABEL_STARRED = "q_library_star";
	public static final String SEARCH_BY_COMMIT = "q_library_commit";
	public static final String SEARCH_BY_STATUS = "q_library_status";
	public static final String SEARCH_BY_MEDIA_ACCESS = "q_library_public";
	public static final String SEARCH_BY_MEDIA_LINK_STATUS = "q_library_orphanM";
	public static final String SEARCH_BY_RECORD_LINK_STATUS = "q_library_orphanR";
	public static final String SEARCH_BY_TYPE = "q_library_type";
	public static final String SEARCH_BY_MEDIA_SRC_AVAILABILITY = "q_library_hasSource";
	public static final String SEARCH_BY_MEDIA_SUPPL_AVAILABILITY = "q_library_hasSuppl";
	public static final String SEARCH_BY_SRC_STATUS = "q_library_sourceStatus";
	public static final String SEARCH_BY_SUPPL_STATUS = "q_library_supplStatus";
	
	/**
	 * Returns true when the clause begins with any of the fourteen prefixes above; what follows
	 * the prefix is not checked, and a null clause throws NullPointerException.
	 */
	public static boolean isValidSearchField(String searchClause) {
		if(!searchClause.startsWith(LibrarySearchField.SEARCH_BY_LABEL) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_LABEL_STARRED) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_COMMIT) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_STATUS) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_MEDIA_ACCESS) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_TYPE) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_OWNER) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_BATCH) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_MEDIA_LINK_STATUS) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_RECORD_LINK_STATUS) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_MEDIA_SRC_AVAILABILITY) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_MEDIA_SUPPL_AVAILABILITY) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_SRC_STATUS) &&
				!searchClause.startsWith(LibrarySearchField.SEARCH_BY_SUPPL_STATUS)
			) 
			return false;
		return true;
	}


	/**
	 * Takes a clause of the form prefix:value, which may be followed by further boolean text, and
	 * returns the internal equivalent or null.
	 */
	public static String getInternalSearchClause(String searchClause) {
		//owner
		if(searchClause.startsWith(SEARCH_BY_OWNER)) {
			// The value starts after the first colon and ends at the first " AND" after it, else
			// at the first " OR", else at the end of the clause. For "q_library_owner:u1 AND x"
			// the value is "u1". The output matches u1 on either creator field and keeps " AND x"
			// after the closing parenthesis.
			int indexOfValueStart = searchClause.indexOf(":")+1;
			int indexOfValueEnd = searchClause.indexOf(" AND", indexOfValueStart);
			if(indexOfValueEnd<0) indexOfValueEnd = searchClause.indexOf(" OR", indexOfValueStart);
			if(indexOfValueEnd>0) {
				return "("+SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()+":("+searchClause.substring(indexOfValueStart, indexOfValueEnd)+") "
						+SearchDAO.INTERNAL._RECORD_CREATED_BY.toString()+":("+searchClause.substring(indexOfValueStart, indexOfValueEnd)+")) "
						+searchClause.substring(indexOfValueEnd);
			} else {
				return "("+SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()+":("+searchClause.substring(indexOfValueStart)+") "
						+SearchDAO.INTERNAL._RECORD_CREATED_BY.toString()+":("+searchClause.substring(indexOfValueStart)+"))";
			}
		}  else if(searchClause.startsWith(SEARCH_BY_BATCH)) {
			// Uses the same value extraction as the owner case, matching the batch id on the
			// record or the media batch field.
			int indexOfValueStart = searchClause.indexOf(":")+1;
			int indexOfValueEnd = searchClause.indexOf(" AND", indexOfValueStart);
			if(indexOfValueEnd<0) indexOfValueEnd = searchClause.indexOf(" OR", indexOfValueStart);
			if(indexOfValueEnd>0) {
				return "("+SearchDAO.INTERNAL._RECORD_BATCHID.toString()+":("+searchClause.substring(indexOfValueStart, indexOfValueEnd)+") "
						+SearchDAO.INTERNAL._MEDIA_BATCHID.toString()+":("+searchClause.substring(indexOfValueStart, indexOfValueEnd)+")) "
						+searchClause.substring(indexOfValueEnd);
			} else {				
				return "("+SearchDAO.INTERNAL._RECORD_BATCHID.toString()+":("+searchClause.substring(indexOfValueStart)+") "
						+SearchDAO.INTERNAL._MEDIA_BATCHID.toString()+":("+searchClause.substring(indexOfValueStart)+"))";
			}
		} else if(searchClause.startsWith(SEARCH_BY_COMMIT)) {
			// Only the prefix is renamed; the value and any trailing text pass through unchanged.
			return searchClause.replaceFirst(SEARCH_BY_COMMIT, SearchDAO.INTERNAL._COMMIT.toString());
		} else if(searchClause.startsWith(SEARCH_BY_STATUS)) {
			// The value is everything after the prefix and one separator character, so
			// "q_library_status:1" gives "1"; any trailing text becomes part of the value.
			String status = searchClause.substring(SEARCH_BY_STATUS.length()+1);
			String statusClause = searchClause.replaceFirst(SEARCH_BY_STATUS, SearchDAO.INTERNAL._STATUS.toString());
			// The value must equal "1" exactly; every other value, including an empty one, takes
			// the second form.
			if(status.equals("1")) {	//in default collection or of type InscribeMedia
				return new StringBuilder(" (")
				.append(statusClause).append(" AND (")
				.append(SearchDAO.INTERNAL._COLLECTION.toString()).append(":")
				.append(SolrRepositorySearcher.cleanCollectionId("DEFAULT~0~0")).append(" OR (")
				.append(SearchDAO.INTERNAL._TYPE.toString()).append(":"+Template.entityType.InscribeMedia.toString()).append(" AND ")
				.append(SearchDAO.INTERNAL._MEDIA_STATUS.toString()).append(":").append(status).append("))) ")
				.toString();
			} else { //status!=1: not inscribemedia
				// For other values, the status clause and a media-status clause on the same value
				// are emitted side by side. Next to them is a group that negates the cleaned
				// default collection and requires type Record or Media.
				return new StringBuilder(" (")
				.append(statusClause).append(" ")
				.append(SearchDAO.INTERNAL._MEDIA_STATUS.toString()).append(":").append(status).append(" (-")
				.append(SearchDAO.INTERNAL._COLLECTION.toString()).append(":")
				.append(SolrRepositorySearcher.cleanCollectionId("DEFAULT~0~0")).append(" AND (")				
				.append(SearchDAO.INTERNAL._TYPE.toString()).append(":(") 
				.append(Template.entityType.Record.toString()).append(" ")
				.append(Template.entityType.Media.toString()).append(")))) ")
			.toString();
			}
		} else if(searchClause.startsWith(SEARCH_BY_MEDIA_ACCESS)) {
			//if the clause defines simple public media, add "*" so that further public variants match as well.
			if(searchClause.indexOf(":1")>0) {
				// String.replace changes every ":1" in the clause, not just the first one.
				searchClause = searchClause.replace(":1", ":1*");
			}
			searchClause = searchClause.replaceFirst(SEARCH_BY_MEDIA_ACCESS, MediaVo.INDEX_FIELD.IS_PUBLIC.toString());
			return searchClause;
		} else if(searchClause.startsWith(SEARCH_BY_TYPE)) {
			// The tests are substring matches, so their order matters: ":Mi" must precede ":M", or
			// such a clause would take the ":M" branch, and ":B", ":A" or ":V" anywhere wins over
			// later codes. Text after the code is dropped, and unknown codes give null.
			if(searchClause.indexOf(":B")>0) {
				return MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()+":7 ";
			} else if(searchClause.indexOf(":A")>0) {
				return MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()+":2 ";
			} else if(searchClause.indexOf(":V")>0) {
				return MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()+":3 ";
			} else if(searchClause.indexOf(":Mi")>0) {
				return MediaVo.INDEX_FIELD.MEDIA_TYPE.toString()+":5 ";
			} else if(searchClause.indexOf(":R")>0) {
				return SearchDAO.INTERNAL._TYPE+":("+Template.entityType.InscribeMedia.toString()+" "+Template.entityType.Record.toString()+")";	
			} else if(searchClause.indexOf(":M")>0) {
				return SearchDAO.INTERNAL._TYPE+":("+Template.entityType.InscribeMedia.toString()+" "+Template.entityType.Media.toString()+")";
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Counts the status, commit, public-access, media-link, record-link and starred prefixes and
	 * removes every term whose prefix appears more than once; other terms stay. For
	 * ["q_library_status:1", "q_library_status:2", "q_library_commit:c"], only the commit term
	 * remains. The list must support removal.
	 */
	public static void cleanRedundantSearchTerms(List<String> searchTerms) {
		List<String> termsToRemove = new ArrayList<String>();
		int statusFieldCount = 0, commitFieldCount = 0, accessFieldCount = 0, mediaLinkFieldCount = 0,
		recordLinkFieldCount = 0, starFieldCount = 0 ;
		// This first pass fills the counters the second pass reads, so the loops must keep this
		// order; it also queues second and later copies, which are queued again below.
		for(String eachTerm: searchTerms) {
			if(eachTerm.startsWith(SEARCH_BY_STATUS)) {
				statusFieldCount ++;
				if(statusFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_COMMIT)) {
				commitFieldCount ++;
				if(commitFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_MEDIA_ACCESS)) {
				accessFieldCount ++;
				if(accessFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_MEDIA_LINK_STATUS)) {
				mediaLinkFieldCount ++;
				if(mediaLinkFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_RECORD_LINK_STATUS)) {
				recordLinkFieldCount ++;
				if(recordLinkFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_LABEL_STARRED)) {
				starFieldCount ++;
				if(starFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} 
		}
		//second pass: drop every term of a field that appeared more than once
		for(String eachTerm: searchTerms) {
			if(eachTerm.startsWith(SEARCH_BY_STATUS)) {
				if(statusFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_COMMIT)) {
				if(commitFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_MEDIA_ACCESS)) {
				if(accessFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_MEDIA_LINK_STATUS)) {
				if(mediaLinkFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_RECORD_LINK_STATUS)) {
				if(recordLinkFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} else if(eachTerm.startsWith(SEARCH_BY_LABEL_STARRED)) {
				if(starFieldCount>1) {
					termsToRemove.add(eachTerm);
				}
				continue;
			} 
		}
		// removeAll drops every element equal to a queued term, so terms queued twice do no harm.
		searchTerms.removeAll(termsToRemove);
		
	}

}

package com.selmevia.insight.core.dao.http;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.orion.editor.domain.Schema;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Asks the editor's library service (/editor/e/library/...) for its publish activity and collection
 * schemas.
 */
public class LibraryHttpDao {

	private static final Logger log = Logger.getLogger(LibraryHttpDao.class);

	/** The reply header holding the number of log entries. */
	private static final String TOTAL_HEADER = "Total";

	private String baseUrl = "http://127.0.0.1:8080/editor/e/library";

	private RestTemplate restTemplate = new RestTemplate();

	/**
	 * The URL of the editor's library service, e.g. http://127.0.0.1:8080/editor/e/library.
	 */
	public void setBaseUrl(String baseUrl) {
		// Drops one trailing slash so that appending "/activities" or "/schema" does not produce a
		// double slash.
		this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
	}

	/**
	 * @return one page (from 0) of the publish log entries of the collections that were processed,
	 *         with the number of the last page.
	 */
	public ActivityResult getPublishEntities(List<String> collectionIds, int pageNo, int pageSize) {
		// The page entries come from the reply body, and the page count comes from its Total
		// header.
		ResponseEntity<List<PublishEntity>> reply = getActivities(collectionIds, pageNo, pageSize);
		return new ActivityResult(reply.getBody(), lastPageNo(total(reply), pageSize));
	}

	/**
	 * @return the number of processed publish log entries of the collections.
	 */
	public int getActivityTotal(List<String> collectionIds) {
		// Asks for a one-entry page only to read the Total header of the reply; the body is
		// discarded.
		return total(getActivities(collectionIds, -1, 1));
	}

	/**
	 * @return the number (from 0) of the last page of the collections' publish log.
	 */
	public int getLastActivityPageNo(List<String> collectionIds, int pageSize) {
		// Makes its own request to the service, separate from any page already fetched.
		return lastPageNo(getActivityTotal(collectionIds), pageSize);
	}

	/**
	 * @return the schema of the collection (inst~coll~unique) as the editor shares it.
	 */
	public SharedSchema getSharedSchema(String collectionId) {
		try {
			// SharedSchema takes the raw XML text, while getSchema below parses the text into a
			// dom4j document first.
			return new SharedSchema(getSchemaXml(collectionId));
		}
		catch (DocumentException e) {
			// The checked parse failure is rethrown unchecked, like the other failures of this
			// class.
			throw new DataRetrievalFailureException("The schema of " + collectionId + " could not be read", e);
		}
	}

	/**
	 * @return the editor's schema of the collection (inst~coll~unique).
	 */
	public Schema getSchema(String collectionId) {
		try {
			return new Schema(new LunaCollectionId(collectionId), DocumentHelper.parseText(getSchemaXml(collectionId)));
		}
		catch (DocumentException e) {
			throw new DataRetrievalFailureException("The schema of " + collectionId + " could not be read", e);
		}
	}

	private ResponseEntity<List<PublishEntity>> getActivities(List<String> collectionIds, int pageNo, int pageSize) {
		// fromHttpUrl accepts only http and https URLs, so baseUrl must be one of those. Only
		// PROCESSED entries are asked for.
		UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(baseUrl + "/activities")
				.queryParam("status", PublishEntity.statusType.PROCESSED.name())
				.queryParam("pageNo", pageNo)
				.queryParam("pageSize", pageSize);
		// With null ids no collectionId parameter is sent. Otherwise the parameter repeats once
		// per id, e.g. collectionId=a&collectionId=b.
		if (collectionIds != null) {
			for (String id : collectionIds) {
				uri.queryParam("collectionId", id);
			}
		}
		String url = uri.build().encode().toUriString();
		try {
			log.debug("getActivities(..): " + url);
			// The anonymous ParameterizedTypeReference keeps the element type PublishEntity for
			// the converter, which List.class alone would lose.
			return restTemplate.exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<List<PublishEntity>>() {
			});
		}
		catch (RestClientException e) {
			// HTTP and I/O failures of the call leave as Spring's unchecked data access failure,
			// carrying the URL.
			throw new DataAccessResourceFailureException("The editor's publish activity could not be read: " + url, e);
		}
	}

	private String getSchemaXml(String collectionId) {
		String url = UriComponentsBuilder.fromHttpUrl(baseUrl + "/schema").queryParam("collectionId", collectionId)
				.build().encode().toUriString();
		String xml;
		try {
			xml = restTemplate.getForObject(url, String.class);
		}
		catch (RestClientException e) {
			// Same wrapping as getActivities, so callers see only Spring data access failures.
			throw new DataAccessResourceFailureException("The editor's schema could not be read: " + url, e);
		}
		// A null or blank reply fails here, so the XML parsers in getSchema and getSharedSchema
		// never get empty text.
		if (StringUtils.isBlank(xml)) {
			throw new DataRetrievalFailureException("The editor has no schema for the collection " + collectionId);
		}
		return xml;
	}

	private static int total(ResponseEntity<?> reply) {
		// A missing or non-numeric Total header counts as 0 entries rather than throwing.
		return NumberUtils.toInt(reply.getHeaders().getFirst(TOTAL_HEADER), 0);
	}

	private static int lastPageNo(int total, int pageSize) {
		// Avoids dividing by zero. An empty log, or a missing Total header, still reports page 0
		// as the last page.
		if (pageSize <= 0 || total <= 0) {
			return 0;
		}
		// Pages count from 0, so with 25 entries and a page size of 10 this gives (25 - 1) / 10 =
		// 2 (pages 0, 1 and 2), and with 20 entries it gives 1.
		return (total - 1) / pageSize;
	}
}

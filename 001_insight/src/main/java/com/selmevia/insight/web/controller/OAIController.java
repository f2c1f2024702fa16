package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.DateUtils;
import org.apache.lucene.document.DateTools;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * OAI-PMH controller
 */
public class OAIController
  extends MultiActionController
{

	protected InsightFacade insight;

	protected int resultSize = 50;

	protected String oaiView = "oaiView";
	
	protected String accessErrorView = "accessErrorView";

	public static final String OAIPrefix = "oai_dc";

	public static final String DEFAULT_TIME = "1979-01-01T00:00:00Z";

  /** Name of the processed-date field used for the record datestamps. */
  public static final String TIMESTAMP_FIELD_NAME = "_processedDateMilli";

  public static final String RESUMPTION_TOKEN_DELIMITER = ":";

	public static final String ERROR_BAD_ARGUMENT = "badArgument";

	public static final String ERROR_BAD_VERB = "badVerb";

	public static final String ERROR_BAD_RESUMPTION_TOKEN = "badResumptionToken";

	public static final String ERROR_NO_RECORDS_MATCH = "noRecordsMatch";

	public static final String ERROR_ID_DOES_NOT_EXIST = "idDoesNotExist";

	public static final String ERROR_CANNOT_DESSEMINATE_FORMAT = "cannotDisseminateFormat";

	public static final String[] ARG_IDENTIFY = { "Identify" };

	public static final String[] ARG_GETRECORD = { "GetRecord", "identifier", "metadataPrefix" };

	public static final String[] ARG_LISTIDENTIFIERS = { "ListIdentifiers", "from", "until", "metadataPrefix", "set",
			"resumptionToken" };

	public static final String[] ARG_LISTMETADATAFORMATS = { "ListMetadataFormats", "identifier" };

	public static final String[] ARG_LISTRECORDS = { "ListRecords", "from", "until", "metadataPrefix", "set",
			"resumptionToken" };

	public static final String[] ARG_LISTSETS = { "ListSets", "resumptionToken" };

	public static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'" };

	/**
	 * Sets oaiView.
	 * 
	 * @param oaiView String
	 */
	public void setOaiView(String oaiView) {
		this.oaiView = oaiView;
	}

	/**
	 * Sets insight.
	 * 
	 * @param insight InsightFacade
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Handles the Identify verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	public ModelAndView handleIdentifyRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);

		mv.addObject("baseURL", ParameterManager.getWebAppServletContext(request) + "/oai");
		mv.addObject("repositoryName", insight.getOaiRepositoryName());
		mv.addObject("protocolVersion", "2.0");
		mv.addObject("earliestDatestamp", DEFAULT_TIME);
		mv.addObject("deletedRecord", "no");
		mv.addObject("granularity", "YYYY-MM-DDThh:mm:ssZ");
		mv.addObject("adminEmail", insight.getOaiRepositoryAdminEmail());
		mv.addObject("verb", ARG_IDENTIFY[0]);
		return mv;
	}

	/**
	 * Handles the OAI-PMH request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs
	 * @throws DataAccessException if errors occurs returning data from the data store
	 */
	public ModelAndView dispatchRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView("oaiView");

		String verb = request.getParameter("verb");
		String errType = "";

		// First, we handle bad arguments
		// bad verbs and bad args return an error immediately, the rest
		// are collected and reported at the end

		if (!validateVerb(verb)) {
			mv.addObject("error", ERROR_BAD_VERB);

			return mv;
		}

		if (!validateParameters(request)) {
			mv.addObject("error", ERROR_BAD_ARGUMENT);

			return mv;
		}

		// Identify, ListSets and ListMetadataFormats need no further checks beyond the parameter
		// names.
		if (verb.equalsIgnoreCase(ARG_IDENTIFY[0])) {
			return handleIdentifyRequest(request, response);
		}

		if (verb.equalsIgnoreCase(ARG_LISTSETS[0])) {
			return handleListSetsRequest(request, response);
		}

		if (verb.equalsIgnoreCase(ARG_LISTMETADATAFORMATS[0])) {
			return handleListMetadataFormatsRequest(request, response);
		}

		if (verb.equalsIgnoreCase(ARG_GETRECORD[0])) {
			String prefix = request.getParameter(ARG_GETRECORD[2]);
			String identifier = request.getParameter(ARG_GETRECORD[1]);

			// Check to make sure that both the identifier and prefix are here...
			if (prefix == null || identifier == null) {
				errType = ERROR_BAD_ARGUMENT;
			} else {
				return handleGetRecordRequest(request, response);
			}
		}

		if (verb.equalsIgnoreCase(ARG_LISTIDENTIFIERS[0])) {
			String from = request.getParameter(ARG_LISTIDENTIFIERS[1]);
			String until = request.getParameter(ARG_LISTIDENTIFIERS[2]);
			String token = request.getParameter(ARG_LISTIDENTIFIERS[5]);
			String metadataPrefix = request.getParameter(ARG_LISTIDENTIFIERS[3]);

			// A resumption token is exclusive: it must be known, and it may not come with a
			// metadataPrefix.
			if (token != null) {
				ResumptionToken rt = insight.getResumptionToken(token);

				if (rt == null) {
					errType = ERROR_BAD_RESUMPTION_TOKEN;
				} else {
					if (metadataPrefix != null) {
						errType = ERROR_BAD_ARGUMENT;
					}
				}
			} else {
				if (metadataPrefix == null) {
					errType = ERROR_BAD_ARGUMENT;
				} else {
					if (from != null || until != null) {
						errType = validDate(from, until);
					}
				}
			}

			if (errType.equalsIgnoreCase("")) {
				return handleListIdentifiersRequest(request, response);
			}
		}

		if (verb.equalsIgnoreCase(ARG_LISTRECORDS[0])) {
			String from = request.getParameter(ARG_LISTRECORDS[1]);
			String until = request.getParameter(ARG_LISTRECORDS[2]);
			String prefix = request.getParameter(ARG_LISTRECORDS[3]);
			String token = request.getParameter(ARG_LISTRECORDS[5]);

			// ListRecords needs a non-empty prefix or a token; a known token is checked only when
			// no dates are given.
			if ((prefix == null && token == null) || (prefix != null && prefix.length() == 0)) {
				errType = ERROR_BAD_ARGUMENT;
			} else {
				if (from == null && until == null) {
					if (token != null && insight.getResumptionToken(token) == null) {
						errType = ERROR_BAD_RESUMPTION_TOKEN;
					}
				} else {
					errType = validDate(from, until);
				}
			}

			if (errType.equalsIgnoreCase("")) {
				return handleListRecordsRequest(request, response);
			}
		}

		// Finally, put all the errors together...
		if (errType.length() == 0) {
			errType = ERROR_BAD_VERB;
		}

		mv.addObject("error", errType);

		return mv;

	} // end dispatchRequest

	/**
	 * Handles the ListIdentifiers verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	public ModelAndView handleListIdentifiersRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		return handleListRecords(request, response, ARG_LISTIDENTIFIERS[0]);
	}

	/**
	 * Handles the GetRecord verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	public ModelAndView handleGetRecordRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		return handleListRecords(request, response, ARG_GETRECORD[0]);
	}

	/**
	 * Handles the ListSets verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView handleListSetsRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		List<MediaCollection> collections = authenticable.getMediaCollections();

		for (MediaCollection mc : collections) {
			this.logger.info(mc);
		}

		mv.addObject("sets", collections);
		mv.addObject("verb", ARG_LISTSETS[0]);

		return mv;
	}

	/**
	 * Handles the ListRecords verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	public ModelAndView handleListRecordsRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {
		return handleListRecords(request, response, ARG_LISTRECORDS[0]);
	}

	/**
	 * Handles the ListMetadata formats verb request.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ModelAndView
	 * @throws ServletException if errors occurs, should never occur
	 * @throws DataAccessException if errors occurs, should never occur
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView handleListMetadataFormatsRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, DataAccessException {

		ModelAndView mv = new ModelAndView(oaiView);

		String identifier = request.getParameter(ARG_LISTMETADATAFORMATS[1]);
		String headerUri = null;
		if (identifier != null && !identifier.isEmpty()) {
			headerUri = identifier;
			// Only the part after the last ':' is used as the media id, while the full identifier
			// is kept for the response header.
			String arrStr[] = identifier.split(":");
			if (arrStr != null) {
				identifier = arrStr[arrStr.length -1];
			}
		}

		List<MediaCollection> collections = new ArrayList<>();
		String errType = null;

		// An identifier whose collection is unknown yields idDoesNotExist; without an identifier,
		// formats are listed for the caller's collections only when there is exactly one.
		if (identifier != null) {
			// Get the collection the identified media belongs to
			MediaCollection mc = insight.getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMediaId(identifier));

			if (mc == null) {
				errType = ERROR_ID_DOES_NOT_EXIST;
			} else {
				collections.add(mc);
			}

		} else {
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			List allPubCollections = authenticable.getMediaCollections();
			if (allPubCollections.size() == 1) {
				collections.addAll(allPubCollections);
			}
		}


		mv.addObject("verb", ARG_LISTMETADATAFORMATS[0]);
		mv.addObject("identifier", headerUri);
		mv.addObject("collections", collections);
		mv.addObject("error", errType);

		return mv;
	}

	/**
	 * Handles multiple verb requests.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param type String
	 * @return ModelAndView
	 */
	@SuppressWarnings("unchecked")
	private ModelAndView handleListRecords(HttpServletRequest request, HttpServletResponse response, String type) {

		ModelAndView mv = new ModelAndView(this.oaiView);

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		List<MediaCollection> collections = authenticable.getMediaCollections();

		String query = "";
		String errType = "";
		String verb = type;
		HashMap<String, String> timeMap = new HashMap<String, String>();
		int offset = 0;

		String from = request.getParameter(ARG_LISTRECORDS[1]);
		String until = request.getParameter(ARG_LISTRECORDS[2]);
		String prefix = request.getParameter(ARG_LISTRECORDS[3]);
		String set = request.getParameter(ARG_LISTRECORDS[4]);
		String identifier = request.getParameter(ARG_GETRECORD[1]);
		String token_ = request.getParameter(ARG_LISTRECORDS[5]);
		String reservedNextToken = "";
		resultSize = insight.getOaiResultPageSize();

		// Keep the full identifier for the header, search by its last ':'-separated part
    String headerIdUri = null;
    if (identifier != null && !identifier.isEmpty()) {
			headerIdUri = identifier;
      String arrStr[] = identifier.split(":");
      if (arrStr != null) {
        identifier = arrStr[arrStr.length -1];
      }
    }

		if (token_ != null && token_.length() > 0) {
			ResumptionToken rt = insight.getResumptionToken(token_);

			// The token is honoured only when it was saved for the same verb; its set, prefix,
			// dates and offset then replace any request values, so a resumed page repeats the
			// first query.
			if (rt != null && rt.getOaiVerb().equalsIgnoreCase(type)) {
				verb = rt.getOaiVerb();
				from = rt.getFrom();
				until = rt.getUntil();
				prefix = rt.getMetadataPrefix();
				set = rt.getSet();
				offset = rt.getOffset();
				reservedNextToken = rt.getReservedNextToken();

				logger.info("Resumption token found: " + token_ + " verb: " + verb + " set: " + set + " metadataPrefix: "
								+ prefix + " from: " + from + " until: " + until + " offset: " + offset + " nextToken: "
								+ reservedNextToken);
			} else {
				errType = ERROR_BAD_RESUMPTION_TOKEN;
			}
		}

		// With listRecords and listIdentifiers, the presence of the extensive parameters (i.e set,
		// dates, etc.) indicates that the result collections will be restricted accordingly. The
		// implication is that the accessing user has access to the resulting
		// collections. To account for this, two additional error cases are added: when the set parameter
		// selects more than one collection, or when no accessible collection remains...

		List<MediaCollection> mc = new ArrayList<MediaCollection>();
		// For GetRecord, the identifier's collection id is looked up among the caller's
		// collections only, so a record in a collection the caller cannot access resolves to null.
		if (type.contains(ARG_GETRECORD[0]) && identifier != null) {
		  // we are using the identifier for a GetRecord as a collection id to prevent
		  // enumerating the entire collection.
      MediaCollection selectedCollection = getMediaCollectionFromList(collections,
                      InsightCoreUtils.getCollectionIdFromLunaMediaId(identifier));
      mc.add(selectedCollection);
		}
		 else if (set != null) {
			mc.addAll(MediaCollectionUtils.getSelectedCollections(collections, set));
		} else {
			mc.addAll(collections);
		}

		// Null entries, such as an inaccessible GetRecord collection, are dropped so an empty list
		// falls through to the access checks below.
		mc.removeAll(Collections.singleton(null));

		// ListRecords and ListIdentifiers with no accessible collection end in the access error
		// view; GetRecord continues and reports idDoesNotExist below.
		if (mc == null || mc.size() == 0) {
			if (!type.contains(ARG_GETRECORD[0])) {
				mv = new ModelAndView("accessErrorView");
				mv.addObject("error", WebMessageManager
										.getMessage(MessageManager.MessageKeys.OAI_REQUESTED_COLLECTION_NOT_ACCESSIBLE, request));
				return mv;
			}
		} else if (mc.size() > 1 && set != null) {
			mv = new ModelAndView("accessErrorView");
			mv.addObject("error", WebMessageManager
									.getMessage(MessageManager.MessageKeys.OAI_MULTIPLE_COLLECTIONS_SELECTED, request));
			return mv;
		}

		List<MediaFieldRelation> mfr = insight.getMediaFieldRelations(mc, "DUBLIN CORE");
		Map<String, Map<String, List<String>>> fieldMappings = insight.getOrderedMediaFieldRelations(mc, "DUBLIN CORE");

		MediaSearchCriteria msc = new MediaSearchCriteria();
		List<MediaField> mediaFields = insight.getMediaFields(mc);
		// Add the processed-date field to the results because it is needed for the record datestamps
    mediaFields.add(new MediaField(0,0,TIMESTAMP_FIELD_NAME, TIMESTAMP_FIELD_NAME, 0));

		logger.info("media Fields:" + mediaFields + "(" + mediaFields.size() + ")");

		msc.setMediaFields(mediaFields);

		MediaSearchUtils.addFacetsToSeachCriteria(request, msc);

		addSortFieldsToSeachCriteria(mc, msc);

		// When exactly one bound is given, the other is filled in: the current time rounded to
		// seconds for until, or DEFAULT_TIME for from. This keeps the range query below two-sided.
		if (from == null ^ until == null) {
			if (until == null) {
				// Use the current time, rounded to seconds, as the missing upper bound
        Date dateUntil = new Date(System.currentTimeMillis());
        dateUntil = DateTools.round(dateUntil, DateTools.Resolution.SECOND);
				until = formatDate(dateUntil);
			} else {
				from = DEFAULT_TIME;
			}
		}


    // An unparseable from or until becomes badArgument, and then no date range is added to the
    // query; a day-only until covers that whole day up to its last millisecond.
    if ((from != null && parseDate(from, false) == null) || (until != null && parseDate(until, true) == null)) {
			errType = ERROR_BAD_ARGUMENT;
    } else if (from != null && until != null) {
        query += TIMESTAMP_FIELD_NAME + "=" + formatDate(parseDate(from, false)) + "..."
				    			+ formatDate(parseDate(until, true));
    }

		try {
			if (identifier != null && identifier.length() > 0) {
				List ids = new ArrayList();
				ids.add(identifier);

				msc.findSpecificMedia(ids, mc);
			} else {
				msc.parse(query, mc);
			}
		} catch (InvalidSearchQuery isc) {
			errType = ERROR_BAD_ARGUMENT;
		}

		// With no date range the criteria are set to all media in the selected collections, which
		// applies on top of an identifier search already set above.
		if (query.length() == 0) {

			try {
				msc.findAllMedia(mc);
			} catch (InvalidSearchQuery ex) {
				Logger.getLogger(OAIController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		MediaSearchResult sr = this.insight.findMedia(msc, offset, resultSize);

		List<MediaResult> results = new ArrayList<MediaResult>();

		// Later checks take precedence: a wrong prefix overrides idDoesNotExist, which overrides
		// noRecordsMatch, and a misaligned token overrides all three.
		if (errType.equalsIgnoreCase("")) {
			if (sr == null || sr.getSize() == 0) {
				errType = ERROR_NO_RECORDS_MATCH;
			}

			if (identifier != null && (sr == null || sr.getSize() == 0)) {
				errType = ERROR_ID_DOES_NOT_EXIST;
			}

			// A prefix other than oai_dc is accepted only when it selects one of the chosen
			// collections.
			if (prefix == null || (!prefix.equals(OAIPrefix)
              && MediaCollectionUtils.getSelectedCollections(mc, prefix).size() == 0)) {
				errType = ERROR_CANNOT_DESSEMINATE_FORMAT;
			}

			// A token offset that is not a multiple of the page size is rejected, so changing the
			// configured page size makes tokens saved earlier fail once they are reused.
			if (token_ != null && (offset % resultSize) > 0) {
				errType = ERROR_BAD_RESUMPTION_TOKEN;
			}
		}

		long totalNumberOfResults = 0;

		if (sr != null) {
			totalNumberOfResults = sr.getTotalNumberOfResults();

			this.logger.debug(
              "oai result size: " + sr.getSize() + " - " + sr.getResults().size() + " | " + totalNumberOfResults);

			for (Iterator<MediaResult> it = sr.getResults().iterator(); it.hasNext(); ) {
				MediaResult res = it.next();
				Object item = res;
				String date = findFieldValue(TIMESTAMP_FIELD_NAME, res);

				timeMap.put(res.getIdentity().toString(), date);

				// Get the actual media object for GetRecord and ListRecords requests instead of
				// ListIdentifiers
				if (type.toLowerCase().contains("record")) {
					item = this.insight.getMedia(SessionManager.getCredentials(request), res.getIdentity(), true);
				}

				((List) results).add(item);
			}
		}

		mv.addObject("error", errType);
		mv.addObject("verb", type);
		mv.addObject("identifier", headerIdUri);
		mv.addObject("metadataPrefix", prefix);
		mv.addObject("set", set);
		mv.addObject("from", from);
		mv.addObject("until", until);
		mv.addObject("collections", mc);
		mv.addObject("mediaFieldRelations", mfr);
		mv.addObject("fieldMappings", fieldMappings);
		mv.addObject("results", results);
		mv.addObject("timeMap", timeMap);
		mv.addObject("resumptionToken", token_);
		mv.addObject("totalNumberOfResults", totalNumberOfResults);
		mv.addObject("additionalIdentifiers", this.insight.getOaiAdditionalIdentifiers());
		mv.addObject("offset", offset);

		String nextToken = "";
		// A next token is saved only while results remain beyond this page, e.g. with a page size
		// of 50, offset 100 and 120 results, offset 150 gets a token; at 150 or more results, a
		// further token at offset 150 follows.
		if (resultSize < totalNumberOfResults && offset + resultSize < totalNumberOfResults) {
			nextToken = this.insight.saveResumptionToken(verb, set, prefix, from, until, (offset + resultSize),
							reservedNextToken);

			mv.addObject("nextToken", nextToken);
		}

		logger.info("totalNumResults: " + totalNumberOfResults + " token: " + token_ + " nextToken: "
						+ nextToken + " resultsSize: " + resultSize + " offset: " + offset);

		return mv;
	}

	/**
	 * Collection ids are compared ignoring case; null is returned when the list or id is null or
	 * nothing matches.
	 */
	protected MediaCollection getMediaCollectionFromList(List<MediaCollection> msc, String collectionId) {
		if (msc != null && collectionId != null) {
			for (MediaCollection mc : msc) {
				if (mc.getId().equalsIgnoreCase(collectionId)) {
					return mc;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the default sort fields to the search criteria.
	 * If the number of media collections is different than one,
	 * then no default sort fields are used.
	 * @param mcs the selected media collections.
	 * @param searchCriteria The current search criteria.
	 */
	private void addSortFieldsToSeachCriteria(List<MediaCollection> mcs, MediaSearchCriteria searchCriteria) {
		
		// Only one collection, otherwise do nothing
		if (mcs.size() == 1 && mcs.get(0) != null) {
			searchCriteria.addSortField( mcs.get(0).getDefaultCollectionSortFields());
		}
	}

	/**
	 * Parses an OAI-PMH date.
	 * @param date String
	 * @param isEndTime boolean
	 * @return Date, or null if the date cannot be parsed
	 */
	private Date parseDate(String date, boolean isEndTime) {
    // A day-only end date is moved to the last millisecond of that day, e.g. 2000-01-05 becomes
    // 2000-01-05T23:59:59.999.
    if (isEndTime && dayResolution(date)) {
      // The end time for a date in day resolution will always be the end of that day.
		  try {
        Date endDate = DateUtils.parseDate(date, DATE_PATTERNS);
        endDate = DateUtils.addDays(endDate, 1);
        endDate = DateUtils.addMilliseconds(endDate, -1);
        return endDate;
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    try {
      return DateUtils.parseDate(date, DATE_PATTERNS);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
	}

  /**
   * Formats the date to be compatible with the OAI-PMH protocol.
   * @param date the date to be formated
   * @return the formated date
   */
  private String formatDate(Date date) {
    // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe; it
    // uses the server's default time zone despite the literal 'Z'.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    return formatter.format(date);
  }

  /**
   * Checks whether a date is parseable with day resolution.
   * @param date the date to be parsed
   * @return true if the date can be parsed with day resolution
   */
  private boolean dayResolution(String date) {
    String dayPattern[] = {"yyyy-MM-dd"};
    try {
      DateUtils.parseDate(date, dayPattern);
      return true;
    } catch (ParseException e) {
      return false;
    }
  }
	/**
	 * Checks if a date is valid.
	 * @param from from as defined in the OAI-PMH protocol
	 * @param until until as defined in the OAI-PMH protocol
	 * @return if valid, it returns an empty string, if not it returns a specific error
	 * in the degree to which the date is invalid.
	 */
	private String validDate(String from, String until) {
		String errType = "";
		Date f = null;
		Date u = null;
		Date e = null;

		if (from != null) {
			try {
				f = DateUtils.parseDate(from, DATE_PATTERNS);
			} catch (Exception pe) {
				pe.printStackTrace();
				errType = ERROR_BAD_ARGUMENT;
			}
		}

		if (until != null) {
			try {
				u = DateUtils.parseDate(until, DATE_PATTERNS);
				e = DateUtils.parseDate(DEFAULT_TIME, DATE_PATTERNS);
			} catch (Exception pe) {
				pe.printStackTrace();
				errType = ERROR_BAD_ARGUMENT;
			}
		}

		// Bounds with different lengths mix day and second granularity and are rejected, e.g. a
		// day-only from with a full timestamp until.
		if (from != null && until != null && from.length() != until.length()) {
			errType = ERROR_BAD_ARGUMENT;
		} else if (u != null && f != null && u.before(f)) {
			errType = ERROR_BAD_ARGUMENT;
		} else if (u != null && e != null && u.before(e)) {
			errType = ERROR_NO_RECORDS_MATCH;
		}

		return errType;
	}

	/**
	 * Finds a field value.
	 * @param fieldName String
	 * @param res MediaResult
	 * @return String
	 */
	private String findFieldValue(String fieldName, MediaResult res) {
		String toReturn = "";

		// When several values carry the field name the last one wins; an empty string is returned
		// when none match.
		for (MediaFieldValue mfv : res.getFieldValues()) {
			try {
				if (mfv.getField().getFieldName() != null
             && mfv.getField().getFieldName().equalsIgnoreCase(fieldName)) {
					toReturn = mfv.getValue().toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return toReturn;
	}

	/**
	 * Validates a verb.
	 * @param verb String
	 * @return boolean
	 */
	private boolean validateVerb(String verb) {
		if (verb == null) {
			return false;
		}

		else if (verb.equalsIgnoreCase(ARG_IDENTIFY[0])) {
			return true;
		} else if (verb.equalsIgnoreCase(ARG_GETRECORD[0])) {
			return true;
		} else if (verb.equalsIgnoreCase(ARG_LISTIDENTIFIERS[0])) {
			return true;
		} else if (verb.equalsIgnoreCase(ARG_LISTMETADATAFORMATS[0])) {
			return true;
		} else if (verb.equalsIgnoreCase(ARG_LISTRECORDS[0])) {
			return true;
		} else if (verb.equalsIgnoreCase(ARG_LISTSETS[0])) {
			return true;
		}

		return false;
	}

	/**
	 * Validates a request.
	 * @param request HttpServletRequest
	 * @return boolean
	 */
	private boolean validateParameters(HttpServletRequest request) {
		Map params = request.getParameterMap();
		Iterator iterator = params.entrySet().iterator();
		String[] checkList = null;
		String verb = request.getParameter("verb");

		if (verb == null) {
			return false;
		}

		if (verb.equalsIgnoreCase(ARG_IDENTIFY[0])) {
			checkList = ARG_IDENTIFY;
		} else if (verb.equalsIgnoreCase(ARG_GETRECORD[0])) {
			checkList = ARG_GETRECORD;
		} else if (verb.equalsIgnoreCase(ARG_LISTIDENTIFIERS[0])) {
			checkList = ARG_LISTIDENTIFIERS;
		} else if (verb.equalsIgnoreCase(ARG_LISTMETADATAFORMATS[0])) {
			checkList = ARG_LISTMETADATAFORMATS;
		} else if (verb.equalsIgnoreCase(ARG_LISTRECORDS[0])) {
			checkList = ARG_LISTRECORDS;
		} else if (verb.equalsIgnoreCase(ARG_LISTSETS[0])) {
			checkList = ARG_LISTSETS;
		} else {
			return false;
		}

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String name = (String) entry.getKey();
			String[] values = (String[]) entry.getValue();

			// The verb parameter itself is skipped; every other name must be listed for that verb,
			// ignoring case.
			if (name.equalsIgnoreCase("verb")) {
				continue;
			}

			if (!ParsingUtils.equalsIgnoreCase(name, checkList)) {
				return false;
			} else if (values.length > 1) {
				return false;
			}
		}

		return true;
	}

}

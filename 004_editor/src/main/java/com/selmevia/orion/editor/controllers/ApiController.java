/*
 * Exposes an OAuth-checked REST API for one collection's records, record-to-media links, nested
 * entities inside records, media batches and media lookups. Each handler first checks the
 * request's OAuth state, resolves the calling user through the shared helper, then reads path
 * variables, query parameters or an XML body and calls the editor service, committing the index
 * after writes. Failures are raised as RestApiException and the class's exception handler turns
 * them into an XML error body with a matching HTTP status. setInscribe must run before any
 * request, because it sets both the editor service and the helper that every handler uses to find
 * the user.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.rest.RestError;
import com.selmevia.inscribe.domain.rest.RestResponse;
import com.selmevia.inscribe.domain.rest.RestResult;
import com.selmevia.inscribe.domain.rest.RestResults;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.exceptions.RestApiException;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.RecordXMLMapper;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamResult;

import net.oauth.OAuthAccessor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/api")
public class ApiController {

	/**
	 * Editor service that every handler goes through for schemas, records, media searches,
	 * mappings and index commits; set by setInscribe.
	 */
	protected Editor inscribe;
	
	/**
	 * Null until setInscribe runs; handlers call getUser on it without a null check, so the setter
	 * must run first.
	 */
	protected ControllerHelper controllerHelper = null;

	/**
	 * Used only by the RestApiException handler to write RestError objects as XML.
	 */
	protected Jaxb2Marshaller jaxbMarshaller_;
	
	private static final Logger logger = Logger.getLogger(ApiController.class);
	
    public static final String SEP = System.getProperty("file.separator");
    
    public static final String JSON = "application/json";
    
    public static final int BUF_SIZE = 4096;

    
	
	/**
	 * Creates one record per matching node in the XML body and returns one result entry per node.
	 * A failure on one node becomes a RestError entry and the loop goes on to the next, while a
	 * body that cannot be parsed, or a schema lookup that fails, ends the whole request with 400.
	 */
	@RequestMapping(value = "/collections/{collectionId}", method = RequestMethod.POST)
   @ResponseBody
   public RestResults addRecords(HttpServletRequest request, HttpServletResponse response,
   							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		// Always true here, so every record created through this endpoint is saved with status
		// "1".
		boolean autoEnable = true;
		
		User user = controllerHelper.getUser(request);
		
		String data = getContentBody(request);
		
		// An optional batchId query parameter; when it is missing or not a number, parseLong
		// throws, the empty catch swallows it and batchId stays -1, which the loop below treats as
		// "no batch given".
		String paramBatchId = request.getParameter("batchId");
		long batchId = -1;
		
		try {
			
			batchId = Long.parseLong(paramBatchId);
			
		} catch(Exception e) {
			
		}
		
		try {
			
			Document d = CollectionTools.parseXml(data);
			Schema schema = inscribe.getSchema(collectionId);
			// Picks out nodes named by the Record entity type in any of three casings, or by the
			// template's primary entity name, anywhere in the document.
			List<Element> recordNodes = getRecordNodes(schema, d);
			List<RestResponse> restResponses = new ArrayList<RestResponse>();

			
			logger.debug("Received data in batch: " + batchId + " [Record Nodes: " + recordNodes.size() + "]");
			
			for(Element el : recordNodes) {
				
				// Starts empty so the error message below can still show an id when generateId
				// itself fails.
				String id = "";
				
				try {
					
					id = inscribe.generateId(schema.getLunaCollectionId());
					Record r = new Record(schema, Template.entityType.Record,
							"", id, user);
					
					
					MediaImporter mediaImporter = new MediaImporter(inscribe);
					
					
					//create a default batch id if user didn't pass anything
					if(batchId < 0) {					
						// batchId is declared outside the loop, so only the first record fetches
						// the default batch; every later record in the same request reuses that
						// id. Example: no batchId parameter and three nodes means one
						// default-batch lookup and all three records saved in that batch.
						batchId = mediaImporter.getDefaultBatchId(CollectionService.getCollectionById(new LunaCollectionId(collectionId)), user);
					}
					
					r.setBatchId(batchId);
					
					if(autoEnable)
						r.setStatus("1");
					else
						r.setStatus("0");
					
					// The node is converted to the input form first, and then processEntity copies
					// it into the new record; processEntity relies on that converted form.
					RecordXMLMapper.convertToInputEx(el, schema.getTemplate().getPrimaryEntityName());
					RecordController.processEntity(r, el, false);
		
					
					logger.debug("Saving new record: " + id);
					inscribe.saveRecord(schema, Template.entityType.Record, id, 
							r.getDocument(), user, "loading record from API");
					// Commits after every record, so records saved before a later failure stay
					// saved and searchable even if the request ends with errors.
					inscribe.commitIndex();
					
					
					// The first value is a media-style id built from the collection id and the new
					// record id; the record id is also returned on its own.
					RestResult restResult = new RestResult(CollectionTools.constructLunaMediaId(
											schema.getLunaCollectionId(), r.getId(), null), 
								r.getId(), "", 1, "");
					restResponses.add(restResult);
					
					
				} catch (Exception e) {
					RestError restError = new RestError();
					restError.setCode(-1);
					// The root-cause message is used so the client sees the underlying error, not
					// a wrapper exception's text.
					restError.setMessage("Error in processing record." + 
							"[id: " + id + "] " +
							ExceptionUtils.getRootCauseMessage(e));
					restResponses.add(restError);
					
					logger.error("Error in creating this record! [id: " + id + "]", e);					
				}				

			}
			
			return new RestResults(restResponses);


		} catch (Exception e) {
			logger.error("Error in creating new records!", e);
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		

   }
	
	
	/**
	 * Replaces the primary entity of an existing record with the single record node in the request
	 * body and returns one success entry.
	 */
	@RequestMapping(value = "/collections/{collectionId}/records/{recordId}", method = RequestMethod.PUT)
   @ResponseBody
   public RestResults updateRecord(HttpServletRequest request, HttpServletResponse response,
   						 @PathVariable(value = "recordId") String recordId,
   						 @PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
				
		User user = controllerHelper.getUser(request);
		
		List<RestResponse> restResponses = new ArrayList<RestResponse>();
		
		Schema schema = null;
		List<Element> recordNodes = null;
		Record r = null;
		
		String data = getContentBody(request);
		
		try {
			
			schema = inscribe.getSchema(collectionId);
			Document d = CollectionTools.parseXml(data);
			recordNodes = getRecordNodes(schema, d);
			
			
			// Exactly one matching node is required; zero or several nodes give 400 before any
			// lookup happens.
			if (recordNodes == null || recordNodes.size() != 1) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Content body must have exactly one record.");
			}
			
			// StringUtils.isNumeric accepts digits only, so ids such as "-5" or "12a" are rejected
			// with 400.
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Record ID not valid.");
			}
						
			// Retrieve the record
			r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}					
			
		} catch (RestApiException ex) {
			
			// RestApiExceptions thrown above are passed on unchanged so their 400 or 404 status
			// reaches the handler and is not replaced by the generic branch.
			throw ex;
			
		} catch(Exception e) {
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			e.printStackTrace();
		}
		
		
		try {
			
			Element el = recordNodes.get(0);
			
			// Moves to the primary entity, removes it and adds a fresh empty one under the
			// template's primary entity name, so processEntity fills a clean entity and no old
			// field values remain.
			r.moveToPrimaryEntity();
			r.removeCurrentEntity();
			r.addEntity(schema.getTemplate().getPrimaryEntityName());
			RecordXMLMapper.convertToInputEx(el, schema.getTemplate().getPrimaryEntityName());
			RecordController.processEntity(r, el, false);
			
			// Saved under the recordId from the path, so the record keeps its id.
			inscribe.saveRecord(schema, Template.entityType.Record, 
								recordId, r.getDocument(), user, "loading record from API");
			inscribe.commitIndex();
			
			RestResult restResult = new RestResult(null, 
					r.getId(), null, 1, "The record was updated successfully.");
			restResponses.add(restResult);
			
			return new RestResults(restResponses);
			
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}

   }

	
	
	
	/**
	 * Deletes a record after checking that it exists; the response body is empty and the status
	 * stays at its default unless an error is raised.
	 */
	@RequestMapping(value = "/collections/{collectionId}/records/{recordId}", method = RequestMethod.DELETE)
   public void deleteRecord(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		try {
		
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Record ID not valid.");
			}
						

			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			// A lookup that returns null gives 404 before any delete is tried.
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to delete!");
			}					
			
			
			// The index commit follows the delete so later searches no longer return the removed
			// record.
			inscribe.deleteRecord(new LunaCollectionId(collectionId), recordId, user);		
			inscribe.commitIndex();

			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}

   }
	

	/**
	 * Links one media item to a record without touching its other links; passing null as the
	 * unlink list leaves existing mappings alone.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/media/{mediaId}", method = RequestMethod.POST)
	public void addMappings(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "mediaId") String mediaId,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;
		
		try {
			
			schema = inscribe.getSchema(collectionId);
		
			// Both ids must be non-empty and all digits; otherwise 400 before the record is
			// loaded.
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(mediaId) || !StringUtils.isNumeric(mediaId)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID or media ID.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}			
			
			List<String> mediaIds = new ArrayList<String> ();
			mediaIds.add(mediaId);
			
			inscribe.saveRecordMediaMapping(schema, recordId, mediaIds, null, user);
				
			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	

	/**
	 * Replaces a record's media links: every currently mapped media id goes into the unlink list
	 * and the path's media id into the link list, both sent in one saveRecordMediaMapping call.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/media/{mediaId}", method = RequestMethod.PUT)
	public void updateMappings(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "mediaId") String mediaId,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
			
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;
		
		try {
			
			schema = inscribe.getSchema(collectionId);

		
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(mediaId) || !StringUtils.isNumeric(mediaId)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID or media ID.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}	
			
			List<String> mediaToLink = new ArrayList<String> ();
			List<String> mediasToUnlink = new ArrayList<String> ();

			// Read from the record loaded above, so the unlink list reflects the mappings at the
			// moment of the request.
			List<String> mappedMedias = r.getMappedMedias();
			
			mediaToLink.add(mediaId);

			//existing media to be unlinked
			if(mappedMedias != null && mappedMedias.size() > 0) {
				
				for(String m : mappedMedias) {
					mediasToUnlink.add(m);	
					
				}
			}
			
			inscribe.saveRecordMediaMapping(schema, recordId, mediaToLink, mediasToUnlink, user);

	
		} catch (RestApiException ex) {
		
			throw ex;
		
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	
	
	/**
	 * Removes the link between one record and one media item, sending an empty link list and a
	 * one-item unlink list.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/media/{mediaId}", method = RequestMethod.DELETE)
	public void deleteMapping(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "mediaId") String mediaId,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;

		
		try {
			
			schema = inscribe.getSchema(collectionId);

		
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(mediaId) || !StringUtils.isNumeric(mediaId)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID or media ID.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}	
			
			List<String> mediaToLink = new ArrayList<String> ();
			List<String> mediasToUnlink = new ArrayList<String> ();

			
			mediasToUnlink.add(mediaId);

			inscribe.saveRecordMediaMapping(schema, recordId, mediaToLink, mediasToUnlink, user);

	
		} catch (RestApiException ex) {
		
			throw ex;
		
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	
	
	/**
	 * Links a record to the media item found by batch id and file name, not by media id.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/batch/{batchId}/filename/{filename:.*}", method = RequestMethod.POST)
	public void addMappingsByFilename(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "batchId") String batchId,
							@PathVariable(value = "filename") String filename,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;
		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
		
		try {
			
			// The file name is URL-decoded before it is checked and placed in the query, so
			// encoded characters such as %20 are matched as the characters they encode.
			filename = URLDecoder.decode(filename, "UTF-8");
			
			
			schema = inscribe.getSchema(collectionId);		
			
			// Validation runs after decoding, so a file name that decodes to an empty string is
			// rejected with 400.
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(batchId) || !StringUtils.isNumeric(batchId) ||
					StringUtils.isEmpty(filename)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID, batch ID or filename.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}	
			
			
			String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
			query += " AND " + MediaVo.INDEX_FIELD.FILENAME + ":" + filename;
			
			// Fields asked for in the media search result: the media id, the file name and three
			// size URLs.
			List<String> fields = new ArrayList<>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			fields.add("fileName");

			fields.add("urlSize0");
			fields.add("urlSize1");
			fields.add("urlSize2");

			// Start 0 and limit -1 are passed through to findMedia unchanged.
			InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1);

			//found media with passed in filename, only get 1st result and map it
			List<InscribeMedia> ims = mediaSearchResult.getMediaList();
			
			// When no media matches, nothing is mapped and the request still ends without an
			// error.
			if(ims != null && ims.size() > 0) {
				
				// Only the first hit is used, even when several media items in the batch share the
				// file name.
				InscribeMedia im = ims.get(0);
				List<String> mediaIds = new ArrayList<String> ();
				mediaIds.add(String.valueOf(im.getMediaId()));
				
				inscribe.saveRecordMediaMapping(schema, recordId, mediaIds, null, user);
				
			}
				
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	

	/**
	 * Same search as addMappingsByFilename, but the first hit replaces all of the record's current
	 * media links instead of being added beside them.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/batch/{batchId}/filename/{filename:.*}", method = RequestMethod.PUT)
	public void updateMappingsByFilename(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "batchId") String batchId,
							@PathVariable(value = "filename") String filename,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;
		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
		
		try {
			
			filename = URLDecoder.decode(filename, "UTF-8");


			schema = inscribe.getSchema(collectionId);		
			
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(batchId) || !StringUtils.isNumeric(batchId) ||
					StringUtils.isEmpty(filename)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID, batch ID or filename.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}	
			
			
			String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
			query += " AND " + MediaVo.INDEX_FIELD.FILENAME + ":" + filename;
			
			List<String> fields = new ArrayList<>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			fields.add("fileName");

			fields.add("urlSize0");
			fields.add("urlSize1");
			fields.add("urlSize2");

			InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1);

			List<InscribeMedia> ims = mediaSearchResult.getMediaList();
			
			// Without a matching media item the existing links are left as they are.
			if(ims != null && ims.size() > 0) {
				
				InscribeMedia im = ims.get(0);
				List<String> mediaToLink = new ArrayList<String> ();
				List<String> mediasToUnlink = new ArrayList<String> ();

				List<String> mappedMedias = r.getMappedMedias();
				
				//only get 1st match and get its media ID to map
				mediaToLink.add(String.valueOf(im.getMediaId()));

				//existing media to be unlinked
				if(mappedMedias != null && mappedMedias.size() > 0) {
					
					for(String m : mappedMedias) {
						mediasToUnlink.add(m);	
					}
					
				}
				
				inscribe.saveRecordMediaMapping(schema, recordId, mediaToLink, mediasToUnlink, user);

				
			}
        
		} catch (RestApiException ex) {
		
			throw ex;
		
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	
	/**
	 * Unlinks the first media item in the batch whose file name matches; with no match nothing
	 * changes.
	 */
	@RequestMapping(value = "/collections/{collectionId}/mappings/record/{recordId}/batch/{batchId}/filename/{filename:.*}", method = RequestMethod.DELETE)
	public void deleteMappingByFilename(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "batchId") String batchId,
							@PathVariable(value = "filename") String filename,
							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		Schema schema = null;
		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);

		
		try {
			
			filename = URLDecoder.decode(filename, "UTF-8");


			schema = inscribe.getSchema(collectionId);		
			
			if (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId) 
					|| StringUtils.isEmpty(batchId) || !StringUtils.isNumeric(batchId) ||
					StringUtils.isEmpty(filename)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID, batch ID or filename.");
			}
			
			
			Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
					recordId, user, -1, false);
			
			if (r == null) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}	
			
			// The link list stays empty, so the mapping call only removes.
			List<String> mediaToLink = new ArrayList<String> ();
			List<String> mediasToUnlink = new ArrayList<String> ();
			
			String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
			query += " AND " + MediaVo.INDEX_FIELD.FILENAME + ":" + filename;
			
			List<String> fields = new ArrayList<>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			fields.add("fileName");

			fields.add("urlSize0");
			fields.add("urlSize1");
			fields.add("urlSize2");

			InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1);

			List<InscribeMedia> ims = mediaSearchResult.getMediaList();
			
			
			//unlink the 1st media with filename matching
			if(ims != null && ims.size() > 0) {
				
				InscribeMedia im = ims.get(0);
				mediasToUnlink.add(String.valueOf(im.getMediaId()));

				inscribe.saveRecordMediaMapping(schema, recordId, mediaToLink, mediasToUnlink, user);
				
			}
        
		} catch (RestApiException ex) {
		
			throw ex;
		
		} catch(Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	
	
	/**
	 * Lists a page of records from one collection using a match-all quick search.
	 */
	@RequestMapping(value = "/collections/{collectionId}", method = RequestMethod.GET)
   @ResponseBody
   public InscribeMediaSearchResult getCollectionRecords(HttpServletRequest request, HttpServletResponse response,
   			@PathVariable(value = "collectionId") String collectionId) {
				
		validateOAuth(request);
		
		User user = this.controllerHelper.getUser(request);
		
		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);		
		
		//search result display setting params
		int pageOffset = 0;
        // Defaults of offset 0 and 50 results per page apply when the "os" and "pgs" parameters
        // are missing or not numbers.
        int pageSize = 50;
        
        
        String os = request.getParameter("os");
        String ps = request.getParameter("pgs");
        
        // Both values are parsed in one try block, so a failure on pgs leaves an already parsed os
        // in place. Example: os=20 with no pgs gives offset 20 and page size 50, while os missing
        // gives 0 and 50 whatever pgs holds.
        try {
        	pageOffset = Integer.parseInt(os);
        	pageSize = Integer.parseInt(ps);
        } catch (NumberFormatException ne) {
        	;
        }
		
		
		// Built only so the user-settings step below has a model to fill.
		ModelAndView mv = new ModelAndView("dummyView");
		
		ControllerHelper controllerHelper = new ControllerHelper(inscribe);
		controllerHelper.populateModelForUserSettings(request, mv);
		
		// Extra display fields per collection, taken from the collection and the request, which
		// handleSearch adds to the fields it asks for.
		Map<LunaCollectionId, List<String>> collectionDisplayFields = 
				MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);		
		
	
		try {
		
			List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
			collectionIdsToSearch.add(lunaCollectionId);
			
			// "*:*" is sent as a quick search, so every record in the collection can match; paging
			// comes from the values parsed above.
			return handleSearch("*:*" + " ", "", "", user,
					collectionIdsToSearch, true,
					pageOffset, pageSize, collectionDisplayFields, null);
		
		} catch (Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
		
	}
	
	
	/**
	 * Writes one record as XML straight to the response writer. The special id "blank", in any
	 * casing, returns a new empty record built from the schema instead of a stored one.
	 */
	@RequestMapping(value = "/collections/{collectionId}/records/{recordId}", method = RequestMethod.GET)
	@ResponseBody
	public void getRecord(HttpServletRequest request, HttpServletResponse response,
							@PathVariable(value = "recordId") String recordId,
							@PathVariable(value = "collectionId") String collectionId,
							@RequestParam(value = "rawMode", defaultValue = "0") int rawMode,
							@RequestParam(value = "includeEmptyFields", defaultValue = "0") int includeEmptyFields) {
		
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		Template.entityType type = Template.entityType.Record;

		try{
			// Any id other than "blank" must be non-empty and all digits.
			if (!StringUtils.equalsIgnoreCase(recordId, "blank") && (StringUtils.isEmpty(recordId) || !StringUtils.isNumeric(recordId))) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid record ID.");
			}
		
			Record r = null;
			if(StringUtils.equalsIgnoreCase(recordId, "blank")){
				final Schema schema = inscribe.getSchema(collectionId);
				r = new Record(schema, Template.entityType.Record, "", "", user);
			} else {
				// Loaded with a null user, unlike the other lookups in this class, which pass the
				// caller.
				r = inscribe.getRecord(new LunaCollectionId(collectionId),type, null, recordId, null, -1, false);
			}
			
			if (r == null) 
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"Record does not exists!");

			
			// includeEmptyFields=1 asks the record to add its empty fields before output; any
			// other value leaves the record as loaded.
			if (includeEmptyFields == 1)
				r.addEmptyFields();			
			
			
			response.setContentType(MediaType.APPLICATION_XHTML_XML.toString());
			response.setCharacterEncoding("UTF-8");
			
			// rawMode 0, the default, swaps the internal entityList for an API-style record
			// element; any other value writes the internal document as is.
			if (rawMode == 0) {
				// non-raw mode: replace the entityList with an API-style record element
				Element entityList = (Element) r.getDocument()
						.getRootElement().selectSingleNode("./descendant-or-self::entityList");				
				// When the conversion returns null the document keeps its entityList and is
				// written unchanged.
				Element apiEntity = RecordXMLMapper.convertToApiXml(entityList);
				
				if (apiEntity != null) {
					// The entityList is detached and a new "record" element is appended to the
					// root, so the output holds only the API form.
					entityList.detach();
					Element record = DocumentHelper.createElement("record");
					r.getDocument().getRootElement().add(record);
					List<Element> children = apiEntity.elements();
		            for (int i = 0; i < children.size(); i++) {
		            	// Each child is detached from the converted element before being added,
		            	// since a dom4j node can belong to only one parent.
		            	children.get(i).detach();
		            	record.add(children.get(i));
		            }
				}			
			}

			
			// The body is written by hand; the content type and UTF-8 encoding above must be set
			// before getWriter is called for the encoding to apply.
			PrintWriter pr = response.getWriter();
			pr.write(r.toString());			
			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}

	   }

	
	
	/**
	 * Searches one collection for records whose given field equals the given value and returns a
	 * page of results.
	 */
	@RequestMapping(value = "/collections/{collectionId}/records", method = RequestMethod.GET)
	   @ResponseBody
	   public InscribeMediaSearchResult findRecords(HttpServletRequest request, HttpServletResponse response,
	   			@PathVariable(value = "collectionId") String collectionId) {
		
				
		validateOAuth(request);
		
		User user = controllerHelper.getUser(request);
		
		String searchField = request.getParameter("searchField");
		String searchValue = request.getParameter("searchValue");
		
		//also accept search_field and search_value
		if(searchField == null) {
			searchField = request.getParameter("search_field");
		}
		if(searchValue == null) {
			searchValue = request.getParameter("search_value");
		}
		
		// Runs before the empty check below, so a missing search field is reported as an invalid
		// field by validateSearchField.
		validateSearchField(request, collectionId, searchField);

		
		//search result display setting params
		int pageOffset = 0;
        int pageSize = 50;
        
        
        String os = request.getParameter("os");
        String ps = request.getParameter("pgs");
        
        try {
        	pageOffset = Integer.parseInt(os);
        	pageSize = Integer.parseInt(ps);
        } catch (NumberFormatException ne) {
        	;
        }
        
		
		try {
			
			if (StringUtils.isEmpty(searchField) || StringUtils.isEmpty(searchValue) 
						) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid search parameters.");
			}		
		
			
			String query = "";
			// Builds a query such as $record_title="Map" from searchField=title and
			// searchValue=Map; the value goes into the query as sent.
			query += "$record_" + searchField + "=\"" + searchValue + "\"";
			
			LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
			List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
			collectionIdsToSearch.add(lunaCollectionId);
			
			Map<LunaCollectionId, List<String>> collectionDisplayFields = 
					MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);

						
				// Sent as a non-quick search, unlike the match-all listing.
				return handleSearch(query, "", "", user, 
						collectionIdsToSearch, false,
						pageOffset, pageSize, collectionDisplayFields, null);
			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch (Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
	
	}

	
	/**
	 * Looks up media by batch id and file name and returns the search result as it comes back from
	 * findMedia.
	 */
	@RequestMapping(value = "/collections/{collectionId}/batch/{batchId}/filename/{filename:.*}", method = RequestMethod.GET)
	@ResponseBody
	public InscribeMediaSearchResult getMediaByFilename(HttpServletRequest request, HttpServletResponse response,
						@PathVariable(value = "collectionId") String collectionId,
						@PathVariable(value = "batchId") String batchId,
						@PathVariable(value = "filename") String filename) {	
		
		validateOAuth(request);

		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);

		try {
			
			// Checks run before URL decoding here, the reverse of the mapping endpoints.
			if (StringUtils.isEmpty(batchId) || !StringUtils.isNumeric(batchId)
					||StringUtils.isEmpty(filename)) {
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Invalid batch ID or filename.");
			}
	
			filename = URLDecoder.decode(filename, "UTF-8");
			
			String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
			query += " AND " + MediaVo.INDEX_FIELD.FILENAME + ":" + filename;
			
			List<String> fields = new ArrayList<>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			fields.add("fileName");
			fields.add("urlSize0");
			fields.add("urlSize1");
			fields.add("urlSize2");
			
			return inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1);
			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch (Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}		
						
	}

	
	/**
	 * Adds, replaces or deletes nested entities inside every record that matches the search and
	 * parent parameters; the HTTP method picks the action.
	 */
	@RequestMapping(value = "/collections/{collectionId}/entities", method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE })
	   @ResponseBody
	   public void handleEntity(HttpServletRequest request, HttpServletResponse response,
	   							@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);

		User user = controllerHelper.getUser(request);
			
		try {
					
			// Runs first so a bad mix of parameters gives 400 before the body is read or any
			// search runs.
			validateEntityParameters(request);
			
			final Schema schema = inscribe.getSchema(collectionId);
			Document d = null;
			String data = getContentBody(request);
			
			try {
				
				// A body that is not valid XML leaves d null; DELETE does not use it, but POST and
				// PUT call d.getRootElement().
				d = CollectionTools.parseXml(data);
				
			} catch (DocumentException de) {
				; // Do nothing
			}
			
			
			Map<String, String> paramMap = buildParameterMap(request);
			// Ordered filters used to move the record's cursor: the parent filter first when
			// given, then the entity filter.
			LinkedList<Map <String, String>> filterList = buildFilterList(request);
			
			Map<String, String> filterFieldValue = new HashMap<String, String>();
			filterFieldValue.put(paramMap.get("parent_field_name"), paramMap.get("parent_field_value"));
			
			String query = "";
			
			// With search_field=a, search_value=1, parent_field_name=b and parent_field_value=2
			// the query becomes $record_a="1" AND $record_b="2"; without search_field the
			// separator is skipped and only the parent clause is used.
			if (paramMap.get("search_field") != null)
				query += "$record_" + paramMap.get("search_field") + "=\"" + paramMap.get("search_value") + "\"";
			query += (StringUtils.isEmpty(query) ? "" : " AND ");
			if (paramMap.get("parent_field_name") != null)
				query += "$record_" + paramMap.get("parent_field_name") + "=\"" + paramMap.get("parent_field_value") + "\"";
						
			LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
			List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
			collectionIdsToSearch.add(lunaCollectionId);		
			
			Map<LunaCollectionId, List<String>> collectionDisplayFields = 
					MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);
			
			// Start 0 and limit -1 are passed for every matching record; no page size from the
			// request is used here.
			InscribeMediaSearchResult searchResult = handleSearch(query, "", "", user, 
					collectionIdsToSearch, false, 0,
					-1, collectionDisplayFields, null);
					
			// No matching record gives 404 before any record is loaded.
			if (searchResult == null || searchResult.getTotalResults() == 0) {
				throw new RestApiException(HttpStatus.NOT_FOUND.value(),
						"No record to update!");
			}			
									
			boolean hasChanged = false;
			
			for (InscribeMedia im : searchResult.getMediaList()) {	
			
				Record r = inscribe.getRecord(new LunaCollectionId(collectionId), Template.entityType.Record, "", 
						im.getRecordId(), user, -1, false);
				
				// Records whose entities do not match the filter list are skipped and not saved.
				if (r.moveToEntity(filterList)) {
					
					try {
						if (request.getMethod().equals(RequestMethod.POST.toString())) {
							addEntity(r, filterList, d);
						} else if (request.getMethod().equals(RequestMethod.PUT.toString())) {
							updateEntity(r, filterList, d);
						} else if (request.getMethod().equals(RequestMethod.DELETE.toString())) {
							deleteEntity(r, filterList);
						}
						
						// Each changed record is saved inside the loop, so records handled before
						// a later failure keep their changes.
						inscribe.saveRecord(schema, r, user, "updating entity in record from API");
						hasChanged = true;
						
					} catch (Exception e) {
						throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
								e.getMessage());					
					}
							
				}
				
			}
			
			// One index commit covers all records saved above and is skipped when none changed.
			if (hasChanged) {
				inscribe.commitIndex();
			}

		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
					e.getMessage());
		}
   }
	
	/**
	 * Creates a new media batch in the collection for the calling user and returns its id as the
	 * first value of a result entry.
	 */
	@RequestMapping(value = "/collections/{collectionId}/batch", method = RequestMethod.POST)
	@ResponseBody
	public RestResults createNewbatch(HttpServletRequest request,
			HttpServletResponse response,
			@PathVariable(value = "collectionId") String collectionId) {
		
		validateOAuth(request);
		
		User user = null;
		// Stays -1 when createBatch returns null, so the client then gets -1 as the batch id.
		long newBatchId = -1;
		List<RestResponse> restResponses = new ArrayList<RestResponse>();

		
		user = controllerHelper.getUser(request);
		// Looked up before the try block, so a failure here is not turned into the RestError entry
		// below.
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		
		try {
			MediaBatch batch = inscribe.getMediaManager().createBatch(collection, null, "" + user.getId(), null);
			
			if (batch != null) {
				newBatchId = batch.getBatchId();
			}
			
			logger.info("New Batch Created, batchId = " + newBatchId);
			
			RestResult restResult = new RestResult(Long.toString(newBatchId), 
					null, null, 1, "");
			restResponses.add(restResult);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Batch creation failed - " + e.toString());
			
			// On failure the response still has status 200 and holds a RestError with code -1 and
			// no message.
			RestError restError = new RestError();
			restError.setCode(-1);
			restResponses.add(restError);
		}
	
		
		return new RestResults(restResponses);

	}
	
	@RequestMapping(value = "/collections/{collectionId}/media/{mediaId}", method = RequestMethod.GET)
	@ResponseBody
	public InscribeMediaSearchResult getMediaById(HttpServletRequest request, HttpServletResponse response,
								@PathVariable(value = "collectionId") String collectionId,
								@PathVariable(value = "mediaId") String mediaId) {
		
		validateOAuth(request);

		LunaCollectionId lunaCollectionId = new LunaCollectionId(collectionId);
		
		try {
			
			if (StringUtils.isEmpty(mediaId) || !StringUtils.isNumeric(mediaId)) {
					throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
							"Invalid media ID.");
			}		
			
			String query = SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId;
			
			List<String> fields = new ArrayList<>();
			fields.add(SearchDAO.INTERNAL._MEDIA_BATCHID.toString());
			fields.add("field_title");
			fields.add("field_description");
			fields.add("field_copyright");
			
			return inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1);
			
		} catch (RestApiException ex) {
			
			throw ex;
			
		} catch (Exception e) {
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
				e.getMessage());
		}		
		
		
	}
	
	/**
	 * Adds the body's root element as a new entity at the position the filter list selects.
	 */
	private void addEntity(Record r, LinkedList<Map<String, String>> filterList, Document d) throws Exception {
		
		// Moves the cursor again even though handleEntity already did, so the add starts from the
		// filtered position.
		r.moveToEntity(filterList);
		r.addEntity(d.getRootElement());
		
	}
	
	/**
	 * Removes every entity that matches the filter list and then adds the body's root element
	 * once, so several matches are replaced by one new entity.
	 */
	private void updateEntity(Record r, LinkedList<Map<String, String>> filterList, Document d) throws Exception {
		// The loop keeps calling moveToEntity after each removal until it reports no more matches.
		while (r.moveToEntity(filterList)) {
			r.removeCurrentEntity();
		}
		
		r.addEntity(d.getRootElement());
					
	}
	
	/**
	 * Removes every matching entity; the loop ends when moveToEntity returns false.
	 */
	private void deleteEntity(Record r, LinkedList<Map<String, String>> filterList) throws Exception {
		
		while (r.moveToEntity(filterList)) {
			r.removeCurrentEntity();
		}
		
	}
	
	/**
	 * Checks the entity endpoint's parameters: each field and value pair must be both given or
	 * both missing, POST needs the parent pair and must not carry the entity search pair, and PUT
	 * and DELETE need the entity search pair.
	 */
	private void validateEntityParameters(HttpServletRequest request) throws Exception {
		
		String method = request.getMethod();
				
		// The pair checks read the map, where a literal "null" counts as missing, while the method
		// checks below read the raw parameters.
		Map<String, String> paramMap = buildParameterMap(request);
		
		
		validatePairedParameters(paramMap.get("search_field"), paramMap.get("search_value"));
		validatePairedParameters(paramMap.get("search_entity_field"), paramMap.get("search_entity_value"));
		validatePairedParameters(paramMap.get("parent_field_name"), paramMap.get("parent_field_value"));
		
		if (method.equalsIgnoreCase("POST")) {
			validateNonEmpty(request.getParameter("parent_field_name"));
			validateNonEmpty(request.getParameter("parent_field_value"));
			validateEmpty(request.getParameter("search_entity_field"));
			validateEmpty(request.getParameter("search_entity_value"));
		} else if (method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("DELETE")) {
			validateNonEmpty(request.getParameter("search_entity_field"));
			validateNonEmpty(request.getParameter("search_entity_value"));
		}		
		
	}
	
	/**
	 * Whitespace-only input counts as empty and gives 400.
	 */
	private void validateNonEmpty(String param) throws Exception {
		
		if (StringUtils.isBlank(param))
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
				"Parameter is empty!");
		
	}
	
	/**
	 * Any non-blank value gives 400, since the parameter must be absent or blank here.
	 */
	private void validateEmpty(String param) throws Exception {
		
		if (!StringUtils.isBlank(param))
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
				"Invalid parameter!");		
	}
	
	/**
	 * Gives 400 when exactly one of the two is blank; both blank or both set pass.
	 */
	private void validatePairedParameters(String param1, String param2) throws Exception {
		
		if ((StringUtils.isBlank(param1) && !StringUtils.isBlank(param2)) ||
				(!StringUtils.isBlank(param1) && StringUtils.isBlank(param2)))
			throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
				"Invalid Parameters!");
		
	}
	
	/**
	 * Every endpoint calls this first; a non-null error from SessionManager ends the request with
	 * 403 and that error as the message.
	 */
	private void validateOAuth(HttpServletRequest request) {
		
		String message = SessionManager.getOAuthError(request);
		
		if (message != null)
			throw new RestApiException(HttpStatus.FORBIDDEN.value(),
				message);
		
	}
	
	/**
	 * Gives 400 when the collection's template has no field with this name. A failed schema lookup
	 * is only logged and leaves f null, so it is reported to the client as an invalid field.
	 */
	private void validateSearchField(HttpServletRequest request, String collectionId, String searchField) {		
			Field f = null;
			
			try {
				final Schema schema = inscribe.getSchema(new LunaCollectionId(collectionId));
				f = schema.getTemplate().getField(searchField);
			} catch (Exception e) {
				logger.error("Unable to validate search field!", e);
			}
			
			if (f == null)
				throw new RestApiException(HttpStatus.BAD_REQUEST.value(),
						"Search Field [" + searchField + "] is invalid!");
			
		
	}
	
	/**
	 * Collects the six entity-search parameters into one map, turning the literal string "null"
	 * into a real null, so a client that sends "null" is treated as having sent nothing.
	 */
	private Map<String, String> buildParameterMap(HttpServletRequest request) {
		
		Map<String, String> paramMap = new HashMap<String, String>();
		
		String searchField = request.getParameter("search_field");
		String searchValue = request.getParameter("search_value");
		String searchEntityField = request.getParameter("search_entity_field");
		String searchEntityValue = request.getParameter("search_entity_value");
		String parentFieldName = request.getParameter("parent_field_name");
		String parentFieldValue = request.getParameter("parent_field_value");
		
		if (searchField != null && searchField.equals("null"))
			searchField = null;
		if (searchValue != null && searchValue.equals("null"))
			searchValue = null;
		if (searchEntityField != null && searchEntityField.equals("null"))
			searchEntityField = null;
		if (searchEntityValue != null && searchEntityValue.equals("null"))
			searchEntityValue = null;
		if (parentFieldName != null && parentFieldName.equals("null"))
			parentFieldName = null;
		if (parentFieldValue != null && parentFieldValue.equals("null"))
			parentFieldValue = null;
		
		paramMap.put("search_field", searchField);
		paramMap.put("search_value", searchValue);
		paramMap.put("search_entity_field", searchEntityField);
		paramMap.put("search_entity_value", searchEntityValue);
		paramMap.put("parent_field_name", parentFieldName);
		paramMap.put("parent_field_value", parentFieldValue);
		
		return paramMap;
		
	}
	
	
	/**
	 * Builds the ordered list of single-entry filter maps that Record.moveToEntity walks. Example:
	 * parent_field_name=title, parent_field_value=A and search_entity_field=name,
	 * search_entity_value=B give [{title=A}, {name=B}].
	 */
	private LinkedList<Map<String, String>> buildFilterList(HttpServletRequest request) {
		
		LinkedList<Map <String, String>> filterList = new LinkedList<Map <String, String>> ();
		Map<String, String> paramMap = buildParameterMap(request);
		
		Map<String, String> parentFieldMap = new HashMap<String, String>();
		parentFieldMap.put(paramMap.get("parent_field_name"), paramMap.get("parent_field_value"));
		
		// The parent filter is added only when its value is non-null, whatever the name holds.
		if (paramMap.get("parent_field_value") != null)
			filterList.add(parentFieldMap);
				
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put(paramMap.get("search_entity_field"), paramMap.get("search_entity_value"));
		if (paramMap.get("search_entity_value") != null)
			filterList.add(fieldMap);	
		
		return filterList;
		
	}
	
	
	/**
	 * Returns a plain-text list of the collection ids stored under the "collections" property of
	 * the caller's OAuth accessor.
	 */
	@RequestMapping(value = "/ping", method = RequestMethod.GET)
	public void handleEcho(HttpServletRequest request, HttpServletResponse response) {
		
		validateOAuth(request);
		
		OAuthAccessor accessor = SessionManager.getOAuthAccessor(request);
		
		response.setContentType("text/plain");
		
		try {
		
			PrintWriter out = response.getWriter();		
			out.println("Your authorized collections:");
			// The property comes back as an Object, so it is cast to a list of strings; the
			// annotation silences the unchecked warning.
			@SuppressWarnings("unchecked")
			List<String> collectionIds = (List<String>) accessor.getProperty("collections");
			for (String cid : collectionIds) {
				out.println(cid);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	

    /**
     * Turns a RestApiException into an XML RestError body. The message is split at its first
     * colon: the part before it is parsed as the HTTP status and the rest becomes the error text,
     * so a message such as "404:No record to delete!" gives status 404 and text "No record to
     * delete!".
     */
    @ExceptionHandler(RestApiException.class)
    public void handleRestApiException(RestApiException ex, HttpServletResponse response) {

    	
    	String messageStr = ex.getMessage();
    	int sep_pos = messageStr.indexOf(':');
    	int statusCode = Integer.parseInt(messageStr.substring(0, sep_pos));
    	String message = messageStr.substring(sep_pos + 1);
    	
    	// Status and content type are set before getWriter is called, as the servlet response
    	// requires.
    	response.setStatus(statusCode);
    	response.setContentType(MediaType.APPLICATION_XML.toString());
    	
    	RestError restError = new RestError(statusCode, message);
    	
		PrintWriter out = null;
		
		try {
		
			out = response.getWriter();
			jaxbMarshaller_.marshal(restError, new StreamResult(out));
			
		} catch (IOException e) {
			e.printStackTrace();
		}

    }
    
	/**
	 * Reads the whole request body as UTF-8 text. When the body is empty the "data" form parameter
	 * is used instead, and on a read error the result is null.
	 */
	private String getContentBody(HttpServletRequest request) {
		
		String data = null;
		
		try{
			InputStream body = request.getInputStream();				
			StringWriter writer = new StringWriter();				
			IOUtils.copy(body, writer, "UTF-8");			
			data = writer.toString();
			
			if (data == null || data.length() == 0) 
				data = request.getParameter("data");
		} catch (IOException e) {
			logger.error("Could not read content body", e);			
			e.printStackTrace();
		}
		
		return data;
		
	}
	
	
	
	/**
	 * Selects every element, at any depth, named by the Record entity type in its own, lower-case
	 * or upper-case spelling, or by the template's primary entity name.
	 */
	private List<Element> getRecordNodes(Schema schema, Document d) {
		
		// The cast is needed because dom4j's selectNodes returns a raw list.
		return (List<Element>)d.selectNodes(
				"//descendant-or-self::*[self::" + Template.entityType.Record.toString() + 
				" or self::" + Template.entityType.Record.toString().toLowerCase() +
				" or self::" + Template.entityType.Record.toString().toUpperCase() + 
				" or self::" + schema.getTemplate().getPrimaryEntityName() + "]");
		
	}
	
	/**
	 * Runs a record search through the editor service and returns the matching records with their
	 * media. An empty or null collection list gives null without a search.
	 */
	private InscribeMediaSearchResult handleSearch(String searchQuery, String includeMediaFilter, String excludeMediaFilter,
			  User user, List<LunaCollectionId> collectionIds,
			  boolean isQuickSearch,
			  int start, int maxResults, Map<LunaCollectionId, List<String>> displayFields,
			  List<String> sortFields) throws Exception {
			  
			  
			  if (collectionIds == null || collectionIds.isEmpty()) {
				  return null;
			  }
			  
			  // The internal id and collection fields always come first, followed by each searched
			  // collection's display fields when it has any.
			  List<String> fields = new ArrayList<String>();
			  fields.add(SearchDAO.INTERNAL._ID.toString());
			  fields.add(SearchDAO.INTERNAL._COLLECTION.toString());
				
				if (CollectionUtils.isNotEmpty(collectionIds)) {
					for (LunaCollectionId lunaCollectionId : collectionIds) {
						// displayFields must not be null here; a collection with no entry in it
						// adds no fields.
						if (CollectionUtils.isNotEmpty(displayFields.get(lunaCollectionId))) {
							fields.addAll(displayFields.get(lunaCollectionId));
						}
					}
				}
				
			 //retrieve mediaId from InscribeMedia
		     List<String> mediaFaucets = new ArrayList<String>(1);
		     // The media id is the one facet asked for, so each result can carry its media id.
		     mediaFaucets.add(SearchDAO.INTERNAL._MEDIAID.toString().toString());
			 return this.inscribe.findRecordMedia(collectionIds, user, searchQuery,
					 includeMediaFilter, excludeMediaFilter,
					 isQuickSearch, fields, displayFields, sortFields, mediaFaucets, start, maxResults);
			  
	}

	
	
	/**
	 * Sets the editor service and builds the shared ControllerHelper from it; without this call
	 * controllerHelper stays null.
	 */
	public void setInscribe(Editor editor) {		

		this.inscribe = editor;
		controllerHelper = new ControllerHelper(inscribe);
		
	}

	
	/**
	 * Injected by Spring; needed only by the RestApiException handler.
	 */
	@Autowired
	public void setJaxbMarshaller_(Jaxb2Marshaller jaxbMarshaller_) {
		this.jaxbMarshaller_ = jaxbMarshaller_;
	}

	
}

/*
 * Exports the records matched by an export's query to a UTF-8 CSV file by staging them in a
 * temporary HSQLDB table. run marks the export as running, fetches record ids with their media,
 * and passes them to exportRecordsToCsv. That method inserts one row per record: the schema-mapped
 * field values plus internal columns such as record id, batch id, media ids, file names, image
 * URLs and viewer page URLs. The loader adds a column the first time any row carries a new field
 * name, so all rows share one growing table, which is then read back in schema order, filtered to
 * the selected fields and written out. setDbFilePath must be called before run for the chosen
 * database file to be used.
 */
package com.selmevia.orion.editor.exporter;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.CsvMapper;
import com.selmevia.orion.editor.support.SearchDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class CsvExportProcessor extends ExportProcessor {
	
	private static final Logger logger = Logger.getLogger(CsvExportProcessor.class);
	/**
	 * Read once per export, when exportRecordsToCsv builds its HSQLDBLoader, which opens the
	 * database as "file:" followed by this path.
	 */
	private String dbFilePath = null;

	public CsvExportProcessor(Export exp, Collection collection, User user,
			Editor inscribe, List<String> fieldList, List<String> sortFields) {
		
		super(exp, collection, user, inscribe, fieldList, sortFields);
	}

	@Override
	public void run() {
		
		// Status 1 is set before any work starts. The check after the export only promotes the
		// status to 2 while it is still 1, so a status changed elsewhere during the run is not
		// overwritten.
		export.setStatus(1);
		stateChanged();
		
		try {
			
			// Each value is either a single InscribeMedia or a List of them. exportRecordsToCsv
			// handles records in this map's iteration order.
			LinkedHashMap<String, Object> rIdToMidMap = inscribe.getRecordAndMediaIds(this.user, export.getQuery(),
					this.collection, export.getSearchType(), export.getPageSize(), export.getOffset(), this.sortFields);
			
			// write the csv file
			File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()),
					export.getId(), export.getFilename());
			
			exportRecordsToCsv(rIdToMidMap, this.collection, this.user, expFile.getAbsolutePath(), this.fieldList);
			
			if (export.getStatus() == 1) {
				export.setStatus(2);
				stateChanged();
			}
		}
		catch (Exception e) {
			error();
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends parallel name/value pairs, and the two lists must stay the same length because
	 * HSQLDBLoader.insert pairs additionalFields[i] with additionalValues[i]. Every record gets
	 * record id and batch id; media columns are added only when medias is non-null.
	 */
	private void constructInternalsList(Record r, Object medias, List<String> intFieldList, List<String> intValueList) {
		
		if (intFieldList == null || intValueList == null || r == null) {
			
			return;
		}
		
		intFieldList.add(SearchDAO.INTERNAL._RECORDID.toString());
		intValueList.add(r.getId());
		
		// record batchId
		intFieldList.add(SearchDAO.INTERNAL._RECORD_BATCHID.toString());
		intValueList.add(r.getBatchId());
		
		if (medias == null) {
			
			return;
		}
		if (medias instanceof InscribeMedia) {
			InscribeMedia m = (InscribeMedia) medias;
			intFieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
			intValueList.add(String.valueOf(m.getMediaId()));
			
			intFieldList.add(Export.INTERNAL._MEDIAFILENAME.toString());
			intValueList.add(m.getFileName());
			
			try {
				// A failure is only printed. Pairs added before it stay, because addImageUrls adds
				// each name together with its value.
				addImageUrls(medias, intFieldList, intValueList);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if (lunaViewerUrl != null) {
				try {
					intFieldList.add(Export.INTERNAL._PAGEURL.toString());
					// Exactly one slash separates the base from "detail/": a base of "base" or
					// "base/" with media id 42 both give "base/detail/42".
					intValueList.add(lunaViewerUrl + (lunaViewerUrl.endsWith("/") ? "" : "/") + "detail/" + m.getId());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (medias instanceof List) {
			@SuppressWarnings("unchecked")
			List<InscribeMedia > ms = (ArrayList<InscribeMedia>) medias;
			// For a list, each internal column holds the values joined with "|", so media ids 5
			// and 9 give "5|9". An empty list gives "" for both ids and file names.
			String intValue = "";
			intFieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
			for (InscribeMedia m : ms){
				intValue += (intValue.length() > 0 ? "|" : "") + m.getMediaId();
			}
			intValueList.add(intValue);
				
			intValue = "";
			intFieldList.add(Export.INTERNAL._MEDIAFILENAME.toString());
			for (InscribeMedia m : ms) {
				intValue += (intValue.length()>0 ? "|" : "") + m.getFileName();
			}
			intValueList.add(intValue);
			
			intValue = "";
			try {
				addImageUrls(ms, intFieldList, intValueList);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if (lunaViewerUrl != null) {
				try {
					intFieldList.add(Export.INTERNAL._PAGEURL.toString());
					
					for (InscribeMedia m : ms) {
						intValue += (intValue.length()>0 ? "|" : "") + lunaViewerUrl
								+ (lunaViewerUrl.endsWith("/") ? "" : "/") + "detail/" + m.getId();
					}
					intValueList.add(intValue);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads the records into a temporary table and writes the selected columns to a CSV file.
	 * 
	 * @param ridToMidMap record ids mapped to their media
	 * @param collection collection the records belong to
	 * @param user user running the export
	 * @param filename path of the CSV file to write
	 * @param fieldList fields selected for export
	 * @throws Exception
	 */
	private void exportRecordsToCsv(LinkedHashMap<String, Object> ridToMidMap, 
			Collection collection,
			User user,
			String filename,
			List<String> fieldList) throws Exception {
		
		// Returns without creating the file when there is no collection or no id map.
		if (collection == null || ridToMidMap == null) {
			
			return;
		}
		
		// load it to local HSQLDB
		HSQLDBLoader sqlLoader = new HSQLDBLoader(user, dbFilePath);

		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		
		// build a vector of the field lists
		int num = 0;
		for (String rid : ridToMidMap.keySet()) {
			
			Record r = null;

			// Records that cannot be fetched are skipped and not counted in export.count.
			r = inscribe.getRecord(collection.getId(), Template.entityType.Record, "", rid, user, -1, false);

			if (r == null){
				
				continue;
			}
			
			// Takes the first entity under entityList as the primary entity that CsvMapper maps
			// against the schema template.
			Element primaryEntity = (Element) r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
			
			List<Object> rowToInsert = null;
			
			try {
				
				rowToInsert = CsvMapper.constructFieldValueList(schema.getTemplate(), primaryEntity);
			}
			catch (Exception e) {
				String msg = "";
				if (r != null) {
					msg += " Record ID: " + r.getId();
				}
				
				logger.error("Could not map record to CSV! [" + msg + "]", e);
				// A record that cannot be mapped is logged with its id and left out of the table.
				continue;
			}
			
			// the tablewriter needs to know what the columns are
			Object medias = ridToMidMap.get(rid);
			List<String> intFieldList = new ArrayList<String>();
			List<String> intValueList = new ArrayList<String>();
			// Fresh lists for each record, because insert adds a column for any internal name that
			// this row introduces.
			constructInternalsList(r, medias, intFieldList, intValueList);
			
			try {
				// A failed insert is only logged; the record is still counted below.
				sqlLoader.insert(rowToInsert, intFieldList, intValueList);
			}
			catch (Exception e) {
				logger.error("Error in inserting row: " + rowToInsert);
				e.printStackTrace();
			}
			
			primaryEntity = null;
			rowToInsert.clear();
			rowToInsert = null;
			r = null;
			
			logger.debug("Memory usage: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
			
			export.count++;
			num++;
			// Logs progress every tenth record, e.g. "Record 20 of 57".
			if (num % 10 == 0) {
				logger.info("Record " + num + " of " + ridToMidMap.size());
			}
		}
		
		// get the set of columns from the schemas and sort them
		List<String> columnList = sqlLoader.listColumnsForTable();
		// listColumnsForTable already excludes LN_ROWID, so only data and internal columns are
		// ordered here.
		List<String> orderedColumnList = CsvMapper.sortFieldList(schema, columnList);
		List<String> selectedColumns = filterSelectedFields(orderedColumnList, fieldList);
		// Each column name is quoted. An empty list yields an empty result with only the LN_ROWID
		// column, and a null list selects every column with "*".
		ResultSet rs = sqlLoader.selectWithColumnNames(selectedColumns);
		
		// convert it to CSV
		CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
		// The true flag writes the column names as a header row before the data.
		writer.writeAll(rs, true);
		writer.close();
		rs.close();
		
		// drop the temporary table
		sqlLoader.cleanup();
		// cleanup drops the temporary table, but only once the file has been written without an
		// exception.
		sqlLoader = null;
	}
	
	/**
	 * Both argument lists are changed in place: internal field names are removed from them. The
	 * result lists the regular available fields in their given order whose cleaned name was
	 * selected, followed by the selected internal fields that exist. A null or empty selection
	 * keeps every regular field but no internal ones.
	 */
	private List<String> filterSelectedFields(List<String> availableFields, List<String> selectedFields) {
		
		if (availableFields == null) {
			
			return null;
		}
		
		List<String> toReturn = new ArrayList<String>();
		List<String> selectedIntFlds = new ArrayList<String>();
		List<String> availIntFlds = new ArrayList<String>();
		
		// first, let's extract the internal fields
		if (selectedFields != null) {
			
			String f = null;
			for (Iterator<String> it = selectedFields.iterator(); it.hasNext();) {
				f = it.next();
				if (CsvMapper.isInternal(f)) {
					selectedIntFlds.add(f);
					it.remove();
				}
			}
		}
		
		if (availableFields != null) {
			
			String f = null;
			for (Iterator<String> it = availableFields.iterator(); it.hasNext();) {
				f = it.next();
				if (CsvMapper.isInternal(f)) {
					availIntFlds.add(f);
					it.remove();
				}
			}
		}
		
		// now, reconstruct the list according to the selected fields
		if (selectedFields != null && !selectedFields.isEmpty()) {
			
			for (String avfld : availableFields) {
				
				// Compares the cleaned column name, not the raw one, against the selection.
				if (selectedFields.contains(CsvMapper.cleanFieldName(avfld))) {
					
					toReturn.add(avfld);
				}
			}
		}
		else {
			
			toReturn.addAll(availableFields);
		}
		
		// finally, add the selected internal fields that are available
		if (!selectedIntFlds.isEmpty()){
			
			// Internal columns always come after the regular ones, in the order they were
			// selected.
			for (String intFld : selectedIntFlds) {
				
				if (availIntFlds.contains(intFld)) {
					
					toReturn.add(intFld);
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Adds the image URLs for every scale and the source image of the given media.
	 * 
	 * @param media a single media or a list of media
	 * @param intFieldList internal field names to add to
	 * @param intValueList internal field values to add to
	 * 
	 * @throws Exception
	 */
	private void addImageUrls(Object media, List<String> intFieldList, List<String> intValueList) throws Exception {
		
		// For a single media, the lookup goes through the user-aware getMediaXml when a user is
		// set. Scales 0 to 8 and 101, the source, are tried, giving names such as "<_IMAGEURL>:3"
		// and "<_IMAGEURL>:SOURCE". A name is added only after buildImagePath succeeds, so an
		// unavailable scale gets no column for this row.
		if (media instanceof InscribeMedia) {
			MediaVo mediaVo = null;
			
			if (this.user == null) {
				
				mediaVo = this.inscribe.getMediaXml(this.collection.getId(), String.valueOf(((InscribeMedia)media).getMediaId()), true);
			}
			else {
				
				mediaVo = this.inscribe.getMediaXml(this.collection.getId(), String.valueOf(((InscribeMedia)media).getMediaId()), true, this.user, this.inscribe.isInSuperAdminList(this.user));
			}
			
			if (mediaVo != null) {
				
				// go over scales 0 to 8 and build the image urls
				for (int i = 0; i <= 8; i++) {
					
					try {
						
						Object[] imageInfo = ImageExportProcessor.buildImagePath(this.collection, mediaVo, i);
						intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + i);
						intValueList.add((String) imageInfo[0]);
					}
					catch (Exception e) {
						
						logger.info("Image path for media: " + mediaVo.getId() + " size: " + i + " was not available!");
					}
				}
				
				// add the source image too
				try {
					
					Object[] imageInfo = ImageExportProcessor.buildImagePath(this.collection, mediaVo, 101);
					intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + "SOURCE");
					intValueList.add((String) imageInfo[0]);
				}
				catch (Exception e) {
					
					logger.info("SOURCE image path for media: " + mediaVo.getId() + " was not available!");
				}
			}
		}
		else if (media instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<InscribeMedia> mediaList = (List<InscribeMedia>) media;
			
			// For a list, each scale column is always added. It holds the pipe-joined URLs of the
			// media that resolved, or "" if none did. Media are looked up without the user here.
			for (int i = 0; i <= 8; i++) {
				
				intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + i);
				String value = "";
				
				for (InscribeMedia im : mediaList) {
					
					try {
						MediaVo mediaVo = this.inscribe.getMediaXml(this.collection.getId(), String.valueOf(im.getMediaId()), true);
						Object[] imageInfo = ImageExportProcessor.buildImagePath(this.collection, mediaVo, i);
						value += (value.length() > 0 ? "|" : "");
						value += ((String) imageInfo[0]);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				intValueList.add(value);
			}
			
			// The SOURCE column uses the same join, built with scale 101.
			intFieldList.add(Export.INTERNAL._IMAGEURL.toString() + ":" + "SOURCE");
			String value = "";
			
			for (InscribeMedia im : mediaList) {
				
				try {
					MediaVo mediaVo = this.inscribe.getMediaXml(this.collection.getId(), String.valueOf(im.getMediaId()), true);
					Object[] imageInfo = ImageExportProcessor.buildImagePath(this.collection, mediaVo, 101);
					value += (value.length() > 0 ? "|" : "");
					value += ((String) imageInfo[0]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			intValueList.add(value);
		}
	}

	/**
	 * @param dbFilePath the dbFilePath to set
	 */
	public void setDbFilePath(String dbFilePath) {
		
		// Takes effect only for an export run after this call, since the loader is created inside
		// exportRecordsToCsv.
		this.dbFilePath = dbFilePath;
	}
}

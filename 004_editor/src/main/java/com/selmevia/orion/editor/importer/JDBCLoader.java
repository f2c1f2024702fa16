package com.selmevia.orion.editor.importer;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.support.CsvMapper;
import com.selmevia.orion.editor.support.SearchDAO;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Turns the rows of a ResultSet into Records, one row per construct call. The validate methods
 * fill flds and entities, which the construct methods then read. The cursor, the entity pointer
 * and the seen map are all shared state, so one instance serves one pass over one ResultSet.
 */
public class JDBCLoader
{
	private static final Logger log = Logger.getLogger(JDBCLoader.class);
	private Schema s;
	private ResultSet rs;
	private final ResultSetMetaData metadata;
	ArrayList<String> flds = new ArrayList<String>(); 
	HashMap<String, Collection<String>> entities = new HashMap<String, Collection<String>>();
	HashMap<String, Collection<String>> parents = new HashMap<String, Collection<String>>();
	private Editor inscribe;
	private LogObject logObj;
	private String source = "";
	private boolean hasNext = true;
	private HashMap<String, Collection<String>> seen = new HashMap<String,Collection<String>>();
	private boolean empty = true;
	private String current;
	private long batchId = -1;
	private long currentPos = 1;  // used to show status bar for jobs
	private String authorityName = null;

	public JDBCLoader(Editor inscribe, Schema s, ResultSet rs, String source, LogObject logObj, long batchId) throws SQLException
	{
		this.s = s;
		this.rs = rs;
		// Metadata is read once here. Column indexes used later are 1-based positions in this
		// metadata.
		this.metadata = rs.getMetaData();
		this.inscribe = inscribe;
		this.source = source;
		this.logObj = logObj;
		this.batchId = batchId;
	}

	public JDBCLoader(Editor inscribe, Schema s, ResultSet rs, String source, LogObject logObj, long batchId, String authorityName) throws SQLException
	{
		this.s = s;
		this.rs = rs;
		this.metadata = rs.getMetaData();
		this.inscribe = inscribe;
		this.source = source;
		this.logObj = logObj;
		this.batchId = batchId;
		this.authorityName = authorityName;
	}

	public JDBCLoader(Editor inscribe, Schema s, ResultSet rs, String source, LogObject logObj) throws SQLException
	{
		this.s = s;
		this.rs = rs;
		this.metadata = rs.getMetaData();
		this.inscribe = inscribe;
		this.source = source;
		this.logObj = logObj;
	}
		
	public boolean validateStructure() throws Exception
	{
		return this.validateStructure(null);
	}
	
	/**
	 * Must run before constructRecord. constructRecord looks up the primary entity in entities,
	 * and with no entry it has nothing to iterate.
	 */
	public boolean validateStructure(CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{
		// fields must map and first one must be in primary entity and each entity must have some fields 
		String firstField = metadata.getColumnName(1);
		if( displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(firstField) )
			firstField = (String)displayFieldToFieldMap.get(firstField);
		// The first column decides the primary entity. For example, if the first column maps to a
		// field of the primary entity, the check passes; a column from a child entity is rejected.
		String firstEntityName = s.getTemplate().getEntityName(firstField.toLowerCase());
		if( firstEntityName == null ) throw new Exception("First Field is not valid: "+firstField);
		if( ! firstEntityName.equals(s.getTemplate().getPrimaryEntityName()) ) throw new Exception("First Field must be from primary entity: "+s.getTemplate().getPrimaryEntityName());
		String fname, e, parent;
		// now validate each field, if it is internal we should skip
		for( int i=1; i<=metadata.getColumnCount(); i++ )
		{
			fname = metadata.getColumnName(i);
			if(CsvMapper.isInternal(fname)) {
				continue;
			}
			// First check to see if the field contains "#".  If so, take the substring before "#"
			if( StringUtils.contains(fname, "#") )
			{
				// Strips a repeat suffix so that a header like "title#2" validates as "title".
				fname = StringUtils.substringBefore(fname, "#");
			}
			// First check to see if the field contains "$".  If so, take the substring before "$"
			if( StringUtils.contains(fname, "$") )
			{
				// A "$" suffix is stripped after the "#" one, so "title#2$x" reduces to "title".
				fname = StringUtils.substringBefore(fname, "$");
			}
			if( displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fname) )
				fname = (String)displayFieldToFieldMap.get(fname);
			fname = fname.trim();
			e = s.getTemplate().getEntityName(fname);
			if( e == null) throw new  Exception("Column "+metadata.getColumnName(i)+" is not defined in the schema");
			flds.add(fname);
			// collect position of fields in each entity
			// this is a map, entity name points to collection of positions
			if( ! entities.containsKey(e) ) entities.put(e, new ArrayList<String>());
			// Positions are kept as strings of the 1-based column index. For example, primary
			// columns 1 and 2 give {primary: ["1","2"]}. constructRecord matches these strings
			// against colIds.
			entities.get(e).add(Integer.toString(i));
			// check if the parent should be added
			parent = s.getTemplate().getParentEntityName(e);
			if( parent != null && ! parent.equals(parent) )
			{
				if( ! parents.containsKey(parent) ) parents.put(parent, new ArrayList<String>());
				parents.get(parent).add(e);
			}
		}
		// check that required fields of used entities are present
		for(String f: s.getTemplate().getRequiredFields() )
		{
			// A required field is enforced only when its entity has at least one column in the
			// input. A missing entity is not an error.
			if(  ! flds.contains(f) && entities.containsKey(s.getTemplate().getEntityName(f)) )
				throw new Exception("Entity "+s.getTemplate().getEntityName(f)+" is used but required Field "+f+" is not defined");
		}
		return true;		
	}

	@SuppressWarnings("unchecked")
	public boolean validateAuthority(CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{
		// fields must match display field names.
		String displayName, fname, thisEntity, parent;
		// now validate each field
		for( int i=1; i<=metadata.getColumnCount(); i++ )
		{
			displayName = metadata.getColumnName(i);
			// first check if field is actually a real field
			fname = (String)displayFieldToFieldMap.get(displayName);
			if( fname == null ) throw new Exception("Field is not valid: "+displayName);
			// then check if the field is from one of the relevant entities
			thisEntity = s.getTemplate().getEntityName(fname.toLowerCase());
			// Compares against authorityName, which only the seven-argument constructor sets. A
			// column is accepted only when it belongs to the authority entity or one of its
			// descendants.
			if( thisEntity == null || 
				(!StringUtils.equals(authorityName,thisEntity) && !s.getTemplate().isEntityDescendent(authorityName,thisEntity)) ) 
				throw new Exception("Field is not valid: "+fname);
			// First check to see if the field contains "#".  If so, take the substring before "#"
			if( StringUtils.contains(fname, "#") )
			{
				fname = StringUtils.substringBefore(fname, "#");
			}
			if( displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fname) )
				fname = (String)displayFieldToFieldMap.get(fname);
			fname = fname.trim();
			flds.add(fname);
			// collect position of fields in each entity
			// this is a map, entity name points to collection of positions
			if( ! entities.containsKey(thisEntity) ) entities.put(thisEntity, new ArrayList<String>());
			entities.get(thisEntity).add(Integer.toString(i));
			// check if the parent should be added
			parent = s.getTemplate().getParentEntityName(thisEntity);
			if( parent != null && ! parent.equals(parent) )
			{
				if( ! parents.containsKey(parent) ) parents.put(parent, new ArrayList<String>());
				parents.get(parent).add(thisEntity);
			}
		}
		// check that required fields of the authority are present
		List<String> authorityFields = (List) s.getTemplate().getEntityFields(authorityName);
		for(String f: s.getTemplate().getRequiredFields() )
		{
			// if this is a required field of interest and not available, error
			if( authorityFields.contains(f) && !flds.contains(f) )
				throw new Exception("Entity "+s.getTemplate().getEntityName(f)+" is used but required Field "+f+" is not defined");
		}
		return true;
	}
		
	public boolean constructRecord(User user) throws Exception
	{
		return this.constructRecord(user,false);
	}	
		
	public boolean constructRecord(User user, boolean autoEnable) throws Exception
	{
		return this.constructRecord(user, autoEnable, null);
	}
		
		
	@SuppressWarnings("unchecked")
	public boolean constructRecord(User user, boolean autoEnable, CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{

		try
		{
			// Counts before advancing, so the counter starts at 1 and reads 2 while the first row
			// is built.
			currentPos++;  // only used for progress bar tracking in jobs
			this.hasNext = this.rs.next();
			if( ! this.hasNext ) return false;
			// primary info
			String pid = "";
			
			// Holds the columns still to place. Primary columns are removed below, so the second
			// loop handles only non-primary columns, in column order.
			Vector<String> colIds = new Vector<String>();
			for( int i=1; i<=metadata.getColumnCount(); i++ )
			{
				colIds.add(new String(Integer.toString(i)));
			}
			
			empty = true;
			Record r = new Record(this.s, Template.entityType.Record, pid, "new", user);
			if (autoEnable) {
				r.setStatus("1");
			}
			// apply batchId to record.
			if (batchId > 0) {
				r.addBatchId(batchId);
			}
			int i;
			// first fill out the primary entity 
			for(String primaryEntityColId: this.entities.get(this.s.getTemplate().getPrimaryEntityName()))
			{
				i = Integer.parseInt(primaryEntityColId);
				if (colIds.contains(primaryEntityColId)) {
					log.debug("Removing: " + i + "[" + primaryEntityColId + "]" + " - " + this.rs.getString(i));
					colIds.remove(primaryEntityColId);
				}
				String value = this.rs.getString(i);
				if (value != null && !value.isEmpty())  {
					String fname = this.metadata.getColumnName(i);
					if( displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fname) )
						fname = (String)displayFieldToFieldMap.get(fname);
					r.addField(fname.trim(),value);
					empty = false;  // at least one record must be set!
				}
			}
			// must have something to search in primary entity!
			if( empty ) throw new Exception("All fields in primary entity are empty!");
					        
			// remember the entities that have been added 
			Stack stack = new Stack();
			stack.add(this.s.getTemplate().getPrimaryEntityName());
			
			this.current = this.s.getTemplate().getPrimaryEntityName();
			this.seen.put( this.current, new ArrayList<String>() );
			for( i=1; i<=metadata.getColumnCount(); i++ )
			{
				// attempt to map each field
				if(!colIds.contains( Integer.toString(i))) continue;
				
				log.debug("processing:" + i + " - " + this.rs.getString(i));
				
				String fld = this.metadata.getColumnName(i);
				if( displayFieldToFieldMap != null && displayFieldToFieldMap.containsKey(fld) )
					fld = (String)displayFieldToFieldMap.get(fld);
				fld = fld.trim();
				log.info(fld + " >  "+this.current +" - " + this.s.getTemplate().getEntityName(fld));
				// Same entity as the one currently open. A field already seen there means a new
				// instance starts: move up, add a sibling entity, and reset its seen list.
				if( this.s.getTemplate().getEntityName(fld).equals(this.current) )
				{
					// check if the same field has been seen in the same entity
					if( this.seen.get(this.current).contains(fld))
					{
						this.current = r.moveToParentEntity();
						this.addEntity(r,this.s.getTemplate().getEntityName(fld));
						this.seen.get(this.current).clear();
					}					
					this.addField(r,this.current,fld,this.rs.getString(i));
				}
				else if( this.s.getTemplate().getParentEntityName(this.s.getTemplate().getEntityName(fld)).equals(this.current) )
				{
					this.current = r.moveToParentEntity();
					this.addEntity(r,this.s.getTemplate().getEntityName(fld));
					this.addField(r, this.s.getTemplate().getEntityName(fld),fld,this.rs.getString(i));
				}
				else 
				{
					this.seen.get(this.current).clear();
					String e_ = this.s.getTemplate().getEntityName(fld);
					String p = this.s.getTemplate().getParentEntityName(e_);
					Stack<String> nst = new Stack<String>();
					while(!stack.contains(p) )
					{
						nst.add(p);
						p = this.s.getTemplate().getParentEntityName(p);
						stack.pop();
						this.current = p;
					}
					while( stack.contains(p) && ! stack.peek().equals(p) )
					{
						r.moveToParentEntity();
						stack.pop();
					}
					this.current = r.moveToParentEntity();
					log.debug(e_+" - "+this.current+" - "+p);
					log.debug(nst.toString());
					while(!nst.isEmpty() )
					{
						String e = nst.pop();
						this.addEntity(r,e);
					}
					this.addEntity(r, e_);
					this.addField(r, e_, fld, this.rs.getString(i));
				}
			}
			log.info(r.toXML());
			// The record is saved only if at least one non-blank value was set.
			if( ! empty ) this.inscribe.saveRecord(this.s, r, user, "loading record from "+this.source);
			return true;	
		}
		catch (SQLException ex)
		{
			log.error("Error", ex);
			throw ex;
		}
	}
	
	
	void addEntity(Record r, String entity) throws Exception
	{
		r.addEntity(entity);
		this.seen.put(entity, new ArrayList<String>());
		this.current = entity;
	}

	void addField(Record r, String entity, String name, String val) throws Exception
	{
		if( ! this.seen.containsKey(entity) ) this.seen.put(entity, new ArrayList<String>());
		if( StringUtils.isNotBlank(val) )
		{
			// A non-blank value in any entity marks the row as non-empty.
			this.empty=false; // at least one filed must be set! note: if that field is empty but in a different entity it has no purpose either
			r.addField(name,val);
		}
		// The name is recorded even when the value is blank. A repeated blank column still starts
		// a new entity instance.
		this.seen.get(entity).add(name);		
	}
	
	
	@SuppressWarnings("unchecked")
	public boolean constructMultiValueRecord(User user, boolean autoEnable, CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{
		// field used by job status bar.
		this.currentPos++;
		
		// A row with fewer columns than expected throws here. It is logged and hasNext keeps its
		// previous value, so the row is still processed.
		try {
			this.hasNext = this.rs.next();
		} catch (ArrayIndexOutOfBoundsException ae) {
			String msg = "Warning: Row #" + this.getCurrentPos() + " - Expected # of columns: " + this.rs.getMetaData().getColumnCount() + ", Current # of columns: " + ae.getMessage();
			this.logObj.log(msg);
			msg = "Warning: Will process row # " + this.getCurrentPos() + " anyways.";
			this.logObj.log(msg);

			ae.printStackTrace();
		}

		if( ! this.hasNext ) return false;

		Record r = new Record(this.s, Template.entityType.Record, "", "new", user);
		if (autoEnable) {
			r.setStatus("1");
		}
		// apply batchId to record.
		if (batchId > 0) {
			r.addBatchId(batchId);
		}
			
		File csvFile = new File(source);
		Document templateXml = this.s.getTemplate().getDocument();
		Element primaryEntity = (Element) templateXml.selectSingleNode("//descendant-or-self::entities/entity");
		// The heading structure is rebuilt from the source file on every row.
		List<Object> headingList = CsvMapper.csv2HeadingMap(csvFile, primaryEntity);
		
		this.buildRecordFromHeadingList(r, headingList, displayFieldToFieldMap);

		Element recordPrimary = (Element) r.getDocument().selectSingleNode("//descendant-or-self::entityList/entity");
		// Removes entity elements left without children before saving, so columns with no value do
		// not leave empty groups.
		this.removeEmptyEntities(recordPrimary);

		// Pull media IDs from the media ID column into the record's media list.
		List<String> newMappedMediaIds = this.getMediaIdsFromHeadingList(headingList);
		if(newMappedMediaIds != null && !newMappedMediaIds.isEmpty())
		{
			for(String mid: newMappedMediaIds) {
				r.addMedia(Long.parseLong(mid));
			}
		}

		// If record exists, it is an update
		if (!r.getId().equals("new")) {
			String recordId = r.getId();

			// if record media is empty, check the record in DB and save the media files.
			if(newMappedMediaIds == null || newMappedMediaIds.isEmpty()) {
				// Now get Existing record so we can update it and keep all the media files
				Record oldRec = this.inscribe.getRecord(this.s.getLunaCollectionId(), Template.entityType.Record, "", recordId, user, -1, false);
				List<String> mappedMedia = oldRec.getMappedMedias();
				if(mappedMedia != null) {
					for (String mid : mappedMedia) {
						r .addMedia(Long.parseLong(mid));
					}
				}
			}
			logObj.log("Updating record ID: " + r.getId());
		}

		// save record and media
		this.inscribe.saveRecord(this.s, r, user, "loading record from " + source);
		
		return true;
	}

	/**
	 * Unlike constructRecord, the built entity is handed to processAuthorities rather than saved
	 * as a record.
	 */
	public boolean constructAuthority(User user, String authorityName, long batchId, CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{

		// field used by job status bar.
		this.currentPos++;

		try {
			this.hasNext = this.rs.next();
		} catch (ArrayIndexOutOfBoundsException ae) {
			String msg = "Warning: Row #" + this.getCurrentPos() + " - Expected # of columns: " + this.rs.getMetaData().getColumnCount() + ", Current # of columns: " + ae.getMessage();
			this.logObj.log(msg);
			msg = "Warning: Will process row # " + this.getCurrentPos() + " anyways.";
			this.logObj.log(msg);

			ae.printStackTrace();
		}

		if( ! this.hasNext ) return false;

		Record r = this.buildBlankAuthorityRecord(this.s, authorityName, user);

		// apply batchId to record.
		if (batchId > 0) {
			r.addBatchId(batchId);
		}

		File csvFile = new File(source);
		Element entity = this.s.getTemplate().getAuthorityEntity(authorityName);
		List<Object> headingList = CsvMapper.csv2HeadingMap(csvFile, entity);
		this.buildRecordFromHeadingList(r, headingList, displayFieldToFieldMap, false);

		// Index out and process Entity
		ArrayList<String> related = new ArrayList<String>();
		// The pointer is moved to the authority entity so that only that subtree is processed.
		r.moveToEntity(authorityName);
		String start = this.s.getTemplate().getPrimaryEntityName();
		this.inscribe.processAuthorities(this.s, r.getCurrentEntity(), related, "processing authority from upload", user, start, false, batchId);

		return true;
	}

	private Record buildBlankAuthorityRecord(Schema schema, String authorityName, User user) throws Exception
	{
		Record r = new Record(schema, Template.entityType.Record, "", "new", user);
		// the pointer for the new record is atthe primary entity.  Move up one so we can vuild the full hierarchy below the relation
		r.moveToParentEntity();
		// create the full entity hierarchy
		this.buildBlankEntity(schema, authorityName, r);
		return r;
	}

	private void buildBlankEntity(Schema schema, String entityName, Record record) throws Exception
	{
		// NOTE: recursion is used to allow the entity hierarchy to be built from the top down.
		// Check to see if there is a parent to build
		String parentName = schema.getTemplate().getParentEntityName(entityName);
		// Recursion stops at the primary entity. For a chain primary > A > B, building B first
		// adds A, then B.
		if (parentName != null && !StringUtils.equalsIgnoreCase(parentName, schema.getTemplate().getPrimaryEntityName())) {
			// Call recursive method to build any parent if it exists by calling self
			this.buildBlankEntity(schema, parentName, record);
		}
		// No need to check to see if this is a duplicate because it is just an authority created and not previouly existing
		// We only need to check if we can add it.
		if (record.canAddEntity(entityName)) {
			record.addEntity(entityName);
		} else {
			throw new Exception("Cannot add entity [" + entityName + "] to [" + record.getCurrentEntityName() + "]");
		}
	}

	private List<String> getMediaIdsFromHeadingList(List<Object> headingList) throws Exception {
		List<String> mediaIds = new ArrayList<>();
		for (Object heading : headingList) {

			if (!(heading instanceof String ))
				continue;

			String cn = (String) heading;
			if (cn.equals(SearchDAO.INTERNAL._MEDIAID.toString())) {
				// Example: "12|abc|0|7" yields ["12","7"].
				String[] mids = StringUtils.split(rs.getString(cn), "|");

				if( mids != null && mids.length > 0) {
					for (int i = 0; i < mids.length; i++) {
						try {
							int mid = Integer.valueOf(mids[i]);
							if (mid > 0) {
								mediaIds.add(mids[i]);
							}
						} catch (NumberFormatException nfe) {
							// skip non-numeric media IDs
						}

					}
				}
				// Stops after the first _MEDIAID heading; later ones are never read.
				break; // there should always be only one _MEDIAID internal column. no need to loop anymore..
			}
		}
		return mediaIds;
	}

	private void buildRecordFromHeadingList(Record record, List<Object> headingList, CaseInsensitiveMap displayFieldToFieldMap) throws Exception
	{
		this.buildRecordFromHeadingList(record, headingList, displayFieldToFieldMap, true);
	}
	private void buildRecordFromHeadingList(Record record, List<Object> headingList, CaseInsensitiveMap displayFieldToFieldMap, boolean validateParent) throws Exception
	{

		boolean hasField = false;
		// check for heading set for a field
		for (Object heading : headingList) {
			if (heading instanceof String) {
				hasField = true;
				break;
			}
		}
		// A non-empty heading list made only of nested groups is rejected. An empty list passes.
		if(!hasField && headingList.size() > 0) throw new Exception("All fields in parent entity are empty! (headings: [" + headingList.toString() + "]");
		for (Object heading : headingList) {
			if (heading instanceof String) {
				String cn = (String) heading;
				if (CsvMapper.isInternal(cn)) {
					// Internal columns set the record id or batch id and are never added as
					// fields.
					if (cn.equals(SearchDAO.INTERNAL._RECORDID.toString())) {
						String recordId = rs.getString(cn);
						record.setId(recordId);
					} else if (cn.equals(SearchDAO.INTERNAL._RECORD_BATCHID.toString())) {
						String batchId = "";
						try {
							batchId = rs.getString(cn);
							// A blank or non-numeric batch id is logged and skipped; the row still
							// loads.
							record.setBatchId(Long.valueOf(batchId));
						} catch (NumberFormatException nfe) {
							log.warn("Not adding batch ID because no valid value found. Value: " + batchId + " " + nfe.getMessage());
						} catch (Exception e) {
							log.error("Error in parsing batch ID from record.");
							e.printStackTrace();
						}
					}
					continue;
				}
				// Add field
				String displayName = "";
				if (!cn.contains("#")) {
					displayName = cn;
				} else {
					displayName = org.apache.commons.lang.StringUtils.substringBefore(cn, "#");
				}
				if( cn.contains("$") )
				{
					displayName = StringUtils.substringBefore(displayName, "$");
				}
				
				String fieldName = (String) displayFieldToFieldMap.get(displayName);
				String value = rs.getString(cn);

				// Climbs until some ancestor accepts the field.
				while (!record.canAddField(fieldName)) {
					record.moveToParentEntity();
				}
				record.addField(fieldName, value);
			} else if (heading instanceof java.util.List) {
				List hList = (List) heading;
				String entityName = null;
				if (hList != null && hList.size() > 0) {
					entityName = this.getEntityNameFromGroup(hList, displayFieldToFieldMap);
					if (entityName != null) {
						// Climbs until an ancestor can hold the group's entity, then recurses into
						// the group with the pointer on the new entity.
						while (!record.canAddEntity(entityName)) {
							record.moveToParentEntity();
						}
						record.addEntity(entityName);
						try {
							this.buildRecordFromHeadingList(record, hList, displayFieldToFieldMap, validateParent);
						} catch (Exception e) {
							// Appends the entity name at each level, so an error in a nested group
							// reads as a chain of Entity[...] suffixes.
							throw new Exception(e.getMessage() + " (Entity[" + entityName + "])");
						}
					}
				}
			}
		}
	}
	
	/**
	 * The first mapped column in the group decides its entity. It returns null if none map, and
	 * the group is then skipped.
	 */
	private String getEntityNameFromGroup(List listOfItems, CaseInsensitiveMap displayFieldToFieldMap) {
		for(Object o: listOfItems) {
			if( o instanceof String) {
				String columnName = (String) o;
				if( org.apache.commons.lang.StringUtils.contains(columnName, "#") )
					columnName = StringUtils.substringBefore(columnName, "#");
				if( StringUtils.contains(columnName, "$") )
					columnName = StringUtils.substringBefore(columnName, "$");
				if( displayFieldToFieldMap.containsKey(columnName) ) {
					return this.s.getTemplate().getEntityName((String) displayFieldToFieldMap.get(columnName));
				}
			}
		}
		return null;
	}
	
	/**
	 * Rejects a heading level that has nested groups but no value in any of its own direct fields.
	 */
	private void validateParentEntityField(List<Object> headingList, CaseInsensitiveMap displayFieldToFieldMap, ResultSet rs) throws Exception {
		boolean hasFieldGroup = false;

		Map<String, String> fieldValueMap = new HashMap<String, String>();
		String fieldList = "";
		int i = 0;
		// check for heading set for a field
		for (Object heading : headingList) {
			if (heading instanceof String) {
				// check it has a value
				String displayName = "";
				if (!((String) heading).contains("#")) {
					displayName = (String) heading;
				} else {
					displayName = org.apache.commons.lang.StringUtils.substringBefore((String) heading, "#");
				}
				if( StringUtils.contains(displayName, "$") )
					displayName = StringUtils.substringBefore(displayName, "$");

				String fieldName = (String) displayFieldToFieldMap.get(displayName);
				String value = rs.getString((String) heading);
				if(StringUtils.isNotEmpty(value)) {
					fieldValueMap.put(fieldName, value);
				}
				if( i > 0) {
					fieldList += ", ";
				}
				i++;
				fieldList += fieldName;
			} else if (heading instanceof List) {
				hasFieldGroup = true;
			}
		}

		if(hasFieldGroup && fieldValueMap.isEmpty()) {
			throw new Exception("All fields in parent entity are empty! One of [" + fieldList + "] must contain values.");
		}
	}
	
	private void removeEmptyEntities(Element entity)
	{
		if (entity == null) return;
		entity.asXML();
		// Children are handled before the parent is tested, so removal works bottom-up. An entity
		// whose only children were empty entities is removed too.
		for(Element el2: (List<Element>)entity.elements()) 
		{
			if(el2.getName().equalsIgnoreCase("field")) continue;
			if(el2.getName().equalsIgnoreCase("entity"))
			{
				el2.asXML();
				this.removeEmptyEntities(el2);
				el2.asXML();
			}
		}
		// an entity left without child elements is dropped
		if(entity.elements().size() == 0) entity.detach();
		
	}

	
	public boolean hasMore() throws SQLException
	{
		// Reflects the last call to next(). It is true before the first row is read.
		return this.hasNext;
	}
	
	public boolean isEmpty()
	{
		return this.empty;
	}

	/**
	 * Progress counter for job status; it is one ahead of the rows read.
	 */
	public long getCurrentPos() { return this.currentPos; }
}

/*
 * Reads, counts, saves and deletes annotations in a database table through JDBC helpers inherited
 * from the base DAO, and keeps two in-memory LRU caches of them. One cache maps a media id to its
 * list of annotations and the other maps an annotation id to the annotation; addToCaches and
 * removeFromCaches keep both in step. The caches are filled by initialize, which runs the load
 * once until startMaintenance clears them and resets the flag, after which endMaintenance reloads
 * them. Visibility-filtered reads and searches build SQL text and always go to the database, while
 * lookups by id check the id cache first.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.util.CollectionUtils;

public class JdbcAnnotationDao extends JdbcBaseDao implements AnnotationDao, Maintainable {
	
	/**
	 * Used as the capacity of both caches and as the row limit of the initial load; a new value
	 * only applies when initializeAnnotations next builds the caches.
	 */
	protected int maximumAnnotationCache = 5000;
	/**
	 * Keyed by media id; each value is a mutable list of that media's annotations, edited in place
	 * by addToCaches and removeFromCaches.
	 */
	protected LRUCache annotationsCache = new LRUCache();
	/**
	 * Keyed by Integer annotation id; its contents also back getAllAnnotations and
	 * getTotalAnnotation.
	 */
	protected LRUCache annotationIdCache = new LRUCache();
	/**
	 * Guarded by the synchronized initialize so the load happens at most once until
	 * startMaintenance clears the flag.
	 */
	private boolean initialized = false;
	protected List<MediaCollection> allMediaCollections;

	
	public JdbcAnnotationDao() {
		super();
	}
	
	public void setMaximumAnnotationCache(int maximumAnnotationCache) {
		this.maximumAnnotationCache = maximumAnnotationCache;
	}
	
	@Override
	public List<Annotation> getAnnotations(String mid, int mgid) throws DataAccessException {
		// Passing userId 0 leaves out the private-annotation clause, so only public and
		// matching-group annotations are returned.
		return getAnnotations(mid, mgid, 0);
	}
	
	public int getAnnotationCount(String mid, int mgid) throws DataAccessException{
		return getAnnotationCount(mid, mgid, 0);
	}

	/**
	 * @param mid media id of the annotated media.
	 * @param userId id of the user whose private annotations are included.
	 */
	public List<Annotation> getAnnotations (String mid, int mgid, int userId) {
		// Null positions skip the XPOS/YPOS filter.
		return getAnnotations(mid, mgid, userId, null, null);
	}
	
	public List<Annotation> getAnnotations (String mid, int mgid, int userId, Integer xPos, Integer yPos){
		boolean firstEntry = true;
		Annotation antt = new Annotation();
		// The table name comes from the bean metadata of Annotation, not from a constant.
		StringBuilder query = new StringBuilder ("SELECT * FROM " + getMetadataBean(antt.getClass()).getTableName());
	
			 // add the media id 
			String concat = firstEntry ? " WHERE " : " AND ";
			query.append(concat + "( mediaId IN ( " );
			query.append("\'" + (mid == null ? null : escapeForSql(mid)) + "\'");
			query.append(" ) )" + " ");
			
			if(xPos!=null && yPos!=null)
			{
				query.append("AND (");
				// The positions are Integers, so they go into the SQL as plain numbers without
				// quoting.
				query.append("XPOS = " + xPos + " AND ");
				query.append("YPOS = " + yPos + ")");
			}
			
			//annotations are public if the id is 0, public to these if the id is in clause else privte if userId matches
			query.append("AND (");
			query.append("( mgid = 0 )");
			if(mgid>0)
				query.append(" OR ( mgid = " + mgid + ")");
			if(userId>0)
				query.append(" OR ( userId = " + userId + " AND mgid < 0" + " )");
			query.append(")");	
			
			log.debug("getAnnotations(..) query = " + query);
			try {
				return (List<Annotation>)constructObject(query, new BeanListHandler(Annotation.class));
				
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DataRetrievalFailureException("Unexpected error, unable to retrieve annotations for this mediaa", e);
			}
			
	}
	
	/**
	 * Used by saveAnnotation to find a just-saved row again by media id, position and frame size,
	 * without any visibility filter.
	 */
	public List<Annotation> getAnnotations (Integer xPos, Integer yPos, Integer fWidth, Integer fHeight, String mid) {

		boolean firstEntry = true;
		Annotation antt = new Annotation();
		StringBuilder query = new StringBuilder ("SELECT * FROM " + getMetadataBean(antt.getClass()).getTableName());
	
			 // add the mid for the media id 
			String concat = firstEntry ? " WHERE " : " AND ";
			query.append(concat + "( mediaId IN ( " );
			query.append("\'" + (mid == null ? null : escapeForSql(mid)) + "\'");
			query.append(" ) ");
			
			if(xPos!=null && yPos!=null)
			{
				query.append("AND (");
				query.append("XPOS = " + xPos + " AND ");
				query.append("YPOS = " + yPos + ")");
			}
			
			if(fWidth!=null && fHeight!=null)
			{
				query.append("AND (");
				query.append("fWidth = " + fWidth + " AND ");
				query.append("fHeight = " + fHeight + ")");
			}
			
			query.append(")");
			
			log.debug("getAnnotations(..) query = " + query);
			try {
				return (List<Annotation>)constructObject(query, new BeanListHandler(Annotation.class));
				
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DataRetrievalFailureException("Unexpected error, unable to retrieve annotations for this mediaa", e);
			}
		
	}
	
	/**
	 * Builds the same media and visibility filter as the list query but returns COUNT(*) instead
	 * of rows.
	 */
	public int getAnnotationCount(String mid, int mgid, int userId) throws DataAccessException{
		boolean firstEntry = true;
		Annotation antt = new Annotation();
		StringBuilder query = new StringBuilder ("SELECT COUNT(*) FROM " + getMetadataBean(antt.getClass()).getTableName());
	
			 // add the mid for the media id 
			String concat = firstEntry ? " WHERE " : " AND ";
			query.append(concat + " ( mediaId IN ( " );
			query.append("\'" + (mid == null ? null : escapeForSql(mid)) + "\'");
			query.append(" ) )" + " ");

			
			//annotations are public if the id is 0, public to these if the id is in clause else privte if userId matches
			query.append("AND (");
			query.append("( mgid = 0 )");
			if(mgid>0)
				query.append(" OR ( mgid = " + mgid + ")");
			if(userId>0)
				query.append(" OR ( userId = " + userId + " AND mgid < 0" + " )");
			query.append(")");	
			
			try {
				Object searchResult = constructObject(query, new ScalarHandler(1));

				// Parsing the scalar's text turns whatever numeric type the driver returns for
				// COUNT(*) into an int.
				return Integer.parseInt(searchResult.toString());
				
			} catch (SQLException e) {
				e.printStackTrace();
				throw new DataRetrievalFailureException("Unexpected error, unable to retrieve annotations for this media", e);
			}
	}


	public List<Annotation> getAllAnnotations() {
		// Returns only what the id cache holds, which is at most maximumAnnotationCache entries,
		// not a database read.
		return (List<Annotation>) annotationIdCache.getAll();
	}
	
	public List<Annotation> getAnnotations (User user) throws DataAccessException {
		
		List<Annotation> toReturn = new ArrayList<Annotation>();

		try {
			// A null user yields an empty list rather than an exception.
			if (user != null) {
				List <Annotation> ma =  (List<Annotation>)constructObjects(Annotation.class, "userId", Integer.valueOf(user.getId()));
				if (ma != null) {
					toReturn.addAll(ma);
				}
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException ("Unexpected error, unable to retrieve annotation for user: " + user, e);
		}		
		return toReturn;
	}
	
	public Annotation getAnnotation(int id) throws DataAccessException{
		Annotation a = null;
		try { 
			// The id cache is checked first; a miss reads the row by primary key and, if found,
			// stores it in both caches.
			a = (Annotation) annotationIdCache.get(id);
			
			if (a == null) {
			
				a = (Annotation)constructObject(Annotation.class, Integer.valueOf(id));
				
				if (a != null) {
					addToCaches(a);
				}
			}
	
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve getAnnotation!", e);
		}
		return a;

	}
	
	public List<Annotation> getAnnotations(SearchCriteria annotationSearchCriteria, User user){
		Annotation a = new Annotation();
		// "1=1" lets every later filter start with AND.
		StringBuilder query = new StringBuilder ("SELECT * FROM " + getMetadataBean(a.getClass()).getTableName() + " WHERE 1=1 ");

		boolean addAnd = true;
		
		ArrayList<User> uList = annotationSearchCriteria.getUsers();
		
		// The given user and the users in the criteria are merged into one IN list; with user 3
		// and criteria users 5 and 9 it becomes "userId IN ( 3, 5, 9 )".
		if (user != null || (uList != null && !uList.isEmpty())) {
			
			query.append(" AND (userId IN ( ");
			
			String userIdAppendPrefix = "";
			if (user != null) {
				query.append(user.getId());
				userIdAppendPrefix = ", ";
			}
			if (uList != null) {
				for (User u : uList) {
					query.append(userIdAppendPrefix + u.getId());
					userIdAppendPrefix = ", ";
				}
			}
			
			query.append(" ) ) ");
			addAnd = true;
		}
		 
		// The search text is trimmed and must not be null; an empty string adds no text filter.
		if (!annotationSearchCriteria.getSearchText().trim().equals("")) {
			if (addAnd) {
				query.append(" AND ");
			}
			addAnd = true;
			
			query.append(" ( ");
			query.append(" ( annotation LIKE \'%" + 
					escapeForSql(annotationSearchCriteria.getSearchText().trim()) + "%\' ");
			query.append(" ) ) ");	
			
		}
		
		// When locked annotations are excluded, only rows whose password is NULL or empty are
		// kept.
		if (!annotationSearchCriteria.isIncludeLocked()) {
			if (addAnd) {
				query.append(" AND ");
			}
			
			query.append (" (password IS NULL OR password = \'\') ");
		}
		
		query.append (" ORDER BY annotation ");
		
		try {
			return (List<Annotation>)constructObject(query, new BeanListHandler(Annotation.class));
			
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataRetrievalFailureException("Unexpected error, unable to retrieve annotations for this annotationSearchCriteria", e);
		}
		
	}	
	
	public int saveAnnotation(Annotation a) throws DataAccessException {	
		try {
			// After the save, the row is looked up again by media id, position and frame size to
			// learn its id; the first match is cached and its id returned.
			saveObject(a);
			
			List<Annotation> savedAnnot = getAnnotations(Integer.valueOf(a.getXPos()), Integer.valueOf(a.getYPos()), Integer.valueOf(a.getfWidth()), Integer.valueOf(a.getfHeight()), a.getMediaId());
			
			if (savedAnnot == null || savedAnnot.size() <= 0) {
				// -1 signals that the saved row could not be found again.
				return -1;			
			}
			
			addToCaches(savedAnnot.get(0));
			return savedAnnot.get(0).getId();
			
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException ("Unable to save newly created annotation", e);
		} 
	}	

	protected void updateCache(Annotation s) {
		
	}	
	
	public void deleteAnnotation(Annotation annot) throws DataAccessException {
		
		try {
			// The annotation leaves both caches before the database delete, so if the delete
			// throws, the caches no longer hold it until the next reload.
			removeFromCaches(annot);
			deleteObject(annot);

		} catch (SQLException e) {
			log.info ("Trouble deleting annotation: " + annot, e);
			throw new DataAccessResourceFailureException("Trouble deleting annotation: " + annot, e); 
		} catch (Exception e) {
			log.info("Error: " ,e);
			throw new DataAccessResourceFailureException("Trouble deleting annotation: ", e);
		}

	}
	
	/**
	 * Runs the cache load only while the flag is false; synchronized so concurrent callers cannot
	 * load twice.
	 */
	public synchronized void initialize() throws SQLException {
		if (initialized == false) {
			log.debug ("initializing Cache(s)");
			initializeAnnotations();
			
			initialized = true;
		}
	}
	
	/**
	 * Rebuilds the caches from the database, then deletes from the database every cached
	 * annotation whose media id maps to the given collection id.
	 */
	public synchronized void purgeCollectionAnnotation(String collectionId){
		try {
			initializeAnnotations();
		} catch (ClassCastException | SQLException e) {
			throw new DataAccessResourceFailureException("Trouble reloading annotations", e);
		}
			List<Annotation> annotations = new ArrayList<Annotation>();
			annotations = getAllAnnotations();
			Iterator<Annotation> iter = annotations.iterator();
			while(iter.hasNext()){
				Annotation annot = iter.next();
				if (InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()).equals(collectionId)){
					deleteAnnotation(annot);
					// deleteAnnotation has already taken the annotation out of the caches; this
					// also drops it from the list being walked.
					iter.remove();
				}
			}
	}
	
	private void initializeAnnotations() throws SQLException, ClassCastException {
		log.debug("Creating new annotations cache");
		// Fresh caches replace the old ones, so entries not reloaded from the database are
		// dropped.
		annotationsCache = new LRUCache(maximumAnnotationCache);
		annotationIdCache = new LRUCache(maximumAnnotationCache);
		// Loads at most the cache capacity, so with more rows than maximumAnnotationCache only
		// part of the table is cached.
		Collection<Annotation> allAnnotations = getAllObjects(Annotation.class, annotationsCache.getMaximumSize());

		if (!CollectionUtils.isEmpty(allAnnotations)) { 
			for (Annotation a : allAnnotations) {
				addToCaches(a);			
			}
		}
		
		log.debug("Completed annotations cache: " + annotationsCache.size());
		log.debug("Completed annotation ID cache: " + annotationIdCache.size());
		
	}
	
	public void addToCaches(Annotation annot) {
		List<Annotation> list = (List<Annotation>)annotationsCache.get(annot.getMediaId());
		
		// The first annotation for a media id creates that media's list.
		if (list == null) {
			list = new ArrayList<Annotation>();
			annotationsCache.put(annot.getMediaId(), list);
		}
		
		// Any earlier copy with the same id is removed before the new one is added, so re-adding
		// an updated annotation does not leave duplicates in the media list.
		Iterator<Annotation> itA = list.iterator();
		while (itA.hasNext()) {
			Annotation a = itA.next();
			if (a.getId() == annot.getId()) {
				itA.remove();
			}
		}
		
		list.add(annot);
		// The cast boxes the id so the cache key is an Integer, the same type used in
		// removeFromCaches and getAnnotation.
		annotationIdCache.put((Integer)annot.getId(), annot);
	}
	
	public void removeFromCaches(Annotation annot) {
		List<Annotation> list = (List<Annotation>)annotationsCache.get(annot.getMediaId());
		
		if (list != null) {
			Iterator<Annotation> itList = list.iterator();
			while (itList.hasNext()) {
				Annotation a = itList.next();
				if (a.getId() == annot.getId()) {
					itList.remove();
					// Stops after the first match, since addToCaches keeps at most one entry per
					// id in a media list.
					break;
				}
			}
		}
		
		annotationIdCache.remove((Integer)annot.getId());
	}
	
	public int getTotalAnnotation(){
		// Counts cached annotations, not rows in the database.
		return this.annotationIdCache.size();
	}

	@Override
	public void startMaintenance() throws Exception {
		// Clears both caches and resets the flag so that the initialize call in endMaintenance
		// loads them again.
		annotationsCache.purge();
		annotationIdCache.purge();
		initialized = false;
	}

	@Override
	public void endMaintenance() throws Exception {
		initialize();
	}
	
}

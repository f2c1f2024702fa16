package com.selmevia.insight.core.dao.legacy;

import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Reads the annotations of the media of legacy collections (collection type "legacy"), kept in the
 * annotation table: the public ones and those of a group. Read only, straight from the table on
 * each call, so annotations made since show.
 */
public class LegacyAnnotationDao extends JdbcBaseDao implements AnnotationDao {

	/**
	 * Never null; the setter swaps null for an empty list.
	 */
	protected List<MediaCollection> allMediaCollections = new ArrayList<MediaCollection>();

	public LegacyAnnotationDao() {
		super();
	}

	public void setAllMediaCollections(List<MediaCollection> allMediaCollections) {
		// Null becomes an empty list, so isLegacyMedia finds no match and every media gets no
		// annotations.
		this.allMediaCollections = allMediaCollections == null ? new ArrayList<MediaCollection>() : allMediaCollections;
	}

	/**
	 * @return the public annotations of the media, none when it is not a media of a legacy collection.
	 */
	public List<Annotation> getAnnotations(String mid) throws DataAccessException {
		// Group id 0 asks for the public annotations only.
		return getAnnotations(mid, 0);
	}

	/**
	 * @return the public annotations of the media and, for a group id above 0, those of the group;
	 *         none when it is not a media of a legacy collection.
	 */
	@Override
	public List<Annotation> getAnnotations(String mid, int mgid) throws DataAccessException {
		List<Annotation> toReturn = new ArrayList<Annotation>();
		if (mid == null || !isLegacyMedia(mid)) {
			return toReturn;
		}
		// mgid = 0 marks a public annotation, which is always included.
		StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(Annotation.class).getTableName()
				+ " WHERE mediaId = ? AND (mgid = 0");
		List<Object> params = new ArrayList<Object>();
		params.add(mid);
		// Zero or a negative group id adds no group, leaving only the public ones.
		if (mgid > 0) {
			query.append(" OR mgid = ?");
			params.add(Integer.valueOf(mgid));
		}
		// Ordered by id so the list comes back in the same order on every call.
		query.append(") ORDER BY id");
		try {
			toReturn.addAll(constructObject(query, new BeanListHandler<Annotation>(Annotation.class), params.toArray()));
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the legacy annotations of media " + mid, e);
		}
		return toReturn;
	}

	/**
	 * @return whether the media belongs to one of the legacy collections.
	 */
	private boolean isLegacyMedia(String mid) {
		// The first collection with a matching id decides; any later one with the same id is
		// ignored.
		String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mid);
		for (MediaCollection mc : allMediaCollections) {
			if (mc != null && collectionId.equals(mc.getId())) {
				return MediaCollection.CollectionType.legacy.toString().equals(mc.getCollectionType());
			}
		}
		return false;
	}
}

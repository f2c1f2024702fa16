package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.Annotation;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.jdbc.datasource.AbstractDriverBasedDataSource;

/**
 * Publishes the editor's annotations to the front end: writes them into the annotation table that
 * JdbcAnnotationDao reads, one row per media and region.
 */
public class AnnotationExporter extends JdbcBaseDao {

	private static final int LOGIN_TIMEOUT_SECONDS = 10;

	public AnnotationExporter() {
		super();
	}

	/**
	 * @return whether the database is set and answers.
	 */
	public boolean login() {
		if (dataSource == null) {
			log.error("No DataSource is set on the annotation exporter");
			return false;
		}
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			// Waits at most LOGIN_TIMEOUT_SECONDS for the database to answer.
			return conn.isValid(LOGIN_TIMEOUT_SECONDS);
		} catch (SQLException e) {
			log.error("The database cannot be reached: " + getCreateUrl(), e);
			return false;
		} finally {
			// closeQuietly accepts null, for when getConnection threw.
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Stores a copy of the annotation: it replaces the published annotation of the same media and
	 * region, if there is one, else it is added. The given annotation is left as it is.
	 *
	 * @return the stored annotation with its id, or null when it could not be stored
	 */
	public Annotation export(Annotation annotation) {
		// The caller's annotation never gets the id or the stored state. Only the copy is saved
		// and returned.
		Annotation published = copy(annotation);
		try {
			// A published annotation is identified by its media and region (x, y, width, height).
			// ScalarHandler(1) gives the first column of the first row, or null when no row
			// matches.
			Number existing = constructObject("SELECT " + quote("ID") + " FROM " + getMetadataBean(Annotation.class).getTableName()
					+ " WHERE MEDIAID = ? AND XPOS = ? AND YPOS = ? AND FWIDTH = ? AND FHEIGHT = ?", new ScalarHandler<Number>(1),
					published.getMediaId(), Integer.valueOf(published.getXPos()), Integer.valueOf(published.getYPos()),
					Integer.valueOf(published.getfWidth()), Integer.valueOf(published.getfHeight()));
			// 0 when nothing matches. Otherwise the found id makes the save target that existing
			// row.
			published.setId(existing == null ? 0 : existing.intValue());
			saveObject(published);
			log.info("Published annotation " + published.getId() + " on " + published.getMediaId());
			return published;
		} catch (SQLException e) {
			log.error("Unable to publish annotation " + annotation, e);
			return null;
		}
	}

	/**
	 * @return where annotations are written: the database URL, or a description of the DataSource.
	 */
	public String getCreateUrl() {
		// Only driver-based data sources expose a URL. Others are described by their toString.
		if (dataSource instanceof AbstractDriverBasedDataSource) {
			return ((AbstractDriverBasedDataSource) dataSource).getUrl();
		}
		return String.valueOf(dataSource);
	}

	private static Annotation copy(Annotation a) {
		Annotation c = new Annotation();
		c.setMediaId(a.getMediaId());
		c.setMgid(a.getMgid());
		c.setUserId(a.getUserId());
		c.setXPos(a.getXPos());
		c.setYPos(a.getYPos());
		c.setfWidth(a.getfWidth());
		c.setfHeight(a.getfHeight());
		c.setImgWidth(a.getImgWidth());
		c.setImgHeight(a.getImgHeight());
		c.setAnnotation(a.getAnnotation());
		c.setColor(a.getColor());
		c.setPassword(a.getPassword());
		return c;
	}
}

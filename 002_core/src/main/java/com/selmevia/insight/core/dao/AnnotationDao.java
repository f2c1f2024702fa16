/*
 * Declares a single lookup of the annotations of one media.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Annotation;

import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Reads the annotations of a media.
 */
public interface AnnotationDao {

	/**
	 * The media is named by its string id together with the int mgid; failures come as Spring's
	 * unchecked DataAccessException.
	 */
	List<Annotation> getAnnotations(String mid, int mgid) throws DataAccessException;
}

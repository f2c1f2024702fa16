/*
 * Builds category trees from CATEGORY and CATEGORYCOLLECTION through two methods that call each
 * other. load fills one category's collection ids and sequences, then asks children for the
 * categories whose PARENTID is that id, and each of those is loaded in turn. One visited list is
 * shared across the whole walk, so each category is loaded at most once. A cycle in PARENTID
 * therefore ends the recursion instead of looping. Each loaded category costs two queries.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.CategoriesDao;
import com.selmevia.insight.core.domain.Category;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The category tree of the collections: table CATEGORY (PARENTID 0 at the top level) and, for each
 * category, its collections in order in CATEGORYCOLLECTION.
 */
public class JdbcCategoriesDao extends JdbcBaseDao implements CategoriesDao {

	public JdbcCategoriesDao() {
		super();
	}

	/**
	 * @return the category with its collections and its sub-categories (to the leaves), or null.
	 */
	@Override
	public Category getCategory(int categoryId) throws DataAccessException {
		try {
			// The existence check lets a missing id return null; load alone would build an empty
			// category for any id.
			Number found = constructObject("SELECT COUNT(*) FROM CATEGORY WHERE ID = ?", new ScalarHandler<Number>(1),
					Integer.valueOf(categoryId));
			// Each call starts with an empty visited list.
			return found.intValue() == 0 ? null : load(categoryId, new ArrayList<Integer>());
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve category " + categoryId, e);
		}
	}

	/**
	 * @return the categories under the parent (0 for the top level), by id.
	 */
	@Override
	public List<Category> getSubCategories(int parentCategoryId) throws DataAccessException {
		try {
			// The parent is not marked visited, so a child whose own PARENTID points back at the
			// parent still appears once below it.
			return children(parentCategoryId, new ArrayList<Integer>());
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the categories under " + parentCategoryId, e);
		}
	}

	private Category load(int id, List<Integer> visited) throws SQLException {
		// The id is marked before recursing, so a descendant that points back to it is skipped.
		visited.add(id);
		Category category = new Category();
		category.setId(id);
		List<Map<String, Object>> rows = constructObject(
				"SELECT COLLECTIONID, SEQUENCE FROM CATEGORYCOLLECTION WHERE CATEGORYID = ? ORDER BY SEQUENCE, COLLECTIONID",
				new MapListHandler(), Integer.valueOf(id));
		// Rows ordered by SEQUENCE, then COLLECTIONID, keep the ids and sequences parallel by
		// index.
		for (Map<String, Object> row : rows) {
			category.getCollectionIds().add((String) row.get("COLLECTIONID"));
			category.getCollectionSequences().add(((Number) row.get("SEQUENCE")).intValue());
		}
		category.setChildren(children(id, visited));
		return category;
	}

	private List<Category> children(int parentId, List<Integer> visited) throws SQLException {
		List<Number> ids = constructObject("SELECT ID FROM CATEGORY WHERE PARENTID = ? ORDER BY ID",
				new ColumnListHandler<Number>(1), Integer.valueOf(parentId));
		List<Category> children = new ArrayList<Category>();
		for (Number id : ids) {
			// A category reachable twice is loaded only at its first place in the walk.
			if (!visited.contains(id.intValue())) {
				children.add(load(id.intValue(), visited));
			}
		}
		return children;
	}
}

package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Category;

import java.util.List;

/**
 * The categories collections are sorted into.
 */
public interface CategoriesDao {

	Category getCategory(int categoryId);

	/**
	 * Categories form a tree: children are looked up by their parent's id.
	 */
	List<Category> getSubCategories(int parentCategoryId);
}

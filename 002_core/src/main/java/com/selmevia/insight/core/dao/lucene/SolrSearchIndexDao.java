package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.SearchIndexDao;

/**
 * The shared media core as the front end's search index.
 */
public class SolrSearchIndexDao extends SolrBaseDao implements SearchIndexDao {
}

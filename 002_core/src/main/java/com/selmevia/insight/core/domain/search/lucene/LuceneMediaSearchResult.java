package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.MediaSearchResult;

/**
 * The media found by a search of the index: LuceneMediaResults (one page of them) and the index's
 * total number of hits.
 */
public class LuceneMediaSearchResult extends MediaSearchResult {
}

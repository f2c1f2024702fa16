/*
 * Wraps a SolrJ query response so that callers see documents, field names and facet counts through
 * the SearchResponseDAO interface. The constructor keeps the response only when it has a result
 * list, and takes the default field names from the first document. Document accessors read from
 * that stored response, and size and totalNumFound fall back to zero when it is absent. Facet
 * methods read the facet fields that came with the same response and return plain maps, lists or
 * "name&&&count" strings.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FacetField.Count;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

/**
 * 
 * solr implementation of SearchResponseDAO
 *
 */

public class SolrSearchResponse implements SearchResponseDAO {
    /**
     * Stays null when the constructor receives no response or a response without a result list.
     */
    protected QueryResponse qr = null;
    private static final Logger logger = Logger.getLogger(SolrSearchResponse.class);
    /**
     * Holds the field names of the first result, or stays an empty list when there are no results
     * or reading them throws.
     */
    protected Collection<String> fields = new ArrayList<String>();

    public SolrSearchResponse(QueryResponse qr) {
        if ((qr == null) || (qr.getResults() == null)) {

        } else {

            this.qr = qr;

            if (qr.getResults().size() > 0) {
                try {
                    fields = qr.getResults().get(0).getFieldNames();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        }
    }

    /**
     * Only the first value of the internal collection field is used, and each dash becomes a
     * tilde, so "abc-1" yields "abc~1". This returns null when the key is absent.
     */
    public static String getLunaCollectionId(Map<String, Collection<Object>> fieldValueMap) {
        String lunaCollectionId = null;
        if (fieldValueMap.containsKey(SearchDAO.INTERNAL._COLLECTION.toString())) {
            lunaCollectionId = ((List<String>) (List) fieldValueMap.get(SearchDAO.INTERNAL._COLLECTION.toString()))
                    .get(0);

            if (lunaCollectionId != null) {
                // translate from lucene to luna format
                lunaCollectionId = lunaCollectionId.replace("-", "~");

            }
        }
        return lunaCollectionId;
    }

    public int size() {

        if (qr == null) {
            return 0;
        }
        if (qr.getResults() == null) {
            return 0;
        }
        // Values come from the page of documents actually returned, unlike totalNumFound.
        if (qr.getResults().size() < 0) {
            return 0;
        }

        return qr.getResults().size();

    }

    public Map<String, Collection<Object>> getResults(int i) {

        if (qr == null) {
            return null;
        }
        if (qr.getResults().size() == 0) {
            return null;
        }

        // The index is not range-checked here, so it must be below size().
        SolrDocument sd = qr.getResults().get(i);
        return sd.getFieldValuesMap();

    }

    public Collection<String> getFields() {
        if (qr == null) {
            return null;
        }
        if (qr.getResults().size() == 0) {
            return null;
        }

        SolrDocument sd = qr.getResults().get(0);

        Collection<String> c = sd.getFieldNames();
        // Drops the "text" and "type" fields from the names this returns.
        c.remove("text");
        c.remove("type");
        return c;

    }

    /**
     * Cuts at the last underscore unless the name starts with "ln_", so "title_s" gives "title",
     * "a_b_c" gives "a_b", and "ln_date" is unchanged.
     */
    public String cleanFieldName(String name) {
        if (name.contains("_") && !name.startsWith("ln_")) {
            return name.substring(0, name.lastIndexOf("_"));
        }
        return name;
    }

    public int totalNumFound() {
        if (qr == null) {
            return 0;
        }
        if (qr.getResults() == null) {
            return 0;
        }
        if (qr.getResults().size() < 0) {
            return 0;
        }

        // This is Solr's total hit count for the query, not the page size, narrowed from long to
        // int.
        return (int) qr.getResults().getNumFound();

    }

    public Collection<String> getValueList(String prefix, int num) {

        Collection<String> ret = new ArrayList<String>();
        // Only the first facet field of the response is read, so the query must have requested at
        // least one.
        String fld = qr.getFacetFields().get(0).getName();
        int i = 0;

        if (qr.getFacetField(fld).getValues() != null) {
            Iterator<Count> it = qr.getFacetField(fld).getValues().iterator();

            while (it.hasNext()) {
                if (i > num) {
                    return ret;
                }
                Count c = it.next();
                // An empty prefix matches every value, and otherwise the match ignores case, so
                // "Lon" matches "london".
                if (prefix.isEmpty() || StringUtils.startsWithIgnoreCase(c.getName(), prefix)) {
                    // each entry is "name&&&count"
                    ret.add(c.getName() + "&&&" + c.getCount());
                    i++;
                }
            }
        }

        return ret;
    }

    public Collection<String> getFieldValues() {
        return fields;
    }

    public Map<String, Integer> getFacetFields(int minCount) {
        Map<String, Integer> ret = new HashMap<String, Integer>();
        if (CollectionUtils.isNotEmpty(qr.getFacetFields())) {
            List<FacetField> facetFields = qr.getFacetFields();
            int n = facetFields.size();
            for (int i = 0; i < n; i++) {
                FacetField field = facetFields.get(i);
                // Here getValueCount is the number of distinct values in the facet, not the hit
                // count, so a field with 3 values passes minCount 2.
                if (field.getValueCount() >= minCount) {
                    ret.put(field.getName(), field.getValueCount());
                }
            }
        }
        return ret;
    }

    public List<String> getFacets(String field, int minCount) {
        List<String> toReturn = new ArrayList<String>();
        FacetField f = qr.getFacetField(field);
        List<Count> v = f.getValues();
        for (Count c : v) {
            // Keeps facet value names in the order Solr returned them when their hit count reaches
            // minCount.
            if (c.getCount() >= minCount) {
                toReturn.add(c.getName());
            }
        }
        return toReturn;
    }

    public Map<String, Long> getFacets(String field) {
        Map<String, Long> toReturn = new HashMap<>();
        // The field must have been faceted in the query, since its values are read without a null
        // check.
        FacetField f = qr.getFacetField(field);
        List<Count> v = f.getValues();
        for (Count c : v) {
            toReturn.put(c.getName(), c.getCount());
        }
        return toReturn;

    }

}

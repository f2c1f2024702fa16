/*
 * Wraps one SolrJ QueryResponse and answers SearchResponseDAO queries: page size, total hits, one
 * document's field values, and facet names and counts. The constructor keeps the response only
 * when it has a result list and caches the first document's field names for getFieldValues. The
 * facet methods read qr directly and need it to be non-null.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrSearchResponse implements SearchResponseDAO {
	
	protected QueryResponse qr = null;
	private static final Logger logger = Logger.getLogger(SolrSearchResponse.class);
	protected Collection<String> fields = new ArrayList<String>();
	
	/**
	 * A null response, or one without results, leaves qr null and fields an empty list; an
	 * exception while reading names is printed and fields stays empty.
	 */
	public SolrSearchResponse(QueryResponse qr){
		if (qr != null && qr.getResults() != null){
			this.qr = qr;
			
			if(qr.getResults().size() > 0){
				try {
					this.fields = qr.getResults().get(0).getFieldNames();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the first collection value with each "-" turned into "~", so "a-b" becomes "a~b", or
	 * null when the field is absent; the values must be a List.
	 */
	public static String getLunaCollectionId(Map<String, Collection<Object>> fieldValueMap) {
		String lunaCollectionId = null;
		if(fieldValueMap.containsKey(SearchDAO.INTERNAL._COLLECTION.toString())) {			
			lunaCollectionId = (String) ((List<Object>) fieldValueMap.get(SearchDAO.INTERNAL._COLLECTION.toString())).get(0);
			if(lunaCollectionId!=null) {				
				lunaCollectionId = lunaCollectionId.replace("-", "~");
			}
		} 
		return lunaCollectionId;		
	}
	public int size(){
		if ( this.qr != null && this.qr.getResults() != null && this.qr.getResults().size() >= 0 ){
			return this.qr.getResults().size();
		} else return 0;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Collection<Object>> getResults(int i) {
		// Returns null with no response or no documents; otherwise i must lie in 0..size()-1.
		if ( this.qr == null || this.qr.getResults().size() == 0 ) return null;
		
		SolrDocument sd = this.qr.getResults().get(i);
		return sd.getFieldValuesMap();
		 
	}

	@Override
	public Collection<String> getFields() {
		if ( this.qr != null && this.qr.getResults().size() != 0 ){
			SolrDocument sd = this.qr.getResults().get(0);
			Collection<String> c = sd.getFieldNames();
			c.remove("text");
			c.remove("type");
			return c;
		} else return null;
	}

	/**
	 * Strips the last underscore suffix unless the name starts with "ln_": "title_s" becomes
	 * "title", "a_b_t" becomes "a_b", and "ln_x_s" stays as it is.
	 */
	public String cleanFieldName(String name){
		if ( name.contains("_") && !name.startsWith("ln_")){
			name = name.substring(0, name.lastIndexOf("_"));
		}
		return name;
	}


	@Override
	public int totalNumFound() {
		if ( this.qr != null && this.qr.getResults() != null && this.qr.getResults().size() >= 0 ){
			// numFound counts every match, so it can exceed size(), which counts only the returned
			// documents.
			return (int) this.qr.getResults().getNumFound();
		} else return 0;
	}
	
	
	
	/**
	 * Builds "value&&&count" strings for the first facet field. Stored values come from the
	 * cleaned name plus "_s" in each document; list entries must start with prefix, ignoring case,
	 * but a single String is added untested. Each value pairs with the case-insensitively equal
	 * facet and leaves the set, so it appears once in facet order: facet "Paris"=4 and stored
	 * "paris" give "paris&&&4".
	 */
	@Override
	public Collection<String> getValueList(String prefix, int num){
		Collection<String> ret = new ArrayList<String>();
		String fld = this.qr.getFacetFields().get(0).getName();
		SolrDocumentList sdl = this.qr.getResults();
		Object ofv=null;
		HashSet<String> fieldValueSet = new HashSet<String>();
		for(SolrDocument sd: sdl) {
			ofv = sd.getFieldValue(cleanFieldName(fld)+"_s");
			
			if(ofv instanceof java.util.List) {
				@SuppressWarnings("unchecked")
				List<String> ofvl= (List<String>) ofv;       
				
				for(String s: ofvl) {
					if(StringUtils.startsWithIgnoreCase(s, prefix)) {
						fieldValueSet.add(s);	//avoid repeated values
					}
				}					
			} else if(ofv instanceof String){
				
				fieldValueSet.add((String)ofv);
				
			}
		}
		Map<String, Long> facetCountMap = new LinkedHashMap<String, Long>();
		
		if(qr.getFacetField(fld).getValues()!=null) {
			for(FacetField.Count c: qr.getFacetField(fld).getValues()) {			
				if(StringUtils.startsWithIgnoreCase(c.getName(), prefix)) {
					facetCountMap.put(c.getName(), c.getCount());
				}
			}
		}
		for(Map.Entry<String, Long> entry: facetCountMap.entrySet()) {
			for(Iterator<String> i = fieldValueSet.iterator(); i.hasNext();) {
				String sfv = i.next();
				if(StringUtils.equalsIgnoreCase(sfv, entry.getKey())) {
					//value found and value&&&count added to ret.  
					ret.add(sfv+"&&&"+entry.getValue());
					//remove current term from the value set
					i.remove();
				}
			}
		}
		return ret;
	}

	@Override
	public Collection<String> getFieldValues() {
		return fields;
	}


	
	@Override
	public Map<String, Integer> getFacetFields(int minCount) {
		// Maps each facet field to its number of distinct returned values, keeping fields with at
		// least minCount.
		Map<String, Integer> ret = new HashMap<String, Integer>();
		if(CollectionUtils.isNotEmpty(this.qr.getFacetFields())) {
			List<FacetField> facetFields = qr.getFacetFields();
			int n = facetFields.size();
			for(int i=0; i< n; i++) {
				FacetField field = facetFields.get(i);
				if(field.getValueCount()>=minCount) {
					ret.put(field.getName(), field.getValueCount());
				}
			}
		}
		return ret;
	}
	
	@Override
	public List<String> getFacets(String field, int minCount){
		// Returns the field's facet value names with a count of at least minCount, in the order
		// Solr returned them.
		List<String> toReturn = new ArrayList<String>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		for(FacetField.Count c : v){
			if(c.getCount() >= minCount){
				toReturn.add(c.getName());
			}
		}
		return toReturn;
	}

	@Override
	public Map<String, Long> getFacets(String field) {
		// Uses a HashMap, so facet order is lost.
		Map<String, Long> toReturn = new HashMap<String, Long>();
		FacetField f = qr.getFacetField(field);
		List<FacetField.Count> v = f.getValues();
		for(FacetField.Count c : v){
			toReturn.put(c.getName(), c.getCount());
		}
		return toReturn;
		
	}

}

package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.marc4j.marc.ControlField;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

/**
 * A MARC record flattened into a map by tag: a control field gives its data, a data field that
 * occurs once gives a map of subfield code to value, and a repeated data field gives a list of
 * such maps in record order.
 */
public class SimpleMarcRecord {

	private final HashMap<String, Object> fieldValueMap = new HashMap<String, Object>();

	public SimpleMarcRecord(Record marcRecord) {
		// A control field maps straight to its data; a repeated control tag keeps only the last
		// one.
		for (ControlField cf : marcRecord.getControlFields()) {
			fieldValueMap.put(cf.getTag(), cf.getData());
		}
		for (DataField df : marcRecord.getDataFields()) {
			HashMap<String, Object> subfields = new HashMap<String, Object>();
			for (Subfield sf : df.getSubfields()) {
				String code = String.valueOf(sf.getCode());
				// Null subfield data becomes "", and other data is trimmed.
				String data = sf.getData() == null ? "" : sf.getData().trim();
				// a repeated subfield code is joined into one value
				Object earlier = subfields.get(code);
				subfields.put(code, earlier == null ? data : earlier + " " + data);
			}
			add(df.getTag(), subfields);
		}
	}

	/**
	 * The first occurrence of a tag is stored as its map. The second turns the value into a list
	 * of both maps, and later ones are appended. For example, three 650 fields give a list of
	 * three maps.
	 */
	private void add(String tag, HashMap<String, Object> subfields) {
		Object existing = fieldValueMap.get(tag);
		if (existing == null) {
			fieldValueMap.put(tag, subfields);
		} else if (existing instanceof List) {
			((List<HashMap<String, Object>>) existing).add(subfields);
		} else if (existing instanceof HashMap) {
			List<HashMap<String, Object>> occurrences = new ArrayList<HashMap<String, Object>>();
			occurrences.add((HashMap<String, Object>) existing);
			occurrences.add(subfields);
			fieldValueMap.put(tag, occurrences);
		}
	}

	/**
	 * The live map is returned, so callers can change the record's values.
	 */
	public HashMap<String, Object> getFieldValueMap() {
		return fieldValueMap;
	}
}

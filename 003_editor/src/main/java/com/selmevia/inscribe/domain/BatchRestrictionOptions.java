package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The restriction to apply automatically to a media batch once it is uploaded: the query of the
 * media to restrict, the restriction type, the users still permitted and the time of day to run it.
 * Sent by the uploader as XML.
 */
@XmlRootElement(name = "batchRestrictionOptions")
public class BatchRestrictionOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private long batchId;
	private String query;
	private String restrictionType;
	private List<String> permittedUserList;
	private LocalDateTime runAt;

	public BatchRestrictionOptions() {
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getRestrictionType() {
		return restrictionType;
	}

	public void setRestrictionType(String restrictionType) {
		this.restrictionType = restrictionType;
	}

	public List<String> getPermittedUserList() {
		return permittedUserList;
	}

	public void setPermittedUserList(List<String> permittedUserList) {
		this.permittedUserList = permittedUserList;
	}

	/**
	 * JAXB has no built-in mapping for LocalDateTime, so the adapter converts it to and from text.
	 */
	@XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
	public LocalDateTime getRunAt() {
		return runAt;
	}

	public void setRunAt(LocalDateTime runAt) {
		this.runAt = runAt;
	}

	/**
	 * Writes the run time in ISO 8601 form ("2024-05-01T02:30:00") and reads it back.
	 */
	public static class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

		@Override
		public LocalDateTime unmarshal(String v) {
			// Blank or missing text gives null, and surrounding spaces are trimmed. Text not in
			// ISO form throws DateTimeParseException.
			return v == null || v.trim().isEmpty() ? null : LocalDateTime.parse(v.trim());
		}

		@Override
		public String marshal(LocalDateTime v) {
			// toString drops zero seconds, so a run time of 02:30:00 is written ending "T02:30".
			// unmarshal reads both forms.
			return v == null ? null : v.toString();
		}
	}
}

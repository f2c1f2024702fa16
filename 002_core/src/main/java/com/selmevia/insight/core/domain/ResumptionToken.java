/*
 * Holds the state of one paged OAI-PMH list request as a plain mutable bean that checks nothing.
 * setVerb and setOaiVerb write the same field, so the later call wins.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * An OAI-PMH resumption token: the request (verb, set, metadata prefix, date range) a list
 * response continues and the offset to continue from, plus the token reserved for the next page.
 */
public class ResumptionToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resumptionToken;
	/**
	 * Kept apart from resumptionToken, so one object holds both the token it is known by and the
	 * token for the following page.
	 */
	private String reservedNextToken;
	private String oaiVerb;
	private String set;
	private String metadataPrefix;
	/**
	 * from and until are kept as raw strings, with no date parsing or range check, so an until
	 * earlier than from is stored as given.
	 */
	private String from;
	private String until;
	/**
	 * Defaults to 0, the start of the list, when never set, and nothing rejects a negative value.
	 */
	private int offset;

	public ResumptionToken() {
	}

	public String getResumptionToken() {
		return resumptionToken;
	}

	public void setResumptionToken(String resumptionToken) {
		this.resumptionToken = resumptionToken;
	}

	public String getReservedNextToken() {
		return reservedNextToken;
	}

	public void setReservedNextToken(String reservedNextToken) {
		this.reservedNextToken = reservedNextToken;
	}

	public String getOaiVerb() {
		return oaiVerb;
	}

	public void setOaiVerb(String oaiVerb) {
		this.oaiVerb = oaiVerb;
	}

	/**
	 * Same as {@link #setOaiVerb(String)}.
	 */
	public void setVerb(String verb) {
		// Assigns the field directly instead of calling setOaiVerb, so anything added to
		// setOaiVerb would not run for callers of setVerb.
		this.oaiVerb = verb;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	public String getMetadataPrefix() {
		return metadataPrefix;
	}

	public void setMetadataPrefix(String metadataPrefix) {
		this.metadataPrefix = metadataPrefix;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getUntil() {
		return until;
	}

	public void setUntil(String until) {
		this.until = until;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public String toString() {
		// Leaves out metadataPrefix, from, until and offset.
		return "ResumptionToken[resumptionToken=" + resumptionToken + ", reservedNextToken=" + reservedNextToken + ", oaiVerb=" + oaiVerb + ", set=" + set + "]";
	}
}

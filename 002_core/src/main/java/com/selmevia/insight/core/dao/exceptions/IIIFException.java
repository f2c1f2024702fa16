package com.selmevia.insight.core.dao.exceptions;

/**
 * Thrown when an IIIF image or presentation request is invalid (bad identifier, region, size,
 * rotation or quality) or cannot be served. The message is the IIIF error shown to the client.
 */
public class IIIFException extends RuntimeException {

	/**
	 * Not a DataAccessException, so handlers that catch only those do not catch this.
	 */
	private static final long serialVersionUID = 1L;

	public IIIFException(String msg) {
		super(msg);
	}

	public IIIFException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

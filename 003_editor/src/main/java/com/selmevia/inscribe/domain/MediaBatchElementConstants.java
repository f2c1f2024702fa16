package com.selmevia.inscribe.domain;

/**
 * Constants of media batch elements. The element type names are also the folder names the files
 * are kept in (SOURCE, SUPPL).
 */
public class MediaBatchElementConstants {

	public enum BATCH_ELEMENT_TYPE {
		/**
		 * Renaming a constant also renames the folder its files are kept in.
		 */
		SOURCE, SUPPL
	}
}

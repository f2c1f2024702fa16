package com.selmevia.orion.editor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.marc4j.MarcReader;
import org.marc4j.MarcStreamReader;
import org.marc4j.MarcXmlReader;
import org.marc4j.marc.Record;

/**
 * Reads MARC records from a file: MARCXML when the name ends in .xml, binary MARC (ISO 2709)
 * otherwise.
 */
public class MarcUtil {

	private static final Logger log = Logger.getLogger(MarcUtil.class);

	/** All records of the file; reading stops at the first unreadable record, which is logged. */
	public static List<Record> getMarcRecords(File marcFile) {
		List<Record> records = new ArrayList<Record>();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(marcFile));
			// The extension check ignores case, so ".XML" is read as MARCXML. Binary records are
			// decoded as UTF-8.
			MarcReader reader = marcFile.getName().toLowerCase().endsWith(".xml")
					? new MarcXmlReader(in) : new MarcStreamReader(in, "UTF-8");
			while (reader.hasNext()) {
				records.add(reader.next());
			}
		} catch (Exception e) {
			// Any failure, including a missing file, is logged, not thrown. The records read
			// before it are still returned.
			log.error("Cannot read MARC records of " + marcFile, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.warn("Cannot close " + marcFile, e);
				}
			}
		}
		return records;
	}
}

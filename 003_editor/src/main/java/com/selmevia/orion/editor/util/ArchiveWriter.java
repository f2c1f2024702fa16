package com.selmevia.orion.editor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes an export zip archive: files are added one at a time under the given entry names, and
 * the archive is complete once closed.
 */
public class ArchiveWriter {

	private final File file;
	private final ZipOutputStream zip;

	public ArchiveWriter(String filename) throws IOException {
		this(new File(filename));
	}

	/** Creates the archive file, and its folder when missing. */
	public ArchiveWriter(File file) throws IOException {
		this.file = file;
		if (file.getParentFile() != null) {
			// The mkdirs result is not checked; if the folder cannot be made, the FileOutputStream
			// below throws.
			file.getParentFile().mkdirs();
		}
		this.zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public String getFilename() {
		return file.getPath();
	}

	/** Copies the file into the archive as entryName. */
	public void addToArchive(File source, String entryName) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			ZipEntry entry = new ZipEntry(entryName);
			entry.setTime(source.lastModified());
			// Entry names must be unique; ZipOutputStream throws a ZipException on a repeated
			// name.
			zip.putNextEntry(entry);
			IOUtils.copy(in, zip);
			zip.closeEntry();
		} finally {
			// The source is closed even when the copy fails. The archive stays open, and the
			// caller must still close it.
			in.close();
		}
	}

	/**
	 * Until this runs the zip has no central directory, so the file cannot be read.
	 */
	public void close() throws IOException {
		zip.close();
	}
}

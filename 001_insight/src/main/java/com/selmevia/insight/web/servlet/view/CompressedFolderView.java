package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Base of the export views: the subclass fills a folder from the model, this view sends it as a
 * zip download named after the folder and then removes the folder.
 */
public abstract class CompressedFolderView extends AbstractView {

	protected Log log = LogFactory.getLog(getClass());

	public CompressedFolderView() {
		setContentType("application/zip");
	}

	/**
	 * Fills a folder with what is to be exported.
	 *
	 * @return the absolute path of the folder, or "" when there is nothing to export
	 */
	protected abstract String fetchFolder(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response);

	/**
	 * Exports are fetched with GET or POST; any other method gets a 405 and nothing is built.
	 */
	protected boolean validateHTTPMethod(HttpServletRequest request, HttpServletResponse response) {
		String method = request.getMethod();
		if ("GET".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
			return true;
		}
		try {
			response.setHeader("Allow", "GET, POST");
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} catch (IOException e) {
			log.error("validateHTTPMethod(): " + e);
		}
		return false;
	}

	/**
	 * Whether the exported folder is removed once it was sent. The folders are temporary copies
	 * made for one download, so they always are.
	 */
	protected boolean deleteZippedFile(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// On a rejected method the 405 has already been sent. fetchFolder is not called, so no
		// folder is made and none needs removing.
		if (!validateHTTPMethod(request, response)) {
			return;
		}

		String folderPath = fetchFolder(model, request, response);
		// A null or empty path means nothing to export, and the answer is a 404.
		File folder = StringUtils.isEmpty(folderPath) ? null : new File(folderPath);

		// A path that is missing or is a plain file also gets a 404. This return comes before the
		// try, so nothing is deleted.
		if (folder == null || !folder.isDirectory()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Nothing to export");
			return;
		}

		// The finally removes the folder even when writing the zip fails part way, for example
		// when the client drops the connection.
		try {
			response.setContentType(getContentType());
			// Headers are set before the output stream is taken and written. Once bytes are sent
			// they can no longer change.
			response.setHeader("Content-Disposition", contentDisposition(folder.getName() + ".zip"));

			ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
			// Every entry sits under "<folder name>/", so the download unzips into one folder of
			// the same name.
			addToZip(zip, folder, folder.getName() + "/");
			// finish() writes the zip's closing directory without closing the response stream,
			// which stays with the container.
			zip.finish();
			zip.flush();
		} finally {
			if (deleteZippedFile(model, request, response)) {
				FileUtils.deleteFolderRecursive(folder);
			}
		}
	}

	/**
	 * Adds the files of the folder, and of its sub folders, under the given path of the zip.
	 */
	private void addToZip(ZipOutputStream zip, File folder, String path) throws IOException {
		File[] files = folder.listFiles();
		// listFiles() gives null when the folder can't be read. That folder is skipped and the
		// rest of the zip is still written.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Sub folders are walked recursively, and only files become entries. An empty sub
				// folder does not appear in the zip.
				addToZip(zip, file, path + file.getName() + "/");
				continue;
			}
			ZipEntry entry = new ZipEntry(path + file.getName());
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			InputStream in = new FileInputStream(file);
			try {
				IOUtils.copy(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
	}

	/**
	 * The attachment header, with a plain ASCII name for old clients and the UTF-8 name (RFC 5987).
	 */
	private String contentDisposition(String fileName) {
		// The quoted fallback name keeps only printable ASCII, and '"' becomes '_' so it can't end
		// the quoted value. For example, "Café.zip" is sent as "Caf_.zip" and as
		// filename*=UTF-8''Caf%C3%A9.zip.
		String ascii = fileName.replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "_");
		String encoded;
		try {
			// URLEncoder writes a space as '+', but RFC 5987 values need %20.
			encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this catch is only there to satisfy the checked
			// exception.
			encoded = ascii;
		}
		return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}
}

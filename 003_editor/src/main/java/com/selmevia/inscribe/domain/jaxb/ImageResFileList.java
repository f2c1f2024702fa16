package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.ImageResFile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML wrapper of the stored files of one media, as sent by the uploader.
 */
@XmlRootElement(name = "imageResFileList")
public class ImageResFileList {

	private List<ImageResFile> imageResFiles = new ArrayList<ImageResFile>();

	public ImageResFileList() {
	}

	/**
	 * Each file comes from its own "imageResFile" element directly under the root. Without any,
	 * the list stays empty.
	 */
	@XmlElement(name = "imageResFile")
	public List<ImageResFile> getImageResFiles() {
		return imageResFiles;
	}

	public void setImageResFiles(List<ImageResFile> imageResFiles) {
		this.imageResFiles = imageResFiles;
	}
}

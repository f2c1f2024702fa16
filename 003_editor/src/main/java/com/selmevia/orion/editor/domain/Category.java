package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A category document of a collection (a list of values), stored in the repository's Category
 * folder.
 */
public class Category extends BaseXMLDoc {

	/** The kinds of categories. */
	public enum type {
		LIST
	}

	public static final String ROOT = "category";

	/** A new, empty category of the given kind. */
	public Category(type categoryType, LunaCollectionId lunaCollectionId, String id, User user) {
		xmlDoc = DocumentHelper.createDocument();
		Element root = xmlDoc.addElement(ROOT);
		// The enum constant name is written, for example "LIST".
		root.addAttribute("type", categoryType.toString());
		// A null id is written as an empty id element.
		root.addElement("id").setText(id == null ? "" : id);
		Element collectionInfo = root.addElement("collectionInfo");
		// The unique collection id is stored as text and must be read back as a number.
		collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
		collectionInfo.addElement("collectionID").setText(lunaCollectionId.getCollectionId());
		collectionInfo.addElement("institutionID").setText(lunaCollectionId.getInstitutionId());
		setMetaInfo(user, "created");
		// The values list starts empty and is added last, after the meta information.
		root.addElement("values");
	}
}

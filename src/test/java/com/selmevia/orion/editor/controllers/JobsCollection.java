package com.selmevia.orion.editor.controllers;

import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.mock.web.MockHttpSession;

import com.selmevia.insight.core.domain.User;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.test.WebApps;

/**
 * A collection of the editor for the record and bulk job tests, made as the collection manager makes one: a template
 * whose record has "filename" and "title" and below it an authority "person" ("name"), the collection from it in the
 * database, the repository and the facade's cache; then a user of its own, signed in, with the collection in context.
 */
final class JobsCollection {

	static final Editor INSCRIBE = WebApps.editor().getParent().getBean("inscribe", Editor.class);

	final LunaCollectionId lcid;
	final Schema schema;
	final User user = new User();
	final String path;

	/**
	 * unique tells apart collections made within the same timestamp window.
	 */
	JobsCollection(String name, int unique) throws Exception {
		String templateName = "Jobs" + name;
		Document doc = CollectionTools.createNewTemplate(templateName, "jobs", "jobs");
		// The record is the first entity; title is a copy of its first field, so it keeps that
		// field's child elements.
		Element record = (Element) doc.selectSingleNode("//entities/entity");
		Element title = ((Element) record.element("field").clone());
		title.addAttribute("name", "title").addAttribute("order", "2").element("display_name").setText("Title");
		record.add(title);
		// The "person" entity is Independent, the type save() uses for an authority.
		Element person = record.addElement("entity").addAttribute("eType", "Independent")
			.addAttribute("name", "person");
		person.addElement("display_name").setText("Person");
		person.add((Element) title.clone());
		// element("field") returns the first field, which is the copy just added, renamed here to
		// "name".
		person.element("field").addAttribute("name", "name");
		((FileRepository) INSCRIBE.getRepository()).writeTemplate(templateName, doc);

		// Millis modulo 1000000 repeats every 1000 seconds. For example, 1234567 gives
		// "jobs~234567~3" for unique 3.
		lcid = new LunaCollectionId("jobs~" + (System.currentTimeMillis() % 1000000) + "~" + unique);
		// Borrows the repository base path of the DEFAULT~0~0 collection, which must exist.
		Collection c = new Collection(lcid, name, CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0")
			.getRepositoryBasePath());
		c.setTemplateName(templateName);
		c.setTitleField("filename");
		// The database row comes first, then the repository with its schema, then the cache;
		// getSchema reads the cached collection.
		CollectionService.createNewCollection(c);
		INSCRIBE.getRepository().initialize(c, new Schema(c, INSCRIBE.getTemplate(templateName)));
		INSCRIBE.addToCollectionCache(c);
		schema = INSCRIBE.getSchema(lcid);
		path = "/" + lcid;
		user.setUsername("jobs");
	}

	/** A user with the permissions (on every collection), signed in after the collection exists. */
	MockHttpSession signIn(String username, String... permissions) throws Exception {
		EditorWeb.user(username, "pw", permissions);
		return EditorWeb.signIn(username, "pw");
	}

	/** A committed record (or authority when the entity is given) with the field values, name-value pairs. */
	Record save(String entity, String... fieldValues) throws Exception {
		Template.entityType type = entity == null ? Template.entityType.Record : Template.entityType.Independent;
		Record r = new Record(schema, type, entity == null ? schema.getTemplate().getPrimaryEntityName() : entity, "new", user);
		// Name-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fieldValues.length; i += 2) {
			r.addField(fieldValues[i], fieldValues[i + 1]);
		}
		Record saved = INSCRIBE.saveRecord(schema, r, user, "jobs");
		// Committed so the search in idOf finds the record.
		INSCRIBE.commitIndex();
		return saved;
	}

	/** The id of the one record whose filename is the value, through the editor's record search; null if none. */
	String idOf(String filename) {
		SearchResponseDAO r = INSCRIBE.findRecords(lcid, Template.entityType.Record, null, "filename:\"" + filename + "\"",
			Arrays.asList(SearchDAO.INTERNAL._RECORDID.toString()), null, null, 0, 10, user);
		// Null unless exactly one record matches.
		return r.size() != 1 ? null
			: String.valueOf(r.getResults(0).get(SearchDAO.INTERNAL._RECORDID.toString()).iterator().next());
	}
}

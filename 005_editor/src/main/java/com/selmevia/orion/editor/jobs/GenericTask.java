/*
 * Base task holding the context a job step needs: the Editor service, schema, entity type and
 * name, user, target id, collection id and log. Subclasses override execute and isValid and read
 * these package-private fields directly. AsyncJob sets the log just before calling execute.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import org.apache.log4j.Logger;

public class GenericTask {

	private static final Logger log = Logger.getLogger(GenericTask.class);

	LunaCollectionId lunaCollectionId;

	String name;
	Template.entityType type;
	String id;
	Editor inscribe;
	Schema schema;
	String entityName;
	User user;
	/**
	 * Set by AsyncJob before each execute call and null until then.
	 */
	LogObject logobject;

	/**
	 * The default accepts every task; subclasses add their own checks.
	 */
	public boolean isValid() {
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Template.entityType getType() {
		return type;
	}

	public void setType(Template.entityType type) {
		this.type = type;
	}

	public Editor getInscribe() {
		return inscribe;
	}

	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
	}

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema s) {
		this.schema=s;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public LogObject getLogobject() {
		return logobject;
	}

	public void setLogobject(LogObject logobject) {
		this.logobject = logobject;
	}

	/**
	 * Does nothing here; each subclass supplies its own work.
	 */
	public void execute() throws Exception {
	}

}

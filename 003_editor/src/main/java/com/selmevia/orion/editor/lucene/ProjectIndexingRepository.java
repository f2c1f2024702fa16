package com.selmevia.orion.editor.lucene;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.SearchDAO.INTERNAL;

import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.dom4j.Document;

/**
 * The editor's file repository, which also keeps each saved project in the search core, where ProjectEditor lists
 * and finds projects: keyed by the bare project id (ProjectEditor reads ln_ID back as a number, so project ids are
 * counted over all collections), with its collection, title, owner (ln_MEDIA_CREATED_BY), shared users and media.
 */
public class ProjectIndexingRepository extends FileRepository {

	private SolrRepositorySearcher searcher;

	/** Also makes the collection's Category folder, which listCategories lists before any category is saved. */
	@Override
	public boolean initialize(LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception {
		boolean initialized = super.initialize(lunaCollectionId, newCollectionSchema);
		mkdir(getFilePath(lunaCollectionId, entityType.Category));
		return initialized;
	}

	@Override
	public String generateId(LunaCollectionId lunaCollectionId, entityType type) throws Exception {
		// Projects of every collection draw ids from the DEFAULT_LCID counter, so the bare id
		// stays unique as the index key.
		return super.generateId(type == entityType.Project ? Collection.DEFAULT_LCID : lunaCollectionId, type);
	}

	@Override
	public void saveRecord(LunaCollectionId lunaCollectionId, entityType type, String id, Document record, User user,
		boolean commit, boolean rotate) throws Exception {
		// The file is written first, so the index is updated only for a project whose file save
		// did not throw.
		super.saveRecord(lunaCollectionId, type, id, record, user, commit, rotate);
		if (type == entityType.Project) {
			// Integer.parseInt throws NumberFormatException for a non-numeric id, and by then the
			// file is already saved.
			Project project = new Project(Integer.parseInt(id), record);
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField(INTERNAL._ID.toString(), id);
			doc.addField(INTERNAL._TYPE.toString(), type.toString());
			doc.addField(INTERNAL._COLLECTION.toString(), SolrRepositorySearcher.cleanCollectionId(lunaCollectionId.toString()));
			doc.addField(INTERNAL._MEDIA_CREATED_BY.toString(), project.getOwner().getId());
			doc.addField(Project.INDEX_FIELD.TITLE.toString(), project.getTitle());
			if (project.getSharedUsers() != null) {
				for (String userId : project.getSharedUsers().keySet()) {
					doc.addField(Project.INDEX_FIELD.SHARED_USER.toString(), userId);
				}
			}
			if (project.getMediaIds() != null) {
				for (String mediaId : project.getMediaIds()) {
					doc.addField(INTERNAL._RELATED_ENTITY.toString(), mediaId);
				}
			}
			new EmbeddedSolrServer(searcher.container, "library").add(doc);
			// Committed at once, whatever the commit argument says, so searches see the project as
			// soon as this returns.
			searcher.commit();
		}
	}

	@Override
	public boolean deleteRecord(LunaCollectionId lunaCollectionId, entityType type, String id, User user) {
		if (type == entityType.Project) {
			// Only projects are indexed, so other types only go through the file repository.
			searcher.deleteRecord(id, true);
		}
		return super.deleteRecord(lunaCollectionId, type, id, user);
	}

	public void setSearcher(SolrRepositorySearcher searcher) {
		this.searcher = searcher;
	}
}

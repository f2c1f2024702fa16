/*
 * Manages projects, which are repository records listing related record-media ids and are also
 * searched through the index. getProject loads a project by id, or by title among the user's own
 * projects, and returns it only when the user has access; deleteProject and updateProject build on
 * that check before deleting or saving. getProjects and getProjectList search the index instead of
 * loading records, the first by related id and the second by creator or shared user. updateProject
 * groups the given ids by collection and adds or removes them with one save per collection.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProjectEditor extends Editor {

	private static final Logger logger = Logger.getLogger(ProjectEditor.class);

	@Override
	public void initialize() throws Exception {
	}

	/**
	 * getProject already drops projects the user cannot access, so a missing project and an
	 * inaccessible one both end in "Invalid Project"; even an accessible project may only be
	 * deleted by its owner.
	 */
	public void deleteProject(int projectId, Schema schema, User user) throws Exception {
		Project project = getProject(schema.getLunaCollectionId(), projectId, null, user);
		if (project != null) {
			if (project.isOwner(user)) {

				deleteRecord(schema.getLunaCollectionId(), Template.entityType.Project, String.valueOf(projectId), user);
			} else
				throw new Exception("User does not have access privelages to delete this label");
		} else {
			throw new Exception("Invalid Project");
		}
	}

	/**
	 * Reverse look-up the projects associated with this media or record
	 * 
	 * @param schema
	 * @param recordId
	 * @param mediaId
	 * @param includeSystemLabel
	 * @return
	 * @throws Exception
	 */
	public List<String> getProjects(Schema schema, String recordId, String mediaId, boolean includeSystemLabel)
			throws Exception {

		// Stays null, not empty, when the search finds nothing.
		List<String> projectNames = null;

		/** append media id with record id */
		String relatedRecordId = "";
		// The related id has the form recordId-mediaId: record 12 and media 34 give 12-34, a
		// record alone gives 12- and a media alone 34. It is quoted below so the search matches it
		// as one phrase.
		if (StringUtils.isNotEmpty(recordId)) {
			relatedRecordId += (recordId + "-");
		}
		if (StringUtils.isNotEmpty(mediaId)) {
			relatedRecordId += (mediaId);
		}

		String query = SearchDAO.INTERNAL._RELATED_ENTITY.toString() + ":" + "\"" + relatedRecordId + "\"";

		List<String> fields = new ArrayList<String>(1);
		fields.add(Project.INDEX_FIELD.TITLE.toString());

		// Limits hits to the schema's collection, whose id is passed through cleanCollectionId
		// first.
		String filterQuery = SearchDAO.INTERNAL._COLLECTION.toString() + ":"
				+ SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString());

		SearchResponseDAO projectResults = findRecords(schema.getLunaCollectionId(), Template.entityType.Project, null, query,
				filterQuery, fields, null, null, 0, -1);

		if (projectResults != null && projectResults.size() > 0) {
			projectNames = new ArrayList<>();
			int n = projectResults.size();
			for (int i = 0; i < n; i++) {
				Map projectResult = projectResults.getResults(i);
				if (projectResult != null) {
					// Only the first title value is used; the field is read under the searcher's
					// internal name for the project template.
					String project = (String) ((ArrayList) projectResult.get(searcher.getInternalFieldName(
							Project.INDEX_FIELD.TITLE.toString(), schema.getTemplate(), Template.entityType.Project))).get(0);
					// Ordinary projects are always returned; system labels are returned only when
					// includeSystemLabel is set.
					if ((includeSystemLabel && Project.isSystemLabel(project))
							|| (!Project.isSystemLabel(project)))
						projectNames.add(project);
				}
			}
		}
		return projectNames;
	}

	/**
	 * Update project considering activeMediaIds
	 * 
	 * @param schema
	 * @param user
	 * @param activeMediaIds
	 * @param projectId
	 * @param projectName
	 * @param isAdd
	 * @throws Exception
	 */
	public void updateProject(Schema schema, User user, List<String> activeMediaIds, int projectId, String projectName,
			boolean isAdd) throws Exception {

		// get active media ids by collections to optimize repository
		// access
		Map<LunaCollectionId, List<String>> collectionMediaMap = new HashMap<>();
		StringBuffer collectionFilter = new StringBuffer(SearchDAO.INTERNAL._COLLECTION.toString() + " :(");
		if (activeMediaIds == null) {
			// search filtered by record id case
			collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId().toString()));
			collectionFilter.append(")");
		} else if (CollectionUtils.isNotEmpty(activeMediaIds)) {
			// Ids are grouped by the collection encoded in each id, so each collection's project
			// is loaded and saved once.
			for (String id : activeMediaIds) {
				LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
				if (collectionMediaMap.containsKey(lunaCollectionId)) {
					collectionMediaMap.get(lunaCollectionId).add(id);
				} else {
					List<String> mediaIdList = new ArrayList<String>();
					mediaIdList.add(id);
					collectionMediaMap.put(lunaCollectionId, mediaIdList);
					collectionFilter.append(SolrRepositorySearcher.cleanCollectionId(schema.getLunaCollectionId()
							.toString()));
					collectionFilter.append(" ");
				}
				collectionFilter.append(")");
			}
		}

		// With a null or empty id list the map stays empty and nothing is changed.
		if (collectionMediaMap != null && !collectionMediaMap.isEmpty()) {
			// iterate over a copy, entries are removed from the map inside the loop
			Set<LunaCollectionId> collIdSet = new HashSet<>(collectionMediaMap.keySet());

			for (LunaCollectionId lunaCollectionId : collIdSet) {

				boolean isExistingProject = true;
				Project project = null;
				// A positive projectId must name an existing, accessible project or an exception
				// is thrown. Otherwise a new project is created for each collection, so ids spread
				// over two collections give two new projects, each with its own generated id.
				if (projectId > 0) {
					project = getProject(lunaCollectionId, projectId, projectName, user);
				}

				boolean hasPermission = false;
				if (project == null) {
					if (projectId > 0) {
						throw new Exception("Invalid Project");
					} else {
						isExistingProject = false;
						project = new Project(projectName, null);
						String newProjectId = generateId(lunaCollectionId, Template.entityType.Project);
						project.setId(Integer.parseInt(newProjectId));
						project.setOwner(user);
					}
				} else if (project.getOwner().getId() != user.getId()) {

					// The owner may always edit; anyone else must appear among the shared user
					// keys, or the update stops with an exception.
					if (project.getSharedUsers() != null) {
						Iterator sharedUserIterator = project.getSharedUsers().keySet().iterator();
						while (sharedUserIterator.hasNext()) {
							String eachSharedUser = (String) sharedUserIterator.next();
							if (eachSharedUser.equals(user.getId())) {
								hasPermission = true;
								break;
							}
						}
					}

					if (!hasPermission)
						throw new Exception("User has no permission to access this Project");
				}

				List<String> thisCollectionMediaIds = collectionMediaMap.get(lunaCollectionId);

				if (thisCollectionMediaIds != null) {
					// for each media id, add/remove project relation
					for (String id : thisCollectionMediaIds) {

						// Each id is normalised to recordId-mediaId with a missing part left
						// empty, the same form getProjects searches for.
						String mediaId = InscribeMedia.getMediaId(id, true);
						String recordId = InscribeMedia.getRecordId(id, true);
						id = (recordId == null ? "" : recordId) + "-" + (mediaId == null ? "" : mediaId);

						if (isAdd) {
							project.addMediaId(id);
						} else {
							// Removal is skipped for a new project, which holds no ids yet.
							if (isExistingProject)
								project.removeMediaId(id);
						}
					}

					collectionMediaMap.remove(lunaCollectionId);

					// The project is saved under the schema's collection id, whichever collection
					// this group of ids came from.
					getRepository().saveRecord(schema.getLunaCollectionId(), Template.entityType.Project,
							String.valueOf(project.getId()), project.toXml(), user, true, false);
				}
			}
		}

	}

	/**
	 * Saves the given project as it is, with no access check.
	 */
	public void updateProject(Project project, LunaCollectionId lunaCollectionId, User user) throws Exception {
		getRepository().saveRecord(lunaCollectionId, Template.entityType.Project, String.valueOf(project.getId()),
				project.toXml(), user, true, false);
	}

	/**
	 * Fetch all projects from index which share-ables for current user
	 * 
	 * @param lunaCollectionId
	 * @param user
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Project> getProjectList(LunaCollectionId lunaCollectionId, User user) {
		// Returns null for a null collection or user, just as it does when nothing matches or the
		// search fails.
		if (lunaCollectionId == null || user == null) {
			return null;
		}

		String query = null;
		if (user != null) {
			// Matches projects the user created or that are shared with the user.
			query = "  (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR "
					+ Project.INDEX_FIELD.SHARED_USER.toString() + ":" + user.getId() + ")";
		}

		List<String> projectSearchFields = new ArrayList<>();
		projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());
		projectSearchFields.add(Project.INDEX_FIELD.TITLE.toString());
		projectSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());

		List<Project> projectList = null;
		try {
			SearchResponseDAO searchresult = findRecords(lunaCollectionId, Template.entityType.Project, null, query,
					projectSearchFields, null, null);

			if (searchresult != null && searchresult.size() > 0) {
				projectList = new ArrayList<>();

				int n = searchresult.size();
				for (int i = 0; i < n; i++) {
					Map<String, Collection<Object>> fieldMap = searchresult.getResults(i);
					if (fieldMap != null && !fieldMap.isEmpty()) {

						// Projects are built from index fields alone, without loading the
						// repository record: id and title from their first values, and the related
						// ids as the media ids.
						Project project = new Project();
						project.setId(Integer.parseInt(((List) fieldMap.get(SearchDAO.INTERNAL._ID.toString()))
								.get(0).toString()));
						project.setTitle(((List) fieldMap.get(Project.INDEX_FIELD.TITLE.toString())).get(0)
								.toString());
						project.setMediaIds((List) fieldMap.get(SearchDAO.INTERNAL._RELATED_ENTITY.toString()));
						projectList.add(project);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error while getting project list", e);
		}

		return projectList;
	}

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param lunaCollectionId
	 * @param user
	 * @param isAccessible
	 * @return
	 * @throws Exception
	 */
	public List<String> getProjectMediaList(LunaCollectionId lunaCollectionId, User user, boolean isAccessible)
			throws Exception {
		return null;
	}

	/**
	 * Loads a project by id, or by title among the user's own projects, and
	 * returns it only if the user has access to it.
	 * 
	 * @param lunaCollectionId
	 * @param projectId
	 * @param projectName
	 * @param user
	 * @return
	 */
	public Project getProject(LunaCollectionId lunaCollectionId, int projectId, String projectName, User user)
			throws Exception {

		Project project = null;
		// A positive id takes precedence over the name, and the record is loaded directly from the
		// repository.
		if (projectId > 0) {
			project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project, null,
					String.valueOf(projectId), user));
		} else if (StringUtils.isNotEmpty(projectName)) {

			List<String> projectSearchFields = new ArrayList<>();
			projectSearchFields.add(SearchDAO.INTERNAL._ID.toString());

			// A title search is limited to projects created by this user, and the title is escaped
			// so its special characters match literally; only the first hit is used.
			String query = Project.INDEX_FIELD.TITLE.toString() + ":" + escapeQueryChars(projectName);
			query = query + " AND " + SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString() + ":" + user.getId();

			SearchResponseDAO projectResult = findRecords(lunaCollectionId, Template.entityType.Project, null, query,
					projectSearchFields, null, null);

			if (projectResult != null && projectResult.size() > 0) {

				Map<String, Collection<Object>> fieldMap = projectResult.getResults(0);
				if (fieldMap != null && !fieldMap.isEmpty()) {

					projectId = Integer.parseInt(((List) fieldMap.get(SearchDAO.INTERNAL._ID.toString())).get(0)
							.toString());

					project = new Project(projectId, repository.getRecord(lunaCollectionId, Template.entityType.Project, null,
							String.valueOf(projectId), user));
				}
			}
		}
		// Every path ends in this access check, so callers get null both for unknown projects and
		// for ones the user may not see.
		if (project != null && project.hasAccess(user)) {
			return project;
		}
		return null;
	}

	/**
	 * Puts a backslash before each query special character and each whitespace character, so a
	 * b(1) becomes a\ b\(1\). The buffer is sized for the worst case, where every character is
	 * escaped.
	 */
	private static String escapeQueryChars(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (char c : s.toCharArray()) {
			if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
